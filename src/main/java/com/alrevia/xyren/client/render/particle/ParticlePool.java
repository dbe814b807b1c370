/*
 * Keeps a fixed array of reusable Particle objects, all created up front, with the live ones
 * packed at indices below activeCount. Spawn methods fill the next free slot and return its index.
 * removeExpired advances live particles by the elapsed server time and moves survivors forward,
 * and the removeDefaults methods trim particles of the shared default type. Both reorder the
 * array, so an index returned by spawn holds only until the next removal call.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

public class ParticlePool {

	private final Particle[] particles;

	private final int maxCount;

	private int activeCount = 0;

	private int spawnCount = 0;

	private double lastTime = -1;

	public ParticlePool() {
		this(ParticleType.getMaxParticles());
	}

	public ParticlePool(int maxCount) {
		this.maxCount = maxCount;
		this.particles = new Particle[maxCount];
		for (int i = 0; i < maxCount; ++i) {
			particles[i] = new Particle();
		}
	}

	public int capacity() {
		return maxCount;
	}

	public int getActiveCount() {
		return activeCount;
	}

	public Particle get(int i) {
		return particles[i];
	}

	public int spawn(ParticleType type, Vector3 pos, float multiplier) {
		return spawn(type, pos, multiplier, 0);
	}

	/**
	 * Returns -1 when the type is null or every slot is live; spawnCount gives each successful
	 * spawn the next number in a rising sequence.
	 */
	public int spawn(ParticleType type, Vector3 pos, float multiplier, int angle) {
		if (type == null || activeCount >= maxCount)
			return -1;
		int index = activeCount;
		Particle p = particles[index];
		p.init(type, pos, spawnCount++, multiplier, angle);
		activeCount++;
		return index;
	}

	public int spawn(ParticleType type, Vector3 pos) {
		return spawn(type, pos, 1.0f);
	}

	public int spawnById(int id, Vector3 pos) {
		return spawn(ParticleType.getByIndex(id), pos, 1.0f);
	}

	/**
	 * Spawns first, then undoes it by shrinking activeCount if the particle landed outside the XZ
	 * circle. With center (0,0) and radius 10, a particle at x 6, z 8 gives 100, which is not
	 * above 100, so it stays.
	 */
	public int spawnInCircle(ParticleType type, Vector3 pos, float centerX, float centerZ, float radius) {
		int result = spawn(type, pos);

		if (result >= 0) {
			Vector3 particle = particles[result].position;
			float dx = particle.x - centerX;
			float dz = particle.z - centerZ;

			if (dx * dx + dz * dz > radius * radius) {
				activeCount--;
				return -1;
			}
		}

		return result;
	}

	public int removeExpired(double serverTime) {
		// Particles step by the time since the last call; the first call only sets the clock.
		double step = lastTime < 0 ? 0 : Math.max(0, serverTime - lastTime);
		lastTime = serverTime;
		int writeIndex = 0;
		for (int i = 0; i < activeCount; ++i) {
			Particle p = particles[i];
			if (p.update(step)) {
				// Swapping instead of overwriting keeps every Particle object in the array, so
				// dead ones are reused by later spawns.
				if (writeIndex != i) {
					Particle temp = particles[writeIndex];
					particles[writeIndex] = particles[i];
					particles[i] = temp;
				}
				writeIndex++;
			}
		}
		activeCount = writeIndex;
		return activeCount;
	}

	public int countDefaults() {
		int defaults = 0;

		for (int i = 0; i < activeCount; ++i) {
			if (particles[i].type == ParticleType.getDefaults())
				++defaults;
		}

		return defaults;
	}

	public void removeAllDefaults() {
		removeDefaults(0);
	}

	public void removeDefaults(int max) {
		// Holds how many default particles beyond max are still to be removed; walking backwards,
		// each one is swapped with the last live slot.
		int nonDefaults = countDefaults() - Math.max(0, max);

		for (int i = activeCount - 1; i >= 0; --i) {
			if (nonDefaults > 0 && particles[i].type == ParticleType.getDefaults()) {
				Particle temp = particles[i];
				particles[i] = particles[--activeCount];
				particles[activeCount] = temp;
				--nonDefaults;
			}
		}
	}

	public void clear() {
		activeCount = 0;
	}
}
