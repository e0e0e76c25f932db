package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webview.AuthRedirectHandler;

import com.draratro.snei.np.android.sso.client.auth.activity.ActivityResultRegistry;

/**
 * The sign-in page in a WebView. The app declares a subclass with its layout. Launch extras:
 * "EGH" report the result to the waiting request, "GnH" the start URL, "jYf" the redirect URI.
 * The redirect ends it with RESULT_OK and "MPc" (the redirect URL); an error page or close action
 * with RESULT_CANCELED and "pD3" (the error code); leaving it with RESULT_CANCELED alone.
 */
public abstract class WebViewActivity extends Activity {
    private WebView webView;
    private AuthRedirectHandler redirectHandler;
    private boolean resultSent;

    /**
     * The WebChromeClient base for subclasses.
     */
    public static class ChromeClient extends WebChromeClient {
    }

    /**
     * Sets up the WebView with id webViewId. A null client uses the redirect-handling one.
     */
    protected void setUpWebView(int webViewId, WebViewClient client, ChromeClient chromeClient, Bundle savedInstanceState) {
        webView = (WebView) findViewById(webViewId);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(client != null ? client : new RedirectClient());
        webView.setWebChromeClient(chromeClient != null ? chromeClient : new ChromeClient());
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    /**
     * Loads the start URL from the launch extras (after onLaunchArguments), unless a restored page is
     * shown.
     */
    protected void loadStartUrl() {
        Bundle args = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : new Bundle();
        onLaunchArguments(args);
        String redirect = args.getString("jYf");
        redirectHandler = new Redirects(Uri.parse(args.getString("GnH")),
                TextUtils.isEmpty(redirect) ? null : Uri.parse(redirect));
        if (webView.getUrl() == null) {
            webView.loadUrl(args.getString("GnH"));
        }
    }

    protected void reload() {
        webView.reload();
    }

    /**
     * A link that leaves the sign-in pages. Return true when handled here; false lets the WebView
     * load it.
     */
    protected boolean onOutboundLink(WebView view, Uri uri) {
        return false;
    }

    /**
     * The launch arguments, before the start URL is loaded.
     */
    protected void onLaunchArguments(Bundle launchArguments) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving without a result (back, close) cancels the waiting request.
        if (isFinishing()) {
            sendResult(RESULT_CANCELED, new Bundle());
        }
        super.onDestroy();
    }

    private void finishWithResult(int resultCode, Bundle result) {
        sendResult(resultCode, result);
        finish();
    }

    private void sendResult(int resultCode, Bundle result) {
        if (resultSent) {
            return;
        }
        resultSent = true;
        setResult(resultCode, new Intent().putExtras(result));
        if (getIntent().getBooleanExtra("EGH", false)) {
            ActivityResultRegistry.getInstance().deliver(resultCode, result);
        }
    }

    private final class RedirectClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return redirectHandler != null && redirectHandler.handleUrl(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }
    }

    private final class Redirects extends AuthRedirectHandler {
        Redirects(Uri startUri, Uri redirectUri) {
            super(startUri, redirectUri);
        }

        @Override
        protected void onResultCode(WebView webView, Uri uri, int code) {
            Bundle result = new Bundle();
            result.putInt("pD3", code);
            finishWithResult(RESULT_CANCELED, result);
        }

        @Override
        protected void onOpenExternalUrl(WebView webView, Uri uri) {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }

        @Override
        protected boolean onOutboundUri(WebView webView, Uri uri) {
            return onOutboundLink(webView, uri);
        }

        @Override
        protected void onRedirect(WebView webView, Uri uri) {
            Bundle result = new Bundle();
            result.putString("MPc", uri.toString());
            finishWithResult(RESULT_OK, result);
        }
    }
}
