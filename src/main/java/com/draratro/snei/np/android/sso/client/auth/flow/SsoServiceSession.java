/*
 * Thin client for the SSO service's commands. Each request method copies its parameter bundle,
 * tags the copy with a command number and the calling app's package name, and sends it through one
 * ServiceConnector built from the service intent. handleActivityResult instead asks the connector
 * to run an intent from an activity. The connector is exposed so its owner can release it when a
 * task ends.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.model.errors.ServiceCallException;

import com.draratro.snei.np.android.sso.client.internal.delegate.service.ServiceConnector;

public class SsoServiceSession {

    private final ServiceConnector delegate;

    private final String packageName;

    public SsoServiceSession(Context appContext, android.content.Intent serviceIntent) {

        this.delegate = new ServiceConnector(appContext, serviceIntent);

        // The calling app's own package name, sent with every command.
        this.packageName = appContext.getPackageName();
    }

    /**
     * Copying leaves the caller's bundle unchanged, which matters because SsoServiceFlow reuses
     * its inParams across several commands. Example: after signInRequest, the caller's inParams
     * still has no "kxl" entry.
     */
    private Bundle withOperation(int command, Bundle params) {

        final Bundle result = new Bundle(params);
        result.putInt("kxl", command);
        result.putString("androidPackageName", this.packageName);

        return result;
    }

    public Bundle handleActivityResult(Activity activity, Intent resultData)
        throws ServiceCallException {

        // No command tag or package name is added; the intent goes to the connector as given.
        return delegate.runActivity(activity, resultData);
    }

    public Bundle signInRequest(Bundle params)
         throws ServiceCallException {

        return delegate.send(
                withOperation(1, params));
    }

    public Bundle authorizeRequest(Bundle params)
            throws ServiceCallException {

        return delegate.send(
                withOperation(7, params));
    }

    public Bundle getAuthToken(Bundle params)
         throws ServiceCallException {

        return delegate.send(
                withOperation(6, params));
    }

    public Bundle getUserInfo(Bundle params)
            throws ServiceCallException {

        return delegate.send(
                withOperation(3, params));
    }

    public Bundle checkAccount(Bundle params)
            throws ServiceCallException {

        return delegate.send(
                withOperation(4, params));
    }

    public Bundle signOut(Bundle params)
         throws ServiceCallException {

        return delegate.send(
                withOperation(5, params));
    }

    public ServiceConnector getDelegate() {
        return this.delegate;
    }
}
