/*
 * Builds renderers for a single-file stream in one synchronous step. buildRenderers makes a
 * bandwidth meter that reports to the engine and a data source that uses it. It wraps these in one
 * ExtractorSampleSource over the given extractor. It then hands video and audio renderers on that
 * shared source to the callback straight away. The text and metadata slots stay null, and no DRM
 * manager is used.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

/** A single file (MP4 trailers and clips): video and audio renderers over one extractor source. */
public class ExtractorPlayerSource implements PlayerEngine.PlayerSource {
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  /**
   * 160 × 65,536 = 10,485,760 bytes, shared by the video and audio tracks of the one source.
   */
  private static final int BUFFER_SEGMENT_COUNT = 160;

  private final Context context;
  private final String userAgent;
  private final Uri uri;
  /**
   * Supplied by the caller and passed unchanged to the sample source.
   */
  private final Extractor extractor;

  public ExtractorPlayerSource(Context context, String userAgent, Uri uri, Extractor extractor) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
    this.extractor = extractor;
  }

  @Override
  public void buildRenderers(PlayerEngine player, PlayerEngine.RendererBuilderCallback callback) {
    Handler mainHandler = player.getMainHandler();
    DefaultAllocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, player);
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    // Video and audio both read from this one source, so the file is fetched once for both.
    ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, allocator,
        BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE, extractor);

    TrackRenderer[] renderers = new TrackRenderer[PlayerEngine.RENDERER_COUNT];
    renderers[PlayerEngine.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(sampleSource,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
        mainHandler, player, 50);
    renderers[PlayerEngine.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(sampleSource, null, true,
        mainHandler, player);
    // Called before buildRenderers returns, unlike the DASH path, which waits for a manifest. A
    // null context means track labels carry only the language name.
    callback.onRenderers(context, null, null, renderers, bandwidthMeter);
  }
}
