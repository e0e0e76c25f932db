// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash.mpd;

import android.net.Uri;
import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses an MPD: periods, adaptation sets (type, language, role, accessibility, content
 * protection) and representations (format and URL, resolved against the BaseURLs above them).
 */
public class MediaPresentationDescriptionParser implements UriLoadable.Parser<MediaPresentationDescription> {
  private static final Pattern DURATION = Pattern.compile(
      "^(-)?P(?:([0-9]*)Y)?(?:([0-9]*)M)?(?:([0-9]*)D)?(?:T(?:([0-9]*)H)?(?:([0-9]*)M)?(?:([0-9.]*)S)?)?$");

  @Override
  public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream) throws IOException {
    try {
      XmlPullParser xpp = Xml.newPullParser();
      xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
      xpp.setInput(inputStream, null);
      if (xpp.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(xpp.getName())) {
        throw new ParserException("inputStream does not contain a valid media presentation description");
      }
      long duration = parseDuration(xpp.getAttributeValue(null, "mediaPresentationDuration"));
      String baseUrl = connectionUrl;
      List<Period> periods = new ArrayList<>();
      while (next(xpp, "MPD")) {
        if ("BaseURL".equals(xpp.getName())) {
          baseUrl = resolve(baseUrl, xpp.nextText());
        } else if ("Period".equals(xpp.getName())) {
          periods.add(parsePeriod(xpp, baseUrl));
        }
      }
      // The stub's description keeps only the duration and the periods. ExoPlayer's parser also
      // reads MPD attributes such as whether the presentation is dynamic and its availability
      // start time.
      return new MediaPresentationDescription(duration, periods);
    } catch (XmlPullParserException | RuntimeException e) {
      throw new ParserException(e);
    }
  }

  private Period parsePeriod(XmlPullParser xpp, String baseUrl) throws XmlPullParserException, IOException {
    String id = xpp.getAttributeValue(null, "id");
    long startMs = Math.max(0, parseDuration(xpp.getAttributeValue(null, "start")));
    List<AdaptationSet> adaptationSets = new ArrayList<>();
    while (next(xpp, "Period")) {
      if ("BaseURL".equals(xpp.getName())) {
        baseUrl = resolve(baseUrl, xpp.nextText());
      } else if ("AdaptationSet".equals(xpp.getName())) {
        adaptationSets.add(parseAdaptationSet(xpp, baseUrl, adaptationSets.size()));
      }
    }
    return new Period(id, startMs, adaptationSets);
  }

  private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, int index)
      throws XmlPullParserException, IOException {
    String idText = xpp.getAttributeValue(null, "id");
    int id = idText == null ? index : Integer.parseInt(idText);
    String contentType = xpp.getAttributeValue(null, "contentType");
    String mimeType = xpp.getAttributeValue(null, "mimeType");
    String codecs = xpp.getAttributeValue(null, "codecs");
    String language = xpp.getAttributeValue(null, "lang");
    String role = null;
    String accessibilityRole = null;
    int channels = -1;
    List<ContentProtection> contentProtections = new ArrayList<>();
    List<String[]> representationAttributes = new ArrayList<>();
    while (next(xpp, "AdaptationSet")) {
      switch (xpp.getName()) {
        case "BaseURL":
          baseUrl = resolve(baseUrl, xpp.nextText());
          break;
        case "Role":
          role = xpp.getAttributeValue(null, "value");
          break;
        case "Accessibility":
          accessibilityRole = xpp.getAttributeValue(null, "value");
          break;
        case "AudioChannelConfiguration":
          channels = parseInt(xpp.getAttributeValue(null, "value"));
          break;
        case "ContentProtection":
          contentProtections.add(parseContentProtection(xpp));
          break;
        case "Representation":
          representationAttributes.add(parseRepresentation(xpp));
          break;
        default:
          break;
      }
    }
    int type = parseType(contentType, mimeType, codecs);
    List<Representation> representations = new ArrayList<>();
    for (String[] attributes : representationAttributes) {
      // id, bandwidth, width, height, frameRate, audioSamplingRate, mimeType, codecs, channels, BaseURL, segmented
      String repMimeType = attributes[6] != null ? attributes[6] : mimeType;
      String repCodecs = attributes[7] != null ? attributes[7] : codecs;
      if (type == AdaptationSet.TYPE_UNKNOWN) {
        type = parseType(null, repMimeType, repCodecs);
      }
      Format format = new Format(attributes[0], repMimeType, parseInt(attributes[2]),
          parseInt(attributes[3]), parseFrameRate(attributes[4]),
          attributes[8] != null ? parseInt(attributes[8]) : channels, parseInt(attributes[5]),
          parseInt(attributes[1]), language, repCodecs, role, accessibilityRole);
      Uri uri = Uri.parse(attributes[9] != null ? resolve(baseUrl, attributes[9]) : baseUrl);
      representations.add(attributes[10] != null ? new Representation.MultiSegmentRepresentation(format, uri)
          : new Representation.SingleSegmentRepresentation(format, uri));
    }
    return new AdaptationSet(id, type, representations, contentProtections);
  }

  private String[] parseRepresentation(XmlPullParser xpp) throws XmlPullParserException, IOException {
    String[] attributes = new String[11];
    String[] names = {"id", "bandwidth", "width", "height", "frameRate", "audioSamplingRate", "mimeType", "codecs"};
    for (int i = 0; i < names.length; i++) {
      attributes[i] = xpp.getAttributeValue(null, names[i]);
    }
    while (next(xpp, "Representation")) {
      switch (xpp.getName()) {
        case "AudioChannelConfiguration":
          attributes[8] = xpp.getAttributeValue(null, "value");
          break;
        case "BaseURL":
          attributes[9] = xpp.nextText().trim();
          break;
        case "SegmentList":
        case "SegmentTemplate":
          attributes[10] = xpp.getName();
          break;
        default:
          break;
      }
    }
    return attributes;
  }

  private ContentProtection parseContentProtection(XmlPullParser xpp) throws XmlPullParserException, IOException {
    String schemeIdUri = xpp.getAttributeValue(null, "schemeIdUri");
    UUID uuid = null;
    if (schemeIdUri != null && schemeIdUri.toLowerCase().startsWith("urn:uuid:")) {
      uuid = UUID.fromString(schemeIdUri.substring(9));
    }
    byte[] data = null;
    String licenseUrl = null;
    while (next(xpp, "ContentProtection")) {
      if ("pssh".equals(xpp.getName())) {
        data = Base64.decode(xpp.nextText().trim(), Base64.DEFAULT);
      } else if ("laurl".equalsIgnoreCase(xpp.getName())) {
        licenseUrl = xpp.getAttributeValue(null, "licenseUrl");
        if (licenseUrl == null) {
          licenseUrl = xpp.nextText().trim();
        }
      }
    }
    return new ContentProtection(schemeIdUri, uuid, data, licenseUrl);
  }

  private static int parseType(String contentType, String mimeType, String codecs) {
    String type = contentType != null ? contentType : mimeType != null ? mimeType : "";
    if (type.startsWith("video")) {
      return AdaptationSet.TYPE_VIDEO;
    } else if (type.startsWith("audio")) {
      return AdaptationSet.TYPE_AUDIO;
    } else if (type.startsWith("text") || "application/ttml+xml".equals(type)
        || (codecs != null && (codecs.startsWith("stpp") || codecs.startsWith("wvtt")))) {
      return AdaptationSet.TYPE_TEXT;
    }
    return AdaptationSet.TYPE_UNKNOWN;
  }

  /** Moves to the next start tag inside the element named parent; false at its end tag. */
  private static boolean next(XmlPullParser xpp, String parent) throws XmlPullParserException, IOException {
    while (true) {
      int event = xpp.next();
      if (event == XmlPullParser.START_TAG) {
        return true;
      } else if (event == XmlPullParser.END_DOCUMENT
          || (event == XmlPullParser.END_TAG && parent.equals(xpp.getName()))) {
        return false;
      }
    }
  }

  private static String resolve(String base, String reference) {
    reference = reference.trim();
    try {
      return base == null ? reference : new URI(base).resolve(new URI(reference)).toString();
    } catch (Exception e) {
      return reference;
    }
  }

  private static int parseInt(String value) {
    return value == null ? -1 : Integer.parseInt(value);
  }

  private static float parseFrameRate(String value) {
    if (value == null) {
      return -1;
    }
    int slash = value.indexOf('/');
    return slash < 0 ? Float.parseFloat(value)
        : Float.parseFloat(value.substring(0, slash)) / Float.parseFloat(value.substring(slash + 1));
  }

  /** An xs:duration in milliseconds, or -1 when absent. */
  static long parseDuration(String value) {
    if (value == null) {
      return -1;
    }
    Matcher matcher = DURATION.matcher(value.trim());
    if (!matcher.matches()) {
      return -1;
    }
    double seconds = 0;
    double[] unit = {365 * 86400, 30 * 86400, 86400, 3600, 60, 1};
    for (int i = 0; i < unit.length; i++) {
      String part = matcher.group(i + 2);
      if (part != null && !part.isEmpty()) {
        seconds += Double.parseDouble(part) * unit[i];
      }
    }
    long ms = (long) (seconds * 1000);
    return matcher.group(1) != null ? -ms : ms;
  }
}
