/*
 * Runs the account API from stubs/account-api as a separate Java process on a fixed loopback port,
 * once per JVM, and sets the system properties that point the client's web and site URLs at it.
 * Tests call start before building a client, use post to act as the browser on a form page, and
 * use await to poll until a condition holds.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.ClientDirectories;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Starts the account API stand-in (stubs/account-api) once on a loopback port and points the client at it. */
public final class AccountStandIn {
    public static final int PORT = 18089;
    public static final String URL = "http://127.0.0.1:" + PORT;
    /** The ticket secret it shares with the game server stand-in. */
    public static final String SECRET = "stand-in-ticket-secret";
    private static Process process;

    private AccountStandIn() {
    }

    /**
     * The properties are set before the early return, so each caller gets them even when the
     * process is already running; synchronized keeps two test classes from launching it twice.
     */
    public static synchronized void start() throws Exception {
        System.setProperty("xyren.webUrl", URL);
        System.setProperty("xyren.siteUrl", URL);
        if (process != null) return;
        ClientDirectories.setDataParent(Files.createTempDirectory("xyren-login").toString());
        String java = System.getProperty("java.home") + "/bin/java";
        process = new ProcessBuilder(java, "stubs/account-api/AccountApi.java", String.valueOf(PORT), SECRET).inheritIO().start();
        // The hook destroys the process at JVM exit, since no test stops it.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Returns only after the port accepts a connection, so the first request finds the server
        // listening.
        await(() -> {
            try (Socket socket = new Socket("127.0.0.1", PORT)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** What the browser does on the page the client opens: a form post to the stand-in. */
    public static int post(String path, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and returns error statuses as codes rather than
        // throwing.
        return connection.getResponseCode();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 50 ms on the caller's thread and fails with AssertionError once 30 s have
        // passed.
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(50);
        }
    }
}
