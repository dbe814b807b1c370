package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedSeqA extends SlotCache {

    public boolean enabled;
    /** The object or animation id this entry stands for, and its scene key. */
    public int id;
    public long key;
    public int state;
    public int x;
    public int y;
    public int z;
    public int cacheA;
    public int stampA;
    public int stampB;
    public Animable modelA;
    public int frameId;
    public long startTime;
    public byte meshMask;

    /**
     * New instances start disabled with state 0. Every other field keeps its Java default of zero
     * or null.
     */
    public AnimatedSeqA() {
        enabled = false;
        state = 0;
    }
}
