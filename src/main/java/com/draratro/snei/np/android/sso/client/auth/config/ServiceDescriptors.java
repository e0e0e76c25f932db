package com.draratro.snei.np.android.sso.client.auth.config;

import com.draratro.snei.np.android.sso.client.SsoServiceDescriptor;

import java.util.Collections;
import java.util.Set;

/**
 * Holds the service descriptor that new SSO service flows use.
 */
public final class ServiceDescriptors {

    // The default names the standalone service package and trusts no certificate, so the SSO
    // service flow stays unavailable until a descriptor with hashes is set.
    private static final SsoServiceDescriptor DEFAULT = new SsoServiceDescriptor() {
        @Override
        public String getPackageName() {
            return "com.draratro.snei.np.android.sso.service";
        }

        @Override
        public Set<String> getCertificateHashes() {
            return Collections.emptySet();
        }
    };

    private static volatile SsoServiceDescriptor current = DEFAULT;

    private ServiceDescriptors() {
    }

    /**
     * The default descriptor.
     */
    public static SsoServiceDescriptor getDefault() {
        return DEFAULT;
    }

    /**
     * Sets the descriptor; null restores the default.
     */
    public static void set(SsoServiceDescriptor descriptor) {
        current = descriptor == null ? DEFAULT : descriptor;
    }

    public static SsoServiceDescriptor get() {
        return current;
    }
}
