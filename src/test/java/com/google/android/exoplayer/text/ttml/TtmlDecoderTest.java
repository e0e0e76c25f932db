/*
 * Feeds TTML documents to TtmlDecoder and MimeRoutingDecoder and checks the resulting Subtitle.
 * The checks cover event times in microseconds, the cues active at a given time, their spans and
 * their placement in regions. HEAD supplies a 25 fps frame rate, a 640x480 px extent, two styles
 * where bold refers to red, and the regions top and rollup. decode appends a body and the closing
 * tag to HEAD.
 */
package com.google.android.exoplayer.text.ttml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.Subtitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class TtmlDecoderTest {
  /**
   * Style bold names red as its parent, so text styled bold also gets red's color.
   */
  private static final String HEAD = "<tt xmlns='http://www.w3.org/ns/ttml' xmlns:tts='http://www.w3.org/ns/ttml#styling'"
      + " xmlns:smpte='http://www.smpte-ra.org/schemas/2052-1/2010/smpte-tt' ttp:frameRate='25'"
      + " xmlns:ttp='http://www.w3.org/ns/ttml#parameter' tts:extent='640px 480px'><head>"
      + "<styling><style xml:id='red' tts:color='#FF0000'/><style xml:id='bold' style='red' tts:fontWeight='bold'/></styling>"
      + "<layout><region xml:id='top' tts:origin='10% 5%' tts:extent='80% 20%' tts:fontSize='1.5c'/>"
      + "<region xml:id='rollup' tts:origin='0% 80%' tts:extent='100% 20%'/></layout></head>";

  private static Subtitle decode(String body) throws Exception {
    return new TtmlDecoder().parse(new ByteArrayInputStream((HEAD + body + "</tt>").getBytes(StandardCharsets.UTF_8)),
        null, 0);
  }

  @Test
  public void timingNestsAndStylesBecomeSpans() throws Exception {
    // The div's begin of 10 s is added to each paragraph's times. The first paragraph runs from
    // 11.5 s to 13 s. The second begins at 4 s plus 5 frames (0.2 s at 25 fps), so at 14.2 s, and
    // lasts 1 s, to 15.2 s.
    Subtitle subtitle = decode("<body region='top'><div begin='10s'>"
        + "<p begin='00:00:01.500' end='3s'>Hello <span style='bold'>big</span>\n   world</p>"
        + "<p begin='00:00:04:05' dur='1s' tts:color='rgba(0,0,255,255)'>Next<br/>line</p></div></body>");
    assertEquals(4, subtitle.getEventTimeCount());
    assertEquals(11500000, subtitle.getEventTime(0));
    assertEquals(14200000, subtitle.getEventTime(2));
    assertEquals(15200000, subtitle.getEventTime(3));
    // getNextEventTimeIndex returns the first event strictly after the given time, so at exactly
    // 11.5 s it moves on to index 1.
    assertEquals(0, subtitle.getNextEventTimeIndex(11000000));
    assertEquals(1, subtitle.getNextEventTimeIndex(11500000));

    // Before the first paragraph's 11.5 s start, no cue is active.
    assertTrue(subtitle.getCues(11000000).isEmpty());
    List<Cue> cues = subtitle.getCues(12000000);
    assertEquals(1, cues.size());
    Spanned text = (Spanned) cues.get(0).text;
    // The newline and indentation inside the paragraph collapse into a single space.
    assertEquals("Hello big world", text.toString());
    StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
    assertEquals(Typeface.BOLD, bold.getStyle());
    assertEquals("big", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
    // The only color span comes from red, the parent of the bold style on the span.
    ForegroundColorSpan red = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
    assertEquals(Color.RED, red.getForegroundColor());

    TtmlCue cue = (TtmlCue) cues.get(0);
    // The top region's 10% and 5% origin gives fractions 0.1 and 0.05 of the 640 by 480 extent,
    // and its 80% width is reported as 80.
    assertEquals(0.1f, cue.getOriginX(640, 640f), 1e-6);
    assertEquals(0.05f, cue.getOriginY(480, 480), 1e-6);
    assertEquals(80f, cue.getExtentWidth(), 1e-6);
    assertEquals(1, new TtmlCue("0% 2c", null, null, "").getLineType());

    Spanned next = (Spanned) subtitle.getCues(14500000).get(0).text;
    // The br element becomes a newline, and the paragraph's rgba color gives a blue span over
    // "Next".
    assertEquals("Next\nline", next.toString());
    assertEquals(Color.BLUE, next.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());
    // The end time itself is excluded, so at 15.2 s the second paragraph is gone.
    assertTrue(subtitle.getCues(15200000).isEmpty());
  }

  @Test
  public void contentGoesToItsRegionAndRollupSplitsByOrigin() throws Exception {
    Subtitle subtitle = decode("<body><div>"
        + "<p region='top' begin='0s' end='2s'>Top</p>"
        + "<p region='rollup' tts:origin='0% 80%' begin='0s' end='2s'>Line one</p>"
        + "<p region='rollup' tts:origin='0% 90%' begin='1s' end='2s'>Line two</p>"
        + "<p region='nowhere' begin='0s' end='2s'>Lost</p></div></body>");
    // At 1.5 s both rollup lines are active, each as its own cue because their origins differ. The
    // paragraph in the undeclared region nowhere yields no cue.
    List<Cue> cues = subtitle.getCues(1500000);
    assertEquals(3, cues.size());
    assertEquals("Top", cues.get(0).text.toString());
    assertEquals("Line one", cues.get(1).text.toString());
    assertEquals("Line two", cues.get(2).text.toString());
    assertEquals(0.9f, ((TtmlCue) cues.get(2)).getOriginY(480, 480), 1e-6);
    // At 0.5 s "Line two", which begins at 1 s, is not yet shown, leaving two cues.
    assertEquals(2, subtitle.getCues(500000).size());
  }

  @Test
  public void documentWithoutLayoutUsesOneDefaultRegion() throws Exception {
    // Here begin='2t' counts as 2 s: added to the 5,000,000 µs offset passed to parse, it gives
    // the 7,000,000 first event time. The end of 1m keeps the cue active at 8 s.
    Subtitle subtitle = new TtmlDecoder().parse(new ByteArrayInputStream(
        "<tt xmlns='http://www.w3.org/ns/ttml'><body><p begin='2t' end='1m'>Plain</p></body></tt>".getBytes()), null, 5000000);
    assertEquals(7000000, subtitle.getEventTime(0));
    List<Cue> cues = subtitle.getCues(8000000);
    assertEquals("Plain", cues.get(0).text.toString());
  }

  @Test
  public void mp4SampleImagesAreShownWhereTheirElementPointsThem() throws Exception {
    // The div has no text; its backgroundImage attribute refers to the image carried in the same
    // sample.
    byte[] document = (HEAD + "<body><div region='top' begin='0s' end='2s'"
        + " smpte:backgroundImage='urn:mpeg:14496-30:subs:1'/></body></tt>").getBytes(StandardCharsets.UTF_8);
    byte[] image = android.util.Base64.decode(
        "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR4nGNgYGD4DwABBAEAwS2OUAAAAABJRU5ErkJggg==", 0);
    // The sample holds the XML document followed by the image bytes, and the length array tells
    // MimeRoutingDecoder where each part ends.
    ByteBuffer sample = ByteBuffer.allocate(document.length + image.length).put(document).put(image);
    Subtitle subtitle = new MimeRoutingDecoder().parse(sample, null, 0, new int[] {document.length, image.length});
    List<Cue> cues = subtitle.getCues(1000000);
    assertEquals(1, cues.size());
    Spanned text = (Spanned) cues.get(0).text;
    // The image becomes one ImageSpan in the cue's text.
    assertEquals(1, text.getSpans(0, 1, ImageSpan.class).length);
    // The region's 10% 5% of the 640x480 cell resolution.
    assertEquals(64f, ((TtmlCue) cues.get(0)).getOriginX(1, 1f), 1e-6);
    // The div's end of 2 s means the image cue is gone by 3 s.
    assertTrue(subtitle.getCues(3000000).isEmpty());
  }
}
