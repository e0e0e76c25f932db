/*
 * Decides how a WebView treats each URL it is asked to load. handleUrl parses the URL and calls it
 * inbound when it is the configured redirect URI, has the custom scheme, or is an https URL whose
 * authority matches a listed host pattern. Everything else goes to the subclass through
 * onOutboundUri. Redirect URIs go to onRedirect. Custom-scheme URIs are dispatched by their
 * authority to the open-external, error or close actions. Trusted-host URIs make handleInboundUri
 * return false. Subclasses supply the four abstract callbacks.
 */
package app.webview;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import app.common.Logger;
import app.errors.ErrorCodes;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public abstract class AuthRedirectHandler {

    private static final String TAG = "a";
    
    /**
     * Each pattern is anchored at both ends and allows any number of extra labels before the fixed
     * suffix; a label cannot contain a slash, question mark, hash or dot. For example the id
     * pattern for media-online.example accepts "id.media-online.example" and
     * "id.eu.media-online.example" but not "xid.media-online.example".
     */
    private static UriMatcher trustedHostMatcher = new UriMatcher() {
        
        private final List<Pattern> patterns = new ArrayList<Pattern>();
        
        {
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*ac\\.console-auth\\.example$"));
            patterns.add(Pattern.compile("^ca\\.([^/?#.]+\\.)*account\\.vendor\\.example$"));
            patterns.add(Pattern.compile("^my\\.([^/?#.]+\\.)*account\\.vendor\\.example$"));
            patterns.add(Pattern.compile("^link\\.([^/?#.]+\\.)*account\\.vendor\\.example$"));
            
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*media-online\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*console-hub\\.example$"));
            patterns.add(Pattern.compile("^auth\\.api\\.([^/?#.]+\\.)*console-online\\.example$"));
            
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*media-online\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*console-hub\\.example$"));
            patterns.add(Pattern.compile("^id\\.([^/?#.]+\\.)*console-online\\.example$"));
            
            patterns.add(Pattern.compile("^cert\\.vno\\.co\\.kr$"));
        }
        
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }
            
            // Only match https scheme.
            if (!"https".equals(uri.getScheme())) {
                return false;
            }
            
            // The authority includes any port, so "id.media-online.example:443" has to match a
            // pattern in full and fails.
            final String hostName = uri.getAuthority();
            if (TextUtils.isEmpty(hostName)) {
                return false;
            }
            
            for (Pattern pattern : patterns) {
                if (pattern.matcher(hostName).matches()) {
                    return true;
                }
            }
            
            return false;
        }
    };
    
    /**
     * Matches on the scheme alone; the action in the authority is left to dispatchAction.
     */
    private static UriMatcher customSchemeMatcher = new UriMatcher() {
        
        @Override
        public boolean matches(Uri uri) {
            if (uri == null) {
                return false;
            }
            
            // Match only the exact scheme of our uri.
            if (!"sneiprls".equals(uri.getScheme())) {
                return false;
            }
            
            return true;
        }
    };
    
    private final Uri redirectUri;

    public AuthRedirectHandler(Uri startUri, Uri redirectUri) {
        this.redirectUri = redirectUri;
    }

    private boolean isRedirectUri(Uri uri) {
        return redirectUri != null && uri.getScheme().equalsIgnoreCase(redirectUri.getScheme()) && uri.getAuthority().equals(redirectUri.getAuthority()) && TextUtils.isEmpty(redirectUri.getPath()) && uri.getPath().matches("/?");
    }

    private boolean dispatchAction(WebView webView, Uri uri) {
        String action = uri.getAuthority();
        if (TextUtils.isEmpty(action)) {
            return false;
        }

        if (action.equals("openexternalurl")) {
            return handleOpenExternal(webView, uri);
        } else if (action.equals("error")) {
            return handleError(webView, uri);
        } else if (action.equals("close")) {
            return handleClose(webView, uri);
        }
        return false;
    }

    private boolean isCustomSchemeUri(Uri uri) {

        if (customSchemeMatcher.matches(uri)) {
            return true;
        }

        return false;
    }

    private boolean handleOpenExternal(WebView webView, Uri uri) {
        // getQueryParameter returns the decoded value, so an encoded url parameter reaches
        // onOpenExternalUrl as a normal URI.
        String url = uri.getQueryParameter("url");
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        onOpenExternalUrl(webView, Uri.parse(url));
        return true;
    }

    private boolean handleError(WebView webView, Uri uri) {
        String s = uri.getQueryParameter("code");
        if (TextUtils.isEmpty(s)) {
            return false;
        }

        int errorCode;
        try {
            // A code such as "42" is folded into ErrorCodes.SERVER_ERROR through
            // ErrorCodes.combine. A non-numeric code returns false and no callback fires.
            errorCode = Integer.parseInt(s);
        } catch (NumberFormatException _ex) {
            return false;
        }

        onResultCode(webView, uri, ErrorCodes.combine(ErrorCodes.SERVER_ERROR, errorCode));
        return true;
    }

    private boolean handleClose(WebView webView, Uri uri) {
        onResultCode(webView, uri, ErrorCodes.CLOSED_BY_USER);
        return true;
    }

    protected abstract void onResultCode(WebView webView, Uri uri, int code);

    /**
     * Returns true when the URL was consumed here or by onOutboundUri. A null WebView or empty URL
     * returns false without any callback.
     */
    public boolean handleUrl(WebView webView, String urlToHandle) {
        if (webView == null) {
            Logger.debugFormatTagged(TAG, "WebView is null.");
            return false;
        }

        if (TextUtils.isEmpty(urlToHandle)) {
            Logger.debugFormatTagged(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(urlToHandle);
        if (!isInboundUri(uri)) {
            boolean handleOutbound = onOutboundUri(webView, uri);
            Logger.infoFormat(TAG, "handled=%b, outboundUri=%s", handleOutbound, uri);
            return handleOutbound;
        }

        boolean handledInbound = handleInboundUri(webView, uri);
        Logger.infoFormat(TAG, "handled=%b, inboundUri=%s", handledInbound, uri);
        return handledInbound;
    }

    protected boolean handleInboundUri(WebView webView, Uri uri) {
        if (isRedirectUri(uri)) {
            onRedirect(webView, uri);
            return true;
        }

        // Custom-scheme URIs report true whatever dispatchAction returns, so an unknown action is
        // still kept from loading.
        if (isCustomSchemeUri(uri)) {
            dispatchAction(webView, uri);
            return true;
        }

        return false;
    }

    protected abstract void onOpenExternalUrl(WebView webView, Uri uri);

    protected abstract boolean onOutboundUri(WebView webView, Uri uri);

    protected abstract void onRedirect(WebView webView, Uri uri);

    /**
     * Returns true if the url is one that we would handle.
     */
    public boolean isHandledUrl(String urlToCheck) {
        // Uses the same inbound test as handleUrl, so trusted-host https URLs count here even
        // though handleInboundUri returns false for them.
        if (TextUtils.isEmpty(urlToCheck)) {
            Logger.debugFormatTagged(TAG, "url is null or empty.");
            return false;
        }

        Uri uri = Uri.parse(urlToCheck);
        return isInboundUri(uri);
    }

    protected boolean isInboundUri(Uri uri) {

        if (isRedirectUri(uri)) {
            return true;
        }

        if (isCustomSchemeUri(uri)) {
            return true;
        }

        if (trustedHostMatcher.matches(uri)) {
            return true;
        }

        return false;
    }
    
    private interface UriMatcher {
        boolean matches(Uri uri);
    }
    
}
