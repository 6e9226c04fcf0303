/*
 * Checks an offline lease (format offline-lease-v1) against the pinned release key and the company
 * being activated. The signature is Ed25519 over the UTF-8 text of format, key_id, subject,
 * company_id, the scopes joined by commas, issued_at and expires_at, one per line. leaseFailure
 * returns null when every rule holds, else the code of the first rule that fails, in the order
 * they are checked below.
 */
package com.drasaren.offline;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineSignatureVerifier {
  private static final String LEASE_FORMAT = "offline-lease-v1";

  private OfflineSignatureVerifier() {}

  static String leaseFailure(JSONObject lease, OfflineReleaseConfig config, int companyId) {
    if (lease == null) return "missing_lease";
    // Ids must fit an int, the form the caller reads them in; times may be any JSON integer.
    if (!(lease.opt("format") instanceof String) || !(lease.opt("key_id") instanceof String)
        || !(lease.opt("subject") instanceof Integer) || !(lease.opt("company_id") instanceof Integer)
        || !isWholeNumber(lease.opt("issued_at")) || !isWholeNumber(lease.opt("expires_at"))
        || !(lease.opt("signature") instanceof String) || !isStringArray(lease.opt("scopes"))) {
      return "lease_malformed";
    }
    if (!LEASE_FORMAT.equals(lease.optString("format"))) return "lease_format_invalid";
    PublicKey publicKey;
    try {
      publicKey = KeyFactory.getInstance("Ed25519")
          .generatePublic(new X509EncodedKeySpec(Base64.decode(config.publicKey, Base64.NO_WRAP)));
    } catch (Exception e) {
      return "pinned_key_invalid";
    }
    if (!config.keyId.equals(lease.optString("key_id"))) return "signing_key_mismatch";
    String encodedSignature = lease.optString("signature");
    byte[] signature;
    try {
      signature = Base64.decode(encodedSignature, Base64.NO_WRAP);
    } catch (IllegalArgumentException e) {
      return "signature_encoding_invalid";
    }
    // Re-encoding rejects padding, line breaks and other forms that decode to the same bytes.
    if (signature.length != 64 || !Base64.encodeToString(signature, Base64.NO_WRAP).equals(encodedSignature)) {
      return "signature_encoding_invalid";
    }
    JSONArray scopes = lease.optJSONArray("scopes");
    StringBuilder joinedScopes = new StringBuilder();
    for (int i = 0; i < scopes.length(); i++) {
      if (i > 0) joinedScopes.append(',');
      joinedScopes.append(scopes.optString(i));
    }
    int subject = lease.optInt("subject");
    int leaseCompanyId = lease.optInt("company_id");
    long issuedAt = lease.optLong("issued_at");
    long expiresAt = lease.optLong("expires_at");
    String signed = LEASE_FORMAT + "\n" + lease.optString("key_id") + "\n" + subject + "\n"
        + leaseCompanyId + "\n" + joinedScopes + "\n" + issuedAt + "\n" + expiresAt;
    try {
      Signature verifier = Signature.getInstance("Ed25519");
      verifier.initVerify(publicKey);
      verifier.update(signed.getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(signature)) return "signature_invalid";
    } catch (Exception e) {
      return "signature_invalid";
    }
    if (subject < 1) return "lease_subject_invalid";
    if (leaseCompanyId != companyId) return "lease_company_mismatch";
    if (scopes.length() != 1 || !"offline".equals(scopes.optString(0))) return "lease_scopes_mismatch";
    if (issuedAt < 1 || expiresAt <= issuedAt) return "lease_time_invalid";
    if (expiresAt <= System.currentTimeMillis() / 1000L) return "lease_expired";
    return null;
  }

  private static boolean isWholeNumber(Object value) {
    return value instanceof Integer || value instanceof Long;
  }

  private static boolean isStringArray(Object value) {
    if (!(value instanceof JSONArray)) return false;
    JSONArray array = (JSONArray) value;
    for (int i = 0; i < array.length(); i++) {
      if (!(array.opt(i) instanceof String)) return false;
    }
    return true;
  }
}
