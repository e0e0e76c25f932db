/*
 * Wraps a redirect Uri and reads its query parameters on each call, with nothing cached.
 * RedirectParser builds it and uses isError, isAuthorizeError, getErrorType and getServerErrorCode
 * to pick which exception to throw. Readers that need a value throw RedirectException instead of
 * returning null, and the caller turns that into an invalid-response error.
 */
package np.sso.android.sdk.internal.core.common.oauth.model;

import android.net.Uri;
import android.text.TextUtils;

import app.errors.ErrorCodes;
import np.sso.android.sdk.internal.core.common.oauth.exception.RedirectException;

/**
 * The parameters of a redirect to the client: code and cid, or an error.
 */
public class RedirectResult {
    private final Uri uri;

    RedirectResult(Uri uri) {
        this.uri = uri;
    }

    public String getCid() {
        return uri.getQueryParameter("cid");
    }

    public boolean isError() {
        return uri.getQueryParameter("error") != null;
    }

    /**
     * One of the OAuth authorize errors.
     */
    public boolean isAuthorizeError() {
        int type = ErrorCodes.OAUTH_ERRORS.indexOf(uri.getQueryParameter("error"));
        // Only positions 1 to 7 of OAUTH_ERRORS count here, so position 0, later positions and an
        // unlisted error all give false.
        return type >= 1 && type <= 7;
    }

    public String getCode() throws RedirectException {
        // A parameter written as "error=" reads as an empty string, not null, so it already counts
        // as an error and blocks the code.
        if (isError()) {
            throw new RedirectException("The redirect carries an error, not a code.");
        }
        return uri.getQueryParameter("code");
    }

    public String getAuthorizationCode() throws RedirectException {
        return getCode();
    }

    public String getError() throws RedirectException {
        String error = uri.getQueryParameter("error");
        // An empty error is refused here even though isError accepts it; in RedirectParser the
        // resulting RedirectException becomes detail 4.
        if (TextUtils.isEmpty(error)) {
            throw new RedirectException("No error in the redirect.");
        }
        return error;
    }

    /**
     * The error's number in ErrorCodes.OAUTH_ERRORS.
     */
    public int getErrorType() throws RedirectException {
        int type = ErrorCodes.OAUTH_ERRORS.indexOf(getError());
        // Unlike isAuthorizeError, any position from 1 upward is accepted, including those past 7.
        if (type < 1) {
            throw new RedirectException("Unknown error: " + getError());
        }
        return type;
    }

    public String getErrorDescription(String defaultValue) {
        String description = uri.getQueryParameter("error_description");
        return description != null ? description : defaultValue;
    }

    /**
     * The server's own error number ("error_code"), or -1.
     */
    int getServerErrorCode() {
        try {
            // Integer.parseInt throws NumberFormatException for null as well, so a missing and a
            // non-numeric "error_code" both give -1, while "12" gives 12.
            return Integer.parseInt(uri.getQueryParameter("error_code"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
