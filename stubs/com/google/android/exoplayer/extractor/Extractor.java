// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.extractor;

import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in shape: recognises a container and reads its track formats and duration. */
public interface Extractor {
  /** Whether the first bytes of a file are of this container. */
  boolean sniff(byte[] head, int length);

  /** Reads the container's headers from the start of the file. */
  void read(InputStream input) throws IOException;

  int getTrackCount();

  Format getFormat(int track);

  long getDurationUs();
}
