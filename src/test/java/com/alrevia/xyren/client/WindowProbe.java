package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.Client;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import java.io.File;

/**
 * Test helper: starts the client through its launcher and drives the window from a watcher
 * thread. "login" waits for the login screen; "resize" shrinks the window below the minimum and
 * reports the size it grows back to; "screenshot" takes a screenshot on the login screen and
 * reports its size and chat message. Each then closes the window as a user would.
 */
public final class WindowProbe {

    public static void main(String[] args) {
        String mode = args[0];
        Thread watcher = new Thread(() -> {
            try {
                while (XyrenGdxBridge.instance == null || Client.instance == null) Thread.sleep(50);
                if (mode.equals("login")) {
                    while (Client.instance.activeLoginScreen() == null) Thread.sleep(100);
                    System.out.println("PROBE login screen");
                } else if (mode.equals("screenshot")) {
                    while (Client.instance.activeLoginScreen() == null || !XyrenGdxBridge.requestScreenshotIfReady()) {
                        Thread.sleep(100);
                    }
                    File dir = new File(SignLink.getCacheDirPath(), "screenshots");
                    while (dir.list() == null || dir.list().length == 0) Thread.sleep(100);
                    Thread.sleep(500);
                    System.out.println("PROBE screenshot " + dir.listFiles()[0].length() + " message="
                            + Client.instance.messages.stream().anyMatch(m -> m.startsWith("Screenshot taken: ")));
                } else {
                    Thread.sleep(1000);
                    Gdx.app.postRunnable(() -> Gdx.graphics.setWindowedMode(400, 300));
                    Thread.sleep(2000);
                    Gdx.app.postRunnable(() -> System.out.println("PROBE size "
                            + Gdx.graphics.getWidth() + " " + Gdx.graphics.getHeight()));
                    Thread.sleep(500);
                }
                Gdx.app.postRunnable(() -> ((Lwjgl3Graphics) Gdx.graphics).getWindow().closeWindow());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        watcher.setDaemon(true);
        watcher.start();
        XyrenLibgdxLauncher.main(new String[0]);
    }
}
