/*
 * Turns a TTML XML document into a TtmlSubtitle in one pass over pull-parser events: each start
 * tag becomes a TtmlNode attached to the innermost open node, while two stacks kept in step track
 * the open nodes and the region each inherits. Styles with an id are collected as global styles
 * and their references resolved only after the whole document is read; region elements are
 * gathered into a list. The frame, sub-frame and tick rates come from the tt element and live in
 * instance fields that parse resets and parseTime reads, so one instance must not decode two
 * documents at once.
 */
package com.google.android.exoplayer.text.ttml;

import android.graphics.Color;
import android.text.Layout;
import android.util.Xml;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.text.Subtitle;
import com.google.android.exoplayer.text.SubtitleParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decodes a TTML document into a TtmlSubtitle. Times are in microseconds and nest: a child's
 * begin and end count from its parent's begin. The region attribute is inherited; an element whose
 * smpte:backgroundImage names sub-sample N of its MP4 sample (urn:mpeg:14496-30:subs:N) is indexed
 * by N.
 */
public class TtmlDecoder implements SubtitleParser {
  /**
   * Groups: 1 hours, 2 minutes, 3 seconds, then either 4 a fraction with its dot or 5 frames with
   * optional 6 sub-frames; for example 00:01:02.5 gives 62.5 s.
   */
  private static final Pattern CLOCK_TIME =
      Pattern.compile("^([0-9][0-9]+):([0-9][0-9]):([0-9][0-9])(?:(\\.[0-9]+)|:([0-9][0-9])(?:\\.([0-9]+))?)?$");
  /**
   * A number and a unit: 1.5m is 90 s, and 50t at a tick rate of 25 is 2 s.
   */
  private static final Pattern OFFSET_TIME = Pattern.compile("^([0-9]+(?:\\.[0-9]+)?)(h|m|s|ms|f|t)$");
  private static final Pattern RGBA = Pattern.compile("^rgba?\\(([0-9]+),([0-9]+),([0-9]+)(?:,([0-9]+))?\\)$");
  private static final Pattern SUBSAMPLE = Pattern.compile("^urn:mpeg:14496-30:subs:([0-9]+)$");

  private double frameRate;
  private double subFrameRate;
  private double tickRate;

  @Override
  public boolean canParse(String mimeType) {
    return "application/ttml+xml".equals(mimeType);
  }

  @Override
  public Subtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException {
    // Reset per document, so rates from an earlier parse do not carry into one whose tt element
    // omits them.
    frameRate = 30;
    subFrameRate = 1;
    tickRate = 1;
    Map<String, TtmlStyle> globalStyles = new HashMap<>();
    // Resolution waits until the end, as a style may reference one declared after it.
    Map<TtmlStyle, String[]> styleReferences = new HashMap<>();
    List<TtmlNode> regions = new ArrayList<>();
    Deque<TtmlNode> nodes = new ArrayDeque<>();
    // Pushed and popped together with nodes; "" stands for no region because ArrayDeque rejects
    // null elements.
    Deque<String> regionIds = new ArrayDeque<>();
    TtmlNode root = null;
    try {
      XmlPullParser xpp = Xml.newPullParser();
      xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      xpp.setInput(inputStream, inputEncoding);
      for (int event = xpp.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xpp.next()) {
        if (event == XmlPullParser.START_TAG) {
          String tag = xpp.getName();
          TtmlNode parent = nodes.peek();
          if ("tt".equals(tag)) {
            // Rates are read before the tt element's own time attributes are parsed below.
            readRates(xpp);
          }
          long parentBegin = parent == null ? -1 : parent.beginTime;
          long parentEnd = parent == null ? -1 : parent.endTime;
          long begin = parentBegin;
          long end = parentEnd;
          String beginText = attribute(xpp, "begin");
          String endText = attribute(xpp, "end");
          String durText = attribute(xpp, "dur");
          // Child times count from the parent's begin, with a missing or unset parent begin taken
          // as 0: a parent beginning at 10 s with a child begin of 2s gives 12,000,000 us.
          long offset = Math.max(parentBegin, 0);
          if (beginText != null) {
            begin = offset + parseTime(beginText);
          }
          // end wins over dur; dur counts from the element's own begin, so begin 12 s with dur 3s
          // ends at 15 s.
          if (endText != null) {
            end = offset + parseTime(endText);
          } else if (durText != null) {
            end = Math.max(begin, 0) + parseTime(durText);
          }
          String region = attribute(xpp, "region");
          // Without its own region attribute an element takes the nearest ancestor's, from the top
          // of regionIds.
          if (region == null) {
            region = regionIds.isEmpty() || regionIds.peek().isEmpty() ? null : regionIds.peek();
          }
          TtmlStyle style = parseStyle(xpp);
          String styleAttribute = attribute(xpp, "style");
          String[] styleIds = styleAttribute == null ? null : styleAttribute.trim().split("\\s+");
          String origin = attribute(xpp, "origin");
          String extent = attribute(xpp, "extent");
          String id = attribute(xpp, "id");
          // String.valueOf turns a missing attribute into the text "null", which cannot match, so
          // only a sub-sample reference selects the indexed branch.
          Matcher image = SUBSAMPLE.matcher(String.valueOf(attribute(xpp, "backgroundImage")));
          TtmlNode node;
          // A style element without an id is not registered and falls through to the plain element
          // branch; a registered one's node carries no region or style itself.
          if ("style".equals(tag) && id != null) {
            TtmlStyle global = style != null ? style : new TtmlStyle();
            globalStyles.put(id, global);
            styleReferences.put(global, styleIds);
            node = TtmlNode.createElement(tag, begin, end, null, null, null, null, null);
          } else if ("region".equals(tag)) {
            // The region's style is resolved now, against only the global styles declared before
            // it.
            node = TtmlNode.createElementWithId(tag, id, begin, end, origin, extent,
                TtmlUtils.resolveStyle(style, styleIds, globalStyles), null);
            regions.add(node);
          } else if (image.matches()) {
            node = TtmlNode.createIndexedElement(tag, Integer.parseInt(image.group(1)), region, origin, extent,
                begin, end);
          } else {
            node = TtmlNode.createElement(tag, begin, end, region, origin, extent, style, styleIds);
          }
          if (parent != null) {
            parent.addChild(node);
          } else {
            root = node;
          }
          nodes.push(node);
          regionIds.push(region == null ? "" : region);
        } else if (event == XmlPullParser.TEXT && !nodes.isEmpty() && isInParagraph(nodes)) {
          nodes.peek().addChild(TtmlNode.createTextNode(xpp.getText()));
        } else if (event == XmlPullParser.END_TAG) {
          nodes.pop();
          regionIds.pop();
        }
      }
    } catch (XmlPullParserException | RuntimeException e) {
      throw new ParserException(e);
    }
    if (root == null || !"tt".equals(root.tag)) {
      throw new ParserException("No tt element");
    }
    // Each global style inherits from the ids in its own style attribute, in the order listed.
    for (Map.Entry<TtmlStyle, String[]> reference : styleReferences.entrySet()) {
      if (reference.getValue() != null) {
        for (String styleId : reference.getValue()) {
          reference.getKey().inheritFrom(globalStyles.get(styleId));
        }
      }
    }
    if (regions.isEmpty()) {
      // Without a layout, everything goes to one default region.
      regions.add(TtmlNode.createElementWithId("region", "", -1, -1, null, null, null, null));
    }
    return new TtmlSubtitle(root, globalStyles, regions, startTimeUs);
  }

  private static boolean isInParagraph(Deque<TtmlNode> nodes) {
    for (TtmlNode node : nodes) {
      if ("p".equals(node.tag)) {
        return true;
      }
    }
    return false;
  }

  /** The attribute with this local name, whatever its namespace. */
  private static String attribute(XmlPullParser xpp, String name) {
    for (int i = 0; i < xpp.getAttributeCount(); i++) {
      if (name.equals(xpp.getAttributeName(i))) {
        return xpp.getAttributeValue(i);
      }
    }
    return null;
  }

  private void readRates(XmlPullParser xpp) {
    String frameRateText = attribute(xpp, "frameRate");
    if (frameRateText != null) {
      frameRate = Double.parseDouble(frameRateText);
      // The multiplier holds a numerator and a denominator: frameRate 30 with 1000 1001 gives
      // about 29.97.
      String multiplier = attribute(xpp, "frameRateMultiplier");
      if (multiplier != null) {
        String[] parts = multiplier.trim().split("\\s+");
        frameRate = frameRate * Double.parseDouble(parts[0]) / Double.parseDouble(parts[1]);
      }
    }
    String subFrameRateText = attribute(xpp, "subFrameRate");
    if (subFrameRateText != null) {
      subFrameRate = Double.parseDouble(subFrameRateText);
    }
    String tickRateText = attribute(xpp, "tickRate");
    // An explicit tickRate wins; otherwise a tick is one sub-frame when a frame rate was given
    // (frameRate 25, subFrameRate 1 gives 25), else 1 per second.
    tickRate = tickRateText != null ? Double.parseDouble(tickRateText)
        : frameRateText != null ? frameRate * subFrameRate : 1;
  }

  /** A clock time (hh:mm:ss.fraction or hh:mm:ss:frames.subframes) or an offset time, in us. */
  private long parseTime(String text) throws ParserException {
    Matcher matcher = CLOCK_TIME.matcher(text.trim());
    if (matcher.matches()) {
      double seconds = Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
          + Long.parseLong(matcher.group(3));
      if (matcher.group(4) != null) {
        seconds += Double.parseDouble(matcher.group(4));
      }
      // Frames are divided by the frame rate and sub-frames by both rates: 00:00:01:15 at 30 fps
      // is 1.5 s.
      if (matcher.group(5) != null) {
        seconds += Long.parseLong(matcher.group(5)) / frameRate;
      }
      if (matcher.group(6) != null) {
        seconds += Long.parseLong(matcher.group(6)) / subFrameRate / frameRate;
      }
      return (long) (seconds * 1000000);
    }
    matcher = OFFSET_TIME.matcher(text.trim());
    if (matcher.matches()) {
      double value = Double.parseDouble(matcher.group(1));
      switch (matcher.group(2)) {
        case "h":
          value *= 3600;
          break;
        case "m":
          value *= 60;
          break;
        case "ms":
          value /= 1000;
          break;
        case "f":
          value /= frameRate;
          break;
        case "t":
          value /= tickRate;
          break;
        default:
          break;
      }
      return (long) (value * 1000000);
    }
    throw new ParserException("Malformed time expression: " + text);
  }

  /** The element's own tts: properties, or null when it has none. */
  private static TtmlStyle parseStyle(XmlPullParser xpp) {
    TtmlStyle style = null;
    for (int i = 0; i < xpp.getAttributeCount(); i++) {
      String value = xpp.getAttributeValue(i).trim();
      TtmlStyle s = style != null ? style : new TtmlStyle();
      switch (xpp.getAttributeName(i)) {
        case "color":
          s.color = parseColor(value);
          break;
        case "backgroundColor":
          s.backgroundColor = parseColor(value);
          break;
        case "fontFamily":
          s.fontFamily = value;
          break;
        case "fontSize":
          s.fontSize = value;
          break;
        case "fontWeight":
          // Any weight other than bold, and below any style other than italic, switches the flag
          // off.
          s.bold = "bold".equalsIgnoreCase(value) ? TtmlStyle.ON : TtmlStyle.OFF;
          break;
        case "fontStyle":
          s.italic = "italic".equalsIgnoreCase(value) ? TtmlStyle.ON : TtmlStyle.OFF;
          break;
        case "textDecoration":
          // The value may hold several keywords; when both forms appear the no- form wins, and
          // when neither does the earlier value stays.
          s.underline = value.contains("noUnderline") ? TtmlStyle.OFF
              : value.contains("underline") ? TtmlStyle.ON : s.underline;
          s.linethrough = value.contains("noLineThrough") ? TtmlStyle.OFF
              : value.contains("lineThrough") ? TtmlStyle.ON : s.linethrough;
          break;
        case "textAlign":
          // right or end align opposite, center centers, and anything else, such as left, start or
          // justify, is normal.
          s.textAlign = "center".equals(value) ? Layout.Alignment.ALIGN_CENTER
              : "right".equals(value) || "end".equals(value) ? Layout.Alignment.ALIGN_OPPOSITE
              : Layout.Alignment.ALIGN_NORMAL;
          break;
        // Skipping the assignment below means an element with only unrecognised attributes yields
        // null.
        default:
          continue;
      }
      style = s;
    }
    return style;
  }

  /** #rrggbb, #rrggbbaa (alpha last), rgb(), rgba() or a color name. */
  private static int parseColor(String value) {
    // Spaces are removed so rgb(255, 0, 0) matches the space-free pattern.
    String compact = value.replace(" ", "");
    Matcher matcher = RGBA.matcher(compact);
    if (matcher.matches()) {
      // Without a fourth component the color is opaque.
      int alpha = matcher.group(4) == null ? 255 : Integer.parseInt(matcher.group(4));
      return Color.argb(alpha, Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
          Integer.parseInt(matcher.group(3)));
    }
    if (compact.length() == 9 && compact.startsWith("#")) {
      long rgba = Long.parseLong(compact.substring(1), 16);
      // Moves alpha from the low byte to the high byte of ARGB: #FF000080 gives 0x80FF0000, red at
      // about half opacity.
      return (int) ((rgba >>> 8) | ((rgba & 0xFF) << 24));
    }
    // transparent is handled here; #rrggbb and color names go to Color.parseColor, which throws on
    // anything else.
    return "transparent".equalsIgnoreCase(compact) ? Color.TRANSPARENT : Color.parseColor(compact);
  }
}
