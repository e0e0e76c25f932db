package com.draratro.snei.np.android.sso.client;

import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;

/**
 * One candidate flow for a client. For the SSO service the package (also the variant) is taken
 * from the service descriptor set when the config is made.
 */
public class SsoConfig {
    private final ServiceInfo serviceInfo;
    private final String packageName;
    // 0: no capability is required of the service app.
    private final int capabilityVersion;

    public SsoConfig(ServiceInfo serviceInfo) {
        this.serviceInfo = serviceInfo;
        this.packageName = serviceInfo == ServiceInfo.SSO_SERVICE ? ServiceDescriptors.get().getPackageName() : null;
        this.capabilityVersion = 0;
    }

    public ServiceInfo getServiceInfo() {
        return serviceInfo;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getCapabilityVersion() {
        return capabilityVersion;
    }
}
