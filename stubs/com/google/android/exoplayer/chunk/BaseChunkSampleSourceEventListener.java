// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

import java.io.IOException;

public interface BaseChunkSampleSourceEventListener {
  /** A source finished loading a track's data (a playlist, a segment or a whole text track). */
  void onLoadCompleted(int sourceId, long bytesLoaded);

  void onLoadError(int sourceId, IOException e);

  /** The format of the data handed downstream changed, e.g. because a track was selected. */
  void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs);
}
