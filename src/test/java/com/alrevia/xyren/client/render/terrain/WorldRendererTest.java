/*
 * Checks the terrain renderer's CPU-side logic on small fixtures. A 4 by 4 tile scene with one
 * textured floor and a sunken edge is collected for atlas indices, sampled for height and
 * destroyed. The same scene is published through Client and turned into chunk requests from the
 * player's camera. Separate tests cover least-recently-used eviction in the baked-frame atlas,
 * eviction counts from CacheTuning, and a cache reset handled on the next frame. Tests that set
 * Client statics clear them in finally.
 */
package com.alrevia.xyren.client.render.terrain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.anim.TexturePboCache;
import com.alrevia.xyren.client.scene.FlatTile;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class WorldRendererTest {

    /** A 4 by 4 tile scene on plane 0 with a plain floor of texture 7 on tile 1, 1 and a slope. */
    private static ObjectGrid smallScene() {
        // One more corner than tiles each way: 5 by 5 heights for 4 by 4 tiles.
        int[][][] heights = new int[4][5][5];
        ObjectGrid grid = new ObjectGrid(heights, new byte[4][4][4], 3200, 3200, false, true, false);
        grid.initialize();
        // The two corners on the east edge of tile 1, 1 (x = 2, y = 1 and 2) sink to -128;
        // sampling at 192, 192, 1.5 tiles of 128, lands halfway between 0 and -128.
        heights[0][2][1] = -128;
        heights[0][2][2] = -128;
        FloorInstance tile = new FloorInstance(1, 1, 0);
        FlatTile floor = new FlatTile(100, 100, 100, 100, -1, 0x336699, false);
        floor.tileId = 7;
        tile.flatTile = floor;
        grid.tiles[0][1][1] = tile;
        // Completes the build of plane 0 after the tile is placed.
        grid.finishBuild(0);
        return grid;
    }

    @Test
    void floorOfALoadedSceneIsCollectedAndSampled() {
        ObjectGrid grid = smallScene();
        int[] ids = TerrainMeshBuilder2.collectIndicesInRange(grid, 0, 0, 0, 4, 0, 4);
        assertTrue(Arrays.stream(ids).anyMatch(id -> id == 7), Arrays.toString(ids));
        // Halfway across tile 1, 1 the ground sinks halfway toward the -128 corners.
        assertEquals(-64f, grid.sampleHeight(0, 192f, 192f, 3200, 3200), 0.01f);
        // A point west of the scene samples as NaN rather than a height.
        assertTrue(Float.isNaN(grid.sampleHeight(0, -10f, 0f, 3200, 3200)));
        grid.destroy();
        assertFalse(grid.isLoaded());
        assertNull(grid.tiles[0][1][1]);
    }

    @Test
    void publishedSceneBecomesChunkRequestsSeenFromThePlayersCamera() {
        ObjectGrid grid = smallScene();
        Client client = new Client();
        Client.scene = grid;
        Client.sceneReady = true;
        Client.localPlayer = new Player();
        Client.localPlayer.x = 192;
        Client.localPlayer.y = 192;
        TrigTables.centerX = 382;
        TrigTables.centerY = 251;
        try {
            // The camera is placed from the local player at 192, 192, the middle of the sloped
            // tile.
            client.placeCamera();
            ObjectGrid.setView(client.cameraX, client.cameraY, client.cameraZ, client.cameraPitch, client.cameraYaw,
                    Client.zoomTarget, 0, 1, 1);
            XyrenWorldRenderer.advanceFrame();
            TerrainChunkCache cache = TextureAssetManager.terrainRenderer;
            cache.setFrame(XyrenWorldRenderer.getFrame());
            // The window 0 to 4 on both axes covers the whole scene.
            assertTrue(cache.rebuildVisible(grid, 0, 0, 0, new TerrainRenderer.TileWindow(0, 4, 0, 4)));
            assertTrue(cache.getCandidateCount() > 0);
            // The player's chest, 50 above the sloped ground at its point, lands at the view's centre.
            Matrix4 view = new Matrix4();
            // The empty matrix is filled by this call, since the projection below uses it.
            assertTrue(cache.intersectsView(view));
            // Up is negative here: ground -64 minus 50 gives a chest at -114.
            Vector3 chest = new Vector3(192f, -64f - 50f, 192f).prj(view);
            assertEquals(0f, chest.x, 0.02f);
            assertEquals(0f, chest.y, 0.02f);
        } finally {
            Client.scene = null;
            Client.sceneReady = false;
            Client.localPlayer = null;
        }
    }

    @Test
    void bakedFrameAtlasEvictsTheLeastRecentlyUsedRow() {
        // Two acquisitions succeed and a third returns null, so the atlas holds two rows.
        TexturePboCache atlas = new TexturePboCache(1024, 2);
        assertNotNull(atlas.acquireSlot("a"));
        assertNotNull(atlas.acquireSlot("b"));
        assertNull(atlas.acquireSlot("c"));
        // Touching "a" leaves "b" least recently used, so it is evicted for "c".
        atlas.findSlot("a");
        TexturePboCache.Acquisition evicting = atlas.acquireSlotEvicting("c");
        assertEquals("b", evicting.evictedKey);
        assertEquals(2, atlas.usedSlotCount());
    }

    @Test
    void meshCacheEvictionBringsAnOverfullCacheBackToCapacity() {
        // 300 meshes against a capacity of 256 with little free heap: the policy evicts the 44
        // over capacity, and a forced pass leaves eviction to its own limit.
        CacheTuning.CachePolicy policy = CacheTuning.policyFor(300, 256, 1_000_000_000L, 990_000_000L, false);
        assertTrue(policy.overCapacity);
        assertTrue(policy.limit >= 44);
        assertEquals(44, CacheTuning.evictionCount(300, 256, 44, CacheTuning.policyFor(300, 256, 0L, 0L, false)));
        // The same counts with force set evict nothing through evictionCount.
        assertEquals(0, CacheTuning.evictionCount(300, 256, 44, CacheTuning.policyFor(300, 256, 0L, 0L, true)));
    }

    @Test
    void cacheResetRequestRunsAtTheNextFrameAndStartsANewGeneration() {
        XyrenWorldRenderer.advanceFrame();
        int frame = XyrenWorldRenderer.getFrame();
        int generation = XyrenWorldRenderer.getSceneGeneration();
        XyrenWorldRenderer.requestCacheReset("test");
        assertTrue(XyrenWorldRenderer.isRefreshNeeded());
        XyrenWorldRenderer.advanceFrame();
        // The reset is done by the next frame advance and region drain, not by the request itself.
        XyrenWorldRenderer.drainPendingRegions();
        assertEquals(frame + 1, XyrenWorldRenderer.getFrame());
        assertFalse(XyrenWorldRenderer.hasPendingReset());
        assertTrue(XyrenWorldRenderer.getSceneGeneration() > generation);
    }
}
