/*
 * Checks that getPairingConfig reports the release origin, public key, key id and device model,
 * and that the external management of the access token is flagged. OfflineReleaseConfig.load must
 * throw for an empty origin, plain http, a trailing slash or path, a query, and user info before
 * the host.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Build;

import org.json.JSONObject;
import org.junit.Test;

public class OfflineReleaseConfigTest extends BridgeHarness {
  @Test
  public void getPairingConfigGivesTheReleaseSettings() throws Exception {
    JSONObject config = new JSONObject(call("OfflineHost", "getPairingConfig", "{}"));
    assertEquals(ORIGIN, config.getString("pinnedServerOrigin"));
    assertEquals(ORIGIN, config.getString("serverOrigin"));
    assertEquals(activity.getString(R.string.offline_public_key), config.getString("publicKey"));
    assertEquals(activity.getString(R.string.offline_key_id), config.getString("keyId"));
    assertEquals(Build.MODEL, config.getString("deviceName"));
    assertEquals(true, config.getBoolean("accessTokenManagedExternally"));
  }

  @Test
  public void loadRefusesAnythingButABareHttpsOrigin() {
    for (String origin : new String[] {"", "http://localhost:47443", "https://localhost:47443/",
        "https://localhost:47443/api", "https://localhost:47443?next=1", "https://user@localhost"}) {
      Context context = withServerOrigin(origin);
      // The origin is the assertion message, so any case that loads without throwing is named in
      // the failure.
      assertThrows(origin, IllegalStateException.class, () -> OfflineReleaseConfig.load(context));
    }
  }

  /**
   * Wraps the activity so that only the server origin resource reads differently. The key, key id
   * and model still come from the real resources, so only the origin can make load throw.
   */
  private Context withServerOrigin(String origin) {
    Resources base = activity.getResources();
    Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
      @Override
      public String getString(int id) {
        return id == R.string.offline_server_origin ? origin : super.getString(id);
      }
    };
    return new ContextWrapper(activity) {
      @Override
      public Resources getResources() {
        return resources;
      }
    };
  }
}
