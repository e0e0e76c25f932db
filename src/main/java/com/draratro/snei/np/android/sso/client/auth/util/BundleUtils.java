package com.draratro.snei.np.android.sso.client.auth.util;

import android.accounts.AccountManager;
import android.os.Bundle;

import lib.sso.android.client.common.base.core.error.ErrorInfo;
import np.sso.android.sdk.internal.core.common.oauth.exception.SsoException;

import com.draratro.snei.np.android.sso.client.auth.SsoResultException;

/**
 * Result and error bundles as the client hands them to its callers.
 */
public class BundleUtils {

    /**
     * A service result without the refresh token ("adh"), which stays inside the client.
     */
    public static Bundle toResult(Bundle result) {
        Bundle out = new Bundle(result);
        out.remove("adh");
        return out;
    }

    /**
     * A failed service result as an error bundle.
     */
    public static Bundle toBundle(Bundle result) {
        Bundle out = toResult(result);
        out.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return out;
    }

    /**
     * A client or service error as an error bundle: "9qz" the internal code, with the
     * AccountManager error code and message. Other exceptions (cancel, bad arguments, refused
     * calls) are thrown on to the future.
     */
    public static Bundle toErrorBundle(Exception error) throws Exception {
        if (error instanceof SsoResultException) {
            return toBundle(((SsoResultException) error).getResult());
        }
        if (!(error instanceof SsoException)) {
            throw error;
        }
        int code = ((SsoException) error).getErrorCode();
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        bundle.putInt("9qz", code);
        bundle.putInt(AccountManager.KEY_ERROR_CODE, ErrorInfo.of(code).getErrorCode());
        bundle.putString(AccountManager.KEY_ERROR_MESSAGE, error.getMessage());
        return bundle;
    }
}
