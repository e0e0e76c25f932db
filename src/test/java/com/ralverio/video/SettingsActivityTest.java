package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();
        return activity;
    }

    private static Preference find(SettingsActivity activity, String key) {
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return fragment.findPreference(key);
    }

    @Test
    public void singlePaneListsEverySettingAndOpensTheLicences() {
        SettingsActivity activity = open();
        assertFalse(activity.onIsMultiPane());
        assertEquals(MainApp.getVersionName(), find(activity, "setting_app_version").getSummary());
        assertEquals(Build.MANUFACTURER + ", " + Build.MODEL, find(activity, "setting_device").getSummary());
        assertTrue(find(activity, "setting_download_to_sd_card") instanceof SwitchPreference);

        Preference licences = find(activity, "setting_open_source_licenses");
        licences.getOnPreferenceClickListener().onPreferenceClick(licences);
        assertEquals(OpenSourceLicenseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStoragePermissionTurnsTheSdCardSwitchOffAgain() {
        SettingsActivity activity = open();
        SwitchPreference sdCard = (SwitchPreference) find(activity, "setting_download_to_sd_card");
        sdCard.setEnabled(true);
        sdCard.getOnPreferenceChangeListener().onPreferenceChange(sdCard, true);
        sdCard.setChecked(true);

        activity.onRequestPermissionsResult(0, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(activity.getMainLooper()).idle();
        assertFalse(sdCard.isChecked());
    }
}
