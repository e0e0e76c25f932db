package com.draratro.snei.np.android.sso.client.auth.activity;

import android.os.Bundle;

import com.draratro.snei.np.android.sso.client.auth.util.ActivityResultWaiter;

/**
 * Holds the one waiter of the sign-in activity running now. The activity hands its result here
 * when it finishes; the waiter gets it once.
 */
public final class ActivityResultRegistry {
    private static final ActivityResultRegistry INSTANCE = new ActivityResultRegistry();

    private ActivityResultWaiter waiter;

    private ActivityResultRegistry() {
    }

    public static ActivityResultRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void register(ActivityResultWaiter waiter) {
        this.waiter = waiter;
    }

    public synchronized void unregister() {
        this.waiter = null;
    }

    /**
     * Returns false when no waiter was registered (the activity was not started by a request).
     */
    public boolean deliver(int resultCode, Bundle result) {
        final ActivityResultWaiter target;
        synchronized (this) {
            target = this.waiter;
            this.waiter = null;
        }
        if (target == null) {
            return false;
        }
        target.onResult(resultCode, result);
        return true;
    }
}
