/*
 * Connects the libGDX application lifecycle to the game client. create() checks for GL 3.0, sets
 * up static client state, scaling and preferences, starts the client and installs input. render()
 * then runs each frame in order: clear, world targets, an optional post-process framebuffer, world
 * draw, composite, HUD sprite and text batches, and texture upload, followed by profiling and
 * screenshots. Most state is shared through static fields on Client, RenderCaps and the renderer
 * classes, so the order of calls within a frame matters. requestExit posts disposal onto the
 * render thread.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.alrevia.xyren.binding.ClientBinder;
import com.alrevia.xyren.client.config.GameEngine;
import com.alrevia.xyren.client.config.UiScale;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.platform.PlatformRuntime;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderCaps;
import com.alrevia.xyren.client.render.terrain.SceneScaleFbo;
import com.alrevia.xyren.client.render.terrain.ShadowMap;
import com.alrevia.xyren.client.render.terrain.StaticAreaMesh;
import com.alrevia.xyren.client.render.terrain.TerrainAtlas;
import com.alrevia.xyren.client.render.terrain.TerrainModelRenderer;
import com.alrevia.xyren.client.render.terrain.TerrainRenderer;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.render.terrain.WaterRenderCoordinator;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class GdxBridge extends ApplicationAdapter {
	private final String[] launchArgs;
	private Client client;
	private final com.badlogic.gdx.graphics.OrthographicCamera camera = new com.badlogic.gdx.graphics.OrthographicCamera();
	private com.badlogic.gdx.utils.viewport.ScreenViewport viewport;
	private final InterfacePrimitiveRenderer spriteRenderer = new InterfacePrimitiveRenderer();
	/**
	 * Last camera size passed to setToOrtho; -1 forces the camera setup on the first frame for any
	 * non-negative unscaled size.
	 */
	private int lastWidth = -1, lastHeight = -1;
	private final SceneScaleFbo postProcessor = new SceneScaleFbo();
	private BootScreen loadingScreen; private com.badlogic.gdx.graphics.glutils.GLVersion glVersion; private boolean clientWasReady;
	private static XyrenInputProcessor inputBridge;
	/**
	 * Set from any thread by requestScreenshot, then read and cleared on the render thread by
	 * handleScreenshot.
	 */
	private static volatile boolean screenshotRequested;
	private long frameCount = 0;
	/**
	 * Sentinel that makes the first applyFpsPolicy call set the foreground rate, unless targetFps
	 * itself returns Integer.MIN_VALUE.
	 */
	private int lastForegroundFps = Integer.MIN_VALUE;
	/**
	 * End time of the previous frame, used for Android pacing; 0 means no reference, so the next
	 * frame does not sleep.
	 */
	private long lastFrameNanos;
	private boolean assetsWarmed = false;
	private long loadingFrames = 0;
	/**
	 * Set in create and cleared in dispose; requestScreenshot and requestExit check it to see
	 * whether a live bridge exists.
	 */
	static volatile GdxBridge instance;
	/**
	 * Accumulated over PROFILE_WINDOW in-game frames, averaged for the summary line, then reset to
	 * zero.
	 */
	private static long profTerrainNs, profEntityNs, profTranslucentNs, profInterfaceNs, profHudNs, profTotalNs;
	private static int profFrameCount; private static final int PROFILE_WINDOW = 128;
	private static final boolean deepTrace = !RenderCaps.isAndroid()
			|| Boolean.getBoolean("xyren.deepFrameTrace");
	private long lastTraceMs; private int traceFrames;
	/**
	 * resize stores the enlarged window size and raises windowResizePending; renderFrame applies
	 * it later. exitCode stays -1 unless requestExit sets it before dispose.
	 */
	private boolean windowResizePending; private int windowedWidth, windowedHeight; private long windowResizeTimeMs; private boolean disposed; private int exitCode = -1; public static XyrenInputProcessor getInputBridge() { return inputBridge; }
	/**
	 * Returns false when there is no bridge or graphics yet. Otherwise the capture happens at the
	 * next handleScreenshot call, on either the loading path or the full frame path.
	 */
	public static boolean requestScreenshot() {
		if (instance == null || Gdx.graphics == null) return false;
		screenshotRequested = true;
		return true;
	}
	public static boolean identity(boolean v) { return v; }
	Client getClient() { return client; }
	/**
	 * A null argument array becomes empty, so the length check in create never dereferences null.
	 */
	public GdxBridge(String[] launchArgs) { this.launchArgs = launchArgs == null ? new String[0] : launchArgs; }

	/**
	 * Computes the {@link UiScale} factor from the larger of the display-mode and
	 * back-buffer sizes, falling back to the window size, then logs the inputs.
	 */
	private static void logDisplayInfo(String onActivity) {
		// Each axis takes the larger of display mode and back buffer. For example, display
		// 1920x1080 and back buffer 2560x1000 give 2560x1080 with source displayMode+backBuffer.
		// If getDisplayMode throws, both axes stay 0.
		int displayW = 0, displayH = 0;
		try {
			com.badlogic.gdx.Graphics.DisplayMode dm = Gdx.graphics.getDisplayMode();
			if (dm != null) { displayW = dm.width; displayH = dm.height; }
		} catch (Throwable t) { t.printStackTrace(); }
		int backBufW = Gdx.graphics.getBackBufferWidth();
		int backBufH = Gdx.graphics.getBackBufferHeight();
		int windowW = Gdx.graphics.getWidth();
		int windowH = Gdx.graphics.getHeight();
		// The window size is used only when neither display mode nor back buffer is known.
		int bufW = displayW, bufH = displayH;
		String mode = "displayMode";
		if (backBufW > bufW || backBufH > bufH) {
			bufW = Math.max(bufW, backBufW); bufH = Math.max(bufH, backBufH);
			mode = "displayMode+backBuffer";
		}
		// For example, if the display mode is unknown and the back buffer reports 0x0, the window
		// size is used, clamped to at least 1 pixel per axis.
		if (bufW <= 0 || bufH <= 0) {
			bufW = Math.max(1, windowW); bufH = Math.max(1, windowH); mode = "windowFallback";
		}
		boolean gdxHDPI = RenderCaps.isAndroid();
		UiScale.computeScale(bufW, bufH, gdxHDPI, true);
		UiScale.resize(windowW, windowH);
		System.out.println("[XyrenGdxBridge] UiScale authoritative (" + onActivity + ") — Client.scaled=" + Client.uiScale + " android=" + gdxHDPI + " source=" + mode + " displayMode=" + displayW + "x" + displayH + " backBuffer=" + backBufW + "x" + backBufH + " window=" + windowW + "x" + windowH);
	}

	@Override public void create() {
		// requireGl30 throws before any state is touched, so create aborts on weaker contexts. The
		// GL version object is kept only on Android; renderFrame reloads resources when
		// getGLVersion later returns a different object.
		requireGl30(); this.glVersion = Gdx.app.getType() == Application.ApplicationType.Android ? Gdx.graphics.getGLVersion() : null;
		instance = this;
		Client.initialState = 0;
		RenderCaps.init();
		Client.initialiseStatics();
		Client.startupStep = 0; Client.libgdxActive = true;
		Paths.revision = 33;
		try {
			Paths.setHost(InetAddress.getLoopbackAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Baked animation data cache.
		if (XyrenWorldRenderer.isBakedAnimationEnabled() && !BakedAnimationCache.isInitialized()) {
			BakedAnimationCache.init();
		}
		RenderCaps.sceneScaleEnabled = true;  // scene-scale framebuffer always on
		Client.initScaling();
		logDisplayInfo("create");
		Client.loadPreferences();
		Client.applyPreferences();
		// Indexes 3 to 5 are copied only when at least six arguments exist; with fewer, the Client
		// fields keep whatever value they had.
		if (launchArgs.length > 5) {
			Client.launchArg3 = launchArgs[3];
			Client.launchArg4 = launchArgs[4];
			Client.launchArg5 = launchArgs[5];
		}
		// The client starts with the view size left by initScaling and applyPreferences. The input
		// processor is built afterwards because it wraps this client.
		client = new Client();
		client.embedded = false;
		client.start(Client.viewWidth, Client.viewHeight, client, false);
		ClientBinder.bind(client);
		viewport = new com.badlogic.gdx.utils.viewport.ScreenViewport();
		inputBridge = new XyrenInputProcessor(client);
		Gdx.input.setInputProcessor(inputBridge);
		cacheGlStrings();
		System.out.println("[XyrenGdxBridge] create() complete — " + Client.viewWidth + "x" + Client.viewHeight + " — worker thread spawned, input bridge wired.");
	}
	/**
	 * Null GL strings leave the earlier Client values unchanged. detectCapabilities runs only
	 * after caching succeeds; any exception is printed and swallowed.
	 */
	private static void cacheGlStrings() {
		try {
			String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
			String vendor = Gdx.gl.glGetString(GL20.GL_VENDOR);
			String version = Gdx.gl.glGetString(GL20.GL_VERSION);
			if (renderer != null) Client.glRenderer = renderer;
			if (vendor != null) Client.glVendor = vendor;
			if (version != null) Client.glVersion = version;
			System.out.println("[XyrenGdxBridge] GL cached — renderer='" + Client.glRenderer + "' vendor='" + Client.glVendor + "' version='" + Client.glVersion + "'");
			RenderCaps.detectCapabilities();
		} catch (Throwable t) { t.printStackTrace(); }
	}
	/**
	 * All four conditions must hold: a known version, major version 3 or more, isGL30Available,
	 * and a non-null gl30 binding.
	 */
	private static void requireGl30() {
		com.badlogic.gdx.graphics.glutils.GLVersion version = Gdx.graphics.getGLVersion();
		if (version != null && version.getMajorVersion() >= 3 && Gdx.graphics.isGL30Available() && Gdx.gl30 != null) {
			System.out.println("[XyrenGdxBridge] graphics floor accepted: " + version.getType() + " " + version.getVersionString());
			return;
		}
		String found = version == null ? "unknown" : version.getVersionString();
		throw new IllegalStateException("Xyren requires OpenGL 3.0 or OpenGL ES 3.0; found " + found);
	}
	private static double nanosToMillis(long nanos) { return nanos / 1_000_000.0; }
	/**
	 * The framebuffer path is chosen by any one condition. For example, a scene scale of 0.75
	 * alone selects it; at scale 1.0 it still does when multisampling, shadow cascades or effects
	 * are on.
	 */
	private static boolean shouldUsePostProcess(float sceneScale) {
		return sceneScale < 0.999f || Client.sampleCount > 1 || ShadowMap.qualityCascades() > 0 || Client.effectLevel > 0 || Client.postEffectCount() > 0;
	}
	private static boolean isDeepTraceEnabled() { return RenderCaps.isAndroid() && Boolean.parseBoolean(System.getProperty("xyren.deepFrameTrace", "false")); }
	/**
	 * Returns null unless the frame is heavy and deep tracing is on. The first 180 frames (by
	 * default) are traced. After that, a frame of 24 ms or more is traced if it reached 80 ms or
	 * 350 ms have passed since the last trace; otherwise a periodic trace fires every 2500 ms. For
	 * example, a 30 ms frame 100 ms after the last trace yields null. Properties are reread on
	 * every call.
	 */
	private String traceReason(boolean heavy, long frameNanos, long wallMs) {
		if (!heavy || !isDeepTraceEnabled()) return null;
		int maxEarlyFrames = Math.max(0, Integer.getInteger("xyren.deepFrameTraceFirstFrames", 180));
		long slowFrameNs = Math.max(1, Long.getLong("xyren.deepFrameTraceSlowMs", 24)) * 1_000_000L;
		long cooldownMs = Math.max(0, Long.getLong("xyren.deepFrameTraceIntervalMs", 350));
		if (traceFrames < maxEarlyFrames) { traceFrames++; lastTraceMs = wallMs; return "first"; }
		if (frameNanos >= slowFrameNs && (frameNanos >= 80_000_000L || wallMs - lastTraceMs >= cooldownMs)) { lastTraceMs = wallMs; return "slow"; }
		long periodicMs = Long.getLong("xyren.deepFrameTracePeriodicMs", 2500L);
		if (periodicMs <= 0L || wallMs - lastTraceMs < periodicMs) return null;
		lastTraceMs = wallMs; return "periodic";
	}
	/**
	 * Writes one US-locale line combining per-stage timings with cache counters and the stats
	 * strings of the presentation, terrain, world and water renderers.
	 */
	private void logFrameProfile(String reason, long totalNs, boolean heavy, boolean postProcess, boolean loading,
			int clear, long clearNs, long prepareNs, long fboBeginNs, long terrainNs, long entityNs,
			long translucentNs, long waterNs, long uploadNs, long endSceneNs, long compositeNs, long drawSpriteNs, long drawTextNs) {
		int stMeshes = StaticAreaMesh.activeCount(), stBudget = StaticAreaMesh.readyCount(), stQueue = StaticAreaMesh.pendingCount(), stBytes = StaticAreaMesh.cachedCount();
		int modelCacheBytes = TextureAssetManager.modelCache.cachedCount(), modelMisses = TextureAssetManager.modelCache.missCount();
		System.out.println(String.format(Locale.US,
				"[FRAMEPROF-GL-DEEP] reason=%s frame=%d fps=%d total=%.1fms native=%s fbo=%s loading=%s sceneScale=%s/%.2f sky=#%06x base=(%d,%d) plane=%d cam=(%d,%d,%d) yaw=%d pitch=%d loadStage=%d processMap=%s | clear=%.1f bridge=%.1f fboBegin=%.1f terrain=%.1f xyren=%.1f translucent=%.1f water=%.1f terrainDrain=%.1f outline=%.1f composite=%.1f hud=%.1f iface=%.1f | static cache=%d active=%d ready=%d pending=%d modelCache=%d modelMiss=%d | presentation{%s} | terrain{%s} | xyren{%s} | water{%s}",
				reason, frameCount, Gdx.graphics.getFramesPerSecond(), nanosToMillis(totalNs), heavy, postProcess, loading,
				RenderCaps.sceneScaleEnabled, RenderCaps.sceneScale, clear & 0xffffff, Client.baseX, Client.baseY, Client.plane,
				ObjectGrid.cameraX, ObjectGrid.cameraY, ObjectGrid.cameraZ, (ObjectGrid.cameraYaw & 2047), (ObjectGrid.cameraPitch & 2047), Client.loadStage, Client.processMap,
				nanosToMillis(clearNs), nanosToMillis(prepareNs), nanosToMillis(fboBeginNs), nanosToMillis(terrainNs),
				nanosToMillis(entityNs), nanosToMillis(translucentNs), nanosToMillis(waterNs), nanosToMillis(uploadNs),
				nanosToMillis(endSceneNs), nanosToMillis(compositeNs), nanosToMillis(drawSpriteNs), nanosToMillis(drawTextNs),
				stBytes, stMeshes, stBudget, stQueue, modelCacheBytes, modelMisses, Client.presentationStats(),
				TerrainRenderer.stats(), XyrenWorldRenderer.stats(), WaterRenderCoordinator.stats()));
	}
	/**
	 * One graphics frame, wrapped in the native frame scope when one is present.
	 */
	@Override public void render() {
		// Frames that arrive after dispose do nothing, not even pacing.
		if (disposed) return;
		PlatformRuntime.FrameScope nativeFrame = PlatformRuntime.current();
		boolean nativeProfiling = nativeFrame != null
				&& nativeFrame.supportsFeature("Xyren.frame");
		if (nativeFrame != null) nativeFrame.onStart();
		// committed becomes true only if renderFrame returns normally, and that result goes to
		// onVisibilityChanged. throttleFrame sits in the inner finally, so pacing still happens
		// when the native callbacks throw.
		boolean committed = false;
		try { renderFrame(nativeFrame); committed = true; }
		finally {
			try {
				if (nativeProfiling) nativeFrame.onClose();
				if (nativeFrame != null) nativeFrame.onVisibilityChanged(committed, hasActiveSession());
			} finally { throttleFrame(); }
		}
	}
	private void renderFrame(PlatformRuntime.FrameScope nativeFrame) {
		long frameStartNs = System.nanoTime();
		// A changed GL version object re-checks GL 3.0, reloads textures, refreshes the cached
		// strings and invalidates client graphics.
		if (glVersion != null && glVersion != Gdx.graphics.getGLVersion()) {
			requireGl30(); TextureAssetManager.reloadTextures(); glVersion = Gdx.graphics.getGLVersion(); cacheGlStrings();
			if (client != null) client.invalidateGraphics();
		}
		boolean clientReady = client != null && client.isGraphicsReady();
		// Only the ready-to-not-ready transition invalidates graphics, so this happens once per
		// loss rather than every frame.
		if (clientWasReady && !clientReady) client.invalidateGraphics();
		clientWasReady = clientReady;
		TextureAssetManager.setClientReady(clientReady);
		// The viewport covers the whole back buffer.
		int viewportX = 0;
		int viewportY = 0;
		int viewportW = Gdx.graphics.getBackBufferWidth();
		int viewportH = Gdx.graphics.getBackBufferHeight();
		RenderCaps.setViewport(viewportX, viewportY, viewportW, viewportH);
		applyFpsPolicy();
		long xyrenNs = 0L;
		long terrainNs = 0L;
		long translucentNs = 0L;
		long waterNs = 0L;
		long endSceneNs = 0L; long uploadNs = 0L; long compositeNs = 0L;
		XyrenWorldRenderer.beginFrame();
		// Applies a pending resize once more than 250 ms have passed since windowResizeTimeMs,
		// which resize and this check update. Only non-fullscreen desktop windows are
		// resized.
		if (windowResizePending && System.currentTimeMillis() - windowResizeTimeMs > 250) {
			windowResizePending = false; windowResizeTimeMs = System.currentTimeMillis();
			if (Gdx.app.getType() == Application.ApplicationType.Desktop && !Gdx.graphics.isFullscreen()) Gdx.graphics.setWindowedMode(windowedWidth, windowedHeight);
		}
		if (inputBridge != null) { inputBridge.syncArrowKeys(); inputBridge.pollImeState(); }
		// Without a client, only a black clear happens, with no loading screen or screenshot.
		if (client == null) { Gdx.gl.glClearColor(0f, 0f, 0f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT); return; }
		WaterRenderCoordinator.pumpLifecycle();
		// Until the client has loaded, the loading screen is drawn and a pending screenshot
		// captures it.
		if (!client.isLoaded()) { Gdx.gl.glClearColor(0f, 0f, 0f, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT); renderLoadingScreen(); handleScreenshot(); return; }
		long prepareStartNs = System.nanoTime();
		// Prepare the client once per frame.
		PlatformRuntime.FrameScope prepareScope = PlatformRuntime.listenerFor("Xyren.prepareFrame");
		try { client.prepareFrame(); } finally { PlatformRuntime.closeListener(prepareScope); }
		long prepareNs = System.nanoTime() - prepareStartNs;
		boolean inGame = hasActiveSession();
		boolean clientLoading = isLoading();
		boolean showWorld = inGame || clientLoading;
		// Unpacks 0xRRGGBB into floats. For example, 0x336699 gives red 0x33/255 = 0.2, green 0.4
		// and blue 0.6.
		int sceneClearColor = clientLoading ? 0x87CEEB : Client.skyColor();
		long clearStartNs = System.nanoTime();
		if (showWorld) Gdx.gl.glClearColor(((sceneClearColor >> 16) & 0xff) / 255f, ((sceneClearColor >> 8) & 0xff) / 255f, (sceneClearColor & 0xff) / 255f, 1f);
		else Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT | GL20.GL_STENCIL_BUFFER_BIT);
		long clearEndNs = System.nanoTime();
		long clearNs = clearEndNs - clearStartNs;
		// Counts only frames past the loaded check. The heartbeat prints on frames 1, 501, 1001
		// and so on.
		frameCount++;
		TerrainAtlas.setFrame(frameCount);
		if (deepTrace && frameCount % 500 == 1) System.out.println("[XyrenGdxBridge] heartbeat render#" + frameCount);
		// The loading screen is drawn over the cleared buffer, and the frame returns before any
		// world work.
		boolean loadingScreenActive = shouldShowLoadingScreen(showWorld);
		if (loadingScreenActive) { renderLoadingScreen(); handleScreenshot(); return; }
		// Runs once, on the first frame past the loading screen where fontLarge is set; fontBold
		// is warmed only when present.
		if (!assetsWarmed && client.fontLarge != null) {
			assetsWarmed = true;
			client.fontSmall.warmUp();
			client.fontRegular.warmUp();
			client.fontLarge.warmUp();
			if (client.fontBold != null) client.fontBold.warmUp();
		}
		boolean profileNative = nativeFrame != null && inGame;
		long worldStartNs = 0L; long worldEndNs = 0L; long atlasRebuildNs = 0L;
		// World render targets are prepared before any drawing starts. The water listener opens
		// only when the world listener exists, so scopes stay nested.
		if (showWorld) {
			PlatformRuntime.FrameScope worldScope = PlatformRuntime.listenerFor("Xyren.sceneTargets");
			try {
				TextureAssetManager.prepareSceneTextures();
				XyrenWorldRenderer.prepareTargets();
				if (profileNative) worldStartNs = System.nanoTime();
				TerrainRenderer.updateTargets(client);
				XyrenWorldRenderer.updateScene(client);
				if (profileNative) {
					atlasRebuildNs = TerrainRenderer.atlasRebuildNanos();
					worldEndNs = System.nanoTime();
				}
				PlatformRuntime.FrameScope waterScope = worldScope == null ? null
						: PlatformRuntime.listenerFor("Xyren.waterTargets");
				try { WaterRenderCoordinator.renderWaterFrame(client); }
				finally { PlatformRuntime.closeListener(waterScope); }
			} finally { PlatformRuntime.closeListener(worldScope); }
		}
		long beginSceneStartNs = System.nanoTime();
		float effectiveSceneScale = RenderCaps.sceneScaleEnabled ? RenderCaps.sceneScale : 1f;
		boolean requestedPostProcess = showWorld && shouldUsePostProcess(effectiveSceneScale);
		// If begin fails, the world is drawn straight to the back buffer. The framebuffer is
		// released only when post-processing was not requested at all.
		boolean usePostProcessFbo = requestedPostProcess && postProcessor.begin(effectiveSceneScale, sceneClearColor);
		if (!requestedPostProcess) postProcessor.release();
		long beginSceneEndNs = System.nanoTime(); long beginSceneNs = beginSceneEndNs - beginSceneStartNs;
		Client.setPostProcessActive(usePostProcessFbo);
		boolean worldDrawn = false;
		PlatformRuntime.FrameScope worldDrawScope = showWorld ? PlatformRuntime.listenerFor("Xyren.drawWorld") : null;
		try {
			// Exceptions in the world draw are printed and swallowed, so the composite and HUD
			// still run; worldDrawn stays false, which skips the frame stats.
			if (showWorld) try {
				long terrainDrawStartNs = System.nanoTime();
				TerrainRenderer.render(client);
				long terrainDrawEndNs = System.nanoTime();
				XyrenWorldRenderer.render(client);
				long xyrenAfterBeginNs = System.nanoTime();
				PlatformRuntime.FrameScope waterSurfaceScope = worldDrawScope == null ? null
						: PlatformRuntime.listenerFor("Xyren.waterSurface");
				try { WaterRenderCoordinator.redrawPresented(client); }
				finally { PlatformRuntime.closeListener(waterSurfaceScope); }
				long waterAfterRenderNs = System.nanoTime();
				XyrenWorldRenderer.drainTranslucent(client);
				long translucentDrainEndNs = System.nanoTime();
				TextureAssetManager.drainTerrainUploads();
				long uploadEndNs = System.nanoTime();
				// endScene closes the scene framebuffer first; the outline pass must finish before
				// composite reads the result.
				if (usePostProcessFbo) postProcessor.endScene();
				// Outline pass, drawn before the framebuffer composite.
				if (usePostProcessFbo && XyrenWorldRenderer.hasOutlines() && postProcessor.hasOutlineTarget()) {
					boolean outlineCaptured = false;
					try { outlineCaptured = XyrenWorldRenderer.renderOutlines(); }
					finally { postProcessor.finishOutline(outlineCaptured); }
				}
				long endSceneEndNs = System.nanoTime();
				terrainNs = terrainDrawEndNs - terrainDrawStartNs;
				// Counts entity drawing plus the translucent drain, leaving water out. For
				// example, marks at 10, 14, 16 and 19 ms give xyren 4 + 3 = 7 ms and water 2 ms.
				xyrenNs = xyrenAfterBeginNs - terrainDrawEndNs + translucentDrainEndNs - waterAfterRenderNs;
				waterNs = waterAfterRenderNs - xyrenAfterBeginNs;
				uploadNs = uploadEndNs - translucentDrainEndNs;
				endSceneNs = endSceneEndNs - uploadEndNs;
				worldDrawn = true;
				if (inGame) {
					profTerrainNs += terrainNs;
					profEntityNs  += xyrenNs;
					// This accumulator spans from the end of the entity draw through the end of
					// the scene, so it includes the water, drain, upload and outline work.
					profTranslucentNs += endSceneEndNs - xyrenAfterBeginNs;
				}
			} catch (Throwable t) { t.printStackTrace(); }
			// The composite runs whenever begin succeeded, even if the world draw threw partway
			// through.
			if (usePostProcessFbo) {
				long compositeStartNs = System.nanoTime();
				PlatformRuntime.FrameScope compositeScope = worldDrawScope == null ? null
						: PlatformRuntime.listenerFor("Xyren.sceneComposite");
				try { postProcessor.composite(); }
				finally { PlatformRuntime.closeListener(compositeScope); }
				compositeNs = System.nanoTime() - compositeStartNs;
			}
		} finally { Client.setPostProcessActive(false); PlatformRuntime.closeListener(worldDrawScope); }
		if (showWorld) TextureAssetManager.finishScene();
		// Camera in unscaled UI coordinates for HUD sprites, text and interface models.
		int camWidth = UiScale.unscale(Gdx.graphics.getWidth());
		int camHeight = UiScale.unscale(Gdx.graphics.getHeight());
		if (lastWidth != camWidth || lastHeight != camHeight) { camera.setToOrtho(false, camWidth, camHeight); lastWidth = camWidth; lastHeight = camHeight; }
		long drawSpritesStartNs = System.nanoTime();
		int spriteBatchesBefore = clientReady ? TextureAssetManager.drawCallCount() : 0;
		// Resets culling, scissor and depth state that the world passes may have left, and clears
		// depth so the HUD is never hidden behind world geometry.
		Gdx.gl.glDisable(GL20.GL_CULL_FACE); Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST); Gdx.gl.glDepthMask(true); Gdx.gl.glDepthRangef(0f, 1f); Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
		spriteRenderer.begin(camera.combined, camWidth, camHeight);
		PlatformRuntime.FrameScope spriteScope = PlatformRuntime.listenerFor("Xyren.drawSprites");
		// Sprites draw with the false flag, interface models draw next, and then the true-flag
		// batch draws with depth testing disabled.
		try { TextureAssetManager.drawBatches(spriteRenderer, camHeight, false); }
		finally { PlatformRuntime.closeListener(spriteScope); spriteRenderer.end(); }
		long drawSpritesEndNs = System.nanoTime();
		long drawTextStartNs = System.nanoTime();
		PlatformRuntime.FrameScope interfaceScope = PlatformRuntime.listenerFor("Xyren.drawInterfaceModels");
		try { TerrainModelRenderer.renderQueue(client); }
		catch (Throwable t) { t.printStackTrace(); }
		finally { PlatformRuntime.closeListener(interfaceScope); }
		boolean profileStages = nativeFrame != null && inGame && worldDrawn;
		long textStartNs = profileStages ? System.nanoTime() : 0L;
		Gdx.gl.glDisable(GL20.GL_CULL_FACE); Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		spriteRenderer.begin(camera.combined, camWidth, camHeight);
		PlatformRuntime.FrameScope textScope = PlatformRuntime.listenerFor("Xyren.drawText");
		try { TextureAssetManager.drawBatches(spriteRenderer, camHeight, true); }
		finally { PlatformRuntime.closeListener(textScope); spriteRenderer.end(); }
		long drawTextEndNs = System.nanoTime();
		// Number of draw calls issued by the HUD passes; 0 when the client is not ready, matching
		// the 0 baseline taken before.
		int spriteBatchDelta = clientReady ? TextureAssetManager.drawCallCount() - spriteBatchesBefore : 0;
		PlatformRuntime.FrameScope uploadScope = PlatformRuntime.listenerFor("Xyren.uploadTextures");
		// Texture uploads run after all of this frame's drawing.
		try { TextureAssetManager.uploadTextures(); }
		finally { PlatformRuntime.closeListener(uploadScope); }
		long drawSpritesNs = drawSpritesEndNs - drawSpritesStartNs;
		long drawNs = drawTextEndNs - drawTextStartNs;
		long frameEndNs = System.nanoTime();
		// Stats are recorded only for ready, in-game frames whose world draw completed.
		if (clientReady && inGame && worldDrawn) client.recordFrameStats(frameEndNs - frameStartNs, Gdx.graphics.getDeltaTime(),
				drawSpritesNs + drawNs, frameEndNs - drawTextEndNs, TextureAssetManager.drawCallCount(),
				spriteBatchDelta, TerrainRenderer.submittedChunks());
		if (inGame) {
			TerrainRenderer.flushStats();
			profHudNs  += drawSpritesNs;
			profInterfaceNs += drawNs;
			profTotalNs += frameEndNs - frameStartNs;
			String traceReason = traceReason(inGame, frameEndNs - frameStartNs, System.currentTimeMillis());
			if (traceReason != null) logFrameProfile(traceReason, frameEndNs - frameStartNs, showWorld, usePostProcessFbo,
					loadingScreenActive, sceneClearColor, clearNs, prepareNs, beginSceneNs,
					terrainNs, xyrenNs, translucentNs, waterNs, uploadNs, endSceneNs, compositeNs, drawSpritesNs, drawNs);
			// For example, after 128 in-game frames totalling 1,920,000,000 ns, the divisor is
			// 128,000,000 and the average is 15.0 ms per frame. The accumulators reset whether or
			// not the summary was printed.
			if (++profFrameCount >= PROFILE_WINDOW) {
				// The averaged summary is printed only with deep tracing enabled.
				if (deepTrace) {
					double ms = 1_000_000.0 * profFrameCount;
					System.out.println(String.format(java.util.Locale.US,
							"[FRAMEPROF] n=%d fps=%d render-total=%.1fms | terrain=%.1f entities=%.1f transl=%.1f iface=%.1f hud=%.1f (avg ms/frame)",
							profFrameCount, Gdx.graphics.getFramesPerSecond(),
							profTotalNs/ms, profTerrainNs/ms, profEntityNs/ms,
							profTranslucentNs/ms, profInterfaceNs/ms, profHudNs/ms));
				}
				profTotalNs = profHudNs = profInterfaceNs = profTranslucentNs = profEntityNs = profTerrainNs = 0; profFrameCount = 0;
			}
		}
		// Taken after all drawing and uploads, so the capture holds the composed frame including
		// the HUD.
		handleScreenshot();
		// Only in-game frames with a drawn world report samples; inGame implies showWorld, so
		// worldStartNs and worldEndNs were set.
		if (profileStages) {
			nativeFrame.onFrameSample(prepareNs, beginSceneEndNs - clearEndNs,
					terrainNs + xyrenNs + uploadNs + endSceneNs, waterNs, compositeNs,
					drawSpritesNs + drawNs, frameEndNs - drawTextEndNs);
			nativeFrame.onNetworkSample(worldStartNs - clearEndNs, worldEndNs - worldStartNs - atlasRebuildNs,
					atlasRebuildNs, beginSceneStartNs - worldEndNs, beginSceneNs);
			nativeFrame.onTouchSample(drawSpritesNs, textStartNs - drawTextStartNs,
					drawTextEndNs - textStartNs);
		}
	}
	/**
	 * Calls setForegroundFPS only when the target changes, not on every frame.
	 */
	private void applyFpsPolicy() {
		int target = RenderCaps.targetFps(Client.configuredFps, Client.loggedIn);
		if (target == lastForegroundFps || Gdx.graphics == null) return;
		Gdx.graphics.setForegroundFPS(target); lastForegroundFps = target;
		System.out.println("[XyrenGraphicsPolicy] foregroundFps=" + target + " configured=" + Client.configuredFps + " loggedIn=" + Client.loggedIn);
	}
	/**
	 * Android only. For example, at 30 fps the budget is 33,333,333 ns; if 20 ms have passed since
	 * the last frame, it sleeps 13 ms plus 333,333 ns. An interrupt restores the thread's
	 * interrupt flag.
	 */
	private void throttleFrame() {
		if (Gdx.app == null || Gdx.app.getType() != Application.ApplicationType.Android) { lastFrameNanos = 0L; return; }
		int fps = RenderCaps.targetFps(Client.configuredFps, Client.loggedIn); long now = System.nanoTime();
		if (lastFrameNanos != 0L) {
			long sleepNanos = (1_000_000_000L / fps) - (now - lastFrameNanos);
			if (sleepNanos > 0L) {
				try { Thread.sleep(sleepNanos / 1_000_000L, (int) (sleepNanos % 1_000_000L)); }
				catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
			}
		}
		lastFrameNanos = System.nanoTime();
	}
	private static boolean hasActiveSession() { return Client.loggedIn && Client.isInGame(); }
	private static boolean isLoading() { return Client.isLoading(); }
	/**
	 * Zero sizes are ignored. On non-Android, an unscaled size below 765x503 (780x540 in wide
	 * layout) is bumped to the minimum per axis. For example, with uiScale 2 and an unscaled
	 * 600x600, the size becomes 765x600 and a window of 1530x1200 is scheduled.
	 */
	@Override public void resize(int w, int h) {
		if (w <= 0 || h <= 0) return;
		float scale = Client.uiScale > 0 ? (float) Client.uiScale : 1f;
		int vW = UiScale.unscale(w);
		int vH = UiScale.unscale(h);
		int reqW = Client.wideLayout ? 780 : 765;
		int reqH = Client.wideLayout ? 540 : 503;
		boolean belowMin = !RenderCaps.isAndroid() && (vW < reqW || vH < reqH);
		System.out.println("[XyrenGdxBridge.resize] " + w + "x" + h
				+ " uiScale=" + scale
				+ " V-space=" + vW + "x" + vH
				+ " min=" + reqW + "x" + reqH
				+ " triggered=" + belowMin);
		if (belowMin) {
			int forcedVW = Math.max(reqW, vW);
			int forcedVH = Math.max(reqH, vH);
			windowedWidth = Math.round(forcedVW * scale);
			windowedHeight = Math.round(forcedVH * scale);
			windowResizePending = true;
			windowResizeTimeMs = System.currentTimeMillis();
			vW = forcedVW;
			vH = forcedVH;
			System.out.println("[XyrenGdxBridge.resize] FORCE-BUMP to " + windowedWidth + "x" + windowedHeight);
		}
		// The viewport and UiScale get the real pixel size, while Client.viewWidth and viewHeight
		// get the possibly bumped unscaled size; layoutDirty tells the client to relayout.
		viewport.update(w, h, true);
		RenderCaps.setViewport(0, 0, Gdx.graphics.getBackBufferWidth(), Gdx.graphics.getBackBufferHeight());
		UiScale.resize(w, h);
		Client.viewWidth = vW; Client.viewHeight = vH; if (client != null) client.layoutDirty = true; }
	/**
	 * Pause invalidates graphics, suspends audio and resets the pacing reference, so the first
	 * frame after resume does not sleep based on the pause gap; on Android it also cancels active
	 * touches.
	 */
	@Override public void pause() { if (client != null) { client.setPaused(true); client.invalidateGraphics(); } if (Client.mediaHost != null) Client.mediaHost.audio().setSuspended(true); lastFrameNanos = 0L; if (RenderCaps.isAndroid() && inputBridge != null) inputBridge.cancelTouches(); }
	@Override public void resume() { if (client != null) client.setPaused(false); if (Client.mediaHost != null) Client.mediaHost.audio().setSuspended(false); lastFrameNanos = 0L; }
	/**
	 * Without an app, the process exits at once. Otherwise the exit is posted to the render thread
	 * so dispose runs there with the code stored; if the bridge is already gone, it exits
	 * directly.
	 */
	public static void requestExit(final int code) {
		if (Gdx.app == null) { Client.exit(code); return; }
		Gdx.app.postRunnable(() -> {
			final GdxBridge bridge = instance;
			if (bridge == null) { Client.exit(code); return; }
			bridge.exitCode = code;
			bridge.dispose();
		});
	}
	/**
	 * Runs at most once because of the disposed flag. It stops the engine, shuts the client down,
	 * frees GL resources, clears instance and ends with Client.exit using exitCode.
	 */
	@Override public void dispose() {
		if (disposed) return;
		disposed = true;
		GameEngine.running = false;
		if (client != null) {
			client.shutdown();
		}
		TextureAssetManager.disposeAll();
		if (loadingScreen != null) { loadingScreen.dispose(); loadingScreen = null; }
		spriteRenderer.dispose();
		postProcessor.dispose();
		instance = null;
		PlatformRuntime.FrameScope nativeFrame = PlatformRuntime.current();
		if (nativeFrame != null) nativeFrame.onResume();
		Client.exit(exitCode);
	}
	/**
	 * The flag is cleared before the attempt, so a failing capture is reported once instead of
	 * being retried every frame.
	 */
	private void handleScreenshot() {
		if (!screenshotRequested) return;
		screenshotRequested = false;
		try { takeScreenshot(); }
		catch (Throwable t) { System.err.println("[XyrenGdxBridge] taking screenshot failed:"); t.printStackTrace(); if (client != null) client.showMessage("Unable to take screenshot."); }
	}
	private void takeScreenshot() {
		int width = Gdx.graphics.getBackBufferWidth(), height = Gdx.graphics.getBackBufferHeight();
		if (width <= 0 || height <= 0) throw new IllegalStateException("Invalid backbuffer size " + width + "x" + height);
		String screenshotName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + ".png";
		com.badlogic.gdx.files.FileHandle directory = Gdx.files.absolute(new java.io.File(Paths.dataDirectory(), "screenshots").getAbsolutePath());
		if (!directory.exists()) directory.mkdirs();
		com.badlogic.gdx.files.FileHandle outputFile = directory.child(screenshotName);
		com.badlogic.gdx.graphics.Pixmap rawShot = null, flipped = null;
		try {
			rawShot = com.badlogic.gdx.graphics.Pixmap.createFromFrameBuffer(0, 0, width, height);
			flipped = new com.badlogic.gdx.graphics.Pixmap(width, height, rawShot.getFormat());
			// Framebuffer rows come back bottom-up, so each row sy is written to height - sy - 1;
			// for example, at height 1080, row 0 goes to row 1079.
			for (int sy = 0; sy < height; sy++) for (int sx = 0; sx < width; sx++) flipped.drawPixel(sx, height - sy - 1, rawShot.getPixel(sx, sy));
			com.badlogic.gdx.graphics.PixmapIO.writePNG(outputFile, flipped);
		} finally { if (rawShot != null) rawShot.dispose(); if (flipped != null) flipped.dispose(); }
		if (client != null) client.showMessage("Screenshot taken: " + outputFile.path()); System.out.println("[XyrenGdxBridge] screenshot taken: " + outputFile.path());
	}
	/**
	 * The argument is the caller's showWorld. The environment variable forces the screen on
	 * whenever the loading screen is enabled and a client exists; area loading does too; otherwise
	 * it shows only when logged in with no world shown.
	 */
	private boolean shouldShowLoadingScreen(boolean inGame) {
		boolean bypassForSmoke = System.getenv("XYREN_LOADGL_FORCE") != null;
		if (!RenderCaps.loadingScreenEnabled || client == null) return false;
		if (bypassForSmoke || client.isAreaLoading()) return true;
		return Client.loggedIn && !inGame;
	}
	/**
	 * The screen is created lazily on first use. Render errors are printed and the frame
	 * continues; only the first loading frame is logged.
	 */
	private void renderLoadingScreen() {
		if (loadingScreen == null) loadingScreen = new BootScreen();
		try {
			loadingScreen.render(spriteRenderer, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			loadingFrames++;
			if (loadingFrames == 1) System.out.println("[XyrenGdxBridge] GL LOADING SCREEN active win=" + Gdx.graphics.getWidth() + "x" + Gdx.graphics.getHeight() + " perc=" + Client.loadingPercent + " text='" + Client.loadingText + "'");
		} catch (Throwable t) { System.out.println("[XyrenGdxBridge] GL LOADING SCREEN render FAILED:"); t.printStackTrace(); }
	}

}
