package com.ralverio.video.drm;

import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.Runtime;

/**
 * DRM session for Marlin-protected files: it holds keys while the Wasabi runtime holds a licence
 * for the content id. Without one, construction throws.
 */
public class MarlinDrm implements DrmSessionManager {
  private final String contentId;
  private int state;
  private Exception error;

  public MarlinDrm(String contentId) throws ErrorCodeException {
    this.contentId = contentId;
    Runtime.checkLicense(contentId);
    state = STATE_OPENED_WITH_KEYS;
  }

  /** Checks the licence again; it may have expired since construction. */
  @Override
  public synchronized void open(DrmInitData drmInitData) {
    try {
      Runtime.checkLicense(contentId);
      state = STATE_OPENED_WITH_KEYS;
    } catch (ErrorCodeException e) {
      error = e;
      state = STATE_ERROR;
    }
  }

  @Override
  public synchronized void close() {
    state = STATE_CLOSED;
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
