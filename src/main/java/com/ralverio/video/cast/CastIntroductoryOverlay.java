/*
 * Shows a one-screen Cast introduction whose visible image depends on the calling screen. Pressing
 * its OK button records on the CastNativeHandler singleton that the overlay was shown, then closes
 * it.
 */
package com.ralverio.video.cast;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ralverio.video.CastNativeHandler;
import com.ralverio.video.R;

public class CastIntroductoryOverlay extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cast_introductory_overlay);

        String originFrom = getIntent().getStringExtra("orignFrom");
        // The comparison ignores case, so "MainActivity" also matches. That value hides the
        // downloads image, and any other value hides the main-activity image, which leaves exactly
        // one of the two visible.
        if(originFrom.equalsIgnoreCase("mainActivity")){
            ImageView overlayImage=(ImageView) findViewById(R.id.myDownloadsCastImage);
            overlayImage.setVisibility(View.INVISIBLE);
        }else{
            ImageView overlayImage=(ImageView) findViewById(R.id.MainActivityCastImage);
            overlayImage.setVisibility(View.INVISIBLE);
        }

        final Button button = (Button) findViewById(R.id.introductionOverlayOkButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before finish() so that it is already recorded when the activity
                // closes.
                CastNativeHandler.getInstance().setIntroOverlayShown(true);
                finish();
            }
        });



    }

}
