/*
 * LWJGL3 window listener that swaps the window icon, and on macOS the dock icon, when
 * PlatformRuntime reports a new season. It checks the season at most once per 30 seconds from
 * nativeTick. It forwards focus changes to the input bridge once a model exists, and
 * closeRequested stops the game loop and lets the window close.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.XyrenLwjgl3Application;
import com.badlogic.gdx.graphics.Pixmap;
import com.alrevia.xyren.client.h.GameLoop;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Locale;

/**
 * Native window listener that keeps the window icon in line with the current season.
 */
public final class WindowIconListener implements XyrenLwjgl3Application.NativeWindowListener {
	/**
	 * Holds the nanoTime after which the next season check may run, not the time of the last
	 * check; zero means no check has run yet.
	 */
	private long lastCheckNanos;
	/**
	 * The season whose icons were last applied successfully.
	 */
	private String lastPlatform;

	@Override
	public void created(Lwjgl3Window win) {
	}

	@Override
	public void iconified(boolean isIconified) {
	}

	@Override
	public void maximized(boolean isMaximized) {
	}

	/**
	 * Refreshes the window icon when the season changes, checking at most every 30 seconds.
	 */
	@Override
	public void nativeTick(Lwjgl3Window win) {
		long now = System.nanoTime();
		// Comparing by subtraction keeps the test correct if nanoTime wraps; the deadline is set
		// before loading, so a failed refresh is retried only after another 30 seconds.
		if (lastCheckNanos != 0L && now - lastCheckNanos < 0L) return;
		lastCheckNanos = now + 30000000000L;
		String season = PlatformRuntime.currentSeason();
		if (season.equals(lastPlatform)) return;

		// One Pixmap per size, 32, 128 and 256; the finally block disposes each one that was
		// created, whether or not loading succeeded.
		Pixmap[] variants = new Pixmap[3];
		try {
			int[] sizes = {32, 128, 256};
			for (int index = 0; index < sizes.length; index++) {
				variants[index] = new Pixmap(Gdx.files.classpath("assets/icons/"
						+ season + "-" + sizes[index] + ".png"));
			}
			win.setIcon(variants);
			String systemName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
			// Only on macOS, the 512-pixel image is also set as the dock icon through
			// java.awt.Taskbar.
			if (systemName.contains("mac")) {
				// java.awt.Taskbar is looked up reflectively.
				Class<?> taskbarClass = Class.forName("java.awt.Taskbar");
				Object taskbar = taskbarClass.getMethod("getTaskbar").invoke(null);
				taskbarClass.getMethod("setIconImage", Image.class).invoke(taskbar,
						Toolkit.getDefaultToolkit().getImage(getClass()
								.getResource("/assets/icons/" + season + "-512.png")));
			}
			// Recorded only after every step has succeeded, so a missing icon file leaves the
			// season unapplied and it is tried again at the next check.
			lastPlatform = season;
		} catch (Exception e) {
			System.err.println("[XyrenAppIcon] Could not refresh window icon: " + e);
		} finally {
			for (Pixmap variant : variants) if (variant != null) variant.dispose();
		}
	}

	@Override
	public void focusLost() {
		XyrenGdxBridge bridge = XyrenGdxBridge.instance;
		// Focus events are ignored until the bridge exists and has a model.
		if(bridge == null)
		{
			return;
		}
		if(bridge.getModel() == null)
		{
			return;
		}
		InputProcessor ib = XyrenGdxBridge.getInputBridge();
		if (ib != null)
		{
			ib.releaseKeysAndUnfocus();
		}
	}

	@Override
	public void focusGained() {
		XyrenGdxBridge bridge = XyrenGdxBridge.instance;
		if(bridge == null)
		{
			return;
		}
		if(bridge.getModel() == null)
		{
			return;
		}
		InputProcessor ib = XyrenGdxBridge.getInputBridge();
		if (ib != null)
		{
			ib.markFocused();
		}
	}

	@Override
	public boolean closeRequested() {
		// Clears the loop's run flag and returns true, so the window is allowed to close.
		GameLoop.shouldRun = false;
		return true;
	}

	@Override
	public void filesDropped(String[] files) {
	}

	@Override
	public void refreshRequested() {
	}
}
