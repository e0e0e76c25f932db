/*
 * Forwards a package broadcast to onPackageEvent only when the intent's data string equals
 * "package:" plus the configured name, for example package:com.example.app for the name
 * com.example.app. Events for any other package, or with no data, are dropped.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PackageFilterReceiver extends BroadcastReceiver {
    private final String packageUri;

    public PackageFilterReceiver(String packageName) {
        this.packageUri = "package:" + packageName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getDataString();

        if (this.packageUri.equals(data)) {
            onPackageEvent(context, intent);
        }
    }

    public abstract void onPackageEvent(Context context, Intent intent);
}
