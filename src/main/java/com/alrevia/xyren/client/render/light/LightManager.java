package com.alrevia.xyren.client.render.light;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton light registry and GPU light-texture uploader.
 *
 * <p>Lights are sorted nearest-first by their group-weighted distance. Each frame the manager:
 * <ol>
 *   <li>re-sorts registered lights when the camera has moved far enough or the light set changed;</li>
 *   <li>walks the sorted list and lets lights stay "on" until the slot limit is used up; stale
 *       lights and lights beyond the limit fade out, expired lights are removed;</li>
 *   <li>uploads the packed slot data to a dedicated RGBA16F 1xN texture.</li>
 * </ol>
 * The texture is created lazily on first use and bound to its own unit for the shader's
 * {@code LightSampler}.</p>
 */
public final class LightManager {

    public static final int LIGHT_MAP_WIDTH = 256;
    public static final int LIGHT_MAP_HEIGHT = 256;

    /**
     * Shaders read light data from this unit; LightUniforms sets LightSampler to the same number.
     */
    public static final int LIGHT_SAMPLER_UNIT = 19;

    private static final int MAX_LEVEL = 4;
    private static final int DEFAULT_SLOTS = 16;
    /**
     * 1024 RGBA texels hold 4096 half floats. Each slot takes 16 halves (4 texels), so slots
     * 0..255 fill the texture exactly.
     */
    private static final int LIGHT_MAP_TEXELS = 1024;
    private static final int GL_RGBA16F = 0x881A;
    private static final int GL_HALF_FLOAT = 0x140B;

    /** Slot limit per quality level, index clamped by the capacity. */
    private static final int[] LEVEL_SLOT_COUNTS = {0, 16, 32, 64};

    /**
     * Created eagerly; every caller shares this one registry and its one texture.
     */
    private static final LightManager INSTANCE = new LightManager();

    private int capacity = DEFAULT_SLOTS;
    private int quality;

    private final Map<Long, LightSource> lightsByUid = new HashMap<>();
    private final List<LightSource> lights = new ArrayList<>();
    private final List<LightSource> removedLights = new ArrayList<>();
    private ObjectGrid world;

    /** Last frame passed to {@link #updateFrame}; Integer.MIN_VALUE before the first update. */
    private int lastFrameId = Integer.MIN_VALUE;

    /** Ambient-only fallback light occupying slot 0. */
    private final LightSource sunLight = new LightSource(LightSource.ROOT_UID, 0);
    /**
     * Never reset, not even by clear(), so slot numbers keep cycling across clears.
     */
    private int uidCounter;

    private int textureId;
    private ShortBuffer dataBuffer;
    private boolean needsFullUpload = true;

    private float lastCameraX = Float.NaN;
    private float lastCameraZ = Float.NaN;
    private boolean needsSort = true;

    private LightManager() {
        initSunLight();
    }

    private void initSunLight() {
        sunLight.setColor(1.0f, 232.0f / 255.0f, 160.0f / 255.0f, 1.0f);
        sunLight.setAmbient(0.1f, 256.0f * 1024.f);
        sunLight.setDiffuse(0.0f, 256.0f * 1024.f);
        sunLight.setSpecular(0.1f, 4.0f);
        sunLight.setRimStrength(0.0f);
    }

    public static LightManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setCapacity(int slots) {
        // Negative values become 0, which caps the slot limit at 0.
        capacity = Math.max(0, slots);
    }

    public synchronized int capacity() {
        return capacity;
    }

    public synchronized void setQuality(int quality) {
        this.quality = clamp(quality, 0, MAX_LEVEL);
        // Changing quality drops every light. Owners must acquire again, and the lights they get
        // back have new slots.
        clear();
    }

    public synchronized int getQuality() {
        return quality;
    }

    /** Maximum slot-weighted influences actually drawn for the current quality and capacity. */
    public synchronized int getSlotLimit() {
        // Capacity caps the table index, not the slot count. Capacity 2 limits quality 4 to 32
        // slots, and capacity 0 always gives 0.
        int maxIndex = Math.min(LEVEL_SLOT_COUNTS.length - 1, capacity);
        // Quality 0 and 1 both map to index 0 (0 slots). Quality 2 gives 16, 3 gives 32 and 4
        // gives 64.
        return LEVEL_SLOT_COUNTS[clamp(quality - 1, 0, maxIndex)];
    }

    public synchronized boolean isEnabled() {
        return getQuality() > 0;
    }

    public synchronized void clear() {
        lightsByUid.clear();
        lights.clear();
        removedLights.clear();
        needsSort = true;
        // Lets the next updateFrame run even if it passes the same frame id again.
        lastFrameId = Integer.MIN_VALUE;
    }

    public synchronized int getLightCount() {
        return lights.size();
    }

    /** Rebases persistent light positions after the world origin shifts by whole chunks. */
    public synchronized void shiftOrigin(ObjectGrid world, int currentChunkDx, int currentChunkDz) {
        // One chunk is 128 units; a shift of one chunk in X moves every light by -128 in X.
        final float dx = currentChunkDx * 128.0f;
        final float dz = currentChunkDz * 128.0f;
        for (int i = 0; i < lights.size(); i++) {
            LightSource light = lights.get(i);
            // setPosition accepts any shift of one chunk or more, since 128 exceeds both movement
            // thresholds. A zero shift changes nothing.
            light.setPosition(light.getX() - dx, light.getHeight(), light.getZ() - dz);
        }
        this.world = world;
        // Forces the next update to run even for the same frame id.
        lastFrameId = Integer.MIN_VALUE;
    }

    public synchronized boolean isActiveWorld(ObjectGrid world) {
        return world != null && this.world == world;
    }

    public synchronized LightSource getSunLight() {
        return sunLight;
    }

    public synchronized void setSunPosition(float x, float height, float z, int colorArgb) {
        sunLight.setPosition(x, height, z);
        if (colorArgb != 0) {
            sunLight.setColorArgb(colorArgb, false);
        }
    }

    /** Returns the persistent light for {@code uid}, creating it if it does not yet exist. */
    public synchronized LightSource acquire(long uid, float x, float height, float z,
                                            int colorArgb) {
        // Frame 0 stores lastSeenFrame 0, which isStale and isExpired treat as never ageing.
        return acquire(uid, x, height, z, colorArgb, 0);
    }

    /** Returns the persistent light for {@code uid}, creating it if it does not yet exist. */
    public synchronized LightSource acquire(long uid, float x, float height, float z,
                                            int colorArgb, int nowFrame) {
        // Group -1 means no group; distanceTo and isStale then ignore the group.
        return acquire(uid, x, height, z, -1, colorArgb, nowFrame);
    }

    /** Returns the persistent light for {@code uid}, creating it if it does not yet exist. */
    public synchronized LightSource acquire(long uid, float x, float height, float z,
                                            int colorGroup, int colorArgb, int nowFrame) {
        // Repeated calls with one uid return and update the same light.
        LightSource light = lightsByUid.get(uid);
        if (light == null) {
            // Slots come from a rolling counter that skips slots still held by registered lights.
            light = new LightSource(uid, nextUid());
            lightsByUid.put(uid, light);
            lights.add(light);
            needsSort = true;
        }
        // Stored 8 units below the passed height; getHeight, sorting and the packed data all use
        // the lowered value.
        light.setPosition(x, height - 8.0f, z);
        // A colour of 0 keeps the previous colour.
        if (colorArgb != 0) {
            light.setColorArgb(colorArgb, false);
        }
        light.setGroup(colorGroup);
        // Refreshing the frame keeps the light from going stale or expiring.
        light.setLastSeenFrame(nowFrame);
        return light;
    }

    /**
     * Keeps one light for each light profile of a drawn model alive this frame, at the model's
     * position plus the profile's offset; other list entries are skipped.
     */
    public synchronized void acquireProfiles(List<?> profiles, long uid, float x, float height, float z,
                                             int nowFrame) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i) instanceof LightProfile) {
                LightProfile profile = (LightProfile) profiles.get(i);
                LightSource light = acquire(uid * 16 + i, x + profile.getOffsetX(),
                        height + profile.getOffsetY(), z + profile.getOffsetZ(), 0, nowFrame);
                profile.apply(light, 0xFFFFFFFF);
            }
        }
    }

    /** Releases the persistent light for {@code uid}; it recycles after its fade-out completes. */
    public synchronized void remove(long uid) {
        // Unknown uids are ignored. A released light stays listed until it has faded out and
        // updateFrame drops it.
        LightSource light = lightsByUid.get(uid);
        if (light != null) {
            light.release();
        }
    }

    /**
     * Per-frame update: assigns slots nearest-N, advances fades, and uploads changed data.
     *
     * @param cameraX       camera world X
     * @param cameraHeight  camera world Y, same vertical basis as {@link LightSource#getHeight()}
     * @param cameraZ       camera world Z
     * @param fadeStep      how much a light fades towards on/off per frame (0..1)
     */
    public synchronized void updateFrame(float cameraX, float cameraHeight, float cameraZ,
                                         float fadeStep) {
        // The first call uses frame 0 and later calls count up from there. Frame 0 disables the
        // stale and expiry checks.
        updateFrame(cameraX, cameraHeight, cameraZ, -1, fadeStep,
            lastFrameId == Integer.MIN_VALUE ? 0 : lastFrameId + 1);
    }

    /** Frame-aware update. */
    public synchronized void updateFrame(float cameraX, float cameraHeight, float cameraZ,
                                         float fadeStep, int nowFrame) {
        updateFrame(cameraX, cameraHeight, cameraZ, -1, fadeStep, nowFrame);
    }

    /** Frame-aware update with a colour group. */
    public synchronized void updateFrame(float cameraX, float cameraHeight, float cameraZ,
                                         int colorGroup, float fadeStep, int nowFrame) {
        updateFrame(cameraX, cameraHeight, cameraZ, colorGroup, fadeStep, nowFrame, null);
    }

    /** Frame-aware update with an optional caller-provided shader-compatible slot-cost resolver. */
    public synchronized void updateFrame(float cameraX, float cameraHeight, float cameraZ,
                                         int colorGroup, float fadeStep, int nowFrame,
                                         SlotCounter slotCounter) {
        updateFrame(cameraX, cameraHeight, cameraZ, colorGroup, fadeStep, nowFrame, slotCounter, false);
    }

    /**
     * Frame-aware update with an optional caller-provided shader-compatible slot-cost resolver.
     *
     * @param skipPrefetch lights of a matching colour group tolerate ten times as many frames
     *                     without refresh before fading out
     */
    public synchronized void updateFrame(float cameraX, float cameraHeight, float cameraZ,
                                         int colorGroup, float fadeStep, int nowFrame,
                                         SlotCounter slotCounter, boolean skipPrefetch) {
        // A second call with the same frame is a no-op. This is why clear and shiftOrigin reset
        // lastFrameId.
        if (lastFrameId == nowFrame) {
            return; // already updated this frame
        }
        lastFrameId = nowFrame;

        // Re-sort only when the light set changed or the camera moved more than 8 units.
        if (needsSort
            || Float.isNaN(lastCameraX)
            || square(cameraX - lastCameraX) + square(cameraZ - lastCameraZ) > 8.0f * 8.0f) {

            // Only X and Z movement counts, compared as squared distances. The camera position is
            // stored only at a re-sort, so slow drift adds up until it passes 8 units.
            lastCameraX = cameraX;
            lastCameraZ = cameraZ;

            // Nearest first; lights of another colour group count as three times as far.
            Collections.sort(lights, (a, b) -> {
                double da = a.distanceTo(cameraX, cameraHeight, cameraZ, colorGroup);
                double db = b.distanceTo(cameraX, cameraHeight, cameraZ, colorGroup);
                // NaN distances compare as equal to everything.
                return da < db ? -1 : (da > db ? 1 : 0);
            });
            needsSort = false;
        }

        // Assign slots and advance fades in one pass. Once the slot budget is reached,
        // every subsequent light is also turned off; expired lights are removed separately.
        final int slotLimit = getSlotLimit();
        int assignedSlots = 0;
        for (int i = 0; i < lights.size(); i++) {
            LightSource light = lights.get(i);
            // Lights whose owner stopped refreshing them expire outright.
            if (light.isExpired(nowFrame)) {
                // Removal waits until after the loop so the index walk over lights stays valid.
                removedLights.add(light);
                continue;
            }
            // Stale or over-budget lights fade out.
            final boolean shouldBeOn = !light.isStale(nowFrame, colorGroup, skipPrefetch) && assignedSlots < slotLimit;
            // The budget check uses the total before this light's cost. With limit 16, 15 assigned
            // and a cost of 4, the light still turns on and the total becomes 19. Stale lights add
            // their cost too.
            assignedSlots += slotCostOf(light, slotCounter);
            light.updateFade(shouldBeOn, fadeStep);
        }
        if (!removedLights.isEmpty()) {
            for (int i = 0; i < removedLights.size(); i++) {
                LightSource light = removedLights.get(i);
                lightsByUid.remove(light.uid);
                // List.remove matches by uid through LightSource.equals.
                lights.remove(light);
            }
            removedLights.clear();
            // Removal changes the light set, so the next frame re-sorts.
            needsSort = true;
        }

        uploadLights(nowFrame);
    }

    /** Binds the light-data texture to {@link #LIGHT_SAMPLER_UNIT}. Safe to call before init. */
    public synchronized void bindTexture() {
        if (!ensureTexture()) {
            return;
        }
        // Unit 0 is restored afterwards so later binds by other code do not replace this texture.
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, textureId);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    public synchronized void releaseTexture() {
        if (textureId != 0) {
            TextureAssetManager.deleteTexture6(textureId);
            textureId = 0;
        }
        // The next ensureTexture creates a new texture, and needsFullUpload makes sure its
        // contents are sent. dataBuffer is kept.
        needsFullUpload = true;
    }

    private int nextUid() {
        // Slots cycle through 1..255; slot 0 belongs to the sun light.
        int uid = (uidCounter % 255) + 1;
        uidCounter++;
        for (int tries = 1; tries < 255 && isSlotHeld(uid); tries++) {
            uid = (uidCounter % 255) + 1;
            uidCounter++;
        }
        return uid;
    }

    private boolean isSlotHeld(int slot) {
        for (int i = 0; i < lights.size(); i++) {
            if (lights.get(i).getSlot() == slot) {
                return true;
            }
        }
        return false;
    }

    private void uploadLights(int nowFrame) {
        if (!ensureTexture()) {
            return;
        }

        // Dirty flags must be read before writeTo, because packData clears them.
        boolean changed = needsFullUpload || sunLight.isDirty();
        // The sun always writes slot 0, ahead of the other lights.
        sunLight.writeTo(dataBuffer);
        for (int i = 0; i < lights.size(); i++) {
            LightSource light = lights.get(i);
            changed |= light.isDirty();
            light.writeTo(dataBuffer);
        }

        // Unchanged data is still re-uploaded on odd frames.
        if (!changed && (nowFrame & 0x1) == 0) {
            // When unchanged, uploads happen only on odd frames. Skipped frames still rebind the
            // texture to its unit.
            bindTexture();
            return;
        }

        dataBuffer.position(0);
        // writeTo leaves the position after the last slot written, so position and limit are reset
        // to cover the whole buffer.
        dataBuffer.limit(LIGHT_MAP_TEXELS * 4);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, textureId);
        // The full 1024x1 row is sent every time, not only the changed slots.
        Gdx.gl.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, LIGHT_MAP_TEXELS, 1,
            GL30.GL_RGBA, GL_HALF_FLOAT, dataBuffer);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
        needsFullUpload = false;
    }

    private boolean ensureTexture() {
        // Without a GL context nothing is created. Callers retry on later frames.
        if (Gdx.gl == null) {
            return false;
        }
        if (dataBuffer == null) {
            // Allocated once and kept across releaseTexture.
            dataBuffer = BufferUtils.newShortBuffer(LIGHT_MAP_TEXELS * 4);
        }
        if (textureId != 0) {
            return true;
        }
        textureId = TextureAssetManager.genTexture6Handle();
        // An id of 0 means no texture; the next call tries again.
        if (textureId == 0) {
            return false;
        }

        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL30.GL_TEXTURE_2D, textureId);
        // Null data only allocates storage. needsFullUpload makes the first upload send real
        // contents.
        Gdx.gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL_RGBA16F, LIGHT_MAP_TEXELS, 1,
            0, GL30.GL_RGBA, GL_HALF_FLOAT, null);
        // Each texel holds raw light fields, and filtering would blend neighbouring slots.
        Gdx.gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
        Gdx.gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
        Gdx.gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_S, GL30.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_WRAP_T, GL30.GL_CLAMP_TO_EDGE);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
        needsFullUpload = true;
        return true;
    }

    /** Copy of the registered lights that have not finished fading out after release. */
    public synchronized List<LightSource> getActiveLights() {
        List<LightSource> active = new ArrayList<>(lights.size());
        for (int i = 0; i < lights.size(); i++) {
            LightSource light = lights.get(i);
            // Lights that expired without release are still listed here until updateFrame removes
            // them.
            if (!light.isGone()) {
                active.add(light);
            }
        }
        return active;
    }

    /**
     * Lights that receive a shader influence this frame: the nearest lights that are not gone,
     * appended until the slot limit is met.
     */
    public synchronized List<LightSource> selectLights() {
        return selectLights(null);
    }

    /** {@link #selectLights()} with an optional slot-cost override. */
    public synchronized List<LightSource> selectLights(SlotCounter slotCounter) {
        final int slotLimit = getSlotLimit();
        // Only a capacity hint; each light costs at least one slot, so at most slotLimit lights
        // are added.
        List<LightSource> selected = new ArrayList<>(Math.min(slotLimit, lights.size()) + 1);
        int assignedSlots = 0;
        for (int i = 0; i < lights.size(); i++) {
            LightSource light = lights.get(i);
            // Unlike updateFrame, stale lights are not skipped here; only gone ones are.
            if (light.isGone()) {
                continue;
            }
            // Checked before adding, so the last selected light may push the total past the limit.
            if (assignedSlots >= slotLimit) {
                break;
            }
            selected.add(light);
            assignedSlots += slotCostOf(light, slotCounter);
        }
        return selected;
    }

    private static int slotCostOf(LightSource light, SlotCounter slotCounter) {
        if (slotCounter == null) {
            return light.getSlotCost();
        }
        // Floored at 1 so every light uses up some budget and the limit always ends the loop.
        return Math.max(1, slotCounter.slotCount(light));
    }

    private static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static float square(float v) {
        return v * v;
    }

    /** Optional override for the shader slot weight of a light. */
    public interface SlotCounter {
        int slotCount(LightSource light);
    }
}
