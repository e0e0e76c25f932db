/*
 * Handles the OK button of the retry warning dialog, which is wired as the dialog's negative
 * button. It records the analytics completion of the warning, then retries the row's download.
 */
package com.ralverio.video;

import android.content.DialogInterface;

import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.util.AnalyticsTracker;

class RetryDialogConfirmListener implements DialogInterface.OnClickListener
{
    final RetryMenuItemListener retryItem;

    RetryDialogConfirmListener(RetryMenuItemListener parent)
    {
        this.retryItem = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkWarningOkState);

        VideoDownloadManager.getInstance().retryDownload(retryItem.options.download);
    }
}
