/*
 * Computes a procedural sea surface from eight directional waves whose time terms repeat every
 * 1200 seconds, plus wind fields built from sums of sines over time and position. getWaveHeight
 * scales wave amplitude by the local wind level times a coast factor from MaritimeWorld. height
 * then finds the undisplaced source point by repeated substitution before it sums the sine waves.
 * The tick helpers turn ticks into seconds and take surface normals from central differences of
 * four height samples.
 */
package com.alrevia.xyren.client.net.maritime;

public final class WaveField {
	// Wave simulation
	public static final float SWELL_GAIN = 1.1f;
	/**
	 * Each x,y pair is a unit vector, for example 0.8 and 0.6, so each wave displaces points along
	 * its own direction.
	 */
	public static final double[] WAVE_DIR_X = {0.8, 0.6, -0.406138466, 0.913811549, 0.707106781, -0.707106781, 0.832050294, -0.554700196};
	public static final double[] WAVE_DIR_Y = {0.6, 0.8, 0.913811549, 0.406138466, -0.707106781, 0.707106781, -0.554700196, 0.832050294};
	public static final double[] WAVE_AMPLITUDE = {0.30, 0.24, 0.16, 0.12, 0.08, 0.05, 0.03, 0.02};
	public static final double[] WAVE_FREQUENCY = {1.0, 1.6, 2.3, 3.1, 4.2, 5.6, 7.4, 9.8};
	public static final double[] WAVE_PHASE = {0.0, 0.9, 1.7, 2.6, 0.4, 1.2, 2.0, 2.8};
	/**
	 * Whole numbers of cycles per 1200-second period keep the time wrap seamless; 60 cycles gives
	 * the first wave a 20-second repeat.
	 */
	public static final double[] WAVE_PERIOD = {60.0, 77.0, 91.0, 108.0, 124.0, 147.0, 169.0, 198.0};

	/**
	 * Samples the wind level at the fixed point (3045, 3200).
	 */
	public static float getWindStrength(double time) { return getWindLevel(time, 3045.0, 3200.0); }

	public static double gustFactor(double time, double x, double y) {
		// The clamp keeps the factor in [0.03, 0.98], so getWindLevel stays between 0.1676 and
		// 1.0416.
		return Math.max(0.03, Math.min(0.98, 0.44 + 0.26 * Math.sin(time / 431.0 + (x - 2500.0) / 650.0 + (y - 4000.0) / 1000.0) + 0.17 * Math.sin(time / 811.0 - x / 900.0 + y / 700.0) + 0.10 * Math.sin(time / 139.0 + x / 350.0)));
	}

	public static float getWindLevel(double time, double x, double y) {
		return (float)(0.14 + 0.92 * gustFactor(time, x, y));
	}

	public static double getWindDirection(double time, double x, double y) {
		// The base direction is 3π/4 radians, and the two sines move it by at most 0.43 radians
		// either way.
		return 2.356194490192345 + 0.23 * Math.sin(time / 977.0 + (y - 3200.0) / 1500.0) + 0.20 * Math.sin((x - 3000.0) / 1100.0 + time / 1500.0);
	}

	public float getWaveHeight(double timeSeconds, double x, double y) {
		return height(timeSeconds, x, y, getWindLevel(timeSeconds, x, y) * MaritimeWorld.sampleCoast((float)x, (float)y));
	}

	/** The wave height at a point for a given wind (amplitude) factor. */
	public static float height(double timeSeconds, double x, double y, double wind) {
		double period = 1200.0;
		// The double modulo keeps time in [0, 1200) even for negative input, so -30 maps to 1170.
		double time = ((timeSeconds % period) + period) % period;
		double lookupX = x, lookupY = y;
		// Five passes solve lookup = (x, y) minus the horizontal displacement at lookup, so height
		// is sampled at the point that moves onto (x, y). Displacement uses 0.20 of each wave's
		// height amplitude.
		for (int step = 0; step < 5; step++) {
			double displaceX = 0, displaceY = 0;
			for (int ii = 0; ii < 8; ii++) {
				double angle = 2 * Math.PI * WAVE_FREQUENCY[ii] / 12.0 * (WAVE_DIR_X[ii] * lookupX + WAVE_DIR_Y[ii] * lookupY) - 2 * Math.PI * WAVE_PERIOD[ii] / period * time + WAVE_PHASE[ii];
				double amount = 0.20 * wind * WAVE_AMPLITUDE[ii] * Math.cos(angle);
				displaceX += amount * WAVE_DIR_X[ii];
				displaceY += amount * WAVE_DIR_Y[ii];
			}
			lookupX = x - displaceX;
			lookupY = y - displaceY;
		}
		double sum = 0;
		for (int i = 0; i < 8; i++) {
			sum += wind * WAVE_AMPLITUDE[i] * Math.sin(2 * Math.PI * WAVE_FREQUENCY[i] / 12.0 * (WAVE_DIR_X[i] * lookupX + WAVE_DIR_Y[i] * lookupY) - 2 * Math.PI * WAVE_PERIOD[i] / period * time + WAVE_PHASE[i]);
		}
		return (float)sum;
	}

	/**
	 * Masking the sign bit keeps the time non-negative, and 20 ticks make one second.
	 */
	public float toSeconds(int tick) { return (tick & 0x7fffffff) * 0.05F; }
	public float getHeightAt(int tick, float x, float y) { return getWaveHeight(toSeconds(tick), x, y); }
	public float getUnitScale() { return 1f; }
	/**
	 * The normal is (-hx, 1, -hy) normalised with y up, using steps of 0.01 on each side; out must
	 * hold at least three values.
	 */
	public void getNormal(int tick, float x, float y, float[] out) { float t = toSeconds(tick); float hx = (getWaveHeight(t, x + 0.01, y) - getWaveHeight(t, x - 0.01, y)) / 0.02F; float hy = (getWaveHeight(t, x, y + 0.01) - getWaveHeight(t, x, y - 0.01)) / 0.02F; float n = (float)Math.sqrt(hx * hx + hy * hy + 1); out[0] = -hx / n; out[1] = 1 / n; out[2] = -hy / n; }
	/**
	 * Rotating by π/2 maps offset (1, 0) to (cx, cy - 1); out must hold at least two values.
	 */
	public void rotateOffset(float cx, float cy, float rotation, float ox, float oy, float[] out) { float c = (float)Math.cos(rotation); float s = (float)Math.sin(rotation); out[0] = cx + ox * c + oy * s; out[1] = cy - ox * s + oy * c; }

}
