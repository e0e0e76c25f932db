// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

import android.os.Handler;

/** Estimates the bitrate from the bytes and time of each completed transfer. */
public final class DefaultBandwidthMeter implements BandwidthMeter {
  public interface EventListener {
    void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
  }

  private final Handler eventHandler;
  private final EventListener eventListener;
  private int streamCount;
  private long sampleStartNs;
  private long sampleBytes;
  private long bitrateEstimate = NO_ESTIMATE;

  public DefaultBandwidthMeter() {
    this(null, null);
  }

  public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override
  public synchronized long getBitrateEstimate() {
    return bitrateEstimate;
  }

  @Override
  public synchronized void onTransferStart() {
    if (streamCount++ == 0) {
      sampleStartNs = System.nanoTime();
      sampleBytes = 0;
    }
  }

  @Override
  public synchronized void onBytesTransferred(int bytes) {
    sampleBytes += bytes;
  }

  @Override
  public synchronized void onTransferEnd() {
    if (--streamCount > 0 || sampleBytes == 0) {
      return;
    }
    final long elapsedNs = Math.max(1, System.nanoTime() - sampleStartNs);
    final long bytes = sampleBytes;
    // The estimate is only the latest sample's rate, taken once all streams close; ExoPlayer's
    // meter samples every transfer end and reports a weighted median of recent samples.
    bitrateEstimate = bytes * 8 * 1000000000L / elapsedNs;
    final long bitrate = bitrateEstimate;
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(new Runnable() {
        @Override
        public void run() {
          eventListener.onBandwidthSample((int) (elapsedNs / 1000000), bytes, bitrate);
        }
      });
    }
  }
}
