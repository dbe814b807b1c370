/*
 * Holds one light's position, colour group, colour, lighting terms and fade level. It also turns
 * them into sixteen half-precision values at its own offset in the buffer it is handed. Each
 * setter that changes something sets the dirty flag, and some also bump the version. The flag is
 * cleared only when packData rebuilds the cached array. Per frame the manager calls the setters,
 * then updateFade, isStale and isExpired, and finally writeTo, which re-packs only when dirty.
 */
package com.alrevia.xyren.client.render.light;

import java.nio.ShortBuffer;

/**
 * One persistent dynamic scene light.
 *
 * <p>Scene objects that can glow or flicker own one {@link LightSource}. They register/update it
 * via {@link LightManager#acquire} and {@link LightManager#remove}, and the manager assigns slots,
 * fades, packing, and upload centrally.</p>
 */
public final class LightSource {

    public static final long ROOT_UID = 0L;

    public final long uid;
    /**
     * Fixed for the object's lifetime; writeTo places this light's 16 shorts at slot * 16, so slot
     * 0 (the root) starts at offset 0 and slot 255 ends at offset 4095.
     */
    private final int slot;

    private float x;
    private float worldHeight;
    private float z;
    private int group = -1;
    private final float[] color = {0.6f, 0.2f, 0.0f, 1.0f};
    private float specularShininess;
    private float specularIntensity;
    private float rimStrength;
    private float diffuseIntensity;
    private float diffuseRadius;
    private float ambientIntensity;
    private float ambientRadius;
    private boolean enabled = true;
    private boolean fastFade;
    /**
     * Ranges from 0 to 1 and scales the ambient, diffuse and specular intensities in packData;
     * non-root lights start at 0 and therefore fade in.
     */
    private float fade;

    /**
     * Starts true so the first packData call fills packedData.
     */
    private boolean dirty = true;
    /**
     * Incremented only by markDirty(true), so colour, specular, rim and fast-fade changes leave it
     * unchanged.
     */
    private int version = 1;
    private final float[] packedData = new float[16];
    private boolean released;
    /**
     * Stays 0 until stamped; isStale and isExpired ignore a light whose value is 0 or below.
     */
    private int lastSeenFrame;

    LightSource(long uid, int slot) {
        this.uid = uid;
        this.slot = slot;
        if (isRoot()) {
            // The root light starts fully visible.
            fade = 1.0f;
        }
    }

    public boolean isRoot() {
        return uid == ROOT_UID;
    }

    public int getSlot() {
        return slot;
    }

    public void setPosition(float x, float height, float z) {
        final float dx = x - this.x;
        final float dz = z - this.z;
        // Height differences count a quarter towards the movement threshold.
        final float dh = (height - this.worldHeight) * 0.25f;
        // Small moves are dropped rather than accumulated, so the stored position changes only
        // once the drift from it passes the threshold. Example: with fastFade off, dx = 6 and a
        // height change of 8 (dh = 2) give sqrt(36 + 4) ≈ 6.3, which is below 8 and ignored.
        final float movementThreshold = fastFade ? 1.0f : 8.0f;
        if (Math.sqrt((dx * dx) + (dz * dz) + (dh * dh)) > movementThreshold) {
            this.x = x;
            worldHeight = height;
            this.z = z;
            markDirty(true);
        }
    }

    public void setGroup(int group) {
        if (this.group == group) {
            return;
        }
        this.group = group;
        markDirty(true);
    }

    public void setLastSeenFrame(int nowFrame) {
        lastSeenFrame = nowFrame;
    }

    /** Whether this light has not been refreshed for longer than its frame tolerance. */
    public boolean isStale(int nowFrame, int minimumColorGroup, boolean skipPrefetch) {
        final boolean groupMatches = minimumColorGroup < 0 || group < 0 || group == minimumColorGroup;
        // With fastFade off and a matching group, the tolerance is 20 frames, or 200 with
        // skipPrefetch. A light of another group gets 2 frames. Either side being below 0 counts
        // as a match.
        final int tolerance = fastFade || !groupMatches ? 2 : 20 * (skipPrefetch ? 10 : 1);
        // A light last stamped with frame 0 or below never goes stale.
        return !isRoot() && nowFrame > 0 && lastSeenFrame > 0 && nowFrame - lastSeenFrame > tolerance;
    }

    /** Unpacks an ARGB colour; the alpha byte is stored inverted, {@code disabled} negates the scale. */
    public void setColorArgb(int colorArgb, boolean disabled) {
        // The scale is 1/255. When disabled it is negative, which makes the colour channels
        // negative and pushes alpha above 1.
        final float scale = 0.003921569f * (disabled ? -1.0f : 1.0f);
        // Alpha is inverted: with an alpha byte of 0x80 it is 1 - 128/255 ≈ 0.498, and a byte of 0
        // gives full alpha.
        color[3] = 1.0f - (((colorArgb >> 24) & 0xFF) * scale);
        color[0] = ((colorArgb >> 16) & 0xFF) * scale;
        color[1] = ((colorArgb >> 8) & 0xFF) * scale;
        color[2] = (colorArgb & 0xFF) * scale;
        markDirty(false);
    }

    public void setColor(float r, float g, float b, float alpha) {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = alpha;
        markDirty(false);
    }

    public void setAmbient(float intensity, float range) {
        if (ambientIntensity == intensity && ambientRadius == range) {
            return;
        }
        this.ambientIntensity = intensity;
        this.ambientRadius = range;
        markDirty(false);
    }

    public void setDiffuse(float intensity, float range) {
        // Only a radius change bumps the version; an intensity-only change just marks dirty.
        final boolean lightnessChanged = this.diffuseRadius != range;
        if (this.diffuseIntensity == intensity && !lightnessChanged) {
            return;
        }
        this.diffuseIntensity = intensity;
        this.diffuseRadius = range;
        markDirty(lightnessChanged);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        markDirty(true);
    }

    public void setFastFade(boolean fastFade) {
        if (this.fastFade == fastFade) {
            return;
        }
        this.fastFade = fastFade;
        markDirty(false);
    }

    public void setSpecular(float intensity, float shininess) {
        if (specularIntensity == intensity && specularShininess == shininess) {
            return;
        }
        specularIntensity = intensity;
        specularShininess = shininess;
        markDirty(false);
    }

    public void setRimStrength(float rimStrength) {
        if (this.rimStrength == rimStrength) {
            return;
        }
        this.rimStrength = rimStrength;
        markDirty(false);
    }

    /** Advances the fade-in/fade-out curve towards {@code on}. Called by the manager each frame. */
    public void updateFade(boolean on, float step) {
        // Fast fade moves 25% further per frame. With a step of 0.1 it advances 0.125, so a light
        // goes from 0 to 1 in 8 frames.
        final float adjustedStep = step * (fastFade ? 1.25f : 1.0f);
        // A released light always heads to 0, whatever the manager asks for.
        final float target = (on && !released) ? 1.0f : 0.0f;
        // When fade already equals the target, nothing is marked dirty, so a settled light does
        // not force an upload.
        if (fade < target) {
            fade = Math.min(1.0f, fade + adjustedStep);
            markDirty(true);
        } else if (fade > target) {
            fade = Math.max(0.0f, fade - adjustedStep);
            markDirty(true);
        }
    }

    /** Requests fade-out; the manager removes the source only after it has faded to zero. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        markDirty(true);
    }

    public boolean isGone() {
        return released && fade <= 0.0f;
    }

    /** A non-root source not re-acquired for this many frames is removed outright. */
    private static final int EXPIRY_AGE_FRAMES = 300;

    /** Whether a non-root source stopped being refreshed long enough to be dropped outright. */
    public boolean isExpired(int nowFrame) {
        // A released light that has finished fading counts as expired, so the manager's expiry
        // pass removes it.
        if (isGone()) {
            return true;
        }
        if (isRoot() || nowFrame <= 0 || lastSeenFrame <= 0) {
            return false;
        }
        // Beyond 300 frames the light is dropped without fading; staleness uses a shorter window
        // and fades it first.
        if (nowFrame - lastSeenFrame > EXPIRY_AGE_FRAMES) {
            markDirty(true);
            return true;
        }
        return false;
    }

    /** True while the light is fully faded out. */
    public boolean isInvisible() {
        return fade <= 0.0f;
    }

    /** Number of shader slots this light's influence area takes (1..4). */
    public int getSlotCost() {
        return slotCostFor(getInfluenceRadius());
    }

    /** Slot count for a given proxy radius. */
    public int slotCostFor(float proxyRadius) {
        return computeSlotCost(proxyRadius, getInfluenceRadius());
    }

    /**
     * Counts the grid cells around the light that lie within the padded radius; every 16 cells
     * take one slot.
     */
    public int computeSlotCost(float proxyRadius, float influenceRadius) {
        // Multiplying by 0.0078125 (1/128) gives a cell index. The cast truncates toward zero, so
        // cells on both sides of the origin round toward it.
        final int japX = (int) (x * 0.0078125f);
        final int japZ = (int) (z * 0.0078125f);
        final int batchSize = clampInt(Math.round(proxyRadius * 0.0078125f), 1, 32);
        final int searchSize = clampInt(Math.round(influenceRadius * 0.0078125f), 1, 32);
        final int largest = Math.max(batchSize, searchSize);
        // The step between sampled cells grows with the larger radius up to 8, so large lights are
        // counted on a coarser grid.
        final int rMult = clampInt(Math.min(largest, 8), 1, 8);
        final int paddedRange = largest + 4;
        final int paddedRangeSq = paddedRange * paddedRange;

        // Integer division truncates toward zero, so the bounds snap to multiples of rMult.
        // Example: diffuseRadius 0 at the origin gives an influence of 256, batch = search = rMult
        // = 2, and minX = -2, maxX = 4.
        final int minX = (japX - batchSize) / rMult * rMult;
        final int minZ = (japZ - batchSize) / rMult * rMult;
        final int maxX = (((japX + searchSize + rMult - 1) / rMult + 1) * rMult);
        final int maxZ = (((japZ + searchSize + rMult - 1) / rMult + 1) * rMult);
        final int lengthX = maxX - minX;
        final int lengthZ = maxZ - minZ;
        int activeSlots = 0;
        for (int i = minX; i < lengthX + minX; i += rMult) {
            final int dx = japX - (i + rMult / 2);
            for (int j = minZ; j < lengthZ + minZ; j += rMult) {
                final int dz = japZ - (j + rMult / 2);
                // In that example the centres -1, 1 and 3 on each axis give 9 cells inside the
                // padded range of 6 (squared 36). 9 / 16 is 0, which clamps to a cost of 1.
                if ((dx * dx) + (dz * dz) <= paddedRangeSq) {
                    activeSlots++;
                }
            }
        }
        return clampInt(activeSlots / 16, 1, 4);
    }

    /** Distance to the given point; three times as far for a light of another colour group. */
    public double distanceTo(float cameraX, float cameraHeight, float cameraZ, int oracleColor) {
        final double ddx = x - cameraX;
        final double ddy = worldHeight - cameraHeight;
        final double ddz = z - cameraZ;
        double distance = Math.sqrt((ddx * ddx) + (ddy * ddy) + (ddz * ddz));
        // A negative group on either side never adds the penalty.
        if (group >= 0 && oracleColor >= 0 && group != oracleColor) {
            distance *= 3.0d;
        }
        return distance;
    }

    public float getX() {
        return x;
    }

    public float getHeight() {
        return worldHeight;
    }

    public float getZ() {
        return z;
    }

    public int getGroup() {
        return group;
    }

    public int getVersion() {
        return version;
    }

    public boolean isLit() {
        return diffuseRadius > 0.5f && enabled;
    }

    /** 128 plus the scaled diffuse radius, the latter clamped to 128..2048. */
    public float getInfluenceRadius() {
        // Example: a diffuseRadius of 4 gives 4 * 128 + 64 = 576, so the radius is 704. The result
        // always lies between 256 and 2176.
        return 128.0f + clamp((diffuseRadius * 128.0f) + 64.0f, 128.0f, 2048.0f);
    }

    public float[] getColor() {
        return color;
    }

    /**
     * Packs four groups of four floats: colour, then position, then ambient and diffuse, then
     * specular and rim. The intensities are scaled by fade times alpha. It returns the same reused
     * array, which is rebuilt only while dirty.
     */
    public float[] packData() {
        if (dirty) {
            final float fadedAlpha = fade * color[3];
            int i = 0;
            packedData[i++] = color[0];
            packedData[i++] = color[1];
            packedData[i++] = color[2];
            packedData[i++] = 0.0f;
            packedData[i++] = x;
            packedData[i++] = worldHeight;
            packedData[i++] = z;
            packedData[i++] = 0.0f;
            packedData[i++] = ambientIntensity * fadedAlpha;
            packedData[i++] = ambientRadius;
            packedData[i++] = diffuseIntensity * fadedAlpha;
            packedData[i++] = diffuseRadius;
            packedData[i++] = specularIntensity * fadedAlpha;
            packedData[i++] = specularShininess;
            packedData[i++] = rimStrength;
            packedData[i] = 0.0f;
            dirty = false;
        }
        return packedData;
    }

    void writeTo(ShortBuffer buffer) {
        if (buffer == null) {
            return;
        }
        final float[] data = packData();
        // Writes at an absolute position derived from the slot, so lights can be written in any
        // order; afterwards the buffer's position sits just past this slot.
        buffer.position(slot * 16);
        for (int i = 0; i < data.length; i++) {
            buffer.put(toHalf(data[i]));
        }
    }

    boolean isDirty() {
        return dirty;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final LightSource that = (LightSource) o;
        // Identity is the uid alone, matching the key the manager maps lights by.
        return uid == that.uid;
    }

    @Override
    public int hashCode() {
        return (int) (uid ^ (uid >>> 32));
    }

    @Override
    public String toString() {
        return "LightSource{uid=" + uid + ", x=" + x + ", h=" + worldHeight + ", z=" + z + '}';
    }

    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    private static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    private void markDirty(boolean versionMembership) {
        dirty = true;
        if (versionMembership) {
            version++;
        }
    }

    /** Converts a float to rounded IEEE 754 half-precision bits. */
    private static short toHalf(float value) {
        final int bits = Float.floatToIntBits(value);
        final int sign = (bits >>> 16) & 0x8000;
        // Adding 0x1000 to the magnitude rounds the 13 mantissa bits that the later shifts drop,
        // rounding half up.
        int adjusted = (bits & 0x7fffffff) + 0x1000;

        // Overflow branch: values already at or beyond half range become infinity, or NaN keeping
        // mantissa bits. Values pushed over only by rounding clamp to the largest finite half.
        if (adjusted >= 0x47800000) {
            if ((bits & 0x7fffffff) >= 0x47800000) {
                return adjusted < 0x7F800000 ? (short) (sign | 0x7C00) : (short) (sign | 0x7C00 | ((bits & 0x007fffff) >>> 13));
            }
            return (short) (sign | 0x7BFF);
        }
        if (adjusted >= 0x38800000) {
            return (short) (sign | ((adjusted - 0x38000000) >>> 13));
        }
        // Magnitudes too small even for a half subnormal become a zero that keeps the sign.
        if (adjusted < 0x33000000) {
            return (short) sign;
        }
        final int exponent = (bits & 0x7fffffff) >>> 23;
        // Subnormal case: the implicit leading bit is restored and the mantissa is rounded and
        // shifted right by an amount that depends on the exponent.
        return (short) (sign | (((bits & 0x007fffff) | 0x00800000) + (0x00800000 >>> (exponent - 102)) >>> (126 - exponent)));
    }
}
