/*
 * Builds one map region's scene off the render thread and hands it over to the shared
 * RenderSettings state. setData allocates the grids and builder objects, then repeated
 * buildAndRefresh calls run buildScene once followed by bounded object promotion passes, returning
 * true while more passes are needed. Each call ends by publishing an immutable SceneStatus
 * snapshot, which the unsynchronized getters read. tryApply installs the built pair only when it
 * is ready and still the active job for the active region; cancel instead queues disposal of the
 * unpublished pair on the worker pool, and a claim flag lets only one of the two succeed.
 */
package com.alrevia.xyren.client.util.scene;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.definition.ClientTiming;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.render.terrain.EffectsRenderer;
import com.alrevia.xyren.client.render.terrain.TerrainRenderer;
import com.alrevia.xyren.client.scene.Camera;
import com.alrevia.xyren.client.scene.CollisionMap;

import java.util.concurrent.atomic.AtomicBoolean;

public class SceneBuilderJob {

    /**
     * Promotion pass cap for ordinary regions; constructed regions and full reloads use 3 instead.
     */
    private static final int passCap = 20;
    /**
     * Promotion stops once accumulated work time exceeds this many milliseconds.
     */
    private static final long workCapMs = 500L;

    private boolean debug = false;
    private RenderSettings scene = null;

    private boolean finished = false;
    private boolean decodeFlag = true;
    private boolean constructedFlag = false;
    private boolean streamed = false;

    private int regionX = 0;
    private int regionY = 0;

    private boolean preferWater = false;

    private byte[][] terrainData;
    private byte[][] objectData;
    private boolean constructNewRegion;
    private boolean fullRegionReload;
    private int[] waterLevels;
    private int baseX;
    private int baseY;
    private int[][][] constructedTerrain;
    private int sceneLevel;

    private boolean promoteFinal;
    private byte[][][] flagGrid;
    private int[][][] heightGrid;

    private MapPlane[] materials = null;
    private Camera terrainBuilder = null;
    private MapSection objectPromoter = null;
    private CollisionMap placementQueue = null;
    /**
     * Written by cancel from any thread and checked between build steps and promotion passes.
     */
    private volatile boolean cancelled = false;
    /**
     * Shown by describeScene and statusSummary.
     */
    private volatile String phase = "queued on scene worker";
    private volatile long phaseStartMs = System.currentTimeMillis();
    private boolean applied;
    private boolean disposed;
    /**
     * Ensures the disposal task is submitted at most once, however many times cancel runs.
     */
    private final AtomicBoolean cancelScheduled = new AtomicBoolean(false);
    /**
     * Set once, either by a successful apply or by cancel, so a job is applied at most once and a
     * cancelled job cannot be applied afterwards.
     */
    private final AtomicBoolean applyClaimed = new AtomicBoolean(false);

    private long startMs = System.currentTimeMillis();
    private boolean readyLogged = false;
    private int promotionPasses = 0;
    private long promotionWorkMs = 0L;
    private boolean promotionComplete = false;
    private long lastProgressLogMs = 0L;
    /**
     * Replaced whole by refreshStatus so unsynchronized readers see one consistent set of values;
     * a pending count of -1 means there is no placement queue.
     */
    private volatile SceneStatus status = new SceneStatus(false, false, false, false, false, -1);

    /**
     * Setting the same phase again keeps its start time, so the age in describeScene measures time
     * since the phase last changed.
     */
    private void setPhase(String phase) {
        if (phase.equals(this.phase)) {
            return;
        }
        this.phase = phase;
        this.phaseStartMs = System.currentTimeMillis();
    }

    public String describeScene() {
        SceneStatus current = status;
        return "scene " + regionX + "," + regionY
                + " phase=" + phase
                + " age=" + (System.currentTimeMillis() - phaseStartMs) + "ms"
                + " ready=" + current.ready
                + " promotion=" + current.promoted
                + " pending placements=" + current.pendingPlacements;
    }

    public String statusSummary() {
        SceneStatus current = status;
        return phase + ":ready=" + current.ready + ":pending=" + current.pendingPlacements;
    }

    public String describeObjectDecoder() {
        return placementQueue == null ? "object decoder waiting for scene setup" : placementQueue.describe();
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionY() {
        return regionY;
    }

    public boolean isStreamed() {
        return streamed;
    }

    public int getPendingPlacements() {
        return status.pendingPlacements;
    }

    public boolean isPromoted() {
        return status.promoted;
    }

    public SceneBuilderJob(RenderSettings scene) {
        if (debug) {
            System.out.println("[SceneBuilderJob]: init");
        }
        this.scene = scene;
    }

    /**
     * Same as tryApply, but a refusal throws instead of returning false.
     */
    public synchronized void publish(RenderSettings target) {
        if (!tryApply(target)) {
            throw new IllegalStateException("Cannot publish an unready, stale or retired Scene");
        }
    }

    /**
     * Takes this job's monitor and then RenderSettings.sceneLock, in that order, so the job cannot
     * change while the shared scene is swapped.
     */
    public synchronized boolean tryApply(RenderSettings target) {
        synchronized (RenderSettings.sceneLock) {
            return applyIfReady(target);
        }
    }

    private boolean applyIfReady(RenderSettings target) {
        if (debug) {
            System.out.println("[SceneBuilderJob]: apply");
        }
        // The claim is attempted last, so it is taken only when every other check has passed and a
        // failed check leaves the job applicable later.
        if (!status.ready || cancelled || disposed || applied
                || RenderSettings.activeJob != this
                || scene != target
                || regionX != RenderSettings.activeRegionX
                || regionY != RenderSettings.activeRegionY
                || terrainBuilder == null
                || objectPromoter == null
                || placementQueue == null
                || !applyClaimed.compareAndSet(false, true)) {
            return false;
        }
        Camera previousBuilder = RenderSettings.activeTerrainBuilder;
        MapSection previousPromoter = RenderSettings.activeMapSection;
        // The outgoing builder is retired before the new one replaces it.
        if (previousBuilder != null) {
            previousBuilder.retire();
        }
        RenderSettings.activeMapSection = objectPromoter;
        RenderSettings.activeCollisionMap = placementQueue;
        RenderSettings.activeTerrainBuilder = terrainBuilder;
        target.materials = materials;
        target.heightGrid = heightGrid;
        target.flagGrid = flagGrid;
        TerrainRenderer.markWindowDirty();
        applied = true;
        EffectsRenderer.recordTransition(previousBuilder, previousPromoter, "sceneApply");
        // The target now holds the grids; the raw terrain and object data are dropped here, while
        // materials and constructedTerrain stay referenced.
        heightGrid = null;
        flagGrid = null;
        waterLevels = null;
        terrainData = null;
        objectData = null;
        return true;
    }

    /**
     * The claim is set before the flag, so an apply running at the same time fails at its
     * compare-and-set even before it can see cancelled.
     */
    public void cancel() {
        applyClaimed.set(true);
        cancelled = true;
        scheduleCancel();
    }

    private void scheduleCancel() {
        if (!cancelScheduled.compareAndSet(false, true)) {
            return;
        }
        // Without a running pool nothing is disposed, and the unpublished pair stays as it is.
        if (SignLink.workerPool == null || SignLink.workerPool.isShutdown()) {
            return;
        }
        try {
            SignLink.workerPool.execute(new Runnable() {
                @Override public void run() { disposeUnpublished("cancel"); }
            });
        } catch (RuntimeException ignored) {
            // a rejected task leaves the unpublished pair as it is
        }
    }

    /**
     * Synchronized, so it waits for any buildAndRefresh in progress; it does nothing once applied,
     * because the pair then belongs to RenderSettings, and does nothing if already disposed.
     */
    private synchronized void disposeUnpublished(String reason) {
        if (applied || disposed) {
            return;
        }
        if (terrainBuilder != null) {
            terrainBuilder.release();
        }
        if (objectPromoter != null) {
            objectPromoter.dispose();
        }
        terrainBuilder = null;
        objectPromoter = null;
        placementQueue = null;
        materials = null;
        flagGrid = null;
        heightGrid = null;
        waterLevels = null;
        terrainData = null;
        objectData = null;
        constructedTerrain = null;
        disposed = true;
        System.out.println("[SceneLifecycle] unpublishedPairDisposed reason=" + reason);
        // Republishes the snapshot so isDisposed and the ready flags reflect the disposal.
        refreshStatus();
    }

    /**
     * Reads the snapshot, so this turns true only after disposeUnpublished has refreshed it.
     */
    public boolean isDisposed() {
        return status.disposedFlag;
    }

    /**
     * Visible needs only a built scene whose placements are settled, not finished promotion, so it
     * can be true before isSceneReady.
     */
    public boolean isVisibleReady() {
        return !cancelled && status.visible;
    }

    public boolean isSceneReady() {
        return !cancelled && status.ready;
    }

    public boolean isSceneUsable() {
        return !cancelled && status.ready;
    }

    private void refreshStatus() {
        CollisionMap placements = placementQueue;
        // Built needs finished, a placement queue and no disposal; because built is checked first,
        // placements.isReady is reached only when placements is non-null.
        boolean built = finished && placements != null && !disposed;
        int pending = placements != null ? placements.countPending() : -1;
        boolean ready = !cancelled && built && placements.isReady() && promotionComplete;
        boolean visible = built && placements.isSettled();
        // The ready line is logged only the first time ready is seen.
        if (ready && !readyLogged) {
            readyLogged = true;
            System.out.println("[SceneBuilderJob] sceneReady pendingVisualPlacements=" + pending
                    + " initialPasses=" + promotionPasses
                    + " initialWorkMs=" + promotionWorkMs
                    + " elapsed=" + (System.currentTimeMillis() - startMs)
                    + "ms xyrenInitialPromotion=true xyrenPostPublishDrain=true");
        }
        status = new SceneStatus(finished, promotionComplete, ready, visible, disposed, pending);
    }

    /**
     * The finally block republishes the status even when the build throws, so readers see the
     * latest flags after a failure.
     */
    public synchronized boolean buildAndRefresh() {
        try {
            return buildOnce();
        } finally {
            refreshStatus();
        }
    }

    /**
     * Returns true only while promotion still needs more calls; it returns false on cancellation,
     * when the queue is gone, or once promotion is complete.
     */
    private boolean buildOnce() {
        if (cancelled) {
            disposeUnpublished("cancel-before-build");
            return false;
        }
        if (!finished) {
            buildScene();
            if (cancelled) {
                disposeUnpublished("cancel-after-build");
                return false;
            }
            // buildScene returns silently when terrainData is null, leaving finished false, which
            // ends here as an exception rather than a silent no-op.
            if (!finished || placementQueue == null) {
                throw new IllegalStateException("Scene builder ended without a publishable scene");
            }
        }
        // Reached when a finished job has since lost its queue, for example after disposal.
        if (placementQueue == null) {
            return false;
        }
        promoteObjects();
        if (cancelled) {
            disposeUnpublished("cancel-during-promotion");
            return false;
        }
        return !promotionComplete;
    }

    /**
     * Each pass lets the promoter render once and then counts pending placements. The pass ends
     * promotion as ready when none are pending or the queue is settled, and as budget when the
     * pass cap or the work cap is reached. For example, a constructed region with cap 3 finishes
     * as budget after its third pass unless it settles first.
     */
    private void promoteObjects() {
        setPhase("promoting object placements");
        if (promotionPasses == 0) {
            ClientTiming.waitMillis(10);
        }
        while (!promotionComplete && !cancelled && placementQueue != null && objectPromoter != null && placementQueue.isReady()) {
            int pendingBeforePass = placementQueue.countPending();
            // Checked before the pass, so a call made after the cap was reached by an earlier call
            // closes promotion without rendering again.
            if (promotionPasses >= passCapFor()) {
                finishPromotion("budget", pendingBeforePass);
                break;
            }
            long passStartMs = System.currentTimeMillis();
            ClientTiming.waitMillis(10);
            objectPromoter.renderView(scene);
            long passMs = System.currentTimeMillis() - passStartMs;
            promotionPasses++;
            int pendingAfterPass = placementQueue.countPending();
            if (pendingAfterPass <= 0 || placementQueue.isSettled()) {
                finishPromotion("ready", pendingAfterPass);
                break;
            }
            // The work total tested here does not yet include this pass, since it is added further
            // down, so the check reflects earlier passes only.
            if (cancelled || isOverWorkBudget(promotionWorkMs)) {
                if (!cancelled) {
                    finishPromotion("budget", pendingAfterPass);
                }
                break;
            }
            // No sleep after the pass that reaches the cap.
            if (promotionPasses < passCapFor()) {
                try {
                    Thread.sleep(sleepForPass(passMs));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // Returns with promotion unfinished, so buildOnce reports that more calls are
                    // needed; the interrupt flag is restored for the caller.
                    return;
                }
            }
            // Measured from before the wait, so the wait, the render and the sleep all count
            // toward the 500 ms budget.
            promotionWorkMs += System.currentTimeMillis() - passStartMs;
            if (promotionPasses >= passCapFor()) {
                finishPromotion("budget", pendingAfterPass);
                break;
            }
            long nowMs = System.currentTimeMillis();
            // Progress is logged at most about once a second.
            if (nowMs - lastProgressLogMs > 1000L) {
                lastProgressLogMs = nowMs;
                System.out.println("[SceneBuilderJob] initialPromotion"
                        + " pass=" + promotionPasses
                        + " workMs=" + promotionWorkMs
                        + " pendingBefore=" + pendingBeforePass
                        + " pendingAfter=" + pendingAfterPass
                        + " xyrenPassCap=" + passCapFor()
                        + " complete=false"
                        + " xyrenSceneBuilder=true");
            }
        }
    }

    /**
     * Constructed regions and full region reloads get a smaller promotion pass cap.
     */
    private int passCapFor() {
        return constructNewRegion || fullRegionReload ? 3 : passCap;
    }

    /**
     * Strictly greater, so exactly 500 ms is still within budget.
     */
    static boolean isOverWorkBudget(long promotionWorkMs) {
        return promotionWorkMs > workCapMs;
    }

    /**
     * Aims for about 15 ms per pass with at least 5 ms of sleep: a 4 ms pass sleeps 11 ms, a 12 ms
     * pass sleeps 5 ms.
     */
    static long sleepForPass(long passMs) {
        return Math.max(5L, 15L - passMs);
    }

    /**
     * Marks promotion complete whatever the pending count, so a budget finish can leave placements
     * pending.
     */
    private void finishPromotion(String reason, int pending) {
        promotionComplete = true;
        System.out.println("[SceneBuilderJob] initialPromotion complete"
                + " reason=" + reason
                + " passes=" + promotionPasses
                + " workMs=" + promotionWorkMs
                + " pending=" + pending
                + " xyrenPassCap=" + passCapFor()
                + " xyrenWorkCapMs=" + workCapMs
                + " constructNewRegion=" + constructNewRegion
                + " fullRegionReload=" + fullRegionReload
                + " xyrenSceneBuilder=true");
    }

    /**
     * Must run before buildAndRefresh, since it creates every object the build uses;
     * fullRegionReload comes from RenderSettings.fullReloadFlag at this moment, not from the
     * arguments.
     */
    public void setData(boolean preferWater, boolean streamed, byte[][] terrainData, byte[][] objectData, int[][][] sceneData,
                        boolean constructNewRegion, int[] waterLevels, int baseX, int baseY, int regionX, int regionY,
                        int[][][] constructedTerrain, int sceneLevel, boolean promoteFinal, boolean constructedFlag,
                        byte[][][] tileFlags) {
        if (debug) {
            System.out.println("[SceneBuilderJob]: data");
        }
        this.preferWater = preferWater;
        this.streamed = streamed;
        this.terrainData = terrainData;
        this.objectData = objectData;
        this.constructNewRegion = constructNewRegion;
        this.fullRegionReload = RenderSettings.fullReloadFlag;
        this.waterLevels = waterLevels;
        this.baseX = baseX;
        this.baseY = baseY;
        this.regionX = regionX;
        this.regionY = regionY;
        this.constructedTerrain = constructedTerrain;
        this.sceneLevel = sceneLevel;
        this.promoteFinal = promoteFinal;
        this.constructedFlag = constructedFlag;
        
        this.heightGrid = new int[5][105][105];
        this.flagGrid = new byte[5][104][104];
        boolean waterPreference = this.preferWater;
        Camera activeBuilder = RenderSettings.activeTerrainBuilder;
        boolean previousPreserved = activeBuilder != null
                && activeBuilder.isActive();
        // Preservation is skipped only for a full reload when there is no active previous builder.
        boolean skipPreserve = fullRegionReload && !previousPreserved;
        this.terrainBuilder = new Camera(heightGrid, flagGrid,
                baseX, baseY, constructNewRegion,
                waterPreference, skipPreserve);

        this.materials = new MapPlane[4];
        for (int i = 0; i < materials.length; i++) {
            materials[i] = new MapPlane(i);
        }

        // The queue, builder and promoter share the same height and flag grids, so the build
        // writes straight into the arrays later handed to the target.
        this.placementQueue = new CollisionMap(flagGrid, heightGrid);
        this.objectPromoter = new MapSection(placementQueue, terrainBuilder, materials);
    }

    /**
     * Runs either the ordinary or the constructed sequence of decode, fill, finalize, water and
     * object steps, timing each step for the finish log. Any exception sets a FAILED phase and is
     * rethrown wrapped, leaving finished false.
     */
    public void buildScene() {
        if (terrainData == null) {
            return;
        }
        long buildStartMs = System.currentTimeMillis();
        int terrainRegions = countRegions(terrainData);
        int objectRegions = countRegions(objectData);
        System.out.println("[SceneBuilderJob] sceneBuildStart"
                + " region=(" + regionX + "," + regionY + ")"
                + " base=(" + baseX + "," + baseY + ")"
                + " construct=" + constructNewRegion
                + " terrainRegions=" + terrainRegions
                + " objectRegions=" + objectRegions
                + " xyrenWorkerSceneBuilder=true");
        long prepareNs = System.nanoTime();
        ClientTiming.markStart();

        if (debug) {
            System.out.println("[SceneBuilderJob]: load");
        }
        scene.load();
        prepareNs = System.nanoTime() - prepareNs;
        long terrainNs = 0L;
        long missingNs = 0L;
        long floorNs = 0L;
        long objectNs = 0L;
        long waterNs = 0L;
        long baseNs = 0L;
        long finalizeNs = 0L;
        try {

            setPhase("initializing scene");
            terrainBuilder.initialize(waterLevels, terrainData, objectData);

            long phaseNs = System.nanoTime();
            terrainBuilder.setDetailLevel(3);
            baseNs += System.nanoTime() - phaseNs;

            // Static and therefore shared by every job, so the last job to build sets it.
            CollisionMap.sceneLevel = sceneLevel;

            if (!constructNewRegion) {

                setPhase("decoding terrain");

                phaseNs = System.nanoTime();
                objectPromoter.drawTiles(terrainData, waterLevels, baseX, baseY, regionX, regionY);
                terrainNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("filling missing terrain");
                objectPromoter.fillEmptyTiles(terrainData, waterLevels, baseX, baseY, regionY);
                missingNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("finalizing terrain");
                objectPromoter.renderAll();
                floorNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("applying water heights");
                terrainBuilder.getWaterModel().applyWater(terrainBuilder);
                waterNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("decoding objects");
                objectPromoter.drawObjects(objectData, waterLevels, baseX, baseY);
                objectNs += System.nanoTime() - phaseNs;

            }

            if (constructNewRegion) {

                phaseNs = System.nanoTime();
                setPhase("decoding constructed terrain");
                objectPromoter.drawLayers(terrainData, waterLevels, constructedTerrain);
                terrainNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("filling constructed terrain");
                objectPromoter.fillHoles(constructedTerrain);
                missingNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("finalizing constructed terrain");
                objectPromoter.renderAll();
                floorNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("applying water heights");
                terrainBuilder.getWaterModel().applyWater(terrainBuilder);
                waterNs += System.nanoTime() - phaseNs;

                phaseNs = System.nanoTime();
                setPhase("decoding constructed objects");
                objectPromoter.drawLayersFlagged(objectData, waterLevels, constructedTerrain, decodeFlag);
                objectNs += System.nanoTime() - phaseNs;
            }

            phaseNs = System.nanoTime();
            setPhase("finalizing scene");
            int maxLevel = CollisionMap.renderLevel;
            if (maxLevel > sceneLevel) {
                maxLevel = sceneLevel;
            }
            if (maxLevel < sceneLevel - 1) {
                int minLevel = sceneLevel - 1;
            }

            // promoteFinal picks CollisionMap.renderLevel as the render layer; otherwise layer 0
            // is used.
            if (promoteFinal) {
                terrainBuilder.setRenderLayer(CollisionMap.renderLevel);
            } else {
                terrainBuilder.setRenderLayer(0);
            }
            // The time spent setting the detail level earlier is folded into the finalize figure.
            finalizeNs = baseNs + (System.nanoTime() - phaseNs);

        } catch (Exception e) {
            setPhase("FAILED: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            throw new IllegalStateException("Scene build failed for region " + regionX + "," + regionY, e);
        }
        // Set only after every step has succeeded.
        finished = true;
        setPhase("initial object promotion");

        System.out.println("[SceneBuilderJob] sceneBuildFinish"
                + " region=(" + regionX + "," + regionY + ")"
                + " elapsedMs=" + (System.currentTimeMillis() - buildStartMs)
                + " construct=" + constructNewRegion
                + " terrainRegions=" + terrainRegions
                + " objectRegions=" + objectRegions
                + " phaseMs=(prepare=" + nanosToMillis(prepareNs)
                + ",terrain=" + nanosToMillis(terrainNs)
                + ",missing=" + nanosToMillis(missingNs)
                + ",floor=" + nanosToMillis(floorNs)
                + ",objects=" + nanosToMillis(objectNs)
                + ",water=" + nanosToMillis(waterNs)
                + ",finalize=" + nanosToMillis(finalizeNs)
                + ") xyrenWorkerSceneBuilder=true");
    }

    private static long nanosToMillis(long nanos) {
        return nanos / 1_000_000L;
    }

    /**
     * Counts the non-null entries and treats a null array as zero regions.
     */
    private static int countRegions(byte[][] regions) {
        if (regions == null) {
            return 0;
        }
        int count = 0;
        for (byte[] region : regions) {
            if (region != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads the snapshot, so this stays false until refreshStatus runs after a successful build.
     */
    public boolean isFinished() {
        return status.built;
    }

    /**
     * Immutable so that one volatile read gives a consistent view of all six values.
     */
    private static final class SceneStatus {
        final boolean built;
        final boolean promoted;
        final boolean ready;
        final boolean visible;
        final boolean disposedFlag;
        final int pendingPlacements;

        SceneStatus(boolean built, boolean promoted, boolean ready, boolean visible,
                    boolean disposedFlag, int pendingPlacements) {
            this.built = built;
            this.promoted = promoted;
            this.ready = ready;
            this.visible = visible;
            this.disposedFlag = disposedFlag;
            this.pendingPlacements = pendingPlacements;
        }
    }

}
