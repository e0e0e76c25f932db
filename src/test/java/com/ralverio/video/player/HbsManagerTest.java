/*
 * Tests HbsManager's heartbeat round trip against a local HTTP server whose handler signs replies
 * with the same 64-byte key the manager is given. setUp points the server URL preference at the
 * handler, clears the singleton so getInstance builds a manager that reads it, injects the key and
 * resets. heartbeat sends one request and pumps the main looper until a callback stores the
 * response or error; parseHeartbeat then updates the play permission, token and queue of next
 * delays the tests read.
 */
package com.ralverio.video.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;

import standin.HeartbeatHandler;
import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HbsManagerTest {
  private final byte[] key = new byte[64];
  private LoopbackServer server;
  private HeartbeatHandler hbs;
  private HbsManager manager;
  private JSONObject response;
  private VolleyError error;

  @Before
  public void setUp() throws Exception {
    Arrays.fill(key, (byte) 7);
    server = new LoopbackServer();
    // The tests below expect this handler's replies to schedule delays of 30000 ms then 45000 ms.
    hbs = new HeartbeatHandler(key, 60, 30, 45);
    server.addContext("/hbs", hbs);
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("setting_hbs_server_url", server.url("/hbs")).commit();
    // The singleton survives between tests; nulling it makes getInstance build a fresh manager
    // that reads the URL set just above.
    Field instance = HbsManager.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
    manager = HbsManager.getInstance();
    // The run's own signing key, in the slot loadKeys would fill.
    setKey(key.clone());
    manager.reset();
  }

  private void setKey(byte[] signingKey) throws Exception {
    Field keys = HbsManager.class.getDeclaredField("keys");
    keys.setAccessible(true);
    keys.set(manager, new byte[][] {null, null, signingKey});
  }

  @After
  public void tearDown() {
    server.close();
  }

  /**
   * Clearing both fields first keeps a previous call's result from ending the wait; callbacks
   * arrive through the main looper, so it is idled each round, with a 10 s wall-clock limit.
   */
  private void heartbeat(String contentId, String token) throws InterruptedException {
    response = null;
    error = null;
    manager.sendHeartbeat(contentId, token, 83, 1, -1, false, r -> response = r, e -> error = e);
    long deadline = System.currentTimeMillis() + 10000;
    while (response == null && error == null) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(5);
    }
  }

  @Test
  public void entitledTokenIsAllowedAndTheServerIntervalsScheduleTheNextBeats() throws Exception {
    hbs.entitle("c1", "t1");
    heartbeat("c1", "t1");
    manager.parseHeartbeat(response);
    assertTrue(manager.getSignatureValid());
    assertTrue(manager.getAllowPlay());
    assertNotEquals("t1", manager.token);
    // Each getNextDelay takes the next scheduled delay; once the two are used it returns -1.
    assertEquals(30000, manager.getNextDelay());
    assertEquals(45000, manager.getNextDelay());
    assertEquals(-1, manager.getNextDelay());

    // The rotated token keeps the entitlement; a token never entitled is refused.
    heartbeat("c1", manager.token);
    manager.parseHeartbeat(response);
    assertTrue(manager.getAllowPlay());
    heartbeat("c1", "t0");
    manager.parseHeartbeat(response);
    assertTrue(manager.getSignatureValid());
    assertFalse(manager.getAllowPlay());
  }

  @Test
  public void responseWithABadSignatureChangesNothing() throws Exception {
    hbs.entitle("c1", "t1");
    heartbeat("c1", "t1");
    // Copied because put edits the response in place; the forged fields break the signature, so
    // parsing leaves play refused and no delay scheduled.
    JSONObject genuine = new JSONObject(response.toString());
    response.put("token", "forged");
    response.put("timestamp", response.getLong("timestamp") + 1000);
    manager.parseHeartbeat(response);
    assertFalse(manager.getSignatureValid());
    assertFalse(manager.getAllowPlay());
    assertEquals(-1, manager.getNextDelay());

    // Its later timestamp does not make the genuine response look out of order.
    manager.parseHeartbeat(genuine);
    assertTrue(manager.getAllowPlay());
  }

  @Test
  public void requestSignedWithAnotherKeyIsRefused() throws Exception {
    byte[] other = new byte[64];
    Arrays.fill(other, (byte) 9);
    // With a key the handler does not share, the request is rejected with HTTP 403, delivered
    // through the error callback.
    setKey(other);
    heartbeat("c1", "t1");
    assertEquals(403, error.networkResponse.statusCode);
  }

  @Test
  public void failuresRetryAfterGrowingDelaysUntilTheyRunOut() throws Exception {
    // Each failure doubles the retry delay from 5000 ms: 5000, 10000, 20000, and the fourth gives
    // -1, no more retries.
    manager.recordFailure();
    assertEquals(5000, manager.getNextDelay());
    manager.recordFailure();
    assertEquals(10000, manager.getNextDelay());
    manager.recordFailure();
    assertEquals(20000, manager.getNextDelay());
    manager.recordFailure();
    assertEquals(-1, manager.getNextDelay());

    hbs.entitle("c1", "t1");
    heartbeat("c1", "t1");
    manager.parseHeartbeat(response);
    assertEquals(30000, manager.getNextDelay());
    manager.reset();
    assertFalse(manager.getAllowPlay());
    assertEquals(-1, manager.getNextDelay());
  }
}
