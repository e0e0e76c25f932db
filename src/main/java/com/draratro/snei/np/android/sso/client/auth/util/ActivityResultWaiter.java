package com.draratro.snei.np.android.sso.client.auth.util;

import android.os.Bundle;
import android.os.Handler;

/**
 * Receives an activity's result and wakes the request thread waiting on the lock.
 */
public class ActivityResultWaiter {
    private final Handler handler;
    private final Object lock;
    private Integer resultCode;
    private Bundle result;

    public ActivityResultWaiter(Handler handler, Object lock) {
        this.handler = handler;
        this.lock = lock;
    }

    /**
     * Posted to the handler, so the result is stored and the waiter notified only after the
     * request thread has released the lock in its wait.
     */
    public void onResult(final int resultCode, final Bundle result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    ActivityResultWaiter.this.resultCode = resultCode;
                    ActivityResultWaiter.this.result = result != null ? result : new Bundle();
                    lock.notifyAll();
                }
            }
        });
    }

    public Integer getResultCode() {
        synchronized (lock) {
            return resultCode;
        }
    }

    public Bundle getResult() {
        synchronized (lock) {
            return result;
        }
    }
}
