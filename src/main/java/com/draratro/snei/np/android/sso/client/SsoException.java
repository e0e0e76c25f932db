package com.draratro.snei.np.android.sso.client;

/**
 * A client call that cannot start, e.g. on a disposed client.
 */
public class SsoException extends Exception {
    public SsoException() {
    }

    public SsoException(String message) {
        super(message);
    }
}
