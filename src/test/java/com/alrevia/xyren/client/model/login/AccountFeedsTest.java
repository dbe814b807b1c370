package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static com.alrevia.xyren.client.model.login.AccountStandIn.await;
import static org.junit.jupiter.api.Assertions.*;

/** What the sign-in is handed after it: the world's accept, and the account log session's feeds. */
class AccountFeedsTest {
    @TempDir
    static Path dir;
    static Process world;
    static Client client;

    @BeforeAll
    static void start() throws Exception {
        AccountStandIn.start();
        Client.initialize();
        world = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "stubs/game-server/GameServer.java", "--world", "3", "--key-out", dir.resolve("world.key").toString(),
                "--ticket-secret", AccountStandIn.SECRET, "--account", "name=sir_bob,password=pw,mfa=123456").inheritIO().start();
        await(() -> {
            try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), ServerEndpoints.worldPort(3))) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        System.setProperty("xyren.worldKey", dir.resolve("world.key").toString());
        SignLink.init(InetAddress.getLoopbackAddress());
        new SecureStore().clear();
        client = LoginJobsTest.startClient();
        LoginJobsTest.signIn(client);
        client.loginWorld = 3;
    }

    @AfterAll
    static void stop() {
        world.destroy();
    }

    /** The bodies the stand-in kept for this path (login-ticket, logs/...). */
    static String kept(String path) throws IOException {
        JsonValue bodies = new JsonReader().parse(new String(new URL(AccountStandIn.URL + "/received").openStream().readAllBytes(),
                StandardCharsets.UTF_8)).get(path);
        return bodies == null ? "" : bodies.toJson(JsonWriter.OutputType.json);
    }

    /** Play; the world's MFA challenge, when it asks, is answered through the panel's code field. */
    private static void play() throws Exception {
        LoginJobsTest.tap(client.loginScreen, "play:1");
        await(() -> {
            client.processGameSession();
            if (client.gameSession != null && client.gameSession.mfa.isCodeEntry()) {
                client.gameSession.mfaPanel().onCode.run();
                client.loginScreen.typeText("123456");
                client.gameSession.mfaPanel().onPrimary.run();
            }
            return Client.loggedIn;
        });
    }

    /** Play through the MFA code, logout, Play again: the second ticket request names the first attempt, which the account service takes. */
    @Test
    void secondPlayCarriesTheFirstAttempt() throws Exception {
        play();
        client.gameSession.logout();
        await(() -> {
            client.loginController.poll(false);
            return !Client.loggedIn && client.loginController.state == LoginController.State.ACCOUNTS;
        });
        int requests = kept("login-ticket").split("game_username").length;
        play();
        String[] tickets = kept("login-ticket").split("game_username");
        assertEquals(requests + 1, tickets.length);
        assertTrue(tickets[tickets.length - 1].contains("resume_attempt_id"));
        client.gameSession.logout();
        await(() -> !Client.loggedIn);
    }

    /** Console lines go up as log entries, and an error the client catches and reports goes up in an error batch. */
    @Test
    void consoleLinesAndReportedErrorsReachTheStandIn() throws Exception {
        SignLink.logError("feeds test error");
        await(() -> {
            System.out.println("feeds test line");
            try {
                return kept("logs/ingest").contains("feeds test line") && kept("logs/errors").contains("feeds test error");
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** An uncaught exception on a client thread is uploaded as the session's crash. */
    @Test
    void uncaughtExceptionReachesTheStandIn() throws Exception {
        SignLink.ensurePools();
        SignLink.workerPool.execute(() -> {
            throw new IllegalStateException("feeds test crash");
        });
        await(() -> {
            try {
                return kept("logs/crash").contains("feeds test crash");
            } catch (IOException e) {
                return false;
            }
        });
    }
}
