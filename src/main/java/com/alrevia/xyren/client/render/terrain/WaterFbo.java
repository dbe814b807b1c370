/*
 * Manages three square off-screen framebuffers for water: reflection, refraction and a coverage
 * mask, all sized from a quality level and the render scale. allocate builds or rebuilds the set,
 * and after one failure it keeps returning false. A frame calls begin to snapshot the viewport,
 * then each beginX/endX pair to render into one buffer, then end to restore the viewport.
 * bindTextures then exposes the three colour textures on units 6, 7 and 8.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;

public final class WaterFbo {
    private FrameBuffer reflectionFbo;
    private FrameBuffer refractionFbo;
    /**
     * Water coverage mask, sampled with NEAREST filtering.
     */
    private FrameBuffer maskFbo;
    /**
     * Side length in pixels shared by all three framebuffers; 0 before the first allocation and
     * after dispose.
     */
    private int edgeSize;
    /**
     * Latched by a failed allocation; nothing in this class clears it, so later allocate calls
     * return false.
     */
    private boolean initFailed;
    /**
     * Receives the viewport snapshot from begin; end reads only the first four ints as x, y,
     * width, height.
     */
    private final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(16);

    /**
     * The quality-based size is clamped to 512–2048, then scaled. For example, quality 3 gives
     * 768, and a scale of 0.5 gives 384; quality 0 or 1 gives 512; quality 10 gives 2048.
     */
    private static int computeEdgeSize(int quality) {
        int baseSize = Math.max(512, Math.min(2048, 256 * Math.max(1, quality)));
        return Math.max(1, Math.round(baseSize * computeScale()));
    }

    private static float computeScale() {
        // With shadows on, renderScale is clamped to 0.25–1, so a renderScale of 0.1 yields 0.25;
        // with shadows off, the scale is 1.
        float desired = RenderSettings.shadowsEnabled
            ? Math.max(0.25f, Math.min(1f, RenderSettings.renderScale)) : 1f;
        return Math.max(0.125f, Math.min(1f, desired));
    }

    public boolean allocate(int quality) {
        int requestedEdge = computeEdgeSize(quality);
        // Already built at the desired size — every FBO ready, nothing to do.
        if (reflectionFbo != null && refractionFbo != null && maskFbo != null
                && edgeSize == requestedEdge) return true;
        // A missing GL30 context returns false without latching initFailed, so allocation can be
        // retried later.
        if (initFailed || Gdx.gl30 == null) return false;
        try {
            // Free any half-built / stale-size FBOs before allocating the set again.
            releaseBuffers();
            reflectionFbo = TextureAssetManager.createFrameBuffer(Pixmap.Format.RGBA8888, requestedEdge, requestedEdge, true);
            reflectionFbo.getColorBufferTexture().setFilter(
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            reflectionFbo.getColorBufferTexture().setWrap(
                Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            refractionFbo = TextureAssetManager.createFrameBuffer(Pixmap.Format.RGBA8888, requestedEdge, requestedEdge, true);
            refractionFbo.getColorBufferTexture().setFilter(
                Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            refractionFbo.getColorBufferTexture().setWrap(
                Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            // Coverage mask is sampled NEAREST.
            maskFbo = TextureAssetManager.createFrameBuffer(Pixmap.Format.RGBA8888, requestedEdge, requestedEdge, true);
            maskFbo.getColorBufferTexture().setFilter(
                Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            maskFbo.getColorBufferTexture().setWrap(
                Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            edgeSize = requestedEdge;
            System.out.println("[WaterFbo] allocated edge=" + requestedEdge
                + " quality=" + quality + " scale=" + computeScale());
            return true;
        } catch (Throwable t) {
            // Any throwable, including an error part-way through, marks failure and frees
            // whichever buffers were already created.
            initFailed = true;
            System.err.println("[WaterFbo] reflection/refraction FBO init failed — water reflections "
                + "disabled (XYREN downgrades quality to 1 here): " + t);
            releaseBuffers();
            return false;
        }
    }

    public boolean isReady() {
        return reflectionFbo != null && refractionFbo != null && maskFbo != null;
    }

    public int getEdgeSize() {
        return edgeSize;
    }

    /** Snapshot the GL viewport so it can be restored after rendering into an FBO. */
    public void begin() {
        // Clearing resets the position so the viewport query writes from index 0.
        viewportBuffer.clear();
        RenderSettings.getViewport(viewportBuffer);
    }

    public void beginReflection() {
        if (reflectionFbo == null) return;
        reflectionFbo.begin();
        applyClearColor();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endReflection() {
        if (reflectionFbo != null) reflectionFbo.end();
    }

    public void beginRefraction() {
        if (refractionFbo == null) return;
        refractionFbo.begin();
        applyClearColor();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endRefraction() {
        if (refractionFbo != null) refractionFbo.end();
    }

    /** Bind the coverage mask FBO for the mask pass (clears + disables blending). */
    public void beginMask() {
        if (maskFbo == null) return;
        maskFbo.begin();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Blending is off so the mask pass overwrites pixels rather than mixing with the cleared
        // red-channel value.
        Gdx.gl.glClearColor(1f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endMask() {
        if (maskFbo != null) {
            // Restores the blending that beginMask disabled, before the mask FBO is unbound.
            Gdx.gl.glEnable(GL20.GL_BLEND);
            maskFbo.end();
        }
    }

    private static void applyClearColor() {
        int background = com.alrevia.xyren.client.model.SceneBackground.getColor();
        // 0.003921569 is 1/255 and maps each 0–255 channel to 0–1; for example, 0x80 becomes about
        // 0.502.
        float red = ((background >> 16) & 0xFF) * 0.003921569f;
        float green = ((background >> 8) & 0xFF) * 0.003921569f;
        float blue = (background & 0xFF) * 0.003921569f;
        Gdx.gl.glClearColor(red, green, blue, 1f);
    }

    public void end() {
        viewportBuffer.position(0);
        int x = viewportBuffer.get(0);
        int y = viewportBuffer.get(1);
        int width = viewportBuffer.get(2);
        int height = viewportBuffer.get(3);
        // A zero width or height means no snapshot was taken, since the fresh direct buffer starts
        // zeroed, so the current viewport is left alone.
        if (width > 0 && height > 0) {
            RenderSettings.setViewport(x, y, width, height);
        }
    }

    public void bindTextures() {
        // Binds all three textures or none.
        if (reflectionFbo == null || refractionFbo == null || maskFbo == null) return;
        reflectionFbo.getColorBufferTexture().bind(6);
        maskFbo.getColorBufferTexture().bind(7);
        refractionFbo.getColorBufferTexture().bind(8);
    }

    private void releaseBuffers() {
        // Nulling each field after disposal lets isReady and allocate's early return see the set
        // as missing.
        if (reflectionFbo != null) { reflectionFbo.dispose(); reflectionFbo = null; }
        if (refractionFbo != null) { refractionFbo.dispose(); refractionFbo = null; }
        if (maskFbo != null) { maskFbo.dispose(); maskFbo = null; }
    }

    public void dispose() {
        releaseBuffers();
        // Zeroing the size makes getEdgeSize report no allocation.
        edgeSize = 0;
    }
}
