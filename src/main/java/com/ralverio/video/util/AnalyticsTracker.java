/*
 * Wraps Adobe Mobile Analytics for the app through static calls. States and actions go straight to
 * Analytics, with or without context data. trackError merges the caller's data and the error
 * fields into one new map before sending. setAnalyticsOptIn maps a boolean onto Config's privacy
 * status. The class keeps no state beyond its constant state names and the form maps built once
 * when the class loads.
 */
package com.ralverio.video.util;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.HashMap;
import java.util.Map;

/**
 * Adobe Mobile Analytics for the app: states, actions and errors, and the privacy status that
 * decides whether they are sent.
 */
public class AnalyticsTracker {

    public static final String settingsState = "settings";
    public static final String myDownloadsState = "mydownloads";

    // context data of the mobile-network warning form
    public static final HashMap<String, Object> mobileNetworkInfoState = form("mobile network info", null);
    /**
     * Each constant gets its own map from form, so no two of them share a map. The constants
     * without a button carry only form.name.
     */
    public static final HashMap<String, Object> mobileNetworkWarningState = form("mobile network warning", null);
    public static final HashMap<String, Object> mobileNetworkInfoOkState = form("mobile network info", "ok");
    public static final HashMap<String, Object> mobileNetworkWarningOkState = form("mobile network warning", "ok");
    public static final HashMap<String, Object> mobileNetworkSettingsState = form("mobile network warning", "settings");

    /**
     * A null button leaves the form.button key out rather than storing null. For example, ("mobile
     * network warning", "settings") gives {form.name=mobile network warning,
     * form.button=settings}.
     */
    private static HashMap<String, Object> form(String name, String button) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("form.name", name);
        if (button != null) data.put("form.button", button);
        return data;
    }

    /**
     * Only opt-in and opt-out can be set here: true maps to opt-in and false to opt-out.
     */
    public static void setAnalyticsOptIn(boolean optIn) {
        Config.setPrivacyStatus(optIn ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN
                : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
    }

    /**
     * No context data is sent with a plain state.
     */
    public static void trackState(String state) {
        Analytics.trackState(state, null);
    }

    public static void trackAction(String action) {
        Analytics.trackAction(action, null);
    }

    public static void trackAction(String action, HashMap<String, Object> data) {
        Analytics.trackAction(action, data);
    }

    public static void trackActionWithData(String action, Map<String, Object> data) {
        Analytics.trackAction(action, data);
    }

    /**
     * Sends the error as an action carrying its url, impact, code and message; data, when given,
     * is sent along.
     */
    public static void trackError(Map<String, Object> data, String url, String event, String impact, int code,
                                  String message, boolean isDownload) {
        // The caller's map is copied rather than filled in, so it is left unchanged. The error
        // fields are put after putAll, so they replace any same-named keys that came in with data.
        HashMap<String, Object> error = new HashMap<>();
        if (data != null) error.putAll(data);
        error.put("error.url", url);
        error.put("error.impact", impact);
        // The code goes in as a boxed Integer, while isDownload goes in as the text "true" or
        // "false".
        error.put("error.code", code);
        error.put("error.message", message);
        error.put("content.isDownload", String.valueOf(isDownload));
        Analytics.trackAction(event, error);
    }
}
