// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmInitData;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves a chunk source's tracks, loads its segments ahead of the playback position, and reports
 * loads and format changes to its listener.
 */
public class ChunkSampleSource implements SampleSource {
  public interface EventListener extends BaseChunkSampleSourceEventListener {
  }

  public static final int TRIGGER_INITIAL = 1;
  public static final int TRIGGER_MANUAL = 2;
  private static final long BUFFER_AHEAD_US = 30000000;

  private final ChunkSource chunkSource;
  private final Handler eventHandler;
  private final BaseChunkSampleSourceEventListener eventListener;
  private final int eventSourceId;
  private boolean prepared;
  private boolean formatReported;

  public ChunkSampleSource(ChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
      Handler eventHandler, EventListener eventListener, int eventSourceId) {
    // The loadControl and bufferSizeContribution arguments are dropped in this stub. ExoPlayer's
    // ChunkSampleSource registers with the LoadControl, which decides how far ahead it buffers.
    // Here continueBuffering always aims at a fixed BUFFER_AHEAD_US.
    this(chunkSource, eventHandler, eventListener, eventSourceId);
  }

  protected ChunkSampleSource(ChunkSource chunkSource, Handler eventHandler,
      BaseChunkSampleSourceEventListener eventListener, int eventSourceId) {
    this.chunkSource = chunkSource;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.eventSourceId = eventSourceId;
  }

  @Override
  public synchronized void prepare() throws IOException {
    if (prepared) {
      return;
    }
    load(chunkSource::prepare);
    prepared = true;
  }

  private interface Load {
    long run() throws IOException;
  }

  /**
   * Runs the load on the calling thread and blocks until it ends. ExoPlayer's ChunkSampleSource
   * runs each chunk load on its own Loader thread instead.
   */
  private void load(Load load) throws IOException {
    try {
      final long bytes = load.run();
      if (bytes > 0) {
        notify(() -> eventListener.onLoadCompleted(eventSourceId, bytes));
      }
    } catch (final IOException e) {
      notify(() -> eventListener.onLoadError(eventSourceId, e));
      throw e;
    }
  }

  @Override
  public long getBufferedPositionUs() {
    return chunkSource.getBufferedPositionUs();
  }

  /** Keeps loading segments until BUFFER_AHEAD_US past the position are loaded. */
  @Override
  public void continueBuffering(long positionUs) throws IOException {
    if (chunkSource.getBufferedPositionUs() < positionUs + BUFFER_AHEAD_US) {
      load(chunkSource::loadNextSegment);
    }
  }

  @Override
  public void seekTo(long positionUs) {
    chunkSource.seekTo(positionUs);
  }

  @Override
  public int getTrackCount() {
    return chunkSource.getTrackCount();
  }

  @Override
  public Format getFormat(int track) {
    return chunkSource.getFormat(track);
  }

  @Override
  public long getDurationUs() {
    return chunkSource.getDurationUs();
  }

  @Override
  public DrmInitData getDrmInitData() {
    return chunkSource.getDrmInitData();
  }

  @Override
  public void enable(int track, final long positionUs) {
    final Format format = chunkSource.getFormat(track);
    final int trigger = formatReported ? TRIGGER_MANUAL : TRIGGER_INITIAL;
    formatReported = true;
    chunkSource.enable(track, positionUs);
    notify(() -> eventListener.onDownstreamFormatChanged(eventSourceId, format, trigger, positionUs / 1000));
  }

  /**
   * Does nothing in this stub. ExoPlayer's ChunkSampleSource stops loading for the track when it
   * is disabled.
   */
  @Override
  public void disable(int track) {
  }

  @Override
  public InputStream openTrack(int track) throws IOException {
    return new FilterInputStream(chunkSource.open(track)) {
      private long bytes;

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        bytes += Math.max(read, 0);
        return read;
      }

      @Override
      public void close() throws IOException {
        super.close();
        final long loaded = bytes;
        ChunkSampleSource.this.notify(() -> eventListener.onLoadCompleted(eventSourceId, loaded));
      }
    };
  }

  private void notify(Runnable event) {
    if (eventHandler != null && eventListener != null) {
      eventHandler.post(event);
    }
  }
}
