/*
 * Builds the terrain, collision and object data for a 3x3 block of 64-tile regions centred on one
 * base region, and then lets callers finish it in steps. create checks the region ids, allocates
 * one height grid and one collision grid, and hands the same arrays to both the ObjectGrid and the
 * CollisionMap, so terrain written by the manager is what the scene reads. It then loads terrain,
 * flattens regions with no land data, applies the planes and collision, and queues the base
 * region's objects. Callers repeat tryFinish or tryLoad until isComplete is true, and then call
 * dispose. After dispose, tryLoad, render and tryFinish do nothing. The instance-chunk methods
 * work on a 4-level grid of 13x13 chunks with 8 tiles per chunk.
 */
package com.alrevia.xyren.client.util.region;

import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.scene.CollisionMap;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;

/**
 * Represents a loaded 64x64 map region, combining collision, height, and object.
 * <p>
 * Get a {@code MapRegion} by using {@code MapRegion.create(...)}.
 * <br>
 * <b>Important:</b> Regions should ALWAYS be disposed once their data is no longer required.
 * <p>
 * Expensive operations usually need to be called multiple times, as such operations are limited
 * per call to prevent excessive workload. When finished, the region should have a {@code isComplete()}
 * result as {@code true}.
 */
public final class MapRegion {
	
	/** Manages individual objects */
	private final CollisionMap renderer;
	
	/** Manages collision and height data */
	private final ObjectGrid scene;
	
	/** Planes data */
	private final MapPlane[] planes;
	
	/**
	 * Volatile so that the unsynchronized readers (isComplete, tryLoad, render) see the value set
	 * inside the synchronized dispose.
	 */
	private volatile boolean disposed;
	/**
	 * Set only by tryFinish, once a deferred scene has all its objects loaded, and read by
	 * isComplete in place of asking the renderer.
	 */
	private volatile boolean finished;

	public MapRegion(CollisionMap renderer, ObjectGrid scene, MapPlane[] planes) {
		this.renderer = renderer;
		this.scene = scene;
		this.planes = planes;
	}
	
	/**
	 * The internal region rendering renderer
	 * @return the renderer
	 */
	public CollisionMap getRenderer() {
		return renderer;
	}

	/**
	 * The internal region rendering scene
	 * @return the scene
	 */
	public ObjectGrid getScene() {
		return scene;
	}

	/**
	 * The internal rendering planes
	 * @return the planes
	 */
	public MapPlane[] getPlanes() {
		return planes;
	}
	
	/**
	 * Constructs a new {@code MapRegion}.
	 * <br>The regionIds, lands, and locs arrays must have the same
	 * number of indexes. Each index maps to 3 arrays, regionIds, lands, and locs.
	 * <br>The regionIds array cannot have duplicate region IDs, every ID must lie in the 3x3 grid
	 * around the base region, and the base region must have land data.
	 * @param region_x the bottom-left region X
	 * @param region_y the bottom-left region Y
	 * @param regionIds the region IDs
	 * @param lands the map lands
	 * @param locs the map locs
	 * @return the newly created {@code MapRegion}, or {@code null} if the arguments are invalid
	 */
	public static MapRegion create(int region_x, int region_y, int[] regionIds, byte[][] lands, byte[][] locs) {
		
		// Each region id packs X into its high 8 bits and Y into its low 8 bits, so both
		// coordinates must fit 0..255, and a 3x3 grid allows at most 9 entries.
		if(region_x < 0 || region_x > 255 || region_y < 0 || region_y > 255
				|| regionIds == null || lands == null || locs == null
				|| regionIds.length != lands.length || regionIds.length != locs.length
				|| regionIds.length > 9) { // Bad arguments
			return null;
		}
		
		// Example: region_x 50 and region_y 50 give 50 << 8 | 50 = 12850.
		int baseRegionId = region_x << 8 | region_y;
		
		// Verify list of region IDs for duplicates
		int baseRegionIndex = -1;
		int lookup = 0;
		for(int i = 0; i < regionIds.length; i++) {
			int regionId = regionIds[i];
			// dx and dy are the entry's offset from the base region and must each be -1, 0 or 1.
			int dx = (regionId >> 8) - region_x;
			int dy = (regionId & 0xFF) - region_y;
			
			// Make sure region is in range, 3x3 region grid
			if(regionId < 0 || regionId > 65535 || Math.abs(dx) > 1 || Math.abs(dy) > 1) { // Bad region in list, not in 3x3 grid
				return null;
			}
			
			// Calculate lookup bit mask
			int regionIndex = 1 << ((dx + 1) * 3) + (dy + 1);
			
			// Check for duplicate
			if((lookup & regionIndex) != 0) {
				return null;
			}
			lookup |= regionIndex;
			
			// Remembers which slot holds the centre region, because its land must exist and only
			// its locs are loaded later.
			if(regionId == baseRegionId) {
				baseRegionIndex = i;
			}
		}
		
		// Make sure map center region data is available
		if(baseRegionIndex < 0 || lands[baseRegionIndex] == null) {
			return null;
		}

		// Create engine collision and height map to store the data
		final int x = region_x * 64 - 16;
		// The grid origin is 16 tiles west and south of the base region's corner, so the base
		// region starts at tile 16,16; for example, region_x 50 gives x = 3200 - 16 = 3184.
		final int z = region_y * 64 - 16;
		// Each of the 5 levels has a 105x105 height array, one row and one column larger than the
		// 104x104 collision array.
		final int[][][] heights = new int[5][105][105];
		final byte[][][] collisions = new byte[5][104][104];
		final ObjectGrid scene = new ObjectGrid(heights, collisions, x, z, false, true, false);
		// The scene is initialized before any terrain is loaded into the shared arrays.
		scene.initialize();

		// Create a new model renderers manager
		final CollisionMap renderer = new CollisionMap(collisions, heights);

		// Create new planes to store scene data
		final MapPlane[] planes = new MapPlane[4];
		// Four planes, indexed 0 to 3, one per level passed to the renderer.
		for(int i = 0; i < planes.length; i++) {
			planes[i] = new MapPlane(i);
		}

		// Create new region
		final MapRegion region = new MapRegion(renderer, scene, planes);

		// Coordinate offset for object lands
		final int perspx = (x / 8) + 6;
		// Because x and z are already multiples of 8, the later expression (persp - 6) * 8 returns
		// them exactly; for example, x 3184 gives perspx 404, and (404 - 6) * 8 = 3184.
		final int perspy = (z / 8) + 6;
		
		// Load complex scene data and collision
		region.applyObjects(lands, regionIds, x, z, perspx, perspy);

		// Flatten regions without land data
		region.fillEmpty(lands, regionIds, x, z, perspy);
		// The order matters: terrain is loaded first, empty regions are flattened next, and the
		// planes are applied before the collision map is applied to the scene.
		region.finishLoad();
		
		// Apply complex collision to scene
		scene.getCollisionMap().apply(scene);
		
		// Load complex scene objects
		if(locs[baseRegionIndex] != null) {
			// Only the base region's locs are ever loaded, at tile offset 16,16, which matches the
			// 16-tile origin shift; the definitions are reset first.
			ObjectDefinition.reset();
			renderer.loadObjects(16, planes, 16, scene, locs[baseRegionIndex], 0);
		}

		// Return new region
		return region;
	}
	
	/**
	 * Attempts to finish rendering the region.
	 * <p>
	 * This may take more than one call to finish rendering. When finished there should
	 * be scene and collision data for the region.
	 */
	public synchronized void tryFinish() {
		// Only a deferred scene needs this step; for other scenes, completion is judged by the
		// renderer in isComplete.
		if(disposed || !scene.isDeferred()) { // Already disposed or not deferred
			return;
		}
		if(!finished) {
			// Places one batch per call; the finished guard makes sure completeLoading runs once.
			renderer.tryPlaceAll(null, scene, planes);
			if(renderer.areAllObjectsLoaded()) {
				scene.completeLoading();
				finished = true;
			}
		}
	}
	
	/**
	 * Loads the land data of each region into the scene
	 * @param lands the sector data
	 * @param regionIds the region ids
	 * @param x the base region X
	 * @param z the base region Z
	 * @param perspx the perspective tile X
	 * @param perspz the perspective tile Z
	 */
	public void applyObjects(byte[][] lands, int[] regionIds, int x, int z, int perspx, int perspz) {
		for(int index = 0, length = lands.length; index < length; ++index) {
			// The region offset in tiles from the grid origin: with x 3184, region 50 gives 3200 -
			// 3184 = 16, and region 49 gives -48.
			int regionX = (regionIds[index] >> 8) * 64 - x;
			int regionZ = (regionIds[index] & 0xFF) * 64 - z;
			byte[] data = lands[index];
			// Entries with null land data are skipped here and are flattened by fillEmpty instead;
			// note that Z is passed before X.
			if(data != null) {
				renderer.loadTerrain(
							data,
							regionZ,
							regionX,
							(perspx - 6) * 8,
							(perspz - 6) * 8,
						planes);
			}
		}
	}

	/**
	 * Flattens the terrain of regions that have no land data
	 * @param lands the sector data
	 * @param regionIds the region ids
	 * @param x the base region X
	 * @param z the base region Z
	 * @param perspz the perspective tile Z
	 */
	public void fillEmpty(byte[][] lands, int[] regionIds, int x, int z, int perspz) {
		int len = lands.length;

		for(int i = 0; i < len; i++) {
			int regionX = (regionIds[i] >> 8) * 64 - x;
			int regionZ = (regionIds[i] & 0xFF) * 64 - z;
			
			// Flattens a 64x64 area at the region's offset only when the land is missing and
			// perspz, which create passes as z / 8 + 6, is below 800.
			if(lands[i] == null && perspz < 800) {
				renderer.flattenArea(regionZ, 64, 64, regionX);
			}
		}
	}
	
	/**
	 * Applies the finishing procedure to model data
	 */
	public void finishLoad() {
		// Called by create after terrain loading and flattening, and before the scene's collision
		// map is applied.
		renderer.applyPlanes(planes, scene);
	}
	
	/**
	 * Loads terrain data into the current collision and height map
	 * @param lands the sector data
	 * @param regionIds the region ids
	 * @param x the base region X
	 * @param z the base region Z
	 */
	public void applyLandscape(byte[][] lands, int[] regionIds, int x, int z) {
		for(int index = 0, length = lands.length; index < length; ++index) {
			byte[] data = lands[index];
			if(data != null) {
				int regionX = (regionIds[index] >> 8) * 64 - x;
				int regionZ = (regionIds[index] & 0xFF) * 64 - z;
				// Uses the same offsets as applyObjects, but passes X before Z and hands each
				// non-null data array to loadObjects.
				renderer.loadObjects(
							regionX,
							planes,
							regionZ,
						scene,
						data,
						0);
			}
		}
	}
	
	// Chunk dimension sizes, do not change
	private static final int TILE_DIM = 8;
	/**
	 * 13 chunks of 8 tiles give 104 tiles, which is the side length of the collision grid.
	 */
	private static final int CHUNK_DIM = 8;

	/**
	 * Applies data from a dynamic instance scene's chunks to the current collision and height map.
	 * @param lands the individual uncompressed chunk lands
	 * @param regionIds the individual region Ids
	 * @param locations the instanced scene locations
	 */
	public void applyLocations(byte[][] lands, int[] regionIds, int[][][] locations) {
		// A locations entry of -1 marks an empty chunk; every other entry is decoded into bit
		// fields.
		for(int plane = 0; plane < 4; plane++) {
			for(int chunkX = 0; chunkX < 13; chunkX++) {
				for(int chunkY = 0; chunkY < 13; chunkY++) {
					
					// Get the chunk data
					int instanceData = locations[plane][chunkX][chunkY];
					
					// Make sure the chunk is valid
					if(instanceData != -1) {
						
						// Get the rotation and conform
						int rotation = instanceData >> 24 & 0x3;
						// Rotation is bits 24-25, conform is bits 1-2, chunkPlane is bits 14-23
						// and chunkMapX is bits 3-13.
						int conform = instanceData >> 1 & 0x3;
						
						// Get the source chunk coordinates
						int chunkPlane = instanceData >> 14 & 0x3FF;
						// The source region id is (chunkPlane / 8) << 8 plus chunkMapX / 8; for
						// example, 400 and 405 give 12850.
						int chunkMapX = instanceData >> 3 & 0x7FF;
						
						// Calculate the source region ID
						int chunkTileX = (chunkPlane / 8 << 8) + chunkMapX / 8;
						
						// Apply collision and height data
						for(int index = 0; index < regionIds.length; index++) {
							// Only the first entry with a matching region id and non-null land is
							// used, because the loop breaks after loading it.
							if(regionIds[index] != chunkTileX || lands[index] == null) {
								continue;
							}
							// Offsets inside the source region are the low 3 bits times 8; for
							// example, chunkMapX 405 gives 5 * 8 = 40.
							renderer.loadChunkTerrain(
									rotation, conform,
									planes,
									chunkX * CHUNK_DIM, (chunkPlane & 7) * CHUNK_DIM,
									lands[index],
									(chunkMapX & 7) * CHUNK_DIM, plane,
									chunkY * CHUNK_DIM);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Fills all unloaded terrain with dynamic instance placeholder terrain objects
	 * @param locations the instanced scene locations
	 */
	public void fillUnloaded(int[][][] locations) {
		for(int chunkX = 0; chunkX < 13; chunkX++) {
			for(int chunkY = 0; chunkY < 13; chunkY++) {
				// Only level 0 of locations decides which chunks get an 8x8 flat area at the
				// chunk's tile offset.
				if(locations[0][chunkX][chunkY] != -1) {
					continue;
				}
				renderer.flattenArea(chunkY * CHUNK_DIM, TILE_DIM, TILE_DIM, chunkX * CHUNK_DIM);
			}
		}
	}

	/**
	 * Loads dynamic instance scene data from individual chunks
	 * @param lands the individual uncompressed chunk lands
	 * @param regionIds the individual region Ids
	 * @param locations the instanced scene locations
	 * @param removeContours whether the chunk's region contours should not be included
	 */
	public void applyPlacedObjects(byte[][] lands, int[] regionIds, int[][][] locations, boolean removeContours) {
		
		// Iterate through each location
		for(int plane = 0; plane < 4; plane++) {
			for(int chunkX = 0; chunkX < 13; chunkX++) {
				for(int chunkY = 0; chunkY < 13; chunkY++) {
					
					// Get the chunk data
					int instanceData = locations[plane][chunkX][chunkY];
					
					// Make sure the chunk is valid
					if(instanceData != -1) {
						
						// Get the rotation and conform
						int rotation = instanceData >> 24 & 0x3;
						int conform = instanceData >> 1 & 0x3;
						
						// Get the source chunk coordinates
						int chunkPlane = instanceData >> 14 & 0x3FF;
						// Uses the same bit layout and region id calculation as applyLocations.
						int chunkMapX = instanceData >> 3 & 0x7FF;
						
						// Calculate the source region ID
						int chunkTileX = (chunkPlane / 8 << 8) + chunkMapX / 8;
						
						// Apply collision, height, and region data
						for(int index = 0; index < regionIds.length; index++) {
							
							// Make sure tile exists and has region data
							if(regionIds[index] != chunkTileX || lands[index] == null) {
								// This loop has no break, so every entry that matches the region
								// id and has land data is applied.
								continue;
							}

							// Apply placed objects from instanced chunk
							renderer.loadChunkObjects(
									planes, scene,
									rotation, chunkX * CHUNK_DIM, (chunkMapX & 7) * CHUNK_DIM,
									plane, lands[index], (chunkPlane & 7) * CHUNK_DIM,
									conform, chunkY * CHUNK_DIM, removeContours, 0);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Attempts to load the entire region
	 * @param client
	 * @return true if loaded
	 */
	public boolean tryLoad(Client client) {
		if(disposed) {
			return false;
		}
		// Returns the renderer's result for this call, and false once the region is disposed.
		return renderer.tryPlaceAll(client, scene, planes);
	}
	
	/**
	 * Renders the entire region
	 * @param client
	 */
	public void render(Client client) {
		if(disposed) {
			return;
		}
		// Places all objects at once with the final flag true, unlike the stepwise tryPlaceAll.
		renderer.placeAll(client, scene, planes, true);
	}
	
	/**
	 * Indicates whether or not the region is complete and usable
	 * @return true if complete
	 */
	public boolean isComplete() {
		// A disposed region counts as complete; a deferred scene depends on tryFinish having set
		// finished.
		return disposed || (scene.isDeferred() ? finished : renderer.areAllObjectsLoaded());
	}

	/**
	 * Disposes of all temporary data used to load region
	 */
	public synchronized void dispose() {
		// Repeat calls return early, so renderer.dispose runs once; the method is synchronized
		// with tryFinish so it cannot run during placement.
		if(disposed) {
			return;
		}
		renderer.dispose();
		disposed = true;
	}
	
	/**
	 * Indicates whether or not the region has been disposed
	 * @return the disposed state
	 */
	public boolean isDisposed() {
		return disposed;
	}
}
