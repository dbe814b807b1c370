/*
 * Loads a numbered game archive and returns its decompressed bytes, and `loadArchive` picks one of
 * three paths. Archives tracked by `CacheVerifier` go through a generation record store and
 * `CacheManager`. On mobile platforms the code reads only the local block store and queues a
 * background fetch when that fails. All other archives compare the local block against a manifest
 * CRC before falling back to HTTP. The CRC map is built once under `crcLock` and shared by
 * foreground loads and the single prefetch thread, while `inFlightPrefetch` keeps each archive id
 * from being queued twice until its task finishes.
 */
package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.io.cache.BlockStore;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.request.CacheManager;
import com.alrevia.xyren.client.net.request.CacheVerifier;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Fetches a Xyren game-cache archive over HTTP, verifies it against the
 * server's published CRC manifest, decompresses the gzip body, and
 * caches the raw bytes so subsequent runs avoid the network.
 *
 * <ol>
 *   <li>Fetch the CRC manifest once, lazily, to learn each archive's
 *       expected CRC32.</li>
 *   <li>Check the local cache. If present and its CRC matches, use it.</li>
 *   <li>Otherwise GET {@code <baseUrl>10/<id>} and verify the CRC
 *       before persisting and decoding.</li>
 * </ol>
 *
 * <p>Generation-managed archives go through the cache request pool instead,
 * and on mobile platforms missing archives are fetched asynchronously.
 */
public final class ArchiveLoader {

    /**
     * Archive and manifest URLs are formed by plain concatenation onto this base, so archive 7 is
     * requested from baseUrl + "10/7".
     */
    private static final String baseUrl = ServerEndpoints.cacheUrl("/data/game/");
    private static final String manifestUrl = baseUrl + "update-config.php";

    /**
     * Both timeouts are applied in `httpGet`, so a stalled connect or a stalled read fails with an
     * IOException after ten seconds rather than blocking the caller indefinitely.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS    = 10_000;
    /**
     * Sent as the User-Agent header on every `httpGet`, including the manifest request.
     */
    private static final String USER_AGENT = "Xyren-Client/1 (XyrenClient2 XyrenGameArchiveLoader)";

    /** Upper bound on a decoded archive, guarding against inflation bombs. */
    private static final int MAX_DECODED_BYTES = 64 * 1024 * 1024;

    /** Map archive id -> expected CRC32, populated lazily on first load. */
    private static volatile Map<Integer, Long> crcByArchive;
    /**
     * Guards the one-time manifest load; the volatile field lets later readers skip the lock once
     * the map is set.
     */
    private static final Object crcLock = new Object();
    /**
     * Holds ids whose prefetch is queued or running, and a repeat request for such an id returns
     * without logging.
     */
    private static final Set<Integer> inFlightPrefetch = ConcurrentHashMap.newKeySet();
    /**
     * With one daemon thread, prefetches run one at a time in submission order and do not keep the
     * JVM alive at exit.
     */
    private static final ExecutorService prefetchExecutor =
        Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "XYRENArchive-Prefetch");
            thread.setDaemon(true);
            return thread;
        });

    private ArchiveLoader() {
    }

    /**
     * The tracked check comes before the platform check, so a tracked archive on mobile takes the
     * generation path, which handles mobile misses itself. It returns gunzipped bytes and throws
     * when a network body fails its CRC.
     */
    public static byte[] loadArchive(int archiveId) throws IOException {
        long startedAt = System.currentTimeMillis();
        if (CacheVerifier.isTracked("game/10/" + archiveId)) {
            return loadCachedGeneration(archiveId, startedAt);
        }
        if (RenderSettings.isMobilePlatform()) {
            return loadAndroidCache(archiveId, startedAt);
        }

        // Zero means the manifest has no entry or could not be loaded, and in that case both CRC
        // checks below are skipped.
        long expected = expectedCrc(archiveId);
        byte[] raw = readCachedArchive(archiveId);
        boolean cacheHit = false;
        // A cached block with a wrong CRC is discarded and refetched. When the expected CRC is 0,
        // any cached block counts as a hit.
        if (raw != null && expected != 0L && crc32(raw) != expected) {
            raw = null;
        } else if (raw != null) {
            cacheHit = true;
        }

        if (raw == null) {
            raw = fetchNetworkArchive(archiveId);
            if (expected != 0L) {
                long actual = crc32(raw);
                // Throwing here before `persistArchive` keeps a mismatching body out of the block
                // store.
                if (actual != expected) {
                    throw new IOException("archive " + archiveId + " CRC mismatch: expected="
                        + Long.toHexString(expected) + " got=" + Long.toHexString(actual));
                }
            }
            // The compressed body is what gets stored, since the CRC comparison on the next load
            // is computed over that form.
            persistArchive(archiveId, raw);
        }

        // `gunzip` enforces `MAX_DECODED_BYTES`, so an oversized body fails here even after it has
        // been persisted.
        byte[] plain = gunzip(raw);
        System.out.println("[XYRENArchive] archive=" + archiveId
            + " source=" + (cacheHit ? "cache" : "network")
            + " compressed=" + raw.length
            + " uncompressed=" + plain.length
            + " time=" + formatDuration(System.currentTimeMillis() - startedAt));
        return plain;
    }

    /**
     * Looks up a record keyed by the current manifest and identity, then falls back to the plain
     * block for the same id. Either candidate must pass `verifyPath` before use. On a miss, mobile
     * schedules a prefetch and throws, while other platforms fetch synchronously.
     */
    private static byte[] loadCachedGeneration(int archiveId, long startedAt) throws IOException {
        String identity = "game/10/" + archiveId;
        BlockStore store = cacheStore();
        byte[] cached = store == null ? null : store.getRecord(
            CacheVerifier.currentManifest(), identity, null);
        // This fallback lets a block written by `persistArchive` serve a tracked archive when no
        // generation record exists.
        if (cached == null && store != null) cached = store.readBlock(archiveId);
        if (cached != null && CacheVerifier.verifyPath(identity, cached)) {
            byte[] plain = unwrapArchive(cached);
            System.out.println("[XYRENArchive] archive=" + archiveId
                + " source=cache-generation compressed=" + cached.length
                + " uncompressed=" + plain.length
                + " time=" + formatDuration(System.currentTimeMillis() - startedAt));
            return plain;
        }
        if (RenderSettings.isMobilePlatform()) {
            schedulePrefetch(archiveId, "generation-missing-cache", true);
            throw new IOException("archive " + archiveId
                + " is not cached for this generation; async prefetch scheduled");
        }
        // Decoding comes before `persistGeneration`, so a payload that `unwrapArchive` rejects is
        // never stored.
        byte[] fetched = fetchGeneration(archiveId);
        byte[] plain = unwrapArchive(fetched);
        persistGeneration(archiveId, fetched);
        return plain;
    }

    /**
     * Fails when the `CacheManager` singleton is absent, and returns the payload only after
     * `verifyPath` accepts it for this archive's identity.
     */
    private static byte[] fetchGeneration(int archiveId) throws IOException {
        String identity = "game/10/" + archiveId;
        CacheManager manager = CacheManager.getInstance();
        if (manager == null) throw new IOException("cache request pool is unavailable");
        byte[] fetched = manager.fetchCached(identity, true);
        if (!CacheVerifier.verifyPath(identity, fetched)) {
            throw new IOException("archive " + archiveId + " generation identity mismatch");
        }
        return fetched;
    }

    /**
     * Three forms are accepted: an XLC1 record is decoded under the same size cap, a body starting
     * with the gzip magic bytes 0x1F 0x8B is gunzipped, and anything else, such as a one-byte
     * payload, is returned unchanged.
     */
    private static byte[] unwrapArchive(byte[] fetched) throws IOException {
        if (BlockStore.isXlc1Record(fetched)) {
            return BlockStore.decodeXlc1Record(fetched, MAX_DECODED_BYTES);
        }
        return fetched.length >= 2 && fetched[0] == (byte)0x1F && fetched[1] == (byte)0x8B
            ? gunzip(fetched) : fetched;
    }

    /**
     * A failed write is only logged; callers have already decoded the payload and still return it.
     */
    private static void persistGeneration(int archiveId, byte[] fetched) {
        BlockStore store = cacheStore();
        if (store != null && !store.putRecord(CacheVerifier.currentManifest(),
                "game/10/" + archiveId, null, fetched)) {
            System.err.println("[XYRENArchive] unable to persist generation archive " + archiveId);
        }
    }

    /**
     * No CRC check runs here and no network call is made on the caller's thread. A missing or
     * undecodable block throws after queueing a prefetch, so the caller has to load again once the
     * prefetch has persisted the archive.
     */
    private static byte[] loadAndroidCache(int archiveId, long startedAt) throws IOException {
        byte[] raw = readCachedArchive(archiveId);
        if (raw != null) {
            try {
                byte[] plain = gunzip(raw);
                System.out.println("[XYRENArchive] archive=" + archiveId
                    + " source=cache-android compressed=" + raw.length
                    + " uncompressed=" + plain.length
                    + " time=" + formatDuration(System.currentTimeMillis() - startedAt));
                return plain;
            } catch (IOException exception) {
                // Passing false for `allowRefresh` makes the prefetch download unconditionally
                // instead of trusting the corrupt block's CRC.
                schedulePrefetch(archiveId, "corrupt-cache", false);
                throw exception;
            }
        }
        schedulePrefetch(archiveId, "missing-cache", false);
        throw new IOException("archive " + archiveId + " is not cached; async prefetch scheduled");
    }

    /**
     * Passing true for `allowRefresh` makes the prefetch skip the download when the cached block
     * already matches the manifest, and skip it entirely when the manifest has no CRC.
     */
    public static void refreshArchive(int archiveId) {
        schedulePrefetch(archiveId, "manifest-refresh", true);
    }

    private static void schedulePrefetch(final int archiveId, final String reason, final boolean allowRefresh) {
        // Ids are added before submit and removed in `finally`, so at most one task per archive id
        // is outstanding at a time.
        if (!inFlightPrefetch.add(Integer.valueOf(archiveId))) return;
        System.out.println("[XYRENArchive] archive=" + archiveId
            + " source=async-prefetch reason=" + reason);
        prefetchExecutor.submit(() -> {
            long startedAt = System.currentTimeMillis();
            try {
                String identity = "game/10/" + archiveId;
                // This branch mirrors `loadCachedGeneration` but discards the decoded result.
                // `unwrapArchive` is called only so that an undecodable payload throws before
                // `persistGeneration`.
                if (CacheVerifier.isTracked(identity)) {
                    BlockStore store = cacheStore();
                    byte[] cached = store == null ? null : store.getRecord(
                        CacheVerifier.currentManifest(), identity, null);
                    if (cached == null && store != null) cached = store.readBlock(archiveId);
                    if (cached != null && CacheVerifier.verifyPath(identity, cached)) return;
                    byte[] fetched = fetchGeneration(archiveId);
                    unwrapArchive(fetched);
                    persistGeneration(archiveId, fetched);
                    return;
                }
                long expected = expectedCrc(archiveId);
                if (allowRefresh) {
                    // Without an expected CRC there is nothing to compare the cached block
                    // against, so a refresh leaves it untouched.
                    if (expected == 0L) {
                        System.out.println("[XYRENArchive] archive=" + archiveId
                            + " source=async-refresh-skipped reason=manifest-unavailable");
                        return;
                    }
                    byte[] cached = readCachedArchive(archiveId);
                    if (cached != null && crc32(cached) == expected) {
                        System.out.println("[XYRENArchive] archive=" + archiveId
                            + " source=async-refresh-current");
                        return;
                    }
                }
                // Reached on the non-refresh path even when a block exists, for example after a
                // corrupt-cache report, and the download then replaces it.
                byte[] raw = fetchNetworkArchive(archiveId);
                if (expected != 0L) {
                    long actual = crc32(raw);
                    if (actual != expected) {
                        throw new IOException("archive " + archiveId + " CRC mismatch: expected="
                            + Long.toHexString(expected) + " got=" + Long.toHexString(actual));
                    }
                }
                persistArchive(archiveId, raw);
                System.out.println("[XYRENArchive] archive=" + archiveId
                    + " source=async-prefetch-done compressed=" + raw.length
                    + " time=" + formatDuration(System.currentTimeMillis() - startedAt));
            } catch (IOException exception) {
                System.err.println("[XYRENArchive] archive=" + archiveId
                    + " async-prefetch failed after "
                    + formatDuration(System.currentTimeMillis() - startedAt)
                    + ": " + exception.getClass().getSimpleName()
                    + ": " + exception.getMessage());
            } finally {
                // Running in `finally` means the id is also released after an IOException or a
                // runtime exception, so a failed archive can be scheduled again.
                inFlightPrefetch.remove(Integer.valueOf(archiveId));
            }
        });
    }

    /** Lookup the manifest, loading it on first call. */
    private static long expectedCrc(int archiveId) {
        // Double-checked locking: the volatile read avoids synchronizing once the map exists, and
        // the second null check stops two threads from both loading the manifest.
        Map<Integer, Long> map = crcByArchive;
        if (map == null) {
            synchronized (crcLock) {
                if (crcByArchive == null) {
                    try {
                        crcByArchive = loadCrcManifest();
                    } catch (IOException e) {
                        // A failed manifest load is cached as an empty map. The manifest is then
                        // not requested again in this process, and every expected CRC is 0.
                        crcByArchive = new HashMap<Integer, Long>();
                    }
                }
                map = crcByArchive;
            }
        }
        Long v = map.get(Integer.valueOf(archiveId));
        return v == null ? 0L : v.longValue();
    }

    /**
     * Parse the manifest into an archive-id -> CRC32 map. Each entry is a
     * quoted decimal id followed by a quoted hexadecimal CRC; malformed
     * entries are skipped rather than thrown.
     */
    private static Map<Integer, Long> loadCrcManifest() throws IOException {
        // Tokens are consumed strictly in groups of four quotes, as an id string and then a hex
        // CRC string. For example, {"7":"1a2b"} yields id 7 with CRC 0x1a2b, which is 6699. A
        // later duplicate id overwrites an earlier one.
        byte[] raw = httpGet(manifestUrl);
        String text = new String(raw, "UTF-8");
        Map<Integer, Long> map = new HashMap<Integer, Long>();
        int i = 0;
        int n = text.length();
        while (i < n) {
            int idStart = text.indexOf('"', i);
            if (idStart < 0) break;
            int idEnd = text.indexOf('"', idStart + 1);
            if (idEnd < 0) break;
            int crcStart = text.indexOf('"', idEnd + 1);
            if (crcStart < 0) break;
            int crcEnd = text.indexOf('"', crcStart + 1);
            if (crcEnd < 0) break;
            try {
                int id = Integer.parseInt(text.substring(idStart + 1, idEnd));
                long crc = Long.parseLong(text.substring(crcStart + 1, crcEnd), 16);
                map.put(Integer.valueOf(id), Long.valueOf(crc));
            } catch (NumberFormatException ignore) {
                // Skip malformed entries.
            }
            // Scanning resumes after the CRC's closing quote, so a skipped malformed pair still
            // advances the loop.
            i = crcEnd + 1;
        }
        return map;
    }

    private static byte[] fetchNetworkArchive(int archiveId) throws IOException {
        return httpGet(baseUrl + "10/" + archiveId);
    }

    /**
     * `releaseConnection` stays true unless the full body is read and validated. On success the
     * stream is closed without calling disconnect, which lets `HttpURLConnection` keep the
     * underlying connection for reuse. A failed close sets the flag back so the connection is
     * dropped.
     */
    private static byte[] httpGet(String url) throws IOException {
        long startedAt = System.currentTimeMillis();
        URL u = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        boolean releaseConnection = true;
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", USER_AGENT);
        // Request the body without transfer compression.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        conn.setReadTimeout(READ_TIMEOUT_MILLIS);

        InputStream in = null;
        try {
            in = conn.getInputStream();
            // Content-Length may be absent (-1); buffer the whole body.
            int expected = conn.getContentLength();
            // The buffer is pre-sized to the larger of 8 KiB and Content-Length, so a missing
            // length (-1) gives 8 KiB and a length of 100000 gives 100000.
            ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.max(8 * 1024, expected));
            byte[] tmp = new byte[8 * 1024];
            int got;
            while ((got = in.read(tmp)) != -1) {
                if (got == 0) {
                    continue;
                }
                buf.write(tmp, 0, got);
            }
            byte[] response = buf.toByteArray();
            // This catches truncated bodies: with Content-Length 5000 and only 4096 bytes
            // received, the request fails instead of returning partial data.
            if (expected >= 0 && response.length != expected) {
                throw new IOException("short response: expected=" + expected + " actual=" + response.length);
            }
            releaseConnection = false;
            System.out.println("[XYRENArchive] GET " + u.getPath()
                + " bytes=" + response.length
                + " time=" + formatDuration(System.currentTimeMillis() - startedAt));
            return response;
        } catch (IOException exception) {
            System.err.println("[XYRENArchive] GET " + u.getPath() + " failed after "
                + formatDuration(System.currentTimeMillis() - startedAt)
                + ": " + exception.getClass().getSimpleName() + ": " + exception.getMessage());
            // The failure is logged with elapsed time and then rethrown, so callers still see the
            // original exception.
            throw exception;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                    releaseConnection = true;
                }
            }
            if (releaseConnection) {
                conn.disconnect();
            }
        }
    }

    /**
     * `CRC32.getValue` returns the unsigned 32-bit checksum in a long, which matches the
     * non-negative values `Long.parseLong` yields for the manifest's hex strings.
     */
    private static long crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return crc.getValue();
    }

    /**
     * Inflates the whole stream into memory and stops with an IOException once output would pass
     * `MAX_DECODED_BYTES`.
     */
    private static byte[] gunzip(byte[] gz) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(gz);
        GZIPInputStream gin = null;
        try {
            gin = new GZIPInputStream(bin);
            ByteArrayOutputStream out = new ByteArrayOutputStream(8 * 1024);
            byte[] tmp = new byte[8 * 1024];
            int n;
            // Cap the inflation so a tampered or hostile cache can't
            // OOM the heap.
            while ((n = gin.read(tmp)) > 0) {
                // Comparing against the remaining room avoids adding to `out.size()`. For example,
                // with 64 MiB minus 100 bytes already written, a further read of 8192 bytes
                // throws.
                if (n > MAX_DECODED_BYTES - out.size()) {
                    throw new IOException("game archive exceeds decoded limit");
                }
                out.write(tmp, 0, n);
            }
            return out.toByteArray();
        } finally {
            // Closing the gzip stream also closes the wrapped byte-array stream, and a close
            // failure is ignored because the result has already been built or an exception is
            // already propagating.
            if (gin != null) {
                try {
                    gin.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * A null result covers both an unavailable store and an absent block, and every caller treats
     * it as a cache miss.
     */
    private static byte[] readCachedArchive(int archiveId) {
        BlockStore store = cacheStore();
        return store == null ? null : store.readBlock(archiveId);
    }

    private static void persistArchive(int archiveId, byte[] data) {
        BlockStore store = cacheStore();
        if (store != null && !store.writeBlock(data.length, data, archiveId)) {
            System.err.println("[XYRENArchive] unable to persist archive " + archiveId
                    + " in physical store " + GAME_CACHE_SLOT);
        }
    }

    /**
     * Returns null when `Client.instance` or its caches array is missing, or when the array is too
     * short. With 10 stores, for example, index 10 is out of range and the method returns null.
     */
    private static com.alrevia.xyren.client.io.cache.BlockStore cacheStore() {
        Client settings = Client.instance;
        return settings != null && settings.caches != null
            && settings.caches.length > GAME_CACHE_SLOT ? settings.caches[GAME_CACHE_SLOT] : null;
    }

    /**
     * Only the block-store index depends on this constant; the "10/" in URLs and in "game/10/"
     * identities are separate literals.
     */
    private static final int GAME_CACHE_SLOT = 10;

    /**
     * Values under one second print as milliseconds and longer ones in seconds with one decimal,
     * so 999 becomes "999ms" and 1500 becomes "1.5s".
     */
    private static String formatDuration(long millis) {
        if (millis >= 1000L) {
            return String.format("%.1fs", Double.valueOf(millis / 1000.0D));
        }
        return millis + "ms";
    }

}
