/*
 * Runs one browser round trip. browserStarted is saved across recreation and decides whether
 * onResume launches the browser or treats the return as a cancel. resultSent lets only the first
 * of redirect, cancel or destroy set and forward a result.
 */
package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.auth.activity.ActivityResultRegistry;

/**
 * Opens the sign-in URL ("GnH") in the external browser and waits for the redirect, which
 * BrowserRedirectReceiverActivity brings back as the data of a new intent. The redirect ends it
 * with RESULT_OK and "MPc"; coming back without one with RESULT_CANCELED.
 */
public class BrowserActivity extends Activity {
    private boolean browserStarted;
    private boolean resultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored so that recreating the activity while the browser is open does not launch it a
        // second time.
        browserStarted = savedInstanceState != null && savedInstanceState.getBoolean("browserStarted");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a result the activity is finishing, so resuming must not relaunch or cancel.
        if (resultSent) {
            return;
        }
        if (!browserStarted) {
            // Set before starting so that the next resume, on return from the browser, is taken as
            // a cancel.
            browserStarted = true;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("GnH"))));
            } catch (ActivityNotFoundException e) {
                finishWithResult(RESULT_CANCELED, new Bundle());
            }
        } else {
            // Back from the browser without a redirect.
            finishWithResult(RESULT_CANCELED, new Bundle());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getData() != null) {
            Bundle result = new Bundle();
            result.putString("MPc", intent.getData().toString());
            finishWithResult(RESULT_OK, result);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("browserStarted", browserStarted);
    }

    @Override
    protected void onDestroy() {
        // Covers finishing by any other path; sendResult ignores this when a result was already
        // sent.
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
        // Only a launch flagged with EGH forwards the result to the waiting request.
        if (getIntent().getBooleanExtra("EGH", false)) {
            ActivityResultRegistry.getInstance().deliver(resultCode, result);
        }
    }
}
