// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.drm.DrmSessionManager;

/** Decoding is not rebuilt: this base only opens the DRM session for protected media. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
  private final DrmSessionManager drmSessionManager;

  protected MediaCodecTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager) {
    super(source);
    this.drmSessionManager = drmSessionManager;
  }

  @Override
  protected void onPrepared() throws ExoPlaybackException {
    if (drmSessionManager != null && drmSessionManager.getState() != DrmSessionManager.STATE_OPENED_WITH_KEYS) {
      drmSessionManager.open(source.getDrmInitData());
      if (drmSessionManager.getState() == DrmSessionManager.STATE_ERROR) {
        throw new ExoPlaybackException(drmSessionManager.getError());
      }
    }
  }
}
