/*
 * Plain data record for an object slot, with position, offsets, model, timing and state fields
 * open to any caller, plus the tile store inherited from SlotCache; the constructor only clears
 * enabled.
 */
package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedSeqC extends SlotCache {

    public boolean enabled;
    /** The object definition id of the object in this slot. */
    public int id;
    public int height;
    public int offsetX;
    public int offsetY;
    public int offsetZ;
    public Animable modelA;
    public int x;
    public int y;
    public int z;
    public int cacheA;
    public int stampA;
    public int stampB;
    public int state;
    public int flags;
    public int delay;
    public int mode;
    public long startTime;
    public int frameId;

    public AnimatedSeqC() {
        enabled = false;
    }
}
