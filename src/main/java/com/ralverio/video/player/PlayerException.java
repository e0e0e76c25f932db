/*
 * Checked exception for player errors; the type code is not kept, only the cause.
 */
package com.ralverio.video.player;

public final class PlayerException extends Exception {

  public PlayerException(int type) {
  }

  public PlayerException(int type, Exception cause) {
    super(cause);
  }

}
