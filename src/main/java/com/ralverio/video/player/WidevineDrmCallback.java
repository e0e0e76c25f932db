/*
 * Carries out MediaDrm provisioning and license requests as HTTP POSTs through HttpUtil.
 * Provisioning sends the signed request in the URL query with no body. Key requests post the
 * request data to the URL the DRM request names, falling back to a proxy URL built from the video
 * id.
 */
package com.ralverio.video.player;

import android.annotation.TargetApi;
import android.media.MediaDrm;
import android.text.TextUtils;

import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.IOException;
import java.util.UUID;

/**
 * The MediaDrm classes used here require API level 18.
 */
@TargetApi(18)
public class WidevineDrmCallback implements MediaDrmCallback {
  private final String proxyUrl;

  public WidevineDrmCallback(String videoId) {
    // The video id is appended to the query string as given.
    proxyUrl = "http://wv-staging-proxy.appspot.com/proxy?provider=YouTube&video_id=" + videoId;
  }

  @Override
  public byte[] executeProvisionRequest(UUID uuid, MediaDrm.ProvisionRequest request) throws IOException {
    // The provisioning data is turned into a string with the default charset and appended after
    // "&signedRequest=" to the default URL.
    String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
    return HttpUtil.post(url, null, null);
  }

  @Override
  public byte[] executeKeyRequest(UUID uuid, MediaDrm.KeyRequest request) throws IOException {
    String url = request.getDefaultUrl();
    // A null or empty default URL falls back to proxyUrl.
    if (TextUtils.isEmpty(url)) {
      url = proxyUrl;
    }
    return HttpUtil.post(url, request.getData(), null);
  }

}
