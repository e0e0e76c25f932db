package com.ralverio.video;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralverio.video.util.AnalyticsTracker;

/**
 * Opens settings from the warning without retrying; the user has to choose Retry again afterwards.
 * From the download warning it records the settings choice, opens settings through the activity,
 * then passes the same arguments to updateDownload.
 */
class SettingsClickListener implements DialogInterface.OnClickListener
{
    final RetryMenuItemListener retryItem;
    final MobileWarningDialogTask dialogTask;

    SettingsClickListener(RetryMenuItemListener parent)
    {
        this.retryItem = parent;
        this.dialogTask = null;
    }

    SettingsClickListener( MobileWarningDialogTask dialogTask)
    {
        this.retryItem = null;
        this.dialogTask = dialogTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkSettingsState);

        if (dialogTask != null)
        {
            dialogTask.vuHandler.activity.openSettings();

            dialogTask.vuHandler.updateDownload(dialogTask.url, dialogTask.sdContentId, dialogTask.title, dialogTask.subtitle, dialogTask.position, dialogTask.imageUrl, dialogTask.callbackId, dialogTask.authCode, dialogTask.clientId, dialogTask.tokenUrl);
            return;
        }

        Intent intent = new Intent(retryItem.options.adapter.activity, SettingsActivity.class);
        retryItem.options.adapter.activity.startActivity(intent);

    }
}
