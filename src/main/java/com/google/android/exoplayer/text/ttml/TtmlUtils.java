/*
 * Helpers the TTML nodes share for turning source text and styles into styled Android text:
 * collapsing white space, merging a node's style with its referenced global styles, turning a
 * style into spans over a range, and closing a paragraph.
 */
package com.google.android.exoplayer.text.ttml;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.UnderlineSpan;

import java.util.Map;

final class TtmlUtils {
  private TtmlUtils() {
  }

  /** Line breaks in the source become spaces and runs of white space one space. */
  static String normalizeText(String text) {
    // Order matters: CRLF becomes LF, spaces around each LF are dropped, each LF becomes a space,
    // then runs of space, tab, vertical tab, form feed or CR collapse, so a, space, CRLF, two
    // spaces, b becomes "a b".
    return text.replaceAll("\r\n", "\n").replaceAll(" *\n *", "\n").replaceAll("\n", " ")
        .replaceAll("[ \t\\x0B\f\r]+", " ");
  }

  /**
   * A new style of the node's own properties, filled from its referenced styles (a later
   * reference before an earlier one); null when it has neither.
   */
  static TtmlStyle resolveStyle(TtmlStyle style, String[] styleIds, Map<String, TtmlStyle> globalStyles) {
    if (style == null && (styleIds == null || styleIds.length == 0)) {
      return null;
    }
    // Copies the node's own values into a fresh style, so merging never changes the node's style,
    // and those values win over every reference.
    TtmlStyle resolved = new TtmlStyle().inheritFrom(style);
    if (styleIds != null) {
      // inheritFrom only fills unset fields, so walking backwards lets the last id win: with ids
      // {s1, s2} both setting color, s2's color is kept; an id missing from the map gives null and
      // changes nothing.
      for (int i = styleIds.length - 1; i >= 0; i--) {
        resolved.inheritFrom(globalStyles.get(styleIds[i]));
      }
    }
    return resolved;
  }

  static void applyStyle(SpannableStringBuilder builder, int start, int end, TtmlStyle style) {
    int flags = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    if (style.color != null) {
      builder.setSpan(new ForegroundColorSpan(style.color), start, end, flags);
    }
    if (style.backgroundColor != null) {
      builder.setSpan(new BackgroundColorSpan(style.backgroundColor), start, end, flags);
    }
    // OFF and UNSPECIFIED add nothing; bold and italic together give one StyleSpan of BOLD|ITALIC.
    int typeface = (style.bold == TtmlStyle.ON ? Typeface.BOLD : 0)
        | (style.italic == TtmlStyle.ON ? Typeface.ITALIC : 0);
    if (typeface != 0) {
      builder.setSpan(new StyleSpan(typeface), start, end, flags);
    }
    if (style.underline == TtmlStyle.ON) {
      builder.setSpan(new UnderlineSpan(), start, end, flags);
    }
    if (style.linethrough == TtmlStyle.ON) {
      builder.setSpan(new StrikethroughSpan(), start, end, flags);
    }
    if (style.fontFamily != null) {
      builder.setSpan(new TypefaceSpan(style.fontFamily), start, end, flags);
    }
    if (style.textAlign != null) {
      builder.setSpan(new AlignmentSpan.Standard(style.textAlign), start, end, flags);
    }
    if (style.fontSize != null) {
      CssLength size = new CssLength(style.fontSize);
      // A unit other than 'p', 'e' or '%' adds no size span.
      if (size.getUnit() == 'p') {
        builder.setSpan(new AbsoluteSizeSpan((int) size.getValue()), start, end, flags);
      } else if (size.getUnit() == 'e' || size.getUnit() == '%') {
        builder.setSpan(new RelativeSizeSpan(size.toFraction(1)), start, end, flags);
      }
    }
  }

  /** Ends a paragraph: drops trailing spaces and breaks the line once. */
  static void normalizeParagraph(SpannableStringBuilder builder) {
    int end = builder.length();
    while (end > 0 && builder.charAt(end - 1) == ' ') {
      end--;
    }
    builder.delete(end, builder.length());
    // An empty or all-space builder ends empty with no newline, so no blank line is added; "Hi"
    // followed by two spaces becomes "Hi" and one newline.
    if (end > 0 && builder.charAt(end - 1) != '\n') {
      builder.append('\n');
    }
  }
}
