// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.ContentProtection;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The representations of every adaptation set of one type in the first period, one track each. An
 * enabled audio or video track loads its representation's file as one segment, from the position
 * played; text tracks are read whole.
 */
public class DashChunkSource implements ChunkSource {
  private final MediaPresentationDescription manifest;
  private final int adaptationSetType;
  private final UriDataSource dataSource;
  private final List<Representation> representations = new ArrayList<>();
  private DrmInitData drmInitData;
  private int enabledTrack;
  private volatile long bufferedUs = Long.MAX_VALUE;

  public DashChunkSource(MediaPresentationDescription manifest, int adaptationSetType, UriDataSource dataSource) {
    this.manifest = manifest;
    this.adaptationSetType = adaptationSetType;
    this.dataSource = dataSource;
    if (manifest.periods.isEmpty()) {
      return;
    }
    for (AdaptationSet adaptationSet : manifest.periods.get(0).adaptationSets) {
      if (adaptationSet.type != adaptationSetType) {
        continue;
      }
      representations.addAll(adaptationSet.representations);
      for (ContentProtection protection : adaptationSet.contentProtections) {
        if (drmInitData == null && protection.uuid != null && protection.data != null) {
          drmInitData = new DrmInitData(protection.uuid, protection.data, protection.licenseUrl);
        }
      }
    }
  }

  @Override
  public long prepare() {
    return 0;
  }

  @Override
  public void enable(int track, long positionUs) {
    enabledTrack = track;
    bufferedUs = adaptationSetType == AdaptationSet.TYPE_TEXT ? Long.MAX_VALUE : positionUs;
  }

  @Override
  public long getBufferedPositionUs() {
    return bufferedUs;
  }

  @Override
  public long loadNextSegment() throws IOException {
    // The representation's whole file counts as one segment, so a single call marks everything as
    // buffered. ExoPlayer's DashChunkSource loads media in chunks taken from the representation's
    // segment index.
    long bytes = ChunkSource.read(open(enabledTrack)).length;
    bufferedUs = Long.MAX_VALUE;
    return bytes;
  }

  @Override
  public int getTrackCount() {
    return representations.size();
  }

  @Override
  public Format getFormat(int track) {
    return representations.get(track).format;
  }

  @Override
  public long getDurationUs() {
    return manifest.duration < 0 ? C.UNKNOWN_TIME_US : manifest.duration * 1000;
  }

  @Override
  public DrmInitData getDrmInitData() {
    return drmInitData;
  }

  @Override
  public InputStream open(int track) throws IOException {
    Representation representation = representations.get(track);
    // This stub fails on SegmentList and SegmentTemplate representations. ExoPlayer's
    // DashChunkSource plays these too, segment by segment.
    if (!(representation instanceof Representation.SingleSegmentRepresentation)) {
      throw new IOException("Only single-segment representations are read");
    }
    return dataSource.open(((Representation.SingleSegmentRepresentation) representation).uri);
  }
}
