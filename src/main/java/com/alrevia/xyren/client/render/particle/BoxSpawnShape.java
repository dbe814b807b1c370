/*
 * Samples spawn points uniformly from a square of side twice the radius, centred on a copied
 * point, in the x-y plane at the centre's z.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class BoxSpawnShape implements SpawnShape {
    private final Vector3 center;
    private final float radius;

    public BoxSpawnShape(Vector3 center, float radius) {
        // Copies the centre so later changes to the caller's vector do not move the shape.
        this.center = new Vector3(center);
        this.radius = radius;
    }

    @Override
    public Vector3 sample(Random random) {
        // nextFloat is in [0,1), so the offset spans [-radius, radius); radius 4 around x 10 gives
        // x in [6, 14).
        float r = center.x + (random.nextFloat() - 0.5f) * 2.0f * radius;
        float r2 = center.y + (random.nextFloat() - 0.5f) * 2.0f * radius;
        Vector3 sample = new Vector3(r, r2, center.z);

        return sample;
    }

    @Override
    public float getRadius() {
        return radius;
    }
}
