package com.ralverio.video;

import android.content.DialogInterface;

import com.ralverio.video.util.AnalyticsTracker;

/**
 * Records the settings choice, opens settings through the activity, then passes the same arguments
 * to updateDownload.
 */
class SettingsClickListener implements DialogInterface.OnClickListener
{
  SettingsClickListener( MobileWarningDialogTask dialogTask)
  {
    this.dialogTask = dialogTask;
  }

  @Override
  public void onClick(DialogInterface dialog, int idx)
  {
    //Send an Analytics tracker event
    AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkSettingsState);

    dialogTask.vuHandler.activity.openSettings();

    dialogTask.vuHandler.updateDownload(dialogTask.url, dialogTask.sdContentId, dialogTask.title, dialogTask.subtitle, dialogTask.position, dialogTask.imageUrl, dialogTask.callbackId, dialogTask.authCode, dialogTask.deviceId, dialogTask.token);
  }

  final MobileWarningDialogTask dialogTask;
}
