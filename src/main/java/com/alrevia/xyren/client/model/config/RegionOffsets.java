/*
 * Holds a fixed table from tile coordinates to an integer value, filled once by the static
 * initializer when the class first loads and read through the public map. Lookups rely on
 * TilePoint's equals and hashCode, so a query built with new TilePoint(x, y) finds an entry
 * whenever both coordinates match. A tile absent from the table gives null from Map.get, not zero.
 * Every entry shown maps to -141.
 */
package com.alrevia.xyren.client.model.config;

import java.util.HashMap;
import java.util.Map;

public final class RegionOffsets {
    /**
     * A plain HashMap with no wrapping, so entries put later by any caller join or overwrite this
     * table; putting the same tile twice keeps only the last value.
     */
    public static final Map<TilePoint, Integer> regionOffsets =
            new HashMap<>();
    static {
        // A single tile one step further along x than the first entry of the run that follows, so
        // it extends that path by one tile.
        regionOffsets.put(new TilePoint(3236, 3152), -141);

        // An unbroken path of 40 tiles, each differing from the previous one by exactly one in x
        // or y, spanning x 3222 to 3235 and y 3144 to 3154; insertion order has no effect on
        // lookups.
        regionOffsets.put(new TilePoint(3235, 3152), -141);
        regionOffsets.put(new TilePoint(3235, 3151), -141);
        regionOffsets.put(new TilePoint(3235, 3150), -141);
        regionOffsets.put(new TilePoint(3235, 3149), -141);
        regionOffsets.put(new TilePoint(3234, 3149), -141);
        regionOffsets.put(new TilePoint(3234, 3148), -141);
        regionOffsets.put(new TilePoint(3234, 3147), -141);
        regionOffsets.put(new TilePoint(3233, 3147), -141);
        regionOffsets.put(new TilePoint(3233, 3146), -141);
        regionOffsets.put(new TilePoint(3232, 3146), -141);
        regionOffsets.put(new TilePoint(3231, 3146), -141);
        regionOffsets.put(new TilePoint(3231, 3145), -141);
        regionOffsets.put(new TilePoint(3230, 3145), -141);
        regionOffsets.put(new TilePoint(3230, 3144), -141);
        regionOffsets.put(new TilePoint(3229, 3144), -141);
        regionOffsets.put(new TilePoint(3228, 3144), -141);
        regionOffsets.put(new TilePoint(3227, 3144), -141);
        regionOffsets.put(new TilePoint(3226, 3144), -141);
        regionOffsets.put(new TilePoint(3225, 3144), -141);
        regionOffsets.put(new TilePoint(3225, 3145), -141);
        regionOffsets.put(new TilePoint(3224, 3145), -141);
        regionOffsets.put(new TilePoint(3223, 3145), -141);
        regionOffsets.put(new TilePoint(3223, 3146), -141);
        regionOffsets.put(new TilePoint(3222, 3146), -141);
        regionOffsets.put(new TilePoint(3222, 3147), -141);
        regionOffsets.put(new TilePoint(3222, 3148), -141);
        regionOffsets.put(new TilePoint(3222, 3149), -141);
        regionOffsets.put(new TilePoint(3222, 3150), -141);
        regionOffsets.put(new TilePoint(3223, 3150), -141);
        regionOffsets.put(new TilePoint(3223, 3151), -141);
        regionOffsets.put(new TilePoint(3224, 3151), -141);
        regionOffsets.put(new TilePoint(3224, 3152), -141);
        regionOffsets.put(new TilePoint(3225, 3152), -141);
        regionOffsets.put(new TilePoint(3226, 3152), -141);
        regionOffsets.put(new TilePoint(3226, 3153), -141);
        regionOffsets.put(new TilePoint(3227, 3153), -141);
        regionOffsets.put(new TilePoint(3228, 3153), -141);
        regionOffsets.put(new TilePoint(3229, 3153), -141);
        regionOffsets.put(new TilePoint(3230, 3153), -141);
        regionOffsets.put(new TilePoint(3230, 3154), -141);

        // A second unbroken path of 29 tiles with the same one-step spacing, spanning x 3142 to
        // 3152 and y 3142 to 3152, separated from the first path by a gap of about 70 tiles along
        // x.
        regionOffsets.put(new TilePoint(3152, 3147), -141);
        regionOffsets.put(new TilePoint(3152, 3146), -141);
        regionOffsets.put(new TilePoint(3151, 3146), -141);
        regionOffsets.put(new TilePoint(3151, 3145), -141);
        regionOffsets.put(new TilePoint(3151, 3144), -141);
        regionOffsets.put(new TilePoint(3150, 3144), -141);
        regionOffsets.put(new TilePoint(3150, 3143), -141);
        regionOffsets.put(new TilePoint(3149, 3143), -141);
        regionOffsets.put(new TilePoint(3149, 3142), -141);
        regionOffsets.put(new TilePoint(3148, 3142), -141);
        regionOffsets.put(new TilePoint(3147, 3142), -141);
        regionOffsets.put(new TilePoint(3146, 3142), -141);
        regionOffsets.put(new TilePoint(3145, 3142), -141);
        regionOffsets.put(new TilePoint(3144, 3142), -141);
        regionOffsets.put(new TilePoint(3144, 3143), -141);
        regionOffsets.put(new TilePoint(3143, 3143), -141);
        regionOffsets.put(new TilePoint(3143, 3144), -141);
        regionOffsets.put(new TilePoint(3142, 3144), -141);
        regionOffsets.put(new TilePoint(3142, 3145), -141);
        regionOffsets.put(new TilePoint(3142, 3146), -141);
        regionOffsets.put(new TilePoint(3142, 3147), -141);
        regionOffsets.put(new TilePoint(3142, 3148), -141);
        regionOffsets.put(new TilePoint(3142, 3149), -141);
        regionOffsets.put(new TilePoint(3143, 3149), -141);
        regionOffsets.put(new TilePoint(3143, 3150), -141);
        regionOffsets.put(new TilePoint(3144, 3150), -141);
        regionOffsets.put(new TilePoint(3144, 3151), -141);
        regionOffsets.put(new TilePoint(3144, 3152), -141);
        regionOffsets.put(new TilePoint(3145, 3152), -141);
    }
}
