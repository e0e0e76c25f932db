package np.sso.android.sdk.internal.core.common.oauth.exception;

/**
 * A redirect field that cannot be read.
 */
public class RedirectException extends Exception {
    public RedirectException(String message) {
        super(message);
    }
}
