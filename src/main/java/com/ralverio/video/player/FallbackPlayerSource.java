package com.ralverio.video.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.dash.mpd.AdaptationSet;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.Period;
import com.google.android.exoplayer.dash.mpd.Representation;
import com.google.android.exoplayer.drm.MediaDrmCallback;

import java.io.File;
import java.util.Iterator;

/**
 * A downloaded DASH stream played from its file:// manifest. Only the best video representation is
 * downloaded, so representations whose file is missing are dropped before the renderers are built.
 */
public class FallbackPlayerSource extends CallbackPlayerSource {
  public FallbackPlayerSource(Context context, String userAgent, String url, String contentId, int type,
      MediaDrmCallback drmCallback, AudioCapabilities audioCapabilities) {
    super(context, userAgent, url, contentId, type, drmCallback, audioCapabilities);
  }

  @Override
  protected void onManifest(MediaPresentationDescription manifest) {
    for (Period period : manifest.periods) {
      for (AdaptationSet adaptationSet : period.adaptationSets) {
        // An explicit iterator is needed so that remove() can drop entries during the walk;
        // removing inside a for-each loop would throw ConcurrentModificationException.
        Iterator<Representation> representations = adaptationSet.representations.iterator();
        while (representations.hasNext()) {
          Representation representation = representations.next();
          if (representation instanceof Representation.SingleSegmentRepresentation) {
            Uri uri = ((Representation.SingleSegmentRepresentation) representation).uri;
            // Only file URIs are checked. Other schemes and other kinds of representation are
            // kept, and an adaptation set may end up with no representations at all.
            if ("file".equals(uri.getScheme()) && !new File(uri.getPath()).exists()) {
              representations.remove();
            }
          }
        }
      }
    }
  }
}
