package com.ralverio.video.util;

import com.adobe.mobile.Analytics;

import java.util.HashMap;

/**
 * Named events ("Playback Initiated", "Download Initiated", ...) with string properties, sent as
 * Adobe Analytics actions.
 */
public class AnalyticsEventTracker {

    public static void trackEvent(String event, HashMap<String, String> properties) {
        Analytics.trackAction(event, properties == null ? null : new HashMap<String, Object>(properties));
    }
}
