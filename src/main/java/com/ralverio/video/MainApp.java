/*
 * Application singleton that holds process-wide state set in onCreate: the app context, resources
 * and version, plus the current activity and a lazily built Volley queue, all read through static
 * getters that return null or zero before onCreate runs. onCreate caches the device country and
 * opts in automatically when the country is outside countryCodes. It then starts analytics or
 * turns it off, and builds the SSO descriptors. getSsoClient keeps one SSO client, rebuilt when
 * the service info or descriptor changes. The SSO callback releases that client before forwarding
 * each result to observers. A started-activity counter resends an opt-out beacon after more than
 * 30 minutes in the background.
 */
package com.ralverio.video;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import com.adobe.mobile.Config;
import com.intertrust.wasabi.ErrorCodeException;
import com.intertrust.wasabi.ProxyManager;
import com.ralverio.video.util.AnalyticsTracker;
import com.ralverio.video.landspeeder.TagLogger;
import com.ralverio.video.util.ObserverList;
import com.draratro.snei.np.android.sso.client.SsoCallback;
import com.draratro.snei.np.android.sso.client.SsoServiceDescriptor;
import com.draratro.snei.np.android.sso.client.auth.config.ServiceDescriptors;
import com.draratro.snei.np.android.sso.client.SsoResult;
import com.draratro.snei.np.android.sso.client.ServiceInfo;

import io.fabric.sdk.android.Fabric;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class MainApp extends Application {

    /**
     * The single live SSO client: null until getSsoClient builds one, and null again after
     * releaseSsoClient or a delivered result.
     */
    private SsoResult ssoClient;
    /**
     * Descriptor the current client was built with; getSsoClient compares it by equals to decide
     * whether the client can be reused.
     */
    private SsoServiceDescriptor activeSsoConfig;
    /**
     * serviceConfig holds the fixed ServiceAppConfig and defaultSsoConfig the library default;
     * both are set once in onCreate, and forceUseOfServiceSso chooses between them.
     */
    private SsoServiceDescriptor serviceConfig;
    private SsoServiceDescriptor defaultSsoConfig;
    private static Activity currentActivity;
    private static RequestQueue dataClient;
    private static MainApp instance;
    private static Context appContext;
    private static Resources resources;
    /**
     * Number of activities started but not yet stopped; going from 0 to 1 marks a return to the
     * foreground, and dropping back to 0 marks a move to the background.
     */
    private int startedActivityCount = 0;
    /**
     * When the app last went to the background; it stays null until the first such move and is
     * never cleared, so each return is measured from the latest one.
     */
    private Date backgroundSince = null;
    private static String versionName;
    private static int versionCode;

    /**
     * Lookup table for isEuCountry; matches are exact and case-sensitive against these upper-case
     * two-letter codes.
     */
    public final static String[] countryCodes = {"GB", "FR", "IT", "DE", "ES", "PT", "AT", "BE", "BG", "CZ", "DK", "EE", "GR", "IE", "HR", "CY", "FI", "HU", "LV", "LU", "MT", "NL", "PL", "RO", "SK", "SI", "SE", "LT", "AU", "CH", "IS", "IL", "IN", "NO", "NZ", "RU", "TR", "UA", "OM", "SA", "QA", "KW", "BH", "LB", "AE", "ZA", "AL", "DZ", "AD", "AO", "AM", "AZ", "BY", "BA", "BW", "CM", "DJ", "EG", "BD", "ET", "FJ", "GE", "GH", "GI", "JO", "KZ", "KE", "XK", "KG", "LI", "MK", "MG", "MW", "MU", "MD", "MC", "ME", "MA", "MZ", "NA", "NG", "PK", "PG", "SM", "SN", "SO", "SZ", "TJ", "TZ", "TN", "TM", "UG", "UZ", "VA", "YE", "CD", "ZM", "ZW"};

    public static MainApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() { return resources; }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Returns -1 when nothing has been stored; the privacy screen writes 0 or 1, and onCreate
     * writes 2.
     */
    public static int getPrivacyOptIn() {
        return PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext()).getInt("privacyOptIn", -1);
    }

    /**
     * The queue is built on the first call and reused afterwards; it depends on appContext, so it
     * must not be requested before onCreate has run.
     */
    public static RequestQueue getDataClient() {
        if (dataClient == null) dataClient = Volley.newRequestQueue(appContext);
        return dataClient;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionName() {
        return versionName;
    }

    /**
     * Initializes the Runtime in a private app directory named wasabi. Both its HTTP and HTTPS
     * proxies are pointed at the first HTTP-type proxy in the list; other types are skipped, and
     * nothing is set if the list is empty or holds no HTTP proxy. The Runtime is personalized only
     * if it is not already. Any ErrorCodeException is logged; only code -100626 also shows a
     * dialog and is rethrown, and every other code ends in a normal return.
     */
    public static void initWasabi(Activity activity, List<Proxy> proxyList) throws ErrorCodeException {
        try {
            com.intertrust.wasabi.Runtime.initialize(activity.getDir("wasabi", Activity.MODE_PRIVATE).getAbsolutePath());
            if (!proxyList.isEmpty()) {
                // the first HTTP proxy is used for both HTTP and HTTPS
                for (Proxy proxy: proxyList) {
                    if (proxy.type() == Proxy.Type.HTTP) {
                        // The cast relies on an HTTP proxy's address being an InetSocketAddress.
                        InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                        ProxyManager.setHttpProxy(proxyAddress.getHostString(), proxyAddress.getPort());
                        ProxyManager.setHttpsProxy(proxyAddress.getHostString(), proxyAddress.getPort());
                        android.util.Log.d("MainApp", String.format("ExpressPlay setting proxy %s", proxy.toString()));
                        break;
                    }
                }
            }
            if (!com.intertrust.wasabi.Runtime.isPersonalized()) {
                android.util.Log.d("MainApp", "ExpressPlay SDK - Personalizing");
                com.intertrust.wasabi.Runtime.personalize();
            }
        } catch (ErrorCodeException e) {
            android.util.Log.e("MainApp", String.format("Failed to initialize ExpressPlay (%s)", e.getExplanation().getText()), e);

            // playback is not supported on rooted devices
            if (e.getErrorCode() == -100626) {
                final Activity activityF = activity;
                // The dialog is queued to the UI thread, so it appears after the throw below has
                // already reached the caller.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsTracker.trackAction("playback.rooted_device_error");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityF, R.style.AlertDialogStyle);
                        builder.setMessage(R.string.dialog_content_playback_on_rooted_devices_is_not_supported).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    }
                });
                // Only this code propagates; callers see every other initialization failure as a
                // normal return.
                throw e;
            }
        }
    }

    /**
     * Marks analytics as opted in, then starts Crashlytics through Fabric with its core enabled;
     * onCreate calls this only when isPrivacyOptedIn is true.
     */
    public static void initAnalytics() {

        AnalyticsTracker.setAnalyticsOptIn(true);

        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();

        coreBuilder.disabled(false);

        crashlyticsBuilder.core(coreBuilder.build());
        Fabric.with(MainApp.getAppContext(), crashlyticsBuilder.build());
    }

    /**
     * Example: "FR" returns true, while "fr", "US" and an empty code return false; a false result
     * makes onCreate opt the user in automatically.
     */
    public static boolean isEuCountry(String countryCode) {
        return Arrays.asList(countryCodes).contains(countryCode);
    }

    public static void setCurrentActivity(Activity activity){ currentActivity = activity; }

    public static void setPrivacyOptIn(int opt) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("privacyOptIn", opt);
        editor.apply();
    }

    /**
     * True on a phone or tablet, false on a TV.
     */
    public static boolean isMobileDevice() {
        // A missing UiModeManager counts as mobile, so only a confirmed television mode returns
        // false.
        UiModeManager uiModeManager = (UiModeManager) appContext.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager == null || uiModeManager.getCurrentModeType() != Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Codes 1 (saved from the privacy screen) and 2 (set automatically outside countryCodes) count
     * as opted in; 0 and the unset -1 do not.
     */
    public static boolean isPrivacyOptedIn() {
        int opt = MainApp.getPrivacyOptIn();
        return (opt == 2 || opt == 1);
    }

    /**
     * Any importance other than IMPORTANCE_FOREGROUND counts as background; a foreground process
     * also counts as background while the keyguard restricts input, so a locked screen reads as
     * background.
     */
    public static boolean isAppInBackground() {
        boolean isBackground = true;
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);

        if (myProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            isBackground = true;
        } else {
            KeyguardManager kgMgr = (KeyguardManager)appContext.getSystemService(Context.KEYGUARD_SERVICE);
            isBackground = kgMgr.inKeyguardRestrictedInputMode();
        }

        return isBackground;
    }


    /**
     * A fixed package and hash set: getCertificateHashes() returns the same set object on
     * every call.
     */
    private static final class ServiceAppConfig extends SsoServiceDescriptor {

        private final String serviceAppPackage;
        private final Set<String> certificateHashes;

        /**
         * Fills in the fixed service package name and the two certificate hashes that the getters
         * return.
         */
        public ServiceAppConfig(final Context context) {

            serviceAppPackage = "com.draratro.snei.np.android.sso.service.app";
            certificateHashes = new HashSet<String>();
            certificateHashes.add("D4E7814108426732C416DC09D26BBC552DF4F8C1");
            certificateHashes.add("0E67B32B0886AA8A828DE6A154BB0D6ABFB661BA");

        }

        @Override
        public String getPackageName() {
            return serviceAppPackage;
        }

        @Override
        public Set<String> getCertificateHashes() {
            return certificateHashes;
        }
    }



    /**
     * Shares the instance lock with getSsoClient. With no client this does nothing; otherwise the
     * client is reset and the field cleared, so the next getSsoClient builds a new one.
     */
    public synchronized void releaseSsoClient() {
        if (ssoClient != null) {
            ssoClient.reset();
            ssoClient = null;
        }

    }

    /**
     * Picks serviceConfig when forceUseOfServiceSso is true, otherwise the default descriptor. The
     * existing client is returned only if its service info equals the argument and the chosen
     * descriptor equals the active one. Otherwise the old client is released and the chosen
     * descriptor installed and recorded as active. A new client is then built for this single
     * service info with ssoCallback. Example: a call with true after a call with false rebuilds
     * the client even for the same service info.
     */
    public synchronized SsoResult getSsoClient(
            final ServiceInfo serviceInfo, boolean forceUseOfServiceSso) {


        SsoServiceDescriptor ssoConfig;

        if(forceUseOfServiceSso){
            ssoConfig = this.serviceConfig;
        } else {
            ssoConfig = this.defaultSsoConfig;
        }

        if (ssoClient != null) {
            if (ssoClient.getServiceInfo().equals(serviceInfo)
                    && ssoConfig.equals(activeSsoConfig)) {

                return ssoClient;
            }
        }

        releaseSsoClient();

        // The descriptor is installed before the client is created and mirrored in activeSsoConfig
        // for the reuse check above.
        ServiceDescriptors.set(ssoConfig);
        activeSsoConfig = ssoConfig;

        final List<com.draratro.snei.np.android.sso.client.SsoConfig> ssoConfigs = new ArrayList<>();
        ssoConfigs.add(new com.draratro.snei.np.android.sso.client.SsoConfig(serviceInfo));
        ssoClient = SsoResult.create(appContext, ssoConfigs, ssoCallback, null);
        ssoClient.isSupported("np");

        return ssoClient;
    }

    /**
     * Each result first drops the client, so the next getSsoClient call builds a fresh one; the
     * result is then forwarded unchanged to every observer in callbacks.
     */
    private SsoCallback ssoCallback = new SsoCallback() {
        @Override
        public void onResult(final SsoResult.ResultCode resultCode, final Bundle resultData) {

            releaseSsoClient();

            callbacks.dispatch(new ObserverList.Callback<SsoCallback>() {
                @Override
                public void invoke(SsoCallback o) {
                    o.onResult(resultCode, resultData);
                }
            });
        }
    };

    /**
     * Read only when a result arrives, so it is in place even though it is declared after
     * ssoCallback.
     */
    private final ObserverList<SsoCallback> callbacks = new ObserverList<SsoCallback>();

    @Override
    public void onCreate() {
        super.onCreate();

        /** Track foreground/background transitions of the app **/
        registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        // When switching between two activities, the new one starts before the old
                        // one stops, so the count stays above 0 and no background move is seen.
                        startedActivityCount++;
                        if (startedActivityCount == 1) {
                            //was in background
                            android.util.Log.d(MainApp.class.getSimpleName(), "App is in foreground");

                            // Skipped on the first foreground after launch, while backgroundSince
                            // is still null, and while the device is locked.
                            if (backgroundSince != null && !isAppInBackground()) {
                                //check for more than 30 mins since last background event
                                double minutesElapsed = (new Date().getTime() - backgroundSince.getTime()) / 60000d;
                                android.util.Log.d(MainApp.class.getSimpleName(), "minutes elapsed: " + minutesElapsed);
                                if (minutesElapsed > 30d) {
                                    android.util.Log.d(MainApp.class.getSimpleName(), "Resend beacon");
                                    VuNativeHandler.getInstance().sendOptOutBeacon();
                                }
                            }
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {

                    }

                    @Override
                    public void onActivityPaused(Activity activity) {

                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        startedActivityCount--;
                        // The time is recorded only when no started activity remains and the
                        // process reads as background; otherwise backgroundSince keeps its older
                        // value.
                        if (startedActivityCount == 0 && isAppInBackground()) {
                            //was in foreground
                            android.util.Log.d(MainApp.class.getSimpleName(), "App is in background");
                            backgroundSince = new Date();
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }
                }
        );

        // The lifecycle callbacks fire only after onCreate, so setting the context here still
        // comes before any use of it in them.
        appContext = getApplicationContext();
        resources = getAppContext().getResources();

        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            versionName = pInfo.versionName;
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Hard-coded fallback values, used only if the package lookup fails.
            versionName = "3.4.0.2106160859";
            versionCode = 2010022847;
        }

        // The country comes from the first configured locale (the locale list on API 24 and up,
        // the single legacy locale before that) and is read only when nothing is cached. An empty
        // country is stored too but counts as uncached, so it is looked up again on the next
        // launch.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        String countryCode = sharedPref.getString("systemCountryCode", "");

        if (countryCode.length() == 0) {
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                countryCode = MainApp.getAppResources().getConfiguration().getLocales().get(0).getCountry();
            } else {
                countryCode = MainApp.getAppResources().getConfiguration().locale.getCountry();
            }
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("systemCountryCode", countryCode);
            editor.apply();
        }

        // outside the listed countries, opt in automatically
        if(!isEuCountry(countryCode)) {
            // This runs on every launch: a country outside the list, including an empty one,
            // overwrites any stored choice with 2. A listed country keeps its stored value, which
            // stays -1 until the privacy screen saves one.
            MainApp.setPrivacyOptIn(2);
        }

        Config.setContext(getApplicationContext());

        // Only initialize analytics if the user had opted in, otherwise turn analytics off.
        if(MainApp.isPrivacyOptedIn())
            initAnalytics();
        else
            AnalyticsTracker.setAnalyticsOptIn(false);

        // Crashlytics is started here whatever the opt-in outcome above, so crash reporting runs
        // even when analytics has been turned off.
        Crashlytics.Builder crashlyticsBuilder = new Crashlytics.Builder();
        CrashlyticsCore.Builder coreBuilder = new CrashlyticsCore.Builder();
        coreBuilder.disabled(false);
        crashlyticsBuilder.core(coreBuilder.build());
        Fabric.with(MainApp.getAppContext(), crashlyticsBuilder.build());

        // Logs from the SSO library go through a TagLogger tagged MainApp.
        SsoResult.setLogSink(new TagLogger("MainApp"));

        // Both descriptors exist from here on; the default stays active until getSsoClient
        // installs another.
        defaultSsoConfig = ServiceDescriptors.getDefault();
        serviceConfig = new ServiceAppConfig(appContext);

        activeSsoConfig = defaultSsoConfig;

        // Assigned last, so getInstance returns null until onCreate has finished.
        instance = this;
    }

    /**
     * Rebuilds the locale from its language and country only, dropping any variant or script, and
     * applies it to this Application's resources configuration.
     */
    public void setLocale(Locale locale) {
        String languageToLoad  = locale.getLanguage();
        String countryToLoad = locale.getCountry();
        Locale loc = new Locale(languageToLoad, countryToLoad);
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = loc;
        res.updateConfiguration(conf, null);
    }
}
