/*
 * Full-screen video player activity: it builds a PlayerEngine from the incoming content
 * description, lets playback run only while periodic heartbeat responses allow it, and reports
 * progress, errors and quality-of-service events while the user watches. Launch state comes from a
 * saved bundle, else the launching intent, else stored preferences. onStart then prepares the
 * engine, starts the heartbeat loop and checks the network; onStop saves state and releases the
 * engine unless background audio is on. The heartbeat loop runs on a Handler, and each response
 * either schedules the next request or ends in a dialog that finishes the activity. A
 * once-a-second position runnable sends QoS play positions online, re-checks the DRM license
 * offline and returns the window to fullscreen after idle ticks. Playback counts as offline when
 * the heartbeat token is empty, which skips heartbeats, network warnings and QoS reporting.
 */
package com.ralverio.video;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.core.view.GestureDetectorCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.adobe.mobile.Config;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.audio.AudioCapabilitiesReceiver;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.text.CaptionStyleCompat;
import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.SubtitleLayout;
import com.google.android.exoplayer.util.DebugTextViewHelper;
import com.google.android.exoplayer.util.Util;
import com.google.android.exoplayer.util.VerboseLogUtil;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.intertrust.wasabi.ErrorCodeException;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.util.AnalyticsEventTracker;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.player.CallbackPlayerSource;
import com.ralverio.video.player.DashRendererBuilder;
import com.ralverio.video.player.DrmPlayerSource;
import com.ralverio.video.player.ExtractorPlayerSource;
import com.ralverio.video.player.ExtractorRendererBuilder;
import com.ralverio.video.player.FallbackPlayerSource;
import com.ralverio.video.player.HbsManager;
import com.ralverio.video.player.HttpUtil;
import com.ralverio.video.player.PlaybackControls;
import com.ralverio.video.player.PlayerEngine;
import com.ralverio.video.player.PlayerException;
import com.ralverio.video.player.StatsListener;
import com.ralverio.video.player.SubtitleUtil;
import com.ralverio.video.player.TrackHelper;
import com.ralverio.video.player.VideoFrameLayout;
import com.ralverio.video.player.WidevineDrmCallback;
import com.ralverio.video.qos.QosEventData;
import com.ralverio.video.qos.QosEventManager;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * An activity that plays media using {@link PlayerEngine}.
 */
public class PlayerActivity extends AppCompatActivity
        implements SurfaceHolder.Callback, PlayerEngine.StateListener, PlayerEngine.ErrorListener,
        AudioCapabilitiesReceiver.Listener, PlaybackControls.Listener {


    /**
     * Playback location
     */
    public enum PlaybackLocation {
        LOCAL,
        REMOTE
    }

    /**
     * List of various states that we can be in
     */
    public enum PlaybackState {
        PLAYING, PAUSED, BUFFERING, IDLE
    }

    /**
     * Rebuilt for each track dialog. It maps a dialog row position back to the engine's track
     * index, which differs once unnamed tracks are skipped, and onTrackSelected reads it when OK
     * is pressed.
     */
    private ArrayList<TrackOption> trackOptions;

    /**
     * One row of the track dialog: the label shown and the engine track index it selects. The
     * appended Off row carries an index equal to the track count.
     */
    private class TrackOption {
        public String label;
        public int trackIndex;

        public TrackOption(String trackLabel, int trackIndex) {
            this.label = trackLabel;
            this.trackIndex = trackIndex;
        }
    }

    private Uri contentUri;
    /**
     * Chooses the PlayerSource built in createPlayerSource; the value 3 also marks the session as
     * a trailer in onCreate.
     */
    private int contentType;
    private String contentId;
    private String titleText;
    private String subtitleText;
    /**
     * Track indices use -1 for none. They are restored from the bundle, intent or preferences and
     * kept within the engine's track count by updateAudioTrack and updateTextTrack.
     */
    private int audioTrackIndex;
    private int textTrackIndex;
    private String languageCode = "";
    private String marlinContentId;

    /**
     * QoS bookkeeping: paused is set by pause and cleared by start. rebuffering marks a buffering
     * state after the first ready one. awaitingFirstReady stays true until the first ready state
     * sends the play-started event.
     */
    private boolean paused = false;
    private boolean rebuffering = false;
    private boolean awaitingFirstReady = true;

    private View shutter;
    private ImageView loadingIndicator;
    private VideoFrameLayout videoFrame;
    private PlaybackControls playerControls;
    private SurfaceView surfaceView;
    private TextView debugTextView;
    private TextView stateTextView;
    private LinearLayout stateLayout;
    private DebugTextViewHelper debugOverlay;
    private StatsListener qosListener;
    private SubtitleLayout subtitleLayout;
    private ActionBar actionBar;
    private Menu optionsMenu;

    private Handler heartbeatHandler;
    private Runnable heartbeatRunnable;

    private ScaleGestureDetector scaleDetector;
    private GestureDetectorCompat tapDetector;
    private View decorView;
    private AudioCapabilitiesReceiver audioCapabilitiesReceiver;
    private AudioCapabilities audioCapabilities;
    private OrientationEventListener orientationListener;
    /**
     * Width over height of the video, set in onVideoSizeChanged. It stays zero until the first
     * size arrives, which is why the heartbeat paths leave the shutter up while it is zero.
     */
    private float videoAspectRatio;
    /**
     * Whether the frame crops to fill rather than fitting; flipped by toggleZoom, which pinch
     * gestures also call.
     */
    private boolean scaledToFill;

    private CaptioningManager.CaptioningChangeListener captioningListener;
    private boolean isFullscreen;
    /**
     * Read from preferences on each start, turned off by an Off choice or a player error, and
     * written back in savePreferences.
     */
    private boolean textCaptionsEnabled;
    /**
     * Channel count of the last audio track the user picked, or -1 when none was stored;
     * updateAudioTrack always requests at least 2.
     */
    private int audioChannels;
    private boolean backgroundAudio;
    private boolean streamOnMobileNetwork;
    private boolean mobileWarningShown;
    private boolean bandwidthWarningShown;
    /**
     * Set while the network-lost or mobile-network dialog is open. It keeps a second such dialog
     * from stacking and makes start return without resuming playback.
     */
    private boolean networkDialogShown;
    private static final String TRAILER_START_EVENT = "trailer.started";
    private static final String PLAYBACK_START_EVENT = "playback.started";
    private static final String PLAYBACK_ERROR_EVENT = "playback.error";

    /**
     * Seconds between offline license checks in positionUpdater: 60 * 2 = 120, so checks fall on
     * progress 120, 240, 360 and so on.
     */
    private final static short TIME_CHECK_LICENSE = 60 * 2;

    /**
     * Runs positionUpdater once a second while playing; start posts it and pause removes it.
     */
    private Handler positionHandler = new Handler();
    private Boolean isTrailer = Boolean.FALSE;
    private String launchedFrom;
    /**
     * Position ticks left before the overlay is hidden again; resetCountdown sets it to 5 and
     * positionUpdater decrements it.
     */
    private int ticksUntilFullscreen = 5;

    private boolean isOfflinePlayback = false;

    /**
     * Set when the engine must call prepare again: when preparePlayer creates it and after any
     * player error.
     */
    private boolean needsPrepare;
    private PlayerEngine playerEngine;
    /**
     * Position in milliseconds. It is refreshed from the engine on pause, stop, release and every
     * online heartbeat, and preparePlayer seeks a new engine to it.
     */
    private long playbackPosition;

    private PlaybackLocation playbackLocation;
    private String playbackStatus;

    /**
     * Last orientation in degrees that triggered a resolution report. Starting at -720 makes the
     * first reading, even the listener's -1 for unknown, differ by at least 90, so one report
     * always goes out.
     */
    private int displayRotation = -720;

    private CastNativeHandler castHandler;

    /**
     * Alternate id sent to the cast receiver when non-empty, otherwise contentId is used; see
     * castAndFinish.
     */
    private String castHdContentId;
    private HbsManager heartbeatManager;
    private QosEventManager qosManager;
    /**
     * Last active network, refreshed by checkNetworkChange and read by the dialogs to decide
     * whether a failure comes from lost connectivity.
     */
    private NetworkInfo networkInfo;
    private String callbackName;
    private String imageUrl;

    /**
     * Shows the overlay and restarts the five-tick countdown that positionUpdater uses to return
     * to fullscreen.
     */
    private void resetCountdown() {
        this.ticksUntilFullscreen = 5;
        setFullscreen(false);
    }


    /**
     * Reached from onPlayerError when the last known network is down. It sends a critical network
     * QoS error and shows a dialog. Closing the dialog either way re-reads networkInfo as last
     * stored by checkNetworkChange. If that network is still down, it reports code 7, marks the
     * session FAILED and finishes.
     */
    private void showNetworkLostDialog() {

        if (!networkDialogShown) {
            Log.w(TAG, "Lost network connectivity during playback ");
            if (qosManager != null) {
                qosManager.setErrorCode(QosEventData.SEVERITY_CRITICAL, QosEventData.ERR_VIDEO_NETWORK);
                qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);
            }

            final PlayerActivity activity = this;
            // Set before show, so start is blocked and a second call stops at the guard while this
            // dialog is up.
            networkDialogShown = true;

            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);

            builder.setTitle(R.string.dialog_title_network_required)
                    .setMessage(R.string.dialog_content_network_required)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            networkDialogShown = false;
                            dialog.dismiss();

                            boolean connected = (networkInfo != null && (networkInfo.isConnectedOrConnecting() ||
                                    networkInfo.isAvailable()));
                            if (!connected) {
                                setPlaybackStatus("FAILED");
                                reportPlaybackError(7, "Failed due to no network connectivity.", false);
                                activity.finish();
                            }
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            networkDialogShown = false;
                            dialogInterface.dismiss();

                            boolean connected = (networkInfo != null && (networkInfo.isConnectedOrConnecting() ||
                                    networkInfo.isAvailable()));
                            if (!connected) {
                                setPlaybackStatus("FAILED");
                                reportPlaybackError(7, "Failed due to no network connectivity.", false);
                                activity.finish();
                            }
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Asks whether to keep trying after repeated rebuffering. Yes clears the engine's rebuffer
     * count, so the warning condition in onPlayerStateChanged starts over, and restarts loading.
     * No or cancelling reports code 6, marks FAILED and finishes.
     */
    private void showBandwidthWarning() {

        if (!bandwidthWarningShown) {
            bandwidthWarningShown = true;
            Log.w(TAG, "Showing Improve Your Connection dialog warning during playback.");

            final PlayerActivity activity = this;
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);

            builder.setTitle(R.string.dialog_title_insufficient_speed)
                    .setMessage(R.string.dialog_content_insufficient_speed)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            activity.playerEngine.resetRebufferCount();
                            activity.playerEngine.restartLoading();
                            bandwidthWarningShown = false;
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            setPlaybackStatus("FAILED");
                            reportPlaybackError(6, "Bandwidth too low", false);
                            bandwidthWarningShown = false;
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            setPlaybackStatus("FAILED");
                            reportPlaybackError(6, "Bandwidth too low", false);
                            bandwidthWarningShown = false;
                            dialogInterface.dismiss();
                            activity.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    /**
     * Drops any pending heartbeat and resets the manager's state; it does nothing offline. Called
     * from onStop, paired with startHeartbeat in onStart.
     */
    private void stopHeartbeat() {
        if (isOfflinePlayback) {
            return;
        }

        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        heartbeatManager.reset();
    }

    /**
     * Single-tap handler. From the overlay state it goes fullscreen at once; from fullscreen it
     * shows the overlay and restarts the countdown.
     */
    private void toggleOverlay() {

        if (!isFullscreen) {
            setFullscreen(true);
        } else {
            resetCountdown();
        }
    }

    /**
     * TrackHelper chooses both indices from the current ones, the channel request, the engine's
     * tracks, the content language and the caption language. Only the audio choice is applied
     * here; textTrackIndex is stored for updateTextTrack.
     */
    private void updateAudioTrack() {
        int numTracks = playerEngine.getTrackCount(PlayerEngine.TYPE_AUDIO);
        if (numTracks == 0) {
            return;
        }

        // Request at least stereo
        int requestedChannels = audioChannels <= 2 ? 2 : audioChannels;
        // With audioChannels -1 or 1 the request is 2; with 6 it stays 6.
        int[] trackSelectionOverrides = TrackHelper.selectTrackIndices(audioTrackIndex, textTrackIndex, requestedChannels,
                playerEngine.getTracks(), languageCode, TrackHelper.getCaptionLanguage(this));

        audioTrackIndex = trackSelectionOverrides[0];
        textTrackIndex = trackSelectionOverrides[1];

        // Clamped to -1..numTracks-1: with 3 tracks, 5 becomes 2 and -4 becomes -1. A result of -1
        // leaves the current audio track untouched.
        audioTrackIndex = Math.min(numTracks - 1, Math.max(-1, audioTrackIndex));

        int curIndex = playerEngine.getSelectedTrack(PlayerEngine.TYPE_AUDIO);

        if (audioTrackIndex >= 0) {
            if (curIndex != audioTrackIndex) {
                playerEngine.setSelectedTrack(PlayerEngine.TYPE_AUDIO, audioTrackIndex);
            }
        }
    }

    /**
     * Needs the menu stored by onCreateOptionsMenu. It is called again on each player state change
     * because track counts are only known once the engine is prepared. Trailers hide the track and
     * settings entries, and this method only ever hides the cast entry, never shows it.
     */
    private void updateMenuItems() {
        if (optionsMenu == null) {
            return;
        }

        MenuItem menuAudio = optionsMenu.findItem(R.id.action_player_audio_track);
        MenuItem menuSubtitle = optionsMenu.findItem(R.id.action_player_subtitle_track);

        menuAudio.setVisible(hasTrackType(PlayerEngine.TYPE_AUDIO) && !isTrailer);
        menuSubtitle.setVisible(hasTrackType(PlayerEngine.TYPE_TEXT) && !isTrailer);

        MenuItem item = optionsMenu.findItem(R.id.media_route_menu_item);
        if (!castHandler.isCastAvailable()) {
            item.setVisible(false);
        }
        MenuItem menuItem = optionsMenu.findItem(R.id.action_player_settings);
        menuItem.setVisible(!isTrailer);
    }

    /**
     * SubtitleUtil picks the default text track from the current index, the captions flag, the
     * text tracks and both language codes. The result is clamped like the audio index, for example
     * 7 with two tracks becomes 1. Unlike audio, -1 is applied too when it differs from the
     * current selection.
     */
    private void updateTextTrack() {
        if (playerEngine == null) {
            return;
        }

        final int numTracks = playerEngine.getTrackCount(PlayerEngine.TYPE_TEXT);
        if (numTracks == 0) {
            return;
        }

        textTrackIndex = SubtitleUtil.selectDefaultTrack(textTrackIndex, textCaptionsEnabled,
                playerEngine.getTracks()[PlayerEngine.TYPE_TEXT], this.languageCode, SubtitleUtil.getCaptionLanguage(this));

        textTrackIndex = Math.max(-1, textTrackIndex);
        textTrackIndex = Math.min(numTracks - 1, textTrackIndex);

        final int curIndex = playerEngine.getSelectedTrack(PlayerEngine.TYPE_TEXT);
        if (textTrackIndex != curIndex) {
            playerEngine.setSelectedTrack(PlayerEngine.TYPE_TEXT, textTrackIndex);
        }
    }

    /**
     * Runs only when a license content id is set. Runtime.checkLicense signals a failed check by
     * throwing ErrorCodeException. Playback then pauses, a QoS error goes out online, code 5 is
     * reported, the status becomes FAILED, and any dismissal of the dialog finishes the activity.
     * Called after every later heartbeat response and every 120 seconds offline.
     */
    private void checkDrmLicense() {
        if (marlinContentId != null && !marlinContentId.isEmpty()) {
            try {
                com.intertrust.wasabi.Runtime.checkLicense(marlinContentId);
            } catch (com.intertrust.wasabi.ErrorCodeException e) {
                if (this.isPlaying() && canPause()) {
                    this.pause();
                }

                if (!isOfflinePlayback) {
                    qosManager.setErrorCode(1231, "ERR_DRM_BASE:ERR_DRM_UNKNOWN(501)");
                    qosManager.sendQosEvent(811);
                }

                setPlaybackStatus("FAILED");
                reportPlaybackError(5, "DRM License Expired", false);
                final PlayerActivity activity = this;
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);

                builder.setMessage(R.string.dialog_content_playback_rental_expired)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Runs from onStart and on every connectivity broadcast, and stores the active network for the
     * other dialogs. When the stream-on-mobile setting is off and the active network is any type
     * other than TYPE_WIFI, it pauses and asks. OK or cancel reports code 2 and finishes. Settings
     * opens SettingsActivity, and the check runs again when onStart follows.
     */
    private void checkNetworkChange() {
        if (isOfflinePlayback) {
            return;
        }

        // The read-and-decide step holds the activity's monitor, so two calls cannot interleave
        // between reading networkInfo and setting networkDialogShown.
        synchronized (this) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkInfo = connectivityManager.getActiveNetworkInfo();

            if (qosManager != null) {
                qosManager.setNetworkInfo(networkInfo);
            }

            boolean connected = (networkInfo != null && (networkInfo.isConnectedOrConnecting() ||
                    networkInfo.isAvailable()));
            // A disconnected network returns here without a dialog; the network-lost dialog is
            // opened from onPlayerError instead.
            if (!connected) {
                return;
            }

            boolean shouldShowWarning = !streamOnMobileNetwork &&
                    !mobileWarningShown &&
                    !networkDialogShown &&
                    networkInfo.getType() != ConnectivityManager.TYPE_WIFI;
            if (shouldShowWarning) {
                Log.w(TAG, "Showing stream over mobile network warning during playback.");

                final boolean wasPlaying = isPlaying();

                // Playback is paused before the dialog. With networkDialogShown set, start returns
                // early until a button clears it.
                pause();

                final PlayerActivity activity = this;
                networkDialogShown = true;

                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
                builder.setTitle(R.string.dialog_title_no_wifi)
                        .setMessage(R.string.dialog_content_playback_over_mobile_network)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                setPlaybackStatus("FAILED");
                                reportPlaybackError(2, "Failed due to mobile network streaming attempt.", false);

                                networkDialogShown = false;
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                networkDialogShown = false;
                                dialog.dismiss();

                                openSettings();
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                setPlaybackStatus("FAILED");
                                reportPlaybackError(2, "Failed due to mobile network streaming attempt.", false);

                                networkDialogShown = false;
                                dialogInterface.dismiss();
                                activity.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Builds a single-choice dialog over the named tracks of one type. A lone unnamed track
     * becomes On and Off rows. Otherwise unnamed tracks are skipped, so row position and track
     * index can differ, and trackOptions records the mapping. OK passes the chosen row to the
     * optional listener and to onTrackSelected; Cancel changes nothing.
     */
    private void showTrackDialog(int dialogResource, DialogInterface.OnClickListener listener, final int trackType) {
        if (playerEngine == null) {
            return;
        }
        int trackCount = playerEngine.getTrackCount(trackType);
        if (trackCount < 1) {
            return;
        }
        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
        builder.setTitle(dialogResource);

        final Resources resources = getResources();

        trackOptions = new ArrayList<TrackOption>();

        int selectedTrackIndex = playerEngine.getSelectedTrack(trackType);
        // A one-element array so the anonymous click listeners below can update the choice; -1
        // means no row is preselected.
        final int[] selectedIndex = {-1};
        if (trackCount == 1 && TextUtils.isEmpty(playerEngine.getTrackName(trackType, 0))) {
            trackOptions.add(new TrackOption(resources.getString(R.string.on), 0));
            trackOptions.add(new TrackOption(resources.getString(R.string.off), 1));
        } else {
            for (int i = 0; i < trackCount; ++i) {
                String trackName = playerEngine.getTrackName(trackType, i);
                if (trackName.isEmpty()) {
                    continue;
                }

                // Row positions count only kept tracks. With tracks A, unnamed and C, and C
                // selected, the preselected row is 1.
                if (selectedTrackIndex == i) {
                    selectedIndex[0] = trackOptions.size();
                }

                trackOptions.add(new TrackOption(trackName, i));
            }
        }

        // Reached when every track has an empty name, so no dialog appears.
        if (trackOptions.isEmpty()) {
            return;
        }

        // The appended Off row carries trackCount as its index, one past the last track, which
        // onTrackSelected turns into -1. Off becomes the preselected row when text is disabled or
        // the selected track was not listed.
        if (trackType == PlayerEngine.TYPE_TEXT) {
            // Add "Off" as last entry
            if (selectedTrackIndex == ExoPlayer.TRACK_DISABLED || selectedIndex[0] == -1) {
                selectedIndex[0] = trackOptions.size();
            }

            trackOptions.add(new TrackOption(resources.getString(R.string.off), trackCount));
        }

        String[] trackOptionNames = new String[trackOptions.size()];
        for (int i = 0; i < trackOptions.size(); ++i) {
            trackOptionNames[i] = trackOptions.get(i).label;
        }

        // Clicking a row only records it; nothing changes until OK.
        builder.setSingleChoiceItems(trackOptionNames, selectedIndex[0], new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex[0] = which;
            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (listener != null) {
                    listener.onClick(dialog, selectedIndex[0]);
                }

                onTrackSelected(dialog, selectedIndex[0], trackType);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        // Only the subtitle dialog gets a button to the system captioning settings. Changes made
        // there come back through the listener registered in setupCaptions.
        if (trackType == PlayerEngine.TYPE_TEXT) {
            builder.setNeutralButton(R.string.settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    Intent intent = new Intent(Settings.ACTION_CAPTIONING_SETTINGS);
                    startActivity(intent);
                }
            });
        }

        Dialog trackDialog = builder.create();
        trackDialog.show();
    }

    /**
     * Turns a dialog row into a track index and applies it. For text, Off also clears the captions
     * flag; the text and audio selections are then recomputed, and the flag follows whether the
     * chosen format has a caption role. For audio, the chosen track's channel count becomes the
     * new channel request. A heartbeat follows at once, so online the server sees the new tracks.
     */
    private void onTrackSelected(DialogInterface dialog, int which, int trackType) {
        if (playerEngine == null) {
            return;
        }

        // which is -1 when OK is pressed with no row chosen. With three tracks the Off row holds
        // 3, and 3 >= 3 makes it -1.
        int trackIndex = which >= 0 ? trackOptions.get(which).trackIndex : -1;
        // The "Off" entry points past the last track
        if (trackIndex >= playerEngine.getTrackCount(trackType)) {
            trackIndex = -1;
        }

        if (trackType == PlayerEngine.TYPE_TEXT) {
            textTrackIndex = trackIndex;
            if (trackIndex == -1) {
                textCaptionsEnabled = false;
            }
            updateTextTrack();
            updateAudioTrack();
            Format format = playerEngine.getTrackFormat(trackType, textTrackIndex);
            if (textTrackIndex >= 0 && format != null) {
                textCaptionsEnabled = SubtitleUtil.isCaptionRole(format.role, format.accessibilityRole);
            }
        } else if (trackType == PlayerEngine.TYPE_AUDIO) {
            audioTrackIndex = trackIndex;
            updateAudioTrack();
            Format format = playerEngine.getTrackFormat(trackType, audioTrackIndex);
            if (audioTrackIndex >= 0 && format != null) {
                audioChannels = format.audioChannels;
            }
        }

        requestHeartbeat();
    }

    public void showSubtitleTrackDialog() {
        showTrackDialog(R.string.player_menu_subtitle_track, null, PlayerEngine.TYPE_TEXT);
    }

    public void showAudioTrackDialog() {
        showTrackDialog(R.string.player_menu_audio_track, null, PlayerEngine.TYPE_AUDIO);
    }

    /**
     * Takes 5.33% of the shorter screen side, never below the subtitle_minimum_font_size
     * dimension. On a 1080 by 1920 screen that is 1080 * 0.0533 ≈ 57.6 pixels, unless the minimum
     * is larger.
     */
    private float getSubtitleFontSize() {
        Display display = ((WindowManager) getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final float fraction = 0.0533f;
        final float referenceHeight = Math.min(size.x, size.y);
        final float fontSize = Math.max(getResources().getDimension(R.dimen.subtitle_minimum_font_size),
                referenceHeight * fraction);
        return fontSize;
    }

    /**
     * Maps contentType to a PlayerSource. 0 and 100 build a CallbackPlayerSource, 0 with a
     * WidevineDrmCallback and 100 without. 2 builds a DashRendererBuilder, 3 and 5 an MP4
     * ExtractorPlayerSource, 99 a DrmPlayerSource, 101 a FallbackPlayerSource and 102 an
     * ExtractorRendererBuilder. Any other value, including the -1 default, throws
     * IllegalStateException out of preparePlayer.
     */
    private PlayerEngine.PlayerSource createPlayerSource() {

        final String userAgent = Util.getUserAgent(this, getResources().getString(R.string.app_name));

        switch (contentType) {
            case 0:
                return new CallbackPlayerSource(this, userAgent,
                        contentUri.toString(), contentId, contentType, new WidevineDrmCallback(contentId),
                        audioCapabilities);
            case 2:
                return new DashRendererBuilder(this, userAgent, contentUri.toString(), audioCapabilities);
            case 3:
            case 5:
                return new ExtractorPlayerSource(this, userAgent, contentUri,
                        new Mp4Extractor());
            case 99:
                return new DrmPlayerSource(this, userAgent,
                        contentUri.toString(), new WidevineDrmCallback(contentId), audioCapabilities);
            case 100:
                return new CallbackPlayerSource(this, userAgent,
                        contentUri.toString(), contentId, contentType, null,
                        audioCapabilities);
            case 101:
                return new FallbackPlayerSource(this, userAgent,
                        contentUri.toString(), contentId, contentType, null,
                        audioCapabilities);
            case 102:
                return new ExtractorRendererBuilder(this, userAgent, contentUri, contentId,
                        new Mp4Extractor());
        }
        throw new IllegalStateException("Unsupported type: " + contentType);
    }

    /**
     * Called only after the Util.SDK_INT >= 19 check in setupCaptions, the level at which
     * CaptioningManager exists.
     */
    @TargetApi(19)
    private float getCaptionFontScale() {
        CaptioningManager captioningManager
                = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return captioningManager.getFontScale();
    }

    /**
     * Same API-level precondition as getCaptionFontScale; the system user style is converted into
     * ExoPlayer's compat style.
     */
    @TargetApi(19)
    private CaptionStyleCompat getCaptionStyle() {
        CaptioningManager captioningManager
                = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        return CaptionStyleCompat.createFromCaptionStyle(captioningManager.getUserStyle());
    }

    /**
     * Decides whether a track menu is worth showing. Text needs at least one named track; audio
     * needs more than one track so there is a choice. Two text tracks with one unnamed leave 1 >
     * 0, so it is shown; a single audio track gives 1 > 1, so it is hidden.
     */
    private boolean hasTrackType(int trackType) {
        int minTracks = (trackType == PlayerEngine.TYPE_TEXT) ? 0 : 1;
        int numTracks = (playerEngine != null ? playerEngine.getTrackCount(trackType) : 0);
        if (numTracks > 0 && trackType == PlayerEngine.TYPE_TEXT) {
            // Make sure there are actual subtitles
            for (int i = 0; i < numTracks; ++i) {
                String name = playerEngine.getTrackName(trackType, i);
                if (name.isEmpty()) {
                    --numTracks;
                }
            }
        }
        return (numTracks > minTracks);
    }

    /**
     * Offline sessions only reveal the video. Online, the value of error.networkResponse.statusCode picks the QoS error
     * code, and the failure is counted before rescheduling, so repeated errors eventually end in
     * showHeartbeatFailure.
     */
    private void handleHeartbeatError(VolleyError error) {

        // Offline there is nothing to retry; the shutter is simply lifted.
        if (isOfflinePlayback) {
            shutter.setVisibility(View.GONE);
            return;
        }

        if (error != null && error.networkResponse != null) {
            Log.w(TAG, "HBS error: " + error.networkResponse.toString());
        } else if (error != null) {
            Log.w(TAG, "HBS error: " + error.getMessage());
        }

        // HTTP 400 and 403 get their own heartbeat codes. Any other failure, including one with no
        // response at all, uses the generic request error.
        if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 400) {
            qosManager.setErrorCode(QosEventData.SEVERITY_NORMAL, QosEventData.ERR_HEARTBEAT_HTTP_BAD_REQUEST);
        } else if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 403) {
            qosManager.setErrorCode(QosEventData.SEVERITY_NORMAL, QosEventData.ERR_HEARTBEAT_HTTP_FORBIDDEN);
        } else {
            qosManager.setErrorCode(QosEventData.SEVERITY_NORMAL, QosEventData.ERR_HEARTBEAT_REQUEST_ERROR);
        }

        qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);

        // Recorded before scheduling, so the delay that scheduleHeartbeat reads already counts
        // this failure. A negative delay routes to showHeartbeatFailure instead of another
        // attempt.
        heartbeatManager.recordFailure();
        scheduleHeartbeat();
    }

    private static final String TAG = "PlayerActivity";

    /**
     * Offline or while casting it only lifts the shutter. Otherwise it pauses, covers the video
     * with the shutter and ends in a dialog that finishes the activity. A valid refusal from the
     * server gets the play-not-allowed message; an invalid signature or other state gets the
     * generic playback error.
     */
    private void showHeartbeatFailure() {

        if (isOfflinePlayback || castHandler.isConnected()) {
            shutter.setVisibility(View.GONE);
            return;
        }

        // Built before branching, so both reports carry the manager's allow-play and signature
        // flags.
        final String errMsg = "HBS failure - allowPlay: " + heartbeatManager.getAllowPlay()
                + " isValid: " + heartbeatManager.getSignatureValid();

        if (isPlaying() && canPause()) {
            pause();
        }

        shutter.setVisibility(View.VISIBLE);

        // A valid signature with allowPlay false is a deliberate refusal, reported as fatal
        // not-allowed-playing with low impact.
        if (!heartbeatManager.getAllowPlay() && heartbeatManager.getSignatureValid()) {
            qosManager.setErrorCode(QosEventData.SEVERITY_FATAL, QosEventData.ERR_NOT_ALLOWED_PLAYING);
            qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);
            reportPlaybackError(110, errMsg, false);

            // Any exception while building or showing the dialog is logged instead of propagated,
            // here and in the other branch.
            try {

                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
                final PlayerActivity activity = this;
                builder.setMessage(R.string.dialog_content_playback_error_later_heartbeat)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } catch (Exception e) {
                Log.e(TAG, "heartbeatFailure " + e.getMessage());
            }
        } else {
            if (!heartbeatManager.getSignatureValid()) {
                qosManager.setErrorCode(QosEventData.SEVERITY_FATAL, QosEventData.ERR_HEARTBEAT_INVALID_SIGNATURE);
            } else {
                qosManager.setErrorCode(QosEventData.SEVERITY_FATAL, QosEventData.ERR_HEARTBEAT_UNKNOWN);
            }

            qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);
            final PlayerActivity activity = this;

            setPlaybackStatus("FAILED");

            // The impact flag is low when the cached network is down and critical otherwise.
            boolean connected = (networkInfo != null && (networkInfo.isConnectedOrConnecting() ||
                    networkInfo.isAvailable()));
            if (!connected) {
                reportPlaybackError(110, errMsg, false);
            } else {
                reportPlaybackError(110, errMsg, true);

            }

            try {
                androidx.appcompat.app.AlertDialog.Builder builder =
                        new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);

                builder.setTitle(R.string.dialog_title_playback_error)
                        .setMessage(R.string.dialog_content_playback_error)
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert).show();
            } catch (Exception e) {
                Log.e(TAG, "heartbeatFailure " + e.getMessage());
            }
        }
    }

    /**
     * Applies the user's caption style and scale to subtitleLayout on every start. It also
     * registers a listener so later changes in the system caption settings reach the layout while
     * playing. The fractional text size is the base 0.0533 times the user's scale: scale 1.5 gives
     * about 0.08.
     */
    private void setupCaptions() {

        final float fontSize = getSubtitleFontSize();

        CaptionStyleCompat userStyle;
        float userFontScale;
        // The caption style and scale come from CaptioningManager only when Util.SDK_INT is at least 19;
        // otherwise the defaults apply.
        if (Util.SDK_INT >= 19) {
            userStyle = getCaptionStyle();
            userFontScale = getCaptionFontScale();
        } else {
            userStyle = CaptionStyleCompat.DEFAULT;
            userFontScale = 1.0F;
        }
        subtitleLayout.setStyle(userStyle);
        subtitleLayout.setFractionalTextSize(userFontScale * 0.0533F);

        final CaptioningManager captioningManager = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
        // The listener is registered once per activity, on the first start, and removed in
        // onDestroy.
        if (Util.SDK_INT >= 19 && captioningListener == null) {
            captioningManager.getLocale();
            captioningListener = new CaptioningManager.CaptioningChangeListener() {
                @Override
                public void onEnabledChanged(boolean enabled) {
                    super.onEnabledChanged(enabled);
                    // Turning captions off only clears the stored index, which takes effect on the
                    // next updateTextTrack. Turning them on with nothing selected forces the flag
                    // and reselects at once.
                    if (!enabled) {
                        textTrackIndex = -1;
                    }
                    else if (textTrackIndex == -1){
                        PlayerActivity.this.textCaptionsEnabled = true;
                        updateTextTrack();
                    }

                }

                @Override
                public void onFontScaleChanged(float fontScale) {
                    super.onFontScaleChanged(fontScale);
                    // Same 0.0533 base as setupCaptions, so a live scale change matches what a
                    // restart would give.
                    subtitleLayout.setFractionalTextSize(fontScale * 0.0533F);
                }

                @Override
                public void onLocaleChanged(Locale locale) {
                    super.onLocaleChanged(locale);
                }

                @Override
                public void onUserStyleChanged(android.view.accessibility.CaptioningManager.CaptionStyle userStyle) {
                    super.onUserStyleChanged(userStyle);
                    // A style change made in system settings is converted and applied without
                    // restarting playback.
                    final CaptionStyleCompat style = CaptionStyleCompat.createFromCaptionStyle(userStyle);
                    subtitleLayout.setStyle(style);
                }
            };
            captioningManager.addCaptioningChangeListener(captioningListener);
        }

    }

    @Override
    public boolean canPause() {
        return true;
    }

    /**
     * New capabilities, or no engine yet, rebuild the player: releasePlayer stores the position
     * and preparePlayer seeks back to it with a source built for the new capabilities. Unchanged
     * capabilities only bring an existing engine out of the background state.
     */
    @Override
    public void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities) {
        boolean sourceChanged = !audioCapabilities.equals(this.audioCapabilities);

        if (playerEngine == null || sourceChanged) {
            this.audioCapabilities = audioCapabilities;
            releasePlayer();
            preparePlayer();
        } else {
            playerEngine.setBackgrounded(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Restores launch state from the saved bundle, else from the intent when it carries a data
     * URI, else from the preferences written by savePreferences. It then inflates views, marks the
     * window secure, decides offline mode and sends start analytics. The engine itself is created
     * in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STOPPED goes into the result immediately, so the caller gets an event even if the
        // activity closes before playing.
        setPlaybackStatus("STOPPED");

        VerboseLogUtil.setEnableAllTags(false);

        heartbeatManager = HbsManager.getInstance();

        actionBar = getSupportActionBar();

        // populate with incoming values
        Intent intent = getIntent();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (savedInstanceState != null) {
            // A recreated activity resumes from the bundle written by onSaveInstanceState,
            // including the heartbeat token and position.
            contentUri = Uri.parse(savedInstanceState.getString("player_content_uri"));
            contentType = savedInstanceState.getInt("player_content_type");
            contentId = savedInstanceState.getString("player_content_id");
            castHdContentId = savedInstanceState.getString("cast_hd_content_id");

            callbackName = savedInstanceState.getString("player_callback_name");
            imageUrl = savedInstanceState.getString("player_image_url");
            titleText = savedInstanceState.getString("player_title_text");
            subtitleText = savedInstanceState.getString("player_subtitle_text");
            playbackPosition = savedInstanceState.getLong("player_position");
            audioTrackIndex = savedInstanceState.getInt("player_audio_track_index", -1);
            textTrackIndex = savedInstanceState.getInt("player_text_track_index", -1);
            heartbeatManager.token = savedInstanceState.getString("player_hbs_token");
            heartbeatManager.contentId = savedInstanceState.getString("player_hbs_content_id");
            languageCode = savedInstanceState.getString("player_lang_code");
            marlinContentId = savedInstanceState.getString("player_marlin_content_id");
            launchedFrom = savedInstanceState.getString("launchedFrom");
        } else if ((contentUri = intent.getData()) != null) {
            // Intent extras are read only when the intent carries data. A missing content type
            // defaults to -1, which createPlayerSource rejects.
            contentType = intent.getIntExtra("player_content_type", -1);
            contentId = intent.getStringExtra("player_content_id");
            castHdContentId = intent.getStringExtra("cast_hd_content_id");

            callbackName = intent.getStringExtra("player_callback_name");
            titleText = intent.getStringExtra("player_title_text");

            imageUrl = intent.getStringExtra("player_image_url");
            subtitleText = intent.getStringExtra("player_subtitle_text");
            playbackPosition = intent.getLongExtra("player_position", 0);
            audioTrackIndex = intent.getIntExtra("player_audio_track_index", -1);
            textTrackIndex = intent.getIntExtra("player_text_track_index", -1);
            heartbeatManager.token = intent.getStringExtra("player_hbs_token");
            heartbeatManager.contentId = intent.getStringExtra("player_hbs_content_id");
            languageCode = intent.getStringExtra("player_lang_code");
            marlinContentId = intent.getStringExtra("player_marlin_content_id");

            launchedFrom = intent.getStringExtra("launchedFrom");
        } else {
            // Preference fallback: missing strings default to empty, track indices to -1 and the
            // position to 0.
            contentUri = Uri.parse(sp.getString("player_content_uri", ""));
            contentType = sp.getInt("player_content_type", -1);
            contentId = sp.getString("player_content_id", "");
            castHdContentId = sp.getString("cast_hd_content_id", "");
            callbackName = sp.getString("player_callback_name", "");
            imageUrl = sp.getString("player_image_url", "");
            titleText = sp.getString("player_title_text", "");
            subtitleText = sp.getString("player_subtitle_text", "");
            playbackPosition = sp.getLong("player_position", 0);
            audioTrackIndex = sp.getInt("player_audio_track_index", -1);
            textTrackIndex = sp.getInt("player_text_track_index", -1);
            heartbeatManager.token = sp.getString("player_hbs_token", "");
            heartbeatManager.contentId = sp.getString("player_hbs_content_id", "");
            languageCode = sp.getString("player_lang_code", "");
            marlinContentId = sp.getString("player_marlin_content_id", "");
            launchedFrom = sp.getString("launchedFrom", "");
        }

        setContentView(R.layout.activity_player);

        View root = findViewById(R.id.root);
        // Keys other than play/pause return false and keep their default handling.
        root.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Forward the media play/pause key to the controls
                if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                    return playerControls.dispatchKeyEvent(keyEvent);
                }
                else {
                    return false;
                }
            }
        });

        castHandler = CastNativeHandler.getInstance();

        // FLAG_SECURE treats the window content as secure, keeping it out of screenshots and off
        // non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        // Registered in onStart and unregistered in onStop; its callback may rebuild the player.
        audioCapabilitiesReceiver = new AudioCapabilitiesReceiver(getApplicationContext(), this);

        loadingIndicator = (ImageView) findViewById(R.id.loadingIndicator);
        AnimationDrawable animDraw = (AnimationDrawable) loadingIndicator.getBackground();
        // The loading animation runs from creation on; onPlayerStateChanged only toggles its
        // visibility.
        animDraw.start();

        shutter = findViewById(R.id.shutter);
        videoFrame = (VideoFrameLayout) findViewById(R.id.video_frame);

        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        // The surface callbacks below attach and detach the engine's video output.
        surfaceView.getHolder().addCallback(this);

        debugTextView = (TextView) findViewById(R.id.debug_text_view);

        stateTextView = (TextView) findViewById(R.id.player_state_view);

        stateLayout = (LinearLayout) findViewById(R.id.player_state_layout);

        subtitleLayout = (SubtitleLayout) findViewById(R.id.subtitles);

        HttpUtil.installCookieManager();

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
        // Playback counts as offline when the heartbeat token is empty; onStart and
        // onRestoreInstanceState recompute this flag.
        isOfflinePlayback = heartbeatManager.token.isEmpty();

        // qosManager is created only online, and the methods that call into it check
        // isOfflinePlayback or null first. The connectivity receiver is likewise registered only
        // online and unregistered under the same condition in onDestroy.
        if (!isOfflinePlayback) {

            qosManager = new QosEventManager(
                    networkInfo,
                    heartbeatManager.token,
                    "player_callback_name",
                    callbackName,
                    this,
                    MainApp.getVersionName());

            // The resolution is set on qosManager before the first play event is sent.
            reportScreenResolution();
            qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAY);

            final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            this.registerReceiver(networkReceiver, filter);
        }
        decorView = getWindow().getDecorView();

        scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        tapDetector = new GestureDetectorCompat(this, new GestureListener());

        String fullTitle = titleText;
        if (subtitleText != null && subtitleText.length() != 0) {
            fullTitle = titleText + " " + subtitleText;
        }

        // The download lookup and analytics calls are wrapped, so a failure here only logs and
        // setup continues.
        try {
            final VideoDownload download = VideoDownloadManager.getInstance().findDownloadByContentId(contentId);

            // contentType 3 marks a trailer, which later hides the track menus and settings and
            // fixes the aspect ratio.
            if (contentType == 3) {
                isTrailer = true;
                HashMap<String, Object> map = new HashMap<>();
                map.put("content.title", fullTitle);
                map.put("content.contentId", contentId);

                AnalyticsTracker.trackAction(TRAILER_START_EVENT, map);
            } else {
                isTrailer = false;
                HashMap<String, Object> map = new HashMap<>();
                map.put("content.title", fullTitle);
                map.put("content.contentId", contentId);

                if (download != null) {
                    map.put("content.isDownload", "true");
                } else {
                    map.put("content.isDownload", "false");
                }
                map.put("playback.launched_from", launchedFrom);

                AnalyticsTracker.trackAction(PLAYBACK_START_EVENT, map);
            }

            HashMap<String, String> eventMap = new HashMap<>();

            eventMap.put("contentTitle", fullTitle);
            eventMap.put("isDownload", download != null ? "true" : "false");
            eventMap.put("isTrailer", isTrailer ? "true" : "false");
            eventMap.put("isCasting", "false");

            AnalyticsEventTracker.trackEvent("Playback Initiated", eventMap);

        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Stores the menu so updateMenuItems, which returns early without it, can adjust entries on
     * later state changes.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_player, menu);

        CastButtonFactory.setUpMediaRouteButton(MainApp.getAppContext(), menu, R.id.media_route_menu_item);

        optionsMenu = menu;
        updateMenuItems();

        return true;
    }

    /**
     * Removes the caption listener. Online it sends the QoS stop event, using the user-stop reason
     * unless a reason is already set, and unregisters the network receiver. It then releases the
     * controls and the player. The ended state sets the normal-exit reason first, so that reason
     * is kept.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        // Same Util.SDK_INT condition under which setupCaptions registered the listener.
        if (Util.SDK_INT >= 19) {
            CaptioningManager captioningManager
                    = (CaptioningManager) getSystemService(Context.CAPTIONING_SERVICE);
            captioningManager.removeCaptioningChangeListener(captioningListener);
            captioningListener = null;
        }

        if (!isOfflinePlayback) {
            if (qosManager.getReasonCode() == 0) {
                qosManager.setReasonCode(QosEventData.REASON_USER_STOP);
            }

            qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_STOP);

            this.unregisterReceiver(networkReceiver);
        }

        if (playerControls != null) {
            releasePlaybackControls();
        }

        releasePlayer();
    }

    /**
     * Up navigation uses SINGLE_TOP and CLEAR_TOP, so an existing parent instance is brought
     * forward instead of a new one being stacked.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent upIntent = NavUtils.getParentActivityIntent(this);
                upIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                NavUtils.navigateUpTo(this, upIntent);
                return true;

            case R.id.action_player_audio_track:
                showAudioTrackDialog();
                return true;

            case R.id.action_player_subtitle_track:
                showSubtitleTrackDialog();
                return true;

            case R.id.action_player_settings:
                openSettings();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the position and current tracks on a matching download record, in whole seconds:
     * 125400 ms is saved as 125. Lifecycle data collection is paused until onResume resumes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause() was called");
        if (playbackLocation == PlaybackLocation.LOCAL) {
            pause();
        }

        Config.pauseCollectingLifecycleData();

        if (playerEngine != null) {
            playbackPosition = playerEngine.getPosition();
        }

        VideoDownloadManager downloadManager = VideoDownloadManager.getInstance();
        VideoDownload download = downloadManager.findDownloadByContentId(contentId);
        if (download != null) {
            // If we failed, assume we want to replay from beginning
            if (!"FAILED".equals(playbackStatus)) {
                download.position = (int) (playbackPosition / 1000);
                download.audioTrackIdx = audioTrackIndex;
                download.textTrackIdx = textTrackIndex;
            } else {
                download.position = 0;
                download.audioTrackIdx = -1;
                download.textTrackIdx = -1;
            }
            downloadManager.saveDownloads();
        }
    }

    /**
     * Restores the keys that onCreate reads from a bundle and recomputes the offline flag from the
     * restored token.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        contentUri = Uri.parse(savedInstanceState.getString("player_content_uri"));
        contentType = savedInstanceState.getInt("player_content_type");
        contentId = savedInstanceState.getString("player_content_id");
        callbackName = savedInstanceState.getString("player_callback_name");
        titleText = savedInstanceState.getString("player_title_text");
        subtitleText = savedInstanceState.getString("player_subtitle_text");
        playbackPosition = savedInstanceState.getLong("player_position");
        audioTrackIndex = savedInstanceState.getInt("player_audio_track_index", -1);
        textTrackIndex = savedInstanceState.getInt("player_text_track_index", -1);
        heartbeatManager.token = savedInstanceState.getString("player_hbs_token");
        heartbeatManager.contentId = savedInstanceState.getString("player_hbs_content_id");
        languageCode = savedInstanceState.getString("player_lang_code");
        marlinContentId = savedInstanceState.getString("player_marlin_content_id");
        launchedFrom = savedInstanceState.getString("launchedFrom");

        isOfflinePlayback = heartbeatManager.token.isEmpty();
    }

    @Override
    public void onResume() {
        super.onResume();

        Config.collectLifecycleData(this);
    }

    /**
     * Writes the keys that onCreate and onRestoreInstanceState read back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        savedInstanceState.putString("player_content_uri", contentUri.toString());
        savedInstanceState.putInt("player_content_type", contentType);
        savedInstanceState.putString("player_content_id", contentId);
        savedInstanceState.putString("cast_hd_content_id", castHdContentId);
        savedInstanceState.putString("player_image_url", imageUrl);
        savedInstanceState.putString("player_callback_name", callbackName);
        savedInstanceState.putString("player_title_text", titleText);
        savedInstanceState.putString("player_subtitle_text", subtitleText);
        savedInstanceState.putLong("player_position", playbackPosition);
        savedInstanceState.putInt("player_audio_track_index", audioTrackIndex);
        savedInstanceState.putInt("player_text_track_index", textTrackIndex);
        savedInstanceState.putString("player_hbs_token", heartbeatManager.token);
        savedInstanceState.putString("player_hbs_content_id", heartbeatManager.contentId);
        savedInstanceState.putString("player_lang_code", languageCode);
        savedInstanceState.putString("player_marlin_content_id", marlinContentId);
        savedInstanceState.putString("launchedFrom", launchedFrom);

        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Sets up what onStop tears down. It initialises the DRM runtime, recreates the controls,
     * rereads settings and registers the audio receiver. It then prepares or resumes the engine,
     * applies captions, checks the network, enters fullscreen, starts the heartbeat loop and
     * enables the orientation listener.
     */
    @Override
    public void onStart() {
        super.onStart();

        MainApp.setCurrentActivity(this);

        isOfflinePlayback = heartbeatManager.token.isEmpty();
        if (!isOfflinePlayback) {
            try {
                // Online, the proxies that the default ProxySelector returns for the content URI
                // are handed to the runtime. If that fails, initialisation is retried with no
                // proxies, and a second failure goes to onPlayerError.
                List<Proxy> proxies = ProxySelector.getDefault().select(URI.create(contentUri.toString()));
                MainApp.initWasabi(this, proxies);
            } catch (com.intertrust.wasabi.ErrorCodeException e) {
                try {
                    List<Proxy> emptyList = new ArrayList<Proxy>();
                    MainApp.initWasabi(this, emptyList);
                } catch (com.intertrust.wasabi.ErrorCodeException ex) {
                    onPlayerError(ex);
                }
            }
        } else {
            try {
                List<Proxy> emptyList = new ArrayList<Proxy>();
                MainApp.initWasabi(this, emptyList);
            } catch (com.intertrust.wasabi.ErrorCodeException ex) {
                onPlayerError(ex);
            }
        }

        // onStop releases the controls, so a restart builds new ones anchored to the root layout.
        if (playerControls == null) {
            playerControls = new PlaybackControls(this);

            FrameLayout anchorView = (FrameLayout) findViewById(R.id.root);
            playerControls.setAnchorView(anchorView);
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Settings are read again on each start so that changes made in SettingsActivity
        // apply on return.
        backgroundAudio = sp.getBoolean("player_background_audio", false);
        streamOnMobileNetwork = sp.getBoolean("setting_stream_on_mobile_network", false);

        boolean debugOnScreen = sp.getBoolean("setting_test_playback_show_stats", false);
        boolean preferExtensionDecoders = sp.getBoolean("setting_test_playback", false);
        boolean eventLogging = sp.getBoolean("setting_test_playback_logging", false);

        // The captions flag and channel request come back from preferences on each start; -1
        // channels means no stored choice.
        this.textCaptionsEnabled = sp.getBoolean("player_text_captions", false);
        this.audioChannels = sp.getInt("player_audio_channels", -1);

        if (eventLogging) {
            VerboseLogUtil.setEnabledTags("EventLogger");
        }

        audioCapabilitiesReceiver.register();

        // Between starts, an engine survives only when background audio kept it alive in onStop.
        if (playerEngine == null) {
            preparePlayer();
        } else {
            playerEngine.setBackgrounded(false);
            // The controls made above are new, so they are given the player again.
            playerControls.setMediaPlayer(this);
            playerControls.setQosEventManager(this.qosManager);
        }

        setupCaptions();

        // Re-run on each start so the mobile network warning reflects a setting changed in
        // SettingsActivity.
        checkNetworkChange();

        if (actionBar != null) {
            actionBar.setTitle(titleText);
            actionBar.setSubtitle(subtitleText);
        }

        setFullscreen(true);

        // Hiding the state views and dropping their references makes onPlayerStateChanged skip its
        // status text.
        stateLayout.setVisibility(View.INVISIBLE);
        debugTextView = null;
        debugOverlay = null;
        stateTextView = null;

        // Begins with an initial heartbeat, which pauses playback until the server answers.
        startHeartbeat();

        // Reports the screen resolution again whenever the reading moves 90 degrees or more from
        // the last reported one: from 0 to 95 reports, from 0 to 60 does not.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int orientation) {
                if (Math.abs(displayRotation - orientation) >= 90) {
                    displayRotation = orientation;
                    reportScreenResolution();
                }
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
        }
    }

    /**
     * Saves the position, pauses, persists preferences and stops the heartbeat. Without background
     * audio the engine is released. With it, the engine stays, is backgrounded unless casting, and
     * only its helpers are released. The shutter goes up so a restart shows no video until the
     * heartbeat or the video size lifts it.
     */
    @Override
    public void onStop() {
        super.onStop();

        stopHeartbeat();
        // resetCountdown also leaves fullscreen mode; onStart enters it again.
        resetCountdown();

        if (playerEngine != null) {
            playbackPosition = playerEngine.getPosition();
            pause();
        }

        savePreferences();

        audioCapabilitiesReceiver.unregister();

        if (!backgroundAudio) {
            releasePlayer();
        } else {
            if (!castHandler.isConnected()) {
                playerEngine.setBackgrounded(true);
            }
            releaseHelpers();
        }

        releasePlaybackControls();

        shutter.setVisibility(View.VISIBLE);

        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    /**
     * Returns 0 while the duration is still unknown. A missing engine goes through onPlayerError,
     * which opens the error dialog.
     */
    @Override
    public int getCurrentPosition() {
        if (playerEngine == null) {
            onPlayerError(new NullPointerException("Player does not exist!"));
            return 0;
        }

        return (playerEngine.getDuration() != ExoPlayer.UNKNOWN_TIME ? (int) playerEngine.getPosition() : 0);
    }

    @Override
    public int getDuration() {
        if (playerEngine == null) {
            onPlayerError(new NullPointerException("Player does not exist!"));
            return 0;
        }

        return (playerEngine.getDuration() != ExoPlayer.UNKNOWN_TIME ? (int) playerEngine.getDuration() : 0);
    }

    @Override
    public boolean isZoomed() {
        return scaledToFill;
    }

    @Override
    public boolean isScaleEnabled() {
        return videoFrame.isCropAllowed();
    }

    /**
     * Skipping back needs a position of at least 10 seconds; at 9000 ms it returns false.
     */
    @Override
    public boolean canSkipBack() {
        return getCurrentPosition() >= 10000;
    }

    @Override
    public int getBufferPercentage() {
        if (playerEngine == null) {
            onPlayerError(new NullPointerException("Player does not exist!"));
            return 0;
        }

        return playerEngine.getPlayerControl().getBufferPercentage();
    }

    /**
     * Needs at least 10 seconds left: a duration of 60000 ms at position 55000 leaves 5000, so it
     * returns false.
     */
    @Override
    public boolean canSkipForward() {
        if (playerEngine == null) {
            onPlayerError(new NullPointerException("Player does not exist!"));
            return false;
        }

        return playerEngine.getDuration() - getCurrentPosition() >= 10000;
    }

    /**
     * Every touch goes to both detectors: a pinch zooms through ScaleListener and a single tap
     * toggles the overlay through GestureListener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        return super.onTouchEvent(event);
    }

    /**
     * Clamps the target into 0..duration: -500 seeks to 0, and 90000 on a 60000 ms item seeks to
     * 60000. With an unknown duration every seek goes to 0.
     */
    @Override
    public void seekTo(int msec) {

        if (playerEngine != null) {
            final long newPosition = playerEngine.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : Math.min(Math.max(0, msec), getDuration());
            playerEngine.seekTo(newPosition);
        }
    }

    /**
     * Posted to the UI thread, so it can be called from any thread, including dialog callbacks.
     */
    public void openSettings() {
        final PlayerActivity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Central reaction to engine states. Buffering shows the spinner, reselects tracks, may warn
     * about bandwidth, restarts a resume position that sits at the end and reports rebuffering.
     * Ready hides the spinner, reports play start and sends a heartbeat. Ended sends a last
     * heartbeat, sets the normal-exit reason and finishes with status ENDED.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        String text = "playWhenReady=" + playWhenReady + ", playbackState=";
        switch (playbackState) {
            case ExoPlayer.STATE_BUFFERING:
                text += "buffering";

                loadingIndicator.setVisibility(View.VISIBLE);

                updateTextTrack();
                updateAudioTrack();
                // applies the forced subtitle TrackHelper paired with the chosen audio
                updateTextTrack();

                // Warn about the connection when playback keeps rebuffering
                if (playerEngine.getRebufferCount() > 3 &&
                        playerEngine.getBufferedSegmentCount() > 6) {
                    // More than three rebuffers with more than six buffered segments opens the
                    // dialog; its guard flag keeps later buffering states from opening more.
                    showBandwidthWarning();
                }
                // A position within 999 ms of the end restarts from 0: at 59500 of 60000, 59500 +
                // 999 = 60499 >= 60000.
                if (playbackPosition + 999 >= playerEngine.getDuration()) {
                    Log.w(TAG, "Playback resume position of " + playbackPosition + " beyond end! resetting to beginning");
                    playbackPosition = 0;
                    playerEngine.seekTo(0);
                }

                if (!isOfflinePlayback) {
                    // Only buffering after the first ready state, and while not paused, counts as
                    // a rebuffer. The next ready state then carries the resume-after-rebuffering
                    // reason.
                    if (!awaitingFirstReady && !paused) {
                        rebuffering = true;
                        qosManager.setRebuffAttempts(playerEngine.getRebufferCount());
                        qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_REBUFFER);
                    }
                }
                break;
            case ExoPlayer.STATE_ENDED:
                text += "ended";
                resetCountdown();
                // A last heartbeat sends the final position while play is still allowed.
                if (heartbeatManager.getAllowPlay()) {
                    requestHeartbeat();
                }
                if (!isOfflinePlayback) {
                    qosManager.setReasonCode(QosEventData.REASON_NORMAL_EXIT);
                }

                setPlaybackStatus("ENDED");
                finish();
                break;
            case ExoPlayer.STATE_IDLE:
                text += "idle";
                break;
            case ExoPlayer.STATE_PREPARING:
                text += "preparing";
                break;
            case ExoPlayer.STATE_READY:
                text += "ready";

                loadingIndicator.setVisibility(View.INVISIBLE);

                if (!isOfflinePlayback) {
                    // The play-started event goes out once for the initial start and once after
                    // each rebuffer, not on every ready state.
                    if (awaitingFirstReady || rebuffering) {

                        if (rebuffering) {
                            qosManager.setReasonCode(QosEventData.REASON_RESUME_AFTER_REBUFFERING);
                        }
                        awaitingFirstReady = false;
                        rebuffering = false;
                        qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAY_STARTED);
                    }

                    // Each ready state also sends a heartbeat, which cancels and replaces the
                    // pending timed one.
                    if (heartbeatManager.getAllowPlay()) {
                        requestHeartbeat();
                    }
                }
                break;
            default:
                text += "unknown";
                break;
        }

        if (stateTextView != null) {
            stateTextView.setText(text);
        }

        updateMenuItems();
    }

    /**
     * Lifts the shutter once the heartbeat allows play, or offline. It then sets the frame ratio
     * from pixel size and pixel shape: 1440 by 1080 with a pixel ratio of 1.3333 gives 1440 *
     * 1.3333 / 1080 ≈ 1.78. A zero height falls back to 1, and trailers always use a fixed ratio.
     */
    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {

        boolean showVideo = heartbeatManager.getAllowPlay();

        if (showVideo || isOfflinePlayback) {
            shutter.setVisibility(View.GONE);
        }

        if (isTrailer) {
            videoAspectRatio = 1.777778F;
        } else {
            videoAspectRatio = (height == 0) ? 1 : (width * pixelWidthHeightRatio) / height;
        }

        videoFrame.setAspectRatio(videoAspectRatio, scaledToFill);
    }

    /**
     * Reflects the requested play state, so it also reports true while buffering with play
     * requested.
     */
    @Override
    public boolean isPlaying() {
        if (playerEngine == null) {
            return false;
        }

        return playerEngine.getPlayWhenReady();
    }

    /**
     * Stops the engine and the position ticks and records paused for the resume event in start. A
     * pause within the last second, such as at 59500 of 60000 ms, sends no QoS pause event.
     */
    @Override
    public void pause() {
        if (playerEngine != null) {
            playerEngine.setPlayWhenReady(false);
        }

        if (positionHandler != null) {
            positionHandler.removeCallbacks(positionUpdater);
        }

        if (!isOfflinePlayback) {
            if (this.playerEngine != null
                    && this.playerEngine.getPosition() + 1000 < this.playerEngine.getDuration()) {
                qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PAUSE);
            }
        }

        paused = true;
        rebuffering = false;
    }

    /**
     * Refuses to resume while a network dialog is open. Otherwise it plays and restarts the
     * position-update chain 10 ms later. Online, after a pause, it also sends a play event with
     * the resume-after-pause reason.
     */
    @Override
    public void start() {

        if (networkDialogShown) {
            return;
        }

        if (playerEngine != null) {
            playerEngine.setPlayWhenReady(true);
        }

        if (positionHandler != null) {
            // Removing first keeps a single update chain running even when start is called
            // repeatedly.
            positionHandler.removeCallbacks(positionUpdater);
            positionHandler.postDelayed(positionUpdater, 10);
        }

        if (!isOfflinePlayback) {
            if (paused) {
                paused = false;
                qosManager.setReasonCode(QosEventData.REASON_RESUME_AFTER_PAUSE);
                qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAY);
            }
        }
    }

    /**
     * Trailers are cast at once with an empty auth code. Other content first requests a code from
     * VuNativeHandler and casts on success; on failure it shows a connection-failed dialog and
     * stays on the local player.
     */
    public void startCasting() {

        if (isTrailer) {
            castAndFinish("");
        } else {
            final Activity activity = this;
            VuNativeHandler.getInstance().chromecast_getAuthCode("YOUR_CLIENT_ID", "kamaji:get_vu_mylibrary",
                    "https://auth.example/cast/", "urn:service-entity:np", new VuNativeHandler.ResultCallback() {

                @Override
                public void onResult(String authCode, JSONObject errorDetail) {
                    if (authCode != null) {
                        castAndFinish(authCode);
                    } else {
                        new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                                .setTitle("Cast Error")
                                .setMessage(R.string.dialog_content_connection_failed)
                                .setPositiveButton("ok", null)
                                .setCancelable(false)
                                .show();

                    }
                }
            });
        }
    }

    /**
     * Handles any playback failure. It sets a QoS error by exception type, marks the session
     * FAILED, turns captions off, flags the engine for a fresh prepare and shows the overlay and
     * spinner. With no network and an ExoPlaybackException it opens the network-lost dialog.
     * Otherwise it reports the error as critical and shows a dialog that finishes the activity.
     */
    @Override
    public void onPlayerError(Exception e) {
        Log.e(TAG, "onError() ------------- " + e.getMessage(), e);

        int reason;

        // The reason code depends on the exception type: PlayerException maps to 4, ExoPlaybackException to
        // 3, and anything else to -1.
        if (e instanceof PlayerException) {
            reason = 4;

            if (!isOfflinePlayback) {
                qosManager.setErrorCode(QosEventData.SEVERITY_CRITICAL, QosEventData.ERR_DRM_UNKNOWN);
            }

        } else if (e instanceof ExoPlaybackException) {
            if (!isOfflinePlayback) {
                qosManager.setErrorCode(QosEventData.SEVERITY_CRITICAL, QosEventData.ERR_VIDEO_NOTSUPPORTED);
            }

            reason = 3;
        } else {
            if (!isOfflinePlayback) {
                qosManager.setErrorCode(QosEventData.SEVERITY_CRITICAL, QosEventData.ERR_UNKNOWN);
            }
            reason = -1;
        }

        if (!isOfflinePlayback) {
            qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);
        }

        String errorMessage = e.getMessage();

        // Shorten connection errors to the locale part of the url
        if (errorMessage != null && errorMessage.contains("Unable to connect")
                && errorMessage.contains("video.example")) {
            // Takes the two characters that start one position after the matched marker (the
            // marker is 8 characters long, hence the offset 9), and reports only those.
            int netIndex = errorMessage.indexOf(".example") + 9;
            String localeCode = errorMessage.substring(netIndex, netIndex + 2);
            errorMessage = "Unable to connect to url in " + localeCode + " locale";
        }


        setPlaybackStatus("FAILED");

        this.textCaptionsEnabled = false;

        // Makes the next preparePlayer call run prepare again.
        needsPrepare = true;
        updateMenuItems();
        resetCountdown();
        loadingIndicator.setVisibility(View.VISIBLE);

        boolean connected = (networkInfo != null && (networkInfo.isConnectedOrConnecting() ||
                networkInfo.isAvailable()));
        if (!connected && reason == 3) {
            showNetworkLostDialog();
        } else {
            reportPlaybackError(reason, errorMessage, true);


            final PlayerActivity activity = this;
            androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this, R.style.AlertDialogStyle);
            builder.setTitle(R.string.dialog_title_playback_error)
                    .setMessage(R.string.dialog_content_playback_error)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            activity.finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            dialogInterface.dismiss();
                            activity.finish();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {

    }

    /**
     * The engine draws only while the surface exists; preparePlayer also attaches the current
     * surface when it builds or resumes.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (playerEngine != null) {
            playerEngine.setSurface(surfaceHolder.getSurface());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        if (playerEngine != null) {
            playerEngine.clearSurface();
        }
    }

    /**
     * Flips between fit and fill, then lays out the controls again over the resized frame.
     */
    @Override
    public void toggleZoom() {
        scaledToFill = !scaledToFill;
        videoFrame.setAspectRatio(videoAspectRatio, scaledToFill);

        playerControls.requestLayout();
    }

    @Override
    public void setSubtitleCues(List<Cue> subtitleCues) {
        subtitleLayout.setCues(subtitleCues);
    }

    /**
     * Builds the engine once, seeking to the saved position before prepare so playback resumes
     * there, and wires the activity, the controls and the QoS stats listener to it. It prepares
     * when needsPrepare is set, attaches the surface and starts. A source type that
     * createPlayerSource rejects throws from here.
     */
    private void preparePlayer() {

        if (playerEngine == null) {

            playerEngine = new PlayerEngine(createPlayerSource());
            playerEngine.addListener(this);
            playerEngine.setVideoListener(this);

            playerEngine.seekTo(playbackPosition);
            needsPrepare = true;

            playerControls.setMediaPlayer(this);
            playerControls.setQosEventManager(this.qosManager);

            playerControls.setEnabled(true);
            qosListener = new StatsListener(qosManager);
            qosListener.start();

            // qosListener receives state, QoS and format callbacks from the engine and is released
            // in releaseHelpers.
            playerEngine.addListener(qosListener);
            playerEngine.addQosListener(qosListener);
            playerEngine.addFormatListener(qosListener);

            if (debugTextView != null) {
                debugOverlay = new DebugTextViewHelper(playerEngine, debugTextView);
                debugOverlay.start();
            }
        }
        if (needsPrepare) {
            playerEngine.prepare();
            needsPrepare = false;

            updateMenuItems();
        }

        playerEngine.setSurface(surfaceView.getHolder().getSurface());
        start();
        // The status is reset to STOPPED after start.
        setPlaybackStatus("STOPPED");
    }

    /**
     * Sends an analytics error with the code, the description and whether the content is
     * downloaded; isRealError chooses critical over low impact. Failures only log.
     */
    private void reportPlaybackError(int errorCode, String errorDesc, boolean isRealError) {
        try {
            VideoDownload download = VideoDownloadManager.getInstance().findDownloadByContentId(contentId);
            String impact = isRealError ? "critical" : "low impact";
            AnalyticsTracker.trackError(null, contentUri.toString(), PLAYBACK_ERROR_EVENT,
                    impact,
                    errorCode, errorDesc, download != null);
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }

    }

    /**
     * Stores the session under the keys onCreate falls back to when started without data, plus the
     * settings onStart rereads; apply writes them in the background.
     */
    private void savePreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor ed = sp.edit();

        ed.putString("player_content_uri", contentUri.toString());
        ed.putInt("player_content_type", contentType);
        ed.putString("player_content_id", contentId);
        ed.putString("player_callback_name", callbackName);
        ed.putString("player_title_text", titleText);
        ed.putString("player_subtitle_text", subtitleText);
        ed.putString("launchedFrom", launchedFrom);
        ed.putBoolean("player_background_audio", backgroundAudio);

        ed.putLong("player_position", playbackPosition);
        ed.putString("player_hbs_token", heartbeatManager.token);
        ed.putString("player_hbs_content_id", heartbeatManager.contentId);
        ed.putBoolean("setting_stream_on_mobile_network", streamOnMobileNetwork);
        ed.putBoolean("player_text_captions", textCaptionsEnabled);
        ed.putInt("player_audio_channels", audioChannels);

        ed.apply();
    }

    /**
     * Posts the next heartbeat after the delay HbsManager supplies; a negative delay ends the
     * session through showHeartbeatFailure. Offline and while casting nothing is scheduled.
     */
    private void scheduleHeartbeat() {

        if (isOfflinePlayback || castHandler.isConnected()) {
            return;
        }

        long heartbeatDelay = heartbeatManager.getNextDelay();
        if (heartbeatDelay < 0) {
            showHeartbeatFailure();
        } else {
            heartbeatHandler.postDelayed(heartbeatRunnable, heartbeatDelay);
        }
    }

    /**
     * Resets the manager, flags the next request as the initial one and creates the handler and
     * runnable that every later schedule uses, then sends at once. Called on each start, after
     * onStop has cancelled the old loop.
     */
    private void startHeartbeat() {
        heartbeatManager.reset();
        heartbeatManager.setInitialRequest(true);
        heartbeatHandler = new Handler();
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                requestHeartbeat();
            }
        };
        requestHeartbeat();
    }

    /**
     * Offline it only starts playback and lifts the shutter once the video size is known. Online
     * it sends the selected tracks and the position in whole seconds, for example 125400 ms as
     * 125. The initial request also pauses playback until the answer arrives.
     */
    private void requestHeartbeat() {
        if (isOfflinePlayback) {
            if (videoAspectRatio != 0) {
                shutter.setVisibility(View.GONE);
            }
            start();
            return;
        }

        // Cancelling first keeps a single heartbeat chain even when track changes or ready states
        // trigger an extra request.
        heartbeatHandler.removeCallbacks(heartbeatRunnable);
        if (playerEngine == null || heartbeatManager == null) {
            return;
        }

        final int audioTrack = playerEngine.getSelectedTrack(PlayerEngine.TYPE_AUDIO);
        final int subtitleTrack = playerEngine.getSelectedTrack(PlayerEngine.TYPE_TEXT);
        playbackPosition = playerEngine.getPosition();
        final int playPosition = (int) (playbackPosition / 1000);

        if (heartbeatManager.isInitialRequest()) {
            heartbeatManager.setInitialRequest(false);

            if (this.isPlaying() && canPause()) {
                this.pause();
            }

            final PlayerActivity activity = this;

            heartbeatManager.sendHeartbeat(heartbeatManager.contentId, heartbeatManager.token, playPosition,
                    audioTrack, subtitleTrack, false, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    heartbeatManager.parseHeartbeat(jsonObject);

                    if (heartbeatManager.getAllowPlay()) {
                        if (videoAspectRatio != 0) {
                            shutter.setVisibility(View.GONE);
                        }
                        activity.start();
                        scheduleHeartbeat();
                    } else if (heartbeatManager.getSignatureValid()) {
                        qosManager.setErrorCode(QosEventData.SEVERITY_NORMAL, QosEventData.ERR_NOT_ALLOWED_BEFORE_PLAY);
                        qosManager.sendQosEvent(QosEventData.VIDEO_ACTION_PLAYER_ERROR);

                        // While casting, the refusal is only reported and no dialog is shown.
                        if (castHandler.isConnected()) {
                            return;
                        }

                        androidx.appcompat.app.AlertDialog.Builder builder =
                                new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AlertDialogStyle);

                        builder.setMessage(R.string.dialog_content_playback_error_first_heartbeat)
                                .setPositiveButton(R.string.watch, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        heartbeatManager.setAllowPlay(true);
                                        if (videoAspectRatio != 0) {
                                            shutter.setVisibility(View.GONE);
                                        }
                                        activity.start();
                                        scheduleHeartbeat();
                                    }
                                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                activity.finish();
                            }
                        })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        activity.finish();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        showHeartbeatFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Restoring the initial flag makes the retry scheduled by handleHeartbeatError
                    // wait for the server's decision again.
                    heartbeatManager.setInitialRequest(true);
                    handleHeartbeatError(e);
                }
            });
        } else {
            heartbeatManager.sendHeartbeat(heartbeatManager.contentId, heartbeatManager.token, playPosition,
                    audioTrack, subtitleTrack, false, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    heartbeatManager.parseHeartbeat(jsonObject);
                    // Every later response also re-checks the DRM license, which can pause and end
                    // playback.
                    checkDrmLicense();
                    if (heartbeatManager.getAllowPlay()) {
                        if (videoAspectRatio != 0) {
                            shutter.setVisibility(View.GONE);
                        }

                        if (heartbeatManager.getSignatureValid()) {
                            scheduleHeartbeat();
                        } else {
                            // An invalid signature while play is allowed counts as a failure, but
                            // the schedule keeps going.
                            heartbeatManager.recordFailure();
                            scheduleHeartbeat();
                        }
                    } else {
                        showHeartbeatFailure();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    handleHeartbeatError(volleyError);
                }
            });
        }
    }

    /**
     * Stops the debug overlay and the QoS stats listener. Shared by releasePlayer and by the
     * background-audio path of onStop, which keeps the engine.
     */
    private void releaseHelpers() {
        if (debugOverlay != null) {
            debugOverlay.stop();
            debugOverlay = null;
        }

        if (qosListener != null) {
            qosListener.release();
            qosListener = null;
        }
    }

    /**
     * Keeps the final position in playbackPosition so the next preparePlayer seeks back to it.
     */
    private void releasePlayer() {

        if (playerEngine != null) {
            playbackPosition = playerEngine.getPosition();
            playerEngine.release();
            playerEngine = null;
        }

        releaseHelpers();
    }

    /**
     * Hides the controls, detaches them from their parent if attached, and drops the reference so
     * onStart builds new ones.
     */
    private void releasePlaybackControls() {
        if (playerControls != null) {
            playerControls.hide();
            ViewGroup root = (ViewGroup) playerControls.getParent();
            if (root != null) {
                root.removeView(playerControls);
            }

            playerControls = null;
        }
    }

    /**
     * Hands the media to the cast handler together with the local position, then finishes.
     * Trailers cast their URI; other content uses castHdContentId when non-empty, else contentId.
     */
    private void castAndFinish(String authCode) {

        invalidateOptionsMenu();

        String castContentId;
        if (isTrailer) {
            castContentId = this.contentUri.toString();
        } else {
            castContentId = castHdContentId != null && !castHdContentId.isEmpty() ? castHdContentId : contentId;
        }

        // Without an engine the cast starts from 0.
        long resumePosition = playerEngine != null ? playerEngine.getPosition() : 0;
        castHandler.loadMedia(castContentId, contentId, titleText, subtitleText, imageUrl, resumePosition,
                callbackName, authCode);

        finish();
    }

    /**
     * Sends the full physical resolution, system bars included, as width x height, such as
     * 1080x2340, to QoS online. It is also called on each large orientation change.
     */
    private void reportScreenResolution() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);

        String screenRes = String.format("%dx%d", size.x, size.y);

        if (!isOfflinePlayback) {
            qosManager.setScreenResolution(screenRes);
        }
    }

    /**
     * Registered in onCreate only online and unregistered in onDestroy under the same condition.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkChange();
        }
    };

    /**
     * Ticks once a second while playing. Online it passes the position and duration in seconds to
     * qosManager and sends any event it returns. Offline it re-checks the license whenever the
     * whole-second position is a new multiple of 120. Every tick also counts down toward
     * fullscreen.
     */
    private Runnable positionUpdater = new Runnable() {

        // Last second at which an offline license check ran, so the same second is not checked
        // twice when start posts an extra tick.
        private long lastSecond = 0;

        @Override
        public void run() {

            if (playerEngine == null) {
                return;
            }

            long progress = playerEngine.getPosition() / 1000;

            if (!isOfflinePlayback) {

                QosEventData event = qosManager.setPlayPosition(progress, playerEngine.getDuration() / 1000);

                if (event != null) {
                    qosManager.sendQosEvent(event);
                }

            } else if (progress != lastSecond) {
                // Offline playback re-checks the DRM license every two minutes
                if (progress % TIME_CHECK_LICENSE == 0) {
                    lastSecond = progress;
                    checkDrmLicense();
                }
            }

            // Go back to fullscreen after a few seconds without interaction
            if (ticksUntilFullscreen-- < 0 && !isFullscreen) {
                // The test uses a post-decrement. After resetCountdown sets 5, it fails for 5
                // through 0 and passes on the seventh tick, at -1.
                setFullscreen(true);
            }

            // Reposted only while positionHandler exists; pause and start remove pending runs, so
            // only one chain is active.
            if (positionHandler != null) {
                positionHandler.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Keeps the status and puts it, with the callback name, into the activity result each time, so
     * the caller sees the last status set before finish.
     */
    private void setPlaybackStatus(String status) {
        playbackStatus = status;

        Intent intent = new Intent();
        intent.putExtra("player_callback_name", callbackName);
        intent.putExtra("event", status);
        setResult(RESULT_OK, intent);
    }


    /**
     * Fullscreen hides the system bars, action bar and controls and keeps the screen on. The
     * overlay state shows them and lets the screen sleep. toggleOverlay and positionUpdater test
     * isFullscreen.
     */
    private void setFullscreen(boolean fullscreen) {

        isFullscreen = fullscreen;
        if (fullscreen) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);

            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);

            if (actionBar != null) {
                actionBar.hide();
            }

            if (playerControls != null) {
                playerControls.hide();
            }
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getWindow().setAttributes(attrs);

            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

            if (actionBar != null) {
                actionBar.show();
            }

            if (playerControls != null) {
                playerControls.show(0);
            }
        }

    }

    /**
     * Pinching out past 1.05 zooms to fill and pinching in below 0.95 returns to fit. The gap
     * between the thresholds means small scale changes toggle nothing. Nothing happens when the
     * frame does not allow cropping.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scale = detector.getScaleFactor();
            if (!isScaleEnabled()) {
                return false;
            } else if (scale > 1.05 && !scaledToFill) {
                toggleZoom();
            } else if (scale < 0.95 && scaledToFill) {
                toggleZoom();
            }
            return true;
        }
    }

    /**
     * A single tap toggles between fullscreen and the overlay through toggleOverlay.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            toggleOverlay();
            return true;
        }
    }
}
