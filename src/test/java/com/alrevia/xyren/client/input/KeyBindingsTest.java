/*
 * Rebinds one key-binding slot to J, then checks the key is saved to keybindings.txt in the data
 * directory and that pressing it opens the Settings tab. It then checks a held camera binding sets
 * and clears a key state.
 */
package com.alrevia.xyren.client.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.badlogic.gdx.Input;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class KeyBindingsTest {

    @Test
    void reboundKeyIsSavedAndFiresItsAction() throws Exception {
        Path home = Files.createTempDirectory("xyren-keys");
        // A temporary home keeps the saved bindings file out of the user's own directory.
        SignLink.setHomeDir(home.toString());
        Client client = new Client();
        // Static client state, so it is put back at the end together with the bindings to leave
        // later tests unaffected.
        Client.loggedIn = true;
        int slot = 11; // "Settings tab", action id 12: opens the key bindings panel

        KeyBindings.beginRebind(client, slot);
        assertTrue(client.promptOpen);
        assertTrue(KeyBindings.completeRebind(client, Input.Keys.J));
        assertEquals(Input.Keys.J, KeyBindings.getKey(slot));
        String saved = new String(Files.readAllBytes(new File(SignLink.getDataDirPath(), "keybindings.txt").toPath()));
        assertTrue(saved.contains(String.valueOf(Input.Keys.J)), saved);

        assertTrue(KeyBindings.triggerKey(client, Input.Keys.J));
        assertEquals(Client.SETTINGS_TAB, client.tabId);

        // Held camera bindings turn the camera like the arrows until their key is released.
        assertTrue(KeyBindings.triggerKey(client, Input.Keys.A));
        // Holding A sets keyStates slot 1 to 24, and releasing it through releaseKeysFor clears it
        // to 0.
        assertEquals(24, client.keyStates[1]);
        assertTrue(KeyBindings.releaseKeysFor(client, Input.Keys.A));
        assertEquals(0, client.keyStates[1]);
        KeyBindings.resetBindings();
        Client.loggedIn = false;
    }
}
