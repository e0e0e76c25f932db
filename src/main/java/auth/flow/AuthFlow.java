package auth.flow;

import android.accounts.AccountManager;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;

import app.common.Logger;
import app.errors.ErrorCodes;

import auth.flow.AuthConstants.FlowResult;

/**
 * A class that emits signin flow events. Subclasses provide the callback that receives the events.
 */
public abstract class AuthFlow {
  private final String caller;
  private final boolean dryRun;
  private final Context context;

  /**
   * Set only by beginState and cleared only by exitFlow. Start, end and error events are all built
   * from this state event.
   */
  private StateEvent currentEvent;
  // Flow states: 0 = initial, 1 = entered, 2 = started, 3 = finished.
  private int flowState;

  /**
   * Creates a flow object.
   *
   * @param ctx the context.
   * @param dryRun whether to only log the events without sending them.
   * @param caller caller package name.
   */
  public AuthFlow(Context ctx, boolean dryRun, String caller) {
    this.context = ctx;
    this.dryRun = dryRun;
    this.caller = caller;
    this.currentEvent = null;
    this.flowState = 0;

    Logger.infoFormat(
        "AA(core)",
        "caller=%s, dryRun=%b, flowState=%d",
        caller,
        this.dryRun,
        this.flowState);
  }

  /**
   * Does nothing when the state is unchanged, so sending an error action with the current state
   * leaves the flow where it was.
   */
  private void setFlowState(int flowState) {
    if (this.flowState == flowState) {
      return;
    }

    Logger.infoFormat("AA(core)", "Flow state changed. (%d -> %d)", this.flowState, flowState);

    this.flowState = flowState;
  }

  /**
   * In dry run the action is only logged, but the state still advances. The state machine
   * therefore behaves the same whether or not events are delivered.
   */
  private void sendAction(ActionEvent action, int stateAfter) {
    Logger.infoFormat("AA(core)", "%s", action);
    if (!isDryRun()) {
      action.send(getCallback());
    }
    setFlowState(stateAfter);
  }

  private void beginState(StateEvent state) {
    Logger.infoFormat("AA(core)", "%s", state);
    if (!isDryRun()) {
      state.send(getCallback());
    }
    this.currentEvent = state;
    setFlowState(1);
  }

  /**
   * Every entry method is refused until exitFlow resets the flow. This keeps a second entry from
   * replacing currentEvent in the middle of a flow.
   */
  private boolean checkNotEntered() {
    if (isEntered()) {
      Logger.infoFormat("AA(core)", "Flow is already entered. mFlowState=%d", flowState);
      return false;
    }

    return true;
  }

  private boolean checkCanStart() {
    if (!isEntered()) {
      Logger.infoFormat("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
      return false;
    }

    // Start is allowed only from state 1. A finished flow (3) is refused here as well.
    if (flowState >= 2) {
      Logger.infoFormat("AA(core)", "Flow is already started. mFlowState=%d", this.flowState);
      return false;
    }

    return true;
  }

  private boolean checkCanFinish() {
    if (!isEntered()) {
      Logger.infoFormat("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
      return false;
    }

    // Finish is allowed from state 1 or 2, so endFlow without startFlow still sends an end event.
    if (flowState >= 3) {
      Logger.infoFormat("AA(core)", "Flow is already finished. mFlowState=%d", this.flowState);
      return false;
    }

    return true;
  }

  /**
   * Creates an error bundle.
   *
   * @param exception exception.
   */
  public Bundle errorBundle(Throwable exception) {
    // Uses the same "9qz" key that ResultParser reads. A canceled operation gets the code that
    // getResult maps to CANCEL, and any other throwable gets the default code.
    Bundle resultData = new Bundle();

    resultData.putBoolean("booleanResult", false);
    if (exception instanceof OperationCanceledException) {
      resultData.putInt("9qz", ErrorCodes.CANCELED);
    } else {
      resultData.putInt("9qz", -1895825153);
    }

    return resultData;
  }

  /** Signs in for access token by authorization code. */
  public void accessTokenByAuthCode() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(context, "signin", "at_by_ac", null, caller));
  }

  /** Signs in for access token by refresh token. */
  public void accessTokenByRefreshToken() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(context, "signin", "at_by_rt", null, caller));
  }

  /** Signs in for access token by server code. */
  public void accessTokenByServerCode() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(context, "signin", "at_by_sc", null, caller));
  }

  /** Requests an authorization code using a server code. */
  public void authCodeByServerCode() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(
            context, "signin", "ac_by_sc", null, caller));
  }

  /** Begins the sign-in flow for authorization. */
  public void authorize() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(context, "signin", "authorize", null, caller));
  }

  /** Begins to sign-out flow. */
  public void signOut() {
    if (!checkNotEntered()) {
      return;
    }

    beginState(
        new StateEvent(context, "signout", "signout", null, caller));
  }

  /**
   * Checks if the dry run flag is set.
   *
   * @return true if the dry run flag is set, false otherwise.
   */
  public boolean isDryRun() {
    return dryRun;
  }

  /**
   * Checks if the flow's state is started.
   *
   * @return true if the flow's state is started, false otherwise.
   */
  public boolean isStarted() {
    return flowState == 2;
  }

  /**
   * Checks if the flow's state is entered.
   *
   * @return true if the flow's state is entered, false otherwise.
   */
  public boolean isEntered() {
    // A positive state is not enough on its own; an entered flow also needs a current state event.
    if (flowState <= 0) {
      return false;
    }

    return (currentEvent != null);
  }

  /**
   * Exits the current flow, the flow state is initialized.
   *
   * @param resultData result bundle.
   */
  public void exitFlow(Bundle resultData) {
    if (!isEntered()) {
      Logger.infoFormat("AA(core)", "Flow is not entered. mFlowState=%d", this.flowState);
      return;
    }

    // A started flow is ended first, so its end event is sent before the state resets. An entered
    // or finished flow exits without sending another end event.
    if (isStarted()) {
      endFlow(resultData);
    }
    Logger.infoFormat("AA(core)", "%s", currentEvent);
    currentEvent = null;

    setFlowState(0);
  }

  /**
   * Finishes the current flow.
   *
   * @param resultData result bundle.
   */
  public void endFlow(Bundle resultData) {
    if (!checkCanFinish()) {
      return;
    }

    FlowResult result = ResultParser.getResult(resultData);
    if (FlowResult.FAILURE.equals(result)) {
      // When the result carries KEY_INTENT, the error action is skipped, but the end event below
      // is still sent.
      if (ResultParser.hasIntent(resultData)) {
        Logger.infoFormat(
            "AA(core)",
            "Since resultData contains an Intent, it does not send the error action.");
      } else {
        int errorCode = ResultParser.getErrorCode(resultData);
        // An error code of 0 suppresses the error action. A null bundle or a missing "9qz" key
        // yields the same default code that errorBundle uses.
        if (errorCode != 0) {
          // Passing the current state keeps flowState unchanged; only the end event moves it to 3.
          sendAction(new ErrorEvent(context, currentEvent, errorCode), this.flowState);
        }
      }
    }

    sendAction(new EndEvent(context, currentEvent, result), 3);
  }

  /** Starts the flow. */
  public void startFlow() {
    if (!checkCanStart()) {
      return;
    }

    sendAction(new StartEvent(context, currentEvent), 2);
  }

  /**
   * Gets the flow callback.
   *
   * @return the callback {@link FlowListener} for this class.
   */
  protected abstract FlowListener getCallback();

  /** A class that parses the result data to get the result information. */
  private static class ResultParser {
    public static boolean hasIntent(Bundle resultData) {
      if (resultData == null) {
        return false;
      }

      return resultData.containsKey(AccountManager.KEY_INTENT);
    }

    public static int getErrorCode(Bundle resultData) {
      if (resultData == null) {
        return -1895825153;
      }

      if (!resultData.containsKey("9qz")) {
        return -1895825153;
      }

      return resultData.getInt("9qz");
    }

    /**
     * A null bundle counts as FAILURE, and a true boolean result wins over any code. getInt
     * returns 0 for a missing key, which falls through to FAILURE.
     */
    public static FlowResult getResult(Bundle resultData) {
      if (resultData == null) {
        return FlowResult.FAILURE;
      }

      if (resultData.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
        return FlowResult.SUCCESS;
      }

      if (resultData.getInt("9qz")
          == ErrorCodes.CANCELED) {
        return FlowResult.CANCEL;
      }

      return FlowResult.FAILURE;
    }
  }
}
