/*
 * Maps a few fixed key-id URNs to endpoints. For a known id, it fetches that endpoint with a
 * blocking GET and returns the body as a string. Unknown ids and fetch failures both yield null,
 * so callers cannot tell the two cases apart.
 */
package com.ralverio.video.player;

import android.util.Log;

import java.util.HashMap;

public class MarlinMs3UrlTable {
    private static HashMap<String, String> urlMap = new HashMap<String, String>();
    static {
        urlMap.put("urn:marlin:kid:000102030405060708090a0b0c0d0e0f", "http://mobile-test.intertrust.com/cgi-bin/get-token?MS3-urn:marlin:kid:000102030405060708090a0b0c0d0e0f");
        urlMap.put("urn:marlin:kid:b366360da82e9c6e0b0984002a362c00", "http://content-access.intertrust-dev.com/DSHT006/ms3ext");
        urlMap.put("urn:marlin:kid:b366360da82e9c6e0b0984002a362cf2", "http://content-access.intertrust-dev.com/EXPR005/ms3ext");
    }

    public static String getUrlForKid(String kid) {
        if (urlMap.containsKey(kid)) {
            try {
                // The body is decoded with the platform default charset on the caller's thread.
                return new String(HttpUtil.get(urlMap.get(kid),null));
            } catch (Exception e) {
                Log.e("MarlinSampleMS3Urls", "Failed to fetch MS3 URL");
                return null;
            }
        } else {
            return null;
        }
    }
}
