package com.ralverio.video.landspeeder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.common.BundleUtil;

/**
 * Logs one text from the broadcast action, its extras when present, and the receiving app's uid.
 */
public class AccountChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        StringBuilder sb = new StringBuilder();
        sb.append(intent.getAction());
        Bundle bundle = intent.getExtras();
        // getExtras returns null when the intent carries no extras.
        if (bundle != null) {
            sb.append("\n");
            sb.append(BundleUtil.toStringMap(bundle));
        }
        sb.append("\n").append("process.uid=").append(context.getApplicationInfo().uid);
        Log.d("AccountChangeReceiver", sb.toString());
    }

}
