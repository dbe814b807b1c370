/*
 * Supplies the AES key for AccountVault's GCM envelope from a generic password in the macOS
 * Keychain, stored as Base64. The key is read with the security tool on first use, created and
 * stored only when encryption finds none, and then cached for the life of the instance.
 */
package com.alrevia.xyren.client.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class MacKeychainVaultProvider implements AccountVault.AccountVaultProvider {
    private static final String ACCOUNT_SERVICE = "com.alrevia.xyren.local-accounts";
    private static final String ACCOUNT_KEY_NAME = "vault-key";
    /**
     * Set only inside the synchronized loadKey; SecretKeySpec keeps its own copy of the bytes, so
     * the raw array wiped there does not affect it.
     */
    private SecretKey cachedKey;

    @Override
    public byte[] encrypt(byte[] plaintext) throws Exception {
        return AccountVault.encryptAes(loadKey(true), plaintext);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext) throws Exception {
        return AccountVault.decryptAes(loadKey(false), ciphertext);
    }

    @Override
    public String describe() {
        return "macOS login Keychain";
    }

    private synchronized SecretKey loadKey(boolean createIfMissing) throws Exception {
        if (cachedKey != null) {
            return cachedKey;
        }
        // -w makes security print only the password, which must be the Base64 of a 32-byte key.
        byte[] stored = CredentialHelper.runHelper(Arrays.asList(
                "/usr/bin/security", "find-generic-password",
                "-s", ACCOUNT_SERVICE,
                "-a", ACCOUNT_KEY_NAME,
                "-w"), null, true);
        byte[] raw = null;
        try {
            if (stored != null && stored.length > 0) {
                raw = Base64.getDecoder().decode(CredentialHelper.decodeOutput(stored));
            } else if (createIfMissing) {
                // Reached only on the encrypt path; decrypting with no stored key throws below
                // instead.
                raw = new byte[AccountVault.keyLength()];
                new SecureRandom().nextBytes(raw);
                String replacement = Base64.getEncoder().encodeToString(raw);
                // The -U option updates an existing item instead of failing when one already
                // exists. The command is read from standard input so the key stays out of the
                // process arguments.
                byte[] command = ("add-generic-password -U -s " + ACCOUNT_SERVICE
                        + " -a " + ACCOUNT_KEY_NAME + " -w " + replacement)
                        .getBytes(StandardCharsets.UTF_8);
                try {
                    CredentialHelper.runHelper(Arrays.asList(
                            "/usr/bin/security", "-i"), command, false);
                } finally {
                    Arrays.fill(command, (byte) 0);
                }
            } else {
                throw new IOException("account-vault Keychain key is unavailable");
            }
            if (raw == null || raw.length != AccountVault.keyLength()) {
                throw new IOException("invalid account-vault Keychain key");
            }
            cachedKey = new SecretKeySpec(raw, "AES");
            return cachedKey;
        } catch (IllegalArgumentException ex) {
            throw new IOException("invalid account-vault Keychain encoding", ex);
        } finally {
            // stored and raw are wiped on every exit, including decoding errors.
            if (stored != null) {
                Arrays.fill(stored, (byte) 0);
            }
            if (raw != null) {
                Arrays.fill(raw, (byte) 0);
            }
        }
    }
}
