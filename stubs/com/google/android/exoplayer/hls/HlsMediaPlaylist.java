// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMediaPlaylist extends HlsPlaylist {
  public static final class Segment {
    public final String url;
    public final long startTimeUs;

    public Segment(String url, long startTimeUs) {
      this.url = url;
      this.startTimeUs = startTimeUs;
    }
  }

  public final List<Segment> segments;
  /** Sum of the segment durations. */
  public final long durationUs;
  public final boolean live;

  public HlsMediaPlaylist(String baseUri, List<Segment> segments, long durationUs, boolean live) {
    super(baseUri);
    this.segments = segments;
    this.durationUs = durationUs;
    this.live = live;
  }
}
