/*
 * Creates one RegistryHolder at construction and returns that same holder on every call;
 * VerifierSingleton keeps the instance.
 */
package com.draratro.snei.np.android.sso.service.internal.verifier;

import com.draratro.snei.np.android.sso.service.RegistryHolder;

public class VerifierContainer {
    private RegistryHolder verifierRegistry;

    public VerifierContainer() {
        this.verifierRegistry = new RegistryHolder();
    }

    public RegistryHolder getRegistry() {
        return verifierRegistry;
    }
}
