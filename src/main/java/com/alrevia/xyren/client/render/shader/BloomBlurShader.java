/*
 * Configures the bloom blur program: render() binds it and applyUniforms installs defaults, after
 * which setLight and setBlurPass overwrite the threshold, direction, resolution or light color for
 * each pass. Every setter writes straight to the program, so compile() and render() must have run
 * first.
 */
package com.alrevia.xyren.client.render.shader;

import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.model.RenderSettings;

/**
 * Separable Gaussian blur for the bloom buffer. The same program also runs the
 * threshold pass.
 */
public final class BloomBlurShader extends BaseShader {

    /**
     * 0.227027 + 2 × (0.1945946 + 0.1216216 + 0.054054 + 0.016216) ≈ 1.0, which fits a centre tap
     * plus four mirrored taps per side and keeps overall brightness.
     */
    public static final float[] BLOOM_WEIGHTS = {0.227027f, 0.1945946f, 0.1216216f, 0.054054f, 0.016216f};

    public static final int BLOOM_IMAGE_UNIT = 16;

    public BloomBlurShader() {
        super("/assets/shaders/bloom_blur.vert", "/assets/shaders/bloom_blur.frag");
    }

    @Override
    protected void applyUniforms() {
        setInt("BloomImage", BLOOM_IMAGE_UNIT);
        setInt("Horizontal", 1);
        setFloat("Threshold", RenderSettings.getBloomThreshold());
        setFloat2("BloomResolution", 32f, 32f);
        setFloat4("LightColor", 1f, 1f, 1f, 1f);
        setFloatArray("BloomWeights", BLOOM_WEIGHTS);
    }

    /** Sets the bloom threshold and the light color. */
    public void setLight(float emission, float r, float g, float b, float ambient) {
        setFloat("Threshold", emission);
        setFloat4("LightColor", r, g, b, ambient);
    }

    /** Configure one separable blur pass. */
    public void setBlurPass(boolean horizontal, float scale, float length) {
        // The threshold is reset to 0 so a blur pass does not reuse the cutoff left by
        // applyUniforms or setLight.
        setFloat("Threshold", 0f);
        setInt("Horizontal", horizontal ? 1 : 0);
        setFloat2("BloomResolution", scale, length);
    }

    public void setBloomImage(int unit) {
        setInt("BloomImage", unit);
    }

    public void setMatrices(Matrix4 model, Matrix4 view, Matrix4 projection) {
        setMatrix("Model", model);
        setMatrix("View", view);
        setMatrix("Projection", projection);
    }
}
