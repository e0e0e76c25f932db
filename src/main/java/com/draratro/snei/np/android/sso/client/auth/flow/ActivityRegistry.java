/*
 * Passes ActivityResolver a fixed list of activity classes, here a single-element list holding
 * WebViewActivity, together with the caller's ActivityMapper.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.app.Activity;

import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityMapper;

import java.util.ArrayList;
import java.util.List;

final class ActivityRegistry extends ActivityResolver {
	/**
	 * Filled once in the static initializer and shared by every instance.
	 */
	private static final List<Class<? extends Activity>> activityClasses;
	static {
		activityClasses = new ArrayList<Class<? extends Activity>>();
		activityClasses.add(WebViewActivity.class);
	}

	public ActivityRegistry(ActivityMapper delegateActivities) {
		super(delegateActivities, activityClasses);
	}
}
