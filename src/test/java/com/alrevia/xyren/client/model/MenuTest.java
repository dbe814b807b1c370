/*
 * Builds a minimal scene by hand: one object on tile 50, 50, a camera and a font. It then drives
 * the menu through click, which puts the mouse and the last press at one point with a button state
 * and runs updateMenu. The chosen cursor is read back from CursorManager by reflection. Static
 * state the tests change is reset in finally blocks.
 */
package com.alrevia.xyren.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.cursor.CursorManager;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.input.KeyBindings;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqC;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.TerrainTile;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;
import org.junit.jupiter.api.Test;

/** The right-click menu over the scene: the options under the mouse, the cursor they set, and Examine; Escape. */
class MenuTest {

    /** The cursor CursorManager picked for the last action it was given (34 is Examine's). */
    static int cursorType() throws Exception {
        // cursorType is a private static field, so it is read through reflection.
        Field type = CursorManager.class.getDeclaredField("cursorType");
        type.setAccessible(true);
        return type.getInt(null);
    }

    /**
     * In these tests, state 0 only gathers the options under the point, 2 opens the menu, and 1
     * picks the row under the point.
     */
    static void click(Client client, int state, int x, int y) {
        client.mouseX = client.lastPressX = x;
        client.mouseY = client.lastPressY = y;
        client.lastState = state;
        client.updateMenu();
    }

    @Test
    void rightClickOnAnObjectOffersExamineWhichOpensThePanel() throws Exception {
        // One object definition that names the object Tree and gives a description, ending in a
        // zero byte.
        byte[] tree = {2, 'T', 'r', 'e', 'e', '\n', 3, 'A', ' ', 't', 'r', 'e', 'e', '.', '\n', 0};
        ObjectDefinition.load(ModelJobsTest.archive("loc.dat", ModelJobsTest.concat(new byte[2], tree),
                "loc.idx", new byte[] {0, 1, 0, (byte) tree.length}));
        // An all-zero grid of 105 by 105 tiles, in which tile 50, 50 gets one active object slot.
        ObjectGrid grid = new ObjectGrid(new int[1][105][105]);
        FloorInstance tile = grid.tiles[0][50][50] = new FloorInstance(50, 50, 0);
        tile.slots[0] = new AnimatedSeqC();
        tile.activeCount = 1;
        Client.scene = grid;
        Client.scrollArea = null;
        // The camera stands 1280 up over tile 50, 40, facing north 45 degrees down: tile 50, 50 is at the view's centre.
        ObjectGrid.setView(50 * 128 + 64, -1280, 40 * 128 + 64, 256, 0, 600, 0, 50, 50);
        // The view centre is 300, 200, so a click there lands on tile 50, 50.
        TrigTables.centerX = 300;
        TrigTables.centerY = 200;
        Client client = new Client();
        // Menu rows need a font, and an all-zero glyph table is enough for one.
        client.boldFont = new Font2(false, "b12", ModelJobsTest.archive("b12.dat", new byte[] {0, 0, 1, 0, 0, 0},
                "index.dat", new byte[5 + 256 * 7]));
        // Every Graphics method that returns float answers 1, and all others return null.
        Gdx.graphics = (Graphics) Proxy.newProxyInstance(Graphics.class.getClassLoader(), new Class<?>[] {Graphics.class},
                (proxy, method, args) -> method.getReturnType() == float.class ? 1f : null);
        try {
            click(client, 0, 300, 200);
            assertEquals("Examine @cya@Tree", client.menuOptions.get(client.menuOptions.size() - 1)[0]);
            assertEquals(34, cursorType());
            // The ground offers nothing (no Walk here: the code has no walking) but Cancel.
            click(client, 0, 300, 150);
            assertEquals(1, client.menuOptions.size());
            // Once the world renderer has drawn the tile's object up to there, the point finds it.
            RenderModel tall = RenderModel.fromBytes(ModelJobsTest.triangle());
            tall.setX(1, -100);
            tall.setY(2, -300);
            tall.calculateBounds(0);
            AnimatedSeqA entry = new AnimatedSeqA();
            entry.getOrPut(0, new TerrainTile(tall, 50 * 128 + 64, 0, 50 * 128 + 64, 0));
            tile.addEntry(entry);
            click(client, 0, 300, 150);
            assertEquals("Examine @cya@Tree", client.menuOptions.get(client.menuOptions.size() - 1)[0]);

            click(client, 2, 300, 200);
            assertTrue(client.menuOpen);
            assertEquals(2, client.menuOptions.size());
            // Rows are scanned downwards from the click point until row 1, the Examine option, is
            // found.
            int examineY = 200;
            while (client.menuRowAt(300, examineY) != 1) examineY++;
            // Hovering the row sets the Examine cursor; the left click then runs it, closing the
            // menu and opening the examine panel.
            click(client, 0, 300, examineY);
            assertEquals(34, cursorType());
            click(client, 1, 300, examineY);
            assertFalse(client.menuOpen);
            assertNotNull(client.getExamineLayout());
        } finally {
            Gdx.graphics = null;
            Client.scene = null;
        }
    }

    /** Escape (Close interface) closes the key bindings panel, the examine panel, the world map and the menu. */
    @Test
    void escapeClosesWhatIsOpen() {
        Client client = new Client();
        // Being logged in with a local player is set first, and the finally block resets both
        // statics.
        Client.loggedIn = true;
        Client.localPlayer = new Player();
        try {
            // F11 opens the Settings tab and M the world map; an examine panel and the menu are
            // then opened as well.
            assertTrue(KeyBindings.triggerKey(client, Input.Keys.F11));
            assertEquals(Client.SETTINGS_TAB, client.tabId);
            assertTrue(KeyBindings.triggerKey(client, Input.Keys.M));
            assertNotNull(Client.worldMap);
            client.examineInspector.openExamine("Tree", "Object", "", List.of(), () -> null);
            client.menuOpen = true;
            // One Escape closes all four and leaves no key action queued.
            assertTrue(KeyBindings.triggerKey(client, Input.Keys.ESCAPE));
            assertEquals(-1, client.tabId);
            assertNull(client.getExamineLayout());
            assertNull(Client.worldMap);
            assertFalse(client.menuOpen);
            assertTrue(client.keyActions.isEmpty());
        } finally {
            Client.loggedIn = false;
            Client.localPlayer = null;
        }
    }
}
