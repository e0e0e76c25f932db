package com.ralverio.video;

import android.content.DialogInterface;

import com.ralverio.video.util.AnalyticsTracker;

/**
 * OK is the only one of the three paths that continues with downloadInBackground. The choice is
 * recorded with mobileNetworkWarningOkState first.
 */
class OkClickListener implements DialogInterface.OnClickListener
{
  OkClickListener(MobileWarningDialogTask dialogTask)
  {
    this.dialogTask = dialogTask;
  }

  @Override
  public void onClick(DialogInterface dialog, int idx)
  {
    //Send an Analytics tracker event
    AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkWarningOkState);

    dialogTask.vuHandler.downloadInBackground(dialogTask.url, dialogTask.sdContentId, dialogTask.title, dialogTask.subtitle, dialogTask.position, dialogTask.imageUrl, dialogTask.callbackId, dialogTask.authCode, dialogTask.clientId, dialogTask.tokenUrl);
  }

  final MobileWarningDialogTask dialogTask;
}
