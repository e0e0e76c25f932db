/*
 * Signs users in and out through an in-app web view and the OAuth client. Each public call builds
 * its parameters on the calling thread and submits an AuthTask subclass to the session's executor.
 * getAuthToken tries, in order, a stored refresh token, the SSO token in the web view's cookies,
 * and an interactive sign-in whose code is exchanged for tokens; it then stores the refresh token
 * and account name and marks the session SignedIn. addAccount uses the cookie-then-web-view order
 * to get an authorization code, and removeAccount signs out on the server and clears local tokens,
 * cookies and account name. Failures become error bundles, which carry a launch intent when the
 * error needs user interaction.
 */
package com.draratro.snei.np.android.sso.client.auth.flow;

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
import app.webview.WebCookieManager;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoException;
import com.draratro.snei.np.android.sso.client.WebViewActivity;
import com.draratro.snei.np.android.sso.client.auth.flow.session.SsoSession;
import com.draratro.snei.np.android.sso.client.auth.network.ClientEnvironment;
import com.draratro.snei.np.android.sso.client.auth.util.BundleUtils;
import com.draratro.snei.np.android.sso.client.auth.util.RequestGuard;

import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class WebViewSession extends BaseSsoSession {
	/**
	 * Resolved once through the activity resolver; the constructor throws rather than leave it
	 * null.
	 */
	private final Class<? extends Activity> webViewActivity;
	/**
	 * Web view cookie store, read for cookie-based sign-in and sign-out and cleared after a
	 * sign-out.
	 */
	private final WebCookieManager cookieJar;

	public WebViewSession(Context appContext,
			List<SsoDelegateFactory> specs, 
			int index, 
			ResultDispatcher dispatcher) {
		super(appContext, specs, index, dispatcher);
		this.webViewActivity = getActivityResolver()
				.resolve(WebViewActivity.class);
		// Runs after the base constructor, which has already started the DelegateMonitor.
		if (webViewActivity == null) {
			throw new IllegalStateException("WebViewActivity is not found.");
		}
		this.cookieJar = new WebCookieManager(appContext);
	}

	@Override
	public ServiceInfo getServiceInfo() {
		return ServiceInfo.INAPP_WEBVIEW;
	}

	@Override
	public String getName() {
		return super.getName();
	}

	/**
	 * Shared by the processError of both token requests. The error becomes a bundle whose code
	 * sits under "9qz". When that code needs user interaction, an "intent" entry holds a web view
	 * launch for the same start and redirect URIs, so the caller can finish the sign-in.
	 */
	private Bundle buildErrorBundle(Exception error, Uri startUri, Uri redirectUri) throws Exception {
		Bundle result;
		int errorCode;
		result = BundleUtils.toErrorBundle(error);
		errorCode = result.getInt("9qz");
		if (ErrorInfo.fromCode(errorCode).requiresUserInteraction()) {
			result.putParcelable("intent", 
					createIntent(getAppContext(), getWebViewActivity(), startUri, redirectUri));
		}
		return result;
	}

	// Copies every cookie of webUrl over to ssoUrl.
	private String copyCookies(Uri webUrl, Uri ssoUrl) {
		String cookies = getCookieJar().getCookieForUri(webUrl);
		if (!TextUtils.isEmpty(cookies)) {
			String cookieParam;
			// Example: "a=1; b=2" is split and trimmed into "a=1" and "b=2", and each is set on
			// ssoUrl separately. The string returned is the one read from webUrl, unchanged, and
			// may be empty when webUrl has no cookies.
			String[] parts = cookies.split(";");
			for (String s : parts) {
				cookieParam = s.trim();
				getCookieJar().setCookieForUri(ssoUrl, cookieParam);
			}
		}
		return cookies;
	}

	@Override
	public AccountManagerFuture<Bundle> addAccount(
			final Activity activity,
			final String clientId,
			final String scope,
			final String redirectUri,
			final String serviceEntity,
			final Bundle opts,
			final AccountManagerCallback<Bundle> callback, 
			final Handler handler, 
			final boolean forceLogin) throws SsoException {
		// Fails at once on a disposed session, before any request is built.
		ensureNotDisposed();
		// The environment is read once here, so a later switch does not change this request.
		final String environment = getName();
		final SignInParams credentials = 
		new SignInParams(clientId, null,
				redirectUri, scope);
		final RequestOptions request = 
				new RequestOptions();
		request.setServiceEntity(serviceEntity);
		// opts may override the device id and are also passed along whole in request.
		request.setDeviceId(resolveDeviceId(opts));
		request.setOptions(opts);
		request.setCommonParams(getCommonParams());

		final Uri authUri;
		// forceLogin picks the login URI instead of the authorize URI, and it also skips the
		// cookie attempt in fetchToken.
		if(forceLogin)
			authUri = OAuthClient.buildLoginUri(environment, "code", credentials, request);
		else
			authUri = OAuthClient.buildAuthorizeUri(environment, "code", credentials, request);

		AccountManagerFuture<Bundle> task = super.submitTask(
				new AuthTask<Bundle>(getAppContext(), callback,
						resolveHandler(handler)) {

					protected Bundle fetchToken(SsoSession session) throws OperationCanceledException,
					ErrorResponseException,
					np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
					AuthException {
						String authToken;
						// Without a forced login, the cookies of the web view are tried first.
            			if (!forceLogin) {
                            // Cookies already set for the authorize or login URI come first. Only
                            // when there are none are the account server's cookies copied to the
                            // auth server and used instead.
                            String cookies = getCookieJar().getCookieForUri(authUri);
            				// Built only for the cookie request; the interactive path below needs
            				// no socket factory.
            				SSLSocketFactory ssf = WebViewSession.createSocketFactory(environment);
                			if (TextUtils.isEmpty(cookies)) {
                                cookies = copyCookies(OAuthClient.getAccountServerUri(environment),
                                        OAuthClient.getAuthServerUri(environment));
                			}
                			if (!TextUtils.isEmpty(cookies)) {
                			    try {
	                				authToken = OAuthClient.requestCodeWithCookies(environment, credentials, request, cookies, ssf);
                			    }
                			    catch (AuthException e) {
                			        // A retryable failure, one that needs user interaction, drops
                			        // to the web view step; any other AuthException ends the task.
                			        if (!WebViewSession.isRetryable(e)) {
                			            throw e;
                			        }
                			        authToken = null;
                			    }
                			} else {
                			    authToken = null;
                			}
                		} else {
                		    authToken = null;
                		}
            			if (authToken == null) {
            				// With no activity to show the web view on, the task fails with
            				// USER_INTERACTION_REQUIRED.
            				if (activity == null) {
                    			throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(
                    			        ErrorCodes.USER_INTERACTION_REQUIRED);
            				}
                            Bundle result = startAuthActivity(activity, getWebViewActivity(),
                                    authUri, credentials.getRedirectUri(), request);
                            // parseAuthResult returns the redirect's code and also stores the
                            // redirect's cid in request.
                            authToken = parseAuthResult(result, request);
            			}
            			// The value under "authtoken" is either the string from
            			// requestCodeWithCookies or the redirect's code, whichever step produced
            			// it.
            			return WebViewSession.buildTokenBundle(authToken);
					}

				    protected Bundle passThrough(
							SsoSession session,
				            Bundle result) {
				        return result;
				    }

				    protected Bundle handleFailure(
							SsoSession session,
				            Exception error) throws Exception {
				        return buildErrorBundle(error, authUri, credentials.getRedirectUri());
				    }

					@Override
					protected void onPrepare(SsoSession session)
							throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
					    RequestGuard.getInstance().check();
					    switch(session.getState()) {
					        case Disposed: 
					        case Invalidated: 
					            throw new IllegalStateException(session.getState().name());
					        default:
					        break;
					    }
						if (!credentials.canRequestCode())
						    throw new IllegalArgumentException();
					    if (TextUtils.isEmpty(serviceEntity))
					        throw new IllegalArgumentException();
					    if (request.hasParameter("access_type", "game"))
					        throw new UnsupportedOperationException();
					    // Reached whenever every earlier check passes, so onPrepare never returns
					    // normally. Invalid arguments still surface first as
					    // IllegalArgumentException.
					    throw new UnsupportedOperationException("This API is no longer supported.");
					}

				    @Override
					protected Bundle performRequest(SsoSession session) throws OperationCanceledException,
							ErrorResponseException,
							np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
							AuthException {
				    	return fetchToken(session);
					}

				    @Override
				    protected Bundle processResult(
							SsoSession session,
				    		Bundle result) {
				        // A successful result leaves the session state unchanged; unlike
				        // getAuthToken, addAccount does not mark it SignedIn.
				        passThrough(session, result);
				        return result;
				    }

				    @Override
				    protected Bundle processError(
							SsoSession session,
				            Exception error) throws Exception {
				        return handleFailure(session, error);
				    }
					
			    });
		return task;
	}
	
	@Override
	public AccountManagerFuture<Boolean> removeAccount(
			final Activity activity,
			final String clientId,
			final String redirectUri,
			final AccountManagerCallback<Boolean> callback, 
			final Handler handler) throws SsoException {
		ensureNotDisposed();
		final String environment = getName();
		final RequestOptions request = 
				new RequestOptions();

		// Uses the default device id, because removeAccount takes no opts.
		request.setDeviceId(getDeviceId());
		request.setCommonParams(getCommonParams());
		AccountManagerFuture<Boolean> task = super.submitTask(
				new AuthTask<Boolean>(getAppContext(),
	    		callback,
	    		resolveHandler(handler)) {
		    // Sends the sign-out URI's cookies with the request. The Boolean that
		    // OAuthClient.signOut returns decides, in clearSession, whether local state is
		    // cleared.
		    protected Boolean removeAccountRequest(SsoSession session) throws AuthException {
	            final SignInParams params = new SignInParams(clientId, null, redirectUri, null);
	            Uri signOutUri = OAuthClient.getSignOutUri(environment);
	            String cookies = getCookieJar().getCookieForUri(signOutUri);
	    		// Socket factory for the auth server's host, taken from createSocketFactory like
	    		// the token requests.
	    		SSLSocketFactory ssf = createSocketFactory(environment);
		        return OAuthClient.signOut(environment, params, cookies, request, ssf);
		    }

		    protected Boolean clearSession(SsoSession session,
		            Boolean result) {
		        // Only a true result clears local state; false leaves tokens, cookies, account
		        // name and session state untouched.
		        if(result.booleanValue()) {
		        	setAccountName(null);
		        	getTokenStore().clear();
                    getCookieJar().clearCookies();
		        	session.setState(SessionState.SignedOut, null);
		        }
		        return result;
		    }

		    protected Boolean handleFailure(SsoSession session,
		            Exception error) throws Exception {
		        // While isStarted() is false, a failure is reported as a false result instead of
		        // being thrown.
		        if(!isStarted())
		            return Boolean.FALSE;
		        else
		        if(!(error instanceof ServerException)) {
		            // Errors other than ServerException are rethrown unchanged.
		            throw error;
		        } else {
		            // When OAuthClient.isInvalidSession accepts the error, local state is cleared
		            // just as clearSession does for true, but the result is still false.
		            if(OAuthClient.isInvalidSession(error)) {
		            	setAccountName(null);
			        	getTokenStore().clear();
		            	getCookieJar().clearCookies();
			        	session.setState(SessionState.SignedOut, null);
		            }
		            return Boolean.FALSE;
		        }
		    }

		    @Override
			protected void onPrepare(SsoSession session)
					throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
				RequestGuard.getInstance().check();
			    switch(session.getState()) {
			        case Disposed: 
			        case Invalidated: 
			            throw new IllegalStateException(session.getState().name());
			        default:
			        break;
			    }

			    // Both clientId and redirectUri are required.
			    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(redirectUri))
			        throw new IllegalArgumentException();
			    
			}

		    @Override
		    protected Boolean performRequest(SsoSession session) throws AuthException {
				return removeAccountRequest(session);
		    }

		    @Override
		    protected Boolean processResult(SsoSession session,
		    		Boolean result) {
		        clearSession(session, result);
		        return result;
		    }

		    @Override
		    protected Boolean processError(SsoSession session,
		            Exception error) throws Exception {
		        return handleFailure(session, error);
		    }
					
		});
		return task;
	}

	@Override
	public boolean isSupported(String environment) {
		return super.isSupported(environment);
	}

	@Override
	public AccountManagerFuture<Bundle> getAuthToken(final boolean forceLogin,
			final Activity activity,
			final String clientId,
			final String clientSecret,
			final String scope,
			final String redirectUri, 
			final String serviceEntity,
			final Bundle opts,
			final AccountManagerCallback<Bundle> callback, 
			final Handler handler) throws SsoException {
		ensureNotDisposed();
		// Snapshot of the environment, taken as in addAccount.
		final String environment = getName();
		final SignInParams credentials = 
				new SignInParams(clientId, clientSecret,
				redirectUri, scope);
        final RequestOptions request =
                new RequestOptions();
        request.setServiceEntity(serviceEntity);
        request.setDeviceId(resolveDeviceId(opts));
        request.setOptions(opts);
        request.setCommonParams(getCommonParams());

	    // Always the authorize URI, even with forceLogin. In fetchToken, forceLogin only skips the
	    // refresh-token step; the SSO cookie step still runs.
	    final Uri startUri = OAuthClient.buildAuthorizeUri(environment, "code", credentials, request);
		final AccountManagerFuture<Bundle> task = super.submitTask(
				new AuthTask<Bundle>(getAppContext(), callback,
						resolveHandler(handler)) {

					protected Bundle fetchToken(SsoSession session) throws OperationCanceledException,
					ErrorResponseException,
					np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
					AuthException {
						// One factory serves the refresh call, the SSO token call and the code
						// exchange.
						SSLSocketFactory ssf = WebViewSession.createSocketFactory(environment);
						TokenResponse tokenResponse;
						// The stored refresh token is tried first.
            			if (!forceLogin) {
            			    // The refresh token is keyed by environment, online id, client id,
            			    // scope and service entity. The save below writes the slot under the
            			    // online id from the new identity.
            			    String onlineId = getTokenStore().getAccountId(environment);
            			    // An empty or missing refresh token moves on to the cookie step
            			    // without a refresh call.
            			    String refreshToken = getTokenStore().getRefreshToken(environment, onlineId, clientId, scope, serviceEntity);
            			    if (!TextUtils.isEmpty(refreshToken)) {
	                			try {
	                				tokenResponse = OAuthClient.refreshAccessToken(environment, credentials, request, refreshToken, ssf);
	                			}
	                			catch (AuthException e) {
	                			    // Retryable errors, those needing user interaction, fall
	                			    // through to the next step; other errors fail the task.
	                			    if (!WebViewSession.isRetryable(e)) {
	                                    throw e;
	                                }
	                			    tokenResponse = null;
	                			}
            			    } else {
            			        tokenResponse = null;
            			    }
            			} else {
            			    tokenResponse = null;
            			}
            			// Then the SSO cookie kept by the web view.
            			if (tokenResponse == null) {
                            // The SSO token comes from the start URI's cookies. When those hold
                            // none, the account server's cookies are copied to the auth server and
                            // searched instead.
                            String ssoToken = OAuthClient.extractSsoToken(getCookieJar().getCookieForUri(startUri));
                			if (TextUtils.isEmpty(ssoToken)) {
                                ssoToken = OAuthClient.extractSsoToken(copyCookies(
                                        OAuthClient.getAccountServerUri(environment),
                                        OAuthClient.getAuthServerUri(environment)));
                			}
                			if (!TextUtils.isEmpty(ssoToken)) {
                			    try {
	                				tokenResponse = OAuthClient.requestTokenWithSsoToken(environment, credentials, request, ssoToken, ssf);
                			    }
                			    catch (AuthException e) {
                                    // On a retryable error tokenResponse stays null, so the web
                                    // view step runs.
                                    if (!WebViewSession.isRetryable(e)) {
                                        throw e;
                                    }
                                }
                			}
            			}
            			// At last the user signs in on the web view.
            			if (tokenResponse == null) {
	            			// With no activity the task fails with USER_INTERACTION_REQUIRED
	            			// instead of showing the web view.
	            			if (activity == null) {
		                        throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(
		                                ErrorCodes.USER_INTERACTION_REQUIRED);
		            		}
                            Bundle result = startAuthActivity(activity, getWebViewActivity(),
                                    startUri, credentials.getRedirectUri(), request);
                            String code = parseAuthResult(result, request);
                			// The redirect's code is exchanged for tokens with the same
                			// credentials, clientSecret included.
                			tokenResponse = OAuthClient.requestTokenWithCode(environment, credentials, request, code, ssf);
            			}

            			IdentityInfo identity;
            			try {
                            // The identity is parsed from whichever step produced the token
                            // response.
                            identity = OAuthClient.parseIdentity(environment, tokenResponse);
            			}
                        catch (NoSuchAlgorithmException e) {
                            // A missing algorithm is wrapped in an SsoException with a fixed error
                            // code.
                            throw new np.sso.android.sdk.internal.core.common.oauth.exception.SsoException(-2146566143, e);
                        }

			            // The stored account name becomes the online id, not the serviceEntity
			            // argument.
			            setAccountName(identity.onlineId);
			            
                        // Runs on every successful path, a refresh included, so the slot holds the
                        // refresh token of the latest response.
                        getTokenStore().saveRefreshToken(environment,
	                                identity.onlineId,
	                                clientId,
	                                scope,
	                                serviceEntity,
	                                tokenResponse.refreshToken);
                        return WebViewSession.buildResultBundle(tokenResponse, identity);
					}

					protected Bundle handleFailure(
							SsoSession session,
					        Exception error) throws Exception {
					    // Same error bundle as addAccount, but the attached intent starts at the
					    // authorize URI.
					    return buildErrorBundle(error, startUri, credentials.getRedirectUri());
					}

				    protected Bundle signIn(
							SsoSession session,
				    		Bundle result) {
				        // buildResultBundle always sets booleanResult to true, so every successful
				        // fetch marks the session SignedIn.
				        if(result.getBoolean("booleanResult"))
				        	session.setState(SessionState.SignedIn, null);
				        return result;
				    }

					@Override
					protected void onPrepare(SsoSession session)
							throws np.sso.android.sdk.internal.core.common.oauth.exception.SsoException {
					    RequestGuard.getInstance().check();
					    switch(session.getState()) {
					        case Disposed: 
					        case Invalidated: 
					            throw new IllegalStateException(session.getState().name());
					        default:
					        break;
					    }

						// Checks canRequestToken, where addAccount checks canRequestCode.
						if (!credentials.canRequestToken())
						    throw new IllegalArgumentException();
					    // serviceEntity is required even though it serves only as a request parameter
					    // and a storage key.
					    if (TextUtils.isEmpty(serviceEntity))
					        throw new IllegalArgumentException();
					    // Requests carrying access_type game are refused with
					    // UnsupportedOperationException.
					    if (request.hasParameter("access_type", "game"))
					        throw new UnsupportedOperationException();

					}

				    @Override
					protected Bundle performRequest(SsoSession session) throws OperationCanceledException,
							ErrorResponseException,
							np.sso.android.sdk.internal.core.common.oauth.exception.SsoException,
							AuthException {
				    	return fetchToken(session);
					}

				    @Override
				    protected Bundle processResult(
							SsoSession session,
				    		Bundle result) {
				        signIn(session, result);
				        return result;
				    }

				    @Override
				    protected Bundle processError(
							SsoSession session,
				            Exception error) throws Exception {
				        return handleFailure(session, error);
				    }
					
			    });
		return task;
	}

	/**
	 * Turns the web view's result bundle into an authorization code. A null bundle counts as a
	 * cancel. The redirect URI is read from "MPc"; its cid must match any cid already in request,
	 * and it is then stored in request. StatusException and ErrorResponseException become
	 * OperationCanceledException when their combined code is a cancel code.
	 */
	protected static String parseAuthResult(Bundle result, RequestOptions request) 
			throws OperationCanceledException, ErrorResponseException, InvalidResponseException, StatusException {
        try {
            if (result == null) {
                throw new OperationCanceledException();
            }

            Uri uri = Uri.parse(result.getString("MPc"));
            RedirectResult redirect = RedirectParser.parse(uri);
            String cid = RedirectParser.extractCid(redirect, 302);
            if (!TextUtils.isEmpty(request.getCid())
                    && !request.getCid().equals(cid)) {
                throw new InvalidResponseException(302, 1);
            }
            // Overwrites the request's cid with the redirect's, including when the request had
            // none.
            request.setCid(cid);
            try {
                String code = redirect.getCode();
                // A redirect without a code is an invalid response, and so is a RedirectException
                // thrown by getCode.
                if (TextUtils.isEmpty(code)) {
                    throw new InvalidResponseException(302, 1);
                }
                return code;
            }
            catch (RedirectException e) {
                throw new InvalidResponseException(
                        302,
                        1,
                        e);
            }
        } catch (StatusException e) {
            // The error type goes under the OAuth base for the cancel check. Non-cancel codes
            // are rethrown unchanged.
            if (ErrorCodes.isCanceled(ErrorCodes.combine(
                    ErrorCodes.OAUTH_ERROR,
                    e.getErrorType())))
                throw new OperationCanceledException();
            else
                throw e;
        }
        catch (ErrorResponseException e) {
            // Server error codes go under the SERVER_ERROR base for the same cancel check.
            if (ErrorCodes.isCanceled(ErrorCodes.combine(
                    ErrorCodes.SERVER_ERROR,
                    e.getErrorCode())))
                throw new OperationCanceledException();
            else
                throw e;
        }
    }

	/**
	 * Builds the success bundle of getAuthToken. The "V4e" scope entry is written only for a
	 * non-empty scope, so readers must allow for it to be missing.
	 */
	private static Bundle buildResultBundle(TokenResponse tokenResponse, IdentityInfo identity) {
        Bundle result = new Bundle();
        result.putBoolean("booleanResult", true);
        result.putString("authAccount", identity.accountName);
        result.putString("accountType",
                "com.draratro.snei.np.android.account");
        result.putString("authtoken", tokenResponse.accessToken);
        result.putLong("SRQ", tokenResponse.expiresIn);
        result.putString("dfg", tokenResponse.tokenType);
        if (!TextUtils.isEmpty(tokenResponse.scope)) {
            result.putString("V4e", tokenResponse.scope);
        }
        result.putString("pl1", identity.onlineId);
        return result;
    }

	/**
	 * Decides whether a failed step may fall back to the next one. It returns true only when the
	 * code in the error's bundle requires user interaction. Any exception while building that
	 * bundle also gives false, so the caller rethrows the original AuthException.
	 */
	private static boolean isRetryable(AuthException error) {
	    try {
	        Bundle result = BundleUtils.toErrorBundle(error);
            int errorCode = result.getInt("9qz");
            if (!ErrorInfo.fromCode(errorCode).requiresUserInteraction()) {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
	}

	/**
	 * Each call looks up the socket factory for the host of the environment's auth server.
	 */
	private static SSLSocketFactory createSocketFactory(String environment) {
		SSLSocketFactory ssf;
		String host;
		host = OAuthClient.getAuthServerUri(environment).getHost();
		ssf = ClientEnvironment.getInstance().getSocketFactory(host);
		return ssf;
	}

	/**
	 * Success bundle of addAccount: booleanResult and the code under "authtoken", with no expiry
	 * or identity.
	 */
	private static Bundle buildTokenBundle(String authToken) {
	    Bundle bundle = new Bundle();
	    bundle.putBoolean("booleanResult", true);
	    bundle.putString("authtoken", authToken);
		return bundle;
	}

	private Class<? extends Activity> getWebViewActivity() {
		return webViewActivity;
	}
	
	private WebCookieManager getCookieJar() {
		return cookieJar;
	}
	
	/**
	 * Builds the launch intent that buildErrorBundle attaches. Unlike startAuthActivity, it uses
	 * the start URI as given, without a cid parameter.
	 */
	private static Intent createIntent(Context context,
			Class<? extends Activity> webViewActivity, Uri startUri, Uri redirectUri) {
		final Intent intent = new Intent(context, webViewActivity);
		// The launch extras of startAuthActivity: the start URI, the redirect URI and "EGH".
		intent.putExtra("EGH", true);
		intent.putExtra("GnH", startUri.toString());
		intent.putExtra("jYf", redirectUri.toString());
		return intent;
	}

}
