// Stand-in for the Intertrust Wasabi DRM runtime: not the real library; only what
// com.ralverio.video.drm.MarlinDrm calls.
package com.intertrust.wasabi;

public class ErrorCodeException extends Exception {
  private final int errorCode;

  public ErrorCodeException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
