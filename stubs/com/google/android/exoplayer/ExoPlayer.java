// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;

/**
 * The player core. The stand-in does not decode: its renderers report tracks, formats, duration
 * and cues, and the position runs on the playback clock while playing.
 */
public interface ExoPlayer {
  final class Factory {
    public static ExoPlayer newInstance(int rendererCount) {
      return new ExoPlayerImpl(rendererCount);
    }
  }

  interface Listener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(ExoPlaybackException error);
  }

  interface ExoPlayerComponent {
    void handleMessage(int messageType, Object message) throws ExoPlaybackException;
  }

  int STATE_IDLE = 1;
  int STATE_PREPARING = 2;
  int STATE_BUFFERING = 3;
  int STATE_READY = 4;
  int STATE_ENDED = 5;
  int TRACK_DISABLED = -1;
  long UNKNOWN_TIME = -1;

  void addListener(Listener listener);

  void prepare(TrackRenderer... renderers);

  int getTrackCount(int rendererIndex);

  Format getTrackFormat(int rendererIndex, int trackIndex);

  void setSelectedTrack(int rendererIndex, int trackIndex);

  int getSelectedTrack(int rendererIndex);

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  void seekTo(long positionMs);

  void stop();

  void release();

  void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

  void sendMessage(ExoPlayerComponent target, int messageType, Object message);

  int getPlaybackState();

  long getDuration();

  long getCurrentPosition();

  int getBufferedPercentage();
}
