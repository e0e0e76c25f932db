// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import java.io.IOException;
import java.io.InputStream;

public interface SubtitleParser {
  boolean canParse(String mimeType);

  Subtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException;
}
