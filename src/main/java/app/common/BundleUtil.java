/*
 * Copies a Bundle into a new HashMap of strings. Each value is converted with String.valueOf, and
 * null values are left out.
 */
package app.common;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class BundleUtil {

    public static Map<String, String> toStringMap(Bundle bundle) {

        Map<String, String> map = new HashMap<String, String>();
        // A null bundle yields an empty, mutable map rather than null, so callers can always
        // iterate the result.
        if (bundle == null) {
            return map;
        }

        for (String key : bundle.keySet()) {
            Object o = bundle.get(key);
            if (o != null) {
                String value = String.valueOf(o);
                map.put(key, value);
            }
        }

        return map;
    }

}
