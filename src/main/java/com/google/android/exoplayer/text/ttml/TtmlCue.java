/*
 * A Cue that carries TTML origin, text size and extent as parsed CSS lengths, and passes sentinel
 * MIN_VALUE values for the base Cue's position fields. Its getters resolve these lengths against
 * sizes the caller supplies. A pixel length is first divided by one size and then multiplied by
 * another.
 */
package com.google.android.exoplayer.text.ttml;

import android.text.Layout;

import com.google.android.exoplayer.text.Cue;

public final class TtmlCue extends Cue {
  private CssLength.CssLengthPair origin;
  private CssLength textSize;
  private CssLength.CssLengthPair extent;

  public TtmlCue(String originPairStyle, String textSizeStyle, String extentPairStyle, CharSequence text) {
    super(text, Layout.Alignment.ALIGN_NORMAL, Float.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Float.MIN_VALUE, 0, Float.MIN_VALUE);
    origin = new CssLength.CssLengthPair(originPairStyle);
    textSize = new CssLength(textSizeStyle);
    extent = new CssLength.CssLengthPair(extentPairStyle);
  }

  /**
   * For origin "0px 100px" with bmHeight 200 and height 400, this gives 100 / 200 * 400 = 200. For
   * "10% 80%" it gives 0.8, and an unspecified origin gives Float.MIN_VALUE.
   */
  public float getOriginY(float bmHeight, float height) {
    CssLength vertical = origin.vertical;
    float originY = vertical.toFraction(bmHeight);
    if ('p' == vertical.getUnit()) {
      originY = originY * height;
    }
    return originY;
  }
  
  // 1 when the vertical origin is given in cells, else 0
  public int getLineType() {
    boolean isCellLine = false;
    CssLength vertical = origin.vertical;
    if ('c' == vertical.getUnit())
     isCellLine = true;
    return (isCellLine ? 1 : 0);
  }
  
  /**
   * width is unboxed only for px units, and there a null value throws NullPointerException.
   */
  public float getOriginX(float bmWidth, Float width) {
    CssLength horizontal = origin.horizontal;
    float pixels = horizontal.toFraction(bmWidth);
    if ('p' == horizontal.getUnit()) {
      pixels = pixels * width;
    }
    return pixels;
  }
  
  /**
   * The extent getters return the raw number with no unit applied, so "80% 10%" gives width 80 and
   * height 10. An unspecified extent gives Float.MIN_VALUE.
   */
  public float getExtentHeight() {
    CssLength vertical = extent.vertical;
    float value = vertical.getValue();
    return value;
  }
  
  public float getExtentWidth() {
    CssLength horizontal = extent.horizontal;
    float value = horizontal.getValue();
    return value;
  }
  
  /**
   * height is unboxed when it is passed to resolveLength, so a null height throws
   * NullPointerException whatever the unit.
   */
  public float getTextSize(float bmHeight, Float height) {
    return resolveLength(textSize, bmHeight, height);
  }
  
  // Pixel lengths are scaled back by the given factor after being turned into a fraction
  private float resolveLength(CssLength length, float bmHeight, float height) {
    float pixels = length.toFraction(bmHeight);
    if ('p' == length.getUnit())
     pixels = pixels * height;
    return pixels;
  }
  
}
