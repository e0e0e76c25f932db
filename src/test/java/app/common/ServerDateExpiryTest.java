/*
 * Tests ServerDateExpiry against a one-shot local HTTP server whose Date header the test writes
 * itself, and tests UserRestrictions through Robolectric's UserManager shadow. Each expiry check
 * needs its own serveOnce call, because every server answers a single connection and then closes.
 */
package app.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.UserManager;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import net.jalvovia.HttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ServerDateExpiryTest {

    /** Answers one request with the given header lines; the JDK HttpServer would replace Date. */
    private static String serveOnce(String headers) throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 1 is enough because only one
        // connection is accepted.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket s = socket; Socket c = s.accept()) {
                InputStream in = c.getInputStream();
                byte[] buf = new byte[4096];
                // A single read takes in the request without parsing it, because the reply is the
                // same whatever was asked.
                in.read(buf);
                OutputStream out = c.getOutputStream();
                // Every line in headers must end in CRLF; an empty string gives a reply that has
                // no Date header.
                out.write(("HTTP/1.1 200 OK\r\n" + headers + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException ignored) {
            }
        }).start();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    private static ServerDateExpiry expiry(String date, String url) {
        return new ServerDateExpiry(RuntimeEnvironment.getApplication(), date, url);
    }

    @Test
    public void expiresAtTheServersDateNotTheDevicesDate() throws Exception {
        String url = serveOnce("Date: Sun, 01 Mar 2020 10:00:00 GMT\r\n");
        // The server clock says 10:00:00 in each case. An expiry at 10:00:05 is still valid, one
        // exactly equal to it counts as expired, and one on the day before is expired, whatever
        // the device clock says.
        assertTrue(expiry("2020/03/01-10:00:05 GMT", url).isNotExpired());
        url = serveOnce("Date: Sun, 01 Mar 2020 10:00:00 GMT\r\n");
        assertFalse(expiry("2020/03/01-10:00:00 GMT", url).isNotExpired());
        url = serveOnce("Date: Sun, 01 Mar 2020 10:00:00 GMT\r\n");
        assertFalse(expiry("2020/02/29-23:59:59 GMT", url).isNotExpired());
    }

    @Test
    public void failsWithoutADateHeader() throws Exception {
        // The expiry is far in the future, so the only reason to fail is the missing Date header,
        // and isNotExpired must throw HttpException.
        ServerDateExpiry expiry = expiry("2099/01/01-00:00:00 GMT", serveOnce(""));
        try {
            expiry.isNotExpired();
            fail();
        } catch (HttpException expected) {
        }
    }

    @Test(expected = RuntimeException.class)
    public void refusesAnExpiryInAnotherFormat() {
        // The constructor itself must throw on a dash-separated date, so the test never calls
        // isNotExpired on the unreachable URL.
        expiry("2099-01-01", "http://127.0.0.1:1/");
    }

    @Test
    public void accountChangesFollowTheDevicePolicy() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // The Robolectric user starts without DISALLOW_MODIFY_ACCOUNTS; setting it on the current
        // user handle must flip the result to true.
        assertFalse(UserRestrictions.isAccountModificationRestricted(context));
        Shadows.shadowOf((UserManager) context.getSystemService(UserManager.class))
                .setUserRestriction(android.os.Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        assertTrue(UserRestrictions.isAccountModificationRestricted(context));
    }
}
