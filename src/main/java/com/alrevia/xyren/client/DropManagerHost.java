package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.RenderSettings;

/**
 * Desktop-side host for the drop manager window and the model file tools.
 * Each method takes the active {@code RenderSettings} instance.
 */
public interface DropManagerHost {

	/** Reads the bytes of the given resource. */
	byte[] loadResource(String resourceKey);

	/** Exports the model of the given settings. */
	void applyModel(RenderSettings settings);

	/** Opens the model file picker off the calling thread and stores the chosen paths. */
	void chooseModelFiles(RenderSettings settings);

	/** Opens the drop manager window for the given NPC. */
	void openDropManager(RenderSettings settings, int npcId, String npcName, String revision, String managerUrl);
}
