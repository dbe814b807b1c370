/*
 * Holds mutable animation playback state on top of SlotCache: sequence and frame position, delay,
 * loop settings, speed and progress, with nextFrame starting at -1 and no methods of its own.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.model.entity2.SlotCache;

public class EntityState extends SlotCache {

    public int sequenceId = 0;
    public int frameIndex = 0;
    public int frameDelay = 0;
    public int frameCount = 0;
    public int loopCount = 0;
    public int nextFrame = -1;

    public boolean looping = false;
    public double speed = 0;
    public double progress = 0;
    public boolean finished = false;
    public double duration = 0;

}
