/*
 * Runs the web app's play request end to end under Robolectric. setUp puts a DASH manifest, an
 * English TTML subtitle file and two eight-byte media bodies on a local loopback server. The test
 * calls play on VuNativeHandler and checks the intent MainActivity starts for PlayerActivity. It
 * then runs that player until the subtitle cue shows and the activity finishes. Finally it hands
 * the player's result back to MainActivity and checks the JavaScript callback evaluated in its
 * WebView.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.android.exoplayer.text.SubtitleLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.CookieHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * A four-second presentation with one video, one English audio and one English TTML subtitle
     * set. The relative BaseURLs resolve against the manifest's /media/ path, so each must match a
     * path served in setUp.
     */
    private static final String MPD = "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' mediaPresentationDuration='PT4S'><Period>"
            + "<AdaptationSet mimeType='video/mp4'><Representation id='v1' bandwidth='500000' width='640' height='360'>"
            + "<BaseURL>v1.mp4</BaseURL></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType='audio/mp4' lang='en'><Role value='main'/><AudioChannelConfiguration value='2'/>"
            + "<Representation id='a1' bandwidth='128000'><BaseURL>a_en.mp4</BaseURL></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType='application/ttml+xml' lang='en'><Role value='subtitle'/>"
            + "<Representation id='t1' bandwidth='1000'><BaseURL>sub_en.ttml</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";
    /**
     * The single cue is shown from 1s to 3s, and its text is exactly what the test waits for in
     * the SubtitleLayout.
     */
    private static final String TTML = "<tt xmlns='http://www.w3.org/ns/ttml'><body><div>"
            + "<p begin='1s' end='3s'>Hello from the loopback</p></div></body></tt>";

    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        // A new server per test, closed in tearDown.
        server = new LoopbackServer();
        server.serve("/media/movie.mpd", MPD.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        server.serve("/media/sub_en.ttml", TTML.getBytes(StandardCharsets.UTF_8), "application/ttml+xml");
        server.serve("/media/v1.mp4", new byte[8], "video/mp4");
        server.serve("/media/a_en.mp4", new byte[8], "audio/mp4");
    }

    @After
    public void tearDown() {
        server.close();
        // the player installs its cookie store JVM-wide; later tests start without it, as a new process would
        CookieHandler.setDefault(null);
    }

    /**
     * Polls until the condition holds, advancing the main looper 10 ms at a time and sleeping 5 ms
     * so the server and other threads can progress. It fails once 10 seconds of wall-clock time
     * have passed.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    @Test
    public void theWebAppsPlayCallPlaysWithSubtitlesToTheEndAndGetsTheResult() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        VuNativeHandler.getInstance().setReady(true);
        VuNativeHandler.getInstance().play(server.url("/media/movie.mpd"), 100, "c1", "c1-hd", "onPlayback", "Loopback Movie",
                "", "", 0, -1, 0, "", "c1", "en", "", "web");
        // Lets the work posted by play run, so the started activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(16, started.requestCode);
        Intent intent = started.intent;
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("c1-hd", intent.getStringExtra("cast_hd_content_id"));
        assertEquals("web", intent.getStringExtra("launchedFrom"));
        // Robolectric only records the started intent, so the player is built here from that exact
        // intent.
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        final PlayerActivity activity = controller.get();
        assertEquals("Loopback Movie", activity.getSupportActionBar().getTitle());

        final SubtitleLayout subtitles = activity.findViewById(R.id.subtitles);
        // The first child of the subtitle view carrying the cue text shows that playback has
        // passed the 1s mark.
        await(() -> ((TextView) subtitles.getChildAt(0)).getText().toString().equals("Hello from the loopback"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loadingIndicator).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.shutter).getVisibility());
        assertTrue(activity.isPlaying());

        // With a 4s presentation, the player is expected to end and finish itself well inside
        // await's 10s limit.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("onPlayback", result.getStringExtra("player_callback_name"));
        assertEquals("ENDED", result.getStringExtra("event"));
        // Takes the player down before MainActivity gets the result, as happens when a finished
        // activity returns.
        controller.pause().stop().destroy();
        // MainActivity builds the JavaScript call from the callback name and event in the result
        // intent, giving onPlayback with an ENDED event.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPlayback({\"event\":\"ENDED\"});",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript());
    }
}
