package com.alrevia.xyren.client.net.maritime;

/**
 * The wind and sea a maritime world sails on, built on WaveField's wave and wind fields: times are
 * the world's sim seconds, positions are world tiles and heights are in tiles.
 */
public final class WindModel {
    private final WaveField field = new WaveField();

    /** Every world sails the same wind and sea. */
    public WindModel(MaritimeWorld world) {
    }

    /** Sea state from 0 to 1 at a point (WaveField's gust factor). */
    public static double seaState(float time, float x, float y) {
        return WaveField.gustFactor(time, x, y);
    }

    /** Wind direction in radians, sampled where WaveField samples the wind strength. */
    public static float windDirection(float time) {
        return (float) WaveField.getWindDirection(time, 3045.0, 3200.0);
    }

    /** How strongly squalls whip the water surface: the wind strength at that time. */
    public static float squallFactor(float time) {
        return WaveField.getWindStrength(time);
    }

    /** Wave height for a shore factor (1 on open water, 0 on the beach) and a wind strength. */
    public static float waveHeight(float time, float x, float y, float shoreFactor, float windStrength) {
        return WaveField.height(time, x, y, shoreFactor * windStrength);
    }

    /** The water surface height at a point, waves included. */
    public float waterHeight(float time, float x, float y) {
        return field.getWaveHeight(time, x, y);
    }

    /** The swell, which rides SWELL_GAIN higher than the plain water surface. */
    public float swellHeight(float time, float x, float y) {
        return waterHeight(time, x, y) * WaveField.SWELL_GAIN;
    }

    /** The water surface height at a point, as particles read it. */
    public float getHeight(float time, float x, float y) {
        return waterHeight(time, x, y);
    }
}
