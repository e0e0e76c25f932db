/*
 * Checks TrackHelper's default audio and text choice and the labels from TrackHelper and
 * SubtitleUtil, under Robolectric, against fixed formats. Selection results are pairs of indices
 * into the audio and text lists, and labels are built with the application's resources.
 */
package com.ralverio.video.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import com.google.android.exoplayer.chunk.Format;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TrackSelectionTest {
  /**
   * Only language, role, accessibility role and channel count vary; every track shares the id and
   * MIME type, and the other numeric arguments are -1.
   */
  private static Format track(String language, String role, String accessibilityRole, int channels) {
    return new Format("id", "audio/mp4", -1, -1, -1, channels, -1, -1, language, null, role, accessibilityRole);
  }

  /**
   * Indices: 0 English main stereo, 1 French main stereo, 2 French main six-channel, 3 German dub
   * stereo.
   */
  private static final Format[] AUDIO = {
      track("en", "main", null, 2), track("fr", "main", null, 2), track("fr", "main", null, 6), track("de", "dub", null, 2)};
  /**
   * Indices: 0 English subtitle, 1 French forced subtitle, 2 German forced subtitle.
   */
  private static final Format[] TEXT = {
      track("en", "subtitle", null, 0), track("fr", "forcedSubtitle", null, 0), track("de", "forcedSubtitle", null, 0)};

  /**
   * Renderers 0 and 3 get empty lists, and the result reads as {audio index, text index}.
   */
  private static int[] select(int audio, int text, int channels, String preferredLanguage, String captionLanguage) {
    return TrackHelper.selectTrackIndices(audio, text, channels, new Format[][] {{}, AUDIO, TEXT, {}},
        preferredLanguage, captionLanguage);
  }

  @Test
  public void audioFollowsThePreferredLanguageAndChannelsWithItsForcedSubtitle() {
    // French with six channels gives AUDIO[2], paired with the French forced subtitle TEXT[1] even
    // though the caption language is English.
    assertArrayEquals(new int[] {2, 1}, select(-1, -1, 6, "fr", "en"));
    // Without the wanted channel count the last main track in the language is kept.
    assertArrayEquals(new int[] {2, 1}, select(-1, -1, 8, "fr", "en"));
    // With two channels the first French main track, AUDIO[1], is expected rather than the
    // six-channel one.
    assertArrayEquals(new int[] {1, 1}, select(-1, -1, 2, "fr", "en"));
    // Without a main track in the language, a dub in it is taken.
    assertArrayEquals(new int[] {3, 2}, select(-1, -1, 2, "de", "it"));
  }

  @Test
  public void withoutALanguageMatchTheMainTrackPairsWithASubtitleInTheCaptionLanguage() {
    assertArrayEquals(new int[] {2, 0}, select(-1, -1, 2, "--", "en"));
    // Against the German/Italian case above only the caption language differs, yet AUDIO[2] with
    // the English subtitle is expected instead of the dub.
    assertArrayEquals(new int[] {2, 0}, select(-1, -1, 2, "de", "en"));
    // Else the last main track, with the forced subtitle of its language.
    assertArrayEquals(new int[] {2, 1}, select(-1, -1, 2, "--", "it"));
    // A chosen audio track is kept, an out-of-range one becomes 0.
    assertArrayEquals(new int[] {0, -1}, select(0, -1, 2, "--", "it"));
    // 9 is past AUDIO's last index 3, and with an audio index given the text index stays -1 in
    // both checks.
    assertArrayEquals(new int[] {0, -1}, select(9, -1, 2, "--", "it"));
  }

  @Test
  public void captionTrackIsChosenOnlyWhenWantedAndUnset() {
    // Indices: 0 English subtitle, 1 French with the caption accessibility role, 2 English with
    // the caption role.
    Format[] tracks = {track("en", "subtitle", null, 0), track("fr", null, "caption", 0), track("en", "caption", null, 0)};
    // English wanted: the caption track 2 is expected, not the plain subtitle at 0.
    assertEquals(2, SubtitleUtil.selectDefaultTrack(-1, true, tracks, "en", "de"));
    // The second language "FR" is expected to match track 1's "fr" despite the case difference.
    assertEquals(1, SubtitleUtil.selectDefaultTrack(-1, true, tracks, "de", "FR"));
    assertEquals(-1, SubtitleUtil.selectDefaultTrack(-1, false, tracks, "en", "fr"));
    // An already chosen index is returned as it is, even though track 0 is not a caption.
    assertEquals(0, SubtitleUtil.selectDefaultTrack(0, true, tracks, "en", "fr"));
    assertEquals(-1, SubtitleUtil.selectDefaultTrack(-1, true, tracks, "de", "it"));
  }

  @Test
  public void labelsAddChannelAndRoleNamesAndHideForcedSubtitles() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    assertEquals("English Subtitles CC", SubtitleUtil.buildTrackLabel("English", "subtitle", "caption", resources));
    assertEquals("English SDH", SubtitleUtil.buildTrackLabel("English", null, "sdh", resources));
    // A forced subtitle is expected to get an empty label despite its caption role.
    assertEquals("", SubtitleUtil.buildTrackLabel("French", "forcedSubtitle", "caption", resources));
    assertEquals("German 7.1 (Dubbed)", TrackHelper.appendAudioLabel("German", 8, "dub", null, resources));
    // With role and accessibility role both audioDescription, the suffix is expected twice.
    assertEquals("English (Audio Description) (Audio Description)",
        TrackHelper.appendAudioLabel("English", 1, "audioDescription", "audioDescription", resources));
  }
}
