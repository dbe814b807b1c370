/*
 * Keeps a fixed table of pets, each linking an item id to an npc id with a name, two pairs of
 * model ids and a scale. Lookups by item id or npc id scan the table in order and return the first
 * match. Entries made with the five-argument constructor fill modelA and modelB with scale 1, and
 * the six-argument ones fill modelC, modelD and their own scale. getModelId reads itemMapping for
 * item ids 25567 to 25591 and modelC for every other id.
 */
package com.alrevia.xyren.client.model.definition;

final class PetType {
	/**
	 * Order matters because both finders return the first entry that matches.
	 */
	private static final PetType[] types = {
			new PetType(25567, 14449, "Adalon", 7794, -1),
			new PetType(25568, 14450, "Tremor", -1, -1),
			new PetType(25569, 14451, "Raptor", -1, -1),
			new PetType(25570, 14452, "Kindle", 6862, 8544),
			new PetType(25571, 14453, "Robin", 384, -1),
			new PetType(25572, 14454, "Zabeth", -1, -1),
			new PetType(25573, 14455, "Tomey", -1, -1),
			new PetType(25574, 14456, "Dreadfowl", 7807, -1),
			new PetType(25575, 14457, "Entian", 7850, 7854),
			new PetType(25576, 14458, "Charlie", -1, -1),
			new PetType(25577, 14459, "Ibis", 8202, -1),
			new PetType(25578, 14460, "Sunny", 11087, -1),
			new PetType(25579, 14461, "Cat.01", -1, -1),
			new PetType(25580, 14462, "Macaw", 8014, 8013),
			new PetType(25581, 14463, "Robster", 8122, -1),
			new PetType(25582, 14464, "Herbibroav", -1, 10957),
			new PetType(25583, 14465, "Abu", -1, -1),
			new PetType(25584, 14466, "Maggie", 8014, 8013),
			new PetType(25585, 14467, "Veldy", -1, -1),
			new PetType(25586, 14468, "Turner", 8252, 8250),
			new PetType(25587, 14469, "Runian", -1, -1),
			new PetType(25588, 14470, "Chonker", -1, -1),
			new PetType(25589, 14471, "Mr. House", -1, -1),
			new PetType(25590, 14472, "Aeos", -1, -1),
			new PetType(25591, 14473, "Loki", -1, -1),
			new PetType(23327, 14396, "Pet ahrim", 2025, 4708, 0.6f),
			new PetType(23328, 14397, "Pet dharok", 2026, 4716, 0.6f),
			new PetType(23329, 14398, "Pet guthan", 2027, 4724, 0.6f),
			new PetType(23330, 14399, "Pet karil", 2028, 4732, 0.6f),
			new PetType(23331, 14400, "Pet torag", 2029, 4745, 0.6f),
			new PetType(23332, 14401, "Pet verac", 2030, 4753, 0.6f),
			new PetType(26008, 14563, "Pet akrisae", 14297, 21736, 0.6f),
			new PetType(31045, 14388, "Mini Kolodion", 3585, 6724, 0.5f),
			new PetType(23042, 14390, "Baby nex", 6739, 6724, 1.0f),
			new PetType(24216, 14444, "TzRek-Koz-Hr", 13822, 6724, 1.0f),
			new PetType(25416, 14445, "Mole child", 3340, 6724, 0.28f),
			new PetType(25417, 14446, "Prince black dragon", 50, 7987, 0.275f),
			new PetType(25617, 14180, "Vanstrom Jr.", 14178, 6724, 0.5f),
			new PetType(25658, 14504, "Mincien", 14256, 6724, 0.4f),
			new PetType(25755, 14551, "Nomad Jr.", 8529, 6724, 0.6f),
			new PetType(14651, 8624, "Abyssal minion", 8624, 14651, 1.0f),
			new PetType(14652, 8619, "Creeping hand", 8619, 14652, 1.0f),
			new PetType(14653, 8620, "Minitrice", 8620, 14653, 1.0f),
			new PetType(14654, 8621, "Baby basilisk", 8621, 14654, 1.0f),
			new PetType(14655, 8622, "Baby kurask", 8622, 14655, 1.0f),

			new PetType(22642, 6739, "Present imp", 6739, 6724, 1.0f),
			new PetType(25759, 14552, "Sylph", 655, 6724, 0.5f),
			new PetType(25760, 14553, "Rockbert", 7497, 6724, 0.45f),
			new PetType(25761, 14554, "Torc", 8646, 6724, 0.45f),
			new PetType(25762, 14555, "Nice chicken", 3375, 6724, 0.25f),
			new PetType(25763, 14556, "Sober dwarf", 956, 6724, 0.6f),
			new PetType(25764, 14557, "Mim", 12189, 6724, 0.55f),
	};

	/**
	 * The 25 entries are indexed by itemId - 25567. For example, item 25570 maps to index 3, which
	 * is 6841.
	 */
	private static final int[] itemMapping = {
			6831, 13215, 13959, 6841, 9170, 12375, 9858, 6825, 6801,
			9681, 6991, 8551, 8736, 6851, 6849, 8491, 7213, 6824,
			14182, 6833, 11006, 3605, 4512, 3201, 6829
	};

	final int itemId;
	final int npcId;
	final String petName;
	final int modelA;
	final int modelB;
	final int modelC;
	final int modelD;
	final float scale;

	/**
	 * Entries built this way get -1 for modelC and modelD and a scale of 1.
	 */
	private PetType(final int itemId, final int npcId, final String petName, final int modelA, final int modelB) {
		this.itemId = itemId;
		this.npcId = npcId;
		this.petName = petName;
		this.modelA = modelA;
		this.modelB = modelB;
		this.modelC = -1;
		this.modelD = -1;
		this.scale = 1f;
	}

	/**
	 * Entries built this way get -1 for modelA and modelB.
	 */
	private PetType(final int itemId, final int npcId, final String petName, final int modelC, final int modelD, final float scale) {
		this.itemId = itemId;
		this.npcId = npcId;
		this.petName = petName;
		this.modelA = -1;
		this.modelB = -1;
		this.modelC = modelC;
		this.modelD = modelD;
		this.scale = scale;
	}

	boolean hasItemMapping() {
		// The range spans exactly 25 ids, matching itemMapping's length, so the index stays within
		// 0..24.
		return this.itemId >= 25567 && this.itemId <= 25591;
	}

	int getModelId() {
		if (hasItemMapping()) {
			return itemMapping[this.itemId - 25567];
		}
		// Every five-argument entry has an item id inside the mapped range, so this line never
		// returns their -1 modelC.
		return this.modelC;
	}

	static PetType findByItemId(final int itemId) {
		// The scan is linear, and null is returned when no entry has this item id.
		for (final PetType type : types) {
			if (type.itemId == itemId) {
				return type;
			}
		}
		return null;
	}

	static PetType findByNpcId(final int npcId) {
		for (final PetType type : types) {
			// Same linear scan by npc id, returning null when none matches.
			if (type.npcId == npcId) {
				return type;
			}
		}
		return null;
	}
}
