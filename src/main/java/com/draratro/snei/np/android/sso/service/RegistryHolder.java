/*
 * Wraps one KnownCallers created at construction and returns that same instance on every call.
 */
package com.draratro.snei.np.android.sso.service;

public class RegistryHolder {
    private final KnownCallers registry;

    public RegistryHolder() {
    	registry = new KnownCallers();
    }

    public KnownCallers getRegistry() {
        return registry;
    }
}
