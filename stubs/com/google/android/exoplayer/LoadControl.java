// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

/**
 * Decides how much media is buffered; the stand-in sample sources load a fixed span ahead of the
 * playback position, so it holds nothing.
 */
public interface LoadControl {
}
