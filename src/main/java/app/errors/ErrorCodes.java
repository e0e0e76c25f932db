package app.errors;

import java.util.Arrays;
import java.util.List;

/**
 * Error codes: a base with the facility in its upper half and the detail in the lower 16 bits.
 */
public class ErrorCodes {
    // An OAuth error; the detail is its number in OAUTH_ERRORS.
    public static final int OAUTH_ERROR = 0x80030000;
    public static final int CANCELED = 0x800F0001;
    // A server answer the protocol does not expect (see InvalidResponseException).
    public static final int INVALID_RESPONSE = 0x80120000;
    // The sign-in server's own numbered errors.
    public static final int SERVER_ERROR = 0x80130000;
    // The user has to sign in, and no activity was given to show the page.
    public static final int USER_INTERACTION_REQUIRED = 0x80F00004;
    public static final int CLOSED_BY_USER = 0x8F0000FF;

    /**
     * The OAuth "error" values, numbered from 1; the first seven are the authorize errors.
     */
    public static final List<String> OAUTH_ERRORS = Arrays.asList(null,
            "invalid_request", "unauthorized_client", "access_denied", "unsupported_response_type",
            "invalid_scope", "server_error", "temporarily_unavailable",
            "invalid_client", "invalid_grant", "unsupported_grant_type", "login_required",
            "interaction_required");

    /**
     * Puts the low 16 bits of code under the base's facility. For example, base 0x80130000 and
     * code 400 give 0x80130190.
     */
    public static int combine(int base, int code) {
        return (base & 0xFFFF0000) | (code & 0xFFFF);
    }

    /**
     * A cancel, the user closing the page, or the user denying access.
     */
    public static boolean isCanceled(int code) {
        return code == CANCELED || code == CLOSED_BY_USER
                || code == combine(OAUTH_ERROR, OAUTH_ERRORS.indexOf("access_denied"));
    }
}
