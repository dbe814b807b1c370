/*
 * Exercises the launcher's start-up checks: a second process refused while this JVM holds the
 * cache lock, an installation id file of the wrong size rewritten, and the protected-release check
 * naming the first piece it lacks.
 */
package com.alrevia.xyren.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class LauncherTest {

    @Test
    void secondStartExitsWith23WhileTheCacheIsLocked() throws Exception {
        Path home = Files.createTempDirectory("xyren-home");
        ClientDirectories.setDataParent(home.toString());
        // This JVM keeps the lock for the rest of the run; the child's -Duser.home points it at
        // the same temporary directory given as data parent here.
        CacheLock.acquireCacheLock();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process second = new ProcessBuilder(java, "-Duser.home=" + home, "-cp",
                System.getProperty("java.class.path"), XyrenLibgdxLauncher.class.getName())
                .redirectErrorStream(true).start();
        // The child has up to 60 seconds to exit; merging stderr into stdout lets the message
        // check see either stream.
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        String output = new String(second.getInputStream().readAllBytes());
        assertEquals(CacheLock.CACHE_LOCKED_EXIT_CODE, second.exitValue(), output);
        assertTrue(output.contains("already owns the cache"), output);
    }

    /** An installation id file cut short, as by an interrupted write, is replaced with a new id. */
    @Test
    void aTruncatedInstallationIdIsReplaced() throws Exception {
        Path home = Files.createTempDirectory("xyren-home");
        ClientDirectories.setDataParent(home.toString());
        File id = ClientDirectories.getInstallationIdFile();
        // Five bytes stand for a cut-short write; readMachineId rewrites the file as 16 bytes, the
        // size of a UUID, and the second read returns the same id, so the new one was stored.
        Files.write(id.toPath(), new byte[] {1, 2, 3, 4, 5});
        UUID first = SignLink.readMachineId();
        assertEquals(16, id.length());
        assertEquals(first, SignLink.readMachineId());
    }

    @Test
    void releaseCheckFailsWithTheFirstMissingPiece() {
        IllegalStateException failure = assertThrows(IllegalStateException.class,
                () -> XyrenLibgdxLauncher.main(new String[] {"--verify-protected-release", "1.0"}));
        assertEquals("protected release lacks /version.txt", failure.getMessage());
    }
}
