/*
 * Fills a static table of model definitions, either from a packed archive (loadArchive) or from an
 * opcode stream named "idk.dat" (loadFromStore), and builds RenderModels from them with colour
 * replacements applied. Each definition holds a list of model ids, five alternate model slots, and
 * either retexture tables (archive path) or six-slot recolor tables (opcode path). The ready
 * checks call RenderModel.isReady on the same ids that the matching build methods pass to
 * RenderModel.load. Each loader call replaces both static fields.
 */
package com.alrevia.xyren.client.model.definition;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.xyren.XyrenPackedBuffer;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.net.ByteReader;

public class ModelDefinition {

	public static int length;
	public static ModelDefinition[] definitions;
	public int modelId;
	private int[] modelIds;
	/**
	 * A slot holding -1 is empty, and every alternate-model method skips it.
	 */
	private int[] altModelIds = {
		-1, -1, -1, -1, -1
	};
	
	private int[] recolorFrom;
	private int[] recolorTo;
	private int[] retextureFrom;
	private int[] retextureTo;
	public boolean hidden;

	public static void loadArchive(final byte[] data) {
		final var buf = new XyrenPackedBuffer(data);
		final int count = buf.readShort();
		// A count of 0 is accepted and leaves an empty table.
		if (count < 0) {
			throw new IllegalStateException("archive 38: bad count " + count);
		}
		length = count;
		definitions = new ModelDefinition[count];
		for (int i = 0; i < count; i++) {
			final var def = new ModelDefinition();
			// modelId is read as an unsigned byte, so it ranges from 0 to 255.
			def.modelId = buf.readUnsignedByte();
			def.hidden = buf.readBoolean() ;
			final int[] altModelIds = buf.readIntArray();
			if (altModelIds != null) {
				// Entries past the fifth are dropped, and missing ones leave their slots at -1.
				// For example, 7 ids copy only the first 5.
				final int n = Math.min(altModelIds.length, def.altModelIds.length);
				for (int j = 0; j < n; j++) {
					def.altModelIds[j] = altModelIds[j];
				}
			}
			// The stream holds retextureTo before retextureFrom, so the reads must stay in this
			// order.
			final short[] retextureTo = buf.readShortArray();
			if (retextureTo != null) {
				def.retextureTo = new int[retextureTo.length];
				for (int j = 0; j < retextureTo.length; j++) {
					// Masking turns each signed short into 0..65535, so -1 becomes 65535.
					def.retextureTo[j] = retextureTo[j] & 0xffff;
				}
			}
			final short[] retextureFrom = buf.readShortArray();
			if (retextureFrom != null) {
				def.retextureFrom = new int[retextureFrom.length];
				for (int j = 0; j < retextureFrom.length; j++) {
					def.retextureFrom[j] = retextureFrom[j] & 0xffff;
				}
			}
			final int[] modelIds = buf.readIntArray();
			// This can be null, in which case areModelsReady returns true and buildModel returns
			// null.
			def.modelIds = modelIds;
			definitions[i] = def;
		}
	}

	public static void loadFromStore(final StreamLoader loader) {
		final Object unused = null;
		final ByteReader reader = new ByteReader(loader.getByName("idk.dat"));
		length = reader.readInt();
		definitions = new ModelDefinition[length];

		for (int i = 0; i < length; ++i) {
			// The array was just allocated, so every slot is null here and a new definition is
			// always created.
			if (definitions[i] == null) {
				definitions[i] = new ModelDefinition();
			}
			
			definitions[i].readConfig(reader);
			
			// Runs after readConfig, so slot 0 of the tables always ends up with these
			// values.
			definitions[i].recolorFrom[0] = 55232;
			definitions[i].recolorTo[0] = 6798;
			
		}

	}

	private void readConfig(final ByteReader reader) {
		while (true) {
			final int opcode = reader.readUnsignedByte();
			// Opcode 0 ends this definition, leaving the reader at the start of the next one.
			if (opcode == 0) {
				return;
			} else if (opcode == 1) {
				modelId = reader.readUnsignedByte();
			} else if (opcode == 2) {
				final int count = reader.readUnsignedByte();
				modelIds = new int[count];
	
				for (int i = 0; i < count; i++) {
					modelIds[i] = reader.readInt();
				}
			} else if (opcode == 3) {
				hidden = true;
			} else if (opcode >= 40 && opcode < 50) {
				// The opcode's offset from the range start picks the slot. For example, 42 writes
				// recolorFrom[2] and 62 writes altModelIds[2].
				recolorFrom[opcode - 40] = reader.readInt();
			} else if (opcode >= 50 && opcode < 60) {
				recolorTo[opcode - 50] = reader.readInt();
			} else if (opcode >= 60 && opcode < 70) {
				altModelIds[opcode - 60] = reader.readInt();
			} else {
	
				// No operand is read for an unknown opcode, so the next byte is read as an opcode.
				System.out.println("Error unrecognized config code: " + opcode);
			}
		}
	}

	public boolean areModelsReady() {
		if (modelIds == null) {
			return true;
		}

		boolean allReady = true;
		// The loop does not stop early, so isReady is called for every id.
		for (int i = 0; i < modelIds.length; i++) {
			if (!RenderModel.isReady(modelIds[i])) {
				allReady = false;
			}
		}
		return allReady;
	}

	public int[] getModelIds() {
		if (modelIds == null) {
			return null;
		}

		// A copy is returned, so callers cannot change the stored ids.
		int[] ids = new int[modelIds.length];
		System.arraycopy(modelIds, 0, ids, 0, modelIds.length);
		return ids;
	}

	public RenderModel buildModel() {
		if (modelIds == null)
		{
			return null;
		}
		
		RenderModel models[] = new RenderModel[modelIds.length];
		for (int i = 0; i < modelIds.length; i++) {
			// The third argument is true only when there is exactly one id.
			models[i] = RenderModel.load(modelIds[i], true, modelIds.length <= 1);
		}
		
		RenderModel model;
		// A single model is returned as loaded. Otherwise the models are merged, and an empty id
		// list gives a merge of zero models.
		if (models.length == 1) {
			model = models[0];
		} else {
			model = new RenderModel(models.length, models);
		}
		
		// Retexture tables take precedence over the recolor tables. Pairs whose source is 0 are
		// skipped, and only the shorter table's length is used: a 3-entry from table with a
		// 2-entry to table applies 2 pairs.
		if (retextureFrom != null && retextureTo != null && model != null) {
			int count = Math.min(retextureFrom.length, retextureTo.length);
			for (int i = 0; i < count; i++) {
				if (retextureFrom[i] != 0) {
					model.replaceColor(retextureFrom[i], retextureTo[i]);
				}
			}
		} else {
			// Here every one of the six slots is checked and zero slots are skipped, unlike
			// buildAltModel's loop.
			for (int i = 0; i < 6; ++i) {
				if (recolorFrom[i] != 0 && model != null) {
					model.replaceColor(recolorFrom[i], recolorTo[i]);
				}
			}
		}

		return model;
	}
	
	public boolean areAltModelsReady() {
		boolean allReady = true;
		
		for (int i = 0; i < 5; i++) {
			if (altModelIds[i] != -1 && !RenderModel.isReady(altModelIds[i])) {
				allReady = false;
			}
		}
		
		return allReady;
	}
	
	public int[] getAltModelIds() {
		// Non-empty slots are packed in order, so {10, -1, 12, -1, -1} becomes {10, 12}.
		int temp[] = new int[5];
		int count = 0;
		
		for (int i = 0; i < 5; i++) {
			if (altModelIds[i] != -1) {
				temp[count++] = altModelIds[i];
			}
		}
		
		int ids[] = new int[count];
		System.arraycopy(temp, 0, ids, 0, count);
		return ids;
	}
	
	public RenderModel buildAltModel() {
		RenderModel models[] = new RenderModel[5];
		int count = 0;
		
		for (int i = 0; i < 5; i++) {
			if (altModelIds[i] != -1) {
				models[count++] = RenderModel.load(altModelIds[i], true, false);
			}
		}
		
		// Only the first count entries of models are filled, and count tells the constructor how
		// many to use.
		RenderModel model = new RenderModel(count, models);
		
		if (retextureFrom != null && retextureTo != null) {
			int length = Math.min(retextureFrom.length, retextureTo.length);
			for (int i = 0; i < length; i++) {
				if (retextureFrom[i] != 0) {
					model.replaceColor(retextureFrom[i], retextureTo[i]);
				}
			}
		} else {
			// Stops at the first empty recolor entry
			for (int i = 0; i < 6 && recolorFrom[i] != 0; ++i) {
				model.replaceColor(recolorFrom[i], recolorTo[i]);
			}
		}
		
		return model;
	}

	private ModelDefinition() {
		// The constructor is private, so definitions come only from the two loaders, and modelId
		// stays -1 unless the data sets it.
		this.modelId = -1;
		// Each definition has its own recolor tables
		recolorFrom = new int[6];
		recolorTo = new int[6];
		hidden = false;
	}
}
