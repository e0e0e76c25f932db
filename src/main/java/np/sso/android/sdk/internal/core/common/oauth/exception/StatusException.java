package np.sso.android.sdk.internal.core.common.oauth.exception;

import app.errors.ErrorCodes;

/**
 * An OAuth error ("error" of a redirect or of a token response). The error type is the error's
 * number in ErrorCodes.OAUTH_ERRORS.
 */
public class StatusException extends AuthException {
    private final int errorType;

    public StatusException(int httpStatus, int errorType, String error, String description, String errorUri) {
        super(ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, errorType),
                String.format("status=%d, error=%s, description=%s %s", httpStatus, error, description, errorUri), null);
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
