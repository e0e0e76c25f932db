// Stand-in for Fabric (crash reporting): not the real library; it keeps the kits it is handed and
// starts each once with the application context.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits = new ArrayList<>();

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (singleton == null) singleton = new Fabric();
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
