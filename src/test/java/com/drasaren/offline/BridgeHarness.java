/*
 * Runs the app as its host does: MainActivity created under Robolectric with the Keystore
 * stand-in installed and the server stand-in serving the release origin, and calls sent through
 * the bridge as the renderer sends them.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;

import com.drasaren.offline.stubs.AndroidKeyStoreStandIn;
import com.drasaren.offline.stubs.ServerStandIn;
import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.net.BindException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class BridgeHarness {
  static final String ORIGIN = "https://localhost:47443";
  private static boolean serving;
  MainActivity activity;

  @Before
  public void launchApp() throws Exception {
    AndroidKeyStoreStandIn.install();
    OfflineNativeSession.clearActive();
    if (!serving) {
      try {
        ServerStandIn.start(47443);
      } catch (BindException alreadyServing) {
        // An earlier Robolectric sandbox in this JVM started it.
      }
      serving = true;
    }
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** The resolved object's JSON text, or the rejection message. */
  String call(String plugin, String method, String json) throws Exception {
    try {
      return activity.call(plugin, method, new JSObject(json)).get(30, TimeUnit.SECONDS).toString();
    } catch (ExecutionException rejection) {
      return rejection.getCause().getMessage();
    }
  }

  /** OfflineHost.request as the renderer sends it; resolves to the server's envelope. */
  String request(String method, String url, String body) throws Exception {
    return call("OfflineHost", "request",
        new JSObject().put("method", method).put("url", url).put("body", body).toString());
  }

  /** Starts a pairing and returns the data that the renderer sees. */
  JSONObject startPairing() throws Exception {
    String reply = request("POST", ORIGIN + "/api/v1/offline/pair/start", "{\"device_name\":\"test\"}");
    return new JSONObject(reply).getJSONObject("body").getJSONObject("data");
  }

  JSONObject poll(String deviceCode) throws Exception {
    String reply = request("POST", ORIGIN + "/api/v1/offline/pair/poll", "{\"device_code\":\"" + deviceCode + "\"}");
    return new JSONObject(reply).getJSONObject("body").getJSONObject("data");
  }

  /** What the signed-in user does on the online site's /security page. */
  void approve(String userCode, int userId, int companyId) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + "/security").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream()) {
      output.write(new JSONObject().put("user_code", userCode).put("user_id", userId)
          .put("company_id", companyId).put("approve", true).toString().getBytes(StandardCharsets.UTF_8));
    }
    assertEquals(200, connection.getResponseCode());
  }

  /** Pairs, approves and activates, as the renderer and the user do. */
  String pairAndActivate(int userId, int companyId) throws Exception {
    JSONObject pairing = startPairing();
    approve(pairing.getString("user_code"), userId, companyId);
    assertEquals("approved", poll(pairing.getString("device_code")).getString("status"));
    return call("OfflineHost", "activatePairedDevice", "{\"companyId\":" + companyId + "}");
  }
}
