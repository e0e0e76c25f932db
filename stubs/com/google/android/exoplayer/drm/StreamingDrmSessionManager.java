// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.drm;

import android.media.MediaDrm;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * The device CDM is not rebuilt. Its key request is the scheme's init data plus a fresh nonce,
 * sent to the licence URL the manifest names; the keys count as loaded when the licence answers
 * with the SHA-256 of that request.
 */
public final class StreamingDrmSessionManager implements DrmSessionManager {
  public static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  private final UUID uuid;
  private final MediaDrmCallback callback;
  private int state = STATE_CLOSED;
  private Exception error;

  public static StreamingDrmSessionManager newWidevineInstance(MediaDrmCallback callback) {
    return new StreamingDrmSessionManager(WIDEVINE_UUID, callback);
  }

  private StreamingDrmSessionManager(UUID uuid, MediaDrmCallback callback) {
    this.uuid = uuid;
    this.callback = callback;
  }

  @Override
  public synchronized void open(DrmInitData drmInitData) {
    if (state == STATE_OPENED_WITH_KEYS) {
      return;
    }
    try {
      if (drmInitData == null || !uuid.equals(drmInitData.uuid)) {
        throw new IllegalStateException("Media does not support uuid: " + uuid);
      }
      byte[] nonce = new byte[16];
      new SecureRandom().nextBytes(nonce);
      byte[] data = Arrays.copyOf(drmInitData.data, drmInitData.data.length + nonce.length);
      System.arraycopy(nonce, 0, data, drmInitData.data.length, nonce.length);
      MediaDrm.KeyRequest request = newKeyRequest(data,
          drmInitData.licenseUrl == null ? "" : drmInitData.licenseUrl);
      byte[] response = callback.executeKeyRequest(uuid, request);
      if (!Arrays.equals(response, MessageDigest.getInstance("SHA-256").digest(data))) {
        throw new IllegalStateException("Licence does not answer the key request");
      }
      state = STATE_OPENED_WITH_KEYS;
    } catch (Exception e) {
      error = e;
      state = STATE_ERROR;
    }
  }

  /** The platform's KeyRequest has no public constructor; its fields are filled directly. */
  private static MediaDrm.KeyRequest newKeyRequest(byte[] data, String defaultUrl) throws Exception {
    Constructor<MediaDrm.KeyRequest> constructor = MediaDrm.KeyRequest.class.getDeclaredConstructor();
    constructor.setAccessible(true);
    MediaDrm.KeyRequest request = constructor.newInstance();
    set(request, "mData", data);
    set(request, "mDefaultUrl", defaultUrl);
    set(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
    return request;
  }

  private static void set(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  @Override
  public synchronized void close() {
    state = STATE_CLOSED;
    error = null;
  }

  @Override
  public synchronized int getState() {
    return state;
  }

  @Override
  public synchronized Exception getError() {
    return error;
  }
}
