// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.dash.mpd;

import java.util.UUID;

public class ContentProtection {
  public final String schemeUriId;
  /** Null unless the scheme is named by a urn:uuid. */
  public final UUID uuid;
  /** The cenc:pssh box, or null. */
  public final byte[] data;
  /** The licence URL the manifest names (a Laurl child), or null. */
  public final String licenseUrl;

  public ContentProtection(String schemeUriId, UUID uuid, byte[] data, String licenseUrl) {
    this.schemeUriId = schemeUriId;
    this.uuid = uuid;
    this.data = data;
    this.licenseUrl = licenseUrl;
  }
}
