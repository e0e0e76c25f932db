/*
 * Holds a single eagerly created instance, so its container, and the RegistryHolder behind
 * Verifiers.getRegistryHolder, is built once at class initialization. The static getRegistry is
 * the only access, because the constructor and getContainer are private.
 */
package com.draratro.snei.np.android.sso.service.internal.verifier;

import com.draratro.snei.np.android.sso.service.RegistryHolder;

public class VerifierSingleton {
    private static final VerifierSingleton INSTANCE = new VerifierSingleton();
    private final VerifierContainer container;

    private VerifierSingleton() {
        this.container = new VerifierContainer();
    }

    public static RegistryHolder getRegistry() {
        return INSTANCE.getContainer().getRegistry();
    }

    private VerifierContainer getContainer() {
        return container;
    }
}
