package com.ralverio.video.landspeeder;

import android.util.Log;

/**
 * Sends each message to android.util.Log under one fixed tag; keys are cast to String, so other
 * types throw ClassCastException.
 */
public class TagLogger implements net.melsatia.Callback {

    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void onStart(Object key) {
        Log.d(tag, (String) key);
    }

    @Override
    public void onError(Object key, Throwable throwable) {
        Log.d(tag, (String) key, throwable);
    }

    @Override
    public void onSuccess(Object key) {
        Log.e(tag, (String) key);
    }

    @Override
    public void onException(Object key, Throwable cause) {
        Log.w(tag, (String) key, cause);
    }

    @Override
    public void onFinish(Object key) {
        Log.v(tag, (String) key);
    }

}
