package com.draratro.snei.np.android.sso.client;

/**
 * The installed service app's capability does not meet the required one.
 */
public class CapabilityException extends RuntimeException {
    public CapabilityException(String versionName, ServiceInfo serviceInfo) {
        super(String.format("Insufficient capability. (type=%s, version=%s)", serviceInfo, versionName));
    }
}
