// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Tells its listener when the audio output changes (an HDMI sink plugged in or out). */
public final class AudioCapabilitiesReceiver {

  public interface Listener {
    void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
  }

  private final Context context;
  private final Listener listener;
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (!isInitialStickyBroadcast()) {
        audioCapabilities = new AudioCapabilities();
        listener.onAudioCapabilitiesChanged(audioCapabilities);
      }
    }
  };
  private AudioCapabilities audioCapabilities;

  public AudioCapabilitiesReceiver(Context context, Listener listener) {
    this.context = context;
    this.listener = listener;
  }

  /** Starts listening and returns the current capabilities. */
  public AudioCapabilities register() {
    context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
    audioCapabilities = new AudioCapabilities();
    return audioCapabilities;
  }

  public void unregister() {
    context.unregisterReceiver(receiver);
  }
}
