/*
 * Encrypts and decrypts passwords with AES under a fixed key and marks the ciphertext with a
 * configurable prefix. encodePassword returns the prefix followed by Base64 of the cipher output,
 * and decodePassword reverses those steps. A value without the prefix counts as plain text, which
 * production mode refuses. Both directions build a fresh Cipher per call from the shared,
 * immutable key.
 */
package cn.talreren.resource.security;

import cn.talreren.resource.exception.IllegalParamException;
import cn.talreren.resource.exception.LOResourceException;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 默认密码加密实现：密文为 前缀 + Base64(AES(密码))，AES 密钥为 key 的字节
 */
public class DefaultPasswordCoder implements PasswordCoder {

  private static final String ALGORITHM = "AES";

  /**
   * ECB with PKCS5 padding uses no IV, so the same password under the same key always encodes to
   * the same text, and decoding needs nothing but the key.
   */
  private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

  private final SecretKeySpec key;

  private final String prefix;

  private final boolean prdMode;

  /**
   * @param key 密钥，长度须为 16、24 或 32 字节
   * @param prefix 密文前缀
   * @param prdMode 生产模式下不接受明文密码
   * @throws IllegalParamException
   */
  public DefaultPasswordCoder(String key, String prefix, boolean prdMode) throws IllegalParamException {
    byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
    // AES takes only 128-, 192- or 256-bit keys. The check counts UTF-8 bytes, so a 16-character
    // ASCII key passes, but a key containing multi-byte characters can fail even when its
    // character count looks right.
    if (keyBytes.length != 16 && keyBytes.length != 24 && keyBytes.length != 32) {
      throw new IllegalParamException("key length must be 16, 24 or 32 bytes");
    }
    this.key = new SecretKeySpec(keyBytes, ALGORITHM);
    this.prefix = prefix;
    this.prdMode = prdMode;
  }

  @Override
  public String decodePassword(String value) throws LOResourceException {
    // With an empty prefix every value starts with it, so every input would be decoded as
    // ciphertext.
    if (!value.startsWith(prefix)) {
      // 没有前缀的为明文密码
      if (prdMode) {
        throw new IllegalParamException("plain password is not allowed in prd mode");
      }
      return value;
    }
    try {
      // Only the text after the prefix is Base64-decoded; the prefix itself never reaches the
      // decoder.
      byte[] encrypted = Base64.getDecoder().decode(value.substring(prefix.length()));
      return new String(cipher(Cipher.DECRYPT_MODE).doFinal(encrypted), StandardCharsets.UTF_8);
    } catch (Exception e) {
      throw new LOResourceException("decode password error", e);
    }
  }

  @Override
  public String encodePassword(String password) throws LOResourceException {
    try {
      byte[] encrypted = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8));
      return prefix + Base64.getEncoder().encodeToString(encrypted);
    } catch (Exception e) {
      throw new LOResourceException("encode password error", e);
    }
  }

  /**
   * Creates a new Cipher on each call because a Cipher keeps internal state and cannot be shared
   * safely between threads.
   */
  private Cipher cipher(int mode) throws Exception {
    Cipher cipher = Cipher.getInstance(TRANSFORMATION);
    cipher.init(mode, key);
    return cipher;
  }
}
