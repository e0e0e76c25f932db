package auth.flow;

import android.content.Context;
import android.os.Bundle;

/** A class for the start event to be sent to the callback when the auth flow started. */
class StartEvent extends ActionEvent {
  /**
   * Creates an start event.
   *
   * @param ctx the context.
   * @param state the state.
   */
  public StartEvent(Context ctx, StateEvent state) {
    super(ctx, state, "state.start", createBundle(ctx, state));
  }

  /**
   * Writes the state name and elapsed time only. ActionEvent adds "page.storefront" from the state
   * afterwards.
   */
  private static void addStorefront(Bundle b, Context ctx, StateEvent state) {
    b.putString("state.name", state.getName());
    b.putInt("state.elapsed_time", Utils.elapsedMillis(state.getStartTime()));
  }

  private static Bundle createBundle(Context ctx, StateEvent state) {
    Bundle b = new Bundle();
    addStorefront(b, ctx, state);
    return b;
  }
}
