/*
 * Checks the offline profile across launches. A bearer is reported only after activation.
 * startOfflineClient restores the stored user and company as the scope without a bearer, and
 * clears any scope when no profile is stored. clearOfflineProfile refuses any profile but the
 * active one; for the active one it wipes the scope, bearer, stored preferences and the scope's
 * key.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;

public class OfflineProfileTest extends BridgeHarness {
  @Test
  public void aBearerIsAvailableOnlyOnceActivated() throws Exception {
    assertEquals("{\"available\":false}", call("OfflineHost", "getBearerToken", "{}"));
    pairAndActivate(3, 7);
    assertEquals("{\"available\":true}", call("OfflineHost", "getBearerToken", "{}"));
  }

  @Test
  public void startOfflineClientRestoresTheStoredProfileOnTheNextLaunch() throws Exception {
    pairAndActivate(3, 7);
    // Clearing only the in-memory session, as a relaunch would, leaves the stored profile in place
    // for startOfflineClient to read.
    OfflineNativeSession.clearActive();
    assertEquals("{\"userId\":3,\"companyId\":7}", call("OfflineHost", "startOfflineClient", "{}"));
    assertEquals("3:7", OfflineNativeSession.activeScope());
    assertFalse(OfflineNativeSession.hasActiveBearer());
  }

  @Test
  public void startOfflineClientWithoutAProfileClearsTheScope() throws Exception {
    ((OfflineCryptoPlugin) activity.getPlugin("OfflineCrypto")).bindActiveScope(3, 7);
    assertEquals("{}", call("OfflineHost", "startOfflineClient", "{}"));
    assertNull(OfflineNativeSession.activeScope());
  }

  @Test
  public void clearOfflineProfileWipesOnlyTheActiveProfile() throws Exception {
    pairAndActivate(3, 7);
    JSONObject sealed = new JSONObject(call("OfflineCrypto", "encrypt", "{\"scope\":\"3:7\",\"aad\":\"\",\"plaintext\":\"AQID\"}"));
    // Company 8 is not the active profile, so the call is rejected and the 3:7 scope below is
    // untouched.
    assertEquals("Could not securely clear the active Android offline profile",
        call("OfflineHost", "clearOfflineProfile", "{\"userId\":3,\"companyId\":8}"));
    assertEquals("3:7", OfflineNativeSession.activeScope());
    assertEquals("{\"cleared\":true}", call("OfflineHost", "clearOfflineProfile", "{\"userId\":3,\"companyId\":7}"));
    assertNull(OfflineNativeSession.activeScope());
    assertFalse(OfflineNativeSession.hasActiveBearer());
    assertEquals(0, activity.getSharedPreferences("drasaren_offline_profile_v1", Context.MODE_PRIVATE).getAll().size());
    ((OfflineCryptoPlugin) activity.getPlugin("OfflineCrypto")).bindActiveScope(3, 7);
    sealed.put("scope", "3:7").put("aad", "");
    // Data sealed before the wipe stays unreadable even after 3:7 is bound again, which shows its
    // key was removed.
    assertEquals("Offline data authentication failed", call("OfflineCrypto", "decrypt", sealed.toString()));
  }
}
