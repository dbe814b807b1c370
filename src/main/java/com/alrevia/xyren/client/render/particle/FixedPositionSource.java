/*
 * Spawn shape that returns a fresh copy of one origin, copied at construction, on every sample,
 * ignoring the random source, and reports a radius of zero.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class FixedPositionSource implements SpawnShape {

    private final Vector3 origin;

    public FixedPositionSource(Vector3 origin) {
        this.origin = new Vector3(origin);
    }

    @Override
    public Vector3 sample(Random random) {
        return new Vector3(origin);
    }

    @Override
    public float getRadius() {
        return 0f;
    }
}
