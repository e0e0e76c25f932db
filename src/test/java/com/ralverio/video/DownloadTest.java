/*
 * Runs the app's download flow end to end under Robolectric, with the test playing the part of the
 * system download service. A loopback server hosts a DASH manifest, its streams and a thumbnail.
 * The web app's download call goes through the native handler, and the test answers any
 * mobile-network warning through the latest dialog. It then copies each enqueued request's body to
 * its destination and broadcasts the completion, which drives the status, notifications and
 * JavaScript callbacks the tests check. Other tests seed a saved download list under a fresh
 * account and drive the downloads screen's rows, option menus and dialogs.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.LoopbackServer;

/**
 * Downloads from the web app's call or the downloads screen to the played file; the test acts as
 * the system download service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTest.SecondStorage.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadTest {
    /**
     * A four-second manifest with two video representations (500000 and 1500000 bits per second),
     * one English audio track and one English subtitle track. Downloads fetch only the 1500000
     * one, so v1.mp4 is served but never requested.
     */
    private static final String MPD = "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' mediaPresentationDuration='PT4S'><Period>"
            + "<AdaptationSet mimeType='video/mp4'>"
            + "<Representation id='v1' bandwidth='500000' width='640' height='360'><BaseURL>v1.mp4</BaseURL></Representation>"
            + "<Representation id='v2' bandwidth='1500000' width='1280' height='720'><BaseURL>v2.mp4</BaseURL></Representation>"
            + "</AdaptationSet><AdaptationSet mimeType='audio/mp4' lang='en'>"
            + "<Representation id='a1' bandwidth='128000'><BaseURL>a_en.mp4</BaseURL></Representation></AdaptationSet>"
            + "<AdaptationSet mimeType='application/ttml+xml' lang='en'>"
            + "<Representation id='t1' bandwidth='1000'><BaseURL>sub_en.ttml</BaseURL></Representation></AdaptationSet>"
            + "</Period></MPD>";
    /** The streams a download fetches, in the order it asks for them: the best video last. */
    private static final String[] STREAMS = {"a_en.mp4", "sub_en.ttml", "v2.mp4"};
    /**
     * One day in milliseconds: 86,400,000. The long factor keeps sums like 30 * DAY
     * (2,592,000,000) from overflowing int arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** The machine's second storage (an SD card) while a test offers one. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class SecondStorage extends ShadowContextImpl {
        /**
         * Static because Robolectric, not the test, creates the shadow instance. Null means no
         * second storage is offered, and tearDown resets it so one test's card cannot leak into
         * the next.
         */
        static File card;

        /**
         * Replaces the context's lookup so the app sees a second external files directory, as on a
         * device with a removable card.
         */
        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // With no card the real directories come back unchanged. With one, the first real
            // entry is kept and the second becomes the requested type's folder under the card.
            File[] dirs = super.getExternalFilesDirs(type);
            return card == null ? dirs : new File[] {dirs[0], new File(card, type)};
        }
    }

    /**
     * Shared by the tests; every system service and preference below is read through this
     * application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * A Robolectric-shadowed download manager. Its recorded requests stand in for what the system
     * service would fetch.
     */
    private final DownloadManager system = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    /**
     * A process-wide singleton. The account test clears its static field to simulate a restart.
     */
    private final VideoDownloadManager downloads = VideoDownloadManager.getInstance();
    private final VuNativeHandler vu = VuNativeHandler.getInstance();
    /**
     * Every downloads screen a test opens, kept so tearDown can pause each one.
     */
    private final List<ActivityController<MyDownloadsActivity>> screens = new ArrayList<>();
    /**
     * Rebuilt for each test and closed in tearDown.
     */
    private LoopbackServer server;
    private MainActivity main;

    /**
     * Every test starts on a mobile network with the web app's activity set up, the native handler
     * ready, and a download list that is empty.
     */
    @Before
    public void setUp() throws Exception {
        // Each body is the stream name followed by " media", so a test can match each finished
        // file to the request that produced it.
        server = new LoopbackServer();
        server.serve("/media/movie.mpd", MPD.getBytes(StandardCharsets.UTF_8), "application/dash+xml");
        for (String name : new String[] {"v1.mp4", "v2.mp4", "a_en.mp4", "sub_en.ttml"}) {
            server.serve("/media/" + name, (name + " media").getBytes(StandardCharsets.UTF_8), "video/mp4");
        }
        // The base64 text is decoded into the thumbnail's bytes. The Wi-Fi test waits until the
        // saved thumbnail file is non-empty.
        server.serve("/media/thumb.png", Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEUlEQVR4nGP4z8AARAxg8j8AG/ID/fPnS7EAAAAASUVORK5CYII=",
                Base64.DEFAULT), "image/png");
        // Mobile data is the default, so each download request raises the "No Wi-Fi connection"
        // warning unless a test switches to Wi-Fi first.
        network(ConnectivityManager.TYPE_MOBILE);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        vu.setReady(true);
        // The account name includes the current nanosecond count, so nothing has been saved under
        // it and each test begins with no downloads.
        downloads.switchAccount("acct-" + System.nanoTime());
    }

    @After
    public void tearDown() {
        for (ActivityController<MyDownloadsActivity> screen : screens) {
            screen.pause();
        }
        SecondStorage.card = null;
        server.close();
    }

    /**
     * Reports the given network type to the app as connected and available.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Polls for up to 10 seconds of wall time. Each pass advances the main looper by 10 ms of
     * simulated time, then sleeps 5 ms of real time so background threads can progress. When the
     * deadline passes the assertion fails with "timed out" instead of hanging.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /**
     * Calls the handler as the web app would: 30 is the start position in seconds (it reaches the
     * player as 30000 ms), and "onDownload" names the JavaScript function that receives status
     * updates. The looper is idled so the warning dialog, if any, is already showing on return.
     */
    private void download(String contentId) {
        vu.download(server.url("/media/movie.mpd"), contentId, "Movie", "", 30, server.url("/media/thumb.png"), "onDownload",
                "code", "client", "token");
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The web app asks for a download on a mobile network and the warning's button is pressed. */
    private VideoDownload requestDownload(int button) throws InterruptedException {
        // press needs a dialog to exist, which the default mobile network guarantees here.
        download("d1");
        press(button);
        final VideoDownload download = downloads.findDownloadByContentId("d1");
        // Settings and back create no download, so this is null and the method returns null
        // without waiting.
        if (download != null) {
            // Returns only once all three streams have been handed to the system service, so
            // callers can serve them right away.
            await(() -> download.downloadManagerIds.size() == STREAMS.length);
        }
        return download;
    }

    /**
     * Ids are stored as Doubles, so they are rounded to the long that ShadowDownloadManager keys
     * its requests by.
     */
    private ShadowDownloadManager.ShadowRequest request(VideoDownload download, int i) {
        return Shadow.extract(shadowOf(system).getRequest(Math.round(download.downloadManagerIds.get(i))));
    }

    /**
     * Moves each enqueued file from the loopback server to its destination and announces its end,
     * as the system service does.
     */
    private void serve(VideoDownload download, int status) throws Exception {
        // All files are written and their statuses set before any completion is announced, so the
        // app never sees an announcement for a request whose file is still missing.
        for (int i = 0; i < download.downloadManagerIds.size(); i++) {
            ShadowDownloadManager.ShadowRequest request = request(download, i);
            // The destination is where the app asked the system to write: a path ending in "___"
            // while the stream is in progress.
            try (InputStream in = new URL(request.getUri().toString()).openStream();
                 FileOutputStream out = new FileOutputStream(new File(request.getDestination().getPath()))) {
                byte[] body = in.readAllBytes();
                out.write(body);
                // Total and downloaded sizes are both set to the body length, so each request
                // reads as fully transferred whatever status follows.
                request.setTotalSize(body.length);
                request.setBytesSoFar(body.length);
            }
            request.setStatus(status);
        }
        // Iterates over a copy, so changes the app makes to its id list while the looper idles do
        // not disturb the loop.
        for (Double id : new ArrayList<>(download.downloadManagerIds)) {
            // The package is set explicitly so the broadcast reaches the app's own receiver.
            // Idling after each one lets the app handle every completion before the next arrives.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Math.round(id)));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A download finished earlier: its files on the device, status completed. */
    private VideoDownload downloaded(String contentId, long rentalEnd) throws Exception {
        // Formats the rental end as a UTC ISO-8601 timestamp. A rentalEnd of 0 means no expiry,
        // and null is passed instead.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Among the constructor arguments, 48 is the viewing window in hours that the play test
        // checks, as 2 * DAY remaining after the first watch. "First watch" and its message form
        // the warning shown before that watch.
        VideoDownload download = new VideoDownload("Pilot", "p1", contentId, server.url("/media/movie.mpd"), 0, null, null,
                contentId + "-hd", 3600000, rentalEnd == 0 ? null : utc.format(new Date(rentalEnd)), 48, "First watch",
                "Your 48 hours start now.", "Pilot", 2, "Show", "Season 1");
        // The manifest goes where the download would keep it, and the three streams sit beside it
        // under their final names, with no "___" suffix.
        File mpd = download.getMpdFile(false);
        Files.write(mpd.toPath(), MPD.getBytes(StandardCharsets.UTF_8));
        for (String name : STREAMS) {
            Files.write(new File(mpd.getParentFile(), name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        download.contentPath = mpd.getPath();
        download.status = VideoDownload.DOWNLOAD_STATUS_COMPLETED;
        download.readyToPlay = true;
        // 2048 bytes appears on the list as "2.05 kB downloaded", that is 2048 / 1000 rounded to
        // two places.
        download.totalSize = download.downloadedSize = 2048;
        // 90 seconds, which the player receives as 90000 ms.
        download.position = 90;
        return download;
    }

    /** The list saved for a new account, then that account signs in. */
    private void signIn(VideoDownload... list) {
        // Saving under a name no other test uses means the switch loads exactly this list.
        String account = "acct-" + System.nanoTime();
        // commit rather than apply, so the list is on disk before switchAccount reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("VideoDownloads_" + account, new Gson().toJson(list)).commit();
        downloads.switchAccount(account);
    }

    /**
     * Tracked in screens so tearDown pauses it. Idling lets the adapter fill its rows before the
     * test reads them.
     */
    private MyDownloadsActivity openDownloads() {
        ActivityController<MyDownloadsActivity> screen = Robolectric.buildActivity(MyDownloadsActivity.class).setup();
        screens.add(screen);
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Asks the adapter for a freshly built row with no view to reuse, so the row always reflects
     * the current data even if the grid has not laid out.
     */
    private static View row(MyDownloadsActivity screen, int position) {
        GridView grid = screen.findViewById(R.id.my_downloads_gridview);
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Opens the row's overflow menu by clicking its icon and returns the most recent popup menu
     * Robolectric recorded.
     */
    private static Menu options(View row) {
        row.findViewById(R.id.download_options_imageview).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    /**
     * Fails if the item is hidden, so a pick also checks that the action is offered for that row's
     * state.
     */
    private static void pick(Menu menu, int item) {
        assertTrue(menu.findItem(item).isVisible());
        menu.performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Acts on the most recently shown dialog. Idling lets the click's work finish before the
     * caller checks the result.
     */
    private static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null when the dialog has no title view.
     */
    private static String title(AlertDialog dialog) {
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    /**
     * Reads the standard message view from the dialog's window.
     */
    private static String message(AlertDialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    /**
     * The web app's WebView; the shadow records the last script the app evaluated, which is how
     * callbacks to the web app are checked.
     */
    private String lastJs() {
        return shadowOf((WebView) main.findViewById(R.id.webView)).getLastEvaluatedJavascript();
    }

    @Test
    public void onWifiTheWebAppsDownloadCompletesWithoutAWarning() throws Exception {
        // On Wi-Fi no warning appears, so the request proceeds immediately.
        network(ConnectivityManager.TYPE_WIFI);
        download("d1");
        assertNull(ShadowDialog.getLatestDialog());
        final VideoDownload download = downloads.findDownloadByContentId("d1");
        // Waits for both the three enqueued streams and the saved thumbnail.
        await(() -> download.downloadManagerIds.size() == STREAMS.length && download.getThumbnailFile(false).length() > 0);
        // The manifest is stored locally unchanged and is what contentPath points to.
        assertEquals(MPD, new String(Files.readAllBytes(new File(download.contentPath).toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < STREAMS.length; i++) {
            ShadowDownloadManager.ShadowRequest request = request(download, i);
            // Requests follow STREAMS order: audio, subtitles, then the 720p video.
            assertEquals(server.url("/media/" + STREAMS[i]), request.getUri().toString());
            // Each stream is written under a folder named after the content id, with a "___"
            // suffix while in progress.
            assertTrue(request.getDestination().getPath().endsWith("/d1/" + STREAMS[i] + "___"));
            // only the best video shows in the system's notifications
            assertEquals(i == 2 ? "Movie" : "---", request.getTitle().toString());
        }

        // After every stream succeeds, each file must have its final name and its served body, and
        // no "___" file may remain.
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        File folder = new File(download.contentPath).getParentFile();
        for (String name : STREAMS) {
            assertEquals(name + " media", new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8));
            assertFalse(new File(folder, name + "___").exists());
        }
        assertEquals(VideoDownload.DOWNLOAD_STATUS_COMPLETED, download.status);
        assertTrue(download.readyToPlay);
        // Outside a TV the end is announced by a notification tagged with the content id and id 0.
        Notification done = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("d1", 0);
        assertEquals("Download complete", String.valueOf(done.extras.getCharSequence(Notification.EXTRA_TITLE)));
        // The web app hears status 2 with the entry ready to play.
        assertTrue(lastJs(), lastJs().startsWith("onDownload({\"contentId\":\"d1\",\"status\":2,"));
        assertTrue(lastJs(), lastJs().contains("\"readyToPlay\":true"));
    }

    @Test
    public void onATvTheEndShowsAsADialogThatLeadsToTheDownloads() throws Exception {
        // Puts the device in television mode, where the end must appear as an in-app dialog
        // instead.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(
                Configuration.UI_MODE_TYPE_TELEVISION);
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("Download complete", title(dialog()));
        assertEquals("Movie is ready to watch.", message(dialog()));
        // Outside a TV this notification exists, as the Wi-Fi test shows; on a TV it does not.
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("d1", 0));
        press(DialogInterface.BUTTON_POSITIVE);
        // The dialog's positive button opens the downloads screen from the main activity.
        assertEquals(MyDownloadsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void okOnTheWarningDownloadsTheBestVideoAndTheAudioThenPlaysThemOffline() throws Exception {
        // The negative button of the mobile warning continues the download.
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_COMPLETED, download.status);
        assertTrue(download.readyToPlay);
        assertTrue(download.isValidForPlayback());

        MyDownloadsActivity list = openDownloads();
        // Tapping the row of a ready download plays it.
        row(list, 0).performClick();
        Intent play = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The same content type value, 101, that the menu play path sends.
        assertEquals(101, play.getIntExtra("player_content_type", -1));
        // The 30 seconds passed by download() arrive as 30000 ms.
        assertEquals(30000L, play.getLongExtra("player_position", 0));
        // The player opens the local manifest, not the server address.
        assertEquals(new File(download.contentPath), new File(play.getData().getPath()));

        // the player's result reaches the web app function that started it
        main.onActivityResult(16, Activity.RESULT_OK, new Intent().putExtra("player_callback_name", "onPlayback")
                .putExtra("event", "ENDED"));
        // Request code 16 is the one the play test sees the downloads screen use. After idling,
        // the callback name from the result is called with the remaining extras as JSON.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onPlayback({\"event\":\"ENDED\"});", lastJs());
    }

    @Test
    public void settingsOrBackOnTheWarningStartsNothingAndTellsTheWebApp() throws Exception {
        // The neutral button opens the settings and creates no download.
        assertEquals(null, requestDownload(DialogInterface.BUTTON_NEUTRAL));
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The web app still gets an answer: status -1 for d1.
        assertTrue(lastJs(), lastJs().startsWith("onDownload({\"contentId\":\"d1\",\"status\":-1"));

        download("d2");
        // Cancelling the dialog, as back does, leaves no entry and starts no activity, yet reports
        // -1 just the same.
        dialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(downloads.findDownloadByContentId("d2"));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(lastJs(), lastJs().startsWith("onDownload({\"contentId\":\"d2\",\"status\":-1"));
        // No request ever reached the system service in either case.
        assertEquals(0, shadowOf(system).getRequestCount());
    }

    @Test
    public void retryOfAFailedDownloadBeginsAgainOnlyAfterTheOldOneIsDeleted() throws Exception {
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        serve(download, DownloadManager.STATUS_FAILED);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_STOPPED, download.status);

        // the old attempt's deletion runs in the background when this test lets it, after the
        // new attempt had time to fetch its manifest
        List<Runnable> background = new ArrayList<>();
        // AsyncTask work now collects in this list instead of running, so the test decides when
        // the old attempt's deletion happens.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        downloads.retryDownload(download);
        // About 200 ms of real and simulated time, enough for the new attempt to begin fetching
        // while the deletion is still held back.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        for (Runnable task : background) {
            task.run();
        }
        // The retry reaches three new system requests only after the held deletion has run.
        await(() -> download.downloadManagerIds.size() == STREAMS.length);
        assertFalse(download.status == VideoDownload.DOWNLOAD_STATUS_STOPPED);
        // The retried download is the same object and is still the one listed under d1.
        assertEquals(download, downloads.findDownloadByContentId("d1"));
    }

    @Test
    public void failedDownloadShowsItsDetailsAndRetriesFromTheMenuAfterTheWarning() throws Exception {
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        serve(download, DownloadManager.STATUS_FAILED);
        MyDownloadsActivity screen = openDownloads();
        // A failed system download leaves the entry stopped with this status text.
        assertEquals("Stopped by an error", text(row(screen, 0), R.id.download_status_textview));
        Menu menu = options(row(screen, 0));
        // A failed entry offers no play, cancel or delete; details and try again remain.
        for (int hidden : new int[] {R.id.action_mydownloads_play, R.id.action_mydownloads_cancel, R.id.action_mydownloads_delete}) {
            assertFalse(menu.findItem(hidden).isVisible());
        }
        pick(menu, R.id.action_mydownloads_details);
        assertEquals("Download failed", title(dialog()));
        assertEquals("Movie stopped downloading. Try again later.", message(dialog()));
        dialog().dismiss();

        // Kept to prove the retry drops the old system request.
        List<Double> failed = new ArrayList<>(download.downloadManagerIds);
        pick(options(row(screen, 0)), R.id.action_mydownloads_tryagain);
        // Try again on a mobile network raises the same Wi-Fi warning as a new request.
        assertEquals("No Wi-Fi connection", title(dialog()));
        press(DialogInterface.BUTTON_NEGATIVE);
        // Also checks the retried entry is still the one registered under d1.
        await(() -> download.downloadManagerIds.size() == STREAMS.length && download == downloads.findDownloadByContentId("d1"));
        assertFalse(download.downloadManagerIds.contains(failed.get(0)));
        // The old request is gone from the system service, not just from the entry's list.
        assertEquals(null, shadowOf(system).getRequest(Math.round(failed.get(0))));
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_COMPLETED, download.status);
    }

    @Test
    public void cancelFromTheMenuAsksThenStopsTheSystemDownloads() throws Exception {
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        MyDownloadsActivity screen = openDownloads();
        // Enqueued but not yet started reads as "Queued".
        assertEquals("Queued", text(row(screen, 0), R.id.download_status_textview));
        pick(options(row(screen, 0)), R.id.action_mydownloads_cancel);
        assertEquals("Cancel download", title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // Gives the cancellation 200 ms of simulated time to remove the system downloads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(VideoDownload.DOWNLOAD_STATUS_STOPPED, download.status);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_REASON_CANCELED, download.reason);
        // Every system request is removed.
        assertEquals(0, shadowOf(system).getRequestCount());
        assertEquals("Canceled", text(row(screen, 0), R.id.download_status_textview));
        // The web app hears status 3 with reason -2, the reason value stored on the entry.
        assertTrue(lastJs(), lastJs().startsWith("onDownload({\"contentId\":\"d1\",\"status\":3,\"reason\":-2"));
    }

    @Test
    public void deleteFromTheMenuAsksThenRemovesTheDownloadAndItsFiles() throws Exception {
        // A rental end of 0 makes this a purchase with no expiry, for which remove is not offered.
        VideoDownload download = downloaded("c1", 0);
        final File folder = new File(download.contentPath).getParentFile();
        signIn(download);
        MyDownloadsActivity screen = openDownloads();
        Menu menu = options(row(screen, 0));
        assertFalse(menu.findItem(R.id.action_mydownloads_remove).isVisible());
        pick(menu, R.id.action_mydownloads_delete);
        assertEquals("Delete download", title(dialog()));
        // Declining the confirmation keeps the entry.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, downloads.getDownloadCount());

        pick(options(row(screen, 0)), R.id.action_mydownloads_delete);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, downloads.getDownloadCount());
        // Files are removed after the entry is, so the test waits for them.
        await(() -> !new File(folder, "v2.mp4").exists());
        // With the only entry gone the grid's empty view shows.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.mydownloads_gridview_empty).getVisibility());
    }

    @Test
    public void playFromTheMenuWarnsOnTheFirstWatchThenStartsThePlayerAndShortensTheRental() throws Exception {
        // Thirty days ahead makes the row read "Expires in 30 days".
        VideoDownload rental = downloaded("r1", System.currentTimeMillis() + 30 * DAY);
        signIn(rental);
        MyDownloadsActivity screen = openDownloads();
        assertEquals("Expires in 30 days", text(row(screen, 0), R.id.download_rental_status_textview));
        pick(options(row(screen, 0)), R.id.action_mydownloads_play);
        // The first watch of a rental shows its warning message before playing.
        assertEquals("Your 48 hours start now.", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);

        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        // Request code 16 is the same one main.onActivityResult receives in the offline playback
        // test.
        assertEquals(16, started.requestCode);
        Intent play = started.intent;
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(rental.contentPath, play.getData().getPath());
        assertEquals(101, play.getIntExtra("player_content_type", -1));
        assertEquals("r1", play.getStringExtra("player_content_id"));
        assertEquals("r1-hd", play.getStringExtra("cast_hd_content_id"));
        assertEquals("Show", play.getStringExtra("player_title_text"));
        // The subtitle joins season, episode number and episode title.
        assertEquals("Season 1, Episode 2: Pilot", play.getStringExtra("player_subtitle_text"));
        // The saved 90 seconds arrive as 90000 ms.
        assertEquals(90000L, play.getLongExtra("player_position", 0));
        // -1 here differs from the default 0 passed in, so the extra is set.
        assertEquals(-1, play.getIntExtra("player_audio_track_index", 0));

        // the viewing window has begun: 48 hours left, kept in the saved list, no second warning
        downloads.restoreDownloads();
        VideoDownload saved = downloads.findDownloadByContentId("r1");
        // The window is 48 hours from the first watch, so the remaining time falls between 2 * DAY
        // - 60000 and 2 * DAY: the minute of slack covers the time the test takes.
        assertTrue(saved.rentalTimeRemainingInMillisec() <= 2 * DAY);
        assertTrue(saved.rentalTimeRemainingInMillisec() > 2 * DAY - 60000);
        assertFalse(saved.shouldShowFirstWatchRentalWarning());
    }

    @Test
    public void rentalsExpiredMoreThanThreeDaysAgoAreDeletedWhenTheListOpens() throws Exception {
        long now = System.currentTimeMillis();
        // Expired four days ago, past the three-day limit, so opening the list deletes it and its
        // files.
        VideoDownload old = downloaded("old", now - 4 * DAY);
        final File oldFolder = new File(old.contentPath).getParentFile();
        // Expired one day ago, within the limit, so it stays.
        signIn(old, downloaded("recent", now - DAY));
        MyDownloadsActivity screen = openDownloads();
        await(() -> downloads.getDownloadCount() == 1 && !new File(oldFolder, "v2.mp4").exists());
        assertEquals("recent", downloads.getDownload(0).contentId);

        // the one expired since yesterday stays listed as expired, and can only be removed
        View row = row(screen, 0);
        // An expired rental shows "Expired" with its end date in the short date format of the
        // default locale.
        assertEquals("Expired " + DateFormat.getDateInstance(DateFormat.SHORT).format(downloads.getDownload(0).getExpirationDate()),
                text(row, R.id.download_rental_status_textview));
        Menu menu = options(row);
        assertFalse(menu.findItem(R.id.action_mydownloads_play).isVisible());
        assertFalse(menu.findItem(R.id.action_mydownloads_delete).isVisible());
        // Removing takes the entry off the list; play and delete are not offered.
        pick(menu, R.id.action_mydownloads_remove);
        assertEquals(0, downloads.getDownloadCount());
    }

    @Test
    public void listShowsTheNewestFirstWithEachStatus() throws Exception {
        // Each row is {status, reason, downloadedSize}. With a total size of 100, the second row's
        // 40 bytes reads "Downloading 40%".
        int[][] states = {{0, -1, 0}, {1, -1, 40}, {4, 2, 10}, {3, -2, 0}, {3, 1006, 0}};
        List<VideoDownload> list = new ArrayList<>();
        for (int[] state : states) {
            // These entries are added in order, so entry i is "Movie i" with content id ci.
            VideoDownload download = new VideoDownload("Movie " + list.size(), "p", "c" + list.size(), "http://127.0.0.1/m.mpd",
                    100, null, null, null, 0, null, 0, null, null, null, 0, null, null);
            download.status = state[0];
            download.reason = state[1];
            download.downloadedSize = state[2];
            list.add(download);
        }
        // Two days and one minute ahead reads "Expires in 2 days"; this entry is added last.
        list.add(downloaded("c5", System.currentTimeMillis() + 2 * DAY + 60000));
        signIn(list.toArray(new VideoDownload[0]));
        MyDownloadsActivity screen = openDownloads();

        // The list shows the newest first, so the last entry added, "Pilot", is at position 0 and
        // "Movie 0" is at the end. Each triple is title, status text and rental text, and an empty
        // rental text means no expiry.
        String[] expected = {"Pilot", "2.05 kB downloaded", "Expires in 2 days", "Movie 4", "Stopped by an error", "",
                "Movie 3", "Canceled", "", "Movie 2", "Paused, waiting for a network", "", "Movie 1", "Downloading 40%", "",
                "Movie 0", "Queued", ""};
        for (int position = 0; position < list.size(); position++) {
            View row = row(screen, position);
            // contains, since the shown title may hold more than the name.
            assertTrue(text(row, R.id.download_title_textview).contains(expected[3 * position]));
            assertEquals(expected[3 * position + 1], text(row, R.id.download_status_textview));
            assertEquals(expected[3 * position + 2], text(row, R.id.download_rental_status_textview));
        }
    }

    @Test
    public void theWebAppsAccountKeepsItsOwnListThroughARestart() throws Exception {
        String first = "acct-web-" + System.nanoTime();
        // The web app's hashed account id selects the download list, so the download below belongs
        // to this account.
        vu.setHashedAccountId(first);
        VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        vu.setHashedAccountId("acct-other-" + System.nanoTime());
        // Under another account the list is empty.
        assertEquals(0, downloads.getDownloadCount());

        // a new process: the download manager starts empty, the web app hands over its account again
        Field instance = VideoDownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        vu.setReady(true);
        vu.setHashedAccountId(first);
        // Once the account is set again the app calls sendOptOutBeacon in the web app.
        assertTrue(lastJs(), lastJs().startsWith("sendOptOutBeacon("));

        VideoDownload restored = VideoDownloadManager.getInstance().findDownloadByContentId("d1");
        // A different object rebuilt from storage, with the same title, position, path and system
        // ids.
        assertNotSame(download, restored);
        assertEquals("Movie", restored.title);
        assertEquals(30, restored.position);
        assertEquals(download.contentPath, restored.contentPath);
        assertEquals(download.downloadManagerIds, restored.downloadManagerIds);
        // A clone keeps the content path.
        assertEquals(restored.contentPath, ((VideoDownload) restored.clone()).contentPath);
        // the restored entry still follows its system downloads to the end
        serve(restored, DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(VideoDownload.DOWNLOAD_STATUS_COMPLETED, restored.status);
        assertTrue(restored.isValidForPlayback());
    }

    /**
     * Needs a card directory and the preference turned on, with storage reported as mounted.
     */
    private void offerSdCard(File card) {
        SecondStorage.card = card;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_download_to_sd_card", true).commit();
    }

    @Test
    public void withASecondStorageTheFinishedDownloadMovesThere() throws Exception {
        File card = Files.createTempDirectory("card").toFile();
        offerSdCard(card);
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        File internal = new File(download.contentPath).getParentFile();
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected from here on, so the test controls when the move to the
        // card runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        // the copy ends just as the downloads screen opens and refreshes the list
        background.get(0).run();
        MyDownloadsActivity screen = openDownloads();
        // The entry is complete and its move has finished.
        await(() -> download.status == VideoDownload.DOWNLOAD_STATUS_COMPLETED && !download.isMovingToSD);

        // contentPath now points under the card, and the streams are gone from internal storage.
        assertTrue(download.contentPath, download.contentPath.startsWith(card.getPath()));
        for (String name : STREAMS) {
            assertTrue(new File(new File(download.contentPath).getParentFile(), name).exists());
            assertFalse(new File(internal, name).exists());
        }
        assertTrue(lastJs(), lastJs().startsWith("onDownload({\"contentId\":\"d1\",\"status\":2,"));
        row(screen, 0).performClick();
        // Playing opens the copy on the card.
        assertEquals(download.contentPath, shadowOf(screen).getNextStartedActivityForResult().intent.getData().getPath());
    }

    @Test
    public void aFullSecondStorageKeepsTheDownloadHereAndTheMoveIsOfferedAgain() throws Exception {
        // nothing can be written on this card: it has no free space
        File card = File.createTempFile("card", null);
        offerSdCard(card);
        final VideoDownload download = requestDownload(DialogInterface.BUTTON_NEGATIVE);
        final String internalPath = download.contentPath;
        serve(download, DownloadManager.STATUS_SUCCESSFUL);
        await(() -> download.status == VideoDownload.DOWNLOAD_STATUS_COMPLETED && !download.isMovingToSD);
        // The move fails with reason 1006, but the download stays complete and playable where it
        // is.
        assertEquals(1006, download.reason);
        assertEquals(internalPath, download.contentPath);
        assertTrue(download.isValidForPlayback());

        MyDownloadsActivity screen = openDownloads();
        // The status text ends with the notice about the failed move.
        assertTrue(text(row(screen, 0), R.id.download_status_textview).endsWith("Could not be moved to the SD card."));
        pick(options(row(screen, 0)), R.id.action_mydownloads_move);
        // The move runs off the main thread, so the test waits for its dialog.
        await(() -> "Not enough space".equals(title(dialog())));
        assertEquals("There is not enough space on the SD card for Movie. It stays in the device memory.", message(dialog()));
        dialog().dismiss();

        // once the card has room, the move by hand takes the files there
        assertTrue(card.delete());
        pick(options(row(screen, 0)), R.id.action_mydownloads_move);
        // The manual move succeeds, and the status text then ends in " downloaded".
        await(() -> download.contentPath.startsWith(card.getPath()) && !download.isMovingToSD);
        assertTrue(download.isValidForPlayback());
        assertTrue(text(row(screen, 0), R.id.download_status_textview).endsWith(" downloaded"));
    }
}
