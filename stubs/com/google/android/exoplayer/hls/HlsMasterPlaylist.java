// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {
  public final List<Variant> variants;
  /** Renditions of TYPE=AUDIO, SUBTITLES and CLOSED-CAPTIONS, in playlist order. */
  public final List<Variant> renditions;

  public HlsMasterPlaylist(String baseUri, List<Variant> variants, List<Variant> renditions) {
    super(baseUri);
    this.variants = variants;
    this.renditions = renditions;
  }
}
