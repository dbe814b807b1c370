/*
 * Lets the passkey layer open an authentication URL in the user's browser. It wraps a
 * BrowserPasskeyProvider and forwards availability, start and cancel to it unchanged, and its own
 * logic is the URL opener handed to that provider at construction.
 */
package com.alrevia.xyren.client.security;

import com.alrevia.xyren.client.model.Client;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

public final class DesktopPasskeyBridge implements XyrenPasskeys.PasskeyProvider {
    private final BrowserPasskeyProvider browserProvider;

    public DesktopPasskeyBridge() {
        browserProvider = new BrowserPasskeyProvider(
                DesktopPasskeyBridge::openInBrowser,
                "Desktop", Client.CLIENT_VERSION);
    }

    @Override
    public boolean isAvailable() {
        return browserProvider.isAvailable();
    }

    @Override
    public void start(XyrenPasskeys.PasskeyRequest request, XyrenPasskeys.PasskeyCallback callback) {
        browserProvider.start(request, callback);
    }

    @Override
    public void cancel() {
        browserProvider.cancel();
    }

    /**
     * Tries the AWT Desktop browse action first; any exception there, including a malformed URL
     * rejected by URI.create, drops through to an operating-system launcher.
     */
    private static boolean openInBrowser(String authenticationUrl) {
        try {
            if (Desktop.isDesktopSupported()
                    && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI.create(authenticationUrl));
                return true;
            }
        } catch (Exception ignored) {
        }

        // os.name is matched by substring: the Windows handler is tested first, then macOS open,
        // with xdg-open for everything else.
        String operatingSystem = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        ProcessBuilder launcher;
        if (operatingSystem.contains("win")) {
            launcher = new ProcessBuilder("rundll32.exe", "url.dll,FileProtocolHandler",
                    authenticationUrl);
        } else if (operatingSystem.contains("mac")) {
            launcher = new ProcessBuilder("open", authenticationUrl);
        } else {
            launcher = new ProcessBuilder("xdg-open", authenticationUrl);
        }

        try {
            // true means only that the launcher process started; its exit status is not checked.
            launcher.start();
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }
}
