/*
 * An immutable pair of tile x and y coordinates.
 */
package com.alrevia.xyren.client.model;

public class TileCoord {
    public final int tileX;
    public final int tileY;
    
    public TileCoord(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
