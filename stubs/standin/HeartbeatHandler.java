// Stand-in for the heartbeat (HBS) server: not the real service. It checks the request's HMAC-SHA1
// signature (over contentID/token) with the key the run gives it, allows play for the tokens the
// run entitled or it issued, rotates the token, and signs its answer (allowPlay/timeToLive/token/timestamp).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Answers a heartbeat only when the Signature header equals the HMAC-SHA1 of contentID/token. Play
 * is allowed for an entitled pair, which then gets a fresh random token that is also entitled,
 * while the old token stays valid. Timestamps rise strictly, by at least one millisecond per
 * answer, and malformed JSON gets 400.
 */
public class HeartbeatHandler implements HttpHandler {
  private final byte[] key;
  private final long[] intervalsSeconds;
  private final long timeToLiveSeconds;
  private final Set<String> entitled = ConcurrentHashMap.newKeySet();
  private long lastTimestamp;

  /** key: at least 64 bytes, of which the first 64 sign. */
  public HeartbeatHandler(byte[] key, long timeToLiveSeconds, long... intervalsSeconds) {
    this.key = key;
    this.timeToLiveSeconds = timeToLiveSeconds;
    this.intervalsSeconds = intervalsSeconds;
  }

  public void entitle(String contentId, String token) {
    entitled.add(contentId + "/" + token);
  }

  public String sign(String data) throws GeneralSecurityException {
    Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key, 0, 64, "HmacSHA1"));
    return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
  }

  @Override
  public void handle(HttpExchange exchange) throws IOException {
    try {
      JSONObject request = new JSONObject(new String(LoopbackServer.readBody(exchange), StandardCharsets.UTF_8));
      String contentId = request.getString("contentID");
      String token = request.getString("token");
      if (!sign(contentId + "/" + token).equals(exchange.getRequestHeaders().getFirst("Signature"))) {
        LoopbackServer.reply(exchange, 403, "bad signature".getBytes(StandardCharsets.UTF_8), "text/plain");
        return;
      }
      boolean allowPlay = entitled.contains(contentId + "/" + token);
      String nextToken = token;
      if (allowPlay) {
        nextToken = UUID.randomUUID().toString();
        entitled.add(contentId + "/" + nextToken);
      }
      long timestamp;
      synchronized (this) {
        timestamp = lastTimestamp = Math.max(lastTimestamp + 1, System.currentTimeMillis());
      }
      JSONObject response = new JSONObject()
          .put("allowPlay", allowPlay)
          .put("timeToLive", timeToLiveSeconds)
          .put("token", nextToken)
          .put("timestamp", timestamp);
      JSONArray intervals = new JSONArray();
      for (long interval : intervalsSeconds) {
        intervals.put(interval);
      }
      response.put("intervals", intervals);
      exchange.getResponseHeaders().set("Signature",
          sign(allowPlay + "/" + timeToLiveSeconds + "/" + nextToken + "/" + timestamp));
      LoopbackServer.reply(exchange, 200, response.toString().getBytes(StandardCharsets.UTF_8),
          "application/json");
    } catch (JSONException e) {
      LoopbackServer.reply(exchange, 400, new byte[0], "text/plain");
    } catch (GeneralSecurityException e) {
      throw new IOException(e);
    }
  }
}
