/*
 * Encrypts and decrypts base64 fields from the web layer with AES-256-GCM keys held in the Android
 * Keystore, one key per user:company scope. Each call must name the scope that
 * OfflineNativeSession currently holds as active. That scope is hashed into a key alias, and the
 * key is created on first use. Native code sets or clears the active scope through bindActiveScope
 * and clearActiveScope. Every plugin method holds the OfflineNativeSession class lock, the same
 * lock the session's synchronized methods use, so the active scope cannot change between the scope
 * check and the key use. Failures reject with fixed messages that carry no exception detail.
 */
package com.drasaren.offline;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

@CapacitorPlugin(name = "OfflineCrypto")
public final class OfflineCryptoPlugin extends Plugin {
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
  private static final String KEY_ALIAS_PREFIX = "DrasarenOffline-v1-";
  private static final int GCM_NONCE_BYTES = 12;
  private static final int GCM_TAG_BITS = 128;
  private static final int MAX_FIELD_BYTES = 4 * 1024 * 1024;

  /** Binds the native session to the given user/company scope. */
  public void bindActiveScope(int userId, int companyId) {
    // Not marked @PluginMethod, so it is reached from native code and not as a bridge call;
    // invalid ids throw IllegalArgumentException.
    bindNativeScope(userId, companyId);
  }

  public void clearActiveScope() {
    clearNativeScope();
  }

  /**
   * Rejects ids below 1 before touching the session. restoreProfile keeps a held bearer only when
   * the scope is unchanged: rebinding 3:7 while 3:7 is active keeps it, and binding 3:8 drops it.
   */
  static synchronized void bindNativeScope(int userId, int companyId) {
    if (userId < 1 || companyId < 1) {
      throw new IllegalArgumentException("Invalid active account scope");
    }
    OfflineNativeSession.restoreProfile(userId, companyId);
  }

  static synchronized void clearNativeScope() {
    OfflineNativeSession.clearActive();
  }

  @PluginMethod
  public void encrypt(PluginCall call) {
    // Held for the whole call, so a scope switch or clearActive waits until the key has been used
    // and the reply sent.
    synchronized (OfflineNativeSession.class) {
      byte[] aad = null;
      byte[] plaintext = null;
      try {
        String scope = requiredActiveScope(call);
        // AAD may be empty but must be present; decrypt must be given exactly the same AAD or
        // authentication fails.
        aad = decode(call, "aad", true);
        plaintext = decode(call, "plaintext", false);
        SecretKey key = getOrCreateKey(scope);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied: the key requires randomized encryption, so the Keystore picks a fresh
        // nonce, which is returned to the caller.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(aad);
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] iv = cipher.getIV();
        // Java's GCM output is the ciphertext followed by the 16-byte tag, so any valid result is
        // at least 16 bytes; 10 plaintext bytes give 26.
        if (iv == null || iv.length != GCM_NONCE_BYTES || ciphertext.length < GCM_TAG_BITS / 8) {
          throw new IllegalStateException("Unexpected AES-GCM output");
        }
        JSObject response = new JSObject();
        response.put("iv", Base64.encodeToString(iv, Base64.NO_WRAP));
        response.put("ciphertext", Base64.encodeToString(ciphertext, Base64.NO_WRAP));
        call.resolve(response);
      } catch (Exception e) {
        // The exception is dropped, so no cause reaches the web layer.
        call.reject("Android Keystore encryption failed");
      } finally {
        // Input copies are zeroed on every path, including rejection.
        if (aad != null) Arrays.fill(aad, (byte) 0);
        if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

  @PluginMethod
  public void decrypt(PluginCall call) {
    synchronized (OfflineNativeSession.class) {
      byte[] aad = null;
      byte[] iv = null;
      byte[] ciphertext = null;
      byte[] plaintext = null;
      try {
        String scope = requiredActiveScope(call);
        aad = decode(call, "aad", true);
        iv = decode(call, "iv", false);
        ciphertext = decode(call, "ciphertext", false);
        // Checked before the key is loaded, because a wrong nonce length or a ciphertext shorter
        // than the tag can never authenticate.
        if (iv.length != GCM_NONCE_BYTES || ciphertext.length < GCM_TAG_BITS / 8) {
          throw new IllegalArgumentException("Invalid AES-GCM input");
        }
        SecretKey key = getOrCreateKey(scope);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
        cipher.updateAAD(aad);
        // doFinal throws unless the tag matches the key, nonce, AAD and ciphertext together; the
        // catch turns that into a generic rejection.
        plaintext = cipher.doFinal(ciphertext);
        JSObject response = new JSObject();
        response.put("plaintext", Base64.encodeToString(plaintext, Base64.NO_WRAP));
        call.resolve(response);
      } catch (Exception e) {
        call.reject("Offline data authentication failed");
      } finally {
        if (aad != null) Arrays.fill(aad, (byte) 0);
        if (iv != null) Arrays.fill(iv, (byte) 0);
        if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        // The plaintext is wiped after it has been copied into the base64 response string.
        if (plaintext != null) Arrays.fill(plaintext, (byte) 0);
      }
    }
  }

  @PluginMethod
  public void deleteKey(PluginCall call) {
    synchronized (OfflineNativeSession.class) {
      try {
        // Only the active scope's key can be deleted. Once it is removed, data encrypted under it
        // can no longer be decrypted, and the next encrypt creates a new key.
        deleteScopeKey(requiredActiveScope(call));
        JSObject response = new JSObject();
        response.put("deleted", true);
        call.resolve(response);
      } catch (Exception e) {
        call.reject("Android Keystore key deletion failed");
      }
    }
  }

  /**
   * Static so native callers can use it. Taking the lock again from deleteKey works because Java
   * monitors are reentrant. A missing alias is not an error.
   */
  static void deleteScopeKey(String scope) throws Exception {
    synchronized (OfflineNativeSession.class) {
      String alias = aliasFor(scope);
      KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
      // The AndroidKeyStore provider must be loaded with a null parameter before any lookup.
      keyStore.load(null);
      if (keyStore.containsAlias(alias)) {
        keyStore.deleteEntry(alias);
      }
    }
  }

  private SecretKey getOrCreateKey(String scope) throws Exception {
    String alias = aliasFor(scope);
    KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
    keyStore.load(null);
    if (keyStore.containsAlias(alias)) {
      Key key = keyStore.getKey(alias, null);
      // An entry under the alias that is not a secret key is refused, not replaced.
      if (!(key instanceof SecretKey)) {
        throw new IllegalStateException("Invalid Android Keystore key");
      }
      return (SecretKey) key;
    }

    KeyGenerator keyGenerator = KeyGenerator.getInstance(
        KeyProperties.KEY_ALGORITHM_AES,
        ANDROID_KEY_STORE);
    // The key material is generated inside the Keystore and only a handle is returned; the key
    // allows only GCM without padding.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
        alias,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
        .setKeySize(256)
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build();
    keyGenerator.init(spec);
    return keyGenerator.generateKey();
  }

  private static String aliasFor(String scope) throws Exception {
    // Accepts only two positive decimal ids without leading zeros, up to 16 digits each, joined by
    // a colon, such as 3:7, the form OfflineNativeSession builds.
    if (scope == null || !scope.matches("[1-9][0-9]{0,15}:[1-9][0-9]{0,15}")) {
      throw new IllegalArgumentException("Invalid key scope");
    }
    // The alias is the prefix plus the 64 lowercase hex digits of the scope's SHA-256, so the ids
    // themselves do not appear in alias names.
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(scope.getBytes(StandardCharsets.UTF_8));
    StringBuilder hex = new StringBuilder(digest.length * 2);
    // value & 0xff maps a signed byte to 0..255, so -1 prints as ff and not as a sign-extended
    // value.
    for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    return KEY_ALIAS_PREFIX + hex;
  }

  private String requiredActiveScope(PluginCall call) {
    String scope = requiredString(call, "scope");
    String activeScope = OfflineNativeSession.activeScope();
    // A null active scope, which holds before any bind and after clearActive, rejects every key
    // operation.
    if (activeScope == null || !activeScope.equals(scope)) {
      throw new SecurityException("Native key access is limited to the active user/company");
    }
    return activeScope;
  }

  private static String requiredString(PluginCall call, String name) {
    String value = call.getString(name);
    // Values over 256 chars are refused before aliasFor's regex runs.
    if (value == null || value.length() > 256) {
      throw new IllegalArgumentException("Missing or oversized " + name);
    }
    return value;
  }

  private static byte[] decode(PluginCall call, String name, boolean allowEmpty) {
    String value = call.getString(name);
    // The length cap bounds the string before the regex and decode run. The regex demands standard
    // padded base64 with no whitespace and no URL-safe characters.
    if (value == null || (!allowEmpty && value.isEmpty()) || value.length() > 6291456
        || !value.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
      throw new IllegalArgumentException("Missing or oversized " + name);
    }
    byte[] decoded = Base64.decode(value, Base64.NO_WRAP);
    // Re-encoding and comparing rejects non-canonical input: QR== decodes to the single byte 0x41,
    // which re-encodes as QQ==, so QR== is refused. Decoded fields over 4 MiB are also refused.
    if (decoded.length > MAX_FIELD_BYTES || (!allowEmpty && decoded.length == 0)
        || !Base64.encodeToString(decoded, Base64.NO_WRAP).equals(value)) {
      throw new IllegalArgumentException("Invalid size for " + name);
    }
    return decoded;
  }
}
