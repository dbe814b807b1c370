/*
 * Builds one map region's scene off the UI thread and hands it to the client. setSceneInputs
 * allocates fresh buffers together with an ObjectGrid, planes, CollisionMap and MapRegion that
 * share them. buildScene runs the terrain and object decode once, then runs bounded promotion
 * passes and returns true while more passes are wanted. Each call ends in refreshStatus, which
 * replaces an immutable SceneStatus snapshot that other threads read. tryPublish swaps the
 * finished pieces into Client under Client.sceneLock; cancel instead has the scene worker dispose
 * everything the job still owns.
 */
package com.alrevia.xyren.client.util.region;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.scene.CollisionMap;
import com.alrevia.xyren.client.platform.PlatformRuntime;
import com.alrevia.xyren.client.render.terrain.TerrainRenderer;
import com.alrevia.xyren.client.render.terrain.WaterRenderCoordinator;

import java.util.concurrent.atomic.AtomicBoolean;

public class SceneBuilderJob {

	private boolean debug = false;
	
	private Client client = null;
	
	private boolean finished = false;
	/**
	 * Never changed in this class; it is only passed to decodeConstructedObjects.
	 */
	private boolean fullDecode = true;
	private boolean bridgeEnabled = false;
	
	// Region Target
	private boolean streaming = false;
	/**
	 * Compared with Client.regionX and Client.regionY at publish time, so a job built for a region
	 * the client has since left cannot publish.
	 */
	private int regionX = 0, regionY = 0;
	
	// Structure Target
	private boolean preloaded = false;
	
	// Map Data
	private byte[][] terrainData;
	private byte[][] objectData;
	
	// Region Data
	private boolean constructNewRegion;
	/**
	 * Copied from Client.fullRegionReload rather than from a setSceneInputs argument; it lowers
	 * the pass cap to 3 and is required for checkDestination.
	 */
	private boolean full;
	/**
	 * When true, promotion may stop early once the 4..9 tile window holds no objects.
	 */
	private boolean checkDestination;
	private int[] chunkIds;
	private int baseX;
	private int baseY;
	private int[][][] constructedTiles;
	private int terrainFlag;
	private boolean useRegionId;
	
	// Region Init Buffers
	private byte[][][] floorData;
	/**
	 * Sized 5 x 105 x 105 against 5 x 104 x 104 for floorData; the same arrays go to the
	 * ObjectGrid and the CollisionMap and are later handed to the client.
	 */
	private int[][][] tileData;
	
	// Unpublished Scene
	private MapPlane[] sceneModels = null;
	/**
	 * Owned by this job until applyScene moves them into Client; if that never happens,
	 * disposeUnpublished releases them.
	 */
	private ObjectGrid scene = null;
	private MapRegion terrainBuilder = null;
	private CollisionMap objectDecoder = null;
	
	// Cooperative cancellation.
	// Set by cancel(); checked by the builder between build phases and
	// placement passes. A cancelled job never publishes.
	private volatile boolean cancelled = false;
	
	// Current build phase (worker thread writes, UI reads). Used for
	// diagnostics.
	private volatile String phase = "queued on scene worker";
	private volatile long phaseStartMs = System.currentTimeMillis();

	/**
	 * Replaced as a whole, never mutated, so a reader that copies the reference once sees fields
	 * from a single refresh.
	 */
	private volatile SceneStatus status = new SceneStatus(
			false, false, false, false, false, -1);

	/**
	 * An identical phase keeps its start time, so the age reported by describeState measures time
	 * spent in the current phase.
	 */
	private void setPhase(String p) {
		String old = phase;
		if (p.equals(old))
			return;
		this.phase = p;
		this.phaseStartMs = System.currentTimeMillis();
	}

	/**
	 * One-line description for diagnostics: phase plus how long it has been
	 * running. Read from the UI thread.
	 */
	public String describeState() {
		// Reads status once so ready, promotion and pending placements all come from the same
		// snapshot.
		SceneStatus snapshot = status;
		return "scene " + regionX + "," + regionY
				+ " phase=" + phase
				+ " age=" + (System.currentTimeMillis() - phaseStartMs) + "ms"
				+ " ready=" + snapshot.ready + " promotion=" + snapshot.promoted
				+ " pending placements=" + snapshot.pendingPlacements;
	}

	public String summary() {
		SceneStatus snapshot = status;
		return phase + ":ready=" + snapshot.ready
				+ ":pending=" + snapshot.pendingPlacements;
	}

	public String objectDecoderStatus() {
		// Copied to a local because disposal can null the field between the check and the call.
		CollisionMap decoder = objectDecoder;
		return decoder == null
				? "object decoder waiting for scene setup"
				: decoder.describePending();
	}

	public int getRegionX() {
		return regionX;
	}

	public int getRegionY() {
		return regionY;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public int getPendingPlacements() {
		return status.pendingPlacements;
	}

	public boolean isPromoted() {
		return status.promoted;
	}

	public SceneBuilderJob(Client client) {
		if(debug)
			System.out.println("[SceneBuilderJob]: init");
		this.client = client;
	}
	
	/**
	 * Throwing variant of tryPublish for callers that treat a refused publish as an error.
	 */
	public synchronized void publish(Client client) {
		if (!tryPublish(client))
			throw new IllegalStateException(
					"Cannot publish an unready, stale or retired Scene");
	}

	public synchronized boolean tryPublish(Client client) {
		// Lock order is this job's monitor first and then Client.sceneLock.
		synchronized (Client.sceneLock) {
			return applyScene(client);
		}
	}

	private boolean applyScene(Client client) {
		if(debug)
			System.out.println("[SceneBuilderJob]: apply");

		// Every stale case refuses. For example, a job built for region 50,50 after the client
		// moved to 51,50 returns false. The compareAndSet is checked last, so applyClaimed is only
		// taken when every other check passes; once cancel has set it, no publish can succeed.
		if (!status.ready || cancelled || disposed || published
				|| Client.sceneJob != this
				|| this.client != client || regionX != Client.regionX
				|| regionY != Client.regionY || scene == null
				|| terrainBuilder == null || objectDecoder == null
				|| !applyClaimed.compareAndSet(false, true))
			return false;

		// The previous scene and region are captured before being overwritten, so they can be
		// queued with WaterRenderCoordinator rather than dropped.
		ObjectGrid oldScene = Client.scene;
		MapRegion oldRegion = Client.mapRegion;

		// The scene is prepared before any Client field points to it.
		scene.prepareForPublish();

		Client.mapRegion = terrainBuilder;
		Client.objectManager = objectDecoder;
		Client.scene = scene;
		client.planes = sceneModels;
		client.tileData = tileData;
		client.floorData = floorData;
		// Forces a terrain redraw so the swapped-in planes are drawn.
		TerrainRenderer.markDirtyForced();
		// Set before the old scene is queued, so a later disposeUnpublished sees the pieces as
		// client-owned and leaves them alone.
		published = true;
		WaterRenderCoordinator.enqueueScene(oldScene, oldRegion, "sceneApply");

		// Only this job's references are dropped; tileData and floorData stay live through the
		// client and the published scene.
		tileData = null;
		floorData = null;
		chunkIds = null;
		terrainData = null;
		objectData = null;
		return true;
	}
	
	/** True once this job's scene has been handed to the client. */
	private boolean published = false;

	/** True once the unpublished scene has been released. */
	private boolean disposed = false;

	/** True once the unpublished scene has been disposed. */
	public boolean isDisposed() {
		// Follows the status snapshot, which disposeUnpublished refreshes when it finishes.
		return status.disposed;
	}

	/**
	 * Ask the worker to dispose any unpublished scene this job owns. Safe
	 * to call from any thread and idempotent; a no-op after publish.
	 */
	public void cancel() {
		// Claiming applyClaimed before setting cancelled makes any later tryPublish fail its
		// compareAndSet, even if it has already passed the cancelled check.
		applyClaimed.set(true);
		cancelled = true;
		scheduleCancel();
	}

	private void scheduleCancel() {
		// Only the first cancel schedules a disposal task, which makes repeated calls harmless.
		if (!cancelScheduled.compareAndSet(false, true))
			return;
		// With no running worker nothing is scheduled; disposal then happens only if buildScene
		// runs again, because it checks cancelled first.
		if (SignLink.workerPool == null || SignLink.workerPool.isShutdown())
			return;
		try {
			SignLink.workerPool.execute(new Runnable() {
				@Override
				public void run() {
					disposeUnpublished("cancel");
				}
			});
		} catch (RuntimeException ignored) {
		}
	}

	/**
	 * Dispose this pair only if it was never published. Callable from a
	 * worker thread without holding Client.sceneLock.
	 */
	private synchronized void disposeUnpublished(String reason) {
		// Once published, the client owns these objects; a second call finds disposed set and does
		// nothing.
		if (published || disposed)
			return;
		if (scene != null)
			scene.dispose();
		if (terrainBuilder != null)
			terrainBuilder.dispose();
		scene = null;
		terrainBuilder = null;
		objectDecoder = null;
		sceneModels = null;
		tileData = null;
		floorData = null;
		chunkIds = null;
		terrainData = null;
		objectData = null;
		constructedTiles = null;
		disposed = true;
		System.out.println("[SceneLifecycle] unpublishedPairDisposed reason="
				+ reason);
		refreshStatus();
	}

	/** True once every object of the scene is loaded and the job is not cancelled. */
	public boolean hasVisualReady() {
		// cancelled is checked directly because status may not have been refreshed since cancel
		// was called.
		return !cancelled && status.visualReady;
	}

	/**
	 * True once promotion has converged into an explicit stable result.
	 * Remaining pending placements are admitted backlog, not failure.
	 */
	public boolean isReady() {
		return !cancelled && status.ready;
	}

	/**
	 * True once initial promotion has converged to an explicit stable
	 * result. Residual pending load actions are background streaming work;
	 * this predicate is false once the job is cancelled.
	 */
	public boolean isPublishReady() {
		// Same test as isReady.
		return !cancelled && status.ready;
	}

	private void refreshStatus() {
		CollisionMap decoder = objectDecoder;
		// A null decoder makes decoded false, which short-circuits the ready and visualReady
		// expressions before decoder is dereferenced.
		boolean decoded = finished && decoder != null && !disposed;
		// -1 signals that no decoder exists, as before setSceneInputs or after disposal.
		int pendingPlacements = decoder == null
				? -1 : decoder.getPendingCount();
		boolean ready = !cancelled && decoded && decoder.isClippingsPlaced()
				&& promotionComplete;
		boolean visualReady = decoded && decoder.areAllObjectsLoaded();
		// The sceneReady line is logged only the first time ready is seen.
		if (ready && !readyLogged) {
			readyLogged = true;
			System.out.println("[SceneBuilderJob] sceneReady"
					+ " pendingVisualPlacements=" + pendingPlacements
					+ " initialPasses=" + passes
					+ " initialWorkMs=" + workMs
					+ " elapsed=" + (System.currentTimeMillis() - startMs) + "ms"
					+ " xyrenInitialPromotion=true"
					+ " xyrenPostPublishDrain=true");
		}
		status = new SceneStatus(
				finished, promotionComplete, ready, visualReady, disposed,
				pendingPlacements);
	}

	private static final class SceneStatus {
		final boolean finished;
		final boolean promoted;
		final boolean ready;
		final boolean visualReady;
		final boolean disposed;
		final int pendingPlacements;

		SceneStatus(boolean finished, boolean promoted, boolean ready,
				boolean visualReady, boolean disposed,
				int pendingPlacements) {
			this.finished = finished;
			this.promoted = promoted;
			this.ready = ready;
			this.visualReady = visualReady;
			this.disposed = disposed;
			this.pendingPlacements = pendingPlacements;
		}
	}

	/**
	 * Synchronized with tryPublish and disposeUnpublished, so a build step, a publish and a
	 * disposal never overlap. The finally block refreshes the status even when the build throws.
	 */
	public synchronized boolean buildScene() {
		PlatformRuntime.FrameScope frame =
				PlatformRuntime.listenerFor("Xyren.buildScene");
		try {
			// True means promotion is still incomplete and the caller should call again.
			return buildAndPromote();
		} finally {
			PlatformRuntime.closeListener(frame);
			refreshStatus();
		}
	}

	private boolean buildAndPromote() {
		if (cancelled) {
			disposeUnpublished("cancel-before-build");
			return false;
		}

		// Terrain decoding runs only on the first call; later calls go straight to promotion.
		if(!finished) {

			buildTerrain();

			if (cancelled) {
				disposeUnpublished("cancel-after-build");
				return false;
			}
			// buildTerrain returns without building when terrainData is null, which leaves
			// finished false and ends up here.
			if (!finished || objectDecoder == null)
				throw new IllegalStateException(
						"Scene builder ended without a publishable scene");
		}
		
		if(objectDecoder != null) {
			promotePlacements();
			if (cancelled) {
				disposeUnpublished("cancel-during-promotion");
				return false;
			}
			// After a "ready", "budget", "heap-reserve" or "destination" completion this returns
			// false.
			return !promotionComplete;
		}
		
		// Reached only when finished is set but the decoder is gone, as after disposal.
		return false;
	}

	// ---- Incremental initial promotion -------------------------------
	//
	// Execute the placement work directly on this worker, pausing between
	// passes. Bounded by both a pass cap and an accumulated work budget so a
	// region that cannot place every object still terminates and can
	// publish.

	private int passes = 0;
	private long workMs = 0;
	private long startMs = System.currentTimeMillis();
	private boolean readyLogged = false;
	private boolean promotionComplete = false;
	private long lastProgressLogMs = 0;
	private int passCap() {
		// Constructed regions and full region reloads get fewer passes.
		return (constructNewRegion || full) ? 3 : 20;
	}

	/**
	 * True when no tile in the 4..9 window on both axes holds an object.
	 */
	static boolean isOpenArea(CollisionMap decoder) {
		// Scans 6 x 6 = 36 tiles; the first occupied tile returns false.
		for (int x = 4; x <= 9; x++)
			for (int y = 4; y <= 9; y++)
				if (decoder.hasObjectAt(x, y))
					return false;
		return true;
	}

	private static final long WORK_CAP_MS = 500;
	static boolean isOverWorkBudget(long accumulatedMs) {
		// Strictly greater: 500 ms accumulated is still within budget, 501 is over.
		return accumulatedMs > WORK_CAP_MS;
	}

	/**
	 * Pause after a pass: 15ms minus the time the pass took, but at least
	 * 5ms.
	 */
	static long pauseMsFor(long passMs) {
		// A 4 ms pass gives an 11 ms pause; a 12 ms pass gives 3, raised to the 5 ms floor.
		return Math.max(5, 15 - passMs);
	}

	private void promotePlacements() {
		setPhase("promoting object placements");

		// The extra pause happens only before the very first pass, not when a later call resumes
		// promotion.
		if (passes == 0)
			ObjectDefinition.pause(10);

		// If clippings are not placed yet, the loop does not run and promotionComplete stays
		// false, so buildScene returns true and will be called again.
		while (!promotionComplete && !cancelled
				&& objectDecoder != null && terrainBuilder != null
				&& objectDecoder.isClippingsPlaced()) {

			int pendingBefore = objectDecoder.getPendingCount();

			// Catches a resumed call whose earlier calls already used up the cap.
			if (passes >= passCap()) {
				completePromotion("budget", pendingBefore);
				break;
			}

			long t0 = System.currentTimeMillis();
			ObjectDefinition.pause(10);
			// A true result ends promotion with reason "heap-reserve", keeping whatever is still
			// pending.
			boolean heapReserveReached = terrainBuilder.tryLoad(client);
			long dt = System.currentTimeMillis() - t0;
			passes++;

			int pendingAfter = objectDecoder.getPendingCount();

			if (heapReserveReached) {
				// Only the pass time is counted here, since the break skips the accumulation
				// further down.
				workMs += dt;
				completePromotion("heap-reserve", pendingAfter);
				break;
			}

			// Either no placements remain or the decoder reports every object loaded.
			if (pendingAfter <= 0 || objectDecoder.areAllObjectsLoaded()) {
				completePromotion("ready", pendingAfter);
				break;
			}

			if (checkDestination && isOpenArea(objectDecoder)) {
				completePromotion("destination", pendingAfter);
				break;
			}

			// Cancellation breaks without completing, so promotionComplete stays false and
			// buildAndPromote disposes the scene.
			if (cancelled || isOverWorkBudget(workMs)) {
				if (!cancelled)
					completePromotion("budget", pendingAfter);
				break;
			}

			// No pause after the final allowed pass. An interrupt restores the flag and returns
			// with promotion incomplete.
			if (passes < passCap()) {
				try {
					Thread.sleep(pauseMsFor(dt));
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
			// Sleep time counts toward the budget. With 30 ms passes, each pass adds 35 ms, so
			// after 15 passes workMs is 525 and the next pass's check ends with "budget".
			workMs += System.currentTimeMillis() - t0;
			if (passes >= passCap()) {
				completePromotion("budget", pendingAfter);
				break;
			}

			long now = System.currentTimeMillis();
			// Progress is logged at most once per second.
			if (now - lastProgressLogMs > 1000) {
				lastProgressLogMs = now;
				System.out.println("[SceneBuilderJob] initialPromotion"
						+ " pass=" + passes
						+ " workMs=" + workMs
						+ " pendingBefore=" + pendingBefore
						+ " pendingAfter=" + pendingAfter
						+ " xyrenPassCap=" + passCap()
						+ " complete=false"
						+ " xyrenSceneBuilder=true");
			}
		}
	}

	private void completePromotion(String reason, int pending) {
		promotionComplete = true;
		System.out.println("[SceneBuilderJob] initialPromotion complete"
				+ " reason=" + reason
				+ " passes=" + passes
				+ " workMs=" + workMs
				+ " pending=" + pending
				+ " xyrenPassCap=" + passCap()
				+ " xyrenWorkCapMs=" + WORK_CAP_MS
				+ " constructNewRegion=" + constructNewRegion
				+ " fullRegionReload=" + full
				+ " xyrenSceneBuilder=true");
	}

	/**
	 * Must be called before buildScene: it allocates the scene objects that buildTerrain fills and
	 * that applyScene checks for null.
	 */
	public void setSceneInputs(boolean preloaded, boolean streaming, byte[][] data, byte[][] objectData, 
			int[][][] mapData, boolean constructNewRegion, int[] chunkIds, int baseX, int baseY, 
			int regionX, int regionY, int[][][] constructedTiles, int terrainFlag, boolean _useRegionId, 
			boolean bridgeEnabled, byte[][][] floorBuffers) {
		
		if(debug)
			System.out.println("[SceneBuilderJob]: data");
		
		this.preloaded = preloaded;
		this.streaming = streaming;
		this.terrainData = data;
		this.objectData = objectData;
		
		this.constructNewRegion = constructNewRegion;
		this.full = Client.fullRegionReload;
		this.chunkIds = chunkIds;
		this.baseX = baseX;
		this.baseY = baseY;
		this.regionX = regionX;
		this.regionY = regionY;
		this.constructedTiles = constructedTiles;
		this.terrainFlag = terrainFlag;
		this.useRegionId = _useRegionId;
		this.bridgeEnabled = bridgeEnabled;
		
		
		// New buffers for every call, so a job never writes into arrays already handed to the
		// client.
		tileData = new int[5][105][105];
		floorData = new byte[5][104][104];
		
		boolean clearBuffers = this.preloaded;
		
		// Snapshot the current scene before building the new one.
		ObjectGrid oldScene = Client.scene;
		boolean streamingExistingRegion = oldScene != null
				&& oldScene.isStreaming();
		// Applies only to a full reload of a normal region that moved more than 60 tiles on either
		// axis away from a loaded, non-streaming previous scene. For example, baseX going from
		// 3200 to 3280 differs by 80 and qualifies.
		checkDestination = Client.destinationCheckEnabled && full && !this.constructNewRegion && !this.preloaded
				&& oldScene != null && oldScene.isLoaded()
				&& !streamingExistingRegion
				&& (Math.abs(baseX - oldScene.getBaseX()) > 60
				|| Math.abs(baseY - oldScene.getBaseY()) > 60);

		boolean preserveLandscapeSeam = full && !streamingExistingRegion;
		scene = new ObjectGrid(
				tileData, floorData, this.baseX, this.baseY, this.constructNewRegion, clearBuffers,
				preserveLandscapeSeam);
		
		sceneModels = new MapPlane[4];
		
		for (int i = 0; i < sceneModels.length; i++) {
			sceneModels[i] = new MapPlane(i);
		}
		
		// CollisionMap and ObjectGrid receive the same floorData and tileData instances, so their
		// decoding writes into the buffers the client later receives.
		objectDecoder = new CollisionMap(floorData, tileData);
		terrainBuilder = new MapRegion(objectDecoder, scene, sceneModels);
	}
	
	// Ensure the cancel task is scheduled and the scene is applied at most once.
	private final AtomicBoolean cancelScheduled = new AtomicBoolean(false);
	private final AtomicBoolean applyClaimed = new AtomicBoolean(false);
	public void buildTerrain() {
		// Without terrain data nothing is built and finished stays false.
		if (terrainData == null)
			return;

		// endBuild runs in finally, so every beginBuild is paired even when the build throws.
		ObjectDefinition.beginBuild();
		try {
			runBuild();
		} finally {
			ObjectDefinition.endBuild();
		}
	}

	private void runBuild() {
		long buildStartedAt = System.currentTimeMillis();
		// Counts non-null entries only; used for logging.
		int terrainRegions = countRegions(terrainData);
		int objectRegions = countRegions(objectData);
		System.out.println("[SceneBuilderJob] sceneBuildStart"
				+ " region=(" + regionX + "," + regionY + ")"
				+ " base=(" + baseX + "," + baseY + ")"
				+ " construct=" + constructNewRegion
				+ " terrainRegions=" + terrainRegions
				+ " objectRegions=" + objectRegions
				+ " xyrenWorkerSceneBuilder=true");
		long prepareNanos = 0L;
		long terrainDecodeNanos = 0L;
		long terrainFillNanos = 0L;
		long floorFinalizeNanos = 0L;
		long objectDecodeNanos = 0L;
		long waterNanos = 0L;
		long finalizeNanos = 0L;
		long phaseStartedAt = System.nanoTime();
		
		// STEP 1: Preparation
		
		ObjectDefinition.markLoadStart();
		
		if(debug)
			System.out.println("[SceneBuilderJob]: load");
		
		client.prepareSceneLoad();

		prepareNanos += System.nanoTime() - phaseStartedAt;
		
		// STEP 2: Builds landscape
		
		try {
			setPhase("initializing scene");
			scene.initialize(chunkIds, terrainData, objectData);
			phaseStartedAt = System.nanoTime();
			scene.initPlanes(3);
			finalizeNanos += System.nanoTime() - phaseStartedAt;
			
			// Decode version used for this region
			CollisionMap.decodeVersion = terrainFlag;
			
			// Both branches run the same order: terrain, gap filling, finishLoad, water heights,
			// then objects, so objects are decoded against finished terrain heights.
			if(!constructNewRegion) {
				phaseStartedAt = System.nanoTime();
				setPhase("decoding terrain");
				terrainBuilder.applyObjects(terrainData, chunkIds, baseX, baseY, regionX, regionY);
				terrainDecodeNanos += System.nanoTime() - phaseStartedAt;

				phaseStartedAt = System.nanoTime();
				setPhase("filling missing terrain");
				terrainBuilder.fillEmpty(terrainData, chunkIds, baseX, baseY, regionY);
				terrainFillNanos += System.nanoTime() - phaseStartedAt;

				phaseStartedAt = System.nanoTime();
				setPhase("finalizing terrain");
				terrainBuilder.finishLoad();
				floorFinalizeNanos += System.nanoTime() - phaseStartedAt;
				phaseStartedAt = System.nanoTime();
				setPhase("applying water heights");
				scene.getWaterRegistry().applyScene(scene);
				waterNanos += System.nanoTime() - phaseStartedAt;
				phaseStartedAt = System.nanoTime();
				setPhase("decoding objects");
				terrainBuilder.applyLandscape(objectData, chunkIds, baseX, baseY);
				objectDecodeNanos += System.nanoTime() - phaseStartedAt;
			}
			
			if(constructNewRegion) {
				phaseStartedAt = System.nanoTime();
				setPhase("decoding constructed terrain");
				terrainBuilder.applyLocations(terrainData, chunkIds, constructedTiles);
				terrainDecodeNanos += System.nanoTime() - phaseStartedAt;

				phaseStartedAt = System.nanoTime();
				setPhase("filling constructed terrain");
				terrainBuilder.fillUnloaded(constructedTiles);
				terrainFillNanos += System.nanoTime() - phaseStartedAt;

				phaseStartedAt = System.nanoTime();
				setPhase("finalizing constructed terrain");
				terrainBuilder.finishLoad();
				floorFinalizeNanos += System.nanoTime() - phaseStartedAt;
				phaseStartedAt = System.nanoTime();
				setPhase("applying water heights");
				scene.getWaterRegistry().applyScene(scene);
				waterNanos += System.nanoTime() - phaseStartedAt;
				phaseStartedAt = System.nanoTime();
				setPhase("decoding constructed objects");
				terrainBuilder.applyPlacedObjects(objectData, chunkIds, constructedTiles, fullDecode);
				objectDecodeNanos += System.nanoTime() - phaseStartedAt;
			}
			
			phaseStartedAt = System.nanoTime();
			setPhase("finalizing scene");
			
			if(useRegionId)
				scene.finishBuild(objectDecoder.getMinPlane());
			else
				scene.finishBuild(0);
			finalizeNanos += System.nanoTime() - phaseStartedAt;
		} catch (Exception e) {
			// The failure text remains visible through describeState; finished stays false and
			// buildScene's finally still refreshes the status.
			setPhase("FAILED: " + e.getClass().getSimpleName() + ": " + e.getMessage());
			throw new IllegalStateException(
					"Scene build failed for region " + regionX + "," + regionY, e);
		}
		// Set only after every phase succeeded; buildAndPromote relies on it to start promotion.
		finished = true;
		setPhase("initial object promotion");
		long elapsedMs = System.currentTimeMillis() - buildStartedAt;
		System.out.println("[SceneBuilderJob] sceneBuildFinish"
				+ " region=(" + regionX + "," + regionY + ")"
				+ " elapsedMs=" + elapsedMs
				+ " construct=" + constructNewRegion
				+ " terrainRegions=" + terrainRegions
				+ " objectRegions=" + objectRegions
				+ " phaseMs=(prepare=" + nanosToMillis(prepareNanos)
				+ ",terrain=" + nanosToMillis(terrainDecodeNanos)
				+ ",missing=" + nanosToMillis(terrainFillNanos)
				+ ",floor=" + nanosToMillis(floorFinalizeNanos)
				+ ",objects=" + nanosToMillis(objectDecodeNanos)
				+ ",water=" + nanosToMillis(waterNanos)
				+ ",finalize=" + nanosToMillis(finalizeNanos) + ")"
				+ " xyrenWorkerSceneBuilder=true");
	}

	private static long nanosToMillis(long nanos) {
		// Truncates: 1,999,999 ns reports as 1 ms.
		return nanos / 1_000_000L;
	}

	private static int countRegions(byte[][] regionData) {
		if (regionData == null)
			return 0;
		int count = 0;
		for (byte[] region : regionData) {
			if (region != null)
				count++;
		}
		return count;
	}
	
	public boolean isFinished() {
		// Follows the status snapshot, so it can lag the finished field until the next
		// refreshStatus.
		return status.finished;
	}
	
}
