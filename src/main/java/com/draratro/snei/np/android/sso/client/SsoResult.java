package com.draratro.snei.np.android.sso.client;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.auth.flow.ResultDispatcher;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoDelegate;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoFlowSelector;

import net.melsatia.Callback;

import java.util.List;

/**
 * The sign-in client: the flow chosen for the given configs, behind the SsoDelegate calls.
 */
public class SsoResult implements SsoDelegate {

    /**
     * The session notices sent to the SsoCallback.
     */
    public enum ResultCode {
        // A signed-in session was signed out (sign-out, account change, server switch).
        SignedOut,
        // The flow is no longer valid (another flow became available): make a new client.
        Invalidated
    }

    private final SsoDelegate delegate;

    private SsoResult(SsoDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Creates a client on the first available flow of configs. Notices go to callback on
     * handler, or on the main looper when handler is null, so a callback may release the client.
     */
    public static SsoResult create(Context context, List<SsoConfig> configs, SsoCallback callback, Handler handler) {
        Context appContext = context.getApplicationContext();
        Handler dispatchHandler = handler != null ? handler : new Handler(appContext.getMainLooper());
        return new SsoResult(new SsoFlowSelector().selectFlow(
                appContext, new ResultDispatcher(callback, dispatchHandler), configs));
    }

    /**
     * Sets the sink that receives the client's log.
     */
    public static void setLogSink(Callback sink) {
        Logger.setSink(sink);
    }

    @Override
    public ServiceInfo getServiceInfo() {
        return delegate.getServiceInfo();
    }

    @Override
    public String getName() {
        return delegate.getName();
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(Activity activity, String clientId, String redirectUri,
            AccountManagerCallback<Boolean> callback, Handler handler) throws SsoException {
        return delegate.removeAccount(activity, clientId, redirectUri, callback, handler);
    }

    @Override
    public boolean isSupported(String environment) {
        return delegate.isSupported(environment);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(boolean forceLogin, Activity activity, String clientId,
            String clientSecret, String scope, String redirectUri, String serviceEntity, Bundle options,
            AccountManagerCallback<Bundle> callback, Handler handler) throws SsoException {
        return delegate.getAuthToken(forceLogin, activity, clientId, clientSecret, scope, redirectUri, serviceEntity,
                options, callback, handler);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(Activity activity, String clientId, String scope, String redirectUri,
            String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler,
            boolean force) throws SsoException {
        return delegate.addAccount(activity, clientId, scope, redirectUri, serviceEntity, options, callback, handler,
                force);
    }
}
