/*
 * Clears a saved-session entry from the Linux Secret Service with secret-tool, matching a fixed
 * service attribute and the username's hash as the account.
 */
package com.alrevia.xyren.client.security;

import java.util.Arrays;

final class SecretServiceSessionRemover implements ShiftSessionStore.SessionBackend {
    private static final String SERVICE_NAME = "com.alrevia.xyren.game";

    @Override
    public void remove(String username) throws Exception {
        CredentialHelper.runHelper(Arrays.asList(
                "secret-tool", "clear",
                "service", SERVICE_NAME,
                "account", ShiftSessionStore.sha256Hex(username)), null, true);
    }

    @Override
    public String backendName() {
        return "Linux Secret Service";
    }
}
