// Stand-in for Fabric (crash reporting): not the real library; the first call starts the kits it is
// handed with the application context, later calls return the running instance.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton != null) return singleton;
        singleton = new Fabric();
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
            singleton.kits.add(kit);
        }
        return singleton;
    }

    public static synchronized boolean isInitialized() {
        return singleton != null;
    }
}
