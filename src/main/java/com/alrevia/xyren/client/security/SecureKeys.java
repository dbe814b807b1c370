package com.alrevia.xyren.client.security;

/**
 * Registry of the platform's device-bound key store; the installed store seals and opens the
 * remembered-account data that AccountVault handles.
 */
public final class SecureKeys {
    private static volatile Store store;

    /** A device-bound key store: it is the provider AccountVault encrypts through. */
    public interface Store extends AccountVault.AccountVaultProvider {
    }

    private SecureKeys() {
    }

    public static synchronized void setStore(Store newStore) {
        store = newStore;
        AccountVault.setProvider(newStore);
    }

    public static Store getStore() {
        return store;
    }
}
