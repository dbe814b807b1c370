/*
 * Keeps one scene's water registry: the water sources added per tile, the water type each resolves
 * to by texture id and world region, and the maps built from them for building and sampling water
 * surfaces. addSource fills a concurrent source map and bumps a revision. applyScene stamps type
 * parameters into terrain cells and marks shorelines. updateView rebuilds the level, shore, tint
 * and clip maps and the WaterSurface objects whenever that revision or the scene origin changes.
 * The sampling methods read those maps through volatile fields. A synchronized part tracks
 * objects, ships and wading players per frame and keeps a bounded ripple list that is snapshotted
 * once per frame and sent as shader uniforms.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntArray;
import com.alrevia.xyren.client.scene.TerrainChunkData;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.net.maritime.WaveField;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.util.ArrayList;
import java.util.Arrays;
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

public final class HeightSampler {
   private static final int MAX_WATER_LOOKUP = 512;
   /**
    * Filled once by the static initializer. Membership decides isWaterTexture, which gates
    * addSource, getWaterType and the shore-distance scan, so an id left out here never produces
    * water anywhere.
    */
   private static final Set<Integer> waterTextureIds = new HashSet<>();
   private static final HeightSampler.WaterType REGION_3158_3160_WATER;
   private static final HeightSampler.WaterType TEXTURE_668_WATER;
   private static final HeightSampler.WaterType TEXTURE_598_WATER;
   private static final HeightSampler.WaterType TEXTURE_651_WATER;
   private static final HeightSampler.WaterType TEXTURE_651_Z6000_WATER;
   private static final HeightSampler.WaterType TEXTURE_61_WATER;
   private static final HeightSampler.WaterType TEXTURE_1096_WATER;
   private static final HeightSampler.WaterType REGION_1740_5275_WATER;
   private static final HeightSampler.WaterType REGION_2830_5885_WATER;
   private static final HeightSampler.WaterType REGION_2049_5630_WATER;
   private static final HeightSampler.WaterType TEXTURE_31_REGION_WATER;
   private static final HeightSampler.WaterType REGION_2367_5050_WATER;
   private static final HeightSampler.WaterType REGION_2733_9528_WATER;
   private static final HeightSampler.WaterType TEXTURE_1096_REGION_WATER;
   private static final HeightSampler.WaterType REGION_3087_3916_WATER;
   private static final HeightSampler.WaterType TEXTURE_174_WATER;
   private static final HeightSampler.WaterType DEFAULT_WATER;
   private static final HeightSampler.WaterType REGION_2942_3310_WATER;
   private static final HeightSampler.WaterType REGION_2985_3375_WATER;
   private static final HeightSampler.WaterType REGION_2828_3439_WATER;
   private static final HeightSampler.WaterType REGION_3580_5060_WATER;
   private static final HeightSampler.WaterType REGION_2432_10110_WATER;
   private static final HeightSampler.WaterType REGION_2888_4425_WATER;
   private static final HeightSampler.WaterType REGION_3080_3382_WATER;
   private static final HeightSampler.WaterType REGION_3250_2754_WATER;
   private static final HeightSampler.WaterType REGION_3350_3200_WATER;
   private static final HeightSampler.WaterType REGION_1707_5227_WATER;
   private static final HeightSampler.WaterType REGION_2785_2935_WATER;
   private static final HeightSampler.WaterType REGION_2760_3006_WATER;
   private static final HeightSampler.WaterType REGION_2875_9339_WATER;
   private static final HeightSampler.WaterType TEXTURE_670_REGION_WATER;
   private static final HeightSampler.WaterType TEXTURE_670_WATER;
   /**
    * Keyed by packSourceKey. putIfAbsent in addSource keeps the first source at a key, so a later
    * source at the same quarter-tile and layer is dropped. It is concurrent so addSource can run
    * while sampling threads iterate the values.
    */
   private final ConcurrentMap<Long, HeightSampler.WaterSource> sources = new ConcurrentHashMap<>();
   /**
    * Keyed by the surface key built in addTileForSource. It is only changed by updateView and the
    * release paths, and unlike the source map it is a plain HashMap.
    */
   private final Map<Long, WaterSurface> surfaces = new HashMap<>();
   /**
    * Incremented for every newly stored source and by clear and resetCaches. Derived data is stale
    * whenever this differs from builtRevision or nearWaterRevision.
    */
   private final AtomicLong sourceRevision = new AtomicLong();
   /**
    * Hands each created source a rising sequence number. sortedSources sorts by it, so every pass
    * over the sources follows insertion order instead of hash order.
    */
   private final AtomicLong sourceOrder = new AtomicLong();
   /**
    * Records the revision the derived maps were built from. Long.MIN_VALUE never equals a live
    * revision, so releaseSurfaces can force the next updateView to rebuild by storing it.
    */
   private long builtRevision = Long.MIN_VALUE;
   private int builtOriginX = Integer.MIN_VALUE;
   private int builtOriginZ = Integer.MIN_VALUE;
   /**
    * The view origin most recently passed to WaterSurface.setOffset. When only this changes,
    * updateView shifts the existing surfaces instead of rebuilding them.
    */
   private int viewOriginX = Integer.MIN_VALUE;
   private int viewOriginZ = Integer.MIN_VALUE;
   /**
    * Scene origin in world tiles, set by applyScene and updateView. Integer.MIN_VALUE means no
    * scene has been applied yet, and getShoreFactor and computeDepth check for it.
    */
   private int originX = Integer.MIN_VALUE;
   private int originZ = Integer.MIN_VALUE;
   /**
    * Tile key to distance from non-water, built by buildTileDepthLevels. The field is always given
    * a whole new map, so a reader on another thread sees either the old map or the new one, never
    * one half-built.
    */
   private volatile Map<Long, Integer> shoreDistances = Collections.emptyMap();
   /**
    * Memo for hasWaterNear. It is valid only while the revision and the position it was computed
    * for both still match.
    */
   private volatile boolean nearWaterCached;
   private volatile long nearWaterRevision = Long.MIN_VALUE;
   private volatile int nearWaterX = Integer.MIN_VALUE;
   private volatile int nearWaterZ = Integer.MIN_VALUE;
   public static final int MAX_RIPPLES = 16;
   private static final long RIPPLE_TTL_MS = 2000L;
   /**
    * Keyed by object identity, so two equal but distinct keys are tracked separately. It holds at
    * most 2048 entries.
    */
   private final IdentityHashMap<Object, HeightSampler.TrackedObject> trackedObjects = new IdentityHashMap<>();
   /**
    * Keyed by the int ids from recordSnapshot: ship ids, shifted vessel ids and negated order ids.
    * It holds at most 72 entries.
    */
   private final Map<Integer, HeightSampler.TrackedObject> trackedSnapshots = new HashMap<>();
   private final IdentityHashMap<Player, HeightSampler.TrackedPlayer> trackedPlayers = new IdentityHashMap<>();
   /**
    * Splash key to the time of the last accepted splash in milliseconds, used by tryAcquireSplash
    * to space splashes 750 ms apart.
    */
   private final Map<Long, Long> splashTimes = new HashMap<>();
   /**
    * Oldest first. addRipple removes index 0 once 16 are held, so the list never grows past
    * MAX_RIPPLES.
    */
   private final ArrayList<HeightSampler.Ripple> ripples = new ArrayList<>(16);
   /**
    * Tile key to the delay values collected in updateView. blendLevel and averageLevel average
    * them as surface levels, and an empty map makes findWaterType report no water.
    */
   private volatile Map<Long, int[]> sourceLevels = Collections.emptyMap();
   private volatile Map<Long, Integer> shoreLevels = Collections.emptyMap();
   private volatile Map<Long, float[]> surfaceTriangles = Collections.emptyMap();
   /**
    * Memo of sampled surface heights per quarter-tile point. The length must stay a power of two
    * because slots are found by masking with length - 1. A key of 0 marks an empty slot, and real
    * keys are never 0.
    */
   private final long[] surfaceCacheKeys = new long[256];
   private final float[] surfaceCacheValues = new float[this.surfaceCacheKeys.length];
   /**
    * The cache holds only for this frame and this sourceLevels map. sampleMaxSurface wipes it when
    * either one changes.
    */
   private int surfaceCacheFrame = Integer.MIN_VALUE;
   private Map<Long, int[]> surfaceCacheLevels;
   /**
    * Integer.MIN_VALUE means no frame has started since the last clear. The tracking methods then
    * refuse to record anything.
    */
   private int currentFrame = Integer.MIN_VALUE;
   private long currentTime;
   private boolean disabled;
   private int snapshotFrame = Integer.MIN_VALUE;
   /**
    * Rebuilt at most once per frame by getRippleSnapshot, so every shader pass in a frame sees the
    * same ripple array and timestamp.
    */
   private HeightSampler.RippleSnapshot snapshot = new HeightSampler.RippleSnapshot(new HeightSampler.Ripple[0], 0L);
   private static final int MAX_SOURCES = 8;
   private static final HeightSampler.WaterKey[] NO_KEYS = new HeightSampler.WaterKey[0];
   /**
    * Keys gathered for the next commit. addPendingKey stops accepting keys at eight.
    */
   private final ArrayList<HeightSampler.WaterKey> pendingKeys = new ArrayList<>(8);
   /**
    * Replaced as a whole array and never changed in place, so getActiveKeys can hand it out
    * without a lock.
    */
   private volatile HeightSampler.WaterKey[] activeKeys = NO_KEYS;
   private static final int TILE_UNITS = 128;
   private static long scannedOverlayTiles;
   private static long waterTexMatches;
   private static int lastWaterTex = -1;
   /**
    * Overlay scan statistics are gathered on non-mobile platforms, or on mobile when the
    * xyren.deepFrameTrace system property is true.
    */
   private static final boolean TRACE_ENABLED = !RenderSettings.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
   /**
    * Shape and texture pair packed into one int, mapped to how many scanned tiles had that pair.
    */
   private static final Map<Integer, Integer> overlayTexCounts = new ConcurrentHashMap<>();

   static {
      // Texture ids that count as water.
      for (int textureId : new int[]{669, 651, 174, 61, 31, 1096, 1, 24, 25, 137, 138, 336, 598, 638, 639, 650, 668, 670,
            671, 701, 763, 781, 782, 786, 895, 896, 1499, 1500, 1501, 1502, 1503}) {
         waterTextureIds.add(textureId);
      }

      // Creation order fixes each type's id.
      REGION_3158_3160_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -16, 1, 150.0F);
      TEXTURE_668_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -5, 1, 150.0F);
      TEXTURE_598_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -2, 1, 0.0F);
      TEXTURE_651_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, -16, 1, 150.0F);
      TEXTURE_651_Z6000_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.3F, 0.02F, 1.0F, false, 0.0F, 0.0F, -0.1F, 72.0F, 24, 1, 150.0F);
      TEXTURE_61_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 94.0F, 30, 1, 64.0F);
      TEXTURE_1096_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, 10, 0, 64.0F);
      REGION_1740_5275_WATER = new HeightSampler.WaterType(true, 1.6F, 12.8F, 0.0F, -1.0F, 1.3F, false, 1.0F, 0.05F, 0.015F, 64.0F, -84, 1, 0.0F);
      REGION_2830_5885_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, 0, 0, 64.0F);
      REGION_2049_5630_WATER = new HeightSampler.WaterType(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.22500001F, true, 0.0F, 0.15F, 0.0F, 94.0F, 15, 1, 64.0F);
      TEXTURE_31_REGION_WATER = new HeightSampler.WaterType(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 164.0F, 0, 1, 800.0F);
      REGION_2367_5050_WATER = new HeightSampler.WaterType(true, 0.0F, 128.0F, 0.0F, -1.0F, 0.3F, true, 0.0F, 0.15F, 0.0F, 84.0F, 15, 1, 64.0F);
      REGION_2733_9528_WATER = new HeightSampler.WaterType(true, 19.2F, 128.0F, 0.0F, -1.0F, 0.625F, false, 0.0F, 0.15F, 0.0F, 64.0F, -300, 0, 64.0F);
      TEXTURE_1096_REGION_WATER = new HeightSampler.WaterType(true, 3.2F, 25.6F, 0.0F, -1.0F, 1.3F, false, 1.0F, 0.1F, 0.0F, 64.0F, 0, 0, 64.0F);
      REGION_3087_3916_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.0F, -1.0F, 1.3F, false, 0.0F, 0.15F, 0.0F, 64.0F, -70, 0, 64.0F);
      TEXTURE_174_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 40, 1, 32.0F);
      DEFAULT_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 94.0F, 0, 1, 64.0F);
      REGION_2942_3310_WATER = new HeightSampler.WaterType(true, 16.0F, 256.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 94.0F, -30, 2, 64.0F);
      REGION_2985_3375_WATER = new HeightSampler.WaterType(false, 3.2F, 51.2F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.1F, 0.1F, 94.0F, -4, 1, 512.0F);
      REGION_2828_3439_WATER = new HeightSampler.WaterType(false, 0.0F, 51.2F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.1F, 0.1F, 64.0F, -16, 1, 0.0F);
      REGION_3580_5060_WATER = new HeightSampler.WaterType(true, 16.0F, 256.0F, 0.5F, 0.015F, 0.8F, false, 0.0F, 0.0F, -0.25F, 94.0F, 0, 1, 256.0F);
      REGION_2432_10110_WATER = new HeightSampler.WaterType(true, 4.8F, 38.4F, 0.5F, 0.01F, 1.0F, false, 0.0F, -0.075F, 0.0F, 65.0F, -30, 1, 64.0F);
      REGION_2888_4425_WATER = new HeightSampler.WaterType(true, 4.8F, 38.4F, 0.5F, 0.01F, 1.0F, false, 0.0F, -0.075F, 0.0F, 94.0F, 40, 1, 64.0F);
      REGION_3080_3382_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
      REGION_3250_2754_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
      REGION_3350_3200_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
      REGION_1707_5227_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 0, 1, 64.0F);
      REGION_2785_2935_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 114.0F, 10, 1, 64.0F);
      REGION_2760_3006_WATER = new HeightSampler.WaterType(true, 16.0F, 128.0F, 0.5F, 0.01F, 1.0F, false, 1.0F, 0.5F, -0.25F, 94.0F, 12, 1, 128.0F);
      REGION_2875_9339_WATER = new HeightSampler.WaterType(true, 16.0F, 256.0F, 0.5F, 0.01F, 1.0F, false, 0.0F, 0.0F, -0.25F, 84.0F, 0, 1, 64.0F);
      TEXTURE_670_REGION_WATER = new HeightSampler.WaterType(true, 3.2F, 25.6F, 0.5F, 0.01F, 1.5F, false, 0.0F, 0.0F, -0.25F, 114.0F, -89, 1, 64.0F);
      TEXTURE_670_WATER = new HeightSampler.WaterType(true, 6.4F, 51.2F, 0.5F, 0.01F, 1.5F, false, 0.0F, 0.0F, -0.25F, 94.0F, 4, 1, 64.0F);
      // setTypeParams stores its four values, in order, into tintIndex, alphaValue, edgeTexture
      // and tintColor.
      setTypeParams(REGION_3158_3160_WATER, -1, 140, 519, 5985322);
      setTypeParams(TEXTURE_668_WATER, -1, 140, 519, 5985322);
      setTypeParams(TEXTURE_598_WATER, -1, 255, 613, 11774351);
      setTypeParams(TEXTURE_651_WATER, -1, 140, 519, 5985322);
      setTypeParams(TEXTURE_651_Z6000_WATER, -1, 140, 626, 4802114);
      setTypeParams(TEXTURE_61_WATER, 16777215, 255, 400, 3024928);
      setTypeParams(TEXTURE_1096_WATER, 16777215, 255, 400, 3024928);
      setTypeParams(REGION_1740_5275_WATER, 16777215, 512, 400, 3024928);
      setTypeParams(REGION_2830_5885_WATER, 16777215, 255, 400, 3024928);
      setTypeParams(REGION_2049_5630_WATER, -1, 255, 400, 3024928);
      setTypeParams(TEXTURE_31_REGION_WATER, 16777215, 255, 1389, 3024928);
      setTypeParams(REGION_2367_5050_WATER, -1, 255, 400, 3024928);
      setTypeParams(REGION_2733_9528_WATER, 12804865, 255, 99, 3024928);
      setTypeParams(TEXTURE_1096_REGION_WATER, 16777215, 255, 400, 3024928);
      setTypeParams(REGION_3087_3916_WATER, 16777215, 255, 400, 3024928);
      setTypeParams(TEXTURE_174_WATER, -1, 100, 524, 12895949);
      setTypeParams(DEFAULT_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_2942_3310_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_2985_3375_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_2828_3439_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_3580_5060_WATER, -1, 140, 512, 4734248);
      setTypeParams(REGION_2432_10110_WATER, -1, 250, 626, 4143674);
      setTypeParams(REGION_2888_4425_WATER, -1, 220, 626, 4143674);
      setTypeParams(REGION_3080_3382_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_3250_2754_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_3350_3200_WATER, -1, 120, 512, 6373407);
      setTypeParams(REGION_1707_5227_WATER, -1, 170, 400, 3619124);
      setTypeParams(REGION_2785_2935_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_2760_3006_WATER, -1, 100, 512, 6373407);
      setTypeParams(REGION_2875_9339_WATER, -1, 100, 512, 6373407);
      setTypeParams(TEXTURE_670_REGION_WATER, 7869959, 255, 400, 5525045);
      setTypeParams(TEXTURE_670_WATER, 7869959, 255, 400, 5525045);
      // setTypeScale replaces the baseLevel the constructor derived from surfaceHeight, then sets
      // flowScale. applyTypeToCell later copies these into a cell's waterDepth and depthFalloff,
      // which feed computeDepth.
      setTypeScale(REGION_3158_3160_WATER, 8.0F, 4.0F);
      setTypeScale(TEXTURE_668_WATER, 8.0F, 8.0F);
      setTypeScale(TEXTURE_598_WATER, 8.0F, 5.0F);
      setTypeScale(TEXTURE_651_WATER, 8.0F, 4.0F);
      setTypeScale(TEXTURE_651_Z6000_WATER, 8.0F, 8.0F);
      setTypeScale(TEXTURE_61_WATER, 30.0F, 4.0F);
      setTypeScale(TEXTURE_1096_WATER, 0.0F, 4.0F);
      setTypeScale(REGION_1740_5275_WATER, 0.0F, 5.0F);
      setTypeScale(REGION_2830_5885_WATER, 0.0F, 4.0F);
      setTypeScale(REGION_2049_5630_WATER, 30.0F, 4.0F);
      setTypeScale(TEXTURE_31_REGION_WATER, 100.0F, 4.0F);
      setTypeScale(REGION_2367_5050_WATER, 20.0F, 4.0F);
      setTypeScale(REGION_2733_9528_WATER, 0.0F, 4.0F);
      setTypeScale(TEXTURE_1096_REGION_WATER, 0.0F, 4.0F);
      setTypeScale(REGION_3087_3916_WATER, 0.0F, 4.0F);
      setTypeScale(TEXTURE_174_WATER, 30.0F, 4.0F);
      setTypeScale(DEFAULT_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_2942_3310_WATER, 30.0F, 32.0F);
      setTypeScale(REGION_2985_3375_WATER, 30.0F, 6.0F);
      setTypeScale(REGION_2828_3439_WATER, 0.0F, 5.0F);
      setTypeScale(REGION_3580_5060_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_2432_10110_WATER, 1.0F, 5.0F);
      setTypeScale(REGION_2888_4425_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_3080_3382_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_3250_2754_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_3350_3200_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_1707_5227_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_2785_2935_WATER, 50.0F, 5.0F);
      setTypeScale(REGION_2760_3006_WATER, 30.0F, 5.0F);
      setTypeScale(REGION_2875_9339_WATER, 20.0F, 5.0F);
      setTypeScale(TEXTURE_670_REGION_WATER, 50.0F, 5.0F);
      setTypeScale(TEXTURE_670_WATER, 30.0F, 5.0F);
      // setTypeFlag sets spreadCells, then spreadInner. applyScene and updateView clamp
      // spreadCells to 0..16, so -1 behaves as 0 (only the source cell) and 16 gives the widest
      // square.
      setTypeFlag(REGION_3158_3160_WATER, 1, true);
      setTypeFlag(TEXTURE_668_WATER, 1, true);
      setTypeFlag(TEXTURE_598_WATER, 2, true);
      setTypeFlag(TEXTURE_651_WATER, 1, true);
      setTypeFlag(TEXTURE_651_Z6000_WATER, 2, true);
      setTypeFlag(TEXTURE_61_WATER, 0, false);
      setTypeFlag(TEXTURE_1096_WATER, 0, false);
      setTypeFlag(REGION_1740_5275_WATER, 0, false);
      setTypeFlag(REGION_2830_5885_WATER, 0, false);
      setTypeFlag(REGION_2049_5630_WATER, 1, false);
      setTypeFlag(TEXTURE_31_REGION_WATER, 1, true);
      setTypeFlag(REGION_2367_5050_WATER, 0, false);
      setTypeFlag(REGION_2733_9528_WATER, 3, false);
      setTypeFlag(TEXTURE_1096_REGION_WATER, 0, false);
      setTypeFlag(REGION_3087_3916_WATER, 4, false);
      setTypeFlag(TEXTURE_174_WATER, 1, true);
      setTypeFlag(DEFAULT_WATER, 2, false);
      setTypeFlag(REGION_2942_3310_WATER, 1, false);
      setTypeFlag(REGION_2985_3375_WATER, 1, true);
      setTypeFlag(REGION_2828_3439_WATER, -1, true);
      setTypeFlag(REGION_3580_5060_WATER, 1, true);
      setTypeFlag(REGION_2432_10110_WATER, 2, false);
      setTypeFlag(REGION_2888_4425_WATER, 2, false);
      setTypeFlag(REGION_3080_3382_WATER, 2, false);
      setTypeFlag(REGION_3250_2754_WATER, 2, false);
      setTypeFlag(REGION_3350_3200_WATER, 2, false);
      setTypeFlag(REGION_1707_5227_WATER, 2, false);
      setTypeFlag(REGION_2785_2935_WATER, 2, false);
      setTypeFlag(REGION_2760_3006_WATER, 0, true);
      setTypeFlag(REGION_2875_9339_WATER, 2, false);
      setTypeFlag(TEXTURE_670_REGION_WATER, 16, false);
      setTypeFlag(TEXTURE_670_WATER, 2, true);
      // Each point is four comma-separated numbers, and points are separated by semicolons. These
      // strings are parsed at class load, so a malformed entry throws from the initializer and the
      // class fails to load.
      parseFlowPoints(TEXTURE_174_WATER, "2877,5347,1,-1;2893,5338,1,-1;2905,5324,0,-1;2904,5312,0,-1;2908,5303,1,-1;2913,5302,1,0;2920,5302,1,0;2928,5302,1,0;2933,5300,1,-1;2937,5293,0,-1;2935,5287,-1,-1;2932,5284,0,-1;2927,5280,-1,0;2923,5278,0,-1;2922,5269,0,-1;2917,5264,-1,-1");
      parseFlowPoints(TEXTURE_1096_REGION_WATER, "3364,3932,-1,-1;3364,3939,-1,1;3370,3939,1,1;3370,3932,1,-1");
      parseFlowPoints(REGION_1707_5227_WATER, "1766,5371,-1,-1;1759,5371,1,-1;1762,5367,0,-1;1762,5364,-1,0;1760,5364,-1,0;1758,5363,-1,0;1755,5363,-1,-1;1751,5359,-1,-1;1748,5356,-1,-1;1745,5354,-1,-1;1743,5352,0,-1;1743,5348,1,0;1748,5347,1,0;1750,5346,1,0;1751,5346,1,0;1752,5346,1,0;1753,5346,1,0;1749,5352,0,-1");
      parseFlowPoints(REGION_1740_5275_WATER, "1751,5281,0,0.5;1752,5283,1,0;1754,5284,0,1;1753,5289,1,0;1752,5281,0,0.5;1751,5283,-1,0;1748,5284,0,1;1749,5289,-1,0");
      parseFlowPoints(REGION_2785_2935_WATER, "2912,2951,1,1;2916,2960,0,1;2913,2967,0.5,1;2914,2970,0,1;2913,2973,-1,1;2912,2976,0,1;2913,2978,0.5,1;2914,2981,0,1;2914,2985,0,1;2912,2988,-1,1;2909,2991,0,1;2909,2995,1,1;2911,2998,0,1;2912,3003,0,1;2912,3009,1,1;2917,3007,1.125,0;2926,3009,-1,1;2918,3014,0,1;2918,3020,0,1;2916,3028,-1,1;2913,3030,-1,0;2909,3032,0,1;2910,3036,1,1;2911,3040,0,1;2908,3050,0,1;2908,3057,-1,1;2905,3059,0,1;2905,3063,1,1;2907,3066,0,1;2907,3071,0,1;2907,3075,-1,1;2905,3078,0,1;2903,3082,-0.125,1;2901,3085,-1,0;2894,3085,-1,0;2889,3087,-1,0.5;2888,3090,0,1;2889,3095,1,1;2893,3099,1,1;2896,3102,-0.125,1;2895,3105,-0.5,1;2894,3109,-0.5,1;2893,3113,-0.5,1;2919,2951,1,-1;2924,2949,1,0;2932,2949,1,0;2937,2950,1,0.5;2940,2951,1,0;2943,2949,1,-1;2947,2948,1,0;2909,2954,-1,0;2905,2959,0,1;2904,2964,0,1;2903,2967,-1,1;2901,2969,1,0;2898,2970,-1,1;2897,2973,-1,0;2895,2974,-1,1;2891,2974,-1,0;2884,2974,-1,0;2877,2974,-1,0.125;2870,2975,-1,0;2866,2974,-1,-0.125;2863,2974,-1,0;2859,2974,-1,0.125;2855,2975,-1,0;2851,2974,-1,0;2847,2973,-1,-0.125;2842,2972,-1,0;2836,2972,-1,0;2832,2973,-1,0;2828,2972,-1,-0.5;2824,2971,-1,0;2820,2971,-1,0.25;2816,2970,-1,-0.25;2810,2968,-1,-0.25;2805,2966,-1,0;2799,2965,-1,-0.25;2793,2963,-1,0;2788,2963,-1,-0.25");
      parseFlowPoints(REGION_3080_3382_WATER, "3108,3554,0,-1;3112,3548,1,-1;3121,3535,1,-1;3127,3523,1,0;3131,3520,0,-1;3131,3513,-1,-1;3129,3510,0,-1;3126,3501,-1,-1;3119,3493,-1,-0.125;3110,3490,-1,-1;3107,3484,-1,-1;3104,3480,-0.2,-1;3103,3475,-0.1,-1;3102,3470,0,-1;3102,3465,0,-1;3102,3459,0,-1;3102,3454,0,-1;3102,3448,0,-1;3109,3437,1,-0.125;3111,3435,0,-1;3108,3428,-1,-0.125;3105,3423,0,-1;3106,3416,1,-1;3108,3412,0,-1;3110,3406,1,-1;3110,3401,0,-1;3114,3396,1,-1;3121,3389,1,0;3137,3388,1,0;3147,3380,0,-1;3150,3367,0,-1;3154,3354,1,-1;3161,3351,1,0;3172,3350,1,0;3181,3348,1,-1;3191,3343,1,-1;3206,3331,0,-1;3204,3337,1,-1;3208,3324,1,-1;3215,3317,0,-1;3216,3310,0,-1;3216,3305,0,-1;3216,3300,0,-1;3216,3296,0,-1;3219,3285,1,-1;3230,3273,1,-1;3235,3267,0,-1;3235,3261,0,-1;3236,3257,0,-1;3236,3251,0,-1;3237,3243,0,-1;3239,3235,1,-1;3249,3220,1,0;3253,3219,1,-1;3259,3213,0,-1;3260,3207,0,-1;3259,3194,0,-1;3258,3189,-1,-1;3254,3184,-1,-1;3252,3180,0,-1;3252,3175,0,-1;3252,3170,0,-1;3252,3165,0,-1;3252,3160,0,-1;3252,3155,0,-1");
      parseFlowPoints(REGION_2760_3006_WATER, "2804,3017,-1,0;2795,3017,-1,0;2790,3017,-1,0.5;2783,3020,-1,1;2776,3026,-1,1;2771,3030,-1,1;2767,3031,-1,0");
      parseFlowPoints(REGION_3250_2754_WATER, "3369,3129,0,-1;3366,3126,1,-1;3360,3122,1,-1;3356,3118,0,-1;3354,3110,-1,-1;3348,3104,0,-1;3349,3099,1,-1;3354,3095,1,-1;3363,3091,1,-0.5;3369,3088,1,-0.5;3372,3082,0,-1;3372,3076,-0.5,-0.5;3367,3070,-0.5,-0.5;3370,3064,0,-1;3371,3058,0.25,-1;3375,3052,0.5,-1;3378,3046,0.25,-1;3383,3039,0,-1;3383,3035,0,-1;3378,3028,-1,-1;3373,3024,-1,-0.75;3367,3021,-0.5,-0.5;3365,3017,0,-0.75;3367,3013,0.5,-1;3370,3008,1,-1;3375,3000,1,-1;3387,2999,-1,-1;3381,2991,1,-1;3386,2985,0,-1;3385,2978,0,-1;3385,2971,-0.25,-1;3383,2965,0,-1;3380,2960,-1,-1;3372,2954,-1,-1;3366,2950,-1,-1;3362,2946,0,-1;3360,2939,-1,-1;3355,2933,-1,-1;3357,2921,-1,1;3349,2927,-1,0;3343,2926,-1,0.25;3336,2925,-1,-0.5;3331,2921,-1,0;3322,2919,-1,-0.1;3312,2919,-1,0;3307,2921,-1,-0.1;3299,2917,-1,-0.25;3295,2915,-1,-1;3291,2909,-1,-1;3288,2902,-1,0;3279,2900,-1,0;3271,2898,-1,-1;3269,2892,0,-1;3266,2885,-1,-1;3262,2877,0,-1;3264,2870,0,-1;3264,2862,0,-1;3264,2854,0,-1;3279,2856,0,-1;3280,2856,0,-1;3282,2848,0,-1;3283,2848,0,-1;3265,2843,0,-1;3265,2835,0,-1;3265,2826,0,-1;3265,2820,0.5,-1;3268,2816,0.25,-1;3269,2807,0,-1;3269,2798,0,-1;3273,2792,0.5,-1;3274,2784,0,-1;3273,2778,-0.25,-1;3271,2770,0,-1;3271,2761,0,-1;3273,2754,0,-1");
      parseFlowPoints(REGION_3350_3200_WATER, "3422,3488,1,0;3426,3487,1,-1;3428,34847,0.75,-1;3430,3480,0.5,-1;3431,3476,0,-1;3430,3473,-0.5,-1;3425,3469,-1,-1;3421,3465,-1,-1;3416,3462,-1,-1;3413,3459,-0.5,-1;3412,3455,0,-1;3410,3451,-1,-1;3406,3449,-1,0;3403,3447,-1,-1;3403,3445,0,-1;3404,3439,0.5,-1;3405,3434,0,-1;3405,3433,-0.5,-1;3402,3425,0,-1;3402,3422,0.5,-1;3404,3419,0,-1;3405,3412,-0.5,-1;3402,3407,0,-1;3402,3403,0,-1;3402,3397,0.5,-1;3402,3394,0.25,-1;3399,3387,0,-1;3403,3382,-1,-1;3387,3380,1,-1;3377,3370,1,-1;3388,3368,0,-1;3394,3368,0,-1;3359,3363,1,-1;3364,3357,1,-0.5;3370,3353,1,-1;3389,3360,0,-1;3394,3360,0,-1;3384,3360,0,-1;3389,3352,0,-1;3394,3352,0,-1;3384,3352,0,-1;3389,3344,1,-1;3394,3344,0,-1;3384,3344,0,-1;3384,3336,0.5,-1;3389,3336,1,-1;3394,3336,0.5,-1;3399,3336,0.5,0.5;3404,3336,0.5,1;3409,3336,0.5,0.5;3414,3336,0.5,-1;3394,3328,1,-1;3399,3328,1,-1;3404,3328,1,-1;3409,3328,1,-1;3414,3328,1,-1;3419,3328,1,-1;3399,3320,1,-1;3404,3320,1,-1;3409,3320,1,-1;3414,3320,1,-1;3419,3320,1,-1;3416,3315,0,-1;3417,3310,0,-1;3417,3304,-0.25,-1;3416,3299,-0.25,-1;3416,3296,-0.5,-1;3414,3289,0,-1;3414,3283,0,-1;3414,3280,0.25,-1;3416,3277,0.5,-1;3419,3274,0,-1;3419,3271,0.25,-1;3421,3265,0,-1;3422,3259,0,-1;3421,3253,0,-1;3422,3247,0,-1;3422,3242,0,-1;3423,3236,0,-1;3422,3231,0,-1;3421,3225,0,-1;3423,3217,0,-1;3422,3212,0.25,-1;3423,3208,0.25,-1");
   }

   /**
    * Same limit as MAX_WATER_LOOKUP, written as a literal.
    */
   public static int getMaxTiles() {
      return 512;
   }

   /**
    * Reads the global Client.scene. It answers false when there is no scene, no registry, or no
    * registered sources.
    */
   public static boolean isLocalPlayerNearWater() {
      return isWaterNearScene(Client.scene);
   }

   /**
    * Passes the scene origin as the position, so the cached answer only changes when that origin
    * or the source revision changes.
    */
   private static boolean isWaterNearScene(ObjectGrid scene) {
      return scene != null && scene.getWaterRegistry() != null && !scene.getWaterRegistry().sources.isEmpty()
         ? scene.getWaterRegistry().hasWaterNear(scene.getOriginX(), scene.getOriginZ())
         : false;
   }

   /**
    * Returns true when any layer-0 source resolves to a type with a surface. The result is cached
    * against the source revision and both coordinates, so repeated calls with the same origin skip
    * the loop until a new source arrives.
    */
   private boolean hasWaterNear(int playerX, int playerZ) {
      long version = this.sourceRevision.get();
      if (version == this.nearWaterRevision && playerX == this.nearWaterX && playerZ == this.nearWaterZ) {
         return this.nearWaterCached;
      } else {
         boolean near = false;

         for (HeightSampler.WaterSource src : this.sources.values()) {
            if (src.layer == 0) {
               // Offsets are in 128-unit steps per tile, so shifting right by 7 gives tiles. An
               // offset of 640 becomes tile 5, added to the given position to get a world tile.
               int wx = playerX + (src.offsetX >> 7);
               int wz = playerZ + (src.offsetZ >> 7);
               HeightSampler.WaterType type = this.getWaterType(wx, wz, src.typeId);
               if (type != null && type.isWaterSurface()) {
                  near = true;
                  break;
               }
            }
         }

         this.nearWaterCached = near;
         this.nearWaterRevision = version;
         this.nearWaterX = playerX;
         this.nearWaterZ = playerZ;
         return near;
      }
   }

   /**
    * Depth is 0 whenever Client.waterQuality is 0 or less. Callers that need depth regardless of
    * detail use sampleCellDepth.
    */
   public static float sampleWaterDepth(ObjectGrid scene, int mode, int tileX, int tileZ) {
      return Client.waterQuality <= 0 ? 0.0F : sampleCellDepth(scene, mode, tileX, tileZ);
   }

   /**
    * Out-of-range layers, or a scene without tiles, give 0. Otherwise the call forwards the layer
    * grid with this scene's registry, and the layer, x and z go in the provider, mode and tileX
    * slots of computeDepth.
    */
   public static float sampleCellDepth(ObjectGrid scene, int mode, int tileX, int tileZ) {
      return scene != null && scene.tiles != null && mode >= 0 && mode < scene.tiles.length
         ? computeDepth(scene.tiles[mode], scene.getWaterRegistry(), mode, tileX, tileZ)
         : 0.0F;
   }

   /**
    * Detail-gated entry for callers that already hold the cell grid and the sampler. It passes its
    * arguments straight through.
    */
   static float sampleDepth(FloorInstance[][] cells, HeightSampler sampler, int provider, int mode, int tileX) {
      return Client.waterQuality <= 0 ? 0.0F : computeDepth(cells, sampler, provider, mode, tileX);
   }

   /**
    * Here provider carries the layer, mode the scene-local tile x and tileX the tile z. A missing
    * cell or a non-water cell gives 0. Otherwise the cell's waterDepth is scaled by how many
    * neighbours within depthRadius also have sources.
    */
   private static float computeDepth(FloorInstance[][] cells, HeightSampler sampler, int provider, int mode, int tileX) {
      FloorInstance cell = getCellAt(cells, mode, tileX);
      if (cell == null) {
         return 0.0F;
      } else {
         if (sampler != null && provider == 0 && cell.overlayId <= 0) {
            // Only layer-0 cells without an overlay texture inside this fixed world box reach the
            // constant 42, and they do so before any water test.
            int worldSampleX = sampler.originX + mode;
            int worldSampleZ = sampler.originZ + tileX;
            if (worldSampleX >= 2909 && worldSampleX <= 2916 && worldSampleZ >= 3003 && worldSampleZ <= 3004) {
               return 42.0F;
            }
         }

         // Shoreline cells are excluded here, so markShores must have run for this rule to apply.
         // A cell with no water texture is also skipped.
         if (cell.tertiaryId > 0 && !cell.animated) {
            float footprint = cell.alpha;
            if (footprint <= 0.0F) {
               return 0.0F;
            } else {
               int radius = cell.mode;
               if (radius <= 0) {
                  return footprint;
               } else {
                  float coverage = 0.0F;
                  float samples = 0.0F;

                  // Each neighbour adds falloff / radius if it has a source and subtracts it
                  // otherwise. For radius 1 and depthFalloff 5: centre 1, edges 5, diagonals
                  // 5/1.414 = 3.54. When all 9 have sources, the sum is 35.14, then 3.9 after
                  // dividing by 9.
                  for (int dx = -radius; dx <= radius; dx++) {
                     for (int dz = -radius; dz <= radius; dz++) {
                        float falloff = dx == 0 && dz == 0 ? 1.0F : cell.scaleFactor / (float)Math.sqrt(dx * dx + dz * dz);
                        coverage += sourceExists(sampler, provider, mode + dx, tileX + dz) ? falloff / radius : -(falloff / radius);
                        samples++;
                     }
                  }

                  if (samples <= 0.0F) {
                     return 0.0F;
                  } else {
                     // Dividing by the sample count makes the value an average. Where missing
                     // neighbours outweigh present ones, the result is floored at 0, so depth
                     // can't go negative.
                     coverage /= samples;
                     if (coverage < 0.0F) {
                        coverage = 0.0F;
                     }

                     // With coverage 3.9 and waterDepth 30, depth is 117.2. The clamp caps it at 8
                     // × waterDepth, so 240 in that case.
                     float depth = clamp(coverage * footprint, 0.0F, footprint * 8.0F);
                     // On layer 0, a cell whose own tile has a surface-type source gets a floor
                     // that grows with shore distance. A factor of 1 (8+ tiles out, or an unknown
                     // tile) gives 259.2, and 0.5 gives 145.6.
                     if (sampler != null && provider == 0 && sampler.originX != Integer.MIN_VALUE && sourceExists(sampler, provider, mode, tileX)) {
                        HeightSampler.WaterType type = sampler.getWaterType(sampler.originX + mode, sampler.originZ + tileX, cell.tertiaryId);
                        if (type != null && type.isWaterSurface()) {
                           float shoreFactor = sampler.getShoreFactor(provider, mode, tileX);
                           return Math.max(depth, 32.0F + 227.2F * shoreFactor);
                        } else {
                           return depth;
                        }
                     } else {
                        return depth;
                     }
                  }
               }
            }
         } else {
            return 0.0F;
         }
      }
   }

   /**
    * The parameter names don't match the fields they set. Each value goes to the field named on
    * its line.
    */
   private static void setTypeParams(HeightSampler.WaterType type, int alphaValue, int frameIndex, int decalStride, int tintColor) {
      type.tintIndex = alphaValue;
      type.alphaValue = frameIndex;
      type.edgeTexture = decalStride;
      type.tintColor = tintColor;
   }

   private static void setTypeScale(HeightSampler.WaterType type, float baseLevel, float flowScale) {
      type.baseLevel = baseLevel;
      type.flowScale = flowScale;
   }

   private static void setTypeFlag(HeightSampler.WaterType type, int tintColor, boolean alphaValue) {
      type.spreadCells = tintColor;
      type.spreadInner = alphaValue;
   }

   /**
    * Null, empty or missing input leaves the type's existing points untouched. Otherwise the whole
    * array is replaced. A non-numeric field throws NumberFormatException from Float.parseFloat.
    */
   private static void parseFlowPoints(HeightSampler.WaterType type, String data) {
      if (type != null && data != null && !data.isEmpty()) {
         String[] entries = data.split(";");
         float[][] parsed = new float[entries.length][4];

         for (int i = 0; i < entries.length; i++) {
            String[] parts = entries[i].split(",");
            if (parts.length != 4) {
               throw new IllegalArgumentException("invalid XYREN water flow point: " + entries[i]);
            }

            for (int j = 0; j < 4; j++) {
               parsed[i][j] = Float.parseFloat(parts[j]);
            }
         }

         type.flowPoints = parsed;
      }
   }

   public synchronized void addPendingKey(int x, int z, int mode) {
      // Silently ignores keys while disabled or once eight are pending, so a ninth key in one
      // cycle is lost.
      if (!this.disabled && this.pendingKeys.size() != 8) {
         for (int i = 0; i < this.pendingKeys.size(); i++) {
            if (this.pendingKeys.get(i).matches(x, z, mode)) {
               return;
            }
         }

         // Reuses the same WaterKey instance when the key is already active. commitPendingKeys
         // compares by identity, so an unchanged set is detected without building new objects.
         for (HeightSampler.WaterKey key : this.activeKeys) {
            if (key.matches(x, z, mode)) {
               this.pendingKeys.add(key);
               return;
            }
         }

         this.pendingKeys.add(new HeightSampler.WaterKey(x, z, mode));
      }
   }

   /**
    * Publishes the pending keys as the new active array only when their count or any element
    * differs by identity. The same array is kept otherwise, so holders of the old array still see
    * a current result. The pending list is always emptied.
    */
   public synchronized void commitPendingKeys() {
      int len = this.pendingKeys.size();
      boolean changed = len != this.activeKeys.length;

      for (int i = 0; !changed && i < len; i++) {
         if (this.pendingKeys.get(i) != this.activeKeys[i]) {
            changed = true;
         }
      }

      if (changed) {
         this.activeKeys = this.pendingKeys.toArray(NO_KEYS);
      }

      this.pendingKeys.clear();
   }

   /**
    * Returns the shared array itself, so callers must only read it.
    */
   HeightSampler.WaterKey[] getActiveKeys() {
      return this.activeKeys;
   }

   /**
    * This is the source revision the derived maps were last built from, not the current count of
    * added sources.
    */
   long getLastSourceVersion() {
      return this.builtRevision;
   }

   /**
    * Detail 0 or below gives no ripples, 1 gives 2, 2 gives 4, and anything higher gives 8.
    * applyRipplesForOwner uses this as its upload limit.
    */
   public static int rippleCountFor(int detail) {
      return detail <= 0 ? 0 : (detail == 1 ? 2 : (detail == 2 ? 4 : 8));
   }

   /**
    * Detail 1 or below gives 0, 2 gives 32, 3 gives 64, and 4 or more gives 128.
    */
   public static int shadowStepFor(int detail) {
      return detail <= 1 ? 0 : (detail == 2 ? 32 : (detail == 3 ? 64 : 128));
   }

   /**
    * Drops all tracking, ripples and keys. Sources and built surfaces stay.
    */
   public synchronized void reset() {
      this.clearTracking();
      this.activeKeys = NO_KEYS;
      this.pendingKeys.clear();
   }

   private void clearTracking() {
      this.trackedObjects.clear();
      this.trackedSnapshots.clear();
      this.trackedPlayers.clear();
      this.splashTimes.clear();
      this.ripples.clear();
      // Resetting the frame markers makes tracking refuse input until advanceFrame starts a new
      // frame, and forces the next snapshot to rebuild.
      this.currentFrame = Integer.MIN_VALUE;
      this.snapshotFrame = Integer.MIN_VALUE;
      this.snapshot = new HeightSampler.RippleSnapshot(new HeightSampler.Ripple[0], 0L);
   }

   /**
    * reset runs first, so switching in either direction starts from empty tracking state.
    */
   public synchronized void setDisabled(boolean disabled) {
      this.reset();
      this.disabled = disabled;
   }

   /**
    * Returns true only for the first call with a given frame number. That call also stamps
    * currentTime used by all tracking methods and prunes expired ripples. When disabled or at
    * water detail 0 it clears all tracking instead, which also leaves currentFrame unset.
    */
   public synchronized boolean advanceFrame(int frame, long now) {
      if (!this.disabled && Client.waterQuality > 0) {
         if (this.currentFrame == frame) {
            return false;
         } else {
            this.currentFrame = frame;
            this.currentTime = now;
            this.pruneRipples(now);
            return true;
         }
      } else {
         this.clearTracking();
         return false;
      }
   }

   /**
    * Drops every tracked entry that was not touched in the current frame. It must run after that
    * frame's tracking calls, or objects updated later would be dropped too early.
    */
   public synchronized void pruneStale() {
      this.trackedObjects.values().removeIf(obj -> obj.frameToken != this.currentFrame);
      this.trackedSnapshots.values().removeIf(obj -> obj.frameToken != this.currentFrame);
      this.trackedPlayers.values().removeIf(tracked -> tracked.frameToken != this.currentFrame);
   }

   private void pruneRipples(long now) {
      // Removes ripples older than RIPPLE_TTL_MS, and any whose start time is still ahead of now
      // after a clock change. Old splash entries are only purged once the map has reached 512.
      this.ripples.removeIf(r -> now < r.startTime || now - r.startTime >= 2000L);
      if (this.splashTimes.size() >= 512) {
         this.splashTimes.entrySet().removeIf(entry -> now - entry.getValue() > 3000L);
      }
   }

   /**
    * Adds wake ripples from a maritime snapshot for moving vessels, visible tracked ships and
    * mode-1 orders. It needs a fresh snapshot, tracking to be enabled, and a frame begun by
    * advanceFrame.
    */
   public synchronized void recordSnapshot(MaritimeWorld world, int cellX, int cellZ, int localX, int localZ) {
      if (world != null && world.hasFreshSnapshot() && !this.disabled && this.currentFrame != Integer.MIN_VALUE) {
         for (MaritimeWorld.Vessel ship : world.getShips()) {
            if (!(ship.speed < 0.1F)) {
               // The ripple point sits 3.8 world units behind the vessel along its heading. At
               // heading 0, sin is 0 and cos is 1, so only z moves back by 3.8.
               float clearSpringObstacle = world.getVesselHeading(ship);
               this.addSnapshotRipple(
                  ship.id,
                  world.getVesselX(ship) - (float)Math.sin(clearSpringObstacle) * 3.8F,
                  world.getVesselY(ship) - (float)Math.cos(clearSpringObstacle) * 3.8F,
                  true,
                  world,
                  cellX,
                  cellZ,
                  localX,
                  localZ
               );
            }
         }

         for (MaritimeWorld.TrackedShip ship : world.getTrackedShips()) {
            if (!ship.isHostile() && !(world.getShipSize(ship) < 0.16F)) {
               float shipHeading = world.getShipHeading(ship);
               // Integer.MIN_VALUE plus the vessel id places tracked-ship keys in a separate range
               // from the plain vessel ids used above.
               this.addSnapshotRipple(
                  Integer.MIN_VALUE + ship.vesselId,
                  world.getShipX(ship) - (float)Math.sin(shipHeading) * 1.3F,
                  world.getShipY(ship) - (float)Math.cos(shipHeading) * 1.3F,
                  false,
                  world,
                  cellX,
                  cellZ,
                  localX,
                  localZ
               );
            }
         }

         for (MaritimeWorld.Order order : world.getOrders()) {
            if (order.mode == 1) {
               // Order keys are negated and shifted by one, so order 0 maps to -1.
               this.addSnapshotRipple(
                  -order.orderId - 1, world.getOrderWorldX(order), world.getOrderWorldY(order), false, world, cellX, cellZ, localX, localZ
               );
            }
         }
      }
   }

   /**
    * Works in 128-unit world units. It only emits a ripple when the tracked point has moved at
    * least 16 units and at least 350 ms have passed since the last one. A jump over 256 units is
    * treated as a teleport and only re-anchors the point.
    */
   private void addSnapshotRipple(
      int key, float worldX, float worldZ, boolean persistent, MaritimeWorld world, int cellX, int cellZ, int localX, int localZ
   ) {
      int worldXUnits = Math.round(worldX * 128.0F);
      int worldZUnits = Math.round(worldZ * 128.0F);
      // Points more than 2048 units (16 tiles) from the reference position on either axis are
      // ignored without being tracked.
      if (!(Math.abs(worldXUnits - cellX * TILE_UNITS - localX) > 2048) && !(Math.abs(worldZUnits - cellZ * TILE_UNITS - localZ) > 2048)) {
         HeightSampler.TrackedObject tracked = this.trackedSnapshots.get(key);
         if (tracked == null) {
            // New snapshot entries are refused once 72 exist. Existing ones keep updating.
            if (this.trackedSnapshots.size() >= 72) {
               return;
            }

            tracked = new HeightSampler.TrackedObject(worldXUnits, worldZUnits, 0, this.currentTime);
            this.trackedSnapshots.put(key, tracked);
         }

         tracked.frameToken = this.currentFrame;
         long dx = worldXUnits - tracked.x;
         long dz = worldZUnits - tracked.z;
         long movedSq = dx * dx + dz * dz;
         // 65536 is 256 squared, so a move longer than two tiles resets the anchor and the timer
         // without a ripple.
         if (movedSq > 65536L) {
            tracked.x = worldXUnits;
            tracked.z = worldZUnits;
            tracked.lastTime = this.currentTime;
         } else {
            // 256 is 16 squared. A move of 10 units in 400 ms emits nothing and keeps the old
            // anchor, so small moves add up until they pass 16 units.
            if (this.currentTime - tracked.lastTime < 350L || movedSq < 256L) {
               return;
            }

            // The surface is looked up on layer 0 in scene-local units relative to the given cell.
            // A point with no water gives NaN, which stops the ripple.
            float shorelineAuthority = this.sampleSurface(0, worldXUnits - cellX * 128.0F, worldZUnits - cellZ * 128.0F, cellX, cellZ);
            if (!Float.isFinite(shorelineAuthority)) {
               return;
            }

            // Swell height is scaled by 128 into world units and taken off the sampled surface, so
            // the ripple height follows the swell at that point.
            float swell = world.getWindModel().swellHeight(world.getSimTime(), worldX, worldZ) * 128.0F;
            this.addRipple(
               new HeightSampler.Ripple(
                  worldXUnits,
                  shorelineAuthority - swell,
                  worldZUnits,
                  0,
                  this.currentTime,
                  persistent ? 240.0F : 120.0F,
                  persistent ? 0.18F : 0.1F,
                  false
               )
            );
            tracked.x = worldXUnits;
            tracked.z = worldZUnits;
            tracked.lastTime = this.currentTime;
         }
      }
   }

   /**
    * Emits ripples for an object on the water surface of its layer. Persistent objects ripple
    * every 1.5 s while idle. Others ripple every 250 ms once they have moved at least 32 units. An
    * object more than 16 units above or below the surface, or over no water, stops being tracked.
    */
   public synchronized void trackObjectRipple(Object key, int worldX, int worldZ, float worldY, int layer, int cellX, int cellZ, boolean persistent) {
      if (key != null && !this.disabled && this.currentFrame != Integer.MIN_VALUE) {
         float surface = this.getSurface(layer, worldX, worldZ, cellX, cellZ);
         if (Float.isFinite(surface) && !(Math.abs(worldY - surface) > 16.0F)) {
            HeightSampler.TrackedObject tracked = this.trackedObjects.get(key);
            if (tracked == null) {
               if (this.trackedObjects.size() >= 2048) {
                  return;
               }

               tracked = new HeightSampler.TrackedObject(worldX, worldZ, layer, this.currentTime);
               if (persistent) {
                  // Staggers the first idle ripple of each object.
                  tracked.lastTime = tracked.lastTime - Math.floorMod(System.identityHashCode(key), 1500);
               }

               this.trackedObjects.put(key, tracked);
            }

            tracked.frameToken = this.currentFrame;
            long dx = worldX - tracked.x;
            long dz = worldZ - tracked.z;
            long movedSq = dx * dx + dz * dz;
            // A change of layer, or a jump over 256 units, only re-anchors the entry, so the first
            // ripple after teleporting waits a full interval.
            if (tracked.kind == layer && movedSq <= 65536L) {
               long interval = persistent ? 1500L : 250L;
               // 1024 is 32 squared. A moving object that shifts 40 units after 300 ms ripples,
               // while one that shifts 20 units waits until it passes 32.
               if (this.currentTime - tracked.lastTime >= interval && (persistent || movedSq >= 1024L)) {
                  this.addRipple(
                     new HeightSampler.Ripple(
                        worldX + cellX * 128.0F, surface, worldZ + cellZ * 128.0F, layer, this.currentTime, persistent ? 112.0F : 192.0F, persistent ? 0.08F : 0.13F, false
                     )
                  );
                  tracked.x = worldX;
                  tracked.z = worldZ;
                  tracked.lastTime = this.currentTime;
               }
            } else {
               tracked.x = worldX;
               tracked.z = worldZ;
               tracked.kind = layer;
               tracked.lastTime = this.currentTime;
            }
         } else {
            this.trackedObjects.remove(key);
         }
      }
   }

   /**
    * Records the state of a wading player so emitPlayerRipple can detect animation strike frames.
    * Leaving the wading animations, water detail 0, or a target more than 384 units from the
    * player removes the entry.
    */
   public synchronized void updatePlayerTrack(Player player, int type, int cellX, int cellZ) {
      if (player == null) {
         return;
      }

      if (this.disabled || Client.waterQuality <= 0 || !isWadingPlayer(player)) {
         this.trackedPlayers.remove(player);
         return;
      }

      // The player position becomes world units through the cell offset, and the target is the
      // centre of the tile it stands on.
      int px = player.x + cellX * TILE_UNITS;
      int pz = player.y + cellZ * TILE_UNITS;
      int tx = (px >> 7 << 7) + 64;
      int tz = (pz >> 7 << 7) + 64;
      long rdx = (long)tx - px;
      long rdz = (long)tz - pz;
      // 147456 is 384 squared, so targets over three tiles away end tracking.
      if (rdx * rdx + rdz * rdz > 147456L) {
         this.trackedPlayers.remove(player);
         return;
      }

      HeightSampler.TrackedPlayer tracked = this.trackedPlayers.get(player);
      // When nothing has changed the stored frame is left alone. emitPlayerRipple then still
      // compares against the last frame it saw.
      if (tracked != null
         && tracked.x == px
         && tracked.z == pz
         && tracked.prevX == tx
         && tracked.prevZ == tz
         && tracked.kind == type
         && tracked.animation == player.sequenceId) {
         return;
      }

      if (tracked == null) {
         // New players are refused once 2048 are tracked.
         if (this.trackedPlayers.size() >= 2048) {
            return;
         }

         tracked = new HeightSampler.TrackedPlayer();
         this.trackedPlayers.put(player, tracked);
      }

      tracked.x = px;
      tracked.z = pz;
      tracked.prevX = tx;
      tracked.prevZ = tz;
      tracked.kind = type;
      tracked.animation = player.sequenceId;
      tracked.frame = player.sequenceFrame;
   }

   /**
    * Wading means sequence 618 to 623 with no start delay on a visible, non-copy player.
    */
   private static boolean isWadingPlayer(Player player) {
      return player.isPresenceCopy
         ? false
         : player.sequenceId >= 618 && player.sequenceId <= 623 && player.sequenceDelay == 0 && !player.hidden;
   }

   /**
    * Emits a ripple when the wading animation passes a strike frame. It needs a matching tracked
    * entry from updatePlayerTrack on the same layer and position, otherwise the entry is dropped.
    */
   public synchronized void emitPlayerRipple(Player player, float worldY, int layer, int cellX, int cellZ) {
      if (player == null) {
         return;
      }

      HeightSampler.TrackedPlayer tracked = this.trackedPlayers.get(player);
      if (tracked == null) {
         return;
      }

      if (this.disabled
         || Client.waterQuality <= 0
         || this.currentFrame == Integer.MIN_VALUE
         || !isWadingPlayer(player)
         || tracked.kind != layer
         || tracked.x != player.x + cellX * TILE_UNITS
         || tracked.z != player.y + cellZ * TILE_UNITS) {
         this.trackedPlayers.remove(player);
         return;
      }

      // Marks the entry as seen this frame so pruneStale keeps it.
      tracked.frameToken = this.currentFrame;
      int frame = player.sequenceFrame;
      int previousFrame = tracked.frame;
      tracked.frame = frame;
      // On an animation change it only records the new animation and frame, so the first frame of
      // a new animation can't count as crossing a strike.
      if (tracked.animation != player.sequenceId) {
         tracked.animation = player.sequenceId;
         return;
      }

      if (player.sequenceDelay <= 0 && frame >= 0 && frame != previousFrame) {
         // Main strike frames: 618 uses 7 (and also 13), 619 uses 8, 620 uses 4, 621 uses 7, 622
         // uses 18. The final 3 applies only to 623, which the next line excludes from main
         // strikes.
         int mainStrike = player.sequenceId == 618 ? 7 : (player.sequenceId == 619 ? 8 : (player.sequenceId == 620 ? 4 : (player.sequenceId == 621 ? 7 : (player.sequenceId == 622 ? 18 : 3))));
         // For animation 622, once the frame reaches 27 the wrap test only accepts strikes at 27
         // or later.
         int swipeStart = player.sequenceId == 622 && frame >= 27 ? 27 : 0;
         boolean mainCrossed = player.sequenceId != 623 && crossesFrame(previousFrame, frame, swipeStart, mainStrike)
            || player.sequenceId == 618 && crossesFrame(previousFrame, frame, swipeStart, 13);
         // Only 622 and 623 have a swipe strike: 30 and 3 respectively. Zero disables it.
         int swipeStrike = player.sequenceId != 622 && player.sequenceId != 623 ? 0 : player.sequenceId == 622 ? 30 : 3;
         boolean swipeCrossed = swipeStrike != 0 && crossesFrame(previousFrame, frame, swipeStart, swipeStrike);
         if (!mainCrossed && !swipeCrossed) {
            return;
         }

         // lastTime starts at Long.MIN_VALUE, so the first strike is never held back. After that,
         // main strikes wait 250 ms and swipes wait 600 ms.
         if (tracked.lastTime != Long.MIN_VALUE && this.currentTime - tracked.lastTime < (mainCrossed ? 250L : 600L)) {
            return;
         }

         // The surface is sampled at the target tile, not at the player, after converting it back
         // to cell-local units.
         float edgeSurface = this.getSurface(layer, tracked.prevX - cellX * TILE_UNITS, tracked.prevZ - cellZ * TILE_UNITS, cellX, cellZ);
         if (!Float.isFinite(edgeSurface) || !Float.isFinite(worldY) || Math.abs(worldY - edgeSurface) > 192.0F) {
            return;
         }

         // Animations 622 and 623 make smaller, weaker main ripples (radius 112, strength 0.09)
         // than the others (160, 0.13). Swipes use 80 and 0.045.
         boolean large = player.sequenceId >= 622;
         this.addRipple(
            new HeightSampler.Ripple(
               tracked.prevX,
               edgeSurface,
               tracked.prevZ,
               layer,
               this.currentTime,
               mainCrossed ? (large ? 112.0F : 160.0F) : 80.0F,
               mainCrossed ? (large ? 0.09F : 0.13F) : 0.045F,
               mainCrossed
            )
         );
         tracked.lastTime = this.currentTime;
      }
   }

   // True when the animation moved from "from" to "to" across the "strike" frame, also across a loop.
   private static boolean crossesFrame(int from, int to, int minimum, int strike) {
      return to > from ? from < strike && to >= strike : to < from && (strike > from || strike >= minimum && strike <= to);
   }

   /**
    * Convenience overload taking integer positions, with the same cell-local unit conventions as
    * sampleSurface.
    */
   float getSurface(int layer, int worldX, int worldZ, int originX, int originZ) {
      return this.sampleSurface(layer, worldX, worldZ, originX, originZ);
   }

   /**
    * Coordinates are scene-local in 128 units per tile. The tile must pass findWaterType,
    * otherwise the result is NaN. The four corner levels from blendLevel are interpolated over the
    * tile's two triangles, split along the diagonal from (0,0) to (1,1).
    */
   public float sampleSurface(int layer, float worldX, float worldZ, int sceneOriginX, int sceneOriginZ) {
      if (Float.isFinite(worldX) && Float.isFinite(worldZ)) {
         int cellX = (int)Math.floor(worldX / 128.0F);
         int cellZ = (int)Math.floor(worldZ / 128.0F);
         HeightSampler.WaterType type = this.findWaterType(layer, worldX, worldZ, sceneOriginX, sceneOriginZ, cellX, cellZ);
         if (type == null) {
            return Float.NaN;
         } else {
            Map<Long, int[]> delays = this.sourceLevels;
            Map<Long, Integer> shoreLevels = this.shoreLevels;
            int worldCellX = sceneOriginX + cellX;
            int worldCellZ = sceneOriginZ + cellZ;
            float localX = worldX / 128.0F - cellX;
            float localZ = worldZ / 128.0F - cellZ;
            float topLeft = blendLevel(delays, shoreLevels, type, layer, worldCellX, worldCellZ);
            float topRight = blendLevel(delays, shoreLevels, type, layer, worldCellX + 1, worldCellZ);
            float bottomLeft = blendLevel(delays, shoreLevels, type, layer, worldCellX, worldCellZ + 1);
            float bottomRight = blendLevel(delays, shoreLevels, type, layer, worldCellX + 1, worldCellZ + 1);
            // With localX 0.75 and localZ 0.25 the upper triangle is used: topLeft plus the x
            // change along the top edge times 0.75, plus the z change down the right edge times
            // 0.25.
            float plane = localX >= localZ
               ? topLeft + (topRight - topLeft) * localX + (bottomRight - topRight) * localZ
               : topLeft + (bottomRight - bottomLeft) * localX + (bottomLeft - topLeft) * localZ;
            // Adds half the type's textureScale, rounded. For a textureScale of 16 that is 8
            // units.
            return plane + Math.round(type.textureScale * 0.5F);
         }
      } else {
         return Float.NaN;
      }
   }

   /**
    * Highest surface point within a box of radiusX by radiusZ around the position, including waves
    * and waterfall lift. It is NaN when the centre tile has no water or no tile in the box gives a
    * value.
    */
   public float sampleMaxSurface(int layer, float worldX, float worldZ, int sceneOriginX, int sceneOriginZ, float radiusX, float radiusZ) {
      int cellX = (int)Math.floor(worldX / 128.0F);
      int cellZ = (int)Math.floor(worldZ / 128.0F);
      if (this.findWaterType(layer, worldX, worldZ, sceneOriginX, sceneOriginZ, cellX, cellZ) == null) {
         return Float.NaN;
      } else {
         float time = WaterRenderCoordinator.updateWaterTime();
         MaritimeWorld wind = WaterRenderCoordinator.currentWindSource();
         int frame = XyrenWorldRenderer.getFrame();
         Map<Long, int[]> delays = this.sourceLevels;
         // The per-point cache belongs to one frame and one level map. A new frame or a rebuilt
         // map zeroes all keys, which marks every slot empty.
         if (this.surfaceCacheFrame != frame || this.surfaceCacheLevels != delays) {
            Arrays.fill(this.surfaceCacheKeys, 0L);
            this.surfaceCacheFrame = frame;
            this.surfaceCacheLevels = delays;
         }

         float surface = -3.4028235E38F;

         // Visits every tile whose span overlaps the box. A radius of 64 around x = 100 covers
         // 36..164, so tiles 0 and 1.
         for (int tileX = (int)Math.floor((worldX - radiusX) / 128.0F); tileX * 128.0F <= worldX + radiusX; tileX++) {
            for (int tileZ = (int)Math.floor((worldZ - radiusZ) / 128.0F); tileZ * 128.0F <= worldZ + radiusZ; tileZ++) {
               float tileMax = this.sampleTileSurface(
                  layer, sceneOriginX, sceneOriginZ, tileX, tileZ, worldX - radiusX, worldZ - radiusZ, worldX + radiusX, worldZ + radiusZ, time, wind
               );
               surface = Math.max(surface, tileMax);
            }
         }

         // The float minimum is the "nothing found" marker, turned into NaN for callers.
         return surface == -3.4028235E38F ? Float.NaN : surface;
      }
   }

   /**
    * Returns the highest surface point of one tile inside the given box, or the float minimum when
    * the tile has no source or no surface. Surface tiles on layer 0 are sampled on a quarter-tile
    * grid with wave and waterfall lift. Other water gets a flat upper bound from its corner
    * levels.
    */
   private float sampleTileSurface(
      int layer, int sceneOriginX, int sceneOriginZ, int cellX, int cellZ, float minWorldX, float minWorldZ, float maxWorldX, float maxWorldZ, float time, MaritimeWorld wind
   ) {
      long sourceKey = packSourceKey(layer, cellX << 7, cellZ << 7);
      HeightSampler.WaterSource source = this.sources.get(sourceKey);
      if (source == null) {
         return -3.4028235E38F;
      } else {
         int worldCellX = sceneOriginX + cellX;
         int worldCellZ = sceneOriginZ + cellZ;
         HeightSampler.WaterType type = this.getWaterType(worldCellX, worldCellZ, source.typeId);
         if (type != null && !(type.maxDepth <= 0.0F)) {
            long tileKey = packTileKey(layer, worldCellX, worldCellZ);
            boolean unroofedSurface = layer == 0 && type.isWaterSurface();
            // Layer-0 surface tiles with shore distance 0 count as dry. Tiles with no distance
            // recorded default to 8.
            if (unroofedSurface && this.shoreDistances.getOrDefault(tileKey, 8).intValue() == 0) {
               return -3.4028235E38F;
            } else {
               Map<Long, int[]> delays = this.sourceLevels;
               Map<Long, Integer> shoreLevels = this.shoreLevels;
               float a00 = blendLevel(delays, shoreLevels, type, layer, worldCellX, worldCellZ);
               float a10 = blendLevel(delays, shoreLevels, type, layer, worldCellX + 1, worldCellZ);
               float a01 = blendLevel(delays, shoreLevels, type, layer, worldCellX, worldCellZ + 1);
               float a11 = blendLevel(delays, shoreLevels, type, layer, worldCellX + 1, worldCellZ + 1);
               float topology = Math.round(type.textureScale * 0.5F);
               // Without a modelled surface, the highest corner level plus the half-scale offset
               // plus 1.15 × |textureScale| is used. For a textureScale of 16 that adds 8 and
               // 18.4.
               if (!unroofedSurface) {
                  float coastalCeiling = Math.max(Math.max(a00, a10), Math.max(a01, a11)) + topology;
                  return coastalCeiling + 1.15F * Math.abs(type.textureScale);
               } else {
                  int detail = Client.waterQuality;
                  // Detail 4+ samples every quarter tile, detail 2 to 3 every half tile, and lower
                  // detail only the corners: step 1, 2 or 4 in quarter-tile indices 0..4.
                  int sampleDetail = detail >= 4 ? 4 : (detail >= 2 ? 2 : 1);
                  int step = 4 / sampleDetail;
                  // Box limits are turned into quarter-tile indices clamped to the tile. At detail
                  // 2 (step 2), local x 0.3 to 0.8 gives floor(0.6) = 0 and ceil(1.6) = 2, so
                  // indices 0 to 4.
                  int startX = step * Math.max(0, (int)Math.floor((minWorldX / 128.0F - cellX) * sampleDetail));
                  int endX = step * Math.min(sampleDetail, (int)Math.ceil((maxWorldX / 128.0F - cellX) * sampleDetail));
                  int startZ = step * Math.max(0, (int)Math.floor((minWorldZ / 128.0F - cellZ) * sampleDetail));
                  int endZ = step * Math.min(sampleDetail, (int)Math.ceil((maxWorldZ / 128.0F - cellZ) * sampleDetail));
                  // A cell counts as interior when it is not on the first or last row or column of
                  // its 16-tile block and has no clip triangles.
                  boolean interiorCell = (worldCellX & 15) != 0
                     && (worldCellX & 15) != 15
                     && (worldCellZ & 15) != 0
                     && (worldCellZ & 15) != 15
                     && !this.surfaceTriangles.containsKey(tileKey);
                  // Chunk borders and clipped cells are sampled at every quarter tile.
                  int noiseStep = interiorCell ? step : 1;
                  // Shore factors at the four tile corners, each 0..1 from averageShore.
                  float shore00 = averageShore(this.shoreDistances, layer, worldCellX, worldCellZ);
                  float shore10 = averageShore(this.shoreDistances, layer, worldCellX + 1, worldCellZ);
                  float shore01 = averageShore(this.shoreDistances, layer, worldCellX, worldCellZ + 1);
                  float shore11 = averageShore(this.shoreDistances, layer, worldCellX + 1, worldCellZ + 1);
                  float ceiling = -3.4028235E38F;

                  for (int i = startX; i <= endX; i += noiseStep) {
                     for (int j = startZ; j <= endZ; j += noiseStep) {
                        // Points in the same tile share tileKey << 5. The offset i*5 + j + 1 runs
                        // from 1 to 25, which stays under 32 and is never 0, so keys never collide
                        // within a tile and never look like an empty slot.
                        long noiseX = (tileKey << 5) + i * 5L + j + 1L;
                        // Mixes high bits into the slot index, then masks to 0..255. A clash just
                        // overwrites the older entry, which is recomputed the next time it is
                        // needed.
                        int slot = (int)(noiseX ^ noiseX >>> 13 ^ noiseX >>> 29) & this.surfaceCacheKeys.length - 1;
                        if (this.surfaceCacheKeys[slot] != noiseX) {
                           float localX = i * 0.25F;
                           float localZ = j * 0.25F;
                           float slopeX = localX >= localZ ? a10 - a00 : a11 - a01;
                           float slopeZ = localX >= localZ ? a11 - a10 : a01 - a00;
                           // 1/sqrt(1 + slope²/16384) is the cosine of the surface tilt, with
                           // slopes per 128-unit tile. It is remapped so 0.55 gives 0 and 0.9 or
                           // flatter gives 1. A slope of 128 gives 0.707, which maps to 0.449.
                           float coast = Math.max(
                              0.0F,
                              Math.min(1.0F, ((float)(1.0 / Math.sqrt(1.0 + (slopeX * slopeX + slopeZ * slopeZ) / 16384.0)) - 0.55F) / 0.35F)
                           );
                           float shoreFactor = shore00 + (shore10 - shore00) * localX;
                           float shoreFactor11 = shore01 + (shore11 - shore01) * localX;
                           // The corner shore factors are blended bilinearly, then scaled by a
                           // smoothstep of coast. A coast of 0.449 gives 0.449² × (3 - 0.898) =
                           // 0.424, so wave height fades on steep water.
                           float shoreFactor10 = (shoreFactor * (1.0F - localZ) + shoreFactor11 * localZ) * coast * coast * (3.0F - 2.0F * coast);
                           float flatHeight = a00 + slopeX * localX + slopeZ * localZ + topology;
                           float coastLift = WaveField.height(
                              time, worldCellX + localX, worldCellZ + localZ, shoreFactor10 * (wind == null ? 0.0F : wind.getWindStrength(worldCellX + localX, worldCellZ + localZ))
                           );
                           float waterfallLift = WaterShader.waterfallImpactFactor(worldCellX + localX, worldCellZ + localZ, flatHeight);
                           // Wave lift is scaled by 128 and subtracted, and waterfall lift added.
                           // The max keeps the result from dropping below the flat surface, since
                           // this is an upper bound.
                           this.surfaceCacheValues[slot] = Math.max(flatHeight, flatHeight - 128.0F * coastLift + waterfallLift);
                           this.surfaceCacheKeys[slot] = noiseX;
                        }

                        ceiling = Math.max(ceiling, this.surfaceCacheValues[slot]);
                     }
                  }

                  // The extra margin is larger for border and clipped cells, which are also
                  // sampled more densely.
                  return ceiling + (interiorCell ? 2.0F : 6.0F);
               }
            }
         } else {
            return -3.4028235E38F;
         }
      }
   }

   /**
    * Terrain height at a scene-local position, interpolated over the same two-triangle split as
    * sampleSurface. With includeBathymetry, each corner also adds sampleCellDepth. Negative
    * positions, or a cell without a neighbour at +1 in both axes, give NaN.
    */
   public static float sampleBedHeight(ObjectGrid scene, int mode, float worldX, float worldZ, boolean includeBathymetry) {
      int[][] rawHeights = scene.heights[mode];
      // Truncation is safe here only because negative positions are rejected before these indices
      // are used.
      int cellX = (int)(worldX / 128.0F);
      int cellZ = (int)(worldZ / 128.0F);
      if (!(worldX < 0.0F) && !(worldZ < 0.0F)) {
         if (rawHeights != null
            && cellX + 1 < rawHeights.length
            && rawHeights[cellX] != null
            && rawHeights[cellX + 1] != null
            && cellZ + 1 < rawHeights[cellX].length
            && cellZ + 1 < rawHeights[cellX + 1].length) {
            float localX = worldX / 128.0F - cellX;
            float localZ = worldZ / 128.0F - cellZ;
            float topLeft = rawHeights[cellX][cellZ] + (includeBathymetry ? sampleCellDepth(scene, mode, cellX, cellZ) : 0.0F);
            float topRight = rawHeights[cellX + 1][cellZ] + (includeBathymetry ? sampleCellDepth(scene, mode, cellX + 1, cellZ) : 0.0F);
            float bottomLeft = rawHeights[cellX][cellZ + 1] + (includeBathymetry ? sampleCellDepth(scene, mode, cellX, cellZ + 1) : 0.0F);
            float bottomRight = rawHeights[cellX + 1][cellZ + 1] + (includeBathymetry ? sampleCellDepth(scene, mode, cellX + 1, cellZ + 1) : 0.0F);
            return localX >= localZ
               ? topLeft + (topRight - topLeft) * localX + (bottomRight - topRight) * localZ
               : topLeft + (bottomRight - bottomLeft) * localX + (bottomLeft - topLeft) * localZ;
         } else {
            return Float.NaN;
         }
      } else {
         return Float.NaN;
      }
   }

   /**
    * The first argument is used as the layer. The answer matches findWaterType, so dry shore tiles
    * and points outside clip triangles count as no water.
    */
   public boolean isWaterAt(int sceneOriginX, float worldX, float worldZ, int originX, int originZ) {
      return this.findWaterType(sceneOriginX, worldX, worldZ, originX, originZ, (int)Math.floor(worldX / 128.0F), (int)Math.floor(worldZ / 128.0F)) != null;
   }

   /**
    * Water type for a point only when its tile holds a source, levels have been built, and the
    * type has positive maxDepth. On layer 0, surface tiles at shore distance 0 are rejected.
    * Shaped tiles further require the point to fall in one of the tile's water triangles.
    */
   private HeightSampler.WaterType findWaterType(int layer, float worldX, float worldZ, int originX, int originZ, int cellX, int cellZ) {
      long sourceKey = packSourceKey(layer, cellX << 7, cellZ << 7);
      HeightSampler.WaterSource source = this.sources.get(sourceKey);
      if (source != null && !this.sourceLevels.isEmpty()) {
         HeightSampler.WaterType type = this.getWaterType(originX + cellX, originZ + cellZ, source.typeId);
         if (type != null && !(type.maxDepth <= 0.0F)) {
            long tileKey = packTileKey(layer, originX + cellX, originZ + cellZ);
            if (layer == 0 && type.isWaterSurface() && this.shoreDistances.getOrDefault(tileKey, 8).intValue() == 0) {
               return null;
            } else {
               float[] flowEdges = this.surfaceTriangles.get(tileKey);
               // A missing triangle entry means the whole tile is water. An empty array, for a
               // shaped tile with no water triangles, means none of it is.
               return isInsideTriangles(flowEdges, worldX / 128.0F - cellX, worldZ / 128.0F - cellZ) ? type : null;
            }
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Averages every delay within lo..spreadRadius found in a square of type.spreadRadius around
    * the tile. The parameter named spreadRadius is the upper bound, and the loop extent comes from
    * the type. smoothing is the result when nothing matches.
    */
   private static float averageLevel(Map<Long, int[]> delayMap, HeightSampler.WaterType type, int layer, int x, int z, int lo, int spreadRadius, float smoothing) {
      float total = 0.0F;
      float maxDelay = -3.4028235E38F;
      int count = 0;

      for (int dx = -type.spreadRadius; dx <= type.spreadRadius; dx++) {
         for (int dz = -type.spreadRadius; dz <= type.spreadRadius; dz++) {
            int[] delays = delayMap.get(packTileKey(layer, x + dx, z + dz));
            if (delays != null) {
               for (int delay : delays) {
                  if (delay >= lo && delay <= spreadRadius) {
                     total += delay;
                     maxDelay = Math.max(maxDelay, delay);
                     count++;
                  }
               }
            }
         }
      }

      // The maximum and type.smoothing are added to the sum, over count + 1. Delays 10 and 20 with
      // type smoothing 64 give (30 + 20 + 64) / 3 = 38.
      return count == 0 ? smoothing : (total + maxDelay + type.smoothing) / (count + 1);
   }

   /**
    * Level at one tile corner. Corners of layer-0 surface tiles that have a terrain height
    * recorded in shoreLevels are pulled toward that height plus 2 plus rippleDelay. All other
    * corners use the plain averageLevel.
    */
   static float blendLevel(Map<Long, int[]> delayMap, Map<Long, Integer> shoreLevels, HeightSampler.WaterType type, int layer, int x, int z) {
      Integer shore = layer == 0 && type.isWaterSurface() ? shoreLevels.get(packTileKey(layer, x, z)) : null;
      if (shore == null) {
         return averageLevel(delayMap, type, layer, x, z, Integer.MIN_VALUE, Integer.MAX_VALUE, type.smoothing);
      } else {
         int target = shore + 2 + type.rippleDelay;
         int min = shore;
         int max = shore;

         for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
               Integer neighbour = shoreLevels.get(packTileKey(layer, x + dx, z + dz));
               if (neighbour != null) {
                  min = Math.min(min, neighbour);
                  max = Math.max(max, neighbour);
               }
            }
         }

         // Where the 3×3 neighbourhood of corner heights spans 128 units or more, the target is
         // returned unchanged, so steep banks aren't smoothed away.
         if (max - min >= 128) {
            return target;
         } else {
            float averagedLevel = averageLevel(delayMap, type, layer, x, z, target - 128, target + 128, target);
            // The blend weight grows from 0 at a range of 64 to 1 at 128. A range of 96 gives 0.5,
            // halfway between the averaged level and the target.
            float spread = clamp((max - min - 64.0F) / 64.0F, 0.0F, 1.0F);
            return averagedLevel + (target - averagedLevel) * spread;
         }
      }
   }

   /**
    * Tests a tile-local point against a flat array of triangles, six floats each. Either winding
    * is accepted, with a tolerance of 1e-6 so points on an edge count as inside.
    */
   static boolean isInsideTriangles(float[] triangles, float x, float z) {
      if (triangles == null) {
         return true;
      } else {
         for (int i = 0; i < triangles.length; i += 6) {
            float a = crossProduct(triangles[i], triangles[i + 1], triangles[i + 2], triangles[i + 3], x, z);
            float b = crossProduct(triangles[i + 2], triangles[i + 3], triangles[i + 4], triangles[i + 5], x, z);
            float c = crossProduct(triangles[i + 4], triangles[i + 5], triangles[i], triangles[i + 1], x, z);
            if (a >= -1.0E-6F && b >= -1.0E-6F && c >= -1.0E-6F || a <= 1.0E-6F && b <= 1.0E-6F && c <= 1.0E-6F) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * Twice the signed area of a, b and p. Its sign tells which side of the line a→b the point p
    * lies on.
    */
   static float crossProduct(float ax, float az, float bx, float bz, float px, float pz) {
      return (bx - ax) * (pz - az) - (bz - az) * (px - ax);
   }

   /**
    * Dropping the oldest first keeps the newest 16 ripples, which applyRipplesForOwner reads from
    * the end.
    */
   private void addRipple(HeightSampler.Ripple ripple) {
      if (this.ripples.size() >= 16) {
         this.ripples.remove(0);
      }

      this.ripples.add(ripple);
   }

   /**
    * Throttles a splash per key to once per 750 ms. The first request only records a start time,
    * backdated by key mod 750, and returns false. With key 1000 the time is stored 250 ms early,
    * so the first true comes 500 ms later. New keys are refused once 512 are held.
    */
   synchronized boolean tryAcquireSplash(long key, long now) {
      if (!this.disabled && Client.waterQuality > 0) {
         this.pruneRipples(now);
         Long last = this.splashTimes.get(key);
         if (last == null) {
            if (this.splashTimes.size() >= 512) {
               return false;
            } else {
               this.splashTimes.put(key, now - Math.floorMod(key, 750L));
               return false;
            }
         } else if (now - last < 750L) {
            return false;
         } else {
            this.splashTimes.put(key, now);
            return true;
         }
      } else {
         return false;
      }
   }

   /**
    * Adds a ripple with no owner, which every owner's shader pass receives.
    */
   synchronized void addRippleAt(float x, float y, float z, int type, float radius, long now) {
      this.addRippleWithOwner(x, y, z, type, radius, now, 0L, -1);
   }

   synchronized void addRippleWithOwner(float x, float y, float z, int type, float radius, long now, long ownerKey, int ownerIndex) {
      if (!this.disabled && Client.waterQuality > 0) {
         // Owned ripples are always persistent with strength 0.09. The Ripple constructor clamps
         // the radius to 8..192.
         this.addRipple(new HeightSampler.Ripple(x, y, z, type, now, radius, 0.09F, true, ownerKey, ownerIndex));
      }
   }

   /**
    * The first call in a frame prunes expired ripples and copies the list. Later calls in the same
    * frame get that same snapshot and timestamp.
    */
   synchronized HeightSampler.RippleSnapshot getRippleSnapshot(int frame, long now) {
      if (frame != this.snapshotFrame) {
         this.pruneRipples(now);
         this.snapshotFrame = frame;
         this.snapshot = new HeightSampler.RippleSnapshot(this.ripples.toArray(new HeightSampler.Ripple[0]), now);
      }

      return this.snapshot;
   }

   void applyRipples(ShaderProgram program, int type, float minX, float minZ, float maxX, float maxZ, int originX, int originZ) {
      this.applyRipplesForOwner(program, type, minX, minZ, maxX, maxZ, originX, originZ, 0L);
   }

   /**
    * Uploads up to rippleCountFor(detail) ripples, newest first, that belong to this owner or to
    * no owner, match the type, and overlap the given bounds. Positions become relative to the
    * origin, and age is given in seconds. Programs without a WaterRippleCount uniform are left
    * untouched.
    */
   void applyRipplesForOwner(ShaderProgram program, int type, float minX, float minZ, float maxX, float maxZ, int originX, int originZ, long ownerKey) {
      if (program != null && program.hasUniform("WaterRippleCount")) {
         HeightSampler.RippleSnapshot snapshot = this.getRippleSnapshot(XyrenWorldRenderer.getFrame(), System.nanoTime() / 1000000L);
         int maximum = rippleCountFor(Client.waterQuality);
         int count = 0;

         for (int i = snapshot.ripples.length - 1; i >= 0 && count < maximum; i--) {
            HeightSampler.Ripple ripple = snapshot.ripples[i];
            float x = ripple.x - originX * 128.0F;
            float z = ripple.z - originZ * 128.0F;
            // The bounds test widens the box by the ripple radius. A ripple at x = -10 with radius
            // 50 still reaches a box starting at 0.
            if ((ripple.ownerKey == 0L || ripple.ownerKey == ownerKey)
               && ripple.type == type
               && !(x + ripple.radius < minX)
               && !(x - ripple.radius > maxX)
               && !(z + ripple.radius < minZ)
               && !(z - ripple.radius > maxZ)) {
               program.setUniformf(
                  "WaterRipples[" + count + "]", x, z, (snapshot.timeMs - ripple.startTime) * 0.001F, ripple.strength
               );
               program.setUniformf("WaterRippleBounds[" + count + "]", ripple.radius, ripple.height);
               if (program.hasUniform("WaterRippleOwners[0]")) {
                  // Unowned ripples send -1 as their owner index, and the owner array is only
                  // written when the shader declares it.
                  program.setUniformi("WaterRippleOwners[" + count + "]", ripple.ownerKey == 0L ? -1 : ripple.ownerIndex);
               }

               count++;
            }
         }

         program.setUniformi("WaterRippleCount", count);
      }
   }

   public static boolean isWaterTexture(int textureId) {
      return waterTextureIds.contains(textureId);
   }

   /**
    * Counts scanned overlay tiles when tracing is enabled. Water matches remember the last
    * texture. Other textured tiles are counted per shape and texture pair, with both packed into
    * 16 bits.
    */
   public static void recordOverlayScan(int shape, int backgroundTexture, boolean isWaterTex) {
      if (TRACE_ENABLED) {
         scannedOverlayTiles++;
         if (isWaterTex) {
            waterTexMatches++;
            lastWaterTex = backgroundTexture;
         } else if (backgroundTexture > 0) {
            int key = (shape & 65535) << 16 | backgroundTexture & 65535;
            Integer prev = overlayTexCounts.get(key);
            overlayTexCounts.put(key, prev == null ? 1 : prev + 1);
         }
      }
   }

   /**
    * Reports the totals and the most frequent non-water shape and texture pair. On a tie, the
    * first pair seen in map iteration order is kept.
    */
   public static String describeOverlayStats() {
      int bestKey = -1;
      int bestCount = 0;

      for (Map.Entry<Integer, Integer> e : overlayTexCounts.entrySet()) {
         if (e.getValue() > bestCount) {
            bestCount = e.getValue();
            bestKey = e.getKey();
         }
      }

      String top = bestKey < 0 ? "none" : "byte=" + (bestKey >>> 16) + ",tex=" + (bestKey & 65535) + ",count=" + bestCount;
      return "scannedOverlayTiles=" + scannedOverlayTiles + " waterTexMatches=" + waterTexMatches + " lastWaterTex=" + lastWaterTex + " topNonWaterTexturedOverlay(" + top + ")";
   }

   /**
    * Only water texture ids are stored. The source key is layer plus quarter-tile offset, the
    * first source at a key wins, and the revision moves only when a source is actually added, so
    * duplicates don't trigger rebuilds.
    */
   public void addSource(int layer, int offsetX, int offsetZ, int typeId, int texture, int delay, boolean inset) {
      if (isWaterTexture(typeId)) {
         long key = packSourceKey(layer, offsetX, offsetZ);
         HeightSampler.WaterSource source = new HeightSampler.WaterSource(
            layer, offsetX, offsetZ, typeId, texture, delay, inset, this.sourceOrder.getAndIncrement()
         );
         if (this.sources.putIfAbsent(key, source) == null) {
            this.sourceRevision.incrementAndGet();
         }
      }
   }

   public int getSourceCount() {
      return this.sources.size();
   }

   /**
    * Tile coordinates are shifted into 128-unit offsets, so the lookup matches sources added at
    * the tile's own corner.
    */
   boolean hasSourceAt(int mode, int tileX, int tileZ) {
      return this.sources.containsKey(packSourceKey(mode, tileX << 7, tileZ << 7));
   }

   /**
    * Returns null for ids that aren't water. Otherwise region boxes are tested first, then texture
    * rules, then DEFAULT_WATER, and the first match wins. A box that ignores the texture therefore
    * overrides any texture rule inside it: texture 651 at (3200, 3180) gets
    * REGION_3158_3160_WATER.
    */
   public HeightSampler.WaterType getWaterType(int x, int z, int textureId) {
      if (textureId != 0 && isWaterTexture(textureId)) {
         if (x >= 3158 && z >= 3160 && x <= 3240 && z <= 3200) {
            return REGION_3158_3160_WATER;
         } else if (x >= 2432 && z >= 10110 && x <= 2561 && z <= 10177) {
            return REGION_2432_10110_WATER;
         } else if (x >= 2888 && z >= 4425 && x <= 2940 && z <= 4475) {
            return REGION_2888_4425_WATER;
         } else if (x >= 2942 && z >= 3310 && x <= 3008 && z <= 3370) {
            return REGION_2942_3310_WATER;
         } else if (x >= 2985 && z >= 3375 && x <= 3025 && z <= 3388) {
            return REGION_2985_3375_WATER;
         } else if (x >= 2828 && z >= 3439 && x <= 2833 && z <= 3448) {
            return REGION_2828_3439_WATER;
         } else if (x >= 2880 && z >= 3146 && x <= 2896 && z <= 3162) {
            return REGION_2985_3375_WATER;
         } else if (x >= 1740 && z >= 5275 && x <= 1760 && z <= 5295) {
            return REGION_1740_5275_WATER;
         } else if (x >= 3087 && z >= 3916 && x <= 3123 && z <= 3950) {
            return REGION_3087_3916_WATER;
         } else if (x >= 2830 && z >= 5885 && x <= 2930 && z <= 5960) {
            return REGION_2830_5885_WATER;
         } else if (x >= 1707 && z >= 5227 && x <= 1793 && z <= 5378) {
            return REGION_1707_5227_WATER;
         } else if (x >= 2049 && z >= 5630 && x <= 2105 && z <= 5685 || x >= 2380 && z >= 5185 && x <= 2560 && z <= 5250) {
            return REGION_2049_5630_WATER;
         } else if (x >= 2367 && z >= 5050 && x <= 2545 && z <= 5190) {
            return REGION_2367_5050_WATER;
         } else if (x >= 2733 && z >= 9528 && x <= 2824 && z <= 9620) {
            return REGION_2733_9528_WATER;
         } else if (textureId == 31 && x >= 2060 && z >= 3150 && x <= 2870 && z <= 3200) {
            return TEXTURE_31_REGION_WATER;
         } else if (textureId == 1096 && x >= 3330 && z >= 3920 && x <= 3390 && z <= 3980) {
            return TEXTURE_1096_REGION_WATER;
         } else if (textureId == 651 && z >= 6000) {
            return TEXTURE_651_Z6000_WATER;
         } else if (textureId == 651) {
            return TEXTURE_651_WATER;
         } else if (textureId == 668) {
            return TEXTURE_668_WATER;
         } else if (textureId == 598) {
            return TEXTURE_598_WATER;
         } else if (textureId == 174) {
            return TEXTURE_174_WATER;
         } else if (textureId == 61 || textureId == 31) {
            return TEXTURE_61_WATER;
         } else if (textureId == 1096) {
            return TEXTURE_1096_WATER;
         } else if (textureId == 670) {
            return x >= 2436 && z >= 4873 && x <= 2488 && z <= 4923 ? TEXTURE_670_REGION_WATER : TEXTURE_670_WATER;
         } else if (textureId == 669 && x >= 3580 && z >= 5060 && x <= 3710 && z <= 5190) {
            return REGION_3580_5060_WATER;
         } else if (textureId == 669 && x >= 2760 && z >= 3006 && x <= 2815 && z <= 3036) {
            return REGION_2760_3006_WATER;
         } else if (textureId == 669
            && (x >= 3250 && z >= 2754 && x <= 3300 && z <= 2920 || x >= 3250 && z >= 2900 && x <= 3400 && z <= 3140)) {
            return REGION_3250_2754_WATER;
         } else if (textureId == 669 && x >= 3350 && z >= 3200 && x <= 3440 && z <= 3500) {
            return REGION_3350_3200_WATER;
         } else if (x >= 2785 && z >= 2935 && x <= 2950 && z <= 3115) {
            return REGION_2785_2935_WATER;
         } else if (textureId == 669
            && (
               x >= 3080 && z >= 3382 && x <= 3140 && z <= 3560
                  || x >= 3100 && z >= 3310 && x <= 3230 && z <= 3400
                  || x >= 3210 && z >= 3200 && x <= 3272 && z <= 3320
                  || x >= 3250 && z >= 3155 && x <= 3272 && z <= 3200
            )) {
            return REGION_3080_3382_WATER;
         } else {
            return x >= 2875 && z >= 9339 && x <= 2945 && z <= 9407 ? REGION_2875_9339_WATER : DEFAULT_WATER;
         }
      } else {
         return null;
      }
   }

   /**
    * Must be called with the scene that owns this registry, or it throws. For each source in
    * insertion order, it stamps the water type's depth parameters into every cell of its spread
    * square, then marks shoreline and near-water flags on layer 0.
    */
   public void applyScene(ObjectGrid scene) {
      this.requireOwner(scene);
      int originX = scene.getOriginX();
      int originZ = scene.getOriginZ();
      this.originX = originX;
      this.originZ = originZ;

      for (HeightSampler.WaterSource src : this.sortedSources()) {
         int sx = src.offsetX >> 7;
         int sz = src.offsetZ >> 7;
         HeightSampler.WaterType type = this.getWaterType(originX + sx, originZ + sz, src.typeId);
         if (type != null) {
            // The square spans -inner..outer around the source. spreadCells 2 with neither flag
            // gives 5×5. An inset source with spreadInner gives -1..1, so 3×3.
            int inner = clamp(type.spreadCells - (src.inset ? 1 : 0), 0, 16);
            int outer = clamp(type.spreadCells - (type.spreadInner ? 1 : 0), 0, 16);

            for (int dx = -inner; dx <= outer; dx++) {
               for (int dz = -inner; dz <= outer; dz++) {
                  int x = sx + dx;
                  int z = sz + dz;
                  // Each cell is resolved by its own world position, so a square crossing a region
                  // edge gets different types on each side.
                  HeightSampler.WaterType cellType = this.getWaterType(originX + x, originZ + z, src.typeId);
                  FloorInstance cell = getCell(scene, src.layer, x, z);
                  if (cellType != null && cell != null) {
                     applyTypeToCell(cell, src.typeId, cellType);
                  }
               }
            }
         }
      }

      // Only layer 0 gets shore marking, and it runs after all cells are stamped because it reads
      // their waterTexture.
      this.markShores(scene.tiles[0], originX, originZ);
   }

   /**
    * Sets shoreline on cells whose water type has a surface and whose corner touches a visible
    * non-water surface. Plain overlay water tiles also get nearWater.
    */
   private void markShores(FloorInstance[][] cells, int originX, int originZ) {
      if (cells != null) {
         for (int x = 0; x < cells.length; x++) {
            FloorInstance[] row = cells[x];
            if (row != null) {
               for (int z = 0; z < row.length; z++) {
                  FloorInstance cell = row[z];
                  if (cell != null) {
                     HeightSampler.WaterType type = this.getWaterType(originX + x, originZ + z, cell.tertiaryId);
                     cell.animated = type != null && type.isWaterSurface() && touchesWaterEdge(cells, x, z);
                     if (cell.flatTile != null && cell.overlayId > 0) {
                        HeightSampler.WaterType cellType = this.getWaterType(originX + x, originZ + z, cell.overlayId);
                        if (cellType != null && cellType.isWaterSurface()) {
                           // Cells are visited with ascending x and z, so a neighbour's nearWater
                           // flag is from this pass only for neighbours already visited.
                           cell.locked = nearWaterSource(cells, x, z);
                        }
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Looks at the four cells sharing the corner at (x, z). It is true if one is a plain tile
    * without an overlay and with a visible colour, or a shaped tile with a visible triangle not in
    * the overlay texture that has a vertex on that corner.
    */
   private static boolean touchesWaterEdge(FloorInstance[][] cells, int x, int z) {
      for (int dx = -1; dx <= 0; dx++) {
         for (int dz = -1; dz <= 0; dz++) {
            FloorInstance cell = getCellAt(cells, x + dx, z + dz);
            if (cell != null) {
               TerrainChunkData mesh = cell.shapedTile;
               if (mesh == null) {
                  // 12345678 marks an invisible colour.
                  if (cell.overlayId <= 0 && cell.flatTile != null && cell.flatTile.neColor != 12345678) {
                     return true;
                  }
               } else {
                  for (int i = 0; i < mesh.triangleA.length; i++) {
                     if (mesh.triangleColorA[i] != 12345678
                        && (cell.overlayId <= 0 || mesh.triangleTexture == null || mesh.triangleTexture[i] != cell.overlayId)
                        && (
                           matchesSource(mesh, mesh.triangleA[i], x, z)
                              || matchesSource(mesh, mesh.triangleB[i], x, z)
                              || matchesSource(mesh, mesh.triangleC[i], x, z)
                        )) {
                        return true;
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   private static boolean matchesSource(TerrainChunkData mesh, int index, int x, int z) {
      // Vertex coordinates are in 128-unit scene steps, so shifting by 7 gives the tile index
      // compared with x and z.
      return mesh.vertexX[index] >> 7 == x && mesh.vertexZ[index] >> 7 == z;
   }

   /**
    * True when one of the eight neighbours has geometry but no overlay, or is a shaped tile
    * already flagged nearWater.
    */
   private static boolean nearWaterSource(FloorInstance[][] cells, int x, int z) {
      for (int dx = -1; dx <= 1; dx++) {
         for (int dz = -1; dz <= 1; dz++) {
            if (dx != 0 || dz != 0) {
               FloorInstance cell = getCellAt(cells, x + dx, z + dz);
               if (cell != null && (cell.flatTile != null || cell.shapedTile != null)) {
                  if (cell.overlayId <= 0) {
                     return true;
                  }

                  if (cell.shapedTile != null && cell.locked) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Owner check as in applyScene. The source revision or scene origin changing rebuilds all
    * derived maps and surfaces. If only the view origin changed, existing surfaces are just
    * shifted. The new maps are published to the volatile fields before surfaces are updated, so
    * samplers see them right away.
    */
   public void updateView(ObjectGrid scene, int viewOriginX, int viewOriginZ) {
      this.requireOwner(scene);
      int originX = scene.getOriginX();
      int originZ = scene.getOriginZ();
      this.originX = originX;
      this.originZ = originZ;
      long sourceVersion = this.sourceRevision.get();
      if (sourceVersion != this.builtRevision || originX != this.builtOriginX || originZ != this.builtOriginZ) {
         // With no sources every surface is disposed and the maps are emptied, and the built
         // markers are still stored so the next call doesn't repeat this.
         if (this.sources.isEmpty()) {
            this.disposeSurfaces();
            this.sourceLevels = Collections.emptyMap();
            this.shoreLevels = Collections.emptyMap();
            this.surfaceTriangles = Collections.emptyMap();
            this.shoreDistances = Collections.emptyMap();
            this.builtRevision = sourceVersion;
            this.builtOriginX = originX;
            this.builtOriginZ = originZ;
            this.viewOriginX = viewOriginX;
            this.viewOriginZ = viewOriginZ;
         } else {
            Map<Long, HeightSampler.WaterTile> waterTiles = new HashMap<>();
            Map<Long, HeightSampler.WaterTile> waterTilesById = new LinkedHashMap<>();
            Map<Long, IntArray> initialLevels = new HashMap<>();
            Map<Long, Integer> tileLevels = this.buildTileDepthLevels(scene);
            // A copy is published for sampling, while the same map is still passed to the surfaces
            // as tile levels.
            this.shoreDistances = Collections.unmodifiableMap(new HashMap<>(tileLevels));

            for (HeightSampler.WaterSource src : this.sortedSources()) {
               int textureId = src.typeId;
               int sx = src.offsetX >> 7;
               int sz = src.offsetZ >> 7;
               HeightSampler.WaterType type = this.getWaterType(originX + sx, originZ + sz, textureId);
               if (type != null) {
                  int inner = clamp(type.spreadCells - (src.inset ? 1 : 0), 0, 16);
                  int outer = clamp(type.spreadCells - (type.spreadInner ? 1 : 0), 0, 16);

                  for (int dx = -inner; dx <= outer; dx++) {
                     for (int dz = -inner; dz <= outer; dz++) {
                        this.addTileForSource(waterTiles, waterTilesById, initialLevels, scene, originX, originZ, src, sx + dx, sz + dz);
                     }
                  }
               }
            }

            // Each tile's collected delays are frozen to plain int arrays, which averageLevel
            // iterates.
            Map<Long, int[]> delays = new HashMap<>(initialLevels.size());

            for (Map.Entry<Long, IntArray> e : initialLevels.entrySet()) {
               delays.put(e.getKey(), e.getValue().toArray());
            }

            Map<Long, int[]> frozenDelays = Collections.unmodifiableMap(delays);
            Map<Long, Integer> tintMap = this.buildTintMap(scene);
            Map<Long, Integer> shoreMap = this.buildShoreLevels(scene);
            Map<Long, float[]> flowEdges = this.buildFlowEdges(scene);
            this.shoreLevels = shoreMap;
            this.surfaceTriangles = flowEdges;
            this.sourceLevels = frozenDelays;
            // Surfaces whose key no longer appears are disposed and removed before the rest are
            // updated, so no surface outlives its tiles.
            Iterator<Map.Entry<Long, WaterSurface>> it = this.surfaces.entrySet().iterator();

            while (it.hasNext()) {
               Map.Entry<Long, WaterSurface> entry = it.next();
               if (!waterTilesById.containsKey(entry.getKey())) {
                  entry.getValue().dispose();
                  it.remove();
               }
            }

            // Blocks follow first-creation order because waterTilesById is a LinkedHashMap.
            // Existing surfaces are reused and given fresh cells and maps.
            for (HeightSampler.WaterTile tile : waterTilesById.values()) {
               WaterSurface surf = this.surfaces.get(tile.key);
               if (surf == null) {
                  surf = new WaterSurface(tile.originX, tile.tileX, tile.tileZ, tile.lightLevel, tile.shadeLevel, tile.type);
                  this.surfaces.put(tile.key, surf);
               }

               surf.setOffset(viewOriginX, viewOriginZ);
               surf.setSources(tile.cells, frozenDelays, tileLevels, tintMap, shoreMap, flowEdges);
            }

            this.builtRevision = sourceVersion;
            this.builtOriginX = originX;
            this.builtOriginZ = originZ;
            this.viewOriginX = viewOriginX;
            this.viewOriginZ = viewOriginZ;
         }
      } else if (viewOriginX != this.viewOriginX || viewOriginZ != this.viewOriginZ) {
         for (WaterSurface surf : this.surfaces.values()) {
            surf.setOffset(viewOriginX, viewOriginZ);
         }

         this.viewOriginX = viewOriginX;
         this.viewOriginZ = viewOriginZ;
      }
   }

   /**
    * For each layer-0 overlay tile with a surface type, records the terrain height at its four
    * corners under world corner keys. Corners shared by two tiles get the same height from the
    * shared grid point.
    */
   private Map<Long, Integer> buildShoreLevels(ObjectGrid scene) {
      Map<Long, Integer> levels = new HashMap<>();
      FloorInstance[][] cells = scene.tiles[0];
      int[][] heights = scene.heights[0];

      for (int x = 0; x < cells.length; x++) {
         for (int z = 0; cells[x] != null && z < cells[x].length; z++) {
            FloorInstance cell = cells[x][z];
            if (cell != null && cell.overlayId > 0) {
               HeightSampler.WaterType type = this.getWaterType(this.originX + x, this.originZ + z, cell.overlayId);
               if (type != null && type.isWaterSurface()) {
                  for (int dx = 0; dx <= 1; dx++) {
                     for (int dz = 0; dz <= 1; dz++) {
                        if (x + dx >= 0 && x + dx < heights.length && heights[x + dx] != null && z + dz >= 0 && z + dz < heights[x + dx].length) {
                           levels.put(packTileKey(0, this.originX + x + dx, this.originZ + z + dz), heights[x + dx][z + dz]);
                        }
                     }
                  }
               }
            }
         }
      }

      return Collections.unmodifiableMap(levels);
   }

   /**
    * For each shaped layer-0 overlay tile with a surface type, stores the triangles drawn in the
    * overlay texture as tile-local fractions, six floats per triangle. Tiles with no such
    * triangles get an empty array, which excludes the whole tile.
    */
   private Map<Long, float[]> buildFlowEdges(ObjectGrid scene) {
      Map<Long, float[]> flows = new HashMap<>();
      FloorInstance[][] cells = scene.tiles[0];

      for (int x = 0; x < cells.length; x++) {
         for (int z = 0; cells[x] != null && z < cells[x].length; z++) {
            FloorInstance cell = cells[x][z];
            if (cell != null && cell.overlayId > 0 && cell.shapedTile != null) {
               HeightSampler.WaterType type = this.getWaterType(this.originX + x, this.originZ + z, cell.overlayId);
               if (type != null && type.isWaterSurface()) {
                  long key = packTileKey(0, this.originX + x, this.originZ + z);
                  TerrainChunkData mesh = cell.shapedTile;
                  FloatArray edges = new FloatArray();
                  if (mesh.triangleTexture != null) {
                     for (int i = 0; i < mesh.triangleA.length; i++) {
                        if (mesh.triangleTexture[i] == cell.overlayId) {
                           int[] vertices = new int[]{mesh.triangleA[i], mesh.triangleB[i], mesh.triangleC[i]};

                           for (int vertex : vertices) {
                              edges.add(mesh.vertexX[vertex] / 128.0F - x);
                              edges.add(mesh.vertexZ[vertex] / 128.0F - z);
                           }
                        }
                     }
                  }

                  flows.put(key, edges.toArray());
               }
            }
         }
      }

      return Collections.unmodifiableMap(flows);
   }

   /**
    * Adds one tile of a source's spread square to the 16-tile block containing it. Cells are
    * recorded only when the block was created for this texture, or for layer-0 surface water. Each
    * new cell's delay (source delay + 2 + rippleDelay) is also collected under its tile key.
    */
   private void addTileForSource(
      Map<Long, HeightSampler.WaterTile> waterTiles,
      Map<Long, HeightSampler.WaterTile> waterTilesById,
      Map<Long, IntArray> initialLevels,
      ObjectGrid scene,
      int originX,
      int originZ,
      HeightSampler.WaterSource src,
      int x,
      int z
   ) {
      int worldX = originX + x;
      int worldZ = originZ + z;
      HeightSampler.WaterType type = this.getWaterType(worldX, worldZ, src.typeId);
      if (type != null) {
         FloorInstance cell = getCell(scene, src.layer, x, z);
         if (cell != null) {
            applyTypeToCell(cell, src.typeId, type);
            // Integer division truncates toward zero: 37 gives block 32. For negative coordinates
            // the local offset can fall outside 0..15, and the range check below then skips the
            // cell.
            int tileX = worldX / 16 * 16;
            int tileZ = worldZ / 16 * 16;
            long base = packSurfaceKey(src.layer, worldX, worldZ);
            // Blocks are grouped by position and type id alone, but named by position, texture and
            // type. The first texture to reach a block owns the tile, and a later texture with the
            // same type shares it.
            long tileKey = base | (long)(type.typeId & 63) << 58;
            long surfaceKey = base | (long)src.typeId << 46 | (long)type.typeId << 58;
            HeightSampler.WaterTile tile = waterTiles.get(tileKey);
            if (tile == null) {
               tile = new HeightSampler.WaterTile(
                  surfaceKey, src.layer, tileX, tileZ, canonicalType(src.layer, src.typeId, type), src.texture, type
               );
               waterTiles.put(tileKey, tile);
               waterTilesById.put(surfaceKey, tile);
            }

            int localX = worldX - tile.tileX;
            int localZ = worldZ - tile.tileZ;
            boolean unroofedSurface = src.layer == 0 && type.isWaterSurface();
            if (localX >= 0 && localZ >= 0 && localX < 16 && localZ < 16) {
               // A second texture sharing a block only adds its cells when the water is a layer-0
               // surface.
               if (tile.key == surfaceKey || unroofedSurface) {
                  int delay = src.delay + 2 + type.rippleDelay;
                  HeightSampler.TileCell tileCell = new HeightSampler.TileCell(localX, localZ, delay);
                  long initialKey = packTileKey(src.layer, worldX, worldZ);
                  // TileCell equality includes the delay, so the same cell reached with a
                  // different delay is added again and both delays are kept.
                  if (tile.cells.add(tileCell)) {
                     IntArray sourceValues = initialLevels.get(initialKey);
                     if (sourceValues == null) {
                        sourceValues = new IntArray(4);
                        initialLevels.put(initialKey, sourceValues);
                     }

                     sourceValues.add(delay);
                  }
               }
            }
         }
      }
   }

   /**
    * Read-only view over the live map. It changes whenever updateView or a release runs.
    */
   public Collection<WaterSurface> getSurfaces() {
      return Collections.unmodifiableCollection(this.surfaces.values());
   }

   // Distance in tiles (capped at 8) from each water tile to the nearest present non-water tile.
   private Map<Long, Integer> buildTileDepthLevels(ObjectGrid scene) {
      // Every present cell on every layer starts at 0. Water overlay cells are then given the
      // radius of the first square ring that holds a present non-water cell, or 8 if none does
      // within 7. The centre ring is the cell itself, so water cells never get 0.
      Set<Long> WATER_SOURCE_ID = new HashSet<>();
      int originX = scene.getOriginX();
      int originZ = scene.getOriginZ();
      Map<Long, Integer> BASE_Y = new HashMap<>();
      if (scene.tiles == null) {
         return BASE_Y;
      } else {
         for (int mode = 0; mode < scene.tiles.length; mode++) {
            FloorInstance[][] cells = scene.tiles[mode];
            if (cells != null) {
               for (int x = 0; x < cells.length; x++) {
                  if (cells[x] != null) {
                     for (int z = 0; z < cells[x].length; z++) {
                        FloorInstance cell = cells[x][z];
                        if (cell != null) {
                           long tileKey = packTileKey(mode, originX + x, originZ + z);
                           BASE_Y.put(tileKey, 0);
                           if (isWaterTexture(cell.overlayId)) {
                              WATER_SOURCE_ID.add(tileKey);
                           }
                        }
                     }
                  }
               }
            }
         }

         for (long key : WATER_SOURCE_ID) {
            // Decodes the layer from bit 40 up and the 20-bit x and z, then converts them back to
            // scene-local indices.
            int mode = (int)(key >> 40);
            if (scene.tiles != null && mode >= 0 && mode < scene.tiles.length && scene.tiles[mode] != null) {
               int x = (int)(key >> 20 & 1048575L);
               int z = (int)(key & 1048575L);
               int startX = x - scene.getOriginX();
               int startZ = z - scene.getOriginZ();
               int maxShore = 8;
               int depth = maxShore;

               for (int r = 0; r < maxShore; r++) {
                  boolean boundary = false;

                  for (int dx = -r; dx <= r && !boundary; dx++) {
                     for (int dz = -r; dz <= r; dz++) {
                        // Only the ring's outer edge is tested. A water cell with dry land
                        // diagonally next to it gets 1. Missing or off-grid cells don't count as
                        // land.
                        if (Math.max(Math.abs(dx), Math.abs(dz)) == r) {
                           int nx = startX + dx;
                           int nz = startZ + dz;
                           if (nx >= 0
                              && nz >= 0
                              && scene.tiles[mode] != null
                              && nx < scene.tiles[mode].length
                              && scene.tiles[mode][nx] != null
                              && nz < scene.tiles[mode][nx].length
                              && scene.tiles[mode][nx][nz] != null
                              && !WATER_SOURCE_ID.contains(packTileKey(mode, x + dx, z + dz))) {
                              boundary = true;
                              break;
                           }
                        }
                     }
                  }

                  if (boundary) {
                     depth = r;
                     break;
                  }
               }

               BASE_Y.put(key, depth);
            }
         }

         return BASE_Y;
      }
   }

   /**
    * Sums the shore distances of the four tiles around a corner, with missing tiles as 8, then
    * divides by 32. The result is 1 far from shore, and distances 0, 2, 4, 8 give 14/32 = 0.4375.
    */
   static float averageShore(Map<Long, Integer> shoreLevels, int mode, int x, int z) {
      int total = 0;

      for (int dx = -1; dx <= 0; dx++) {
         for (int dz = -1; dz <= 0; dz++) {
            total += shoreLevels.getOrDefault(packTileKey(mode, x + dx, z + dz), 8);
         }
      }

      return total / 32.0F;
   }

   /**
    * Texture 669 and 1499..1503 on layer-0 surface water all map to 669, so the surface built for
    * them uses one id.
    */
   private static int canonicalType(int mode, int textureId, HeightSampler.WaterType type) {
      return mode == 0 && type.isWaterSurface() && (textureId == 669 || textureId >= 1499 && textureId <= 1503) ? 669 : textureId;
   }

   /**
    * Seeds each layer-0 surface source tile with its texture value as a colour, then blurs it over
    * 7×7 with weight 4 minus the ring distance. The loops run one step past the grid end in each
    * axis, so tiles just beyond the edge can get a colour too.
    */
   private Map<Long, Integer> buildTintMap(ObjectGrid scene) {
      Map<Long, Integer> seeds = new HashMap<>();
      Set<Integer> layers = new HashSet<>();
      int originX = scene.getOriginX();
      int originZ = scene.getOriginZ();

      for (HeightSampler.WaterSource src : this.sortedSources()) {
         int x = originX + (src.offsetX >> 7);
         int z = originZ + (src.offsetZ >> 7);
         HeightSampler.WaterType type = this.getWaterType(x, z, src.typeId);
         if (type != null && type.isWaterSurface()) {
            seeds.putIfAbsent(packTileKey(src.layer, x, z), src.texture);
            layers.add(src.layer);
         }
      }

      Map<Long, Integer> smoothed = new HashMap<>();
      if (seeds.isEmpty()) {
         return smoothed;
      } else {
         for (int mode : layers) {
            FloorInstance[][] cells = scene.tiles[mode];
            if (cells != null) {
               for (int limit = 0; limit <= cells.length; limit++) {
                  int rowLimit = limit < cells.length && cells[limit] != null ? cells[limit].length : cells.length;

                  for (int limitZ = 0; limitZ <= rowLimit; limitZ++) {
                     int reds = 0;
                     int greens = 0;
                     int blues = 0;
                     int totalWeight = 0;

                     for (int dx = -3; dx <= 3; dx++) {
                        for (int dz = -3; dz <= 3; dz++) {
                           Integer tint = seeds.get(packTileKey(mode, originX + limit + dx, originZ + limitZ + dz));
                           if (tint != null) {
                              // Colour channels are averaged separately. A red seed at the centre
                              // (weight 4) and a blue seed at ring 3 (weight 1) give red 255×4/5 =
                              // 204 and blue 255/5 = 51.
                              int weight = 4 - Math.max(Math.abs(dx), Math.abs(dz));
                              reds += (tint >> 16 & 255) * weight;
                              greens += (tint >> 8 & 255) * weight;
                              blues += (tint & 255) * weight;
                              totalWeight += weight;
                           }
                        }
                     }

                     if (totalWeight > 0) {
                        smoothed.put(packTileKey(mode, originX + limit, originZ + limitZ), reds / totalWeight << 16 | greens / totalWeight << 8 | blues / totalWeight);
                     }
                  }
               }
            }
         }

         return Collections.unmodifiableMap(smoothed);
      }
   }

   /**
    * Shore distance scaled to 0..1. A tile with no entry counts as fully offshore (1), and before
    * any origin is set the factor is 0.
    */
   private float getShoreFactor(int mode, int tileX, int tileZ) {
      if (this.originX == Integer.MIN_VALUE) {
         return 0.0F;
      } else {
         long tileKey = packTileKey(mode, this.originX + tileX, this.originZ + tileZ);
         Integer depth = this.shoreDistances.get(tileKey);
         return depth == null ? 1.0F : depth / 8.0F;
      }
   }

   /**
    * Drops tracking, sources and maps, and disposes every surface. The revision bump marks
    * anything cached against the old sources as stale.
    */
   public void clear() {
      this.reset();
      this.sourceLevels = Collections.emptyMap();
      this.shoreLevels = Collections.emptyMap();
      this.surfaceTriangles = Collections.emptyMap();
      this.sources.clear();
      this.sourceRevision.incrementAndGet();
      this.releaseSurfaces();
   }

   /**
    * Like clear, but the surfaces and built markers stay. The next updateView sees a new revision
    * and, with no sources left, disposes the surfaces then. Clearing surfaceCacheLevels forces
    * sampleMaxSurface to wipe its cache.
    */
   public void resetCaches() {
      this.reset();
      this.surfaceCacheLevels = null;
      this.sourceLevels = Collections.emptyMap();
      this.shoreLevels = Collections.emptyMap();
      this.surfaceTriangles = Collections.emptyMap();
      this.sources.clear();
      this.sourceRevision.incrementAndGet();
   }

   /**
    * Returns how many surfaces were disposed. Resetting the built markers makes the next
    * updateView rebuild even if nothing else changed.
    */
   public int releaseSurfaces() {
      int removed = this.surfaces.size();
      this.disposeSurfaces();
      this.builtRevision = Long.MIN_VALUE;
      this.builtOriginX = Integer.MIN_VALUE;
      this.builtOriginZ = Integer.MIN_VALUE;
      this.viewOriginX = Integer.MIN_VALUE;
      this.viewOriginZ = Integer.MIN_VALUE;
      return removed;
   }

   /**
    * The registry only accepts the scene whose getWaterRegistry returns this same instance.
    */
   private void requireOwner(ObjectGrid scene) {
      if (scene == null || scene.getWaterRegistry() != this) {
         throw new IllegalArgumentException("water registry must be used with its owning source scene");
      }
   }

   private void disposeSurfaces() {
      for (WaterSurface surf : this.surfaces.values()) {
         surf.dispose();
      }

      this.surfaces.clear();
   }

   private static int clamp(int value, int minimum, int maximum) {
      return Math.max(minimum, Math.min(maximum, value));
   }

   private static float clamp(float value, float minimum, float maximum) {
      return Math.max(minimum, Math.min(maximum, value));
   }

   /**
    * Takes a copy of the concurrent values and sorts it, so sources added meanwhile don't disturb
    * the pass.
    */
   private ArrayList<HeightSampler.WaterSource> sortedSources() {
      ArrayList<HeightSampler.WaterSource> list = new ArrayList<>(this.sources.values());
      Collections.sort(list, (a, b) -> Long.compare(a.order, b.order));
      return list;
   }

   /**
    * Any missing grid, row or cell, or an index out of range, gives null instead of throwing.
    */
   private static FloorInstance getCell(ObjectGrid scene, int mode, int x, int z) {
      return scene == null || scene.tiles == null || mode < 0 || mode >= scene.tiles.length
         ? null
         : (scene.tiles[mode] != null && x >= 0 && x < scene.tiles[mode].length ? (scene.tiles[mode][x] != null && z >= 0 && z < scene.tiles[mode][x].length ? scene.tiles[mode][x][z] : null) : null);
   }

   private static boolean sourceExists(HeightSampler sampler, int mode, int x, int z) {
      return sampler != null && sampler.hasSourceAt(mode, x, z);
   }

   private static FloorInstance getCellAt(FloorInstance[][] cells, int x, int z) {
      if (cells != null && x >= 0 && x < cells.length) {
         FloorInstance[] row = cells[x];
         return row != null && z >= 0 && z < row.length ? row[z] : null;
      } else {
         return null;
      }
   }

   /**
    * Copies the type's depth parameters into the cell for computeDepth. Later sources overwrite
    * earlier ones on shared cells.
    */
   private static void applyTypeToCell(FloorInstance cell, int textureId, HeightSampler.WaterType type) {
      cell.tertiaryId = textureId;
      cell.alpha = type.baseLevel;
      cell.scaleFactor = type.flowScale;
      cell.mode = type.spreadRadius;
   }

   // Key of a source by layer and 32-unit cell of its offsets.
   private static long packSourceKey(int mode, int x, int z) {
      // Callers pass tile << 7, so each tile becomes 4 steps of 32: tile (3, 5) on layer 0 gives x
      // step 12 and z step 20.
      return (long)(x / 32) << 28 | (long)mode << 56 | z / 32;
   }

   // Key of a 16-tile block: layer in bits 40+, x in bits 20-39, z below.
   private static long packSurfaceKey(int mode, int x, int z) {
      // Block x keeps 20 bits. World tile 1000 becomes block 62.
      return (long)(z / 16 & 16777215) | (long)(x / 16 & 1048575) << 20 | (long)mode << 40;
   }

   // Key of a single tile: layer in bits 40+, x in bits 20-39, z in bits 0-19.
   static long packTileKey(int mode, int x, int z) {
      // x and z are masked to 20 bits, so world tile (3200, 3180) on layer 1 packs as 3180 | 3200
      // << 20 | 1 << 40.
      return (long)z & 1048575L | (long)mode << 40 | ((long)x & 1048575L) << 20;
   }

   /**
    * Water type parameters. The final fields come from the constructor. The mutable fields are set
    * once by the static initializer helpers, and applyTypeToCell, applyScene and updateView read
    * them.
    */
   public static final class WaterType {
      private static int nextTypeId = 0;
      public final int typeId;
      public final boolean isLiquid;
      public final float textureScale;
      public final float textureSize;
      public final float noiseScale;
      public final float maxDepth;
      public final float depthStep;
      public final boolean isShallow;
      public final float tintFactor;
      public final float colorRate;
      public final float waveSpeed;
      public final float surfaceHeight;
      public final int rippleDelay;
      public final int spreadRadius;
      public final float smoothing;
      public float baseLevel;
      public float flowScale;
      public int tintIndex;
      public int alphaValue;
      public int edgeTexture;
      public int tintColor;
      public int spreadCells;
      public boolean spreadInner;
      public float[][] flowPoints;

      /**
       * Types with a modelled water surface need a positive maxDepth. The five types listed are
       * excluded by identity even though their maxDepth is positive.
       */
      public boolean isWaterSurface() {
         return this.maxDepth > 0.0F
            && this != HeightSampler.REGION_3158_3160_WATER
            && this != HeightSampler.TEXTURE_668_WATER
            && this != HeightSampler.TEXTURE_598_WATER
            && this != HeightSampler.TEXTURE_651_WATER
            && this != HeightSampler.TEXTURE_651_Z6000_WATER;
      }

      public WaterType(
         boolean isLiquid,
         float textureScale,
         float textureSize,
         float noiseScale,
         float maxDepth,
         float depthStep,
         boolean isShallow,
         float tintFactor,
         float colorRate,
         float waveSpeed,
         float surfaceHeight,
         int rippleDelay,
         int spreadRadius,
         float smoothing
      ) {
         // Defaults applied before the arguments. setTypeParams, setTypeScale and setTypeFlag
         // overwrite them for every type built in the static initializer.
         this.flowScale = 4.0F;
         this.tintIndex = -1;
         this.alphaValue = 120;
         this.edgeTexture = -1;
         this.tintColor = 6373407;
         this.flowPoints = new float[0][4];
         // Ids come from a static counter, so they depend on how many types were built before.
         // addTileForSource packs them into bits 58 and up of its keys.
         this.typeId = nextTypeId++;
         this.isLiquid = isLiquid;
         this.textureScale = textureScale;
         this.textureSize = textureSize;
         this.noiseScale = noiseScale;
         this.maxDepth = maxDepth;
         this.depthStep = depthStep;
         this.isShallow = isShallow;
         this.tintFactor = tintFactor;
         this.colorRate = colorRate;
         this.waveSpeed = waveSpeed;
         this.surfaceHeight = surfaceHeight;
         this.rippleDelay = rippleDelay;
         this.spreadRadius = spreadRadius;
         this.smoothing = smoothing;
         // For example, a surfaceHeight of 94 gives baseLevel 30. It is never negative.
         this.baseLevel = Math.max(0.0F, surfaceHeight - 64.0F);
      }
   }

   /**
    * Immutable ripple record. Positions are in world units and start times in milliseconds.
    */
   static final class Ripple {
      final float x;
      final float height;
      final float z;
      final float radius;
      final float strength;
      final int type;
      final long startTime;
      final boolean persistent;
      final long ownerKey;
      final int ownerIndex;

      Ripple(float x, float height, float z, int type, long startTime, float radius, float strength, boolean persistent) {
         this(x, height, z, type, startTime, radius, strength, persistent, 0L, -1);
      }

      Ripple(
         float x,
         float height,
         float z,
         int type,
         long startTime,
         float radius,
         float strength,
         boolean persistent,
         long ownerKey,
         int ownerIndex
      ) {
         this.ownerKey = ownerKey;
         this.ownerIndex = ownerIndex;
         this.x = x;
         this.height = height;
         this.z = z;
         this.type = type;
         this.startTime = startTime;
         // Radius is clamped to 8..192 whatever the caller asks, so a requested 240 becomes 192.
         this.radius = Math.min(192.0F, Math.max(8.0F, radius));
         this.strength = strength;
         this.persistent = persistent;
      }
   }

   /**
    * Frozen copy of the ripple list plus the time it was taken. Ripple ages in one frame are
    * measured against this one time.
    */
   static final class RippleSnapshot {
      final HeightSampler.Ripple[] ripples;
      final long timeMs;

      RippleSnapshot(HeightSampler.Ripple[] ripples, long timeMs) {
         this.ripples = ripples;
         this.timeMs = timeMs;
      }
   }

   /**
    * One cell of a 16-tile block, given by local x and z with its delay.
    */
   static final class TileCell {
      final int x;
      final int z;
      final int delay;

      TileCell(int x, int z, int delay) {
         this.x = x;
         this.z = z;
         this.delay = delay;
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof HeightSampler.TileCell)) {
            return false;
         } else {
            HeightSampler.TileCell tc = (HeightSampler.TileCell)o;
            // Delay takes part in equality, so one position can appear more than once with
            // different delays.
            return this.x == tc.x && this.z == tc.z && this.delay == tc.delay;
         }
      }

      @Override
      public int hashCode() {
         return 31 * (31 * this.x + this.z) + this.delay;
      }
   }

   /**
    * Position and layer key, matched by value in addPendingKey but compared by identity in
    * commitPendingKeys.
    */
   static final class WaterKey {
      final int x;
      final int z;
      final int layer;

      WaterKey(int x, int z, int layer) {
         this.x = x;
         this.z = z;
         this.layer = layer;
      }

      boolean matches(int x, int z, int layer) {
         return this.x == x && this.z == z && this.layer == layer;
      }
   }

   /**
    * Last ripple anchor for a tracked object. kind holds the layer, and frameToken is the frame it
    * was last seen, used by pruneStale.
    */
   private static final class TrackedObject {
      int x;
      int z;
      int kind;
      int frameToken;
      long lastTime;

      TrackedObject(int x, int z, int kind, long now) {
         this.x = x;
         this.z = z;
         this.kind = kind;
         this.lastTime = now;
      }
   }

   /**
    * Wading-player state. x and z are the player position, prevX and prevZ the target position
    * where ripples are placed, and frame the last animation frame seen.
    */
   private static final class TrackedPlayer {
      int x;
      int z;
      int prevX;
      int prevZ;
      int kind;
      int animation;
      int frame;
      int frameToken;
      /**
       * Long.MIN_VALUE means no ripple yet, which skips the cooldown check for the first strike.
       */
      long lastTime = Long.MIN_VALUE;
   }

   /**
    * One registered source. offsetX and offsetZ are in 128 units per tile, and order is its
    * position in insertion order.
    */
   private static final class WaterSource {
      final int layer;
      final int offsetX;
      final int offsetZ;
      final int typeId;
      final int texture;
      final int delay;
      final boolean inset;
      final long order;

      /**
       * The fourth argument is stored as typeId, which is used for water-type lookup, and the
       * fifth as texture, which is used for tint seeds and tile ownership.
       */
      WaterSource(int layer, int offsetX, int offsetZ, int texture, int textureId, int delay, boolean inset, long order) {
         this.layer = layer;
         this.offsetX = offsetX;
         this.offsetZ = offsetZ;
         this.typeId = texture;
         this.texture = textureId;
         this.delay = delay;
         this.inset = inset;
         this.order = order;
      }
   }

   /**
    * Groups a block's cells for one WaterSurface. The field named originX holds the source layer,
    * lightLevel the canonical texture id, and shadeLevel the source's texture value, as passed by
    * addTileForSource.
    */
   private static final class WaterTile {
      final long key;
      final int originX;
      final int tileX;
      final int tileZ;
      final int lightLevel;
      final int shadeLevel;
      final HeightSampler.WaterType type;
      /**
       * Insertion-ordered, so cells reach the surface in the order the sources added them.
       */
      final LinkedHashSet<HeightSampler.TileCell> cells = new LinkedHashSet<>();

      WaterTile(long key, int originX, int tileX, int tileZ, int lightLevel, int shadeLevel, HeightSampler.WaterType type) {
         this.key = key;
         this.originX = originX;
         this.tileX = tileX;
         this.tileZ = tileZ;
         this.lightLevel = lightLevel;
         this.shadeLevel = shadeLevel;
         this.type = type;
      }
   }
}
