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
 * Listeners are called on the looper that built the player. Preparing, track changes and seeks run
 * on a loader thread (they may read the network); ticks on the playback clock run on the looper.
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
  private long positionUs;
  private long clockBaseMs;
  private long durationUs = C.UNKNOWN_TIME_US;

  private final Runnable tick = new Runnable() {
    @Override
    public void run() {
      if (state != STATE_READY) {
        return;
      }
      long position = getPositionUs();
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

  private void postReady(final int gen) {
    handler.post(() -> {
      if (gen == generation && state == STATE_BUFFERING) {
        setState(STATE_READY);
        handler.removeCallbacks(tick);
        tick.run();
      }
    });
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
    setState(STATE_BUFFERING);
    final int gen = generation;
    final long position = positionUs;
    loader.post(() -> {
      for (TrackRenderer renderer : renderers) {
        if (renderer != null) {
          renderer.seekTo(position);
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
    handler.removeCallbacks(tick);
    if (loaderThread != null) {
      loaderThread.quit();
      loaderThread = null;
    }
  }

  @Override
  public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
    sendMessage(target, messageType, message);
  }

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
    // The stand-in sources hold their whole tracks once prepared.
    return prepared && durationUs != C.UNKNOWN_TIME_US ? 100 : 0;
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
