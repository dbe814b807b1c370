package com.alrevia.xyren.client.model.definition;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.net.ByteReader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scene object (location) definitions from the config archive's loc.dat and loc.idx, laid out
 * like the item tables: a count and per-definition lengths, and opcode blocks ending with 0.
 * Objects with children pick one from a varbit or varp at draw time.
 */
public class ObjectDefinition {

	public static int count;
	private static ByteReader data;
	private static int[] offsets;
	private static final Map<Integer, ObjectDefinition> cache = new LinkedHashMap<Integer, ObjectDefinition>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, ObjectDefinition> eldest) {
			return size() > 500;
		}
	};
	private static final Map<Long, RenderModel> modelCache = new LinkedHashMap<Long, RenderModel>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Long, RenderModel> eldest) {
			return size() > 500;
		}
	};
	private static int buildDepth;
	/** When the current scene load started (markLoadStart). */
	public static long loadStartMillis;

	public int id = -1;
	public String name;
	public String description;
	public int[] modelIds;
	public int[] modelTypes;
	public int sizeX = 1;
	public int sizeY = 1;
	public boolean solid = true;
	public boolean impenetrable = true;
	public boolean hasActions;
	public boolean adjustToTerrain;
	public boolean nonFlatShading;
	public boolean occludes;
	public int animationId = -1;
	public int decorDisplacement = 16;
	public int ambient;
	public int contrast;
	public String[] actions;
	public int mapFunction = -1;
	public int mapScene = -1;
	public boolean inverted;
	public boolean castsShadow = true;
	public int scaleX = 128;
	public int scaleY = 128;
	public int scaleZ = 128;
	public int translateX;
	public int translateY;
	public int translateZ;
	public int surroundings;
	public boolean obstructsGround;
	public boolean hollow;
	public int supportItems = -1;
	public int varbitId = -1;
	public int varpId = -1;
	public int[] childrenIDs;
	/** True for objects that animate or change, which static scene meshes leave out. */
	public boolean nonStatic;
	private int[] recolorFrom;
	private int[] recolorTo;

	public static void load(StreamLoader archive) {
		data = new ByteReader(archive.getByName("loc.dat"));
		offsets = new ByteReader(archive.getByName("loc.idx")).readEntryOffsets();
		count = offsets.length;
		reset();
	}

	/** Drops the decoded definitions and built models; they are rebuilt on demand. */
	public static void reset() {
		synchronized (cache) {
			cache.clear();
			modelCache.clear();
		}
	}

	public static ObjectDefinition forId(int id) {
		if (offsets == null || id < 0 || id >= count) {
			return null;
		}
		synchronized (cache) {
			ObjectDefinition def = cache.get(id);
			if (def == null) {
				def = new ObjectDefinition();
				def.id = id;
				data.position = offsets[id];
				def.decode(data);
				cache.put(id, def);
			}
			return def;
		}
	}

	/** Marks a scene build; models built meanwhile are dropped when the last build ends. */
	public static synchronized void beginBuild() {
		buildDepth++;
	}

	public static synchronized void endBuild() {
		if (--buildDepth <= 0) {
			buildDepth = 0;
			synchronized (cache) {
				modelCache.clear();
			}
		}
	}

	public static void markLoadStart() {
		loadStartMillis = System.currentTimeMillis();
	}

	/** Lets the scene builder yield to the render thread for a few milliseconds. */
	public static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	/** An animated object may show a frame that is still loading only when it has no children. */
	public static boolean allowsPendingFrames(int id) {
		ObjectDefinition def = forId(id);
		return def != null && def.childrenIDs == null;
	}

	private void decode(ByteReader in) {
		int actionsFlag = -1;
		while (true) {
			int opcode = in.readUnsignedByte();
			if (opcode == 0) {
				break;
			} else if (opcode == 1) {
				int models = in.readUnsignedByte();
				modelIds = new int[models];
				modelTypes = new int[models];
				for (int i = 0; i < models; i++) {
					modelIds[i] = in.readUnsignedShort();
					modelTypes[i] = in.readUnsignedByte();
				}
			} else if (opcode == 2) {
				name = in.readString();
			} else if (opcode == 3) {
				description = in.readString();
			} else if (opcode == 5) {
				int models = in.readUnsignedByte();
				modelIds = new int[models];
				modelTypes = null;
				for (int i = 0; i < models; i++) {
					modelIds[i] = in.readUnsignedShort();
				}
			} else if (opcode == 14) {
				sizeX = in.readUnsignedByte();
			} else if (opcode == 15) {
				sizeY = in.readUnsignedByte();
			} else if (opcode == 17) {
				solid = false;
			} else if (opcode == 18) {
				impenetrable = false;
			} else if (opcode == 19) {
				actionsFlag = in.readUnsignedByte();
				hasActions = actionsFlag == 1;
			} else if (opcode == 21) {
				adjustToTerrain = true;
			} else if (opcode == 22) {
				nonFlatShading = true;
			} else if (opcode == 23) {
				occludes = true;
			} else if (opcode == 24) {
				animationId = in.readUnsignedShort();
				if (animationId == 65535) {
					animationId = -1;
				}
			} else if (opcode == 28) {
				decorDisplacement = in.readUnsignedByte();
			} else if (opcode == 29) {
				ambient = in.readByte();
			} else if (opcode == 39) {
				contrast = in.readByte();
			} else if (opcode >= 30 && opcode < 39) {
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
				mapFunction = in.readUnsignedShort();
			} else if (opcode == 62) {
				inverted = true;
			} else if (opcode == 64) {
				castsShadow = false;
			} else if (opcode == 65) {
				scaleX = in.readUnsignedShort();
			} else if (opcode == 66) {
				scaleY = in.readUnsignedShort();
			} else if (opcode == 67) {
				scaleZ = in.readUnsignedShort();
			} else if (opcode == 68) {
				mapScene = in.readUnsignedShort();
			} else if (opcode == 69) {
				surroundings = in.readUnsignedByte();
			} else if (opcode == 70) {
				translateX = in.readShort();
			} else if (opcode == 71) {
				translateY = in.readShort();
			} else if (opcode == 72) {
				translateZ = in.readShort();
			} else if (opcode == 73) {
				obstructsGround = true;
			} else if (opcode == 74) {
				hollow = true;
			} else if (opcode == 75) {
				supportItems = in.readUnsignedByte();
			} else if (opcode == 77) {
				varbitId = in.readUnsignedShort();
				if (varbitId == 65535) {
					varbitId = -1;
				}
				varpId = in.readUnsignedShort();
				if (varpId == 65535) {
					varpId = -1;
				}
				int children = in.readUnsignedByte();
				childrenIDs = new int[children + 1];
				for (int i = 0; i <= children; i++) {
					childrenIDs[i] = in.readUnsignedShort();
					if (childrenIDs[i] == 65535) {
						childrenIDs[i] = -1;
					}
				}
			} else {
				System.out.println("Error unrecognized object config code: " + opcode);
			}
		}
		if (actionsFlag == -1) {
			hasActions = modelIds != null && (modelTypes == null || modelTypes[0] == 10) || actions != null;
		}
		if (hollow) {
			solid = false;
			impenetrable = false;
		}
		nonStatic = animationId != -1 || childrenIDs != null;
	}

	/**
	 * The child shown now: the varbit's bits lowBit..highBit of its varp, or the varp's value,
	 * indexes childrenIDs. Null when the index is out of range or names no child.
	 */
	public ObjectDefinition resolveChild() {
		int index = Client.transformIndex(varbitId, varpId);
		return childrenIDs == null || index < 0 || index >= childrenIDs.length || childrenIDs[index] == -1
				? null : forId(childrenIDs[index]);
	}

	/** The model ids for one placement type (type 10 uses all untyped models). */
	private int[] idsFor(int type) {
		if (modelIds == null) {
			return null;
		}
		if (modelTypes == null) {
			return type == 10 ? modelIds : null;
		}
		for (int i = 0; i < modelTypes.length; i++) {
			if (modelTypes[i] == type) {
				return new int[] {modelIds[i]};
			}
		}
		return null;
	}

	/** Requests the models of one placement type ahead of drawing. */
	public void prefetchModels(int type, int orientation) {
		int[] ids = idsFor(type);
		if (ids != null) {
			for (int id : ids) {
				RenderModel.isReady(id);
			}
		}
	}

	/**
	 * The placed model: the type's models merged, recoloured, mirrored, turned to the orientation,
	 * scaled and offset, posed at frame (tweened toward nextFrame by cycle / length when both are
	 * set), lit, and fitted to the four corner heights when the object follows the terrain.
	 * Returns null while a model is still loading.
	 */
	public RenderModel getModel(int type, int orientation, int heightSw, int heightSe, int heightNe, int heightNw,
			int frame, int nextFrame, int length, int cycle, int seed, int x, int y, long time) {
		RenderModel base = baseModel(type, orientation);
		if (base == null) {
			return null;
		}
		RenderModel model = new RenderModel(true, false, frame != -1 && AnimationFrame.usesAlpha(frame), false, base, 0);
		if (frame != -1) {
			model.buildVertexGroups();
			if (nextFrame != -1 && length > 0) {
				model.applyTweenFrame(frame, nextFrame, length, cycle, 0);
			} else {
				model.applySingleFrame(frame, 0);
			}
			model.finishAnimation();
			// Posed anew on each call, like a player's body: drawn as it is, not cached as a still mesh.
			model.dynamic = true;
		}
		model.light(64 + ambient, 768 + contrast * 5, -50, -10, -50, !nonFlatShading);
		if (adjustToTerrain) {
			int center = (heightSw + heightSe + heightNe + heightNw) / 4;
			float width = sizeX * 128f;
			float depth = sizeY * 128f;
			for (int v = 0; v < model.vertexCount; v++) {
				float fx = Math.max(0f, Math.min(1f, (model.vertexX(v) + width / 2) / width));
				float fz = Math.max(0f, Math.min(1f, (model.vertexZ(v) + depth / 2) / depth));
				float south = heightSw + (heightSe - heightSw) * fx;
				float north = heightNw + (heightNe - heightNw) * fx;
				model.setY(v, model.vertexY(v) + south + (north - south) * fz - center);
			}
		}
		model.calculateBounds(0);
		return model;
	}

	private RenderModel baseModel(int type, int orientation) {
		int[] ids = idsFor(type);
		if (ids == null) {
			return null;
		}
		long key = ((long) id << 10) | ((long) type << 3) | (orientation & 3);
		synchronized (cache) {
			RenderModel cached = modelCache.get(key);
			if (cached != null) {
				return cached;
			}
		}
		RenderModel[] parts = new RenderModel[ids.length];
		for (int i = 0; i < ids.length; i++) {
			parts[i] = RenderModel.load(ids[i], true, false);
			if (parts[i] == null) {
				return null;
			}
		}
		RenderModel model = new RenderModel(parts, 0);
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; i++) {
				model.replaceColor(recolorFrom[i], recolorTo[i]);
			}
		}
		if (inverted) {
			for (int v = 0; v < model.vertexCount; v++) {
				model.setZ(v, -model.vertexZ(v));
			}
			int[] swap = model.vertexB;
			model.vertexB = model.vertexC;
			model.vertexC = swap;
		}
		for (int turn = 0; turn < (orientation & 3); turn++) {
			model.rotateQuarter();
		}
		if (scaleX != 128 || scaleY != 128 || scaleZ != 128) {
			model.scale(scaleX, scaleY, scaleZ);
		}
		if (translateX != 0 || translateY != 0 || translateZ != 0) {
			model.translate(translateX, translateY, translateZ);
		}
		synchronized (cache) {
			modelCache.put(key, model);
		}
		return model;
	}
}
