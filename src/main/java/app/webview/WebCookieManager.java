/*
 * Thin wrapper over the WebView CookieManager: reads, sets, clears and flushes cookies by URL
 * string or Uri.
 */
package app.webview;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

public class WebCookieManager {
    
    /**
     * Holds the CookieManager.getInstance() singleton, so every instance of this class reads and
     * changes the same cookie store.
     */
    private final CookieManager cookieManager;
    
    public WebCookieManager(Context context) {
        cookieManager = CookieManager.getInstance();
    }
    
    public String getCookieForUri(Uri uri) {
        return getCookie(uri.toString());
    }
    
    public String getCookie(String url) {
        return cookieManager.getCookie(url);
    }
    
    public void clearCookies() {
        cookieManager.removeAllCookie();
    }
    
    public void setCookieForUri(Uri uri, String value) {
        setCookie(uri.toString(), value);
    }

    public void setCookie(String url, String value) {
        cookieManager.setCookie(url, value);
    }
    
    public void flushCookies() {
        // Writes the cookies held in memory to persistent storage; a setCookie call alone may not
        // have persisted them yet.
        cookieManager.flush();
    }
    
}
