package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.Client;

/**
 * Desktop-side host for the drop manager window and the model file tools.
 * Each method takes the active {@code Client} instance.
 */
public interface DropManagerHost {

	/** Reads the bytes of the given resource. */
	byte[] loadResource(String resourceKey);

	/** Exports the model of the given settings. */
	void applyModel(Client settings);

	/** Opens the model file picker off the calling thread and stores the chosen paths. */
	void chooseModelFiles(Client settings);

	/** Opens the drop manager window for the given NPC. */
	void openDropManager(Client settings, int npcId, String npcName, String revision, String managerUrl);
}
