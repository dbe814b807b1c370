/*
 * Caches one GPU mesh per RenderModel cache key in a static LongMap and returns null until a build
 * has been installed. getOrBuild is the entry point. It drops entries whose vertex or triangle
 * counts changed, schedules a rebuild when the atlas state or wall-texture indices differ, and
 * schedules a build on a miss. Each build is recorded in pendingBuilds under the model's identity
 * with its own BuildKey, and the install and discard callbacks act only while that exact BuildKey
 * is still recorded. Models without geometry that keep building empty become the EMPTY sentinel
 * after MAX_EMPTY_TRIES. processPending runs any requested clear, or otherwise logs statistics and
 * trims idle entries.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.LongMap;
import com.alrevia.xyren.client.graphics.GraphicsOptions;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.util.region.SceneBuilderJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.RejectedExecutionException;

/** Cache of GPU meshes built asynchronously from RenderModels. */
public final class CachedModelMesh {
  /**
   * Null for the EMPTY sentinel; otherwise holds meshSize vertices of 15 floats each.
   */
  private final Mesh mesh;
  private final int meshSize;
  /**
   * Set from hasBlendedAlpha at build time.
   */
  private final boolean translucent;
  /**
   * Atlas flag from the BuildKey, compared with GraphicsOptions.atlasEnabled by atlasMatches and
   * needsRebuild.
   */
  private final boolean atlasEnabled;
  /**
   * Wall-texture ids the mesh was built from; a null or zero-length input is stored as null.
   */
  private final int[] sourceIndices;
  /**
   * Atlas layer for each entry of sourceIndices, in the same order, as mapped when the build was
   * scheduled.
   */
  private final int[] atlasIndices;
  /**
   * Source counts that matchesSource compares to detect changed geometry.
   */
  private final int sourceVertexCount;
  private final int sourceTriangleCount;
  /**
   * Refreshed by touch on each served hit; trimCache and evictOldest compare it against their idle
   * timeouts.
   */
  private long lastUsedMillis;

  /**
   * Cached for keys whose builds kept producing nothing, so getOrBuild returns null for them
   * without scheduling again.
   */
  private static final CachedModelMesh EMPTY = new CachedModelMesh(null, 0, false);
  private static final LongMap<CachedModelMesh> cache = new LongMap<>();
  /**
   * Written by setPendingReason and consumed by processPending, which performs the actual clear.
   */
  private static volatile boolean pendingClear = false;
  private static volatile String pendingReason = null;
  /**
   * Gates trimCache to one run per 5000 ms unless forced; clearCache also resets it.
   */
  private static long lastTrimMillis = 0L;
  private static long lastEvictLogMillis = 0L;
  /**
   * Target entry count handed to CacheTuning for the trim policy and pressure eviction.
   */
  private static final int TRIM_THRESHOLD = 512;
  /**
   * On mobile, routine statistics are logged only when this system property is set; empty or
   * failed builds are logged either way.
   */
  private static final boolean TRACE =
      !RenderSettings.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
  /**
   * Builds the EMPTY sentinel, which has no mesh, no indices and zero source counts.
   */
  private CachedModelMesh(Mesh mesh, int meshSize, boolean translucent) {
    this(mesh, meshSize, translucent, null, null, 0, 0);
  }

  private CachedModelMesh(
      Mesh mesh,
      int meshSize,
      boolean translucent,
      int[] sourceIndices,
      int[] atlasIndices,
      int sourceVertexCount,
      int sourceTriangleCount) {
    // Takes the atlas flag from the current GraphicsOptions value.
    this(
        mesh,
        meshSize,
        translucent,
        sourceIndices,
        atlasIndices,
        sourceVertexCount,
        sourceTriangleCount,
        GraphicsOptions.atlasEnabled);
  }

  private CachedModelMesh(
      Mesh mesh,
      int meshSize,
      boolean translucent,
      int[] sourceIndices,
      int[] atlasIndices,
      int sourceVertexCount,
      int sourceTriangleCount,
      boolean atlasEnabled) {
    this.mesh = mesh;
    this.meshSize = meshSize;
    this.translucent = translucent;
    this.atlasEnabled = atlasEnabled;
    // Both null and zero-length input become null, so each check below only has to test for null.
    this.sourceIndices =
        sourceIndices == null || sourceIndices.length == 0
            ? null
            : Arrays.copyOf(sourceIndices, sourceIndices.length);
    this.atlasIndices =
        atlasIndices == null || atlasIndices.length == 0
            ? null
            : Arrays.copyOf(atlasIndices, atlasIndices.length);
    this.sourceVertexCount = sourceVertexCount;
    this.sourceTriangleCount = sourceTriangleCount;
    // New entries start as just used, so a trim cannot count them as idle right away.
    this.lastUsedMillis = System.currentTimeMillis();
  }

  public Mesh getMesh() {
    return mesh;
  }

  public int getMeshSize() {
    return meshSize;
  }

  public boolean isTranslucent() {
    return translucent;
  }

  /**
   * Caps pendingBuilds. Example: 8 cores, desktop, non-Intel gives clamp(10, 4, 12) = 10 workers,
   * so clamp(9, 2, 6) = 6; 4 cores on mobile gives 2 workers and clamp(1, 2, 6) = 2.
   */
  private static int computeMaxPendingBuilds() {
    return clamp(availableWorkers() - 1, 2, 6);
  }

  private static int availableWorkers() {
    int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
    if (RenderSettings.isMobilePlatform()) {
      return clamp(cores - 2, 2, 4);
    }
    RenderSettings settings = RenderSettings.getInstance();
    boolean intel = settings != null && settings.hasIntelRenderer();
    // On an Intel renderer the result is clamp(cores, 2, 4), so 8 cores gives 4; otherwise it is
    // cores + 2 within 4..12.
    return clamp(cores + (intel ? 0 : 2), intel ? 2 : 4, intel ? 4 : 12);
  }

  private static int clamp(int value, int minimum, int maximum) {
    return Math.max(minimum, Math.min(maximum, value));
  }

  static CachedModelMesh getOrBuild(RenderModel model, IntSet wallTextures) {
    // Passing false means builds are scheduled even while a scene is loading.
    return getOrBuild(model, wallTextures, false);
  }

  /**
   * Returns the cached mesh for the model, or null while none is usable. Misses and source changes
   * are built asynchronously.
   */
  static CachedModelMesh getOrBuild(
      RenderModel model, IntSet wallTextures, boolean blockDuringLoading) {
    if (model == null) return null;

    long now = System.currentTimeMillis();
    long key = model.getCacheKey();
    CachedModelMesh entry = cache.get(key);
    // Changed counts mean stale geometry: the old mesh is disposed, its miss counter is reset, and
    // the call continues as a miss. EMPTY is exempt, so an EMPTY key stays empty until a clear or
    // trim removes it.
    if (entry != null && entry != EMPTY && !entry.matchesSource(model)) {
      cache.remove(key);
      missCounts.remove(key);
      if (entry.mesh != null) TextureAssetManager.disposeWorldMesh(entry.mesh);
      entry = null;
    }
    if (entry != null) {
      if (entry != EMPTY) {
        if (needsRebuild(entry, model, wallTextures)) {
          // A rebuild is scheduled only once per model; the old entry keeps being served in the
          // meantime.
          if (!pendingBuilds.containsKey(model)) {
            scheduleBuild(model, wallTextures, blockDuringLoading);
          }
          // An entry whose stored atlas layers no longer match the current atlas is withheld until
          // its replacement is installed.
          if (!entry.atlasMatches(model)) return null;
        }
        // Only served entries are touched, so withheld entries age toward eviction.
        entry.touch(now);
      }
      return entry == EMPTY ? null : entry;
    }

    // Misses are built on a worker, never on the calling thread.
    if (model.vertexCount > 0 && model.triangleCount > 0) {
      // Models with no vertices or no triangles are never scheduled and never become EMPTY from
      // this path.
      if (pendingBuilds.containsKey(model)) return null;
      scheduleBuild(model, wallTextures, blockDuringLoading);
      return null;
    }
    return null;
  }

  private boolean matchesSource(RenderModel model) {
    // Only the counts are compared, so a geometry change that keeps both counts keeps the cached
    // mesh.
    return model != null
        && sourceVertexCount == model.vertexCount
        && sourceTriangleCount == model.triangleCount;
  }

  private boolean atlasMatches(RenderModel model) {
    boolean currentAtlasEnabled = GraphicsOptions.atlasEnabled;
    int[] currentIndices = wallTextureIndices(model, currentAtlasEnabled);
    // Texture ids are read before the toggle check. An entry without stored indices never matches,
    // because the index comparison or the atlasIndices null check fails.
    if (atlasEnabled != currentAtlasEnabled) return false;
    if (!Arrays.equals(sourceIndices, currentIndices)
        || atlasIndices == null
        || atlasIndices.length != currentIndices.length) {
      return false;
    }
    TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
    for (int i = 0; i < currentIndices.length; i++) {
      int layer = atlasIndices[i];
      // Layer 0 entries are skipped. Example: stored [3, 0] against current layers [3, 5] still
      // matches.
      if (layer == 0) continue;
      int expectedLayer = atlas.layerOf(currentIndices[i]);
      if (layer != expectedLayer) return false;
    }
    return true;
  }

  /** Detects model vertices with blended alpha (values 1..253). */
  private static boolean hasBlendedAlpha(RenderModel model) {
    // Alpha is read per triangle from triAlpha, and a null array counts as opaque. Example: a
    // value of 128 returns true; an array holding only 0 and 255 returns false.
    if (model == null) return false;
    int alphaCount = model.triAlpha == null ? 0 : model.triAlpha.length;
    for (int i = 0; i < alphaCount; i++) {
      int alpha = model.triAlpha[i];
      if (alpha > 0 && alpha < 254) return true;
    }
    return false;
  }

  private static boolean scheduleBuild(
      RenderModel model, IntSet wallTextures, boolean blockDuringLoading) {
    // Returns true only when a job was submitted. Each refusal leaves pendingBuilds untouched, so
    // a later getOrBuild call tries again.
    if (wallTextures == null) return false;
    if (TextureAssetManager.isForceFullEvictionPending()) {
      statSceneSkip++;
      return false;
    }
    if (blockDuringLoading && isLoadingScene()) {
      statSceneSkip++;
      return false;
    }
    // The cap is maxPendingBuilds, computed once at class initialization.
    if (pendingBuilds.size() >= maxPendingBuilds) {
      statFull++;
      return false;
    }
    // Snapshot the atlas generation with the build so a later atlas change marks the build stale.
    final boolean useAtlas = GraphicsOptions.atlasEnabled;
    final TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
    final long atlasVersion = atlas.getGeneration();
    // Read wall-texture indices on the calling thread before scheduling the worker.
    final int[] sourceIndices = wallTextureIndices(model, useAtlas);
    if (wallTextures != null) {
      // Adds the ids to the caller's set so the caller can track which wall textures this model
      // needs.
      for (int id : sourceIndices) wallTextures.add(id);
    }
    if (sourceIndices != null && sourceIndices.length > 0) {
      TextureAssetManager.isWallFirstLayersLoaded(sourceIndices);
    }
    // Null when there are no source indices or no atlas.
    final int[] atlasIndices = mapToAtlas(sourceIndices, atlas);
    final long handle = TextureAssetManager.modelLoaderPool.modelKey(model);
    // A refused reservation is counted the same way as a full queue.
    if (!TextureAssetManager.modelLoaderPool.reserve(handle)) {
      statFull++;
      return false;
    }
    final BuildKey buildKey = new BuildKey(handle, useAtlas, atlasVersion);
    // Recorded before submitting so the callbacks can find this BuildKey.
    pendingBuilds.put(model, buildKey);
    try {
      TextureAssetManager.modelLoaderPool.submit(
          handle,
          new TextureAssetManager.ModelLoaderPool.Job<BuildResult>(model, model.getCacheKey(), "MODEL") {
            @Override
            protected BuildResult build() {
              // If the atlas revision changes while vertices are built, the result is dropped as
              // null and applyBuilt counts it as failed. The generation is checked again at
              // install.
              int revision = atlas.getRevision();
              BuildResult result = buildMeshData(model, sourceIndices, atlasIndices, useAtlas);
              return revision == atlas.getRevision() ? result : null;
            }

            @Override
            protected boolean install(BuildResult result) {
              return applyBuilt(model, buildKey, result);
            }

            @Override
            protected void onDiscard(
                TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable error) {
              onFailed(model, buildKey, reason, error);
            }
          });
      statQueued++;
      return true;
    } catch (RejectedExecutionException e) {
      // Removes the entry only if it is still this build's BuildKey.
      if (pendingBuilds.get(model) == buildKey) pendingBuilds.remove(model);
      return false;
    }
  }

  /** Texture ids the model's faces use, read through the atlas; none when the atlas is off. */
  private static int[] wallTextureIndices(RenderModel model, boolean useAtlas) {
    // With the atlas off this is an empty array, not null; stored indices normalize empty to null
    // instead.
    return useAtlas ? TerrainGeometry.getUsedMaterialIndices(model, true) : new int[0];
  }

  private static boolean isLoadingScene() {
    SceneBuilderJob sceneBuilder = Client.sceneJob;
    // A scene job that exists and has not finished counts as loading.
    return sceneBuilder != null && !sceneBuilder.isFinished();
  }

  private static BuildResult buildMeshData(
      RenderModel model, int[] sourceIndices, int[] atlasIndices, boolean useAtlas) {
    long startedAt = System.nanoTime();
    int vertexCount = model == null ? 0 : model.vertexCount;
    int triangleCount = model == null ? 0 : model.triangleCount;
    TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
    // Reserves 3 vertices per triangle at 15 floats each, with a minimum of 64 vertices. Example:
    // 100 triangles reserve 300 × 15 = 4500 floats.
    FloatArray vertices = new FloatArray(Math.max(64, triangleCount * 3) * 15);
    boolean threw = false;
    try {
      // Any Throwable yields an empty result with threw set, which applyBuilt retries instead of
      // marking EMPTY.
      TerrainGeometry.appendTexturedFaces(vertices, model, 0, 0, 0, 0, 0, 0, useAtlas ? atlas : null, false, null);
    } catch (Throwable t) {
      threw = true;
    }
    // Vertex count at 15 floats per vertex; a build that threw has none.
    int meshSize = threw ? 0 : vertices.size / 15;
    float[] builtVertices = null;
    if (meshSize > 0) {
      // Copies exactly size floats, leaving out the FloatArray's spare capacity.
      builtVertices = new float[vertices.size];
      System.arraycopy(vertices.items, 0, builtVertices, 0, vertices.size);
    }
    return new BuildResult(
        builtVertices,
        meshSize,
        hasBlendedAlpha(model),
        threw,
        System.nanoTime() - startedAt,
        vertexCount,
        triangleCount,
        sourceIndices,
        atlasIndices);
  }

  /**
   * Returns true when the atlas flag differs, the texture ids differ, or their mapped layers
   * differ. Unlike atlasMatches, layers of 0 are compared too.
   */
  private static boolean needsRebuild(CachedModelMesh entry, RenderModel model, IntSet wallTextures) {
    if (entry == null || model == null) return false;

    boolean atlasEnabled = GraphicsOptions.atlasEnabled;
    // As a side effect, adds the model's used texture ids to the caller's set while the atlas is
    // on.
    if (atlasEnabled && wallTextures != null) TerrainGeometry.addUsedIndices(model, wallTextures);
    int[] currentIndices = wallTextureIndices(model, atlasEnabled);
    if (entry.atlasEnabled != atlasEnabled) return true;
    if (currentIndices != null && currentIndices.length != 0) {
      return entry.sourceIndices == null
          || !Arrays.equals(entry.sourceIndices, currentIndices)
          || !Arrays.equals(entry.atlasIndices, mapToAtlas(currentIndices, TextureAssetManager.getWallFirstAtlas()));
    }
    // With no current indices, a rebuild is needed only if the entry was built with some.
    return entry.sourceIndices != null && entry.sourceIndices.length > 0;
  }

  private static int[] mapToAtlas(int[] indices, TerrainAtlas atlas) {
    // Returns null for null or empty input or a missing atlas, matching the null that the stored
    // fields hold.
    if (indices == null || indices.length == 0 || atlas == null) return null;
    int[] mapped = new int[indices.length];
    for (int i = 0; i < indices.length; i++) mapped[i] = atlas.layerOf(indices[i]);
    return mapped;
  }

  private static boolean applyBuilt(RenderModel model, BuildKey buildKey, BuildResult result) {
    // A build that was superseded or removed by clearCache is ignored here without touching any
    // statistics.
    if (pendingBuilds.get(model) != buildKey) return false;
    // Removed before validation, so a rejected result lets getOrBuild schedule a fresh build.
    pendingBuilds.remove(model);
    long uploadStartedAt = System.nanoTime();
    if (result == null
        || buildKey.useAtlas != GraphicsOptions.atlasEnabled
        || buildKey.atlasVersion != TextureAssetManager.getWallFirstAtlas().getGeneration()) {
      // Discard builds that are missing or were made against a different atlas state.
      statFailed++;
      return false;
    }
    int[] currentIndices = wallTextureIndices(model, GraphicsOptions.atlasEnabled);
    // A null result is compared as an empty array, which equals the current indices when the atlas
    // is off; two empty mappings both come out of mapToAtlas as null.
    int[] resultSource = result.sourceIndices == null ? new int[0] : result.sourceIndices;
    if (!Arrays.equals(resultSource, currentIndices)
        || !Arrays.equals(result.atlasIndices, mapToAtlas(currentIndices, TextureAssetManager.getWallFirstAtlas()))) {
      statFailed++;
      return false;
    }

    buildNanos += result.buildNanos;
    long key = model.getCacheKey();
    if (result.meshSize > 0 && result.vertices != null) {
      missCounts.remove(key);
      // The vertex array is uploaded here, on whatever thread the pool runs install on.
      Mesh built = TextureAssetManager.createWorldMesh(result.meshSize);
      built.setVertices(result.vertices, 0, result.vertices.length);
      built.setAutoBind(false);
      CachedModelMesh next =
          new CachedModelMesh(
              built,
              result.meshSize,
              result.translucent,
              result.sourceIndices,
              result.atlasIndices,
              result.vertexCount,
              result.triangleCount,
              buildKey.useAtlas);
      next.touch(System.currentTimeMillis());
      // Replaces the previous entry and disposes its mesh, unless it was EMPTY or the same mesh.
      CachedModelMesh old = cache.put(key, next);
      if (old != null && old != EMPTY && old.mesh != null && old.mesh != built) {
        TextureAssetManager.disposeWorldMesh(old.mesh);
      }
      statInstalled++;
      uploadNanos += System.nanoTime() - uploadStartedAt;
      logStats();
      return true;
    }

    // Counts empty outcomes per cache key.
    int tries = missCounts.get(key, 0) + 1;
    boolean validSource = result.vertexCount > 0 && result.triangleCount > 0;
    // Example: a model with geometry that builds empty reaches tries 16, logs once, and stays
    // capped at 16 (later tries compute 17), so it keeps retrying and never becomes EMPTY.
    if (validSource || result.threw) {
      // Valid source geometry or a tessellator exception is retried rather than marked empty.
      missCounts.put(key, Math.min(tries, MAX_EMPTY_TRIES));
      statEmpty++;
      if (tries == MAX_EMPTY_TRIES) {
        System.out.println(
            "[CachedModelMesh] retrying valid source after "
                + MAX_EMPTY_TRIES
                + " empty async tries: verts="
                + result.vertexCount
                + " tris="
                + result.triangleCount
                + " threw="
                + result.threw);
      }
      return false;
    }

    // Without source geometry, tries 1 to 15 just count up; the 16th empty result installs EMPTY.
    if (tries < MAX_EMPTY_TRIES) {
      missCounts.put(key, tries);
      statEmpty++;
      return false;
    }
    missCounts.remove(key);
    cache.put(key, EMPTY);
    statEmpty++;
    System.out.println(
        "[CachedModelMesh] EMPTY after "
            + MAX_EMPTY_TRIES
            + " async tries: verts="
            + result.vertexCount
            + " tris="
            + result.triangleCount
            + " threw="
            + result.threw);
    return false;
  }

  private static void onFailed(
      RenderModel model,
      BuildKey buildKey,
      TextureAssetManager.ModelLoaderPool.DiscardReason reason,
      Throwable error) {
    // Ignores discards for builds that were already superseded or cleared.
    if (pendingBuilds.get(model) != buildKey) return;
    pendingBuilds.remove(model);
    // Cancellations, such as those from clearCache, are not counted as failures.
    if (reason != TextureAssetManager.ModelLoaderPool.DiscardReason.CANCELED) {
      statFailed++;
      if (error != null) System.err.println("[CachedModelMesh] pooled " + reason + ": " + error);
    }
    logStats();
  }

  private static int statQueued;
  private static int statInstalled;
  private static int statEmpty;
  private static int statFailed;
  private static int statFull;
  private static int statCadenceSkip;
  private static int statSceneSkip;

  /** Build time measured on the worker and upload time measured on install. */
  private static long buildNanos;
  private static long uploadNanos;

  private static long lastStatsLogMillis;

  private static void logStats() {
    // With TRACE off and no empty or failed builds, the counters are dropped unlogged.
    boolean diagnosticEvent = statEmpty != 0 || statFailed != 0;
    if (!TRACE && !diagnosticEvent) {
      resetStats();
      return;
    }
    long now = System.currentTimeMillis();
    // At most one line per second; until then the counters keep accumulating.
    if (now - lastStatsLogMillis < 1000L) return;
    if (statQueued == 0
        && statInstalled == 0
        && statEmpty == 0
        && statFailed == 0
        && statFull == 0
        && statCadenceSkip == 0
        && statSceneSkip == 0) return;
    lastStatsLogMillis = now;
    System.out.println(
        "[CachedModelMesh] async queued="
            + statQueued
            + " installed="
            + statInstalled
            + " empty="
            + statEmpty
            + " failed="
            + statFailed
            + " full="
            + statFull
            + " androidCadenceSkip="
            + statCadenceSkip
            + " sceneLoadSkip="
            + statSceneSkip
            + " pending="
            + pendingBuilds.size()
            + " buildMs="
            + String.format(Locale.US, "%.1f", buildNanos / 1_000_000.0)
            + " uploadMs="
            + String.format(Locale.US, "%.1f", uploadNanos / 1_000_000.0));
    resetStats();
  }

  private static void resetStats() {
    statQueued = 0;
    statInstalled = 0;
    statEmpty = 0;
    statFailed = 0;
    statFull = 0;
    statCadenceSkip = 0;
    statSceneSkip = 0;
    buildNanos = 0;
    uploadNanos = 0;
  }

  private void touch(long now) {
    this.lastUsedMillis = now;
  }

  static void requestClear() {
    requestRelease("manual");
  }

  /**
   * Records the reason for processPending, then has StaticAreaMesh clear when a forced full
   * eviction is pending or rebuild otherwise. This cache itself is cleared later, in
   * processPending.
   */
  static void requestRelease(String reason) {
    setPendingReason(reason);
    if (TextureAssetManager.isForceFullEvictionPending()) {
      StaticAreaMesh.requestClearWithReason(pendingReason);
    } else {
      StaticAreaMesh.rebuildAll(pendingReason);
    }
  }

  static void setPendingReason(String reason) {
    // A null or empty reason is recorded as "unknown".
    pendingReason = reason != null && !reason.isEmpty() ? reason : "unknown";
    pendingClear = true;
  }

  static void processPending() {
    // A pending clear uses up the whole call; logging and trimming resume on the next call.
    if (pendingClear) {
      String reason = pendingReason;
      // The flag is reset before clearing, so a request that arrives during clearCache is handled
      // on the next call.
      pendingClear = false;
      pendingReason = null;
      clearCache(reason);
      return;
    }
    logStats();
    trimCache(false);
  }

  static void clearAll() {
    clearCache("manual");
  }

  private static void clearCache(String reason) {
    int disposed = 0;
    int empty = 0;
    int pending = pendingBuilds.size();
    ArrayList<BuildKey> cancelled = new ArrayList<>(pendingBuilds.values());
    // Clearing pendingBuilds first means any in-flight install or discard finds no matching
    // BuildKey and does nothing.
    pendingBuilds.clear();
    for (BuildKey buildKey : cancelled) {
      if (buildKey != null) TextureAssetManager.modelLoaderPool.cancel(buildKey.handle);
    }
    for (CachedModelMesh entry : cache.values()) {
      if (entry == EMPTY) {
        empty++;
        continue;
      }
      if (entry != null && entry.mesh != null) {
        TextureAssetManager.disposeWorldMesh(entry.mesh);
        disposed++;
      }
    }
    int misses = missCounts.size;
    cache.clear();
    missCounts.clear();
    // Delays the next unforced trim by 5000 ms.
    lastTrimMillis = System.currentTimeMillis();

    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    // Free heap is max minus used, floored at 0; ">> 20" converts bytes to MiB.
    long available = Math.max(0L, runtime.maxMemory() - used);
    System.out.println(
        "[CachedModelMesh] clear reason="
            + reason
            + " meshes="
            + disposed
            + " empty="
            + empty
            + " miss="
            + misses
            + " pending="
            + pending
            + " freeMb="
            + (available >> 20)
            + " usedMb="
            + (used >> 20)
            + " maxMb="
            + (runtime.maxMemory() >> 20));
  }

  private static void trimCache(boolean force) {
    // The first pass removes null values, EMPTY markers under force or pressure, and meshes idle
    // past the policy timeout. Only mesh removals count toward policy.limit.
    if (cache.isEmpty()) return;
    long now = System.currentTimeMillis();
    if (!force && now - lastTrimMillis < 5000L) return;
    lastTrimMillis = now;

    Runtime runtime = Runtime.getRuntime();
    long used = runtime.totalMemory() - runtime.freeMemory();
    CacheTuning.CachePolicy policy =
        CacheTuning.policyFor(cache.size, TRIM_THRESHOLD, runtime.maxMemory(), used, force);
    int maxEvictions = policy.limit;
    int evicted = 0;
    int evictedEmpty = 0;

    for (LongMap.Entries<CachedModelMesh> entries = cache.entries();
        entries.hasNext() && evicted < maxEvictions; ) {
      LongMap.Entry<CachedModelMesh> next = entries.next();
      long key = next.key;
      CachedModelMesh entry = next.value;
      if (entry == null) {
        entries.remove();
        missCounts.remove(key);
        continue;
      }
      if (entry == EMPTY) {
        // Empty markers are only dropped when forced or when the policy reports pressure.
        if (!force && !policy.overCapacity && !policy.lowHeap) continue;
        entries.remove();
        missCounts.remove(key);
        evictedEmpty++;
        continue;
      }

      boolean idle = now - entry.lastUsedMillis > policy.timeoutMs;
      // Without force, only idle entries are evicted.
      if (!force && !idle) continue;
      if (entry.mesh != null) TextureAssetManager.disposeWorldMesh(entry.mesh);
      entries.remove();
      missCounts.remove(key);
      evicted++;
    }

    // Leftover budget goes to CacheTuning, which decides how many of the oldest entries idle over
    // 1000 ms to evict.
    int remainingBudget = Math.max(0, maxEvictions - evicted);
    int pressureBudget =
        CacheTuning.evictionCount(cache.size, TRIM_THRESHOLD, remainingBudget, policy);
    evicted += evictOldest(now, 1000L, pressureBudget);

    // The policy decides when the next trim may run.
    lastTrimMillis =
        CacheTuning.adjustTimestamp(
            now, evicted, maxEvictions, cache.size > TRIM_THRESHOLD || policy.lowHeap);

    // Eviction logging is limited to one line per 5000 ms.
    if ((evicted > 0 || evictedEmpty > 0) && now - lastEvictLogMillis >= 5000L) {
      lastEvictLogMillis = now;
      System.out.println(
          "[CachedModelMesh] evict meshes="
              + evicted
              + " empty="
              + evictedEmpty
              + " remaining="
              + cache.size
              + " force="
              + force
              + " freeMb="
              + (policy.freeHeapBytes >> 20)
              + " usedMb="
              + (used >> 20)
              + " maxMb="
              + (runtime.maxMemory() >> 20)
              + " overTarget="
              + policy.overCapacity
              + " memoryPressure="
              + policy.lowHeap);
    }
  }

  /**
   * Each round scans the whole cache for the least recently used mesh entry idle longer than
   * timeout, skipping EMPTY, and stops early when none qualifies. It returns the number removed.
   */
  private static int evictOldest(long now, long timeout, int maxEvictions) {
    int evicted = 0;
    for (; evicted < maxEvictions; evicted++) {
      long oldestKey = 0L;
      CachedModelMesh oldest = null;
      for (LongMap.Entry<CachedModelMesh> next : cache.entries()) {
        CachedModelMesh entry = next.value;
        if (entry == null || entry == EMPTY) continue;
        if (now - entry.lastUsedMillis > timeout
            && (oldest == null || entry.lastUsedMillis < oldest.lastUsedMillis)) {
          oldestKey = next.key;
          oldest = entry;
        }
      }
      if (oldest == null) break;

      cache.remove(oldestKey);
      missCounts.remove(oldestKey);
      if (oldest.mesh != null) TextureAssetManager.disposeWorldMesh(oldest.mesh);
    }
    return evicted;
  }

  static int getCacheSize() {
    return cache.size;
  }

  static int getTrackedCount() {
    // Includes keys whose miss counter sits at the MAX_EMPTY_TRIES cap.
    return missCounts.size + pendingBuilds.size();
  }

  static int getPendingCount() {
    return pendingBuilds.size();
  }

  // Pending builds keyed by model identity.
  private static final int maxPendingBuilds = computeMaxPendingBuilds();
  /**
   * Identity keys mean two distinct model objects with the same cache key are tracked separately,
   * and the last one installed wins the cache slot.
   */
  private static final IdentityHashMap<RenderModel, BuildKey> pendingBuilds = new IdentityHashMap<>();
  /**
   * Empty-build counts per cache key; removed on success, clear or eviction.
   */
  private static final LongMap<Integer> missCounts = new LongMap<>();
  private static final int MAX_EMPTY_TRIES = 16;

  /**
   * Compared by reference as a token for one scheduled build, together with the pool handle and
   * the atlas state captured when it was scheduled.
   */
  private static final class BuildKey {
    final long handle;
    final boolean useAtlas;
    final long atlasVersion;

    BuildKey(long handle, boolean useAtlas, long atlasVersion) {
      this.handle = handle;
      this.useAtlas = useAtlas;
      this.atlasVersion = atlasVersion;
    }
  }

  /**
   * Carries worker output to applyBuilt; vertices is already trimmed to exact length and empty
   * index arrays are stored as null.
   */
  private static final class BuildResult {
    final float[] vertices;
    final int meshSize;
    final boolean translucent;
    final boolean threw;
    final long buildNanos;
    final int vertexCount;
    final int triangleCount;
    final int[] sourceIndices;
    final int[] atlasIndices;

    BuildResult(
        float[] vertices,
        int meshSize,
        boolean translucent,
        boolean threw,
        long buildNanos,
        int vertexCount,
        int triangleCount,
        int[] sourceIndices,
        int[] atlasIndices) {
      this.vertices = vertices;
      this.meshSize = meshSize;
      this.translucent = translucent;
      this.threw = threw;
      this.buildNanos = buildNanos;
      this.vertexCount = vertexCount;
      this.triangleCount = triangleCount;
      this.sourceIndices =
          sourceIndices == null || sourceIndices.length == 0
              ? null
              : Arrays.copyOf(sourceIndices, sourceIndices.length);
      this.atlasIndices =
          atlasIndices == null || atlasIndices.length == 0
              ? null
              : Arrays.copyOf(atlasIndices, atlasIndices.length);
    }
  }
}
