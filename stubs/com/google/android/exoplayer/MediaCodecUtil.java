// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

public final class MediaCodecUtil {
  /** Thrown when the decoders cannot be queried. */
  public static class DecoderQueryException extends Exception {
    public DecoderQueryException(Throwable cause) {
      super(cause);
    }
  }
}
