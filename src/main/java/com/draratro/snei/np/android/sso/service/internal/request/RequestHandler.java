/*
 * Turns a validated request bundle into a result bundle, calling the OAuth client for token
 * operations and keeping the signed-in account in private shared preferences. handle picks the
 * operation. Every token-producing path ends in signIn, which stores the account and broadcasts
 * changes. Failures from the OAuth client are caught once in handle and turned into error bundles.
 * Client parameters and request options are rebuilt from the bundle on each call, so the handler
 * keeps no per-request state.
 */
package com.draratro.snei.np.android.sso.service.internal.request;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.UserRestrictions;
import app.errors.ErrorCodes;
import app.model.params.SignInParams;
import np.sso.android.sdk.internal.core.common.oauth.client.OAuthClient;
import np.sso.android.sdk.internal.core.common.oauth.client.RequestOptions;
import np.sso.android.sdk.internal.core.common.oauth.exception.SsoException;
import np.sso.android.sdk.internal.core.common.oauth.model.TokenResponse;

import com.draratro.snei.np.android.sso.service.internal.result.ErrorResult;
import com.draratro.snei.np.android.sso.service.internal.result.ResultFactory;

/**
 * Receives requests only after validation has added the caller uid, pid and signature.
 * The operation is "kxl": 1 sign in with a refresh token, 3 user info with an auth code, 4 check
 * account, 5 sign out, 6 server code, 7 authorize. The service keeps one signed-in account (its id
 * and refresh token); changing it is refused while the device policy forbids account changes.
 */
public class RequestHandler {
    /**
     * Broadcast action names get this prefix, and each broadcast reaches only receivers holding
     * PERMISSION.
     */
    private static final String PREFIX = "com.draratro.snei.np.android.sso.service.action.";
    private static final String PERMISSION = "com.draratro.snei.np.android.sso.service.permission.ACCOUNT_BROADCAST";
    // The device policy forbids account changes.
    private static final int ACCOUNT_RESTRICTED = 0x80110009;

    private final Context context;
    /**
     * Written only with the keys "id" and "refreshToken"; an absent "id" means nobody is signed
     * in.
     */
    private final SharedPreferences account;

    public RequestHandler(Context context) {
        this.context = context;
        this.account = context.getSharedPreferences("sso_service_account", Context.MODE_PRIVATE);
    }

	public Bundle handle(final Bundle data) {
        try {
            // An absent "kxl" reads as 0 and falls to the default error, as does 2, which has no
            // case.
            switch (data.getInt("kxl")) {
            case 1:
                return signIn(data, refresh(data, data.getString("adh")));
            case 3:
                return signIn(data, OAuthClient.requestTokenWithCode(data.getString("Pdw"), client(data),
                        request(data), data.getString("3Rc"), null));
            case 4:
                Bundle result = new Bundle();
                result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                result.putString(AccountManager.KEY_AUTHTOKEN, account.getString("id", null));
                return result;
            case 5:
                return signOut();
            case 6:
                // Operation 6 reuses the stored refresh token. With none stored, it sends the
                // caller to the sign-in page without calling the server.
                String refreshToken = account.getString("refreshToken", null);
                if (TextUtils.isEmpty(refreshToken)) {
                    return signInPage(data);
                }
                return signIn(data, refresh(data, refreshToken));
            case 7:
                return signInPage(data);
            default:
                return error(0x80110006, "Unknown operation.");
            }
        } catch (SsoException e) {
            return error(e.getErrorCode(), e.getMessage());
        }
	}

	/**
	 * Requests are answered while the caller waits, so none is left to cancel.
	 */
	public boolean cancel(final Bundle data) {
		return false;
	}

    /**
     * Exchanges a refresh token for new tokens, using the "Pdw" value, the client parameters and
     * the request options from the same bundle.
     */
    private TokenResponse refresh(Bundle data, String refreshToken) throws SsoException {
        return OAuthClient.refreshAccessToken(data.getString("Pdw"), client(data), request(data), refreshToken, null);
    }

    /**
     * The tokens become the service's account unless that is a change the device policy forbids.
     */
    private Bundle signIn(Bundle data, TokenResponse token) {
        String previous = account.getString("id", null);
        // Signing in again to the same account is always allowed. A different account id is
        // checked against the policy, and that includes a first sign-in, where previous is null.
        // For example, with stored id "a" and token id "b" on a restricted device, the error is
        // returned and nothing is written.
        if (!token.accountId.equals(previous) && UserRestrictions.isAccountModificationRestricted(context)) {
            return error(ACCOUNT_RESTRICTED, "Account changes are not allowed on this device.");
        }
        // commit writes synchronously, so the stored account is in place before the broadcast and
        // the reply go out.
        account.edit().putString("id", token.accountId).putString("refreshToken", token.refreshToken).commit();
        // No broadcast is sent when the id is unchanged, as on a refresh for the same account.
        if (previous == null) {
            broadcast("ACCOUNT_ADDED");
        } else if (!previous.equals(token.accountId)) {
            broadcast("ACCOUNT_CHANGED");
        }
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        result.putString(AccountManager.KEY_AUTHTOKEN, token.accessToken);
        result.putString("pl1", token.accountId);
        result.putString("adh", token.refreshToken);
        return result;
    }

    private Bundle signOut() {
        // Sign-out is refused under the policy even when nobody is signed in.
        if (UserRestrictions.isAccountModificationRestricted(context)) {
            return error(ACCOUNT_RESTRICTED, "Account changes are not allowed on this device.");
        }
        // Read before clearing so that ACCOUNT_REMOVED goes out only when an account existed.
        // Signing out twice succeeds both times but broadcasts once.
        boolean signedIn = account.contains("id");
        account.edit().clear().commit();
        if (signedIn) {
            broadcast("ACCOUNT_REMOVED");
        }
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
        return result;
    }

    /**
     * Not signed in: the caller has to show the sign-in page (the intent) to the user.
     */
    private Bundle signInPage(Bundle data) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        result.putInt("9qz", ErrorCodes.USER_INTERACTION_REQUIRED);
        // Opens the authorize URI for response type "code", built from the same client parameters
        // and request options as the token calls.
        result.putParcelable(AccountManager.KEY_INTENT, new Intent(Intent.ACTION_VIEW,
                OAuthClient.buildAuthorizeUri(data.getString("Pdw"), "code", client(data), request(data))));
        return result;
    }

    /**
     * Stores the message under the key that getErrorMessage reads, so toBundle emits it as
     * "errorMessage" next to the code's mapped fields.
     */
    private Bundle error(int code, String message) {
        ErrorResult result = ResultFactory.createResult(context, code);
        result.setValue("xPF", message);
        return result.toBundle();
    }

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(PREFIX + action), PERMISSION);
    }

    /**
     * Built from four request keys; a missing key becomes a null argument.
     */
    private static SignInParams client(Bundle data) {
        return new SignInParams(data.getString("lFo"), data.getString("uRs"), data.getString("nzD"),
                data.getString("RLN"));
    }

    private static RequestOptions request(Bundle data) {
        RequestOptions request = new RequestOptions();
        request.setServiceEntity(data.getString("QVd"));
        request.setDeviceId(data.getString("DRm"));
        return request;
    }
}
