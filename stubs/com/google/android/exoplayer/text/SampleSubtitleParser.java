// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import java.io.IOException;
import java.nio.ByteBuffer;

/** A parser that also reads a sample buffer whose parts (sub-samples) have the given sizes. */
public interface SampleSubtitleParser extends SubtitleParser {
  Subtitle parse(ByteBuffer input, String inputEncoding, long startTimeUs, int[] subsampleSizes)
      throws IOException;
}
