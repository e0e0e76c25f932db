/*
 * Tests how SsoResult clients are created and released under Robolectric. It covers flow selection
 * from an ordered SsoConfig list, the check of the service app's signature, the permission check,
 * server switching against TokenStore, reset, log routing and TokenStore persistence. setUp grants
 * INTERNET and registers a test WebView activity. tearDown restores ServiceDescriptors, the "np"
 * server environment and the log sink, which are set through static calls, so that one test's
 * changes do not reach the next.
 */
package com.draratro.snei.np.android.sso.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;

import app.common.SignatureHasher;

import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;
import com.draratro.snei.np.android.sso.client.auth.flow.ResultDispatcher;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoDelegate;
import com.draratro.snei.np.android.sso.client.auth.flow.SsoFlowSelector;
import com.draratro.snei.np.android.sso.client.auth.store.TokenStore;
import com.draratro.snei.np.android.sso.client.auth.util.ServerSelector;

import net.melsatia.Callback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SsoClientTest {
    private static final String SERVICE_PACKAGE = "com.example.sso.service";

    /**
     * An empty concrete subclass, so that setUp can register a WebView activity by class name in
     * the app's own package.
     */
    public static class TestWebViewActivity extends WebViewActivity {
    }

    private Application app;
    private final List<String> notices = new ArrayList<>();
    /**
     * Records only the name of each result code; releaseDisposesTheClient expects the list to stay
     * empty.
     */
    private final SsoCallback callback = new SsoCallback() {
        @Override
        public void onResult(SsoResult.ResultCode resultCode, Bundle resultData) {
            notices.add(resultCode.name());
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // INTERNET is granted before each test; creatingAClientRefusesWithoutItsPermissions denies
        // it again on its own.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        ActivityInfo webView = new ActivityInfo();
        webView.name = TestWebViewActivity.class.getName();
        webView.packageName = app.getPackageName();
        shadowOf(app.getPackageManager()).addOrUpdateActivity(webView);
    }

    @After
    public void tearDown() {
        ServiceDescriptors.set(null);
        ServerSelector.getInstance().setEnvironment("np");
        SsoResult.setLogSink(null);
    }

    /**
     * Each flow is wrapped in its own SsoConfig in the given order, and the selection test relies
     * on that order.
     */
    private SsoResult client(ServiceInfo... flows) {
        List<SsoConfig> configs = new ArrayList<>();
        for (ServiceInfo flow : flows) {
            configs.add(new SsoConfig(flow));
        }
        return SsoResult.create(app, configs, callback, null);
    }

    /** Installs a service app signed with one certificate and trusts that certificate. */
    private void installServiceApp() throws Exception {
        // The signature bytes are arbitrary; what matters is that the hash computed from them is
        // the one the descriptor below lists.
        Signature signature = new Signature(new byte[] {1, 2, 3, 4});
        final Set<String> hashes = Collections.singleton(SignatureHasher.hash(signature));
        PackageInfo info = new PackageInfo();
        info.packageName = SERVICE_PACKAGE;
        info.versionName = "6.0";
        info.signatures = new Signature[] {signature};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = SERVICE_PACKAGE;
        info.applicationInfo.enabled = true;
        android.content.pm.ServiceInfo service = new android.content.pm.ServiceInfo();
        service.packageName = SERVICE_PACKAGE;
        // The service class name is read from the descriptor set at this point, before
        // ServiceDescriptors.set replaces it a few lines below.
        service.name = ServiceDescriptors.get().getServiceClassName();
        service.applicationInfo = info.applicationInfo;
        info.services = new android.content.pm.ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);
        // This descriptor names the installed package and trusts exactly the one hash computed
        // above, so the signature check can pass.
        ServiceDescriptors.set(new SsoServiceDescriptor() {
            @Override
            public String getPackageName() {
                return SERVICE_PACKAGE;
            }

            @Override
            public Set<String> getCertificateHashes() {
                return hashes;
            }
        });
    }

    @Test
    public void creatingAClientPicksTheFirstAvailableFlow() throws Exception {
        // With a single flow the client takes that flow, whether it is the browser or the in-app
        // WebView.
        assertEquals(ServiceInfo.WEB_BROWSER, client(ServiceInfo.WEB_BROWSER).getServiceInfo());
        assertEquals(ServiceInfo.INAPP_WEBVIEW, client(ServiceInfo.INAPP_WEBVIEW).getServiceInfo());
        // The service app is not installed yet, so the next flow is taken.
        assertEquals(ServiceInfo.INAPP_WEBVIEW,
                client(ServiceInfo.SSO_SERVICE, ServiceInfo.INAPP_WEBVIEW).getServiceInfo());

        installServiceApp();
        // Once the trusted app is installed, SSO_SERVICE is taken first, and the client reports
        // the default server name "np".
        SsoResult service = client(ServiceInfo.SSO_SERVICE, ServiceInfo.INAPP_WEBVIEW);
        assertEquals(ServiceInfo.SSO_SERVICE, service.getServiceInfo());
        assertEquals("np", service.getName());
        // The client is released before the descriptor is replaced, so the next creation starts
        // without it.
        service.reset();

        // The service app signed with a certificate the descriptor does not list is not used.
        ServiceDescriptors.set(new SsoServiceDescriptor() {
            @Override
            public String getPackageName() {
                return SERVICE_PACKAGE;
            }

            @Override
            public Set<String> getCertificateHashes() {
                // A hash of "00" cannot match the installed signature, and with no other flow
                // listed the creation must throw NoAvailableDelegateException.
                return Collections.singleton("00");
            }
        });
        try {
            client(ServiceInfo.SSO_SERVICE);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NoAvailableDelegateException);
        }
    }

    @Test
    public void aSessionMadeWithAnActivityWatchesPackagesThroughTheApplication() throws Exception {
        installServiceApp();
        final List<BroadcastReceiver> onActivity = new ArrayList<>();
        // The wrapper records any receiver registered directly on it, so the test can show that
        // none goes through the activity.
        Context activity = new ContextWrapper(Robolectric.buildActivity(Activity.class).setup().get()) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                onActivity.add(receiver);
                return super.registerReceiver(receiver, filter);
            }
        };
        // The count is taken before selectFlow, so adding 2 isolates the receivers that the new
        // session registers on the application.
        int registered = shadowOf(app).getRegisteredReceivers().size();
        SsoDelegate session = new SsoFlowSelector().selectFlow(activity,
                new ResultDispatcher(callback, new Handler(app.getMainLooper())),
                Collections.singletonList(new SsoConfig(ServiceInfo.SSO_SERVICE)));
        // The package and account receivers are registered, none of them on the activity.
        assertEquals(registered + 2, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(onActivity.isEmpty());
        // Resetting releases the session after the checks.
        session.reset();
    }

    @Test
    public void creatingAClientRefusesWithoutItsPermissions() {
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        try {
            client(ServiceInfo.WEB_BROWSER);
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof NoPermissionException);
            // The exception message must name the missing permission.
            assertTrue(e.getMessage().contains(Manifest.permission.INTERNET));
        }
    }

    @Test
    public void theServerSwitchClearsTheStoredAccount() throws Exception {
        SsoResult client = client(ServiceInfo.WEB_BROWSER);
        TokenStore store = new TokenStore(app, ServiceInfo.WEB_BROWSER);
        // Saves an account and refresh token for the "np" server in the browser flow's store,
        // which the client then reads.
        store.saveRefreshToken("np", "account1", "client", "scope", "entity", "rt1");

        assertTrue(client.isSupported("np"));
        assertFalse(client.isSupported("unknown"));
        assertEquals("account1", store.getAccountId("np"));

        // Asking for "e1-np" switches the client to that server, as getName shows, and is expected
        // to clear the stored "np" account.
        assertTrue(client.isSupported("e1-np"));
        assertEquals("e1-np", client.getName());
        // The clearing is waited for by polling, up to 100 checks 20 ms apart, about two seconds,
        // before the nulls are asserted.
        for (int i = 0; i < 100 && store.getAccountId("np") != null; i++) {
            Thread.sleep(20);
        }
        assertNull(store.getAccountId("np"));
        // The refresh token saved for the old server must be gone as well, not just the account
        // id.
        assertNull(store.getRefreshToken("np", "account1", "client", "scope", "entity"));
    }

    @Test
    public void releaseDisposesTheClient() throws Exception {
        SsoResult client = client(ServiceInfo.WEB_BROWSER);
        client.reset();
        // A second reset must not throw; afterwards isSupported is false and removeAccount throws
        // SsoException.
        client.reset();
        assertFalse(client.isSupported("np"));
        try {
            client.removeAccount(null, "client", "https://redirect.example", null, null);
            fail();
        } catch (SsoException expected) {
        }
        // Idling the main looper runs any posted callbacks, so an empty notices list means no
        // notice was sent, not that one is still pending.
        shadowOf(app.getMainLooper()).idle();
        // Disposing is not a session-end notice.
        assertTrue(notices.isEmpty());
    }

    @Test
    public void theLogSinkReceivesTheClientsLog() {
        final List<Object> lines = new ArrayList<>();
        // Every log level is sent to the same list, so the check holds whatever level the creation
        // message uses.
        SsoResult.setLogSink(new Callback() {
            @Override public void debug(Object message) { lines.add(message); }
            @Override public void info(Object message) { lines.add(message); }
            @Override public void warn(Object message) { lines.add(message); }
            @Override public void debug(Object message, Throwable t) { lines.add(message); }
            @Override public void error(Object message, Throwable t) { lines.add(message); }
        });
        client(ServiceInfo.WEB_BROWSER);
        // Passing the captured lines as the assertion message shows the whole log when the
        // expected line is missing.
        assertTrue(lines.toString(), lines.toString().contains("SSO delegate created. type=WEB_BROWSER"));
    }

    @Test
    public void theTokenStoreKeepsRefreshTokensPerServerAccountClientAndScope() {
        TokenStore store = new TokenStore(app, ServiceInfo.INAPP_WEBVIEW);
        // The store is switched to "np" before saving, so the entries below belong to that server.
        store.switchServer("np");
        store.saveRefreshToken("np", "account1", "client", "scope", "entity", "rt1");

        // A second store for the same flow reads the same persisted data, so the saved values
        // survive reopening.
        TokenStore reopened = new TokenStore(app, ServiceInfo.INAPP_WEBVIEW);
        assertEquals("account1", reopened.getAccountId("np"));
        assertEquals("rt1", reopened.getRefreshToken("np", "account1", "client", "scope", "entity"));
        // Scope is part of the key, so a different scope finds no token, and a different server
        // finds no account.
        assertNull(reopened.getRefreshToken("np", "account1", "client", "other scope", "entity"));
        assertNull(reopened.getAccountId("e1-np"));
        // Another flow has its own store.
        assertNull(new TokenStore(app, ServiceInfo.WEB_BROWSER).getAccountId("np"));

        // Clearing through the reopened store also empties what the first store reads, since both
        // use the same persisted data.
        reopened.clear();
        assertNull(store.getRefreshToken("np", "account1", "client", "scope", "entity"));
    }
}
