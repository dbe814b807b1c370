/*
 * Writes every uniform the final composite pass reads in one call: three sampler units, exposure
 * scalars, an FXAA value and the screen size. Call prepareComposite after use(), since the setters
 * target the bound program.
 */
package com.alrevia.xyren.client.render.postprocess;

/**
 * Final-composite fragment shader. Owns the scene/bloom/outline unit assignments.
 */
public final class CompositeShader extends PostProcessShader {
    public static final int sceneUnit   = 12;
    public static final int bloomUnit   = 13;
    public static final int outlineUnit = 18;

    public CompositeShader() {
        super("/assets/shaders/post_process.vert", "/assets/shaders/post_process.frag");
    }

    /**
     * Sets the composite parameters. Units: scene 12, bloom 13, outline 18.
     * Bloom and outline fall back to the scene unit when disabled.
     */
    public void prepareComposite(float exposure, float bloomExposure, boolean useOutline, float fx,
                                  float screenWidth, float screenHeight) {
        setInt("Scene", sceneUnit);
        // With bloomExposure at 0 or below, Bloom samples unit 12 (the scene), so unit 13 need not
        // hold a bloom texture; a positive value such as 0.5 selects unit 13.
        setInt("Bloom", bloomExposure > 0 ? bloomUnit : sceneUnit);
        setInt("Outline", useOutline ? outlineUnit : sceneUnit);
        setFloat("Brightness", exposure);
        setFloat("BloomExposure", bloomExposure);
        setFloat("OutlineExposure", useOutline ? 1.0f : 0.0f);
        setFloat("FXAAQuality", fx);
        setVec2("ScreenSize", screenWidth, screenHeight);
    }
}
