/*
 * A key-to-value cache with two modes chosen by whether a weigher is given. Without one it uses a
 * HashMap that may grow to maxEntries before the least recently read entries are evicted down to
 * capacity. With one it uses an access-ordered LinkedHashMap bounded by both entry count and total
 * estimated bytes, and it counts hits, misses, evictions and skipped inserts. Timestamps come from
 * the client cycle counters. Every public method that touches the map is synchronized.
 */
package com.alrevia.xyren.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LruCache<V, K> {
    private static final float LOAD_FACTOR = 0.15f;
    private static final float TRIM_FRACTION = 0.875f;

    private final int capacity;
    private final int maxEntries;
    private final Weigher<K> weigher;
    private Map<V, Entry<K>> map;
    private long maxWeight;
    private long currentWeight;
    private long hitCount;
    private long missCount;
    private long evictionCount;
    private long skippedCount;
    private int nextTrimTime;

    public LruCache(int capacity) {
        this(capacity, 0, null);
    }

    public LruCache(int capacity, long maxWeight, Weigher<K> weigher) {
        this.capacity = capacity;
        this.weigher = weigher;
        this.maxWeight = Math.max(0, maxWeight);
        // The unweighted mode allows 15% slack, so capacity 100 gives (int)(100 + 15.0) = 115
        // entries before eviction starts.
        this.maxEntries = weigher == null ? (int) (capacity + capacity * LOAD_FACTOR) : capacity;
        // The first periodic trim may happen no earlier than 60 cycles after construction.
        this.nextTrimTime = currentTime() + 60;
        // weighted caches keep access order so the oldest entries are evicted first
        this.map = weigher == null ? new HashMap<>() : new LinkedHashMap<>(16, 0.75f, true);
    }

    public synchronized void add(V key, K value) {
        if (weigher != null) {
            // A floor of 1 makes every entry count against the limit, even when it is estimated at
            // zero bytes.
            long weight = Math.max(1, weigher.estimatedBytes(value));
            // Removing the old entry first keeps its weight from being counted twice. If the new
            // value is then skipped, the key is left absent.
            Entry<K> existing = map.remove(key);
            if (existing != null) {
                currentWeight -= existing.weight;
            }
            if (weight > maxWeight || capacity <= 0) {
                skippedCount++;
                return;
            }
            // Room is made for one more entry within both limits. Entries are removed in access
            // order, least recently used first.
            trim(capacity - 1, maxWeight - weight);
            Entry<K> entry = new Entry<>(value, currentTime());
            entry.weight = weight;
            map.put(key, entry);
            currentWeight += weight;
            return;
        }

        // With capacity 100, eviction starts at the 116th entry and removes the 16 oldest.
        map.put(key, new Entry<>(value, currentTime()));
        if (map.size() > maxEntries) {
            evictOldest(capacity);
        }
    }

    public synchronized K get(V key) {
        Entry<K> entry = map.get(key);
        if (entry == null) {
            if (weigher != null) {
                missCount++;
            }
            return null;
        }
        if (weigher != null) {
            hitCount++;
        }
        // In weighted mode, map.get has already moved the entry to the end of the access order.
        entry.lastAccess = currentTime();
        return entry.value;
    }

    public synchronized int size() {
        return map.size();
    }

    public int getCapacity() {
        return capacity;
    }

    public int getMaxEntries() {
        return maxEntries;
    }

    public synchronized void clear() {
        map.clear();
        currentWeight = 0;
    }

    public synchronized void setMaxWeight(long newMaxWeight) {
        if (weigher == null) {
            return;
        }
        maxWeight = Math.max(0, newMaxWeight);
        // The limit is applied at once, so lowering it evicts entries immediately.
        trim(capacity, maxWeight);
    }

    // size, current weight, max weight, hits, misses, evictions, skipped
    public synchronized long[] getStats() {
        return new long[] { map.size(), currentWeight, maxWeight, hitCount, missCount, evictionCount, skippedCount };
    }

    private void trim(int maxCount, long weightLimit) {
        Iterator<Entry<K>> iterator = map.values().iterator();
        // The loop stops once both limits hold or the map is empty.
        while ((map.size() > maxCount || currentWeight > weightLimit) && iterator.hasNext()) {
            Entry<K> entry = iterator.next();
            currentWeight -= entry.weight;
            iterator.remove();
            evictionCount++;
        }
    }

    public synchronized void forceTrim() {
        // Zeroing the deadline only bypasses the time check. Nothing happens in weighted mode or
        // below capacity.
        nextTrimTime = 0;
        trimIfNeeded();
    }

    public synchronized void scheduleTrim(int delay) {
        trimIfNeeded();
        // The next deadline is set whether or not the trim above removed anything.
        nextTrimTime = currentTime() + Math.max(0, delay);
    }

    private void trimIfNeeded() {
        if (weigher != null) {
            return;
        }
        int now = currentTime();
        if (map.size() < capacity || now < nextTrimTime) {
            return;
        }
        nextTrimTime = now + 60;
        // Capacity 100 trims to (int)(87.5) = 87 entries.
        evictOldest(Math.max(0, (int) (capacity * TRIM_FRACTION)));
    }

    private void evictOldest(int target) {
        // Sorts a snapshot by lastAccess ascending and removes the earliest. These removals do not
        // add to evictionCount.
        int excess = map.size() - target;
        if (excess <= 0) {
            return;
        }
        List<Map.Entry<V, Entry<K>>> list = new ArrayList<>(map.entrySet());
        list.sort((left, right) -> Integer.compare(left.getValue().lastAccess, right.getValue().lastAccess));
        for (int i = 0; i < excess && i < list.size(); i++) {
            map.remove(list.get(i).getKey());
        }
    }

    private static int currentTime() {
        // Uses the larger of the two client cycle counters.
        return Math.max(Client.loopCycle, Client.renderCycle);
    }

    public interface Weigher<T> {
        long estimatedBytes(T value);
    }

    private static final class Entry<K> {
        private final K value;
        private int lastAccess;
        private long weight;

        private Entry(K value, int lastAccess) {
            this.value = value;
            this.lastAccess = lastAccess;
        }
    }
}
