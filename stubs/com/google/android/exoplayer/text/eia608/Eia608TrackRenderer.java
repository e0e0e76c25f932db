// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text.eia608;

import android.os.Looper;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.text.TextRenderer;

/** EIA-608 captions travel inside the video samples, which the stand-in does not read: no cues. */
public final class Eia608TrackRenderer extends TrackRenderer {
  public Eia608TrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper) {
    super(source);
  }

  @Override
  protected boolean handlesTrack(Format format) {
    return "application/eia-608".equals(format.mimeType);
  }
}
