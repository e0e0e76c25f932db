// Stand-in for Intertrust Wasabi's ProxyManager: not the real library; it keeps the proxy the DRM
// runtime's own network calls would use.
package com.intertrust.wasabi;

public class ProxyManager {

    private static String httpProxy;
    private static String httpsProxy;

    public static void setHttpProxy(String host, int port) throws ErrorCodeException {
        httpProxy = check(host, port);
    }

    public static void setHttpsProxy(String host, int port) throws ErrorCodeException {
        httpsProxy = check(host, port);
    }

    private static String check(String host, int port) throws ErrorCodeException {
        if (host == null || host.isEmpty() || port <= 0 || port > 65535) {
            throw new ErrorCodeException(Runtime.ERROR_INVALID_PARAMETER, "invalid proxy " + host + ":" + port);
        }
        return host + ":" + port;
    }
}
