package com.draratro.snei.np.android.sso.client.auth.util;

import android.os.Looper;

/**
 * Checked before each request runs: requests block on the network and on the sign-in page, so
 * they must not run on the main thread.
 */
public final class RequestGuard {
    private static final RequestGuard INSTANCE = new RequestGuard();

    public static RequestGuard getInstance() {
        return INSTANCE;
    }

    public void check() {
        if (Looper.getMainLooper().equals(Looper.myLooper())) {
            throw new IllegalStateException("A sign-in request must not run on the main thread.");
        }
    }
}
