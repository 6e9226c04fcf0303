/*
 * Registers three native plugins with the Capacitor bridge before super.onCreate, so they exist
 * when the bridge starts.
 */
package com.drasaren.offline;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public final class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(OfflineCryptoPlugin.class);
    registerPlugin(OfflineHostPlugin.class);
    registerPlugin(OnlineSitePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
