// Stand-in for the platform's encryption of stored secrets: AES-GCM with the key from the STATIC setting encryption_key.
package io.milerix.platform.common.encryption;

import io.milerix.saas.ingestion.commons.services.config.ConfigServiceFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.StringUtils;

/**
 * Text form: Base64 of a 12-byte IV followed by the AES-GCM ciphertext and tag. The AES-256 key is the
 * SHA-256 of the encryption_key setting. Null and empty strings pass through unchanged.
 * Run main with a plaintext to get the text to store in settings or seed records.
 */
public class EncryptionUtil {
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtil() {
    }

    public static String encrypt(String plainText) {
        if (StringUtils.isEmpty(plainText)) {
            return plainText;
        }
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public static String decrypt(String encryptedText) {
        if (StringUtils.isEmpty(encryptedText)) {
            return encryptedText;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedText.trim());
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Decryption failed: not a value encrypted with the configured encryption_key", e);
        }
    }

    public static String decryptPassword(String encryptedPassword) {
        return decrypt(encryptedPassword);
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        String secret = ConfigServiceFactory.getConfigService().getString("encryption_key", "");
        if (StringUtils.isEmpty(secret)) {
            throw new IllegalStateException("The setting encryption_key is not set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("Usage: EncryptionUtil <plaintext>");
            System.exit(2);
        }
        System.out.println(encrypt(args[0]));
    }
}
