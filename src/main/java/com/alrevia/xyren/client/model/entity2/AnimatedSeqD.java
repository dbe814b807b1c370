/*
 * Plain data record holding four x/y/z coordinate triples, two models, a frame id and start and
 * end times as public fields, plus the tile store inherited from SlotCache.
 */
package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedSeqD extends SlotCache {

    public int x1;
    public int y1;
    public int z1;
    public int x2;
    public int y2;
    public int z2;
    public int x3;
    public int y3;
    public int z3;
    public int x4;
    public int y4;
    public int z4;
    public int id;
    public int flags;
    public Animable modelA;
    public Animable modelB;
    public int frameId;
    public long startTime;
    public long endTime;
    public byte meshMask;

    public AnimatedSeqD() {
    }
}
