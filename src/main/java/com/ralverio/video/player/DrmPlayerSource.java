/*
 * Plays a Widevine-protected DASH stream by giving its DRM callback to CallbackPlayerSource, whose
 * constructor keeps only the context, user agent, URL and callback.
 */
package com.ralverio.video.player;

import android.content.Context;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.drm.MediaDrmCallback;

/** A Widevine-protected DASH stream without a content id. */
public class DrmPlayerSource extends CallbackPlayerSource {
  public DrmPlayerSource(Context context, String userAgent, String url, MediaDrmCallback drmCallback,
      AudioCapabilities audioCapabilities) {
    super(context, userAgent, url, null, 99, drmCallback, audioCapabilities);
  }
}
