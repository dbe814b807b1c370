/*
 * An immutable point of interest with world coordinates, a type, a label and optional ids. Every
 * constructor passes down to the full one with defaults: param 0, poiId -1, extra -1 and an empty
 * extraIds array. getLabel adds a suffix based on the poiId and type.
 */
package com.alrevia.xyren.client.util.minimap;

public final class PoiDefinition {
	/**
	 * The type given by the constructor that takes extra.
	 */
	static final int NONE = -2;

	/**
	 * A shared zero-length default, so the default constructors never leave extraIds null.
	 */
	private static final int[] EMPTY_INTS = new int[0];

	public final int worldX;

	public final int worldY;

	public final int type;

	public final String label;

	public final int param;

	public final int poiId;

	final int extra;

	final int[] extraIds;

	public PoiDefinition(int worldX, int worldY, int type, String label) {
		this(worldX, worldY, type, label, 0, -1);
	}

	PoiDefinition(int worldX, int worldY, int type, String label, int param, int poiId) {
		this(worldX, worldY, type, label, param, poiId, -1);
	}

	PoiDefinition(int worldX, int worldY, int param, int extra, String label) {
		this(worldX, worldY, NONE, label, param, -1, extra);
	}

	private PoiDefinition(int worldX, int worldY, int type, String label, int param, int poiId, int extra) {
		this(worldX, worldY, type, label, param, poiId, extra, EMPTY_INTS);
	}
	
	PoiDefinition(int worldX, int worldY, String label, int[] extraIds) {
		// This constructor always uses type 69 and keeps the caller's array.
		this(worldX, worldY, 69, label, 0, -1, -1, extraIds);
	}
	
	private PoiDefinition(int worldX, int worldY, int type, String label, int param, int poiId, int extra, int[] extraIds) {
		this.worldX = worldX;
		this.worldY = worldY;
		this.type = type;
		this.label = label;
		this.param = param;
		this.poiId = poiId;
		this.extra = extra;
		this.extraIds = extraIds;
	}

	public String getLabel() {
		// The checks run in order: item source, then type 60, then ids 41001-41004, then the
		// lodestone suffix. For example, poiId 41002 with no item source and a type other than 60
		// gives the label followed by " (quest tab)".
		if (poiId < 0 || poiId == 1195) {
			return label;
		}
		String itemSource = MinimapPois.getItemSourceName(poiId);
		if (itemSource != null) {
			return label + " (" + itemSource + ")";
		}
		if (type == 60) {
			return label + " Teleport (spell)";
		}
		if (poiId >= 41001 && poiId <= 41004) {
			return label + " (quest tab)";
		}
		return label + " (lodestone)";
	}
}
