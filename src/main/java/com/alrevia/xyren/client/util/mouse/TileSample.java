/*
 * Mutable holder for one tile sample: 16-bit offsets and size plus byte-sized layer, flags and
 * weight.
 */
package com.alrevia.xyren.client.util.mouse;

public class TileSample {

    public short offsetX;
    public short offsetY;
    public short size;
    public byte layer;
    public byte flags;
    public byte weight;

    /**
     * Parameter order differs from field order: layer comes before size here.
     */
    public TileSample(short offsetX, short offsetY, byte layer, short size, byte flags, byte weight) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.layer = layer;
        this.size = size;
        this.flags = flags;
        this.weight = weight;
    }

}
