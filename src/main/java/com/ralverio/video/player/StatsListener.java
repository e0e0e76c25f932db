package com.ralverio.video.player;

import com.google.android.exoplayer.chunk.Format;
import com.ralverio.video.qos.QosEventManager;

/**
 * Feeds what the engine observes into the QoS template between start() and release(): the
 * measured bandwidth, the playing video representation's bandwidth, the time over which frames
 * were dropped, and the audio and subtitle languages. The events themselves are sent by the
 * activity.
 */
public class StatsListener
    implements PlayerEngine.StateListener, PlayerEngine.QosListener, PlayerEngine.FormatListener {
  private final QosEventManager qosEventManager;
  private boolean started;

  public StatsListener(QosEventManager qosEventManager) {
    this.qosEventManager = qosEventManager;
  }

  public void start() {
    // offline playback has no QoS manager (PlayerActivity makes none), so nothing is fed then
    started = qosEventManager != null;
  }

  public void release() {
    started = false;
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
  }

  @Override
  public void onPlayerError(Exception e) {
  }

  @Override
  public void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate) {
    if (started) {
      qosEventManager.setObservedBandwidth(bitrateEstimate);
    }
  }

  @Override
  public void onDroppedFrames(int count, long elapsed) {
    if (started) {
      qosEventManager.setMsFramesDropped(elapsed);
    }
  }

  @Override
  public void onFormatEnabled(int trackType, Format format) {
    if (!started) {
      return;
    }
    switch (trackType) {
      case PlayerEngine.TYPE_VIDEO:
        qosEventManager.setVideoRepresentationBandwidth(format.bitrate);
        break;
      case PlayerEngine.TYPE_AUDIO:
        qosEventManager.setAudioLangCode(format.language);
        break;
      case PlayerEngine.TYPE_TEXT:
        qosEventManager.setSubtitleLangCode(format == null ? "" : format.language);
        break;
      default:
        break;
    }
  }
}
