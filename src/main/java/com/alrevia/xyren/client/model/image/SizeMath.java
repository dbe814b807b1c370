/*
 * Scaling helpers that clamp negative sizes and scales to zero, then either scale a length or
 * compute the half-growth inset that keeps a scaled box centred.
 */
package com.alrevia.xyren.client.model.image;

/** Size math that treats negative sizes and scales as zero. */
public final class SizeMath {
    private SizeMath() { }

    private static float clampPositive(float value) {
        return value > 0f ? value : 0f;
    }

    /** Negative size and negative scale both resolve to zero. */
    public static float scaleSize(int size, float scale) {
        return Math.max(0, size) * clampPositive(scale);
    }

    /**
     * Scales one length by both factors: width 10 with scales 2 and 1.5 gives 30. It is not width
     * times height.
     */
    public static float scaledArea(int width, float uniformScale, float verticalScale) {
        return scaleSize(width, uniformScale) * clampPositive(verticalScale);
    }

    /** Moves start back by half the growth that toScale adds to the scaled size. */
    public static float shiftForScale(float start, int size, float fromScale, float toScale) {
        // Start 0, size 10, from 2, to 1.5: the scaled size of 20 grows by 10, so the result is
        // -5.
        float scaledSize = scaleSize(size, fromScale);
        return start - (scaledSize * clampPositive(toScale) - scaledSize) * .5f;
    }

    /** Integer form of {@link #scaleSize}; Java float-to-int cast truncates toward zero. */
    public static int scaledInt(int size, float scale) {
        return (int) scaleSize(size, scale);
    }

    /** Half the size added or removed by the scale, rounded. */
    public static int scaleInset(int size, float scale) {
        int nonNegativeSize = Math.max(0, size);
        // Math.round rounds halves up: size 10 at 1.5 gives 2.5, rounded to 3; at 0.5 it gives
        // -2.5, rounded to -2.
        return Math.round((nonNegativeSize * clampPositive(scale) - nonNegativeSize) * .5f);
    }

    /**
     * Position 100, size 10, scale 1.5 gives 97.
     */
    public static int insetOrigin(int position, int size, float scale) {
        return position - scaleInset(size, scale);
    }

    /** Size grown by the scale inset on both sides, never negative. */
    public static int expandedSize(int size, int diameter, float scale) {
        // Size 20, diameter 10, scale 1.5 gives 26; shrinking scales lower the result, which is
        // floored at 0.
        return Math.max(0, Math.max(0, size) + 2 * scaleInset(diameter, scale));
    }
}
