// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.audio;

/** The device's audio output capabilities; the stand-in renderers decode no audio, so it holds none. */
public final class AudioCapabilities {
}
