/*
 * Keeps the state of one floor position: its coordinates and level, attached scene pieces, a
 * growable list of AnimatedSeqA entries, five AnimatedSeqC slots with matching weights, and an
 * optional linked instance. The constructor and reinitialize set the same defaults, so an instance
 * can be recycled for another tile instead of rebuilt. addEntry, clearEntries and removeLastEntry
 * keep entryCount, the entries array and primaryEntry in step, with primaryEntry set to the first
 * entry or null.
 */
package com.alrevia.xyren.client.model.floor;

import com.alrevia.xyren.client.scene.FlatTile;
import com.alrevia.xyren.client.scene.TerrainChunkData;
import com.alrevia.xyren.client.io.cache.Node;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqB;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqC;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqD;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqE;

/**
 * Represents a floor instance within the game, holding its position, attached entries and slots.
 *
 * <p>Usage:
 * Instances of {@code FloorInstance} can be re-initialized to update their state and can have
 * entries added or removed.</p>
 *
 */
public class FloorInstance extends Node {

    public int tileX;

    public int anchorX;

    public int tileY;
    public int tileLevel;

    public AnimatedSeqD wall;

    public AnimatedSeqE decoration;
    public boolean dirty;
    public boolean hidden;

    public FlatTile flatTile;
    public TerrainChunkData shapedTile;

    public int overlayId;
    public int secondaryId;

    public int tertiaryId;

    public AnimatedSeqA primaryEntry;

    public AnimatedSeqA[] entries;
    public int entryCount;

    public AnimatedSeqB effect;

    public FloorInstance linkedInstance;

    public int activeCount;
    public AnimatedSeqC[] slots;

    public int[] slotWeights;

    public int lastIndex;
    public int frame;
    public boolean locked;
    public boolean wrapped;

    public boolean animated;

    public int frameA;

    public int frameB;

    public int frameC;

    public int frameD;

    public int colorValue;

    public int mapTint;
    public int lifetime;
    public float alpha;
    public float scaleFactor;
    public int mode;
    public boolean visible;

    public int minEntries;
    public int spawnCount;

    /** Floor drawing state the terrain renderer reads; the defaults draw a plain, unblended floor. */
    public boolean split;
    /** Bit i set: triangle i of the floor is flat shaded. */
    public int shadeFlags;
    public boolean noBlend;
    public boolean blendedSecondary;
    public boolean simpleTiles;
    /** Blend weight at each floor vertex, or null. */
    public float[] blendWeights;

    /**
     * Starts without an entries array; the first addEntry creates it. The two slot arrays are
     * fixed at five elements and stay parallel, and anchorX starts equal to tileX.
     */
    public FloorInstance(int x, int y, int level) {
        this.dirty = false;
        this.hidden = false;
        this.entries = null;
        this.entryCount = 0;
        this.primaryEntry = null;
        this.slots = new AnimatedSeqC[5];
        this.slotWeights = new int[5];
        this.tileX = x;
        this.anchorX = x;
        this.tileY = y;
        this.tileLevel = level;
        this.overlayId = -1;
        this.secondaryId = -1;
        this.tertiaryId = -1;
        this.colorValue = 6373407;
        this.mapTint = -1;
        this.lifetime = 120;
        this.alpha = 0.0F;
        this.scaleFactor = 4.0F;
        this.mode = 0;
        this.visible = false;
        this.minEntries = 0;
        this.spawnCount = 0;
    }

    /**
     * Takes its arguments in the order y, level, x, unlike the constructor's x, y, level. It
     * resets most state to the constructor's defaults but keeps the entries array and its
     * capacity, clearing only the used elements. The floor drawing fields and frame are not
     * touched, so they keep their previous values.
     */
    public void reinitialize(int y, int level, int x) {
        this.tileX = x;
        this.anchorX = x;
        this.tileY = y;
        this.tileLevel = level;
        this.dirty = false;
        this.hidden = false;
        for (int i = 0; i < this.slots.length; ++i) {
            this.slots[i] = null;
            this.slotWeights[i] = 0;
        }
        this.activeCount = 0;
        this.lastIndex = 0;
        this.animated = false;
        this.locked = false;
        this.wrapped = false;
        this.frameA = 0;
        this.frameB = 0;
        this.frameC = 0;
        this.frameD = 0;
        this.flatTile = null;
        this.shapedTile = null;
        this.wall = null;
        this.decoration = null;
        this.clearEntries();
        this.effect = null;
        this.overlayId = -1;
        this.secondaryId = -1;
        this.tertiaryId = -1;
        this.colorValue = 6373407;
        this.mapTint = -1;
        this.lifetime = 120;
        this.alpha = 0.0F;
        this.scaleFactor = 4.0F;
        this.mode = 0;
        this.visible = false;
        this.minEntries = 0;
        this.spawnCount = 0;
        // A linked instance is recycled recursively at position 0, 0, 0 and then detached, so a
        // chain of links is reset along its whole length.
        if (this.linkedInstance != null) {
            this.linkedInstance.reinitialize(0, 0, 0);
            this.linkedInstance = null;
        }
    }

    /**
     * Ignores null and any entry whose id matches one already held, so ids stay unique. Storage
     * starts at 2 slots and doubles when full (2, 4, 8), copying the old elements across.
     */
    public void addEntry(AnimatedSeqA entry) {
        if (entry == null) {
            return;
        }

        for (int i = 0; i < this.entryCount; ++i) {
            AnimatedSeqA existing = this.entries[i];
            if (existing != null && existing.id == entry.id) {
                return;
            }
        }

        if (this.entries == null) {
            this.entries = new AnimatedSeqA[2];
        } else if (this.entryCount >= this.entries.length) {
            AnimatedSeqA[] newArr = new AnimatedSeqA[this.entries.length * 2];
            System.arraycopy(this.entries, 0, newArr, 0, this.entries.length);
            this.entries = newArr;
        }
        this.entries[this.entryCount++] = entry;

        // The first entry never moves, so this changes primaryEntry only on the first add after
        // the list was empty.
        this.primaryEntry = this.entries[0];
    }

    /**
     * Nulls the used elements so they no longer hold references, but keeps the array for reuse.
     */
    public void clearEntries() {
        if (this.entries != null) {
            for (int i = 0; i < this.entryCount; ++i) {
                this.entries[i] = null;
            }
        }
        this.entryCount = 0;
        this.primaryEntry = null;
    }

    public AnimatedSeqA getFirstEntry() {
        return this.entryCount > 0 && this.entries != null ? this.entries[0] : null;
    }

    /**
     * Returns null for any index outside 0 to entryCount - 1 instead of throwing.
     */
    public AnimatedSeqA getEntry(int index) {
        if (index >= 0 && index < this.entryCount && this.entries != null) {
            return this.entries[index];
        } else {
            return null;
        }
    }

    public AnimatedSeqA findEntryById(int animId) {
        for (int i = 0; i < this.entryCount; ++i) {
            AnimatedSeqA entry = this.entries[i];
            if (entry != null && entry.id == animId) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the first match in insertion order, or null if none matches.
     */
    public AnimatedSeqA findEntryByKey(long key) {
        for (int i = 0; i < this.entryCount; ++i) {
            AnimatedSeqA entry = this.entries[i];
            if (entry != null && entry.key == key) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Refuses to shrink below minEntries (default 0) and returns false in that case. Otherwise it
     * drops the most recent entry and refreshes primaryEntry, which becomes null once the list is
     * empty.
     */
    public boolean removeLastEntry() {
        if (this.entryCount <= this.minEntries || this.entries == null) {
            return false;
        }

        this.entries[--this.entryCount] = null;

        this.primaryEntry = this.getFirstEntry();
        return true;
    }
}
