// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import java.util.List;

public interface Subtitle {
  /** Index of the first event time after timeUs, or getEventTimeCount() if there is none. */
  int getNextEventTimeIndex(long timeUs);

  int getEventTimeCount();

  long getEventTime(int index);

  List<Cue> getCues(long timeUs);
}
