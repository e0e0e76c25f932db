package lib.sso.android.client.common.base.core.error;

import android.accounts.AccountManager;

import app.errors.ErrorCodes;

/**
 * Maps an internal error code to the AccountManager error code reported under "errorCode".
 */
public class ErrorInfo {
    private final int errorCode;
    private boolean recoverable;

    private ErrorInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    public static ErrorInfo of(int code) {
        switch (code) {
            case 0x80110001: // unknown caller
                return new ErrorInfo(AccountManager.ERROR_CODE_BAD_REQUEST);
            case 0x80110006: // malformed request
                return new ErrorInfo(AccountManager.ERROR_CODE_BAD_ARGUMENTS);
            case ErrorCodes.CLOSED_BY_USER:
                return new ErrorInfo(AccountManager.ERROR_CODE_CANCELED);
            default:
                if ((code & 0xFFFF0000) == ErrorCodes.SERVER_ERROR) {
                    // server error responses
                    return new ErrorInfo(AccountManager.ERROR_CODE_BAD_AUTHENTICATION);
                }
                return new ErrorInfo(AccountManager.ERROR_CODE_REMOTE_EXCEPTION);
        }
    }

    /**
     * As of, also telling whether signing in again (interactively) can resolve the error: an
     * interaction was required, or the grant, session or login is no longer valid.
     */
    public static ErrorInfo fromCode(int code) {
        ErrorInfo info = of(code);
        info.recoverable = code == ErrorCodes.USER_INTERACTION_REQUIRED
                || code == ErrorCodes.combine(ErrorCodes.INVALID_RESPONSE, 5)
                || code == ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("invalid_grant"))
                || code == ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("login_required"))
                || code == ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("interaction_required"));
        return info;
    }

    public boolean requiresUserInteraction() {
        return recoverable;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Every error is a failed call.
     */
    public boolean getBooleanResult() {
        return false;
    }
}
