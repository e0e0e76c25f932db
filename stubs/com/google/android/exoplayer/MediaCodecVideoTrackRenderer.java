// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmSessionManager;

/**
 * Reports the enabled track's size. Without a surface, the frames due on the playback clock are
 * dropped and reported once maxDroppedFrameCountToNotify have gathered.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
  public interface EventListener {
    void onDroppedFrames(int count, long elapsed);

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);
  }

  public static final int MSG_SET_SURFACE = 1;

  private final Handler eventHandler;
  private final EventListener eventListener;
  private final int maxDroppedFrameCountToNotify;
  private volatile Surface surface;
  private volatile Format format;
  private long lastPositionUs = -1;
  private int droppedFrameCount;
  private long droppedFrameAccumulationStartMs;

  public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode,
      long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    this(source, null, true, videoScalingMode, allowedJoiningTimeMs, null, eventHandler, eventListener,
        maxDroppedFrameCountToNotify);
  }

  /**
   * playClearSamplesWithoutKeys, videoScalingMode, allowedJoiningTimeMs and frameReleaseTimeHelper
   * are ignored in this stub, while ExoPlayer applies the scaling mode to its decoder.
   */
  public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
      boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
      Object frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
      int maxDroppedFrameCountToNotify) {
    super(source, drmSessionManager);
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
    this.maxDroppedFrameCountToNotify = maxDroppedFrameCountToNotify;
  }

  @Override
  protected boolean handlesTrack(Format format) {
    return format.mimeType != null && format.mimeType.startsWith("video/");
  }

  @Override
  protected void onEnabled(int sourceTrack, long positionUs) {
    final Format format = source.getFormat(sourceTrack);
    this.format = format;
    lastPositionUs = -1;
    if (eventHandler != null && eventListener != null && format.width > 0 && format.height > 0) {
      // The ratio is fixed at 1 here, while ExoPlayer reports the format's pixel aspect ratio.
      eventHandler.post(() -> eventListener.onVideoSizeChanged(format.width, format.height, 1f));
    }
  }

  @Override
  protected void onDisabled() {
    format = null;
  }

  @Override
  protected void seekTo(long positionUs) {
    lastPositionUs = -1;
  }

  @Override
  protected void doSomeWork(long positionUs) {
    Format format = this.format;
    // With a surface set, frames are neither rendered nor counted here, whereas ExoPlayer renders
    // them to it.
    if (format == null || surface != null || format.frameRate <= 0) {
      lastPositionUs = positionUs;
      return;
    }
    if (lastPositionUs >= 0 && positionUs > lastPositionUs) {
      int frames = (int) (positionUs * format.frameRate / 1000000)
          - (int) (lastPositionUs * format.frameRate / 1000000);
      if (frames > 0 && droppedFrameCount == 0) {
        droppedFrameAccumulationStartMs = SystemClock.elapsedRealtime();
      }
      droppedFrameCount += frames;
      if (droppedFrameCount >= maxDroppedFrameCountToNotify && eventListener != null) {
        final int count = droppedFrameCount;
        final long elapsed = SystemClock.elapsedRealtime() - droppedFrameAccumulationStartMs;
        droppedFrameCount = 0;
        eventHandler.post(() -> eventListener.onDroppedFrames(count, elapsed));
      }
    }
    lastPositionUs = positionUs;
  }

  @Override
  public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    if (messageType == MSG_SET_SURFACE) {
      surface = (Surface) message;
    }
  }
}
