// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class MediaPresentationDescription {
  /** Milliseconds, or -1 when unknown. */
  public final long duration;
  public final List<Period> periods;

  public MediaPresentationDescription(long duration, List<Period> periods) {
    this.duration = duration;
    this.periods = periods;
  }
}
