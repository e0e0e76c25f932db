package com.draratro.snei.np.android.sso.client.auth.flow;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoException;

/**
 * The interface that the delegate implements.
 */
public interface SsoDelegate {

    ServiceInfo getServiceInfo();


    String getName();


    void reset();


    /**
     * Operations follow the AccountManager style: each takes an optional callback and handler and
     * returns a future. Failing to start an operation raises SsoException.
     */
    AccountManagerFuture<Boolean> removeAccount(Activity activity, String packageName, String accountName, AccountManagerCallback<Boolean> callback, Handler handler) throws SsoException;


    boolean isSupported(String packageName);


    AccountManagerFuture<Bundle> getAuthToken(boolean testing, Activity activity, String packageName, String accountName,
            String api, String clientId, String scope, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) throws SsoException;


    AccountManagerFuture<Bundle> addAccount(Activity activity, String packageName, String api, String clientId, String scope,
            Bundle options, AccountManagerCallback<Bundle> callback, Handler handler, boolean testing) throws SsoException;
}
