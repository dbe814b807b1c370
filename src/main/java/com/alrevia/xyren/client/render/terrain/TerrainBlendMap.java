/*
 * Builds terrain blend data for rendering. Each terrain cell's tiles are classified by render
 * quality and blend settings, and weighted tile and colour entries are added to sparse grids that
 * are shared and rebuilt only when the cell array, the settings or the cache version change. Those
 * grids are then sampled into two RGBA byte layers per square region, holding atlas-derived values
 * and normalised weights for the four strongest tiles at each texel. An instance owns two GL array
 * textures made from such data and binds them to fixed texture units for a shader. The usual order
 * is buildTileWith, then uploadTextures, then render or bindTo, and finally dispose; the grid
 * cache is guarded by a lock and version counter, while scratch buffers are per thread.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.scene.FlatTile;
import com.alrevia.xyren.client.scene.TerrainChunkData;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.floor.FloorInstance;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instance fields hold only the uploaded texture pair and its placement; everything that builds
 * data is static and works on the shared grid cache.
 */
final class TerrainBlendMap {
  /**
   * Lookup tables that tileIdOf indexes with variation modulo length. Repeated entries give a
   * result a larger share of the variations.
   */
  private static final int[] tileIdsA =
      new int[] {613, 613, 613, 612, 612, 612, 627, 627};
  private static final int[] tileIdsB = new int[] {524, 524, 621, 526, 526};
  private static final int[] tileIdsC =
      new int[] {519, 519, 495, 495, 520, 520, 632, 312, 312, 276, 276, 980};
  /**
   * Key used for the blended share of weight in the blend grid. It is also the id that
   * blendedTileAt returns once the height weight reaches 0.5.
   */
  private static final int blendTileId = 105;
  /**
   * The colour of this tile is the target that colourAt mixes toward.
   */
  private static final int defaultTileId = 5298;
  /**
   * Per-thread map reused by dominantTileAt and cleared on every call, so concurrent grid builds
   * never share counts.
   */
  private static final ThreadLocal<IntIntMap> countScratch =
      ThreadLocal.withInitial(IntIntMap::new);

  /**
   * These must match the GL_TEXTURE10 and GL_TEXTURE11 units bound in render, because the shader
   * is told to sample these unit numbers.
   */
  static final int firstTextureUnit = 10;
  static final int secondTextureUnit = 11;

  /**
   * World units per cell. cellSize / tileSplit gives the 32-unit grid step, and the literal 32
   * used throughout the grid code equals that quotient, so changing either constant means updating
   * those literals too.
   */
  private static final int cellSize = 128;
  private static final int tileSplit = 4;
  private static final int gridSplit = 4;
  /**
   * Grid slots per cell along each axis in buildGrid, matching cellSize / 32.
   */
  private static final int chunkSplit = 4;

  private int textureHandleA;
  private int textureHandleB;
  /**
   * Cell count per side of the last uploaded region, passed to the shader.
   */
  private int gridSize;
  private int originX;
  private int originY;
  /**
   * -1 means nothing is uploaded; uploadTextures sets it and dispose resets it.
   */
  private int layer = -1;
  private boolean ready;

  // Maps a terrain tile id to the tile id counted for the dominant tile, or -1.
  static int tileIdOf(int tileId) {
    // Mode is bits 10 to 15, submode keeps bit 11 in place so it is either 0 or 16, and variation
    // is the low 7 bits, from 0 to 127. For example, id 7208 gives mode 7 and variation 40.
    int mode = (tileId & 0xffff) >> 10;
    int submode = tileId >> 7 & 0x10;
    int variation = tileId & 0x7f;

    // The tests run in order and the first match wins, so reordering them changes results. With
    // 7208, the second clause matches (mode 7, variation in 38 and up), giving tileIdsA[40 % 8] =
    // 613.
    if ((mode >= 6 && mode <= 9 && ((variation >= 50 && variation <= 145) || variation >= 27 && variation <= 30))
        || (mode >= 7 && mode <= 9 && (variation >= 38 && variation <= 145
            || mode == 7 && variation >= 30))) {
      return tileIdsA[variation % tileIdsA.length];
    }

    if (mode >= 27 && mode <= 41 && variation >= 57 && variation <= 87) {
      return tileIdsB[variation % tileIdsB.length];
    }

    if ((mode >= 7 && mode <= 11 && variation >= 8 && variation <= 32)
        || (mode >= 10 && mode <= 19 && variation >= 9 && variation <= 15)) {
      return tileIdsC[variation % tileIdsC.length];
    }

    if (mode >= 5 && mode <= 7 && variation >= 14 && variation <= 24) {
      return 512;
    }

    if (mode == 6 && variation >= 25 && variation <= 27) {
      return 514;
    }

    if ((mode == 11 || mode == 12) && variation == 12) {
      return 516;
    }

    if (mode == 0 && variation >= 10 && variation <= 20) {
      return 408;
    }

    if (mode == 7 && variation >= 13 && variation <= 20 && variation != 19) {
      return 400;
    }

    if (mode == 0 && submode == 0 && variation >= 9 && variation <= 20) {
      return 699;
    }

    if (mode >= 8 && mode <= 10 && variation >= 20 && variation <= 24) {
      return 154;
    }

    if (mode >= 2 && mode <= 9 && variation >= 8 && variation <= 18) {
      return 626;
    }

    if (mode <= 6 && variation <= 8) {
      return 1389;
    }

    if (mode <= 6 && variation >= 21 && variation <= 31) {
      return 626;
    }

    if (mode >= 11 && mode <= 17 && variation >= 20 && variation <= 24) {
      return tileIdsC[variation % tileIdsC.length];
    }

    // -1 tells countTile to skip the tile.
    return -1;
  }

  /**
   * Flat cells have one tile and ignore vertexIndex, which is why accumulateCell can pass -1 for
   * them. Mesh cells read a per-vertex table and give -1 when there is no table or the index is
   * negative. Callers must pass an index within vertexTiles.
   */
  static int baseTileAt(FloorInstance cell, int vertexIndex) {
    if (cell.flatTile != null) {
      return cell.flatTile.tileId;
    }

    TerrainChunkData mesh = cell.shapedTile;
    if (mesh == null || mesh.vertexTiles == null || vertexIndex < 0) {
      return -1;
    }

    return mesh.vertexTiles[vertexIndex];
  }

  /**
   * Chooses the blend tile once the height weight is at least 0.5; otherwise it falls back to the
   * normal resolution rules.
   */
  static int blendedTileAt(
      FloorInstance cell, int vertexIndex, RenderSettings settings) {
    float weight = blendWeightAt(cell, vertexIndex, settings);
    if (weight >= 0.5f) {
      return blendTileId;
    }
    return resolveTileAt(cell, vertexIndex, settings);
  }

  /**
   * Collects every tile id a vertex may draw with. At quality 5 and above with flatOnly off, any
   * positive weight adds the blend id and the resolved tile is always added too. Otherwise exactly
   * one of the two is added. For weight 0.3, detailed mode adds both, while other modes add only
   * the resolved tile. A negative tile is recorded as 65535.
   */
  static void addTilesAt(
      IntSet tiles,
      FloorInstance cell,
      int vertexIndex,
      RenderSettings settings) {
    float weight = blendWeightAt(cell, vertexIndex, settings);
    boolean detailed = settings.quality >= 5 && !settings.flatOnly;

    if (weight >= 0.5f || (detailed && weight > 0.0f)) {
      tiles.add(blendTileId);
    }

    if (weight < 0.5f || detailed) {
      int tileId = resolveTileAt(cell, vertexIndex, settings);
      tiles.add(tileId >= 0 ? tileId : 65535);
    }
  }

  /**
   * Uses the cell's height value at the vertex as the blend weight. It is 0 below quality 3, for
   * negative indices and for cells without heights.
   */
  private static float blendWeightAt(
      FloorInstance cell, int vertexIndex, RenderSettings settings) {
    if (settings.quality < 3 || vertexIndex < 0 || !(cell.blendWeights != null)) {
      return 0.0f;
    }

    return cell.blendWeights[vertexIndex];
  }

  /**
   * Gives colour A the hue of colour B while keeping A's luma, moved toward that result by weight.
   * Luma uses channel weights that sum to 256. B's channel offsets from its own luma are scaled by
   * aLuma/bLuma, and that scale is capped so B's largest channel cannot push past 255. A black B
   * returns A unchanged.
   */
  private static int mixColours(int colourA, int colourB, float weight) {
    int aR = colourA >>> 16 & 255;
    int aG = colourA >>> 8 & 255;
    int aB = colourA & 255;
    int bR = colourB >>> 16 & 255;
    int bG = colourB >>> 8 & 255;
    int bB = colourB & 255;
    float aLuma = (54 * aR + 183 * aG + 19 * aB) / 256f;
    float bLuma = (54 * bR + 183 * bG + 19 * bB) / 256f;
    if (bLuma == 0) {
      return colourA;
    }
    int bMax = Math.max(bR, Math.max(bG, bB));
    // Example: A = (100,100,100) and B = (200,100,0) give bLuma 113.67 and a multiplier of 0.88,
    // which stays under the cap of 1.80. At weight 1 the result is (176,88,0).
    float multiplier = aLuma / bLuma;
    if (bMax > bLuma) {
      multiplier = Math.min(multiplier, (255 - aLuma) / (bMax - bLuma));
    }
    int mixR = Math.round(aR + (aLuma + (bR - bLuma) * multiplier - aR) * weight);
    int mixG = Math.round(aG + (aLuma + (bG - bLuma) * multiplier - aG) * weight);
    int mixB = Math.round(aB + (aLuma + (bB - bLuma) * multiplier - aB) * weight);
    return mixR << 16 | mixG << 8 | mixB;
  }

  /**
   * Returns -1 when the cell has no tile source at all. When blending is on and the cell's
   * secondary tile applies, the result is primaryOverride at quality 4 and above, or -1 below. A
   * mesh vertex with no base tile but a secondary tile uses TrigTables.fallbackTileId. In every
   * other case the base tile stands.
   */
  private static int resolveTileAt(
      FloorInstance cell, int vertexIndex, RenderSettings settings) {
    if (cell.flatTile == null && (cell.shapedTile == null
        || cell.shapedTile.vertexTiles == null && !cell.simpleTiles)) {
      return -1;
    }

    int baseTile = baseTileAt(cell, vertexIndex);
    int resolved;
    if (isBlendEnabled(cell, settings)
        && cell.overlayId > 0
        && (cell.flatTile != null || matchesSecondary(cell, baseTile))) {
      resolved = settings.quality >= 4 ? cell.secondaryId : -1;
    } else if (baseTile == -1 && cell.flatTile == null && cell.overlayId > 0) {
      resolved = TrigTables.fallbackTileId;
    } else {
      resolved = baseTile;
    }

    // Quality then adjusts the result. At 5 and above, -1 becomes the dominant tile. Below 3, the
    // result is always -1. At exactly 4, -1 becomes HeightSampler.getMaxTiles(). Quality 3 keeps
    // the value unchanged.
    if (settings.quality >= 5) {
      if (resolved == -1) {
        return dominantTileAt(cell, settings);
      }
    } else if (settings.quality < 3) {
      resolved = -1;
    } else if (settings.quality >= 4 && resolved == -1) {
      resolved = HeightSampler.getMaxTiles();
    }

    return resolved;
  }

  /**
   * Counts the grouped id (from tileIdOf) of each corner tile, plus colour for flat cells or
   * baseTile for mesh cells, and returns the most frequent one. Triangle tiles are counted only
   * when vertexTiles exists and marks that vertex -1, and blending does not claim it. Because the
   * comparison is strict, a tie keeps whichever entry the map yields first. With no counted tiles,
   * the result is HeightSampler.getMaxTiles().
   */
  private static int dominantTileAt(FloorInstance cell, RenderSettings settings) {
    IntIntMap counts = countScratch.get();
    counts.clear();

    if (cell.flatTile != null) {
      FlatTile flat = cell.flatTile;
      countTile(counts, flat.tileNW);
      countTile(counts, flat.tileNE);
      countTile(counts, flat.tileSE);
      countTile(counts, flat.tileSW);
      countTile(counts, flat.color);
    } else {
      TerrainChunkData mesh = cell.shapedTile;
      if (cell.simpleTiles) {
        countTile(counts, mesh.tileNW);
        countTile(counts, mesh.tileNE);
        countTile(counts, mesh.tileSE);
        countTile(counts, mesh.tileSW);
      } else {
        for (int i = 0; i < mesh.tileA.length; i++) {
          if (mesh.vertexTiles != null && mesh.vertexTiles[i] == -1
              && (!isBlendEnabled(cell, settings) || cell.overlayId <= 0)) {
            countTile(counts, mesh.tileA[i]);
            countTile(counts, mesh.tileB[i]);
            countTile(counts, mesh.tileC[i]);
          }
        }
      }
      countTile(counts, mesh.baseTile);
    }

    int bestTile = HeightSampler.getMaxTiles();
    int bestCount = -1;
    for (IntIntMap.Entry entry : counts) {
      if (entry.value > bestCount) {
        bestTile = entry.key;
        bestCount = entry.value;
      }
    }
    return bestTile;
  }

  private static void countTile(IntIntMap counts, int tileId) {
    int countId = tileIdOf(tileId);
    if (countId >= 0) {
      counts.getAndIncrement(countId, 0, 1);
    }
  }

  /**
   * Both new textures are built before anything is replaced. A failure or exception deletes only
   * the new handles and returns the previous ready flag, leaving the old textures in use. Invalid
   * data instead clears ready, but keeps the old handles until dispose or the next successful
   * upload.
   */
  boolean uploadTextures(TileData data) {
    if (data == null || !data.valid || data.size <= 0 || Gdx.gl30 == null) {
      ready = false;
      return false;
    }

    GL30 gl = Gdx.gl30;
    // Zero means a handle has not been generated yet, so the cleanup paths delete only what this
    // call created.
    int nextA = 0;
    int nextB = 0;
    try {
      nextA = TextureAssetManager.genArrayTextureHandle();
      if (nextA == 0 || uploadBlendLayerCopy(gl, nextA, data.size, data.dataA) == 0) {
        if (nextA != 0) {
          TextureAssetManager.deleteArrayTexture(nextA);
        }
        return ready;
      }
      nextB = TextureAssetManager.genArrayTextureHandle();
      if (nextB == 0 || uploadBlendLayer(gl, nextB, data.size, data.dataB) == 0) {
        TextureAssetManager.deleteArrayTexture(nextA);
        if (nextB != 0) {
          TextureAssetManager.deleteArrayTexture(nextB);
        }
        return ready;
      }
    } catch (RuntimeException ignored) {
      if (nextA != 0) {
        TextureAssetManager.deleteArrayTexture(nextA);
      }
      if (nextB != 0) {
        TextureAssetManager.deleteArrayTexture(nextB);
      }
      return ready;
    }

    // The fields are switched to the new handles before the old ones are deleted, so the fields
    // never point at a deleted texture.
    int oldA = textureHandleA;
    int oldB = textureHandleB;
    textureHandleA = nextA;
    textureHandleB = nextB;
    if (oldA != 0) {
      TextureAssetManager.deleteArrayTexture(oldA);
    }
    if (oldB != 0) {
      TextureAssetManager.deleteArrayTexture(oldB);
    }
    gridSize = data.gridSize;
    originX = data.originX;
    originY = data.originY;
    layer = data.layer;
    ready = true;
    return ready;
  }

  boolean bindTo(GameRenderShader shader) {
    return render(shader, originX, originY);
  }

  /**
   * Binds texture A to unit 10 and texture B to unit 11 as 2D arrays, then sets the active unit
   * back to 0 so later binds elsewhere do not replace these. It then enables the shader blend with
   * the given world offsets. bindTo passes the stored region origin.
   */
  boolean render(GameRenderShader shader, float offsetX, float offsetY) {
    if (!ready || shader == null) {
      return false;
    }

    GL30 gl = Gdx.gl30;
    if (gl == null || textureHandleA == 0 || textureHandleB == 0) {
      return false;
    }

    gl.glActiveTexture(GL30.GL_TEXTURE10);
    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureHandleA);
    gl.glActiveTexture(GL30.GL_TEXTURE11);
    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureHandleB);
    gl.glActiveTexture(GL30.GL_TEXTURE0);
    shader.setFloorBlending(
        true,
        firstTextureUnit,
        secondTextureUnit,
        0,
        0,
        gridSize,
        blendScale(),
        offsetX,
        offsetY);
    return true;
  }

  /**
   * Unlike the ready flag alone, this also requires both handles to be live.
   */
  boolean isReady() {
    return ready && textureHandleA != 0 && textureHandleB != 0;
  }

  /**
   * Turns the shader blend off. Math.max keeps a grid size of at least 1 before anything has been
   * uploaded.
   */
  void renderFallback(GameRenderShader shader) {
    if (shader != null) {
      shader.setFloorBlending(
          false,
          firstTextureUnit,
          secondTextureUnit,
          0,
          0,
          Math.max(1, gridSize),
          blendScale(),
          0,
          0);
    }
  }

  /**
   * Releases both textures and returns the instance to its never-uploaded state, so a later
   * uploadTextures can reuse it.
   */
  void dispose() {
    if (textureHandleA != 0) {
      TextureAssetManager.deleteArrayTexture(textureHandleA);
    }
    if (textureHandleB != 0) {
      TextureAssetManager.deleteArrayTexture(textureHandleB);
    }
    textureHandleA = 0;
    textureHandleB = 0;
    ready = false;
    layer = -1;
  }

  /**
   * Incrementing the version makes every cached grid fail matches. It also stops a build already
   * in progress under the old version from storing its result, because of the check in
   * cachedGridFor.
   */
  static void invalidateCache() {
    cacheVersion.incrementAndGet();
    cachedGrid = null;
  }

  /**
   * Requires exactly size*size*4 bytes, which is one RGBA8 layer of size by size, and returns 0
   * otherwise. The bytes are copied into a direct native-order buffer for GL. The texture has a
   * depth of one layer with nearest filtering, so stored ids are never interpolated, and edge
   * clamping. The texture is left bound on the current unit.
   */
  private static int uploadBlendLayer(
      GL30 gl, int textureHandle, int size, byte[] data) {
    if (data == null || data.length != size * size * 4) {
      return 0;
    }
    int textureId = textureHandle != 0
        ? textureHandle : TextureAssetManager.genArrayTextureHandle();
    ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
    buffer.put(data);
    buffer.flip();

    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
    gl.glTexImage3D(
        GL30.GL_TEXTURE_2D_ARRAY,
        0,
        GL30.GL_RGBA8,
        size,
        size,
        1,
        0,
        GL30.GL_RGBA,
        GL30.GL_UNSIGNED_BYTE,
        buffer);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_MIN_FILTER,
        GL30.GL_NEAREST);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_MAG_FILTER,
        GL30.GL_NEAREST);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_WRAP_S,
        GL30.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_WRAP_T,
        GL30.GL_CLAMP_TO_EDGE);
    return textureId;
  }

  /**
   * Performs the same upload steps as uploadBlendLayer; uploadTextures uses it for the first
   * texture.
   */
  private static int uploadBlendLayerCopy(
      GL30 gl, int textureHandle, int size, byte[] data) {
    if (data == null || data.length != size * size * 4) {
      return 0;
    }
    int textureId = textureHandle != 0
        ? textureHandle : TextureAssetManager.genArrayTextureHandle();
    ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
    buffer.put(data);
    buffer.flip();

    gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
    gl.glTexImage3D(
        GL30.GL_TEXTURE_2D_ARRAY,
        0,
        GL30.GL_RGBA8,
        size,
        size,
        1,
        0,
        GL30.GL_RGBA,
        GL30.GL_UNSIGNED_BYTE,
        buffer);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_MIN_FILTER,
        GL30.GL_NEAREST);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_MAG_FILTER,
        GL30.GL_NEAREST);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_WRAP_S,
        GL30.GL_CLAMP_TO_EDGE);
    gl.glTexParameteri(
        GL30.GL_TEXTURE_2D_ARRAY,
        GL30.GL_TEXTURE_WRAP_T,
        GL30.GL_CLAMP_TO_EDGE);
    return textureId;
  }

  /**
   * Uses a fresh RenderSettings, which reads the client's current quality and blend level.
   */
  static TileData buildTile(
      FloorInstance[][][] cells,
      byte[][][] wallSplit,
      int layer,
      TerrainAtlas atlas,
      int minX,
      int maxX,
      int minY,
      int maxY) {
    return buildTileWith(
        cells, wallSplit, layer, atlas, minX, maxX, minY, maxY,
        new RenderSettings());
  }

  /**
   * Produces data only at quality 5 and above with flatOnly off. The region is a square of spread
   * cells, where spread is the larger side, and it is sampled at 4 texels per cell. Example: minX
   * 10, maxX 14, minY 20, maxY 23 gives spread 4, size 16, and two arrays of 16*16*4 = 1024 bytes.
   */
  static TileData buildTileWith(
      FloorInstance[][][] cells,
      byte[][][] wallSplit,
      int layer,
      TerrainAtlas atlas,
      int minX,
      int maxX,
      int minY,
      int maxY,
      RenderSettings settings) {
    if (settings.flatOnly || settings.quality < 5 || cells == null || atlas == null) {
      return TileData.EMPTY;
    }

    int cellLayer = clamp(layer, 0, cells.length - 1);
    int spread = Math.max(maxX - minX, maxY - minY);
    if (spread <= 0) {
      return TileData.EMPTY;
    }

    int size = spread * tileSplit;
    TerrainGridCache gridCache = cachedGridFor(cells, settings);
    // The region must overlap the cached grid, and the grid must hold blend weights.
    if (gridCache.blendGrid == null
        || gridCache.blendGrid.isEmpty()
        || maxX <= 0
        || maxY <= 0
        || minX >= gridCache.width
        || minY >= gridCache.height) {
      return TileData.EMPTY;
    }

    // Laid out by x then y, at index i*spread + j, which is the same order the sampling loop reads
    // back.
    int[] cellMasks = new int[spread * spread];
    int tileLayerMask = 0;
    for (int i = 0; i < spread; i++) {
      for (int j = 0; j < spread; j++) {
        int mask = edgeMaskAt(
            cells, wallSplit, cellLayer, minX + i, minY + j);
        cellMasks[i * spread + j] = mask;
        tileLayerMask |= mask;
      }
    }

    // Only layers 0 to 3 exist in the grids, so higher bits are dropped.
    int layerMask = tileLayerMask & 0xf;
    if (layerMask == 0) {
      return TileData.EMPTY;
    }

    byte[] dataA = new byte[size * size * 4];
    byte[] dataB = new byte[size * size * 4];
    // When no occupied slot lies near the region, the zero-filled arrays are still returned as
    // valid, so the upload replaces old data with empty weights. size texels at 32 units each span
    // the whole region.
    if (!gridCache.blendGrid.intersects(
        minX, minY, size, gridSplit, layerMask)) {
      return new TileData(
          true, size, spread, minX * cellSize, minY * cellSize, cellLayer,
          dataA, dataB);
    }

    // Four accumulators, one for each texel that writeCells fills in a single call; they are
    // reused per thread.
    WeightAccumulator[] accs = scratchAccumulators.get();
    // Each column subX is written four texels at a time along Y, so subY steps by tileSplit.
    // Example: subX 5, subY 8, size 16 gives cell (1,2) and byte offset (5*16+8)*4 = 352. Texel
    // coordinates map to world units at 32 per texel from the region's corner.
    for (int subX = 0; subX < size; subX++) {
      int localX = subX / tileSplit;
      for (int subY = 0; subY < size; subY += tileSplit) {
        int localY = subY / tileSplit;
        int cellMask = cellMasks[localX * spread + localY];
        int offset = (subX * size + subY) * 4;
        gridCache.blendGrid.writeCells(
            dataA, dataB, offset, atlas,
            minX * cellSize + subX * 32,
            minY * cellSize + subY * 32,
            cellMask, accs);
      }
    }

    return new TileData(
        true, size, spread, minX * cellSize, minY * cellSize, cellLayer,
        dataA, dataB);
  }

  /**
   * This per-thread instance is also element 0 of the array below, so both names refer to the same
   * object on a thread.
   */
  private static final ThreadLocal<WeightAccumulator> scratchAccumulator =
      ThreadLocal.withInitial(WeightAccumulator::new);
  private static final ThreadLocal<WeightAccumulator[]> scratchAccumulators =
      ThreadLocal.withInitial(() -> new WeightAccumulator[] {
          scratchAccumulator.get(),
          new WeightAccumulator(),
          new WeightAccumulator(),
          new WeightAccumulator()
      });

  /**
   * flatOnly gets an uncached empty grid. Otherwise the volatile field is checked without locking,
   * then checked again under the lock so concurrent callers wait instead of building twice. A
   * result built under an outdated version is returned to the caller but not stored, so an
   * invalidation during a build is not undone.
   */
  static TerrainGridCache cachedGridFor(
      FloorInstance[][][] cells, RenderSettings settings) {
    if (settings.flatOnly) {
      return new TerrainGridCache(null, null, null, 0, 0, 0, settings);
    }

    int version = cacheVersion.get();
    TerrainGridCache cache = cachedGrid;
    if (cache != null && cache.matches(cells, version, settings)) {
      return cache;
    }

    synchronized (cacheLock) {
      int syncVersion = cacheVersion.get();
      TerrainGridCache sync = cachedGrid;
      if (sync != null && sync.matches(cells, syncVersion, settings)) {
        return sync;
      }

      TerrainGridCache next = buildGrid(cells, syncVersion, settings);
      if (syncVersion == cacheVersion.get()) {
        cachedGrid = next;
      }
      return next;
    }
  }

  /**
   * width is the largest first-index length (x) and depth is the longest row (y). Both grids get 4
   * slots per cell plus a two-slot margin on each side, starting at -2, which covers an addWeight
   * spread of up to 2 around edge cells. Example: 10 by 10 cells gives 44 by 44 slots. Below
   * quality 2, or with no cells, the cache is empty.
   */
  private static TerrainGridCache buildGrid(
      FloorInstance[][][] cells, int cacheKeyVal, RenderSettings settings) {
    int width = maxHeight(cells);
    int depth = maxWidth(cells);
    if (settings.quality < 2 || width <= 0 || depth <= 0) {
      return TerrainGridCache.emptyFor(cells, cacheKeyVal, settings);
    }

    WeightGrid mainGrid = new WeightGrid(
        -2, -2, width * chunkSplit + 4, depth * chunkSplit + 4);
    WeightGrid blendGrid = settings.quality >= 5
        ? new WeightGrid(-2, -2, mainGrid.width, mainGrid.height) : null;
    for (int cellLayer = 0; cellLayer < cells.length; cellLayer++) {
      FloorInstance[][] layerCells = cells[cellLayer];
      if (layerCells == null) {
        continue;
      }
      // Entries beyond depth in a row are ignored, as are null layers, rows and cells.
      for (int x = 0; x < layerCells.length; x++) {
        FloorInstance[] row = layerCells[x];
        if (row == null) {
          continue;
        }
        int limit = Math.min(depth, row.length);
        for (int y = 0; y < limit; y++) {
          FloorInstance cell = row[y];
          if (cell == null) {
            continue;
          }
          accumulateCell(blendGrid, mainGrid, cell, x, y, settings);
          // Overlay cells are added to the same grids at the same position as their base cell.
          accumulateCell(blendGrid, mainGrid, cell.linkedInstance, x, y, settings);
        }
      }
    }
    return new TerrainGridCache(
        cells, blendGrid, mainGrid, width, depth, cacheKeyVal, settings);
  }

  /**
   * The cell's level, clamped to 0 to 3, selects the grid layer. A flat cell with heights adds
   * four corner points with spread 1: the first and last corners use the mean of the two height
   * values, and the other two corners use one height each. A flat cell without heights adds all
   * four corners at zero blend weight, through a step of cellSize. Mesh cells add each triangle's
   * three vertex positions with spread 0.
   */
  private static void accumulateCell(
      WeightGrid blendGrid,
      WeightGrid mainGrid,
      FloorInstance cell,
      int x,
      int y,
      RenderSettings settings) {
    if (cell == null) {
      return;
    }

    int cellLayer = clamp(cell.tileLevel, 0, 3);
    int worldX = x * cellSize;
    int worldY = y * cellSize;
    if (cell.flatTile != null) {
      FlatTile flat = cell.flatTile;
      // For flat cells, baseTileAt ignores the index, so -1 resolves the cell's single tile.
      int tileId = resolveTileAt(cell, -1, settings);
      if (blendGrid != null && (cell.blendWeights != null)) {
        float m00 = cell.blendWeights[0];
        float m10 = cell.blendWeights[1];
        float m01 = (m00 + m10) * 0.5f;
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            worldX, worldY, flat.tileNW, flat.tileId, tileId,
            1, 0, m01);
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            worldX, worldY + cellSize, flat.tileNW, flat.tileId, tileId,
            1, 0, m00);
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            worldX + cellSize, worldY, flat.tileNW, flat.tileId, tileId,
            1, 0, m10);
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            worldX + cellSize, worldY + cellSize, flat.tileNW, flat.tileId,
            tileId, 1, 0, m01);
      } else {
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            worldX, worldY, flat.tileNW, flat.tileId, tileId,
            1, cellSize, 0);
      }
    }

    if (cell.shapedTile != null) {
      TerrainChunkData mesh = cell.shapedTile;
      for (int i = 0; i < mesh.triangleA.length; i++) {
        int tileId = resolveTileAt(cell, i, settings);
        int baseTile = baseTileAt(cell, i);
        float weight = blendGrid != null
            ? blendWeightAt(cell, i, settings) : 0f;
        int idxA = mesh.triangleA[i];
        int idxB = mesh.triangleB[i];
        int idxC = mesh.triangleC[i];
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            mesh.vertexX[idxA], mesh.vertexZ[idxA], mesh.tileA[i], baseTile, tileId,
            0, 0, weight);
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            mesh.vertexX[idxB], mesh.vertexZ[idxB], mesh.tileB[i], baseTile, tileId,
            0, 0, weight);
        accumulateWeights(blendGrid, mainGrid, cell, settings, cellLayer,
            mesh.vertexX[idxC], mesh.vertexZ[idxC], mesh.tileC[i], baseTile, tileId,
            0, 0, weight);
      }
    }
  }

  /**
   * Adds one point's contribution to both grids. The blend grid is keyed by tile and gets a linear
   * weight, split between the tile and blendTileId by blendedWeight. The main grid is keyed by
   * colour and gets the cube of the weight. Example: a tile weighing 0.5 that equals its base is
   * boosted to 0.625, so the cube is 0.244. With blendedWeight 0.2, the tile gets 0.5 and the
   * blend id gets 0.125.
   */
  private static void accumulateWeights(
      WeightGrid blendGrid,
      WeightGrid mainGrid,
      FloorInstance cell,
      RenderSettings settings,
      int cellLayer,
      int worldX,
      int worldY,
      int tileId,
      int baseTile,
      int resolvedTile,
      int spread,
      int step,
      float blendedWeight) {
    boolean matchesSecondary = matchesSecondary(cell, baseTile);
    // Below quality 5, an unchanged positive tile that is not the secondary tile adds nothing.
    if (settings.quality < 5
        && baseTile == resolvedTile
        && resolvedTile > 0
        && !matchesSecondary) {
      return;
    }
    // This tile id, and the five colour ids tested below, are never accumulated.
    if (tileId == 12345678) {
      return;
    }

    int colourId = settings.colourOf(tileId);
    if (colourId == 12448719
        || colourId == 11660227
        || colourId == 10806456
        || colourId == 10017965
        || colourId == 10867892) {
      return;
    }

    int effectiveSpread = spread;
    // A secondary tile is scaled to a quarter. When blending is on, it is scaled to an eighth
    // instead, spreads one slot further, uses the cell's secondary colour, and takes
    // primaryOverride as its tile when that is set.
    float secondaryScale = matchesSecondary ? 0.25f : 1f;
    int effectiveTile = resolvedTile;
    if (matchesSecondary && isBlendEnabled(cell, settings)) {
      effectiveSpread++;
      secondaryScale = 0.125f;
      colourId = cell.colorValue;
      if (cell.secondaryId >= 0) {
        effectiveTile = cell.secondaryId;
      }
    }

    float baseWeight = tileWeight(effectiveTile, cellLayer);
    // A tile that equals its base gets a 1.25 boost, unless its weight is zero, which excludes it.
    if (baseTile == effectiveTile && effectiveTile > 0) {
      if (baseWeight <= 0f) {
        return;
      }
      baseWeight *= 1.25f;
    }
    if (colourId < 0 || baseWeight <= 0f) {
      return;
    }

    float weight = secondaryScale * baseWeight;
    float cubicWeight = secondaryScale
        * (float) Math.pow(baseWeight, 3.0f);
    // With step 0 this adds a single point. With step cellSize it covers the four corners at
    // offsets 0 and 128.
    for (int wx = 0; wx <= step; wx += cellSize) {
      for (int wy = 0; wy <= step; wy += cellSize) {
        if (blendGrid != null) {
          blendGrid.addWeight(
              cellLayer,
              worldX + wx,
              worldY + wy,
              effectiveTile,
              effectiveSpread,
              weight * (1f - blendedWeight));
          if (blendedWeight > 0f) {
            blendGrid.addWeight(
                cellLayer,
                worldX + wx,
                worldY + wy,
                blendTileId,
                effectiveSpread,
                weight * blendedWeight);
          }
        }
        mainGrid.addWeight(
            cellLayer,
            worldX + wx,
            worldY + wy,
            colourId,
            effectiveSpread,
            cubicWeight);
      }
    }
  }

  /**
   * Base tiles that are zero or negative never match, even when secondaryTile is also zero or
   * negative.
   */
  private static boolean matchesSecondary(
      FloorInstance cell, int baseTileId) {
    return baseTileId > 0 && baseTileId == cell.overlayId;
  }

  private static boolean isBlendEnabled(
      FloorInstance cell, RenderSettings settings) {
    return settings.blendEnabled && !cell.noBlend;
  }

  /**
   * The 0.125 returned here is the same fraction that accumulateWeights gives secondary tiles when
   * blending is on.
   */
  static float extraWeightAt(
      FloorInstance cell, int vertexIndex, RenderSettings settings) {
    return cell.blendedSecondary
        && isBlendEnabled(cell, settings)
        && matchesSecondary(cell, baseTileAt(cell, vertexIndex))
        ? 0.125f : 0f;
  }

  /**
   * Sets the bit for the cell's clamped layer, or for the requested layer when the cell is
   * missing. Below layer 3, a split flag anywhere in the 3 by 3 neighbourhood also sets the next
   * layer up. Example: cell layer 1 with a split neighbour gives bits 1 and 2, so the mask is 6.
   */
  private static int edgeMaskAt(
      FloorInstance[][][] cells, byte[][][] wallSplit,
      int layer, int localX, int localY) {
    FloorInstance cell = cellAt(cells, layer, localX, localY);
    int cellLayer = cell != null
        ? clamp(cell.tileLevel, 0, 3)
        : clamp(layer, 0, 3);
    int mask = 1 << cellLayer;
    if (layer < 3 && hasSplitNeighbour(wallSplit, localX, localY)) {
      mask |= 1 << clamp(cellLayer + 1, 0, 3);
      mask |= 1 << clamp(layer + 1, 0, 3);
    }
    return mask;
  }

  /**
   * Only plane 1 of wallSplit is examined. The centre cell counts as its own neighbour, and
   * positions out of range or null rows are skipped.
   */
  private static boolean hasSplitNeighbour(
      byte[][][] wallSplit, int x, int y) {
    if (wallSplit == null
        || wallSplit.length <= 1
        || wallSplit[1] == null) {
      return false;
    }

    for (int i = -1; i <= 1; i++) {
      int neighbourX = x + i;
      if (neighbourX < 0 || neighbourX >= wallSplit[1].length
          || wallSplit[1][neighbourX] == null) {
        continue;
      }
      for (int j = -1; j <= 1; j++) {
        int neighbourY = y + j;
        if (neighbourY < 0
            || neighbourY >= wallSplit[1][neighbourX].length) {
          continue;
        }
        if ((wallSplit[1][neighbourX][neighbourY] & 2) == 2) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Combines the clamped layer bit with the low 4 bits of existingMask, and adds the next layer
   * when other layers are present. With fewer than 4 iterations, it keeps only that many low bits.
   * Example: layer 1, existing 1, 2 iterations gives 3, then 7, then masked down to 3.
   */
  private static int computeMask(
      int cellLayer, int existingMask, int iterations) {
    int mask = 1 << clamp(cellLayer, 0, 3) | existingMask & 15;
    if (cellLayer < 3 && (existingMask & ~(1 << cellLayer)) != 0) {
      mask |= 1 << (cellLayer + 1);
    }

    if (iterations < 4) {
      mask &= (1 << Math.max(0, iterations)) - 1;
    }
    return mask;
  }

  /**
   * Returns null for any index outside the jagged arrays instead of throwing.
   */
  private static FloorInstance cellAt(
      FloorInstance[][][] cells, int layer, int localX, int localY) {
    if (cells == null || layer < 0 || layer >= cells.length) {
      return null;
    }
    FloorInstance[][] layerCells = cells[layer];
    if (layerCells == null || localX < 0 || localX >= layerCells.length) {
      return null;
    }
    FloorInstance[] row = layerCells[localX];
    if (row == null || localY < 0 || localY >= row.length) {
      return null;
    }
    return row[localY];
  }

  /**
   * Returns the largest x extent over all layers, or 0 for null input.
   */
  private static int maxHeight(FloorInstance[][][] cells) {
    int max = 0;
    if (cells == null) {
      return max;
    }
    for (FloorInstance[][] layerCells : cells) {
      if (layerCells != null && layerCells.length > max) {
        max = layerCells.length;
      }
    }
    return max;
  }

  /**
   * Returns the longest row, which is the y extent, over all layers.
   */
  private static int maxWidth(FloorInstance[][][] cells) {
    int max = 0;
    if (cells == null) {
      return max;
    }
    for (FloorInstance[][] layerCells : cells) {
      if (layerCells == null) {
        continue;
      }
      for (FloorInstance[] row : layerCells) {
        if (row != null && row.length > max) {
          max = row.length;
        }
      }
    }
    return max;
  }

  /**
   * Returns 128 × 15 = 1920 when RenderSettings.isMobilePlatform() is true, otherwise 3840.
   */
  private static float blendScale() {
    float tileSize;
    if (com.alrevia.xyren.client.render.terrain.RenderSettings.isMobilePlatform()) {
      tileSize = 15.0f;
    } else {
      tileSize = 30.0f;
    }
    return cellSize * tileSize;
  }

  private static int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  /**
   * A weight of zero excludes a tile everywhere: accumulateWeights skips it, coverageAt reports 0,
   * and cellColour uses the plain colour. Tile 505 is excluded only on layer 1. Unlisted tiles
   * weigh 0.5.
   */
  private static float tileWeight(int tileId, int layer) {
    switch (tileId) {
      case 499:
      case 506:
      case 608:
      case 928:
      case 929:
        return 0.7f;
      case 505:
        return layer == 1 ? 0f : 0.7f;
      case 197:
        return 0.875f;
      case 301:
      case 492:
      case 507:
      case 595:
      case 600:
      case 619:
        return 0f;
      default:
        return 0.5f;
    }
  }

  /**
   * A snapshot of client settings taken at construction; quality is read in the field initialiser.
   * sameAs compares colourTable by reference, so installing a new table array stops cache matches.
   */
  static final class RenderSettings {
    final int quality = Client.getTerrainQuality();
    final boolean blendEnabled;
    final boolean flatOnly;
    final int[] colourTable;

    RenderSettings() {
      this(false);
    }

    RenderSettings(boolean flatOnly) {
      blendEnabled = !flatOnly && Client.terrainBlendLevel > 0;
      this.flatOnly = flatOnly;
      colourTable = TrigTables.colorPalette;
    }

    boolean sameAs(RenderSettings other) {
      return quality == other.quality
          && blendEnabled == other.blendEnabled
          && flatOnly == other.flatOnly
          && colourTable == other.colourTable;
    }

    /**
     * Indexes by the low 16 bits, so a non-null table needs 65536 entries. A null table gives
     * colour 0.
     */
    int colourOf(int tileId) {
      return colourTable == null ? 0 : colourTable[tileId & 0xffff];
    }
  }

  /**
   * cacheLock serialises grid builds. cacheVersion is bumped by invalidateCache. cachedGrid is
   * volatile so the unlocked first check sees complete objects.
   */
  private static final Object cacheLock = new Object();
  private static final AtomicInteger cacheVersion = new AtomicInteger();
  private static volatile TerrainGridCache cachedGrid;

  /**
   * matches compares the cells array by identity, so edits made in place to the same array are not
   * detected until invalidateCache is called.
   */
  static final class TerrainGridCache {
    private final FloorInstance[][][] cells;
    private final WeightGrid blendGrid;
    private final WeightGrid mainGrid;
    private final int width;
    private final int height;
    private final int key;
    private final RenderSettings settings;

    TerrainGridCache(
        FloorInstance[][][] cells,
        WeightGrid blendGrid,
        WeightGrid mainGrid,
        int width,
        int height,
        int cacheKey,
        RenderSettings settings) {
      this.cells = cells;
      this.blendGrid = blendGrid;
      this.mainGrid = mainGrid;
      this.width = width;
      this.height = height;
      key = cacheKey;
      this.settings = settings;
    }

    static TerrainGridCache emptyFor(
        FloorInstance[][][] cells, int cacheKey, RenderSettings settings) {
      return new TerrainGridCache(
          cells, null, null, 0, 0, cacheKey, settings);
    }

    boolean matches(
        FloorInstance[][][] cells,
        int cacheKeyVal,
        RenderSettings settings) {
      return this.cells == cells
          && key == cacheKeyVal
          && this.settings.sameAs(settings);
    }

    /**
     * Colour for a vertex. When it is the blend tile, or at quality 5 non-flat, the colour is
     * mixed toward the colour of defaultTileId by the vertex's height weight.
     */
    int colourAt(
        FloorInstance cell,
        int vertexIndex,
        int localX,
        int localY,
        int tileId,
        int resolvedTileId) {
      int colour = cellColour(
          cell, vertexIndex, localX, localY, tileId, resolvedTileId);
      boolean blendPreview = resolvedTileId == blendTileId
          || settings.quality >= 5 && !settings.flatOnly;
      if (!blendPreview) {
        return colour;
      }

      float weight = blendWeightAt(cell, vertexIndex, settings);
      if (weight <= 0f) {
        return colour;
      }
      return mixColours(colour, settings.colourOf(defaultTileId), weight);
    }

    /**
     * Full coverage applies outside quality-5 blending and for non-positive tiles. Otherwise
     * coverage is zero exactly when the tile's weight excludes it.
     */
    float coverageAt(FloorInstance cell, int resolvedTileId) {
      if (settings.flatOnly || settings.quality < 5 || resolvedTileId <= 0) {
        return 1f;
      }
      return tileWeight(resolvedTileId, cell.tileLevel) <= 0f ? 0f : 1f;
    }

    /**
     * Returns the plain table colour unless blending from the main grid is appropriate. Below
     * quality 2, a matching secondary tile uses the secondary colour. At quality 4, and below
     * quality 4, only the marked resolved values reach the grid. blendedColour divides localX and
     * localY by 32, so they are in world units.
     */
    private int cellColour(
        FloorInstance cell,
        int vertexIndex,
        int localX,
        int localY,
        int tileId,
        int resolvedTileId) {
      int baseColour = settings.colourOf(tileId);
      if (settings.flatOnly) {
        return baseColour;
      }

      int cellLayer = clamp(cell.tileLevel, 0, 3);
      if (settings.quality < 2) {
        return isBlendEnabled(cell, settings)
            && matchesSecondary(cell, baseTileAt(cell, vertexIndex))
            ? cell.colorValue : baseColour;
      }
      if (settings.quality == 4 && resolvedTileId != HeightSampler.getMaxTiles()) {
        return baseColour;
      }
      if (settings.quality < 4 && resolvedTileId != -1
          && resolvedTileId != HeightSampler.getMaxTiles()) {
        return baseColour;
      }
      if (resolvedTileId > 0 && tileWeight(resolvedTileId, cellLayer) <= 0f) {
        return baseColour;
      }
      if (mainGrid == null) {
        return baseColour;
      }
      return mainGrid.blendedColour(cellLayer, localX, localY, baseColour);
    }
  }

  // Sparse per-layer grid of weighted keys, kept as linked lists behind chunked slot tables.
  private static final class WeightGrid {
    /**
     * Slot heads live in 1024-entry chunks that are allocated the first time a slot in them is
     * used.
     */
    private static final int chunkShift = 10;
    private static final int chunkSize = 1 << chunkShift;
    private static final int chunkMask = chunkSize - 1;

    /**
     * The origin is in grid-slot units; buildGrid always uses -2.
     */
    private final int originX;
    private final int originY;
    private final int width;
    private final int height;
    private final int[][] chunks;
    /**
     * For each (layer, column) pair, the lowest and highest occupied row. They start as an empty
     * range, height then -1, so scans skip columns with no entries.
     */
    private final int[] minRow;
    private final int[] maxRow;
    /**
     * Bit n is set once layer n has any entry, which lets whole layers be skipped.
     */
    private int layerMask;

    /**
     * Parallel arrays form singly linked lists per slot. nextLink -1 ends a list, and entries are
     * never removed.
     */
    private int[] nextLink = new int[8192];
    private int[] colourKeys = new int[8192];
    private float[] weights = new float[8192];
    private int entryCount;

    WeightGrid(int originX, int originY, int width, int height) {
      this.originX = originX;
      this.originY = originY;
      this.width = Math.max(1, width);
      this.height = Math.max(1, height);
      // Four layers times width times height slots. Example: 44 by 44 gives 7744 slots, which
      // needs 8 chunks.
      int rowCount = (this.width * 4) * this.height;
      chunks = new int[(rowCount + chunkMask) >>> chunkShift][];
      minRow = new int[this.width * 4];
      maxRow = new int[this.width * 4];
      java.util.Arrays.fill(minRow, this.height);
      java.util.Arrays.fill(maxRow, -1);
    }

    boolean isEmpty() {
      return entryCount <= 0;
    }

    /**
     * Reports whether any occupied slot in the given layers lies within subs slots of a span of
     * spread texels starting at cell (startX, startY). It checks only per-column row ranges, not
     * individual slots, so it can report true for a gap. When the world range overflows int it
     * answers true. Example: startX 10, spread 16, subs 4 gives columns 38 to 61.
     */
    boolean intersects(
        int startX, int startY, int spread, int subs, int layerBits) {
      if ((layerBits & layerMask) == 0 || spread <= 0) {
        return false;
      }
      if (subs < 0) {
        return true;
      }
      long minWX = startX * (long) cellSize;
      long minWY = startY * (long) cellSize;
      long maxWX = minWX + (spread - 1) * 32L;
      long maxWY = minWY + (spread - 1) * 32L;
      if (minWX < Integer.MIN_VALUE || minWY < Integer.MIN_VALUE
          || maxWX > Integer.MAX_VALUE || maxWY > Integer.MAX_VALUE) {
        return true;
      }

      long localMinX = minWX / 32L - subs - originX;
      long localMaxX = maxWX / 32L + subs - originX;
      long localMinY = minWY / 32L - subs - originY;
      long localMaxY = maxWY / 32L + subs - originY;
      if (localMaxX < 0 || localMaxY < 0 || localMinX >= width || localMinY >= height) {
        return false;
      }

      int columnStart = (int) Math.max(0, localMinX);
      int columnEnd = (int) Math.min(width - 1, localMaxX);
      int rowStart = (int) Math.max(0, localMinY);
      int rowEnd = (int) Math.min(height - 1, localMaxY);
      for (int level = 0; level < 4; level++) {
        if ((layerBits & layerMask & 1 << level) == 0) {
          continue;
        }
        for (int column = columnStart; column <= columnEnd; column++) {
          int rowKey = level * width + column;
          if (minRow[rowKey] <= rowEnd && maxRow[rowKey] >= rowStart) {
            return true;
          }
        }
      }
      return false;
    }

    /**
     * Spreads weight over the square of radius spread around the point. The centre gets the full
     * amount and other slots get weight/(1 + 2·Manhattan distance). For spread 1: edge neighbours
     * get w/3 and diagonals w/5. Slots off the grid are dropped.
     */
    void addWeight(
        int layer,
        int worldX,
        int worldY,
        int colourId,
        int spread,
        float weight) {
      if (weight <= 0) {
        return;
      }

      int cellLayer = clamp(layer, 0, 3);
      int cellX = worldX / (cellSize / tileSplit);
      int cellY = worldY / (cellSize / tileSplit);
      for (int x = -spread; x <= spread; x++) {
        for (int y = -spread; y <= spread; y++) {
          float distance = 1f + (Math.abs(x) + Math.abs(y)) * 2f;
          float distributed =
              x == 0 && y == 0 ? weight : weight / distance;
          int index = indexOf(cellLayer, cellX + x, cellY + y);
          if (index >= 0) {
            addEntry(index, colourId, distributed);
          }
        }
      }
    }

    /**
     * Returns the weight-averaged RGB of the colours stored at the point's slot. An empty slot
     * falls back to the first non-empty slot in its 3 by 3 neighbourhood, scanning x then y. If
     * there is none, or the total weight is not positive, the fallback colour is returned.
     */
    int blendedColour(int layer, int worldX, int worldY, int fallbackColour) {
      int cellX = worldX / (cellSize / tileSplit);
      int cellY = worldY / (cellSize / tileSplit);
      int index = indexOf(layer, cellX, cellY);
      boolean indexFound = index >= 0 && headOf(index) >= 0;
      if (!indexFound) {
        boolean fallbackFound = false;
        for (int x = -1; x <= 1 && !fallbackFound; x++) {
          for (int y = -1; y <= 1 && !fallbackFound; y++) {
            index = indexOf(layer, cellX + x, cellY + y);
            fallbackFound = index >= 0 && headOf(index) >= 0;
          }
        }
        if (!fallbackFound) {
          return fallbackColour;
        }
      }

      double red = 0d;
      double green = 0d;
      double blue = 0d;
      double totalWeight = 0d;
      for (int entry = headOf(index); entry >= 0; entry = nextLink[entry]) {
        int colour = colourKeys[entry];
        float weight = weights[entry];
        red += ((colour >> 16) & 0xff) * weight;
        green += ((colour >> 8) & 0xff) * weight;
        blue += (colour & 0xff) * weight;
        totalWeight += weight;
      }
      if (totalWeight <= 0d) {
        return fallbackColour;
      }

      return (int) (Math.round(red / totalWeight) << 16
          | Math.round(green / totalWeight) << 8
          | Math.round(blue / totalWeight));
    }

    /**
     * Writes the four strongest keys into idData and their shares into weightsData, one byte each,
     * at offset to offset+3. Example: weights 3 and 1 give bytes 191 and 63; truncation keeps the
     * sum at or below 255. Zero-weight slots and cells with no weight leave their bytes unchanged.
     */
    private static void writeTop4(
        byte[] idData,
        byte[] weightsData,
        int offset,
        TerrainAtlas atlas,
        WeightAccumulator accumulator) {
      accumulator.pickTop4();

      float totalWeight = 0.0f;
      for (int i = 0; i < 4; i++) {
        totalWeight += accumulator.topWeights[i];
      }

      if (totalWeight <= 0.0f) {
        return;
      }

      for (int i = 0; i < 4; i++) {
        float weight = accumulator.topWeights[i];
        if (weight <= 0.0f) {
          continue;
        }
        int layer = atlas.touchLayer(accumulator.topKeys[i]);
        idData[offset + i] = (byte) clamp(layer * 2, 0, 255);
        weightsData[offset + i] =
            (byte) clamp((int) (weight / totalWeight * 255.0f), 0, 255);
      }
    }

    /**
     * Fills four texels stacked along Y. The single-pass path needs non-negative 32-aligned starts
     * and the -2 origin; any other input falls back to four writeCell calls with radius 4.
     */
    void writeCells(
        byte[] idData,
        byte[] weightsData,
        int offset,
        TerrainAtlas atlas,
        int startX,
        int startY,
        int layerBits,
        WeightAccumulator[] accumulators) {
      if (startX < 0 || startY < 0 || startY > 2147483551
          || (startX & 31) != 0 || (startY & 31) != 0
          || originX != -2 || originY != -2) {
        for (int cell = 0; cell < 4; cell++) {
          writeCell(
              idData,
              weightsData,
              offset + cell * 4,
              atlas,
              startX,
              startY + cell * 32,
              4,
              layerBits,
              accumulators[cell]);
        }
        return;
      }

      // Fast path: gathers four vertically adjacent cells in one pass.
      WeightAccumulator acc0 = accumulators[0];
      WeightAccumulator acc1 = accumulators[1];
      WeightAccumulator acc2 = accumulators[2];
      WeightAccumulator acc3 = accumulators[3];
      acc0.reset();
      acc1.reset();
      acc2.reset();
      acc3.reset();
      // Each occupied slot within 4 columns, and within rows -4 to +7, is read once. It
      // contributes to each of the four texels it lies within 4 rows of, divided by 1 plus the
      // column offset and the row offset to that texel.
      int centerLocalX = startX / 32 - originX;
      int centerLocalY = startY / 32 - originY;
      int dxStart = Math.max(0, centerLocalX - 4);
      int dxEnd = Math.min(width - 1, centerLocalX + 4);
      int dzStart = Math.max(0, centerLocalY - 4);
      int dzEnd = Math.min(height - 1, centerLocalY + 3 + 4);
      for (int level = 0; level < 4; level++) {
        if ((layerBits & layerMask & 1 << level) == 0) {
          continue;
        }

        for (int localX = dxStart; localX <= dxEnd; localX++) {
          int ax = Math.abs(localX - centerLocalX);
          int localRow = level * width + localX;
          // Clips the scan to the column's occupied rows; when the column is empty, start exceeds
          // end and the loop does not run.
          int zStart = Math.max(dzStart, minRow[localRow]);
          int zEnd = Math.min(dzEnd, maxRow[localRow]);
          int slot = localRow * height + zStart;
          for (int localY = zStart; localY <= zEnd; localY++, slot++) {
            int head = headOf(slot);
            if (head < 0) {
              continue;
            }

            int yOffset = localY - centerLocalY;
            float weightZero0 = Math.abs(yOffset) <= 4
                ? 1 + ax + Math.abs(yOffset) : 0.0f;
            float weightZero1 = Math.abs(yOffset - 1) <= 4
                ? 1 + ax + Math.abs(yOffset - 1) : 0.0f;
            float weightZero2 = Math.abs(yOffset - 2) <= 4
                ? 1 + ax + Math.abs(yOffset - 2) : 0.0f;
            float weightZero3 = Math.abs(yOffset - 3) <= 4
                ? 1 + ax + Math.abs(yOffset - 3) : 0.0f;

            for (int entry = head; entry >= 0; entry = nextLink[entry]) {
              int colour = colourKeys[entry];
              float weight = weights[entry];
              if (weightZero0 > 0.0f) {
                acc0.add(colour, weight / weightZero0);
              }
              if (weightZero1 > 0.0f) {
                acc1.add(colour, weight / weightZero1);
              }
              if (weightZero2 > 0.0f) {
                acc2.add(colour, weight / weightZero2);
              }
              if (weightZero3 > 0.0f) {
                acc3.add(colour, weight / weightZero3);
              }
            }
          }
        }
      }

      for (int cell = 0; cell < 4; cell++) {
        writeTop4(idData, weightsData, offset + cell * 4, atlas, accumulators[cell]);
      }
    }

    /**
     * Sums every entry within subs slots of the texel, clipped to the grid, dividing each weight
     * by 1 plus the x and y offsets, then writes the top four.
     */
    void writeCell(
        byte[] idData,
        byte[] weightsData,
        int offset,
        TerrainAtlas atlas,
        int startX,
        int startY,
        int subs,
        int layerBits,
        WeightAccumulator accumulator) {
      accumulator.reset();

      int centerLocalX = startX / 32;
      int centerLocalY = startY / 32;
      int dxStart = Math.max(-subs, originX - centerLocalX);
      int dxEnd = Math.min(subs, originX + width - 1 - centerLocalX);
      int dzStart = Math.max(-subs, originY - centerLocalY);
      int dzEnd = Math.min(subs, originY + height - 1 - centerLocalY);
      for (int level = 0; level < 4; level++) {
        if ((layerBits & layerMask & 1 << level) == 0) {
          continue;
        }

        for (int xi = dxStart; xi <= dxEnd; xi++) {
          int ax = Math.abs(xi);
          int localRow =
              level * width + (centerLocalX + xi) - originX;
          int zStart =
              Math.max(dzStart, minRow[localRow] - (centerLocalY - originY));
          int zEnd =
              Math.min(dzEnd, maxRow[localRow] - (centerLocalY - originY));
          int slot = localRow * height + (centerLocalY - originY) + zStart;
          for (int zi = zStart; zi <= zEnd; zi++, slot++) {
            float weightZero = 1f + ax + Math.abs(zi);
            for (int entry = headOf(slot); entry >= 0; entry = nextLink[entry]) {
              accumulator.add(colourKeys[entry], weights[entry] / weightZero);
            }
          }
        }
      }

      writeTop4(idData, weightsData, offset, atlas, accumulator);
    }

    /**
     * Layer is masked to 0 to 3. The layout places each (layer, column) pair as height consecutive
     * slots. Example: layer 1, dx 3, dy 5 in a 44 by 44 grid gives (44+3)*44+5 = 2073. The result
     * is -1 off the grid.
     */
    private int indexOf(int layer, int localX, int localY) {
      int dx = localX - originX;
      int dy = localY - originY;
      if (dx < 0 || dy < 0 || dx >= width || dy >= height) {
        return -1;
      }

      return ((layer & 3) * width + dx) * height + dy;
    }

    /**
     * The first entry in a slot widens that column's row range and marks its layer, since slotRow
     * / width is the layer. Repeated keys add to the existing weight; new keys are put at the head
     * of the list.
     */
    private void addEntry(
        int slot, int colourKey, float amount) {
      int head = headOf(slot);
      if (head < 0) {
        int slotRow = slot / height;
        int slotOffset = slot - slotRow * height;
        minRow[slotRow] = Math.min(minRow[slotRow], slotOffset);
        maxRow[slotRow] = Math.max(maxRow[slotRow], slotOffset);
        layerMask |= 1 << slotRow / width;
      }

      for (int entry = head; entry >= 0; entry = nextLink[entry]) {
        if (colourKeys[entry] == colourKey) {
          weights[entry] += amount;
          return;
        }
      }

      ensureEntries(entryCount + 1);
      colourKeys[entryCount] = colourKey;
      weights[entryCount] = amount;
      nextLink[entryCount] = head;
      linkChunk(slot, entryCount);
      entryCount++;
    }

    /**
     * Heads are stored as entry+1, so 0 and missing chunks both read as -1.
     */
    private int headOf(int slot) {
      int[] chunk = chunks[slot >>> chunkShift];
      return chunk == null ? -1 : chunk[slot & chunkMask] - 1;
    }

    private void linkChunk(int slot, int entry) {
      int chunkIndex = slot >>> chunkShift;
      int[] chunk = chunks[chunkIndex];
      if (chunk == null) {
        chunk = new int[chunkSize];
        chunks[chunkIndex] = chunk;
      }
      chunk[slot & chunkMask] = entry + 1;
    }

    /**
     * Grows by doubling until the required count fits, keeping the three parallel arrays the same
     * length.
     */
    private void ensureEntries(int required) {
      if (required <= nextLink.length) {
        return;
      }

      int nextSize = nextLink.length << 1;
      while (nextSize < required) {
        nextSize <<= 1;
      }
      nextLink = java.util.Arrays.copyOf(nextLink, nextSize);
      colourKeys = java.util.Arrays.copyOf(colourKeys, nextSize);
      weights = java.util.Arrays.copyOf(weights, nextSize);
    }

  }

  /**
   * Sums weights per key. Keys from 0 to 2047 find their slot directly through slotByKey, which
   * stores the index plus 1; other keys use a linear search. reset clears only the slots of keys
   * actually used, so its cost follows count.
   */
  private static final class WeightAccumulator {
    int[] keys = new int[32];
    float[] weights = new float[32];
    final int[] slotByKey = new int[4096 >> 1];
    int count;

    final int[] topKeys = new int[4];
    final float[] topWeights = new float[4];

    void reset() {
      for (int i = 0; i < count; i++) {
        int key = keys[i];
        if (key >= 0 && key < slotByKey.length) {
          slotByKey[key] = 0;
        }
      }
      count = 0;
    }

    void add(int key, float weight) {
      if (weight <= 0) {
        return;
      }

      boolean directKey = key >= 0 && key < slotByKey.length;
      if (directKey) {
        int slot = slotByKey[key];
        if (slot != 0) {
          weights[slot - 1] += weight;
          return;
        }
      } else {
        for (int i = 0; i < count; i++) {
          if (keys[i] == key) {
            weights[i] += weight;
            return;
          }
        }
      }

      ensureCapacity(count + 1);
      keys[count] = key;
      weights[count] = weight;
      if (directKey) {
        slotByKey[key] = count + 1;
      }
      count++;
    }

    /**
     * Keeps the four largest weights in descending order by insertion. Ties keep the earlier
     * entry, and unused places stay at key -1 with weight 0. Example: weights 2, 5, 3, 1, 4 keep
     * 5, 4, 3, 2.
     */
    void pickTop4() {
      for (int i = 0; i < 4; i++) {
        topKeys[i] = -1;
        topWeights[i] = 0.0f;
      }
      for (int i = 0; i < count; i++) {
        int key = keys[i];
        float weight = weights[i];
        int insert = 0;
        while (insert < 4 && weight <= topWeights[insert]) {
          insert++;
        }
        if (insert >= 4) {
          continue;
        }
        for (int j = 3; j > insert; j--) {
          topKeys[j] = topKeys[j - 1];
          topWeights[j] = topWeights[j - 1];
        }
        topKeys[insert] = key;
        topWeights[insert] = weight;
      }
    }

    /**
     * Doubles capacity until it fits, copying the existing keys and weights.
     */
    private void ensureCapacity(int required) {
      if (required <= keys.length) {
        return;
      }
      int nextSize = keys.length << 1;
      while (nextSize < required) {
        nextSize <<= 1;
      }
      int[] nextKeys = new int[nextSize];
      float[] nextWeights = new float[nextSize];
      System.arraycopy(keys, 0, nextKeys, 0, keys.length);
      System.arraycopy(weights, 0, nextWeights, 0, weights.length);
      keys = nextKeys;
      weights = nextWeights;
    }
  }

  /**
   * size is texels per side and gridSize is cells per side. The origin is in world units at 128
   * per cell. dataA and dataB each hold size*size RGBA bytes.
   */
  static final class TileData {
    final boolean valid;
    final int size;
    final int gridSize;
    final int originX;
    final int originY;
    final int layer;
    final byte[] dataA;
    final byte[] dataB;

    TileData(
        boolean valid,
        int size,
        int gridSize,
        int originX,
        int originY,
        int layer,
        byte[] dataA,
        byte[] dataB) {
      this.valid = valid;
      this.size = size;
      this.gridSize = gridSize;
      this.originX = originX;
      this.originY = originY;
      this.layer = layer;
      this.dataA = dataA;
      this.dataB = dataB;
    }

    /**
     * Marked invalid with no data arrays, so uploadTextures rejects it.
     */
    static final TileData EMPTY =
        new TileData(false, 0, 0, 0, 0, -1, null, null);
  }

}
