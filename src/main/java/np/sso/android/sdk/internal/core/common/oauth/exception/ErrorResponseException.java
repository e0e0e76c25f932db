package np.sso.android.sdk.internal.core.common.oauth.exception;

import app.errors.ErrorCodes;

/**
 * The server's own numbered error, in a redirect's "error_code".
 */
public class ErrorResponseException extends ServerException {
    public ErrorResponseException(int statusCode, String error, int serverCode) {
        super(ErrorCodes.combine(ErrorCodes.SERVER_ERROR, serverCode),
                String.format("status=%d, error=%s, code=%d", statusCode, error, serverCode), null);
    }
}
