package com.draratro.snei.np.android.sso.client.auth.network;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * What every sign-in request carries about the client: the common parameters and the TLS socket
 * factory for a server host.
 */
public final class ClientEnvironment {
    private static final ClientEnvironment INSTANCE = new ClientEnvironment();

    public static ClientEnvironment getInstance() {
        return INSTANCE;
    }

    public Map<String, String> getCommonParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("platform", "android");
        params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }

    /**
     * The platform's default factory for every host.
     */
    public SSLSocketFactory getSocketFactory(String host) {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }
}
