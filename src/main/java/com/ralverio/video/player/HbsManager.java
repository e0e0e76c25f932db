/*
 * Handles the client side of a signed heartbeat exchange with a server whose URL is read from
 * shared preferences. sendHeartbeat posts a JSON body with a Signature header, which is an
 * HMAC-SHA1 over "contentId/token". It also copies the response's Signature header into the parsed
 * JSON. parseHeartbeat then checks ordering, time to live and an HMAC over
 * "allowPlay/timeToLive/token/timestamp" before it accepts allowPlay, token and intervals. Callers
 * schedule the next heartbeat through recordFailure and getNextDelay, which choose between fixed
 * retry delays and server-given intervals. One lazily created instance holds all of this state.
 */
package com.ralverio.video.player;

import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralverio.video.MainApp;
import com.ralverio.video.util.CryptoUtil;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HbsManager {
  private static final String TAG = "HbsManager";

  /** Delays (ms) before the next try after 1, 2 and 3 failures in a row; after more, none. */
  private static final long[] RETRY_DELAYS = {5000L, 10000L, 20000L};

  /**
   * Created on the first getInstance call and reused after that.
   */
  private static HbsManager instance = null;

  private String serverUrl;
  /**
   * Decrypted keys, filled once by loadKeys. A slot whose encoded string is empty stays null.
   */
  private byte[][] keys;
  /**
   * Selects which slot of keys signs outgoing requests and verifies responses. It starts at 2, the
   * slot that has an encoded entry.
   */
  private int keyIndex = 2;

  private long lastTimestamp; // To detect out of order heartbeat responses

  private boolean enabled;
  private boolean allowPlay;
  private boolean signatureValid;
  public String token;
  public String contentId;
  public String signature;
  private ArrayList<Long> intervals; // list of intervals in seconds after which to send the next
                                     // heartbeats
  private int failureCount;
  private boolean initialRequest;

  public static HbsManager getInstance() {
    // The server URL is read from "setting_hbs_server_url" only when the instance is created.
    // Later preference changes reach it only through setServerUrl, and an unset preference leaves
    // it null.
    if (instance == null) {
      instance = new HbsManager();
      // The heartbeat server comes from the settings.
      instance.setServerUrl(PreferenceManager.getDefaultSharedPreferences(MainApp.getAppContext())
          .getString("setting_hbs_server_url", null));
      instance.loadKeys();
    }

    return instance;
  }

  private String computeHmac(String data) {
    byte[] keysArray = loadKeys();
    // Only the first 64 bytes of the selected key are used, so that key must hold at least 64
    // bytes.
    Key key = new SecretKeySpec(keysArray, 0, 64, "HmacSHA1");
    byte[] rawHmac;
    try {
      Mac mac = Mac.getInstance(key.getAlgorithm());
      mac.init(key);
      rawHmac = mac.doFinal(data.getBytes("UTF-8"));
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, e.getMessage(), e);
      return "";
    } catch (InvalidKeyException e) {
      Log.e(TAG, e.getMessage(), e);
      return "";
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, e.getMessage(), e);
      return "";
    }
    // NO_WRAP keeps the Base64 text on one line, so it can be sent as a single HTTP header value.
    return Base64.encodeToString(rawHmac, Base64.NO_WRAP);
  }

  private String computeHmacTwo(String data1, String data2) {
    // For example, contentId "c1" and token "t9" sign the string "c1/t9".
    String data = data1 + "/" + data2;
    return computeHmac(data);
  }

  private String computeHmacFour(String data1, String data2, String data3, String data4) {
    // For example, allowPlay "true", timeToLive "30", token "t9" and timestamp "1700" sign the
    // string "true/30/t9/1700".
    String data = data1 + "/" + data2 + "/" + data3 + "/" + data4;
    return computeHmac(data);
  }

  /**
   * Decrypts every non-empty encoded key on the first call and caches the results. Later calls
   * only index the cache, so setKeyIndex takes effect at the next signature.
   */
  private byte[] loadKeys() {
    if (keys == null) {
      String encodedKeySource = "V2hhdCBpcyB5b3VyIGZhdm9yaXRlIHN1c2hpPw";
      // The decryption key is derived by CryptoUtil from a fixed source string.
      SecretKey decKey = CryptoUtil.deriveKey(encodedKeySource);
      String[] encodedKeys = new String[] {
          "",
          "",
          "H7UA7dpJSauFwNJzSXzmWWW4qeOOUXVXQ5796mtYxMRwUnTHbpGRK6zU4xX0NxYxhJezAUgGiTnRgMUCRgDye1SCT9nrD0MSnENt8xUvnHU"
      };
      keys = new byte[3][];
      for (int i = 0; i < 3; i++) {
        if (encodedKeys[i].length() > 0) {
          byte[] encryptedKeys = Base64.decode(encodedKeys[i], Base64.DEFAULT);
          keys[i] = CryptoUtil.decrypt(encryptedKeys, decKey);
        }
      }
    }
    return keys[keyIndex];
  }

  /**
   * If no server URL is set, nothing is queued and neither listener is called.
   */
  public void sendHeartbeat(String contentId, String token, int position, int audioTrack,
      int textTrack, boolean checkAvailability, Response.Listener<JSONObject> listener,
      Response.ErrorListener errorListener) {
    // Builds the POST body. A JSONException aborts the method before any signature is computed or
    // any request is queued.
    JSONObject request = new JSONObject();
    try {
      request.put("contentID", contentId);
      request.put("token", token);
      request.put("position", position);
      request.put("audioTrackIndex", audioTrack);
      request.put("textTrackIndex", textTrack);
      request.put("checkAvailability", checkAvailability);
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
      return;
    }

    // Computed before the URL check and captured by the anonymous request's getHeaders.
    final String signature = computeHmacTwo(contentId, token);
    if (serverUrl == null || serverUrl.isEmpty()) {
      Log.e(TAG, "HbsManager sendHeartbeatRequest() - mServerUrl is empty!");
      return;
    }
    Request<JSONObject> heartbeatRequest = new JsonObjectRequest(
        Request.Method.POST, serverUrl, request, listener, errorListener) {
      @Override
      public HashMap<String, String> getHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Signature", signature);
        return headers;
      }

      @Override
      protected Response<JSONObject> parseNetworkResponse(NetworkResponse networkResponse) {
        // Copies the server's Signature header into the parsed JSON under "Signature", so
        // parseHeartbeat reads everything from one object. If the header is absent, put with a
        // null value removes the key, and parseHeartbeat then sees "".
        String signature = networkResponse.headers.get("Signature");
        Response<JSONObject> parsedResponse = super.parseNetworkResponse(networkResponse);
        try {
          parsedResponse.result.put("Signature", signature);
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage(), e);
        }

        return parsedResponse;
      }
    };
    // Tagging every heartbeat with TAG lets release cancel all pending ones in a single call.
    heartbeatRequest.setTag(TAG);
    MainApp.getDataClient().add(heartbeatRequest);
  }

  public boolean verifySignature(String allowPlay, String timeToLive, String token, String timestamp, String signature) {
    // Recomputes the HMAC over the four received strings with the current key and compares it to
    // the received signature using String.equals.
    String peerSignature = computeHmacFour(allowPlay, timeToLive, token, timestamp);
    return peerSignature.equals(signature);
  }

  public void parseHeartbeat(JSONObject response) {
    try {
      // Missing fields default to false, 0 or "" here. However, the signature check below reads
      // allowPlay, timeToLive and timestamp with getString, which throws for a missing key, so
      // such a response ends in the catch block with no state changed.
      boolean allowPlay = !response.isNull("allowPlay") && response.getBoolean("allowPlay");
      long timeToLive = response.isNull("timeToLive") ? 0 : response.getLong("timeToLive");
      String token = response.isNull("token") ? "" : response.getString("token");
      long timestamp = response.isNull("timestamp") ? 0 : response.getLong("timestamp");
      String signature = response.isNull("Signature") ? "" : response.getString("Signature");

      // Check for out-of-order responses
      if (timestamp < lastTimestamp) {
        Log.w(TAG, "HBS heartbeat response out of order! " + timestamp + " < " + lastTimestamp);
        return;
      }

      // Check for invalid timeToLive
      if (timeToLive <= 0) {
        Log.w(TAG, "HBS heartbeat response timeToLive missing " + timeToLive);
        return;
      }

      // Only update if the signature matches
      signatureValid = verifySignature(response.getString("allowPlay"), response.getString("timeToLive"),
          token, response.getString("timestamp"), signature);
      // On a mismatch, the previous allowPlay, token, intervals and last timestamp stay in effect.
      if (signatureValid) {
        // The accepted timestamp becomes the lower bound for later responses.
        lastTimestamp = timestamp;
        // Clearing the count makes getNextDelay return to server intervals instead of retry
        // delays.
        failureCount = 0;
        this.allowPlay = allowPlay;
        this.token = token;

        // If there are intervals, parse them and keep them around for later
        if (!response.isNull("intervals")) {
          JSONArray intervals = response.getJSONArray("intervals");
          this.intervals = new ArrayList<Long>();
          for (int i = 0; i < intervals.length(); i++) {
            this.intervals.add(intervals.getLong(i));
          }
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }

  public boolean getAllowPlay() {
    return allowPlay;
  }

  /**
   * Reads the head of the list without removing it; for example, a head of 30 gives 30000.
   */
  public long getNextIntervalMillis() {
    if (!hasIntervals()) {
      return -1L;
    }
    // Get the interval time in seconds and convert to milliseconds
    return intervals.get(0) * 1000L;
  }

  /**
   * Cancels pending heartbeat requests by tag. The heartbeat state fields are not touched.
   */
  public void release() {
    MainApp.getDataClient().cancelAll(TAG);
  }

  public boolean getEnabled() {
    return enabled;
  }

  public boolean hasIntervals() {
    return intervals != null && intervals.size() > 0;
  }

  public void popInterval() {
    if (hasIntervals()) {
      intervals.remove(0);
    }
  }

  public boolean getSignatureValid() {
    return signatureValid;
  }

  public void setAllowPlay(boolean allowPlay) {
    this.allowPlay = allowPlay;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  /**
   * Resetting lastTimestamp here means the next response is accepted whatever its timestamp.
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
    this.lastTimestamp = 0;
  }

  public void setKeyIndex(int keyIndex) {
    this.keyIndex = keyIndex;
  }

  /** Starts a new session: no play allowed, no intervals, no failures, any timestamp accepted. */
  public void reset() {
    allowPlay = false;
    signatureValid = false;
    intervals = null;
    failureCount = 0;
    initialRequest = false;
    lastTimestamp = 0;
  }

  /** Counts a failed or unverified heartbeat; a verified response clears the count. */
  public void recordFailure() {
    failureCount++;
  }

  /**
   * Milliseconds until the next heartbeat: after failures the retry delay for their count, else
   * the next interval the server gave (consumed). -1 when no retry is left or no interval remains.
   */
  public long getNextDelay() {
    // Failures take priority over intervals, and no interval is consumed while retrying. For
    // example, failureCount 1 gives 5000, 3 gives 20000, and 4 gives -1.
    if (failureCount > 0) {
      return failureCount <= RETRY_DELAYS.length ? RETRY_DELAYS[failureCount - 1] : -1L;
    }
    long delay = getNextIntervalMillis();
    // Popping after the read uses each interval once. When no interval is left, the delay is -1
    // and popInterval does nothing.
    popInterval();
    return delay;
  }

  public void setInitialRequest(boolean initialRequest) {
    this.initialRequest = initialRequest;
  }

  public boolean isInitialRequest() {
    return initialRequest;
  }
}
