/*
 * Drives the privacy consent screen in its two modes. Opened from the main screen, the choices
 * stay hidden until asked for and back is refused. Opened from settings, the choices show at once
 * and back leaves. Each path ends by confirming a choice and reading the saved opt-in from
 * MainApp, where the first choice saves 0 and the second 1.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class PrivacyActivityTest {

    /**
     * Starts the screen with the caller's name in the "activity" extra, which is what tells the
     * two modes apart, and runs it through setup to the resumed state.
     */
    private static ActivityController<PrivacyActivity> open(String from) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PrivacyActivity.class).putExtra("activity", from);
        return Robolectric.buildActivity(PrivacyActivity.class, intent).setup();
    }

    @Test
    public void firstRunBlocksBackOpensThePolicyAndSavesTheChosenServiceDataOnly() {
        ActivityController<PrivacyActivity> controller = open("mainActivity");
        PrivacyActivity activity = controller.get();
        // Until modifySettings is pressed, the choice buttons are not in the view tree at all, so
        // the lookup gives null.
        assertNull(activity.findViewById(R.id.privacyChoice1));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // "learn more" shows the policy page of the web app's server
        activity.findViewById(R.id.privacyLink).performClick();
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenPrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        OpenPrivacyPolicyActivity page = Robolectric.buildActivity(OpenPrivacyPolicyActivity.class, policy).setup().get();
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://video.example/privacy", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.modifySettings).performClick();
        // Idles the main looper so work the click posted has run before the choices are read; the
        // second choice starts selected.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.modifySettings).getVisibility());
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.privacyChoice2)).isChecked());
        activity.findViewById(R.id.privacyChoice1).performClick();
        // The pick outlives the screen being recreated, as on a rotation.
        activity = controller.recreate().get();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.privacyChoice1)).isChecked());
        activity.findViewById(R.id.confirmContinue).performClick();

        assertEquals(0, MainApp.getPrivacyOptIn());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fromSettingsTheChoicesShowAtOnceAndAdditionalDataIsSaved() {
        // Seeds the saved value so the screen must reflect it: 0 checks the first choice.
        MainApp.setPrivacyOptIn(0);
        PrivacyActivity activity = open("settingsActivity").get();
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.privacyChoice1)).isChecked());

        activity.findViewById(R.id.privacyChoice2).performClick();
        activity.findViewById(R.id.confirmContinue).performClick();
        assertEquals(1, MainApp.getPrivacyOptIn());

        // Unlike the first-run mode, back is allowed here and finishes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
