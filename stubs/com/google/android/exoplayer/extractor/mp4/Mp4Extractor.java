// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.Extractor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Recognises an MP4 (ftyp) and walks its boxes for the movie duration (mvhd) and each track's
 * handler (hdlr), size (tkhd) and language (mdhd). Samples are not read.
 */
public final class Mp4Extractor implements Extractor {
  private final List<Format> formats = new ArrayList<>();
  private long durationUs = C.UNKNOWN_TIME_US;
  private int width;
  private int height;
  private String language;

  @Override
  public boolean sniff(byte[] head, int length) {
    return length >= 8 && head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p';
  }

  /**
   * Only the headers are walked here; the library's extractor goes on to read samples and hand
   * them to track outputs.
   */
  @Override
  public void read(InputStream input) throws IOException {
    formats.clear();
    DataInputStream in = new DataInputStream(input);
    try {
      readBoxes(in, Long.MAX_VALUE);
    } catch (EOFException e) {
      // The top-level boxes run to the end of the file.
    }
    if (formats.isEmpty()) {
      throw new ParserException("No tracks in MP4");
    }
  }

  private void readBoxes(DataInputStream in, long remaining) throws IOException {
    while (remaining >= 8) {
      long size = in.readInt() & 0xFFFFFFFFL;
      String type = fourCc(in.readInt());
      long header = 8;
      if (size == 1) {
        size = in.readLong();
        header = 16;
      } else if (size == 0) {
        size = remaining;
      }
      long body = size - header;
      switch (type) {
        case "moov":
        case "mdia":
          readBoxes(in, body);
          break;
        case "trak":
          width = 0;
          height = 0;
          language = null;
          readBoxes(in, body);
          break;
        case "mvhd":
        case "mdhd":
          readTimeBox(in, type, body);
          break;
        case "tkhd":
          skip(in, body - 8);
          width = in.readInt() >> 16;
          height = in.readInt() >> 16;
          break;
        case "hdlr":
          in.readLong();
          String handler = fourCc(in.readInt());
          skip(in, body - 12);
          addTrack(handler);
          break;
        default:
          skip(in, body);
          break;
      }
      remaining -= size;
    }
  }

  private void readTimeBox(DataInputStream in, String type, long body) throws IOException {
    int version = in.readInt() >>> 24;
    skip(in, version == 1 ? 16 : 8);
    long timescale = in.readInt() & 0xFFFFFFFFL;
    long duration = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
    long read = version == 1 ? 32 : 20;
    if ("mvhd".equals(type)) {
      durationUs = timescale == 0 ? C.UNKNOWN_TIME_US : duration * 1000000 / timescale;
    } else {
      int packed = in.readUnsignedShort();
      read += 2;
      language = new String(new char[] {(char) (((packed >> 10) & 0x1F) + 0x60),
          (char) (((packed >> 5) & 0x1F) + 0x60), (char) ((packed & 0x1F) + 0x60)});
    }
    skip(in, body - read);
  }

  /**
   * In this stub only "vide" and "soun" handlers yield a track, with the container MIME types
   * video/mp4 and audio/mp4, whereas the library's extractor also takes text tracks and reads each
   * codec's MIME type from the sample description (stsd).
   */
  private void addTrack(String handler) {
    String id = Integer.toString(formats.size());
    if ("vide".equals(handler)) {
      formats.add(new Format(id, "video/mp4", width, height, -1, -1, -1, -1, null, null, null, null));
    } else if ("soun".equals(handler)) {
      formats.add(new Format(id, "audio/mp4", -1, -1, -1, -1, -1, -1, language, null, null, null));
    }
  }

  private static String fourCc(int value) {
    return new String(new char[] {(char) (value >>> 24), (char) ((value >> 16) & 0xFF),
        (char) ((value >> 8) & 0xFF), (char) (value & 0xFF)});
  }

  private static void skip(DataInputStream in, long count) throws IOException {
    while (count > 0) {
      long skipped = in.skip(count);
      if (skipped <= 0) {
        in.readByte();
        skipped = 1;
      }
      count -= skipped;
    }
  }

  @Override
  public int getTrackCount() {
    return formats.size();
  }

  @Override
  public Format getFormat(int track) {
    return formats.get(track);
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }
}
