package auth.flow;

/**
 * A class that defines the result and network type enumerations and the library name used by the
 * auth flow.
 */
class AuthConstants {
  /** Enumeration of Auth flow result statuses. */
  public static enum FlowResult {
    SUCCESS("SUCCESS"),

    CANCEL("CANCEL"),

    FAILURE("FAILURE");

    /**
     * This string, not the constant name, is what EndEvent writes as "state.result", so renaming a
     * constant leaves the emitted value unchanged.
     */
    private final String value;

    FlowResult(String v) {
      value = v;
    }

    public String getValue() {
      return value;
    }
  }

  /** Enumeration of network types. */
  public static enum NetworkType {
    UNKNOWN("UNKNOWN"),

    DISCONNECTED("DISCONNECTED"),

    WIFI("WIFI"),

    MOBILE("MOBILE"),

    ETHERNET("ETHERNET");

    /**
     * StateEvent writes this string as "network_type" in every state bundle.
     */
    private final String value;

    NetworkType(String v) {
      value = v;
    }

    public String getValue() {
      return value;
    }
  }

  /** SsoLibrary name. */
  public static final String ssoLibName = Utils.joinWithColon("android", "ssolib");
}
