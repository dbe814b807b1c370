/*
 * Declares the calls LoadingManager makes on the loading overlay; showTimed defaults to ignoring
 * the generation token and showing the message without keeping it visible for focus.
 */
package com.alrevia.xyren.client;

/**
 * Minimal UI contract for the startup loading screen.
 *
 * <p>Lifecycle code reaches it through the {@link LoadingManager} facade.</p>
 */
public interface LoadingOverlay {

    /** Shows a progress message. */
    void show(String message, boolean keepVisibleForFocus);

    /** Shows a progress message tied to a facade generation token. */
    default void showTimed(String message, long generation) {
        show(message, false);
    }

    /** Shows a heading message. */
    void showHeading(String message);

    /** Shows a detail message. */
    void showSubtext(String message);

    /** Removes the overlay. */
    void hide();
}
