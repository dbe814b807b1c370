package com.alrevia.xyren.client.model.entity;

import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.animation.SequenceDefinition;
import com.alrevia.xyren.client.model.definition.NpcDef;

/** An NPC in the world: its slot index and definition, drawn posed at its current frames. */
public class NPC extends Entity {

	public NpcDef definition;
	public int index = -1;

	@Override
	public RenderModel getModel(int kind) {
		if (definition == null) {
			return null;
		}
		int frame = frameOf(sequenceId, sequenceFrame);
		if (frame == -1) {
			frame = frameOf(movementSequenceId, movementFrame);
		}
		RenderModel model = definition.getAnimatedModel(-1, frame, null, -1, -1, -1, kind, -1, this, null);
		// Posed anew on each call, like a player's body.
		if (model != null) {
			model.dynamic = true;
		}
		return model;
	}

	private static int frameOf(int sequence, int index) {
		SequenceDefinition[] sequences = SequenceDefinition.definitions;
		if (sequence < 0 || sequences == null || sequence >= sequences.length || sequences[sequence] == null
				|| index < 0 || index >= sequences[sequence].frame2IDS.length) {
			return -1;
		}
		return sequences[sequence].frame2IDS[index];
	}
}
