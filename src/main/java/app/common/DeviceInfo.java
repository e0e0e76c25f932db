package app.common;

import android.content.Context;
import android.os.Build;

public class DeviceInfo {
    /**
     * True when the device runs a build signed with test keys (a modified system).
     */
    public static boolean isTestKeysBuild(Context context) {
        String tags = Build.TAGS;
        return tags != null && tags.contains("test-keys");
    }
}
