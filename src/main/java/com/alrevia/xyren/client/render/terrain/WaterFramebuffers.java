/*
 * Manages three square off-screen targets for the water pass, all the same size, and the GL state
 * around drawing into them. allocate() creates the targets for a quality level or reuses them.
 * Each frame a caller runs begin(), then the beginReflection/endReflection,
 * beginRefraction/endRefraction and beginDepth/endDepth pairs, then end(), which unbinds and
 * restores the viewport that begin() saved. bindTextures() then hands the results to the composite
 * shader on units 6, 7 and 8. When allocation failed, every begin/end method and bindTextures()
 * does nothing, so water still draws without these targets.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.model.Client;

import java.nio.IntBuffer;

/**
 * Owns the off-screen reflection, refraction and depth targets of the
 * water pass and the begin/end sequence around rendering into them.
 */
public final class WaterFramebuffers {

    /** Viewport saved in {@link #begin()} and restored in {@link #end()}. */
    private final IntBuffer savedViewport =
            BufferUtils.newIntBuffer(16);
    /** Attachment list handed to glInvalidateFramebuffer. */
    private final IntBuffer discardAttachment =
            BufferUtils.newIntBuffer(1).put(0, GL30.GL_DEPTH_ATTACHMENT);

    /**
     * refractionFbo and depthFbo are created from this target, so all three share its square edge
     * size.
     */
    private FrameBuffer reflectionFbo;
    private FrameBuffer refractionFbo;
    private FrameBuffer depthFbo;
    /**
     * Edge of the live targets, as returned by edgeForQuality() when they were allocated.
     */
    private int edgeSize;
    /**
     * Edge whose allocation threw; 0 means none, and it can never match a real edge because
     * edgeForQuality() returns at least 1.
     */
    private int failedEdgeSize;
    /**
     * Captured in beginDepth() and read in endDepth(); it means nothing outside that pair.
     */
    private boolean ditherWasEnabled;

    /**
     * Takes quality × 256, clamps it to 512–2048 and then scales it. E.g. quality 0 → 1 → 256 →
     * raised to 512; quality 3 → 768; quality 10 → 2560 → 2048; quality 4 with a blend factor of
     * 0.5 → 1024 × 0.5 = 512.
     */
    private static int edgeForQuality(int quality) {
        int clamped = Math.max(1, quality);
        int base = Math.min(2048, Math.max(512, clamped * 256));
        return Math.max(1, Math.round(base * resolutionScale()));
    }

    /**
     * With blending enabled this is the blend factor clamped into 0.25–1; otherwise it is 1.
     */
    private static float resolutionScale() {
        float scale = RenderSettings.shadowsEnabled
                ? Math.max(0.25F, Math.min(1.0F, RenderSettings.renderScale))
                : 1.0F;
        return Math.max(0.125F, Math.min(1.0F, scale));
    }

    /**
     * Allocates (or reuses) the three water targets for the given quality
     * and returns whether they are available. An edge size that failed
     * once is not tried again.
     */
    public boolean allocate(int quality) {
        int needed = edgeForQuality(quality);
        // Fast path: all three targets exist at the required edge, so nothing is reallocated.
        if (reflectionFbo != null && refractionFbo != null && depthFbo != null
                && edgeSize == needed) {
            return true;
        }
        // A missing GL 3 context is not recorded as a failure, so a later call tries again. A
        // failed edge is skipped, but a quality change that gives a different edge tries again.
        if (needed == failedEdgeSize || Gdx.gl30 == null) {
            return false;
        }
        try {
            // Targets of the old size are freed before new ones are created, so only one set is
            // ever alive.
            releaseTargets();
            reflectionFbo = TextureAssetManager.createColorFramebuffer(
                    Pixmap.Format.RGBA8888, needed, needed, true);
            // Both extra targets are derived from the reflection target and take its size.
            refractionFbo = TextureAssetManager.wrapFrameBuffer(reflectionFbo, false);
            depthFbo = TextureAssetManager.wrapFrameBuffer(reflectionFbo, true);
            edgeSize = needed;
            // Clearing the failure mark after a success lets an edge that failed earlier be tried
            // again.
            failedEdgeSize = 0;
            System.out.println("[WaterFbo] allocated edge=" + needed
                    + " quality=" + quality + " scale=" + resolutionScale());
            return true;
        } catch (RuntimeException e) {
            failedEdgeSize = needed;
            System.err.println("[WaterFbo] reflection/refraction FBO init failed — "
                    + "using surface-only water at edge="
                    + needed + ": " + e);
            // Frees whatever was created before the throw, leaving all three fields null so the
            // begin methods and bindTextures() skip.
            releaseTargets();
            return false;
        }
    }

    /**
     * Saves the current viewport and resets texture units 6-8, the
     * scissor test and depth writes before the water sub-passes.
     */
    public void begin() {
        // Rewinds the buffer so the query writes from index 0; end() reads it back with absolute
        // gets.
        savedViewport.clear();
        RenderSettings.getViewport(savedViewport);

        // Unbind the units the water targets are sampled from.
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE6);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE8);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, 0);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE7);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, 0);

        // Leaves unit 0 active, the unit WaterShader uses for its base texture.
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
        // Full-target clears below need the scissor test off.
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        // Depth writes must be on for the depth clears to take effect.
        Gdx.gl.glDepthMask(true);
    }

    /**
     * Binds the reflection target and clears its color and depth to the
     * fog color. No-op when the targets are not allocated.
     */
    public void beginReflection() {
        if (reflectionFbo == null) return;
        // libGDX begin() also sets the viewport to the target's size; the refraction and depth
        // passes use bind() alone and keep the viewport that is current.
        reflectionFbo.begin();
        // The clear color must be set before the clear below, which then fills color with the fog
        // color at alpha 1.
        clearToFogColor();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endReflection() {
        // Must run while the target is still bound, because the invalidate acts on the current
        // framebuffer; end() unbinds later.
        if (reflectionFbo != null) discardAttachments();
    }

    /**
     * Binds the refraction target and clears its color and depth to the
     * fog color. No-op when the targets are not allocated.
     */
    public void beginRefraction() {
        if (refractionFbo == null) return;
        refractionFbo.bind();
        clearToFogColor();
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endRefraction() {
        if (refractionFbo != null) discardAttachments();
    }

    /**
     * Binds the depth target with blending and dithering disabled and
     * clears it to {@code (1, 0, 0, 0)}.
     */
    public void beginDepth() {
        if (depthFbo == null) return;
        depthFbo.bind();
        // Blending is off so fragment output is written unchanged; endDepth() turns blending back
        // on whether or not it was on before.
        Gdx.gl.glDisable(GL20.GL_BLEND);
        // Remember the dither state so endDepth() can restore it.
        ditherWasEnabled = Gdx.gl.glIsEnabled(GL20.GL_DITHER);
        Gdx.gl.glDisable(GL20.GL_DITHER);
        // Cleared to red 1 with the other channels 0; unlike the other two targets, this one
        // ignores the fog color.
        Gdx.gl.glClearColor(1F, 0F, 0F, 0F);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);
    }

    public void endDepth() {
        if (depthFbo != null) {
            // Dither is turned back on only if it was on in beginDepth().
            if (ditherWasEnabled) Gdx.gl.glEnable(GL20.GL_DITHER);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            discardAttachments();
        }
    }

    private void discardAttachments() {
        // On Android with GLES 3, let the driver drop the depth attachment
        // instead of writing it back.
        if (Gdx.app.getType() == Application.ApplicationType.Android && Gdx.gl30 != null) {
            // The count of 1 matches the one-entry buffer; only the depth attachment is dropped,
            // and the color contents survive for bindTextures().
            Gdx.gl30.glInvalidateFramebuffer(GL20.GL_FRAMEBUFFER, 1, discardAttachment);
        }
    }

    private static void clearToFogColor() {
        // The fog color is packed as 0xRRGGBB; each byte is scaled by 1/255, e.g. 0x336699 → 0.2,
        // 0.4, 0.6 with alpha 1.
        int fogInt = Client.getSkyColor();
        Gdx.gl.glClearColor(
                ((fogInt >> 16) & 255) * 0.003921569F,
                ((fogInt >> 8) & 255) * 0.003921569F,
                (fogInt & 255) * 0.003921569F,
                1.0F);
    }

    /** Unbinds the target and restores the viewport saved in {@link #begin()}. */
    public void end() {
        // Rendering returns to the default framebuffer before the viewport is restored.
        FrameBuffer.unbind();
        savedViewport.position(0);
        int x = savedViewport.get(0);
        int y = savedViewport.get(1);
        int width = savedViewport.get(2);
        int height = savedViewport.get(3);
        if (width > 0 && height > 0) {
            RenderSettings.setViewport(x, y, width, height);
        } else {
            // No usable saved viewport: fall back to the full back buffer.
            RenderSettings.setViewport(0, 0,
                    Gdx.graphics.getBackBufferWidth(),
                    Gdx.graphics.getBackBufferHeight());
        }
    }

    /** Binds reflections/depth/refractions to units 6/7/8 for the
     *  water composite pass. */
    public void bindTextures() {
        // All three targets must exist; with a partial set nothing is bound, and units 6–8 keep
        // whatever they held.
        if (reflectionFbo == null || refractionFbo == null || depthFbo == null) return;
        reflectionFbo.getColorBufferTexture().bind(WaterShader.reflectionUnit);
        depthFbo.getColorBufferTexture().bind(WaterShader.depthUnit);
        refractionFbo.getColorBufferTexture().bind(WaterShader.refractionUnit);
    }

    private void releaseTargets() {
        // The two targets derived from reflectionFbo are disposed before it; each field is nulled,
        // so a repeat call does nothing.
        if (refractionFbo != null) {
            refractionFbo.dispose();
            refractionFbo = null;
        }
        if (depthFbo != null) {
            depthFbo.dispose();
            depthFbo = null;
        }
        if (reflectionFbo != null) {
            reflectionFbo.dispose();
            reflectionFbo = null;
        }
    }

    public void dispose() {
        releaseTargets();
        // Resetting both sizes makes the next allocate() build fresh targets and retry any edge
        // that failed before.
        edgeSize = 0;
        failedEdgeSize = 0;
    }
}
