package com.draratro.snei.np.android.sso.client.auth;

import android.os.Bundle;

/**
 * A failed result bundle (without an AccountManager error code), kept whole.
 */
public class SsoResultException extends Exception {
    private final Bundle result;

    public SsoResultException(Bundle result) {
        super("Failed result: " + result);
        this.result = result;
    }

    public Bundle getResult() {
        return result;
    }
}
