/*
 * Handles the Retry item of a failed download. It logs the retry and sends an analytics event with
 * the title and content id, then lets a network check decide whether to retry at once or to show a
 * warning first. From the warning, OK retries, Settings opens settings without retrying, and back
 * just closes the dialog.
 */
package com.ralverio.video;

import android.content.DialogInterface;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.util.AnalyticsTracker;

import java.util.HashMap;

class RetryMenuItemListener implements MenuItem.OnMenuItemClickListener
{
    final OptionsClickListener options;

    RetryMenuItemListener(OptionsClickListener parent)
    {
        this.options = parent;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        Log.i("MyDownloadsActivity", "retry mDownload of " + options.download.title);

        HashMap<String, Object> contextData = new HashMap<String, Object>();
        contextData.put("content.title", options.download.title);
        contextData.put("content.contentId", options.download.contentId);

        AnalyticsTracker.trackActionWithData("download.retry", contextData);

        // The returned value selects the path: 1 shows the warning dialog, while 2 or any other
        // value retries at once.
        int netType = VuNativeHandler.getInstance().checkAvailableNetworkForDownloading();

        switch (netType)
        {
            case 1:
                // Opening the warning is tracked as a form start; the matching completion events
                // come from the OK and Settings handlers.
                AnalyticsTracker.trackActionWithData("form.start", AnalyticsTracker.mobileNetworkWarningState);

                AlertDialog.Builder builder = new AlertDialog.Builder(options.adapter.activity, R.style.AlertDialogStyle);
                builder.setTitle(R.string.dialog_title_no_wifi);
                builder.setMessage(R.string.dialog_content_mobile_network_warning);

                // RetryDialogConfirmListener reaches the download through this listener's options
                // field.
                builder.setNegativeButton(R.string.ok, new RetryDialogConfirmListener(this));

                // The Settings button only opens the settings screen, so the user has to choose
                // Retry again afterwards.
                builder.setNeutralButton(R.string.settings, new SettingsClickListener(this));

                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        Log.i("MyDownloadsActivity", "user canceled w/ back button ");
                    }
                });

                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();

                break;

            case 2:
            default:
                // The old entry is deleted with false before the same download object is started
                // again once that deletion has finished.
                VideoDownloadManager.getInstance().retryDownload(options.download);
                break;
        }

        // Returning true marks the menu click as handled.
        return true;
    }
}
