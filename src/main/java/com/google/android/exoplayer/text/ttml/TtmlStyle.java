package com.google.android.exoplayer.text.ttml;

import android.text.Layout;

/**
 * Style properties from tts: attributes. Unset values stay null (or UNSPECIFIED) so that a style
 * can take them from another one with inheritFrom.
 */
final class TtmlStyle {
  static final int UNSPECIFIED = -1;
  static final int OFF = 0;
  static final int ON = 1;

  String fontFamily;
  Integer color;
  Integer backgroundColor;
  String fontSize;
  int bold = UNSPECIFIED;
  int italic = UNSPECIFIED;
  int underline = UNSPECIFIED;
  int linethrough = UNSPECIFIED;
  Layout.Alignment textAlign;

  /** Fills every unset property from parent; a null parent changes nothing. */
  TtmlStyle inheritFrom(TtmlStyle parent) {
    if (parent == null) {
      return this;
    }
    fontFamily = fontFamily != null ? fontFamily : parent.fontFamily;
    color = color != null ? color : parent.color;
    backgroundColor = backgroundColor != null ? backgroundColor : parent.backgroundColor;
    fontSize = fontSize != null ? fontSize : parent.fontSize;
    bold = bold != UNSPECIFIED ? bold : parent.bold;
    italic = italic != UNSPECIFIED ? italic : parent.italic;
    underline = underline != UNSPECIFIED ? underline : parent.underline;
    linethrough = linethrough != UNSPECIFIED ? linethrough : parent.linethrough;
    textAlign = textAlign != null ? textAlign : parent.textAlign;
    return this;
  }
}
