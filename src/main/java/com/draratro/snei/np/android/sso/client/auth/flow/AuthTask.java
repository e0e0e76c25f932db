/*
 * Runs an interactive sign-in step from a background request. startAuthActivity launches the given
 * web view activity with the start and redirect URIs as extras. It then blocks the calling thread
 * on a private lock until an ActivityResultWaiter, registered in the shared
 * ActivityResultRegistry, holds the activity's result. Subclasses supply the request logic
 * inherited from CallbackRequest and call this method as their last, interactive step.
 * Interruptions and cancel codes come back as OperationCanceledException, and other error codes
 * come back as SsoException.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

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

public abstract class AuthTask<V> extends CallbackRequest<V> {
    /**
     * Shared by every waiter this task creates; startAuthActivity holds it while launching and
     * waits on it afterwards.
     */
    private final Object lock;
    private final Handler mainHandler;
    
    public AuthTask(Context context, AccountManagerCallback<V> callback,
            Handler handler) {
        super(callback, handler);
        this.lock = new Object();
        // Built on the context's main looper and handed to each ActivityResultWaiter.
        this.mainHandler = new Handler(context.getMainLooper());
    }
    
    // Starts the web view activity and blocks until it reports back.
    public Bundle startAuthActivity(Activity activity,
            Class<? extends Activity> webViewActivity,
            Uri startUri,
            Uri redirectUri,
            RequestOptions request)
            throws OperationCanceledException, SsoException
    {
        // The waiter gets the same lock that this thread waits on below.
        ActivityResultWaiter waiter = new ActivityResultWaiter(mainHandler, lock);
        ActivityResultRegistry container = ActivityResultRegistry.getInstance();
        try {
            synchronized (lock) {
                Intent intent = new Intent(activity, webViewActivity);
                intent.putExtra("EGH", true);
                // When the request has a cid, the start URI gains a "cid" query parameter, and
                // parseAuthResult later checks the redirect's cid against it.
                if (!TextUtils.isEmpty(request.getCid())) {
                    intent.putExtra("GnH", startUri.buildUpon().appendQueryParameter("cid", request.getCid()).build().toString());
                }
                else {
                    intent.putExtra("GnH", startUri.toString());
                }
                intent.putExtra("jYf", redirectUri.toString());
                try {
                    // Registering comes before startActivity, so the registry already holds the
                    // waiter when the activity starts.
                    container.register(waiter);
                    activity.startActivity(intent);
                }
                catch (RuntimeException e) {
                    Logger.infoFormat(AuthTask.class.getSimpleName(), "Caught the exception. %s: %s", e.getClass().getSimpleName(), e.getMessage());
                    throw new OperationCanceledException(e);
                }
                // Waits on lock for the result; an InterruptedException from here becomes
                // OperationCanceledException below.
                ObjectUtil.waitOn(lock);
            }
        }
        catch (InterruptedException e) {
            throw new OperationCanceledException();
        }
        finally {
            // Unregistering runs on every exit path, including a failed launch and an
            // interruption.
            container.unregister();
        }
        
        // RESULT_CANCELED is a failure. A missing "pD3" or a cancel code becomes
        // OperationCanceledException, and any other code becomes SsoException.
        if (waiter.getResultCode().intValue() == Activity.RESULT_CANCELED) {
            if (!waiter.getResult().containsKey("pD3")) {
                throw new OperationCanceledException();
            }
            int errorCode = waiter.getResult().getInt("pD3");
            if (ErrorCodes.isCanceled(errorCode)) {
                throw new OperationCanceledException();
            }
            else {
                throw new SsoException(errorCode);
            }
        }
        // Any other result code, such as RESULT_OK, returns the waiter's bundle as it is.
        return waiter.getResult();
    }
}
