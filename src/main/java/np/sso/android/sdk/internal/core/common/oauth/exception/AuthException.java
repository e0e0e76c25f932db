package np.sso.android.sdk.internal.core.common.oauth.exception;

/**
 * A failed exchange with the sign-in server (token, code or sign-out request).
 */
public class AuthException extends ServerException {
    public AuthException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
