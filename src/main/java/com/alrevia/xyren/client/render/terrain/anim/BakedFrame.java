/*
 * Holds one baked animation frame: the atlas row reserved for it, the mesh counts and key it was
 * baked under, and the flags the cache changes as the frame becomes ready or is invalidated.
 * Bounds, UV ranges and joint samples are set by the cache after a successful bake, and callers
 * look up ranges and samples by id with linear scans.
 */
package com.alrevia.xyren.client.render.terrain.anim;

public final class BakedFrame {

    public final TexturePboCache atlas;

    public final int row;

    public final int vertexCount;

    public final int triangleCount;

    public final String cacheKey;

    /**
     * Written by worker and render threads, hence volatile; ready turns true after both uploads,
     * while valid turns false on eviction or clear and nothing in these classes sets it back.
     */
    public volatile boolean ready = false;

    public volatile boolean valid = true;

    public float minX;

    public float minY;

    public float maxY;

    public float maxZ;

    private UvRange[] uvRanges;

    private JointSample[] jointSamples;

    public BakedFrame(TexturePboCache atlas, int row, int vertexCount, int triangleCount, String cacheKey) {
        this.atlas = atlas;
        this.row = row;
        this.vertexCount = vertexCount;
        this.triangleCount = triangleCount;
        this.cacheKey = cacheKey;
    }

    public void setBounds(float minX, float minY, float maxY, float maxZ) {
        this.minX = minX;
        this.minY = minY;
        this.maxY = maxY;
        this.maxZ = maxZ;
    }

    public void setUvRanges(UvRange[] uvRanges) {
        // An empty array is stored as null, so findUvRange returns null in both cases.
        this.uvRanges = uvRanges != null && uvRanges.length != 0 ? uvRanges : null;
    }

    public void setJointSamples(JointSample[] jointSamples) {
        this.jointSamples = jointSamples;
    }

    /**
     * Linear scan returning the first sample with this joint index; null when no samples were set.
     */
    public JointSample findJointSample(int jointId) {
        if (jointSamples != null) {
            for (JointSample s : jointSamples) {
                if (s.jointIndex == jointId) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * Skips null entries and returns the first range whose id matches.
     */
    public UvRange findUvRange(int rangeId) {
        if (uvRanges == null) return null;
        for (int i = 0; i < uvRanges.length; i++) {
            UvRange r = uvRanges[i];
            if (r != null && r.rangeId == rangeId) return r;
        }
        return null;
    }

    @Override
    public String toString() {
        return "BakedFrame[row=" + row + ", verts=" + vertexCount + ", ready=" + ready + "]";
    }

    public static final class UvRange {

        public final int rangeId;

        public final float minU;

        public final float minV;

        public final float maxU;

        public final float maxV;

        public UvRange(int rangeId, float minU, float minV, float maxU, float maxV) {
            this.rangeId = rangeId;
            this.minU = minU;
            this.minV = minV;
            this.maxU = maxU;
            this.maxV = maxV;
        }
    }

    public static final class JointSample {

        public final int jointIndex;

        public final float offsetX;

        public final float offsetY;

        public final float offsetZ;

        public final float weight;

        public final boolean mirrored;

        public JointSample(
                int jointIndex,
                float offsetX,
                float offsetY,
                float offsetZ,
                float weight,
                boolean mirrored
        ) {
            this.jointIndex = jointIndex;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.weight = weight;
            this.mirrored = mirrored;
        }
    }
}
