/*
 * Helpers for choosing and labelling text tracks. They read the system caption locale, turn a
 * language code into a display name, recognise caption-style roles, pick a default caption track
 * and build a menu label. selectDefaultTrack relies on isCaptionRole. buildTrackLabel returns an
 * empty label for forced subtitles.
 */
package com.ralverio.video.player;

import android.content.Context;
import android.content.res.Resources;
import android.view.accessibility.CaptioningManager;

import com.ralverio.video.R;

import java.util.Locale;

public class SubtitleUtil {
  public static String getCaptionLanguage(Context context) {
    // "--" is returned when captioning has no locale set.
    String captionLanguage = "--";
    CaptioningManager captioningManager = (CaptioningManager) context
        .getSystemService(Context.CAPTIONING_SERVICE);
    // getLocale returns null when no caption language has been chosen in the system settings.
    Locale locale = captioningManager.getLocale();
    if (locale != null) {
      captionLanguage = locale.getLanguage();
    }
    return captionLanguage;
  }

  public static String getDisplayLanguageName(String language) {
    // A null or empty code falls back to the default locale's name; for example, "" on an English
    // device gives "English".
    String languageName = Locale.getDefault().getDisplayLanguage();
    if (language != null && language.length() > 0) {
      languageName = new Locale(language).getDisplayLanguage();
    }
    return languageName;
  }


  public static boolean isCaptionRole(String role, String accessibilityRole) {
    // Matches case-insensitively in either field. For example, role null with accessibilityRole
    // "SDH" gives true.
    return (role != null &&
        (role.equalsIgnoreCase("caption")
            || role.equalsIgnoreCase("easyReader")
            || role.equalsIgnoreCase("sdh")))
        || (accessibilityRole != null &&
            (accessibilityRole.equalsIgnoreCase("caption")
            || accessibilityRole.equalsIgnoreCase("easyReader")
            || accessibilityRole.equalsIgnoreCase("sdh")));
  }

  /**
   * Searches only when no default is set (-1) and accessible tracks are wanted; otherwise returns
   * defaultSelection unchanged. The first match in array order wins. For example, [subtitle "en",
   * caption "fr", caption "en"] with preferredLanguage "en" gives 2.
   */
  public static int selectDefaultTrack(
      int defaultSelection, boolean useAccessibleTrack,
      com.google.android.exoplayer.chunk.Format[] tracks, String preferredLanguage, String captionLanguage) {
    int newDefaultSelection = defaultSelection;
    final int tracksLength = tracks.length;
    // Look for a caption track in one of the given languages if no default has been set
    if (defaultSelection == -1 && useAccessibleTrack) {
      for (int index = 0; index < tracksLength; index++) {
        com.google.android.exoplayer.chunk.Format track = tracks[index];
        if (track != null && isCaptionRole(track.role, track.accessibilityRole)) {
          String trackLanguage = track.language;
          // Tracks with no language are skipped. A null preferred or caption language never
          // matches, because equalsIgnoreCase(null) is false.
          if (trackLanguage != null &&
              (trackLanguage.equalsIgnoreCase(preferredLanguage)
                  || tracks[index].language.equalsIgnoreCase(captionLanguage))) {
            newDefaultSelection = index;
            break;
          }
        }
      }
    }
    return newDefaultSelection;
  }

  public static String buildTrackLabel(
      String languageName, String role, String accessibilityRole, Resources resources) {
    String finalLabel = languageName;
    // Roles are compared case-sensitively here, unlike in isCaptionRole, so "Subtitle" adds no
    // suffix.
    if (role != null) {
      switch (role) {
        case "subtitle":
        case "defaultEnabled":
          finalLabel += " " + resources.getString(R.string.text_role_subtitle);
          break;
        case "commentary":
          finalLabel += " " + resources.getString(R.string.text_role_commentary);
          break;
        case "forcedSubtitle":
          //it is a forced subtitle so don't provide an option to choose it
          return "";
      }
    }

    // Suffixes from both switches can apply. For example, role "subtitle" with accessibilityRole
    // "sdh" gives the language name followed by the subtitle string and then the hard-of-hearing
    // string.
    if (accessibilityRole != null) {
      switch (accessibilityRole) {
        case "caption":
        case "easyReader":
          finalLabel += " " + resources.getString(R.string.text_role_caption);
          break;
        case "audioDescription":
          finalLabel += " " + resources.getString(R.string.text_audio_description);
          break;
        case "sdh":
          finalLabel += " " + resources.getString(R.string.text_role_deaf_and_hard_of_hearing);
          break;
        default:
          break;
      }
    }
    return finalLabel;
  }

}
