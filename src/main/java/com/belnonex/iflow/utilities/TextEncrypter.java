package com.belnonex.iflow.utilities;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts text encrypted with a JCE block cipher (DES or DESede) under a text key.
 * The encrypted text is the Base64 form of the cipher's output.
 */
public class TextEncrypter {

  private static final String DEFAULT_KEY = "Need to encrypt IBPM password";

  private Cipher cipher;
  private SecretKey key;

  public TextEncrypter(String scheme) throws Exception {
    this(scheme, DEFAULT_KEY);
  }

  public TextEncrypter(String scheme, String keyText) throws Exception {
    cipher = Cipher.getInstance(scheme);
    // DES takes an 8-byte key, any other scheme 24 (DESede); the key text's UTF-8 bytes are cut or
    // zero-padded to that length, e.g. 29 bytes keep the first 24.
    int length = "DES".equals(scheme) ? 8 : 24;
    byte[] keyBytes = Arrays.copyOf(keyText.getBytes(StandardCharsets.UTF_8), length);
    key = new SecretKeySpec(keyBytes, scheme);
  }

  public String decrypt(String encrypted) throws Exception {
    // Re-initialised on every call; the one shared Cipher serves one decrypt at a time.
    cipher.init(Cipher.DECRYPT_MODE, key);
    byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encrypted));
    return new String(plain, StandardCharsets.UTF_8);
  }
}
