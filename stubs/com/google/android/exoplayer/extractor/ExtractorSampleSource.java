// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads a single file through the first extractor that recognises it. */
public class ExtractorSampleSource implements SampleSource {
  private final Uri uri;
  private final UriDataSource dataSource;
  private final Extractor[] extractors;
  private Extractor extractor;

  /**
   * The allocator and requested buffer size are ignored in this stub, unlike the library's source,
   * which buffers the file's samples in that allocator.
   */
  public ExtractorSampleSource(Uri uri, UriDataSource dataSource, DefaultAllocator allocator,
      int requestedBufferSize, Extractor... extractors) {
    this.uri = uri;
    this.dataSource = dataSource;
    this.extractors = extractors;
  }

  @Override
  public synchronized void prepare() throws IOException {
    if (extractor == null) {
      extractor = extract(uri, dataSource, extractors);
    }
  }

  /** Sniffs the file's first bytes, then reads it with the extractor that recognised them. */
  public static Extractor extract(Uri uri, UriDataSource dataSource, Extractor... extractors) throws IOException {
    try (InputStream in = new BufferedInputStream(dataSource.open(uri))) {
      byte[] head = new byte[64];
      in.mark(head.length);
      int length = 0;
      int read;
      while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
        length += read;
      }
      in.reset();
      for (Extractor candidate : extractors) {
        if (candidate.sniff(head, length)) {
          candidate.read(in);
          return candidate;
        }
      }
    }
    throw new ParserException("None of the available extractors could read the stream");
  }

  @Override
  public int getTrackCount() {
    return extractor.getTrackCount();
  }

  @Override
  public Format getFormat(int track) {
    return extractor.getFormat(track);
  }

  @Override
  public long getDurationUs() {
    return extractor.getDurationUs();
  }

  @Override
  public DrmInitData getDrmInitData() {
    return null;
  }

  /**
   * Enabling and disabling a track do nothing in this stub and no sample is ever loaded, whereas
   * the library's source starts and stops loading the track's samples.
   */
  @Override
  public void enable(int track, long positionUs) {
  }

  @Override
  public void disable(int track) {
  }

  @Override
  public InputStream openTrack(int track) throws IOException {
    throw new IOException("Samples are not read");
  }
}
