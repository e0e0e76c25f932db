/*
 * Handles the mobile-network warning dialog being dismissed with back: it logs the cancel and
 * passes the task's stored arguments unchanged to vuHandler.updateDownload, not
 * downloadInBackground as OK does.
 */
package com.ralverio.video;

import android.content.DialogInterface;
import android.util.Log;

class CancelBackListener implements DialogInterface.OnCancelListener
{
  CancelBackListener( MobileWarningDialogTask dialogTask)
  {
    this.dialogTask = dialogTask;
  }

  @Override
  public void onCancel( DialogInterface dialog )
  {
    Log.i( "VUNativeHandler", "user canceled w/ back button ");
    dialogTask.vuHandler.updateDownload(dialogTask.url, dialogTask.sdContentId, dialogTask.title, dialogTask.subtitle, dialogTask.position, dialogTask.imageUrl, dialogTask.callbackId, dialogTask.authCode, dialogTask.clientId, dialogTask.tokenUrl);
  }

  final MobileWarningDialogTask dialogTask;
}
