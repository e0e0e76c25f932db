// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

public final class HlsMediaPlaylist extends HlsPlaylist {
  public final int segmentCount;
  /** Sum of the segment durations. */
  public final long durationUs;
  public final boolean live;

  public HlsMediaPlaylist(String baseUri, int segmentCount, long durationUs, boolean live) {
    super(baseUri);
    this.segmentCount = segmentCount;
    this.durationUs = durationUs;
    this.live = live;
  }
}
