/*
 * Routes subtitle parsing by the shape of the input: stream input goes to a TtmlDecoder, and
 * buffer input with subsample sizes goes to an Mp4Decoder. Each decoder is created once per
 * instance. canParse accepts only the TTML and MP4 application MIME types, while the parse methods
 * ignore the MIME type.
 */
package com.google.android.exoplayer.text.ttml;

import com.google.android.exoplayer.text.Subtitle;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MimeRoutingDecoder implements com.google.android.exoplayer.text.SampleSubtitleParser {
  
  private final com.google.android.exoplayer.text.SubtitleParser ttmlDecoder = new TtmlDecoder();
  private final com.google.android.exoplayer.text.SampleSubtitleParser mp4Decoder = new Mp4Decoder();
  
  @Override
  public boolean canParse(String mimeType) {
    return "application/ttml+xml".equals(mimeType) || "application/mp4".equals(mimeType);
  }

  @Override
  public Subtitle parse(InputStream inputStream, String inputEncoding, long startTimeUs) throws IOException {
    return ttmlDecoder.parse(inputStream, inputEncoding, startTimeUs);
  }
  
  @Override
  public Subtitle parse(ByteBuffer input, String inputEncoding, long startTimeUs, int[] subsampleSizes) throws IOException {
    return mp4Decoder.parse(input, inputEncoding, startTimeUs, subsampleSizes);
  }
  
}
