/*
 * Prepares and draws the water layer for the terrain renderer, and manages the lifetime of retired
 * scenes. Each frame, renderFrame releases finished scenes, picks the scene to draw from, collects
 * water chunks near loaded tiles, makes sure the shader and atlas are ready, and moves water
 * meshes kept from a retired scene onto matching new chunks. At higher quality it also renders
 * reflection, refraction and depth targets around the height of the nearest water surface. The
 * camera, anchor, clip and quality values it stores in static fields are read later by
 * drawSurfacesOnly, which draws each chunk with alpha blending. All state is static; only the
 * pending-scene list is accessed under a lock, and scene cleanup may run on the worker pool.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.net.maritime.WaveField;
import com.alrevia.xyren.client.scene.Camera;
import com.alrevia.xyren.client.util.scene.MapSection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Static-only holder with a private constructor. Callers drive it through runFrame or renderFrame
 * once per frame, queueScenePair when a scene is retired, and dispose at shutdown.
 */
public final class EffectsRenderer {
   private static final int RIPPLE_TEXTURE_ID = 826;
   /**
    * Tracing is always on for non-mobile platforms. On mobile it is on only when the
    * xyren.deepFrameTrace system property is set to true.
    */
   private static final boolean TRACE_ENABLED = !PlatformInfo.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
   /**
    * Scratch set and output array reused by collectTextureIds so that no allocation happens unless
    * the number of distinct ids changes.
    */
   private static final IntSet textureIdSet = new IntSet();
   private static int[] textureIds = new int[0];
   /**
    * Retired scenes waiting until nothing uses them. This is the only collection read and written
    * under its own lock, because queueScenePair may be called from another thread.
    */
   private static final ArrayList<EffectsRenderer.PendingScene> pendingScenes = new ArrayList<>();
   /**
    * Water meshes detached from retired scenes, kept for up to 3000 ms so a new scene can show
    * them until its own chunks have meshes.
    */
   private static final ArrayList<EffectsRenderer.RetainedWater> retainedWater = new ArrayList<>();
   /**
    * Scratch list filled by one captureWaterSurfaces call and then appended to retainedWater.
    */
   private static final ArrayList<EffectsRenderer.RetainedWater> capturedWater = new ArrayList<>();
   /**
    * Increases only when donors arrive into an empty retainedWater. The two fields below compare
    * against it so that each handoff batch logs its stage and consume lines once.
    */
   private static long retainGeneration;
   private static long lastConsumedGeneration = Long.MIN_VALUE;
   private static long lastStagedGeneration = Long.MIN_VALUE;
   private static WaterRenderer waterShader;
   private static WaterFbo reflectionPasses;
   /**
    * Animation clock in seconds, kept in the range [0, 1200) by renderFrame.
    */
   private static float waterTime;
   private static long lastTimeNanos;
   private static final Matrix4 projectionMatrix = new Matrix4();
   private static final Matrix4 viewMatrix = new Matrix4();
   private static final Matrix4 modelMatrix = new Matrix4();
   private static final Matrix3 normalMatrix = new Matrix3();
   /**
    * Clip-plane data filled by TerrainRenderer.fillClipPlanes. It is passed to the shader only
    * while clipPlaneValid is true.
    */
   private static final float[] clipPlane = new float[12];
   private static final Matrix4 reflectionViewMatrix = new Matrix4();
   private static float waterSurfaceY = 0.0F;
   /**
    * Frame number for which targets were last prepared. A second renderFrame call in the same
    * frame takes the draw-only path. Integer.MIN_VALUE means no frame yet or the scene was
    * released.
    */
   private static volatile int lastSceneGeneration = Integer.MIN_VALUE;
   /**
    * True only while runFrame is on the stack. It stops renderFrame from drawing surfaces itself.
    */
   private static boolean inRenderFrame;
   /**
    * lastQuality, lastRefractionActive and lastScene are snapshots of the last successful target
    * frame, and drawSurfacesOnly reads them.
    */
   private static int lastQuality;
   private static boolean lastRefractionActive;
   private static Camera lastScene;
   /**
    * Camera position and angles for the current frame, taken from the batch renderer on batch
    * frames and from Camera's statics otherwise. renderReflectionPass and drawSurfacesOnly both
    * read them.
    */
   private static int regionOffsetX;
   private static int regionOffsetY;
   private static int cameraHeight;
   private static int reflectClipA;
   private static int reflectClipB;
   private static int tileOffsetX;
   private static int tileOffsetY;
   /**
    * Region origin in tiles. It is subtracted from the center tile to give localCenterX/Y and is
    * passed to the shader's terrain and depth-map lookups.
    */
   private static int regionMinX;
   private static int regionMinY;
   private static float localCenterX;
   private static float localCenterY;
   /**
    * Anchor point handed to the shader. Its Z component holds the height.
    */
   private static int anchorX;
   private static int anchorY;
   private static int anchorZ;
   private static boolean clipPlaneValid;
   /**
    * Last region key and flag word logged by the water probe. Both are reset to -1 when a scene is
    * released, so that the next frame logs again.
    */
   private static long lastProbeKey = -1L;
   private static int lastProbeFlags = -1;
   private static long lastReflectKey = -1L;
   /**
    * Per-phase timings and counters published for describeStats. They are volatile so a reader on
    * another thread sees whole values, but the fields are not updated together as one snapshot.
    */
   private static volatile long totalNanos;
   private static volatile long probeNanos;
   private static volatile long surfaceNanos;
   private static volatile long shaderNanos;
   private static volatile long fboEnsureNanos;
   private static volatile long viewNanos;
   private static volatile long nearestNanos;
   private static volatile long fboPassNanos;
   private static volatile long surfaceSetupNanos;
   private static volatile long surfaceBuildNanos;
   private static volatile long surfaceDrawNanos;
   private static volatile int quality;
   private static volatile int surfaceCount;
   private static volatile int builtCount;
   private static volatile int drawnCount;
   private static volatile int priorityQueued;
   private static volatile int prioritySource;
   private static volatile int priorityCandidates;
   /**
    * Packed timing results of the three target passes. describeStats and formatTargetTiming split
    * each one into its high and low int.
    */
   private static volatile long reflectionTargetTiming;
   private static volatile long refractionTargetTiming;
   private static volatile long depthTargetTiming;
   private static volatile boolean reflectionActive;
   private static volatile boolean surfaceOnly;
   private static volatile String frameReason = "none";
   /**
    * Last region key and pass flags printed by logTargets, used to suppress repeat lines.
    */
   private static long lastTargetKey = Long.MIN_VALUE;
   private static int lastTargetFlags = -1;
   private static Camera currentScene;

   private EffectsRenderer() {
   }

   /**
    * Returns the distinct atlas ids of the given chunks plus the ripple id 826, the same value as
    * RIPPLE_TEXTURE_ID. A null list yields just that id. The array returned is shared and gets
    * overwritten by the next call, and its order follows IntSet iteration, not the order of the
    * chunks.
    */
   private static int[] collectTextureIds(ArrayList<WaterSurfaceChunk> surfaces) {
      int count = surfaces == null ? 0 : surfaces.size();
      textureIdSet.clear();
      textureIdSet.add(826);

      for(int index = 0; index < count; ++index) {
         WaterSurfaceChunk surface = surfaces.get(index);
         if (surface != null) {
            textureIdSet.add(surface.atlasId);
         }
      }

      // The array is reallocated only when the count changes, so the loop below fills it exactly
      // with no stale tail.
      if (textureIds.length != textureIdSet.size) {
         textureIds = new int[textureIdSet.size];
      }

      int next = 0;
      IntSet.IntSetIterator iterator = textureIdSet.iterator();

      while(iterator.hasNext) {
         textureIds[next++] = iterator.next();
      }

      return textureIds;
   }

   /**
    * Always returns the first wall atlas. Before that, it passes the collected ids to the
    * residency check so those textures are accounted for this frame.
    */
   private static TerrainAtlas prepareAtlas(ArrayList<WaterSurfaceChunk> surfaces) {
      TerrainAtlas atlas = TextureAssetManager.firstWallAtlas();
      int[] ids = collectTextureIds(surfaces);
      TextureAssetManager.isFirstWallResident(ids);
      return atlas;
   }

   /**
    * Binds the atlas to texture unit 0 when it is usable. Otherwise it unbinds, so the shader does
    * not sample a texture left bound from earlier.
    */
   private static void bindAtlas(TerrainAtlas atlas) {
      if (atlas.isUsable()) {
         atlas.bind(0);
      } else {
         GlArrayHandles.unbindTexture(Gdx.gl30);
      }
   }

   /**
    * True only on mobile with floor rendering enabled, while neither a terrain batch nor a static
    * area mesh is ready yet. renderFrame skips water entirely in that state.
    */
   private static boolean isFloorBootstrapPending() {
      return PlatformInfo.isMobilePlatform()
         && RenderSettings.isFloorRenderingEnabled()
         && TextureAssetManager.terrainBatches.getReadyCount() <= 0
         && StaticAreaMesh.getReadyMeshCount() == 0;
   }

   /**
    * Returns the rebuild count taken from WaterSurfaceChunk before this pass; builds scheduled
    * inside the loop show up in a later call. A chunk gets its alpha refreshed and a build
    * scheduled only when updateAtlas reports a change.
    */
   private static int updateSurfaceBuffers(ArrayList<WaterSurfaceChunk> surfaces, TerrainAtlas atlas) {
      int rebuilt = WaterSurfaceChunk.takeRebuildCount();
      Iterator<WaterSurfaceChunk> iterator = surfaces.iterator();

      while(iterator.hasNext()) {
         WaterSurfaceChunk surface = iterator.next();
         if (surface != null && surface.updateAtlas(atlas)) {
            surface.updateAlpha();
            surface.scheduleBuild();
         }
      }

      return rebuilt;
   }

   /**
    * Frees the offscreen targets once quality falls to 1 or below. At quality 2 and above they are
    * kept for reuse.
    */
   static void releaseReflectionPasses(int waterQuality) {
      if (waterQuality > 1 || reflectionPasses == null) {
         return;
      }

      reflectionPasses.dispose();
      reflectionPasses = null;
   }

   /**
    * A chunk counts as near when any of nine sample tiles is loaded. The samples form a 3x3 grid
    * spaced 8 tiles apart around the chunk centre; for a centre of (16,16) the x values checked
    * are 8, 16 and 24. Samples outside the tile arrays, and null rows, are skipped rather than
    * failing.
    */
   private static boolean isNearWater(WaterSurfaceChunk surface, Camera scene) {
      if (surface == null || scene == null) return false;
      if (scene.tiles == null) return false;
      if (surface.level < 0 || surface.level >= scene.tiles.length || scene.tiles[surface.level] == null) return false;
      for (int offsetX = -1; offsetX <= 1; ++offsetX) {
         int tileX = surface.centerX + offsetX * 8;
         if (tileX < 0 || tileX >= scene.tiles[surface.level].length || scene.tiles[surface.level][tileX] == null) {
            continue;
         }

         for (int offsetY = -1; offsetY <= 1; ++offsetY) {
            int tileY = surface.centerY + offsetY * 8;
            if (tileY < 0 || tileY >= scene.tiles[surface.level][tileX].length) continue;
            if (TargetScheduler.isTileLoaded(surface.level, tileX, tileY)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Converts a nanosecond duration to milliseconds, e.g. 2500000 ns gives 2.5.
    */
   private static double nanosToMillis(long nanos) {
      return (double)nanos / 1000000.0D;
   }

   /**
    * Records an early-exit frame. It clears the pending chunk list, so a later drawSurfacesOnly
    * finds nothing to draw, and it zeros every phase timing. Only the scheduler snapshot counts
    * and the surface count are kept. A null reason is shown as "skip".
    */
   private static void beginFrameStats(String reason, long startNanos, int frameQuality) {
      TextureAssetManager.setPendingCells(Collections.emptyList());
      totalNanos = System.nanoTime() - startNanos;
      probeNanos = 0L;
      surfaceNanos = 0L;
      shaderNanos = 0L;
      fboEnsureNanos = 0L;
      viewNanos = 0L;
      nearestNanos = 0L;
      fboPassNanos = 0L;
      surfaceSetupNanos = 0L;
      surfaceBuildNanos = 0L;
      surfaceDrawNanos = 0L;
      quality = frameQuality;
      surfaceCount = TextureAssetManager.pendingCells.size();
      builtCount = 0;
      drawnCount = 0;
      priorityQueued = TargetScheduler.getSnapshotSlots();
      prioritySource = TargetScheduler.getSnapshotDirty();
      priorityCandidates = TargetScheduler.getSnapshotEvicted();
      reflectionTargetTiming = 0L;
      refractionTargetTiming = 0L;
      depthTargetTiming = 0L;
      reflectionActive = false;
      surfaceOnly = false;
      frameReason = reason == null ? "skip" : reason;
   }

   /**
    * Like beginFrameStats, but it leaves the pending chunk list untouched and zeros the scheduler
    * counts instead of reading them. A null reason is shown as "hold".
    */
   private static void beginHoldStats(String reason, long startNanos, int frameQuality) {
      totalNanos = System.nanoTime() - startNanos;
      probeNanos = 0L;
      surfaceNanos = 0L;
      shaderNanos = 0L;
      fboEnsureNanos = 0L;
      viewNanos = 0L;
      nearestNanos = 0L;
      fboPassNanos = 0L;
      surfaceSetupNanos = 0L;
      surfaceBuildNanos = 0L;
      surfaceDrawNanos = 0L;
      quality = frameQuality;
      surfaceCount = TextureAssetManager.pendingCells.size();
      builtCount = 0;
      drawnCount = 0;
      priorityQueued = 0;
      prioritySource = 0;
      priorityCandidates = 0;
      reflectionTargetTiming = 0L;
      refractionTargetTiming = 0L;
      depthTargetTiming = 0L;
      reflectionActive = false;
      surfaceOnly = false;
      frameReason = reason == null ? "hold" : reason;
   }

   /**
    * Builds a fresh list of the registry's chunks that pass isNearWater and publishes it through
    * setPendingCells. drawSurfacesOnly draws from TextureAssetManager.pendingCells.
    */
   private static ArrayList<WaterSurfaceChunk> collectVisibleSurfaces(WaterRegistry registry, Camera scene) {
      ArrayList<WaterSurfaceChunk> visible = new ArrayList<>();
      Iterator<WaterSurfaceChunk> iterator = registry.getWaterSurfaces().iterator();

      while(iterator.hasNext()) {
         WaterSurfaceChunk surface = iterator.next();
         if (isNearWater(surface, scene)) {
            visible.add(surface);
         }
      }

      TextureAssetManager.setPendingCells(visible);
      return visible;
   }

   /**
    * Publishes the measured phase times for a frame that got at least as far as collecting visible
    * water.
    */
   private static void recordFrameStats(String reason, long total, long probe, long surface, long shader, long fboEnsure, long view, long nearest, long fboPass, long surfaceSetup, long surfaceBuild, long surfaceDraw, int frameQuality, boolean fboActive, boolean refreshed, int built, int drawn) {
      totalNanos = total;
      probeNanos = probe;
      surfaceNanos = surface;
      shaderNanos = shader;
      fboEnsureNanos = fboEnsure;
      viewNanos = view;
      nearestNanos = nearest;
      fboPassNanos = fboPass;
      surfaceSetupNanos = surfaceSetup;
      surfaceBuildNanos = surfaceBuild;
      surfaceDrawNanos = surfaceDraw;
      quality = frameQuality;
      surfaceCount = TextureAssetManager.pendingCells.size();
      builtCount = built;
      drawnCount = drawn;
      priorityQueued = TargetScheduler.getSnapshotSlots();
      prioritySource = TargetScheduler.getSnapshotDirty();
      priorityCandidates = TargetScheduler.getSnapshotEvicted();
      // Target timings are cleared only when no passes ran this frame. When the passes did run,
      // renderFrame has already stored fresh values.
      if (!refreshed) {
         reflectionTargetTiming = 0L;
         refractionTargetTiming = 0L;
         depthTargetTiming = 0L;
      }

      reflectionActive = fboActive;
      // The refreshed flag is stored in surfaceOnly, which describeStats prints as refresh=.
      surfaceOnly = refreshed;
      frameReason = reason == null ? "draw" : reason;
   }

   /**
    * Formats the last published stats as one line. Locale.US keeps the decimal point fixed, times
    * are shown in milliseconds with one decimal, and each packed target timing is printed as its
    * high and low halves.
    */
   public static String describeStats() {
      return String.format(Locale.US, "reason=%s total=%.1f q=%d fbo=%s refresh=%s flagged=%d surfaces=%d built=%d drawn=%d priority=%d prioritySrc=%d priorityCand=%d priorityActors=%d/%d targets=r%d/%d,t%d/%d,d%d/%d waterY=%.1f | probeRebuild=%.1f surfaceRebuild=%.1f shader=%.1f fboEnsure=%.1f view=%.1f nearest=%.1f fboPasses=%.1f surfaceSetup=%.1f surfaceBuild=%.1f surfaceDraw=%.1f depth=less write=false blend=src_alpha/one_minus_src_alpha cull=xyren", frameReason, nanosToMillis(totalNanos), quality, reflectionActive, surfaceOnly, currentSurfaceCount(), surfaceCount, builtCount, drawnCount, priorityQueued, prioritySource, priorityCandidates, TargetScheduler.getSnapshotPacked(), TargetScheduler.getSnapshotTextures(), TargetScheduler.highInt(reflectionTargetTiming), TargetScheduler.lowInt(reflectionTargetTiming), TargetScheduler.highInt(refractionTargetTiming), TargetScheduler.lowInt(refractionTargetTiming), TargetScheduler.highInt(depthTargetTiming), TargetScheduler.lowInt(depthTargetTiming), waterSurfaceY, nanosToMillis(probeNanos), nanosToMillis(surfaceNanos), nanosToMillis(shaderNanos), nanosToMillis(fboEnsureNanos), nanosToMillis(viewNanos), nanosToMillis(nearestNanos), nanosToMillis(fboPassNanos), nanosToMillis(surfaceSetupNanos), nanosToMillis(surfaceBuildNanos), nanosToMillis(surfaceDrawNanos));
   }

   /**
    * Queues a retired scene for release once nothing uses it, and ignores a null scene. The water
    * registry state is reset even when the scene turns out to be queued already.
    */
   public static void queueScenePair(Camera scene, MapSection decoder, String source) {
      if (scene == null) {
         return;
      }

      scene.getWaterRegistry().resetState();
      String reason = source == null || source.isEmpty() ? "unknown" : source;
      int pendingCount;
      // The duplicate check and the add happen under one lock, so a scene is never queued twice
      // even if callers race. Matching is by identity.
      synchronized(pendingScenes) {
         for (PendingScene pending : pendingScenes) {
            if (pending.scene == scene) {
               return;
            }
         }

         pendingScenes.add(new PendingScene(scene, decoder, reason));
         pendingCount = pendingScenes.size();
      }

      // The log line is built after the lock is released, using the pending count captured inside
      // the lock.
      System.out.println("[SceneLifecycle] pairQueued reason=" + reason + " generation=" + scene.getGeneration() + " decoder=" + (decoder != null) + " pending=" + pendingCount + " heapUsedMiB=" + heapUsedMiB());
   }

   /**
    * Retires whatever scene and decoder RenderSettings currently holds as active.
    */
   public static void queueCurrentScene(String reason) {
      queueScenePair(RenderSettings.activeScene, RenderSettings.activeDecoder, reason);
   }

   /**
    * Prepares targets while inRenderFrame is set, so renderFrame does not draw surfaces itself.
    * The finally block resets the flag even if renderFrame throws.
    */
   public static void runFrame(RenderSettings client) {
      inRenderFrame = true;

      try {
         renderFrame(client);
      } finally {
         inRenderFrame = false;
      }

   }

   /**
    * Releases every queued scene that is no longer in use. In the first phase, the list is scanned
    * under the lock. In the second phase, released scenes have their water captured and their
    * cleanup scheduled outside the lock.
    */
   private static void cleanupPendingScenes() {
      ArrayList<PendingScene> released = new ArrayList<>();
      Camera activeScene = RenderSettings.activeScene;
      TerrainBatchRenderer batches = TextureAssetManager.terrainBatches;
      Camera presentedScene = batches.getPlane();
      RenderSettings client = RenderSettings.instance;
      long now = System.currentTimeMillis();

      synchronized(pendingScenes) {
         // The loop runs backwards so that removing by index does not skip the next entry.
         for (int index = pendingScenes.size() - 1; index >= 0; --index) {
            PendingScene pending = pendingScenes.get(index);
            // The active and presented scenes count as busy only when scene handoff is enabled.
            // With handoff off, the active scene can be released here, and the
            // keepCompatibilityScene flag below then stops its release() call.
            boolean current = RenderSettings.sceneHandoffEnabled && pending.scene == activeScene;
            boolean presented = RenderSettings.sceneHandoffEnabled && pending.scene == presentedScene;
            boolean floorWorker = batches.hasPlaneGroup(pending.scene);
            boolean clientWorker = client != null && client.isSceneInUse(pending.scene);
            if (!current && !presented && !floorWorker && !clientWorker) {
               released.add(pending);
               pendingScenes.remove(index);
            } else if (now - pending.lastBlockedLogMs >= 2000L) {
               pending.lastBlockedLogMs = now;
               System.out.println("[SceneLifecycle] pairBlocked reason=" + pending.reason + " generation=" + pending.scene.getGeneration() + " ageMs=" + (now - pending.queuedAtMs) + " current=" + current + " presented=" + presented + " floorWorker=" + floorWorker + " clientWorker=" + clientWorker + " pending=" + pendingScenes.size() + " heapUsedMiB=" + heapUsedMiB());
            }
         }
      }

      for (PendingScene pending : released) {
         // The draw path must not keep pointing at a released scene, so its snapshot is cleared
         // and the generation reset, which forces a full target pass next frame.
         if (lastScene == pending.scene) {
            lastScene = null;
            lastSceneGeneration = Integer.MIN_VALUE;
         }

         pending.scene.prepareRelease();
         WaterRegistry registry = pending.scene.getWaterRegistry();
         currentScene = pending.scene;
         // The presented scene keeps its water meshes, so only other scenes hand theirs over.
         if (!(RenderSettings.sceneHandoffEnabled && pending.scene == TextureAssetManager.terrainBatches.getPlane())) {
            captureWaterSurfaces(registry);
         }

         currentScene = null;
         // Surfaces are reset only after capture, so captured meshes are already detached and are
         // not disposed along with them.
         int disposedSurfaces = registry.resetSurfaces();
         registry.clearKeepSurfaces();
         // Clearing the probe and reflect keys makes the next frame log the new region's water
         // state even if the region base is unchanged.
         lastProbeKey = -1L;
         lastProbeFlags = -1;
         lastReflectKey = -1L;
         System.out.println("[WaterProbe] clear source=" + pending.reason + " disposedSurfaces=" + disposedSurfaces + " flaggedWaterCellsNow=" + registry.getOverlayTileCount());
         // keepCompatibilityScene is true only when handoff is off and this is the active scene.
         // In that case the cleanup disposes the decoder but does not release the scene.
         scheduleSceneCleanup(pending, !RenderSettings.sceneHandoffEnabled && pending.scene == activeScene);
      }
   }

   /**
    * Detaches the current mesh of every chunk in the registry and appends them to retainedWater as
    * donors. Chunks without a current mesh are skipped by the inner do-while. The generation
    * advances only when these donors start a fresh batch, i.e. retainedWater was empty before.
    */
   private static void captureWaterSurfaces(WaterRegistry registry) {
      capturedWater.clear();
      boolean wasEmpty = retainedWater.isEmpty();
      Iterator<WaterSurfaceChunk> iterator = registry.getWaterSurfaces().iterator();

      while(true) {
         WaterSurfaceChunk surface;
         int builtLevel;
         int vertexCount;
         float meanHeight;
         float meanY;
         float blend;
         Mesh mesh;
         do {
            if (!iterator.hasNext()) {
               if (!capturedWater.isEmpty()) {
                  if (wasEmpty) {
                     ++retainGeneration;
                  }

                  retainedWater.addAll(capturedWater);
                  System.out.println("[WaterHandoff] captured=" + capturedWater.size());
               }

               return;
            }

            surface = iterator.next();
         } while(!surface.hasCurrentMesh());

         builtLevel = surface.getBuiltLevel();
         vertexCount = surface.getVertexCount();
         meanHeight = surface.getMeanHeight();
         meanY = surface.getMeanY();
         blend = surface.getBlend();
         // Capture order matters: the built level, vertex count and height values are read before
         // detachMesh, while the chunk still owns its mesh.
         mesh = surface.detachMesh();
         if (mesh != null) {
            capturedWater.add(new EffectsRenderer.RetainedWater(surface, mesh, builtLevel, vertexCount, meanHeight, meanY, blend));
         }
      }
   }

   /**
    * Linear identity search. It returns the mesh of the first donor captured from this exact chunk
    * object, or null when there is none.
    */
   static Mesh getRetainedMesh(WaterSurfaceChunk surface) {
      Iterator<EffectsRenderer.RetainedWater> iterator = retainedWater.iterator();

      EffectsRenderer.RetainedWater retained;
      do {
         if (!iterator.hasNext()) {
            return null;
         }

         retained = iterator.next();
      } while(retained.surface != surface);

      return retained.mesh;
   }

   /**
    * Matches donor meshes to incoming chunks by level and origin. Donors older than 3000 ms are
    * disposed first. A donor is installed on a matching chunk that has no mesh yet, disposed when
    * the matching chunk already has a mesh, and otherwise kept for a later frame.
    */
   private static void reconcileRetainedWater(ArrayList<WaterSurfaceChunk> incoming, TerrainAtlas atlas) {
      long now = System.currentTimeMillis();
      int matched = 0;
      int obsolete = 0;
      boolean expired = false;

      // Removing by index while walking backwards keeps the expiry scan from skipping entries.
      for(int index = retainedWater.size() - 1; index >= 0; --index) {
         if (now - retainedWater.get(index).capturedMs >= 3000L) {
            EffectsRenderer.RetainedWater removed = retainedWater.remove(index);
            removed.surface.clearPrevious();
            TextureAssetManager.disposeRetainedMesh(removed.mesh);
            expired = true;
         }
      }

      if (expired) {
         System.out.println("[WaterHandoff] expired");
      }

      // Matching runs only when both lists have entries. With donors present but no incoming
      // chunks, every donor is dropped. With incoming chunks but no donors, nothing happens.
      if (!retainedWater.isEmpty() && !incoming.isEmpty()) {
         int kept = 0;

         for (EffectsRenderer.RetainedWater retained : retainedWater) {
            boolean installed = false;
            boolean superseded = false;

            for (WaterSurfaceChunk surface : incoming) {
               // A donor matches an incoming chunk with the same level, originX and originY that
               // were recorded when the donor was captured.
               boolean sameArea = surface.level == retained.areaId && surface.originX == retained.areaRow && surface.originY == retained.areaCol;
               if (sameArea && !surface.hasCurrentMesh()) {
                  int layer = atlas == null ? 0 : atlas.layerIndexOf(retained.textureId);
                  // The donor's texture must map to a layer above 0 in the atlas. A null atlas
                  // yields layer 0, so nothing is installed and the donor is kept. The chunk
                  // either already supports that layer, or is switched to it by setWaterLevel.
                  if (layer > 0 && surface.hasLevel(layer)) {
                     surface.attachMesh(retained.mesh, retained.indexCount, retained.firstIndex, retained.scaleX, retained.scaleY, retained.offsetZ);
                     installed = true;
                  } else if (layer > 0 && surface.setWaterLevel(layer)) {
                     surface.attachMesh(retained.mesh, retained.indexCount, retained.firstIndex, retained.scaleX, retained.scaleY, retained.offsetZ);
                     installed = true;
                  }
                  // Only the first chunk with the same area decides the outcome. If install fails
                  // there, the donor is neither installed nor superseded and stays retained.
                  break;
               }

               if (sameArea && surface.hasCurrentMesh()) {
                  superseded = true;
                  break;
               }
            }

            // Installed meshes are not disposed here, unlike superseded ones. The textureId is set
            // to -1 so the donor is not installed a second time.
            if (installed) {
               ++matched;
               retained.textureId = -1;
               retained.surface.clearPrevious();
            } else if (superseded) {
               ++obsolete;
               retained.surface.clearPrevious();
               TextureAssetManager.disposeRetainedMesh(retained.mesh);
            } else {
               // Survivors are compacted to the front in order. The tail beyond kept is trimmed
               // below.
               retainedWater.set(kept++, retained);
            }
         }

         while(retainedWater.size() > kept) {
            retainedWater.remove(retainedWater.size() - 1);
         }

         if (retainedWater.isEmpty()) {
            System.out.println("[WaterHandoff] installed");
         } else if ((matched != 0 || obsolete != 0) && lastConsumedGeneration != retainGeneration) {
            lastConsumedGeneration = retainGeneration;
            System.out.println("[WaterHandoff] consumed retained=" + retainedWater.size() + " matched=" + matched + " obsolete=" + obsolete + " incoming=" + incoming.size());
         }
      } else {
         if (incoming.isEmpty()) {
            dropRetainedWater(true);
         }

      }
   }

   /**
    * Runs only with handoff enabled, while donors exist and the active scene has loaded. It
    * rebuilds the active scene's water from its own base, not from the presented scene's, and
    * offers those chunks to the donors. An unloaded scene simply waits for a later frame.
    */
   private static void stageRetainedWater() {
      if (!retainedWater.isEmpty() && RenderSettings.sceneHandoffEnabled) {
         Camera scene = RenderSettings.activeScene;
         if (scene != null) {
            if (!scene.isLoaded()) {
               return;
            } else {
               WaterRegistry registry = scene.getWaterRegistry();
               registry.rebuildWaterSurfaces(scene, scene.getBaseX(), scene.getBaseY());
               ArrayList<WaterSurfaceChunk> incoming = new ArrayList<>(registry.getWaterSurfaces());
               // The stage line is printed once per retain generation, not every frame.
               if (lastStagedGeneration != retainGeneration) {
                  lastStagedGeneration = retainGeneration;
                  System.out.println("[WaterHandoff] stage retain=true incomingFlagged=" + registry.getOverlayTileCount() + " incomingSurfaces=" + incoming.size() + " donors=" + retainedWater.size());
               }

               if (incoming.isEmpty()) {
                  return;
               } else {
                  reconcileRetainedWater(incoming, prepareAtlas(incoming));
               }
            }
         }
      }
   }

   /**
    * Does nothing when passed false. Otherwise it clears each donor's previous-mesh link, disposes
    * its mesh and empties the list. The dropped count is logged only when there was something to
    * drop.
    */
   private static void dropRetainedWater(boolean drop) {
      if (!drop) {
         return;
      } else {
         Iterator<EffectsRenderer.RetainedWater> iterator = retainedWater.iterator();

         while(iterator.hasNext()) {
            EffectsRenderer.RetainedWater retained = iterator.next();
            retained.surface.clearPrevious();
            TextureAssetManager.disposeRetainedMesh(retained.mesh);
         }

         if (!retainedWater.isEmpty()) {
            System.out.println("[WaterHandoff] dropped=" + retainedWater.size());
         }

         retainedWater.clear();
      }
   }

   public static void processPendingScenes() {
      cleanupPendingScenes();
   }

   /**
    * Runs the scene release and decoder dispose on the shared worker pool when it is available. If
    * the pool is null, shut down, or rejects the task with a RuntimeException, the cleanup runs
    * right away on the calling thread.
    */
   private static void scheduleSceneCleanup(PendingScene pending, boolean keepCompatibilityScene) {
      Runnable cleanup = new Runnable() {
         @Override
         public void run() {
            System.out.println("[SceneLifecycle] pairCleanupStart reason=" + pending.reason + " generation=" + pending.scene.getGeneration() + " queuedMs=" + (System.currentTimeMillis() - pending.queuedAtMs) + " keepCompatibilityScene=" + keepCompatibilityScene + " heapUsedMiB=" + EffectsRenderer.heapUsedMiB());
            if (!keepCompatibilityScene) {
               pending.scene.release();
            }

            if (pending.decoder != null) {
               pending.decoder.dispose();
            }

         }
      };
      if (SignLink.workerPool != null && !SignLink.workerPool.isShutdown()) {
         try {
            SignLink.workerPool.execute(cleanup);
            return;
         } catch (RuntimeException ignored) {
         }
      }

      cleanup.run();
   }

   /**
    * Used heap in MiB, i.e. bytes divided by 2^20; 524288000 bytes gives 500.
    */
   private static long heapUsedMiB() {
      Runtime runtime = Runtime.getRuntime();
      return (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;
   }

   /**
    * Prefers the scene last drawn from and falls back to the active scene. It returns 0 when
    * neither exists.
    */
   private static int currentSurfaceCount() {
      Camera scene = lastScene != null ? lastScene : RenderSettings.activeScene;
      return scene == null ? 0 : scene.getWaterRegistry().getOverlayTileCount();
   }

   /**
    * Prepares the frame's water state in a fixed order, and each failure records a reason and
    * returns early. The order is: release finished scenes, advance the clock, pick a scene,
    * rebuild and filter chunks, load the shader, update buffers and donors, set up targets, build
    * matrices, find the nearest water height, and render the passes. Drawing happens only when
    * called outside runFrame.
    */
   public static void renderFrame(RenderSettings client) {
      processPendingScenes();
      long frameStart = System.nanoTime();
      long probeTime = 0L;
      long surfaceTime = 0L;
      long shaderTime = 0L;
      long fboEnsureTime = 0L;
      long viewTime = 0L;
      long nearestTime = 0L;
      long fboPassTime = 0L;
      long surfaceSetupTime = 0L;
      long surfaceBuildTime = 0L;
      long surfaceDrawTime = 0L;
      int built = 0;
      int drawn = 0;
      long reflectionTiming = 0L;
      long refractionTiming = 0L;
      long depthTiming = 0L;
      boolean refreshed = false;
      int frame = TargetScheduler.currentFrame();
      long now = System.nanoTime();
      // On frame 0 the delta is forced to zero, so the clock does not jump by the time since the
      // last session.
      if (frame == 0) {
         lastTimeNanos = now;
      }

      // The clock wraps at 1200 seconds: 1199.5 plus a 1.0 s step gives 2200.5 % 1200 = 0.5. A
      // negative delta can leave a negative remainder, which the next check moves back into range.
      waterTime = (waterTime + (float)(now - lastTimeNanos) / 1.0E9F) % 1200.0F;
      if (waterTime < 0.0F) {
         waterTime += 1200.0F;
      }

      lastTimeNanos = now;
      // Targets are already prepared for this frame; only the surfaces need drawing.
      if (lastSceneGeneration == frame) {
         // Inside runFrame this repeat call does nothing, since targets for this frame already
         // exist.
         if (!inRenderFrame) {
            drawSurfacesOnly();
         }

         return;
      }

      // Quality is clamped to 0..4. Values of 1 or below free the offscreen targets right away.
      int requestedQuality = Math.max(0, Math.min(4, RenderSettings.waterQuality));
      releaseReflectionPasses(requestedQuality);
      if (client == null) {
         beginFrameStats("client-null", frameStart, requestedQuality);
         return;
      }

      TerrainBatchRenderer batches = TextureAssetManager.terrainBatches;
      Camera presented = batches.getPlane();
      // The floor is ready when the batch renderer is active this frame, presents the active scene
      // and is presentable.
      boolean floorReady = batches.isActiveForFrame(frame) && presented == RenderSettings.activeScene && batches.isPresentable();
      // The presented scene is used only with handoff on. Then, for example, with floor rendering
      // disabled and the floor ready, usePresented is false and the active scene is used instead.
      boolean usePresented = RenderSettings.sceneHandoffEnabled && presented != null && (RenderSettings.isFloorRenderingEnabled() || !floorReady);
      Camera scene = usePresented ? presented : RenderSettings.activeScene;
      if (scene == null) {
         beginFrameStats("world-null", frameStart, RenderSettings.waterQuality);
         return;
      }

      boolean batchFrame = batches.isActiveForFrame(frame);
      // On batch frames the base comes from the batch renderer. Otherwise it is the region base
      // minus the scene origin.
      int baseX = batchFrame ? batches.getBaseX() : RenderSettings.regionBaseX - RenderSettings.sceneOriginX;
      int baseY = batchFrame ? batches.getBaseY() : RenderSettings.regionBaseY - RenderSettings.sceneOriginY;
      WaterRegistry registry = scene.getWaterRegistry();
      if (isFloorBootstrapPending()) {
         beginFrameStats("android-floor-bootstrap", frameStart, RenderSettings.waterQuality);
         return;
      }

      if (TRACE_ENABLED && !usePresented) {
         // Region base packed into one key so the probe only logs when the region or water state changes.
         long probeKey = (long)RenderSettings.regionBaseX << 20 | RenderSettings.regionBaseY & 0xfffffL;
         int flagged = registry.getOverlayTileCount();
         boolean waterEnabled = RenderSettings.waterQuality > 0;
         // Packs the flagged count, an enabled bit and the low two quality bits. For example, 10
         // flagged cells at quality 2 give 80 | 4 | 2 = 86.
         int probeFlags = flagged << 3 | (waterEnabled ? 4 : 0) | RenderSettings.waterQuality & 3;
         if (probeKey != lastProbeKey || probeFlags != lastProbeFlags) {
            lastProbeKey = probeKey;
            lastProbeFlags = probeFlags;
            long probeStart = System.nanoTime();
            registry.rebuildWaterSurfaces(scene, baseX, baseY);
            probeTime += System.nanoTime() - probeStart;
            System.out.println("[WaterProbe] region base=(" + RenderSettings.regionBaseX + "," + RenderSettings.regionBaseY + ") flaggedWaterCells=" + registry.getOverlayTileCount() + " surfaces=" + registry.getWaterSurfaces().size() + " waterEnabled=" + waterEnabled + " waterQuality=" + RenderSettings.waterQuality + " | " + WaterRegistry.describeProbe());
         }
      }

      int waterQuality = requestedQuality;
      long rebuildStart = System.nanoTime();
      // The presented scene's chunks are not rebuilt here; stageRetainedWater rebuilds the active
      // scene's chunks instead.
      if (!usePresented) {
         registry.rebuildWaterSurfaces(scene, baseX, baseY);
      }

      surfaceTime += System.nanoTime() - rebuildStart;
      // At quality 0 the frame ends after the rebuild, so registry state stays current even with
      // water switched off.
      if (waterQuality <= 0) {
         beginFrameStats("quality-off", frameStart, waterQuality);
         return;
      }

      ArrayList<WaterSurfaceChunk> visible = collectVisibleSurfaces(registry, scene);
      // With no chunk near a loaded tile, stats are recorded without clearing the pending list,
      // which collectVisibleSurfaces has already set to empty.
      if (visible.isEmpty()) {
         recordFrameStats("no-visible-water", System.nanoTime() - frameStart, probeTime, surfaceTime, shaderTime, fboEnsureTime, viewTime, nearestTime, fboPassTime, surfaceSetupTime, surfaceBuildTime, surfaceDrawTime, waterQuality, false, false, built, drawn);
         return;
      }

      if (waterShader == null) {
         waterShader = new WaterRenderer();
      }

      long shaderStart = System.nanoTime();
      // A shader that fails to load ends the frame, and drawSurfacesOnly's own ensureLoaded check
      // stops drawing too.
      if (!waterShader.ensureLoaded()) {
         shaderTime += System.nanoTime() - shaderStart;
         recordFrameStats("shader-fail", System.nanoTime() - frameStart, probeTime, surfaceTime, shaderTime, fboEnsureTime, viewTime, nearestTime, fboPassTime, surfaceSetupTime, surfaceBuildTime, surfaceDrawTime, waterQuality, false, false, built, drawn);
         return;
      }

      shaderTime += System.nanoTime() - shaderStart;
      TerrainAtlas atlas = prepareAtlas(visible);
      long buildStart = System.nanoTime();
      // Buffers are updated before donor handling, so hasCurrentMesh reflects this frame's builds
      // when donors are matched.
      built += updateSurfaceBuffers(visible, atlas);
      surfaceBuildTime += System.nanoTime() - buildStart;
      if (usePresented) {
         stageRetainedWater();
      } else {
         reconcileRetainedWater(visible, atlas);
      }

      boolean fboActive = false;
      // Offscreen passes run only at quality 2 and above and never for the presented scene. If the
      // targets cannot be created, quality drops to 1 both here and in RenderSettings, so later
      // frames do not retry.
      if (waterQuality > 1 && !usePresented) {
         if (reflectionPasses == null) {
            reflectionPasses = new WaterFbo();
         }

         long fboStart = System.nanoTime();
         if (reflectionPasses.ensure(waterQuality)) {
            fboActive = true;
         } else {
            RenderSettings.waterQuality = 1;
            waterQuality = 1;
            releaseReflectionPasses(waterQuality);
         }

         fboEnsureTime += System.nanoTime() - fboStart;
      }

      long viewStart = System.nanoTime();
      // The projection and view matrices filled here are reused by the refraction and depth passes
      // and by drawSurfacesOnly.
      if (!TerrainRenderer.buildCameraMatrices(projectionMatrix, viewMatrix)) {
         viewTime += System.nanoTime() - viewStart;
         recordFrameStats("projection-fail", System.nanoTime() - frameStart, probeTime, surfaceTime, shaderTime, fboEnsureTime, viewTime, nearestTime, fboPassTime, surfaceSetupTime, surfaceBuildTime, surfaceDrawTime, waterQuality, fboActive, false, built, drawn);
         return;
      }

      viewTime += System.nanoTime() - viewStart;
      regionOffsetX = batchFrame ? batches.getCameraX() : Camera.cameraX;
      regionOffsetY = batchFrame ? batches.getCameraZ() : Camera.cameraZ;
      cameraHeight = batchFrame ? batches.getCameraY() : Camera.cameraY;
      reflectClipA = batchFrame ? batches.getCameraPitch() : Camera.cameraPitch;
      reflectClipB = batchFrame ? batches.getCameraYaw() : Camera.cameraYaw;
      tileOffsetX = batchFrame ? batches.getTileX() : Camera.getTileX();
      tileOffsetY = batchFrame ? batches.getTileY() : Camera.getTileY();
      int originX = baseX;
      int originY = baseY;
      regionMinX = originX;
      regionMinY = originY;
      int batchAnchorX = batchFrame ? batches.getAnchorX() : Integer.MIN_VALUE;
      int batchAnchorY = batchFrame ? batches.getAnchorY() : Integer.MIN_VALUE;
      // Anchor source in order of preference: both batch anchor coordinates, then the local player
      // on non-batch frames, then the camera tile scaled by 128 with zero height.
      if (batchAnchorX != Integer.MIN_VALUE && batchAnchorY != Integer.MIN_VALUE) {
         anchorX = batchAnchorX;
         anchorY = batchAnchorY;
         anchorZ = batches.getAnchorZ();
      } else if (!batchFrame && RenderSettings.localPlayer != null) {
         anchorX = RenderSettings.localPlayer.x;
         anchorY = RenderSettings.localPlayer.y;
         anchorZ = RenderSettings.localPlayer.height;
      } else {
         anchorX = tileOffsetX * 128;
         anchorY = tileOffsetY * 128;
         anchorZ = 0;
      }

      int focusTileX = batchFrame ? batches.getFocusTileX() : Integer.MIN_VALUE;
      int focusTileY = batchFrame ? batches.getFocusTileY() : Integer.MIN_VALUE;
      // The center tile comes from the batch focus tile, else the local player position, else the
      // camera tile. For a player x of 1000, (1000 - 6) >> 7 = 7 tiles past originX; subtraction
      // binds before the shift.
      int centerTileX = focusTileX != Integer.MIN_VALUE ? focusTileX : !batchFrame && RenderSettings.localPlayer != null ? originX + (RenderSettings.localPlayer.x - 6 >> 7) : originX + tileOffsetX;
      int centerTileY = focusTileY != Integer.MIN_VALUE ? focusTileY : !batchFrame && RenderSettings.localPlayer != null ? originY + (RenderSettings.localPlayer.y - 6 >> 7) : originY + tileOffsetY;
      clipPlaneValid = TerrainRenderer.fillClipPlanes(clipPlane);
      WaterSurfaceChunk nearest = null;
      float nearestMeanHeight = 0.0F;
      float nearestDistance = Float.MAX_VALUE;
      // Local coordinates relative to the region origin. They are also kept for drawSurfacesOnly's
      // edge-mask distance test.
      float centerX = centerTileX - originX;
      float centerY = centerTileY - originY;
      localCenterX = centerX;
      localCenterY = centerY;
      long nearestStart = System.nanoTime();
      // Chunks with a NaN mean height are skipped. The strict comparison keeps the first chunk
      // found when two are equally close.
      for (WaterSurfaceChunk surface : visible) {
         float meanHeight = surface.getMeanHeight();
         if (Float.isNaN(meanHeight)) {
            continue;
         }

         float distance = surface.distanceTo(centerX, centerY);
         if (distance < nearestDistance) {
            nearestDistance = distance;
            nearest = surface;
            nearestMeanHeight = meanHeight;
         }
      }

      nearestTime += System.nanoTime() - nearestStart;
      if (nearest == null) {
         recordFrameStats("no-nearest-water", System.nanoTime() - frameStart, probeTime, surfaceTime, shaderTime, fboEnsureTime, viewTime, nearestTime, fboPassTime, surfaceSetupTime, surfaceBuildTime, surfaceDrawTime, waterQuality, fboActive, false, built, drawn);
         return;
      }

      // The water plane is the negated mean height minus the profile offset: a mean of 40 with an
      // offset of 2 gives -42. Flat level-0 surfaces use their negated mean Y instead.
      waterSurfaceY = -nearestMeanHeight - nearest.profile.heightOffset;
      if (nearest.level == 0 && nearest.profile.isFlatSurface()) {
         waterSurfaceY = -nearest.getMeanY();
      }

      // Same packing as the probe key: regionBaseX shifted left 20 bits, ORed with the low 20 bits
      // of regionBaseY. For example, (3, 5) gives 3145733.
      long reflectKey = (long)RenderSettings.regionBaseX << 20 | RenderSettings.regionBaseY & 0xfffffL;
      if (TRACE_ENABLED && reflectKey != lastReflectKey) {
         lastReflectKey = reflectKey;
         System.out.println("[WaterReflect] waterSurfaceY=" + waterSurfaceY + " xyrenAreaAvg=" + nearestMeanHeight + " profileHeightOffset=" + nearest.profile.heightOffset + " camHeight=" + Camera.cameraY + " quality=" + waterQuality + " waterTex=" + nearest.atlasId + " waterLayer=" + TextureAssetManager.firstWallAtlas().layerIndexOf(nearest.atlasId) + " waterAreaColor=#" + String.format("%06x", nearest.areaColor & 0xffffff) + " rippleLayer=" + TextureAssetManager.firstWallAtlas().layerIndexOf(826) + " rippleDecoded=" + TextureAssetManager.firstWallAtlas().isLayerDecoded(826) + " clipVar2=" + (waterSurfaceY + 8.0F) + (fboActive ? " (reflection+refraction+depth passes active)" : " (surface-only quality 1)"));
      }

      // The passes run in a fixed order inside one begin/end pair, each with its own begin and end
      // call: reflection, then refraction, then depth. The results are packed timings that are
      // logged only when they change.
      if (fboActive && !usePresented) {
         refreshed = true;
         long passStart = System.nanoTime();
         reflectionPasses.begin();
         reflectionPasses.beginReflection();
         reflectionTiming = renderReflectionPass(true);
         reflectionPasses.endReflection();
         reflectionPasses.beginRefraction();
         refractionTiming = renderReflectionPass(false);
         reflectionPasses.endRefraction();
         reflectionPasses.beginDepth();
         depthTiming = renderDepthPass();
         reflectionPasses.endDepth();
         reflectionPasses.end();
         fboPassTime += System.nanoTime() - passStart;
         logTargets(waterQuality, reflectionTiming, refractionTiming, depthTiming);
      }

      reflectionTargetTiming = reflectionTiming;
      refractionTargetTiming = refractionTiming;
      depthTargetTiming = depthTiming;
      // Marks targets as done for this frame, so further renderFrame calls in the same frame only
      // draw. The snapshot below is what drawSurfacesOnly uses.
      lastSceneGeneration = frame;
      lastQuality = waterQuality;
      lastRefractionActive = fboActive;
      lastScene = scene;
      recordFrameStats("targets", System.nanoTime() - frameStart, probeTime, surfaceTime, shaderTime, fboEnsureTime, viewTime, nearestTime, fboPassTime, surfaceSetupTime, surfaceBuildTime, surfaceDrawTime, waterQuality, fboActive, refreshed, built, drawn);
      // Only a direct call outside runFrame draws the surfaces at once.
      if (!inRenderFrame) {
         drawSurfacesOnly();
      }
   }

   /**
    * Draws the chunks prepared by the last target frame with the stored camera, anchor, clip and
    * quality values. It does nothing until a target frame has set lastScene with quality above 0
    * and a loaded shader. Stats are added to the frame's totals, and drawnCount is replaced.
    */
   private static void drawSurfacesOnly() {
      Camera scene = lastScene;
      int drawQuality = lastQuality;
      boolean fboActive = lastRefractionActive;
      if (scene != null && drawQuality > 0 && waterShader != null && waterShader.ensureLoaded()) {
         long setupTime = 0L;
         long buildTime = 0L;
         long drawTime = 0L;
         int built = 0;
         int drawn = 0;
         // The chunk list is whatever was last published through setPendingCells. Early-exit
         // frames clear it, so nothing is drawn then.
         ArrayList<WaterSurfaceChunk> surfaces = TextureAssetManager.pendingCells;
         long buildStart = System.nanoTime();
         TerrainAtlas atlas = prepareAtlas(surfaces);
         built += updateSurfaceBuffers(surfaces, atlas);
         buildTime += System.nanoTime() - buildStart;
         long setupStart = System.nanoTime();
         // The shader and atlas are bound once for all chunks, and per-chunk uniforms are set
         // inside the loop.
         waterShader.bind();
         bindAtlas(atlas);
         float frameTime = TargetScheduler.getFrameTime();
         int frame = TargetScheduler.currentFrame();
         float daylight = Daylight.getIntensity();
         // Camera Y in the shader is the camera height, and the map's Y offset goes in as Z.
         float cameraX = regionOffsetX;
         float cameraY = cameraHeight;
         float cameraZ = regionOffsetY;
         waterShader.setFrameUniforms(frameTime, TerrainRenderer.viewDistance, drawQuality, cameraX, cameraY, cameraZ);
         if (clipPlaneValid) {
            waterShader.setClipPlanes(clipPlane);
            ClipPlaneBinder.apply(waterShader);
         }

         waterShader.setAnchor(anchorX, anchorZ, anchorY);
         waterShader.setRippleLayer(atlas.layerIndexOf(826));
         // Without offscreen targets the shader gets empty target bindings, so it does not sample
         // stale textures.
         if (fboActive) {
            reflectionPasses.bindTextures();
         } else {
            waterShader.bindEmptyTargets();
         }

         waterShader.setTerrain(RenderSettings.getTerrainData(), regionMinX, regionMinY);
         setupTime += System.nanoTime() - setupStart;
         // OpenGL state for the pass: depth test with GL_LESS, depth writes off, and blending with
         // source alpha over one minus source alpha. This matches the depth and blend fields
         // printed by describeStats.
         Gdx.gl.glEnable(2929);
         Gdx.gl.glDepthFunc(513);
         Gdx.gl.glDepthMask(false);
         Gdx.gl.glEnable(3042);
         Gdx.gl.glBlendFunc(770, 771);
         TerrainRenderer.applyCulling();

         for (WaterSurfaceChunk surface : surfaces) {
            // Surfaces without a fresh mesh fall back to one retained from the previous scene.
            Mesh retained = surface.hasCurrentMesh() ? null : getRetainedMesh(surface);
            if (!surface.hasCurrentMesh() && retained == null) {
               continue;
            }

            // Flat level-0 surfaces pass 8 as the first surface uniform, and all others pass 0.
            boolean flat = surface.level == 0 && surface.profile.isFlatSurface();
            waterShader.setSurfaceUniforms(flat ? 8 : 0, waterTime, WaveField.sample(waterTime), 12.0F, 0.6F, surfaceAlpha(surface));
            long drawStart = System.nanoTime();
            WaterRegistry.Profile profile = surface.profile;
            // The depth map covers a 2048-unit square starting at the chunk's world X and Z.
            scene.getWaterRegistry().bindDepthMap(waterShader.getProgram(), surface.level, surface.getWorldX(), surface.getWorldZ(), surface.getWorldX() + 2048.0F, surface.getWorldZ() + 2048.0F, regionMinX, regionMinY);
            TerrainRenderer.applySurfaceUniforms(waterShader.getProgram(), surface);
            waterShader.setFog(RenderSettings.getFogSettings());
            waterShader.setLighting(profile.colorA > 0.0F ? daylight : 1.0F);
            waterShader.setColors(profile.colorR, profile.colorG, profile.colorB, profile.colorA, profile.deepR, profile.deepG, profile.deepB, profile.deepA);
            // Edge masks are computed only for chunks closer than 1600 units to the local center,
            // and 0 is used for the rest.
            int edgeMask = surface.distanceTo(localCenterX, localCenterY) < 1600.0F ? surface.edgeMask(regionMinX, regionMinY) : 0;
            waterShader.setFlow(surface.getFlowFlags(), edgeMask);
            waterShader.setWaveScale(profile.waveScale);
            waterShader.setFlatSurface(profile.isFlatSurface());
            float reflectivity = profile.reflectivity;
            // On graphics levels below 2, weak reflectivity of 0.3 or less is multiplied by 2.5
            // for profiles that allow it. For example, 0.2 becomes 0.5, and the largest result is
            // 0.75.
            if (RenderSettings.getGraphicsLevel() < 2 && reflectivity <= 0.3F && profile.lowDetailBoost) {
               reflectivity *= 2.5F;
            }

            waterShader.setReflectivity(reflectivity);
            waterShader.setAnimationPhase(surface.getAnimationPhase(frame, frameTime));
            // The model matrix only translates to the chunk's world position, and the normal
            // matrix passed below is the shared field, which this class never changes.
            modelMatrix.idt().translate(surface.getWorldX(), surface.getWorldY(), surface.getWorldZ());
            waterShader.setWorldOffset(surface.getWorldX(), surface.getWorldZ());
            waterShader.setMatrices(modelMatrix, projectionMatrix, viewMatrix);
            waterShader.setNormalMatrix(normalMatrix);
            // A chunk with its own mesh draws that mesh, and one still waiting for a build draws
            // the donor mesh.
            if (retained == null) {
               surface.render(waterShader.getProgram());
            } else {
               surface.renderMesh(retained, waterShader.getProgram());
            }

            drawTime += System.nanoTime() - drawStart;
            drawn++;
         }

         // Restores depth writes and turns blending and depth testing off after the loop.
         Gdx.gl.glDepthMask(true);
         Gdx.gl.glDisable(3042);
         Gdx.gl.glDisable(2929);
         // Adds to the totals stored by recordFrameStats, so the reported frame time covers both
         // target setup and drawing.
         totalNanos += setupTime + buildTime + drawTime;
         surfaceSetupNanos += setupTime;
         surfaceBuildNanos += buildTime;
         surfaceDrawNanos += drawTime;
         quality = drawQuality;
         surfaceCount = surfaces.size();
         builtCount += built;
         drawnCount = drawn;
         reflectionActive = fboActive;
         frameReason = "draw";
      }
   }

   /**
    * Alpha is the mean height divided by 8, clamped to [0, 1]. A mean of 4 gives 0.5, 20 gives 1,
    * and a negative mean gives 0. NaN falls back to 0.5.
    */
   private static float surfaceAlpha(WaterSurfaceChunk surface) {
      float mean = surface.getMeanHeight();
      return Float.isNaN(mean) ? 0.5F : Math.max(0.0F, Math.min(1.0F, mean / 8.0F));
   }

   private static long renderReflectionPass(boolean reflection) {
      // Both passes clip 8 units above the water plane height.
      float clipHeight = waterSurfaceY + 8.0F;
      if (reflection) {
         // The camera height is mirrored across the plane. For a camera height of 500 and a water
         // Y of -42, the result is -500 + 84 = -416. Pitch is negated and yaw wrapped to build the
         // mirrored view.
         float mirroredHeight = (float)(-cameraHeight) - 2.0F * waterSurfaceY;
         // If the mirrored projection cannot be built, the reflection pass is skipped and reports
         // a timing of 0. recordFrameStats then treats it as not run.
         if (!TerrainRenderer.buildProjection(reflectionViewMatrix, regionOffsetX, mirroredHeight, regionOffsetY, negatedAngleUnits(reflectClipA), wrapAngleUnits(reflectClipB))) {
            return 0L;
         } else {
            return TargetScheduler.renderWaterTargets(reflectionViewMatrix, 0.0F, -1.0F, 0.0F, -clipHeight, 0, false);
         }
      } else {
         // Refraction reuses the main view matrix with the clip normal flipped upward and the
         // opposite plane distance. Its last argument is true, where reflection passes false.
         return TargetScheduler.renderWaterTargets(viewMatrix, 0.0F, 1.0F, 0.0F, clipHeight, 0, true);
      }
   }

   /**
    * Wraps an angle into 0..2047 with a mask; 2050 becomes 2.
    */
   static int wrapAngleUnits(int angle) {
      return angle & 2047;
   }

   /**
    * Negates and then wraps, so 100 becomes 1948 and 0 stays 0.
    */
   static int negatedAngleUnits(int angle) {
      return -angle & 2047;
   }

   /**
    * Renders depth from the main view, using the same upward clip as refraction and mode 1.
    */
   private static long renderDepthPass() {
      float clipHeight = waterSurfaceY + 8.0F;
      return TargetScheduler.renderWater(viewMatrix, 0.0F, 1.0F, 0.0F, clipHeight, 1);
   }

   /**
    * Builds a flag word from which passes produced a timing, plus whether the scheduler queue has
    * slots, for example 1|2|4 = 7 when all three ran with an empty queue. It prints only when that
    * word or the region changes.
    */
   private static void logTargets(int waterQuality, long reflectionTiming, long refractionTiming, long depthTiming) {
      int flags = (reflectionTiming != 0L ? 1 : 0) | (refractionTiming != 0L ? 2 : 0) | (depthTiming != 0L ? 4 : 0) | (TargetScheduler.getSnapshotSlots() > 0 ? 8 : 0);
      // Packs regionMinX into the high 32 bits and regionMinY into the low 32 bits. For example,
      // (1, 2) gives 4294967298.
      long key = (long)regionMinX << 32 ^ (long)regionMinY & 4294967295L;
      if (key != lastTargetKey || flags != lastTargetFlags) {
         lastTargetKey = key;
         lastTargetFlags = flags;
         System.out.println("[WaterTargets] q=" + waterQuality + " queue=" + TargetScheduler.getSnapshotSlots() + "/" + TargetScheduler.getSnapshotDirty() + " candidates=" + TargetScheduler.getSnapshotEvicted() + " reflection=" + formatTargetTiming(reflectionTiming) + " refraction=" + formatTargetTiming(refractionTiming) + " depth=" + formatTargetTiming(depthTiming));
      }
   }

   private static String formatTargetTiming(long timing) {
      return TargetScheduler.highInt(timing) + "/" + TargetScheduler.lowInt(timing);
   }

   /**
    * Shutdown teardown, done synchronously on the calling thread. It disposes donor meshes, then
    * the shader and offscreen targets, then every pending scene, the active scene and the active
    * decoder.
    */
   public static void dispose() {
      dropRetainedWater(true);
      if (waterShader != null) {
         waterShader.dispose();
         waterShader = null;
      }

      if (reflectionPasses != null) {
         reflectionPasses.dispose();
         reflectionPasses = null;
      }

      // Pending scenes are copied and cleared under the lock but released outside it, so the slow
      // releases do not hold the lock.
      ArrayList<PendingScene> pending = new ArrayList<>();
      synchronized(pendingScenes) {
         pending.addAll(pendingScenes);
         pendingScenes.clear();
      }

      Iterator<PendingScene> iterator = pending.iterator();

      while(iterator.hasNext()) {
         EffectsRenderer.PendingScene entry = iterator.next();
         entry.scene.getWaterRegistry().clear();
         entry.scene.release();
         if (entry.decoder != null) {
            entry.decoder.dispose();
         }
      }

      if (RenderSettings.activeScene != null) {
         RenderSettings.activeScene.getWaterRegistry().clear();
         RenderSettings.activeScene.release();
      }

      if (RenderSettings.activeDecoder != null) {
         RenderSettings.activeDecoder.dispose();
      }

      // Resetting these makes any later renderFrame do a full pass instead of drawing from a
      // released scene.
      lastScene = null;
      lastSceneGeneration = Integer.MIN_VALUE;
   }

   /**
    * A water mesh detached from a retired scene's chunk. Level, origin and atlas id are recorded
    * at capture, because reconcileRetainedWater matches incoming chunks by them. The capture time
    * drives the 3000 ms expiry.
    */
   private static final class RetainedWater {
      final WaterSurfaceChunk surface;
      final int areaId;
      final int areaRow;
      final int areaCol;
      /**
       * Reset to -1 once the mesh has been installed on an incoming chunk.
       */
      int textureId;
      final Mesh mesh;
      final int firstIndex;
      final int indexCount;
      final float scaleX;
      final float scaleY;
      final float offsetZ;
      final long capturedMs;

      /**
       * Stores the values in the order given. captureWaterSurfaces passes the built level, vertex
       * count, mean height, mean Y and blend as the last five arguments.
       */
      RetainedWater(WaterSurfaceChunk surface, Mesh mesh, int firstIndex, int indexCount, float scaleX, float scaleY, float offsetZ) {
         this.surface = surface;
         this.areaId = surface.level;
         this.areaRow = surface.originX;
         this.areaCol = surface.originY;
         this.textureId = surface.atlasId;
         this.mesh = mesh;
         this.firstIndex = firstIndex;
         this.indexCount = indexCount;
         this.scaleX = scaleX;
         this.scaleY = scaleY;
         this.offsetZ = offsetZ;
         this.capturedMs = System.currentTimeMillis();
      }
   }

   /**
    * A retired scene waiting for release, with the decoder to dispose after it and the reason used
    * in log lines.
    */
   private static final class PendingScene {
      final Camera scene;
      final MapSection decoder;
      final String reason;
      final long queuedAtMs;
      /**
       * Time of the last blocked-log line, which cleanupPendingScenes uses to throttle that log to
       * once every 2000 ms.
       */
      long lastBlockedLogMs;

      PendingScene(Camera scene, MapSection decoder, String reason) {
         this.scene = scene;
         this.decoder = decoder;
         this.reason = reason;
         this.queuedAtMs = System.currentTimeMillis();
         this.lastBlockedLogMs = this.queuedAtMs;
      }
   }
}
