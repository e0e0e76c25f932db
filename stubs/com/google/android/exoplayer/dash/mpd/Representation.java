// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;

import com.google.android.exoplayer.chunk.Format;

public abstract class Representation {
  public final Format format;

  private Representation(Format format) {
    this.format = format;
  }

  /** A representation held in one file. */
  public static class SingleSegmentRepresentation extends Representation {
    public final Uri uri;

    public SingleSegmentRepresentation(Format format, Uri uri) {
      super(format);
      this.uri = uri;
    }
  }

  /** A representation split in segments (SegmentList or SegmentTemplate); not played by the stand-in. */
  public static class MultiSegmentRepresentation extends Representation {
    public final Uri baseUri;

    public MultiSegmentRepresentation(Format format, Uri baseUri) {
      super(format);
      this.baseUri = baseUri;
    }
  }
}
