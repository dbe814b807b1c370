package com.alrevia.xyren.client.model.floor;

/**
 * The collision flags of one map plane: one int per tile of the 104x104 scene, with a bit for each
 * blocked direction or occupied tile. The region loader (scene.CollisionMap) marks walls, objects
 * and blocked floor into it.
 */
public final class MapPlane {

    public static final int SIZE = 104;

    /** Wall on the tile's west, north, east and south edge. */
    public static final int WALL_WEST = 0x8, WALL_NORTH = 0x20, WALL_EAST = 0x80, WALL_SOUTH = 0x2;
    /** An object stands on the tile. */
    public static final int OBJECT = 0x100;
    /** The floor itself cannot be walked on. */
    public static final int BLOCKED = 0x200000;

    public final int plane;
    public final int[][] flags = new int[SIZE][SIZE];

    public MapPlane(int plane) {
        this.plane = plane;
    }

    public void mark(int x, int y, int flag) {
        if (x >= 0 && y >= 0 && x < SIZE && y < SIZE) {
            flags[x][y] |= flag;
        }
    }

    /** Marks a sizeX by sizeY object whose south-west tile is x, y. */
    public void markObject(int x, int y, int sizeX, int sizeY) {
        for (int dx = 0; dx < sizeX; dx++) {
            for (int dy = 0; dy < sizeY; dy++) {
                mark(x + dx, y + dy, OBJECT);
            }
        }
    }

    /** Marks a straight wall on the edge that the rotation names: 0 west, 1 north, 2 east, 3 south. */
    public void markWall(int x, int y, int rotation) {
        switch (rotation & 3) {
            case 0: mark(x, y, WALL_WEST); mark(x - 1, y, WALL_EAST); break;
            case 1: mark(x, y, WALL_NORTH); mark(x, y + 1, WALL_SOUTH); break;
            case 2: mark(x, y, WALL_EAST); mark(x + 1, y, WALL_WEST); break;
            default: mark(x, y, WALL_SOUTH); mark(x, y - 1, WALL_NORTH); break;
        }
    }
}
