package com.ralverio.video;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.adobe.mobile.Config;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;
import com.ralverio.video.util.AnalyticsTracker;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    /**
     * Opt-in level captured in onResume. onActivityResult compares against it to tell whether
     * PrivacyActivity changed the setting.
     */
    private int privacyLevel;
    private GoogleApiClient apiClient;
    /**
     * Static and set in onStart. onStop reads it to rebuild the same app URI, so the end call
     * names the same Action as the start call.
     */
    static public String appPackageName;
    /**
     * Holds the SD card switch between its change listener and onRequestPermissionsResult. It is
     * cleared only when that switch is forced off.
     */
    public static Preference pendingPreference; // for permission dialog

    /**
     * Overwritten from the resource array on every onCreate.
     */
    public static String[] baseUrlValues; //the valid domains for this build

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device doesn't have an extra-large screen. In that case, a single-pane
     * "simplified" settings UI should be shown.
     */
    private static boolean isSinglePane(Context context) {
        // Single pane whenever the screen size class is below xlarge.
        return !isLargeScreen(context);
    }

    /**
     * Helper method to determine if the device has an extra-large screen. For
     * example, 10" tablets are extra-large.
     */
    private static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits. The size constants rise from small to xlarge, so >=
        // counts xlarge as large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * start the OpenSourceLicenseActivity
     * @param context - the parent Activity
     */
    private static void openLicenses(Context context) {
        Intent intent = new Intent(context, OpenSourceLicenseActivity.class);
        context.startActivity(intent);
    }

    /**
     * start PrivacyActivity for result
     * @param activity - the parent SettingsActivity
     */
    private static void openPrivacySettings(Activity activity) {
        Intent intent = new Intent(activity, PrivacyActivity.class);
        intent.putExtra("activity", "settingsActivity");
        // Request code 17 must match the check in onActivityResult.
        activity.startActivityForResult(intent, MainActivity.REQUEST_PRIVACY);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Only single pane swaps in the combined fragment. Two-pane layouts are driven by the
        // headers from onBuildHeaders.
        if (isSinglePane(this)) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new CombinedPreferenceFragment()).commit();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        baseUrlValues = getResources().getStringArray(R.array.setting_base_url_values);

        // ATTENTION: deep linking - client Api for indexing the URL
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();

        // analytics: tracking settings activity
        AnalyticsTracker.trackState(AnalyticsTracker.settingsState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // navigate up to the parent activity
        if (item.getItemId() == android.R.id.home) {
            Intent intent = NavUtils.getParentActivityIntent(this);
            // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance instead of stacking a
            // new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NavUtils.navigateUpTo(this, intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        MainApp.setCurrentActivity(this);

        // callback for lifecycle
        Config.collectLifecycleData(this);

        //get our current privacy policy settings, and send them to JS any time they change and this
        // app is active.
        privacyLevel = MainApp.getPrivacyOptIn();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Must be set before the Action is built. onStop reuses it.
        appPackageName = getApplicationContext().getPackageName();

        //ATTENTION: deep linking - client connects to AppIndexApi
        apiClient.connect();

        //ATTENTION: deep linking - calls the start method and passes 4 parameters.
        Action action = Action.newAction(
                Action.TYPE_VIEW,
                "Settings Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + appPackageName + "/http/host/path")
        );
        // Paired with AppIndexApi.end in onStop, which rebuilds an identical Action. The client
        // connects just above and disconnects after end.
        AppIndex.AppIndexApi.start(apiClient, action);
    }

    @Override
    public void onPause() {
        super.onPause();

        // callback for lifecycle
        Config.pauseCollectingLifecycleData();
    }


    @Override
    public void onStop() {
        super.onStop();

        //ATTENTION: deep linking - calls the end method and passes in 4 parameters
        Action action = Action.newAction(
                Action.TYPE_VIEW,
                "Settings Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://" + appPackageName + "/http/host/path")
        );
        AppIndex.AppIndexApi.end(apiClient, action);

        //ATTENTION: deep linking - AppIndexApi calls disconnect/stop
        apiClient.disconnect();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //called in response to startActivityForResult() for privacy policy.
        if (MainActivity.REQUEST_PRIVACY == requestCode) {
            // Only a changed level acts. 0 turns analytics off; any other value re-initialises
            // analytics.
            int curPolicy = MainApp.getPrivacyOptIn();
            if (privacyLevel != curPolicy) {
                if (curPolicy == 0) {
                    //shutoff
                    AnalyticsTracker.setAnalyticsOptIn(false);
                } else {
                    MainApp.initAnalytics();
                }
                //send our current privacy policy setting to JS any time it changes.
                VuNativeHandler.getInstance().sendPrivacyPolicyChangeToWebapp();
                // Updating the baseline keeps a second result with the same level from resending
                // the change.
                privacyLevel = curPolicy;
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Accepts any class name containing this class's name. That covers nested fragments, for
        // example "com.ralverio.video.SettingsActivity$GeneralPreferenceFragment".
        return fragmentName.contains(SettingsActivity.class.getName()) || super.isValidFragment(fragmentName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // isSinglePane is the negation of isLargeScreen, so this equals isLargeScreen.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBuildHeaders(List<Header> target) {
        // Single pane builds no headers. onPostCreate adds the combined fragment instead.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.settings_headers, target);
        }
    }

    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_general);

            MainApp.getAppResources().getConfiguration().locale.getCountry();

            // Level 2 hides the data collection section. settings_data must define
            // "setting_data_collection", or setting the listener throws NullPointerException.
            if (2 != MainApp.getPrivacyOptIn()) {
                // find the interface and start the privacy settings screen
                addPreferencesFromResource(R.xml.settings_data);
                Preference dataCollectionPreference = findPreference("setting_data_collection");
                dataCollectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openPrivacySettings(GeneralPreferenceFragment.this.getActivity());
                        return true;
                    }
                });
            }

            //set the version string
            Preference aboutVersion = findPreference("setting_app_version");
            // "setting_app_version" and "setting_open_source_licenses" are dereferenced unchecked,
            // so settings_general must define both.
            aboutVersion.setSummary(MainApp.getVersionName());

            Preference aboutLicense = findPreference("setting_open_source_licenses");
            aboutLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openLicenses(GeneralPreferenceFragment.this.getActivity());
                    return true;
                }
            });
        }
    }

    /**
     * This fragment shows download preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class DownloadPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_download);

            // Either lookup may return null. setupDownloadPreferences skips any that are absent.
            setupDownloadPreferences(findPreference("setting_download_on_mobile_network"), findPreference("setting_download_to_sd_card"));
        }
    }

    /**
     * setup Preferences that affect downloads.
     * @param mobileNetworkPreference - Preference for the MobileNetworkSwitch
     * @param sdCardPreference - Preference for the SDCardSwitch
     */
    private static void setupDownloadPreferences(Preference mobileNetworkPreference, Preference sdCardPreference) {
        if (mobileNetworkPreference != null) {
            mobileNetworkPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                /**
                 * Called when the Preference value is changed; this also includes
                 * automatic changes in a PreferenceGroup.
                 *
                 * @param preference The changed Preference.
                 * @param newValue The new value of the Preference.
                 * @return True to update the state of the Preference with the new value.
                 */
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The warning appears only while downloads are active. The change is accepted
                    // regardless, since the listener returns true and the dialog only informs.
                    if (VideoDownloadManager.getInstance().hasActiveDownloads()) {
                        // TRACKING: mobile network usage
                        AnalyticsTracker.trackActionWithData("form.start", AnalyticsTracker.mobileNetworkInfoState);
                        // The dialog attaches to the activity MainApp recorded in onResume, not to
                        // the fragment's own activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainApp.getCurrentActivity(), R.style.AlertDialogStyle);
                        builder.setMessage(R.string.dialog_content_mobile_download_settings_warning);
                        builder.setPositiveButton(R.string.ok,
                              new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int id) {
                                      // TRACKING: mobile network usage
                                      AnalyticsTracker.trackActionWithData("form.complete", AnalyticsTracker.mobileNetworkInfoOkState);
                                  }
                              });

                        builder.setIcon(android.R.drawable.ic_dialog_alert);
                        builder.show();
                    }
                    return true;
                }
            });
        }
        if (sdCardPreference != null) {
            // Enabled state reflects SD card availability each time the owning fragment is
            // created.
            sdCardPreference.setEnabled(VideoDownload.isSDCardAvailable());
            sdCardPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                /**
                 * Called when the Preference value is changed; this also includes
                 * automatic changes in a PreferenceGroup.
                 *
                 * @param preference The changed Preference.
                 * @param newValue The new value of the Preference.
                 * @return True to update the state of the Preference with the new value.
                 */
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Stored before the permission check so a denial can revert this switch.
                    pendingPreference = preference;
                    boolean checked = (Boolean)newValue;
                    // request permission if we're enabling it but don't have permission
                    if ((checked)
                            && (ContextCompat.checkSelfPermission(MainApp.getCurrentActivity(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED)) {
                        // Request code 0 is matched in onRequestPermissionsResult. Returning true
                        // below stores "checked" at once, and a denial reverts it there.
                        ActivityCompat.requestPermissions(MainApp.getCurrentActivity(),
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                    }
                    return true;
                }
            });
        }
    }
    /**
     * The returned result
     *
     * @param requestCode - request code used to initiate the permission
     * @param permissions - permissions asked for
     * @param grantResults - results for each permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 0:
                // An empty result array, as from a cancelled request, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, do nothing

                } else {
                    MainApp.getCurrentActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // The cast assumes the pending preference is a SwitchPreference. When
                            // it is null, setChecked throws and the catch below ignores it,
                            // leaving nothing to revert.
                            SwitchPreference sdCardSwitch = (SwitchPreference)pendingPreference;  // pending preference is a SwitchPreference
                            try {
                                // setChecked persists false, undoing the true accepted by the
                                // change listener.
                                sdCardSwitch.setChecked(false);  // force uncheck
                                pendingPreference = null;
                            } catch (NullPointerException e) {  // no pending preference
                            }
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    /**
     * This fragment shows player-related preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    public static class PlayerPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings_player);

            // wire up caption preference
             findPreference("setting_player_caption").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     // Captions are configured in the system captioning settings, not inside the
                     // app.
                     Intent intent = new Intent(Settings.ACTION_CAPTIONING_SETTINGS);
                     startActivity(intent);
                     return true;
                 }
             });
        }
    }

    /**
     * This fragment shows all preferences in a single list. It is used when the
     * activity is showing a single-pane settings UI.
     */
    public static class CombinedPreferenceFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Resource order sets list order: player, download, data when shown, then general.
            addPreferencesFromResource(R.xml.settings_player);

            addPreferencesFromResource(R.xml.settings_download);

            if (2 != MainApp.getPrivacyOptIn()) {
                // find the interface and start the privacy settings screen
                addPreferencesFromResource(R.xml.settings_data);
                Preference dataCollectionPreference = findPreference("setting_data_collection");
                dataCollectionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openPrivacySettings(CombinedPreferenceFragment.this.getActivity());
                        return true;
                    }
                });
            }
            addPreferencesFromResource(R.xml.settings_general);

            // wire up caption preference
            findPreference("setting_player_caption").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                 @Override
                 public boolean onPreferenceClick(Preference preference) {
                     Intent intent = new Intent(Settings.ACTION_CAPTIONING_SETTINGS);
                     startActivity(intent);
                     return true;
                 }
            });

            //set the version string
            Preference aboutVersion = findPreference("setting_app_version");
            aboutVersion.setSummary(MainApp.getVersionName());

            // show device if possible
            Preference aboutDevice = findPreference("setting_device");
            // Unlike the other lookups, this key may be absent from the layout, so it is
            // null-checked.
            if (aboutDevice != null)  {
                String combined;
                String maker = Build.MANUFACTURER;
                String modelName = Build.MODEL;
                combined = maker + ", " + modelName;
                // An empty MODEL falls back to PRODUCT, and an empty MANUFACTURER falls back to
                // BRAND. For example, MANUFACTURER "" with MODEL "M1" gives BRAND + ", M1".
                if (modelName.isEmpty())  {
                    if (maker.isEmpty()) {
                        combined = Build.BRAND + ", " + Build.PRODUCT;
                    } else {
                        combined = maker + ", " + Build.PRODUCT;
                    }
                }
                else if (maker.isEmpty()) {
                    combined = Build.BRAND + ", " + modelName;
                }
                aboutDevice.setSummary(combined);
            }

            Preference aboutLicense = findPreference("setting_open_source_licenses");
            aboutLicense.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    openLicenses(CombinedPreferenceFragment.this.getActivity());
                    return true;
                }
            });

            // download preferences setup
            setupDownloadPreferences(findPreference("setting_download_on_mobile_network"), findPreference("setting_download_to_sd_card"));
        }
    }

    /**
     * Adds no preferences and shows an empty screen. isValidFragment admits it because its name
     * contains this class's name.
     */
    public static class TestPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }
}
