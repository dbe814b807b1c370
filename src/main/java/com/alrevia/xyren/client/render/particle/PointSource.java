package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

/** Supplies spawn positions for particle emitters. */
public interface PointSource {
    /** Returns a random spawn position using the provided RNG. */
    Vector3 sample(Random rand);

    /** Radius of the emitter's bounding area. */
    float getRadius();
}
