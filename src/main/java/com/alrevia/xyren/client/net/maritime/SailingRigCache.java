/*
 * Builds and caches render models for four cabin layouts, each in a normal and a flipped form, in
 * an eight-slot array. getRigVariant finds the layout spec from EntityDirectory and preloads the
 * flipped model. When a slot is empty it calls createRig, which loads the model, gives it three
 * work copies of its base data, seeds it and binds rig data read from a bundled binary resource.
 * Any failure while binding becomes an IllegalStateException.
 */
package com.alrevia.xyren.client.net.maritime;

import com.alrevia.xyren.client.model.RenderModel;

import java.io.DataInputStream;
import java.io.IOException;

public final class SailingRigCache {
	public static final int RIG_TAG_FIRST = 96729;
	public static final int RIG_TAG_SECOND = 96733;
	/**
	 * Slot index is layout * 2 plus 1 when flipped, so layout 2 flipped uses slot 5; layouts 0 to
	 * 3 fill all eight slots.
	 */
	private final RenderModel[] rigCache = new RenderModel[8];

	public RenderModel getPrimaryRig() {
		return getRigVariant(0, false);
	}

	public RenderModel getRig(int layout) { return getRigVariant(layout, false); }

	public RenderModel getRigVariant(int layout, boolean flipped) {
		// An out-of-range layout yields null rather than an exception.
		if (layout < 0 || layout >= 4) return null;
		EntityDirectory.CabinLayout spec = EntityDirectory.layoutFor(layout);
		int index = layout * 2 + (flipped ? 1 : 0);
		// Preload the flipped model while its slot is still empty
		if (!flipped && rigCache[index + 1] == null) RenderModel.load(spec.modelIdFlipped, false, true);
		// If createRig returns null the slot stays empty, so a later call tries the load again.
		if (rigCache[index] == null)
			rigCache[index] = createRig(flipped ? spec.modelIdFlipped : spec.modelId);
		return rigCache[index];
	}

	private static RenderModel createRig(int id) {
		RenderModel model = RenderModel.load(id, false, true);
		if (model == null) return null;
		model.workA = model.baseData.clone();
		model.workB = model.baseData.clone();
		model.workC = model.baseData.clone();
		model.setSeed(21073);
		bindNativeRig(model, id);
		return model;
	}

	private static void bindNativeRig(RenderModel model, int id) {
		try(DataInputStream in = new DataInputStream(SailingRigCache.class.getResourceAsStream("/maritime/voyage-rigging.bin"))) {
			// The header must hold a fixed magic int followed by schema version 1 before any
			// record is read.
			if (in.readInt() != 1481787719 || in.readUnsignedShort() != 1)
				throw new IOException("Rig schema");
			// Records are read in sequence, and each one is read in full even when its id does not
			// match, so the stream stays aligned on the next record.
			for (int count = in.readUnsignedByte(), k = 0; k < count; k++) {
				int modelId = in.readInt(), vertices = in.readInt(), bones = in.readUnsignedByte();
				if (vertices < 1 || vertices > 65535 || bones < 1 || bones > 24) throw new IOException("Rig limits");
				float[] poseA = new float[bones * 4], poseB = new float[bones * 4];
				for (int b = 0; b < bones; b++) {
					for (int c = 0; c < 4; c++) poseA[b * 4 + c] = in.readFloat();
					for (int c = 0; c < 4; c++) poseB[b * 4 + c] = in.readFloat();
				}
				byte[] topology = new byte[vertices];
				in.readFully(topology);
				// The first record whose id matches wins, and its topology length must equal the
				// model's triangle count.
				if (modelId == id) {
					if (model.triangleCount != vertices) throw new IOException("Native rig topology");
					model.rigTopology = topology;
					model.rigPoseA = poseA;
					model.rigPoseB = poseB;
					return;
				}
			}
			throw new IOException("Missing native rig");
		} catch(Exception e) {
			throw new IllegalStateException("Cannot bind sailing rig " + id, e);
		}
	}
}
