/*
 * Encrypts remembered-account data on Linux with one of two backends: an AES key kept in the
 * Secret Service through secret-tool and used with AccountVault's GCM envelope, or systemd-creds
 * encrypting the data itself for the current user. Each call tries the backend that last
 * succeeded, then the other, and records the winner in activeProvider. encrypt and decrypt are
 * synchronized on the instance, so the cached key and the active backend change under one lock.
 */
package com.alrevia.xyren.client.security;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class LinuxVaultProvider implements AccountVault.AccountVaultProvider {
    private static final String ACCOUNT_SERVICE = "com.alrevia.xyren.local-accounts";
    private static final String ACCOUNT_KEY_NAME = "vault-key";
    private static final String SYSTEMD_CREDENTIAL_NAME = "xyren-local-accounts";
    private static final int PROCESS_OUTPUT_LIMIT = 64 * 1024;
    private static final int PROVIDER_NONE = 0;
    private static final int PROVIDER_SECRET_SERVICE = 1;
    private static final int PROVIDER_SYSTEMD = 2;

    /**
     * Built once from the Secret Service and reused for the life of the instance; SecretKeySpec
     * keeps its own copy, so wiping the raw array afterwards leaves it intact.
     */
    private SecretKey cachedKey;
    /**
     * Starts as PROVIDER_NONE, which crypt treats like the Secret Service when choosing the first
     * backend.
     */
    private int activeProvider = PROVIDER_NONE;

    @Override
    public synchronized byte[] encrypt(byte[] plaintext) throws Exception {
        return crypt(plaintext, true);
    }

    @Override
    public synchronized byte[] decrypt(byte[] ciphertext) throws Exception {
        return crypt(ciphertext, false);
    }

    @Override
    public String describe() {
        if (activeProvider == PROVIDER_SECRET_SERVICE) {
            return "Linux Secret Service";
        }
        if (activeProvider == PROVIDER_SYSTEMD) {
            return "Linux systemd credentials";
        }
        return "Linux device vault";
    }

    private byte[] crypt(byte[] data, boolean encrypt) throws Exception {
        // Try the last working provider first, then fall back to the other one.
        int preferred = activeProvider == PROVIDER_SYSTEMD ? PROVIDER_SYSTEMD : PROVIDER_SECRET_SERVICE;
        int fallback = preferred == PROVIDER_SECRET_SERVICE ? PROVIDER_SYSTEMD : PROVIDER_SECRET_SERVICE;
        Exception first;
        // Example: with activeProvider at PROVIDER_NONE the Secret Service is tried first and
        // systemd second; after a systemd success the order flips. Because decryption also tries
        // both, data from either backend can still be read back while that backend works.
        try {
            byte[] result = cryptWithProvider(preferred, data, encrypt);
            activeProvider = preferred;
            return result;
        } catch (Exception ex) {
            first = ex;
        }
        try {
            byte[] result = cryptWithProvider(fallback, data, encrypt);
            activeProvider = fallback;
            return result;
        } catch (Exception ex) {
            // Both failures are attached to the combined error, the preferred backend's first.
            IOException combined = new IOException("Linux device-bound credential providers are unavailable");
            combined.addSuppressed(first);
            combined.addSuppressed(ex);
            throw combined;
        }
    }

    private byte[] cryptWithProvider(int provider, byte[] data, boolean encrypt) throws Exception {
        if (provider == PROVIDER_SYSTEMD) {
            return encrypt ? systemdEncrypt(data) : systemdDecrypt(data);
        }
        // Only encryption may create a missing key; decryption with no stored key fails rather
        // than generating a new one.
        return encrypt
                ? AccountVault.encryptAes(loadKey(true), data)
                : AccountVault.decryptAes(loadKey(false), data);
    }

    private byte[] systemdEncrypt(byte[] data) throws Exception {
        return runSystemdCreds("encrypt", data);
    }

    private byte[] systemdDecrypt(byte[] data) throws Exception {
        return runSystemdCreds("decrypt", data);
    }

    private byte[] runSystemdCreds(String operation, byte[] data) throws Exception {
        // The two dash arguments make systemd-creds read the data from standard input and write
        // the result to standard output; the same credential name is used in both directions.
        byte[] result = CredentialHelper.runHelperWithLimit(
                Arrays.asList(
                        "systemd-creds",
                        operation,
                        "--user",
                        "--name=" + SYSTEMD_CREDENTIAL_NAME,
                        "-",
                        "-"
                ),
                data,
                false,
                PROCESS_OUTPUT_LIMIT
        );
        if (result == null || result.length == 0) {
            throw new IOException("systemd credential helper returned no data");
        }
        return result;
    }

    private synchronized SecretKey loadKey(boolean createIfMissing) throws Exception {
        if (cachedKey != null) {
            return cachedKey;
        }
        byte[] stored = CredentialHelper.runHelper(Arrays.asList(
                "secret-tool", "lookup",
                "service", ACCOUNT_SERVICE,
                "account", ACCOUNT_KEY_NAME), null, true);
        byte[] encoded = null;
        byte[] raw = null;
        try {
            // The stored value is the Base64 of the raw key and must decode to exactly 32 bytes.
            if (stored != null && stored.length > 0) {
                raw = Base64.getDecoder().decode(CredentialHelper.decodeOutput(stored));
            } else if (createIfMissing) {
                // A new 32-byte key is stored Base64-encoded, passed as the helper's input data
                // rather than in its argument list.
                raw = new byte[AccountVault.keyLength()];
                new SecureRandom().nextBytes(raw);
                encoded = Base64.getEncoder().encode(raw);
                CredentialHelper.runHelper(Arrays.asList(
                        "secret-tool", "store",
                        "--label=Xyren remembered accounts",
                        "service", ACCOUNT_SERVICE,
                        "account", ACCOUNT_KEY_NAME), encoded, false);
            } else {
                throw new IOException("account-vault Secret Service key is unavailable");
            }
            if (raw == null || raw.length != AccountVault.keyLength()) {
                throw new IOException("invalid account-vault Secret Service key");
            }
            cachedKey = new SecretKeySpec(raw, "AES");
            return cachedKey;
        } catch (IllegalArgumentException ex) {
            throw new IOException("invalid account-vault Secret Service encoding", ex);
        } finally {
            // stored, raw and encoded are wiped on every exit, including failures.
            if (stored != null) {
                Arrays.fill(stored, (byte) 0);
            }
            if (raw != null) {
                Arrays.fill(raw, (byte) 0);
            }
            if (encoded != null) {
                Arrays.fill(encoded, (byte) 0);
            }
        }
    }
}
