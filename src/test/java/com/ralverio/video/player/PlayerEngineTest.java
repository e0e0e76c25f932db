/*
 * Plays synthetic media through PlayerEngine from each kind of PlayerSource: an HLS master
 * playlist, DASH with a Widevine licence, DASH whose licence server answers badly, offline DASH
 * from the files directory, a plain MP4, a Marlin-protected MP4 and a DASH stream feeding QoS
 * stats. setUp serves manifests, playlists and stub media from a LoopbackServer; start registers
 * one listener that records states, errors, video size and cues, prepares, and waits for state 4
 * or an error. await advances the main looper's clock as well as real time, and seekAndEnd checks
 * a seek and a play to the end at state 5.
 */
package com.ralverio.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.text.Cue;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;
import com.ralverio.video.qos.QosEventManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.LicenceHandler;
import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerEngineTest {
  /**
   * Two cues, Hello from 1 s to 3 s and Bye from 6 s to 8 s; the DASH test checks that Hello is
   * shown at 1.5 s and gone at 3.5 s.
   */
  private static final String TTML = "<tt xmlns='http://www.w3.org/ns/ttml'><body><div>"
      + "<p begin='1s' end='3s'>Hello</p><p begin='6s' end='8s'>Bye</p></div></body></tt>";

  private final Context context = RuntimeEnvironment.getApplication();
  private LoopbackServer server;
  private PlayerEngine engine;
  private final List<Integer> states = new ArrayList<>();
  private final List<Exception> errors = new ArrayList<>();
  private final List<List<Cue>> cues = new ArrayList<>();
  private final int[] videoSize = new int[2];

  @Before
  public void setUp() throws Exception {
    server = new LoopbackServer();
    server.addContext("/licence", new LicenceHandler());
    server.serve("/media/sub_en.ttml", TTML.getBytes(StandardCharsets.UTF_8), "application/ttml+xml");
    server.serve("/media/clip.mp4", mp4(), "video/mp4");
    // v1.mp4 and a_en.mp4 are served as 8-byte stubs; v2.mp4, a_de.mp4 and sub_fr.ttml, named in
    // the manifest, are not served.
    server.serve("/media/v1.mp4", new byte[8], "video/mp4");
    server.serve("/media/a_en.mp4", new byte[8], "audio/mp4");
    server.serve("/hls/master.m3u8", ("#EXTM3U\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"en\",NAME=\"English\",DEFAULT=YES,CHANNELS=\"2\",URI=\"en.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",LANGUAGE=\"fr\",NAME=\"French\",CHANNELS=\"6\",URI=\"fr.m3u8\"\n"
        + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",LANGUAGE=\"en\",NAME=\"CC1\",INSTREAM-ID=\"CC1\"\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"a\"\nlow.m3u8\n"
        + "#EXT-X-STREAM-INF:BANDWIDTH=2400000,RESOLUTION=1280x720,AUDIO=\"a\"\nhigh.m3u8\n").getBytes(), "application/x-mpegurl");
    // One variant's media playlist: 4.0 s plus 2.0 s segments make the 6000 ms duration the HLS
    // test expects; the other playlists named by the master are not served.
    server.serve("/hls/low.m3u8", "#EXTM3U\n#EXTINF:4.0,\ns0.ts\n#EXTINF:2.0,\ns1.ts\n#EXT-X-ENDLIST\n".getBytes(),
        "application/x-mpegurl");
    server.serve("/hls/s0.ts", new byte[188], "video/mp2t");
    server.serve("/hls/s1.ts", new byte[188], "video/mp2t");
  }

  @After
  public void tearDown() {
    if (engine != null) {
      engine.release();
    }
    server.close();
  }

  /**
   * Builds a one-period, 10 s DASH manifest with two video representations, English main stereo
   * and six-channel German dub audio, an English subtitle and a French forced subtitle, resolving
   * media against base; the Widevine ContentProtection, with its licence URL, is added only when
   * licenceUrl is non-null.
   */
  private String mpd(String base, String licenceUrl) {
    return "<MPD xmlns='urn:mpeg:dash:schema:mpd:2011' xmlns:cenc='urn:mpeg:cenc:2013' mediaPresentationDuration='PT10S'>"
        + "<BaseURL>" + base + "</BaseURL><Period>"
        + "<AdaptationSet mimeType='video/mp4'>"
        + (licenceUrl == null ? "" : "<ContentProtection schemeIdUri='urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed'>"
            + "<cenc:pssh>cHNzaA==</cenc:pssh><Laurl>" + licenceUrl + "</Laurl></ContentProtection>")
        + "<Representation id='v1' bandwidth='500000' width='640' height='360' frameRate='25'><BaseURL>v1.mp4</BaseURL></Representation>"
        + "<Representation id='v2' bandwidth='1500000' width='1280' height='720'><BaseURL>v2.mp4</BaseURL></Representation>"
        + "</AdaptationSet>"
        + "<AdaptationSet mimeType='audio/mp4' lang='en'><Role value='main'/><AudioChannelConfiguration value='2'/>"
        + "<Representation id='a1' bandwidth='128000'><BaseURL>a_en.mp4</BaseURL></Representation></AdaptationSet>"
        + "<AdaptationSet mimeType='audio/mp4' lang='de'><Role value='dub'/><AudioChannelConfiguration value='6'/>"
        + "<Representation id='a2' bandwidth='128000'><BaseURL>a_de.mp4</BaseURL></Representation></AdaptationSet>"
        + "<AdaptationSet mimeType='application/ttml+xml' lang='en'><Role value='subtitle'/>"
        + "<Representation id='t1' bandwidth='1000'><BaseURL>sub_en.ttml</BaseURL></Representation></AdaptationSet>"
        + "<AdaptationSet mimeType='application/ttml+xml' lang='fr'><Role value='forcedSubtitle'/>"
        + "<Representation id='t2' bandwidth='1000'><BaseURL>sub_fr.ttml</BaseURL></Representation></AdaptationSet>"
        + "</Period></MPD>";
  }

  /**
   * Writes an ISO base media box: a big-endian 32-bit size counting the 8-byte header, the
   * 4-character type, then the parts in order; box("ftyp", "isom") is 12 bytes.
   */
  private static byte[] box(String type, byte[]... parts) {
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    for (byte[] part : parts) {
      body.write(part, 0, part.length);
    }
    return ByteBuffer.allocate(8 + body.size()).putInt(8 + body.size()).put(type.getBytes()).put(body.toByteArray()).array();
  }

  private static byte[] trak(String handler, int width, int height) {
    // Width and height sit in the track header body as 16.16 fixed-point values at offsets 76 and
    // 80; 320 becomes 320 << 16.
    byte[] tkhd = ByteBuffer.allocate(84).putInt(76, width << 16).putInt(80, height << 16).array();
    // Timescale 1000 at offset 12 and duration 3000 at 16 give a 3 s track, with a packed language
    // code at 20.
    byte[] mdhd = ByteBuffer.allocate(24).putInt(12, 1000).putInt(16, 3000).putShort(20, (short) (5 << 10 | 14 << 5 | 7)).array();
    // The handler type, vide or soun, starts at body offset 8 and selects the track kind.
    byte[] hdlr = ByteBuffer.allocate(25).put(8, handler.getBytes()).array();
    return box("trak", box("tkhd", tkhd), box("mdia", box("mdhd", mdhd), box("hdlr", hdlr)));
  }

  /** A 3 s MP4 with a 320x240 video and an audio track (no samples). */
  public static byte[] mp4() {
    byte[] mvhd = ByteBuffer.allocate(100).putInt(12, 1000).putInt(16, 3000).array();
    byte[] moov = box("moov", box("mvhd", mvhd), trak("vide", 320, 240), trak("soun", 0, 0));
    // ftyp takes 12 bytes and the sample-less mdat 8 + 512 = 520, so the buffer fits exactly; moov
    // comes last, after the media data.
    return ByteBuffer.allocate(12 + 520 + moov.length).put(box("ftyp", "isom".getBytes()))
        .put(box("mdat", new byte[512])).put(moov).array();
  }

  /**
   * Polls the condition for up to 10 s of wall time, sleeping between rounds so background loading
   * threads can progress.
   */
  private void await(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      // Ticks on the playback clock run too.
      idle(10);
      Thread.sleep(5);
    }
  }

  /**
   * One listener collects states, errors, video size and cues for the test's assertions; waiting
   * for an error as well as state 4 lets failing sources return at once instead of timing out.
   */
  private PlayerEngine start(PlayerEngine.PlayerSource source) throws InterruptedException {
    engine = new PlayerEngine(source);
    PlayerEngine.StateListener listener = new PlayerEngine.StateListener() {
      @Override
      public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        states.add(playbackState);
      }

      @Override
      public void onPlayerError(Exception e) {
        errors.add(e);
      }

      @Override
      public void onVideoSizeChanged(int width, int height, float ratio) {
        videoSize[0] = width;
        videoSize[1] = height;
      }

      @Override
      public void setSubtitleCues(List<Cue> subtitleCues) {
        cues.add(subtitleCues);
      }
    };
    engine.addListener(listener);
    engine.setVideoListener(listener);
    engine.prepare();
    await(() -> engine.getPlaybackState() == 4 || !errors.isEmpty());
    return engine;
  }

  private void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Seeks, then plays from there to the end. */
  private void seekAndEnd(long seekMs) throws InterruptedException {
    engine.seekTo(seekMs);
    // Right after seekTo the engine reports state 3 and only later state 4; playback stays off
    // until the position is checked, so it still equals the seek point.
    assertEquals(3, engine.getPlaybackState());
    await(() -> engine.getPlaybackState() == 4);
    assertEquals(seekMs, engine.getPosition());
    engine.setPlayWhenReady(true);
    // Advances simulated time past the end by 100 ms; seekAndEnd(4000) on the 6000 ms HLS stream
    // idles 2100 ms.
    idle(engine.getDuration() - seekMs + 100);
    assertEquals(5, engine.getPlaybackState());
    assertEquals(engine.getDuration(), engine.getPosition());
    assertEquals(5, (int) states.get(states.size() - 1));
  }

  @Test
  public void hlsMasterPlaylistListsVariantsRenditionsAndPlaysToEnd() throws Exception {
    start(new DashRendererBuilder(context, "ua", server.url("/hls/master.m3u8"), null));
    // The states recorded while preparing are exactly 2, 3 and 4, in order.
    assertEquals(List.of(2, 3, 4), states);
    assertEquals(6000, engine.getDuration());
    assertEquals(1, engine.getTrackCount(0));
    assertEquals(1280, engine.getTrackFormat(0, 0).width);
    // This builder passes no context, so the names carry no channel or role labels.
    assertEquals("French", engine.getTrackName(1, 1));
    assertEquals("English", engine.getTrackName(2, 0));
    // No tracks of type 3 are listed, although the master declares a CLOSED-CAPTIONS rendition.
    assertEquals(0, engine.getTrackCount(3));
    assertEquals(1280, videoSize[0]);
    // Choosing the second audio rendition, French, is reflected at once by getSelectedTrack.
    engine.setSelectedTrack(1, 1);
    assertEquals(1, engine.getSelectedTrack(1));
    seekAndEnd(4000);
  }

  @Test
  public void dashWithWidevineListsTracksShowsTtmlCuesAndEnds() throws Exception {
    server.serve("/media/a.mpd", mpd(server.url("/media/"), server.url("/licence")).getBytes(), "application/dash+xml");
    start(new CallbackPlayerSource(context, "ua", server.url("/media/a.mpd"), "c1", 0,
        new WidevineDrmCallback("c1"), null));
    assertEquals(List.of(), errors);
    assertEquals(10000, engine.getDuration());
    assertEquals(2, engine.getTrackCount(0));
    assertEquals("English Stereo", engine.getTrackName(1, 0));
    assertEquals("German 5.1 (Dubbed)", engine.getTrackName(1, 1));
    assertEquals("English Subtitles", engine.getTrackName(2, 0));
    // The French forced subtitle gets an empty name, and no text track is selected until
    // setSelectedTrack.
    assertEquals("", engine.getTrackName(2, 1));
    assertEquals(-1, engine.getSelectedTrack(2));

    engine.setSelectedTrack(2, 0);
    engine.setPlayWhenReady(true);
    // 1.5 s into playback the Hello cue is active; 2000 ms later, at 3.5 s, its end has passed and
    // the last cue list is empty.
    idle(1500);
    await(() -> !cues.isEmpty() && !cues.get(cues.size() - 1).isEmpty());
    assertEquals("Hello", cues.get(cues.size() - 1).get(0).text.toString());
    idle(2000);
    assertTrue(cues.get(cues.size() - 1).isEmpty());
    // Paused so await's clock ticks do not move the position away from the seek point that
    // seekAndEnd checks.
    engine.setPlayWhenReady(false);
    seekAndEnd(6500);
  }

  @Test
  public void drmSourceFailsWhenTheLicenceDoesNotAnswerTheKeyRequest() throws Exception {
    // Reads the request and replies 200 with a 32-byte zero-filled body, which the test expects to
    // end in an ExoPlaybackException and state 1.
    server.addContext("/badlicence", exchange -> {
      LoopbackServer.readBody(exchange);
      LoopbackServer.reply(exchange, 200, new byte[32], "application/octet-stream");
    });
    server.serve("/media/b.mpd", mpd(server.url("/media/"), server.url("/badlicence")).getBytes(), "application/dash+xml");
    start(new DrmPlayerSource(context, "ua", server.url("/media/b.mpd"), new WidevineDrmCallback("c1"), null));
    assertTrue(errors.get(0) instanceof ExoPlaybackException);
    assertEquals(1, engine.getPlaybackState());
  }

  @Test
  public void offlineDashKeepsOnlyDownloadedRepresentations() throws Exception {
    // Writes every representation file but v1.mp4 and sub_fr.ttml into the files directory, then a
    // manifest with an empty base URL so media resolve beside it; the engine lists only v2 (720
    // high) and one text track.
    File dir = context.getFilesDir();
    for (String name : new String[] {"v2.mp4", "a_en.mp4", "a_de.mp4", "sub_en.ttml"}) {
      try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
        out.write(name.equals("sub_en.ttml") ? TTML.getBytes() : new byte[8]);
      }
    }
    File manifest = new File(dir, "dash.mpd");
    try (FileOutputStream out = new FileOutputStream(manifest)) {
      out.write(mpd("", null).getBytes());
    }
    start(new FallbackPlayerSource(context, "ua", Uri.fromFile(manifest).toString(), "c1", 101, null, null));
    assertEquals(1, engine.getTrackCount(0));
    assertEquals(720, engine.getTrackFormat(0, 0).height);
    assertEquals(1, engine.getTrackCount(2));
    seekAndEnd(9000);
  }

  @Test
  public void mp4IsRecognisedAndPlayedToEnd() throws Exception {
    start(new ExtractorPlayerSource(context, "ua", Uri.parse(server.url("/media/clip.mp4")), new Mp4Extractor()));
    assertEquals(3000, engine.getDuration());
    assertEquals(1, engine.getTrackCount(0));
    assertEquals(1, engine.getTrackCount(1));
    assertEquals(320, videoSize[0]);
    seekAndEnd(1000);
  }

  @Test
  public void marlinMp4PlaysOnlyWithALicence() throws Exception {
    // Without a processed service token for m1 the source fails with ErrorCodeException; the lists
    // are cleared before retrying so the second start does not return on the old error.
    start(new ExtractorRendererBuilder(context, "ua", Uri.parse(server.url("/media/clip.mp4")), "m1", new Mp4Extractor()));
    assertTrue(errors.get(0) instanceof ErrorCodeException);

    errors.clear();
    states.clear();
    Runtime.processServiceToken("m1");
    start(new ExtractorRendererBuilder(context, "ua", Uri.parse(server.url("/media/clip.mp4")), "m1", new Mp4Extractor()));
    assertEquals(1, engine.getTrackCount(0));
    assertEquals(1, engine.getTrackCount(1));
    seekAndEnd(2000);
  }

  @Test
  public void statsListenerFeedsTheQosEventsThatAreBroadcast() throws Exception {
    // No licence URL, so the stream is served unprotected.
    server.serve("/media/c.mpd", mpd(server.url("/media/"), null).getBytes(), "application/dash+xml");
    QosEventManager qos = new QosEventManager(null, "session", "player_callback_name", "cb", context, "1.0");
    StatsListener stats = new StatsListener(qos);
    stats.start();
    engine = new PlayerEngine(new CallbackPlayerSource(context, "ua", server.url("/media/c.mpd"), "c1", 100, null, null));
    engine.addQosListener(stats);
    engine.addFormatListener(stats);
    final boolean[] textEnabled = {false};
    // A second format listener flags when a text format is enabled, the second condition await
    // waits for.
    engine.addFormatListener((type, format) -> textEnabled[0] |= type == PlayerEngine.TYPE_TEXT && format != null);
    engine.prepare();
    await(() -> engine.getPlaybackState() == 4);
    engine.setSelectedTrack(2, 0);
    engine.setPlayWhenReady(true);
    idle(2500);
    await(() -> engine.getBufferedSegmentCount() > 0 && textEnabled[0]);
    // Drains pending main-looper work before the event is sent, so its fields reflect playback so
    // far.
    shadowOf(Looper.getMainLooper()).idle();
    qos.sendQosEvent(815);

    List<Intent> sent = shadowOf((android.app.Application) context).getBroadcastIntents();
    Intent intent = sent.get(sent.size() - 1);
    assertEquals("com.ralverio.video.qos.QosEventData", intent.getAction());
    assertEquals("cb", intent.getStringExtra("player_callback_name"));
    assertEquals("QoS", intent.getStringExtra("event"));
    JSONObject event = new JSONObject(intent.getStringExtra("qosParams"));
    assertEquals(815, event.getInt("videoAction"));
    // 500000 is the bandwidth of v1; v2.mp4 is not served.
    assertEquals(500000, event.getInt("streamId"));
    assertEquals("en", event.getString("audioLangCode"));
    assertEquals("en", event.getString("subtitleLangCode"));
    assertTrue(event.getDouble("linkSpeed") > 0);
    // 25 fps without a surface: 50 dropped frames after 2 s.
    assertTrue(event.getDouble("duration") > 0);

    // After release the text track is deselected, yet the next event still reports en as the
    // subtitle language.
    stats.release();
    engine.setSelectedTrack(2, -1);
    qos.sendQosEvent(810);
    JSONObject next = new JSONObject(sent.get(sent.size() - 1).getStringExtra("qosParams"));
    assertEquals("en", next.getString("subtitleLangCode"));
  }
}
