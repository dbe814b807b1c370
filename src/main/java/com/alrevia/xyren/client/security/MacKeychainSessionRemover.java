/*
 * Deletes a saved-session item from the macOS login Keychain, found by a fixed service name with
 * the username's hash as the account.
 */
package com.alrevia.xyren.client.security;

import java.util.Arrays;

final class MacKeychainSessionRemover implements ShiftSessionStore.SessionBackend {
    private static final String SERVICE_NAME = "com.alrevia.xyren.game";

    @Override
    public void remove(String username) throws Exception {
        CredentialHelper.runHelper(Arrays.asList(
                "/usr/bin/security", "delete-generic-password",
                "-s", SERVICE_NAME,
                "-a", ShiftSessionStore.sha256Hex(username)), null, true);
    }

    @Override
    public String backendName() {
        return "macOS Keychain";
    }
}
