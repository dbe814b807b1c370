/*
 * Desktop entry point that either verifies a packaged release and exits, or starts the game.
 * Startup order matters. The cache lock is taken first, so a second client exits with
 * CACHE_LOCKED_EXIT_CODE before anything else is set up. Client is then initialized, optional MIDI
 * and the desktop platform are set up, and the drop manager host is installed before
 * finishInitialization. Finally the monitor size is probed to scale the UI, and Client.windowWidth
 * and windowHeight size the LWJGL3 window that runs XyrenGdxBridge.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.XyrenLwjgl3Application;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.music.MidiMusicPlayer;
import com.alrevia.xyren.client.platform.DesktopPlatform;
import com.alrevia.xyren.client.platform.PlatformRuntime;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.IOException;

public final class XyrenLibgdxLauncher {

    private XyrenLibgdxLauncher() {}

    public static void main(String[] args) {
        // Verify mode needs exactly two arguments and runs before the cache lock is taken, so it
        // works even while a client is open.
        if (args.length == 2 && "--verify-protected-release".equals(args[0])) {
            verifyProtectedRelease(args[1]);
            return;
        }
        // On failure the message is printed and the process exits with CACHE_LOCKED_EXIT_CODE
        // (23).
        try { CacheLock.acquireCacheLock(); }
        catch (IOException e) { System.err.println("[XyrenLibgdxLauncher] " + e.getMessage()); System.exit(CacheLock.CACHE_LOCKED_EXIT_CODE); return; }

        Client.initialize();

        // Any Throwable is caught, including linkage errors, so a missing MIDI backend is only
        // logged and startup continues without setting the player.
        try { SignLink.setMusicPlayer(new MidiMusicPlayer()); }
        catch (Throwable t) { System.out.println("[XyrenLibgdxLauncher] MIDI backend unavailable: " + t); }

        DesktopPlatform.init();

        // The desktop build provides the AWT drop-manager host.
        Client.dropManagerHost = new DropManagerHostImpl();

        Client.finishInitialization();

        // Probe the monitor size, first through the toolkit, then through the default screen device.
        int mw = 1920, mh = 1080;
        // If both probes fail or report a zero size, 1920x1080 is used and probedOk stays false;
        // that flag is only printed below.
        boolean probedOk = false;
        try {
            java.awt.Dimension d = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
            if (d.width > 0 && d.height > 0) { mw = d.width; mh = d.height; probedOk = true; }
        } catch (Throwable t) { t.printStackTrace(); }

        if (!probedOk) {
            try {
                java.awt.DisplayMode mode = java.awt.GraphicsEnvironment
                        .getLocalGraphicsEnvironment().getDefaultScreenDevice().getDisplayMode();
                // A width or height of zero or less from the device counts as a failed probe.
                if (mode.getWidth() > 0 && mode.getHeight() > 0) {
                    mw = mode.getWidth(); mh = mode.getHeight(); probedOk = true;
                }
            } catch (Throwable t) { t.printStackTrace(); }
        }

        // A scaling failure is printed and startup continues with whatever window size
        // Client holds.
        try {
            // A failure here is printed and startup goes on; the log line reports Client.userScale
            // together with the probed monitor size.
            UiScale.initScale(mw, mh, false, true);
            System.out.println("[XyrenLibgdxLauncher] UiScale provisional fallback — Client.scaled="
                    + Client.userScale + " for " + mw + "x" + mh
                    + " monitor (probedOk=" + probedOk + ")");
        } catch (Throwable t) {
            t.printStackTrace();
        }

        System.out.println("[XyrenLibgdxLauncher] window size = "
                + Client.windowWidth + "x" + Client.windowHeight);

        Lwjgl3ApplicationConfiguration config = createWindowConfig(
                Client.windowWidth, Client.windowHeight);

        // The bridge receives the full argument array, whereas verify mode uses only args[1].
        new XyrenLwjgl3Application(new XyrenGdxBridge(args), config);
    }

    /**
     * Checks that the boot classes were loaded through a class loader, that /version.txt matches
     * the expected version, and that each required resource is present and non-empty. Any mismatch
     * throws out of main; success prints a single marker line with the version.
     */
    private static void verifyProtectedRelease(String expectedVersion) {
        if (expectedVersion == null || expectedVersion.trim().isEmpty()) {
            throw new IllegalArgumentException("expected release version is required");
        }
        Class<?>[] bootTypes = new Class<?>[] {
                XyrenLibgdxLauncher.class,
                XyrenGdxBridge.class,
                com.alrevia.xyren.client.model.Client.class,
                XyrenLwjgl3Application.class,
                Lwjgl3ApplicationConfiguration.class
        };
        for (Class<?> type : bootTypes) {
            // Naming each class literal loads it; a null loader means the bootstrap loader
            // supplied the type, and that is rejected.
            if (type.getClassLoader() == null) {
                throw new IllegalStateException("release type was not loaded: " + type);
            }
        }
        String actualVersion = readReleaseVersion("/version.txt");
        if (!expectedVersion.equals(actualVersion)) {
            throw new IllegalStateException("protected release version differs: "
                    + actualVersion + " != " + expectedVersion);
        }
        checkReleaseResource("/loginkey");
        checkReleaseResource("/tradeable.dat");
        checkReleaseResource("/assets/shaders/game_render.vert");
        // Each season needs all four sizes, 3 × 4 = 12 icons, including the 512 image that is used
        // only for the macOS dock.
        final String[] seasons = new String[] { "default", "halloween", "winter" };
        final int[] sizes = new int[] { 32, 128, 256, 512 };
        for (String season : seasons) {
            for (int size : sizes) {
                checkReleaseResource("/assets/icons/" + season + "-" + size + ".png");
            }
        }
        System.out.println("XYREN_PROTECTED_RELEASE_OK " + actualVersion);
    }

    private static String readReleaseVersion(String path) {
        try (java.io.InputStream input = XyrenLibgdxLauncher.class.getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("protected release lacks " + path);
            }
            // Only one read of at most 128 bytes is used, and trim strips a trailing newline or
            // spaces before the exact string comparison.
            byte[] bytes = new byte[128];
            int count = input.read(bytes);
            if (count <= 0) {
                throw new IllegalStateException("protected release resource is empty: " + path);
            }
            return new String(bytes, 0, count, java.nio.charset.StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            throw new IllegalStateException("could not read protected release resource " + path, e);
        }
    }

    private static void checkReleaseResource(String path) {
        try (java.io.InputStream input = XyrenLibgdxLauncher.class.getResourceAsStream(path)) {
            // Opening the stream and reading one byte proves that the resource exists and is
            // non-empty; the rest is never read.
            if (input == null || input.read() < 0) {
                throw new IllegalStateException("protected release lacks " + path);
            }
        } catch (IOException e) {
            throw new IllegalStateException("could not read protected release resource " + path, e);
        }
    }

    /**
     * Builds a resizable windowed config of the given size with the season's icons and vsync off.
     * It caps frames at 50 per second in the foreground and 15 when idle, asks for a GL 3.2
     * context, and sets an RGBA8 back buffer with 24-bit depth and 8-bit stencil. 4× MSAA is used
     * only when anti-aliasing is enabled.
     */
    private static Lwjgl3ApplicationConfiguration createWindowConfig(int width, int height) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(Client.title);
        String iconRoot = "assets/icons/" + PlatformRuntime.currentSeason();
        // The same three icon sizes that WindowIconListener reloads when the season changes.
        config.setWindowIcon(Files.FileType.Classpath,
                iconRoot + "-32.png", iconRoot + "-128.png", iconRoot + "-256.png");
        config.setWindowedMode(width, height);
        config.setResizable(true);
        config.useVsync(false);
        config.setIdleFPS(15);
        config.setForegroundFPS(50);

        // explicit 3.2 context.
        config.setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL32, 3, 2);
        final boolean msaaEnabled = RenderSettings.loadAntiAliasing();
        final int numSamples = msaaEnabled ? 4 : 0;
        config.setBackBufferConfig(8, 8, 8, 8, 24, /* stencil */ 8, numSamples);
        // Stores the chosen sample count, 4 or 0, in RenderSettings.lastFrameRate.
        RenderSettings.lastFrameRate = numSamples;
        // The listener keeps the icon seasonal and handles focus changes and close requests for
        // the running window.
        config.setWindowListener(new WindowIconListener());

        System.out.println("[XyrenLibgdxLauncher] required desktop OpenGL=3.2");
        return config;
    }
}
