// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

/** A track's format, with this app's role and accessibility role beside the v1 fields. */
public class Format {
  public final String id;
  public final String mimeType;
  public final int width;
  public final int height;
  public final float frameRate;
  public final int audioChannels;
  public final int audioSamplingRate;
  public final int bitrate;
  public final String language;
  public final String codecs;
  public final String role;
  public final String accessibilityRole;

  public Format(String id, String mimeType, int width, int height, float frameRate, int audioChannels,
      int audioSamplingRate, int bitrate, String language, String codecs, String role,
      String accessibilityRole) {
    this.id = id;
    this.mimeType = mimeType;
    this.width = width;
    this.height = height;
    this.frameRate = frameRate;
    this.audioChannels = audioChannels;
    this.audioSamplingRate = audioSamplingRate;
    this.bitrate = bitrate;
    this.language = language;
    this.codecs = codecs;
    this.role = role;
    this.accessibilityRole = accessibilityRole;
  }
}
