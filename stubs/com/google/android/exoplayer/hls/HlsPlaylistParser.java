// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses a master playlist (variants with their formats, renditions) or a media playlist. */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {
  private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

  @Override
  public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
    String line = reader.readLine();
    if (line == null || !line.trim().startsWith("#EXTM3U")) {
      throw new ParserException("Input does not start with the #EXTM3U header");
    }
    List<Variant> variants = new ArrayList<>();
    List<Variant> renditions = new ArrayList<>();
    String streamInf = null;
    List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
    double seconds = 0;
    double segmentSeconds = 0;
    boolean ended = false;
    boolean master = false;
    // Only the STREAM-INF, MEDIA, EXTINF and ENDLIST tags are read in this stub; tags such as
    // EXT-X-KEY, EXT-X-MEDIA-SEQUENCE, EXT-X-TARGETDURATION, EXT-X-BYTERANGE and
    // EXT-X-DISCONTINUITY are skipped, while the library's parser reads them.
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.startsWith("#EXT-X-STREAM-INF:")) {
        master = true;
        streamInf = line;
      } else if (line.startsWith("#EXT-X-MEDIA:")) {
        master = true;
        renditions.add(parseRendition(line, renditions.size()));
      } else if (line.startsWith("#EXTINF:")) {
        String value = line.substring(8);
        int comma = value.indexOf(',');
        segmentSeconds = Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
      } else if (line.startsWith("#EXT-X-ENDLIST")) {
        ended = true;
      } else if (!line.isEmpty() && !line.startsWith("#")) {
        if (streamInf != null) {
          variants.add(new Variant(line, parseVariantFormat(streamInf, variants.size())));
          streamInf = null;
        } else {
          segments.add(new HlsMediaPlaylist.Segment(line, (long) (seconds * 1000000)));
          seconds += segmentSeconds;
        }
      }
    }
    if (master) {
      return new HlsMasterPlaylist(connectionUrl, variants, renditions);
    }
    return new HlsMediaPlaylist(connectionUrl, segments, (long) (seconds * 1000000), !ended);
  }

  private static Format parseVariantFormat(String line, int index) {
    String resolution = attribute(line, "RESOLUTION");
    int width = -1;
    int height = -1;
    if (resolution != null && resolution.contains("x")) {
      width = Integer.parseInt(resolution.substring(0, resolution.indexOf('x')));
      height = Integer.parseInt(resolution.substring(resolution.indexOf('x') + 1));
    }
    String frameRate = attribute(line, "FRAME-RATE");
    String bandwidth = attribute(line, "BANDWIDTH");
    return new Format(Integer.toString(index), "video/avc", width, height,
        frameRate == null ? -1 : Float.parseFloat(frameRate), -1, -1,
        bandwidth == null ? -1 : Integer.parseInt(bandwidth), null, attribute(line, "CODECS"), null, null);
  }

  private static Variant parseRendition(String line, int index) {
    String type = attribute(line, "TYPE");
    String mimeType = "AUDIO".equals(type) ? "audio/mp4a-latm"
        : "CLOSED-CAPTIONS".equals(type) ? "application/eia-608" : "text/vtt";
    String channels = attribute(line, "CHANNELS");
    String role = "YES".equals(attribute(line, "DEFAULT")) ? "main" : null;
    Format format = new Format(attribute(line, "NAME") != null ? attribute(line, "NAME") : Integer.toString(index),
        mimeType, -1, -1, -1, channels == null ? -1 : Integer.parseInt(channels.split("/")[0]), -1, -1,
        attribute(line, "LANGUAGE"), null, role, null);
    return new Variant(attribute(line, "URI"), format);
  }

  private static String attribute(String line, String name) {
    Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
    while (matcher.find()) {
      if (matcher.group(1).equals(name)) {
        String value = matcher.group(2);
        return value.startsWith("\"") ? value.substring(1, value.length() - 1) : value;
      }
    }
    return null;
  }
}
