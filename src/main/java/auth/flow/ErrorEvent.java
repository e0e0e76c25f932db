package auth.flow;

import android.content.Context;
import android.os.Bundle;

import app.auth.AuthResultConverter;

/** A class for the error event to be sent to the callback when the error occurred in the flow. */
class ErrorEvent extends ActionEvent {
  /**
   * Creates an error event initialized with the state and event code.
   *
   * @param ctx the context.
   * @param state the state.
   * @param eventCode the event code.
   */
  public ErrorEvent(Context ctx, StateEvent state, int eventCode) {
    super(ctx, state, "error.served", createBundle(ctx, state, eventCode));
  }

  private static Bundle createBundle(Context ctx, StateEvent state, int eventCode) {
    Bundle b = new Bundle();
    fillBundle(b, ctx, state, eventCode);
    return b;
  }

  private static void fillBundle(Bundle b, Context ctx, StateEvent state, int errorCode) {
    b.putString("error.state.name", state.getName());
    b.putInt("error.state.elapsed_time", Utils.elapsedMillis(state.getStartTime()));
    b.putString("error.id", String.valueOf(errorCode));

    // Storefront plus the converted type as exactly 8 uppercase hex digits. For example, a type of
    // 0x1F with storefront "android:ssolib" gives "android:ssolib:0000001F".
    String errorType =
        Utils.joinWithColon(
            state.getStorefront(),
            Utils.toHex(AuthResultConverter.toTypesFromResultError(errorCode), 8));
    b.putString("error.type", errorType);
  }
}
