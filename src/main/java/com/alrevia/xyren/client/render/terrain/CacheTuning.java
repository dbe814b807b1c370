package com.alrevia.xyren.client.render.terrain;

// Cache budget and timestamp policy.
final class CacheTuning {
  static final long trimMarginMs = 5000L;
  static final long longTtlMs = 900000L;
  static final long shortTtlMs = 15000L;
  static final long oneSecondMs = 1000L;
  static final long lowHeapBytes = 50331648L;
  static final int minLimit = 64;
  static final int midLimit = 256;
  static final int maxLimit = 65536;

  private CacheTuning() {}

  /**
   * Capacity is floored at 1, and free heap at 0. Low heap takes precedence over
   * over-budget. Being 100 over budget gives limit 164, and 300 over caps it at 256.
   */
  static CachePolicy policyFor(int count, int capacity, long maxHeap, long usedHeap, boolean force) {
    int safeCapacity = Math.max(1, capacity);
    long freeHeap = Math.max(0L, maxHeap - usedHeap);
    boolean overBudget = count > safeCapacity;
    boolean lowHeap = freeHeap < lowHeapBytes;
    int overBudgetCount = overBudget ? count - safeCapacity : 0;
    // The long TTL applies only when under budget and not low on heap.
    long ttl = !overBudget && !lowHeap ? longTtlMs : shortTtlMs;
    int limit;
    if (force) {
      limit = maxLimit;
    } else if (lowHeap) {
      limit = midLimit;
    } else if (overBudget) {
      limit = Math.max(minLimit, Math.min(midLimit, overBudgetCount + minLimit));
    } else {
      limit = minLimit;
    }
    return new CachePolicy(freeHeap, overBudget, lowHeap, ttl, limit, force);
  }

  /**
   * Forced policies evict nothing here. Low-heap ones evict up to 256 even under capacity,
   * but never more than candidates.
   */
  static int evictionCount(int count, int capacity, int candidates, CachePolicy policy) {
    if (policy.forced || candidates <= 0) return 0;
    int toCapacity = Math.max(0, count - Math.max(1, capacity));
    return Math.min(candidates, Math.max(toCapacity, policy.lowHeap ? midLimit : 0));
  }

  static long adjustTimestamp(long timestampMs, int count, int scanLimit, boolean firstPass) {
    // Only a first pass that reaches scanLimit shifts the timestamp back.
    if (!firstPass || count < scanLimit) return timestampMs;
    return timestampMs - 4900L;
  }


  // Values computed by policyFor.
  static final class CachePolicy {
    final long freeHeapBytes;
    final boolean overCapacity;
    final boolean lowHeap;
    final long timeoutMs;
    final int limit;
    final boolean forced;

    CachePolicy(long freeHeapBytes, boolean overCapacity, boolean lowHeap, long timeoutMs, int limit, boolean forced) {
      this.freeHeapBytes = freeHeapBytes;
      this.overCapacity = overCapacity;
      this.lowHeap = lowHeap;
      this.timeoutMs = timeoutMs;
      this.limit = limit;
      this.forced = forced;
    }
  }
}
