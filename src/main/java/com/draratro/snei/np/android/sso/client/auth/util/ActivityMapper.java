package com.draratro.snei.np.android.sso.client.auth.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps each of the client's relay activity classes to the activity the app declares in its
 * manifest for it: the relay itself or a class extending it.
 */
public class ActivityMapper {
    private final Context context;

    public ActivityMapper(Context context) {
        this.context = context;
    }

    /**
     * Every relay is a key; its value is null when the manifest declares no such activity.
     */
    public Map<Class<? extends Activity>, Class<? extends Activity>> mapActivities(
            List<Class<? extends Activity>> relays) {
        List<Class<?>> declared = declaredActivities();
        Map<Class<? extends Activity>, Class<? extends Activity>> map =
                new LinkedHashMap<Class<? extends Activity>, Class<? extends Activity>>();
        for (Class<? extends Activity> relay : relays) {
            Class<? extends Activity> found = null;
            for (Class<?> cls : declared) {
                if (relay.isAssignableFrom(cls)) {
                    found = cls.asSubclass(Activity.class);
                    break;
                }
            }
            map.put(relay, found);
        }
        return map;
    }

    private List<Class<?>> declaredActivities() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (info.activities != null) {
                for (ActivityInfo activity : info.activities) {
                    try {
                        classes.add(Class.forName(activity.name, false, context.getClassLoader()));
                    } catch (ClassNotFoundException e) {
                        // declared but not in this build
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no activities
        }
        return classes;
    }
}
