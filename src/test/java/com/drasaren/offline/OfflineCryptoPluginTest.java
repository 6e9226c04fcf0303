/*
 * Tests OfflineCrypto through the bridge with the scope bound to user 3, company 7 before each
 * test. Sealed data opens only under the same scope and associated data, and any ciphertext change
 * is caught. Deleting the key leaves earlier data unreadable while new data still round-trips, and
 * the scope changes only through native calls.
 */
package com.drasaren.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class OfflineCryptoPluginTest extends BridgeHarness {
  static final String ENCRYPT_FAILED = "Android Keystore encryption failed";
  static final String DECRYPT_FAILED = "Offline data authentication failed";
  private OfflineCryptoPlugin crypto;

  @Before
  public void bindScope() {
    crypto = (OfflineCryptoPlugin) activity.getPlugin("OfflineCrypto");
    // Every helper call below passes "3:7" because the tests expect encrypt and decrypt to refuse
    // any other scope.
    crypto.bindActiveScope(3, 7);
  }

  @Test
  public void encryptedDataDecryptsBackUnderTheActiveScope() throws Exception {
    JSONObject first = encrypt("3:7", "YWFk", "aGVsbG8=");
    JSONObject second = encrypt("3:7", "YWFk", "d29ybGQh");
    // Two encryptions under the same scope must not reuse an IV.
    assertNotEquals(first.getString("iv"), second.getString("iv"));
    assertEquals("{\"plaintext\":\"aGVsbG8=\"}", decrypt(first, "YWFk"));
    assertEquals("{\"plaintext\":\"d29ybGQh\"}", decrypt(second, "YWFk"));
  }

  @Test
  public void refusesChangedDataOtherScopesAndBadInput() throws Exception {
    JSONObject sealed = encrypt("3:7", "YWFk", "aGVsbG8=");
    // Changing only the associated data makes decryption fail, so it is bound into the
    // authentication.
    assertEquals(DECRYPT_FAILED, decrypt(sealed, "YWFl"));
    byte[] changed = Base64.decode(sealed.getString("ciphertext"), Base64.NO_WRAP);
    // Flipping a single bit of the first ciphertext byte is enough to fail authentication.
    changed[0] ^= 1;
    JSONObject tampered = new JSONObject(sealed.toString()).put("ciphertext", Base64.encodeToString(changed, Base64.NO_WRAP));
    assertEquals(DECRYPT_FAILED, decrypt(tampered, "YWFk"));
    assertEquals(DECRYPT_FAILED, decrypt(new JSONObject(sealed.toString()).put("scope", "3:8"), "YWFk"));
    // Encryption must fail for a scope other than the bound one, for the plaintext "QR==", and for
    // an empty plaintext; each case is passed as the assertion message.
    for (String arguments : new String[] {"{\"scope\":\"3:8\",\"aad\":\"\",\"plaintext\":\"aGVsbG8=\"}",
        "{\"scope\":\"3:7\",\"aad\":\"\",\"plaintext\":\"QR==\"}", "{\"scope\":\"3:7\",\"aad\":\"\",\"plaintext\":\"\"}"}) {
      assertEquals(arguments, ENCRYPT_FAILED, call("OfflineCrypto", "encrypt", arguments));
    }
  }

  @Test
  public void deleteKeyLeavesOldDataUnreadable() throws Exception {
    JSONObject sealed = encrypt("3:7", "", "aGVsbG8=");
    // Data sealed before the deletion can no longer be opened, while a fresh encrypt under the
    // same scope still round-trips.
    assertEquals("{\"deleted\":true}", call("OfflineCrypto", "deleteKey", "{\"scope\":\"3:7\"}"));
    assertEquals(DECRYPT_FAILED, decrypt(sealed, ""));
    assertEquals("{\"plaintext\":\"d29ybGQh\"}", decrypt(encrypt("3:7", "", "d29ybGQh"), ""));
  }

  @Test
  public void nativeCodeSetsAndClearsTheScope() throws Exception {
    // With 3:7 bound, the swapped scope 7:3 is refused.
    assertEquals(ENCRYPT_FAILED, call("OfflineCrypto", "encrypt", "{\"scope\":\"7:3\",\"aad\":\"\",\"plaintext\":\"AQ==\"}"));
    assertThrows(IllegalArgumentException.class, () -> crypto.bindActiveScope(0, 7));
    crypto.clearActiveScope();
    assertEquals(ENCRYPT_FAILED, call("OfflineCrypto", "encrypt", "{\"scope\":\"3:7\",\"aad\":\"\",\"plaintext\":\"AQ==\"}"));
    crypto.bindActiveScope(3, 7);
    encrypt("3:7", "", "AQ==");
    ((OfflineHostPlugin) activity.getPlugin("OfflineHost")).clearNativeSession();
    // Clearing the host's native session just before also cleared the crypto scope, so deleting
    // the 3:7 key now fails.
    assertEquals("Android Keystore key deletion failed", call("OfflineCrypto", "deleteKey", "{\"scope\":\"3:7\"}"));
  }

  private JSONObject encrypt(String scope, String aad, String plaintext) throws Exception {
    return new JSONObject(call("OfflineCrypto", "encrypt",
        new JSONObject().put("scope", scope).put("aad", aad).put("plaintext", plaintext).toString()));
  }

  private String decrypt(JSONObject sealed, String aad) throws Exception {
    JSONObject arguments = new JSONObject(sealed.toString()).put("aad", aad);
    // Objects whose scope was replaced keep that scope; all others are decrypted under the bound
    // 3:7.
    if (!arguments.has("scope")) arguments.put("scope", "3:7");
    return call("OfflineCrypto", "decrypt", arguments.toString());
  }
}
