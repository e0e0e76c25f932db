/*
 * Drives PlaybackControls against a fake player, checking that showing and hiding switch
 * visibility, that the skip buttons seek by 10 s and each broadcast a QoS event, and that the
 * play/pause media key pauses playback. Buttons are found by position in the controls' view tree,
 * so a layout change breaks the test.
 */
package com.ralverio.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralverio.video.qos.QosEventManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlaybackControlsTest {
  /** Stands in for the activity. */
  private static class Player implements PlaybackControls.Listener {
    int position = 30000;
    boolean playing = true;

    public boolean canPause() { return true; }
    public int getCurrentPosition() { return position; }
    public int getDuration() { return 60000; }
    public boolean isZoomed() { return false; }
    public boolean isScaleEnabled() { return true; }
    public boolean canSkipBack() { return position >= 10000; }
    public int getBufferPercentage() { return 100; }
    public boolean canSkipForward() { return getDuration() - position >= 10000; }
    public void seekTo(int msec) { position = msec; }
    public boolean isPlaying() { return playing; }
    public void pause() { playing = false; }
    public void start() { playing = true; }
    public void toggleZoom() { }
  }

  @Test
  public void skipsAreSeeksReportedAsQosAndTheMediaKeyTogglesPlayback() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    FrameLayout anchor = new FrameLayout(app);
    PlaybackControls controls = new PlaybackControls(app);
    controls.setAnchorView(anchor);
    Player player = new Player();
    controls.setMediaPlayer(player);
    // Its broadcasts go through the Robolectric application, where the test reads them back.
    controls.setQosEventManager(new QosEventManager(null, "s", "player_callback_name", "cb", app, "1"));
    assertEquals(View.GONE, controls.getVisibility());
    controls.show(0);
    assertEquals(View.VISIBLE, controls.getVisibility());

    ViewGroup buttons = (ViewGroup) ((ViewGroup) controls.getChildAt(0)).getChildAt(0);
    // Back from 30000 gives 20000; two forward skips then give 30000 and 40000.
    buttons.getChildAt(0).performClick();
    assertEquals(20000, player.position);
    buttons.getChildAt(2).performClick();
    buttons.getChildAt(2).performClick();
    assertEquals(40000, player.position);
    List<android.content.Intent> sent = shadowOf(app).getBroadcastIntents();
    // One broadcast per click: the back skip carries videoAction 804, forward skips 805.
    assertEquals(3, sent.size());
    assertEquals(804, new JSONObject(sent.get(0).getStringExtra("qosParams")).getInt("videoAction"));
    assertEquals(805, new JSONObject(sent.get(2).getStringExtra("qosParams")).getInt("videoAction"));

    // 85 is KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE; the player is playing, so it pauses.
    assertTrue(controls.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 85)));
    assertEquals(false, player.playing);
    controls.hide();
    assertEquals(View.GONE, controls.getVisibility());
  }
}
