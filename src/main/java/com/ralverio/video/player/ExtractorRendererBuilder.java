/*
 * Builds DRM-protected video and audio renderers for a single URI that is read through an
 * extractor supplied by the caller. It first creates a MarlinDrm for the content id; if that
 * throws, the callback gets the error and nothing else is built. Two CachedExtractorSource
 * instances, one per track type, share the DRM object, data source, extractor and allocator. Each
 * feeds one MediaCodec renderer, which also receives the DRM object. The callback is invoked
 * synchronously from within buildRenderers.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import com.ralverio.video.drm.CachedExtractorSource;
import com.ralverio.video.drm.MarlinDrm;

public class ExtractorRendererBuilder implements PlayerEngine.RendererBuilder {
  private final Context context;
  private final String userAgent;
  private final Uri uri;
  private final com.google.android.exoplayer.extractor.Extractor extractor;
  private final String contentId;

  private PlayerEngine player;
  private PlayerEngine.RendererBuilderCallback callback;

  public ExtractorRendererBuilder(Context context, String userAgent, Uri uri, String contentId,
      com.google.android.exoplayer.extractor.Extractor extractor) {
    this.context = context;
    this.userAgent = userAgent;
    this.uri = uri;
    this.extractor = extractor;
    this.contentId = contentId;
  }

  @Override
  public void buildRenderers(PlayerEngine player, PlayerEngine.RendererBuilderCallback callback) {
    this.player = player;
    this.callback = callback;
    Handler mainHandler = player.getMainHandler();
    // Allocation units of 65536 bytes, drawn from one allocator that both sample sources share.
    DefaultAllocator allocator = new DefaultAllocator(65536);

    // Build the DRM session manager
    MarlinDrm marlinDrm;
    // Any exception from the MarlinDrm constructor, checked or unchecked, ends the build through
    // the error callback.
    try {
       marlinDrm = new MarlinDrm(contentId);
    } catch (Exception e) {
      callback.onRenderersError(e);
      return;
    }
    // Bandwidth events would be posted on the main handler, but the listener passed is null.
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, null);
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);

    // The buffer is 10485760 bytes (10 MiB). This source and the audio source differ only in the
    // final argument, the track type.
    CachedExtractorSource videoSampleSource =
        new CachedExtractorSource(marlinDrm, uri, dataSource, extractor, allocator,
            10485760, PlayerEngine.TYPE_VIDEO);
    // marlinDrm is passed to the video renderer as its DRM session manager, and renderer events go
    // to the player on the main handler.
    MediaCodecVideoTrackRenderer videoRenderer =
        new MediaCodecVideoTrackRenderer(
            videoSampleSource,
            marlinDrm,
            true,
            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
            5000L,
            null,
            mainHandler,
            this.player,
            50);

    CachedExtractorSource audioSampleSource =
        new CachedExtractorSource(marlinDrm, uri, dataSource, extractor, allocator,
            10485760, PlayerEngine.TYPE_AUDIO);
    // The audio renderer uses the same DRM object as the video renderer and reports its events to
    // the player.
    MediaCodecAudioTrackRenderer audioRenderer =
        new MediaCodecAudioTrackRenderer(audioSampleSource, marlinDrm, true, mainHandler, this.player);

    // Only the video and audio slots are filled; the text and metadata slots stay null.
    TrackRenderer[] renderers = new TrackRenderer[PlayerEngine.RENDERER_COUNT];
    renderers[PlayerEngine.TYPE_VIDEO] = videoRenderer;
    renderers[PlayerEngine.TYPE_AUDIO] = audioRenderer;
    callback.onRenderers(null, null, null, renderers, bandwidthMeter);
  }
}
