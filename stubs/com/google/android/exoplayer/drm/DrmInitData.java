// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.drm;

import java.util.UUID;

/** Stand-in shape: the scheme's init data (pssh) and the licence URL the manifest names. */
public final class DrmInitData {
  public final UUID uuid;
  public final byte[] data;
  public final String licenseUrl;

  public DrmInitData(UUID uuid, byte[] data, String licenseUrl) {
    this.uuid = uuid;
    this.data = data;
    this.licenseUrl = licenseUrl;
  }
}
