// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

public final class DefaultLoadControl implements LoadControl {
  public DefaultLoadControl(DefaultAllocator allocator) {
  }
}
