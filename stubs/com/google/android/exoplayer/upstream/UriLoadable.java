// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable {
  public interface Parser<T> {
    T parse(String connectionUrl, InputStream inputStream) throws IOException;
  }
}
