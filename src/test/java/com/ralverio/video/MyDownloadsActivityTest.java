/*
 * Covers the downloads screen and the download notification click. seed() writes one completed
 * download as a Gson array under the preference key "VideoDownloads_" plus an account, then
 * switches VideoDownloadManager to that account so the list is loaded from it. The first test
 * reads the grid cell, the options menu and the cell's popup menu; the second checks the
 * activities the notification receiver starts.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.google.gson.Gson;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MyDownloadsActivityTest {

    /**
     * Builds a finished, ready-to-play download of 1,000,000 bytes, all of it downloaded, stores
     * it for the account and makes that account current; the write must precede switchAccount,
     * which reads it.
     */
    private static VideoDownload seed(String account) {
        VideoDownload download = new VideoDownload("Seeded Movie", "p1", "c1", "http://127.0.0.1/m.mpd", 0, null,
                null, null, 3600000, null, 48, null, null, null, 0, null, null);
        download.status = VideoDownload.DOWNLOAD_STATUS_COMPLETED;
        download.readyToPlay = true;
        download.totalSize = download.downloadedSize = 1000000;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VideoDownloads_" + account, new Gson().toJson(new VideoDownload[] {download})).commit();
        VideoDownloadManager.getInstance().switchAccount(account);
        return download;
    }

    @Test
    public void seededDownloadShowsWithItsStatusAndOptions() {
        seed("acct-list");
        ActivityController<MyDownloadsActivity> controller = Robolectric.buildActivity(MyDownloadsActivity.class).setup();
        MyDownloadsActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.my_downloads_gridview);
        // Runs pending main-looper work so the adapter holds the seeded download before a cell is
        // built.
        shadowOf(activity.getMainLooper()).idle();
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Seeded Movie", ((TextView) cell.findViewById(R.id.download_title_textview)).getText().toString());
        // 1,000,000 bytes shows as "1.00 MB", so the size is divided by 1,000,000; a divisor of
        // 1,048,576 would give 0.95.
        assertEquals("1.00 MB downloaded", ((TextView) cell.findViewById(R.id.download_status_textview)).getText().toString());
        // With one item the empty-list view stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.mydownloads_gridview_empty).getVisibility());

        // no Play services here: the cast button stays hidden
        MenuBuilder menu = new MenuBuilder(activity);
        // A bare MenuBuilder lets the activity inflate its options menu without a toolbar.
        activity.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.media_route_menu_item).isVisible());

        // For a completed download the popup offers play and delete and hides cancel and try
        // again.
        cell.findViewById(R.id.download_options_imageview).performClick();
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(popup.getMenu().findItem(R.id.action_mydownloads_play).isVisible());
        assertTrue(popup.getMenu().findItem(R.id.action_mydownloads_delete).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_mydownloads_cancel).isVisible());
        assertFalse(popup.getMenu().findItem(R.id.action_mydownloads_tryagain).isVisible());
        // Ends the lifecycle so the activity does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void notificationClickOpensTheDownloadsOverTheMainScreen() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        new DownloadNotificationClickReceiver().onReceive(app, new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED));
        // the latest started comes first: the downloads screen on top of the main one
        Intent downloads = shadowOf(app).getNextStartedActivity();
        assertEquals(MyDownloadsActivity.class.getName(), downloads.getComponent().getClassName());
        // The downloads intent carries a flag telling the screen it came from a notification
        // click.
        assertTrue(downloads.getBooleanExtra("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", false));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
