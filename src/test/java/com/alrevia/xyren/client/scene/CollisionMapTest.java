package com.alrevia.xyren.client.scene;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.floor.MapPlane;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.util.region.SceneBuilderJob;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import org.junit.jupiter.api.Test;

class CollisionMapTest {

    /**
     * A terrain file: plane 0 has underlay 1 at height 10 on every tile, and local tile 10, 10
     * is blocked (flag 1); the planes above are empty.
     */
    static byte[] terrain() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int plane = 0; plane < 4; plane++) {
            for (int tile = 0; tile < 64 * 64; tile++) {
                if (plane == 0) {
                    if (tile == 10 * 64 + 10) {
                        out.write(50);
                    }
                    out.write(82);
                    out.write(1);
                    out.write(10);
                } else {
                    out.write(0);
                }
            }
        }
        return out.toByteArray();
    }

    /** An object file with object 5, type 10, turned once, at local tile 20, 20 of plane 0. */
    static byte[] objects() {
        int position = 20 << 6 | 20;
        int step = position + 1 + 32768;
        return new byte[] {6, (byte) (step >> 8), (byte) step, 10 << 2 | 1, 0, 0};
    }

    /** A config archive with loc.dat and loc.idx: objects 0 to 4 empty, object 5 model 5 for type 10. */
    static byte[] locArchive() throws IOException {
        byte[] dat = {0, 6, 0, 0, 0, 0, 0, 1, 1, 0, 5, 10, 0};
        byte[] idx = {0, 6, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 5};
        return locArchive(dat, idx);
    }

    /** A config archive holding the given loc.dat and loc.idx. */
    static byte[] locArchive(byte[] dat, byte[] idx) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeBytes("loc.dat\n");
        out.writeInt(dat.length);
        out.writeBytes("loc.idx\n");
        out.writeInt(idx.length);
        out.write(dat);
        out.write(idx);
        return bytes.toByteArray();
    }

    @Test
    void regionFilesBecomeThePublishedScene() throws IOException {
        RenderModel.decode(ModelJobsTest.triangle(), 5, true);
        ObjectDefinition.load(new StreamLoader(locArchive(), "config"));
        Client client = new Client();
        int region = 50 << 8 | 50;
        Client.regionX = 404;
        Client.regionY = 404;
        SceneBuilderJob job = new SceneBuilderJob(client);
        job.setSceneInputs(false, false, new byte[][] {terrain()}, new byte[][] {objects()}, null, false,
                new int[] {region}, 3184, 3184, 404, 404, null, 0, false, false, null);
        Client.sceneJob = job;
        while (job.buildScene()) {
            Thread.yield();
        }
        assertTrue(job.isReady());
        assertTrue(job.tryPublish(client));

        ObjectGrid scene = Client.scene;
        assertNotNull(scene);
        assertSame(scene, Client.mapRegion.getScene());
        // The base region starts 16 tiles into the scene; its heights and floor are in the grid.
        assertEquals(-80, scene.heights[0][20][20]);
        assertEquals(-80 - 240, scene.heights[1][20][20]);
        assertNotNull(scene.tiles[0][20][20].flatTile);
        assertEquals(0, scene.tiles[0][20][20].secondaryId);
        assertEquals(5, scene.tiles[0][36][36].slots[0].id);
        // Its tile entry, which the world renderer draws, holds the placed model.
        AnimatedSeqA entry = scene.tiles[0][36][36].getEntry(0);
        assertEquals(5, entry.id);
        assertEquals(3, entry.modelA.getModel(0).vertexCount);
        assertTrue(Client.objectManager.hasObjectAt(36, 36));
        assertFalse(Client.objectManager.hasObjectAt(37, 36));
        assertEquals(0, Client.objectManager.getPendingCount());
        assertTrue((client.planes[0].flags[26][26] & MapPlane.BLOCKED) != 0);
        assertEquals(0, client.planes[0].flags[27][26]);
    }

    @Test
    void tilesOutsideTheSceneAreSkippedAndChunksTurn() {
        byte[][][] flags = new byte[4][104][104];
        int[][][] heights = new int[4][105][105];
        CollisionMap map = new CollisionMap(flags, heights);
        // A region 60 tiles east of the origin only reaches scene columns 60 to 103.
        map.loadTerrain(terrain(), 0, 60, 0, 0, null);
        assertEquals(-80, heights[0][103][10]);
        assertEquals(0, heights[0][59][10]);

        // Chunk 2, 2 of the object file (local tiles 16-23) turned once into scene chunk 0, 0:
        // local 20, 20 is 4, 4 in the chunk and turns to 4, 3.
        map.loadChunkObjects(null, null, 1, 0, 16, 0, objects(), 16, 0, 0, false, 0);
        assertTrue(map.hasObjectAt(4, 3));
        assertEquals(1, map.getPendingCount());
    }
    /** A terrain file whose only flagged tile is local 10, 10 of the given plane. */
    static byte[] flaggedTile(int plane, int flagOpcode) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int z = 0; z < 4; z++) {
            for (int tile = 0; tile < 64 * 64; tile++) {
                if (z == plane && tile == 10 * 64 + 10) {
                    out.write(flagOpcode);
                }
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    @Test
    void aBridgeInAConstructedChunkLowersTheBlockedFloor() {
        MapPlane[] planes = {new MapPlane(0), new MapPlane(1), new MapPlane(2), new MapPlane(3)};
        CollisionMap map = new CollisionMap(new byte[4][104][104], new int[4][105][105]);
        // Chunk 1, 1 of plane 0 has blocked floor (flag 1) at local 10, 10, and plane 1 a bridge
        // (flag 2) there; as loadTerrain does, the floor under the bridge is not blocked.
        map.loadChunkTerrain(0, 0, planes, 8, 8, flaggedTile(0, 50), 8, 0, 8);
        map.loadChunkTerrain(0, 1, planes, 8, 8, flaggedTile(1, 51), 8, 1, 8);
        assertEquals(0, planes[0].flags[10][10] & MapPlane.BLOCKED);
    }

    /** The config archive of locArchive plus object 6, two tiles wide (opcode 14) and without models. */
    static byte[] wideLocArchive() throws IOException {
        byte[] dat = {0, 7, 0, 0, 0, 0, 0, 1, 1, 0, 5, 10, 0, 14, 2, 0};
        byte[] idx = {0, 7, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 6, 0, 3};
        return locArchive(dat, idx);
    }

    @Test
    void aTurnedChunkKeepsAWideObjectOnItsFootprint() throws IOException {
        ObjectDefinition.load(new StreamLoader(wideLocArchive(), "config"));
        CollisionMap map = new CollisionMap(new byte[4][104][104], new int[4][105][105]);
        // Object 6, type 10, unturned, at local 20, 20: tiles 4, 4 and 5, 4 of chunk 2, 2. Half a
        // turn puts them on 3, 3 and 2, 3, so the object's south-west tile is 2, 3.
        int position = 20 << 6 | 20;
        int step = position + 1 + 32768;
        byte[] objects = {7, (byte) (step >> 8), (byte) step, 10 << 2, 0, 0};
        map.loadChunkObjects(null, null, 2, 0, 16, 0, objects, 16, 0, 0, false, 0);
        assertTrue(map.hasObjectAt(2, 3));
        assertFalse(map.hasObjectAt(3, 3));
    }
}
