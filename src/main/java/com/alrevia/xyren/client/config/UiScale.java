/*
 * Derives the allowed UI scale range and a default from the screen's short edge and keeps
 * Client.uiScale and Client.savedUiScale inside that range. computeScale must run first; until
 * then setUserScale ignores requests. Slider helpers convert between a 0..100 position and a scale
 * within the range in 0.1 steps, and reset returns to the uninitialized state.
 */
package com.alrevia.xyren.client.config;

import com.alrevia.xyren.client.model.Client;

public final class UiScale {

    public static int viewWidth;
    public static int viewHeight;
    public static float baseScale = 1.0f;
    public static boolean initialized;
    public static float maxScale = 1.0f;
    public static float minScale = 1.0f;
    // one-shot dirty flag - set on setScaleDirty(true)
    private static boolean scaleDirty;
    public static boolean isAndroid;

    private UiScale() {}

    public static void computeScale(int routine, int rcap, boolean isEventPlatform, boolean forceReset) {
        isAndroid = isEventPlatform;
        // Example: a 1080 short edge on desktop gives 1080 / 570 ≈ 1.89, rounded to 1.9: range
        // 1.0..1.9, default 1.425. On Android 1080 / 430 ≈ 2.51 rounds to 2.5: range 1.5..2.5,
        // default 2.375.
        int Y = isAndroid ? 430 : 570;
        int shortEdge = Math.min(routine, rcap);
        float raw = shortEdge / (float) Y;
        float rounded = Math.round(raw * 10f) * 0.1f;
        maxScale = clamp(rounded, isAndroid ? 1.0f : 1.0f, 10.0f);
        minScale = Math.max(maxScale - (isAndroid ? 1.0f : 3.0f), 1.0f);
        float defaultScale = rounded * (isAndroid ? 0.95f : (float)0.75f);
        baseScale = clamp(defaultScale, minScale, maxScale);
        // The current scale is replaced only when unset (below 1) or on forceReset; a saved scale
        // of at least 1 is kept but clamped into the new range.
        if (Client.uiScale < 1.0 || forceReset) {
            // a saved scale equal to the old desktop default is dropped in favour of the new default
            if (scaleDirty && matchesDefault(Client.savedUiScale, routine, rcap, isEventPlatform)) {
                Client.savedUiScale = 0.0f;
            }
            scaleDirty = false;
            Client.uiScale = Client.savedUiScale >= 1.0f
                    ? clamp(Client.savedUiScale, minScale, maxScale)
                    : baseScale;
        }
        initialized = true;
    }

    public static void resize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public static void setScaleDirty(boolean dirty) { scaleDirty = dirty; }
    public static boolean isScaleDirty() { return scaleDirty; }

    public static void setUserScale(float s) {
        if (!initialized || !Float.isFinite(s)) return; // NaN and infinite values are ignored
        double before = Client.uiScale;
        // The clamped value is also saved and the dirty flag cleared, so a later forced
        // computeScale keeps it.
        Client.uiScale = clamp(s, minScale, maxScale);
        Client.savedUiScale = (float) Client.uiScale;
        scaleDirty = false;
        if (before != Client.uiScale) {
            System.out.println("[UiScale] user scale " + before + " -> " + Client.uiScale
                + " (requested " + s + ", range " + minScale + ".." + maxScale + ")");
        }
    }

    // maps a slider position (0..100) onto the scale range in steps of 0.1
    public static float scaleFromSlider(int slider) {
        // Example: range 1.0..1.9, slider 50: frac 0.51, and 0.51 * 0.9 * 100 ≈ 45.9 rounds to 46,
        // truncated to 40 hundredths, giving 1.4. Positions of -1 and below give the minimum.
        int clamped = Math.max(-2, Math.min(100, slider));
        float frac = (clamped + 1) * 0.01f;
        frac = clamp(frac, 0f, 1f);
        float range = Math.max(0f, maxScale - minScale);
        int steps = (Math.round(frac * range * 100f) / 10) * 10;
        return clamp(minScale + steps * 0.01f, minScale, maxScale);
    }

    public static void setScaleFromSlider(int slider) {
        setUserScale(scaleFromSlider(slider));
    }

    // current scale as a slider percentage; values outside the range are clamped to 0..100
    public static int getScalePercent() {
        if (!initialized || maxScale <= minScale) return 0;
        float clamped = clamp((float) Client.uiScale, minScale, maxScale);
        // Not an exact inverse of scaleFromSlider: 1.4 in 1.0..1.9 reads back as 44, not 50.
        float frac = (clamped - minScale) / (maxScale - minScale);
        return Math.max(0, Math.min(100, Math.round(frac * 100f)));
    }

    public static void reset() {
        Client.uiScale = 1.0;
        Client.savedUiScale = 0.0f;
        scaleDirty = false;
        initialized = false;
        baseScale = 1.0f;
        viewWidth = 0;
        viewHeight = 0;
    }

    public static float getScale() {
        // A zero or negative stored scale reads as 1.0, so unscale never divides by zero; 300 px
        // at scale 1.5 unscales to 200.
        return (float) (Client.uiScale > 0.0 ? Client.uiScale : 1.0);
    }

    public static int unscale(int px) {
        return Math.round(px / getScale());
    }

    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    // true when the scale equals the default the desktop formula gives for this size; only checked on Android
    private static boolean matchesDefault(float scale, int w, int h, boolean isAndroid) {
        if (!isAndroid) return false;
        // With a 1080 short edge this default is 1.425, so a saved 1.425 marked dirty is cleared
        // and the Android default 2.375 applies.
        float raw = Math.min(w, h) / 570f;
        float rounded = Math.round(raw * 10f) * 0.1f;
        float maxS = clamp(rounded, 1.0f, 10.0f);
        float minS = Math.max(maxS - 3.0f, 1.0f);
        float defaultScale = clamp(rounded * 0.75f, minS, maxS);
        return Math.abs(scale - defaultScale) < 0.005f;
    }
}
