package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.intertrust.wasabi.Runtime;
import com.ralverio.video.player.HbsManager;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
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
import java.util.function.BooleanSupplier;

import standin.HeartbeatHandler;
import standin.LicenceHandler;
import standin.LoopbackServer;

/** Playback jobs run from PlayerActivity's intent against the loopback media, heartbeat and licence servers. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRunsTest {
    private static final String TTML = "<tt xmlns='http://www.w3.org/ns/ttml'><body><div><p begin='1s' end='3s'>%s</p></div></body></tt>";

    private final Application app = RuntimeEnvironment.getApplication();
    private final byte[] key = new byte[64];
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<ActivityController<PlayerActivity>> controllers = new ArrayList<>();
    private LoopbackServer server;
    private HeartbeatHandler hbs;
    private HttpHandler hbsReply;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(key, (byte) 3);
        server = new LoopbackServer();
        server.addContext("/licence", new LicenceHandler());
        hbsReply = hbs = new HeartbeatHandler(key, 60, 30, 30, 30);
        server.addContext("/hbs", exchange -> {
            hits.merge("/hbs", 1, Integer::sum);
            hbsReply.handle(exchange);
        });
        serve("/media/long.mpd", mpd(600, null));
        serve("/media/short.mpd", mpd(4, null));
        serve("/media/drm.mpd", mpd(4, server.url("/licence")));
        serve("/media/sub_en.ttml", String.format(TTML, "Hello"));
        serve("/media/sub_de.ttml", String.format(TTML, "Nur Deutsch"));
        serve("/hls/master.m3u8", "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n");
        serve("/hls/low.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXT-X-ENDLIST\n");
        byte[] mp4 = PlayerEngineTest.mp4();
        server.addContext("/media/clip.mp4", exchange -> LoopbackServer.reply(exchange, 200, mp4, "video/mp4"));

        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("setting_hbs_server_url", server.url("/hbs"))
                .putBoolean("setting_stream_on_mobile_network", true).commit();
        Field instance = HbsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The run's own signing key, in the slot loadKeys fills.
        Field keys = HbsManager.class.getDeclaredField("keys");
        keys.setAccessible(true);
        keys.set(HbsManager.getInstance(), new byte[][] {null, null, key.clone()});
        Runtime.initialize(app.getDir("wasabi", 0).getAbsolutePath());
    }

    @After
    public void tearDown() {
        for (ActivityController<PlayerActivity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.close();
        CookieHandler.setDefault(null);
    }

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

    private void serve(String path, String body) {
        server.addContext(path, exchange -> {
            hits.merge(path, 1, Integer::sum);
            LoopbackServer.reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8), "text/plain");
        });
    }

    /** The downloads screen's offline DASH: a file:// manifest beside its downloaded files. */
    private String downloaded(int seconds) throws Exception {
        File dir = new File(app.getFilesDir(), "dl");
        dir.mkdirs();
        for (String name : new String[] {"v1.mp4", "a_en.mp4", "a_de.mp4", "sub_en.ttml", "sub_de.ttml"}) {
            Files.write(new File(dir, name).toPath(), String.format(TTML, name).getBytes(StandardCharsets.UTF_8));
        }
        File manifest = new File(dir, "movie.mpd");
        Files.write(manifest.toPath(), mpd(seconds, null).getBytes(StandardCharsets.UTF_8));
        return Uri.fromFile(manifest).toString();
    }

    /** As the web app starts the player; an empty token plays offline, else it is entitled for c1. */
    private Intent intent(int type, String url, String token) {
        if (!token.isEmpty()) {
            hbs.entitle("c1", token);
        }
        return new Intent(app, PlayerActivity.class).setData(Uri.parse(url.startsWith("/") ? server.url(url) : url))
                .putExtra("player_content_type", type).putExtra("player_content_id", "c1")
                .putExtra("cast_hd_content_id", "hd1").putExtra("player_callback_name", "onPlayback")
                .putExtra("player_title_text", "Movie").putExtra("player_image_url", server.url("/movie.jpg"))
                .putExtra("player_hbs_token", token).putExtra("player_hbs_content_id", "c1");
    }

    private PlayerActivity start(Intent intent) {
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    private ActivityController<PlayerActivity> controller(PlayerActivity activity) {
        for (ActivityController<PlayerActivity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalArgumentException();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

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
        return activity.isPlaying() && activity.findViewById(R.id.shutter).getVisibility() == View.GONE
                && activity.findViewById(R.id.loadingIndicator).getVisibility() == View.INVISIBLE;
    }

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

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachStreamKindPlaysAndAnUnknownTypeFails() throws Exception {
        Runtime.processServiceToken("c1");
        Object[][] kinds = {{0, "/media/drm.mpd"}, {2, "/hls/master.m3u8"}, {3, "/media/clip.mp4"}, {5, "/media/clip.mp4"},
                {99, "/media/drm.mpd"}, {101, downloaded(4)}, {102, "/media/clip.mp4"}};
        for (Object[] kind : kinds) {
            int type = (Integer) kind[0];
            hits.remove("/hbs");
            PlayerActivity activity = start(intent(type, (String) kind[1], type == 101 ? "" : "t" + type));
            await(() -> playing(activity));
            long position = activity.getCurrentPosition();
            idle(500);
            assertTrue("type " + type, activity.getCurrentPosition() >= position + 500);
            // Downloads play offline, without heartbeats.
            assertEquals("type " + type, type == 101, hits.get("/hbs") == null);
            controller(activity).pause().stop().destroy();
            assertEquals("STOPPED", result(activity));
        }
        try {
            start(intent(7, "/media/clip.mp4", ""));
            throw new AssertionError("type 7 started");
        } catch (IllegalStateException e) {
            assertEquals("Unsupported type: 7", e.getMessage());
        }
    }
}
