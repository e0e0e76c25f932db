/*
 * Gives the activity resolver a fixed list of two activities, BrowserActivity and
 * BrowserRedirectReceiverActivity. The list is filled once in a static block and shared by every
 * instance. The mapper passed to the constructor goes unchanged to the base resolver along with
 * that list.
 */
package com.draratro.snei.np.android.sso.client.browser;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.sso.client.auth.flow.ActivityResolver;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.ArrayList;
import java.util.List;

final class BrowserActivityRegistry extends ActivityResolver {
    private static final List<Class<? extends Activity>> activities =
            new ArrayList<Class<? extends Activity>>();
    static {
        activities.add(BrowserActivity.class);
        activities.add(BrowserRedirectReceiverActivity.class);
    }

    public BrowserActivityRegistry(ActivityMapper activityMapper) {
        super(activityMapper, activities);
    }
}
