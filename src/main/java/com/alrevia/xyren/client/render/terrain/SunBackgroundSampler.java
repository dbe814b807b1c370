/*
 * Draws a sun glow and a sun icon at the sun's projected screen position and hands the same
 * placement to the water shader as a background sample. sampleSun does the work at most once per
 * renderer frame. It projects the light position through the view-projection matrix and sizes and
 * tints the result from squall dimming, zoom and scene lighting. It then draws two textured quads
 * with a small built-in shader, stores eight floats in sampleResult and binds a generated alpha
 * texture on unit 1. Later calls in the same frame, and releaseSample, reuse that cached result;
 * dispose frees every GL object and invalidates the cache.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.light.LightManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

final class SunBackgroundSampler {

    /**
     * Flag sent with every background sample, including the null sample that clears it.
     */
    static final int FLAG_ON = 1;

    /**
     * Size of the generated radial alpha texture; the unmasked glow quad uses the same 1024 × 768
     * base size.
     */
    private static final int TEXTURE_WIDTH = 1024;
    private static final int TEXTURE_HEIGHT = 768;
    private static final int WHITE_RGB = 0xFFFFFF;
    /**
     * Keys passed to InputSettings.getTexturePixels for the two sun icons; getSunTexture caches
     * one GL texture for each key.
     */
    private static final int SMALL_SUN_SIZE = 898;
    private static final int LARGE_SUN_SIZE = 1206;
    /**
     * Pixel dimension the fetched icon data is read at; arrays shorter than 128 × 128 are
     * rejected.
     */
    private static final int SUN_TEXTURE_DIM = 128;

    /**
     * [0] core opacity (0 means nothing was drawn), [1..2] lower-left corner and [3..4] size of
     * the glow quad in sample pixels, [5..7] sun colour scaled by zoom.
     */
    private static final float[] sampleResult = new float[8];
    private static final float[] sunDirection = new float[3];
    /**
     * Six vertices × 8 floats (x, y, r, g, b, a, u, v), refilled for every quad.
     */
    private static final float[] quadVertices = new float[48];

    private static int noiseTexture;
    private static int smallSunTexture;
    private static int largeSunTexture;
    private static Mesh quadMesh;
    private static ShaderProgram sunShader;
    private static boolean shaderFailed;
    /**
     * Frame number of the last full evaluation; MIN_VALUE means none, so the first frame always
     * computes.
     */
    private static int lastFrameKey = Integer.MIN_VALUE;

    private SunBackgroundSampler() {}

    /**
     * Returns whether a visible sun sample exists for this frame. A missing matrix or GL context
     * clears the shader's sample without marking the frame as handled.
     */
    static boolean sampleSun(GameRenderShader waterShader, Matrix4 viewProjection) {
        if (waterShader == null) return false;
        if (viewProjection == null || Gdx.gl == null) {
            clearSample(waterShader);
            return false;
        }

        int frame = XyrenWorldRenderer.getFrame();
        // Repeat call in the same frame: rebinds the texture and re-sends the cached array (not
        // null, even when it was zeroed), reporting visibility from the stored opacity.
        if (lastFrameKey == frame) {
            bindNoiseTexture();
            waterShader.setBackgroundSampling(sampleResult, FLAG_ON);
            return sampleResult[0] > 0f;
        }

        // The frame is marked and the opacity zeroed before any early exit, so a rejected frame
        // stays rejected for its later calls.
        lastFrameKey = frame;
        sampleResult[0] = 0f;
        if (!Client.isInWorld() || Client.localPlayer == null || !Client.isSkyVisible()
                || TerrainRenderer.hasWreckBlend()) {
            clearSample(waterShader);
            return false;
        }

        createNoiseTexture();
        if (noiseTexture == 0) {
            clearSample(waterShader);
            return false;
        }

        // project the sun position into normalized device coordinates
        ShadowMap.computeLightPosition(sunDirection);
        float x = sunDirection[0];
        float y = sunDirection[1];
        float z = sunDirection[2];
        float[] matrix = viewProjection.val;
        // Multiplies (x, y, z, 1) by the column-major libGDX matrix values.
        float clipX = matrix[0] * x + matrix[4] * y + matrix[8] * z + matrix[12];
        float clipY = matrix[1] * x + matrix[5] * y + matrix[9] * z + matrix[13];
        float clipZ = matrix[2] * x + matrix[6] * y + matrix[10] * z + matrix[14];
        float clipW = matrix[3] * x + matrix[7] * y + matrix[11] * z + matrix[15];
        // A non-positive w puts the sun behind the camera.
        if (clipW <= 0f) {
            clearSample(waterShader);
            return false;
        }

        float ndcX = clipX / clipW;
        float ndcY = clipY / clipW;
        float ndcZ = clipZ / clipW;
        // Depth outside −1..1 means the sun falls outside the near or far plane.
        if (ndcZ < -1f || ndcZ > 1f) {
            clearSample(waterShader);
            return false;
        }

        // Full view size from the half sizes, at least 1 because it divides below; the sample size
        // is scaled by blendFactor only when RenderSettings.shadowsEnabled is set.
        int sunPixelWidth = Math.max(1, TrigTables.centerX * 2);
        int sunPixelHeight = Math.max(1, TrigTables.centerY * 2);
        float sampleScale = RenderSettings.shadowsEnabled ? RenderSettings.renderScale : 1f;
        int sampleWidth = Math.max(1, Math.round(sunPixelWidth * sampleScale));
        int sampleHeight = Math.max(1, Math.round(sunPixelHeight * sampleScale));
        float blend = TerrainRenderer.floorBlendValue();
        // Masked when the client brightness is below the squall-dimmed level for the current
        // blend. A masked sun uses a 0.75 scale, the large icon with radius 42, one third of the
        // core opacity and 0.75 of the halo opacity.
        boolean masked =
                Client.getBrightness() < SquallAtmosphere.dimmedBrightness(blend);
        float scale = masked ? 0.75f : 1f;
        // Blend 0 gives clarity 1 and blend 1 gives 0.12; clarity scales both the core and halo
        // opacity.
        float clarity = 1f - 0.88f * blend;
        float coreOpacity = (masked ? 0.1f : 0.3f) * clarity;
        // Zoom 1.5 or below gives 1, zoom 2.0 gives 0.5, and zoom 2.1 or above gives 0.4.
        float zoom = clamp(2.5f - Client.zoomScale, 0.4f, 1f);
        // Example: a 1920-wide view with blendFactor 0.5 gives a 960-wide sample, and the unmasked
        // glow becomes 1024 × 960 / 1920 = 512 wide.
        float width = 1024f * scale * ((float) sampleWidth / sunPixelWidth);
        float height = 768f * scale * ((float) sampleHeight / sunPixelHeight);
        // Maps NDC −1..1 to 0..sample size: ndcX 0 on a 960-wide sample gives 480.
        float centerX = (ndcX + 1f) * sampleWidth * 0.5f;
        float centerY = (ndcY + 1f) * sampleHeight * 0.5f;

        float[] color = LightManager.getInstance().getSunLight().getColor();
        renderSun(sampleWidth, sampleHeight, centerX, centerY,
                width, height,
                masked ? LARGE_SUN_SIZE : SMALL_SUN_SIZE,
                masked ? 42f : 24f,
                color, zoom, coreOpacity,
                (masked ? 0.75f : 1f) * clarity);

        // renderSun leaves its own shader bound, so the water shader is bound again before its
        // uniforms are set.
        waterShader.bind();
        sampleResult[0] = coreOpacity;
        sampleResult[1] = centerX - width * 0.5f;
        sampleResult[2] = centerY - height * 0.5f;
        sampleResult[3] = width;
        sampleResult[4] = height;
        sampleResult[5] = color[0] * zoom;
        sampleResult[6] = color[1] * zoom;
        sampleResult[7] = color[2] * zoom;
        bindNoiseTexture();
        waterShader.setBackgroundSampling(sampleResult, FLAG_ON);
        return true;
    }

    /**
     * Hands over the cached sample only if sampleSun already ran this frame, otherwise null; the
     * texture is rebound on unit 1 in both cases when it exists.
     */
    static void releaseSample(WaterShader waterShader) {
        boolean sampled = lastFrameKey == XyrenWorldRenderer.getFrame();
        bindNoiseTexture();
        waterShader.setBackgroundSampling(sampled ? sampleResult : null);
    }

    /**
     * Binds on unit 1 and then makes unit 0 active again, so later binds elsewhere land on unit 0.
     */
    private static void bindNoiseTexture() {
        if (Gdx.gl == null || noiseTexture == 0) return;
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, noiseTexture);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    static void clearSample(GameRenderShader waterShader) {
        if (waterShader != null) {
            waterShader.setBackgroundSampling(null, FLAG_ON);
        }
    }

    /**
     * Built once: a white RGBA texture whose alpha falls off from the centre with a jitter of
     * ±0.0125 per pixel. A zero handle from genFloorTexture leaves noiseTexture at 0, so the next
     * call repeats the whole build.
     */
    private static void createNoiseTexture() {
        if (noiseTexture != 0 || Gdx.gl == null) return;

        ByteBuffer data = ByteBuffer.allocateDirect(TEXTURE_WIDTH * TEXTURE_HEIGHT * 4)
                .order(ByteOrder.nativeOrder());
        Random random = new Random();
        for (int y = 0; y < TEXTURE_HEIGHT; y++) {
            for (int x = 0; x < TEXTURE_WIDTH; x++) {
                // Offsets are normalised per axis to −1..1, so on the 4:3 texture the falloff is
                // an ellipse that fills the texture's width and height.
                float dx = (x - TEXTURE_WIDTH * 0.5f) / (TEXTURE_WIDTH * 0.5f);
                float dy = (y - TEXTURE_HEIGHT * 0.5f) / (TEXTURE_HEIGHT * 0.5f);
                float radius = (float) Math.sqrt(dx * dx + dy * dy);
                // radial alpha falloff with a little noise
                float gradient = 0f;
                // Pixels past radius 1.1, such as the corners at about 1.41, keep alpha 0. At
                // radius 0.55, t is 0.5, smootherstep gives 0.5 and alpha is about 0.5 before
                // jitter.
                if (radius <= 1.1f) {
                    float t = clamp(radius / 1.1f, 0f, 1f);
                    gradient = clamp(1f - smootherstep(t) + (random.nextFloat() - 0.5f) * 0.025f, 0f, 1f);
                }
                data.put((byte) 0xff);
                data.put((byte) 0xff);
                data.put((byte) 0xff);
                data.put((byte) Math.round(gradient * 255f));
            }
        }
        // Resets the position to 0 and sets the limit, so the upload reads the whole buffer from
        // the start.
        data.flip();

        noiseTexture = TextureAssetManager.genFloorTexture();
        if (noiseTexture == 0) return;
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE1);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, noiseTexture);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, TEXTURE_WIDTH, TEXTURE_HEIGHT, 0,
                GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, data);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Draws in sample-pixel space. The glow quad is the alpha texture tinted by colour × the zoom
     * value passed in as intensity, with alpha colour[3] × coreOpacity. The icon quad, 2 ×
     * iconRadius wide, uses alpha colour[3] × haloOpacity. Depth testing is turned off and
     * blending is left on afterwards.
     */
    private static void renderSun(int sampleWidth, int sampleHeight, float centerX, float centerY,
                                  float backgroundWidth, float backgroundHeight, int iconSize,
                                  float iconRadius, float[] color, float intensity,
                                  float coreOpacity, float haloOpacity) {
        if (!ensureSunResources() || quadMesh == null || Gdx.gl == null) return;
        GL20 gl = Gdx.gl;
        gl.glDisable(GL20.GL_DEPTH_TEST);
        gl.glEnable(GL20.GL_BLEND);
        gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        sunShader.bind();
        sunShader.setUniformf("u_size", sampleWidth, sampleHeight);
        sunShader.setUniformi("u_texture", 0);

        drawTexturedQuad(noiseTexture,
                centerX - backgroundWidth * 0.5f, centerY - backgroundHeight * 0.5f,
                backgroundWidth, backgroundHeight,
                color[0] * intensity, color[1] * intensity, color[2] * intensity, color[3] * coreOpacity);

        int sunTexture = getSunTexture(iconSize);
        if (sunTexture != 0) {
            drawTexturedQuad(sunTexture, centerX - iconRadius, centerY - iconRadius,
                    iconRadius * 2f, iconRadius * 2f,
                    color[0], color[1], color[2], color[3] * haloOpacity);
        }

        gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Creates the quad mesh and the shader once. ShaderProgram.pedantic is restored in finally
     * even when construction throws. A failed compile sets shaderFailed, so every later sun draw
     * is skipped until dispose.
     */
    private static boolean ensureSunResources() {
        if (shaderFailed) return false;
        if (quadMesh == null) {
            quadMesh = TextureAssetManager.createDynamicMesh(false, 6, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_pos"),
                    new VertexAttribute(VertexAttributes.Usage.ColorUnpacked, 4, "a_color"),
                    new VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_tex"));
        }
        if (sunShader == null) {
            boolean strict = ShaderProgram.pedantic;
            ShaderProgram.pedantic = false;
            try {
                // Maps pixel positions to clip space: x = 0 gives −1 and x = u_size.x gives 1, and
                // likewise for y.
                String vert = "attribute vec2 a_pos;\n"
                        + "attribute vec4 a_color;\n"
                        + "attribute vec2 a_tex;\n"
                        + "uniform vec2 u_size;\n"
                        + "varying vec4 v_color;\n"
                        + "varying vec2 v_tex;\n"
                        + "void main() {\n"
                        + "  vec2 p = vec2(a_pos.x / u_size.x * 2.0 - 1.0, a_pos.y / u_size.y * 2.0 - 1.0);\n"
                        + "  gl_Position = vec4(p, 0.0, 1.0);\n"
                        + "  v_color = a_color;\n"
                        + "  v_tex = a_tex;\n"
                        + "}\n";
                String frag = "#ifdef GL_ES\nprecision mediump float;\n#endif\n"
                        + "uniform sampler2D u_texture;\n"
                        + "varying vec4 v_color;\n"
                        + "varying vec2 v_tex;\n"
                        + "void main() {\n"
                        + "  vec4 tex = texture2D(u_texture, v_tex);\n"
                        + "  gl_FragColor = vec4(v_color.rgb * tex.rgb, v_color.a * tex.a);\n"
                        + "}\n";
                sunShader = new ShaderProgram(vert, frag);
            } finally {
                ShaderProgram.pedantic = strict;
            }
            if (!sunShader.isCompiled()) {
                shaderFailed = true;
                System.err.println("[SunBackgroundSampler] sun quad shader failed: "
                        + sunShader.getLog());
                sunShader.dispose();
                sunShader = null;
                return false;
            }
        }
        return true;
    }

    /**
     * Two triangles, (0,1,2) and (3,4,5), cover the rectangle, with UV (0,0) at (x, y). A zero
     * texture draws nothing, which is how a failed icon texture is skipped.
     */
    private static void drawTexturedQuad(int texture, float x, float y, float width, float height,
                                         float r, float g, float b, float a) {
        if (texture == 0) return;
        setQuadVertex(0, x, y, r, g, b, a, 0f, 0f);
        setQuadVertex(1, x + width, y, r, g, b, a, 1f, 0f);
        setQuadVertex(2, x + width, y + height, r, g, b, a, 1f, 1f);
        setQuadVertex(3, x, y, r, g, b, a, 0f, 0f);
        setQuadVertex(4, x + width, y + height, r, g, b, a, 1f, 1f);
        setQuadVertex(5, x, y + height, r, g, b, a, 0f, 1f);
        quadMesh.setVertices(quadVertices);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
        quadMesh.render(sunShader, GL20.GL_TRIANGLES, 0, 6);
    }

    private static void setQuadVertex(int i, float x, float y, float r, float g, float b,
                                      float a, float u, float v) {
        int o = i * 8;
        quadVertices[o] = x;
        quadVertices[o + 1] = y;
        quadVertices[o + 2] = r;
        quadVertices[o + 3] = g;
        quadVertices[o + 4] = b;
        quadVertices[o + 5] = a;
        quadVertices[o + 6] = u;
        quadVertices[o + 7] = v;
    }

    /**
     * Only the two known sizes are cached. Any other size builds a new texture on every call, and
     * a cached 0 from a failed build is retried on the next call.
     */
    private static int getSunTexture(int size) {
        if (size == SMALL_SUN_SIZE && smallSunTexture != 0) return smallSunTexture;
        if (size == LARGE_SUN_SIZE && largeSunTexture != 0) return largeSunTexture;

        int texture = createSunTexture(size);
        if (size == SMALL_SUN_SIZE) smallSunTexture = texture;
        else if (size == LARGE_SUN_SIZE) largeSunTexture = texture;
        return texture;
    }

    /**
     * Any Throwable from the pixel fetch yields 0. The ARGB ints are repacked as RGBA bytes, and
     * only the first 128 × 128 entries are read.
     */
    private static int createSunTexture(int size) {
        int[] argb;
        try {
            argb = TrigTables.getPixels(size, true);
        } catch (Throwable ignored) {
            return 0;
        }
        if (argb == null || argb.length < SUN_TEXTURE_DIM * SUN_TEXTURE_DIM || Gdx.gl == null) return 0;

        ByteBuffer data = ByteBuffer.allocateDirect(SUN_TEXTURE_DIM * SUN_TEXTURE_DIM * 4)
                .order(ByteOrder.nativeOrder());
        for (int i = 0; i < SUN_TEXTURE_DIM * SUN_TEXTURE_DIM; i++) {
            int c = argb[i];
            data.put((byte) ((c >> 16) & 0xff));
            data.put((byte) ((c >> 8) & 0xff));
            data.put((byte) (c & 0xff));
            data.put((byte) (c >>> 24));
        }
        data.flip();

        int texture = TextureAssetManager.genFloorTexture();
        if (texture == 0) return 0;
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, texture);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_LINEAR);
        Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, SUN_TEXTURE_DIM, SUN_TEXTURE_DIM, 0,
                GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, data);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        return texture;
    }

    /**
     * Resetting lastFrameKey and the opacity makes the next sampleSun recompute everything;
     * clearing shaderFailed lets the quad shader be compiled again.
     */
    static void dispose() {
        lastFrameKey = Integer.MIN_VALUE;
        sampleResult[0] = 0f;
        if (noiseTexture != 0) {
            TextureAssetManager.deleteFloorTexture(noiseTexture);
            noiseTexture = 0;
        }
        if (smallSunTexture != 0) {
            TextureAssetManager.deleteFloorTexture(smallSunTexture);
            smallSunTexture = 0;
        }
        if (largeSunTexture != 0) {
            TextureAssetManager.deleteFloorTexture(largeSunTexture);
            largeSunTexture = 0;
        }
        if (sunShader != null) {
            sunShader.dispose();
            sunShader = null;
        }
        if (quadMesh != null) {
            TextureAssetManager.disposeDynamicMesh(quadMesh);
            quadMesh = null;
        }
        shaderFailed = false;
    }

    /**
     * Computes 6t⁵ − 15t⁴ + 10t³ on the clamped value, which is flat at both ends and gives 0.5 at
     * t = 0.5.
     */
    private static float smootherstep(float value) {
        value = clamp(value, 0f, 1f);
        return value * value * value * (value * (value * 6f - 15f) + 10f);
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
