// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {
  public final String baseUri;

  protected HlsPlaylist(String baseUri) {
    this.baseUri = baseUri;
  }
}
