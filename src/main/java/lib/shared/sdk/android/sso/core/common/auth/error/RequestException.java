package lib.shared.sdk.android.sso.core.common.auth.error;

/**
 * A sign-in request that fails before or while it runs.
 */
public class RequestException extends Exception {
    public RequestException(String message, Throwable cause) {
        super(message, cause);
    }
}
