// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.text;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the enabled text track's bytes, hands them to the first parser that takes its MIME type,
 * and reports the subtitle's cues whenever the playback position crosses one of its event times.
 */
public final class TextTrackRenderer extends TrackRenderer {
  private final TextRenderer textRenderer;
  private final Handler textRendererHandler;
  private final SubtitleParser[] subtitleParsers;
  private volatile Subtitle subtitle;
  private int lastEventIndex = -1;

  public TextTrackRenderer(SampleSource source, TextRenderer textRenderer, Looper textRendererLooper,
      SubtitleParser... subtitleParsers) {
    super(source);
    this.textRenderer = textRenderer;
    this.textRendererHandler = new Handler(textRendererLooper);
    this.subtitleParsers = subtitleParsers;
  }

  private SubtitleParser parserFor(Format format) {
    for (SubtitleParser parser : subtitleParsers) {
      if (parser.canParse(format.mimeType)) {
        return parser;
      }
    }
    return null;
  }

  @Override
  protected boolean handlesTrack(Format format) {
    return parserFor(format) != null;
  }

  @Override
  protected void onEnabled(int sourceTrack, long positionUs) throws ExoPlaybackException {
    try (InputStream in = source.openTrack(sourceTrack)) {
      subtitle = parserFor(source.getFormat(sourceTrack)).parse(in, null, 0);
    } catch (IOException | RuntimeException e) {
      throw new ExoPlaybackException(e);
    }
    lastEventIndex = -1;
  }

  @Override
  protected void onDisabled() {
    subtitle = null;
    post(Collections.<Cue>emptyList());
  }

  @Override
  protected void seekTo(long positionUs) {
    lastEventIndex = -1;
  }

  @Override
  protected void doSomeWork(long positionUs) {
    Subtitle subtitle = this.subtitle;
    if (subtitle == null) {
      return;
    }
    int index = subtitle.getNextEventTimeIndex(positionUs);
    if (index != lastEventIndex) {
      lastEventIndex = index;
      post(subtitle.getCues(positionUs));
    }
  }

  private void post(final List<Cue> cues) {
    textRendererHandler.post(() -> textRenderer.onCues(cues));
  }
}
