// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

/** Buffer pool of fixed-size units; the stand-in sources keep no media samples. */
public final class DefaultAllocator {
  public final int individualAllocationSize;

  public DefaultAllocator(int individualAllocationSize) {
    this.individualAllocationSize = individualAllocationSize;
  }
}
