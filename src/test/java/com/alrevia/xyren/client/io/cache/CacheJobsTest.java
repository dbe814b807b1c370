package com.alrevia.xyren.client.io.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.DropManagerHostImpl;
import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.texture.TextureBase;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's cache jobs against the cache server stand-in (stubs/cache-server) on loopback. */
class CacheJobsTest {
    @TempDir
    static Path dir;
    static Path served;
    static Process server;

    static void run(String... command) throws Exception {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Prefixes this JVM's own java launcher, so each .java stub runs as a single source file;
        // a non-zero exit fails the test.
        String[] full = Stream.concat(Stream.of(java), Stream.of(command)).toArray(String[]::new);
        assertTrue(new ProcessBuilder(full).inheritIO().start().waitFor() == 0);
    }

    /** Generates the served data and starts the stand-in: socket 43592 (the client's), HTTP 43594. */
    @BeforeAll
    static void startServer() throws Exception {
        served = dir.resolve("served");
        run("stubs/cache-server/GenerateData.java", served.toString());
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        server = new ProcessBuilder(java, "stubs/cache-server/CacheServer.java", served.toString(), "43592", "43594")
                .inheritIO().start();
        for (int attempt = 0; ; attempt++) {
            try (Socket probe = new Socket("localhost", 43594)) {
                break;
            } catch (java.io.IOException notYet) {
                assertTrue(attempt < 100, "cache stand-in did not start");
                Thread.sleep(100);
            }
        }
        Client.useLocalHost = true;
        ServerEndpoints.cacheBaseUrl = "http://localhost:43594";
    }

    @AfterAll
    static void stopServer() throws InterruptedException {
        server.destroy();
        server.waitFor();
    }

    static Client startClient(String name) throws Exception {
        // Each name gets its own data directory, so tests share no stores; the first test reuses
        // "start" so its second client finds the store the first one filled.
        ClientDirectories.setDataParent(dir.resolve(name).toString());
        Client client = new Client();
        client.startCache();
        return client;
    }

    /** The first start downloads the archive into store 10; the next, with the server's copy gone, loads it from there. */
    @Test
    void archivesAreDownloadedIntoTheStoresAndLoadedFromThemNextStart() throws Exception {
        Client client = startClient("start");
        byte[] config = client.loadArchive(2, "config").getByName("obj.idx");
        assertArrayEquals(Files.readAllBytes(served.resolve("game/10/2")), client.caches[10].readBlock(2));
        client.closeCache();

        Path archive = served.resolve("game/10/2");
        Path aside = served.resolve("archive-2");
        // With the served copy moved aside a download cannot succeed, so matching bytes must come
        // from the local store; the finally puts the file back for the other tests.
        Files.move(archive, aside);
        try {
            Client again = startClient("start");
            assertArrayEquals(config, again.loadArchive(2, "config").getByName("obj.idx"));
            again.closeCache();
        } finally {
            Files.move(aside, archive);
        }
    }

    /** Textures stored raw, gzipped and as XLC1 records come back decoded to the texture loader. */
    @Test
    void onDemandFilesAreFetchedDecodedAndDelivered() throws Exception {
        Client client = startClient("ondemand");
        TextureBase.init(4, client.onDemand);
        for (int id = 1; id <= 3; id++) {
            client.onDemand.requestNormal(4, id);
        }
        long deadline = System.currentTimeMillis() + 20_000;
        // The loop calls processOnDemand itself to hand completed files to the loader, and gives
        // up after 20 seconds.
        while (!(TextureBase.isLoaded(1) && TextureBase.isLoaded(2) && TextureBase.isLoaded(3))) {
            assertTrue(System.currentTimeMillis() < deadline, "textures were not delivered");
            client.processOnDemand();
            Thread.sleep(20);
        }
        // The fetched file is also written to store 14, byte for byte as served.
        assertArrayEquals(Files.readAllBytes(served.resolve("cache/5/1")), client.caches[14].readBlock(1));
        assertEquals(0xFF808080, TextureBase.getTexture(3).getFrame(0), "an opaque grey texel");
        client.closeCache();
    }

    /** A file the server does not have completes without data (socket sentinel, then HTTP 404). */
    @Test
    void aMissingFileCompletesWithoutData() throws Exception {
        Client client = startClient("missing");
        client.onDemand.requestNormal(4, 9);
        long deadline = System.currentTimeMillis() + 20_000;
        CacheRequest done;
        // Here takeCompleted is polled directly rather than through processOnDemand, so the
        // finished request itself can be inspected.
        while ((done = client.onDemand.takeCompleted()) == null) {
            assertTrue(System.currentTimeMillis() < deadline, "the request did not complete");
            Thread.sleep(20);
        }
        assertTrue(done.done && done.file == 9 && done.buffer == null);
        client.closeCache();
    }

    /** The Drop Manager's apply writes each store's files to ./data/<cache>/, named as served. */
    @Test
    void dropManagerApplyExportsTheStores() throws Exception {
        Client client = startClient("export");
        client.loadArchive(2, "config");
        // The export lands in ./data under the working directory, so the finally removes it
        // deepest path first, since a directory can only be deleted once empty.
        Path data = Path.of("data");
        try {
            new DropManagerHostImpl().applyModel(client);
            // Store 10's archive 2 appears in the export as data/0/2.
            assertArrayEquals(Files.readAllBytes(served.resolve("game/10/2")), Files.readAllBytes(data.resolve("0/2")));
        } finally {
            client.closeCache();
            try (Stream<Path> files = Files.walk(data)) {
                files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
            }
        }
    }
}
