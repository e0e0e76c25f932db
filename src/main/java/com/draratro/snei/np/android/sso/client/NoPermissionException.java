package com.draratro.snei.np.android.sso.client;

import java.util.Set;

/**
 * The app lacks permissions that the chosen flow needs.
 */
public class NoPermissionException extends SsoException {
    public NoPermissionException(Set<String> permissions) {
        super("Permissions not granted: " + permissions);
    }
}
