package com.ralverio.video.landspeeder;

import android.util.Log;

/**
 * Sends each message to android.util.Log under one fixed tag; each is cast to String, so other
 * types throw ClassCastException.
 */
public class TagLogger implements net.melsatia.Callback {

    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void debug(Object message) {
        Log.d(tag, (String) message);
    }

    @Override
    public void debug(Object message, Throwable throwable) {
        Log.d(tag, (String) message, throwable);
    }

    @Override
    public void warn(Object message) {
        Log.e(tag, (String) message);
    }

    @Override
    public void error(Object message, Throwable cause) {
        Log.w(tag, (String) message, cause);
    }

    @Override
    public void info(Object message) {
        Log.v(tag, (String) message);
    }

}
