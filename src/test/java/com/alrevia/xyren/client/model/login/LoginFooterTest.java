/*
 * Drives the login screen's footer buttons on a client started against the account API, and checks
 * the results in a pixel buffer and in widget state. The FPS test installs a one-pixel font, taps
 * fps twice and reads one corner pixel after each drawFps. The settings test fakes libGDX input,
 * opens the key bindings panel, and feeds a press and key presses through InputProcessor, flushing
 * after each so the client handles them before the assertions.
 */
package com.alrevia.xyren.client.model.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.InputProcessor;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.input.KeyBindings;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.ModelJobsTest;
import com.alrevia.xyren.client.model.Widget;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The login screen's footer: FPS on draws the measured frame rate; Settings opens the key bindings panel over the screen. */
class LoginFooterTest {
    /**
     * A fresh home directory per test; the settings test points SignLink at it before rebinding.
     */
    @TempDir
    Path home;

    private final int[] pixels = new int[Client.viewWidth * Client.viewHeight];

    @BeforeAll
    static void standIn() throws Exception {
        AccountStandIn.start();
    }

    @AfterEach
    void unbindTarget() {
        // Each test redirects drawing into its own array and may install fake input, so both are
        // undone and later tests draw to the screen with no fake input.
        Draw.setScreen(Client.viewWidth, Client.viewHeight);
        Gdx.input = null;
    }

    @Test
    void fpsOnDrawsTheFrameRateInTheTopRightCorner() throws Exception {
        Client client = LoginJobsTest.startClient();
        // A font whose every glyph is one inked pixel.
        byte[] index = new byte[5 + 256 * 7], data = new byte[2 + 256];
        for (int c = 0; c < 256; c++) {
            // Every character gets the same record, so any FPS text draws the same way.
            index[5 + c * 7 + 3] = index[5 + c * 7 + 5] = data[2 + c] = 1;
        }
        client.regularFont = new Font2(false, "p12", ModelJobsTest.archive("p12.dat", data, "index.dat", index));
        Draw.setTarget(Client.viewHeight, Client.viewWidth, pixels);

        // The first tap turns the display on; the second tap below turns it off, so the same pixel
        // stays 0.
        LoginJobsTest.tap(client.loginScreen, "fps");
        client.drawFps();
        // The text ends 8 pixels in from the right, its last glyph two pixels back (one inked, one gap).
        int corner = Client.viewWidth - 10 + 15 * Client.viewWidth;
        assertEquals(0xFFFF00, pixels[corner]);

        // Cleared so that only a new draw could set the corner pixel.
        Arrays.fill(pixels, 0);
        LoginJobsTest.tap(client.loginScreen, "fps");
        client.drawFps();
        assertEquals(0, pixels[corner]);
    }

    @Test
    void settingsOpensTheKeyBindingsPanelWhichRebindsAndEscapeCloses() throws Exception {
        // A proxy whose handler returns false, so each boolean input query reads as no key or
        // button held.
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class},
                (proxy, method, args) -> false);
        Client client = LoginJobsTest.startClient();
        SignLink.setHomeDir(home.toString());
        client.installWidgets();
        LoginJobsTest.tap(client.loginScreen, "settings");
        Widget panel = client.openWidget();
        assertNotNull(panel);
        // Scroll reset so the key box sits at the unscrolled offset the press below aims at.
        panel.scrollPosition = 0;
        Draw.setTarget(Client.viewHeight, Client.viewWidth, pixels);
        client.drawWidgets();

        // A press on tab slot 0's key box (panel offset 10, 31) goes to the panel, not the screen beneath.
        InputProcessor input = new InputProcessor(client);
        // The panel is centred in the view; +20, +40 from its corner lands inside the box at
        // offset 10, 31.
        input.touchDown((Client.viewWidth - panel.width) / 2 + 20, (Client.viewHeight - panel.height) / 2 + 40, 0, Input.Buttons.LEFT);
        input.flushEvents();
        // promptOpen shows the box is waiting for a key; K then becomes the first key button's
        // text.
        assertTrue(client.promptOpen);
        input.keyDown(Input.Keys.K);
        input.flushEvents();
        assertEquals("K", Widget.widgets[KeyBindings.keyButtonBase].text);

        input.keyDown(Input.Keys.ESCAPE);
        input.flushEvents();
        assertNull(client.openWidget());
    }
}
