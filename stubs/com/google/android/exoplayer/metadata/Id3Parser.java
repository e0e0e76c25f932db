// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.metadata;

import java.util.Map;

public final class Id3Parser implements MetadataParser<Map<String, Object>> {
  @Override
  public boolean canParse(String mimeType) {
    return "application/id3".equals(mimeType);
  }
}
