// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public class AdaptationSet {
  public static final int TYPE_UNKNOWN = -1;
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_TEXT = 2;

  public final int id;
  public final int type;
  public final List<Representation> representations;
  public final List<ContentProtection> contentProtections;

  public AdaptationSet(int id, int type, List<Representation> representations,
      List<ContentProtection> contentProtections) {
    this.id = id;
    this.type = type;
    this.representations = representations;
    this.contentProtections = contentProtections;
  }
}
