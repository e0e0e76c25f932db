/*
 * Implements the web-browser SSO delegate: sign-out, token retrieval and authorization-code
 * requests each run as a BrowserActivityTask handed to submitTask. In each task, onPrepare checks
 * the request guard, session state and arguments, performRequest does the work, processResult
 * updates session state and processError shapes failures. Token retrieval first tries a stored
 * refresh token unless forced. Otherwise it opens the browser activity on an authorize URI, reads
 * the authorization code from the redirect and exchanges it for tokens. The account name, token
 * store and session state inherited from BaseSsoSession are the state these tasks share; sign-in
 * writes them and sign-out clears them.
 */
package com.draratro.snei.np.android.sso.client.browser;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import app.errors.ErrorCodes;
import app.model.params.SignInParams;
import lib.sso.android.client.common.base.core.error.ErrorInfo;
import np.sso.android.sdk.internal.core.common.oauth.client.IdentityInfo;
import np.sso.android.sdk.internal.core.common.oauth.client.OAuthClient;
import np.sso.android.sdk.internal.core.common.oauth.client.RequestOptions;
import np.sso.android.sdk.internal.core.common.oauth.exception.AuthException;
import np.sso.android.sdk.internal.core.common.oauth.exception.ErrorResponseException;
import np.sso.android.sdk.internal.core.common.oauth.exception.InvalidResponseException;
import np.sso.android.sdk.internal.core.common.oauth.exception.RedirectException;
import np.sso.android.sdk.internal.core.common.oauth.exception.ServerException;
import np.sso.android.sdk.internal.core.common.oauth.exception.StatusException;
import np.sso.android.sdk.internal.core.common.oauth.model.RedirectParser;
import np.sso.android.sdk.internal.core.common.oauth.model.RedirectResult;
import np.sso.android.sdk.internal.core.common.oauth.model.TokenResponse;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.auth.flow.BaseSsoSession;
import com.draratro.snei.np.android.sso.client.auth.flow.ResultDispatcher;
import com.draratro.snei.np.android.sso.client.auth.flow.SessionState;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoDelegateFactory;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.network.ClientEnvironment;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;
import com.draratro.snei.np.android.sso.client.auth.util.RequestGuard;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class BrowserSsoAuthenticator extends BaseSsoSession {
    /**
     * Activity class launched by every browser-based task in this class.
     */
    private final Class<? extends Activity> browserActivity;

    public BrowserSsoAuthenticator(Context context, List<SsoDelegateFactory> factories,
            int index, ResultDispatcher resultDispatcher) {
        super(context, factories, index, resultDispatcher);
        // The browser activity is resolved once, here. Construction fails when the activity
        // resolver cannot resolve it, so later calls never get a null activity class.
        browserActivity =
                getActivityResolver().resolve(BrowserActivity.class);
        if (browserActivity == null) {
            throw new IllegalStateException("BrowserActivity is not found.");
        }
    }

    /**
     * Builds an AccountManager-style success bundle: the result flag is always true, the
     * identity's account name and a fixed account type are set, and the access token goes under
     * KEY_AUTHTOKEN. Expiry, token type, optional scope and the account id follow under the
     * package's own keys.
     */
    private Bundle buildResultBundle(TokenResponse result, IdentityInfo accountInfo) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, accountInfo.accountName);
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
                "com.draratro.snei.np.android.account");
        bundle.putString(AccountManager.KEY_AUTHTOKEN, result.accessToken);
        bundle.putLong("SRQ", result.expiresIn);
        bundle.putString("dfg", result.tokenType);
        // Scope is stored only when the response has a non-empty one, so readers of this bundle
        // must allow that key to be absent.
        if (!TextUtils.isEmpty(result.scope)) {
            bundle.putString("V4e",
                    result.scope);
        }
        bundle.putString("pl1",
                accountInfo.accountId);
        return bundle;
    }

    /**
     * Reads the redirect URI string from the browser result bundle, parses it, checks and records
     * its cid, and returns the authorization code. A null bundle means the browser returned no
     * result and is treated as a cancel.
     */
    protected static String extractAuthCode(Bundle bundle, RequestOptions params)
            throws OperationCanceledException, ErrorResponseException, InvalidResponseException,
            StatusException {
        try {
            if (bundle == null) {
                throw new OperationCanceledException();
            } else {
                final Uri uri = Uri.parse(bundle.getString("MPc"));

                RedirectResult redirect = RedirectParser.parse(uri);
                String cid = RedirectParser.extractCid(redirect, 302);
                // The cid is compared only when the caller supplied one. Params cid "a" with
                // redirect cid "b" throws, and an empty params cid accepts whatever the redirect
                // carries.
                if (!TextUtils.isEmpty(params.getCid()) &&
                        !params.getCid().equals(cid)) {
                    throw new InvalidResponseException(302, 1);
                }
                // params keeps the redirect's cid after this call, whether or not the caller
                // supplied one.
                params.setCid(cid);

                try {
                    final String authCode = redirect.getAuthorizationCode();
                    // A redirect with no or an empty authorization code is rejected, the same as
                    // one whose code cannot be read.
                    if (TextUtils.isEmpty(authCode)) {
                        throw new InvalidResponseException(302, 1);
                    }
                    return authCode;
                } catch (RedirectException e) {
                    throw new InvalidResponseException(302, 1, e);
                }
            }
        } catch (StatusException ex) {
            // The category code is combined only to test for a cancel; when it is not a cancel,
            // the original exception is rethrown unchanged.
            final int errorCode = ErrorCodes.combine(
                    ErrorCodes.OAUTH_ERROR, ex.getErrorCode());
            if (ErrorCodes.isCanceled(errorCode)) {
                throw new OperationCanceledException();
            } else {
                throw ex;
            }
        } catch (ErrorResponseException ex) {
            final int errorCode = ErrorCodes.combine(
                    ErrorCodes.SERVER_ERROR, ex.getErrorCode());
            if (ErrorCodes.isCanceled(errorCode)) {
                throw new OperationCanceledException();
            } else {
                throw ex;
            }
        }
    }

    /**
     * Converts any failure into an error bundle. When the error's code needs user interaction, it
     * adds a VIEW intent for the request's URI under KEY_INTENT so the caller can open it itself.
     * Conversion failures propagate, which is why the method declares Exception.
     */
    private static Bundle buildErrorBundle(SsoSession session, Exception e,
            Uri uri) throws Exception {
        final Bundle bundle = BundleUtils.toErrorBundle(e);
        final int errorCode = bundle.getInt("9qz");
        final ErrorInfo errorInfo = ErrorInfo.fromCode(errorCode);
        if (errorInfo.requiresUserInteraction()) {
            final Intent intent = createViewIntent(uri);
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        }
        return bundle;
    }

    /**
     * Checks a sign-out redirect without extracting anything: a null bundle is a cancel, a
     * redirect without an error returns normally, and every error redirect throws.
     */
    protected static void validateRedirect(Bundle bundle)
            throws OperationCanceledException, InvalidResponseException, StatusException {
        if (bundle == null) {
            throw new OperationCanceledException();
        } else {
            final Uri uri = Uri.parse(bundle.getString("MPc"));
            final RedirectResult redirect = RedirectParser.parse(uri);
            if (!redirect.isError()) {
                return;
            }
            try {
                // Authorize errors become StatusException with the error type and text. Errors
                // that OAuthClient reports as login-required get category 5 and all other errors
                // get category 4, and a RedirectException while reading the details also gives
                // category 4.
                if (redirect.isAuthorizeError()) {
                    throw new StatusException(302, redirect.getErrorType(),
                            redirect.getError(), redirect.getErrorDescription(null), "");
                } else if (OAuthClient.isLoginRequired(
                            redirect.getError())) {
                    throw new InvalidResponseException(302, redirect.getError(),
                            redirect.getErrorDescription(null), 5, "");
                } else {
                    throw new InvalidResponseException(302, redirect.getError(),
                            redirect.getErrorDescription(null), 4, "");
                }
            } catch (RedirectException e) {
                throw new InvalidResponseException(302, 4, "");
            }
        }
    }

    /**
     * Applies the same code lookup as buildErrorBundle but only returns whether user interaction
     * is needed. If the conversion fails, the result is false, so authorize rethrows the refresh
     * error instead of opening the browser.
     */
    private static boolean requiresUserInteraction(AuthException error) {
        try {
            final Bundle bundle = BundleUtils.toErrorBundle(error);
            final int errorCode = bundle.getInt("9qz");
            final ErrorInfo errorInfo = ErrorInfo.fromCode(errorCode);
            return errorInfo.requiresUserInteraction();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The socket factory is chosen by the host of the server URI for environment.
     */
    private static SSLSocketFactory createSslSocketFactory(String environment) {
        return ClientEnvironment.getInstance().getSocketFactory(
                OAuthClient.getAuthServerUri(environment).getHost());
    }

    /**
     * The authorization code itself, not an access token, is placed under KEY_AUTHTOKEN; no
     * account name or type is set.
     */
    private static Bundle buildCodeBundle(String authCode) {
        final Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        bundle.putString(AccountManager.KEY_AUTHTOKEN, authCode);
        return bundle;
    }

    private Class<? extends Activity> getBrowserActivity() {
        return browserActivity;
    }

    /**
     * No component is set, so the system chooses which app handles the URI.
     */
    private static Intent createViewIntent(Uri uri) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        return intent;
    }

    /**
     * BrowserSsoProvider accepts only configs whose service info is this same value.
     */
    @Override
    public ServiceInfo getServiceInfo() {
        return ServiceInfo.WEB_BROWSER;
    }

    @Override
    public String getName() {
        return super.getName();
    }

    @Override
    public AccountManagerFuture<Boolean> removeAccount(final Activity activity,
            final String clientId, final String redirectUri,
            AccountManagerCallback<Boolean> callback, Handler handler)
            throws SsoException {
        ensureNotDisposed();

        // The environment name is read once at call time and captured by the task.
        final String environment = getName();
        return submitTask(new BrowserActivityTask<Boolean>(
                getAppContext(), callback, resolveHandler(handler)) {
            @Override
            protected Boolean processResult(SsoSession session,
                    Boolean result) {
                return finishSignOut(session, result);
            }

            @Override
            protected void onPrepare(SsoSession session)
                    throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
                // The request guard check runs before the state and argument checks.
                RequestGuard.getInstance().check();
                // Only Disposed and Invalidated are rejected, with the state's name as the
                // message; the switch has no default, so every other state passes.
                switch (session.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(session.getState().name());
                }

                if (TextUtils.isEmpty(clientId) ||
                        TextUtils.isEmpty(redirectUri)) {
                    throw new IllegalArgumentException();
                }
            }

            @Override
            protected Boolean processError(SsoSession session,
                    Exception e) throws Exception {
                return handleSignOutError(session, e);
            }

            @Override
            protected Boolean performRequest(SsoSession session)
                    throws OperationCanceledException, np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
                    InvalidResponseException, StatusException {
                return signOutRequest(session);
            }

            // Only a confirmed sign-out clears the account name and token store and marks the
            // session SignedOut. A false result leaves all state unchanged.
            protected Boolean finishSignOut(SsoSession session,
                    Boolean result) {
                if (result) {
                    setAccountName(null);
                    getTokenStore().clear();
                    session.setState(SessionState.SignedOut, null);
                }
                return result;
            }

            protected Boolean handleSignOutError(SsoSession session,
                    Exception e) throws Exception {
                // A failure before the task started yields FALSE instead of an exception. A
                // ServerException also yields FALSE, and when OAuthClient reports it as an invalid
                // session, the local state is cleared exactly as a confirmed sign-out would clear
                // it. Any other exception is rethrown.
                if (!isStarted()) {
                    return Boolean.FALSE;
                } else if (e instanceof ServerException) {
                    if (OAuthClient.isInvalidSession(e)) {
                        setAccountName(null);
                        getTokenStore().clear();
                        session.setState(SessionState.SignedOut, null);
                    }
                    return Boolean.FALSE;
                } else {
                    throw e;
                }
            }

            protected Boolean signOutRequest(SsoSession session)
                    throws OperationCanceledException, np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
                    InvalidResponseException, StatusException {
                // With no stored account name, sign-out returns FALSE without opening the browser.
                if (TextUtils.isEmpty(getAccountName())) {
                    return Boolean.FALSE;
                }
                // The browser path needs an activity to launch from; without one the request fails
                // with USER_INTERACTION_REQUIRED.
                if (activity == null) {
                    throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(
                            ErrorCodes.USER_INTERACTION_REQUIRED);
                }

                // The sign-out request carries no client secret or scope, and params gets only the
                // device id and common parameters; no cid, service entity or options are set here.
                final SignInParams authRequest = new SignInParams(
                        clientId, null, redirectUri, null);
                RequestOptions params = new RequestOptions();
                params.setDeviceId(getDeviceId());
                params.setCommonParams(getCommonParams());
                final Uri uri = OAuthClient.buildSignOutUri(
                        environment, authRequest, params);
                final Bundle bundle = startBrowserAndWait(activity,
                        getBrowserActivity(), uri, params);
                // TRUE is returned only when the redirect carries no error; an error redirect
                // throws from validateRedirect.
                validateRedirect(bundle);
                return Boolean.TRUE;
            }
        });
    }

    @Override
    public boolean isSupported(String authTokenType) {
        return super.isSupported(authTokenType);
    }

    @Override
    public AccountManagerFuture<Bundle> getAuthToken(final boolean force,
            final Activity activity,
            final String clientId, final String clientSecret,
            final String scope, final String redirectUri, final String serviceEntity,
            final Bundle settings, AccountManagerCallback<Bundle> callback,
            Handler handler) throws SsoException {
        ensureNotDisposed();

        final String environment = getName();
        // Request objects and the authorize URI are built once at call time, before submission.
        // The task reads them later, and the same uri both drives the browser and is attached to
        // error bundles by handleFailure.
        final SignInParams authRequest = new SignInParams(
                clientId, clientSecret, redirectUri, scope);
        final RequestOptions params = new RequestOptions();
        params.setServiceEntity(serviceEntity);
        params.setDeviceId(resolveDeviceId(settings));
        params.setOptions(settings);
        params.setCommonParams(getCommonParams());
        final Uri uri = OAuthClient.buildAuthorizeUri(
                environment, "code", authRequest, params);

        return submitTask(new BrowserActivityTask<Bundle>(
                getAppContext(), callback, resolveHandler(handler)) {
            @Override
            protected Bundle processResult(SsoSession session,
                    Bundle result) {
                return finishSignIn(session, result);
            }

            @Override
            protected void onPrepare(SsoSession session)
                    throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
                RequestGuard.getInstance().check();
                switch (session.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(session.getState().name());
                }

                // The request must allow token requests, the service entity must be non-empty, and
                // any request whose parameters include access_type=game is rejected.
                if (!authRequest.canRequestToken()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
                if (params.hasParameter(
                        "access_type", "game")) {
                    throw new UnsupportedOperationException();
                }
            }

            @Override
            protected Bundle processError(
                    SsoSession session, Exception e) throws Exception {
                return handleFailure(session, e);
            }

            @Override
            protected Bundle performRequest(SsoSession session)
                    throws OperationCanceledException, ErrorResponseException,
                    np.sso.android.sdk.internal.core.common.oauth.exception.SsoException, AuthException {
                return authorize(session);
            }

            protected Bundle finishSignIn(SsoSession session, Bundle result) {
                // The session moves to SignedIn only when the result flag is true;
                // buildResultBundle always sets it, while error bundles come from processError
                // instead.
                if (result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT)) {
                    session.setState(SessionState.SignedIn, null);
                }
                return result;
            }

            protected Bundle authorize(SsoSession session)
                    throws OperationCanceledException, ErrorResponseException,
                    np.sso.android.sdk.internal.core.common.oauth.exception.SsoException, AuthException {
                TokenResponse result = null;
                if (!force) {// Cache path
                    // The refresh token is looked up by environment, the account id the store
                    // holds for that environment, client id, scope and service entity. Passing
                    // force skips this whole block and goes to the browser.
                    String accountId = getTokenStore().getAccountId(environment);
                    String refreshToken = getTokenStore().getRefreshToken(
                            environment, accountId, clientId, scope, serviceEntity);
                    final SSLSocketFactory sslFactory =
                            createSslSocketFactory(environment);
                    // Without a stored refresh token, fall through to the interactive login.
                    if (!TextUtils.isEmpty(refreshToken)) {
                        try {
                            result = OAuthClient.refreshAccessToken(
                                    environment, authRequest, params,
                                    refreshToken, sslFactory);
                        } catch (AuthException e) {
                            // Only errors that the interactive login can resolve fall back to it.
                            if (!requiresUserInteraction(e)) {
                                throw e;
                            }
                        }
                    }
                }
                // Reached when forced, when no refresh token is stored, when the refresh failed
                // with an error that needs user interaction, or when the refresh returned null.
                if (result == null) {// OneTime path
                    // Without an activity the browser cannot be launched, so the request fails
                    // with USER_INTERACTION_REQUIRED; a refresh that succeeds never reaches this
                    // check.
                    if (activity == null) {
                        throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(
                                ErrorCodes.USER_INTERACTION_REQUIRED);
                    }
                    final Bundle bundle = startBrowserAndWait(activity,
                            getBrowserActivity(), uri, params);
                    // extractAuthCode may store the redirect's cid in params before the code exchange
                    // reads params.
                    final String authCode = extractAuthCode(bundle, params);
                    final SSLSocketFactory sslFactory =
                            createSslSocketFactory(environment);
                    result = OAuthClient.requestTokenWithCode(
                            environment, authRequest, params, authCode,
                            sslFactory);
                }

                final IdentityInfo accountInfo;
                try {
                    // The identity is parsed from the token response, whichever path produced it;
                    // NoSuchAlgorithmException is rethrown as an SsoException carrying a fixed
                    // code.
                    accountInfo = OAuthClient.parseIdentity(
                            environment, result);
                } catch (NoSuchAlgorithmException e) {
                    throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(-2146566143, e);
                }
                // The session's account name is set to the identity's account id, while the result
                // bundle carries the account name under KEY_ACCOUNT_NAME and the id separately.
                // The new refresh token is saved under that account id with the same environment,
                // client id, scope and service entity used for lookup.
                setAccountName(accountInfo.accountId);
                getTokenStore().saveRefreshToken(environment,
                        accountInfo.accountId, clientId, scope, serviceEntity, result.refreshToken);
                return buildResultBundle(result, accountInfo);
            }

            protected Bundle handleFailure(SsoSession session,
                    Exception e) throws Exception {
                // Every failure becomes an error bundle. An error that needs user interaction also
                // gets a VIEW intent for the same authorize URI.
                return buildErrorBundle(session, e, uri);
            }
        });
    }

    @Override
    public AccountManagerFuture<Bundle> addAccount(final Activity activity,
            final String clientId, final String scope,
            final String redirectUri, final String serviceEntity, final Bundle settings,
            AccountManagerCallback<Bundle> callback, Handler handler,
            boolean useExternalBrowser) throws SsoException {
        ensureNotDisposed();

        final String environment = getName();
        final SignInParams authRequest = new SignInParams(
                clientId, null, redirectUri, scope);
        final RequestOptions params = new RequestOptions();
        params.setServiceEntity(serviceEntity);
        params.setDeviceId(resolveDeviceId(settings));
        params.setOptions(settings);
        params.setCommonParams(getCommonParams());
        // useExternalBrowser only chooses which authorize URI builder is used; the task that
        // follows is the same for both.
        final Uri uri = useExternalBrowser ?
                OAuthClient.buildExternalAuthorizeUri(
                environment, "code",
                authRequest, params) : OAuthClient.buildAuthorizeUri(
                environment, "code",
                authRequest, params);

        return submitTask(new BrowserActivityTask<Bundle>(
                getAppContext(), callback, resolveHandler(handler)) {
            @Override
            protected Bundle processResult(SsoSession session,
                    Bundle result) {
                return passThrough(session, result);
            }

            @Override
            protected void onPrepare(SsoSession session)
                    throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
                RequestGuard.getInstance().check();
                switch (session.getState()) {
                case Disposed:
                case Invalidated:
                    throw new IllegalStateException(session.getState().name());
                }

                // The request is built without a client secret, so it must allow code requests
                // rather than token requests.
                if (!authRequest.canRequestCode()) {
                    throw new IllegalArgumentException();
                }
                if (TextUtils.isEmpty(serviceEntity)) {
                    throw new IllegalArgumentException();
                }
                if (params.hasParameter(
                        "access_type", "game")) {
                    throw new UnsupportedOperationException();
                }

                // Even after every check passes, onPrepare throws UnsupportedOperationException;
                // the checks above only decide which exception the caller sees.
                throw new UnsupportedOperationException("This API is no longer supported.");
            }

            @Override
            protected Bundle processError(SsoSession session, Exception e) throws Exception {
                return handleFailure(session, e);
            }

            @Override
            protected Bundle performRequest(SsoSession session)
                    throws OperationCanceledException, ErrorResponseException,
                    np.sso.android.sdk.internal.core.common.oauth.exception.SsoException, InvalidResponseException, StatusException {
                return requestCode(session);
            }

            protected Bundle requestCode(SsoSession session)
                    throws OperationCanceledException, ErrorResponseException,
                    np.sso.android.sdk.internal.core.common.oauth.exception.SsoException, InvalidResponseException, StatusException {
                // As in the other tasks, the browser path requires an activity and otherwise fails
                // with USER_INTERACTION_REQUIRED.
                if (activity == null) {
                    throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(
                            ErrorCodes.USER_INTERACTION_REQUIRED);
                }
                final Bundle bundle = startBrowserAndWait(activity,
                        getBrowserActivity(), uri, params);
                final String authCode = extractAuthCode(bundle, params);
                // Only the code is returned. No token exchange or token store write happens, and
                // passThrough leaves the session state unchanged.
                return buildCodeBundle(authCode);
            }

            protected Bundle handleFailure(SsoSession session,
                    Exception e) throws Exception {
                return buildErrorBundle(session, e, uri);
            }

            protected Bundle passThrough(SsoSession session, Bundle result) {
                return result;
            }
        });
    }
}
