/*
 * Drives the final composite program: applyUniforms, run by render(), points the Scene, Bloom and
 * Outline samplers at texture units 12, 13 and 18. Then setPostParams supplies the exposure,
 * outline, FXAA and screen-size values plus the three matrices. Callers must bind their textures
 * to those same units and call setPostParams only after render().
 */
package com.alrevia.xyren.client.render.shader;

import com.badlogic.gdx.math.Matrix4;

/**
 * Final composite of the scene, bloom and outline textures, with FXAA.
 */
public final class PostProcessShader extends BaseShader {

    public static final int SCENE_UNIT = 12;
    public static final int BLOOM_UNIT = 13;
    public static final int OUTLINE_UNIT = 18;

    public PostProcessShader() {
        super("/assets/shaders/post_process.vert", "/assets/shaders/post_process.frag");
    }

    @Override
    protected void applyUniforms() {
        setInt("Scene", SCENE_UNIT);
        setInt("Bloom", BLOOM_UNIT);
        setInt("Outline", OUTLINE_UNIT);
    }

    public void setPostParams(float exposure, float bloomAmount, float outlineAmount, float outlineTexture,
                              float fxaaIterations, float screenWidth, float screenHeight, Matrix4 model, Matrix4 view,
                              Matrix4 projection) {
        // Parameters map to differently named uniforms, e.g. exposure feeds Brightness and
        // outlineTexture feeds OutlineThickness.
        setFloat("Brightness", exposure);
        setFloat("BloomExposure", bloomAmount);
        setFloat("OutlineExposure", outlineAmount);
        setFloat("OutlineThickness", outlineTexture);
        setFloat("FXAAQuality", fxaaIterations);
        setFloat2("ScreenSize", screenWidth, screenHeight);
        setMatrix("Model", model);
        setMatrix("View", view);
        setMatrix("Projection", projection);
    }
}
