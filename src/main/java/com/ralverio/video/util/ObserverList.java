package com.ralverio.video.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Observers notified one by one; the list may change while a dispatch runs.
 */
public class ObserverList<T> {

    public interface Callback<T> {
        void invoke(T observer);
    }

    private final CopyOnWriteArrayList<T> observers = new CopyOnWriteArrayList<T>();

    public void dispatch(Callback<T> callback) {
        for (T observer : observers) {
            callback.invoke(observer);
        }
    }
}
