// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.chunk.BaseChunkSampleSourceEventListener;
import com.google.android.exoplayer.chunk.ChunkSampleSource;

/** One source shared by the video, audio, caption and metadata renderers. */
public final class HlsSampleSource extends ChunkSampleSource {
  public interface EventListener extends BaseChunkSampleSourceEventListener {
  }

  public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
      boolean frameAccurateSeeking, Handler eventHandler, EventListener eventListener, int eventSourceId) {
    super(chunkSource, eventHandler, eventListener, eventSourceId);
  }
}
