/*
 * Plain field holder for a graphic effect's frame timing, size, rotation, animation, delay and
 * layer, extending TerrainSlots.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.model.animation.Animable;

public class GraphicModelDef extends TerrainSlots {

    public int frame;
    public int frameCount;
    public int duration;
    public int stepCount;
    public int sizeX;
    public int sizeY;
    public int rotation;
    public Animable animation;
    public int delay;
    public long startTime;
    public byte layer;
}
