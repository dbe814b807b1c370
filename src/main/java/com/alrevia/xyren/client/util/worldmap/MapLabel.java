/*
 * Immutable label record: a text string pinned to a tile position and level, with every field
 * fixed when constructed.
 */
package com.alrevia.xyren.client.util.worldmap;

public final class MapLabel {
    public final int tileX;
    public final int tileY;
    public final int level;
    public final String text;

    public MapLabel(int tileX, int tileY, int level, String text) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.level = level;
        this.text = text;
    }
}
