package com.alrevia.xyren.client;

import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.login.LoginScreen;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.files.FileHandle;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test helper: starts the client through its launcher and drives the window from a watcher
 * thread. "login" waits for the login screen; "resize" shrinks the window below the minimum and
 * reports the size it grows back to; "screenshot" takes a screenshot on the login screen and
 * reports its size and chat message; "backdrop" chooses the Grand Exchange, then the Animated
 * scene, in the login screen's Backdrop menu and reports the regions drawn behind it and whether
 * the camera moves; "music" reports the music the audio backend is handed on the login screen, with
 * Music turned off and on again in its footer. Each then closes the window as a user would.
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
                } else if (mode.equals("backdrop")) {
                    Client client = Client.instance;
                    while (client.activeLoginScreen() == null) Thread.sleep(100);
                    tap(client, "background", "background:1");
                    while (!client.showsScene() || Client.regionX != 3161 >> 3) Thread.sleep(100);
                    System.out.println("PROBE exchange " + Client.regionX + " " + Client.regionY);
                    Object exchange = Client.scene;
                    tap(client, "background", "background:2");
                    while (!client.showsScene() || Client.scene == exchange) Thread.sleep(100);
                    int x = client.cameraX, z = client.cameraZ;
                    Thread.sleep(1000);
                    System.out.println("PROBE animated " + Client.regionX + " moved=" + (client.cameraX != x || client.cameraZ != z)
                            + " terrain=" + XyrenWorldRenderer.hasVisibleTerrain());
                } else if (mode.equals("music")) {
                    // Records the music the client starts through the audio backend (this machine may have no sound device).
                    List<String> calls = new CopyOnWriteArrayList<>();
                    Audio audio = Gdx.audio;
                    Gdx.audio = (Audio) Proxy.newProxyInstance(Audio.class.getClassLoader(), new Class<?>[] {Audio.class}, (p, m, a) -> {
                        Object made = m.invoke(audio, a);
                        if (!m.getName().equals("newMusic")) return made;
                        String kind = new String(((FileHandle) a[0]).read().readNBytes(4));
                        return Proxy.newProxyInstance(Music.class.getClassLoader(), new Class<?>[] {Music.class}, (q, n, b) -> {
                            if (n.getName().equals("play")) calls.add("play " + kind);
                            if (n.getName().equals("stop")) calls.add("stop");
                            return n.invoke(made, b);
                        });
                    });
                    while (calls.isEmpty()) Thread.sleep(100);
                    tap(Client.instance, "music");
                    while (calls.size() < 2) Thread.sleep(100);
                    tap(Client.instance, "music");
                    while (calls.size() < 3) Thread.sleep(100);
                    System.out.println("PROBE music " + calls);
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

    private static LoginScreen.ScreenState tapped;

    /** Taps each widget of the login screen in turn as InputProcessor does, on a frame built after the last tap. */
    static void tap(Client client, String... ids) throws InterruptedException {
        for (String id : ids) {
            LoginScreen screen = client.loginScreen;
            LoginScreen.ScreenState state;
            while ((state = screen.getSession()) == null || state == tapped || state.findWidget(id) == null) Thread.sleep(50);
            LoginScreen.Rect r = state.findWidget(id).visibleBounds();
            long now = System.nanoTime();
            screen.pressAt(state, r.x + r.width / 2, r.y + r.height / 2, now);
            screen.releaseAt(r.x + r.width / 2, r.y + r.height / 2, now + 1_000_000L);
            tapped = state;
        }
    }
}
