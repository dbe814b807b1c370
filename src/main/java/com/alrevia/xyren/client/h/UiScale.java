/*
 * Derives the allowed UI scale range from the shorter screen side and keeps Client.userScale
 * within it, with a slider mapping in both directions. initScale must run first: setUserScale
 * ignores calls until it has, and reset returns to that state. Client.requestedScale remembers the
 * user's choice so a later initScale can reapply it.
 */
package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.model.Client;

public final class UiScale {
    private UiScale() {
    }

    public static float maxScale = 1.0f;
    public static float minScale = 1.0f;
    public static float defaultScale = 1.0f;
    public static boolean initialized = false;
    public static boolean isAndroid = false;
    public static int viewportWidth = 0;
    public static int viewportHeight = 0;
    public static void initScale(int screenWidth, int screenHeight, boolean androidMode, boolean forceDefault) {
        isAndroid = androidMode;

        // Shorter side divided by base, rounded to tenths. Example: desktop 1080 gives 18.9,
        // rounded 19, so 1.9, range 1.0..1.9 and default 1.425; Android 1080 gives 2.5, range
        // 1.5..2.5 and default 2.375.
        float base = androidMode ? 430.0F : 570.0F;
        float base10 = Math.round(Math.min(screenWidth, screenHeight) / base * 10.0F) * 0.1F;

        maxScale = clamp(base10, 1.f, 10.f);
        minScale = Math.max(maxScale - (androidMode ? 1.f : 3.f), 1.f);
        defaultScale = clamp(base10 * (androidMode ? 0.95f : 0.75f), minScale, maxScale);

        // An unset scale, or forceDefault, is replaced: a usable requested scale is clamped and
        // kept, except on Android when it equals the desktop default, which gives way to the
        // Android default.
        if (Client.userScale < 1.0D || forceDefault) {
            Client.userScale = needsRescale(Client.requestedScale, screenWidth, screenHeight, androidMode) ? (double) clamp(Client.requestedScale, minScale, maxScale) : defaultScale;
        }

        initialized = true;
    }

    public static void resize(int width, int height) {
        viewportWidth = width;
        viewportHeight = height;
    }

    public static void setUserScale(float requestedScale) {
        if (!initialized) return;

        double previous = Client.userScale;
        Client.userScale = clamp(requestedScale, minScale, maxScale);
        // The clamped value becomes the remembered request.
        Client.requestedScale = (float) Client.userScale;
        if (previous != Client.userScale) {
            System.out.println("[UiScale] user scale " + previous + " -> " + Client.userScale + " (requested " + requestedScale + ", range " + minScale + ".." + maxScale + ")");
        }
    }

    public static float scaleFromSlider(int normalizedSlider) {
        // Inputs -2 and -1 both give ratio 0, and 99 and 100 both give 1.
        int sliderPercent = Math.max(-2, Math.min(100, normalizedSlider));
        float ratio = clamp((sliderPercent + 1) * 0.01F, 0.0F, 1.0F);
        // Rounded to hundredths of a scale unit, then cut to a multiple of ten, giving 0.1 steps.
        // Example: range 1.0..1.9 and slider 49 give 0.5*0.9*100 = 45, cut to 40, scale 1.4.
        int steps = Math.round(ratio * Math.max(0.0F, maxScale - minScale) * 100.0F) / 10 * 10;
        return clamp(minScale + steps * 0.01F, minScale, maxScale);
    }

    public static void applySliderScale(int normalizedSlider) {
        setUserScale(scaleFromSlider(normalizedSlider));
    }

    /**
     * Inverse of the slider in percent, 0 for an empty range; 1.4 in 1.0..1.9 gives 44, so slider
     * and percent do not round-trip exactly.
     */
    public static int getScalePercent() {
        if (!initialized || maxScale <= minScale) {
            return 0;
        }
        float ratio = (float) Client.userScale;

        ratio = clamp(ratio, minScale, maxScale);
        ratio = (ratio - minScale) / (maxScale - minScale);
        return Math.max(0, Math.min(100, Math.round(ratio * 100.0F)));
    }

    public static void reset() {
        Client.userScale = 1.0D;
        // A requested scale of 0 fails needsRescale, so the next initScale falls back to the
        // default.
        Client.requestedScale = 0.0F;
        initialized = false;
        defaultScale = 1.0F;
        viewportWidth = 0;
        viewportHeight = 0;
    }

    public static float getScale() {
        // A non-positive scale counts as 1.
        return Client.userScale > 0.0D ? (float) Client.userScale : 1.0F;
    }

    /**
     * Converts scaled pixels back to unscaled units: 100 at scale 1.425 gives 70.
     */
    public static int toScaled(int pixels) {
        return Math.round(pixels / getScale());
    }

    private static float clamp(float value, float min, float max) {
        if (value < min) return min;
        return value > max ? max : value;
    }

    private static boolean needsRescale(float requestedScale, int screenWidth, int screenHeight, boolean androidMode) {
        // Zero, negative, NaN and infinite requests are not usable.
        if (requestedScale <= 0.0F || Float.isNaN(requestedScale) || Float.isInfinite(requestedScale)) {
            return false;
        }

        return !isDefaultScale(requestedScale, screenWidth, screenHeight, androidMode);
    }

    // on Android, true when the requested scale equals the desktop default for this screen
    private static boolean isDefaultScale(float requestedScale, int screenWidth, int screenHeight, boolean androidMode) {

        if (!androidMode) {
            return false;
        }

        float remainingValue = Math.min(screenWidth, screenHeight);
        float base = 570.0F;
        float scaleFactor = remainingValue / base * 10.0F;
        float roundedScale = Math.round(scaleFactor) * 0.1F;
        float desktopScale = clamp(roundedScale, 1.f, 10.f);
        float desktopMinScale = Math.max(desktopScale - 3.0F, 1.0F);
        float desktopDefaultScale = clamp(roundedScale * 0.75F, desktopMinScale, desktopScale);
        float userDefaultScale = desktopDefaultScale;

        // Compared within 0.005 because the default is a rounded float product.
        return Math.abs(requestedScale - userDefaultScale) < 0.005F;
    }

}
