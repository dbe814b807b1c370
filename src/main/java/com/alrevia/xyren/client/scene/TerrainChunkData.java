package com.alrevia.xyren.client.scene;

/**
 * A shaped floor tile: its vertices in scene units, the triangles that join them with a colour
 * at each triangle corner (packed HSL; 12345678 where a triangle is not drawn) and a texture per
 * triangle (-1 for none), and the floor ids terrain blending reads.
 */
public class TerrainChunkData {

    public final int shape;
    public final int rotation;
    public final int[] vertexX;
    public final int[] vertexY;
    public final int[] vertexZ;
    public final int[] triangleA;
    public final int[] triangleB;
    public final int[] triangleC;
    public final int[] triangleColorA;
    public final int[] triangleColorB;
    public final int[] triangleColorC;
    /** Texture id per triangle, or null when no triangle is textured. */
    public final int[] triangleTexture;
    /** The tile's RGB colour, as the minimap draws it. */
    public final int baseColor;
    public final boolean flat;
    /** Floor id of the tile, of each corner and of each vertex and triangle corner; -1 where none. */
    public int baseTile = -1;
    public int tileSW = -1;
    public int tileSE = -1;
    public int tileNE = -1;
    public int tileNW = -1;
    public int[] vertexTiles;
    public int[] tileA;
    public int[] tileB;
    public int[] tileC;

    public TerrainChunkData(int shape, int rotation, int[] vertexX, int[] vertexY, int[] vertexZ,
            int[] triangleA, int[] triangleB, int[] triangleC,
            int[] triangleColorA, int[] triangleColorB, int[] triangleColorC,
            int[] triangleTexture, int baseColor, boolean flat) {
        this.shape = shape;
        this.rotation = rotation;
        this.vertexX = vertexX;
        this.vertexY = vertexY;
        this.vertexZ = vertexZ;
        this.triangleA = triangleA;
        this.triangleB = triangleB;
        this.triangleC = triangleC;
        this.triangleColorA = triangleColorA;
        this.triangleColorB = triangleColorB;
        this.triangleColorC = triangleColorC;
        this.triangleTexture = triangleTexture;
        this.baseColor = baseColor;
        this.flat = flat;
    }
}
