/*
 * Immutable value for a placed tile object: position, level, id, rotation, scale and height are
 * set once in the constructor and read through getters. equals and hashCode cover all seven
 * fields, so instances can serve as hash keys.
 */
package com.alrevia.xyren.client.scene;

public class TilePlacement {
    private final int x, y, level, id, rotation, scale, height;

    public TilePlacement(int x, int y, int level, int id, int rotation, int scale, int height) {
        this.x = x;
        this.y = y;
        this.level = level;
        this.id = id;
        this.rotation = rotation;
        this.scale = scale;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + height;
        result = prime * result + rotation;
        result = prime * result + level;
        result = prime * result + id;
        result = prime * result + scale;
        result = prime * result + x;
        result = prime * result + y;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TilePlacement other = (TilePlacement) obj;
        if (height != other.height)
            return false;
        if (rotation != other.rotation)
            return false;
        if (level != other.level)
            return false;
        if (id != other.id)
            return false;
        if (scale != other.scale)
            return false;
        if (x != other.x)
            return false;
        if (y != other.y)
            return false;
        return true;
    }

    public int getLevel() {
        return level;
    }

    public int getId() {
        return id;
    }

    public int getRotation() {
        return rotation;
    }

    public int getScale() {
        return scale;
    }

    public int getHeight() {
        return height;
    }
}
