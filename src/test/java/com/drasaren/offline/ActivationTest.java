/*
 * Runs pairing and activation through the bridge and checks three things. Activation stores the
 * user and company in the offline profile preferences and opens a native session scoped
 * "user:company" with a bearer. It is refused until the pairing is approved for the requested
 * company. It is also refused when a different profile is already stored.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;
import org.junit.Test;

public class ActivationTest extends BridgeHarness {
  /**
   * The expected rejection both before any approval and when the approved company is not the one
   * requested.
   */
  static final String NOT_READY = "راه‌اندازی این جفت‌سازی آماده نیست یا هم‌اکنون در حال انجام است؛ یک لحظه صبر کنید و وضعیت برنامه را بررسی کنید.";

  @Test
  public void activationVerifiesTheLeaseStoresTheProfileAndStartsTheSession() throws Exception {
    assertEquals("{\"userId\":3,\"companyId\":7}", pairAndActivate(3, 7));
    SharedPreferences profile = activity.getSharedPreferences("drasaren_offline_profile_v1", Context.MODE_PRIVATE);
    assertEquals(3, profile.getInt("user_id", 0));
    assertEquals(7, profile.getInt("company_id", 0));
    assertEquals("3:7", OfflineNativeSession.activeScope());
    assertTrue(OfflineNativeSession.hasActiveBearer());
  }

  @Test
  public void activationWaitsForTheApprovalOfThatCompany() throws Exception {
    JSONObject pairing = startPairing();
    assertEquals(NOT_READY, call("OfflineHost", "activatePairedDevice", "{\"companyId\":7}"));
    approve(pairing.getString("user_code"), 3, 7);
    poll(pairing.getString("device_code"));
    // The pairing was approved for company 7, so activating for company 8 must still be refused.
    assertEquals(NOT_READY, call("OfflineHost", "activatePairedDevice", "{\"companyId\":8}"));
  }

  @Test
  public void anotherStoredProfileIsNotReplaced() throws Exception {
    activity.getSharedPreferences("drasaren_offline_profile_v1", Context.MODE_PRIVATE).edit()
        .putInt("user_id", 5).putInt("company_id", 12).commit();
    assertTrue(pairAndActivate(3, 7).startsWith("روی این گوشی پروفایل آفلاینِ کاربر یا شرکت دیگری ذخیره شده است"));
    // The failed activation leaves no active scope behind.
    assertEquals(null, OfflineNativeSession.activeScope());
  }
}
