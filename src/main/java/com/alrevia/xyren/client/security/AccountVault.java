/*
 * Holds the single process-wide provider that encrypts and decrypts remembered-account data, and
 * supplies the AES-GCM envelope code that key-based providers build on. The public encrypt and
 * decrypt calls size-check the data, read the volatile provider once into a local, delegate to it
 * and then size-check the result. Providers that hold a raw AES key call encryptAes and
 * decryptAes, which frame data as a version byte, an IV-length byte, the IV, and the GCM
 * ciphertext with its tag. Both public calls throw until setProvider has been given a non-null
 * provider.
 */
package com.alrevia.xyren.client.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts remembered-account data through a device-bound provider.
 */
public final class AccountVault {
    private static final int FORMAT_VERSION = 1;
    private static final int KEY_LENGTH = 32;
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    /**
     * Plaintext cap of 65536 bytes; provider envelopes may exceed it by up to 4096 bytes of
     * overhead, giving 69632 bytes at most.
     */
    private static final int MAX_PAYLOAD_SIZE = 64 * 1024;
    /**
     * Bound into every GCM tag as additional data, so an envelope only decrypts when the same
     * bytes are supplied again.
     */
    private static final byte[] AAD = "xyren.local-accounts".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Each operation reads this once into a local, so a concurrent setProvider cannot swap or
     * clear it between the null check and the call.
     */
    private static volatile AccountVaultProvider provider;

    private AccountVault() {
    }

    public static synchronized void setProvider(AccountVaultProvider newProvider) {
        provider = newProvider;
    }

    public static boolean isAvailable() {
        return provider != null;
    }

    public static String getProviderName() {
        AccountVaultProvider active = provider;
        return active == null ? "unavailable" : active.describe();
    }

    public static byte[] encryptForAccount(byte[] plaintext) throws Exception {
        checkPayload(plaintext);
        AccountVaultProvider active = provider;
        if (active == null) {
            throw new IOException("device-bound account vault is unavailable");
        }
        // Provider output is accepted only if non-empty and at most 69632 bytes; its internal
        // format is otherwise left to the provider.
        byte[] encrypted = active.encrypt(plaintext);
        if (encrypted == null || encrypted.length == 0
                || encrypted.length > MAX_PAYLOAD_SIZE + 4 * 1024) {
            throw new IOException("account vault returned an invalid envelope");
        }
        return encrypted;
    }

    /**
     * The envelope size is checked before the provider is touched, and the plaintext size after,
     * mirroring encryptForAccount in reverse.
     */
    public static byte[] decryptForAccount(byte[] encrypted) throws Exception {
        if (encrypted == null || encrypted.length == 0
                || encrypted.length > MAX_PAYLOAD_SIZE + 4 * 1024) {
            throw new IOException("invalid encrypted account envelope");
        }
        AccountVaultProvider active = provider;
        if (active == null) {
            throw new IOException("device-bound account vault is unavailable");
        }
        byte[] plaintext = active.decrypt(encrypted);
        checkPayload(plaintext);
        return plaintext;
    }

    static byte[] encryptAes(SecretKey key, byte[] plaintext) throws Exception {
        checkKey(key);
        checkPayload(plaintext);
        // A fresh random 12-byte IV on every call, since reusing an IV under the same GCM key
        // breaks both confidentiality and integrity.
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(AAD);
            ciphertext = cipher.doFinal(plaintext);
            // Example: 100 plaintext bytes give 116 ciphertext bytes including the 16-byte tag, so
            // out is 1 + 1 + 12 + 116 = 130 bytes.
            byte[] out = new byte[1 + 1 + iv.length + ciphertext.length];
            out[0] = (byte) FORMAT_VERSION;
            out[1] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 2, iv.length);
            System.arraycopy(ciphertext, 0, out, 2 + iv.length, ciphertext.length);
            return out;
        } finally {
            // The IV and ciphertext have already been copied into out, so these working arrays are
            // wiped whether or not encryption succeeded.
            Arrays.fill(iv, (byte) 0);
            if (ciphertext != null) {
                Arrays.fill(ciphertext, (byte) 0);
            }
        }
    }

    static byte[] encryptWithProvider(SecretKey key, byte[] plaintext) throws Exception {
        checkKey(key);
        checkPayload(plaintext);
        byte[] iv = null;
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied here, so the cipher picks its own; the check below accepts it only
            // if it is 12 bytes, as the envelope format requires.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            iv = cipher.getIV();
            if (iv == null || iv.length != IV_LENGTH) {
                throw new IOException("account vault provider returned an invalid IV");
            }
            cipher.updateAAD(AAD);
            ciphertext = cipher.doFinal(plaintext);
            byte[] out = new byte[1 + 1 + iv.length + ciphertext.length];
            out[0] = (byte) FORMAT_VERSION;
            out[1] = (byte) iv.length;
            System.arraycopy(iv, 0, out, 2, iv.length);
            System.arraycopy(ciphertext, 0, out, 2 + iv.length, ciphertext.length);
            return out;
        } finally {
            if (iv != null) {
                Arrays.fill(iv, (byte) 0);
            }
            if (ciphertext != null) {
                Arrays.fill(ciphertext, (byte) 0);
            }
        }
    }

    static byte[] decryptAes(SecretKey key, byte[] encrypted) throws Exception {
        checkKey(key);
        // The smallest valid envelope is 2 + 12 + 16 = 30 bytes (empty ciphertext plus tag); the
        // largest is 2 + 12 + 65536 + 16 = 65566 bytes.
        if (encrypted == null || encrypted.length < 2 + IV_LENGTH + 16
                || encrypted.length > 2 + IV_LENGTH + MAX_PAYLOAD_SIZE + 16
                || (encrypted[0] & 0xFF) != FORMAT_VERSION) {
            throw new IOException("invalid AES account envelope");
        }
        // The length byte is read unsigned and must equal 12, matching what both encrypt methods
        // write.
        int ivLength = encrypted[1] & 0xFF;
        if (ivLength != IV_LENGTH || encrypted.length <= 2 + ivLength + 15) {
            throw new IOException("invalid AES account IV");
        }
        byte[] iv = Arrays.copyOfRange(encrypted, 2, 2 + ivLength);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(AAD);
            // doFinal verifies the tag over the AAD and ciphertext and throws on any altered byte
            // or wrong key before any plaintext is returned.
            byte[] plaintext = cipher.doFinal(encrypted, 2 + ivLength, encrypted.length - 2 - ivLength);
            checkPayload(plaintext);
            return plaintext;
        } finally {
            Arrays.fill(iv, (byte) 0);
        }
    }

    static int keyLength() {
        return KEY_LENGTH;
    }

    /**
     * Shared plaintext rule for both directions: non-null and 1 to 65536 bytes.
     */
    private static void checkPayload(byte[] plaintext) throws IOException {
        if (plaintext == null || plaintext.length == 0 || plaintext.length > MAX_PAYLOAD_SIZE) {
            throw new IOException("invalid remembered-account payload");
        }
    }

    private static void checkKey(SecretKey key) throws IOException {
        // Accepts any key whose algorithm name is AES in any letter case; the key length is left
        // to the cipher.
        if (key == null || !"AES".equalsIgnoreCase(key.getAlgorithm())) {
            throw new IOException("invalid account-vault key");
        }
    }

    /**
     * Implemented once per platform; encrypt must return a non-empty envelope of at most 69632
     * bytes and decrypt must give back 1 to 65536 bytes, or AccountVault rejects the result.
     */
    public interface AccountVaultProvider {
        byte[] encrypt(byte[] plaintext) throws Exception;

        byte[] decrypt(byte[] encrypted) throws Exception;

        String describe();
    }
}
