/*
 * Hosts a sign-in web page on top of WebViewActivity. onCreate sets the layout, keeps the web view
 * and progress bar, and hands a chrome client to setUpWebView before loading the start URL. The
 * progress bar is updated by that client and is dropped once loading completes. Back presses step
 * through the page's own history first. Links with an http or https scheme open outside the
 * activity. The launch argument under "GnH" is rebuilt after the superclass has handled the
 * arguments.
 */
package com.ralverio.video.landspeeder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ralverio.video.R;
import com.draratro.snei.np.android.sso.client.WebViewActivity;

public class SignInWebViewActivity extends WebViewActivity {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_webview);

        webView = (WebView) super.findViewById(R.id.webView);
        progressBar = (ProgressBar) super.findViewById(R.id.loadingProgressBar);
        // The client forwards the clamped progress to its superclass. For example, progress 2 is
        // shown as 5 and the bar stays visible. At 100 the bar is hidden and its reference set to
        // null, so later progress events leave it alone.
        super.setUpWebView(R.id.webView, null, new WebViewActivity.ChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // Progress below 5 is shown as 5, so the bar never starts empty.
                int shownProgress = Math.max(progress, 5);
                super.onProgressChanged(view, shownProgress);

                if (progressBar != null) {
                    progressBar.setProgress(shownProgress);
                    if (shownProgress < 100) {
                        progressBar.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        progressBar = null;
                    }
                }
            };
        }, savedInstanceState);
        super.loadStartUrl();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_sign_in, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        webView.loadUrl("about:blank");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed only when the page has history to go back to. Otherwise the
        // superclass handles it.
        if (KeyEvent.KEYCODE_BACK == keyCode && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_mode_close_button) {
            finish();
            return true;
        }
        // Reload does not return here, so the item is also passed on to the superclass handler.
        if (id == R.id.action_reload) {
            super.reload();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean onOutboundLink(WebView view, Uri uri) {
        String scheme = uri.getScheme();
        // Web links start an external ACTION_VIEW activity in a new task and return true. Any
        // other scheme returns false.
        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            view.getContext().startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onLaunchArguments(Bundle launchArguments) {
        super.onLaunchArguments(launchArguments);
        // The value under "GnH" is read after the superclass hook, then re-parsed and stored
        // back.
        Uri.Builder uri = Uri.parse(launchArguments.getString("GnH")).buildUpon();
        PreferenceManager.getDefaultSharedPreferences(this);
        launchArguments.putString("GnH", uri.build().toString());
    }


}
