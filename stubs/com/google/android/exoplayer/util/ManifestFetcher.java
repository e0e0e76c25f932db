// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/** Loads and parses a manifest on a loader thread and answers on the given looper. */
public class ManifestFetcher<T> {
  public interface ManifestCallback<T> {
    void onSingleManifest(T manifest);

    void onSingleManifestError(IOException e);
  }

  private final String manifestUri;
  private final UriDataSource uriDataSource;
  private final UriLoadable.Parser<T> parser;

  public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
    this.manifestUri = manifestUri;
    this.uriDataSource = uriDataSource;
    this.parser = parser;
  }

  public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
    final Handler handler = new Handler(callbackLooper);
    new Thread("ManifestFetcher") {
      @Override
      public void run() {
        try (InputStream in = uriDataSource.open(Uri.parse(manifestUri))) {
          final T manifest = parser.parse(manifestUri, in);
          handler.post(() -> callback.onSingleManifest(manifest));
        } catch (final IOException | RuntimeException e) {
          final IOException error = e instanceof IOException ? (IOException) e : new IOException(e);
          handler.post(() -> callback.onSingleManifestError(error));
        }
      }
    }.start();
  }
}
