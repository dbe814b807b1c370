/*
 * Implements the vault provider on Windows by delegating to DpapiCrypto, so data is protected in
 * the current user's DPAPI scope.
 */
package com.alrevia.xyren.client.security;

final class WindowsDpapiVaultProvider implements AccountVault.AccountVaultProvider {
    @Override
    public byte[] encrypt(byte[] plaintext) throws Exception {
        return DpapiCrypto.protect(plaintext);
    }

    @Override
    public byte[] decrypt(byte[] ciphertext) throws Exception {
        return DpapiCrypto.unprotect(ciphertext);
    }

    @Override
    public String describe() {
        return "Windows CurrentUser DPAPI";
    }
}
