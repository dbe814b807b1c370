/*
 * Contract for shapes that return a random spawn point and report their radius.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.Random;

public interface SpawnShape {
    Vector3 sample(Random random);
    float getRadius();
}
