/*
 * Keeps one lighting scene per process: callers add, move and remove effects by external id, and
 * the level and capacity decide how many effects fit the slot budget. update runs once per frame
 * with the camera: it re-sorts by distance when needed, drops expired effects, marks each effect
 * visible or not against the budget, and uploads the ambient light plus all effects into a GL
 * texture. bindTexture and ChunkBatch attach that texture to shaders. version increases on rebase
 * and, with the experimental grid, when an effect changes cell. Every public method synchronizes
 * on the singleton.
 */
package com.alrevia.xyren.client.render.lighting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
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
 * Process-wide set of point lights. Lights are sorted by distance to the camera,
 * limited to the slot budget of the current level and packed, together with the
 * ambient light, into a 1024x1 RGBA16F texture bound to texture unit 19.
 */
public final class ChunkScene {
    public static final int GRID_WIDTH = 256;
    public static final int GRID_HEIGHT = 256;
    /** When set, moving a light into another 128-unit cell bumps the version. */
    public static final boolean EXPERIMENTAL_POINT_LIGHT_GRID = Boolean.getBoolean("xyren.experimentalPointLightGrid");
    /** Texture unit the light texture is bound to. */
    public static final int LIGHT_SAMPLER_UNIT = 19;
    private static final int MAX_LEVEL = 4;
    private static final int DEFAULT_CAPACITY = 16;
    /** Light slot budget, indexed by level - 1. */
    private static final int[] LEVEL_SLOTS = {0, 16, 32, 64};
    private static final ChunkScene INSTANCE = new ChunkScene();
    /**
     * 1024 texels with four half-float channels each, so texelBuffer holds TEXTURE_WIDTH * 4
     * shorts.
     */
    private static final int TEXTURE_WIDTH = 256 * 4;
    private static final int TEXTURE_INTERNAL_FORMAT = GL30.GL_RGBA16F;
    private static final int TEXTURE_DATA_TYPE = GL30.GL_HALF_FLOAT;

    public interface SlotCounter {
        /** Returns the slots this effect takes up. */
        int slotCount(Effect effect);
    }

    private int capacity = DEFAULT_CAPACITY;
    private int level;
    private final Map<Long, Effect> effectsById = new HashMap<>();
    private final Map<Long, Integer> slotsById = new HashMap<>();

    private final List<Effect> effects = new ArrayList<>();
    private final List<Effect> removed = new ArrayList<>();
    private ObjectGrid grid;
    /**
     * MIN_VALUE marks that no frame has been processed; clear and rebase reset it so the next
     * update runs whatever frame number it gets.
     */
    private int lastFrame = Integer.MIN_VALUE;
    private long version;
    /**
     * The ambient effect is always written first into the texture and is never dropped by clear.
     */
    private final Effect ambient = new Effect(0, 0);
    private int nextId;
    private int textureHandle;
    private ShortBuffer texelBuffer;
    private boolean textureDirty = true;
    /**
     * NaN until the first sort, which forces that first update to sort.
     */
    private float lastX = Float.NaN;
    private float lastZ = Float.NaN;
    private boolean sortDirty = true;

    private ChunkScene() {
        resetAmbient();
    }

    private void resetAmbient() {
        ambient.setColor(1.0f, 232.0f / 255.0f, 160.0f / 255.0f, 1.0f);
        ambient.setRadius(0.1f, 256.0f * 1024.0f);
        ambient.setFalloff(0.0f, 256.0f * 1024.0f);
        ambient.setFlicker(0.1f, 4.0f);
        ambient.setHeightOffset(0f);
    }

    /** Returns the single process-wide lighting scene. */
    public static ChunkScene getInstance() {
        return INSTANCE;
    }

    public synchronized void setCapacity(int newCapacity) {
        capacity = Math.max(0, newCapacity);
    }

    public synchronized int capacity() {
        return capacity;
    }

    public synchronized void setLevel(int newLevel) {
        // The level is clamped to 0..4, and every effect is dropped through clear even when the
        // level does not change.
        int value = clamp(newLevel, 0, MAX_LEVEL);
        level = value;

        clear();
    }

    public synchronized int level() {
        return level;
    }

    public synchronized int activeSlots() {
        // E.g. level 3 with capacity 16 gives index clamp(2, 0, 3) = 2, so 32 slots; level 0
        // clamps to index 0, so 0 slots; capacity 1 caps the index at 1, so level 4 gets 16.
        int maxLevelSlot = Math.min(LEVEL_SLOTS.length - 1, capacity);
        return LEVEL_SLOTS[clamp(level - 1, 0, maxLevelSlot)];
    }

    public synchronized boolean isEnabled() {
        return level() > 0;
    }

    public synchronized void clear() {
        // Ambient, version, nextId and the texture are left alone; the sort flag forces a re-sort,
        // and the lastFrame reset lets the next update run even with an unchanged frame number.
        effectsById.clear();
        slotsById.clear();
        effects.clear();
        removed.clear();

        sortDirty = true;
        lastFrame = Integer.MIN_VALUE;
    }

    public synchronized int effectCount() {
        return effects.size();
    }

    /** Shifts retained source coordinates after a grid recenter. */
    public synchronized void rebase(ObjectGrid rebasedGrid, int tileDx, int tileDz) {
        // Each tile step is 128 units, so tileDx 2 moves every x by 256 toward smaller values; y
        // is untouched, and effects marked for removal but not yet dropped are shifted too.
        float shiftX = tileDx * 128.0f;
        float shiftZ = tileDz * 128.0f;
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            effect.setPosition(effect.getX() - shiftX, effect.getY(), effect.getZ() - shiftZ);
        }

        grid = rebasedGrid;
        // Resetting lastFrame lets an update with the same frame number still run after the shift.
        lastFrame = Integer.MIN_VALUE;
        version++;
    }

    public synchronized long version() {
        return version;
    }

    public synchronized boolean isBoundTo(ObjectGrid owner) {
        return owner != null && grid == owner;
    }

    public synchronized Effect ambient() {
        return ambient;
    }

    public synchronized void setAmbient(float x, float y, float z, int animation) {
        ambient.setPosition(x, y, z);

        if (animation != 0) ambient.setAnimation(animation, false);
    }

    public synchronized Effect setEffect(long effectId, float x, float y, float z, int animation) {
        return setEffect(effectId, x, y, z, animation, 0);
    }

    public synchronized Effect setEffect(long effectId, float x, float y, float z, int animation, int frame) {
        return setEffect(effectId, x, y, z, -1, animation, frame);
    }

    /** Adds or moves a source; it is placed 8 units below the given y. */
    public synchronized Effect setEffect(long effectId, float x, float y, float z, int layer, int animation, int frame) {
        // Effects are keyed by external id. A new one gets an internal id from nextId and forces a
        // re-sort; moving an existing one does not, so order only refreshes when the list changes
        // or the camera moves past the threshold.
        Effect effect = effectsById.get(effectId);
        if (effect == null) {
            int slot = nextId();
            effect = new Effect(effectId, slot);
            slotsById.put(effectId, slot);
            effectsById.put(effectId, effect);
            effects.add(effect);
            sortDirty = true;
        }

        if (EXPERIMENTAL_POINT_LIGHT_GRID) {
            // Multiplying by 0.0078125 (1/128) and casting to int truncates toward zero, so both
            // -0.5 and 0.5 land in cell 0; the old cells are read before the move so they can be
            // compared.
            int previousSector = (int) (effect.getX() * 0.0078125f);
            int previousSectorX = (int) (effect.getZ() * 0.0078125f);
            effect.setPosition(x, y - 8.0f, z);
            if (previousSector != (int) (effect.getX() * 0.0078125f)
                    || previousSectorX != (int) (effect.getZ() * 0.0078125f)) {
                version++;
            }
        } else {
            effect.setPosition(x, y - 8.0f, z);
        }
        // Animation 0 keeps the current animation, while layer and frame are always overwritten.
        if (animation != 0) effect.setAnimation(animation, false);
        effect.setLayer(layer);
        effect.setFrame(frame);
        return effect;
    }

    public synchronized void remove(long effectId) {
        Effect effect = effectsById.get(effectId);
        // Unknown ids are ignored. The effect is only marked, and its map and list entries stay
        // until an update finds it expired; a setEffect with the same id before then returns the
        // same marked instance.
        if (effect != null) effect.markRemoved();
    }

    public synchronized void update(float cameraX, float cameraY, float cameraZ, float cameraAngle) {
        // Derives the frame as 0 after a reset and lastFrame + 1 otherwise, so repeated calls
        // always advance and always run; the layer is -1.
        update(cameraX, cameraY, cameraZ, -1, cameraAngle,
                lastFrame == Integer.MIN_VALUE ? 0 : lastFrame + 1);
    }

    public synchronized void update(float cameraX, float cameraY, float cameraZ,
            float cameraAngle, int frame) {
        update(cameraX, cameraY, cameraZ, -1, cameraAngle, frame);
    }

    public synchronized void update(float cameraX, float cameraY, float cameraZ,
            int layer, float cameraAngle, int frame) {
        update(cameraX, cameraY, cameraZ, layer, cameraAngle, frame, null);
    }

    /**
     * A null slot counter uses each effect's own slot count.
     */
    public synchronized void update(float cameraX, float cameraY, float cameraZ,
            int layer, float cameraAngle, int frame,
            SlotCounter slotCounter) {
        update(cameraX, cameraY, cameraZ, layer, cameraAngle, frame, slotCounter, false);
    }

    public synchronized void update(float cameraX, float cameraY, float cameraZ,
            int layer, float cameraAngle, int frame,
            SlotCounter slotCounter, boolean authoritativeBudget) {
        // A repeated frame number makes the call a no-op, so several callers in one frame share a
        // single pass.
        if (lastFrame == frame) return;
        lastFrame = frame;

        // Re-sort only after changes or once the camera has moved more than 8 units.
        if (sortDirty || Float.isNaN(lastX) || square(cameraX - lastX) + square(cameraZ - lastZ) > square(8.0f)) {
            lastX = cameraX;
            lastZ = cameraZ;
            Collections.sort(effects, (a, b) -> {
                double alpha = a.distanceTo(cameraX, cameraY, cameraZ, layer);
                double beta = b.distanceTo(cameraX, cameraY, cameraZ, layer);
                // Collections.sort is stable, so effects at equal distance keep their relative
                // order.
                return alpha < beta ? -1 : alpha > beta ? 1 : 0;
            });
            sortDirty = false;
        }

        int slots = activeSlots();
        int occupied = 0;
        for (int index = 0; index < effects.size(); index++) {
            Effect effect = effects.get(index);
            // Expired effects are collected for removal and use no budget.
            if (effect.isExpired(frame)) {
                removed.add(effect);
                continue;
            }

            // The budget test uses the slots filled before this effect, so an effect needing
            // several slots can still be visible as it crosses the limit, and culled effects add
            // to occupied too; e.g. 16 slots, 15 filled, a 4-slot effect is visible, occupied
            // becomes 19 and later effects are hidden.
            boolean visible = !effect.isCulled(
                    frame, layer, authoritativeBudget)
                    && occupied < slots;
            occupied += slotsOf(effect, slotCounter);
            effect.applyVisibility(visible, cameraAngle);
        }


        if (!removed.isEmpty()) {
            // Removal waits until after the loop so the indexed iteration is not disturbed; each
            // list removal is a linear search, and the sort flag is then set.
            for (int index = 0; index < removed.size(); index++) {
                Effect effect = removed.get(index);
                effectsById.remove(effect.id);
                slotsById.remove(effect.id);
                effects.remove(effect);
            }

            removed.clear();
            sortDirty = true;
        }

        uploadTexture(frame);
    }

    public synchronized void bindTexture() {
        // Does nothing without a GL context or when no texture can be created; active unit 0 is
        // restored afterwards so later binds by other code go to unit 0.
        if (!ensureTexture()) return;

        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, textureHandle);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
    }

    public synchronized void release() {
        if (textureHandle != 0) {
            // Deleted through TextureAssetManager to match its creation in ensureTexture;
            // texelBuffer is kept, and the dirty flag forces a full upload once the next
            // ensureTexture recreates the texture.
            TextureAssetManager.deleteFloorTexture(textureHandle);
            textureHandle = 0;
        }

        textureDirty = true;
    }

    /** Cycles through ids 1 to 255. */
    private int nextId() {
        // E.g. nextId 0 yields 1, 254 yields 255, and 255 wraps back to 1.
        int value = (nextId % 255) + 1;
        nextId++;
        for (int tries = 1; tries < 255 && slotsById.containsValue(value); tries++) {
            value = (nextId % 255) + 1;
            nextId++;
        }
        return value;
    }

    private void uploadTexture(int frame) {
        if (!ensureTexture()) return;

        // Ambient and every effect, visible or not, are written into the buffer on each call in
        // sorted order; the upload is needed if the texture is new or anything reports a change.
        boolean dirty = textureDirty || ambient.isDirty();
        ambient.writeTo(texelBuffer);
        for (int i = 0; i < effects.size(); i++) {
            Effect effect = effects.get(i);
            dirty |= effect.isDirty();

            effect.writeTo(texelBuffer);
        }


        // Unchanged data is still uploaded on every odd frame.
        if (!dirty && (frame & 1) == 0) {
            // The skip path still binds the texture to the light unit, so callers see the same
            // binding either way.
            bindTexture();
            return;
        }

        // Rewinds and uploads the whole 1024-texel row no matter how many effects wrote data.
        texelBuffer.position(0);
        texelBuffer.limit(TEXTURE_WIDTH * 4);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, textureHandle);
        Gdx.gl.glTexSubImage2D(GL20.GL_TEXTURE_2D, 0, 0, 0, TEXTURE_WIDTH, 1,
                GL20.GL_RGBA, TEXTURE_DATA_TYPE, texelBuffer);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
        textureDirty = false;
    }

    private boolean ensureTexture() {
        if (Gdx.gl == null) return false;
        // The buffer is allocated once and survives release.
        if (texelBuffer == null) texelBuffer = BufferUtils.newShortBuffer(TEXTURE_WIDTH * 4);
        if (textureHandle != 0) return true;

        textureHandle = TextureAssetManager.genFloorTexture();
        // Handle 0 means creation failed; update then skips the upload, and the next call tries
        // again.
        if (textureHandle == 0) return false;
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0 + LIGHT_SAMPLER_UNIT);
        Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, textureHandle);
        Gdx.gl.glTexImage2D(GL20.GL_TEXTURE_2D, 0, TEXTURE_INTERNAL_FORMAT, TEXTURE_WIDTH, 1, 0,
                GL20.GL_RGBA, TEXTURE_DATA_TYPE, null);
        // Nearest filtering and edge clamping mean each texel is read exactly as packed, with no
        // blending between neighbouring lights.
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MIN_FILTER, GL20.GL_NEAREST);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_MAG_FILTER, GL20.GL_NEAREST);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_S, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_2D, GL20.GL_TEXTURE_WRAP_T, GL20.GL_CLAMP_TO_EDGE);
        Gdx.gl.glActiveTexture(GL30.GL_TEXTURE0);
        // New storage has undefined contents, so the next upload must go through even if no effect
        // is dirty.
        textureDirty = true;
        return true;
    }

    /** Returns all active sources, ignoring the slot budget. */
    public synchronized List<Effect> getActiveEffects() {
        // Returns a new list, so callers may change it without touching the scene.
        List<Effect> result = new ArrayList<>(effects.size());
        for (int index = 0; index < effects.size(); index++) {
            Effect effect = effects.get(index);
            if (!effect.isInactive()) result.add(effect);
        }

        return result;
    }

    /** Returns the active sources that fit into the slot budget. */
    public synchronized List<Effect> getEffects() {
        return getEffects(null);
    }

    /** Returns the active sources that fit into the slot budget, using the caller's slot counts. */
    public synchronized List<Effect> getEffects(SlotCounter slotCounter) {
        int slots = activeSlots();
        List<Effect> result = new ArrayList<>(Math.min(slots, effects.size()) + 1);
        int occupied = 0;
        for (int index = 0; index < effects.size(); index++) {
            Effect effect = effects.get(index);
            if (effect.isInactive()) continue;
            // Stops once the budget is full, and as in update the last effect admitted may push
            // occupied past slots; effects skipped as inactive here use no budget.
            if (occupied >= slots) break;
            result.add(effect);
            occupied += slotsOf(effect, slotCounter);
        }

        return result;
    }

    private static int slotsOf(Effect effect, SlotCounter slotCounter) {
        // Counts from a caller are raised to at least 1, so every effect fills at least one slot;
        // the effect's own slotCount is used as is.
        return slotCounter == null ? effect.slotCount()
                : Math.max(1, slotCounter.slotCount(effect));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return value < minimum ? minimum : (value > maximum ? maximum : value);
    }

    private static float square(float value) {
        return value * value;
    }
}
