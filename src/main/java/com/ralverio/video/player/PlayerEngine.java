/*
 * Drives one player core. prepare asks the PlayerSource for renderers through a new
 * BuilderCallback. When the source answers, onRenderers stores the track names and hands the
 * surface to the video renderer. It then applies any track selections and prepares the core. A
 * building state (idle, building, built) lets getPlaybackState report preparing before the core
 * has renderers, and maybeReportPlayerState sends listeners only changes. Core and source events
 * are fanned out to three listener lists and one video listener, and counters track rebuffers and
 * completed loads.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.PlayerControl;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wraps the player core with four renderer slots (0 video, 1 audio, 2 text, 3 metadata) built by a
 * PlayerSource. States use the core's numbering: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
 */
public class PlayerEngine implements ExoPlayer.Listener, ChunkSampleSource.EventListener,
    HlsSampleSource.EventListener, DefaultBandwidthMeter.EventListener,
    MediaCodecVideoTrackRenderer.EventListener, MediaCodecAudioTrackRenderer.EventListener, TextRenderer,
    MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>, DebugTextViewHelper.Provider {

  /** Builds the renderers for one stream kind. */
  public interface PlayerSource {
    void buildRenderers(PlayerEngine player, RendererBuilderCallback callback);
  }

  public interface RendererBuilder extends PlayerSource {
  }

  public interface RendererBuilderCallback {
    /**
     * context gives the track labels their strings; trackNames (by type) replaces them and
     * selectedTracks (by type) the first-track default. Each may be null, as may a renderer slot.
     */
    void onRenderers(Context context, String[][] trackNames, int[] selectedTracks,
        TrackRenderer[] renderers, BandwidthMeter bandwidthMeter);

    void onRenderersError(Exception e);
  }

  public interface ErrorListener {
    void onPlayerError(Exception e);
  }

  /** The video listener (setVideoListener) also gets the video size and the subtitle cues. */
  public interface StateListener extends ErrorListener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    default void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    }

    default void setSubtitleCues(List<Cue> cues) {
    }
  }

  public interface QosListener {
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);

    void onDroppedFrames(int count, long elapsed);
  }

  /** Told of each format that starts playing on a renderer, and of null when text is turned off. */
  public interface FormatListener {
    void onFormatEnabled(int trackType, Format format);
  }

  /**
   * Renderer slot indexes. The core and every renderer array are sized by RENDERER_COUNT.
   */
  public static final int RENDERER_COUNT = 4;
  public static final int TYPE_VIDEO = 0;
  public static final int TYPE_AUDIO = 1;
  public static final int TYPE_TEXT = 2;
  public static final int TYPE_METADATA = 3;

  private static final int RENDERER_BUILDING_STATE_IDLE = 1;
  private static final int RENDERER_BUILDING_STATE_BUILDING = 2;
  private static final int RENDERER_BUILDING_STATE_BUILT = 3;

  private final PlayerSource playerSource;
  private final ExoPlayer player;
  private final PlayerControl playerControl;
  private final Handler mainHandler;
  /**
   * Copy-on-write lists let a callback add listeners without disturbing the loop that is calling
   * it.
   */
  private final CopyOnWriteArrayList<StateListener> listeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<QosListener> qosListeners = new CopyOnWriteArrayList<>();
  private final CopyOnWriteArrayList<FormatListener> formatListeners = new CopyOnWriteArrayList<>();

  /**
   * A single slot: a second setVideoListener replaces the first.
   */
  private StateListener videoListener;
  private BuilderCallback builderCallback;
  /**
   * BUILDING lasts from prepare until the source answers or fails. BUILT lasts until release or a
   * core error.
   */
  private int rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
  /**
   * The last values sent to listeners, which maybeReportPlayerState compares so that it sends only
   * changes.
   */
  private int lastReportedPlaybackState = ExoPlayer.STATE_IDLE;
  private boolean lastReportedPlayWhenReady;
  private Surface surface;
  private TrackRenderer videoRenderer;
  private Context context;
  private String[][] trackNames;
  private boolean backgrounded;
  /**
   * The video track index saved on going to the background and selected again on return.
   */
  private int videoTrackToRestore;
  /**
   * seeking is set by seekTo and cleared at ready. wasReady becomes true at the first ready and is
   * never reset, so buffering before the first ready is not counted as a rebuffer.
   */
  private boolean seeking;
  private boolean wasReady;
  private int rebufferCount;
  /**
   * Counts onLoadCompleted calls from every source; no method resets it.
   */
  private int bufferedSegmentCount;

  public PlayerEngine(PlayerSource playerSource) {
    this.playerSource = playerSource;
    player = ExoPlayer.Factory.newInstance(RENDERER_COUNT);
    player.addListener(this);
    playerControl = new PlayerControl(player);
    // Bound to the looper of the thread that constructs the engine. Sources are given it for their
    // events and callbacks.
    mainHandler = new Handler();
    // Subtitles start off; the caller turns a text track on.
    player.setSelectedTrack(TYPE_TEXT, ExoPlayer.TRACK_DISABLED);
  }

  public PlayerControl getPlayerControl() {
    return playerControl;
  }

  public void addListener(StateListener listener) {
    listeners.add(listener);
  }

  public void setVideoListener(StateListener listener) {
    videoListener = listener;
  }

  public void addQosListener(QosListener listener) {
    qosListeners.add(listener);
  }

  public void addFormatListener(FormatListener listener) {
    formatListeners.add(listener);
  }

  public void setSurface(Surface surface) {
    this.surface = surface;
    pushSurface(false);
  }

  public void clearSurface() {
    surface = null;
    pushSurface(true);
  }

  private void pushSurface(boolean blockForSurfacePush) {
    // Before renderers exist the surface is only stored; onRenderers pushes it later.
    if (videoRenderer == null) {
      return;
    }
    // A clear blocks until the renderer has the null surface, so the caller can then let the old
    // one go. Setting a surface does not wait.
    if (blockForSurfacePush) {
      player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    } else {
      player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
    }
  }

  public int getTrackCount(int type) {
    return player.getTrackCount(type);
  }

  /** The formats of every track, by type. */
  public Format[][] getTracks() {
    Format[][] tracks = new Format[RENDERER_COUNT][];
    for (int type = 0; type < RENDERER_COUNT; type++) {
      tracks[type] = new Format[getTrackCount(type)];
      for (int i = 0; i < tracks[type].length; i++) {
        tracks[type][i] = player.getTrackFormat(type, i);
      }
    }
    return tracks;
  }

  /** Null when there is no such track. */
  public Format getTrackFormat(int type, int index) {
    // A negative or out-of-range index gives null instead of reaching the core.
    return index >= 0 && index < getTrackCount(type) ? player.getTrackFormat(type, index) : null;
  }

  /**
   * The label offered for an audio or text track: its language with the channel and role labels.
   * An empty name means the track is not offered (no language, or a forced subtitle).
   */
  public String getTrackName(int type, int index) {
    // Names supplied by the builder take precedence over labels made from formats.
    if (trackNames != null && trackNames[type] != null) {
      return trackNames[type][index];
    }
    Format format = getTrackFormat(type, index);
    // No format or no language gives "", so the track is not offered.
    if (format == null || format.language == null || format.language.isEmpty()) {
      return "";
    }
    // Without a context, which both the DASH and extractor builders leave null, only the language
    // name is returned, with no channel or role labels.
    Resources resources = context != null ? context.getResources() : null;
    if (type == TYPE_AUDIO) {
      String language = TrackHelper.getLanguageName(format.language);
      return resources == null ? language : TrackHelper.appendAudioLabel(language, format.audioChannels,
          format.role, format.accessibilityRole, resources);
    } else if (type == TYPE_TEXT) {
      String language = SubtitleUtil.getDisplayLanguageName(format.language);
      return resources == null ? language
          : SubtitleUtil.buildTrackLabel(language, format.role, format.accessibilityRole, resources);
    }
    // Video and metadata tracks always get "" unless the builder supplied names.
    return "";
  }

  public int getSelectedTrack(int type) {
    return player.getSelectedTrack(type);
  }

  public void setSelectedTrack(int type, int index) {
    player.setSelectedTrack(type, index);
    // Any negative text index also clears the cues on screen and sends format listeners a null
    // format.
    if (type == TYPE_TEXT && index < 0) {
      setSubtitleCues(Collections.<Cue>emptyList());
      for (FormatListener listener : formatListeners) {
        listener.onFormatEnabled(TYPE_TEXT, null);
      }
    }
  }

  /** In the background the video track is turned off, and restored on return. */
  public void setBackgrounded(boolean backgrounded) {
    // Repeated calls with the same value return here, so the saved video track is never
    // overwritten with the disabled one.
    if (this.backgrounded == backgrounded) {
      return;
    }
    this.backgrounded = backgrounded;
    if (backgrounded) {
      videoTrackToRestore = getSelectedTrack(TYPE_VIDEO);
      setSelectedTrack(TYPE_VIDEO, ExoPlayer.TRACK_DISABLED);
      // The blocking clear ensures the renderer has released the surface before backgrounding
      // continues.
      clearSurface();
    } else {
      setSelectedTrack(TYPE_VIDEO, videoTrackToRestore);
    }
  }

  public void prepare() {
    // Preparing again after a completed build stops the core before rebuilding.
    if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT) {
      player.stop();
    }
    // Dropped so that a surface set during the build is stored rather than sent to the old
    // renderer.
    videoRenderer = null;
    rendererBuildingState = RENDERER_BUILDING_STATE_BUILDING;
    maybeReportPlayerState();
    // A new callback object makes any answer still pending from an earlier build stale.
    builderCallback = new BuilderCallback();
    playerSource.buildRenderers(this, builderCallback);
  }

  private void onRenderers(Context context, String[][] trackNames, int[] selectedTracks,
      TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
    this.context = context;
    this.trackNames = trackNames;
    // May be null when there is no video slot; pushSurface then does nothing.
    videoRenderer = renderers[TYPE_VIDEO];
    pushSurface(false);
    if (selectedTracks != null) {
      for (int type = 0; type < RENDERER_COUNT; type++) {
        // selectedTracks needs one entry per renderer type, four in all.
        player.setSelectedTrack(type, selectedTracks[type]);
      }
    }
    player.prepare(renderers);
    // Set after the core's prepare, so getPlaybackState reports preparing until the core leaves
    // idle.
    rendererBuildingState = RENDERER_BUILDING_STATE_BUILT;
  }

  private void onRenderersError(Exception e) {
    for (StateListener listener : listeners) {
      listener.onPlayerError(e);
    }
    // Back to idle, so getPlaybackState returns the core's own state, and listeners hear of the
    // change.
    rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    maybeReportPlayerState();
  }

  public void release() {
    // With no current callback, any later answer from the source is ignored.
    builderCallback = null;
    rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    surface = null;
    player.release();
  }

  public int getPlaybackState() {
    if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILDING) {
      return ExoPlayer.STATE_PREPARING;
    }
    int playerState = player.getPlaybackState();
    if (rendererBuildingState == RENDERER_BUILDING_STATE_BUILT && playerState == ExoPlayer.STATE_IDLE) {
      // The core may not have started preparing yet.
      return ExoPlayer.STATE_PREPARING;
    }
    return playerState;
  }

  public long getPosition() {
    return player.getCurrentPosition();
  }

  /** The position for the debug overlay (PlayerActivity's DebugTextViewHelper). */
  @Override
  public long getCurrentPosition() {
    return getPosition();
  }

  /** Milliseconds, or -1 while unknown. */
  public long getDuration() {
    return player.getDuration();
  }

  public boolean getPlayWhenReady() {
    return player.getPlayWhenReady();
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    player.setPlayWhenReady(playWhenReady);
  }

  public void seekTo(long positionMs) {
    seeking = true;
    player.seekTo(positionMs);
  }

  /** Loads again from the current position. */
  public void restartLoading() {
    // Seeking to the current position makes the sources reload from there. It counts as a seek, so
    // the buffering it causes is not a rebuffer.
    seekTo(getPosition());
  }

  /** Times playback fell back to buffering after being ready, seeks left out. */
  public int getRebufferCount() {
    return rebufferCount;
  }

  public void resetRebufferCount() {
    rebufferCount = 0;
  }

  /** Loads (playlists, segments, text tracks) completed by the sources. */
  public int getBufferedSegmentCount() {
    return bufferedSegmentCount;
  }

  public Handler getMainHandler() {
    return mainHandler;
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int state) {
    // For example, ready → seekTo → buffering → ready counts nothing, while ready → buffering with
    // no seek adds one.
    if (state == ExoPlayer.STATE_READY) {
      wasReady = true;
      seeking = false;
    } else if (state == ExoPlayer.STATE_BUFFERING && wasReady && !seeking) {
      rebufferCount++;
    }
    maybeReportPlayerState();
  }

  @Override
  public void onPlayerError(ExoPlaybackException exception) {
    // Returns building to idle. Listeners learn of the error through onPlayerError rather than a
    // state report.
    rendererBuildingState = RENDERER_BUILDING_STATE_IDLE;
    for (StateListener listener : listeners) {
      listener.onPlayerError(exception);
    }
  }

  private void maybeReportPlayerState() {
    boolean playWhenReady = player.getPlayWhenReady();
    int playbackState = getPlaybackState();
    if (lastReportedPlayWhenReady != playWhenReady || lastReportedPlaybackState != playbackState) {
      for (StateListener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
      lastReportedPlayWhenReady = playWhenReady;
      lastReportedPlaybackState = playbackState;
    }
  }

  @Override
  public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
    if (videoListener != null) {
      videoListener.onVideoSizeChanged(width, height, pixelWidthHeightRatio);
    }
  }

  @Override
  public void onDroppedFrames(int count, long elapsed) {
    for (QosListener listener : qosListeners) {
      listener.onDroppedFrames(count, elapsed);
    }
  }

  @Override
  public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
    for (QosListener listener : qosListeners) {
      listener.onBandwidthSample(elapsedMs, bytes, bitrateEstimate);
    }
  }

  @Override
  public void onDownstreamFormatChanged(int sourceId, Format format, int trigger, long mediaTimeMs) {
    String mimeType = format.mimeType == null ? "" : format.mimeType;
    // The kind comes from the MIME type: "video/" and "audio/" prefixes, application/id3 as
    // metadata, and anything else, including a missing type, as text.
    int type = mimeType.startsWith("video/") ? TYPE_VIDEO : mimeType.startsWith("audio/") ? TYPE_AUDIO
        : mimeType.equals("application/id3") ? TYPE_METADATA : TYPE_TEXT;
    for (FormatListener listener : formatListeners) {
      listener.onFormatEnabled(type, format);
    }
  }

  @Override
  public void onLoadCompleted(int sourceId, long bytesLoaded) {
    bufferedSegmentCount++;
  }

  @Override
  public void onLoadError(int sourceId, IOException e) {
    // The failed load also fails preparation, which reaches the listeners as a player error.
  }

  @Override
  public void onCues(List<Cue> cues) {
    // Cues that arrive after text is turned off are dropped, so the empty list set by
    // setSelectedTrack stays on screen.
    if (getSelectedTrack(TYPE_TEXT) != ExoPlayer.TRACK_DISABLED) {
      setSubtitleCues(cues);
    }
  }

  private void setSubtitleCues(List<Cue> cues) {
    if (videoListener != null) {
      videoListener.setSubtitleCues(cues);
    }
  }

  @Override
  public void onMetadata(Map<String, Object> metadata) {
    // Timed metadata is not used by the app.
  }

  /** Drops the answer of a build that prepare or release has superseded. */
  private class BuilderCallback implements RendererBuilderCallback {
    @Override
    public void onRenderers(Context context, String[][] trackNames, int[] selectedTracks,
        TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
      // An identity comparison: each prepare replaces builderCallback, and release sets it to
      // null.
      if (builderCallback == this) {
        PlayerEngine.this.onRenderers(context, trackNames, selectedTracks, renderers, bandwidthMeter);
      }
    }

    @Override
    public void onRenderersError(Exception e) {
      if (builderCallback == this) {
        PlayerEngine.this.onRenderersError(e);
      }
    }
  }
}
