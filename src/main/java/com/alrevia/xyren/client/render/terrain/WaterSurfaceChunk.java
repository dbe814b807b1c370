/*
 * Builds, stores and draws the triangle mesh for one 16-by-16 cell patch of water surface. Callers
 * supply tile sets and per-cell lookup maps through setInputs, and set level, alpha and
 * subdivision through setWaterLevel or updateAtlas and updateAlpha; each real change bumps a
 * version counter. scheduleBuild snapshots those inputs and hands a job to the shared loader pool.
 * The pool calls back into onBuildFinished or onBuildDiscarded, where the pending version screens
 * out stale results before the mesh is uploaded. detachMesh and attachMesh move meshes between
 * owners while the previous mesh keeps drawing, and dispose returns everything to its starting
 * state.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.utils.FloatArray;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager.ModelLoaderPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class WaterSurfaceChunk {
    /**
     * Stride of one vertex in floats; the level value sits at offset 12 of each stride, which
     * attachMesh rewrites in place.
     */
    private static final int VERTEX_FLOATS = 15;
    /**
     * World units per cell along X and Z. Vertex positions use the same factor of 128, so dividing
     * a height difference by it gives a slope per unit length.
     */
    private static final int TILE_UNITS = 128;
    /**
     * Shared by all chunks, so each constructor call gets a distinct id for its loader key.
     */
    private static final AtomicLong loadIdSource = new AtomicLong();
    /**
     * Counts finished builds across every chunk until takeRebuildCount reads and resets it.
     */
    private static final AtomicInteger rebuildCount = new AtomicInteger();
    public final int level, originX, originY, atlasId, defaultColor;
    public final WaterRegistry.WaterType tileData;
    /**
     * Pool key that identifies this chunk's jobs when reserving, submitting and cancelling.
     */
    private final long loaderKey;
    /**
     * Origin after setOffset subtracts a rebasing offset; used for world position and distance,
     * while originX and originY stay fixed for map lookups.
     */
    public int centerX, centerY;
    private WaterRegistry.CellKey[] tiles = new WaterRegistry.CellKey[0];
    private Map<Long, int[]> cellIndices = Collections.emptyMap();
    /**
     * lightLevels, blendLevels and alphaValues are looked up with WaterRegistry.shadeKey of the
     * chunk level and absolute cell coordinates.
     */
    private Map<Long, Integer> lightLevels = Collections.emptyMap(), blendLevels = Collections.emptyMap(), tintLevels = Collections.emptyMap();
    private Map<Long, float[]> alphaValues = Collections.emptyMap();
    /**
     * Grid size per cell for ripple surfaces: 1, 2 or 4 depending on quality. Set by updateAlpha.
     */
    private int subdivisions = 1;
    private Mesh mesh;
    private int vertexCount;
    /**
     * version counts input changes; builtVersion is the version of the held mesh and
     * pendingVersion the one being built, with Long.MIN_VALUE meaning none.
     */
    private long version;
    private long builtVersion = Long.MIN_VALUE;
    private long pendingVersion = Long.MIN_VALUE;
    /**
     * True from submission until the job finishes or is discarded; scheduleBuild allows only one
     * outstanding job per chunk.
     */
    private boolean loading;
    /**
     * Average tile cellValue and average vertex Y of the current mesh; NaN when there is no mesh.
     */
    private float meanHeight = Float.NaN;
    private float meanY = Float.NaN;
    /**
     * Statistics of the detached mesh, kept so it can still be drawn and measured after
     * detachMesh.
     */
    private int prevVertexCount;
    private float prevMeanHeight = Float.NaN, prevMeanY = Float.NaN;
    /**
     * waterLevel is the atlas layer wanted now, and builtLevel the one the held mesh was made for;
     * 0 means no water.
     */
    private int waterLevel, builtLevel;
    /**
     * MIN_VALUE marks alpha as never computed, so the first updateAlpha always counts as a change.
     */
    private int alpha = Integer.MIN_VALUE, builtAlpha = Integer.MIN_VALUE;
    /**
     * Fade-in factor that starts at 0.25, only rises and is advanced by updateBlend.
     */
    private float blend = 0.25f;
    private int lastBlendKey = Integer.MIN_VALUE;
    /**
     * Room for 16 flow points of 4 floats each, filled by collectOverlays; cachedX and cachedY
     * hold the origin it was last computed for.
     */
    private final float[] overlayData = new float[64];
    private int overlayCount, cachedX = Integer.MIN_VALUE, cachedY = Integer.MIN_VALUE;
    final LightUniforms scratchBounds = new LightUniforms();
    final ArrayList<LightSource> pendingRequests = new ArrayList<>(16);
    int lastCheck = Integer.MIN_VALUE;
    boolean dirty;

    /**
     * The centre starts at the origin until setOffset is called, and the pool key wraps a fresh
     * id, so no two chunks share one.
     */
    public WaterSurfaceChunk(int level, int originX, int originY, int atlasId, int defaultColor, WaterRegistry.WaterType tileData) {
        this.level = level; this.originX = originX; this.originY = originY;
        centerX = originX; centerY = originY;
        this.atlasId = atlasId; this.defaultColor = defaultColor; this.tileData = tileData;
        this.loaderKey = TextureAssetManager.modelLoaderPool.tagWaterKey(loadIdSource.incrementAndGet());
    }

    /**
     * Rebases the draw position: with originX 100 and an offset of 96, centerX becomes 4.
     */
    void setOffset(int originXOffset, int originYOffset) {
        centerX = originX - originXOffset;
        centerY = originY - originYOffset;
    }

    /**
     * Replaces all build inputs and bumps the version only when something differs by content. The
     * tile array keeps the set's iteration order, so the same tiles in a different order count as
     * a change. When nothing differs, cellIndices still takes the new map instance, so later
     * builds read the latest object.
     */
    void setInputs(Set<WaterRegistry.CellKey> tileSet, Map<Long, int[]> cellIndices, Map<Long, Integer> lightLevels, Map<Long, Integer> blendLevels, Map<Long, Integer> tintLevels, Map<Long, float[]> alphaValues) {
        WaterRegistry.CellKey[] next = tileSet.toArray(new WaterRegistry.CellKey[tileSet.size()]);
        if (!Arrays.equals(tiles, next) || !intMapsEqual(this.cellIndices, cellIndices) || !this.lightLevels.equals(lightLevels)
                || !this.blendLevels.equals(blendLevels) || !this.tintLevels.equals(tintLevels) || !floatMapsEqual(this.alphaValues, alphaValues)) {
            tiles = next; this.cellIndices = cellIndices; this.lightLevels = lightLevels;
            this.blendLevels = blendLevels; this.tintLevels = tintLevels; this.alphaValues = alphaValues;
            bumpVersion();
        } else this.cellIndices = cellIndices;
    }

    /**
     * Compares key by key with Arrays.equals on the values; a key missing from b gives null, which
     * only equals a null value in a.
     */
    private static boolean floatMapsEqual(Map<Long, float[]> a, Map<Long, float[]> b) {
        if (a == b) return true; if (a.size() != b.size()) return false;
        for (Map.Entry<Long, float[]> entry : a.entrySet())
            if (!Arrays.equals(entry.getValue(), b.get(entry.getKey()))) return false;
        return true;
    }

    /**
     * Works like floatMapsEqual but also handles null: one null map is unequal, and two nulls pass
     * the identity check.
     */
    private static boolean intMapsEqual(Map<Long, int[]> a, Map<Long, int[]> b) {
        if (a == b) return true; if (a == null || b == null || a.size() != b.size()) return false;
        for (Map.Entry<Long, int[]> entry : a.entrySet()) if (!Arrays.equals(entry.getValue(), b.get(entry.getKey()))) return false;
        return true;
    }

    public int getTileCount() { return tiles.length; }

    /**
     * Starts an asynchronous rebuild and returns true only when a job was submitted. It refuses
     * while rendering is suspended, when the held mesh already matches version, level and alpha,
     * while a job is outstanding, when there are no tiles or no water level, or when the pool will
     * not reserve this chunk's key.
     */
    boolean scheduleBuild() {
        if (RenderSettings.isSuspended() || isBuildCurrent()) return false;
        if (loading || tiles.length == 0 || waterLevel <= 0) return false;
        // The job works on a clone of the tile array and on the map references held now. setInputs
        // swaps in new maps rather than editing these, so later input changes do not reach the
        // running job.
        final WaterRegistry.CellKey[] tilesCopy = tiles.clone(); final Map<Long, int[]> indices = cellIndices; final Map<Long, Integer> lightCopy = lightLevels;
        final Map<Long, Integer> blendCopy = blendLevels; final Map<Long, Integer> tintCopy = tintLevels; final Map<Long, float[]> alphaCopy = alphaValues; final int subdivs = subdivisions;
        if (!TextureAssetManager.modelLoaderPool.tryReserveKey(loaderKey)) return false;
        // Version, level and alpha are frozen into the job so the result can be matched against
        // the chunk's state when it completes.
        final long key = version; final int cellLevel = waterLevel; final int cellAlpha = alpha;
        // Set before submit so a rejected submission can be rolled back through onBuildDiscarded,
        // which acts only when loading is set and the key matches. The catch does that rollback
        // and then rethrows.
        loading = true; pendingVersion = key;
        try {
            // The job builds through buildMeshWith and reports through onBuildFinished or
            // onBuildDiscarded, both keyed by the frozen version.
            TextureAssetManager.modelLoaderPool.submit(loaderKey, new ModelLoaderPool.LoaderJob(this, key, "WATER_AREA") {
                protected MeshBuildResult buildResult() { return buildMeshWith(indices, tilesCopy, key, cellLevel, cellAlpha, lightCopy, blendCopy, subdivs, tintCopy, alphaCopy); }
                protected boolean onFinished(MeshBuildResult result) { return onBuildFinished(key, result); }
                @Override protected void discard(ModelLoaderPool.DiscardReason reason, Throwable error) { onBuildDiscarded(key, reason, error); }
                @Override protected boolean applyResult(Object result) throws Exception { return onFinished((MeshBuildResult) result); }
                @Override protected Object computeResult() throws Exception { return buildResult(); }
            });
        }
        catch (RuntimeException rejected) { onBuildDiscarded(key, ModelLoaderPool.DiscardReason.SUBMISSION_REJECTED, rejected); throw rejected; }
        return true;
    }

    /**
     * Applies a finished build. A result for a version that is no longer pending is ignored
     * without touching state. A null result, as after an interrupt, or one whose inputs changed
     * since submission is dropped after clearing loading, so a later scheduleBuild can retry.
     */
    private boolean onBuildFinished(long buildVersion, MeshBuildResult result) {
        if (!loading || pendingVersion != buildVersion) return false;
        loading = false; pendingVersion = Long.MIN_VALUE;
        if (result == null || result.version != buildVersion || buildVersion != version) return false;
        // An empty build frees the mesh but still records version, level and alpha, so the same
        // inputs are not rebuilt again.
        if (result.vertexCount == 0) {
            if (mesh != null) TextureAssetManager.disposeRetainedMesh(mesh); mesh = null; vertexCount = 0;
            builtVersion = buildVersion; builtLevel = result.level; builtAlpha = result.alpha; rebuildCount.incrementAndGet();
            return true;
        }
        // The existing mesh is reused when its capacity covers the new count; only a larger build
        // replaces it.
        if (mesh == null || mesh.getMaxVertices() < result.vertexCount) {
            if (mesh != null) TextureAssetManager.disposeRetainedMesh(mesh);
            mesh = TextureAssetManager.createRetainedMesh(result.vertexCount);
        }
        mesh.setVertices(result.vertices, 0, result.vertices.length);
        vertexCount = result.vertexCount; meanHeight = result.meanHeight; meanY = result.meanY; builtVersion = buildVersion;
        builtLevel = result.level; builtAlpha = result.alpha; rebuildCount.incrementAndGet();
        return true;
    }

    /**
     * Ignores reports for jobs that are no longer pending, including those whose flag
     * cancelPendingLoad already cleared. Every reason except CANCELED is logged.
     */
    private void onBuildDiscarded(long key, ModelLoaderPool.DiscardReason reason, Throwable error) {
        if (!loading || pendingVersion != key) return;
        loading = false; pendingVersion = Long.MIN_VALUE;
        if (reason != ModelLoaderPool.DiscardReason.CANCELED)
            System.err.println("[WaterSurfaceAsync] pooled " + reason + (error == null ? "" : ": " + error));
    }

    /**
     * Atomically returns and zeroes the shared counter, so each build is reported once.
     */
    static int takeRebuildCount() { return rebuildCount.getAndSet(0); }

    private MeshBuildResult buildMesh(Map<Long, int[]> cellIndices, WaterRegistry.CellKey[] snapshot, long requestedVersion, int level, int alpha) {
        return buildMeshWith(cellIndices, snapshot, requestedVersion, level, alpha, lightLevels, blendLevels, subdivisions, tintLevels, alphaValues);
    }

    /**
     * Produces the vertex array for a tile snapshot. meanHeight averages cellValue over every tile
     * in the snapshot, including tiles that are later skipped. Duplicate positions emit nothing.
     * On level-0 ripple surfaces, cells whose light level is 0 (absent entries default to 8) also
     * emit nothing. An interrupted thread returns null, which onBuildFinished treats as a dropped
     * result.
     */
    private MeshBuildResult buildMeshWith(Map<Long, int[]> cellIndices, WaterRegistry.CellKey[] snapshot, long requestedVersion,
            int level, int alpha, Map<Long, Integer> lightLevels, Map<Long, Integer> blendLevels, int subdivisions, Map<Long, Integer> tintLevels,
            Map<Long, float[]> alphaValues) {
        if (snapshot.length == 0) return new MeshBuildResult(requestedVersion, level, alpha, new float[0], 0, Float.NaN);
        float heightSum = 0f; for (int i = 0; i < snapshot.length; i++) heightSum += snapshot[i].cellValue;
        // The initial capacity assumes two triangles per tile; subdivision or border fans grow the
        // array.
        FloatArray output = new FloatArray(snapshot.length * 6 * VERTEX_FLOATS);
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < snapshot.length; i++) {
            if (Thread.currentThread().isInterrupted()) return null;
            WaterRegistry.CellKey tile = snapshot[i];
            if (!seen.add(tile.cellX * 16 + tile.cellZ) || (this.level == 0 && tileData.supportsRipples()
                    && lightLevels.getOrDefault(WaterRegistry.shadeKey(this.level, originX + tile.cellX, originY + tile.cellZ), 8) == 0)) continue;
            addCell(output, tile.cellX, tile.cellZ, cellIndices, lightLevels, blendLevels, level, alpha, subdivisions, tintLevels,
                    alphaValues.get(WaterRegistry.shadeKey(this.level, originX + tile.cellX, originY + tile.cellZ)));
        }
        float[] vertices = new float[output.size]; System.arraycopy(output.items, 0, vertices, 0, output.size);
        return new MeshBuildResult(requestedVersion, level, alpha, vertices, output.size / VERTEX_FLOATS, heightSum / snapshot.length);
    }

    /**
     * Corner depth at absolute cell coordinates; localX and localZ can be 16, one past the last
     * cell, for the far corners.
     */
    private float sampleHeight(Map<Long, int[]> cellIndices, Map<Long, Integer> tintLevels, int localX, int localZ) {
        return WaterRegistry.sampleDepth(cellIndices, tintLevels, tileData, level, originX + localX, originY + localZ);
    }

    /**
     * Emits one cell. Corners are sampled in the order (0,0), (1,0), (1,1), (0,1), matching the
     * bilinear weights in addVertex. The cell is cut into subdivisions × subdivisions quads. For
     * ripple surfaces wave is 4 / subdivisions, so a border edge is always split into 4 pieces in
     * total: at 2 subdivisions, two quads each split their border side in 2.
     */
    private void addCell(FloatArray output, int localX, int localZ, Map<Long, int[]> cellIndices, Map<Long, Integer> lightLevels,
            Map<Long, Integer> blendLevels, int level, int alpha, int subdivisions, Map<Long, Integer> tintLevels, float[] segmentAlphas) {
        float[] depths = new float[4]; float[] tints = new float[4]; int[] colors = new int[4];
        int[] offx = {0, 1, 1, 0}, offz = {0, 0, 1, 1};
        for (int i = 0; i < 4; i++) {
            depths[i] = sampleHeight(cellIndices, tintLevels, localX + offx[i], localZ + offz[i]);
            int tx = originX + localX + offx[i], tz = originY + localZ + offz[i];
            tints[i] = WaterRegistry.sampleTint(lightLevels, this.level, tx, tz);
            // A uniformTintMode other than -1 overrides everything. Otherwise ripple surfaces take
            // per-corner colours from blendLevels, falling back to defaultColor, and other types
            // use defaultColor.
            colors[i] = tileData.uniformTintMode != -1 ? tileData.uniformTintMode : tileData.supportsRipples()
                    ? blendLevels.getOrDefault(WaterRegistry.shadeKey(this.level, tx, tz), defaultColor) : defaultColor;
        }
        for (int u = 0; u < subdivisions; u++) for (int v = 0; v < subdivisions; v++) {
            float u0 = (float) u / subdivisions, u1 = (u + 1f) / subdivisions, v0 = (float) v / subdivisions, v1 = (v + 1f) / subdivisions;
            int wave = this.level == 0 && tileData.supportsRipples() ? 4 / subdivisions : 1;
            // Edges on the chunk border are split further so they line up with neighbouring chunks.
            int[] sides = {localZ == 15 && v == subdivisions - 1 ? wave : 1, localX == 0 && u == 0 ? wave : 1,
                    localZ == 0 && v == 0 ? wave : 1, localX == 15 && u == subdivisions - 1 ? wave : 1};
            // The sides sum to 4 only when no edge is split, and then two triangles suffice.
            if (sides[0] + sides[1] + sides[2] + sides[3] != 4) {
                // Fan of triangles from the quad centre to each edge segment.
                float[] us = {u1, u0, u0, u1}, vs = {v1, v1, v0, v0};
                for (int i = 0; i < 4; i++) { int next = (i + 1) & 3;
                    // t0 and t1 cut edge i into equal parts; with sides 2 the edge gets points at
                    // 0, 0.5 and 1.
                    for (int p = 0; p < sides[i]; p++) { float t0 = (float) p / sides[i], t1 = (p + 1f) / sides[i];
                        addTriangle(output, localX, localZ, (u0 + u1) * .5f, (v0 + v1) * .5f, us[i] + (us[next] - us[i]) * t0, vs[i] + (vs[next] - vs[i]) * t0,
                                us[i] + (us[next] - us[i]) * t1, vs[i] + (vs[next] - vs[i]) * t1, depths, tints, colors, level, alpha, segmentAlphas);
                    }
                }
            } else {
                // Both triangles share the diagonal from (u0,v0) to (u1,v1), the same split the
                // height formula in addVertex assumes.
                addTriangle(output, localX, localZ, u1, v1, u0, v1, u0, v0, depths, tints, colors, level, alpha, segmentAlphas);
                addTriangle(output, localX, localZ, u1, v1, u0, v0, u1, v0, depths, tints, colors, level, alpha, segmentAlphas);
            }
        }
    }

    /**
     * Emits a triangle in cell-local u,v. With a null mask the whole triangle is written.
     * Otherwise the mask holds triangles of six floats each, and the triangle is clipped
     * separately against every one of them; an empty mask emits nothing.
     */
    private void addTriangle(FloatArray output, int localX, int localZ, float uA, float vA, float uB, float vB, float uC, float vC,
            float[] depths, float[] tints, int[] colors, int level, int alpha, float[] activeTriangles) {
        if (activeTriangles == null) {
            addVertex(output, localX, localZ, uA, vA, depths, tints, colors, level, alpha);
            addVertex(output, localX, localZ, uB, vB, depths, tints, colors, level, alpha);
            addVertex(output, localX, localZ, uC, vC, depths, tints, colors, level, alpha);
            return;
        }
        // Clip the triangle against each active triangle's edges and emit the remaining polygon as a fan.
        for (int triangle = 0; triangle < activeTriangles.length; triangle += 6) {
            float[] polygon = {uA, vA, uB, vB, uC, vC};
            // The sign of the mask triangle's area normalises winding, so inside is always a
            // non-negative distance. Zero-area mask triangles are skipped.
            float orientation = Math.signum(WaterRegistry.signedArea(
                    activeTriangles[triangle], activeTriangles[triangle + 1], activeTriangles[triangle + 2],
                    activeTriangles[triangle + 3], activeTriangles[triangle + 4], activeTriangles[triangle + 5]));
            if (orientation == 0f) continue;
            // Stops early once clipping leaves fewer than three points.
            for (int edge = 0; edge < 3 && polygon.length >= 6; edge++) {
                int edgeIndex = triangle + edge * 2;
                int nextEdge = triangle + ((edge + 1) % 3) * 2;
                FloatArray clipped = new FloatArray(12);
                int previousIndex = polygon.length - 2;
                float previousDistance = orientation * WaterRegistry.signedArea(
                        activeTriangles[edgeIndex], activeTriangles[edgeIndex + 1],
                        activeTriangles[nextEdge], activeTriangles[nextEdge + 1],
                        polygon[previousIndex], polygon[previousIndex + 1]);
                for (int currentIndex = 0; currentIndex < polygon.length; currentIndex += 2) {
                    float currentDistance = orientation * WaterRegistry.signedArea(
                            activeTriangles[edgeIndex], activeTriangles[edgeIndex + 1],
                            activeTriangles[nextEdge], activeTriangles[nextEdge + 1],
                            polygon[currentIndex], polygon[currentIndex + 1]);
                    // Points lying exactly on an edge count as inside.
                    boolean currentInside = currentDistance >= 0f;
                    boolean previousInside = previousDistance >= 0f;
                    if (currentInside != previousInside) {
                        // Fraction along the segment from the previous point to the current one
                        // where the distance crosses zero: distances 2 and -6 give f = 0.25.
                        float f = previousDistance / (previousDistance - currentDistance);
                        clipped.add(polygon[previousIndex] + (polygon[currentIndex] - polygon[previousIndex]) * f);
                        clipped.add(polygon[previousIndex + 1] + (polygon[currentIndex + 1] - polygon[previousIndex + 1]) * f);
                    }
                    if (currentInside) { clipped.add(polygon[currentIndex]); clipped.add(polygon[currentIndex + 1]); }
                    previousIndex = currentIndex; previousDistance = currentDistance;
                }
                polygon = clipped.toArray();
            }
            // Fans the clipped polygon from its first point. Pieces whose signedArea is at most
            // 1e-6, meaning slivers or the opposite sign, are dropped.
            for (int current = 2; current + 3 < polygon.length; current += 2) {
                if (!(WaterRegistry.signedArea(polygon[0], polygon[1], polygon[current], polygon[current + 1],
                        polygon[current + 2], polygon[current + 3]) <= 1.0e-6f)) {
                    addVertex(output, localX, localZ, polygon[0], polygon[1], depths, tints, colors, level, alpha);
                    addVertex(output, localX, localZ, polygon[current], polygon[current + 1], depths, tints, colors, level, alpha);
                    addVertex(output, localX, localZ, polygon[current + 2], polygon[current + 3], depths, tints, colors, level, alpha);
                }
            }
        }
    }

    // Vertex layout: position(3), color(3), alpha, normal(3), uv(2), level, tint, padding.
    private void addVertex(FloatArray output, int localX, int localZ, float u, float v, float[] depths,
            float[] tints, int[] colors, int level, int alpha) {
        // Bilinear weights for corners (0,0), (1,0), (1,1), (0,1); at u = v = 0.5 each weight is
        // 0.25.
        float wA = (1f - u) * (1f - v), wB = u * (1f - v), wC = u * v, wD = (1f - u) * v;
        float r = 0f, g = 0f, b = 0f, tint = 0f;
        for (int i = 0; i < 4; i++) {
            float w = i == 0 ? wA : i == 1 ? wB : i == 2 ? wC : wD;
            // Colours are unpacked from 0xRRGGBB into 0..1 channels before blending.
            r += ((colors[i] >> 16) & 255) * w * (1f / 255f);
            g += ((colors[i] >> 8) & 255) * w * (1f / 255f);
            b += (colors[i] & 255) * w * (1f / 255f);
            tint += tints[i] * w;
        }
        // Height is planar within the triangle on either side of the diagonal u = v, matching the
        // mesh split. For u 0.5, v 0.25 and depths 0, 10, 20 at the first three corners, h = 0 +
        // 10·0.5 + 10·0.25 = 7.5.
        float h = u >= v ? depths[0] + (depths[1] - depths[0]) * u + (depths[2] - depths[1]) * v
                : depths[0] + (depths[2] - depths[3]) * u + (depths[3] - depths[0]) * v;
        float a = alpha * (1f / 255f), invAtlas = GlArrayHandles.getScale(atlasId);
        boolean rippleVertex = this.level == 0 && tileData.supportsRipples();
        output.add((localX + u) * 128f); output.add(h); output.add((localZ + v) * 128f); output.add(r); output.add(g); output.add(b); output.add(a);
        // Ripple vertices get the slope of their half-cell triangle divided by TILE_UNITS; other
        // surfaces stay flat.
        float gx = rippleVertex ? (u >= v ? depths[1] - depths[0] : depths[2] - depths[3]) / TILE_UNITS : 0f;
        float gz = rippleVertex ? (u >= v ? depths[2] - depths[1] : depths[3] - depths[0]) / TILE_UNITS : 0f;
        // The normal (-gx, 1, -gz) is divided by its length. A rise of 128 across the cell gives
        // gx 1 and a normal of about (-0.707, 0.707, 0).
        float inverse = (float) Math.sqrt(1f + gx * gx + gz * gz);
        output.add(-gx / inverse); output.add(1f / inverse); output.add(-gz / inverse);
        // Ripple surfaces use absolute cell coordinates, so the texture continues across chunk
        // borders; other surfaces repeat per cell. Both are scaled by GlArrayHandles.getScale for
        // this atlas.
        output.add((rippleVertex ? originX + localX + u : u) * invAtlas); output.add((rippleVertex ? originY + localZ + v : v) * invAtlas);
        output.add(level); output.add(tint); output.add(0f);
    }

    /**
     * A null atlas means level 0, which blocks scheduleBuild and makes hasCurrentMesh false.
     */
    boolean updateAtlas(TerrainAtlas atlas) {
        return setWaterLevel(atlas == null ? 0 : atlas.layerOf(atlasId));
    }

    /**
     * Bumps the version only on a change, but always reports whether water is present.
     */
    boolean setWaterLevel(int level) {
        if (waterLevel != level) { waterLevel = level; bumpVersion(); }
        return level > 0;
    }

    /**
     * Recomputes alpha and subdivision. A quality of 4 or more gives 4 subdivisions, 2 or 3 gives
     * 2, and anything lower gives 1; only level-0 ripple surfaces subdivide.
     */
    void updateAlpha() {
        int nextAlpha = computeAlpha();
        int nextSubdivisions = level == 0 && tileData != null && tileData.supportsRipples()
                ? (RenderSettings.qualityLevel >= 4 ? 4 : RenderSettings.qualityLevel >= 2 ? 2 : 1) : 1;
        if (alpha != nextAlpha || subdivisions != nextSubdivisions) {
            alpha = nextAlpha; subdivisions = nextSubdivisions; bumpVersion();
        }
    }

    /**
     * With alphaLevel 120, waveScale 0.5, qualityLevel 1 and light quality 0, the result is 75 +
     * 120·0.5 = 135, clamped to 0..255. A null tileData gives 255.
     */
    private int computeAlpha() {
        if (tileData == null) return 255;
        int bias = LightManager.getInstance().getQuality() <= 0 ? 75 : 0;
        float multiplier = RenderSettings.qualityLevel <= 1 ? tileData.waveScale : 1f;
        return clamp(Math.round(bias + tileData.alphaLevel * multiplier), 0, 255);
    }

    /**
     * Advances only when blendKey changes, by deltaTime × 0.05 with negative values ignored,
     * capped at 1. From 0.25 with deltaTime 5 it reaches 0.5.
     */
    float updateBlend(int blendKey, float deltaTime) {
        if (lastBlendKey != blendKey) { lastBlendKey = blendKey; blend = Math.min(1f, blend + Math.max(0f, deltaTime) * .05f); }
        return blend;
    }

    /**
     * Hands the current mesh to the caller, which then owns it; dispose here no longer frees it.
     * Its count and heights move into the previous fields, so renderPrevious and the mean getters
     * keep working. The built state is reset, so the next scheduleBuild rebuilds.
     */
    Mesh detachMesh() {
        Mesh oldMesh = mesh;
        prevVertexCount = vertexCount; prevMeanHeight = meanHeight; prevMeanY = meanY; mesh = null;
        builtVersion = Long.MIN_VALUE; builtLevel = 0; builtAlpha = Integer.MIN_VALUE;
        vertexCount = 0; meanHeight = Float.NaN; meanY = Float.NaN;
        return oldMesh;
    }

    float getBlend() { return blend; }
    int getBuiltLevel() { return builtLevel; }
    int getVertexCount() { return vertexCount; }
    boolean hasLevel(int level) { return waterLevel == level; }

    /**
     * Adopts a mesh built elsewhere. builtLevel becomes the current level, so hasCurrentMesh is
     * true at once, while builtVersion stays unset, so a rebuild is still scheduled. The blend key
     * is reset, so the next updateBlend call advances the fade.
     */
    void attachMesh(Mesh newMesh, int vertexCount, int level, float height, float verticalCenter, float blend) {
        if (level != waterLevel) {
            // Rewrite the per-vertex level attribute to the current water level.
            int floats = vertexCount * VERTEX_FLOATS;
            float[] vertices = new float[floats];
            newMesh.getVertices(0, floats, vertices, 0);
            for (int i = 0; i < vertexCount; i++) vertices[i * VERTEX_FLOATS + 12] = waterLevel;
            newMesh.setVertices(vertices, 0, floats);
        }
        mesh = newMesh; this.vertexCount = vertexCount; builtVersion = Long.MIN_VALUE; builtLevel = waterLevel; builtAlpha = alpha;
        // meanY is stored without the height offset because getMeanY adds it back.
        meanHeight = height; meanY = verticalCenter - getHeightOffset(); this.blend = blend;
        lastBlendKey = Integer.MIN_VALUE;
    }

    private static int clamp(int value, int min, int max) { return value < min ? min : value > max ? max : value; }
    /**
     * Falls back to the detached mesh's value while prevVertexCount is above zero, which lasts
     * until clearPrevious.
     */
    public float getMeanHeight() { return hasCurrentMesh() ? meanHeight : prevVertexCount > 0 ? prevMeanHeight : Float.NaN; }
    public float getMeanY() { return hasCurrentMesh() ? meanY + getHeightOffset() : prevVertexCount > 0 ? prevMeanY + getHeightOffset() : Float.NaN; }
    /**
     * Squared distance in cell units from the chunk centre, eight cells in from centerX and
     * centerY.
     */
    public float distanceSquaredTo(float x, float z) { float dx = centerX + 8f - x, dz = centerY + 8f - z; return dx * dx + dz * dz; }
    public float getWorldX() { return centerX * 128; }
    /**
     * Half the wave amplitude, rounded to a whole number.
     */
    public float getHeightOffset() { return Math.round(tileData.waveAmplitude * 0.5f); }
    public float getWorldY() { return centerY * 128; }
    /**
     * Gathers up to 16 flow points lying within 16 cells of this chunk's 16-cell span. The
     * parameters shadow the fields, so the range test uses this.originX while the output is placed
     * relative to the given origin and scaled by 128. A point at (105, 40) with origin (100, 32)
     * lands at (640, 1024). A repeated call with the same origin returns the cached count without
     * rescanning.
     */
    public int collectOverlays(int originX, int originZ) {
        if (originX == cachedX && originZ == cachedY) return overlayCount;
        cachedX = originX; cachedY = originZ; overlayCount = 0;
        float[][] points = tileData.flowPoints; if (points == null || points.length == 0) return 0;
        for (int i = 0; i < points.length && overlayCount < 16; i++) {
            float[] point = points[i];
            if (point == null || point.length < 4 || point[0] < this.originX - 16.0f || point[1] < this.originY - 16.0f
                    || point[0] > this.originX + 32.0f || point[1] > this.originY + 32.0f) continue;
            int j = overlayCount * 4;
            overlayData[j] = (point[0] - originX) * 128f; overlayData[j + 1] = (point[1] - originZ) * 128f;
            overlayData[j + 2] = point[2]; overlayData[j + 3] = point[3];
            ++overlayCount;
        }
        return overlayCount;
    }
    public float[] getOverlayData() { return overlayData; }
    /**
     * Draws the first vertexCount vertices as triangles, and nothing when the mesh is empty.
     */
    public void render(ShaderProgram shader) { if (mesh != null && vertexCount > 0) mesh.render(shader, GL20.GL_TRIANGLES, 0, vertexCount); }
    /**
     * Draws a mesh returned by detachMesh, using the count saved at detach time.
     */
    public void renderPrevious(Mesh oldMesh, ShaderProgram shader) { if (oldMesh != null && prevVertexCount > 0) oldMesh.render(shader, GL20.GL_TRIANGLES, 0, prevVertexCount); }
    public void clearPrevious() { prevVertexCount = 0; prevMeanHeight = Float.NaN; prevMeanY = Float.NaN; }
    public int getCurrentVertexCount() { return vertexCount; }
    /**
     * A mesh built for a level other than the current one does not count as current.
     */
    public boolean hasCurrentMesh() { return mesh != null && vertexCount > 0 && waterLevel > 0 && builtLevel == waterLevel; }
    private boolean isBuildCurrent() { return builtVersion == version && builtLevel == waterLevel && builtAlpha == alpha; }
    private void bumpVersion() { ++version; }
    /**
     * Clears loading before asking the pool to cancel, so any later finish or discard callback for
     * that job is ignored.
     */
    private void cancelPendingLoad() {
        if (!loading) return;
        loading = false; pendingVersion = Long.MIN_VALUE; TextureAssetManager.modelLoaderPool.cancelKey(loaderKey);
    }

    /**
     * Cancels pending work, frees the held mesh and restores the state the constructor sets. alpha
     * returns to MIN_VALUE, so the next updateAlpha bumps the version.
     */
    public void dispose() {
        cancelPendingLoad();
        if (mesh != null) TextureAssetManager.disposeRetainedMesh(mesh); mesh = null;
        ++version; builtVersion = Long.MIN_VALUE; vertexCount = 0; meanHeight = Float.NaN; meanY = Float.NaN;
        waterLevel = 0; builtLevel = 0; alpha = Integer.MIN_VALUE; builtAlpha = Integer.MIN_VALUE;
        blend = 0.25f; lastBlendKey = Integer.MIN_VALUE; overlayCount = 0; cachedX = Integer.MIN_VALUE; cachedY = Integer.MIN_VALUE;
        tiles = new WaterRegistry.CellKey[0]; cellIndices = Collections.emptyMap();
        lightLevels = Collections.emptyMap(); blendLevels = Collections.emptyMap(); tintLevels = Collections.emptyMap(); alphaValues = Collections.emptyMap();
    }

    /**
     * meanY averages the Y float at offset 1 of each vertex, and is NaN when there are no
     * vertices.
     */
    private static final class MeshBuildResult {
        final long version; final int level, alpha, vertexCount; final float meanHeight; final float[] vertices; final float meanY;
        MeshBuildResult(long version, int level, int alpha, float[] vertices, int vertexCount, float meanHeight) {
            this.version = version; this.level = level; this.alpha = alpha; this.vertices = vertices;
            this.vertexCount = vertexCount; this.meanHeight = meanHeight; float sum = 0f;
            for (int i = 1; i < vertices.length; i += VERTEX_FLOATS) sum += vertices[i];
            meanY = vertexCount > 0 ? sum / vertexCount : Float.NaN;
        }
    }
}
