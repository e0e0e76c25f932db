/*
 * Drives AuthRedirectHandler.handleUrl through a subclass that records each callback in calls. It
 * then checks which URLs are consumed, shown by a true result, and which are left for the WebView
 * to load, shown by false. Last it checks the exact order of the recorded callbacks.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRedirectHandlerTest {
    private final List<String> calls = new ArrayList<>();

    /**
     * The redirect URI given here decides which URL goes to onRedirect; only the first test URL
     * matches it, and its code parameter is recorded.
     */
    private final AuthRedirectHandler handler = new AuthRedirectHandler(null, Uri.parse("com.example.app://redirect")) {
        @Override protected void onResultCode(WebView w, Uri uri, int code) { calls.add("code " + Integer.toHexString(code)); }
        @Override protected void onOpenExternalUrl(WebView w, Uri uri) { calls.add("external " + uri); }
        @Override protected boolean onOutboundUri(WebView w, Uri uri) { calls.add("outbound " + uri); return true; }
        @Override protected void onRedirect(WebView w, Uri uri) { calls.add("redirect " + uri.getQueryParameter("code")); }
    };

    @Test
    public void sortsUrlsIntoRedirectsActionsTrustedAndOutbound() {
        WebView web = new WebView(RuntimeEnvironment.getApplication());
        assertTrue(handler.handleUrl(web, "com.example.app://redirect/?code=abc"));
        // The error and close actions both come back through onResultCode, and the test records
        // them as hex values.
        assertTrue(handler.handleUrl(web, "sneiprls://error?code=400"));
        assertTrue(handler.handleUrl(web, "sneiprls://close"));
        assertTrue(handler.handleUrl(web, "sneiprls://openexternalurl?url=https%3A%2F%2Fhelp.example%2F"));
        // An unrecognised action is still consumed but adds no entry to calls.
        assertTrue(handler.handleUrl(web, "sneiprls://unknown"));
        // This host returns false, so the WebView loads it itself; the other https host goes to
        // onOutboundUri, and that method's true result is passed back.
        assertFalse(handler.handleUrl(web, "https://id.a.b.media-online.example/signin"));
        assertTrue(handler.handleUrl(web, "https://elsewhere.example/"));
        // Of these three URLs, only the https one without an explicit port is accepted.
        assertFalse(handler.isHandledUrl("https://id.media-online.example:443/"));
        assertFalse(handler.isHandledUrl("http://id.media-online.example/"));
        assertTrue(handler.isHandledUrl("https://id.media-online.example/"));
        // There are five entries for seven handleUrl calls, because the unknown action and the
        // host returning false record nothing.
        assertEquals(List.of("redirect abc", "code 80130190", "code 8f0000ff", "external https://help.example/",
                "outbound https://elsewhere.example/"), calls);
    }
}
