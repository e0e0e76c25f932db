/*
 * Maps each relay activity class to a replacement screen activity once, at construction, through
 * the given mapper, and logs each pair. Callers then look up replacements with resolve and check
 * completeness with hasAllActivities. A null value in the map marks a relay that has no
 * replacement.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.app.Activity;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.List;
import java.util.Map;

/**
 * Resolves replace activity classes instead of relay activity classes.
 */
public abstract class ActivityResolver {
    private static final String TAG = "f";
    private final Map<Class<? extends Activity>, Class<? extends Activity>> activityMap;

    public ActivityResolver(ActivityMapper activityMapper, List<Class<? extends Activity>> relayActivities) {
        activityMap = activityMapper.mapActivities(relayActivities);

        logMappings();
    }

    private void logMappings() {
        for (Map.Entry<Class<? extends Activity>, Class<? extends Activity>> entry : activityMap.entrySet()) {
            Class<? extends Activity> relayActivity = entry.getKey();
            Class<? extends Activity> screenActivity = entry.getValue();

            if (screenActivity == null) {
                Logger.debugFormatTagged(TAG, "[NG] %s --> (not found)", relayActivity.getSimpleName());
            } else {
                Logger.debugFormatTagged(TAG, "[OK] %s --> %s", relayActivity.getSimpleName(), screenActivity.getSimpleName());
            }
        }
    }

    public Class<? extends Activity> resolve(Class<? extends Activity> relay) {
        // Returns null both for a relay that has no replacement and for a class the mapper was
        // never given.
        return activityMap.get(relay);
    }

    public boolean hasAllActivities() {
        // A single null value anywhere makes this false. An empty map yields true.
        if (activityMap.containsValue(null)) {
            Logger.debugFormatTagged(TAG, "Dependent activity is not found.");
            return false;
        }

        return true;
    }
}
