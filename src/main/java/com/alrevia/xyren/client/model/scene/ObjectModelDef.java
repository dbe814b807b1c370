/*
 * Plain field holder for a placed object model, covering size, rotation, animation frame range,
 * speed, loop count, blend values, flags and offsets, with per-slot render node caching inherited
 * from TerrainSlots.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.model.animation.Animable;

public class ObjectModelDef extends TerrainSlots {

    public boolean visible = false;
    public int height;
    public int sizeX;
    public int sizeY;
    public int rotation;
    public Animable animation;
    public int frameStart;
    public int frameEnd;
    public int speed;
    public int loopCount;
    public int blendA;
    public int blendB;
    public int flags;
    public long startTime;
    public int offsetX;
    public int extra;
    public int offsetY;
    public int offsetZ;
}
