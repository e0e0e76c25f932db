/*
 * Runs PlayerActivity from intents shaped like the web app's, against a local HTTP server that
 * serves DASH manifests, HLS playlists, media files, subtitles, a licence endpoint and a heartbeat
 * endpoint. setUp registers every path, counts requests per path in hits, points the heartbeat URL
 * preference at the server, rebuilds HbsManager with this run's signing key and initialises the
 * Wasabi runtime. Tests start players through start(), which records each controller so tearDown
 * can destroy any left running. await() advances the main looper's clock in small steps while real
 * server threads answer, and outcomes are read from the result intent, the QoS broadcasts, the
 * dialogs and the hit counts.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.platform.app.InstrumentationRegistry;

import com.intertrust.wasabi.Runtime;
import com.ralverio.video.player.HbsManager;
import com.ralverio.video.player.PlaybackControls;
import com.ralverio.video.player.PlayerEngineTest;

import com.sun.net.httpserver.HttpHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.HeartbeatHandler;
import standin.LicenceHandler;
import standin.LoopbackServer;

/** Playback jobs run from PlayerActivity's intent against the loopback media, heartbeat and licence servers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRunsTest {
    /**
     * Holds one cue from 1 s to 3 s whose text is the %s argument; downloaded() fills it with each
     * file's name, so the cue shown names the file that supplied it.
     */
    private static final String TTML = "<tt xmlns='http://www.w3.org/ns/ttml'><body><div><p begin='1s' end='3s'>%s</p></div></body></tt>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in setUp; the heartbeat handler signs with it and HbsManager receives a copy, so
     * replies verify.
     */
    private final byte[] key = new byte[64];
    /**
     * Server handler threads write these counts while the test thread reads them, hence a
     * concurrent map.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<ActivityController<PlayerActivity>> controllers = new ArrayList<>();
    private LoopbackServer server;
    private HeartbeatHandler hbs;
    /**
     * The /hbs context delegates to whatever this holds at request time, so a test can swap
     * heartbeat behaviour mid-playback; hbs keeps the original handler so tokens can still be
     * entitled on it.
     */
    private HttpHandler hbsReply;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(key, (byte) 3);
        server = new LoopbackServer();
        server.addContext("/licence", new LicenceHandler());
        hbsReply = hbs = new HeartbeatHandler(key, 60, 30, 30, 30);
        // Every heartbeat is counted before delegation, so beats() includes refused and failed
        // ones.
        server.addContext("/hbs", exchange -> {
            hits.merge("/hbs", 1, Integer::sum);
            hbsReply.handle(exchange);
        });
        // Manifests differ only in duration (600 s, 20 s, 4 s) and, for drm.mpd, a
        // ContentProtection element pointing at the licence path.
        serve("/media/long.mpd", mpd(600, null));
        serve("/media/short.mpd", mpd(20, null));
        serve("/media/drm.mpd", mpd(4, server.url("/licence")));
        serve("/media/sub_en.ttml", String.format(TTML, "Hello"));
        serve("/media/sub_de.ttml", String.format(TTML, "Nur Deutsch"));
        // Media files are served with their own name as body; only the request counts matter for
        // them.
        for (String name : new String[] {"v1.mp4", "a_en.mp4", "a_de.mp4"}) {
            serve("/media/" + name, name);
        }
        // The master playlist lists one variant, low.m3u8, which holds a single 4 s segment and
        // ends.
        serve("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n");
        serve("/hls/low.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXT-X-ENDLIST\n");
        serve("/hls/s0.ts", "segment");
        byte[] mp4 = PlayerEngineTest.mp4();
        // The MP4 clip comes from PlayerEngineTest and is not counted in hits.
        server.addContext("/media/clip.mp4", exchange -> LoopbackServer.reply(exchange, 200, mp4, "video/mp4"));

        // Must be committed before any activity starts; streaming on mobile is allowed here so the
        // mobile warning appears only where a test turns it off.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_hbs_server_url", server.url("/hbs"))
                .putBoolean("setting_stream_on_mobile_network", true).commit();
        // Clearing the static singleton makes getInstance() build a fresh manager, so no heartbeat
        // state carries over from an earlier test.
        Field instance = HbsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The run's own signing key, in the slot loadKeys fills.
        Field keys = HbsManager.class.getDeclaredField("keys");
        keys.setAccessible(true);
        // A clone keeps the manager's copy apart from the key field.
        keys.set(HbsManager.getInstance(), new byte[][] {null, null, key.clone()});
        Runtime.initialize(app.getDir("wasabi", 0).getAbsolutePath());
    }

    @After
    public void tearDown() {
        // Destroys only players a test left alive; players a test already destroyed are skipped.
        for (ActivityController<PlayerActivity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.close();
        // The default cookie handler is process-wide, so it is cleared before the next test.
        CookieHandler.setDefault(null);
    }

    /**
     * Builds a manifest lasting seconds: one 640x360 video, English main audio in 2 channels,
     * German dubbed audio in 6 channels, an English subtitle and a German forced subtitle, all
     * with relative BaseURLs. A non-null licenceUrl adds a ContentProtection element carrying it.
     * The track names the dialogs show, such as "German 5.1 (Dubbed)", come from these attributes.
     */
    private static String mpd(int seconds, String licenceUrl) {
        return "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' xmlns:cenc='urn:mpeg:cenc:2013' mediaPresentationDuration='PT"
                + seconds + "S'><Period><AdaptationSet mimeType='video/mp4'>"
                + (licenceUrl == null ? "" : "<ContentProtection schemeIdUri='urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed'>"
                        + "<cenc:pssh>cHNzaA==</cenc:pssh><Laurl>" + licenceUrl + "</Laurl></ContentProtection>")
                + "<Representation id='v1' bandwidth='500000' width='640' height='360'><BaseURL>v1.mp4</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType='audio/mp4' lang='en'><Role value='main'/><AudioChannelConfiguration value='2'/>"
                + "<Representation id='a1' bandwidth='128000'><BaseURL>a_en.mp4</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType='audio/mp4' lang='de'><Role value='dub'/><AudioChannelConfiguration value='6'/>"
                + "<Representation id='a2' bandwidth='128000'><BaseURL>a_de.mp4</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType='application/ttml+xml' lang='en'><Role value='subtitle'/>"
                + "<Representation id='t1' bandwidth='1000'><BaseURL>sub_en.ttml</BaseURL></Representation></AdaptationSet>"
                + "<AdaptationSet mimeType='application/ttml+xml' lang='de'><Role value='forcedSubtitle'/>"
                + "<Representation id='t2' bandwidth='1000'><BaseURL>sub_de.ttml</BaseURL></Representation></AdaptationSet>"
                + "</Period></MPD>";
    }

    /**
     * Registers a plain-text reply for path that also counts each request to it.
     */
    private void serve(String path, String body) {
        server.addContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            LoopbackServer.reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain");
        });
    }

    /** The downloads screen's offline DASH: a file:// manifest beside its downloaded files. */
    private String downloaded(int seconds) throws Exception {
        // Every file, media ones included, gets the TTML template with its own name, so the German
        // forced subtitle shows "sub_de.ttml".
        File dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        for (String name : new String[] {"v1.mp4", "a_en.mp4", "a_de.mp4", "sub_en.ttml", "sub_de.ttml"}) {
            Files.write(new File(dir, name).toPath(), String.format(TTML, name).getBytes(StandardCharsets.UTF_8));
        }
        File manifest = new File(dir, "movie.mpd");
        Files.write(manifest.toPath(), mpd(seconds, null).getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(manifest).toString();
    }

    /** As the web app starts the player; an empty token plays offline. */
    private Intent intent(int type, String url, String token) {
        // Paths starting with "/" are resolved against the server; file URIs from downloaded() are
        // used as given.
        return new Intent(app, PlayerActivity.class).setData(Uri.parse(url.startsWith("/") ? server.url(url) : url))
                .putExtra("player_content_type", type).putExtra("player_content_id", "c1")
                .putExtra("cast_hd_content_id", "hd1").putExtra("player_callback_name", "onPlayback")
                .putExtra("player_title_text", "Movie").putExtra("player_image_url", server.url("/movie.jpg"))
                .putExtra("player_hbs_token", token).putExtra("player_hbs_content_id", "c1");
    }

    /**
     * The controller is recorded before setup, so tearDown still sees it when setup throws, as it
     * does for type 7.
     */
    private PlayerActivity start(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /**
     * Finds the controller by identity; an activity not started through start() is an
     * IllegalArgumentException.
     */
    private ActivityController<PlayerActivity> controller(PlayerActivity activity) {
        for (ActivityController<PlayerActivity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException();
    }

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due; the player's
     * timers see this time, not the wall clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Polls for at most 10 s of wall time; each pass advances the looper 10 ms and sleeps 5 ms so
     * server threads can reply. Waiting therefore also moves playback forward.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle(10);
            Thread.sleep(5);
        }
    }

    /** Playing with the video shown. */
    private static boolean playing(PlayerActivity activity) {
        // isPlaying alone is not enough: the shutter must be gone and the loading indicator
        // hidden, so frames are on screen.
        return activity.isPlaying() && activity.findViewById(R.id.shutter).getVisibility() == View.GONE
                && activity.findViewById(R.id.loadingIndicator).getVisibility() == View.INVISIBLE;
    }

    /**
     * Checks the callback name is echoed and returns the event, such as STOPPED, ENDED or FAILED.
     */
    private String result(PlayerActivity activity) {
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("onPlayback", result.getStringExtra("player_callback_name"));
        return result.getStringExtra("event");
    }

    /** The QoS events broadcast so far. */
    private List<JSONObject> qos() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.ralverio.video.qos.QosEventData".equals(intent.getAction())) {
                assertEquals("onPlayback", intent.getStringExtra("player_callback_name"));
                assertEquals("QoS", intent.getStringExtra("event"));
                events.add(new JSONObject(intent.getStringExtra("qosParams")));
            }
        }
        return events;
    }

    private List<Integer> actions() throws Exception {
        List<Integer> actions = new ArrayList<>();
        for (JSONObject event : qos()) {
            actions.add(event.getInt("videoAction"));
        }
        return actions;
    }

    /**
     * Counts events with this videoAction; the checked exception is wrapped so it can run inside
     * await's lambda.
     */
    private int errors(int action) {
        try {
            return java.util.Collections.frequency(actions(), action);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the last matching event, or null when none was sent.
     */
    private JSONObject lastQos(int action) throws Exception {
        JSONObject found = null;
        for (JSONObject event : qos()) {
            found = event.getInt("videoAction") == action ? event : found;
        }
        return found;
    }

    /** The dialog showing now, with its message. */
    private AlertDialog dialog(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    private AlertDialog awaitDialog(int message) throws InterruptedException {
        // Waits until the latest dialog both shows and carries this message, since heartbeat
        // replies arrive on other threads.
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app.getString(message).equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                .getText().toString()));
        return dialog(message);
    }

    private int beats() {
        return hits.getOrDefault("/hbs", 0);
    }

    /** Lets the heartbeats in flight come back. */
    private void settle() throws InterruptedException {
        // Repeats until the heartbeat count stays the same across 200 ms of wall time; idle() runs
        // only tasks already due and does not advance the clock.
        int beats;
        do {
            beats = beats();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } while (beats != beats());
    }

    private static int visibility(PlayerActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void press(AlertDialog dialog, int button) {
        // Runs the main looper afterwards so work the click posted is done before the caller
        // checks.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachStreamKindPlaysAndAnUnknownTypeFails() throws Exception {
        Runtime.processServiceToken("c1");
        // Each pair is a content type and its source; type 101 plays the downloaded files, the
        // others stream from the server.
        Object[][] kinds = {{101, downloaded(4)}, {0, "/media/drm.mpd"}, {2, "/hls/master.m3u8"}, {3, "/media/clip.mp4"},
                {5, "/media/clip.mp4"}, {99, "/media/drm.mpd"}, {102, "/media/clip.mp4"}};
        for (Object[] kind : kinds) {
            int type = (Integer) kind[0];
            if (type != 101) {
                // Entitles a distinct token for each streamed kind so its first heartbeat allows
                // play.
                hbs.entitle("c1", "t" + type);
            }
            PlayerActivity activity = start(intent(type, (String) kind[1], type == 101 ? "" : "t" + type));
            await(() -> playing(activity));
            long position = activity.getCurrentPosition();
            idle(500);
            // Advancing 500 ms of looper time must move the position by at least 500 ms.
            assertTrue("type " + type, activity.getCurrentPosition() >= position + 500);
            // Downloads play offline, without heartbeats.
            assertEquals("type " + type, type == 101, beats() == 0);
            // Destroying the player reports STOPPED in its result.
            controller(activity).pause().stop().destroy();
            assertEquals("STOPPED", result(activity));
        }
        // A DASH stream whose media answers 404 fails.
        serve("/gone/movie.mpd", mpd(4, null));
        // Only the manifest is served under /gone, so its relative files resolve to unserved paths
        // such as /gone/v1.mp4.
        PlayerActivity missing = start(intent(100, "/gone/movie.mpd", ""));
        press(awaitDialog(R.string.dialog_content_playback_error), DialogInterface.BUTTON_POSITIVE);
        assertEquals("FAILED", result(missing));
        // An unknown type throws out of setup with this message.
        try {
            start(intent(7, "/media/clip.mp4", ""));
            throw new AssertionError("type 7 started");
        } catch (IllegalStateException e) {
            assertEquals("Unsupported type: 7", e.getMessage());
        }
    }

    @Test
    public void heartbeatHoldsTheVideoUntilPlayIsAllowedThenBeatsOnItsDelay() throws Exception {
        // "busy" is not entitled yet, so the first heartbeat reply refuses play.
        PlayerActivity activity = start(intent(100, "/media/long.mpd", "busy"));
        // The token plays on another device: the signed reply disallows play.
        AlertDialog watch = awaitDialog(R.string.dialog_content_playback_error_first_heartbeat);
        assertEquals(View.VISIBLE, visibility(activity, R.id.shutter));
        assertFalse(activity.isPlaying());
        // Events with videoAction 811 carry the error code.
        assertEquals("ERR_GENERAL_BASE:ERR_NOT_ALLOWED_BEFORE_PLAY(105)", lastQos(811).getString("errorCode"));

        // Watch here: the server hands the entitlement over.
        hbs.entitle("c1", "busy");
        // Confirming retries the heartbeat, which now allows play.
        press(watch, DialogInterface.BUTTON_POSITIVE);
        await(() -> playing(activity));
        // A quick pause and play: two heartbeats in flight with one token; playback goes on.
        activity.pause();
        activity.start();
        // Lets both heartbeats come back before counting.
        settle();
        assertTrue(playing(activity));
        int beats = beats();
        // No beat falls in the next 29 s, then one does within 1.5 s more, so the next heartbeat
        // is due between 29 s and 30.5 s after the last.
        idle(29000);
        Thread.sleep(300);
        assertEquals(beats, beats());
        idle(1500);
        await(() -> beats() == beats + 1);

        // Another device takes over: a later reply stops playback.
        hbsReply = new HeartbeatHandler(key, 60, 30);
        // Another 30 s brings the next beat, now answered by the handler that has no entitlement.
        idle(30000);
        AlertDialog later = awaitDialog(R.string.dialog_content_playback_error_later_heartbeat);
        assertEquals(View.VISIBLE, visibility(activity, R.id.shutter));
        assertFalse(activity.isPlaying());
        assertEquals("ERR_GENERAL_BASE:ERR_NOT_ALLOWED_PLAYING(106)", lastQos(811).getString("errorCode"));
        press(later, DialogInterface.BUTTON_POSITIVE);
        // Confirming this dialog finishes the player with STOPPED, not FAILED.
        assertTrue(activity.isFinishing());
        assertEquals("STOPPED", result(activity));
    }

    @Test
    public void failedOrBadlySignedHeartbeatsEndInTheFailureDialog() throws Exception {
        // The reply allows play but its Signature header does not verify, so the player must
        // refuse it.
        hbsReply = exchange -> {
            exchange.getResponseHeaders().set("Signature", "forged");
            LoopbackServer.reply(exchange, 200, "{'allowPlay':true,'timeToLive':60,'token':'x','timestamp':1}"
                    .getBytes(StandardCharsets.UTF_8), "application/json");
        };
        PlayerActivity forged = start(intent(100, "/media/long.mpd", "t1"));
        press(awaitDialog(R.string.dialog_content_playback_error), DialogInterface.BUTTON_POSITIVE);
        assertTrue(forged.isFinishing());
        assertEquals("FAILED", result(forged));
        assertEquals("ERR_HEARTBEAT_BASE:ERR_HEARTBEAT_INVALID_SIGNATURE(206)", lastQos(811).getString("errorCode"));
        // The shutter stays up: no frame was shown.
        assertEquals(View.VISIBLE, visibility(forged, R.id.shutter));

        // A server that refuses the request's signature: retries after 5, 10 and 20 s, then the dialog.
        byte[] other = new byte[64];
        // Signs with a key other than the one HbsManager holds, so the server rejects the request.
        hbsReply = new HeartbeatHandler(other, 60, 30);
        PlayerActivity refused = start(intent(100, "/media/long.mpd", "t2"));
        // Waits for the first two failures before timing the retries.
        await(() -> errors(811) == 2);
        // For each delay no new failure appears 500 ms before it, and one appears within 500 ms
        // after; for 5000 that means unchanged at 4500 ms and raised by 5500 ms.
        for (int delay : new int[] {5000, 10000, 20000}) {
            int failures = errors(811);
            idle(delay - 500);
            Thread.sleep(300);
            assertEquals(failures, errors(811));
            idle(1000);
            await(() -> errors(811) > failures);
        }
        List<JSONObject> events = qos();
        // The second-to-last event holds the forbidden error.
        assertEquals("ERR_HEARTBEAT_BASE:ERR_HEARTBEAT_HTTP_FORBIDDEN(208)", events.get(events.size() - 2).getString("errorCode"));
        press(awaitDialog(R.string.dialog_content_playback_error), DialogInterface.BUTTON_POSITIVE);
        assertEquals("FAILED", result(refused));
        assertFalse(refused.isPlaying());
    }

    @Test
    public void qosEventsFollowPlaybackToItsEndAndTheLicenceIsCheckedAfterAHeartbeat() throws Exception {
        hbs.entitle("c1", "t1");
        ActivityController<PlayerActivity> controller = controller(start(intent(100, "/media/short.mpd", "t1")));
        PlayerActivity activity = controller.get();
        await(() -> playing(activity));
        // 20 s, so the position (in whole seconds) reaches 95% before the end
        idle(20500);
        // Playback ends without a dialog and reports ENDED.
        await(activity::isFinishing);
        assertEquals("ENDED", result(activity));
        controller.pause().stop().destroy();
        // Play, resumed once the heartbeat allows it, started (as the stream is ready); progress by
        // quarters; stopped at the end.
        List<Integer> actions = actions();
        List<Integer> progress = new ArrayList<>();
        for (JSONObject event : qos()) {
            // Collects the percentage each 810 event reports.
            if (event.getInt("videoAction") == 810) {
                progress.add(event.getInt("pcnt"));
            }
        }
        assertEquals(801, (int) actions.get(0));
        // The first event has videoAction 801 with reason 908; the last is 803 with reason 901.
        assertEquals(908, lastQos(801).getInt("reason"));
        assertTrue(actions.indexOf(815) < actions.lastIndexOf(810));
        assertEquals(Arrays.asList(0, 25, 50, 75, 100), progress);
        assertEquals(901, lastQos(803).getInt("reason"));
        assertEquals(803, (int) actions.get(actions.size() - 1));

        // A rental whose licence has run out ends at the first heartbeat after play is allowed.
        hbs.entitle("c1", "t2");
        // No licence is added for "m1" in this run, so the check after the first allowed heartbeat
        // fails.
        PlayerActivity rental = start(intent(100, "/media/long.mpd", "t2").putExtra("player_marlin_content_id", "m1"));
        press(awaitDialog(R.string.dialog_content_playback_rental_expired), DialogInterface.BUTTON_POSITIVE);
        assertTrue(rental.isFinishing());
        assertEquals("FAILED", result(rental));
        // The DRM failure is reported with this code on the 811 event.
        assertEquals("ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)", lastQos(811).getString("errorCode"));
    }

    @Test
    public void offlineLicenceIsCheckedEveryTwoMinutes() throws Exception {
        // Stores a licence for "m2" whose time value is already 1 ms in the past when playback
        // starts.
        new com.intertrust.wasabi.licensestore.LicenseStore().addLicense(new String[] {"m2"}, System.currentTimeMillis() - 1);
        PlayerActivity activity = start(intent(101, downloaded(600), "").putExtra("player_marlin_content_id", "m2"));
        await(() -> playing(activity));
        // Still playing after 118 s of looper time, yet the dialog shows by 121 s, so the first
        // check lands between them.
        idle(118000);
        assertTrue(activity.isPlaying());
        idle(3000);
        press(awaitDialog(R.string.dialog_content_playback_rental_expired), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("FAILED", result(activity));
        // Offline playback sends no heartbeats.
        assertEquals(0, beats());
    }

    @Test
    public void trackDialogsAutomaticChoicesAndCuesInTheUserCaptionStyle() throws Exception {
        shadowOf((CaptioningManager) app.getSystemService(Context.CAPTIONING_SERVICE))
                .setUserStyle(Color.YELLOW, Color.BLUE, 0, 0, 0, null);
        PlayerActivity activity = start(intent(101, downloaded(600), "").putExtra("player_lang_code", "de"));
        TextView cue = (TextView) ((ViewGroup) activity.findViewById(R.id.subtitles)).getChildAt(0);
        // German asked for: the German dub with its forced subtitle, in the user's caption style.
        await(() -> cue.getText().toString().equals("sub_de.ttml"));
        assertEquals(Color.YELLOW, cue.getCurrentTextColor());

        // With German asked for, the dub at position 1 is checked.
        ListView audio = trackDialog(activity, R.id.action_player_audio_track, "English Stereo", "German 5.1 (Dubbed)");
        assertEquals(1, audio.getCheckedItemPosition());
        // After choosing English, reopening the dialog shows position 0 checked; the negative
        // button closes without change.
        choose(audio, 0);
        assertEquals(0, trackDialog(activity, R.id.action_player_audio_track, "English Stereo", "German 5.1 (Dubbed)")
                .getCheckedItemPosition());
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);

        // The forced subtitle is not offered: Off is checked.
        ListView text = trackDialog(activity, R.id.action_player_subtitle_track, "English Subtitles", "Off");
        assertEquals(1, text.getCheckedItemPosition());
        choose(text, 0);
        // The English subtitle file's name becomes the cue text.
        await(() -> cue.getText().toString().equals("sub_en.ttml"));
        choose(trackDialog(activity, R.id.action_player_subtitle_track, "English Subtitles", "Off"), 1);
        // Choosing Off hides the cue view.
        await(() -> cue.getVisibility() == View.INVISIBLE);
        trackDialog(activity, R.id.action_player_subtitle_track, "English Subtitles", "Off");
        // The neutral button opens the system captioning settings.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    @Config(qualifiers = "land")
    public void controlsMediaKeyZoomAndTheOverlayHidingDriveThePlayer() throws Exception {
        // As on a phone, the window starts in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        PlayerActivity activity = start(intent(101, downloaded(600), ""));
        await(() -> playing(activity));
        ViewGroup root = activity.findViewById(R.id.root);
        // The controls are the last child added to the root.
        PlaybackControls controls = (PlaybackControls) root.getChildAt(root.getChildCount() - 1);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());

        // A tap shows the overlay.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertTrue(activity.getSupportActionBar().isShowing());
        // The buttons row and the seek bar are found by position in the controls' layout.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) controls.getChildAt(0)).getChildAt(0);
        SeekBar seekBar = (SeekBar) ((ViewGroup) ((ViewGroup) controls.getChildAt(0)).getChildAt(1)).getChildAt(1);

        // Button 1 pauses playback.
        buttons.getChildAt(1).performClick();
        assertFalse(activity.isPlaying());
        // Moving the bar to 500 seeks to 300,000 ms, the middle of the 600 s download, so the
        // bar's scale runs to 1000.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        assertEquals(300000, activity.getCurrentPosition());
        // Two presses of button 2 and one of button 0 leave the position a net 10 s ahead: 300,000
        // to 310,000 ms.
        buttons.getChildAt(2).performClick();
        buttons.getChildAt(2).performClick();
        buttons.getChildAt(0).performClick();
        assertEquals(310000, activity.getCurrentPosition());
        // The key event is consumed and playback resumes from 310,000 ms.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 85)));
        await(() -> playing(activity));
        idle(1000);
        assertTrue(activity.getCurrentPosition() > 310000);

        View frame = activity.findViewById(R.id.video_frame);
        int width = frame.getWidth();
        // The zoom button shows in landscape; pressing it enlarges the video frame.
        assertEquals(View.VISIBLE, buttons.getChildAt(3).getVisibility());
        buttons.getChildAt(3).performClick();
        idle(10);
        assertTrue(activity.isZoomed());
        assertTrue(frame.getWidth() > width);

        // Left alone, the overlay hides again.
        idle(8000);
        assertEquals(View.GONE, controls.getVisibility());
        assertFalse(activity.getSupportActionBar().isShowing());
    }

    @Test
    public void resumeSavedStateBackgroundAudioAndTheCastHandOff() throws Exception {
        hbs.entitle("c1", "t1");
        ActivityController<PlayerActivity> first = controller(start(intent(100, "/media/long.mpd", "t1")
                .putExtra("player_position", 60000L)));
        await(() -> playing(first.get()));
        assertTrue(first.get().getCurrentPosition() >= 60000);
        idle(2000);
        settle();

        // The saved state round trip: a new instance goes on where this one was.
        Bundle state = new Bundle();
        // State is saved between pause and stop, as on a device.
        first.pause().saveInstanceState(state).stop().destroy();
        assertEquals("hd1", state.getString("cast_hd_content_id"));
        // Built without an intent, so the new instance can only go on from the saved bundle.
        ActivityController<PlayerActivity> second = Robolectric.buildActivity(PlayerActivity.class);
        controllers.add(second);
        PlayerActivity restored = second.setup(state).get();
        await(() -> playing(restored));
        assertTrue(restored.getCurrentPosition() >= state.getLong("player_position"));
        // At least 60 s start plus 2 s of idle time, so the saved position is 62,000 ms or more.
        assertTrue(state.getLong("player_position") >= 62000);
        idle(2000);
        settle();
        second.pause().stop().destroy();

        // Started without data, the player takes up what it saved when it stopped.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("player_background_audio", true).commit();
        // An intent with no data or extras: title and position, at least 64,000 ms, come from what
        // the last player saved.
        ActivityController<PlayerActivity> third = controller(start(new Intent(app, PlayerActivity.class)));
        PlayerActivity resumed = third.get();
        await(() -> playing(resumed));
        assertEquals("Movie", resumed.getSupportActionBar().getTitle());
        assertTrue(resumed.getCurrentPosition() >= 64000);

        // With background audio the player outlives the stop: it goes on without loading again.
        int loads = hits.get("/media/long.mpd");
        long position = resumed.getCurrentPosition();
        settle();
        third.pause().stop();
        assertFalse(resumed.isPlaying());
        third.start().resume();
        await(() -> playing(resumed));
        assertEquals(loads, (int) hits.get("/media/long.mpd"));
        assertTrue(resumed.getCurrentPosition() >= position);
        // The new controls drive it, and the caption listener is still registered only once.
        ViewGroup root = resumed.findViewById(R.id.root);
        ViewGroup controls = (ViewGroup) root.getChildAt(root.getChildCount() - 1);
        ((ViewGroup) ((ViewGroup) controls.getChildAt(0)).getChildAt(0)).getChildAt(1).performClick();
        assertFalse(resumed.isPlaying());
        // Reads the captioning manager's private listener list to check one registration.
        assertEquals(1, ((List<?>) ReflectionHelpers.getField(resumed.getSystemService(Context.CAPTIONING_SERVICE), "mListeners")).size());

        // A cast session starting hands the film to CastNativeHandler with a receiver auth code (none here).
        resumed.startCasting();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cast Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertFalse(resumed.isFinishing());
        // A trailer goes by its URI, without one.
        PlayerActivity trailer = start(intent(3, "/media/clip.mp4", ""));
        trailer.startCasting();
        assertTrue(trailer.isFinishing());
    }

    @Test
    public void mobileNetworkWarningAndNetworkLoss() throws Exception {
        // With streaming on mobile turned off and a mobile network active, the warning shows
        // during setup, before any wait.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_stream_on_mobile_network", false).commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        hbs.entitle("c1", "t0");
        PlayerActivity refused = start(intent(100, "/media/long.mpd", "t0"));
        // The negative button refuses, and the player fails.
        press(dialog(R.string.dialog_content_playback_over_mobile_network), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());
        assertEquals("FAILED", result(refused));

        // Settings on the warning; streaming over mobile networks turned on there, the player plays on return.
        hbs.entitle("c1", "t1");
        ActivityController<PlayerActivity> controller = controller(start(intent(100, "/media/long.mpd", "t1")));
        PlayerActivity activity = controller.get();
        // The neutral button opens SettingsActivity and playback waits.
        press(dialog(R.string.dialog_content_playback_over_mobile_network), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isPlaying());
        settle();
        controller.pause().stop();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_stream_on_mobile_network", true).commit();
        // Once the setting allows mobile streaming, coming back starts playback.
        controller.start().resume();
        await(() -> playing(activity));

        // The network goes; the next load fails.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // The broadcast tells the player the network is gone; the server is then closed, so
        // choosing a subtitle forces a load that fails.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        server.close();
        choose(trackDialog(activity, R.id.action_player_subtitle_track, "English Subtitles", "Off"), 0);
        press(awaitDialog(R.string.dialog_content_network_required), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals("FAILED", result(activity));
        // The failure is reported with this error code.
        assertEquals("ERR_VIDEO_BASE:ERR_VIDEO_NOTSUPPORTED(4)", lastQos(811).getString("errorCode"));
    }

    @Test
    public void slowSegmentsRebufferIntoTheBandwidthWarningWhoseYesLoadsOnAndNoFails() throws Exception {
        // 1 s segments from a server that sends each one only when the run lets it go.
        Semaphore arrivals = new Semaphore(0);
        LoopbackServer slow = new LoopbackServer();
        slow.addContext("/", exchange -> {
            try {
                arrivals.tryAcquire(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Every request gets 188 bytes as an MPEG-TS segment.
            LoopbackServer.reply(exchange, 200, new byte[188], "video/mp2t");
        });
        StringBuilder media = new StringBuilder("#EXTM3U\n");
        // Twelve 1 s segments with absolute URLs to the slow server.
        for (int i = 0; i < 12; i++) {
            media.append("#EXTINF:1.0,\n").append(slow.url("/s" + i + ".ts")).append('\n');
        }
        serve("/slow/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nmedia.m3u8\n");
        serve("/slow/media.m3u8", media + "#EXT-X-ENDLIST\n");
        hbs.entitle("c1", "t2");
        try {
            PlayerActivity activity = start(intent(2, "/slow/master.m3u8", "t2"));
            // One permit lets the first request through so playback can start.
            arrivals.release();
            await(() -> playing(activity));
            // Five rebuffers with up to 6 loads (the playlist and the segments) pass; the sixth brings the warning.
            for (int stall = 0; stall < 5; stall++) {
                stallUntilArrival(activity, arrivals);
            }
            stall(activity);
            AlertDialog warning = dialog(R.string.dialog_content_insufficient_speed);
            // By the warning, six 806 events have been sent.
            assertEquals(6, errors(806));
            long position = activity.getCurrentPosition();
            // Yes keeps playing; the released permit lets the next load through.
            press(warning, DialogInterface.BUTTON_POSITIVE);
            arrivals.release();
            await(() -> playing(activity));
            idle(500);
            assertTrue(activity.getCurrentPosition() >= position + 500);

            // Counted afresh: three rebuffers pass, the fourth warns again; No ends playback.
            for (int stall = 0; stall < 3; stall++) {
                stallUntilArrival(activity, arrivals);
            }
            stall(activity);
            press(dialog(R.string.dialog_content_insufficient_speed), DialogInterface.BUTTON_NEGATIVE);
            assertTrue(activity.isFinishing());
            assertEquals("FAILED", result(activity));
        } finally {
            // Releasing many permits unblocks every handler still waiting before the slow server
            // closes.
            arrivals.release(100);
            slow.close();
        }
    }

    /** Plays on to the end of what has arrived. */
    private void stall(PlayerActivity activity) throws InterruptedException {
        // After heartbeats settle, 900 ms of looper time, under one segment, plays out what has
        // arrived until the loading indicator shows.
        settle();
        idle(900);
        await(() -> visibility(activity, R.id.loadingIndicator) == View.VISIBLE);
    }

    /** Stalls without a warning and plays on when the next segment arrives. */
    private void stallUntilArrival(PlayerActivity activity, Semaphore arrivals) throws InterruptedException {
        stall(activity);
        // No dialog may be showing after this stall.
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        arrivals.release();
        await(() -> playing(activity));
    }

    /** Opens a track menu; its dialog lists these names. */
    private static ListView trackDialog(PlayerActivity activity, int menuItem, String... names) {
        // clickMenuItem returns true only when the item was handled.
        assertTrue(shadowOf(activity).clickMenuItem(menuItem));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(list.getAdapter().getItem(i));
        }
        // The dialog must list exactly these names, in this order.
        assertEquals(Arrays.asList((Object[]) names), items);
        return list;
    }

    private static void choose(ListView list, int position) {
        // Clicks the row, then confirms it with the positive button.
        shadowOf(list).performItemClick(position);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
    }
}
