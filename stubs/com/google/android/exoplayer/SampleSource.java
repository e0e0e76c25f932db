// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in shape: a source reports its tracks, their formats and the duration once prepared, and
 * opens a whole track's data for the renderers that read it (text). Media samples are not read.
 * A segmented source loads its segments over time, as the playback position comes near them.
 */
public interface SampleSource {
  /** Called on the player's loader thread, once per renderer; must load only once. */
  void prepare() throws IOException;

  int getTrackCount();

  Format getFormat(int track);

  /** Microseconds, or C.UNKNOWN_TIME_US. */
  long getDurationUs();

  /** Null when the media is not protected. */
  DrmInitData getDrmInitData();

  void enable(int track, long positionUs);

  void disable(int track);

  InputStream openTrack(int track) throws IOException;

  /** Microseconds up to which media is loaded; Long.MAX_VALUE once the source holds all of it. */
  default long getBufferedPositionUs() {
    return Long.MAX_VALUE;
  }

  /** Called on the player's loader thread: loads the next part that playback at positionUs needs. */
  default void continueBuffering(long positionUs) throws IOException {
  }

  /** Called on the player's loader thread: loads from positionUs next, unless it is already loaded. */
  default void seekTo(long positionUs) {
  }
}
