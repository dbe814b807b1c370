/*
 * Drives one terrain frame per renderer frame number. It reconciles the terrain chunk cache when
 * that cache is dirty, recomputes per-frame lighting and fog, and rebuilds texture-id lists when
 * the visible planes, tile window or world change. It then builds the camera matrix, draws
 * entities, renders shadow cascades and records timing statistics. Per-frame state sits in static
 * fields keyed on XyrenWorldRenderer.getFrame(), so renderFrame and refreshLighting each run at
 * most once per frame, and the public getters can call refreshState freely. The terrain draw runs
 * later through updateChunkStateFromClient, and only once renderFrame has completed the same
 * frame. When chunk lighting is on, drawTile and drawSurface bind per-chunk light-effect batches,
 * cached per chunk and invalidated by bumping chunkVersion.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.platform.PlatformRuntime;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.util.region.SceneBuilderJob;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Orchestrates terrain rendering: shader state, lighting, shadow passes and per-tile chunk light binding.
 */
public final class TerrainRenderer {
    private static final float tileScale = 1024.0f;
    private static final float halfTile = 50.0f;
    static final float halfEpsilon = 0.25f;
    static final float smallEpsilon = 0.001f;
    static final int lightSourceA = 32926;
    static final int lightSourceB = 32927;
    static final float edgeEpsilon = 0.01f;
    static final float slopeLimit = 0.8375f;
    static final float negativeSlopeLimit = -0.8375f;
    static final float tinyOffset = 0.05f;
    static final float shadowBias = 0.4f;
    private static final float zeroFloat = 0.0f;

    private static final int cellSize = 8;
    /**
     * Side, in tiles, of the square chunk that drawTile groups nodes into. alignDown snaps tile
     * coordinates to it, and drawSurface uses twice this size.
     */
    static final int chunkSize = 8;
    private static final int windowRadiusSmall = 16;
    private static final int windowRadiusLarge = 32;
    static final int chunkShift = 16;

    /**
     * Timing and counter snapshot of the last completed frame. Only recordStats and
     * updateChunkStateFromClient write it, and describeStats and the rebuild getters read it;
     * volatile lets a reader on another thread see whole values.
     */
    private static volatile long totalTimeNanos;
    private static volatile long shaderTimeNanos;
    private static volatile long collectTimeNanos;
    private static volatile long atlasTimeNanos;
    private static volatile long floorBlendTimeNanos;
    private static volatile long buildFloorTimeNanos;
    private static volatile long meshUploadTimeNanos;
    private static volatile long dynamicUploadTimeNanos;
    private static volatile long projectionTimeNanos;
    private static volatile long shadowTimeNanos;
    private static volatile long drawTimeNanos;
    private static volatile int shadowDrawCount;
    private static volatile boolean rebuiltThisFrame;
    private static volatile boolean fastPathActive;
    private static volatile int vertexCount;
    private static volatile String rebuildReason = "none";
    /**
     * Frame number for which renderFrame last ran to the end. It starts at Integer.MIN_VALUE so
     * the first frame always runs, and an early return leaves it unchanged so a later call in the
     * same frame retries.
     */
    private static volatile int frameKey = Integer.MIN_VALUE;
    /**
     * Accumulated frame delta. It is passed to shaders as time and fog animation input and never
     * resets.
     */
    static float elapsedTime;

    private static com.alrevia.xyren.client.render.terrain.GameRenderShader terrainShader;
    private static GameRenderShader shadowShader;
    private static GameRenderShader floorShadowShader;
    private static boolean floorShaderResolved;
    private static boolean floorShaderReady;

    /**
     * Per-chunk light batches for drawTile, keyed by cacheKey(plane, chunkX, chunkY). applyFog
     * empties it whenever chunk lighting switches off.
     */
    private static final HashMap<Long, CachedChunk> chunkCache = new HashMap(256);
    /**
     * Built only when LightManager.enabled holds at class load; every use checks for null and falls
     * back to a linear scan.
     */
    private static final VisibilityCache visibilityCache = LightManager.getInstance().isEnabled() ? new VisibilityCache() : null;
    /**
     * Light effects published by the last LightManager build. It is replaced as a whole, never
     * modified in place, so VisibilityCache can compare it by identity.
     */
    private static List<LightSource> chunkList = Collections.emptyList();
    private static LightSource chunkOwner;
    private static int chunkCapacity = 1;
    /**
     * Incremented by updateChunkState when the effect set changes. Any cache whose stored version
     * differs is treated as stale by isChunkStale.
     */
    private static int chunkVersion;
    private static int lastChunkFrame = Integer.MIN_VALUE;
    private static long lastChunkTime;
    private static long lastChunkHash;
    /**
     * Bumped by markDirty, markDirtyForced and a full clear. It feeds hashChunks, so the next
     * throttled hash check sees a change and bumps chunkVersion.
     */
    private static int chunkEpoch;
    private static boolean chunkSetActive;
    private static boolean chunkModeEnabled;
    /**
     * Mirror of the program and texture ids last bound by bindBatch. sameBinding compares against
     * it so an identical batch is not re-uploaded. bindBatch grows the array when a batch has more
     * than 16 ids.
     */
    private static int[] boundTextureIds = new int[16];
    private static int boundTextureCount;
    private static ShaderProgram boundProgram;

    private static boolean terrainShaderFailed;
    private static boolean shadowShaderFailed;

    private static int debugFrameCount;
    private static int frameCounter;

    private static final Matrix4 drawProjection = new Matrix4();
    private static final Matrix4 viewMatrix = new Matrix4();

    private static final float[] lightPosition = new float[3];
    private static final float[] lightingData = new float[12];
    private static int fogColor;
    private static float fogStart = 1f;
    private static float fogEnd = 1f;
    private static float floorBlendAmount;
    private static float wreckBlend;
    private static float wreckX;
    private static float wreckZ;
    private static int wreckHeight;
    private static final Matrix4[] shadowMatrices = new Matrix4[4];
    private static final int[] shadowTextureIds = new int[4];

    private static final Matrix4 projectionMatrix = new Matrix4();
    private static final Matrix4 rotationMatrix = new Matrix4();
    private static final Matrix4 translationMatrix = new Matrix4();
    /**
     * Plane range, tile window and world used by the last accepted rebuild. The -1 and null values
     * never match a real window, so the next frame counts as changed.
     */
    private static int lastPlaneMin = -1;
    private static int lastPlaneMax = -1;
    private static int lastWindowX0 = -1;
    private static int lastWindowX1 = -1;
    private static int lastWindowY0 = -1;
    private static int lastWindowY1 = -1;
    private static ObjectGrid lastWorld;

    /**
     * Set by markDirty calls and at startup. Cleared only after a frame where admitPlanes
     * succeeded, so a request made while planes were hidden is not lost.
     */
    private static volatile boolean dirty = true;

    private static int staticBlockedCount;

    /**
     * Frame stamp that limits refreshLighting to one recomputation per frame. All lighting fields
     * below are its outputs.
     */
    private static int lastStateFrame = Integer.MIN_VALUE;
    private static boolean hasLighting;
    private static float lightingScale;
    private static int cameraOffsetX;
    private static int cameraOffsetZ;
    private static int cameraOffsetY;
    private static int worldPlaneX;
    private static int worldPlaneY;
    private static int worldPlaneZ;
    private static ObjectGrid activeWorld;
    private static int centerSampleX;
    private static int centerSampleY;
    private static int centerSampleZ;
    private static int activePlane;
    private static int planeTileX;
    private static int planeTileY;
    /**
     * Room for 8 axis-aligned boxes of 3 floats each. countLightBoxes scans tiles within 12 of the
     * player tile.
     */
    private static final int lightBoxStride = 8;
    private static final int lightBoxRadius = 12;
    private static final float[] lightBoxMinimums = new float[lightBoxStride * 3];
    private static final float[] lightBoxMaximums = new float[lightBoxStride * 3];
    private static int lastLightFrame = Integer.MIN_VALUE;
    private static int lightBoxCount;

    private static final float[] cameraPosition = new float[3];

    /**
     * Outcome of decideClearAction for a dirty terrain cache: leave it for now, revalidate it
     * against the current world, or clear everything.
     */
    enum ClearRequestAction {
        WAIT,
        REVALIDATE,
        CLEAR
    }

    /**
     * Forced eviction, or a dirty cache without a floor revision, always clears. With a floor
     * revision and no force, a world that is not ready waits, as does a cached plane belonging to
     * another world; otherwise the cache revalidates when it can and clears when it cannot. For
     * example (false, true, true, true, true, true) gives REVALIDATE, and (false, true, true,
     * false, false, false) gives CLEAR.
     */
    static ClearRequestAction decideClearAction(boolean forceEviction, boolean floorRevision, boolean worldReady,
            boolean planeCached, boolean sameWorld, boolean canRevalidate) {
        if (!forceEviction && floorRevision) {
            if (!worldReady || planeCached && !sameWorld) {
                return ClearRequestAction.WAIT;
            }
            if (canRevalidate) {
                return ClearRequestAction.REVALIDATE;
            }
        }
        return ClearRequestAction.CLEAR;
    }

    /**
     * Reported in describeStats as a2c. True only on desktop, after RenderSettings has counted at
     * least one frame, and while RenderSettings shadows are off.
     */
    static boolean canUseFastPath() {
        return !RenderSettings.isMobilePlatform() && RenderSettings.frameCounter > 0
                && !RenderSettings.shadowsEnabled;
    }

    /**
     * The finally block drains the force-full-eviction request even when renderFrame throws or
     * returns early, so one request never carries into later frames.
     */
    public static void render(Client client) {
        try {
            renderFrame(client);
        } finally {
            TextureAssetManager.drainForceFullEviction();
        }
    }

    /**
     * Deep tracing is on for every desktop build. On mobile it needs the xyren.deepFrameTrace
     * system property.
     */
    private static boolean isDeepFrameTrace() {
        return !RenderSettings.isMobilePlatform()
                || Boolean.getBoolean("xyren.deepFrameTrace");
    }

    private TerrainRenderer() {
    }

    /**
     * Unbounded window that clampWindow cuts down to the grid's real size.
     */
    private static TileWindow fullWindow() {
        return new TileWindow(0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Subtracts the remainder. Java's remainder keeps the sign of the value, so negatives round
     * toward zero: alignDown(13, 8) is 8, and alignDown(-3, 8) is 0, not -8.
     */
    static int alignDown(int value, int alignment) {
        return value - value % alignment;
    }

    /**
     * Rounds non-negative values up to a multiple, e.g. alignUp(13, 8) = (13 + 7) / 8 * 8 = 16.
     */
    private static int alignUp(int value, int alignment) {
        return (value + alignment - 1) / alignment * alignment;
    }

    /**
     * Clamps each bound into 0..grid size and keeps x1 >= x0 and y1 >= y0. A grid with no rows or
     * columns gives an empty window at the origin.
     */
    private static TileWindow clampWindow(ObjectGrid grid, TileWindow window) {
        int maxX = maxRowCount(grid);
        int maxY = maxColumnCount(grid);
        if (maxX <= 0 || maxY <= 0) {
            return new TileWindow(0, 0, 0, 0);
        }
        int x0 = Math.max(0, Math.min(window.x0, maxX));
        int y0 = Math.max(0, Math.min(window.y0, maxY));
        int x1 = Math.max(x0, Math.min(window.x1, maxX));
        int y1 = Math.max(y0, Math.min(window.y1, maxY));
        return new TileWindow(x0, x1, y0, y1);
    }

    /**
     * Largest second-level array length across all planes of grid.tiles, skipping null planes. A
     * null grid or null cells gives 0.
     */
    static int maxRowCount(ObjectGrid grid) {
        if (grid == null || grid.tiles == null) {
            return 0;
        }
        int max = 0;
        for (FloorInstance[][] levels : grid.tiles) {
            if (levels != null) {
                max = Math.max(max, levels.length);
            }
        }
        return max;
    }

    /**
     * Largest innermost array length across every plane and row, so a ragged grid is sized by its
     * longest row.
     */
    static int maxColumnCount(ObjectGrid grid) {
        if (grid == null || grid.tiles == null) {
            return 0;
        }
        int max = 0;
        for (FloorInstance[][] level : grid.tiles) {
            if (level != null) {
                for (FloorInstance[] column : level) {
                    if (column != null) {
                        max = Math.max(max, column.length);
                    }
                }
            }
        }
        return max;
    }

    /**
     * One below the thread budget, held to 2..6. For example, 8 desktop cores give a budget of 10
     * and 6 workers; an Intel GPU with 4 cores gives a budget of 4 and 3 workers.
     */
    static int workerThreadCount() {
        return clampInt(computeThreadBudget() - 1, 2, 6);
    }

    /**
     * Mobile uses cores minus two, held to 2..4. Desktop with an Intel GPU uses the raw core count
     * held to 2..4. Other desktops add two and hold to 4..12. A missing RenderSettings instance
     * counts as non-Intel.
     */
    private static int computeThreadBudget() {
        int available = Runtime.getRuntime().availableProcessors();
        if (RenderSettings.isMobilePlatform()) {
            // Mobile targets get 2-4 threads.
            return clampInt(available - 2, 2, 4);
        }
        RenderSettings caps = RenderSettings.getInstance();
        boolean intel = caps != null && caps.hasIntelRenderer();
        int limit = intel ? 4 : 12;
        int reserve = intel ? 0 : 2;
        int floor = intel ? 2 : 4;
        return clampInt(available + reserve, floor, limit);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static float clampFloat(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Planes are held to 0..3 here and throughout the lighting code.
     */
    static int clampPlane(int plane) {
        if (plane < 0) {
            return 0;
        }
        return plane > 3 ? 3 : plane;
    }

    /**
     * A positive zoomOverride wins over zoomTarget.
     */
    private static int zoomValue() {
        return Client.zoomOverride > 0 ? Client.zoomOverride : Client.zoomTarget;
    }

    public static float zeroValue() {
        return zeroFloat;
    }

    /**
     * Returns 1 (fully shown) for null, menu, skipped nodes or any unresolved coordinate.
     * Otherwise it asks the chunk cache for a per-node value for this frame, where a negative
     * result means no value is cached. It falls back to shadowFactor at the centre of the node's
     * 8-tile cell.
     */
    static float shadeFactor(TerrainTile node) {
        if (node == null || Client.inMenu || isSkipped(node)) {
            return 1f;
        }
        int plane = tileX(node);
        int x = tileY(node);
        int z = tileZ(node);
        if (plane == Integer.MIN_VALUE || x == Integer.MIN_VALUE || z == Integer.MIN_VALUE) {
            return 1f;
        }
        // Prefers the node's raw tile fields for the cache lookup and uses the override-resolved
        // values only when those raw fields are unset.
        int renderX = node.tileX != Integer.MIN_VALUE ? node.tileX : x;
        int renderZ = node.tileY != Integer.MIN_VALUE ? node.tileY : z;
        float cached = TextureAssetManager.terrainRenderer.floorOpacityAt(XyrenWorldRenderer.getFrame(), plane,
                renderX, renderZ);
        if (cached >= 0f) {
            return cached;
        }
        return shadowFactor(plane, cellCenter(x, cellSize), cellCenter(z, cellSize));
    }

    /**
     * Hidden nodes, kinds 1 and 2, and nodes whose model is flagged visible are never faded, so
     * shadeFactor returns 1 for them.
     */
    private static boolean isSkipped(TerrainTile node) {
        return node.hidden || node.kind == 1 || node.kind == 2 || node.model == null;
    }

    /**
     * Layer override wins, then plane override, then the node's own plane.
     */
    private static int tileX(TerrainTile node) {
        if (node.layerOverride != Integer.MIN_VALUE) {
            return node.layerOverride;
        }
        return node.planeOverride != Integer.MIN_VALUE ? node.planeOverride : node.plane;
    }

    private static int tileY(TerrainTile node) {
        return node.tileXOverride != Integer.MIN_VALUE ? node.tileXOverride : node.tileX;
    }

    private static int tileZ(TerrainTile node) {
        return node.tileYOverride != Integer.MIN_VALUE ? node.tileYOverride : node.tileY;
    }

    /**
     * Snaps to the middle of the containing cell with floorDiv, so negatives go the right way:
     * coord 13 with size 8 gives 12.0, and coord -3 gives -4.0.
     */
    private static float cellCenter(int coord, int size) {
        return Math.floorDiv(coord, size) * size + size * 0.5f;
    }

    /**
     * Checks run in this order. A cache holding a visible plane for this frame answers directly.
     * With roofs off outside the menu, planes above the player plane are hidden. Planes up to the
     * default plane are shown. Without a roof-cut tile, or in the menu, everything is shown.
     * Without closeOnly, higher planes are hidden. Otherwise only points within the radius of the
     * cut tile are hidden.
     */
    static float shadowFactor(int plane, float x, float z) {
        TerrainChunkCache cache = TextureAssetManager.terrainRenderer;
        if (cache.isPlaneVisible(XyrenWorldRenderer.getFrame()))
            return cache.roofAlphaAt(plane, x, z);
        int visibleFromPlane = clampPlane(ObjectGrid.getViewPlane());
        if (Client.roofsOff && !Client.inMenu) {
            return plane <= clampPlane(Client.plane) ? 1f : 0f;
        }
        if (plane <= visibleFromPlane) {
            return 1f;
        }
        int cutX = Client.roofCutTileX;
        int cutZ = Client.roofCutTileY;
        if (cutX < 0 || cutZ < 0 || Client.inMenu) {
            return 1f;
        }
        if (!Client.roofsCloseOnly) {
            return 0f;
        }
        // The radius grows with zoom, e.g. zoom 1000 gives round(24 + 2) = 26 tiles. The squared
        // comparison avoids a square root.
        int radius = Math.round(24f + zoomValue() * 0.002f);
        float dx = x - cutX;
        float dz = z - cutZ;
        return dx * dx + dz * dz < radius * radius ? 0f : 1f;
    }

    private static int[] toSortedArray(IntSet set) {
        return toIntArray(set, true);
    }

    /**
     * Copies the IntSet through its iterator. It trims the array if fewer items came out than size
     * reported, and sorts on request. Null or empty input gives a new empty array.
     */
    private static int[] toIntArray(IntSet set, boolean sorted) {
        if (set == null || set.size == 0) {
            return new int[0];
        }
        int[] array = new int[set.size];
        int i = 0;
        IntSet.IntSetIterator iterator = set.iterator();
        while (iterator.hasNext) {
            array[i++] = iterator.next();
        }
        if (i != array.length) {
            array = Arrays.copyOf(array, i);
        }
        if (sorted) {
            Arrays.sort(array);
        }
        return array;
    }

    /**
     * Bumps the chunk epoch and the local dirty flag, so the next frame rebuilds its texture
     * lists, and asks the cache to invalidate its atlas.
     */
    public static void markDirty() {
        bumpChunkEpoch();
        dirty = true;
        TextureAssetManager.terrainRenderer.invalidateAtlas();
    }

    /**
     * Same as markDirty, but calls the cache's markDirty2 in place of invalidateAtlas.
     */
    public static void markDirtyForced() {
        bumpChunkEpoch();
        dirty = true;
        TextureAssetManager.terrainRenderer.markDirty();
    }

    static double nanosToMillis(long nanos) {
        return nanos / 1_000_000d;
    }

    /**
     * Publishes the frame's measurements at once at the end of renderFrame. A null reason is
     * stored as "unknown" so describeStats never prints null.
     */
    private static void recordStats(long totalNanos, long shaderNanos, long collectNanos,
                                    long atlasNanos, long floorBlendNanos, long buildFloorNanos,
                                    long meshUploadNanos, long dynamicUploadNanos, long projectionNanos,
                                    long shadowNanos, int shadowDraws, long drawNanos, boolean rebuilt,
                                    String reason, int verts, boolean fastPath) {
        totalTimeNanos = totalNanos;
        shaderTimeNanos = shaderNanos;
        collectTimeNanos = collectNanos;
        atlasTimeNanos = atlasNanos;
        floorBlendTimeNanos = floorBlendNanos;
        buildFloorTimeNanos = buildFloorNanos;
        meshUploadTimeNanos = meshUploadNanos;
        dynamicUploadTimeNanos = dynamicUploadNanos;
        projectionTimeNanos = projectionNanos;
        shadowTimeNanos = shadowNanos;
        shadowDrawCount = shadowDraws;
        drawTimeNanos = drawNanos;
        rebuiltThisFrame = rebuilt;
        rebuildReason = reason == null ? "unknown" : reason;
        vertexCount = verts;
        fastPathActive = fastPath;
    }

    /**
     * Returns the shadow pass time only while the stats belong to the current frame, and 0
     * otherwise, so a stale frame reads as no work.
     */
    public static long rebuildTime() {
        return frameKey == XyrenWorldRenderer.getFrame() ? shadowTimeNanos : 0L;
    }

    /**
     * Returns the shadow draw count summed from renderShadowCascade results, under the same
     * current-frame guard as rebuildTime.
     */
    public static int rebuildVertexCount() {
        return frameKey == XyrenWorldRenderer.getFrame() ? shadowDrawCount : 0;
    }

    /**
     * Formats the last published snapshot with Locale.US so decimal points stay fixed. Times are
     * shown in milliseconds through nanosToMillis.
     */
    public static String describeStats() {
        return String.format(Locale.US,
                "total=%.1f rebuild=%s reason=%s shader=%.1f collectTex=%.1f atlas=%.1f floorBlend=%.1f buildFloor=%.1f meshUpload=%.1f dynUpload=%.1f projection=%.1f shadow=%.1f shadowDraws=%d draw=%.1f verts=%d staticBlocked=%d texIds=%d floorBlend=%s planes=%d..%d window=%d..%d,%d..%d androidFast=%s a2c=%s shadowsReady=%s",
                nanosToMillis(totalTimeNanos), rebuiltThisFrame, rebuildReason,
                nanosToMillis(shaderTimeNanos), nanosToMillis(collectTimeNanos), nanosToMillis(atlasTimeNanos),
                nanosToMillis(floorBlendTimeNanos), nanosToMillis(buildFloorTimeNanos),
                nanosToMillis(meshUploadTimeNanos), nanosToMillis(dynamicUploadTimeNanos),
                nanosToMillis(projectionTimeNanos), nanosToMillis(shadowTimeNanos), shadowDrawCount,
                nanosToMillis(drawTimeNanos),
                TextureAssetManager.terrainRenderer.getVisibleFloorCount(), staticBlockedCount, vertexCount,
                TextureAssetManager.terrainRenderer.isFloorBlendReady(),
                lastPlaneMin, lastPlaneMax, lastWindowX0, lastWindowX1, lastWindowY0, lastWindowY1,
                fastPathActive, canUseFastPath(),
                isShadowReady());
    }

    /**
     * Lists every cause that differs from the last accepted rebuild, comma separated, then drops
     * the trailing comma. For example forced with 2 missing atlases gives "dirty,missing=2". No
     * cause gives "none".
     */
    private static String describeRebuild(boolean forced, int planeMin, int planeMax, TileWindow window, ObjectGrid world,
                                          int missingAtlases, int pendingAtlasRequests) {
        StringBuilder reason = new StringBuilder(64);
        if (forced) {
            reason.append("dirty,");
        }
        if (planeMax != lastPlaneMax || planeMin != lastPlaneMin) {
            reason.append("planes,");
        }
        if (window.x0 != lastWindowX0 || window.x1 != lastWindowX1 || window.y0 != lastWindowY0 || window.y1 != lastWindowY1) {
            reason.append("window,");
        }
        if (world != lastWorld) {
            reason.append("world,");
        }
        if (missingAtlases > 0) {
            reason.append("missing=").append(missingAtlases).append(',');
        }
        if (pendingAtlasRequests > 0) {
            reason.append("pending=").append(pendingAtlasRequests).append(',');
        }
        if (reason.length() == 0) {
            return "none";
        }
        reason.setLength(reason.length() - 1);
        return reason.toString();
    }

    /**
     * With chunk lighting off every pair counts as the same key. Otherwise both nodes must share a
     * plane and the same 8-tile chunk on both axes.
     */
    static boolean sameTileKey(TerrainTile left, TerrainTile right) {
        return !chunkModeEnabled
                || planeOf(left) == planeOf(right)
                && alignDown(worldXOf(left), chunkSize) == alignDown(worldXOf(right), chunkSize)
                && alignDown(worldYOf(left), chunkSize) == alignDown(worldYOf(right), chunkSize);
    }

    /**
     * Falls back to a plain shader bind when chunk lighting is off, the node is null, or the node
     * has no usable plane or tile. Static-mesh nodes keep their own cached light list. Other nodes
     * share one CachedChunk per 8x8 tile chunk, refilled only when stale, so every node in a chunk
     * gets the same light batch.
     */
    public static void drawTile(GameRenderShader shader, TerrainTile node) {
        if (shader == null) {
            return;
        }
        if (!chunkModeEnabled || node == null) {
            bindShader(shader);
            return;
        }
        if (node.hasTerrainData()) {
            drawStaticMesh(shader, node);
            return;
        }
        int plane = planeOf(node);
        int tileX = worldXOf(node);
        int tileY = worldYOf(node);
        if (plane < 0 || tileX == Integer.MIN_VALUE || tileY == Integer.MIN_VALUE) {
            bindShader(shader);
            return;
        }
        // Example: tile (21, 10) on plane 1 maps to chunk (16, 8), and every tile from 16..23 by
        // 8..15 reuses that entry.
        int chunkX = alignDown(tileX, chunkSize);
        int chunkY = alignDown(tileY, chunkSize);
        long cacheKey = cacheKey(plane, chunkX, chunkY);
        CachedChunk cached = chunkCache.get(cacheKey);
        if (cached == null) {
            cached = new CachedChunk();
            chunkCache.put(cacheKey, cached);
        }
        if (isChunkStale(cached.cachedValid, cached.cachedVersion)) {
            collectVisibleChunks(cached.chunkItems, plane, chunkX, chunkX + chunkSize, chunkY, chunkY + chunkSize, chunkSize, false);
            cached.cachedValid = true;
            cached.cachedVersion = chunkVersion;
        }
        drawBatch(shader, cached.chunkBatch, cached.chunkItems);
    }

    /**
     * Same staleness check as drawTile, but state lives on the StaticAreaMesh and the chunk starts
     * at the node's own tile, with no alignment.
     */
    private static void drawStaticMesh(GameRenderShader shader, TerrainTile node) {
        StaticAreaMesh mesh = node.terrainData;
        if (isChunkStale(mesh.visibleFlag, mesh.lastSeenFrame)) {
            int baseX = worldXOf(node);
            int baseY = worldYOf(node);
            collectVisibleChunks(mesh.renderEntries, mesh.getParentPlane(), baseX, baseX + chunkSize, baseY, baseY + chunkSize, chunkSize, false);
            mesh.visibleFlag = true;
            mesh.lastSeenFrame = chunkVersion;
        }
        drawBatch(shader, mesh.renderStats, mesh.renderEntries);
    }

    /**
     * A disabled shader skips the fill entirely. Otherwise the batch is refilled from the current
     * owner and capacity before binding.
     */
    private static void drawBatch(GameRenderShader shader, LightUniforms batch, List<LightSource> stats) {
        if (!shader.isCompiled()) {
            return;
        }
        batch.fill(chunkOwner, stats, chunkCapacity);
        drawCached(shader, batch);
    }

    /**
     * Water surfaces work on 16-tile chunks, twice drawTile's size, aligned down from the surface
     * offset. They pass strictPlane = true, so only enabled effects on exactly the same plane are
     * gathered.
     */
    public static void drawSurface(ShaderProgram program, WaterSurface cache) {
        if (program == null) {
            return;
        }
        if (!chunkModeEnabled || cache == null) {
            bindProgram(program);
            return;
        }
        int baseX = alignDown(cache.offsetX, chunkSize * 2);
        int baseY = alignDown(cache.offsetY, chunkSize * 2);
        if (isChunkStale(cache.hasCachedMesh, cache.lastBuildKey)) {
            collectVisibleChunks(cache.layers, cache.plane, baseX, baseX + chunkSize * 2, baseY, baseY + chunkSize * 2, chunkSize * 2, true);
            cache.hasCachedMesh = true;
            cache.lastBuildKey = chunkVersion;
        }
        cache.scratch.fill(chunkOwner, cache.layers, chunkCapacity);
        bindBatch(program, cache.scratch);
    }

    /**
     * Stale if never built, or built under an older chunkVersion. One increment of chunkVersion
     * therefore invalidates every cached chunk, mesh and surface together.
     */
    static boolean isChunkStale(boolean cached, int lastBuild) {
        return !cached || lastBuild != chunkVersion;
    }

    static boolean isChunkModeActive() {
        return chunkModeEnabled;
    }

    static int currentChunkVersion() {
        return chunkVersion;
    }

    static LightSource currentChunkOwner() {
        return chunkOwner;
    }

    static int currentChunkCapacity() {
        return chunkCapacity;
    }

    static Matrix4 viewMatrixRef() {
        return viewMatrix;
    }

    /**
     * Mixes plane, x and y into one long with xor-then-multiply steps. Different keys can in
     * principle collide, and colliding chunks would share a CachedChunk.
     */
    private static long cacheKey(int plane, int x, int y) {
        long h = 0xcbf29ce484222325L;
        h = (h ^ plane) * 1099511628211L;
        h = (h ^ x) * 1099511628211L;
        h = (h ^ y) * 1099511628211L;
        return h;
    }

    /**
     * Forgets the recorded binding so the next bindBatch or bindProgram always rebinds.
     */
    static void resetBoundProgram() {
        boundProgram = null;
        boundTextureCount = 0;
    }

    static void drawCached(GameRenderShader shader, LightUniforms batch) {
        if (shader == null || batch == null) {
            return;
        }
        bindBatch(shader.getProgram(), batch);
    }

    /**
     * Skips the GL bind when the same program already has the same ids in the same order.
     * Otherwise it binds and records the ids, growing the mirror array as needed.
     */
    private static void bindBatch(ShaderProgram program, LightUniforms batch) {
        if (program == null || batch == null) {
            return;
        }
        int count = batch.count();
        int[] ids = batch.getData();
        if (sameBinding(program, count, ids)) {
            return;
        }
        batch.bind(program);
        if (boundTextureIds.length < count) {
            boundTextureIds = new int[count];
        }
        System.arraycopy(ids, 0, boundTextureIds, 0, count);
        boundProgram = program;
        boundTextureCount = count;
    }

    /**
     * Element-wise compare of the first count ids. A different program or count fails at once.
     */
    private static boolean sameBinding(ShaderProgram program, int count, int[] ids) {
        if (boundProgram != program || boundTextureCount != count) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            if (boundTextureIds[i] != ids[i]) {
                return false;
            }
        }
        return true;
    }

    static void bindShader(GameRenderShader shader) {
        if (shader == null || !shader.isCompiled()) {
            return;
        }
        bindProgram(shader.getProgram());
    }

    /**
     * Clears any chunk light binding left on a program by unbinding it. This happens only if the
     * program changed or a batch with ids is still recorded, so repeated plain binds cost nothing.
     */
    private static void bindProgram(ShaderProgram program) {
        if (program == null) {
            return;
        }
        if (boundProgram != program || boundTextureCount != 0) {
            LightUniforms.bindEmpty(program);
            boundProgram = program;
            boundTextureCount = 0;
        }
    }

    /**
     * Plane override, then the node plane, then the grid default. Only a null node or an unset
     * plane reaches the default.
     */
    private static int planeOf(TerrainTile node) {
        if (node == null) {
            return ObjectGrid.getViewPlane();
        }
        if (node.planeOverride != Integer.MIN_VALUE) {
            return node.planeOverride;
        }
        return node.plane != Integer.MIN_VALUE ? node.plane : ObjectGrid.getViewPlane();
    }

    /**
     * Tile override, then raw tile, then world X times 0.0078125, which equals dividing by 128.
     * The (int) cast truncates toward zero, so -100 world units map to tile 0.
     */
    private static int worldXOf(TerrainTile node) {
        if (node == null) {
            return Integer.MIN_VALUE;
        }
        if (node.tileXOverride != Integer.MIN_VALUE) {
            return node.tileXOverride;
        }
        if (node.tileX != Integer.MIN_VALUE) {
            return node.tileX;
        }
        return (int) (node.worldX * 0.0078125F);
    }

    private static int worldYOf(TerrainTile node) {
        if (node == null) {
            return Integer.MIN_VALUE;
        }
        if (node.tileYOverride != Integer.MIN_VALUE) {
            return node.tileYOverride;
        }
        if (node.tileY != Integer.MIN_VALUE) {
            return node.tileY;
        }
        return (int) (node.worldY * 0.0078125F);
    }

    /**
     * Clears the output first. The bitmask cache answers when its narrow preconditions hold and
     * its data is ready; otherwise every effect in chunkList is tested.
     */
    static void collectVisibleChunks(ArrayList<LightSource> into, int plane, int chunkMinX, int chunkMaxX, int chunkMinY, int chunkMaxY, int chunkRadius, boolean strictPlane) {
        into.clear();
        List<LightSource> source = chunkList;
        if (visibilityCache != null) {
            if (visibilityCache.collectVisible(into, source, plane, chunkMinX, chunkMaxX, chunkMinY, chunkMaxY, chunkRadius, strictPlane)) {
                return;
            }
        }
        collectFromList(into, source, plane, chunkMinX, chunkMaxX, chunkMinY, chunkMaxY, chunkRadius, strictPlane);
    }

    static void collectFromList(ArrayList<LightSource> into,
                                       List<LightSource> source, int plane, int chunkMinX, int chunkMaxX,
                                       int chunkMinY, int chunkMaxY, int chunkRadius, boolean ignoreBelow) {
        for (int i = 0; i < source.size(); i++) {
            LightSource effect = source.get(i);
            if (chunkInRange(effect, plane, chunkMinX, chunkMaxX, chunkMinY, chunkMaxY, chunkRadius, ignoreBelow)) {
                into.add(effect);
            }
        }
    }

    /**
     * Tests effect against one chunk window by sampling a grid of points around the effect. The
     * stride is the smaller of its tile radius and the chunk size. It admits the effect if any
     * sample lies inside the window and within radius + 4 tiles. Example: effect at tile (20, 20),
     * both radii 4, stepSize 8: stride 4, x from 16 to before 28, samples at 18, 22, 26. Window
     * 16..24 holds 18, and (2, 2) is within 8, so it returns true.
     */
    private static boolean chunkInRange(LightSource effect, int plane, int minX, int maxX, int minY, int maxY,
                                        int stepSize, boolean ignoreBelow) {
        if (effect == null) {
            return false;
        }
        // strictPlane callers want exactly the same plane and an enabled effect. The others go
        // through isPlaneAdmitted, which can let a strong light reach other planes.
        if (ignoreBelow) {
            if (effect.getGroup() != plane || !effect.isLit()) {
                return false;
            }
        } else if (!isPlaneAdmitted(effect, plane)) {
            return false;
        }
        int samples = clampInt(stepSize, 1, 16);
        int tileX = (int) (effect.getX() * 0.0078125F);
        int tileZ = (int) (effect.getZ() * 0.0078125F);
        // Both radii are converted to tiles and held to 1..32, so any effect spans at least one
        // tile and never more than 32.
        int reachRadius = clampInt(Math.round(chunkReach(effect) * 0.0078125F), 1, 32);
        int heightRadius = clampInt(Math.round(effect.getInfluenceRadius() * 0.0078125F), 1, 32);
        int stride = clampInt(Math.min(Math.max(reachRadius, heightRadius), samples), 1, samples);
        int maxDistance = Math.max(reachRadius, heightRadius) + 4;
        int maxDistanceSq = maxDistance * maxDistance;
        // Integer division truncates toward zero, so for negative tile coordinates the start snaps
        // upward rather than downward.
        int xStart = ((tileX - reachRadius) / stride) * stride;
        int zStart = ((tileZ - reachRadius) / stride) * stride;
        int xEnd = (((tileX + heightRadius + stride - 1) / stride) + 1) * stride;
        int zEnd = (((tileZ + heightRadius + stride - 1) / stride) + 1) * stride;
        for (int x = xStart; x < xEnd; x += stride) {
            int sampleX = x + stride / 2;
            if (sampleX < minX || sampleX >= maxX) {
                continue;
            }
            int dx = tileX - sampleX;
            for (int z = zStart; z < zEnd; z += stride) {
                int sampleZ = z + stride / 2;
                if (sampleZ < minY || sampleZ >= maxY) {
                    continue;
                }
                int dz = tileZ - sampleZ;
                if (dx * dx + dz * dz <= maxDistanceSq) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Uses the larger of the effect's reach and the active world's height at the effect's tile.
     * With no active world only the reach counts.
     */
    private static float chunkReach(LightSource effect) {
        float reach = effect.getInfluenceRadius();
        ObjectGrid world = activeWorld;
        if (world != null) {
            reach = Math.max(reach, world.heightAt(
                    (int) (effect.getX() * 0.0078125F),
                    (int) (effect.getZ() * 0.0078125F)));
        }
        return reach;
    }

    /**
     * Same plane, or an unknown plane on either side, always passes. Below reach 384 a light never
     * crosses planes. Stronger lights may reach one plane down and up through each qualifying
     * plane above. Example: base 1, plane 0 qualifies, planes 2 and 3 both qualify: planes 0..3
     * admitted.
     */
    private static boolean isPlaneAdmitted(LightSource effect, int plane) {
        int baseZ = effect.getGroup();
        if (baseZ < 0 || plane < 0 || baseZ == plane) {
            return true;
        }
        float reach = effect.getInfluenceRadius();
        if (reach < 384f) {
            return false;
        }
        ObjectGrid world = activeWorld;
        if (world == null || world.tiles == null || world.heights == null) {
            return false;
        }
        int tileX = (int) (effect.getX() * 0.0078125F);
        int tileY = (int) (effect.getZ() * 0.0078125F);
        // At most four planes are considered, even if the grid has more.
        int planes = Math.min(4, world.tiles.length);
        if (baseZ < 0 || baseZ >= planes || plane >= planes
                || tileX < 0 || tileY < 0) {
            return false;
        }
        int emptyBelow = 0;
        if (baseZ > 0 && hasCellAt(world, baseZ - 1, tileX, tileY, effect, reach)) {
            emptyBelow = 1;
        }
        int filledAbove = 0;
        for (int z = baseZ + 1; z < planes; z++) {
            if (hasCellAt(world, z, tileX, tileY, effect, reach)) {
                filledAbove++;
            }
        }
        int minPlane = Math.max(0, baseZ - emptyBelow);
        int maxPlane = Math.min(planes - 1, Math.min(3, baseZ + filledAbove));
        return plane >= minPlane && plane <= maxPlane;
    }

    /**
     * A plane counts only if the cell and its height both exist. Walled cells need reach of at
     * least 420, and the light's height offset plus reach must reach the stored height there.
     */
    private static boolean hasCellAt(ObjectGrid world, int plane, int tileX, int tileY, LightSource effect, float reach) {
        if (plane < 0 || plane >= world.tiles.length || world.tiles[plane] == null
                || tileX < 0 || tileY < 0 || tileX >= world.tiles[plane].length
                || world.tiles[plane][tileX] == null || tileY >= world.tiles[plane][tileX].length) {
            return false;
        }
        FloorInstance cell = world.tiles[plane][tileX][tileY];
        if (cell == null || !hasHeight(world, plane, tileX, tileY)) {
            return false;
        }
        boolean strongEmitter = reach >= 420f;
        boolean floorOnly = cell.wall == null;
        if (!strongEmitter && !floorOnly) {
            return false;
        }
        return effect.getHeight() + reach >= world.heights[plane][tileX][tileY];
    }

    /**
     * Bounds check on every level of world.heights, so the later index cannot throw.
     */
    private static boolean hasHeight(ObjectGrid world, int plane, int tileX, int tileY) {
        return world.heights != null && plane >= 0 && plane < world.heights.length
                && world.heights[plane] != null && tileX >= 0 && tileY >= 0
                && tileX < world.heights[plane].length && world.heights[plane][tileX] != null
                && tileY < world.heights[plane][tileX].length;
    }

    /**
     * Runs the terrain draw only after renderFrame has finished the same frame, so matrices and
     * lighting are already current. Its time goes into drawTimeNanos and is added to the frame
     * total that recordStats wrote with a zero draw time.
     */
    public static void updateChunkStateFromClient(Client client) {
        if (client != null && frameKey == XyrenWorldRenderer.getFrame()) {
            long drawNanos = drawWreckPass(isShadowReady());
            drawTimeNanos = drawNanos;
            totalTimeNanos += drawNanos;
        }
    }

    private static void renderFrame(Client client) {
        int frame = XyrenWorldRenderer.getFrame();
        // A second call in the same frame does nothing; frameKey is set only at the end of a full
        // pass.
        if (client == null || frameKey == frame) return;
        final long frameStartNanos = System.nanoTime();

        long shaderNanos = 0;
        long collectTexNanos = 0;
        long atlasNanos = 0;
        long floorBlendNanos = 0;
        long buildFloorNanos = 0;
        long meshUploadNs = 0;
        long projectionNanos = 0;
        long shadowNanos = 0;
        int shadowPasses = 0;

        String reason = "none";

        // When the cache reports dirty, decideClearAction picks wait, revalidate or clear. A full
        // clear also resets the last-window fields and bumps the epoch, so the next comparison
        // sees everything as changed.
        if (TextureAssetManager.terrainRenderer.isDirty()) {
            ObjectGrid world = Client.scene;
            ClearRequestAction action = decideClearAction(
                    TextureAssetManager.isForceFullEvictionPending(),
                    TextureAssetManager.terrainRenderer.hasPendingWork(),
                    TextureAssetManager.terrainRenderer.isPlaneStateCurrent(world),
                    TextureAssetManager.terrainRenderer.isPlaneVisible(frame),
                    TextureAssetManager.terrainRenderer.getActivePlane() == world,
                    TextureAssetManager.terrainRenderer.isSamePlane(world));
            if (action != ClearRequestAction.WAIT) {
                if (action == ClearRequestAction.REVALIDATE) {
                    TextureAssetManager.terrainRenderer.tryRefreshPlane(world);
                } else {
                    TextureAssetManager.terrainRenderer.clearAll("dirty");
                    lastPlaneMin = -1;
                    lastPlaneMax = -1;
                    lastWindowX0 = -1;
                    lastWindowX1 = -1;
                    lastWindowY0 = -1;
                    lastWindowY1 = -1;
                    lastWorld = null;
                    bumpChunkEpoch();
                }
            }
        }

        // The cache must know the frame before refreshLighting, which asks whether it holds a
        // visible plane for that frame.
        TextureAssetManager.terrainRenderer.setFrame(frame);

        refreshLighting();
        elapsedTime += XyrenWorldRenderer.getFrameDelta();
        // With no active plane there is nothing to draw. Returning here leaves frameKey unset, so
        // the frame is retried.
        ObjectGrid world = TextureAssetManager.terrainRenderer.getActivePlane();
        if (world == null) {
            return;
        }
        TerrainChunkCache.BuildStats buildStats = TextureAssetManager.terrainRenderer.snapshotBuildStats();
        buildFloorNanos += buildStats.floorNanos;
        floorBlendNanos += buildStats.blendNanos;
        meshUploadNs += buildStats.uploadNanos;
        // Traces the first 3 frames, then every 50th, with at most 40 traced frames in total.
        boolean frameTrace = debugFrameCount < 40 && (++frameCounter <= 3 || frameCounter % 50 == 0);
        if (frameTrace) {
            debugFrameCount++;
        }
        boolean deepTrace = frameTrace && isDeepFrameTrace();

        final long shaderCompileStart = System.nanoTime();
        if (terrainShader == null) {
            terrainShader = GameRenderShader.createGameRender();
        }
        // A failed compile is logged once but still aborts every frame, so terrain stays undrawn
        // until the shader loads.
        if (!terrainShader.compile()) {
            if (!terrainShaderFailed) {
                terrainShaderFailed = true;
                System.err.println("[TerrainRenderer] game_render compile failed: " + terrainShader.getLog());
            }
            return;
        }
        shaderNanos += System.nanoTime() - shaderCompileStart;

        boolean fastPath = RenderSettings.isMobilePlatform() && !Client.inMenu;

        int roofBaseZ = TextureAssetManager.terrainRenderer.getPlayerPlaneIndex();
        int activePlane = TextureAssetManager.terrainRenderer.getActivePlaneIndex();
        // Plane range comes from the world, held to 0..3 with planeMax never below planeMin. The
        // window covers the whole grid, and the yaw plane is the player plane clamped into that
        // range.
        int planeMin = clampPlane(world.minPlane());
        int planeMax = Math.max(planeMin, clampPlane(world.planeCount() - 1));
        TileWindow activeWindow = clampWindow(world, fullWindow());
        int zoom = TextureAssetManager.terrainRenderer.getPlaneMaxZ();
        int yawPlane = Math.max(planeMin, Math.min(activePlane, planeMax));
        boolean planesVisible = TextureAssetManager.terrainRenderer.rebuildVisible(world, planeMin, planeMax, yawPlane, activeWindow);
        boolean forceClear = dirty;
        // Pending counts are only asked for when planes were admitted; otherwise the shared NONE
        // counts stand in.
        TerrainChunkCache.PendingCounts info = planesVisible ? TextureAssetManager.terrainRenderer.countPending()
                : TerrainChunkCache.PendingCounts.EMPTY;
        int missingBefore = info.waitingCount;
        int pendingBefore = info.queuedCount;
        boolean floorsReady = planesVisible && isFloorAdmitted();
        // A rebuild is needed when the dirty flag is set or any of plane range, window or world
        // differs from the last accepted frame, and only while planes are visible.
        boolean meshDirty = planesVisible && (dirty || planeMax != lastPlaneMax ||
                planeMin != lastPlaneMin || activeWindow.x0 != lastWindowX0 || activeWindow.x1 != lastWindowX1 ||
                activeWindow.y0 != lastWindowY0 || activeWindow.y1 != lastWindowY1 || world != lastWorld);

        // Missing or pending atlases also count as texture work. That triggers another build
        // request and a reason string even when the mesh itself is unchanged.
        boolean textureWork = meshDirty || missingBefore > 0 || pendingBefore > 0;
        if (textureWork) {
            reason = describeRebuild(forceClear, planeMin, planeMax, activeWindow, world, missingBefore, pendingBefore);
        }
        int[] rebuildIds = TextureAssetManager.terrainRenderer.getTextureIds();
        // An empty stored id list forces collection even without changes, so a cache that lost its
        // ids recovers on the next visible frame.
        if (planesVisible && (meshDirty || rebuildIds.length == 0)) {
            long meshRebuildStart = System.nanoTime();
            TileWindow chunkWindow = TextureAssetManager.terrainRenderer.expandBounds(activeWindow);
            int[] activeIds = TerrainMeshBuilder2.collectIndicesInRange(world, planeMin, planeMax, chunkWindow.x0, chunkWindow.x1, chunkWindow.y0, chunkWindow.y1);
            TextureAssetManager.terrainRenderer.setTextureIds(activeIds);
            collectTexNanos += System.nanoTime() - meshRebuildStart;
        }
        int[] textureIds = TextureAssetManager.terrainRenderer.collectTextureIds();
        int verts = textureIds.length;

        // Retains this frame's texture ids in the asset manager. The measured time is reported as
        // atlas time.
        final long retainStart = System.nanoTime();
        TextureAssetManager.isFloorLayersLoaded(textureIds);
        atlasNanos += System.nanoTime() - retainStart;

        final long floorBlendStart = System.nanoTime();
        TextureAssetManager.terrainRenderer.updateFloorBlendReady();
        floorBlendNanos += System.nanoTime() - floorBlendStart;

        if (textureWork) {
            if (deepTrace) {
                final int[] texIds = textureIds;
                System.out.println("[TerrainRenderer] chunk queue: planes=" + planeMin + ".." + planeMax
                        + " window=" + activeWindow.x0 + ".." + activeWindow.x1 + "," + activeWindow.y0 + ".." + activeWindow.y1
                        + " androidFast=" + fastPath
                        + " previousVerts=" + TextureAssetManager.terrainRenderer.getVisibleFloorCount()
                        + " chunks=" + TextureAssetManager.terrainRenderer.getVisibleChunkCount()
                        + " poolRequests=" + TextureAssetManager.terrainRenderer.getCandidateCount()
                        + " missing=" + missingBefore
                        + " pending=" + pendingBefore
                        + " floorAdmission=" + floorsReady
                        + " loaders=" + TextureAssetManager.terrainRenderer.getMaxLoaders()
                        + " modelLoader=" + TextureAssetManager.modelLoaderPool.getActiveCount()
                        + "/" + TextureAssetManager.modelLoaderPool.getPoolSize()
                        + " modelLoaderCpu=" + TextureAssetManager.modelLoaderPool.getQueuedCount()
                        + "+" + TextureAssetManager.modelLoaderPool.getRunningCount()
                        + " modelLoaderDomains=" + TextureAssetManager.modelLoaderPool.countNonFloorLoads()
                        + " texIds=" + texIds.length
                        + " atlasBuilt=" + TextureAssetManager.getFloorAtlas().isLoaded()
                        + " groundArray=" + (world.tiles != null)
                        + " pixelHeight=" + (world.heights != null)
                        + " hsl2rgb=" + (TrigTables.colorPalette != null));
                System.out.println("[RoofCut] cutPlane=" + roofBaseZ
                        + " playerPlane=" + activePlane
                        + " roofCutTile=(" + Client.roofCutTileX + "," + Client.roofCutTileY + ")"
                        + " camTile=(" + (ObjectGrid.cameraX >> 7) + "," + (ObjectGrid.cameraZ >> 7) + ")"
                        + " playerTile=(" + ObjectGrid.getFocusTileX() + "," + ObjectGrid.getFocusTileY() + ")"
                        + " roofsOff=" + Client.roofsOff
                        + " closeOnly=" + Client.roofsCloseOnly
                        + " yCurve=" + Client.stSmoothing + " zoom=" + zoom
                        + " zoomTarget=" + Client.zoomTarget);
            }
            // Builds are queued only when floors are admitted; otherwise the texture work is only
            // traced.
            if (floorsReady) {
                TextureAssetManager.terrainRenderer.queueBuilds(reason);
            }
        }
        // The change baseline and the dirty flag move forward only on frames where planes were
        // admitted. A hidden frame therefore keeps the pending change for later.
        if (planesVisible) {
            lastPlaneMin = planeMin;
            lastPlaneMax = planeMax;
            lastWindowX0 = activeWindow.x0;
            lastWindowX1 = activeWindow.x1;
            lastWindowY0 = activeWindow.y0;
            lastWindowY1 = activeWindow.y1;
            lastWorld = world;
            dirty = false;
        }
        TextureAssetManager.terrainRenderer.updateVisibleFloors();

        final long matrixStart = System.nanoTime();
        // A failed camera matrix (missing tables or a zero-size view) skips the rest, and frameKey
        // stays unset.
        if (!TextureAssetManager.terrainRenderer.intersectsView(drawProjection)) {
            if (frameTrace) {
                System.out.println("[TerrainRenderer] skip: buildProjection false"
                        + " (centerX=" + TrigTables.centerX + " centerY=" + TrigTables.centerY
                        + " SINE=" + (TrigTables.SINE != null) + ")");
            }
            return;
        }
        projectionNanos += System.nanoTime() - matrixStart;
        if (deepTrace) {
            System.out.println("[TerrainRenderer] DRAW terrain=" + TextureAssetManager.terrainRenderer.getVisibleFloorCount()
                    + " planes=" + lastPlaneMin + ".." + lastPlaneMax
                    + " window=" + lastWindowX0 + ".." + lastWindowX1 + "," + lastWindowY0 + ".." + lastWindowY1
                    + " androidFast=" + fastPath
                    + " cam=(" + ObjectGrid.cameraX + "," + ObjectGrid.cameraY + "," + ObjectGrid.cameraZ + ")"
                    + " yaw=" + (ObjectGrid.cameraYaw & 2047)
                    + " pitch=" + (ObjectGrid.cameraPitch & 2047)
                    + " W=" + (TrigTables.centerX * 2) + " H=" + (TrigTables.centerY * 2));
        }

        // Entity drawing time is reported as the dynamic upload figure.
        final long drawStart = System.nanoTime();
        XyrenWorldRenderer.drawEntities(client);
        long dynamicUploadNanos = System.nanoTime() - drawStart;

        final long shadowPassStart = System.nanoTime();
        boolean shadowRendered = false;
        // Shadows need at least one cascade and a terrain shader that declares ShadowSampler0;
        // otherwise the shadow map is turned off. The shadow shader is created once, and a compile
        // failure is logged once.
        if (ShadowMap.qualityCascades() != 0
                && terrainShader.getProgram().hasUniform("ShadowSampler0")) {
            if (shadowShader == null) {
                shadowShader = GameRenderShader.createShadow();
            }
            if (shadowShader.compile()) {
                shadowRendered = ShadowMap.beginShadowPass();
            } else if (!shadowShaderFailed) {
                shadowShaderFailed = true;
                System.err.println("[TerrainRenderer] shadow compile failed: " + shadowShader.getLog());
            }
        } else {
            ShadowMap.disable();
        }
        // Every cascade that needs an update and cannot be reused is re-rendered. The nested
        // finally blocks end the shadow pass and close the platform listener even if a cascade
        // throws; endShadowPass then receives false.
        if (shadowRendered) {
            PlatformRuntime.FrameScope frameScope = PlatformRuntime.listenerFor("Xyren.shadowMaps");
            boolean frameSucceeded = false;
            try {
                shadowShader.bind();
                shadowShader.resetDefaults();
                int activeCascades = ShadowMap.getActiveCascadeCount();
                for (int c = 0; c < activeCascades; c++) {
                    if (!ShadowMap.cascadeNeedsUpdate(c))
                        continue;
                    // The floor shadow shader is offered for reuse only once it has loaded.
                    if (ShadowMap.canReuseCascade(c, floorShaderReady ? floorShadowShader : null))
                        continue;
                    int shaderVerts = renderShadowCascade(c);
                    shadowPasses += shaderVerts;
                }
                frameSucceeded = true;
            } finally {
                try {
                    ShadowMap.endShadowPass(frameSucceeded);
                } finally {
                    PlatformRuntime.closeListener(frameScope);
                }
            }
        }
        shadowNanos += System.nanoTime() - shadowPassStart;

        // Marks the frame complete before publishing stats, so rebuildTime and
        // updateChunkStateFromClient accept it from now on.
        frameKey = frame;
        final long totalFrameNanos = System.nanoTime() - frameStartNanos;
        recordStats(totalFrameNanos, shaderNanos,
                collectTexNanos, atlasNanos, floorBlendNanos, buildFloorNanos,
                meshUploadNs, dynamicUploadNanos, projectionNanos,
                shadowNanos, shadowPasses, 0L,
                textureWork, reason, verts, fastPath);
    }

    /**
     * Resolves the floor shadow shader once until resetFloorShader: it creates the shader, records
     * whether it loaded, and prepares it if compiled. It falls back to the general shadow shader
     * whenever the floor shader is not compiled.
     */
    private static GameRenderShader floorShadowShaderOrDefault() {
        if (!floorShaderResolved) {
            if (floorShadowShader == null) {
                floorShadowShader = GameRenderShader.createShadowDepthOnly();
            }
            if (!floorShaderReady) {
                floorShaderReady = floorShadowShader.compile();
            }
            if (floorShadowShader.isCompiled()) {
                floorShadowShader.resetDefaults();
            } else {
                System.err.println("[TerrainRenderer] floor shadow shader unavailable: " + floorShadowShader.getLog());
            }
            floorShaderResolved = true;
        }
        return floorShadowShader.isCompiled() ? floorShadowShader : shadowShader;
    }

    /**
     * Keeps a loaded floor shader instance and drops one that never loaded, so the next resolve
     * creates a fresh one.
     */
    static void resetFloorShader() {
        if (!floorShaderReady) {
            floorShadowShader = null;
        }
        floorShaderResolved = false;
    }

    /** Disposes the cached shadow shader programs. */
    static void disposeShaders() {
        if (floorShadowShader != null && floorShadowShader.isCompiled())
            floorShadowShader.dispose();
        if (shadowShader != null && shadowShader.isCompiled())
            shadowShader.dispose();
        floorShadowShader = null;
        shadowShader = null;
        floorShaderResolved = false;
        floorShaderReady = false;
        shadowShaderFailed = false;
    }

    /**
     * Draws floors with the floor shadow shader, or the fallback with the floor atlas and no alpha
     * cut-off, then the shadow layer with the wall atlas. The cascade is marked valid only if
     * renderLayer returned normally, which the finally block guarantees even on an exception.
     */
    private static int renderShadowCascade(int cascade) {
        ShadowMap.renderCascade(cascade);
        boolean valid = false;
        try {
            Matrix4 lightProjection = ShadowMap.cascadeMatrix(cascade);
            if (TextureAssetManager.terrainRenderer.getVisibleFloorCount() > 0) {
                GameRenderShader floorShader = floorShadowShaderOrDefault();
                floorShader.bind();
                if (floorShader == shadowShader) {
                    prepareTerrainDraw(floorShader, TextureAssetManager.getFloorAtlas());
                    floorShader.setFloatUniform("AlphaCutOff", zeroFloat);
                }
                TextureAssetManager.terrainRenderer.drawChunkMeshes(floorShader, lightProjection);
            }
            shadowShader.bind();
            shadowShader.setMatrices(viewMatrix, viewMatrix, lightProjection);
            prepareTerrainDraw(shadowShader, TextureAssetManager.getWallFirstAtlas());
            // Cut-off is 0.4 for cascade 0 and 0.5 for later cascades.
            shadowShader.setFloatUniform("AlphaCutOff", shadowBias + (cascade >= 1 ? 0.1f : zeroFloat));
            int verts = XyrenWorldRenderer.renderLayer(shadowShader, lightProjection, cascade);
            valid = true;
            return verts;
        } finally {
            ShadowMap.setCascadeValid(cascade, valid);
        }
    }

    /**
     * Draws the visible floors with the terrain shader: depth test LESS with writes on, back-face
     * culling, standard alpha blending. Blending and depth testing are turned off afterwards. With
     * no visible floors it resets the blocked counter and draws nothing.
     */
    private static long drawWreckPass(boolean needsShadowMatrix) {
        if (TextureAssetManager.terrainRenderer.getVisibleFloorCount() <= 0) {
            staticBlockedCount = 0;
            return 0L;
        }
        if (terrainShader == null || !terrainShader.isCompiled()) {
            return 0L;
        }
        long start = System.nanoTime();
        terrainShader.bind();
        terrainShader.setMatrices(viewMatrix, viewMatrix, drawProjection);
        drawTerrainLayer(terrainShader, TextureAssetManager.getFloorAtlas(), needsShadowMatrix, drawProjection);
        // While a wreck blend is active, a horizontal clip plane at wreckHeight + 1 is set for the
        // floor draw and cleared to all zeros afterwards.
        if (wreckBlend > 0.0f) {
            terrainShader.setClippingPlane(0.0f, 1.0f, 0.0f, -wreckHeight - 1);
        }
        terrainShader.setFloatUniform("AlphaCutOff", 0.0F);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        Gdx.gl.glDepthMask(true);
        enableCullBack();
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        staticBlockedCount = 0;
        TextureAssetManager.terrainRenderer.drawFloors(terrainShader, drawProjection, true, true);
        if (wreckBlend > 0.0f) {
            terrainShader.setClippingPlane(0.0f, 0.0f, 0.0f, 0.0f);
        }
        terrainShader.setMatrices(viewMatrix, viewMatrix, drawProjection);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        return System.nanoTime() - start;
    }

    static boolean isShadowReady() {
        return ShadowMap.isShadowActive();
    }

    /**
     * No roof layer, or zoom disabled, always admits floors. Otherwise floors are admitted only in
     * render mode 2 while not idle, with any scene job ready to publish and ground data present
     * for the player plane.
     */
    static boolean isFloorAdmitted() {
        if (!Client.hasRoofLayer())
            return true;
        if (!Client.zoomEnabled)
            return true;
        if (!Client.isIdle && Client.renderMode == 2) {
            SceneBuilderJob sj = Client.sceneJob;
            if (sj != null && !sj.isPublishReady())
                return false;
            return hasGroundData();
        }
        return false;
    }

    /** True when the current grid has ground cells and heights for the player plane and the HSL table is loaded. */
    private static boolean hasGroundData() {
        ObjectGrid g = Client.scene;
        if (g == null || g.tiles == null || g.heights == null)
            return false;
        if (TrigTables.colorPalette == null)
            return false;
        int pl = clampPlane(Client.plane);
        if (pl >= g.tiles.length || pl >= g.heights.length)
            return false;
        return g.tiles[pl] != null && g.heights[pl] != null;
    }

    public static void enableCullBack() {
        Gdx.gl.glEnable(GL20.GL_CULL_FACE);
        Gdx.gl.glCullFace(GL20.GL_BACK);
    }

    public static int terrainVertexCount() {
        return TextureAssetManager.terrainRenderer.getVisibleFloorCount();
    }

    /**
     * True only when renderFrame completed this frame for the grid that is current now, and the
     * cache is visible, current and has nothing pending. Pending counts are compared by identity
     * with the shared NONE instance.
     */
    public static boolean isFrameCurrent() {
        int frame = XyrenWorldRenderer.getFrame();
        TerrainChunkCache cache = TextureAssetManager.terrainRenderer;
        return frameKey == frame && lastWorld == Client.scene
                && cache.isPlaneVisible(frame) && cache.isPlaneCurrent()
                && cache.countPending() == TerrainChunkCache.PendingCounts.EMPTY;
    }

    static void drawWithAtlas(GameRenderShader terrainShader, TerrainAtlas floorAtlas, boolean needsShadowMatrix) {
        drawTerrainLayer(terrainShader, floorAtlas, needsShadowMatrix, null);
    }

    /**
     * Syncs the cache frame before refreshing lighting, in the same order renderFrame uses, so a
     * getter called outside renderFrame still sees this frame's values.
     */
    public static void refreshState() {
        int currentFrame = XyrenWorldRenderer.getFrame();
        TextureAssetManager.terrainRenderer.setFrame(currentFrame);
        refreshLighting();
    }

    /**
     * Each public getter refreshes state first, so it recomputes at most once per frame and never
     * returns values from an older frame.
     */
    public static int lightCount() {
        refreshState();
        return fogColor;
    }

    public static float lightingScaleX() {
        refreshState();
        return fogStart;
    }

    public static float lightingScaleY() {
        refreshState();
        return fogEnd;
    }

    public static float lightingScaleZ() {
        refreshState();
        return lightingScale;
    }

    static float floorBlendValue() {
        refreshLighting();
        return floorBlendAmount;
    }

    static boolean hasWreckBlend() {
        refreshLighting();
        return wreckBlend > 0.0f;
    }

    /**
     * Copies all 12 floats. Without lighting the first entry is zeroed, and the return value tells
     * the caller whether the payload applies.
     */
    static boolean fillLightingData(float[] payload) {
        refreshLighting();
        System.arraycopy(lightingData, 0, payload, 0, lightingData.length);
        if (!hasLighting) {
            payload[0] = 0f;
        }
        return hasLighting;
    }

    static int planeTileXValue() {
        return planeTileX;
    }

    static int planeTileYValue() {
        return planeTileY;
    }

    /**
     * Uniform setup runs in a fixed order: lighting refresh, shader begin, centre, lighting data,
     * wreck uniform, sun sample, atlas and time, fog or chunk lighting, light boxes, then shadow
     * cascades. A null projection clears the sun sample.
     */
    static void drawTerrainLayer(GameRenderShader terrainShader, TerrainAtlas floorAtlas, boolean needsShadowMatrix, Matrix4 projection) {
        refreshLighting();
        terrainShader.resetDefaults();
        terrainShader.setPlayer(centerSampleX, centerSampleZ, centerSampleY);
        if (hasLighting) {
            terrainShader.setFogArray(lightingData);
        }
        terrainShader.setVec4Uniform("WreckDiveLighting", wreckX, wreckZ, wreckBlend, wreckBlend > 0.0f ? 1.0f : 0.0f);
        if (projection != null) {
            SunBackgroundSampler.sampleSun(terrainShader, projection);
        } else {
            SunBackgroundSampler.clearSample(terrainShader);
        }
        prepareTerrainDraw(terrainShader, floorAtlas);
        drawFloorBlend(terrainShader);
        applyLightBoxes(terrainShader);
        // Each active cascade's texture unit and matrix go into the reused arrays, then the light
        // direction fills lightPosition. The texel size passed is 1 divided by the cascade size.
        if (needsShadowMatrix && ShadowMap.isShadowActive()) {
            int activeCascades = ShadowMap.getActiveCascadeCount();
            for (int c = 0; c < activeCascades; c++) {
                int unit = ShadowMap.cascadeUnit(c);
                ShadowMap.bindCascadeTexture(c, unit, terrainShader.isHardwareFiltered());
                shadowMatrices[c] = ShadowMap.cascadeMatrix(c);
                shadowTextureIds[c] = unit;
            }
            ShadowMap.getLightDirection(lightPosition);
            terrainShader.setShadowMaps(shadowMatrices, shadowTextureIds,
                    ShadowMap.getCascadeDepths(), activeCascades, lightPosition[0], lightPosition[1],
                    lightPosition[2], 1.0f / ShadowMap.getCascadeSize(), lightingScale);
            // Binds the floor atlas to unit 0 again after the cascade textures, so the atlas is
            // the last texture bound before drawing.
            prepareTerrainDraw(terrainShader, floorAtlas);
        }
    }

    /**
     * Surface pass: no sun sample and always fog-only mode. applyFog turns chunk lighting off
     * before the near-fog uniforms are set.
     */
    static void drawSurfaceLayer(GameRenderShader terrainShader, TerrainAtlas floorAtlas) {
        refreshLighting();
        terrainShader.resetDefaults();
        terrainShader.setPlayer(centerSampleX, centerSampleZ, centerSampleY);
        SunBackgroundSampler.clearSample(terrainShader);
        prepareTerrainDraw(terrainShader, floorAtlas);
        applyFog(terrainShader, Client.getFogNear());
        terrainShader.setFogArray(new float[] {1.0f, Client.getFogNear(), elapsedTime, cameraOffsetX, cameraOffsetY, cameraOffsetZ, 0f, 0f, 0f, 0f, 0f, 0f});
        terrainShader.setFloatUniform("FogData[0]", zeroFloat);
    }

    static void drawPlainLayer(GameRenderShader shader, TerrainAtlas floorAtlas) {
        shader.bind();
        shader.resetDefaults();
        prepareTerrainDraw(shader, floorAtlas);
    }

    /**
     * Uses the cache's snapshot when it holds a visible plane for this frame and live Client and
     * ObjectGrid values otherwise, so the camera and player values come from one source. It then
     * derives fog, lighting scale, squall darkening and wreck overrides. Later steps read earlier
     * results, so they must stay in this order.
     */
    private static void refreshLighting() {
        int frame = XyrenWorldRenderer.getFrame();
        if (lastStateFrame == frame) {
            return;
        }
        TerrainChunkCache cache = TextureAssetManager.terrainRenderer;
        boolean planeVisible = cache.isPlaneVisible(frame);
        activeWorld = planeVisible ? cache.getActivePlane() : Client.scene;
        cameraOffsetX = planeVisible ? cache.getPlaneMinX() : ObjectGrid.cameraX;
        cameraOffsetZ = planeVisible ? cache.getPlaneMinY() : ObjectGrid.cameraZ;
        cameraOffsetY = planeVisible ? cache.getPlaneMaxX() : ObjectGrid.cameraY;
        worldPlaneX = planeVisible ? cache.getPlayerOffsetX() : ObjectGrid.getFocusTileX();
        worldPlaneY = planeVisible ? cache.getPlayerOffsetY() : ObjectGrid.getFocusTileY();
        worldPlaneZ = planeVisible ? cache.getPlayerPlaneIndex() : clampPlane(ObjectGrid.getViewPlane());
        int plx = planeVisible ? cache.getPlayerX() : Integer.MIN_VALUE;
        int ply = planeVisible ? cache.getPlayerY() : Integer.MIN_VALUE;
        int clx = Client.localPlayer == null ? Integer.MIN_VALUE : Client.localPlayer.x;
        int cly = Client.localPlayer == null ? Integer.MIN_VALUE : Client.localPlayer.y;
        int freshX = planeVisible ? plx : clx;
        int freshY = planeVisible ? ply : cly;
        // With no known player position the centre falls back to the plane offset times 128.
        centerSampleX = freshX != Integer.MIN_VALUE ? freshX : worldPlaneX * 128;
        centerSampleY = freshY != Integer.MIN_VALUE ? freshY : worldPlaneY * 128;
        centerSampleZ = planeVisible ? cache.getPlayerZ() : (Client.localPlayer != null ? Client.localPlayer.elevation : cameraOffsetY);
        activePlane = planeVisible ? cache.getActivePlaneIndex() : clampPlane(Client.plane);
        // Subtracts 6 and shifts right by 7 (divides by 128, flooring). Example: X 1286 gives 1280
        // >> 7 = 10; X 5 gives -1 >> 7 = -1.
        planeTileX = freshX != Integer.MIN_VALUE ? ((freshX - 6) >> 7) : worldPlaneX;
        planeTileY = freshY != Integer.MIN_VALUE ? ((freshY - 6) >> 7) : worldPlaneY;
        int worldId = planeVisible ? cache.getPlaneMaxZ() : ObjectGrid.cameraZoom;
        int originX = planeVisible ? cache.getPlaneOriginX() : Client.baseX - Client.shiftX;
        int originY = planeVisible ? cache.getPlaneOriginY() : Client.baseY - Client.shiftY;
        int cachedTileX = planeVisible ? cache.getRoofMinX() : Integer.MIN_VALUE;
        int cachedTileY = planeVisible ? cache.getRoofMinY() : Integer.MIN_VALUE;
        // Prefers the cache's roof minimum. Otherwise it uses origin plus the player's tile, or
        // origin plus the plane offset when the player is unknown.
        int freshTileX = cachedTileX != Integer.MIN_VALUE ? cachedTileX
                : (Client.localPlayer != null ? originX + ((Client.localPlayer.x - 6) >> 7) : originX + worldPlaneX);
        int freshTileY = cachedTileY != Integer.MIN_VALUE ? cachedTileY
                : (Client.localPlayer != null ? originY + ((Client.localPlayer.y - 6) >> 7) : originY + worldPlaneY);
        TerrainShading.updateSmoothing(frame, XyrenWorldRenderer.getFrameDelta(), freshTileX, freshTileY);
        fogStart = TerrainShading.factorAt(freshTileX, freshTileY);
        // Values for tiles with Y above 4000 use the 0.65 and 0.6 arguments below in place of 1.0
        // and 0.5.
        fogEnd = TerrainShading.valueAt(freshTileY > 4000 ? 0.65f : 1.0f, freshTileX, freshTileY);
        fogColor = TerrainShading.lightColorAt(Client.sampleSky(freshTileX, freshTileY), freshTileX, freshTileY);
        updateWreckBlend(originX, originY);
        hasLighting = Client.inForceLighting || wreckBlend > 0.0f;
        lightingScale = TerrainShading.smoothedValueAt(freshTileY > 4000 ? 0.6f : 0.5f, freshTileX, freshTileY);
        // Squall effects apply only on plane 0 without a wreck. An intensity of 0.5 scales
        // lightingScale by 1 - 0.18 = 0.82 and also darkens the fog colour and dims fogEnd.
        floorBlendAmount = activePlane == 0 && wreckBlend == 0.0f ? SquallAtmosphere.getSquallIntensity() : 0.0f;
        if (floorBlendAmount > 0.0F) {
            fogColor = SquallAtmosphere.darkenColor(fogColor, floorBlendAmount);
            fogEnd *= SquallAtmosphere.dimmedBrightness(floorBlendAmount);
            lightingScale *= 1.0F - 0.36f * floorBlendAmount;
        }
        // The wreck fog colour moves linearly with b = min(1, blend / 5). Blend 5 or more gives
        // RGB (12, 34, 48); blend 0 would give (17, 67, 78).
        if (wreckBlend > 0.0f) {
            float b = Math.min(1f, wreckBlend / 5f);
            fogColor = ((int) (17f - 5f * b)) << 16 | ((int) (67f - 33f * b)) << 8 | ((int) (78f - 30f * b));
            fogEnd *= 0.94f - 0.08f * b;
            lightingScale *= 0.82f;
        }
        // Lighting data is filled only while lighting is on, and is then scaled by the squall
        // amount. A wreck replaces entries 0, 1, 5 and 7 with fixed values after that scaling.
        if (hasLighting) {
            boolean dynLights = activeWorld != null && !activeWorld.isStatic() && LightManager.getInstance().getLightCount() != 0;
            TerrainShading.fillShadowUniforms(lightingData, fogColor, worldId, centerSampleZ, originX, originY, freshTileX, freshTileY, dynLights);
            lightingData[0] *= 1.0F - 0.49f * floorBlendAmount;
            lightingData[1] *= 1.0F - 0.22f * floorBlendAmount;
            lightingData[5] += 0.025f * floorBlendAmount;
            if (wreckBlend > 0.0f) {
                lightingData[0] = 211.2f;
                lightingData[1] = 1036.8f;
                lightingData[5] = 0.034f;
                lightingData[7] = 0.0f;
            }
        }
        lastStateFrame = frame;
    }

    /**
     * Clears the blend first, so any early return leaves the wreck off for this frame. It needs
     * plane 0, the live grid, a positive amount, a current order, and both a channel and a beacon
     * for the order's tag.
     */
    private static void updateWreckBlend(int originX, int originY) {
        wreckBlend = 0.0f;
        if (activePlane != 0 || activeWorld == null || activeWorld != Client.scene) {
            return;
        }
        float amount = Client.getWreckAmount();
        if (amount <= 0.0f) {
            return;
        }
        MaritimeWorld maritimeWorld = Client.getMaritimeWorld();
        if (maritimeWorld == null) {
            return;
        }
        MaritimeWorld.Order order = maritimeWorld.getCurrentOrder();
        if (order == null) {
            return;
        }
        MaritimeWorld.Channel shipwreck = maritimeWorld.findChannel(order.tag);
        MaritimeWorld.Beacon actor = maritimeWorld.findBeacon(order.tag);
        if (shipwreck == null || actor == null) {
            return;
        }
        // Converts the channel's tile to the centre of that tile in local units. Example: width
        // 3200 with origin 3150 gives (50.5) * 128 = 6464.
        float worldX = (shipwreck.width + 0.5f - originX) * 128.0f;
        float worldZ = (shipwreck.depth + 0.5f - originY) * 128.0f;
        float ground = activeWorld.sampleHeight(0, worldX, worldZ, originX, originY);
        // A non-finite ground sample leaves the position fields as they were and the blend off.
        if (!Float.isFinite(ground)) {
            return;
        }
        wreckX = worldX;
        wreckZ = worldZ;
        // Height is the ground plus (strength + 0.25) tiles; strength 1 adds 160 units.
        wreckHeight = Math.round(ground + (actor.strength + 0.25f) * 128.0f);
        wreckBlend = amount;
    }

    private static void prepareTerrainDraw(GameRenderShader shader, TerrainAtlas floorAtlas) {
        bindAtlasTexture(shader, floorAtlas);
        GlArrayHandles.prepare(Gdx.gl30);
        shader.setTextureProperties(elapsedTime);
    }

    /**
     * A loaded atlas goes on unit 0 as TexSampler. Otherwise texturing is disabled on unit 0 and
     * default texture scaling is applied.
     */
    private static void bindAtlasTexture(GameRenderShader shader, TerrainAtlas floorAtlas) {
        if (floorAtlas.isLoaded()) {
            floorAtlas.bind(0);
            shader.setIntUniform("TexSampler", 0);
        } else {
            shader.bindBlankFloorSlot(0);
            TextureScale.applyDefault(Gdx.gl30);
        }
    }

    /**
     * Outside legacy mode, or when the scene rejects the active world, it falls back to fog-only
     * mode, which also turns chunk lighting off. Otherwise, under the scene lock, it updates
     * sparks and overlay, moves the primary effect to the computed light position, builds the
     * scene, publishes its effects and capacity, and resets the bound program so the next bind
     * picks up the new batches.
     */
    private static void drawFloorBlend(GameRenderShader shader) {
        float fogDistance = Client.getFogFar();
        if (!RenderSettings.legacyMode) {
            applyFog(shader, fogDistance);
            return;
        }
        LightManager scene = LightManager.getInstance();
        synchronized (scene) {
            if (!scene.isActiveWorld(activeWorld)) {
                applyFog(shader, fogDistance);
                return;
            }
            XyrenWorldRenderer.syncFrame();
            XyrenWorldRenderer.spawnSparks(scene);
            TerrainShading.renderOverlay(scene, XyrenWorldRenderer.getFrame());
            ShadowMap.computeLightPosition(cameraPosition);
            LightSource shadePrimary = scene.getSunLight();
            shadePrimary.setPosition(cameraPosition[0], cameraPosition[1], cameraPosition[2]);
            scene.selectLights(TerrainRenderer::chunkRank);
            chunkCapacity = scene.capacity();
            boolean hasEffects = scene.getLightCount() > 0;
            // With no effects, the owner and list are emptied, so batches fill from nothing.
            chunkOwner = hasEffects ? shadePrimary : null;
            chunkList = hasEffects ? scene.getActiveLights() : Collections.emptyList();
            updateChunkState(hasEffects, chunkList);
            resetBoundProgram();
            chunkModeEnabled = true;
        }
        shader.setFogArray(new float[] {Client.getFogAlpha(), fogDistance, elapsedTime, cameraOffsetX, cameraOffsetY, cameraOffsetZ, 0f, 0f, 0f, 0f, 0f, 0f});
        bindShader(shader);
    }

    /**
     * Only shaders that declare BenchLightBoxCount receive boxes. The box scan runs once per
     * frame, and the count is zero whenever chunk lighting is off or has no effects.
     */
    private static void applyLightBoxes(GameRenderShader shader) {
        ShaderProgram program = shader.getProgram();
        if (!program.hasUniform("BenchLightBoxCount")) {
            return;
        }
        int frame = XyrenWorldRenderer.getFrame();
        if (lastLightFrame != frame) {
            lastLightFrame = frame;
            lightBoxCount = !chunkModeEnabled || chunkList.isEmpty()
                    ? 0
                    : countLightBoxes(activeWorld.tiles[activePlane], planeTileX, planeTileY);
        }
        int count = !chunkModeEnabled || chunkList.isEmpty() ? 0 : lightBoxCount;
        program.setUniformi("BenchLightBoxCount", count);
        if (count != 0) {
            program.setUniform3fv("BenchLightBoxMinimums[0]", lightBoxMinimums, 0, count * 3);
            program.setUniform3fv("BenchLightBoxMaximums[0]", lightBoxMaximums, 0, count * 3);
        }
    }

    /**
     * Scans the 25x25 tiles around the player tile, clipped to the grid. An object counts only in
     * the cell whose indices equal its frameStart and speed, so it is not counted twice. It stops
     * as soon as the 8-box capacity is reached.
     */
    private static int countLightBoxes(FloorInstance[][] terrain, int activeTileX, int activeTileY) {
        if (terrain == null) {
            return 0;
        }
        int count = 0;
        for (int column = Math.max(0, activeTileX - lightBoxRadius); column < Math.min(terrain.length, activeTileX + lightBoxRadius + 1); column++) {
            FloorInstance[] columnCells = terrain[column];
            if (columnCells == null) {
                continue;
            }
            for (int row = Math.max(0, activeTileY - lightBoxRadius); row < Math.min(columnCells.length, activeTileY + lightBoxRadius + 1); row++) {
                FloorInstance cell = columnCells[row];
                if (cell == null) {
                    continue;
                }
                for (int slot = 0; slot < cell.entryCount; slot++) {
                    AnimatedSeqA object = cell.entries[slot];
                    if (object != null
                            && (object.x >> 7) == column
                            && (object.y >> 7) == row
                            && object.id == 25768
                            && object.modelA != null
                            && hasLightModel()) {
                        count = appendLightBox(object, lightBoxMinimums, lightBoxMaximums, count);
                        // appendLightBox adds 0 or 2 each time, so count stays even and reaches
                        // exactly 8 rather than passing it.
                        if (count == lightBoxStride) {
                            return count;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Looks up definition 25768 on every matching object and requires exactly one model id equal
     * to 1496.
     */
    private static boolean hasLightModel() {
        ObjectDefinition definition = ObjectDefinition.forId(25768);
        return definition != null && definition.modelIds != null
                && definition.modelIds.length == 1 && definition.modelIds[0] == 1496;
    }

    /**
     * Accepts only yaw values that are multiples of 512 in the 2048-step table, so the boxes stay
     * axis-aligned. Each accepted object writes two boxes: one
     * offset 8 along its facing and one offset 40.
     */
    static int appendLightBox(AnimatedSeqA object, float[] minimums, float[] maximums, int count) {
        int yaw = object.state & 0x7FF;
        if ((yaw & 0x1FF) != 0) {
            return count;
        }
        writeBox(object, yaw, 8, -56, -48, 40, minimums, maximums, count);
        writeBox(object, yaw, 40, -104, -96, 8, minimums, maximums, count + 1);
        return count + 2;
    }

    /**
     * Pushes the centre along the object's facing by start, scaling table values by 1/65536.
     * Extents swap with orientation: if the sine entry is 0 and the cosine entry is 65536, extentX
     * is 112 and extentZ is depth. The vertical range runs from offsetX + lowerY to offsetX +
     * height.
     */
    private static void writeBox(AnimatedSeqA object, int yaw, int start, int lowerY, int height, int depth,
                                 float[] minimums, float[] maximums, int firstAabb) {
        float side = TrigTables.SINE[yaw] / 65536.0F;
        float forward = TrigTables.COSINE[yaw] / 65536.0F;
        float centerX = object.x + side * start;
        float centerZ = object.y + forward * start;
        float extentX = Math.abs(forward) * 112.0f + Math.abs(side) * depth;
        float extentZ = Math.abs(side) * 112.0f + Math.abs(forward) * depth;
        int index = firstAabb * 3;
        minimums[index] = centerX - extentX;
        minimums[index + 1] = object.z + lowerY;
        minimums[index + 2] = centerZ - extentZ;
        maximums[index] = centerX + extentX;
        maximums[index + 1] = object.z + height;
        maximums[index + 2] = centerZ + extentZ;
    }

    /**
     * Besides setting fog, turns chunk lighting fully off: it drops the owner, list, visibility
     * cache and per-chunk batches and resets capacity to 1. Later drawTile calls then fall back to
     * plain binds.
     */
    private static void applyFog(GameRenderShader shader, float fogDistance) {
        chunkModeEnabled = false;
        chunkOwner = null;
        chunkList = Collections.emptyList();
        if (visibilityCache != null) {
            visibilityCache.clear();
        }
        chunkCapacity = 1;
        chunkCache.clear();
        resetBoundProgram();
        shader.setFogArray(new float[] {Client.getFogAlpha(), fogDistance, elapsedTime, cameraOffsetX, cameraOffsetY, cameraOffsetZ, 0f, 0f, 0f, 0f, 0f, 0f});
        bindShader(shader);
    }

    /**
     * Ranks effects with the same reach that chunkInRange uses, so scene ordering and chunk
     * admission agree.
     */
    private static int chunkRank(LightSource effect) {
        return effect.computeSlotCost(chunkReach(effect), effect.getInfluenceRadius());
    }

    /**
     * Bumps chunkVersion when chunk lighting turns on or off. While it stays on, the effect hash
     * is compared only on odd frames and at most once every 30 ms, so small changes can take a few
     * frames to invalidate the caches.
     */
    private static void updateChunkState(boolean chunkPathActive, List<LightSource> effects) {
        boolean changed = false;
        long hash = chunkPathActive ? hashChunks(effects) : 0L;
        if (chunkPathActive != chunkSetActive) {
            chunkSetActive = chunkPathActive;
            lastChunkHash = hash;
            changed = true;
        }
        int frame = XyrenWorldRenderer.getFrame();
        if (lastChunkFrame != frame) {
            lastChunkFrame = frame;
            long now = System.currentTimeMillis();
            if (chunkPathActive && (frame & 1) == 1 && now - lastChunkTime > 30L) {
                lastChunkTime = now;
                if (hash != lastChunkHash) {
                    lastChunkHash = hash;
                    changed = true;
                }
            }
        }
        if (changed) {
            chunkVersion++;
        }
    }

    /**
     * Hash covers the active world's identity, the chunk epoch, the static mesh revision, whether
     * a scene job exists, the effect count, and each effect's state key and hash. A change to any
     * of these can bump chunkVersion.
     */
    private static long hashChunks(List<LightSource> effects) {
        long hash = 0xCBF29CE484222325L;
        hash = mixHash(hash, System.identityHashCode(activeWorld));
        hash = mixHash(hash, chunkEpoch);
        hash = mixHash(hash, StaticAreaMesh.getRevision());
        hash = mixHash(hash, Client.sceneJob == null ? 2L : 1L);
        int count = effects == null ? 0 : effects.size();
        hash = mixHash(hash, count);
        for (int i = 0; i < count; i++) {
            LightSource effect = effects.get(i);
            hash = mixHash(hash, effect.getVersion());
            hash = mixHash(hash, effect.hashCode());
        }
        return hash;
    }

    private static long mixHash(long hash, long value) {
        return (hash ^ value) * 1099511628211L;
    }

    private static void bumpChunkEpoch() {
        chunkEpoch++;
    }

    /**
     * Live-camera fallback for buildProjection. Zoom override and scale apply only while zoom is
     * enabled.
     */
    private static boolean isMatrixCurrent(Matrix4 out) {
        return buildMatrixScaled(out, ObjectGrid.cameraX, ObjectGrid.cameraY, ObjectGrid.cameraZ, ObjectGrid.cameraYaw, ObjectGrid.cameraPitch, ObjectGrid.cameraZoom,
                Client.zoomEnabled ? Client.zoomOverride : 0, Client.zoomEnabled ? Client.zoomScale : 1.0F);
    }

    /**
     * Builds a view-projection matrix from raw camera and zoom parameters.
     */
    static boolean buildMatrix(Matrix4 out, float camX, float camY, float camZ, int yaw, int pitch, int farZ, int zoomTarget) {
        return buildMatrixScaled(out, camX, camY, camZ, yaw, pitch, farZ, zoomTarget, 1.0F);
    }

    /**
     * Result is projection * rotation * translation, so points are moved to the camera first, then
     * rotated by yaw and pitch from the fixed-point tables, then projected. Near is 50. Far is at
     * least 8000, grows with farZ, and is capped at 18000 unless farZ * 64 + 5000 is larger; zoom
     * padding is added. Examples: farZ 100 gives 17800, farZ 250 gives 21000.
     */
    static boolean buildMatrixScaled(Matrix4 out, float camX, float camY, float camZ, int yaw, int pitch, int farZ,
                                     int zoomTarget, float xyScale) {
        if (TrigTables.SINE == null || TrigTables.COSINE == null) {
            return false;
        }
        int viewW = TrigTables.centerX * 2;
        int viewH = TrigTables.centerY * 2;
        if (viewW <= 0 || viewH <= 0) {
            return false;
        }

        int yawTable = yaw & 2047;
        int pitchTable = pitch & 2047;
        float sy = TrigTables.SINE[yawTable] / 65536.0f;
        float cy = TrigTables.COSINE[yawTable] / 65536.0f;
        float sp = TrigTables.SINE[pitchTable] / 65536.0f;
        float cp = TrigTables.COSINE[pitchTable] / 65536.0f;

        float[] r = rotationMatrix.val;
        r[Matrix4.M00] = cy; r[Matrix4.M01] = 0f; r[Matrix4.M02] = sy; r[Matrix4.M03] = 0f;
        r[Matrix4.M10] = sp * sy; r[Matrix4.M11] = cp; r[Matrix4.M12] = -sp * cy; r[Matrix4.M13] = 0f;
        r[Matrix4.M20] = -cp * sy; r[Matrix4.M21] = sp; r[Matrix4.M22] = cp * cy; r[Matrix4.M23] = 0f;
        r[Matrix4.M30] = 0f; r[Matrix4.M31] = 0f; r[Matrix4.M32] = 0f; r[Matrix4.M33] = 1f;

        // A non-finite or non-positive scale falls back to 1024, so the projection stays usable.
        float zoomS = 1024f * xyScale;
        if (!Float.isFinite(zoomS) || zoomS <= 0f) {
            zoomS = 1024f;
        }
        // With w equal to view z, a point lands zoomS * x / z pixels from the centre. For an
        // 800-pixel-wide view and zoomS 1024, sx is 2.56. The Y scale is negated so that positive
        // Y maps downward on screen.
        float sx = 2f * zoomS / viewW;
        float sy2 = -2f * zoomS / viewH;
        float farP = Math.max(
                Math.max(8000f, Math.min(farZ * 128f + 5000f, 18000f)),
                farZ * 64f + 5000f) + Client.getZoomPad(zoomTarget);
        float nearP = 50f;
        // Maps view depth near to -1 and far to +1: at z = 50 the terms give (f + n - 2f) / (f -
        // n) = -1.
        float sz = (farP + nearP) / (farP - nearP);
        float oz = (-2f * farP * nearP) / (farP - nearP);

        float[] p = projectionMatrix.val;
        p[Matrix4.M00] = sx; p[Matrix4.M01] = 0f; p[Matrix4.M02] = 0f; p[Matrix4.M03] = 0f;
        p[Matrix4.M10] = 0f; p[Matrix4.M11] = sy2; p[Matrix4.M12] = 0f; p[Matrix4.M13] = 0f;
        p[Matrix4.M20] = 0f; p[Matrix4.M21] = 0f; p[Matrix4.M22] = sz; p[Matrix4.M23] = oz;
        p[Matrix4.M30] = 0f; p[Matrix4.M31] = 0f; p[Matrix4.M32] = 1f; p[Matrix4.M33] = 0f;

        translationMatrix.idt();
        translationMatrix.val[Matrix4.M03] = -camX;
        translationMatrix.val[Matrix4.M13] = -camY;
        translationMatrix.val[Matrix4.M23] = -camZ;

        out.set(projectionMatrix).mul(rotationMatrix).mul(translationMatrix);
        return true;
    }

    /**
     * Fills copyDst from the cache's camera when it holds a visible plane this frame, and from the
     * live camera otherwise. The view matrix is reset to identity because the camera transform
     * lives entirely in copyDst.
     */
    public static boolean buildProjection(Matrix4 view, Matrix4 copyDst) {
        com.alrevia.xyren.client.render.terrain.TerrainChunkCache cache = TextureAssetManager.terrainRenderer;
        if (cache.isPlaneVisible(XyrenWorldRenderer.getFrame())) {
            if (!cache.intersectsView(copyDst))
                return false;
        } else if (!isMatrixCurrent(copyDst)) {
            return false;
        }
        view.idt();
        return true;
    }

    /**
     * Light batch and gathered effects for one chunk key. Its version starts at Integer.MIN_VALUE,
     * and cachedValid starts false, so the first use always counts as stale.
     */
    private static final class CachedChunk {
        final LightUniforms chunkBatch = new LightUniforms();
        final ArrayList<LightSource> chunkItems = new ArrayList(16);
        int cachedVersion = Integer.MIN_VALUE;
        boolean cachedValid;
    }

    /**
     * Bitmask index over a 104x104 tile area split into 13x13 cells of 8 tiles. Each cell holds 4
     * longs, one bit per effect, for up to 256 effects. It narrows the effect list before
     * chunkInRange runs the exact test.
     */
    static final class VisibilityCache {
        private static final int mapSize = 104;
        private static final int gridWidth = 13;
        private static final int wordsPerCell = 4;
        private static final int minCount = 12;
        private static final int countdownFrames = 4;
        private static final int reach = 36;

        private final long[] visibilityBits = new long[(mapSize / 8) * (mapSize / 8) * wordsPerCell];
        private List<LightSource> visibilityList;
        private long visibilityEpoch;
        private int visibilityCountdown;
        private boolean visibilityReady;

        boolean collectVisible(ArrayList<LightSource> into, List<LightSource> source, int plane, int chunkMinX,
                               int chunkMaxX, int chunkMinY, int chunkMaxY, int chunkRadius, boolean ignoreBelow) {
            // Answers only for 12 to 256 effects and windows of exactly one 8-tile or 16-tile
            // chunk, aligned to their size and inside the 104-tile map. Anything else returns
            // false, so the caller scans the full list.
            if (source.size() < minCount || source.size() > 256
                    || (chunkRadius != 8 && chunkRadius != 16) || chunkMinX < 0 || chunkMinY < 0
                    || chunkMinX > mapSize - chunkRadius || chunkMinY > mapSize - chunkRadius
                    || chunkMaxX != chunkMinX + chunkRadius || chunkMaxY != chunkMinY + chunkRadius
                    || chunkMinX % chunkRadius != 0 || chunkMinY % chunkRadius != 0) {
                return false;
            }
            LightManager scene = LightManager.getInstance();
            long revision = lightRevision(source);
            // A new list or scene revision restarts a countdown. The bits are rebuilt on the 4th
            // call after that, and calls before then return false.
            if (visibilityList != source || visibilityEpoch != revision) {
                visibilityList = source;
                visibilityEpoch = revision;
                visibilityCountdown = countdownFrames;
            }
            if (visibilityCountdown > 0) {
                if (--visibilityCountdown != 0) {
                    return false;
                }
                visibilityReady = buildVisibilityBits(source);
            }
            if (!visibilityReady) {
                return false;
            }
            // Index of the window's bottom-left cell, e.g. chunkMinX 16 and chunkMinY 8 give (1 *
            // 13 + 2) * 4 = 60. A 16-tile window also ORs the right, upper and upper-right cells.
            int base = ((chunkMinY / chunkSize) * gridWidth + (chunkMinX / chunkSize)) * wordsPerCell;
            int topBase = base + gridWidth * wordsPerCell;
            for (int word = 0; word < wordsPerCell; word++) {
                long bits = visibilityBits[base + word];
                if (chunkRadius == 16) {
                    bits |= visibilityBits[base + wordsPerCell + word]
                            | visibilityBits[topBase + word]
                            | visibilityBits[topBase + wordsPerCell + word];
                }
                // Walks the set bits from lowest to highest, mapping bit b of word w back to list
                // index w * 64 + b, and clears each bit after testing.
                while (bits != 0L) {
                    LightSource effect = source.get(word * 64 + Long.numberOfTrailingZeros(bits));
                    if (chunkInRange(effect, plane, chunkMinX, chunkMaxX, chunkMinY, chunkMaxY, chunkRadius, ignoreBelow)) {
                        into.add(effect);
                    }
                    bits &= bits - 1L;
                }
            }
            // If the scene revision moved during the scan, the partial result is discarded and the
            // caller rescans the full list.
            if (revision != lightRevision(source)) {
                into.clear();
                return false;
            }
            return true;
        }

        /**
         * Marks each effect in every cell within 36 tiles of its tile, clipped to the grid.
         * Example: tile X 50 covers cells floorDiv(14, 8) = 1 to floorDiv(86, 8) = 10. A tile
         * coordinate beyond ±32768 aborts, leaving the cache not ready.
         */
        /** Changes whenever a light of the list is added, removed or changed. */
        private static long lightRevision(List<LightSource> source) {
            long revision = source.size();
            for (int i = 0; i < source.size(); i++) {
                revision = revision * 31L + source.get(i).getVersion();
            }
            return revision;
        }

        private boolean buildVisibilityBits(List<LightSource> source) {
            Arrays.fill(visibilityBits, 0L);
            for (int i = 0; i < source.size(); i++) {
                LightSource effect = source.get(i);
                int tileX = (int) (effect.getX() * 0.0078125F);
                int tileZ = (int) (effect.getZ() * 0.0078125F);
                if (tileX < -32768 || tileX > 32768 || tileZ < -32768 || tileZ > 32768) {
                    return false;
                }
                int chunkMinX = Math.max(0, Math.floorDiv(tileX - VisibilityCache.reach, chunkSize));
                int chunkMinY = Math.max(0, Math.floorDiv(tileZ - VisibilityCache.reach, chunkSize));
                int chunkMaxX = Math.min(gridWidth - 1, Math.floorDiv(tileX + VisibilityCache.reach, chunkSize));
                int chunkMaxY = Math.min(gridWidth - 1, Math.floorDiv(tileZ + VisibilityCache.reach, chunkSize));
                long mask = 1L << i % 64;
                int word = i / 64;
                for (int y = chunkMinY; y <= chunkMaxY; y++) {
                    for (int x = chunkMinX; x <= chunkMaxX; x++) {
                        visibilityBits[(y * gridWidth + x) * wordsPerCell + word] |= mask;
                    }
                }
            }
            return true;
        }

        /**
         * Dropping the list reference makes the next collectVisible see a new list and restart the
         * countdown.
         */
        void clear() {
            visibilityList = null;
        }
    }

    /**
     * Tile bounds on two axes. clampWindow keeps x0 <= x1 and y0 <= y1 within the grid's extents.
     */
    static final class TileWindow {
        final int x0;
        final int x1;
        final int y0;
        final int y1;

        TileWindow(int x0, int x1, int y0, int y1) {
            this.x0 = x0;
            this.x1 = x1;
            this.y0 = y0;
            this.y1 = y1;
        }
    }
}
