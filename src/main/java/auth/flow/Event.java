package auth.flow;

import app.common.Logger;

/** An abstract class that defines the event to be sent to a callback. */
abstract class Event {
  private final long startTime;

  private boolean sent;

  public Event() {
    // Creation time is the base for the elapsed_time values measured from state events.
    this.startTime = System.currentTimeMillis();

    this.sent = false;
  }

  public long getStartTime() {
    return startTime;
  }

  /**
   * Each instance dispatches at most once. The flag is set only after dispatch returns, so a
   * throwing dispatch leaves the event unsent.
   */
  void send(FlowListener callback) {
    if (this.sent) {
      Logger.infoFormat("AA(core)", "Already sent. %s", this);
      return;
    }

    dispatch(callback);
    this.sent = true;
  }

  protected abstract void dispatch(FlowListener callback);
}
