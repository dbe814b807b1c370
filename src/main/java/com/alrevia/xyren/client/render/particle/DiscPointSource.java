/*
 * Samples spawn points on a flat area of the x/y plane around a fixed center, at the center's z,
 * and reports the given radius as its extent.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public class DiscPointSource implements PointSource {
    private final Vector3 center;
    private final float radius;

    public DiscPointSource(Vector3 center, float radius) {
        this.center = new Vector3(center);
        this.radius = radius;
    }

    @Override
    public Vector3 sample(Random rand) {
        // The angle is uniform over a full turn because nextFloat lies in [0, 1).
        double angle = rand.nextFloat() * Math.PI * 2.0;
        // Each axis is scaled by its own independent random fraction of the radius, so a point
        // lies anywhere from the center to the radius along that axis.
        float distX = (float) Math.cos(angle) * radius * rand.nextFloat();
        float distY = (float) Math.sin(angle) * radius * rand.nextFloat();
        return new Vector3(center.x + distX, center.y + distY, center.z);
    }

    @Override
    public float getRadius() {
        return radius;
    }
}
