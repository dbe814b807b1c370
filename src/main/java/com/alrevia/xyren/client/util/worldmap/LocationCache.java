/*
 * Keeps one shared, thread-safe table of location entries. Each slot is identified by x, y, plane
 * and a type key from CollisionMap.keyFor, so two entries whose types map to the same key replace
 * each other on a tile. add writes into the table and reports whether anything changed. findNear
 * scans every entry within a square area and returns the matches in a fixed sorted order, and
 * clear and size act on the whole table. All state lives in the static map, so every caller in the
 * process sees the same entries.
 */
package com.alrevia.xyren.client.util.worldmap;

import com.alrevia.xyren.client.scene.CollisionMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registry of map locations, keyed by position, plane and type group.
 */
public final class LocationCache
{
    /**
     * ConcurrentHashMap lets add and findNear run on different threads without outside locking.
     * findNear's iteration is weakly consistent and may or may not see entries added at the same
     * time.
     */
    private static final ConcurrentHashMap<Key, Entry> entries = new ConcurrentHashMap<Key, Entry>();

    /** Stores the entry; returns true if it differs from the one it replaced. */
    public static boolean add(int id, int x, int y, int plane, int type, int extra)
    {
        // Only planes 0 to 3 are stored; any other plane is dropped and reported as no change.
        if (plane < 0 || plane > 3)
            return false;
        Key key = new Key(x, y, plane, toTypeKey(type));
        Entry entry = new Entry(id, x, y, plane, type, extra);
        // put returns the replaced entry or null, and sameAs(null) is false, so a first insert
        // reports true while re-adding an identical entry reports false. The key uses the type key
        // but sameAs compares the raw type, so a different type with the same key counts as a
        // change.
        return !entry.sameAs(entries.put(key, entry));
    }

    static List<Entry> findNear(int x, int y, int radius)
    {
        // The area is half-open and starts at (x, y). With x = 3200, y = 3200 and radius 8,
        // entries with x and y in 3200..3207 are kept, and a radius of zero or less returns an
        // empty list.
        int maxX = x + radius;
        int maxY = y + radius;
        List<Entry> result = new ArrayList<Entry>();
        for (Entry entry : entries.values())
        {
            if (entry.x >= x && entry.x < maxX && entry.y >= y && entry.y < maxY)
                result.add(entry);
        }
        // Sorts by plane, then x, then y, then type key, so the result does not depend on hash-map
        // iteration order. Two entries cannot tie on all four fields, because those fields form
        // the map key.
        Collections.sort(result, new Comparator<Entry>()
        {
            public int compareEntries(Entry first, Entry second)
            {
                int result = Integer.compare(first.plane, second.plane);
                if (result == 0)
                    result = Integer.compare(first.x, second.x);
                if (result == 0)
                    result = Integer.compare(first.y, second.y);
                if (result == 0)
                    result = Integer.compare(toTypeKey(first.type), toTypeKey(second.type));
                return result;
            }

            @Override
            public int compare(Entry first, Entry second)
            {
                return compareEntries(first, second);
            }
        });
        return result;
    }

    private static int toTypeKey(int type)
    {
        return CollisionMap.keyFor(type);
    }

    static void clear()
    {
        entries.clear();
    }

    static int size()
    {
        return entries.size();
    }

    private LocationCache()
    {
    }

    private static final class Key
    {
        private final int x;
        private final int y;
        private final int plane;
        private final int typeKey;

        Key(int x, int y, int plane, int typeKey)
        {
            this.x = x;
            this.y = y;
            this.plane = plane;
            this.typeKey = typeKey;
        }

        @Override
        public int hashCode()
        {
            // Combines all four fields with the usual multiplier of 31, which keeps it consistent
            // with equals below.
            return 31 * (31 * (31 * x + y) + plane) + typeKey;
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object)
                return true;
            if (!(object instanceof Key))
                return false;
            Key other = (Key)object;
            return x == other.x && y == other.y && plane == other.plane && typeKey == other.typeKey;
        }
    }

    public static final class Entry
    {
        public final int id;
        public final int x;
        public final int y;
        public final int plane;
        public final int type;
        public final int extra;

        Entry(int id, int x, int y, int plane, int type, int extra)
        {
            this.id = id;
            this.x = x;
            this.y = y;
            this.plane = plane;
            this.type = type;
            this.extra = extra;
        }

        boolean sameAs(Entry o)
        {
            // Compares every field, including the raw type and extra that the key does not use.
            return o != null && id == o.id && x == o.x && y == o.y
                    && plane == o.plane && type == o.type && extra == o.extra;
        }
    }
}
