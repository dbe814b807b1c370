/*
 * Queues 3D models for drawing inside the 2D interface and later draws them with depth testing and
 * alpha blending. Interface and bounds-fitted draws become DrawRequest objects handed to
 * TextureAssetManager.registerDrawRequest, while login profile draws become LoginProfileDraw render
 * commands that carry vertices built ahead of time. renderQueue reads the published DrawRequest
 * list, sets a pixel-space orthographic projection and shared GL state, and draws each request
 * from the baked animation cache, from freshly built transient vertices, or from a pooled
 * MeshBatch. ModelBounds measures a model's visible extent under a rotation so it can be centred
 * and scaled into a screen rectangle. The shader, matrices, mesh cache and batch mesh are static
 * and unlocked, so draws must not overlap.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Quaternion;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.math.collision.BoundingBox;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.render.terrain.anim.BakedFrame;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Draws queued interface models and login-screen profile models.
 */
public final class TerrainModelRenderer {
    // One rotation unit (of 2048 per full turn) in degrees.
    private static final float ROTATION_UNIT_DEGREES = 360.0f / 2048.0f;
    /**
     * Created lazily by renderQueue or drawLoginProfile, whichever runs first, and shared by both
     * paths; if it fails to compile, both paths return without drawing.
     */
    private static GameRenderShader shader;
    /**
     * Keyed by object identity, so two MeshData instances with equal contents each get their own
     * mesh. getOrBuildMesh replaces an entry when the atlas state, atlas revision or quality
     * changes, and no shown code removes one.
     */
    private static final IdentityHashMap<RenderModel, MeshEntry> meshCache = new IdentityHashMap<>();
    /**
     * Read once when the class loads; enables the [LOGINQ] rejection and draw logging.
     */
    private static final boolean loginQueueTrace = Boolean.parseBoolean(System.getProperty("xyren.loginQueueTrace", "false"));
    /**
     * Caps the rejection messages from prepareModelCached at ten per run.
     */
    private static int rejectLogCount;
    /**
     * Counts login profile draws only while tracing, so drawLoginProfile can log the first five
     * and then every 600th draw.
     */
    private static int modelDrawCount;
    /**
     * Scratch state shared by every draw. projection is set by setOrthoPixels or setOrthoMilli.
     * transform stays the identity that new Matrix4 gives, because this class never changes it.
     */
    private static final Matrix4 projection = new Matrix4();
    private static final Matrix4 transform = new Matrix4();
    private static final Matrix4 modelMatrix = new Matrix4();
    private static final Quaternion rotation = new Quaternion();

    // Model units to milli units; also used as the alpha cut-off.
    private static final float MILLI_SCALE = 1.0f / 1000.0f;
    // Prepared login profile vertices are scaled up by this factor.
    private static final float VERTEX_SCALE = 4.0f;
    /**
     * Equals 0.25 and cancels VERTEX_SCALE, so the net size matches the size argument: for size 2
     * the command scale is 0.5, and vertices scaled by 4 come out at twice model size.
     */
    private static final float PROFILE_SCALE = 1.0f / VERTEX_SCALE;
    // Depth at which login profile models are placed.
    private static final float DEPTH_OFFSET = -7000.0f;

    /**
     * Static helpers only; no instances.
     */
    private TerrainModelRenderer() {
    }

    /**
     * Convenience overload for models that are not captured as animated.
     */
    public static void drawModel(RenderModel model, int screenX, int screenY, int modelYawRot, int modelPitchRot, float movementScale, boolean useOrtho) {
        drawModel(model, screenX, screenY, modelYawRot, modelPitchRot, movementScale, useOrtho, false);
    }

    /**
     * @param animated when true and the model has no animation source, its
     *        vertices are captured now and uploaded directly when drawn.
     */
    public static void drawModel(RenderModel model, int screenX, int screenY, int modelYawRot, int modelPitchRot, float movementScale, boolean useOrtho, boolean animated) {
        // Turns the depth-style movementScale into a uniform scale; see computeScaleFromDepth.
        drawInterfaceModel(model, screenX, screenY, modelYawRot, modelPitchRot,
                computeScaleFromDepth(movementScale), useOrtho, animated);
    }

    /**
     * Builds one DrawRequest from the model and the current Painter clip, then queues it. A model
     * with an animation source is drawn from that source through the baked cache. Otherwise, when
     * animated is set, its vertices are captured now, so the later draw does not depend on the
     * model's state at render time.
     */
    public static void drawInterfaceModel(RenderModel model, int screenX, int screenY, int yaw, int pitch, float scale, boolean useOrtho, boolean animated) {
        if (model == null) return;

        // A fresh request each call, because the queue holds on to it until renderQueue runs.
        DrawRequest request = new DrawRequest();
        request.cacheEntry = AnimatedSource.fromModel(model);
        // cacheEntry.model is the model's bakedSource, so an animated model is replaced by its
        // source mesh here and in modelOf.
        request.model = request.cacheEntry != null ? request.cacheEntry.model : model;
        request.screenX = screenX;
        request.screenY = screenY;
        // A pitch of exactly 0 becomes 1; see nonZero.
        request.pitch = nonZero(pitch);
        request.yaw = passThrough(yaw);
        // Negative scales become positive, and 0, NaN or infinite scales become 1.
        request.scale = absOrOne(scale);
        // Zero or non-finite per-axis model scales become 1, so they can never collapse the model.
        request.scaleX = finiteOrOne(model.scaleX);
        request.scaleY = finiteOrOne(model.scaleZ);
        request.scaleZ = finiteOrOne(model.scaleY);
        // Copies the Painter clip rectangle, if any, into the request.
        applyViewport(request);
        request.fromInterface = useOrtho;
        // Only animated models without a baked source take the transient path; the others draw
        // from the cache or from a pooled batch.
        request.transientUpload = animated && request.cacheEntry == null;
        // Cleared explicitly so that non-transient requests never carry vertex data.
        request.vertexData = null;
        request.vertexCount = 0;
        if (request.transientUpload) {
            // Logged at most once for each distinct combination of position, rotation, scale and
            // size; see logTransientUpload.
            logTransientUpload("animated-transient-upload", model, screenX, screenY, request.pitch, request.yaw, request.scale);
            captureVertices(request, model);
        }
        TextureAssetManager.registerDrawRequest(request, false);
    }

    /**
     * Example: a movementScale of 256 gives 512 / 256 = 2, and 1024 gives 0.5. Zero, negative, NaN
     * and infinite inputs all give 1, so the division never sees a bad divisor.
     */
    static float computeScaleFromDepth(float movementScale) {
        if (!Float.isFinite(movementScale) || movementScale <= 0.0f) {
            return 1.0f;
        }
        return 512.0f / movementScale;
    }

    /**
     * Only 0 is changed, to 1 rotation unit (about 0.18 degrees). Negative and large values pass
     * through and are masked or wrapped later.
     */
    static int nonZero(int pitch) {
        return pitch == 0 ? 1 : pitch;
    }

    /**
     * Returns the yaw unchanged; kept beside nonZero so both rotations are prepared the same way.
     */
    static int passThrough(int yaw) {
        return yaw;
    }

    /**
     * Examples: -2 gives 2, 0 gives 1, NaN gives 1, 0.5 gives 0.5.
     */
    private static float absOrOne(float value) {
        return !Float.isFinite(value) || value == 0.0f ? 1.0f : Math.abs(value);
    }

    /**
     * The clip is enabled only when Painter reports a positive size. When it is not, the clip
     * fields keep their previous values, which are zero on a fresh request. The width and height
     * are right minus left and bottom minus top, so a reversed Painter rectangle gives a negative
     * size; submitClipped rejects that later.
     */
    private static void applyViewport(DrawRequest request) {
        int vpX = Draw.clipLeft;
        int vpY = Draw.clipTop;
        int vpWidth = Draw.clipRight - Draw.clipLeft;
        int vpHeight = Draw.clipBottom - Draw.clipTop;
        request.clipEnabled = Draw.width > 0 && Draw.height > 0;
        if (request.clipEnabled) {
            request.clipX = vpX;
            request.clipY = vpY;
            request.clipWidth = vpWidth;
            request.clipHeight = vpHeight;
        }
    }

    /**
     * Keys of transient uploads that were already logged. Entries are never removed, so it grows
     * with each distinct key. The concurrent key set makes add safe from any thread.
     */
    private static final Set<String> tracedUploads = ConcurrentHashMap.newKeySet();

    /**
     * Always on for desktop; on mobile only when the xyren.deepFrameTrace system property is true.
     */
    private static boolean isDeepFrameTraceEnabled() {
        return !RenderSettings.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
    }

    private static void logTransientUpload(String phase, RenderModel model, int screenX, int screenY,
                                           int pitch, int yaw, float scale) {
        if (!isDeepFrameTraceEnabled()) return;
        int vertices = model == null ? 0 : model.vertexCount;
        int triangles = model == null ? 0 : model.triangleCount;
        // The key holds every value that gets printed, so identical repeated draws log once while
        // any change in position, rotation or size logs again.
        String key = phase + ':' + screenX + ':' + screenY + ':' + pitch + ':' + yaw + ':' + scale + ':' + vertices + ':' + triangles;
        if (!tracedUploads.add(key)) {
            return;
        }
        System.out.println("[InterfaceModelTransientUpload] reason=" + phase
                + " screen=" + screenX + "," + screenY
                + " modelXRot=" + pitch + " modelYRot=" + yaw
                + " scale=" + scale
                + " vertices=" + vertices
                + " triangles=" + triangles
                + " gpuDraw=true bakedEnabled=" + XyrenWorldRenderer.isBakedAnimationEnabled()
                + " bakedCacheInitialized=" + BakedAnimationCache.isInitialized());
    }

    /**
     * Builds the model's vertices with no atlas and copies exactly size floats, because the
     * FloatArray backing array may be longer. If the builder throws, the request is left without
     * vertex data and drawVertices later skips it.
     */
    private static void captureVertices(DrawRequest request, RenderModel model) {
        try {
            // Each triangle gives three vertices of 15 floats, with at least 64 floats; this is
            // only a starting capacity, and the FloatArray grows if needed.
            FloatArray vertices = new FloatArray(Math.max(64, model.triangleCount * 3 * 15));
            TerrainGeometry.appendTexturedFaces(vertices, model, 0, 0, 0, 0,
                    0, 0, null, false, null);
            // 15 floats per vertex; a partial trailing vertex is dropped by the integer division.
            int vertexCount = vertices.size / 15;
            if (vertexCount <= 0) return;
            request.vertexData = new float[vertices.size];
            System.arraycopy(vertices.items, 0, request.vertexData, 0, vertices.size);
            request.vertexCount = vertexCount;
        } catch (Throwable t) {
            request.vertexData = null;
            request.vertexCount = 0;
        }
    }

    /**
     * Builds the model's vertices once so they can be drawn repeatedly
     * without rebuilding.
     *
     * @return prepared vertices, or null when there is nothing to draw
     */
    public static PreparedModel prepareModel(RenderModel model) {
        // Passing no cached value always builds fresh vertices.
        return prepareModelCached(model, null);
    }

    /**
     * Returns the cached prepared model when it was built for the same animation source mesh,
     * rebound to the current animation entry through withEntry, so frame and blend values stay
     * current without rebuilding vertices. Otherwise it builds vertices from RenderModel.bakedCopy of
     * the source and scales their positions by VERTEX_SCALE. Returns null for null or empty
     * models, a null copy, or zero built vertices.
     */
    public static PreparedModel prepareModelCached(RenderModel model, PreparedModel cached) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) return null;

        AnimatedSource cacheEntry = AnimatedSource.fromModel(model);
        // Reuse needs both the new and the cached entry to have animation sources, compared by
        // identity, and the cached vertices to be non-empty; a static model is always rebuilt.
        if (cacheEntry != null && cached != null && cached.cacheEntry != null
                && cached.cacheEntry.model == cacheEntry.model
                && cached.model != null && cached.vertices != null && cached.vertexCount > 0) {
            return cached.withEntry(cacheEntry);
        }
        RenderModel source = cacheEntry == null ? model : cacheEntry.model;
        RenderModel renderModel = RenderModel.bakedCopy(source);
        if (renderModel == null) return null;

        // The texture ids are kept in the result so drawLoginProfile can request them and rebuild
        // the vertices with atlas coordinates once they are loaded.
        IntSet modelTextures = new IntSet(8);
        TerrainGeometry.addUsedIndices(renderModel, modelTextures);
        FloatArray vertices = new FloatArray(Math.max(64, renderModel.triangleCount * 3 * 15));
        TerrainGeometry.appendTexturedFaces(vertices, renderModel, 0, 0, 0, 0,
                0, 0, null, false, null);
        int vertexCount = vertices.size / 15;
        if (vertexCount <= 0) {
            if (loginQueueTrace && rejectLogCount < 10) {
                rejectLogCount++;
                // vc and tc are the copy's vertex and triangle counts; both were positive on
                // entry, so this points to a builder rejection rather than an empty model.
                System.out.println("[LOGINQ] queue REJECT: appendModel 0 verts for model vc=" + renderModel.vertexCount + " tc=" + renderModel.triangleCount);
            }
            return null;
        }

        // May return the FloatArray backing array with unused slack at its end; vertexCount, not
        // the array length, limits what is drawn.
        float[] vertexData = trimVertices(vertices);
        // Positions are multiplied by 4 here and divided back by PROFILE_SCALE when the draw is
        // queued.
        scaleVertices(vertexData);
        return new PreparedModel(renderModel, toIntArray(modelTextures), vertexData, vertexCount, cacheEntry);
    }

    /**
     * Examples: size 20000 with a backing length of 20480 leaves 480 slack, under both 1024 and
     * 20000 / 16 = 1250, so the backing array is kept. Size 3000 with length 4096 leaves 1096
     * slack, over 1024, so shrink resizes the array to exactly 3000.
     */
    private static float[] trimVertices(FloatArray vertices) {
        int extraLength = vertices.items.length - vertices.size;
        // Only keep the backing array when its unused slack is small.
        if (extraLength <= 1024 && extraLength <= vertices.size / 16) {
            return vertices.items;
        }
        return vertices.shrink();
    }

    /**
     * Prepares the model and queues it as a login profile draw.
     */
    public static boolean drawPrepared(RenderModel model, int cx, int cy,
                                       int yaw, int pitch, float size) {
        // Prepares again on every call; a null preparation becomes a false return.
        return drawPreparedModel(prepareModel(model), cx, cy, yaw, pitch, size);
    }

    /**
     * Returns false without queuing anything when the prepared data is missing or empty. Otherwise
     * it queues a LoginProfileDraw carrying the prepared arrays and returns true.
     */
    public static boolean drawPreparedModel(PreparedModel prepared, int cx, int cy,
            int yaw, int pitch, float size) {
        if (prepared == null || prepared.model == null || prepared.vertices == null
                || prepared.vertexCount <= 0) return false;
        // Only non-animated profiles are logged, because only they upload their own vertices.
        if (prepared.cacheEntry == null) {
            logTransientUpload("login-profile-transient-upload", prepared.model,
                    cx, cy, pitch, yaw, Math.abs(PROFILE_SCALE * size));
        }
        // The size is made positive, and the arrays are passed by reference to the queued command.
        TextureAssetManager.enqueueCommand(new LoginProfileDraw(cx, cy, pitch, yaw,
                DEPTH_OFFSET, Math.abs(PROFILE_SCALE * size), prepared.model, prepared.indices,
                prepared.vertices, prepared.vertexCount, prepared.cacheEntry));
        return true;
    }

    /**
     * A snapshot of one login profile draw, run later as a render command. It stores the prepared
     * vertices and texture ids next to the source model so it can rebuild the vertices with atlas
     * coordinates.
     */
    private static final class LoginProfileDraw extends RenderCommand {
        private final int centerX;
        private final int centerY;
        private final int pitch;
        private final int yaw;
        private final float depth;
        private final float scale;
        private final RenderModel model;
        private final int[] indices;
        private final float[] vertices;
        private final int vertexCount;
        private final AnimatedSource cacheEntry;

        LoginProfileDraw(int centerX, int centerY, int pitch, int yaw, float depthOffset, float scale,
                         RenderModel model, int[] indices, float[] vertices, int vertexCount, AnimatedSource cacheEntry) {
            this.centerX = centerX;
            this.centerY = centerY;
            this.pitch = pitch;
            this.yaw = yaw;
            this.depth = depthOffset;
            this.scale = scale;
            this.model = model;
            // A null index array becomes empty so drawLoginProfile can test its length without a
            // null check.
            this.indices = indices == null ? new int[0] : indices;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.cacheEntry = cacheEntry;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int height) {
            if (renderer != null) renderer.flush();
            try {
                Gdx.gl.glDepthRangef(getStartAlpha(), getEndAlpha());
                drawLoginProfile(this, height);
            } finally {
                Gdx.gl.glDepthRangef(0f, 1f);
                if (renderer != null) renderer.restoreState();
            }
        }

        @Override
        public String describe() {
            return "loginProfile(" + centerX + "," + centerY + ",verts=" + vertexCount + ",scale=" + scale + ",z=" + depth + ")";
        }

        @Override
        public boolean needsOffscreen() {
            return true;
        }
    }

    /**
     * Holds the result of prepareModel: a render copy of the model, its texture ids, vertices
     * already scaled by VERTEX_SCALE and possibly longer than vertexCount * 15, and an optional
     * animation entry. Callers pass it back to drawPreparedModel or prepareModelCached.
     */
    public static final class PreparedModel {
        private final RenderModel model;
        private final int[] indices;
        private final float[] vertices;
        private final int vertexCount;
        private final AnimatedSource cacheEntry;

        private PreparedModel(RenderModel model, int[] indices, float[] vertices, int vertexCount, AnimatedSource cacheEntry) {
            this.model = model;
            this.indices = indices;
            this.vertices = vertices;
            this.vertexCount = vertexCount;
            this.cacheEntry = cacheEntry;
        }

        /**
         * Shares the model and arrays and swaps only the animation entry.
         */
        private PreparedModel withEntry(AnimatedSource cacheEntry) {
            return new PreparedModel(model, indices, vertices, vertexCount, cacheEntry);
        }
    }

    /**
     * An animation source counts only with a non-negative frame and a source mesh that has both
     * vertices and triangles.
     */
    private static boolean hasAnimationSource(RenderModel model) {
        return model != null && model.bakedSource != null
                && model.bakedFrame >= 0 && model.bakedSource.vertexCount > 0
                && model.bakedSource.triangleCount > 0;
    }

    /**
     * Measured centre, radius and projected size of a model, used to fit it
     * into a screen rectangle.
     */
    public static final class ModelBounds {
        private final RenderModel model;
        private final float centerX;
        private final float centerY;
        private final float centerZ;
        private final float radius;
        private final int rotationX;
        private final int rotationY;
        private final float width;
        private final float height;

        /**
         * Measures the axis-aligned box of all vertices in model space, without the visibility
         * filter, and takes its midpoint as the centre. Width and height stay 0, so
         * drawInRect always returns false for an instance built this way; it is meant for
         * drawWithRadius.
         */
        public ModelBounds(RenderModel model) {
            this.model = model;
            this.rotationY = 0;
            this.rotationX = 0;
            this.height = 0.0f;
            this.width = 0.0f;
            float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY;
            float minZ = Float.POSITIVE_INFINITY, maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;
            // With no vertices the minimums stay +infinity and the maximums -infinity, so every
            // centre becomes NaN, while the radius loop does not run and gives 0.
            for (int v = 0; v < model.vertexCount; v++) {
                float x = model.vertexX(v), y = model.vertexY(v), z = model.vertexZ(v);
                minX = Math.min(minX, x); minY = Math.min(minY, y); minZ = Math.min(minZ, z);
                maxX = Math.max(maxX, x); maxY = Math.max(maxY, y); maxZ = Math.max(maxZ, z);
            }
            this.centerX = (minX + maxX) * 0.5f;
            this.centerY = (minY + maxY) * 0.5f;
            this.centerZ = (minZ + maxZ) * 0.5f;
            this.radius = computeRadius(null);
        }

        /**
         * Returns the largest distance from the centre. Each axis is multiplied by the model's
         * scale: X by scaleX, Y by scaleZ, Z by scaleY. Passing a visibility mask skips hidden
         * vertices. Example: an offset of (3, 4, 0) with all
         * scales 1 gives a radius of 5.
         */
        private float computeRadius(boolean[] visibleVertices) {
            float rr = 0f;
            for (int v = 0; v < model.vertexCount; v++) {
                if (visibleVertices != null && !visibleVertices[v]) {
                    continue;
                }
                float x = (model.vertexX(v) - centerX) * model.scaleX;
                float y = (model.vertexY(v) - centerY) * model.scaleZ;
                float z = (model.vertexZ(v) - centerZ) * model.scaleY;
                rr = Math.max(rr, x * x + y * y + z * z);
            }
            return (float) Math.sqrt(rr);
        }

        /**
         * Rotates every visible vertex with the same transform computeTransform uses, at scale 1
         * with no screen offset, and takes the screen-space box. Its width and height are
         * therefore in screen units per unit of scale. The box midpoint is mapped back into model
         * space, so it can later be subtracted as the draw offset and land on the rectangle's
         * centre.
         */
        private ModelBounds(RenderModel model, int rotationX, int rotationY, boolean measureRadius) {
            this.model = model;
            // Masked to one turn: 2050 becomes 2 and -1 becomes 2047. rotationX holds the yaw and
            // rotationY the pitch, as create passes them.
            this.rotationX = rotationX & 0x7ff;
            this.rotationY = rotationY & 0x7ff;
            DrawRequest draw = makeRequest(this.rotationX, this.rotationY);
            draw.scale = 1.0f;
            Matrix4 measureTransform = new Matrix4();
            Quaternion measureRotation = new Quaternion();
            // With a vertical height of 0 and a screen position of 0, the translation is zero,
            // leaving the 180-degree pitch offset, yaw and per-axis scales.
            TerrainModelRenderer.computeTransform(measureTransform, measureRotation, draw, 0);

            Vector3 point = new Vector3();
            Vector3 min = new Vector3(
                    Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);
            Vector3 max = new Vector3(
                    Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);
            boolean[] visibleVertices = buildVisibleFaces(model);
            for (int vertex = 0; vertex < model.vertexCount; vertex++) {
                if (!visibleVertices[vertex]) continue;
                readVertex(model, vertex, point);
                point.mul(measureTransform);
                min.set(Math.min(min.x, point.x), Math.min(min.y, point.y),
                        Math.min(min.z, point.z));
                max.set(Math.max(max.x, point.x), Math.max(max.y, point.y),
                        Math.max(max.z, point.z));
            }

            // If no vertex is visible, max minus min is -infinity, and drawInRect rejects it as
            // non-finite.
            this.width = max.x - min.x;
            this.height = max.y - min.y;
            // inv() overwrites measureTransform in place, which is safe because this is its last
            // use.
            point.set(min).lerp(max, 0.5f).mul(measureTransform.inv());
            this.centerX = point.x;
            this.centerY = point.y;
            this.centerZ = point.z;
            // The radius uses the visible vertices, matching the measured box.
            this.radius = measureRadius ? computeRadius(visibleVertices) : 0.0f;
        }

        /**
         * Marks the vertices of faces that would be drawn. A face is skipped when its alpha is 254
         * or more, when the segment hides it, when its type is negative without a non-negative
         * subrender, or when its indices are out of range or repeat a vertex. pruneFaces then
         * removes stray isolated faces.
         */
        private static boolean[] buildVisibleFaces(RenderModel model) {
            boolean[] visibleVertices = new boolean[model.vertexCount];
            int[] vertexFaceCount = new int[model.vertexCount];
            boolean[] visibleFaces = new boolean[model.triangleCount];
            int[] visibleFaceAlpha = model.triAlpha;
            int[] meshFaceTypes = model.triFlags;
            int[] meshFaceSubrenders = model.faceTextures;
            RenderModel.MeshSegment segment = model.getSegment();
            for (int f = 0; f < model.triangleCount; f++) {
                if ((visibleFaceAlpha != null && f < visibleFaceAlpha.length
                        && visibleFaceAlpha[f] >= 254)
                        || (segment != null && segment.isFaceHidden(f))
                        || (meshFaceTypes != null && f < meshFaceTypes.length
                        && meshFaceTypes[f] < 0
                        && (meshFaceSubrenders == null || f >= meshFaceSubrenders.length
                        || meshFaceSubrenders[f] < 0))) {
                    continue;
                }
                int a = model.vertexA[f];
                int b = model.vertexB[f];
                int c = model.vertexC[f];
                if (a < 0 || b < 0 || c < 0
                        || a >= visibleVertices.length
                        || b >= visibleVertices.length
                        || c >= visibleVertices.length
                        || a == b || b == c || c == a) {
                    continue;
                }
                visibleVertices[c] = true;
                visibleVertices[b] = true;
                visibleVertices[a] = true;
                // Counts the faces using each vertex, so pruneFaces can spot triangles that share
                // no vertex with another face.
                vertexFaceCount[a]++;
                vertexFaceCount[b]++;
                vertexFaceCount[c]++;
                visibleFaces[f] = true;
            }

            pruneFaces(model, visibleVertices, vertexFaceCount, visibleFaces);
            return visibleVertices;
        }

        /**
         * Hides the vertices of isolated faces (faces sharing no vertex with
         * another visible face) that lie entirely outside the bounds of the
         * connected faces, expanded by 10%, and whose area is below 1% of the
         * connected faces' total.
         */
        private static void pruneFaces(RenderModel model, boolean[] visibleVertices,
                                       int[] vertexFaceCount, boolean[] visibleFaces) {
            // inf() starts the box empty, so the first ext call defines it.
            BoundingBox centroidBounds = new BoundingBox().inf();
            BoundingBox faceBounds = new BoundingBox();
            Vector3 a = new Vector3();
            Vector3 b = new Vector3();
            Vector3 c = new Vector3();
            Vector3 edge2 = new Vector3();
            float totalArea = 0.0f;
            boolean hasIsolatedFace = false;

            for (int f = 0; f < visibleFaces.length; f++) {
                if (!visibleFaces[f]) continue;
                int va = model.vertexA[f];
                int vb = model.vertexB[f];
                int vc = model.vertexC[f];
                // A sum of 3 means each vertex belongs to this face alone, so the triangle touches
                // no other visible face; such faces stay out of the reference box and area.
                if (vertexFaceCount[va] + vertexFaceCount[vb] + vertexFaceCount[vc] == 3) {
                    hasIsolatedFace = true;
                    continue;
                }

                readVertex(model, va, a);
                readVertex(model, vb, b);
                readVertex(model, vc, c);
                centroidBounds.ext(a).ext(b).ext(c);
                // The cross product length is twice the triangle area. The 1% test below uses the
                // same doubled measure on both sides, so the factor cancels. c.sub(a) changes c,
                // but c is read again on every pass.
                totalArea += edge2.set(b).sub(a).crs(c.sub(a)).len();
            }
            // Nothing is pruned without an isolated face or without positive connected area; the
            // negated comparison also catches NaN.
            if (!hasIsolatedFace || !(totalArea > 0.0f)) return;

            // Example: a connected box of 200 by 50 by 80 expands by 20 on every side.
            float expansion = 0.1f * Math.max(centroidBounds.getWidth(),
                    Math.max(centroidBounds.getHeight(), centroidBounds.getDepth()));
            // a and b are reused only as scratch for the new corners.
            centroidBounds.set(
                    a.set(centroidBounds.min).sub(expansion, expansion, expansion),
                    b.set(centroidBounds.max).add(expansion, expansion, expansion));

            for (int f = 0; f < visibleFaces.length; f++) {
                if (!visibleFaces[f]) continue;
                int va = model.vertexA[f];
                int vb = model.vertexB[f];
                int vc = model.vertexC[f];
                if (vertexFaceCount[va] + vertexFaceCount[vb] + vertexFaceCount[vc] != 3) {
                    continue;
                }
                readVertex(model, va, a);
                readVertex(model, vb, b);
                readVertex(model, vc, c);
                faceBounds.inf().ext(a).ext(b).ext(c);
                // Keep any isolated face crossing the bounds; only prune faces
                // entirely outside *and* vanishing relative to total area.
                if (centroidBounds.intersects(faceBounds)
                        || !(edge2.set(b).sub(a).crs(c.sub(a)).len() < totalArea * 0.01f)) {
                    continue;
                }
                // These vertices belong only to this face, so hiding them never removes a vertex
                // of another visible face.
                visibleVertices[vc] = false;
                visibleVertices[vb] = false;
                visibleVertices[va] = false;
            }
        }

        /**
         * The model's current vertex position, the same one the radius is measured from.
         */
        private static void readVertex(RenderModel model, int vertex, Vector3 out) {
            out.set(model.vertexX(vertex), model.vertexY(vertex), model.vertexZ(vertex));
        }

        /**
         * Builds bounds with a radius of 0, so drawWithRadius always returns false for the result.
         */
        public static ModelBounds create(RenderModel model, int yaw, int pitch) {
            return new ModelBounds(model, yaw, pitch, false);
        }

        /**
         * Returns null when the radius is 0 or not finite. For example, when no vertex is visible
         * the centre becomes NaN and so does the radius.
         */
        public static ModelBounds createWithRadius(RenderModel model, int yaw, int pitch) {
            ModelBounds bounds = new ModelBounds(model, yaw, pitch, true);
            return Float.isFinite(bounds.radius) && bounds.radius > 0.0f ? bounds : null;
        }

        /**
         * Fits the box measured at creation into the rectangle with a margin. Example: w 100, h
         * 60, width 200, height 100 gives a margin of max(1, 3.6) = 3.6 and a scale of min(92.8 /
         * 200, 52.8 / 100) = 0.464.
         */
        public boolean drawInRect(int x, int y, int w, int h, float modelLightness) {
            float measuredExtent = Math.max(this.width, this.height);
            if (w <= 0 || h <= 0 || !Float.isFinite(measuredExtent)
                    || measuredExtent <= 0.0f) {
                return false;
            }
            // Keep a small, bounded inset from all four box edges.
            float margin = Math.max(1.0f, Math.min(w, h) * 0.06f);
            // A rectangle narrower than twice the margin gives a negative scale: w 1 has a margin
            // of 1 and 1 - 2 = -1. The scale check then rejects it.
            float scale = Math.min((w - margin * 2.0f) / width,
                    (h - margin * 2.0f) / height);
            return Float.isFinite(scale) && scale > 0.0f
                    && submitClipped(x, y, w, h, rotationX, rotationY, scale, modelLightness);
        }

        public boolean drawScaled(int cx, int cy, int w, int h,
                                  int yaw, int pitch, float scale) {
            // Lightness 0 here.
            return drawWithRadius(cx, cy, w, h, yaw, pitch, scale, 0.0f);
        }

        public boolean drawWithRadius(int cx, int cy, int w, int h,
                                      int yaw, int pitch, float scale, float modelLightness) {
            if (w <= 0 || h <= 0 || !Float.isFinite(radius) || radius <= 0.0f) {
                return false;
            }
            // The bounding sphere fills 43% of the shorter side. Example: a 100 by 100 box, scale
            // 1 and radius 86 gives 43 / 86 = 0.5. The yaw and pitch passed in are used for
            // drawing, not the rotation that was measured.
            float viewportRadius = Math.min(w, h) * 0.43f;
            return submitClipped(cx, cy, w, h, yaw, pitch,
                    viewportRadius * absOrOne(scale) / radius, modelLightness);
        }

        /**
         * Maps heightScale to scaleY and scaleY to scaleZ, so the transform matches the axes
         * computeRadius uses, and masks both angles to 0..2047.
         */
        private DrawRequest makeRequest(int yaw, int pitch) {
            DrawRequest draw = new DrawRequest();
            draw.model = model;
            draw.pitch = pitch & 0x7ff;
            draw.yaw = yaw & 0x7ff;
            draw.scaleX = model.scaleX;
            draw.scaleY = model.scaleZ;
            draw.scaleZ = model.scaleY;
            return draw;
        }

        /**
         * Centres the model on the rectangle, offset by the measured centre. The rectangle is
         * intersected with the current Painter clip, and clipping is always enabled on the result,
         * so the model cannot draw outside the rectangle.
         */
        private boolean submitClipped(int x, int y, int w, int h, int yaw, int pitch,
                                      float scale, float modelLightness) {
            DrawRequest draw = makeRequest(yaw, pitch);
            draw.screenX = x + w / 2;
            draw.screenY = y + h / 2;
            draw.scale = scale;
            draw.light = modelLightness;
            draw.offsetX = centerX;
            draw.offsetY = centerY;
            draw.offsetZ = centerZ;
            applyViewport(draw);
            int left = draw.clipEnabled ? Math.max(x, draw.clipX) : x;
            int top = draw.clipEnabled ? Math.max(y, draw.clipY) : y;
            int right = draw.clipEnabled ? Math.min(x + w, draw.clipX + draw.clipWidth) : x + w;
            int bottom = draw.clipEnabled ? Math.min(y + h, draw.clipY + draw.clipHeight) : y + h;
            // An empty intersection queues nothing and returns false.
            if (left >= right || top >= bottom) return false;
            draw.clipEnabled = true;
            draw.clipX = left;
            draw.clipY = top;
            draw.clipWidth = right - left;
            draw.clipHeight = bottom - top;
            TextureAssetManager.registerDrawRequest(draw, true);
            return true;
        }
    }

    /**
     * Draws every published DrawRequest for this frame. It sets the projection and shared GL state
     * once, collects all textures up front, then for each command applies the scissor, lightness,
     * depth range and transform, and draws through the baked cache, the transient path or the
     * pooled batch. The finally block resets lightness, depth range, depth test and scissor even
     * if a draw throws.
     */
    public static void renderQueue(Client client) {
        ArrayList commands = TextureAssetManager.getPublishedModelCommands();
        if (commands.isEmpty()) return;
        // Runs pending model loader work before the batches are looked up below.
        TextureAssetManager.modelLoaderPool.poll();
        TextureAssetManager.pollModelLoadsLate();
        if (shader == null) shader = new GameRenderShader();
        // Returns before any GL state changes if the shader is not compiled.
        if (!shader.compile()) return;

        int virtualWidth = UiScale.toScaled(Gdx.graphics.getWidth());
        int virtualHeight = UiScale.toScaled(Gdx.graphics.getHeight());
        // Ratio of physical to virtual pixels, used for the scissor; for example, a 2560-wide back
        // buffer over 1280 virtual pixels gives 2. Math.max keeps the divisor at least 1.
        float scaleX = (float) Gdx.graphics.getBackBufferWidth() / Math.max(1, virtualWidth);
        float scaleY = (float) Gdx.graphics.getBackBufferHeight() / Math.max(1, virtualHeight);
        setOrthoPixels(virtualWidth, virtualHeight);
        shader.bind();
        shader.resetDefaults();
        ensureBakedAnimations();
        shader.setFloatUniform("AlphaCutOff", 0.001f);
        shader.setFloatUniform("AlphaMult", 1.0f);
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        IntSet modelTextures = new IntSet(8);
        // A first pass gathers every command's textures, so one request covers the whole frame and
        // getBatch receives the same set.
        for (int i = 0; i < commands.size(); i++) {
            RenderModel model = modelOf((DrawRequest) commands.get(i));
            if (model != null) TerrainGeometry.addUsedIndices(model, modelTextures);
        }
        int[] requestedTextures = toIntArray(modelTextures);
        boolean needsAtlas = atlas != null && requestedTextures.length > 0;
        if (needsAtlas) TextureAssetManager.isWallFirstLayersLoaded(requestedTextures);
        // Ready only when there is something to request and the atlas reports ready; otherwise the
        // fallback texture is bound.
        boolean atlasReady = needsAtlas && atlas.isReady();
        bindAtlas(atlas, atlasReady);
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LESS);
        Gdx.gl.glDepthMask(true);
        // Culling is off, so both sides of every triangle are drawn.
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        try {
            // Holds the last uploaded PortraitLight. It starts at 0 to match the reset in the
            // finally block, so commands with light 0 never upload it.
            float renderedLightness = 0.0f;
            for (int i = 0; i < commands.size(); i++) {
                DrawRequest command = (DrawRequest) commands.get(i);
                RenderModel model = modelOf(command);
                if (command == null || model == null) continue;
                if (!passesScissor(command, virtualHeight, scaleX, scaleY)) continue;
                if (command.light != renderedLightness) {
                    renderedLightness = command.light;
                    shader.setFloatUniform("PortraitLight", renderedLightness);
                }
                // Each request brings its own depth range.
                Gdx.gl.glDepthRangef(command.depthNear, command.depthFar);
                // Writes the shared modelMatrix, flipping Y with the virtual height.
                computeTransform(modelMatrix, rotation, command, virtualHeight);
                shader.setMatrices(modelMatrix, transform, projection);
                // When the cache cannot draw, for example when baking is unsupported, the command
                // falls through to the non-animated paths.
                if (command.cacheEntry != null && drawFromCache(command.cacheEntry, 1.0f)) {
                    continue;
                }
                bindAtlas(atlas, atlasReady);
                // Transient requests draw their own vertices; all others use the pooled batch
                // built with this frame's texture set.
                if (command.transientUpload) {
                    drawTransient(command, atlas, atlasReady);
                } else {
                    CachedModelMesh mesh = TextureAssetManager.modelLoaderPool.buildModel(model, modelTextures);
                    if (mesh != null) {
                        Mesh glMesh = mesh.getMesh();
                        if (glMesh != null) {
                            // Unbinding sits in finally so a failed render does not leave the mesh
                            // bound.
                            glMesh.bind(shader.getProgram());
                            try {
                                glMesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, mesh.getMeshSize(), false);
                            } finally {
                                glMesh.unbind(shader.getProgram());
                            }
                        }
                    }
                }
            }
        } finally {
            shader.setFloatUniform("PortraitLight", 0.0f);
            Gdx.gl.glDepthRangef(0.0f, 1.0f);
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        }
    }

    /**
     * Animated requests resolve to their source mesh, matching what drawInterfaceModel stored.
     */
    private static RenderModel modelOf(DrawRequest command) {
        if (command == null) return null;
        return command.cacheEntry != null ? command.cacheEntry.model : command.model;
    }

    /**
     * Unclipped commands disable the scissor so a previous command's scissor does not carry over.
     * A false result from applyScissor skips the command.
     */
    private static boolean passesScissor(DrawRequest command, int virtualHeight, float scaleX, float scaleY) {
        if (!command.clipEnabled) {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            return true;
        }
        return InterfacePrimitiveRenderer.applyScissor(command.clipX, command.clipY,
                command.clipWidth, command.clipHeight, virtualHeight, scaleX, scaleY);
    }

    /**
     * Binds the atlas to unit 0 when it is ready, and otherwise switches to texture mode 0 with
     * the fallback texture. The elapsed time is set on every call.
     */
    private static void bindAtlas(TerrainAtlas atlas, boolean atlasReady) {
        if (atlasReady && atlas != null) {
            atlas.bind(0);
            shader.setIntUniform("TexSampler", 0);
        } else {
            shader.setIntUniform("RenderType", 0);
            TextureAssetManager.bindBlankArray(Gdx.gl30, 0);
        }
        shader.setFloatUniform("Time", TerrainRenderer.elapsedTime);
    }

    /**
     * Initialises the baked cache once, then begins a frame. It also runs from each drawFromCache
     * call, so beginFrame can run several times in one frame.
     */
    private static void ensureBakedAnimations() {
        if (!XyrenWorldRenderer.isBakedAnimationEnabled()) return;
        if (!BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.init();
        }
        if (BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.flushPendingUploads();
        }
    }

    /**
     * Returns false when the model has no animation source.
     */
    private static boolean drawAnimated(RenderModel model, float alpha) {
        return drawFromCache(AnimatedSource.fromModel(model), alpha);
    }

    /**
     * Draws an animated source through a cached mesh and the baked animation texture. It returns
     * false only when baking is unsupported, the entry is unusable or no mesh can be built, so
     * callers fall back. It returns true even when the baked frame is not ready and the mesh is
     * drawn without it.
     */
    private static boolean drawFromCache(AnimatedSource cacheEntry, float alpha) {
        if (!XyrenWorldRenderer.isBakedAnimationEnabled()
                || cacheEntry == null || cacheEntry.model == null || cacheEntry.frame < 0) {
            return false;
        }
        ensureBakedAnimations();
        RenderModel model = cacheEntry.model;
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        IntSet modelTextures = new IntSet(8);
        TerrainGeometry.addUsedIndices(model, modelTextures);
        boolean needsAtlas = atlas != null && modelTextures.size > 0;
        int[] requestedTextures = null;
        if (needsAtlas) {
            requestedTextures = toIntArray(modelTextures);
            TextureAssetManager.isWallFirstLayersLoaded(requestedTextures);
        }
        // requestedTextures is null only when needsAtlas is false, and then the short-circuit
        // skips hasTextures.
        boolean atlasReady = needsAtlas && atlas.areResident(requestedTextures);
        Mesh mesh = getOrBuildMesh(model, atlas, atlasReady, null);
        if (mesh == null) return false;
        // alpha is a uniform scale applied to the shared modelMatrix. The login path passes 4.0 to
        // match the VERTEX_SCALE baked into prepared vertices, and renderQueue passes 1.0, which
        // leaves the matrix unchanged.
        if (alpha != 1.0f) {
            modelMatrix.scale(alpha, alpha, alpha);
            shader.setMatrices(modelMatrix, transform, projection);
        }
        bindAtlas(atlas, atlasReady);
        BakedFrame state = null;
        if (BakedAnimationCache.isInitialized()) {
            state = BakedAnimationCache.requestFrameAtLevel(model, cacheEntry.animId,
                    cacheEntry.frame, cacheEntry.group, cacheEntry.frameIndices, 2);
        }
        // A ready state supplies the texture and row of the current frame. next defaults to the
        // same row with a mix of 0, so without a usable neighbour no blending happens.
        if (state != null && state.ready) {
            int next = state.row;
            float mix = 0.0f;
            // Blend towards the next frame when it is baked into the same texture.
            if (cacheEntry.nextFrame >= 0 && cacheEntry.blend > 0.0f
                    && (cacheEntry.nextFrame != cacheEntry.frame || cacheEntry.nextGroup != cacheEntry.group)) {
                BakedFrame neighbor = BakedAnimationCache.requestFrameAtLevel(model,
                        cacheEntry.animId, cacheEntry.nextFrame,
                        cacheEntry.nextGroup, cacheEntry.frameIndices, 2);
                // Blending needs both frames in one atlas, since only state.atlas is bound.
                if (neighbor != null && neighbor.ready && neighbor.atlas == state.atlas) {
                    next = neighbor.row;
                    mix = cacheEntry.blend;
                }
            }
            BakedAnimationCache.bindAtlasTextures(state.atlas);
            shader.setBakedAnimation(14, 15, state.row, next, mix);
            mesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, mesh.getNumVertices());
            return true;
        }
        mesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, mesh.getNumVertices());
        return true;
    }

    /**
     * Returns the cached mesh when it was built with the same atlas readiness, atlas revision and
     * quality setting; otherwise it rebuilds, creates a new mesh, disposes the old one and
     * replaces the entry. Returns null for a null model or zero built vertices, and leaves any old
     * entry in place in that case.
     */
    static Mesh getOrBuildMesh(RenderModel model, TerrainAtlas atlas, boolean atlasReady,
                                       IntSet textures) {
        if (model == null) return null;
        // Without a ready atlas the revision is fixed at 0, so atlas changes cause no rebuild
        // until it is ready.
        int atlasRevision = atlas != null && atlasReady ? atlas.getRevision() : 0;
        boolean fullQuality = TrigTables.highQuality;
        MeshEntry entry = meshCache.get(model);
        if (entry != null && entry.atlasBound == atlasReady
                && entry.quality == fullQuality
                && entry.atlasRevision == atlasRevision) {
            return entry.mesh;
        }

        // Unlike the other builders, the minimum of 64 applies to vertices here, before
        // multiplying by 15.
        FloatArray vertices = new FloatArray(Math.max(64, model.triangleCount * 3) * 15);
        TerrainGeometry.appendAtlasFaces(vertices, model, atlasReady ? atlas : null,
                fullQuality, textures);
        int vertexCount = vertices.size / 15;
        if (vertexCount <= 0) return null;
        float[] data = new float[vertices.size];
        System.arraycopy(vertices.items, 0, data, 0, vertices.size);
        Mesh mesh = TextureAssetManager.createWorldMesh(vertexCount);
        mesh.setVertices(data, 0, data.length);
        if (entry != null && entry.mesh != mesh) {
            TextureAssetManager.disposeWorldMesh(entry.mesh);
        }
        meshCache.put(model, new MeshEntry(mesh, atlasReady, atlasRevision, fullQuality));
        return mesh;
    }

    /**
     * Prefers rebuilding the vertices each frame with atlas coordinates once the atlas is ready.
     * If that throws or yields nothing, it falls back to the vertices captured at queue time.
     */
    private static void drawTransient(DrawRequest command, TerrainAtlas atlas, boolean atlasReady) {
        if (atlasReady && command.model != null) {
            try {
                FloatArray current = new FloatArray(Math.max(64,
                        command.model.triangleCount * 3 * 15));
                TerrainGeometry.appendTexturedFaces(current, command.model, 0, 0, 0, 0,
                        0, 0, atlas, TrigTables.highQuality, null);
                int vertexCount = current.size / 15;
                if (vertexCount > 0) {
                    // items may be longer than the data; only vertexCount * 15 floats are
                    // uploaded.
                    drawVertices(current.items, vertexCount);
                    return;
                }
            } catch (Throwable ignored) {
                // Fall back to the vertices captured when the interface
                // command was accepted.
            }
        }
        drawVertices(command.vertexData, command.vertexCount);
    }

    /**
     * Records the conditions a cached mesh was built under; getOrBuildMesh compares all three
     * before reusing it.
     */
    private static final class MeshEntry {
        final Mesh mesh;
        final boolean atlasBound;
        final int atlasRevision;
        final boolean quality;

        MeshEntry(Mesh mesh, boolean atlasBound, int atlasRevision, boolean quality) {
            this.mesh = mesh;
            this.atlasBound = atlasBound;
            this.atlasRevision = atlasRevision;
            this.quality = quality;
        }
    }

    /** A queued model draw. */
    static final class DrawRequest {
        RenderModel model;
        int screenX;
        int screenY;
        /**
         * Angles are in units of 2048 per full turn.
         */
        int pitch;
        int yaw;
        /**
         * A uniform scale applied before the per-axis scaleX, scaleY and scaleZ.
         */
        float scale;
        float light;
        float scaleX;
        float scaleY;
        float scaleZ;
        /**
         * A model-space point, subtracted before scaling and rotation so it lands on screenX,
         * screenY.
         */
        float offsetX;
        float offsetY;
        float offsetZ;
        /**
         * Virtual-pixel clip rectangle, used only when clipEnabled is set.
         */
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        boolean clipEnabled;
        boolean fromInterface;
        boolean pendingFlag;
        int pendingCount;
        float depthNear;
        float depthFar;
        boolean transientUpload;
        /**
         * Set only for transient uploads, as the fallback in drawTransient.
         */
        float[] vertexData;
        int vertexCount;
        AnimatedSource cacheEntry;
    }

    /**
     * Uploads into the shared batch mesh, growing it when needed, and draws the triangles with the
     * current shader state.
     */
    private static void drawVertices(float[] vertices, int vertexCount) {
        if (vertices == null || vertexCount <= 0) return;
        ensureBatchMesh(vertexCount);
        if (batchMesh == null) return;
        batchMesh.setVertices(vertices, 0, vertexCount * 15);
        batchMesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, vertexCount);
    }

    /**
     * Copies a model's animation fields when a draw is queued, so later frame changes on the model
     * do not alter a queued draw. The primitive fields are copied and the index arrays are shared.
     */
    private static final class AnimatedSource {
        final RenderModel model;
        final int animId;
        final int frame;
        final int nextFrame;
        final int group;
        final int nextGroup;
        final float blend;
        final int[] frameIndices;
        final int[] extraIndices;

        private AnimatedSource(RenderModel model, int animId, int frame, int nextFrame, int group, int nextGroup,
                               float blend, int[] frameIndices, int[] extraIndices) {
            this.model = model;
            this.animId = animId;
            this.frame = frame;
            this.nextFrame = nextFrame;
            this.group = group;
            this.nextGroup = nextGroup;
            this.blend = blend;
            this.frameIndices = frameIndices;
            this.extraIndices = extraIndices;
        }

        static AnimatedSource fromModel(RenderModel model) {
            if (!hasAnimationSource(model)) return null;
            return new AnimatedSource(model.bakedSource, (int) model.bakedSourceId, model.bakedFrame, model.bakedNextFrame,
                    model.bakedSecondFrame, model.bakedSecondNextFrame, model.bakedProgress, model.bakedFrameIds,
                    model.bakedFlowControl);
        }
    }

    /**
     * Origin at the bottom left, which is why computeTransform and computeLoginTransform use vH
     * minus the screen Y.
     */
    private static void setOrthoPixels(int vW, int vH) {
        // Y-up orthographic projection: bottom=0, top=H.
        projection.setToOrtho(0, vW, 0, vH, -10000, 10000);
    }

    /** Orthographic projection in milli units with a near=0, far=10 depth range. */
    private static void setOrthoMilli(int vW, int vH) {
        // Example: a 1280-wide view spans 1.28 units. computeLoginTransform scales by MILLI_SCALE
        // first, so pixel positions still land correctly, and DEPTH_OFFSET becomes -7, inside the
        // 0 to 10 depth range.
        projection.setToOrtho(0, vW * MILLI_SCALE, 0, vH * MILLI_SCALE, 0, 10);
    }

    /**
     * Builds translate, pitch, yaw, uniform scale, per-axis scale, then offset. Because each call
     * multiplies on the right, a vertex is first recentred, then scaled, rotated by yaw, rotated
     * by pitch and finally moved to the screen position. Example: pitch 512 gives 180 + 90 = 270
     * degrees about X.
     */
    private static void computeTransform(Matrix4 out, Quaternion q, DrawRequest cmd, int vH) {
        out.idt();
        out.translate(cmd.screenX, vH - cmd.screenY, 0f);

        // Pitch around the x-axis, offset by half a turn.
        float pitch = 180f + cmd.pitch * ROTATION_UNIT_DEGREES;
        // The sum is 0 only for a pitch of -1024; every other pitch rotates, and a pitch of 0
        // still flips by 180 degrees.
        if (pitch != 0f) {
            out.rotate(q.setFromAxis(1f, 0f, 0f, pitch));
        }
        if (cmd.yaw != 0) {
            out.rotate(q.setFromAxis(0f, 1f, 0f, cmd.yaw * ROTATION_UNIT_DEGREES));
        }

        out.scale(cmd.scale, cmd.scale, cmd.scale);
        // Per-axis model scale; skipped when all axes are 1.
        float sx = finiteOrOne(cmd.scaleX);
        float sy = finiteOrOne(cmd.scaleY);
        float sz = finiteOrOne(cmd.scaleZ);
        if (sx != 1f || sy != 1f || sz != 1f) {
            out.scale(sx, sy, sz);
        }
        // Recentre on the offset measured by ModelBounds.
        if (cmd.offsetX != 0f || cmd.offsetY != 0f || cmd.offsetZ != 0f) {
            out.translate(-cmd.offsetX, -cmd.offsetY, -cmd.offsetZ);
        }
    }

    /**
     * Replaces 0, NaN and infinity with 1.
     */
    private static float finiteOrOne(float value) {
        return Float.isFinite(value) && value != 0.0f ? value : 1.0f;
    }

    /**
     * Unlike computeTransform, applies no per-axis scale or recentring, and scales before
     * rotating; the result goes into the shared modelMatrix.
     */
    private static void computeLoginTransform(LoginProfileDraw command, int vH) {
        // Milli-unit scale, position and depth, size, then pitch and yaw.
        modelMatrix.idt();
        modelMatrix.scale(MILLI_SCALE, MILLI_SCALE, MILLI_SCALE);
        modelMatrix.translate(command.centerX, vH - command.centerY, command.depth);
        float pitch = 180f + command.pitch * ROTATION_UNIT_DEGREES;
        modelMatrix.scale(command.scale, command.scale, command.scale);
        modelMatrix.rotate(1f, 0f, 0f, pitch);
        modelMatrix.rotate(0f, 1f, 0f, command.yaw * ROTATION_UNIT_DEGREES);
    }

    /**
     * Sets up its own milli-unit projection and GL state, then tries the baked cache with a scale
     * of 4. Otherwise it draws the prepared vertices, rebuilt with atlas coordinates once all of
     * the model's textures are present. The finally block turns off scissor, depth, blend and
     * culling whatever path returned.
     */
    private static void drawLoginProfile(LoginProfileDraw command, int vH) {
        float[] vertices = command.vertices;
        int vertexCount = command.vertexCount;
        boolean atlasReady = false;
        TerrainAtlas atlas = TextureAssetManager.getWallFirstAtlas();
        boolean hasCache = command.cacheEntry != null;
        // Nothing can be drawn without vertices or a cache entry.
        if ((vertices == null || vertexCount <= 0) && !hasCache) return;
        try {
            if (shader == null) {
                shader = new GameRenderShader();
            }
            if (!shader.compile()) {
                return;
            }
            int vW = UiScale.toScaled(Gdx.graphics.getWidth());
            // vH comes from the render command, while the width is read here from the current
            // window.
            setOrthoMilli(vW, vH);
            computeLoginTransform(command, vH);
            shader.bind();
            shader.resetDefaults();
            ensureBakedAnimations();
            shader.setFloatUniform("AlphaCutOff", 0.001f);
            shader.setFloatUniform("AlphaMult", 1.0f);
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDepthFunc(GL20.GL_LESS);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(GL20.GL_CULL_FACE);
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            // 4.0 matches the VERTEX_SCALE applied to prepared vertices, so both paths draw at the
            // same size.
            if (hasCache && drawFromCache(command.cacheEntry, 4.0f)) {
                return;
            }
            // The cache path returned false, so the prepared vertices are the only option left.
            if (vertices == null || vertexCount <= 0) return;
            // Rebuild with atlas UVs once all of the model's textures are in the atlas.
            if (command.model != null
                    && command.indices.length > 0 && atlas != null) {
                TextureAssetManager.isWallFirstLayersLoaded(command.indices);
                if (atlas.areResident(command.indices)) {
                    FloatArray rebuilt = new FloatArray(Math.max(64, command.model.triangleCount * 3 * 15));
                    TerrainGeometry.appendTexturedFaces(rebuilt, command.model, 0, 0, 0, 0,
                            0, 0, atlas, TrigTables.highQuality, null);
                    int rebuiltCount = rebuilt.size / 15;
                    if (rebuiltCount > 0) {
                        // The rebuilt vertices are scaled the same way as prepareModelCached's, so
                        // the PROFILE_SCALE correction still holds.
                        float[] rebuiltVertices = trimVertices(rebuilt);
                        scaleVertices(rebuiltVertices);
                        vertices = rebuiltVertices;
                        vertexCount = rebuiltCount;
                        atlasReady = true;
                    }
                }
            }
            // atlasReady is true only after a successful rebuild, so vertices without atlas
            // coordinates always get the fallback texture.
            if (atlasReady && atlas != null && atlas.isReady()) {
                atlas.bind(0);
                shader.setIntUniform("TexSampler", 0);
            } else {
                shader.setIntUniform("RenderType", 0);
                TextureAssetManager.bindBlankArray(Gdx.gl30, 0);
            }
            shader.setFloatUniform("Time", TerrainRenderer.elapsedTime);
            shader.setMatrices(modelMatrix, transform, projection);
            ensureBatchMesh(vertexCount);
            if (batchMesh == null) {
                return;
            }
            batchMesh.setVertices(vertices, 0, vertexCount * 15);
            batchMesh.render(shader.getProgram(), GL20.GL_TRIANGLES, 0, vertexCount);
            if (loginQueueTrace) modelDrawCount++;
            if (loginQueueTrace && (modelDrawCount <= 5 || modelDrawCount % 600 == 0)) {
                Vector3 anchor = new Vector3(0f, 0f, 0f);
                // Projects the model origin to normalised device coordinates for the trace line.
                anchor.mul(modelMatrix).prj(projection);
                System.out.println("[LOGINQ] modelDraw#" + modelDrawCount + " cx=" + command.centerX
                        + " cy=" + command.centerY + " verts=" + vertexCount + " scale=" + command.scale
                        + " atlas=" + atlasReady + " physH=" + Gdx.graphics.getHeight()
                        + " vW=" + vW + " vH=" + vH + " gl30=" + (Gdx.gl30 != null)
                        + " anchorNdc=(" + anchor.x + "," + anchor.y + "," + anchor.z + ")");
            }
        } finally {
            Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
            Gdx.gl.glDisable(GL20.GL_BLEND);
            Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        }
    }

    /**
     * The first three of every 15 floats are the position. The v + 2 bound stops before a partial
     * trailing vertex: a 30-float array scales indices 0 to 2 and 15 to 17. Slack left by
     * trimVertices is scaled too but never drawn.
     */
    private static void scaleVertices(float[] vertices) {
        if (vertices == null) return;
        for (int v = 0; v + 2 < vertices.length; v += 15) {
            vertices[v] *= VERTEX_SCALE;
            vertices[v + 1] *= VERTEX_SCALE;
            vertices[v + 2] *= VERTEX_SCALE;
        }
    }

    /**
     * One mesh shared by drawVertices and drawLoginProfile. It only grows, and each draw
     * overwrites its contents.
     */
    private static Mesh batchMesh;
    private static int batchMeshCapacity;

    /**
     * Example: with a capacity of 4096, a request for 5000 disposes the old mesh and allocates
     * 5000; later requests for 3000 reuse it. The minimum of 4096 avoids reallocating for small
     * models.
     */
    private static void ensureBatchMesh(int vertexCount) {
        if (batchMesh != null && batchMeshCapacity >= vertexCount) return;
        if (batchMesh != null) {
            TextureAssetManager.disposeWorldMesh(batchMesh);
        }
        batchMeshCapacity = Math.max(4096, vertexCount);
        batchMesh = TextureAssetManager.createWorldMesh(batchMeshCapacity);
    }

    /**
     * Copies the set in its iteration order. A null or empty set gives an empty array, and the
     * result is trimmed if the iterator yields fewer values than size.
     */
    private static int[] toIntArray(IntSet values) {
        if (values == null || values.size <= 0) return new int[0];
        int[] result = new int[values.size];
        int i = 0;
        IntSet.IntSetIterator it = values.iterator();
        while (it.hasNext) {
            result[i++] = it.next();
        }
        if (i == result.length) return result;
        int[] trimmed = new int[i];
        System.arraycopy(result, 0, trimmed, 0, i);
        return trimmed;
    }
}
