package com.alrevia.xyren.client.model.floor;

/**
 * Immutable pair of int coordinates with value equality. The hash code
 * combines x shifted left by 16 bits with y.
 */
public final class PackedPoint {

    public PackedPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return x;
    }


    public final int getY() {
        return y;
    }

    /**
     * x fills the upper bits and y the lower 16. Example: (3, 5) hashes to 3 << 16 | 5 = 196613.
     * Equal points always hash equally, as equals requires.
     */
    @Override
    public int hashCode() {
        return x << 16 | y;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;

        if (obj instanceof PackedPoint) {
            PackedPoint other = (PackedPoint) obj;
            return other.x == this.x && other.y == this.y;
        }
        return false;
    }

    private final int x;
    private final int y;

}
