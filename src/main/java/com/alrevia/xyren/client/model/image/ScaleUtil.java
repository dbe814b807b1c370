package com.alrevia.xyren.client.model.image;

/**
 * Helpers for applying a uniform UI scale to pixel geometry.
 */
public final class ScaleUtil {

	private ScaleUtil() {}

	/**
	 * Negative and NaN scales become 0, because NaN > 0f is false.
	 */
	private static float clampNonNegative(float scale) {
		return scale > 0f ? scale : 0f;
	}

	/**
	 * Scales an integer dimension by a uniform scale factor.
	 */
	public static float scaledLength(int value, float scale) {
		// Negative values count as 0, so the result is never negative. For example, 40 at 1.5
		// gives 60.
		return Math.max(0, value) * clampNonNegative(scale);
	}

	/**
	 * Scales an integer dimension by two successive scale factors.
	 */
	public static float scaledArea(int value, float xScale, float yScale) {
		// Applies xScale and then yScale, so 10 at 2 and 3 gives 60.
		return scaledLength(value, xScale) * clampNonNegative(yScale);
	}

	/**
	 * Moves a start position back by half of the growth of a width scaled by scaledScale, keeping it centred.
	 */
	public static float offsetByScale(float rawOffset, int width, float originalScale, float scaledScale) {
		float unscaledWidth = scaledLength(width, originalScale);
		// Width 100 at scale 1, scaled by 1.2, grows by 20, so the offset moves back 10.
		return rawOffset - (unscaledWidth * clampNonNegative(scaledScale) - unscaledWidth) * 0.5f;
	}

	/**
	 * Rounds a scaled dimension down to a non-negative pixel count.
	 */
	public static int scaledLengthInt(int value, float scale) {
		// The value is never negative, so the cast rounds down: 2.9 becomes 2.
		return (int) scaledLength(value, scale);
	}

	/**
	 * Computes the one sided growth when a dimension is expanded from the centre.
	 */
	public static int halfGrowth(int value, float scale) {
		int unscaled = Math.max(0, value);
		// The result is negative when the scale is below 1: 100 at 0.5 gives -25, which moves
		// insetStart forward.
		return Math.round((unscaled * clampNonNegative(scale) - unscaled) * 0.5f);
	}

	/**
	 * Shifts a start coordinate inward so a scaled element retains its centre.
	 */
	public static int insetStart(int start, int value, float scale) {
		return start - halfGrowth(value, scale);
	}

	/**
	 * Grows an inner size by the one sided growth of a scaled border on both sides.
	 */
	public static int outerSize(int innerValue, int chromeValue, float scale) {
		// Inner 50 with chrome 10 at scale 2 grows 5 on each side, giving 60. The outer clamp
		// covers growth that is negative.
		return Math.max(0, Math.max(0, innerValue) + 2 * halfGrowth(chromeValue, scale));
	}
}
