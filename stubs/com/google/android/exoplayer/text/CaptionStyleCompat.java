// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.accessibility.CaptioningManager;

/** The user's caption style: text, background and window colours, edge and typeface. */
public final class CaptionStyleCompat {
  public static final int EDGE_TYPE_NONE = 0;

  public static final CaptionStyleCompat DEFAULT = new CaptionStyleCompat(Color.WHITE, Color.BLACK,
      Color.TRANSPARENT, EDGE_TYPE_NONE, Color.WHITE, null);

  public final int foregroundColor;
  public final int backgroundColor;
  public final int windowColor;
  public final int edgeType;
  public final int edgeColor;
  public final Typeface typeface;

  public CaptionStyleCompat(int foregroundColor, int backgroundColor, int windowColor, int edgeType,
      int edgeColor, Typeface typeface) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.windowColor = windowColor;
    this.edgeType = edgeType;
    this.edgeColor = edgeColor;
    this.typeface = typeface;
  }

  public static CaptionStyleCompat createFromCaptionStyle(CaptioningManager.CaptionStyle style) {
    return new CaptionStyleCompat(style.foregroundColor, style.backgroundColor, style.windowColor,
        style.edgeType, style.edgeColor, style.getTypeface());
  }
}
