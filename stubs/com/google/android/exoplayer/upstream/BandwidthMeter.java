// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

public interface BandwidthMeter extends TransferListener {
  long NO_ESTIMATE = -1;

  /** Bits per second, or NO_ESTIMATE. */
  long getBitrateEstimate();
}
