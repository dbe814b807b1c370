/*
 * Owns the client's GPU resources for terrain, models and interface drawing, and the queues that
 * carry draw work to the render thread. Every texture, buffer, framebuffer and renderbuffer handle
 * is made through counting helpers, and every dispose path goes back through them, so the getters
 * report live totals. Interface draws are recorded as RenderCommand objects under commandLock,
 * given depth tiles, then published as a whole list that renderCommands replays in two passes
 * around model drawing. Reset requests only set volatile flags; applyPendingResets and
 * ModelLoaderPool.update do the disposal later, and ModelLoaderPool runs background builds in a
 * fixed set of slots.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLOnlyTextureData;
import com.badlogic.gdx.graphics.glutils.IndexBufferObject;
import com.badlogic.gdx.graphics.glutils.IndexData;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.graphics.glutils.VertexBufferObject;
import com.badlogic.gdx.graphics.glutils.VertexBufferObjectWithVAO;
import com.badlogic.gdx.graphics.glutils.VertexData;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.IntSet;
import com.badlogic.gdx.utils.StreamUtils;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;
import com.alrevia.xyren.client.render.terrain.anim.TexturePboCache;
import com.alrevia.xyren.client.chattrace.ChatTrace;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public final class TextureAssetManager {
    /**
     * Guards the scene queues and sceneIndices while they are cleared or replaced. It is
     * package-visible, so other classes in this package can take the same lock when they read
     * those queues.
     */
    static final Object renderLock = new Object();
    /**
     * Guards pendingCommands, pendingModelCommands, commandOffset and commandAfterModels. The
     * published lists are volatile instead, so the render thread reads them without taking this
     * lock.
     */
    private static final Object commandLock = new Object();
    /**
     * Guards the sprite, outline, glyph, emoji and white-texture caches; every public texture
     * getter and dispose method below takes it for its whole body.
     */
    private static final Object textureLock = new Object();
    /**
     * Guards bakedRows; all baked-row methods take it, so rows are never read while
     * createBakedRows or disposeBakedRows is changing the list.
     */
    private static final Object bakedLock = new Object();
    /**
     * Raised by requestAtlasReset and consumed by applyPendingResets. A floor reset also clears
     * any model reset, because disposing the floor atlases disposes the wall atlases too.
     */
    private static volatile boolean floorResetPending;
    private static volatile String floorResetReason;
    /**
     * Raised by requestModelAtlasReset; when no floor reset is pending, applyPendingResets then
     * disposes only the two wall atlases.
     */
    private static volatile boolean modelResetPending;
    private static volatile String modelResetReason;
    /**
     * Read once when the class loads. When set, the first four resets whose reason is exactly
     * "model-textures" log atlas state before disposal; modelTextureAuditCount counts those four.
     */
    private static final boolean modelTextureAudit = Boolean.getBoolean("xyren.modelTextureResetAudit");
    private static int modelTextureAuditCount;
    /**
     * While this is raised, ModelLoaderPool.tryReserve refuses every reservation.
     * requestFullEviction and fullShutdown raise it; drainForceFullEviction lowers it only after
     * every related reset has been applied.
     */
    private static volatile boolean forceFullEviction;
    private static volatile String forceFullEvictionReason;
    /**
     * Indices into textureCounts. A handle is counted in the slot it was made for, and
     * SLOT_FLOOR_ARRAY also covers the white texture and the grand-exchange.png texture, so its
     * count is not only floor arrays.
     */
    private static final int SLOT_FLOOR_ARRAY = 0;
    private static final int SLOT_TEXTURE1 = 1;
    private static final int SLOT_TEXTURE2 = 2;
    private static final int SLOT_FRAMEBUFFER = 3;
    private static final int SLOT_TEXTURE4 = 4;
    private static final int SLOT_TEXTURE5 = 5;
    private static final int SLOT_TEXTURE6 = 6;
    /**
     * Seven entries, one per slot constant. genTextureHandle and decrementTextureCount ignore
     * categories outside 0..6, so such a handle is made but never counted.
     */
    private static final int[] textureCounts = new int[7];
    /**
     * Raised by the gen helpers for each non-zero handle and lowered by the delete helpers, which
     * never take a count below zero.
     */
    private static int bufferCount;
    private static int renderbufferCount;
    private static int vertexMeshCount;
    private static int dynamicMeshCount;

    /**
     * While enabled, traceCount counts TerrainMesh.render calls that draw at least one element;
     * setTraceEnabled restarts the count from zero.
     */
    private static boolean traceEnabled;
    private static int traceCount;

    public static void setTraceEnabled(boolean enabled){
        traceEnabled = enabled;
        traceCount = 0;
    }
    public static int getTraceCount(){ return traceCount; }
    /**
     * Does nothing while tracing is off, so the count stays at its last value (zero after
     * setTraceEnabled).
     */
    static void incrementTraceCount(){ if (traceEnabled) traceCount++; }
    // Set while the GL context is being recreated. The old context's handles are already invalid,
    // so disposal skips glDelete* and only drops the bookkeeping counts.
    private static boolean contextRecreating;
    static boolean isContextRecreating() { return contextRecreating; }

    /**
     * Index names for floorAtlases. getFloorAtlas always reads index 3, the 128 entry, so only
     * that atlas is bound and queried for floor drawing.
     */
    static final int FLOOR_ATLAS_32 = 0;
    static final int FLOOR_ATLAS_48 = 1;
    static final int FLOOR_ATLAS_64 = 2;
    static final int FLOOR_ATLAS_128 = 3;
    /**
     * All four atlases are invalidated, refreshed and disposed together by the reset methods. Only
     * the last one is bound by bindFloorTexture or checked by isFloorLayersLoaded.
     */
    static final TerrainAtlas[] floorAtlases = new TerrainAtlas[] {
        new TerrainAtlas("floorArrayTextures[32]", 64),
        new TerrainAtlas("floorArrayTextures[48]", 64),
        new TerrainAtlas("floorArrayTextures[64]", 64),
        new TerrainAtlas("floorArrayTextures[128]", 64)
    };
    /**
     * Both wall atlases are invalidated by either kind of reset. Only wallFirstAtlas is bound and
     * queried here; the second one is only reset, audited, refreshed and disposed.
     */
    static final TerrainAtlas wallFirstAtlas = new TerrainAtlas("wallArrayFirstAtlas", 448);
    static final TerrainAtlas wallSecondAtlas = new TerrainAtlas("wallArraySecondAtlas", 448);
    /**
     * Four parallel slots. setFrameBuffer stores the handle it is given rather than reading one
     * from the buffer, and disposeFrameBuffer zeroes the handle even when the slot held no buffer.
     */
    static final FrameBuffer[] frameBuffers = new FrameBuffer[4];
    private static final int[] frameBufferHandles = new int[4];
    /**
     * A single shared chunk cache. ModelLoaderPool reads its pending build when deciding whether
     * the last free loader slot may be taken.
     */
    static final TerrainChunkCache terrainRenderer = new TerrainChunkCache();
    public static final ModelLoaderPool modelLoaderPool = new ModelLoaderPool();
    /**
     * Double buffer for interface commands. Producers append to pendingCommands under commandLock;
     * publishCommands hands that list over and starts a new pending list, so a published list is
     * not appended to after it is handed over.
     */
    private static ArrayList<RenderCommand> pendingCommands = new ArrayList<>(256);
    private static volatile ArrayList<RenderCommand> publishedCommands = new ArrayList<>(256);
    /**
     * The same double buffer for model draw requests, swapped in the same publish so both lists
     * describe the same frame.
     */
    private static ArrayList<TerrainModelRenderer.DrawRequest> pendingModelCommands = new ArrayList<>(8);
    private static volatile ArrayList<TerrainModelRenderer.DrawRequest> publishedModelCommands = new ArrayList<>(8);
    /**
     * Running depth position for the frame being recorded. Each command takes 1 or 4096 units and
     * each model request 4096; publishCommands uses the total, then resets it to zero.
     */
    private static int commandOffset;
    private static boolean commandAfterModels;

    /**
     * Identity-keyed, so two Bitmap objects with equal pixels get separate textures.
     * spriteAccessOrder is built with access order on, so iteration starts at the least recently
     * used bitmap.
     */
    private static final IdentityHashMap<DeferredSprite, Texture> spriteTextures = new IdentityHashMap<>();
    private static final LinkedHashMap<DeferredSprite, Boolean> spriteAccessOrder =
        new LinkedHashMap<DeferredSprite, Boolean>(64, 0.75f, true);
    /**
     * invalidSprites records which bitmaps were already logged, so each is reported only once.
     * pendingEvictions holds bitmaps marked by markInvalidSprite until their next access under
     * textureLock.
     */
    private static final IdentityHashMap<DeferredSprite, Boolean> invalidSprites = new IdentityHashMap<>();
    private static final IdentityHashMap<DeferredSprite, Boolean> pendingEvictions = new IdentityHashMap<>();
    /**
     * Outline textures per bitmap, keyed by colour and radius; they are disposed together with the
     * bitmap's main texture.
     */
    private static final IdentityHashMap<DeferredSprite, Map<Long, Texture>> spriteOutlineTextures = new IdentityHashMap<>();
    /**
     * Per font, a 256-entry array of glyph textures filled on demand by getModelTexture.
     */
    private static final IdentityHashMap<Font2, Texture[]> modelTextureArrays = new IdentityHashMap<>();
    /**
     * A failed load is stored as null, so containsKey in getEmojiAtlas stops the resource from
     * being read again.
     */
    private static final Map<Integer, Texture> emojiAtlases = new HashMap<>();
    /**
     * One shared texture for every 1x1 glyph. It can fill many array entries, so
     * disposeTextureCaches skips it inside the loop and disposes it once afterwards.
     */
    private static Texture whiteModelTexture;
    private static Texture whiteTexture;

    /**
     * Kept in creation order from narrowest to widest first argument, so findBakedRow returns the
     * first row in that order whose fitsWidth accepts the width.
     */
    private static final ArrayList<TexturePboCache> bakedRows = new ArrayList<>(5);

    // --- Scene Render Queues ---
    static final ArrayList<TerrainTile> floorQueue = new ArrayList<>(2048);
    /**
     * Each setter below clears its queue and then copies the given list, so callers keep their own
     * lists, and a null or empty list leaves the queue empty.
     */
    static final ArrayList<TerrainTile> wallQueue = new ArrayList<>(128);
    static final ArrayList<TerrainTile> staticQueue = new ArrayList<>(512);
    static final ArrayList<TerrainTile> waterQueue = new ArrayList<>(8);
    static final ArrayList<WaterSurface> overlayQueue = new ArrayList<>();
    static final ArrayList<TerrainTile> decalQueue = new ArrayList<>(32);
    static final ArrayList<TerrainTile> modelQueue = new ArrayList<>(128);
    // One node queue per mesh pool.
    static final ArrayList<TerrainTile>[] perPoolQueues = createPerPoolQueues();
    static final ArrayList<TerrainTile> pendingSceneQueue = new ArrayList<>(2048);
    /** Bumped once per scene publish. */
    private static volatile long sceneVersion;
    /**
     * Both arrays are replaced whole, never changed in place here; clearSceneQueues assigns fresh
     * arrays so a reader holding the old reference keeps a consistent copy.
     */
    static volatile int[] sceneIndices = new int[0];
    static volatile int[] sceneCounts = new int[4];

    // 1x1 fallback textures for the 2D and the array sampler.
    private static int floorBlankTexture;
    /**
     * Zero means not created yet; releaseBlankTextures sets both handles back to zero so the next
     * bind creates them again in the current context.
     */
    private static int arrayBlankTexture;

    /**
     * Loaded on the first bindGrandExchangeTexture call. disposeGrandExchange also clears the
     * loaded flag, so a later bind loads the image again.
     */
    private static Texture grandExchangeTexture;
    private static boolean grandExchangeLoaded;

    /**
     * 48 bytes = three position floats (12) + four colour bytes + eight floats (32), the layout
     * packFloorVertices writes.
     */
    static final int FLOOR_VERTEX_BYTES = 48;
    static final int FLOOR_COLOR_OFFSET = 12;
    static final int FLOOR_NORMAL_OFFSET = 36;
    static final int FLOOR_INFO_OFFSET = 44;
    /**
     * Read once when the class loads; only floor meshes made with retained false ever use the
     * compact layout.
     */
    private static final boolean compactFloorVertices = Boolean.getBoolean("xyren.experimentalCompactFloorVertices");

    // Floor vertex stride in bytes when the compact layout is enabled.
    static final int floorVertexStride = compactFloorVertices ? 32 : FLOOR_VERTEX_BYTES;

    /**
     * Shared zero-length result, so packing an empty vertex list allocates nothing.
     */
    private static final byte[] emptyBytes = new byte[0];
    /**
     * Counters for the login queue dump in renderCommands; the property is read once, and the dump
     * runs only when it is "true".
     */
    private static int loginQueueDumpCount;
    private static int loginQueueTraceTick;
    private static final boolean loginQueueTrace = Boolean.parseBoolean(System.getProperty("xyren.loginQueueTrace", "false"));

    @SuppressWarnings("unchecked")
    static ArrayList<TerrainTile>[] createPerPoolQueues() {
        ArrayList<TerrainTile>[] queues = new ArrayList[4];
        for (int i = 0; i < queues.length; i++) {
            queues[i] = new ArrayList<>(128);
        }
        return queues;
    }

    private TextureAssetManager() {}

    static TerrainAtlas getFloorAtlas() { return floorAtlases[3]; }

    // Binds the floorArrayTextures[128] atlas, or clears the unit while it is not loaded.
    public static void bindFloorTexture(int textureUnit) {
        if (getFloorAtlas().isLoaded()) getFloorAtlas().bind(textureUnit);
        else GlArrayHandles.unbindTexture(Gdx.gl30);
    }

    public static int getFloorTextureSlot(int index) {
        return getFloorAtlas().layerOf(index);
    }

    public static void bindWallTexture(int textureUnit) {
        if (getWallFirstAtlas().isLoaded()) getWallFirstAtlas().bind(textureUnit);
        else GlArrayHandles.unbindTexture(Gdx.gl30);
    }

    public static int getWallTextureSlot(int index) {
        return getWallFirstAtlas().touchLayer(index);
    }

    /**
     * Checks the first wall atlas only; wallSecondAtlas is never asked.
     */
    public static boolean isWallLayersLoaded(int[] textureIds) {
        return isWallFirstLayersLoaded(textureIds);
    }

    public static boolean isFloorSlotLoaded(int index) {
        return getFloorAtlas().isResident(index);
    }

    static TerrainAtlas getWallFirstAtlas() { return wallFirstAtlas; }
    static TerrainAtlas getWallSecondAtlas() { return wallSecondAtlas; }

    public static boolean isFloorLayersLoaded(int[] textureIds) {
        return isAtlasLoaded(getFloorAtlas(), textureIds);
    }

    public static boolean isWallFirstLayersLoaded(int[] textureIds) {
        return isAtlasLoaded(getWallFirstAtlas(), textureIds);
    }

    /**
     * A null atlas or id array gives false without calling buildLayers; otherwise the result is
     * whatever buildLayers returns for those ids.
     */
    private static boolean isAtlasLoaded(TerrainAtlas atlas, int[] textureIds) {
        return atlas != null && textureIds != null && atlas.buildLayers(textureIds);
    }

    /**
     * Floor textures are counted under SLOT_FLOOR_ARRAY and must be released through
     * deleteFloorTexture to keep that count right.
     */
    public static int genFloorTexture(){ return genTextureHandle(SLOT_FLOOR_ARRAY); }

    public static void deleteFloorTexture(int handle){ deleteTextureHandle(SLOT_FLOOR_ARRAY, handle); }

    // Binds an opaque white 1x1 texture to the unit, creating it on first use, so the unit is
    // never left empty.
    static void bindBlankFloor(int textureUnit) {
        // Without a GL context the call returns before touching any texture unit.
        GL20 glCore = Gdx.gl;
        if (glCore == null) return;
        glCore.glActiveTexture(GL20.GL_TEXTURE0 + textureUnit);
        // If genFloorTexture returns 0 the handle stays 0, nothing is bound, and the next call
        // tries again.
        if (floorBlankTexture == 0) {
            floorBlankTexture = genFloorTexture();
            if (floorBlankTexture != 0) {
                glCore.glBindTexture(GL20.GL_TEXTURE_2D, floorBlankTexture);
                glCore.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL20.GL_RGBA, 1, 1, 0,
                      GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, blankPixelBuffer());
                applyBlankTextureParams(glCore, GL20.GL_TEXTURE_2D);
            }
        } else {
            glCore.glBindTexture(GL20.GL_TEXTURE_2D, floorBlankTexture);
        }
        // Puts unit 0 back as the active unit so later texture calls that expect the default unit
        // are not sent to textureUnit.
        glCore.glActiveTexture(GL20.GL_TEXTURE0);
    }

    // Same fallback for the array sampler: a single opaque white layer.
    static void bindBlankArray(GL30 gl, int textureUnit) {
        // Unlike bindBlankFloor, this takes the GL30 object from the caller without a null check
        // and leaves textureUnit as the active unit on return.
        gl.glActiveTexture(GL20.GL_TEXTURE0 + textureUnit);
        if (arrayBlankTexture == 0) {
            arrayBlankTexture = genArrayTextureHandle();
            if (arrayBlankTexture != 0) {
                gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrayBlankTexture);
                // A sized internal format with one 1x1 layer; texture arrays are allocated with
                // glTexImage3D, unlike the 2D fallback.
                gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, 0, GL30.GL_RGBA8, 1, 1, 1,
                      0, GL20.GL_RGBA, GL20.GL_UNSIGNED_BYTE, blankPixelBuffer());
                applyBlankTextureParams(gl, GL30.GL_TEXTURE_2D_ARRAY);
            }
        } else {
            gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, arrayBlankTexture);
        }
    }

    /**
     * All four bytes are 0xFF, so the pixel reads as opaque white in any byte order. The absolute
     * putInt leaves the position at 0, so GL reads from the start.
     */
    private static ByteBuffer blankPixelBuffer() {
        ByteBuffer pixel = BufferUtils.newByteBuffer(4);
        pixel.putInt(0, 0xFFFFFFFF);
        return pixel;
    }

    private static void applyBlankTextureParams(GL20 gl, int target) {
        // NEAREST minification samples no mip levels, so a texture with only level 0 is complete
        // and samples as white instead of black.
        gl.glTexParameteri(target, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(target, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
    }

    static boolean bindGrandExchangeTexture(int textureUnit) {
        if (Gdx.gl == null) return false;
        if (!grandExchangeLoaded) {
            // Set before the load so a missing resource (null stream) is also tried only once; the
            // catch block sets it again because disposeGrandExchange clears it.
            grandExchangeLoaded = true;
            try (InputStream input = TextureAssetManager.class
                    .getResourceAsStream("/assets/portal/grand-exchange.png")) {
                if (input != null) {
                    byte[] bytes = StreamUtils.copyStreamToByteArray(input);
                    // PixmapTextureData is built with disposePixmap false, so this method owns the
                    // decoded pixmap and frees it once the texture constructor has uploaded it.
                    Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                    try {
                        grandExchangeTexture = uploadPixmap(pixmap, SLOT_FLOOR_ARRAY, true);
                        if (grandExchangeTexture != null) {
                            grandExchangeTexture.setFilter(Texture.TextureFilter.MipMapLinearLinear,
                                  Texture.TextureFilter.Linear);
                        }
                    } finally {
                        pixmap.dispose();
                    }
                }
            } catch (IOException | RuntimeException error) {
                disposeGrandExchange();
                // A failed load stays marked as loaded so it is not retried on every bind.
                grandExchangeLoaded = true;
                if (Gdx.app != null) {
                    Gdx.app.error("TextureAssetManager", "Cannot load the Grand Exchange view", error);
                }
            }
        }
        // Every call after a failed or missing load returns false here without touching GL.
        if (grandExchangeTexture == null) return false;
        grandExchangeTexture.bind(textureUnit);
        // Puts unit 0 back as active after Texture.bind switched to textureUnit.
        Gdx.gl.glActiveTexture(GL20.GL_TEXTURE0);
        return true;
    }

    private static void disposeGrandExchange() {
        if (grandExchangeTexture != null) {
            grandExchangeTexture.dispose();
            grandExchangeTexture = null;
        }
        grandExchangeLoaded = false;
    }

    /**
     * The delete helpers ignore a zero handle, so calling this before either texture exists only
     * resets the fields. During context recreation no glDelete call is made for them.
     */
    private static void releaseBlankTextures() {
        deleteFloorTexture(floorBlankTexture);
        deleteArrayTexture(arrayBlankTexture);
        floorBlankTexture = 0;
        arrayBlankTexture = 0;
    }

    public static int getFloorArrayCount(){ return textureCounts[SLOT_FLOOR_ARRAY]; }
    public static int getTexture2Count(){ return textureCounts[SLOT_TEXTURE2]; }
    public static int getTexture1Count(){ return textureCounts[SLOT_TEXTURE1]; }
    public static int getTexture4Count(){ return textureCounts[SLOT_TEXTURE4]; }
    public static int getFramebufferCount(){ return textureCounts[SLOT_FRAMEBUFFER]; }

    public static int getVertexMeshCount(){ return vertexMeshCount; }
    public static int getDynamicMeshCount(){ return dynamicMeshCount; }

    /**
     * Always asks for a VAO, while createWorldMeshUsingVao asks only when the
     * xyren.retainedWorldMeshVao property allows it; both fall back to a plain VBO without GL30.
     */
    static Mesh createWorldMesh(int maxVertices) {
        return createWorldMeshInternal(maxVertices, true);
    }

    static Mesh createWorldMeshUsingVao(int maxVertices) {
        return createWorldMeshInternal(maxVertices, isRetainedWorldMeshVao());
    }

    // Packs 15-float vertices into 48 bytes: three position floats, the colour as four bytes,
    // then the remaining eight floats.
    static byte[] packFloorVertices(float[] interleaved, int floatCount) {
        // Callers pass a whole number of 15-float vertices; multiplyExact throws
        // ArithmeticException instead of wrapping if the byte count exceeds int range. Example: 30
        // floats give 2 vertices and 96 bytes.
        if (floatCount == 0) return emptyBytes;
        byte[] bytes = new byte[Math.multiplyExact(floatCount / 15, FLOOR_VERTEX_BYTES)];
        // Native order, because the bytes go to the GPU buffer as they are and must match how the
        // platform reads floats.
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
        for (int source = 0; source < floatCount; source += 15) {
            for (int component = 0; component < 3; component++) buffer.putFloat(interleaved[source + component]);
            for (int component = 3; component < 7; component++) {
                // Colour floats are expected in 0..1 and become one byte each; for example 0.5
                // becomes round(127.5) = 128.
                buffer.put((byte) Math.round(interleaved[source + component] * 255f));
            }
            for (int component = 7; component < 15; component++) buffer.putFloat(interleaved[source + component]);
        }
        return bytes;
    }

    /**
     * The native buffer is sized as maxVertices times the chosen stride, e.g. 1000 vertices take
     * 48000 bytes, or 32000 compact. If the mesh constructor throws, no mesh owns the buffer, so
     * it is freed here before rethrowing.
     */
    static UnsafeWorldMesh createFloorMesh(int maxVertices, boolean retained) {
        boolean compact = !retained && compactFloorVertices;
        ByteBuffer buffer = BufferUtils.newUnsafeByteBuffer(
              Math.multiplyExact(maxVertices, compact ? floorVertexStride : FLOOR_VERTEX_BYTES));
        try {
            UnsafeWorldMesh mesh = new UnsafeWorldMesh(
                  buffer, Gdx.gl30 != null && (!retained || isRetainedWorldMeshVao()), compact);
            vertexMeshCount++;
            return mesh;
        } catch (RuntimeException | Error error) {
            BufferUtils.disposeUnsafeByteBuffer(buffer);
            throw error;
        }
    }

    /**
     * Five float attributes of 3+4+3+3+2 = 15 floats per vertex, the same interleaved input
     * packFloorVertices takes; the mesh has no index capacity.
     */
    private static Mesh createWorldMeshInternal(int maxVertices, boolean retainedVao) {
        Mesh.VertexDataType dataType = retainedVao && Gdx.gl30 != null
              ? Mesh.VertexDataType.VertexBufferObjectWithVAO
              : Mesh.VertexDataType.VertexBufferObject;
        TerrainMesh mesh = new TerrainMesh(dataType, false, maxVertices, 0,
            new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos"),
            new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_color"),
            new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_normal"),
            new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex"),
            new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_info"));
        vertexMeshCount++;
        return mesh;
    }

    private static boolean isRetainedWorldMeshVao() {
        // Read on every call rather than cached, so changing the property affects meshes created
        // afterwards.
        return Boolean.parseBoolean(System.getProperty("xyren.retainedWorldMeshVao", "true"));
    }

    /**
     * Pairs with the vertexMeshCount increments in createWorldMeshInternal and createFloorMesh;
     * the count never goes below zero.
     */
    static void disposeWorldMesh(Mesh mesh) {
        if (mesh == null) return;
        mesh.dispose();
        if (vertexMeshCount > 0) vertexMeshCount--;
    }

    /**
     * Counted apart from world meshes, so these must be released through disposeDynamicMesh to
     * keep getDynamicMeshCount right.
     */
    public static Mesh createDynamicMesh(boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes){
        Mesh.VertexDataType dataType = Gdx.gl30 != null
              ? Mesh.VertexDataType.VertexBufferObjectWithVAO
              : Mesh.VertexDataType.VertexBufferObject;
        TerrainMesh mesh = new TerrainMesh(dataType, isStatic, maxVertices, maxIndices, attributes);
        dynamicMeshCount++;
        return mesh;
    }

    public static void disposeDynamicMesh(Mesh mesh){
        if(mesh == null) return;
        mesh.dispose();
        if(dynamicMeshCount > 0) dynamicMeshCount--;
    }

    /**
     * Base for every mesh made here; the render override feeds the draw-call trace counter and
     * otherwise leaves drawing to Mesh.
     */
    private static class TerrainMesh extends Mesh {
        TerrainMesh(VertexDataType type, boolean isStatic, int maxVertices, int maxIndices, VertexAttribute... attributes) {
            super(type, isStatic, maxVertices, maxIndices, attributes);
        }

        TerrainMesh(VertexData vertices, IndexData indices) {
            super(vertices, indices, false);
        }

        @Override
        public void render(ShaderProgram shader, int primitiveType, int offset, int count, boolean autoBind) {
            // Empty draws are not counted, so the trace reflects only calls that submit elements.
            super.render(shader, primitiveType, offset, count, autoBind);
            if (count > 0) incrementTraceCount();
        }
    }

    /**
     * Owns a native ByteBuffer that its vertex data object also wraps. Writers fill it through
     * uploadBytes or getBufferView, and dispose frees it after the GL objects.
     */
    static final class UnsafeWorldMesh extends TerrainMesh {
        /**
         * Colour is four normalised unsigned bytes, as packFloorVertices writes it; the attributes
         * total 12+4+12+12+8 = 48 bytes per vertex.
         */
        private static final VertexAttributes fullAttributes = new VertexAttributes(
              new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos"),
              new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, GL20.GL_UNSIGNED_BYTE, true, "a_color"),
              new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_normal"),
              new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex"),
              new VertexAttribute(VertexAttributes.Usage.Generic, 2, "a_info"));
        /**
         * 12+4+12+4 = 32 bytes per vertex, matching floorVertexStride; the normal is packed as
         * four normalised signed bytes and there is no a_info stream.
         */
        private static final VertexAttributes compactAttributes = new VertexAttributes(
              new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos"),
              new VertexAttribute(VertexAttributes.Usage.ColorPacked, 4, GL20.GL_UNSIGNED_BYTE, true, "a_color"),
              new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_tex"),
              new VertexAttribute(VertexAttributes.Usage.Generic, 4, GL20.GL_BYTE, true, "a_normal"));
        private final ByteBuffer buffer;
        private final boolean compact;

        private UnsafeWorldMesh(ByteBuffer buffer, boolean useVao, boolean compact) {
            this(buffer, useVao, compact, compact ? compactAttributes : fullAttributes);
        }

        private UnsafeWorldMesh(ByteBuffer buffer, boolean useVao, boolean compact, VertexAttributes attributes) {
            // The index buffer has zero capacity, so these meshes are drawn without indices.
            super(useVao
                        ? new VertexBufferObjectWithVAO(false, buffer, attributes)
                        : new PooledVertexBuffer(buffer, attributes),
                  new IndexBufferObject(false, 0));
            this.buffer = buffer;
            this.compact = compact;
        }

        @Override
        public void bind(ShaderProgram shader, int[] locationCache, int[] indexCache) {
            super.bind(shader, locationCache, indexCache);
            if (compact) {
                // The compact layout has no a_info stream; feed the attribute a constant zero.
                int attribute = shader.getAttributeLocation("a_info");
                // A negative location means the shader has no active a_info input, so there is
                // nothing to set.
                if (attribute >= 0) Gdx.gl20.glVertexAttrib2f(attribute, 0f, 0f);
            }
        }

        /**
         * clear resets position and limit, and put throws BufferOverflowException if source is
         * longer than the buffer. The float view's limit is set in floats, e.g. 96 bytes become
         * 24; passing true marks the vertices as changed so the next bind sends them.
         */
        void uploadBytes(byte[] source) {
            buffer.clear();
            buffer.put(source).flip();
            getVerticesBuffer(true).limit(source.length / 4);
        }

        /**
         * A duplicate has its own position and limit, so the caller cannot disturb the mesh's
         * buffer. It must be set to native order because a duplicated ByteBuffer always starts
         * big-endian; its length is the float limit times four.
         */
        ByteBuffer getBufferView(boolean forWriting) {
            int capacity = getVerticesBuffer(forWriting).limit() * 4;
            ByteBuffer view = buffer.duplicate().order(ByteOrder.nativeOrder());
            view.position(0);
            view.limit(capacity);
            return view;
        }

        @Override
        public void dispose() {
            try {
                super.dispose();
            } finally {
                BufferUtils.disposeUnsafeByteBuffer(buffer);
            }
        }

        /** Starts with an empty limit so no stale bytes are uploaded before the first fill. */
        private static final class PooledVertexBuffer extends VertexBufferObject {
            PooledVertexBuffer(ByteBuffer data, VertexAttributes attributes) {
                // ownsBuffer is false, so this object never frees the native buffer;
                // UnsafeWorldMesh.dispose does.
                super(GL20.GL_DYNAMIC_DRAW, data, false, attributes);
                getBuffer(false).limit(0);
            }
        }
    }

    /**
     * Returns 0 without a context. A zero handle is not counted, and a category outside
     * textureCounts gets a handle that is never counted.
     */
    private static int genTextureHandle(int category) {
        if (Gdx.gl == null) return 0;
        int handle = Gdx.gl.glGenTexture();
        if (handle != 0 && category >= 0 && category < textureCounts.length) {
            textureCounts[category]++;
        }
        return handle;
    }

    /**
     * During context recreation the GL delete is skipped but the count is still lowered, so the
     * totals fall to match the lost handles.
     */
    private static void deleteTextureHandle(int category, int handle) {
        if (handle == 0 || Gdx.gl == null) return;
        // The handle died with the old context; only the bookkeeping is updated.
        if (!contextRecreating) Gdx.gl.glDeleteTexture(handle);
        decrementTextureCount(category);
    }

    /**
     * Ignores bad categories and never goes below zero, so repeated releases cannot make a count
     * negative.
     */
    private static void decrementTextureCount(int category) {
        if (category >= 0 && category < textureCounts.length && textureCounts[category] > 0) {
            textureCounts[category]--;
        }
    }

    /**
     * Framebuffer handles share textureCounts with textures, in SLOT_FRAMEBUFFER, which is the
     * slot getFramebufferCount reads.
     */
    static int genFramebufferHandle() {
        if (Gdx.gl20 == null) return 0;
        int handle = Gdx.gl20.glGenFramebuffer();
        if (handle != 0) textureCounts[SLOT_FRAMEBUFFER]++;
        return handle;
    }

    static void deleteFramebufferHandle(int handle) {
        if (handle == 0 || Gdx.gl20 == null) return;
        if (!contextRecreating) Gdx.gl20.glDeleteFramebuffer(handle);
        if (textureCounts[SLOT_FRAMEBUFFER] > 0) textureCounts[SLOT_FRAMEBUFFER]--;
    }

    private static int genRenderbufferHandle() {
        if (Gdx.gl20 == null) return 0;
        int handle = Gdx.gl20.glGenRenderbuffer();
        if (handle != 0) renderbufferCount++;
        return handle;
    }

    private static void deleteRenderbufferHandle(int handle) {
        if (handle == 0 || Gdx.gl20 == null) return;
        Gdx.gl20.glDeleteRenderbuffer(handle);
        if (renderbufferCount > 0) renderbufferCount--;
    }

    static int genArrayTextureHandle(){ return genTextureHandle(SLOT_TEXTURE5); }

    static void deleteArrayTexture(int handle){ deleteTextureHandle(SLOT_TEXTURE5, handle); }

    public static int getTexture5Count(){ return textureCounts[SLOT_TEXTURE5]; }

    public static int genTexture6Handle(){ return genTextureHandle(SLOT_TEXTURE6); }

    public static void deleteTexture6(int handle){ deleteTextureHandle(SLOT_TEXTURE6, handle); }

    public static int getTexture6Count(){ return textureCounts[SLOT_TEXTURE6]; }

    /**
     * GL writes into a direct IntBuffer that is then copied out; only non-zero ids are counted. A
     * count of zero or less, or no context, gives an empty array.
     */
    public static int[] genBufferHandles(int count){
        if(count <= 0 || Gdx.gl == null) return new int[0];
        IntBuffer handles = BufferUtils.newIntBuffer(count);
        Gdx.gl.glGenBuffers(count, handles);
        handles.position(0);
        int[] ids = new int[count];
        handles.get(ids);
        for(int id : ids){
            if(id != 0) bufferCount++;
        }
        return ids;
    }

    /**
     * Zero handles are skipped and the rest packed together; flip limits the buffer to what was
     * written. Example: {5, 0, 7} deletes 5 and 7 and lowers bufferCount by 2.
     */
    public static void deleteBufferHandles(int[] handles){
        if(handles == null || handles.length == 0 || Gdx.gl == null) return;
        IntBuffer buffer = BufferUtils.newIntBuffer(handles.length);
        int valid = 0;
        for(int handle : handles){
            if(handle != 0){
                buffer.put(handle);
                valid++;
            }
        }
        buffer.flip();
        if(buffer.remaining() > 0){
            if (!contextRecreating) Gdx.gl.glDeleteBuffers(buffer.remaining(), buffer);
            bufferCount = Math.max(0, bufferCount - valid);
        }
    }

    public static int getBufferCount(){ return bufferCount; }
    public static int getRenderbufferCount(){ return renderbufferCount; }

    /**
     * Passing 0 as depthStencil means no depth buffer; with depth set, a 16-bit depth renderbuffer
     * is attached.
     */
    public static FrameBuffer createColorFramebuffer(Pixmap.Format format, int width, int height, boolean depth){
        return createFramebufferInternal(format, width, height, depth ? GL20.GL_DEPTH_COMPONENT16 : 0);
    }

    /**
     * The FrameBuffer constructor calls build() right away, so the GL objects exist, or an
     * exception has been thrown, by the time this returns.
     */
    static FrameBuffer createFramebufferInternal(Pixmap.Format format, int width, int height, int depthStencil){
        GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(width, height);
        builder.addBasicColorTextureAttachment(format);
        if(depthStencil != 0) builder.addDepthRenderBuffer(depthStencil);
        return new ManagedFrameBuffer(builder);
    }

    /**
     * The new buffer copies depthOwner's size and shares its depth renderbuffer; depthOwner must
     * already be built with one, or attachDepth throws.
     */
    static FrameBuffer wrapFrameBuffer(FrameBuffer depthOwner, boolean nearestColorSampling) {
        GLFrameBuffer.FrameBufferBuilder builder =
             new WaterFrameBufferBuilder(depthOwner, nearestColorSampling);
        builder.addBasicColorTextureAttachment(Pixmap.Format.RGBA8888);
        return new ManagedFrameBuffer(builder);
    }

    /**
     * A depth-only target with one 24-bit depth texture; attachTextures then turns off its draw
     * and read buffers and createTexture gives it nearest filtering.
     */
    static FrameBuffer createDepthFramebuffer(int width, int height) {
        GLFrameBuffer.FrameBufferBuilder builder = new GLFrameBuffer.FrameBufferBuilder(width, height);
        builder.addDepthTextureAttachment(GL30.GL_DEPTH_COMPONENT24, GL20.GL_UNSIGNED_INT);
        return new ManagedFrameBuffer(builder);
    }

    private static Texture uploadPixmap(Pixmap pixmap, int category){
        return uploadPixmap(pixmap, category, false);
    }

    /**
     * The ManagedTexture constructor uploads at once. If it throws, the fresh handle is deleted
     * and uncounted before rethrowing; null comes back without a context or handle.
     */
    private static Texture uploadPixmap(Pixmap pixmap, int category, boolean generateMipMaps) {
        if (pixmap == null || Gdx.gl == null) return null;
        int textureHandle = genTextureHandle(category);
        if (textureHandle == 0) return null;
        try {
            PixmapTextureData textureData = new PixmapTextureData(pixmap, null, generateMipMaps, false, false);
            return new ManagedTexture(textureHandle, textureData, category);
        } catch (RuntimeException error) {
            deleteTextureHandle(category, textureHandle);
            throw error;
        }
    }

    /**
     * Builds every GL object through the counting helpers. build() runs inside the superclass
     * constructor, before this class would set any fields of its own, so it must rely only on
     * inherited state.
     */
    private static final class ManagedFrameBuffer extends FrameBuffer {
        ManagedFrameBuffer(GLFrameBuffer.FrameBufferBuilder builder) { super(builder); }

        @Override
        protected void setFrameBufferViewport() {
            // The viewport always covers the whole buffer and is set through RenderDevice rather
            // than on GL directly.
            RenderSettings.setViewport(0, 0, bufferBuilder.width, bufferBuilder.height);
        }

        @Override
        public void end(int x, int y, int width, int height) {
            // Unbinds first, then sets the caller's viewport, so drawing after end() uses the
            // given rectangle.
            unbind();
            RenderSettings.setViewport(x, y, width, height);
        }

        @Override
        protected Texture createTexture(GLFrameBuffer.FrameBufferTextureAttachmentSpec spec) {
            // Attachment textures, colour or depth, are counted under SLOT_TEXTURE4; a zero handle
            // fails the build instead of yielding a texture with no GL object.
            int handle = genTextureHandle(SLOT_TEXTURE4);
            if (handle == 0) throw new IllegalStateException(
                    "Unable to allocate XYREN fbo-tex texture");
            try {
                GLOnlyTextureData data = new GLOnlyTextureData(
                        bufferBuilder.width, bufferBuilder.height, 0, spec.internalFormat, spec.format, spec.type);
                Texture texture = new ManagedTexture(handle, data, SLOT_TEXTURE4);
                // Depth textures, and colour textures of water buffers that ask for it, use
                // nearest filtering; all others use linear. All clamp to the edge.
                boolean nearestSampling = bufferBuilder instanceof WaterFrameBufferBuilder
                        && ((WaterFrameBufferBuilder) bufferBuilder).nearestSampling;
                Texture.TextureFilter filter = spec.isDepth || nearestSampling
                        ? Texture.TextureFilter.Nearest : Texture.TextureFilter.Linear;
                texture.setFilter(filter, filter);
                texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                return texture;
            } catch (RuntimeException error) {
                deleteTextureHandle(SLOT_TEXTURE4, handle);
                throw error;
            }
        }

        @Override
        protected void build() {
            // The order matters: the framebuffer is bound while textures and depth are attached,
            // and the status is checked before the default framebuffer is bound again.
            if (Gdx.gl20 == null) {
                throw new IllegalStateException("Unable to allocate XYREN fbo: GL20 unavailable");
            }
            validateBuilder();
            // A non-zero handle means this buffer was built before. Its old handles are dropped
            // from the counts without GL delete calls, and the default framebuffer binding is
            // looked up again.
            if (framebufferHandle != 0) {
                releaseForRebuild();
                defaultFramebufferHandleInitialized = false;
            }
            initDefaultFramebuffer();
            GL20 gl = Gdx.gl20;
            int width = bufferBuilder.width;
            int height = bufferBuilder.height;
            framebufferHandle = genFramebufferHandle();
            if (framebufferHandle == 0)
                throw new IllegalStateException("Unable to allocate XYREN fbo handle");
            gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, framebufferHandle);
            try {
                attachTextures(gl);
                attachDepth(gl, width, height);
                gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);
                unbindTextures(gl);
                // The status is read while this FBO is still bound; the default framebuffer is
                // rebound before a failure is thrown, so an incomplete target is never left bound.
                int status = gl.glCheckFramebufferStatus(GL20.GL_FRAMEBUFFER);
                gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, defaultFramebufferHandle);
                if (status != GL20.GL_FRAMEBUFFER_COMPLETE) throw incompleteStatusError(status);
                register();
            } catch (RuntimeException error) {
                // Unbinds and releases whatever was made so far, so the counts go back to where
                // they were before the build.
                gl.glBindRenderbuffer(GL20.GL_RENDERBUFFER, 0);
                gl.glBindFramebuffer(GL20.GL_FRAMEBUFFER, defaultFramebufferHandle);
                releaseResources();
                throw error;
            }
        }

        private void validateBuilder() {
            if (bufferBuilder == null) throw new IllegalStateException("FrameBufferBuilder is required");
            if (bufferBuilder.width <= 0 || bufferBuilder.height <= 0) {
                throw new IllegalStateException("FrameBuffer dimensions must be positive");
            }
            // Multisampling, stencil and colour renderbuffers are refused because build only
            // creates texture attachments and an optional depth renderbuffer.
            if (bufferBuilder.samples > 0 || bufferBuilder.hasStencilRenderBuffer
                    || bufferBuilder.hasPackedStencilDepthRenderBuffer
                    || bufferBuilder.colorRenderBufferSpecs.size > 0) {
                throw new IllegalStateException(
                        "Manager-owned FBO supports texture attachments and optional depth renderbuffer only");
            }
            if (bufferBuilder.textureAttachmentSpecs.size == 0) {
                throw new IllegalStateException("Manager-owned FBO requires a texture attachment");
            }
        }

        /**
         * The default framebuffer handle is shared library state. On iOS it is read from the
         * current binding because it is not 0 there; elsewhere it is 0.
         */
        private static void initDefaultFramebuffer(){
            if(defaultFramebufferHandleInitialized) return;
            defaultFramebufferHandleInitialized = true;
            if(Gdx.app != null && Gdx.app.getType() == Application.ApplicationType.iOS){
                IntBuffer buffer = BufferUtils.newIntBuffer(16);
                Gdx.gl20.glGetIntegerv(GL20.GL_FRAMEBUFFER_BINDING, buffer);
                defaultFramebufferHandle = buffer.get(0);
            } else {
                defaultFramebufferHandle = 0;
            }
        }

        private void attachTextures(GL20 gl) {
            // Colour attachments are numbered in spec order from GL_COLOR_ATTACHMENT0; two colour
            // specs give ATTACHMENT0 and ATTACHMENT1, and set isMRT.
            isMRT = bufferBuilder.textureAttachmentSpecs.size > 1;
            int colorIndex = 0;
            for (GLFrameBuffer.FrameBufferTextureAttachmentSpec spec : bufferBuilder.textureAttachmentSpecs) {
                Texture texture = createTexture(spec);
                textureAttachments.add(texture);
                int attachment;
                if (spec.isColorTexture()) {
                    attachment = GL30.GL_COLOR_ATTACHMENT0 + colorIndex++;
                } else if (spec.isDepth) {
                    attachment = GL30.GL_DEPTH_ATTACHMENT;
                } else if (spec.isStencil) {
                    attachment = GL30.GL_STENCIL_ATTACHMENT;
                } else throw new IllegalStateException("Unsupported FBO texture attachment");
                gl.glFramebufferTexture2D(GL20.GL_FRAMEBUFFER, attachment, GL20.GL_TEXTURE_2D,
                        texture.getTextureObjectHandle(), 0);
            }
            if (colorIndex == 0) {
                // Depth-only target: no colour buffer is drawn or read.
                IntBuffer drawBuffer = BufferUtils.newIntBuffer(1);
                drawBuffer.put(0, GL20.GL_NONE);
                // These calls use Gdx.gl30, so depth-only targets need a GL30 context.
                Gdx.gl30.glDrawBuffers(1, drawBuffer);
                Gdx.gl30.glReadBuffer(GL20.GL_NONE);
            }
        }

        private void attachDepth(GL20 gl, int width, int height) {
            // Water buffers attach the owner's renderbuffer and create none of their own, so
            // depthbufferHandle stays 0 and releaseResources never deletes the owner's depth.
            if (bufferBuilder instanceof WaterFrameBufferBuilder) {
                int handle = ((WaterFrameBufferBuilder) bufferBuilder).depthOwner.getDepthBufferHandle();
                if (handle == 0) throw new IllegalStateException(
                        "Water depth owner must be built before its color targets");
                gl.glFramebufferRenderbuffer(GL20.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT,
                        GL20.GL_RENDERBUFFER, handle);
                return;
            }
            if (!bufferBuilder.hasDepthRenderBuffer) return;
            depthbufferHandle = genRenderbufferHandle();
            if (depthbufferHandle == 0)
                throw new IllegalStateException("Unable to allocate XYREN depth renderbuffer");
            gl.glBindRenderbuffer(GL30.GL_RENDERBUFFER, depthbufferHandle);
            // With no depth spec the storage falls back to 16-bit depth.
            int format = bufferBuilder.depthRenderBufferSpec == null ? GL20.GL_DEPTH_COMPONENT16
                    : bufferBuilder.depthRenderBufferSpec.internalFormat;
            gl.glRenderbufferStorage(GL30.GL_RENDERBUFFER, format, width, height);
            gl.glFramebufferRenderbuffer(GL30.GL_FRAMEBUFFER, GL20.GL_DEPTH_ATTACHMENT,
                    GL30.GL_RENDERBUFFER, depthbufferHandle);
        }

        /**
         * Binds texture 0 to the active unit once per attachment, so no attachment texture is left
         * bound there while the status is checked.
         */
        private void unbindTextures(GL20 gl) {
            for (Texture texture : textureAttachments) {
                if (texture != null) gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);
            }
        }

        /**
         * Joins the library's per-application framebuffer list; the identity check keeps a rebuilt
         * buffer from being listed twice.
         */
        private void register() {
            if (Gdx.app == null) return;
            Array<GLFrameBuffer> registered = buffers.get(Gdx.app);
            if (registered == null) {
                registered = new Array<>();
                buffers.put(Gdx.app, registered);
            }
            if (!registered.contains(this, true)) registered.add(this);
        }

        @Override
        public void dispose() {
            releaseResources();
            if (Gdx.app != null) {
                Array<GLFrameBuffer> registered = buffers.get(Gdx.app);
                if (registered != null) registered.removeValue(this, true);
            }
        }

        /**
         * disposeColorTexture from FrameBuffer disposes each texture, which for ManagedTexture
         * goes through deleteTextureHandle; the handles are then zeroed so a second release does
         * nothing.
         */
        private void releaseResources() {
            for (Texture texture : textureAttachments) {
                if (texture != null) disposeColorTexture(texture);
            }
            deleteRenderbufferHandle(depthbufferHandle);
            deleteFramebufferHandle(framebufferHandle);
            clearHandles();
        }

        // Drops the old handles' bookkeeping without deleting them, before a rebuild.
        private void releaseForRebuild() {
            // The cast holds because createTexture only ever makes ManagedTexture; releaseHandle
            // lowers the count without a GL delete.
            for (Texture texture : textureAttachments) ((ManagedTexture) texture).releaseHandle();
            if (depthbufferHandle != 0) renderbufferCount--;
            if (framebufferHandle != 0) textureCounts[SLOT_FRAMEBUFFER]--;
            clearHandles();
        }

        private void clearHandles() {
            textureAttachments.clear();
            colorBufferHandles.clear();
            depthbufferHandle = 0;
            framebufferHandle = 0;
        }

        /**
         * Known status codes get a readable message; any other code is put in the message as a
         * number.
         */
        private static IllegalStateException incompleteStatusError(int status) {
            if (status == GL20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT) {
                return new IllegalStateException("Frame buffer couldn't be constructed: incomplete attachment");
            }
            if (status == GL20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS) {
                return new IllegalStateException("Frame buffer couldn't be constructed: incomplete dimensions");
            }
            if (status == GL20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT) {
                return new IllegalStateException("Frame buffer couldn't be constructed: missing attachment");
            }
            if (status == GL20.GL_FRAMEBUFFER_UNSUPPORTED) {
                return new IllegalStateException(
                        "Frame buffer couldn't be constructed: unsupported combination of formats");
            }
            return new IllegalStateException("Frame buffer couldn't be constructed: unknown error " + status);
        }
    }

    /**
     * Carries the depth owner to attachDepth. The size is copied from the owner when the builder
     * is made, so the owner must already have its final size.
     */
    private static final class WaterFrameBufferBuilder extends GLFrameBuffer.FrameBufferBuilder {
        final FrameBuffer depthOwner;
        final boolean nearestSampling;
        WaterFrameBufferBuilder(FrameBuffer depthOwner, boolean nearestSampling) {
            super(depthOwner.getWidth(), depthOwner.getHeight());
            this.depthOwner = depthOwner; this.nearestSampling = nearestSampling;
        }
    }

    /**
     * Wraps a handle from genTextureHandle. dispose deletes it through the counting helper and
     * zeroes glHandle, so a second dispose returns at once; releaseHandle only drops the count.
     */
    private static final class ManagedTexture extends Texture {
        private final int category;
        ManagedTexture(int handle, TextureData data, int category) {
            super(GL20.GL_TEXTURE_2D, handle, data);
            this.category = category;
        }
        @Override
        public void dispose() {
            if (glHandle == 0) return;
            deleteTextureHandle(category, glHandle);
            glHandle = 0;
        }
        void releaseHandle() {
            if (glHandle != 0) {
                decrementTextureCount(category);
                glHandle = 0;
            }
        }
    }

    static FrameBuffer getFrameBuffer(int index) {
        if (index >= 0 && index < frameBuffers.length) return frameBuffers[index];
        return null;
    }

    static int getFrameBufferHandle(int index) {
        if (index >= 0 && index < frameBufferHandles.length) return frameBufferHandles[index];
        return 0;
    }

    // Replaces the frame buffer in a slot; a buffer for an out-of-range slot is disposed.
    static void setFrameBuffer(int index, FrameBuffer frameBuffer, int handle) {
        // The old occupant of the slot is disposed before the new buffer is stored.
        if (index >= 0 && index < frameBuffers.length) {
            disposeFrameBuffer(index);
            frameBuffers[index] = frameBuffer;
            frameBufferHandles[index] = handle;
            return;
        }
        // A buffer for a slot outside 0..3 is disposed, so ownership passes to this method either
        // way.
        if (frameBuffer != null) frameBuffer.dispose();
    }

    static void disposeFrameBuffer(int index) {
        if (index < 0 || index >= frameBuffers.length) return;
        FrameBuffer frameBuffer = frameBuffers[index];
        if (frameBuffer != null) {
            frameBuffer.dispose();
            frameBuffers[index] = null;
        }
        frameBufferHandles[index] = 0;
    }

    private static String reasonOrUnknown(String reason) {
        return reason != null && !reason.isEmpty() ? reason : "unknown";
    }

    /**
     * Invalidation takes effect now; the GL disposal waits for applyPendingResets. A later request
     * replaces the stored reason.
     */
    public static void requestAtlasReset(String reason) {
        for (TerrainAtlas atlas : floorAtlases) atlas.bumpGeneration();
        getWallFirstAtlas().bumpGeneration();
        getWallSecondAtlas().bumpGeneration();
        floorResetReason = reasonOrUnknown(reason);
        floorResetPending = true;
        TerrainRenderer.markDirty();
    }

    /**
     * Touches only the wall atlases; the floor atlases keep their layers.
     */
    public static void requestModelAtlasReset(String reason) {
        getWallFirstAtlas().bumpGeneration();
        getWallSecondAtlas().bumpGeneration();
        modelResetReason = reasonOrUnknown(reason);
        modelResetPending = true;
    }

    /**
     * The flag is raised first, so tryReserve refuses new loads while the snapshot, atlases, chunk
     * cache, model and static caches, world renderer and baked animations are reset.
     */
    public static void requestFullEviction(String reason) {
        String resolved = reasonOrUnknown(reason);
        forceFullEvictionReason = resolved;
        forceFullEviction = true;
        XyrenWorldRenderer.resetSnapshot();
        requestAtlasReset(resolved);
        terrainRenderer.clearAll("reset");
        modelLoaderPool.requestReset(resolved);
        StaticAreaMesh.requestClearWithReason(resolved);
        XyrenWorldRenderer.requestCacheReset(resolved);
        BakedAnimationCache.clear();
    }

    /**
     * contextRecreating makes every delete helper skip GL calls and only drop counts. The pending
     * resets are applied here at once rather than on the next update, and the finally block always
     * lowers the flag.
     */
    public static void onContextRecreated() {
        TerrainRenderer.disposeShaders();
        requestFullEviction("android-context-recreated");
        contextRecreating = true;
        try {
            disposeTextureCaches();
            applyPendingResets();
            terrainRenderer.clearAll("android-context-recreated");
            BakedAnimationCache.dispose();
            GlArrayHandles.clearBound();
            SunBackgroundSampler.dispose();
            SquallAtmosphere.dispose();
            LightManager.getInstance().releaseTexture();
            releaseBlankTextures();
            disposeGrandExchange();
        } finally {
            contextRecreating = false;
        }
        TerrainRenderer.markDirty();
    }

    /**
     * Keeps the chunk, static-area and model caches, unlike requestFullEviction; only the light
     * grid is swapped and the bound program forgotten.
     */
    public static void swapRetainedScene(String reason, ObjectGrid grid, int lightDeltaX, int lightDeltaY) {
        String resolved = reasonOrUnknown(reason);
        LightManager.getInstance().shiftOrigin(grid, lightDeltaX, lightDeltaY);
        XyrenWorldRenderer.retainSnapshot();
        terrainRenderer.invalidate();
        StaticAreaMesh.revalidateScene(resolved);
        TerrainRenderer.resetBoundProgram();
        System.out.println("[TextureAssetManager] retainedSceneSwap reason=" + resolved + " lightDelta=("
                + lightDeltaX + "," + lightDeltaY + ") staticCache=" + StaticAreaMesh.getReadyMeshCount()
                + " staticPending=" + StaticAreaMesh.getPendingCount() + " modelCache="
                + modelLoaderPool.getCacheSize());
    }

    public static boolean isForceFullEvictionPending() {
        return forceFullEviction;
    }

    static String getForceFullEvictionReason() {
        return forceFullEvictionReason == null ? "unknown" : forceFullEvictionReason;
    }

    // Clears the full-eviction flag once no atlas, cache or renderer reset is still pending.
    static void drainForceFullEviction() {
        // The flag stays raised while any floor, model, chunk-cache or world-renderer reset is
        // still pending, so tryReserve keeps refusing until all of them have run.
        if (forceFullEviction && !floorResetPending && !modelResetPending && !terrainRenderer.isDirty()
                && !XyrenWorldRenderer.hasPendingReset()) {
            String reason = forceFullEvictionReason;
            forceFullEviction = false;
            forceFullEvictionReason = null;
            System.out.println("[TextureAssetManager] forceFullEviction drained reason="
                    + (reason == null ? "unknown" : reason));
        }
    }

    /**
     * A floor reset also clears a pending model reset and returns early, because
     * disposeFloorAtlases already disposes the wall atlases. With both flags raised, one call
     * disposes all six atlases.
     */
    static void applyPendingResets() {
        if (floorResetPending) {
            String reason = floorResetReason;
            floorResetPending = false;
            floorResetReason = null;
            modelResetPending = false;
            modelResetReason = null;
            disposeFloorAtlases();
            terrainRenderer.invalidateAtlas();
            TerrainRenderer.resetBoundProgram();
            System.out.println("[TerrainAtlas] reset allPools reason=" + (reason == null ? "unknown" : reason));
            return;
        }
        if (!modelResetPending) return;
        String reason = modelResetReason;
        modelResetPending = false;
        modelResetReason = null;
        // Runs only with the audit property set, for the reason "model-textures", at most four
        // times; a failure is logged rather than thrown so the reset still happens.
        if (modelTextureAudit && "model-textures".equals(reason) && modelTextureAuditCount < 4) {
            modelTextureAuditCount++;
            try {
                System.out.println("[ModelTextureAudit] begin reset=" + modelTextureAuditCount + " texturesNow="
                        + java.util.Arrays.stream(textureCounts).sum());
                getFloorAtlas().audit(reason);
                getWallFirstAtlas().audit(reason);
                getWallSecondAtlas().audit(reason);
                XyrenWorldRenderer.auditModelTextures();
            } catch (RuntimeException error) {
                System.out.println("[ModelTextureAudit] failed error=" + error);
            }
        }
        disposeWallAtlases();
        TerrainRenderer.resetBoundProgram();
        System.out.println("[TerrainAtlas] reset modelPools reason=" + (reason == null ? "unknown" : reason));
    }

    private static void disposeFloorAtlases() {
        for (TerrainAtlas atlas : floorAtlases) atlas.dispose();
        disposeWallAtlases();
    }

    private static void disposeWallAtlases() {
        getWallFirstAtlas().dispose();
        getWallSecondAtlas().dispose();
    }

    public static void refreshAtlases() {
        for (TerrainAtlas atlas : floorAtlases) atlas.processUploads();
        getWallFirstAtlas().processUploads();
        getWallSecondAtlas().processUploads();
    }

    /**
     * The generation is read before the pending resets are applied and then passed to the pool,
     * which updates the chunk cache, flushes mesh-cache resets and installs finished jobs.
     */
    public static void updateModelLoads() {
        int generation = XyrenWorldRenderer.getSceneGeneration();
        applyPendingResets();
        modelLoaderPool.update(generation);
    }

    public static void pollModelLoads() {
        modelLoaderPool.poll();
    }

    public static void pollModelLoadsLate() {
        modelLoaderPool.pollLate();
    }

    /**
     * Always false on non-mobile devices; floor loads are not counted.
     */
    static boolean hasPendingBackgroundLoads() {
        return RenderSettings.isMobilePlatform() && (modelLoaderPool.countNonFloorLoads() > 0
                || StaticAreaMesh.getPendingCount() > 0 || CachedModelMesh.getPendingCount() > 0);
    }

    /**
     * Made once and counted under SLOT_FLOOR_ARRAY. If the upload fails, null is returned and the
     * next call tries again.
     */
    public static Texture getWhiteTexture(){
        synchronized(textureLock){
            if (whiteTexture == null){
                Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
                pixmap.setColor(1f, 1f, 1f, 1f);
                pixmap.fill();
                whiteTexture = uploadPixmap(pixmap, SLOT_FLOOR_ARRAY);
                if (whiteTexture != null){
                    whiteTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                }
                pixmap.dispose();
            }
            return whiteTexture;
        }
    }

    /**
     * Order per call: apply a pending eviction, record the access (which may evict the least
     * recently used sprite), return a cached texture, otherwise check the size, build the pixmap,
     * upload and cache it. Invalid sprites are not cached, so they are checked again on each call
     * but logged once.
     */
    public static Texture getSpriteTexture(DeferredSprite bitmap){
        if (bitmap == null || bitmap.pixels == null) return null;
        synchronized (textureLock){
            applyPendingEviction(bitmap);
            recordSpriteAccess(bitmap);
            Texture cached = spriteTextures.get(bitmap);
            if (cached != null) return cached;

            // For example, a 10x10 bitmap with 100 pixels passes and needs 400 bytes; with 99
            // pixels it falls back to the original size, or fails with 0x0.
            AtlasSize size = resolveAtlasSize(bitmap);
            int pixelCount = bitmap.pixels.length;
            long expectedPixels = (long)size.width * size.height;
            long byteCount = expectedPixels * 4L;
            // The long products catch sizes whose int product would wrap; above Integer.MAX_VALUE
            // bytes a pixmap is not attempted.
            if (size.width <= 0 || size.height <= 0 || expectedPixels <= 0 || expectedPixels != pixelCount
                    || byteCount > Integer.MAX_VALUE){
                logInvalidSprite(bitmap, size.width, size.height, expectedPixels, byteCount, null);
                return null;
            }

            Pixmap pixmap = null;
            try{
                pixmap = new Pixmap(size.width, size.height, Pixmap.Format.RGBA8888);
                pixmap.setBlending(Pixmap.Blending.None);
                IntBuffer pixels = pixmap.getPixels().asIntBuffer();
                for (int i = 0; i < pixelCount; i++){
                    pixels.put(toAbgrPixel(bitmap.pixels[i], bitmap.opaque));
                }
                // The bitmap decides whether mipmaps are generated, and with them which filters
                // apply below.
                boolean mipmaps = bitmap.wantsMipmaps();
                Texture texture = uploadPixmap(pixmap, SLOT_TEXTURE2, mipmaps);
                // A failed upload caches nothing, so a later call tries again.
                if (texture == null) return null;
                // Mipmapped sprites are sampled bilinearly; the rest keep point sampling.
                texture.setFilter(mipmaps ? Texture.TextureFilter.MipMapLinearLinear
                        : Texture.TextureFilter.Nearest,
                        mipmaps ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest);
                spriteTextures.put(bitmap, texture);
                return texture;
            } catch (RuntimeException error){
                // Errors while building are logged once per bitmap; the finally block frees the
                // pixmap on every path, because the texture data does not own it.
                logInvalidSprite(bitmap, size.width, size.height, expectedPixels, byteCount, error);
                return null;
            } finally{
                if (pixmap != null) pixmap.dispose();
            }
        }
    }

    /**
     * Builds a copy with radius pixels of transparent margin on every side and a one-pixel outline
     * around the opaque pixels; radius widens only the margin, not the outline.
     */
    public static Texture getOutlineTexture(DeferredSprite bitmap, int rgb, int radius) {
        if (bitmap == null || bitmap.pixels == null || radius < 0) return null;
        synchronized (textureLock) {
            applyPendingEviction(bitmap);
            recordSpriteAccess(bitmap);
            int w = bitmap.width, h = bitmap.height;
            if (w <= 0 || h <= 0 || (long) w * h != bitmap.pixels.length) return null;
            // Colour in the high 32 bits, radius in the low 32; colour 0xFF0000 with radius 2
            // gives the key 0x00FF000000000002.
            rgb &= 0xFFFFFF;
            // The same 0xRRGGBBAA layout toAbgrPixel produces, fully opaque; 0xFF0000 becomes
            // 0xFF0000FF.
            int outlineAbgr = (rgb << 8) | 0xFF;
            long key = ((long) rgb << 32) | (radius & 0xffffffffL);
            Map<Long, Texture> outlines = spriteOutlineTextures.get(bitmap);
            if (outlines == null) { outlines = new HashMap<>(4); spriteOutlineTextures.put(bitmap, outlines); }
            else {
                Texture cached = outlines.get(key);
                if (cached != null) return cached;
            }
            // Example: a 4x3 sprite with radius 2 gets an 8x7 canvas, with the sprite starting at
            // (2, 2).
            int ow = w + radius * 2, oh = h + radius * 2;
            int[] abgr = new int[ow * oh];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int c = toAbgrPixel(bitmap.pixels[x + y * w], bitmap.opaque);
                    if (c != 0) abgr[(x + radius) + (y + radius) * ow] = c;
                }
            // Neighbours are read from this copy, so outline pixels written in this pass never
            // grow the outline further.
            int[] src = abgr.clone();
            for (int y = 1; y < oh - 1; y++)
                for (int x = 1; x < ow - 1; x++) {
                    // Only transparent pixels with an opaque up, down, left or right neighbour
                    // become outline. A neighbour already in the outline colour does not count, so
                    // sprite pixels of that colour get no ring.
                    if (src[x + y * ow] != 0) continue;
                    boolean border = false;
                    int n;
                    if ((n = src[(x - 1) + y * ow]) != 0 && n != outlineAbgr) border = true;
                    else if ((n = src[(x + 1) + y * ow]) != 0 && n != outlineAbgr) border = true;
                    else if ((n = src[x + (y - 1) * ow]) != 0 && n != outlineAbgr) border = true;
                    else if ((n = src[x + (y + 1) * ow]) != 0 && n != outlineAbgr) border = true;
                    if (border) abgr[x + y * ow] = outlineAbgr;
                }
            Pixmap pixmap = new Pixmap(ow, oh, Pixmap.Format.RGBA8888);
            pixmap.setBlending(Pixmap.Blending.None);
            IntBuffer pixels = pixmap.getPixels().asIntBuffer();
            for (int p : abgr) pixels.put(p);
            Texture texture = uploadPixmap(pixmap, SLOT_TEXTURE2);
            // On failure nothing is cached, but the bitmap keeps its outline map, possibly empty.
            if (texture == null) { pixmap.dispose(); return null; }
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            pixmap.dispose();
            outlines.put(key, texture);
            return texture;
        }
    }

    /**
     * Makes no GL call; the texture is evicted on the bitmap's next access under textureLock.
     */
    public static void markInvalidSprite(DeferredSprite bitmap){
        if (bitmap == null) return;
        synchronized (textureLock){
            pendingEvictions.put(bitmap, Boolean.TRUE);
        }
    }

    /**
     * Applies a pending eviction only; unlike the getters it does not record an access in the LRU
     * order.
     */
    public static void touchSprite(DeferredSprite bitmap){
        if (bitmap == null) return;
        synchronized (textureLock){
            applyPendingEviction(bitmap);
        }
    }

    /**
     * Evicts at once and drops any pending mark, so the mark cannot evict a texture made later.
     */
    public static void releaseSprite(DeferredSprite bitmap){
        if (bitmap == null) return;
        synchronized (textureLock){
            pendingEvictions.remove(bitmap);
            evictSprite(bitmap);
        }
    }

    /**
     * The release runs when the queue is replayed, in the pass that matches commandAfterModels at
     * the time of queueing. Being state-only, it gets no clip.
     */
    public static void queueSpriteRelease(DeferredSprite bitmap){
        if (bitmap == null) return;
        enqueueCommand(new RenderCommand(){
            @Override
            public void render(InterfacePrimitiveRenderer primitives, int viewportHeight){
                releaseSprite(bitmap);
            }

            @Override
            public boolean isStateOnly(){
                return true;
            }
        });
    }

    /**
     * Glyph bytes are read as glyphWidth × glyphHeight values, row by row. Codes outside 0..255,
     * missing glyphs and non-positive sizes give null and cache nothing.
     */
    public static Texture getModelTexture(Font2 font, int characterCode){
        if (font == null || characterCode < 0 || characterCode >= 256) return null;
        synchronized (textureLock){
            Texture[] textures = modelTextureArrays.get(font);
            if (textures == null){
                textures = new Texture[256];
                modelTextureArrays.put(font, textures);
            }
            if (textures[characterCode] != null) return textures[characterCode];
            byte[] glyphs = font.glyphs[characterCode];
            if (glyphs == null) return null;
            int glyphWidth = font.glyphWidths[characterCode];
            int glyphHeight = font.glyphHeights[characterCode];
            if (glyphWidth <= 0 || glyphHeight <= 0) return null;

            // The first 1x1 glyph with a set pixel builds whiteModelTexture; every later such
            // glyph in any font reuses it.
            boolean blank = glyphWidth == 1 && glyphHeight == 1 && glyphs[0] != 0;
            if (blank && whiteModelTexture != null){
                textures[characterCode] = whiteModelTexture;
                return whiteModelTexture;
            }

            // The mode is read when each glyph is built, so cached glyphs keep their mode until
            // disposeTextureCaches.
            boolean useDistanceField = InterfacePrimitiveRenderer.usesDistanceFieldGlyphs();
            Pixmap pixmap = useDistanceField ? buildDistancePixmap(glyphs, glyphWidth, glyphHeight)
                    : buildBinaryPixmap(glyphs, glyphWidth, glyphHeight);
            Texture texture = uploadPixmap(pixmap, SLOT_TEXTURE1);
            if (texture == null){
                pixmap.dispose();
                return null;
            }
            texture.setFilter(useDistanceField ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest,
                    useDistanceField ? Texture.TextureFilter.Linear : Texture.TextureFilter.Nearest);
            pixmap.dispose();

            if (blank) whiteModelTexture = texture;
            textures[characterCode] = texture;
            return texture;
        }
    }

    public static Texture getEmojiAtlas(int atlasIndex){
        synchronized (textureLock){
            // A cached null counts as present, so a failed atlas is never loaded again until the
            // caches are disposed.
            if (emojiAtlases.containsKey(atlasIndex)) return emojiAtlases.get(atlasIndex);
            Texture texture = null;
            String resource = "/assets/emoji/atlas-" + atlasIndex + ".png";
            try (InputStream input = TextureAssetManager.class.getResourceAsStream(resource)) {
                if (input == null) throw new IOException("Missing " + resource);
                byte[] bytes = StreamUtils.copyStreamToByteArray(input);
                Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
                try {
                    texture = uploadPixmap(pixmap, SLOT_TEXTURE1);
                    if (texture != null)
                          texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
                } finally {
                    pixmap.dispose();
                }
            } catch (IOException | RuntimeException error) {
                disposeTexture(texture);
                texture = null;
                if (Gdx.app != null)
                      Gdx.app.error("TextureAssetManager", "Cannot load the chat emoji atlas", error);
            }
            emojiAtlases.put(atlasIndex, texture);
            return texture;
        }
    }

    /**
     * Does not touch the baked rows, blank textures or the grand-exchange texture; those have
     * their own release methods.
     */
    public static void disposeTextureCaches(){
        synchronized (textureLock){
            disposeTexture(whiteTexture);
            whiteTexture = null;
            disposeSpriteTextures();
            for (Texture[] textures : modelTextureArrays.values()){
                for (Texture texture : textures){
                    if (texture != whiteModelTexture) disposeTexture(texture);
                }
            }
            modelTextureArrays.clear();
            disposeTexture(whiteModelTexture);
            whiteModelTexture = null;
            for (Texture texture : emojiAtlases.values()) disposeTexture(texture);
            emojiAtlases.clear();
        }
    }

    public static void disposeSpriteCaches(){
        synchronized (textureLock){
            disposeSpriteTextures();
        }
    }

    /**
     * The published lists are replaced rather than cleared, because the render thread may still be
     * reading the old ones without a lock.
     */
    public static void resetCommandQueues(){
        synchronized (commandLock){
            pendingCommands.clear();
            publishedCommands = new ArrayList<>(256);
            pendingModelCommands.clear();
            publishedModelCommands = new ArrayList<>(8);
            commandOffset = 0;
            commandAfterModels = false;
        }
    }

    /**
     * Creates the baked texture rows once; the 512 and 8192 wide rows only when the maximum
     * texture size is at least 8192.
     */
    public static void createBakedRows(int maxTextureSize, int textureLayers){
        synchronized (bakedLock){
            if (!bakedRows.isEmpty()) return;
            // Example: maxTextureSize 4096 and textureLayers 2 give three rows, (1024, 4096),
            // (2048, 2048) and (4096, 2048).
            if (maxTextureSize >= 8192){
                bakedRows.add(new TexturePboCache(512, 4096 * textureLayers));
            }
            bakedRows.add(new TexturePboCache(1024, 2048 * textureLayers));
            bakedRows.add(new TexturePboCache(2048, 1024 * textureLayers));
            bakedRows.add(new TexturePboCache(4096, 1024 * textureLayers));
            if (maxTextureSize >= 8192){
                bakedRows.add(new TexturePboCache(8192, 512 * textureLayers));
            }
        }
    }

    /**
     * Returns null when no row accepts the width or the rows were never created.
     */
    public static TexturePboCache findBakedRow(int textureWidth){
        synchronized (bakedLock){
            for (TexturePboCache row : bakedRows){
                if (row.fitsWidth(textureWidth)) return row;
            }
            return null;
        }
    }

    public static int getBakedRowCount(){
        synchronized (bakedLock){
            return bakedRows.size();
        }
    }

    /**
     * Each row is written as width:used/height; with no rows the result is "bakedTextureBytes=0
     * bakedRowsByWidth=none".
     */
    public static String describeBakedRows(){
        synchronized (bakedLock){
            long bytes = 0L;
            StringBuilder rows = new StringBuilder();
            for (TexturePboCache row : bakedRows){
                bytes += row.getEstimatedBytes();
                if (rows.length() != 0) rows.append(',');
                rows.append(row.width).append(':').append(row.usedSlotCount())
                        .append('/').append(row.height);
            }
            return "bakedTextureBytes=" + bytes
                    + " bakedRowsByWidth=" + (rows.length() == 0 ? "none" : rows.toString());
        }
    }

    /**
     * Rows are reset in place, so the list and its order stay as they are.
     */
    public static void refreshBakedRows(){
        synchronized (bakedLock){
            for (TexturePboCache row : bakedRows) row.reset();
        }
    }

    public static int getBakedRowTotal(){
        synchronized (bakedLock){
            int total = 0;
            for (TexturePboCache row : bakedRows) total += row.usedSlotCount();
            return total;
        }
    }

    public static void disposeBakedRows(){
        synchronized (bakedLock){
            for (TexturePboCache row : bakedRows) row.dispose();
            bakedRows.clear();
        }
    }

    /**
     * The flag is raised first, so the loader refuses new reservations during teardown; queues go
     * before textures, and model and static-area resets are flushed now instead of on the next
     * update.
     */
    public static void fullShutdown(){
        forceFullEviction = true;
        forceFullEvictionReason = "full-shutdown";
        XyrenWorldRenderer.resetSnapshot();
        clearSceneQueues();
        resetCommandQueues();
        disposeTextureCaches();
        releaseBlankTextures();
        disposeGrandExchange();
        disposeBakedRows();
        XyrenWorldRenderer.disposeAndReset();
        XyrenWorldRenderer.resetMeshPools();
        disposeFloorAtlases();
        GlArrayHandles.clearBound();
        SunBackgroundSampler.dispose();
        SquallAtmosphere.dispose();
        LightManager.getInstance().releaseTexture();
        terrainRenderer.clearAll("full-shutdown");
        modelLoaderPool.requestReset("full-shutdown");
        modelLoaderPool.flushResets();
        StaticAreaMesh.tick();
        ShadowMap.disable();
        TerrainRenderer.disposeShaders();
        // All reset flags and reasons are cleared last, so the next session starts with nothing
        // pending.
        floorResetPending = false;
        floorResetReason = null;
        modelResetPending = false;
        modelResetReason = null;
        forceFullEviction = false;
        forceFullEvictionReason = null;
        TerrainRenderer.resetBoundProgram();
    }

    /**
     * Prefers the current size, then the original size, when width × height matches the pixel
     * count; otherwise 0x0, which getSpriteTexture rejects. Example: 16x8 with 32 pixels and an
     * original of 8x4 gives 8x4.
     */
    private static AtlasSize resolveAtlasSize(DeferredSprite bitmap){
        int width = bitmap.width;
        int height = bitmap.height;
        int originalWidth = bitmap.originalWidth;
        int originalHeight = bitmap.originalHeight;
        int pixelCount = bitmap.pixels.length;

        if (width > 0 && height > 0 && (long)width * height == pixelCount){
            return new AtlasSize(width, height);
        }
        if (originalWidth > 0 && originalHeight > 0 && (long)originalWidth * originalHeight == pixelCount){
            return new AtlasSize(originalWidth, originalHeight);
        }
        return new AtlasSize(0, 0);
    }

    // True iff the sprite drawn at (originX, originY) has a visible pixel at screen (screenX, screenY),
    // using the same pixel layout, offsets and transparency rules as getSpriteTexture.
    public static boolean isOpaqueAt(DeferredSprite bitmap, int originX, int originY, int screenX, int screenY){
        // Example: origin (100, 50), offset (2, 3) and screen point (105, 60) give local (3, 7).
        // Only the current width and height are checked, not the original-size fallback.
        if (bitmap == null) return false;
        int[] pixels = bitmap.pixels;
        int width = bitmap.width;
        int height = bitmap.height;
        int localX = screenX - originX - bitmap.offsetX;
        int localY = screenY - originY - bitmap.offsetY;
        if (pixels == null || localX < 0 || localX >= width || localY < 0 || localY >= height){
            return false;
        }
        // A sprite whose dimensions do not match its pixel array is never hit.
        if ((long)width * height != pixels.length) return false;
        return toAbgrPixel(pixels[localY * width + localX], bitmap.opaque) != 0;
    }

    // Converts an ARGB pixel to RGBA. Magenta is always transparent, white only when
    // keepKeyColour is false; a coloured pixel with zero alpha is treated as opaque.
    private static int toAbgrPixel(int argb, boolean keepKeyColour){
        // Example: 0x80FF0000 gives 0xFF000080, and 0x00123456 becomes opaque 0x123456FF.
        int alpha = argb >>> 24;
        int rgb = argb & 0xFFFFFF;
        // && binds tighter than ||, so the magenta test applies whatever keepKeyColour is.
        if (!keepKeyColour && rgb == 0xFFFFFF || rgb == 0x00FF00FF) return 0;
        if (alpha == 0){
            return rgb == 0 ? 0 : ((rgb << 8) | 0xFF);
        }
        return (rgb << 8) | alpha;
    }

    private static void logInvalidSprite(DeferredSprite bitmap, int sourceWidth, int sourceHeight,
                                         long pixelCount, long byteCount, Throwable error){
        // put returns the earlier value, so a bitmap already in the map is not logged again.
        if (invalidSprites.put(bitmap, Boolean.TRUE) != null) return;
        System.err.println("[TextureAssetManager] skip invalid interface sprite texture"
                           + " uid=" + bitmap.cacheKey
                           + " deferredName=" + bitmap.deferredName
                           + " source=" + sourceWidth + "x" + sourceHeight
                           + " dest=" + bitmap.width + "x" + bitmap.height
                           + " original=" + bitmap.originalWidth + "x" + bitmap.originalHeight
                           + " pixels=" + bitmap.pixels.length
                           + " pixelCount=" + pixelCount
                           + " byteCount=" + byteCount);
        if (error != null) error.printStackTrace();
    }

    private static void applyPendingEviction(DeferredSprite bitmap){
        if (pendingEvictions.remove(bitmap) != null) evictSprite(bitmap);
    }

    /**
     * Also clears invalidSprites, so a bitmap that was logged before is reported again if it is
     * still invalid.
     */
    private static void disposeSpriteTextures(){
        spriteAccessOrder.clear();
        for (Texture texture : spriteTextures.values()) disposeTexture(texture);
        spriteTextures.clear();
        invalidSprites.clear();
        pendingEvictions.clear();
        for (Map<Long, Texture> outlines : spriteOutlineTextures.values()) {
            for (Texture texture : outlines.values()) disposeTexture(texture);
            outlines.clear();
        }
        spriteOutlineTextures.clear();
    }

    /**
     * Removes the main texture, every outline and the invalid mark, so the next access rebuilds
     * and rechecks the sprite.
     */
    private static void evictSprite(DeferredSprite bitmap){
        spriteAccessOrder.remove(bitmap);
        disposeTexture(spriteTextures.remove(bitmap));
        Map<Long, Texture> outlines = spriteOutlineTextures.remove(bitmap);
        if (outlines != null) {
            for (Texture texture : outlines.values()) disposeTexture(texture);
        }
        invalidSprites.remove(bitmap);
    }

    // Keeps at most 512 keyed sprites; the least recently used one is evicted.
    private static void recordSpriteAccess(DeferredSprite bitmap){
        // Bitmaps with cacheKey 0 never enter the LRU order, so they are never evicted by it.
        if (bitmap.cacheKey == 0L) return;
        spriteAccessOrder.put(bitmap, Boolean.TRUE);
        if (spriteAccessOrder.size() <= 512) return;
        // After the insert that makes 513 entries, the head is the least recently used bitmap; the
        // one just accessed is at the tail, so it is never the one evicted.
        Iterator<DeferredSprite> evictions = spriteAccessOrder.keySet().iterator();
        DeferredSprite eviction = evictions.next();
        pendingEvictions.remove(eviction);
        evictSprite(eviction);
    }

    // White-on-transparent glyph pixmap so the vertex colour drives the displayed colour.
    private static Pixmap buildBinaryPixmap(byte[] cleaned, int width, int height){
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        for (int y = 0; y < height; y++){
            for (int x = 0; x < width; x++){
                // Any non-zero byte is treated as inside the glyph.
                if (cleaned[x + y * width] != 0){
                    pixmap.drawPixel(x, y, 0xFFFFFFFF);
                }
            }
        }
        return pixmap;
    }

    // Signed distance glyph: red, green and blue hold the distance to the nearest edge in the
    // horizontal, vertical and diagonal directions.
    private static Pixmap buildDistancePixmap(byte[] cleaned, int width, int height){
        Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
        pixmap.setBlending(Pixmap.Blending.None);
        // The spread is an eighth of the shorter side, at least 0.001; a 16x16 glyph gets 2.0.
        final float spread = Math.max(0.001f, Math.min(width, height) * 0.125f);
        // Half-width of the search window; 16x16 gives 1, a 3x3 window, and a shorter side of 8 or
        // less gives 0.
        final int radius = (int)Math.ceil(spread) - 1;
        for (int y = 0; y < height; y++){
            int minY = Math.max(0, y - radius);
            int maxY = Math.min(height - 1, y + radius);
            for (int x = 0; x < width; x++){
                boolean outside = cleaned[x + y * width] == 0;
                // With no window, pixels are plain opaque black (outside) or white (inside).
                if (radius == 0){
                    pixmap.drawPixel(x, y, outside ? 0xFF : 0xFFFFFFFF);
                    continue;
                }
                float horizontal = spread;
                float vertical = spread;
                float diagonal = spread;
                int minX = Math.max(0, x - radius);
                int maxX = Math.min(width - 1, x + radius);
                for (int sampleY = minY; sampleY <= maxY; sampleY++){
                    for (int sampleX = minX; sampleX <= maxX; sampleX++){
                        boolean sampleOutside = cleaned[sampleX + sampleY * width] == 0;
                        if (sampleOutside == outside) continue;
                        float deltaX = x - sampleX;
                        float deltaY = y - sampleY;
                        float distance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                        float absX = Math.abs(deltaX);
                        float absY = Math.abs(deltaY);
                        // The 1.5 ratio sorts neighbours by direction: an offset of (2, 1) is
                        // horizontal, (0, 1) vertical and (1, 1) diagonal.
                        if (absX > absY * 1.5f){
                            horizontal = Math.min(horizontal, distance);
                        } else if (absY > absX * 1.5f){
                            vertical = Math.min(vertical, distance);
                        } else{
                            diagonal = Math.min(diagonal, distance);
                        }
                    }
                }
                // Outside pixels get negative distances, so they encode below the 0.5 midpoint.
                if (outside){
                    horizontal = -horizontal;
                    vertical = -vertical;
                    diagonal = -diagonal;
                }
                // Maps -spread..spread to 0..255. An inside pixel 1 from the edge with spread 2
                // gives 0.75, so 191; the matching outside pixel gives 64; with no edge found, 255
                // or 0.
                int red = clampToByte(0.5f + 0.5f * horizontal / spread);
                int green = clampToByte(0.5f + 0.5f * vertical / spread);
                int blue = clampToByte(0.5f + 0.5f * diagonal / spread);
                pixmap.drawPixel(x, y, (red << 24) | (green << 16) | (blue << 8) | 0xFF);
            }
        }
        return pixmap;
    }

    private static int clampToByte(float value){
        // Clamps to 0..1 before scaling, so the result is always a byte value.
        return Math.max(0, Math.min(255, Math.round(Math.max(0f, Math.min(1f, value)) * 255f)));
    }

    private static void disposeTexture(Texture texture){
        if (texture != null) texture.dispose();
    }

    static long getSceneVersion() { return sceneVersion; }

    static void bumpSceneVersion() { sceneVersion++; }

    /**
     * Copies the list, so the caller may reuse its own list after the call.
     */
    static void setModelQueue(List<TerrainTile> queue){
        modelQueue.clear();
        if (queue == null || queue.isEmpty()) return;
        modelQueue.addAll(queue);
    }

    static void setFloorAndWallQueues(List<TerrainTile> floor, List<TerrainTile> wall){
        floorQueue.clear();
        if (floor != null && !floor.isEmpty()) floorQueue.addAll(floor);
        wallQueue.clear();
        if (wall != null && !wall.isEmpty()) wallQueue.addAll(wall);
    }

    /**
     * A null array, a short array or a null entry leaves that pool's queue empty; entries after
     * the fourth are ignored.
     */
    static void setPerPoolQueues(ArrayList<TerrainTile>[] perPool){
        for (int i = 0; i < perPoolQueues.length; i++) {
            perPoolQueues[i].clear();
            if (perPool != null && i < perPool.length && perPool[i] != null && !perPool[i].isEmpty()) {
                perPoolQueues[i].addAll(perPool[i]);
            }
        }
    }

    /**
     * Unlike clearSceneQueuesWithVersion, this also empties sceneIndices and leaves
     * StaticAreaMesh's retire cutoff alone.
     */
    static void clearSceneQueues(){
        synchronized (renderLock){
            clearAllQueues();
            sceneIndices = new int[0];
        }
        sceneCounts = new int[4];
    }

    /**
     * Clears the scene queues and hands the current scene version to StaticAreaMesh as the
     * cutoff for retiring its cached meshes.
     */
    public static void clearSceneQueuesWithVersion(){
        // The version is read under the same lock as the clearing, so the cutoff matches the scene
        // that was just cleared.
        long retireCutoff;
        synchronized (renderLock){
            clearAllQueues();
            retireCutoff = sceneVersion;
        }
        sceneCounts = new int[4];
        StaticAreaMesh.onAtlasChanged(retireCutoff);
    }

    private static void clearAllQueues(){
        floorQueue.clear();
        wallQueue.clear();
        staticQueue.clear();
        waterQueue.clear();
        overlayQueue.clear();
        decalQueue.clear();
        modelQueue.clear();
        pendingSceneQueue.clear();
        for (ArrayList<TerrainTile> pool : perPoolQueues){
            if (pool != null) pool.clear();
        }
    }

    /**
     * Unlike the other queue setters, this one takes renderLock itself.
     */
    static void setOverlayQueue(List<WaterSurface> overlays){
        synchronized (renderLock){
            overlayQueue.clear();
            if (overlays == null || overlays.isEmpty()) return;
            overlayQueue.addAll(overlays);
        }
    }

    static void setPendingSceneQueue(List<TerrainTile> queue){
        pendingSceneQueue.clear();
        if (queue == null || queue.isEmpty()) return;
        pendingSceneQueue.addAll(queue);
    }

    // --- Render Command Queue ---

    public static void enqueueCommand(RenderCommand command){
        // The clip is taken from Painter at queue time as left, top, width, height; a clip from
        // (10, 20) to (110, 70) becomes (10, 20, 100, 50).
        if (command == null) return;
        if (!command.isStateOnly() && !Draw.isClipDisabled()) {
            command.setClip(Draw.clipLeft, Draw.clipTop,
                Draw.clipRight - Draw.clipLeft, Draw.clipBottom - Draw.clipTop);
        }
        synchronized (commandLock){
            // Offscreen commands reserve 4096 depth units, all others 1. Example: rect, offscreen,
            // rect get tiles 0, 1 and 4097, leaving commandOffset at 4098.
            int weight = command.needsOffscreen() ? 4096 : 1;
            command.setTile(commandOffset, weight, commandAfterModels);
            commandOffset += weight;
            pendingCommands.add(command);
        }
        // Recorded outside the lock, so tracing does not lengthen the time producers hold
        // commandLock.
        if (command.getTraceId() != 0L && ChatTrace.enabled()) {
            ChatTrace.emit(command.getTraceId(), "render.command.queue",
                 "owner=" + command.describeOwner() + ' ' + command.describeClip()
                 + " afterModels=" + command.isAfterModels(),
                 "client5.interface-letter-queue:jadx/e0/r.java:135-153");
        }
    }

    public static void enqueueRect(int x, int y, int width, int height, int color){
        enqueueCommand(new RenderCommand.RectCommand(x, y, width, height, color));
    }

    /**
     * Returns the old mode so callers can restore it; publishCommands sets it back to false for
     * every frame.
     */
    public static boolean exchangeCommandAfterModels(boolean afterModels){
        synchronized (commandLock){
            boolean previous = commandAfterModels;
            commandAfterModels = afterModels;
            return previous;
        }
    }

    /**
     * Depth can be worked out only here, once commandOffset holds the frame's total; after the
     * lists are swapped the offset and mode restart for the next frame.
     */
    public static void publishCommands(){
        boolean trace = ChatTrace.enabled();
        long begin = trace ? ChatTrace.currentCorrelationId() : 0L;
        int publishedCommandCount = 0;
        int tracedCommandCount = 0;
        synchronized (commandLock){
            // Depth is encoded once every command has been recorded and commandOffset is final.
            for (RenderCommand command : pendingCommands) {
                // Each command turns its tile into a depth value scaled by the frame's total.
                command.updateAlpha(commandOffset);
            }
            for (TerrainModelRenderer.DrawRequest request : pendingModelCommands) {
                // A request's near and far depths lie 0.25 units inside the 4096-unit range it
                // reserved, so they never meet the neighbouring tiles.
                request.depthNear = RenderCommand.computeAlpha(
                      request.pendingCount + 4096 - 0.25f, commandOffset, request.pendingFlag);
                request.depthFar = RenderCommand.computeAlpha(
                      request.pendingCount + 0.25f, commandOffset, request.pendingFlag);
            }
            // The new pending list starts at least as large as this frame's list, or 64, to avoid
            // regrowing.
            publishedCommands = pendingCommands;
            pendingCommands = new ArrayList<>(Math.max(64, publishedCommands.size()));
            // Takes commandLock again, which works because Java monitors are reentrant.
            swapModelCommandLists();
            commandOffset = 0;
            commandAfterModels = false;
            if (trace) {
                publishedCommandCount = publishedCommands.size();
                for (int index = 0; index < publishedCommandCount; index++) {
                    if (publishedCommands.get(index).getTraceId() != 0L) tracedCommandCount++;
                }
            }
        }
        if (trace) {
            ChatTrace.emit(begin, "render.frame.publish",
                 "commands=" + publishedCommandCount + " tracedCommands=" + tracedCommandCount
                 + " modelCommands=" + publishedModelCommands.size(),
                 "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
            System.out.flush();
        }
    }

    private static List<RenderCommand> getPublishedCommands(){
        return publishedCommands;
    }

    /**
     * A request is routed to the after-models depth only when it asks for that and the queue is in
     * that mode at the moment.
     */
    static void registerDrawRequest(TerrainModelRenderer.DrawRequest request, boolean afterModels){
        if (request == null) return;
        synchronized (commandLock){
            // The request's tile starts at the current offset; 4096 units are then reserved for
            // it.
            request.pendingCount = commandOffset;
            request.pendingFlag = afterModels && commandAfterModels;
            // Reserve a depth range for the model draw.
            commandOffset += 4096;
            pendingModelCommands.add(request);
        }
    }

    private static void swapModelCommandLists(){
        synchronized (commandLock){
            publishedModelCommands = pendingModelCommands;
            pendingModelCommands = new ArrayList<>(Math.max(8, publishedModelCommands.size()));
        }
    }

    static ArrayList<TerrainModelRenderer.DrawRequest> getPublishedModelCommands(){
        return publishedModelCommands;
    }

    /**
     * Called once per pass. Each command draws only in the pass matching its after-models flag,
     * and the published list is read without a lock because it is no longer changed once
     * published.
     */
    public static void renderCommands(InterfacePrimitiveRenderer r, int viewH, boolean afterModels){
        if (r == null) return;
        List<RenderCommand> commands = getPublishedCommands();
        int count = commands.size();
        boolean foundOffscreen = false;
        // The scan for offscreen commands runs only in the first pass with tracing on; otherwise
        // nothing is dumped.
        if (!afterModels && loginQueueTrace) {
            for (int i = 0; i < count; i++) {
                if (commands.get(i).needsOffscreen()) { foundOffscreen = true; break; }
            }
        }
        if (loginQueueTrace && foundOffscreen) {
            loginQueueTraceTick++;
            // Dump the first five times, then every 600th tick.
            if (loginQueueDumpCount < 5 || (loginQueueTraceTick % 600) == 0) {
                loginQueueDumpCount++;
                StringBuilder sb = new StringBuilder(count * 28);
                sb.append("[LOGINQ] dump#").append(loginQueueDumpCount)
                  .append(" tick=").append(loginQueueTraceTick)
                  .append(" n=").append(count).append(" vH=").append(viewH);
                for (int i = 0; i < count; i++) {
                    sb.append("\n[LOGINQ]   ").append(i).append(' ')
                      .append(commands.get(i).describe());
                }
                System.out.println(sb);
            }
        }
        // The after-models pass is wrapped in syncBatching and resetBatching, with the reset in a
        // finally block so a failing command cannot leave batching changed.
        if (afterModels){
            r.syncBatching();
        }
        try{
            for (int i = 0; i < count; i++){
                RenderCommand command = commands.get(i);
                // The same list is walked in both passes, and each command is drawn in exactly one
                // of them.
                if (command.isAfterModels() != afterModels) continue;
                command.renderWithClip(r, viewH);
            }
        } finally{
            if (afterModels){
                r.resetBatching();
            }
        }
        r.clearClip();
    }

    /**
     * Runs background builds in a fixed set of slots. A slot goes FREE, RESERVED (tryReserve),
     * SUBMITTED (submit), RUNNING (worker), then COMPLETED or FAILED, INSTALLING
     * (installCompleted), and back to FREE through reset. slotsByKey holds every slot that is not
     * FREE.
     */
    public static final class ModelLoaderPool {
        /**
         * Measured from the reservation time, or from the last timeout report, not from when the
         * worker started.
         */
        private static final long JOB_TIMEOUT_MS = 15000L;
        /**
         * The two masks split a key into a kind field and an id field; id bits outside ID_MASK are
         * dropped, so ids that differ only there map to the same key.
         */
        private static final long KIND_MASK = -72057594037927936L;
        private static final long ID_MASK = 72057594037927935L;
        private static final long FLOOR_KIND = 5044031582654955520L;
        private static final long STATIC_KIND = 5980780305148018688L;
        private static final long MODEL_KIND = 5548434740920451072L;
        /**
         * Set in a model key when the top byte of the mesh cache key equals 76; MODEL_ID_MASK
         * keeps the remaining id bits.
         */
        private static final long MODEL_L_FLAG = 36028797018963968L;
        private static final long MODEL_ID_MASK = 36028797018963967L;
        private static final long WATER_KIND = 6269010681299730432L;
        /**
         * Example: a desktop with 8 processors, not low power, gets 10 workers and 6 slots; a
         * mobile device with 2 processors gets 2 workers and 2 slots.
         */
        private static final int POOL_SIZE = computePoolSize();
        private final Object lock = new Object();
        private final HashMap<Long, Slot> slotsByKey = new HashMap<>();
        private final Slot[] slots = new Slot[ModelLoaderPool.POOL_SIZE];
        /**
         * Upload budget of 1 MiB and 2 ms. It is used only while the client is active in game
         * state 2 with xyren.profileUploadBudget set, and the counters reset on each update and
         * whenever the scene generation changes.
         */
        private static final long UPLOAD_BYTE_BUDGET = 1048576L;
        private static final long UPLOAD_NANO_BUDGET = 2000000L;
        /**
         * Starts at MIN_VALUE so the first budgeted pass always resets the counters.
         */
        private int budgetGeneration = Integer.MIN_VALUE;
        private int nextSlot;
        private long uploadedBytes;
        private long uploadNanos;

        private ModelLoaderPool() {
            for (int i = 0; i < slots.length; i++) {
                slots[i] = new Slot();
            }
        }

        /**
         * The id is masked before the kind is added, so it cannot change the kind bits.
         */
        long floorKey(long id) {
            return FLOOR_KIND | id & ID_MASK;
        }

        long staticKey(long id) {
            return STATIC_KIND | id & ID_MASK;
        }

        long modelKey(RenderModel mesh) {
            long cacheKey = mesh.getCacheKey();
            return MODEL_KIND | ((cacheKey >>> 56 & 0xffL) == 76L ? MODEL_L_FLAG : 0L)
                    | cacheKey & MODEL_ID_MASK;
        }

        long waterKey(long id) {
            return WATER_KIND | id & ID_MASK;
        }

        /**
         * The key must have been reserved and not yet submitted. The slot's generation is captured
         * so every later step can tell whether the slot was released and reused meanwhile.
         */
        public <T> void submit(long key, Job<T> job) {
            if (job == null) {
                throw new NullPointerException("job");
            }
            Slot slot;
            long generation;
            synchronized (lock) {
                slot = slotsByKey.get(key);
                if (slot == null) {
                    throw new IllegalStateException("Pooled model-loader build submitted without a reserved key: " + key);
                }
                // A second submit for the same key is refused, so one slot never holds two jobs.
                if (slot.state != LoaderState.RESERVED) {
                    throw new IllegalStateException("Pooled model-loader key already submitted: " + key);
                }
                slot.job = job;
                slot.owner = job.getOwner();
                slot.state = LoaderState.SUBMITTED;
                // Captured under the lock with the state change, so the worker and the code after
                // queueing compare against the same generation.
                generation = slot.generation;
            }
            ExecutorService executor = SignLink.workerPool;
            try {
                if (executor == null || executor.isShutdown()) {
                    throw new RejectedExecutionException("XYREN worker pool unavailable for pooled model-loader key: "
                            + key);
                }
                Future<Object> future = executor.submit(() -> {
                    synchronized (lock) {
                        // If the slot was cancelled, timed out and reused, or released before the
                        // worker starts, the build is skipped and the future ends with a
                        // CancellationException.
                        if (slotsByKey.get(key) != slot || slot.generation != generation
                                || slot.state != LoaderState.SUBMITTED) {
                            throw new CancellationException("Pooled model-loader key released before execution: " + key);
                        }
                        slot.state = LoaderState.RUNNING;
                    }
                    try {
                        Object result = job.runBuild();
                        // A result is stored only if the slot is still this job's and still
                        // running; otherwise it is dropped, though the future still returns it.
                        synchronized (lock) {
                            if (slotsByKey.get(key) == slot && slot.generation == generation
                                    && slot.state == LoaderState.RUNNING) {
                                slot.result = result;
                                slot.state = LoaderState.COMPLETED;
                            }
                        }
                        return result;
                    } catch (Exception failure) {
                        // Failures are stored on the slot for installCompleted and also rethrown,
                        // so the future carries them too.
                        synchronized (lock) {
                            if (slotsByKey.get(key) == slot && slot.generation == generation
                                    && slot.state == LoaderState.RUNNING) {
                                slot.error = failure;
                                slot.state = LoaderState.FAILED;
                            }
                        }
                        throw failure;
                    } catch (Error failure) {
                        synchronized (lock) {
                            if (slotsByKey.get(key) == slot && slot.generation == generation
                                    && slot.state == LoaderState.RUNNING) {
                                slot.error = failure;
                                slot.state = LoaderState.FAILED;
                            }
                        }
                        throw failure;
                    }
                });
                // If the slot was released while the job was being queued, the future is cancelled
                // instead of being stored.
                synchronized (lock) {
                    // The slot may have been released while the job was being queued.
                    if (slotsByKey.get(key) == slot && slot.generation == generation) {
                        slot.future = future;
                    } else {
                        future.cancel(true);
                    }
                }
            } catch (RuntimeException error) {
                // Also catches RejectedExecutionException. The slot is freed only if it is still
                // this job's, and the job is then discarded as SUBMISSION_REJECTED before the
                // error is rethrown.
                boolean released = false;
                synchronized (lock) {
                    if (slotsByKey.get(key) == slot && slot.generation == generation) {
                        slotsByKey.remove(key);
                        slot.state = LoaderState.CANCELED;
                        slot.reset();
                        released = true;
                    }
                }
                if (released) {
                    discard(job, DiscardReason.SUBMISSION_REJECTED, error);
                }
                throw error;
            }
        }

        private static boolean isFloorKey(long key) {
            return (key & KIND_MASK) == FLOOR_KIND;
        }

        private static LoaderKind kindOf(long key) {
            long kind = key & KIND_MASK;
            if (kind == FLOOR_KIND) {
                return LoaderKind.FLOOR;
            }
            if (kind == STATIC_KIND) {
                return LoaderKind.STATIC_AREA;
            }
            if (kind == MODEL_KIND) {
                return LoaderKind.MODEL;
            }
            if (kind == WATER_KIND) {
                return LoaderKind.WATER;
            }
            // The texture kind has no named constant; reserveTexture compares against the same
            // value.
            if (kind == 6052837899185946624L) {
                return LoaderKind.TEXTURE;
            }
            return LoaderKind.UNKNOWN;
        }

        /**
         * Low-priority reservations ignore the pending chunk build, need at least two free slots,
         * and are refused when two slots of the kind counted in tryReserve are already active.
         */
        public boolean reserveLowPriority(long key) {
            return tryReserve(key, null, 0L, null, false, true);
        }

        /**
         * Refused when another exclusive slot is active; like low-priority ones, it needs at least
         * two free slots.
         */
        boolean reserveExclusive(long key) {
            return tryReserve(key, null, 0L, null, true, false);
        }

        public boolean reserve(long key) {
            return tryReserve(key, null, 0L, null, false, false);
        }

        /**
         * Only floor-kind keys are accepted; the atlas and generation let tryReserve tell whether
         * this load belongs to the pending chunk build.
         */
        boolean reserveFloor(long key, TerrainAtlas atlas, long atlasGeneration) {
            return isFloorKey(key) && tryReserve(key, atlas, atlasGeneration, null, false, false);
        }

        /**
         * Only texture-kind keys with a request for a non-negative layer are accepted.
         */
        boolean reserveTexture(long key, TerrainAtlas.LayerRequest request, TerrainAtlas atlas, long atlasGeneration) {
            return (key & KIND_MASK) == 6052837899185946624L && request != null && request.layer >= 0
                    && tryReserve(key, atlas, atlasGeneration, request, false, false);
        }

        boolean isReserved(long key) {
            synchronized (lock) {
                return slotsByKey.containsKey(key);
            }
        }

        /**
         * Matches the same atlas object and generation, then checks the key when no layer is given
         * or the layer otherwise.
         */
        private static boolean matchesPendingBuild(TerrainChunkCache.RoofSnapshot pending, long key,
                TerrainAtlas atlas, long atlasGeneration, int layer) {
            return pending != null && atlas == pending.atlas && atlasGeneration == pending.atlasGeneration
                    && (layer == Integer.MIN_VALUE ? pending.containsKey(key) : pending.coversLayer(layer));
        }

        // Keeps the last free slot for the terrain chunk build that is waiting, unless a slot
        // already serves it or this request is part of it.
        private boolean tryReserve(long key, TerrainAtlas atlas, long atlasGeneration,
                TerrainAtlas.LayerRequest request, boolean exclusive, boolean lowPriority) {
            // While a full eviction or renderer reset is pending, every reservation fails.
            if (!TextureAssetManager.isForceFullEvictionPending() && !XyrenWorldRenderer.isResetting()) {
                int layer = request == null ? Integer.MIN_VALUE : request.layer;
                TerrainChunkCache.RoofSnapshot pending = !exclusive && !lowPriority
                        ? TextureAssetManager.terrainRenderer.getRoofSnapshot() : null;
                Long boxedKey = key;
                // Fast path when a chunk build is pending: with 6 slots, 4 active lets the key be
                // claimed at once, 6 refuses it, and 5 falls through to the check below.
                if (pending != null) {
                    synchronized (lock) {
                        if (slotsByKey.containsKey(boxedKey) || slotsByKey.size() >= slots.length) {
                            return false;
                        }
                        if (slotsByKey.size() < slots.length - 1) {
                            return claimFreeSlot(boxedKey, atlas, atlasGeneration, request, layer, exclusive);
                        }
                    }
                }
                // Worked out outside the lock, because these calls go into the chunk cache and the
                // atlas.
                boolean pendingNeedsLoad = pending != null && TextureAssetManager.terrainRenderer.canStartBuild(pending);
                boolean pendingNeedsBuild = pending != null && pending.atlas.canPreloadFor(pending);
                synchronized (lock) {
                    if (slotsByKey.containsKey(boxedKey)) {
                        return false;
                    }
                    // Normal requests always reach the scan; exclusive and low-priority ones only
                    // while at least two slots are free.
                    if (!exclusive && !lowPriority || slotsByKey.size() < slots.length - 1) {
                        int lowPriorityCount = 0;
                        boolean pendingServed = false;
                        for (Slot slot : slots) {
                            if (exclusive && slot.exclusive) {
                                return false;
                            }
                            // Only low-priority requests count these; the compared kind value has
                            // no named constant.
                            if (lowPriority && (slot.key & KIND_MASK) == 5764607523034234880L) {
                                lowPriorityCount++;
                            }
                            // A slot serves the pending build if it is active, not cancelled,
                            // matches the build, and is either a key load or the owner of its own
                            // layer request.
                            if (pending != null && slot.state != LoaderState.FREE && slot.state != LoaderState.FAILED
                                    && !slot.canceled
                                    && (slot.layer == Integer.MIN_VALUE
                                        || slot.layerRequest != null && slot.layerRequest.ownerKey == slot.key)
                                    && matchesPendingBuild(pending, slot.key, slot.atlas, slot.atlasGeneration,
                                        slot.layer)) {
                                pendingServed = true;
                            }
                        }
                        if (lowPriority && lowPriorityCount >= 2) {
                            return false;
                        }
                        // The build is waiting if its atlas still needs building, or it needs a
                        // load whose own key has no slot yet.
                        boolean pendingWaiting = pendingNeedsBuild
                                || pendingNeedsLoad && !slotsByKey.containsKey(pending.pendingKey);
                        // Keeps the last free slot for that waiting build unless another slot
                        // already serves it or this request is part of it.
                        if (pendingWaiting && !pendingServed && slotsByKey.size() >= slots.length - 1
                                && !matchesPendingBuild(pending, key, atlas, atlasGeneration, layer)) {
                            return false;
                        }
                        return claimFreeSlot(boxedKey, atlas, atlasGeneration, request, layer, exclusive);
                    }
                    return false;
                }
            }
            return false;
        }

        /**
         * Takes the first FREE slot in array order; returns false if none is free, even when
         * slotsByKey has room.
         */
        private boolean claimFreeSlot(Long key, TerrainAtlas atlas, long atlasGeneration,
                TerrainAtlas.LayerRequest request, int layer, boolean exclusive) {
            for (int i = 0; i < slots.length; i++) {
                Slot slot = slots[i];
                if (slot.state == LoaderState.FREE) {
                    slot.reserve(key, System.currentTimeMillis());
                    slot.exclusive = exclusive;
                    slot.atlas = atlas;
                    slot.atlasGeneration = atlasGeneration;
                    slot.layer = layer;
                    slot.layerRequest = request;
                    slotsByKey.put(key, slot);
                    return true;
                }
            }
            return false;
        }

        /**
         * An unknown key does nothing. The job, if any, is discarded as CANCELED here, and a
         * future still pending is interrupted.
         */
        public void cancel(long key) {
            Future<?> future;
            Job<?> job;
            synchronized (lock) {
                Slot slot = slotsByKey.get(key);
                if (slot == null) {
                    return;
                }
                // An installing slot belongs to installCompleted; only the flag is set, and the
                // installer then discards it as cancelled.
                if (slot.state == LoaderState.INSTALLING) {
                    slot.canceled = true;
                    return;
                }
                future = slot.future;
                job = slot.job;
                // A running slot only gets the flag and stays reserved until installCompleted
                // collects it; any other state releases the slot at once.
                if (slot.state == LoaderState.RUNNING) {
                    slot.canceled = true;
                } else {
                    slot.state = LoaderState.CANCELED;
                    slotsByKey.remove(key);
                    slot.reset();
                }
            }
            if (future != null && !future.isDone()) {
                future.cancel(true);
            }
            if (job != null) {
                discard(job, DiscardReason.CANCELED, null);
            }
        }

        /**
         * Failures from onDiscard are logged and swallowed, so one bad job cannot stop cleanup of
         * the others.
         */
        private static void discard(Job<?> job, DiscardReason reason, Throwable error) {
            try {
                job.runDiscard(reason, error);
            } catch (Throwable failure) {
                System.err.println("[PooledModelLoader] discard failed type=" + job.getType() + " reason=" + reason + ": "
                        + failure);
            }
        }

        // Puts the completion back for a later frame when this frame's upload budget is spent.
        private boolean deferOverBudget(Completion completion, long bytes) {
            // Deferral needs something already uploaded this period, so the first job always
            // installs. Example: with 600 KiB uploaded, a 500 KiB job exceeds the 434176 bytes
            // left and waits.
            if (bytes != 0L && uploadedBytes != 0L
                    && (bytes > UPLOAD_BYTE_BUDGET - uploadedBytes || uploadNanos >= UPLOAD_NANO_BUDGET)) {
                synchronized (lock) {
                    if (completion.slot.canceled) {
                        return false;
                    }
                    // Putting the slot back to COMPLETED lets the next pass pick it up again; a
                    // cancelled slot is not deferred and is discarded instead.
                    completion.slot.state = LoaderState.COMPLETED;
                    return true;
                }
            }
            return false;
        }

        /**
         * Slots are gathered under the lock and installed or discarded outside it, so jobs can run
         * their install and discard code without holding the pool lock.
         */
        private void installCompleted() {
            long now = System.currentTimeMillis();
            // Read on every pass, so the budget turns on or off at once when the game state or
            // property changes.
            boolean budgeted = Client.isInWorld() && Boolean.getBoolean("xyren.profileUploadBudget");
            int generation = XyrenWorldRenderer.getSceneGeneration();
            if (budgeted && budgetGeneration != generation) {
                budgetGeneration = generation;
                uploadedBytes = 0L;
                uploadNanos = 0L;
            }
            ArrayList<Completion> completed = new ArrayList<>(POOL_SIZE);
            ArrayList<Completion> timedOut = new ArrayList<>(POOL_SIZE);
            synchronized (lock) {
                // When budgeted, scanning starts after the slot installed last, so a full budget
                // does not always favour the lowest slots.
                int start = budgeted ? nextSlot : 0;
                for (int offset = 0; offset < slots.length; offset++) {
                    int index = (start + offset) % slots.length;
                    Slot slot = slots[index];
                    if (slot.state != LoaderState.COMPLETED && slot.state != LoaderState.FAILED) {
                        // A timed-out slot is marked cancelled and its job, result and error are
                        // cleared, but it stays mapped in its state; the new timestamp limits
                        // repeat reports to one per 15 s.
                        if (slot.state != LoaderState.FREE && now - slot.timestamp > JOB_TIMEOUT_MS) {
                            Completion timeout = new Completion(slot, now, index);
                            slot.canceled = true;
                            slot.job = null;
                            slot.result = null;
                            slot.error = null;
                            slot.timestamp = now;
                            timedOut.add(timeout);
                        }
                    } else {
                        // INSTALLING keeps cancel from releasing the slot while its result is
                        // being installed.
                        slot.state = LoaderState.INSTALLING;
                        completed.add(new Completion(slot, now, index));
                    }
                }
            }
            for (int i = 0; i < timedOut.size(); i++) {
                Completion timeout = timedOut.get(i);
                String type = timeout.job == null ? "unknown" : timeout.job.getType();
                System.out.println("[PooledModelLoader]: job timeout 15s: state=" + timeout.kind + ", type=" + type
                        + ", elapsed=" + timeout.elapsedMs + "ms");
                Client client = Client.instance;
                if (client != null) {
                    client.pushMessage("Map loading timeout error. Try restarting game or type ::reloadmap");
                }
                if (timeout.job != null) {
                    discard(timeout.job, DiscardReason.TIMED_OUT, null);
                }
            }
            // Each completion ends as installed, deferred or discarded; discard runs after the
            // lock is released.
            for (int i = 0; i < completed.size(); i++) {
                Completion completion = completed.get(i);
                long bytes = 0L;
                long startNanos = 0L;
                boolean deferred = false;
                boolean installed = false;
                DiscardReason reason = null;
                Throwable error = completion.error;
                try {
                    // A slot whose job was cleared by a timeout ends here as WORKER_FAILED, but no
                    // discard call is made, because there is no job.
                    if (completion.job == null) {
                        reason = DiscardReason.WORKER_FAILED;
                    } else if (completion.error != null) {
                        reason = DiscardReason.WORKER_FAILED;
                    } else if (completion.slot.canceled) {
                        reason = DiscardReason.CANCELED;
                    } else {
                        if (budgeted) {
                            bytes = Math.max(0L, completion.job.runEstimate(completion.result));
                            deferred = deferOverBudget(completion, bytes);
                        }
                        if (!deferred) {
                            startNanos = bytes > 0L ? System.nanoTime() : 0L;
                            installed = completion.job.runInstall(completion.result);
                        }
                    }
                } catch (Throwable failure) {
                    reason = DiscardReason.INSTALL_FAILED;
                    error = failure;
                } finally {
                    // Only budgeted installs with a non-zero estimate are timed and counted;
                    // nextSlot then moves past this slot.
                    if (startNanos != 0L) {
                        uploadedBytes += bytes;
                        uploadNanos += System.nanoTime() - startNanos;
                        nextSlot = (completion.slotIndex + 1) % slots.length;
                    }
                    // Deferred slots stay mapped. Others are released only if the key still maps
                    // to this slot, which ends as INSTALLED or DISCARDED.
                    if (!deferred) {
                        synchronized (lock) {
                            if (slotsByKey.get(completion.key) == completion.slot) {
                                slotsByKey.remove(completion.key);
                                completion.slot.state = installed ? LoaderState.INSTALLED : LoaderState.DISCARDED;
                                completion.slot.reset();
                            }
                        }
                    }
                }
                // Runs after the lock is released, so the job's discard code cannot block other
                // pool calls.
                if (reason != null && completion.job != null) {
                    discard(completion.job, reason, error);
                }
            }
        }

        public int getPoolSize() {
            return POOL_SIZE;
        }

        public int getActiveCount() {
            synchronized (lock) {
                return slotsByKey.size();
            }
        }

        /**
         * Compares owners by identity across active slots; a null owner is never matched.
         */
        boolean hasOwner(Object owner) {
            if (owner == null) {
                return false;
            }
            synchronized (lock) {
                for (Slot slot : slotsByKey.values()) {
                    if (slot.owner == owner) {
                        return true;
                    }
                }
                return false;
            }
        }

        public int getRunningCount() {
            synchronized (lock) {
                int count = 0;
                for (Slot slot : slotsByKey.values()) {
                    if (slot.state == LoaderState.RUNNING) {
                        count++;
                    }
                }
                return count;
            }
        }

        public int getQueuedCount() {
            synchronized (lock) {
                int count = 0;
                for (Slot slot : slotsByKey.values()) {
                    if (slot.state == LoaderState.SUBMITTED) {
                        count++;
                    }
                }
                return count;
            }
        }

        /**
         * Example: two floor loads, one static load and one texture load give "F2/S1/M0/W0/U1".
         */
        public String describeKeys() {
            int floors = 0;
            int statics = 0;
            int models = 0;
            int waters = 0;
            int others = 0;
            synchronized (lock) {
                for (Long key : slotsByKey.keySet()) {
                    if (key == null) {
                        others++;
                        continue;
                    }
                    long kind = key & KIND_MASK;
                    if (kind == FLOOR_KIND) {
                        floors++;
                        continue;
                    }
                    if (kind == STATIC_KIND) {
                        statics++;
                        continue;
                    }
                    if (kind == MODEL_KIND) {
                        models++;
                        continue;
                    }
                    if (kind == WATER_KIND) {
                        waters++;
                        continue;
                    }
                    others++;
                }
            }
            return "F" + floors + "/S" + statics + "/M" + models + "/W" + waters + "/U" + others;
        }

        /**
         * Every active key except floor loads, including texture and unknown kinds.
         */
        int countNonFloorLoads() {
            synchronized (lock) {
                int count = 0;
                for (Long key : slotsByKey.keySet()) {
                    if (key != null && !isFloorKey(key)) {
                        count++;
                    }
                }
                return count;
            }
        }

        /**
         * One slot fewer than the worker count, kept within 2..6.
         */
        private static int computePoolSize() {
            return clamp(computeWorkerCount() - 1, 2, 6);
        }

        /**
         * Mobile: processors minus 2, in 2..4. Desktop: processors plus 2 in 4..12, or processors
         * in 2..4 on low-power devices.
         */
        private static int computeWorkerCount() {
            int processors = Math.max(1, Runtime.getRuntime().availableProcessors());
            if (RenderSettings.isMobilePlatform()) {
                return clamp(processors - 2, 2, 4);
            }
            RenderSettings device = RenderSettings.getInstance();
            boolean lowPower = device != null && device.hasIntelRenderer();
            return clamp(processors + (lowPower ? 0 : 2), lowPower ? 2 : 4, lowPower ? 4 : 12);
        }

        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(max, value));
        }

        public CachedModelMesh buildModel(RenderModel mesh, IntSet set) {
            return CachedModelMesh.getOrBuild(mesh, set);
        }

        public CachedModelMesh buildModel(RenderModel mesh, IntSet set, boolean flag) {
            return CachedModelMesh.getOrBuild(mesh, set, flag);
        }

        public void resetCache() {
            CachedModelMesh.clearAll();
        }

        public void requestReset(String reason) {
            CachedModelMesh.requestRelease(reason);
        }

        public void requestRetainedReset(String reason) {
            CachedModelMesh.setPendingReason(reason);
        }

        public void flushResets() {
            CachedModelMesh.processPending();
        }

        /**
         * Order: chunk cache update, model and static-area reset flushes, then installs, so
         * installs never land in a cache that was about to be reset.
         */
        void update(int generation) {
            uploadedBytes = 0L;
            uploadNanos = 0L;
            TextureAssetManager.terrainRenderer.tryRefreshPlane(Client.scene);
            CachedModelMesh.processPending();
            StaticAreaMesh.tick();
            installCompleted();
        }

        /**
         * poll and pollLate both only install finished jobs; they differ only in when their
         * callers run them.
         */
        void poll() {
            installCompleted();
        }

        void pollLate() {
            installCompleted();
        }

        public int getCacheSize() {
            return CachedModelMesh.getCacheSize();
        }

        public int getResidentCount() {
            return CachedModelMesh.getTrackedCount();
        }

        private enum LoaderKind {
            FLOOR,
            STATIC_AREA,
            MODEL,
            WATER,
            TEXTURE,
            UNKNOWN
        }

        /**
         * Touched only under the pool lock, except canceled, which is volatile so the budget check
         * can read it.
         */
        private static final class Slot {
            long key;
            LoaderKind kind = LoaderKind.UNKNOWN;
            Job<?> job;
            Object owner;
            LoaderState state = LoaderState.FREE;
            Object result;
            Throwable error;
            Future<?> future;
            long timestamp;
            volatile boolean canceled;
            boolean exclusive;
            TerrainAtlas atlas;
            long atlasGeneration;
            int layer = Integer.MIN_VALUE;
            TerrainAtlas.LayerRequest layerRequest;
            /**
             * Never reset, only raised by reserve, so a stale worker callback from an earlier use
             * of the slot fails its generation check.
             */
            long generation;

            /**
             * Raises the generation before anything else, so references taken before this point no
             * longer match.
             */
            void reserve(long key, long timestamp) {
                generation += 1L;
                this.key = key;
                kind = ModelLoaderPool.kindOf(key);
                job = null;
                owner = null;
                state = LoaderState.RESERVED;
                result = null;
                error = null;
                future = null;
                this.timestamp = timestamp;
                canceled = false;
                exclusive = false;
                atlas = null;
                atlasGeneration = 0L;
                layer = Integer.MIN_VALUE;
                layerRequest = null;
            }

            /**
             * Keeps the generation, so an old worker still cannot match a slot that was freed.
             */
            void reset() {
                key = 0L;
                kind = LoaderKind.UNKNOWN;
                job = null;
                owner = null;
                state = LoaderState.FREE;
                result = null;
                error = null;
                future = null;
                timestamp = 0L;
                canceled = false;
                exclusive = false;
                atlas = null;
                atlasGeneration = 0L;
                layer = Integer.MIN_VALUE;
                layerRequest = null;
            }
        }

        /**
         * FREE is the only state in which claimFreeSlot reuses a slot; INSTALLED, DISCARDED and
         * CANCELED are set just before reset returns the slot to FREE.
         */
        private enum LoaderState {
            FREE,
            RESERVED,
            SUBMITTED,
            RUNNING,
            COMPLETED,
            FAILED,
            INSTALLING,
            INSTALLED,
            DISCARDED,
            CANCELED
        }

        /**
         * build runs on a worker thread; estimateUploadBytes and install run on the thread that
         * calls installCompleted. onDiscard is called for any job that is abandoned, and may be
         * called again for the same job.
         */
        public abstract static class Job<T> {
            private final Object owner;
            private final long stamp;
            private final String type;

            protected Job(Object owner, long stamp, String type) {
                this.owner = owner;
                this.stamp = stamp;
                this.type = type == null ? "unknown" : type;
            }

            protected abstract T build() throws Exception;

            protected abstract boolean install(T result) throws Exception;

            /**
             * The default of 0 means the job is never deferred and never counts toward the upload
             * budget.
             */
            protected long estimateUploadBytes(T result) {
                return 0L;
            }

            protected abstract void onDiscard(DiscardReason reason, Throwable error);

            final Object runBuild() throws Exception {
                return build();
            }

            @SuppressWarnings("unchecked")
            final boolean runInstall(Object result) throws Exception {
                return install((T) result);
            }

            @SuppressWarnings("unchecked")
            final long runEstimate(Object result) {
                return estimateUploadBytes((T) result);
            }

            final void runDiscard(DiscardReason reason, Throwable error) {
                onDiscard(reason, error);
            }

            final Object getOwner() {
                return owner;
            }

            final long getStamp() {
                return stamp;
            }

            final String getType() {
                return type;
            }
        }

        public enum DiscardReason {
            CANCELED,
            TIMED_OUT,
            WORKER_FAILED,
            INSTALL_FAILED,
            SUBMISSION_REJECTED
        }

        /**
         * A snapshot taken under the pool lock, so the fields stay consistent even if the slot
         * changes before the completion is handled.
         */
        private static final class Completion {
            final int slotIndex;
            final Slot slot;
            final long key;
            final LoaderKind kind;
            final Job<?> job;
            final Object result;
            final Throwable error;
            final long elapsedMs;

            Completion(Slot slot, long now, int slotIndex) {
                this.slotIndex = slotIndex;
                this.slot = slot;
                key = slot.key;
                kind = slot.kind;
                job = slot.job;
                result = slot.result;
                error = slot.error;
                elapsedMs = Math.max(0L, now - slot.timestamp);
            }
        }
    }

    /**
     * Width and height chosen by resolveAtlasSize; 0x0 marks a bitmap with no usable size.
     */
    private static final class AtlasSize{
        final int width;
        final int height;

        AtlasSize(int width, int height){
            this.width = width;
            this.height = height;
        }
    }
}
