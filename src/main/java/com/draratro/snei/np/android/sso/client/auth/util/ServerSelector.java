package com.draratro.snei.np.android.sso.client.auth.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The sign-in server environment the client talks to ("np", "e1-np"), and the base URL of each:
 * the setting (system property) "sso.server.&lt;environment&gt;" when set, else the built-in one.
 */
public final class ServerSelector {
    private static final ServerSelector INSTANCE = new ServerSelector();
    private static final Map<String, String> BUILT_IN = new HashMap<String, String>();
    static {
        BUILT_IN.put("np", "https://auth.api.np.ac.console-auth.example");
        BUILT_IN.put("e1-np", "https://auth.api.e1-np.ac.console-auth.example");
    }

    private String environment = "np";

    public static ServerSelector getInstance() {
        return INSTANCE;
    }

    /**
     * The current environment's name.
     */
    public synchronized String getEnvironment() {
        return environment;
    }

    /**
     * False (and no change) for an environment without a base URL.
     */
    public synchronized boolean setEnvironment(String environment) {
        if (resolve(environment) == null) {
            return false;
        }
        this.environment = environment;
        return true;
    }

    public String resolve(String environment) {
        String url = System.getProperty("sso.server." + environment);
        return url != null ? url : BUILT_IN.get(environment);
    }
}
