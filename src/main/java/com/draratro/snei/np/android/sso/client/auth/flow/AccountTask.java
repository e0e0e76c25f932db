/*
 * Base class for account requests sent to the SSO service. Each task builds its own
 * SsoServiceSession from the service intent and carries the AA flow tracker that request code
 * opens and closes around service calls. On failure, any flow still open on the tracker is closed:
 * with the processed result if one comes back, or with an error bundle when the failure is
 * rethrown. On success an open flow is only logged. Both completion paths release the session's
 * service connector in a finally block, so the connection is let go whether result handling
 * returns or throws.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import app.common.Logger;

import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.request.CallbackRequest;
import com.draratro.snei.np.android.sso.client.auth.tracking.aa.AaFlowTracker;

import lombok.SneakyThrows;

public abstract class AccountTask<V> extends CallbackRequest<V> {

    private static final String tag = "d$c";

    private final AaFlowTracker manager;

    /**
     * A new session, and with it a new connector, is made for every task. onSuccess and onFailure
     * release it when the task ends.
     */
    private final SsoServiceSession session;

    public AaFlowTracker getManager() {
        return this.manager;
    }

    public SsoServiceSession getSession() {
        return this.session;
    }

    public AccountTask(
            Context appContext,
            android.content.Intent serviceIntent,
            AccountManagerCallback<V> callback,
            Handler handler,
            AaFlowTracker manager) {

        super(callback, handler);

        this.manager = manager;

        this.session = new SsoServiceSession(appContext, serviceIntent);
    }

    /**
     * Closes a flow left open by a failed stage with an error bundle built by the tracker. When no
     * flow is entered, nothing is reported.
     */
    private void reportError(Exception error) {

        if (getManager().isEntered()) {
            Bundle result = getManager().errorBundle(error);
            getManager().exitFlow(result);
        }
    }

    /**
     * Closes an open flow with the processed failure result. A result that is not a Bundle, such
     * as a Boolean, closes it with null instead.
     */
    private void reportResult(V result) {

        if (getManager().isEntered()) {
            if (result instanceof Bundle) {
                getManager().exitFlow((Bundle) result);
            }
            else {
                getManager().exitFlow(null);
            }
        }
    }

    @Override
    @SneakyThrows
    protected void throwError(int errorCode, String errorMessage) {
        // A canceled error is reported as a cancellation.
        if (errorCode == AccountManager.ERROR_CODE_CANCELED) {
            throw new OperationCanceledException();
        }

        super.throwError(errorCode, errorMessage);
    }

    @Override
    public V onSuccess(SsoSession session, V result) {

        Logger.logDebug(tag, "postExecute");

        try {
            // The tracker flow is not closed on this path; a flow still open here is only logged.
            if (getManager().isEntered()) {
                Logger.logDebug(tag, "The AA flow is not completed.");
            }

            return super.onSuccess(session, result);
        }
        finally {
            getSession().getDelegate().release();
        }
    }

    @Override
    public V onFailure(SsoSession session, Exception error) throws Exception {

        Logger.logDebugWithThrowable(tag, "postExecute", error);

        try {
            // The parent's failure handling may turn the error into a result. If it does, that
            // result closes the tracker flow.
            V result = super.onFailure(session, error);
            reportResult(result);
            return result;
        }
        catch (Exception e) {
            // If the error is rethrown, the tracker flow is closed with an error bundle first, and
            // the same exception then reaches the caller.
            reportError(e);
            throw e;
        }
        finally {
            getSession().getDelegate().release();
        }
    }
}
