/*
 * Adds callback delivery to an SsoRequest. After the success or failure hook runs, the callback is
 * posted to the Handler with this request's FutureResult, whether the hook returned or threw.
 */
package com.draratro.snei.np.android.sso.client.request;

import android.accounts.AccountManagerCallback;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;

/**
 * A request dispatches async result to the callback.
 *
 * @param <V>  the result type of method
 */
public abstract class CallbackRequest<V> extends SsoRequest<V> {
    private final AccountManagerCallback<V> callback;
    private final Handler handler;

    public CallbackRequest(AccountManagerCallback<V> callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public V onSuccess(SsoSession session, V result) {
        try {
            return super.onSuccess(session, result);
        } finally {
            // Runs after super.onSuccess has called allowBlocking, so the callback may call
            // getResult on the main thread without being refused.
            notifyCallback();
        }
    }

    @Override
    public V onFailure(SsoSession session, Exception ex) throws Exception {
        try {
            return super.onFailure(session, ex);
        } finally {
            notifyCallback();
        }
    }

    public void notifyCallback() {
        if (this.callback != null) {
            // A non-null callback requires a non-null handler, since the post is made on it.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.run(getFuture());
                }
            });
        }
    }
}
