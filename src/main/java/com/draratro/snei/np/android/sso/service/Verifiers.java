/*
 * A static access point that returns the RegistryHolder kept by VerifierSingleton, so every caller
 * gets the same holder.
 */
package com.draratro.snei.np.android.sso.service;

import com.draratro.snei.np.android.sso.service.internal.verifier.VerifierSingleton;

/**
 * Provides a verifier.
 */
public final class Verifiers {
	public static RegistryHolder getRegistryHolder() {
		return VerifierSingleton.getRegistry();
	}
}
