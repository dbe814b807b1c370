package com.alrevia.xyren.client;

/**
 * Receiver for the messages and hide calls that Overlay forwards.
 */
public interface OverlaySink {
	void showText(String text, boolean warning);

	void showHint(String text);

	void showNotice(String text);

	void hide();
}
