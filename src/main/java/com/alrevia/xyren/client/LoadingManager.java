/*
 * Forwards loading messages to the single installed LoadingOverlay, doing nothing when none is
 * set, and tracks whether it is showing. Every show, hide or overlay change bumps a generation
 * counter, so a token handed out by showTimed stays current only until the next such call.
 */
package com.alrevia.xyren.client;

public final class LoadingManager {

    /**
     * Replacing the overlay marks it hidden and invalidates any outstanding token.
     */
    public static void setOverlay(LoadingOverlay newOverlay) {
        overlay = newOverlay;
        visible = false;
        generation++;
    }

    public static boolean hasOverlay() {
        return overlay != null;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static void show(String text, boolean keepVisibleForFocus) {
        LoadingOverlay current = overlay;
        if (current == null) {
            return;
        }
        generation++;
        visible = true;
        current.show(text == null ? "" : text, keepVisibleForFocus);
    }

    public static void showTimed(String text) {
        LoadingOverlay current = overlay;
        if (current == null) {
            return;
        }
        // The overlay receives the new generation; isCurrent with it stays true only while nothing
        // has been shown or hidden since.
        final long token = ++generation;
        visible = true;
        current.showTimed(text == null ? "" : text, token);
    }

    static boolean isCurrent(long token) {
        return visible && generation == token;
    }

    public static void showHeading(String text) {
        LoadingOverlay current = overlay;
        if (current == null) {
            return;
        }
        generation++;
        visible = true;
        current.showHeading(text == null ? "" : text);
    }

    public static void showSubtext(String text) {
        LoadingOverlay current = overlay;
        if (current == null) {
            return;
        }
        generation++;
        visible = true;
        current.showSubtext(text == null ? "" : text);
    }

    /**
     * Does nothing when already hidden, so repeated hides neither bump the generation nor reach
     * the overlay again.
     */
    public static void hide() {
        LoadingOverlay current = overlay;
        if (current == null || !visible) {
            return;
        }
        visible = false;
        generation++;
        current.hide();
    }

    private LoadingManager() {
    }

    private static volatile LoadingOverlay overlay;
    private static volatile boolean visible;
    private static volatile long generation;
}
