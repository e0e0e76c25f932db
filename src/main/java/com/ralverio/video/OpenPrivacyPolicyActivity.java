/*
 * Fills the screen with a WebView that loads the privacy policy path appended to the web app's
 * configured base URL.
 */
package com.ralverio.video;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the privacy policy page of the web app's server.
 */
public class OpenPrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The path string is appended as an already-encoded segment.
        webView.loadUrl(Uri.withAppendedPath(Uri.parse(VuNativeHandler.getInstance().getBaseUrl()), getString(R.string.privacy_policy_path)).toString());
    }
}
