package np.sso.android.sdk.internal.core.common.oauth.exception;

import app.errors.ErrorCodes;

/**
 * A server answer that is not what the protocol expects. detail: 1 no or wrong code / cid,
 * 3 no answer (network), 4 an error redirect, 5 an error redirect asking for a sign-in.
 */
public class InvalidResponseException extends AuthException {
    public InvalidResponseException(int httpStatus, int detail) {
        this(httpStatus, detail, (Throwable) null);
    }

    public InvalidResponseException(int httpStatus, int detail, Throwable cause) {
        super(ErrorCodes.combine(ErrorCodes.INVALID_RESPONSE, detail), "status=" + httpStatus, cause);
    }

    public InvalidResponseException(int httpStatus, int detail, String message) {
        super(ErrorCodes.combine(ErrorCodes.INVALID_RESPONSE, detail), "status=" + httpStatus + " " + message, null);
    }

    public InvalidResponseException(int httpStatus, String error, String description, int detail, String message) {
        super(ErrorCodes.combine(ErrorCodes.INVALID_RESPONSE, detail),
                String.format("status=%d, error=%s, description=%s %s", httpStatus, error, description, message), null);
    }
}
