package com.ralverio.video.cast.expandedcontrols;

import android.util.Log;
import android.view.View;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.cast.framework.media.uicontroller.UIController;
import com.ralverio.video.MainApp;

/**
 * Rewind and forward buttons for the expanded controls. The view tag "rwd" or "ffwd" selects the
 * direction.
 */
public class SeekButtonController extends UIController {

    RemoteMediaClient remoteMediaClient;
    CastSession castSession;
    private final View view;

    public SeekButtonController(View view) {

        this.view = view;
        this.view.setClickable(true);

        this.view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {


                // The session is looked up on every click, so the current cast session is used
                // rather than one from construction, and no client is kept from an ended one.
                remoteMediaClient = null;
                castSession = CastContext.getSharedInstance(MainApp.getAppContext()).getSessionManager().getCurrentCastSession();
                if (castSession != null) {
                    remoteMediaClient = castSession.getRemoteMediaClient();
                }


                if (view.getTag().equals("rwd")) {

                    if (remoteMediaClient != null) {
                        // Steps back 10000 ms from the approximate position, for example 65000 ms
                        // becomes 55000 ms, logged as 55; within the first 10 s it goes to 0.
                        long targetPosition = Math.max(0, remoteMediaClient.getApproximateStreamPosition()-10000);
                        Log.d("CAST_REWIND_BUTTON", "Seeking back to position:" + targetPosition/1000);
                        remoteMediaClient.seek(targetPosition);
                    }

                } else if (view.getTag().equals("ffwd")) {

                    if (remoteMediaClient != null) {
                        // Steps forward the same 10000 ms, for example 65000 ms becomes 75000 ms.
                        long targetPosition = remoteMediaClient.getApproximateStreamPosition()+10000;
                        Log.d("CAST_REWIND_BUTTON", "Seeking fwd to position:" + targetPosition / 1000);
                        remoteMediaClient.seek(targetPosition);
                    }

                }
            }
        });
    }
}
