/*
 * Hands an SSO result code and bundle to the callback. When a Handler is supplied the call is
 * posted to that Handler's thread; otherwise the callback runs directly on the caller's thread.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.SsoCallback;
import com.draratro.snei.np.android.sso.client.SsoResult.ResultCode;

public class ResultDispatcher {
    private final SsoCallback callback;
    private final Handler handler;

    public ResultDispatcher(SsoCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    public void dispatch(final ResultCode resultCode, final Bundle bundle) {
        // With no callback, the result is dropped silently.
        if (this.callback == null) {
            return;
        }

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(resultCode, bundle);
                }
            });
        } else {
            this.callback.onResult(resultCode, bundle);
        }
    }
}
