// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
  public interface EventListener {
  }

  public MediaCodecAudioTrackRenderer(SampleSource source) {
    this(source, null, true, null, null);
  }

  public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
    super(source, drmSessionManager);
  }

  @Override
  protected boolean handlesTrack(Format format) {
    return format.mimeType != null && format.mimeType.startsWith("audio/");
  }
}
