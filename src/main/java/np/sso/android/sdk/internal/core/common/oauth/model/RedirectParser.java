package np.sso.android.sdk.internal.core.common.oauth.model;

import android.net.Uri;

import np.sso.android.sdk.internal.core.common.oauth.client.OAuthClient;
import np.sso.android.sdk.internal.core.common.oauth.exception.ErrorResponseException;
import np.sso.android.sdk.internal.core.common.oauth.exception.InvalidResponseException;
import np.sso.android.sdk.internal.core.common.oauth.exception.RedirectException;
import np.sso.android.sdk.internal.core.common.oauth.exception.StatusException;

/**
 * Reads the redirect that ends an authorize request.
 */
public class RedirectParser {

    public static RedirectResult parse(Uri uri) {
        return new RedirectResult(uri);
    }

    /**
     * The redirect's cid; an error redirect throws: an OAuth authorize error as StatusException,
     * a numbered server error as ErrorResponseException, any other as InvalidResponseException
     * (detail 5 when it asks for a sign-in, else 4).
     */
    public static String extractCid(RedirectResult redirect, int statusCode)
            throws StatusException, ErrorResponseException, InvalidResponseException {
        if (redirect.isError()) {
            try {
                if (redirect.isAuthorizeError()) {
                    throw new StatusException(statusCode, redirect.getErrorType(), redirect.getError(),
                            redirect.getErrorDescription(null), "");
                }
                if (redirect.getServerErrorCode() >= 0) {
                    throw new ErrorResponseException(statusCode, redirect.getError(), redirect.getServerErrorCode());
                }
                throw new InvalidResponseException(statusCode, redirect.getError(),
                        redirect.getErrorDescription(null), OAuthClient.isLoginRequired(redirect.getError()) ? 5 : 4, "");
            } catch (RedirectException e) {
                throw new InvalidResponseException(statusCode, 4, e);
            }
        }
        return redirect.getCid();
    }
}
