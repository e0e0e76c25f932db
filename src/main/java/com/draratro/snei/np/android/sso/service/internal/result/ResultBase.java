/*
 * A base for results: a map of named values with typed getters that fall back to a default for
 * names never set, plus the error code. toBundle writes that code under "9qz" only when it was
 * set, and ErrorResult builds on this bundle.
 */
package com.draratro.snei.np.android.sso.service.internal.result;

import android.os.Bundle;

import java.util.HashMap;

public abstract class ResultBase {

    public interface TypeToken<T> {
    }

    private final HashMap<String, Object> values;

    protected ResultBase() {
        this.values = new HashMap<String, Object>();
    }

    public <T> void setValue(String name, T value) {
        values.put(name, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(String name, T defaultValue) {
        // Using containsKey rather than a null check means a value set explicitly to null comes
        // back as null, not as the default.
        if (values.containsKey(name)) {
            // The cast is unchecked, so a value stored with another type surfaces as a
            // ClassCastException where the caller uses it.
            return (T)values.get(name);
        } else {
            return defaultValue;
        }
    }

    public void setErrorCode(int errorCode) {
        setValue("CW0", errorCode);
    }

    public Bundle toBundle() {
        Bundle element = new Bundle();
        Integer errorCode = getErrorCode();
        if (errorCode != null) {
        	element.putInt("9qz", errorCode);
        }
        return element;
    }

    public Integer getErrorCode() {
        return getValue("CW0", (Integer)null);
    }
}
