/*
 * Holds plain mutable movement and animation state on top of TerrainSlots, with no behaviour of
 * its own. targetIndex starts at -1 and every other field at zero or false.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.model.scene.TerrainSlots;

public class MovementState extends TerrainSlots {

	public int animationFrame = 0;

	public int animationDelay = 0;

	public int movementFlags = 0;

	public int walkStep = 0;

	public int turnStep = 0;

	public int targetIndex = -1;

	public boolean running = false;

	public double pendingX = 0.0;

	public double pendingZ = 0.0;

	public boolean visible = false;

	public double scale = 0.0;
}
