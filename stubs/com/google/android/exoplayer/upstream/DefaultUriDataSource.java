// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads http(s) and file URIs, reporting the bytes read to its listener. */
public final class DefaultUriDataSource implements UriDataSource {
  private final TransferListener listener;
  private final String userAgent;

  public DefaultUriDataSource(Context context, String userAgent) {
    this(context, null, userAgent);
  }

  public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
    this.listener = listener;
    this.userAgent = userAgent;
  }

  @Override
  public InputStream open(Uri uri) throws IOException {
    InputStream in;
    String scheme = uri.getScheme();
    // Only file and http(s) are told apart here: asset and content URIs, which ExoPlayer's
    // DefaultUriDataSource reads, reach URL in this stub and fail as an unknown protocol.
    if (scheme == null || "file".equals(scheme)) {
      in = new FileInputStream(uri.getPath());
    } else {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
      connection.setRequestProperty("User-Agent", userAgent);
      in = connection.getInputStream();
    }
    if (listener == null) {
      return in;
    }
    listener.onTransferStart();
    return new FilterInputStream(in) {
      private boolean closed;

      @Override
      public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
          listener.onBytesTransferred(1);
        }
        return b;
      }

      @Override
      public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = super.read(buffer, offset, length);
        if (read > 0) {
          listener.onBytesTransferred(read);
        }
        return read;
      }

      @Override
      public void close() throws IOException {
        super.close();
        if (!closed) {
          closed = true;
          listener.onTransferEnd();
        }
      }
    };
  }
}
