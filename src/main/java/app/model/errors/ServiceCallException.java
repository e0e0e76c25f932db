package app.model.errors;

import np.sso.android.sdk.internal.core.common.oauth.exception.SsoException;

/**
 * A call to the SSO service app that could not be made or answered.
 */
public class ServiceCallException extends SsoException {
    // The service could not be bound or called.
    public static final int SERVICE_UNAVAILABLE = 0x80110008;

    public ServiceCallException(int errorCode, Throwable cause) {
        super(errorCode, cause);
    }
}
