package com.draratro.snei.np.android.sso.client;

/**
 * A flow cannot be used because its installed parts are not in order.
 */
public class DelegateException extends RuntimeException {

    public enum ErrorCode {
        // The service app's package cannot be read.
        MalformedPackage,
        // The service app is installed but its service does not resolve (yet).
        NotActiveAuthenticator
    }

    private final ErrorCode errorCode;

    public DelegateException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
