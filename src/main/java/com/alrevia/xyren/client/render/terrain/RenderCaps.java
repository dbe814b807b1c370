/*
 * Collects GPU capability data and render settings in static state. Pure helpers turn renderer and
 * vendor strings and a texture size into quality and detail tiers and an FPS cap. queryCaps reads
 * GL limits into a two-line summary, and the tile-size query caches half the smaller of the
 * texture and renderbuffer limits. setViewport keeps a copy of the last viewport so readViewport
 * can answer without a GL read, but only after setViewport has been called. The antialiasing flag
 * is stored as a one-character text file in the data directory.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.DataDirectory;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class RenderCaps {

	public boolean dirty = false;

	public int[] scratchViewport = new int[4];

	private static final int MAX_RENDERBUFFER_SIZE = 34024;
	private static final int DEFAULT_FPS = 60;
	private static final int ALT_FPS = 60;
	private static final int MAX_FPS_CAP = 1000;

	public static final boolean DEFAULT_ENABLED = true;

	public static boolean smoothing = true;

	public static boolean legacyMode = false;
	public static int frameCounter = 0;
	public static boolean blendEnabled = true;
	public static float blendFactor = 0.5F;
	public static boolean texturesEnabled = true;

	private static List<String> capsSummary = Collections.emptyList();

	// Viewport management
	private static final int[] viewport = new int[4];
	private static boolean viewportSet = false;

	/** Pure mapping from renderer, vendor and texture size to the quality tier; testable without GL. */
	public static int computeQualityLevel(String renderer, String vendor, int maxSize) {
		// A null renderer or "intel" in either string forces tier 0 before the size is checked.
		// Otherwise the thresholds 6144, 4096 and 2048 give tiers 4 to 2, so maxSize 4096 yields
		// 3. Anything smaller, including 0 or a negative value, yields 1.
		if (renderer == null || containsIntel(renderer) || containsIntel(vendor)) {
			return 0;
		}
		if (maxSize >= 6144) {
			return 4;
		}
		if (maxSize >= 4096) {
			return 3;
		}
		if (maxSize >= 2048) {
			return 2;
		}
		return 1;
	}

	/** Detail level: one below the quality tier, at least 1 unless the tier is 0. */
	public static int computeDetailLevel(String renderer, String vendor, int maxSize) {
		int quality = computeQualityLevel(renderer, vendor, maxSize);
		if (quality == 0) {
			return 0;
		}
		// Tier 4 maps to 3 and tier 2 to 1, while tier 1 stays at 1 because of the floor.
		return Math.max(1, quality - 1);
	}

	public static int computeFpsCap(int configuredCap, boolean vsyncEnabled) {
		// A configured cap of zero or less counts as unset and falls back to DEFAULT_FPS. Positive
		// values are clamped to MAX_FPS_CAP, so 5000 becomes 1000.
		int strict = configuredCap > 0 ? Math.min(configuredCap, MAX_FPS_CAP) : DEFAULT_FPS;
		if (vsyncEnabled) {
			return strict;
		}
		// Without vsync, mobile is further limited to 30 and desktop to DEFAULT_FPS, so a
		// configured 144 gives 60 on desktop and 30 on mobile.
		int platformCap = isMobilePlatform() ? 30 : DEFAULT_FPS;
		return Math.min(strict, platformCap);
	}

	private static boolean containsIntel(String s) {
		// Locale.ROOT makes the lowercasing independent of the default locale, and a null string
		// never matches.
		return s != null && s.toLowerCase(Locale.ROOT).contains("intel");
	}

	public static void queryCaps() {
		// One buffer is reused for every integer query, and each call overwrites index 0, so each
		// value is read right after its query. Gdx.gl must be available when this runs.
		IntBuffer buf = BufferUtils.newIntBuffer(1);
		Gdx.gl.glGetIntegerv(3379, buf); // GL_MAX_TEXTURE_SIZE
		int maxTex = buf.get(0);
		Gdx.gl.glGetIntegerv(35071, buf); // GL_MAX_ARRAY_TEXTURE_LAYERS
		int maxLayers = buf.get(0);
		Gdx.gl.glGetIntegerv(36183, buf); // GL_MAX_SAMPLES
		int maxSamples = buf.get(0);
		// Desktop: GL_MAX_VERTEX_UNIFORM_COMPONENTS (scalar components) / 4 = vec4 count.
		// Mobile: GL_MAX_VERTEX_UNIFORM_VECTORS returns the vec4 count directly.
		int uniformCount;
		if (isMobilePlatform()) {
			Gdx.gl.glGetIntegerv(36347, buf); // GL_MAX_VERTEX_UNIFORM_VECTORS
			uniformCount = buf.get(0);
		} else {
			Gdx.gl.glGetIntegerv(35658, buf); // GL_MAX_VERTEX_UNIFORM_COMPONENTS
			uniformCount = buf.get(0) / 4;
		}

		// Stays at 1.0 when neither anisotropic extension is advertised, so the summary then shows
		// 1.0x.
		float maxAniso = 1.0F;
		if (Gdx.graphics.supportsExtension("GL_EXT_texture_filter_anisotropic")
				|| Gdx.graphics.supportsExtension("GL_ARB_texture_filter_anisotropic")) {
			java.nio.FloatBuffer fb = BufferUtils.newFloatBuffer(1);
			Gdx.gl.glGetFloatv(34047, fb); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
			maxAniso = fb.get(0);
		}

		// MSAA samples of the back buffer format (0 = no MSAA)
		int currentSamples = Gdx.graphics.getBufferFormat().samples;

		// Replaces the whole summary list; before the first call, getCapsSummary returns the empty
		// list.
		capsSummary =
				Arrays.asList(
						"Caps: texture " + maxTex + " | layers " + maxLayers,
						String.format(
								Locale.ROOT,
								"MSAA %d/%d | aniso %.1fx | uniforms %d",
								currentSamples,
								maxSamples,
								maxAniso,
								uniformCount));
	}

	public static List<String> getCapsSummary() {
		return capsSummary;
	}

	// Viewport management methods
	public static void setViewport(int x, int y, int width, int height) {
		// GL is updated first and the copy second, so readViewport reports exactly what was sent.
		Gdx.gl.glViewport(x, y, width, height);
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
		viewportSet = true;
	}

	/**
	 * Copy the viewport most recently set through {@link #setViewport} into the given buffer.
	 *
	 * @throws IllegalStateException if no viewport has been set yet
	 */
	public static void readViewport(IntBuffer viewport) {
		if (!viewportSet) {
			throw new IllegalStateException("GL viewport owner has not begun a frame or target");
		}
		// Uses absolute puts, so the caller's buffer position is unchanged; the buffer needs room
		// for four ints.
		for (int i = 0; i < RenderCaps.viewport.length; i++) {
			viewport.put(i, RenderCaps.viewport[i]);
		}
	}

	public static boolean isIntelRenderer() {
		// True if any of the three names contains "intel", ignoring case.
		return containsIntel(rendererName) || containsIntel(Client.glRenderer) || containsIntel(Client.glVendor);
	}

	public static boolean usesIntelFallback() {
		return isIntelRenderer() || isMobilePlatform();
	}

	public static int queryMaxTileSize() {
		// Starts from the stored maxTextureSize, or 8192, and uses the same value as the
		// renderbuffer limit, so these defaults stand when there is no GL or a query throws.
		int tex = maxTextureSize > 0 ? maxTextureSize : 8192;
		int rb = tex;
		try {
			if (Gdx.gl != null) {
				IntBuffer buf = BufferUtils.newIntBuffer(1);
				Gdx.gl.glGetIntegerv(3379, buf); // GL_MAX_TEXTURE_SIZE
				tex = Math.max(0, buf.get(0));
				buf.clear();
				Gdx.gl.glGetIntegerv(MAX_RENDERBUFFER_SIZE, buf);
				rb = Math.max(0, buf.get(0));
				// Fills maxTextureSize only when it is still unset, so an earlier value is kept.
				if (maxTextureSize <= 0 && tex > 0) {
					maxTextureSize = tex;
				}
			}
		} catch (Throwable ignored) {
		}
		// A zero limit counts as 8192, and the tile is half the smaller limit, capped at 4096. For
		// example, texture 16384 and renderbuffer 8192 give 4096, and texture 4096 gives 2048.
		int safe = Math.min(tex > 0 ? tex : 8192, rb > 0 ? rb : 8192);
		cachedMaxTileSize = Math.max(0, Math.min(4096, safe / 2));
		return cachedMaxTileSize;
	}

	public static int getMaxTileSize() {
		int cached = cachedMaxTileSize;
		// A cached 0 means no tile size has been computed yet, so a new query runs.
		return cached > 0 ? cached : queryMaxTileSize();
	}

	public static int fpsCap = DEFAULT_FPS;
	public static boolean useFastPath = false;
	public static boolean debug = false;
	public static boolean useVbo = true;

	public static boolean wireframe = false;
	public static int maxTextureSize = 0;
	/**
	 * Volatile, so a value written by queryMaxTileSize on one thread is seen by getMaxTileSize on
	 * another.
	 */
	private static volatile int cachedMaxTileSize;
	public static String rendererName = "unknown";

	public static boolean isMobilePlatform() {
		return PlatformRuntime.isMobile();
	}

	public boolean isIntelGpu() {
		return rendererName != null && rendererName.toLowerCase(Locale.ROOT).contains("intel");
	}

	public static float epsilon = 0.001F;
	public static int offset = 0;
	static boolean pending = false;
	static float minScale = 1.0F;
	/**
	 * Evaluates to 2.0.
	 */
	static float maxScale = DEFAULT_FPS / 30.0F;
	static float zoom = 1.0F;

	private static RenderCaps instance = new RenderCaps();

	// Antialiasing persistence API
	private static File getAaSettingFile() {
		return new File(DataDirectory.getDataDir(), "gfx-aa.txt");
	}

	/**
	 * Whether AA requested. Default: true.
	 */
	public static boolean isAntialiasEnabled() {
		try {
			File file = getAaSettingFile();
			// A missing file means enabled; only trimmed content of exactly "0" disables, and any
			// read error also reports enabled.
			if (!file.exists()) {
				return true;
			}
			String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
			return !s.equals("0");
		} catch (Throwable t) {
			return true;
		}
	}

	public static void setAntialiasEnabled(boolean enable) {
		try {
			File file = getAaSettingFile();
			File dir = file.getParentFile();
			// The mkdirs result is ignored, and every error is swallowed, so a failed write leaves
			// the previous setting in place.
			if (dir != null) {
				//noinspection ResultOfMethodCallIgnored
				dir.mkdirs();
			}
			Files.write(file.toPath(), (enable ? "1" : "0").getBytes(StandardCharsets.UTF_8));
		} catch (Throwable ignored) {
		}
	}

	public static RenderCaps getInstance() {
		return instance;
	}
}
