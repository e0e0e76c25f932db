/*
 * Exercises app startup under Robolectric: the application object, the launcher activity with its
 * web view and JavaScript bridge, the privacy opt-in chosen from the stored country, errors from
 * Wasabi initialisation, the opt-out beacon after a long background stay, and several static
 * helpers of VuNativeHandler. Static state lives in MainApp (instance, current activity, opt-in)
 * and in the VuNativeHandler singleton. Tests that need a different opt-in set it and call
 * app.onCreate() again, so the application's own logic re-derives the value. Most tests start from
 * launch(), which resumes MainActivity through its launcher intent.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.intertrust.wasabi.ErrorCodeException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class MainAppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Resolves the package's launcher intent, checks it targets MainActivity, and runs create,
     * start and resume via setup(); the controller is returned so callers can drive later
     * lifecycle steps.
     */
    static ActivityController<MainActivity> launch(Context context) {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static int optIn() {
        return MainApp.getPrivacyOptIn();
    }

    @Test
    public void startCreatesMainAppThenResumesMainActivityWithTheWebApp() {
        assertTrue(app instanceof MainApp);
        assertSame(app, MainApp.getInstance());

        MainActivity activity = launch(app).get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // Resuming records the activity as the current one in MainApp.
        assertSame(activity, MainApp.getCurrentActivity());
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://video.example/", shadowOf(webView).getLastLoadedUrl());
        // The same singleton is exposed to the page under the name "VuNativeHandler" and holds a
        // back reference to this activity.
        assertSame(VuNativeHandler.getInstance(), shadowOf(webView).getJavascriptInterface("VuNativeHandler"));
        assertSame(activity, VuNativeHandler.getInstance().activity);
    }

    @Test
    public void outsideTheListOptInBecomesTwoAtEachLaunchAndTheCountryIsStoredOnce() {
        // With the default locale the country "US" is stored at creation and, being outside the
        // list, yields opt-in 2.
        assertEquals("US", PreferenceManager.getDefaultSharedPreferences(app).getString("systemCountryCode", null));
        assertEquals(2, optIn());

        // Clearing the opt-in and switching to a French locale proves onCreate derives the value
        // again: the stored country stays "US", so the new locale does not count and 2 comes back.
        MainApp.setPrivacyOptIn(0);
        RuntimeEnvironment.setQualifiers("fr-rFR");
        app.onCreate();
        assertEquals("US", PreferenceManager.getDefaultSharedPreferences(app).getString("systemCountryCode", null));
        assertEquals(2, optIn());
        // No activity is started after launch, so the privacy screen is not shown.
        assertNull(shadowOf(launch(app).get()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void insideTheListNoChoiceIsStoredAndThePrivacyScreenOpens() {
        // Starting in fr-rFR stores no choice, so the opt-in reads -1 and the launch redirects to
        // PrivacyActivity, naming its caller in the "activity" extra.
        assertEquals(-1, optIn());
        Intent next = shadowOf(launch(app).get()).getNextStartedActivity();
        assertEquals(PrivacyActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("mainActivity", next.getStringExtra("activity"));

        // Once a choice is stored, onCreate keeps it and the next launch no longer redirects.
        MainApp.setPrivacyOptIn(0);
        app.onCreate();
        assertEquals(0, optIn());
        assertNull(shadowOf(launch(app).get()).getNextStartedActivity());
    }

    @Test
    public void initWasabiShowsTheDialogAndRethrowsOnlyOnARootedDevice() throws Exception {
        MainActivity activity = launch(app).get();

        // another error (a proxy the runtime refuses) is only logged
        MainApp.initWasabi(activity, Collections.singletonList(
                new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.invalid", 0))));
        // Running the main looper lets any posted dialog appear; none does for this error.
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        // The rooted flag is static on the runtime, so the finally block clears it for later
        // tests.
        com.intertrust.wasabi.Runtime.setDeviceRooted(true);
        try {
            MainApp.initWasabi(activity, new ArrayList<Proxy>());
            fail("rethrown");
        } catch (ErrorCodeException e) {
            assertEquals(-100626, e.getErrorCode());
        } finally {
            com.intertrust.wasabi.Runtime.setDeviceRooted(false);
        }
        // The dialog is posted to the main looper, so it is run before the message is read.
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(app.getString(R.string.dialog_content_playback_on_rooted_devices_is_not_supported), message.getText().toString());
    }

    @Test
    public void backAfterMoreThanThirtyMinutesInBackgroundSendsTheBeacon() throws Exception {
        ActivityController<MainActivity> controller = launch(app);
        WebView webView = controller.get().findViewById(R.id.webView);
        // Reports the page as loaded, as the web view client would on a device.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://video.example/");

        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard reads as locked while the app goes to the background and unlocked before it
        // comes back.
        shadowOf(keyguard).setInRestrictedInputMode(true);
        controller.pause().stop();
        // backgroundSince is set on stop; backdating it by 31 × 60000 = 1,860,000 ms puts the
        // return past thirty minutes without waiting.
        Field since = MainApp.class.getDeclaredField("backgroundSince");
        since.setAccessible(true);
        assertNotNull(since.get(app));
        since.set(app, new Date(System.currentTimeMillis() - 31 * 60000L));

        shadowOf(keyguard).setInRestrictedInputMode(false);
        controller.start().resume();
        ShadowLooper.idleMainLooper();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertNotNull(js);
        assertTrue(js, js.startsWith("sendOptOutBeacon({"));
        // The beacon carries the opt-in value 2 that a US launch stores.
        assertTrue(js, js.contains("\"privacyOptIn\":2"));
    }

    @Test
    public void theCastAuthCodeRequestGetsTheClientsRefusal() throws Exception {
        // granted at install on a device
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        launch(app);
        // One-element arrays let the anonymous callback hand values back; "unset" makes a null
        // code proof that the callback ran.
        final org.json.JSONObject[] error = new org.json.JSONObject[1];
        final String[] code = {"unset"};
        VuNativeHandler.getInstance().chromecast_getAuthCode("client", "scope", "https://auth.example/cast/", "urn:service-entity:np",
                new VuNativeHandler.ResultCallback() {
                    public void onResult(String c, org.json.JSONObject e) {
                        code[0] = c;
                        error[0] = e;
                    }
                });
        // The reply arrives asynchronously, so this polls at most 200 times at 20 ms, about 4 s,
        // idling the main looper each pass.
        for (int i = 0; i < 200 && error[0] == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNull(code[0]);
        assertEquals("This API is no longer supported.", error[0].getString("message"));
    }

    @Test
    public void tvShowTitlesPutSeasonEpisodeAndTitleUnderTheSeries() {
        String[] titles = VuNativeHandler.tvShowTitles("Pilot", "Show", "Season 1", 3, "US");
        assertEquals("Show", titles[0]);
        assertEquals("Season 1, Episode 3: Pilot", titles[1]);
        assertEquals("Show - Season 1, Episode 3: Pilot", VuNativeHandler.tvShowTitleInShortFormat("Pilot", "Show", "Season 1", 3, "US"));
        // With a null episode title and an empty season, the name is HTML: the series in bold with
        // its ampersand escaped, a break, and episode 1200 formatted with a US grouping comma.
        assertEquals("<b>Show &amp; Co</b><br>Episode 1,200", VuNativeHandler.tvShowTitleName(null, "Show & Co", "", 1200, "US"));
    }

    @Test
    public void onAMobileNetworkDownloadsWarnUnlessTheSettingAllowsThem() {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED));
        // The check returns 1 on a mobile network while the setting is off, 2 once it allows
        // downloads, and 0 with no active network.
        assertEquals(1, VuNativeHandler.getInstance().checkAvailableNetworkForDownloading());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("setting_download_on_mobile_network", true).commit();
        assertEquals(2, VuNativeHandler.getInstance().checkAvailableNetworkForDownloading());
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(0, VuNativeHandler.getInstance().checkAvailableNetworkForDownloading());
    }
}
