/*
 * Exposes the video or audio tracks of one Marlin-protected file from an extractor that several
 * sources may share. prepare locks the extractor and acts only while it reports no tracks: it
 * checks the licence again through MarlinDrm.open, turns a failed check into an IOException, and
 * otherwise runs the extraction. The first source to prepare therefore reads the file, and later
 * ones reuse what it found. Each source then filters the extractor's formats by MIME prefix into
 * its own list, which getTrackCount and getFormat read, so both need prepare to have run.
 */
package com.ralverio.video.drm;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.ralverio.video.player.PlayerEngine;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the tracks of one type (0 video, 1 audio) of a Marlin-protected file. Sources built over
 * the same extractor share what it read, so the file is read once; it is read only while the
 * licence holds.
 */
public class CachedExtractorSource implements SampleSource {
  private final MarlinDrm drm;
  private final Uri uri;
  private final DefaultUriDataSource dataSource;
  private final Extractor extractor;
  private final int trackType;
  /**
   * Formats of the extractor tracks that match trackType, in extractor order. prepare fills it; it
   * is empty before then.
   */
  private final List<Format> formats = new ArrayList<>();

  public CachedExtractorSource(MarlinDrm drm, Uri uri, DefaultUriDataSource dataSource, Extractor extractor,
      DefaultAllocator allocator, int requestedBufferSize, int trackType) {
    this.drm = drm;
    this.uri = uri;
    this.dataSource = dataSource;
    this.extractor = extractor;
    this.trackType = trackType;
  }

  @Override
  public void prepare() throws IOException {
    // Locking on the shared extractor keeps two sources from extracting at once. The second source
    // waits, then sees a non-zero track count and skips the read.
    synchronized (extractor) {
      if (extractor.getTrackCount() == 0) {
        drm.open(null);
        if (drm.getState() == DrmSessionManager.STATE_ERROR) {
          throw new IOException(drm.getError());
        }
        ExtractorSampleSource.extract(uri, dataSource, extractor);
      }
    }
    synchronized (formats) {
      // Cleared first so that a repeated prepare does not list the same formats twice.
      formats.clear();
      // Only TYPE_VIDEO selects "video/"; every other trackType selects "audio/".
      String prefix = trackType == PlayerEngine.TYPE_VIDEO ? "video/" : "audio/";
      for (int i = 0; i < extractor.getTrackCount(); i++) {
        Format format = extractor.getFormat(i);
        if (format.mimeType.startsWith(prefix)) {
          formats.add(format);
        }
      }
    }
  }

  @Override
  public int getTrackCount() {
    return formats.size();
  }

  @Override
  public Format getFormat(int track) {
    // The index is into the filtered list, not the extractor's. With extractor tracks [audio,
    // video], the video source's track 0 is extractor track 1.
    return formats.get(track);
  }

  @Override
  public long getDurationUs() {
    return extractor.getDurationUs();
  }

  @Override
  public DrmInitData getDrmInitData() {
    return null;
  }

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
