// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil.DecoderQueryException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class VideoFormatSelectorUtil {
  /**
   * Indices of the formats that may be played: those of an allowed container (null allows all)
   * and, with filterHdFormats, below 1280x720. No decoder is queried, so nothing else is dropped.
   */
  public static int[] selectVideoFormatsForDefaultDisplay(Context context,
      List<? extends FormatWrapper> formatWrappers, String[] allowedContainerMimeTypes,
      boolean filterHdFormats) throws DecoderQueryException {
    List<Integer> selected = new ArrayList<>();
    for (int i = 0; i < formatWrappers.size(); i++) {
      Format format = formatWrappers.get(i).getFormat();
      if (allowedContainerMimeTypes != null
          && !Arrays.asList(allowedContainerMimeTypes).contains(format.mimeType)) {
        continue;
      }
      if (filterHdFormats && (format.width >= 1280 || format.height >= 720)) {
        continue;
      }
      selected.add(i);
    }
    int[] indices = new int[selected.size()];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = selected.get(i);
    }
    return indices;
  }
}
