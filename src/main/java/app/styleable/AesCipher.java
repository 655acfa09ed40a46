/*
 * Encrypts and decrypts bytes and hex strings with AES, and a version number selects the cipher
 * mode, the key derivation and the salt. To encrypt, the caller's key is XOR-scrambled for
 * versions below 2, prefixed with keyPrefix and passed to deriveKey. The result then goes to ECB
 * (version 1 and below), CBC (2–3) or GCM (4 and up). Decryption follows the same path in
 * tryDecrypt, turns cipher failures into null, and retries once with an empty key. Version 0 also
 * XOR-scrambles the plaintext string before encryption and again after decryption.
 */
package app.styleable;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;


public class AesCipher {
  
  /**
   * Prepended to every key in both encryptBytes and tryDecrypt; it is static and not final, so
   * changing it changes every derived key and makes earlier ciphertexts undecryptable.
   */
  public static String keyPrefix = "NOTHINGTOREMEMBER1";
  
  /**
   * PBKDF2 salt for every version except 3 and 4; see saltFor.
   */
  public final static byte[] salt = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
  
  /**
   * Serves twice: as the salt for version 3, and, extended to the 16-byte AES block size by
   * Arrays.copyOf, as the CBC IV for versions 2 and 3.
   */
  public final static byte[] iv = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};
  
  /**
   * Twelve-byte salt used only when version is exactly 4; versions above 4 fall back to salt.
   */
  public final static byte[] keySalt = new byte[] {0, 0, 0, 0, 0, 0, 0, 0,
                                                   0, 0, 0, 0};
  
  /**
   * Writes high nibble then low nibble in upper case; the 0x0f masks discard sign extension, so
   * byte -1 gives index 15 twice and appends "FF".
   */
  private void appendHexByte(StringBuffer buffer, byte b) {
    String hexDigit = "0123456789ABCDEF";
    
    buffer.append(hexDigit.charAt((b>>4)&0x0f)).append(hexDigit.charAt(b&0x0f));
  }
  
  /**
   * Branches on the same thresholds as transformationFor. Exceptions from the cipher step (wrong
   * key, bad padding, GCM tag mismatch, truncated data) become null, but key derivation runs
   * outside the try, so its exceptions reach the caller.
   */
  private byte[] tryDecrypt(byte[] data, String key, int version) throws NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] derivedKey = deriveKey(keyPrefix+key, version);
    try {
      if (version >= 4) {
        return decryptGcm(data, derivedKey, version);
      } else { 
        if (version >= 2) {
          return decryptCbc(data, derivedKey, version);
        } else {
          return decryptEcb(data, derivedKey, version);
        }
      } 
    } catch (Exception e) {
      return null;
    }
  }
  
  private byte[] decryptEcb(byte[] ciphertext, byte[] keyBytes, int version) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher.doFinal(ciphertext);
  }
  
  private byte[] decryptCbc(byte[] ciphertext, byte[] keyBytes, int version) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    IvParameterSpec spec = new IvParameterSpec(Arrays.copyOf(iv, 16));
    cipher.init(Cipher.DECRYPT_MODE, key, spec);
    return cipher.doFinal(ciphertext);
  }
  /**
   * Expects the layout built by encryptGcm: a 12-byte nonce followed by ciphertext and a 128-bit
   * tag. Input shorter than 12 bytes gives a negative length to doFinal, which throws, and
   * tryDecrypt then returns null.
   */
  private byte[] decryptGcm(byte[] data, byte[] keyBytes, int version) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    
    byte[] nonce = Arrays.copyOfRange(data, 0, 12);
    cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, nonce)); 
    return cipher.doFinal(data, 12, data.length-12);
  }
  
  private byte[] encryptEcb(byte[] plaintext, byte[] keyBytes, int version) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    cipher.init(Cipher.ENCRYPT_MODE, key);
    return cipher.doFinal(plaintext);
  }
  
  private byte[] encryptCbc(byte[] plaintext, byte[] keyBytes, int version) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    IvParameterSpec spec = new IvParameterSpec(Arrays.copyOf(iv, 16));
    cipher.init(Cipher.ENCRYPT_MODE, key, spec);
    return cipher.doFinal(plaintext);
  }
  
  private byte[] encryptGcm(byte[] plaintext, byte[] keyBytes, int version) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
    SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
    Cipher cipher = Cipher.getInstance(transformationFor(version));
    // A fresh random nonce per call makes two encryptions of the same text differ; it is stored in
    // front of the output so decryptGcm can read it back. A 5-byte plaintext yields 12 + 5 + 16 =
    // 33 bytes.
    byte[] nonce = new byte[12];
    new java.security.SecureRandom().nextBytes(nonce);
    cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
    byte[] tmp = cipher.doFinal(plaintext);
    byte[] ciphertext = new byte[tmp.length + nonce.length];
    System.arraycopy(nonce, 0, ciphertext, 0, nonce.length);
    System.arraycopy(tmp, 0, ciphertext, nonce.length, tmp.length);
    return ciphertext;
  }
  
  /**
   * Versions of 4 and up use GCM, 2 and 3 use CBC, and anything lower, including negatives, uses
   * ECB; for example, version 3 maps to "AES/CBC/PKCS5Padding".
   */
  public static String transformationFor(int version) { 
    if (version >= 4) {
      return "AES/GCM/NoPadding";
    } else if (version >= 2) {
      return "AES/CBC/PKCS5Padding";
    } else {
      return "AES/ECB/PKCS5Padding";
    }
  }
  
  /**
   * Versions 2 and up reverse the string ("ab" becomes "ba") and run PBKDF2-HMAC-SHA1 with 1024
   * iterations for a 32-byte key. Version 1 uses the "And8bit" algorithm name, and getInstance
   * throws NoSuchAlgorithmException when no installed provider offers it.
   */
  private byte[] deriveKey(String encryptionKey, int version) throws NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] keyBytes = saltFor(version);
    if (version >= 2) {
      String reversedStr = new StringBuilder(encryptionKey).reverse().toString();
      PBEKeySpec keySpec = new PBEKeySpec(reversedStr.toCharArray(), keyBytes, 1024, 256);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      SecretKey key = factory.generateSecret(keySpec);
      keyBytes = key.getEncoded();
      return new SecretKeySpec(keyBytes, "AES").getEncoded();
    } else {
      SecretKey key;
      if (version > 0) {
        KeySpec keySpec = new PBEKeySpec(encryptionKey.toCharArray(), keyBytes, 1024, 256);
        SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1And8bit");
        key = keyfactory.generateSecret(keySpec);
      } else {
        // Versions 0 and below take the platform-charset bytes cut or padded to 32; an
        // 18-character prefix plus a 5-character key gives 23 bytes and 9 padding bytes, and bytes
        // past the 32nd are ignored.
        byte[] keyBytes2 = Arrays.copyOf(encryptionKey.getBytes(), 32);
        key = new SecretKeySpec(keyBytes2, "AES");
      }
      return key.getEncoded();
    } 
  }
  
  /**
   * Matches exact values only: 4 selects keySalt, 3 selects iv, and every other version, including
   * 5 and negatives, selects salt.
   */
  private byte[] saltFor(int version) {
    switch (version) {
      case 4:
        return keySalt;
      case 3: 
        return iv;
      default:
        return salt;
    } 
  }
  
  /**
   * XORs each char with a key that counts down from 0x100: the first char with 0x100, the second
   * with 0xFF, and the 256th with 0x01, after which the key restarts. The key depends only on
   * position, so applying this twice restores the input; 'A' (0x41) becomes 0x141 and then 0x41
   * again.
   */
  public String xorString(String str) { 
    char k = 0x100;
    String aux = "";
    for (int i=0; i<str.length(); i++) {
      aux = aux + xorChar(str.charAt(i), k);
      k--;
      if (k == 0) {
        k = 0x100;
      } 
    } 
    return aux;
  }
  
  public char xorChar(char ch, char k) {
    return (char) (ch ^ k);
  }
  
  /**
   * Scrambles the key for versions below 2, as encryptBytes does. If the attempt fails on
   * non-empty data with a non-empty key, it retries with "", which matches data encrypted with an
   * empty key because xorString("") is "". Returns null if both attempts fail.
   */
  public byte[] decryptBytes(byte[] ciphertext, String key, int version) throws NoSuchAlgorithmException, InvalidKeySpecException {
    if (version < 2) {
      key = xorString(key);
    } 
    byte[] dataBytes = tryDecrypt(ciphertext, key, version);
    if (ciphertext.length > 0 && !"".equals(key) && dataBytes == null) {
      return tryDecrypt(ciphertext, "", version);
    } 
    return dataBytes;
  }
  
  /**
   * A failed decryption returns "", the same as an empty plaintext; for version 0 the second
   * xorString undoes the one applied by encryptToHex.
   */
  public String decryptToString(String ciphertext, String key, int version) throws UnsupportedEncodingException, NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] dataBytes = decryptBytes(hexToBytes(ciphertext), key, version);
    if (dataBytes == null) {
      return "";
    }
    String data = new String(dataBytes, "UTF-8");
    if (version == 0) {
      data = xorString(data); 
    } 
    return data;
  }
  
  /**
   * Mirrors tryDecrypt but catches nothing, so every crypto failure reaches the caller.
   */
  public byte[] encryptBytes(byte[] plaintext, String key, int version) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (version < 2) {
      key = xorString(key);
    } 
    byte[] keyBytes = deriveKey(keyPrefix+key, version);
    if (version >= 4) {
      return encryptGcm(plaintext, keyBytes, version);
    } else {
      if (version >= 2) {
        return encryptCbc(plaintext, keyBytes, version);
      } else {
        return encryptEcb(plaintext, keyBytes, version);
      } 
    }
  }
  
  public String encryptToHex(String plaintext, String key, int version) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    // After scrambling, chars above 0x7F take two UTF-8 bytes, so 'A' turned into U+0141 encodes
    // as 2 bytes.
    if (version == 0) {
      plaintext = xorString(plaintext); 
    } 
    return bytesToHex(encryptBytes(plaintext.getBytes("UTF-8"), key, version));
  }
  
  /**
   * Reads two chars per byte and ignores a trailing odd char. "FF" parses to 255, which byteValue
   * turns into -1; non-hex input throws NumberFormatException.
   */
  public byte[] hexToBytes(String s) {   
    int len = s.length()/2;
    byte[] buffer = new byte[len];   
    for (int i=0; i<len; i++) {   
      int start = i*2;
      buffer[i] = Integer.valueOf(s.substring(start, start+2),16).byteValue();   
    } 
    return buffer;   
  } 
  
  public String bytesToHex(byte[] b) { 
    // A null array gives "" instead of throwing.
    if (b == null) {
      return "";
    } else { 
      StringBuffer buffer = new StringBuffer(b.length*2);   
      
      for (int i=0; i<b.length; i++) {
        appendHexByte(buffer, b[i]);
      } 
      return buffer.toString();
    } 
  }
  
}
