package com.draratro.snei.np.android.sso.client.auth.tracking.aa;

import android.content.Context;

import auth.flow.AuthFlow;
import auth.flow.FlowListener;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

/**
 * The sign-in flow events of the SSO service flow, sent to Adobe Analytics.
 */
public class AaFlowTracker extends AuthFlow {
    private final FlowListener listener = new FlowListener() {
        @Override
        public void onAction(String name, HashMap<String, Object> data) {
            Analytics.trackAction(name, data);
        }

        @Override
        public void onState(String name, HashMap<String, Object> data) {
            Analytics.trackState(name, data);
        }
    };

    private AaFlowTracker(Context context, boolean dryRun) {
        super(context, dryRun, context.getPackageName());
    }

    /**
     * Without send the events are only logged (dry run): a preinstalled service app reports its
     * flows itself.
     */
    public static AaFlowTracker create(Context context, boolean send) {
        return new AaFlowTracker(context, !send);
    }

    @Override
    protected FlowListener getCallback() {
        return listener;
    }
}
