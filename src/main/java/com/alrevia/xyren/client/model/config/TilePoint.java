/*
 * Immutable pair of tile coordinates used as a hash map key, with equality by value.
 */
package com.alrevia.xyren.client.model.config;

public final class TilePoint {
    private final int tileX;
    private final int tileY;

    public TilePoint(int tileX, int tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public int getX() {
        return tileX;
    }

    public int getY() {
        return tileY;
    }

    @Override
    public int hashCode() {
        // Packs x into the upper 16 bits and y into the lower 16, so (3236, 3152) gives 212077648;
        // for x and y in 0..65535, distinct tiles hash differently.
        return (tileX << 16) | tileY;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof TilePoint)) return false;

        return ((TilePoint) obj).tileX == tileX && ((TilePoint) obj).tileY == tileY;
    }
}
