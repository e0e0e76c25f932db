// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer.chunk.Format;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listeners are called on the looper that built the player. Preparing, track changes, seeks and
 * loads run on a loader thread (they may read the network); ticks on the playback clock run on the
 * looper. Where the clock reaches the end of what the sources have loaded, the player buffers.
 */
final class ExoPlayerImpl implements ExoPlayer {
  private static final int TICK_MS = 10;

  private final Handler handler = new Handler(Looper.myLooper());
  private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
  private final int[] selectedTracks;
  private TrackRenderer[] renderers = new TrackRenderer[0];
  private HandlerThread loaderThread;
  private Handler loader;
  private int generation;
  private int state = STATE_IDLE;
  private boolean playWhenReady;
  private boolean prepared;
  private boolean loading;
  private long positionUs;
  private long clockBaseMs;
  private long durationUs = C.UNKNOWN_TIME_US;

  /**
   * Renderers do their work here on the looper that built the player; in ExoPlayer their
   * doSomeWork runs on its internal playback thread instead.
   */
  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      long bufferedUs = getBufferedPositionUs();
      if (state == STATE_BUFFERING && positionUs < bufferedUs) {
        setState(STATE_READY);
      }
      long position = getPositionUs();
      if (state == STATE_READY && position >= bufferedUs) {
        // Playback waits at the end of what is loaded.
        position = positionUs = bufferedUs;
        clockBaseMs = SystemClock.elapsedRealtime();
        setState(STATE_BUFFERING);
      }
      if (state == STATE_BUFFERING) {
        continueBuffering(position);
        handler.postDelayed(this, TICK_MS);
        return;
      } else if (state != STATE_READY) {
        return;
      }
      boolean ended = durationUs != C.UNKNOWN_TIME_US && position >= durationUs;
      if (ended) {
        position = durationUs;
        positionUs = durationUs;
        clockBaseMs = SystemClock.elapsedRealtime();
      }
      for (TrackRenderer renderer : renderers) {
        if (renderer != null) {
          renderer.doSomeWork(position);
        }
      }
      if (ended) {
        setState(STATE_ENDED);
      } else {
        continueBuffering(position);
        handler.postDelayed(this, TICK_MS);
      }
    }
  };

  ExoPlayerImpl(int rendererCount) {
    selectedTracks = new int[rendererCount];
  }

  @Override
  public void addListener(Listener listener) {
    listeners.add(listener);
  }

  @Override
  public void prepare(final TrackRenderer... renderers) {
    stop();
    this.renderers = renderers;
    loaderThread = new HandlerThread("ExoPlayerImplInternal");
    loaderThread.start();
    loader = new Handler(loaderThread.getLooper());
    setState(STATE_PREPARING);
    final int gen = generation;
    final int[] tracks = selectedTracks.clone();
    final long startUs = positionUs;
    loader.post(() -> {
      try {
        long duration = C.UNKNOWN_TIME_US;
        for (TrackRenderer renderer : renderers) {
          if (renderer != null) {
            renderer.prepare();
            duration = Math.max(duration, renderer.getDurationUs());
          }
        }
        for (int i = 0; i < renderers.length; i++) {
          enableTrack(renderers[i], tracks[i], startUs);
        }
        final long preparedDurationUs = duration;
        handler.post(() -> {
          if (gen == generation) {
            durationUs = preparedDurationUs;
            prepared = true;
            setState(STATE_BUFFERING);
            postReady(gen);
          }
        });
      } catch (ExoPlaybackException e) {
        handler.post(() -> fail(gen, e));
      }
    });
  }

  private static void enableTrack(TrackRenderer renderer, int track, long positionUs)
      throws ExoPlaybackException {
    if (renderer == null) {
      return;
    }
    renderer.disable();
    if (track >= 0 && track < renderer.getTrackCount()) {
      renderer.enable(track, positionUs);
    }
  }

  /** Starts the ticks, which make the player ready once the position is loaded. */
  private void postReady(final int gen) {
    handler.post(() -> {
      if (gen == generation && state == STATE_BUFFERING) {
        handler.removeCallbacks(tick);
        tick.run();
      }
    });
  }

  /** The least of what the renderers' sources have loaded; Long.MAX_VALUE once all is. */
  private long getBufferedPositionUs() {
    long bufferedUs = Long.MAX_VALUE;
    for (TrackRenderer renderer : renderers) {
      if (renderer != null) {
        bufferedUs = Math.min(bufferedUs, renderer.getBufferedPositionUs());
      }
    }
    return bufferedUs;
  }

  /** Has the source that has loaded least load what playback at positionUs needs; one load at a time. */
  private void continueBuffering(final long positionUs) {
    long bufferedUs = getBufferedPositionUs();
    if (loading || bufferedUs == Long.MAX_VALUE) {
      return;
    }
    for (final TrackRenderer renderer : renderers) {
      if (renderer != null && renderer.getBufferedPositionUs() == bufferedUs) {
        loading = true;
        final int gen = generation;
        loader.post(() -> {
          try {
            renderer.continueBuffering(positionUs);
            handler.post(() -> {
              if (gen == generation) {
                loading = false;
              }
            });
          } catch (ExoPlaybackException e) {
            handler.post(() -> fail(gen, e));
          }
        });
        return;
      }
    }
  }

  private void fail(int gen, ExoPlaybackException e) {
    if (gen != generation) {
      return;
    }
    stop();
    for (Listener listener : listeners) {
      listener.onPlayerError(e);
    }
  }

  @Override
  public int getTrackCount(int rendererIndex) {
    TrackRenderer renderer = prepared ? renderers[rendererIndex] : null;
    return renderer == null ? 0 : renderer.getTrackCount();
  }

  @Override
  public Format getTrackFormat(int rendererIndex, int trackIndex) {
    return renderers[rendererIndex].getFormat(trackIndex);
  }

  @Override
  public void setSelectedTrack(final int rendererIndex, final int trackIndex) {
    if (selectedTracks[rendererIndex] == trackIndex) {
      return;
    }
    selectedTracks[rendererIndex] = trackIndex;
    if (prepared) {
      final int gen = generation;
      final long position = getPositionUs();
      loader.post(() -> {
        try {
          enableTrack(renderers[rendererIndex], trackIndex, position);
        } catch (ExoPlaybackException e) {
          handler.post(() -> fail(gen, e));
        }
      });
    }
  }

  @Override
  public int getSelectedTrack(int rendererIndex) {
    return selectedTracks[rendererIndex];
  }

  @Override
  public void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      fixPosition();
      this.playWhenReady = playWhenReady;
      for (Listener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, state);
      }
    }
  }

  @Override
  public boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override
  public void seekTo(long positionMs) {
    positionUs = positionMs * 1000;
    clockBaseMs = SystemClock.elapsedRealtime();
    if (!prepared) {
      return;
    }
    handler.removeCallbacks(tick);
    setState(STATE_BUFFERING);
    final int gen = generation;
    final long position = positionUs;
    loader.post(() -> {
      for (TrackRenderer renderer : renderers) {
        if (renderer != null) {
          renderer.seek(position);
        }
      }
      postReady(gen);
    });
  }

  @Override
  public void stop() {
    quit();
    setState(STATE_IDLE);
  }

  @Override
  public void release() {
    quit();
    state = STATE_IDLE;
  }

  private void quit() {
    generation++;
    prepared = false;
    loading = false;
    handler.removeCallbacks(tick);
    if (loaderThread != null) {
      loaderThread.quit();
      loaderThread = null;
    }
  }

  /**
   * Here this returns once handleMessage has run on the caller's thread; in ExoPlayer it blocks
   * until the playback thread has delivered the message.
   */
  @Override
  public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
    sendMessage(target, messageType, message);
  }

  /**
   * Here the target handles the message at once on the calling thread; in ExoPlayer the message is
   * queued to the playback thread and this returns without waiting.
   */
  @Override
  public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
    try {
      target.handleMessage(messageType, message);
    } catch (ExoPlaybackException e) {
      fail(generation, e);
    }
  }

  @Override
  public int getPlaybackState() {
    return state;
  }

  @Override
  public long getDuration() {
    return durationUs == C.UNKNOWN_TIME_US ? UNKNOWN_TIME : durationUs / 1000;
  }

  @Override
  public long getCurrentPosition() {
    return getPositionUs() / 1000;
  }

  @Override
  public int getBufferedPercentage() {
    if (!prepared || durationUs <= 0) {
      return 0;
    }
    return (int) (Math.min(getBufferedPositionUs(), durationUs) * 100 / durationUs);
  }

  private long getPositionUs() {
    if (state == STATE_READY && playWhenReady) {
      return positionUs + (SystemClock.elapsedRealtime() - clockBaseMs) * 1000;
    }
    return positionUs;
  }

  private void fixPosition() {
    positionUs = getPositionUs();
    clockBaseMs = SystemClock.elapsedRealtime();
  }

  private void setState(int state) {
    if (this.state != state) {
      fixPosition();
      this.state = state;
      for (Listener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, state);
      }
    }
  }
}
