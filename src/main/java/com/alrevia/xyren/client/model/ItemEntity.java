/*
 * A ground item whose mesh is built lazily from ItemDef for its id and quantity. The mesh is
 * fitted to the terrain when adjustToTerrain is set and kept in cachedModel until it becomes
 * stale.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.model.animation.Animable;
import com.alrevia.xyren.client.model.definition.ItemDef;

public class ItemEntity extends Animable {

	public int itemId;

	public int x;
	public int y;
	public int tileX;
	public int tileY;

	public int quantity;
	public boolean stackable;
	int cycle;

	public int lifetime;

	public long createdTime;

	public long expireTime;
	public static final int DEFAULT_SIZE = 128;
	public static final int DEFAULT_COLOR = 16738047;
	private RenderModel cachedModel;
	private int cachedItemId = -1;
	private int cachedQuantity = Integer.MIN_VALUE;

	// The model is rebuilt whenever the item, its quantity or its terrain placement changes.
	@Override
	public RenderModel getModel(int i) {
		// When the definition or mesh is missing, null is returned without caching anything, so
		// the next call tries again.
		if (cachedModel == null || cachedItemId != itemId || cachedQuantity != quantity) {
			ItemDef itemDef = ItemDef.forId(itemId);
			if (itemDef == null) {
				return null;
			}
			RenderModel mesh = itemDef.getModel(quantity, false, false);
			if (mesh == null) {
				return null;
			}
			mesh.singleTile = false;
			if (adjustToTerrain) {
				mesh.fitToTerrain(originX,originY,extentX,extentY);
			}
			cachedModel = mesh;
			cachedItemId = itemId;
			cachedQuantity = quantity;
		}
		return cachedModel;
	}

	@Override
	public void setOrigin(int sceneX, int sceneY, int sceneWidth, int sceneHeight) {
		// This runs before super updates the terrain fields, so it compares the new placement
		// against the old one. When adjustToTerrain is off, every call clears the cached model.
		if (!adjustToTerrain || originX != sceneX || originY != sceneY || extentX != sceneWidth || extentY != sceneHeight) {
			cachedModel = null;
		}
		super.setOrigin(sceneX, sceneY, sceneWidth, sceneHeight);
	}

}
