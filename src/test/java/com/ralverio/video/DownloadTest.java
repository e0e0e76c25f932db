package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LoopbackServer;

/** A download from the web app's call to the played file, acting as the system download service. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static final String MPD = "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' mediaPresentationDuration='PT4S'><Period>"
            + "<AdaptationSet mimeType='video/mp4'>"
            + "<Representation id='v1' bandwidth='500000' width='640' height='360'><BaseURL>v1.mp4</BaseURL></Representation>"
            + "<Representation id='v2' bandwidth='1500000' width='1280' height='720'><BaseURL>v2.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet mimeType='audio/mp4' lang='en'>"
            + "<Representation id='a1' bandwidth='128000'><BaseURL>a_en.mp4</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";

    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager system = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    private final VideoDownloadManager downloads = VideoDownloadManager.getInstance();
    private final VuNativeHandler vu = VuNativeHandler.getInstance();
    private LoopbackServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        server.serve("/media/movie.mpd", MPD.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        for (String name : new String[] {"v1", "v2", "a_en"}) {
            server.serve("/media/" + name + ".mp4", (name + " media").getBytes(StandardCharsets.UTF_8), "video/mp4");
        }
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        vu.setReady(true);
        downloads.switchAccount("acct-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** The web app asks for a download on a mobile network and the warning's button is pressed. */
    private VideoDownload requestDownload(int button) {
        vu.download(server.url("/media/movie.mpd"), "d1", "Movie", "", 30, "", "onDownload", "code", "client", "token");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return downloads.findDownloadByContentId("d1");
    }

    private ShadowDownloadManager.ShadowRequest request(VideoDownload download, int i) {
        return Shadow.extract(shadowOf(system).getRequest(Math.round(download.downloadManagerIds.get(i))));
    }

    /** Moves each enqueued file from the loopback server to its destination, as the system service does. */
    private void serve(VideoDownload download, int status) throws Exception {
        for (int i = 0; i < download.downloadManagerIds.size(); i++) {
            ShadowDownloadManager.ShadowRequest request = request(download, i);
            try (InputStream in = new URL(request.getUri().toString()).openStream();
                 FileOutputStream out = new FileOutputStream(new File(request.getDestination().getPath()))) {
                byte[] body = in.readAllBytes();
                out.write(body);
                request.setTotalSize(body.length);
                request.setBytesSoFar(body.length);
            }
            request.setStatus(status);
        }
        downloads.refreshDownload(downloads.indexOfDownload(download));
    }

    @Test
    public void okOnTheWarningDownloadsTheBestVideoAndTheAudioThenPlaysThemOffline() throws Exception {
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        await(() -> download.downloadManagerIds.size() == 2);
        assertTrue(request(download, 0).getUri().toString().endsWith("/a_en.mp4"));
        assertTrue(request(download, 1).getUri().toString().endsWith("/v2.mp4"));

        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_COMPLETED, download.status);
        assertTrue(download.readyToPlay);
        assertTrue(download.isValidForPlayback());

        MyDownloadsActivity list = Robolectric.buildActivity(MyDownloadsActivity.class).setup().get();
        android.widget.GridView grid = list.findViewById(R.id.my_downloads_gridview);
        grid.getAdapter().getView(0, null, grid).performClick();
        Intent play = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(101, play.getIntExtra("player_content_type", -1));
        assertEquals(30000L, play.getLongExtra("player_position", 0));
        assertEquals(new File(download.contentPath), new File(play.getData().getPath()));

        // the player's result reaches the web app function that started it
        main.onActivityResult(16, Activity.RESULT_OK, new Intent().putExtra("player_callback_name", "onPlayback")
                .putExtra("event", "ENDED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPlayback({\"event\":\"ENDED\"});",
                shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript());
    }

    @Test
    public void settingsOnTheWarningStartsNothingAndTellsTheWebApp() {
        assertEquals(null, requestDownload(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        String js = shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onDownload({\"contentId\":\"d1\",\"status\":-1"));
    }

    @Test
    public void retryOfAFailedDownloadBeginsAgainOnlyAfterTheOldOneIsDeleted() throws Exception {
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        await(() -> download.downloadManagerIds.size() == 2);
        serve(download, DownloadManager.STATUS_FAILED);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_STOPPED, download.status);

        // the old attempt's deletion runs in the background when this test lets it, after the
        // new attempt had time to fetch its manifest
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        downloads.retryDownload(download);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        for (Runnable task : background) {
            task.run();
        }
        await(() -> download.downloadManagerIds.size() == 2);
        assertFalse(download.status == VideoDownload.DOWNLOAD_STATUS_STOPPED);
        assertEquals(download, downloads.findDownloadByContentId("d1"));
    }
}
