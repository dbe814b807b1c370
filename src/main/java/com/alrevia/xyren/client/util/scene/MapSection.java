/*
 * Holds a collision map, camera and plane array, and feeds region byte data into the collision map
 * to build and render a scene. Region arrays are paired by index with packed region keys, and
 * offsets come from those keys or from packed chunk entries. Rendering and disposal share the
 * instance lock and a volatile flag, so both render calls do nothing once disposed.
 */
package com.alrevia.xyren.client.util.scene;

import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.scene.Camera;
import com.alrevia.xyren.client.scene.CollisionMap;

public final class MapSection {
	private final CollisionMap rasterizer;
	private final Camera palette;
	private final MapPlane[] textures;
	/**
	 * Set by dispose and read without the lock by isExhausted and isDisposed, hence volatile.
	 */
	private volatile boolean disposed;

	public MapSection(CollisionMap rasterizer, Camera palette, MapPlane[] textures) {
		this.rasterizer = rasterizer;
		this.palette = palette;
		this.textures = textures;
	}

	public CollisionMap getRasterizer() {
		return rasterizer;
	}

	public Camera getPalette() {
		return palette;
	}

	public MapPlane[] getTextures() {
		return textures;
	}

	// --- Scene Building ---

	public void drawObjects(byte[][] tiles, int[] keys, int originX, int originY, int width, int height) {
		// keys[i] describes tiles[i]. The high byte times 64 less originX gives yPos, the low byte
		// times 64 less originY gives xPos: key 0x3231 with origins 3200 and 3136 gives 0 and 0.
		for (int i = 0, len = tiles.length; i < len; i++) {
			int yPos = (keys[i] >> 8) * 64 - originX;
			int xPos = (keys[i] & 0xFF) * 64 - originY;
			if (tiles[i] != null) {
				// Null regions are skipped; the limits are width and height less six, times eight,
				// so width 13 gives 56.
				rasterizer.loadObjects(tiles[i], xPos, yPos, (width - 6) * 8, (height - 6) * 8, textures);
			}
		}
	}

	public void fillEmptyTiles(byte[][] tiles, int[] keys, int originX, int originY, int distance) {
		for (int i = 0, len = tiles.length; i < len; i++) {
			int yPos = (keys[i] >> 8) * 64 - originX;
			int xPos = (keys[i] & 0xFF) * 64 - originY;
			// Only regions without data are filled, as a 64 by 64 block, and only while distance
			// is under 800.
			if (tiles[i] == null && distance < 800) {
				rasterizer.fillEmptyArea(xPos, 64, 64, yPos);
			}
		}
	}

	public void renderAll() {
		rasterizer.buildPlanes(textures, palette);
	}

	public void drawTiles(byte[][] tiles, int[] keys, int originX, int originY) {
		for (int i = 0, len = tiles.length; i < len; i++) {
			if (tiles[i] != null) {
				int yPos = (keys[i] >> 8) * 64 - originX;
				int xPos = (keys[i] & 0xFF) * 64 - originY;
				rasterizer.loadTiles(yPos, textures, xPos, palette, tiles[i], 0);
			}
		}
	}

	public void drawLayers(byte[][] tiles, int[] keys, int[][][] layerData) {
		for (int layer = 0; layer < 4; layer++) {
			for (int tileY = 0; tileY < 13; tileY++) {
				for (int tileX = 0; tileX < 13; tileX++) {
					int mapBlock = layerData[layer][tileY][tileX];
					if (mapBlock != -1) {
						// Entries pack rotation in bits 24-25, orientation in bits 1-2, source x
						// in bits 14-23 and source y in bits 3-13; -1 marks an empty chunk.
						int rotation = (mapBlock >> 24) & 0x3;
						int orientation = (mapBlock >> 1) & 0x3;
						int packedX = (mapBlock >> 14) & 0x3ff;
						int packedY = (mapBlock >> 3) & 0x7ff;
						// region key: region x in the high byte, region y in the low byte
						int key = ((packedX / 8) << 8) + (packedY / 8);
						// The first matching region with data is loaded, then the search stops;
						// source x 400 and y 396 give key 12849 and offsets 0 and 32.
						for (int i = 0; i < keys.length; i++) {
							if (keys[i] == key && tiles[i] != null) {
								rasterizer.loadRotatedTiles(rotation, orientation, textures, tileY * 8, (packedX & 0x7) * 8,
										tiles[i], (packedY & 0x7) * 8, layer, tileX * 8);
								break;
							}
						}
					}
				}
			}
		}
	}

	public void fillHoles(int[][][] layerData) {
		for (int tileY = 0; tileY < 13; tileY++) {
			for (int tileX = 0; tileX < 13; tileX++) {
				// Only layer 0 is checked; each empty chunk gets an 8 by 8 fill at its origin.
				if (layerData[0][tileY][tileX] == -1) {
					rasterizer.fillEmptyArea(tileX * 8, 8, 8, tileY * 8);
				}
			}
		}
	}

	public void drawLayersFlagged(byte[][] tiles, int[] keys, int[][][] layerData, boolean flag) {
		for (int layer = 0; layer < 4; layer++) {
			for (int tileY = 0; tileY < 13; tileY++) {
				for (int tileX = 0; tileX < 13; tileX++) {
					int mapBlock = layerData[layer][tileY][tileX];
					if (mapBlock != -1) {
						int rotation = (mapBlock >> 24) & 0x3;
						int orientation = (mapBlock >> 1) & 0x3;
						int packedX = (mapBlock >> 14) & 0x3ff;
						int packedY = (mapBlock >> 3) & 0x7ff;
						int key = ((packedX / 8) << 8) + (packedY / 8);
						// With no break here, every index whose key matches and has data is
						// loaded.
						for (int i = 0; i < keys.length; i++) {
							if (keys[i] == key && tiles[i] != null) {
								rasterizer.loadRotatedObjects(textures, palette, rotation, tileY * 8, (packedY & 0x7) * 8,
										layer, tiles[i], (packedX & 0x7) * 8, orientation, tileX * 8, flag, 0);
							}
						}
					}
				}
			}
		}
	}

	public synchronized void renderView(RenderSettings settings) {
		// Shares the lock with dispose, so rendering never overlaps release.
		if (disposed) return;
		rasterizer.renderScene(settings, palette, textures);
	}

	public synchronized void renderViewCached(RenderSettings settings) {
		if (disposed) return;
		rasterizer.renderSceneCached(settings, palette, textures, true);
	}

	public boolean isExhausted() {
		return disposed || rasterizer.isFinished();
	}

	public synchronized void dispose() {
		if (disposed) return;
		// Release runs before the flag is set, so if it throws, disposed stays false and a later
		// call tries again.
		rasterizer.release();
		disposed = true;
	}

	public boolean isDisposed() {
		return disposed;
	}
}
