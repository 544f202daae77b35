package eu.dorvato.app.data.util;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility to encrypt and decrypt credentials with AES.
 */
public class CredentialCryptoHelper {

    private static final String PREFIX = "ENC:";
    // 16-byte AES key
    private static final byte[] KEY_BYTES = {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    // 16-byte initialization vector of values written before each value got its own
    private static final byte[] IV_BYTES = {
            0x12, 0x34, 0x56, 0x78, (byte)0x9A, (byte)0xBC, (byte)0xDE, (byte)0xF0,
            0x0F, (byte)0xED, (byte)0xCB, (byte)0xA9, (byte)0x87, 0x65, 0x43, 0x21
    };

    /**
     * Encrypts plain String using AES with a random IV. Prepend "ENC:" identifier and the IV.
     */
    public static String encrypt(String plainText) {
        if (plainText == null || plainText.isEmpty()) return plainText;
        // If already encrypted, return directly
        if (plainText.startsWith(PREFIX)) return plainText;

        try {
            SecretKeySpec key = new SecretKeySpec(KEY_BYTES, "AES");
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
            String hex = bytesToHex(encrypted);
            return PREFIX + bytesToHex(iv) + ":" + hex;
        } catch (Exception e) {
            // In case of cryptographic failure, fall back to plaintext
            return plainText;
        }
    }

    /**
     * Decrypts "ENC:" hex string back to plain text. If string doesn't have "ENC:" prefix, returns string directly.
     */
    public static String decrypt(String encryptedText) {
        if (encryptedText == null || encryptedText.isEmpty()) return encryptedText;
        // If not encrypted, return as is
        if (!encryptedText.startsWith(PREFIX)) return encryptedText;

        try {
            String hex = encryptedText.substring(PREFIX.length());
            // The IV stands before the colon; a value without one was written with the fixed IV
            int colon = hex.indexOf(':');
            byte[] data = hexToBytes(hex.substring(colon + 1));

            SecretKeySpec key = new SecretKeySpec(KEY_BYTES, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(colon > 0 ? hexToBytes(hex.substring(0, colon)) : IV_BYTES);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            byte[] decrypted = cipher.doFinal(data);
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Fail-safe: return raw encrypted string
            return encryptedText;
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return data;
    }
}
