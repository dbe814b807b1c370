/*
 * Defines particle presets (colors, sprites, lifetimes, motion and spawn settings) and a static
 * registry that maps string keys to shared instances and to small numeric indices. init builds
 * every preset through the private create methods and numbers them. lookupIndex and lookupVariant
 * turn a key, optionally with a color, into an index, creating recolored copies on demand, and
 * getByIndex turns the index back into the type. The lookup methods call init lazily if it has not
 * run yet. getByIndex does not, and returns null until then.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class ParticleType {
	/**
	 * Built during class initialisation and never put in registry or byIndex; ParticlePool
	 * recognises these particles by identity with getDefaults().
	 */
	private static final ParticleType defaults = createDefaults();
	
	/**
	 * Holds both the base presets from init and the color variants added later by lookupVariant.
	 */
	private static final Map<String, ParticleType> registry = new HashMap<>();
	/**
	 * Index to type, null until init; sized with 256 spare slots for variants and grown by 256
	 * when those run out.
	 */
	private static ParticleType[] byIndex = null;
	private static int nextIndex = 0;
	private static boolean initialized = false;

	/**
	 * Seeded from the clock and used by randomSpriteId; getJitteredOffset draws from Math.random
	 * instead.
	 */
	public static final Random random = new Random(System.currentTimeMillis());
	/**
	 * Read by ParticlePool's no-argument constructor, so changing it affects only pools created
	 * afterwards.
	 */
	private static int maxParticles = 4096;

	private float nearDistance = 100;
	
	private float farDistance = 100;
	
	private int startColor = 0xFFFFFFFF;
	private int endColor = 0xFFFFFFFF;
	
	private float scale = 1;
	
	// Base offset, jittered by spawnRadius
	private Vector3 offset = new Vector3(0, 0, 0);
	
	private Vector3 velocity = new Vector3(0, 0, 0);
	
	private float lifetime = 1;
	
	/**
	 * Also returned by getEmissionRate.
	 */
	private float density = 1;
	
	// Opacity
	private float opacity = 1;

	// Drag
	private float drag = 0.9f;

	public boolean enabled = false;

	// Sprite IDs
	private int[] spriteIds = new int[]{848};
	
	// Spawning handler
	private Vector3 spawnOffset = new Vector3(0, 0, 0);
	private SpawnShape motion = new FixedPositionSource(new Vector3(0, 0, 0));
	/**
	 * Half-width of the per-axis jitter in getJitteredOffset.
	 */
	private float spawnRadius = 1.5f;
	/**
	 * Null unless a snow or rain preset sets it.
	 */
	private OffsetFunction shape;

	/**
	 * Slot in byIndex, set by init or lookupVariant; stays 0 for the defaults and for any
	 * unregistered instance.
	 */
	private int index = 0;
	private float startDelay = 0;

	public ParticleType() { }
	
	/**
	 * Vectors are copied into new Vector3 objects, but spriteIds, motion and shape are shared with
	 * the source; index is not copied and must be set by the caller.
	 */
	public ParticleType(ParticleType other) {
		this.farDistance = other.farDistance;
		this.nearDistance = other.nearDistance;
		this.drag = other.drag;
		this.opacity = other.opacity;
		this.endColor = other.endColor;
		this.startColor = other.startColor;
		this.velocity = new Vector3(other.velocity);
		this.offset = new Vector3(other.offset);
		this.spawnOffset = new Vector3(other.spawnOffset);
		this.lifetime = other.lifetime;
		this.spawnRadius = other.spawnRadius;
		this.density = other.density;
		this.motion = other.motion;
		this.spriteIds = other.spriteIds;
		this.shape = other.shape;
		this.scale = other.scale;
		this.startDelay = other.startDelay;
	}

	public static ParticleType getDefaults() {
		return defaults;
	}

	/**
	 * Runs from the first static initialiser, before registry exists, so it must not touch the
	 * registry.
	 */
	private static ParticleType createDefaults() {
		ParticleType type = new ParticleType();
		type.nearDistance = 9.0f;
		type.farDistance = 3.0f;
		type.lifetime = 18.0f;
		type.startColor = 0xB6CDDA;
		type.endColor = 0xB6CDDA;
		type.opacity = 0.55f;
		type.drag = 0.0f;
		type.spriteIds = new int[]{828};
		type.spawnRadius = 1.2f;
		type.offset = new Vector3(0.0f, 0.0f, -1.8f);

		return type;
	}

	/**
	 * Rebuilds everything from scratch, so a second call drops earlier color variants and
	 * renumbers all types. Indices handed out before then may point at different types afterwards.
	 */
	public static void init() {
		registry.clear();

		// Ignores x and places a point on a circle in the XY plane: radius 1 + 2z, angle y full
		// turns. For example, y 0.25 and z 0.5 give radius 2 at a quarter turn, roughly (0, 2, 0).
		final OffsetFunction flakeOffset = new OffsetFunction() {
			@Override
			public Vector3 offset(double x, double y, double z) {
				double radius = 1 + z * 2;
				double angle = (float) (y * Math.PI * 2);
				float x2 = (float) (radius * Math.cos(angle));
				float y2 = (float) (radius * Math.sin(angle));
				return new Vector3(x2, y2, 0);
			}
		};
		// Runs for sizes 24, 48 and 72. For both prefixes, the plain key gets the circle-shaped
		// createFlakes and the "NxN" key gets the box-shaped createRain.
		for (int i = 24; i <= 72; i += 24) {
			registry.put("snow_flakes_" + i, createFlakes(i, flakeOffset));
			registry.put("snow_flakes_" + i + "x" + i, createRain(i, flakeOffset));
			registry.put("rain_" + i, createFlakes(i, flakeOffset));
			registry.put("rain_" + i + "x" + i, createRain(i, flakeOffset));
		}

		registry.put("snow_flakes_ge", createSnowGe(flakeOffset));

		registry.put("smoke", createSmoke());
		
		registry.put("sparks", createSparks());
		// The embers SpotAnim gives its bonfire are sparks.
		registry.put("bonfire_ember", createSparks());
		registry.put("sparks_left", createSideSparks(-1));
		registry.put("sparks_right", createSideSparks(1));
		
		registry.put("sparkle", createSparkle());

		registry.put("comp_cape", createCape(0, 1));
		registry.put("120_cape", createCape(0, 0.6f));
		registry.put("max_cape_r", createCape(5, 1));
		registry.put("max_cape_l", createCape(-5, 1));
		registry.put("max_cape_m", createCape(0, 1));
		
		registry.put("elemental_staff", createElementalStaff());
		registry.put("abyssal_staff", createAbyssalStaff());
		registry.put("abyssal_bow", createAbyssalBow());
		registry.put("abyssal_whip", createAbyssalWhip());

		registry.put("nightveil_staff", createNightveilStaff());
		registry.put("incense_burner", createIncenseBurner());
		registry.put("spectral_knight_flame", createSpectralKnightFlame());

		byIndex = new ParticleType[registry.size() + 256];
		nextIndex = 0;
		// Numbers follow HashMap iteration order, filling slots 0 up to size-1, so a given key's
		// index is not fixed by its position in the code above.
		for (ParticleType type : registry.values()) {
			type.index = nextIndex;
			byIndex[nextIndex++] = type;
		}

		initialized = true;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static int getTypeCount() {
		return registry.size();
	}

	/**
	 * A colorOverride of -1 means no override, so 0xFFFFFFFF can never be requested as a variant
	 * color. The result is -1 for an unknown key.
	 */
	public static short lookupIndex(String typeKey) {
		return lookupVariant(typeKey, -1);
	}

	public static short lookupVariant(String typeKey, int colorOverride) {
		if (!initialized) init();

		if (colorOverride == -1) {
			ParticleType type = registry.get(typeKey);
			if (type == null) return -1;
			return (short) type.index;
		}

		// For example, "smoke" with color 255 is cached under "smoke_255". A later call with the
		// same pair finds it and returns the same index.
		String variantKey = typeKey + "_" + colorOverride;
		ParticleType variant = registry.get(variantKey);
		if (variant == null) {
			ParticleType base = registry.get(typeKey);
			if (base == null) return -1;
			variant = new ParticleType(base);
			variant.startColor = colorOverride;
			variant.endColor = colorOverride;
			variant.index = nextIndex;
			// The growth check comes before the store, so the new variant always has a slot.
			if (nextIndex >= byIndex.length) {
				ParticleType[] grown = new ParticleType[byIndex.length + 256];
				System.arraycopy(byIndex, 0, grown, 0, byIndex.length);
				byIndex = grown;
			}
			byIndex[nextIndex++] = variant;
			registry.put(variantKey, variant);
		}
		// The index is cast to short, so values above 32767 would wrap to negative numbers.
		return (short) variant.index;
	}

	public static ParticleType getByIndex(int index) {
		// Also returns null for spare slots that no variant has filled yet.
		if (byIndex == null || index < 0 || index >= byIndex.length) return null;
		return byIndex[index];
	}

	private static ParticleType createFlakes(float size, OffsetFunction shape) {
		ParticleType flakeType = new ParticleType();
		flakeType.spawnRadius = 1;
		flakeType.velocity = new Vector3(0, 0, 30);
		flakeType.offset = new Vector3(0, 0, 30);
		flakeType.lifetime = 45;
		flakeType.startColor = 0xFFFFFF;
		flakeType.endColor = 0xFFFFFF;
		flakeType.nearDistance = 80;
		flakeType.farDistance = 64;
		flakeType.spriteIds = new int[]{828, 1258};

	    // For size 24: 64 × 24 / 128 = 12, squared is 144, times 0.0025 is 0.36, times π/4 ≈
	    // 0.283. The extra π/4 is the area of a circle over its bounding square, since this preset
	    // spawns in a circle of radius 1536, while createRain uses a box of the same size without
	    // that factor.
	    flakeType.density = (float) Math.pow(64.0f * size / 128.0f, 2) * 0.0025f * (float) Math.PI / 4.0f;
		flakeType.motion = new CircleSpawnShape(new Vector3(0, 0, -1250), 64 * size);
		flakeType.shape = shape;
		return flakeType;
	}

	private static ParticleType createSnowGe(OffsetFunction shape) {
		ParticleType flakeType = new ParticleType();
		flakeType.spawnRadius = 1;
		flakeType.velocity = new Vector3(0, 0, 30);
		flakeType.offset = new Vector3(0, 0, -1250);
		flakeType.lifetime = 45;
		flakeType.startColor = 0xFFFFFF;
		flakeType.endColor = 0xFFFFFF;
		flakeType.nearDistance = 80;
		flakeType.farDistance = 64;
		flakeType.spriteIds = new int[]{828, 1258};

	    // (1650 / 64)² ≈ 664.7, times 0.01 and halved ≈ 3.32. The spawn circle has radius 3300,
	    // and the offset starts at -1250 instead of 30.
	    flakeType.density = (float) Math.pow(1650.0f / 64, 2) * 0.01f * 1 / 2;
		flakeType.motion = new CircleSpawnShape(new Vector3(0, 0, -1250), 66 * 50);
		flakeType.shape = shape;
		return flakeType;
	}

	private static ParticleType createRain(float size, OffsetFunction shape) {
		ParticleType rainType = new ParticleType();
		rainType.spawnRadius = 1;
		rainType.velocity = new Vector3(0, 0, 30);
		rainType.offset = new Vector3(0, 0, 30);
		rainType.lifetime = 45;
		rainType.startColor = 0xFFFFFF;
		rainType.endColor = 0xFFFFFF;
		rainType.nearDistance = 80;
		rainType.farDistance = 64;
		rainType.spriteIds = new int[]{828, 1258};

	    rainType.density = (float) Math.pow(64.0f * size / 128.0f, 2) * 0.0025f;
		rainType.motion = new BoxSpawnShape(new Vector3(0, 0, -1250), 64 * size);
		rainType.shape = shape;
		return rainType;
	}
	
	private static ParticleType createSmoke() {
		ParticleType smokeType = new ParticleType();
		smokeType.spawnRadius = 2;
		smokeType.startColor = 0xFFFFFF;
		smokeType.endColor = 0xFFFFFF;
		smokeType.density = 0.2f;
		smokeType.nearDistance = 100;
		smokeType.farDistance = 75;
		smokeType.spriteIds = new int[]{858};
		smokeType.drag = 0.5f;
		smokeType.scale = 0.5f;
		smokeType.lifetime = 8;
		
		smokeType.offset = new Vector3(0, 0, -4);
		smokeType.velocity = new Vector3(0, 0, -2);
		return smokeType;
	}
	
	/**
	 * Shared by createSparks, which overrides radius, lifetime and density, and by
	 * createSideSparks, which keeps these values.
	 */
	private static ParticleType createSparkBase() {
		ParticleType sparkType = new ParticleType();
		sparkType.spawnRadius = 2;
		sparkType.startColor = 0xFFFFFF;
		sparkType.endColor = 0xFFFFFF;
		sparkType.density = 0.1f;
		sparkType.nearDistance = 30;
		sparkType.farDistance = 15;  
		sparkType.spriteIds = new int[]{890};
		sparkType.scale = 2.25f;
		sparkType.lifetime = 7;
		return sparkType;
	}
	
	private static ParticleType createSparks() {
		ParticleType sparkType = createSparkBase();
		sparkType.spawnRadius = 1.5f;
		sparkType.lifetime = 5;
		sparkType.density = 0.15f;
		return sparkType;
	}
	
	private static ParticleType createSideSparks(float direction) {
		ParticleType sparkType = createSparkBase();
		// direction ±1 mirrors offset and velocity in x; -1 gives offset (-6, 0, -6) and velocity
		// (-2, 0, -2).
		sparkType.offset = new Vector3(direction * 6, 0, -6);
		sparkType.velocity = new Vector3(direction * 2, 0, -2);
		return sparkType;
	}
	
	private static ParticleType createSparkle() {
		ParticleType sparkleType = new ParticleType();
		sparkleType.spawnRadius = 5;
		sparkleType.offset = new Vector3(0, 0, 4);
		sparkleType.velocity = new Vector3(0, 0, 4);
		sparkleType.lifetime = 7;
		sparkleType.endColor = 0xFFFFFF;
		sparkleType.startColor = 0xFFFFFF;
		sparkleType.density = 0.125f;
		sparkleType.nearDistance = 80;
		sparkleType.farDistance = 40;
		sparkleType.spriteIds = new int[]{857};
		return sparkleType;
	}
	
	/**
	 * Base for the elemental and abyssal presets. Anything not overridden keeps the field
	 * defaults, such as density 1 for the abyssal staff.
	 */
	private static ParticleType createStaffBase() {
		ParticleType staffType = new ParticleType();
		staffType.drag = 0.25f;
		staffType.spriteIds = new int[]{857};
		staffType.nearDistance = 100;
		staffType.farDistance = 33;
		return staffType;
	}
	
	private static ParticleType createCape(float sx, float mod) {
		ParticleType capeType = new ParticleType();
		capeType.offset = new Vector3(0, 1, 2);
		capeType.velocity = new Vector3(0, 1, 2);
		capeType.spawnOffset = new Vector3(sx, 0, -1);
		capeType.spawnRadius = 1.25f;
		capeType.motion = new CircleSpawnShape(new Vector3(0, 0, -3), 6);
		capeType.lifetime = 5;
		capeType.endColor = 0xCAB52B;
		capeType.startColor = 0xCAB52B;
		// mod scales only density: 120_cape gets 0.6 × 0.6 = 0.36.
		capeType.density = 0.6f * mod;
		capeType.nearDistance = 110;
		capeType.farDistance = 50;
		capeType.spriteIds = new int[]{912};
		return capeType;
	}
	
	private static ParticleType createElementalStaff() {
		ParticleType elemType = createStaffBase();
		elemType.spawnOffset = new Vector3(0, 0, 14);
		elemType.offset = new Vector3(0, 0, -6);
		elemType.velocity = new Vector3(0, 0, -6);
		elemType.lifetime = 8;
		elemType.density = 0.3334f;
		elemType.spriteIds = new int[]{858};
		// Scales the base distances 100 and 33 to 300 and 99; the abyssal staff's 1.5 gives 150
		// and 49.5.
		elemType.nearDistance *= 3;
		elemType.farDistance *= 3;
		elemType.spawnRadius = 4.5f;
		elemType.scale = 1.1f;
		elemType.startDelay = 5;
		return elemType;
	}
	
	private static ParticleType createAbyssalStaff() {
		ParticleType abyssType = createStaffBase();
		abyssType.spawnOffset = new Vector3(6, 0, 0);
		abyssType.spawnRadius = 6;
		abyssType.lifetime = 7;
		abyssType.nearDistance *= 1.5f;
		abyssType.farDistance *= 1.5f;
		return abyssType;
	}
	
	private static ParticleType createAbyssalBow() {
		ParticleType abyssType = createStaffBase();
		abyssType.spawnOffset = new Vector3(6, 0, 0);
		abyssType.spawnRadius = 5;
		abyssType.lifetime = 5;
		abyssType.density = 0.75f;
		return abyssType;
	}
	
	private static ParticleType createAbyssalWhip() {
		ParticleType abyssType = createStaffBase();
		abyssType.spawnOffset = new Vector3(0, 0, 0);
		abyssType.spawnRadius = 4;
		abyssType.lifetime = 3;
		abyssType.density = 0.75f;
		return abyssType;
	}

	private static ParticleType createNightveilStaff() {
		ParticleType staffType = new ParticleType();
		staffType.spriteIds = new int[]{817, 898};
		staffType.offset = new Vector3(0, 0, -2);
		staffType.velocity = new Vector3(0, 0, -2);
		staffType.spawnRadius = 5;
		staffType.nearDistance = 75;
		staffType.farDistance = 50;
		staffType.density = 0.125f;
		staffType.lifetime = 8;
		return staffType;
	}

	private static ParticleType createIncenseBurner() {
		ParticleType	incenseType = new ParticleType();
		incenseType.offset = new Vector3(0, 0, -8);
		incenseType.velocity = new Vector3(0, 0, -8); 
		incenseType.lifetime = 15;
		incenseType.density = 0.75f;
		incenseType.startColor = 0x777777;
		incenseType.endColor = 0x777777;
		incenseType.spriteIds = new int[]{858};
		incenseType.opacity = 0.8f;
		incenseType.drag = 0.5f;
		incenseType.nearDistance = 150;
		// The only preset whose farDistance exceeds its nearDistance.
		incenseType.farDistance = 250;
		incenseType.spawnOffset = new Vector3(0, 0, 4);
		incenseType.spawnRadius = 3;
		return incenseType;
	}

	private static ParticleType createSpectralKnightFlame() {
		ParticleType flameType = new ParticleType();
		flameType.spriteIds = new int[]{1427};
		flameType.offset = new Vector3(0, 0, -2.1f);
		flameType.spawnRadius = 0.35f;
		flameType.nearDistance = 24;
		flameType.farDistance = 10;
		flameType.lifetime = 12;
		flameType.density = 0.45f;
		flameType.opacity = 1.25f;
		flameType.drag = 0.0f;
		flameType.startColor = 0xFFFFFF;
		// The only preset whose start and end colors differ.
		flameType.endColor = 0x61AAFF;
		flameType.startDelay = 4;
		return flameType;
	}

	public static int getMaxParticles() {
		return maxParticles;
	}

	/**
	 * Returns the value just stored; existing pools keep their size.
	 */
	public static int setMaxParticles(int i) {
		maxParticles = i;
		return maxParticles;
	}

	public float getNearDistance() {
		return nearDistance;
	}

	public float getFarDistance() {
		return farDistance;
	}

	public float getDensity() {
		return density;
	}

	public float getEmissionRate() {
		return density;
	}

	public float getDrag() {
		return drag;
	}

	public float getOpacity() {
		return opacity;
	}

	public float getLifetime() {
		return lifetime;
	}

	public float getScale() {
		return scale;
	}

	public float getStartDelay() {
		return startDelay;
	}

	public int getStartColor() {
		return startColor;
	}

	public int getEndColor() {
		return endColor;
	}

	/**
	 * Returns the type's own vector, not a copy, so changing it alters every particle that reads
	 * this type afterwards; getSpawnOffset and getSpriteIds return copies instead.
	 */
	public Vector3 getVelocity() {
		return velocity;
	}

	public OffsetFunction getShape() {
		return shape;
	}

	public SpawnShape getMotion() {
		return motion;
	}

	public int getIndex() {
		return index;
	}

	public int randomSpriteId() {
		return spriteIds[random.nextInt(spriteIds.length)];
	}

	public int[] getSpriteIds() {
		int[] copy = new int[spriteIds.length];
		System.arraycopy(spriteIds, 0, copy, 0, spriteIds.length);
		return copy;
	}

	public Vector3 getSpawnOffset() {
		return new Vector3(spawnOffset);
	}

	/**
	 * A HashSet removes duplicates across presets and cached variants, so the order of the result
	 * is unspecified. The defaults' sprite is included only because other presets also use it.
	 */
	public static int[] getAllSpriteIds() {
		if (!initialized) init();
		Set<Integer> ids = new HashSet<>();
		for (ParticleType type : registry.values()) {
			if (type == null || type.spriteIds == null) continue;
			for (int i = 0; i < type.spriteIds.length; i++) {
				ids.add(type.spriteIds[i]);
			}
		}
		int[] result = new int[ids.size()];
		int index = 0;
		for (Integer id : ids) {
			result[index++] = id;
		}
		return result;
	}

	/**
	 * Each axis is drawn on its own, so points fill a cube, not a sphere. For smoke, offset z -4
	 * with radius 2 gives z in [-6, -2).
	 */
	public Vector3 getJitteredOffset() {
		float r = spawnRadius;
		return new Vector3(offset.x + randomBetween(-r, r),
			offset.y + randomBetween(-r, r),
			offset.z + randomBetween(-r, r));
	}

	private static float randomBetween(float min, float max) {
		// Math.random is in [0, 1), so the result is in [min, max).
		return (float) (Math.random() * (max - min)) + min;
	}

}
