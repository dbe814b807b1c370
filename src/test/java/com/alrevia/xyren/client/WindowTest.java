package com.alrevia.xyren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;

/** Runs the client's window (WindowProbe) in its own JVM, under Xvfb when there is no display. */
public class WindowTest {

    static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

    static String run(String mode, String... properties) throws Exception {
        return run(WindowProbe.class, mode, properties);
    }

    public static String run(Class<?> probe, String mode, String... properties) throws Exception {
        List<String> command = new ArrayList<>();
        // Without DISPLAY the command is prefixed with xvfb-run -a, which picks a free display
        // number for the child.
        if (System.getenv("DISPLAY") == null) command.addAll(List.of("xvfb-run", "-a"));
        command.addAll(List.of(JAVA, "-Duser.home=" + Files.createTempDirectory("xyren-home")));
        // Extra properties go before -cp so the child JVM reads them as options, not as arguments
        // to the probe.
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), probe.getName(), mode));
        File log = File.createTempFile("xyren-window", ".log");
        // Output goes to a log file rather than a pipe, so a talkative child cannot stall on a
        // full pipe buffer while this side only waits.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        boolean ended = process.waitFor(120, TimeUnit.SECONDS);
        // A child still running after the timeout is killed; its log is then read so the failed
        // assertion shows what it printed.
        if (!ended) process.destroyForcibly();
        String text = Files.readString(log.toPath());
        assertTrue(ended, text);
        assertEquals(0, process.exitValue(), text);
        return text;
    }

    /** Runs the probe's mode against the cache stand-in, which it starts on loopback for the run. */
    public static String runWithCache(Class<?> probe, String mode) throws Exception {
        Path data = Files.createTempDirectory("xyren-cache-data");
        assertEquals(0, new ProcessBuilder(JAVA, "stubs/cache-server/GenerateData.java", data.toString())
                .inheritIO().start().waitFor());
        int httpPort;
        try (ServerSocket free = new ServerSocket(0)) {
            httpPort = free.getLocalPort();
        }
        Process cache = new ProcessBuilder(JAVA, "stubs/cache-server/CacheServer.java", data.toString(),
                "43592", String.valueOf(httpPort)).redirectErrorStream(true).start();
        try {
            cache.getInputStream().read(); // its first line: serving
            return run(probe, mode, "-Dxyren.localhost=true", "-Dxyren.cacheUrl=http://localhost:" + httpPort);
        } finally {
            cache.destroy();
        }
    }

    @Test
    void loadingScreenThenLoginScreen() throws Exception {
        String output = runWithCache(WindowProbe.class, "login");
        assertTrue(output.contains("GL LOADING SCREEN active"), output);
        assertTrue(output.contains("PROBE login screen"), output);
    }

    /** The login screen's Backdrop menu: the Grand Exchange and the Animated scene (its camera flying) draw the world behind it. */
    @Test
    void loginBackdropsDrawTheWorld() throws Exception {
        String output = runWithCache(WindowProbe.class, "backdrop");
        // 395 is 3161 >> 3, the region WindowProbe waits for after choosing the Grand Exchange.
        assertTrue(output.contains("PROBE exchange 395 435"), output);
        assertTrue(Pattern.compile("PROBE animated (401|375|385) moved=true terrain=true").matcher(output).find(), output);
    }

    /** The login screen plays the title song from the cache's music files; Music off stops it, Music on plays it again. */
    @Test
    void loginScreenPlaysTheTitleSongWhileMusicIsOn() throws Exception {
        String output = runWithCache(WindowProbe.class, "music");
        assertTrue(output.contains("[Client] title song: music file 0"), output);
        assertTrue(output.contains("PROBE music [play OggS, stop, play OggS]"), output);
    }

    @Test
    void windowBelowTheMinimumGrowsBackAndClosesCleanly() throws Exception {
        String output = run("resize");
        Matcher size = Pattern.compile("PROBE size (\\d+) (\\d+)").matcher(output);
        assertTrue(size.find(), output);
        // The probe asks for 400 by 300; the window must come back to at least 765 by 503.
        assertTrue(Integer.parseInt(size.group(1)) >= 765 && Integer.parseInt(size.group(2)) >= 503, output);
    }
}
