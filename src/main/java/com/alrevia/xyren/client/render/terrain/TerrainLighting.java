/*
 * Resolves terrain lighting values for a tile: light factor, ambient factor, tint, light
 * direction, height scale and a twelve-float shader parameter block. It looks these up in an
 * ordered table of rectangular zones and falls back to level-based defaults when no zone matches.
 * The player's tile is always region base minus region shift plus the player's offset position
 * shifted right by 7, so 128 units make one tile. updateLightingState keeps shared static smoothed
 * values that ease toward the current zone's targets whenever the sample key changes. Getters that
 * call syncLighting return those smoothed values once they are seeded. drawOverlayTiles adds four
 * fixed light sources while the player stands inside one fixed region.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightProfile;
import com.alrevia.xyren.client.render.light.LightSource;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Manages how lighting affects terrain rendering.
 */
public final class TerrainLighting {
    /**
     * Inclusive tile rectangle checked by isInRegionAt. It matches the bounds of the scaled snowy
     * zone in ZONES.
     */
    private static final float REGION_MIN_X = 2753.0f;
    private static final float REGION_MIN_Y = 9275.0f;
    private static final float REGION_MAX_X = 2816.0f;
    private static final float REGION_MAX_Y = 9344.0f;

    private static final int NO_COLOR = 0;
    /**
     * Colour handed both to LightManager.acquire and to OVERLAY_BATCH for every overlay source.
     */
    private static final int SHADOW_COLOR = 12804865;
    /**
     * Vertical coordinate given to each overlay light source, in the same units as the tile
     * offsets times 128.
     */
    private static final float OVERLAY_HEIGHT = -500.0f;
    /**
     * Tints are packed 0xRRGGBB. When no zone matches, BASE_TINT applies at level 4000 or below
     * and ALT_TINT applies above it.
     */
    private static final int BASE_TINT = 0xACCED1;
    private static final int ALT_TINT = 0x0A0808;
    /**
     * Each channel is multiplied by 1.2, truncated, then clamped. A channel of 200 becomes 240,
     * and one of 230 clamps to 255.
     */
    private static final int BASE_TINT_BRIGHT = scaleColor(BASE_TINT, 1.2f);
    /**
     * Blends 70% of the first colour with 30% of BASE_TINT per channel, with rounding, then
     * brightens the result the same way as BASE_TINT_BRIGHT.
     */
    private static final int MIXED_TINT_BRIGHT = scaleColor(blendColor(0xDCC071, BASE_TINT, 0.7f), 1.2f);
    private static final int BLEND_FRAMES = 30;
    /**
     * View width in tiles, used for the far limit of the parameter block: (104 - edgeWidth - 2) *
     * 128.
     */
    private static final int VIEW_TILES = 104;

    private static final float HALF_WEIGHT = 0.5f;
    private static final float UNIT_WEIGHT = 1.0f;
    private static final float UNIT_SCALE = 1.0f;
    /**
     * Output buffer for computeLightDirection. Every call overwrites it, so it never carries a
     * value between calls.
     */
    private static final Vector3 scratchLightDir = new Vector3();
    /**
     * Eased light direction. It is only meaningful while hasSmoothed is true.
     */
    private static final Vector3 smoothedLightDir = new Vector3();
    /**
     * Starts at Integer.MIN_VALUE, so the first update with any other key counts as a change.
     */
    private static int lastSampleKey = Integer.MIN_VALUE;
    /**
     * False until the first update seeds the smoothed values. It is cleared again when lighting is
     * off or no player exists, and the getters then read zone values directly.
     */
    private static boolean hasSmoothed;
    private static float smoothedShadowFactor = 0.5f;
    private static float smoothedBrightness = 1.0f;
    private static float smoothedScale = 1.0f;
    /**
     * Atomic, so requestReset may be called from another thread. updateLightingState consumes the
     * flag with getAndSet.
     */
    private static final AtomicBoolean pendingReset = new AtomicBoolean();

    // Lighting zones are checked in order; the first one containing a tile wins.
    private static final TerrainZone[] ZONES = new TerrainZone[] {
    createMidZone(3137.0f, 9600.0f, 3195.0f, 9660.0f),
    createMidZone(2690.0f, 9725.0f, 2745.0f, 9787.0f),
    createLowZone(3009.0f, 9919.0f, 3071.0f, 10047.0f),
    createMidZone(3264.0f, 4800.0f, 3327.0f, 4864.0f),
    createMidZone(2843.0f, 5890.0f, 2914.0f, 5950.0f),
    createBaseZone(2614.0f, 2553.0f, 2696.0f, 2633.0f),
    createRidgeZone(2369.0f, 5057.0f, 2430.0f, 5120.0f),
    createRidgeZone(2369.0f, 5120.0f, 2542.0f, 5184.0f),
    createRidgeZone(2498.0f, 5187.0f, 2526.0f, 5220.0f),
    createRidgeZone(2529.0f, 5187.0f, 2557.0f, 5218.0f),
    markSheltered(createLowZone(3522.0f, 9665.0f, 3582.0f, 9725.0f)),
    createMidZone(1603.0f, 5579.0f, 1657.0f, 5627.0f),
    createMidZone(1674.0f, 5579.0f, 1724.0f, 5627.0f),
    markSheltered(createMidZone(2875.0f, 4352.0f, 3007.0f, 4416.0f)),
    markSnowy(createMidZone(2440.0f, 4875.0f, 2487.0f, 4921.0f)),
    markSheltered(createMidZone(2050.0f, 5635.0f, 2109.0f, 5687.0f)),
    markWet(createZone(2838.0f, 3530.0f, 2876.0f, 3551.0f, 2.0f, 1.0f, 0.5f, 1.0f, -50.0f, 155.0f, BASE_TINT, false)),
    markSheltered(createMidZone(3456.0f, 9472.0f, 3520.0f, 9535.0f)),
    createBaseZone(2618.0f, 4663.0f, 2694.0f, 4742.0f),
    markWet(createZone(3400.0f, 3526.0f, 3457.0f, 3584.0f, 2.0f, 0.65f, 0.6f, 5.0f, -65.0f, 155.0f, 8686683, false)),
    createZone(3400.0f, 3167.0f, 3718.0f, 3585.0f, 2.0f, 0.65f, 0.6f, 5.0f, -65.0f, 155.0f, 8686683, false),
    createZone(3084.0f, 3320.0f, 3135.0f, 3385.0f, 2.0f, 0.6f, 0.6f, 4.0f, -70.0f, 155.0f, ALT_TINT, false, newBounds(3069.0f,
    3207.0f, 3133.0f, 3333.0f)),
    createZone(2940.0f, 3664.0f, 3390.0f, 3975.0f, 2.0f, 0.95f, 0.5f, 1.0f, -50.0f, 155.0f, 2236962, false),
    createLowZone(2817.0f, 5250.0f, 2943.0f, 5374.0f),
    createZone(2847.0f, 5186.0f, 2942.0f, 5232.0f, 2.0f, 0.6f, 0.6f, 4.0f, -70.0f, 155.0f, ALT_TINT, true),
    createMidZone(2811.0f, 9667.0f, 2977.0f, 9858.0f),
    markWet(createMidZone(1731.0f, 5275.0f, 1792.0f, 5375.0f)),
    markWet(createMidZone(1600.0f, 5248.0f, 1665.0f, 5313.0f)),
    createMidZone(3403.0f, 5642.0f, 3446.0f, 5685.0f),
    createMidZone(2735.0f, 9527.0f, 2822.0f, 9615.0f),
    createLowZone(2824.0f, 9539.0f, 2871.0f, 9665.0f),
    markSheltered(createMidZone(3200.0f, 9344.0f, 3329.0f, 9408.0f)),
    markSheltered(createZone(3138.0f, 9537.0f, 3262.0f, 9603.0f, 2.0f, 0.65f, 0.6f, 2.0f, -65.0f, 155.0f, 2437933, true)),
    createMidZone(3200.0f, 9602.0f, 3331.0f, 9662.0f),
    createMidZone(2978.0f, 9536.0f, 3072.0f, 9604.0f),
    createMidZone(4160.0f, 5695.0f, 4225.0f, 5760.0f),
    createMidZone(3390.0f, 4355.0f, 3456.0f, 4420.0f),
    createMidZone(2976.0f, 9730.0f, 3064.0f, 9856.0f),
    createMidZone(3586.0f, 5066.0f, 3710.0f, 5187.0f),
    markSnowy(createZone(1728.0f, 5128.0f, 1792.0f, 5248.0f, 0.5f, 0.65f, 0.6f, 3.0f, -65.0f, 155.0f, ALT_TINT, true)),
    markSheltered(createLowZone(3453.0f, 9729.0f, 3635.0f, 9850.0f)),
    markSheltered(createLowZone(3602.0f, 9666.0f, 3642.0f, 9730.0f)),
    markSheltered(createMidZone(2558.0f, 9473.0f, 2623.0f, 9535.0f)),
    createZone(2107.0f, 4539.0f, 2178.0f, 4738.0f, 2.0f, 0.5f, 0.6f, 2.0f, -70.0f, 155.0f, ALT_TINT, true),
    createLowZone(2299.0f, 9787.0f, 2371.0f, 9925.0f),
    createZone(2430.0f, 3264.0f, 2557.0f, 3335.0f, 2.0f, 0.95f, 0.5f, 5.0f, -50.0f, 155.0f, 8550521, false),
    createLowZone(2432.0f, 10110.0f, 2561.0f, 10177.0f),
    createLowZone(2888.0f, 4425.0f, 2940.0f, 4475.0f),
    createZone(3011.0f, 10050.0f, 3133.0f, 10175.0f, 2.0f, 0.5f, 0.6f, 4.0f, -70.0f, 155.0f, 0, true),
    createZone(2740.0f, 2875.0f, 3109.0f, 3138.0f, 2.0f, 1.0f, 0.6f, 2.5f, -70.0f, 155.0f, BASE_TINT_BRIGHT, false),
    createZone(3267.0f, 2680.0f, 3420.0f, 3279.0f, 2.0f, 1.0f, 0.6f, 4.0f, -70.0f, 155.0f, MIXED_TINT_BRIGHT, false, newBounds(3254.0f, 2680.0f, 3474.0f, 3200.0f),
    newBounds(3200.0f, 2680.0f, 3524.0f, 3135.0f), newBounds(3135.0f, 2680.0f, 3524.0f, 3070.0f)),
    createZone(2819.0f, 9371.0f, 2863.0f, 9404.0f, 1.0f, 0.3f, 0.6f, 6.0f, -70.0f, 155.0f, ALT_TINT, true),
    createLowZone(2819.0f, 9472.0f, 2880.0f, 9534.0f),
    createHighZone(2883.0f, 9467.0f, 2943.0f, 9540.0f),
    markSnowy(markScaled(createZone(2753.0f, 9275.0f, 2816.0f, 9344.0f, 1.0f, 0.6f, 0.6f, 6.0f, -70.0f, 155.0f, ALT_TINT, true))),
    markSnowy(createHighZone(2883.0f, 9280.0f, 2944.0f, 9332.0f)),
    markSnowy(createHighZone(2875.0f, 9339.0f, 2945.0f, 9407.0f)),
    markSnowy(createZone(3343.0f, 5840.0f, 3378.0f, 5875.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 155.0f, ALT_TINT, true)),
    markSnowy(createZone(3190.0f, 5887.0f, 3264.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 155.0f, ALT_TINT, true)),
    markSnowy(createZone(3264.0f, 5825.0f, 3328.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 155.0f, ALT_TINT, true)),
    markSnowy(createZone(3328.0f, 5887.0f, 3400.0f, 5965.0f, 2.0f, 0.5f, 0.6f, 5.0f, -70.0f, 155.0f, ALT_TINT, true))
    };
    /**
     * Absolute tile coordinates of the overlay lights, all inside the REGION rectangle. The index
     * plus one becomes the variant in packKey.
     */
    private static final int[][] OVERLAY_TILES = new int[][] {
    new int[] {2790, 9326},
    new int[] {2795, 9326},
    new int[] {2790, 9331},
    new int[] {2795, 9331}
    };
    /**
     * One shared profile, applied to each acquired overlay source after acquisition.
     */
    private static final LightProfile OVERLAY_BATCH = new LightProfile().withDiffuse(0.4f, 8.0f).withAmbient(0.3f, 6.0f).withColor(SHADOW_COLOR).withFlicker(0.125f);

    private TerrainLighting() {
    }

    /**
     * Returns the raw zone lightFactor at the player's tile, without daylight scaling or
     * smoothing. The caller's brightness is returned when lighting is off, no player exists, or no
     * zone matches.
     */
    public static float resolveLightFactor(float brightness) {
        TerrainZone zone = currentZone();
        return zone != null ? zone.lightFactor : brightness;
    }

    /**
     * Same as resolveLightFactor, but at a given tile. Integer.MIN_VALUE in either coordinate also
     * yields brightness, through zoneAt.
     */
    public static float resolveLightFactorAt(float brightness, int sampleX, int sampleY) {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            return brightness;
        }
        TerrainZone zone = zoneAt(sampleX, sampleY);
        return zone != null ? zone.lightFactor : brightness;
    }

    /**
     * Returns an ambient factor, not a light factor. Once seeded, this is the eased ambientFactor
     * of the player's zone; otherwise it is the zone value or the fallback.
     */
    public static float currentLightFactor(float fallback) {
        syncLighting();
        if (hasSmoothed) {
            return smoothedShadowFactor;
        }
        return ambientOrDefault(currentZone(), fallback);
    }

    /**
     * Once hasSmoothed is true, the sample coordinates are ignored and the smoothed player-based
     * value comes back.
     */
    public static float lightFactorAt(float fallback, int sampleX, int sampleY) {
        syncLighting();
        if (hasSmoothed) {
            return smoothedShadowFactor;
        }
        return ambientOrDefault(zoneAt(sampleX, sampleY), fallback);
    }

    /**
     * Returns the smoothed brightness, or else the daylight-scaled factor of the player's zone as
     * computed by lightFactorFor.
     */
    public static float currentBrightness() {
        syncLighting();
        return hasSmoothed ? smoothedBrightness : brightnessFor(currentZone());
    }

    /**
     * Never syncs or smooths. It always recomputes from the current daylight value and the
     * player's zone.
     */
    public static float currentAmbientFactor() {
        return brightnessFor(currentZone());
    }

    /**
     * With no zone, sampleY serves as the level, so tiles above 4000 use the darker 0.65 base.
     */
    public static float brightnessAt(int sampleX, int sampleY) {
        return lightFactorFor(zoneAt(sampleX, sampleY), sampleY);
    }

    public static void requestReset() {
        pendingReset.set(true);
    }

    /**
     * baseColor is only returned while lighting is off or no player exists; otherwise it is
     * ignored. Example: daylight 0.5, quality above 0, base factor 1.0 gives brightness 1.2, which
     * times 0.5785 is about 0.694, so a channel of 200 becomes 138.
     */
    public static int tintForLevel(int baseColor) {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            return baseColor;
        }
        TerrainZone zone = currentZone();
        int tint = zone != null ? zone.tint : (currentLevel() > 4000 ? ALT_TINT : BASE_TINT);
        return scaleColor(tint, currentAmbientFactor() * 0.5785f);
    }

    /**
     * Same as tintForLevel, but for a given tile. sampleY picks the fallback tint and level, and
     * the zone at that tile feeds lightFactorFor.
     */
    public static int tintAt(int baseColor, int sampleX, int sampleY) {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            return baseColor;
        }
        TerrainZone zone = zoneAt(sampleX, sampleY);
        int tint = zone != null ? zone.tint : (sampleY > 4000 ? ALT_TINT : BASE_TINT);
        return scaleColor(tint, lightFactorFor(zone, sampleY) * 0.5785f);
    }

    /**
     * The flag queries use currentOverrideZone. That method prefers the batch renderer's player
     * tile when its layer is active, so these answers can differ from currentZone.
     */
    public static boolean isSheltered() {
        TerrainZone zone = currentOverrideZone();
        return zone != null && zone.sheltered;
    }

    public static boolean isWet() {
        TerrainZone zone = currentOverrideZone();
        return zone != null && zone.wet;
    }

    public static boolean isSnowy() {
        TerrainZone zone = currentOverrideZone();
        return zone != null && zone.snowy;
    }

    /**
     * Only one entry in ZONES is marked scaled, the REGION rectangle, so this returns 0.6 there
     * and 1.0 everywhere else, including generated zones.
     */
    public static float scaledFactor() {
        TerrainZone zone = currentOverrideZone();
        return zone != null && zone.scaled ? zone.lightFactor : 1.0f;
    }

    /**
     * Calls findZone directly and skips the lighting-enabled and player checks that zoneAt
     * applies.
     */
    static float scaledFactorAtTile(int tileX, int tileY) {
        TerrainZone zone = findZone(tileX, tileY);
        return zone != null && zone.scaled ? zone.lightFactor : 1.0f;
    }

    /**
     * True only when the zone blends edges with a positive edge width and the point lies outside
     * every one of its rectangles grown by epsilon. Rectangles are in tile units.
     */
    public static boolean isOutsideCore(float x, float y, float epsilon) {
        TerrainZone zone = currentOverrideZone();
        return zone != null && zone.edgeWidth > 0.0f && zone.blendsEdge && !zone.containsWithMargin(x, y, epsilon);
    }

    /**
     * Writes the negated, normalised direction. The default elevation of -50 degrees gives a y of
     * about +0.766 in out.
     */
    public static void fillLightDirection(Vector3 out) {
        syncLighting();
        if (hasSmoothed) {
            out.set(-smoothedLightDir.x, -smoothedLightDir.y, -smoothedLightDir.z).nor();
            return;
        }
        computeLightDirection(currentZone(), scratchLightDir);
        out.set(-scratchLightDir.x, -scratchLightDir.y, -scratchLightDir.z).nor();
    }

    /**
     * Uses the view height as baseZ and the player height as yOffset, or 0 without a player. The
     * sample origin is the region origin.
     */
    public static void fillTerrainParams(float[] out, int lightColor) {
        fillTerrainParamsAt(out, lightColor, RenderSettings.getViewHeight(), RenderSettings.localPlayer == null ? 0.0f : RenderSettings.localPlayer.height, RenderSettings.regionBaseX - RenderSettings.regionShiftX, RenderSettings.regionBaseY - RenderSettings.regionShiftY);
    }

    /**
     * The zone tile is the sample origin plus the player's tile offset. For example, x = 1000
     * gives (994 >> 7) = 7. Without a player both coordinates are Integer.MIN_VALUE, so zoneAt
     * returns null.
     */
    public static void fillTerrainParamsAt(float[] out, int lightColor, float baseZ, float yOffset, int sampleX, int sampleY) {
        fillTerrainParamsInZone(out, lightColor, baseZ, yOffset, sampleX, sampleY, RenderSettings.localPlayer == null ? Integer.MIN_VALUE : sampleX + ((RenderSettings.localPlayer.x - 6) >> 7), RenderSettings.localPlayer == null ? Integer.MIN_VALUE : sampleY + ((RenderSettings.localPlayer.y - 6) >> 7));
    }

    /**
     * Needs at least 12 entries; a shorter or null array is left untouched. Layout: 0 and 1 are
     * the bottom and top heights times 128, 2 to 4 are RGB in the 0..1 range, 5 and 6 are derived
     * scalars, 7 is the edge width, 8 and 9 are the minimum x and y, and 10 and 11 are the maximum
     * x and y.
     */
    public static void fillTerrainParamsInZone(float[] out, int lightColor, float baseZ, float yOffset, int sampleX, int sampleY, int zoneX, int zoneY) {
        if (out == null || out.length < 12) {
            return;
        }
        syncLighting();
        TerrainZone zone = zoneAt(zoneX, zoneY);
        float scale = hasSmoothed ? smoothedScale : scaleFor(zone);
        // Example: baseZ 100 with a mid zone at scale 3 gives layerZ 54 and height 6.75 + 40 *
        // 0.125 * 3 = 21.75. The bottom is then 32.25, the edge width clamps to 4, the minimum
        // limits are 768 and the maximum limits are 12544.
        float layerZ = baseZ * 0.5f + 4.0f + 0.0f;
        float height = layerZ * 0.125f + Math.max(baseZ + 0.0f - 60.0f, 0.0f) * 0.125f * scale;
        height = clamp(height, 1.0f, layerZ - 1.0f);
        float baseZActual = layerZ - height;
        float edgeWidth = clamp(height * 0.5f, 0.5f, 4.0f);
        float minNoFrom = (edgeWidth + 2.0f) * 128.0f;
        float maxNoFrom = (VIEW_TILES - edgeWidth - 2.0f) * 128.0f;
        out[0] = baseZActual * 128.0f;
        out[1] = layerZ * 128.0f;
        out[2] = ((lightColor >> 16) & 0xFF) / 255.0f;
        out[3] = ((lightColor >> 8) & 0xFF) / 255.0f;
        out[4] = (lightColor & 0xFF) / 255.0f;
        out[5] = (20.0f + baseZ + 0.0f) / 8000.0f;
        out[6] = yOffset - 400.0f;
        out[7] = edgeWidth * 128.0f;
        out[8] = minNoFrom;
        out[9] = minNoFrom;
        out[10] = maxNoFrom;
        out[11] = maxNoFrom;

        // Blending zones tighten the limits to their union box, inset by one tile from the sample
        // origin. With minX 2811 and sampleX 2800, the value is 12 * 128 = 1536, which replaces
        // 768.
        if (zone != null && zone.edgeWidth > 0.0f && zone.blendsEdge) {
            out[7] = Math.min(out[7], zone.edgeWidth * 128.0f);
            out[8] = Math.max(out[8], (zone.minX - sampleX + 1.0f) * 128.0f);
            out[9] = Math.max(out[9], (zone.minY - sampleY + 1.0f) * 128.0f);
            out[10] = Math.min(out[10], (zone.maxX - sampleX - 1.0f) * 128.0f);
            out[11] = Math.min(out[11], (zone.maxY - sampleY - 1.0f) * 128.0f);
        }
    }

    /**
     * Converts the player position to an absolute tile, or to Integer.MIN_VALUE without a player,
     * then delegates.
     */
    public static void updateLighting(int sampleKey, float frameScale) {
        int sampleX = RenderSettings.localPlayer == null ? Integer.MIN_VALUE : RenderSettings.regionBaseX - RenderSettings.regionShiftX + ((RenderSettings.localPlayer.x - 6) >> 7);
        int sampleY = RenderSettings.localPlayer == null ? Integer.MIN_VALUE : RenderSettings.regionBaseY - RenderSettings.regionShiftY + ((RenderSettings.localPlayer.y - 6) >> 7);
        updateLightingState(sampleKey, frameScale, sampleX, sampleY);
    }

    /**
     * Does nothing unless the key changed or a reset was pending. The reset flag is consumed even
     * if lighting turns out to be off.
     */
    public static void updateLightingState(int sampleKey, float frameScale, int sampleX, int sampleY) {
        boolean changed = lastSampleKey != sampleKey;
        boolean reset = pendingReset.getAndSet(false);
        if (!changed && !reset) {
            return;
        }
        if (changed) {
            lastSampleKey = sampleKey;
        }

        // Clearing hasSmoothed means the next enabled update reseeds all values instead of easing
        // from stale ones.
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            hasSmoothed = false;
            return;
        }

        // Targets come from the zone at the tile, or level-based defaults when none matches.
        TerrainZone zone = zoneAt(sampleX, sampleY);
        float targetShadow = ambientOrDefault(zone, ambientForLevel(sampleY));
        float targetBrightness = lightFactorFor(zone, sampleY);
        float targetScale = scaleFor(zone);
        computeLightDirection(zone, scratchLightDir);

        // The first seeding snaps every value, so no easing happens from the initial defaults.
        if (!hasSmoothed) {
            smoothedShadowFactor = targetShadow;
            smoothedBrightness = targetBrightness;
            smoothedScale = targetScale;
            smoothedLightDir.set(scratchLightDir);
            hasSmoothed = true;
            return;
        }

        // With frameScale 1 the blend is 0.02, and the clamp keeps it within 0.001 and 0.2.
        float blend = clamp(frameScale * 0.02f, 0.001f, 0.2f);
        // A reset with an unchanged key snaps only the brightness and leaves the shadow, scale and
        // direction as they are.
        if (reset) {
            smoothedBrightness = targetBrightness;
        }
        else if (changed) {
            smoothedBrightness = easeTowards(smoothedBrightness, targetBrightness, blend);
        }
        if (!changed) {
            return;
        }
        // Example: shadow 0.5 toward 0.6 with blend 0.02 gives 0.502. The scale moves a fixed step
        // instead, so going from 1 to 3 takes 100 changes.
        smoothedShadowFactor = easeTowards(smoothedShadowFactor, targetShadow, blend);
        smoothedScale = moveTowards(smoothedScale, targetScale, blend);
        // Snaps when the squared distance is under 1e-6, that is, within 0.001; otherwise it lerps
        // and renormalises.
        if (smoothedLightDir.dst2(scratchLightDir) < 0.000001f) {
            smoothedLightDir.set(scratchLightDir);
        }
        else {
            smoothedLightDir.lerp(scratchLightDir, blend).nor();
        }
    }

    /**
     * Skips when there is no manager, when quality is below 1, when lighting is off, when there is
     * no player, or while the batch renderer needs a refresh.
     */
    static void drawOverlayTiles(LightManager lights, int renderLayer) {
        if (lights == null || RenderSettings.getLightingQuality() < 1 || !RenderSettings.lightingEnabled || RenderSettings.localPlayer == null || TerrainBatchRenderer.needsRefresh()) {
            return;
        }

        RoofChunkPresenter terrainBatchRenderer = TextureAssetManager.terrainBatches;
        boolean batchReady = terrainBatchRenderer.isActiveLayer(renderLayer);
        // When the batch layer is active, its origin and player tile are used; otherwise both come
        // from the region origin and the player position.
        int ox = batchReady ? terrainBatchRenderer.getOriginX() : RenderSettings.regionBaseX - RenderSettings.regionShiftX;
        int oy = batchReady ? terrainBatchRenderer.getOriginY() : RenderSettings.regionBaseY - RenderSettings.regionShiftY;
        int playerTileX = batchReady ? terrainBatchRenderer.getPlayerTileX() : Integer.MIN_VALUE;
        int playerTileY = batchReady ? terrainBatchRenderer.getPlayerTileY() : Integer.MIN_VALUE;
        int px = playerTileX != Integer.MIN_VALUE ? playerTileX : ox + ((RenderSettings.localPlayer.x - 6) >> 7);
        int py = playerTileY != Integer.MIN_VALUE ? playerTileY : oy + ((RenderSettings.localPlayer.y - 6) >> 7);
        // Overlay lights are placed only while the player tile lies inside the REGION rectangle.
        if (!isInRegionAt(px, py)) {
            return;
        }
        for (int i = 0; i < OVERLAY_TILES.length; i++) {
            int tileX = OVERLAY_TILES[i][0];
            int tileY = OVERLAY_TILES[i][1];
            // Each source sits at the centre of its tile, (tile - origin) * 128 + 64, and is keyed
            // by tile and index so it stays stable across calls.
            LightSource src = lights.acquire(packKey(tileX, tileY, i + 1L), (tileX - ox) * 128.0f + 64.0f, OVERLAY_HEIGHT, (tileY - oy) * 128.0f + 64.0f, 0, SHADOW_COLOR, renderLayer);
            OVERLAY_BATCH.apply(src, SHADOW_COLOR);
        }
    }

    /**
     * Returns null when lighting is off or no player exists; otherwise the zone at the player's
     * absolute tile.
     */
    private static TerrainZone currentZone() {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            return null;
        }
        return zoneAt(RenderSettings.regionBaseX - RenderSettings.regionShiftX + ((RenderSettings.localPlayer.x - 6) >> 7), RenderSettings.regionBaseY - RenderSettings.regionShiftY + ((RenderSettings.localPlayer.y - 6) >> 7));
    }

    /**
     * Prefers the batch renderer's player tile when its layer matches the current frame.
     */
    private static TerrainZone currentOverrideZone() {
        RoofChunkPresenter terrainBatchRenderer = TextureAssetManager.terrainBatches;
        if (!terrainBatchRenderer.isActiveLayer(TerrainBatchRenderer.currentFrame())) {
            return currentZone();
        }
        return zoneAt(terrainBatchRenderer.getPlayerTileX(), terrainBatchRenderer.getPlayerTileY());
    }

    /**
     * Integer.MIN_VALUE is the marker for no tile and always yields null.
     */
    private static TerrainZone zoneAt(int sampleX, int sampleY) {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null || sampleX == Integer.MIN_VALUE || sampleY == Integer.MIN_VALUE) {
            return null;
        }
        return findZone(sampleX, sampleY);
    }

    /**
     * Overlapping entries resolve by order. Outside all entries it tries the generated band, which
     * builds a new zone on every call.
     */
    private static TerrainZone findZone(int sampleX, int sampleY) {
        for (TerrainZone zone : ZONES) {
            if (zone.contains(sampleX, sampleY)) {
                return zone;
            }
        }
        return createGeneratedZone(sampleX, sampleY);
    }

    // Fallback inside a fixed band: 64-tile blocks with a 2-tile margin.
    private static TerrainZone createGeneratedZone(int sampleX, int sampleY) {
        // Outside this tile band there is no fallback zone, and callers use their level-based
        // defaults.
        if (sampleX < 2050 || sampleX > 2942 || sampleY < 4802 || sampleY > 4926) {
            return null;
        }
        // Example: tile (2100, 4900) snaps to block (2048, 4864), giving bounds 2050..2110 by
        // 4866..4926, so it matches. Tile 2112 snaps to block 2112, whose minimum 2114 excludes
        // it.
        int baseX = (sampleX - 2048) / 64 * 64 + 2048;
        int baseY = (sampleY - 4800) / 64 * 64 + 4800;
        float minX = baseX + 2.0f;
        float minY = baseY + 2.0f;
        float maxX = baseX + 62.0f;
        float maxY = baseY + 62.0f;
        if (sampleX < minX || sampleX > maxX || sampleY < minY || sampleY > maxY) {
            return null;
        }
        return createMidZone(minX, minY, maxX, maxY);
    }

    private static boolean isInRegion() {
        if (!RenderSettings.lightingEnabled || RenderSettings.localPlayer == null) {
            return false;
        }
        return isInRegionAt(RenderSettings.regionBaseX - RenderSettings.regionShiftX + ((RenderSettings.localPlayer.x - 6) >> 7), RenderSettings.regionBaseY - RenderSettings.regionShiftY + ((RenderSettings.localPlayer.y - 6) >> 7));
    }

    /**
     * Inclusive on all four sides; the int coordinates are compared as floats.
     */
    private static boolean isInRegionAt(int sampleX, int sampleY) {
        return sampleX >= REGION_MIN_X && sampleX <= REGION_MAX_X && sampleY >= REGION_MIN_Y && sampleY <= REGION_MAX_Y;
    }

    /**
     * Uses the current frame as the sample key, so repeated getter calls with the same key only
     * update when a reset is pending.
     */
    private static void syncLighting() {
        updateLighting(TerrainBatchRenderer.currentFrame(), TerrainBatchRenderer.getFrameScale());
    }

    private static float ambientOrDefault(TerrainZone zone, float fallback) {
        return zone != null ? zone.ambientFactor : fallback;
    }

    private static float brightnessFor(TerrainZone zone) {
        return lightFactorFor(zone, currentLevel());
    }

    /**
     * A daylight value of 0 or less falls back to the default. Example: daylight 0.6, quality 0
     * (boost 0.15) and base 0.65 give (1.1 + 0.15 - 0.6) * 2 * 0.65 = 0.845, rounded to four
     * decimals.
     */
    private static float lightFactorFor(TerrainZone zone, int refLevel) {
        double solarLight = TrigTables.getDaylight();
        if (solarLight <= 0.0) {
            solarLight = RenderSettings.getDefaultDaylight();
        }
        float baseFactor = zone != null ? zone.lightFactor : brightnessForLevel(refLevel);
        double nightBoost = RenderSettings.getLightingQuality() > 0 ? 0.0 : 0.15;
        return (float) (Math.round((1.1 + nightBoost - solarLight) * 2.0 * baseFactor * 10000.0) * 0.0001);
    }

    private static float scaleFor(TerrainZone zone) {
        return zone != null ? zone.scale : 1.0f;
    }

    /**
     * Spherical to cartesian conversion from degrees. For example, elevation 0 and azimuth 0 give
     * (0, 0, -1). The defaults match the base zone preset.
     */
    private static void computeLightDirection(TerrainZone zone, Vector3 out) {
        float elevation = zone != null ? zone.elevation : -50.0f;
        float azimuth = zone != null ? zone.azimuth : 155.0f;
        double elevationRad = Math.toRadians(elevation);
        double azimuthRad = Math.toRadians(azimuth);
        float x = (float) (Math.cos(elevationRad) * Math.sin(azimuthRad));
        float y = (float) Math.sin(elevationRad);
        float z = (float) (-Math.cos(elevationRad) * Math.cos(azimuthRad));
        out.set(x, y, z).nor();
    }

    private static float defaultBrightness() {
        return brightnessForLevel(currentLevel());
    }

    /**
     * 4000 itself still counts as the lower level.
     */
    private static float brightnessForLevel(int refLevel) {
        return refLevel > 4000 ? 0.65f : 1.0f;
    }

    private static float defaultAmbient() {
        return ambientForLevel(currentLevel());
    }

    private static float ambientForLevel(int refLevel) {
        return refLevel > 4000 ? 0.6f : 0.5f;
    }

    /**
     * The level is the player's absolute tile Y, or 0 without a player, which selects the
     * lower-level defaults.
     */
    private static int currentLevel() {
        return RenderSettings.localPlayer == null ? 0 : RenderSettings.regionBaseY - RenderSettings.regionShiftY + ((RenderSettings.localPlayer.y - 6) >> 7);
    }

    private static TerrainZone createBaseZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, UNIT_WEIGHT, HALF_WEIGHT, UNIT_SCALE, -50.0f, 155.0f, BASE_TINT, true);
    }

    /**
     * Presets differ only in lightFactor, ambientFactor, scale, elevation and tint. All of them
     * use edge width 2, azimuth 155 and edge blending.
     */
    private static TerrainZone createMidZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.65f, 0.6f, 3.0f, -65.0f, 155.0f, ALT_TINT, true);
    }

    private static TerrainZone createLowZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.5f, 0.6f, 4.0f, -70.0f, 155.0f, ALT_TINT, true);
    }

    private static TerrainZone createHighZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.6f, 0.6f, 6.0f, -70.0f, 155.0f, ALT_TINT, true);
    }

    private static TerrainZone createRidgeZone(float minX, float minY, float maxX, float maxY) {
        return createZone(minX, minY, maxX, maxY, 2.0f, 0.5f, 0.65f, 5.0f, -55.0f, 155.0f, ALT_TINT, true);
    }

    /**
     * The mark helpers mutate and return the same zone, so they can wrap createZone calls inside
     * the ZONES initializer.
     */
    private static TerrainZone markScaled(TerrainZone zone) {
        zone.scaled = true;
        return zone;
    }

    /**
     * Arguments after the bounds are, in order: edge width, light factor, ambient factor, height
     * scale, elevation, azimuth, tint and the blend flag. Extra rectangles join the primary one.
     */
    private static TerrainZone createZone(float minX, float minY, float maxX, float maxY, float edgeWidth, float lightFactor, float ambientFactor, float scale, float elevation, float azimuth, int tint, boolean blendsEdge, TerrainBounds... extra) {
        return new TerrainZone(new TerrainBounds(minX, minY, maxX, maxY), edgeWidth, lightFactor, ambientFactor, scale, elevation, azimuth, tint, blendsEdge, extra);
    }

    private static TerrainZone markSheltered(TerrainZone zone) {
        zone.sheltered = true;
        return zone;
    }

    private static TerrainZone markWet(TerrainZone zone) {
        zone.wet = true;
        return zone;
    }

    private static TerrainZone markSnowy(TerrainZone zone) {
        zone.snowy = true;
        return zone;
    }

    /**
     * Extra rectangles count toward containment and widen the zone's union box.
     */
    private static TerrainBounds newBounds(float minX, float minY, float maxX, float maxY) {
        return new TerrainBounds(minX, minY, maxX, maxY);
    }

    /**
     * The min test runs first, so it wins if min exceeds max.
     */
    private static float clamp(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * Moves by the fraction alpha of the gap and rounds to six decimals. A gap of 0.001 or less
     * snaps to the target.
     */
    private static float easeTowards(float current, float target, float alpha) {
        float diff = current - target;
        if (Math.abs(diff) <= 0.001f) {
            return target;
        }
        float next = current - diff * alpha;
        return Math.round(next * 1000000.0f) * 0.000001f;
    }

    /**
     * Moves by a fixed step, never overshooting the target.
     */
    private static float moveTowards(float current, float target, float maxDelta) {
        float diff = target - current;
        if (Math.abs(diff) <= maxDelta) {
            return target;
        }
        return current + (diff > 0.0f ? maxDelta : -maxDelta);
    }

    /**
     * Truncates each scaled channel toward zero, clamps it to 0..255, and drops any bits above the
     * low 24.
     */
    private static int scaleColor(int color, float factor) {
        int r = clampChannel((int)(((color >> 16) & 0xFF) * factor));
        int g = clampChannel((int)(((color >> 8) & 0xFF) * factor));
        int b = clampChannel((int)((color & 0xFF) * factor));
        return r << 16 | g << 8 | b;
    }

    /**
     * The weights sum to 1, so each rounded channel stays within 0..255.
     */
    private static int blendColor(int firstColor, int secondColor, float firstWeight) {
        float secondWeight = UNIT_WEIGHT - firstWeight;
        int r = Math.round(((firstColor >> 16) & 0xFF) * firstWeight + ((secondColor >> 16) & 0xFF) * secondWeight) & 0xFF;
        int g = Math.round(((firstColor >> 8) & 0xFF) * firstWeight + ((secondColor >> 8) & 0xFF) * secondWeight) & 0xFF;
        int b = Math.round((firstColor & 0xFF) * firstWeight + (secondColor & 0xFF) * secondWeight) & 0xFF;
        return r << 16 | g << 8 | b;
    }

    private static int clampChannel(int channel) {
        if (channel < 0) {
            return 0;
        }
        if (channel > 255) {
            return 255;
        }
        return channel;
    }

    /**
     * The parts are added, not ORed. They stay separate while y is below 16384 and variant is
     * below 64, which holds for the overlay tiles.
     */
    private static long packKey(int x, int y, long variant) {
        return (((long)x) << 20) + (((long)y) << 6) + variant;
    }

    /**
     * Holds one or more inclusive rectangles plus their union bounding box. The flag fields are
     * set only by the mark helpers while ZONES is built.
     */
    private static final class TerrainZone {
        private final TerrainBounds[] boundsList;
        private final float minX;
        private final float minY;
        private final float maxX;
        private final float maxY;
        private final float edgeWidth;
        private final float lightFactor;
        private final float ambientFactor;
        private final float scale;
        private final float elevation;
        private final float azimuth;
        private final int tint;
        private final boolean blendsEdge;
        private boolean scaled;
        private boolean sheltered;
        private boolean wet;
        private boolean snowy;

        /**
         * A null or empty extra list leaves only the primary rectangle. The loop widens the min
         * and max values to cover every rectangle.
         */
        private TerrainZone(TerrainBounds primaryBounds, float edgeWidth, float lightFactor, float ambientFactor, float scale, float elevation, float azimuth, int tint, boolean blendsEdge, TerrainBounds... extraBounds) {
            this.boundsList = new TerrainBounds[1 + (extraBounds == null ? 0 : extraBounds.length)];
            this.boundsList[0] = primaryBounds;
            if (extraBounds != null) {
                System.arraycopy(extraBounds, 0, this.boundsList, 1, extraBounds.length);
            }
            float minX = primaryBounds.minX;
            float minY = primaryBounds.minY;
            float maxX = primaryBounds.maxX;
            float maxY = primaryBounds.maxY;
            for (int i = 1; i < this.boundsList.length; i++) {
                minX = Math.min(minX, this.boundsList[i].minX);
                minY = Math.min(minY, this.boundsList[i].minY);
                maxX = Math.max(maxX, this.boundsList[i].maxX);
                maxY = Math.max(maxY, this.boundsList[i].maxY);
            }
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.edgeWidth = edgeWidth;
            this.lightFactor = lightFactor;
            this.ambientFactor = ambientFactor;
            this.scale = scale;
            this.elevation = elevation;
            this.azimuth = azimuth;
            this.tint = tint;
            this.blendsEdge = blendsEdge;
        }

        private boolean contains(int sampleX, int sampleY) {
            return containsWithMargin(sampleX, sampleY, 0.0f);
        }

        /**
         * Matches when any rectangle contains the point.
         */
        private boolean containsWithMargin(float x, float y, float margin) {
            for (TerrainBounds bounds : this.boundsList) {
                if (bounds.containsWithMargin(x, y, margin)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class TerrainBounds {
        private final float minX;
        private final float minY;
        private final float maxX;
        private final float maxY;

        private TerrainBounds(float minX, float minY, float maxX, float maxY) {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
        }

        private boolean contains(int sampleX, int sampleY) {
            return containsWithMargin(sampleX, sampleY, 0.0f);
        }

        /**
         * A positive margin grows every side, and a negative one shrinks it.
         */
        private boolean containsWithMargin(float x, float y, float margin) {
            return x >= minX - margin && x <= maxX + margin && y >= minY - margin && y <= maxY + margin;
        }
    }
}
