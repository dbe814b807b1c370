/*
 * Holds a fixed table that maps tile coordinates, wrapped in PackedPoint keys, to an integer
 * override value, filled once by a static initializer when the class is first used. Two groups of
 * puts each trace a connected chain of tiles, with every key one step along x or y from the one
 * before. Every entry carries the same value, -141. The class has no methods, so callers read or
 * change the public map directly.
 */
package com.alrevia.xyren.client.model.floor;

import java.util.HashMap;
import java.util.Map;

/**
 * Static config for floor overrides keyed by tile coordinates.
 */
public final class FloorColorMap {

    /**
     * Public and mutable, and HashMap adds no synchronization, so any code can add, replace or
     * remove entries after class initialization. A lookup made with a newly built PackedPoint
     * finds an entry only if PackedPoint compares and hashes by its coordinates. Putting a key
     * that is already present replaces its value rather than adding a second entry.
     */
    public static final Map<PackedPoint, Integer> hueOverrides = new HashMap<PackedPoint, Integer>();

    static {
        // First chain: 41 puts spanning x 3222 to 3236 and y 3144 to 3154. It starts at (3236,
        // 3152) and moves one tile per put, for example to (3235, 3152) and then (3235, 3151),
        // ending at (3230, 3154). The end is not next to the start, so the chain is an open path
        // rather than a closed loop.
        hueOverrides.put(new PackedPoint(3236, 3152), -141);
        hueOverrides.put(new PackedPoint(3235, 3152), -141);
        hueOverrides.put(new PackedPoint(3235, 3151), -141);
        hueOverrides.put(new PackedPoint(3235, 3150), -141);
        hueOverrides.put(new PackedPoint(3235, 3149), -141);
        hueOverrides.put(new PackedPoint(3234, 3149), -141);
        hueOverrides.put(new PackedPoint(3234, 3148), -141);
        hueOverrides.put(new PackedPoint(3234, 3147), -141);
        hueOverrides.put(new PackedPoint(3233, 3147), -141);
        hueOverrides.put(new PackedPoint(3233, 3146), -141);
        hueOverrides.put(new PackedPoint(3232, 3146), -141);
        hueOverrides.put(new PackedPoint(3231, 3146), -141);
        hueOverrides.put(new PackedPoint(3231, 3145), -141);
        hueOverrides.put(new PackedPoint(3230, 3145), -141);
        hueOverrides.put(new PackedPoint(3230, 3144), -141);
        hueOverrides.put(new PackedPoint(3229, 3144), -141);
        hueOverrides.put(new PackedPoint(3228, 3144), -141);
        hueOverrides.put(new PackedPoint(3227, 3144), -141);
        hueOverrides.put(new PackedPoint(3226, 3144), -141);
        hueOverrides.put(new PackedPoint(3225, 3144), -141);
        hueOverrides.put(new PackedPoint(3225, 3145), -141);
        hueOverrides.put(new PackedPoint(3224, 3145), -141);
        hueOverrides.put(new PackedPoint(3223, 3145), -141);
        hueOverrides.put(new PackedPoint(3223, 3146), -141);
        hueOverrides.put(new PackedPoint(3222, 3146), -141);
        hueOverrides.put(new PackedPoint(3222, 3147), -141);
        hueOverrides.put(new PackedPoint(3222, 3148), -141);
        hueOverrides.put(new PackedPoint(3222, 3149), -141);
        hueOverrides.put(new PackedPoint(3222, 3150), -141);
        hueOverrides.put(new PackedPoint(3223, 3150), -141);
        hueOverrides.put(new PackedPoint(3223, 3151), -141);
        hueOverrides.put(new PackedPoint(3224, 3151), -141);
        hueOverrides.put(new PackedPoint(3224, 3152), -141);
        hueOverrides.put(new PackedPoint(3225, 3152), -141);
        hueOverrides.put(new PackedPoint(3226, 3152), -141);
        hueOverrides.put(new PackedPoint(3226, 3153), -141);
        hueOverrides.put(new PackedPoint(3227, 3153), -141);
        hueOverrides.put(new PackedPoint(3228, 3153), -141);
        hueOverrides.put(new PackedPoint(3229, 3153), -141);
        hueOverrides.put(new PackedPoint(3230, 3153), -141);
        hueOverrides.put(new PackedPoint(3230, 3154), -141);

        // Second chain: 29 puts spanning x 3142 to 3152 and y 3142 to 3152, again one tile per
        // step, from (3152, 3147) to (3145, 3152). Its x range does not overlap the first chain's,
        // so the two groups never overwrite each other's keys.
        hueOverrides.put(new PackedPoint(3152, 3147), -141);
        hueOverrides.put(new PackedPoint(3152, 3146), -141);
        hueOverrides.put(new PackedPoint(3151, 3146), -141);
        hueOverrides.put(new PackedPoint(3151, 3145), -141);
        hueOverrides.put(new PackedPoint(3151, 3144), -141);
        hueOverrides.put(new PackedPoint(3150, 3144), -141);
        hueOverrides.put(new PackedPoint(3150, 3143), -141);
        hueOverrides.put(new PackedPoint(3149, 3143), -141);
        hueOverrides.put(new PackedPoint(3149, 3142), -141);
        hueOverrides.put(new PackedPoint(3148, 3142), -141);
        hueOverrides.put(new PackedPoint(3147, 3142), -141);
        hueOverrides.put(new PackedPoint(3146, 3142), -141);
        hueOverrides.put(new PackedPoint(3145, 3142), -141);
        hueOverrides.put(new PackedPoint(3144, 3142), -141);
        hueOverrides.put(new PackedPoint(3144, 3143), -141);
        hueOverrides.put(new PackedPoint(3143, 3143), -141);
        hueOverrides.put(new PackedPoint(3143, 3144), -141);
        hueOverrides.put(new PackedPoint(3142, 3144), -141);
        hueOverrides.put(new PackedPoint(3142, 3145), -141);
        hueOverrides.put(new PackedPoint(3142, 3146), -141);
        hueOverrides.put(new PackedPoint(3142, 3147), -141);
        hueOverrides.put(new PackedPoint(3142, 3148), -141);
        hueOverrides.put(new PackedPoint(3142, 3149), -141);
        hueOverrides.put(new PackedPoint(3143, 3149), -141);
        hueOverrides.put(new PackedPoint(3143, 3150), -141);
        hueOverrides.put(new PackedPoint(3144, 3150), -141);
        hueOverrides.put(new PackedPoint(3144, 3151), -141);
        hueOverrides.put(new PackedPoint(3144, 3152), -141);
        hueOverrides.put(new PackedPoint(3145, 3152), -141);
    }
}
