/*
 * Builds the Cast framework configuration. The receiver application ID is read from the default
 * shared preferences, and media notification actions and a ten-second skip step are added. Both
 * the notification tap target and the expanded controller point at
 * CustomExpandedControllerActivity. The nested image picker chooses which metadata image each Cast
 * UI surface shows.
 */
package com.ralverio.video.cast;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.ralverio.video.MainApp;
import com.ralverio.video.cast.expandedcontrols.CustomExpandedControllerActivity;

import java.util.ArrayList;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    public CastOptions getCastOptions(Context context) {

        // Preferences are read through MainApp's application context rather than the context
        // passed in.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext());
        String receiverAppId;
        boolean useCustomId = sharedPref.getBoolean("setting_cast_app_custom", false);

        // When the custom switch is off, the ID selected in settings is used; otherwise the
        // typed-in custom ID is used. Both lookups fall back to the same default when the key is
        // absent.
        if (useCustomId == false) {
            receiverAppId = sharedPref.getString("setting_cast_app", "5F6A0BB7");  // normal proc. used.
        } else {
            receiverAppId = sharedPref.getString("setting_cast_app_custom_input", "5F6A0BB7"); // custom id entered in settings.
        }

        List<String> buttonActions = new ArrayList<>();
        buttonActions.add(MediaIntentReceiver.ACTION_REWIND);
        buttonActions.add(MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK);
        buttonActions.add(MediaIntentReceiver.ACTION_FORWARD);
        buttonActions.add(MediaIntentReceiver.ACTION_STOP_CASTING);
        // These indices point into buttonActions by position: 1 is toggle playback and 3 is stop
        // casting. Reordering or inserting actions above them changes which buttons the compact
        // notification shows.
        int[] compatButtonActionIndices = new int[]{1 /* ACTION_TOGGLE_PLAYBACK */, 3 /* ACTION_STOP_CASTING */};
        // The skip step sets how far the rewind and forward actions move.
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(buttonActions, compatButtonActionIndices)
                .setSkipStepMs(NotificationOptions.SKIP_STEP_TEN_SECONDS_IN_MS)
                .setTargetActivityClassName(CustomExpandedControllerActivity.class.getName())
                .build();

        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new MetadataImagePicker()) // Set Image picker object to choose among the media metadata images
                .setNotificationOptions(notificationOptions)  // Set Notification Control Pannel/ custom media controller for cast device
                .setExpandedControllerActivityClassName(CustomExpandedControllerActivity.class.getName())
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId(receiverAppId)
                .setCastMediaOptions(mediaOptions)
                .build();



    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }


    // For Image Picker Service
    private static class MetadataImagePicker extends ImagePicker {

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, int type) {
            // With no metadata or no images, null is returned and no image is shown.
            if ((mediaMetadata == null) || !mediaMetadata.hasImages()) {
                return null;
            }
            List<WebImage> images = mediaMetadata.getImages();
            // With a single image, that image serves every type.
            if (images.size() == 1) {
                return images.get(0);
            } else {
                // With two or more images, the route dialog background gets the first one and
                // every other type gets the second. For example, with three images a notification
                // gets images.get(1), and any images after it are never picked.
                if (type == IMAGE_TYPE_MEDIA_ROUTE_CONTROLLER_DIALOG_BACKGROUND) {
                    return images.get(0);
                } else {
                    return images.get(1);
                }
            }
        }

    }
}
