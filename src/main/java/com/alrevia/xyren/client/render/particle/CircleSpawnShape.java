/*
 * Samples spawn points within a disc of the given radius around a copied centre, in the x-y plane
 * at the centre's z.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class CircleSpawnShape implements SpawnShape {
    private final Vector3 center;
    private final float radius;

    public CircleSpawnShape(Vector3 center, float radius) {
        this.center = new Vector3(center);
        this.radius = radius;
    }

    @Override
    public Vector3 sample(Random random) {
        double angle = (random.nextFloat() * Math.PI * 2.0);
        // x and y take separate random scale factors, so points are not spread evenly over the
        // disc, yet each stays within the radius because cos² + sin² = 1 bounds the squared
        // distance.
        float r = (float) Math.cos(angle) * radius * random.nextFloat();
        float r2 = (float) Math.sin(angle) * radius * random.nextFloat();
        Vector3 sample = new Vector3(center.x + r, center.y + r2, center.z);

        return sample;
    }

    @Override
    public float getRadius() {
        return radius;
    }
}
