package com.alrevia.xyren.client.render.light;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;

import java.util.List;

/**
 * Per-frame list of light slot indices plus their upload as a shader uniform array.
 *
 * <p>The actual light parameters live in the {@link LightManager} data texture; the shader indexes
 * that texture by {@code LightData[i]}.</p>
 */
public final class LightUniforms {

    /**
     * Grows in ensureCapacity but never shrinks.
     */
    private int[] data = new int[16];
    private int count;
    private int slotCapacity = 16;

    public void reset() {
        count = 0;
    }

    public void fill(LightSource influence, List<LightSource> lights, int activeLightsPerPass) {
        // Size is the smaller of the per-pass limit (1 if not positive) and the entries offered.
        // With a limit of 8 and the influence plus 20 lights, 8 fits the existing 16.
        ensureCapacity(Math.min(
            activeLightsPerPass <= 0 ? 1 : activeLightsPerPass,
            (influence == null ? 0 : 1) + (lights == null ? 0 : lights.size())));
        count = 0;
        if (influence != null) {
            // The influence always goes first at index 0. ensureCapacity guarantees room for it.
            writeSlot(count++, influence);
        }
        if (lights == null) {
            return;
        }
        // The total count stays within both the per-pass limit (1 if not positive) and
        // slotCapacity, influence included.
        final int max = Math.min(slotCapacity, activeLightsPerPass <= 0 ? 1 : activeLightsPerPass);
        for (int i = 0; i < lights.size() && count < max; i++) {
            writeSlot(count++, lights.get(i));
        }
    }

    private void writeSlot(int i, LightSource light) {
        data[i] = light.getSlot();
    }

    private void ensureCapacity(int requiredSlots) {
        final int capped = Math.max(1, requiredSlots);
        if (capped <= slotCapacity) {
            return;
        }
        slotCapacity = capped;
        // Old contents are dropped; fill always rewrites from index 0.
        data = new int[slotCapacity];
    }

    public int count() {
        return count;
    }

    public int[] getData() {
        // The live array; only the first count() entries are valid.
        return data;
    }

    /**
     * Binds the light-data texture and uploads {@code LightCount} / {@code LightData} uniforms.
     * Call after {@code program.bind()}. Safe for an empty list.
     */
    public void bind(ShaderProgram program) {
        if (program == null) {
            return;
        }
        // Also leaves texture unit 0 active.
        LightManager.getInstance().bindTexture();
        if (program.hasUniform("LightSampler")) {
            program.setUniformi("LightSampler", LightManager.LIGHT_SAMPLER_UNIT);
        }
        if (program.hasUniform("LightCount")) {
            program.setUniformi("LightCount", count);
        }
        // Only count entries are sent, and an empty list sends none.
        if (count > 0 && program.hasUniform("LightData[0]")) {
            program.setUniform1iv("LightData[0]", data, 0, count);
        }
    }

    /**
     * Binds the (possibly empty) light texture and zeroes {@code LightCount} for passes that have
     * no light list of their own to pass in.
     */
    public static void bindEmpty(ShaderProgram program) {
        if (program == null) {
            return;
        }
        LightManager.getInstance().bindTexture();
        if (program.hasUniform("LightSampler")) {
            program.setUniformi("LightSampler", LightManager.LIGHT_SAMPLER_UNIT);
        }
        if (program.hasUniform("LightCount")) {
            program.setUniformi("LightCount", 0);
        }
    }
}
