/*
 * Checks that OfflineHost, OfflineCrypto and OnlineSite are registered under those names. Each
 * answers with its own result or rejection message instead of the bridge's "not implemented"
 * rejection.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivityTest extends BridgeHarness {
  @Test
  public void eachRegisteredPluginAnswersThroughTheBridge() throws Exception {
    assertEquals("{\"available\":false}", call("OfflineHost", "getBearerToken", "{}"));
    assertEquals("Android Keystore key deletion failed", call("OfflineCrypto", "deleteKey", "{\"scope\":\"3:7\"}"));
    assertEquals("The online site page could not be opened", call("OnlineSite", "open", "{}"));
  }
}
