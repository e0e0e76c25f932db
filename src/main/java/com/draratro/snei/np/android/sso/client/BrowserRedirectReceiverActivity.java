package com.draratro.snei.np.android.sso.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.Collections;

/**
 * Receives the redirect from the browser and hands it to the waiting BrowserActivity (the app's
 * declared one), closing what the browser left above it.
 */
public class BrowserRedirectReceiverActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Class<? extends Activity> target = new ActivityMapper(this)
                .mapActivities(Collections.<Class<? extends Activity>>singletonList(BrowserActivity.class))
                .get(BrowserActivity.class);
        if (target != null) {
            Intent intent = new Intent(this, target);
            intent.setData(getIntent().getData());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }
}
