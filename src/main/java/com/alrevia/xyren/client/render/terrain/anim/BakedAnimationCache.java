/*
 * Caches animated mesh frames baked into rows of shared GPU texture atlases, so skinned models can
 * be drawn from textures instead of being skinned on the CPU. A draw-time request builds a key
 * from the model's vertex and triangle counts and its frame ids, and returns the cached frame if
 * it is still valid. Otherwise it checks eligibility, reserves an atlas row and bakes, either on
 * the calling thread or on the shared worker pool. Worker bakes queue their results, and
 * flushPendingUploads writes positions and then normals into the atlas and marks frames ready.
 * Static counters cap concurrent bakes per size class and persistent bakes in flight; no request
 * returns a frame until init has succeeded, and clear or dispose invalidates every frame.
 */
package com.alrevia.xyren.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.SceneRenderState;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

public final class BakedAnimationCache {
    private static final int defaultTextureDim = 4096;

    /**
     * Keyed by frameKey and holding every frame that owns an atlas row, whether ready or still
     * baking; entries leave on eviction, clear or dispose.
     */
    private static final ConcurrentHashMap<String, BakedFrame> bakedFrames = new ConcurrentHashMap();
    /**
     * Sequence keys for which ensure found every frame ready, so later calls return true without
     * checking again; cleared by clear and dispose.
     */
    private static final Set<String> readySequenceKeys = ConcurrentHashMap.newKeySet();
    /**
     * Keys of fallback combinations already printed by logCpuFallback; clear and dispose leave
     * this set untouched.
     */
    private static final Set<String> loggedFallbackKeys = ConcurrentHashMap.newKeySet();

    /**
     * Filled by worker threads after a bake and drained by flushPendingUploads or
     * drainPendingUploads; each queued job still holds its bake slot, and possibly an in-flight
     * reservation, until it is drained.
     */
    private static final Queue<PendingUpload> pendingUploads = new ConcurrentLinkedQueue();

    public static final int highPriorityLevel = 14;
    public static final int lowPriorityLevel = 15;

    /**
     * Limit on concurrent bakes in each size class, fixed when the class loads from the processor
     * count and the platform.
     */
    private static final int bakeSlotsPerClass = computeBakeSlots();

    /**
     * Three times the per-class limit; used only to size maxQueuedJobs and in the init log.
     */
    private static final int jobSlots = bakeSlotsPerClass * 3;

    private static final int NO_SLOT = -1;

    /**
     * Size classes that index slotCounters: any mesh may bake in the primary class, and meshes of
     * up to 2048 vertices may also use the secondary one.
     */
    private static final int ATLAS_PRIMARY = 0;
    private static final int ATLAS_SECONDARY = 1;

    /**
     * Per-class count of bakes holding a slot, raised by tryAcquireSlot up to bakeSlotsPerClass
     * and lowered by releaseSlot, never below zero.
     */
    private static final AtomicInteger[] slotCounters = new AtomicInteger[]{
            new AtomicInteger(), new AtomicInteger()
    };

    private static volatile boolean initialized = false;
    private static volatile boolean initAttempted = false;
    /**
     * Set when init finds the device texture limit too small, after which rejectionReason sends
     * every mesh to the CPU path.
     */
    private static volatile boolean cpuFallbackOnly = false;
    /**
     * Largest vertex count a baked row may hold, set by init to 8192 or 4096.
     */
    private static int atlasMaxDim = defaultTextureDim;

    /**
     * Texture ids last bound to units 14 and 15 by bindAtlasTextures; -1 forces the next call to
     * rebind.
     */
    private static int boundTexture0 = -1;
    private static int boundTexture1 = -1;

    private static final AtomicInteger evictedCount = new AtomicInteger();

    private static final AtomicInteger fallbackCount = new AtomicInteger();

    /**
     * Persistent (priority 3 and above) bakes counted from reservation until upload or failure;
     * tryReserveInFlight caps this at 2.
     */
    private static final AtomicInteger inFlightBakes = new AtomicInteger();

    /**
     * Frames requested at persistent priority, with their last-use times in persistentTimestamps;
     * tryReserveInFlight evicts entries idle for more than 3000 ms.
     */
    private static final ConcurrentHashMap<String, BakedFrame> persistentFrames = new ConcurrentHashMap();
    private static final ConcurrentHashMap<String, Long> persistentTimestamps = new ConcurrentHashMap();
    /**
     * Time of the last idle sweep, so sweeps run at most once per second.
     */
    private static long lastEvictionSweep = 0;

    private BakedAnimationCache() {}

    /**
     * Worked values with 8 processors: mobile gives clamp(6, 2, 4) = 4, desktop without an Intel
     * renderer gives clamp(10, 4, 12) = 10, and with an Intel renderer clamp(8, 2, 4) = 4.
     */
    private static int computeBakeSlots() {
        int procs = Math.max(1, Runtime.getRuntime().availableProcessors());
        if (RenderSettings.isMobilePlatform()) {

            return clamp(procs - 2, 2, 4);
        }

        RenderSettings ri = RenderSettings.getInstance();
        // A missing settings instance is treated as a non-Intel renderer.
        boolean intel = ri != null && ri.hasIntelRenderer();

        return clamp(procs + (intel ? 0 : 2), intel ? 2 : 4, intel ? 4 : 12);
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * For example, 10 slots per class give jobSlots 30 and a queue limit of 60; the floor of 2
     * covers a zero slot count.
     */
    static int maxQueuedJobs() {
        return Math.max(2, jobSlots * 2);
    }

    /**
     * Tries the primary class first, then the secondary class for small meshes, and returns
     * NO_SLOT when every allowed class is full, so the caller falls back and counts the miss.
     */
    private static int acquireSlot(int vertexCount) {
        // small meshes may also use the secondary slot class, large ones only the primary
        int lastClass = vertexCount <= 2048 ? ATLAS_SECONDARY : ATLAS_PRIMARY;
        for (int slot = ATLAS_PRIMARY; slot <= lastClass; slot++) {
            if (tryAcquireSlot(slot)) return slot;
        }
        return NO_SLOT;
    }

    /**
     * Compare-and-set loop that increments only while the counter is below the limit and retries
     * when another thread changed it between read and set, so the count never passes
     * bakeSlotsPerClass.
     */
    private static boolean tryAcquireSlot(int slot) {
        AtomicInteger c = slotCounters[slot];
        while (true) {
            int v = c.get();
            if (v >= bakeSlotsPerClass) return false;
            if (c.compareAndSet(v, v + 1)) return true;
        }
    }

    /**
     * Ignores NO_SLOT so synchronous bakes can release without checking, and stops at zero so a
     * release after a drain cannot drive the counter negative.
     */
    private static void releaseSlot(int slot) {
        if (slot == NO_SLOT) return;
        AtomicInteger c = slotCounters[slot];
        while (true) {
            int v = c.get();
            if (v <= 0) return;
            if (c.compareAndSet(v, v - 1)) return;
        }
    }

    /**
     * Idempotent once it succeeds. Atlases use 8192 when the device allows it, else 4096: a device
     * reporting 16384 gets 8192, and one reporting 2048 fails the 4096 check, is marked CPU-only
     * and leaves initialized false, so a later call queries again.
     */
    public static synchronized void init() {
        if (initialized) return;

        int queriedMax = queryMaxTextureSize();
        int maxDim = queriedMax >= 8192 ? 8192 : defaultTextureDim;

        if (queriedMax < maxDim) {

            initAttempted = true;
            cpuFallbackOnly = true;
            System.err.println("[BakedAnimationCache] device max texture size "
                            + queriedMax
                            + " < required "
                            + maxDim
                            + " \u2014 GPU animation disabled, CPU fallback"
            );
            return;
        }

        atlasMaxDim = maxDim;

        // Row scale passed to createBakedRows: 1 on mobile, 2 elsewhere.
        int rowsPow = RenderSettings.isMobilePlatform() ? 1 : 2;
        TextureAssetManager.createBakedRows(atlasMaxDim, rowsPow);

        initAttempted = true;
        cpuFallbackOnly = false;
        initialized = true;

        System.out.println("[BakedAnimationCache] init"
                + " atlases=" + TextureAssetManager.getBakedRowCount()
                + " maxDim=" + atlasMaxDim
                + " rowScale=" + rowsPow
                + " bakeSlotsPerClass=" + bakeSlotsPerClass
                + " sharedLoaderWorkers=" + TextureAssetManager.modelLoaderPool.getPoolSize()
                + " jobSlots=" + jobSlots
        );
    }

    /**
     * Returns 4096 when there is no GL context, when the query throws, or when the driver reports
     * a non-positive size, so a failed query assumes the default size and does not disable baking.
     */
    private static int queryMaxTextureSize() {
        try {
            if (Gdx.gl == null) {
                return defaultTextureDim;
            }
            IntBuffer buffer = BufferUtils.newIntBuffer(1);
            Gdx.gl.glGetIntegerv(GL20.GL_MAX_TEXTURE_SIZE, buffer);
            int v = buffer.get(0);
            return v > 0 ? v : defaultTextureDim;
        } catch (Throwable t) {
            return defaultTextureDim;
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static Ownership classifyFrame(RenderModel mesh, int frame) {
        return classifyFrameWithSecondary(mesh, frame, -1, null);
    }

    /**
     * PERSISTENT exactly when rejectionReason finds nothing; any reason means the frame stays on
     * the CPU path.
     */
    public static Ownership classifyFrameWithSecondary(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        return rejectionReason(mesh, frame, secondaryFrame, chain) == null ? Ownership.PERSISTENT : Ownership.PERMANENT_CPU;
    }

    public static boolean isPersistentFrame(RenderModel mesh, int frame) {
        return isPersistent(mesh, frame, -1, null);
    }

    public static boolean isPersistent(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        return classifyFrameWithSecondary(mesh, frame, secondaryFrame, chain) == Ownership.PERSISTENT;
    }

    public static String describeOwnership(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        String reason = rejectionReason(mesh, frame, secondaryFrame, chain);
        return reason == null ? "persistent" : reason;
    }

    /**
     * Checks run in a fixed order and only the first failing reason is returned, so a negative
     * frame with a null mesh reports primary-frame-invalid, not model-null.
     */
    private static String rejectionReason(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        if (frame < 0) {
            return "primary-frame-invalid";
        }
        if (AnimationFrame.usesSampledFaceAlpha(frame) || AnimationFrame.usesSampledFaceAlpha(secondaryFrame)) {

            return "sampled-face-alpha-requires-cpu";
        }

        if (mesh == null) {
            return "model-null";
        }

        int vc = mesh.vertexCount;
        if (vc <= 0 || mesh.triangleCount <= 0) {
            return "topology-empty";
        }

        if (mesh.vertexCapacity() < vc) {
            return "vertex-buffer-short";
        }

        // Only an init that ran and failed rejects for the device; before init, meshes pass this
        // check.
        if (initAttempted && cpuFallbackOnly) {
            return "device-atlas-unsupported";
        }

        // Before init the limit assumed is 8192 (twice the default), so a 6000-vertex mesh passes
        // here, but canBake still refuses it until initialized is true.
        int maxAtlasDim = initAttempted ? atlasMaxDim : defaultTextureDim * 2;
        if (vc > maxAtlasDim) {
            return "topology-exceeds-atlas";
        }

        if (!hasVertexSkin(mesh, vc)) {
            return "vertex-skin-missing";
        }

        // A secondary frame of -1 means none; any other secondary frame needs its chain array.
        if (secondaryFrame >= 0 && chain == null) {

            return "secondary-flow-missing";
        }

        return null;
    }

    public static boolean canBakeFrame(RenderModel mesh, int frame) {
        return canBake(mesh, frame, -1, null);
    }

    /**
     * Adds runtime conditions to the static eligibility: the cache is initialized, a row set fits
     * the vertex count, and the animation data for each frame is loaded.
     */
    public static boolean canBake(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        if (!isPersistent(mesh, frame, secondaryFrame, chain) || !initialized) {
            return false;
        }

        TexturePboCache atlas = acquireAtlas(mesh.vertexCount);
        if (atlas == null) return false;
        if (!hasAnimationData(frame)) return false;

        if (secondaryFrame >= 0) {
            return chain != null && hasAnimationData(secondaryFrame);
        }
        return true;
    }

    public static String queueStatusOfFrame(RenderModel mesh, int frame) {
        return queueStatus(mesh, frame, -1, null);
    }

    /**
     * Applies the same checks as canBake in the same order but names the first failure, or
     * "queueable" when all pass; logCpuFallback reports this string.
     */
    public static String queueStatus(RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        String rejection = rejectionReason(mesh, frame, secondaryFrame, chain);
        if (rejection != null) return rejection;
        if (!initialized) return "cache-not-initialized";

        TexturePboCache atlas = acquireAtlas(mesh.vertexCount);
        if (atlas == null) return "atlas-unavailable";

        if (!hasAnimationData(frame)) return "primary-frame-unavailable";
        if (secondaryFrame >= 0 && !hasAnimationData(secondaryFrame)) {
            return "secondary-frame-unavailable";
        }
        return "queueable";
    }

    public static void logCpuFallback(String path, RenderModel mesh, int frame, int secondaryFrame, int[] chain) {
        String reason = queueStatus(mesh, frame, secondaryFrame, chain);
        int vc = mesh == null ? 0 : mesh.vertexCount;
        int tc = mesh == null ? 0 : mesh.triangleCount;
        // Joining path, reason, counts and both frames means each distinct combination is printed
        // once, since add returns false for a repeat.
        String key = path
                + ':'
                + reason
                + ':'
                + vc
                + ':'
                + tc
                + ':'
                + frame
                + ':'
                + secondaryFrame;
        if (!loggedFallbackKeys.add(key)) {
            return;
        }

        System.out.println("[BakedAnimCPUFallback] path="
                + path
                + " reason="
                + reason
                + " primaryFrame="
                + frame
                + " secondaryFrame="
                + secondaryFrame
                + " vertices="
                + vc
                + " triangles="
                + tc
                + " bakedCacheInitialized="
                + initialized
                + " nativeScene="
                + SceneRenderState.isNativeScene()
        );
    }

    /**
     * Vertex groups alone count as skinning; otherwise the label array must cover every vertex and
     * hold at least one label in 0..255, so labels that are all -1 give false.
     */
    private static boolean hasVertexSkin(RenderModel mesh, int vc) {
        if (mesh == null || vc <= 0) return false;
        if (mesh.vertexGroups != null) return true;
        if (mesh.vertexLabels == null || mesh.vertexLabels.length < vc) return false;
        for (int i = 0; i < vc; i++) {
            int skin = mesh.vertexLabels[i];
            if (skin >= 0 && skin < 256) return true;
        }
        return false;
    }

    private static boolean hasAnimationData(int animId) {
        return AnimationFrame.forId(animId) != null;
    }

    /**
     * Picks the baked row set by vertex count; null when none fits.
     */
    private static TexturePboCache acquireAtlas(int vertexCount) {
        return TextureAssetManager.findBakedRow(vertexCount);
    }

    /**
     * Forwards fallbackFrame as the secondary frame, with lerp -1, no chain and default priority
     * 2.
     */
    public static BakedFrame requestFrameOnly(RenderModel mesh, int frame, int fallbackFrame) {
        return requestFrameWithSecondary(mesh, frame, fallbackFrame, -1, null);
    }

    public static BakedFrame requestFrameWithSecondary(
            RenderModel mesh,
            int primaryFrame,
            int secondaryFrame,
            int secondaryLerp,
            int[] secondaryFrames
    ) {
        // Priority 2 bakes on the worker pool but is not persistent.
        return requestFrameAtLevel(
                mesh,
                primaryFrame,
                secondaryFrame,
                secondaryLerp,
                secondaryFrames,
                2
        );
    }

    /**
     * Main entry. An asynchronous bake returns its frame at once with ready false, so callers must
     * test ready or use findReadyFrame; null means nothing was cached or started.
     */
    public static BakedFrame requestFrameAtLevel(
            RenderModel mesh,
            int primaryFrame,
            int secondaryFrame,
            int secondaryLerp,
            int[] secondaryFrames,
            int priority
    ) {
        if (!initialized || secondaryFrame < 0) {
            return null;
        }
        if (mesh == null) {
            return null;
        }

        // priority 3 and above keeps the frame persistent; 1 and below bakes on the calling thread
        boolean isPersistentRequest = priority >= 3;

        String key = frameKey(mesh, primaryFrame, secondaryFrame, secondaryLerp);
        BakedFrame cached = bakedFrames.get(key);
        // A cached frame whose counts differ from the mesh is dropped and its row freed, and the
        // request goes on to bake again.
        if (cached != null && cached.valid) {
            if (!matchesModel(cached, mesh)) {
                cached.valid = false;
                bakedFrames.remove(key, cached);
                cached.atlas.release(cached.cacheKey, cached.row);

            } else {
                // A persistent request refreshes the timestamp and delays the idle sweep; a
                // lower-priority hit removes the frame from persistent tracking but keeps it in
                // bakedFrames.
                if (persistentFrames.containsKey(key)) {
                    if (isPersistentRequest) {

                        persistentTimestamps.put(key, Long.valueOf(System.currentTimeMillis()));
                    } else {

                        persistentFrames.remove(key);
                        persistentTimestamps.remove(key);
                    }
                }
                return cached;
            }
        }

        // Eligibility is checked only on a cache miss.
        if (!canBake(mesh, secondaryFrame, secondaryLerp, secondaryFrames)) {
            return null;
        }

        final int vc = mesh.vertexCount;
        final TexturePboCache atlas = acquireAtlas(vc);
        if (atlas == null) return null;
        // Requests come from the draw, on the GL thread: an atlas gets its textures at its first use.
        atlas.allocate();

        // Priority 1 or below bakes on the calling thread with no slot; other bakes need a
        // size-class slot or return null and count a fallback.
        final boolean synchronous = priority <= 1;
        final int slot;
        if (synchronous) {
            slot = NO_SLOT;
        } else {
            slot = acquireSlot(vc);
            if (slot == NO_SLOT) {
                fallbackCount.incrementAndGet();
                return null;
            }
        }

        // Persistent requests also need an in-flight reservation; the slot is returned on refusal
        // so the counters stay balanced.
        if (isPersistentRequest && !tryReserveInFlight(atlas)) {
            releaseSlot(slot);
            return null;
        }

        // A persistent request only takes a free row, while others may evict another key; the
        // evicted frame is marked invalid so any bake still running for it discards its result.
        TexturePboCache.Acquisition acquisition =
                isPersistentRequest ? atlas.acquireSlot(key) : atlas.acquireSlotEvicting(key);
        if (acquisition == null) {
            releaseSlot(slot);
            // Undoes the reservation made by tryReserveInFlight.
            if (isPersistentRequest) inFlightBakes.decrementAndGet();
            fallbackCount.incrementAndGet();
            return null;
        }

        if (acquisition.evictedKey != null) {
            BakedFrame evicted = bakedFrames.remove(acquisition.evictedKey);
            if (evicted != null) evicted.valid = false;
            evictedCount.incrementAndGet();
        }

        // The frame is registered before baking, so repeat requests for the same key find it and
        // do not start a second bake.
        final BakedFrame frame = new BakedFrame(atlas, acquisition.slot, vc, mesh.triangleCount, key);
        bakedFrames.put(key, frame);
        if (isPersistentRequest) {
            persistentFrames.put(key, frame);
            persistentTimestamps.put(key, Long.valueOf(System.currentTimeMillis()));

        }

        // Final copies captured by the worker Runnable below.
        final RenderModel bakeMesh = mesh;
        final int bakeSecondary = secondaryFrame;
        final int bakeFraction = secondaryLerp;
        final int[] bakeFrames = secondaryFrames;
        final TexturePboCache bakeAtlas = atlas;

        if (synchronous) {

            try {
                AnimatedMeshBaker.BakedMesh baked = AnimatedMeshBaker.bakeAnimated(
                        bakeMesh,
                        bakeSecondary,
                        bakeFraction,
                        bakeFrames,
                        bakeAtlas.width
                );
                // valid may have gone false while baking if the frame was evicted or the cache
                // cleared.
                if (baked == null || !frame.valid) {

                    evictFrame(frame);
                    return null;
                }

                frame.setBounds(baked.alpha, baked.minY, baked.maxY, baked.radius);
                frame.setUvRanges(baked.sampleFaces);
                frame.setJointSamples(baked.highlights);
                // Positions go up before normals, and ready is set only after both uploads
                // succeed.
                bakeAtlas.uploadHalfFloats(frame.row, baked.packedPositions, baked.vertexCount);
                bakeAtlas.uploadBytes(frame.row, baked.packedNormals, baked.vertexCount);
                frame.ready = true;
                return frame;
            } catch (Throwable t) {
                evictFrame(frame);
                return null;
            } finally {
                // Runs on success and failure alike, so a failed upload does not leave the pixel
                // buffer bound.
                TexturePboCache.unbindPixelBuffer();
            }
        }

        try {
            // A null or shut-down pool is treated like a rejection: the catch below undoes the
            // registration, the slot and the reservation.
            if (SignLink.workerPool == null || SignLink.workerPool.isShutdown()) {
                throw new RejectedExecutionException("XYREN WorkerPool unavailable for baked animation");
            }
            SignLink.workerPool.execute(new Runnable() {
                @Override
                public void run() {
                    Thread t = Thread.currentThread();
                    int savedPriority = t.getPriority();
                    try {
                        if (isPersistentRequest) {

                            // Persistent bakes run at minimum thread priority; the finally block
                            // restores it because pool threads are reused.
                            t.setPriority(Thread.MIN_PRIORITY);
                        }

                        AnimatedMeshBaker.BakedMesh baked = AnimatedMeshBaker.bakeAnimated(
                                bakeMesh,
                                bakeSecondary,
                                bakeFraction,
                                bakeFrames,
                                bakeAtlas.width
                        );
                        // On failure or invalidation the worker releases its own slot and
                        // reservation; on success both pass into the PendingUpload and
                        // flushPendingUploads releases them.
                        if (baked == null || !frame.valid) {

                            evictFrame(frame);
                            releaseSlot(slot);
                            if (isPersistentRequest) inFlightBakes.decrementAndGet();
                            return;
                        }

                        frame.setBounds(baked.alpha, baked.minY, baked.maxY, baked.radius);
                        frame.setUvRanges(baked.sampleFaces);
                        frame.setJointSamples(baked.highlights);
                        // No GL calls are made on the worker; the upload waits for
                        // flushPendingUploads.
                        pendingUploads.add(new PendingUpload(frame, baked, slot, isPersistentRequest));
                    } catch (Throwable t2) {

                        evictFrame(frame);
                        releaseSlot(slot);
                        if (isPersistentRequest) inFlightBakes.decrementAndGet();
                    } finally {
                        if (isPersistentRequest) {
                            t.setPriority(savedPriority);
                        }
                    }
                }
            });
            // The returned frame is not ready yet; it becomes ready after a later
            // flushPendingUploads.
            return frame;
        } catch (Throwable t) {
            evictFrame(frame);
            releaseSlot(slot);
            if (isPersistentRequest) inFlightBakes.decrementAndGet();
            return null;
        }
    }

    /**
     * True only when every non-negative id in frames has a ready baked frame; each missing one
     * starts a request, so repeated calls make progress, and once complete the result is
     * remembered under the sequence key.
     */
    public static boolean ensure(RenderModel mesh, int primaryFrame, int[] frames) {
        if (!initialized || mesh == null || frames == null || frames.length == 0) {
            return false;
        }

        String key = sequenceKey(mesh, primaryFrame, frames);
        if (readySequenceKeys.contains(key)) return true;

        boolean complete = true;
        for (int i = 0; i < frames.length; i++) {
            int f = frames[i];
            if (f < 0) continue;
            if (findReadyFrame(mesh, primaryFrame, f) == null) {
                complete = false;
                // The returned frame is ignored; the next call sees it through findReadyFrame once
                // it is ready.
                requestFrameOnly(mesh, primaryFrame, f);
            }
        }

        if (complete) readySequenceKeys.add(key);
        return complete;
    }

    /**
     * For frames {3, 5}: h = 31 * 1 + 3 = 34, then 34 * 31 + 5 = 1059, giving
     * "seq_<primary>_<vertices>_<triangles>_2_1059".
     */
    private static String sequenceKey(RenderModel mesh, int primaryFrame, int[] frames) {
        int h = 1;
        for (int i = 0; i < frames.length; i++) {
            h = 31 * h + frames[i];
        }
        return "seq_"
                + primaryFrame
                + "_"
                + mesh.vertexCount
                + "_"
                + mesh.triangleCount
                + "_"
                + frames.length
                + "_"
                + h;
    }

    public static BakedFrame findReadyFrame(RenderModel mesh, int primaryFrame, int secondaryFrame) {
        return findReadyWithSecondary(mesh, primaryFrame, secondaryFrame, -1);
    }

    /**
     * Lookup only, never starts a bake; null for frames that are missing, invalid, not yet ready
     * or of different counts.
     */
    public static BakedFrame findReadyWithSecondary(
            RenderModel mesh,
            int primaryFrame,
            int secondaryFrame,
            int secondaryLerp
    ) {
        if (!initialized || secondaryFrame < 0 || mesh == null) {
            return null;
        }

        BakedFrame frame = bakedFrames.get(frameKey(mesh, primaryFrame, secondaryFrame, secondaryLerp));
        if (frame == null || !frame.valid || !frame.ready) return null;
        return matchesModel(frame, mesh) ? frame : null;
    }

    /**
     * For primary 7, 300 vertices, 500 triangles, secondary 12 and lerp -1 the key is
     * "model_7_300_500_12_-1", so meshes with equal counts and frames share one entry.
     */
    private static String frameKey(RenderModel mesh, int primaryFrame, int secondaryFrame, int secondaryLerp) {
        return "model_"
                + primaryFrame
                + "_"
                + mesh.vertexCount
                + "_"
                + mesh.triangleCount
                + "_"
                + secondaryFrame
                + "_"
                + secondaryLerp;
    }

    private static boolean matchesModel(BakedFrame frame, RenderModel mesh) {
        return frame.vertexCount == mesh.vertexCount
                && frame.triangleCount == mesh.triangleCount;
    }

    /**
     * Uses GL, so it runs on the render thread. It drains the whole queue, sorts by primary
     * texture id so uploads to one atlas sit together, writes positions for every job, then
     * normals for those whose positions succeeded, and only then sets ready.
     */
    public static void flushPendingUploads() {
        if (!initialized || pendingUploads.isEmpty()) {
            return;
        }
        // On throttled devices jobs stay queued, still holding their slots, until an upload frame
        // comes round.
        if (!shouldUploadThisFrame()) {

            return;
        }

        ArrayList<PendingUpload> batch = new ArrayList();
        PendingUpload job;
        while ((job = pendingUploads.poll()) != null) {
            batch.add(job);
        }

        batch.sort(new Comparator<PendingUpload>() {
            @Override
            public int compare(PendingUpload a, PendingUpload b) {
                return Integer.compare(a.frame.atlas.primaryTexture, b.frame.atlas.primaryTexture);
            }
        });

        boolean pboWrittenAny = false;
        boolean[] committed = new boolean[batch.size()];
        try {
            for (int i = 0; i < batch.size(); i++) {
                PendingUpload upload = batch.get(i);
                // Frames invalidated while queued are skipped here; their slots are still released
                // in the second loop's finally.
                if (!upload.frame.valid) {
                    continue;
                }
                try {
                    pboWrittenAny = true;
                    upload.frame.atlas.uploadHalfFloats(
                            upload.frame.row,
                            upload.bakeResult.packedPositions,
                            upload.bakeResult.vertexCount
                    );
                    committed[i] = true;

                } catch (Throwable t) {
                    evictFrame(upload.frame);
                }
            }

            // The finally releases the slot and any in-flight reservation for every job in the
            // batch, including skipped and failed ones.
            for (int i = 0; i < batch.size(); i++) {
                PendingUpload upload = batch.get(i);
                try {
                    if (!committed[i] || !upload.frame.valid) {

                        continue;
                    }
                    upload.frame.atlas.uploadBytes(
                            upload.frame.row,
                            upload.bakeResult.packedNormals,
                            upload.bakeResult.vertexCount
                    );
                    upload.frame.ready = true;
                } catch (Throwable t) {
                    evictFrame(upload.frame);
                } finally {

                    releaseSlot(upload.slotIndex);
                    if (upload.holdsInFlight) {
                        inFlightBakes.decrementAndGet();
                    }
                }
            }
        } finally {
            // Unbinds once, and only if an upload was attempted.
            if (pboWrittenAny) {
                TexturePboCache.unbindPixelBuffer();
            }
        }
    }

    /**
     * Mobile and Intel renderers upload only on frames where frame % every == 1: with every = 3,
     * frames 1, 4, 7 and so on.
     */
    private static boolean shouldUploadThisFrame() {
        RenderSettings ri = RenderSettings.getInstance();
        boolean throttled = RenderSettings.isMobilePlatform() || (ri != null && ri.hasIntelRenderer());
        if (!throttled) {
            return true;
        }
        int every = SceneRenderState.uploadInterval();
        long frame = XyrenWorldRenderer.getFrame();

        return (frame % every) == 1;
    }

    /**
     * Binds primary to unit 14 and secondary to unit 15, skipping binds whose ids are already
     * cached, and leaves unit 0 active. The cached ids are reset only by clear and dispose, so these units are
     * expected to keep these textures between calls.
     */
    public static void bindAtlasTextures(TexturePboCache atlas) {
        if (atlas == null) return;

        if (boundTexture0 != atlas.primaryTexture) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE14);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, atlas.primaryTexture);
            boundTexture0 = atlas.primaryTexture;
        }
        if (boundTexture1 != atlas.secondaryTexture) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE15);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, atlas.secondaryTexture);
            boundTexture1 = atlas.secondaryTexture;
        }

        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Frames are marked invalid first, so worker bakes still running discard their results; queued
     * uploads are drained to free their slots, while the initialized state and atlas size are
     * kept.
     */
    public static synchronized void clear() {
        for (BakedFrame f : bakedFrames.values()) {
            f.valid = false;
        }
        bakedFrames.clear();
        readySequenceKeys.clear();
        drainPendingUploads();
        TextureAssetManager.refreshBakedRows();
        boundTexture0 = -1;
        boundTexture1 = -1;
        evictedCount.set(0);
        fallbackCount.set(0);
    }

    /**
     * Also disposes the atlas rows and resets the init state, so init must succeed again before
     * any request returns a frame.
     */
    public static void dispose() {
        for (BakedFrame f : bakedFrames.values()) {
            f.valid = false;
        }
        TextureAssetManager.disposeBakedRows();
        bakedFrames.clear();
        readySequenceKeys.clear();
        drainPendingUploads();
        initialized = false;
        initAttempted = false;
        cpuFallbackOnly = false;
        atlasMaxDim = defaultTextureDim;
        boundTexture0 = -1;
        boundTexture1 = -1;
        evictedCount.set(0);
        fallbackCount.set(0);
    }

    /**
     * Safe to call more than once: the row returns to its atlas only when this call removed the
     * map entry, and the keyed removes leave a newer frame under the same key in place.
     */
    private static void evictFrame(BakedFrame frame) {
        if (frame == null) return;
        frame.valid = false;
        persistentFrames.remove(frame.cacheKey, frame);
        persistentTimestamps.remove(frame.cacheKey);
        if (bakedFrames.remove(frame.cacheKey, frame)) {
            frame.atlas.release(frame.cacheKey, frame.row);
        }
    }

    /**
     * After sweeping idle persistent frames, it refuses when the estimated memory exceeds the
     * limit, when the atlas has fewer than 8 free rows, or when more than 2 bake slots are busy,
     * then takes one of at most 2 in-flight places. At width 4096 each frame counts 131072 bytes,
     * so on desktop 31 existing frames plus the new one make exactly 4 MB and pass, while 32
     * existing frames are refused.
     */
    private static boolean tryReserveInFlight(TexturePboCache atlas) {
        long now = System.currentTimeMillis();
        if (now - lastEvictionSweep > 1000) {
            lastEvictionSweep = now;
            for (Map.Entry<String, BakedFrame> e : persistentFrames.entrySet()) {
                if (!e.getValue().valid
                        || now - persistentTimestamps.getOrDefault(e.getKey(), 0L) > 3000
                ) {
                    if (persistentFrames.remove(e.getKey(), e.getValue())) {
                        persistentTimestamps.remove(e.getKey());
                        evictFrame(e.getValue());
                    }
                }
            }
        }

        long ramBytes = atlas.width * 32L;
        for (BakedFrame f : persistentFrames.values()) {
            ramBytes += f.atlas.width * 32L;
        }
        long maxRamMb = RenderSettings.isMobilePlatform() ? 2 : 4;
        if (ramBytes > maxRamMb * 1024L * 1024L) return false;

        if (atlas.freeSlotCount() < 8) return false;

        // inFlightCount covers both size classes, non-persistent bakes included.
        if (inFlightCount() > 2) return false;

        // Compare-and-set loop that lets at most 2 persistent bakes hold a reservation at once.
        while (true) {
            int cur = inFlightBakes.get();
            if (cur >= 2) return false;
            if (inFlightBakes.compareAndSet(cur, cur + 1)) return true;
        }
    }

    public static int cachedFrameCount() {
        return bakedFrames.size();
    }

    public static int readySequenceCount() {
        return readySequenceKeys.size();
    }

    public static int pendingUploadCount() {
        return pendingUploads.size();
    }

    public static int evictedTotal() {
        return evictedCount.get();
    }

    public static int fallbackTotal() {
        return fallbackCount.get();
    }

    /**
     * Drops queued results without uploading, so their frames never become ready, and returns each
     * held slot and reservation.
     */
    private static void drainPendingUploads() {
        PendingUpload job;
        while ((job = pendingUploads.poll()) != null) {
            releaseSlot(job.slotIndex);
            if (job.holdsInFlight) {
                inFlightBakes.decrementAndGet();
            }
        }
    }

    public static int inFlightCount() {
        return slotCounters[ATLAS_PRIMARY].get() + slotCounters[ATLAS_SECONDARY].get();
    }

    public static int atlasCount() {
        return TextureAssetManager.getBakedRowCount();
    }

    public enum Ownership {

        PERSISTENT,

        PERMANENT_CPU
    }

    /**
     * Carries a bake result with the slot and in-flight flag its worker took, so the flush
     * releases exactly what was acquired.
     */
    private static final class PendingUpload {
        final BakedFrame frame;
        final AnimatedMeshBaker.BakedMesh bakeResult;
        final int slotIndex;
        final boolean holdsInFlight;

        PendingUpload(
                BakedFrame frame,
                AnimatedMeshBaker.BakedMesh bakeResult,
                int slotIndex,
                boolean holdsInFlight
        ) {
            this.frame = frame;
            this.bakeResult = bakeResult;
            this.slotIndex = slotIndex;
            this.holdsInFlight = holdsInFlight;
        }
    }
}
