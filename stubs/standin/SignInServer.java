// Stand-in for the sign-in (OAuth) server: not the real service. Answers under a base path of a
// LoopbackServer what the sign-in client sends: the authorize page (oauth/authorize: a login form,
// or a redirect with a code or an error), the token endpoint (oauth/token: code and refresh-token
// grants) and sign-out (oauth/signout: back channel by POST or the browser's GET). It issues the
// codes, tokens and web sessions (cookie "sso_token") itself and checks them later: a code is
// exchanged once, sign-out invalidates the account's session, codes and tokens.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class SignInServer implements HttpHandler {
  private final String base;
  private final String baseUrl;
  private final Map<String, String> clients = new HashMap<>();
  private final Map<String, String> users = new HashMap<>();
  // session, code or refresh token -> {account, client, scope}
  private final Map<String, String[]> sessions = new HashMap<>();
  private final Map<String, String[]> codes = new HashMap<>();
  private final Map<String, String[]> tokens = new HashMap<>();

  /** Serves the sign-in paths under base (e.g. "/np") of server. */
  public SignInServer(LoopbackServer server, String base) {
    this.base = base;
    this.baseUrl = server.url(base);
    server.addContext(base + "/oauth/", this);
  }

  public String baseUrl() {
    return baseUrl;
  }

  public synchronized void addClient(String clientId, String secret) {
    clients.put(clientId, secret);
  }

  public synchronized void addUser(String account, String password) {
    users.put(account, password);
  }

  /** The answer of the login form: the form fields for the account. */
  public static String loginForm(String account, String password) {
    return "account=" + enc(account) + "&password=" + enc(password);
  }

  @Override
  public synchronized void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath().substring(base.length());
    Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
    Map<String, String> form = "POST".equals(exchange.getRequestMethod())
        ? parse(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8)) : new HashMap<String, String>();
    String session = cookie(exchange, "sso_token");
    if (path.equals("/oauth/authorize")) {
      authorize(exchange, params, form, session);
    } else if (path.equals("/oauth/token")) {
      token(exchange, form);
    } else if (path.equals("/oauth/signout")) {
      params.putAll(form);
      signOut(exchange, params, session);
    } else {
      LoopbackServer.reply(exchange, 404, new byte[0], "text/plain");
    }
  }

  private void authorize(HttpExchange exchange, Map<String, String> params, Map<String, String> form, String session)
      throws IOException {
    String redirect = params.get("redirect_uri");
    String client = params.get("client_id");
    if (!clients.containsKey(client)) {
      // An unknown client_id is answered by redirecting to the given redirect_uri with
      // error=unauthorized_client; under OAuth 2.0 (RFC 6749) a server must not redirect when the
      // client identifier is missing or invalid, and should tell the user instead.
      redirect(exchange, redirect, "error=unauthorized_client");
      return;
    }
    String account = sessions.containsKey(session) ? sessions.get(session)[0] : null;
    if (form.containsKey("account")) {
      String password = users.get(form.get("account"));
      if (password == null || !password.equals(form.get("password"))) {
        redirect(exchange, redirect, "error=access_denied");
        return;
      }
      account = form.get("account");
      session = UUID.randomUUID().toString();
      sessions.put(session, new String[] {account, null, null});
      exchange.getResponseHeaders().add("Set-Cookie", "sso_token=" + session + "; Path=/");
    }
    if (account == null) {
      if ("none".equals(params.get("prompt"))) {
        redirect(exchange, redirect, "error=login_required");
      } else {
        LoopbackServer.reply(exchange, 200, ("<form method=\"post\"><input name=\"account\"/>"
            + "<input name=\"password\" type=\"password\"/></form>").getBytes(StandardCharsets.UTF_8), "text/html");
      }
      return;
    }
    // A code stays valid until it is exchanged or the account signs out, with no time limit,
    // unlike RFC 6749, where an authorization code must expire shortly after it is issued.
    String code = issue(codes, account, client, params.get("scope"));
    String cid = params.containsKey("cid") ? params.get("cid") : UUID.randomUUID().toString();
    redirect(exchange, redirect, "code=" + enc(code) + "&cid=" + enc(cid));
  }

  private void token(HttpExchange exchange, Map<String, String> form) throws IOException {
    String client = form.get("client_id");
    if (!clients.containsKey(client) || !clients.get(client).equals(form.get("client_secret"))) {
      json(exchange, 401, "{\"error\":\"invalid_client\"}");
      return;
    }
    String[] grant;
    String refreshToken;
    if ("authorization_code".equals(form.get("grant_type"))) {
      // The code grant here does not compare redirect_uri with the one sent to authorize, which
      // RFC 6749 requires when authorize received one.
      grant = codes.remove(form.get("code"));
      refreshToken = grant == null ? null : issue(tokens, grant[0], grant[1], grant[2]);
    } else if ("refresh_token".equals(form.get("grant_type"))) {
      refreshToken = form.get("refresh_token");
      grant = tokens.get(refreshToken);
    } else {
      json(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
      return;
    }
    if (grant == null || !client.equals(grant[1])) {
      json(exchange, 400, "{\"error\":\"invalid_grant\"}");
      return;
    }
    // The access token is not stored, so nothing checks it later, and expires_in is always 3600.
    String accessToken = UUID.randomUUID().toString();
    json(exchange, 200, "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
        + "\"scope\":\"" + grant[2] + "\",\"refresh_token\":\"" + refreshToken + "\",\"account_id\":\"" + grant[0] + "\"}");
  }

  private void signOut(HttpExchange exchange, Map<String, String> params, String session) throws IOException {
    boolean browser = "GET".equals(exchange.getRequestMethod());
    if (!sessions.containsKey(session)) {
      if (browser) {
        redirect(exchange, params.get("redirect_uri"), "error=login_required");
      } else {
        json(exchange, 400, "{\"error\":\"login_required\"}");
      }
      return;
    }
    String account = sessions.get(session)[0];
    for (Map<String, String[]> issued : new Map[] {sessions, codes, tokens}) {
      for (Iterator<String[]> it = issued.values().iterator(); it.hasNext();) {
        if (account.equals(it.next()[0])) {
          it.remove();
        }
      }
    }
    exchange.getResponseHeaders().add("Set-Cookie", "sso_token=; Path=/; Max-Age=0");
    if (browser) {
      redirect(exchange, params.get("redirect_uri"), null);
    } else {
      json(exchange, 200, "{}");
    }
  }

  private static String issue(Map<String, String[]> into, String account, String client, String scope) {
    String value = UUID.randomUUID().toString();
    into.put(value, new String[] {account, client, scope});
    return value;
  }

  private static void redirect(HttpExchange exchange, String redirectUri, String query) throws IOException {
    String location = query == null ? redirectUri : redirectUri + (redirectUri.contains("?") ? "&" : "?") + query;
    exchange.getResponseHeaders().set("Location", location);
    LoopbackServer.reply(exchange, 302, new byte[0], "text/plain");
  }

  private static void json(HttpExchange exchange, int status, String body) throws IOException {
    LoopbackServer.reply(exchange, status, body.getBytes(StandardCharsets.UTF_8), "application/json");
  }

  private static String cookie(HttpExchange exchange, String name) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header != null) {
      for (String pair : header.split(";")) {
        String[] kv = pair.trim().split("=", 2);
        if (kv.length == 2 && kv[0].equals(name)) {
          return kv[1];
        }
      }
    }
    return null;
  }

  private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
    Map<String, String> map = new HashMap<>();
    if (query != null && !query.isEmpty()) {
      for (String pair : query.split("&")) {
        String[] kv = pair.split("=", 2);
        map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
      }
    }
    return map;
  }

  private static String enc(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }
}
