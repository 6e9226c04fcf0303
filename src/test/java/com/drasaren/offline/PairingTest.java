/*
 * Checks pairing through the request bridge. Start keeps the access token on the native side and
 * refuses a second start while one is pending. Poll reports pending until the user approves, then
 * the approved company. Cancel revokes the pairing, so later polls are refused.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class PairingTest extends BridgeHarness {
  /**
   * The generic refusal, which the forwarding test also expects when no native session exists.
   */
  static final String REFUSED = "درخواست امن برنامه رد شد؛ علت در گروه کنترل امنیتی تشخیص داده شد، نه خطای ورود.";

  @Test
  public void startKeepsTheTokenNativeAndPollSeesTheApproval() throws Exception {
    JSONObject pairing = startPairing();
    assertFalse(pairing.has("access_token"));
    assertTrue(OfflineNativeSession.hasPendingPairing());
    assertEquals("یک درخواست جفت‌سازی دیگر فعال است؛ کمی صبر کنید یا برنامه را دوباره باز کنید.",
        request("POST", ORIGIN + "/api/v1/offline/pair/start", "{}"));
    String deviceCode = pairing.getString("device_code");
    assertEquals("pending", poll(deviceCode).getString("status"));
    approve(pairing.getString("user_code"), 3, 7);
    JSONObject approved = poll(deviceCode);
    assertEquals("approved", approved.getString("status"));
    assertEquals(7, approved.getInt("company_id"));
    // The native side keeps the approved company; activation for any other company is refused, as
    // the activation test shows.
    assertEquals(7, OfflineNativeSession.pairingCompanyId());
  }

  @Test
  public void cancelRevokesAndForgetsThePairing() throws Exception {
    String cancel = "{\"device_code\":\"" + startPairing().getString("device_code") + "\"}";
    JSONObject reply = new JSONObject(request("POST", ORIGIN + "/api/v1/offline/pair/cancel", cancel));
    assertEquals("revoked", reply.getJSONObject("body").getJSONObject("data").getString("status"));
    assertFalse(OfflineNativeSession.hasPendingPairing());
    // The device code that polled successfully before is refused once the pairing is cancelled.
    assertEquals(REFUSED, request("POST", ORIGIN + "/api/v1/offline/pair/poll", cancel));
  }
}
