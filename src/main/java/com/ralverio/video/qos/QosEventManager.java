/*
 * Builds QoS events for one playback session and broadcasts them as JSON inside an Intent. The
 * manager keeps one pending QosEventData. Setters write playback, network and error state into it,
 * and createQosEvent copies it, adds a sequence number and per-action details, then clears the
 * one-shot fields. An event is sent by calling createQosEvent and passing its result to
 * sendQosEvent, or by calling sendQosEvent(int), which does both. After a stop event, or an error
 * whose severity is not normal, every later create returns null, so nothing more goes out for the
 * session.
 */
package com.ralverio.video.qos;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import com.ralverio.video.util.CryptoUtil;

public class QosEventManager {

    /**
     * Keys for the Intent extras; the event key always carries "QoS" and the params key carries
     * the JSON.
     */
    public static final String PLAYBACK_EVENT = "event";
    public static final String PLAYBACK_EVENT_QOS = "QoS";
    public static final String PLAYBACK_QOS_PARAMS = "qosParams";

    private static final String TAG = "QosEventManager";

    /**
     * Because the check is count > 100, counts 0 through 100 pass, so 101 frame-drop events are
     * created before the first one is refused.
     */
    public final int MAX_FRAME_DROP_EVENTS = 100;

    /**
     * Counts only rebuffer events that were actually created; it is never reset in this class.
     */
    private int mRebufferAttempts;
    private boolean mHasSentFirstPlayProgress;
    private int mEventSequenceNumber;
    /**
     * Pending template that all setters write to; each event is a clone of it taken at creation
     * time.
     */
    private QosEventData mQosEventData;
    private Context mContext;
    private String mJsCallback;
    private String mCallbackNameKey;
    private int mFrameDropCount;
    /**
     * Both flags only ever become true, so after they are set the manager produces no further
     * events.
     */
    private boolean mHasSentStop;
    private boolean mHasSentError;


    public QosEventManager(NetworkInfo startNetworkInfo,
            String token, String callbackKey, String jsCallbackName, Context context, String applicationVersion) {

        mJsCallback = jsCallbackName;
        mCallbackNameKey = callbackKey;
        mContext = context;
        mQosEventData = new QosEventData();
        // Fill in some stuff
        mQosEventData.firmwareVersion = Build.VERSION.RELEASE;
        mQosEventData.applicationVersion = applicationVersion;
        // The session id is the byte array that CryptoUtil.sha256 returns for the token,
        // Base64-encoded on one line without '=' padding.
        mQosEventData.sessionId = Base64.encodeToString(CryptoUtil.sha256(token), Base64.NO_WRAP | Base64.NO_PADDING);
        mQosEventData.pcnt = 0;
        mQosEventData.eventSeqNumber = 0;
        mQosEventData.deviceModel = Build.MODEL;
        // For example, a 14-character model name keeps only its first 10 characters.
        if (mQosEventData.deviceModel.length() > 10) {
            // deviceModel is limited to 10 characters
            mQosEventData.deviceModel =
                    mQosEventData.deviceModel.substring(0, 10);
        }
        mEventSequenceNumber = 0;
        mHasSentFirstPlayProgress = false;
        mFrameDropCount = 0;
        mRebufferAttempts = 0;

        // Runs last so the first event already has a network type; a null or disconnected
        // NetworkInfo gives NETWORK_NONE.
        setNetworkInfo(startNetworkInfo);
    }


    // Clear out all removable / non-persistent fields
    public void clearNonPersistentFields() {
        // Only these six fields are reset; network type, link speed, stream id, pcnt, positions,
        // resolution and language codes carry over into every later event.
        mQosEventData.reason = 0;
        mQosEventData.errorCode = null;
        mQosEventData.severity = 0;
        mQosEventData.duration = 0;
        mQosEventData.videoAction = 0;
        mQosEventData.rebuffAttempts = 0;
    }

    /**
     * Returns null when the session has ended or the frame-drop cap is reached. Otherwise it
     * returns a snapshot of the template with the action and sequence number filled in. Callers
     * must set reason, severity or error code before calling, because this method clears them
     * afterwards.
     */
    public QosEventData createQosEvent(int videoAction) {
        QosEventData eventData;

        // Nothing more is sent after an error or a stop
        if (mHasSentError || mHasSentStop) {
            return null;
        }

        if (videoAction == QosEventData.VIDEO_ACTION_FRAME_DROP) {
            if (mFrameDropCount > MAX_FRAME_DROP_EVENTS) {
                return null;
            } else {
                mFrameDropCount++;
            }
        }

        // The event is cloned before the template is changed, so clearing the template below does
        // not alter the returned event.
        eventData = (QosEventData) mQosEventData.clone();
        eventData.videoAction = videoAction;
        // Refused calls return before this point, so they use up no sequence number; accepted
        // events are numbered 0, 1, 2 and so on.
        eventData.eventSeqNumber = mEventSequenceNumber;
        mEventSequenceNumber++;

        switch (videoAction) {
        case QosEventData.VIDEO_ACTION_PLAYER_ERROR:
            // Severity 0, meaning setErrorCode was never called, also counts as not normal, so it
            // ends the session too.
            if (eventData.severity != QosEventData.SEVERITY_NORMAL) {
                mHasSentError = true;
            }
            break;
        case QosEventData.VIDEO_ACTION_REBUFFER:
            mRebufferAttempts++;
            // The internal counter replaces any value given through setRebuffAttempts; for
            // example, the third rebuffer event carries 3.
            eventData.rebuffAttempts = mRebufferAttempts;
            break;

        case QosEventData.VIDEO_ACTION_STOP:
            mHasSentStop = true;
            // Call setReasonCode before sending a stop; otherwise the event reports
            // REASON_UNKNOWN_ERROR.
            if (eventData.reason == 0) {
                eventData.reason = QosEventData.REASON_UNKNOWN_ERROR;
            }
            break;
        }

        clearNonPersistentFields();
        return eventData;
    }

    public int getReasonCode() {
        // Reads the pending template, so after any event has been created this is 0 until
        // setReasonCode runs again.
        return mQosEventData.reason;
    }

    public boolean hasSentError() {
        return mHasSentError;
    }

    public boolean hasSentStop() {
        return mHasSentStop;
    }

    public void sendQosEvent(QosEventData qosEventData) {
        Intent qosEventIntent;
        String qosEventString;
        String qosIntentString;

        // A refused event (null from createQosEvent) ends up here and is dropped with only a
        // warning.
        if (qosEventData == null) {
            Log.w(TAG, "empty QoS event data!");
            return;
        }

        // Gson leaves out null fields by default, so an unset errorCode or language code does not
        // appear in the JSON.
        qosEventString = new Gson().toJson(qosEventData);

        // The broadcast action is the data class's fully qualified name, so receivers must
        // register for that exact string.
        qosIntentString = QosEventData.class.getCanonicalName();
        qosEventIntent = new Intent(qosIntentString);
        // Limits delivery to receivers in that package.
        qosEventIntent.setPackage("com.ralverio.video");
        // The JS callback name travels under a key that the caller chooses, not under a fixed
        // constant.
        qosEventIntent.putExtra(mCallbackNameKey, mJsCallback);
        qosEventIntent.putExtra(PLAYBACK_EVENT, PLAYBACK_EVENT_QOS);
        qosEventIntent.putExtra(PLAYBACK_QOS_PARAMS, qosEventString);
        mContext.sendBroadcast(qosEventIntent);
    }

    public void setAudioLangCode(String val) {
        mQosEventData.audioLangCode = val;
    }

    // Sets the severity and error code
    public void setErrorCode(int severity, String errorCode) {
        mQosEventData.severity = severity;
        mQosEventData.errorCode = errorCode;
    }

    // Really used for the MS_FRAMES_DROPPED field.
    public void setMsFramesDropped(float val) {
        mQosEventData.duration = val;
    }

    public void setNetworkInfo(NetworkInfo networkInfo) {

        // Must be connected for us to do anything here.
        if ((networkInfo == null) || (!networkInfo.isConnectedOrConnecting())) {
            mQosEventData.networkType = QosEventData.NETWORK_NONE;
            return;
        }

        switch (networkInfo.getType()) {
        // No network type
        case -1:
            mQosEventData.networkType = QosEventData.NETWORK_NONE;
            break;
        case ConnectivityManager.TYPE_BLUETOOTH:
            mQosEventData.networkType = QosEventData.NETWORK_BLUETOOTH;
            break;
        case ConnectivityManager.TYPE_ETHERNET:
            mQosEventData.networkType = QosEventData.NETWORK_WIRED;
            break;
        case ConnectivityManager.TYPE_WIFI:
        // VPN connections are reported as NETWORK_WIFI.
        case ConnectivityManager.TYPE_VPN:
            mQosEventData.networkType = QosEventData.NETWORK_WIFI;
            break;
        case ConnectivityManager.TYPE_WIMAX:
            mQosEventData.networkType = QosEventData.NETWORK_WIMAX;
            break;
        // Mobile networks are classified by their subtype
        case ConnectivityManager.TYPE_MOBILE:
        case ConnectivityManager.TYPE_MOBILE_DUN:
            // A mobile subtype that none of these cases matches leaves networkType at its earlier
            // value (0 if it was never set).
            switch (networkInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                mQosEventData.networkType = QosEventData.NETWORK_1xRTT;
                break;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                mQosEventData.networkType = QosEventData.NETWORK_CDMA;
                break;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                mQosEventData.networkType = QosEventData.NETWORK_EDGE;
                break;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                mQosEventData.networkType = QosEventData.NETWORK_EHRPD;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                mQosEventData.networkType = QosEventData.NETWORK_EVDO_0;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                mQosEventData.networkType = QosEventData.NETWORK_EVDO_A;
                break;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                mQosEventData.networkType = QosEventData.NETWORK_EVDO_B;
                break;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                mQosEventData.networkType = QosEventData.NETWORK_GPRS;
                break;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                mQosEventData.networkType = QosEventData.NETWORK_HSDPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPA:
                mQosEventData.networkType = QosEventData.NETWORK_HSPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                mQosEventData.networkType = QosEventData.NETWORK_HSUPA;
                break;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                mQosEventData.networkType = QosEventData.NETWORK_HSPAP;
                break;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                mQosEventData.networkType = QosEventData.NETWORK_IDEN;
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                mQosEventData.networkType = QosEventData.NETWORK_LTE;
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                mQosEventData.networkType = QosEventData.NETWORK_UMTS;
                break;
            // Unknown
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                mQosEventData.networkType = QosEventData.NETWORK_UNKNOWN;
                break;
            default:
                break;
            }
            break;
        // Any other connection type also keeps the earlier value instead of resetting it.
        default:
            break;
        }
    }

    public void setObservedBandwidth(float val) {
        // Zero or negative readings are ignored, so the last positive bandwidth stays in every
        // later event.
        if (val > 0) {
            mQosEventData.linkSpeed = val;
        }
    }

    // Returns a QosEventData object if we need to send an event
    // for the play progress, null otherwise
    public QosEventData setPlayPosition(float value, float duration) {
        // All three position fields get the same value.
        mQosEventData.mediaPTS = value;
        mQosEventData.mediaTime = value;
        mQosEventData.audioPTS = value;

        int oldPcnt = mQosEventData.pcnt;
        // Example: value 30 and duration 100 give progress 30, floor(30 / 25) = 1, so pcnt is 25;
        // value 96 gives 100. With duration 0 a positive value gives Infinity and so 100, while
        // 0/0 gives NaN, which fails the test and casts to pcnt 0.
        float progress = 100 * value / duration;
        int newPcnt;

        if (progress >= 95) {
            newPcnt = 100;
        } else {
            newPcnt = 25 * (int) (Math.floor(progress / 25));
        }

        mQosEventData.pcnt = newPcnt;

        // If we've already sent one, only send another if our
        // percentage changed
        if (newPcnt == oldPcnt && mHasSentFirstPlayProgress) {
            return null;
            // If this is our first chance, let's make sure we don't pass it by.
        } else {
            // The flag is set even when createQosEvent then returns null.
            mHasSentFirstPlayProgress = true;

            return createQosEvent(QosEventData.VIDEO_ACTION_PLAY_PROGRESS);
        }
    }

    public void setReasonCode(int val) {
        mQosEventData.reason = val;
    }

    public void setRebuffAttempts(int val) {
        mQosEventData.rebuffAttempts = val;
    }

    public void setScreenResolution(String val) {
        mQosEventData.screenResolution = val;
    }

    public void setSubtitleLangCode(String val) {
        mQosEventData.subtitleLangCode = val;
    }

    public void setVideoRepresentationBandwidth(float val) {
        // Only positive values are stored, into streamId, and they persist across events.
        if (val > 0) {
            mQosEventData.streamId = val;
        }
    }

    public void sendQosEvent(int videoAction) {
        // Refused actions reach the null branch of sendQosEvent and are only logged.
        sendQosEvent(createQosEvent(videoAction));
    }
}
