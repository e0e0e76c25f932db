/*
 * Holds one lazily made binding to the SSO service and passes request bundles through it: send
 * binds on first use, waits up to the timeout for the connection callback and calls invoke.
 * runActivity hands an intent to the main thread, launches it through the host's activity result
 * registry and blocks the request thread until the result comes back. service and connection are
 * guarded by this object's monitor, which bind, release and the connection callbacks share; after
 * release the next send binds again.
 */
package com.draratro.snei.np.android.sso.client.internal.delegate.service;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.common.ObjectUtil;
import app.model.errors.ErrorResponseException;
import app.model.errors.ServiceCallException;

import com.draratro.snei.np.android.sso.client.auth.util.ActivityResultWaiter;
import com.draratro.snei.np.android.sso.client.auth.util.RequestGuard;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;
import com.draratro.snei.np.android.sso.share.service.ISsoService;

/**
 * One connection to the SSO service app: binds on first use (from a request thread), sends
 * requests through ISsoService.invoke, and runs the activities the service asks for.
 */
public class ServiceConnector {
    /**
     * How long bind waits for onServiceConnected before it releases the binding and fails.
     */
    private static final long BIND_TIMEOUT_MS = 10000;

    private final Context context;
    private final Intent serviceIntent;
    private final Handler mainHandler;
    private ServiceConnection connection;
    private ISsoService service;

    public ServiceConnector(Context context, Intent serviceIntent) {
        this.context = context;
        this.serviceIntent = serviceIntent;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * A RemoteException from the binder call and a null reply both surface as SERVICE_UNAVAILABLE,
     * whether the service died or answered nothing.
     */
    public Bundle send(Bundle request) throws ServiceCallException {
        final Bundle result;
        try {
            result = bind().invoke(request);
        } catch (RemoteException e) {
            throw new ServiceCallException(ServiceCallException.SERVICE_UNAVAILABLE, e);
        }
        if (result == null) {
            throw new ErrorResponseException(ServiceCallException.SERVICE_UNAVAILABLE);
        }
        return result;
    }

    /**
     * Starts the service's activity from activity (a ComponentActivity) and waits for its result
     * extras. Leaving it without a result reads as a cancel.
     */
    public Bundle runActivity(Activity activity, final Intent intent) throws ServiceCallException {
        RequestGuard.getInstance().check();
        if (!(activity instanceof ComponentActivity) || intent == null) {
            throw new ServiceCallException(ServiceCallException.SERVICE_UNAVAILABLE, null);
        }
        final ComponentActivity host = (ComponentActivity) activity;
        final Object lock = new Object();
        final ActivityResultWaiter waiter = new ActivityResultWaiter(mainHandler, lock);
        // The lock is held while posting, so the waiter cannot store the result and notify until
        // this thread is waiting in waitOn.
        synchronized (lock) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback must unregister its own launcher, which exists only after
                    // register returns, so the one-element array lets it reach the launcher set
                    // below; System.nanoTime keeps the registry key different between calls.
                    final ActivityResultLauncher<?>[] launcher = new ActivityResultLauncher<?>[1];
                    ActivityResultLauncher<Intent> started = host.getActivityResultRegistry().register(
                            "sso.service." + System.nanoTime(),
                            new ActivityResultContracts.StartActivityForResult(),
                            new ActivityResultCallback<ActivityResult>() {
                                @Override
                                public void onActivityResult(ActivityResult result) {
                                    launcher[0].unregister();
                                    waiter.onResult(result.getResultCode(),
                                            result.getData() != null ? result.getData().getExtras() : null);
                                }
                            });
                    launcher[0] = started;
                    started.launch(intent);
                }
            });
            try {
                ObjectUtil.waitOn(lock);
            } catch (InterruptedException e) {
                throw new ServiceCallException(ServiceCallException.SERVICE_UNAVAILABLE, e);
            }
        }
        Bundle result = waiter.getResult();
        // No extras with any code but RESULT_OK, such as RESULT_CANCELED after the user backs out,
        // becomes an error bundle with KEY_BOOLEAN_RESULT false and ERROR_CODE_CANCELED; an empty
        // bundle with RESULT_OK is returned empty.
        if (result.isEmpty() && waiter.getResultCode() != Activity.RESULT_OK) {
            result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
            result.putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_CANCELED);
        }
        // toResult returns a copy without the refresh token key.
        return BundleUtils.toResult(result);
    }

    /**
     * Reentrant from bind's failure path; unbinding a connection the system no longer holds throws
     * IllegalArgumentException, which is ignored.
     */
    public synchronized void release() {
        if (connection != null) {
            try {
                context.unbindService(connection);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
            connection = null;
        }
        service = null;
    }

    /**
     * Returns the cached binder, or binds and waits on this monitor; wait releases it so
     * onServiceConnected, which Android delivers on the main thread, can store the binder and
     * notify, so callers must be off the main thread.
     */
    private synchronized ISsoService bind() throws ServiceCallException {
        if (service != null) {
            return service;
        }
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                synchronized (ServiceConnector.this) {
                    service = ISsoService.Stub.asInterface(binder);
                    ServiceConnector.this.notifyAll();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                synchronized (ServiceConnector.this) {
                    service = null;
                }
            }
        };
        boolean bound;
        try {
            // A SecurityException is treated like a refused bind: the wait loop is skipped and the
            // method fails at once.
            bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        long deadline = System.currentTimeMillis() + BIND_TIMEOUT_MS;
        try {
            while (bound && service == null && System.currentTimeMillis() < deadline) {
                // Waits for the remaining time but at least 1 ms, since wait(0) has no limit; the
                // loop also absorbs wakeups that come before the binder is set.
                wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            bound = false;
        }
        // On timeout, refusal or interrupt the partial binding is released before the exception.
        if (service == null) {
            release();
            throw new ServiceCallException(ServiceCallException.SERVICE_UNAVAILABLE, null);
        }
        return service;
    }
}
