/*
 * Answers a subtitle renderer's queries for one decoded TTML document. Event times are the root
 * node's times shifted by startTimeUs, and getCues turns an absolute time back into document time.
 * It then asks the root node for each region's texts and wraps each nonempty one in a TtmlCue. An
 * image cue is added only after readImages has stored the images, using the index the root node
 * returns for its region position at that time.
 */
package com.google.android.exoplayer.text.ttml;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Pair;

import com.google.android.exoplayer.text.Cue;
import com.google.android.exoplayer.text.Subtitle;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * A decoded TTML document. Cues are built per region at the asked time; an active element that
 * points at an image sub-sample adds a cue showing that image at its region's place.
 */
public final class TtmlSubtitle implements Subtitle {
  private final TtmlNode root;
  private final Map<String, TtmlStyle> globalStyles;
  private final List<TtmlNode> regions;
  private final long startTimeUs;
  private final long[] eventTimesUs;
  /**
   * Null until readImages runs; slot 0 stays null because sub-sample 0 is the document itself.
   */
  private byte[][] images;

  TtmlSubtitle(TtmlNode root, Map<String, TtmlStyle> globalStyles, List<TtmlNode> regions, long startTimeUs) {
    this.root = root;
    this.globalStyles = globalStyles;
    this.regions = regions;
    this.startTimeUs = startTimeUs;
    eventTimesUs = root.getEventTimes();
  }

  /**
   * Keeps the sub-samples that follow the document in the buffer: subsampleSizes[0] is the
   * document's length, entry i the length of image i.
   */
  public void readImages(ByteBuffer input, int[] subsampleSizes) {
    images = new byte[subsampleSizes.length][];
    // Image bytes start right after the document: with sizes {500, 200, 300}, image 1 is bytes 500
    // to 699 and image 2 is bytes 700 to 999.
    int offset = subsampleSizes[0];
    for (int i = 1; i < subsampleSizes.length; i++) {
      images[i] = Arrays.copyOfRange(input.array(), offset, offset + subsampleSizes[i]);
      offset += subsampleSizes[i];
    }
  }

  @Override
  public int getNextEventTimeIndex(long timeUs) {
    int index = 0;
    // Counts the events at or before timeUs, which gives the index of the first later one; times
    // {0, 2000000} with startTimeUs 1000000 and timeUs 1500000 give 1, and the array length is
    // returned when no event is later.
    while (index < eventTimesUs.length && eventTimesUs[index] + startTimeUs <= timeUs) {
      index++;
    }
    return index;
  }

  @Override
  public int getEventTimeCount() {
    return eventTimesUs.length;
  }

  @Override
  public long getEventTime(int index) {
    return eventTimesUs[index] + startTimeUs;
  }

  @Override
  public List<Cue> getCues(long timeUs) {
    long time = timeUs - startTimeUs;
    List<Cue> cues = new ArrayList<>();
    for (TtmlNode region : regions) {
      List<CharSequence> texts = root.buildCues(time, globalStyles, region);
      for (int i = 0; texts != null && i < texts.size(); i++) {
        if (texts.get(i).length() == 0) {
          continue;
        }
        // Position and size come from the region's style pair for this text index, falling back to
        // the region's own origin and extent.
        Pair<String, String> pair = region.getStylePair(i);
        cues.add(new TtmlCue(pair.first != null ? pair.first : region.origin,
            region.style != null ? region.style.fontSize : null,
            pair.second != null ? pair.second : region.extent, texts.get(i)));
      }
    }
    Point origin = new Point();
    Point extent = new Point();
    int index = root.resolveRegionPosition(time, origin, extent, new Point());
    // Index 0 would be the document sub-sample, so only 1 up to the last image qualify; bytes that
    // don't decode to a bitmap add nothing.
    if (images != null && index > 0 && index < images.length) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(images[index], 0, images[index].length);
      if (bitmap != null) {
        SpannableString text = new SpannableString(" ");
        text.setSpan(new ImageSpan(bitmap), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        cues.add(new TtmlCue(origin.x + "px " + origin.y + "px", null,
            extent.x + "px " + extent.y + "px", text));
      }
    }
    return cues;
  }
}
