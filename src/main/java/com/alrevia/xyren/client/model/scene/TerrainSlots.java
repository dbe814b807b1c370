/*
 * Lazily built per-index cache of render nodes, inherited by subclasses.
 */
package com.alrevia.xyren.client.model.scene;

import com.alrevia.xyren.client.render.terrain.TerrainTile;

import java.util.ArrayList;

public class TerrainSlots {

    private ArrayList<TerrainTile> slots;

    /**
     * The first node stored at an index wins: later calls return it and ignore their argument. A
     * negative index counts as 0, and gaps are padded with null, so index 2 on an empty list adds
     * three entries.
     */
    public TerrainTile cacheTerrain(int slotIndex, TerrainTile terrain) {
        if (terrain == null) {
            return null;
        }
        int i = Math.max(0, slotIndex);
        if (slots == null) {
            slots = new ArrayList<>(i + 1);
        }
        while (slots.size() <= i) {
            slots.add(null);
        }
        TerrainTile current = slots.get(i);
        if (current == null) {
            current = terrain;
            slots.set(i, current);
        }
        return current;
    }
}
