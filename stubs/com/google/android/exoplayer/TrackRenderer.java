// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the tracks of its source that it handles. prepare, enable, disable, seekTo and loading run
 * on the player's loader thread, doSomeWork on the player's looper at the playback position.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
  protected final SampleSource source;
  private final List<Integer> sourceTracks = new ArrayList<>();
  private volatile int enabledTrack = -1;

  protected TrackRenderer(SampleSource source) {
    this.source = source;
  }

  protected abstract boolean handlesTrack(Format format);

  final void prepare() throws ExoPlaybackException {
    try {
      source.prepare();
    } catch (IOException e) {
      throw new ExoPlaybackException(e);
    }
    sourceTracks.clear();
    for (int i = 0; i < source.getTrackCount(); i++) {
      if (handlesTrack(source.getFormat(i))) {
        sourceTracks.add(i);
      }
    }
    onPrepared();
  }

  protected void onPrepared() throws ExoPlaybackException {
  }

  final int getTrackCount() {
    return sourceTracks.size();
  }

  final Format getFormat(int track) {
    return source.getFormat(sourceTracks.get(track));
  }

  final long getDurationUs() {
    return sourceTracks.isEmpty() ? C.UNKNOWN_TIME_US : source.getDurationUs();
  }

  final void enable(int track, long positionUs) throws ExoPlaybackException {
    enabledTrack = track;
    source.enable(sourceTracks.get(track), positionUs);
    onEnabled(sourceTracks.get(track), positionUs);
  }

  final void disable() {
    int track = enabledTrack;
    if (track >= 0) {
      enabledTrack = -1;
      source.disable(sourceTracks.get(track));
      onDisabled();
    }
  }

  protected final boolean isEnabled() {
    return enabledTrack >= 0;
  }

  /** Called with the source's index of the track. */
  protected void onEnabled(int sourceTrack, long positionUs) throws ExoPlaybackException {
  }

  protected void onDisabled() {
  }

  /** Microseconds up to which the enabled track is loaded; Long.MAX_VALUE while none is enabled. */
  final long getBufferedPositionUs() {
    return isEnabled() ? source.getBufferedPositionUs() : Long.MAX_VALUE;
  }

  final void continueBuffering(long positionUs) throws ExoPlaybackException {
    if (isEnabled()) {
      try {
        source.continueBuffering(positionUs);
      } catch (IOException e) {
        throw new ExoPlaybackException(e);
      }
    }
  }

  final void seek(long positionUs) {
    source.seekTo(positionUs);
    seekTo(positionUs);
  }

  protected void seekTo(long positionUs) {
  }

  protected void doSomeWork(long positionUs) {
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
  }
}
