/*
 * Draws 3D models inside the 2D interface with one shared shader, by two paths. For ordinary
 * interface draws, queueModelUpload captures a DrawRequest with the current clip rectangle,
 * rotation and scale. renderFrame later draws the list from TextureAssetManager.publishedCaptures,
 * trying a baked animated mesh first, then a transient vertex upload, then a pooled cached mesh.
 * For login profiles, prepareModel copies the model and builds vertices pre-scaled by 4, and
 * drawPreparedModel enqueues a LoginProfileDraw whose render call sets its own projection and
 * transform. Both paths share the static shader, the three matrices, the growable shared mesh and
 * an identity-keyed mesh cache that renderFrame prunes at its start.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;
import com.alrevia.xyren.client.render.terrain.anim.BakedFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class InterfaceModelRenderer {
   /**
    * Converts integer rotation units to degrees: 0.17578125 × 2048 = 360, so 512 units is a
    * quarter turn of 90 degrees.
    */
   private static final float ROTATION_UNITS_TO_DEGREES = 0.17578125F;
   /**
    * Created lazily by renderFrame or drawLoginProfile and compiled before each use; both paths
    * bind it and reset its defaults before setting uniforms.
    */
   private static GameRenderShader terrainShader;
   /**
    * Growable mesh reused by every transient and login-profile upload; its vertices are
    * overwritten on each draw, and ensureSharedMeshCapacity replaces it when a larger one is
    * needed.
    */
   private static Mesh sharedMesh;
   private static int sharedMeshCapacity;
   /**
    * Meshes built by buildMesh for baked models, keyed by object identity, so two equal but
    * distinct model objects get separate meshes.
    */
   private static final IdentityHashMap<RenderModel, MeshCacheEntry> meshCache = new IdentityHashMap();
   /**
    * Models whose cached mesh was looked up since the last evictUnusedMeshes call; entries missing
    * from this set are disposed at the start of the next renderFrame.
    */
   private static final Set<RenderModel> meshCacheUsed = Collections.newSetFromMap(new IdentityHashMap<RenderModel, Boolean>());
   /**
    * Keys already printed by logTransientUpload, so each distinct combination prints once; the set
    * only grows.
    */
   private static final Set<String> loggedUploadKeys = ConcurrentHashMap.newKeySet();
   /**
    * Read once at class load from the xyren.loginQueueTrace system property; enables the login
    * reject and draw logging.
    */
   private static final boolean traceLoginQueue = Boolean.parseBoolean(System.getProperty("xyren.loginQueueTrace", "false"));
   /**
    * Caps the zero-vertex reject messages in prepareModelWithCache at ten.
    */
   private static int rejectLogCount;
   /**
    * Counted only while tracing is on, to sample the draw log in drawLoginProfile.
    */
   private static int modelDrawCount;
   /**
    * These matrices are shared by both paths and rebuilt per draw, so a draw's transform must be
    * set right before its setMatrices call; the next draw overwrites it.
    */
   private static final Matrix4 projectionMatrix = new Matrix4();
   private static final Matrix4 viewMatrix = new Matrix4();
   private static final Matrix4 modelMatrix = new Matrix4();
   /**
    * Sent as the AlphaCutOff uniform; the call sites pass the same literal.
    */
   private static final float ALPHA_CUTOFF = 0.001F;
   private static final float LOGIN_MODEL_SCALE = 4.0F;
   /**
    * Cancels the login vertex pre-scale: 0.25 × 4 = 1.
    */
   private static final float LOGIN_SCALE_FACTOR = 0.25F;
   /**
    * With the 0.001 scale in applyLoginTransform, a depth of -7000 places the model at z = -7,
    * inside the 0 to 10 depth span of setScaledOrthoProjection.
    */
   private static final float LOGIN_DEPTH = -7000.0F;

   private InterfaceModelRenderer() {
   }

   /**
    * Trace output is on by default on non-mobile platforms; on mobile it needs the
    * xyren.deepFrameTrace system property set to true.
    */
   private static boolean isDeepFrameTraceEnabled() {
      return !RenderPlatform.isMobilePlatform() || Boolean.getBoolean("xyren.deepFrameTrace");
   }

   /**
    * Queues without the transient path; the caller's scale goes through toViewScale first.
    */
   public static void drawModel(RenderModel model, int x, int y, int modelYRot, int modelXRot, float scale, boolean flagged) {
      drawModelWithCulling(model, x, y, modelYRot, modelXRot, scale, flagged, false);
   }

   /**
    * With useTransient, the model's vertices are built at queue time from its current state rather
    * than taken from the mesh pool at render time.
    */
   public static void drawModelWithCulling(RenderModel model, int x, int y, int modelYRot, int modelXRot, float scale, boolean flagged, boolean useTransient) {
      queueModelUpload(model, x, y, modelYRot, modelXRot, toViewScale(scale), flagged, useTransient);
   }

   /**
    * Nothing is drawn here: the request is filled and handed to submitCapture, and renderFrame
    * draws what publishedCaptures returns. A null model is ignored.
    */
   public static void queueModelUpload(RenderModel model, int x, int y, int modelYRot, int modelXRot, float viewScale, boolean flagged, boolean useTransient) {
      if (model != null) {
         DrawRequest request = new DrawRequest();
         // When the model carries renderable baked data, the baked model replaces the given one
         // for drawing, and the transient path is turned off below.
         request.baked = BakedModelState.fromModel(model);
         request.model = request.baked != null ? request.baked.model : model;
         request.screenX = x;
         request.screenY = y;
         // A rotation of zero becomes 1, a tilt of about 0.18 degrees.
         request.modelXRot = nonZeroOr1(modelXRot);
         request.modelYRot = identityInt(modelYRot);
         // Negative view scales become positive, and zero or non-finite ones become 1; for example
         // -2.5 gives 2.5.
         request.scale = absoluteScaleOrOne(viewScale);
         // Per-axis model scales keep their sign; only zero and non-finite values are replaced by
         // 1.
         request.scaleX = finiteScaleOrOne(model.scaleX);
         request.scaleY = finiteScaleOrOne(model.scaleY);
         request.scaleZ = finiteScaleOrOne(model.scaleZ);
         // The clip rectangle comes from Draw's clip at queue time, not at render time.
         computeScissorBounds(request);
         request.flagged = flagged;
         // Baked requests never take the transient path, even when useTransient is true.
         request.isTransient = useTransient && request.baked == null;
         request.transientVertices = null;
         request.transientCount = 0;
         if (request.isTransient) {
            logTransientUpload("animated-transient-upload", model, x, y, request.modelXRot, request.modelYRot, request.scale);
            // These vertices are built without an atlas; drawTransientRequest uses them only when
            // the atlas path is unavailable or yields nothing.
            bakeTransientVertices(request, model);
         }

         TextureAssetManager.submitCapture(request);
      }
   }

   /**
    * Maps a caller scale to a view scale as 512 / scale, so 256 gives 2.0 and 1024 gives 0.5;
    * zero, negative and non-finite scales give 1.
    */
   static float toViewScale(float scale) {
      return Float.isFinite(scale) && scale > 0.0F ? 512.0F / scale : 1.0F;
   }

   static int nonZeroOr1(int value) {
      return value == 0 ? 1 : value;
   }

   static int identityInt(int value) {
      return value;
   }

   private static float absoluteScaleOrOne(float scale) {
      return Float.isFinite(scale) && scale != 0.0F ? Math.abs(scale) : 1.0F;
   }

   /**
    * hasClip depends only on Draw having a positive size, not on the clip's own size; a zero-width
    * clip still sets hasClip, and computeScissor then skips the draw.
    */
   private static void computeScissorBounds(DrawRequest request) {
      int vl = Draw.clipLeft;
      int vt = Draw.clipTop;
      // Width and height are derived from the edges; for example, left 10 and right 110 give a
      // width of 100.
      int vw = Draw.clipRight - Draw.clipLeft;
      int vh = Draw.clipBottom - Draw.clipTop;
      request.hasClip = Draw.width > 0 && Draw.height > 0;
      if (request.hasClip) {
         request.clipX = vl;
         request.clipY = vt;
         request.clipWidth = vw;
         request.clipHeight = vh;
      }
   }

   /**
    * The key holds every logged value, so the same model at a new position, rotation or scale is
    * logged again.
    */
   private static void logTransientUpload(String reason, RenderModel model, int x, int y, int modelXRot, int modelYRot, float scale) {
      if (isDeepFrameTraceEnabled()) {
         int vertices = model == null ? 0 : model.vertexCount;
         int triangles = model == null ? 0 : model.triangleCount;
         String key = reason + ':' + x + ':' + y + ':' + modelXRot + ':' + modelYRot + ':' + scale + ':' + vertices + ':' + triangles;
         if (loggedUploadKeys.add(key)) {
            System.out.println("[InterfaceModelTransientUpload] reason=" + reason + " screen=" + x + ',' + y + " modelXRot=" + modelXRot + " modelYRot=" + modelYRot + " scale=" + scale + " vertices=" + vertices + " triangles=" + triangles + " gpuDraw=true bakedEnabled=" + XyrenWorldRenderer.isBakedAnimationEnabled() + " bakedCacheInitialized=" + BakedAnimationCache.isInitialized());
         }
      }
   }

   /**
    * Each vertex takes 15 floats, so the buffer starts at three vertices per triangle times 15,
    * with a floor of 64 floats. Any failure or empty result leaves the request with no transient
    * vertices and a count of 0.
    */
   private static void bakeTransientVertices(DrawRequest request, RenderModel model) {
      try {
         FloatArray vertices = new FloatArray(Math.max(64, model.triangleCount * 3 * 15));
         TerrainGeometry.appendTexturedFaces(vertices, model, 0, 0, 0, 0, 0, 0, null, false, null);
         int count = vertices.size / 15;
         if (count <= 0) {
            return;
         }

         // Copies exactly size floats, because the FloatArray backing array can be longer than its
         // contents.
         request.transientVertices = new float[vertices.size];
         System.arraycopy(vertices.items, 0, request.transientVertices, 0, vertices.size);
         request.transientCount = count;
      } catch (Throwable e) {
         request.transientVertices = null;
         request.transientCount = 0;
      }

   }

   /**
    * Prepares without reuse, so new vertex data is always built.
    */
   public static InterfaceModelRenderer.PreparedModel prepareModel(RenderModel model) {
      return prepareModelWithCache(model, null);
   }

   /**
    * Returns null for a null model, a model with no vertices or triangles, a failed copy, or
    * geometry that yields no vertices. When the baked model is the same object as the one in
    * reusableBase and that base has data, only the animation state is swapped and the vertex data
    * is shared.
    */
   public static InterfaceModelRenderer.PreparedModel prepareModelWithCache(RenderModel model, InterfaceModelRenderer.PreparedModel reusableBase) {
      if (model != null && model.vertexCount > 0 && model.triangleCount > 0) {
         BakedModelState baked = BakedModelState.fromModel(model);
         if (baked != null && reusableBase != null && reusableBase.baked != null && reusableBase.baked.model == baked.model && reusableBase.baseModel != null && reusableBase.vertexData != null && reusableBase.vertexCount > 0) {
            return reusableBase.withBaked(baked);
         } else {
            // Vertices are built from a copy, taken of the baked model when there is one.
            RenderModel base = RenderModel.copyOf(baked == null ? model : baked.model);
            if (base == null) {
               return null;
            } else {
               // Collects the atlas ids the model uses, so drawLoginProfile can check their
               // residency later.
               IntSet atlasIds = new IntSet(8);
               TerrainGeometry.addUsedIndices(base, atlasIds);
               FloatArray vertices = new FloatArray(Math.max(64, base.triangleCount * 3 * 15));
               TerrainGeometry.appendTexturedFaces(vertices, base, 0, 0, 0, 0, 0, 0, null, false, null);
               int count = vertices.size / 15;
               if (count <= 0) {
                  if (traceLoginQueue && rejectLogCount < 10) {
                     rejectLogCount++;
                     System.out.println("[LOGINQ] queue REJECT: appendModel 0 verts for model vc=" + base.vertexCount + " tc=" + base.triangleCount);
                  }

                  return null;
               } else {
                  // The trimmed array may keep slack after the last vertex; count, not the array
                  // length, says how many vertices to draw.
                  float[] trimmed = trimVertexArray(vertices);
                  // Vertices are pre-scaled by 4 here, and drawPreparedModel's 0.25 factor cancels
                  // that in the matrix.
                  scaleVertices(trimmed);
                  return new InterfaceModelRenderer.PreparedModel(base, toIntArray(atlasIds), trimmed, count, baked);
               }
            }
         }
      } else {
         return null;
      }
   }

   /**
    * Keeps the backing array when its slack is at most 1024 floats and at most a sixteenth of the
    * size. With size 3200 and capacity 3300, the slack of 100 is below 200, so the array is
    * returned as is; otherwise shrink() copies it down to size.
    */
   private static float[] trimVertexArray(FloatArray vertices) {
      int unused = vertices.items.length - vertices.size;
      return unused <= 1024 && unused <= vertices.size / 16 ? vertices.items : vertices.shrink();
   }

   /**
    * Prepares and enqueues in one call, so the vertex building is repeated on every call.
    */
   public static boolean drawModelDirect(RenderModel model, int x, int y, int modelYRot, int modelXRot, float viewScale) {
      return drawPreparedModel(prepareModel(model), x, y, modelYRot, modelXRot, viewScale);
   }

   /**
    * Returns false without enqueuing when prepared is null or empty. As an example, viewScale 2
    * gives a command scale of 0.5, and with the vertices pre-scaled by 4 the net scale is 2.
    */
   public static boolean drawPreparedModel(InterfaceModelRenderer.PreparedModel prepared, int x, int y, int modelYRot, int modelXRot, float viewScale) {
      if (prepared != null && prepared.baseModel != null && prepared.vertexData != null && prepared.vertexCount > 0) {
         if (prepared.baked == null) {
            // Only non-baked prepared models are logged as transient uploads.
            logTransientUpload("login-profile-transient-upload", prepared.baseModel, x, y, modelXRot, modelYRot, Math.abs(0.25F * viewScale));
         }

         TextureAssetManager.enqueueRenderCommand(
            new InterfaceModelRenderer.LoginProfileDraw(
               x, y, modelXRot, modelYRot, -7000.0F, Math.abs(0.25F * viewScale), prepared.baseModel, prepared.atlasIds, prepared.vertexData, prepared.vertexCount, prepared.baked
            )
         );
         return true;
      } else {
         return false;
      }
   }

   /**
    * A null or empty set gives a new empty array; the copyOf at the end covers an iterator that
    * yields fewer items than size.
    */
   private static int[] toIntArray(IntSet set) {
      if (set != null && set.size > 0) {
         int[] result = new int[set.size];
         int index = 0;
         IntSet.IntSetIterator it = set.iterator();

         while (it.hasNext) {
            result[index++] = it.next();
         }

         return index == result.length ? result : Arrays.copyOf(result, index);
      } else {
         return new int[0];
      }
   }

   /**
    * Multiplies the first three floats of each 15-float vertex by 4 and leaves the other twelve
    * untouched; a trailing partial vertex is skipped because i + 2 must stay in bounds.
    */
   private static void scaleVertices(float[] vertices) {
      if (vertices != null) {
         int i = 0;

         while (i + 2 < vertices.length) {
            vertices[i] *= 4.0F;
            vertices[i + 1] *= 4.0F;
            vertices[i + 2] *= 4.0F;
            i += 15;
         }

      }
   }

   /**
    * Removes and disposes every cached mesh not marked in meshCacheUsed, then clears the marks so
    * the next cycle starts empty. A mesh survives only if buildMesh looked it up between two
    * calls.
    */
   private static void evictUnusedMeshes() {
      Iterator<Map.Entry<RenderModel, MeshCacheEntry>> it = meshCache.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<RenderModel, MeshCacheEntry> e = it.next();
         if (!meshCacheUsed.contains(e.getKey())) {
            TextureAssetManager.disposeRetainedMesh(e.getValue().mesh);
            it.remove();
         }
      }

      meshCacheUsed.clear();
   }

   /**
    * Draws every published request in two passes. The first pass finds the atlas ids used by all
    * requests; shared GL state is then set once, and each request is drawn with its own scissor,
    * depth range and transform. Eviction always runs, but nothing else happens when the list is
    * empty or the shader fails to compile.
    */
   public static void renderFrame(RenderSettings renderSettings) {
      evictUnusedMeshes();
      ArrayList<DrawRequest> draws = TextureAssetManager.publishedCaptures();
      if (!draws.isEmpty()) {
         // Loader work is processed only when there is something to draw.
         TextureAssetManager.modelLoaderPool.processPending();
         TextureAssetManager.drainModelLoaderJobsDeferred();
         if (terrainShader == null) {
            terrainShader = new GameRenderShader();
         }

         if (terrainShader.compile()) {
            // The viewport size is in UI-scaled units; the projection uses these directly, while
            // computeScissor multiplies them back by displayScale.
            int viewportWidth = UiScale.toScaled(Gdx.graphics.getWidth());
            int viewportHeight = UiScale.toScaled(Gdx.graphics.getHeight());
            setOrthoProjection(viewportWidth, viewportHeight);
            terrainShader.bind();
            terrainShader.resetDefaults();
            ensureBakedAnimationReady();
            terrainShader.setFloatUniform("AlphaCutOff", 0.001F);
            terrainShader.setFloatUniform("AlphaMult", 1.0F);
            TerrainAtlas terrainAtlas = TextureAssetManager.firstWallAtlas();
            IntSet atlasIds = new IntSet(8);

            // The first pass collects the union of atlas ids over all draws; that shared set, not
            // a per-model one, is what getOrBuild receives below.
            for (int i = 0; i < draws.size(); i++) {
               RenderModel model = drawModelFor((DrawRequest)draws.get(i));
               if (model != null) {
                  TerrainGeometry.addUsedIndices(model, atlasIds);
               }
            }

            int[] usedAtlasIds = toIntArray(atlasIds);
            boolean useAtlas = terrainAtlas != null && usedAtlasIds.length > 0;
            if (useAtlas) {
               TextureAssetManager.isFirstWallResident(usedAtlasIds);
            }

            // The atlas counts as ready only if some draw uses atlas ids and the atlas is loaded;
            // otherwise setFloorState binds the texture-array fallback.
            boolean atlasReady = useAtlas && terrainAtlas.isLoaded();
            setFloorState(terrainAtlas, atlasReady);
            Gdx.gl.glEnable(2929);
            Gdx.gl.glDepthFunc(513);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(2884);
            Gdx.gl.glEnable(3042);
            Gdx.gl.glBlendFunc(770, 771);

            try {
               for (int i = 0; i < draws.size(); i++) {
                  DrawRequest draw = (DrawRequest)draws.get(i);
                  RenderModel model = drawModelFor(draw);
                  // A request whose clip has no area is skipped entirely.
                  if (draw != null && model != null && computeScissor(draw, viewportHeight)) {
                     // Each request carries its own depth range; the finally block restores 0 to
                     // 1.
                     Gdx.gl.glDepthRangef(draw.depthNear, draw.depthFar);
                     applyDrawRequest(draw, viewportHeight);
                     terrainShader.setMatrices(modelMatrix, viewMatrix, projectionMatrix);
                     // Baked drawing is tried first. When it declines, baked animation is turned
                     // off and the floor texture state is set for the non-baked draw.
                     if (draw.baked == null || !drawBakedState(draw.baked, 1.0F)) {
                        terrainShader.disableBakedAnimation();
                        setFloorState(terrainAtlas, atlasReady);
                        if (draw.isTransient) {
                           drawTransientRequest(draw, terrainAtlas, atlasReady);
                        } else {
                           // Non-transient, non-baked models get a pooled mesh built against the
                           // frame's combined atlas id set; a null result or null mesh skips the
                           // model for this frame.
                           CachedModelMesh cachedMesh = TextureAssetManager.modelLoaderPool.getOrBuild(model, atlasIds);
                           if (cachedMesh != null) {
                              Mesh mesh = cachedMesh.getMesh();
                              if (mesh != null) {
                                 mesh.bind(terrainShader.getProgram());

                                 // Unbinding happens in finally, so a failed render does not leave
                                 // the mesh bound to the program.
                                 try {
                                    mesh.render(terrainShader.getProgram(), 4, 0, cachedMesh.getMeshSize(), false);
                                 } finally {
                                    mesh.unbind(terrainShader.getProgram());
                                 }
                              }
                           }
                        }
                     }
                  }
               }
            } finally {
               // Restores the full depth range and turns off state enabled above, even when a draw
               // throws.
               Gdx.gl.glDepthRangef(0.0F, 1.0F);
               Gdx.gl.glDisable(2929);
               Gdx.gl.glDisable(3089);
            }
         }
      }
   }

   /**
    * The baked model wins over the stored model, matching the choice queueModelUpload made.
    */
   private static RenderModel drawModelFor(DrawRequest request) {
      if (request == null) {
         return null;
      } else {
         return request.baked != null ? request.baked.model : request.model;
      }
   }

   /**
    * Returns true when drawing may proceed. It converts the top-left clip to OpenGL's bottom-left
    * origin and multiplies by displayScale: with viewport height 500, clipY 100, clip height 50
    * and scale 2, y = (500 - 100 - 50) × 2 = 700. A non-positive display scale counts as 1, a clip
    * without area returns false, and a request without a clip turns scissoring off.
    */
   private static boolean computeScissor(DrawRequest request, int viewportHeight) {
      if (request != null && request.hasClip) {
         float scale = RenderSettings.displayScale > 0.0 ? (float)RenderSettings.displayScale : 1.0F;
         int x = Math.round(request.clipX * scale);
         int y = Math.round((viewportHeight - request.clipY - request.clipHeight) * scale);
         int w = Math.round(request.clipWidth * scale);
         int h = Math.round(request.clipHeight * scale);
         if (w > 0 && h > 0) {
            Gdx.gl.glEnable(3089);
            Gdx.gl.glScissor(x, y, w, h);
            return true;
         } else {
            return false;
         }
      } else {
         Gdx.gl.glDisable(3089);
         return true;
      }
   }

   /**
    * With a ready atlas, binds it on unit 0 and points TexSampler there; otherwise binds the
    * texture-array sampler on unit 0 and unbinds through NativeMaterials. The fog distance is
    * applied in both cases.
    */
   private static void setFloorState(TerrainAtlas atlas, boolean atlasReady) {
      if (atlasReady && atlas != null) {
         atlas.bind(0);
         terrainShader.setIntUniform("TexSampler", 0);
      } else {
         terrainShader.bindTexArraySampler(0);
         NativeMaterials.unbindTexture(Gdx.gl30);
      }

      terrainShader.setTexturePropertyState(TerrainRenderer.fogDistance);
   }

   /**
    * A model counts only if it carries a baked model with vertices and triangles and a
    * non-negative primary frame; fromModel returns null otherwise.
    */
   private static boolean hasRenderableGeometry(RenderModel model) {
      return model != null && model.bakedModel != null && model.bakedPrimaryFrame >= 0 && model.bakedModel.vertexCount > 0 && model.bakedModel.triangleCount > 0;
   }

   /**
    * Does nothing when baked animation is off. Initialisation is tried on each call until it
    * succeeds, and pending uploads are flushed only once the cache is initialised.
    */
   private static void ensureBakedAnimationReady() {
      if (XyrenWorldRenderer.isBakedAnimationEnabled()) {
         if (!BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.init();
         }

         if (BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.flushPendingUploads();
         }
      }
   }

   private static boolean drawBakedModel(RenderModel model, float scale) {
      return drawBakedState(BakedModelState.fromModel(model), scale);
   }

   /**
    * Returns false only when baked animation is off, the state is unusable, or the mesh has no
    * geometry, so callers can fall back. When the frame is not ready yet, the mesh is still drawn
    * without animation and true is returned.
    */
   private static boolean drawBakedState(BakedModelState state, float scale) {
      if (XyrenWorldRenderer.isBakedAnimationEnabled() && state != null && state.model != null && state.primaryFrame >= 0) {
         ensureBakedAnimationReady();
         RenderModel model = state.model;
         TerrainAtlas atlas = TextureAssetManager.firstWallAtlas();
         IntSet atlasIds = new IntSet(8);
         TerrainGeometry.addUsedIndices(model, atlasIds);
         boolean useAtlas = atlas != null && atlasIds.size > 0;
         int[] atlasIdArray = null;
         if (useAtlas) {
            atlasIdArray = toIntArray(atlasIds);
            TextureAssetManager.isFirstWallResident(atlasIdArray);
         }

         // Unlike renderFrame, readiness here requires this model's own atlas ids to be resident,
         // not just the atlas to be loaded.
         boolean atlasReady = useAtlas && atlas.areResident(atlasIdArray);
         Mesh mesh = buildMesh(model, atlas, atlasReady, null);
         if (mesh == null) {
            return false;
         } else {
            // The scale multiplies the current model matrix in place, so the caller must have
            // rebuilt it for this draw; drawLoginProfile passes 4 because baked meshes are not
            // pre-scaled.
            if (scale != 1.0F) {
               modelMatrix.scale(scale, scale, scale);
               terrainShader.setMatrices(modelMatrix, viewMatrix, projectionMatrix);
            }

            setFloorState(atlas, atlasReady);
            BakedFrame frame = null;
            if (BakedAnimationCache.isInitialized()) {
               frame = BakedAnimationCache.requestFrameAtLevel(
                  model, state.sequence, state.primaryFrame, state.primarySub, state.jointIndices, 2
               );
            }

            if (frame != null && frame.ready) {
               int frameB = frame.row;
               float blend = 0.0F;
               // A second frame is blended only if it exists, the blend weight is positive, and it
               // differs from the primary in frame or sub-frame.
               if (state.secondaryFrame >= 0 && state.blend > 0.0F && (state.secondaryFrame != state.primaryFrame || state.secondarySub != state.primarySub)) {
                  BakedFrame frameBState = BakedAnimationCache.requestFrameAtLevel(
                     model, state.sequence, state.secondaryFrame, state.secondarySub, state.jointIndices, 2
                  );
                  // Both frames must sit in the same baked atlas because only frame.atlas is
                  // bound; otherwise the primary frame is drawn alone with blend 0.
                  if (frameBState != null && frameBState.ready && frameBState.atlas == frame.atlas) {
                     frameB = frameBState.row;
                     blend = state.blend;
                  }
               }

               BakedAnimationCache.bindAtlasTextures(frame.atlas);
               terrainShader.setBakedAnimation(14, 15, frame.row, frameB, blend);
               mesh.render(terrainShader.getProgram(), 4, 0, mesh.getNumVertices());
               // Animation is turned off right after the draw so that later non-baked draws with
               // the same shader are unaffected.
               terrainShader.disableBakedAnimation();
               return true;
            } else {
               terrainShader.disableBakedAnimation();
               mesh.render(terrainShader.getProgram(), 4, 0, mesh.getNumVertices());
               return true;
            }
         }
      } else {
         return false;
      }
   }

   /**
    * Returns the cached mesh when its atlas use, face flipping and atlas revision all match;
    * otherwise it rebuilds the mesh, disposes the old one and replaces the entry. A model with no
    * faces returns null and leaves any old entry in place.
    */
   private static com.badlogic.gdx.graphics.Mesh buildMesh(RenderModel model, TerrainAtlas atlas, boolean atlasReady, IntSet usedAtlasIds) {
      if (model == null) {
         return null;
      } else {
         // Revision 0 is used whenever no atlas is applied, so switching between atlas and
         // fallback changes both atlasUsed and the revision.
         int atlasRevision = atlas != null && atlasReady ? atlas.getRevision() : 0;
         boolean flip = TrigTables.flipFaces;
         // The cache is keyed by object identity, and entries not used since the previous
         // renderFrame are removed there.
         MeshCacheEntry entry = meshCache.get(model);
         // The model is marked as used before the rebuild check, so even a model that yields no
         // geometry keeps its old entry through the next eviction.
         meshCacheUsed.add(model);
         if (entry != null && entry.atlasUsed == atlasReady && entry.flipped == flip && entry.atlasRevision == atlasRevision) {
            return entry.mesh;
         } else {
            // Here the floor of 64 applies to vertices before multiplying by 15, so the buffer
            // starts at no fewer than 960 floats.
            FloatArray vertices = new FloatArray(Math.max(64, model.triangleCount * 3) * 15);
            TerrainGeometry.appendAtlasFaces(vertices, model, atlasReady ? atlas : null, flip, usedAtlasIds);
            int count = vertices.size / 15;
            if (count <= 0) {
               return null;
            } else {
               float[] data = new float[vertices.size];
               System.arraycopy(vertices.items, 0, data, 0, vertices.size);
               Mesh mesh = TextureAssetManager.createRetainedMesh(count);
               mesh.setVertices(data, 0, data.length);
               if (entry != null && entry.mesh != mesh) {
                  TextureAssetManager.disposeRetainedMesh(entry.mesh);
               }

               meshCache.put(model, new MeshCacheEntry(mesh, atlasReady, atlasRevision, flip));
               return mesh;
            }
         }
      }
   }

   /**
    * When the atlas is ready, atlas-textured vertices are rebuilt every frame. On failure, empty
    * output or no ready atlas, the untextured vertices from queue time are drawn instead, and if
    * those are missing nothing is drawn.
    */
   private static void drawTransientRequest(DrawRequest draw, TerrainAtlas atlas, boolean atlasReady) {
      if (atlasReady && draw.model != null) {
         try {
            FloatArray vertices = new FloatArray(Math.max(64, draw.model.triangleCount * 3 * 15));
            TerrainGeometry.appendTexturedFaces(vertices, draw.model, 0, 0, 0, 0, 0, 0, atlas, TrigTables.flipFaces, null);
            int count = vertices.size / 15;
            if (count > 0) {
               drawVertexBuffer(vertices.items, count);
               return;
            }
         } catch (Throwable ignored) {
            // fall back to the pre-baked transient vertices below
         }
      }

      drawVertexBuffer(draw.transientVertices, draw.transientCount);
   }

   /**
    * count is in vertices of 15 floats each, so count × 15 floats are uploaded from the start of
    * the array.
    */
   private static void drawVertexBuffer(float[] vertices, int count) {
      if (vertices != null && count > 0) {
         ensureSharedMeshCapacity(count);
         if (sharedMesh != null) {
            sharedMesh.setVertices(vertices, 0, count * 15);
            sharedMesh.render(terrainShader.getProgram(), 4, 0, count);
         }
      }
   }

   /**
    * Projection in UI-scaled pixels with the origin at bottom-left and a depth span of ±10000,
    * used by the interface path.
    */
   private static void setOrthoProjection(int width, int height) {
      projectionMatrix.setToOrtho(0.0F, width, 0.0F, height, -10000.0F, 10000.0F);
   }

   /**
    * Login projection in thousandths: an 800-unit width becomes 0.8, matching the 0.001 scale in
    * applyLoginTransform, with depths from 0 to 10.
    */
   private static void setScaledOrthoProjection(int width, int height) {
      projectionMatrix.setToOrtho(0.0F, width * 0.001F, 0.0F, height * 0.001F, 0.0F, 10.0F);
   }

   /**
    * The per-axis model scales are checked again here and multiplied in after the uniform view
    * scale.
    */
   private static void applyDrawRequest(DrawRequest draw, int screenHeight) {
      RenderModel model = draw.model;
      float scaleX = finiteScaleOrOne(draw.scaleX);
      float scaleY = finiteScaleOrOne(draw.scaleY);
      float scaleZ = finiteScaleOrOne(draw.scaleZ);
      applyDrawTransform(draw.screenX, draw.screenY, draw.modelXRot, draw.modelYRot, draw.scale, screenHeight);
      if (scaleX != 1.0F || scaleY != 1.0F || scaleZ != 1.0F) {
         modelMatrix.scale(scaleX, scaleY, scaleZ);
      }
   }

   private static float finiteScaleOrOne(float scale) {
      return Float.isFinite(scale) && scale != 0.0F ? scale : 1.0F;
   }

   /**
    * Matrix4 post-multiplies, so a vertex is scaled first, then turned about Y, then about X with
    * an extra 180 degrees, then moved to the screen point with Y flipped. For example, screenY 100
    * on a 600-high screen lands at y = 500.
    */
   private static void applyDrawTransform(int screenX, int screenY, int modelXRot, int modelYRot, float viewScale, int screenHeight) {
      modelMatrix.idt();
      modelMatrix.translate(screenX, screenHeight - screenY, 0.0F);
      modelMatrix.rotate(1.0F, 0.0F, 0.0F, 180.0F + modelXRot * 0.17578125F);
      modelMatrix.rotate(0.0F, 1.0F, 0.0F, modelYRot * 0.17578125F);
      modelMatrix.scale(viewScale, viewScale, viewScale);
   }

   /**
    * A vertex is turned about Y, then about X, then scaled by the draw scale and translated, and
    * the whole result is shrunk by 0.001. So screen point (300, 100) on a 600-high screen ends at
    * (0.3, 0.5, -7) in the units of setScaledOrthoProjection.
    */
   private static void applyLoginTransform(InterfaceModelRenderer.LoginProfileDraw draw, int screenHeight) {
      modelMatrix.idt();
      modelMatrix.scale(0.001F, 0.001F, 0.001F);
      modelMatrix.translate(draw.screenX, screenHeight - draw.screenY, draw.depth);
      modelMatrix.scale(draw.scale, draw.scale, draw.scale);
      modelMatrix.rotate(1.0F, 0.0F, 0.0F, 180.0F + draw.modelXRot * 0.17578125F);
      modelMatrix.rotate(0.0F, 1.0F, 0.0F, draw.modelYRot * 0.17578125F);
   }

   /**
    * Runs when the command executes and sets up shader and GL state itself. It tries the baked
    * path with scale 4; otherwise it draws the prepared vertices through the shared mesh, first
    * swapping them for atlas-textured ones when all of the model's atlas ids are resident. It
    * returns without drawing if there is no data or the shader fails to compile.
    */
   private static void drawLoginProfile(InterfaceModelRenderer.LoginProfileDraw draw, int screenHeight) {
      float[] vertices = draw.vertexData;
      int count = draw.vertexCount;
      boolean atlasMode = false;
      TerrainAtlas atlas = TextureAssetManager.firstWallAtlas();
      boolean baked = draw.baked != null;
      if (vertices != null && count > 0 || baked) {
         try {
            if (terrainShader == null) {
               terrainShader = new GameRenderShader();
            }

            if (!terrainShader.compile()) {
               return;
            }

            int screenWidth = UiScale.toScaled(Gdx.graphics.getWidth());
            // This overwrites the shared projection matrix; renderFrame sets its own projection
            // again on each call.
            setScaledOrthoProjection(screenWidth, screenHeight);
            applyLoginTransform(draw, screenHeight);
            terrainShader.bind();
            terrainShader.resetDefaults();
            ensureBakedAnimationReady();
            terrainShader.setFloatUniform("AlphaCutOff", 0.001F);
            terrainShader.setFloatUniform("AlphaMult", 1.0F);
            Gdx.gl.glEnable(2929);
            Gdx.gl.glDepthFunc(513);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(2884);
            Gdx.gl.glEnable(3042);
            Gdx.gl.glBlendFunc(770, 771);
            if (!baked || !drawBakedState(draw.baked, 4.0F)) {
               if (vertices != null && count > 0) {
                  if (draw.model != null && draw.atlasIds.length > 0 && atlas != null) {
                     TextureAssetManager.isFirstWallResident(draw.atlasIds);
                     if (atlas.areResident(draw.atlasIds)) {
                        // Rebuilt vertices get the same ×4 pre-scale as prepareModel, so the
                        // draw's 0.25 scale still gives the intended size.
                        FloatArray atlasVertices = new FloatArray(Math.max(64, draw.model.triangleCount * 3 * 15));
                        TerrainGeometry.appendTexturedFaces(atlasVertices, draw.model, 0, 0, 0, 0, 0, 0, atlas, TrigTables.flipFaces, null);
                        int atlasCount = atlasVertices.size / 15;
                        if (atlasCount > 0) {
                           float[] atlasTrimmed = trimVertexArray(atlasVertices);
                           scaleVertices(atlasTrimmed);
                           vertices = atlasTrimmed;
                           count = atlasCount;
                           atlasMode = true;
                        }
                     }
                  }

                  // Textures are bound from the atlas only when the atlas-built vertices are used;
                  // otherwise the prepared vertices draw with the fallback sampler.
                  setFloorState(atlas, atlasMode && atlas != null && atlas.isLoaded());
                  terrainShader.setMatrices(modelMatrix, viewMatrix, projectionMatrix);
                  terrainShader.disableBakedAnimation();
                  ensureSharedMeshCapacity(count);
                  if (sharedMesh != null) {
                     sharedMesh.setVertices(vertices, 0, count * 15);
                     sharedMesh.render(terrainShader.getProgram(), 4, 0, count);
                     if (traceLoginQueue) {
                        modelDrawCount++;
                     }

                     // Logs the first five draws and then every 600th; the probe projects the
                     // model origin to normalised device coordinates to show where the anchor
                     // lands.
                     if (traceLoginQueue && (modelDrawCount <= 5 || modelDrawCount % 600 == 0)) {
                        Vector3 probe = new Vector3(0.0F, 0.0F, 0.0F);
                        probe.mul(modelMatrix).prj(projectionMatrix);
                        System.out.println(
                           "[LOGINQ] modelDraw#"
                              + modelDrawCount
                              + " cx="
                              + draw.screenX
                              + " cy="
                              + draw.screenY
                              + " verts="
                              + count
                              + " scale="
                              + draw.scale
                              + " atlas="
                              + atlasMode
                              + " physH="
                              + Gdx.graphics.getHeight()
                              + " vW="
                              + screenWidth
                              + " vH="
                              + screenHeight
                              + " gl30="
                              + (Gdx.gl30 != null)
                              + " anchorNdc=("
                              + probe.x
                              + ","
                              + probe.y
                              + ","
                              + probe.z
                              + ")"
                        );
                     }
                  }
               }
            }
         } finally {
            // These capabilities are turned off even after a failure; LoginProfileDraw.render
            // restores the depth range and renderer state around this call.
            Gdx.gl.glDisable(3089);
            Gdx.gl.glDisable(2929);
            Gdx.gl.glDisable(3042);
            Gdx.gl.glDisable(2884);
         }
      }
   }

   /**
    * Grows but never shrinks: the new capacity is the larger of 4096 and the request, so 5000
    * vertices make a 5000-vertex mesh. The old mesh is disposed first, so its contents are lost.
    */
   private static void ensureSharedMeshCapacity(int vertexCount) {
      if (sharedMesh == null || sharedMeshCapacity < vertexCount) {
         if (sharedMesh != null) {
            TextureAssetManager.disposeRetainedMesh(sharedMesh);
         }

         sharedMeshCapacity = Math.max(4096, vertexCount);
         sharedMesh = TextureAssetManager.createRetainedMesh(sharedMeshCapacity);
      }
   }

   /**
    * Snapshot of a model's baked animation fields. The frame, sub-frame and blend values are
    * copied when the state is made, while the index arrays are shared with the model.
    */
   private static final class BakedModelState {
      final RenderModel model;
      final int sequence;
      final int primaryFrame;
      final int secondaryFrame;
      final int primarySub;
      final int secondarySub;
      final float blend;
      final int[] jointIndices;
      final int[] spareIndices;

      private BakedModelState(
         RenderModel model,
         int sequence,
         int primaryFrame,
         int secondaryFrame,
         int primarySub,
         int secondarySub,
         float blend,
         int[] jointIndices,
         int[] spareIndices
      ) {
         this.model = model;
         this.sequence = sequence;
         this.primaryFrame = primaryFrame;
         this.secondaryFrame = secondaryFrame;
         this.primarySub = primarySub;
         this.secondarySub = secondarySub;
         this.blend = blend;
         this.jointIndices = jointIndices;
         this.spareIndices = spareIndices;
      }

      /**
       * Returns null unless hasRenderableGeometry accepts the model.
       */
      static InterfaceModelRenderer.BakedModelState fromModel(RenderModel model) {
         if (!InterfaceModelRenderer.hasRenderableGeometry(model)) {
            return null;
         }

         return new InterfaceModelRenderer.BakedModelState(model.bakedModel, model.bakedSequence, model.bakedPrimaryFrame, model.bakedSecondaryFrame, model.bakedPrimarySub, model.bakedSecondarySub, model.bakedBlend, model.bakedJointIndices, model.bakedSpareIndices);
      }
   }

   /**
    * Result of prepareModel, passed to drawPreparedModel; it holds the copied base model, its
    * atlas ids and the ×4 pre-scaled vertices.
    */
   public static final class PreparedModel {
      private final RenderModel baseModel;
      private final int[] atlasIds;
      private final float[] vertexData;
      private final int vertexCount;
      private final InterfaceModelRenderer.BakedModelState baked;

      private PreparedModel(RenderModel baseModel, int[] atlasIds, float[] vertexData, int vertexCount, InterfaceModelRenderer.BakedModelState baked) {
         this.baseModel = baseModel;
         this.atlasIds = atlasIds;
         this.vertexData = vertexData;
         this.vertexCount = vertexCount;
         this.baked = baked;
      }

      /**
       * Shares the vertex arrays and base model with this instance; only the animation state
       * differs.
       */
      private InterfaceModelRenderer.PreparedModel withBaked(InterfaceModelRenderer.BakedModelState baked) {
         return new InterfaceModelRenderer.PreparedModel(this.baseModel, this.atlasIds, this.vertexData, this.vertexCount, baked);
      }
   }

   /**
    * Queued render command for one prepared login model; render flushes the interface renderer
    * first and restores its state afterwards.
    */
   private static final class LoginProfileDraw extends RenderCommand {
      private final int screenX;
      private final int screenY;
      private final int modelXRot;
      private final int modelYRot;
      private final float depth;
      private final float scale;
      private final RenderModel model;
      private final int[] atlasIds;
      private final float[] vertexData;
      private final int vertexCount;
      private final InterfaceModelRenderer.BakedModelState baked;

      LoginProfileDraw(
         int screenX,
         int screenY,
         int modelXRot,
         int modelYRot,
         float depth,
         float scale,
         RenderModel model,
         int[] atlasIds,
         float[] vertexData,
         int vertexCount,
         InterfaceModelRenderer.BakedModelState baked
      ) {
         this.screenX = screenX;
         this.screenY = screenY;
         this.modelXRot = modelXRot;
         this.modelYRot = modelYRot;
         this.depth = depth;
         this.scale = scale;
         this.model = model;
         // A null atlas id list becomes empty so that drawLoginProfile can read its length.
         this.atlasIds = atlasIds == null ? new int[0] : atlasIds;
         this.vertexData = vertexData;
         this.vertexCount = vertexCount;
         this.baked = baked;
      }

      @Override
      public void render(InterfacePrimitiveRenderer renderer, int viewHeight) {
         if (renderer != null) {
            renderer.flush();
         }

         try {
            // The depth range comes from the base command's getUvStart and getUvEnd and is reset
            // to 0 to 1 afterwards.
            Gdx.gl.glDepthRangef(this.getUvStart(), this.getUvEnd());
            InterfaceModelRenderer.drawLoginProfile(this, viewHeight);
         } finally {
            Gdx.gl.glDepthRangef(0.0F, 1.0F);
            if (renderer != null) {
               renderer.restoreState();
            }
         }
      }

      @Override
      public String describe() {
         return "loginProfile(" + this.screenX + "," + this.screenY + ",verts=" + this.vertexCount + ",scale=" + this.scale + ",z=" + this.depth + ")";
      }

      @Override
      public boolean needsFlush() {
         return true;
      }
   }

   /**
    * State of one interface draw, filled by queueModelUpload and read by renderFrame.
    */
   static final class DrawRequest {
      RenderModel model;
      int screenX;
      int screenY;
      int modelXRot;
      int modelYRot;
      float scale;
      float scaleX;
      float scaleY;
      float scaleZ;
      int clipX;
      int clipY;
      int clipWidth;
      int clipHeight;
      boolean hasClip;
      boolean flagged;
      int slot;
      /**
       * Applied with glDepthRangef for this request only.
       */
      float depthNear;
      float depthFar;
      boolean isTransient;
      /**
       * Untextured vertices built at queue time, 15 floats per vertex, with transientCount
       * vertices; null when none were built.
       */
      float[] transientVertices;
      int transientCount;
      InterfaceModelRenderer.BakedModelState baked;
   }

   /**
    * Records the inputs a cached mesh was built from; buildMesh reuses the mesh only while all
    * three still match.
    */
   private static final class MeshCacheEntry {
      final Mesh mesh;
      final boolean atlasUsed;
      final int atlasRevision;
      final boolean flipped;

      MeshCacheEntry(Mesh mesh, boolean atlasUsed, int atlasRevision, boolean flipped) {
         this.mesh = mesh;
         this.atlasUsed = atlasUsed;
         this.atlasRevision = atlasRevision;
         this.flipped = flipped;
      }
   }
}
