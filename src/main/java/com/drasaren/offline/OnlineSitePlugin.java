/*
 * Opens a page of the pinned online site, such as the pairing start's /security#offline-pairing
 * where the signed-in user approves this device, in the browser. Only a path of that site is
 * accepted: one leading slash, not two, so the page cannot name another host. Any failure rejects
 * with one fixed message.
 */
package com.drasaren.offline;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "OnlineSite")
public final class OnlineSitePlugin extends Plugin {
  @PluginMethod
  public void open(PluginCall call) {
    try {
      String path = call.getString("path");
      if (path == null || !path.startsWith("/") || path.startsWith("//")) {
        throw new IllegalArgumentException("Not a path of the online site");
      }
      OfflineReleaseConfig config = OfflineReleaseConfig.load(getContext());
      getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(config.serverOrigin + path)));
      call.resolve();
    } catch (Exception e) {
      call.reject("The online site page could not be opened");
    }
  }
}
