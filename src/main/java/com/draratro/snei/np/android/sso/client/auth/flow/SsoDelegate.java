/*
 * Declares what an SSO delegate offers: service info, a name, a reset, an environment support
 * check, and operations to remove an account, get an auth token and add an account. The account
 * operations follow the platform AccountManager style: each returns an AccountManagerFuture and
 * also takes an AccountManagerCallback with a Handler. They may throw SsoException instead of
 * returning a future.
 */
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


    AccountManagerFuture<Boolean> removeAccount(Activity activity, String clientId, String redirectUri, AccountManagerCallback<Boolean> callback, Handler handler) throws SsoException;


    boolean isSupported(String environment);


    AccountManagerFuture<Bundle> getAuthToken(boolean forceLogin, Activity activity, String clientId, String clientSecret,
            String scope, String redirectUri, String serviceEntity, Bundle options, AccountManagerCallback<Bundle> callback, Handler handler) throws SsoException;


    AccountManagerFuture<Bundle> addAccount(Activity activity, String clientId, String scope, String redirectUri, String serviceEntity,
            Bundle options, AccountManagerCallback<Bundle> callback, Handler handler, boolean force) throws SsoException;
}
