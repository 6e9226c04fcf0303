/*
 * The release settings that pin this build to one server: its HTTPS origin, and the Ed25519 public
 * key (base64 of its X.509 encoding) with the key id that offline leases must be signed with. They
 * ship as string resources; the device name is the device's model. load refuses an empty setting
 * and an origin that is not exactly https://host[:port], since callers append API paths to it and
 * pin its host and port.
 */
package com.drasaren.offline;

import android.content.Context;
import android.os.Build;

final class OfflineReleaseConfig {
  final String serverOrigin;
  final String publicKey;
  final String keyId;
  final String deviceName;

  OfflineReleaseConfig(String serverOrigin, String publicKey, String keyId, String deviceName) {
    this.serverOrigin = serverOrigin;
    this.publicKey = publicKey;
    this.keyId = keyId;
    this.deviceName = deviceName;
  }

  static OfflineReleaseConfig load(Context context) {
    OfflineReleaseConfig config = new OfflineReleaseConfig(
        context.getString(R.string.offline_server_origin),
        context.getString(R.string.offline_public_key),
        context.getString(R.string.offline_key_id),
        Build.MODEL);
    for (String value : new String[] {config.serverOrigin, config.publicKey, config.keyId, config.deviceName}) {
      if (value == null || value.trim().isEmpty()) {
        throw new IllegalStateException("Offline release setting is empty");
      }
    }
    // A host of letters, digits, dots and hyphens, then an optional port, and nothing after it.
    if (!config.serverOrigin.matches("https://[A-Za-z0-9.-]+(?::[0-9]{1,5})?")) {
      throw new IllegalStateException("Offline server origin is not an HTTPS origin");
    }
    return config;
  }
}
