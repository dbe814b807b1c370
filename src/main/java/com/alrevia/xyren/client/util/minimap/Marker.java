/*
 * An immutable named map point with x and y coordinates and a level.
 */
package com.alrevia.xyren.client.util.minimap;

/*
    A named marker on the map
 */
public class Marker {
	private final String name;
	private final int x;
	private final int y;
	private final int level;

	public Marker(String name, int x, int y, int level) {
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
