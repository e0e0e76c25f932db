package app.model.params;

import android.net.Uri;
import android.text.TextUtils;

/**
 * The calling client's OAuth registration: client id and secret, redirect URI and scope.
 */
public class SignInParams {
    private final String clientId;
    private final String clientSecret;
    private final String redirectUri;
    private final String scope;

    public SignInParams(String clientId, String clientSecret, String redirectUri, String scope) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.redirectUri = redirectUri;
        this.scope = scope;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public Uri getRedirectUri() {
        return redirectUri == null ? null : Uri.parse(redirectUri);
    }

    public String getScope() {
        return scope;
    }

    /**
     * An authorization code needs the client id, redirect URI and scope.
     */
    public boolean canRequestCode() {
        return !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(redirectUri) && !TextUtils.isEmpty(scope);
    }

    /**
     * A token also needs the client secret.
     */
    public boolean canRequestToken() {
        return canRequestCode() && !TextUtils.isEmpty(clientSecret);
    }
}
