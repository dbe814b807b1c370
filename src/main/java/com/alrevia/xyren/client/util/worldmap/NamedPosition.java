/*
 * Immutable value pairing a name with x, y and level, all set once in the constructor and exposed
 * only through getters.
 */
package com.alrevia.xyren.client.util.worldmap;

public class NamedPosition {

    private final String name;
    private final int x;
    private final int y;
    private final int level;

    public NamedPosition(String name, int x, int y, int level) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getLevel() {
        return level;
    }
}
