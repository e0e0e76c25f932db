// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.drm.DrmInitData;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in shape: the tracks of a manifest, a way to read a whole track, and its segments if any. */
public interface ChunkSource {
  /** Loads what the tracks need (e.g. a media playlist); returns the bytes loaded. */
  long prepare() throws IOException;

  int getTrackCount();

  Format getFormat(int track);

  long getDurationUs();

  DrmInitData getDrmInitData();

  InputStream open(int track) throws IOException;

  /** For segmented streams: microseconds up to which segments are loaded; Long.MAX_VALUE once all are. */
  default long getBufferedPositionUs() {
    return Long.MAX_VALUE;
  }

  /** Loads the next segment; returns the bytes loaded. */
  default long loadNextSegment() throws IOException {
    return 0;
  }

  /** Loads from the segment at positionUs next, unless that position is already loaded. */
  default void seekTo(long positionUs) {
  }

  /** The track enabled: its segments, if it has any, load from positionUs on. */
  default void enable(int track, long positionUs) {
    seekTo(positionUs);
  }

  /** Reads in to its end and closes it. */
  static byte[] read(InputStream in) throws IOException {
    try (InputStream input = in) {
      return input.readAllBytes();
    }
  }
}
