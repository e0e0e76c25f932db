// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import java.util.List;

public interface TextRenderer {
  void onCues(List<Cue> cues);
}
