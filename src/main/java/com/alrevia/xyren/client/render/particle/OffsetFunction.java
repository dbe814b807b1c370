package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

/**
 * Position offset added to a particle on each update, driven by its life progress.
 */
@FunctionalInterface
public interface OffsetFunction {
    /**
     * @param agePercent fraction of life elapsed, 0..1.
     * @param rand1      random in [0, 1).
     * @param rand2      random in [0, 1).
     */
    Vector3 offset(double agePercent, double rand1, double rand2);
}
