package com.draratro.snei.np.android.sso.client;

import java.util.Set;

/**
 * The SSO service app the client trusts: its package and the SHA-1 hashes (upper-case hex) of the
 * certificates it may be signed with. The service is reached by the action and class named here.
 */
public abstract class SsoServiceDescriptor {

    /**
     * The package of the service app.
     */
    public abstract String getPackageName();

    /**
     * The accepted certificate hashes.
     */
    public abstract Set<String> getCertificateHashes();

    public String getAction() {
        return "com.draratro.snei.np.android.sso.service.action.BIND";
    }

    public String getServiceClassName() {
        return "com.draratro.snei.np.android.sso.service.SsoService";
    }
}
