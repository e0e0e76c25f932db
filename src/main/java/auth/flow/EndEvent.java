package auth.flow;

import android.content.Context;
import android.os.Bundle;

/** A class for the end event to be sent to the callback when the auth flow ended. */
class EndEvent extends ActionEvent {
  /**
   * Creates an end event.
   *
   * @param ctx the context.
   * @param state the state.
   * @param result the result.
   */
  public EndEvent(
      Context ctx, StateEvent state, AuthConstants.FlowResult result) {
    super(ctx, state, "state.end", createBundle(ctx, state, result));
  }

  private static Bundle createBundle(
      Context ctx, StateEvent state, AuthConstants.FlowResult result) {
    Bundle b = new Bundle();
    fillBundle(b, ctx, state, result);
    return b;
  }

  private static void fillBundle(
      Bundle b, Context ctx, StateEvent state, AuthConstants.FlowResult result) {
    b.putString("state.name", state.getName());
    // Elapsed time runs from the state event's creation, that is, from flow entry, not from the
    // start event.
    b.putInt("state.elapsed_time", Utils.elapsedMillis(state.getStartTime()));
    b.putString("state.result", result.getValue());
  }
}
