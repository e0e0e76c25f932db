// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

/** A variant stream or a rendition (EXT-X-MEDIA) of a master playlist. */
public final class Variant implements FormatWrapper {
  public final String url;
  public final Format format;

  public Variant(String url, Format format) {
    this.url = url;
    this.format = format;
  }

  @Override
  public Format getFormat() {
    return format;
  }
}
