/*
 * Manages up to four cascaded shadow depth maps through static state, with their framebuffers
 * stored in TextureAssetManager slots indexed by cascade. Each frame, beginShadowPass chooses the
 * cascade count and sizes from the quality settings, allocates targets, rebuilds light matrices
 * and saves the viewport. The caller then runs renderCascade, draws and calls setCascadeValid for
 * each cascade, and finally calls endShadowPass, which restores the viewport and stamps the frame
 * that isShadowActive checks. Cascades 2 and up are redrawn only every fourth pass while the world
 * is not busy. Under a system property, cascades 0 and 1 can skip redrawing when nothing they
 * depend on has changed.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.LongArray;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.nio.IntBuffer;
import java.util.Arrays;

public final class ShadowMap {

    private static final int CASCADE_COUNT = 4;
    /**
     * A scale of 0 is treated as 1 when matrices are built, but cascadeScale returns the raw
     * value.
     */
    private static final float[] cascadeScales = { 1f, 3.5f, 8f, 0f };
    /**
     * Texture units that the cascades are sampled from. renderCascade unbinds a cascade's unit
     * before drawing into it.
     */
    private static final int[] cascadeUnits = { 2, 3, 4, 5 };
    /**
     * Indexed by qualityIndex. cascadeResolution rounds factor × 0.95, giving 8, 9, 10 and 10 for
     * quality levels 1 to 4.
     */
    private static final int[] cascadeSizeFactors = { 8, 9, 10, 11 };
    /**
     * activeCascadeLimit subtracts this value from 4, so quality levels 1–2 render 2 cascades and
     * levels 3–4 render 3.
     */
    private static final int[] cascadeDivisors = { 2, 2, 1, 1 };

    private static final float worldToShadowScale = 0.001f;

    /**
     * Cascade and size of the last depth allocation that failed, with -1 meaning none.
     * beginShadowPass will not retry while the wanted size for that cascade is unchanged.
     */
    private static int failedCascade = -1;
    private static int failedCascadeSize;

    private static int activeCascades;
    private static int cachedSize;
    /**
     * Frame stamped by a valid endShadowPass. beginShadowPass resets it so that a pass which fails
     * or is not valid reports shadows as off.
     */
    private static int lastFrameId = Integer.MIN_VALUE;
    private static boolean fboBound;
    /**
     * Holds the viewport read before the pass. Only the first four values are restored.
     */
    private static final IntBuffer savedViewport = BufferUtils.newIntBuffer(16);

    private static final Matrix4[] cascadeMatrices = new Matrix4[CASCADE_COUNT];
    private static final float[] cascadeDepths = new float[CASCADE_COUNT];
    private static final Vector3 lightDirection = new Vector3();
    /**
     * Counts successful beginShadowPass calls. It sets the every-fourth-pass refresh for later
     * cascades and dates the reuse caches.
     */
    private static int frameCounter;
    /**
     * A cascade's depth texture, set only by setCascadeValid(true). It is cleared whenever the
     * cascade is redrawn, reallocated or freed.
     */
    private static final Texture[] cascadeTextures = new Texture[CASCADE_COUNT];

    /**
     * Off unless the JVM system property is true. Reuse caches exist only for cascades 0 and 1.
     */
    private static final boolean reuseEnabled = Boolean.getBoolean("xyren.reuseNearShadowDepth");
    private static final CascadeCache[] cascadeCaches = new CascadeCache[] {
            new CascadeCache(),
            new CascadeCache() };

    static {
        for (int i = 0; i < CASCADE_COUNT; i++) {
            cascadeMatrices[i] = new Matrix4();
        }
    }

    /**
     * What a reuse cascade was last drawn with. complete becomes true only after a valid render in
     * the same pass that recorded the shader and matrix.
     */
    private static final class CascadeCache {
        final LongArray cacheKeys = new LongArray();
        final Matrix4 cachedMatrix = new Matrix4();
        GameRenderShader cachedShader;
        int cachedFrame;
        boolean complete;

        void clear() {
            cacheKeys.clear();
            cachedShader = null;
            complete = false;
        }
    }

    private ShadowMap() {
    }

    public static int qualityCascades() {
        return Math.max(0, Math.min(CASCADE_COUNT, Client.qualityLevel));
    }

    /**
     * Converts the quality level into an array index from 0 to 3. A quality of 0 still maps to
     * index 0.
     */
    private static int qualityIndex() {
        return Math.max(0, Math.min(CASCADE_COUNT - 1, qualityCascades() - 1));
    }

    // Number of cascades rendered at the current quality level.
    public static int activeCascadeLimit() {
        if (qualityCascades() <= 0) {
            return 0;
        }
        return CASCADE_COUNT - cascadeDivisors[qualityIndex()];
    }

    public static int cascadeResolution() {
        return Math.round(cascadeSizeFactors[qualityIndex()] * 0.95f);
    }

    public static float cascadeScale(int cascade) {
        return cascade >= 0 && cascade < cascadeScales.length
                ? cascadeScales[cascade]
                : 0f;
    }

    /**
     * Each cascade after the first shrinks by 1024, 512 or 256 depending on the current size, then
     * the result is scaled by blendFactor with a floor of 256. Example at 2048 and factor 1: 2048,
     * 1536, 1024, 768.
     */
    private static int cascadeSize(int cascade, int occluderResolution, float blendFactor) {
        int res = occluderResolution;
        for (int i = 0; i < cascade; i++) {
            res -= res >= 3072 ? 1024
                    : res > 1024 ? 512 : 256;
        }
        return Math.max(256, Math.round(res * blendFactor));
    }

    /**
     * The handle stored with the slot is the size it was registered with, so an equal size reuses
     * the buffer. Otherwise the cached textures are dropped first so a freed texture is never
     * sampled.
     */
    private static boolean ensureCascadeFbo(int cascade, int size) {
        if (TextureAssetManager.getFrameBuffer(cascade) != null
                && TextureAssetManager.getFrameBufferHandle(cascade) == size) {
            return true;
        }
        cascadeTextures[cascade] = null;
        boundTextures[cascade] = null;
        try {
            TextureAssetManager.disposeFrameBuffer(cascade);
            TextureAssetManager.setFrameBuffer(cascade,
                    TextureAssetManager.createDepthFramebuffer(size, size), size);
            if (failedCascade == cascade) {
                failedCascade = -1;
            }
            return true;
        } catch (RuntimeException e) {
            failedCascade = cascade;
            failedCascadeSize = size;
            System.err.println("[ShadowMap] depth FBO init failed (cascade " + cascade
                    + ") — shadows disabled: " + e);
            return false;
        }
    }

    private static void updateCascadeMatrices(int cascadeCount, int maxDistance) {
        final TerrainChunkCache tr = TextureAssetManager.terrainRenderer;
        // The shadow center follows the player when the plane is visible, otherwise the focus
        // point, otherwise the grid origin.
        final boolean usePlayer = tr.isPlaneVisible(XyrenWorldRenderer.getFrame());

        final int shadowCenterX;
        final int shadowCenterY;
        final int shadowCenterH;
        if (usePlayer) {
            shadowCenterX = tr.getPlayerX();
            shadowCenterY = tr.getPlayerY();
            shadowCenterH = tr.getPlayerZ();
        } else if (Client.focusPoint == null) {
            shadowCenterX = Integer.MIN_VALUE;
            shadowCenterY = Integer.MIN_VALUE;
            shadowCenterH = ObjectGrid.defaultHeight;
        } else {
            shadowCenterX = Client.focusPoint.x;
            shadowCenterY = Client.focusPoint.y;
            shadowCenterH = Client.focusPoint.focusHeight;
        }

        // Integer.MIN_VALUE marks a missing center, which falls back to the grid origin times 128.
        final float centerX = shadowCenterX == Integer.MIN_VALUE
                ? ObjectGrid.getFocusTileX() * 128f
                : shadowCenterX;
        final float centerY = shadowCenterY == Integer.MIN_VALUE
                ? ObjectGrid.getFocusTileY() * 128f
                : shadowCenterY;
        // Truncates toward zero to a multiple of 128. For example, 300 gives 256 and -300 gives
        // -256. Small movements therefore leave the matrices unchanged, which the reuse check in
        // canReuseCascade relies on.
        final float snapX = snapToTexel(centerX);
        final float snapY = snapToTexel(centerY);
        final float snapZ = snapToTexel(shadowCenterH);

        TerrainShading.getLightDirection(lightDirection);
        final float lx = -lightDirection.x;
        final float ly = -lightDirection.y;
        final float lz = -lightDirection.z;
        // The y component is clamped so asin never gets a value outside -1..1, which would give
        // NaN.
        final float pitch = (float) Math.toDegrees(Math.asin(clampFloat(ly, -1f, 1f)));
        final float yaw = (float) Math.toDegrees(Math.atan2(lx, -lz));

        // Example: a maxDistance of 10 gives 1472 units. Cascade 1 at scale 3.5 then gets a
        // half-width of about 5.15 in shadow space.
        final float baseExtent = (maxDistance + 1.5f) * 128f;

        for (int c = 0; c < cascadeCount; c++) {
            // Cascades that are not due keep last frame's matrix, which matches their kept depth
            // texture.
            if (!cascadeNeedsUpdate(c)) {
                continue;
            }
            final float scale = cascadeScales[c] > 0 ? cascadeScales[c] : 1f;
            final float extent = baseExtent * scale * worldToShadowScale;
            // Depth range grows with scale but stays between 2.5 and 32. For example, cascade 0
            // gets 2.5 and cascade 2 gets 8.
            final float cascadeFar = clampFloat(scale, 2.5f, 32f);
            Matrix4 m = cascadeMatrices[c];
            // Points are translated to the center, scaled down, rotated to face the light and then
            // projected. World height goes in the second component and world y in the third.
            m.setToOrtho(-extent, extent, -extent, extent, -cascadeFar, cascadeFar + 0.3f);
            m.rotate(Vector3.X, pitch);
            m.rotate(Vector3.Y, yaw);
            m.scale(worldToShadowScale, worldToShadowScale, worldToShadowScale);
            m.translate(-snapX, -snapZ, -snapY);
            cascadeDepths[c] = scale * maxDistance * 128f;
        }
    }

    private static float snapToTexel(float v) {
        return -((int) (-v / 128f)) * 128f;
    }

    private static float clampFloat(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /**
     * Example: with frameCounter 8, cascade 2 is redrawn, but with 9 its old texture is kept. A
     * missing or deleted texture always forces a redraw.
     */
    public static boolean cascadeNeedsUpdate(int cascade) {
        if (cascade < 2)
            return true; // Cascades 0, 1 always update
        
        Texture tex = cascadeTextures[cascade];
        if (tex == null || tex.getTextureObjectHandle() == 0) {
            return true;
        }
        
        return !isWorldBusy() && (frameCounter & 3) == 0;
    }

    /**
     * Returns true only when the last render finished, used the same shader and matrix, its
     * texture is still the framebuffer's attachment and the plane snapshot is current. Otherwise
     * it records the current shader, matrix and pass so that setCascadeValid can mark it complete
     * after this pass draws.
     */
    static boolean canReuseCascade(int cascade, GameRenderShader shader) {
        if (!reuseEnabled || cascade >= cascadeCaches.length) {
            return false;
        }
        CascadeCache cache = cascadeCaches[cascade];
        if (shader == null || !shader.isCompiled() || isWorldBusy()
                || !XyrenWorldRenderer.isLayerEmpty(cascade)) {
            cache.clear();
            return false;
        }

        Matrix4 currentMatrix = cascadeMatrices[cascade];
        Texture texture = cascadeTextures[cascade];
        boolean textureCurrent = texture != null
                && texture.getTextureObjectHandle() != 0
                && texture == TextureAssetManager.getFrameBuffer(cascade)
                        .getTextureAttachments().first();
        boolean matrixCurrent = Arrays.equals(currentMatrix.val, cache.cachedMatrix.val);
        boolean dependenciesCurrent =
                TextureAssetManager.terrainRenderer.isPlaneSnapshotCurrent(cache.cacheKeys);

        if (cache.complete && cache.cachedShader == shader && textureCurrent
                && matrixCurrent && dependenciesCurrent) {
            return true;
        }

        cache.cachedShader = shader;
        cache.cachedMatrix.set(currentMatrix);
        cache.cachedFrame = frameCounter;
        cache.complete = false;
        return false;
    }

    private static boolean isWorldBusy() {
        return XyrenWorldRenderer.isRefreshNeeded();
    }

    /**
     * Returns the shared matrix instance, which the next update overwrites.
     */
    public static Matrix4 cascadeMatrix(int cascade) {
        return cascadeMatrices[cascade];
    }

    public static float[] getCascadeDepths() {
        return cascadeDepths;
    }

    public static int cascadeUnit(int cascade) {
        return cascadeUnits[cascade];
    }

    /**
     * Places the light 6000 units back along the light direction from the center. out[1] is height
     * and out[2] is world y.
     */
    public static void computeLightPosition(float[] out) {
        final TerrainChunkCache tr = TextureAssetManager.terrainRenderer;
        final boolean usePlayer = tr.isPlaneVisible(XyrenWorldRenderer.getFrame());
        final float cx = (usePlayer ? tr.getPlayerOffsetX() : ObjectGrid.getFocusTileX()) * 128f;
        final float cy = (usePlayer ? tr.getPlayerOffsetY() : ObjectGrid.getFocusTileY()) * 128f;
        final float ch = usePlayer ? (float) tr.getPlayerZ() : ObjectGrid.defaultHeight;
        final float dist = 6000f;
        TerrainShading.getLightDirection(lightDirection);
        out[0] = cx - lightDirection.x * dist;
        out[1] = ch - lightDirection.y * dist;
        out[2] = cy - lightDirection.z * dist;
    }

    /**
     * Reads the view direction from the third row of cascade 0's matrix, so the result follows the
     * last update of cascade 0. It also overwrites the shared lightDirection vector.
     */
    public static void getLightDirection(float[] out) {
        final float[] m = cascadeMatrices[0].val;
        lightDirection.set(-m[Matrix4.M20], -m[Matrix4.M21], -m[Matrix4.M22]).nor();
        out[0] = lightDirection.x;
        out[1] = lightDirection.y;
        out[2] = lightDirection.z;
    }

    /**
     * Returns the value registered for cascade 0, which ensureCascadeFbo sets to that cascade's
     * size.
     */
    public static int getCascadeSize() {
        return TextureAssetManager.getFrameBufferHandle(0);
    }

    /**
     * A true result means targets and matrices are ready and the caller must finish with
     * endShadowPass.
     */
    public static boolean beginShadowPass() {
        lastFrameId = Integer.MIN_VALUE;
        int wanted = activeCascadeLimit();
        if (wanted == 0 || Gdx.gl30 == null) {
            return false;
        }
        int size = cascadeResolution();
        // A change in cascade count or resolution drops every kept texture, so later cascades are
        // redrawn this pass.
        if (activeCascades != wanted || cachedSize != size) {
            Arrays.fill(cascadeTextures, null);
        }
        cachedSize = size;

        // Frees cascades beyond the wanted count.
        clearCascades(wanted);
        int baseSize = Client.shadowMapSize > 0 ? Client.shadowMapSize : 2048;
        final float blendFactor = RenderSettings.shadowsEnabled ? RenderSettings.renderScale : 1f;
        // A cascade that failed at its current size is not retried. Shadows stay off until the
        // size changes or disable clears the failure.
        if (failedCascade >= 0 && failedCascade < wanted
                && failedCascadeSize == cascadeSize(failedCascade, baseSize, blendFactor)) {
            return false;
        }
        for (int c = 0; c < wanted; c++) {
            if (!ensureCascadeFbo(c, cascadeSize(c, baseSize, blendFactor))) {
                clearCascades(0);
                activeCascades = 0;
                return false;
            }
        }
        activeCascades = wanted;
        // Incremented before the matrices are built, so cascadeNeedsUpdate sees this pass's count.
        frameCounter++;
        updateCascadeMatrices(wanted, size);

        savedViewport.clear();
        RenderSettings.getViewport(savedViewport);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        // Each cascade clear then resets depth to the far plane.
        Gdx.gl.glClearDepthf(1f);
        return true;
    }

    static int getActiveCascadeCount() {
        return activeCascades;
    }

    /**
     * The texture is treated as invalid until setCascadeValid runs, and its unit is unbound so the
     * depth texture is not sampled while it is written. fboBound tells endShadowPass to unbind.
     */
    public static void renderCascade(int cascade) {
        FrameBuffer fb = TextureAssetManager.getFrameBuffer(cascade);
        cascadeTextures[cascade] = null;
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0 + cascadeUnits[cascade]);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        fboBound = true;
        fb.begin();
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glClear(GL20.GL_DEPTH_BUFFER_BIT);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        TerrainRenderer.resetBoundProgram();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * The reuse cache is marked complete only if canReuseCascade recorded it during this same
     * pass.
     */
    public static void setCascadeValid(int cascade, boolean valid) {
        if (reuseEnabled && cascade < cascadeCaches.length) {
            CascadeCache cache = cascadeCaches[cascade];
            cache.complete = valid && cache.cachedShader != null
                    && cache.cachedFrame == frameCounter;
        }
        if (valid) {
            cascadeTextures[cascade] = TextureAssetManager.getFrameBuffer(cascade)
                    .getTextureAttachments().first();
        }
    }

    public static void endShadowPass(boolean valid) {
        if (fboBound) {
            FrameBuffer.unbind();
            fboBound = false;
        }
        savedViewport.position(0);
        int x = savedViewport.get(0);
        int y = savedViewport.get(1);
        int w = savedViewport.get(2);
        int h = savedViewport.get(3);
        // A saved viewport with zero width or height is not restored.
        if (w > 0 && h > 0) {
            RenderSettings.setViewport(x, y, w, h);
        }
        if (valid) {
            lastFrameId = XyrenWorldRenderer.getFrame();
        }
    }

    /**
     * Records the cascade textures currently set up for filtered depth comparison. A null entry
     * means nearest filtering with comparison off.
     */
    private static final Texture[] boundTextures = new Texture[CASCADE_COUNT];

    static void bindCascadeTexture(int cascade, int unit, boolean filtered) {
        final Texture tex = TextureAssetManager.getFrameBuffer(cascade)
                .getTextureAttachments().first();
        tex.bind(unit);
        // Skips the setup when the texture is already in the requested state. For example, a
        // filtered request for a recorded texture returns here.
        if ((boundTextures[cascade] == tex) == filtered) {
            return;
        }
        final Texture.TextureFilter f = filtered ? Texture.TextureFilter.Linear
                : Texture.TextureFilter.Nearest;
        // bind(unit) left this unit active with the texture bound, so the parameters below apply
        // to it.
        tex.unsafeSetFilter(f, f);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL30.GL_TEXTURE_COMPARE_MODE,
                filtered ? GL30.GL_COMPARE_REF_TO_TEXTURE : GL20.GL_NONE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL30.GL_TEXTURE_COMPARE_FUNC, GL20.GL_LEQUAL);
        boundTextures[cascade] = filtered ? tex : null;
    }

    public static boolean isShadowActive() {
        // True only after endShadowPass(true) in the current frame.
        return activeCascades > 0 && lastFrameId == XyrenWorldRenderer.getFrame();
    }

    static void disable() {
        // Nothing to undo when no cascades are active and no failure is recorded. Otherwise it
        // frees everything and forgets the failure so the next pass retries.
        if (activeCascades == 0 && failedCascade < 0) {
            return;
        }
        lastFrameId = Integer.MIN_VALUE;
        activeCascades = 0;
        failedCascade = -1;
        clearCascades(0);
    }

    private static void clearCascades(int from) {
        // Frees cascades from the given index onward, so 0 frees all of them, and drops their
        // textures and reuse caches.
        for (int i = from; i < CASCADE_COUNT; i++) {
            cascadeTextures[i] = null;
            boundTextures[i] = null;
            if (i < cascadeCaches.length) {
                cascadeCaches[i].clear();
            }
            TextureAssetManager.disposeFrameBuffer(i);
        }
    }
}
