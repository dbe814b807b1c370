/*
 * Holds one cache entry for a model: its raw bytes until a RenderModel is set, its creation and
 * last-use times, a fresh/stale flag, and public bound and count fields. setModel drops the raw
 * bytes, getModel and getModelCopy refresh lastUsed, and estimateMemory turns the vertex and face
 * counts plus the raw data length into a rough byte figure.
 */
package com.alrevia.xyren.client.model.definition;

import com.alrevia.xyren.client.model.RenderModel;

public class CachedModel {
	
	public int index = -1;
	public byte[] rawModelData;
	private RenderModel model;
	public boolean needsUpdate;
	private boolean isFresh;
	public long lastUsed;
	private long createdTime;
	public int[] extraIds;

	public int id;
	public int verticies;
	public int triangleCount;
	public int priority;
	public int dim;
	public int maxX;
	public int maxY;
	public int maxZ;
	public int minX;
	public int minZ;
	public int minY;
	public int lowestY;
	public int avememz;
	public int maxmod;
	public int minmod;
	public int radius;
	public int diameter;
	public float vertSourceX[][];

	public CachedModel() {
		model = null;
		needsUpdate = false;
		isFresh = true;

		lastUsed = 0;
		createdTime = 0;
		vertSourceX = null;
		
		// Both timestamps take the same current time, replacing the zeros set just above.
		lastUsed = System.currentTimeMillis();
		createdTime = lastUsed;
	}

	public void setCreated(long time) {
		createdTime = time;
	}

	public long getCreated() {
		return createdTime;
	}

	public void releaseRawData() {
		rawModelData = null;
		vertSourceX = null;
	}

	public RenderModel getModel() {
		lastUsed = System.currentTimeMillis();
		return model;
	}

	public boolean hasModel() {
		return model != null;
	}

	public long estimateMemory() {
		// The live model's counts are used when one is set; otherwise the stored verticies and
		// triangleCount fields are used, and negative counts count as 0. Example: 10 vertices, 4
		// faces, no raw data gives 1024 + 1280 + 768 = 3072.
		final var vertexCount = model == null ? verticies : model.vertexCount;
		final var faceCount = model == null ? triangleCount : model.triangleCount;
		return 1024L 
				+ (long)Math.max(0, vertexCount) * 128L
				+ (long)Math.max(0, faceCount) * 192L 
				+ (rawModelData == null ? 0L : (long)rawModelData.length);
	}

	public RenderModel getModelCopy() {
		// With no model this returns null and leaves lastUsed unchanged.
		if (model == null) {
			return null;
		}

		lastUsed = System.currentTimeMillis();
		return new RenderModel(new RenderModel[] {model}, 2);
	}

	public void setModel(RenderModel model) {
		this.model = model;
		// Only rawModelData is cleared here; vertSourceX is cleared only by releaseRawData.
		rawModelData = null;
	}

	public boolean isFresh() {
		return isFresh;
	}

	public void markStale() {
		isFresh = false;
	}
}
