// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.drm.DrmInitData;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in shape: the tracks of a manifest and a way to read a whole track. */
public interface ChunkSource {
  /** Loads what the tracks need (e.g. a media playlist); returns the bytes loaded. */
  long prepare() throws IOException;

  int getTrackCount();

  Format getFormat(int track);

  long getDurationUs();

  DrmInitData getDrmInitData();

  InputStream open(int track) throws IOException;
}
