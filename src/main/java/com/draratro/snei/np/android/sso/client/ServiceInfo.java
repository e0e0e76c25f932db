package com.draratro.snei.np.android.sso.client;

/**
 * The sign-in flows a client can be built on.
 */
public enum ServiceInfo {
    // The external browser.
    WEB_BROWSER,
    // A WebView inside the app.
    INAPP_WEBVIEW,
    // The installed SSO service app.
    SSO_SERVICE
}
