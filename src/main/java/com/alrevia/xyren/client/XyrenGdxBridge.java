/*
 * Runs the client frame by frame as the libGDX application listener. create checks for GL 3, sets
 * up client statics, builds the model and wires input. Each render call runs renderFrame and then
 * throttleFrame. renderFrame either shows the loading screen or ticks the model, clears the buffer
 * and draws the world (optionally through the offscreen target), then draws two interface layers
 * around the model queue. The static instance and the volatile screenshot flag let other threads
 * ask for an exit or a capture, which the render thread carries out. resize may queue a window
 * enlargement that renderFrame applies later, and dispose passes the stored exit code to the
 * client.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.glutils.GLVersion;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.alrevia.xyren.core.HashRegistry;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.h.GameLoop;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.WaterRenderCoordinator;
import com.alrevia.xyren.client.render.terrain.TerrainModelRenderer;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.SceneScaleFbo;
import com.alrevia.xyren.client.render.terrain.ShadowMap;
import com.alrevia.xyren.client.render.terrain.StaticAreaMesh;
import com.alrevia.xyren.client.render.terrain.TerrainAtlas;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.render.terrain.TerrainRenderer;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * LibGDX ApplicationListener that drives the client: world scene, interface layers,
 * loading screen, frame pacing and screenshots.
 */
public final class XyrenGdxBridge extends ApplicationAdapter {

    /**
     * Never null after the constructor. create reads only indices 3 to 5, and only when there are
     * at least six entries.
     */
    private final String[]           launchArgs;
    /**
     * Null until create builds it. While it is null, renderFrame just clears the screen to black.
     */
    private Client                   model;
    /**
     * Built in create and updated on each resize with camera centring enabled.
     */
    private ScreenViewport           viewport;
    /**
     * Orthographic camera in scaled UI space. renderFrame rebuilds it only when the scaled window
     * size changes.
     */
    private final OrthographicCamera camera = new OrthographicCamera();

    /** Batch used for both interface layers and the loading screen. */
    private final InterfacePrimitiveRenderer uiBatch     = new InterfacePrimitiveRenderer();
    /**
     * Last scaled size given to the camera. The -1 start value forces setToOrtho on the first
     * drawn frame.
     */
    private int lastWidth  = -1;
    private int lastHeight = -1;

    /** Offscreen scene target, used when the scene is scaled or effects are active. */
    private final SceneScaleFbo postProcessor = new SceneScaleFbo();

    /** Loading splash, drawn until the client reports it is ready to render. */
    private BootScreen loadingScreen;

    /**
     * Created in create and bound to the model. It is static so that other code can reach it
     * through getInputBridge.
     */
    private static InputProcessor inputBridge;

    /** Screenshot flag — set by requestScreenshotIfReady, consumed on the render thread. */
    private static volatile boolean screenshotRequested = false;

    /** Frame counter — for debug heartbeats and the atlas frame stamp. */
    private long frameCount = 0L;

    /** Last foreground FPS cap installed; MIN_VALUE until the first frame. */
    private int foregroundFps = Integer.MIN_VALUE;
    /**
     * Time at the end of the previous throttled frame. Zero means there is no reference, so the
     * next throttleFrame stores a time without sleeping. Pause, resume and every non-Android frame
     * reset it to zero.
     */
    private long lastFrameNanos;

    /** Set once the client's fonts have been warmed up. */
    private boolean assetsPrepared = false;
    /**
     * Counts loading-screen frames so that the activation line is logged only on the first one.
     */
    private long loadingFrames = 0L;

    /**
     * Set in create after the GL check passes and cleared in dispose. requestExit and
     * requestScreenshotIfReady read it from other threads, and volatile makes those reads see the
     * latest value.
     */
    static volatile XyrenGdxBridge instance;

    // ─── Frame profile counters ────────────────────────────────────────────────

    private static long sumTerrainNanos, sumTranslucentNanos, sumEntityNanos, sumIfaceNanos, sumHudNanos, sumTotalNanos;
    /**
     * Active-session frames added into the static sums since the last summary. When it reaches
     * PROFILE_INTERVAL, the averages are printed and everything resets.
     */
    private static int  profiledFrames;
    private static final int PROFILE_INTERVAL = 128;

    /** Desktop always logs the periodic profile; mobile only when the property is set. */
    private static final boolean deepFrameTrace =
            !RenderSettings.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");

    /**
     * Time of the last deep trace line. The slow and periodic rules in frameTraceReason both
     * measure from it, and the first-frames rule also moves it.
     */
    private long lastPeriodicTraceMs;
    /**
     * Number of "first" deep traces already given out, compared against the
     * xyren.deepFrameTraceFirstFrames limit.
     */
    private int tracedFirstFrames;

    /**
     * Set by resize when the window falls under the minimum size. renderFrame applies pendingWidth
     * by pendingHeight once 250 ms have passed since pendingResizeTime.
     */
    private boolean windowResizePending;
    private int pendingWidth, pendingHeight;
    /**
     * Time the pending bump was armed. A later resize that is still too small re-arms it and
     * restarts the 250 ms wait.
     */
    private long pendingResizeTime;

    /** Set once on first dispose so repeat calls don't double-dispose GL resources. */
    private boolean disposed = false;
    /** Exit code handed to the client once dispose completes. */
    private int exitCode = -1;

    /**
     * Null until create has run.
     */
    public static InputProcessor getInputBridge() {
        return inputBridge;
    }

    /**
     * Returns its argument unchanged.
     */
    public static boolean passThrough(boolean value) {
        return value;
    }

    /**
     * Package-private access to the model. Null before create.
     */
    Client getModel() {
        return model;
    }

    /**
     * A null argument array becomes an empty one, so the length check in create needs no null
     * test.
     */
    public XyrenGdxBridge(final String[] launchArgs) {
        this.launchArgs = launchArgs != null ? launchArgs : new String[0];
    }

    /** Sizes the UI scale from the largest of display mode and back buffer, else the window. */
    private static void applyUiScale(String reason) {
        // Display-mode size starts at 0 by 0, so a missing or failing display mode still leaves
        // later rules able to pick a size.
        int displayWidth = 0;
        int displayHeight = 0;
        // Any failure from getDisplayMode is printed and startup continues with the zero display
        // size.
        try {
            Graphics.DisplayMode displayMode = Gdx.graphics.getDisplayMode();
            if (displayMode != null) {
                displayWidth = displayMode.width;
                displayHeight = displayMode.height;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        int backBufferWidth = Gdx.graphics.getBackBufferWidth();
        int backBufferHeight = Gdx.graphics.getBackBufferHeight();
        int windowWidth = Gdx.graphics.getWidth();
        int windowHeight = Gdx.graphics.getHeight();
        int screenWidth = displayWidth;
        int screenHeight = displayHeight;
        String source = "displayMode";
        // Each dimension takes its own maximum. For example, display 1920x1080 with back buffer
        // 3840x2160 gives 3840x2160 and source "displayMode+backBuffer". Display 1920x1080 with
        // back buffer 2560x1080 gives 2560x1080.
        if (backBufferWidth > screenWidth || backBufferHeight > screenHeight) {
            screenWidth = Math.max(screenWidth, backBufferWidth);
            screenHeight = Math.max(screenHeight, backBufferHeight);
            source = "displayMode+backBuffer";
        }
        // If either dimension is still not positive, both come from the window. Math.max(1, ...)
        // keeps a zero-sized window from passing 0 into UiScale.
        if (screenWidth <= 0 || screenHeight <= 0) {
            screenWidth = Math.max(1, windowWidth);
            screenHeight = Math.max(1, windowHeight);
            source = "windowFallback";
        }
        boolean mobile = RenderSettings.isMobilePlatform();
        // The scale base uses the largest screen size found, while the resize call below uses the
        // current window size.
        UiScale.initScale(screenWidth, screenHeight, mobile, true);
        UiScale.resize(windowWidth, windowHeight);
        System.out.println("[XyrenGdxBridge] UiScale authoritative (" + reason + ") — Client.scaled="
                + Client.userScale + " android=" + mobile + " source=" + source + " displayMode="
                + displayWidth + "x" + displayHeight + " backBuffer=" + backBufferWidth + "x" + backBufferHeight
                + " window=" + windowWidth + "x" + windowHeight);
    }

    @Override
    public void create() {
        // Runs before instance is set and before any client state is touched. On a device without
        // GL 3, create throws and instance stays null.
        requireGl30();
        instance = this;

        // These assignments come after initDefaults where it matters, so readyState 0 and
        // loadDeferred true are the values in force whatever the defaults set.
        Client.clientMode = 0;
        RenderSettings.initialize();
        Client.initDefaults();
        Client.readyState = 0;
        Client.loadDeferred = true;
        SignLink.maxBufferSize = 33;
        // A failure here is printed and startup continues.
        try { SignLink.init(InetAddress.getLoopbackAddress()); }
        catch (Exception e) { e.printStackTrace(); }

        // Baked animation cache — initialised here if nothing warmed it earlier.
        if (XyrenWorldRenderer.isBakedAnimationEnabled() && !BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.init();
        }
        // Set before loadConfig runs. renderFrame only honours RenderSettings.renderScale while
        // this is true, and otherwise uses a scene scale of 1.0.
        RenderSettings.shadowsEnabled = true;

        Client.loadConfig();

        // The UI scale is computed after textures are prepared and before initDisplay.
        Client.prepareTextures();
        applyUiScale("create");
        Client.initDisplay();

        // Forward cmd-line fields 3..5 if present.
        if (launchArgs.length > 5) {
            // Entries 3, 4 and 5 become username, password and session id. With fewer than six
            // entries, these fields keep their earlier values.
            Client.launchUsername = launchArgs[3];
            Client.launchPassword = launchArgs[4];
            Client.launchSessionId           = launchArgs[5];
        }

        // Built after the static setup above, so initialize sees the view size left in
        // Client.viewWidth and Client.viewHeight.
        model = new Client();
        model.appletMode = false;
        model.initialize(
                Client.viewWidth,
                Client.viewHeight,
                model, false);
        HashRegistry.register(model);

        viewport = new ScreenViewport();

        // Register the input bridge.
        inputBridge = new InputProcessor(model);
        // From here on, libGDX sends all input events to the bridge bound to this model.
        Gdx.input.setInputProcessor(inputBridge);

        // Cache GL strings while on the GL-context-owning thread.
        try {
            // Read in create, on the thread that owns the GL context. A null string leaves the
            // matching Client field as it was, and any failure is only printed.
            String r = Gdx.gl.glGetString(GL20.GL_RENDERER);
            String v = Gdx.gl.glGetString(GL20.GL_VENDOR);
            String ver = Gdx.gl.glGetString(GL20.GL_VERSION);
            if (r != null)   Client.glRenderer = r;
            if (v != null)   Client.glVendor   = v;
            if (ver != null) Client.glVersion  = ver;
            System.out.println("[XyrenGdxBridge] GL cached — renderer='" + Client.glRenderer
                    + "' vendor='" + Client.glVendor
                    + "' version='" + Client.glVersion + "'");
        } catch (Throwable t) { t.printStackTrace(); }

        System.out.println("[XyrenGdxBridge] create() complete — "
                + Client.viewWidth + "x"
                + Client.viewHeight + " — worker thread spawned, input bridge wired.");
    }

    /** Require the GLES3 feature level. */
    private static void requireGl30() {
        // All four checks must pass: a known version, major version 3 or higher, GL30 reported
        // available, and a non-null Gdx.gl30. Otherwise create stops with an exception that names
        // the version found, or "unknown".
        GLVersion version = Gdx.graphics.getGLVersion();
        if (version != null
                && version.getMajorVersion() >= 3
                && Gdx.graphics.isGL30Available()
                && Gdx.gl30 != null) {
            System.out.println("[XyrenGdxBridge] graphics floor accepted: "
                    + version.getType() + " " + version.getVersionString());
            return;
        }
        String observed = version == null ? "unknown" : version.getVersionString();
        throw new IllegalStateException("Xyren requires OpenGL 3.0 or OpenGL ES 3.0; found " + observed);
    }

    private static double toMillis(long nanos) { return nanos / 1_000_000.0; }

    /**
     * True when any one cause needs the offscreen target. For example, a scale of 0.75 is enough
     * on its own, while exactly 1.0 with no frame-rate, cascade, post-effect or active-effect
     * condition gives false.
     */
    private static boolean hasActiveEffects(float scale) {
        return scale < 0.999f
                || RenderSettings.lastFrameRate > 1
                || ShadowMap.qualityCascades() > 0
                || Client.postEffectLevel > 0
                || Client.getActiveEffectCount() > 0;
    }

    /**
     * Narrower than the deepFrameTrace field. This is true only on mobile with the property set,
     * so on desktop the per-frame deep line is never written and only the 128-frame summary
     * prints.
     */
    private static boolean isDeepFrameTraceEnabled() {
        return RenderSettings.isMobilePlatform()
                && Boolean.parseBoolean(System.getProperty("xyren.deepFrameTrace", "false"));
    }

    /**
     * Picks why, if at all, this frame gets a deep line. "first" goes to the first N active frames
     * (default 180). "slow" goes to a frame at or over the slow threshold (default 24 ms) that
     * either reaches 80 ms or comes at least 350 ms after the last trace. "periodic" comes every
     * 2500 ms. For example, a 30 ms frame 200 ms after the last trace gives null, and a 90 ms
     * frame gives "slow" at once.
     */
    private String frameTraceReason(boolean frameActive, long totalNanos, long nowMs) {
        if (!frameActive || !isDeepFrameTraceEnabled()) return null;
        // Clamps keep negative property values from turning into negative limits. The slow
        // threshold is at least 1 ms.
        int maxTracedFirstFrames = Math.max(
                0, Integer.getInteger("xyren.deepFrameTraceFirstFrames", 180));
        long slowThresholdNanos = Math.max(1L,
                Long.getLong("xyren.deepFrameTraceSlowMs", 24L)) * 1_000_000L;
        long minimumIntervalMs = Math.max(0L,
                Long.getLong("xyren.deepFrameTraceIntervalMs", 350L));
        if (tracedFirstFrames < maxTracedFirstFrames) {
            tracedFirstFrames++;
            lastPeriodicTraceMs = nowMs;
            return "first";
        }
        if (totalNanos >= slowThresholdNanos
                && (totalNanos >= 80_000_000L
                    || nowMs - lastPeriodicTraceMs >= minimumIntervalMs)) {
            lastPeriodicTraceMs = nowMs;
            return "slow";
        }
        // A periodic interval of zero or less turns the periodic rule off.
        long periodicIntervalMs = Long.getLong("xyren.deepFrameTracePeriodicMs", 2_500L);
        if (periodicIntervalMs > 0L && nowMs - lastPeriodicTraceMs >= periodicIntervalMs) {
            lastPeriodicTraceMs = nowMs;
            return "periodic";
        }
        return null;
    }

    /**
     * Prints one deep profile line. Format arguments are matched to placeholders strictly in
     * order, so adding or removing a field means changing both lists in step.
     */
    private void logFrameProfile(String reason, long frameTotalNanos, boolean sceneActive,
                                 boolean postEnabled, boolean loadingShown, int frameClearColor,
                                 long clearNanos,
                                 long transformNanos, long transformBindNanos,
                                 long terrainPreparedNanos, long entityPreparedNanos,
                                 long translucentPreparedNanos, long waterPreparedNanos,
                                 long terrainDrainNanos, long outlinePreparedNanos,
                                 long postPresentNanos, long interfacePreparedNanos,
                                 long modelPreparedNanos) {
        // Static mesh and model-loader counts are read at log time, not at the moment the frame
        // was drawn.
        int areaCount = StaticAreaMesh.getAreaCount();
        int readyMeshes = StaticAreaMesh.countReadyAreas();
        int pendingMeshes = StaticAreaMesh.getPendingCount();
        int cachedMeshes = StaticAreaMesh.getReadyMeshCount();
        int modelSlots = TextureAssetManager.modelLoaderPool.getCacheSize();
        int modelWork = TextureAssetManager.modelLoaderPool.getResidentCount();
        System.out.println(String.format(
                Locale.US,
                "[FRAMEPROF-GL-DEEP] reason=%s frame=%d fps=%d total=%.1fms native=%s fbo=%s "
                        + "loading=%s sceneScale=%s/%.2f sky=#%06x base=(%d,%d) plane=%d "
                        + "cam=(%d,%d,%d) yaw=%d pitch=%d loadStage=%d processMap=%s | "
                        + "clear=%.1f bridge=%.1f fboBegin=%.1f terrain=%.1f xyren=%.1f "
                        + "translucent=%.1f water=%.1f terrainDrain=%.1f outline=%.1f "
                        + "composite=%.1f hud=%.1f iface=%.1f | static cache=%d active=%d "
                        + "ready=%d pending=%d modelCache=%d modelMiss=%d | "
                        + "presentation{%s} | terrain{%s} | xyren{%s} | water{%s}",
                reason, frameCount, Gdx.graphics.getFramesPerSecond(), toMillis(frameTotalNanos),
                sceneActive, postEnabled, loadingShown,
                RenderSettings.shadowsEnabled, RenderSettings.renderScale, frameClearColor & 0xffffff,
                Client.baseX,
                Client.baseY,
                Client.plane,
                ObjectGrid.cameraX, ObjectGrid.cameraY, ObjectGrid.cameraZ,
                ObjectGrid.cameraYaw & 0x7ff, ObjectGrid.cameraPitch & 0x7ff,
                Client.loadStage,
                Client.processMap,
                toMillis(clearNanos), toMillis(transformNanos),
                toMillis(transformBindNanos), toMillis(terrainPreparedNanos),
                toMillis(entityPreparedNanos), toMillis(translucentPreparedNanos),
                toMillis(waterPreparedNanos), toMillis(terrainDrainNanos),
                toMillis(outlinePreparedNanos), toMillis(postPresentNanos),
                toMillis(interfacePreparedNanos), toMillis(modelPreparedNanos),
                cachedMeshes, areaCount, readyMeshes, pendingMeshes,
                modelSlots, modelWork,
                Client.describePresentation(), TerrainRenderer.describeStats(),
                XyrenWorldRenderer.formatStats(), WaterRenderCoordinator.describeStats()));
    }

    @Override
    public void render() {
        // Once disposed, a render call does nothing, not even throttling.
        if (disposed) return;
        // The finally block makes throttleFrame run after every early return or exception in
        // renderFrame.
        try {
            renderFrame();
        } finally {
            throttleFrame();
        }
    }

    private void renderFrame() {
        long renderStart = System.nanoTime();
        // Uses the back-buffer size, which can differ from the logical window size on high-density
        // displays.
        RenderSettings.setViewport(0, 0, Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight());
        updateForegroundFps();
        long frameClearNanos = 0L;
        long transformNanos = 0L;
        long transformBindNanos = 0L;
        long terrainNanos = 0L;
        long entityNanos = 0L;
        long translucentNanos = 0L;
        long waterNanos = 0L;
        long terrainDrainNanos = 0L;
        long outlineNanos = 0L;
        long postPresentNanos = 0L;
        long interfaceNanos = 0L;
        long modelNanos = 0L;

        // Advanced on every render call, including frames without a model and loading frames.
        XyrenWorldRenderer.advanceFrame();

        // Grace-period expired? Apply the bumped desktop window size now.
        if (windowResizePending && System.currentTimeMillis() - pendingResizeTime > 250) {
            windowResizePending = false;
            pendingResizeTime = System.currentTimeMillis();
            if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                Gdx.graphics.setWindowedMode(pendingWidth, pendingHeight);
            }
        }

        // Keys and IME are serviced before any early return, so input keeps being refreshed while
        // loading.
        if (inputBridge != null) {
            inputBridge.refreshKeys();
            inputBridge.heartbeatIme();
        }

        if (model == null) {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            return;
        }

        // Pumped before the ready check, so the water lifecycle keeps advancing during loading.
        WaterRenderCoordinator.pumpLifecycle();

        // Before the model is render-ready, it is not ticked, frameCount does not advance, and
        // only the loading screen and any pending screenshot are handled.
        if (!model.isRenderReady()) {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
            renderLoadingScreen();
            handleScreenshot();
            return;
        }

        long transformStart = System.nanoTime();
        // The model tick is timed and reported under the "bridge" label in the deep profile.
        model.tick();
        long elapsed = System.nanoTime() - transformStart;
        transformNanos += elapsed;

        // frameActive needs a login and a world. sceneActive also covers a model that shows a
        // scene without an active session. Those frames draw the world but are left out of every
        // profile sum.
        boolean frameActive = isSessionActive();
        boolean deferredUi = isGameReady();
        boolean sceneActive = frameActive || deferredUi;
        // On showsScene frames the fixed colour 0x87ceeb takes the place of the client's sky
        // colour.
        int frameClearColor = deferredUi
                ? 0x87ceeb
                : Client.getSkyColor();

        // Clear to the frame colour while a scene is shown, black otherwise.
        long clearStart = System.nanoTime();
        if (sceneActive) {
            // Unpacks 0xRRGGBB into floats. For example, 0x87ceeb gives 135/255≈0.529,
            // 206/255≈0.808 and 235/255≈0.922.
            Gdx.gl.glClearColor(((frameClearColor >> 16) & 0xFF) / 255f,
                                ((frameClearColor >> 8) & 0xFF) / 255f,
                                (frameClearColor & 0xFF) / 255f, 1f);
        } else {
            Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        }
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        frameClearNanos = System.nanoTime() - clearStart;
        // Counts only frames that got past the ready check. TerrainAtlas is stamped with the same
        // number.
        frameCount++;
        TerrainAtlas.beginFrame(frameCount);
        // With a frame count that starts at 1, this fires on frames 1, 501, 1001 and so on.
        if (deepFrameTrace && frameCount % 500 == 1) {
            System.out.println("[XyrenGdxBridge] heartbeat render#" + frameCount);
        }

        // Checked after the clear, so the loading screen draws over a cleared buffer. Checked
        // before the warm-up, so fonts are not warmed while it shows.
        boolean renderLoading = shouldShowLoadingScreen(sceneActive);
        // This return comes after model.tick and the clear, but before profiling, so these frames
        // add nothing to the frame sums.
        if (renderLoading) {
            renderLoadingScreen();
            handleScreenshot();
            return;
        }

        // One-shot warm-up of the client's fonts once the large one exists.
        if (!assetsPrepared && model.largeFont != null) {
            assetsPrepared = true;
            model.smallFont.warmUp();
            model.regularFont.warmUp();
            model.largeFont.warmUp();
            if (model.boldFont != null) {
                model.boldFont.warmUp();
            }
        }

        // Prepare world-owned draw data before the scene target is bound.
        if (sceneActive) {
            // Runs on every scene frame, showsScene-only frames included, and in this order: model
            // loads, pending regions, terrain, world frame preparation, then water.
            TextureAssetManager.updateModelLoads();
            XyrenWorldRenderer.drainPendingRegions();
            TerrainRenderer.render(model);
            XyrenWorldRenderer.prepareFrame(model);
            WaterRenderCoordinator.renderWaterFrame(model);
        }

        // Route the scene through the offscreen target only when scaling or effects need it.
        long transformBindStart = System.nanoTime();
        // Short-circuiting means beginScene is only called when a scene is shown and some effect
        // needs it. If beginScene returns false, the scene is drawn straight to the back buffer.
        float sceneScale = RenderSettings.shadowsEnabled ? RenderSettings.renderScale : 1.0f;
        boolean postActive = sceneActive && hasActiveEffects(sceneScale)
                && postProcessor.beginScene(sceneScale, frameClearColor);
        transformBindNanos += System.nanoTime() - transformBindStart;
        // The finally below always sets this back to false, so the interface layers never see the
        // scene target as active, even after a failure.
        Client.setSceneFboActive(postActive);
        try {
            if (sceneActive) {
                // Any failure in a world pass is printed and the frame goes on to the interface
                // layers.
                try {
                    long phaseStart = System.nanoTime();
                    TerrainRenderer.updateChunkStateFromClient(model);
                    long afterTerrain = System.nanoTime();
                    XyrenWorldRenderer.drawFrame(model);
                    long afterVanillaWorld = System.nanoTime();
                    WaterRenderCoordinator.redrawPresented(model);
                    long afterOverlay = System.nanoTime();
                    XyrenWorldRenderer.drawDeferredFrame(model);
                    long afterDeferred = System.nanoTime();
                    TextureAssetManager.pollModelLoads();
                    long afterModels = System.nanoTime();
                    // endScene closes the main scene pass before the outline pass. Outlines run
                    // only with the target active, visible terrain and a successful beginOutline.
                    // endOutline receives whether they rendered, and it is called even if
                    // renderOutlines throws.
                    if (postActive) postProcessor.endScene();
                    // Outlines are rendered into the scene target in their own pass.
                    if (postActive && XyrenWorldRenderer.hasVisibleTerrain()
                            && postProcessor.beginOutline()) {
                        boolean outlineReady = false;
                        try {
                            outlineReady = XyrenWorldRenderer.renderOutlines();
                        } finally {
                            postProcessor.endOutline(outlineReady);
                        }
                    }
                    long afterOutlines = System.nanoTime();
                    // Per-frame split: entities are the main world draw plus the deferred draw,
                    // water is the redraw, terrainDrain is model polling, and outline is the
                    // outline pass. The translucent sum instead takes everything from the end of
                    // the world draw through the outlines, while its per-frame value stays 0.
                    terrainNanos = afterTerrain - phaseStart;
                    entityNanos = (afterVanillaWorld - afterTerrain)
                            + (afterDeferred - afterOverlay);
                    translucentNanos = 0L;
                    waterNanos = afterOverlay - afterVanillaWorld;
                    terrainDrainNanos = afterModels - afterDeferred;
                    outlineNanos = afterOutlines - afterModels;
                    if (frameActive) {
                        sumTerrainNanos += terrainNanos;
                        sumEntityNanos += entityNanos;
                        sumTranslucentNanos += (afterOutlines - afterVanillaWorld);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            // Composite the completed scene once; GUI remains outside this FBO.
            if (postActive) {
                long postStart = System.nanoTime();
                postProcessor.presentScene();
                postPresentNanos = System.nanoTime() - postStart;
            }
        } finally {
            Client.setSceneFboActive(false);
        }
        if (sceneActive) {
            // Scene queues are cleared only on frames that drew a scene. Otherwise, on the login
            // screen with the Artwork backdrop, the loading screen's background is drawn and the
            // lazily built BootScreen is shared with renderLoadingScreen.
            TextureAssetManager.clearSceneQueuesWithVersion();
        } else if (!Client.loggedIn && model.loginBackground == Client.ARTWORK_BACKDROP) {
            // The login screen's Artwork backdrop: the loading screen's background behind the panel.
            if (loadingScreen == null) loadingScreen = new BootScreen();
            loadingScreen.renderBackground(uiBatch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }

        // Resize-aware ortho in scaled UI space.
        int vW = UiScale.toScaled(Gdx.graphics.getWidth());
        int vH = UiScale.toScaled(Gdx.graphics.getHeight());
        if (lastWidth != vW || lastHeight != vH) {
            camera.setToOrtho(/*yDown=*/false, vW, vH);
            lastWidth = vW;
            lastHeight = vH;
        }

        // First interface layer, drawn with a fresh depth buffer.
        long interfaceStart = System.nanoTime();
        // Resets culling, scissor and depth state and clears only depth, so the first interface
        // layer depth-tests against itself and not against the scene.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDepthRangef(0f, 1f);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        uiBatch.begin(camera.combined, vW, vH);
        try {
            // The false flag draws the first command layer. The model queue follows, then the true
            // layer with depth testing off. interfaceNanos covers only this first layer, while
            // modelNanos covers the model queue plus the second layer.
            TextureAssetManager.renderCommands(uiBatch, vH, false);
        } finally {
            uiBatch.end();
        }
        long interfaceEnd = System.nanoTime();

        long modelStart = System.nanoTime();
        try {
            TerrainModelRenderer.renderQueue(model);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // Second interface layer, drawn without depth testing.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        uiBatch.begin(camera.combined, vW, vH);
        try {
            TextureAssetManager.renderCommands(uiBatch, vH, true);
        } finally {
            uiBatch.end();
        }
        long modelEnd = System.nanoTime();

        // Atlases are refreshed after both interface layers have drawn from them.
        TextureAssetManager.refreshAtlases();
        interfaceNanos = interfaceEnd - interfaceStart;
        modelNanos = modelEnd - modelStart;

        long renderEnd = System.nanoTime();

        // Only count frames with an active session.
        if (frameActive) {
            // Only frames with an active session reach the cull-back call and the profile sums.
            TerrainRenderer.enableCullBack();
            // The hud sum takes the first interface layer. The iface sum takes the model queue
            // plus the second layer.
            sumHudNanos += interfaceNanos;
            sumIfaceNanos += modelNanos;
            sumTotalNanos += (renderEnd - renderStart);
            String traceReason = frameTraceReason(
                    frameActive, renderEnd - renderStart, System.currentTimeMillis());
            if (traceReason != null) {
                logFrameProfile(traceReason, renderEnd - renderStart, sceneActive, postActive,
                        renderLoading, frameClearColor, frameClearNanos, transformNanos,
                        transformBindNanos, terrainNanos, entityNanos, translucentNanos,
                        waterNanos, terrainDrainNanos, outlineNanos, postPresentNanos,
                        interfaceNanos, modelNanos);
            }
            profiledFrames++;
            if (profiledFrames >= PROFILE_INTERVAL) {
                if (deepFrameTrace) {
                    // Dividing the nanosecond sums by frames × 1e6 gives milliseconds per frame.
                    // For example, 128 frames totalling 2,048,000,000 ns print 16.0.
                    double n = (double) profiledFrames * 1_000_000;
                    System.out.println(String.format(Locale.US,
                            "[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
                            profiledFrames, Gdx.graphics.getFramesPerSecond(),
                            sumTotalNanos / n, sumTerrainNanos / n, sumEntityNanos / n,
                            sumTranslucentNanos / n, sumIfaceNanos / n, sumHudNanos / n));
                }
                // The sums reset even when nothing was printed, so they never build up across
                // intervals.
                sumTotalNanos = sumHudNanos = sumIfaceNanos = sumTranslucentNanos = sumEntityNanos = sumTerrainNanos = 0L;
                profiledFrames = 0;
            }
        }

        // Handled last, so the capture includes the world and both interface layers.
        handleScreenshot();
    }

    /** Installs the foreground FPS cap for the configured rate and login state when it changes. */
    private void updateForegroundFps() {
        // The cap depends on the configured rate and login state. setForegroundFPS is called only
        // when it changes, and the MIN_VALUE start makes the first frame always install it.
        int target = RenderSettings.capFrameRate(
                Client.configuredFps,
                Client.loggedIn);
        if (target != foregroundFps && Gdx.graphics != null) {
            Gdx.graphics.setForegroundFPS(target);
            foregroundFps = target;
            System.out.println("[XyrenGraphicsPolicy] foregroundFps=" + target
                    + " configured=" + Client.configuredFps
                    + " loggedIn=" + Client.loggedIn);
        }
    }

    /** On Android, sleeps out the rest of the frame budget for the current cap. */
    private void throttleFrame() {
        // Off Android, no sleep happens here, and the reference time is cleared so that a later
        // switch does not use a stale value.
        if (Gdx.app == null || Gdx.app.getType() != Application.ApplicationType.Android) {
            lastFrameNanos = 0L;
            return;
        }
        int target = RenderSettings.capFrameRate(
                Client.configuredFps,
                Client.loggedIn);
        long now = System.nanoTime();
        if (lastFrameNanos != 0L) {
            // Example: a target of 30 gives a budget of 33,333,333 ns. If 20 ms passed since the
            // last frame, the sleep is 13,333,333 ns, passed as 13 ms plus 333,333 ns.
            long targetNanos = 1_000_000_000L / target;
            long sleepNanos = targetNanos - (now - lastFrameNanos);
            if (sleepNanos > 0L) {
                try {
                    Thread.sleep(sleepNanos / 1_000_000L,
                            (int) (sleepNanos % 1_000_000L));
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }
            }
        }
        // Taken after the sleep, so the next budget is measured from the moment this frame was
        // released.
        lastFrameNanos = System.nanoTime();
    }

    private static boolean isSessionActive() {
        return Client.loggedIn && Client.isInWorld();
    }

    private boolean isGameReady() {
        return model.showsScene();
    }

    /** Loading screen shows while the client is loading, when forced by XYREN_LOADGL_FORCE,
     *  or when logged in without a scene to draw. */
    private boolean shouldShowLoadingScreen(boolean sceneActive) {
        // Only the presence of the variable matters, not its value. When antiAliasingEnabled is
        // false, the method returns false even with the variable set.
        boolean forceObservation = System.getenv("XYREN_LOADGL_FORCE") != null;
        if (!RenderSettings.antiAliasingEnabled || model == null) return false;
        return forceObservation
                || model.isLoading()
                || (Client.loggedIn && !sceneActive);
    }

    private void renderLoadingScreen() {
        // Lazily built and kept for later frames. A drawing failure is printed and the frame
        // carries on.
        if (loadingScreen == null) loadingScreen = new BootScreen();
        try {
            loadingScreen.render(uiBatch, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
            loadingFrames++;
            if (loadingFrames == 1) {
                System.out.println("[XyrenGdxBridge] GL LOADING SCREEN active win="
                        + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight()
                        + " perc=" + Client.loadingPercent
                        + " text='" + Client.loadingStatus + "'");
            }
        } catch (Throwable t) {
            System.out.println("[XyrenGdxBridge] GL LOADING SCREEN render FAILED:");
            t.printStackTrace();
        }
    }

    @Override
    public void resize(int width, int height) {
        // Non-positive sizes are ignored and leave all view state unchanged.
        if (width <= 0 || height <= 0) return;
        // The user scale converts the scaled-space minimum back to physical pixels. A value of
        // zero or less counts as 1.0.
        float scale = Client.userScale > 0.0 ? (float) Client.userScale : 1.0f;
        int vW = UiScale.toScaled(width);
        int vH = UiScale.toScaled(height);
        int minVW = Client.largeLayout ? 780 : 765;
        int minVH = Client.largeLayout ? 540 : 503;
        // Only non-mobile windows are bumped to the minimum size.
        boolean tooSmall = !RenderSettings.isMobilePlatform() && (vW < minVW || vH < minVH);
        System.out.println("[XyrenGdxBridge.resize] " + width + "x" + height
                + " uiScale=" + scale + " V-space=" + vW + "x" + vH
                + " min=" + minVW + "x" + minVH + " triggered=" + tooSmall);
        // Example: if the scaled size is 600x400, the scale is 1.5 and the layout is small, the
        // targets are 765x503. The pending window is then Math.round(1147.5)=1148 by
        // Math.round(754.5)=755. The client view takes 765x503 at once, while the window is still
        // small.
        if (tooSmall) {
            // Scale the minimum scaled-space dimension by the UI scale so the physical
            // window meets the minimum; never shrink a dimension that is already larger.
            int targetVW = Math.max(minVW, vW);
            int targetVH = Math.max(minVH, vH);
            pendingWidth = Math.round(targetVW * scale);
            pendingHeight = Math.round(targetVH * scale);
            windowResizePending = true;
            pendingResizeTime = System.currentTimeMillis();
            vW = targetVW;
            vH = targetVH;
            System.out.println("[XyrenGdxBridge.resize] FORCE-BUMP to " + pendingWidth + "x" + pendingHeight);
        }
        // The viewport and UiScale get the real pixel size, while Client.viewWidth and
        // Client.viewHeight get the possibly bumped scaled size.
        viewport.update(width, height, true);
        RenderSettings.setViewport(0, 0, Gdx.graphics.getBackBufferWidth(),
                Gdx.graphics.getBackBufferHeight());
        UiScale.resize(width, height);
        Client.viewWidth = vW;
        Client.viewHeight = vH;
        // Marks the layout so that the model recomputes it for the new view size.
        if (model != null) model.layoutDirty = true;
    }

    @Override
    public void pause() {
        // The model is paused, and resume reverses it.
        if (model != null) model.setPaused(true);
        // Drops the throttle reference so that the first frame after the pause starts timing
        // afresh.
        lastFrameNanos = 0L;
        // On mobile, release held keys when the app is backgrounded.
        if (RenderSettings.isMobilePlatform() && inputBridge != null) {
            // Mobile only. Releasing held keys keeps them from staying down while the app is in
            // the background.
            inputBridge.releaseKeys();
        }
    }

    @Override
    public void resume() {
        if (model != null) model.setPaused(false);
        // Same reset as pause, so the throttle does not use a time from before the pause.
        lastFrameNanos = 0L;
    }

    /** Request application shutdown. Safe to call from any thread; the bridge is
     *  disposed on the render thread and the code is handed to the client. */
    public static void requestExit(final int code) {
        // Without a libGDX application, the process exits at once with the code. Otherwise the
        // work is posted to the render thread.
        if (Gdx.app == null) {
            Client.exitProcess(code);
            return;
        }
        Gdx.app.postRunnable(() -> {
            XyrenGdxBridge inst = instance;
            // If the bridge is already gone when the runnable runs, the process exits directly.
            // Otherwise the code is stored before dispose reads it.
            if (inst == null) {
                Client.exitProcess(code);
                return;
            }
            inst.exitCode = code;
            inst.dispose();
        });
    }

    @Override
    public void dispose() {
        // The flag is set first, so render returns early and later calls do nothing. When libGDX
        // itself calls dispose rather than requestExit, exitCode is still -1.
        if (disposed) return;
        disposed = true;
        // The game loop is told to stop before the model shuts down. The model and asset manager
        // are shut down before GL-owned objects are released.
        GameLoop.shouldRun = false;
        if (model != null) model.shutdown();
        TextureAssetManager.fullShutdown();
        if (loadingScreen != null) { loadingScreen.dispose(); loadingScreen = null; }
        uiBatch.dispose();
        postProcessor.dispose();

        // Cleared before exit, so a late requestExit or screenshot request sees no bridge.
        instance = null;
        Client.exitProcess(exitCode);
    }

    // ───── Screenshot ─────

    /** Safe to call from any thread; only succeeds once the bridge and Gdx.graphics exist. */
    public static boolean requestScreenshotIfReady() {
        // Only sets the flag. The next handleScreenshot on the render thread does the capture, so
        // several requests before then produce one image.
        if (instance == null || Gdx.graphics == null) return false;
        screenshotRequested = true;
        return true;
    }

    /**
     * Render-thread entry — capture the current backbuffer into a PNG when
     * requested. Output path:
     * {@code <SignLink.getCacheDirPath()>/screenshots/yyyy-MM-dd_HH-mm-ss.png}.
     */
    private void handleScreenshot() {
        if (!screenshotRequested) return;
        // Cleared before saving, so a failing capture is not retried on every frame.
        screenshotRequested = false;
        try {
            saveScreenshot();
        } catch (Throwable t) {
            System.err.println("[XyrenGdxBridge] taking screenshot failed:");
            t.printStackTrace();
            if (model != null) model.pushMessage("Unable to take screenshot.");
        }
    }

    private void saveScreenshot() {
        int width = Gdx.graphics.getBackBufferWidth();
        int height = Gdx.graphics.getBackBufferHeight();
        // A zero or negative back-buffer size is reported as a failure, which shows the user the
        // "Unable to take screenshot." message.
        if (width <= 0 || height <= 0) {
            throw new IllegalStateException("Invalid backbuffer size " + width + "x" + height);
        }

        // The timestamp has one-second resolution, so two captures in the same second get the same
        // file name.
        String timestamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        String filename = timestamp + ".png";
        // The screenshots folder sits under the SignLink cache directory and is created when
        // missing.
        FileHandle dir = Gdx.files.absolute(new File(SignLink.getCacheDirPath(), "screenshots").getAbsolutePath());
        if (!dir.exists()) dir.mkdirs();
        FileHandle out = dir.child(filename);

        Pixmap shot = null;
        Pixmap flipped = null;
        try {
            // Frame-buffer reads start at the bottom row, so rows are copied in reverse. For
            // example, with a height of 1080, output row 0 takes source row 1079.
            shot = Pixmap.createFromFrameBuffer(0, 0, width, height);
            flipped = new Pixmap(width, height, shot.getFormat());
            // Flip rows vertically.
            for (int row = 0; row < height; row++) {
                int sourceRow = height - row - 1;
                for (int column = 0; column < width; column++) {
                    flipped.drawPixel(column, row, shot.getPixel(column, sourceRow));
                }
            }
            PixmapIO.writePNG(out, flipped);
        } finally {
            // Both pixmaps are released even when the read or the PNG write fails.
            if (shot != null) shot.dispose();
            if (flipped != null) flipped.dispose();
        }

        // The chat message and log line are sent only after the file has been written.
        if (model != null) model.pushMessage("Screenshot taken: " + out.path());
        System.out.println("[XyrenGdxBridge] screenshot taken: " + out.path());
    }
}
