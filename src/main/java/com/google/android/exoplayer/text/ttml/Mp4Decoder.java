/*
 * Decodes an MP4 subtitle sample whose buffer begins with a TTML document. The inherited stream
 * parser reads that document, and the resulting TtmlSubtitle then reads the images in the rest of
 * the buffer, guided by the subsample sizes.
 */
package com.google.android.exoplayer.text.ttml;

import com.google.android.exoplayer.text.Subtitle;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class Mp4Decoder extends TtmlDecoder implements com.google.android.exoplayer.text.SampleSubtitleParser {

  @Override
  public Subtitle parse(ByteBuffer input, String inputEncoding, long startTimeUs, int[] subsampleSizes) throws IOException {
    Subtitle decoded = null;
    // Without subsample sizes nothing is parsed and null is returned. The buffer needs an
    // accessible backing array, which is read from index 0. The cast throws ClassCastException if
    // the parse yields another Subtitle type.
    if ((subsampleSizes != null) && (subsampleSizes.length > 0)) {
      // The first entry is the length of the TTML document at the start of the buffer
      ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(input.array(), 0, subsampleSizes[0]);
      decoded = parse(byteArrayInputStream, null, startTimeUs);
      TtmlSubtitle ttmlSubtitle = (TtmlSubtitle)decoded;
      ttmlSubtitle.readImages(input, subsampleSizes);
    }
    return decoded;
  }

}
