/*
 * Collects packed light handles for one draw call and pushes them into a shader's uniforms, along
 * with the light texture unit and a count. set fills the array from a leading effect plus a list,
 * bind uploads it, and unbind resets LightCount to 0 so a later draw without set sees no lights.
 * Instances are not synchronized; only the ChunkScene calls take the singleton's lock.
 */
package com.alrevia.xyren.client.render.lighting;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.List;

/**
 * Packed light handles for one draw call, uploaded as the LightData uniform
 * array. The backing array is replaced when more room is needed.
 */
public final class ChunkBatch {
    private int[] data = new int[16];
    private int count;
    private int dataCapacity = 16;

    public void reset() {
        count = 0;
    }

    public void set(Effect first, List<Effect> more, int maxEffects) {
        // A non-positive maxEffects counts as 1, and capacity grows to the smaller of that limit
        // and the number supplied; e.g. capacity 16, first plus 20 more and maxEffects 32 grow it
        // to 21, and the list loop stops at count 21, storing first and all 20 more.
        ensureCapacity(Math.min(maxEffects <= 0 ? 1 : maxEffects,
                (first == null ? 0 : 1) + (more == null ? 0 : more.size())));
        count = 0;

        if (first != null) store(count++, first);
        if (more != null) {
            int limit = Math.min(dataCapacity, maxEffects <= 0 ? 1 : maxEffects);
            for (int index = 0; index < more.size() && count < limit; index++) store(count++, more.get(index));
        }
    }

    private void store(int halfIndex, Effect effect) {
        data[halfIndex] = effect.packedHandle();
    }

    private void ensureCapacity(int needed) {
        int newCapacity = Math.max(1, needed);
        // Only grows; the new array drops the old contents, which set then rewrites from index 0.
        if (newCapacity <= dataCapacity) return;

        dataCapacity = newCapacity;
        data = new int[newCapacity];
    }

    public int count() {
        return count;
    }

    public int[] data() {
        // Returns the backing array itself: only the first count entries are current, and a later
        // set may replace the array.
        return data;
    }

    public void bind(ShaderProgram program) {
        if (program == null) return;
        ChunkScene.getInstance().bindTexture();
        if (program.hasUniform("LightSampler")) program.setUniformi("LightSampler", ChunkScene.LIGHT_SAMPLER_UNIT);
        if (program.hasUniform("LightCount")) program.setUniformi("LightCount", count);
        // Uniforms the program lacks are skipped, so shaders without lighting can use the same
        // call; LightData is only sent when count is above 0.
        if (count > 0 && program.hasUniform("LightData[0]")) program.setUniform1iv("LightData[0]", data, 0, count);
    }

    public static void unbind(ShaderProgram program) {
        if (program == null) return;
        // Keeps the light texture bound and the sampler uniform set; only LightCount changes.
        ChunkScene.getInstance().bindTexture();
        if (program.hasUniform("LightSampler")) program.setUniformi("LightSampler", ChunkScene.LIGHT_SAMPLER_UNIT);
        if (program.hasUniform("LightCount")) program.setUniformi("LightCount", 0);
    }
}
