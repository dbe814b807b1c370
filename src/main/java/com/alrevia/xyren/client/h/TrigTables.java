package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.model.texture.TextureBase;

/**
 * Shared lookup tables and view state for the software side of rendering: 2048-step sine and
 * cosine in 16.16 fixed point, the 65536-entry HSL colour palette, the texture count and
 * revision, and the viewport centre.
 */
public final class TrigTables {

	/** sin(i * 2pi / 2048) * 65536. */
	public static final int[] SINE = new int[2048];
	/** cos(i * 2pi / 2048) * 65536. */
	public static final int[] COSINE = new int[2048];

	/** HSL16 (6 bits hue, 3 bits saturation, 7 bits lightness) to RGB. */
	public static int[] colorPalette = new int[65536];
	public static int textureCount;
	public static boolean texturesEnabled = true;
	/** Model topology flag the static caches are built for. */
	public static boolean defaultFlag = true;
	public static boolean flipFaces;
	public static boolean billboard;
	public static boolean reducedSensitivity;
	public static boolean loginPreviewMode;
	public static boolean highQuality = true;
	public static int fallbackTileId;
	public static int centerX;
	public static int centerY;
	/** Start index of each row of the drawing target in its pixel buffer. */
	public static int[] projectionX = new int[0];

	private static double brightness = -1;
	private static long textureRevision;

	static {
		for (int i = 0; i < 2048; i++) {
			double angle = i * (Math.PI * 2 / 2048);
			SINE[i] = (int) (65536.0 * Math.sin(angle));
			COSINE[i] = (int) (65536.0 * Math.cos(angle));
		}
		setBrightness(0.8);
	}

	private TrigTables() {
	}

	/**
	 * Rebuilds the palette with the given gamma exponent (lower is brighter) and bumps the
	 * revision so caches built on the old palette rebuild.
	 */
	public static void setBrightness(double exponent) {
		int[] palette = new int[65536];
		int index = 0;
		for (int h = 0; h < 512; h++) {
			double hue = (h >> 3) / 64.0 + 0.0078125;
			double saturation = (h & 7) / 8.0 + 0.0625;
			for (int l = 0; l < 128; l++) {
				double lightness = l / 128.0;
				double r = lightness;
				double g = lightness;
				double b = lightness;
				if (saturation != 0.0) {
					double q = lightness < 0.5 ? lightness * (1.0 + saturation)
							: lightness + saturation - lightness * saturation;
					double p = 2.0 * lightness - q;
					r = hueToChannel(p, q, hue + 1.0 / 3.0);
					g = hueToChannel(p, q, hue);
					b = hueToChannel(p, q, hue - 1.0 / 3.0);
				}
				int rgb = ((int) (r * 256.0) << 16) | ((int) (g * 256.0) << 8) | (int) (b * 256.0);
				rgb = applyGamma(rgb, exponent);
				palette[index++] = rgb == 0 ? 1 : rgb;
			}
		}
		colorPalette = palette;
		brightness = exponent;
		textureRevision++;
	}

	private static double hueToChannel(double p, double q, double t) {
		if (t < 0.0) {
			t += 1.0;
		}
		if (t > 1.0) {
			t -= 1.0;
		}
		if (6.0 * t < 1.0) {
			return p + (q - p) * 6.0 * t;
		}
		if (2.0 * t < 1.0) {
			return q;
		}
		if (3.0 * t < 2.0) {
			return p + (q - p) * (2.0 / 3.0 - t) * 6.0;
		}
		return p;
	}

	private static int applyGamma(int rgb, double exponent) {
		double r = Math.pow((rgb >> 16) / 256.0, exponent);
		double g = Math.pow((rgb >> 8 & 0xff) / 256.0, exponent);
		double b = Math.pow((rgb & 0xff) / 256.0, exponent);
		return ((int) (r * 256.0) << 16) | ((int) (g * 256.0) << 8) | (int) (b * 256.0);
	}

	/** The gamma exponent the palette was last built with. */
	public static double getDaylight() {
		return brightness;
	}

	/** Changes whenever the palette or the texture set changes. */
	public static long getTextureRevision() {
		return textureRevision;
	}

	/** Turns textured drawing on or off; the caches rebuild on the new revision. */
	public static void setDetailMode(boolean textured) {
		if (texturesEnabled != textured) {
			texturesEnabled = textured;
			textureRevision++;
		}
	}

	public static boolean hasPixels(int textureId, boolean lowMemory) {
		return getPixels(textureId, lowMemory) != null;
	}

	/** ARGB pixels of a loaded texture, or null while it is not ready. */
	public static int[] getPixels(int textureId, boolean lowMemory) {
		TextureBase texture = TextureBase.getReadyTexture(textureId);
		if (texture == null || texture.width <= 0 || texture.height <= 0) {
			return null;
		}
		int[] pixels = new int[texture.width * texture.height];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = texture.getFrame(i);
		}
		return pixels;
	}

	/** Centres the projection on the current drawing target. */
	public static void updateViewport() {
		centerX = Draw.width / 2;
		centerY = Draw.height / 2;
		projectionX = new int[Draw.height];
		for (int y = 0; y < Draw.height; y++) {
			projectionX[y] = Draw.width * y;
		}
	}
}
