/*
 * Computes a plan for one chunk-load interval from the resident chunk count, its cap, time since
 * the last shrink, and a pressure flag. plan feeds evictionCount, which reads its forced and
 * underFloor flags. applyPressureDiscount adjusts the shrink timestamp that a caller may later
 * pass to plan. None of the methods keep state.
 */
package com.alrevia.xyren.client.render.terrain;

/**
 * Pure-function plan for one interval of the chunk-load budget policy.
 *
 * <p>The long idle interval applies only when the resident count is within
 * {@code chunkLoadMax} and the last shrink is not recent; otherwise the
 * medium interval is used.
 */
final class ChunkLoadBudget {
    static final long SHORT_INTERVAL_MS = 5_000L;
    static final long LONG_INTERVAL_MS = 900_000L;
    static final long MEDIUM_INTERVAL_MS = 15_000L;
    static final long TICK_MS = 1_000L;
    static final long LOW_MEMORY_BYTES = 48L * 1024L * 1024L;
    static final int MIN_BATCH = 64;
    static final int MAX_BATCH = 256;
    static final int FORCED_BATCH = 0x10000;

    private ChunkLoadBudget() {
    }

    static BudgetPlan plan(int resident, int chunkLoadMax, long nowMillis, long lastShrinkEpochMillis,
            boolean immediatePressure) {
        // A zero or negative chunkLoadMax acts as a cap of 1.
        int cap = Math.max(1, chunkLoadMax);
        // Clamped to zero, so a shrink timestamp in the future never gives a negative age.
        long msSinceShrink = Math.max(0L, nowMillis - lastShrinkEpochMillis);
        boolean overBudget = resident > cap;
        boolean lowMemory = msSinceShrink < LOW_MEMORY_BYTES;
        int pressure = overBudget ? resident - cap : 0;
        long intervalMillis;
        if (overBudget) {
            intervalMillis = MEDIUM_INTERVAL_MS;
        } else if (lowMemory) {
            intervalMillis = MEDIUM_INTERVAL_MS;
        } else {
            intervalMillis = LONG_INTERVAL_MS;
        }
        int loadBatch;
        if (immediatePressure) {
            loadBatch = FORCED_BATCH;
        } else if (lowMemory) {
            loadBatch = MAX_BATCH;
        } else if (overBudget) {
            // The batch grows with the overflow, for example: resident 250 and cap 200 give
            // pressure 50 and batch 114; pressure 300 is capped at 256.
            loadBatch = Math.max(MIN_BATCH, Math.min(MAX_BATCH, pressure + MIN_BATCH));
        } else {
            loadBatch = MIN_BATCH;
        }
        // lowMemory is stored as the plan's underFloor field.
        return new BudgetPlan(msSinceShrink, overBudget, lowMemory, intervalMillis, loadBatch, immediatePressure);
    }

    static int evictionCount(int resident, int chunkLoadMax, int pendingRemove, BudgetPlan plan) {
        // A forced plan, or no pending removals, evicts nothing.
        if (plan.forced || pendingRemove <= 0) {
            return 0;
        }
        // Example: resident 300, cap 200, 50 pending and underFloor false give min(50, max(100,
        // 0)) = 50; with underFloor true, up to 256 pending removals are allowed.
        int overBudget = Math.max(0, resident - Math.max(1, chunkLoadMax));
        int floor = plan.underFloor ? MAX_BATCH : 0;
        return Math.min(pendingRemove, Math.max(overBudget, floor));
    }

    static long applyPressureDiscount(long lastShrinkEpochMillis, int immediateReturnHeapMb,
            int pressureHeapMb, boolean immediatePressure) {
        // Moves the timestamp 4900 ms earlier, so msSinceShrink in a later plan comes out 4900 ms
        // larger.
        if (immediatePressure && immediateReturnHeapMb >= pressureHeapMb) {
            return lastShrinkEpochMillis - 4900L;
        }
        return lastShrinkEpochMillis;
    }

    static final class BudgetPlan {
        final long msSinceShrink;
        final boolean overBudget;
        final boolean underFloor;
        final long intervalMillis;
        final int loadBatch;
        final boolean forced;

        BudgetPlan(long msSinceShrink, boolean overBudget, boolean underFloor,
                long intervalMillis, int loadBatch, boolean forced) {
            this.msSinceShrink = msSinceShrink;
            this.overBudget = overBudget;
            this.underFloor = underFloor;
            this.intervalMillis = intervalMillis;
            this.loadBatch = loadBatch;
            this.forced = forced;
        }
    }
}
