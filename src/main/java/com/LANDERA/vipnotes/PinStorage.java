/*
 * Stores two strings under fixed preference keys as "IV:ciphertext", both parts Base64 without
 * line wrap. Each is encrypted with one AES/GCM key, which getKey creates in the AndroidKeyStore
 * on first use and reuses afterwards. prefs is shared static state, filled lazily by save and load
 * from their context, or by init. Reading never throws: a missing value, a value that will not
 * decrypt, or a key-store failure all yield "". Below API 23 getKey throws, so save removes the
 * value instead of storing it.
 */
package com.LANDERA.vipnotes;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import prefs.PrefsProvider;

/**
 * The saved PIN (the master password, kept for biometric and short-password unlock) and the
 * secondary "clear data" PIN, in the app's preferences (so a data wipe clears them too). Each is
 * encrypted with an AES/GCM key held in the AndroidKeyStore. Where that key store is missing
 * (below API 23) nothing is saved, and getPin returns "".
 */
public class PinStorage {

    private static final String PIN = "pn";
    private static final String SECONDARY_PIN = "pn_clear";
    private static final String KEY_ALIAS = "pin_key";
    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Null until the first init, save or load. clearPin can only fill it from AppCore.appState,
     * and removes nothing when both are missing.
     */
    public static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = PrefsProvider.get(context);
    }

    public static void savePin(String pin, Context context) {
        save(PIN, pin, context);
    }

    public static String getPin(Context context) {
        return load(PIN, context);
    }

    public static void clearPin() {
        if (prefs == null && AppCore.appState != null) init(AppCore.appState.appContext);
        if (prefs != null) prefs.edit().remove(PIN).apply();
    }

    public static void saveSecondaryPin(String pin, Context context) {
        save(SECONDARY_PIN, pin, context);
    }

    public static String getSecondaryPin(Context context) {
        return load(SECONDARY_PIN, context);
    }

    private static void save(String name, String value, Context context) {
        if (prefs == null) init(context);
        try {
            prefs.edit().putString(name, encrypt(value)).apply();
        } catch (Exception e) {
            // a value that cannot be encrypted is not kept, nor is the one it replaces
            prefs.edit().remove(name).apply();
        }
    }

    private static String load(String name, Context context) {
        if (prefs == null) init(context);
        String stored = prefs.getString(name, null);
        if (stored == null) return "";
        try {
            return decrypt(stored);
        } catch (Exception e) {
            return "";
        }
    }

    private static SecretKey getKey() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("AndroidKeyStore AES keys need API 23");
        }
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        // An AndroidKeyStore instance must be loaded, with a null parameter, before its aliases
        // can be read.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        // Runs only when no key exists under the alias, so both stored values share one key.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed: the key store picks a random one for each encryption, so it is read
        // back from the cipher and saved beside the data.
        cipher.init(Cipher.ENCRYPT_MODE, getKey());
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For a four-digit PIN, the 12-byte IV gives 16 Base64 characters. The 4 bytes of text
        // plus the 16-byte GCM tag give 20 bytes, or 28 characters, so the whole value is 45
        // characters with the colon.
        return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":"
                + Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static String decrypt(String stored) throws Exception {
        // ':' is not in the Base64 alphabet, so the first colon always separates the IV from the
        // data; without a colon, substring throws and load returns "".
        int i = stored.indexOf(':');
        byte[] iv = Base64.decode(stored.substring(0, i), Base64.NO_WRAP);
        byte[] data = Base64.decode(stored.substring(i + 1), Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 128 is the tag length in bits that encryption appended to the data.
        cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
        return new String(cipher.doFinal(data), StandardCharsets.UTF_8);
    }
}
