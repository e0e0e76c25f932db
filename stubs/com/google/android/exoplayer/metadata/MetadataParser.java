// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.metadata;

public interface MetadataParser<T> {
  boolean canParse(String mimeType);
}
