package app.model.errors;

/**
 * The SSO service app gave no answer to a call.
 */
public class ErrorResponseException extends ServiceCallException {
    public ErrorResponseException(int errorCode) {
        super(errorCode, null);
    }
}
