/*
 * Exercises the settings screen: which preferences appear in the single-pane and extra-large
 * multi-pane layouts, and where their click listeners lead. It follows the data-collection entry
 * through the privacy screen to analytics and the main screen's web view, and checks how the
 * mobile-download and SD-card switches react. The helpers reach preferences through whichever
 * PreferenceFragment is shown and fire listeners directly. Each lookup therefore depends on the
 * main looper having been idled after the screen or header changed.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.google.gson.Gson;
import com.ralverio.video.download.VideoDownload;
import com.ralverio.video.download.VideoDownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * Idling after setup lets work posted while the screen came up run, so the preference fragment
     * is in place before find is used.
     */
    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    /**
     * Returns the first PreferenceFragment the fragment manager holds, or null, in which case find
     * fails with a NullPointerException.
     */
    private static PreferenceFragment shown(Activity activity) {
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof PreferenceFragment) return (PreferenceFragment) fragment;
        }
        return null;
    }

    private static Preference find(SettingsActivity activity, String key) {
        return shown(activity).findPreference(key);
    }

    /**
     * Calls the click listener directly instead of going through the preference, so only the
     * listener is tested and a missing listener throws.
     */
    private static void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** Navigates up as the system does: the parent comes to the front and this screen finishes. */
    @Implements(Activity.class)
    public static class ShadowUpActivity extends ShadowActivity {
        /**
         * The activity being shadowed, so the override can call its real startActivity and finish.
         */
        @RealObject private Activity real;

        @Implementation
        protected boolean navigateUpTo(Intent upIntent) {
            // Starting the up intent records it for getNextStartedActivity, and finishing makes
            // isFinishing true, which the single-pane test checks.
            real.startActivity(upIntent);
            real.finish();
            return true;
        }
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShadowUpActivity.class)
    public void singlePaneListsEverySettingOpensLicencesAndCaptionsAndGoesUp() {
        SettingsActivity activity = open();
        // Default qualifiers give a single pane, so one fragment holds the player, download and
        // general settings together.
        assertFalse(activity.onIsMultiPane());
        assertEquals(MainApp.getVersionName(), find(activity, "setting_app_version").getSummary());
        // The device summary joins manufacturer and model with a comma and a space.
        assertEquals(Build.MANUFACTURER + ", " + Build.MODEL, find(activity, "setting_device").getSummary());
        assertTrue(find(activity, "setting_download_to_sd_card") instanceof SwitchPreference);
        // opted in automatically outside the listed countries: no data collection entry
        assertNull(find(activity, "setting_data_collection"));

        click(find(activity, "setting_open_source_licenses"));
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(find(activity, "setting_player_caption"));
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // Home is handled, returning true, and leads through navigateUpTo to the main screen with
        // exactly clear-top and single-top set.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, up.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "xlarge")
    public void anExtraLargeScreenShowsHeadersEachOpeningItsSettings() {
        SettingsActivity activity = open();
        assertTrue(activity.onIsMultiPane());
        // The extra-large qualifier gives multi-pane with three headers, read in a fixed order:
        // indexes 0 to 2 as player, download and general.
        assertEquals(3, activity.getListAdapter().getCount());
        PreferenceActivity.Header player = (PreferenceActivity.Header) activity.getListAdapter().getItem(0);
        PreferenceActivity.Header download = (PreferenceActivity.Header) activity.getListAdapter().getItem(1);
        PreferenceActivity.Header general = (PreferenceActivity.Header) activity.getListAdapter().getItem(2);

        activity.switchToHeader(player);
        // Idled after each switch so find reads the newly shown header's fragment.
        shadowOf(activity.getMainLooper()).idle();
        click(find(activity, "setting_player_caption"));
        assertEquals(Settings.ACTION_CAPTIONING_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        activity.switchToHeader(download);
        shadowOf(activity.getMainLooper()).idle();
        assertTrue(find(activity, "setting_download_on_mobile_network") instanceof SwitchPreference);

        activity.switchToHeader(general);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(MainApp.getVersionName(), find(activity, "setting_app_version").getSummary());
        click(find(activity, "setting_open_source_licenses"));
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Data collection opens the privacy screen; each changed choice switches analytics and reaches the web app. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "de-rDE")
    public void aChangedPrivacyChoiceSwitchesAnalyticsAndTellsTheWebApp() throws Exception {
        // Under the de-rDE locale the data collection entry is present, whereas the default-locale
        // test finds none.
        AdobeLibrary.restart();
        // The saved opt-in starts at 1, so the first pass, which picks 0, is a real change.
        MainApp.setPrivacyOptIn(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = main.findViewById(R.id.webView);
        // The main screen's page finish is played by hand; the JavaScript sent on each change is
        // then read from this web view.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://video.example/");
        SettingsActivity activity = open();

        for (int choice : new int[] {0, 1}) {
            click(find(activity, "setting_data_collection"));
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            // Each pass opens the privacy screen for a result, picks choice 0 or 1 there and
            // confirms, which saves the value before any result returns.
            assertEquals(17, request.requestCode);
            assertEquals(PrivacyActivity.class.getName(), request.intent.getComponent().getClassName());
            PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, request.intent).setup().get();
            privacy.findViewById(choice == 0 ? R.id.privacyChoice1 : R.id.privacyChoice2).performClick();
            privacy.findViewById(R.id.confirmContinue).performClick();
            assertTrue(privacy.isFinishing());

            // The result is RESULT_CANCELED with no data, yet analytics still switch, so settings
            // act on the saved choice rather than on the result code.
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
            ShadowLooper.idleMainLooper();
            // Choice 0 maps to Adobe opt-out and 1 to opt-in; for 1 the web view gets
            // privacyPolicyChanged({"privacyOptIn":1,"optedIn":true});.
            assertEquals(choice == 0 ? MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT
                    : MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
            assertEquals("privacyPolicyChanged({\"privacyOptIn\":" + choice + ",\"optedIn\":" + (choice == 1) + "});",
                    shadowOf(webView).getLastEvaluatedJavascript());
        }
    }

    @Test
    public void theMobileDownloadSwitchWarnsOnlyWhileDownloadsAreActive() {
        SettingsActivity activity = open();
        SwitchPreference mobile = (SwitchPreference) find(activity, "setting_download_on_mobile_network");
        // A fresh account name means no stored downloads, so turning mobile downloads on is
        // accepted without any dialog.
        VideoDownloadManager.getInstance().switchAccount("acct-none-" + System.nanoTime());
        assertTrue(mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, true));
        assertNull(ShadowDialog.getLatestDialog());

        // A download in progress is stored as JSON under VideoDownloads_ plus the account name,
        // then loaded by switching to that account.
        VideoDownload active = new VideoDownload("Movie", "p1", "c1", "http://127.0.0.1/m.mpd", 0, null,
                null, null, 3600000, null, 48, null, null, null, 0, null, null);
        active.status = VideoDownload.DOWNLOAD_STATUS_PROGRESS;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("VideoDownloads_acct-active", new Gson().toJson(new VideoDownload[] {active})).commit();
        VideoDownloadManager.getInstance().switchAccount("acct-active");
        // Turning the switch off is still accepted, returning true, but with a download active a
        // warning dialog is posted, hence the idle before reading it.
        assertTrue(mobile.getOnPreferenceChangeListener().onPreferenceChange(mobile, false));
        ShadowLooper.idleMainLooper();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dialog_content_mobile_download_settings_warning), message.getText().toString());
    }

    @Test
    public void theSdCardSwitchAsksForStorageAndTurnsOffAgainWhenRefused() {
        SettingsActivity activity = open();
        SwitchPreference sdCard = (SwitchPreference) find(activity, "setting_download_to_sd_card");
        sdCard.setEnabled(true);
        // The listener is fired directly, and the checked state is then set as the framework would
        // after acceptance; the change asks for write-storage permission with request code 0.
        sdCard.getOnPreferenceChangeListener().onPreferenceChange(sdCard, true);
        sdCard.setChecked(true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(0, asked.requestCode);
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);

        // Answering the request with a denial, then idling, leaves the switch unchecked again.
        activity.onRequestPermissionsResult(0, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(sdCard.isChecked());
    }
}
