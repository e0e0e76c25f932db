package np.sso.android.sdk.internal.core.common.oauth.exception;

/**
 * An error the sign-in server reported, or an answer from it that could not be used.
 */
public class ServerException extends SsoException {
    protected ServerException(int errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }
}
