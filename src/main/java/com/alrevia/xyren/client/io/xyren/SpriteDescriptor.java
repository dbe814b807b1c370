/*
 * Holds a sprite name with horizontal and vertical scale factors as read from a widget record; the
 * constructor rejects a null or empty name, and isHeadIcon matches the name by suffix.
 */
package com.alrevia.xyren.client.io.xyren;

/**
 * Image descriptor from XYREN widget archive 22.
 */
public final class SpriteDescriptor {
	public final String name;
	public final float scaleWidth;
	public final float scaleHeight;

	public SpriteDescriptor(String name, float scaleWidth, float scaleHeight) {
		if (name == null || name.isEmpty()) throw new IllegalArgumentException("XYREN sprite descriptor name is empty");
		this.name = name;
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
	}

	public boolean isHeadIcon() {
		return name.endsWith("headicons/0");
	}

	@Override
	public String toString() {
		return name + "@" + scaleWidth + "x" + scaleHeight;
	}
}
