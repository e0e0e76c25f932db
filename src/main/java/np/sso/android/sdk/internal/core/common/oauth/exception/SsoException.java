/*
 * Holds an int error code next to the message and cause of RequestException. The public
 * constructors build the message from the code, while subclasses pass their own text and still
 * keep the code for getErrorCode.
 */
package np.sso.android.sdk.internal.core.common.oauth.exception;

import lib.shared.sdk.android.sso.core.common.auth.error.RequestException;

/**
 * A sign-in client error with its internal error code (see app.errors.ErrorCodes).
 */
public class SsoException extends RequestException {
    private final int errorCode;

    public SsoException(int errorCode) {
        this(errorCode, null);
    }

    public SsoException(int errorCode, Throwable cause) {
        // The code is printed as eight hex digits, so 255 gives "errorCode=0x000000FF" and a
        // negative code shows its 32-bit two's-complement form.
        this(errorCode, String.format("errorCode=0x%08X", errorCode), cause);
    }

    protected SsoException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
