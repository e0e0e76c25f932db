// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.util;

import android.widget.TextView;

/** Writes the player's position into a TextView once a second while started. */
public final class DebugTextViewHelper implements Runnable {

  /** What the helper reads from the player. */
  public interface Provider {
    long getCurrentPosition();
  }

  private static final int REFRESH_INTERVAL_MS = 1000;

  private final TextView textView;
  private final Provider debuggable;

  public DebugTextViewHelper(Provider debuggable, TextView textView) {
    this.debuggable = debuggable;
    this.textView = textView;
  }

  public void start() {
    stop();
    run();
  }

  public void stop() {
    textView.removeCallbacks(this);
  }

  @Override
  public void run() {
    textView.setText("ms(" + debuggable.getCurrentPosition() + ")");
    textView.postDelayed(this, REFRESH_INTERVAL_MS);
  }
}
