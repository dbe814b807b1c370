package com.alrevia.xyren.client.security;

import java.util.Locale;

/** Picks the session backend for the operating system the client runs on. */
public final class DesktopSessionBackend {
    private DesktopSessionBackend() {
    }

    public static ShiftSessionStore.SessionBackend create() {
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (operatingSystem.contains("win")) return new DpapiFileSessionRemover();
        if (operatingSystem.contains("mac")) return new MacKeychainSessionRemover();
        return new SecretServiceSessionRemover();
    }
}
