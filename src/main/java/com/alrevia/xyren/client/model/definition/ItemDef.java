package com.alrevia.xyren.client.model.definition;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.net.ByteReader;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Item definitions from the config archive's obj.dat and obj.idx: obj.idx holds the count and
 * then each definition's length, obj.dat the definitions as opcode blocks ending with 0, after a
 * two-byte header. Definitions are decoded on first use and kept in a small cache.
 */
public class ItemDef {

	/** HSL16 glow colours of the four item variants that spot animations light up. */
	public static final int PRIMARY_GLOW_COLOR = 926;
	public static final int SECONDARY_GLOW_COLOR = 22464;
	public static final int TERTIARY_GLOW_COLOR = 43968;
	public static final int QUATERNARY_GLOW_COLOR = 5952;

	public static int count;
	/** Definitions decoded so far. */
	public static int resolvedCount;
	private static ByteReader data;
	private static int[] offsets;
	private static final Map<Integer, ItemDef> cache = new LinkedHashMap<Integer, ItemDef>(64, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, ItemDef> eldest) {
			return size() > 100;
		}
	};

	public int id = -1;
	public String name;
	public String description;
	public int inventoryModel;
	public float zoom = 2000;
	public int rotationPitch;
	public int rotationYaw;
	public int rotationRoll;
	private int modelOffsetX;
	private int modelOffsetY;
	/** Inventory model scale; 128 is unit. */
	private int modelScale = 128;
	public boolean stackable;
	public int value = 1;
	public boolean members;
	public String[] groundActions;
	public String[] actions;
	public int maleModelPrimary = -1;
	public int maleModelSecondary = -1;
	public int maleModelTertiary = -1;
	public int femaleModelPrimary = -1;
	public int femaleModelSecondary = -1;
	public int femaleModelTertiary = -1;
	private int maleOffsetY;
	private int femaleOffsetY;
	public int primaryHeadModel = -1;
	public int secondaryHeadModel = -1;
	private int femaleHeadModel = -1;
	private int femaleSecondaryHeadModel = -1;
	public int certificateId = -1;
	public int certificateTemplateId = -1;
	public int[] stackIds;
	public int[] stackAmounts;
	public int scaleX = 128;
	public int scaleY = 128;
	public int scaleZ = 128;
	public int ambient;
	public int contrast;
	public int team;
	/** Equipment tier; no opcode of the item data sets it, so it stays 0. */
	public int wearTier;
	private int[] recolorFrom;
	private int[] recolorTo;

	public static void load(StreamLoader archive) {
		data = new ByteReader(archive.getByName("obj.dat"));
		offsets = new ByteReader(archive.getByName("obj.idx")).readEntryOffsets();
		count = offsets.length;
		synchronized (cache) {
			cache.clear();
		}
		resolvedCount = 0;
	}

	/** The definition, or null for an id outside the table (or before load). */
	public static ItemDef forId(int id) {
		if (offsets == null || id < 0 || id >= count) {
			return null;
		}
		synchronized (cache) {
			ItemDef def = cache.get(id);
			if (def == null) {
				def = new ItemDef();
				def.id = id;
				data.position = offsets[id];
				def.decode(data);
				if (def.certificateTemplateId != -1) {
					def.toNote();
				}
				cache.put(id, def);
				resolvedCount++;
			}
			return def;
		}
	}

	private void decode(ByteReader in) {
		while (true) {
			int opcode = in.readUnsignedByte();
			if (opcode == 0) {
				return;
			} else if (opcode == 1) {
				inventoryModel = in.readUnsignedShort();
			} else if (opcode == 2) {
				name = in.readString();
			} else if (opcode == 3) {
				description = in.readString();
			} else if (opcode == 4) {
				zoom = in.readUnsignedShort();
			} else if (opcode == 5) {
				rotationPitch = in.readUnsignedShort();
			} else if (opcode == 6) {
				rotationYaw = in.readUnsignedShort();
			} else if (opcode == 7) {
				modelOffsetX = in.readShort();
			} else if (opcode == 8) {
				modelOffsetY = in.readShort();
			} else if (opcode == 11) {
				stackable = true;
			} else if (opcode == 12) {
				value = in.readInt();
			} else if (opcode == 16) {
				members = true;
			} else if (opcode == 23) {
				maleModelPrimary = in.readUnsignedShort();
				maleOffsetY = in.readByte();
			} else if (opcode == 24) {
				maleModelSecondary = in.readUnsignedShort();
			} else if (opcode == 25) {
				femaleModelPrimary = in.readUnsignedShort();
				femaleOffsetY = in.readByte();
			} else if (opcode == 26) {
				femaleModelSecondary = in.readUnsignedShort();
			} else if (opcode >= 30 && opcode < 35) {
				if (groundActions == null) {
					groundActions = new String[5];
				}
				String action = in.readString();
				groundActions[opcode - 30] = action.equalsIgnoreCase("hidden") ? null : action;
			} else if (opcode >= 35 && opcode < 40) {
				if (actions == null) {
					actions = new String[5];
				}
				actions[opcode - 35] = in.readString();
			} else if (opcode == 40) {
				int colors = in.readUnsignedByte();
				recolorFrom = new int[colors];
				recolorTo = new int[colors];
				for (int i = 0; i < colors; i++) {
					recolorFrom[i] = in.readUnsignedShort();
					recolorTo[i] = in.readUnsignedShort();
				}
			} else if (opcode == 78) {
				maleModelTertiary = in.readUnsignedShort();
			} else if (opcode == 79) {
				femaleModelTertiary = in.readUnsignedShort();
			} else if (opcode == 90) {
				primaryHeadModel = in.readUnsignedShort();
			} else if (opcode == 91) {
				femaleHeadModel = in.readUnsignedShort();
			} else if (opcode == 92) {
				secondaryHeadModel = in.readUnsignedShort();
			} else if (opcode == 93) {
				femaleSecondaryHeadModel = in.readUnsignedShort();
			} else if (opcode == 95) {
				rotationRoll = in.readUnsignedShort();
			} else if (opcode == 97) {
				certificateId = in.readUnsignedShort();
			} else if (opcode == 98) {
				certificateTemplateId = in.readUnsignedShort();
			} else if (opcode >= 100 && opcode < 110) {
				if (stackIds == null) {
					stackIds = new int[10];
					stackAmounts = new int[10];
				}
				stackIds[opcode - 100] = in.readUnsignedShort();
				stackAmounts[opcode - 100] = in.readUnsignedShort();
			} else if (opcode == 110) {
				scaleX = in.readUnsignedShort();
			} else if (opcode == 111) {
				scaleY = in.readUnsignedShort();
			} else if (opcode == 112) {
				scaleZ = in.readUnsignedShort();
			} else if (opcode == 113) {
				ambient = in.readByte();
			} else if (opcode == 114) {
				contrast = in.readByte() * 5;
			} else if (opcode == 115) {
				team = in.readUnsignedByte();
			} else {
				System.out.println("Error unrecognized item config code: " + opcode);
			}
		}
	}

	/** A note takes its look from the template and its name and value from the noted item. */
	private void toNote() {
		ItemDef template = forId(certificateTemplateId);
		ItemDef item = forId(certificateId);
		if (template == null || item == null) {
			return;
		}
		inventoryModel = template.inventoryModel;
		zoom = template.zoom;
		rotationPitch = template.rotationPitch;
		rotationYaw = template.rotationYaw;
		rotationRoll = template.rotationRoll;
		modelOffsetX = template.modelOffsetX;
		modelOffsetY = template.modelOffsetY;
		recolorFrom = template.recolorFrom;
		recolorTo = template.recolorTo;
		name = item.name;
		members = item.members;
		value = item.value;
		stackable = true;
	}

	/** The item a note's paper shows (the noted item), or this item's own id when it is no note. */
	public int getCertificateId() {
		return certificateTemplateId != -1 ? certificateId : id;
	}

	/** The models the inventory view of this item and its stack variants use. */
	public int[] getModelIds() {
		List<Integer> ids = new ArrayList<>();
		ids.add(inventoryModel);
		if (stackIds != null) {
			for (int i = 0; i < stackIds.length; i++) {
				ItemDef variant = stackAmounts[i] != 0 ? forId(stackIds[i]) : null;
				if (variant != null) {
					ids.add(variant.inventoryModel);
				}
			}
		}
		return ids.stream().mapToInt(Integer::intValue).toArray();
	}

	/** The definition shown for a stack of this size (a stack variant when one applies). */
	private ItemDef forAmount(int amount) {
		if (stackIds != null && amount > 1) {
			int variant = -1;
			for (int i = 0; i < 10; i++) {
				if (amount >= stackAmounts[i] && stackAmounts[i] != 0) {
					variant = stackIds[i];
				}
			}
			ItemDef def = variant != -1 ? forId(variant) : null;
			if (def != null) {
				return def;
			}
		}
		return this;
	}

	/**
	 * The lit model for a stack of amount (ground items and previews), or null while its model is
	 * still loading; the two flags are the callers' draw options and give the same model.
	 */
	public RenderModel getModel(int amount, boolean flat, boolean preview) {
		ItemDef def = forAmount(amount);
		RenderModel model = RenderModel.load(def.inventoryModel, true, true);
		if (model == null) {
			return null;
		}
		if (def.scaleX != 128 || def.scaleY != 128 || def.scaleZ != 128) {
			model.scale(def.scaleX, def.scaleY, def.scaleZ);
		}
		def.recolor(model);
		model.light(64 + def.ambient, 768 + def.contrast, -50, -10, -50, true);
		model.singleTile = true;
		return model;
	}

	/** The unlit inventory model, scaled, for the icon renderer. */
	public RenderModel getInventoryModel(int amount) {
		ItemDef def = forAmount(amount);
		RenderModel model = RenderModel.load(def.inventoryModel, true, true);
		if (model != null) {
			if (def.scaleX != 128 || def.scaleY != 128 || def.scaleZ != 128) {
				model.scale(def.scaleX, def.scaleY, def.scaleZ);
			}
			def.recolor(model);
		}
		return model;
	}

	private void recolor(RenderModel model) {
		if (recolorFrom != null) {
			for (int i = 0; i < recolorFrom.length; i++) {
				model.replaceColor(recolorFrom[i], recolorTo[i]);
			}
		}
	}

	private int[] bodyModels(int gender) {
		return gender == 1
				? new int[] {femaleModelPrimary, femaleModelSecondary, femaleModelTertiary}
				: new int[] {maleModelPrimary, maleModelSecondary, maleModelTertiary};
	}

	private int[] headModels(int gender) {
		return gender == 1
				? new int[] {femaleHeadModel, femaleSecondaryHeadModel}
				: new int[] {primaryHeadModel, secondaryHeadModel};
	}

	public boolean isBodyReady(int gender) {
		return allReady(bodyModels(gender));
	}

	public boolean isHeadReady(int gender) {
		return allReady(headModels(gender));
	}

	private static boolean allReady(int[] ids) {
		boolean ready = true;
		for (int id : ids) {
			if (id != -1 && !RenderModel.isReady(id)) {
				ready = false;
			}
		}
		return ready;
	}

	/** The worn model for a gender (parts merged, recoloured, shifted by the worn offset). */
	public RenderModel getBodyModel(int gender, int itemId) {
		RenderModel model = merged(bodyModels(gender));
		if (model != null) {
			int offsetY = gender == 1 ? femaleOffsetY : maleOffsetY;
			if (offsetY != 0) {
				model.translate(0, offsetY, 0);
			}
			recolor(model);
		}
		return model;
	}

	public RenderModel getHeadModel(int gender) {
		RenderModel model = merged(headModels(gender));
		if (model != null) {
			recolor(model);
		}
		return model;
	}

	private static RenderModel merged(int[] ids) {
		List<RenderModel> parts = new ArrayList<>();
		for (int id : ids) {
			if (id != -1) {
				RenderModel part = RenderModel.load(id, true, false);
				if (part == null) {
					return null;
				}
				parts.add(part);
			}
		}
		return parts.isEmpty() ? null : new RenderModel(parts.toArray(new RenderModel[0]), 0);
	}

	/** The item's inventory sprite by name ("item_" + id), loaded from the cache. */
	public static DeferredSprite getSprite(int itemId) {
		return new DeferredSprite("item_" + itemId);
	}

	/** The inventory model ids of every item, for the cache to fetch ahead. */
	public static int[] prefetchModelIds() {
		int[] ids = new int[count];
		for (int i = 0; i < count; i++) {
			ItemDef def = forId(i);
			ids[i] = def == null ? -1 : def.inventoryModel;
		}
		return ids;
	}
}
