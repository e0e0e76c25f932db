package com.ralverio.video;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.adobe.mobile.Config;
import com.ralverio.video.download.VideoDownloadManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher: hosts the web app in a WebView with VuNativeHandler as its JavaScript bridge.
 */
public class MainActivity extends AppCompatActivity {

    // the request code MainActivity and SettingsActivity open the privacy screen with
    static final int REQUEST_PRIVACY = 17;
    // the request code the player is started with (VideoDownloadManager.playDownload, VuNativeHandler.play)
    public static final int REQUEST_PLAYER = 16;

    private WebView webView;
    private View loadingIndicator;
    private View miniController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        MainApp.setCurrentActivity(this);

        webView = (WebView) findViewById(R.id.webView);
        loadingIndicator = findViewById(R.id.loadingIndicator);
        miniController = findViewById(R.id.castMiniController);

        final VuNativeHandler vuHandler = VuNativeHandler.getInstance();
        vuHandler.activity = this;
        vuHandler.setReady(false);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(vuHandler, VuNativeHandler.JS_INTERFACE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                vuHandler.setReady(false);
                loadingIndicator.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                vuHandler.setReady(true);
                loadingIndicator.setVisibility(View.GONE);
            }
        });
        webView.loadUrl(vuHandler.getBaseUrl());

        // downloads show their dialogs and send their broadcasts through this activity until
        // another screen takes over; cast reports to the web app through it
        VideoDownloadManager.getInstance().setActivity(this);
        CastNativeHandler castHandler = CastNativeHandler.getInstance();
        castHandler.setMainActivity(this);
        castHandler.registerListeners();

        // First run in a listed country: no choice is stored until the privacy screen is confirmed.
        if (savedInstanceState == null && MainApp.getPrivacyOptIn() == -1) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            intent.putExtra("activity", "mainActivity");
            startActivityForResult(intent, REQUEST_PRIVACY);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRIVACY) {
            // analytics stayed off in MainApp.onCreate while no choice was stored
            if (MainApp.isPrivacyOptedIn()) MainApp.initAnalytics();
            VuNativeHandler.getInstance().sendPrivacyPolicyChangeToWebapp();
        } else if (requestCode == REQUEST_PLAYER && data != null) {
            // the player's result goes to the web app function that started it
            String callback = data.getStringExtra("player_callback_name");
            if (callback != null && !callback.isEmpty()) {
                JSONObject json = new JSONObject();
                try {
                    json.put("event", data.getStringExtra("event"));
                } catch (JSONException ignored) {
                }
                invokeJsFunctionWithJsonOnUiThread(callback, json);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(this);
        VideoDownloadManager.getInstance().setActivity(this);
        Config.collectLifecycleData(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    @Override
    protected void onDestroy() {
        VuNativeHandler vuHandler = VuNativeHandler.getInstance();
        if (vuHandler.activity == this) {
            vuHandler.setReady(false);
            vuHandler.activity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    public void showLoadingIndicatorOnUiThread() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.VISIBLE);
            }
        });
    }

    /** Safe from any thread. */
    public void hideLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingIndicator.setVisibility(View.GONE);
            }
        });
    }

    public boolean isMiniControllerVisible() {
        return miniController.getVisibility() == View.VISIBLE;
    }

    /** Runs fn(json) in the web app. */
    public void invokeJsFunctionWithJsonOnUiThread(final String fn, final JSONObject json) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(fn + "(" + json + ");", null);
            }
        });
    }

    public void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }
}
