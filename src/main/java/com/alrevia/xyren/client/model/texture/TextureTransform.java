/*
 * Holds per-texture centre coordinates and 3x3 matrices produced by TextureMath.buildTransforms.
 */
package com.alrevia.xyren.client.model.texture;

public class TextureTransform {
    public int[] tx;
    /** Texture matrices */
    public float[][] matrices;

    public int[] ty;
    public int[] tz;

    /**
     * The arguments come in the order ty, tz, tx, matrices.
     */
    public TextureTransform(int[] ty, int[] tz, int[] tx, float[][] matrices) {
        this.matrices = matrices;
        this.tx = tx;
        this.tz = tz;
        this.ty = ty;
    }
}
