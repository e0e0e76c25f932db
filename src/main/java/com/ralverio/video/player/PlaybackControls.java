/*
 * Draws an overlay bar of buttons and a seek bar that drives a Listener. show makes the bar
 * visible once an anchor is set, refreshes the buttons, and starts a progress loop that repeats
 * once per playback second while playing. It also arms an auto-hide timer; hide cancels both the
 * loop and the timer. Skips and seek-bar drags seek through the Listener and report QoS actions to
 * an optional manager. setAnchorView must run before show for the bar to appear, and
 * setMediaPlayer before any button is used.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralverio.video.R;
import com.ralverio.video.qos.QosEventData;
import com.ralverio.video.qos.QosEventManager;

import java.util.Locale;

/**
 * Playback controls laid over the bottom of the anchor: play/pause, 10 s back and forward, a seek
 * bar with the buffered share, the times, and zoom. Skips and seeks are reported as QoS rewind,
 * fast-forward and seek events.
 */
public class PlaybackControls extends FrameLayout {
  /** What the controls drive; the player activity implements it. */
  public interface Listener {
    boolean canPause();

    int getCurrentPosition();

    int getDuration();

    boolean isZoomed();

    boolean isScaleEnabled();

    boolean canSkipBack();

    int getBufferPercentage();

    boolean canSkipForward();

    void seekTo(int msec);

    boolean isPlaying();

    void pause();

    void start();

    void toggleZoom();
  }

  private static final int SKIP_MS = 10000;
  /**
   * Auto-hide delay applied after each interaction.
   */
  private static final int DEFAULT_TIMEOUT_MS = 3000;
  /**
   * Seek bar resolution: positions map onto 0..1000, so each step of a 7,200,000 ms video is 7,200
   * ms.
   */
  private static final int PROGRESS_MAX = 1000;

  private final ImageButton pauseButton;
  private final ImageButton rewButton;
  private final ImageButton ffwdButton;
  private final ImageButton zoomButton;
  private final SeekBar progress;
  private final TextView currentTime;
  private final TextView endTime;

  private Listener player;
  private QosEventManager qosEventManager;
  private ViewGroup anchor;
  /**
   * True while visible. It is set only when show finds an anchor.
   */
  private boolean showing;
  /**
   * True while the user drags the thumb. It pauses the progress refresh so the refresh does not
   * move the thumb under the finger.
   */
  private boolean dragging;

  private final Runnable fadeOut = new Runnable() {
    @Override
    public void run() {
      hide();
    }
  };

  private final Runnable showProgress = new Runnable() {
    @Override
    public void run() {
      int position = setProgress();
      // The loop stops while dragging, while hidden, without a player, or when paused. The next
      // show starts it again.
      if (!dragging && showing && player != null && player.isPlaying()) {
        // Waits until the next whole second of playback. At 12,300 ms it waits 700 ms, so the
        // clock ticks on second boundaries.
        postDelayed(this, 1000 - (position % 1000));
      }
    }
  };

  public PlaybackControls(Context context) {
    super(context);
    LinearLayout bar = new LinearLayout(context);
    bar.setOrientation(LinearLayout.VERTICAL);
    bar.setBackgroundColor(0xCC000000);
    LinearLayout buttons = new LinearLayout(context);
    buttons.setGravity(Gravity.CENTER);
    rewButton = addButton(buttons, android.R.drawable.ic_media_rew);
    pauseButton = addButton(buttons, android.R.drawable.ic_media_pause);
    ffwdButton = addButton(buttons, android.R.drawable.ic_media_ff);
    zoomButton = addButton(buttons, android.R.drawable.ic_menu_zoom);
    LinearLayout times = new LinearLayout(context);
    times.setGravity(Gravity.CENTER_VERTICAL);
    currentTime = new TextView(context);
    currentTime.setTextColor(ContextCompat.getColor(context, R.color.screens_text));
    progress = new SeekBar(context);
    progress.setMax(PROGRESS_MAX);
    endTime = new TextView(context);
    endTime.setTextColor(ContextCompat.getColor(context, R.color.screens_text));
    times.addView(currentTime);
    // Zero width with weight 1 lets the seek bar fill the space between the two time labels.
    times.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    times.addView(endTime);
    bar.addView(buttons);
    bar.addView(times);
    addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

    pauseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        doPauseResume();
        show(DEFAULT_TIMEOUT_MS);
      }
    });
    rewButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        skip(-SKIP_MS, QosEventData.VIDEO_ACTION_REWIND);
      }
    });
    ffwdButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        skip(SKIP_MS, QosEventData.VIDEO_ACTION_FAST_FORWARD);
      }
    });
    zoomButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        player.toggleZoom();
        show(DEFAULT_TIMEOUT_MS);
      }
    });
    progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onStartTrackingTouch(SeekBar bar) {
        // An hour-long timeout keeps the bar up during the drag. onStopTrackingTouch sets the
        // normal 3 s timeout again.
        show(3600000);
        dragging = true;
        removeCallbacks(showProgress);
      }

      @Override
      public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
        if (fromUser && player != null) {
          // Seeks on every move, not only on release. Value 250 with a 600,000 ms duration seeks
          // to 150,000 ms. The long cast keeps duration × value from overflowing int.
          int position = (int) ((long) player.getDuration() * value / PROGRESS_MAX);
          player.seekTo(position);
          currentTime.setText(stringForTime(position));
        }
      }

      @Override
      public void onStopTrackingTouch(SeekBar bar) {
        dragging = false;
        // Sends one seek event per drag, however many seeks the drag issued.
        sendQosEvent(QosEventData.VIDEO_ACTION_SEEK);
        show(DEFAULT_TIMEOUT_MS);
      }
    });
  }

  private ImageButton addButton(LinearLayout parent, int icon) {
    ImageButton button = new ImageButton(getContext());
    button.setImageResource(icon);
    button.setBackgroundColor(Color.TRANSPARENT);
    parent.addView(button);
    return button;
  }

  /** Lays the controls over the bottom of the anchor, hidden until show(). */
  public void setAnchorView(ViewGroup view) {
    // Detaches from any earlier parent first, since a view can have only one parent.
    if (getParent() != null) {
      ((ViewGroup) getParent()).removeView(this);
    }
    anchor = view;
    setVisibility(GONE);
    anchor.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM));
  }

  public void setMediaPlayer(Listener player) {
    this.player = player;
    updateButtons();
  }

  public void setQosEventManager(QosEventManager qosEventManager) {
    this.qosEventManager = qosEventManager;
  }

  /** A timeout of 0 keeps the controls up until hide(). */
  public void show(int timeout) {
    if (!showing && anchor != null) {
      setVisibility(VISIBLE);
      showing = true;
    }
    updateButtons();
    // Removing before posting keeps a single progress loop. The post refreshes the display now and
    // restarts the loop if playing.
    removeCallbacks(showProgress);
    post(showProgress);
    // Cancels any earlier auto-hide, so each show restarts the countdown from the new timeout.
    removeCallbacks(fadeOut);
    if (timeout != 0) {
      postDelayed(fadeOut, timeout);
    }
  }

  public void hide() {
    if (showing) {
      removeCallbacks(showProgress);
      removeCallbacks(fadeOut);
      setVisibility(GONE);
      showing = false;
    }
  }

  public boolean isShowing() {
    return showing;
  }

  /** The play/pause media key toggles playback and shows the controls. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
      // Only the first key-down toggles playback. Repeats and key-ups are consumed too, because
      // these keys always return true.
      if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && player != null) {
        doPauseResume();
        show(DEFAULT_TIMEOUT_MS);
      }
      return true;
    }
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void setEnabled(boolean enabled) {
    pauseButton.setEnabled(enabled);
    rewButton.setEnabled(enabled);
    ffwdButton.setEnabled(enabled);
    zoomButton.setEnabled(enabled);
    progress.setEnabled(enabled);
    super.setEnabled(enabled);
  }

  private void doPauseResume() {
    if (player.isPlaying()) {
      player.pause();
    } else {
      player.start();
    }
    updateButtons();
  }

  private void skip(int deltaMs, int qosEvent) {
    // The target is passed unclamped (4,000 − 10,000 = −6,000 ms), so range limits are left to the
    // Listener's seekTo.
    player.seekTo(player.getCurrentPosition() + deltaMs);
    sendQosEvent(qosEvent);
    show(DEFAULT_TIMEOUT_MS);
  }

  private void sendQosEvent(int videoAction) {
    if (qosEventManager != null) {
      qosEventManager.sendQosEvent(videoAction);
    }
  }

  private void updateButtons() {
    if (player == null) {
      return;
    }
    pauseButton.setImageResource(player.isPlaying() ? android.R.drawable.ic_media_pause
        : android.R.drawable.ic_media_play);
    // While paused, this button stays enabled so playback can resume; while playing, it needs
    // canPause. Every button is disabled while the controls are disabled.
    pauseButton.setEnabled(isEnabled() && (!player.isPlaying() || player.canPause()));
    rewButton.setEnabled(isEnabled() && player.canSkipBack());
    ffwdButton.setEnabled(isEnabled() && player.canSkipForward());
    // Zoom is hidden, not just disabled, when scaling is off.
    zoomButton.setVisibility(player.isScaleEnabled() ? VISIBLE : GONE);
    zoomButton.setSelected(player.isZoomed());
  }

  private int setProgress() {
    // Returns 0 while dragging, so the thumb and time text keep showing the drag position rather
    // than playback.
    if (player == null || dragging) {
      return 0;
    }
    int position = player.getCurrentPosition();
    int duration = player.getDuration();
    if (duration > 0) {
      // Computed in long because 1000 × 3,000,000 would overflow int. At 90,000 of 360,000 ms the
      // bar reads 250. A zero or unknown duration leaves the bar where it was.
      progress.setProgress((int) ((long) PROGRESS_MAX * position / duration));
    }
    // Rescales a 0..100 buffer percentage to 0..1000; for example, 40% becomes 400.
    progress.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
    currentTime.setText(stringForTime(position));
    endTime.setText(stringForTime(duration));
    return position;
  }

  private static String stringForTime(int timeMs) {
    // Hours appear only from 3,600 s: 3,725,000 ms gives "1:02:05" and 125,000 ms gives "02:05".
    // Locale.US keeps the digits ASCII.
    int totalSeconds = timeMs / 1000;
    int hours = totalSeconds / 3600;
    return hours > 0
        ? String.format(Locale.US, "%d:%02d:%02d", hours, (totalSeconds / 60) % 60, totalSeconds % 60)
        : String.format(Locale.US, "%02d:%02d", (totalSeconds / 60) % 60, totalSeconds % 60);
  }
}
