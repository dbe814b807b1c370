package com.alrevia.xyren.client.scene;

/**
 * A plain (unshaped) floor tile: one quad with a colour at each corner (packed HSL; 12345678 marks
 * a corner with no colour, which the terrain mesh does not draw), an optional texture, the colour
 * the minimap uses, and the tiles that terrain blending reads.
 */
public class FlatTile {

    public final int swColor;
    public final int seColor;
    public final int neColor;
    public final int nwColor;
    public final int texture;
    /** The tile's RGB colour, as the minimap draws it. */
    public final int color;
    public final boolean flat;
    /**
     * The tile's texture as terrain blending and the floor atlas read it (0, the atlas's empty
     * texture, where none), and the tiles at its corners (-1 where none).
     */
    public int tileId = -1;
    public int tileSW = -1;
    public int tileSE = -1;
    public int tileNE = -1;
    public int tileNW = -1;

    public FlatTile(int swColor, int seColor, int neColor, int nwColor, int texture, int color, boolean flat) {
        this.swColor = swColor;
        this.seColor = seColor;
        this.neColor = neColor;
        this.nwColor = nwColor;
        this.texture = texture;
        this.color = color;
        this.flat = flat;
    }
}
