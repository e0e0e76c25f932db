package lib.shared.sdk.android.sso.core.common.auth.error;

/**
 * A failure of the sign-in session.
 */
public class SessionException extends Exception {
}
