package com.alrevia.xyren.client.render.terrain;

// Cache budget and timestamp policy.
final class CacheTuning {
  static final long trimMarginMs = 5000L;
  static final long longTtlMs = 900000L;
  static final long shortTtlMs = 15000L;
  static final long oneSecondMs = 1000L;
  static final long activeWindow = 50331648L;
  static final int minLimit = 64;
  static final int midLimit = 256;
  static final int maxLimit = 65536;

  private CacheTuning() {}

  /**
   * Capacity is floored at 1, and idle at 0 if the clock goes back. Active takes precedence over
   * over-budget. Being 100 over budget gives limit 164, and 300 over caps it at 256.
   */
  static CachePolicy policyFor(int count, int capacity, long now, long lastUsedAt, boolean force) {
    int safeCapacity = Math.max(1, capacity);
    long idle = Math.max(0L, now - lastUsedAt);
    boolean overBudget = count > safeCapacity;
    boolean active = idle < activeWindow;
    int overBudgetCount = overBudget ? count - safeCapacity : 0;
    // The long TTL applies only when under budget and not active.
    long ttl = !overBudget && !active ? longTtlMs : shortTtlMs;
    int limit;
    if (force) {
      limit = maxLimit;
    } else if (active) {
      limit = midLimit;
    } else if (overBudget) {
      limit = Math.max(minLimit, Math.min(midLimit, overBudgetCount + minLimit));
    } else {
      limit = minLimit;
    }
    return new CachePolicy(idle, overBudget, active, ttl, limit, force);
  }

  /**
   * Forced policies evict nothing here. Recently active ones evict up to 256 even under capacity,
   * but never more than candidates.
   */
  static int evictionCount(int count, int capacity, int candidates, CachePolicy policy) {
    if (policy.forced || candidates <= 0) return 0;
    int toCapacity = Math.max(0, count - Math.max(1, capacity));
    return Math.min(candidates, Math.max(toCapacity, policy.recentlyActive ? midLimit : 0));
  }

  static long adjustTimestamp(long timestampMs, int count, int scanLimit, boolean firstPass) {
    // Only a first pass that reaches scanLimit shifts the timestamp back.
    if (!firstPass || count < scanLimit) return timestampMs;
    return timestampMs - 4900L;
  }


  // Values computed by policyFor.
  static final class CachePolicy {
    final long idleMillis;
    final boolean overCapacity;
    final boolean recentlyActive;
    final long timeoutMs;
    final int limit;
    final boolean forced;

    CachePolicy(long idleMillis, boolean overCapacity, boolean recentlyActive, long timeoutMs, int limit, boolean forced) {
      this.idleMillis = idleMillis;
      this.overCapacity = overCapacity;
      this.recentlyActive = recentlyActive;
      this.timeoutMs = timeoutMs;
      this.limit = limit;
      this.forced = forced;
    }
  }
}
