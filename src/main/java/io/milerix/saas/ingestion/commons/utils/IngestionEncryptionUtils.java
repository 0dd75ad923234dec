/*
 * Encrypts and decrypts strings with an AES key derived on each call from the configured
 * encryption_key, a caller secret and a salt. encrypt and decrypt both build the key through
 * key(), so both sides need the same secret, salt and configured key. A random IV is stored in
 * front of the ciphertext so that decrypt can read it back.
 */
package io.milerix.saas.ingestion.commons.utils;

import io.milerix.saas.ingestion.commons.exception.IWException;
import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * AES-256/GCM with a PBKDF2 key derived from the configured encryption_key plus the caller's
 * secret key, and the caller's salt. Output: Base64 of IV followed by the ciphertext. Null in, null
 * out.
 */
public class IngestionEncryptionUtils {

    /**
     * The 12-byte IV and 16-byte tag set the output size: "abc" (3 bytes) becomes 12 + 3 + 16 = 31
     * bytes, which is 44 Base64 characters.
     */
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;
    private static final int ITERATIONS = 65536;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plainText, String secretKey, String salt) {
        if (plainText == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            // A fresh IV on each call means encrypting the same text twice gives different output.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(secretKey, salt), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length)
                    .put(iv).put(encrypted).array());
        } catch (IWException e) {
            throw e;
        } catch (Exception e) {
            throw new IWException("Encryption failed", e);
        }
    }

    public static String decrypt(String cipherText, String secretKey, String salt) {
        if (cipherText == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes; input shorter than that fails here and is
            // reported as "Decryption failed".
            cipher.init(Cipher.DECRYPT_MODE, key(secretKey, salt), new GCMParameterSpec(TAG_BITS, data, 0, IV_BYTES));
            // GCM checks the tag in this step, so a wrong key, a wrong salt or altered data throws
            // instead of returning wrong text.
            byte[] plain = cipher.doFinal(data, IV_BYTES, data.length - IV_BYTES);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IWException e) {
            throw e;
        } catch (Exception e) {
            throw new IWException("Decryption failed", e);
        }
    }

    private static SecretKeySpec key(String secretKey, String salt) throws Exception {
        if (secretKey == null || salt == null || salt.isEmpty()) {
            throw new IWException("Encryption needs a secret key and a non-empty salt");
        }
        // The configured key and the caller secret are concatenated, so changing either one
        // changes the derived key, and values encrypted earlier no longer decrypt.
        String password = ConfigServiceFactory.getConfigService().getString("encryption_key", "") + secretKey;
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), ITERATIONS, 256);
        // All 65536 PBKDF2-HMAC-SHA256 iterations run on every call, so each encrypt or decrypt
        // pays the full cost of deriving the key.
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }
}
