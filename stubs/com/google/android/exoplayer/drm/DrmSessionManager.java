// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
  int STATE_ERROR = 0;
  int STATE_CLOSED = 1;
  int STATE_OPENED_WITH_KEYS = 4;

  /** Errors leave the state at STATE_ERROR with getError set. */
  void open(DrmInitData drmInitData);

  void close();

  int getState();

  Exception getError();
}
