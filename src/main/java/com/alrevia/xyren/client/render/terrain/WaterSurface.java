/*
 * Builds and holds the triangle mesh for one water area on one plane, whose tiles are indexed 0 to
 * 15 on each axis, from tile cells plus per-tile heights, flags, colours, weights and clipping
 * triangles. setSources, updateAtlas/setAtlasStage and updateDetail change the inputs and bump a
 * version counter. startAsyncBuild snapshots those inputs and runs the tessellation on the loader
 * pool, and applyBuild uploads the result only while the pending and current versions still match
 * the one submitted. detachMesh, installMesh and renderPrevious let a caller move meshes and keep
 * the previous one drawable until a replacement is current.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class WaterSurface {
   private static final int SCALE = 128;
   /**
    * Floats per vertex: position 3, colour and alpha 4, normal 3, texture u, v and atlas stage 3,
    * then shore and a marker that is 0 for tile-grid vertices and 1 for the fixed strip.
    */
   private static final int VERTEX_STRIDE = 15;
   // Profile of the fixed strip: per band, the offset along z and the matching height.
   private static final int[] BAND_OFFSETS = new int[]{-16, 0, 2, 4, 6, 8, 56, 112, 153, 191, 249, 252, 254, 256, 258, 260, 262, 264, 266};
   /**
    * Must stay the same length as BAND_OFFSETS; addVertex indexes both arrays with the same band,
    * and the strip has one band fewer than there are entries.
    */
   private static final float[] BAND_DEPTHS = new float[]{-486.5F, -486.5F, -481.5F, -477.5F, -473.5F, -470.5F, -383.0F, -294.0F, -204.0F, -120.0F, 10.0F, 16.0F, 20.0F, 23.0F, 26.0F, 30.0F, 33.0F, 36.0F, 41.0F};
   /**
    * Source of a distinct id per surface, turned into assetKey so pool submissions and cancels
    * address only this surface.
    */
   private static final AtomicLong NEXT_ID = new AtomicLong();
   /**
    * Shared by every surface; counts successful uploads until takeRebuildCount reads and resets
    * it.
    */
   private static final AtomicInteger rebuildCount = new AtomicInteger();
   public final int plane;
   // Fixed world origin of this surface's area.
   public final int originX;
   public final int originY;
   // Position relative to the current base: originX - walkOriginX and originY - walkOriginY.
   public int offsetX;
   public int offsetY;
   public final int atlasLayer;
   public final int defaultColor;
   public final HeightSampler.WaterType settings;
   /**
    * Build inputs, replaced together by setSources; the maps are keyed by
    * HeightSampler.packTileKey(plane, worldX, worldZ).
    */
   private HeightSampler.TileCell[] sources;
   private Map<Long, int[]> cellData;
   private Map<Long, Integer> cellFlags;
   private Map<Long, Integer> cellTypes;
   private Map<Long, Integer> cellWeights;
   /**
    * Each array holds groups of six floats, three cell-local (u, v) points per clipping triangle,
    * read by addClippedTriangle.
    */
   private Map<Long, float[]> cellSlopes;
   /**
    * Sub-quads per tile side, 1, 2 or 4, chosen by updateDetail.
    */
   private int detailLevel;
   private final long assetKey;
   private Mesh mesh;
   private int vertexCount;
   /**
    * Incremented on every input change; builtVersion is the version the held mesh was made from,
    * pendingVersion the one in flight, and Long.MIN_VALUE means none.
    */
   private long version;
   private long builtVersion = Long.MIN_VALUE;
   private long pendingVersion = Long.MIN_VALUE;
   private boolean pending;
   /**
    * averageHeight from the last build (the mean of the sources' delay values); NaN while no mesh
    * is held.
    */
   private float meanHeight;
   private float meanSurface;
   // Keep the previous mesh visible until the replacement mesh is uploaded.
   private int oldVertexCount;
   private float oldMeanHeight;
   private float oldMeanSurface;
   /**
    * Atlas stage from updateAtlas; 0 means the atlas layer is not ready, and startAsyncBuild
    * refuses to build then.
    */
   private int atlasStage;
   private int builtStage;
   /**
    * Opacity target from computeOpacityTarget; it is written into every vertex as the alpha
    * channel.
    */
   private int detailKey;
   private int builtDetailKey;
   /**
    * Fades upward from 0.25 in advanceOpacity, capped at 1.
    */
   private float opacity;
   private int lastOpacityKey;
   /**
    * Up to 16 flow points of 4 floats, cached for the last cell origin in lastCellX and lastCellY.
    */
   private final float[] shaderPoints;
   private int shaderPointCount;
   private int lastCellX;
   private int lastCellY;
   final LightUniforms scratch;
   final ArrayList<LightSource> layers;
   int lastBuildKey;
   boolean hasCachedMesh;

   /**
    * NaN means and MIN_VALUE keys mark "nothing built yet"; offsetX and offsetY equal the origin
    * until setOffset rebases them.
    */
   public WaterSurface(int plane, int originX, int originY, int atlasLayer, int defaultColor, HeightSampler.WaterType settings) {
      this.sources = new HeightSampler.TileCell[0];
      this.cellData = Collections.emptyMap();
      this.cellFlags = Collections.emptyMap();
      this.cellTypes = Collections.emptyMap();
      this.cellWeights = Collections.emptyMap();
      this.cellSlopes = Collections.emptyMap();
      this.detailLevel = 1;
      this.meanHeight = Float.NaN;
      this.meanSurface = Float.NaN;
      this.oldMeanHeight = Float.NaN;
      this.oldMeanSurface = Float.NaN;
      this.detailKey = Integer.MIN_VALUE;
      this.builtDetailKey = Integer.MIN_VALUE;
      this.opacity = 0.25F;
      this.lastOpacityKey = Integer.MIN_VALUE;
      this.shaderPoints = new float[64];
      this.lastCellX = Integer.MIN_VALUE;
      this.lastCellY = Integer.MIN_VALUE;
      this.scratch = new LightUniforms();
      this.layers = new ArrayList<>(16);
      this.lastBuildKey = Integer.MIN_VALUE;
      this.plane = plane;
      this.originX = originX;
      this.originY = originY;
      this.offsetX = originX;
      this.offsetY = originY;
      this.atlasLayer = atlasLayer;
      this.defaultColor = defaultColor;
      this.settings = settings;
      this.assetKey = TextureAssetManager.modelLoaderPool.waterKey(NEXT_ID.incrementAndGet());
   }

   /**
    * Rebases the area on the walk origin, for example origin 3200 with walk origin 3136 gives an
    * offset of 64 tiles.
    */
   void setOffset(int walkOriginX, int walkOriginY) {
      this.offsetX = this.originX - walkOriginX;
      this.offsetY = this.originY - walkOriginY;
   }

   /**
    * Compares the new inputs with the held ones by content and bumps the version only on a real
    * change, so repeated identical updates never start a rebuild; a different iteration order of
    * the set counts as a change because the arrays are compared in order.
    */
   void setSources(Set<HeightSampler.TileCell> tilesInArea, Map<Long, int[]> cellData, Map<Long, Integer> cellFlags, Map<Long, Integer> cellTypes, Map<Long, Integer> cellWeights, Map<Long, float[]> cellSlopes) {
      HeightSampler.TileCell[] copy = tilesInArea.toArray(new HeightSampler.TileCell[tilesInArea.size()]);
      if (Arrays.equals(this.sources, copy) && sameCellData(this.cellData, cellData)
            && this.cellFlags.equals(cellFlags) && this.cellTypes.equals(cellTypes)
            && this.cellWeights.equals(cellWeights) && sameSlopes(this.cellSlopes, cellSlopes)) {
         // Content matches, so only the map reference is swapped and the built mesh stays valid.
         this.cellData = cellData;
      } else {
         this.sources = copy;
         this.cellData = cellData;
         this.cellFlags = cellFlags;
         this.cellTypes = cellTypes;
         this.cellWeights = cellWeights;
         this.cellSlopes = cellSlopes;
         this.bumpVersion();
      }
   }

   /**
    * Compares values by content, since float[] equality on its own is identity.
    */
   private static boolean sameSlopes(Map<Long, float[]> a, Map<Long, float[]> b) {
      if (a == b)
         return true;
      if (a.size() != b.size())
         return false;
      for (Map.Entry<Long, float[]> e : a.entrySet())
         if (!Arrays.equals(e.getValue(), b.get(e.getKey())))
            return false;
      return true;
   }

   private static boolean sameCellData(Map<Long, int[]> a, Map<Long, int[]> b) {
      if (a == b)
         return true;
      if (a == null || b == null || a.size() != b.size())
         return false;
      for (Map.Entry<Long, int[]> e : a.entrySet())
         if (!Arrays.equals(e.getValue(), b.get(e.getKey())))
            return false;
      return true;
   }

   public int getSourceCount() {
      return this.sources.length;
   }

   // Snapshots the inputs and builds the mesh on the loader pool; the result is applied only if the version still matches.
   boolean startAsyncBuild() {
      // Nothing is submitted while the client is suspended, when the mesh already matches version,
      // stage and detail, while a build is in flight, when there are no tiles, or before the atlas
      // stage is ready.
      if (Client.paused || this.isUpToDate() || this.pending || this.sources.length == 0 || this.atlasStage <= 0)
         return false;
      // The worker reads these captured references; setSources and dispose replace fields instead
      // of mutating them, so later updates leave the snapshot unchanged.
      final HeightSampler.TileCell[] sourcesSnapshot = this.sources.clone();
      final Map<Long, int[]> cellDataSnapshot = this.cellData;
      final Map<Long, Integer> cellFlagsSnapshot = this.cellFlags;
      final Map<Long, Integer> cellTypesSnapshot = this.cellTypes;
      final Map<Long, Integer> cellWeightsSnapshot = this.cellWeights;
      final Map<Long, float[]> cellSlopesSnapshot = this.cellSlopes;
      final int detailLevelSnapshot = this.detailLevel;
      // Checked before pending is set, so a refused slot leaves the state untouched and a later
      // call retries.
      if (!TextureAssetManager.modelLoaderPool.reserve(assetKey))
         return false;
      final long key = this.version;
      final int stage = this.atlasStage;
      final int detail = this.detailKey;
      // Set before submit so the accept and discard callbacks can match the key; if submit throws,
      // onBuildDiscarded clears it again before the error is rethrown.
      this.pending = true;
      this.pendingVersion = key;
      try {
         TextureAssetManager.modelLoaderPool.submit(assetKey,
               new TextureAssetManager.ModelLoaderPool.Job<MeshData>(this, key, "WATER_AREA") {
                  protected MeshData build() {
                     return buildMeshDataWith(cellDataSnapshot, sourcesSnapshot, key, stage, detail, cellFlagsSnapshot,
                           cellTypesSnapshot, detailLevelSnapshot, cellWeightsSnapshot, cellSlopesSnapshot);
                  }

                  protected boolean install(MeshData result) {
                     return applyBuild(key, result);
                  }

                  // Reported size in bytes, for example 600 vertices give 600 * 15 floats * 4
                  // bytes = 36000.
                  protected long estimateUploadBytes(MeshData result) {
                     return result == null ? 0L : (long) result.vertices.length * Float.BYTES;
                  }

                  @Override
                  protected void onDiscard(TextureAssetManager.ModelLoaderPool.DiscardReason reason,
                        Throwable error) {
                     onBuildDiscarded(key, reason, error);
                  }
               });
         return true;
      } catch (RuntimeException error) {
         onBuildDiscarded(key, TextureAssetManager.ModelLoaderPool.DiscardReason.SUBMISSION_REJECTED, error);
         throw error;
      }
   }

   /**
    * Accepts a finished build; callbacks for a key other than the pending one are ignored without
    * touching state.
    */
   private boolean applyBuild(long key, MeshData result) {
      if (!this.pending || this.pendingVersion != key)
         return false;
      this.pending = false;
      this.pendingVersion = Long.MIN_VALUE;
      // A null result (interrupted build) or one made for an outdated version is dropped;
      // builtVersion then still differs from version, so the next startAsyncBuild tries again.
      if (result == null || result.key != key || key != this.version)
         return false;
      // An empty result still records the built version, stage and detail, so the same empty input
      // does not trigger endless rebuilds.
      if (result.vertexTotal == 0) {
         if (this.mesh != null) {
            TextureAssetManager.disposeWorldMesh(this.mesh);
            this.mesh = null;
         }
         this.vertexCount = 0;
         this.builtVersion = key;
         // MeshData.originX carries the atlas stage and originY the opacity target, as its
         // constructor stores them.
         this.builtStage = result.originX;
         this.builtDetailKey = result.originY;
         rebuildCount.incrementAndGet();
         return true;
      }
      // The mesh is only replaced when it is too small; a build of 900 vertices after one of 1200
      // reuses the 1200-vertex mesh and draws only 900.
      if (this.mesh == null || this.mesh.getMaxVertices() < result.vertexTotal) {
         if (this.mesh != null) {
            TextureAssetManager.disposeWorldMesh(this.mesh);
         }
         this.mesh = TextureAssetManager.createWorldMesh(result.vertexTotal);
      }
      this.mesh.setVertices(result.vertices, 0, result.vertices.length);
      this.vertexCount = result.vertexTotal;
      this.meanHeight = result.averageHeight;
      this.meanSurface = result.meanSurface;
      this.builtVersion = key;
      this.builtStage = result.originX;
      this.builtDetailKey = result.originY;
      rebuildCount.incrementAndGet();
      return true;
   }

   /**
    * Clears the pending state for the matching key only; cancellations are silent, every other
    * reason is logged.
    */
   private void onBuildDiscarded(long key, TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable error) {
      if (!this.pending || this.pendingVersion != key)
         return;
      this.pending = false;
      this.pendingVersion = Long.MIN_VALUE;
      if (reason != TextureAssetManager.ModelLoaderPool.DiscardReason.CANCELED) {
         System.err.println("[WaterSurfaceAsync] pooled " + reason + (error == null ? "" : ": " + error));
      }
   }

   static int takeRebuildCount() {
      return rebuildCount.getAndSet(0);
   }

   /**
    * Same build as buildMeshDataWith, but reading the surface's current maps and detail level
    * instead of snapshots.
    */
   private MeshData buildMeshData(Map<Long, int[]> cellData, HeightSampler.TileCell[] sourcesSnapshot, long key,
         int stage, int detail) {
      return buildMeshDataWith(cellData, sourcesSnapshot, key, stage, detail,
            this.cellFlags, this.cellTypes, this.detailLevel, this.cellWeights, this.cellSlopes);
   }

   // Stops early and returns null if the worker thread is interrupted.
   private MeshData buildMeshDataWith(Map<Long, int[]> cellData, HeightSampler.TileCell[] sourcesSnapshot,
         long key, int stage, int detail, Map<Long, Integer> cellFlags, Map<Long, Integer> cellTypes,
         int detailLevel, Map<Long, Integer> cellWeights, Map<Long, float[]> cellSlopes) {
      // No tiles yields an empty result with NaN height.
      if (sourcesSnapshot.length == 0)
         return new MeshData(key, stage, detail, new float[0], 0, Float.NaN);
      float delay = 0.0F;
      for (int i = 0; i < sourcesSnapshot.length; i++)
         delay += (float) sourcesSnapshot[i].delay;
      // Initial capacity for one quad (6 vertices of 15 floats) per tile; it grows when detail or
      // clipping adds more.
      FloatArray vertices = new FloatArray(sourcesSnapshot.length * 6 * VERTEX_STRIDE);
      // Skips tiles with the same local position; the key is x * 16 + z, so (3, 5) gives 53.
      Set<Integer> emitted = new HashSet<>();
      for (int i = 0; i < sourcesSnapshot.length; i++) {
         if (Thread.currentThread().isInterrupted())
            return null;
         HeightSampler.TileCell tile = sourcesSnapshot[i];
         if (emitted.add(tile.x * 16 + tile.z)) {
            // Other planes and non-surface types always emit their tiles; ground-level water
            // surfaces emit a tile unless its flag is 0, and a missing flag defaults to 8, which
            // emits.
            if (this.plane != 0 || !this.settings.isWaterSurface()
                  || cellFlags.getOrDefault(
                        HeightSampler.packTileKey(this.plane, this.originX + tile.x, this.originY + tile.z), 8) != 0) {
               this.addCell(vertices, tile.x, tile.z, cellData, cellFlags, cellTypes, stage, detail,
                     detailLevel, cellWeights, cellSlopes
                           .get(HeightSampler.packTileKey(this.plane, this.originX + tile.x, this.originY + tile.z)));
            }
         }
      }
      // Only the area with exactly this origin on plane 0 receives the extra strip.
      if (this.plane == 0 && this.originX == 2912 && this.originY == 2992 && this.settings.isWaterSurface())
         addCornerPatch(vertices, cellData, cellFlags, cellTypes, cellWeights, stage, detail);
      float[] data = new float[vertices.size];
      System.arraycopy(vertices.items, 0, data, 0, vertices.size);
      // Vertex count is the float count divided by 15; the average height divides the summed delay
      // by the tile count.
      return new MeshData(key, stage, detail, data, vertices.size / VERTEX_STRIDE, delay / sourcesSnapshot.length);
   }

   // Adds a sloped strip for one fixed area, when its two key tiles are flagged and the sampled slope is close to 1.
   private void addCornerPatch(FloatArray vertices, Map<Long, int[]> cellData, Map<Long, Integer> cellFlags, Map<Long, Integer> cellTypes, Map<Long, Integer> cellWeights, int stage, int detail) {
      // Both key tiles must carry a non-zero flag, otherwise no strip is added.
      long south = HeightSampler.packTileKey(0, 2912, 3002);
      long north = HeightSampler.packTileKey(0, 2912, 3005);
      if (cellFlags.getOrDefault(south, 0) == 0 || cellFlags.getOrDefault(north, 0) == 0)
         return;
      float side = this.sampleHeight(cellData, cellWeights, 0, 10);
      // The height rise from local (0, 10) to (0, 13) divided by 26.4 - (-486.5) = 512.9; within
      // 0.1 of 1 means a rise between about 461.6 and 564.2, else the strip is skipped.
      float slope = (this.sampleHeight(cellData, cellWeights, 0, 13) - side)
            / (26.4F - BAND_DEPTHS[0]);
      if (Math.abs(slope - 1.0F) > 0.1F)
         return;

      // A fixed tint wins; otherwise the south tile's type, falling back to defaultColor.
      int color = this.settings.tintIndex != -1 ? this.settings.tintIndex
            : cellTypes.getOrDefault(south, this.defaultColor);
      // 18 bands times 24 segments times 6 vertices gives 2592 vertices for the strip.
      int bandCount = BAND_OFFSETS.length - 1;
      for (int band = 0; band < bandCount; band++)
         for (int i = 0; i < 24; i++) {
            float u0 = i / 24.0F;
            float u1 = (i + 1.0F) / 24.0F;
            // Two triangles per segment, wound in the same order as the tile-grid quads.
            addVertex(vertices, u1, band + 1, side, slope, color, stage, detail);
            addVertex(vertices, u0, band + 1, side, slope, color, stage, detail);
            addVertex(vertices, u0, band, side, slope, color, stage, detail);
            addVertex(vertices, u1, band + 1, side, slope, color, stage, detail);
            addVertex(vertices, u0, band, side, slope, color, stage, detail);
            addVertex(vertices, u1, band, side, slope, color, stage, detail);
         }
   }

   // One vertex of the fixed strip; v runs across the strip, band picks the profile row.
   private static void addVertex(FloatArray vertices, float v, int band, float side,
         float slope, int color, int stage, int detail) {
      // The normal comes from a central difference over the neighbouring bands, clamped at the
      // ends: band 0 uses bands 0 and 1, band 18 uses 17 and 18.
      int sample = Math.max(0, band - 1);
      int last = Math.min(BAND_OFFSETS.length - 1, band + 1);
      float x = BAND_OFFSETS[band];
      float dx = BAND_OFFSETS[last] - BAND_OFFSETS[sample];
      float dy = (BAND_DEPTHS[last] - BAND_DEPTHS[sample]) * slope;
      float scale = (float) Math.sqrt(dx * dx + dy * dy);
      // Height relative to the first band, scaled by the measured slope, so band 0 sits exactly at
      // side.
      float y = (BAND_DEPTHS[band] - BAND_DEPTHS[0]) * slope;
      // t ramps from 0 to 1 over the first 56 offset units and widens the strip: at t = 0 x runs
      // from -1.95 to 3.45, at t = 1 from about -2.609 to 3.578, before scaling by 128.
      float t = Math.max(0.0F, Math.min(x / 56.0F, 1.0F));
      float worldX = -1.95F - 0.659375F * t + v * (5.4F + 0.7875F * t);
      float worldZ = 1408.0F + x;
      // Multiplying by 0.003921569 (1/255) turns a 0 to 255 channel into 0 to 1.
      float r = (color >> 16 & 255) * 0.003921569F;
      float g = (color >> 8 & 255) * 0.003921569F;
      float b = (color & 255) * 0.003921569F;
      float depthAlpha = detail * 0.003921569F;
      vertices.add(worldX * 128.0F);
      vertices.add(side + y);
      vertices.add(worldZ);
      vertices.add(r);
      vertices.add(g);
      vertices.add(b);
      vertices.add(depthAlpha);
      // Normal (0, dx, -dy) / length is perpendicular to the profile tangent in the z-y plane.
      vertices.add(0.0F, dx / scale, -dy / scale);
      vertices.add(v, y, stage);
      // Last float 1 marks strip vertices, which MeshData leaves out of meanSurface.
      vertices.add(0.0F, 1.0F);
   }

   /**
    * Converts local tile coordinates to world coordinates before sampling.
    */
   private float sampleHeight(Map<Long, int[]> cellData, Map<Long, Integer> cellWeights, int localX,
         int localZ) {
      return HeightSampler.blendLevel(cellData, cellWeights, this.settings, this.plane,
            this.originX + localX, this.originY + localZ);
   }

   private void addCell(FloatArray vertices, int x, int z, Map<Long, int[]> cellData,
         Map<Long, Integer> cellFlags, Map<Long, Integer> cellTypes, int stage, int detail, int detailLevel,
         Map<Long, Integer> cellWeights, float[] slope) {
      // Corner order is (0,0), (1,0), (1,1), (0,1) in tile-local u, v; heights, shores and colours
      // are sampled once per corner and then interpolated per vertex.
      float[] heights = new float[4];
      float[] shores = new float[4];
      int[] colors = new int[4];
      int[] offsetsX = new int[]{0, 1, 1, 0};
      int[] offsetsZ = new int[]{0, 0, 1, 1};
      for (int i = 0; i < 4; i++) {
         heights[i] = this.sampleHeight(cellData, cellWeights, x + offsetsX[i], z + offsetsZ[i]);
         int worldX = this.originX + x + offsetsX[i];
         int worldZ = this.originY + z + offsetsZ[i];
         shores[i] = HeightSampler.averageShore(cellFlags, this.plane, worldX, worldZ);
         colors[i] = this.settings.tintIndex != -1 ? this.settings.tintIndex
               : (this.settings.isWaterSurface()
                     ? cellTypes.getOrDefault(HeightSampler.packTileKey(this.plane, worldX, worldZ),
                           this.defaultColor)
                     : this.defaultColor);
      }

      // detailLevel squared sub-quads per tile; at 2 the corners fall on u and v values 0, 0.5 and
      // 1.
      for (int dx = 0; dx < detailLevel; dx++)
         for (int dz = 0; dz < detailLevel; dz++) {
            float u0 = dx / (float) detailLevel;
            float u1 = (dx + 1.0F) / detailLevel;
            float v0 = dz / (float) detailLevel;
            float v1 = (dz + 1.0F) / detailLevel;
            // 4 / detailLevel makes every tile border 4 segments long: detail 1 splits the single
            // side into 4, detail 2 splits each of 2 sides into 2, and detail 4 leaves them whole.
            int cornerDetail = this.plane == 0 && this.settings.isWaterSurface() ? 4 / detailLevel : 1;
            // Segments per quad side; sides on the tile border are split further so borders match at any detail level.
            int[] cornerU = new int[]{z == 15 && dz == detailLevel - 1 ? cornerDetail : 1,
                  x == 0 && dx == 0 ? cornerDetail : 1,
                  z == 0 && dz == 0 ? cornerDetail : 1,
                  x == 15 && dx == detailLevel - 1 ? cornerDetail : 1};
            // No side is split, so the sub-quad is two plain triangles; otherwise it is fanned
            // from its centre with one triangle per side segment, for example 10 triangles for a
            // detail-1 tile at x == 0 and z == 0.
            if (cornerU[0] + cornerU[1] + cornerU[2] + cornerU[3] == 4) {
               this.addClippedTriangle(vertices, x, z, u1, v1, u0, v1, u0, v0, heights, shores, colors, stage,
                     detail, slope);
               this.addClippedTriangle(vertices, x, z, u1, v1, u0, v0, u1, v0, heights, shores, colors, stage,
                     detail, slope);
            } else {
               float[] px = new float[]{u1, u0, u0, u1};
               float[] pz = new float[]{v1, v1, v0, v0};
               for (int start = 0; start < 4; start++) {
                  // Masking with 3 wraps side 3 back to corner 0.
                  int end = (start + 1) & 3;
                  for (int i = 0; i < cornerU[start]; i++) {
                     float a = i / (float) cornerU[start];
                     float b = (i + 1.0F) / cornerU[start];
                     this.addClippedTriangle(vertices, x, z, 0.5F * (u0 + u1), 0.5F * (v0 + v1),
                           px[start] + (px[end] - px[start]) * a, pz[start] + (pz[end] - pz[start]) * a,
                           px[start] + (px[end] - px[start]) * b, pz[start] + (pz[end] - pz[start]) * b,
                           heights, shores, colors, stage, detail, slope);
                  }
               }
            }
         }
   }

   /**
    * Without clipping triangles the triangle is emitted as is; otherwise the triangle is clipped
    * separately against each group of six floats in slope, always starting again from the original
    * triangle, and every clipped piece is emitted.
    */
   private void addClippedTriangle(FloatArray vertices, int x, int z, float ax, float az, float bx,
         float bz, float cx, float cz, float[] heights, float[] shores, int[] colors, int stage, int detail, float[] slope) {
      if (slope == null) {
         this.addEdgeVertex(vertices, x, z, ax, az, heights, shores, colors, stage, detail);
         this.addEdgeVertex(vertices, x, z, bx, bz, heights, shores, colors, stage, detail);
         this.addEdgeVertex(vertices, x, z, cx, cz, heights, shores, colors, stage, detail);
         return;
      }
      float[] source = new float[]{ax, az, bx, bz, cx, cz};
      for (int band = 0; band < slope.length; band += 6) {
         float[] input = source;
         float[] line = slope;
         // Orientation of the clipping triangle; multiplying by it makes inside points
         // non-negative whichever way the triangle winds, and degenerate ones (sign 0) are
         // skipped.
         float sign = Math.signum(
               HeightSampler.crossProduct(line[band], line[band + 1], line[band + 2], line[band + 3],
                     line[band + 4], line[band + 5]));
         if (sign == 0.0F)
            continue;
         // Clips the polygon against one triangle edge per pass and stops once fewer than three
         // points are left.
         for (int edge = 0; edge < 3 && input.length >= 6; edge++) {
            int a = band + edge * 2;
            int b = band + ((edge + 1) % 3) * 2;
            FloatArray clipped = new FloatArray(12);
            float previousX = input[input.length - 2];
            float previousZ = input[input.length - 1];
            float previousDistance = sign * HeightSampler.crossProduct(line[a], line[a + 1], line[b],
                  line[b + 1], previousX, previousZ);
            for (int i = 0; i < input.length; i += 2) {
               float currentX = input[i];
               float currentZ = input[i + 1];
               float currentDistance = sign * HeightSampler.crossProduct(line[a], line[a + 1], line[b],
                     line[b + 1], currentX, currentZ);
               boolean previousInside = previousDistance >= 0.0F;
               boolean currentInside = currentDistance >= 0.0F;
               if (previousInside != currentInside) {
                  // Fraction along the segment where the signed value crosses zero, for example
                  // previous 2 and current -1 give t = 2/3.
                  float t = previousDistance / (previousDistance - currentDistance);
                  clipped.add(previousX + (currentX - previousX) * t);
                  clipped.add(previousZ + (currentZ - previousZ) * t);
               }
               if (currentInside) {
                  clipped.add(currentX, currentZ);
               }
               previousX = currentX;
               previousZ = currentZ;
               previousDistance = currentDistance;
            }
            input = clipped.toArray();
         }

         // Fan triangulation from the first point; pieces with doubled area at or below 1e-6 are
         // dropped, including slivers.
         for (int i = 2; i + 3 < input.length; i += 2) {
            float area2 = HeightSampler.crossProduct(input[0], input[1], input[i], input[i + 1], input[i + 2],
                  input[i + 3]);
            if (!(area2 <= 1.0E-6F)) {
               this.addEdgeVertex(vertices, x, z, input[0], input[1], heights, shores, colors, stage, detail);
               this.addEdgeVertex(vertices, x, z, input[i], input[i + 1], heights, shores, colors, stage, detail);
               this.addEdgeVertex(vertices, x, z, input[i + 2], input[i + 3], heights, shores, colors, stage, detail);
            }
         }
      }
   }

   // Emits one water vertex: height from the quad's triangle, colour and shore blended bilinearly.
   private void addEdgeVertex(FloatArray vertices, int x, int z, float u, float v, float[] heights, float[] shores, int[] colors, int stage, int detail) {
      // Bilinear weights that always sum to 1; at u = v = 0.5 each corner gets 0.25.
      float w0 = (1.0F - u) * (1.0F - v);
      float w1 = u * (1.0F - v);
      float w2 = u * v;
      float w3 = (1.0F - u) * v;
      float r = 0.0F;
      float g = 0.0F;
      float b = 0.0F;
      float shore = 0.0F;
      for (int i = 0; i < 4; i++) {
         float weight = i == 0 ? w0 : (i == 1 ? w1 : (i == 2 ? w2 : w3));
         r += (colors[i] >> 16 & 255) * weight * 0.003921569F;
         g += (colors[i] >> 8 & 255) * weight * 0.003921569F;
         b += (colors[i] & 255) * weight * 0.003921569F;
         shore += shores[i] * weight;
      }

      // Height is planar over the triangle on each side of the u = v diagonal: (1, 0) gives
      // heights[1], (0, 1) gives heights[3] and (1, 1) gives heights[2].
      float height = u >= v ? heights[0] + (heights[1] - heights[0]) * u + (heights[2] - heights[1]) * v
            : heights[0] + (heights[2] - heights[3]) * u + (heights[3] - heights[0]) * v;
      float depthAlpha = detail * 0.003921569F;
      float worldScale = TextureScale.scaleFor(this.atlasLayer);
      // Ground-level water surfaces get sloped normals and world-anchored texture coordinates that
      // run on across tiles; all others get an upward normal and tile-local coordinates.
      boolean warp = this.plane == 0 && this.settings.isWaterSurface();
      vertices.add((x + u) * 128.0F);
      vertices.add(height);
      vertices.add((z + v) * 128.0F);
      vertices.add(r);
      vertices.add(g);
      vertices.add(b);
      vertices.add(depthAlpha);
      // Rise per 128 world units along each axis of the triangle in use; with no slope the normal
      // is (0, 1, 0).
      float slopeX = warp ? (u >= v ? heights[1] - heights[0] : heights[2] - heights[3]) / 128.0F : 0.0F;
      float slopeY = warp ? (u >= v ? heights[2] - heights[1] : heights[3] - heights[0]) / 128.0F : 0.0F;
      float normalLength = (float) Math.sqrt(1.0F + slopeX * slopeX + slopeY * slopeY);
      vertices.add(-slopeX / normalLength);
      vertices.add(1.0F / normalLength);
      vertices.add(-slopeY / normalLength);
      vertices.add((warp ? this.originX + x + u : u) * worldScale);
      vertices.add((warp ? this.originY + z + v : v) * worldScale);
      vertices.add(stage);
      vertices.add(shore);
      // Marker 0 makes this vertex count toward meanSurface.
      vertices.add(0.0F);
   }

   /**
    * A null atlas drives the stage to 0, which blocks builds.
    */
   boolean updateAtlas(TerrainAtlas atlas) {
      return this.setAtlasStage(atlas == null ? 0 : atlas.touchLayer(this.atlasLayer));
   }

   /**
    * Bumps the version only when the stage actually changes; the return value says whether the
    * layer is ready.
    */
   boolean setAtlasStage(int stage) {
      if (this.atlasStage == stage)
         return stage > 0;
      this.atlasStage = stage;
      this.bumpVersion();
      return stage > 0;
   }

   /**
    * Bumps the version when either the opacity target or the tessellation level changes, so the
    * next startAsyncBuild rebuilds.
    */
   void updateDetail() {
      int newOpacityKey = this.computeOpacityTarget();
      // Tessellation per tile follows the graphics setting, only for ground-level water surfaces.
      int newDetail = this.plane == 0 && this.settings != null && this.settings.isWaterSurface()
            ? (Client.waterQuality >= 4 ? 4 : (Client.waterQuality >= 2 ? 2 : 1))
            : 1;
      if (this.detailKey != newOpacityKey || this.detailLevel != newDetail) {
         this.detailKey = newOpacityKey;
         this.detailLevel = newDetail;
         this.bumpVersion();
      }
   }

   private int computeOpacityTarget() {
      if (this.settings == null)
         return 255;
      // With no active scene entries the target starts at 75, for example 75 + 100 * 0.5 = 125 for
      // alphaValue 100 and noiseScale 0.5 at quality 1, clamped to 0 through 255.
      int base = LightManager.getInstance().getActiveLights().size() <= 0 ? 75 : 0;
      float noiseScale = Client.waterQuality <= 1 ? this.settings.noiseScale : 1.0F;
      return clamp(Math.round(base + this.settings.alphaValue * noiseScale), 0, 255);
   }

   /**
    * Steps once per new key: from 0.25 with delta 5 it becomes 0.5; a negative delta records the
    * key without changing opacity.
    */
   float advanceOpacity(int keyAlpha, float delta) {
      if (this.lastOpacityKey != keyAlpha) {
         this.lastOpacityKey = keyAlpha;
         this.opacity = Math.min(1.0F, this.opacity + Math.max(0.0F, delta) * 0.05F);
      }
      return this.opacity;
   }

   /**
    * Hands ownership of the mesh to the caller and keeps its vertex count and means so
    * renderPrevious and the getters can still use it; builtVersion is reset so the next
    * startAsyncBuild rebuilds.
    */
   Mesh detachMesh() {
      Mesh m = this.mesh;
      this.oldVertexCount = this.vertexCount;
      this.oldMeanHeight = this.meanHeight;
      this.oldMeanSurface = this.meanSurface;
      this.mesh = null;
      this.builtVersion = Long.MIN_VALUE;
      this.builtStage = 0;
      this.builtDetailKey = Integer.MIN_VALUE;
      this.vertexCount = 0;
      this.meanHeight = Float.NaN;
      this.meanSurface = Float.NaN;
      return m;
   }

   float getOpacity() {
      return this.opacity;
   }

   int getBuiltStage() {
      return this.builtStage;
   }

   int getBuiltVertexCount() {
      return this.vertexCount;
   }

   /**
    * Takes ownership of a mesh built elsewhere; builtVersion stays MIN_VALUE so a fresh build
    * still runs, while isCurrent already lets this mesh be drawn.
    */
   void installMesh(Mesh mesh, int vertexCount, int stage, float meanHeight, float meanSurface, float opacity) {
      // Re-stamp the current atlas stage into each vertex when the mesh was built for another stage.
      if (stage != this.atlasStage) {
         // Reads the vertices back and overwrites float 12 of each one, the stage attribute.
         float[] v = new float[vertexCount * VERTEX_STRIDE];
         mesh.getVertices(0, v.length, v, 0);
         for (int j = 0; j < vertexCount; j++)
            v[j * VERTEX_STRIDE + 12] = this.atlasStage;
         mesh.setVertices(v, 0, v.length);
      }
      // Release the held mesh unless it is the one being installed.
      if (this.mesh != null && this.mesh != mesh)
         TextureAssetManager.disposeWorldMesh(this.mesh);
      this.mesh = mesh;
      this.vertexCount = vertexCount;
      this.builtVersion = Long.MIN_VALUE;
      this.builtStage = this.atlasStage;
      this.builtDetailKey = this.detailKey;
      this.meanHeight = meanHeight;
      // Stored without the half-stage offset; getMeanSurface adds it back.
      this.meanSurface = meanSurface - this.getHalfStage();
      this.opacity = opacity;
      this.lastOpacityKey = Integer.MIN_VALUE;
   }

   private static int clamp(int value, int min, int max) {
      return value < min ? min : (value > max ? max : value);
   }

   /**
    * Falls back to the previous mesh's value while the current mesh is not drawable, and gives NaN
    * once clearPrevious has run.
    */
   public float getAverageHeight() {
      return this.isCurrent() ? this.meanHeight : (this.oldVertexCount > 0 ? this.oldMeanHeight : Float.NaN);
   }

   public float getMeanSurface() {
      return this.isCurrent() ? this.meanSurface + this.getHalfStage()
            : (this.oldVertexCount > 0 ? this.oldMeanSurface + this.getHalfStage() : Float.NaN);
   }

   /**
    * Offsets are in tiles, so 8 points at the area's centre and the result is a squared distance
    * in tiles.
    */
   public float distanceSquaredTo(float x, float z) {
      float sx = (float) this.offsetX + 8.0F;
      float sz = (float) this.offsetY + 8.0F;
      float dx = sx - x;
      float dz = sz - z;
      return dx * dx + dz * dz;
   }

   public float getOriginX() {
      return this.offsetX * 128;
   }

   /**
    * Half the texture scale rounded, for example 5 gives 2.5, which rounds to 3.
    */
   public float getHalfStage() {
      return Math.round(this.settings.textureScale * 0.5F);
   }

   public float getOriginY() {
      return this.offsetY * 128;
   }

   /**
    * Returns the cached count when the cell origin has not moved; otherwise collects flow points
    * lying within 16 tiles before and 32 tiles past the origin on both axes, in world units
    * relative to the cell origin.
    */
   public int buildShaderPoints(int cellOriginX, int cellOriginY) {
      if (cellOriginX == this.lastCellX && cellOriginY == this.lastCellY)
         return this.shaderPointCount;
      this.lastCellX = cellOriginX;
      this.lastCellY = cellOriginY;
      this.shaderPointCount = 0;
      float[][] source = this.settings.flowPoints;
      if (source == null || source.length == 0)
         return 0;
      // At most 16 points of 4 floats each, filling the 64-entry buffer.
      for (int i = 0; i < source.length && this.shaderPointCount < 16; i++) {
         float[] point = source[i];
         if (point != null && point.length >= 4)
            if (!(point[0] < this.originX - 16.0F) && !(point[1] < this.originY - 16.0F))
               if (!(point[0] > this.originX + 32.0F) && !(point[1] > this.originY + 32.0F)) {
                  int base = this.shaderPointCount * 4;
                  // A point 5 tiles past cellOriginX lands at 640.
                  this.shaderPoints[base] = (point[0] - cellOriginX) * 128.0F;
                  this.shaderPoints[base + 1] = (point[1] - cellOriginY) * 128.0F;
                  this.shaderPoints[base + 2] = point[2];
                  this.shaderPoints[base + 3] = point[3];
                  this.shaderPointCount++;
               }
      }
      return this.shaderPointCount;
   }

   public float[] getShaderPoints() {
      return this.shaderPoints;
   }

   /**
    * Mode 4 is GL_TRIANGLES, so vertexCount must be a multiple of 3.
    */
   public void render(ShaderProgram shader) {
      if (this.mesh != null && this.vertexCount > 0)
         this.mesh.render(shader, 4, 0, this.vertexCount);
   }

   /**
    * Draws the mesh obtained from detachMesh with the vertex count saved at detach time.
    */
   public void renderPrevious(Mesh mesh, ShaderProgram shader) {
      if (mesh != null && this.oldVertexCount > 0)
         mesh.render(shader, 4, 0, this.oldVertexCount);
   }

   public void clearPrevious() {
      this.oldVertexCount = 0;
      this.oldMeanHeight = Float.NaN;
      this.oldMeanSurface = Float.NaN;
   }

   public int getVertexCount() {
      return this.vertexCount;
   }

   /**
    * True only for a non-empty mesh built for the current, ready atlas stage.
    */
   public boolean isCurrent() {
      return this.mesh != null && this.vertexCount > 0 && this.atlasStage > 0 && this.builtStage == this.atlasStage;
   }

   /**
    * Version, stage and opacity target must all match the held mesh.
    */
   private boolean isUpToDate() {
      return this.builtVersion == this.version && this.builtStage == this.atlasStage && this.builtDetailKey == this.detailKey;
   }

   private void bumpVersion() {
      this.version++;
   }

   /**
    * Clears the pending state before cancelling, so a CANCELED discard callback finds nothing to
    * reset.
    */
   private void cancelPending() {
      if (!this.pending)
         return;
      this.pending = false;
      this.pendingVersion = Long.MIN_VALUE;
      TextureAssetManager.modelLoaderPool.cancel(assetKey);
   }

   /**
    * The version bump makes any in-flight result fail applyBuild's key check; the remaining fields
    * go back to their construction values.
    */
   public void dispose() {
      this.cancelPending();
      if (this.mesh != null) {
         TextureAssetManager.disposeWorldMesh(this.mesh);
         this.mesh = null;
      }

      this.version++;
      this.builtVersion = Long.MIN_VALUE;
      this.vertexCount = 0;
      this.meanHeight = Float.NaN;
      this.meanSurface = Float.NaN;
      this.atlasStage = 0;
      this.builtStage = 0;
      this.detailKey = Integer.MIN_VALUE;
      this.builtDetailKey = Integer.MIN_VALUE;
      this.opacity = 0.25F;
      this.lastOpacityKey = Integer.MIN_VALUE;
      this.shaderPointCount = 0;
      this.lastCellX = Integer.MIN_VALUE;
      this.lastCellY = Integer.MIN_VALUE;
      this.sources = new HeightSampler.TileCell[0];
      this.cellData = Collections.emptyMap();
      this.cellFlags = Collections.emptyMap();
      this.cellTypes = Collections.emptyMap();
      this.cellWeights = Collections.emptyMap();
      this.cellSlopes = Collections.emptyMap();
   }

   /**
    * Result of one build; originX holds the atlas stage and originY the opacity target passed to
    * the constructor.
    */
   private static final class MeshData {
      final long key;
      final int originX;
      final int originY;
      final float[] vertices;
      final int vertexTotal;
      final float averageHeight;
      final float meanSurface;

      MeshData(long key, int stage, int detail, float[] vertices, int vertexTotal, float averageHeight) {
         this.key = key;
         this.originX = stage;
         this.originY = detail;
         this.vertices = vertices;
         this.vertexTotal = vertexTotal;
         this.averageHeight = averageHeight;
         // Mean height of the tile-grid vertices (last attribute 0), leaving out the fixed strip.
         float sum = 0.0F;
         int perimeter = 0;
         // Steps one 15-float vertex at a time, reading the height at offset 1 and the marker at
         // offset 14.
         for (int i = 0; i < vertices.length; i += VERTEX_STRIDE)
            if (vertices[i + 14] == 0.0F) {
               sum += vertices[i + 1];
               perimeter++;
            }
         this.meanSurface = perimeter > 0 ? sum / perimeter : Float.NaN;
      }
   }
}
