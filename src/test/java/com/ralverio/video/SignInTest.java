/*
 * Runs full sign-in flows of MainApp's sign-in client against a local HTTP sign-in server, with
 * the test acting as both the web page and the browser. Each test starts a future with
 * getAuthToken or removeAccount and plays the page by sending the login form over
 * HttpURLConnection. It then hands the resulting redirect back to the app and waits on the future
 * while idling the main looper. tearDown undoes the system properties, server environment and
 * cookies a test may leave behind.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.errors.ErrorCodes;

import com.draratro.snei.np.android.sso.client.BrowserActivity;
import com.draratro.snei.np.android.sso.client.BrowserRedirectReceiverActivity;
import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoResult;
import com.draratro.snei.np.android.sso.client.auth.store.TokenStore;
import com.draratro.snei.np.android.sso.client.auth.util.ServerSelector;
import com.ralverio.video.landspeeder.SignInWebViewActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.LoopbackServer;
import standin.SignInServer;

/**
 * Sign-in from MainApp's client through the WebView and the browser flows against the loopback
 * sign-in stand-in; the test plays the page and the browser.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * The redirect URI given to the server; the browser test checks that a redirect to it resolves
     * to BrowserRedirectReceiverActivity.
     */
    public static final String REDIRECT = "com.ralverio.video://signin";

    private LoopbackServer loopback;
    private SignInServer server;
    private MainApp app;
    private Activity host;

    /**
     * INTERNET is granted so the client may open connections; the np server address comes from the
     * sso.server.np property, set to this server's base URL.
     */
    @Before
    public void setUp() throws Exception {
        app = (MainApp) RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        loopback = new LoopbackServer();
        server = startServer(loopback, "/np");
        System.setProperty("sso.server.np", server.baseUrl());
        // A bare activity serves as the host that sign-in screens are started from; awaitStarted
        // reads what it started.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("sso.server.np");
        System.clearProperty("sso.server.e1-np");
        // Resets the environment to np in case a test moved the selector away from it.
        ServerSelector.getInstance().setEnvironment("np");
        CookieManager.getInstance().removeAllCookie();
        loopback.close();
    }

    /**
     * Registers client with secret and two users, user1/pw1 and user2/pw2, on a server mounted
     * under the given base path.
     */
    public static SignInServer startServer(LoopbackServer loopback, String base) {
        SignInServer server = new SignInServer(loopback, base);
        server.addClient("client", "secret");
        server.addUser("user1", "pw1");
        server.addUser("user2", "pw2");
        return server;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, idling the main looper each round so results
     * posted to it can complete the future. getResult then waits at most one second and throws
     * OperationCanceledException for a cancelled request.
     */
    public static <T> T await(AccountManagerFuture<T> future) throws Exception {
        for (int i = 0; i < 1000 && !future.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return future.getResult(1, TimeUnit.SECONDS);
    }

    /**
     * Returns the first activity started from the given one, idling and sleeping up to 500 times,
     * about five seconds, before failing.
     */
    static Intent awaitStarted(Activity from) throws Exception {
        for (int i = 0; i < 500; i++) {
            Intent started = shadowOf(from).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    /** The page or browser: GET url (POST the form when given), redirects not followed. */
    public static HttpURLConnection http(String url, String cookie, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed, so a 302's Location, which carries the sign-in redirect, can
        // be read.
        connection.setInstanceFollowRedirects(false);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Reading the response code sends the request; the open connection is returned for its
        // headers.
        connection.getResponseCode();
        return connection;
    }

    /** Signs in on the page at url; returns the redirect, keeping the session cookie in cookie[0]. */
    public static String signInOnPage(String url, String account, String password, String[] cookie) throws Exception {
        // The GET must return the form page with 200 before the login form is posted; a correct
        // login answers 302.
        assertEquals(200, http(url, null, null).getResponseCode());
        HttpURLConnection login = http(url, null, SignInServer.loginForm(account, password));
        assertEquals(302, login.getResponseCode());
        // Keeps only the part before the first semicolon, so name=value; Path=/ becomes
        // name=value, fit for a Cookie header.
        cookie[0] = login.getHeaderField("Set-Cookie").split(";")[0];
        return login.getHeaderField("Location");
    }

    private AccountManagerFuture<Bundle> webViewSignIn(SsoResult client, String clientId) throws Exception {
        // Passes host as the activity, so the client can open its sign-in page from it; calls with
        // null in its place start nothing.
        return client.getAuthToken(false, host, clientId, "secret", "scope", REDIRECT, "entity", null, null, null);
    }

    /**
     * The first screen the host starts must be the sign-in page; it is built from that intent so
     * its web view loads the start URL.
     */
    private ActivityController<SignInWebViewActivity> page() throws Exception {
        Intent started = awaitStarted(host);
        assertEquals(SignInWebViewActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SignInWebViewActivity.class, started).setup();
    }

    /** Signs in as user1 on page, keeping the session cookie in the web view's cookies, and follows the redirect. */
    private void signInOn(SignInWebViewActivity page) throws Exception {
        String[] cookie = new String[1];
        String redirect = signInOnPage(shadowOf(webView(page)).getLastLoadedUrl(), "user1", "pw1", cookie);
        // Putting the session cookie in CookieManager for the server makes it the web view's
        // cookie, which sign-out is later expected to clear.
        CookieManager.getInstance().setCookie(server.baseUrl(), cookie[0]);
        // The redirect handed to the page's WebViewClient must be intercepted, and doing so
        // finishes the page.
        assertTrue(webClient(page).shouldOverrideUrlLoading(webView(page), redirect));
        assertTrue(page.isFinishing());
    }

    private static WebView webView(Activity page) {
        return page.findViewById(R.id.webView);
    }

    private static WebViewClient webClient(Activity page) {
        return shadowOf(webView(page)).getWebViewClient();
    }

    @Test
    public void signInThroughTheWebViewThenByRefreshTokenThenSignOut() throws Exception {
        SsoResult client = app.getSsoClient(ServiceInfo.INAPP_WEBVIEW, false);
        AccountManagerFuture<Bundle> signIn = webViewSignIn(client, "client");
        SignInWebViewActivity page = page().get();
        String start = shadowOf(webView(page)).getLastLoadedUrl();
        // The page's first load is the server's authorize endpoint with a query string.
        assertTrue(start, start.startsWith(server.baseUrl() + "/oauth/authorize?"));
        String[] cookie = new String[1];
        String redirect = signInOnPage(start, "user1", "pw1", cookie);
        CookieManager.getInstance().setCookie(server.baseUrl(), cookie[0]);
        assertTrue(webClient(page).shouldOverrideUrlLoading(webView(page), redirect));
        assertTrue(page.isFinishing());

        Bundle first = await(signIn);
        // A successful result carries true, the account id user1 under pl1, and a token.
        assertTrue(first.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("user1", first.getString("pl1"));
        assertNotNull(first.getString(AccountManager.KEY_AUTHTOKEN));

        // Signed in by the stored refresh token, with no screen.
        Bundle second = await(client.getAuthToken(false, null, "client", "secret", "scope", REDIRECT, "entity",
                null, null, null));
        // The same account with a different token shows that a new token was issued rather than
        // the first one reused.
        assertEquals("user1", second.getString("pl1"));
        assertFalse(first.getString(AccountManager.KEY_AUTHTOKEN).equals(second.getString(AccountManager.KEY_AUTHTOKEN)));
        assertNull(shadowOf(host).getNextStartedActivity());

        // Sign-out clears the web view's cookie for the server and the stored np account id.
        assertTrue(await(client.removeAccount(null, "client", REDIRECT, null, null)));
        assertNull(CookieManager.getInstance().getCookie(server.baseUrl()));
        assertNull(new TokenStore(app, ServiceInfo.INAPP_WEBVIEW).getAccountId("np"));
        // The session end reached MainApp's callback, which released the client.
        assertNotSame(client, app.getSsoClient(ServiceInfo.INAPP_WEBVIEW, false));
        // The stand-in ended the web session: the cookie no longer signs in.
        assertTrue(http(start + "&prompt=none", cookie[0], null).getHeaderField("Location").endsWith("error=login_required"));
    }

    @Test
    public void afterASignOutElsewhereThePageOpensAgain() throws Exception {
        SsoResult client = app.getSsoClient(ServiceInfo.INAPP_WEBVIEW, false);
        AccountManagerFuture<Bundle> signIn = webViewSignIn(client, "client");
        signInOn(page().get());
        assertTrue(await(signIn).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // The server ends the session: the stored refresh token and the web view's cookie are refused.
        String cookie = CookieManager.getInstance().getCookie(server.baseUrl());
        // Signing out at the server with the web view's cookie and client_id=client ends the
        // session there.
        assertEquals(200, http(server.baseUrl() + "/oauth/signout", cookie, "client_id=client").getResponseCode());

        // A new request must then open the page again, since page() waits for it and fails if
        // nothing starts.
        signIn = webViewSignIn(client, "client");
        signInOn(page().get());
        assertEquals("user1", await(signIn).getString("pl1"));
    }

    @Test
    public void theRetryIntentOfTheErrorSignsIn() throws Exception {
        SsoResult client = app.getSsoClient(ServiceInfo.INAPP_WEBVIEW, false);
        // With no activity and nothing stored, the request fails and returns a retry intent under
        // intent.
        Bundle error = await(client.getAuthToken(false, null, "client", "secret", "scope", REDIRECT, "entity",
                null, null, null));
        assertFalse(error.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        Intent retry = error.getParcelable("intent");
        // The retry intent opens the sign-in page directly; signing in there stores tokens, so the
        // next host-less request succeeds.
        signInOn(Robolectric.buildActivity(SignInWebViewActivity.class, retry).setup().get());

        Bundle result = await(client.getAuthToken(false, null, "client", "secret", "scope", REDIRECT, "entity",
                null, null, null));
        assertEquals("user1", result.getString("pl1"));
    }

    @Test
    public void leavingThePageCancelsAndAnErrorRedirectFails() throws Exception {
        SsoResult client = app.getSsoClient(ServiceInfo.INAPP_WEBVIEW, false);
        AccountManagerFuture<Bundle> signIn = webViewSignIn(client, "client");
        ActivityController<SignInWebViewActivity> page = page();
        // A link off the sign-in pages opens outside.
        assertTrue(webClient(page.get()).shouldOverrideUrlLoading(webView(page.get()), "https://help.example/"));
        // The off-site link is intercepted and opened as a view intent with that URI.
        assertEquals(Uri.parse("https://help.example/"), shadowOf(page.get()).getNextStartedActivity().getData());
        page.get().onBackPressed();
        // Going back and destroying the page cancels the pending request.
        page.destroy();
        try {
            await(signIn);
            // fail throws AssertionError, which the catch does not take, so only a cancellation
            // passes.
            fail();
        } catch (OperationCanceledException expected) {
        }

        // A client the server does not know: the page redirects with an error.
        signIn = webViewSignIn(client, "unknown");
        SignInWebViewActivity errorPage = page().get();
        HttpURLConnection answer = http(shadowOf(webView(errorPage)).getLastLoadedUrl(), null, null);
        // The error redirect is handed to the page in the same way a successful one would be.
        assertTrue(webClient(errorPage).shouldOverrideUrlLoading(webView(errorPage), answer.getHeaderField("Location")));
        Bundle result = await(signIn);
        assertFalse(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        // The error code is ErrorCodes.combine of OAUTH_ERROR and the position of
        // unauthorized_client in OAUTH_ERRORS, read under 9qz.
        assertEquals(ErrorCodes.combine(ErrorCodes.OAUTH_ERROR, ErrorCodes.OAUTH_ERRORS.indexOf("unauthorized_client")),
                result.getInt("9qz"));
    }

    @Test
    public void signInThroughTheBrowserThenTheServerSwitchSignsOut() throws Exception {
        SignInServer other = startServer(loopback, "/e1");
        // A second server under /e1 becomes the address of environment e1-np.
        System.setProperty("sso.server.e1-np", other.baseUrl());
        SsoResult client = app.getSsoClient(ServiceInfo.WEB_BROWSER, false);
        AccountManagerFuture<Bundle> signIn = client.getAuthToken(false, host, "client", "secret", "scope", REDIRECT,
                "entity", null, null, null);
        Intent started = awaitStarted(host);
        assertEquals(BrowserActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<BrowserActivity> waiting = Robolectric.buildActivity(BrowserActivity.class, started).setup();
        // BrowserActivity waits after starting a view intent whose data is the sign-in URL for the
        // browser.
        Intent browser = shadowOf(waiting.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        String redirect = signInOnPage(browser.getDataString(), "user2", "pw2", new String[1]);
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The redirect, sent as a browsable view intent, must resolve through the manifest to
        // BrowserRedirectReceiverActivity.
        assertEquals(BrowserRedirectReceiverActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity receiver = Robolectric.buildActivity(BrowserRedirectReceiverActivity.class, view).create().get();
        // The receiver is only created; the intent it starts is delivered to the waiting
        // BrowserActivity as a new intent, which completes the request.
        waiting.newIntent(shadowOf(receiver).getNextStartedActivity());

        Bundle result = await(signIn);
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("user2", result.getString("pl1"));
        // The browser flow keeps its own store, which now holds user2 for np.
        assertEquals("user2", new TokenStore(app, ServiceInfo.WEB_BROWSER).getAccountId("np"));

        assertTrue(client.isSupported("e1-np"));
        // After e1-np is reported as supported, polls up to 200 times for MainApp to hand out a
        // different client.
        for (int i = 0; i < 200 && app.getSsoClient(ServiceInfo.WEB_BROWSER, false) == client; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotSame(client, app.getSsoClient(ServiceInfo.WEB_BROWSER, false));
        // Once the client is replaced, the np account id is gone, so the user was signed out.
        assertNull(new TokenStore(app, ServiceInfo.WEB_BROWSER).getAccountId("np"));
    }
}
