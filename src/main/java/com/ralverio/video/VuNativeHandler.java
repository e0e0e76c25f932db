package com.ralverio.video;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

/**
 * The web app's bridge to the native side (the JavaScript interface MainActivity registers), and
 * the native side's way back into the web app.
 */
public class VuNativeHandler {

    public static final String JS_INTERFACE = "VuNativeHandler";
    static final String OPT_OUT_BEACON_FUNCTION = "sendOptOutBeacon";
    static final String PRIVACY_CHANGE_FUNCTION = "privacyPolicyChanged";

    private static VuNativeHandler instance;

    /** The activity hosting the web app; null while none is created. */
    public MainActivity activity;

    private volatile boolean ready = false;
    private volatile boolean showOverlays = true;
    private volatile String castPlaybackCallback;
    /** The web app's function for download status: the callbackId of its last download call. */
    private volatile String downloadCallback;

    public interface ResultCallback {
        void onResult(String code, JSONObject error);
    }

    public static synchronized VuNativeHandler getInstance() {
        if (instance == null) instance = new VuNativeHandler();
        return instance;
    }

    /** True while the web app's page is loaded in the activity, so calls into it land. */
    public boolean isReady() {
        return ready && activity != null;
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The web app's URL: the "setting_base_url" setting, else the production line.
     */
    String getBaseUrl() {
        String[] urls = MainApp.getAppResources().getStringArray(R.array.setting_base_url_values);
        return PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext()).getString("setting_base_url", urls[urls.length - 1]);
    }

    /**
     * The index of the base URL in setting_base_url_values: 0 is the e1-np line. A URL outside the
     * list (a server on this machine) counts as line 0.
     */
    public int getServerLine() {
        String[] urls = MainApp.getAppResources().getStringArray(R.array.setting_base_url_values);
        return Math.max(0, Arrays.asList(urls).indexOf(getBaseUrl()));
    }

    /** Tells the web app the privacy choice, so it can send its beacon of the opt-out state. */
    public void sendOptOutBeacon() {
        sendPrivacyStatus(OPT_OUT_BEACON_FUNCTION);
    }

    public void sendPrivacyPolicyChangeToWebapp() {
        sendPrivacyStatus(PRIVACY_CHANGE_FUNCTION);
    }

    private void sendPrivacyStatus(String function) {
        if (!isReady()) return;
        JSONObject json = new JSONObject();
        try {
            json.put("privacyOptIn", MainApp.getPrivacyOptIn());
            json.put("optedIn", MainApp.isPrivacyOptedIn());
        } catch (JSONException e) {
            Log.e("VuNativeHandler", "privacy status", e);
        }
        activity.invokeJsFunctionWithJsonOnUiThread(function, json);
    }

    public boolean shouldShowOverlays() {
        return isReady() && showOverlays;
    }

    @JavascriptInterface
    public void setShowOverlays(boolean show) {
        showOverlays = show;
    }

    public String getCastPlaybackCallback() {
        return castPlaybackCallback;
    }

    @JavascriptInterface
    public void chromecast_setPlaybackCallback(String callback) {
        castPlaybackCallback = callback;
    }

    /**
     * Asks the sign-in client for an authorization code for the cast receiver. The client refuses
     * this call by design, so the callback gets its error.
     */
    public void chromecast_getAuthCode(String clientId, String scope, String redirectUri, String serviceEntity,
                                       final ResultCallback callback) {
        try {
            MainApp.getInstance().getSsoClient(ServiceInfo.INAPP_WEBVIEW, false).addAccount(activity, clientId, scope,
                    redirectUri, serviceEntity, new Bundle(), new AccountManagerCallback<Bundle>() {
                        @Override
                        public void run(AccountManagerFuture<Bundle> future) {
                            try {
                                callback.onResult(future.getResult().getString(AccountManager.KEY_AUTHTOKEN), null);
                            } catch (Exception e) {
                                callback.onResult(null, errorJson(e));
                            }
                        }
                    }, null, false);
        } catch (SsoException | RuntimeException e) {
            callback.onResult(null, errorJson(e));
        }
    }

    private static JSONObject errorJson(Throwable e) {
        Throwable cause = e;
        while (cause.getCause() != null) cause = cause.getCause();
        JSONObject json = new JSONObject();
        try {
            json.put("error", cause.getClass().getSimpleName());
            json.put("message", String.valueOf(cause.getMessage()));
        } catch (JSONException ignored) {
        }
        return json;
    }

    /**
     * @return 0 without a connected network, 1 on a mobile network while downloads over it are
     * off in settings (warn first), 2 otherwise
     */
    public int checkAvailableNetworkForDownloading() {
        Context context = MainApp.getAppContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) return 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && !sp.getBoolean("setting_download_on_mobile_network", false)) return 1;
        return 2;
    }

    /**
     * The web app's download call. On a mobile network while downloads over it are off, the
     * warning asks first (OK goes on with downloadInBackground; Settings and Back go to
     * updateDownload); otherwise the download begins at once.
     */
    @JavascriptInterface
    public void download(String url, String sdContentId, String title, String subtitle, long position, String imageUrl,
                         String callbackId, String authCode, String clientId, String tokenUrl) {
        if (checkAvailableNetworkForDownloading() == 1 && activity != null) {
            activity.runOnUiThread(new MobileWarningDialogTask(this, url, sdContentId, title, subtitle, position, imageUrl,
                    callbackId, authCode, clientId, tokenUrl));
        } else {
            downloadInBackground(url, sdContentId, title, subtitle, position, imageUrl, callbackId, authCode, clientId, tokenUrl);
        }
    }

    /**
     * Lists the download and begins it: its manifest and thumbnail are fetched in the background
     * and its streams handed to the system download manager. position (seconds) is where its
     * playback starts.
     */
    public void downloadInBackground(String url, String sdContentId, String title, String subtitle, long position,
                                     String imageUrl, String callbackId, String authCode, String clientId, String tokenUrl) {
        downloadCallback = callbackId;
        VideoDownload download = new VideoDownload(title, sdContentId, sdContentId, url, 0, null, imageUrl, null, 0,
                null, 0, null, null, null, 0, null, null);
        download.position = position;
        VideoDownloadManager.getInstance().beginDownload(download);
    }

    /**
     * Answers a download call that the warning did not start: the web app gets the status of the
     * download listed under that id, or the unknown status (-1) when none is.
     */
    public void updateDownload(String url, String sdContentId, String title, String subtitle, long position,
                               String imageUrl, String callbackId, String authCode, String clientId, String tokenUrl) {
        downloadCallback = callbackId;
        VideoDownload listed = VideoDownloadManager.getInstance().findDownloadByContentId(sdContentId);
        if (listed != null) {
            callDownloadStatus(listed);
        } else {
            VideoDownload notStarted = new VideoDownload(title, sdContentId, sdContentId, url, 0, null, imageUrl, null, 0,
                    null, 0, null, null, null, 0, null, null);
            callDownloadStatus(notStarted);
        }
    }

    /** Sends a download's status and progress to the web app's download callback. */
    public void callDownloadStatus(VideoDownload download) {
        JSONObject json = new JSONObject();
        try {
            json.put("contentId", download.contentId);
            json.put("status", download.status);
            json.put("reason", download.reason);
            json.put("downloadedSize", download.downloadedSize);
            json.put("totalSize", download.totalSize);
            json.put("readyToPlay", download.readyToPlay);
        } catch (JSONException e) {
            Log.e("VuNativeHandler", "download status", e);
        }
        callWebapp(downloadCallback, json);
    }

    /** Tells the web app's cast callback the cast state after a change. */
    public void callCastCallbacks() {
        CastNativeHandler cast = CastNativeHandler.getInstance();
        JSONObject json = new JSONObject();
        try {
            json.put("event", "CAST_STATE_CHANGED");
            json.put("castState", cast.getCastState());
            json.put("sessionActive", cast.isSessionActive());
        } catch (JSONException e) {
            Log.e("VuNativeHandler", "cast state", e);
        }
        callWebapp(castPlaybackCallback, json);
    }

    private void callWebapp(String function, JSONObject json) {
        if (isReady() && function != null && !function.isEmpty()) {
            activity.invokeJsFunctionWithJsonOnUiThread(function, json);
        }
    }

    /**
     * The web app's play call: starts the player for result with MainActivity.REQUEST_PLAYER, which MainActivity
     * hands back to callbackName. position is in milliseconds.
     */
    @JavascriptInterface
    public void play(String url, int contentType, String contentId, String castHdContentId, String callbackName,
                     String title, String subtitle, String imageUrl, long position, int audioTrackIndex,
                     int textTrackIndex, String hbsToken, String hbsContentId, String langCode,
                     String marlinContentId, String launchedFrom) {
        final Intent intent = new Intent(activity, PlayerActivity.class).setData(Uri.parse(url))
                .putExtra("player_content_type", contentType)
                .putExtra("player_content_id", contentId)
                .putExtra("cast_hd_content_id", castHdContentId)
                .putExtra("player_callback_name", callbackName)
                .putExtra("player_title_text", title)
                .putExtra("player_subtitle_text", subtitle)
                .putExtra("player_image_url", imageUrl)
                .putExtra("player_position", position)
                .putExtra("player_audio_track_index", audioTrackIndex)
                .putExtra("player_text_track_index", textTrackIndex)
                .putExtra("player_hbs_token", hbsToken)
                .putExtra("player_hbs_content_id", hbsContentId)
                .putExtra("player_lang_code", langCode)
                .putExtra("player_marlin_content_id", marlinContentId)
                .putExtra("launchedFrom", launchedFrom);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivityForResult(intent, MainActivity.REQUEST_PLAYER);
            }
        });
    }

    /**
     * The web app's signed-in account: its hashed id, empty when signed out. Downloads are listed
     * and saved per account.
     */
    @JavascriptInterface
    public void setHashedAccountId(String hashedAccountId) {
        VideoDownloadManager.getInstance().switchAccount(hashedAccountId);
    }

    /** Opens My Downloads over the screen in front. */
    @JavascriptInterface
    public void showDownloads() {
        Activity from = MainApp.getCurrentActivity() != null ? MainApp.getCurrentActivity() : activity;
        from.startActivity(new Intent(from, MyDownloadsActivity.class));
    }

    /**
     * {title, subtitle}: the series name, and season, episode number and episode title, the number
     * written as the country writes numbers.
     */
    public static String[] tvShowTitles(String episodeTitle, String seriesName, String seasonName, long episodeNumber, String country) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(seasonName)) sb.append(seasonName);
        if (episodeNumber > 0) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(MainApp.getAppResources().getString(R.string.tv_episode,
                    NumberFormat.getIntegerInstance(new Locale("", country == null ? "" : country)).format(episodeNumber)));
        }
        if (!TextUtils.isEmpty(episodeTitle)) {
            if (sb.length() > 0) sb.append(": ");
            sb.append(episodeTitle);
        }
        return new String[] {seriesName, sb.toString()};
    }

    /** Title and subtitle on one line. */
    public static String tvShowTitleInShortFormat(String episodeTitle, String seriesName, String seasonName, long episodeNumber, String country) {
        String[] titles = tvShowTitles(episodeTitle, seriesName, seasonName, episodeNumber, country);
        return titles[1].isEmpty() ? titles[0] : titles[0] + " - " + titles[1];
    }

    /** Title and subtitle as HTML on two lines, the title in bold. */
    public static String tvShowTitleName(String episodeTitle, String seriesName, String seasonName, long episodeNumber, String country) {
        String[] titles = tvShowTitles(episodeTitle, seriesName, seasonName, episodeNumber, country);
        return "<b>" + TextUtils.htmlEncode(titles[0]) + "</b><br>" + TextUtils.htmlEncode(titles[1]);
    }
}
