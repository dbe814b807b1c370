/*
 * Turns an ObjectGrid's terrain cells into floor triangles, and separately gathers the set of tile
 * ids those cells reference. Every build path first checks canBuildMesh. Then emitPasses walks the
 * layers, emitRow walks the clipped X/Z cell range, and each cell goes to emitFloorQuad or
 * emitMeshCell, which compute heights, colours, texture layer and per-triangle lighting and push
 * vertices into a VertexSink. The sink decides the output: FloatVertexSink appends floats,
 * CountingSink only counts reserved vertices, and ByteBufferSink writes interleaved bytes into a
 * pre-sized slice. Byte meshes need a counting pass before the writing pass so each per-level
 * slice is sized exactly, and a BooleanSupplier is polled throughout so a build can stop early.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.scene.FlatTile;
import com.alrevia.xyren.client.scene.TerrainChunkData;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

/**
 * Builds terrain floor meshes, either as packed vertex floats or as
 * interleaved vertex bytes laid out for {@link TextureAssetManager}'s
 * floor vertex stride. Cell indices are scaled by {@code 128} to vertex
 * coordinates.
 */
public final class TerrainMeshBuilder2 {

    /** Number of floor-vertex floats emitted per vertex. */
    public  static final int VERTEX_FLOATS = 15;

    /**
     * Shared result for every empty or cancelled float build, so callers must not write into the
     * returned array.
     */
    private static final float[] EMPTY_FLOATS = new float[0];

    /**
     * Upper bound on the starting capacity from estimateFloatCount only; the FloatArray still
     * grows past it.
     */
    private static final int MAX_FLOATS = 122880;

    private TerrainMeshBuilder2() {}

    /**
     * Cell index to vertex coordinate factor: cell (cx, cz) spans [cx*128, (cx+1)*128) on each
     * axis, and mesh vertex coordinates go back to cell indices with >> 7.
     */
    private static final int TILE_SIZE        = 128;
    /** Sentinel marking an unset corner colour. */
    static final int UNSET    = 12345678;
    /** Texture-layer offset used for cells flagged for flat shading. */
    static final float FLAT_SHADE  = 0.375f;

    // -------------------------------------------------------------------------
    // Tile index collection
    // -------------------------------------------------------------------------

    /**
     * Collects the unique tile indices referenced by cells on the given layer.
     *
     * @param grid  the object grid to scan
     * @param layer the layer to collect tile indices from
     * @return array of unique tile indices
     */
    public static int[] collectIndices(ObjectGrid grid, int layer) {
        return collectIndicesSpan(grid, layer, layer);
    }

    /**
     * Collects the unique tile indices referenced by cells on a span of layers.
     *
     * @param grid     the object grid to scan
     * @param minLayer first layer to collect
     * @param maxLayer last layer to collect (inclusive)
     * @return array of unique tile indices
     */
    public static int[] collectIndicesSpan(ObjectGrid grid, int minLayer, int maxLayer) {
        // The full-range bounds rely on clamp and the long widening in collectIndicesWithOptions
        // to cover the whole grid without int overflow.
        return collectIndicesInRange(grid, minLayer, maxLayer, 0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Collects the unique tile indices referenced by cells on a layer span,
     * limited to an X/Z cell-index rectangle.
     */
    public static int[] collectIndicesInRange(ObjectGrid grid, int minLayer, int maxLayer,
                                              int minX, int maxX, int minZ, int maxZ) {
        return collectIndicesWithOptions(grid, minLayer, maxLayer, minX, maxX, minZ, maxZ,
                new TerrainBlendMap.RenderSettings());
    }

    /**
     * Scans cells and their overlays over the layer span and X/Z rectangle and adds every tile id
     * found to one IntSet, so duplicates collapse and the order of the returned array follows the
     * set, not the grid.
     */
    static int[] collectIndicesWithOptions(ObjectGrid grid, int minLayer, int maxLayer,
                                           int minX, int maxX, int minZ, int maxZ,
                                           TerrainBlendMap.RenderSettings settings) {
        IntSet set = new IntSet();
        if (grid == null || grid.tiles == null) return new int[0];
        // At quality 5 or more a 3-cell margin widens the X/Z rectangle and the layer bounds are
        // dropped so every layer is scanned; below that the scan covers exactly the requested
        // span.
        int margin = settings.quality >= 5 ? 3 : 0;
        int colMin = margin > 0 ? 0 : Math.max(0, minLayer);
        int colMax = margin > 0 ? grid.tiles.length - 1 : maxLayer;
        for (int li = colMin; li <= colMax && li < grid.tiles.length; li++) {
            FloorInstance[][] cn;
            try {
                cn = grid.tiles[li];
            } catch (ArrayIndexOutOfBoundsException ignored) {
                // Skip layers the grid cannot index.
                continue;
            }
            if (cn == null) continue;
            int xStart = TerrainMeshBuilder2.clamp(minX - margin, 0, cn.length);
            // Widening to long keeps maxX + margin from wrapping when maxX is Integer.MAX_VALUE,
            // and clamping to [xStart, length] makes an inverted range empty: minX 10, maxX 5,
            // margin 0 gives xStart 10 and xEnd 10.
            int xEnd = TerrainMeshBuilder2.clamp((int) Math.min(Integer.MAX_VALUE, (long) maxX + margin), xStart, cn.length);
            for (int x = xStart; x < xEnd; x++) {
                FloorInstance[] col = cn[x];
                if (col == null) continue;
                // minZ - margin can go negative (minZ 0 with margin 3 gives -3) and is clamped up
                // to 0.
                int zStart = TerrainMeshBuilder2.clamp(minZ - margin, 0, col.length);
                int zEnd = TerrainMeshBuilder2.clamp((int) Math.min(Integer.MAX_VALUE, (long) maxZ + margin), zStart, col.length);
                for (int z = zStart; z < zEnd; z++) {
                    FloorInstance cell = col[z];
                    if (cell != null) {
                        addTileIndices(set, cell, settings);
                        // The overlay is passed separately; addTileIndices returns at once for a
                        // null overlay.
                        addTileIndices(set, cell.linkedInstance, settings);
                    }
                }
            }
        }
        // An empty range or grid yields an empty array.
        return set.iterator().toArray().toArray();
    }

    /**
     * Adds tile ids of flat cells (triangle 0, plus triangle 1 for split cells), of every
     * mesh-cell triangle, and, when blending is on, the depth tile of a cell with positive depth
     * and a non-negative depth tile.
     */
    private static void addTileIndices(IntSet set, FloorInstance cell,
                                       TerrainBlendMap.RenderSettings settings) {
        if (cell == null) return;
        if (cell.flatTile != null) {
            TerrainBlendMap.addTilesAt(set, cell, 0, settings);
            if (cell.split) {
                TerrainBlendMap.addTilesAt(set, cell, 1, settings);
            }
        }
        if (cell.shapedTile != null) {
            for (int i = 0; i < cell.shapedTile.triangleA.length; i++) {
                TerrainBlendMap.addTilesAt(set, cell, i, settings);
            }
        }
        if (settings.blendEnabled && cell.alpha > 0 && cell.tertiaryId >= 0) set.add(cell.tertiaryId);
    }

    /**
     * Early-exit pre-check used by canBuildMesh: true at the first in-range cell with flat data,
     * mesh data or an overlay; unlike the collection scan it applies no margin and always honours
     * the layer bounds.
     */
    static boolean hasRenderableTiles(ObjectGrid grid, int minLayer, int maxLayer,
                                      int minX, int maxX, int minZ, int maxZ) {
        if (grid == null || grid.tiles == null) return false;
        for (int li = Math.max(0, minLayer); li <= maxLayer && li < grid.tiles.length; li++) {
            FloorInstance[][] cn = grid.tiles[li];
            if (cn == null) continue;
            int xStart = clamp(minX, 0, cn.length);
            int xEnd = clamp(maxX, xStart, cn.length);
            for (int x = xStart; x < xEnd; x++) {
                FloorInstance[] col = cn[x];
                if (col == null) continue;
                int zStart = clamp(minZ, 0, col.length);
                int zEnd = clamp(maxZ, zStart, col.length);
                for (int z = zStart; z < zEnd; z++) {
                    FloorInstance cell = col[z];
                    if (cell != null && (cell.flatTile != null || cell.shapedTile != null || cell.linkedInstance != null)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Mesh building
    // -------------------------------------------------------------------------

    /**
     * Builds a terrain floor mesh for the given layer as packed floor-vertex
     * floats. Returns a float array with {@value VERTEX_FLOATS} entries per
     * vertex, 3 vertices per triangle.
     *
     * @param grid  the object grid providing cell, height, and flag data
     * @param layer the layer to render
     * @param atlas texture atlas for UV computation and layer assignment
     * @return packed floor-vertex floats
     */
    public static float[] buildMesh(ObjectGrid grid, int layer, TerrainAtlas atlas) {
        return buildMeshRange(grid, layer, layer, atlas);
    }

    /**
     * Builds a terrain floor mesh across the supplied layer span.
     */
    public static float[] buildMeshRange(ObjectGrid grid, int minLayer, int maxLayer, TerrainAtlas atlas) {
        return buildMeshClipped(grid, minLayer, maxLayer, atlas,
                0, Integer.MAX_VALUE, 0, Integer.MAX_VALUE);
    }

    /**
     * Builds a terrain floor mesh emitting only cells whose tile position
     * lies within {@code [minX, maxX)} x {@code [minZ, maxZ)}.
     */
    public static float[] buildMeshClipped(ObjectGrid grid, int minLayer, int maxLayer,
                                           TerrainAtlas atlas,
                                           int minX, int maxX, int minZ, int maxZ) {
        return buildMeshCancellable(grid, minLayer, maxLayer, atlas,
                minX, maxX, minZ, maxZ, null);
    }

    /**
     * Builds a floor mesh like {@link #buildMeshClipped} but polls
     * {@code cancelled} while emitting cells and returns an empty mesh once
     * it reports true.
     */
    public static float[] buildMeshCancellable(ObjectGrid grid, int minLayer, int maxLayer,
                                               TerrainAtlas atlas,
                                               int minX, int maxX, int minZ, int maxZ,
                                               BooleanSupplier cancelled) {
        return buildMeshWithOptions(grid, minLayer, maxLayer, atlas,
                minX, maxX, minZ, maxZ, cancelled, new TerrainBlendMap.RenderSettings());
    }

    /**
     * Returns the shared empty array when the grid cannot be built, when cancelled, or when no
     * vertex was emitted, since FloatVertexSink only allocates on its first vertex.
     */
    static float[] buildMeshWithOptions(ObjectGrid grid, int minLayer, int maxLayer,
                                        TerrainAtlas atlas,
                                        int minX, int maxX, int minZ, int maxZ,
                                        BooleanSupplier cancelled,
                                        TerrainBlendMap.RenderSettings settings) {
        if (!canBuildMesh(grid, minLayer, maxLayer, atlas, minX, maxX, minZ, maxZ, cancelled)) {
            return EMPTY_FLOATS;
        }
        // One sink collects every level, so emitPasses gets a null levels array.
        FloatVertexSink floors =
                new FloatVertexSink(estimateFloatCount(minX, maxX, minZ, maxZ));
        if (!emitPasses(floors, null, grid, minLayer, maxLayer, atlas,
                minX, maxX, minZ, maxZ, cancelled, settings,
                TerrainBlendMap.cachedGridFor(grid.tiles, settings))) {
            return EMPTY_FLOATS;
        }
        // toArray copies only the used size, and addVertex always adds VERTEX_FLOATS entries, so
        // the length is a multiple of 15.
        return floors.vertices != null ? floors.vertices.toArray() : EMPTY_FLOATS;
    }

    /**
     * Builds the floors of one layer as float vertices, grouped by the level
     * each cell reports, with a vertex count per level.
     */
    static MeshResult buildSideMeshes(ObjectGrid grid, int layer, TerrainAtlas atlas,
                                      int minX, int maxX, int minZ, int maxZ,
                                      BooleanSupplier cancelled,
                                      TerrainBlendMap.RenderSettings settings) {
        // Only layers 0 to 3 are accepted because there are exactly four level sinks, and emitRow
        // falls back to the layer index when a cell's level is out of range.
        if (layer < 0 || layer >= 4 ||
                !canBuildMesh(grid, layer, layer, atlas, minX, maxX, minZ, maxZ, cancelled)) {
            return MeshResult.EMPTY;
        }
        FloatVertexSink[] sinks = new FloatVertexSink[4];
        for (int i = 0; i < sinks.length; i++) {
            // The sink for the built layer gets the area estimate; the others start with room for
            // 6 vertices (90 floats).
            sinks[i] = new FloatVertexSink(i == layer
                    ? estimateFloatCount(minX, maxX, minZ, maxZ) : VERTEX_FLOATS * 6);
        }
        if (!emitPasses(null, sinks, grid, layer, layer, atlas,
                minX, maxX, minZ, maxZ, cancelled, settings,
                TerrainBlendMap.cachedGridFor(grid.tiles, settings))) {
            return MeshResult.EMPTY;
        }
        // counts holds vertices per level, and floats are copied in level order, so a level starts
        // at the sum of earlier counts times 15: counts {6, 3, 0, 0} give 135 floats with level 1
        // at float 90.
        int[] counts = new int[sinks.length];
        int total = 0;
        for (int i = 0; i < sinks.length; i++) {
            FloatArray vertices = sinks[i].vertices;
            if (vertices == null) continue;
            counts[i] = vertices.size / VERTEX_FLOATS;
            total += vertices.size;
        }
        // An all-empty output returns the shared EMPTY instance instead of a zero-length copy.
        if (total == 0) return MeshResult.EMPTY;
        float[] out = new float[total];
        int offset = 0;
        for (FloatVertexSink sink : sinks) {
            FloatArray vertices = sink.vertices;
            if (vertices == null || vertices.size <= 0) continue;
            System.arraycopy(vertices.items, 0, out, offset, vertices.size);
            offset += vertices.size;
        }
        return new MeshResult(out, counts);
    }

    /**
     * Builds interleaved vertex bytes in two passes: a count pass sizes the
     * buffer per level, then the emit pass fills it. Returns {@code null}
     * when cancelled or when the emitted data does not match the counts.
     */
    static ByteMeshResult buildByteMesh(ObjectGrid grid, int layer, TerrainAtlas atlas,
                                        int minX, int maxX, int minZ, int maxZ,
                                        int originTileX, int originTileZ,
                                        BooleanSupplier cancelled,
                                        TerrainBlendMap.RenderSettings settings) {
        // An invalid layer or unbuildable grid returns null only when cancellation caused it, so
        // callers can tell a stopped build from one with nothing to draw.
        if (layer < 0 || layer >= 4 ||
                !canBuildMesh(grid, layer, layer, atlas, minX, maxX, minZ, maxZ, cancelled)) {
            return cancelled != null && cancelled.getAsBoolean()
                    ? null : ByteMeshResult.EMPTY;
        }

        // One counter per level; emitRow routes each cell to the counter chosen by grid.levelOf.
        CountingSink[] counters = {
            new CountingSink(), new CountingSink(),
            new CountingSink(), new CountingSink()
        };
        // No cache is passed here: CountingSink.reserveVertices returns true, so both emit methods
        // return before they touch the cache or add a vertex.
        if (!emitPasses(null, counters, grid, layer, layer, atlas,
                minX, maxX, minZ, maxZ, cancelled, settings, null)) {
            return null;
        }

        int[] counts = new int[counters.length];
        int total = 0;
        for (int i = 0; i < counts.length; i++) {
            counts[i] = counters[i].count;
            total += counts[i];
        }

        // With counts {6, 3, 0, 0} and stride 48 the array is 432 bytes; level 0 fills [0, 288)
        // and level 1 fills [288, 432). multiplyExact throws instead of wrapping on overflow.
        int stride = TextureAssetManager.floorVertexStride;
        byte[] bytes = total == 0 ? ByteMeshResult.EMPTY.bytes
                : new byte[Math.multiplyExact(total, stride)];
        ByteBufferSink[] sinks = new ByteBufferSink[counts.length];
        int offset = 0;
        for (int i = 0; i < counts.length; i++) {
            int length = counts[i] * stride;
            // wrap with an offset sets position to offset and limit to offset + length on the
            // shared array, so each sink sees only its level's slice and remaining() starts at
            // length.
            ByteBuffer buffer = ByteBuffer.wrap(bytes, offset, length)
                    .order(ByteOrder.nativeOrder());
            // The origin tile is scaled to vertex units so ByteBufferSink writes positions
            // relative to it.
            sinks[i] = new ByteBufferSink(buffer, originTileX * (float) TILE_SIZE,
                    originTileZ * (float) TILE_SIZE);
            offset += length;
        }
        // This pass must route and skip cells exactly as the count pass did; any mismatch leaves a
        // slice overflowed or unfilled.
        if (!emitPasses(null, sinks, grid, layer, layer, atlas,
                minX, maxX, minZ, maxZ, cancelled, settings,
                TerrainBlendMap.cachedGridFor(grid.tiles, settings))) {
            return null;
        }
        boolean hasShading = false;
        for (ByteBufferSink sink : sinks) {
            // Every slice must be exactly full with no skipped reservation, otherwise the whole
            // mesh is discarded as null.
            if (!sink.isComplete()) return null;
            hasShading |= sink.shaded;
        }
        // hasShading is true when any sink saw flagShadedQuad.
        return total == 0 ? ByteMeshResult.EMPTY
                : new ByteMeshResult(bytes, counts, hasShading);
    }

    /**
     * Requires grid cells, heights, atlas and the shared palette, no cancellation yet, and at
     * least one renderable cell in range; false stops a build before any sink is created.
     */
    private static boolean canBuildMesh(ObjectGrid grid, int minLayer, int maxLayer,
                                        TerrainAtlas atlas,
                                        int minX, int maxX, int minZ, int maxZ,
                                        BooleanSupplier cancelled) {
        return grid != null && grid.tiles != null && grid.heights != null && atlas != null
                && TrigTables.colorPalette != null && !isCancelled(cancelled)
                && hasRenderableTiles(grid, minLayer, maxLayer, minX, maxX, minZ, maxZ);
    }

    /**
     * Caps each axis at 104 cells and assumes 6 vertices per cell: 8 by 8 cells give 8*8*6*15 =
     * 5760 floats, a full-range clip gives 104*104*90 = 973440, capped to 122880, and an empty or
     * inverted range counts as one cell, so the floor of 1024 applies.
     */
    private static int estimateFloatCount(int minX, int maxX, int minZ, int maxZ) {
        int columns = Math.max(1, Math.min(104, maxX - minX));
        int rows = Math.max(1, Math.min(104, maxZ - minZ));
        return Math.max(1024,
                Math.min(columns * rows * 6 * VERTEX_FLOATS, MAX_FLOATS));
    }

    /**
     * Runs emitRow once per layer in [max(0, minLayer), maxLayer] the grid has, writing to floors
     * or, when levels is non-null, to the per-level sinks; returns false once cancellation is seen
     * before, during or after any layer, so partial output is never reported as complete.
     */
    private static boolean emitPasses(VertexSink floors, VertexSink[] levels, ObjectGrid grid,
                                      int minLayer, int maxLayer, TerrainAtlas atlas,
                                      int minX, int maxX, int minZ, int maxZ,
                                      BooleanSupplier cancelled,
                                      TerrainBlendMap.RenderSettings settings,
                                      TerrainBlendMap.TerrainGridCache cache) {
        for (int layer = Math.max(0, minLayer);
             layer <= maxLayer && layer < grid.tiles.length; layer++) {
            if (isCancelled(cancelled)) return false;
            emitRow(floors, grid, layer, atlas, minX, maxX, minZ, maxZ,
                    cancelled, settings, cache, levels);
            if (isCancelled(cancelled)) return false;
        }
        return !isCancelled(cancelled);
    }

    private static boolean isCancelled(BooleanSupplier cancelled) {
        return cancelled != null && cancelled.getAsBoolean();
    }

    /**
     * Emits floor triangles for the cells of one layer.
     */
    private static void emitRow(VertexSink floors, ObjectGrid grid, int currentLayer,
                                TerrainAtlas atlas, int minX, int maxX, int minZ, int maxZ,
                                BooleanSupplier cancelled, TerrainBlendMap.RenderSettings settings,
                                TerrainBlendMap.TerrainGridCache cache,
                                VertexSink[] levels) {
        FloorInstance[][] cn;
        int[][] heights;
        try {
            cn  = grid.tiles[currentLayer];
            heights = grid.heights[currentLayer];
        } catch (ArrayIndexOutOfBoundsException ignored) {
            // A layer missing from the grid is treated as empty.
            return;
        }
        // Both the cells and the heights of the layer are needed; a missing one leaves the layer
        // empty.
        if (cn == null || heights == null) return;

        int[] palette = TrigTables.colorPalette;
        if (palette == null) return;

        // Heights are indexed by corner, so the cell at cnx needs height columns cnx and cnx + 1;
        // emitFloorQuad checks against this length.
        int heightsCnx = heights.length;
        int cnxStart = clamp(minX, 0, cn.length);
        int cnxEnd   = clamp(maxX, cnxStart, cn.length);
        HeightSampler water = grid.getWaterRegistry();
        // One TileLighting serves the whole layer; setCell must run before each triangle's
        // computeShading.
        TileLighting lighting = new TileLighting(grid.getChunkX(), grid.getChunkZ());
        for (int cnx = cnxStart; cnx < cnxEnd; cnx++) {
            if (isCancelled(cancelled)) return;
            FloorInstance[] col = cn[cnx];
            if (col == null) continue;
            int czStart = clamp(minZ, 0, col.length);
            int czEnd   = clamp(maxZ, czStart, col.length);
            for (int cnz = czStart; cnz < czEnd; cnz++) {
                if (isCancelled(cancelled)) return;
                FloorInstance currentCell = col[cnz];
                if (currentCell == null) continue;
                // Cells without mesh or flat data emit nothing here.
                if (currentCell.shapedTile == null && currentCell.flatTile == null) continue;
                VertexSink currentFloors = floors;
                if (levels != null) {
                    int levelIndex = grid.levelOf(currentCell);
                    // A level outside the sink array falls back to the layer being built, which
                    // the per-level callers keep within [0, 4).
                    currentFloors = levels[levelIndex >= 0 && levelIndex < levels.length
                            ? levelIndex : currentLayer];
                }

                // Mesh cell: one triangle per entry, each with its own tile.
                if (currentCell.shapedTile != null) {
                    emitMeshCell(currentFloors, cn, water, currentLayer, cache, currentCell,
                            currentCell.shapedTile, cnx, cnz, palette, atlas,
                            1f, settings, lighting);
                    // A cell with both mesh and flat data is drawn only as a mesh.
                    continue;
                }

                // Regular two-triangle quad from heights[cnx..cnx+1][cnz..cnz+1].
                emitFloorQuad(currentFloors, cn, water, currentLayer, cache, currentCell,
                        currentCell.flatTile, heights, heightsCnx, cnx, cnz, palette,
                        atlas, 1f, settings, lighting);
            }
        }
    }

    /**
     * Emits one floor quad as two triangles.
     */
    private static void emitFloorQuad(VertexSink floors, FloorInstance[][] cn,
                                      HeightSampler water, int currentLayer,
                                      TerrainBlendMap.TerrainGridCache cache,
                                      FloorInstance currentCell, FlatTile floor,
                                      int[][] heights, int heightsCnx,
                                      int cnx, int cnz, int[] palette, TerrainAtlas atlas,
                                      float polyM, TerrainBlendMap.RenderSettings settings,
                                      TileLighting lighting) {
        // No height column exists past cnx, so there is no quad.
        if (cnx + 1 >= heightsCnx) return;
        int[] leftCol  = heights[cnx];
        int[] rightCol = heights[cnx + 1];
        // The far corners (cnz + 1) must exist in both height columns.
        if (leftCol == null || rightCol == null
                || cnz + 1 >= leftCol.length || cnz + 1 >= rightCol.length) return;

        // Reservation comes first: CountingSink counts 6 (or 0 for an unset quad) and always
        // skips, and ByteBufferSink skips when its slice lacks room; reserving 0 for an unset quad
        // keeps both passes in step, since that quad returns below before emitting.
        if (floors.reserveVertices(floor.neColor == UNSET ? 0 : 6)) return;
        // sampleHeight adds nothing unless blending is enabled.
        float h00 = leftCol[cnz]      + sampleHeight(settings, cn, water, currentLayer, cnx, cnz);
        float h10 = rightCol[cnz]     + sampleHeight(settings, cn, water, currentLayer, cnx + 1, cnz);
        float h11 = rightCol[cnz + 1] + sampleHeight(settings, cn, water, currentLayer, cnx + 1, cnz + 1);
        float h01 = leftCol[cnz + 1]  + sampleHeight(settings, cn, water, currentLayer, cnx, cnz + 1);

        int x1 = cnx * TILE_SIZE,       z1 = cnz * TILE_SIZE;
        int x2 = (cnx + 1) * TILE_SIZE, z2 = (cnz + 1) * TILE_SIZE;
        // shadeWeight may mark the sink as shaded; its weight is added to the atlas layer index.
        float shade = shadeWeight(floors, currentCell, -1, settings, currentCell.shadeFlags != 0);

        int t0 = TerrainBlendMap.blendedTileAt(currentCell, 0, settings);
        // Negative tile ids are passed to touchLayer as 65535.
        float tIdx = atlas.touchLayer(t0 < 0 ? 65535 : t0) + shade;
        float textureM = polyM * cache.coverageAt(currentCell, t0);

        // colour11 must be set; it anchors both triangles.
        if (floor.neColor == UNSET) return;
        int c0 = floor.neColor;
        // Unset corners borrow colour11, so a quad with only colour11 set is one flat colour.
        int c1 = floor.nwColor != UNSET ? floor.nwColor : c0;
        int c2 = floor.swColor != UNSET ? floor.swColor : c0;
        int c3 = floor.seColor != UNSET ? floor.seColor : c0;
        boolean flatTop = isFlatTop(currentCell, currentLayer);
        // Tile 0 and negative tiles use a texture scale of 1.
        lighting.setCell(cnx, cnz, t0 > 0 ? GlArrayHandles.getScale(t0) : 1f,
                flatTop);
        // The first triangle uses corners 11, 01, 00 and the second 11, 00, 10, so both share the
        // 11-00 diagonal and each gets its own shading plane.
        lighting.computeShading(x2, h11, z2, x1, h01, z2, x1, h00, z1);
        emitFloorVertex(floors, x2, h11, z2, c0, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 0, x2, z2, c0, t0));
        emitFloorVertex(floors, x1, h01, z2, c1, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 0, x1, z2, c1, t0));
        emitFloorVertex(floors, x1, h00, z1, c2, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 0, x1, z1, c2, t0));

        // A split cell may use a second tile for the second triangle; when it differs, layer,
        // coverage and lighting scale are recomputed, and setCell clears the first triangle's
        // shading before the next computeShading.
        if (currentCell.split) {
            int t1 = TerrainBlendMap.blendedTileAt(currentCell, 1, settings);
            if (t1 != t0) {
                t0 = t1;
                tIdx = atlas.touchLayer(t0 < 0 ? 65535 : t0)
                        + shade;
                textureM = polyM * cache.coverageAt(currentCell, t0);
                lighting.setCell(cnx, cnz, t0 > 0 ? GlArrayHandles.getScale(t0) : 1f,
                        flatTop);
            }
        }
        lighting.computeShading(x2, h11, z2, x1, h00, z1, x2, h10, z1);
        // Triangle index 1 is passed to colourAt for every vertex of the second triangle.
        emitFloorVertex(floors, x2, h11, z2, c0, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 1, x2, z2, c0, t0));
        emitFloorVertex(floors, x1, h00, z1, c2, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 1, x1, z1, c2, t0));
        emitFloorVertex(floors, x2, h10, z1, c3, palette, lighting, tIdx, textureM,
                cache.colourAt(currentCell, 1, x2, z1, c3, t0));
    }

    /**
     * Emits the triangles of a mesh cell, each with its own tile and corner
     * colours. Triangles with an unset first colour or out-of-range vertex
     * indices are skipped.
     */
    private static void emitMeshCell(VertexSink floors, FloorInstance[][] cn,
                                     HeightSampler water, int currentLayer,
                                     TerrainBlendMap.TerrainGridCache cache,
                                     FloorInstance currentCell,
                                     TerrainChunkData mesh, int cnx, int cnz,
                                     int[] palette, TerrainAtlas atlas,
                                     float polyM, TerrainBlendMap.RenderSettings settings,
                                     TileLighting lighting) {
        int[] vx = mesh.vertexX;
        int[] vy = mesh.vertexY;
        int[] vz = mesh.vertexZ;
        int[] a  = mesh.triangleA;
        int[] b  = mesh.triangleB;
        int[] c  = mesh.triangleC;
        int[] cA = mesh.triangleColorA;
        int[] cB = mesh.triangleColorB;
        int[] cC = mesh.triangleColorC;
        // b, c, colourB and colourC are indexed by i without checks, so they must be at least as
        // long as triangleA.
        if (vx == null || a == null || cA == null) return;

        int shadeFlags = currentCell.shadeFlags;
        for (int i = 0; i < a.length; i++) {
            int colour0 = cA[i];
            // A triangle with an unset first colour is skipped before reservation, so both byte
            // passes skip it alike.
            if (colour0 == UNSET) continue;
            int ia = a[i];
            int ib = b[i];
            int ic = c[i];
            // Vertex indices must fall inside vertexX; vertexY and vertexZ are read at the same
            // indices.
            if (ia < 0 || ib < 0 || ic < 0
                    || ia >= vx.length || ib >= vx.length || ic >= vx.length) continue;
            if (floors.reserveVertices(3)) continue;

            int tileId = TerrainBlendMap.blendedTileAt(currentCell, i, settings);
            // Bit i of shadeFlags selects flat shading for triangle i.
            float tIdx = atlas.touchLayer(
                    tileId < 0 ? 65535 : tileId)
                    + shadeWeight(floors, currentCell, i, settings,
                    (shadeFlags & (1 << i)) != 0);
            float sx = tileId > 0 ? GlArrayHandles.getScale(tileId) : 1f;
            float textureM = polyM * cache.coverageAt(currentCell, tileId);
            // A vertex coordinate >> 7 gives the cell it lies in, for example 300 >> 7 = 2, where
            // the extra height is sampled.
            float ha = vy[ia] + sampleHeight(settings, cn, water, currentLayer,
                    vx[ia] >> 7, vz[ia] >> 7);
            float hb = vy[ib] + sampleHeight(settings, cn, water, currentLayer,
                    vx[ib] >> 7, vz[ib] >> 7);
            float hc = vy[ic] + sampleHeight(settings, cn, water, currentLayer,
                    vx[ic] >> 7, vz[ic] >> 7);
            // Lighting is reset to the owning cell before each triangle's own computeShading.
            lighting.setCell(cnx, cnz, sx, isFlatTop(currentCell, currentLayer));
            lighting.computeShading(vx[ia], ha, vz[ia], vx[ib], hb, vz[ib],
                    vx[ic], hc, vz[ic]);

            emitFloorVertex(floors, vx[ia], ha, vz[ia], cA[i], palette, lighting, tIdx, textureM,
                    cache.colourAt(currentCell, i, vx[ia], vz[ia], cA[i], tileId));
            emitFloorVertex(floors, vx[ib], hb, vz[ib], cB[i], palette, lighting, tIdx, textureM,
                    cache.colourAt(currentCell, i, vx[ib], vz[ib], cB[i], tileId));
            emitFloorVertex(floors, vx[ic], hc, vz[ic], cC[i], palette, lighting, tIdx, textureM,
                    cache.colourAt(currentCell, i, vx[ic], vz[ic], cC[i], tileId));
        }
    }

    /**
     * With blending on, adds HeightSampler.sampleDepth at the given cell; otherwise stored heights
     * are used unchanged.
     */
    private static float sampleHeight(TerrainBlendMap.RenderSettings settings,
                                      FloorInstance[][] cn, HeightSampler water,
                                      int currentLayer, int cnx, int cnz) {
        return settings.blendEnabled ? HeightSampler.sampleDepth(
                cn, water, currentLayer, cnx, cnz) : 0f;
    }

    /** Returns the cell at {@code (cx, cz)} or {@code null} if out of bounds. */
    private static FloorInstance cellAt(FloorInstance[][] cn, int cx, int cz) {
        if (cn == null || cx < 0 || cx >= cn.length) return null;
        FloorInstance[] col = cn[cx];
        return (col == null || cz < 0 || cz >= col.length) ? null : col[cz];
    }

    /** Clamps an int to the inclusive range {@code [lo, hi]}. */
    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /** Clamps a float to the inclusive range {@code [lo, hi]}. */
    private static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    /**
     * Returns true when a cell on layer 0 gets world-aligned UVs and slope
     * shading.
     */
    private static boolean isFlatTop(FloorInstance currentCell, int currentLayer) {
        // Only cells passing this get world-aligned UV offsets and slope shading in TileLighting;
        // all others start UVs at 0 with no slope.
        return currentLayer == 0 && (currentCell.flatTile != null && currentCell.flatTile.flat)
                && currentCell.alpha <= 0 && !currentCell.animated
                && !currentCell.locked;
    }

    /**
     * Flat-shaded triangles add FLAT_SHADE to the layer index and mark the sink; otherwise the
     * weight comes from extraWeightAt, with triangle -1 for flat quads.
     */
    private static float shadeWeight(VertexSink floors, FloorInstance currentCell,
                                     int triangle,
                                     TerrainBlendMap.RenderSettings settings,
                                     boolean flatShade) {
        if (flatShade) {
            floors.flagShadedQuad();
            return FLAT_SHADE;
        }
        return TerrainBlendMap.extraWeightAt(currentCell, triangle, settings);
    }

    /**
     * Position inside the cell in cell units: a vertex 64 past the origin gives 0.5.
     */
    private static float relativeOffset(int vertex, int origin) {
        return (vertex - origin) / (float) TILE_SIZE;
    }

    /**
     * gpuRgb >= 0 wins; otherwise the low 16 bits of c index the palette unless they equal 24910
     * or fall outside it, leaving 0xFF00FF.
     */
    private static void emitFloorVertex(VertexSink floors, int vertexX,
                                        float vertexY, int vertexZ, int c, int[] palette,
                                        TileLighting lighting, float tIdx,
                                        float textureM, int gpuRgb) {
        int rgb = gpuRgb >= 0 ? gpuRgb : 0xFF00FF;
        int tile = c & 0xFFFF;
        if (gpuRgb < 0 && tile != 24910
                && tile >= 0 && tile < palette.length) {
            rgb = palette[tile];
        }
        float yFraction = vertexY / (float) TILE_SIZE;
        // With no slope and scale 1, u runs from u0 at baseX to u0 + 1 at baseX + 128, while v is
        // flipped: v0 + 1 at baseZ and v0 at baseZ + 128; height shifts both through slopeX and
        // slopeZ.
        float u = lighting.u0 + (relativeOffset(vertexX, lighting.baseX)
                + yFraction * lighting.slopeX) * lighting.scale;
        float v = lighting.v0 + (1f - relativeOffset(vertexZ, lighting.baseZ)
                + yFraction * lighting.slopeZ) * lighting.scale;
        floors.addVertex(vertexX, vertexY, vertexZ, rgb,
                textureM, u, v, tIdx, lighting.normalX,
                lighting.normalScale, lighting.normalZ);
    }

    /**
     * reserveVertices returning true tells the caller to skip the coming vertices; by default
     * nothing is skipped and the shading mark is ignored.
     */
    private interface VertexSink {
        default boolean reserveVertices(int vertices) {
            return false;
        }

        default void flagShadedQuad() {
        }

        void addVertex(int x, float y, int z, int rgb, float textureM,
                       float u, float v, float tIdx,
                       float normalX, float normalScale, float normalZ);
    }

    /**
     * vertices holds all levels back to back; counts[i] is level i's vertex count, used to find
     * each level's start.
     */
    static final class MeshResult {
        private static final MeshResult EMPTY =
                new MeshResult(EMPTY_FLOATS, new int[4]);

        final float[] vertices;
        final int[] counts;

        MeshResult(float[] vertices, int[] counts) {
            this.vertices = vertices;
            this.counts = counts;
        }
    }

    static final class ByteMeshResult {
        static final ByteMeshResult EMPTY =
                new ByteMeshResult(new byte[0], new int[4]);

        final byte[] bytes;
        final int[] counts;
        final boolean hasShading;

        /**
         * The package constructor always reports no shading; only buildByteMesh sets it.
         */
        ByteMeshResult(byte[] bytes, int[] counts) {
            this(bytes, counts, false);
        }

        private ByteMeshResult(byte[] bytes, int[] counts, boolean hasShading) {
            this.bytes = bytes;
            this.counts = counts;
            this.hasShading = hasShading;
        }
    }

    /**
     * Allocates lazily, so a sink that never gets a vertex keeps vertices null, which the builders
     * treat as empty.
     */
    private static final class FloatVertexSink implements VertexSink {
        private final int capacity;
        private FloatArray vertices;

        FloatVertexSink(int capacity) {
            this.capacity = capacity;
        }

        @Override
        public void addVertex(int x, float y, int z, int rgb, float textureM,
                              float u, float v, float tIdx,
                              float normalX, float normalScale, float normalZ) {
            if (vertices == null) vertices = new FloatArray(capacity);
            // Per vertex: position 3, RGB in 0..1 with textureM as fourth channel, normal 3 with
            // normalScale as Y, u, v and layer, then two zero floats, 15 in all.
            vertices.add(x, y, z);
            vertices.add(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f, textureM);
            vertices.add(normalX, normalScale, normalZ);
            vertices.add(u, v, tIdx);
            vertices.add(0f, 0f);
        }
    }

    /**
     * Counts reserved vertices and always answers skip, so no vertex reaches addVertex in the
     * count pass.
     */
    private static final class CountingSink implements VertexSink {
        private int count;

        @Override
        public boolean reserveVertices(int vertices) {
            count += vertices;
            return true;
        }

        @Override
        public void addVertex(int x, float y, int z, int rgb, float textureM,
                              float u, float v, float tIdx,
                              float normalX, float normalScale, float normalZ) {
            throw new AssertionError("The floor count pass must skip vertex emission");
        }
    }

    /**
     * Writes into a fixed slice; a reservation that does not fit marks the sink overflowed and
     * skips those vertices instead of writing past the slice.
     */
    private static final class ByteBufferSink implements VertexSink {
        private final ByteBuffer buffer;
        private final float originX;
        private final float originZ;
        private boolean overflowed;
        private boolean shaded;

        ByteBufferSink(ByteBuffer buffer, float originX, float originZ) {
            this.buffer = buffer;
            this.originX = originX;
            this.originZ = originZ;
        }

        @Override
        public boolean reserveVertices(int vertices) {
            if (buffer.remaining() >= vertices * TextureAssetManager.floorVertexStride) {
                return false;
            }
            overflowed = true;
            return true;
        }

        @Override
        public void flagShadedQuad() {
            shaded = true;
        }

        @Override
        public void addVertex(int x, float y, int z, int rgb, float textureM,
                              float u, float v, float tIdx,
                              float normalX, float normalScale, float normalZ) {
            // Positions are written relative to the origin (origin tile * 128).
            buffer.putFloat(x - originX).putFloat(y).putFloat(z - originZ);
            // Each channel keeps its low 8 bits; textureM is rounded from 0..1 to 0..255.
            buffer.put((byte) (rgb >> 16)).put((byte) (rgb >> 8))
                    .put((byte) rgb)
                    .put((byte) Math.round(textureM * 255f));
            // A 48-byte stride gets 12 position, 4 colour, 12 normal, 12 UV/layer and 8 padding
            // bytes; the other branch writes 12 + 4 + 12 + 4 = 32 bytes, so isComplete holds only
            // when the stride matches the bytes written here.
            if (TextureAssetManager.floorVertexStride == 48) {
                buffer.putFloat(normalX).putFloat(normalScale).putFloat(normalZ);
            }
            buffer.putFloat(u).putFloat(v).putFloat(tIdx);
            if (TextureAssetManager.floorVertexStride == 48) {
                buffer.putFloat(0f).putFloat(0f);
            } else {
                // Normal components are scaled by 127 into bytes, followed by one zero byte.
                buffer.put((byte) Math.round(normalX * 127f))
                        .put((byte) Math.round(normalScale * 127f))
                        .put((byte) Math.round(normalZ * 127f))
                        .put((byte) 0);
            }
        }

        /**
         * Complete means no reservation was refused and the slice is filled to its limit.
         */
        boolean isComplete() {
            return !overflowed && !buffer.hasRemaining();
        }
    }

    /**
     * Per-cell texture placement plus per-triangle slope state: setCell fixes origin, scale and UV
     * offset and clears the slope, computeShading then sets slope and normal for one triangle, and
     * emitFloorVertex reads both.
     */
    private static final class TileLighting {
        private final int chunkX;

        private final int chunkZ;

        private int baseX;

        private int baseZ;

        private float scale;

        private float u0;

        private float v0;

        private float slopeX;

        private float slopeZ;

        private float normalX;

        private float normalScale;

        private float normalZ;

        private boolean shadingEnabled;

        TileLighting(int chunkX, int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        void setCell(int cellX, int cellZ, float scale,
                     boolean shadingEnabled) {
            this.baseX = cellX * TILE_SIZE;
            this.baseZ = cellZ * TILE_SIZE;
            this.scale = scale;
            this.shadingEnabled = shadingEnabled;
            // chunkX 0, cellX 3 and scale 0.5 give u0 = fract(1.5) = 0.5; chunkZ 0 and cellZ 2
            // give v0 = fract(-1.5) = 0.5.
            this.u0 = shadingEnabled ? fract((chunkX + cellX) * scale) : 0f;
            this.v0 = shadingEnabled
                    ? fract(-(chunkZ + cellZ + 1) * scale) : 0f;
            resetShading();
        }

        private void resetShading() {
            slopeX = 0f;
            slopeZ = 0f;
            normalX = 0f;
            normalScale = 1f;
            normalZ = 0f;
        }

        void computeShading(int ax, float ay, int az,
                            int bx, float by, int bz,
                            int cx, float cy, int cz) {
            if (!shadingEnabled) return;
            float abX = bx - ax;
            float abY = by - ay;
            float abZ = bz - az;
            float acX = cx - ax;
            float acY = cy - ay;
            float acZ = cz - az;
            // Y component of ab x ac; zero means a vertical or degenerate triangle, which keeps
            // the default normal.
            float normalY = abZ * acX - abX * acZ;
            if (normalY == 0f) {
                resetShading();
                return;
            }
            // The normal's X and Z over its Y give the plane's height gradient, up to sign.
            float slopeU = (abY * acZ - abZ * acY) / normalY;
            float slopeV = (abX * acY - abY * acX) / normalY;
            float slopeSquared = slopeU * slopeU + slopeV * slopeV;
            // Triangles at or below this squared slope keep the default upward normal and no UV
            // slope.
            if (slopeSquared <= 0.2345679f) {
                resetShading();
                return;
            }

            // planeScale is the cosine of the tilt (slopeSquared 1 gives 0.7071); blend goes from
            // 0 at 0.9 to 1 at 0.6 and is smoothed, so 0.643 becomes about 0.709.
            float planeScale = 1f / (float) Math.sqrt(1f + slopeSquared);
            float blend = TerrainMeshBuilder2.clamp((0.9f - planeScale) / 0.3f, 0f, 1f);
            float planeBlend = blend * blend * (3f - 2f * blend);
            float slopeScale = planeBlend * planeScale / (1f + planeScale);
            slopeX = -slopeU * slopeScale;
            slopeZ = slopeV * slopeScale;

            float blendedU = slopeU * planeBlend;
            float blendedV = slopeV * planeBlend;
            // The normal is (blendedU, 1, blendedV) normalised; since blendedU squared plus
            // blendedV squared equals slopeSquared * planeBlend squared, the written vector has
            // length 1.
            normalScale = 1f / (float) Math.sqrt(
                    1f + slopeSquared * planeBlend * planeBlend);
            normalX = blendedU * normalScale;
            normalZ = blendedV * normalScale;
        }

        /**
         * Fractional part in [0, 1), negatives included: -1.5 gives 0.5.
         */
        private static float fract(float value) {
            return value - (float) Math.floor(value);
        }
    }

}
