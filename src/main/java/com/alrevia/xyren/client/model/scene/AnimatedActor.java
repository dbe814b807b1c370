/*
 * Plain field holder for an animated scene entity, adding animation, frame timing, size, rotation
 * and layer state to the per-slot render node cache of TerrainSlots.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedActor extends TerrainSlots {

    public boolean active = false;
    public int tick = 0;
    public int sizeX;
    public int sizeY;
    public int rotation;
    public Animable animation;
    public int frame;
    public int frameCount;
    public int duration;
    public int stage;
    public long startTime;
    public byte layer;
}
