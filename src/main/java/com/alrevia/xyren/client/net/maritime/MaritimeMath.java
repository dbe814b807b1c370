package com.alrevia.xyren.client.net.maritime;

/**
 * Poses for the crew on deck: the arc of a throw and the oar grips of a rower. Distances are in
 * tiles from the actor's root, heights in tiles above it.
 */
public final class MaritimeMath {
    private MaritimeMath() {
    }

    /** The throw's progress from 0 to 1: the order's own progress. */
    public static float getThrowProgress(MaritimeWorld world, MaritimeWorld.Order order) {
        return world == null || order == null ? 0F : world.getOrderProgress(order);
    }

    /** Hands rise from chest height to above the head at mid-throw and come down with the release. */
    public static float throwHeight(float progress) {
        return 0.55F + 0.45F * (float) Math.sin(Math.PI * Math.max(0F, Math.min(1F, progress)));
    }

    /** Hands start behind the shoulders and end reaching forward. */
    public static float throwDistance(float progress) {
        return -0.12F + 0.42F * Math.max(0F, Math.min(1F, progress));
    }

    /** The tender a mode-4 actor rows: the one whose rower id (crewCount) is the actor's id. */
    public static MaritimeWorld.TrackedShip getTrackedShip(MaritimeWorld world, MaritimeWorld.Order order) {
        if (world == null || order == null || order.mode != 4) return null;
        for (MaritimeWorld.TrackedShip ship : world.getTrackedShips()) {
            if (ship.crewCount == order.orderId) return ship;
        }
        return null;
    }

    /**
     * The oar grip of one side (-1 or 1) at stroke angle theta with stroke amplitude: out[0] across,
     * out[1] forward and out[2] the drop below the seat's grip height.
     */
    public static void seatPosition(int side, float theta, float amplitude, float[] out) {
        out[0] = side * (0.16F + 0.04F * amplitude * (float) Math.cos(theta));
        out[1] = 0.22F + amplitude * (float) Math.cos(theta);
        out[2] = 0.08F * amplitude * (1F - (float) Math.sin(theta));
    }
}
