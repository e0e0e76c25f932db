package com.draratro.snei.np.android.sso.client;

/**
 * The state of the installed SSO service app.
 */
public enum InstallStatus {
    NOT_INSTALLED,
    // Installed, but signed with a certificate the descriptor does not accept.
    INSTALLED_UNTRUSTED,
    // Installed and trusted, but disabled.
    INSTALLED_DISABLED,
    INSTALLED_AVAILABLE
}
