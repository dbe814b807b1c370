/*
 * Rebuilds a flat float buffer of up to 256 particles each time collectParticles runs. The
 * particles come from the trims and, when the world qualifies, the orders of a MaritimeWorld
 * snapshot. A TrackedState keyed by trim id records when each trim entered its current phase, and
 * that age drives fades and growth. The map is cleared whenever the world instance changes or has
 * no fresh snapshot. Entries that were not seen in the current pass are pruned. copyVertices
 * returns what the latest collectParticles call wrote, so the two must be called in that order.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.utils.IntMap;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.pathing.ObjectGrid;

public final class EffectParticleBuilder {
    static final int MAX_PARTICLES = 256;
    /**
     * The number of floats per particle; copyVertices needs a destination of at least count ×
     * STRIDE, at most 2816 floats.
     */
    private static final int STRIDE = 11;

    private static final float SHORT_DURATION = 0.24f;
    private static final float LONG_DURATION = 0.55f;

    private static final int TRAIL_LAYER = 3;
    private static final class TrackedState {
        int frame;
        /**
         * Starts at -1 so the first phase seen always counts as a change and stamps startNanos.
         */
        int state = -1;
        long startNanos;
        float trailX;
        float trailY;
        float trailZ;
        boolean hasTrail;
    }
    private final IntMap<TrackedState> states = new IntMap<TrackedState>();
    private final float[] vertices = new float[MAX_PARTICLES * STRIDE];
    private MaritimeWorld lastSnapshot;
    /**
     * Incremented on each collect pass that has a fresh snapshot; trims seen in the pass are
     * stamped with it so unseen ones can be pruned.
     */
    private int frame;
    private int count;

    public int collectParticles(MaritimeWorld world, ObjectGrid grid) {
        count = 0;
        boolean fresh = world != null && world.hasFreshSnapshot();
        // If the world is the same but stale, the map is cleared and lastSnapshot becomes null.
        // The next fresh call then clears it once more, because null differs from the world.
        if (lastSnapshot != world || !fresh) {
            states.clear();
            lastSnapshot = fresh ? world : null;
        }
        if (grid == null || !fresh) return 0;

        int gridTileX = grid.getBaseX();
        int gridTileY = grid.getBaseY();
        long nowNanos = System.nanoTime();
        frame++;

        for (MaritimeWorld.Trim trim : world.getTrims()) {
            TrackedState state = states.get(trim.id);
            if (state == null) {
                state = new TrackedState();
                states.put(trim.id, state);
                // The trail source is recorded only when a trim is first seen in phase 0, so a
                // trim that reaches phase 0 later gets no trail.
                if (trim.phase == 0) trackSource(world, trim, state);
            }
            state.frame = frame;
            // A phase change restarts the age clock, so every duration below is measured from
            // entering the current phase.
            if (state.state != trim.phase) {
                state.state = trim.phase;
                state.startNanos = nowNanos;
            }

            float age = (nowNanos - state.startNanos) * 1.0e-9f;
            float sceneX = world.getTrimA(trim);
            float sceneY = world.getTrimB(trim);
            // Converts tiles into local units at 128 per tile; the bounds test below keeps the
            // position inside 104 × 128 = 13312 units.
            float localX = (sceneX - gridTileX) * 128F;
            float localY = (sceneY - gridTileY) * 128F;
            if (localX < 0F || localY < 0F
                    || localX >= 104F * 128F || localY >= 104F * 128F) continue;
            float baseY = sampleHeight(grid, localX, localY, gridTileX, gridTileY);
            // The vessel fallback is used in every phase except 1.
            if (state.state != 1 && !Float.isFinite(baseY)) {
                // Fall back to the height under the owning ship.
                MaritimeWorld.Vessel vessel = world.findShip(trim.group);
                if (vessel != null) {
                    baseY = sampleHeight(grid,
                            (world.getVesselX(vessel) - gridTileX) * 128F,
                            (world.getVesselY(vessel) - gridTileY) * 128F,
                            gridTileX,
                            gridTileY);
                }
            }
            if (!Float.isFinite(baseY)) continue;

            // Phase 0 always emits a steady vertex of width 27 with frame 0. A trail vertex at the
            // recorded ship-side point also appears for 0.24 s. At age 0.12 its progress is 0.5,
            // giving width 85.5 and colour 0.5.
            if (state.state == 0) {
                addVertex(localX, baseY - world.getTrimC(trim) * 128F, localY,
                        27F, 1F, 0F, 0F);
                if (state.hasTrail && age < SHORT_DURATION) {
                    float progress = age / SHORT_DURATION;
                    addVertex((state.trailX - gridTileX) * 128F,
                            baseY - state.trailZ * 128F,
                            (state.trailY - gridTileY) * 128F,
                            52F + 67F * progress,
                            1F - progress,
                            TRAIL_LAYER,
                            progress);
                }
            } else {
                // Other phases emit one vertex only during their first 0.55 s. Phase 1 takes its
                // altitude from the wind model at the current sim time, and other phases use the
                // trim's third coordinate. At progress 0.5 the width is 126.5, the colour is 0.5
                // and y is lowered by a further 16.5. The phase value itself is passed as frameX.
                if (age >= LONG_DURATION) continue;
                float progress = age / LONG_DURATION;
                float altitude = state.state == 1
                        ? world.getWindModel().getHeight(world.getSimTime(),
                        sceneX,
                        sceneY)
                        : world.getTrimC(trim);
                addVertex(localX,
                        baseY - altitude * 128F - 23F * progress - 5F,
                        localY,
                        74F + 105F * progress,
                        1F - progress,
                        state.state,
                        progress);
            }
        }
        // Removes through the IntMap iterator so the map can be pruned while it is walked.
        for (IntMap.Entries<TrackedState> it = states.entries(); it.hasNext;) {
            if (it.next().value.frame != frame) it.remove();
        }

        // Only orders with action 14 produce area effects, and only when the world reports level
        // 28 or above. The loop stops once the buffer is full.
        if (world.isLevelAtLeast28()) {
            for (MaritimeWorld.Order order : world.getOrders()) {
                if (count >= MAX_PARTICLES) break;
                if (order.action == 14) addAreaEffect(world, grid, order, gridTileX, gridTileY);
            }
        }
        return count;
    }

    private void addAreaEffect(MaritimeWorld world, ObjectGrid grid, MaritimeWorld.Order order,
            int gridTileX, int gridTileY) {
        // The effect is placed at the order's target point, but its base height is sampled under
        // the ordering vessel.
        MaritimeWorld.Vessel vessel = world.findShip(order.vesselId);
        if (vessel == null) return;
        float baseY = sampleHeight(grid,
                (world.getVesselX(vessel) - gridTileX) * 128F,
                (world.getVesselY(vessel) - gridTileY) * 128F,
                gridTileX,
                gridTileY);
        if (!Float.isFinite(baseY)) return;
        float targetX = (world.getOrderWorldX(order) - gridTileX) * 128F;
        float targetY = (world.getOrderWorldY(order) - gridTileY) * 128F;
        float heading = world.getOrderHeading(order);
        float sinH = (float) Math.sin(heading);
        float cosH = (float) Math.cos(heading);
        float progress = world.getOrderProgress(order);
        float halfLength = world.getOrderRange(order) + 0.87F;
        // Draws five rings, each lagging 0.055 progress behind the one before it. At progress 0.5,
        // ring 0 has phase 0.5 and ring 4 has phase 0.28. A ring is skipped before it starts and
        // once its phase reaches 0.97.
        for (int ring = 0; ring < 5; ring++) {
            float phase = Math.max(0F, progress - ring * 0.055F);
            if (phase == 0F || phase >= 0.97F) continue;
            // The forward distance grows with phase, and later rings travel faster. Ring 0 at
            // phase 0.5 is (0.5 + 0.71) × 128 = 154.88 units ahead. The side offset is zero for
            // ring 2 and spreads the other rings symmetrically.
            float forward = (0.5F + phase * (1.42F + ring * 0.14F)) * 128F;
            float side = (ring - 2) * phase * 0.21F * 128F;
            // The phase × (0.92 - phase × k) term first rises and then falls, giving an arc. For
            // ring 0, where k = 2.2, it peaks near phase 0.209.
            addVertex(targetX + sinH * forward + cosH * side,
                    baseY - (halfLength + phase * (0.92F - phase * (2.2F + ring * 0.18F))) * 128F,
                    targetY + cosH * forward - sinH * side,
                    20F + ring * 4 + phase * 29F,
                    (1F - phase) * 0.72F,
                    1F,
                    phase);
        }
    }

    private static float sampleHeight(ObjectGrid grid, float localX, float localY,
            int gridTileX, int gridTileY) {
        // Returns NaN outside the 104-tile square, and callers test the result with
        // Float.isFinite.
        return !(localX < 0F) && !(localY < 0F) && !(localX >= 104F * 128F) && !(localY >= 104F * 128F)
                ? grid.sampleHeight(0, localX, localY, gridTileX, gridTileY)
                : Float.NaN;
    }

    /** Records the point on the ship's side nearest to the trim, for the trail effect. */
    private static void trackSource(MaritimeWorld world, MaritimeWorld.Trim trim, TrackedState state) {
        // Rotates the trim's offset from the vessel into the ship's own frame, with shipX across
        // the beam and shipZ along its length.
        MaritimeWorld.Vessel vessel = world.findShip(trim.group);
        if (vessel == null) return;
        float heading = world.getVesselHeading(vessel);
        float sinH = (float) Math.sin(heading);
        float cosH = (float) Math.cos(heading);
        float vesselX = world.getVesselX(vessel);
        float vesselY = world.getVesselY(vessel);
        float dx = trim.baseA - vesselX;
        float dy = trim.baseB - vesselY;
        float shipX = dx * cosH - dy * sinH;
        float shipZ = dx * sinH + dy * cosH;
        MaritimeWorld.ShipLayout layout = MaritimeWorld.getLayout(vessel.classIndex);
        float beam = (float) layout.beam * 0.5f;
        // Gives no trail when the trim lies more than 4 units beyond the half-beam to the side, or
        // beyond half the length along the ship.
        if (Math.abs(shipX) > beam + 4F || Math.abs(shipZ) > layout.length * 0.5) return;
        // The point is moved onto the ship's side that faces the trim, 0.15 outside the half-beam.
        // It keeps its position along the ship and is rotated back to world coordinates by the
        // inverse of the rotation above. For example, a beam of 4 gives side = ±2.15.
        float side = Math.copySign(beam + 0.15F, shipX);
        state.trailX = vesselX + (side * cosH) + (shipZ * sinH);
        state.trailY = vesselY - (side * sinH) + (shipZ * cosH);
        state.trailZ = trim.baseC;
        state.hasTrail = true;
    }

    /** Writes one particle as STRIDE floats: position, frame, colour, width and fixed trailing values. */
    private void addVertex(float x, float y, float z, float width, float color, float frameX, float frameY) {
        // Particles past MAX_PARTICLES are dropped silently, so callers cannot tell from addVertex
        // that a particle was lost.
        if (count >= MAX_PARTICLES) return;
        int offset = count++ * STRIDE;
        // Slots 0–2 hold position, 3–4 frameX/frameY, 5 holds 0, 6 colour and 7 width, and 8–10
        // hold the constants 1, 0 and 6.
        vertices[offset++] = x;
        vertices[offset++] = y;
        vertices[offset++] = z;
        vertices[offset++] = frameX;
        vertices[offset++] = frameY;
        vertices[offset++] = 0F;
        vertices[offset++] = color;
        vertices[offset++] = width;
        vertices[offset++] = 1F;
        vertices[offset++] = 0F;
        vertices[offset] = 6F;
    }

    int copyVertices(float[] dst) {
        System.arraycopy(vertices, 0, dst, 0, count * STRIDE);
        return count;
    }
}
