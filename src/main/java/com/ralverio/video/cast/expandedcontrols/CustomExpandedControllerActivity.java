package com.ralverio.video.cast.expandedcontrols;

import android.os.Bundle;
import android.widget.ImageView;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;
import com.ralverio.video.R;

/**
 * The framework's expanded controller with the app's -10 s / +10 s buttons in the first and last
 * button slots (declared as custom slots in ExpandedControllerTheme).
 */
public class CustomExpandedControllerActivity extends ExpandedControllerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindSeekButton(getButtonImageViewAt(0), "rwd", R.drawable.cast_seek_rewind);
        bindSeekButton(getButtonImageViewAt(getButtonSlotCount() - 1), "ffwd", R.drawable.cast_seek_forward);
    }

    private void bindSeekButton(ImageView button, String tag, int image) {
        button.setTag(tag);
        button.setImageResource(image);
        getUIMediaController().bindViewToUIController(button, new SeekButtonController(button));
    }
}
