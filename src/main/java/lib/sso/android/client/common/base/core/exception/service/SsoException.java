package lib.sso.android.client.common.base.core.exception.service;

/**
 * A request the sign-in service refuses, with the error code returned to the caller.
 */
public class SsoException extends Exception {
    private final int errorCode;

    public SsoException(int errorCode) {
        super(String.format("errorCode=0x%08X", errorCode));
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
