/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore whose KeyStore holds secret keys in memory by alias, and whose AES KeyGenerator
 * takes a KeyGenParameterSpec, makes a key of its size and stores it under its alias. Only what
 * OfflineCryptoPlugin calls works; the rest of the KeyStore interface is unsupported.
 */
package com.drasaren.offline.stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Registers, under the provider name AndroidKeyStore, a KeyStore and an AES KeyGenerator that
 * share one static alias-to-key map. The generator writes each new key under its spec's alias, and
 * the store only reads, lists and deletes those keys. install must run before the app asks for
 * either service.
 */
public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyGenerator.AES", AesGenerator.class.getName());
  }

  /** Installs an empty Keystore in place of any installed before, as on a fresh device. */
  public static void install() {
    KEYS.clear();
    Security.removeProvider("AndroidKeyStore");
    Security.addProvider(new AndroidKeyStoreStandIn());
  }

  public static final class Store extends KeyStoreSpi {
    @Override
    public void engineLoad(InputStream stream, char[] password) {
      // The keys live in this process; there is nothing to load.
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      return KEYS.get(alias);
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      return null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      return null;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException("Keys are made by the AndroidKeyStore KeyGenerator");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException("Certificates are not kept");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("The Keystore cannot be exported");
    }
  }

  public static final class AesGenerator extends KeyGeneratorSpi {
    private KeyGenParameterSpec spec;
    private SecureRandom random = new SecureRandom();

    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new IllegalArgumentException("A KeyGenParameterSpec is required");
      }
      spec = (KeyGenParameterSpec) params;
      if (random != null) this.random = random;
    }

    @Override
    protected void engineInit(SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected void engineInit(int keySize, SecureRandom random) {
      throw new IllegalStateException("A KeyGenParameterSpec is required");
    }

    @Override
    protected SecretKey engineGenerateKey() {
      if (spec == null) throw new IllegalStateException("Not initialized");
      byte[] material = new byte[spec.getKeySize() / 8];
      random.nextBytes(material);
      // Unlike the Android Keystore, whose secret keys stay inside it and give null from
      // getEncoded, this key is a plain SecretKeySpec that exposes its bytes.
      SecretKey key = new SecretKeySpec(material, "AES");
      KEYS.put(spec.getKeystoreAlias(), key);
      return key;
    }
  }
}
