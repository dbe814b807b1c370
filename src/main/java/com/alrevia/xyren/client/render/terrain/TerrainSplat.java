/*
 * Turns per-tile floor data into two RGBA texture maps that blend up to four terrain textures per
 * texel, and binds those maps for the terrain shader. createGrid walks every floor in a cells
 * array indexed [level][x][y]. It resolves each face's texture through tileToTexture,
 * resolveTexture and dominantTexture, then spreads weighted texture ids into one WeightGrid and
 * palette colors into a second, both on a lattice of 32-world-unit cells. The resulting
 * BlendGridSet is cached statically and reused while the cells array, the generation counter and
 * the options all match; invalidateCache forces a rebuild. buildSplat samples the texture grid
 * into byte arrays without touching GL, and an instance's upload, draw, drawBase and dispose then
 * manage the GL textures.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.IntIntMap;
import com.alrevia.xyren.client.scene.FlatTile;
import com.alrevia.xyren.client.scene.TerrainChunkData;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.floor.FloorInstance;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds four-layer terrain splat textures and binds them for the terrain shader.
 */
final class TerrainSplat {
  // ── Fixed tiles ──

  private static final int[] PRIMARY_TILES = {613, 613, 613, 612, 612, 612, 627, 627};

  /**
   * These lookup tables are indexed by the decoded tileType modulo their length, so a tileType of
   * 50 picks PRIMARY_TILES[2].
   */
  private static final int[] SECONDARY_TILES = {524, 524, 621, 526, 526};

  private static final int[] TERTIARY_TILES =
      {519, 519, 495, 495, 520, 520, 632, 312, 312, 276, 276, 980};

  /**
   * Per-thread tally map so dominantTexture can count without allocating; it is cleared at the
   * start of every use, so no caller may keep it across calls.
   */
  private static final ThreadLocal<IntIntMap> tallyPool = ThreadLocal.withInitial(IntIntMap::new);

  // ── GL textures ──

  /** Texture unit holding the layer-index map. */
  static final int TEX_UNIT_A = 10;

  /** Texture unit holding the layer-weight map. */
  static final int TEX_UNIT_B = 11;

  /** World units per tile. */
  private static final int TILE_SIZE = 128;

  /** Floor planes tracked by the weight grids. */
  private static final int SPLAT_LAYERS = 4;

  /** Texture slots per texel (RGBA). */
  private static final int CHANNEL_COUNT = 4;

  /** Texels per tile along each axis. */
  private static final int CORNERS_PER_TILE = 4;

  /**
   * Per-floor render options. Built from the render settings and the floor palette, and
   * compared with {@link #sameAs} so a cached blend grid can be reused while no input changed.
   */
  static final class RenderOptions {
    final int level;
    final boolean bonusEnabled;
    final int[] palette;

    /**
     * Reads all three inputs once, so an instance is a snapshot; settings changed afterwards are
     * only seen by a new RenderOptions.
     */
    RenderOptions() {
      level = RenderSettings.getDetailLevel();
      bonusEnabled = RenderSettings.bonusMode > 0;
      palette = TrigTables.colorPalette;
    }

    boolean sameAs(RenderOptions other) {
      // The palette is compared by reference, not by content: installing a new array misses the
      // cache even if its entries are equal, while editing the same array in place does not.
      return level == other.level && bonusEnabled == other.bonusEnabled
          && palette == other.palette;
    }

    int paletteColor(int index) {
      // Only the low 16 bits of the index are used, so a palette needs 65536 entries for every
      // index to be in range; a null palette yields 0 instead of failing.
      return palette == null ? 0 : palette[index & 0xFFFF];
    }
  }

  /** Maps a packed floor color to a fallback texture id, or -1 when none applies. */
  static int tileToTexture(int tileIndex) {
    // Splits the packed value: bits 10–15 give animFrames (0–63), bit 11 lands in animTime as 0 or
    // 16, and the low 7 bits give tileType (0–127). For 0x1C32, animFrames is 7 and tileType is
    // 50.
    int animFrames = (tileIndex & 0xFFFF) >> 10;
    int animTime = (tileIndex >> 7) & 0x10;
    int tileType = tileIndex & 0x7F;

    // Branches are tried in order and the first match wins, so a later, overlapping range only
    // applies to values the earlier tests let through. Tracing 0x1C32, animFrames 7 with tileType
    // 50 matches here and returns PRIMARY_TILES[50 % 8] = 613.
    if ((animFrames >= 6 && animFrames <= 9
        && ((tileType >= 50 && tileType <= 145)
            || (tileType >= 27 && tileType <= 30)))
        || (animFrames >= 7 && animFrames <= 9
            && ((tileType >= 38 && tileType <= 145)
                || (animFrames == 7 && tileType >= 30)))) {
      return PRIMARY_TILES[tileType % PRIMARY_TILES.length];
    }

    if (animFrames >= 27 && animFrames <= 41
        && tileType >= 57 && tileType <= 87) {
      return SECONDARY_TILES[tileType % SECONDARY_TILES.length];
    }

    if ((animFrames >= 7 && animFrames <= 11
        && tileType >= 8 && tileType <= 32)
        || (animFrames >= 10 && animFrames <= 19
        && tileType >= 9 && tileType <= 15)) {
      return TERTIARY_TILES[tileType % TERTIARY_TILES.length];
    }

    if (animFrames >= 5 && animFrames <= 7
        && tileType >= 14 && tileType <= 24) {
      return 512;
    }

    if (animFrames == 6 && tileType >= 25 && tileType <= 27) {
      return 514;
    }

    if ((animFrames == 11 || animFrames == 12) && tileType == 12) {
      return 516;
    }

    if (animFrames == 0 && tileType >= 10 && tileType <= 20) {
      return 408;
    }

    if (animFrames == 7 && tileType >= 13 && tileType <= 20
        && tileType != 19) {
      return 400;
    }

    // Of this tileType range only 9 is still reachable with animFrames 0, because the branch above
    // has already returned 408 for tileType 10–20.
    if (animFrames == 0 && animTime == 0 && tileType >= 9 && tileType <= 20) {
      return 699;
    }

    if (animFrames >= 8 && animFrames <= 10
        && tileType >= 20 && tileType <= 24) {
      return 154;
    }

    if (animFrames >= 2 && animFrames <= 9
        && tileType >= 8 && tileType <= 18) {
      return 626;
    }

    // Some of these low pairs were claimed above; for example animFrames 2–6 with tileType 8 has
    // already returned 626.
    if (animFrames <= 6 && tileType <= 8) {
      return 1389;
    }

    if (animFrames <= 6 && tileType >= 21 && tileType <= 31) {
      return 626;
    }

    if (animFrames >= 11 && animFrames <= 17
        && tileType >= 20 && tileType <= 24) {
      return TERTIARY_TILES[tileType % TERTIARY_TILES.length];
    }

    // -1 means the color maps to no texture, and tallyTexture then casts no vote for it.
    return -1;
  }

  /**
   * A flat tile's texture wins over shaped data; for shaped tiles state is a face index into
   * faceTextures, and a negative state, as accumulateCell passes for flat tiles, yields -1.
   */
  static int layerTexture(FloorInstance floor, int state) {
    if (floor.flatTile != null) {
      return floor.flatTile.texture;
    }
    TerrainChunkData chunk = floor.shapedTile;
    if (chunk != null && chunk.faceTextures != null && state >= 0) {
      return chunk.faceTextures[state];
    }
    return -1;
  }

  /**
   * Chooses the blend texture by detail level. Below 3 the result is always -1. At 3 and 4 it is
   * the face's own texture, except that a bonus overlay becomes -1 at 3, and at 4 a remaining -1
   * becomes the WaterRegistry.getCacheLimit() value. From 5 up, a -1 is replaced by
   * dominantTexture.
   */
  static int resolveTexture(FloorInstance floor, int state, RenderOptions options) {
    // A floor with neither a flat tile nor face textures has nothing to resolve at any level.
    if (floor.flatTile == null && (floor.shapedTile == null || floor.shapedTile.faceTextures == null)) {
      return -1;
    }

    int baseTexture = layerTexture(floor, state);
    int resolved = baseTexture;

    // With bonus mode on, a floor carrying an overlay id drops its base texture when it is flat,
    // uses the overlay id itself, or is untextured; the texture becomes secondaryId from level 4
    // up and -1 below.
    if (options.bonusEnabled && floor.overlayId > 0
        && (floor.flatTile != null || baseTexture == floor.overlayId || baseTexture == -1)) {
      resolved = options.level >= 4 ? floor.secondaryId : -1;
    }

    if (options.level >= 5) {
      if (resolved == -1 && (floor.flatTile != null
          || (floor.shapedTile != null && floor.shapedTile.faceTextures != null))) {
        // dominantTexture ignores state and works from the floor's colors, so every untextured
        // face of one floor resolves to the same id.
        return dominantTexture(floor, options);
      }
    } else if (options.level >= 3) {
      // shapedTile is non-null here whenever flatTile is null, because the first check returned
      // otherwise.
      if (options.level >= 4 && resolved == -1
          && (floor.flatTile != null || floor.shapedTile.faceTextures != null)) {
        resolved = WaterRegistry.getCacheLimit();
      }
    } else {
      return -1;
    }

    return resolved;
  }

  /**
   * Most frequent mapped texture among the floor's colors; untextured faces only.
   */
  private static int dominantTexture(FloorInstance floor, RenderOptions options) {
    IntIntMap counts = tallyPool.get();
    counts.clear();
    if (floor.flatTile != null) {
      FlatTile ms = floor.flatTile;
      tallyTexture(counts, ms.swColor);
      tallyTexture(counts, ms.seColor);
      tallyTexture(counts, ms.nwColor);
      tallyTexture(counts, ms.neColor);
      tallyTexture(counts, ms.color);
    } else {
      TerrainChunkData chunk = floor.shapedTile;
      // Only untextured faces vote, and none do when bonus mode and an overlay id are both set;
      // the chunk's baseColor votes regardless.
      for (int state = 0; state < chunk.firstVertexColors.length; state++) {
        if (chunk.faceTextures != null && chunk.faceTextures[state] == -1
            && !(options.bonusEnabled && floor.overlayId > 0)) {
          tallyTexture(counts, chunk.firstVertexColors[state]);
          tallyTexture(counts, chunk.secondVertexColors[state]);
          tallyTexture(counts, chunk.thirdVertexColors[state]);
        }
      }
      tallyTexture(counts, chunk.baseColor);
    }

    // With no votes the loop is skipped and the WaterRegistry.getCacheLimit() value is returned;
    // among equal counts, the first entry met in the map's iteration order wins, because the test
    // is strictly greater.
    int best = WaterRegistry.getCacheLimit();
    int bestVotes = -1;
    for (IntIntMap.Entry entry : counts) {
      if (entry.value > bestVotes) {
        bestVotes = entry.value;
        best = entry.key;
      }
    }
    return best;
  }

  private static void tallyTexture(IntIntMap counts, int colorIndex) {
    int texture = tileToTexture(colorIndex);
    if (texture >= 0) {
      counts.getAndIncrement(texture, 0, 1);
    }
  }

  // ── State ──

  /** Texture IDs: [layer, weight] */
  private int textureIdA;
  private int textureIdB;
  /**
   * Tiles per side of the last uploaded window, passed to the shader.
   */
  private int gridSide;
  /**
   * Layer of the last successful upload; -1 before any upload and after dispose.
   */
  private int cachedLevel = -1;
  /**
   * Set only by a successful upload; rejected data clears it, while a failed GL upload leaves it
   * unchanged.
   */
  private boolean ready;
  /** World-unit origin of this chunk's grid. */
  private int originX;
  private int originY;

  /**
   * Weight grids built from one floor array, valid for a cache generation and a set of options.
   */
  static final class BlendGridSet {
    /**
     * Source array identity, compared by reference in matches.
     */
    private final FloorInstance[][][] cells;
    /**
     * Texture-id weights; gridB holds palette-color weights on the same lattice.
     */
    private final WeightGrid gridA;
    private final WeightGrid gridB;
    /**
     * width holds the extent of the cells' second index (x) and height that of the third (y),
     * which is how buildSplatWith compares window coordinates against them.
     */
    private final int width;
    private final int height;
    private final int generation;
    private final RenderOptions options;

    BlendGridSet(FloorInstance[][][] cells, WeightGrid gridA, WeightGrid gridB, int width,
        int height, int generation, RenderOptions options) {
      this.cells = cells;
      this.gridA = gridA;
      this.gridB = gridB;
      this.width = width;
      this.height = height;
      this.generation = generation;
      this.options = options;
    }

    static BlendGridSet emptyGrid(FloorInstance[][][] cells, int generation, RenderOptions options) {
      // One shared 1×1 grid with no nodes serves as both maps; its isEmpty is true, which
      // buildSplatWith treats as nothing to draw.
      WeightGrid empty = new WeightGrid(0, 0, 1, 1);
      return new BlendGridSet(cells, empty, empty, 0, 0, generation, options);
    }

    boolean matches(FloorInstance[][][] cells, int generation, RenderOptions options) {
      // Reference equality on cells: a different array with identical content still misses.
      return this.cells == cells && this.generation == generation
          && this.options.sameAs(options);
    }

    int colorAt(FloorInstance floor, int level, int worldX, int worldY, int colorIndex,
        int sourceTexture) {
      int directColor = options.paletteColor(colorIndex);
      // anchorX clamped to 0–3 selects which grid layer is read, matching where accumulateCell
      // wrote.
      int style = clamp(floor.anchorX, 0, 3);

      // Below level 2 no grid is sampled: bonus overlay floors use their own colorValue and the
      // rest use the palette color.
      if (options.level < 2) {
        return options.bonusEnabled && isSecondary(floor, layerTexture(floor, level))
            ? floor.colorValue : directColor;
      }
      // At level 4 only faces resolved to the WaterRegistry.getCacheLimit() value are smoothed; at
      // levels 2–3, untextured faces are smoothed too.
      if (options.level == 4 && sourceTexture != WaterRegistry.getCacheLimit()) {
        return directColor;
      }
      if (options.level < 4 && sourceTexture != -1
          && sourceTexture != WaterRegistry.getCacheLimit()) {
        return directColor;
      }
      // A texture with zero edgeWeight keeps its exact palette color.
      if (sourceTexture > 0 && TerrainSplat.edgeWeight(sourceTexture, style) <= 0f) {
        return directColor;
      }

      // Weighted mean of the color nodes in the 32-unit cell holding the point, within this
      // floor's style layer.
      return gridB.sampleColor(style, worldX, worldY, directColor);
    }

    float opacityAt(FloorInstance floor, int sourceTexture) {
      // Returns 0 only from level 5 up, for a positive texture whose edgeWeight is zero; every
      // other face is fully opaque.
      return options.level >= 5 && sourceTexture > 0
          && TerrainSplat.edgeWeight(sourceTexture, floor.anchorX) <= 0f ? 0f : 1f;
    }
  }

  /**
   * Last built set; volatile so the unlocked read in gridFor sees a fully published object.
   */
  private static volatile BlendGridSet gridCache;
  /**
   * Bumped by invalidateCache; a set tagged with an older value is never reused, and a build that
   * straddles a bump is not stored.
   */
  private static final AtomicInteger generation = new AtomicInteger();

  /** A fully cooked streamed-window splat texture plus its cells origin. */
  static final class SplatTextureData {
    /**
     * Shared "nothing to draw" result; valid is false, so upload rejects it and clears ready.
     */
    static final SplatTextureData EMPTY = new SplatTextureData(false, 0, 0, 0, 0, -1, null, null);
    final boolean valid;
    final int size;
    final int gridSide;
    final int originX;
    final int originY;
    final int layer;
    /**
     * Layer-index map of size × size texels at 4 bytes each; dataB is the matching weight map in
     * the same layout.
     */
    final byte[] dataA;
    final byte[] dataB;

    SplatTextureData(boolean valid, int size, int gridSide, int originX, int originY, int layer,
        byte[] dataA, byte[] dataB) {
      this.valid = valid;
      this.size = size;
      this.gridSide = gridSide;
      this.originX = originX;
      this.originY = originY;
      this.layer = layer;
      this.dataA = dataA;
      this.dataB = dataB;
    }
  }

  /**
   * Cooks a streamed-window splat into raw RGBA texture data using the current blend grid. Pure
   * data work (no GL) — worker-safe.
   */
  static SplatTextureData buildSplat(
      FloorInstance[][][] cells, byte[][][] topGrids, int level, TerrainAtlas manager,
      int cellsX0, int cellsX1, int cellsY0, int cellsY1) {
    // Options are snapshotted at the call, so a worker thread builds against the settings in
    // effect when it was started.
    return buildSplatWith(cells, topGrids, level, manager, cellsX0, cellsX1, cellsY0, cellsY1,
        new RenderOptions());
  }

  /** As {@link #buildSplat} but against explicit options. */
  static SplatTextureData buildSplatWith(
      FloorInstance[][][] cells, byte[][][] topGrids, int level, TerrainAtlas manager,
      int cellsX0, int cellsX1, int cellsY0, int cellsY1, RenderOptions options) {
    // Splats are built only at detail level 5 and above.
    if (options.level < 5 || cells == null || manager == null) {
      return SplatTextureData.EMPTY;
    }
    int layer = clamp(level, 0, cells.length - 1);
    int cellsW = cellsX1 - cellsX0;
    int cellsH = cellsY1 - cellsY0;
    // The window is made square on its longer side: a 6×4 cell window gives gridSide 6 and a 24×24
    // texel texture (size = gridSide × 4).
    int gridSide = Math.max(cellsW, cellsH);
    if (gridSide <= 0) {
      return SplatTextureData.EMPTY;
    }
    int size = gridSide * CORNERS_PER_TILE;
    BlendGridSet weights = gridFor(cells, options);
    // Windows entirely beyond the grid's extent, or ending at or before zero, give no texture.
    if (weights.gridA.isEmpty() || cellsX1 <= 0 || cellsY1 <= 0
        || cellsX0 >= weights.width || cellsY0 >= weights.height) {
      return SplatTextureData.EMPTY;
    }

    int[] masks = new int[gridSide * gridSide];
    int mask = 0;
    for (int i = 0; i < gridSide; i++) {
      for (int j = 0; j < gridSide; j++) {
        // Cell (i, j) is stored at masks[i × gridSide + j], so i runs along x and j along y; cells
        // with no floor still get a mask from the level alone.
        int blend = blendMask(cells, topGrids, layer, cellsX0 + i, cellsY0 + j);
        masks[i * gridSide + j] = blend;
        mask |= blend;
      }
    }
    // Keeps only the four layer bits that WeightGrid tracks.
    mask &= (1 << SPLAT_LAYERS) - 1;
    if (mask == 0) {
      return SplatTextureData.EMPTY;
    }

    // Untouched texels stay zero in both arrays, which means no layer and no weight.
    byte[] dataA = new byte[size * size * 4];
    byte[] dataB = new byte[size * size * 4];
    // If no layer in the mask has nodes within four lattice cells of the window, the all-zero
    // arrays are returned as a valid texture without any sampling.
    if (!weights.gridA.overlaps(cellsX0, cellsY0, size, CORNERS_PER_TILE, mask)) {
      return new SplatTextureData(true, size, gridSide, cellsX0 * TILE_SIZE, cellsY0 * TILE_SIZE,
          layer, dataA, dataB);
    }
    TopFourWeights[] scratch = scratchPool.get();
    // Each outer step is one texel row along x; each inner step fills four texels along y through
    // writeQuad. For example, corner 5 with j 8 covers tile (1, 2) at world x = cellsX0 × 128 +
    // 160 and world y = cellsY0 × 128 + 256.
    for (int corner = 0; corner < size; corner++) {
      int i = corner / CORNERS_PER_TILE;
      for (int j = 0; j < size; j += CORNERS_PER_TILE) {
        // Each quad uses its own tile's mask, so only the style layers allowed for that tile
        // contribute.
        int tileMask = masks[i * gridSide + j / CORNERS_PER_TILE];
        weights.gridA.writeQuad(dataA, dataB, (corner * size + j) * 4, manager,
            cellsX0 * TILE_SIZE + corner * (TILE_SIZE / CORNERS_PER_TILE),
            cellsY0 * TILE_SIZE + j * (TILE_SIZE / CORNERS_PER_TILE),
            tileMask, scratch);
      }
    }
    return new SplatTextureData(true, size, gridSide, cellsX0 * TILE_SIZE, cellsY0 * TILE_SIZE,
        layer, dataA, dataB);
  }

  static BlendGridSet gridFor(FloorInstance[][][] cells, RenderOptions options) {
    int currentGeneration = generation.get();
    BlendGridSet cached = gridCache;
    // Lock-free fast path; it succeeds only when the cached set matches all three keys.
    if (cached != null && cached.matches(cells, currentGeneration, options)) {
      return cached;
    }
    // Re-check under the lock so only one thread rebuilds the shared grid.
    synchronized (lock) {
      // Generation is re-read under the lock, so a set built after invalidateCache carries the new
      // value.
      int newGeneration = generation.get();
      BlendGridSet lockedCached = gridCache;
      if (lockedCached != null && lockedCached.matches(cells, newGeneration, options)) {
        return lockedCached;
      }
      BlendGridSet next = createGrid(cells, newGeneration, options);
      // If invalidateCache ran during the build, this caller still gets the set but it is not
      // cached, so the next call rebuilds.
      if (newGeneration == generation.get()) {
        gridCache = next;
      }
      return next;
    }
  }

  private static BlendGridSet createGrid(
      FloorInstance[][][] cells, int currentGeneration, RenderOptions options) {
    int height = maxHeight(cells);
    int width = maxWidth(cells);
    // Below level 2 no grids are built; colorAt does not sample them there either.
    if (options.level < 2 || height <= 0 || width <= 0) {
      return BlendGridSet.emptyGrid(cells, currentGeneration, options);
    }

    // The lattice starts two cells before world origin and has four cells per tile plus four
    // spare. A cells array 10 long in x and 8 in y gives cols 44 and rows 36, so a tile's far
    // corner at x 1280 maps to column 42, and a one-cell spread still fits.
    WeightGrid gridA = new WeightGrid(-CORNERS_PER_TILE / 2, -CORNERS_PER_TILE / 2,
        height * CORNERS_PER_TILE + CORNERS_PER_TILE, width * CORNERS_PER_TILE + CORNERS_PER_TILE);
    WeightGrid gridB = new WeightGrid(-CORNERS_PER_TILE / 2, -CORNERS_PER_TILE / 2,
        gridA.cols, gridA.rows);

    // All levels accumulate into the same grids; they are told apart only through the style layer
    // taken from anchorX.
    for (int level = 0; level < cells.length; level++) {
      FloorInstance[][] layer = cells[level];
      if (layer == null) {
        continue;
      }
      for (int x = 0; x < layer.length; x++) {
        FloorInstance[] row = layer[x];
        if (row == null) {
          continue;
        }
        int count = Math.min(width, row.length);
        for (int y = 0; y < count; y++) {
          FloorInstance floor = row[y];
          if (floor == null) {
            continue;
          }
          accumulateCell(gridA, gridB, floor, x, y, options);
          // A linked instance at the same cell contributes with its own textures and style;
          // accumulateCell ignores null.
          accumulateCell(gridA, gridB, floor.linkedInstance, x, y, options);
        }
      }
    }

    return new BlendGridSet(cells, gridA, gridB, height, width, currentGeneration, options);
  }

  private static void accumulateCell(
      WeightGrid gridA,
      WeightGrid gridB,
      FloorInstance floor,
      int originX,
      int originY,
      RenderOptions options) {
    if (floor == null) {
      return;
    }

    int style = clamp(floor.anchorX, 0, 3);
    if (floor.flatTile != null) {
      FlatTile motion = floor.flatTile;
      // Flat tiles resolve with state -1, so only their flat texture, bonus and dominant rules
      // apply.
      int texture = resolveTexture(floor, -1, options);
      // Writes all four tile corners, (x, y) to (x+1, y+1) times 128, each using swColor, the flat
      // texture as base, and a spread of 1.
      for (int colorCol = 0; colorCol <= 1; colorCol++) {
        for (int colorRow = 0; colorRow <= 1; colorRow++) {
          accumulateWeight(gridA, gridB, floor, options, style,
              (originX + colorCol) * TILE_SIZE, (originY + colorRow) * TILE_SIZE,
              motion.swColor, motion.texture, texture, true);
        }
      }
    }

    if (floor.shapedTile == null) {
      return;
    }
    TerrainChunkData state = floor.shapedTile;
    // Shaped tiles contribute at each face's three vertices, with vertexX and vertexZ passed as
    // world x and y, and no spread.
    for (int stateId = 0; stateId < state.firstVertexIndices.length; stateId++) {
      int texture = resolveTexture(floor, stateId, options);
      int baseTexture = layerTexture(floor, stateId);
      int a = state.firstVertexIndices[stateId];
      int b = state.secondVertexIndices[stateId];
      int c = state.thirdVertexIndices[stateId];
      accumulateWeight(gridA, gridB, floor, options, style, state.vertexX[a], state.vertexZ[a],
          state.firstVertexColors[stateId], baseTexture, texture, false);
      accumulateWeight(gridA, gridB, floor, options, style, state.vertexX[b], state.vertexZ[b],
          state.secondVertexColors[stateId], baseTexture, texture, false);
      accumulateWeight(gridA, gridB, floor, options, style, state.vertexX[c], state.vertexZ[c],
          state.thirdVertexColors[stateId], baseTexture, texture, false);
    }
  }

  private static void accumulateWeight(
      WeightGrid gridA,
      WeightGrid gridB,
      FloorInstance floor,
      RenderOptions options,
      int style,
      int worldX,
      int worldY,
      int colorIndex,
      int baseTexture,
      int resolvedTexture,
      boolean allowMotion) {
    boolean secondaryBase = isSecondary(floor, baseTexture);
    // Below level 5, a face that keeps its own positive texture needs no blending and is skipped,
    // unless that texture is the floor's overlay.
    if (options.level < 5 && baseTexture == resolvedTexture && resolvedTexture > 0
        && !secondaryBase) {
      return;
    }

    // An input equal to this color index is skipped before the palette lookup.
    if (colorIndex == 12345678) {
      return;
    }
    int directColor = options.paletteColor(colorIndex);
    float opacity = 1f;
    int texture = resolvedTexture;
    int spread = allowMotion ? 1 : 0;
    // These palette colors contribute to neither grid.
    if (directColor == 12448719
        || directColor == 11660227 || directColor == 10806456
        || directColor == 10017965 || directColor == 10867892) {
      return;
    }

    // Overlay faces are damped. With bonus mode they spread one cell further at one-eighth
    // opacity, using the floor's colorValue and, when not negative, its secondaryId. Without it
    // they keep their color at quarter opacity.
    if (secondaryBase) {
      if (options.bonusEnabled) {
        spread += 1;
        opacity = 0.125f;
        directColor = floor.colorValue;
        texture = floor.secondaryId >= 0 ? floor.secondaryId : texture;
      } else {
        opacity = 0.25f;
      }
    }
    float texturePriority = edgeWeight(texture, style);
    // A face keeping its base texture gets a 1.25 boost, or is dropped when that texture's
    // edgeWeight is zero; the default 0.5 becomes 0.625.
    if (baseTexture == texture && texture > 0) {
      if (texturePriority <= 0f) {
        return;
      }
      texturePriority *= 1.25f;
    }
    // texture can still be -1 here; it is stored in gridA like any other id.
    if (directColor < 0 || texturePriority <= 0f) {
      return;
    }
    // Texture ids get opacity × priority and colors get opacity × priority³, so weak faces tint
    // much less than they vote: at priority 0.625 and opacity 1, that is 0.625 against about
    // 0.244.
    gridA.addSpread(style, worldX, worldY, texture, spread, opacity * texturePriority);
    gridB.addSpread(style, worldX, worldY, directColor, spread,
        opacity * (float) Math.pow(texturePriority, 3));
  }

  private static boolean isSecondary(FloorInstance floor, int texture) {
    // Only positive ids count, so an overlayId of 0 or below never marks a texture as overlay.
    return texture > 0 && texture == floor.overlayId;
  }

  /**
   * Fixed per-texture priority: 0 removes the texture from blending, 0.5 is the default, and id
   * 505 drops to 0 only in style 1.
   */
  private static float edgeWeight(int texture, int style) {
    switch (texture) {
      case 301, 492, 507, 595, 600, 619 -> {
        return 0f;
      }
      case 505 -> {
        return style == 1 ? 0f : 0.7f;
      }
      case 499, 506, 608, 928, 929 -> {
        return 0.7f;
      }
      case 197 -> {
        return 0.875f;
      }
      default -> {
        return 0.5f;
      }
    }
  }

  /**
   * Sparse weights on a lattice of 32-world-unit cells, kept separately for four layers. Each cell
   * has a singly linked list of (key, weight) nodes held in the parallel nextNode, colors and
   * weights arrays; the key is a texture id in one grid and an RGB color in the other.
   */
  private static final class WeightGrid {
    private final int minX;
    private final int minY;
    private final int cols;
    private final int rows;
    /**
     * First node of each cell's list, or -1 when the cell is empty; cells are laid out as (layer ×
     * cols + col) × rows + row.
     */
    private final int[] heads;
    /**
     * Per (layer, column), the lowest and highest row holding a node; starting at rows and -1
     * makes an untouched column fail every range test.
     */
    private final int[] minRow;
    private final int[] maxRow;
    /**
     * Bit n is set once any node exists in layer n.
     */
    private int usedMask;
    private int[] nextNode = new int[8192];
    private int[] colors = new int[8192];
    private float[] weights = new float[8192];
    /**
     * Nodes in use; nodes are never removed, only merged.
     */
    private int count;

    WeightGrid(int minX, int minY, int cols, int rows) {
      this.minX = minX;
      this.minY = minY;
      // At least one column and one row even for zero sizes, which emptyGrid relies on.
      this.cols = Math.max(1, cols);
      this.rows = Math.max(1, rows);
      heads = new int[SPLAT_LAYERS * this.cols * this.rows];
      Arrays.fill(heads, -1);
      minRow = new int[SPLAT_LAYERS * this.cols];
      maxRow = new int[SPLAT_LAYERS * this.cols];
      Arrays.fill(minRow, this.rows);
      Arrays.fill(maxRow, -1);
    }

    boolean isEmpty() {
      return count <= 0;
    }

    /** True if this grid has any corner weight inside a tile-aligned world-pixel band. */
    boolean overlaps(int worldX, int worldY, int size, int radius, int mask) {
      // No used layer in the mask, or nothing to cover, means no overlap.
      if ((mask & usedMask) == 0 || size <= 0) {
        return false;
      }
      if (radius < 0) {
        return true;
      }

      // worldX and worldY are cell coordinates here and are scaled to world units first. For
      // example, worldX 2, size 8 and radius 4 give x0 = 256, x1 = 480 and lattice columns 6 to 21
      // after subtracting minX = -2.
      long x0 = (long) worldX * TILE_SIZE;
      long y0 = (long) worldY * TILE_SIZE;
      long x1 = x0 + (long) (size - 1) * (TILE_SIZE / CORNERS_PER_TILE);
      long y1 = y0 + (long) (size - 1) * (TILE_SIZE / CORNERS_PER_TILE);
      // Ranges beyond int are reported as overlapping, so the caller goes on to sample.
      if (x0 < Integer.MIN_VALUE || y0 < Integer.MIN_VALUE
          || x1 > Integer.MAX_VALUE
          || y1 > Integer.MAX_VALUE) {
        return true;
      }

      long minXCell = x0 / (TILE_SIZE / CORNERS_PER_TILE) - radius - minX;
      long maxXCell = x1 / (TILE_SIZE / CORNERS_PER_TILE) + radius - minX;
      long minYCell = y0 / (TILE_SIZE / CORNERS_PER_TILE) - radius - minY;
      long maxYCell = y1 / (TILE_SIZE / CORNERS_PER_TILE) + radius - minY;
      if (maxXCell < 0 || maxYCell < 0 || minXCell >= cols || minYCell >= rows) {
        return false;
      }
      int firstCol = (int) Math.max(0, minXCell);
      int lastCol = (int) Math.min(cols - 1, maxXCell);
      int firstRow = (int) Math.max(0, minYCell);
      int lastRow = (int) Math.min(rows - 1, maxYCell);

      for (int layer = 0; layer < SPLAT_LAYERS; layer++) {
        if ((mask & usedMask & (1 << layer)) == 0) {
          continue;
        }
        for (int col = firstCol; col <= lastCol; col++) {
          int column = layer * cols + col;
          // Only each column's occupied row band is tested, so a true result is conservative and
          // does not guarantee a node inside the range.
          if (minRow[column] > lastRow || maxRow[column] < firstRow) {
            continue;
          }
          return true;
        }
      }
      return false;
    }

    void addSpread(int layer, int worldX, int worldY, int texture, int radius, float weight) {
      if (weight <= 0f) {
        return;
      }
      layer = clamp(layer, 0, SPLAT_LAYERS - 1);
      int originCol = worldX / (TILE_SIZE / CORNERS_PER_TILE);
      int originRow = worldY / (TILE_SIZE / CORNERS_PER_TILE);
      for (int ox = -radius; ox <= radius; ox++) {
        for (int oy = -radius; oy <= radius; oy++) {
          // Neighbours get weight / (1 + 2 × Manhattan distance): with radius 1 the centre gets
          // the full weight, edge neighbours a third and diagonals a fifth.
          float radiusWeight = 1f + (Math.abs(ox) + Math.abs(oy)) * 2f;
          float amount = ox == 0 && oy == 0 ? weight : weight / radiusWeight;
          // Positions off the lattice are dropped.
          int cell = indexOf(layer, originCol + ox, originRow + oy);
          if (cell >= 0) {
            addWeight(cell, texture, amount);
          }
        }
      }
    }

    int sampleColor(int layer, int worldX, int worldY, int fallback) {
      int originCol = worldX / (TILE_SIZE / CORNERS_PER_TILE);
      int originRow = worldY / (TILE_SIZE / CORNERS_PER_TILE);
      int cell = indexOf(layer, originCol, originRow);
      // An empty or off-lattice cell falls back to the first non-empty cell of its 3×3
      // neighbourhood, scanned x then y; the loops stop on the first hit, so cell keeps that
      // index.
      if (cell < 0 || heads[cell] < 0) {
        boolean exact = false;
        for (int ox = -1; ox <= 1 && !exact; ox++) {
          for (int oy = -1; oy <= 1 && !exact; oy++) {
            cell = indexOf(layer, originCol + ox, originRow + oy);
            exact = cell >= 0 && heads[cell] >= 0;
          }
        }
        if (!exact) {
          return fallback;
        }
      }

      double red = 0;
      double green = 0;
      double blue = 0;
      double totalWeight = 0;
      for (int node = heads[cell]; node >= 0; node = nextNode[node]) {
        int color = colors[node];
        float weight = weights[node];
        // Weighted mean per channel: nodes 0xFF0000 at weight 1 and 0x0000FF at weight 3 give red
        // 64 and blue 191, which packs to 0x4000BF.
        red += (double) (((color >> 16) & 0xff) * weight);
        green += (double) (((color >> 8) & 0xff) * weight);
        blue += (double) ((color & 0xff) * weight);
        totalWeight += weight;
      }
      return totalWeight <= 0 ? fallback
          : ((int) Math.round(red / totalWeight) << 16)
          | ((int) Math.round(green / totalWeight) << 8)
          | (int) Math.round(blue / totalWeight);
    }

    /**
     * General path for one texel: gathers every node within radius lattice cells into scratch,
     * weighted by 1 / (1 + |dx| + |dy|).
     */
    void writeBlended(byte[] dataA, byte[] dataB, int texel, TerrainAtlas atlas, int worldX,
        int worldY, int radius, int mask, TopFourWeights scratch) {
      scratch.reset();
      int originCol = worldX / (TILE_SIZE / CORNERS_PER_TILE);
      int originRow = worldY / (TILE_SIZE / CORNERS_PER_TILE);
      // Offsets are clipped to the lattice so the column and row indices below stay in range.
      int firstOffset = Math.max(-radius, minX - originCol);
      int lastOffset = Math.min(radius, minX + cols - 1 - originCol);
      int firstRowOffset = Math.max(-radius, minY - originRow);
      int lastRowOffset = Math.min(radius, minY + rows - 1 - originRow);
      for (int layer = 0; layer < SPLAT_LAYERS; layer++) {
        if ((mask & usedMask & (1 << layer)) == 0) {
          continue;
        }
        for (int ox = firstOffset; ox <= lastOffset; ox++) {
          int dist = Math.abs(ox);
          int column = layer * cols + originCol + ox - minX;
          // Rows are further clipped to this column's occupied band; an empty column gives
          // firstRow > lastRow and its loop is skipped.
          int firstRow = Math.max(firstRowOffset, minRow[column] - (originRow - minY));
          int lastRow = Math.min(lastRowOffset, maxRow[column] - (originRow - minY));
          int base = column * rows + (originRow - minY) + firstRow;
          for (int row = firstRow; row <= lastRow; row++, base++) {
            float distance = 1f + dist + Math.abs(row);
            for (int node = heads[base]; node >= 0; node = nextNode[node]) {
              scratch.add(colors[node], weights[node] / distance);
            }
          }
        }
      }
      writeTexels(dataA, dataB, texel, atlas, scratch);
    }

    void writeQuad(byte[] dataA, byte[] dataB, int texel, TerrainAtlas atlas, int worldX,
        int worldY, int mask, TopFourWeights[] scratch) {
      // The fast path needs non-negative, 32-aligned positions, the standard -2 origin, and room
      // in int for the three extra texels along y.
      if (worldX < 0 || worldY < 0 || worldY > Integer.MAX_VALUE - (TILE_SIZE - (TILE_SIZE / CORNERS_PER_TILE))
          || (worldX & ((TILE_SIZE / CORNERS_PER_TILE) - 1)) != 0
          || (worldY & ((TILE_SIZE / CORNERS_PER_TILE) - 1)) != 0
          || minX != -(CORNERS_PER_TILE / 2)
          || minY != -(CORNERS_PER_TILE / 2)) {
        // Fallback for unaligned positions or grids with another origin.
        for (int corner = 0; corner < CORNERS_PER_TILE; corner++) {
          writeBlended(dataA, dataB, texel + corner * CORNERS_PER_TILE, atlas,
              worldX, worldY + corner * (TILE_SIZE / CORNERS_PER_TILE),
              CORNERS_PER_TILE, mask, scratch[corner]);
        }
        return;
      }

      // The four texels at worldY, +32, +64 and +96 share one scan; each node's weight is divided
      // by its own distance 1 + |dcol| + |drow| to each texel.
      TopFourWeights a = scratch[0];
      TopFourWeights b = scratch[1];
      TopFourWeights c = scratch[2];
      TopFourWeights d = scratch[3];
      a.reset();
      b.reset();
      c.reset();
      d.reset();

      int originCol = worldX / (TILE_SIZE / CORNERS_PER_TILE) - minX;
      int originRow = worldY / (TILE_SIZE / CORNERS_PER_TILE) - minY;
      int firstCol = Math.max(0, originCol - CORNERS_PER_TILE);
      int lastCol = Math.min(cols - 1, originCol + CORNERS_PER_TILE);
      int firstRow = Math.max(0, originRow - CORNERS_PER_TILE);
      // Rows run from four before the first texel to four past the last, covering radius 4 around
      // all four.
      int lastRow = Math.min(rows - 1, originRow + CORNERS_PER_TILE - 1 + CORNERS_PER_TILE);
      for (int layer = 0; layer < SPLAT_LAYERS; layer++) {
        if ((mask & usedMask & (1 << layer)) == 0) {
          continue;
        }
        for (int col = firstCol; col <= lastCol; col++) {
          int distance = Math.abs(col - originCol);
          int column = layer * cols + col;
          int clippedFirstRow = Math.max(firstRow, minRow[column]);
          int clippedLastRow = Math.min(lastRow, maxRow[column]);
          int base = column * rows + clippedFirstRow;
          for (int row = clippedFirstRow; row <= clippedLastRow; row++, base++) {
            int head = heads[base];
            if (head < 0) {
              continue;
            }
            int rowOffset = row - originRow;
            // A zero divisor marks a node more than four rows from that texel, which then skips
            // it; columns are already limited to four either side.
            float wa = Math.abs(rowOffset) <= CORNERS_PER_TILE
                ? 1f + distance + Math.abs(rowOffset) : 0f;
            float wb = Math.abs(rowOffset - 1) <= CORNERS_PER_TILE
                ? 1f + distance + Math.abs(rowOffset - 1) : 0f;
            float wc = Math.abs(rowOffset - 2) <= CORNERS_PER_TILE
                ? 1f + distance + Math.abs(rowOffset - 2) : 0f;
            float wd = Math.abs(rowOffset - 3) <= CORNERS_PER_TILE
                ? 1f + distance + Math.abs(rowOffset - 3) : 0f;
            for (int node = head; node >= 0; node = nextNode[node]) {
              int color = colors[node];
              float weight = weights[node];
              if (wa > 0f) a.add(color, weight / wa);
              if (wb > 0f) b.add(color, weight / wb);
              if (wc > 0f) c.add(color, weight / wc);
              if (wd > 0f) d.add(color, weight / wd);
            }
          }
        }
      }

      // Texels are 4 bytes apart, so one quad fills 16 consecutive bytes of a texture row.
      writeTexels(dataA, dataB, texel, atlas, a);
      writeTexels(dataA, dataB, texel + 4, atlas, b);
      writeTexels(dataA, dataB, texel + 8, atlas, c);
      writeTexels(dataA, dataB, texel + 12, atlas, d);
    }

    private static void writeTexels(
        byte[] dataA, byte[] dataB, int texel, TerrainAtlas atlas, TopFourWeights scratch) {
      scratch.pickTop();
      float sum = 0f;
      for (int k = 0; k < CHANNEL_COUNT; k++) {
        sum += scratch.topWeights[k];
      }
      // With no weight, the texel's bytes are left as they were, which is zero in a fresh array.
      if (sum <= 0f) {
        return;
      }
      for (int k = 0; k < CHANNEL_COUNT; k++) {
        if (scratch.topWeights[k] <= 0f) continue;
        // dataA stores the atlas layer index doubled and clamped to a byte. dataB stores the
        // entry's share of the top-four total, truncated, so weights 3 and 1 give 191 and 63.
        // Channels with no entry are not written.
        dataA[texel + k] = (byte) clamp(atlas.layerIndexOf(scratch.topIndices[k]) * 2, 0, 255);
        dataB[texel + k] = (byte) clamp((int) (255f * (scratch.topWeights[k] / sum)), 0, 255);
      }
    }

    private int indexOf(int layer, int originCol, int originRow) {
      int col = originCol - minX;
      int row = originRow - minY;
      if (col < 0 || row < 0 || col >= cols || row >= rows) {
        return -1;
      }
      // The layer is reduced to its low two bits; off-lattice positions return -1.
      return ((layer & (SPLAT_LAYERS - 1)) * cols + col) * rows + row;
    }

    private void addWeight(int cell, int color, float value) {
      if (heads[cell] < 0) {
        // The first node in a cell widens the column's row band and sets the layer bit; column is
        // recovered as cell / rows and layer as column / cols.
        int column = cell / rows;
        int row = cell - column * rows;
        minRow[column] = Math.min(minRow[column], row);
        maxRow[column] = Math.max(maxRow[column], row);
        usedMask |= 1 << (column / cols);
      }
      // An equal key in the same cell merges into its node, so each list holds distinct keys.
      for (int index = heads[cell]; index >= 0; index = nextNode[index]) {
        if (colors[index] == color) {
          weights[index] += value;
          return;
        }
      }
      ensureColorCapacity(count + 1);
      colors[count] = color;
      weights[count] = value;
      nextNode[count] = heads[cell];
      heads[cell] = count++;
    }

    private void ensureColorCapacity(int minimum) {
      if (minimum <= nextNode.length) {
        return;
      }
      // Capacity doubles until it fits, and all three arrays keep one shared length.
      int capacity = nextNode.length << 1;
      while (capacity < minimum) {
        capacity <<= 1;
      }
      nextNode = Arrays.copyOf(nextNode, capacity);
      colors = Arrays.copyOf(colors, capacity);
      weights = Arrays.copyOf(weights, capacity);
    }
  }

  /**
   * Accumulates weights per texture id and picks the four heaviest. Ids below CAPACITY are
   * looked up directly, others by a linear scan.
   */
  private static final class TopFourWeights {
    /**
     * Ids from 0 to CAPACITY − 1 use the direct slotOf table, which stores slot + 1 so that 0
     * means absent.
     */
    private static final int CAPACITY = 2048;

    int[] indices = new int[32];
    float[] sums = new float[32];
    final int[] slotOf = new int[CAPACITY];
    int count;

    final int[] topIndices = new int[CHANNEL_COUNT];
    final float[] topWeights = new float[CHANNEL_COUNT];

    void reset() {
      // Clears only the slotOf entries used this round, so reset costs the number of distinct ids
      // rather than CAPACITY.
      for (int i = 0; i < count; i++) {
        int index = indices[i];
        if (index >= 0 && index < slotOf.length) {
          slotOf[index] = 0;
        }
      }
      count = 0;
    }

    void add(int index, float weight) {
      if (weight <= 0f) {
        return;
      }
      boolean indexable = index >= 0 && index < slotOf.length;
      if (indexable) {
        int slot = slotOf[index];
        if (slot != 0) {
          sums[slot - 1] += weight;
          return;
        }
      } else {
        // Negative or large ids fall back to a scan of the entries so far.
        for (int i = 0; i < count; i++) {
          if (indices[i] == index) {
            sums[i] += weight;
            return;
          }
        }
      }
      ensureCapacity(count + 1);
      indices[count] = index;
      sums[count] = weight;
      if (indexable) {
        slotOf[index] = count + 1;
      }
      count++;
    }

    void pickTop() {
      for (int k = 0; k < topIndices.length; k++) {
        topIndices[k] = -1;
        topWeights[k] = 0f;
      }
      // Inserts each sum into a descending top-four list; it must strictly exceed a slot's weight
      // to take it, so among equal weights the earlier-added id stays ahead, and lower entries
      // shift down with the last one falling off.
      for (int i = 0; i < count; i++) {
        int index = indices[i];
        float weight = sums[i];
        int slot = 0;
        while (slot < topIndices.length) {
          if (weight > topWeights[slot]) {
            for (int shift = topIndices.length - 1; shift > slot; shift--) {
              topIndices[shift] = topIndices[shift - 1];
              topWeights[shift] = topWeights[shift - 1];
            }
            topIndices[slot] = index;
            topWeights[slot] = weight;
            break;
          }
          slot++;
        }
      }
    }

    private void ensureCapacity(int minimum) {
      if (minimum <= indices.length) {
        return;
      }
      int capacity = indices.length << 1;
      while (capacity < minimum) {
        capacity <<= 1;
      }
      int[] grownIndices = new int[capacity];
      float[] grownSums = new float[capacity];
      System.arraycopy(indices, 0, grownIndices, 0, indices.length);
      System.arraycopy(sums, 0, grownSums, 0, sums.length);
      indices = grownIndices;
      sums = grownSums;
    }
  }

  /**
   * Per-thread instance that also serves as slot 0 of scratchPool.
   */
  private static final ThreadLocal<TopFourWeights> scratchWeights =
      ThreadLocal.withInitial(TopFourWeights::new);
  /**
   * Four scratch sets per thread, one per texel of a writeQuad, so worker threads can build splats
   * without sharing state.
   */
  private static final ThreadLocal<TopFourWeights[]> scratchPool =
      ThreadLocal.withInitial(() -> new TopFourWeights[] {
          scratchWeights.get(), new TopFourWeights(), new TopFourWeights(), new TopFourWeights()});

  /**
   * Serialises rebuilds of gridCache in gridFor.
   */
  private static final Object lock = new Object();

  // ── Upload ──

  static void invalidateCache() {
    // Bumping generation first means a build already running under the old value will not store
    // its result.
    generation.incrementAndGet();
    gridCache = null;
  }

  /** Ships one terrain layer to an ES3 2D-array texture: pixels + mip-less NEAREST params. */
  private static int uploadTexture(com.badlogic.gdx.graphics.GL30 gl, int textureId, int size, byte[] raw) {
    // Data whose length does not match size × size × 4 returns 0, which upload treats as failure.
    if (raw == null || raw.length != size * size * 4) {
      return 0;
    }
    if (textureId == 0) {
      textureId = TextureAssetManager.genScratchTextureA();
    }
    // GL reads pixels from a direct buffer; flip sets the limit to the bytes written and rewinds
    // the position to zero.
    java.nio.ByteBuffer pixels = java.nio.ByteBuffer
        .allocateDirect(raw.length)
        .order(java.nio.ByteOrder.nativeOrder());
    pixels.put(raw);
    pixels.flip();
    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
    // One-layer RGBA8 array texture at mip level 0; NEAREST filtering makes stored layer indices
    // read back exactly instead of being averaged between texels.
    gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, size, size, 1, 0,
        GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
    return textureId;
  }

  /**
   * Same steps as uploadTexture; upload uses this one for the layer-index map.
   */
  private static int uploadTextureCopy(com.badlogic.gdx.graphics.GL30 gl, int textureId, int size, byte[] raw) {
    if (raw == null || raw.length != size * size * 4) {
      return 0;
    }
    if (textureId == 0) {
      textureId = TextureAssetManager.genScratchTextureA();
    }
    java.nio.ByteBuffer pixels = java.nio.ByteBuffer
        .allocateDirect(raw.length)
        .order(java.nio.ByteOrder.nativeOrder());
    pixels.put(raw);
    pixels.flip();
    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
    gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, size, size, 1, 0,
        GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, pixels);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
    return textureId;
  }

  /**
   * Uploads a cooked window splat and swaps it in for the current textures; on failure the
   * previous textures stay in use.
   */
  boolean upload(SplatTextureData data) {
    // Rejected input clears ready, so a later draw becomes a no-op.
    if (data == null || !data.valid || data.size <= 0 || Gdx.gl30 == null) {
      ready = false;
      return false;
    }
    GL30 gl = Gdx.gl30;
    int textureA = 0;
    int textureB = 0;
    try {
      textureA = TextureAssetManager.genScratchTextureA();
      // On failure the new texture is deleted and the previous ready state is returned, leaving
      // the old textures in place for drawing.
      if (textureA == 0 || uploadTextureCopy(gl, textureA, data.size, data.dataA) == 0) {
        if (textureA != 0) TextureAssetManager.deleteScratchTextureA(textureA);
        return ready;
      }
      textureB = TextureAssetManager.genScratchTextureA();
      if (textureB == 0 || uploadTexture(gl, textureB, data.size, data.dataB) == 0) {
        TextureAssetManager.deleteScratchTextureA(textureA);
        if (textureB != 0) TextureAssetManager.deleteScratchTextureA(textureB);
        return ready;
      }
    } catch (RuntimeException e) {
      if (textureA != 0) TextureAssetManager.deleteScratchTextureA(textureA);
      if (textureB != 0) TextureAssetManager.deleteScratchTextureA(textureB);
      return ready;
    }
    // The swap happens only after both uploads succeed, and only then are the old textures
    // deleted.
    int oldA = textureIdA;
    int oldB = textureIdB;
    textureIdA = textureA;
    textureIdB = textureB;
    if (oldA != 0) TextureAssetManager.deleteScratchTextureA(oldA);
    if (oldB != 0) TextureAssetManager.deleteScratchTextureA(oldB);
    gridSide = data.gridSide;
    originX = data.originX;
    originY = data.originY;
    cachedLevel = data.layer;
    ready = true;
    return true;
  }

  /** Draws the blend at the streamed window's own world origin. */
  boolean drawAtOrigin(GameRenderShader shader) {
    // originX and originY come from the cooked data, which is cellsX0 × 128 and cellsY0 × 128
    // world units.
    return draw(shader, originX, originY);
  }

  /** Binds both texture maps and switches the shader into blend mode; no-op when not ready. */
  boolean draw(GameRenderShader shader, float originPx, float originPy) {
    if (!ready || shader == null || Gdx.gl30 == null
        || textureIdA == 0 || textureIdB == 0) {
      return false;
    }
    // A goes to unit 10 and B to unit 11, matching TEX_UNIT_A and TEX_UNIT_B; unit 0 is made
    // active again so later binds do not replace the splat maps.
    Gdx.gl30.glActiveTexture(GL30.GL_TEXTURE10);
    Gdx.gl30.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureIdA);
    Gdx.gl30.glActiveTexture(GL30.GL_TEXTURE11);
    Gdx.gl30.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureIdB);
    Gdx.gl30.glActiveTexture(GL30.GL_TEXTURE0);
    shader.setFloorBlending(
        true, TEX_UNIT_A, TEX_UNIT_B, 0, 0, gridSide, tileScale(), originPx, originPy);
    return true;
  }

  boolean isReady() {
    return ready && textureIdA != 0 && textureIdB != 0;
  }

  /** Switches the shader out of blend mode. */
  void drawBase(GameRenderShader shader) {
    if (shader == null) {
      return;
    }
    // gridSide is passed as at least 1, even before any upload.
    shader.setFloorBlending(
        false, TEX_UNIT_A, TEX_UNIT_B, 0, 0, Math.max(1, gridSide), tileScale(),
        0f, 0f);
  }

  /** Deletes both splat textures. */
  void dispose() {
    // Zeroing the ids afterwards makes a second dispose harmless and makes isReady false.
    if (textureIdA != 0) TextureAssetManager.deleteScratchTextureA(textureIdA);
    if (textureIdB != 0) TextureAssetManager.deleteScratchTextureA(textureIdB);
    textureIdA = 0;
    textureIdB = 0;
    ready = false;
    cachedLevel = -1;
  }

  private static int maxHeight(FloorInstance[][][] cells) {
    // Longest second-index length across levels, i.e. the x extent; maxWidth below gives the
    // longest row, i.e. the y extent.
    int height = 0;
    if (cells != null) {
      for (FloorInstance[][] rows : cells) {
        if (rows != null && rows.length > height) {
          height = rows.length;
        }
      }
    }
    return height;
  }

  private static int maxWidth(FloorInstance[][][] cells) {
    int width = 0;
    if (cells != null) {
      for (FloorInstance[][] rows : cells) {
        if (rows == null) continue;
        for (FloorInstance[] row : rows) {
          if (row != null && row.length > width) {
            width = row.length;
          }
        }
      }
    }
    return width;
  }

  private static int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    return value > max ? max : value;
  }

  private static int blendMask(
      FloorInstance[][][] cells, byte[][][] topGrids, int level, int cellX, int cellY) {
    FloorInstance floor = cellAt(cells, level, cellX, cellY);
    // The base layer is the floor's frame clamped to 0–3, or the level itself when the cell has no
    // floor.
    int baseLayer = floor != null ? clamp(floor.frame, 0, SPLAT_LAYERS - 1) : clamp(level, 0, SPLAT_LAYERS - 1);
    int mask = 1 << baseLayer;
    // Next to an edge-flagged cell, and only for levels 0–2, the layer above the base and the
    // layer above the level are added; frame 1 at level 0 gives 0b0010 | 0b0100 | 0b0010 = 0b0110.
    if (level < SPLAT_LAYERS - 1 && hasEdgeFlag(topGrids, cellX, cellY)) {
      mask |= 1 << clamp(baseLayer + 1, 0, SPLAT_LAYERS - 1);
      mask |= 1 << clamp(level + 1, 0, SPLAT_LAYERS - 1);
    }
    return mask;
  }

  private static boolean hasEdgeFlag(byte[][][] topGrids, int cellX, int cellY) {
    // Only topGrids[1] is read; the result is true when any of the 3×3 cells around (cellX, cellY)
    // has bit 0x02 set, with out-of-range positions and null rows skipped.
    if (topGrids == null || topGrids.length <= 1 || topGrids[1] == null) {
      return false;
    }
    for (int dx = -1; dx <= 1; dx++) {
      int x = cellX + dx;
      if (x < 0 || x >= topGrids[1].length || topGrids[1][x] == null) continue;
      for (int dy = -1; dy <= 1; dy++) {
        int y = cellY + dy;
        if (y >= 0 && y < topGrids[1][x].length && (topGrids[1][x][y] & 0x02) == 0x02) {
          return true;
        }
      }
    }
    return false;
  }

  private static int packMask(int base, int mask, int channelCount) {
    // Base bit plus the low four mask bits, then base + 1 when the mask has another bit, then
    // truncated to channelCount bits. Base 1 with mask 0b0100 gives 0b0110, which becomes 0b0010
    // with channelCount 2.
    int packed = (1 << clamp(base, 0, SPLAT_LAYERS - 1)) | (mask & ((1 << SPLAT_LAYERS) - 1));
    if (base < SPLAT_LAYERS - 1 && (mask & ~(1 << base)) != 0) {
      packed |= 1 << (base + 1);
    }
    if (channelCount < SPLAT_LAYERS) {
      packed &= (1 << Math.max(0, channelCount)) - 1;
    }
    return packed;
  }

  private static FloorInstance cellAt(FloorInstance[][][] cells, int level, int side, int cx) {
    // Returns null for any out-of-range index or null array instead of throwing; side indexes x
    // and cx indexes y.
    if (cells == null || level < 0 || level >= cells.length) return null;
    FloorInstance[][] rows = cells[level];
    if (rows == null || side < 0 || side >= rows.length) return null;
    FloorInstance[] row = rows[side];
    if (row != null && cx >= 0 && cx < row.length) return row[cx];
    return null;
  }

  /** World-unit scale passed to the shader. */
  private static float tileScale() {
    // 1920 world units on mobile and 3840 elsewhere.
    return TILE_SIZE * (TerrainConfig.isMobilePlatform() ? 15f : 30f);
  }

}
