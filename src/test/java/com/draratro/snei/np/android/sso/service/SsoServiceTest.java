/*
 * Runs SsoService against a loopback sign-in server in two ways. One goes through MainApp's
 * client, which binds to a faked install of the service app; the other calls the service's
 * RequestHandler directly. setUp starts the server and points the "sso.server.np" property at it
 * before the service is created, and tearDown undoes both and resets the global
 * ServiceDescriptors. Refresh tokens come from a real authorization-code exchange with the server.
 * request builds the handler's input bundles, and lastBroadcast reads the account actions the
 * handler sends.
 */
package com.draratro.snei.np.android.sso.service;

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
import android.accounts.AuthenticatorException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.UserManager;

import app.common.SignatureHasher;

import com.draratro.snei.np.android.sso.client.ServiceInfo;
import com.draratro.snei.np.android.sso.client.SsoResult;
import com.draratro.snei.np.android.sso.client.SsoServiceDescriptor;
import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;
import com.draratro.snei.np.android.sso.service.internal.request.RequestHandler;
import com.draratro.snei.np.android.sso.share.service.ISsoService;
import com.ralverio.video.MainApp;
import com.ralverio.video.SignInTest;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.LoopbackServer;
import standin.SignInServer;

/**
 * The sign-in service: the client's service flow from MainApp reaching the repo's SsoService, and
 * the service's request handler behind the caller check, against the loopback sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoServiceTest {
    private static final String SERVICE_APP = "com.draratro.snei.np.android.sso.service.app";
    /**
     * Account broadcasts are this prefix followed by ACCOUNT_ADDED, ACCOUNT_CHANGED or
     * ACCOUNT_REMOVED.
     */
    private static final String PREFIX = "com.draratro.snei.np.android.sso.service.action.";

    private MainApp app;
    private LoopbackServer loopback;
    private SignInServer server;
    private SsoService service;

    @Before
    public void setUp() throws Exception {
        app = (MainApp) RuntimeEnvironment.getApplication();
        // Granted so that code checking for the INTERNET permission finds it under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        loopback = new LoopbackServer();
        server = SignInTest.startServer(loopback, "/np");
        // Points the property at the loopback server before setupService creates the service and
        // its handler.
        System.setProperty("sso.server.np", server.baseUrl());
        service = Robolectric.setupService(SsoService.class);
    }

    @After
    public void tearDown() {
        System.clearProperty("sso.server.np");
        // Clears the global ServiceDescriptors so that nothing set during one test carries into
        // the next.
        ServiceDescriptors.set(null);
        loopback.close();
    }

    /** The service app installed, signed with a certificate MainApp's service config is set to trust. */
    private void installServiceApp(IBinder binder) throws Exception {
        // Any fixed bytes will do here: only their hash is used, and the descriptor below trusts
        // exactly that hash.
        Signature signature = new Signature(new byte[] {5, 6, 7, 8});
        final Set<String> hashes = Collections.singleton(SignatureHasher.hash(signature));
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_APP;
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SERVICE_APP;
        info.applicationInfo.enabled = true;
        android.content.pm.ServiceInfo entry = new android.content.pm.ServiceInfo();
        entry.packageName = SERVICE_APP;
        entry.name = SsoService.class.getName();
        entry.applicationInfo = info.applicationInfo;
        info.services = new android.content.pm.ServiceInfo[] {entry};
        // Installs the package with one enabled service entry naming SsoService, so a lookup for
        // the service app's component finds it.
        shadowOf(app.getPackageManager()).installPackage(info);
        // MainApp keeps its descriptor in a private field, so reflection swaps in one that names
        // SERVICE_APP and trusts the hash above.
        Field config = MainApp.class.getDeclaredField("serviceConfig");
        config.setAccessible(true);
        config.set(app, new SsoServiceDescriptor() {
            @Override
            public String getPackageName() {
                return SERVICE_APP;
            }

            @Override
            public Set<String> getCertificateHashes() {
                return hashes;
            }
        });
        // Any bindService call to the service app's SsoService component now receives the given
        // binder, which is how the client's calls reach this test's service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(SERVICE_APP, SsoService.class.getName()), binder);
    }

    /**
     * Signs in on the server's page with the given credentials and takes the code query parameter
     * from the redirect URI that comes back. It then exchanges that code at /oauth/token and
     * returns the refresh_token from the JSON answer.
     */
    private String refreshToken(String account, String password) throws Exception {
        String authorize = server.baseUrl() + "/oauth/authorize?client_id=client&scope=scope&redirect_uri="
                + SignInTest.REDIRECT;
        String code = android.net.Uri.parse(SignInTest.signInOnPage(authorize, account, password, new String[1]))
                .getQueryParameter("code");
        HttpURLConnection token = SignInTest.http(server.baseUrl() + "/oauth/token", null,
                "grant_type=authorization_code&client_id=client&client_secret=secret&code=" + code);
        return new JSONObject(new String(token.getInputStream().readAllBytes(), StandardCharsets.UTF_8))
                .getString("refresh_token");
    }

    /**
     * The operation number goes under "kxl". The fixed values are the same client, secret, scope
     * and redirect strings that refreshToken sends to the server, and the refresh token is null
     * where an operation needs none.
     */
    private Bundle request(int op, String refreshToken) {
        Bundle request = new Bundle();
        request.putInt("kxl", op);
        request.putString("Pdw", "np");
        request.putString("lFo", "client");
        request.putString("uRs", "secret");
        request.putString("RLN", "scope");
        request.putString("nzD", SignInTest.REDIRECT);
        request.putString("QVd", "entity");
        request.putString("adh", refreshToken);
        return request;
    }

    /**
     * Returns null when nothing was broadcast, otherwise the most recent action.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private static AccountManagerFuture<Bundle> signIn(SsoResult client) throws Exception {
        return client.getAuthToken(false, null, "client", "secret", "scope", SignInTest.REDIRECT, "entity", null,
                null, null);
    }

    @Test
    public void theAppsOwnServiceFlowGetsTheCallerChecksRefusal() throws Exception {
        IBinder binder = service.onBind(new Intent());
        installServiceApp(binder);
        // This app as the device knows it: its uid's package, signed with its own certificate.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // The app's own certificate bytes differ from those of the service app, which its service
        // config trusts.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(new byte[] {9, 9})};

        // The bind reaches the real service, yet the sign-in future ends in AuthenticatorException
        // for this app.
        SsoResult client = app.getSsoClient(ServiceInfo.SSO_SERVICE, true);
        assertEquals(ServiceInfo.SSO_SERVICE, client.getServiceInfo());
        try {
            SignInTest.await(signIn(client));
            fail();
        } catch (AuthenticatorException refused) {
        }
        // What the service answered: the unknown caller's refusal.
        Bundle request = request(4, null);
        request.putString("androidPackageName", app.getPackageName());
        // Sent straight to the binder, the request needs androidPackageName, the same entry the
        // binder test supplies.
        Bundle answer = ISsoService.Stub.asInterface(binder).invoke(request);
        assertEquals(0x80110001, answer.getInt("9qz"));
        assertEquals(AccountManager.ERROR_CODE_BAD_REQUEST, answer.getInt(AccountManager.KEY_ERROR_CODE));
    }

    @Test
    public void theHandlerSignsInChecksGivesAServerCodeAndSignsOutUnlessThePolicyForbids() throws Exception {
        // Calling the handler directly skips the binder and its caller check.
        RequestHandler handler = service.handler;
        // A refresh token from a real sign-in adds the account. The result names user1 under
        // "pl1", carries an auth token and broadcasts ACCOUNT_ADDED.
        Bundle result = handler.handle(request(1, refreshToken("user1", "pw1")));
        assertTrue(result.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("user1", result.getString("pl1"));
        assertNotNull(result.getString(AccountManager.KEY_AUTHTOKEN));
        assertEquals(PREFIX + "ACCOUNT_ADDED", lastBroadcast());
        // Operation 4 answers with the signed-in account name under KEY_AUTHTOKEN, and with null
        // once the account is signed out.
        assertEquals("user1", handler.handle(request(4, null)).getString(AccountManager.KEY_AUTHTOKEN));

        // Operation 6 succeeds while an account is signed in and names that same account.
        Bundle serverCode = handler.handle(request(6, null));
        assertTrue(serverCode.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("user1", serverCode.getString("pl1"));
        // A refresh token the stand-in never issued is refused.
        Bundle refused = handler.handle(request(1, "forged"));
        assertFalse(refused.getBoolean(AccountManager.KEY_BOOLEAN_RESULT));

        UserManager users = (UserManager) app.getSystemService(Context.USER_SERVICE);
        // With DISALLOW_MODIFY_ACCOUNTS set, both operation 5 and an operation 1 for another
        // account fail, and user1 stays signed in.
        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, true);
        assertFalse(handler.handle(request(5, null)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertFalse(handler.handle(request(1, refreshToken("user2", "pw2"))).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals("user1", handler.handle(request(4, null)).getString(AccountManager.KEY_AUTHTOKEN));

        shadowOf(users).setUserRestriction(Process.myUserHandle(), UserManager.DISALLOW_MODIFY_ACCOUNTS, false);
        // Lifting the restriction lets operation 5 succeed, and it broadcasts ACCOUNT_REMOVED.
        assertTrue(handler.handle(request(5, null)).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertEquals(PREFIX + "ACCOUNT_REMOVED", lastBroadcast());
        assertNull(handler.handle(request(4, null)).getString(AccountManager.KEY_AUTHTOKEN));
        // Signed out, a server code needs the sign-in page.
        assertNotNull(handler.handle(request(6, null)).getParcelable(AccountManager.KEY_INTENT));
    }

    @Test
    public void anAccountChangeEndsTheClientsSession() throws Exception {
        final RequestHandler handler = service.handler;
        // The client reaches the handler as a known caller would, behind the check.
        installServiceApp(new ISsoService.Stub() {
            @Override
            public Bundle invoke(Bundle data) {
                return handler.handle(data);
            }

            @Override
            public boolean cancel(Bundle data) {
                return handler.cancel(data);
            }
        });
        // user1 is signed in on the service side before the client exists, so the client's sign-in
        // finds that account.
        handler.handle(request(1, refreshToken("user1", "pw1")));
        SsoResult client = app.getSsoClient(ServiceInfo.SSO_SERVICE, true);
        Bundle signedIn = SignInTest.await(signIn(client));
        assertEquals("user1", signedIn.getString("pl1"));

        // Signing in a second account replaces user1 and broadcasts ACCOUNT_CHANGED.
        handler.handle(request(1, refreshToken("user2", "pw2")));
        assertEquals(PREFIX + "ACCOUNT_CHANGED", lastBroadcast());
        // Polls up to 300 times, about 3 seconds with the 10 ms sleeps, running main-looper work
        // each round until MainApp hands out a different client.
        for (int i = 0; i < 300 && app.getSsoClient(ServiceInfo.SSO_SERVICE, true) == client; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // MainApp's callback got the session end and released the client.
        assertNotSame(client, app.getSsoClient(ServiceInfo.SSO_SERVICE, true));
    }
}
