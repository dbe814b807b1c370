package com.alrevia.xyren.client.pathing;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.render.terrain.HeightSampler;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The loaded scene: a grid of floor tiles per plane with the tile corner heights and flags the
 * region loader fills, where the grid sits in the world, its water registry and its lifecycle
 * (built, published, released). The static camera fields hold the view the world renderer last
 * prepared a frame for.
 */
public class ObjectGrid {

    private static final AtomicLong nextKey = new AtomicLong(1L);

    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int cameraPitch;
    public static int cameraYaw;
    public static int cameraZoom;
    /** Ground height used where no tile height is known. */
    public static int defaultHeight;
    private static int focusTileX;
    private static int focusTileY;
    private static int viewPlane;

    /** Floor tiles, [plane][x][y]. */
    public final FloorInstance[][][] tiles;
    /** Tile corner heights, [plane][x][y], one row and column larger than the tile grid. */
    public final int[][][] heights;
    /** Per tile render flags, [plane][x][y]. */
    private final byte[][][] tileFlags;
    private final int originX;
    private final int originY;
    private final boolean temporary;
    private final boolean clearBuffers;
    private final boolean preserveSeam;
    private final long key = nextKey.getAndIncrement();
    private final HeightSampler waterRegistry = new HeightSampler();
    private int minPlane;
    private int planeCount = 4;
    private int generation;
    private volatile boolean building;
    private volatile boolean loaded;
    private volatile boolean released;
    private boolean detached;

    public ObjectGrid(int[][][] heights, byte[][][] tileFlags, int originX, int originY,
            boolean temporary, boolean clearBuffers, boolean preserveSeam) {
        this.heights = heights;
        this.tileFlags = tileFlags;
        this.originX = originX;
        this.originY = originY;
        this.temporary = temporary;
        this.clearBuffers = clearBuffers;
        this.preserveSeam = preserveSeam;
        int planes = heights.length;
        int width = tileFlags[0].length;
        int length = tileFlags[0][0].length;
        this.tiles = new FloorInstance[planes][width][length];
    }

    /** A stand-alone grid over the given heights, as the world map draws its regions with. */
    public ObjectGrid(int[][][] heights) {
        this(heights, new byte[heights.length][heights[0].length - 1][heights[0][0].length - 1], 0, 0, true, false, false);
    }

    /**
     * Paints tile x, y of a plane as a 4x4 block of its map colour into pixels, starting at offset
     * with rows scanWidth apart: a shaped tile shows its overlay colour. An empty tile is left as it is.
     */
    public void drawTile(int[] pixels, int offset, int plane, int x, int y, int scanWidth, boolean showObjects) {
        FloorInstance tile = tiles[plane][x][y];
        if (tile == null || tile.flatTile == null && tile.shapedTile == null) {
            return;
        }
        int color = tile.flatTile != null ? tile.flatTile.color : tile.shapedTile.baseColor;
        if (color == 0) {
            return;
        }
        for (int row = 0; row < 4; row++) {
            java.util.Arrays.fill(pixels, offset + row * scanWidth, offset + row * scanWidth + 4, color);
        }
    }

    /** The region loader over this grid's flag and height arrays; its apply links the bridges. */
    public com.alrevia.xyren.client.scene.CollisionMap getCollisionMap() {
        return new com.alrevia.xyren.client.scene.CollisionMap(tileFlags, heights);
    }

    /** Sets the view the renderer draws this frame. */
    public static void setView(int x, int y, int z, int pitch, int yaw, int zoom, int plane, int tileX, int tileY) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
        cameraPitch = pitch;
        cameraYaw = yaw;
        cameraZoom = zoom;
        viewPlane = plane;
        focusTileX = tileX;
        focusTileY = tileY;
    }

    public static int getFocusTileX() {
        return focusTileX;
    }

    public static int getFocusTileY() {
        return focusTileY;
    }

    public static int getViewPlane() {
        return viewPlane;
    }

    /** Clears the tiles and, when the grid was made to clear its buffers, the shared height and flag arrays. */
    public void initialize() {
        building = true;
        loaded = false;
        for (FloorInstance[][] plane : tiles) {
            for (FloorInstance[] row : plane) {
                java.util.Arrays.fill(row, null);
            }
        }
        if (clearBuffers) {
            for (int[][] plane : heights) {
                for (int[] row : plane) {
                    java.util.Arrays.fill(row, 0);
                }
            }
            for (byte[][] plane : tileFlags) {
                for (byte[] row : plane) {
                    java.util.Arrays.fill(row, (byte) 0);
                }
            }
        }
    }

    public void initialize(int[] chunkIds, byte[][] terrainData, byte[][] objectData) {
        initialize();
    }

    public void initPlanes(int maxPlane) {
        planeCount = Math.min(tiles.length, maxPlane + 1);
    }

    /** Marks the build done, with the lowest plane that holds anything. */
    public void finishBuild(int minPlane) {
        this.minPlane = Math.max(0, minPlane);
        building = false;
        loaded = true;
        generation++;
    }

    /** Completes a deferred build once every object is placed. */
    public void completeLoading() {
        finishBuild(minPlane);
    }

    /** Called before the client's fields point at the grid. */
    public void prepareForPublish() {
        if (!loaded) {
            finishBuild(minPlane);
        }
        detached = false;
    }

    public boolean isDeferred() {
        return building && !clearBuffers;
    }

    public boolean isLoaded() {
        return loaded && !released;
    }

    public boolean isStreaming() {
        return building && preserveSeam;
    }

    public boolean isValid() {
        return !released;
    }

    public boolean isPlaced() {
        return loaded;
    }

    public boolean isTemporary() {
        return temporary;
    }

    /** A constructed region stands alone: no neighbour grids join its edges. */
    public boolean isStandalone() {
        return temporary;
    }

    /** A loaded grid other than the client's scene is one of its neighbours. */
    public boolean isNeighbour() {
        return Client.scene != this && isLoaded();
    }

    public boolean isStatic() {
        return !temporary;
    }

    public long getKey() {
        return key;
    }

    /** The grid's origin packed as region key; 0 when the grid sits at the world's corner. */
    public long getRegionKey() {
        return ((long) originX << 32) | (originY & 0xffffffffL);
    }

    public int getGeneration() {
        return generation;
    }

    public int getBaseX() {
        return originX;
    }

    public int getBaseY() {
        return originY;
    }

    public int getOriginX() {
        return originX;
    }

    public int getOriginY() {
        return originY;
    }

    /** The origin on the grid's y axis, as the water code names it. */
    public int getOriginZ() {
        return originY;
    }

    public int getChunkX() {
        return originX >> 3;
    }

    public int getChunkZ() {
        return originY >> 3;
    }

    public byte[][][] getHeights() {
        return tileFlags;
    }

    public int minPlane() {
        return minPlane;
    }

    public int planeCount() {
        return planeCount;
    }

    public int levelOf(FloorInstance cell) {
        return cell == null ? minPlane : cell.tileLevel;
    }

    public HeightSampler getWaterRegistry() {
        return waterRegistry;
    }

    /** The ground plane's corner height at a tile, or the default height outside the grid. */
    public float heightAt(int tileX, int tileY) {
        if (tileX < 0 || tileY < 0 || tileX >= heights[0].length || tileY >= heights[0][tileX].length) {
            return defaultHeight;
        }
        return heights[0][tileX][tileY];
    }

    /**
     * Ground height under a point given in scene units (128 per tile) relative to the origin
     * passed in, interpolated between the four tile corners; NaN off the grid.
     */
    public float sampleHeight(int plane, float x, float z, int fromOriginX, int fromOriginY) {
        float localX = x + (fromOriginX - originX) * 128f;
        float localZ = z + (fromOriginY - originY) * 128f;
        int tileX = (int) Math.floor(localX / 128f);
        int tileZ = (int) Math.floor(localZ / 128f);
        if (plane < 0 || plane >= heights.length || tileX < 0 || tileZ < 0
                || tileX + 1 >= heights[plane].length || tileZ + 1 >= heights[plane][tileX].length) {
            return Float.NaN;
        }
        float fx = localX / 128f - tileX;
        float fz = localZ / 128f - tileZ;
        int[][] h = heights[plane];
        float south = h[tileX][tileZ] * (1f - fx) + h[tileX + 1][tileZ] * fx;
        float north = h[tileX][tileZ + 1] * (1f - fx) + h[tileX + 1][tileZ + 1] * fx;
        return south * (1f - fz) + north * fz;
    }

    /** The ground height under a point of this grid (scene units) on a plane; the default height off it. */
    public int groundAt(int plane, int x, int z) {
        float ground = sampleHeight(plane, x, z, originX, originY);
        return Float.isNaN(ground) ? defaultHeight : (int) ground;
    }

    /** Drops the grid from the renderer without freeing its data. */
    public void detach() {
        detached = true;
    }

    public boolean isDetached() {
        return detached;
    }

    /** Frees the tiles and the water data; the grid is no longer valid afterwards. */
    public void destroy() {
        if (released) {
            return;
        }
        released = true;
        loaded = false;
        building = false;
        waterRegistry.clear();
        for (FloorInstance[][] plane : tiles) {
            for (FloorInstance[] row : plane) {
                java.util.Arrays.fill(row, null);
            }
        }
    }

    public void dispose() {
        destroy();
    }

    public void release() {
        destroy();
    }
}
