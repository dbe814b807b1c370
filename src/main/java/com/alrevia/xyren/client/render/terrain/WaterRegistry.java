package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.alrevia.xyren.client.geometry.TerrainChunkData;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.net.maritime.EntityDirectory;
import com.alrevia.xyren.client.scene.Camera;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Water overlay registry: fixed regional water presets, surface patches built
 * from registered overlay tiles, and the interaction ripples fed to the water
 * shaders.
 */
public final class WaterRegistry {

    /**
     * Patch size in tiles: cellKey divides global tile coordinates by it, so every patch covers a
     * 16x16 block, matching the literal 16 bounds in addWaterEntry.
     */
    public static final int TILE_SIZE = 16;

    /**
     * Exposes MAX_TRACKED_KEYS (512), the size at which the splash-time map starts trimming and
     * stops accepting new keys.
     */
    public static int getCacheLimit() {
        return MAX_TRACKED_KEYS;
    }

    /**
     * Reads the shared active camera from RenderSettings, so the answer follows whichever scene is
     * currently rendering.
     */
    public static boolean hasWaterRipples() {
        return hasWater(com.alrevia.xyren.client.model.RenderSettings.activeCamera);
    }

    /**
     * Returns false without scanning when there is no camera, no registry, or no registered
     * overlay tile; otherwise asks the camera's own registry at the camera origin.
     */
    private static boolean hasWater(Camera camera) {
        if (camera == null || camera.getWaterRegistry() == null || camera.getWaterRegistry().overlayTiles.isEmpty()) return false;
        return camera.getWaterRegistry().hasWaterAt(camera.getOriginX(), camera.getOriginZ());
    }

    /**
     * Scans only ground overlays (tileId 0), turns each overlay's offset into a tile offset with
     * >> 7 (offsets are in 1/128 tile units, so 640 becomes 5) and reports true on the first one
     * whose preset supports ripples. The answer is memoized in the volatile cached fields and
     * reused until tileVersion or the coordinates change; addOverlayTile, clear and
     * clearKeepSurfaces all bump tileVersion, which invalidates it.
     */
    private boolean hasWaterAt(int localX, int localZ) {
        long version = tileVersion.get();
        // Fast path: same overlay set and same position as the last call.
        if (version == cachedVersion && localX == cachedX && localZ == cachedZ) return cachedHasWater;
        boolean found = false;
        for (OverlayTile tile : overlayTiles.values()) {
            if (tile.tileId != 0) continue;
            WaterType type = getWaterType(localX + (tile.offsetX >> 7), localZ + (tile.offsetZ >> 7),
                    tile.waterType);
            if (type != null && type.supportsRipples()) {
                found = true;
                break;
            }
        }
        cachedHasWater = found;
        cachedVersion = version;
        cachedX = localX;
        cachedZ = localZ;
        return found;
    }

    /**
     * Public entry point gated on water quality: at quality 0 or below it reports no depth at all
     * and skips the neighbourhood scan.
     */
    public static float sampleWaterDepth(Camera camera, int plane, int localX, int localZ) {
        if (com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) return 0f;
        return sampleWaterDepthAt(camera, plane, localX, localZ);
    }

    /**
     * Has no quality gate; an out-of-range plane or missing floorLayers yields 0 rather than an
     * exception.
     */
    public static float sampleWaterDepthAt(Camera camera, int plane, int localX, int localZ) {
        if (camera == null || camera.floorLayers == null || plane < 0 || plane >= camera.floorLayers.length) return 0f;
        return computeOverlayDepth(camera.floorLayers[plane], camera.getWaterRegistry(), plane, localX, localZ);
    }

    /**
     * Package-private variant for callers that already hold the floor layer and registry; applies
     * the same quality gate as sampleWaterDepth.
     */
    static float overlayDepth(FloorInstance[][] layer, WaterRegistry registry, int plane, int x, int z) {
        if (com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) return 0f;
        return computeOverlayDepth(layer, registry, plane, x, z);
    }

    /**
     * Reads the values applyFloorState wrote into the floor cell: alpha is the preset's minHeight,
     * mode its blurRadius and scaleFactor its depthScale. A cell that never got a water
     * tertiaryId, or has alpha 0, has no depth. With radius 0 the alpha is returned as is;
     * otherwise a (2r+1)x(2r+1) neighbourhood is scored, overlay cells adding their weight and
     * other cells subtracting it, so depth fades near the edge of the registered overlay.
     */
    private static float computeOverlayDepth(FloorInstance[][] layer, WaterRegistry registry, int plane, int x, int z) {
        FloorInstance tile = cellAt(layer, x, z);
        if (tile == null || tile.tertiaryId <= 0) return 0f;
        float strength = tile.alpha;
        if (strength <= 0f) return 0f;
        int radius = tile.mode;
        if (radius <= 0) return strength;
        float total = 0f;
        float weightSum = 0f;
        for (int ox = -radius; ox <= radius; ox++) {
            for (int oz = -radius; oz <= radius; oz++) {
                // Centre weight is 1; other cells get scaleFactor divided by their distance.
                // Radius 1, scaleFactor 4, every cell an overlay: 1 + 4x4 + 4x(4/1.414) is about
                // 28.3, divided by 9 cells gives about 3.15, and with alpha 30 the depth is about
                // 94.4, under the 240 cap.
                float weight = (ox == 0 && oz == 0) ? 1f : tile.scaleFactor / (float) Math.sqrt(ox * ox + oz * oz);
                weight /= radius;
                total += isOverlayAt(registry, plane, x + ox, z + oz) ? weight : -weight;
                // Counts cells, not weights, so normalized is the mean signed weight per cell.
                weightSum += 1f;
            }
        }
        if (weightSum <= 0f) return 0f;
        float normalized = total / weightSum;
        // More non-overlay weight than overlay weight means no depth, never a negative one.
        if (normalized < 0f) normalized = 0f;
        // Caps depth at eight times the cell's alpha.
        float depth = clampFloat(normalized * strength, 0f, strength * 8f);
        // On the ground plane, once this registry has an origin from buildOverlays or
        // rebuildWaterSurfaces, ripple-capable overlay cells get a floor of 32 + 156.8 x shade:
        // wetness ring 8 or an unknown cell (shade 1) gives 188.8, ring 2 (shade 0.25) gives 71.2.
        if (registry != null && plane == 0 && registry.originX != Integer.MIN_VALUE) {
            if (isOverlayAt(registry, plane, x, z)) {
                WaterType waterType = registry.getWaterType(registry.originX + x, registry.originZ + z, tile.tertiaryId);
                if (waterType != null && waterType.supportsRipples()) {
                    return Math.max(depth, 32f + 156.8f * registry.getShade(plane, x, z));
                }
            }
        }
        return depth;
    }

    /**
     * Cap on lastSplashTime entries; at this size pruneRipples trims old entries and
     * shouldSpawnRipple refuses new keys.
     */
    private static final int MAX_TRACKED_KEYS = 512;
    /**
     * Ripple lifetime: pruneRipples drops any ripple 2000 ms or older.
     */
    private static final long RIPPLE_WINDOW_MS = 2000L;
    /**
     * Overlay ids treated as water. Filled once in the static block, then only read by
     * isWaterTile, getWaterType, addOverlayTile and buildWetnessMap.
     */
    private static final Set<Integer> waterTiles = new HashSet<>();

    // Regional water presets; tint, wave and flow settings are applied in the static block.
    private interface WaterConstants {
        /**
         * Each construction takes the next index from WaterType's shared counter, so these presets
         * get consecutive indexes in declaration order; addWaterEntry puts that index into patch
         * keys. The first five presets, MARSH through SEA, are excluded from supportsRipples by
         * identity even though their strength argument is positive.
         */
        WaterType WATER_MARSH = new WaterType(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f,
                -16, 1, 150f);
        WaterType WATER_LAGOON = new WaterType(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f,
                -5, 1, 150f);
        WaterType WATER_SWAMP = new WaterType(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f,
                -2, 1, 0f);
        WaterType WATER_BAY = new WaterType(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f,
                -16, 1, 150f);
        WaterType WATER_SEA = new WaterType(true, 6.4f, 51.2f, 0.3f, 0.02f, 1.0f, false, 0f, 0f, -0.1f, 72f,
                24, 1, 150f);
        /**
         * RIVER through REEF pass -1 as strength, so supportsRipples is false for them and
         * sampleWaterHeight returns NaN over them.
         */
        WaterType WATER_RIVER = new WaterType(true, 16f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 94f,
                30, 1, 64f);
        WaterType WATER_RAPIDS = new WaterType(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f,
                10, 0, 64f);
        WaterType WATER_FALLS = new WaterType(true, 1.6f, 12.8f, 0f, -1f, 1.3f, false, 1f, 0.05f, 0.015f, 64f,
                -84, 1, 0f);
        WaterType WATER_CREEK = new WaterType(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f,
                0, 0, 64f);
        WaterType WATER_POND = new WaterType(true, 0f, 128f, 0f, -1f, 0.22500001f, true, 0f, 0.15f, 0f, 94f,
                15, 1, 64f);
        WaterType WATER_OCEAN = new WaterType(true, 0f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 164f,
                0, 1, 800f);
        WaterType WATER_BROOK = new WaterType(true, 0f, 128f, 0f, -1f, 0.3f, true, 0f, 0.15f, 0f, 84f,
                15, 1, 64f);
        WaterType WATER_ICE = new WaterType(true, 19.2f, 128f, 0f, -1f, 0.625f, false, 0f, 0.15f, 0f, 64f,
                -300, 0, 64f);
        WaterType WATER_MIST = new WaterType(true, 3.2f, 25.6f, 0f, -1f, 1.3f, false, 1f, 0.1f, 0f, 64f,
                0, 0, 64f);
        WaterType WATER_REEF = new WaterType(true, 16f, 128f, 0f, -1f, 1.3f, false, 0f, 0.15f, 0f, 64f,
                -70, 0, 64f);
        /**
         * From DELTA on, strength is positive and the preset is not among the excluded five, so
         * these presets support ripples, except where BASIN and SHOAL below differ only in their
         * first flag.
         */
        WaterType WATER_DELTA = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                40, 1, 32f);
        WaterType WATER_STREAM = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94f,
                0, 1, 64f);
        WaterType WATER_INLET = new WaterType(true, 16f, 256f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 94f,
                -30, 2, 64f);
        /**
         * BASIN and SHOAL pass false as the first flag, which is stored in the tiled field;
         * supportsRipples does not read that flag.
         */
        WaterType WATER_BASIN = new WaterType(false, 3.2f, 51.2f, 0.5f, 0.01f, 1.0f, false, 0f, 0.1f, 0.1f, 94f,
                -4, 1, 512f);
        WaterType WATER_SHOAL = new WaterType(false, 0f, 51.2f, 0.5f, 0.01f, 1.0f, false, 0f, 0.1f, 0.1f, 64f,
                -16, 1, 0f);
        WaterType WATER_GULF = new WaterType(true, 16f, 256f, 0.5f, 0.015f, 0.8f, false, 0f, 0f, -0.25f, 94f,
                0, 1, 256f);
        WaterType WATER_TIDAL = new WaterType(true, 4.8f, 38.4f, 0.5f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 65f,
                -30, 1, 64f);
        WaterType WATER_LOCK = new WaterType(true, 4.8f, 38.4f, 0.5f, 0.01f, 1.0f, false, 0f, -0.075f, 0f, 94f,
                40, 1, 64f);
        WaterType WATER_WELL = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                0, 1, 64f);
        WaterType WATER_SPRING = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                0, 1, 64f);
        WaterType WATER_MERE = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                0, 1, 64f);
        WaterType WATER_TARN = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                0, 1, 64f);
        WaterType WATER_LOCH = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 114f,
                10, 1, 64f);
        WaterType WATER_FEN = new WaterType(true, 16f, 128f, 0.5f, 0.01f, 1.0f, false, 1f, 0.5f, -0.25f, 94f,
                12, 1, 128f);
        WaterType WATER_BOG = new WaterType(true, 16f, 256f, 0.5f, 0.01f, 1.0f, false, 0f, 0f, -0.25f, 84f,
                0, 1, 64f);
        WaterType WATER_SLOUGH = new WaterType(true, 3.2f, 25.6f, 0.5f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 114f,
                -89, 1, 64f);
        WaterType WATER_CANAL = new WaterType(true, 6.4f, 51.2f, 0.5f, 0.01f, 1.5f, false, 0f, 0f, -0.25f, 94f,
                4, 1, 64f);
    }

    static {
        // Fills the water id set. addOverlayTile ignores any id outside it, and getWaterType
        // returns null for such ids.
        for (int tile : new int[]{669, 651, 174, 61, 31, 1096, 1, 24, 25, 137, 138, 336, 598, 638, 639, 650, 668,
                670, 671, 701, 763, 781, 782, 786, 895, 896, 1499, 1500, 1501, 1502, 1503}) waterTiles.add(tile);
        // Each call stores its four values into uniformTintMode, alphaLevel, owner and tintColor
        // in that order; the parameter names differ from the field names.
        applyPresetTintEffect(WaterConstants.WATER_MARSH, 0xFFFFFFFF, 140, 519, 0x5B542A);
        applyPresetTintEffect(WaterConstants.WATER_LAGOON, 0xFFFFFFFF, 140, 519, 0x5B542A);
        applyPresetTintEffect(WaterConstants.WATER_SWAMP, 0xFFFFFFFF, 255, 613, 0xB3A98F);
        applyPresetTintEffect(WaterConstants.WATER_BAY, 0xFFFFFFFF, 140, 519, 0x5B542A);
        applyPresetTintEffect(WaterConstants.WATER_SEA, 0xFFFFFFFF, 140, 626, 0x494642);
        applyPresetTintEffect(WaterConstants.WATER_RIVER, 0xFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_RAPIDS, 0xFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_FALLS, 0xFFFFFF, 512, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_CREEK, 0xFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_POND, 0xFFFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_OCEAN, 0xFFFFFF, 255, 1389, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_BROOK, 0xFFFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_ICE, 0xC36301, 255, 99, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_MIST, 0xFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_REEF, 0xFFFFFF, 255, 400, 0x2E2820);
        applyPresetTintEffect(WaterConstants.WATER_DELTA, 0xFFFFFFFF, 100, 524, 0xC4C6CD);
        applyPresetTintEffect(WaterConstants.WATER_STREAM, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_INLET, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_BASIN, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_SHOAL, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_GULF, 0xFFFFFFFF, 140, 512, 0x483D28);
        applyPresetTintEffect(WaterConstants.WATER_TIDAL, 0xFFFFFFFF, 250, 626, 0x3F3A3A);
        applyPresetTintEffect(WaterConstants.WATER_LOCK, 0xFFFFFFFF, 220, 626, 0x3F3A3A);
        applyPresetTintEffect(WaterConstants.WATER_WELL, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_SPRING, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_MERE, 0xFFFFFFFF, 120, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_TARN, 0xFFFFFFFF, 170, 400, 0x373934);
        applyPresetTintEffect(WaterConstants.WATER_LOCH, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_FEN, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_BOG, 0xFFFFFFFF, 100, 512, 0x61401F);
        applyPresetTintEffect(WaterConstants.WATER_SLOUGH, 0x781607, 255, 400, 0x544E35);
        applyPresetTintEffect(WaterConstants.WATER_CANAL, 0x781607, 255, 400, 0x544E35);
        // Overwrites the minHeight default computed in the constructor and sets depthScale.
        // applyFloorState later copies these into a floor cell's alpha and scaleFactor, so OCEAN's
        // 100 lets computeOverlayDepth reach up to 800.
        applyPresetWaveParams(WaterConstants.WATER_MARSH, 8f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_LAGOON, 8f, 8f);
        applyPresetWaveParams(WaterConstants.WATER_SWAMP, 8f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_BAY, 8f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_SEA, 8f, 8f);
        applyPresetWaveParams(WaterConstants.WATER_RIVER, 30f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_RAPIDS, 0f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_FALLS, 0f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_CREEK, 0f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_POND, 30f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_OCEAN, 100f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_BROOK, 20f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_ICE, 0f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_MIST, 0f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_REEF, 0f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_DELTA, 30f, 4f);
        applyPresetWaveParams(WaterConstants.WATER_STREAM, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_INLET, 30f, 32f);
        applyPresetWaveParams(WaterConstants.WATER_BASIN, 30f, 6f);
        applyPresetWaveParams(WaterConstants.WATER_SHOAL, 0f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_GULF, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_TIDAL, 1f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_LOCK, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_WELL, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_SPRING, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_MERE, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_TARN, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_LOCH, 50f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_FEN, 30f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_BOG, 20f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_SLOUGH, 50f, 5f);
        applyPresetWaveParams(WaterConstants.WATER_CANAL, 30f, 5f);
        // Sets how far each overlay spreads. With spread 2 and the flag set, a non-full overlay
        // covers offsets -2..1 on each axis (16 cells); SHOAL's -1 clamps to 0 on both sides,
        // leaving only the centre cell, and SLOUGH's 16 gives a 33x33 square unless a side is
        // reduced by one.
        applyPresetFlow(WaterConstants.WATER_MARSH, 1, true);
        applyPresetFlow(WaterConstants.WATER_LAGOON, 1, true);
        applyPresetFlow(WaterConstants.WATER_SWAMP, 2, true);
        applyPresetFlow(WaterConstants.WATER_BAY, 1, true);
        applyPresetFlow(WaterConstants.WATER_SEA, 2, true);
        applyPresetFlow(WaterConstants.WATER_RIVER, 0, false);
        applyPresetFlow(WaterConstants.WATER_RAPIDS, 0, false);
        applyPresetFlow(WaterConstants.WATER_FALLS, 0, false);
        applyPresetFlow(WaterConstants.WATER_CREEK, 0, false);
        applyPresetFlow(WaterConstants.WATER_POND, 1, false);
        applyPresetFlow(WaterConstants.WATER_OCEAN, 1, true);
        applyPresetFlow(WaterConstants.WATER_BROOK, 0, false);
        applyPresetFlow(WaterConstants.WATER_ICE, 3, false);
        applyPresetFlow(WaterConstants.WATER_MIST, 0, false);
        applyPresetFlow(WaterConstants.WATER_REEF, 4, false);
        applyPresetFlow(WaterConstants.WATER_DELTA, 1, true);
        applyPresetFlow(WaterConstants.WATER_STREAM, 2, false);
        applyPresetFlow(WaterConstants.WATER_INLET, 1, false);
        applyPresetFlow(WaterConstants.WATER_BASIN, 1, true);
        applyPresetFlow(WaterConstants.WATER_SHOAL, -1, true);
        applyPresetFlow(WaterConstants.WATER_GULF, 1, true);
        applyPresetFlow(WaterConstants.WATER_TIDAL, 2, false);
        applyPresetFlow(WaterConstants.WATER_LOCK, 2, false);
        applyPresetFlow(WaterConstants.WATER_WELL, 2, false);
        applyPresetFlow(WaterConstants.WATER_SPRING, 2, false);
        applyPresetFlow(WaterConstants.WATER_MERE, 2, false);
        applyPresetFlow(WaterConstants.WATER_TARN, 2, false);
        applyPresetFlow(WaterConstants.WATER_LOCH, 2, false);
        applyPresetFlow(WaterConstants.WATER_FEN, 0, true);
        applyPresetFlow(WaterConstants.WATER_BOG, 2, false);
        applyPresetFlow(WaterConstants.WATER_SLOUGH, 16, false);
        applyPresetFlow(WaterConstants.WATER_CANAL, 2, true);
        // Each ';'-separated row must hold exactly four comma-separated numbers; a malformed row
        // throws IllegalArgumentException and so fails class initialisation.
        setFlowPoints(WaterConstants.WATER_DELTA,
                "2877,5347,1,-1;2893,5338,1,-1;2905,5324,0,-1;2904,5312,0,-1;2908,5303,1,-1;2913,5302,1,0;" +
                "2920,5302,1,0;2928,5302,1,0;2933,5300,1,-1;2937,5293,0,-1;2935,5287,-1,-1;2932,5284,0,-1;" +
                "2927,5280,-1,0;2923,5278,0,-1;2922,5269,0,-1;2917,5264,-1,-1");
        setFlowPoints(WaterConstants.WATER_MIST,
                "3364,3932,-1,-1;3364,3939,-1,1;3370,3939,1,1;3370,3932,1,-1");
        setFlowPoints(WaterConstants.WATER_TARN,
                "1766,5371,-1,-1;1759,5371,1,-1;1762,5367,0,-1;1762,5364,-1,0;1760,5364,-1,0;1758,5363,-1,0;" +
                "1755,5363,-1,-1;1751,5359,-1,-1;1748,5356,-1,-1;1745,5354,-1,-1;1743,5352,0,-1;1743,5348,1,0;" +
                "1748,5347,1,0;1750,5346,1,0;1751,5346,1,0;1752,5346,1,0;1753,5346,1,0;1749,5352,0,-1");
        setFlowPoints(WaterConstants.WATER_FALLS,
                "1751,5281,0,0.5;1752,5283,1,0;1754,5284,0,1;1753,5289,1,0;1752,5281,0,0.5;1751,5283,-1,0;" +
                "1748,5284,0,1;1749,5289,-1,0");
        setFlowPoints(WaterConstants.WATER_LOCH,
                "2912,2951,1,1;2916,2960,0,1;2913,2967,0.5,1;2914,2970,0,1;2913,2973,-1,1;2912,2976,0,1;2913,2978,0.5,1;2914,2981,0,1;2914,2985,0,1;2912,2988,-1,1;2909,2991,0,1;2909,2995,1,1;2911,2998,0,1;2912,3003,0,1;2912,3009,1,1;2917,3007,1.125,0;2926,3009,-1,1;2918,3014,0,1;2918,3020,0,1;2916,3028,-1,1;2913,3030,-1,0;2909,3032,0,1;2910,3036,1,1;2911,3040,0,1;2908,3050,0,1;2908,3057,-1,1;2905,3059,0,1;2905,3063,1,1;2907,3066,0,1;2907,3071,0,1;2907,3075,-1,1;2905,3078,0,1;2903,3082,-0.125,1;2901,3085,-1,0;2894,3085,-1,0;2889,3087,-1,0.5;2888,3090,0,1;2889,3095,1,1;2893,3099,1,1;2896,3102,-0.125,1;2895,3105,-0.5,1;2894,3109,-0.5,1;2893,3113,-0.5,1;2919,2951,1,-1;2924,2949,1,0;2932,2949,1,0;2937,2950,1,0.5;2940,2951,1,0;2943,2949,1,-1;2947,2948,1,0;" +
                "2909,2954,-1,0;2905,2959,0,1;2904,2964,0,1;2903,2967,-1,1;2901,2969,1,0;2898,2970,-1,1;2897,2973,-1,0;2895,2974,-1,1;2891,2974,-1,0;2884,2974,-1,0;2877,2974,-1,0.125;2870,2975,-1,0;2866,2974,-1,-0.125;2863,2974,-1,0;2859,2974,-1,0.125;2855,2975,-1,0;2851,2974,-1,0;2847,2973,-1,-0.125;2842,2972,-1,0;2836,2972,-1,0;2832,2973,-1,0;2828,2972,-1,-0.5;2824,2971,-1,0;2820,2971,-1,0.25;2816,2970,-1,-0.25;2810,2968,-1,-0.25;2805,2966,-1,0;2799,2965,-1,-0.25;2793,2963,-1,0;2788,2963,-1,-0.25");
        setFlowPoints(WaterConstants.WATER_WELL,
                "3108,3554,0,-1;3112,3548,1,-1;3121,3535,1,-1;3127,3523,1,0;3131,3520,0,-1;3131,3513,-1,-1;" +
                "3129,3510,0,-1;3126,3501,-1,-1;3119,3493,-1,-0.125;3110,3490,-1,-1;3107,3484,-1,-1;" +
                "3104,3480,-0.2,-1;3103,3475,-0.1,-1;3102,3470,0,-1;3102,3465,0,-1;3102,3459,0,-1;3102,3454,0,-1;" +
                "3102,3448,0,-1;3109,3437,1,-0.125;3111,3435,0,-1;3108,3428,-1,-0.125;3105,3423,0,-1;" +
                "3106,3416,1,-1;3108,3412,0,-1;3110,3406,1,-1;3110,3401,0,-1;3114,3396,1,-1;3121,3389,1,0;" +
                "3137,3388,1,0;3147,3380,0,-1;3150,3367,0,-1;3154,3354,1,-1;3161,3351,1,0;3172,3350,1,0;" +
                "3181,3348,1,-1;3191,3343,1,-1;3206,3331,0,-1;3204,3337,1,-1;3208,3324,1,-1;3215,3317,0,-1;" +
                "3216,3310,0,-1;3216,3305,0,-1;3216,3300,0,-1;3216,3296,0,-1;3219,3285,1,-1;3230,3273,1,-1;" +
                "3235,3267,0,-1;3235,3261,0,-1;3236,3257,0,-1;3236,3251,0,-1;3237,3243,0,-1;3239,3235,1,-1;" +
                "3249,3220,1,0;3253,3219,1,-1;3259,3213,0,-1;3260,3207,0,-1;3259,3194,0,-1;3258,3189,-1,-1;" +
                "3254,3184,-1,-1;3252,3180,0,-1;3252,3175,0,-1;3252,3170,0,-1;3252,3165,0,-1;3252,3160,0,-1;" +
                "3252,3155,0,-1");
        setFlowPoints(WaterConstants.WATER_FEN,
                "2804,3017,-1,0;2795,3017,-1,0;2790,3017,-1,0.5;2783,3020,-1,1;2776,3026,-1,1;2771,3030,-1,1;2767,3031,-1,0");
        setFlowPoints(WaterConstants.WATER_SPRING,
                "3369,3129,0,-1;3366,3126,1,-1;3360,3122,1,-1;3356,3118,0,-1;3354,3110,-1,-1;3348,3104,0,-1;" +
                "3349,3099,1,-1;3354,3095,1,-1;3363,3091,1,-0.5;3369,3088,1,-0.5;3372,3082,0,-1;3372,3076,-0.5,-0.5;" +
                "3367,3070,-0.5,-0.5;3370,3064,0,-1;3371,3058,0.25,-1;3375,3052,0.5,-1;3378,3046,0.25,-1;" +
                "3383,3039,0,-1;3383,3035,0,-1;3378,3028,-1,-1;3373,3024,-1,-0.75;3367,3021,-0.5,-0.5;" +
                "3365,3017,0,-0.75;3367,3013,0.5,-1;3370,3008,1,-1;3375,3000,1,-1;3387,2999,-1,-1;" +
                "3381,2991,1,-1;3386,2985,0,-1;3385,2978,0,-1;3385,2971,-0.25,-1;3383,2965,0,-1;3380,2960,-1,-1;" +
                "3372,2954,-1,-1;3366,2950,-1,-1;3362,2946,0,-1;3360,2939,-1,-1;3355,2933,-1,-1;3357,2921,-1,1;" +
                "3349,2927,-1,0;3343,2926,-1,0.25;3336,2925,-1,-0.5;3331,2921,-1,0;3322,2919,-1,-0.1;3312,2919,-1,0;" +
                "3307,2921,-1,-0.1;3299,2917,-1,-0.25;3295,2915,-1,-1;3291,2909,-1,-1;3288,2902,-1,0;" +
                "3279,2900,-1,0;3271,2898,-1,-1;3269,2892,0,-1;3266,2885,-1,-1;3262,2877,0,-1;3264,2870,0,-1;" +
                "3264,2862,0,-1;3264,2854,0,-1;3279,2856,0,-1;3280,2856,0,-1;3282,2848,0,-1;3283,2848,0,-1;" +
                "3265,2843,0,-1;3265,2835,0,-1;3265,2826,0,-1;3265,2820,0.5,-1;3268,2816,0.25,-1;" +
                "3269,2807,0,-1;3269,2798,0,-1;3273,2792,0.5,-1;3274,2784,0,-1;3273,2778,-0.25,-1;" +
                "3271,2770,0,-1;3271,2761,0,-1;3273,2754,0,-1");
        setFlowPoints(WaterConstants.WATER_MERE,
                "3422,3488,1,0;3426,3487,1,-1;3428,34847,0.75,-1;3430,3480,0.5,-1;3431,3476,0,-1;3430,3473,-0.5,-1;" +
                "3425,3469,-1,-1;3421,3465,-1,-1;3416,3462,-1,-1;3413,3459,-0.5,-1;3412,3455,0,-1;" +
                "3410,3451,-1,-1;3406,3449,-1,0;3403,3447,-1,-1;3403,3445,0,-1;3404,3439,0.5,-1;" +
                "3405,3434,0,-1;3405,3433,-0.5,-1;3402,3425,0,-1;3402,3422,0.5,-1;3404,3419,0,-1;" +
                "3405,3412,-0.5,-1;3402,3407,0,-1;3402,3403,0,-1;3402,3397,0.5,-1;3402,3394,0.25,-1;" +
                "3399,3387,0,-1;3403,3382,-1,-1;3387,3380,1,-1;3377,3370,1,-1;3388,3368,0,-1;" +
                "3394,3368,0,-1;3359,3363,1,-1;3364,3357,1,-0.5;3370,3353,1,-1;3389,3360,0,-1;" +
                "3394,3360,0,-1;3384,3360,0,-1;3389,3352,0,-1;3394,3352,0,-1;3384,3352,0,-1;" +
                "3389,3344,1,-1;3394,3344,0,-1;3384,3344,0,-1;3384,3336,0.5,-1;3389,3336,1,-1;" +
                "3394,3336,0.5,-1;3399,3336,0.5,0.5;3404,3336,0.5,1;3409,3336,0.5,0.5;3414,3336,0.5,-1;" +
                "3394,3328,1,-1;3399,3328,1,-1;3404,3328,1,-1;3409,3328,1,-1;3414,3328,1,-1;3419,3328,1,-1;" +
                "3399,3320,1,-1;3404,3320,1,-1;3409,3320,1,-1;3414,3320,1,-1;3419,3320,1,-1;3416,3315,0,-1;" +
                "3417,3310,0,-1;3417,3304,-0.25,-1;3416,3299,-0.25,-1;3416,3296,-0.5,-1;3414,3289,0,-1;" +
                "3414,3283,0,-1;3414,3280,0.25,-1;3416,3277,0.5,-1;3419,3274,0,-1;3419,3271,0.25,-1;" +
                "3421,3265,0,-1;3422,3259,0,-1;3421,3253,0,-1;3422,3247,0,-1;3422,3242,0,-1;" +
                "3423,3236,0,-1;3422,3231,0,-1;3421,3225,0,-1;3423,3217,0,-1;3422,3212,0.25,-1;" +
                "3423,3208,0.25,-1");
    }

    /**
     * Diagnostic counters written by recordTerrainScan and only read back by describeOverlayStats.
     */
    private static long scannedTiles;
    private static long waterTexMatches;
    private static int lastWaterTex = -1;
    /**
     * Tracing is on for every non-mobile platform; on mobile it needs the system property set to
     * true, which Boolean.getBoolean checks.
     */
    private static final boolean frameTraceEnabled =
            !TerrainPlatform.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");

    /**
     * Counts per packed key: tile id in the high 16 bits, overlay id in the low 16.
     */
    private static final Map<Integer, Integer> overlayStats = new ConcurrentHashMap<>();

    /**
     * A no-op when tracing is off. A water hit bumps the water counter and remembers its overlay
     * id; a non-water tile with a positive overlay is counted under its packed key, e.g. tile 2
     * with overlay 300 becomes key 131372 (2 << 16 | 300).
     */
    public static void recordTerrainScan(int tileId, int overlayId, boolean isWater) {
        if (!frameTraceEnabled) return;
        scannedTiles++;
        if (isWater) {
            waterTexMatches++;
            lastWaterTex = overlayId;
        } else if (overlayId > 0) {
            int key = ((tileId & 0xffff) << 16) | (overlayId & 0xffff);
            Integer count = overlayStats.get(key);
            overlayStats.put(key, count == null ? 1 : count + 1);
        }
    }

    /**
     * Reports the most frequent non-water overlay key; on ties the entry met first in map
     * iteration order stays, and an empty map prints "none".
     */
    public static String describeOverlayStats() {
        int bestKey = -1;
        int bestCount = 0;
        for (Map.Entry<Integer, Integer> entry : overlayStats.entrySet()) {
            if (entry.getValue() > bestCount) {
                bestCount = entry.getValue();
                bestKey = entry.getKey();
            }
        }
        String best = bestKey < 0 ? "none"
                : "byte=" + (bestKey >>> 16) + ",tex=" + (bestKey & 0xffff) + ",count=" + bestCount;
        return "scannedOverlayTiles=" + scannedTiles
                + " waterTexMatches=" + waterTexMatches
                + " lastWaterTex=" + lastWaterTex
                + " topNonWaterTexturedOverlay(" + best + ")";
    }

    /**
     * Membership test against the static water id set filled at class load.
     */
    public static boolean isWaterTile(int tileId) {
        return waterTiles.contains(tileId);
    }

    /**
     * Registered overlay tiles keyed by overlayTileKey. Being concurrent, it lets hasWaterAt and
     * sampleWaterHeight read without the instance lock, and putIfAbsent keeps the first
     * registration for a key.
     */
    private final ConcurrentMap<Long, OverlayTile> overlayTiles = new ConcurrentHashMap<>();
    /**
     * Live surface chunks keyed by patch key (keyB in addWaterEntry); only the rebuild, reset and
     * clear paths change it.
     */
    private final Map<Long, WaterSurfaceChunk> waterSurfaces = new HashMap<>();
    /**
     * Bumped on every new overlay and on each clear; rebuildWaterSurfaces and hasWaterAt compare
     * it to skip work.
     */
    private final AtomicLong tileVersion = new AtomicLong();
    /**
     * Registration counter, so sortedOverlayTiles can process overlays in a fixed order whatever
     * the map's hash order.
     */
    private final AtomicLong tileSequence = new AtomicLong();
    /**
     * Inputs of the last full rebuild. resetSurfaces puts them back to their MIN values so the
     * next rebuild cannot take the fast path.
     */
    private long lastVersion = Long.MIN_VALUE;
    private int lastOriginX = Integer.MIN_VALUE;
    private int lastOriginZ = Integer.MIN_VALUE;
    private int lastViewX = Integer.MIN_VALUE;
    private int lastViewZ = Integer.MIN_VALUE;
    /**
     * Camera origin from the last buildOverlays or rebuildWaterSurfaces; Integer.MIN_VALUE until
     * then, which getShade and computeOverlayDepth test for.
     */
    private int originX = Integer.MIN_VALUE;
    private int originZ = Integer.MIN_VALUE;
    /**
     * Wetness ring per cell from buildWetnessMap, replaced as a whole on each rebuild.
     */
    private volatile Map<Long, Integer> shadeByCell = Collections.emptyMap();

    /**
     * Memo for hasWaterAt, volatile because it is read outside any lock.
     */
    private volatile boolean cachedHasWater;
    private volatile long cachedVersion = Long.MIN_VALUE;
    private volatile int cachedX = Integer.MIN_VALUE;
    private volatile int cachedZ = Integer.MIN_VALUE;

    /**
     * Keyed by identity, so two distinct keys that are equal still get separate points; capped at
     * 2048.
     */
    private final IdentityHashMap<Object, TrackedPoint> trackedObjects = new IdentityHashMap<>();
    /**
     * Boat and actor points: entity record ids, and -slot - 1 for actors (slot 0 maps to -1);
     * capped at 72.
     */
    private final Map<Integer, TrackedPoint> trackedByKey = new HashMap<>();
    private final IdentityHashMap<Player, PlayerTrack> playerTracks = new IdentityHashMap<>();
    /**
     * Last splash time per key for shouldSpawnRipple.
     */
    private final Map<Long, Long> lastSplashTime = new HashMap<>();
    /**
     * Active ripples in insertion order, oldest first; addRipple keeps at most 16.
     */
    private final ArrayList<Ripple> ripples = new ArrayList<>(16);
    /**
     * Height, level and shore maps rebuilt together in rebuildWaterSurfaces and swapped in whole,
     * so readers see either the old or the new map, never a half-built one.
     */
    private volatile Map<Long, int[]> heightPoints = Collections.emptyMap();
    private volatile Map<Long, Integer> overlayDepths = Collections.emptyMap();
    private volatile Map<Long, float[]> shoreMeshes = Collections.emptyMap();
    /**
     * Integer.MIN_VALUE means no tick has started; the tracking methods return early until
     * updateTick sets it.
     */
    private int currentTick = Integer.MIN_VALUE;
    private long currentTime;
    private boolean disabled;
    /**
     * Frame number of the last ripple snapshot, so snapshotRipples copies the list at most once
     * per frame.
     */
    private int lastRippleKey = Integer.MIN_VALUE;
    private RippleSnapshot rippleSnapshot = new RippleSnapshot(new Ripple[0], 0L);

    /**
     * Ripples uploaded per draw by quality: 0 for 0 or below, 2 for 1, 4 for 2, 8 for 3 and above.
     */
    public static int rippleLimitFor(int quality) {
        if (quality <= 0) return 0;
        if (quality == 1) return 2;
        if (quality == 2) return 4;
        return 8;
    }

    /**
     * Maps quality to a level: 0 for 1 or below, 32 for 2, 64 for 3, 128 above that.
     */
    public static int shadeLevelFor(int quality) {
        if (quality <= 1) return 0;
        if (quality == 2) return 32;
        if (quality == 3) return 64;
        return 128;
    }

    /**
     * Clears ripple and tracking state only; overlay tiles, derived maps and surfaces stay.
     * Resetting currentTick halts tracking until the next updateTick.
     */
    public synchronized void resetState() {
        trackedObjects.clear();
        trackedByKey.clear();
        playerTracks.clear();
        lastSplashTime.clear();
        ripples.clear();
        currentTick = Integer.MIN_VALUE;
        lastRippleKey = Integer.MIN_VALUE;
        rippleSnapshot = new RippleSnapshot(new Ripple[0], 0L);
    }

    /**
     * Resets either way, so re-enabling also starts from an empty ripple state.
     */
    public synchronized void setDisabled(boolean disabled) {
        resetState();
        this.disabled = disabled;
    }

    /**
     * While disabled or at quality 0 or below, every call clears the ripple state and returns
     * false.
     */
    public synchronized boolean updateTick(int tick, long timeMs) {
        if (disabled || com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) {
            resetState();
            return false;
        }
        // Only the first call for a given tick advances the ripple state.
        if (currentTick != tick) {
            currentTick = tick;
            currentTime = timeMs;
            // Expires ripples against the new tick's time before any tracking call of this tick
            // can add more.
            pruneRipples(timeMs);
            return true;
        }
        return false;
    }

    /**
     * Removes every point whose tick was not refreshed this tick. trackPlayer does not refresh a
     * track's tick, only trackPlayerWake does, so a player tracked without a wake call is dropped
     * here. Call it after the tick's tracking calls, or live points lose their history.
     */
    public synchronized void pruneStale() {
        trackedObjects.values().removeIf(point -> point.tick != currentTick);
        trackedByKey.values().removeIf(point -> point.tick != currentTick);
        playerTracks.values().removeIf(track -> track.tick != currentTick);
    }

    private void pruneRipples(long now) {
        // Drops ripples that start after now or are 2000 ms old or more: one started at 1000 ms is
        // gone by 3000 ms.
        ripples.removeIf(ripple -> now < ripple.startTime || now - ripple.startTime >= RIPPLE_WINDOW_MS);
        // The splash map is trimmed only while it holds MAX_TRACKED_KEYS or more entries. It
        // then loses entries older than 3000 ms.
        if (lastSplashTime.size() >= MAX_TRACKED_KEYS) {
            lastSplashTime.entrySet().removeIf(entry -> now - entry.getValue() > 3000L);
        }
    }

    /**
     * Skips until the directory is ready and a tick has started. Records moving at 0.1 or faster
     * make a wake 3.8 units behind themselves along their heading (sine on x, cosine on z); actors
     * count only in mode 1, at their own position and with motion off.
     */
    public synchronized void recordNetWakes(EntityDirectory directory, int regionX, int regionZ, int deltaX, int deltaZ) {
        if (directory == null || !directory.isReady() || disabled || currentTick == Integer.MIN_VALUE) return;
        for (EntityDirectory.EntityRecord record : directory.getRecords()) {
            if (record.speed < 0.1f) continue;
            float heading = directory.headingOf(record);
            addBoatRipple(record.id,
                    directory.xOf(record) - (float) Math.sin(heading) * 3.8f,
                    directory.zOf(record) - (float) Math.cos(heading) * 3.8f,
                    true, directory, regionX, regionZ, deltaX, deltaZ);
        }
        for (EntityDirectory.Actor actor : directory.getActors()) {
            if (actor.mode != 1) continue;
            addBoatRipple(-actor.slot - 1, directory.xOf(actor), directory.zOf(actor),
                    false, directory, regionX, regionZ, deltaX, deltaZ);
        }
    }

    /**
     * Works in 1/128 tile units: world 10.5 becomes 1344. Points more than 16 tiles (2048 units)
     * from the region origin plus delta on either axis are ignored.
     */
    private void addBoatRipple(int key, float worldX, float worldZ, boolean motion,
                               EntityDirectory directory, int regionX, int regionZ, int deltaX, int deltaZ) {
        int x = Math.round(worldX * 128f), z = Math.round(worldZ * 128f);
        if (Math.abs(x - regionX * 128 - deltaX) > 16 * 128
                || Math.abs(z - regionZ * 128 - deltaZ) > 16 * 128) return;
        TrackedPoint point = trackedByKey.get(key);
        if (point == null) {
            // New keys stop being tracked once 72 exist; keys already tracked keep updating.
            if (trackedByKey.size() >= 72) return;
            point = new TrackedPoint(x, z, 0, currentTime);
            trackedByKey.put(key, point);
        }
        point.tick = currentTick;
        long dx = x - point.x, dz = z - point.z, distance = dx * dx + dz * dz;
        // 65536 is 256 squared, a jump of more than two tiles.
        if (distance > 65536L) {
            // Too large a jump for a wake: re-anchor without a ripple.
            point.x = x;
            point.z = z;
            point.lastTime = currentTime;
            return;
        }
        // At most one wake per 350 ms per key, and only after moving at least 16 units (256 is 16
        // squared).
        if (currentTime - point.lastTime < 350L || distance < 256L)
            return;
        // Samples ground water at region-relative coordinates; NaN means no water there, and no
        // ripple is made.
        float level = sampleWaterHeight(0, x - regionX * 128f, z - regionZ * 128f, regionX, regionZ);
        if (!Float.isFinite(level)) return;
        // The ripple's height value is the water level minus terrain height scaled by 128.
        float reference = directory.getTerrain().heightAt(directory.getLevel(), worldX, worldZ) * 128f;
        addRipple(new Ripple(x, level - reference, z, 0, currentTime,
                motion ? 240f : 120f, motion ? 0.18f : 0.1f, false));
        point.x = x;
        point.z = z;
        point.lastTime = currentTime;
    }

    /**
     * worldY is the second horizontal axis and is stored as z. An object whose reported level is
     * more than 16 off the sampled water, or is not over water, is forgotten.
     */
    public synchronized void trackObjectRipple(Object key, int worldX, int worldY, float sourceLevel,
                                               int type, int regionX, int regionZ, boolean animated) {
        if (key == null || disabled || currentTick == Integer.MIN_VALUE) return;
        float level = sampleWaterLevelAt(type, worldX, worldY, regionX, regionZ);
        if (!Float.isFinite(level) || Math.abs(sourceLevel - level) > 16f) {
            trackedObjects.remove(key);
            return;
        }
        TrackedPoint point = trackedObjects.get(key);
        if (point == null) {
            if (trackedObjects.size() >= 2048) return;
            point = new TrackedPoint(worldX, worldY, type, currentTime);
            // Back-dates the first timestamp of an animated object by 0..1499 ms from its identity
            // hash, so animated objects created together do not emit in step.
            if (animated) point.lastTime -= Math.floorMod(System.identityHashCode(key), 1500);
            trackedObjects.put(key, point);
        }
        point.tick = currentTick;
        long dx = worldX - point.x, dy = worldY - point.z;
        long distanceSq = dx * dx + dy * dy;
        // A change of type or a jump of more than 256 units re-anchors the point without a ripple.
        if (point.kind != type || distanceSq > 65536L) {
            point.x = worldX;
            point.z = worldY;
            point.kind = type;
            point.lastTime = currentTime;
            return;
        }
        // Animated objects emit every 1500 ms even when still; others every 250 ms and only after
        // moving 32 units (1024 is 32 squared).
        long interval = animated ? 1500L : 250L;
        if (currentTime - point.lastTime < interval || (!animated && distanceSq < 1024L)) return;
        // The ripple centre is made absolute by adding the region origin times 128.
        addRipple(new Ripple(worldX + regionX * 128f, level, worldY + regionZ * 128f, type, currentTime,
                animated ? 112f : 192f,
                animated ? 0.08f : 0.13f,
                false));
        point.x = worldX;
        point.z = worldY;
        point.lastTime = currentTime;
    }

    /**
     * Only records where a swimming player stands; it never emits a ripple or refreshes the
     * track's tick. The absolute centre is checked against the model anchor (tile x 64), and a gap
     * above 384 units (147456 is 384 squared) drops the track.
     */
    public synchronized void trackPlayer(Player player, int plane, int deltaX, int deltaZ) {
        if (player == null) return;
        if (disabled || com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) {
            playerTracks.remove(player);
            return;
        }
        if (!isWakeablePlayer(player)) {
            playerTracks.remove(player);
            return;
        }
        int absoluteCenterX = player.x + deltaX * 128;
        int absoluteCenterY = player.y + deltaZ * 128;
        int modelCenterX = player.tileX * 64;
        int modelCenterY = player.tileZ * 64;
        long visibleDrift = (long) modelCenterX - absoluteCenterX;
        long visibleDriftY = (long) modelCenterY - absoluteCenterY;
        if (visibleDrift * visibleDrift + visibleDriftY * visibleDriftY > 147456L) {
            playerTracks.remove(player);
            return;
        }
        PlayerTrack unchanged = playerTracks.get(player);
        // Nothing changed since the last call, so the stored frame stays as trackPlayerWake last
        // left it.
        if (unchanged != null
                && unchanged.x == absoluteCenterX && unchanged.z == absoluteCenterY
                && unchanged.anchorX == modelCenterX && unchanged.anchorZ == modelCenterY
                && unchanged.kind == plane && unchanged.animation == player.animationId) {
            return;
        }
        PlayerTrack track = unchanged;
        if (track == null) {
            if (playerTracks.size() >= 2048) return;
            track = new PlayerTrack();
            playerTracks.put(player, track);
        }
        track.x = absoluteCenterX;
        track.z = absoluteCenterY;
        track.anchorX = modelCenterX;
        track.anchorZ = modelCenterY;
        track.kind = plane;
        track.animation = player.animationId;
        // The frame stored here is the baseline trackPlayerWake compares the next frame with.
        track.frame = player.frameIndex;
    }

    // Swimming animations 618..623 on a visible, unmounted player.
    private static boolean isWakeablePlayer(Player player) {
        return !player.offlineCopy
                && player.animationId >= 618
                && player.animationId <= 623
                && player.mode == 0
                && !player.hidden;
    }

    /**
     * Needs a track from trackPlayer with the same plane and position; any mismatch, or a player
     * no longer swimming, drops the track. Otherwise it marks the track live for this tick and
     * looks for splash frames between the previous and current frame.
     */
    public synchronized void trackPlayerWake(Player player, float sourceLevel, int plane, int deltaX, int deltaZ) {
        if (player == null) return;
        PlayerTrack track = playerTracks.get(player);
        if (track == null) return;
        if (disabled || com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0
                || currentTick == Integer.MIN_VALUE || !isWakeablePlayer(player)
                || track.kind != plane
                || track.x != player.x + deltaX * 128
                || track.z != player.y + deltaZ * 128) {
            playerTracks.remove(player);
            return;
        }
        track.tick = currentTick;
        int frame = player.frameIndex;
        int previousFrame = track.frame;
        track.frame = frame;
        // A new animation only re-bases the track; frame numbers from different animations are not
        // compared.
        if (track.animation != player.animationId) {
            track.animation = player.animationId;
            return;
        }
        // No splash during a cooldown, on a negative frame, or when the frame has not advanced.
        if (player.cooldown > 0 || frame < 0 || frame == previousFrame) return;

        // Per-animation frame at which a splash is emitted.
        int eventFrame = player.animationId == 618 ? 7
                : player.animationId == 619 ? 8
                : player.animationId == 620 ? 4
                : player.animationId == 621 ? 7
                : player.animationId == 622 ? 18 : 3;
        // Animation 622 loops back to frame 27 once past it, so crossings are measured from there.
        int gaitStart = player.animationId == 622 && frame >= 27 ? 27 : 0;
        // Because && binds tighter than ||, this is (not 623 and event frame crossed) or (618 and
        // frame 13 crossed): 618 splashes twice per loop.
        boolean swimIn = player.animationId != 623
                && isFrameCrossing(previousFrame, frame, gaitStart, eventFrame)
                || player.animationId == 618 && isFrameCrossing(previousFrame, frame, gaitStart, 13);
        // Only the exit animations have a swim-out frame: 30 for 622, 3 for 623.
        boolean swimOut = (player.animationId == 622 || player.animationId == 623)
                && isFrameCrossing(previousFrame, frame, gaitStart, player.animationId == 622 ? 30 : 3);
        // The first splash is always allowed (lastTime Long.MIN_VALUE); later ones need 250 ms
        // after a swim-in or 600 ms after a swim-out. When both crossings happen in one step,
        // swim-in's values apply.
        if ((!swimIn && !swimOut) || track.lastTime != Long.MIN_VALUE && currentTime - track.lastTime < (swimIn ? 250L : 600L)) return;
        // Samples at the model anchor turned back to local coordinates, with the deltas passed as
        // region offsets.
        float level = sampleWaterLevelAt(plane, track.anchorX - deltaX * 128, track.anchorZ - deltaZ * 128, deltaX, deltaZ);
        // Rejects the splash when either level is not finite or they differ by more than 192.
        if (!Float.isFinite(level) || !Float.isFinite(sourceLevel) || Math.abs(sourceLevel - level) > 192f) return;
        boolean exit = player.animationId >= 622;
        // Entry splashes (618..621) are 160 wide at 0.13, exit swim-in splashes (622) 112 at 0.09,
        // and swim-out splashes 80 at 0.045; only swim-in ripples are marked dynamic.
        addRipple(new Ripple(track.anchorX, level, track.anchorZ, plane, currentTime,
                swimIn ? (exit ? 112f : 160f) : 80f, swimIn ? (exit ? 0.09f : 0.13f) : 0.045f, swimIn));
        track.lastTime = currentTime;
    }

    /**
     * Forward steps count an event in (previous, current]: previous 5, current 8, event 7 is a
     * crossing, and event 5 is not.
     */
    private static boolean isFrameCrossing(int previous, int current, int from, int event) {
        if (current > previous) return previous < event && current >= event;
        // A backwards jump restarts the loop: count events between its start and the new frame.
        return current < previous && event >= from && event <= current;
    }

    /**
     * Integer form of sampleWaterHeight with type as the plane.
     */
    float sampleWaterLevelAt(int type, int worldX, int worldZ, int regionX, int regionZ) {
        return sampleWaterHeight(type, worldX, worldZ, regionX, regionZ);
    }

    /**
     * Returns NaN when the coordinates are not finite, no overlay is registered for the cell
     * (looked up with the plane as tile id), no heights exist, the preset is missing or has
     * non-positive strength, ground ripple water lies on a wetness-0 cell, or the point falls
     * outside the cell's shore triangles. Coordinates are region-relative in 1/128 tile units; the
     * cell is floor(coordinate / 128).
     */
    public float sampleWaterHeight(int plane, float worldX, float worldZ, int regionX, int regionZ) {
        if (!Float.isFinite(worldX) || !Float.isFinite(worldZ)) return Float.NaN;
        int cellX = (int) Math.floor(worldX / 128f), cellZ = (int) Math.floor(worldZ / 128f);
        OverlayTile tile = overlayTiles.get(overlayTileKey(plane, cellX << 7, cellZ << 7));
        if (tile == null || heightPoints.isEmpty()) return Float.NaN;
        WaterType type = getWaterType(regionX + cellX, regionZ + cellZ, tile.waterType);
        if (type == null || type.strength <= 0f) return Float.NaN;
        // buildWetnessMap gives every present non-water floor cell 0 and water cells 1..8, so this
        // rejects ripple water over a non-water floor cell; a missing key counts as 8.
        if (plane == 0 && type.supportsRipples()
                && shadeByCell.getOrDefault(shadeKey(plane, regionX + cellX, regionZ + cellZ), 8) == 0)
            return Float.NaN;
        // Local copies, so all four corner samples read the same published maps even if a rebuild
        // swaps the fields meanwhile.
        Map<Long, int[]> heightPoints = this.heightPoints;
        Map<Long, Integer> overlayDepths = this.overlayDepths;
        int tileXWorld = regionX + cellX, tileZWorld = regionZ + cellZ;
        float localU = worldX / 128f - cellX, localV = worldZ / 128f - cellZ;
        if (!insideAnyTriangle(shoreMeshes.get(shadeKey(plane, tileXWorld, tileZWorld)), localU, localV))
            return Float.NaN;
        float topLeft = blendedHeight(heightPoints, overlayDepths, type, plane, tileXWorld, tileZWorld);
        float topRight = blendedHeight(heightPoints, overlayDepths, type, plane, tileXWorld + 1, tileZWorld);
        float bottomLeft = blendedHeight(heightPoints, overlayDepths, type, plane, tileXWorld, tileZWorld + 1);
        float bottomRight = blendedHeight(heightPoints, overlayDepths, type, plane, tileXWorld + 1, tileZWorld + 1);
        // Splits the cell along its TL-BR diagonal and interpolates within the half that holds the
        // point: u 0.5, v 0.25 with TL 100, TR 120, BR 140 gives 100 + 10 + 5 = 115.
        float base = localU >= localV
                ? topLeft + (topRight - topLeft) * localU + (bottomRight - topRight) * localV
                : topLeft + (bottomRight - bottomLeft) * localU + (bottomLeft - topLeft) * localV;
        // Adds half the wave amplitude, rounded: 6.4 adds 3, 16 adds 8.
        return base + Math.round(type.waveAmplitude * 0.5f);
    }

    /**
     * Averages every stacked height in the (2r+1)x(2r+1) neighbourhood, plus the largest once more
     * and the fallback height once, over samples + 1. Radius 1, values 100 and 110, fallback 64:
     * (210 + 110 + 64) / 3 = 128. With no samples the fallback is returned alone.
     */
    static float averageHeight(Map<Long, int[]> heightByTile, WaterType preset, int plane, int tileX, int tileZ) {
        float total = 0f;
        float max = -Float.MAX_VALUE;
        int samples = 0;
        for (int dx = -preset.blurRadius; dx <= preset.blurRadius; dx++) {
            for (int dz = -preset.blurRadius; dz <= preset.blurRadius; dz++) {
                int[] local = heightByTile.get(shadeKey(plane, tileX + dx, tileZ + dz));
                if (local == null) continue;
                for (int value : local) {
                    total += value;
                    max = Math.max(max, value);
                    samples++;
                }
            }
        }
        return samples == 0 ? preset.fallbackHeight : (total + max + preset.fallbackHeight) / (samples + 1);
    }

    /**
     * Outside ground ripple water, or where the corner has no stored level, this is averageHeight.
     * Otherwise the spread of corner levels in the 3x3 block pulls the result toward level + 2 +
     * depthBias: a spread of 64 or less changes nothing, 96 moves halfway, 128 or more moves all
     * the way.
     */
    static float blendedHeight(Map<Long, int[]> heights, Map<Long, Integer> depths,
                               WaterType preset, int plane, int cellX, int cellZ) {
        float entry = averageHeight(heights, preset, plane, cellX, cellZ);
        Integer shallow = depths.get(shadeKey(plane, cellX, cellZ));
        if (shallow == null || plane != 0 || !preset.supportsRipples()) {
            return entry;
        }
        int min = shallow;
        int max = shallow;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                Integer sample = depths.get(shadeKey(plane, cellX + dx, cellZ + dz));
                if (sample != null) {
                    min = Math.min(min, sample);
                    max = Math.max(max, sample);
                }
            }
        }
        float deluxe = clampFloat((max - min - 64f) / 64f, 0f, 1f);
        return entry + (shallow + 2f + preset.depthBias - entry) * deluxe;
    }

    /**
     * A null array (a cell without a shaped tile) counts as inside and an empty one as outside.
     * Every six floats form one triangle, and either winding passes, with a 1e-6 tolerance so
     * points on an edge count.
     */
    static boolean insideAnyTriangle(float[] triangles, float x, float z) {
        if (triangles == null) return true;
        for (int i = 0; i < triangles.length; i += 6) {
            float area1 = edgeFunction(triangles[i], triangles[i + 1], triangles[i + 2], triangles[i + 3], x, z);
            float area2 = edgeFunction(triangles[i + 2], triangles[i + 3], triangles[i + 4], triangles[i + 5], x, z);
            float area3 = edgeFunction(triangles[i + 4], triangles[i + 5], triangles[i], triangles[i + 1], x, z);
            if (area1 >= -1e-6f && area2 >= -1e-6f && area3 >= -1e-6f
                    || area1 <= 1e-6f && area2 <= 1e-6f && area3 <= 1e-6f) return true;
        }
        return false;
    }

    /**
     * Twice the signed area of a, b, p: positive when p is left of a to b. a (0,0), b (1,0), p
     * (0,1) gives 1.
     */
    static float edgeFunction(float ax, float az, float bx, float bz, float px, float pz) {
        return (bx - ax) * (pz - az) - (bz - az) * (px - ax);
    }

    /**
     * Drops the oldest ripple when 16 exist; callers already hold the instance lock.
     */
    private void addRipple(Ripple ripple) {
        if (ripples.size() >= 16) ripples.remove(0);
        ripples.add(ripple);
    }

    /**
     * The first request for a key only registers it, back-dated by key mod 750, and returns false
     * so keys seen together spread out. Key 1000 first seen at 5000 ms is stored as 4750 and may
     * fire from 5500 ms on; after that at most once every 750 ms. Unknown keys are refused once
     * the map holds 512.
     */
    synchronized boolean shouldSpawnRipple(long key, long now) {
        if (disabled || com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) return false;
        pruneRipples(now);
        Long last = lastSplashTime.get(key);
        if (last == null) {
            if (lastSplashTime.size() >= MAX_TRACKED_KEYS) return false;
            lastSplashTime.put(key, now - Math.floorMod(key, 750L));
            return false;
        }
        if (now - last < 750L) return false;
        lastSplashTime.put(key, now);
        return true;
    }

    /**
     * Ownerless ripple: visible to every shader draw that passes the plane and bounds tests.
     */
    synchronized void addRippleAt(float x, float level, float z, int type, float radius, long startTime) {
        addRippleAt(x, level, z, type, radius, startTime, 0L, -1);
    }

    /**
     * Dynamic ripple with a fixed strength of 0.09; Ripple clamps the radius to 8..192. No-op when
     * disabled or at quality 0.
     */
    synchronized void addRippleAt(float x, float level, float z, int type, float radius, long startTime,
                                  long owner, int slot) {
        if (disabled || com.alrevia.xyren.client.model.RenderSettings.waterQuality <= 0) return;
        addRipple(new Ripple(x, level, z, type, startTime, radius,
                0.09f, true, owner, slot));
    }

    /**
     * One copied array per frame number, so every draw in a frame sees the same ripples and time,
     * and ripples added mid-frame wait for the next frame.
     */
    synchronized RippleSnapshot snapshotRipples(int tick, long timeMs) {
        if (tick != lastRippleKey) {
            pruneRipples(timeMs);
            lastRippleKey = tick;
            rippleSnapshot = new RippleSnapshot(ripples.toArray(new Ripple[0]), timeMs);
        }
        return rippleSnapshot;
    }

    /**
     * Owner key 0, so owned ripples are skipped and only ownerless ones are drawn.
     */
    void setRippleUniforms(ShaderProgram shader, int plane, float minX, float minZ,
                           float maxX, float maxZ, int regionX, int regionZ) {
        setRippleUniforms(shader, plane, minX, minZ, maxX, maxZ, regionX, regionZ, 0L);
    }

    /**
     * Walks the snapshot from newest to oldest and uploads up to the quality limit. Each accepted
     * ripple sends (x, z, age in seconds, strength), then (radius, height), then owner slot or -1
     * when the shader declares it. A ripple is skipped if its plane differs, its owner does not
     * match, or its radius-padded box misses the region-local min/max box.
     */
    void setRippleUniforms(ShaderProgram shader, int plane, float minX, float minZ,
                           float maxX, float maxZ, int regionX, int regionZ, long ownerKey) {
        if (shader == null || !shader.hasUniform("WaterRippleCount")) return;
        // The snapshot is keyed by the renderer's frame counter and stamped with the monotonic
        // clock in milliseconds.
        RippleSnapshot snapshot = snapshotRipples(TerrainBatchRenderer.currentFrame(), System.nanoTime() / 1_000_000L);
        int limit = rippleLimitFor(com.alrevia.xyren.client.model.RenderSettings.waterQuality);
        int count = 0;
        for (int i = snapshot.ripplesArray.length - 1; i >= 0 && count < limit; i--) {
            Ripple ripple = snapshot.ripplesArray[i];
            // Region-local position: centre 1300 with region 10 gives 20.
            float tileX = ripple.centerX - regionX * 128f;
            float tileZ = ripple.centerZ - regionZ * 128f;
            // Owned ripples show only for the matching owner; ownerless ones show for all.
            boolean actorMismatch = ripple.ownerKey != 0L && ripple.ownerKey != ownerKey;
            if (actorMismatch || ripple.kind != plane
                    || tileX + ripple.radius < minX || tileX - ripple.radius > maxX
                    || tileZ + ripple.radius < minZ || tileZ - ripple.radius > maxZ) continue;
            shader.setUniformf("WaterRipples[" + count + "]", tileX, tileZ,
                    (snapshot.snapshotTime - ripple.startTime) * 0.001f, ripple.strength);
            shader.setUniformf("WaterRippleBounds[" + count + "]", ripple.radius, ripple.heightValue);
            if (shader.hasUniform("WaterRippleOwners[0]"))
                shader.setUniformi("WaterRippleOwners[" + count + "]", ripple.ownerKey == 0L ? -1 : ripple.ownerSlot);
            count++;
        }
        // Always sets the count, so slots from an earlier draw beyond count are ignored.
        shader.setUniformi("WaterRippleCount", count);
    }

    /**
     * Ignores ids outside the water set. The first overlay registered for a key wins, and only a
     * real insert bumps tileVersion; the sequence number is taken even when the key already
     * exists, which keeps it increasing.
     */
    public void addOverlayTile(int tileId, int offsetX, int offsetZ, int waterType, int level, int extraHeight,
                               boolean fullOverlay) {
        if (!isWaterTile(waterType)) return;
        long key = overlayTileKey(tileId, offsetX, offsetZ);
        OverlayTile tile = new OverlayTile(tileId, offsetX, offsetZ, waterType, level, extraHeight, fullOverlay,
                tileSequence.getAndIncrement());
        if (overlayTiles.putIfAbsent(key, tile) == null) {
            tileVersion.incrementAndGet();
        }
    }

    public int getOverlayTileCount() {
        return overlayTiles.size();
    }

    /**
     * Order matters: the first matching rule wins. Most rectangles apply to any water id,
     * id-specific rules come later, and anything left becomes BOG inside its box or STREAM
     * otherwise. Id 651 at (3000, 7000) misses every earlier rectangle and becomes SEA; id 669 at
     * (2800, 3020) becomes FEN, while id 24 there falls through to LOCH.
     */
    public WaterType getWaterType(int worldX, int worldZ, int tertiaryId) {
        // Null means not water; every caller skips the cell on null.
        if (tertiaryId == 0 || !waterTiles.contains(tertiaryId)) return null;
        if (worldX >= 3158 && worldZ >= 3160 && worldX <= 3240 && worldZ <= 3200) return WaterConstants.WATER_MARSH;
        if (worldX >= 2432 && worldZ >= 10110 && worldX <= 2561 && worldZ <= 10177) return WaterConstants.WATER_TIDAL;
        if (worldX >= 2888 && worldZ >= 4425 && worldX <= 2940 && worldZ <= 4475) return WaterConstants.WATER_LOCK;
        if (worldX >= 2942 && worldZ >= 3310 && worldX <= 3008 && worldZ <= 3370) return WaterConstants.WATER_INLET;
        if (worldX >= 2985 && worldZ >= 3375 && worldX <= 3025 && worldZ <= 3388) return WaterConstants.WATER_BASIN;
        if (worldX >= 2828 && worldZ >= 3439 && worldX <= 2833 && worldZ <= 3448) return WaterConstants.WATER_SHOAL;
        if (worldX >= 2880 && worldZ >= 3146 && worldX <= 2896 && worldZ <= 3162) return WaterConstants.WATER_BASIN;
        if (worldX >= 1740 && worldZ >= 5275 && worldX <= 1760 && worldZ <= 5295) return WaterConstants.WATER_FALLS;
        if (worldX >= 3087 && worldZ >= 3916 && worldX <= 3123 && worldZ <= 3950) return WaterConstants.WATER_REEF;
        if (worldX >= 2830 && worldZ >= 5885 && worldX <= 2930 && worldZ <= 5960) return WaterConstants.WATER_CREEK;
        if (worldX >= 1707 && worldZ >= 5227 && worldX <= 1793 && worldZ <= 5378) return WaterConstants.WATER_TARN;
        if (worldX >= 2049 && worldZ >= 5630 && worldX <= 2105 && worldZ <= 5685
                || worldX >= 2380 && worldZ >= 5185 && worldX <= 2560 && worldZ <= 5250) return WaterConstants.WATER_POND;
        if (worldX >= 2367 && worldZ >= 5050 && worldX <= 2545 && worldZ <= 5190) return WaterConstants.WATER_BROOK;
        if (worldX >= 2733 && worldZ >= 9528 && worldX <= 2824 && worldZ <= 9620) return WaterConstants.WATER_ICE;
        if (tertiaryId == 31 && worldX >= 2060 && worldZ >= 3150 && worldX <= 2870 && worldZ <= 3200)
            return WaterConstants.WATER_OCEAN;
        if (tertiaryId == 1096 && worldX >= 3330 && worldZ >= 3920 && worldX <= 3390 && worldZ <= 3980)
            return WaterConstants.WATER_MIST;
        if (tertiaryId == 651 && worldZ >= 6000) return WaterConstants.WATER_SEA;
        if (tertiaryId == 651) return WaterConstants.WATER_BAY;
        if (tertiaryId == 668) return WaterConstants.WATER_LAGOON;
        if (tertiaryId == 598) return WaterConstants.WATER_SWAMP;
        if (tertiaryId == 174) return WaterConstants.WATER_DELTA;
        if (tertiaryId == 61 || tertiaryId == 31) return WaterConstants.WATER_RIVER;
        if (tertiaryId == 1096) return WaterConstants.WATER_RAPIDS;
        if (tertiaryId == 670) {
            return (worldX >= 2436 && worldZ >= 4873 && worldX <= 2488 && worldZ <= 4923)
                    ? WaterConstants.WATER_SLOUGH : WaterConstants.WATER_CANAL;
        }
        if (tertiaryId == 669 && worldX >= 3580 && worldZ >= 5060 && worldX <= 3710 && worldZ <= 5190)
            return WaterConstants.WATER_GULF;
        if (tertiaryId == 669 && worldX >= 2760 && worldZ >= 3006 && worldX <= 2815 && worldZ <= 3036)
            return WaterConstants.WATER_FEN;
        if (tertiaryId == 669 && (worldX >= 3250 && worldZ >= 2754 && worldX <= 3300 && worldZ <= 2920
                || worldX >= 3250 && worldZ >= 2900 && worldX <= 3400 && worldZ <= 3140))
            return WaterConstants.WATER_SPRING;
        if (tertiaryId == 669 && worldX >= 3350 && worldZ >= 3200 && worldX <= 3440 && worldZ <= 3500)
            return WaterConstants.WATER_MERE;
        if (worldX >= 2785 && worldZ >= 2935 && worldX <= 2950 && worldZ <= 3115) return WaterConstants.WATER_LOCH;
        if (tertiaryId == 669 && (worldX >= 3080 && worldZ >= 3382 && worldX <= 3140 && worldZ <= 3560
                || worldX >= 3100 && worldZ >= 3310 && worldX <= 3230 && worldZ <= 3400
                || worldX >= 3210 && worldZ >= 3200 && worldX <= 3272 && worldZ <= 3320
                || worldX >= 3250 && worldZ >= 3155 && worldX <= 3272 && worldZ <= 3200))
            return WaterConstants.WATER_WELL;
        return worldX >= 2875 && worldZ >= 9339 && worldX <= 2945 && worldZ <= 9407
                ? WaterConstants.WATER_BOG : WaterConstants.WATER_STREAM;
    }

    /**
     * Needs the owning camera and records its origin for later depth and shade lookups. Overlays
     * are visited in registration order, each spreading over a square sized by its centre preset;
     * each covered floor cell in the overlay's plane gets the preset for its own position written
     * in, and a later overlay overwrites an earlier one where squares overlap.
     */
    public void buildOverlays(Camera camera) {
        requireOwner(camera);
        int originX = camera.getOriginX();
        int originZ = camera.getOriginZ();
        this.originX = originX;
        this.originZ = originZ;
        for (OverlayTile overlay : sortedOverlayTiles()) {
            int centerX = overlay.offsetX >> 7;
            int centerZ = overlay.offsetZ >> 7;
            WaterType preset = getWaterType(originX + centerX, originZ + centerZ, overlay.waterType);
            if (preset == null) continue;
            // Square bounds: spread 2, full overlay and flag set gives -1..1; spread 2, neither
            // set gives -2..2; both sides are clamped to 0..16.
            int before = clampInt(preset.spreadTiles - (overlay.fullOverlay ? 1 : 0), 0, 16);
            int after = clampInt(preset.spreadTiles - (preset.spreadFlag ? 1 : 0), 0, 16);
            for (int x = -before; x <= after; x++) {
                for (int z = -before; z <= after; z++) {
                    int tileX = centerX + x;
                    int tileZ = centerZ + z;
                    WaterType tilePreset = getWaterType(originX + tileX, originZ + tileZ, overlay.waterType);
                    FloorInstance tile = floorAt(camera, overlay.tileId, tileX, tileZ);
                    if (tilePreset == null || tile == null) continue;
                    applyFloorState(tile, overlay.waterType, tilePreset);
                }
            }
        }
    }

    /**
     * Takes one of three paths. With the same tile version and origin it only moves existing
     * chunks to a new mesh origin; with no overlays it disposes everything and empties the maps;
     * otherwise it rebuilds patches and maps, disposes chunks whose patch is gone and feeds the
     * rest fresh inputs.
     */
    public void rebuildWaterSurfaces(Camera camera, int meshOriginX, int meshOriginZ) {
        requireOwner(camera);
        int originX = camera.getOriginX();
        int originZ = camera.getOriginZ();
        this.originX = originX;
        this.originZ = originZ;
        long version = tileVersion.get();
        if (version == lastVersion && originX == lastOriginX && originZ == lastOriginZ) {
            if (meshOriginX != this.lastViewX || meshOriginZ != this.lastViewZ) {
                for (WaterSurfaceChunk chunk : waterSurfaces.values()) {
                    chunk.setOffset(meshOriginX, meshOriginZ);
                }
                this.lastViewX = meshOriginX;
                this.lastViewZ = meshOriginZ;
            }
            return;
        }
        // A later rebuild with the same version and origin will take the fast path.
        if (overlayTiles.isEmpty()) {
            disposeSurfaces();
            heightPoints = Collections.emptyMap();
            overlayDepths = Collections.emptyMap();
            shoreMeshes = Collections.emptyMap();
            shadeByCell = Collections.emptyMap();
            lastVersion = version;
            lastOriginX = originX;
            lastOriginZ = originZ;
            this.lastViewX = meshOriginX;
            this.lastViewZ = meshOriginZ;
            return;
        }
        // activeKeys is keyed without the water id (keyA) so patches can be shared; activePatches
        // is keyed by the patch's own key (keyB) in creation order.
        Map<Long, WaterPatch> activeKeys = new HashMap<>();
        Map<Long, WaterPatch> activePatches = new LinkedHashMap<>();
        Map<Long, IntArray> heightByTile = new HashMap<>();
        // Wetness is published as shadeByCell before patches are built, and the same map is handed
        // to the chunks.
        Map<Long, Integer> wetByTile = buildWetnessMap(camera);
        shadeByCell = Collections.unmodifiableMap(new HashMap<>(wetByTile));
        for (OverlayTile overlay : sortedOverlayTiles()) {
            int centerX = overlay.offsetX >> 7;
            int centerZ = overlay.offsetZ >> 7;
            WaterType preset = getWaterType(originX + centerX, originZ + centerZ, overlay.waterType);
            if (preset == null) continue;
            int before = clampInt(preset.spreadTiles - (overlay.fullOverlay ? 1 : 0), 0, 16);
            int after = clampInt(preset.spreadTiles - (preset.spreadFlag ? 1 : 0), 0, 16);
            for (int x = -before; x <= after; x++) {
                for (int z = -before; z <= after; z++) {
                    // Also writes floor state for each covered cell, as buildOverlays does.
                    addWaterEntry(activeKeys, activePatches, heightByTile, camera, originX, originZ,
                            overlay, centerX + x, centerZ + z);
                }
            }
        }
        // Freezes the per-tile height lists into plain int arrays behind an unmodifiable map.
        Map<Long, int[]> plainHeights = new HashMap<>(heightByTile.size());
        for (Map.Entry<Long, IntArray> entry : heightByTile.entrySet()) plainHeights.put(entry.getKey(), entry.getValue().toArray());
        plainHeights = Collections.unmodifiableMap(plainHeights);
        Map<Long, Integer> depthColors = buildDepthColors(camera);
        Map<Long, Integer> overlayDepths = buildShadeMap(camera);
        Map<Long, float[]> shoreMeshes = buildShoreMeshes(camera);
        // Published only after all three maps are complete.
        this.overlayDepths = overlayDepths;
        this.shoreMeshes = shoreMeshes;
        this.heightPoints = plainHeights;
        // A chunk whose key produced no patch this time is disposed and removed.
        for (Iterator<Map.Entry<Long, WaterSurfaceChunk>> iterator = waterSurfaces.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<Long, WaterSurfaceChunk> entry = iterator.next();
            if (!activePatches.containsKey(entry.getKey())) {
                entry.getValue().dispose();
                iterator.remove();
            }
        }
        // Chunks with a surviving key are reused; every chunk, new or reused, gets the current
        // mesh offset and the new inputs.
        for (WaterPatch patch : activePatches.values()) {
            WaterSurfaceChunk chunk = waterSurfaces.get(patch.key);
            if (chunk == null) {
                chunk = new WaterSurfaceChunk(patch.tileId, patch.originX, patch.originZ,
                        patch.levelA, patch.levelB, patch.type);
                waterSurfaces.put(patch.key, chunk);
            }
            chunk.setOffset(meshOriginX, meshOriginZ);
            chunk.setInputs(patch.cells, plainHeights, wetByTile, depthColors,
                    overlayDepths, shoreMeshes);
        }
        lastVersion = version;
        lastOriginX = originX;
        lastOriginZ = originZ;
        this.lastViewX = meshOriginX;
        this.lastViewZ = meshOriginZ;
    }

    /**
     * For each ground cell whose overlay resolves to ripple water, copies the cell levels at its
     * four corners (x..x+1, z..z+1) under global corner keys, giving the overlayDepths map used by
     * blendedHeight. It uses the origin fields set earlier in rebuildWaterSurfaces and expects
     * floorLayers[0] and cellLevels[0] to be present.
     */
    private Map<Long, Integer> buildShadeMap(Camera camera) {
        Map<Long, Integer> shades = new HashMap<>();
        FloorInstance[][] ground = camera.floorLayers[0];
        int[][] levels = camera.cellLevels[0];
        for (int x = 0; x < ground.length; x++)
            for (int z = 0; ground[x] != null && z < ground[x].length; z++) {
                FloorInstance tile = ground[x][z];
                if (tile == null || tile.overlayId <= 0) continue;
                WaterType type = getWaterType(originX + x, originZ + z, tile.overlayId);
                if (type == null || !type.supportsRipples()) continue;
                for (int dx = 0; dx <= 1; dx++) for (int dz = 0; dz <= 1; dz++) {
                    // Corners on the far edge can fall outside the level grid and are skipped.
                    if (x + dx < 0 || x + dx >= levels.length || levels[x + dx] == null
                            || z + dz < 0 || z + dz >= levels[x + dx].length) continue;
                    shades.put(shadeKey(0, originX + x + dx, originZ + z + dz),
                            levels[x + dx][z + dz]);
                }
            }
        return Collections.unmodifiableMap(shades);
    }

    /**
     * Collects the triangles of each ground water cell whose material matches the cell's overlay
     * id, in cell-local units (vertex / 128 minus the cell index). A cell with shapedTile but no
     * matching triangles, or no material array, gets an empty array and reads as outside. Cells
     * without shapedTile get no entry and read as fully inside.
     */
    private Map<Long, float[]> buildShoreMeshes(Camera camera) {
        Map<Long, float[]> meshes = new HashMap<>();
        FloorInstance[][] ground = camera.floorLayers[0];
        for (int x = 0; x < ground.length; x++)
            for (int z = 0; ground[x] != null && z < ground[x].length; z++) {
                FloorInstance tile = ground[x][z];
                if (tile == null || tile.overlayId <= 0 || tile.shapedTile == null) continue;
                WaterType type = getWaterType(originX + x, originZ + z, tile.overlayId);
                if (type == null || !type.supportsRipples()) continue;
                long key = shadeKey(0, originX + x, originZ + z);
                TerrainChunkData source = tile.shapedTile;
                FloatArray triangles = new FloatArray();
                // Without a material array the cell keeps an empty triangle list.
                if (source.triangleMaterial != null) {
                    for (int triangle = 0; triangle < source.triangleA.length; triangle++) {
                        if (source.triangleMaterial[triangle] != tile.overlayId) continue;
                        for (int vertex : new int[]{source.triangleA[triangle],
                                source.triangleB[triangle], source.triangleC[triangle]}) {
                            // Cell-local units: a vertex at 1344 in cell 10 gives 0.5.
                            triangles.add(source.vertexX[vertex] / 128f - x);
                            triangles.add(source.vertexZ[vertex] / 128f - z);
                        }
                    }
                }
                meshes.put(key, triangles.toArray());
            }
        return Collections.unmodifiableMap(meshes);
    }

    /**
     * Resolves the preset for this cell, writes floor state, then files the cell into a 16x16
     * patch. The patch is looked up by keyA, which ignores the water id, so the first patch made
     * for a block, plane and preset is found first. Each new (cell, height) pair also appends its
     * surface height to that tile's height list.
     */
    private void addWaterEntry(Map<Long, WaterPatch> activeKeys, Map<Long, WaterPatch> activePatches, Map<Long, IntArray> heightByTile, Camera camera, int originX, int originZ,
                               OverlayTile overlay, int x, int z) {
        int tileX = originX + x;
        int tileZ = originZ + z;
        WaterType preset = getWaterType(tileX, tileZ, overlay.waterType);
        if (preset == null) return;
        FloorInstance tile = floorAt(camera, overlay.tileId, x, z);
        if (tile == null) return;
        applyFloorState(tile, overlay.waterType, preset);
        // Patch origin rounded down to a multiple of 16: tile 3205 lands in the patch at 3200.
        int minTileX = tileX / 16 * 16;
        int minTileZ = tileZ / 16 * 16;
        long tileKey = cellKey(overlay.tileId, tileX, tileZ);
        // Preset index in the top six bits; the 32 presets fit in 0..31.
        long keyA = tileKey | ((long) (preset.index & 0x3F) << 58);
        // Adds the water id at bit 46, so different ids in one block get different patch keys.
        long keyB = tileKey | ((long) overlay.waterType << 46) | ((long) preset.index << 58);
        WaterPatch patch = activeKeys.get(keyA);
        if (patch == null) {
            // levelA holds the normalized water id and levelB the overlay's level.
            patch = new WaterPatch(keyB, overlay.tileId, minTileX, minTileZ,
                    normalizeTile(overlay.tileId, overlay.waterType, preset), overlay.level, preset);
            activeKeys.put(keyA, patch);
            activePatches.put(keyB, patch);
        }
        int cellX = tileX - patch.originX;
        int cellZ = tileZ - patch.originZ;
        // Ground-level ripple water may join a patch created for another water id.
        int heightKey = overlay.tileId == 0 && preset.supportsRipples() ? 1 : 0;
        // Skips cells outside the patch's block, and cells whose found patch belongs to another
        // water id unless this is ground ripple water.
        if (cellX < 0 || cellZ < 0 || cellX >= 16 || cellZ >= 16
                || patch.key != keyB && heightKey == 0) return;
        // Surface height, e.g. extraHeight 10 and depthBias -30 gives -18.
        int surfaceHeight = overlay.extraHeight + 2 + preset.depthBias;
        CellKey cell = new CellKey(cellX, cellZ, surfaceHeight);
        long heightTileKey = shadeKey(overlay.tileId, tileX, tileZ);
        // Overlapping spreads that reach the same cell with the same height are stored once; a
        // different height adds a second entry.
        if (patch.cells.add(cell)) {
            IntArray values = heightByTile.get(heightTileKey);
            if (values == null) {
                values = new IntArray(4);
                heightByTile.put(heightTileKey, values);
            }
            values.add(surfaceHeight);
        }
    }

    /**
     * Read-only live view: later rebuilds and disposals show through it.
     */
    public Collection<WaterSurfaceChunk> getWaterSurfaces() {
        return Collections.unmodifiableCollection(waterSurfaces.values());
    }

    // Distance (0..8 rings) from each water tile to the nearest non-water tile.
    private Map<Long, Integer> buildWetnessMap(Camera camera) {
        // Two passes: first every present floor cell on every plane is set to 0 and water cells
        // are collected; then each water cell searches square rings 0..7 for a present non-water
        // cell, and the first ring that holds one becomes its value, 8 if none does. Ring 0 is the
        // cell itself, which is water, so water cells end up 1..8. A land cell at (2, 1) from a
        // water cell gives 2.
        Set<Long> deep = new HashSet<>();
        int minX = camera.getOriginX();
        int minY = camera.getOriginZ();
        Map<Long, Integer> out = new HashMap<>();
        if (camera.floorLayers == null) return out;
        for (int plane = 0; plane < camera.floorLayers.length; plane++) {
            FloorInstance[][] layer = camera.floorLayers[plane];
            if (layer == null) continue;
            for (int x = 0; x < layer.length; x++) {
                if (layer[x] == null) continue;
                for (int z = 0; z < layer[x].length; z++) {
                    FloorInstance tile = layer[x][z];
                    if (tile == null) continue;
                    long key = shadeKey(plane, minX + x, minY + z);
                    out.put(key, 0);
                    if (waterTiles.contains(tile.overlayId)) deep.add(key);
                }
            }
        }
        for (long key : deep) {
            // Unpacks shadeKey: plane from bit 40 up, 20 bits each of x and z.
            int plane = (int) (key >> 40);
            if (camera.floorLayers == null || plane < 0 || plane >= camera.floorLayers.length
                    || camera.floorLayers[plane] == null) continue;
            int globalX = (int) ((key >> 20) & 0xFFFFF);
            int globalZ = (int) (key & 0xFFFFF);
            int localX = globalX - camera.getOriginX();
            int localZ = globalZ - camera.getOriginZ();
            int shade = 8;
            for (int ring = 0; ring < 8; ring++) {
                boolean shore = false;
                for (int dx = -ring; dx <= ring && !shore; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the border cells of the current ring are tested.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                        int sampleX = localX + dx;
                        int sampleZ = localZ + dz;
                        // Missing or out-of-range neighbours and other water cells do not end the
                        // search.
                        if (sampleX < 0 || sampleZ < 0 || camera.floorLayers[plane] == null
                                || sampleX >= camera.floorLayers[plane].length
                                || camera.floorLayers[plane][sampleX] == null
                                || sampleZ >= camera.floorLayers[plane][sampleX].length
                                || camera.floorLayers[plane][sampleX][sampleZ] == null
                                || deep.contains(shadeKey(plane, globalX + dx, globalZ + dz))) continue;
                        shore = true;
                        break;
                    }
                }
                if (shore) {
                    shade = ring;
                    break;
                }
            }
            out.put(key, shade);
        }
        return out;
    }

    /**
     * Averages the 2x2 block at and below-left of a corner, missing cells counting 8, and divides
     * by 32 to map into 0..1: rings 8, 8, 4, 0 give 20 / 32 = 0.625.
     */
    static float smoothedShade(Map<Long, Integer> wet, int plane, int globalX, int globalZ) {
        int total = 0;
        for (int dx = -1; dx <= 0; dx++)
            for (int dz = -1; dz <= 0; dz++)
                total += wet.getOrDefault(shadeKey(plane, globalX + dx, globalZ + dz), 8);
        return total / 32f;
    }

    // Overlay tiles in registration order.
    private ArrayList<OverlayTile> sortedOverlayTiles() {
        ArrayList<OverlayTile> out = new ArrayList<>(overlayTiles.values());
        Collections.sort(out, (a, b) -> Long.compare(a.sequence, b.sequence));
        return out;
    }

    /**
     * Ground ripple water with id 669 or 1499..1503 is reported as 669; any other id passes
     * through unchanged.
     */
    private static int normalizeTile(int tileId, int tertiaryId, WaterType preset) {
        if (tileId == 0 && preset.supportsRipples()
                && (tertiaryId == 669 || tertiaryId >= 1499 && tertiaryId <= 1503)) return 669;
        return tertiaryId;
    }

    /**
     * Collects the first-registered level of each ripple-water overlay, reads it as three 8-bit
     * channels, and box-blurs each channel over a 7x7 neighbourhood, weighting 4 at the centre
     * down to 1 at ring 3, with integer division. A single source 0x102030 at distance 1 returns
     * the same packed value, since its weight cancels.
     */
    private Map<Long, Integer> buildDepthColors(Camera camera) {
        Map<Long, Integer> raw = new HashMap<>();
        Set<Integer> heightTiles = new HashSet<>();
        int originX = camera.getOriginX();
        int originZ = camera.getOriginZ();
        for (OverlayTile overlay : sortedOverlayTiles()) {
            int globalX = originX + (overlay.offsetX >> 7);
            int globalZ = originZ + (overlay.offsetZ >> 7);
            WaterType preset = getWaterType(globalX, globalZ, overlay.waterType);
            if (preset == null || !preset.supportsRipples()) continue;
            // The earliest registration at a position wins.
            raw.putIfAbsent(shadeKey(overlay.tileId, globalX, globalZ), overlay.level);
            heightTiles.add(overlay.tileId);
        }
        Map<Long, Integer> blurred = new HashMap<>();
        if (raw.isEmpty()) return blurred;
        for (int plane : heightTiles) {
            FloorInstance[][] layer = camera.floorLayers[plane];
            if (layer == null) continue;
            // Runs one past the last column and row, so the far corner line of the grid also gets
            // a blended value; a missing column falls back to the layer length.
            for (int x = 0; x <= layer.length; x++) {
                int zLimit = x < layer.length && layer[x] != null ? layer[x].length : layer.length;
                for (int z = 0; z <= zLimit; z++) {
                    int red = 0;
                    int green = 0;
                    int blue = 0;
                    int weightSum = 0;
                    for (int dx = -3; dx <= 3; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                            Integer color = raw.get(shadeKey(plane, originX + x + dx, originZ + z + dz));
                            if (color == null) continue;
                            int weight = 4 - Math.max(Math.abs(dx), Math.abs(dz));
                            red += ((color >> 16) & 0xFF) * weight;
                            green += ((color >> 8) & 0xFF) * weight;
                            blue += (color & 0xFF) * weight;
                            weightSum += weight;
                        }
                    }
                    if (weightSum > 0) {
                        blurred.put(shadeKey(plane, originX + x, originZ + z),
                                (red / weightSum << 16) | (green / weightSum << 8) | (blue / weightSum));
                    }
                }
            }
        }
        return Collections.unmodifiableMap(blurred);
    }

    /**
     * 0 before any origin is known, 1 for a cell with no wetness entry, otherwise ring / 8: ring 3
     * gives 0.375.
     */
    private float getShade(int plane, int x, int z) {
        if (originX == Integer.MIN_VALUE) return 0f;
        long key = shadeKey(plane, originX + x, originZ + z);
        Integer shade = shadeByCell.get(key);
        return shade == null ? 1f : shade / 8f;
    }

    /**
     * Removes all overlays, empties the height, level and shore maps and disposes surfaces;
     * resetSurfaces also clears the last-rebuild inputs so the next rebuild runs in full.
     */
    public void clear() {
        resetState();
        heightPoints = Collections.emptyMap();
        overlayDepths = Collections.emptyMap();
        shoreMeshes = Collections.emptyMap();
        overlayTiles.clear();
        tileVersion.incrementAndGet();
        resetSurfaces();
    }

    /**
     * Keeps the chunks. The version bump keeps the next rebuild off its fast path: with no
     * overlays it disposes them, otherwise chunks whose keys come back are reused.
     */
    public void clearKeepSurfaces() {
        resetState();
        heightPoints = Collections.emptyMap();
        overlayDepths = Collections.emptyMap();
        shoreMeshes = Collections.emptyMap();
        overlayTiles.clear();
        tileVersion.incrementAndGet();
    }

    /**
     * Returns how many chunks were disposed.
     */
    public int resetSurfaces() {
        int removed = waterSurfaces.size();
        disposeSurfaces();
        this.lastVersion = Long.MIN_VALUE;
        this.lastOriginX = Integer.MIN_VALUE;
        this.lastOriginZ = Integer.MIN_VALUE;
        this.lastViewX = Integer.MIN_VALUE;
        this.lastViewZ = Integer.MIN_VALUE;
        return removed;
    }

    /**
     * Throws unless the camera exists and returns this registry, so state built for one scene
     * never mixes with another scene's floor layers.
     */
    private void requireOwner(Camera camera) {
        if (camera != null && camera.getWaterRegistry() == this) return;
        throw new IllegalArgumentException("water registry must be used with its owning source scene");
    }

    private void disposeSurfaces() {
        for (WaterSurfaceChunk chunk : waterSurfaces.values()) {
            chunk.dispose();
        }
        waterSurfaces.clear();
    }

    /**
     * Null for any missing array or out-of-range index instead of an exception.
     */
    private static FloorInstance floorAt(Camera camera, int plane, int x, int z) {
        if (camera == null || camera.floorLayers == null) return null;
        if (plane < 0 || plane >= camera.floorLayers.length) return null;
        if (camera.floorLayers[plane] == null) return null;
        if (x < 0 || x >= camera.floorLayers[plane].length
                || camera.floorLayers[plane][x] == null) return null;
        if (z < 0 || z >= camera.floorLayers[plane][x].length) return null;
        return camera.floorLayers[plane][x][z];
    }

    /**
     * Passes the plane as the tile id of the overlay key.
     */
    private static boolean isOverlayAt(WaterRegistry registry, int plane, int localX, int localZ) {
        return registry != null && registry.hasOverlayTile(plane, localX, localZ);
    }

    private static FloorInstance cellAt(FloorInstance[][] layer, int x, int z) {
        if (layer == null || x < 0 || x >= layer.length) return null;
        FloorInstance[] column = layer[x];
        if (column == null || z < 0 || z >= column.length) return null;
        return column[z];
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Turns tile coordinates into 1/128 offsets, so it only matches overlays registered at
     * whole-tile offsets: tile 5 becomes 640, stored as 20.
     */
    boolean hasOverlayTile(int tileId, int localX, int localZ) {
        return overlayTiles.containsKey(overlayTileKey(tileId, localX << 7, localZ << 7));
    }

    // Packs plane and sub-tile offsets (in 1/32 units) into one key.
    private static long overlayTileKey(int tileId, int offsetX, int offsetZ) {
        // Tile 1 at offsets 640 and 96 gives (1 << 56) | (20 << 28) | 3.
        return ((long) tileId << 56) | ((long) (offsetX / 32) << 28) | (offsetZ / 32);
    }

    // Packs plane and 16x16 patch coordinates into one key.
    private static long cellKey(int tileId, int globalX, int globalZ) {
        // Tile 3205 and 3170 fall in patch 200, 198.
        return ((long) tileId << 40) | ((long) (globalX / TILE_SIZE & 0xFFFFF) << 20)
                | (globalZ / TILE_SIZE & 0xFFFFFF);
    }

    // Packs plane and 20-bit tile coordinates into one key.
    static long shadeKey(int plane, int x, int z) {
        // Plane 1, x 3, z 4 gives 2^40 + 3 x 2^20 + 4; coordinates keep only their low 20 bits, so
        // -1 is stored as 0xFFFFF.
        return ((long) plane << 40) | ((long) (x & 0xFFFFF) << 20) | (z & 0xFFFFF);
    }

    /**
     * Writes the id and three preset values into the floor cell, where computeOverlayDepth later
     * reads them back as tertiaryId, alpha, scaleFactor and mode.
     */
    private static void applyFloorState(FloorInstance instance, int tertiaryId, WaterType preset) {
        instance.tertiaryId = tertiaryId;
        instance.alpha = preset.minHeight;
        instance.scaleFactor = preset.depthScale;
        instance.mode = preset.blurRadius;
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static void applyPresetTintEffect(WaterType preset, int mode, int strength, int texture, int tint) {
        preset.uniformTintMode = mode;
        preset.alphaLevel = strength;
        preset.owner = texture;
        preset.tintColor = tint;
    }

    private static void applyPresetWaveParams(WaterType preset, float height, float shallowDistance) {
        preset.minHeight = height;
        preset.depthScale = shallowDistance;
    }

    private static void applyPresetFlow(WaterType preset, int spread, boolean stairSpread) {
        preset.spreadTiles = spread;
        preset.spreadFlag = stairSpread;
    }

    /**
     * A null or empty spec leaves the preset's default empty array.
     */
    private static void setFlowPoints(WaterType preset, String spec) {
        if (preset == null || spec == null || spec.isEmpty()) return;
        String[] rows = spec.split(";");
        float[][] flow = new float[rows.length][4];
        for (int i = 0; i < rows.length; i++) {
            String[] parts = rows[i].split(",");
            if (parts.length != 4) throw new IllegalArgumentException("invalid XYREN water flow point: " + rows[i]);
            for (int column = 0; column < 4; column++) flow[i][column] = Float.parseFloat(parts[column]);
        }
        preset.flowPoints = flow;
    }

    /**
     * Immutable wave and shore settings from the constructor, plus tint, wave height and spread
     * fields that the owning class sets once in its static block.
     */
    public static final class WaterType {
        /**
         * Shared counter: every construction takes the next index.
         */
        private static int nextIndex;
        public final int index;
        public final boolean tiled;
        public final float waveAmplitude;
        public final float waveLength;
        public final float waveScale;
        public final float strength;
        public final float flowSpeed;
        /**
         * Defaults to maxHeight - 64 floored at 0 (72 gives 8); applyPresetWaveParams overwrites
         * it for every preset.
         */
        public float minHeight;
        public float depthScale = 4f;
        public final boolean bankSmoothing;
        public final float shoreFactor;
        public final float shoreSpread;
        public final float shoreDrop;
        public final float surfaceLevel;
        public final int depthBias;
        /**
         * Neighbourhood radius for computeOverlayDepth (through the floor cell's mode) and
         * averageHeight.
         */
        public final int blurRadius;
        /**
         * Height returned by averageHeight when no sample exists, and one extra term in its
         * average otherwise.
         */
        public final float fallbackHeight;
        public int uniformTintMode = -1;
        public int alphaLevel = 120;
        public int owner = -1;

        public int tintColor = 0x61401F;
        /**
         * Spread half-width used by buildOverlays and rebuildWaterSurfaces; spreadFlag shortens
         * the positive side by one.
         */
        public int spreadTiles;
        public boolean spreadFlag;
        public float[][] flowPoints = new float[0][4];

        /**
         * True only for positive strength outside the five excluded presets; ground depth floors,
         * height blending, shore meshes and the wetness check all depend on it.
         */
        public boolean supportsRipples() {
            return strength > 0f
                    && !(this == WaterConstants.WATER_MARSH || this == WaterConstants.WATER_LAGOON || this == WaterConstants.WATER_SWAMP
                    || this == WaterConstants.WATER_BAY || this == WaterConstants.WATER_SEA);
        }

        /**
         * Parameters land in differently named fields: surfaceAmplitude in waveAmplitude,
         * disturbanceStrength in strength, maxHeight in surfaceLevel, shadeBias in depthBias,
         * visibilityBlurRadius in blurRadius, missingHeight in fallbackHeight.
         */
        public WaterType(boolean usesWaves, float surfaceAmplitude, float wavelength, float wavePrecision,
                         float disturbanceStrength, float animationSpeed, boolean connectsBanks,
                         float mixOffset, float surfaceAmount, float surfaceScale, float maxHeight,
                         int shadeBias, int visibilityBlurRadius, float missingHeight) {
            this.index = nextIndex++;
            this.tiled = usesWaves;
            this.waveAmplitude = surfaceAmplitude;
            this.waveLength = wavelength;
            this.waveScale = wavePrecision;
            this.strength = disturbanceStrength;
            this.flowSpeed = animationSpeed;
            this.bankSmoothing = connectsBanks;
            this.shoreFactor = mixOffset;
            this.shoreSpread = surfaceAmount;
            this.shoreDrop = surfaceScale;
            this.surfaceLevel = maxHeight;
            this.depthBias = shadeBias;
            this.blurRadius = visibilityBlurRadius;
            this.fallbackHeight = missingHeight;
            this.minHeight = Math.max(0f, maxHeight - 64f);
        }
    }

    /**
     * A frame's frozen ripple array and the millisecond time ages are measured from.
     */
    static final class RippleSnapshot {
        final Ripple[] ripplesArray;
        final long snapshotTime;

        RippleSnapshot(Ripple[] ripplesArray, long snapshotTime) {
            this.ripplesArray = ripplesArray;
            this.snapshotTime = snapshotTime;
        }
    }

    /**
     * One ripple: centre in absolute 1/128 units, height value, plane in kind, radius, strength
     * and an optional owner.
     */
    static final class Ripple {
        final long ownerKey;
        final int ownerSlot;
        final float centerX;
        final float heightValue;
        final float centerZ;
        final float radius;
        final float strength;
        final int kind;
        final long startTime;
        final boolean dynamic;

        /**
         * Ownerless ripple: owner 0 and slot -1.
         */
        Ripple(float x, float level, float z, int kind, long startTime, float radius, float strength, boolean dynamic) {
            this(x, level, z, kind, startTime, radius, strength, dynamic, 0L, -1);
        }

        Ripple(float x, float level, float z, int kind, long startTime, float radius, float strength,
               boolean dynamic, long owner, int slot) {
            this.ownerKey = owner;
            this.ownerSlot = slot;
            this.centerX = x;
            this.heightValue = level;
            this.centerZ = z;
            this.kind = kind;
            this.startTime = startTime;
            // Keeps the radius within 8..192: 240 becomes 192, 4 becomes 8.
            this.radius = Math.min(192f, Math.max(8f, radius));
            this.strength = strength;
            this.dynamic = dynamic;
        }
    }

    /**
     * One registered overlay; offsets are in 1/128 tile units and sequence is its registration
     * order.
     */
    private static final class OverlayTile {
        final int tileId;
        final int offsetX;
        final int offsetZ;
        final int waterType;
        final int level;
        final int extraHeight;
        final boolean fullOverlay;
        final long sequence;

        OverlayTile(int tileId, int offsetX, int offsetZ, int waterType,
                    int level, int extraHeight, boolean fullOverlay, long sequence) {
            this.tileId = tileId;
            this.offsetX = offsetX;
            this.offsetZ = offsetZ;
            this.waterType = waterType;
            this.level = level;
            this.extraHeight = extraHeight;
            this.fullOverlay = fullOverlay;
            this.sequence = sequence;
        }
    }

    /**
     * Last ripple anchor of a tracked boat, actor or object: position in 1/128 units, type, last
     * tick seen and last emit time.
     */
    private static final class TrackedPoint {
        int x;
        int z;
        int kind;
        int tick;
        long lastTime;

        TrackedPoint(int x, int z, int kind, long lastTime) {
            this.x = x;
            this.z = z;
            this.kind = kind;
            this.lastTime = lastTime;
        }
    }

    /**
     * Last recorded position, anchor, plane and animation frame of a swimming player; lastTime
     * stays Long.MIN_VALUE until its first splash.
     */
    private static final class PlayerTrack {
        int x;
        int z;
        int anchorX;
        int anchorZ;
        int kind;
        int animation;
        int frame;
        int tick;
        long lastTime = Long.MIN_VALUE;
    }

    /**
     * One 16x16 block of water surface: key is the chunk key, levelA the normalized water id,
     * levelB the overlay level, and cells keeps first-seen order.
     */
    private static final class WaterPatch {
        final long key;
        final int tileId;
        final int originX;
        final int originZ;
        final int levelA;
        final int levelB;
        final WaterType type;
        final LinkedHashSet<CellKey> cells = new LinkedHashSet<>();

        WaterPatch(long key, int waterTile, int originX, int originZ, int tileA, int tileB, WaterType type) {
            this.key = key;
            this.tileId = waterTile;
            this.originX = originX;
            this.originZ = originZ;
            this.levelA = tileA;
            this.levelB = tileB;
            this.type = type;
        }
    }

    /**
     * Cell position inside a patch plus its surface height; equality covers all three so a cell
     * can hold several heights.
     */
    static final class CellKey {
        final int cellX;
        final int cellZ;
        final int cellValue;

        CellKey(int x, int z, int cellValue) {
            this.cellX = x;
            this.cellZ = z;
            this.cellValue = cellValue;
        }

        @Override
        public boolean equals(Object object) {
            if (this == object) return true;
            if (!(object instanceof CellKey)) return false;
            CellKey key = (CellKey) object;
            return cellX == key.cellX && cellZ == key.cellZ && cellValue == key.cellValue;
        }

        @Override
        public int hashCode() {
            // Combines the same three fields that equals compares, so equal keys share a hash.
            return 31 * (31 * cellX + cellZ) + cellValue;
        }
    }
}
