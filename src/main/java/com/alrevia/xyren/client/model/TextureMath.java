/*
 * Helpers for texture coordinates: wrapping values into [0,1], picking a vector's dominant axis,
 * and projecting a point to UV by planar, cylindrical or spherical mapping. Each projection turns
 * the point's offset from an origin through a 3x3 matrix in the normal array, maps it to u and v
 * centred on 0.5, and then rotates the result by 0–3 quarter turns.
 */
package com.alrevia.xyren.client.model;

public class TextureMath {
    public static float wrapToUnit(float value) {
        // Values in [0,1] are returned as is. Others move by whole units, so -0.25 → 0.75 and 2.5
        // → 0.5, while 2.0 stops at 1.0. The number of steps grows with the magnitude.
        if (value >= 0 && value <= 1) {
            return value;
        }
        while (value < 0) {
            value++;
        }
        while (value > 1) {
            value--;
        }
        return value;
    }
    
    public static float fraction(float value) {
        if (value >= 0 && value <= 1) {
            return value;
        }

        // Negatives are mirrored rather than wrapped, so -0.25 → 0.25, unlike wrapToUnit, and 2.0
        // → 0.0.
        if (value < 0) {
            value *= -1;
        }
        
        return value - (int) value;
    }

    public static int dominantAxis(float x, float y, float z, int def) {
        float ax = x < 0 ? -x : x;
        float ay = y < 0 ? -y : y;
        float az = z < 0 ? -z : z;

        // Returns 0 or 1 when y dominates (positive or negative), 2 or 3 for z, and 4 or 5 for x.
        // For example, (0,5,1) → 0 and (1,0,3) → 2, while the tie (1,1,1) → 4.
        if (ax >= ay || ay <= az) {
            if (az > ax && ay < az) {
                if (z > 0) {
                    return 2;
                }
                return 3;
            }
            if (x <= 0) {
                return 5;
            }
            return 4;
        } else if (y > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    public static float[] projectUvOrtho(int axis, float[] out, int turns, int originX, int originY, float z, int originZ, int index, float[] normal, float normalRotationX, float y, float x, float normalRotationY, float normalRotationZ) {
        float dx = x - originX;
        float dy = y - originY;
        float dz = z - originZ;

        // The matrix rows here pair normal[0] with dz, then dx and dy. This is a different
        // component order from the two other projections.
        float dp = normal[0] * dz + normal[1] * dx + normal[2] * dy;
        float dq = normal[3] * dz + normal[4] * dx + normal[5] * dy;
        float dr = normal[6] * dz + normal[7] * dx + normal[8] * dy;
        float u;
        float v;

        // The axis picks which two projected components become u and v, and their signs. Adding
        // 0.5 centres the origin in the texture.
        if (axis == 0) {
            v = normalRotationX + -dr + 0.5f;
            u = normalRotationY + dp + 0.5f;
        } else if (axis == 1) {
            u = normalRotationY + dp + 0.5f;
            v = normalRotationX + dr + 0.5f;
        } else if (axis == 2) {
            u = normalRotationY + -dp + 0.5f;
            v = normalRotationZ + -dq + 0.5f;
        } else if (axis == 3) {
            v = normalRotationZ + -dq + 0.5f;
            u = normalRotationY + dp + 0.5f;
        } else if (axis == 4) {
            u = normalRotationX + dr + 0.5f;
            v = -dq + normalRotationZ + 0.5f;
        } else {
            u = normalRotationX + -dr + 0.5f;
            v = normalRotationZ + -dq + 0.5f;
        }

        // Only turns 1–3 rotate. Turns 1 maps (0.2, 0.7) to (-0.7, 0.2).
        if (turns == 1) {
            float tmp = u;
            u = -v;
            v = tmp;
        } else if (turns == 2) {
            v = -v;
            u = -u;
        } else if (turns == 3) {
            float tmp = u;
            u = v;
            v = -tmp;
        }

        out[1] = v;
        // u is written last into the caller-chosen slot.
        out[index] = u;
        return out;
    }

    public static float[] projectUvCylinder(int originX, float[] normal, int turns, float normalRotationY, int originY, float y, float axisRotationY, int originZ, float z, float[] out, float x, int index) {
        float dy = y - originY;
        float dz = z - originZ;
        float dx = x - originX;
        float dp = normal[0] * dx + normal[1] * dy + normal[2] * dz;
        float dq = normal[3] * dx + normal[4] * dy + normal[5] * dz;
        float dr = normal[6] * dx + normal[7] * dy + normal[8] * dz;
        float angle = (float) Math.atan2(dp, dr);
        // atan2 lies in [-π, π], so the angle maps onto [0,1]. dp 0 with dr 1 gives 0.5.
        // axisRotationY then scales it.
        float fraction = angle / 6.2831855f + 0.5f;

        if (axisRotationY != 1) {
            fraction *= axisRotationY;
        }

        float v = dq + 0.5f + normalRotationY;
        float u = fraction;

        if (turns == 1) {
            float tmp = u;
            u = -v;
            v = tmp;
        } else if (turns == 2) {
            v = -v;
            u = -u;
        } else if (turns == 3) {
            float tmp = u;
            u = v;
            v = -tmp;
        }

        out[0] = u;
        out[1] = v;
        return out;
    }

    public static float[] projectUvSphere(float[] out, int originX, float x, int originY, float z, float y, float[] normal, int originZ, boolean swapXY, int turns, float normalRotationY) {
        float dz = z - originZ;
        float dy = y - originY;
        float dx = x - originX;
        float dp = dx * normal[0] + dy * normal[1] + dz * normal[2];
        float dq = dx * normal[3] + dy * normal[4] + dz * normal[5];
        float dr = dx * normal[6] + dy * normal[7] + dz * normal[8];
        float magnitude = (float) Math.sqrt(dp * dp + dq * dq + dr * dr);
        float fraction = (float) Math.atan2(dp, dr) / 6.2831855f + 0.5f;
        // asin(dq/magnitude)/π + 0.5 maps elevation onto [0,1]. A point at the origin gives 0/0,
        // so v becomes NaN.
        float v = normalRotationY + ((float) Math.asin(dq / magnitude) / 3.1415927f + 0.5f);
        float u = fraction;

        if (turns == 1) {
            float tmp = u;
            u = -v;
            v = tmp;
        } else if (turns == 2) {
            v = -v;
            u = -u;
        } else if (turns == 3) {
            float tmp = u;
            u = v;
            v = -tmp;
        }

        out[0] = u;
        out[1] = v;
        return out;
    }
}
