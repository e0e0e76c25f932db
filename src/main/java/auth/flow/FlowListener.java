package auth.flow;

import java.util.HashMap;

/** A class that provides callbacks about the actions and the states occurred during the Auth. */
public interface FlowListener {
  /**
   * A callback methods that is invoked when the action occurred.
   *
   * @param name the callback name.
   * @param data the data.
   */
  void onAction(String name, HashMap<String, Object> data);

  /**
   * A callback methods that is invoked when the state occurred.
   *
   * @param name the callback name.
   * @param data the data.
   */
  void onState(String name, HashMap<String, Object> data);
}
