package com.alrevia.xyren.client.scene;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.animation.SequenceAnimation;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqB;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqC;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqD;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqE;
import com.alrevia.xyren.client.model.floor.FloorDef;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The region loader. It decodes a region's terrain files into the shared height and tile-flag
 * arrays (the same arrays the ObjectGrid reads), marks blocked floor and objects into the planes'
 * collision flags, and queues the objects of the object files, which tryPlaceAll and placeAll then
 * hand to the ObjectGrid in bounded passes.
 */
public final class CollisionMap {

    /** Terrain file version of the region being built; set by the scene builder before decoding. */
    public static int decodeVersion;
    /** Keeps decoration-type objects out of the static area meshes. */
    public static boolean excludeDecorations;

    private static final int SIZE = 104;
    /** Objects handed to the grid in one tryPlaceAll pass. */
    private static final int PLACEMENTS_PER_PASS = 2000;

    private final byte[][][] flags;
    private final int[][][] heights;
    private final int planeCount;
    private final short[][][] underlays;
    private final short[][][] overlays;
    private final byte[][][] shapes;
    private final byte[][][] rotations;

    /** Decoded objects: id, type, rotation, plane, x, y. */
    private final List<int[]> pending = new ArrayList<int[]>();
    private final boolean[][] occupied = new boolean[SIZE][SIZE];
    private int minPlane = 3;
    private boolean disposed;

    public CollisionMap(byte[][][] flags, int[][][] heights) {
        this.flags = flags;
        this.heights = heights;
        this.planeCount = Math.min(4, flags.length);
        underlays = new short[4][SIZE][SIZE];
        overlays = new short[4][SIZE][SIZE];
        shapes = new byte[4][SIZE][SIZE];
        rotations = new byte[4][SIZE][SIZE];
    }

    /** The object type packed into a scene tag (see tagFor). */
    public static int typeOf(long tag) {
        return (int) (tag >> 14) & 0x1f;
    }

    /** The scene tag of an object: x, y, type, rotation and id in separate bit fields. */
    public static long tagFor(int x, int y, int type, int rotation, int id) {
        return (x & 0x7f) | (y & 0x7f) << 7 | (type & 0x1f) << 14 | (long) (rotation & 3) << 29
                | (long) id << 32;
    }

    /** The scene layer an object type stands in: 0 walls, 1 wall decorations, 2 objects, 3 ground decorations. */
    public static int keyFor(int type) {
        if (type >= 0 && type <= 3) {
            return 0;
        }
        if (type >= 4 && type <= 8) {
            return 1;
        }
        return type == 22 ? 3 : 2;
    }

    /**
     * Decodes one 64x64 terrain file whose south-west tile lies at offsetX, offsetY in the scene;
     * originX, originY is the scene's world origin, used for the generated heights.
     */
    public void loadTerrain(byte[] data, int offsetY, int offsetX, int originX, int originY, MapPlane[] planes) {
        Reader in = new Reader(data);
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    decodeTile(in, plane, x + offsetX, y + offsetY, originX + offsetX + x, originY + offsetY + y);
                }
            }
        }
        for (int plane = 0; plane < planeCount; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    int tx = x + offsetX;
                    int ty = y + offsetY;
                    if (tx <= 0 || ty <= 0 || tx >= SIZE - 1 || ty >= SIZE - 1 || (flags[plane][tx][ty] & 1) == 0) {
                        continue;
                    }
                    int target = plane;
                    if ((flags[1][tx][ty] & 2) == 2) {
                        target--;
                    }
                    if (target >= 0 && planes != null) {
                        planes[target].mark(tx, ty, MapPlane.BLOCKED);
                    }
                }
            }
        }
    }

    private void decodeTile(Reader in, int plane, int x, int y, int worldX, int worldY) {
        boolean inside = x >= 0 && x < SIZE && y >= 0 && y < SIZE && plane < planeCount;
        // Heights have one more row and column than the tiles, which the next region's edge fills.
        boolean corner = x >= 0 && x <= SIZE && y >= 0 && y <= SIZE && plane < planeCount;
        if (inside) {
            flags[plane][x][y] = 0;
        }
        while (true) {
            int opcode = in.readUnsignedByte();
            if (opcode == 0) {
                if (corner) {
                    heights[plane][x][y] = plane == 0 ? -generatedHeight(worldX, worldY) * 8
                            : heights[plane - 1][x][y] - 240;
                }
                return;
            }
            if (opcode == 1) {
                int height = in.readUnsignedByte();
                if (height == 1) {
                    height = 0;
                }
                if (corner) {
                    heights[plane][x][y] = plane == 0 ? -height * 8 : heights[plane - 1][x][y] - height * 8;
                }
                return;
            }
            if (opcode <= 49) {
                int overlay = in.readUnsignedByte();
                if (inside) {
                    overlays[plane][x][y] = (short) overlay;
                    shapes[plane][x][y] = (byte) ((opcode - 2) / 4);
                    rotations[plane][x][y] = (byte) (opcode - 2 & 3);
                }
            } else if (opcode <= 81) {
                if (inside) {
                    flags[plane][x][y] = (byte) (opcode - 49);
                }
            } else if (inside) {
                underlays[plane][x][y] = (short) (opcode - 81);
            }
        }
    }

    /** A smooth height between 10 and 60 from the tile's world position, for tiles that store none. */
    static int generatedHeight(int x, int y) {
        int height = smoothNoise(x + 45365, y + 91923, 4) - 128
                + (smoothNoise(x + 10294, y + 37821, 2) - 128 >> 1)
                + (smoothNoise(x, y, 1) - 128 >> 2);
        height = (int) (height * 0.3D) + 35;
        return Math.max(10, Math.min(60, height));
    }

    /** Value noise in 0..255, interpolated over cells of the given size. */
    private static int smoothNoise(int x, int y, int scale) {
        int cx = Math.floorDiv(x, scale);
        int cy = Math.floorDiv(y, scale);
        int fx = Math.floorMod(x, scale) * 1024 / scale;
        int fy = Math.floorMod(y, scale) * 1024 / scale;
        int south = blend(hash(cx, cy), hash(cx + 1, cy), fx);
        int north = blend(hash(cx, cy + 1), hash(cx + 1, cy + 1), fx);
        return blend(south, north, fy);
    }

    private static int blend(int a, int b, int fraction) {
        int f = (int) ((1 - Math.cos(fraction * Math.PI / 1024)) * 512);
        return (a * (1024 - f) + b * f) >> 10;
    }

    private static int hash(int x, int y) {
        int n = x * 73856093 ^ y * 19349663;
        n = (n << 13) ^ n;
        return (n * (n * n * 15731 + 789221) + 1376312589) >>> 23 & 0xff;
    }

    /** Gives a sizeX by sizeY area at startX, startY that has no terrain file flat ground. */
    public void flattenArea(int startY, int sizeY, int sizeX, int startX) {
        for (int y = startY; y <= startY + sizeY; y++) {
            for (int x = startX; x <= startX + sizeX; x++) {
                if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) {
                    continue;
                }
                for (int plane = 0; plane < planeCount; plane++) {
                    heights[plane][x][y] = plane == 0 ? 0 : heights[plane - 1][x][y] - 240;
                }
                if (y > startY && x > startX && x > 0 && y > 0) {
                    for (int plane = 0; plane < planeCount; plane++) {
                        flags[plane][x - 1][y - 1] = 0;
                    }
                }
            }
        }
    }

    /**
     * Decodes the 8x8 chunk at sourceX, sourceY of plane sourcePlane from a terrain file into the
     * scene chunk at sceneX, sceneY of targetPlane, turned by rotation quarter turns.
     */
    public void loadChunkTerrain(int rotation, int sourcePlane, MapPlane[] planes, int sceneX, int sourceX, byte[] data,
            int sourceY, int targetPlane, int sceneY) {
        Reader in = new Reader(data);
        int originX = Client.baseX;
        int originY = Client.baseY;
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    if (plane == sourcePlane && x >= sourceX && x < sourceX + 8 && y >= sourceY && y < sourceY + 8) {
                        int lx = x & 7;
                        int ly = y & 7;
                        int tx = sceneX + rotateX(lx, ly, rotation);
                        int ty = sceneY + rotateY(lx, ly, rotation);
                        decodeTile(in, targetPlane, tx, ty, originX + tx, originY + ty);
                        // A bridge on plane 1 drops the blocked floor that plane 0 marked before it.
                        if (targetPlane == 1 && tx > 0 && ty > 0 && tx < SIZE - 1 && ty < SIZE - 1
                                && (flags[1][tx][ty] & 2) == 2 && planes != null) {
                            planes[0].flags[tx][ty] &= ~MapPlane.BLOCKED;
                        }
                        if (tx > 0 && ty > 0 && tx < SIZE - 1 && ty < SIZE - 1 && targetPlane < planeCount
                                && (flags[targetPlane][tx][ty] & 1) != 0 && planes != null) {
                            int target = targetPlane;
                            if ((flags[1][tx][ty] & 2) == 2) {
                                target--;
                            }
                            if (target >= 0) {
                                planes[target].mark(tx, ty, MapPlane.BLOCKED);
                            }
                        }
                    } else {
                        decodeTile(in, 0, -1, -1, 0, 0);
                    }
                }
            }
        }
    }

    private static int rotateX(int x, int y, int rotation) {
        switch (rotation & 3) {
            case 0: return x;
            case 1: return y;
            case 2: return 7 - x;
            default: return 7 - y;
        }
    }

    private static int rotateY(int x, int y, int rotation) {
        switch (rotation & 3) {
            case 0: return y;
            case 1: return 7 - x;
            case 2: return 7 - y;
            default: return x;
        }
    }

    /**
     * Decodes an object file whose south-west tile lies at offsetX, offsetY and queues its objects
     * for placement; objects on plane minPlane or above are kept.
     */
    public void loadObjects(int offsetX, MapPlane[] planes, int offsetY, ObjectGrid grid, byte[] data, int minPlane) {
        Reader in = new Reader(data);
        int id = -1;
        for (int idStep; (idStep = in.readSmart()) != 0; ) {
            id += idStep;
            int position = 0;
            for (int step; (step = in.readSmart()) != 0; ) {
                position += step - 1;
                int y = (position & 0x3f) + offsetY;
                int x = (position >> 6 & 0x3f) + offsetX;
                int plane = position >> 12 & 3;
                int attributes = in.readUnsignedByte();
                if (plane >= minPlane && x > 0 && y > 0 && x < SIZE - 1 && y < SIZE - 1) {
                    queue(planes, id, attributes >> 2, attributes & 3, plane, x, y);
                }
            }
        }
    }

    /** Decodes the objects of one 8x8 chunk of an object file into a constructed scene chunk. */
    public void loadChunkObjects(MapPlane[] planes, ObjectGrid grid, int rotation, int sceneX, int sourceY, int targetPlane,
            byte[] data, int sourceX, int sourcePlane, int sceneY, boolean removeContours, int minPlane) {
        Reader in = new Reader(data);
        int id = -1;
        for (int idStep; (idStep = in.readSmart()) != 0; ) {
            id += idStep;
            int position = 0;
            for (int step; (step = in.readSmart()) != 0; ) {
                position += step - 1;
                int y = position & 0x3f;
                int x = position >> 6 & 0x3f;
                int plane = position >> 12 & 3;
                int attributes = in.readUnsignedByte();
                int type = attributes >> 2;
                if (plane != sourcePlane || x < sourceX || x >= sourceX + 8 || y < sourceY || y >= sourceY + 8
                        || removeContours && type == 22) {
                    continue;
                }
                ObjectDefinition definition = ObjectDefinition.forId(id);
                int sizeX = definition == null ? 1 : definition.sizeX;
                int sizeY = definition == null ? 1 : definition.sizeY;
                if ((attributes & 1) == 1) {
                    int swap = sizeX;
                    sizeX = sizeY;
                    sizeY = swap;
                }
                int turn = rotation & 3;
                int tx = sceneX + rotateX(x & 7, y & 7, rotation)
                        - (turn == 2 ? sizeX - 1 : turn == 3 ? sizeY - 1 : 0);
                int ty = sceneY + rotateY(x & 7, y & 7, rotation)
                        - (turn == 1 ? sizeX - 1 : turn == 2 ? sizeY - 1 : 0);
                if (targetPlane >= minPlane && tx > 0 && ty > 0 && tx < SIZE - 1 && ty < SIZE - 1) {
                    queue(planes, id, type, (attributes & 3) + rotation & 3, targetPlane, tx, ty);
                }
            }
        }
    }

    /** Marks the object's collision at once and queues it for the grid. */
    private synchronized void queue(MapPlane[] planes, int id, int type, int rotation, int plane, int x, int y) {
        int[] object = {id, type, rotation, plane, x, y};
        markCollision(object, planes);
        pending.add(object);
        occupied[x][y] = true;
        minPlane = Math.min(minPlane, plane);
    }

    /**
     * Builds the floor tiles of every plane into the grid: a FlatTile where the tile is plain or
     * fully covered, a TerrainChunkData split along a diagonal where an overlay covers half of it.
     * Corner colours are packed HSL, lit from the slope of the heights.
     */
    public void applyPlanes(MapPlane[] planes, ObjectGrid grid) {
        for (int plane = 0; plane < planeCount; plane++) {
            for (int x = 1; x < SIZE - 1; x++) {
                for (int y = 1; y < SIZE - 1; y++) {
                    int under = underlays[plane][x][y];
                    int over = overlays[plane][x][y];
                    if (under == 0 && over == 0) {
                        continue;
                    }
                    FloorInstance tile = grid.tiles[plane][x][y];
                    if (tile == null) {
                        tile = new FloorInstance(x, y, plane);
                    }
                    tile.secondaryId = under - 1;
                    int underHsl = under == 0 ? -1 : blendedUnderlay(plane, x, y);
                    FloorDef overlay = over == 0 || FloorDef.overlays == null || over > FloorDef.overlays.length
                            ? null : FloorDef.overlays[over - 1];
                    int overHsl = overlay == null ? -1 : overlay.hslColor;
                    int texture = overlay == null ? -1 : overlay.textureId;
                    // The render code reads overlayId as the overlay's texture; a water texture is a water source.
                    tile.overlayId = texture;
                    if (com.alrevia.xyren.client.render.terrain.HeightSampler.isWaterTexture(texture)) {
                        grid.getWaterRegistry().addSource(plane, x << 7, y << 7, texture, texture, 0, false);
                    }
                    int sw = heights[plane][x][y];
                    int se = heights[plane][x + 1][y];
                    int ne = heights[plane][x + 1][y + 1];
                    int nw = heights[plane][x][y + 1];
                    int lightSW = light(plane, x, y);
                    int lightSE = light(plane, x + 1, y);
                    int lightNE = light(plane, x + 1, y + 1);
                    int lightNW = light(plane, x, y + 1);
                    boolean flat = sw == se && se == ne && ne == nw;
                    int shape = shapes[plane][x][y];
                    if (overlay == null || shape == 0 || underHsl < 0) {
                        int hsl = overlay != null ? overHsl : underHsl;
                        FlatTile floor = new FlatTile(shade(hsl, lightSW), shade(hsl, lightSE), shade(hsl, lightNE),
                                shade(hsl, lightNW), texture, hslToRgb(hsl), flat);
                        floor.tileId = Math.max(texture, 0);
                        tile.flatTile = floor;
                    } else {
                        tile.shapedTile = halfTile(shape, rotations[plane][x][y], x, y, sw, se, ne, nw,
                                new int[] {lightSW, lightSE, lightNE, lightNW}, underHsl, overHsl, texture, flat);
                    }
                    grid.tiles[plane][x][y] = tile;
                }
            }
        }
    }

    /**
     * A tile split along the diagonal that the rotation picks: the overlay covers the triangle at
     * corner (rotation), the underlay the rest. Vertices run SW, SE, NE, NW in scene units.
     */
    private static TerrainChunkData halfTile(int shape, int rotation, int x, int y, int sw, int se, int ne, int nw,
            int[] light, int underHsl, int overHsl, int texture, boolean flat) {
        int[] vx = {x * 128, x * 128 + 128, x * 128 + 128, x * 128};
        int[] vz = {y * 128, y * 128, y * 128 + 128, y * 128 + 128};
        int[] vy = {sw, se, ne, nw};
        int corner = rotation & 3;
        int[] a = {corner, (corner + 2) & 3};
        int[] b = {(corner + 1) & 3, (corner + 3) & 3};
        int[] c = {(corner + 3) & 3, (corner + 1) & 3};
        int[] colorA = {shade(overHsl, light[a[0]]), shade(underHsl, light[a[1]])};
        int[] colorB = {shade(overHsl, light[b[0]]), shade(underHsl, light[b[1]])};
        int[] colorC = {shade(overHsl, light[c[0]]), shade(underHsl, light[c[1]])};
        int[] textures = texture < 0 ? null : new int[] {texture, -1};
        return new TerrainChunkData(shape, rotation, vx, vy, vz, a, b, c, colorA, colorB, colorC, textures,
                hslToRgb(overHsl), flat);
    }

    /** The packed HSL of the underlays around a tile, averaged over a 5x5 square. */
    private int blendedUnderlay(int plane, int x, int y) {
        int hue = 0, saturation = 0, lightness = 0, count = 0;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                int tx = x + dx;
                int ty = y + dy;
                if (tx < 0 || ty < 0 || tx >= SIZE || ty >= SIZE) {
                    continue;
                }
                int id = underlays[plane][tx][ty];
                if (id == 0 || FloorDef.underlays == null || id > FloorDef.underlays.length) {
                    continue;
                }
                int hsl = FloorDef.underlays[id - 1].packedHsl;
                hue += hsl >> 10 & 0x3f;
                saturation += hsl >> 7 & 7;
                lightness += hsl & 0x7f;
                count++;
            }
        }
        if (count == 0) {
            return 0;
        }
        return (hue / count) << 10 | (saturation / count) << 7 | lightness / count;
    }

    /** Light at a tile corner, 64 for level ground, less on slopes facing away from the north-west. */
    private int light(int plane, int x, int y) {
        int[][] h = heights[plane];
        int dx = h[Math.min(SIZE, x + 1)][y] - h[Math.max(0, x - 1)][y];
        int dy = h[x][Math.min(SIZE, y + 1)] - h[x][Math.max(0, y - 1)];
        double length = Math.sqrt(dx * dx + dy * dy + 256.0 * 256.0);
        double facing = (-dx + dy + 256.0) / (length * Math.sqrt(3.0));
        return Math.max(16, Math.min(96, (int) (64 * (0.5 + facing))));
    }

    /** The packed HSL with its lightness scaled by light / 64; -1 stays -1 (no colour). */
    private static int shade(int hsl, int light) {
        if (hsl < 0) {
            return -1;
        }
        int lightness = Math.max(2, Math.min(126, (hsl & 0x7f) * light >> 6));
        return hsl & 0xff80 | lightness;
    }

    /** RGB of a packed HSL colour (6-bit hue, 3-bit saturation, 7-bit lightness). */
    static int hslToRgb(int hsl) {
        if (hsl < 0) {
            return 0;
        }
        double h = (hsl >> 10 & 0x3f) / 64.0;
        double s = (hsl >> 7 & 7) / 8.0 + 1 / 16.0;
        double l = (hsl & 0x7f) / 128.0;
        double q = l < 0.5 ? l * (1 + s) : l + s - l * s;
        double p = 2 * l - q;
        return channel(p, q, h + 1 / 3.0) << 16 | channel(p, q, h) << 8 | channel(p, q, h - 1 / 3.0);
    }

    private static int channel(double p, double q, double t) {
        t = t < 0 ? t + 1 : t > 1 ? t - 1 : t;
        double v = t < 1 / 6.0 ? p + (q - p) * 6 * t : t < 0.5 ? q : t < 2 / 3.0 ? p + (q - p) * (2 / 3.0 - t) * 6 : p;
        return (int) (v * 255);
    }

    /**
     * Links the bridges into the grid: where plane 1 flags a tile as a bridge (flag 2), the
     * tiles above move down one plane and the ground below becomes the bridge tile's linked tile.
     */
    public void apply(ObjectGrid grid) {
        FloorInstance[][][] tiles = grid.tiles;
        if (tiles.length < 2) {
            return;
        }
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if ((flags[1][x][y] & 2) != 2) {
                    continue;
                }
                FloorInstance ground = tiles[0][x][y];
                for (int plane = 0; plane < tiles.length - 1; plane++) {
                    FloorInstance tile = tiles[plane + 1][x][y];
                    tiles[plane][x][y] = tile;
                    if (tile != null) {
                        tile.tileLevel = plane;
                    }
                }
                tiles[tiles.length - 1][x][y] = null;
                if (tiles[0][x][y] == null) {
                    tiles[0][x][y] = new FloorInstance(x, y, 0);
                }
                tiles[0][x][y].linkedInstance = ground;
            }
        }
    }

    /**
     * One bounded pass: hands up to PLACEMENTS_PER_PASS queued objects to the grid, asking for
     * their models. Returns true once nothing is left to place.
     */
    public synchronized boolean tryPlaceAll(Client client, ObjectGrid grid, MapPlane[] planes) {
        return place(grid, planes, PLACEMENTS_PER_PASS);
    }

    /** Places every queued object; last marks the end of the region's loading. */
    public synchronized void placeAll(Client client, ObjectGrid grid, MapPlane[] planes, boolean last) {
        place(grid, planes, Integer.MAX_VALUE);
    }

    private boolean place(ObjectGrid grid, MapPlane[] planes, int budget) {
        if (disposed) {
            return true;
        }
        int count = Math.min(budget, pending.size());
        for (int i = 0; i < count; i++) {
            int[] object = pending.get(i);
            ObjectDefinition definition = ObjectDefinition.forId(object[0]);
            if (definition != null) {
                definition.prefetchModels(object[1], object[2]);
            }
            addObject(grid, object[0], object[1], object[2], object[3], object[4], object[5]);
        }
        pending.subList(0, count).clear();
        return pending.isEmpty();
    }

    private void markCollision(int[] object, MapPlane[] planes) {
        if (planes == null) {
            return;
        }
        int plane = object[3];
        if ((flags[1][object[4]][object[5]] & 2) == 2) {
            plane--;
        }
        if (plane < 0) {
            return;
        }
        int type = object[1];
        ObjectDefinition definition = ObjectDefinition.forId(object[0]);
        if (definition == null || !definition.solid) {
            return;
        }
        if (type <= 3 || type == 9) {
            planes[plane].markWall(object[4], object[5], object[2]);
        } else if (type >= 10 && type <= 21) {
            boolean turned = (object[2] & 1) == 1;
            planes[plane].markObject(object[4], object[5], turned ? definition.sizeY : definition.sizeX,
                    turned ? definition.sizeX : definition.sizeY);
        }
    }

    /**
     * Puts one object into the grid tile it stands on: walls (types 0-3, 9) as the tile's wall,
     * wall decorations (4-8) as its decoration, ground decorations (22) as its ground effect and
     * every other type in a free slot; each also becomes a tile entry holding its model.
     */
    public void addObject(ObjectGrid grid, int id, int type, int rotation, int plane, int x, int y) {
        FloorInstance tile = grid.tiles[plane][x][y];
        if (tile == null) {
            tile = grid.tiles[plane][x][y] = new FloorInstance(x, y, plane);
        }
        int z = heights[plane][x][y];
        long tag = tagFor(x, y, type, rotation, id);
        if (type <= 3 || type == 9) {
            AnimatedSeqD wall = new AnimatedSeqD();
            wall.x1 = x * 128 + 64;
            wall.y1 = y * 128 + 64;
            wall.z1 = z;
            wall.id = id;
            wall.flags = type | rotation << 6;
            tile.wall = wall;
        } else if (type <= 8) {
            AnimatedSeqE decoration = new AnimatedSeqE();
            decoration.x = x * 128 + 64;
            decoration.y = y * 128 + 64;
            decoration.z = z;
            decoration.yaw = rotation * 512;
            decoration.flags = type;
            tile.decoration = decoration;
        } else if (type == 22) {
            AnimatedSeqB ground = new AnimatedSeqB();
            ground.x = x * 128 + 64;
            ground.y = y * 128 + 64;
            ground.z = z;
            ground.flags = rotation;
            tile.effect = ground;
        } else if (tile.activeCount < tile.slots.length) {
            AnimatedSeqC object = new AnimatedSeqC();
            object.enabled = true;
            object.x = x;
            object.y = y;
            object.z = z;
            object.flags = type | rotation << 6;
            object.id = id;
            tile.slots[tile.activeCount] = object;
            tile.slotWeights[tile.activeCount] = (int) (tag >>> 32);
            tile.activeCount++;
        }
        ObjectDefinition definition = ObjectDefinition.forId(id);
        if (definition == null) {
            return;
        }
        // The renderer draws the tile's entries: the placed model, built once its models have loaded.
        int se = heights[plane][x + 1][y], ne = heights[plane][x + 1][y + 1], nw = heights[plane][x][y + 1];
        boolean turned = (rotation & 1) == 1;
        AnimatedSeqA entry = new AnimatedSeqA();
        entry.enabled = true;
        entry.id = id;
        entry.key = tag;
        entry.x = x * 128 + (turned ? definition.sizeY : definition.sizeX) * 64;
        entry.y = y * 128 + (turned ? definition.sizeX : definition.sizeY) * 64;
        entry.z = (z + se + ne + nw) / 4;
        // Corner heights in SequenceAnimation's order (se, ne, sw, nw); brightness 0 keeps the
        // lit colours.
        entry.modelA = new SequenceAnimation(id, rotation, type, se, ne, z, nw, 0, definition.animationId, true);
        tile.addEntry(entry);
    }

    public synchronized boolean areAllObjectsLoaded() {
        return pending.isEmpty();
    }

    public synchronized int getPendingCount() {
        return pending.size();
    }

    /** Collision is marked as each object is decoded, so it is in place once decoding returns. */
    public boolean isClippingsPlaced() {
        return true;
    }

    /** True when a decoded object stands on scene tile x, y. */
    public synchronized boolean hasObjectAt(int x, int y) {
        return x >= 0 && y >= 0 && x < SIZE && y < SIZE && occupied[x][y];
    }

    /** The lowest plane that holds an object. */
    public synchronized int getMinPlane() {
        return minPlane;
    }

    public synchronized String describePending() {
        return "pending placements=" + pending.size() + " minPlane=" + minPlane;
    }

    public synchronized void dispose() {
        pending.clear();
        disposed = true;
    }

    /** Reads the object ids of an object file ahead of a scene build, so their models can be fetched. */
    public static PlacementIterator newPlacementIterator(byte[] data) {
        return new PlacementIterator(data);
    }

    public static final class PlacementIterator {
        /** Object id and type of every placement in the file. */
        private final List<int[]> placements = new ArrayList<int[]>();
        private int next;

        PlacementIterator(byte[] data) {
            Reader in = new Reader(data);
            int id = -1;
            for (int idStep; (idStep = in.readSmart()) != 0; ) {
                id += idStep;
                while (in.readSmart() != 0) {
                    int attributes = in.readUnsignedByte();
                    placements.add(new int[] {id, attributes >> 2, attributes & 3});
                }
            }
        }

        /** Asks for the models of the next 32 placements; true once every placement has been asked for. */
        public boolean prefetchModels() {
            for (int end = Math.min(placements.size(), next + 32); next < end; next++) {
                int[] placement = placements.get(next);
                ObjectDefinition definition = ObjectDefinition.forId(placement[0]);
                if (definition != null) {
                    definition.prefetchModels(placement[1], placement[2]);
                }
            }
            return next >= placements.size();
        }
    }

    /** Reads the big-endian bytes and variable-length values of the map files. */
    private static final class Reader {
        private final byte[] data;
        private int position;

        Reader(byte[] data) {
            this.data = data;
        }

        int readUnsignedByte() {
            return data[position++] & 0xff;
        }

        /** One byte for values below 128, else two bytes less 32768. */
        int readSmart() {
            int peek = data[position] & 0xff;
            if (peek < 128) {
                return readUnsignedByte();
            }
            int value = (data[position] & 0xff) << 8 | data[position + 1] & 0xff;
            position += 2;
            return value - 32768;
        }
    }
}
