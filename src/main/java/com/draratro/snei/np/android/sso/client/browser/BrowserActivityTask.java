/*
 * Starts a browser activity from a request, blocks the calling thread until that activity reports
 * a result, and then turns the result code into a bundle or an exception. It extends
 * CallbackRequest, so subclasses supply the request steps and this class adds only the blocking
 * browser launch. The launch relies on a lock shared with an ActivityResultWaiter and on the
 * singleton ActivityResultRegistry.
 */
package com.draratro.snei.np.android.sso.client.browser;

import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.errors.ErrorCodes;
import np.sso.android.sdk.internal.core.common.oauth.client.RequestOptions;
import np.sso.android.sdk.internal.core.common.oauth.exception.SsoException;
import app.common.Logger;
import app.common.ObjectUtil;

import com.draratro.snei.np.android.sso.client.auth.activity.ActivityResultRegistry;
import com.draratro.snei.np.android.sso.client.request.CallbackRequest;
import com.draratro.snei.np.android.sso.client.auth.util.ActivityResultWaiter;

public abstract class BrowserActivityTask<V> extends CallbackRequest<V> {
    /**
     * Monitor shared with each ActivityResultWaiter created in startBrowserAndWait; each task
     * instance has its own lock.
     */
    private final Object lock = new Object();
    /**
     * Handler on the main looper of the given context; it is handed to every waiter this task
     * creates.
     */
    private final Handler mainHandler;

    public BrowserActivityTask(final Context context,
            AccountManagerCallback<V> callback, Handler handler) {
        super(callback, handler);
        this.mainHandler = new Handler(context.getMainLooper());
    }

    public Bundle startBrowserAndWait(final Activity activity,
            final Class<? extends Activity> browserActivity, final Uri uri, final RequestOptions params)
            throws OperationCanceledException, SsoException {
        // A new waiter per call, built on the main handler and this task's lock, collects the
        // launched activity's result code and bundle.
        final ActivityResultWaiter callback =
                new ActivityResultWaiter(mainHandler, lock);
        final ActivityResultRegistry registry =
                ActivityResultRegistry.getInstance();
        try {
            final Intent intent;
            // Building the intent, registering the waiter, starting the activity and waiting all
            // happen inside one block synchronized on the lock the waiter also holds, so a waiter
            // that synchronizes on it cannot signal between the start and the wait.
            synchronized (lock) {
                intent = new Intent(activity, browserActivity);
                intent.putExtra("EGH", true);
                // When params carries a cid, say "c1", the URI gets a cid=c1 query parameter
                // appended before it is passed as a string extra; with a null or empty cid the URI
                // is passed unchanged.
                if (!TextUtils.isEmpty(params.getCid())) {
                    intent.putExtra(
                            "GnH",
                            uri.buildUpon().appendQueryParameter("cid",
                                            params.getCid()).
                            build().toString());
                } else {
                    intent.putExtra("GnH", uri.toString());
                }
                try {
                    // The waiter is registered before the activity starts so the result has a
                    // receiver; a runtime failure from either call is logged and rethrown as a
                    // cancel with the original exception as its cause.
                    registry.register(callback);
                    activity.startActivity(intent);
                } catch (RuntimeException e) {
                    Logger.infoFormat(
                            BrowserActivityTask.class.getSimpleName(),
                            "Caught the exception. %s: %s",
                                    e.getClass().getSimpleName(), e.getMessage());
                    throw new OperationCanceledException(e);
                }
                // An interrupt during this wait becomes an OperationCanceledException without a
                // cause.
                ObjectUtil.waitOn(lock);
            }
        } catch (InterruptedException e) {
            throw new OperationCanceledException();
        } finally {
            // unregister takes no argument and runs on every exit path, including a failed start
            // or an interrupt, so the shared registry does not keep this call's waiter.
            registry.unregister();
        }
        switch (callback.getResultCode().intValue()) {
        // If a canceled result carries an error code, canceled codes become
        // OperationCanceledException and others become SsoException. Without a code, it is
        // a plain cancel.
        case Activity.RESULT_CANCELED: {
            final Bundle bundle = callback.getResult();
            if (bundle.containsKey("pD3")) {
                final int errorCode = bundle.getInt("pD3");
                if (ErrorCodes.isCanceled(errorCode)) {
                    throw new OperationCanceledException();
                } else {
                    throw new SsoException(errorCode);
                }
            }
            throw new OperationCanceledException();
        }
        // RESULT_OK and any other code that is not RESULT_CANCELED, such as RESULT_FIRST_USER,
        // return the waiter's bundle unchanged.
        case Activity.RESULT_OK:
        default:
            return callback.getResult();
        }
    }
}
