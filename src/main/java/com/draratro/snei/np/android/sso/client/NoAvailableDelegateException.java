package com.draratro.snei.np.android.sso.client;

/**
 * None of the configured flows is available.
 */
public class NoAvailableDelegateException extends SsoException {
    public NoAvailableDelegateException() {
        super("No SSO delegate is available.");
    }
}
