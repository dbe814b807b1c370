/*
 * Samples spawn points uniformly over a square on the x/y plane centered on a fixed point at its
 * z. The half-width serves as the reported radius.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class SquarePointSource implements PointSource {
    private final Vector3 center;
    private final float halfWidth;

    public SquarePointSource(Vector3 center, float halfWidth) {
        this.center = new Vector3(center);
        this.halfWidth = halfWidth;
    }

    @Override
    public Vector3 sample(Random rand) {
        // (nextFloat - 0.5) × 2 lies in [-1, 1), so x covers [center - halfWidth, center +
        // halfWidth).
        float x = center.x + (rand.nextFloat() - 0.5f) * 2 * halfWidth;
        float y = center.y + (rand.nextFloat() - 0.5f) * 2 * halfWidth;
        return new Vector3(x, y, center.z);
    }

    @Override
    public float getRadius() {
        return halfWidth;
    }
}
