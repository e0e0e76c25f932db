/*
 * Runs sign-in, authorization, sign-out and account-change checks against the SSO service through
 * AccountTask objects submitted to the base session. Each public request validates its arguments
 * and the session state in onPrepare. It then builds a parameter Bundle and sends one or more
 * commands through the task's SsoServiceSession, wrapping each call in startFlow and exitFlow on
 * the shared AA flow tracker. Replies update the shared account name, refresh-token store and
 * cookie store, and move the session between SignedIn and SignedOut. A receiver registered in the
 * constructor, and unregistered in reset, rechecks the signed-in account whenever the service
 * broadcasts an account change.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.common.Logger;
import auth.flow.AuthFlow;
import app.model.errors.ErrorResponseException;
import app.model.errors.ServiceCallException;
import app.model.params.SignInParams;
import app.model.results.AccountResults;
import app.webview.WebCookieManager;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.SsoServiceDescriptor;
import com.draratro.snei.np.android.sso.client.auth.SsoResultException;
import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.tracking.aa.AaFlowTracker;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;
import com.draratro.snei.np.android.sso.client.auth.util.RequestGuard;
import com.draratro.snei.np.android.sso.client.auth.util.SsoServiceInspector;

import java.io.IOException;
import java.util.List;

public class SsoServiceFlow extends BaseSsoSession {

    /**
     * Registered for the three account actions when the flow is built. Each broadcast it receives
     * submits one check task.
     */
    private final BroadcastReceiver accountReceiver;

    /**
     * One tracker is shared by every task of this flow, so request stages and broadcast checks all
     * report to it.
     */
    private final AaFlowTracker flowTracker;

    /**
     * Only removeAccount clears its cookies, and only after the service reports the account
     * removed.
     */
    private final WebCookieManager credentialStore;

    private final Intent serviceIntent;

    /**
     * Looks for the value inside the nested bundle stored under "3OC", not at the top level of
     * extras. It returns false for null extras, an empty key or value, a missing or empty nested
     * bundle, or a mismatched string.
     */
    private static boolean hasExtraValue(Bundle extras, String key, String value) {

        if (extras != null && !TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {

            final Bundle myData = extras.getBundle("3OC");
            if (myData != null && !myData.isEmpty()) {

                return value.equals(myData.getString(key));
            }
        }

        return false;
    }

    /**
     * Initializes an SSO service flow and starts listening for account broadcasts.
     */
    public SsoServiceFlow(
            Context appContext,
            List<SsoDelegateFactory> handlers,
            int index,
            ResultDispatcher initialParams,
            final SsoServiceInspector.InstallInfo installInfo) {

        super(appContext, handlers, index, initialParams);

        final SsoServiceDescriptor appConfig = ServiceDescriptors.get();

        // Explicit intent: the action comes from the service descriptor, and the component is the
        // configured package plus the descriptor's service class. Binding therefore targets that
        // one package.
        this.serviceIntent = new Intent(appConfig.getAction());
        this.serviceIntent.setComponent(new ComponentName(
                getFactory().getConfig().getPackageName(),
                appConfig.getServiceClassName()));

        this.accountReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, android.content.Intent intent) {
                onAccountBroadcast(context, intent);
            }
        };

        // Listens for the same three actions that checkAccountChanged tests for.
        final IntentFilter actions = new IntentFilter();
        actions.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED");
        actions.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED");
        actions.addAction("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED");

        // Only senders that hold the account-broadcast permission can reach the receiver. With a
        // null scheduler handler, onReceive runs on the main thread.
        getAppContext().registerReceiver(accountReceiver, actions,
                "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST", null);

        // The tracker is created with the negation of the service's preinstalled flag from the
        // inspection result.
        this.flowTracker =
                AaFlowTracker.create(getAppContext(), !installInfo.preinstalled);

        this.credentialStore = new WebCookieManager(appContext);
    }

    /**
     * Turns one account broadcast into a task. A true result means the local sign-in is stale and
     * gets cleared.
     */
    private void onAccountBroadcast(Context context, final Intent intent) {

        // No callback is passed, so the outcome only shows up in session state. processError
        // rethrows, which lets AccountTask close an open tracker flow with an error bundle.
        AccountTask<Boolean> task =
                new AccountTask<Boolean>(
                        getAppContext(), getServiceIntent(), null, resolveHandler(null), flowTracker) {

                    @Override
                    protected void onPrepare(SsoSession session) {

                        // An invalidated or disposed session stops the check before any service
                        // call.
                        switch (session.getState()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException();
                        }
                    }

                    @Override
                    protected Boolean processResult(final SsoSession session, Boolean result) {

                        this.onSignedOut(session, result);

                        return result;
                    }

                    @Override
                    protected Boolean processError(SsoSession session, Exception error)
                            throws Exception {
                        throw error;
                    }

                    @Override
                    protected Boolean performRequest(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, IOException {

                        return checkAccountChanged(session);
                    }

                    // On true, it clears the stored account name and the token store and moves the
                    // session to SignedOut. On false, the state is left as it is.
                    protected Boolean onSignedOut(
                            SsoSession session, Boolean signedOut) {

                        if (signedOut) {

                            // Read before the name is cleared, so the SignedOut detail can still
                            // carry the account that left.
                            final String signedOutId = getAccountName();

                            setAccountName(null);

                            getTokenStore().clear();

                            // The SignedOut detail holds a boolean flag and, in a nested bundle,
                            // the former account id.
                            final Bundle detail = new Bundle();
                            detail.putBoolean("qOm", true);

                            final Bundle extra = new Bundle();
                            extra.putString("pl1", signedOutId);

                            detail.putBundle("D7o", extra);

                            session.setState(SessionState.SignedOut, detail);
                        }

                        return signedOut;
                    }

                    protected Boolean checkAccountChanged(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, IOException {

                        // Only a signed-in session is checked; any other state returns false
                        // without calling the service.
                        if (SessionState.SignedIn.equals(session.getState())) {

                            final String action = intent.getAction();
                            if ("com.draratro.snei.np.android.sso.service.action.ACCOUNT_REMOVED".equals(action)
                                    || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_ADDED".equals(action)
                                    || "com.draratro.snei.np.android.sso.service.action.ACCOUNT_CHANGED".equals(action)) {

                                try {
                                    final String environment = getEnvironment();

                                    final Bundle inParams = new Bundle();
                                    inParams.putString("Pdw", environment);

                                    // Asks the service which account is current in this
                                    // environment. The reply carries that account's id under
                                    // KEY_AUTHTOKEN.
                                    final Bundle result = getSession().checkAccount(inParams);
                                    this.checkResult(result);

                                    final String accountId = result.getString(
                                            AccountManager.KEY_AUTHTOKEN);
                                    // An empty id means no account is current at the service, and
                                    // a different id means another account took over. Either case
                                    // returns true. Example: the stored name is "a" and the
                                    // service reports "b", so the check returns true and
                                    // onSignedOut clears the local state.
                                    if (TextUtils.isEmpty(accountId)) {
                                        return true;
                                    }

                                    if (!accountId.equals(getAccountName())) {
                                        return true;
                                    }
                                }
                                catch (ServiceCallException e) {
                                    // ignored.
                                }
                                catch (SsoResultException e) {
                                    // ignored.
                                }
                            }
                        }

                        // Also reached when the session is not signed in, the action is some other
                        // one, or the service still reports the same account.
                        return false;
                    }
        };

        submitTask(task);
    }

    private WebCookieManager getCredentialStore() {
        return this.credentialStore;
    }

    protected Intent getServiceIntent() {
        return this.serviceIntent;
    }

    @Override
    public ServiceInfo getServiceInfo() {

        return ServiceInfo.SSO_SERVICE;
    }

    // The environment ("Pdw"), as the service checks the caller under it.
    public String getEnvironment() {

        return getName();
    }

    @Override
    public void reset() {

        // Stop listening for account broadcasts.
        if (!SessionState.Disposed.equals(getStatus())) {
            getAppContext().unregisterReceiver(this.accountReceiver);
        }

        super.reset();
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(
            Activity activity,
            String clientId,
            String redirectUri,
            AccountManagerCallback<Boolean> callback,
            Handler handler)
                    throws SsoException {

        ensureNotDisposed();

        AccountTask<Boolean> task =
                new AccountTask<Boolean>(
                        getAppContext(), getServiceIntent(),
                        callback, resolveHandler(handler),
                        flowTracker) {

                    @Override
                    protected void onPrepare(SsoSession session)
                            throws ServiceCallException {

                        RequestGuard.getInstance().check();

                        switch (session.getState()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException();
                        }

                        // Both the client id and the redirect URI are required; either one
                        // empty fails before any service call.
                        if (TextUtils.isEmpty(clientId)
                                || TextUtils.isEmpty(redirectUri)) {
                            throw new IllegalArgumentException();
                        }
                    }

                    @Override
                    protected Boolean processResult(final SsoSession session, Boolean result) {

                        return result;
                    }

                    @Override
                    protected Boolean processError(SsoSession session, Exception error) throws Exception {

                        // The result becomes false instead of a failed callback when isStarted
                        // reports false or the service sent an error response. Any other error is
                        // rethrown, and AccountTask.onFailure then closes the tracker flow with an
                        // error bundle.
                        if (!isStarted()) {
                            return Boolean.FALSE;
                        }

                        if (error instanceof ErrorResponseException) {
                            return Boolean.FALSE;
                        }

                        throw error;
                    }

                    @Override
                    protected Boolean performRequest(SsoSession session)
                            throws ServiceCallException {

                        return performRemoval(session);
                    }

                    // Sends one sign-out command carrying the environment, client id, redirect URI
                    // and device id. The service's boolean reply is the task result.
                    protected Boolean performRemoval(SsoSession session)
                            throws ServiceCallException {

                        final AuthFlow authFlow = getManager();
                        final String environment = getEnvironment();

                        final Bundle inParams = new Bundle();
                        inParams.putInt("Z3v", 2);
                        inParams.putString("Pdw", environment);
                        inParams.putString("lFo", clientId);
                        inParams.putString("nzD", redirectUri);
                        inParams.putString("DRm", getDeviceId());

                        // Each service call in this class follows the same pattern: select the
                        // tracker's flow kind, startFlow, send the request, then exitFlow with the
                        // reply.
                        authFlow.signOut();

                        // If the service's signOut throws after startFlow, the open flow is closed by
                        // AccountTask.onFailure.
                        authFlow.startFlow();
                        final Bundle result = getSession().signOut(inParams);
                        // The local account name, token store and cookies are cleared only when
                        // the service reports removal; otherwise the session state is kept.
                        if (AccountResults.isRemoved(result)) {

                            setAccountName(null);

                            getTokenStore().clear();

                            getCredentialStore().clearCookies();

                            session.setState(SessionState.SignedOut, null);
                        }
                        // exitFlow runs whether or not the account was removed, so the tracker
                        // flow is closed before the result is read.
                        authFlow.exitFlow(result);

                        // Bundle.getBoolean yields false when the key is absent, so a reply
                        // without the flag counts as not removed.
                        return result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    }
        };

        return submitTask(task);
    }

    @Override
    public boolean isSupported(String feature) {

        return super.isSupported(feature);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(
            boolean forceLogin,
            Activity activity,
            String clientId,
            String clientSecret,
            String scope,
            String redirectUri,
            String serviceEntity,
            Bundle options,
            AccountManagerCallback<Bundle> callback,
            Handler handler)
                    throws SsoException {

        ensureNotDisposed();

        // Built once, outside the task. onPrepare uses it only to check that the fields needed for
        // a token request are usable.
        final SignInParams params = new SignInParams(
                clientId, clientSecret, redirectUri, scope);

        AccountTask<Bundle> task =
                new AccountTask<Bundle>(
                        getAppContext(), getServiceIntent(), callback, resolveHandler(handler), flowTracker) {

                    @Override
                    protected void onPrepare(SsoSession session)
                            throws ServiceCallException {

                        RequestGuard.getInstance().check();

                        // Checks run in this order: the session state, the token-request params, a
                        // non-empty service entity, then options whose nested extras ask for
                        // access_type "game". The first failure throws before any service call.
                        switch (session.getState()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException();
                        }

                        if (!params.canRequestToken()) {
                            throw new IllegalArgumentException();
                        }

                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }

                        if (hasExtraValue(options, "access_type", "game")) {
                            throw new UnsupportedOperationException();
                        }
                    }

                    @Override
                    protected Bundle processResult(SsoSession session, Bundle result) {

                        // Only a reply whose KEY_BOOLEAN_RESULT is true marks the session SignedIn
                        // with the reply as detail. The reply is converted by BundleUtils.toResult
                        // either way.
                        if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT, false)) {
                            session.setState(SessionState.SignedIn, result);
                        }

                        return BundleUtils.toResult(result);
                    }

                    @Override
                    protected Bundle processError(SsoSession session, Exception error) throws Exception {

                        // Errors are handed back as an error bundle built from the exception, not
                        // rethrown from here.
                        return BundleUtils.toErrorBundle(error);
                    }

                    @Override
                    protected Bundle performRequest(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, ServiceCallException, IOException {

                        return performSignIn(session);
                    }

                    // Tries up to three stages and stops at the first that yields a reply without
                    // an intent request. That reply supplies the account name and the refresh
                    // token to store. A leftover SsoResultException becomes the returned bundle
                    // through prepareBundle.
                    protected Bundle performSignIn(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, ServiceCallException, IOException {

                        final AuthFlow authFlow = getManager();
                        final String environment = getEnvironment();

                        final Bundle inParams = new Bundle();
                        inParams.putInt("Z3v", 2);
                        inParams.putString("Pdw", environment);
                        inParams.putString("QVd", serviceEntity);
                        inParams.putString("DRm", resolveDeviceId(options));

                        // Options are merged after the environment, service entity and device keys,
                        // so they can override those. The client fields written below always win
                        // over options.
                        if (options != null) {
                            inParams.putAll(options);
                        }

                        inParams.putString("lFo", clientId);
                        inParams.putString("uRs", clientSecret);
                        inParams.putString("nzD", redirectUri);
                        inParams.putString("RLN", scope);

                        try {
                            Bundle result = null;
                            Intent action = null;

                            // Up to three stages run: a stored refresh token (skipped when
                            // forceLogin is set), a server-code request, and finally the
                            // activity the service asks for. A stage that ends with an intent
                            // falls through to the next by setting result to null.
                            if (!forceLogin) {

                                // The current account id from the service, together with
                                // environment, client id, scope and service entity, forms the key
                                // of the stored refresh token. The same key is used for saving at
                                // the end.
                                final Bundle checkResult = getSession().checkAccount(inParams);
                                checkResult(checkResult);

                                final String currentAccountId = checkResult.getString(
                                        AccountManager.KEY_AUTHTOKEN);
                                final String refreshToken =
                                        getTokenStore().getRefreshToken(environment, currentAccountId,
                                                clientId, scope, serviceEntity);

                                // With no stored refresh token this stage sends nothing, and
                                // result stays null for the server-code stage.
                                if (!TextUtils.isEmpty(refreshToken)) {

                                    authFlow.accessTokenByRefreshToken();

                                    inParams.putString("adh", refreshToken);
                                    inParams.putString("pl1", currentAccountId);

                                    authFlow.startFlow();
                                    result = getSession().signInRequest(inParams);
                                    authFlow.exitFlow(result);

                                    try {
                                        checkResult(result);
                                    }
                                    catch (SsoResultException e) {
                                        // A failure that carries an intent means the service wants
                                        // user interaction. The refresh attempt is dropped, and
                                        // the reply's "Dsn" value is kept in inParams for later
                                        // stages. Without an intent, the exception goes to the
                                        // outer catch.
                                        action = e.getResult().getParcelable(AccountManager.KEY_INTENT);
                                        if (action == null) {
                                            throw e;
                                        }

                                        if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                            inParams.putString("Dsn", result.getString("Dsn"));
                                        }
                                        result = null;
                                    }
                                }
                            }

                            // Reached when forceLogin is set, no refresh token is stored, or the
                            // refresh attempt came back with an intent.
                            if (result == null) {

                                authFlow.accessTokenByServerCode();

                                authFlow.startFlow();
                                result = getSession().getAuthToken(inParams);
                                authFlow.exitFlow(result);

                                try {
                                    checkResult(result);
                                }
                                catch (SsoResultException e) {
                                    action = e.getResult().getParcelable(AccountManager.KEY_INTENT);
                                    // Without an intent, or without an activity to start it from,
                                    // the failure ends sign-in through the outer catch. So the
                                    // activity stage always has both.
                                    if (action == null || activity == null) {
                                        throw e;
                                    }

                                    if (!TextUtils.isEmpty(result.getString("Dsn"))) {
                                        inParams.putString("Dsn",
                                                result.getString("Dsn"));
                                    }
                                    result = null;
                                }
                            }

                            if (result == null) {

                                authFlow.authorize();

                                authFlow.startFlow();
                                // Runs the intent that the server-code stage returned from the
                                // caller's activity; its reply becomes the result.
                                result = getSession().handleActivityResult(activity, action);
                                authFlow.exitFlow(result);

                                checkResult(result);

                                // A "Dsn" value kept from an earlier stage wins; the activity
                                // reply's value is used only when none was kept.
                                if (TextUtils.isEmpty(inParams.getString("Dsn"))) {
                                    inParams.putString("Dsn",
                                            result.getString("Dsn"));
                                }

                                // When the activity reply holds a "3Rc" entry, that entry is sent
                                // in a getUserInfo call, and the reply to that call becomes the
                                // final result.
                                if (result.containsKey("3Rc")) {

                                    authFlow.accessTokenByAuthCode();

                                    inParams.putString("3Rc",
                                            result.getString("3Rc"));

                                    authFlow.startFlow();
                                    result = getSession().getUserInfo(inParams);
                                    authFlow.exitFlow(result);

                                    checkResult(result);
                                }
                            }

                            // Example: forceLogin is false and a refresh token is stored. If the
                            // service accepts the signInRequest, that reply supplies the account
                            // name and the new refresh token, and the later stages are skipped.
                            final String accountId = result.getString("pl1");
                            setAccountName(accountId);

                            final String refreshToken = result.getString("adh");
                            getTokenStore().saveRefreshToken(
                                    environment, accountId, clientId,
                                    scope, serviceEntity, refreshToken);

                            return result;
                        }
                        catch (SsoResultException e) {

                            // Any SsoResultException left over, from checkAccount or from any
                            // stage, is logged and turned into the returned bundle.
                            Logger.logDebugWithThrowable("SsoSvc", "signIn.onExecute", e);
                            return prepareBundle(e, activity);
                        }
                    }
        };

        return submitTask(task);
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(
            Activity activity,
            String clientId,
            String scope,
            String redirectUri,
            String serviceEntity,
            Bundle options,
            AccountManagerCallback<Bundle> callback,
            Handler handler,
            boolean force)
                    throws SsoException {

        ensureNotDisposed();

        // No client secret is passed; only the fields needed to request a code are checked.
        final SignInParams params = new SignInParams(
                clientId, null, redirectUri, scope);

        AccountTask<Bundle> task =
                new AccountTask<Bundle>(
                        getAppContext(), getServiceIntent(), callback, resolveHandler(handler), flowTracker) {

                    @Override
                    protected void onPrepare(SsoSession session)
                            throws ServiceCallException {

                        RequestGuard.getInstance().check();

                        switch (session.getState()) {
                        case Invalidated:
                        case Disposed:
                            throw new IllegalStateException();
                        }

                        if (!params.canRequestCode()) {
                            throw new IllegalArgumentException();
                        }

                        if (TextUtils.isEmpty(serviceEntity)) {
                            throw new IllegalArgumentException();
                        }

                        if (hasExtraValue(options, "access_type", "game")) {
                            throw new UnsupportedOperationException();
                        }

                        // Reached only after the argument checks pass, and it always throws. Bad
                        // arguments still surface as IllegalArgumentException or the "game"
                        // UnsupportedOperationException first.
                        throw new UnsupportedOperationException("This API is no longer supported.");
                    }

                    @Override
                    protected Bundle processResult(SsoSession session, Bundle result) {
                        return BundleUtils.toResult(result);
                    }

                    @Override
                    protected Bundle processError(SsoSession session, Exception error) throws Exception {

                        return BundleUtils.toErrorBundle(error);
                    }

                    @Override
                    protected Bundle performRequest(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, ServiceCallException, IOException {

                        return performAuthorize(session);
                    }

                    // Sends an authorize request. If the service answers with an intent and an
                    // activity is given, it runs that intent and then repeats the authorize
                    // request. A failure without an intent or without an activity goes to
                    // prepareBundle through the outer catch.
                    protected Bundle performAuthorize(SsoSession session)
                            throws AuthenticatorException, OperationCanceledException, ServiceCallException, IOException {

                        final AuthFlow authFlow = getManager();
                        final String environment = getEnvironment();

                        final Bundle inParams = new Bundle();
                        inParams.putInt("Z3v", 2);
                        inParams.putString("Pdw", environment);
                        inParams.putString("QVd", serviceEntity);
                        inParams.putString("DRm", resolveDeviceId(options));

                        if (options != null) {
                            inParams.putAll(options);
                        }

                        inParams.putString("lFo", clientId);
                        inParams.putString("nzD", redirectUri);
                        inParams.putString("RLN", scope);

                        // The flag is set only when force is true, and only for the first
                        // authorize request.
                        if (force) {
                            inParams.putBoolean("zqq", true);
                        }

                        try {
                            Bundle result = null;
                            Intent action = null;

                            authFlow.authCodeByServerCode();

                            authFlow.startFlow();
                            result = getSession().authorizeRequest(inParams);
                            authFlow.exitFlow(result);

                            try {
                                checkResult(result);
                            }
                            catch (SsoResultException e) {
                                action = e.getResult().getParcelable(AccountManager.KEY_INTENT);
                                if (action == null || activity == null) {
                                    throw e;
                                }

                                result = null;
                            }

                            if (result == null) {

                                authFlow.authorize();

                                authFlow.startFlow();
                                result = getSession().handleActivityResult(activity, action);
                                authFlow.exitFlow(result);

                                checkResult(result);

                                // Request the authorization again after the activity has finished.
                                authFlow.authCodeByServerCode();

                                // The repeated request after the activity always sends the flag as
                                // false, even when force was set.
                                inParams.putBoolean("zqq", false);

                                authFlow.startFlow();
                                result = getSession().authorizeRequest(inParams);
                                authFlow.exitFlow(result);

                                checkResult(result);
                            }

                            // A "3Rc" entry in the final reply is also copied under KEY_AUTHTOKEN
                            // in the returned bundle.
                            if (result.containsKey("3Rc")) {
                                result.putString(AccountManager.KEY_AUTHTOKEN,
                                        result.getString("3Rc"));
                            }

                            return result;
                        }
                        catch (SsoResultException e) {

                            Logger.logDebugWithThrowable("SsoSvc", "authorize.onExecute", e);
                            return prepareBundle(e, activity);
                        }
                    }
        };

        return submitTask(task);
    }
}
