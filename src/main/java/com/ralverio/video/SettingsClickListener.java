package com.ralverio.video;

import android.content.DialogInterface;
import android.content.Intent;

import com.ralverio.video.util.AnalyticsTracker;

/**
 * Opens settings from the warning without retrying; the user has to choose Retry again afterwards.
 */
class SettingsClickListener implements DialogInterface.OnClickListener
{
    final RetryMenuItemListener retryItem;

    SettingsClickListener(RetryMenuItemListener parent)
    {
        this.retryItem = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkSettingsState);

        Intent intent = new Intent(retryItem.options.adapter.activity, SettingsActivity.class);
        retryItem.options.adapter.activity.startActivity(intent);

    }
}
