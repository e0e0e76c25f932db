// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.metadata;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;

/** Timed metadata travels inside the media samples, which the stand-in does not read. */
public final class MetadataTrackRenderer<T> extends TrackRenderer {
  public interface MetadataRenderer<T> {
    void onMetadata(T metadata);
  }

  private final MetadataParser<T> metadataParser;

  public MetadataTrackRenderer(SampleSource source, MetadataParser<T> metadataParser,
      MetadataRenderer<T> metadataRenderer, Looper metadataRendererLooper) {
    super(source);
    this.metadataParser = metadataParser;
  }

  @Override
  protected boolean handlesTrack(Format format) {
    return metadataParser.canParse(format.mimeType);
  }
}
