// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

public final class C {
  public static final long UNKNOWN_TIME_US = -1L;
}
