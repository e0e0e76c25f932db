/*
 * Holds the token endpoint's answer in public final fields, each set once by the constructor and
 * read directly by callers.
 */
package np.sso.android.sdk.internal.core.common.oauth.model;

/**
 * The token endpoint's answer.
 */
public class TokenResponse {
    public final String accessToken;
    public final String tokenType;
    public final long expiresIn;
    public final String scope;
    public final String refreshToken;
    public final String accountId;

    public TokenResponse(String accessToken, String tokenType, long expiresIn, String scope,
            String refreshToken, String accountId) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        // expiresIn is stored as given, with no unit conversion, range check or link to a clock.
        this.expiresIn = expiresIn;
        this.scope = scope;
        this.refreshToken = refreshToken;
        this.accountId = accountId;
    }
}
