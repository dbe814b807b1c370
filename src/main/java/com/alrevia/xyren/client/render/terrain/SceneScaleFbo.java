/*
 * Renders the 3D scene into an offscreen framebuffer that is a fraction of the backbuffer size,
 * then draws it back to the screen on a full-screen quad through the composite shader, optionally
 * adding a blurred bloom layer and an outline layer. A frame calls beginScene, draws the scene,
 * may call endScene and the beginOutline/endOutline pair, and finishes with presentScene. The
 * flags sceneBound, sceneEnded and outlineActive track how far the current frame has got, and the
 * steps check them so that a step called out of order does nothing. A failed allocation is
 * remembered by its size, so the same size is not retried every frame. A shader compile failure
 * turns off the matching feature for the life of the object.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.postprocess.BloomShader;
import com.alrevia.xyren.client.render.postprocess.CompositeShader;

public final class SceneScaleFbo {

    /**
     * Main scene target. sceneWidth and sceneHeight hold its size, or -1 when no target is
     * allocated, which forces the next ensureSceneFbo to allocate one.
     */
    private FrameBuffer fbo;
    private int sceneWidth = -1;
    private int sceneHeight = -1;
    /**
     * Size of the last scene allocation that failed, with 0x0 meaning none. ensureSceneFbo refuses
     * to retry that exact size until a different size succeeds or reset clears it.
     */
    private int failedSceneWidth;
    private int failedSceneHeight;
    /**
     * Set when the composite shader fails to compile. Neither reset nor dispose clears it, so
     * scene downscaling stays off afterwards.
     */
    private boolean sceneDisabled;

    private boolean bloomDisabled;
    /**
     * Two triangles covering the unit square, with six 2D vertices in 0..1 coordinates. Both the
     * composite draw and every bloom pass draw this mesh.
     */
    private Mesh quadMesh;
    /**
     * Equal-sized bloom targets that blur passes alternate between. The target written by the
     * last pass holds the result that presentScene samples.
     */
    private FrameBuffer bloomPing;
    private FrameBuffer bloomPong;
    private FrameBuffer outlineFbo;
    private int bloomWidth = -1;
    private int bloomHeight = -1;
    private int failedBloomWidth;
    private int failedBloomHeight;
    private int outlineWidth = -1;
    private int outlineHeight = -1;
    private final BloomShader blurShader = new BloomShader();
    private final CompositeShader compositeShader = new CompositeShader();
    /**
     * Bloom level most recently logged by logComposite. A value of -1 makes the next composite log
     * again.
     */
    private int lastBloomLevel = -1;

    /**
     * True from a successful beginScene until presentScene. beginOutline and presentScene do
     * nothing without it.
     */
    private boolean sceneBound;

    private boolean sceneEnded;
    private boolean outlineActive;

    // Texture units cleared before and after each pass.
    private static final int[] sceneUnits = { 0, 12, 16 };
    private static final int[] bloomUnits = { 0, 13, 16 };
    private static final int[] outlineUnits = { 0, 18 };
    private static final int[] compositeUnits = { 12, 13, 16, 18 };

    /**
     * Checks run cheapest first, and a remembered failure at this exact size returns false before
     * any shader or GL work. For example, after 960x540 fails, every later frame at 960x540
     * returns false at once, while a resize to 1280x720 tries again.
     */
    private boolean ensureSceneFbo(int width, int height) {
        if (sceneDisabled) {
            return false;
        }
        if (Gdx.gl == null) {
            return false;
        }
        if (width == failedSceneWidth && height == failedSceneHeight) {
            return false;
        }
        if (!compositeShader.compile()) {
            sceneDisabled = true;
            System.err.println(
                    "[SceneScaleFbo] post-process shader failed — scene downscale disabled: "
                            + compositeShader.getCompileLog());
            return false;
        }
        // The bloom shader is only needed while bloom is on. If it fails to compile, only bloom is
        // dropped and the scene path still returns true.
        if (Client.bloomLevel() > 0 && !bloomDisabled && !blurShader.compile()) {
            bloomDisabled = true;
            disposeBloomFbos();
            System.err.println("[SceneScaleFbo] bloom shader failed — bloom disabled: "
                    + blurShader.getCompileLog());
        }

        if (quadMesh == null) {
            quadMesh = TextureAssetManager.createDynamicMesh(true, 6, 0, new VertexAttribute[] {
                    new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_pos") });
            quadMesh.setVertices(new float[] {
                    0f, 0f, 1f, 0f, 1f, 1f,
                    0f, 0f, 1f, 1f, 0f, 1f });
        }
        // Recreate the target only when none exists or the requested size differs from the
        // allocated one.
        final boolean sizeChanged = fbo == null || sceneWidth != width || sceneHeight != height;
        if (sizeChanged) {
            disposeSceneFbo();
            try {
                fbo = createSceneFbo(width, height);
                sceneWidth = width;
                sceneHeight = height;
                failedSceneWidth = 0;
                failedSceneHeight = 0;
                System.out.println("[SceneScaleFbo] allocated " + width + "x" + height
                        + " (backbuffer " + Gdx.graphics.getBackBufferWidth() + "x"
                        + Gdx.graphics.getBackBufferHeight() + ")");
            } catch (RuntimeException e) {
                failedSceneWidth = width;
                failedSceneHeight = height;
                disposeSceneFbo();
                disposeBloomFbos();
                System.err.println("[SceneScaleFbo] FBO init failed — scene downscale disabled: " + e);
                return false;
            }
        }
        // Runs even when the scene size is unchanged, so a change in the bloom setting takes
        // effect on the next frame.
        ensureBloomTargets(width, height);
        return true;
    }

    /**
     * Asks for a 24-bit depth attachment first. If that throws, it falls back to the boolean-depth
     * constructor, which the log reports as 16-bit. If the fallback also throws, the exception
     * reaches the catch in ensureSceneFbo.
     */
    private static FrameBuffer createSceneFbo(int width, int height) {
        try {
            return TextureAssetManager.createFramebufferInternal(Pixmap.Format.RGBA8888, width, height,
                    GL30.GL_DEPTH_COMPONENT24);
        } catch (RuntimeException e) {
            FrameBuffer fallback = TextureAssetManager.createColorFramebuffer(Pixmap.Format.RGBA8888, width,
                    height, true);
            System.err.println("[SceneScaleFbo] using 16-bit depth: " + e);
            return fallback;
        }
    }

    // Bloom targets scaled by the bloom setting; a failed allocation disables only bloom at that size.
    private void ensureBloomTargets(int width, int height) {
        // A level of 0 or below frees the bloom targets and forgets any failure or log state, so
        // turning bloom back on starts fresh.
        final int level = Client.bloomLevel();
        if (level <= 0) {
            disposeBloomFbos();
            failedBloomWidth = 0;
            failedBloomHeight = 0;
            lastBloomLevel = -1;
            return;
        }
        if (bloomDisabled) {
            return;
        }
        final float scale = Client.bloomScale();
        // Example: a 960x540 scene at bloomScale 0.5 gives 480x270. Math.max keeps each side at
        // least 1 pixel for tiny scales.
        final int bw = Math.max(1, (int) (width * scale));
        final int bh = Math.max(1, (int) (height * scale));
        // Skip the work when the targets already match, or when this exact size has already
        // failed.
        if ((bloomWidth == bw && bloomHeight == bh)
                || (failedBloomWidth == bw && failedBloomHeight == bh)) {
            return;
        }
        disposeBloomFbos();
        try {
            bloomPing = TextureAssetManager.createColorFramebuffer(Pixmap.Format.RGBA8888, bw, bh, false);
            bloomPong = TextureAssetManager.createColorFramebuffer(Pixmap.Format.RGBA8888, bw, bh, false);
            bloomWidth = bw;
            bloomHeight = bh;
            failedBloomWidth = 0;
            failedBloomHeight = 0;
            System.out.println("[SceneScaleFbo] bloom allocated " + bw + "x" + bh
                    + " level=" + level + " passes=" + Client.bloomPasses());
        } catch (RuntimeException e) {
            failedBloomWidth = bw;
            failedBloomHeight = bh;
            disposeBloomFbos();
            System.err.println("[SceneScaleFbo] bloom FBO init failed at " + bw + "x" + bh + ": " + e);
        }
    }

    /**
     * Sized to the scene target. No failed size is kept, so a failure here only leaves outlines
     * off for this call, and the next beginOutline tries again.
     */
    private boolean ensureOutlineTarget(int width, int height) {
        if (outlineFbo != null && outlineWidth == width && outlineHeight == height) {
            return true;
        }
        disposeOutlineFbo();
        try {
            outlineFbo = TextureAssetManager.createColorFramebuffer(Pixmap.Format.RGBA8888, width, height, true);
            outlineWidth = width;
            outlineHeight = height;
            System.out.println("[SceneScaleFbo] outline allocated " + width + "x" + height);
            return true;
        } catch (Throwable e) {
            disposeOutlineFbo();
            System.err.println("[SceneScaleFbo] outline FBO init failed — outlines disabled: " + e);
            return false;
        }
    }

    /**
     * Returning false means nothing is bound and presentScene will do nothing this frame.
     */
    public boolean beginScene(float pixelScale, int fogColor) {
        sceneBound = false;
        sceneEnded = false;
        outlineActive = false;

        final int backWidth = Gdx.graphics.getBackBufferWidth();
        final int backHeight = Gdx.graphics.getBackBufferHeight();
        if (backWidth <= 0 || backHeight <= 0) {
            return false;
        }
        // Only scales in (0, 1] are accepted, so the target is never larger than the backbuffer.
        // For example, 0 or 1.5 both become 1.
        float scale = pixelScale;
        if (scale <= 0f || scale > 1f) {
            scale = 1f;
        }
        // Example: a 1920x1080 backbuffer at scale 0.5 gives a 960x540 target.
        final int width = Math.max(1, Math.round(backWidth * scale));
        final int height = Math.max(1, Math.round(backHeight * scale));
        if (!ensureSceneFbo(width, height)) {
            return false;
        }

        // Unit 12 holds this target's color texture after a composite, and unit 16 holds it after
        // bloom extraction. Both are unbound so the texture is not still bound for sampling while
        // it is being drawn into.
        bindUnits(sceneUnits);
        // glClear honours the scissor box and the depth mask, so both are set first to make the
        // clear cover the whole color and depth buffer.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glDepthMask(true);
        fbo.begin();
        // fogColor is packed as 0xRRGGBB. For example, 0x336699 gives a clear color of 0.2, 0.4,
        // 0.6.
        Gdx.gl.glClearColor(((fogColor >> 16) & 0xFF) / 255f,
                ((fogColor >> 8) & 0xFF) / 255f, (fogColor & 0xFF) / 255f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        sceneBound = true;
        return true;
    }

    public void endScene() {
        // Safe to call more than once: only the first call after beginScene ends the framebuffer.
        if (!sceneBound || sceneEnded || fbo == null) {
            return;
        }
        fbo.end();
        sceneEnded = true;
    }

    public boolean beginOutline() {
        // Outline drawing needs the scene pass to be finished, and it uses a target of the same
        // size as the scene.
        if (!sceneBound || !sceneEnded || fbo == null || sceneWidth <= 0 || sceneHeight <= 0) {
            return false;
        }
        if (!ensureOutlineTarget(sceneWidth, sceneHeight)) {
            return false;
        }
        bindUnits(outlineUnits);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glDepthMask(true);
        outlineFbo.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
        // Stays false until endOutline reports that something was drawn, so an empty outline
        // target is never composited.
        outlineActive = false;
        return true;
    }

    public void endOutline(boolean generated) {
        if (outlineFbo == null) {
            outlineActive = false;
            return;
        }
        outlineFbo.end();
        // When generated is true, presentScene binds the outline texture on unit 18 and tells the
        // composite shader that outlines are on.
        outlineActive = generated;
    }

    // Composites the scene (plus bloom) to the backbuffer and unbinds the units it used.
    public void presentScene() {
        if (!sceneBound || fbo == null) {
            return;
        }
        // Ends the scene pass here in case the caller did not. Calling it again does nothing.
        endScene();
        final int backWidth = Gdx.graphics.getBackBufferWidth();
        final int backHeight = Gdx.graphics.getBackBufferHeight();
        final Texture source = fbo.getColorBufferTexture();
        // Exposure is forced to 0 when the bloom targets are missing. This skips both applyBloom
        // and the binding on unit 13.
        final float bloomExposure = hasBloom() ? Client.bloomExposure() : 0f;
        if (bloomExposure > 0f) {
            applyBloom(source);
            logComposite(bloomExposure);
        }
        // After the framebuffer ends, the default framebuffer is current, so this clears the
        // screen. The viewport is set explicitly because the earlier passes ran at the scene or
        // bloom size.
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        RenderSettings.setViewport(0, 0, backWidth, backHeight);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);

        // Composite inputs: unit 12 is the scene, 13 is the bloom result and 18 is the outline.
        // Unit 0 is made active again afterwards.
        source.bind(12);
        if (bloomExposure > 0f) {
            ((Client.bloomPasses() & 1) != 0 ? bloomPing : bloomPong).getColorBufferTexture().bind(13);
        }
        if (outlineActive) {
            outlineFbo.getColorBufferTexture().bind(18);
        }
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);

        compositeShader.use();
        // The scene size is passed along with the bloom and outline settings.
        compositeShader.prepareComposite(Client.bloomIntensity(),
                bloomExposure, outlineActive, ambientStrength(), sceneWidth, sceneHeight);
        quadMesh.render(compositeShader.getProgram(), GL20.GL_TRIANGLES);

        // Turns depth testing and blending back on for the drawing that follows.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        TerrainRenderer.resetBoundProgram();
        // Unbinds the composite inputs and resets the frame flags, so the next frame must start
        // again with beginScene.
        bindUnits(compositeUnits);
        sceneBound = false;
        sceneEnded = false;
        outlineActive = false;
    }

    private boolean hasBloom() {
        return Client.bloomLevel() > 0 && bloomPing != null && bloomPong != null;
    }

    // Extracts bright areas into bloomPong, then ping-pongs blur passes between
    // the two targets, shrinking the sample offset every second pass.
    private void applyBloom(Texture scene) {
        final int passes = Client.bloomPasses();
        // Blur passes are taken in pairs, and the sample offset shrinks once per pair. With 5
        // passes, levelNeeded is 3, and the radius is 1 for passes 0–1, about 0.667 for passes 2–3
        // and about 0.333 for pass 4.
        final int levelNeeded = (passes + 1) / 2;
        float offsetX = bloomWidth;
        float offsetY = bloomHeight;
        // The four fog components, taken from the sky colour the fog fades into, are passed to
        // the extract step together with the bloom threshold.
        final int sky = Client.getSkyColor();
        final float[] fog = {((sky >> 16) & 255) / 255f, ((sky >> 8) & 255) / 255f, (sky & 255) / 255f, 1f};

        bindUnits(bloomUnits);
        // The extract pass reads the scene on unit 16 and writes the bright areas into bloomPong.
        // begin() also sets the viewport to the bloom size.
        bloomPong.begin();
        Gdx.gl.glClearColor(0f, 0f, 0f, 1f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_BLEND);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);

        blurShader.use();
        scene.bind(16);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        blurShader.prepareExtract(Client.bloomThreshold(), fog[0], fog[1], fog[2], fog[3]);
        final ShaderProgram program = blurShader.getProgram();
        final int vertexCount = quadMesh.getNumVertices();
        // The mesh is bound once and every pass renders with autoBind off. The finally block
        // unbinds it and ends bloomPong even if a pass throws.
        quadMesh.bind(program);
        try {
            quadMesh.render(program, GL20.GL_TRIANGLES, 0, vertexCount, false);

            for (int pass = 0; pass < passes; pass++) {
                if ((pass & 1) == 0) {
                    float radius = 1f - (float) (pass / 2) / levelNeeded;
                    offsetX = bloomWidth * radius;
                    offsetY = bloomHeight * radius;
                }
                // Even passes write bloomPing from bloomPong, and odd passes write back, so each
                // completed pair ends in bloomPong.
                FrameBuffer target = (pass & 1) == 0 ? bloomPing : bloomPong;
                FrameBuffer other = (pass & 1) == 0 ? bloomPong : bloomPing;
                // Unit 16 is cleared before switching targets, so the target's own texture is not
                // bound for sampling while it is written. bind() keeps the viewport set by
                // bloomPong.begin(), which fits because both targets are the same size.
                bindUnits(bloomUnits);
                target.bind();
                other.getColorBufferTexture().bind(16);
                Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
                blurShader.prepareBlur((pass & 1) != 0, offsetX, offsetY);
                quadMesh.render(program, GL20.GL_TRIANGLES, 0, vertexCount, false);
            }
        } finally {
            quadMesh.unbind(program);
            bloomPong.end();
        }
        TerrainRenderer.resetBoundProgram();
    }

    /**
     * Binds texture 0 on each listed unit, then leaves unit 0 active so that later code starts
     * from the default unit.
     */
    private static void bindUnits(int[] units) {
        for (int unit : units) {
            Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + unit);
            Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        }
    Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
    }

    /**
     * Prints only when the bloom level differs from the last one logged, so it writes one line per
     * change rather than one per frame.
     */
    private void logComposite(float bloom) {
        final int level = Client.bloomLevel();
        if (lastBloomLevel == level) {
            return;
        }
        lastBloomLevel = level;
        System.out.println("[SceneScaleFbo] bloom composite level=" + level
                + " exposure=" + bloom + " threshold=" + Client.bloomThreshold()
                + " bloom=" + bloomWidth + "x" + bloomHeight
                + " passes=" + Client.bloomPasses());
    }

    private static float ambientStrength() {
        // Scales Client.ambientLevel by 0.25 and clamps the result to 0..1. For example, a level
        // of 2 gives 0.5 and a level of 6 gives 1.
        return Math.max(0f, Math.min(1f, Client.ambientLevel * 0.25f));
    }

    /**
     * The outline target is freed along with the scene target because it is sized to match it.
     */
    private void disposeSceneFbo() {
        if (fbo != null) {
            fbo.dispose();
            fbo = null;
        }
        disposeOutlineFbo();
        sceneWidth = -1;
        sceneHeight = -1;
    }

    private void disposeBloomFbos() {
        if (bloomPing != null) {
            bloomPing.dispose();
            bloomPing = null;
        }
        if (bloomPong != null) {
            bloomPong.dispose();
            bloomPong = null;
        }
        bloomWidth = -1;
        bloomHeight = -1;
    }

    private void disposeOutlineFbo() {
        if (outlineFbo != null) {
            outlineFbo.dispose();
            outlineFbo = null;
        }
        outlineWidth = -1;
        outlineHeight = -1;
        outlineActive = false;
    }

    /**
     * Frees all targets and forgets every failed size and the logged level, so the next beginScene
     * retries allocation. sceneDisabled and bloomDisabled are left as they are.
     */
    public void reset() {
        if (fbo != null || bloomPing != null) {
            disposeSceneFbo();
            disposeBloomFbos();
        }
        failedSceneWidth = 0;
        failedSceneHeight = 0;
        failedBloomWidth = 0;
        failedBloomHeight = 0;
        lastBloomLevel = -1;
    }

    /**
     * Frees the targets, the quad mesh and both shaders, and clears the frame flags.
     */
    public void dispose() {
        reset();
        if (quadMesh != null) {
            TextureAssetManager.disposeDynamicMesh(quadMesh);
            quadMesh = null;
        }
        blurShader.dispose();
        compositeShader.dispose();
        sceneBound = false;
        sceneEnded = false;
    }
}
