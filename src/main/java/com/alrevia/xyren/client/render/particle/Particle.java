/*
 * Holds the mutable state of one particle. init seeds it from its ParticleType, and update
 * advances it one step until its lifetime runs out. A type's point-source samples, velocity and
 * offset-function results treat z as the vertical axis. Both init and update swap them into this
 * particle's y/z order. Size and opacity are recomputed from life progress on every update and are
 * not integrated over time.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.h.TrigTables;

/**
 * One live particle.
 */
public class Particle {
    public double age = 0.0;
    public double size;
    public Vector3 velocity;
    public double opacity;
    public double sizeScale = 1.0;
    public int variant;
    public int duration;
    /** Sprite id the renderer draws this particle with; -1 for none. */
    public int frameCount = -1;

    public ParticleType type = null;
    public double jitterX = 0.0;
    public double jitterY = 0.0;
    public boolean dead = false;
    public Vector3 position;

    /**
     * Initializes this particle at the given origin offset by the type's point source.
     */
    public void init(ParticleType type, Vector3 origin, int variant, float sizeScale) {
        init(type, origin, variant, sizeScale, 0);
    }

    /** Initializes a particle, adding a camera-rotated local emitter offset. */
    public void init(ParticleType type, Vector3 origin, int variant, float sizeScale, int cameraYaw) {
        this.type = type;
        this.variant = variant;
        this.duration = (int) type.getLifetime();
        int[] sprites = type.getSpriteIds();
        this.frameCount = sprites.length == 0 ? -1 : sprites[Math.abs(variant % sprites.length)];
        this.sizeScale = sizeScale;
        this.age = 0.0;
        this.dead = false;

        // addRotated adds the emitter offset onto the sampled vector in place before the y/z swap
        // below.
        Vector3 offset = type.getMotion().sample(ParticleType.random);
        addRotated(offset, type.getJitteredOffset(), cameraYaw);
        this.position =
                new Vector3(origin.x + offset.x, origin.y + offset.z, origin.z + offset.y);
        Vector3 vel = type.getVelocity();
        this.velocity = new Vector3(vel.x, vel.z, vel.y);
        this.opacity = type.getOpacity();
        this.size = type.getScale();

        if (type.getShape() != null) {
            // Jitter values are drawn only for types with an offset function and are then passed
            // back to it on every update.
            this.jitterX = (float) Math.random();
            this.jitterY = (float) Math.random();
        }
    }

    /** Single-timestep update. Returns false if the particle should be recycled. */
    public boolean update(double dt) {
        if (type == null) return false;
        age += dt;
        if (age >= type.getLifetime()) {
            dead = true;
            return false;
        }
        // Exact exponential drag response over the step.
        float dragC = type.getDrag();
        if (dragC > 0f) {
            // With drag c, velocity decays as e^(-c t), and the distance moved is v × (1 - e^(-c
            // dt)) / c. expm1 keeps this accurate when c × dt is small. For example, c = 2 and dt
            // = 0.1 move the particle by 0.0906 × v and leave 0.8187 × v.
            double expm1 = Math.expm1(-dragC * dt);
            position.mulAdd(velocity, (float) (-expm1 / dragC));
            velocity.scl((float) (1.0 + expm1));
        } else {
            position.mulAdd(velocity, (float) dt);
        }

        double progress = age / type.getLifetime();
        // A type has one opacity and one scale; the size shrinks to 0 over the last fifth of life.
        if (progress > 0.8f) {
            size = type.getScale() * (1.0 - progress) * 5;
        } else {
            size = type.getScale();
        }

        if (type.getShape() != null) {
            Vector3 offset = type.getShape().offset(progress, jitterX, jitterY);
            position.add(offset.x, offset.z, offset.y);
        }
        return true;
    }

    private static void addRotated(Vector3 target, Vector3 offset, int cameraYaw) {
        if (offset == null) return;
        float x = offset.x;
        float y = offset.y;
        if (cameraYaw != 0) {
            // The yaw is masked into the 0–2047 index range of the sine and cosine tables. The
            // rotated products are divided by 65536, and z is left unchanged.
            int index = cameraYaw & 0x7ff;
            float sine = TrigTables.SINE[index];
            float cosine = TrigTables.COSINE[index];
            float rotatedX = (y * sine + x * cosine) * (1f / 65536f);
            y = (y * cosine - x * sine) * (1f / 65536f);
            x = rotatedX;
        }
        target.add(x, y, offset.z);
    }

    public double getOpacity() {
        return opacity;
    }

    public double getScaledSize() {
        return size * sizeScale;
    }
}
