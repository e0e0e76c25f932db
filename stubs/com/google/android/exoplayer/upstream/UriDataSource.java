// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Stand-in shape: opens a whole resource as a stream. */
public interface UriDataSource {
  InputStream open(Uri uri) throws IOException;
}
