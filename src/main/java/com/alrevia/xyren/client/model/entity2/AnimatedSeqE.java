/*
 * Plain data record for a model with yaw, pitch and roll, a position and animation timing, plus
 * the inherited SlotCache tile store.
 */
package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedSeqE extends SlotCache {

    public int yaw;
    public int pitch;
    public int roll;
    public int flags;
    public int x;
    public int y;
    public int z;
    public Animable modelA;
    public int frameId;
    public long startTime;
    public byte meshMask;

    public AnimatedSeqE() {
    }
}
