/*
 * Reacts to native window events for the desktop client. Each tick it may refresh the window icon
 * to match the current season from PlatformRuntime, focus changes reset or pause input through
 * GdxBridge, and a close request clears the game's running flag. The icon state in
 * nextIconCheckNanos and lastIconName is only touched from nativeTick.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.XyrenLwjgl3Application;
import com.badlogic.gdx.graphics.Pixmap;
import com.alrevia.xyren.client.config.GameEngine;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Locale;

/**
 * Native-window state relevant to the game runtime.
 */
public final class AppWindowListener implements XyrenLwjgl3Application.NativeWindowListener {

    /**
     * Runs every native tick but checks the season at most once every 30 seconds.
     */
    @Override
    public void nativeTick(Lwjgl3Window window) {
        long now = System.nanoTime();
        // Comparing the difference rather than the raw values keeps the throttle correct if
        // nanoTime wraps; zero means no check has run yet.
        if (nextIconCheckNanos != 0 && now - nextIconCheckNanos < 0) {
            return;
        }
        nextIconCheckNanos = now + 30_000_000_000L;
        String season = PlatformRuntime.currentSeason();
        // Icons are reloaded only when the season name changes.
        if (season.equals(lastIconName)) {
            return;
        }

        Pixmap small = null;
        Pixmap medium = null;
        Pixmap large = null;
        try {
            small = new Pixmap(Gdx.files.classpath("assets/icons/" + season + "-32.png"));
            medium = new Pixmap(Gdx.files.classpath("assets/icons/" + season + "-128.png"));
            large = new Pixmap(Gdx.files.classpath("assets/icons/" + season + "-256.png"));
            window.setIcon(small, medium, large);
            // On macOS the dock icon is also set, through java.awt.Taskbar by reflection, from the
            // 512-pixel image.
            if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac")) {
                Class<?> taskbarClass = Class.forName("java.awt.Taskbar");
                Object taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
                taskbarClass.getMethod("setIconImage", Image.class).invoke(taskbar,
                        Toolkit.getDefaultToolkit().getImage(
                                getClass().getResource("/assets/icons/" + season + "-512.png")));
            }
            // Recorded only after every step succeeded, so a failure is retried at the next
            // 30-second check.
            lastIconName = season;
        } catch (Exception e) {
            System.err.println("[XyrenAppIcon] Could not refresh window icon: " + e);
        } finally {
            if (small != null) {
                small.dispose();
            }
            if (medium != null) {
                medium.dispose();
            }
            if (large != null) {
                large.dispose();
            }
        }
    }

    @Override public void created(Lwjgl3Window window) {
    }

    @Override public void iconified(boolean isIconified) {
    }

    @Override public void maximized(boolean isMaximized) {
    }

    /**
     * Does nothing until both the bridge and its client exist; then input state is reset.
     */
    @Override
    public void focusLost() {
        GdxBridge bridge = GdxBridge.instance;
        if (bridge == null) {
            return;
        }
        if (bridge.getClient() == null) {
            return;
        }
        XyrenInputProcessor input = GdxBridge.getInputBridge();
        if (input != null) {
            input.resetSoft();
        }
    }

    /**
     * Same guards as focusLost; then the input bridge is told to pause the client.
     */
    @Override
    public void focusGained() {
        GdxBridge bridge = GdxBridge.instance;
        if (bridge == null) {
            return;
        }
        if (bridge.getClient() == null) {
            return;
        }
        XyrenInputProcessor input = GdxBridge.getInputBridge();
        if (input != null) {
            input.setClientPaused();
        }
    }

    /**
     * Clears the running flag and returns true so the window is allowed to close.
     */
    @Override
    public boolean closeRequested() {
        GameEngine.running = false;
        return true;
    }

    @Override
    public void filesDropped(String[] strings) {
    }

    @Override public void refreshRequested() {
    }

    private long nextIconCheckNanos;
    private String lastIconName;
}
