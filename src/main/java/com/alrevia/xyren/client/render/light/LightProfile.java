/*
 * Holds the tuning for one light attached to a model vertex or bone, and pushes it onto a
 * LightSource through apply or applyWithAlpha. Most with-methods change and return the same
 * instance so calls can be chained; withVertexOffset is the only one that returns a new instance.
 * parseProfiles decodes a binary metadata block into unmodifiable per-owner lists for one domain,
 * building each profile through the same chain. withDiffuse also rewrites the ambient and specular
 * terms, and withFastFade resets the minimum quality, so the order of calls decides which values
 * win.
 */
package com.alrevia.xyren.client.render.light;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runtime tuning for a light source attached to a model vertex or bone.
 */
public final class LightProfile {

    private static final int METADATA_MAGIC = 0x58594C50; // "XYLP"
    private static final int METADATA_VERSION = 1;
    private static final int QUALITY_HIGH = 3;
    private static final int FLAG_FAST_FADE = 1;

    /**
     * Negative values are never shifted by withVertexOffset; parseProfiles accepts -2, -1 and any
     * non-negative vertex.
     */
    private final int directVertex;
    private int boneGroup = -1;
    private int boneIndex = -1;
    /**
     * -1 means no explicit color; resolveColor treats any negative value as unset and uses the
     * caller's fallback.
     */
    private int color = -1;
    private boolean invertColor;
    private boolean scaleColorAlpha;
    private boolean enabled = true;
    private boolean fastFade;
    private float ambientIntensity;
    private float ambientRadius;
    private float diffuseIntensity;
    private float diffuseRadius;
    private float specularIntensity;
    private float specularShininess = 1f;
    private float flicker;
    private float offsetX;
    private float offsetY;
    private float offsetZ;
    /**
     * Set to 2 by withFastFade unless withMinQuality is called afterwards.
     */
    private int minQuality;

    /**
     * Layout after the magic int and version byte: an unsigned short row count, then per row a
     * domain byte, an owner int and a profile count byte, followed by that many 16-byte profiles.
     * Rows of the other domain are fully read and validated but dropped. Any rule break, short
     * read or leftover byte throws IllegalArgumentException; null input gives an empty map.
     */
    public static Map<Integer, List<LightProfile>> parseProfiles(byte[] metadata, int expectedDomain) {
        if (metadata == null) return java.util.Collections.emptyMap();
        if (expectedDomain != 1 && expectedDomain != 2) {
            throw new IllegalArgumentException("Invalid light domain");
        }
        Map<Integer, List<LightProfile>> parsed = new HashMap<>();
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(metadata));
            if (in.readInt() != METADATA_MAGIC || in.readUnsignedByte() != METADATA_VERSION) {
                throw new IllegalArgumentException("Invalid imported light version");
            }
            int entries = in.readUnsignedShort();
            int previousDomain = 0;
            int previousOwner = -1;
            for (int entry = 0; entry < entries; entry++) {
                int domain = in.readUnsignedByte();
                int owner = in.readInt();
                int count = in.readUnsignedByte();
                // Rows must be sorted by domain, then by strictly rising owner within a domain,
                // which also rejects duplicate owners; e.g. (1,5) followed by (1,5), or (2,0)
                // followed by (1,9), fails.
                if ((domain != 1 && domain != 2) || owner < 0 || count == 0
                        || domain < previousDomain || (domain == previousDomain && owner <= previousOwner)) {
                    throw new IllegalArgumentException("Invalid imported light row");
                }
                previousDomain = domain;
                previousOwner = owner;
                List<LightProfile> profiles = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    int vertex = in.readInt();
                    int colorArgb = in.readInt();
                    int intensity = in.readUnsignedShort();
                    int radius = in.readUnsignedShort();
                    int flicker = in.readUnsignedShort();
                    int flags = in.readUnsignedByte();
                    int quality = in.readUnsignedByte();
                    // Colors carry no alpha byte, and radius 0 is refused because withDiffuse
                    // later divides by the radius.
                    if (vertex < -2 || colorArgb < 0 || colorArgb > 0xFFFFFF
                            || intensity > 4000 || radius == 0 || radius > 10000
                            || flicker > 1000 || (flags & ~FLAG_FAST_FADE) != 0 || quality > QUALITY_HIGH) {
                        throw new IllegalArgumentException("Invalid imported light profile");
                    }
                    // Fixed-point values are in thousandths: intensity 1500 and radius 5000 become
                    // 1.5 and 5.0. withFastFade must come before withMinQuality, which overwrites
                    // the 2 it sets, and before withDiffuse, whose radius boost reads fastFade.
                    profiles.add(new LightProfile(vertex)
                            .withColor(colorArgb)
                            .withFastFade((flags & FLAG_FAST_FADE) != 0)
                            .withMinQuality(quality)
                            .withDiffuse(intensity / 1000f, radius / 1000f)
                            .withFlicker(flicker / 1000f));
                }
                if (domain == expectedDomain) {
                    parsed.put(owner, java.util.Collections.unmodifiableList(profiles));
                }
            }
            // available() on a byte-array stream is the exact count of unread bytes, so any excess
            // after the last row is rejected.
            if (in.available() != 0) throw new IllegalArgumentException("Trailing imported light bytes");
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException("Truncated imported light metadata", e);
        }
        return java.util.Collections.unmodifiableMap(parsed);
    }

    public LightProfile() {
        this(-1);
    }

    public LightProfile(int directVertex) {
        this.directVertex = directVertex;
    }

    /**
     * Returns a copy rather than changing this profile, so one profile can be placed on several
     * meshes; a vertex of 10 with offset 5 becomes 15, while -1 or -2 stay as they are. Any field
     * added to the class must be copied here too.
     */
    public LightProfile withVertexOffset(int vertexOffset) {
        int resolvedVertex = directVertex >= 0 ? directVertex + vertexOffset : directVertex;
        LightProfile copy = new LightProfile(resolvedVertex);
        copy.boneGroup = boneGroup;
        copy.boneIndex = boneIndex;
        copy.color = color;
        copy.invertColor = invertColor;
        copy.scaleColorAlpha = scaleColorAlpha;
        copy.enabled = enabled;
        copy.fastFade = fastFade;
        copy.ambientIntensity = ambientIntensity;
        copy.ambientRadius = ambientRadius;
        copy.diffuseIntensity = diffuseIntensity;
        copy.diffuseRadius = diffuseRadius;
        copy.specularIntensity = specularIntensity;
        copy.specularShininess = specularShininess;
        copy.flicker = flicker;
        copy.offsetX = offsetX;
        copy.offsetY = offsetY;
        copy.offsetZ = offsetZ;
        copy.minQuality = minQuality;
        return copy;
    }

    /**
     * Uses label index 0 within the group.
     */
    public LightProfile withBoneGroup(int group) {
        return withBone(group, 0);
    }

    public LightProfile withBone(int groupIndex, int labelIndex) {
        this.boneGroup = groupIndex;
        this.boneIndex = labelIndex;
        return this;
    }

    /**
     * Derives the other terms from the diffuse ones: intensity 1.5 and radius 5 without fast fade
     * give ambient 0.9 at radius 1.0, a diffuse radius boosted by a quarter to 6.25, and specular
     * shininess 32 / 6.25 = 5.12. Radii of 7 or more, or fast fade, skip the boost. Call
     * withAmbient or withSpecular after this one to override.
     */
    public LightProfile withDiffuse(float intensity, float radius) {
        boolean boostedRadius = radius < 7f && !fastFade;
        // For a radius under 0.5 the ambient radius becomes 0.1, which exceeds the radius itself
        // when that is under 0.1, because clamp tests the lower bound first.
        withAmbient(intensity * 0.6f, clamp(radius * 0.2f, 0.1f, radius));
        diffuseIntensity = intensity;
        diffuseRadius = radius * (boostedRadius ? 1.25f : 1f);
        withSpecular(intensity, 32f / diffuseRadius);
        return this;
    }

    public LightProfile withAmbient(float intensity, float radius) {
        ambientIntensity = intensity;
        ambientRadius = radius;
        return this;
    }

    public LightProfile withSpecular(float intensity, float shininess) {
        specularIntensity = intensity;
        specularShininess = shininess;
        return this;
    }

    public LightProfile withColor(int argb) {
        color = argb;
        return this;
    }

    public LightProfile withFlicker(float value) {
        flicker = value;
        return this;
    }

    public LightProfile withOffset(float x, float y, float z) {
        offsetX = x;
        offsetY = y;
        offsetZ = z;
        return this;
    }

    public LightProfile withEnabled(boolean value) {
        enabled = value;
        return this;
    }

    /**
     * Also forces minQuality to 2, discarding any earlier withMinQuality.
     */
    public LightProfile withFastFade(boolean value) {
        fastFade = value;
        minQuality = 2;
        return this;
    }

    public LightProfile withMinQuality(int value) {
        minQuality = value;
        return this;
    }

    public LightProfile withScaleColorAlpha(boolean value) {
        scaleColorAlpha = value;
        return this;
    }

    public LightProfile withInvertColor() {
        invertColor = true;
        return this;
    }

    public int getDirectVertex() {
        return directVertex;
    }

    public int getBoneGroup() {
        return boneGroup;
    }

    public int getBoneIndex() {
        return boneIndex;
    }

    public boolean hasBoneGroup() {
        return boneGroup >= 0;
    }

    public int getMinQuality() {
        return minQuality;
    }

    public float getDiffuseRadius() {
        return diffuseRadius;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public float getOffsetZ() {
        return offsetZ;
    }

    public int resolveColor(int fallbackArgb) {
        return color >= 0 ? color : fallbackArgb;
    }

    public void apply(LightSource light, int fallbackArgb) {
        applyWithAlpha(light, fallbackArgb, -1);
    }

    /**
     * A negative alpha keeps the resolved color's own top byte; otherwise the low 8 bits of alpha
     * replace it, so 0x00FF8000 with alpha 200 becomes 0xC8FF8000.
     */
    public void applyWithAlpha(LightSource light, int fallbackArgb, int alpha) {
        int resolvedColor = resolveColor(fallbackArgb);
        if (alpha >= 0) {
            resolvedColor = (resolvedColor & 0xFFFFFF) | ((alpha & 0xFF) << 24);
        }
        light.setColorArgb(resolvedColor, invertColor);
        light.setAmbient(ambientIntensity, ambientRadius);
        light.setDiffuse(diffuseIntensity, diffuseRadius);
        light.setSpecular(specularIntensity, specularShininess);
        // The flicker value is passed on as the rim strength.
        light.setRimStrength(flicker);
        light.setEnabled(enabled);
        light.setFastFade(fastFade);
    }

    public boolean isScaleColorAlpha() {
        return scaleColorAlpha;
    }

    public boolean isFastFade() {
        return fastFade;
    }

    /**
     * Tests min before max, so when min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }
}
