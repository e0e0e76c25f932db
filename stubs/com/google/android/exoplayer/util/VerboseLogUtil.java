// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Which log tags write verbose output. */
public final class VerboseLogUtil {
  private static final Set<String> enabledTags = new HashSet<>();
  private static volatile boolean enableAllTags;

  private VerboseLogUtil() {
  }

  public static synchronized void setEnabledTags(String... tags) {
    enabledTags.clear();
    enabledTags.addAll(Arrays.asList(tags));
  }

  public static void setEnableAllTags(boolean enable) {
    enableAllTags = enable;
  }
}
