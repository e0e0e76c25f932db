/*
 * Builds DASH renderers in two steps. buildRenderers stores the engine and callback and starts one
 * manifest load on the engine's main looper; the fetcher answers in onSingleManifest or
 * onSingleManifestError. On success, the onManifest hook may edit the manifest. Then one load
 * control, one bandwidth meter and one data source are shared by the video, audio and text chunk
 * sources, each with its own buffer budget. The finished renderer array goes to the stored
 * callback, and a failed load reaches that callback as a renderer error.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.drm.MediaDrmCallback;
import com.google.android.exoplayer.drm.StreamingDrmSessionManager;
import com.google.android.exoplayer.text.TextTrackRenderer;
import com.google.android.exoplayer.text.ttml.MimeRoutingDecoder;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

/**
 * Loads a DASH manifest, then builds video, audio and TTML text renderers, one chunk source per
 * adaptation type. With a MediaDrmCallback the video and audio renderers share a Widevine session.
 */
public class CallbackPlayerSource
    implements PlayerEngine.PlayerSource, ManifestFetcher.ManifestCallback<MediaPresentationDescription> {
  /**
   * Allocator block size. The per-type budgets below are counts of these blocks.
   */
  private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
  /**
   * 200 × 65,536 = 13,107,200 bytes of video buffer.
   */
  private static final int VIDEO_BUFFER_SEGMENTS = 200;
  /**
   * 54 × 65,536 = 3,538,944 bytes of audio buffer.
   */
  private static final int AUDIO_BUFFER_SEGMENTS = 54;
  /**
   * 2 × 65,536 = 131,072 bytes of text buffer.
   */
  private static final int TEXT_BUFFER_SEGMENTS = 2;

  protected final Context context;
  private final String userAgent;
  private final String url;
  /**
   * Null means clear content: no session manager is made, and the renderers get null.
   */
  private final MediaDrmCallback drmCallback;

  /**
   * Set by buildRenderers and read by the manifest callbacks, so those callbacks depend on
   * buildRenderers having run first.
   */
  private PlayerEngine player;
  private PlayerEngine.RendererBuilderCallback callback;

  /** contentId, type and audioCapabilities are taken as PlayerActivity passes them; DASH needs none. */
  public CallbackPlayerSource(Context context, String userAgent, String url, String contentId, int type,
      MediaDrmCallback drmCallback, AudioCapabilities audioCapabilities) {
    this.context = context;
    this.userAgent = userAgent;
    this.url = url;
    this.drmCallback = drmCallback;
  }

  @Override
  public void buildRenderers(PlayerEngine player, PlayerEngine.RendererBuilderCallback callback) {
    this.player = player;
    this.callback = callback;
    ManifestFetcher<MediaPresentationDescription> manifestFetcher = new ManifestFetcher<>(url,
        new DefaultUriDataSource(context, userAgent), new MediaPresentationDescriptionParser());
    // The answer is delivered on the main looper, the same thread that the engine's handler and
    // listeners use.
    manifestFetcher.singleLoad(player.getMainHandler().getLooper(), this);
  }

  /** Lets a subclass adjust the manifest before the renderers are built. */
  protected void onManifest(MediaPresentationDescription manifest) {
  }

  @Override
  public void onSingleManifest(MediaPresentationDescription manifest) {
    // Runs before anything reads the manifest, so edits such as FallbackPlayerSource's pruning
    // shape every chunk source built below.
    onManifest(manifest);
    Handler mainHandler = player.getMainHandler();
    // One load control serves all three sources, so they all take their buffers from the same 64
    // KiB-block allocator.
    LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
    // Bandwidth samples go to the engine, which forwards them to its QoS listeners.
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(mainHandler, player);
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter, userAgent);
    // When there is a callback, a single Widevine session manager is made and given to both the
    // video and audio renderers.
    DrmSessionManager drmSessionManager =
        drmCallback == null ? null : StreamingDrmSessionManager.newWidevineInstance(drmCallback);

    ChunkSampleSource videoSource = new ChunkSampleSource(
        new DashChunkSource(manifest, AdaptationSet.TYPE_VIDEO, dataSource), loadControl,
        VIDEO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, PlayerEngine.TYPE_VIDEO);
    ChunkSampleSource audioSource = new ChunkSampleSource(
        new DashChunkSource(manifest, AdaptationSet.TYPE_AUDIO, dataSource), loadControl,
        AUDIO_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, PlayerEngine.TYPE_AUDIO);
    ChunkSampleSource textSource = new ChunkSampleSource(
        new DashChunkSource(manifest, AdaptationSet.TYPE_TEXT, dataSource), loadControl,
        TEXT_BUFFER_SEGMENTS * BUFFER_SEGMENT_SIZE, mainHandler, player, PlayerEngine.TYPE_TEXT);

    // Slots are indexed by the engine's type constants. The metadata slot stays null, which the
    // callback contract allows.
    TrackRenderer[] renderers = new TrackRenderer[PlayerEngine.RENDERER_COUNT];
    renderers[PlayerEngine.TYPE_VIDEO] = new MediaCodecVideoTrackRenderer(videoSource, drmSessionManager,
        true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000, null, mainHandler, player, 50);
    renderers[PlayerEngine.TYPE_AUDIO] = new MediaCodecAudioTrackRenderer(audioSource, drmSessionManager,
        true, mainHandler, player);
    renderers[PlayerEngine.TYPE_TEXT] = new TextTrackRenderer(textSource, player, mainHandler.getLooper(),
        new MimeRoutingDecoder());
    // With a null context the engine labels tracks by language alone. With null selections it
    // keeps its current ones, so text stays off.
    callback.onRenderers(context, null, null, renderers, bandwidthMeter);
  }

  @Override
  public void onSingleManifestError(IOException e) {
    // Failures go through the same callback object, so the engine's check for stale builds applies
    // to them too.
    callback.onRenderersError(e);
  }
}
