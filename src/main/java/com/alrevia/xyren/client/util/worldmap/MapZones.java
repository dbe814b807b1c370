/*
 * Decides whether a tile may be revealed by checking a fixed list of rectangular zones first, then
 * a playable-area test combined with a coordinate cut. A tile inside any zone is allowed at once,
 * whatever the other rules say. Otherwise it must lie in the playable area and have y of at least
 * 3904 or x of at least 3198. All rectangles include both of their bounds. Most zones apply to
 * every plane; two are tied to a single plane.
 */
package com.alrevia.xyren.client.util.worldmap;

/**
 * Decides which map tiles may be revealed: tiles inside one of the listed
 * zones, or tiles inside the playable area that also pass a coordinate cut.
 */
final class MapZones
{
    private static final class Zone
    {
        private final int minX;
        private final int minY;
        private final int maxX;
        private final int maxY;
        private final int plane;

        Zone(final int minX, final int minY, final int maxX, final int maxY, final int plane)
        {
            this.minX = minX;
            this.minY = minY;
            this.maxX = maxX;
            this.maxY = maxY;
            this.plane = plane;
        }

        /** A negative plane matches every plane. */
        boolean contains(final int x, final int y, final int plane)
        {
            return (this.plane < 0 || this.plane == plane) && inRect(x, y, minX, minY, maxX, maxY);
        }
    }

    /**
     * Each zone is tested until one contains the tile. The two zoneOnPlane entries overlap in x
     * and y but apply only on planes 2 and 0 respectively.
     */
    private static final Zone[] zones =
    {
        zone(3040, 3553, 3091, 3582),
        zone(3148, 3917, 3164, 3938),
        zone(3038, 3904, 3083, 3990),
        zone(3106, 3554, 3138, 3574),
        zone(3006, 3608, 3018, 3630),
        zone(3020, 3622, 3038, 3641),
        zone(3084, 3609, 3110, 3651),
        zone(3055, 3549, 3067, 3563),
        zone(3016, 3712, 3067, 3776),
        zone(3115, 3524, 3389, 3903),
        zoneOnPlane(3405, 3555, 3430, 3579, 2),
        zoneOnPlane(3400, 3563, 3455, 3585, 0),
        zone(2695, 9414, 2748, 9467),
        zone(2953, 3680, 2986, 3707),
        zone(2823, 9761, 2879, 9820),
        zone(3455, 9470, 3520, 9535),
        zone(3130, 2952, 3202, 2992),
        zone(3263, 2902, 3380, 3008),
        zone(3211, 2877, 3253, 2919),
        zone(2600, 3563, 2950, 3725),
        zone(3305, 9361, 3325, 9393),
        zone(2290, 3825, 2430, 3920),
        zone(2920, 4360, 2970, 4405),
        zone(2944, 3807, 2967, 3833),
        zone(2880, 4419, 2942, 4478),
        zone(2491, 10110, 2562, 10180),
        zone(2909, 5186, 2942, 5221),
        zone(2820, 5210, 2945, 5370)
    };

    static boolean isAllowed(final int x, final int y, final int plane)
    {
        for (Zone zone : zones)
        {
            if (zone.contains(x, y, plane))
            {
                return true;
            }
        }

        // Example: (3100, 3600, 0) is in no zone and lies in the playable area, but its y is below
        // 3904 and its x below 3198, so it is refused. (3100, 3950, 0) follows the same path and
        // is allowed because y >= 3904.
        if (!isInPlayableArea(x, y))
        {
            return false;
        }

        return y >= 3904 || x >= 3198;
    }

    /**
     * The tile must lie in at least one of the allowed regions and in none of
     * the excluded rectangles.
     */
    private static boolean isInPlayableArea(final int x, final int y)
    {
        // The main box excludes x = 2940 and x = 3390 but includes both of its y bounds, while the
        // two inRect alternatives include all of their edges.
        boolean allow =
               (x > 2940 && x < 3390 && y >= 3524 && y <= 3975)
            || inRect(x, y, 3010, 10055, 3135, 10175)
            || inRect(x, y, 2850, 3910, 2940, 3960);
        if (!allow)
        {
            return false;
        }

        // Carves small rectangles out of the allowed area. A tile in any of them is refused here,
        // though a zone containing it still wins in isAllowed because zones are checked first.
        return !(inRect(x, y, 3005, 3524, 3025, 3543)
              || inRect(x, y, 2996, 3524, 3033, 3528)
              || inRect(x, y, 2996, 3524, 3004, 3537)
              || inRect(x, y, 3026, 3528, 3029, 3533)
              || inRect(x, y, 2932, 3673, 2951, 3695));
    }

    private static boolean inRect(final int x, final int y, final int minX, final int minY, final int maxX, final int maxY)
    {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static Zone zone(final int minX, final int minY, final int maxX, final int maxY)
    {
        // A plane of -1 makes Zone.contains match the zone on every plane.
        return new Zone(minX, minY, maxX, maxY, -1);
    }

    private static Zone zoneOnPlane(final int minX, final int minY, final int maxX, final int maxY, final int plane)
    {
        return new Zone(minX, minY, maxX, maxY, plane);
    }

    private MapZones()
    {
    }
}
