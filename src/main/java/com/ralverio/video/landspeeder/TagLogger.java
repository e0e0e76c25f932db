package com.ralverio.video.landspeeder;

import android.util.Log;

/**
 * Sends each message to android.util.Log under one fixed tag; keys are cast to String, so other
 * types throw ClassCastException.
 */
public class TagLogger implements b.d.a.a.a.a.a.c.a_2 {

    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void a(Object key) {
        Log.d(tag, (String) key);
    }

    @Override
    public void b(Object key, Throwable throwable) {
        Log.d(tag, (String) key, throwable);
    }

    @Override
    public void c(Object key) {
        Log.e(tag, (String) key);
    }

    @Override
    public void d(Object key, Throwable cause) {
        Log.w(tag, (String) key, cause);
    }

    @Override
    public void e(Object key) {
        Log.v(tag, (String) key);
    }

}
