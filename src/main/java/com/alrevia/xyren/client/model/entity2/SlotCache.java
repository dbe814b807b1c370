package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.render.terrain.TerrainTile;

import java.util.ArrayList;

/**
 * Lazily grown list of terrain tiles; the first tile stored at an index is
 * kept and returned for later requests.
 */
public class SlotCache {

    private ArrayList<TerrainTile> slots;

    /**
     * Returns the tile already stored at the index, otherwise stores and returns the given tile. A
     * null tile returns null without storing anything. Negative indices map to 0, and gaps are
     * filled with null.
     */
    public TerrainTile getOrPut(int slotIndex, TerrainTile tile) {
        if (tile == null) {
            return null;
        }
        int index = Math.max(0, slotIndex);
        if (slots == null) {
            slots = new ArrayList<>(index + 1);
        }
        while (slots.size() <= index) {
            slots.add(null);
        }
        TerrainTile current = slots.get(index);
        if (current == null) {
            current = tile;
            slots.set(index, current);
        }
        return current;
    }

    /** The tile stored at the index, or null. */
    public TerrainTile get(int slotIndex) {
        return slots != null && slotIndex >= 0 && slotIndex < slots.size() ? slots.get(slotIndex) : null;
    }
}
