package auth.flow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import app.common.Logger;

import auth.flow.AuthConstants.NetworkType;

import java.util.HashMap;

/** A class for the state event to be sent to the callback when the auth flow enters a state. */
class StateEvent extends Event {
  private final String name;
  private final Bundle contextData;

  /**
   * Creates a state event using the content and content level.
   *
   * @param ctx the context.
   * @param content the content.
   * @param contentLevel1 the content level 1.
   * @param contentLevel2 the content level 2.
   * @param caller caller package name.
   */
  public StateEvent(
      Context ctx, String content, String contentLevel1, String contentLevel2, String caller) {
    // Null or empty parts are skipped. For example, ("signin", "at_by_ac", null) gives
    // "android:ssolib:signin:at_by_ac".
    this.name = Utils.joinWithSso(content, contentLevel1, contentLevel2);
    Bundle contextData = new Bundle();

    populateBundle(contextData, ctx, content, contentLevel1, contentLevel2, caller);

    this.contextData = contextData;
  }

  /**
   * Gets the network type.
   *
   * @param context the context.
   * @return network type.
   */
  @SuppressLint("MissingPermission")
  private static NetworkType getNetworkType(Context context) {
    NetworkInfo info;
    // A SecurityException from reading network state maps to UNKNOWN. No active network maps to
    // DISCONNECTED.
    try {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      info = connectivityManager.getActiveNetworkInfo();
    } catch (SecurityException e) {
      Logger.infoFormat(
          "AA(core)", "ACCESS_NETWORK_STATE permission is undefined.");
      return NetworkType.UNKNOWN;
    }

    if (info == null) {
      return NetworkType.DISCONNECTED;
    }

    switch (info.getType()) {
      case ConnectivityManager.TYPE_WIFI:
      // WiMAX counts as WIFI and every mobile subtype counts as MOBILE. Any other type falls
      // through to UNKNOWN.
      case ConnectivityManager.TYPE_WIMAX:
        return NetworkType.WIFI;
      case ConnectivityManager.TYPE_MOBILE:
      case ConnectivityManager.TYPE_MOBILE_DUN:
      case ConnectivityManager.TYPE_MOBILE_HIPRI:
      case ConnectivityManager.TYPE_MOBILE_MMS:
      case ConnectivityManager.TYPE_MOBILE_SUPL:
        return NetworkType.MOBILE;
      case ConnectivityManager.TYPE_ETHERNET:
        return NetworkType.ETHERNET;
      default:
    }

    return NetworkType.UNKNOWN;
  }

  private static void populateBundle(
      Bundle b, Context ctx, String content, String contentLevel1, String contentLevel2, String caller) {
    String server = "mobile app";
    b.putString("page.server", server);

    String storefront = AuthConstants.ssoLibName;
    // getStorefront reads this key, and the action and error events take their storefront from it.
    b.putString("page.storefront", storefront);

    // Each page level extends the previous one with a colon. For "signin" and "at_by_ac" the
    // channel is "android:ssolib:signin", contentlevel1 is "android:ssolib:signin:at_by_ac", and a
    // null contentLevel2 makes contentlevel2 the same as contentlevel1.
    String channel = Utils.joinWithColon(storefront, content);
    b.putString("page.channel", channel);

    String contentLevel1String = Utils.joinWithColon(channel, contentLevel1);
    b.putString("page.contentlevel1", contentLevel1String);

    String contentLevel2String = Utils.joinWithColon(contentLevel1String, contentLevel2);
    b.putString("page.contentlevel2", contentLevel2String);

    // The locale and network type are captured once, when the state is created, and are not
    // refreshed later in the flow.
    String deviceLocale = ctx.getResources().getConfiguration().locale.toString();
    b.putString("device_locale", deviceLocale);

    String networkType = getNetworkType(ctx).getValue();
    b.putString("network_type", networkType);

    b.putString("caller_app", caller);
  }

  @Override
  protected void dispatch(FlowListener callback) {
    HashMap<String, Object> data = Utils.toMap(contextData);
    callback.onState(getName(), data);
  }

  /**
   * Gets the event name.
   *
   * @return the event name.
   */
  public String getName() {
    return name;
  }

  /**
   * Gets the page storefront.
   *
   * @return the storefront name.
   */
  public String getStorefront() {
    return contextData.getString("page.storefront");
  }

  @Override
  public String toString() {
    return String.format("State [name=%s, contextData=%s]", name, contextData);
  }
}
