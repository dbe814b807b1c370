/*
 * Configures one shared bloom fragment program for either of two passes: prepareExtract sets
 * Extract to 1 with a threshold and light colour, and prepareBlur sets Extract to 0 with a
 * direction flag and resolution. The sampler unit and the weight array are written on every use(),
 * so a caller binds with use() and then calls one prepare method.
 */
package com.alrevia.xyren.client.render.postprocess;

/**
 * Bloom shader: one fragment program that either extracts the bright
 * contribution or blurs it separably.
 * <p>
 * {@code Extract} selects the pass in the fragment shader.
 */
public final class BloomShader extends PostProcessShader {
    private static final float[] gaussWeights = new float[]{0.227027f, 0.1945946f, 0.1216216f, 0.054054f, 0.016216f};
    public static final int bloomImageUnit   = 16;

    public BloomShader() {
        super("/assets/shaders/post_process.vert", "/assets/shaders/bloom_blur.frag");
    }

    @Override
    protected void setUniforms() {
        setInt("BloomImage", bloomImageUnit);
        setFloatArray("BloomWeights", gaussWeights);
    }

    /** Enables the extract pass with the given brightness threshold and light colour. */
    public void prepareExtract(float threshold, float lightR, float lightG, float lightB, float lightA) {
        setInt("Extract", 1);
        setFloat("Threshold", threshold);
        setVec4("LightColor", lightR, lightG, lightB, lightA);
    }

    /** Enables a separable blur pass. */
    public void prepareBlur(boolean horizontal, float resX, float resY) {
        setInt("Extract", 0);
        // Horizontal is sent as an int flag, where true gives 1 and false gives 0.
        setInt("Horizontal", horizontal ? 1 : 0);
        setVec2("BloomResolution", resX, resY);
    }
}
