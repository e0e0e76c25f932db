package com.ralverio.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.view.accessibility.CaptioningManager;

import com.ralverio.video.R;

import java.util.Locale;

import com.google.android.exoplayer.chunk.Format;

public class TrackHelper {



    public static String getCaptionLanguage(Context context) {
        // "--" is returned when the captioning service reports no locale.
        String language = "--";
        CaptioningManager cm = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);

        Locale locale = cm.getLocale();
        if (locale != null) {
            language = locale.getLanguage();
        }

        return language;
    }

    /**
     * A null or empty code falls back to the name of the default locale's language.
     */
    public static String getLanguageName(String language) {
        String languageName = Locale.getDefault().getDisplayLanguage();
        if (language != null && language.length() > 0) {
            languageName = new Locale(language).getDisplayLanguage();
        }
        return languageName;
    }

    /**
     * Returns {audio index, subtitle index}; -1 for either asks for a choice, and the subtitle
     * stays -1 when nothing matches. The audio and text rows of tracks are read, and the audio row
     * must be non-empty because index 0 is used.
     */
    public static int[] selectTrackIndices(int audioTrack, int subtitleTrack, int preferredAudioChannels,
                                            Format[][] tracks,
                                            String preferredLanguage, String captionLanguage) {
        int mainAudioTrack = -1;
        String subtitleRole = "subtitle";
        int language = -1, languageMatch = -1;

        final Format[] audioTracks = tracks[PlayerEngine.TYPE_AUDIO];
        final Format[] subtitleTracks = tracks[PlayerEngine.TYPE_TEXT];

        final int audioTrackCount = audioTracks.length;
        final int subtitleTrackCount = subtitleTracks.length;

        // search for the audio track that matches the preferred language
        for (int i=0; i<audioTrackCount; ++i) {
            Format track = audioTracks[i];
            if (track == null || track.role == null
                    || !track.role.equalsIgnoreCase("main")) {
                continue;
            }
            // Ends as the last audio track whose role is "main", unless the loop breaks early on one
            // whose language and channel count also match.
            mainAudioTrack = i;
            if (track.language != null && track.language.equalsIgnoreCase(preferredLanguage)) {
                languageMatch = i;
                if (track.audioChannels == preferredAudioChannels) {
                    break;
                }
            }
        }
        // An audio index chosen by the caller is kept; only -1 is filled in.
        if (audioTrack == -1) {
            if (languageMatch != -1) {
                audioTrack = languageMatch;
            } else {
                audioTrack = language;
            }
        }

        // With nothing chosen yet, pair that "main" audio track with the first "subtitle" track in
        // the preferred or caption language.
        if (audioTrack == -1 && subtitleTrack == -1) {
            if (mainAudioTrack != -1) {
                for (int i=0; i<subtitleTrackCount; ++i) {
                    Format track = subtitleTracks[i];
                    if (track == null || track.role == null
                            || !track.role.equalsIgnoreCase(subtitleRole)) {
                        continue;
                    }
                    if (track.language != null && (track.language.equalsIgnoreCase(preferredLanguage)
                            || track.language.equalsIgnoreCase(captionLanguage))) {
                        audioTrack = mainAudioTrack;
                        subtitleTrack = i;
                        break;
                    }
                }
            }
        }
        // Among "dub" tracks in the preferred language the last one wins, unless one whose channel count equals
        // preferredAudioChannels is found first.
        if (audioTrack == -1) {
            for (int i = 0; i < audioTrackCount; ++i) {
                Format track = audioTracks[i];
                if (track == null || track.role == null
                        || !track.role.equalsIgnoreCase("dub")) {
                    continue;
                }
                if (track.language != null && track.language.equalsIgnoreCase(preferredLanguage)) {
                    languageMatch = i;
                    if (track.audioChannels == preferredAudioChannels) {
                        audioTrack = i;
                        break;
                    }
                    audioTrack = i;
                }
            }
        }
        // fall back to the last main audio track, or the first track
        if (audioTrack == -1) {
            audioTrack = mainAudioTrack < 0 ? 0 : mainAudioTrack;
        }
        // Any out-of-range index, including one passed in by the caller, is clamped to 0.
        if (audioTrack < 0 || audioTrack >= audioTrackCount) {
            audioTrack = 0;
        }
        String selectedAudioLanguage = "";
        Format selectedAudioFormat = audioTracks[audioTrack];
        if (selectedAudioFormat != null && selectedAudioFormat.language != null) {
            selectedAudioLanguage = selectedAudioFormat.language;
        }
        // Without a subtitle yet, a "main" or "dub" audio track gets the first "forcedSubtitle"
        // track whose language equals its own.
        if (subtitleTrack == -1) {
            if (selectedAudioFormat != null && selectedAudioFormat.role != null) {
                if (selectedAudioFormat.role.equalsIgnoreCase("main")||
                        selectedAudioFormat.role.equalsIgnoreCase("dub")) {
                    if (subtitleTrack == -1) {
                        for (int i = 0; i < subtitleTrackCount; ++i) {
                            Format track = subtitleTracks[i];
                            if (track != null && track.role != null &&
                                    track.role.equalsIgnoreCase("forcedSubtitle")) {
                                if (track.language != null && track.language.equalsIgnoreCase(selectedAudioLanguage)) {
                                    subtitleTrack = i;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }


        return  new int[]{audioTrack, subtitleTrack};

    }

    public static String appendAudioLabel(String label, int channelCount, String role, String accessibilityRole, Resources resources) {


        // Only 2, 6, 7 and 8 channels add a label; for example, 6 channels appends the 5.1 string
        // after a space.
        switch (channelCount) {
            case 2:
                label = label + " " + resources.getString(R.string.audio_channel_stereo);
                break;
            case 6:
                label = label + " " + resources.getString(R.string.audio_channel_5_1);
                break;
            case 7:
                label = label + " " + resources.getString(R.string.audio_channel_6_1);
                break;
            case 8:
                label = label + " " + resources.getString(R.string.audio_channel_7_1);
                break;
        }
        // "main" and unknown roles add nothing. If role and accessibilityRole are both "audioDescription", the
        // description string is appended twice.
        if (role != null) {
            switch (role) {
                case "main":
                    break;
                case "dub":
                    label = label + " " + resources.getString(R.string.audio_role_dub);
                    break;
                case "audioDescription":
                    label = label + " " + resources.getString(R.string.audio_description);
                    break;
                case "commentary":
                    label = label + " " + resources.getString(R.string.audio_role_commentary);
                    break;
            }
        }
        if (accessibilityRole != null) {
            switch (accessibilityRole) {
                case "audioDescription":
                    label = label + " " + resources.getString(R.string.audio_description);
                    break;
            }
        }



        return label;
    }
}
