/*
 * Checks that InputProcessor only queues libGDX events and hands them to a Client on flushEvents.
 * It covers mouse position and button, typed keys, and a held arrow key that turns the camera each
 * frame until released.
 */
package com.alrevia.xyren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.Client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

class InputProcessorTest {

    @Test
    void clicksAndTypedKeysReachTheClientWhenDrained() {
        Client client = new Client();
        InputProcessor input = new InputProcessor(client);
        input.touchDown(120, 80, 0, Input.Buttons.LEFT);
        input.touchDragged(130, 90, 0);
        input.keyTyped('a');
        // Before the flush nothing has reached the client, so pollInput still reports -1.
        assertEquals(-1, client.pollInput());

        input.flushEvents();
        // Only the last drag position counts, scaled through UiScale; mouseState is 1 while the
        // left button is down and 0 after touchUp.
        assertEquals(UiScale.toScaled(130), client.mouseX);
        assertEquals(UiScale.toScaled(90), client.mouseY);
        assertEquals(1, client.mouseState);
        assertEquals('a', client.pollInput());

        input.touchUp(130, 90, 0, Input.Buttons.LEFT);
        input.flushEvents();
        assertEquals(0, client.mouseState);
    }

    @Test
    void heldArrowKeyTurnsTheCameraUntilReleased() {
        // keyDown asks libGDX whether control is held: no key is.
        Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[] {Input.class},
                (proxy, method, args) -> false);
        Client client = new Client();
        InputProcessor input = new InputProcessor(client);
        input.keyDown(Input.Keys.LEFT);
        input.flushEvents();
        client.onFrame();
        int yaw = client.cameraYaw;
        assertNotEquals(0, yaw);
        client.onFrame();
        // The yaw starts at 0 and each frame adds the same step, so two frames give twice the
        // first value, wrapped into 0 to 2047 by the mask; after release a third frame leaves it
        // there.
        assertEquals(2 * yaw & 2047, client.cameraYaw);

        input.keyUp(Input.Keys.LEFT);
        input.flushEvents();
        client.onFrame();
        assertEquals(2 * yaw & 2047, client.cameraYaw);
        Gdx.input = null;
    }
}
