/*
 * Keeps GPU meshes for 16-tile terrain floor chunks around the client's active grid, decides each
 * frame which chunks are visible, builds missing ones on a shared loader pool and draws the
 * results. setFrame records the owner thread and copies live client, camera and roof state into
 * fields; rebuildVisible turns the tile window into distance-sorted requests, and
 * collectRoofCandidates narrows them to candidates. queueBuilds submits jobs whose apply and
 * discard callbacks come back through applyChunkResult or discardChunkBuild. Every map is keyed by
 * chunkKey, and a queued build is honoured only while its key, pool token and request object still
 * agree across queuedKeys, queuedChunks and queuedTokens.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.LongArray;
import com.badlogic.gdx.utils.LongMap;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.render.light.LightSource;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/** Builds, caches and draws terrain floor chunks around the active grid. */
final class TerrainChunkCache {

    /**
     * Limit on built plus empty entries; above it trimBuiltChunks only marks idle built entries
     * stale, and the next eviction pass frees them.
     */
    private static final int MAX_CACHED_CHUNKS = 512;
    /**
     * Computed once when the class loads, so later GPU or CPU changes do not alter it; see
     * computeMaxLoaders for the clamping.
     */
    private static final int maxLoaders = computeMaxLoaders();
    /**
     * Tracing is always on for non-mobile builds; on mobile it needs the system property set to
     * true.
     */
    private static final boolean traceEnabled = !RenderSettings.isMobilePlatform()
            || Boolean.getBoolean("xyren.deepFrameTrace");
    private static final long KEY_SIGN_BIT = Long.MIN_VALUE;
    /**
     * Bit 30 of a chunk's subKey; addChunkRect sets it in the key's upper half, so only neighbour
     * rectangles carry it and updatePlanes uses it to find them.
     */
    private static final long PLANE_KEY_LIMIT = 1L << 30;
    /**
     * Minimum gap between eviction passes; a pass that hits its 64-entry cap rewinds the timer so
     * the next pass runs about 100 ms later.
     */
    private static final long EVICT_INTERVAL_MILLIS = 5_000L;
    private static final int CHUNK_SPAN = 64;

    /**
     * Keys with a build in the pool, in submission order; its size is what the loader limits are
     * compared against.
     */
    private final LinkedHashSet<Long> queuedKeys = new LinkedHashSet<>();
    /**
     * Request object each queued key was submitted with; callbacks compare against it by identity,
     * so replacing it makes an in-flight result unusable.
     */
    private final HashMap<Long, ChunkRequest> queuedChunks = new HashMap<>();
    /**
     * Request each queued key should currently satisfy; refreshQueuedStates rebuilds it from
     * candidates and RoofSnapshot reads pool tokens through it.
     */
    private final HashMap<Long, ChunkRequest> activeChunks = new HashMap<>();
    /**
     * Pool token reserved for each queued key; it must be released whenever the key leaves the
     * queue outside the callbacks, or the pool slot stays held.
     */
    private final HashMap<Long, Long> queuedTokens = new HashMap<>();
    /**
     * Uploaded meshes per chunk key; entries are disposed before removal to free GPU buffers.
     */
    private final HashMap<Long, ChunkEntry> builtChunks = new HashMap<>();
    /**
     * Built keys marked for freeing by the next eviction pass, even while inside the draw
     * distance.
     */
    private final HashSet<Long> staleKeys = new HashSet<>(128);
    /**
     * Keys whose build produced no geometry; kept together with emptyChunks so a request can count
     * as current without a mesh.
     */
    private final HashSet<Long> emptyKeys = new HashSet<>(128);
    /**
     * Request recorded for each empty key, used by isChunkCurrent for version checks and by
     * eviction for distance.
     */
    private final HashMap<Long, ChunkRequest> emptyChunks = new HashMap<>(128);
    /**
     * Requests for the current view, nearest first for the active grid, followed by neighbour
     * rectangles.
     */
    private final ArrayList<ChunkRequest> visibleChunks = new ArrayList<>(128);
    /**
     * Key index over visibleChunks for floorOpacityAt and isChunkActive.
     */
    private final LongMap<ChunkRequest> visibleByKey = new LongMap<>(128);
    /**
     * Held weakly and compared only by identity, so the cache never keeps an old grids array
     * alive.
     */
    private WeakReference<ObjectGrid[]> lastPlanesRef;
    /**
     * Frame in which rebuildVisible last finished; reset to the minimum at the start of every
     * rebuild so floorOpacityAt answers -1 until one completes.
     */
    private int lastBuiltFrame = Integer.MIN_VALUE;
    /**
     * minPlane of the last finished rebuild; floorOpacityAt looks keys up under this plane index.
     */
    private int planeAtBuild;
    /**
     * Subset of visibleChunks that may be queued for building; candidateKeys and candidateByKey
     * must always hold the same keys.
     */
    private final ArrayList<ChunkRequest> candidates = new ArrayList<>(192);
    private final HashSet<Long> candidateKeys = new HashSet<>(192);
    private final HashMap<Long, ChunkRequest> candidateByKey = new HashMap<>(192);
    /**
     * Concurrent sets and maps because pool callbacks and worker-facing checks read them;
     * blockedCount mirrors blockedKeys and changes only through markBlocked and unmarkBlocked.
     */
    private final Set<Long> blockedKeys = ConcurrentHashMap.newKeySet();
    /**
     * Frame at which a blocked key was settled with an upload; canStartBuild and retryBlockedKeys
     * hold back new work for two frames after it.
     */
    private final ConcurrentHashMap<Long, Integer> retryFrames = new ConcurrentHashMap<>();
    /**
     * Keys allowed to be tried again; only markRetryCandidates and markRetryKey add to it.
     */
    private final Set<Long> retryKeys = ConcurrentHashMap.newKeySet();
    private int blockedCount;
    private final Matrix4 tmpMatrix = new Matrix4();
    private final TerrainBlendMap floorBlend = new TerrainBlendMap();
    /**
     * Volatile so markDirty, invalidate and invalidateAtlas may be called from any thread;
     * tryRefreshPlane and clearAll clear it.
     */
    private volatile boolean dirty;
    /**
     * Incremented once per new frame value; ChunkEntry.lastSeenFrame is compared with it to
     * measure idle age in trimBuiltChunks.
     */
    private int frameSerial;
    private int frame = Integer.MIN_VALUE;
    /**
     * Returned by reference from getTextureIds; setTextureIds keeps a separate clone for
     * snapshots.
     */
    private int[] activeTextureIds = new int[0];
    /**
     * Request whose pool token has been derived but whose submission has not finished;
     * RoofSnapshot publishes its token as pendingKey.
     */
    private ChunkRequest pendingChunk;
    private RoofSnapshot roofSnapshot;
    /**
     * snapshotStale means roofSnapshot must be rebuilt before reuse; snapshotValid and
     * snapshotFrame say whether candidates were collected recently enough to publish one at all.
     */
    private boolean snapshotStale = true;
    private boolean snapshotValid;
    private int snapshotFrame;
    /**
     * Thread that last advanced the frame; snapshot and build entry points refuse to run on any
     * other thread.
     */
    private volatile Thread ownerThread;
    /**
     * Grid, keys and atlas stamps taken by setTextureIds; RoofSnapshot shares snapshotTextureIds
     * only while all four still match its own values.
     */
    private ObjectGrid snapshotPlaneRef;
    private long snapshotPlaneKey;
    private long snapshotAtlas;
    private long snapshotAtlasSerial;
    private int[] snapshotTextureIds = new int[0];
    private int visibleFloorCount;
    private boolean floorBlendReady;
    private final BuildStats buildStats = new BuildStats();
    private long lastEvictMillis;
    /**
     * viewCx from the last collectRoofCandidates, -1 when unset; hasVisibleRoofPlane accepts only
     * 0 to 3.
     */
    private volatile int roofPlaneFilter = -1;
    /**
     * Raised by clearAll; results and tokens made under an older serial no longer match and are
     * dropped.
     */
    private long atlasSerial = 1L;
    /**
     * Raised by invalidateAtlas and stamped into every request and entry, so a raise makes all of
     * them out of date at once.
     */
    private volatile long atlasVersion = 1L;
    /**
     * Grid key, region key and atlas version the cached chunks belong to; the minimum value means
     * no owner yet, and rebuildVisible compares against them to pick change, reset or abort.
     */
    private long roofPlaneKey = Long.MIN_VALUE;
    private long roofPlaneSubKey = Long.MIN_VALUE;
    private long roofFloorVersion = Long.MIN_VALUE;
    /**
     * World tile origin of the active grid, base minus shift as read by updateTuple; entry
     * coordinates are converted to grid-local by subtracting it.
     */
    private int originX;
    private int originY;
    private long activePlaneKey = Long.MIN_VALUE;
    private volatile ObjectGrid activePlane;
    /**
     * Result of the last updateTuple; when false most entry points treat the plane as not current.
     */
    private boolean tupleValid;
    /**
     * Filled by updateTuple from the ObjectGrid camera statics and used by intersectsView and
     * isChunkInView.
     */
    private int planeMinX;
    private int planeMinY;
    private int planeMaxX;
    private int planeMaxY;
    private int planeMinZ;
    private int planeMaxZ;
    private int activePlaneIndex;
    private int playerPlaneIndex;
    private int playerOffsetX;
    private int playerOffsetY;
    private int playerX;
    private int playerY;
    private int playerZ;
    /**
     * World tile under the local player, or the minimum value when there is no player;
     * fillDrawList falls back to origin plus focus tile.
     */
    private int roofMinX = Integer.MIN_VALUE;
    private int roofMinY = Integer.MIN_VALUE;
    /**
     * Roof cut tile from the client; a negative value in either means no cut point.
     */
    private int cutTileX;
    private int cutTileY;
    private int roofCutRadius;
    private float blendAlpha = 1F;
    private boolean roofsOff;
    private boolean closeOnly;
    private boolean tupleCurrent;
    /**
     * Packed flags from the last trace line, so logRoofPresentation prints only on change.
     */
    private int lastDebugFlags = Integer.MIN_VALUE;
    private boolean edgeCutAny;
    private boolean edgeCutOnly;
    /**
     * Static so upload serials are unique across every cache instance; fillVisibleStamp relies on
     * a fresh serial after each upload.
     */
    private static long chunkIdCounter;

    private final FrustumCuller frustum = new FrustumCuller();
    /**
     * Shared scale used by roofDepthFactor for its result and by coversBounds as an added
     * denominator term.
     */
    static final float CHUNK_HEIGHT_SCALE = 104.0F;
    private final DrawList drawList = new DrawList();

    private static int computeMaxLoaders() {
        // One less than the budget, then kept within 2..6. Example: a non-Intel desktop with 8
        // CPUs gives a budget of 10, so 9, clamped to 6; an Intel one with 4 CPUs gives 4, so 3.
        return clampInt(computeLoaderBudget() - 1, 2, 6);
    }

    private static int computeLoaderBudget() {
        int cpuCount = Runtime.getRuntime().availableProcessors();
        // Mobile keeps two cores free, within 2..4; 8 cores give 4, 2 cores give the floor of 2.
        if (RenderSettings.isMobilePlatform()) {
            return clampInt(cpuCount - 2, 2, 4);
        }
        RenderSettings caps = RenderSettings.getInstance();
        // A missing caps instance is treated as non-Intel, which allows the wider 4..12 range with
        // two extra over the core count.
        boolean intel = caps != null && caps.hasIntelRenderer();
        int headroom = intel ? 0 : 2;
        int min = intel ? 2 : 4;
        int max = intel ? 4 : 12;
        return clampInt(cpuCount + headroom, min, max);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    static boolean implies(boolean condition, boolean result) {
        // Logical implication: false only when the condition holds and the result does not; upload
        // uses it to demand that a valid blend actually uploaded.
        return !condition || result;
    }

    int[] getTextureIds() {
        return activeTextureIds;
    }

    int[] collectTextureIds() {
        // An insertion-ordered set keeps the active ids first, then adds ids from built entries of
        // visible and candidate chunks.
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (int id : activeTextureIds) ids.add(id);
        for (ChunkRequest request : visibleChunks) addChunkTextureIds(ids, request);
        for (ChunkRequest request : candidates) addChunkTextureIds(ids, request);
        // When nothing new was added the current array is returned itself, so callers can detect
        // no change by identity. Example: active {3,7} plus chunks holding {7} gives size 2 and
        // returns the same array.
        if (ids.size() == activeTextureIds.length) return activeTextureIds;
        int[] result = new int[ids.size()];
        int i = 0;
        // Null never occurs from unboxed ints here, but is mapped to 0 to keep the loop total.
        for (Integer id : ids) result[i++] = id != null ? id : 0;
        return result;
    }

    private void addChunkTextureIds(Set<Integer> ids, ChunkRequest request) {
        // Only entries whose texture layers still match and whose area overlaps the request
        // contribute, so out-of-date meshes add no ids.
        if (ids == null || request == null) return;
        ChunkEntry entry = builtChunks.get(request.key);
        if (entry == null || !overlapsRequest(entry, request)) return;
        for (int id : entry.textureIds) ids.add(id);
    }

    void setTextureIds(int[] ids) {
        // The given array is kept by reference; the clone below keeps the snapshot copy
        // independent of later changes to it.
        activeTextureIds = ids == null ? new int[0] : ids;
        snapshotTextureIds = activeTextureIds.clone();
        // Stamps the grid and atlas identity at the time of the call so RoofSnapshot can tell
        // whether the ids still belong to the current state.
        snapshotPlaneRef = activePlane;
        snapshotPlaneKey = activePlaneKey;
        snapshotAtlas = atlasVersion;
        snapshotAtlasSerial = atlasSerial;
        snapshotStale = true;
    }

    void clearTextureIds() {
        activeTextureIds = new int[0];
        snapshotTextureIds = new int[0];
        snapshotStale = true;
    }

    private boolean isEntryCurrent(ChunkRequest request) {
        // A request is current only when it was made for this exact grid object, key, atlas
        // version and origin.
        return request != null
                && request.plane == activePlane
                && request.planeKey == activePlaneKey
                && request.atlasVersion == atlasVersion
                && request.planeX == originX
                && request.planeY == originY;
    }

    /** Returns a snapshot of the current state for worker threads, or null off the owner thread or when stale. */
    RoofSnapshot getRoofSnapshot() {
        if (!isOwnerThread()) {
            return null;
        }
        // The snapshot may be published only in the frame candidates were collected or the next
        // one; a negative age also fails.
        int frameAge = XyrenWorldRenderer.getFrame() - snapshotFrame;
        if (snapshotValid && !dirty && isPlaneCurrent() && !!Client.sceneReady
                && frameAge >= 0 && frameAge <= 1) {
            // Built lazily once per staleness, so repeated calls within a frame share one object.
            if (snapshotStale) {
                roofSnapshot = new RoofSnapshot(this);
                snapshotStale = false;
            }
            RoofSnapshot result = roofSnapshot;
            // Re-checks the cached snapshot against live state, including the floor atlas object
            // and its generation, because these can change without marking it stale.
            if (result != null
                    && result.plane == activePlane
                    && result.planeKey == activePlaneKey
                    && result.atlasVersion == atlasVersion
                    && result.serial == atlasSerial
                    && result.originX == originX
                    && result.originY == originY
                    && result.atlas == TextureAssetManager.getFloorAtlas()
                    && result.atlasGeneration == result.atlas.getGeneration()) {
                return result;
            }
        }
        // Any failure drops the snapshot and the pending chunk; a new one can only be published
        // after collectRoofCandidates sets snapshotValid again.
        clearSnapshot();
        return null;
    }

    private void clearSnapshot() {
        snapshotValid = false;
        pendingChunk = null;
        roofSnapshot = null;
        snapshotStale = true;
    }

    boolean canStartBuild(RoofSnapshot snapshot) {
        if (!isOwnerThread()) return false;
        ExecutorService executor = SignLink.workerPool;
        // A zero pendingKey means the snapshot had no publishable pending chunk; the remaining
        // checks mirror those queueBuilds applies before queueing.
        if (snapshot.pendingKey == 0L || executor == null || executor.isShutdown()
                || !TerrainRenderer.isFloorAdmitted() || !isFrameParityAllowed()
                || queuedKeys.size() >= effectiveLoaderLimit()) {
            return false;
        }
        // With roof blending, a build settled in this or the previous frame blocks new starts.
        // Example: settled at frame 100, so frames 100 and 101 refuse and 102 allows.
        if (isRoofBlendingEnabled()) {
            int frame = XyrenWorldRenderer.getFrame();
            for (Integer blockedFrame : retryFrames.values()) {
                if (blockedFrame != null && frame <= blockedFrame + 1) return false;
            }
        }
        return true;
    }

    int getVisibleFloorCount() {
        return visibleFloorCount;
    }

    boolean hasPendingWork() {
        // Any built entry counts as pending work; otherwise only queued requests for non-neighbour
        // grids with region key 0 do.
        if (!builtChunks.isEmpty()) return true;
        for (ChunkRequest request : queuedChunks.values()) {
            if (request != null && request.subKey == 0L) return true;
        }
        return false;
    }

    boolean isFloorBlendReady() {
        return floorBlendReady;
    }

    int getVisibleChunkCount() {
        return visibleChunks.size();
    }

    int getCandidateCount() {
        return candidates.size();
    }

    int getMaxLoaders() {
        return maxLoaders;
    }

    void markDirty() {
        dirty = true;
    }

    /**
     * Synchronized so two concurrent calls cannot lose an increment; readers rely on the volatile
     * field instead.
     */
    synchronized void invalidateAtlas() {
        atlasVersion++;
        dirty = true;
    }

    void invalidate() {
        dirty = true;
    }

    boolean isDirty() {
        return dirty;
    }

    boolean tryRefreshPlane(ObjectGrid plane) {
        // dirty is cleared first and the plane re-checked after, so a change landing between the
        // two checks restores dirty and reports failure instead of being lost.
        if (plane == null || !isPlaneStateCurrent(plane)) return false;
        dirty = false;
        if (!isPlaneStateCurrent(plane)) {
            dirty = true;
            return false;
        }
        // A different grid key keeps built chunks but drops queued state; the same grid under a
        // new atlas version cancels every queued build.
        if (plane.getKey() != roofPlaneKey) {
            applyPlaneChange(plane);
        } else if (atlasVersion != roofFloorVersion) {
            applyPlaneReset(plane);
        }
        return true;
    }

    /** Checks that the grid is the client's active grid and that its origin matches the live map base. */
    boolean isPlaneStateCurrent(ObjectGrid plane) {
        // The base and shift statics are read once and then compared again with the live values,
        // so a change during the read fails the check.
        if (plane == null || Client.scene != plane) return false;
        int currentX = Client.baseX;
        int currentY = Client.baseY;
        int offsetX = Client.shiftX;
        int offsetY = Client.shiftY;
        return Client.scene == plane
                && currentX == Client.baseX
                && currentY == Client.baseY
                && offsetX == Client.shiftX
                && offsetY == Client.shiftY
                && (!Client.seamlessRegions || (plane.isPlaced()
                && plane.getOriginX() == currentX - offsetX
                && plane.getOriginY() == currentY - offsetY));
    }

    boolean isSamePlane(ObjectGrid plane) {
        if (plane == null) return false;
        // Matching grid and region keys mean the same grid; otherwise a permanent grid with region
        // key 0 matches an owner that had region key 0 or none.
        if (plane.getKey() == roofPlaneKey && plane.getRegionKey() == roofPlaneSubKey) return true;
        if (!plane.isTemporary() && plane.getRegionKey() == 0L)
            return roofPlaneSubKey == Long.MIN_VALUE || roofPlaneSubKey == 0L;
        return false;
    }

    private void applyPlaneChange(ObjectGrid plane) {
        // Built chunks are kept and only those near the new grid's edges are marked stale;
        // queuedKeys is left alone, so in-flight results are still checked on return.
        long newPlaneKey = plane.getKey();
        activeChunks.clear();
        markStaleKeys(plane);
        clearQueuedState();
        roofPlaneKey = newPlaneKey;
        roofPlaneSubKey = plane.getRegionKey();
        roofFloorVersion = atlasVersion;
        // The shared blend cache is invalidated because its contents were made for the previous
        // grid.
        TerrainBlendMap.invalidateCache();
    }

    private void applyPlaneReset(ObjectGrid plane) {
        // Every queued key is removed with its token released and blocked state cleared, so
        // results of those builds find no matching bookkeeping and are dropped.
        Iterator<Long> iterator = queuedKeys.iterator();
        while (iterator.hasNext()) {
            removeChunk(iterator.next());
            iterator.remove();
        }
        queuedChunks.clear();
        activeChunks.clear();
        clearQueuedState();
        roofPlaneKey = plane.getKey();
        roofPlaneSubKey = plane.getRegionKey();
        roofFloorVersion = atlasVersion;
        TerrainBlendMap.invalidateCache();
    }

    private void removeChunk(long key) {
        // Releases the pool token first, then clears blocked state without arming the retry timer.
        releaseChunkToken(key);
        settleChunk(key, false);
    }

    private void clearQueuedState() {
        // Drops empty markers, candidates, snapshot and all retry and blocked bookkeeping; built
        // meshes and queued keys are handled by the callers.
        emptyKeys.clear();
        emptyChunks.clear();
        clearCandidates();
        retryFrames.clear();
        retryKeys.clear();
        blockedKeys.clear();
        blockedCount = 0;
    }

    private void markStaleKeys(ObjectGrid plane) {
        int originX = plane.getOriginX();
        int originY = plane.getOriginY();
        int maxX = TerrainRenderer.maxRowCount(plane);
        int maxY = TerrainRenderer.maxColumnCount(plane);
        for (Map.Entry<Long, ChunkEntry> entry : builtChunks.entrySet()) {
            ChunkEntry chunk = entry.getValue();
            // A null entry gets the minimum value, which fails the lower bound and marks it stale.
            int localCenterX = chunk == null ? Integer.MIN_VALUE
                    : chunk.cellX + 8 - originX;
            int localCenterY = chunk == null ? Integer.MIN_VALUE
                    : chunk.cellY + 8 - originY;
            // Entries whose centre is within 16 tiles of any grid edge are marked stale, others
            // are unmarked. Example: origin 3152 and cellX 3160 give a local centre of 16, which
            // is kept; with 104 rows a centre of 88 or more is stale.
            if (chunk == null || localCenterX < 16
                    || localCenterY < 16
                    || localCenterX >= maxX - 16
                    || localCenterY >= maxY - 16) {
                staleKeys.add(entry.getKey());
                continue;
            }
            staleKeys.remove(entry.getKey());
        }
    }

    void setFrame(int frame) {
        // Repeated calls with the same frame do nothing, so per-frame work and frameSerial advance
        // once per frame.
        if (this.frame == frame) return;
        // Whoever advances the frame becomes the owner thread for snapshot and queueing checks.
        ownerThread = Thread.currentThread();
        this.frame = frame;
        frameSerial++;
        updatePlanes(Client.getLoadedGrids());
        tupleValid = updateTuple();
        logRoofPresentation();
    }

    void updatePlanes(ObjectGrid[] currentPlanes) {
        ObjectGrid[] oldPlanes = lastPlanesRef == null ? null : lastPlanesRef.get();
        // Compares arrays by identity only, so a new array with the same grids still triggers the
        // sweep.
        if (oldPlanes == currentPlanes) return;
        lastPlanesRef = new WeakReference<>(currentPlanes);
        // When the previous array was empty the new one is only recorded and nothing is removed.
        if (oldPlanes != null && oldPlanes.length == 0) return;
        // Each list drops requests whose neighbour grid is no longer loaded; requests for
        // non-neighbour grids are never stale here.
        for (Iterator<ChunkRequest> iterator = visibleChunks.iterator(); iterator.hasNext(); ) {
            ChunkRequest request = iterator.next();
            if (!isStaleChunk(request, currentPlanes)) continue;
            visibleByKey.remove(request.key);
            iterator.remove();
        }
        for (Iterator<ChunkRequest> iterator = candidates.iterator(); iterator.hasNext(); ) {
            ChunkRequest request = iterator.next();
            if (!isStaleChunk(request, currentPlanes)) continue;
            candidateKeys.remove(request.key);
            candidateByKey.remove(request.key);
            iterator.remove();
        }
        // Queued builds for unloaded grids lose their bookkeeping and token, so their callbacks
        // will find no match.
        for (Iterator<Long> iterator = queuedKeys.iterator(); iterator.hasNext(); ) {
            long key = iterator.next();
            if (!isStaleChunk(queuedChunks.get(key), currentPlanes)) continue;
            iterator.remove();
            queuedChunks.remove(key);
            activeChunks.remove(key);
            releaseChunkToken(key);
            settleChunk(key, false);
        }
        for (Iterator<Map.Entry<Long, ChunkRequest>> iterator =
                emptyChunks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, ChunkRequest> entry = iterator.next();
            if (!isStaleChunk(entry.getValue(), currentPlanes)) continue;
            emptyKeys.remove(entry.getKey());
            forgetChunk(entry.getKey());
            iterator.remove();
        }
        for (Iterator<Map.Entry<Long, ChunkEntry>> iterator =
                builtChunks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, ChunkEntry> entry = iterator.next();
            ChunkEntry chunk = entry.getValue();
            // Only built entries whose subKey carries bit 30, the neighbour rectangles, are
            // checked against the loaded grid keys.
            if (chunk == null || (chunk.subKey & PLANE_KEY_LIMIT) == 0L
                    || isLivePlane(chunk.planeKey, currentPlanes)) continue;
            chunk.dispose();
            forgetChunk(entry.getKey());
            iterator.remove();
        }
        if (isStaleChunk(pendingChunk, currentPlanes))
            pendingChunk = null;
        snapshotStale = true;
    }

    private static boolean isStaleChunk(ChunkRequest request, ObjectGrid[] planes) {
        // Only requests on neighbour grids can be stale, and only when no loaded grid has their
        // key.
        return request != null && request.plane.isNeighbour()
                && !isLivePlane(request.planeKey, planes);
    }

    private static boolean isLivePlane(long planeKey, ObjectGrid[] planes) {
        // Matches by grid key rather than object, so a reloaded grid with the same key keeps its
        // chunks.
        for (ObjectGrid plane : planes) {
            if (plane.getKey() == planeKey) return true;
        }
        return false;
    }

    boolean isOwnerThread() {
        return ownerThread == Thread.currentThread();
    }

    ObjectGrid getActivePlane() {
        return activePlane;
    }

    boolean isPlaneAnchored(ObjectGrid plane) {
        if (plane == null) return false;
        // A grid is anchored while the loader pool still uses it or any queued or active request
        // refers to that exact object.
        if (TextureAssetManager.modelLoaderPool.hasOwner(plane))
            return true;
        for (ChunkRequest request : queuedChunks.values()) {
            if (request != null && request.plane == plane) return true;
        }
        for (ChunkRequest request : activeChunks.values()) {
            if (request != null && request.plane == plane) return true;
        }
        return false;
    }

    int getActivePlaneIndex() {
        return activePlaneIndex;
    }

    int getPlayerPlaneIndex() {
        return playerPlaneIndex;
    }

    int getRoofCutRadius() {
        return roofCutRadius;
    }

    int getEffectiveRoofCutRadius() {
        // With roofs shown everywhere the cut radius is reported as 0.
        return roofsOff ? 0 : roofCutRadius;
    }

    float getRoofAlpha() {
        // With roofs shown everywhere full opacity is reported regardless of the client's alpha.
        return roofsOff ? 1F : blendAlpha;
    }

    int getPlayerOffsetX() {
        return playerOffsetX;
    }

    int getPlayerOffsetY() {
        return playerOffsetY;
    }

    int getRoofMinX() {
        return roofMinX;
    }

    int getRoofMinY() {
        return roofMinY;
    }

    int getPlayerX() {
        return playerX;
    }

    int getPlayerY() {
        return playerY;
    }

    int getPlayerZ() {
        return playerZ;
    }

    int getCutWorldX() {
        // Converts the grid-local cut tile to world tiles; a negative tile gives the minimum
        // value.
        return cutTileX < 0 ? Integer.MIN_VALUE : originX + cutTileX;
    }

    int getCutWorldY() {
        return cutTileY < 0 ? Integer.MIN_VALUE : originY + cutTileY;
    }

    int getPlaneMinX() {
        return planeMinX;
    }

    int getPlaneMinY() {
        return planeMinY;
    }

    int getPlaneMaxX() {
        return planeMaxX;
    }

    int getPlaneMaxY() {
        return planeMaxY;
    }

    int getPlaneMinZ() {
        return planeMinZ;
    }

    int getPlaneMaxZ() {
        return planeMaxZ;
    }

    int getPlaneOriginX() {
        return originX;
    }

    int getPlaneOriginY() {
        return originY;
    }

    boolean isPlaneVisible(int planeIndex) {
        // True only when the given value equals the current frame and the last tuple read
        // succeeded with a grid set; floorOpacityAt passes a frame number here.
        return samePlaneReady(frame, planeIndex, tupleValid, activePlane != null);
    }

    static boolean samePlaneReady(int requested, int active, boolean tupleValid, boolean hasPlane) {
        return requested == active && tupleValid && hasPlane;
    }

    float roofAlphaAt(int roofPlane, float contentX, float contentY) {
        // tupleCurrent is passed in the edgeCutOnly position.
        return computeRoofAlpha(roofPlane, contentX, contentY,
                activePlaneIndex, playerPlaneIndex, roofsOff, closeOnly,
                tupleCurrent, cutTileX, cutTileY, roofCutRadius);
    }

    private static float computeRoofAlpha(int roofPlane, float contentX, float contentY,
                                          int activePlaneIndex, int playerPlaneIndex,
                                          boolean roofsOff, boolean closeOnly,
                                          boolean edgeCutOnly, int cutTileX, int cutTileY,
                                          int cutRadius) {
        // Decision order: roofs forced on, then the close-only plane rule, then roofs at or below
        // the active plane, then no cut point, then the hole test.
        if (roofsOff) return 1F;
        if (closeOnly) {
            return roofPlane <= playerPlaneIndex ? 1F : 0F;
        }
        if (roofPlane <= activePlaneIndex) return 1F;
        if (cutTileX < 0 || cutTileY < 0) return 1F;
        if (!edgeCutOnly) return 0F;
        // The hole radius grows slowly with the cut radius. Example: cutRadius 1000 gives 26.0,
        // radius 26, so a tile 10 away gives 100 < 676 and alpha 0.
        float holeRadius = 24F + cutRadius * 0.002F;
        int radius = Math.round(holeRadius);
        float dx = contentX - cutTileX;
        float dy = contentY - cutTileY;
        return dx * dx + dy * dy < radius * radius ? 0F : 1F;
    }

    static boolean isRoofHidden(int roofPlane, float contentX, float contentY,
                                int activePlane, int playerPlane, boolean roofsOff,
                                boolean closeOnly, boolean edgeCutOnly, boolean cutStateKnown,
                                boolean roofPlaneIsActive, int cutTileX, int cutTileY,
                                int cutRadius) {
        // Roofs are never hidden when forced on; after that a known cut state hides every roof
        // plane other than the player's.
        if (roofsOff) return false;
        if (cutStateKnown && roofPlane != playerPlane) return true;
        if (roofPlaneIsActive && roofPlane > playerPlane) return true;
        // Otherwise the alpha rule decides, with anything at or below 0.001 counted as hidden.
        return computeRoofAlpha(roofPlane, contentX, contentY, activePlane, playerPlane,
                false, closeOnly, edgeCutOnly, cutTileX, cutTileY, cutRadius) <= 0.001F;
    }

    private boolean isRoofHiddenAt(int planeIndex, float localX, float localY) {
        // Passes tupleCurrent as edgeCutOnly, edgeCutAny as cutStateKnown and edgeCutOnly as
        // roofPlaneIsActive.
        return isRoofHidden(planeIndex, localX, localY,
                activePlaneIndex, playerPlaneIndex, roofsOff, closeOnly,
                tupleCurrent, edgeCutAny, edgeCutOnly,
                cutTileX, cutTileY, roofCutRadius);
    }

    boolean isPlaneCurrent() {
        // Needs both a successful tuple read and a grid that still matches the live client state
        // and origin.
        return tupleValid && isPlaneSnapshotCurrent(activePlane);
    }

    boolean intersectsView(Matrix4 vp) {
        // The camera-derived plane fields and effective roof values are handed to TerrainRenderer,
        // which makes the decision.
        return vp != null && activePlane != null
                && TerrainRenderer.buildMatrixScaled(vp,
                planeMinX, planeMaxX, planeMinY, planeMinZ, planeMaxY, planeMaxZ,
                getEffectiveRoofCutRadius(), getRoofAlpha());
    }

    /** Snapshots the live client camera, grid and roof state; retries while it changes during the read. */
    private boolean updateTuple() {
        // Up to three attempts: all live values are read into locals, then compared with the live
        // values again, and fields are written only when nothing changed in between.
        for (int attempt = 0; attempt < 3; attempt++) {
            ObjectGrid current = Client.scene;
            int lf = Client.baseX;
            int lg = Client.baseY;
            int yb = Client.shiftX;
            int yc = Client.shiftY;
            int minX = ObjectGrid.cameraX;
            int maxX = ObjectGrid.cameraZ;
            int minY = ObjectGrid.cameraY;
            int maxY = ObjectGrid.cameraPitch;
            int minZ = ObjectGrid.cameraYaw;
            int maxZ = ObjectGrid.cameraZoom;
            int activePlane = ObjectGrid.getViewPlane();
            int playerPlane = Client.plane;
            int animatedX = ObjectGrid.getFocusTileX();
            int animatedY = ObjectGrid.getFocusTileY();
            Player player = Client.localPlayer;
            int playerLiveX = player == null ? Integer.MIN_VALUE : player.x;
            int playerLiveY = player == null ? Integer.MIN_VALUE : player.y;
            int playerElevation = player == null ? minY : player.elevation;
            // Player roof tile is the position less 6, shifted right by 7. Example: x 6406 gives
            // 6400 >> 7 = 50.
            int playerRoofX = player == null ? Integer.MIN_VALUE : (playerLiveX - 6) >> 7;
            int playerRoofY = player == null ? Integer.MIN_VALUE : (playerLiveY - 6) >> 7;
            int tileX = Client.roofCutTileX;
            int tileY = Client.roofCutTileY;
            int selectedPlane = Client.roofCutRadiusOverride;
            int floorPlane = Client.roofCutRadiusDefault;
            float activeAlpha = Client.roofAlpha;
            boolean off = Client.showAllRoofs;
            boolean cutOnly = Client.roofsOff;
            boolean state = Client.roofsCloseOnly;
            int originX = lf - yb;
            int originY = lg - yc;
            int sampleX = playerRoofX == Integer.MIN_VALUE
                    ? originX + animatedX : originX + playerRoofX;
            int sampleY = playerRoofY == Integer.MIN_VALUE
                    ? originY + animatedY : originY + playerRoofY;
            // Under-roof and near-roof flags are exclusive: near is only tested when not under.
            boolean anyCut = Client.isUnderRoof(sampleX, sampleY);
            boolean ownCut = !anyCut && Client.isNearRoof(sampleX, sampleY);
            // Every value read above is compared again, so a single changed input retries the
            // whole read.
            if (current != null && Client.scene == current && lf == Client.baseX && lg == Client.baseY
                    && yb == Client.shiftX && yc == Client.shiftY && minX == ObjectGrid.cameraX
                    && maxX == ObjectGrid.cameraZ
                    && minY == ObjectGrid.cameraY && maxY == ObjectGrid.cameraPitch
                    && minZ == ObjectGrid.cameraYaw && maxZ == ObjectGrid.cameraZoom
                    && activePlane == ObjectGrid.getViewPlane()
                    && playerPlane == Client.plane
                    && animatedX == ObjectGrid.getFocusTileX() && animatedY == ObjectGrid.getFocusTileY()
                    && player == Client.localPlayer
                    && (player == null || (playerLiveX == player.x
                    && playerLiveY == player.y && playerElevation == player.elevation))
                    && tileX == Client.roofCutTileX && tileY == Client.roofCutTileY
                    && selectedPlane == Client.roofCutRadiusOverride && floorPlane == Client.roofCutRadiusDefault
                    && Float.compare(activeAlpha, Client.roofAlpha) == 0
                    && off == Client.showAllRoofs && cutOnly == Client.roofsOff
                    && state == Client.roofsCloseOnly) {
                // A seamless grid not placed at the expected origin fails at once without
                // retrying.
                if (Client.seamlessRegions && (!current.isPlaced()
                        || current.getOriginX() != originX || current.getOriginY() != originY)) return false;
                this.activePlane = current;
                activePlaneKey = current.getKey();
                this.originX = originX;
                this.originY = originY;
                // The plane bounds take the camera statics in the order cameraX, cameraZ, cameraY,
                // cameraPitch, cameraYaw, cameraZoom.
                planeMinX = minX;
                planeMinY = maxX;
                planeMaxX = minY;
                planeMaxY = maxY;
                planeMinZ = minZ;
                planeMaxZ = maxZ;
                activePlaneIndex = TerrainRenderer.clampPlane(activePlane);
                playerPlaneIndex = TerrainRenderer.clampPlane(playerPlane);
                playerOffsetX = animatedX;
                playerOffsetY = animatedY;
                playerX = playerLiveX;
                playerY = playerLiveY;
                playerZ = playerElevation;
                roofMinX = playerRoofX == Integer.MIN_VALUE
                        ? Integer.MIN_VALUE : originX + playerRoofX;
                roofMinY = playerRoofY == Integer.MIN_VALUE
                        ? Integer.MIN_VALUE : originY + playerRoofY;
                cutTileX = tileX;
                cutTileY = tileY;
                // A positive override wins; otherwise the default radius is used.
                roofCutRadius = selectedPlane > 0 ? selectedPlane : floorPlane;
                blendAlpha = activeAlpha;
                roofsOff = off;
                closeOnly = cutOnly;
                tupleCurrent = state;
                edgeCutAny = anyCut;
                edgeCutOnly = ownCut;
                return true;
            }
        }
        return false;
    }

    private void logRoofPresentation() {
        // Packs four booleans into one int so a change in any of them prints one line and
        // unchanged frames print nothing.
        int debugFlags = (closeOnly ? 1 : 0)
                | (tupleCurrent ? 2 : 0)
                | (roofsOff ? 4 : 0)
                | (tupleValid ? 8 : 0);
        if (debugFlags == lastDebugFlags)
            return;
        lastDebugFlags = debugFlags;
        System.out.println("[RoofPresentation] frame=" + frame
                + " tupleCurrent=" + tupleValid
                + " activePlane=" + activePlaneIndex
                + " playerPlane=" + playerPlaneIndex
                + " roofsOff=" + closeOnly
                + " closeOnly=" + tupleCurrent
                + " cutTile=(" + cutTileX + "," + cutTileY + ")"
                + " liveActivePlane=" + ObjectGrid.getViewPlane()
                + " liveRoofsOff=" + Client.roofsOff
                + " liveCloseOnly=" + Client.roofsCloseOnly);
    }

    /** True while the active grid's snapshot is current and every chunk key is still built. */
    boolean isPlaneSnapshotCurrent(LongArray chunkKeys) {
        if (!isPlaneSnapshotCurrent(activePlane)) return false;
        for (int i = 0; i < chunkKeys.size; i++) {
            if (!builtChunks.containsKey(chunkKeys.get(i))) return false;
        }
        return true;
    }

    private boolean isPlaneSnapshotCurrent(ObjectGrid plane) {
        // Beyond the live checks of isPlaneStateCurrent, the stored origin must also equal base
        // minus shift, so a stale tuple fails even for the right grid.
        if (plane == null || plane != activePlane
                || plane.getKey() != activePlaneKey) return false;
        int currentX = Client.baseX;
        int currentY = Client.baseY;
        int offsetX = Client.shiftX;
        int offsetY = Client.shiftY;
        return Client.scene == plane
                && currentX == Client.baseX
                && currentY == Client.baseY
                && offsetX == Client.shiftX
                && offsetY == Client.shiftY
                && (!Client.seamlessRegions || (plane.isPlaced()
                && plane.getOriginX() == currentX - offsetX
                && plane.getOriginY() == currentY - offsetY))
                && originX == currentX - offsetX
                && originY == currentY - offsetY;
    }

    private static long chunkKey(long regionKey, int page, int worldX, int worldY) {
        // Floor division keeps negative tiles in the right chunk: -1 maps to chunk -1, not 0.
        long chunkX = Math.floorDiv(worldX, 16);
        long chunkY = Math.floorDiv(worldY, 16);
        // Layout: region key in the upper 32 bits, page in bits 24..31, chunk X in bits 12..23 and
        // chunk Y in 0..11. Example: region 5, page 1, X 3160, Y 3200 gives chunks 197 and 200;
        // coordinates wrap every 4096 chunks.
        return ((regionKey & 0xFFFFFFFFL) << 32)
                | (((long) (page & 255)) << 24)
                | ((chunkX & 4095L) << 12) | (chunkY & 4095L);
    }

    private static long stateHash(ChunkRequest request, long seed) {
        // Mixes key, grid key and atlas version into the seed by xor and multiply; a null request
        // contributes zeros, and the loader pool turns the result into a token.
        long hash = seed;
        hash = (hash ^ (request != null ? request.key : 0L)) * 0x100000001b3L;
        hash = (hash ^ (request != null ? request.planeKey : 0L)) * 0x100000001b3L;
        hash = (hash ^ (request != null ? request.atlasVersion : 0L)) * 0x100000001b3L;
        return hash;
    }

    private ChunkRequest makeRequestAt(ObjectGrid og, int planeIndex, int gx, int gy,
                                       int planeSizeX, int planeSizeY, int centerX, int centerY,
                                       long atlasVersion) {
        // Same clipping as makeChunkRequest, plus a squared distance from the chunk centre to the
        // given centre.
        if (og == null) return null;
        int planeX = og.getOriginX();
        int planeY = og.getOriginY();
        int localX = gx - planeX;
        int localY = gy - planeY;
        int x0 = Math.max(0, localX);
        int y0 = Math.max(0, localY);
        int x1 = Math.min(planeSizeX, localX + 16);
        int y1 = Math.min(planeSizeY, localY + 16);
        if (x1 <= x0 || y1 <= y0) return null;
        // Example: gx 3152 and centre 3160 give relX 3152 + 8 - 3160 = 0.
        int relX = gx + 8 - centerX;
        int relY = gy + 8 - centerY;
        int distance = relX * relX + relY * relY;
        return makeChunkRequest(og, planeIndex, gx, gy, planeSizeX, planeSizeY, atlasVersion,
                distance, 0);
    }

    private ChunkRequest makeChunkRequest(ObjectGrid og, int planeIndex, int gx, int gy,
                                          int planeSizeX, int planeSizeY, long atlasVersion,
                                          int distance, int planeMask) {
        // The 16-tile chunk at gx, gy is clipped to the grid's local bounds; null when nothing
        // remains. Example: origin 3152, 104 rows and gx 3248 give local 96..104, 8 tiles wide.
        if (og == null) return null;
        int planeX = og.getOriginX();
        int planeY = og.getOriginY();
        int localX = gx - planeX;
        int localY = gy - planeY;
        int x0 = Math.max(0, localX);
        int y0 = Math.max(0, localY);
        int x1 = Math.min(planeSizeX, localX + 16);
        int y1 = Math.min(planeSizeY, localY + 16);
        if (x1 <= x0 || y1 <= y0) return null;
        long key = chunkKey(og.getRegionKey(), planeIndex, gx, gy);
        return new ChunkRequest(key, og, planeIndex, gx, gy, x0, x1, y0, y1,
                distance, planeMask, atlasVersion, og.getHeights());
    }

    static ArrayList<ChunkCandidate> collectChunkCells(
            long regionKey, ArrayList<ChunkSortKey> cells) {
        // Sorting first means the nearest cell reaches each chunk first, so its distance and mask
        // are the ones kept.
        cells.sort(null);
        ArrayList<ChunkCandidate> result = new ArrayList<>(192);
        LongMap<Boolean> seen = new LongMap<>(192);
        for (int i = 0; i < cells.size(); i++) {
            ChunkSortKey key = cells.get(i);
            // The cell centre, x plus 4, is floored to a 16-tile boundary. Example: x 3160 gives
            // 3164, chunk 3152; the chunk 16 below is added as well.
            int gx = Math.floorDiv(key.x + 4, 16) * 16;
            int gy = Math.floorDiv(key.y + 4, 16) * 16;
            int gxMin = gx - 16;
            int gyMin = gy - 16;
            // Each cell proposes its own chunk and the three chunks below and to the left of it;
            // repeated keys are ignored.
            addCellOnce(result, seen, regionKey, key, gx, gy);
            addCellOnce(result, seen, regionKey, key, gxMin, gyMin);
            addCellOnce(result, seen, regionKey, key, gxMin, gy);
            addCellOnce(result, seen, regionKey, key, gx, gyMin);
        }
        return result;
    }

    private static void addCellOnce(ArrayList<ChunkCandidate> result,
                                    LongMap<Boolean> seen, long regionKey,
                                    ChunkSortKey cell, int gx, int gy) {
        long key = chunkKey(regionKey, cell.planeIndex, gx, gy);
        // put returns null only for a key not seen yet, so the first proposal wins.
        if (seen.put(key, Boolean.TRUE) == null) {
            result.add(new ChunkCandidate(key, gx, gy, cell));
        }
    }

    private void addCandidate(ChunkRequest request) {
        if (request == null) return;
        // Candidates are added once per key, so the three candidate collections stay in step.
        if (candidateKeys.add(request.key)) {
            candidates.add(request);
            candidateByKey.put(request.key, request);
        }
    }

    boolean rebuildVisible(ObjectGrid og, int minPlane, int maxPlane, int viewCx,
                           TerrainRenderer.TileWindow bounds) {
        // Reset first, so any early return leaves floorOpacityAt answering -1.
        lastBuiltFrame = Integer.MIN_VALUE;
        // Without a current matching grid, or while the client loads, candidates are dropped and
        // the caller is told the rebuild failed.
        if (og == null || og != activePlane || !isPlaneCurrent() || !Client.sceneReady) {
            clearCandidates();
            return false;
        }
        ArrayList<ChunkSortKey> cells = new ArrayList<>(256);
        // Captured so an atlas raise during the rebuild can be detected at the end.
        long builtAtlasVersion = atlasVersion;

        // An empty window is a successful rebuild with nothing visible.
        if (bounds.x1 <= bounds.x0 || bounds.y1 <= bounds.y0) {
            visibleChunks.clear();
            visibleByKey.clear();
            clearCandidates();
            return true;
        }

        int relX = playerOffsetX;
        int relY = playerOffsetY;
        int planeX = og.getOriginX();
        int planeY = og.getOriginY();
        int roofRelX = planeX + relX;
        int roofRelY = planeY + relY;
        int planeSizeX = TerrainRenderer.maxRowCount(og);
        int planeSizeY = TerrainRenderer.maxColumnCount(og);
        // Cells are walked in 8-tile steps from window starts snapped down to a multiple of 8, up
        // to the grid's size.
        int viewMinX = Math.floorDiv(planeX + bounds.x0, 8) * 8;
        int viewMinY = Math.floorDiv(planeY + bounds.y0, 8) * 8;
        int viewMaxX = planeX + Math.min(bounds.x1, planeSizeX);
        int viewMaxY = planeY + Math.min(bounds.y1, planeSizeY);
        // Search radius is half of planeMaxZ plus 16 tiles. Example: 64 gives 48, so cells farther
        // than 48 tiles from the focus are skipped.
        float roofDistance = planeMaxZ * 0.5F + 4F + 12F;
        float roofDistanceSquared = roofDistance * roofDistance;
        for (int x = viewMinX; x < viewMaxX; x += 8) {
            for (int y = viewMinY; y < viewMaxY; y += 8) {
                int cxRel = x + 4 - roofRelX;
                int cyRel = y + 4 - roofRelY;
                int planeDist = cxRel * cxRel + cyRel * cyRel;
                if (planeDist > roofDistanceSquared) continue;
                float localCenterX = x - originX + 4F;
                float localCenterY = y - originY + 4F;
                int hiddenMask = 0;
                // One bit per plane in og.tiles marks where the roof on that plane is hidden
                // at this cell's centre.
                for (int withheld = 0; withheld < og.tiles.length; withheld++) {
                    if (isRoofHiddenAt(withheld, localCenterX, localCenterY)) {
                        hiddenMask |= 1 << withheld;
                    }
                }
                // The same cell is proposed once per plane in minPlane..maxPlane, each plane
                // getting its own key.
                for (int roofPlane = minPlane; roofPlane <= maxPlane; roofPlane++) {
                    cells.add(new ChunkSortKey(roofPlane, x, y, planeDist, hiddenMask));
                }
            }
        }

        ArrayList<ChunkCandidate> deduplicated =
                collectChunkCells(og.getRegionKey(), cells);
        ArrayList<ChunkRequest> rebuilt = new ArrayList<>(deduplicated.size());
        for (ChunkCandidate candidate : deduplicated) {
            ChunkSortKey key = candidate.cell;
            ChunkRequest request = makeChunkRequest(og, key.planeIndex,
                    candidate.x, candidate.y, planeSizeX, planeSizeY,
                    builtAtlasVersion, key.distance, key.mask);
            if (request != null) rebuilt.add(request);
        }
        // In seamless mode a non-standalone grid also takes neighbour chunks; updatePlanes runs
        // first so unloaded neighbours are dropped before new rectangles are added.
        if (Client.seamlessRegions && !og.isStandalone()) {
            ObjectGrid[] live = Client.getLoadedGrids();
            updatePlanes(live);
            addNeighbourChunks(rebuilt, live, minPlane, maxPlane, planeX, planeY,
                    planeSizeX, planeSizeY, roofRelX, roofRelY,
                    roofDistanceSquared, builtAtlasVersion);
        }
        // If the grid or atlas changed while requests were built, the results are thrown away and
        // the rebuild fails.
        if (!isPlaneSnapshotCurrent(og) || builtAtlasVersion != atlasVersion) {
            clearCandidates();
            return false;
        }
        // When the cache belongs to another grid: the same grid under a new key takes a plane
        // change, an empty cache is simply taken over, and otherwise the cache is marked dirty and
        // the rebuild fails.
        if (og.getKey() != roofPlaneKey) {
            if (isSamePlane(og)) {
                applyPlaneChange(og);
            } else if (builtChunks.isEmpty() && emptyChunks.isEmpty()
                    && queuedKeys.isEmpty()) {
                roofPlaneKey = og.getKey();
                roofPlaneSubKey = og.getRegionKey();
                roofFloorVersion = atlasVersion;
                TerrainBlendMap.invalidateCache();
            } else {
                markDirty();
                clearCandidates();
                return false;
            }
        } else if (atlasVersion != roofFloorVersion) {
            applyPlaneReset(og);
        }
        visibleChunks.clear();
        visibleChunks.addAll(rebuilt);
        visibleByKey.clear();
        for (ChunkRequest request : rebuilt) {
            visibleByKey.put(request.key, request);
        }

        // Candidate collection can still fail; lastBuiltFrame and planeAtBuild are set only after
        // it succeeds.
        if (!collectRoofCandidates(og, viewCx)) return false;
        planeAtBuild = minPlane;
        lastBuiltFrame = frame;
        return true;
    }

    private void addNeighbourChunks(ArrayList<ChunkRequest> result,
                                    ObjectGrid[] planes,
                                    int minPlane, int maxPlane, int planeX, int planeY,
                                    int planeSizeX, int planeSizeY,
                                    int relX, int relY, float maxDistSq, long atlasVersion) {
        // Each neighbour grid contributes a 4 by 4 block of 16-tile chunks starting 16 tiles
        // inside its origin.
        if (planes.length == 0) return;
        int maxRelX = planeX + planeSizeX;
        int maxRelY = planeY + planeSizeY;
        ArrayList<ChunkRequest> roofNeighbours = new ArrayList<>();
        for (ObjectGrid og : planes) {
            if (og == null || !og.isNeighbour()) continue;
            int startX = og.getOriginX() + 16;
            int startY = og.getOriginY() + 16;
            for (int x = startX; x < startX + 64; x += 16) {
                int roofCx = x + 8 - relX;
                for (int y = startY; y < startY + 64; y += 16) {
                    // Chunks lying wholly inside the active grid are skipped because its own
                    // requests already cover them.
                    if (x >= planeX && x + 16 <= maxRelX
                            && y >= planeY && y + 16 <= maxRelY) continue;
                    int roofCy = y + 8 - relY;
                    int planeDist = roofCx * roofCx + roofCy * roofCy;
                    // planeDist is an int compared with a float squared radius, so the float bound
                    // applies.
                    if (planeDist > maxDistSq) continue;
                    int hiddenMask = 0;
                    for (int withheld = 0; withheld < og.tiles.length; withheld++) {
                        if (isRoofHiddenAt(withheld, x + 8F - originX,
                                y + 8F - originY)) {
                            hiddenMask |= 1 << withheld;
                        }
                    }
                    for (int roofPlane = minPlane; roofPlane <= maxPlane; roofPlane++) {
                        // The part outside the active grid is cut into a left strip, a right
                        // strip, and top and bottom pieces of the middle column. Example: active
                        // 3152..3256 and chunk 3248..3264 give an empty left strip, a right strip
                        // 3256..3264 and middle 3248..3256.
                        addChunkRect(roofNeighbours, og, roofPlane, x, y,
                                x, Math.min(x + 16, planeX), y, y + 16,
                                planeDist, hiddenMask, atlasVersion);
                        addChunkRect(roofNeighbours, og, roofPlane, x, y,
                                Math.max(x, maxRelX), x + 16, y, y + 16,
                                planeDist, hiddenMask, atlasVersion);
                        int fracX0 = Math.max(x, planeX);
                        int fracX1 = Math.min(x + 16, maxRelX);
                        addChunkRect(roofNeighbours, og, roofPlane, x, y,
                                fracX0, fracX1, y, Math.min(y + 16, planeY),
                                planeDist, hiddenMask, atlasVersion);
                        addChunkRect(roofNeighbours, og, roofPlane, x, y,
                                fracX0, fracX1, Math.max(y, maxRelY), y + 16,
                                planeDist, hiddenMask, atlasVersion);
                    }
                }
            }
        }
        // Neighbour rectangles are sorted by distance and appended after the active grid's
        // requests.
        roofNeighbours.sort(Comparator.comparingInt(request -> request.sortOrder));
        result.addAll(roofNeighbours);
    }

    private static void addChunkRect(ArrayList<ChunkRequest> result, ObjectGrid og,
                                     int planeIndex, int owningX, int owningY,
                                     int x0, int x1, int y0, int y1,
                                     int distance, int hiddenMask, long atlasVersion) {
        // Empty rectangles are dropped before a key is made.
        if (x1 <= x0 || y1 <= y0) return;
        // Offsets within the owning chunk are packed into 4-bit fields with bit 30 set and used as
        // the key's region half, so each rectangle gets its own key. Example: x 8..15 gives 8 | 15
        // << 4.
        int mask = 0x40000000 | (x0 - owningX) | ((x1 - owningX - 1) << 4)
                | ((y0 - owningY) << 8) | ((y1 - owningY - 1) << 12);
        long key = chunkKey(mask, planeIndex, owningX, owningY);
        int planeX = og.getOriginX();
        int planeY = og.getOriginY();
        // Bounds are stored relative to the neighbour grid's own origin, like the active grid's
        // requests.
        result.add(new ChunkRequest(key, og, planeIndex, owningX, owningY,
                x0 - planeX, x1 - planeX, y0 - planeY, y1 - planeY,
                distance, hiddenMask, atlasVersion, og.getHeights()));
    }

    float floorOpacityAt(int slot, int planeIndex, int localX, int localY) {
        // -1 means unknown: the slot must equal the frame of the last finished rebuild and that
        // frame must still be current.
        if (lastBuiltFrame != slot || !isPlaneVisible(slot))
            return -1F;

        // Looks up by the plane used at build time, not by planeIndex, which only selects the mask
        // bit.
        ChunkRequest request = visibleByKey.get(chunkKey(
                activePlane.getRegionKey(), planeAtBuild,
                originX + localX, originY + localY));
        if (request == null) return -1F;
        // A set bit means the roof on that plane is hidden there, so its floor opacity is 0.
        return (request.planeMask & (1 << planeIndex)) != 0 ? 0F : 1F;
    }

    boolean collectRoofCandidates(ObjectGrid og, int viewCx) {
        // Candidates are cleared first, so a failure leaves none and drops the snapshot too.
        clearCandidates();
        if (og == null || og != activePlane || !isPlaneCurrent() || !Client.sceneReady) {
            return false;
        }
        roofPlaneFilter = viewCx;
        long builtAtlasVersion = atlasVersion;
        // isRoofFilterActive returns false, so every visible request becomes a candidate.
        boolean roofFilterActive = isRoofFilterActive();
        for (ChunkRequest request : visibleChunks) {
            if (roofFilterActive && request.planeIndex != viewCx) continue;
            addCandidate(request);
        }
        // An atlas raise during collection throws the new candidates away.
        if (builtAtlasVersion != atlasVersion) {
            clearCandidates(); return false;
        }
        // Queued states are refreshed against the new candidates before the snapshot is marked
        // valid for this frame.
        refreshQueuedStates();
        snapshotValid = true;
        snapshotFrame = XyrenWorldRenderer.getFrame();
        markRetryCandidates();
        return true;
    }

    private void clearCandidates() {
        clearSnapshot();
        candidates.clear();
        candidateKeys.clear();
        candidateByKey.clear();
    }

    private void refreshQueuedStates() {
        // activeChunks is rebuilt from scratch: each queued key gets the candidate with the same
        // key when either both are on region key 0 or grid key and atlas version agree.
        snapshotStale = true;
        activeChunks.clear();
        for (Long key : queuedKeys) {
            ChunkRequest queued = queuedChunks.get(key);
            ChunkRequest candidate = candidateByKey.get(key);
            boolean replacePairMatch = queued != null && candidate != null
                    && queued.key == candidate.key
                    && queued.subKey == 0L && candidate.subKey == 0L;
            boolean revisionMatch = queued != null && candidate != null
                    && queued.planeKey == candidate.planeKey
                    && queued.atlasVersion == candidate.atlasVersion;
            // Queued keys without a matching candidate stay queued but lose their blocked mark.
            if (!replacePairMatch && !revisionMatch) {
                unmarkBlocked(key);
                continue;
            }

            activeChunks.put(key, candidate);
            // Only non-neighbour chunks block, and only when roof blending is on.
            if (!candidate.plane.isNeighbour()
                    && isRoofBlendingEnabled()) {
                markBlocked(key);
            }
        }
    }

    private boolean isRoofFilterActive() {
        // Always false, which keeps chunkKeyAt and collectRoofCandidates on the unfiltered path.
        return false;
    }

    private boolean hasPendingOnPlane(int planeIndex) {
        // True when blending is on and a visible non-neighbour request on the given plane has no
        // current build.
        if (!isRoofBlendingEnabled()) return false;
        for (ChunkRequest request : visibleChunks) {
            if (request == null) continue;
            if (request.plane.isNeighbour()) continue;
            if (request.planeIndex != planeIndex) continue;
            if (!isChunkCurrent(request)) return true;
        }
        return false;
    }

    private void markRetryCandidates() {
        // Only candidates on non-neighbour grids that are built, not blocked, not timed and not
        // queued become retry keys.
        if (!isRoofBlendingEnabled())
            return;
        for (ChunkRequest request : candidates) {
            if (request == null || request.plane.isNeighbour()) continue;
            if (blockedKeys.contains(request.key) || retryFrames.containsKey(request.key))
                continue;
            if (!isChunkCurrent(request))
                continue;
            if (queuedKeys.contains(request.key))
                continue;
            retryKeys.add(request.key);
        }
    }

    TerrainRenderer.TileWindow expandBounds(TerrainRenderer.TileWindow bounds) {
        // Bounds are grid-local; the union of the non-neighbour candidates is returned, or the
        // input when there are none.
        if (candidates.isEmpty()) return bounds;
        int candidateMinX = Integer.MAX_VALUE;
        int candidateMinY = Integer.MAX_VALUE;
        int candidateMaxX = Integer.MIN_VALUE;
        int candidateMaxY = Integer.MIN_VALUE;
        for (ChunkRequest request : candidates) {
            if (request.plane.isNeighbour()) continue;
            candidateMinX = Math.min(candidateMinX, request.minX);
            candidateMinY = Math.min(candidateMinY, request.minY);
            candidateMaxX = Math.max(candidateMaxX, request.maxX);
            candidateMaxY = Math.max(candidateMaxY, request.maxY);
        }
        return candidateMinX == Integer.MAX_VALUE ? bounds
                : new TerrainRenderer.TileWindow(
                candidateMinX, candidateMaxX, candidateMinY, candidateMaxY);
    }

    /** Counts candidates that still need a build, split into waiting and queued ones. */
    PendingCounts countPending() {
        // Candidates with a current build are not counted; the rest count as queued when their key
        // is in the pool, waiting otherwise.
        int waiting = 0;
        int queued = 0;
        for (ChunkRequest request : candidates) {
            if (isChunkCurrent(request)) continue;
            if (queuedKeys.contains(request.key)) {
                queued++;
            } else {
                waiting++;
            }
        }
        // The shared EMPTY instance is returned when nothing is pending, avoiding an allocation
        // per frame.
        return waiting == 0 && queued == 0 ? PendingCounts.EMPTY
                : new PendingCounts(waiting, queued);
    }

    boolean shouldRenderRoofs() {
        // With blending on, roofs are rendered while loading or while any build is blocked, and
        // otherwise only when no current chunk exists on the filtered plane.
        if (!isRoofBlendingEnabled()) return false;
        if (!Client.sceneReady) return true;

        if (blockedCount > 0) return true;

        return !hasVisibleRoofPlane();
    }

    private boolean hasVisibleRoofPlane() {
        // A filter outside 0..3, including the unset -1, means no visible roof plane.
        int viewCx = roofPlaneFilter;
        if (viewCx < 0 || viewCx > 3) return false;
        for (int i = 0; i < visibleChunks.size(); i++) {
            ChunkRequest request = visibleChunks.get(i);
            if (request == null || request.plane.isNeighbour()) continue;
            if (request.planeIndex != viewCx) continue;
            if (isChunkCurrent(request)) return true;
        }
        return false;
    }

    private boolean isRoofBlendingEnabled() {
        // Roof blending is a mobile-only path that also needs seamless regions and floor blending
        // enabled.
        if (!RenderSettings.isMobilePlatform()) return false;
        return Client.seamlessRegions && Client.terrainBlendLevel > 0;
    }

    private boolean retryBlockedKeys() {
        // Expired entries, more than one frame past the frame they were set, move into retryKeys;
        // a return of true tells queueBuilds to wait. Example: set at 100, frames 100 and 101 wait
        // and 102 releases.
        if (!isRoofBlendingEnabled() || retryFrames.isEmpty()) return false;
        boolean hasBlockedUpload = false;
        int frame = XyrenWorldRenderer.getFrame();
        for (Map.Entry<Long, Integer> entry : retryFrames.entrySet()) {
            Long key = entry.getKey();
            Integer fired = entry.getValue();
            if (key == null) continue;
            if (fired == null || frame > fired + 1) {
                markRetryKey(key, fired);
            } else {
                hasBlockedUpload = true;
            }
        }
        return hasBlockedUpload;
    }

    private void markRetryKey(long key, Integer previousAttempt) {
        // The conditional remove leaves the entry in place if another thread stored a newer frame
        // for the key meanwhile.
        retryKeys.add(key);
        if (previousAttempt == null) {
            retryFrames.remove(key);
        } else {
            retryFrames.remove(key, previousAttempt);
        }
    }

    private boolean isFrameParityAllowed() {
        // Mobile builds queue only on even frames; desktop always may.
        if (!RenderSettings.isMobilePlatform()) return true;
        return (XyrenWorldRenderer.getFrame() & 1) == 0;
    }

    boolean acceptsTile(int localX, int localY, int z, boolean roofLayer) {
        // Every tile is accepted, whatever the arguments.
        return true;
    }

    private long chunkKeyAt(int plane, int localX, int localY) {
        // Coordinates outside the grid, or no grid, give the minimum long as a no-chunk marker.
        if (localX < 0 || localY < 0) return Long.MIN_VALUE;
        ObjectGrid og = activePlane;
        if (og == null) return Long.MIN_VALUE;
        int maxX = TerrainRenderer.maxRowCount(og);
        int maxY = TerrainRenderer.maxColumnCount(og);
        if (maxX <= 0 || maxY <= 0 || localX >= maxX
                || localY >= maxY) return Long.MIN_VALUE;

        int absoluteX = og.getOriginX() + localX;
        int absoluteY = og.getOriginY() + localY;
        // Absolute tiles are floored to 16-tile chunk starts before keying, matching
        // rebuildVisible's keys for the same plane.
        int chunkX = Math.floorDiv(absoluteX, 16) * 16;
        int chunkY = Math.floorDiv(absoluteY, 16) * 16;
        int planeIndex = clampPlane(plane);
        if (isRoofFilterActive() && roofPlaneFilter >= 0 && roofPlaneFilter <= 3) {
            planeIndex = roofPlaneFilter;
        }
        return chunkKey(og.getRegionKey(), planeIndex, chunkX, chunkY);
    }

    private static int clampPlane(int z) {
        // An out-of-range plane falls back to the player's plane, then the view plane, then is
        // clamped to 0..3.
        int plane = z;
        if (plane < 0 || plane > 3) plane = Client.plane;
        if (plane < 0 || plane > 3) plane = ObjectGrid.getViewPlane();
        return clampInt(plane, 0, 3);
    }

    void queueBuilds(String caller) {
        // Order matters: full eviction, stale plane or loading stop all work; pending retries then
        // pause queueing before the parity check.
        if (TextureAssetManager.isForceFullEvictionPending()) return;
        if (!isPlaneCurrent() || !Client.sceneReady) return;
        if (retryBlockedKeys()) return;
        if (!isFrameParityAllowed()) return;

        int buildLimit = effectiveLoaderLimit();

        // Candidates are walked nearest first and queueing stops once the loader limit is reached.
        for (ChunkRequest request : candidates) {
            if (queuedKeys.size() >= buildLimit) return;
            if (isChunkCurrent(request)) continue;
            if (queuedKeys.contains(request.key)) continue;
            tryQueueChunk(request, caller);
        }
    }

    private int effectiveLoaderLimit() {
        // Mobile limits builds to the pool's slot count as well, but never below one.
        if (!RenderSettings.isMobilePlatform()) return maxLoaders;
        return Math.max(1, Math.min(maxLoaders,
                TextureAssetManager.modelLoaderPool.getPoolSize()));
    }

    private void tryQueueChunk(ChunkRequest request, String caller) {
        if (TextureAssetManager.isForceFullEvictionPending()) return;
        if (!isPlaneCurrent() || !Client.sceneReady) return;

        // An existing queued build under the same key is reused when both are on region key 0 or
        // their grid key and atlas version agree; otherwise it is cancelled.
        ChunkRequest queued = queuedChunks.get(request.key);
        if (queued != null) {
            boolean replacePairMatch = queued.subKey == 0L && request.subKey == 0L;
            boolean revisionMatch = queued.planeKey == request.planeKey
                    && queued.atlasVersion == request.atlasVersion;
            if (!replacePairMatch && !revisionMatch) {
                queuedKeys.remove(request.key);
                removeChunk(request.key);
                queuedChunks.remove(request.key);
                activeChunks.remove(request.key);
            } else {
                // On reuse the new request becomes the active target, so the old build's result
                // installs against it.
                activeChunks.put(request.key, request);
                snapshotStale = true;
                if (!request.plane.isNeighbour()
                        && isRoofBlendingEnabled()) {
                    markBlocked(request.key);
                }
                return;
            }
        }
        // Built or already queued chunks are skipped; desktop may settle the chunk immediately as
        // empty without any build.
        if (isChunkCurrent(request) || queuedKeys.contains(request.key)) return;
        if (tryCacheEmptySource(request)) return;
        if (!request.plane.isNeighbour()
                && isRoofBlendingEnabled()) {
            retryKeys.remove(request.key);
        }

        // A hard cap at maxLoaders, independent of the mobile limit checked by queueBuilds.
        if (queuedKeys.size() >= maxLoaders) return;

        // The token is derived from the request's state hash and the current serial, so a cleared
        // cache yields different tokens for the same chunk.
        long token = TextureAssetManager.modelLoaderPool.floorKey(
                stateHash(request, atlasSerial));
        // The request is published as pending before reservation so snapshots taken during it can
        // report it.
        ChunkRequest previous = pendingChunk;
        pendingChunk = request;
        snapshotStale = true;
        TerrainAtlas atlas = TextureAssetManager.getFloorAtlas();
        // If reservation fails and the token is not already queued, the request stays published as
        // pending; if it is queued elsewhere, the previous pending chunk is restored.
        if (!TextureAssetManager.modelLoaderPool.reserveFloor(
                token, atlas, atlas.getGeneration())) {
            if (!TextureAssetManager.modelLoaderPool.isReserved(token)) {
                return;
            }
            pendingChunk = previous;
            snapshotStale = true;
            return;
        }
        // A failure after reservation releases the token and is rethrown, so no slot leaks.
        try {
            submitChunk(request, caller, token);
        } catch (RuntimeException | Error error) {
            TextureAssetManager.modelLoaderPool.cancel(token);
            throw error;
        }
    }

    private void submitChunk(ChunkRequest request, String caller, long token) {
        TerrainAtlas atlas = TextureAssetManager.getFloorAtlas();
        boolean roofLayer = request.plane.isNeighbour();
        TerrainBlendMap.RenderSettings settings = new TerrainBlendMap.RenderSettings(roofLayer);

        // Texture ids are collected and retained on the owner thread, then mapped to atlas layers
        // so applyChunkResult can detect a layer change.
        int[] textureIds = TerrainMeshBuilder2.collectIndicesWithOptions(request.plane,
                request.planeIndex, request.planeIndex,
                request.minX, request.maxX,
                request.minY, request.maxY, settings);
        if (textureIds.length > 0) {
            TextureAssetManager.isFloorLayersLoaded(textureIds);
        }
        long atlasRevision = atlas.getGeneration();
        int[] snapshotIds = mapTextureIds(textureIds);
        int texCount = textureIds.length;
        long requestStart = System.nanoTime();
        long serial = atlasSerial;

        // Bookkeeping is recorded before submission so a callback that runs at once can find its
        // key, token and request.
        queuedKeys.add(request.key);
        queuedChunks.put(request.key, request);
        activeChunks.put(request.key, request);
        queuedTokens.put(request.key, token);
        pendingChunk = null;
        snapshotStale = true;
        if (!request.plane.isNeighbour()
                && isRoofBlendingEnabled()) {
            markBlocked(request.key);
        }

        try {
            TextureAssetManager.modelLoaderPool.submit(token,
                    new TextureAssetManager.ModelLoaderPool.Job<ChunkBuildResult>(
                    request.plane, request.planeKey, "FLOOR_AREA") {
                @Override
                protected ChunkBuildResult build() throws Exception {
                    // Runs on a pool thread; interruption cancels the build, and the atlas
                    // revision read here is compared after the build.
                    int atlasVersion = atlas.getRevision();
                    BooleanSupplier cancel = () -> Thread.currentThread().isInterrupted();
                    long floorStart = System.nanoTime();
                    long startWaitNanos = floorStart - requestStart;
                    // Chunk origin relative to the owning grid, used by the mesh and blend
                    // builders.
                    int localX = request.cellX - request.planeX;
                    int localY = request.cellY - request.planeY;
                    TerrainMeshBuilder2.ByteMeshResult result =
                            TerrainMeshBuilder2.buildByteMesh(request.plane,
                                    request.planeIndex, atlas,
                                    request.minX, request.maxX,
                                    request.minY, request.maxY,
                                    localX, localY, cancel, settings);
                    long floorNanos = System.nanoTime() - floorStart;
                    // A null or cancelled build returns an empty result rather than throwing, so
                    // apply sees it and settles the key.
                    if (result == null || cancel.getAsBoolean()) {
                        return new ChunkBuildResult(request, serial, textureIds,
                                snapshotIds, texCount, caller, requestStart,
                                startWaitNanos, floorNanos, 0L,
                                System.nanoTime(), result, null,
                                TerrainBlendMap.TileData.EMPTY, true);
                    }
                    TerrainBlendMap.TileData blendData = TerrainBlendMap.TileData.EMPTY;
                    long blendNanos = 0L;
                    // Blend data is built only when the floor has bytes; otherwise the empty blend
                    // is kept.
                    if (result.bytes.length > 0) {
                        long blendStart = System.nanoTime();
                        blendData = TerrainBlendMap.buildTileWith(request.plane.tiles, request.heights,
                                request.planeIndex, atlas, localX,
                                localX + 16, localY,
                                localY + 16, settings);
                        blendNanos = System.nanoTime() - blendStart;
                    }
                    long drainStart = System.nanoTime();
                    return new ChunkBuildResult(request, serial, textureIds,
                            snapshotIds, texCount, caller, requestStart, startWaitNanos,
                            floorNanos, blendNanos, drainStart, result, null,
                            blendData, cancel.getAsBoolean()
                            || atlasVersion != atlas.getRevision());
                }

                @Override
                protected boolean install(ChunkBuildResult value)
                        throws Exception {
                    // A different atlas generation or roof-layer settings make the result
                    // unusable; null is passed so applyChunkResult clears the key without
                    // installing.
                    boolean sameAtlas = atlasRevision
                            == atlas.getGeneration()
                            && settings.sameAs(new TerrainBlendMap.RenderSettings(roofLayer));
                    return applyChunkResult(request.key, token, request,
                            sameAtlas ? value : null);
                }

                @Override
                protected long estimateUploadBytes(ChunkBuildResult value) {
                    // Size counts floor bytes, four bytes per side float and both blend arrays
                    // when valid; empty results count as zero.
                    if (value == null || value.empty)
                        return 0L;
                    TerrainBlendMap.TileData blend = value.blend;
                    return value.bytes.length
                            + value.vertices.length * 4L
                            + (blend.valid ? (long) blend.dataA.length + blend.dataB.length : 0L);
                }

                @Override
                protected void onDiscard(
                        TextureAssetManager.ModelLoaderPool.DiscardReason reason,
                        Throwable error) {
                    // All discards go through one path, which ignores tokens or requests that no
                    // longer match.
                    discardChunkBuild(request.key, token, request, reason, error);
                }
            });
        } catch (RuntimeException error) {
            // Rejected submission rolls back the bookkeeping as a discard, then rethrows so
            // tryQueueChunk releases the token.
            discardChunkBuild(request.key, token, request,
                    TextureAssetManager.ModelLoaderPool.DiscardReason
                            .SUBMISSION_REJECTED, error);
            throw error;
        }
        if (traceEnabled) {
            System.out.println("[TerrainChunkAsync] queued reason=" + caller
                    + " plane=" + request.planeIndex
                    + " chunk=" + request.minX + ".." + request.maxX
                    + "," + request.minY + ".." + request.maxY
                    + " texIds=" + texCount
                    + " loaders=" + maxLoaders
                    + " modelLoader=" + TextureAssetManager.modelLoaderPool.getActiveCount()
                    + "/" + TextureAssetManager.modelLoaderPool.getPoolSize());
        }
    }

    private boolean applyChunkResult(
            long key, long token, ChunkRequest replayedRequest,
            ChunkBuildResult result) {
        // The result is honoured only if its token, queued key and request object all still match;
        // anything else means it was replaced or cleared.
        Long signaledToken = queuedTokens.get(key);
        if (signaledToken == null || signaledToken != token
                || !queuedKeys.contains(key)
                || queuedChunks.get(key) != replayedRequest) {
            return false;
        }
        // From here the key leaves the queue whatever happens, so each later failure only needs to
        // settle blocked state.
        queuedKeys.remove(key);
        queuedChunks.remove(key);
        ChunkRequest active = activeChunks.remove(key);
        queuedTokens.remove(key);
        snapshotStale = true;
        ObjectGrid owner = Client.scene;
        // While dirty with a temporary active grid, results are discarded instead of installed.
        if (dirty && owner != null && owner.isTemporary()
                && isPlaneStateCurrent(owner)) {
            settleChunk(key, false);
            return false;
        }
        if (result == null || result.request != replayedRequest
                || result.empty) {
            settleChunk(key, false);
            return false;
        }
        // A change of atlas layers for the texture ids since submission makes the mesh's texture
        // mapping out of date.
        if (!sameTextureIds(result.textureIds, result.snapshotIds)) {
            settleChunk(key, false);
            return false;
        }
        // Serial catches clearAll and version catches invalidateAtlas since submission.
        if (result.serial != atlasSerial
                || result.request.atlasVersion != atlasVersion) {
            settleChunk(key, false);
            return false;
        }
        // The active request is installed directly when it is for this grid object and key, or
        // when it is a still-loaded neighbour; otherwise a fresh request is made for the active
        // grid.
        boolean sameReplayedRoute = active != null
                && active.key == result.request.key
                && active.atlasVersion == atlasVersion;
        boolean snapshotCurrent = sameReplayedRoute
                && active.planeKey == activePlaneKey
                && active.plane == activePlane;
        boolean retainedPair = sameReplayedRoute
                && active.plane == replayedRequest.plane
                && active.plane.isNeighbour()
                && isPlaneCurrent()
                && isInPlayerSet(active.plane);
        ChunkRequest installTarget = !snapshotCurrent && !retainedPair
                ? rebuildRequestFor(result.request) : active;
        // Requests on a region key other than 0 cannot be remade, so without a target they are
        // dropped.
        if (installTarget == null && result.request.subKey != 0L) {
            settleChunk(key, false);
            return false;
        }
        if (installTarget == null) installTarget = result.request;
        long uploadStart = System.nanoTime();
        // Time between the worker finishing and this apply call, never negative.
        long drainWaitNanos = Math.max(0L, uploadStart - result.drainStart);
        if (!installBuild(result, installTarget)) {
            return false;
        }
        long uploadNanos = System.nanoTime() - uploadStart;
        // Stats accumulate until snapshotBuildStats reads and resets them.
        buildStats.uploadNanos += uploadNanos;
        buildStats.floorNanos += result.floorNanos;
        buildStats.blendNanos += result.blendNanos;
        buildStats.waitNanos += drainWaitNanos;
        buildStats.appliedCount++;
        if (traceEnabled) {
            int vertices = result.bytes.length / TextureAssetManager.floorVertexStride;
            System.out.println(String.format(Locale.US,
                    "[TerrainChunkAsync] applied reason=%s startWait=%.1fms buildFloor=%.1fms blend=%.1fms drainWait=%.1fms wait=%.1fms upload=%.1fms verts=%d plane=%d chunk=%d..%d,%d..%d texIds=%d emptyCached=%s",
                    result.reason,
                    TerrainRenderer.nanosToMillis(result.startWaitNanos),
                    TerrainRenderer.nanosToMillis(result.floorNanos),
                    TerrainRenderer.nanosToMillis(result.blendNanos),
                    TerrainRenderer.nanosToMillis(drainWaitNanos),
                    TerrainRenderer.nanosToMillis(System.nanoTime() - result.requestNanos),
                    TerrainRenderer.nanosToMillis(uploadNanos),
                    vertices,
                    result.request.planeIndex,
                    result.request.minX,
                    result.request.maxX,
                    result.request.minY,
                    result.request.maxY,
                    result.texCount,
                    isChunkCurrent(installTarget) && emptyKeys.contains(result.request.key) ? "true" : "false"));
        }
        return true;
    }

    private static boolean isInPlayerSet(ObjectGrid plane) {
        // Matches by object identity among the loaded grids.
        for (ObjectGrid live : Client.getLoadedGrids())
            if (live == plane) return true;
        return false;
    }

    private void discardChunkBuild(long key, long token, ChunkRequest buildRequest,
                                   TextureAssetManager.ModelLoaderPool.DiscardReason reason,
                                   Throwable error) {
        // Ignores discards whose token or request no longer matches, as a newer build may own the
        // key.
        Long signaledToken = queuedTokens.get(key);
        if (signaledToken == null || signaledToken != token
                || queuedChunks.get(key) != buildRequest) {
            return;
        }
        queuedKeys.remove(key);
        queuedChunks.remove(key);
        activeChunks.remove(key);
        queuedTokens.remove(key);
        snapshotStale = true;
        settleChunk(key, false);
        // Cancellations are expected and not logged; other reasons print with the error.
        if (reason != TextureAssetManager.ModelLoaderPool.DiscardReason.CANCELED) {
            System.err.println("[TerrainChunkAsync] pooled " + reason
                    + " key=" + key + (error == null ? "" : ": " + error));
        }
    }

    BuildStats snapshotBuildStats() {
        // Copies then zeroes the counters, so each call reports only what happened since the
        // previous one.
        BuildStats snapshot = new BuildStats();
        snapshot.floorNanos = buildStats.floorNanos;
        snapshot.blendNanos = buildStats.blendNanos;
        snapshot.waitNanos = buildStats.waitNanos;
        snapshot.uploadNanos = buildStats.uploadNanos;
        snapshot.appliedCount = buildStats.appliedCount;
        buildStats.floorNanos = 0L;
        buildStats.blendNanos = 0L;
        buildStats.waitNanos = 0L;
        buildStats.uploadNanos = 0L;
        buildStats.appliedCount = 0;
        return snapshot;
    }

    private ChunkRequest rebuildRequestFor(ChunkRequest result) {
        ObjectGrid plane = activePlane;
        // Only a non-temporary active grid with region key 0 can have a request remade, and only
        // from a request also on region key 0.
        if (result == null || result.subKey != 0L
                || plane == null || plane.getRegionKey() != 0L || plane.isTemporary()
                || !isPlaneCurrent())
            return null;
        // Distance is measured from the player's focus tile, as rebuildVisible would.
        return makeRequestAt(plane, result.planeIndex, result.cellX, result.cellY,
                TerrainRenderer.maxRowCount(plane), TerrainRenderer.maxColumnCount(plane),
                plane.getOriginX() + playerOffsetX, plane.getOriginY() + playerOffsetY, atlasVersion);
    }

    private void releaseChunkToken(long key) {
        // The token is removed before release so a second call for the same key releases nothing.
        Long token = queuedTokens.remove(key);
        snapshotStale = true;
        if (token != null) {
            TextureAssetManager.modelLoaderPool.cancel(token);
        }
    }

    private boolean installBuild(ChunkBuildResult result, ChunkRequest installTarget) {
        // A build with no bytes or vertices is cached as empty when the grid has floor source
        // data; otherwise an entry with no meshes is uploaded.
        if (result.hasNoData() && hasFloorSource(result.request)) {
            markEmptyChunk(result.request, installTarget);
            return true;
        }

        ChunkEntry entry = new ChunkEntry(result.request, installTarget);
        // A failed upload frees the partly made entry and clears the key, leaving any older entry
        // in place.
        try {
            entry.upload(result);
        } catch (RuntimeException error) {
            entry.dispose();
            settleChunk(result.request.key, false);
            System.err.println("[TerrainChunkAsync] upload failed key=" + result.request.key
                    + ": " + error);
            return false;
        }
        // The new entry counts as seen this frame so trimming does not pick it at once.
        entry.lastSeenFrame = frameSerial;
        ChunkEntry old = builtChunks.put(result.request.key, entry);
        staleKeys.remove(result.request.key);
        emptyKeys.remove(result.request.key);
        emptyChunks.remove(result.request.key);
        // The replaced entry is freed after the map is updated.
        if (old != null) old.dispose();
        settleChunk(result.request.key, true);

        trimBuiltChunks();
        return true;
    }

    private boolean tryCacheEmptySource(ChunkRequest request) {
        // Only desktop does the synchronous floor-tile check; mobile always submits a build.
        if (RenderSettings.isMobilePlatform()) return false;
        if (request.plane != activePlane || request.planeKey != activePlaneKey
                || request.atlasVersion != atlasVersion
                || !hasFloorSource(request)) return false;
        // A request with source data but no floor tiles in its rectangle is settled as empty
        // without touching the pool.
        if (TerrainMeshBuilder2.hasRenderableTiles(request.plane, request.planeIndex,
                request.planeIndex,
                request.minX, request.maxX,
                request.minY, request.maxY)) return false;

        markEmptyChunk(request, request);
        buildStats.appliedCount++;
        if (traceEnabled) {
            System.out.println("[TerrainChunkAsync] empty source cached"
                    + " plane=" + request.planeIndex
                    + " chunk=" + request.minX + ".." + request.maxX
                    + "," + request.minY + ".." + request.maxY);
        }
        return true;
    }

    private void markEmptyChunk(ChunkRequest request, ChunkRequest installTarget) {
        // Clears the pending marker when it refers to this chunk.
        if (pendingChunk != null && pendingChunk.key == request.key) {
            pendingChunk = null;
            snapshotStale = true;
        }
        // Any previous mesh for the key is freed, since empty and built entries for a key are
        // exclusive.
        ChunkEntry old = builtChunks.remove(request.key);
        if (old != null) old.dispose();
        emptyKeys.add(request.key);
        emptyChunks.put(request.key, installTarget);
        staleKeys.remove(request.key);
        settleChunk(request.key, true);
        trimBuiltChunks();
    }

    private void settleChunk(long key, boolean uploadedResult) {
        // Only keys that were blocked change state; an upload also arms the retry timer with the
        // current frame when blending is on.
        if (!unmarkBlocked(key)) return;
        if (uploadedResult && isRoofBlendingEnabled()) {
            retryFrames.put(key, XyrenWorldRenderer.getFrame());
        }
    }

    private void markBlocked(long key) {
        // The counter changes only when the set actually changed, keeping it equal to the set
        // size.
        if (blockedKeys.add(key)) blockedCount++;
    }

    private boolean unmarkBlocked(long key) {
        boolean removed = blockedKeys.remove(key);
        if (removed && blockedCount > 0) blockedCount--;
        return removed;
    }

    private boolean isChunkCurrent(ChunkRequest request) {
        if (request == null) return false;
        // Current means a built entry with matching grid key, atlas version and texture layers, or
        // an empty marker with matching grid key and version.
        ChunkEntry entry = builtChunks.get(request.key);
        if (entry != null
                && entry.planeKey == request.planeKey
                && entry.atlasVersion == request.atlasVersion
                && sameTextureIds(entry.textureIds, entry.snapshotIds)) return true;
        ChunkRequest empty = emptyChunks.get(request.key);
        return empty != null
                && empty.planeKey == request.planeKey
                && empty.atlasVersion == request.atlasVersion;
    }

    private static boolean overlapsRequest(ChunkEntry entry, ChunkRequest request) {
        // Entry and request must share a key and the entry's layers must still match before the
        // world rectangles are tested for overlap.
        if (entry == null || request == null || entry.key != request.key) return false;
        if (!sameTextureIds(entry.textureIds, entry.snapshotIds)) return false;
        int requestX0 = request.planeX + request.minX;
        int requestX1 = request.planeX + request.maxX;
        int requestY0 = request.planeY + request.minY;
        int requestY1 = request.planeY + request.maxY;
        // Half-open overlap test on world tiles: touching edges do not count.
        return entry.x1 > requestX0 && entry.x0 < requestX1
                && entry.y1 > requestY0 && entry.y0 < requestY1;
    }

    private static int[] mapTextureIds(int[] ids) {
        // Maps each id to its current atlas layer, in the same order as the input.
        if (ids == null || ids.length == 0) return new int[0];
        TerrainAtlas atlas = TextureAssetManager.getFloorAtlas();
        int[] result = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = atlas.touchLayer(ids[i]);
        }
        return result;
    }

    private static boolean sameTextureIds(int[] textureIds, int[] layers) {
        // An empty id list matches only an empty layer list; otherwise every id must still map to
        // the same layer.
        if (textureIds == null || textureIds.length == 0) {
            return layers != null && layers.length == 0;
        }
        TerrainAtlas atlas = TextureAssetManager.getFloorAtlas();
        boolean same = layers != null && layers.length == textureIds.length;
        for (int i = 0; i < textureIds.length; i++) {
            int layer = atlas.touchLayer(textureIds[i]);
            same = same && layers[i] == layer;
        }
        return same;
    }

    private static boolean hasFloorSource(ChunkRequest request) {
        // Source data means the grid has tile and overlay arrays for the request's plane and input
        // settings are loaded.
        if (request == null || request.plane == null
                || request.plane.tiles == null || request.plane.heights == null
                || TrigTables.colorPalette == null) {
            return false;
        }
        int plane = request.planeIndex;
        if (plane < 0 || plane >= request.plane.tiles.length
                || plane >= request.plane.heights.length) {
            return false;
        }
        return request.plane.tiles[plane] != null
                && request.plane.heights[plane] != null;
    }

    private void trimBuiltChunks() {
        // Example: 520 entries with a limit of 512 gives 8 removable; only idle built entries
        // unseen for over 90 frames are marked.
        int total = builtChunks.size() + emptyChunks.size();
        if (total <= MAX_CACHED_CHUNKS) return;

        int removable = total - MAX_CACHED_CHUNKS;
        for (Map.Entry<Long, ChunkEntry> entry : builtChunks.entrySet()) {
            if (removable <= 0) break;
            ChunkEntry chunk = entry.getValue();
            // Marked entries are freed by evictStaleChunks, not here, so the count can stay over
            // the limit until its next pass.
            if (!isChunkActive(chunk.key) && frameSerial - chunk.lastSeenFrame > 90) {
                staleKeys.add(entry.getKey());
                removable--;
            }
        }
    }

    /** Periodically frees cached chunks that are marked stale or lie beyond the draw distance. */
    private void evictStaleChunks() {
        // While not current, loading or reactivating, the timer is pushed forward so eviction
        // waits a full interval after recovering.
        if (!isPlaneCurrent() || !Client.sceneReady || XyrenWorldRenderer.isRefreshNeeded()) {
            lastEvictMillis = System.currentTimeMillis();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastEvictMillis < EVICT_INTERVAL_MILLIS) return;
        lastEvictMillis = now;

        // Player world tile, as in updateTuple; without a player only entries marked stale are
        // evicted.
        int relX = Client.localPlayer == null ? Integer.MIN_VALUE
                : originX + ((Client.localPlayer.x - 6) >> 7);
        int relY = Client.localPlayer == null ? Integer.MIN_VALUE
                : originY + ((Client.localPlayer.y - 6) >> 7);
        boolean havePlayer = relX != Integer.MIN_VALUE && relY != Integer.MIN_VALUE;
        // Keep radius is three quarters of the draw distance plus 16, rounded. Example: draw
        // distance 100 gives 91.
        float maxStale = Math.round(Client.getViewDistance() * 0.75F + 16F);
        float maxStaleSq = maxStale * maxStale;
        int evicted = 0;

        for (Iterator<Map.Entry<Long, ChunkEntry>> it =
                builtChunks.entrySet().iterator(); it.hasNext(); ) {
            // At most 64 entries are freed per pass across built and empty chunks.
            if (evicted >= 64) break;
            Map.Entry<Long, ChunkEntry> entry = it.next();
            ChunkEntry chunk = entry.getValue();
            if (chunk == null) {
                forgetChunk(entry.getKey());
                it.remove();
                continue;
            }
            // Visible, candidate or queued keys are never evicted.
            if (isChunkActive(entry.getKey())) continue;
            boolean queuedStale = staleKeys.contains(entry.getKey());
            boolean outsideView = havePlayer && distanceSquared(chunk.x0, chunk.x1,
                    chunk.y0, chunk.y1, relX, relY) > maxStaleSq;
            if (!queuedStale && !outsideView) continue;
            chunk.dispose();
            forgetChunk(entry.getKey());
            it.remove();
            evicted++;
        }

        for (Iterator<Map.Entry<Long, ChunkRequest>> it =
                emptyChunks.entrySet().iterator(); it.hasNext(); ) {
            if (evicted >= 64) break;
            Map.Entry<Long, ChunkRequest> entry = it.next();
            ChunkRequest source = entry.getValue();
            if (isChunkActive(entry.getKey())) continue;
            boolean outsideView = source != null && havePlayer
                    && distanceSquared(source.planeX + source.minX,
                    source.planeX + source.maxX, source.planeY + source.minY,
                    source.planeY + source.maxY, relX, relY) > maxStaleSq;
            // Empty markers with no source request are always removed; others only when beyond the
            // keep radius.
            if (source != null && !outsideView) continue;
            emptyKeys.remove(entry.getKey());
            forgetChunk(entry.getKey());
            it.remove();
            evicted++;
        }
        // A pass that hit the cap rewinds the timer so the next pass runs about 100 ms later.
        if (evicted >= 64) lastEvictMillis = now - EVICT_INTERVAL_MILLIS + 100L;
        if (evicted > 0) {
            System.out.println("[TerrainChunkAsync] evict count=" + evicted
                    + " remaining=" + (builtChunks.size() + emptyChunks.size())
                    + " distance=" + maxStale);
        }
    }

    private boolean isChunkActive(long key) {
        // Active means referenced by the visible list, the candidates or the build queue.
        return visibleByKey.containsKey(key)
                || candidateKeys.contains(key) || queuedKeys.contains(key);
    }

    private static float distanceSquared(int x0, int x1, int y0, int y1, int x, int y) {
        // A missing position gives the largest float, so with a real player it always counts as
        // outside.
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) return Float.MAX_VALUE;
        float centerX = (x0 + x1) * 0.5F - x;
        float centerY = (y0 + y1) * 0.5F - y;
        return centerX * centerX + centerY * centerY;
    }

    private void forgetChunk(long key) {
        // Clears all per-key side state without touching built, empty or queued maps.
        staleKeys.remove(key);
        retryKeys.remove(key);
        unmarkBlocked(key);
        retryFrames.remove(key);
    }

    void clearAll(String reason) {
        // The serial raise makes every in-flight result mismatch, and tokens are released after
        // the queue maps are emptied.
        dirty = false;
        atlasSerial++;
        clearCandidates();
        TerrainBlendMap.invalidateCache();
        ArrayList<Long> tokens = new ArrayList<>(queuedTokens.values());
        queuedKeys.clear();
        queuedChunks.clear();
        activeChunks.clear();
        queuedTokens.clear();
        for (Long token : tokens) {
            if (token != null) {
                TextureAssetManager.modelLoaderPool.cancel(token);
            }
        }
        buildStats.floorNanos = 0L;
        buildStats.blendNanos = 0L;
        buildStats.waitNanos = 0L;
        buildStats.uploadNanos = 0L;
        buildStats.appliedCount = 0;
        // Every mesh is freed before the map is cleared.
        for (ChunkEntry entry : builtChunks.values()) {
            entry.dispose();
        }
        builtChunks.clear();
        staleKeys.clear();
        emptyKeys.clear();
        emptyChunks.clear();

        visibleChunks.clear();
        visibleByKey.clear();
        candidates.clear();
        candidateKeys.clear();
        candidateByKey.clear();
        visibleFloorCount = 0;
        floorBlendReady = false;
        activeTextureIds = new int[0];
        snapshotTextureIds = new int[0];
        blockedKeys.clear();
        blockedCount = 0;
        retryFrames.clear();
        roofPlaneFilter = -1;
        retryKeys.clear();
        // Owner and active grid are reset, so the next rebuild either takes over the empty cache
        // or waits for a fresh tuple read.
        roofPlaneKey = Long.MIN_VALUE;
        roofPlaneSubKey = Long.MIN_VALUE;
        roofFloorVersion = Long.MIN_VALUE;
        activePlaneKey = Long.MIN_VALUE;
        activePlane = null;
        tupleValid = false;

        System.out.println("[TerrainChunkAsync] clear reason=" + reason);
    }

    void updateVisibleFloors() {
        // Sums floor vertex counts of visible chunks with usable entries and stamps them as seen;
        // candidates are stamped too so trimming spares them.
        int floorCount = 0;
        for (ChunkRequest request : visibleChunks) {
            ChunkEntry chunk = builtChunks.get(request.key);
            if (!overlapsRequest(chunk, request)) continue;
            chunk.lastSeenFrame = frameSerial;
            floorCount += chunk.floorCount;
        }
        visibleFloorCount = floorCount;
        for (ChunkRequest request : candidates) {
            ChunkEntry chunk = builtChunks.get(request.key);
            if (overlapsRequest(chunk, request)) {
                chunk.lastSeenFrame = frameSerial;
            }
        }
        // Eviction runs here, after stamping, so chunks seen this frame are not idle.
        evictStaleChunks();
    }

    boolean updateFloorBlendReady() {
        floorBlendReady = anyVisibleBlendReady();
        return floorBlendReady;
    }

    private boolean anyVisibleBlendReady() {
        // True as soon as one visible built chunk has an uploaded blend that reports ready.
        for (ChunkRequest request : visibleChunks) {
            ChunkEntry chunk = builtChunks.get(request.key);
            if (overlapsRequest(chunk, request)
                    && chunk.blendReady && chunk.blend.isReady()) {
                return true;
            }
        }
        return false;
    }

    /** Draws the visible chunks; with culling on, hidden planes and off-screen chunks are skipped. */
    int drawFloors(GameRenderShader shader, Matrix4 vp, boolean quarterFloors,
                   boolean enableBlend) {
        // The frustum is set with no extra plane, and the roof depth comes from the
        // view-projection matrix.
        frustum.setMatrix(vp, 0F, 0F, 0F, 0F);
        float roofDepth = roofDepthFactor(vp);
        int drawCount = 0;
        for (ChunkRequest request : visibleChunks) {
            ChunkEntry chunk = builtChunks.get(request.key);
            // With quarterFloors, chunks must pass both the staggered view test and the frustum
            // box test; otherwise every overlapping entry is drawn.
            if (!overlapsRequest(chunk, request)
                    || quarterFloors && (!isChunkInView(chunk, vp)
                    || frustum.isOutside(chunk.bounds, chunkOriginX(chunk) * 128F,
                    0F, chunkOriginY(chunk) * 128F)
                    )) {
                continue;
            }

            // quarterFloors also removes layers whose roof is hidden at that chunk.
            int mask = quarterFloors ? chunk.nonzeroMask & ~request.planeMask
                    : chunk.nonzeroMask;
            if (mask == 0) continue;
            applyChunkMatrix(shader, chunk, vp);
            applyFloorBlend(shader, chunk, roofDepth);
            applyChunkState(shader, chunk);
            // When blending is wanted but the chunk's blend cannot render, the fallback blend is
            // bound instead.
            if (enableBlend && (!chunk.blendReady
                    || !chunk.blend.render(shader,
                    chunkOriginX(chunk) * 128F,
                    chunkOriginY(chunk) * 128F))) {
                floorBlend.renderFallback(shader);
            }
            drawCount += drawChunkLayers(shader, chunk, mask);
        }
        // The fallback is bound again and roof depth cleared after the loop, so later draws do not
        // inherit the last chunk's state.
        if (enableBlend) floorBlend.renderFallback(shader);
        shader.setFloatUniform("RoofDepth", 0F);
        return drawCount;
    }

    int drawFloorsCulled(GameRenderShader shader, Matrix4 vp,
                         boolean quarterFloors, boolean enableBlend,
                         FrustumCuller visibilityFrustum) {
        if (shader == null || vp == null) return 0;
        // The draw list is cleared in finally so a failed draw does not leave chunk references for
        // the next frame.
        try {
            fillDrawList(drawList, quarterFloors, visibilityFrustum);
            return drawDrawList(shader, vp, enableBlend, drawList);
        } finally {
            drawList.clear();
        }
    }

    void fillDrawList(DrawList drawList, boolean quarterFloors,
                      FrustumCuller drawFrustum) {
        drawList.clear();
        int strength = Client.detailLevel;
        // Cutoff rises with detail level and the range is twice it. Example: level 3 gives 24,
        // range 48, squared 2304.
        float cutoff = strength >= 4 ? 32F : strength >= 3 ? 24F : 16F;
        float layerRange = cutoff * 2F;
        float rangeSq = layerRange * layerRange;
        // The player's world tile is used as the centre, falling back to origin plus focus tile.
        int localCenterX = roofMinX != Integer.MIN_VALUE
                ? roofMinX : originX + playerOffsetX;
        int localCenterY = roofMinY != Integer.MIN_VALUE
                ? roofMinY : originY + playerOffsetY;

        for (ChunkRequest request : visibleChunks) {
            ChunkEntry chunk = builtChunks.get(request.key);
            if (chunk == null || !overlapsRequest(chunk, request)) continue;
            // Hidden roof layers are always removed here, unlike drawFloors.
            int mask = chunk.nonzeroMask & ~request.planeMask;
            // Keeps layers up to the player's plane. Example: plane 1 gives (2 << 1) - 1 = 3,
            // layers 0 and 1.
            if (quarterFloors) mask &= (2 << playerPlaneIndex) - 1;
            if (mask == 0) continue;
            float centerX = (chunk.x0 + chunk.x1) * 0.5F;
            float centerY = (chunk.y0 + chunk.y1) * 0.5F;
            float dx = centerX - localCenterX;
            float dy = centerY - localCenterY;
            // Chunk centre and player centre are both world tiles, so no origin conversion is
            // needed.
            if (dx * dx + dy * dy > rangeSq) continue;
            if (drawFrustum.isOutside(chunk.bounds,
                    chunkOriginX(chunk) * 128F,
                    0F, chunkOriginY(chunk) * 128F)) {
                continue;
            }
            drawList.entries.add(chunk);
            drawList.masks.add(mask);
        }
    }

    int drawDrawList(GameRenderShader shader, Matrix4 vp,
                     boolean enableBlend, DrawList drawList) {
        // Frustum and roof depth are reset from vp because fillDrawList culled with another
        // frustum.
        frustum.setMatrix(vp, 0F, 0F, 0F, 0F);
        float roofDepth = roofDepthFactor(vp);
        int drawCount = 0;
        for (int i = 0; i < drawList.entries.size(); i++) {
            ChunkEntry chunk = drawList.entries.get(i);
            int mask = drawList.masks.get(i);
            applyChunkMatrix(shader, chunk, vp);
            applyFloorBlend(shader, chunk, roofDepth);
            // Lights and blend are applied only when blending; otherwise only the blending uniform
            // is set.
            if (enableBlend) {
                applyChunkState(shader, chunk);
                if (!chunk.blendReady
                        || !chunk.blend.render(shader,
                        chunkOriginX(chunk) * 128F,
                        chunkOriginY(chunk) * 128F)) {
                    floorBlend.renderFallback(shader);
                }
            } else {
                // Without blend state the uniform is on only for GL30 contexts with a ready chunk
                // blend.
                shader.setFloatUniform("FloorBlending",
                        chunk.blendReady && Gdx.gl30 != null
                                && chunk.blend.isReady() ? 1F : 0F);
            }
            drawCount += drawChunkLayers(shader, chunk, mask);
        }
        floorBlend.renderFallback(shader);
        shader.setFloatUniform("RoofDepth", 0F);
        return drawCount;
    }

    /** Non-zero only for an exact camera-facing plane including perspective's W row. */
    static float roofDepthFactor(Matrix4 vp) {
        // The fourth row must be a unit vector; otherwise 0 is returned.
        float[] v = vp.val;
        double planeX = v[Matrix4.M30];
        double planeY = v[Matrix4.M31];
        double planeZ = v[Matrix4.M32];
        double length = planeX * planeX + planeY * planeY + planeZ * planeZ;
        if (Math.abs(length - 1.0) > 0.001) return 0F;
        double depth = v[Matrix4.M20];
        double rotatedX = v[Matrix4.M21];
        double rotatedZ = v[Matrix4.M22];
        // The third row is projected onto the fourth; a total deviation over 0.001 from that
        // direction returns 0.
        double alignment = (planeX * depth + planeY * rotatedX
                + planeZ * rotatedZ) / length;
        double misalignment = Math.abs(depth - alignment * planeX)
                + Math.abs(rotatedX - alignment * planeY)
                + Math.abs(rotatedZ - alignment * planeZ);
        if (misalignment > 0.001) return 0F;
        // The result is positive only when the third row is more than the fourth along that
        // direction and the adjusted offset is negative and finite, scaled by CHUNK_HEIGHT_SCALE.
        double signedDepth = v[Matrix4.M23] - alignment * v[Matrix4.M33];
        return alignment > 1.0 && signedDepth < 0.0 && Double.isFinite(signedDepth)
                ? (float) (-signedDepth * CHUNK_HEIGHT_SCALE) : 0F;
    }

    private void applyFloorBlend(GameRenderShader shader, ChunkEntry entry, float roofDepth) {
        // Roof depth applies only to shaded chunks that the near and far planes cover at this
        // depth; others get 0.
        boolean active = entry.hasShading && roofDepth > 0F
                && frustum.coversBounds(entry.bounds,
                chunkOriginX(entry) * 128F,
                chunkOriginY(entry) * 128F,
                roofDepth);
        shader.setFloatUniform("RoofDepth", active ? roofDepth : 0F);
    }

    private static int drawChunkLayers(GameRenderShader shader, ChunkEntry entry, int mask) {
        // Drawing every non-empty layer takes one call over the whole mesh.
        if (mask == entry.nonzeroMask) {
            entry.floorMesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, entry.floorCount);
            return 1;
        }
        int calls = 0;
        int start = 0;
        // Layers are stored one after another, so each starts after the previous counts. Example:
        // counts {6,0,12} with mask 4 draws 12 vertices from 6.
        for (int layer = 0; layer < entry.counts.length; layer++) {
            int vertexCount = entry.counts[layer];
            if ((mask & (1 << layer)) != 0) {
                entry.floorMesh.render(shader.getProgram(), GL20.GL_TRIANGLES,
                        start, vertexCount);
                calls++;
            }
            start += vertexCount;
        }
        return calls;
    }

    boolean fillVisibleStamp(LongArray target) {
        // Writes a pair per drawable candidate, upload serial then packed chunk origin, and
        // reports whether the list matched the previous contents exactly.
        int size = 0;
        boolean sameOrder = true;
        if (visibleFloorCount > 0) {
            for (ChunkRequest request : candidates) {
                ChunkEntry chunk = builtChunks.get(request.key);
                if (!overlapsRequest(chunk, request)) continue;
                boolean hasFloor = chunk.floorMesh != null && chunk.floorCount > 0;
                boolean hasSides = chunk.sideMesh != null && chunk.sideCount > 0;
                if (!hasFloor && !hasSides) continue;
                // Origin X in the upper 32 bits and origin Y masked into the lower 32, so negative
                // Y values do not spill into X.
                long key = ((long) chunkOriginX(chunk)) << 32
                        | (chunkOriginY(chunk) & 0xFFFFFFFFL);
                // Existing slots are compared before overwriting; appending or a shorter final
                // length counts as a change.
                if (size < target.size) {
                    sameOrder &= target.get(size) == chunk.uploadSerial
                            && target.get(size + 1) == key;
                    target.set(size, chunk.uploadSerial);
                    target.set(size + 1, key);
                } else {
                    sameOrder = false;
                    target.add(chunk.uploadSerial, key);
                }
                size += 2;
            }
        }
        // Non-short-circuit and, so the length test always runs before truncation.
        boolean same = sameOrder & target.size == size;
        target.truncate(size);
        return same;
    }

    /** Draws floor and side meshes of candidate chunks, skipping boxes outside the clip volume for affine matrices. */
    void drawChunkMeshes(GameRenderShader shader, Matrix4 vp) {
        float[] v = vp.val;
        // The box test is used only when the matrix's last row is 0, 0, 0, 1.
        boolean cull = v[Matrix4.M30] == 0F && v[Matrix4.M31] == 0F
                && v[Matrix4.M32] == 0F && v[Matrix4.M33] == 1F;
        for (ChunkRequest request : candidates) {
            ChunkEntry chunk = builtChunks.get(request.key);
            if (!overlapsRequest(chunk, request)) continue;
            boolean hasFloor = chunk.floorMesh != null && chunk.floorCount > 0;
            boolean hasSides = chunk.sideMesh != null && chunk.sideCount > 0;
            // Chunks with neither mesh are skipped, as are those the box test flags when the test
            // applies.
            if ((!hasFloor && !hasSides) || cull && chunk.bounds != null
                    && chunk.bounds.overlapsFrustum(v,
                    chunkOriginX(chunk) * 128F,
                    chunkOriginY(chunk) * 128F)) {
                continue;
            }
            applyChunkMatrix(shader, chunk, vp);
            if (hasFloor) {
                chunk.floorMesh.render(shader.getProgram(), GL20.GL_TRIANGLES,
                        0, chunk.floorCount);
            }
            if (hasSides) {
                chunk.sideMesh.render(shader.getProgram(), GL20.GL_TRIANGLES,
                        0, chunk.sideCount);
            }
        }
    }

    private boolean isChunkInView(ChunkEntry chunk, Matrix4 matrix) {
        // Chunks visible at their last test skip re-testing unless the mixed cell value plus frame
        // is a multiple of 10; a never-tested chunk is always tested.
        int frame = XyrenWorldRenderer.getFrame();
        // Chunks seen last time are only re-tested on a staggered subset of frames.
        if (chunk.lastCheckFrame != Integer.MIN_VALUE
                && (chunk.cellX + chunk.cellY * chunk.cellX + frame) % 10 != 0
                && chunk.lastVisible) {
            return true;
        }
        chunk.lastCheckFrame = frame;

        // Chunks whose centre is within 12 tiles of the camera point are visible without a matrix
        // test.
        float px = planeMinX / 128F;
        float py = planeMinY / 128F;
        float x0 = localX0(chunk);
        float x1 = localX1(chunk);
        float y0 = localY0(chunk);
        float y1 = localY1(chunk);
        float cx = (x0 + x1) * 0.5F;
        float cy = (y0 + y1) * 0.5F;
        float dx = cx - px;
        float dy = cy - py;
        if (dx * dx + dy * dy <= 144F) {
            chunk.lastVisible = true;
            return true;
        }

        float minX = x0 * 128F;
        float maxX = x1 * 128F;
        float minY = y0 * 128F;
        float maxY = y1 * 128F;
        float[] m = matrix.val;
        boolean visible = false;
        int outside = 15;
        // Tests the eight box corners, using floor heights from the bounds or 0 without them;
        // corners with w at or below 0 are ignored. The box is culled only when every corner lies
        // beyond the same clip edge.
        for (int i = 0; i < 8; i++) {
            float x = (i & 1) == 0 ? minX : maxX;
            float z = (i & 2) == 0 ? minY : maxY;
            float top = chunk.bounds == null ? 0F
                    : (i & 4) == 0 ? chunk.bounds.lowY : chunk.bounds.highY;
            float clipX = m[Matrix4.M00] * x + m[Matrix4.M01] * top + m[Matrix4.M02] * z + m[Matrix4.M03];
            float clipY = m[Matrix4.M10] * x + m[Matrix4.M11] * top + m[Matrix4.M12] * z + m[Matrix4.M13];
            float w = m[Matrix4.M30] * x + m[Matrix4.M31] * top + m[Matrix4.M32] * z + m[Matrix4.M33];
            if (w <= 0F) continue;
            // Clip ranges are widened by 6% so chunks at the screen edge are kept.
            float edge = w * 1.06F;
            outside &= (clipX < -edge ? 1 : 0) | (clipX > edge ? 2 : 0)
                    | (clipY < -edge ? 4 : 0) | (clipY > edge ? 8 : 0);
            visible = outside == 0;
        }
        chunk.lastVisible = visible;
        return visible;
    }

    private void applyChunkMatrix(GameRenderShader shader, ChunkEntry chunk, Matrix4 vp) {
        // The chunk's grid-local origin is converted to world units at 128 per tile.
        tmpMatrix.idt().setToTranslation(chunkOriginX(chunk) * 128F, 0F, chunkOriginY(chunk) * 128F);
        shader.setMatrices(tmpMatrix, TerrainRenderer.viewMatrixRef(), vp);
    }

    private void applyChunkState(GameRenderShader shader, ChunkEntry chunk) {
        if (shader == null) {
            return;
        }
        if (TerrainRenderer.isChunkModeActive() && chunk != null) {
            // Lights are re-collected when the origin moved or TerrainRenderer reports the cache
            // stale; the batch is updated every call.
            if (chunk.cachedOriginX != originX || chunk.cachedOriginY != originY
                    || TerrainRenderer.isChunkStale(chunk.cachedValid, chunk.cachedVersion)) {
                TerrainRenderer.collectVisibleChunks(chunk.effects, chunk.planeIndex,
                        localX0(chunk), localX1(chunk), localY0(chunk), localY1(chunk), 8, false);
                chunk.cachedValid = true;
                chunk.cachedVersion = TerrainRenderer.currentChunkVersion();
                chunk.cachedOriginX = originX;
                chunk.cachedOriginY = originY;
            }
            chunk.chunkBatch.fill(TerrainRenderer.currentChunkOwner(), chunk.effects,
                    TerrainRenderer.currentChunkCapacity());
            TerrainRenderer.drawCached(shader, chunk.chunkBatch);
            return;
        }
        // With lighting off or no chunk, lights are cleared so no earlier chunk's lights remain.
        TerrainRenderer.bindShader(shader);
    }

    private int chunkOriginX(ChunkEntry entry) {
        // Converts world tile coordinates to grid-local by subtracting the current origin; results
        // change when the origin changes.
        return entry.cellX - originX;
    }

    private int chunkOriginY(ChunkEntry entry) {
        return entry.cellY - originY;
    }

    private int localX0(ChunkEntry entry) {
        return entry.x0 - originX;
    }

    private int localX1(ChunkEntry entry) {
        return entry.x1 - originX;
    }

    private int localY0(ChunkEntry entry) {
        return entry.y0 - originY;
    }

    private int localY1(ChunkEntry entry) {
        return entry.y1 - originY;
    }

    private static final class ChunkRequest {
        /**
         * Immutable description of one chunk build, with bounds relative to its grid's origin and
         * grid identity captured when made.
         */
        final long key;
        final ObjectGrid plane;
        final long planeKey;
        final long subKey;
        final long atlasVersion;
        final int planeX;
        final int planeY;
        final int planeIndex;
        final int cellX;
        final int cellY;
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;
        final int sortOrder;
        final int planeMask;
        final byte[][][] heights;

        ChunkRequest(long key, ObjectGrid plane, int planeIndex, int cellX, int cellY,
                     int minX, int maxX, int minY, int maxY, int distance,
                     int planeMask, long atlasVersion, byte[][][] heights) {
            this.key = key;
            this.plane = plane;
            this.planeKey = plane.getKey();
            // Neighbour requests take the upper 32 key bits, which carry bit 30 for rectangles;
            // others take the grid's region key.
            this.subKey = plane.isNeighbour() ? key >>> 32 : plane.getRegionKey();
            this.atlasVersion = atlasVersion;
            this.planeX = plane.getOriginX();
            this.planeY = plane.getOriginY();
            this.planeIndex = planeIndex;
            this.cellX = cellX;
            this.cellY = cellY;
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.sortOrder = distance;
            this.planeMask = planeMask;
            this.heights = heights;
        }
    }

    private static final class ChunkBuildResult {
        /**
         * Output of one worker build plus timings; empty results carry the shared empty mesh data.
         */
        final ChunkRequest request;
        final long serial;
        final int[] textureIds;
        final int[] snapshotIds;
        final int texCount;
        final String reason;
        final long requestNanos;
        final long startWaitNanos;
        final long floorNanos;
        final long blendNanos;
        final long drainStart;
        final byte[] bytes;
        final int[] counts;
        final boolean hasShading;
        final float[] vertices;
        final TileBounds bounds;
        final TerrainBlendMap.TileData blend;
        final boolean empty;

        ChunkBuildResult(ChunkRequest request, long serial, int[] textureIds,
                         int[] snapshotIds, int texCount, String reason,
                         long requestNanos, long startWaitNanos, long floorNanos,
                         long blendNanos, long drainStart,
                         TerrainMeshBuilder2.ByteMeshResult floorResult,
                         float[] vertices,
                         TerrainBlendMap.TileData blend, boolean empty) {
            this.request = request;
            this.serial = serial;
            this.textureIds = textureIds == null ? new int[0] : textureIds;
            this.snapshotIds = snapshotIds == null ? new int[0] : snapshotIds;
            this.texCount = texCount;
            this.reason = reason;
            this.requestNanos = requestNanos;
            this.startWaitNanos = startWaitNanos;
            this.floorNanos = floorNanos;
            this.blendNanos = blendNanos;
            this.drainStart = drainStart;
            // An empty result always uses the shared empty mesh, even if a partial floor result
            // was produced.
            TerrainMeshBuilder2.ByteMeshResult result = empty
                    ? TerrainMeshBuilder2.ByteMeshResult.EMPTY : floorResult;
            this.bytes = result.bytes;
            this.counts = result.counts;
            this.hasShading = result.hasShading;
            this.vertices = vertices == null ? new float[0] : vertices;
            // Bounds are computed only when there is geometry; otherwise they stay null and
            // frustum tests do not reject the chunk.
            this.bounds = !empty && !hasNoData()
                    ? new TileBounds(bytes, this.vertices) : null;
            this.blend = blend == null ? TerrainBlendMap.TileData.EMPTY : blend;
            this.empty = empty;
        }

        boolean hasNoData() {
            return bytes.length == 0 && vertices.length == 0;
        }
    }

    static final class BuildStats {
        /**
         * Plain accumulators, reset by snapshotBuildStats and clearAll.
         */
        long floorNanos;
        long blendNanos;
        long waitNanos;
        long uploadNanos;
        int appliedCount;
    }

    static final class FrustumCuller {
        /**
         * Up to seven planes of four coefficients; planeExtents keeps absolute sizes used to scale
         * the rounding tolerance.
         */
        private final double[] planes = new double[28];
        private final double[] planeExtents = new double[28];
        private int planeCount;

        void setMatrix(Matrix4 matrix, float eyeX, float eyeY, float eyeZ,
                       float inflation) {
            // Any non-finite matrix or eye value leaves planeCount at 0, so nothing is culled.
            float[] m = matrix.val;
            planeCount = 0;
            for (float value : m) {
                if (!Float.isFinite(value)) return;
            }
            if (!Float.isFinite(eyeX) || !Float.isFinite(eyeY)
                    || !Float.isFinite(eyeZ) || !Float.isFinite(inflation)) {
                return;
            }
            // Gdx column-major: left=m30+m00, right=m30-m00, bottom=m31+m01,
            // top=m31-m01, near=m32+m02, far=m32-m02. m[i*4+3] is row 3.
            for (int col = 0; col < 3; col++) {
                for (int row = 0; row < 4; row++) {
                    // Plane 2c is the w term plus column c and plane 2c+1 the w term minus it, so
                    // offsets 16 and 20 hold the pair coversBounds uses.
                    int idx = col * 2 * 4 + row;
                    double w = m[row * 4 + 3];
                    double c = m[row * 4 + col];
                    planes[idx] = w + c;
                    planes[idx + 4] = w - c;
                    planeExtents[idx] = planeExtents[idx + 4] = Math.abs(w) + Math.abs(c);
                }
            }
            planeCount = 6;
            // An extra plane from the eye values is added only when any of them is non-zero.
            if (eyeX != 0F || eyeY != 0F || eyeZ != 0F || inflation != 0F) {
                planes[24] = eyeX;
                planes[25] = eyeY;
                planes[26] = eyeZ;
                planes[27] = inflation;
                for (int i = 24; i < 28; i++) planeExtents[i] = Math.abs(planes[i]);
                planeCount++;
            }
        }

        boolean isOutside(TileBounds bounds, float originX, float originY, float originZ) {
            // Missing bounds are never outside.
            if (bounds == null) return false;
            double cx = bounds.centerX + originX;
            double cy = bounds.centerY + originY;
            double cz = bounds.centerZ + originZ;
            double ex = Math.abs(bounds.centerX) + Math.abs(originX) + bounds.extentX;
            double ey = Math.abs(bounds.centerY) + Math.abs(originY) + bounds.extentY;
            double ez = Math.abs(bounds.centerZ) + Math.abs(originZ) + bounds.extentZ;
            for (int i = 0; i < planeCount * 4; i += 4) {
                double plane = planes[i] * cx + planes[i + 1] * cy
                        + planes[i + 2] * cz + planes[i + 3];
                double radius = Math.abs(planes[i]) * bounds.extentX
                        + Math.abs(planes[i + 1]) * bounds.extentY
                        + Math.abs(planes[i + 2]) * bounds.extentZ;
                // Outside only when the box's farthest point is behind a plane by more than a
                // tolerance that grows with coordinate sizes, so rounding near the plane does not
                // cull.
                if (plane + radius < 0
                        && plane + radius
                        < -1.0e-5 * (1
                        + planeExtents[i] * ex + planeExtents[i + 1] * ey
                        + planeExtents[i + 2] * ez + planeExtents[i + 3])) return true;
            }
            return false;
        }

        boolean coversBounds(TileBounds bounds, float originX,
                             float originY, float denominator) {
            // Needs all six planes; the box must be in front of both planes of the pair, and the
            // second margin must exceed the depth divided by their mean plus the height scale.
            if (bounds == null || planeCount < 6) return false;
            double minimum = planeMetric(4 * 4, bounds, originX, originY);
            double maximum = planeMetric(5 * 4, bounds, originX, originY);
            return minimum > 0 && maximum > 0
                    && maximum > denominator
                    / ((minimum + maximum) * 0.5 + CHUNK_HEIGHT_SCALE);
        }

        private double planeMetric(int offset, TileBounds bounds, float originX, float originY) {
            double x = planes[offset];
            double y = planes[offset + 1];
            double z = planes[offset + 2];
            // Signed distance of the box's nearest corner to the plane, less the same relative
            // tolerance isOutside uses; originX shifts x and originY shifts z.
            return x * (bounds.centerX + originX) + y * bounds.centerY
                    + z * (bounds.centerZ + originY) + planes[offset + 3]
                    - (Math.abs(x) * bounds.extentX + Math.abs(y) * bounds.extentY
                    + Math.abs(z) * bounds.extentZ)
                    - 1.0e-5 * (1
                    + planeExtents[offset] * (Math.abs(bounds.centerX)
                    + Math.abs(originX) + bounds.extentX)
                    + planeExtents[offset + 1]
                    * (Math.abs(bounds.centerY) + bounds.extentY)
                    + planeExtents[offset + 2] * (Math.abs(bounds.centerZ)
                    + Math.abs(originY) + bounds.extentZ)
                    + planeExtents[offset + 3]);
        }
    }

    /** Chunks and layer masks selected for one culled floor pass. */
    static final class DrawList {
        /**
         * Parallel lists: masks.get(i) is the layer mask for entries.get(i).
         */
        final ArrayList<ChunkEntry> entries = new ArrayList<>();
        final IntArray masks = new IntArray();

        void clear() {
            entries.clear();
            masks.clear();
        }
    }

    private static final class ChunkEntry {
        /**
         * Uploaded geometry for one chunk, with world-tile bounds and the grid key and atlas
         * version it was installed for.
         */
        long uploadSerial;
        final long key;
        final int planeIndex;
        final int cellX;
        final int cellY;
        final int x0;
        final int x1;
        final int y0;
        final int y1;
        final long subKey;
        long planeKey;
        long atlasVersion;
        int[] textureIds;
        int[] snapshotIds;
        TextureAssetManager.UnsafeWorldMesh floorMesh;
        int floorCapacity;
        int floorCount;
        int[] counts;
        int nonzeroMask;
        boolean hasShading;
        Mesh sideMesh;
        int sideCapacity;
        int sideCount;
        final TerrainBlendMap blend = new TerrainBlendMap();
        boolean blendReady;
        int lastSeenFrame;
        final LightUniforms chunkBatch = new LightUniforms();
        final ArrayList<LightSource> effects = new ArrayList<>(16);
        int cachedVersion = Integer.MIN_VALUE;
        boolean cachedValid;
        int cachedOriginX = Integer.MIN_VALUE;
        int cachedOriginY = Integer.MIN_VALUE;
        TileBounds bounds;
        int lastCheckFrame = Integer.MIN_VALUE;
        boolean lastVisible = true;

        ChunkEntry(ChunkRequest request, ChunkRequest installTarget) {
            // Bounds come from the built request, while grid key and version come from the install
            // target, which may be a remade request.
            this.key = request.key;
            this.planeIndex = request.planeIndex;
            this.cellX = request.cellX;
            this.cellY = request.cellY;
            this.x0 = request.planeX + request.minX;
            this.x1 = request.planeX + request.maxX;
            this.y0 = request.planeY + request.minY;
            this.y1 = request.planeY + request.maxY;
            this.subKey = request.subKey;
            this.planeKey = installTarget.planeKey;
            this.atlasVersion = installTarget.atlasVersion;
            this.textureIds = new int[0];
            this.snapshotIds = new int[0];
        }

        void upload(ChunkBuildResult result) {
            // Each upload takes a new serial, which fillVisibleStamp uses to detect changed
            // content.
            uploadSerial = ++chunkIdCounter;
            textureIds = result.textureIds;
            snapshotIds = result.snapshotIds;
            int vertices = result.bytes.length / TextureAssetManager.floorVertexStride;
            if (vertices > 0) {
                // Meshes only grow, with minimum capacities of 384 floor and 96 side vertices; no
                // vertices frees the mesh.
                if (floorMesh == null || floorCapacity < vertices) {
                    if (floorMesh != null) {
                        TextureAssetManager.disposeWorldMesh(floorMesh);
                    }
                    floorCapacity = Math.max(vertices, 384);
                    floorMesh = TextureAssetManager.createFloorMesh(floorCapacity, false);
                }
                floorMesh.uploadBytes(result.bytes);
            } else if (floorMesh != null) {
                TextureAssetManager.disposeWorldMesh(floorMesh);
                floorMesh = null;
                floorCapacity = 0;
            }
            floorCount = vertices;
            counts = result.counts;
            hasShading = result.hasShading;
            nonzeroMask = 0;
            for (int i = 0; i < counts.length; i++) {
                if (counts[i] > 0) nonzeroMask |= 1 << i;
            }
            // Side vertices are 15 floats each.
            int sideVertices = result.vertices.length / 15;
            if (sideVertices > 0) {
                if (sideMesh == null || sideCapacity < sideVertices) {
                    if (sideMesh != null) TextureAssetManager.disposeWorldMesh(sideMesh);
                    sideCapacity = Math.max(sideVertices, 96);
                    sideMesh = TextureAssetManager.createWorldMesh(sideCapacity);
                }
                sideMesh.setVertices(result.vertices, 0, result.vertices.length);
            } else if (sideMesh != null) {
                TextureAssetManager.disposeWorldMesh(sideMesh);
                sideMesh = null;
                sideCapacity = 0;
            }
            sideCount = sideVertices;
            blendReady = blend.uploadTextures(result.blend);
            // A valid blend that failed to upload is an error, and installBuild frees the entry.
            if (!implies(result.blend.valid, blendReady)) {
                throw new IllegalStateException("active floor blend did not upload");
            }
            bounds = result.bounds;
            // Resets the view test so the new geometry is tested on its next draw.
            lastCheckFrame = Integer.MIN_VALUE;
        }

        void dispose() {
            // Frees both meshes and the blend; counts are zeroed so drawing code sees an empty
            // entry.
            if (floorMesh != null) {
                TextureAssetManager.disposeWorldMesh(floorMesh);
                floorMesh = null;
            }
            if (sideMesh != null) {
                TextureAssetManager.disposeWorldMesh(sideMesh);
                sideMesh = null;
            }
            blend.dispose();
            floorCapacity = 0;
            sideCapacity = 0;
            floorCount = 0;
            sideCount = 0;
            blendReady = false;
        }
    }

    /** Frame-stable view captured on the owner thread for worker threads. */
    static final class RoofSnapshot {
        /**
         * Immutable copy of owner-thread state that worker threads can read without touching the
         * cache's maps.
         */
        final ObjectGrid plane;
        final long planeKey;
        final long atlasVersion;
        final long serial;
        final long atlasGeneration;
        final int originX;
        final int originY;
        final TerrainAtlas atlas;
        final long[] keys;
        final int[] textureIds;
        final long pendingKey;

        RoofSnapshot(TerrainChunkCache cache) {
            plane = cache.activePlane;
            planeKey = cache.activePlaneKey;
            atlasVersion = cache.atlasVersion;
            serial = cache.atlasSerial;
            originX = cache.originX;
            originY = cache.originY;
            atlas = TextureAssetManager.getFloorAtlas();
            atlasGeneration = atlas.getGeneration();
            // Keeps pool tokens only for active queued requests that are current and are still the
            // candidate for their key.
            keys = new long[cache.activeChunks.size()];
            int index = 0;
            for (Map.Entry<Long, ChunkRequest> entry :
                    cache.activeChunks.entrySet()) {
                ChunkRequest request = entry.getValue();
                Long token = cache.queuedTokens.get(entry.getKey());
                if (token == null || !cache.isEntryCurrent(request)
                        || cache.candidateByKey.get(entry.getKey()) != request) continue;
                keys[index++] = token;
            }
            // Texture ids are shared only when setTextureIds stamped the same grid, key, version
            // and serial.
            textureIds = cache.snapshotPlaneRef == plane
                    && cache.snapshotPlaneKey == planeKey
                    && cache.snapshotAtlas == atlasVersion
                    && cache.snapshotAtlasSerial == serial
                    ? cache.snapshotTextureIds : new int[0];
            ChunkRequest pending = cache.pendingChunk;
            // The pending token is published only for a current, unqueued pending candidate;
            // otherwise 0.
            pendingKey = cache.isEntryCurrent(pending)
                    && cache.candidateByKey.get(pending.key) == pending
                    && !cache.queuedKeys.contains(pending.key)
                    ? TextureAssetManager.modelLoaderPool.floorKey(
                    stateHash(pending, cache.atlasSerial)) : 0L;
        }

        boolean containsTextureId(int id) {
            for (int textureId : textureIds)
                if (textureId == id) return true;
            return false;
        }

        /** True when one of the snapshot's textures sits on the atlas layer. */
        boolean coversLayer(int layer) {
            for (int textureId : textureIds)
                if (atlas.layerOf(textureId) == layer) return true;
            return false;
        }

        boolean containsKey(long token) {
            // A token matches either the pending build or any active queued build.
            if (pendingKey == token) return true;
            for (long key : keys) if (key == token) return true;
            return false;
        }
    }

    /**
     * Orders by distance, then plane, x and y, so sorting is total and repeatable.
     */
    static final class ChunkSortKey implements Comparable<ChunkSortKey> {
        final int planeIndex;
        final int x;
        final int y;
        final int distance;
        final int mask;

        ChunkSortKey(int planeIndex, int x, int y, int distance, int mask) {
            this.planeIndex = planeIndex;
            this.x = x;
            this.y = y;
            this.distance = distance;
            this.mask = mask;
        }

        @Override
        public int compareTo(ChunkSortKey other) {
            int result = Integer.compare(distance, other.distance);
            if (result != 0) return result;
            result = Integer.compare(planeIndex, other.planeIndex);
            if (result != 0) return result;
            result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(y, other.y);
        }
    }

    /**
     * One deduplicated chunk with the cell that first proposed it.
     */
    static final class ChunkCandidate {
        final long key;
        final int x;
        final int y;
        final ChunkSortKey cell;

        ChunkCandidate(long key, int x, int y, ChunkSortKey cell) {
            this.key = key;
            this.x = x;
            this.y = y;
            this.cell = cell;
        }
    }

    static final class PendingCounts {

        /**
         * Shared instance for no pending work.
         */
        static final PendingCounts EMPTY = new PendingCounts(0, 0);

        final int waitingCount;
        final int queuedCount;

        private PendingCounts(int waitingCount, int queuedCount) {
            this.waitingCount = waitingCount;
            this.queuedCount = queuedCount;
        }
    }

    /**
     * Axis-aligned box of a chunk's geometry in local units, as centre and half-extents; lowY and
     * highY come from the floor only.
     */
    static final class TileBounds {
        final double centerX;
        final double centerY;
        final double centerZ;
        final double extentX;
        final double extentY;
        final double extentZ;
        final float lowY;
        final float highY;

        TileBounds(float[] floorVertices, float[] sideVertices) {
            this(floorVertices, floorVertices == null ? 0 : floorVertices.length, sideVertices);
        }

        TileBounds(float[] floorVertices, int floorLength, float[] sideVertices) {
            this(floorVertices, floorLength, null, sideVertices);
        }

        TileBounds(byte[] floorBytes, float[] sideVertices) {
            // Floor bytes are read in native order, with x, y and z floats at byte offsets 0, 4
            // and 8 of each vertex.
            this(null, 0, ByteBuffer.wrap(floorBytes).order(ByteOrder.nativeOrder()), sideVertices);
        }

        private TileBounds(float[] floorVertices, int floorLength, ByteBuffer floorBuffer,
                           float[] sideVertices) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = minX;
            float minZ = minX;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = maxX;
            float maxZ = maxX;

            float lowY = 0F;
            float highY = 0F;
            // Phase 0 reads the floor source and phase 1 the side floats; both widen the same box.
            for (int phase = 0; phase < 2; phase++) {
                boolean bytes = phase == 0 && floorBuffer != null;
                float[] floatSource = phase == 0 ? floorVertices : sideVertices;
                if (!bytes && floatSource == null) continue;
                int limit = bytes ? floorBuffer.limit()
                        : phase == 0 ? floorLength : floatSource.length;
                int stride = bytes ? TextureAssetManager.floorVertexStride : 15;
                for (int i = 0; i < limit; i += stride) {
                    float x = bytes ? floorBuffer.getFloat(i) : floatSource[i];
                    float y = bytes ? floorBuffer.getFloat(i + 4) : floatSource[i + 1];
                    float z = bytes ? floorBuffer.getFloat(i + 8) : floatSource[i + 2];
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                    minZ = Math.min(minZ, z);
                    maxZ = Math.max(maxZ, z);
                }
                // Floor height range is recorded only when floor data exists, otherwise both stay
                // 0.
                if (phase == 0 && limit > 0) {
                    lowY = minY;
                    highY = maxY;
                }
            }
            this.lowY = lowY;
            this.highY = highY;
            // With no data at all the box stays infinite, which is why ChunkBuildResult only
            // builds bounds when it has geometry.
            centerX = ((double) minX + maxX) * 0.5;
            centerY = ((double) minY + maxY) * 0.5;
            centerZ = ((double) minZ + maxZ) * 0.5;
            extentX = ((double) maxX - minX) * 0.5;
            extentY = ((double) maxY - minY) * 0.5;
            extentZ = ((double) maxZ - minZ) * 0.5;
        }

        /** Returns true when the box lies outside the clip range on the x, y or z axis. */
        boolean overlapsFrustum(float[] viewProjection, float originX, float originZ) {
            // Each of the first three rows is tested against the range -1..1 widened by the box
            // radius and a small relative tolerance.
            double cx = centerX + originX;
            double cz = centerZ + originZ;
            for (int plane = 0; plane < 3; plane++) {
                double px = viewProjection[plane];
                double py = viewProjection[plane + 4];
                double pz = viewProjection[plane + 8];
                double pw = viewProjection[plane + 12];
                double centre = px * cx + py * centerY + pz * cz + pw;
                double radius = Math.abs(px) * extentX + Math.abs(py) * extentY
                        + Math.abs(pz) * extentZ;
                double magnitude = Math.abs(px) * (Math.abs(centerX) + Math.abs(originX))
                        + Math.abs(py * centerY)
                        + Math.abs(pz) * (Math.abs(centerZ) + Math.abs(originZ))
                        + Math.abs(pw) + radius;
                // Example: a row value of 1.5 at the centre with radius 0.2 exceeds 1.2 plus
                // tolerance, so true is returned.
                if (Math.abs(centre) > 1.0 + radius + 1e-5 * (1 + magnitude)) return true;
            }
            return false;
        }
    }
}
