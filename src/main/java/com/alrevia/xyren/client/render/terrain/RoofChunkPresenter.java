/*
 * Keeps GPU meshes for 16-tile terrain chunks of each layer around the focus tile. It samples
 * camera and client state once per frame, selects nearby chunk groups, loads missing ones on the
 * model loader pool, uploads the results as retained meshes and later draws them. setFrame must
 * run first each frame: it records the owner thread and a consistent state tuple that
 * scheduleChunks, submitPlane, requestLoads and the render methods rely on. Each request records
 * the camera id, handle and generation, and its result carries the epoch; a result is applied only
 * while all of these still match, so bumpGeneration and clear invalidate work in flight. Keys from
 * packKey tie together the upload cache, the in-flight maps, the snapshot handed to other code,
 * and the busy, cooldown and deferred sets used when asynchronous streaming is on.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.LongMap;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.ClientState;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.scene.Camera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

/**
 * Most state lives in plain collections. Only busyKeys, cooldownUntil and deferredKeys are
 * concurrent sets or maps, and dirty, generation, plane, activeLayer and ownerThread are the
 * volatile fields.
 */
final class RoofChunkPresenter {
    private static final int MAX_CACHE_ENTRIES = 512;
    /**
     * Loader concurrency is availableParallelism minus one, kept within 2..6. For example, a
     * desktop with 8 processors and no Intel renderer gives clamp(10, 4, 12) = 10, then 9, which
     * is clamped to 6.
     */
    private static final int loaderThreads = RoofChunkPresenter.computeLoaderThreads();
    /**
     * Gates the trace lines printed by startLoad, onLoaded and cacheEmptySource. It is on for
     * every non-mobile platform; on mobile it is on only when the system property is set to true.
     */
    private static final boolean TRACE_ENABLED = !RenderSettings.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
    private static final long NO_KEY = Long.MIN_VALUE;
    private static final long EVICT_INTERVAL_MS = 5000L;
    private static final int EVICT_BATCH = 64;
    /**
     * Uploaded meshes by packed chunk key. Together with retiredRequests this map is held near 512
     * entries by evictOverflow and trimmed by evictFar.
     */
    private final HashMap<Long, ChunkEntry> uploadedChunks = new HashMap();
    /**
     * Keys marked for removal by markStaleChunks or evictOverflow. evictFar disposes these
     * whatever their distance, as long as they are not pinned.
     */
    private final HashSet<Long> staleKeys = new HashSet(128);
    /**
     * Keys whose source range produced nothing. retiredRequests keeps the request for each, so
     * isUploaded can treat the chunk as done for that camera id and generation without holding a
     * mesh.
     */
    private final HashSet<Long> retiredKeys = new HashSet(128);
    private final HashMap<Long, ChunkRequest> retiredRequests = new HashMap(128);
    /**
     * Keys submitted to the loader pool and not yet applied or failed. Its size is compared with
     * the loader limit, and its insertion order is the order in which resetForRebind cancels them.
     */
    private final LinkedHashSet<Long> inFlightKeys = new LinkedHashSet();
    /**
     * The exact request submitted for each in-flight key. onLoaded and onLoadFailed compare
     * against it by identity, so a replaced request turns a late callback into a no-op.
     */
    private final HashMap<Long, ChunkRequest> requestedByKey = new HashMap();
    /**
     * The request each in-flight key currently stands for in the snapshot. refreshPresented may
     * map a key to a newer candidate, and onLoaded can upload against that request instead of the
     * one that was built.
     */
    private final HashMap<Long, ChunkRequest> presentedByKey = new HashMap();
    /**
     * Pool stamp used for each in-flight key. Callbacks must present the same stamp, and
     * releaseSnapshotKey and clear cancel pool work through it.
     */
    private final HashMap<Long, Long> submittedStamps = new HashMap();
    /**
     * Chunk requests built by the last scheduleChunks call; activeKeys holds their keys for the
     * pinning check in eviction.
     */
    private final ArrayList<ChunkRequest> activeRequests = new ArrayList(128);
    private final HashSet<Long> activeKeys = new HashSet(128);
    /**
     * Requests offered by submitPlane for loading and drawing. The key set and the map mirror the
     * list, so addCandidate drops any later request with a key already present.
     */
    private final ArrayList<ChunkRequest> candidateRequests = new ArrayList(192);
    private final HashSet<Long> candidateKeys = new HashSet(192);
    private final HashMap<Long, ChunkRequest> candidateByKey = new HashMap(192);
    /**
     * Concurrent state used only with asynchronous streaming. busyKeys marks keys being worked on,
     * cooldownUntil holds the frame at which a key was released, and deferredKeys collects keys
     * that finished or cooled down.
     */
    private final Set<Long> busyKeys = ConcurrentHashMap.newKeySet();
    private final ConcurrentHashMap<Long, Integer> cooldownUntil = new ConcurrentHashMap();
    private final Set<Long> deferredKeys = ConcurrentHashMap.newKeySet();
    /**
     * Tracks the size of busyKeys through markBusy and unmarkBusy. It changes only when the set
     * actually gains or loses a key and never drops below zero.
     */
    private int busyCount;
    private final Matrix4 tmpMatrix = new Matrix4();
    private final TerrainSplat blendUploader = new TerrainSplat();
    /**
     * Set by markDirty, requestRefresh and bumpGeneration; cleared by updateForPlane and clear.
     * While it is set, getSnapshot returns null.
     */
    private volatile boolean dirty;
    /**
     * Counts distinct frames seen by setFrame and stamps ChunkEntry.lastFrame. evictOverflow
     * spares entries touched within the last 90 counts.
     */
    private int frameCounter;
    /**
     * Last frame number passed to setFrame. It starts at Integer.MIN_VALUE so the first call
     * always refreshes.
     */
    private int frame = Integer.MIN_VALUE;
    /**
     * Ids supplied by setIndices. lastIndicesCopy is a clone taken at the same moment, and
     * lastPlane through lastEpoch record the state they belonged to, so PresentSnapshot exposes
     * them only while that state still matches.
     */
    private int[] lastIndices = new int[0];
    /**
     * Request chosen by loadRequest but not yet submitted. The snapshot turns it into pendingKey;
     * startLoad, retireChunk and resetSnapshot clear it.
     */
    private ChunkRequest pendingRequest;
    /**
     * Cached PresentSnapshot, rebuilt lazily while snapshotDirty is set. snapshotReady and
     * snapshotFrame are set by submitPlane and limit how long the snapshot stays valid.
     */
    private PresentSnapshot snapshot;
    private boolean snapshotDirty = true;
    private boolean snapshotReady;
    private int snapshotFrame;
    /**
     * Thread that last called setFrame. getSnapshot and canSchedule refuse to run on any other
     * thread.
     */
    private volatile Thread ownerThread;
    private Camera lastPlane;
    private long lastPlaneId;
    private long lastGeneration;
    private long lastEpoch;
    private int[] lastIndicesCopy = new int[0];
    private int readyCount;
    private boolean floorBlendReady;
    private final UploadStats stats = new UploadStats();
    private long lastEvictMs;
    /**
     * Layer passed to scheduleChunks or submitPlane, and -1 after clear. hasVisibleActive ignores
     * values outside 0..3.
     */
    private volatile int activeLayer = -1;
    /**
     * Bumped only by clear. It is captured into each build result and salts the stamp hash, so
     * results and pending tags from an earlier epoch no longer match.
     */
    private long epoch = 1L;
    /**
     * Bumped by bumpGeneration. Requests, snapshots and uploads record it; a mismatch rejects
     * results or triggers resetForRebind.
     */
    private volatile long generation = 1L;
    /**
     * Camera id and handle the caches were last bound to, with the generation at that time.
     * Long.MIN_VALUE means unbound.
     */
    private long lastBoundId = Long.MIN_VALUE;
    private long lastBoundHandle = Long.MIN_VALUE;
    private long lastPlaneGeneration = Long.MIN_VALUE;
    private int originX;
    private int originY;
    /**
     * Camera and id captured by refreshState. Together with the origin they define what
     * isRequestCurrent and isPlaneValid accept.
     */
    private long planeId = Long.MIN_VALUE;
    private volatile Camera plane;
    /**
     * True when the last refreshState committed a consistent sample. isReady and isActiveLayer
     * depend on it.
     */
    private boolean tupleCurrent;
    /**
     * Camera position, pitch, yaw and zoom as sampled, passed unchanged to
     * buildProjectionWithHeight. viewX and viewY divided by 128 are compared with local tile
     * coordinates in isVisible.
     */
    private int viewX;
    private int viewY;
    private int viewW;
    private int viewH;
    private int viewD;
    private int roofRadius;
    private int activePlane;
    private int playerPlane;
    private int offsetX;
    private int offsetY;
    private int playerX = Integer.MIN_VALUE;
    private int playerY = Integer.MIN_VALUE;
    private int playerZ;
    private int playerTileX = Integer.MIN_VALUE;
    private int playerTileY = Integer.MIN_VALUE;
    /**
     * The cut tile is stored relative to originX and originY. A negative value means no cut, and
     * getCutTileX and getCutTileY then return Integer.MIN_VALUE.
     */
    private int cutTileX;
    private int cutTileY;
    private int cutPlane;
    private boolean roofsOff;
    private boolean roofsOffLive;
    private boolean closeOnly;
    private int lastTraceFlags = Integer.MIN_VALUE;
    private boolean floorCovered;
    private boolean nearCut;

    private static int computeLoaderThreads() {
        return RoofChunkPresenter.clampInt(RoofChunkPresenter.availableParallelism() - 1, 2, 6);
    }

    private static int availableParallelism() {
        int processors = Runtime.getRuntime().availableProcessors();
        // Mobile keeps two processors free and caps the result at 4. For example, 8 processors
        // give clamp(6, 2, 4) = 4, and computeLoaderThreads then yields 3.
        if (RenderSettings.isMobilePlatform()) {
            return RoofChunkPresenter.clampInt(processors - 2, 2, 4);
        }
        RenderSettings settings = RenderSettings.getInstance();
        boolean intelRenderer = settings != null && settings.hasIntelRenderer();
        // Desktop adds two to the processor count unless an Intel renderer was detected, which
        // narrows the range to 2..4. For example, 8 processors with an Intel renderer give 4, and
        // computeLoaderThreads then yields 3.
        return RoofChunkPresenter.clampInt(processors + (intelRenderer ? 0 : 2), intelRenderer ? 2 : 4, intelRenderer ? 4 : 12);
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Logical implication used by ChunkEntry.upload: false only when the premise holds and the
     * conclusion does not.
     */
    static boolean implies(boolean premise, boolean conclusion) {
        return !premise || conclusion;
    }

    int[] getLastIndices() {
        return this.lastIndices;
    }

    /**
     * Returns the union of lastIndices and the ids of every current upload behind the active and
     * candidate requests, in first-seen order.
     */
    int[] collectIndices() {
        int[] result;
        LinkedHashSet<Integer> all = new LinkedHashSet<Integer>();
        for (int index : this.lastIndices) {
            all.add(index);
        }
        Iterator<ChunkRequest> iterator = this.activeRequests.iterator();
        while (iterator.hasNext()) {
            ChunkRequest request = iterator.next();
            this.addRequestIndices(all, request);
        }
        Iterator<ChunkRequest> iterator2 = this.candidateRequests.iterator();
        while (iterator2.hasNext()) {
            ChunkRequest request = iterator2.next();
            this.addRequestIndices(all, request);
        }
        // The set started with lastIndices, so an equal size means nothing new was added when
        // lastIndices holds no repeats. The existing array is then returned as is, without a new
        // copy.
        if (all.size() == this.lastIndices.length) {
            return this.lastIndices;
        }
        result = new int[all.size()];
        int i = 0;
        for (Integer id : all) {
            result[i++] = id != null ? id : 0;
        }
        return result;
    }

    /**
     * Adds an entry's ids only when isUploadCurrent holds. Entries whose atlas mapping changed, or
     * whose bounds no longer overlap the request, contribute nothing.
     */
    private void addRequestIndices(Set<Integer> out, ChunkRequest request) {
        if (out == null || request == null) {
            return;
        }
        ChunkEntry entry = this.uploadedChunks.get(request.key);
        if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request)) {
            return;
        }
        int[] dst = entry.indices;
        for (int index : dst) {
            out.add(index);
        }
    }

    /**
     * Null is stored as an empty array. The clone, together with the camera, id, generation and
     * epoch captured here, lets PresentSnapshot tell whether these ids still belong to the current
     * state.
     */
    void setIndices(int[] values) {
        this.lastIndices = values == null ? new int[]{} : values;
        this.lastIndicesCopy = (int[])this.lastIndices.clone();
        this.lastPlane = this.plane;
        this.lastPlaneId = this.planeId;
        this.lastGeneration = this.generation;
        this.lastEpoch = this.epoch;
        this.snapshotDirty = true;
    }

    /**
     * Only the arrays are reset. The recorded camera, id, generation and epoch stay as they were.
     */
    void clearIndices() {
        this.lastIndices = new int[]{};
        this.lastIndicesCopy = new int[]{};
        this.snapshotDirty = true;
    }

    /**
     * Compares camera identity, id, generation and origin with the state committed by the last
     * refreshState. Null never matches.
     */
    private boolean isRequestCurrent(ChunkRequest request) {
        return request != null && request.plane == this.plane && request.planeId == this.planeId && request.generation == this.generation && request.originX == this.originX && request.originY == this.originY;
    }

    /**
     * Returns the cached snapshot only on the owner thread and only while the scheduled state is
     * fresh. Otherwise it resets the snapshot and returns null.
     */
    PresentSnapshot getSnapshot() {
        if (!this.isOwnerThread()) {
            return null;
        }
        // submitPlane records snapshotFrame. If frame 100 was recorded, frames 100 and 101 give
        // ages 0 and 1 and pass, while frame 102 gives age 2 and resets. A negative age also
        // resets.
        int age = FrameClock.currentFrame() - this.snapshotFrame;
        if (!this.snapshotReady || this.dirty || !this.isReady() || ClientState.isSceneLoading() || age < 0 || age > 1) {
            this.resetSnapshot();
            return null;
        }
        if (this.snapshotDirty) {
            this.snapshot = new PresentSnapshot(this);
            this.snapshotDirty = false;
        }
        PresentSnapshot current = this.snapshot;
        // Even a freshly built snapshot is checked against the live state and the primary atlas,
        // because the atlas or its generation may have changed since the snapshot was captured.
        if (current == null || current.plane != this.plane || current.planeId != this.planeId || current.generation != this.generation || current.epoch != this.epoch || current.originX != this.originX || current.originY != this.originY || current.atlas != TextureAssetManager.primaryAtlas() || current.atlasVersion != current.atlas.getGeneration()) {
            this.resetSnapshot();
            return null;
        }
        return current;
    }

    /**
     * Dropping pendingRequest here means a load that was chosen but not submitted no longer
     * appears as pendingKey.
     */
    private void resetSnapshot() {
        this.snapshotReady = false;
        this.pendingRequest = null;
        this.snapshot = null;
        this.snapshotDirty = true;
    }

    /**
     * Decides whether the snapshot's pending key may be scheduled. It needs a pending key, a
     * running worker pool, floor admission, a scheduling slot and a free loader slot.
     */
    boolean canSchedule(PresentSnapshot snapshot) {
        if (!this.isOwnerThread()) {
            return false;
        }
        ExecutorService executor = SignLink.workerPool;
        if (snapshot.pendingKey == 0L || executor == null || executor.isShutdown() || !TerrainRenderer.canAdmitFloor() || !this.isSchedulingSlot() || this.inFlightKeys.size() >= this.getLoaderLimit()) {
            return false;
        }
        // Without asynchronous streaming the cooldown map is not consulted.
        if (!this.isAsyncEnabled()) {
            return true;
        }
        int frame = FrameClock.currentFrame();
        // Any key still cooling blocks scheduling. A key released at frame 50 blocks frames 50 and
        // 51 and stops blocking at frame 52.
        for (Integer until : this.cooldownUntil.values()) {
            if (until != null && frame <= until + 1) {
                return false;
            }
        }
        return true;
    }

    int getReadyCount() {
        return this.readyCount;
    }

    /**
     * True whenever any chunk mesh is held, or any in-flight request targets a camera whose handle
     * is 0.
     */
    boolean hasPendingUploads() {
        if (!this.uploadedChunks.isEmpty()) {
            return true;
        }
        for (ChunkRequest request : this.requestedByKey.values()) {
            if (request != null && request.planeSub == 0L) {
                return true;
            }
        }
        return false;
    }

    boolean isFloorBlendReady() {
        return this.floorBlendReady;
    }

    int getActiveCount() {
        return this.activeRequests.size();
    }

    int getCandidateCount() {
        return this.candidateRequests.size();
    }

    int getLoaderThreads() {
        return loaderThreads;
    }

    void markDirty() {
        this.dirty = true;
    }

    /**
     * Any request, result or snapshot built before the increment stops matching. The next
     * updateForPlane or scheduleChunks pass then runs resetForRebind.
     */
    synchronized void bumpGeneration() {
        ++this.generation;
        this.dirty = true;
    }

    void requestRefresh() {
        this.dirty = true;
    }

    boolean isDirty() {
        return this.dirty;
    }

    /**
     * Clears dirty and rebinds the caches when the camera id changed (resetForNewPlane) or only
     * the generation moved (resetForRebind). Returns false when the candidate is not the live
     * camera.
     */
    boolean updateForPlane(Camera candidate) {
        if (candidate == null || !this.isPlaneCurrent(candidate)) {
            return false;
        }
        // dirty is cleared before the second check. If the camera or its offsets changed in
        // between, dirty is set again so the refresh is not lost.
        this.dirty = false;
        if (!this.isPlaneCurrent(candidate)) {
            this.dirty = true;
            return false;
        }
        if (candidate.getId() != this.lastBoundId) {
            this.resetForNewPlane(candidate);
        } else if (this.generation != this.lastPlaneGeneration) {
            this.resetForRebind(candidate);
        }
        return true;
    }

    /**
     * Reads base and shift from ClientState, then reads them again within the same expression. Any
     * change between the two reads makes the check fail instead of using mixed values.
     */
    boolean isPlaneCurrent(Camera candidate) {
        if (candidate == null || ClientState.currentCamera != candidate) {
            return false;
        }
        int roofX = ClientState.baseX;
        int roofY = ClientState.baseY;
        int offX = ClientState.shiftX;
        int offY = ClientState.shiftY;
        // With region streaming on, the camera must also have a valid base equal to base minus
        // shift. For example, base 3200 and shift 64 require a camera base of 3136.
        return !(ClientState.currentCamera != candidate || roofX != ClientState.baseX || roofY != ClientState.baseY || offX != ClientState.shiftX || offY != ClientState.shiftY) && (!ClientState.streamingRegions || candidate.isBaseValid() && candidate.getBaseX() == roofX - offX && candidate.getBaseY() == roofY - offY);
    }

    /**
     * Compatible when both id and handle match the bound ones, or when a non-transient camera with
     * handle 0 replaces a binding that had no handle or handle 0.
     */
    boolean isPlaneCompatible(Camera candidate) {
        if (candidate == null) {
            return false;
        }
        if (candidate.getId() == this.lastBoundId && candidate.getHandle() == this.lastBoundHandle) {
            return true;
        }
        if (!candidate.isTransient() && candidate.getHandle() == 0L) {
            return this.lastBoundHandle == Long.MIN_VALUE || this.lastBoundHandle == 0L;
        }
        return false;
    }

    /**
     * Uploaded meshes are kept but marked stale by their distance from the new base. In-flight
     * loads keep running, while candidate, retired, cooldown, deferred and busy state is dropped.
     */
    private void resetForNewPlane(Camera candidate) {
        long nextPlaneId = candidate.getId();
        this.presentedByKey.clear();
        this.markStaleChunks(candidate);
        this.clearCaches();
        this.lastBoundId = nextPlaneId;
        this.lastBoundHandle = candidate.getHandle();
        this.lastPlaneGeneration = this.generation;
        TerrainSplat.invalidateCache();
    }

    /**
     * Cancels every in-flight load through its stamp and empties the requested and presented maps.
     * Results of the old generation would fail the generation check in onLoaded in any case.
     */
    private void resetForRebind(Camera candidate) {
        Iterator<Long> iterator = this.inFlightKeys.iterator();
        while (iterator.hasNext()) {
            this.evictKey(iterator.next());
            iterator.remove();
        }
        this.requestedByKey.clear();
        this.presentedByKey.clear();
        this.clearCaches();
        this.lastBoundId = candidate.getId();
        this.lastBoundHandle = candidate.getHandle();
        this.lastPlaneGeneration = this.generation;
        TerrainSplat.invalidateCache();
    }

    /**
     * Cancels the pool job for the key and releases its busy mark without starting a cooldown.
     */
    private void evictKey(long key) {
        this.releaseSnapshotKey(key);
        this.releaseBusy(key, false);
    }

    /**
     * Also resets the snapshot, through clearCandidates.
     */
    private void clearCaches() {
        this.retiredKeys.clear();
        this.retiredRequests.clear();
        this.clearCandidates();
        this.cooldownUntil.clear();
        this.deferredKeys.clear();
        this.busyKeys.clear();
        this.busyCount = 0;
    }

    /**
     * An entry is kept only when its group center (tileX + 8) lies at least 16 tiles inside every
     * edge of the new camera's layer extent. With base 3200 and maxWidth 104, tileX 3216 gives
     * localX 24, inside 16..87, so it is kept; tileX 3296 gives 104 and is marked stale. Null
     * entries are always marked stale.
     */
    private void markStaleChunks(Camera candidate) {
        int rx = candidate.getBaseX();
        int ry = candidate.getBaseY();
        int maxWidth = TerrainRenderer.maxLayerWidth(candidate);
        int maxDepth = TerrainRenderer.maxLayerDepth(candidate);
        for (Map.Entry<Long, ChunkEntry> entry : this.uploadedChunks.entrySet()) {
            ChunkEntry value = entry.getValue();
            int localX = value == null ? Integer.MIN_VALUE : value.tileX + 8 - rx;
            int localY = value == null ? Integer.MIN_VALUE : value.tileY + 8 - ry;
            boolean safe = value != null && localX >= 16 && localY >= 16 && localX < maxWidth - 16 && localY < maxDepth - 16;
            if (safe) {
                this.staleKeys.remove(entry.getKey());
                continue;
            }
            this.staleKeys.add(entry.getKey());
        }
    }

    /**
     * Runs at most once per frame number. It records the calling thread as owner, advances
     * frameCounter, samples the state tuple and logs any flag change.
     */
    void setFrame(int currentFrame) {
        if (this.frame == currentFrame) {
            return;
        }
        this.ownerThread = Thread.currentThread();
        this.frame = currentFrame;
        ++this.frameCounter;
        this.tupleCurrent = this.refreshState();
        this.logState();
    }

    boolean isOwnerThread() {
        return this.ownerThread == Thread.currentThread();
    }

    Camera getPlane() {
        return this.plane;
    }

    /**
     * True when the pool already has a job for this camera, or any requested or presented chunk
     * targets it.
     */
    boolean hasPlaneGroup(Camera target) {
        if (target == null) {
            return false;
        }
        if (TextureAssetManager.modelLoaderPool.hasJobWithHandle(target)) {
            return true;
        }
        Iterator<ChunkRequest> iterator = this.requestedByKey.values().iterator();
        while (iterator.hasNext()) {
            ChunkRequest request = iterator.next();
            if (request == null || request.plane != target) continue;
            return true;
        }
        iterator = this.presentedByKey.values().iterator();
        while (iterator.hasNext()) {
            ChunkRequest request = iterator.next();
            if (request == null || request.plane != target) continue;
            return true;
        }
        return false;
    }

    int getActivePlane() {
        return this.activePlane;
    }

    int getPlayerPlane() {
        return this.playerPlane;
    }

    int getCutPlane() {
        return this.cutPlane;
    }

    int getOffsetX() {
        return this.offsetX;
    }

    int getOffsetY() {
        return this.offsetY;
    }

    int getPlayerTileX() {
        return this.playerTileX;
    }

    int getPlayerTileY() {
        return this.playerTileY;
    }

    int getPlayerX() {
        return this.playerX;
    }

    int getPlayerY() {
        return this.playerY;
    }

    int getPlayerZ() {
        return this.playerZ;
    }

    int getCutTileX() {
        return this.cutTileX < 0 ? Integer.MIN_VALUE : this.originX + this.cutTileX;
    }

    int getCutTileY() {
        return this.cutTileY < 0 ? Integer.MIN_VALUE : this.originY + this.cutTileY;
    }

    int getViewX() {
        return this.viewX;
    }

    int getViewY() {
        return this.viewY;
    }

    int getViewW() {
        return this.viewW;
    }

    int getViewH() {
        return this.viewH;
    }

    int getViewD() {
        return this.viewD;
    }

    int getRoofRadius() {
        return this.roofRadius;
    }

    int getOriginX() {
        return this.originX;
    }

    int getOriginY() {
        return this.originY;
    }

    /**
     * True only when model equals the frame number recorded by setFrame, the sampled tuple is
     * current and a camera is set.
     */
    boolean isActiveLayer(int model) {
        return RoofChunkPresenter.sameLayerReady(this.frame, model, this.tupleCurrent, this.plane != null);
    }

    static boolean sameLayerReady(int frame, int model, boolean tuple, boolean planeSet) {
        return frame == model && tuple && planeSet;
    }

    float floorAlpha(int model, float tileX, float tileY) {
        return RoofChunkPresenter.computeAlpha(model, tileX, tileY, this.activePlane, this.playerPlane, this.roofsOff, this.roofsOffLive, this.closeOnly, this.cutTileX, this.cutTileY, this.cutPlane);
    }

    /**
     * Returns only 1 or 0. In order: everything is shown when roofsOff is set; with roofsOffLive
     * only layers up to the player's are shown; layers up to activePlane are shown; everything is
     * shown when there is no cut tile; otherwise layers are hidden, unless closeOnly limits hiding
     * to the cut radius.
     */
    private static float computeAlpha(int model, float tileX, float tileY, int activePlane, int playerPlane, boolean roofsOff, boolean roofsOffLive, boolean closeOnly, int cutTileX, int cutTileY, int cutPlane) {
        if (roofsOff) {
            return 1.0f;
        }
        if (roofsOffLive) {
            return model <= playerPlane ? 1.0f : 0.0f;
        }
        if (model <= activePlane) {
            return 1.0f;
        }
        if (cutTileX < 0 || cutTileY < 0) {
            return 1.0f;
        }
        if (!closeOnly) {
            return 0.0f;
        }
        // The radius grows slowly with cutPlane. cutPlane 1000 gives round(24 + 2) = 26, so a tile
        // 10 and 20 away gives 500 < 676 and alpha 0.
        int radius = Math.round(24.0f + (float)cutPlane * 0.002f);
        float dx = tileX - (float)cutTileX;
        float dy = tileY - (float)cutTileY;
        return dx * dx + dy * dy < (float)(radius * radius) ? 0.0f : 1.0f;
    }

    /**
     * Adds two overrides ahead of computeAlpha: a covered floor hides every layer other than the
     * player's, and a near cut hides every layer above the player's. roofsOff is passed as false
     * because it was already handled.
     */
    static boolean shouldHide(int model, float tileX, float tileY, int activePlane, int playerPlane, boolean roofsOff, boolean roofsOffLive, boolean closeOnly, boolean floorCovered, boolean closePlane, int cutTileX, int cutTileY, int cutPlane) {
        if (roofsOff) {
            return false;
        }
        if (floorCovered && model != playerPlane) {
            return true;
        }
        if (closePlane && model > playerPlane) {
            return true;
        }
        return RoofChunkPresenter.computeAlpha(model, tileX, tileY, activePlane, playerPlane, false, roofsOffLive, closeOnly, cutTileX, cutTileY, cutPlane) <= 0.001f;
    }

    private boolean isFadedAt(int layer, float tileX, float tileY) {
        return RoofChunkPresenter.shouldHide(layer, tileX, tileY, this.activePlane, this.playerPlane, this.roofsOff, this.roofsOffLive, this.closeOnly, this.floorCovered, this.nearCut, this.cutTileX, this.cutTileY, this.cutPlane);
    }

    boolean isReady() {
        return this.tupleCurrent && this.isPlaneValid(this.plane);
    }

    /**
     * Delegates to buildProjectionWithHeight with the sampled view values and returns its result.
     * It is false without a matrix or a camera.
     */
    boolean matchesView(Matrix4 m) {
        return m != null && this.plane != null && TerrainRenderer.buildProjectionWithHeight(m, this.viewX, this.viewW, this.viewY, this.viewH, this.viewD, this.roofRadius);
    }

    /**
     * Samples every input into locals, then checks that nothing changed before committing. Up to
     * three attempts are made; false is returned when all three saw a change or found no camera.
     */
    private boolean refreshState() {
        for (int attempt = 0; attempt < 3; ++attempt) {
            Camera livePlane = ClientState.currentCamera;
            int roofX = ClientState.baseX;
            int roofY = ClientState.baseY;
            int shiftX = ClientState.shiftX;
            int shiftY = ClientState.shiftY;
            int viewX = Camera.posX;
            int viewY = Camera.posY;
            int viewW = Camera.posZ;
            int viewH = Camera.pitch;
            int viewD = Camera.yaw;
            int roofRadius = Camera.zoom;
            int activePlane = Camera.getActivePlane();
            int playerPlane = ClientState.playerPlane;
            int focusX = Camera.getFocusTileX();
            int focusY = Camera.getFocusTileY();
            Player player = ClientState.localPlayer;
            int playerX = player == null ? Integer.MIN_VALUE : player.x;
            int playerY = player == null ? Integer.MIN_VALUE : player.y;
            // Without a local player, playerZ falls back to the sampled camera Z.
            int playerZ = player == null ? viewW : player.zPos;
            // The tile comes from (x - 6) >> 7; for example, x = 1000 gives 994 >> 7 = 7. The
            // arithmetic shift rounds toward negative infinity.
            int playerTileX = player == null ? Integer.MIN_VALUE : playerX - 6 >> 7;
            int playerTileY = player == null ? Integer.MIN_VALUE : playerY - 6 >> 7;
            int cutTileX = ClientState.roofCutTileX;
            int cutTileY = ClientState.roofCutTileY;
            int cutRange = ClientState.roofCutRadius;
            int fallbackCutRange = ClientState.defaultRoofCutRadius;
            boolean roofsOff = ClientState.showAllRoofs;
            boolean roofsOffLive = ClientState.hideRoofs;
            boolean closeOnly = ClientState.hideNearRoofsOnly;
            int localX = roofX - shiftX;
            int localY = roofY - shiftY;
            // The coverage probe uses the player's tile when there is a player and the camera
            // focus tile otherwise, each converted by adding the local origin.
            int sampleX = playerTileX == Integer.MIN_VALUE ? localX + focusX : localX + playerTileX;
            int sampleY = playerTileY == Integer.MIN_VALUE ? localY + focusY : localY + playerTileY;
            boolean floorCovered = ClientState.isTileCovered(sampleX, sampleY);
            boolean nearCut = !floorCovered && ClientState.isTileNearCut(sampleX, sampleY);
            // Retry when the live state changed while it was being sampled.
            if (livePlane == null || ClientState.currentCamera != livePlane || roofX != ClientState.baseX || roofY != ClientState.baseY || shiftX != ClientState.shiftX || shiftY != ClientState.shiftY || viewX != Camera.posX || viewY != Camera.posY || viewW != Camera.posZ || viewH != Camera.pitch || viewD != Camera.yaw || roofRadius != Camera.zoom || activePlane != Camera.getActivePlane() || playerPlane != ClientState.playerPlane || focusX != Camera.getFocusTileX() || focusY != Camera.getFocusTileY() || player != ClientState.localPlayer || player != null && (playerX != player.x || playerY != player.y || playerZ != player.zPos) || cutTileX != ClientState.roofCutTileX || cutTileY != ClientState.roofCutTileY || cutRange != ClientState.roofCutRadius || fallbackCutRange != ClientState.defaultRoofCutRadius || roofsOff != ClientState.showAllRoofs || roofsOffLive != ClientState.hideRoofs || closeOnly != ClientState.hideNearRoofsOnly) continue;
            // A streamed camera whose base disagrees with base minus shift is not retried. The
            // previously committed tuple stays in place and false is returned.
            if (ClientState.streamingRegions && (!livePlane.isBaseValid() || livePlane.getBaseX() != localX || livePlane.getBaseY() != localY)) {
                return false;
            }
            this.plane = livePlane;
            this.planeId = livePlane.getId();
            this.originX = localX;
            this.originY = localY;
            this.viewX = viewX;
            this.viewY = viewY;
            this.viewW = viewW;
            this.viewH = viewH;
            this.viewD = viewD;
            this.roofRadius = roofRadius;
            this.activePlane = TerrainRenderer.clampPlane(activePlane);
            this.playerPlane = TerrainRenderer.clampPlane(playerPlane);
            this.offsetX = focusX;
            this.offsetY = focusY;
            this.playerX = playerX;
            this.playerY = playerY;
            this.playerZ = playerZ;
            // Player tiles are stored in absolute coordinates, while offsetX and offsetY keep the
            // focus tile relative to the origin.
            this.playerTileX = playerTileX == Integer.MIN_VALUE ? Integer.MIN_VALUE : localX + playerTileX;
            this.playerTileY = playerTileY == Integer.MIN_VALUE ? Integer.MIN_VALUE : localY + playerTileY;
            this.cutTileX = cutTileX;
            this.cutTileY = cutTileY;
            // cutPlane falls back to the default radius when the live one is zero or negative.
            this.cutPlane = cutRange > 0 ? cutRange : fallbackCutRange;
            this.roofsOff = roofsOff;
            this.roofsOffLive = roofsOffLive;
            this.closeOnly = closeOnly;
            this.floorCovered = floorCovered;
            this.nearCut = nearCut;
            return true;
        }
        return false;
    }

    /**
     * Packs four booleans into the bits 1, 2, 4 and 8 and prints only when the packed value
     * differs from the last one printed.
     */
    private void logState() {
        int flags = (this.roofsOffLive ? 1 : 0) | (this.closeOnly ? 2 : 0) | (this.roofsOff ? 4 : 0) | (this.tupleCurrent ? 8 : 0);
        if (flags == this.lastTraceFlags) {
            return;
        }
        this.lastTraceFlags = flags;
        System.out.println("[RoofPresentation] frame=" + this.frame + " tupleCurrent=" + this.tupleCurrent + " activePlane=" + this.activePlane + " playerPlane=" + this.playerPlane + " roofsOff=" + this.roofsOffLive + " closeOnly=" + this.closeOnly + " cutTile=(" + this.cutTileX + "," + this.cutTileY + ") liveActivePlane=" + Camera.getActivePlane() + " liveRoofsOff=" + ClientState.hideRoofs + " liveCloseOnly=" + ClientState.hideNearRoofsOnly);
    }

    /**
     * Stricter than isPlaneCurrent. The camera must also be the one and the id captured by
     * refreshState, and the captured origin must still equal base minus shift.
     */
    private boolean isPlaneValid(Camera candidate) {
        if (candidate == null || candidate != this.plane || candidate.getId() != this.planeId) {
            return false;
        }
        int roofX = ClientState.baseX;
        int roofY = ClientState.baseY;
        int offX = ClientState.shiftX;
        int offY = ClientState.shiftY;
        return ClientState.currentCamera == candidate && roofX == ClientState.baseX && roofY == ClientState.baseY && offX == ClientState.shiftX && offY == ClientState.shiftY && (!ClientState.streamingRegions || candidate.isBaseValid() && candidate.getBaseX() == roofX - offX && candidate.getBaseY() == roofY - offY) && this.originX == roofX - offX && this.originY == roofY - offY;
    }

    // Handle in the upper 32 bits, then the layer and the 16-tile group coordinates.
    private static long packKey(long handle, int layer, int tileX, int tileY) {
        // Groups are floorDiv by 16 and masked to 12 bits, so negative coordinates wrap. tileX
        // 3200 gives group 200, and tileY -20 gives -2, which masks to 4094. With handle 5 and
        // layer 1 the key is 5<<32 | 1<<24 | 200<<12 | 4094. All tiles of one 16-tile group share
        // a key.
        long groupX = Math.floorDiv(tileX, 16) & 0xFFFL;
        long groupY = Math.floorDiv(tileY, 16) & 0xFFFL;
        return (handle & 0xFFFFFFFFL) << 32 | ((layer & 0xFFL) << 24 | groupX << 12 | groupY);
    }

    /**
     * Mixes key xor salt, then planeId, then generation, multiplying by the same large odd
     * constant after each step; a null request hashes as all-zero fields. loadRequest and
     * PresentSnapshot both salt it with the epoch, so they derive the same pool tag.
     */
    private static long hashRequest(ChunkRequest request, long salt) {
        long hash = ((request == null ? 0L : request.key) ^ salt) * 1099511628211L;
        hash = (hash ^ (request == null ? 0L : request.planeId)) * 1099511628211L;
        hash = (hash ^ (request == null ? 0L : request.generation)) * 1099511628211L;
        return hash;
    }

    /**
     * Like newRequest, but derives the order value from the squared distance between the group
     * center (tile + 8) and the focus tile. Used by findEmptyReplacement.
     */
    private ChunkRequest buildRequest(Camera targetPlane, int layer, int tileX, int tileY, int maxWidth, int maxDepth, int focusX, int focusY, long generation) {
        if (targetPlane == null) {
            return null;
        }
        int chunkOriginX = tileX - targetPlane.getBaseX();
        int chunkOriginY = tileY - targetPlane.getBaseY();
        int minX = Math.max(0, chunkOriginX);
        int minY = Math.max(0, chunkOriginY);
        int maxX = Math.min(maxWidth, chunkOriginX + 16);
        int maxY = Math.min(maxDepth, chunkOriginY + 16);
        if (maxX <= minX || maxY <= minY) {
            return null;
        }
        int dx = tileX + 8 - focusX;
        int dy = tileY + 8 - focusY;
        return this.newRequest(targetPlane, layer, tileX, tileY, maxWidth, maxDepth, generation, dx * dx + dy * dy, false);
    }

    /**
     * Clips the 16-tile group to the camera's layer extent in local coordinates and returns null
     * when no part of the group lies inside. For example, base 3200, maxWidth 104 and tileX 3296
     * give chunk origin 96, so minX is 96 and maxX is min(104, 112) = 104.
     */
    private ChunkRequest newRequest(Camera targetPlane, int layer, int tileX, int tileY, int maxWidth, int maxDepth, long generation, int dist, boolean fadeZone) {
        if (targetPlane == null) {
            return null;
        }
        int chunkOriginX = tileX - targetPlane.getBaseX();
        int chunkOriginY = tileY - targetPlane.getBaseY();
        int minX = Math.max(0, chunkOriginX);
        int minY = Math.max(0, chunkOriginY);
        int maxX = Math.min(maxWidth, chunkOriginX + 16);
        int maxY = Math.min(maxDepth, chunkOriginY + 16);
        if (maxX <= minX || maxY <= minY) {
            return null;
        }
        long key = RoofChunkPresenter.packKey(targetPlane.getHandle(), layer, tileX, tileY);
        // The order value is stored as cutLevel and fadeZone as hidden. The request keeps whatever
        // reference getHeightmap returns when it is built.
        return new ChunkRequest(key, targetPlane, layer, tileX, tileY, minX, maxX, minY, maxY, dist, fadeZone, generation, targetPlane.getHeightmap());
    }

    /**
     * Sorts tiles by order, then layer, x and y. Groups are therefore created nearest first, and
     * each group's representative is the first, lowest-order tile that reached it.
     */
    static LinkedHashMap<Long, TileGroup> groupTiles(long handle, ArrayList<TileSortKey> tiles) {
        tiles.sort(null);
        LinkedHashMap<Long, TileGroup> groups = new LinkedHashMap<Long, TileGroup>(192);
        LongMap<Boolean> seen = new LongMap<Boolean>(192);
        for (int i = 0; i < tiles.size(); ++i) {
            TileSortKey cell = tiles.get(i);
            // Snapping adds 4 before dividing, so a tile at 8 goes to group 0 and a tile at 12
            // goes to group 16.
            int snapX = Math.floorDiv(cell.tileX + 4, 16) * 16;
            int snapY = Math.floorDiv(cell.tileY + 4, 16) * 16;
            long key = RoofChunkPresenter.packKey(handle, cell.layer, snapX, snapY);
            if (seen.put(key, Boolean.TRUE) == null) {
                groups.put(key, new TileGroup(key, snapX, snapY, cell));
            }
            // Also cover the neighbouring groups a half chunk away.
            for (int dx = -1; dx <= 1; ++dx) {
                // snapX is already a multiple of 16, so the -8 offset reaches the previous group
                // while 0 and +8 stay in the same one; snapX 16 gives nearX 0, 16, 16. Each tile
                // therefore adds its own group and up to three neighbours on the lower sides.
                int nearX = Math.floorDiv(snapX + dx * 8, 16) * 16;
                for (int dy = -1; dy <= 1; ++dy) {
                    int nearY = Math.floorDiv(snapY + dy * 8, 16) * 16;
                    long splatKey = RoofChunkPresenter.packKey(handle, cell.layer, nearX, nearY);
                    if (seen.put(splatKey, Boolean.TRUE) != null) continue;
                    groups.put(splatKey, new TileGroup(splatKey, nearX, nearY, cell));
                }
            }
        }
        return groups;
    }

    /**
     * candidateKeys rejects a second request with the same key, so the first one is kept.
     */
    private void addCandidate(ChunkRequest request) {
        if (request != null && this.candidateKeys.add(request.key)) {
            this.candidateRequests.add(request);
            this.candidateByKey.put(request.key, request);
        }
    }

    /**
     * Builds the active request list for layers minModel..maxModel inside bounds, binds the caches
     * to nextPlane if needed, then hands over to submitPlane. It returns false and clears
     * candidates when the camera is not the sampled one, not ready, a scene is loading, or the
     * state moved during the build.
     */
    boolean scheduleChunks(Camera nextPlane, int minModel, int maxModel, int activeModel, TerrainRenderer.TileBounds bounds) {
        if (nextPlane == null || nextPlane != this.plane || !this.isReady() || ClientState.isSceneLoading()) {
            this.clearCandidates();
            return false;
        }
        ArrayList<TileSortKey> tiles = new ArrayList<TileSortKey>(256);
        long generation = this.generation;
        // Empty bounds clear the active and candidate lists but still count as success.
        if (bounds.maxX <= bounds.minX || bounds.maxY <= bounds.minY) {
            this.activeRequests.clear();
            this.activeKeys.clear();
            this.clearCandidates();
            return true;
        }
        int rx = this.offsetX;
        int ry = this.offsetY;
        int baseX = nextPlane.getBaseX();
        int baseY = nextPlane.getBaseY();
        int targetX = baseX + rx;
        int targetY = baseY + ry;
        int maxWidth = TerrainRenderer.maxLayerWidth(nextPlane);
        int maxDepth = TerrainRenderer.maxLayerDepth(nextPlane);
        // The tile scan steps 8 tiles at a time from a start aligned down to a multiple of 8. The
        // far edge is clipped to the layer extent.
        int minX = Math.floorDiv(baseX + bounds.minX, 8) * 8;
        int minY = Math.floorDiv(baseY + bounds.minY, 8) * 8;
        int maxX = baseX + Math.min(bounds.maxX, maxWidth);
        int maxY = baseY + Math.min(bounds.maxY, maxDepth);
        // The reach is half the zoom plus 16 tiles. Zoom 400 gives 200 + 4 + 12 = 216, so cells
        // whose squared distance exceeds 46656 are skipped.
        float roofReach = (float)this.roofRadius * 0.5f;
        float fadeOutset = 4.0f;
        float fadeDist = 12.0f;
        float radius = roofReach + fadeOutset + fadeDist;
        float radius2 = radius * radius;
        for (int layer = minModel; layer <= maxModel; ++layer) {
            for (int tileX = minX; tileX < maxX; tileX += 8) {
                for (int tileY = minY; tileY < maxY; tileY += 8) {
                    int dx = tileX + 4 - targetX;
                    int dy = tileY + 4 - targetY;
                    int dist = dx * dx + dy * dy;
                    // Distance is measured from each 8-tile cell center (+4) to the focus tile.
                    if ((float)dist > radius2) continue;
                    float samplePlaneX = tileX - this.originX + 4.0f;
                    float samplePlaneY = tileY - this.originY + 4.0f;
                    // The hide decision is sampled at the cell center in local coordinates and
                    // becomes the request's hidden flag.
                    tiles.add(new TileSortKey(layer, tileX, tileY, dist, this.isFadedAt(layer, samplePlaneX, samplePlaneY)));
                }
            }
        }
        LinkedHashMap<Long, TileGroup> grouped = RoofChunkPresenter.groupTiles(nextPlane.getHandle(), tiles);
        ArrayList<ChunkRequest> built = new ArrayList<ChunkRequest>(grouped.size());
        HashSet<Long> builtKeys = new HashSet<Long>(grouped.size());
        for (TileGroup group : grouped.values()) {
            TileSortKey representative = group.tile;
            ChunkRequest request = this.newRequest(nextPlane, representative.layer, group.originX, group.originY, maxWidth, maxDepth, generation, representative.order, representative.flag);
            if (request == null) continue;
            built.add(request);
            builtKeys.add(request.key);
        }
        // The camera or generation may have changed while the groups were built; the built list is
        // then discarded.
        if (!this.isPlaneValid(nextPlane) || generation != this.generation) {
            this.clearCandidates();
            return false;
        }
        // A new camera id is bound through resetForNewPlane when it is compatible. An incompatible
        // camera is bound only while no mesh, retired record or in-flight load exists; otherwise
        // the presenter marks itself dirty and returns false so the caches can drain first.
        if (nextPlane.getId() != this.lastBoundId) {
            if (this.isPlaneCompatible(nextPlane)) {
                this.resetForNewPlane(nextPlane);
            } else {
                if (!this.uploadedChunks.isEmpty() || !this.retiredRequests.isEmpty() || !this.inFlightKeys.isEmpty()) {
                    this.markDirty();
                    this.clearCandidates();
                    return false;
                }
                this.lastBoundId = nextPlane.getId();
                this.lastBoundHandle = nextPlane.getHandle();
                this.lastPlaneGeneration = this.generation;
                TerrainSplat.invalidateCache();
            }
        } else if (this.generation != this.lastPlaneGeneration) {
            this.resetForRebind(nextPlane);
        }
        this.activeRequests.clear();
        this.activeRequests.addAll(built);
        this.activeKeys.clear();
        this.activeKeys.addAll(builtKeys);
        this.activeLayer = activeModel;
        return this.submitPlane(nextPlane, activeModel);
    }

    /**
     * Copies active requests into candidates, rebuilds the presented map, marks the snapshot ready
     * for this frame and collects deferred keys. The generation is compared before and after the
     * copy, so a bumpGeneration in between makes it return false.
     */
    boolean submitPlane(Camera nextPlane, int activeModel) {
        this.clearCandidates();
        if (nextPlane == null || nextPlane != this.plane || !this.isReady() || ClientState.isSceneLoading()) {
            return false;
        }
        this.activeLayer = activeModel;
        long generation = this.generation;
        boolean tileSelection = this.useTileLayer();
        // useTileLayer returns false, so every active request becomes a candidate.
        for (ChunkRequest source : this.activeRequests) {
            if (tileSelection && source.layer != activeModel) continue;
            this.addCandidate(source);
        }
        if (generation != this.generation) {
            this.clearCandidates();
            return false;
        }
        this.refreshPresented();
        this.snapshotReady = true;
        this.snapshotFrame = FrameClock.currentFrame();
        this.collectDeferred();
        return true;
    }

    private void clearCandidates() {
        this.resetSnapshot();
        this.candidateRequests.clear();
        this.candidateKeys.clear();
        this.candidateByKey.clear();
    }

    /**
     * Each in-flight key stays presented when its submitted and candidate requests share the key
     * with handle 0 on both, or share camera id and generation; the presented value then becomes
     * the candidate request. Other keys lose their busy mark but remain in flight.
     */
    private void refreshPresented() {
        this.snapshotDirty = true;
        this.presentedByKey.clear();
        for (Long key : this.inFlightKeys) {
            ChunkRequest requested = this.requestedByKey.get(key);
            ChunkRequest candidate = this.candidateByKey.get(key);
            boolean keepKey = requested != null && candidate != null && requested.key == candidate.key && requested.planeSub == 0L && candidate.planeSub == 0L;
            boolean keepRequest = requested != null && candidate != null && requested.planeId == candidate.planeId && requested.generation == candidate.generation;
            if (!keepKey && !keepRequest) {
                this.unmarkBusy(key);
                continue;
            }
            this.presentedByKey.put(key, candidate);
            if (!this.isAsyncEnabled()) continue;
            this.markBusy(key);
        }
    }

    // Candidates are not filtered by the active layer.
    private boolean useTileLayer() {
        return false;
    }

    /**
     * True when asynchronous streaming is on and some active request on the layer has no matching
     * upload.
     */
    private boolean hasActiveLayer(int layer) {
        if (!this.isAsyncEnabled()) {
            return false;
        }
        for (ChunkRequest request : this.activeRequests) {
            if (request == null || request.layer != layer || this.isUploaded(request)) continue;
            return true;
        }
        return false;
    }

    /**
     * Marks candidates that are uploaded and idle (not busy, not cooling, not in flight) as
     * deferred. Runs only with asynchronous streaming.
     */
    private void collectDeferred() {
        if (!this.isAsyncEnabled()) {
            return;
        }
        for (ChunkRequest request : this.candidateRequests) {
            if (request == null || this.busyKeys.contains(request.key) || this.cooldownUntil.containsKey(request.key) || !this.isUploaded(request) || this.inFlightKeys.contains(request.key)) continue;
            this.deferredKeys.add(request.key);
        }
    }

    /**
     * Returns dst unchanged when there are no candidates. Otherwise it returns a new box spanning
     * every candidate's local min and max, not dst.
     */
    TerrainRenderer.TileBounds getBounds(TerrainRenderer.TileBounds dst) {
        if (this.candidateRequests.isEmpty()) {
            return dst;
        }
        int minX = Integer.MAX_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxY = Integer.MIN_VALUE;
        for (ChunkRequest request : this.candidateRequests) {
            minX = Math.min(minX, request.minX);
            minY = Math.min(minY, request.minY);
            maxX = Math.max(maxX, request.maxX);
            maxY = Math.max(maxY, request.maxY);
        }
        return new TerrainRenderer.TileBounds(minX, maxX, minY, maxY);
    }

    /**
     * Counts candidates that are neither uploaded nor in flight.
     */
    int countPending() {
        int count = 0;
        for (ChunkRequest request : this.candidateRequests) {
            if (this.isUploaded(request) || this.inFlightKeys.contains(request.key)) continue;
            ++count;
        }
        return count;
    }

    /**
     * Counts candidates that are in flight and not yet uploaded.
     */
    int countLoaded() {
        int count = 0;
        for (ChunkRequest request : this.candidateRequests) {
            if (this.isUploaded(request) || !this.inFlightKeys.contains(request.key)) continue;
            ++count;
        }
        return count;
    }

    /**
     * With asynchronous streaming, true while a scene loads or any key is busy; otherwise true
     * only when no active request on activeLayer has an upload. Always false without asynchronous
     * streaming.
     */
    boolean isPresentable() {
        if (!this.isAsyncEnabled()) {
            return false;
        }
        if (ClientState.isSceneLoading()) {
            return true;
        }
        if (this.busyCount > 0) {
            return true;
        }
        return !this.hasVisibleActive();
    }

    private boolean hasVisibleActive() {
        int layer = this.activeLayer;
        if (layer < 0 || layer > 3) {
            return false;
        }
        for (int i = 0; i < this.activeRequests.size(); ++i) {
            ChunkRequest request = this.activeRequests.get(i);
            if (request == null || request.layer != layer || !this.isUploaded(request)) continue;
            return true;
        }
        return false;
    }

    private boolean isAsyncEnabled() {
        return RenderSettings.isMobilePlatform() && ClientState.streamingRegions && ClientState.isStreamingActive();
    }

    /**
     * Returns true while at least one cooldown is still inside its frame window, which makes
     * requestLoads skip the frame. Expired entries move into deferredKeys.
     */
    private boolean expireCooldowns() {
        if (!this.isAsyncEnabled() || this.cooldownUntil.isEmpty()) {
            return false;
        }
        boolean pending = false;
        int now = FrameClock.currentFrame();
        for (Map.Entry<Long, Integer> entry : this.cooldownUntil.entrySet()) {
            Long key = entry.getKey();
            Integer until = entry.getValue();
            if (key == null) continue;
            if (until != null && now <= until + 1) {
                pending = true;
                continue;
            }
            this.releaseCooldown(key, until);
        }
        return pending;
    }

    private void releaseCooldown(long key, Integer deadline) {
        this.deferredKeys.add(key);
        if (deadline == null) {
            this.cooldownUntil.remove(key);
        } else {
            // The conditional remove deletes the entry only if it still holds the deadline that
            // was read, so a newer cooldown written meanwhile survives.
            this.cooldownUntil.remove(key, deadline);
        }
    }

    /**
     * On mobile, scheduling happens only on even frame numbers.
     */
    private boolean isSchedulingSlot() {
        if (!RenderSettings.isMobilePlatform()) {
            return true;
        }
        return (FrameClock.currentFrame() & 1) == 0;
    }

    boolean alwaysVisible(int model, int relX, int relY, boolean fadeZone) {
        return true;
    }

    /**
     * Maps a local tile to the key of its 16-tile group on the current camera. It returns
     * Long.MIN_VALUE when the tile lies outside the layer extent or no camera is set.
     */
    private long keyFor(int model, int relX, int relY) {
        if (relX < 0 || relY < 0) {
            return Long.MIN_VALUE;
        }
        Camera current = this.plane;
        if (current == null) {
            return Long.MIN_VALUE;
        }
        int maxWidth = TerrainRenderer.maxLayerWidth(current);
        int maxDepth = TerrainRenderer.maxLayerDepth(current);
        if (maxWidth <= 0 || maxDepth <= 0 || relX >= maxWidth || relY >= maxDepth) {
            return Long.MIN_VALUE;
        }
        int tileX = current.getBaseX() + relX;
        int tileY = current.getBaseY() + relY;
        int rx = Math.floorDiv(tileX, 16) * 16;
        int ry = Math.floorDiv(tileY, 16) * 16;
        int layer = RoofChunkPresenter.clampLayer(model);
        if (this.useTileLayer() && this.activeLayer >= 0 && this.activeLayer <= 3) {
            layer = this.activeLayer;
        }
        return RoofChunkPresenter.packKey(current.getHandle(), layer, rx, ry);
    }

    /**
     * An out-of-range model falls back to the player plane, and then to the camera's active plane.
     * The result is clamped to 0..3, so a remaining -1 becomes 0.
     */
    private static int clampLayer(int model) {
        int layer = model;
        if (layer < 0 || layer > 3) {
            layer = ClientState.playerPlane;
        }
        if (layer < 0 || layer > 3) {
            layer = Camera.getActivePlane();
        }
        return RoofChunkPresenter.clampInt(layer, 0, 3);
    }

    /**
     * Walks the candidates in order and starts loads until the in-flight count reaches the loader
     * limit. Nothing starts during a texture eviction, while not ready, while cooldowns remain, or
     * on an odd mobile frame.
     */
    void requestLoads(String caller) {
        if (TextureAssetManager.isEvictionPending()) {
            return;
        }
        if (!this.isReady() || ClientState.isSceneLoading()) {
            return;
        }
        if (this.expireCooldowns()) {
            return;
        }
        if (!this.isSchedulingSlot()) {
            return;
        }
        int limit = this.getLoaderLimit();
        for (ChunkRequest candidate : this.candidateRequests) {
            if (this.inFlightKeys.size() >= limit) {
                return;
            }
            if (this.isUploaded(candidate) || this.inFlightKeys.contains(candidate.key)) continue;
            this.loadRequest(candidate, caller);
        }
    }

    /**
     * On mobile the limit is also bounded by the pool's worker count, but it is never below 1.
     */
    private int getLoaderLimit() {
        if (!RenderSettings.isMobilePlatform()) {
            return loaderThreads;
        }
        return Math.max(1, Math.min(loaderThreads, TextureAssetManager.modelLoaderPool.workerCount()));
    }

    private void loadRequest(ChunkRequest request, String caller) {
        if (TextureAssetManager.isEvictionPending()) {
            return;
        }
        if (!this.isReady() || ClientState.isSceneLoading()) {
            return;
        }
        // A request already in flight for the key is reused when both requests have handle 0, or
        // they share camera id and generation: it is re-presented as the new request and no second
        // job starts. Any other in-flight request for the key is cancelled and forgotten.
        ChunkRequest active = this.requestedByKey.get(request.key);
        if (active != null) {
            boolean foreign = active.planeSub == 0L && request.planeSub == 0L;
            if (foreign || active.planeId == request.planeId && active.generation == request.generation) {
                this.presentedByKey.put(request.key, request);
                this.snapshotDirty = true;
                if (this.isAsyncEnabled()) {
                    this.markBusy(request.key);
                }
                return;
            }
            this.inFlightKeys.remove(request.key);
            this.evictKey(request.key);
            this.requestedByKey.remove(request.key);
            this.presentedByKey.remove(request.key);
        }
        if (this.isUploaded(request) || this.inFlightKeys.contains(request.key)) {
            return;
        }
        // Ranges with nothing to build are recorded as retired without a pool job.
        if (this.cacheEmptySource(request)) {
            return;
        }
        if (this.isAsyncEnabled()) {
            this.deferredKeys.remove(request.key);
        }
        // This cap uses loaderThreads directly, not getLoaderLimit.
        if (this.inFlightKeys.size() >= loaderThreads) {
            return;
        }
        // The pool tag is the request hash salted with the epoch, the same value PresentSnapshot
        // computes for pendingKey.
        long stamp = TextureAssetManager.modelLoaderPool.tagAtlasKey(RoofChunkPresenter.hashRequest(request, this.epoch));
        ChunkRequest previousPending = this.pendingRequest;
        // pendingRequest is set before the reservation, so the snapshot can expose the key while
        // the reservation is attempted.
        this.pendingRequest = request;
        this.snapshotDirty = true;
        TerrainAtlas atlas = TextureAssetManager.primaryAtlas();
        // When the reservation fails and the pool already has this tag pending, the previous
        // pending request is restored. Otherwise this request stays pending.
        if (!TextureAssetManager.modelLoaderPool.reserveAtlasKey(stamp, atlas, atlas.getGeneration())) {
            if (TextureAssetManager.modelLoaderPool.isKeyPending(stamp)) {
                this.pendingRequest = previousPending;
                this.snapshotDirty = true;
            }
            return;
        }
        // A failure while starting cancels the reserved tag before the error propagates.
        try {
            this.startLoad(request, caller, stamp);
        }
        catch (RuntimeException | Error error) {
            TextureAssetManager.modelLoaderPool.cancelKey(stamp);
            throw error;
        }
    }

    /**
     * Collects texture ids and their atlas layer indices on the calling thread, records the
     * request in every in-flight map, then submits a pool task. The task's load step builds
     * vertices and splat data; its deliver step hands the result to onLoaded, and discards go to
     * onLoadFailed.
     */
    private void startLoad(ChunkRequest request, String caller, long stamp) {
        TerrainAtlas atlas = TextureAssetManager.primaryAtlas();
        TerrainSplat.RenderOptions options = new TerrainSplat.RenderOptions();
        int[] textureIds = TerrainMeshBuilder.collectTextureIdsInRange(request.plane, request.layer, request.layer, request.minX, request.maxX, request.minY, request.maxY, options);
        if (textureIds.length > 0) {
            TextureAssetManager.isPrimaryResident(textureIds);
        }
        long atlasGeneration = atlas.getGeneration();
        int[] indices = RoofChunkPresenter.mapAtlasIds(textureIds);
        int tileCount = textureIds.length;
        long startedAt = System.nanoTime();
        // The epoch captured here travels in the result and must still equal epoch when onLoaded
        // runs.
        long capturedEpoch = this.epoch;
        // The bookkeeping is written before submit, so a callback that arrives at once finds the
        // stamp and the request it expects.
        this.inFlightKeys.add(request.key);
        this.requestedByKey.put(request.key, request);
        this.presentedByKey.put(request.key, request);
        this.submittedStamps.put(request.key, stamp);
        this.pendingRequest = null;
        this.snapshotDirty = true;
        if (this.isAsyncEnabled()) {
            this.markBusy(request.key);
        }
        try {
            TextureAssetManager.modelLoaderPool.submit(stamp, new TextureAssetManager.ModelLoaderPool.LoadTask(request.plane, request.planeId, "FLOOR_AREA"){

                protected ChunkBuildResult buildFloorResult() {
                    int atlasRevision = atlas.getRevision();
                    // Cancellation is read from the worker thread's interrupt flag. The mesh
                    // builder receives the check, and a cancelled build returns a result flagged
                    // cancelled with no splat data.
                    BooleanSupplier cancelled = () -> Thread.currentThread().isInterrupted();
                    long buildStart = System.nanoTime();
                    long queuedNs = buildStart - startedAt;
                    float[] vertices = TerrainMeshBuilder.buildVertices(request.plane, request.layer, request.layer, atlas, request.minX, request.maxX, request.minY, request.maxY, cancelled, options);
                    long buildNs = System.nanoTime() - buildStart;
                    if (cancelled.getAsBoolean()) {
                        return new ChunkBuildResult(request, capturedEpoch, textureIds, indices, tileCount, caller, startedAt, queuedNs, buildNs, 0L, System.nanoTime(), vertices, null, TerrainSplat.SplatTextureData.EMPTY, true);
                    }
                    float[] blendVertices = null;
                    boolean cancelledAfterBuild = cancelled.getAsBoolean();
                    if (!cancelledAfterBuild) {
                        int blendOriginX = request.tileX - request.originX;
                        int blendOriginY = request.tileY - request.originY;
                        // Vertices are shifted into chunk-local space by the group's offset from
                        // the camera base.
                        RoofChunkPresenter.shiftVertices(vertices, blendOriginX, blendOriginY);
                        if (blendVertices != null) {
                            RoofChunkPresenter.shiftVertices(blendVertices, blendOriginX, blendOriginY);
                        }
                    }
                    TerrainSplat.SplatTextureData blend = TerrainSplat.SplatTextureData.EMPTY;
                    long blendNs = 0L;
                    int vertexCount = vertices == null ? 0 : vertices.length;
                    int blendVertexCount = blendVertices == null ? 0 : blendVertices.length;
                    // Splat data is built only for a build that was not cancelled and produced
                    // vertices, covering the 16-tile square at the group's local offset.
                    if (!cancelledAfterBuild && (vertexCount > 0 || blendVertexCount > 0)) {
                        long blendStart = System.nanoTime();
                        int splatOriginX = request.tileX - request.originX;
                        int splatOriginY = request.tileY - request.originY;
                        blend = TerrainSplat.buildSplatWith(request.plane.planeTiles, request.heightmap, request.layer, atlas, splatOriginX, splatOriginX + 16, splatOriginY, splatOriginY + 16, options);
                        blendNs = System.nanoTime() - blendStart;
                    }
                    long finishedAt = System.nanoTime();
                    // An atlas revision change during the build marks the result as cancelled,
                    // which onLoaded rejects.
                    boolean stale = cancelledAfterBuild || atlasRevision != atlas.getRevision();
                    // Arguments map by position: textureIds fill result.indices, the atlas indices
                    // fill indicesAlt, queuedNs fills waitNs, and the finish time fills queuedNs.
                    return new ChunkBuildResult(request, capturedEpoch, textureIds, indices, tileCount, caller, startedAt, queuedNs, buildNs, blendNs, finishedAt, vertices, blendVertices, blend, stale);
                }

                protected boolean applyResult(ChunkBuildResult result) {
                    // If the atlas generation moved since submit, or the render options no longer
                    // equal a freshly constructed set, onLoaded receives a null result and drops
                    // the load.
                    boolean freshAtlas = atlasGeneration == atlas.getGeneration() && options.sameAs(new TerrainSplat.RenderOptions());
                    return RoofChunkPresenter.this.onLoaded(request.key, stamp, request, freshAtlas ? result : null);
                }

                @Override
                protected void onDiscarded(TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable failure) {
                    RoofChunkPresenter.this.onLoadFailed(request.key, stamp, request, reason, failure);
                }

                @Override
                protected boolean deliver(Object result) throws Exception {
                    return this.applyResult((ChunkBuildResult)result);
                }

                @Override
                protected Object load() throws Exception {
                    return this.buildFloorResult();
                }
            });
        }
        catch (RuntimeException error) {
            // A rejected submission undoes the bookkeeping through onLoadFailed and rethrows;
            // loadRequest then also cancels the tag.
            this.onLoadFailed(request.key, stamp, request, TextureAssetManager.ModelLoaderPool.DiscardReason.SUBMISSION_REJECTED, error);
            throw error;
        }
        if (TRACE_ENABLED) {
            System.out.println("[TerrainChunkAsync] queued reason=" + caller + " plane=" + request.layer + " chunk=" + request.minX + ".." + request.maxX + "," + request.minY + ".." + request.maxY + " texIds=" + tileCount + " loaders=" + loaderThreads + " modelLoader=" + TextureAssetManager.modelLoaderPool.pendingJobCount() + "/" + TextureAssetManager.modelLoaderPool.workerCount());
        }
    }

    /**
     * Subtracts dx*128 from element 0 and dy*128 from element 2 of each 15-float vertex, leaving
     * element 1 alone. For example, tileX 3216 on base 3200 gives dx 16 and subtracts 2048.
     */
    private static void shiftVertices(float[] verts, int dx, int dy) {
        if (verts == null || verts.length == 0) {
            return;
        }
        float xOffset = (float)dx * 128.0f;
        float yOffset = (float)dy * 128.0f;
        for (int i = 0; i + 2 < verts.length; i += 15) {
            verts[i] -= xOffset;
            verts[i + 2] -= yOffset;
        }
    }

    /**
     * Applies a finished build only if its stamp, in-flight entry and request identity still
     * match. After those checks the key leaves every in-flight map, so even a rejected result
     * frees its slot and requestLoads may submit the key again.
     */
    private boolean onLoaded(long key, long token, ChunkRequest request, ChunkBuildResult result) {
        Long expected = this.submittedStamps.get(key);
        if (expected == null || expected != token || !this.inFlightKeys.contains(key) || this.requestedByKey.get(key) != request) {
            return false;
        }
        this.inFlightKeys.remove(key);
        this.requestedByKey.remove(key);
        ChunkRequest presented = this.presentedByKey.remove(key);
        this.submittedStamps.remove(key);
        this.snapshotDirty = true;
        Camera nextPlane = ClientState.currentCamera;
        // While a refresh is pending on a transient camera that is current, results are dropped.
        if (this.dirty && nextPlane != null && nextPlane.isTransient() && this.isPlaneCurrent(nextPlane)) {
            this.releaseBusy(key, false);
            return false;
        }
        if (result == null || result.request != request || result.cancelled) {
            this.releaseBusy(key, false);
            return false;
        }
        // Re-maps the result's texture ids through the current atlas and compares them with the
        // indices recorded at submit. Any change of layer index discards the result.
        if (!RoofChunkPresenter.sameAtlasIds(result.indices, result.indicesAlt)) {
            this.releaseBusy(key, false);
            return false;
        }
        // result.stamp holds the epoch captured at submit, so a clear in between rejects the
        // result, and so does a generation bump.
        if (result.stamp != this.epoch || result.request.generation != this.generation) {
            this.releaseBusy(key, false);
            return false;
        }
        // The upload targets the presented request when it still belongs to the current camera, id
        // and generation; otherwise it tries a request rebuilt for a handle-0 camera. A request
        // with a non-zero handle that matches neither is dropped.
        ChunkRequest uploadTarget = presented != null && presented.key == result.request.key && presented.generation == this.generation && presented.planeId == this.planeId && presented.plane == this.plane ? presented : this.findEmptyReplacement(result.request);
        if (uploadTarget == null && result.request.planeSub != 0L) {
            this.releaseBusy(key, false);
            return false;
        }
        if (uploadTarget == null) {
            uploadTarget = result.request;
        }
        long commitBegan = System.nanoTime();
        // result.queuedNs holds the time the build finished, so waitNs is the delay from the end
        // of the build to this commit.
        long waitNs = Math.max(0L, commitBegan - result.queuedNs);
        if (!this.applyUpload(result, uploadTarget)) {
            return false;
        }
        long commitNs = System.nanoTime() - commitBegan;
        this.stats.uploadNs += commitNs;
        this.stats.buildTotalNs += result.buildNs;
        this.stats.blendTotalNs += result.blendNs;
        this.stats.waitTotalNs += waitNs;
        ++this.stats.count;
        if (TRACE_ENABLED) {
            int vertices = result.vertices.length / 15;
            System.out.println(String.format(Locale.US, "[TerrainChunkAsync] applied reason=%s startWait=%.1fms buildFloor=%.1fms blend=%.1fms drainWait=%.1fms wait=%.1fms upload=%.1fms verts=%d plane=%d chunk=%d..%d,%d..%d texIds=%d emptyCached=%s", result.reason, Double.valueOf(TerrainRenderer.nanosToMillis(result.waitNs)), Double.valueOf(TerrainRenderer.nanosToMillis(result.buildNs)), Double.valueOf(TerrainRenderer.nanosToMillis(result.blendNs)), Double.valueOf(TerrainRenderer.nanosToMillis(waitNs)), Double.valueOf(TerrainRenderer.nanosToMillis(System.nanoTime() - result.startNs)), Double.valueOf(TerrainRenderer.nanosToMillis(commitNs)), vertices, result.request.layer, result.request.minX, result.request.maxX, result.request.minY, result.request.maxY, result.tileCount, this.isUploaded(uploadTarget) && this.retiredKeys.contains(result.request.key)));
        }
        return true;
    }

    /**
     * Ignores callbacks whose stamp or request no longer match. Otherwise it forgets the key
     * without a cooldown and logs every reason except a plain cancellation.
     */
    private void onLoadFailed(long key, long stamp, ChunkRequest request, TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable failure) {
        Long expected = this.submittedStamps.get(key);
        if (expected == null || expected != stamp || this.requestedByKey.get(key) != request) {
            return;
        }
        this.inFlightKeys.remove(key);
        this.requestedByKey.remove(key);
        this.presentedByKey.remove(key);
        this.submittedStamps.remove(key);
        this.snapshotDirty = true;
        this.releaseBusy(key, false);
        if (reason != TextureAssetManager.ModelLoaderPool.DiscardReason.CANCELED) {
            System.err.println("[TerrainChunkAsync] pooled " + reason + " key=" + key + (failure == null ? "" : ": " + failure));
        }
    }

    /**
     * Returns the totals since the last drain in a new object and zeroes the running totals, so
     * later uploads do not change the returned values.
     */
    UploadStats drainStats() {
        UploadStats copy = new UploadStats();
        copy.uploadNs = this.stats.uploadNs;
        copy.buildTotalNs = this.stats.buildTotalNs;
        copy.waitTotalNs = this.stats.waitTotalNs;
        copy.blendTotalNs = this.stats.blendTotalNs;
        copy.count = this.stats.count;
        this.stats.uploadNs = 0L;
        this.stats.buildTotalNs = 0L;
        this.stats.waitTotalNs = 0L;
        this.stats.blendTotalNs = 0L;
        this.stats.count = 0;
        return copy;
    }

    /**
     * Applies only to handle-0 requests while the current camera also has handle 0, is not
     * transient and is ready. It rebuilds the request on the current camera, using the focus tile
     * for the order value.
     */
    private ChunkRequest findEmptyReplacement(ChunkRequest request) {
        Camera source = this.plane;
        if (request == null || request.planeSub != 0L || source == null || source.getHandle() != 0L || source.isTransient() || !this.isReady()) {
            return null;
        }
        return this.buildRequest(source, request.layer, request.tileX, request.tileY, TerrainRenderer.maxLayerWidth(source), TerrainRenderer.maxLayerDepth(source), source.getBaseX() + this.offsetX, source.getBaseY() + this.offsetY, this.generation);
    }

    /**
     * Cancels the pool job only if a stamp was recorded; the snapshot is marked for rebuild either
     * way.
     */
    private void releaseSnapshotKey(long key) {
        Long stamp = this.submittedStamps.remove(key);
        this.snapshotDirty = true;
        if (stamp != null) {
            TextureAssetManager.modelLoaderPool.cancelKey(stamp.longValue());
        }
    }

    /**
     * An empty result for a layer with render data is recorded as retired instead of uploaded.
     * Otherwise a new entry is uploaded. On an upload exception the entry is disposed, the busy
     * mark released and false returned, leaving any older entry in place; on success the old entry
     * is replaced and disposed and the key cools down.
     */
    private boolean applyUpload(ChunkBuildResult result, ChunkRequest uploadTarget) {
        if (result.isEmpty() && RoofChunkPresenter.hasRenderData(result.request)) {
            this.retireChunk(result.request, uploadTarget);
            return true;
        }
        ChunkEntry entry = new ChunkEntry(result.request, uploadTarget);
        try {
            entry.upload(result);
        }
        catch (RuntimeException error) {
            entry.dispose();
            this.releaseBusy(result.request.key, false);
            System.err.println("[TerrainChunkAsync] upload failed key=" + result.request.key + ": " + error);
            return false;
        }
        entry.lastFrame = this.frameCounter;
        ChunkEntry old = this.uploadedChunks.put(result.request.key, entry);
        this.staleKeys.remove(result.request.key);
        this.retiredKeys.remove(result.request.key);
        this.retiredRequests.remove(result.request.key);
        if (old != null) {
            old.dispose();
        }
        this.releaseBusy(result.request.key, true);
        this.evictOverflow();
        return true;
    }

    /**
     * Desktop only. A current request whose layer has data but no cells in its range is retired at
     * once, without a pool job, and is still counted in stats.count.
     */
    private boolean cacheEmptySource(ChunkRequest request) {
        if (RenderSettings.isMobilePlatform() || request.plane != this.plane || request.planeId != this.planeId || request.generation != this.generation || !RoofChunkPresenter.hasRenderData(request) || TerrainMeshBuilder.hasCellsInRange(request.plane, request.layer, request.layer, request.minX, request.maxX, request.minY, request.maxY)) {
            return false;
        }
        this.retireChunk(request, request);
        ++this.stats.count;
        if (TRACE_ENABLED) {
            System.out.println("[TerrainChunkAsync] empty source cached plane=" + request.layer + " chunk=" + request.minX + ".." + request.maxX + "," + request.minY + ".." + request.maxY);
        }
        return true;
    }

    /**
     * Clears a matching pendingRequest, disposes any mesh under the key and records the source
     * request, so isUploaded reports the chunk as done. Its busy mark is released with a cooldown.
     */
    private void retireChunk(ChunkRequest request, ChunkRequest source) {
        if (this.pendingRequest != null && this.pendingRequest.key == request.key) {
            this.pendingRequest = null;
            this.snapshotDirty = true;
        }
        ChunkEntry old = this.uploadedChunks.remove(request.key);
        if (old != null) {
            old.dispose();
        }
        this.retiredKeys.add(request.key);
        this.retiredRequests.put(request.key, source);
        this.staleKeys.remove(request.key);
        this.releaseBusy(request.key, true);
        this.evictOverflow();
    }

    /**
     * Only a key that was busy starts a cooldown, stamped with the current frame, and only with
     * asynchronous streaming.
     */
    private void releaseBusy(long key, boolean cooldown) {
        if (!this.unmarkBusy(key)) {
            return;
        }
        if (cooldown && this.isAsyncEnabled()) {
            this.cooldownUntil.put(key, FrameClock.currentFrame());
        }
    }

    private void markBusy(long key) {
        if (this.busyKeys.add(key)) {
            ++this.busyCount;
        }
    }

    private boolean unmarkBusy(long key) {
        boolean removed = this.busyKeys.remove(key);
        if (removed && this.busyCount > 0) {
            --this.busyCount;
        }
        return removed;
    }

    /**
     * A chunk counts as done when its mesh matches the request's camera id, generation and atlas
     * mapping, or when it was retired as empty for the same id and generation.
     */
    private boolean isUploaded(ChunkRequest request) {
        if (request == null) {
            return false;
        }
        ChunkEntry entry = this.uploadedChunks.get(request.key);
        if (entry != null && entry.planeId == request.planeId && entry.generation == request.generation && RoofChunkPresenter.sameAtlasIds(entry.indices, entry.indicesAlt)) {
            return true;
        }
        ChunkRequest retired = this.retiredRequests.get(request.key);
        return retired != null && retired.planeId == request.planeId && retired.generation == request.generation;
    }

    /**
     * Requires the same key, an unchanged atlas mapping and overlapping absolute bounds. For
     * example, entry x 3200..3216 and request x 3216..3232 touch but do not overlap, so the check
     * fails.
     */
    private static boolean isUploadCurrent(ChunkEntry entry, ChunkRequest request) {
        if (entry == null || request == null || entry.key != request.key) {
            return false;
        }
        if (!RoofChunkPresenter.sameAtlasIds(entry.indices, entry.indicesAlt)) {
            return false;
        }
        int minX = request.originX + request.minX;
        int maxX = request.originX + request.maxX;
        int minY = request.originY + request.minY;
        int maxY = request.originY + request.maxY;
        return entry.maxX > minX && entry.minX < maxX && entry.maxY > minY && entry.minY < maxY;
    }

    /**
     * Each texture id is looked up in the current primary atlas; null or empty input gives an
     * empty array.
     */
    private static int[] mapAtlasIds(int[] textureIds) {
        if (textureIds == null || textureIds.length == 0) {
            return new int[0];
        }
        TerrainAtlas atlas = TextureAssetManager.primaryAtlas();
        int[] indices = new int[textureIds.length];
        for (int i = 0; i < textureIds.length; ++i) {
            indices[i] = atlas.layerIndexOf(textureIds[i]);
        }
        return indices;
    }

    /**
     * left holds texture ids and right holds the indices mapped earlier, so the check fails
     * whenever the atlas would now place any id at another index.
     */
    private static boolean sameAtlasIds(int[] left, int[] right) {
        return Arrays.equals(right, RoofChunkPresenter.mapAtlasIds(left));
    }

    /**
     * Requires tile and height arrays for the request's layer on its camera, and the shared sine
     * table to be loaded.
     */
    private static boolean hasRenderData(ChunkRequest request) {
        if (request == null || request.plane == null || request.plane.planeTiles == null || request.plane.planeHeights == null || TrigTables.sine == null) {
            return false;
        }
        int layer = request.layer;
        if (layer < 0 || layer >= request.plane.planeTiles.length || layer >= request.plane.planeHeights.length) {
            return false;
        }
        return request.plane.planeTiles[layer] != null && request.plane.planeHeights[layer] != null;
    }

    /**
     * When meshes plus retired records exceed 512, marks up to that excess of unpinned meshes,
     * idle for more than 90 counted frames, as stale. Nothing is disposed here; evictFar does that
     * later.
     */
    private void evictOverflow() {
        int excess = this.uploadedChunks.size() + this.retiredRequests.size() - 512;
        if (excess <= 0) {
            return;
        }
        for (Map.Entry<Long, ChunkEntry> entry : this.uploadedChunks.entrySet()) {
            if (excess <= 0) {
                break;
            }
            ChunkEntry old = entry.getValue();
            if (this.isPinned(old.key) || this.frameCounter - old.lastFrame <= 90) continue;
            this.staleKeys.add(entry.getKey());
            --excess;
        }
    }

    /**
     * Runs at most every 5 seconds. It disposes up to 64 unpinned meshes that are stale or farther
     * than keepMax tiles from the player, then removes retired records farther than that, in map
     * order.
     */
    private void evictFar() {
        // A state that is not ready, loading or refreshing pushes the timer forward, so eviction
        // waits 5 seconds after that state ends.
        if (!this.isReady() || ClientState.isSceneLoading() || FrameClock.isRefreshNeeded()) {
            this.lastEvictMs = System.currentTimeMillis();
            return;
        }
        long now = System.currentTimeMillis();
        if (now - this.lastEvictMs < 5000L) {
            return;
        }
        this.lastEvictMs = now;
        int tx = ClientState.localPlayer == null ? Integer.MIN_VALUE : this.originX + (ClientState.localPlayer.x - 6 >> 7);
        int ty = ClientState.localPlayer == null ? Integer.MIN_VALUE : this.originY + (ClientState.localPlayer.y - 6 >> 7);
        boolean hasPlayer = tx != Integer.MIN_VALUE && ty != Integer.MIN_VALUE;
        // keepMax is three quarters of the draw distance plus 16 tiles. A draw distance of 100
        // gives round(75 + 16) = 91, compared squared against the center distance.
        float keepMax = (float)Math.round(ClientState.getDrawDistance() * 0.75f + 16.0f);
        float keepMax2 = keepMax * keepMax;
        int evicted = 0;
        Iterator<Map.Entry<Long, ChunkEntry>> iterator = this.uploadedChunks.entrySet().iterator();
        while (iterator.hasNext() && evicted < 64) {
            Map.Entry<Long, ChunkEntry> entry = iterator.next();
            ChunkEntry old = entry.getValue();
            if (old == null) {
                this.forgetKey(entry.getKey());
                iterator.remove();
                continue;
            }
            // Without a player only stale meshes are removed, because the distance test is
            // skipped.
            if (this.isPinned(entry.getKey()) || !this.staleKeys.contains(entry.getKey()) && (!hasPlayer || !(RoofChunkPresenter.distanceSq(old.minX, old.maxX, old.minY, old.maxY, tx, ty) > keepMax2))) continue;
            old.dispose();
            this.forgetKey(entry.getKey());
            iterator.remove();
            ++evicted;
        }
        if (evicted < 64) {
            Iterator<Map.Entry<Long, ChunkRequest>> retiredIterator = this.retiredRequests.entrySet().iterator();
            while (retiredIterator.hasNext() && evicted < 64) {
                Map.Entry<Long, ChunkRequest> retired = retiredIterator.next();
                ChunkRequest request = retired.getValue();
                // Retired records are not checked against staleKeys; without a player only null
                // records are removed.
                if (this.isPinned(retired.getKey()) || request != null && (!hasPlayer || !(RoofChunkPresenter.distanceSq(request.originX + request.minX, request.originX + request.maxX, request.originY + request.minY, request.originY + request.maxY, tx, ty) > keepMax2))) continue;
                this.retiredKeys.remove(retired.getKey());
                this.forgetKey(retired.getKey());
                retiredIterator.remove();
                ++evicted;
            }
        }
        if (evicted >= 64) {
            // A full batch was evicted; run again shortly.
            this.lastEvictMs = now - 4900L;
        }
        if (evicted > 0) {
            System.out.println("[TerrainChunkAsync] evict count=" + evicted + " remaining=" + (this.uploadedChunks.size() + this.retiredRequests.size()) + " distance=" + keepMax);
        }
    }

    /**
     * Keys that are active, candidates or in flight are never evicted.
     */
    private boolean isPinned(long key) {
        return this.activeKeys.contains(key) || this.candidateKeys.contains(key) || this.inFlightKeys.contains(key);
    }

    /**
     * Without a player tile it returns Float.MAX_VALUE, which callers never use since they skip
     * the distance test in that case.
     */
    private static float distanceSq(int minX, int maxX, int minY, int maxY, int playerTileX, int playerTileY) {
        if (playerTileX == Integer.MIN_VALUE || playerTileY == Integer.MIN_VALUE) {
            return 3.4028235E38f;
        }
        float centerX = (float)(minX + maxX) * 0.5f;
        float centerY = (float)(minY + maxY) * 0.5f;
        float dx = centerX - (float)playerTileX;
        float dy = centerY - (float)playerTileY;
        return dx * dx + dy * dy;
    }

    /**
     * Removes the key from the stale, deferred, busy and cooldown state; the maps holding meshes
     * or requests are handled by the caller.
     */
    private void forgetKey(long key) {
        this.staleKeys.remove(key);
        this.deferredKeys.remove(key);
        this.unmarkBusy(key);
        this.cooldownUntil.remove(key);
    }

    /**
     * Drops everything: cancels pool jobs by their stamps, disposes every mesh, zeroes the stats
     * and unbinds the camera. The epoch bump means results captured before it fail the epoch check
     * in onLoaded, and pending tags hash differently.
     */
    void clear(String reason) {
        this.dirty = false;
        ++this.epoch;
        this.clearCandidates();
        TerrainSplat.invalidateCache();
        // Stamps are copied before the maps are cleared, so each job can still be cancelled
        // afterwards.
        ArrayList<Long> pending = new ArrayList<Long>(this.submittedStamps.values());
        this.inFlightKeys.clear();
        this.requestedByKey.clear();
        this.presentedByKey.clear();
        this.submittedStamps.clear();
        Iterator<Long> stampIt = pending.iterator();
        while (stampIt.hasNext()) {
            Long stamp = stampIt.next();
            if (stamp == null) continue;
            TextureAssetManager.modelLoaderPool.cancelKey(stamp);
        }
        this.stats.uploadNs = 0L;
        this.stats.buildTotalNs = 0L;
        this.stats.waitTotalNs = 0L;
        this.stats.blendTotalNs = 0L;
        this.stats.count = 0;
        for (ChunkEntry entry : this.uploadedChunks.values()) {
            entry.dispose();
        }
        this.uploadedChunks.clear();
        this.staleKeys.clear();
        this.retiredKeys.clear();
        this.retiredRequests.clear();
        this.activeRequests.clear();
        this.activeKeys.clear();
        this.candidateRequests.clear();
        this.candidateKeys.clear();
        this.candidateByKey.clear();
        this.readyCount = 0;
        this.floorBlendReady = false;
        this.lastIndices = new int[]{};
        this.lastIndicesCopy = new int[]{};
        this.busyKeys.clear();
        this.busyCount = 0;
        this.cooldownUntil.clear();
        this.activeLayer = -1;
        this.deferredKeys.clear();
        this.lastBoundId = Long.MIN_VALUE;
        this.lastBoundHandle = Long.MIN_VALUE;
        this.lastPlaneGeneration = Long.MIN_VALUE;
        this.planeId = Long.MIN_VALUE;
        this.plane = null;
        this.tupleCurrent = false;
        System.out.println("[TerrainChunkAsync] clear reason=" + reason);
    }

    /**
     * Sums the vertex counts of current uploads behind active requests into readyCount, and
     * refreshes lastFrame for active and candidate uploads so evictOverflow spares them. Then runs
     * evictFar.
     */
    void refreshRender() {
        int visible = 0;
        for (ChunkRequest request : this.activeRequests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request)) continue;
            entry.lastFrame = this.frameCounter;
            visible += entry.vertexCount;
        }
        this.readyCount = visible;
        for (ChunkRequest request : this.candidateRequests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request)) continue;
            entry.lastFrame = this.frameCounter;
        }
        this.evictFar();
    }

    boolean refreshFloor() {
        this.floorBlendReady = this.anyFloorBlend();
        return this.floorBlendReady;
    }

    /**
     * True when any active request has a current upload whose splat both uploaded and reports
     * ready.
     */
    private boolean anyFloorBlend() {
        for (ChunkRequest request : this.activeRequests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request) || !entry.blendReady || !entry.blend.isReady()) continue;
            return true;
        }
        return false;
    }

    int renderActive(GameRenderShader shader, Matrix4 projection, boolean skipInvisible, boolean skipBlend) {
        return this.renderList(shader, projection, this.activeRequests, skipInvisible, skipBlend);
    }

    int renderCandidates(GameRenderShader shader, Matrix4 projection, boolean skipInvisible, boolean skipBlend) {
        return this.renderList(shader, projection, this.candidateRequests, skipInvisible, skipBlend);
    }

    /**
     * Draws each current upload as triangles (primitive 4) after setting its translation and light
     * uniforms. With skipInvisible, entries that fail the frustum test or are flagged hidden are
     * skipped.
     */
    private int renderList(GameRenderShader shader, Matrix4 projection, ArrayList<ChunkRequest> requests, boolean skipInvisible, boolean skipBlend) {
        int drawn = 0;
        for (ChunkRequest request : requests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request) || skipInvisible && !this.isVisible(entry, projection) || skipInvisible && request.hidden) continue;
            Mesh mesh = entry.mesh;
            int count = entry.vertexCount;
            if (mesh == null || count <= 0) continue;
            this.applyTransform(shader, entry, projection);
            this.applyBlend(shader, entry);
            // With skipBlend set, each entry draws its own splat at its local offset times 128 and
            // falls back to the base blend when it has none; the base blend is also drawn once
            // after the loop.
            if (skipBlend && !(entry.blendReady && entry.blend.draw(shader, (float)this.localX(entry) * 128.0f, (float)this.localY(entry) * 128.0f))) {
                this.blendUploader.drawBase(shader);
            }
            mesh.render(shader.getProgram(), 4, 0, count);
            ++drawn;
        }
        if (skipBlend) {
            this.blendUploader.drawBase(shader);
        }
        return drawn;
    }

    /**
     * Draws only the separate blend meshes of current candidate uploads, with the same per-entry
     * translation.
     */
    int renderFloors(GameRenderShader shader, Matrix4 projection) {
        int drawn = 0;
        for (ChunkRequest request : this.candidateRequests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request) || entry.blendMesh == null || entry.blendCount <= 0) continue;
            this.applyTransform(shader, entry, projection);
            entry.blendMesh.render(shader.getProgram(), 4, 0, entry.blendCount);
            ++drawn;
        }
        return drawn;
    }

    /**
     * Draws current active uploads within a radius of the player tile that depends on graphics
     * level: 64 tiles at level 4 or above, 48 at level 3, 32 otherwise. Hidden requests are
     * skipped, and with skipInvisible so are layers above the player's.
     */
    int renderRoofs(GameRenderShader shader, Matrix4 projection, boolean skipInvisible) {
        if (shader == null || projection == null) {
            return 0;
        }
        int container = ClientState.graphicsLevel;
        float containerRadius = (container >= 4 ? 32.0f : (container >= 3 ? 24.0f : 16.0f)) * 2.0f;
        float containerRadiusSq = containerRadius * containerRadius;
        // Without a player the distance is measured from the focus tile in absolute coordinates.
        int tx = this.playerTileX != Integer.MIN_VALUE ? this.playerTileX : this.originX + this.offsetX;
        int ty = this.playerTileY != Integer.MIN_VALUE ? this.playerTileY : this.originY + this.offsetY;
        int drawn = 0;
        for (ChunkRequest request : this.activeRequests) {
            ChunkEntry entry = this.uploadedChunks.get(request.key);
            if (entry == null || !RoofChunkPresenter.isUploadCurrent(entry, request) || request.hidden || skipInvisible && request.layer > this.playerPlane) continue;
            float cx = (entry.minX + entry.maxX) * 0.5f;
            float cy = (entry.minY + entry.maxY) * 0.5f;
            float dx = cx - (float)tx;
            float dy = cy - (float)ty;
            if (dx * dx + dy * dy > containerRadiusSq) continue;
            this.applyTransform(shader, entry, projection);
            this.applyBlend(shader, entry);
            if (!(entry.blendReady && entry.blend.draw(shader, (float)this.localX(entry) * 128.0f, (float)this.localY(entry) * 128.0f))) {
                this.blendUploader.drawBase(shader);
            }
            if (entry.mesh != null && entry.vertexCount > 0) {
                entry.mesh.render(shader.getProgram(), 4, 0, entry.vertexCount);
                ++drawn;
            }
        }
        this.blendUploader.drawBase(shader);
        return drawn;
    }

    /**
     * Caches the last answer on the entry, so between full tests a visible entry is reported
     * visible without projecting it.
     */
    private boolean isVisible(ChunkEntry entry, Matrix4 projection) {
        int frame = FrameClock.currentFrame();
        // A visible chunk is only re-tested on a staggered schedule.
        if (entry.visibleFrame != Integer.MIN_VALUE && (entry.tileX + entry.tileY * entry.tileX + frame) % 10 != 0 && entry.visible) {
            return true;
        }
        entry.visibleFrame = frame;
        float viewX = (float)this.viewX / 128.0f;
        float viewY = (float)this.viewY / 128.0f;
        float minX = this.localMinX(entry);
        float maxX = this.localMaxX(entry);
        float minY = this.localMinY(entry);
        float maxY = this.localMaxY(entry);
        float centerX = (minX + maxX) * 0.5f;
        float centerY = (minY + maxY) * 0.5f;
        float dx = centerX - viewX;
        float dy = centerY - viewY;
        // Entries whose center lies within 12 tiles of the camera position (144 is 12 squared) are
        // always visible.
        if (dx * dx + dy * dy <= 144.0f) {
            entry.visible = true;
            return true;
        }
        // The box corners use tile bounds times 128 horizontally and the recorded height range
        // vertically, matching the vertex coordinates.
        float sx = minX * 128.0f;
        float ex = maxX * 128.0f;
        float sy = minY * 128.0f;
        float ey = maxY * 128.0f;
        float[] v = projection.val;
        boolean visible = false;
        int outside = 15;
        // Visible unless every corner of the chunk box lies beyond the same edge of the slightly
        // widened clip range.
        for (int corner = 0; corner < 8; ++corner) {
            float cornerX = (corner & 1) == 0 ? sx : ex;
            float cornerZ = (corner & 2) == 0 ? sy : ey;
            float cornerY = (corner & 4) == 0 ? entry.minHeight : entry.maxHeight;
            float clipX = v[0] * cornerX + v[4] * cornerY + v[8] * cornerZ + v[12];
            float clipY = v[1] * cornerX + v[5] * cornerY + v[9] * cornerZ + v[13];
            float clipW = v[3] * cornerX + v[7] * cornerY + v[11] * cornerZ + v[15];
            // Corners with w <= 0 are ignored; if all eight are, the entry counts as not visible.
            if (clipW <= 0.0f) continue;
            // The clip limit is widened by 6%, so chunks just past the screen edge still pass.
            float limit = clipW * 1.06f;
            // outside starts with all four edge bits and keeps only the edges that every tested
            // corner lies beyond.
            outside &= (clipX < -limit ? 1 : 0) | (clipX > limit ? 2 : 0)
                    | (clipY < -limit ? 4 : 0) | (clipY > limit ? 8 : 0);
            visible = outside == 0;
        }
        entry.visible = visible;
        return visible;
    }

    /**
     * The model matrix translates by the entry's local tile offset times 128 on x and z.
     */
    private void applyTransform(GameRenderShader shader, ChunkEntry entry, Matrix4 projection) {
        this.tmpMatrix.idt().setToTranslation((float)this.localX(entry) * 128.0f, 0.0f, (float)this.localY(entry) * 128.0f);
        shader.setMatrices(this.tmpMatrix, TerrainRenderer.getViewMatrix(), projection);
    }

    /**
     * Without a ready batch or an entry it only binds the shader. Otherwise it rebuilds the
     * entry's light list when the origin moved or the renderer asks for a rebuild, then fills and
     * binds the uniforms.
     */
    private void applyBlend(GameRenderShader shader, ChunkEntry entry) {
        if (shader == null) {
            return;
        }
        if (!TerrainRenderer.isBatchReady() || entry == null) {
            TerrainRenderer.useShader(shader);
            return;
        }
        if (entry.cachedOriginX != this.originX || entry.cachedOriginY != this.originY || TerrainRenderer.needsRebuild(entry.blendDirty, entry.blendTrace)) {
            TerrainRenderer.collectVisible(entry.layers, entry.layer, this.localMinX(entry), this.localMaxX(entry), this.localMinY(entry), this.localMaxY(entry), 8, false);
            entry.blendDirty = true;
            entry.blendTrace = TerrainRenderer.getGeneration();
            entry.cachedOriginX = this.originX;
            entry.cachedOriginY = this.originY;
        }
        entry.blendParams.fill(TerrainRenderer.getFocusModel(), entry.layers, TerrainRenderer.getModelCapacity());
        TerrainRenderer.applyBinding(shader, entry.blendParams);
    }

    private int localX(ChunkEntry entry) {
        return entry.tileX - this.originX;
    }

    private int localY(ChunkEntry entry) {
        return entry.tileY - this.originY;
    }

    private int localMinX(ChunkEntry entry) {
        return entry.minX - this.originX;
    }

    private int localMaxX(ChunkEntry entry) {
        return entry.maxX - this.originX;
    }

    private int localMinY(ChunkEntry entry) {
        return entry.minY - this.originY;
    }

    private int localMaxY(ChunkEntry entry) {
        return entry.maxY - this.originY;
    }

    /**
     * Bounds are absolute tile coordinates, the request's camera base plus its local range, while
     * tileX and tileY are the group origin used for translation. The entry owns its meshes and
     * splat until dispose.
     */
    private static final class ChunkEntry {
        final long key;
        final int layer;
        final int tileX;
        final int tileY;
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;
        final long kind;
        long planeId;
        long generation;
        int[] indices;
        int[] indicesAlt;
        Mesh mesh;
        int meshCapacity;
        int vertexCount;
        Mesh blendMesh;
        int blendCapacity;
        int blendCount;
        final TerrainSplat blend = new TerrainSplat();
        boolean blendReady;
        int lastFrame;
        final LightUniforms blendParams = new LightUniforms();
        final ArrayList<LightSource> layers = new ArrayList(16);
        int blendTrace = Integer.MIN_VALUE;
        boolean blendDirty;
        int cachedOriginX = Integer.MIN_VALUE;
        int cachedOriginY = Integer.MIN_VALUE;
        float minHeight;
        float maxHeight;
        int visibleFrame = Integer.MIN_VALUE;
        boolean visible = true;

        ChunkEntry(ChunkRequest request, ChunkRequest target) {
            this.key = request.key;
            this.layer = request.layer;
            this.tileX = request.tileX;
            this.tileY = request.tileY;
            this.minX = request.originX + request.minX;
            this.maxX = request.originX + request.maxX;
            this.minY = request.originY + request.minY;
            this.maxY = request.originY + request.maxY;
            this.kind = request.planeSub;
            this.planeId = target.planeId;
            this.generation = target.generation;
            this.indices = new int[]{};
            this.indicesAlt = new int[]{};
        }

        /**
         * Meshes are reused when large enough and reallocated only to grow, with a floor of 384
         * vertices for the main mesh and 96 for the blend mesh. An empty vertex array releases the
         * mesh.
         */
        void upload(ChunkBuildResult result) {
            this.indices = result.indices;
            this.indicesAlt = result.indicesAlt;
            int count = result.vertices.length / 15;
            if (count > 0) {
                if (this.mesh == null || this.meshCapacity < count) {
                    if (this.mesh != null) {
                        TextureAssetManager.disposeRetainedMesh(this.mesh);
                    }
                    this.meshCapacity = Math.max(count, 384);
                    this.mesh = TextureAssetManager.createRetainedMesh(this.meshCapacity);
                }
                this.mesh.setVertices(result.vertices, 0, result.vertices.length);
            } else if (this.mesh != null) {
                TextureAssetManager.disposeRetainedMesh(this.mesh);
                this.mesh = null;
                this.meshCapacity = 0;
            }
            this.vertexCount = count;
            int blendVertexCount = result.blendVertices.length / 15;
            if (blendVertexCount > 0) {
                if (this.blendMesh == null || this.blendCapacity < blendVertexCount) {
                    if (this.blendMesh != null) {
                        TextureAssetManager.disposeRetainedMesh(this.blendMesh);
                    }
                    this.blendCapacity = Math.max(blendVertexCount, 96);
                    this.blendMesh = TextureAssetManager.createRetainedMesh(this.blendCapacity);
                }
                this.blendMesh.setVertices(result.blendVertices, 0, result.blendVertices.length);
            } else if (this.blendMesh != null) {
                TextureAssetManager.disposeRetainedMesh(this.blendMesh);
                this.blendMesh = null;
                this.blendCapacity = 0;
            }
            this.blendCount = blendVertexCount;
            this.blendReady = this.blend.upload(result.blend);
            // A valid splat that failed to upload throws, which applyUpload catches and turns into
            // a disposed entry.
            if (!RoofChunkPresenter.implies(result.blend.valid, this.blendReady)) {
                throw new IllegalStateException("active floor blend did not upload");
            }
            float low = Float.MAX_VALUE;
            float high = -3.4028235E38f;
            float[] vertices = result.vertices;
            // The height range is scanned from element 1 of each vertex. With no vertices, low
            // stays above high and both become 0.
            for (int i = 1; i < vertices.length; i += 15) {
                float y = vertices[i];
                if (y < low) {
                    low = y;
                }
                if (y > high) {
                    high = y;
                }
            }
            if (low > high) {
                low = 0.0f;
                high = 0.0f;
            }
            this.minHeight = low;
            this.maxHeight = high;
            // Resetting visibleFrame forces isVisible to run the full test next time.
            this.visibleFrame = Integer.MIN_VALUE;
        }

        /**
         * Releases both meshes and the splat and zeroes the counts, so a disposed entry draws
         * nothing if reached again.
         */
        void dispose() {
            if (this.mesh != null) {
                TextureAssetManager.disposeRetainedMesh(this.mesh);
                this.mesh = null;
            }
            if (this.blendMesh != null) {
                TextureAssetManager.disposeRetainedMesh(this.blendMesh);
                this.blendMesh = null;
            }
            this.blend.dispose();
            this.meshCapacity = 0;
            this.blendCapacity = 0;
            this.vertexCount = 0;
            this.blendCount = 0;
            this.blendReady = false;
        }
    }

    /**
     * Read-only view of the presented state for other code, checked against the live state by
     * getSnapshot before it is returned.
     */
    static final class PresentSnapshot {
        final Camera plane;
        final long planeId;
        final long generation;
        final long epoch;
        final long atlasVersion;
        final int originX;
        final int originY;
        final TerrainAtlas atlas;
        final long[] keys;
        final int[] layers;
        final long pendingKey;

        PresentSnapshot(RoofChunkPresenter source) {
            this.plane = source.plane;
            this.planeId = source.planeId;
            this.generation = source.generation;
            this.epoch = source.epoch;
            this.originX = source.originX;
            this.originY = source.originY;
            this.atlas = TextureAssetManager.primaryAtlas();
            this.atlasVersion = this.atlas.getGeneration();
            // keys is sized to presentedByKey, but only current entries whose candidate is the
            // same request are written; slots left unwritten stay 0.
            this.keys = new long[source.presentedByKey.size()];
            int index = 0;
            for (Map.Entry<Long, ChunkRequest> item : source.presentedByKey.entrySet()) {
                ChunkRequest request = item.getValue();
                Long stamp = source.submittedStamps.get(item.getKey());
                if (stamp == null || !source.isRequestCurrent(request) || source.candidateByKey.get(item.getKey()) != request) continue;
                this.keys[index++] = stamp;
            }
            // layers holds the copied ids only if setIndices last ran under this same camera, id,
            // generation and epoch; otherwise it is empty.
            this.layers = source.lastPlane == this.plane && source.lastPlaneId == this.planeId && source.lastGeneration == this.generation && source.lastEpoch == this.epoch ? source.lastIndicesCopy : new int[]{};
            ChunkRequest pending = source.pendingRequest;
            // pendingKey is the pool tag of a pending request that is current, is the candidate
            // for its key and is not in flight; otherwise it is 0.
            this.pendingKey = source.isRequestCurrent(pending) && source.candidateByKey.get(pending.key) == pending && !source.inFlightKeys.contains(pending.key) ? TextureAssetManager.modelLoaderPool.tagAtlasKey(RoofChunkPresenter.hashRequest(pending, source.epoch)) : 0L;
        }

        boolean containsLayer(int layer) {
            for (int active : this.layers) {
                if (active != layer) continue;
                return true;
            }
            return false;
        }

        /**
         * Matches the pending tag first, then any written stamp.
         */
        boolean containsKey(long key) {
            if (this.pendingKey == key) {
                return true;
            }
            for (long active : this.keys) {
                if (active != key) continue;
                return true;
            }
            return false;
        }
    }

    static final class UploadStats {
        long uploadNs;
        long buildTotalNs;
        long waitTotalNs;
        long blendTotalNs;
        int count;
    }

    /**
     * Ordered by order (the squared distance), then layer, x and y, so distinct tiles never
     * compare equal.
     */
    static final class TileSortKey
    implements Comparable<TileSortKey> {
        final int layer;
        final int tileX;
        final int tileY;
        final int order;
        final boolean flag;

        TileSortKey(int layer, int tileX, int tileY, int order, boolean flag) {
            this.layer = layer;
            this.tileX = tileX;
            this.tileY = tileY;
            this.order = order;
            this.flag = flag;
        }

        public int compareOrder(TileSortKey other) {
            int diff = Integer.compare(this.order, other.order);
            if (diff != 0) {
                return diff;
            }
            diff = Integer.compare(this.layer, other.layer);
            if (diff != 0) {
                return diff;
            }
            diff = Integer.compare(this.tileX, other.tileX);
            if (diff != 0) {
                return diff;
            }
            return Integer.compare(this.tileY, other.tileY);
        }

        @Override
        public int compareTo(TileSortKey other) {
            return this.compareOrder(other);
        }
    }

    /**
     * originX and originY are the camera base when the request was built, so minX..maxX and
     * minY..maxY are local and originX + minX gives absolute tiles. planeSub holds the camera
     * handle; 0 selects the handle-0 paths in loadRequest, refreshPresented and
     * findEmptyReplacement.
     */
    private static final class ChunkRequest {
        final long key;
        final Camera plane;
        final long planeId;
        final long planeSub;
        final long generation;
        final int originX;
        final int originY;
        final int layer;
        final int tileX;
        final int tileY;
        final int minX;
        final int maxX;
        final int minY;
        final int maxY;
        final int cutLevel;
        final boolean hidden;
        final byte[][][] heightmap;

        ChunkRequest(long key, Camera plane, int layer, int tileX, int tileY, int minX, int maxX, int minY, int maxY, int order, boolean flag, long generation, byte[][][] heightmap) {
            this.key = key;
            this.plane = plane;
            this.planeId = plane.getId();
            this.planeSub = plane.getHandle();
            this.generation = generation;
            this.originX = plane.getBaseX();
            this.originY = plane.getBaseY();
            this.layer = layer;
            this.tileX = tileX;
            this.tileY = tileY;
            this.minX = minX;
            this.maxX = maxX;
            this.minY = minY;
            this.maxY = maxY;
            this.cutLevel = order;
            this.hidden = flag;
            this.heightmap = heightmap;
        }
    }

    /**
     * Null arrays and a null splat become empty values, so isEmpty and the length divisions in
     * upload never see null.
     */
    private static final class ChunkBuildResult {
        final ChunkRequest request;
        final long stamp;
        final int[] indices;
        final int[] indicesAlt;
        final int tileCount;
        final String reason;
        final long startNs;
        final long waitNs;
        final long buildNs;
        final long blendNs;
        final long queuedNs;
        final float[] vertices;
        final float[] blendVertices;
        final TerrainSplat.SplatTextureData blend;
        final boolean cancelled;

        ChunkBuildResult(ChunkRequest request, long stamp, int[] indices, int[] indicesAlt, int tileCount, String reason, long startNs, long waitNs, long buildNs, long blendNs, long queuedNs, float[] vertices, float[] blendVertices, TerrainSplat.SplatTextureData blend, boolean cancelled) {
            this.request = request;
            this.stamp = stamp;
            this.indices = indices == null ? new int[]{} : indices;
            this.indicesAlt = indicesAlt == null ? new int[]{} : indicesAlt;
            this.tileCount = tileCount;
            this.reason = reason;
            this.startNs = startNs;
            this.waitNs = waitNs;
            this.buildNs = buildNs;
            this.blendNs = blendNs;
            this.queuedNs = queuedNs;
            this.vertices = vertices == null ? new float[]{} : vertices;
            this.blendVertices = blendVertices == null ? new float[]{} : blendVertices;
            this.blend = blend == null ? TerrainSplat.SplatTextureData.EMPTY : blend;
            this.cancelled = cancelled;
        }

        boolean isEmpty() {
            return this.vertices.length == 0 && this.blendVertices.length == 0;
        }
    }

    /**
     * A 16-aligned group origin with its packed key and the first tile that reached it, whose
     * layer, order and hide flag seed the request.
     */
    static final class TileGroup {
        final long key;
        final int originX;
        final int originY;
        final TileSortKey tile;

        TileGroup(long key, int originX, int originY, TileSortKey tile) {
            this.key = key;
            this.originX = originX;
            this.originY = originY;
            this.tile = tile;
        }
    }
}
