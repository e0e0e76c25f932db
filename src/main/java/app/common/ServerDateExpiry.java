/*
 * Decides whether a fixed expiration date has passed, measured against a remote server's clock
 * instead of the device's. The constructor parses the expiration text once. The first isNotExpired
 * call fetches the server's Date header through fetchServerDate and records the local time at that
 * moment. Each call then estimates the current server time as that fetched value plus the local
 * milliseconds elapsed since the sync.
 */
package app.common;

import android.content.Context;

import net.jalvovia.HttpClient;
import net.jalvovia.HttpException;
import net.jalvovia.HttpResponse;
import net.jalvovia.ResponseHandler;
import app.net.http.request.HttpRequest;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ServerDateExpiry {
    
    private static final String TAG = "f";

    private final String userAgent;
    private final String serverUrl;
    private final Date expirationDate;

    /**
     * Stays null until the first successful fetch; isNotExpired treats non-null as "already
     * synced".
     */
    private Long serverTime = null;
    private long localTimeAtSync = 0L;

    public ServerDateExpiry(Context context, String expirationDate, String newUrl) {
        try {
            userAgent = context.getPackageName() + ".USER_AGENT";
            serverUrl = newUrl;
            // The expiration text must match this pattern, parsed with US-locale names and GMT as
            // the zone. A mismatch is logged and rethrown as RuntimeException, so the object is
            // never built.
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss z", Locale.US);
            simpledateformat.setTimeZone(TimeZone.getTimeZone("GMT"));
            this.expirationDate = simpledateformat.parse(expirationDate);
        } catch (ParseException parseexception) {
            Logger.logWarning(TAG, "Invalid expirationDate format: " + expirationDate);
            throw new RuntimeException(parseexception);
        }
    }

    public long fetchServerDate() throws IOException {
        HttpClient httpclient = null;
        long l = 0L;

        try {
            // The client is released in the finally block whether the request succeeds or throws.
            HttpRequest httprequest = new HttpRequest(serverUrl);
            httpclient = HttpClient.create(userAgent);
            httpclient.setTimeout(30000);
            l = httpclient.execute(httprequest, new ResponseHandler<Long>() {

                @Override
                public Long handle(HttpResponse httpresponse) throws HttpException {
                    return parseDateHeader(httpresponse);
                }

                public Long parseDateHeader(HttpResponse httpresponse) throws HttpException {
                    Logger.infoFormat(TAG, "responseCode=%d", httpresponse.getStatusCode());
                    // A missing Date header comes back as -1 and is turned into an HttpException
                    // instead of a zero time.
                    long l = httpresponse.getLongHeader("Date", -1L);
                    if (l < 0L) {
                        throw new HttpException("No Date header found.");
                    } else {
                        return l;
                    }
                }

            }).longValue();
        } finally {
            if (httpclient != null) {
                httpclient.release();
            }
        }

        return l;
    }

    public boolean isNotExpired() throws IOException {
        // If fetchServerDate throws, serverTime stays null and the next call fetches again.
        if (serverTime == null) {
            serverTime = fetchServerDate();
            localTimeAtSync = System.currentTimeMillis();
            Logger.infoFormat(TAG, "Server date=%s", new Date(serverTime.longValue()));
            Logger.infoFormat(TAG, "Local date=%s", new Date(localTimeAtSync));
        }
        long l = System.currentTimeMillis();
        // Example: the server time was S when local time was 1000; at local time 61000 the
        // estimate is S + 60000.
        l = (l - localTimeAtSync) + serverTime.longValue();
        Date date = new Date(l);
        // A time exactly equal to the expiration date counts as expired, because before is strict.
        if (date.before(expirationDate)) {
            return true;
        } else {
            Logger.logWarning(TAG, String.format("Expired: exp=\"%s\" cur=\"%s\"", new Object[]{expirationDate, date}));
            return false;
        }
    }
    
}
