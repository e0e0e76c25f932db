/*
 * Receives messages on the custom Cast channel named by getNamespace and only logs each message's
 * text at debug level; nothing is replied, stored or parsed.
 */
package com.ralverio.video.cast;

import android.util.Log;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;

public class CastChannelListener implements Cast.MessageReceivedCallback {
    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace,
                                  String message) {
        Log.d("PSVCastChannel", "onMessageReceived: " + message);
    }

    // Custom message channel namespace
    public String getNamespace() {
        return "urn:x-cast:psv";
    }
}
