/*
 * Serves as the base for every request the executor runs, as a fixed sequence of hooks. prepare
 * calls onPrepare, and execute marks the request started and calls performRequest. The executor
 * then calls onSuccess or onFailure, which unlock blocking on the attached FutureResult before
 * handing over to processResult or processError. checkResult and throwError turn an
 * AccountManager-style result bundle into exceptions, and prepareBundle builds a bundle from an
 * SsoResultException.
 */
package com.draratro.snei.np.android.sso.client.request;

import static android.accounts.AccountManager.ERROR_CODE_BAD_ARGUMENTS;
import static android.accounts.AccountManager.ERROR_CODE_INVALID_RESPONSE;
import static android.accounts.AccountManager.ERROR_CODE_NETWORK_ERROR;
import static android.accounts.AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION;
import static android.accounts.AccountManager.KEY_BOOLEAN_RESULT;
import static android.accounts.AccountManager.KEY_ERROR_CODE;
import static android.accounts.AccountManager.KEY_ERROR_MESSAGE;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;

import app.errors.ErrorCodes;
import lib.shared.sdk.android.sso.core.common.auth.error.RequestException;
import lib.shared.sdk.android.sso.core.common.auth.error.ServiceException;
import lib.shared.sdk.android.sso.core.common.auth.error.SessionException;

import com.draratro.snei.np.android.sso.client.auth.SsoResultException;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;

import java.io.IOException;

/**
 * The abstraction of an SSO request.
 *
 * @param <V> the result type of method
 */
public abstract class SsoRequest<V> {
    /**
     * Becomes true as execute begins and stays true even if performRequest throws.
     */
    private boolean started;
    /**
     * Set by RequestExecutor.submit. onSuccess and onFailure dereference it, so a request must be
     * submitted through RequestExecutor before its hooks run.
     */
    private FutureResult<V> future;

    public SsoRequest() {
        this.future = null;
        this.started = false;
    }

    /**
     * Execute this request.
     *
     * @return the result of this request.
     * @throws AuthenticatorException
     * @throws OperationCanceledException
     * @throws IOException
     */
    public final V execute(SsoSession session) throws AuthenticatorException, OperationCanceledException, IOException, RequestException, ServiceException, SessionException {
        this.started = true;
        return performRequest(session);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Prepared to execute this request.
     *
     * @throws RequestException
     */
    protected void prepare(SsoSession session) throws RequestException {
        onPrepare(session);
    }

    /**
     * The hook that is invoked when execution of this request succeeded.
     *
     * @param result  the result of the operation
     * @return the result of this request.
     */
    public V onSuccess(SsoSession session, V result) {
        // Unlocked before processResult, so a callback or waiter reacting to the result is not
        // refused on the main thread.
        this.future.allowBlocking();
        return processResult(session, result);
    }


    protected Bundle prepareBundle(SsoResultException ex, Activity activity) {
        Bundle args = BundleUtils.toBundle(ex.getResult());
        // A result that carries an intent but comes with no activity is marked with
        // USER_INTERACTION_REQUIRED under "9qz". A code already stored under that key is left
        // unchanged.
        if (activity == null && args.containsKey("intent")) {
            if (!args.containsKey("9qz")) {
                args.putInt("9qz", ErrorCodes.USER_INTERACTION_REQUIRED);
            }
        }
        return args;
    }


    public V onFailure(SsoSession session, Exception ex) throws Exception {
        this.future.allowBlocking();
        return processError(session, ex);
    }

    /**
     * Each listed AccountManager error code maps to an exception type that FutureResult
     * recognises, and any other code falls to AuthenticatorException. For example,
     * ERROR_CODE_NETWORK_ERROR becomes IOException, which getResult rethrows as is.
     */
    protected void throwError(int errorCode, String errorMessage) throws AuthenticatorException, IOException {
        if (errorCode == ERROR_CODE_NETWORK_ERROR) {
            throw new IOException(errorMessage);
        }
        if (errorCode == ERROR_CODE_UNSUPPORTED_OPERATION) {
            throw new UnsupportedOperationException(errorMessage);
        }
        if (errorCode == ERROR_CODE_INVALID_RESPONSE) {
            throw new AuthenticatorException(errorMessage);
        }
        if (errorCode == ERROR_CODE_BAD_ARGUMENTS) {
            throw new IllegalArgumentException(errorMessage);
        }

        throw new AuthenticatorException(errorMessage);
    }


    protected void checkResult(Bundle result)
            throws AuthenticatorException, OperationCanceledException, SsoResultException, IOException {
        if (result == null) {
            throw new OperationCanceledException("No bundle");
        }

        // A missing KEY_BOOLEAN_RESULT reads as false, so a bundle without it is treated as a
        // failure.
        boolean isSuccess = result.getBoolean(KEY_BOOLEAN_RESULT);
        if (!isSuccess) {
            // A missing error code reads as -1. That value, 0 or any negative code skips
            // throwError and raises SsoResultException carrying the whole bundle instead.
            int errorCode = result.getInt(KEY_ERROR_CODE, -1);

            if (errorCode > 0) {
                throwError(errorCode, result.getString(KEY_ERROR_MESSAGE));
            } else {
                throw new SsoResultException(result);
            }
        }
    }

    protected abstract V processResult(SsoSession session, V result);

    protected abstract void onPrepare(SsoSession session) throws RequestException;

    protected abstract V processError(SsoSession session, Exception t) throws Exception;

    protected abstract V performRequest(SsoSession session) throws AuthenticatorException, OperationCanceledException, ServiceException, RequestException, SessionException, IOException;

    protected FutureResult<V> getFuture() {
        return future;
    }

    protected void setFuture(FutureResult<V> future) {
        this.future = future;
    }
}
