/*
 * Encrypts and decrypts strings with AES in GCM mode, by default using the key from
 * EncryptionKeyCache. Each encryption draws a random IV and returns it with the ciphertext as two
 * Base64 parts joined by a pipe. Decryption splits at the first pipe to rebuild both. Failures
 * surface as the unchecked EncryptionError or DecryptionError wrapping the cause.
 */
package com.raldefen.jira.plugins.admanager.connection.configuration.encryption;

import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception.DecryptionError;
import com.raldefen.jira.plugins.admanager.connection.configuration.encryption.exception.EncryptionError;

import jakarta.inject.Inject;

import java.security.Key;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@AllArgsConstructor(onConstructor_ = @Inject)
public class EncryptionManager {

    private static final String ENCRYPTION_ALGORITHM = "AES/GCM/NoPadding";
    /**
     * The Base64 alphabet has no pipe, so the first pipe always marks the IV boundary.
     */
    private static final String SEPARATOR = "|";

    private final EncryptionKeyCache encryptionKeyCache;

    public String encrypt(String s) {
        return encrypt(s, encryptionKeyCache.getCachedKey());
    }

    public String encrypt(String s, Key key) {
        // Null and empty input both give "" without touching the key; decrypt does the same.
        if (StringUtils.isEmpty(s)) return "";

        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec iv = generateIv();
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);

            // The output is the ciphertext followed by a 16-byte authentication tag; both
            // directions use the default charset, so a change on one side must be matched on the
            // other.
            byte[] cipherText = cipher.doFinal(s.getBytes());

            // Example: a 5-byte text gives 21 bytes, so the result is 24 Base64 characters of IV,
            // a pipe and 28 characters, 53 in all.
            return toBase64(iv.getIV()) + SEPARATOR + toBase64(cipherText);
        } catch (Exception e) {
            throw new EncryptionError(e);
        }
    }

    public String decrypt(String s) {
        return decrypt(s, encryptionKeyCache.getCachedKey());
    }

    public String decrypt(String s, Key key) {
        if (StringUtils.isEmpty(s)) return "";

        try {
            Cipher cipher = Cipher.getInstance(ENCRYPTION_ALGORITHM);
            GCMParameterSpec iv = getIv(s);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            // GCM verifies the tag here, so a wrong key or altered string throws and becomes
            // DecryptionError; input without a pipe leaves empty ciphertext and fails the same
            // way.
            byte[] plainText = cipher.doFinal(getCipherBytes(s));

            return new String(plainText);
        } catch (Exception e) {
            throw new DecryptionError(e);
        }
    }

    private GCMParameterSpec generateIv() {
        byte[] iv = new byte[16];
        // A fresh IV per call makes two encryptions of the same text differ.
        new SecureRandom().nextBytes(iv);

        // 128 is the tag length in bits and must match the value in getIv.
        return new GCMParameterSpec(128, iv);
    }

    private static byte[] getCipherBytes(String s) {
        String cipherString = StringUtils.substringAfter(s, SEPARATOR);

        return fromBase64(cipherString);
    }

    private static GCMParameterSpec getIv(String s) {
        String ivString = StringUtils.substringBefore(s, SEPARATOR);
        byte[] ivBytes = fromBase64(ivString);

        return new GCMParameterSpec(128, ivBytes);
    }

    private static String toBase64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static byte[] fromBase64(String string) {
        return Base64.getDecoder().decode(string);
    }
}
