package com.ralverio.video;

import com.ralverio.video.util.AnalyticsTracker;

/**
 * Shows the mobile-network warning for a download. It holds every download argument so that each
 * listener can pass them on unchanged. OK continues with downloadInBackground, while Settings and
 * back-cancel go to updateDownload.
 */
class MobileWarningDialogTask implements Runnable
{
  /**
   * clientId is stored as deviceId and tokenUrl as token, and the listeners pass them in those
   * positions.
   */
  MobileWarningDialogTask( VuNativeHandler vuHandler, final String url, final String sdContentId, final String gTitle, final String gSubTitle, final long position, final String gImage, final String callbackId, final String authCode, final String clientId, final String tokenUrl )
  {
    this.vuHandler  = vuHandler;

    this.url        = url;
    this.sdContentId = sdContentId;
    this.title      = gTitle;
    this.subtitle   = gSubTitle;
    this.position   = position;
    this.imageUrl   = gImage;
    this.callbackId = callbackId;
    this.authCode   = authCode;
    this.deviceId   = clientId;
    this.token      = tokenUrl;
  }

  @Override
  public void run()
  {
    AnalyticsTracker.trackActionWithData("form.start", AnalyticsTracker.mobileNetworkWarningState);

    androidx.appcompat.app.c_2.a_2 builder = new androidx.appcompat.app.c_2.a_2( vuHandler.activity, R.style.AlertDialogStyle );

    builder.r( R.string.dialog_title_no_wifi );
    builder.h( R.string.dialog_content_mobile_network_warning );
    builder.j( R.string.ok,       new OkClickListener(this) );
    builder.k( R.string.settings, new SettingsClickListener(this) );
    builder.l(new CancelBackListener(this));

    builder.f( android.R.drawable.ic_dialog_alert );

    builder.u();
  }

  final String url;
  final String sdContentId;
  final String title;
  final String subtitle;
  final long position;
  final String imageUrl;
  final String callbackId;
  final String authCode;
  final String deviceId;
  final String token;
  final VuNativeHandler vuHandler;
}
