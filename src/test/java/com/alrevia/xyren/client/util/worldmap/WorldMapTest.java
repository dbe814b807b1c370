/*
 * Checks that drawing the world map's markers paints the bank marker. The player is placed near
 * the bank and Draw is pointed at a view-sized pixel array. The private drawMarkers is invoked by
 * reflection, and the pixel at the bank tile's screen position is compared.
 */
package com.alrevia.xyren.client.util.worldmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.entity.Player;
import java.lang.reflect.Method;
import org.junit.jupiter.api.Test;

class WorldMapTest {

    @Test
    void destinationMarkersComeFromTheMinimapPois() throws Exception {
        Client.baseX = 3168;
        Client.baseY = 3168;
        Client.localPlayer = new Player();
        // Local coordinates use 128 units per tile plus 64 for the tile centre: (3222 - 3168) *
        // 128 + 64 = 6976, and y gives 50 * 128 + 64 = 6464.
        Client.localPlayer.x = (3222 - 3168) * 128 + 64;
        Client.localPlayer.y = (3218 - 3168) * 128 + 64;
        int[] pixels = new int[Client.viewWidth * Client.viewHeight];
        Draw.setTarget(Client.viewHeight, Client.viewWidth, pixels);
        try {
            WorldMap map = new WorldMap(new Client());
            Method drawMarkers = WorldMap.class.getDeclaredMethod("drawMarkers");
            drawMarkers.setAccessible(true);
            drawMarkers.invoke(map);
            // Lumbridge Bank (map function 5, a bank) is held by MinimapPois alone.
            int x = map.worldToScreenX(3231);
            int y = map.worldToScreenY(3238);
            assertEquals(0xC59B3A, pixels[y * Client.viewWidth + x]);
        } finally {
            // Resets the static drawing target and player even when an assertion fails, so later
            // tests do not draw into this array.
            Draw.setScreen(0, 0);
            Client.localPlayer = null;
        }
    }
}
