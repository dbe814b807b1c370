/*
 * Builds one region in memory from a single reflectively created floor definition, flat terrain
 * and one added object. It then paints tile (10, 10) of plane 0 into a 512-wide pixel array and
 * checks that the tile is filled. Walls are drawn over it last, to check that the wall colour
 * lands on the tile's top row only.
 */
package com.alrevia.xyren.client.util.worldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.floor.FloorDef;
import java.lang.reflect.Constructor;
import org.junit.jupiter.api.Test;

class WorldMapRegionTest {

    @Test
    void mapFilesArePaintedIntoTheRegionImage() throws Exception {
        Constructor<FloorDef> constructor = FloorDef.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        FloorDef grass = constructor.newInstance();
        // Packs 20, 5 and 60 at bits 10, 7 and 0, giving 21180. FloorDef.underlays is static and
        // keeps this table after the test.
        grass.packedHsl = 20 << 10 | 5 << 7 | 60;
        FloorDef.underlays = new FloorDef[] {grass};

        // Every tile of plane 0 has underlay 1 at height 10; the planes above are empty.
        byte[] terrain = new byte[3 * 64 * 64 + 3 * 64 * 64];
        for (int i = 0; i < 64 * 64; i++) {
            terrain[i * 3] = 82;
            terrain[i * 3 + 1] = 1;
            terrain[i * 3 + 2] = 10;
        }
        MapTaskExecutor.RegionBuffer buffer = new MapTaskExecutor.RegionBuffer();
        buffer.collision.loadTerrain(terrain, 0, 0, 0, 0, buffer.planes);
        buffer.collision.addObject(buffer.ground, 7, 0, 1, 0, 10, 10);
        buffer.collision.applyPlanes(buffer.planes, buffer.ground);

        int[] pixels = new int[512 * 512];
        // For tile (10, 10), column 48 + 10 * 4 = 88 and row 48 + (103 - 10) * 4 = 420, so the
        // index is 420 * 512 + 88 = 215128. The y term counts down from 103.
        int offset = 48 + (48 + (103 - 10) * 4) * 512 + 10 * 4;
        buffer.ground.drawTile(pixels, offset, 0, 10, 10, 512, false);
        assertNotEquals(0, pixels[offset]);
        // The pixel three rows down and three columns across must match, so the fill is expected
        // to be one colour over that span.
        assertEquals(pixels[offset], pixels[offset + 3 * 512 + 3]);

        // A wall turned north (rotation 1) is drawn along the tile's top edge.
        new Client().drawMapWalls(buffer.ground, pixels, 10, 0xEEEEEE, 10, 0xEE0000, 0, 512, false);
        assertEquals(0xEEEEEE, pixels[offset + 2]);
        assertNotEquals(0xEEEEEE, pixels[offset + 512 + 2]);
    }
}
