/*
 * Decodes NPC definitions on demand from one shared reader moved to each entry's offset, and
 * caches them by id until the next load. Models are built in stages. merged loads and recolours
 * the parts once all are ready. baseModel lights that merge once per id and caches it.
 * getAnimatedModel copies the cached base for each pose before applying frames and scale.
 * Definitions with childrenIDs switch to a child chosen from a varbit or varp through transform,
 * and load must run before forId returns anything; it resets both caches.
 */
package com.alrevia.xyren.client.model.definition;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.entity.Entity;
import com.alrevia.xyren.client.net.ByteReader;

import java.util.HashMap;
import java.util.Map;

/**
 * NPC definitions from the config archive's npc.dat and npc.idx (a count, per-definition
 * lengths, opcode blocks ending with 0). A player transformed into an NPC draws through the same
 * definition.
 */
public class NpcDef {

	public static int count;
	/** Decoded definitions by id; null until the first lookup after load. */
	public static Map<Integer, NpcDef> cache;
	private static ByteReader data;
	/**
	 * Start position of each definition in data, read from the index; its length is the definition
	 * count.
	 */
	private static int[] offsets;
	/**
	 * Lit, merged base models by NPC id; getAnimatedModel copies these instead of posing them, so
	 * each id is recoloured and lit once per load.
	 */
	private static final Map<Integer, RenderModel> modelCache = new HashMap<>();

	public int id = -1;
	public String name;
	public String description;
	public int[] modelIds;
	public int[] headModelIds;
	public int size = 1;
	public int standAnim = -1;
	public int walkAnim = -1;
	public int turnAroundAnim = -1;
	public int turnRightAnim = -1;
	public int turnLeftAnim = -1;
	public String[] actions;
	public int combatLevel = -1;
	public int scaleXZ = 128;
	public int scaleY = 128;
	public boolean drawMinimapDot = true;
	public boolean priorityRender;
	public int ambient;
	public int contrast;
	public int headIcon = -1;
	public int degreesToTurn = 32;
	public boolean clickable = true;
	public int varbitId = -1;
	public int varpId = -1;
	public int[] childrenIDs;
	private int[] recolorFrom;
	private int[] recolorTo;

	public static void load(StreamLoader archive) {
		data = new ByteReader(archive.getByName("npc.dat"));
		offsets = new ByteReader(archive.getByName("npc.idx")).readEntryOffsets();
		count = offsets.length;
		cache = null;
		synchronized (modelCache) {
			modelCache.clear();
		}
	}

	/**
	 * Synchronized because every decode moves the single shared reader's position; the cache map
	 * is created here after load has set it to null.
	 */
	public static synchronized NpcDef forId(int id) {
		if (offsets == null || id < 0 || id >= count) {
			return null;
		}
		if (cache == null) {
			cache = new HashMap<>();
		}
		NpcDef def = cache.get(id);
		if (def == null) {
			def = new NpcDef();
			def.id = id;
			data.position = offsets[id];
			def.decode(data);
			cache.put(id, def);
		}
		return def;
	}

	/**
	 * Reads opcode blocks until opcode 0; an unrecognized opcode is logged and reads no payload,
	 * so the next byte is taken as the next opcode.
	 */
	private void decode(ByteReader in) {
		while (true) {
			int opcode = in.readUnsignedByte();
			if (opcode == 0) {
				return;
			} else if (opcode == 1) {
				modelIds = readIds(in);
			} else if (opcode == 2) {
				name = in.readString();
			} else if (opcode == 3) {
				description = in.readString();
			} else if (opcode == 12) {
				// Read as a signed byte; getAnimatedModel treats size 1 as a single-tile model.
				size = in.readByte();
			} else if (opcode == 13) {
				standAnim = in.readUnsignedShort();
			} else if (opcode == 14) {
				walkAnim = in.readUnsignedShort();
			} else if (opcode == 17) {
				walkAnim = in.readUnsignedShort();
				turnAroundAnim = in.readUnsignedShort();
				turnRightAnim = in.readUnsignedShort();
				turnLeftAnim = in.readUnsignedShort();
			} else if (opcode >= 30 && opcode < 40) {
				if (actions == null) {
					actions = new String[5];
				}
				String action = in.readString();
				actions[opcode - 30] = action.equalsIgnoreCase("hidden") ? null : action;
			} else if (opcode == 40) {
				int colors = in.readUnsignedByte();
				recolorFrom = new int[colors];
				recolorTo = new int[colors];
				for (int i = 0; i < colors; i++) {
					recolorFrom[i] = in.readUnsignedShort();
					recolorTo[i] = in.readUnsignedShort();
				}
			} else if (opcode == 60) {
				headModelIds = readIds(in);
			} else if (opcode >= 90 && opcode <= 92) {
				// Opcodes 90 to 92 carry a short that is read and dropped so the reader stays
				// aligned.
				in.readUnsignedShort();
			} else if (opcode == 93) {
				drawMinimapDot = false;
			} else if (opcode == 95) {
				combatLevel = in.readUnsignedShort();
			} else if (opcode == 97) {
				scaleXZ = in.readUnsignedShort();
			} else if (opcode == 98) {
				scaleY = in.readUnsignedShort();
			} else if (opcode == 99) {
				priorityRender = true;
			} else if (opcode == 100) {
				ambient = in.readByte();
			} else if (opcode == 101) {
				// Scaled by 5 at decode, so a stored 4 becomes 20 and baseModel lights with 850 +
				// 20 = 870.
				contrast = in.readByte() * 5;
			} else if (opcode == 102) {
				headIcon = in.readUnsignedShort();
			} else if (opcode == 103) {
				degreesToTurn = in.readUnsignedShort();
			} else if (opcode == 106) {
				varbitId = in.readUnsignedShort();
				// 65535 marks an absent varbit; the varp and each child id use the same marker.
				if (varbitId == 65535) {
					varbitId = -1;
				}
				varpId = in.readUnsignedShort();
				if (varpId == 65535) {
					varpId = -1;
				}
				int children = in.readUnsignedByte();
				// The count byte is one less than the number of child ids, so a count of 2 reads
				// three shorts.
				childrenIDs = new int[children + 1];
				for (int i = 0; i <= children; i++) {
					childrenIDs[i] = in.readUnsignedShort();
					if (childrenIDs[i] == 65535) {
						childrenIDs[i] = -1;
					}
				}
			} else if (opcode == 107) {
				clickable = false;
			} else {
				System.out.println("Error unrecognized npc config code: " + opcode);
			}
		}
	}

	private static int[] readIds(ByteReader in) {
		int[] ids = new int[in.readUnsignedByte()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = in.readUnsignedShort();
		}
		return ids;
	}

	/** The child shown now from the varbit or varp, or null when none applies. */
	public NpcDef transform() {
		if (childrenIDs == null) {
			return null;
		}
		int index = Client.transformIndex(varbitId, varpId);
		// For children [5, -1, 7], index 1 gives null and index 2 gives definition 7; a negative
		// or too-large index also gives null.
		return index < 0 || index >= childrenIDs.length || childrenIDs[index] == -1 ? null : forId(childrenIDs[index]);
	}

	private RenderModel baseModel() {
		synchronized (modelCache) {
			RenderModel cached = modelCache.get(id);
			if (cached != null) {
				return cached;
			}
		}
		// The lock is held only for the lookup and the store, not while merging and lighting.
		RenderModel model = merged(modelIds);
		if (model == null) {
			return null;
		}
		model.buildVertexGroups();
		model.light(64 + ambient, 850 + contrast, -30, -50, -30, true);
		synchronized (modelCache) {
			modelCache.put(id, model);
		}
		return model;
	}

	private RenderModel merged(int[] ids) {
		if (ids == null) {
			return null;
		}
		boolean ready = true;
		for (int part : ids) {
			// Every part is checked before any is loaded, so a partially loaded set never yields a
			// model.
			ready &= RenderModel.isReady(part);
		}
		if (!ready) {
			return null;
		}
		RenderModel[] parts = new RenderModel[ids.length];
		for (int i = 0; i < ids.length; i++) {
			parts[i] = RenderModel.load(ids[i], false, false);
		}
		RenderModel model = new RenderModel(parts, 0);
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; i++) {
				model.replaceColor(recolorFrom[i], recolorTo[i]);
			}
		}
		return model;
	}

	/**
	 * The posed model: frame (tweened toward nextFrame by cycle / length when set), or frame mixed
	 * with secondFrame through flowControl, scaled; null while a model is loading.
	 */
	public RenderModel getAnimatedModel(int secondFrame, int frame, int[] flowControl, int nextFrame, int length,
			int cycle, int kind, int unused, Entity owner, int[] frameIds) {
		RenderModel base = baseModel();
		if (base == null) {
			return null;
		}
		boolean alpha = frame != -1 && AnimationFrame.usesAlpha(frame)
				|| secondFrame != -1 && AnimationFrame.usesAlpha(secondFrame);
		RenderModel model = new RenderModel(true, false, alpha, false, base, 0);
		if (frame != -1) {
			// Vertex groups are built before any frame is applied, and finishAnimation runs after
			// whichever frame path is taken.
			model.buildVertexGroups();
			// A mixed pose takes precedence; tweening needs both a next frame and a positive
			// length, otherwise the frame is applied alone.
			if (secondFrame != -1 && flowControl != null) {
				model.applyDoubleFrame(flowControl, secondFrame, frame, kind);
			} else if (nextFrame != -1 && length > 0) {
				model.applyTweenFrame(frame, nextFrame, length, cycle, kind);
			} else {
				model.applySingleFrame(frame, kind);
			}
			model.finishAnimation();
		}
		// Scaling follows posing; scaleXZ stretches x and z together, and 128 leaves an axis
		// unchanged.
		if (scaleXZ != 128 || scaleY != 128) {
			model.scale(scaleXZ, scaleY, scaleXZ);
		}
		// Bounds are computed last so they reflect both the pose and the scale.
		model.calculateBounds(0);
		model.singleTile = size == 1;
		return model;
	}

	/** The chat head model, or null while it is loading. */
	public RenderModel getHeadModel() {
		// A transformable NPC shows only its current child's head, and none when no child applies,
		// even if it has head models of its own.
		if (childrenIDs != null) {
			NpcDef child = transform();
			return child == null ? null : child.getHeadModel();
		}
		return merged(headModelIds);
	}
}
