/*
 * Holds the arguments of a pending download and, when run, shows a dialog warning that the device
 * is on a mobile network. The OK button, back key and Settings button each get a listener holding
 * this task: OK calls vuHandler.downloadInBackground, back calls vuHandler.updateDownload, and
 * Settings goes to SettingsClickListener.
 */
package com.ralverio.video;

import com.ralverio.video.util.AnalyticsTracker;

class MobileWarningDialogTask implements Runnable
{
  MobileWarningDialogTask( VuNativeHandler vuHandler, final String url, final String sdContentId, final String title, final String subtitle, final long position, final String imageUrl, final String callbackId, final String authCode, final String clientId, final String tokenUrl )
  {
    this.vuHandler  = vuHandler;

    this.url        = url;
    this.sdContentId = sdContentId;
    this.title      = title;
    this.subtitle   = subtitle;
    this.position   = position;
    this.imageUrl   = imageUrl;
    this.callbackId = callbackId;
    this.authCode   = authCode;
    this.clientId   = clientId;
    this.tokenUrl   = tokenUrl;
  }

  @Override
  public void run()
  {
    // Records the form start before the dialog exists. Android dialogs must be shown on the UI
    // thread, so this task has to run there.
    AnalyticsTracker.trackActionWithData("form.start", AnalyticsTracker.mobileNetworkWarningState);

    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder( vuHandler.activity, R.style.AlertDialogStyle );

    builder.setTitle( R.string.dialog_title_no_wifi );
    builder.setMessage( R.string.dialog_content_mobile_network_warning );
    builder.setNegativeButton( R.string.ok,       new OkClickListener(this) );
    builder.setNeutralButton( R.string.settings, new SettingsClickListener(this) );
    builder.setOnCancelListener(new CancelBackListener(this));

    builder.setIcon( android.R.drawable.ic_dialog_alert );

    builder.show();
  }

  final String url;
  final String sdContentId;
  final String title;
  final String subtitle;
  final long position;
  final String imageUrl;
  final String callbackId;
  final String authCode;
  final String clientId;
  final String tokenUrl;
  final VuNativeHandler vuHandler;
}
