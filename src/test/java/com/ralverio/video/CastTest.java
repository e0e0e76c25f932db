/*
 * Tests CastNativeHandler, CastOptionsProvider and the cast screens in two settings. First there
 * is no CastContext at all; then Mockito fakes stand in for CastContext, SessionManager,
 * CastSession and RemoteMediaClient. fakeFramework makes CastContext.getSharedInstance return the
 * fake and records every listener the app registers in the lists below. Tests then drive cast
 * state, session and player status by calling those listeners themselves and running the main
 * looper. The fakes read this class's fields at call time, so changing current, playerState,
 * position, media or deviceId changes what the app sees next.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.CALLS_REAL_METHODS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.gson.Gson;
import com.ralverio.video.cast.CastIntroductoryOverlay;
import com.ralverio.video.cast.CastOptionsProvider;
import com.ralverio.video.cast.expandedcontrols.CustomExpandedControllerActivity;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Casting. No Play services run here, so CastContext cannot start: first the app without it, then
 * with the test's own fake framework objects (Mockito) in place of a receiver device, driven through
 * the listeners the app registers with them.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {
    /**
     * The open static mock of CastContext. Mockito refuses a second static mock of the same class
     * on a thread while one is open, so freshCastHandler closes it.
     */
    private MockedStatic<CastContext> framework;
    /**
     * The listeners the app registered on the fakes, in order; removals made through the fakes
     * take them out again.
     */
    private final List<SessionManagerListener<CastSession>> sessionListeners = new ArrayList<>();
    private final List<CastStateListener> stateListeners = new ArrayList<>();
    private final List<RemoteMediaClient.Listener> clientListeners = new ArrayList<>();
    private CastSession session;
    /**
     * What the fake SessionManager reports as the current session; it stays null until a test sets
     * it to session.
     */
    private CastSession current;
    private RemoteMediaClient client;
    /**
     * Player state, idle reason, loaded media and stream position are read lazily by the fake
     * client, so status() and direct assignments change its answers.
     */
    private int playerState = MediaStatus.PLAYER_STATE_UNKNOWN;
    private int idleReason;
    private MediaInfo media;
    private long position;
    /**
     * Read on every getDeviceId call, so changing it makes the same session appear to run on
     * another device.
     */
    private String deviceId = "receiver-1";

    @Before
    @After
    public void freshCastHandler() throws Exception {
        // Closing the static mock in the After pass restores the real CastContext for the next
        // test.
        if (framework != null) framework.close();
        // one handler per process, as a new process would start with
        Field instance = CastNativeHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton makes the next getInstance build a new handler, rather than reuse
        // one created during an earlier test.
        instance.set(null, null);
        // Drops the page callback name, so no test inherits the onCast callback that
        // mainWithWebApp sets.
        VuNativeHandler.getInstance().chromecast_setPlaybackCallback(null);
    }

    /** The framework as a device with a receiver would run it, the session and player being the test's. */
    @SuppressWarnings("unchecked")
    private void fakeFramework() {
        CastContext context = mock(CastContext.class);
        SessionManager manager = mock(SessionManager.class);
        when(context.getSessionManager()).thenReturn(manager);
        when(context.getMergedSelector()).thenReturn(MediaRouteSelector.EMPTY);
        // Cast options come from the real provider, so they follow the preferences a test writes.
        when(context.getCastOptions()).thenAnswer(i -> new CastOptionsProvider().getCastOptions(RuntimeEnvironment.getApplication()));
        when(manager.getCurrentCastSession()).thenAnswer(i -> current);
        doAnswer(i -> sessionListeners.add(i.getArgument(0))).when(manager).addSessionManagerListener(any(), eq(CastSession.class));
        doAnswer(i -> sessionListeners.remove(i.getArgument(0))).when(manager).removeSessionManagerListener(any(), eq(CastSession.class));
        doAnswer(i -> stateListeners.add(i.getArgument(0))).when(context).addCastStateListener(any());
        doAnswer(i -> stateListeners.remove(i.getArgument(0))).when(context).removeCastStateListener(any());
        // CALLS_REAL_METHODS leaves every other static method of CastContext real; only
        // getSharedInstance is stubbed.
        framework = mockStatic(CastContext.class, CALLS_REAL_METHODS);
        framework.when(() -> CastContext.getSharedInstance(any(Context.class))).thenReturn(context);

        CastDevice device = mock(CastDevice.class);
        when(device.getDeviceId()).thenAnswer(i -> deviceId);
        session = mock(CastSession.class);
        when(session.getCastDevice()).thenReturn(device);
        // The session always reports itself connected and hands out the one fake client.
        when(session.isConnected()).thenReturn(true);
        client = mock(RemoteMediaClient.class);
        when(session.getRemoteMediaClient()).thenReturn(client);
        when(client.getPlayerState()).thenAnswer(i -> playerState);
        when(client.getIdleReason()).thenAnswer(i -> idleReason);
        when(client.isPlaying()).thenAnswer(i -> playerState == MediaStatus.PLAYER_STATE_PLAYING);
        when(client.getMediaInfo()).thenAnswer(i -> media);
        MediaStatus mediaStatus = mock(MediaStatus.class);
        when(mediaStatus.getMediaInfo()).thenAnswer(i -> media);
        when(mediaStatus.getPlayerState()).thenAnswer(i -> playerState);
        when(client.getMediaStatus()).thenReturn(mediaStatus);
        when(client.hasMediaSession()).thenAnswer(i -> media != null);
        when(client.getApproximateStreamPosition()).thenAnswer(i -> position);
        // A fixed duration of 3,600,000 ms, which becomes the 3600 s saved when playback finishes.
        when(client.getStreamDuration()).thenReturn(3600000L);
        // load records its MediaInfo, so getMediaInfo, getMediaStatus and hasMediaSession then
        // report that media as loaded.
        doAnswer(i -> { media = i.getArgument(0); return null; }).when(client).load(any(MediaInfo.class), anyBoolean(), anyLong());
        doAnswer(i -> clientListeners.add(i.getArgument(0))).when(client).addListener(any(RemoteMediaClient.Listener.class));
        doAnswer(i -> clientListeners.remove(i.getArgument(0))).when(client).removeListener(any(RemoteMediaClient.Listener.class));
    }

    private void castState(int state) {
        // Iterates over a copy because a listener may add or remove listeners while it is being
        // called; idling the main looper then runs whatever the listeners posted.
        for (CastStateListener listener : new ArrayList<>(stateListeners)) listener.onCastStateChanged(state);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sets the fake player's state and idle reason, tells every client listener that its status
     * changed, and runs the work they posted.
     */
    private void status(int state, int reason) {
        playerState = state;
        idleReason = reason;
        for (RemoteMediaClient.Listener listener : new ArrayList<>(clientListeners)) listener.onStatusUpdated();
        ShadowLooper.idleMainLooper();
    }

    private static Intent started(Class<? extends Activity> type) {
        Intent intent;
        // Drains the started-activity queue until an intent for the given class turns up. Intents
        // for other classes are consumed and lost, and null means no matching intent was queued.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) return intent;
        }
        return null;
    }

    private static String lastJs(MainActivity main) {
        // The last script the app evaluated in its web view, which is where cast events reach the
        // page.
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    /** The main screen with its web app loaded and listening for cast events. */
    private static MainActivity mainWithWebApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // Robolectric loads no page, so onPageFinished is called by hand to tell the app that its
        // web app is ready.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://video.example/");
        // Cast events are then delivered to the page as calls to onCast, which the lastJs
        // assertions look for.
        VuNativeHandler.getInstance().chromecast_setPlaybackCallback("onCast");
        return main;
    }

    /**
     * Stores one completed, playable download, at the given position in seconds, under the
     * acct-cast account's preference key. It then switches the manager to that account so the
     * manager loads the download.
     */
    private static VideoDownload readyDownload(long positionSeconds) {
        VideoDownload download = new VideoDownload("Movie", "p1", "c1", "http://127.0.0.1/m.mpd", 0, null,
                "http://127.0.0.1/m.jpg", null, 3600000, null, 0, null, null, null, 0, null, null);
        download.status = VideoDownload.DOWNLOAD_STATUS_COMPLETED;
        download.readyToPlay = true;
        download.position = positionSeconds;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VideoDownloads_acct-cast", new Gson().toJson(new VideoDownload[] {download})).commit();
        VideoDownloadManager.getInstance().switchAccount("acct-cast");
        // Returns the manager's own instance, so the positions that cast code saves can be
        // asserted on it.
        return VideoDownloadManager.getInstance().findDownloadByContentId("c1");
    }

    @Test
    public void withoutACastContextScreensOpenAndCastIsUnavailable() {
        MainActivity main = mainWithWebApp();
        CastNativeHandler cast = CastNativeHandler.getInstance();
        // With no CastContext, cast is unavailable, the mini controller stays hidden and the intro
        // overlay is never started.
        assertFalse(cast.isCastAvailable());
        assertFalse(main.isMiniControllerVisible());
        cast.showIntroOverlayIfNeeded();
        assertNull(started(CastIntroductoryOverlay.class));
        // no session: nothing is loaded and nothing throws
        cast.loadMedia("https://127.0.0.1/t.m3u8", "t1", "Trailer", "", "http://127.0.0.1/t.jpg", 0, "cb", null);
        cast.syncRemotePlayback();
        assertEquals("disconnected", cast.getCastState());
        assertFalse(cast.isConnected());
        assertFalse(cast.isSessionActive());

        // the player's cast button stays hidden (the downloads screen's: MyDownloadsActivityTest)
        Intent play = new Intent(main, PlayerActivity.class).setData(Uri.parse("http://127.0.0.1:9/none.mpd"))
                .putExtra("player_content_type", 100).putExtra("player_content_id", "c1").putExtra("player_hbs_token", "");
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, play).setup();
        MenuBuilder menu = new MenuBuilder(player.get());
        player.get().onCreateOptionsMenu(menu);
        // Without a cast context, the player hides its media route menu item.
        assertFalse(menu.findItem(R.id.media_route_menu_item).isVisible());
        player.pause().stop().destroy();
        // The default CookieHandler is shared by the whole JVM; resetting it keeps this player's
        // state out of later tests.
        CookieHandler.setDefault(null);
    }

    @Test
    public void castOptionsTakeTheReceiverFromSettings() {
        Context app = RuntimeEnvironment.getApplication();
        CastOptionsProvider provider = new CastOptionsProvider();
        // With no settings, the provider uses its built-in receiver id.
        assertEquals("5F6A0BB7", provider.getCastOptions(app).getReceiverApplicationId());
        // The custom id is ignored until setting_cast_app_custom is true; only then does it
        // replace setting_cast_app.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("setting_cast_app", "AAAA1111")
                .putString("setting_cast_app_custom_input", "BBBB2222").commit();
        assertEquals("AAAA1111", provider.getCastOptions(app).getReceiverApplicationId());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_cast_app_custom", true).commit();
        CastOptions options = provider.getCastOptions(app);
        assertEquals("BBBB2222", options.getReceiverApplicationId());

        String expanded = CustomExpandedControllerActivity.class.getName();
        assertEquals(expanded, options.getCastMediaOptions().getExpandedControllerActivityClassName());
        NotificationOptions notification = options.getCastMediaOptions().getNotificationOptions();
        assertEquals(Arrays.asList(MediaIntentReceiver.ACTION_REWIND, MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                MediaIntentReceiver.ACTION_FORWARD, MediaIntentReceiver.ACTION_STOP_CASTING), notification.getActions());
        // The compact indices point into the action list above: 1 is ACTION_TOGGLE_PLAYBACK and 3
        // is ACTION_STOP_CASTING.
        assertEquals("[1, 3]", Arrays.toString(notification.getCompatActionIndices()));
        // Rewind and forward step 10,000 ms, the same 10 s the expanded controls seek.
        assertEquals(10000, notification.getSkipStepMs());
        assertEquals(expanded, notification.getTargetActivityClassName());
    }

    @Test
    public void aSessionGetsTheConfigPlaysCastMediaAndReportsItsEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
        // Marking the intro overlay as already shown keeps it from starting here, so started()
        // finds only the activities this test looks for.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_cast_introductory_overlay", true).commit();
        // The download's saved position is 95 s.
        VideoDownload download = readyDownload(95);
        // The fakes must exist before the main screen is built, so that the app's listeners land
        // in this test's lists.
        fakeFramework();
        MainActivity main = mainWithWebApp();
        CastNativeHandler cast = CastNativeHandler.getInstance();
        assertTrue(cast.isCastAvailable());

        castState(CastState.CONNECTED);
        assertTrue(cast.isConnected());
        assertTrue(lastJs(main), lastJs(main).startsWith("onCast({\"event\":\"CAST_STATE_CHANGED\",\"castState\":\"connected\""));

        // Setting current first lets the app find the session through getCurrentCastSession while
        // it handles the start callbacks.
        current = session;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionStarting(session);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionStarted(session, "s1");
        // On start, the app listens on the urn:x-cast:psv namespace and sends its configuration
        // there as JSON.
        verify(session).setMessageReceivedCallbacks(eq("urn:x-cast:psv"), any());
        ArgumentCaptor<String> message = ArgumentCaptor.forClass(String.class);
        verify(session).sendMessage(eq("urn:x-cast:psv"), message.capture());
        JSONObject config = new JSONObject(message.getValue());
        // The duid is 80 characters with a fixed leading part; the rest differs per device, as the
        // end of this test checks.
        assertEquals(80, config.getString("duid").length());
        assertTrue(config.getString("duid").startsWith("0000000700200100"));
        assertEquals("prod", config.getString("env"));
        assertTrue(new JSONObject(config.getString("localizedCustomStrings")).has("cast_device_connected_to_this_screen"));

        // a download played while connected goes to the receiver; without an auth code the
        // sign-in client's refusal shows the Cast Error
        VideoDownloadManager.getInstance().playDownload(download, "cbD");
        // Waits up to 200 rounds of 20 ms, about 4 s, for the dialog, running the main looper each
        // round.
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(error);
        assertEquals("Cast Error", shadowOf(error).getTitle().toString());
        // The download neither opens the local player nor loads anything on the receiver.
        assertNull(started(PlayerActivity.class));
        verify(client, never()).load(any(MediaInfo.class), anyBoolean(), anyLong());
        error.dismiss();
        // a download that is not there is only logged
        VideoDownloadManager.getInstance().playDownload(null, "cbN");

        ArgumentCaptor<MediaInfo> loaded = ArgumentCaptor.forClass(MediaInfo.class);
        cast.loadMedia("https://127.0.0.1/trailer.m3u8", "t1", "Trailer", "", "http://127.0.0.1/t.jpg", 0, "cbT", null);
        // The trailer loads by its URL with autoplay and a 0 ms start, and the null last argument
        // leaves auth_code empty in the custom data.
        verify(client).load(loaded.capture(), eq(true), eq(0L));
        assertEquals("https://127.0.0.1/trailer.m3u8", loaded.getValue().getContentId());
        assertEquals("", loaded.getValue().getCustomData().getString("auth_code"));

        // the download with the caller's code resumes at its saved position
        cast.loadMedia("c1", "c1", "Movie", "", "http://127.0.0.1/m.jpg", -1, "cbM", "code-1");
        // A start of -1 takes the download's saved 95 s, so the receiver is asked to start at
        // 95,000 ms. The custom data carries the caller's code and the download's content id.
        verify(client).load(loaded.capture(), eq(true), eq(95000L));
        assertEquals("code-1", loaded.getValue().getCustomData().getString("auth_code"));
        assertEquals("c1", loaded.getValue().getCustomData().getString("sdContentId"));

        // once the receiver plays, the mini controller shows and the expanded controls open
        status(MediaStatus.PLAYER_STATE_PLAYING, 0);
        // The PLAYING status shows the mini controller and leads to the expanded controls being
        // started, which the loop polls for up to 100 rounds of 20 ms.
        assertTrue(main.isMiniControllerVisible());
        Intent expanded = null;
        for (int i = 0; i < 100 && expanded == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            expanded = started(CustomExpandedControllerActivity.class);
        }
        assertNotNull(expanded);
        // asked again for what plays already, only the expanded controls open again
        cast.loadMedia("c1", "c1", "Movie", "", "http://127.0.0.1/m.jpg", -1, "cbM", "code-1");
        ShadowLooper.idleMainLooper();
        assertNotNull(started(CustomExpandedControllerActivity.class));
        // There are still two loads in total, the trailer's and the download's, so the repeated
        // request loaded nothing.
        verify(client, times(2)).load(any(MediaInfo.class), anyBoolean(), anyLong());

        // the end saves the download's position (its duration) and tells the web app
        status(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        // The finished status saves the stream duration, 3,600,000 ms, as 3600 s, and reports the
        // end with the callback name from the download's load.
        assertEquals(3600, download.position);
        assertTrue(lastJs(main), lastJs(main).contains("\"event\":\"CAST_PLAYBACK_ENDED\",\"callback\":\"cbM\""));

        // a session ending while it plays saves where it stopped
        playerState = MediaStatus.PLAYER_STATE_PLAYING;
        // At session end the approximate position, 42,000 ms, is saved as 42 s.
        position = 42000;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionEnding(session);
        ShadowLooper.idleMainLooper();
        assertEquals(42, download.position);
        assertTrue(lastJs(main), lastJs(main).contains("\"event\":\"CAST_PLAYBACK_STOPPED\""));
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionEnded(session, 0);
        // Ending the session takes the app's listener off the fake client.
        assertTrue(clientListeners.isEmpty());

        // a session resumed while the receiver plays reports to the app again
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionResumed(session, false);
        // Runs the main-looper tasks that fall due within the next millisecond, including what the
        // resume posted.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        status(MediaStatus.PLAYER_STATE_IDLE, MediaStatus.IDLE_REASON_FINISHED);
        // The position is back at 3600 s, which shows the resumed session's listener on the client
        // received the finish.
        assertEquals(3600, download.position);
        // With no current session and a NOT_CONNECTED state, the handler reports itself
        // disconnected.
        current = null;
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionEnded(session, 0);
        castState(CastState.NOT_CONNECTED);
        assertFalse(cast.isConnected());

        // a later session on another device sends that device's duid
        deviceId = "receiver-2";
        // The fake device now answers receiver-2. Starting a session sends a second config whose
        // duid keeps the same leading part but differs from the first.
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(sessionListeners)) listener.onSessionStarted(session, "s2");
        verify(session, times(2)).sendMessage(eq("urn:x-cast:psv"), message.capture());
        String duid = new JSONObject(message.getValue()).getString("duid");
        assertTrue(duid.startsWith("0000000700200100"));
        assertFalse(duid.equals(config.getString("duid")));
    }

    @Test
    public void expandedControlsSeekTenSecondsEachWay() {
        fakeFramework();
        current = session;
        // The fake client keeps reporting 65,000 ms after a seek, so rewind targets 55,000 and
        // forward targets 75,000, each 10 s from the same point.
        position = 65000;
        CustomExpandedControllerActivity expanded = Robolectric.buildActivity(CustomExpandedControllerActivity.class).setup().get();
        expanded.getWindow().getDecorView().findViewWithTag("rwd").performClick();
        verify(client).seek(55000L);
        expanded.getWindow().getDecorView().findViewWithTag("ffwd").performClick();
        verify(client).seek(75000L);
    }

    @Test
    public void introOverlayShowsOnceFromTheMainOrDownloadsScreen() {
        fakeFramework();
        MainActivity main = mainWithWebApp();
        // NO_DEVICES_AVAILABLE does not start the overlay; NOT_CONNECTED does, naming the main
        // screen as its origin.
        castState(CastState.NO_DEVICES_AVAILABLE);
        assertNull(started(CastIntroductoryOverlay.class));
        castState(CastState.NOT_CONNECTED);
        assertEquals("mainActivity", started(CastIntroductoryOverlay.class).getStringExtra("orignFrom"));

        // Once the downloads screen is up, the next state change starts the overlay from there
        // instead.
        Robolectric.buildActivity(MyDownloadsActivity.class).setup();
        castState(CastState.CONNECTING);
        Intent overlay = started(CastIntroductoryOverlay.class);
        assertEquals("myDownloads", overlay.getStringExtra("orignFrom"));
        // Pressing OK in the overlay records it as shown.
        Robolectric.buildActivity(CastIntroductoryOverlay.class, overlay).setup().get()
                .findViewById(R.id.introductionOverlayOkButton).performClick();
        castState(CastState.CONNECTED);
        // With the main screen current again, a state that started the overlay before now starts
        // none, because the preference is set.
        MainApp.setCurrentActivity(main);
        castState(CastState.NOT_CONNECTED);
        assertNull(started(CastIntroductoryOverlay.class));
    }
}
