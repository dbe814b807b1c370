package com.alrevia.xyren.client.render.terrain.anim;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Shared texture atlas in which each layer key is assigned a row (slot).
 *
 * Two textures are kept:
 * - Primary (RGBA16F), uploaded as half floats
 * - Secondary (RGBA8_SNORM), uploaded as signed bytes
 */
public final class TexturePboCache {
    /**
     * Result of a slot request. evictedKey is null unless another key's row was taken; that key
     * then maps to no slot, and its row belongs to the new key.
     */
    public static final class Acquisition {
        public final int slot;
        public final String evictedKey;

        Acquisition(int slot, String evictedKey) {
            this.slot = slot;
            this.evictedKey = evictedKey;
        }
    }

    public final int width;
    public final int height;

    public int primaryTexture = 0;
    public int secondaryTexture = 0;

    // Rings of pixel unpack buffers used round-robin for row uploads.
    private int[] pboRingA = null;
    private int[] pboRingB = null;
    private int ringIndexA = 0;
    private int ringIndexB = 0;

    /**
     * Rows not mapped to any key. Every row is either queued here or a value in slotByKey, never
     * both.
     */
    private final Queue<Integer> freeSlotQueue = new ConcurrentLinkedQueue<>();
    // Access-ordered, so iteration starts at the least recently used key.
    private final LinkedHashMap<String, Integer> slotByKey = new LinkedHashMap<>(16, 0.75f, true);

    private boolean allocated = false;

    // GL constants
    private static final int GL_RGBA16F = 0x881A;
    private static final int GL_RGBA8_SNORM = 0x8F97;
    private static final int GL_RGBA = 0x1908;
    private static final int GL_HALF_FLOAT = 0x140B;
    private static final int GL_BYTE = 0x1400;
    private static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    private static final int GL_STREAM_DRAW = 0x88E0;

    public TexturePboCache(int width, int height) {
        this.width = width;
        this.height = height;
        reset();
    }

    /**
     * Marks every row 0..height-1 free and forgets all keys. Texture contents and GL objects are
     * left untouched.
     */
    public synchronized void reset() {
        freeSlotQueue.clear();
        slotByKey.clear();
        for (int i = 0; i < height; i++) {
            freeSlotQueue.add(i);
        }
    }

    /**
     * Allocate textures and PBOs.
     * Must be called from GL thread.
     */
    public void allocate() {
        // The early returns leave allocated false, so a later call can retry, for example once a
        // GL context exists.
        if (allocated) return;

        GL20 gl = Gdx.gl;
        GL30 gl30 = Gdx.gl30;
        if (gl == null || gl30 == null) return;

        // Primary: RGBA16F
        primaryTexture = TextureAssetManager.genTexture6Handle();
        if (primaryTexture == 0) return;
        gl.glBindTexture(GL20.GL_TEXTURE_2D, primaryTexture);
        gl30.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL_RGBA16F, width, height, 0, GL_RGBA, GL_HALF_FLOAT, null);
        configureTexture(gl);

        // Secondary: RGBA8_SNORM
        secondaryTexture = TextureAssetManager.genTexture6Handle();
        // Deletes the primary texture too, so a failed allocate leaves nothing half built.
        if (secondaryTexture == 0) {
            TextureAssetManager.deleteTexture6(primaryTexture);
            primaryTexture = 0;
            return;
        }
        gl.glBindTexture(GL20.GL_TEXTURE_2D, secondaryTexture);
        gl30.glTexImage2D(GL20.GL_TEXTURE_2D, 0, GL_RGBA8_SNORM, width, height, 0, GL_RGBA, GL_BYTE, null);
        configureTexture(gl);

        if (hasGl30()) {
            // PBOs.
            int ringSize = BakedAnimationCache.maxQueuedJobs();
            // Ring A holds one half-float row at 4 channels × 2 bytes, so width 256 gives 2048
            // bytes. Ring B holds 4 signed bytes per texel, so width 256 gives 1024 bytes.
            pboRingA = createPboRing(ringSize, width * 4 * 2);
            pboRingB = createPboRing(ringSize, width * 4);
        }

        gl.glBindTexture(GL20.GL_TEXTURE_2D, 0);

        allocated = true;
    }

    private static boolean hasGl30() {
        try {
            return Gdx.graphics != null
                    && Gdx.graphics.isGL30Available()
                    && Gdx.gl30 != null;
        } catch (Throwable t) {
            // Any failure while probing counts as no GL30 support. The textures then upload
            // without PBOs.
            return false;
        }
    }

    private static int[] createPboRing(int count, int sizeBytes) {
        // A null ring makes the upload methods pass client memory directly.
        if (count <= 0 || sizeBytes <= 0) return null;
        int[] ring = TextureAssetManager.genBufferHandles(count);
        for (int i = 0; i < ring.length; i++) {
            if (ring[i] == 0) continue;
            Gdx.gl.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, ring[i]);
            Gdx.gl.glBufferData(GL_PIXEL_UNPACK_BUFFER, sizeBytes, null, GL_STREAM_DRAW);
        }
        // A pixel unpack buffer left bound would make later client-memory uploads read their data
        // pointer as an offset into that buffer.
        Gdx.gl.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        return ring;
    }

    private static void configureTexture(GL20 gl) {
        // Nearest filtering stops a sample from blending adjacent rows, which belong to different
        // keys. A non-mipmap min filter is also required because only level 0 is defined.
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
    }

    public boolean isAllocated() {
        return allocated;
    }

    public boolean fitsWidth(int requiredWidth) {
        return requiredWidth <= width;
    }

    /**
     * Find an existing slot for this layer key.
     * Returns null if not found.
     */
    public synchronized Integer findSlot(String layerKey) {
        // A hit counts as a use and moves the key to the recent end, which delays its eviction.
        return slotByKey.get(layerKey);
    }

    /**
     * Acquire a slot for new data with the given layer key.
     * Never evicts; returns null if no free slot is available.
     * @return Acquisition containing slot index (no evicted key), or null if no slots
     */
    public synchronized Acquisition acquireSlot(String layerKey) {
        // Check if already cached.
        Integer existing = slotByKey.get(layerKey);
        // A key already present keeps its row and consumes no free row.
        if (existing != null) return new Acquisition(existing, null);

        Integer freeRow = freeSlotQueue.poll();
        if (freeRow == null) return null;

        slotByKey.put(layerKey, freeRow);
        return new Acquisition(freeRow, null);
    }

    /**
     * Acquire a slot for a new layer, evicting the least recently used layer only if no slot is free.
     * @return Acquisition containing slot index and evicted key (or null if no eviction)
     */
    public synchronized Acquisition acquireSlotEvicting(String layerKey) {
        // Check if already cached.
        Integer existing = slotByKey.get(layerKey);
        if (existing != null) return new Acquisition(existing, null);

        // Try free slot first.
        Integer freeRow = freeSlotQueue.poll();
        if (freeRow != null) {
            slotByKey.put(layerKey, freeRow);
            return new Acquisition(freeRow, null);
        }

        Iterator<Map.Entry<String, Integer>> it = slotByKey.entrySet().iterator();
        // With every row either free or mapped, this is reached only when height is 0.
        if (!it.hasNext()) return null;

        // Access order puts the least recently used key first.
        Map.Entry<String, Integer> entry = it.next();
        String oldestKey = entry.getKey();
        Integer evictedRow = entry.getValue();
        it.remove();

        // Reassign the slot to the new layer.
        slotByKey.put(layerKey, evictedRow);
        return new Acquisition(evictedRow, oldestKey);
    }

    /**
     * Release a slot when a layer is evicted.
     */
    public synchronized void release(String layerKey, int slot) {
        // The key alone decides which row is freed. An unknown or already released key changes
        // nothing, so a row is never queued twice.
        Integer removed = slotByKey.remove(layerKey);
        if (removed != null) {
            freeSlotQueue.add(removed);
        }
    }

    /** GPU bytes of both textures: four half floats and four bytes per texel, once allocated. */
    public long getEstimatedBytes() {
        return isAllocated() ? (long) width * height * 12L : 0L;
    }

    public synchronized int usedSlotCount() {
        return slotByKey.size();
    }

    public synchronized int freeSlotCount() {
        return freeSlotQueue.size();
    }

    /**
     * Like allocate, this needs the GL thread, and the ring indices are unsynchronized. Does
     * nothing before allocate and leaves the primary texture bound.
     */
    public void uploadHalfFloats(int row, ShortBuffer data, int dataWidth) {
        if (!allocated) return;

        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, primaryTexture);

        if (pboRingA != null && pboRingA.length > 0 && Gdx.gl30 != null) {
            int pbo = pboRingA[ringIndexA];
            ringIndexA = (ringIndexA + 1) % pboRingA.length;

            // remaining() counts shorts: one 256-texel row is 1024 shorts, or 2048 bytes.
            int sizeBytes = data.remaining() * 2;
            // Reallocating with null before filling gives the buffer fresh storage, so the driver
            // need not wait on an earlier transfer from it.
            Gdx.gl.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, pbo);
            // Orphan + fill.
            Gdx.gl.glBufferData(GL_PIXEL_UNPACK_BUFFER, sizeBytes, null, GL_STREAM_DRAW);
            Gdx.gl.glBufferData(GL_PIXEL_UNPACK_BUFFER, sizeBytes, data, GL_STREAM_DRAW);
            // With an unpack buffer bound, the last argument is a byte offset into it. The buffer
            // stays bound afterwards until unbindPixelBuffer.
            Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, dataWidth, 1, GL_RGBA, GL_HALF_FLOAT, 0);
        } else {
            Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, dataWidth, 1, GL_RGBA, GL_HALF_FLOAT, data);
        }
    }

    public void uploadBytes(int row, ByteBuffer data, int dataWidth) {
        if (!allocated) return;

        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, secondaryTexture);

        if (pboRingB != null && pboRingB.length > 0 && Gdx.gl30 != null) {
            int pbo = pboRingB[ringIndexB];
            ringIndexB = (ringIndexB + 1) % pboRingB.length;

            // One byte per channel: a 256-texel row is 1024 bytes.
            int sizeBytes = data.remaining();
            Gdx.gl.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, pbo);
            // Same orphan-then-fill order as uploadHalfFloats.
            Gdx.gl.glBufferData(GL_PIXEL_UNPACK_BUFFER, sizeBytes, null, GL_STREAM_DRAW);
            Gdx.gl.glBufferData(GL_PIXEL_UNPACK_BUFFER, sizeBytes, data, GL_STREAM_DRAW);
            Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, dataWidth, 1, GL_RGBA, GL_BYTE, 0);
        } else {
            Gdx.gl30.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, row, dataWidth, 1, GL_RGBA, GL_BYTE, data);
        }
    }

    /**
     * Needed before any later client-memory upload, since the PBO paths leave their buffer bound.
     */
    public static void unbindPixelBuffer() {
        if (Gdx.gl != null) {
            Gdx.gl.glBindBuffer(GL_PIXEL_UNPACK_BUFFER, 0);
        }
    }

    public void dispose() {
        // Slot assignments survive this. Recreated textures start without their uploaded rows.
        if (!allocated) return;

        TextureAssetManager.deleteTexture6(primaryTexture);
        TextureAssetManager.deleteTexture6(secondaryTexture);
        deleteBuffers(pboRingA);
        deleteBuffers(pboRingB);
        pboRingA = null;
        pboRingB = null;

        allocated = false;
        primaryTexture = 0;
        secondaryTexture = 0;
    }

    private static void deleteBuffers(int[] buffers) {
        TextureAssetManager.deleteBufferHandles(buffers);
    }
}
