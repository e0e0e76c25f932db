/*
 * Builds the track renderers for an HLS stream in two steps. buildRenderers stores the player and
 * callback, then fetches and parses the playlist once on the player's main-handler looper. When
 * the playlist arrives, onSingleManifest creates one chunk source and one sample source, which are
 * shared by the video, audio, ID3 metadata and EIA-608 caption renderers, and hands the renderer
 * array to the callback. A fetch failure or a decoder query failure goes to the callback's error
 * method instead. The player and callback fields are set by buildRenderers and read by the
 * manifest callbacks, so buildRenderers must run first.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil.DecoderQueryException;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

public class DashRendererBuilder
    implements PlayerEngine.RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {
  private final Context context;
  private final String userAgent;
  private final String manifestUrl;
  private final AudioCapabilities audioCapabilities;

  /**
   * Set by buildRenderers and read later, when the manifest callback fires.
   */
  private PlayerEngine player;
  private PlayerEngine.RendererBuilderCallback callback;

  public DashRendererBuilder(Context context, String userAgent, String manifestUrl, AudioCapabilities audioCapabilities) {
    this.context = context;
    this.userAgent = userAgent;
    this.manifestUrl = manifestUrl;
    this.audioCapabilities = audioCapabilities;
  }

  @Override
  public void buildRenderers(PlayerEngine player, PlayerEngine.RendererBuilderCallback callback) {
    this.player = player;
    this.callback = callback;
    HlsPlaylistParser parser = new HlsPlaylistParser();
    ManifestFetcher<HlsPlaylist> manifestFetcher = new ManifestFetcher<>(manifestUrl,
        new DefaultUriDataSource(context, userAgent), parser);
    // singleLoad delivers onSingleManifest or onSingleManifestError on this looper, so the
    // renderers are built on the main handler's thread.
    manifestFetcher.singleLoad(player.getMainHandler().getLooper(), this);
  }

  @Override
  public void onSingleManifest(HlsPlaylist manifest) {
    Handler mainHandler = player.getMainHandler();
    // Each allocation unit handed out by this pool is 256 * 1024 = 262144 bytes.
    DefaultLoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(256 * 1024));
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    // Obtain video track indexes.
    int[] videoTrackIndexes = null;
    // Only a master playlist lists variants. For a media playlist, videoTrackIndexes stays null
    // and is passed to the chunk source as null.
    if (manifest instanceof HlsMasterPlaylist) {
      HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
      try {
        videoTrackIndexes =
            VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(context, masterPlaylist.variants, null, false);
      } catch (DecoderQueryException ex) {
        // A decoder query failure ends the build here, and no renderers are created.
        callback.onRenderersError(ex);
        return;
      }
    }

    // Sample source.
    DefaultUriDataSource dataSource = new DefaultUriDataSource(context, bandwidthMeter,
        userAgent);
    // The same bandwidth meter is given to the data source, to this chunk source and to the
    // callback.
    HlsChunkSource chunkSource = new HlsChunkSource(dataSource, manifestUrl, manifest, bandwidthMeter,
        videoTrackIndexes, 1, audioCapabilities);
    // The sample source gets a buffer of 16 * 256 * 4096 = 16777216 bytes (16 MiB). All four
    // renderers below read from this one source.
    HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl, 16 * 256 * 4096, true, mainHandler,
        player, 0);

    // Renderers.
    MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
        MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
         mainHandler, player, 50);
    MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

    MetadataTrackRenderer metadataRenderer = new MetadataTrackRenderer<>(sampleSource, new Id3Parser(),
        player, mainHandler.getLooper());
    Eia608TrackRenderer closedCaptionRenderer = new Eia608TrackRenderer(sampleSource,
        player, mainHandler.getLooper());

    // Slots are indexed by the PlayerEngine type constants, and any slot not assigned here stays
    // null.
    TrackRenderer[] renderers = new TrackRenderer[PlayerEngine.RENDERER_COUNT];
    renderers[PlayerEngine.TYPE_VIDEO] = videoRenderer;
    renderers[PlayerEngine.TYPE_AUDIO] = audioRenderer;
    renderers[PlayerEngine.TYPE_TEXT] = closedCaptionRenderer;
    renderers[PlayerEngine.TYPE_METADATA] = metadataRenderer;
    callback.onRenderers(null, null, null, renderers, bandwidthMeter);
  }

  @Override
  public void onSingleManifestError(IOException e) {
    // A playlist fetch or parse failure reaches the callback as an IOException, and no renderers
    // are built.
    callback.onRenderersError(e);
  }
}
