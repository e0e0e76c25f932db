/*
 * Opens CastIntroductoryOverlay as the main screen would, then checks that only that screen's
 * cast-button image shows and that OK records the overlay as shown and closes it.
 */
package com.ralverio.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.ralverio.video.cast.CastIntroductoryOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastIntroductoryOverlayTest {

    @Test
    public void overlayShowsTheOriginsCastButtonAndOkMarksItShown() {
        // The "orignFrom" extra picks which screen's cast image is visible; "mainActivity" selects
        // the main screen's.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CastIntroductoryOverlay.class)
                .putExtra("orignFrom", "mainActivity");
        CastIntroductoryOverlay overlay = Robolectric.buildActivity(CastIntroductoryOverlay.class, intent).setup().get();
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.myDownloadsCastImage).getVisibility());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.MainActivityCastImage).getVisibility());

        overlay.findViewById(R.id.introductionOverlayOkButton).performClick();
        // The default is false, so only a write by the OK button makes this pass; CastTest relies
        // on this preference to keep the overlay from starting again.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(overlay)
                .getBoolean("show_cast_introductory_overlay", false));
        assertTrue(overlay.isFinishing());
    }
}
