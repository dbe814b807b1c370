/*
 * Draws and clicks the Settings tab's key bindings panel into a private pixel buffer instead of
 * the screen. keyBoxSpot sets a temporary home directory, installs the widgets, resets the panel's
 * scroll and points drawing at the buffer. The after-each hook points drawing back at the screen.
 */
package com.alrevia.xyren.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.input.KeyBindings;
import com.badlogic.gdx.Input;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's interface: the Settings tab shows the key bindings panel, drawn and clicked. */
class InterfaceWidgetsTest {
    @TempDir
    Path home;

    /**
     * One int per view pixel, row by row, so point x, y is at y * viewWidth + x.
     */
    private final int[] pixels = new int[Client.viewWidth * Client.viewHeight];

    /** The screen spot of tab slot 0's key box (panel offset 10, 31; 60 by 19) in the drawn panel. */
    private int[] keyBoxSpot(Client client) {
        // The home directory is set before installing so the saved bindings land in the temporary
        // folder.
        SignLink.setHomeDir(home.toString());
        client.installWidgets();
        Widget panel = Widget.widgets[KeyBindings.scrollWidgetId];
        panel.scrollPosition = 0;
        Draw.setTarget(Client.viewHeight, Client.viewWidth, pixels);
        // The panel is centred in the view; 20, 40 from its corner falls inside the key box, which
        // spans 10 to 70 across and 31 to 50 down.
        return new int[] {(Client.viewWidth - panel.width) / 2 + 20, (Client.viewHeight - panel.height) / 2 + 40};
    }

    @AfterEach
    void unbindTarget() {
        Draw.setScreen(Client.viewWidth, Client.viewHeight);
    }

    @Test
    void settingsTabDrawsTheScrollingKeyBindingsPanel() {
        Client client = new Client();
        int[] spot = keyBoxSpot(client);
        int at = spot[1] * Client.viewWidth + spot[0];
        client.drawWidgets();
        // With no tab open nothing is drawn at the spot, so the pixel stays 0.
        assertEquals(0, pixels[at]);

        client.tabId = Client.SETTINGS_TAB;
        client.drawWidgets();
        assertEquals(0x29251B, pixels[at]);

        // Scrolling by 100 brings other content under the same spot, which changes its colour.
        Client.scrollArea.scrollBy(0, 100);
        client.drawWidgets();
        assertEquals(0x3E3529, pixels[at]);
    }

    @Test
    void clickOnAKeyButtonRebindsItAndSaves() throws Exception {
        Client client = new Client();
        int[] spot = keyBoxSpot(client);
        client.tabId = Client.SETTINGS_TAB;
        client.drawWidgets();

        // The click lands on the key button and opens the rebinding prompt; completing it with K
        // relabels the first key button and writes keybindings.txt.
        assertTrue(client.clickWidget(spot[0], spot[1]));
        assertTrue(client.promptOpen);
        assertTrue(KeyBindings.completeRebind(client, Input.Keys.K));
        assertEquals("K", Widget.widgets[KeyBindings.keyButtonBase].text);
        String saved = new String(Files.readAllBytes(new File(SignLink.getDataDirPath(), "keybindings.txt").toPath()));
        // The saved file holds a line that starts with 1 followed by K's key code.
        assertTrue(saved.contains("\n1 " + Input.Keys.K + " "), saved);
    }
}
