/*
 * Runs the client's game session end to end against a game server and a cache server, each started
 * as a separate Java process on loopback, plus an account service started in-process. @BeforeAll
 * sets the world key property, local host, cache URL and data directory, then builds one static
 * Client. Every test shares that client, so most tests end with logout to leave the login screen
 * up for the next one. Logins go through play, which queues credentials for processGameSession.
 * Results are awaited by polling with waitFor, or with waitLoading when map files must be fed to
 * the client.
 */
package com.alrevia.xyren.client.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.input.KeyBindings;
import com.alrevia.xyren.client.model.login.AccountStandIn;
import com.alrevia.xyren.client.model.login.LoginController;
import com.alrevia.xyren.client.model.login.LoginScreen;
import com.alrevia.xyren.client.security.BrowserPasskeyProvider;
import com.alrevia.xyren.client.security.XyrenPasskeys;
import com.alrevia.xyren.client.security.ShiftSessionStore;
import com.badlogic.gdx.Input;
import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The game session against the game server stand-in (world 5) and the cache stand-in on loopback. */
class GameSessionTest {
    @TempDir
    static Path dir;
    static Process world, cache;
    static Client client;
    /**
     * The running JVM's own java executable, which launches the server source files directly.
     */
    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    /**
     * Polls every 20 ms until done holds and fails with what as the message once 20 seconds have
     * passed; a condition that is already true returns at once without sleeping.
     */
    static void waitFor(BooleanSupplier done, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, what);
            Thread.sleep(20);
        }
    }

    /** Waits for done, handing the client the on-demand files that arrive meanwhile. */
    static void waitLoading(BooleanSupplier done, String what) throws Exception {
        waitFor(() -> {
            // Pending on-demand files are handed to the client before each check, since no game
            // loop runs here to do it.
            client.processOnDemand();
            return done.getAsBoolean();
        }, what);
    }

    static boolean listening(int port) {
        // A successful loopback connection means something is listening on the port;
        // try-with-resources closes the probe at once.
        try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    static void startWorld() throws Exception {
        // Starts world 5 and has it write its key into the temporary directory. It gets a drop
        // entry for npc 42, Goblin, and three accounts: a plain one, one with a second factor and
        // a recovery code, and an admin. The ticket secret is the account service's own.
        world = new ProcessBuilder(JAVA, "stubs/game-server/GameServer.java", "--world", "5",
                "--key-out", dir.resolve("world.key").toString(), "--drops", "42:Goblin:bones=1",
                "--ticket-secret", AccountStandIn.SECRET, "--account", "name=alice,password=pw",
                "--account", "name=bob,password=pw2,mfa=123456,recovery=RECOVERY01-ABCDEFGHIJ",
                "--account", "name=carol,password=pw3,admin").inheritIO().start();
        waitFor(() -> listening(ServerEndpoints.worldPort(5)), "game stand-in did not start");
    }

    @BeforeAll
    static void start() throws Exception {
        AccountStandIn.start();
        // Waits for port 43592 to be free so the cache server started below can bind it.
        waitFor(() -> !listening(43592), "cache port busy");
        // The data generator is run to completion, so the served directory is filled before the
        // cache server starts serving it.
        new ProcessBuilder(JAVA, "stubs/cache-server/GenerateData.java", dir.resolve("served").toString())
                .inheritIO().start().waitFor();
        cache = new ProcessBuilder(JAVA, "stubs/cache-server/CacheServer.java", dir.resolve("served").toString(),
                "43592", "43594").inheritIO().start();
        // Port 43594 is the one the client reaches through cacheBaseUrl below.
        waitFor(() -> listening(43594), "cache stand-in did not start");
        startWorld();
        // All these settings come before new Client(), so the client is created already pointing
        // at the world's key file, local hosts and a data directory under the temporary folder.
        System.setProperty("xyren.worldKey", dir.resolve("world.key").toString());
        Client.useLocalHost = true;
        ServerEndpoints.cacheBaseUrl = "http://localhost:43594";
        ClientDirectories.setDataParent(dir.resolve("home").toString());
        SignLink.init(InetAddress.getLoopbackAddress());
        client = new Client();
        client.startCache();
        // Logins made through play go to world 5, the one startWorld launched.
        client.loginWorld = 5;
    }

    @AfterAll
    static void stop() throws Exception {
        // Only the cache process is waited on after destroy; the world process is only signalled.
        client.closeCache();
        world.destroy();
        cache.destroy();
        cache.waitFor();
    }

    static void play(String name, String password) {
        // The third element stays empty; while a second-factor challenge is showing, the second
        // element carries the code instead of the password, as the MFA tests use it.
        client.pendingGameLogin = new String[] {name, password, ""};
        client.processGameSession();
    }

    /** Play, then the region's scene built: the client's loop hands the map files on (processOnDemand); here the test does. */
    static void playIntoScene(String name, String password) throws Exception {
        play(name, password);
        waitLoading(() -> Client.sceneReady, "the region's scene was not built");
    }

    static void logout() throws Exception {
        client.gameSession.logout();
        waitFor(() -> !Client.loggedIn, "logout did not return to the login screen");
    }

    /** Play enters the world: the player stands at its tile, with its look, in the scene built for its region. */
    @Test
    void playEntersTheWorldAndBuildsTheRegion() throws Exception {
        playIntoScene("alice", "pw");
        // Region 3222 >> 3 is 402. Local positions are 128 units per tile plus 64 for the tile's
        // centre, so with a base of 3168 the tile 3222 gives 54 * 128 + 64 = 6976.
        assertEquals(3222 >> 3, Client.regionX);
        assertEquals((3222 - Client.baseX) * 128 + 64, Client.localPlayer.x);
        // Scene tiles are indexed by plane, then by x and y relative to the base.
        assertNotNull(Client.scene.tiles[0][3222 - Client.baseX][3218 - Client.baseY].flatTile, "no floor under the player");
        assertTrue(Client.localPlayer.visible);
        // Enter opens the chat, typed keys fill its line and Enter sends it.
        for (char c : "\nhellp\bo\n".toCharArray()) client.sendKey(c < 32 ? c : 0, c, 0);
        // Once updateChat has run the queued keys, the input line is empty, and the echo comes
        // back from the world.
        client.updateChat();
        assertEquals("", client.chatInput);
        waitFor(() -> client.messages.stream().anyMatch(m -> m.endsWith("hello")), "chat was not echoed");
        logout();
    }

    /** The world moving the player into another region (its region and position frames) moves the client there. */
    @Test
    void crossingIntoANewRegionBuildsIt() throws Exception {
        playIntoScene("alice", "pw");
        Object first = Client.scene;
        // Both frames hold big-endian shorts: the region 405, 402, then a zero byte followed by
        // the tile 3240, 3218. The expected base 3192 is (405 - 6) * 8, as 3168 is for region 402,
        // and the player's local x is 48 * 128 + 64 = 6208.
        client.gameSession.handle(GameSession.REGION, new byte[] {405 >> 8, (byte) 405, 402 >> 8, (byte) 402});
        client.gameSession.handle(GameSession.POSITION, new byte[] {0, 3240 >> 8, (byte) 3240, 3218 >> 8, (byte) 3218});
        // The check against the first scene makes the wait end on the rebuilt scene, not on the
        // old one that is still marked ready.
        waitLoading(() -> Client.sceneReady && Client.scene != first, "the new region was not built");
        assertEquals(3192, Client.baseX);
        assertEquals((3240 - 3192) * 128 + 64, Client.localPlayer.x);
        assertNotNull(Client.scene.tiles[0][3240 - 3192][3218 - Client.baseY].flatTile, "no floor under the player");
        logout();
    }

    /** The Logout tab's key binding (F14) logs the player out, back to the login screen. */
    @Test
    void logoutTabKeyLogsOut() throws Exception {
        play("alice", "pw");
        waitFor(() -> Client.loggedIn, "did not log in");
        // triggerKey returns true for the bound F14, but the logout only takes effect on the
        // following processGameSession.
        assertTrue(KeyBindings.triggerKey(client, Input.Keys.F14));
        client.processGameSession();
        waitFor(() -> !Client.loggedIn, "the Logout tab key did not log out");
    }

    /** A wrong password is refused with its message and leaves the login screen up. */
    @Test
    void wrongPasswordIsRefused() throws Exception {
        play("alice", "nope");
        waitFor(() -> client.loginNotice.startsWith("Invalid"), "no refusal shown");
        assertFalse(Client.loggedIn);
    }

    /** A wrong code shows the failure and its delay; the right one logs in and the grant skips the next challenge. */
    @Test
    void mfaCodeFailureDelayThenGrant() throws Exception {
        play("bob", "pw2");
        // The password alone brings up the code-entry challenge for this account.
        waitFor(() -> client.gameSession.mfa.isCodeEntry(), "no challenge");
        // A wrong code, sent through the same pending login, starts a retry delay: the notice
        // mentions 2 attempts and the primary button shows the countdown.
        play("bob", "000000");
        waitFor(() -> client.gameSession.mfa.isRetryDelayed(), "no retry delay");
        assertTrue(client.loginNotice.contains("2 attempts"));
        assertTrue(client.gameSession.mfaPanel().primaryLabel.startsWith("Retry in"));
        waitFor(() -> client.gameSession.mfa.retryDelaySeconds(System.currentTimeMillis()) == 0, "delay did not end");
        // The right code is sent only after the delay has run out.
        play("bob", "123456");
        waitFor(() -> Client.loggedIn, "the right code did not log in");
        // The code login stores a shift session for the account, so the next password login skips
        // the challenge and mfa stays inactive.
        assertNotNull(ShiftSessionStore.getSession("bob"));
        logout();
        play("bob", "pw2");
        waitFor(() -> Client.loggedIn, "the grant did not log in");
        assertFalse(client.gameSession.mfa.isActive());
        logout();
    }

    /** The panel's mode button takes a recovery code; the code typed in the form's password field is gone after the login. */
    @Test
    void mfaRecoveryCodeIsNotKeptInThePasswordField() throws Exception {
        // The stored session is removed first so the password login brings up the challenge again.
        ShiftSessionStore.remove("bob");
        client.createLoginScreen();
        // The login form is created and put in its accounts state so that typeText reaches its
        // fields.
        client.loginController.state = LoginController.State.ACCOUNTS;
        play("bob", "pw2");
        waitFor(() -> client.gameSession.mfa.isCodeEntry(), "no challenge");
        // The mode button switches the panel to recovery codes, as its hint then shows; onCode
        // focuses the field that typeText fills.
        client.gameSession.mfaPanel().onMode.run();
        LoginScreen.MfaState panel = client.gameSession.mfaPanel();
        assertEquals("Recovery code", panel.codeHint);
        panel.onCode.run();
        client.loginScreen.typeText("123456");
        // A six-digit code in recovery mode is refused with a notice and no login.
        client.gameSession.mfaPanel().onPrimary.run();
        assertEquals("Enter a recovery code.", client.loginNotice);
        // The recovery code is typed in a different case and punctuation from the one the account
        // was given, and it is still accepted.
        client.loginScreen.typeText("recovery01abcdefghij");
        client.gameSession.mfaPanel().onPrimary.run();
        waitFor(() -> Client.loggedIn, "the recovery code did not log in");
        logout();
        ShiftSessionStore.remove("bob");
        // After the login, the form's active field no longer holds the typed recovery code.
        assertEquals("", client.loginScreen.getActiveText());
    }

    /** Device key: Cancel cancels it; approved on the account stand-in's page, the world takes its shift token. */
    @Test
    void mfaDeviceKeyLogsIn() throws Exception {
        ShiftSessionStore.remove("bob");
        String[] page = new String[1];
        // The opener records the page URL and reports success, because the assignment always
        // yields a non-null value.
        XyrenPasskeys.setProvider(new BrowserPasskeyProvider(url -> (page[0] = url) != null, "Desktop", Client.CLIENT_VERSION));
        try {
            play("bob", "pw2");
            waitFor(() -> client.gameSession.mfa.isCodeEntry(), "no challenge");
            client.gameSession.mfaPanel().onDevice.run();
            waitFor(() -> page[0] != null, "the device key page was not opened");
            // The secondary button cancels the device-key attempt, and the provider stays
            // available afterwards.
            client.gameSession.mfaPanel().onSecondary.run();
            assertTrue(XyrenPasskeys.isAvailable());
            page[0] = null;
            play("bob", "pw2");
            waitFor(() -> client.gameSession.mfa.isCodeEntry(), "no challenge");
            client.gameSession.mfaPanel().onDevice.run();
            waitFor(() -> page[0] != null, "the device key page was not opened");
            // Posting an empty body to the page's path on the account service approves the key;
            // the world then logs the player in.
            assertEquals(200, AccountStandIn.post(page[0].substring(AccountStandIn.URL.length()), ""));
            waitFor(() -> Client.loggedIn, "the device key did not log in");
            logout();
        } finally {
            // The session and the provider are reset even if an assertion fails, so later tests
            // start from a challenge with no device-key provider.
            ShiftSessionStore.remove("bob");
            XyrenPasskeys.setProvider(null);
        }
    }

    /** The admin's drop-editor frame opens the Drop Manager; the sailing snapshot arrives and an order comes back in it. */
    @Test
    void dropEditorAndSailing() throws Exception {
        String[] opened = new String[1];
        // Only openDropManager does anything here: it records the npc id, name and URL it
        // receives.
        Client.dropManagerHost = new com.alrevia.xyren.client.DropManagerHost() {
            public byte[] loadResource(String key) { return null; }
            public void applyModel(Client settings) { }
            public void chooseModelFiles(Client settings) { }
            public void openDropManager(Client settings, int npcId, String npcName, String revision, String url) {
                opened[0] = npcId + " " + npcName + " " + url;
            }
        };
        play("carol", "pw3");
        waitFor(() -> Client.loggedIn, "admin did not log in");
        assertTrue(client.isAdmin());
        // The npc in the request is 42, Goblin, taken from the world's --drops argument.
        client.gameSession.sendChat("::drops");
        waitFor(() -> opened[0] != null, "the drop manager did not open");
        assertEquals("42 Goblin https://game-portal.example/admin/npc-drops?owner_id=42", opened[0]);
        client.gameSession.sendChat("::sail");
        waitFor(() -> Client.getMaritimeWorld().getShips().length == 1, "no sailing snapshot");
        // The last argument, 7, comes back as the sequence of the order held in the maritime
        // world.
        client.gameSession.sendOrder(1, 0, 0, 0, 7);
        waitFor(() -> Client.getMaritimeWorld().getCurrentOrder().sequence == 7, "the order did not go back");
        logout();
    }

    /** The admin's "::gfx 436" plays that spot animation on the player: its model, with its light, is drawn with the body. */
    @Test
    void spotAnimationIsDrawnWithItsLight() throws Exception {
        // The config archive's definitions are loaded first so the spot animation can be resolved.
        client.loadDefinitions(client.loadArchive(2, "config"));
        playIntoScene("carol", "pw3");
        client.gameSession.sendChat("::gfx 436");
        waitLoading(() -> {
            RenderModel drawn = Client.localPlayer.getModel(-1);
            return drawn != null && drawn.hasLightProfiles();
        }, "the spot animation's light was not drawn with the player");
        logout();
    }

    /** The world map's Teleport (an admin's) moves the player there, building the scene of another map square. */
    @Test
    void worldMapTeleportMovesThePlayer() throws Exception {
        playIntoScene("carol", "pw3");
        Object first = Client.scene;
        // The first target keeps the same scene object, so only the player moves. The second,
        // 3270, is in region 408 and gives a new base of (408 - 6) * 8 = 3216.
        client.doMenuAction(new Object[] {"Teleport to 3230/3218", 515, 3230, 3218});
        waitFor(() -> Client.localPlayer.x == (3230 - Client.baseX) * 128 + 64, "the player did not move");
        assertEquals(first, Client.scene);
        client.doMenuAction(new Object[] {"Teleport to 3270/3218", 515, 3270, 3218});
        waitLoading(() -> Client.sceneReady && Client.scene != first, "the new map square's scene was not built");
        assertEquals(3216, Client.baseX);
        assertEquals((3270 - 3216) * 128 + 64, Client.localPlayer.x);
        client.doMenuAction(new Object[] {"Teleport to 3222/3218", 515, 3222, 3218});
        // Going back to 3222 returns the base to 3168, the base for region 402.
        waitFor(() -> Client.baseX == 3168, "the player did not go back");
        logout();
    }

    /** The admin's "::export" writes the stores under ./data/; "::models" opens the chooser, and the file chosen replaces the model its name numbers (file N + 1: model N) where it is drawn. */
    @Test
    void adminModelToolsExportAndReplaceModels() throws Exception {
        client.loadDefinitions(client.loadArchive(2, "config"));
        Path chosen = dir.resolve("1.dat");
        // The file 1.dat holds the triangle model and, by the file N + 1 rule, replaces model 0.
        Files.write(chosen, ModelJobsTest.triangle());
        // Resource loading and model application go to the real host, while the chooser answers
        // with the chosen file and shows no dialog.
        com.alrevia.xyren.client.DropManagerHostImpl host = new com.alrevia.xyren.client.DropManagerHostImpl();
        Client.dropManagerHost = new com.alrevia.xyren.client.DropManagerHost() {
            public byte[] loadResource(String key) { return host.loadResource(key); }
            public void applyModel(Client settings) { host.applyModel(settings); }
            public void chooseModelFiles(Client settings) { settings.chosenModelFiles = new String[] {chosen.toString()}; }
            public void openDropManager(Client settings, int npcId, String npcName, String revision, String url) { }
        };
        playIntoScene("carol", "pw3");
        Path data = Path.of("data");
        try {
            // Each command is typed as Enter, the command, then Enter, which opens and sends a
            // chat line; the single frame below runs both commands.
            for (char c : "\n::export\n\n::models\n".toCharArray()) client.sendKey(c < 32 ? c : 0, c, 0);
            client.onFrame();
            // The exported store file must match the served cache file byte for byte.
            assertArrayEquals(Files.readAllBytes(dir.resolve("served/cache/1/1")), Files.readAllBytes(data.resolve("1/1")));
            // The wall (object 1, model 0 unrecoloured) at 3220, 3220 is drawn with the chosen model's face colour.
            waitLoading(() -> {
                // The wall is looked up only while the scene is ready, since the scene may be
                // rebuilding.
                RenderModel wall = Client.sceneReady ? Client.scene.tiles[0][3220 - Client.baseX][3220 - Client.baseY].entries[0].modelA.getModel(0) : null;
                return wall != null && wall.fallbackIndices[0] == 0x1234;
            }, "the chosen model was not drawn");
        } finally {
            // The exported ./data tree is deleted deepest path first, so each file goes before the
            // directory holding it.
            try (java.util.stream.Stream<Path> files = Files.walk(data)) {
                files.sorted(java.util.Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
        logout();
    }

    /** The placed flag (object 2, at 3224, 3219) plays its looping two-frame sequence: the world's entity pass draws it swaying. */
    @Test
    void placedObjectSequenceAnimates() throws Exception {
        client.loadDefinitions(client.loadArchive(2, "config"));
        playIntoScene("carol", "pw3");
        // The flag's tile relative to the scene base.
        int x = 3224 - Client.baseX, y = 3219 - Client.baseY;
        com.alrevia.xyren.client.model.entity2.AnimatedSeqA flag = Client.scene.tiles[0][x][y].entries[0];
        com.alrevia.xyren.client.pathing.ObjectGrid.setView(0, 0, 0, 128, 0, 0, 0, x, y);
        java.util.Set<Float> sways = new java.util.HashSet<>();
        waitLoading(() -> {
            // Each poll advances loopCycle by 26 so the looping sequence moves on between draws;
            // vertex 2's x is recorded until both frames, -48 and 48, have been seen.
            Client.loopCycle += 26;
            com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer.drawEntities(client);
            if (flag.get(0) != null) sways.add(flag.get(0).model.vertexX(2));
            return sways.contains(-48f) && sways.contains(48f);
        }, "the flag did not sway");
        logout();
    }

    /** A lost connection shows the reconnect attempts and logs in again once the world is back. */
    @Test
    void lostConnectionIsRetried() throws Exception {
        play("alice", "pw");
        waitFor(() -> Client.loggedIn && Client.localPlayer.visible, "did not log in");
        // The current player object is kept so that a fresh login can be recognised by a new
        // instance.
        Object before = Client.localPlayer;
        world.destroy();
        // Waiting for the process to end makes sure the connection is really gone before the
        // status is checked.
        world.waitFor();
        waitFor(() -> Client.loadingStatus.startsWith("Reconnecting... attempt"), "the loss was not reported");
        startWorld();
        // A different, visible local player shows the client logged in again without being asked.
        waitFor(() -> Client.localPlayer != before && Client.localPlayer.visible, "did not log in again");
        logout();
    }
}
