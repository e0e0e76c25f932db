package auth.flow;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;

/** A class for the action event to be sent to the callback after the {@code AuthFlow} started. */
class ActionEvent extends Event {
  private final String name;
  private final Bundle contextData;

  /**
   * Creates a action event using the state and name.
   *
   * @param ctx the context.
   * @param state the state.
   * @param name the name.
   * @param data the context data.
   */
  public ActionEvent(
      Context ctx, StateEvent state, String name, Bundle data) {
    this.name = name;
    // Works on a copy, so adding the storefront never changes the bundle the subclass passed in.
    Bundle contextData = new Bundle(data);

    addStorefront(contextData, ctx, state);

    this.contextData = contextData;
  }

  private void addStorefront(Bundle contextData, Context ctx, StateEvent state) {
    String key = "page.storefront";
    // A storefront already present in the data is kept; otherwise the state's storefront is used.
    if (!contextData.containsKey(key)) {
      contextData.putString(key, state.getStorefront());
    }
  }

  @Override
  protected void dispatch(FlowListener callback) {
    HashMap<String, Object> data = Utils.toMap(contextData);
    callback.onAction(getName(), data);
  }

  /**
   * Gets the event name.
   *
   * @return the event name.
   */
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return String.format("Action [name=%s, contextData=%s]", name, contextData);
  }
}
