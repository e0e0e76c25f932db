/*
 * Builds the sign-in server's URIs and makes the back-channel HTTP calls to it. Every connection
 * comes from open, which turns off automatic redirects so that requestCodeWithCookies can read the
 * 3xx Location itself. Form posts go through post, which URL-encodes the form and turns answers
 * other than 2xx into exceptions. requestParams supplies the parameters shared by the URIs and
 * forms, and tokenForm adds the client credentials for token calls. The cid kept on RequestOptions
 * is checked and stored by requestCodeWithCookies, and the token exchange that follows in
 * requestTokenWithSsoToken then sends it.
 */
package np.sso.android.sdk.internal.core.common.oauth.client;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.HexUtil;
import app.errors.ErrorCodes;
import app.model.params.SignInParams;
import np.sso.android.sdk.internal.core.common.oauth.exception.AuthException;
import np.sso.android.sdk.internal.core.common.oauth.exception.InvalidResponseException;
import np.sso.android.sdk.internal.core.common.oauth.exception.RedirectException;
import np.sso.android.sdk.internal.core.common.oauth.exception.SsoException;
import np.sso.android.sdk.internal.core.common.oauth.exception.StatusException;
import np.sso.android.sdk.internal.core.common.oauth.model.RedirectParser;
import np.sso.android.sdk.internal.core.common.oauth.model.RedirectResult;
import np.sso.android.sdk.internal.core.common.oauth.model.TokenResponse;

import com.draratro.snei.np.android.sso.client.auth.util.ServerSelector;

import net.jalvovia.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The OAuth calls to the sign-in server of an environment (base URL from ServerSelector):
 * the authorize page (oauth/authorize), the token endpoint (oauth/token), sign-out
 * (oauth/signout). The web session's SSO token travels in the cookie "sso_token".
 */
public class OAuthClient {
    /**
     * The same name is used both to find the token in a Cookie header and to build a header from a
     * bare token.
     */
    private static final String SSO_COOKIE = "sso_token";

    /**
     * Every other URI here is built on this per-environment base from ServerSelector.
     */
    public static Uri getAuthServerUri(String environment) {
        return Uri.parse(ServerSelector.getInstance().resolve(environment));
    }

    /**
     * appendPath adds "account" as one encoded segment, while the paths below use
     * appendEncodedPath so their slash splits them into two segments.
     */
    public static Uri getAccountServerUri(String environment) {
        return getAuthServerUri(environment).buildUpon().appendPath("account").build();
    }

    public static Uri getSignOutUri(String environment) {
        return getAuthServerUri(environment).buildUpon().appendEncodedPath("oauth/signout").build();
    }

    /**
     * The fixed parameters come first, then requestParams in insertion order. String.valueOf turns
     * a null redirect URI into the text "null" rather than failing.
     */
    public static Uri buildAuthorizeUri(String environment, String responseType, SignInParams client,
            RequestOptions request) {
        Uri.Builder builder = getAuthServerUri(environment).buildUpon().appendEncodedPath("oauth/authorize")
                .appendQueryParameter("response_type", responseType)
                .appendQueryParameter("client_id", client.getClientId())
                .appendQueryParameter("redirect_uri", String.valueOf(client.getRedirectUri()))
                .appendQueryParameter("scope", client.getScope());
        // appendQueryParameter adds a pair rather than replacing one, so an extra key such as
        // scope would appear twice in the query.
        for (Map.Entry<String, String> e : requestParams(request).entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    public static Uri buildLoginUri(String environment, String responseType, SignInParams client,
            RequestOptions request) {
        // This is the same authorize URI with prompt=login appended as its last parameter.
        return buildAuthorizeUri(environment, responseType, client, request).buildUpon()
                .appendQueryParameter("prompt", "login").build();
    }

    public static Uri buildExternalAuthorizeUri(String environment, String responseType, SignInParams client,
            RequestOptions request) {
        return buildAuthorizeUri(environment, responseType, client, request).buildUpon()
                .appendQueryParameter("display", "page").build();
    }

    /**
     * The sign-out URI carries only client_id, redirect_uri and the shared request parameters,
     * with no response_type or scope.
     */
    public static Uri buildSignOutUri(String environment, SignInParams client, RequestOptions request) {
        Uri.Builder builder = getSignOutUri(environment).buildUpon()
                .appendQueryParameter("client_id", client.getClientId())
                .appendQueryParameter("redirect_uri", String.valueOf(client.getRedirectUri()));
        for (Map.Entry<String, String> e : requestParams(request).entrySet()) {
            builder.appendQueryParameter(e.getKey(), e.getValue());
        }
        return builder.build();
    }

    /**
     * The value of the SSO cookie in a Cookie header, or null.
     */
    public static String extractSsoToken(String cookies) {
        // A null or empty header gives null without parsing.
        if (TextUtils.isEmpty(cookies)) {
            return null;
        }
        // The limit of 2 on split keeps any '=' inside the value, and the name match is exact and
        // case-sensitive. For example, "a=1; sso_token=x=y" gives "x=y", and a piece without '='
        // is skipped.
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && SSO_COOKIE.equals(pair[0])) {
                return pair[1];
            }
        }
        return null;
    }

    /**
     * Asks the authorize endpoint for a code without a page (prompt=none), with the web session's
     * cookies; the answer is the redirect to the client.
     */
    public static String requestCodeWithCookies(String environment, SignInParams client, RequestOptions request,
            String cookies, SSLSocketFactory ssf) throws AuthException {
        // prompt=none asks for no page. A cid the caller already holds is appended after it.
        Uri uri = buildAuthorizeUri(environment, "code", client, request).buildUpon()
                .appendQueryParameter("prompt", "none").build();
        if (!TextUtils.isEmpty(request.getCid())) {
            uri = uri.buildUpon().appendQueryParameter("cid", request.getCid()).build();
        }
        // status stays 0 when the connection fails before any answer, so those failures report
        // status 0.
        int status = 0;
        try {
            HttpURLConnection connection = open(uri, cookies, ssf);
            try {
                status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                // Because open turns off redirects, a good answer is the 3xx itself with a
                // Location header. A 200 login page, for example, fails here with kind 1.
                if (status / 100 != 3 || location == null) {
                    throw new InvalidResponseException(status, 1);
                }
                RedirectResult redirect = RedirectParser.parse(Uri.parse(location));
                String cid = RedirectParser.extractCid(redirect, status);
                // The cid from the redirect must match only when the caller already had one.
                // Otherwise whatever the redirect carries is adopted and stored on request.
                if (!TextUtils.isEmpty(request.getCid()) && !request.getCid().equals(cid)) {
                    throw new InvalidResponseException(status, 1);
                }
                request.setCid(cid);
                String code = redirect.getCode();
                if (TextUtils.isEmpty(code)) {
                    throw new InvalidResponseException(status, 1);
                }
                return code;
            } finally {
                // The connection is disconnected on every path, including the throws above.
                connection.disconnect();
            }
        } catch (IOException e) {
            // I/O failures map to kind 3, and redirect parse failures map to kind 1.
            throw new InvalidResponseException(status, 3, e);
        } catch (RedirectException e) {
            throw new InvalidResponseException(status, 1, e);
        } catch (AuthException e) {
            throw e;
        } catch (SsoException e) {
            // a numbered server error in the redirect
            throw new AuthException(e.getErrorCode(), e.getMessage(), e);
        }
    }

    public static TokenResponse requestTokenWithCode(String environment, SignInParams client, RequestOptions request,
            String code, SSLSocketFactory ssf) throws AuthException {
        // tokenForm supplies the shared and client fields. The code and the same redirect_uri sent
        // to the authorize endpoint are added last.
        Map<String, String> form = tokenForm(client, request, "authorization_code");
        form.put("code", code);
        form.put("redirect_uri", String.valueOf(client.getRedirectUri()));
        return requestToken(environment, form, ssf);
    }

    public static TokenResponse refreshAccessToken(String environment, SignInParams client, RequestOptions request,
            String refreshToken, SSLSocketFactory ssf) throws AuthException {
        Map<String, String> form = tokenForm(client, request, "refresh_token");
        form.put("refresh_token", refreshToken);
        return requestToken(environment, form, ssf);
    }

    /**
     * A code for the SSO token's web session, exchanged for tokens.
     */
    public static TokenResponse requestTokenWithSsoToken(String environment, SignInParams client,
            RequestOptions request, String ssoToken, SSLSocketFactory ssf) throws AuthException {
        // The Cookie header holds only "sso_token=<token>". The cid that the code request stores
        // on request is then sent by tokenForm in the exchange.
        String code = requestCodeWithCookies(environment, client, request, SSO_COOKIE + "=" + ssoToken, ssf);
        return requestTokenWithCode(environment, client, request, code, ssf);
    }

    /**
     * Ends the web session of the cookies (back channel). True when the server confirms.
     */
    public static boolean signOut(String environment, SignInParams client, String cookies, RequestOptions request,
            SSLSocketFactory ssf) throws AuthException {
        // post returns a map for any 2xx and throws for other answers, so a refusal surfaces as an
        // exception rather than as false.
        Map<String, String> form = requestParams(request);
        form.put("client_id", client.getClientId());
        form.put("redirect_uri", String.valueOf(client.getRedirectUri()));
        return post(getSignOutUri(environment), form, cookies, ssf) != null;
    }

    /**
     * The account id comes with the tokens; the account name is its SHA-256 within the
     * environment, in hex.
     */
    public static IdentityInfo parseIdentity(String environment, TokenResponse token)
            throws NoSuchAlgorithmException, InvalidResponseException {
        // A null token or a token without an account id is reported as a 200 with kind 1.
        if (token == null || TextUtils.isEmpty(token.accountId)) {
            throw new InvalidResponseException(200, 1);
        }
        // The hash input is "environment:accountId", so the same account gives a different name in
        // each environment. For example, environment envA and account 42 hash "envA:42".
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((environment + ":" + token.accountId).getBytes(StandardCharsets.UTF_8));
        // IdentityInfo uses the account id as the online id as well.
        return new IdentityInfo(token.accountId, HexUtil.toHex(digest));
    }

    /**
     * The server no longer knows the session or grant: it has to be signed in again.
     */
    public static boolean isInvalidSession(Exception error) {
        // Only SsoException error codes are checked, so any other exception type gives false.
        if (!(error instanceof SsoException)) {
            return false;
        }
        int code = ((SsoException) error).getErrorCode();
        // Only invalid_grant and login_required count here. interaction_required does not.
        return code == ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("invalid_grant"))
                || code == ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("login_required"));
    }

    /**
     * The match is exact and case-sensitive, and a null error gives false.
     */
    public static boolean isLoginRequired(String error) {
        return "login_required".equals(error);
    }

    private static Map<String, String> requestParams(RequestOptions request) {
        // A LinkedHashMap keeps the order in which keys are put, which fixes the order in the
        // query or the form body. Bundle extras replace same-named common params, and
        // service_entity and device_id replace both.
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (request.getCommonParams() != null) {
            params.putAll(request.getCommonParams());
        }
        Bundle extra = request.getParameters();
        if (extra != null) {
            for (String key : extra.keySet()) {
                // String.valueOf turns a null Bundle value into "null" and any other object into
                // its toString.
                params.put(key, String.valueOf(extra.get(key)));
            }
        }
        if (!TextUtils.isEmpty(request.getServiceEntity())) {
            params.put("service_entity", request.getServiceEntity());
        }
        if (!TextUtils.isEmpty(request.getDeviceId())) {
            params.put("device_id", request.getDeviceId());
        }
        return params;
    }

    private static Map<String, String> tokenForm(SignInParams client, RequestOptions request, String grantType) {
        // These fields are put after requestParams, so they override a request parameter of the
        // same name. A null client_secret or scope stays in the map but is skipped by post.
        Map<String, String> form = requestParams(request);
        form.put("grant_type", grantType);
        form.put("client_id", client.getClientId());
        form.put("client_secret", client.getClientSecret());
        form.put("scope", client.getScope());
        if (!TextUtils.isEmpty(request.getCid())) {
            form.put("cid", request.getCid());
        }
        return form;
    }

    private static TokenResponse requestToken(String environment, Map<String, String> form, SSLSocketFactory ssf)
            throws AuthException {
        // The token endpoint is posted to without cookies.
        Uri uri = getAuthServerUri(environment).buildUpon().appendEncodedPath("oauth/token").build();
        JSONObject json = post(uri, form, null, ssf);
        // A 2xx answer without access_token is reported as a 200 with kind 1, whatever the actual
        // 2xx status was.
        if (json == null || TextUtils.isEmpty(json.optString("access_token"))) {
            throw new InvalidResponseException(200, 1);
        }
        // scope, refresh_token and account_id are null when absent, token_type is "" and
        // expires_in is 0.
        return new TokenResponse(json.optString("access_token"), json.optString("token_type"),
                json.optLong("expires_in"), json.optString("scope", null), json.optString("refresh_token", null),
                json.optString("account_id", null));
    }

    /**
     * The JSON answer of a 2xx (an empty object for no body); an OAuth error answer throws
     * StatusException, any other failure InvalidResponseException.
     */
    private static JSONObject post(Uri uri, Map<String, String> form, String cookies, SSLSocketFactory ssf)
            throws AuthException {
        int status = 0;
        try {
            HttpURLConnection connection = open(uri, cookies, ssf);
            try {
                StringBuilder body = new StringBuilder();
                for (Map.Entry<String, String> e : form.entrySet()) {
                    // A null value drops the whole pair, key included. For example, {a=x y,
                    // b=null, c=1} encodes as "a=x+y&c=1".
                    if (e.getValue() == null) {
                        continue;
                    }
                    if (body.length() > 0) {
                        body.append('&');
                    }
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
                // doOutput and the method must be set before getOutputStream, which connects and
                // sends the request headers.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                // The body is closed before the status is read, so the whole request has been
                // written first.
                out.close();
                status = connection.getResponseCode();
                // Statuses below 400 read the input stream and 4xx or 5xx read the error stream. A
                // missing error stream counts as an empty body.
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String text = in == null ? "" : HttpUtils.readText(in, "UTF-8");
                // An empty or blank body becomes an empty object. A body that is not JSON throws
                // JSONException, which maps to kind 1.
                JSONObject json = text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
                // Since redirects are off, a 3xx is not treated as success and goes on to the
                // error mapping below.
                if (status / 100 == 2) {
                    return json;
                }
                String error = json.optString("error");
                // An error string found at index 1 or later is a known OAuth error. An error that
                // is missing, unknown (-1) or at index 0 becomes InvalidResponseException with
                // kind 4.
                int type = ErrorCodes.OAUTH_ERRORS.indexOf(error);
                if (type >= 1) {
                    throw new StatusException(status, type, error, json.optString("error_description"), "");
                }
                throw new InvalidResponseException(status, error, json.optString("error_description"), 4, "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new InvalidResponseException(status, 3, e);
        } catch (JSONException e) {
            throw new InvalidResponseException(status, 1, e);
        }
    }

    private static HttpURLConnection open(Uri uri, String cookies, SSLSocketFactory ssf) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        // The given socket factory is set only on HTTPS connections and only when it is not null;
        // otherwise the connection keeps its default.
        if (connection instanceof HttpsURLConnection && ssf != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(ssf);
        }
        // Redirects are not followed, so callers see the 3xx answer and its Location themselves.
        connection.setInstanceFollowRedirects(false);
        // Connecting and reading each time out after 30 seconds.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        // The Cookie header is set only for a non-empty value. The connection is returned
        // unconnected, so callers can still set the method and body.
        if (!TextUtils.isEmpty(cookies)) {
            connection.setRequestProperty("Cookie", cookies);
        }
        return connection;
    }
}
