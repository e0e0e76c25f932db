package com.ralverio.video;

import android.content.SharedPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.ExecutorService;

/**
 * Adobe's library keeps the preferences it opened first and its worker threads for the whole JVM;
 * a write it queued in an earlier test can then block them for good. Tests that read what the
 * library stores start it afresh on the current application (MainApp hands it its context).
 */
final class AdobeLibrary {
    static void restart() throws Exception {
        for (Field field : Class.forName("com.adobe.mobile.StaticMethods").getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof ExecutorService) {
                ((ExecutorService) value).shutdownNow();
                field.set(null, null);
            } else if (value instanceof SharedPreferences) {
                field.set(null, null);
            }
        }
    }
}
