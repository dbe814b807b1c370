/*
 * Runs in one of two modes, chosen by whether a weigher is given; type parameter V is the key and
 * K is the value. Without a weigher, entries live in a HashMap stamped with the client cycle. Once
 * the entry count exceeds softLimit, the entries with the oldest stamps are removed down to
 * maxSize, and trimIfDue can cut the cache to 87.5% when it is full. With a weigher, an
 * access-ordered LinkedHashMap is used, entries are evicted from the least recently used end to
 * keep both count and total weight within limits, and hit, miss and rejection counters are kept.
 */
package com.alrevia.xyren.client.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WeightedLruCache<V, K> {
	private static final float OVERHEAD_RATIO = 0.15f;
	private static final float TRIM_RATIO = 0.875f;
	private final int softLimit;
	private final int maxSize;
	private int nextTrimTime;
	private Map<V, CacheEntry<K>> map;
	private final Weigher<K> weigher;
	private long maxWeight;
	private long currentWeight;
	private long hitCount;
	private long missCount;
	private long evictionCount;
	private long rejectedCount;

	public WeightedLruCache(int maxSize) {
		this(maxSize, 0L, null);
	}

	public WeightedLruCache(int maxSize, long maxWeight, Weigher<K> weigher) {
		this.maxSize = maxSize;
		this.weigher = weigher;
		this.maxWeight = Math.max(0L, maxWeight);
		// Without a weigher, maxSize 100 gives a softLimit of 115. With a weigher, the limit is
		// maxSize itself.
		this.softLimit = weigher == null ? (int) (maxSize + (OVERHEAD_RATIO * maxSize)) : maxSize;
		this.nextTrimTime = currentTime() + 60;
		// Weighted caches keep access order so iteration starts at the least recently used entry.
		this.map = weigher == null ? new HashMap<V, CacheEntry<K>>() : new LinkedHashMap<V, CacheEntry<K>>(16, 0.75f, true);
	}

	public synchronized void add(V key, K value) {
		if (weigher != null) {
			long weight = Math.max(1L, weigher.estimatedBytes(value));
			// The old entry is removed first so its weight is released and the key is re-inserted
			// at the most recently used end. If the new value is then rejected, the old entry
			// stays removed.
			CacheEntry<K> existing = map.remove(key);
			if (existing != null) {
				currentWeight -= existing.weight;
			}
			if (weight > maxWeight || maxSize <= 0) {
				rejectedCount++;
				return;
			}
			// Makes room for one more entry and the new weight. For example, with maxWeight 1000
			// and a weight of 300, entries are evicted until the total is 700 or less.
			evictToLimits(maxSize - 1, maxWeight - weight);
			CacheEntry<K> entry = new CacheEntry<K>(value, currentTime());
			entry.weight = weight;
			map.put(key, entry);
			currentWeight += weight;
			return;
		}

		map.put(key, new CacheEntry<K>(value, currentTime()));
		// Eviction waits until the soft limit is exceeded and then cuts straight to maxSize. For
		// example, 116 entries with maxSize 100 lose the 16 oldest.
		if (map.size() > softLimit) {
			evictOldest(maxSize);
		}
	}

	public synchronized K get(V key) {
		CacheEntry<K> entry = map.get(key);
		if (entry == null) {
			if (weigher != null) {
				missCount++;
			}
			return null;
		}
		if (weigher != null) {
			hitCount++;
		}
		// Refreshes the stamp used by evictOldest. In weighted mode, the LinkedHashMap access
		// order also moves the entry to the most recently used end.
		entry.lastAccess = currentTime();
		return entry.value;
	}

	public synchronized int size() {
		return map.size();
	}

	public int getMaxSize() {
		return maxSize;
	}

	public int getSoftLimit() {
		return softLimit;
	}

	public synchronized void clear() {
		map.clear();
		currentWeight = 0L;
	}

	public synchronized void setMaxWeight(long maxWeight) {
		if (weigher == null) {
			return;
		}
		this.maxWeight = Math.max(0L, maxWeight);
		// Evicts at once, so lowering the limit shrinks the cache immediately rather than on the
		// next add.
		evictToLimits(maxSize, this.maxWeight);
	}

	/**
	 * The array order is size, current weight, maximum weight, hits, misses, evictions and
	 * rejections.
	 */
	public synchronized long[] getStats() {
		return new long[]{
			map.size(),
			currentWeight,
			maxWeight,
			hitCount,
			missCount,
			evictionCount,
			rejectedCount
		};
	}

	/**
	 * In weighted mode, iteration starts at the least recently used entry. The loop also stops
	 * when the map runs out of entries, so an oversized limit cannot loop forever.
	 */
	private void evictToLimits(int maxEntries, long maxWeight) {
		Iterator<CacheEntry<K>> iterator = map.values().iterator();
		while ((map.size() > maxEntries || currentWeight > maxWeight) && iterator.hasNext()) {
			CacheEntry<K> entry = iterator.next();
			currentWeight -= entry.weight;
			iterator.remove();
			evictionCount++;
		}
	}

	/**
	 * Clearing the gate lets a trim run now, but only if the size has reached maxSize.
	 */
	public synchronized void requestTrim() {
		nextTrimTime = 0;
		trimIfDue();
	}

	public synchronized void delayTrim(int minimumAge) {
		trimIfDue();
		nextTrimTime = currentTime() + Math.max(0, minimumAge);
	}

	private void trimIfDue() {
		if (weigher != null) {
			return;
		}
		int currentTime = currentTime();
		if (map.size() >= maxSize && currentTime >= nextTrimTime) {
			nextTrimTime = currentTime + 60;
			// For example, maxSize 100 trims down to 87 entries.
			evictOldest(Math.max(0, (int) (maxSize * TRIM_RATIO)));
		}
	}

	private void evictOldest(int maxEntries) {
		int removeCount = map.size() - maxEntries;
		if (removeCount <= 0) {
			return;
		}

		List<Map.Entry<V, CacheEntry<K>>> entries = new ArrayList<Map.Entry<V, CacheEntry<K>>>(map.entrySet());
		// The sort puts the smallest lastAccess stamps first. List.sort is stable, so ties keep
		// the map's iteration order.
		entries.sort((left, right) -> Integer.compare(left.getValue().lastAccess, right.getValue().lastAccess));
		for (int i = 0; i < removeCount && i < entries.size(); i++) {
			map.remove(entries.get(i).getKey());
		}
	}

	/**
	 * Uses the larger of the two client cycle counters, which are also the unit for the 60-cycle
	 * trim interval.
	 */
	private static int currentTime() {
		return Math.max(Client.loopCycle, Client.renderCycle);
	}

	public interface Weigher<T> {
		long estimatedBytes(T value);
	}

	private static final class CacheEntry<K> {
		private final K value;
		private int lastAccess;
		private long weight;

		private CacheEntry(K value, int lastAccess) {
			this.value = value;
			this.lastAccess = lastAccess;
		}
	}
}
