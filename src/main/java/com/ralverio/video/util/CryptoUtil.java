package com.ralverio.video.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Hashing and AES helpers. */
public class CryptoUtil {
  private static final String TAG = "CryptoUtil";
  private static final int IV_LENGTH = 12;
  private static final int TAG_BITS = 128;

  /** SHA-256 of the UTF-8 bytes of text. */
  public static byte[] sha256(String text) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** An AES-256 key derived from a passphrase (its SHA-256). */
  public static SecretKey deriveKey(String passphrase) {
    return new SecretKeySpec(sha256(passphrase), "AES");
  }

  /**
   * Decrypts AES-GCM data laid out as a 12-byte IV followed by the ciphertext and its tag. Returns
   * null when the data is not authentic under the key or is malformed.
   */
  public static byte[] decrypt(byte[] data, SecretKey key) {
    if (data == null || data.length < IV_LENGTH) {
      return null;
    }
    try {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, Arrays.copyOf(data, IV_LENGTH)));
      return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
    } catch (GeneralSecurityException e) {
      Log.w(TAG, "decrypt failed: " + e.getMessage());
      return null;
    }
  }
}
