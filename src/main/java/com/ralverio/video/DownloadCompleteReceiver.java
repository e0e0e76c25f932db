package com.ralverio.video;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralverio.video.download.VideoDownloadManager;

/**
 * The system's end of a stream download, whatever screen is in front: the download it belongs to
 * is refreshed, which completes it (or marks it failed) and reports it, as the downloads screen's
 * own receiver does while that screen is open.
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        VideoDownloadManager downloads = VideoDownloadManager.getInstance();
        downloads.refreshDownload(downloads.findIndexByDownloadManagerId(downloadId));
    }
}
