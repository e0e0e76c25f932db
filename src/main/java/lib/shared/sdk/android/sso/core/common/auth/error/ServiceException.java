package lib.shared.sdk.android.sso.core.common.auth.error;

/**
 * A failure of the sign-in service.
 */
public class ServiceException extends Exception {
}
