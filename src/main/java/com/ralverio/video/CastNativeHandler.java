/*
 * Connects the app to the Cast framework: a lazily created singleton registers session and
 * cast-state listeners, loads HLS media onto the receiver and reports playback events to
 * JavaScript through VuNativeHandler's cast playback callback. loadMedia settles on an auth code,
 * then loadRemoteMedia sends the media and sets launchExpandedPending; the next receiver status
 * update starts a 500 ms poll that opens the expanded controller once playback runs. Shared state
 * (castSession, remoteMediaClient, callbackId, playbackFinished) is written by session callbacks
 * and read by the media methods, so registerListeners and setMainActivity must run before casting.
 * A started session gets a config message with localized strings, a device ID and environment
 * keys, and an ending session saves the receiver position of ready downloads.
 */
package com.ralverio.video;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.URLUtil;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.ralverio.video.cast.CastChannelListener;
import com.ralverio.video.cast.CastIntroductoryOverlay;
import com.ralverio.video.cast.expandedcontrols.CustomExpandedControllerActivity;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.util.AnalyticsEventTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class CastNativeHandler {

    private static CastNativeHandler instance;

    private MainActivity mainActivity;
    private boolean sessionActive = false;
    /**
     * One of connected, connecting or disconnected, written only by castStateListener; isConnected
     * compares against connected.
     */
    private String castState = "disconnected";
    private CastSession castSession;
    /**
     * Kept as one instance so registerListeners can remove exactly this listener before adding it
     * again.
     */
    private SessionManagerListener<CastSession> sessionListener = new CastSessionListener();
    private RemoteMediaClient remoteMediaClient;
    private String currentContentId;
    /**
     * Non-null only while the expanded-controller poll runs; startPolling and stopPolling replace
     * and clear it.
     */
    private Timer pollTimer;
    /**
     * Set after a load request and consumed by the next onStatusUpdated or by
     * launchExpandedControllerDelayed, so the expanded controller is opened for that one load
     * only.
     */
    private boolean launchExpandedPending = false;
    /**
     * Holds the last isDownloadReady result; it is rewritten on each start-position lookup,
     * playback sync and completed playback.
     */
    private boolean downloadReady = false;
    public String callbackId;
    /**
     * Set by isContentCasting when the receiver is idle with reason FINISHED and cleared when a
     * status update shows a non-idle player; while set, the completion branch of onStatusUpdated
     * is skipped.
     */
    private boolean playbackFinished = false;
    /**
     * Built on the first session start and then reused; see onSessionStarted.
     */
    private JSONObject castConfig = null;
    private CastContext castContext;
    /**
     * Makes getCastContext attempt creation at most once; after a failure castContext stays null
     * and cast stays unavailable for this instance.
     */
    private boolean castContextTried = false;

    /**
     * Synchronized so concurrent first calls still share one instance.
     */
    public static synchronized CastNativeHandler getInstance(){
        if(instance == null){
            instance = new CastNativeHandler();
        }
        return instance;
    }

    /**
     * Defaults to false, so the overlay stays eligible until setIntroOverlayShown(true) has been
     * stored.
     */
    private boolean isIntroOverlayShown(){
        // check SharedPrefs to see if we showed the intro overlay
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        return sharedPref.getBoolean("show_cast_introductory_overlay", false);
    }

    boolean isCastEnabled(){
        return true;
    }

    /**
     * CastContext cannot start without Google Play services (as on a host without them); cast is
     * then reported unavailable instead of throwing.
     */
    public boolean isCastAvailable(){
        return getCastContext() != null;
    }

    /**
     * Catches LinkageError as well as exceptions, so missing or mismatched Play services classes
     * also leave castContext null instead of crashing the caller.
     */
    private CastContext getCastContext(){
        if (!castContextTried){
            castContextTried = true;
            try {
                castContext = CastContext.getSharedInstance(MainApp.getAppContext());
            } catch (Exception | LinkageError e) {
                Log.w("CastNativeHandler", "cast unavailable: " + e);
            }
        }
        return castContext;
    }

    /**
     * Returns true only when the receiver has media whose content ID matches url ignoring case and has
     * not ended with IDLE_REASON_FINISHED. Its side effect is to set playbackFinished when the
     * receiver reports a finished idle state.
     */
    private boolean isContentCasting(String url){
        if (null != remoteMediaClient){
            boolean playbackComplete = remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE && remoteMediaClient.getIdleReason() == MediaStatus.IDLE_REASON_FINISHED;
            if (playbackComplete){
                playbackFinished = true;
            }
            MediaInfo mediaInfo = remoteMediaClient.getMediaInfo();
            if (null != mediaInfo ){
                if (!playbackComplete){
                    return  mediaInfo.getContentId().equalsIgnoreCase(url);
                }
            }
        }
        return false;
    }

    /**
     * False for an unknown content ID as well as for a download that exists but is not
     * readyToPlay.
     */
    private boolean isDownloadReady(String contentId){
        VideoDownloadManager downloadManager = VideoDownloadManager.getInstance();
        VideoDownload download = downloadManager.findDownloadByContentId(contentId);
        if (download != null && download.readyToPlay){
            return true;
        }
        return false;
    }

    public String getCastState(){
        return castState;
    }

    public boolean isSessionActive(){
        return sessionActive;
    }

    /**
     * An empty string is neither, so a missing content ID is treated as non-web content.
     */
    private boolean isWebUrl(String url){
        // url is web url if http:// or https://
        return URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url);
    }


    /**
     * url, title and imageUrl must be non-null since isEmpty is called on them; subtitle may be
     * empty. The auth code is chosen in order: web URLs get an empty code, a supplied authCode is
     * used as is, otherwise one is fetched asynchronously and loadRemoteMedia runs in that
     * callback.
     */
    public void loadMedia(String url, final String sdContentId, String title, String subtitle, String imageUrl, long position, String callbackId, String authCode){

        Log.d("CastNativeHandler", "loading media");
        // make sure the required params are not empty
        if (url.isEmpty() || title.isEmpty() || imageUrl.isEmpty()){
            Log.w("CastNativeHandler", "loadMedia - Invalid parameters");
            return;
        }

        // Without a session or receiver client nothing is loaded and no callback is sent; the
        // client is re-read from the session on each call because onStatusUpdated nulls it when
        // playback ends.
        if (castSession == null) { return; }
        remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) { return; }

        // Selecting the content already playing only reopens the expanded controller at once
        // instead of restarting playback at position.
        if ( isContentCasting(url) ){
            Log.d("CastNativeHandler", "Content already casting");
            launchExpandedPending = true;
            launchExpandedControllerDelayed(0);
            return;
        }

        if ( isWebUrl(url) ){
            loadRemoteMedia(url, sdContentId, title, subtitle, imageUrl, position, callbackId, "");
        }else if (authCode != null){
            loadRemoteMedia(url, sdContentId, title, subtitle, imageUrl, position, callbackId, authCode);
        }else{
            VuNativeHandler.getInstance().chromecast_getAuthCode("YOUR_CAST_CLIENT_ID", "kamaji:get_vu_mylibrary", "https://media.example/cast/", "urn:service-entity:np", new VuNativeHandler.ResultCallback() {
                @Override
                public void onResult(String token, JSONObject response) {

                    if (token != null){
                        // The fetched token becomes the auth_code in the receiver's custom data.
                        loadRemoteMedia(url, sdContentId, title, subtitle, imageUrl, position, callbackId, token);

                    }else{
                        Log.e("CastNativeHandler", "chromecast_getAuthCode() failed ! " + response.toString());

                        // The dialog is shown through runOnUiThread because this callback's thread
                        // is not known to be the UI thread.
                        final Activity activity = MainApp.getCurrentActivity();
                        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setTitle("Cast Error")
                                .setMessage(R.string.dialog_content_connection_failed)
                                .setPositiveButton(R.string.ok, null)
                                .setCancelable(false);

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                alertDialogBuilder.show();
                            }
                        });
                    }
                }
            });
        }
    }



    /**
     * Any exception, including one from the load call, is only logged; in that case no analytics
     * event is sent and the loading indicator is not shown.
     */
    private void loadRemoteMedia(final String url, final String sdContentId, String title, String subtitle, String imageUrl, long position, String callbackId, String authCode) {
        try{
            MediaMetadata mediaMetadata = new MediaMetadata();
            mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
            mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);

            // The receiver gets the auth code and sdContentId in custom data, while url itself
            // becomes the content ID that isContentCasting and syncRemotePlayback later read back.
            JSONObject customData = new JSONObject();
            customData.put("auth_code", authCode);
            customData.put("sdContentId", sdContentId);

            MediaInfo mediaInfo = new MediaInfo.Builder(url)
                    .setContentType("application/vnd.apple.mpegurl")
                    .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                    .setCustomData(customData)
                    .setMetadata(mediaMetadata)
                    .build();
            // Registered before load so the status updates triggered by this request reach
            // onStatusUpdated.
            remoteMediaClient.addListener(remoteListener);
            // Stored for sendCallback, which tags later stopped and ended events with it.
            this.callbackId = callbackId;

            // -1 comes back only when position was -1 and no ready download exists, so
            // load(mediaInfo) lets the receiver pick the start; with position -1 and a ready
            // download saved at 90 s it returns 90000 and playback autoplays from there.
            long resolvedPosition = resolveStartPosition(sdContentId, position);
            if (resolvedPosition != -1){
                remoteMediaClient.load(mediaInfo, true, resolvedPosition);
            }else{
                remoteMediaClient.load(mediaInfo);
            }
                //Send an analytics tracker2 event for playback initiated on chromecast
                HashMap<String, String> map = new HashMap<>();
                map.put("contentTitle", title);
                map.put("isDownload", "false");
                map.put("isTrailer", "false");
                // A web URL gives trailerCasting, a ready download (by sdContentId) gives
                // downloadCasting, and anything else gives streamCasting.
                map.put("isCasting",isWebUrl(url) ? "trailerCasting" : isDownloadReady(sdContentId) ? "downloadCasting" : "streamCasting");
                AnalyticsEventTracker.trackEvent("Playback Initiated", map);
                // Consumed by the next onStatusUpdated, which then starts polling for the expanded
                // controller.
                launchExpandedPending = true;
                updateActivityControls(true);
        } catch (JSONException e) {
            Log.d("CastNativeHandler", e.getMessage(), e);
        } catch (Exception e) {
            Log.e("CastNativeHandler", e.getMessage(), e);
        }
    }

    /**
     * Joins a fixed prefix and three fixed four-character fields with the lowercase hex
     * HMAC-SHA256 of the cast device ID; a 64-character digest gives an 80-character result, or 16
     * characters if hashing fails. castSession must be set, which handleSessionStart does before
     * onSessionStarted calls this.
     */
    private String buildDuid(){
        String model         = "0007";
        String softwareType  = "0020";
        String osVer         = "0100";
        String userPepper    = "YOUR_DUID_HMAC_KEY";
        String [] info       = {model, softwareType, osVer, hmacSha256(userPepper, castSession.getCastDevice().getDeviceId())};
        return String.format("0000%s%s%s%s", info[0], info[1], info[2], info[3]);
    }

    /**
     * Does nothing unless launchExpandedPending is set, and clears it right after posting so
     * onStatusUpdated will not also start polling for this load. The Handler binds to the calling
     * thread's looper, and the activity is captured at posting time, not when the delay ends.
     */
    private void launchExpandedControllerDelayed(int delay){
        if (launchExpandedPending){
            try {
                final Activity activity = MainApp.getCurrentActivity();
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, CustomExpandedControllerActivity.class);
                        Log.d("CastNativeHandler", "launching expanded controller");
                        activity.startActivity(intent);
                    }
                }, delay);
            }
            catch (Exception e) {
                Log.e("CastNativeHandler", e.toString());
            }
            launchExpandedPending = false;
        }
    }

    /**
     * Stores whole seconds, truncating: 125999 ms becomes 125 s. Only known downloads are updated;
     * the list is persisted and a status broadcast is sent only while MyDownloadsActivity is in
     * front.
     */
    private void savePlaybackPosition( long positionMillis, String jsContentId){
        // Convert milliseconds to seconds
        long seconds = positionMillis / 1000;
        int positionSeconds = (int)seconds;

        VideoDownloadManager downloadManager = VideoDownloadManager.getInstance();
        VideoDownload download = downloadManager.findDownloadByContentId(jsContentId);
        if (download != null) {
            download.position = positionSeconds;
            downloadManager.saveDownloads();
            Activity activeActivity = MainApp.getCurrentActivity();
            if (activeActivity instanceof MyDownloadsActivity){
                downloadManager.broadcastStatusChange(download);
            }
        }
    }

    /**
     * A position of -1 means no explicit start. Under the handler lock this also records
     * currentContentId and refreshes downloadReady; download is non-null whenever downloadReady is
     * true, since both come from a lookup of the same ID.
     */
    private long resolveStartPosition(String jsContentId, long position){
        synchronized (this) {
            currentContentId = jsContentId;
            VideoDownloadManager downloadManager = VideoDownloadManager.getInstance();
            VideoDownload download = downloadManager.findDownloadByContentId(currentContentId);
            this.downloadReady = isDownloadReady(jsContentId);
            // on load media, get downloaded video position if applicable
            if (downloadReady && position == -1 ){
                // Saved positions are in seconds, so for example 125 becomes 125000 ms.
                return download.position * 1000L; // return download position in milliseconds
            }
            return position;
        }
    }

    /**
     * The key is encoded with the platform default charset and the message as UTF-8; the digest
     * comes back as lowercase hex, and any failure yields an empty string instead of an exception.
     */
    private String hmacSha256(String secret, String message){
        try{
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            SecretKeySpec secret_key = new SecretKeySpec(secret.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);

            return new String(Hex.encodeHex(sha256_HMAC.doFinal(message.getBytes("UTF-8"))));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Only MainActivity and MyDownloadsActivity have loading indicators here; any other foreground
     * activity is left unchanged.
     */
    private void updateActivityControls(boolean showLoadingIndicator){
        Activity currentActivity = MainApp.getCurrentActivity();
        if (currentActivity instanceof  MainActivity){
            if (showLoadingIndicator){
                ((MainActivity)currentActivity).showLoadingIndicatorOnUiThread();
            }else{
                ((MainActivity)currentActivity).hideLoading();
            }
        }else if (currentActivity instanceof  MyDownloadsActivity){
            if (showLoadingIndicator){
                ((MyDownloadsActivity)currentActivity).showLoadingIndicator();
            }else{
                ((MyDownloadsActivity)currentActivity).hideLoadingIndicator();
            }
        }
    }

    /**
     * Any running timer is cancelled first so only one poll exists. The task fires every 500 ms
     * after a 500 ms delay, about 60 ticks, and gives up after 30 s by stopping and hiding the
     * loading indicator; each tick posts launchExpandedIfPlaying to the main looper because it
     * starts activities.
     */
    private void startPolling(){
        if (pollTimer != null){
            stopPolling();
        }
        pollTimer = new Timer();
        TimerTask task = new TimerTask(){
            // Captured when the task is created, i.e. when this poll starts, so each new poll gets
            // its own 30 s window.
            long startTime = System.currentTimeMillis();
            @Override
            public void run() {
                // stop polling after 30 seconds
                if ( System.currentTimeMillis() - startTime > 30000 ){
                    stopPolling();
                    updateActivityControls(false);
                }else{
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            launchExpandedIfPlaying();
                        }
                    });
                }
            }
        };
        pollTimer.schedule(task, 500, 500);
    }

    /**
     * With no timer it does nothing; cancel stops future runs, purge drops the cancelled task, and
     * clearing the field lets startPolling create a fresh timer.
     */
    private void stopPolling(){
        if (pollTimer != null){
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    /**
     * Waits for the mini controller in mainActivity, which setMainActivity must have supplied.
     * Once it is visible the loading indicator is hidden on each tick, but the expanded controller
     * opens and polling stops only when the receiver is playing and not buffering; otherwise the
     * next tick retries until the 30 s limit.
     */
    private void launchExpandedIfPlaying(){
        if (mainActivity.isMiniControllerVisible()){
            updateActivityControls(false);
            if (remoteMediaClient != null ){
                boolean isBuffering = remoteMediaClient.isBuffering();
                boolean isPlaying = remoteMediaClient.isPlaying();
                if ( !isBuffering && isPlaying){
                    Log.d("CastNativeHandler", "mini controller is visible. Launching expanded controller");
                    Activity activity = MainApp.getCurrentActivity();
                    Intent intent = new Intent(activity, CustomExpandedControllerActivity.class);
                    activity.startActivity(intent);
                    stopPolling();
                }else{
                    Log.d("CastNativeHandler", "Buffering");
                }
            }
        }
    }

    public boolean isConnected(){
        return castState.equals("connected");
    }

    /**
     * Nothing is registered when cast is unavailable; removing before adding leaves one
     * registration of each listener however often this runs.
     */
    public void registerListeners(){
        if ( isCastAvailable() ) {
            CastContext castContext = getCastContext();
            castContext.getSessionManager().removeSessionManagerListener(sessionListener, CastSession.class);
            castContext.removeCastStateListener(castStateListener);

            castContext.getSessionManager().addSessionManagerListener(sessionListener, CastSession.class);
            castContext.addCastStateListener(castStateListener);

        }
    }

    public void onCastSettingsChanged(boolean castSetting){
    }

    /**
     * apply writes asynchronously; isIntroOverlayShown reads the same key.
     */
    public void setIntroOverlayShown( boolean shown ){
        // set shared preference that user has seen the cast overlay
        SharedPreferences sharedPref =  PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("show_cast_introductory_overlay",shown);
        editor.apply();
    }

    public void setSessionActive(boolean active){
        sessionActive = active;
    }
    public void setCastState(String state){
        castState = state;
    }
    public void setMainActivity( MainActivity activity ){
        mainActivity = activity;
    }
    /**
     * Run while a session ends. Under the handler lock it saves the receiver's approximate
     * position for ready downloads, then reports CAST_PLAYBACK_STOPPED unless the content is a web
     * URL or the receiver is idle. With no media info the content ID stays empty, which isWebUrl
     * rejects, so a non-idle player still reports the stop.
     */
    public void syncRemotePlayback(){
        synchronized (this) {
            if (castSession == null) { return; }
            if (remoteMediaClient == null) {
                // Re-read from the session because onStatusUpdated or releaseSession may have
                // cleared it.
                remoteMediaClient = castSession.getRemoteMediaClient();
            }
            if (null != remoteMediaClient) {
                int playerState = remoteMediaClient.getPlayerState();
                String contentId = "";
                if (remoteMediaClient.getMediaInfo() != null) {
                    contentId = remoteMediaClient.getMediaInfo().getContentId();
                    this.downloadReady = isDownloadReady(contentId);
                    if (downloadReady) {
                        // get playback position from cast and save
                        savePlaybackPosition(remoteMediaClient.getApproximateStreamPosition(), contentId);
                    }
                }

                if (!isWebUrl(contentId) && playerState != MediaStatus.PLAYER_STATE_IDLE) {
                    sendCallback(0, "CAST_PLAYBACK_STOPPED");
                }

            }
        }
    }

    /**
     * sessionActive is true after any cast state except NO_DEVICES_AVAILABLE. The orignFrom extra
     * names the launching screen; other activities get no overlay.
     */
    public void showIntroOverlayIfNeeded(){
        // show the overlay only if cast is available
        // and the intro overlay has not already been displayed
        if ( isCastAvailable() && isSessionActive() && !isIntroOverlayShown()
                && VuNativeHandler.getInstance().shouldShowOverlays()){
            Activity activity = MainApp.getCurrentActivity();
            if (activity instanceof MainActivity){
                activity.startActivity(new Intent(activity, CastIntroductoryOverlay.class).putExtra("orignFrom", "mainActivity"));
            }else if (activity instanceof MyDownloadsActivity){
                activity.startActivity(new Intent(activity, CastIntroductoryOverlay.class).putExtra("orignFrom", "myDownloads"));
            }
        }
    }

    /**
     * Sends resultCode, event and the callbackId from the last loadRemoteMedia. A JSON error only
     * prints a stack trace and the partial message is still sent; nothing is sent when
     * VuNativeHandler has no cast playback callback, and mainActivity must be set.
     */
    private void sendCallback(final int resultCode, final String callbackEvent) {
        synchronized (this) {
            JSONObject msg = new JSONObject();
            try {
                msg.put("resultCode", resultCode);
                msg.put("event", callbackEvent);
                msg.put("callback", callbackId);
            }catch (JSONException e){
                e.printStackTrace();
            }
            if (VuNativeHandler.getInstance().getCastPlaybackCallback() != null) {
                mainActivity.invokeJsFunctionWithJsonOnUiThread(VuNativeHandler.getInstance().getCastPlaybackCallback(), msg);
            }
        }
    }

    /**
     * Only onStatusUpdated has a body; it drives polling and end-of-playback handling.
     */
    RemoteMediaClient.Listener remoteListener = new RemoteMediaClient.Listener() {
        @Override
        public void onAdBreakStatusUpdated() {

        }

        @Override
        public void onMetadataUpdated() {

        }

        @Override
        public void onPreloadStatusUpdated() {

        }

        @Override
        public void onQueueStatusUpdated() {

        }

        @Override
        public void onSendingRemoteMediaRequest() {

        }

        @Override
        public void onStatusUpdated() {
            // Only the first update after a load starts polling; clearing the flag keeps later
            // updates from restarting the timer.
            if (launchExpandedPending){
                startPolling();
                launchExpandedPending = false;
            }

            String contentId = "";
            if (remoteMediaClient != null ){


                int playerState = remoteMediaClient.getPlayerState();
                int idleReason =  remoteMediaClient.getIdleReason();
                boolean playerStateIdle = (playerState == MediaStatus.PLAYER_STATE_IDLE);

                boolean playbackComplete = (playerStateIdle && idleReason == MediaStatus.IDLE_REASON_FINISHED);
                boolean receiverError = (playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_ERROR);

                // Completion is handled once: if playbackFinished is already set, for instance by
                // isContentCasting, this branch is skipped. The stream duration is saved as the
                // position, so a ready download is recorded at its end, e.g. a 5400000 ms stream
                // stores 5400 s.
                if (!playbackFinished && playbackComplete){
                    Log.d("CastNativeHandler", "playback complete");
                        if (remoteMediaClient.getMediaInfo() != null) {
                            contentId = remoteMediaClient.getMediaInfo().getContentId();
                            downloadReady = isDownloadReady(contentId);
                            if (downloadReady) {
                                // get playback position from cast and save
                                savePlaybackPosition(remoteMediaClient.getStreamDuration(), contentId);
                            }
                        }
                        if ( !isWebUrl(contentId) ){
                            sendCallback(0, "CAST_PLAYBACK_ENDED");
                        }
                    // Detaching and nulling the client stops further updates for this playback;
                    // loadMedia and syncRemotePlayback fetch a new client from castSession.
                    remoteMediaClient.removeListener(remoteListener);
                    remoteMediaClient = null;
                }else{
                    // A non-idle player means playback is running again, so playbackFinished is
                    // cleared and the next completion is reported.
                    if (playerState != MediaStatus.PLAYER_STATE_IDLE){
                        if (playbackFinished){
                            playbackFinished = false;
                        }
                    }else{
                        // An idle error is only logged; no JavaScript callback is sent for it.
                        if (receiverError){
                            Log.d("CastNativeHandler", "receiver error");
                        }
                    }
                }
            }

        }
    };

    /**
     * Maps framework states to the strings returned by getCastState. NO_DEVICES_AVAILABLE leaves
     * castState unchanged and clears sessionActive, every other state sets sessionActive and may
     * show the intro overlay, and VuNativeHandler's cast callbacks run on every change.
     */
    private CastStateListener castStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int state) {
            Log.d("CastNativeHandler", "onCastStateChanged " + state);
            switch (state){
                case CastState.CONNECTED:
                    setCastState("connected");
                    break;
                case CastState.CONNECTING:
                    setCastState("connecting");
                    break;
                case CastState.NOT_CONNECTED:
                    setCastState("disconnected");
                    break;
                case CastState.NO_DEVICES_AVAILABLE:
                    setSessionActive(false);
                    break;
            }
            if (state != CastState.NO_DEVICES_AVAILABLE) {
                setSessionActive(true);
                showIntroOverlayIfNeeded();
            }
            VuNativeHandler.getInstance().callCastCallbacks();
        }
    };

    /**
     * ccs must be non-null; the receiver client is replaced with this session's, so later loads
     * target the latest session.
     */
    public void setCastSession(CastSession ccs){
        castSession = ccs;
        remoteMediaClient = castSession.getRemoteMediaClient();
    }

    /**
     * Tracks the session lifecycle: starting, started and resumed store the session, ending syncs
     * playback while the session still works, and ended or a failed resume drop both session and
     * client.
     */
    private class CastSessionListener implements SessionManagerListener<CastSession> {

        /**
         * Registered for incoming receiver messages on every started session.
         */
        private CastChannelListener messageHandler = new CastChannelListener();

        /**
         * A PlayerActivity in front is told through startCasting once the session is stored.
         */
        private void handleSessionStart(final CastSession session){
                setCastSession(session);
                // if playing from an activity, notifiy that activity that session has started
                Activity activity = MainApp.getCurrentActivity();
                if (activity instanceof  PlayerActivity){
                    ((PlayerActivity)activity).startCasting();
                }
        }

        /**
         * remoteListener is detached before clearing so the old client no longer calls into this
         * handler.
         */
        private void releaseSession(){
            if (remoteMediaClient != null){
                remoteMediaClient.removeListener(remoteListener);
                remoteMediaClient = null;
            }
            castSession = null;
        }

        /**
         * The session is still usable here, so position saving and CAST_PLAYBACK_STOPPED happen
         * before onSessionEnded clears it; the loading indicator is hidden afterwards.
         */
        private void handleSessionEnding(CastSession ccs){

            setCastSession(ccs);
            syncRemotePlayback();

            updateActivityControls(false);
        }
        @Override
        public void onSessionEnded(CastSession ccs, int error) {
            Log.d("CastNativeHandler", "session ended");
            releaseSession();
            //Send tracker to both 1 & 2
            AnalyticsEventTracker.trackEvent("Chromecast Disconnected", null);
            AnalyticsTracker.trackAction("chromecast.disconnected");
        }

        @Override
        public void onSessionEnding(CastSession ccs) {
            Log.d("CastNativeHandler", "session ending");
            handleSessionEnding(ccs);
        }

        @Override
        public void onSessionResumeFailed(CastSession ccs, int error) {
            releaseSession();
        }

        @Override
        public void onSessionResumed(CastSession ccs, boolean wasSuspended) {
            Log.d("CastNativeHandler", "session resumed");
            handleSessionStart(ccs);

            // Deferred by 1 ms and reads the player state from the resumed session; the handler's
            // remoteMediaClient was set from the same session by handleSessionStart.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    RemoteMediaClient sessionClient = ccs.getRemoteMediaClient();
                    int playerState = sessionClient.getPlayerState();

                    if (playerState != MediaStatus.PLAYER_STATE_IDLE){
                        // remove listener in case it was previously added
                        // then re-add it in in case it wasn't.
                        CastNativeHandler.this.remoteMediaClient.removeListener(CastNativeHandler.this.remoteListener);
                        CastNativeHandler.this.remoteMediaClient.addListener(CastNativeHandler.this.remoteListener);
                    }
                }
            }, 1);
        }

        @Override
        public void onSessionResuming(CastSession ccs, String sessionId) {
            Log.d("CastNativeHandler", "session resuming");
        }

        @Override
        public void onSessionStartFailed(CastSession ccs, int error) {
            Log.d("cast", "session start failed");
        }

        @Override
        public void onSessionStarted(CastSession ccs, String sessionId) {
            Log.d("cast", "session started");
            handleSessionStart(ccs);

            //Send analytics x2 for Chromecast "Connected" event
            AnalyticsEventTracker.trackEvent("Chromecast Connected", null);
            AnalyticsTracker.trackAction("chromecast.connected");

            // castConfig is built once per instance and reused across sessions, so the locale and
            // strings come from the first session start. The device's duid, env, keys and
            // telemetry are reapplied on every start.
            if( null == castConfig )
            {
                ///////////////////////////////////////
                // Get App String Data
                ///////////////////////////////////////
                Resources resources = MainApp.getAppResources();

                // The locale sent to the receiver comes from the app resources' configuration at
                // the first session start.
                Configuration conf  = resources.getConfiguration();
                Locale        loc   = conf.locale;
                Locale[]      langs = Locale.getAvailableLocales();

                ///////////////////////////////////////
                // Localize strings
                ///////////////////////////////////////
                JSONObject stringData = new JSONObject();

                try
                {
                    // cast strings
                    stringData.put("cast_device_connected_to_this_screen"       , resources.getString(R.string.cast_device_connected_to_this_screen));

                    // player strings
                    stringData.put("player_menu_audio_track"                    , resources.getString(R.string.player_menu_audio_track));
                    stringData.put("audio_channel_5_1"                          , resources.getString(R.string.audio_channel_5_1));
                    stringData.put("audio_channel_6_1"                          , resources.getString(R.string.audio_channel_6_1));
                    stringData.put("audio_channel_7_1"                          , resources.getString(R.string.audio_channel_7_1));
                    stringData.put("audio_channel_stereo"                       , resources.getString(R.string.audio_channel_stereo));
                    stringData.put("audio_description"                          , resources.getString(R.string.audio_description));
                    stringData.put("audio_role_commentary"                      , resources.getString(R.string.audio_role_commentary));
                    stringData.put("audio_role_dub"                             , resources.getString(R.string.audio_role_dub));
                    stringData.put("dialog_content_playback_error_later_heartbeat", resources.getString(R.string.dialog_content_playback_error_later_heartbeat));
                    stringData.put("dialog_content_connection_failed"           , resources.getString(R.string.dialog_content_connection_failed));
                    stringData.put("dialog_content_playback_rental_expired"     , resources.getString(R.string.dialog_content_playback_rental_expired));
                    stringData.put("player_menu_subtitle_track"                 , resources.getString(R.string.player_menu_subtitle_track));
                    stringData.put("text_role_deaf_and_hard_of_hearing"         , resources.getString(R.string.text_role_deaf_and_hard_of_hearing));
                    stringData.put("text_role_subtitle"                         , resources.getString(R.string.text_role_subtitle));
                    stringData.put("text_role_caption"                          , resources.getString(R.string.text_role_caption));
                    stringData.put("text_audio_description"                     , resources.getString(R.string.text_audio_description));
                    stringData.put("dialog_content_network_required"            , resources.getString(R.string.dialog_content_network_required));
                }
                catch (JSONException e) { e.printStackTrace(); }

                ///////////////////////////////////////
                // Localize language options
                ///////////////////////////////////////
                JSONObject languageNames = new JSONObject();
                for( int i = 0; i < langs.length; ++i )
                {
                    try
                    {
                        // Only locale strings of length two, i.e. language-only tags such as en,
                        // are listed; country variants such as en_US are skipped.
                        if( langs[i].toString().length() == 2 )
                        {
                            languageNames.put( langs[i].toString(), langs[i].getDisplayLanguage() );
                        }
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                }

                ///////////////////////////////////////
                // Store data
                ///////////////////////////////////////

                castConfig = new JSONObject();

                try
                {
                    // The names and strings maps are stored as JSON strings, not nested objects,
                    // so the receiver has to parse them again.
                    castConfig.put( "locale",                  loc.toString() );
                    castConfig.put( "localizedLanguageNames",  languageNames.toString() );
                    castConfig.put( "localizedCustomStrings",  stringData.toString() );
                }
                catch (JSONException e) { e.printStackTrace(); }
            }

            //Add environment specific data for Chromecast
            try
            {
                // buildDuid reads castSession, which handleSessionStart set at the top of this
                // method.
                castConfig.put( "duid",         buildDuid() );
                if (VuNativeHandler.getInstance().getServerLine() == 0) {
                    castConfig.put( "env",          "e1-np" );
                    castConfig.put( "hbsKey",       "YOUR_NP_HBS_KEY" );
                    castConfig.put( "clientKey",    "YOUR_NP_CLIENT_KEY" );
                } else {
                    castConfig.put( "env",          "prod" );
                    castConfig.put( "hbsKey",       "YOUR_PROD_HBS_KEY" );
                    castConfig.put( "clientKey",    "YOUR_PROD_CLIENT_KEY" );
                }
                //Set telemetry opt_in/out
                castConfig.put("allowTelemetry", MainApp.isPrivacyOptedIn());

            }
            catch (JSONException e) { e.printStackTrace(); }

            ///////////////////////////////////////
            // Send config to receiver
            ///////////////////////////////////////
            try
            {
                // Incoming-message callbacks are set on the channel's namespace before the config
                // is sent; an IOException is logged and the session carries on without the config.
                ccs.setMessageReceivedCallbacks(messageHandler.getNamespace(), messageHandler);
                ccs.sendMessage("urn:x-cast:psv", castConfig.toString());
            }
            catch (IOException e)
            {
                Log.e("CastNativeHandler", "Exception while creating channel and sending config message: ", e);
            }
        }

        /**
         * Stores the session as soon as it starts forming, before the started callback arrives.
         */
        @Override
        public void onSessionStarting(CastSession ccs) {
            Log.d("CastNativeHandler", "session starting");
            setCastSession(ccs);
        }

        @Override
        public void onSessionSuspended(CastSession ccs, int reason) {

        }
    }


}
