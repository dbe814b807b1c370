/*
 * Wraps one AccountVault provider, chosen once from the os.name system property, and passes every
 * encrypt, decrypt and describe call straight to it, so SecureKeys can install it as its Store.
 */
package com.alrevia.xyren.client.security;

import java.util.Locale;

/**
 * The desktop key store: Windows DPAPI, the macOS Keychain, or on other systems the Linux
 * Secret Service with its systemd-credentials fallback.
 */
public final class DesktopKeyStore implements SecureKeys.Store {
    private final AccountVault.AccountVaultProvider provider;

    private DesktopKeyStore(AccountVault.AccountVaultProvider provider) {
        this.provider = provider;
    }

    public static DesktopKeyStore create() {
        // An absent os.name reads as an empty string and so gets the Linux provider; Locale.ROOT
        // keeps the lower-casing independent of the default locale.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) return new DesktopKeyStore(new WindowsDpapiVaultProvider());
        if (operatingSystem.contains("mac")) return new DesktopKeyStore(new MacKeychainVaultProvider());
        return new DesktopKeyStore(new LinuxVaultProvider());
    }

    @Override
    public byte[] encrypt(byte[] plaintext) throws Exception {
        return provider.encrypt(plaintext);
    }

    @Override
    public byte[] decrypt(byte[] encrypted) throws Exception {
        return provider.decrypt(encrypted);
    }

    @Override
    public String describe() {
        return provider.describe();
    }
}
