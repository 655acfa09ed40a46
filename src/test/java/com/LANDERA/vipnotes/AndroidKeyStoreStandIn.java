/*
 * Registers a JCA provider named "AndroidKeyStore" for the JVM tests. With it, requests for
 * KeyStore "AndroidKeyStore" and for KeyGenerator "AES" from that provider resolve. Both services
 * share the static KEYS map. Generator makes a random 32-byte AES key and files it under the alias
 * of the KeyGenParameterSpec it was initialised with. Store reads, lists, adds and deletes entries
 * in that same map. install has to run before code asks for the provider. Because the map is
 * static, keys outlive each KeyStore object and each test in the JVM until they are deleted.
 */
package com.LANDERA.vipnotes;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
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
 * TEST STAND-IN for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks. It is
 * not part of the app: it only keeps AES keys in memory, by alias, so that the app's own key store
 * code (PinStorage) runs whole in the tests. KeyGenerator "AES" takes a KeyGenParameterSpec and
 * stores the new key under its alias; KeyStore hands the keys back as SecretKeyEntry.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    /**
     * Static, so every Store and Generator instance sees the same keys; a ConcurrentHashMap also
     * makes engineAliases' enumeration weakly consistent instead of failing when the map changes
     * during iteration.
     */
    static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super("AndroidKeyStore", "1.0", "test stand-in for the device key store");
        // Only class names are registered: the JCA framework creates Store and Generator by
        // reflection, so they must be public, static and have no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static void install() {
        // Adds the provider at most once per JVM, so repeated calls do not stack copies;
        // addProvider puts it last in preference order.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private final SecureRandom random = new SecureRandom();

        /**
         * Leaves alias as it was (null on a fresh generator), so the next key is returned but not
         * stored.
         */
        @Override
        protected void engineInit(SecureRandom secureRandom) {
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec spec, SecureRandom secureRandom) {
            // Any spec that is not a KeyGenParameterSpec throws ClassCastException; only the alias
            // is read, not the purposes or key size.
            alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
        }

        @Override
        protected void engineInit(int keySize, SecureRandom secureRandom) {
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Always 32 bytes, whatever key size was requested.
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A new key under an existing alias replaces the old one.
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            // The password is ignored; an unknown alias gives null.
            return KEYS.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            SecretKey key = KEYS.get(alias);
            // Null for a missing alias, the answer KeyStore.getEntry gives for an absent entry.
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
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
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // The cast throws ClassCastException for anything but a secret key; the password and
            // chain are ignored.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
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
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            // Every stored entry counts as a key entry; engineIsCertificateEntry is always false.
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        /**
         * Loading reads nothing; callers still have to call load once, because KeyStore refuses
         * use before it, while the keys already live in KEYS.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }
}
