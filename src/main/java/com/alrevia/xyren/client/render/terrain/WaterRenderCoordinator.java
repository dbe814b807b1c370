/*
 * Prepares water for each frame and manages the lifetime of retired scene pairs. renderWaterFrame
 * runs once per frame key. It sweeps queued scenes, picks the scene whose water is shown and
 * collects its visible surfaces, then loads the shader and atlas and finds the surface nearest the
 * focus tile to set the reflection height. Above quality 1 it also renders reflection, refraction
 * and depth targets, and it stores the camera, anchor and presented-scene state in static fields.
 * redrawPresented draws with that state in a depth prepass and a blended pass, so it must follow
 * renderWaterFrame in the same frame. Scenes queued by enqueueScene are disposed once nothing uses
 * them, and their built meshes can be kept for up to 3000 ms and installed into matching rebuilt
 * surfaces.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.net.maritime.WaveField;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.util.region.MapRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * Prepares and draws water surfaces, including the reflection, refraction and
 * depth target passes, and hands water meshes over between scene pairs.
 *
 * <p>{@link #describeStats()} formats the timing and count diagnostics of the
 * latest frame.</p>
 */
public final class WaterRenderCoordinator
{
    /** Atlas texture id of the water ripple layer. */
    private static final int rippleTextureId = 826;

    /**
     * True on non-mobile platforms, or on mobile when the system property xyren.deepFrameTrace is
     * set; it gates the region-change probe log and the reflection log.
     */
    private static final boolean deepFrameTrace = !RenderSettings.isMobilePlatform()
        || Boolean.getBoolean("xyren.deepFrameTrace");

    // Texture id set reused across frames: the ripple texture plus one entry per visible surface.
    private static final IntSet textureIdSet = new IntSet();
    /**
     * Backing array returned by collectTextureIds; it is reallocated only when the distinct id
     * count changes, so callers get the same array back and its contents are overwritten on the
     * next call.
     */
    private static int[] textureIds = new int[0];

    // ---- Scene pair hand-off ----
    // Scene pairs queued for disposal once no longer in use.
    private static final ArrayList<PendingScene> pendingScenes = new ArrayList<PendingScene>();

    // Scene generation, advanced under the pendingScenes lock.
    private static long sceneGeneration;

    // Generation last seen by the sweep; captured water is dropped when it changes.
    private static long presentedGeneration;

    // Water meshes retained from disposed scenes until matching surfaces are rebuilt or they expire.
    private static final ArrayList<CapturedWater> capturedWaters = new ArrayList<CapturedWater>();

    /**
     * Counts hand-off batches: captureWaterSurfaces increments it only when capturing into an
     * empty list, so scenes captured while earlier water still waits share one batch.
     */
    private static long handoffCount;

    /**
     * Last batch for which the consumed line was printed; starting at Long.MIN_VALUE makes it
     * differ from handoffCount, which starts at 0, so the first batch is logged.
     */
    private static long consumedHandoffCount = Long.MIN_VALUE;

    /**
     * Last batch for which stageRetainedWater printed its stage line; same Long.MIN_VALUE start as
     * the consumed counter.
     */
    private static long stagedHandoffCount = Long.MIN_VALUE;

    // ---- Render state ----
    private static WaterShader waterShader;
    /**
     * Created lazily above quality 1 and disposed by releaseReflectionTargets whenever the clamped
     * quality drops to 1 or below.
     */
    private static WaterFramebuffers reflectionTargets;

    /** Animation timer: sim time when the wind snapshot is fresh, else seconds accumulated
     *  from frame deltas. */
    private static float waterTime;

    /**
     * Zero until the first sample; updateWaterTime skips the delta step while it is zero, so the
     * first frame adds no time.
     */
    private static long lastTimeSampleNanos;

    /**
     * Frame key for which updateWaterTime last advanced; Integer.MIN_VALUE forces an update on the
     * first call.
     */
    private static int lastWorldKey = Integer.MIN_VALUE;

    /** Fresh wind snapshot sourced from {@link Client}. */
    private static MaritimeWorld windSource;

    // ---- Per-frame scratch (avoid allocation) ----
    private static final Matrix4 projectionMatrix = new Matrix4();
    /**
     * Filled by TerrainRenderer.loadCameraMatrices in renderWaterFrame and reused by drawSurfaces
     * and the refraction passes, so drawing relies on a prepare in the same frame.
     */
    private static final Matrix4 cameraMatrix = new Matrix4();

    private static final Matrix4 modelMatrix = new Matrix4();
    private static final Matrix3 normalMatrix = new Matrix3();
    /**
     * Receives the fog parameters from TerrainRenderer.copyFogParams; drawPresented uploads them
     * only when hasProfile is true.
     */
    private static final float[] clipPlane = new float[12];

    private static final Matrix4 reflectionMatrix = new Matrix4();
    /**
     * Shared by the refraction and depth passes of one frame and cleared in the finally block
     * after all target passes.
     */
    private static final XyrenWorldRenderer.VisibilityCache worldCaptureState = new XyrenWorldRenderer.VisibilityCache();

    private static float waterSurfaceY = 0;
    /**
     * Frame key whose water was prepared, or Integer.MIN_VALUE when none is. It is compared with
     * XyrenWorldRenderer.getFrame() to prepare at most once per frame and to allow drawing only
     * for that frame.
     */
    private static volatile int presentedKey = Integer.MIN_VALUE;
    /**
     * Quality after any fallback to 1 when the targets could not be allocated.
     */
    private static int presentedQuality;

    private static boolean presentedReflections;

    /**
     * Scene whose surfaces are drawn; the sweep clears it when that scene is disposed.
     */
    private static ObjectGrid presentedScene;
    /**
     * Camera position and angles captured in renderWaterFrame, taken from the terrain cache when
     * its plane is visible and otherwise from ObjectGrid's camera fields. The reflection pass and
     * the frame uniforms consume them.
     */
    private static int reflectDirX, reflectDirY, reflectDirZ;
    private static int clipBaseA, clipBaseB, clipSpan;
    private static int waterPhase;
    private static float waterScale;
    private static int regionX, regionY;
    private static int centerX;
    private static int centerY;
    /**
     * Position for the shader's player uniform, in the units of Client.localPlayer.x; the tile
     * fallback multiplies tile coordinates by 128.
     */
    private static int anchorX, anchorY, anchorLayer;
    /**
     * Focus tile relative to the pair origin; drawSurfaces rebuilds shader points only for
     * surfaces within squared distance 1600 of it.
     */
    private static float focusX;

    private static float focusY;

    /**
     * Result of copyFogParams for the latest prepare.
     */
    private static boolean hasProfile;

    // ---- Deep-trace dedup state ----
    private static long lastProbeKey = -1;
    /**
     * Dedup state for the deep-trace probe: it rebuilds and logs only when the region base or the
     * flag word changes. The sweep resets these to -1 so the next frame logs again.
     */
    private static int lastProbeFlags = -1;

    /**
     * Region key of the last reflection log line; -1 forces the next one.
     */
    private static long lastReflectKey = -1;

    // ---- Diagnostic stats ----
    private static volatile long frameNanos;

    /**
     * Per-phase timings of the latest frame in nanoseconds. renderWaterFrame sets them through
     * recordStats, and drawPresented adds its setup, build and draw times on top.
     */
    private static volatile long probeRebuildNanos, surfaceRebuildNanos, shaderNanos, fboEnsureNanos;

    private static volatile long viewNanos, nearestNanos, fboPassNanos, surfaceSetupNanos, surfaceBuildNanos, surfaceDrawNanos;

    private static volatile int qualityLevel, queuedTextureCount, surfacesBuilt, surfacesDrawn;

    private static volatile int priorityCount, prioritySource, priorityCandidates;

    /**
     * Packed results of the three target passes, split with XyrenWorldRenderer.unpackHigh and
     * unpackLow when formatted.
     */
    private static volatile long reflectionKey, refractionKey, depthKey;

    private static volatile boolean reflectionsActive, refractionActive;
    private static volatile String reason = "none";

    /**
     * Dedup state for logTargets: a line is printed only when the centre or the result flags
     * change.
     */
    private static long lastTargetsKey = Long.MIN_VALUE;

    private static int lastTargetsFlags = -1;

    private WaterRenderCoordinator()
    {
    }

    /**
     * Filters the registry's surfaces with isSurfaceVisible, publishes the result to
     * TextureAssetManager as the overlay surfaces and returns a new list.
     */
    private static ArrayList<WaterSurface> collectVisible(HeightSampler registry, ObjectGrid sc) {
        ArrayList<WaterSurface> list = new ArrayList<WaterSurface>();
        for (WaterSurface ws : registry.getSurfaces()) {
            if (isSurfaceVisible(ws, sc)) {
                list.add(ws);
            }
        }
        TextureAssetManager.setOverlayQueue(list);
        return list;
    }

    /**
     * Gathers the ripple texture id plus each visible surface's atlas layer, without duplicates.
     * Example: layers 5, 5 and 7 give three ids. The array is resized only if the previous call
     * had a different count, and its order follows IntSet iteration, not insertion. A null list or
     * null entries are skipped.
     */
    private static int[] collectTextureIds(ArrayList<WaterSurface> visible) {
        int surfaceCount = visible == null ? 0 : visible.size();
        textureIdSet.clear();
        textureIdSet.add(rippleTextureId);
        for (int i = 0; i < surfaceCount; i++) {
            WaterSurface ws = visible.get(i);
            if (ws != null) {
                textureIdSet.add(ws.atlasLayer);
            }
        }
        if (textureIds.length != textureIdSet.size) {
            textureIds = new int[textureIdSet.size];
        }
        int index = 0;
        for (IntSet.IntSetIterator iterator = textureIdSet.iterator(); iterator.hasNext;) {
            textureIds[index++] = iterator.next();
        }
        return textureIds;
    }

    private static TerrainAtlas prepareAtlas(ArrayList<WaterSurface> visible) {
        // Textures are requested before the atlas is returned; the atlas may still be loading,
        // which bindAtlas handles.
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        TextureAssetManager.isWallFirstLayersLoaded(collectTextureIds(visible));
        return atlas;
    }

    /**
     * Binds the atlas to texture unit 0 when it is loaded, otherwise GlState's fallback texture.
     */
    private static void bindAtlas(TerrainAtlas atlas) {
        if (atlas.isLoaded()) {
            atlas.bind(0);
        } else {
            TextureAssetManager.bindBlankArray(Gdx.gl30, 0);
        }
    }

    /**
     * On mobile with the floor worker, water is withheld until the terrain shows at least one
     * floor or a static area mesh exists; renderWaterFrame then records 'android-floor-bootstrap'
     * and returns.
     */
    private static boolean shouldBootstrapFloor() {
        return RenderSettings.isMobilePlatform()
            && Client.usesFloorWorker()
            && TextureAssetManager.terrainRenderer.getVisibleFloorCount() <= 0
            && StaticAreaMesh.getReadyMeshCount() == 0;
    }

    /**
     * Refreshes detail and starts an async build for every surface whose updateAtlas reports a
     * change. The returned count comes from WaterSurface.takeRebuildCount, taken before these
     * builds start, so it reflects rebuilds reported since the previous take rather than those
     * started here.
     */
    private static int refreshSurfaces(ArrayList<WaterSurface> visible, TerrainAtlas atlas) {
        int rebuildCount = WaterSurface.takeRebuildCount();
        for (WaterSurface ws : visible) {
            if (ws != null && ws.updateAtlas(atlas)) {
                ws.updateDetail();
                ws.startAsyncBuild();
            }
        }
        return rebuildCount;
    }

    /**
     * Quality 0 or 1 draws without targets, so the framebuffers are disposed and recreated lazily
     * if quality rises again.
     */
    static void releaseReflectionTargets(int waterQuality) {
        if (waterQuality <= 1 && reflectionTargets != null) {
            reflectionTargets.dispose();
            reflectionTargets = null;
        }
    }

    /** True when a loaded region lies in the 3x3 neighbourhood of the surface on its plane. */
    private static boolean isSurfaceVisible(WaterSurface ws, ObjectGrid sc) {
        // The surface plane must index sc.tiles and that plane's array must exist; planes out of
        // range count as not visible rather than throwing.
        return ws != null && sc != null && sc.tiles != null && ws.plane >= 0 && ws.plane < sc.tiles.length
            && sc.tiles[ws.plane] != null
            && hasVisibleTile(ws, sc, ws.plane);
    }

    /**
     * Probes the surface offset and the offsets 8 tiles to each side on both axes, nine positions
     * in all, and returns true at the first whose region is loaded. Example: offsetX 0 probes x =
     * -8 (skipped), 0 and 8. Null or out-of-range columns are skipped.
     */
    private static boolean hasVisibleTile(WaterSurface ws, ObjectGrid sc, int plane) {
        for (int dx = -1; dx <= 1; dx++) {
            int tx = ws.offsetX + dx * 8;
            if (tx < 0 || tx >= sc.tiles[plane].length || sc.tiles[plane][tx] == null) {
                continue;
            }
            for (int dy = -1; dy <= 1; dy++) {
                int ty = ws.offsetY + dy * 8;
                if (ty >= 0 && ty < sc.tiles[plane][tx].length && XyrenWorldRenderer.isRegionLoaded(plane, tx, ty)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static double toMillis(long nanos) {
        // Example: 2,500,000 ns gives 2.5 ms.
        return nanos / 1_000_000.0;
    }

    /**
     * Used for early exits before any surface work. It clears the overlay surfaces, zeroes all
     * phase timings and target keys, and keeps the renderer's sample counters; a null reason
     * becomes 'skip'.
     */
    private static void recordPrepareStats(String currentReason, long frameStart, int qualityLevel) {
        TextureAssetManager.setOverlayQueue(Collections.<WaterSurface>emptyList());
        frameNanos = System.nanoTime() - frameStart;
        probeRebuildNanos = 0;
        surfaceRebuildNanos = 0;
        shaderNanos = 0;
        fboEnsureNanos = 0;
        viewNanos = 0;
        nearestNanos = 0;
        fboPassNanos = 0;
        surfaceSetupNanos = 0;
        surfaceBuildNanos = 0;
        surfaceDrawNanos = 0;
        WaterRenderCoordinator.qualityLevel = qualityLevel;
        queuedTextureCount = TextureAssetManager.overlayQueue.size();
        surfacesBuilt = 0;
        surfacesDrawn = 0;
        priorityCount = XyrenWorldRenderer.getLastSampleRank();
        prioritySource = XyrenWorldRenderer.getLastSampleWeight();
        priorityCandidates = XyrenWorldRenderer.getLastSampleDelta();
        reflectionKey = 0;
        refractionKey = 0;
        depthKey = 0;
        reflectionsActive = false;
        refractionActive = false;
        reason = currentReason == null ? "skip" : currentReason;
    }

    /**
     * Does the same zeroing as recordPrepareStats, but leaves the overlay surfaces untouched, also
     * zeroes the priority counters and defaults the reason to 'hold'.
     */
    private static void recordHoldStats(String currentReason, long frameStart, int qualityLevel) {
        frameNanos = System.nanoTime() - frameStart;
        probeRebuildNanos = 0;
        surfaceRebuildNanos = 0;
        shaderNanos = 0;
        fboEnsureNanos = 0;
        viewNanos = 0;
        nearestNanos = 0;
        fboPassNanos = 0;
        surfaceSetupNanos = 0;
        surfaceBuildNanos = 0;
        surfaceDrawNanos = 0;
        WaterRenderCoordinator.qualityLevel = qualityLevel;
        queuedTextureCount = TextureAssetManager.overlayQueue.size();
        surfacesBuilt = 0;
        surfacesDrawn = 0;
        priorityCount = 0;
        prioritySource = 0;
        priorityCandidates = 0;
        reflectionKey = 0;
        refractionKey = 0;
        depthKey = 0;
        reflectionsActive = false;
        refractionActive = false;
        reason = currentReason == null ? "hold" : currentReason;
    }

    /**
     * Stores one frame's measurements. Target keys are zeroed only when refraction did not run;
     * otherwise the keys renderWaterFrame wrote just before are kept. A null reason becomes
     * 'draw'.
     */
    private static void recordStats(String currentReason,
                                    long frameElapsed,
                                    long probeElapsed,
                                    long setupTime,
                                    long shaderTime,
                                    long targetTime,
                                    long projectionTime,
                                    long nearestTime,
                                    long renderTime,
                                    long prepareTime,
                                    long buildTime,
                                    long drawTime,
                                    int qualityLevel,
                                    boolean reflectionsActive,
                                    boolean refractionActive,
                                    int surfacesBuilt,
                                    int surfacesDrawn) {
        frameNanos = frameElapsed;
        probeRebuildNanos = probeElapsed;
        surfaceRebuildNanos = setupTime;
        shaderNanos = shaderTime;
        fboEnsureNanos = targetTime;
        viewNanos = projectionTime;
        nearestNanos = nearestTime;
        fboPassNanos = renderTime;
        surfaceSetupNanos = prepareTime;
        surfaceBuildNanos = buildTime;
        surfaceDrawNanos = drawTime;
        queuedTextureCount = TextureAssetManager.overlayQueue.size();
        WaterRenderCoordinator.qualityLevel = qualityLevel;
        priorityCount = XyrenWorldRenderer.getLastSampleRank();
        prioritySource = XyrenWorldRenderer.getLastSampleWeight();
        priorityCandidates = XyrenWorldRenderer.getLastSampleDelta();
        if (!refractionActive) {
            reflectionKey = 0;
            refractionKey = 0;
            depthKey = 0;
        }
        WaterRenderCoordinator.reflectionsActive = reflectionsActive;
        WaterRenderCoordinator.refractionActive = refractionActive;
        WaterRenderCoordinator.surfacesBuilt = surfacesBuilt;
        WaterRenderCoordinator.surfacesDrawn = surfacesDrawn;
        reason = currentReason == null ? "draw" : currentReason;
    }

    /** Formats the latest water diagnostics (US locale, times in milliseconds). */
    public static String describeStats() {
        // Priority actors come straight from the renderer's sample marker and token, each target
        // key is shown as its high and low halves, and times go through toMillis and print with
        // one decimal.
        return String.format(Locale.US,
            "reason=%s total=%.1f q=%d fbo=%s refresh=%s flagged=%d surfaces=%d built=%d drawn=%d priority=%d prioritySrc=%d priorityCand=%d priorityActors=%d/%d targets=r%d/%d,t%d/%d,d%d/%d waterY=%.1f "
                + "| probeRebuild=%.1f surfaceRebuild=%.1f shader=%.1f fboEnsure=%.1f view=%.1f nearest=%.1f fboPasses=%.1f surfaceSetup=%.1f surfaceBuild=%.1f surfaceDraw=%.1f "
                + "depth=wave-prepass blend=src_alpha/one_minus_src_alpha cull=xyren",
            reason, toMillis(frameNanos), qualityLevel, reflectionsActive, refractionActive,
            flaggedWaterCells(), queuedTextureCount, surfacesBuilt, surfacesDrawn,
            priorityCount, prioritySource, priorityCandidates,
            XyrenWorldRenderer.getLastSampleMarker(), XyrenWorldRenderer.getLastSampleToken(),
            XyrenWorldRenderer.unpackHigh(reflectionKey), XyrenWorldRenderer.unpackLow(reflectionKey),
            XyrenWorldRenderer.unpackHigh(refractionKey), XyrenWorldRenderer.unpackLow(refractionKey),
            XyrenWorldRenderer.unpackHigh(depthKey), XyrenWorldRenderer.unpackLow(depthKey),
            waterSurfaceY, toMillis(probeRebuildNanos), toMillis(surfaceRebuildNanos), toMillis(shaderNanos),
            toMillis(fboEnsureNanos), toMillis(viewNanos), toMillis(nearestNanos), toMillis(fboPassNanos),
            toMillis(surfaceSetupNanos), toMillis(surfaceBuildNanos), toMillis(surfaceDrawNanos));
    }

    /**
     * Queues a scene and its map region; the sweep disposes them once no renderer
     * or worker uses the scene any more. A scene already queued is ignored.
     */
    public static void enqueueScene(ObjectGrid sc, MapRegion mr, String reasonText)
    {
        // A null scene is ignored.
        if (sc == null)
        {
            return;
        }
        // The registry is reset before the duplicate check, so queuing a scene a second time still
        // resets its water.
        sc.getWaterRegistry().reset();
        String cause = (reasonText == null || reasonText.isEmpty()) ? "unknown" : reasonText;
        int pending;
        // The queue and the generation share the pendingScenes lock because the sweep reads both
        // together; duplicates are found by reference.
        synchronized (pendingScenes)
        {
            for (PendingScene queued : pendingScenes)
            {
                if (queued.scene == sc)
                {
                    return;
                }
            }
            // The entry records the generation at queue time; the sweep captures water only from
            // entries whose generation still equals the current one.
            pendingScenes.add(new PendingScene(sc, mr, cause, sceneGeneration));
            pending = pendingScenes.size();
        }
        System.out.println("[SceneLifecycle] pairQueued reason=" + cause
            + " generation=" + sc.getGeneration()
            + " decoder=" + (mr != null) + " pending=" + pending
            + " heapUsedMiB=" + heapUsedMiB());
    }

    /** Advances the scene generation and queues the current scene pair. */
    public static void refreshScene(String reasonText)
    {
        // The generation advances first, so the scene queued here belongs to the new generation
        // and stays eligible for water capture at sweep.
        advanceGeneration();
        enqueueScene(Client.scene, Client.mapRegion, reasonText);
    }

    public static void advanceGeneration()
    {
        synchronized (pendingScenes)
        {
            sceneGeneration++;
        }
    }

    /** Disposes queued scene pairs that are no longer current, presented or in use by a worker. */
    private static void sweepPendingScenes()
    {
        // Scans the queue under the lock and moves free entries to a local list, then disposes
        // them outside the lock.
        ArrayList<PendingScene> disposable = null;
        ObjectGrid current = Client.scene;
        final TerrainChunkCache terrain = TextureAssetManager.terrainRenderer;
        ObjectGrid presented = terrain.getActivePlane();
        final Client renderer = Client.instance;
        long now = System.currentTimeMillis();
        long currentGeneration;

        synchronized (pendingScenes)
        {
            currentGeneration = sceneGeneration;
            // Iterates backwards so remove(i) does not shift entries not yet visited.
            for (int i = pendingScenes.size() - 1; i >= 0; i--)
            {
                PendingScene pending = pendingScenes.get(i);
                // A scene is blocked while it is current or presented (these two count only with
                // scene pairs on), anchored by the terrain worker, or in use by the client.
                boolean currentScene = Client.scenePairsEnabled && pending.scene == current;
                boolean presentedScene = Client.scenePairsEnabled && pending.scene == presented;
                boolean plannedScene = terrain.isPlaneAnchored(pending.scene);
                boolean localScene = Client.scenePairsEnabled && renderer != null && Client.scene == pending.scene;
                if (currentScene || presentedScene || plannedScene || localScene)
                {
                    // Blocked lines are throttled to one per 2000 ms per entry; the timestamp
                    // starts at queue time, so the first appears at least 2 s after queuing.
                    if (now - pending.lastBlockedLogMillis >= 2000L)
                    {
                        pending.lastBlockedLogMillis = now;
                        System.out.println("[SceneLifecycle] pairBlocked reason=" + pending.reason
                            + " generation=" + pending.scene.getGeneration()
                            + " ageMs=" + (now - pending.queuedAtMillis)
                            + " current=" + currentScene
                            + " presented=" + presentedScene
                            + " floorWorker=" + plannedScene
                            + " clientWorker=" + localScene
                            + " pending=" + pendingScenes.size()
                            + " heapUsedMiB=" + heapUsedMiB());
                    }
                    continue;
                }
                if (disposable == null)
                {
                    disposable = new ArrayList<PendingScene>();
                }
                disposable.add(pending);
                pendingScenes.remove(i);
            }
        }

        // Any generation change since the last sweep disposes all retained water, even when no
        // entry is free this time.
        if (presentedGeneration != currentGeneration)
        {
            dropCapturedWater(true);
            presentedGeneration = currentGeneration;
        }
        if (disposable == null)
        {
            return;
        }
        for (final PendingScene pending : disposable)
        {
            // Clears the presented state when its scene goes, so drawPresented stops using a
            // disposed scene and the next frame prepares again.
            if (presentedScene == pending.scene)
            {
                presentedScene = null;
                presentedKey = Integer.MIN_VALUE;
            }
            pending.scene.detach();
            HeightSampler registry = pending.scene.getWaterRegistry();
            // Water is captured only with scene pairs on, for a 'sceneApply' entry of the current
            // generation, and not from the plane the terrain cache shows now.
            if (Client.scenePairsEnabled && pending.isSceneApply
                && pending.generation == currentGeneration
                && pending.scene != terrain.getActivePlane())
            {
                captureWaterSurfaces(registry);
            }
            // Surfaces are released only after capture; the disposed count and the flagged cells
            // still reported are logged.
            int disposed = registry.releaseSurfaces();
            registry.resetCaches();
            // Resetting the dedup keys makes the next frame's probe and reflection traces log
            // again for the new scene.
            lastProbeKey = -1;
            lastProbeFlags = -1;
            lastReflectKey = -1;
            System.out.println("[WaterProbe] clear source=" + pending.reason
                + " disposedSurfaces=" + disposed
                + " flaggedWaterCellsNow=" + registry.getSourceCount());
            // With scene pairs off, the current scene is not destroyed here, and scheduleCleanup
            // disposes only its decoder.
            final boolean retainedCurrentPublicScene = !Client.scenePairsEnabled && pending.scene == current;
            scheduleCleanup(pending, retainedCurrentPublicScene);
        }
    }

    /** Retains the current meshes of the registry's surfaces for hand-off to rebuilt surfaces. */
    private static void captureWaterSurfaces(HeightSampler registry)
    {
        // Only surfaces whose mesh is current are captured; each keeps its built values next to
        // the detached mesh for installMesh.
        int before = capturedWaters.size();
        for (WaterSurface ws : registry.getSurfaces())
        {
            if (!ws.isCurrent())
            {
                continue;
            }
            int stage = ws.getBuiltStage();
            int vertexCount = ws.getBuiltVertexCount();
            float waveHeight = ws.getAverageHeight();
            float areaAverage = ws.getMeanSurface();
            float opacity = ws.getOpacity();
            // The values are read before the mesh is detached; a surface whose detachMesh returns
            // null is skipped.
            Mesh mesh = ws.detachMesh();
            if (mesh == null)
            {
                continue;
            }
            capturedWaters.add(new CapturedWater(ws, mesh, stage, vertexCount, waveHeight, areaAverage, opacity));
        }
        int captured = capturedWaters.size() - before;
        if (captured > 0)
        {
            // The batch counter advances only when the list was empty, so captures that add to
            // water already waiting count as the same batch.
            if (before == 0)
            {
                handoffCount++;
            }
            System.out.println("[WaterHandoff] captured=" + captured);
        }
    }

    /**
     * Looks up retained water by surface identity, unlike adoption, which matches by plane,
     * origin, settings and layer. drawSurfaces uses it to draw a surface whose own mesh is not
     * current.
     */
    static Mesh findCapturedMesh(WaterSurface target)
    {
        for (CapturedWater captured : capturedWaters)
        {
            if (captured.surface == target)
            {
                return captured.mesh;
            }
        }
        return null;
    }

    /**
     * Installs retained meshes into matching surfaces that are not yet built,
     * drops those whose match is already built, and expires old ones.
     */
    private static void adoptCapturedWater(ArrayList<WaterSurface> visible, TerrainAtlas atlas)
    {
        // Works in three steps. It expires entries at least 3000 ms old, drops everything when no
        // surface is visible, and matches each remaining entry to the first visible surface with
        // the same plane, origin, settings and atlas layer.
        long now = System.currentTimeMillis();
        int matched = 0;
        int discardedCurrent = 0;
        boolean expired = false;
        // Backward loop so removal keeps the remaining indices valid.
        for (int i = capturedWaters.size() - 1; i >= 0; i--)
        {
            if (now - capturedWaters.get(i).capturedAtMillis >= 3000L)
            {
                CapturedWater oldWaterMesh = capturedWaters.remove(i);
                oldWaterMesh.surface.clearPrevious();
                TextureAssetManager.disposeWorldMesh(oldWaterMesh.mesh);
                expired = true;
            }
        }
        if (expired)
        {
            System.out.println("[WaterHandoff] expired");
        }
        if (capturedWaters.isEmpty() || visible.isEmpty())
        {
            if (visible.isEmpty())
            {
                dropCapturedWater(true);
            }
            return;
        }

        int next = 0;
        for (CapturedWater captured : capturedWaters)
        {
            boolean installed = false;
            boolean current = false;
            for (WaterSurface surface : visible)
            {
                if (captured.matchesSurface(surface))
                {
                    // A match counts only when updateAtlas returns true: an already current
                    // surface makes the retained mesh obsolete, otherwise the mesh is installed.
                    // When updateAtlas is false the entry waits for a later frame, yet the search
                    // still stops at this first match.
                    if (surface.updateAtlas(atlas))
                    {
                        if (surface.isCurrent())
                        {
                            current = true;
                        }
                        else
                        {
                            surface.installMesh(captured.mesh, captured.bufferCount,
                                captured.bufferOffset, captured.uvScaleU,
                                captured.uvScaleV, captured.waveScale);
                            installed = true;
                        }
                    }
                    break;
                }
            }
            if (installed)
            {
                matched++;
                captured.surface.clearPrevious();
            }
            else if (current)
            {
                discardedCurrent++;
                captured.surface.clearPrevious();
                TextureAssetManager.disposeWorldMesh(captured.mesh);
            }
            else
            {
                // Kept entries are compacted to the front in order, and the loop below trims the
                // tail. Example: A installed, B kept, C kept leaves [B, C].
                capturedWaters.set(next++, captured);
            }
        }
        while (capturedWaters.size() > next)
        {
            capturedWaters.remove(capturedWaters.size() - 1);
        }
        if (capturedWaters.isEmpty())
        {
            System.out.println("[WaterHandoff] installed");
        }
        else if ((matched > 0 || discardedCurrent > 0) && consumedHandoffCount != handoffCount)
        {
            consumedHandoffCount = handoffCount;
            System.out.println("[WaterHandoff] consumed retained="
                + capturedWaters.size() + " matched=" + matched + " obsolete="
                + discardedCurrent + " incoming=" + visible.size());
        }
    }

    /** Matches retained water against the current scene's surfaces while water follows the terrain worker. */
    private static void stageRetainedWater()
    {
        // When water follows the terrain worker, the current scene is not the one drawn, so
        // retained water is matched against its full surface list rather than the visible one.
        if (capturedWaters.isEmpty() || !Client.scenePairsEnabled)
        {
            return;
        }
        ObjectGrid sc = Client.scene;
        if (sc == null || !sc.isLoaded())
        {
            return;
        }
        HeightSampler registry = sc.getWaterRegistry();
        // The view is rebuilt at the scene's own base before its surfaces are copied.
        registry.updateView(sc, sc.getBaseX(), sc.getBaseY());
        ArrayList<WaterSurface> visible = new ArrayList<WaterSurface>(registry.getSurfaces());
        if (stagedHandoffCount != handoffCount)
        {
            stagedHandoffCount = handoffCount;
            System.out.println("[WaterHandoff] stage retain=true incomingFlagged="
                + registry.getSourceCount() + " incomingSurfaces=" + visible.size()
                + " donors=" + capturedWaters.size());
        }
        if (!visible.isEmpty())
        {
            adoptCapturedWater(visible, prepareAtlas(visible));
        }
    }

    /**
     * With false it returns without touching the list; with true it clears each surface's previous
     * state, disposes every retained mesh and empties the list.
     */
    private static void dropCapturedWater(boolean disposeMesh)
    {
        if (!disposeMesh)
        {
            return;
        }
        for (CapturedWater captured : capturedWaters)
        {
            captured.surface.clearPrevious();
            TextureAssetManager.disposeWorldMesh(captured.mesh);
        }
        if (!capturedWaters.isEmpty())
        {
            System.out.println("[WaterHandoff] dropped=" + capturedWaters.size());
        }
        capturedWaters.clear();
    }

    /** Processes the queued scene pairs. */
    public static void pumpLifecycle()
    {
        // Runs at the start of every renderWaterFrame call, even when the frame was already
        // prepared.
        sweepPendingScenes();
    }

    /**
     * Destroys the pair's scene (unless it is kept) and disposes its decoder, on the
     * background executor when it is available, else inline.
     */
    private static void scheduleCleanup(final PendingScene pending, final boolean keepCompatibilityScene)
    {
        // The scene and decoder are released on the background executor when it is running; if
        // execute throws a RuntimeException, cleanup runs inline on the caller's thread.
        Runnable cleanup = new Runnable()
        {
            @Override
            public void run()
            {
                System.out.println("[SceneLifecycle] pairCleanupStart reason=" + pending.reason
                    + " generation=" + pending.scene.getGeneration()
                    + " queuedMs=" + (System.currentTimeMillis() - pending.queuedAtMillis)
                    + " keepCompatibilityScene=" + keepCompatibilityScene
                    + " heapUsedMiB=" + heapUsedMiB());
                if (!keepCompatibilityScene)
                {
                    pending.scene.destroy();
                }
                if (pending.decoder != null)
                {
                    pending.decoder.dispose();
                }
            }
        };
        if (SignLink.workerPool != null && !SignLink.workerPool.isShutdown())
        {
            try
            {
                SignLink.workerPool.execute(cleanup);
                return;
            }
            catch (RuntimeException shuttingDown)
            {
                // Fall back to inline cleanup.
            }
        }
        cleanup.run();
    }

    private static long heapUsedMiB()
    {
        Runtime runtime = Runtime.getRuntime();
        // Example: 314,572,800 used bytes divided by 1,048,576 give 300 MiB.
        return (runtime.totalMemory() - runtime.freeMemory()) / (1024L * 1024L);
    }

    /** Flagged water cell count of the presented scene, or of the current one. */
    private static int flaggedWaterCells()
    {
        // Falls back to the current scene before the first presented frame or after the presented
        // scene is disposed.
        ObjectGrid sc = presentedScene != null ? presentedScene : Client.scene;
        return sc == null ? 0 : sc.getWaterRegistry().getSourceCount();
    }

    /** Draws the water prepared for the current frame, if any. */
    public static void redrawPresented(final Client renderer)
    {
        // Draws only if renderWaterFrame prepared this same frame key; a null renderer skips
        // drawing.
        if (renderer != null && presentedKey == XyrenWorldRenderer.getFrame())
        {
            drawPresented();
        }
    }

    /** Whether the current frame's water was prepared with reflection targets. */
    static boolean isPresentedWithReflections()
    {
        return presentedKey == XyrenWorldRenderer.getFrame() && presentedReflections;
    }

    /** Prepares the visible water surfaces and the reflection targets for the current frame. */
    public static void renderWaterFrame(final Client renderer)
    {
        // The sweep runs before the once-per-frame check, so queued scenes move on every call.
        pumpLifecycle();

        long totalStart = System.nanoTime();
        long probeRebuildNanos = 0L;
        long setupNanos = 0L;
        long shaderNanos = 0L;
        long fboEnsureNanos = 0L;
        long viewNanos = 0L;
        long nearestNanos = 0L;
        long fboPassNanos = 0L;
        long targetPrepareNanos = 0L;
        long surfaceBuildNanos = 0L;
        long surfaceDrawNanos = 0L;
        int surfacesBuilt = 0;
        int surfacesDrawn = 0;
        // Frame key; a second call in the same frame returns after the sweep.
        int renderKey = XyrenWorldRenderer.getFrame();

        if (presentedKey == renderKey)
        {
            return;
        }

        // Water time advances before any early exit, so animation keeps time while water is
        // skipped.
        updateWaterTime();

        // Clamps quality to 0..4, so 7 becomes 4 and -1 becomes 0; targets are released at once
        // when it is 1 or less.
        int quality = Math.max(0, Math.min(4, Client.waterQuality));
        releaseReflectionTargets(quality);

        if (renderer == null)
        {
            recordPrepareStats("client-null", totalStart, quality);
            return;
        }

        if (TerrainRenderer.hasWreckBlend())
        {
            recordPrepareStats("wreck-dive", totalStart, quality);
            return;
        }

        TerrainChunkCache terrainCache = TextureAssetManager.terrainRenderer;
        ObjectGrid terrainPlane = terrainCache.getActivePlane();
        // True when the terrain cache drew this frame, its active plane is the current scene and
        // it reports itself current.
        boolean terrainDrawnThisFrame = terrainCache.isPlaneVisible(renderKey)
            && terrainPlane == Client.scene
            && terrainCache.isPlaneCurrent();
        // With scene pairs on, water follows the terrain plane when the floor worker is used or
        // the terrain did not draw the current scene this frame. In that mode the view is not
        // rebuilt here and targets are skipped, and retained water is staged against the current
        // scene instead.
        boolean waterFollowsTerrain = Client.scenePairsEnabled && terrainPlane != null
            && (Client.usesFloorWorker() || !terrainDrawnThisFrame);
        ObjectGrid sc = waterFollowsTerrain ? terrainPlane : Client.scene;
        if (sc == null)
        {
            recordPrepareStats("world-null", totalStart, quality);
            return;
        }

        boolean plane0Active = terrainCache.isPlaneVisible(renderKey);
        // Pair origin: from the terrain cache when its plane is visible, else the client base
        // minus the scene offset. Example: baseX 3200 with sceneOffsetX 48 gives 3152.
        int pairWorldOffsetX = plane0Active
            ? terrainCache.getPlaneOriginX()
            : Client.baseX - Client.sceneOffsetX;
        int pairWorldOffsetY = plane0Active
            ? terrainCache.getPlaneOriginY()
            : Client.baseY - Client.sceneOffsetY;

        HeightSampler registry = sc.getWaterRegistry();
        if (shouldBootstrapFloor())
        {
            recordPrepareStats("android-floor-bootstrap", totalStart, quality);
            return;
        }
        if (deepFrameTrace && !waterFollowsTerrain)
        {
            // Packs base X above 20 bits of base Y: baseX 3200 and baseY 3200 give 3,355,446,400.
            long probeKey = ((long) Client.baseX << 20) | (Client.baseY & 0xFFFFFL);
            int flaggedWaterCells = registry.getSourceCount();
            boolean waterEnabled = Client.waterQuality > 0;
            // Flag word: cell count shifted by 3, bit 2 for water enabled, and the low two bits of
            // quality. Example: 5 cells at quality 2 give 40 | 4 | 2 = 46.
            int probeFlags = (flaggedWaterCells << 3)
                | (waterEnabled ? 0x4 : 0x0)
                | (Client.waterQuality & 0x3);
            if (probeKey != lastProbeKey || probeFlags != lastProbeFlags)
            {
                lastProbeKey = probeKey;
                lastProbeFlags = probeFlags;

                long probeRebuildStart = System.nanoTime();
                // This rebuild is timed as probe time; the rebuild below runs again in the same
                // frame because it also depends only on waterFollowsTerrain.
                registry.updateView(sc, pairWorldOffsetX, pairWorldOffsetY);
                probeRebuildNanos += System.nanoTime() - probeRebuildStart;

                System.out.println("[WaterProbe] region base="
                    + "(" + Client.baseX + "," + Client.baseY + ")"
                    + " flaggedWaterCells=" + registry.getSourceCount()
                    + " surfaces=" + registry.getSurfaces().size()
                    + " waterEnabled=" + waterEnabled
                    + " waterQuality=" + Client.waterQuality
                    + " | " + HeightSampler.describeOverlayStats());
            }
        }
        long rebuildStart = System.nanoTime();
        if (!waterFollowsTerrain)
        {
            registry.updateView(sc, pairWorldOffsetX, pairWorldOffsetY);
        }
        setupNanos += System.nanoTime() - rebuildStart;
        // Fish update only when the terrain drew the current scene at an origin equal to the
        // scene's base; quality 0 is passed as a flag.
        if (terrainDrawnThisFrame && !waterFollowsTerrain
            && Client.scenePairsEnabled && pairWorldOffsetX == sc.getBaseX()
            && pairWorldOffsetY == sc.getBaseY())
        {
            XyrenWorldRenderer.updateFish(sc, pairWorldOffsetX, pairWorldOffsetY, quality == 0);
        }
        // Quality 0 stops after the view and fish update, before any shader or surface work.
        if (quality <= 0)
        {
            recordPrepareStats("quality-off", totalStart, quality);
            return;
        }

        // An empty list records 'no-visible-water' with no targets.
        final ArrayList<WaterSurface> visible = collectVisible(registry, sc);
        if (visible.isEmpty())
        {
            long frameElapsed = System.nanoTime() - totalStart;
            recordStats("no-visible-water", frameElapsed, probeRebuildNanos,
                setupNanos, shaderNanos, fboEnsureNanos,
                viewNanos, nearestNanos, fboPassNanos, targetPrepareNanos, surfaceBuildNanos,
                surfaceDrawNanos, quality, false, false, surfacesBuilt, surfacesDrawn);
            return;
        }

        // The shader object is created once, but load runs every frame. A failure records
        // 'shader-fail' and leaves presentedKey unchanged, so nothing is drawn and a later call in
        // the same frame tries again.
        if (waterShader == null)
        {
            waterShader = new WaterShader();
        }
        final long shaderStart = System.nanoTime();
        if (!waterShader.load())
        {
            long elapsed = System.nanoTime() - shaderStart;
            shaderNanos += elapsed;
            long frameElapsed = System.nanoTime() - totalStart;
            recordStats("shader-fail", frameElapsed, probeRebuildNanos,
                setupNanos, shaderNanos, fboEnsureNanos,
                viewNanos, nearestNanos, fboPassNanos, targetPrepareNanos, surfaceBuildNanos,
                surfaceDrawNanos, quality, false, false, surfacesBuilt, surfacesDrawn);
            return;
        }
        shaderNanos += System.nanoTime() - shaderStart;

        final TerrainAtlas atlas = prepareAtlas(visible);

        final long surfaceBuildStart = System.nanoTime();
        surfacesBuilt += refreshSurfaces(visible, atlas);
        surfaceBuildNanos += System.nanoTime() - surfaceBuildStart;
        // Adoption runs after rebuilds have started, so a surface that is not yet current can
        // receive a retained mesh to show in the meantime.
        if (waterFollowsTerrain)
        {
            stageRetainedWater();
        }
        else
        {
            adoptCapturedWater(visible, atlas);
        }

        boolean reflectionsActive = false;
        // Targets are used only above quality 1 and not while water follows terrain; failed
        // allocation downgrades this frame to quality 1, and surfaces draw without targets.
        if (quality > 1 && !waterFollowsTerrain)
        {
            if (reflectionTargets == null)
            {
                reflectionTargets = new WaterFramebuffers();
            }
            final long fboEnsureStart = System.nanoTime();
            reflectionsActive = reflectionTargets.allocate(quality);
            if (!reflectionsActive)
            {
                quality = 1;
            }
            fboEnsureNanos += System.nanoTime() - fboEnsureStart;
        }

        final long viewStart = System.nanoTime();
        // Failure records 'projection-fail' and leaves presentedKey unchanged, so nothing is drawn
        // this frame.
        if (!TerrainRenderer.buildProjection(projectionMatrix, cameraMatrix))
        {
            viewNanos += System.nanoTime() - viewStart;
            long frameElapsed = System.nanoTime() - totalStart;
            recordStats("projection-fail", frameElapsed, probeRebuildNanos,
                setupNanos, shaderNanos, fboEnsureNanos,
                viewNanos, nearestNanos, fboPassNanos, targetPrepareNanos, surfaceBuildNanos,
                surfaceDrawNanos, quality, reflectionsActive, false, surfacesBuilt, surfacesDrawn);
            return;
        }
        viewNanos += System.nanoTime() - viewStart;

        // Capture the camera and player state used by the draw pass.
        reflectDirX = plane0Active ? terrainCache.getPlaneMinX() : ObjectGrid.cameraX;
        reflectDirY = plane0Active ? terrainCache.getPlaneMinY() : ObjectGrid.cameraZ;
        reflectDirZ = plane0Active ? terrainCache.getPlaneMaxX() : ObjectGrid.cameraY;
        clipBaseA = plane0Active ? terrainCache.getPlaneMinZ() : ObjectGrid.cameraYaw;
        clipBaseB = plane0Active ? terrainCache.getPlaneMaxY() : ObjectGrid.cameraPitch;
        clipSpan = plane0Active ? terrainCache.getPlaneMaxZ() : ObjectGrid.cameraZoom;
        // Roof plane index and alpha come from the client only with scene pairs on; otherwise 0
        // and 1.0 are used.
        waterPhase = plane0Active ? terrainCache.getEffectiveRoofCutRadius()
            : (Client.scenePairsEnabled ? Client.roofPlaneIndex : 0);
        waterScale = plane0Active ? terrainCache.getRoofAlpha()
            : (Client.scenePairsEnabled ? Client.roofAlpha : 1.0f);
        regionX = plane0Active ? terrainCache.getPlayerOffsetX() : ObjectGrid.getFocusTileX();
        regionY = plane0Active ? terrainCache.getPlayerOffsetY() : ObjectGrid.getFocusTileY();
        centerX = pairWorldOffsetX;
        centerY = pairWorldOffsetY;
        int terrainPlayerX = plane0Active ? terrainCache.getPlayerX() : Integer.MIN_VALUE;
        int terrainPlayerY = plane0Active ? terrainCache.getPlayerY() : Integer.MIN_VALUE;
        // Integer.MIN_VALUE marks a missing terrain player position; the anchor then comes from
        // the local player when the terrain plane is not visible.
        boolean playerReady = terrainPlayerX != Integer.MIN_VALUE
            && terrainPlayerY != Integer.MIN_VALUE;
        if (playerReady)
        {
            anchorX = terrainPlayerX;
            anchorY = terrainPlayerY;
            anchorLayer = terrainCache.getPlayerZ();
        }
        else if (!plane0Active && Client.localPlayer != null)
        {
            anchorX = Client.localPlayer.x;
            anchorY = Client.localPlayer.y;
            anchorLayer = Client.localPlayer.elevation;
        }
        else
        {
            // Fall back to the local player's tile.
            anchorX = regionX * 128;
            // Tile-to-position scale is 128: regionY 12 gives 1536, and the layer is 0.
            anchorY = regionY * 128;
            anchorLayer = 0;
        }
        // Focus tile used for the nearest-water search.
        int roofFocusWorldX = plane0Active
            ? terrainCache.getRoofMinX()
            : Integer.MIN_VALUE;
        int roofFocusWorldY = plane0Active
            ? terrainCache.getRoofMinY()
            : Integer.MIN_VALUE;
        // Focus order: the terrain roof minimum, else the local player's position turned into a
        // tile, else the region tile. Example: localPlayer.x 1600 gives (1594 >> 7) = 12, so the
        // focus is the pair origin plus 12.
        int waterFocusWorldX = roofFocusWorldX != Integer.MIN_VALUE
            ? roofFocusWorldX
            : (!plane0Active && Client.localPlayer != null
                ? pairWorldOffsetX + ((Client.localPlayer.x - 6) >> 7)
                : pairWorldOffsetX + regionX);
        int waterFocusWorldY = roofFocusWorldY != Integer.MIN_VALUE
            ? roofFocusWorldY
            : (!plane0Active && Client.localPlayer != null
                ? pairWorldOffsetY + ((Client.localPlayer.y - 6) >> 7)
                : pairWorldOffsetY + regionY);
        // hasProfile decides whether drawPresented uploads these fog values.
        hasProfile = TerrainRenderer.fillLightingData(clipPlane);

        // -- Find the nearest water tile by squared distance ----------------
        WaterSurface nearest = null;
        float nearestHeight = 0f;
        float nearestDistSq = Float.MAX_VALUE;

        // The focus is stored relative to the pair origin, and drawSurfaces reuses it for its
        // shader-point distance test.
        final float waterFocusX = waterFocusWorldX - pairWorldOffsetX;
        final float waterFocusY = waterFocusWorldY - pairWorldOffsetY;
        focusX = waterFocusX;
        focusY = waterFocusY;

        long nearestStart = System.nanoTime();

        for (WaterSurface ws : visible)
        {
            // Surfaces with a NaN average height are skipped; the strict less-than keeps the first
            // of equally distant surfaces.
            float h = ws.getAverageHeight();
            if (!Float.isNaN(h))
            {
                float dSq = ws.distanceSquaredTo(waterFocusX, waterFocusY);
                if (dSq < nearestDistSq)
                {
                    nearestDistSq = dSq;
                    nearestHeight = h;
                    nearest = ws;
                }
            }
        }

        nearestNanos += System.nanoTime() - nearestStart;

        // With no surface of known height, 'no-nearest-water' is recorded and nothing is drawn
        // this frame.
        if (nearest == null)
        {
            long elapsed = System.nanoTime() - totalStart;
            recordStats("no-nearest-water", elapsed, probeRebuildNanos,
                setupNanos, shaderNanos, fboEnsureNanos,
                viewNanos, nearestNanos, fboPassNanos, targetPrepareNanos, surfaceBuildNanos,
                surfaceDrawNanos, quality, reflectionsActive, false, surfacesBuilt, surfacesDrawn);
            return;
        }

        // -- Reflection plane height (world Y). ---------------------
        waterSurfaceY = -nearestHeight - nearest.settings.rippleDelay;
        // Heights are negated for world Y and the settings' rippleDelay is subtracted; for
        // example, height 40 and rippleDelay 2 give -42. Base-plane textured water overrides this
        // with its negated mean surface.
        if (nearest.plane == 0 && nearest.settings.isWaterSurface())
        {
            // Base-plane water surfaces use their mean surface height.
            waterSurfaceY = -nearest.getMeanSurface();
        }

        if (deepFrameTrace)
        {
            // Logged once per region.
            long regionKey = ((long) Client.baseX << 20) | (Client.baseY & 0xFFFFFL);
            if (regionKey != lastReflectKey)
            {
                lastReflectKey = regionKey;
                System.out.println("[WaterReflect]"
                    + " waterSurfaceY=" + waterSurfaceY
                    + " xyrenAreaAvg=" + nearestHeight
                    + " profileHeightOffset=" + nearest.settings.rippleDelay
                    + " camHeight=" + ObjectGrid.cameraY
                    + " quality=" + quality
                    + " waterTex=" + nearest.atlasLayer
                    + " waterLayer=" + TextureAssetManager.getWallFirstAtlas().touchLayer(nearest.atlasLayer)
                    + " waterAreaColor=#" + String.format("%06x", nearest.defaultColor & 0xFFFFFF)
                    + " rippleLayer=" + TextureAssetManager.getWallFirstAtlas().touchLayer(rippleTextureId)
                    + " rippleDecoded=" + TextureAssetManager.getWallFirstAtlas().isResident(rippleTextureId)
                    + " clipVar2=" + (waterSurfaceY + 8.0f)
                    + (reflectionsActive
                        ? " (reflection+refraction+depth passes active)" : " (surface-only quality 1)"));
            }
        }

        // -- Per-frame passes (only at quality > 1) -------------------------
        long reflectionKey = 0;
        long refractionKey = 0;
        long depthKey = 0;
        boolean refractionRan = false;
        // Each pass has its own try/finally so its end call runs even if rendering throws; the
        // outer finally clears the shared capture state and ends the targets.
        if (reflectionsActive && !waterFollowsTerrain)
        {
            refractionRan = true;
            long targetPassStart = System.nanoTime();
            reflectionTargets.begin();
            try
            {
                reflectionTargets.beginReflection();
                try
                {
                    reflectionKey = renderReflectionPass();
                }
                finally
                {
                    reflectionTargets.endReflection();
                }
                reflectionTargets.beginRefraction();
                try
                {
                    refractionKey = renderRefractionPass(0);
                }
                finally
                {
                    reflectionTargets.endRefraction();
                }
                reflectionTargets.beginDepth();
                try
                {
                    depthKey = renderRefractionPass(1);
                }
                finally
                {
                    reflectionTargets.endDepth();
                }
            }
            finally
            {
                worldCaptureState.clear();
                reflectionTargets.end();
            }
            fboPassNanos += System.nanoTime() - targetPassStart;

            logTargets(quality, reflectionKey, refractionKey, depthKey);
        }

        // Reached only when no earlier exit was taken; the keys and presented state set here are
        // what drawPresented reads later in the frame.
        WaterRenderCoordinator.reflectionKey = reflectionKey;
        WaterRenderCoordinator.refractionKey = refractionKey;
        WaterRenderCoordinator.depthKey = depthKey;
        presentedKey = renderKey;
        presentedQuality = quality;
        presentedReflections = reflectionsActive;
        presentedScene = sc;

        long frameElapsed = System.nanoTime() - totalStart;
        recordStats("targets", frameElapsed, probeRebuildNanos, setupNanos, shaderNanos, fboEnsureNanos,
            viewNanos, nearestNanos, fboPassNanos, targetPrepareNanos, surfaceBuildNanos,
            surfaceDrawNanos, quality, reflectionsActive, refractionRan, surfacesBuilt, surfacesDrawn);
    }

    /** Advances the water animation once per frame. */
    static float updateWaterTime()
    {
        // Advances at most once per frame key. A fresh wind snapshot that passes the level check
        // supplies the simulation time directly; otherwise real seconds since the last sample are
        // added and wrapped at 1200. Example: 1199.9 plus 0.2 gives about 0.1.
        int worldTick = XyrenWorldRenderer.getFrame();
        if (worldTick != lastWorldKey)
        {
            long now = System.nanoTime();
            MaritimeWorld snapshot = Client.getMaritimeWorld();
            windSource = snapshot != null && snapshot.hasFreshSnapshot()
                && snapshot.isLevelAtLeast14() ? snapshot : null;
            if (windSource != null)
            {
                waterTime = windSource.getSimTime();
            }
            else if (lastTimeSampleNanos != 0L)
            {
                double delta = (now - lastTimeSampleNanos) / 1_000_000_000.0;
                waterTime = (float) ((waterTime + delta) % 1200.0);
            }
            // The sample time updates on both paths, so falling back from simulation time adds
            // only the last frame's interval.
            lastTimeSampleNanos = now;
            lastWorldKey = worldTick;
        }
        return waterTime;
    }

    /**
     * Updates the time first so the wind source belongs to the current frame; the result is null
     * when no fresh snapshot qualifies.
     */
    static MaritimeWorld currentWindSource()
    {
        updateWaterTime();
        return windSource;
    }

    /** Draws the surfaces of the presented scene with the state captured for this frame. */
    private static void drawPresented()
    {
        // Uses only the presented snapshot, so drawing matches what renderWaterFrame prepared;
        // quality 0, no scene or no shader draws nothing.
        ObjectGrid sc = presentedScene;
        int quality = presentedQuality;
        boolean reflectionsActive = presentedReflections;
        if (sc == null || quality <= 0 || waterShader == null)
        {
            return;
        }

        long surfaceSetupNanos = 0L;
        long surfaceBuildNanos = 0L;
        long surfaceDrawNanos = 0L;
        int surfacesBuilt = 0;
        int surfacesDrawn = 0;

        // The surface list comes from TextureAssetManager.overlayQueue; textures are requested and
        // rebuilds started again before drawing.
        ArrayList<WaterSurface> visible = TextureAssetManager.overlayQueue;

        final long prepareStart = System.nanoTime();
        final TerrainAtlas atlas = prepareAtlas(visible);
        surfacesBuilt += refreshSurfaces(visible, atlas);
        surfaceBuildNanos += System.nanoTime() - prepareStart;

        final long stateStart = System.nanoTime();
        // The shader is bound before the atlas and before every uniform setter below.
        waterShader.bind();
        bindAtlas(atlas);

        float timeOfDay = XyrenWorldRenderer.getFrameDelta();
        int frame = XyrenWorldRenderer.getFrame();
        float areaBrightness = TerrainShading.playerSpecialScale();

        float depthReflectionX = reflectDirX;
        float depthReflectionZ = reflectDirZ;
        float depthReflectionY = reflectDirY;
        waterShader.applyFrameUniforms(timeOfDay, TerrainRenderer.elapsedTime, quality,
            depthReflectionX, depthReflectionZ, depthReflectionY);
        TerrainRenderer.resetBoundProgram();
        if (hasProfile)
        {
            waterShader.setFogArray(clipPlane);
            SunBackgroundSampler.releaseSample(waterShader);
        }
        waterShader.setPlayerPosition(anchorX, anchorLayer, anchorY);
        waterShader.setRippleLayer(atlas.touchLayer(rippleTextureId));

        waterShader.setSkyColor(Client.getSkyColor());
        // With targets, their textures are bound; without them the samplers are unbound and
        // quality 1 draws surface-only.
        if (reflectionsActive)
        {
            reflectionTargets.bindTextures();
        }
        else
        {
            waterShader.unbindSamplers();
        }
        waterShader.applyMaritimeState(Client.getMaritimeWorld(), centerX, centerY);
        waterShader.setSqualls(currentWindSource());

        surfaceSetupNanos += System.nanoTime() - stateStart;

        final long drawStart = System.nanoTime();
        surfacesDrawn = drawWaterPasses(visible, sc, areaBrightness, frame, timeOfDay);
        surfaceDrawNanos += System.nanoTime() - drawStart;

        // Adds this draw's times to the same frame's prepare stats instead of replacing them;
        // surfacesDrawn alone is replaced.
        long frameElapsed = surfaceSetupNanos + surfaceBuildNanos + surfaceDrawNanos;
        frameNanos += frameElapsed;
        WaterRenderCoordinator.surfaceSetupNanos += surfaceSetupNanos;
        WaterRenderCoordinator.surfaceBuildNanos += surfaceBuildNanos;
        WaterRenderCoordinator.surfaceDrawNanos += surfaceDrawNanos;
        qualityLevel = quality;
        queuedTextureCount = visible.size();
        WaterRenderCoordinator.surfacesBuilt += surfacesBuilt;
        WaterRenderCoordinator.surfacesDrawn = surfacesDrawn;
        WaterRenderCoordinator.reflectionsActive = reflectionsActive;
        reason = "draw";
    }

    /** Writes a depth prepass for base-plane water surfaces, then draws all surfaces blended. */
    private static int drawWaterPasses(ArrayList<WaterSurface> visible, ObjectGrid sc,
                                       float areaBrightness, int frame, float timeOfDay)
    {
        // Enables the depth test with LESS. The finally block restores LESS and depth writes and
        // disables blending and the depth test, whichever pass throws.
        Gdx.gl.glEnable(GL30.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL30.GL_LESS);

        TerrainRenderer.enableCullBack();
        try
        {
            // Pass 1 writes depth only.
            Gdx.gl.glDepthMask(true);
            // Colour writes are masked here and restored in the finally, so an exception in the
            // prepass still leaves colour enabled.
            Gdx.gl.glColorMask(false, false, false, false);
            try
            {
                waterShader.setDepthOnly(true);
                drawSurfaces(visible, sc, areaBrightness, frame, timeOfDay, true);
            }
            finally
            {
                Gdx.gl.glColorMask(true, true, true, true);
                waterShader.setDepthOnly(false);
            }

            // Pass 2 draws blended colour without writing depth.
            Gdx.gl.glDepthMask(false);
            Gdx.gl.glEnable(GL30.GL_BLEND);
            Gdx.gl.glBlendFunc(GL30.GL_SRC_ALPHA, GL30.GL_ONE_MINUS_SRC_ALPHA);
            // Only the colour pass count is returned; managed-wave surfaces drawn in the prepass
            // are counted again here.
            return drawSurfaces(visible, sc, areaBrightness, frame, timeOfDay, false);
        }
        finally
        {
            Gdx.gl.glDepthFunc(GL30.GL_LESS);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(GL30.GL_BLEND);
            Gdx.gl.glDisable(GL30.GL_DEPTH_TEST);
        }
    }

    /**
     * With depthCompatibleOnly, only base-plane textured water is drawn and the colour uniforms
     * are skipped. Surfaces whose mesh is not current draw their retained mesh, or are skipped if
     * none exists.
     */
    private static int drawSurfaces(ArrayList<WaterSurface> visible, ObjectGrid sc,
                                    float areaBrightness, int frame, float timeOfDay,
                                    boolean depthCompatibleOnly)
    {
        int surfacesDrawn = 0;
        // Tracks the depth function already set, starting at the LESS that drawWaterPasses set, so
        // glDepthFunc runs only when surfaces switch between EQUAL and LESS.
        int lastDepthFunc = GL30.GL_LESS;
        float squallWind = WaveField.getWindStrength(waterTime);
        for (WaterSurface surface : visible)
        {
            HeightSampler.WaterType settings = surface.settings;
            // Managed-wave surfaces get wave mode 8 and the waterfall check, and use EQUAL in the
            // colour pass, so only fragments at the prepass depth are coloured and overlapping
            // wave faces blend once.
            boolean managedWave = surface.plane == 0 && settings.isWaterSurface();
            if (depthCompatibleOnly && !managedWave)
            {
                continue;
            }
            boolean currentMesh = surface.isCurrent();
            Mesh previousMesh = currentMesh ? null : findCapturedMesh(surface);
            if (!currentMesh && previousMesh == null)
            {
                continue;
            }

            waterShader.setMaritime(managedWave ? 8 : 0, waterTime,
                squallWind, 12f, 0.60f, surfaceOpacity(surface));
            waterShader.setWaterfallImpact(managedWave
                && WaterShader.isInWaterfallRange(surface));
            if (!depthCompatibleOnly)
            {
                // Surfaces with a depth prepass draw only where the prepass depth matches.
                int depthFunc = managedWave ? GL30.GL_EQUAL : GL30.GL_LESS;
                if (depthFunc != lastDepthFunc)
                {
                    Gdx.gl.glDepthFunc(depthFunc);
                    lastDepthFunc = depthFunc;
                }
                sc.getWaterRegistry().applyRipples(waterShader.getProgram(), surface.plane,
                    surface.getOriginX(), surface.getOriginY(),
                    surface.getOriginX() + 2048.0f,
                    surface.getOriginY() + 2048.0f,
                    centerX, centerY);
                TerrainRenderer.drawSurface(waterShader.getProgram(), surface);
                waterShader.setBrightness(Client.getBrightness());
                waterShader.setAreaBrightness(settings.noiseScale > 0.0f
                    ? areaBrightness : 1.0f);
                waterShader.setWaveParams(settings.isLiquid, settings.textureScale, settings.textureSize,
                    settings.noiseScale, settings.tintFactor, settings.colorRate, settings.waveSpeed,
                    settings.surfaceHeight);
                // Shader points are rebuilt only within squared distance 1600, that is 40 units,
                // of the focus; farther surfaces pass a count of 0.
                int shaderPoints = surface.distanceSquaredTo(focusX, focusY) < 1600.0f
                    ? surface.buildShaderPoints(centerX, centerY) : 0;
                waterShader.setFlowControl(surface.getShaderPoints(), shaderPoints);
                waterShader.setReflectionDither(settings.maxDepth);
                waterShader.setTexturedWater(settings.isWaterSurface());

                // Faint shallow water is boosted at low detail levels.
                float waterBrightness = settings.depthStep;
                // Example: depthStep 0.2 on shallow water below detail level 2 becomes 0.5.
                if (Client.waterQuality < 2 && waterBrightness <= 0.3f && settings.isShallow)
                {
                    waterBrightness *= 2.5f;
                }
                waterShader.setWaterBrightness(waterBrightness);
                waterShader.setAlphaMult(surface.advanceOpacity(frame, timeOfDay));
                waterShader.setNormalMatrix(normalMatrix);
            }

            // The model transform places the mesh at the surface origin, with its half stage as
            // height.
            modelMatrix.idt().translate(
                surface.getOriginX(),
                surface.getHalfStage(),
                surface.getOriginY());
            waterShader.setTileOffset(surface.getOriginX(), surface.getOriginY());
            waterShader.setMatrices(modelMatrix, projectionMatrix, cameraMatrix);
            if (previousMesh == null)
            {
                surface.render(waterShader.getProgram());
            }
            else
            {
                surface.renderPrevious(previousMesh, waterShader.getProgram());
            }
            surfacesDrawn++;
        }
        return surfacesDrawn;
    }

    /** Opacity from the surface's average height, clamped to [0, 1]; 0.5 when unknown. */
    private static float surfaceOpacity(WaterSurface surface)
    {
        float averageState = surface.getAverageHeight();
        if (Float.isNaN(averageState))
        {
            return 0.5f;
        }
        // Example: an average of 4 gives 0.5, 12 clamps to 1 and negative values to 0.
        return Math.max(0.0f, Math.min(1.0f, averageState / 8.0f));
    }

    /** Renders the reflection target from a camera mirrored at the water surface. */
    private static long renderReflectionPass()
    {
        // Mirrors the camera height about the water plane: reflectDirZ 500 and waterSurfaceY -100
        // give -500 + 200 = -300. The first angle is wrapped and the second negated into 0..2047.
        float clipY = -reflectDirZ - 2.0f * waterSurfaceY;

        if (!TerrainRenderer.buildMatrixScaled(reflectionMatrix,
            reflectDirX, clipY, reflectDirY,
            wrapAngle(clipBaseA), negateAngle(clipBaseB),
            clipSpan, waterPhase, waterScale))
        {
            // A failed matrix build returns key 0, which the stats and logTargets report as no
            // reflection.
            return 0L;
        }

        // The clip plane faces down with offset -(waterSurfaceY + 8).
        return XyrenWorldRenderer.renderWater(reflectionMatrix, 0.0f, -1.0f, 0.0f,
            -(waterSurfaceY + 8.0f), 0, false);
    }

    static int wrapAngle(int angle)
    {
        // Keeps the low 11 bits: 2100 becomes 52 and -1 becomes 2047.
        return angle & 0x7ff;
    }

    static int negateAngle(int angle)
    {
        // Example: 512 becomes 1536, and 0 stays 0.
        return -angle & 0x7ff;
    }

    /** Renders the refraction (0) or depth (1) target below the water plane. */
    private static long renderRefractionPass(int selection)
    {
        // The clip plane faces up at waterSurfaceY + 8, opposite to the reflection clip; selection
        // 0 renders refraction and 1 depth, both through the shared capture state.
        return XyrenWorldRenderer.renderWater(cameraMatrix, 0.0f, 1.0f, 0.0f,
            waterSurfaceY + 8.0f, selection, true, worldCaptureState);
    }

    private static void logTargets(int quality, long reflectionKey, long refractionKey, long depthKey)
    {
        // Bits 0 to 2 mark non-zero reflection, refraction and depth keys, and bit 3 a positive
        // sample rank. Example: reflection and depth only give 1 | 4 = 5.
        int pickFlags = (reflectionKey != 0 ? 1 : 0)
            | (refractionKey != 0 ? 2 : 0)
            | (depthKey != 0 ? 4 : 0)
            | (XyrenWorldRenderer.getLastSampleRank() > 0 ? 8 : 0);
        // Centre X goes in the high 32 bits and centre Y in the low 32.
        long regionKey = ((long) centerX << 32)
            ^ (centerY & 0xFFFFFFFFL);
        if (regionKey == lastTargetsKey && pickFlags == lastTargetsFlags)
        {
            return;
        }

        lastTargetsKey = regionKey;
        lastTargetsFlags = pickFlags;
        System.out.println("[WaterTargets]"
            + " q=" + quality
            + " queue=" + XyrenWorldRenderer.getLastSampleRank()
            + "/" + XyrenWorldRenderer.getLastSampleWeight()
            + " candidates=" + XyrenWorldRenderer.getLastSampleDelta()
            + " reflection=" + formatTargetKey(reflectionKey)
            + " refraction=" + formatTargetKey(refractionKey)
            + " depth=" + formatTargetKey(depthKey));
    }

    private static String formatTargetKey(long key)
    {
        return (XyrenWorldRenderer.unpackHigh(key))
            + "/" + (XyrenWorldRenderer.unpackLow(key));
    }

    /** Releases native resources and the queued and current scene pairs. */
    public static void dispose()
    {
        // Retained meshes, the shader and the targets are released first. Queued scenes are then
        // drained under the lock and destroyed with their decoders, followed by the current scene
        // and region. Presented state is reset, so a later draw does nothing until a new prepare.
        dropCapturedWater(true);
        if (waterShader != null)
        {
            waterShader.dispose();
            waterShader = null;
        }
        if (reflectionTargets != null)
        {
            reflectionTargets.dispose();
            reflectionTargets = null;
        }
        ArrayList<PendingScene> drained = new ArrayList<PendingScene>();
        synchronized (pendingScenes)
        {
            drained.addAll(pendingScenes);
            pendingScenes.clear();
        }
        for (PendingScene pending : drained)
        {
            pending.scene.getWaterRegistry().clear();
            pending.scene.destroy();
            if (pending.decoder != null)
            {
                pending.decoder.dispose();
            }
        }
        if (Client.scene != null)
        {
            Client.scene.getWaterRegistry().clear();
            Client.scene.destroy();
        }
        if (Client.mapRegion != null)
        {
            Client.mapRegion.dispose();
        }
        presentedScene = null;
        presentedKey = Integer.MIN_VALUE;
    }

    /**
     * A queued scene with its decoder, its reason and the generation at queue time.
     */
    private static final class PendingScene
    {
        final ObjectGrid scene;
        final MapRegion decoder;
        final String reason;
        final long generation;
        final boolean isSceneApply;
        final long queuedAtMillis;
        long lastBlockedLogMillis;

        PendingScene(ObjectGrid scene, MapRegion decoder, String reason, long generation)
        {
            this.scene = scene;
            this.decoder = decoder;
            this.reason = reason;
            this.generation = generation;
            // Evaluated once at queue time, so a scene that loads later does not become
            // capturable.
            isSceneApply = "sceneApply".equals(reason) && scene.isLoaded();
            queuedAtMillis = System.currentTimeMillis();
            // Starting the throttle at queue time delays the first blocked line by 2 s.
            lastBlockedLogMillis = queuedAtMillis;
        }
    }

    /**
     * A retained mesh, the surface's identity fields copied at capture, and the built values
     * passed back to installMesh; capturedAtMillis drives the 3000 ms expiry.
     */
    private static final class CapturedWater
    {
        final WaterSurface surface;
        final int layer;
        final int cellX;
        final int cellY;
        final Mesh mesh;
        final int bufferOffset;
        final int bufferCount;
        final float uvScaleU;
        final float uvScaleV;
        final float waveScale;
        final long capturedAtMillis;

        CapturedWater(WaterSurface surface, Mesh mesh, int bufferOffset, int bufferCount,
                      float uvScaleU, float uvScaleV, float waveScale)
        {
            this.surface = surface;
            layer = surface.plane;
            cellX = surface.originX;
            cellY = surface.originY;
            this.mesh = mesh;
            this.bufferOffset = bufferOffset;
            this.bufferCount = bufferCount;
            this.uvScaleU = uvScaleU;
            this.uvScaleV = uvScaleV;
            this.waveScale = waveScale;
            capturedAtMillis = System.currentTimeMillis();
        }

        boolean matchesSurface(WaterSurface other)
        {
            // Plane and origin are compared with the values copied at capture, while settings (by
            // reference) and atlas layer are compared with the captured surface's current fields.
            return other.plane == layer
                && other.originX == cellX && other.originY == cellY
                && other.settings == surface.settings && other.atlasLayer == surface.atlasLayer;
        }
    }
}
