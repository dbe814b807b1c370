/*
 * Static entry point that forwards overlay messages to whichever OverlaySink is installed and
 * drops them while none is. It also records whether anything has been shown, so that hide is
 * forwarded only after a show.
 */
package com.alrevia.xyren.client;

/** Forwards overlay calls to the installed {@link OverlaySink}. */
public final class Overlay {
	private static volatile OverlaySink sink;
	private static volatile boolean visible;

	private Overlay() {
	}

	public static void setSink(final OverlaySink overlaySink) {
		sink = overlaySink;
	}

	public static boolean hasSink() {
		return sink != null;
	}

	public static boolean isVisible() {
		return visible;
	}

	public static void showText(final String text, final boolean warning) {
		// Reading the volatile sink once into a local means a concurrent setSink(null) cannot turn
		// into a null call between the check and the forward.
		final OverlaySink current = sink;
		if (current == null) {
			return;
		}
		visible = true;
		// Null text is passed on as an empty string, so a sink never receives null.
		current.showText(text == null ? "" : text, warning);
	}

	public static void showHint(final String text) {
		final OverlaySink current = sink;
		if (current == null) {
			return;
		}
		visible = true;
		current.showHint(text == null ? "" : text);
	}

	public static void showNotice(final String text) {
		final OverlaySink current = sink;
		if (current == null) {
			return;
		}
		visible = true;
		current.showNotice(text == null ? "" : text);
	}

	public static void hide() {
		final OverlaySink current = sink;
		// A hide with no earlier show, or a second hide in a row, is not forwarded.
		if (current == null || !visible) {
			return;
		}
		visible = false;
		current.hide();
	}
}
