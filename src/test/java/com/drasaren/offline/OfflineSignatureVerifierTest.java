/*
 * Builds leases signed with a freshly generated Ed25519 key that the config pins. It checks that
 * leaseFailure accepts a valid lease and returns each failure code for a lease broken in just one
 * way. The cases run in the order the verifier applies its rules, so each case must pass every
 * earlier rule.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineSignatureVerifierTest {
  /**
   * Each test instance generates its own key pair, and the config pins the base64 of its X.509
   * public encoding.
   */
  private final KeyPair pinned = ed25519();
  private final OfflineReleaseConfig config = new OfflineReleaseConfig("https://localhost:47443",
      Base64.encodeToString(pinned.getPublic().getEncoded(), Base64.NO_WRAP), "key-1", "device");
  /**
   * Lease times are Unix seconds, the unit in which the verifier checks expiry.
   */
  private final long now = System.currentTimeMillis() / 1000L;

  @Test
  public void eachRuleOfTheLeaseIsEnforcedInOrder() throws Exception {
    assertNull(OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline", now - 60, now + 600), config, 7));
    assertEquals("missing_lease", OfflineSignatureVerifier.leaseFailure(null, config, 7));
    JSONObject stringSubject = lease(pinned, "key-1", 3, "offline", now - 60, now + 600).put("subject", "3");
    assertEquals("lease_malformed", OfflineSignatureVerifier.leaseFailure(stringSubject, config, 7));
    JSONObject otherFormat = lease(pinned, "key-1", 3, "offline", now - 60, now + 600).put("format", "offline-lease-v2");
    assertEquals("lease_format_invalid", OfflineSignatureVerifier.leaseFailure(otherFormat, config, 7));
    // "AAAA" cannot be parsed as the pinned public key, so the verifier stops before it compares
    // key ids.
    OfflineReleaseConfig badKey = new OfflineReleaseConfig(config.serverOrigin, "AAAA", "key-1", "device");
    assertEquals("pinned_key_invalid", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline", now - 60, now + 600), badKey, 7));
    // The lease is signed by the pinned key but names key-2, so it fails on the key id before any
    // signature check.
    assertEquals("signing_key_mismatch", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-2", 3, "offline", now - 60, now + 600), config, 7));
    JSONObject wrapped = lease(pinned, "key-1", 3, "offline", now - 60, now + 600);
    // The line break is inserted into otherwise valid base64, so the encoding check is what
    // rejects it.
    wrapped.put("signature", wrapped.getString("signature").substring(0, 40) + "\n" + wrapped.getString("signature").substring(40));
    assertEquals("signature_encoding_invalid", OfflineSignatureVerifier.leaseFailure(wrapped, config, 7));
    assertEquals("signature_invalid", OfflineSignatureVerifier.leaseFailure(lease(ed25519(), "key-1", 3, "offline", now - 60, now + 600), config, 7));
    JSONObject extended = lease(pinned, "key-1", 3, "offline", now - 60, now + 600).put("expires_at", now + 6000);
    // Raising expires_at after signing changes the signed text, so the signature no longer
    // matches.
    assertEquals("signature_invalid", OfflineSignatureVerifier.leaseFailure(extended, config, 7));
    // Subject 0 is checked only after the signature, so this properly signed lease reaches that
    // rule and is refused there.
    assertEquals("lease_subject_invalid", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 0, "offline", now - 60, now + 600), config, 7));
    assertEquals("lease_company_mismatch", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline", now - 60, now + 600), config, 8));
    // "offline,admin" becomes two signed scopes, but the verifier accepts only the single scope
    // offline.
    assertEquals("lease_scopes_mismatch", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline,admin", now - 60, now + 600), config, 7));
    assertEquals("lease_time_invalid", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline", now + 600, now + 600), config, 7));
    // Both times are in the past and correctly ordered, so only the comparison with the current
    // time fails.
    assertEquals("lease_expired", OfflineSignatureVerifier.leaseFailure(lease(pinned, "key-1", 3, "offline", now - 600, now - 60), config, 7));
  }

  /** A lease for company 7, signed by the given key; scopes are comma-separated. */
  private static JSONObject lease(KeyPair signer, String keyId, int subject, String scopes, long issuedAt, long expiresAt)
      throws Exception {
    // Signs the same newline-joined fields the verifier rebuilds; the scopes string is signed as
    // given and split only for the JSON array, so both sides join them with commas the same way.
    Signature signature = Signature.getInstance("Ed25519");
    signature.initSign(signer.getPrivate());
    signature.update(("offline-lease-v1\n" + keyId + "\n" + subject + "\n7\n" + scopes + "\n" + issuedAt + "\n" + expiresAt)
        .getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("format", "offline-lease-v1").put("key_id", keyId).put("subject", subject)
        .put("company_id", 7).put("scopes", new JSONArray(scopes.split(","))).put("issued_at", issuedAt)
        .put("expires_at", expiresAt).put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
  }

  private static KeyPair ed25519() {
    try {
      return KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
