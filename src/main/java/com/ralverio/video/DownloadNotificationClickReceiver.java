/*
 * Opens the downloads screen on top of a newly launched main screen when a download notification
 * is clicked, marking the downloads intent with a boolean extra.
 */
package com.ralverio.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadNotificationClickReceiver extends BroadcastReceiver {
    public DownloadNotificationClickReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intent downloads = new Intent(context, MyDownloadsActivity.class);
        downloads.putExtra("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED", true);
        Intent main = new Intent(context, MainActivity.class);
        main.setAction(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Order matters: main goes first, so it sits beneath downloads and Back from downloads
        // returns to it.
        context.startActivities(new Intent[] { main, downloads });
    }
}
