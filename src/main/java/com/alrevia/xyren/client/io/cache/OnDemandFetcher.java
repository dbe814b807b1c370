/*
 * Loads cache files on demand and prepares nearby map regions in the background. Callers enqueue
 * requests keyed by archive and file. A single worker thread, started by start, moves them from
 * pendingQueue to localCheckQueue and reads the local store or hands them to the CacheManager;
 * delivered bytes pass through queueDecode into decodeQueue, where decodeBytes inflates gzip or
 * LZ4 data before completedQueue returns them through takeCompleted. Each worker cycle also
 * advances two map prefetchers: one walks object placement files around the focus point set by
 * requestForeground or requestBackground, the other builds MapRegion grids for the window set by
 * requestWindow and publishes them as residentRegions. requestsByKey guards request bookkeeping
 * with its own lock, window state uses this object's monitor, decodes share gzipBuffer under
 * decodeLock, and wakeLock lets callers wake the sleeping worker; start must run first, since it
 * loads the checksum tables and map index.
 */
package com.alrevia.xyren.client.io.cache;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.music.OggMusicPlayer;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.net.request.HttpRequest;
import com.alrevia.xyren.client.net.request.CacheManager;
import com.alrevia.xyren.client.net.request.CacheVerifier;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.scene.CollisionMap;
import com.alrevia.xyren.client.util.region.MapRegion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Manages on-demand loading of {@link BlockStore} files.
 */
public class OnDemandFetcher implements Runnable {
    /**
     * Serializes every decodeBytes call, because all decodes inflate into the single shared
     * gzipBuffer, which may also be replaced when it grows.
     */
    private final Object decodeLock = new Object();
    /**
     * Number of rows in the map index, set by applyArchive.
     */
    public int mapCount;
    /**
     * Worker-only queue of requests awaiting a local store check or a network reply; entries cycle
     * back to its tail until they are done.
     */
    private Queue<CacheRequest> localCheckQueue;
    /**
     * Thread-safe inbox filled by enqueueRequest from any thread; the worker moves at most 64 per
     * cycle into localCheckQueue.
     */
    private Queue<CacheRequest> pendingQueue;
    /**
     * Hard limit on the number of bytes produced when decoding
     * any single archive, so a malformed payload cannot exhaust
     * client memory.
     */
    private static final int MAX_DECODED_BYTES = 16 * 1024 * 1024;

    /**
     * Copies of delivered requests waiting for decodeBytes; filled by queueDecode from any thread
     * and drained by the worker in decodePending.
     */
    private final Queue<CacheRequest> decodeQueue = new java.util.concurrent.LinkedBlockingQueue<>();
    /**
     * Decoded entries waiting to be picked up through takeCompleted.
     */
    private Queue<CacheRequest> completedQueue;
    /**
     * Live request per packKey(archive, file), and also the lock for all request bookkeeping; an
     * entry stays here until takeCompleted retires the matching sequence.
     */
    private Map<Long, CacheRequest> requestsByKey;
    /**
     * Rings of the last 40 outcome lines and the last 80 event lines, both guarded by this
     * object's monitor.
     */
    private final java.util.ArrayDeque<String> recentFailures = new java.util.ArrayDeque<>(40);
    private final java.util.ArrayDeque<String> recentEvents = new java.util.ArrayDeque<>(80);
    /**
     * Monitor the worker sleeps on between cycles; it also guards workerThread and the shutdown
     * handshake.
     */
    private final Object wakeLock = new Object();
    /**
     * Counter that gives each new request its sequence, so a request can be told apart from a
     * later one for the same key.
     */
    private int requestSequence;
    /**
     * Entries counted by drainRequests and walked by the worker's stall accounting.
     */
    private HandleQueue activeQueue;
    public String statusText;
    private int idleTicks;

    public int[] mapOffsets;
    /**
     * Scratch space for the four-byte message that workerLoop writes on the socket.
     */
    private byte[] pingBuffer;
    public int loopCounter;
    private Client client;
    /**
     * One value per midi_index byte; isMidiFlagged tests for 1.
     */
    private int[] midiFlags;
    public int spareCount;
    private int[] mapLevels;
    /**
     * running ends the worker loop; shutdown additionally makes run return at once and makes
     * queueDecode ignore deliveries.
     */
    private volatile boolean running;
    private volatile boolean shutdown;
    /**
     * Set by run while the worker is alive, read by shutdown and joinWorker under wakeLock.
     */
    private Thread workerThread;
    private OutputStream outputStream;
    private boolean busy;
    /**
     * Shared inflate buffer, starting at 999999 bytes and grown by decodeBytes up to
     * MAX_DECODED_BYTES; only touched under decodeLock.
     */
    private byte[] gzipBuffer;
    private byte[] scratchBuffer;
    private InputStream inputStream;
    private Socket socket;
    /**
     * CRC tables 0 to 3 for the model, anim, midi and map files, in the order start reads them.
     */
    private int[][] archiveChecksums;
    private int demandCount;
    private int prefetchCount;
    private HandleQueue backlogQueue;
    /**
     * Map index columns: mapRegionIds holds the region id per row, and mapLevels and mapOffsets
     * hold its archive for lookup planes 0 and 1.
     */
    private int[] mapRegionIds;
    /**
     * Maps a region id to its row index plus one, so 0 means the region is absent; replaced whole
     * by applyArchive.
     */
    private volatile char[] regionLookup;
    private byte[] modelIndex;
    /**
     * Consecutive cycles with queued work; past 750 the socket is closed.
     */
    private int stallCounter;
    private static final int[] EMPTY_INTS = {};
    /**
     * Files near the focus point, each encoded as (plane << 24) | archive; replaced as a whole
     * array so the worker can detect changes by reference.
     */
    private volatile int[] visibleRegions = EMPTY_INTS;
    /**
     * Bumped by invalidateVisible, so the recipe scan drops its progress even if an identical
     * array comes back.
     */
    private volatile int generation;
    /**
     * Recipe scan state owned by the worker: the last array and generation seen, a round-robin
     * cursor, a 100 ms throttle, per-entry done flags and placement iterators aligned with
     * lastRegions, and a 10-second cutoff after each change.
     */
    private int lastGeneration;
    private int[] lastRegions;
    private int scanCursor;
    private long nextScanNanos;
    private boolean[] prefetchedFlags = {};
    private CollisionMap.PlacementIterator[] recipes;
    private long prefetchDeadline;

    /**
     * Last focus tile; -1 means none, which disables lookahead and forces the next update to
     * rebuild.
     */
    private int lastRegionX = -1;
    private int lastRegionY = -1;

    /**
     * Immutable prefetch plan: the 8-tile-aligned centre, the clamped radius, the 104-tile base
     * area around (baseX, baseY), a version stamp kept in plane, and the request context
     * generation. The constructor ranks candidate regions once, so later membership checks only
     * scan regionKeys.
     */
    private static final class PrefetchWindow {
        final int windowX;
        final int windowY;
        final int radius;
        final int baseX;
        final int baseY;
        final int plane;
        final int[] regionKeys;
        final String contextKey;

        PrefetchWindow(int windowX, int windowY, int radius, int baseX, int baseY, int plane, String contextKey) {
            this.windowX = windowX;
            this.windowY = windowY;
            this.radius = radius;
            this.baseX = baseX;
            this.baseY = baseY;
            this.plane = plane;
            this.contextKey = contextKey;
            // Region bounds covered by the square window, clamped to tiles 0..16383; >> 6 turns
            // tiles into 64-tile region numbers, so both stay within 0..255.
            int minRegionX = Math.max(0, windowX - radius) >> 6;
            int minRegionY = Math.max(0, windowY - radius) >> 6;
            int maxRegionX = Math.min(16383, windowX + radius) >> 6;
            int maxRegionY = Math.min(16383, windowY + radius) >> 6;
            long[] ranked = new long[(maxRegionX - minRegionX + 1) * (maxRegionY - minRegionY + 1)];
            int count = 0;
            for (int rx = minRegionX; rx <= maxRegionX; ++rx) {
                for (int ry = minRegionY; ry <= maxRegionY; ++ry) {
                    int westGlobal = rx << 6;
                    int southGlobal = ry << 6;
                    int eastGlobal = westGlobal + 63;
                    int northGlobal = southGlobal + 63;
                    // Skips regions whose overlap with the window lies wholly inside the 104 by
                    // 104 base area, since that part is already covered; a region that straddles
                    // the edge is kept.
                    if (Math.max(westGlobal, windowX - radius) >= baseX
                            && Math.min(eastGlobal, windowX + radius) < baseX + 104
                            && Math.max(southGlobal, windowY - radius) >= baseY
                            && Math.min(northGlobal, windowY + radius) < baseY + 104) {
                        continue;
                    }
                    // Distance from the window centre to the region's nearest edge on each axis, 0
                    // where the centre lies inside the region's span.
                    int dx = Math.max(0, Math.max(westGlobal - windowX, windowX - eastGlobal));
                    int dy = Math.max(0, Math.max(southGlobal - windowY, windowY - northGlobal));
                    // Packs dx² + dy² above 16 bits and the region key rx << 8 | ry below, so a
                    // plain sort orders by distance, then by key. Example: centre (3204, 3204) and
                    // region 51, 50 give dx 60 and dy 0, so 3600 << 16 | 13106.
                    ranked[count++] = ((long) dx * dx + (long) dy * dy << 16) | rx << 8 | ry;
                }
            }
            java.util.Arrays.sort(ranked, 0, count);
            // Keeps only the cacheTier nearest regions; with a 2 GiB heap that is 8.
            int limit = Math.min(count, cacheTier);
            regionKeys = new int[limit];
            for (int i = 0; i < regionKeys.length; ++i) {
                // The low 16 bits give back the region key.
                regionKeys[i] = (int) ranked[i] & 0xffff;
            }
        }

        /**
         * Linear scan; the list holds at most 25 keys.
         */
        boolean containsRegion(int key) {
            for (int regionKey : regionKeys) {
                if (regionKey == key) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * One region in preparation: its key, the window version it was started for, a 5-second
     * deadline, and either the running background future or the MapRegion it produced.
     */
    private static final class PendingRegion {
        final int regionKey;
        final int regionPlane;
        final long deadline;
        Future<MapRegion> future;
        MapRegion region;

        PendingRegion(int regionKey, int regionPlane, long now) {
            this.regionKey = regionKey;
            this.regionPlane = regionPlane;
            deadline = now + 5_000L;
        }
    }

    /**
     * Replaces the map checksum table and the index columns together; MapMetadata validates
     * everything before any field here is written, so a rejected archive leaves the old state in
     * place.
     */
    private void applyArchive(StreamLoader archive) {
        var metadata = new MapMetadata(archive);
        archiveChecksums[3] = metadata.regionChecksums;
        mapCount = metadata.regionIds.length;
        mapRegionIds = metadata.regionIds;
        mapLevels = metadata.regionLevels;
        mapOffsets = metadata.regionOffsets;
        regionLookup = metadata.regionLookup;
    }

    /**
     * Parses map_crc as four-byte checksums, and map_index as an unsigned-short count followed by
     * count rows of three unsigned shorts: region id, plane 0 archive and plane 1 archive.
     */
    private static final class MapMetadata {
        private final int[] regionChecksums;
        private final int[] regionIds;
        private final int[] regionLevels;
        private final int[] regionOffsets;
        private final char[] regionLookup = new char[65536];

        private MapMetadata(StreamLoader archive) {
            byte[] checksums = archive.getByName("map_crc");
            byte[] index = archive.getByName("map_index");
            // Rejects a missing entry, a checksum table that is not made of whole four-byte words,
            // or an index too short to hold its count.
            if (checksums == null || checksums.length % 4 != 0 || index == null || index.length < 2) {
                throw new IllegalArgumentException("invalid native map metadata");
            }
            ByteReader checksumReader = new ByteReader(checksums);
            ByteReader indexReader = new ByteReader(index);
            int count = indexReader.readUnsignedShort();
            // Each row takes six bytes after the two-byte count; for example, a count of 3 needs
            // exactly 20 bytes.
            if (index.length != count * 6 + 2) {
                throw new IllegalArgumentException("invalid native map index length");
            }
            int[] parsedChecksums = new int[checksums.length / 4];
            int[] parsedIds = new int[count];
            int[] parsedLevels = new int[count];
            int[] parsedOffsets = new int[count];
            for (int i = 0; i < parsedChecksums.length; ++i) {
                parsedChecksums[i] = checksumReader.readInt();
            }
            for (int i = 0; i < count; ++i) {
                parsedIds[i] = indexReader.readUnsignedShort();
                parsedLevels[i] = indexReader.readUnsignedShort();
                parsedOffsets[i] = indexReader.readUnsignedShort();
                // Stores the row index plus one so 0 keeps meaning absent; a repeated region id
                // keeps its first row.
                if (regionLookup[parsedIds[i]] == 0) {
                    regionLookup[parsedIds[i]] = (char) (i + 1);
                }
            }
            regionChecksums = parsedChecksums;
            regionIds = parsedIds;
            regionLevels = parsedLevels;
            regionOffsets = parsedOffsets;
        }
    }

    /**
     * Snaps (x, y) to the centre of its 8-tile cell, so 3205 becomes 3204, and clamps the radius
     * to half the draw distance plus 4. Nothing changes when prefetching is disabled, latched off
     * or cooling down, the metadata is not loaded, the point lies off the 0..16383 map, or the
     * window would be identical; otherwise a new PrefetchWindow is ranked under this monitor and
     * the worker is woken.
     */
    public synchronized void requestWindow(int x, int y, int radius, int centerX, int centerY) {
        if (cacheTier == 0 || outOfMemory || System.currentTimeMillis() < cooldownUntil || mapRegionIds == null || x < 0 || y < 0 || x > 16_383 || y > 16_383) {
            return;
        }
        int tileX = (x & ~7) + 4;
        int tileY = (y & ~7) + 4;
        int clamped = Math.min(Client.getViewDistance() / 2, Math.max(0, radius)) + 4;
        String contextKey = CacheVerifier.currentManifest();
        PrefetchWindow current = currentWindow;
        // A window from an older request context is dropped first, so a stale plan is never
        // reused.
        if (current != null && !Objects.equals(current.contextKey, contextKey)) {
            clearWindow();
            current = null;
        }
        // Open a prefetch session only with genuine memory headroom: an open window only stands down once headroom falls below the much lower low-water mark.
        if (current == null && freeMemory() < memoryHighWater()) {
            return;
        }
        if (current != null && current.windowX == tileX && current.windowY == tileY
                && current.radius == clamped && current.baseX == centerX && current.baseY == centerY) {
            return;
        }
        // The current windowVersion is stamped into the window's plane field; clearWindow bumps it
        // so work started for an earlier window no longer validates.
        currentWindow = new PrefetchWindow(tileX, tileY, clamped, centerX, centerY, windowVersion, contextKey);
        notifyWorker();
    }

    /**
     * Drops the window, bumps the version so in-flight preparation fails isWindowValid, and
     * publishes an empty resident set; the worker's next updatePrefetch then disposes pending work
     * and empties decodedCache.
     */
    public synchronized void clearWindow() {
        if (currentWindow == null) {
            return;
        }
        windowVersion++;
        currentWindow = null;
        residentRegions = EMPTY_REGIONS;
        notifyWorker();
    }

    // Treat as immutable; the array is replaced, never modified.
    public ObjectGrid[] getResidentRegions() {
        return residentRegions;
    }

    /**
     * Number of highest-priority overflow regions eligible for preparation,
     * scaled by heap size; zero below 1 GiB.
     */
    static int computeCacheTier(long heap) {
        // Example: a 2 GiB heap gives 2147483648 / 268435456 = 8, and any heap from 6.25 GiB up
        // reaches the cap of 25.
        return heap < 1073741824L ? 0 : (int) Math.min(25L, heap / 268435456L);
    }

    // Heap headroom left before reaching the maximum heap size.
    private static long freeMemory() {
        // Used heap is total minus free; subtracting it from maxMemory also counts heap the JVM
        // has not reserved yet.
        Runtime runtime = Runtime.getRuntime();
        return maxMemory - (runtime.totalMemory() - runtime.freeMemory());
    }

    /**
     * Headroom needed to open a window or start a preparation step: 384 MiB, or a quarter of the
     * heap if that is smaller, so a 1 GiB heap gives 256 MiB.
     */
    private static long memoryHighWater() {
        return Math.min(384L * MEGABYTE, maxMemory / 4);
    }

    /**
     * Headroom below which an open window is dropped: 192 MiB or an eighth of the heap, so a 1 GiB
     * heap gives 128 MiB; the gap to the high mark keeps a window from opening and closing on
     * every cycle.
     */
    private static long memoryLowWater() {
        return Math.min(192L * MEGABYTE, maxMemory / 8);
    }

    /**
     * Republishes residentMap's values as the array that readers see, but only for the window that
     * is still current. The loop compares the values to the published array in order and returns
     * as soon as all match, so an unchanged set keeps the same array instance.
     */
    private synchronized void refreshResident(PrefetchWindow window) {
        if (currentWindow != window) {
            return;
        }
        if (residentMap.size() == residentRegions.length) {
            int index = 0;
            for (ObjectGrid terrain : residentMap.values()) {
                if (terrain != residentRegions[index++]) {
                    break;
                }
                if (index == residentRegions.length) {
                    return;
                }
            }
        }
        // A fresh array each time, never changed after it is published.
        residentRegions = residentMap.isEmpty() ? EMPTY_REGIONS : residentMap.values().toArray(new ObjectGrid[0]);
    }

    /**
     * Worker-side step of the region prefetcher, run once per cycle. It trims resident grids to
     * the current window and collects a finished preparation, then either gives the pending region
     * another tryFinish step or starts the nearest missing region in regionKeys order. Only one
     * region is in preparation at a time; each step runs on SignLink.workerPool and
     * its result is picked up on a later cycle.
     */
    private void updatePrefetch() {
        if (cacheTier == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        // Logging out ends prefetching.
        if (!Client.loggedIn && currentWindow != null) {
            clearWindow();
        }
        // Under memory pressure, back off for a while and drop the window.
        if (currentWindow != null && freeMemory() < memoryLowWater()) {
            cooldownUntil = now + 5_000L;
            clearWindow();
        }
        PrefetchWindow window = currentWindow;
        // When the window changes, a different version stamp, or a window appearing or
        // disappearing, wipes resident grids and retry timers; the same version keeps the entries
        // still inside the new window.
        if (window != previousWindow) {
            PrefetchWindow previous = previousWindow;
            previousWindow = window;
            if (window == null || previous == null || previous.plane != window.plane) {
                residentMap.clear();
                retryAfter.clear();
            } else {
                residentMap.keySet().removeIf(key -> !window.containsRegion(key));
                retryAfter.keySet().removeIf(key -> !window.containsRegion(key));
            }
            refreshResident(window);
        }
        // Drops grids that no longer report themselves valid, then republishes.
        if (!residentMap.isEmpty() && residentMap.values().removeIf(terrain -> !terrain.isValid())) {
            refreshResident(window);
        }
        PendingRegion pending = pendingPrep;
        // Collects a finished step; get does not block here because isDone is already true.
        if (pending != null && pending.future != null && pending.future.isDone()) {
            try {
                pending.region = pending.future.get();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (ExecutionException failure) {
                // An out-of-memory in a background step latches outOfMemory, so requestWindow
                // refuses every later window, and releases every cache held here.
                if (failure.getCause() instanceof OutOfMemoryError) {
                    outOfMemory = true;
                    clearWindow();
                    residentMap.clear();
                    retryAfter.clear();
                    decodedCache.clear();
                    decodedCacheBytes = 0;
                    pendingPrep = null;
                    return;
                }
                System.err.println("[MapPage] preparation failed for " + pending.regionKey + ": " + failure.getCause());
                if (pending.region != null) {
                    pending.region.dispose();
                }
                pending.region = null;
            }
            // Clearing the future marks pending as idle; a region that is not yet prepared and
            // still before its deadline falls through every branch below and gets another
            // tryFinish step.
            pending.future = null;
            // Results for regions no longer in the window are discarded.
            if (window == null || window.plane != pending.regionPlane
                    || !window.containsRegion(pending.regionKey)) {
                if (pending.region != null) {
                    pending.region.dispose();
                }
                pending = null;
                pendingPrep = null;
            } else if (pending.region != null && pending.region.isComplete()) {
                // The grid is taken out before dispose is called on the region; an invalid grid is
                // not stored.
                ObjectGrid estate = pending.region.getScene();
                if (estate.isValid()) {
                    residentMap.put(pending.regionKey, estate);
                    refreshResident(window);
                    if (Boolean.getBoolean("xyren.deepFrameTrace")) {
                        System.out.println("[MapPage] ready region=" + (pending.regionKey >> 8) + ","
                                + (pending.regionKey & 0xff) + " resident=" + residentMap.size());
                    }
                }
                pending.region.dispose();
                pending = null;
                pendingPrep = null;
            } else if (pending.region == null || now >= pending.deadline) {
                // Backs this key off for 2.5 seconds before it is tried again.
                retryAfter.put(pending.regionKey, now + 2_500L);
                if (pending.region != null) {
                    pending.region.dispose();
                }
                pending = null;
                pendingPrep = null;
            }
        }
        // A step is still running, so wait for it.
        if (pending != null && pending.future != null) {
            return;
        }
        if (pending != null && (window == null || window.plane != pending.regionPlane
                || !window.containsRegion(pending.regionKey))) {
            if (pending.region != null) {
                pending.region.dispose();
            }
            pending = null;
            pendingPrep = null;
        }
        // With no window, the decoded map files are released too.
        if (window == null && decodedCacheBytes != 0) {
            decodedCache.clear();
            decodedCacheBytes = 0;
        }
        // New work starts only when logged in, with no map load or scene transition under way, 80
        // ms after the last start, with headroom above the high mark, and with the executor and
        // scheduler available.
        if (window == null || !Client.loggedIn || Client.loadingMap || Client.sceneTransition != null || now < nextPrefetchTime
                || freeMemory() < memoryHighWater() || SignLink.workerPool == null
                || SignLink.workerPool.isShutdown()) {
            return;
        }
        CacheManager requests = CacheManager.getInstance();
        if (requests == null || !requests.hasCapacity()) {
            return;
        }
        nextPrefetchTime = now + 80L;
        // Continues the pending region with one more tryFinish on the executor, skipped if the
        // window changed or memory fell in the meantime; the region is returned either way so the
        // next cycle can examine it again.
        if (pending != null) {
            if (now >= pending.deadline) {
                retryAfter.put(pending.regionKey, now + 2_500L);
                pending.region.dispose();
                pendingPrep = null;
                return;
            }
            MapRegion region = pending.region;
            int key = pending.regionKey;
            int plane = pending.regionPlane;
            pending.future = SignLink.workerPool.submit(() -> {
                if (isWindowValid(key, plane) && freeMemory() >= memoryHighWater()) {
                    region.tryFinish();
                }
                return region;
            });
            return;
        }
        // Picks the nearest region that is neither resident nor backing off; a region with no
        // plane 0 archive gets Long.MAX_VALUE, so it is skipped until its retry entry is cleared.
        for (int key : window.regionKeys) {
            if (!residentMap.containsKey(key) && retryAfter.getOrDefault(key, 0L) <= now) {
                if (lookupRegion(0, key & 255, key >> 8) < 0) {
                    retryAfter.put(key, Long.MAX_VALUE);
                    continue;
                }
                pending = new PendingRegion(key, window.plane, now);
                pending.future = SignLink.workerPool.submit(() -> create(key, window, requests));
                pendingPrep = pending;
                return;
            }
        }
    }

    /**
     * Background step that gathers map files for one region and builds a MapRegion. It loads plane
     * 0 files for the region and its up to eight neighbours, fewer at the 0 and 255 edges, and the
     * plane 1 file only for the region itself. It returns null whenever the window is superseded,
     * headroom drops, or an indexed file is not yet available; loadMapFile has then asked the
     * scheduler for it, so a later retry can succeed.
     */
    private MapRegion create(int key, PrefetchWindow window, CacheManager requests) {
        int regionX = key >> 8;
        int regionY = key & 255;
        if (!isWindowValid(key, window.plane) || freeMemory() < memoryHighWater()) {
            return null;
        }
        // decodedCache holds files for one window version only; a different version empties it
        // first.
        if (decodedCachePlane != window.plane) {
            decodedCache.clear();
            decodedCacheBytes = 0;
            decodedCachePlane = window.plane;
        }
        int[] keys = new int[9];
        byte[][] terrain = new byte[9][];
        byte[][] location = new byte[9][];
        int ready = 1;
        int count = 0;
        for (int rx = Math.max(0, regionX - 1); rx <= Math.min(255, regionX + 1); ++rx) {
            for (int ry = Math.max(0, regionY - 1); ry <= Math.min(255, regionY + 1); ++ry) {
                if (!isWindowValid(key, window.plane)) {
                    return null;
                }
                keys[count] = (rx << 8) | ry;
                int landscape = lookupRegion(0, ry, rx);
                terrain[count] = loadMapFile(landscape, requests);
                // ready drops to 0 when a file exists in the index but its bytes are not available
                // yet; a region with no file (-1) does not block.
                ready &= (landscape >= 0 && terrain[count] == null) ? 0 : 1;
                if (rx == regionX && ry == regionY) {
                    int objects = lookupRegion(1, ry, rx);
                    location[count] = loadMapFile(objects, requests);
                    ready &= (objects >= 0 && location[count] == null) ? 0 : 1;
                }
                ++count;
            }
        }
        if (ready == 0 || !isWindowValid(key, window.plane) || freeMemory() < memoryHighWater()) {
            return null;
        }
        // The arrays are trimmed to the number of regions actually visited, for example 4 at a map
        // corner.
        MapRegion region = MapRegion.create(regionX, regionY, java.util.Arrays.copyOf(keys, count),
                java.util.Arrays.copyOf(terrain, count), java.util.Arrays.copyOf(location, count));
        if (region != null) {
            // The first preparation step runs here; updatePrefetch schedules further steps until
            // isComplete is true.
            region.tryFinish();
        }
        return region;
    }

    /**
     * A preparation is still wanted only while the same window version contains the key and the
     * request context generation has not moved on.
     */
    private boolean isWindowValid(int key, int plane) {
        PrefetchWindow current = currentWindow;
        return current != null && current.plane == plane && current.containsRegion(key)
                && java.util.Objects.equals(current.contextKey, CacheVerifier.currentManifest());
    }

    /**
     * Returns decoded bytes for a map archive, or null when the index has no file, the store lacks
     * a valid copy (a fetch is then requested), or decoding fails. Hits come from decodedCache, an
     * access-ordered cache bounded to 32 files and MAX_CACHE_BYTES; a file larger than the byte
     * cap is returned but not cached.
     */
    private byte[] loadMapFile(int archive, CacheManager requests) {
        if (archive < 0) {
            return null;
        }
        byte[] cached = decodedCache.get(archive);
        if (cached != null) {
            return cached;
        }
        byte[] encoded = client.caches[13].readBlock(archive);
        if (encoded == null || !isArchiveValid(archive, encoded)) {
            requests.requestMap(archive);
            return null;
        }
        CacheRequest entry = new CacheRequest(3, archive);
        entry.buffer = encoded;
        // The CRC or identity was just checked, so decodeBytes skips its own identity test for LZ4
        // data.
        entry.generationChecked = true;
        entry = decodeSynchronized(entry);
        if (entry.failed || entry.buffer == null || isMissingSentinel(entry.buffer)) {
            return null;
        }
        int bytes = entry.buffer.length;
        if (bytes <= MAX_CACHE_BYTES) {
            // Evicts least recently used files until both the 32-file and 4 MiB limits allow the
            // new one; for example, 3 MiB cached plus a 2 MiB file evicts until at most 2 MiB
            // remain.
            while (decodedCache.size() >= 32 || decodedCacheBytes + bytes > MAX_CACHE_BYTES) {
                var oldest = decodedCache.values().iterator();
                decodedCacheBytes -= oldest.next().length;
                oldest.remove();
            }
            decodedCache.put(archive, entry.buffer);
            decodedCacheBytes += bytes;
        }
        return entry.buffer;
    }

    /**
     * Foreground moves look ahead in the direction of travel; requestBackground uses the same path
     * without lookahead.
     */
    public synchronized void requestForeground(int x, int y) {
        updateFocusRegion(x, y, true);
    }

    public synchronized void requestBackground(int x, int y) {
        updateFocusRegion(x, y, false);
    }

    /**
     * Rebuilds visibleRegions around a focus tile, ignoring moves within the same 8-tile cell. A
     * foreground step of at most 32 tiles on both axes shifts the target 32 tiles further along
     * each moving axis, so going from (3200, 3200) to (3210, 3200) gives a target of (3242, 3200).
     * The 3 by 3 regions around the target add their plane 0 and plane 1 archives, up to 18
     * entries, with the centre region first because the offsets start at 0.
     */
    private void updateFocusRegion(int x, int y, boolean foreground) {
        if (mapRegionIds == null || x < 0 || y < 0) {
            return;
        }
        if (x >> 3 == lastRegionX >> 3 && y >> 3 == lastRegionY >> 3) {
            return;
        }

        boolean lookahead = foreground && lastRegionX >= 0
                && Math.abs(x - lastRegionX) <= 32 && Math.abs(y - lastRegionY) <= 32;
        int targetX = x + (lookahead ? Integer.signum(x - lastRegionX) * 32 : 0);
        int targetY = y + (lookahead ? Integer.signum(y - lastRegionY) * 32 : 0);
        lastRegionX = x;
        lastRegionY = y;

        int[] next = new int[18];
        int count = 0;
        int[] offsets = {0, -1, 1};
        for (int dx : offsets) {
            for (int dy : offsets) {
                int rx = (targetX >> 6) + dx;
                int ry = (targetY >> 6) + dy;
                // Regions outside 0..255 are skipped, so map edges yield fewer entries.
                if (rx < 0 || ry < 0 || rx > 255 || ry > 255) {
                    continue;
                }
                CacheManager requests = CacheManager.getInstance();
                if (requests != null) {
                    requests.tracker.touchRegion((rx << 8) | ry);
                }
                for (int plane = 0; plane < 2; plane++) {
                    int archive = lookupRegion(plane, ry, rx);
                    if (archive >= 0) {
                        // The plane goes in the top byte; archives come from unsigned shorts below
                        // 65535, so they fit the low 24 bits.
                        next[count++] = (plane << 24) | archive;
                    }
                }
            }
        }

        // A new array each time, so the worker sees the change by reference.
        visibleRegions = Arrays.copyOf(next, count);
        notifyWorker();
    }

    /** Invalidates the visible region set. */
    public synchronized void invalidateVisible() {
        // The generation bump makes the recipe scan restart without carrying over progress, and
        // resetting the last tile to -1 makes the next focus update rebuild even at the same spot.
        ++generation;
        visibleRegions = EMPTY_INTS;
        lastRegionY = -1;
        lastRegionX = -1;
    }

    /**
     * Prefetches visible object models using one background step per scheduler
     * tick. The scan aborts on visibility changes and pauses while free heap
     * is low.
     */
    private void scanPrefetchRecipes() {
        // Logged out or not started: drop the visible set and all scan state.
        if (!Client.loggedIn || client == null) {
            if (visibleRegions.length > 0)
                invalidateVisible();
            lastRegions = null;
            recipes = null;
            return;
        }
        long now = System.nanoTime();
        int gen = generation;
        int[] regions = visibleRegions;
        // A new visible array or generation resets the scan. If only the array changed, entries
        // present in both keep their done flag and placement iterator, matched by value; a
        // generation change discards them all.
        if (regions != lastRegions || gen != lastGeneration) {
            var oldRegions = lastRegions;
            var oldState = prefetchedFlags;
            var oldRecipes = recipes;
            boolean retain = gen == lastGeneration && oldRegions != null && oldRecipes != null;
            lastRegions = regions;
            lastGeneration = gen;
            scanCursor = 0;
            prefetchedFlags = new boolean[regions.length];
            recipes = new CollisionMap.PlacementIterator[regions.length];
            if (retain)
                for (int i = 0; i < regions.length; i++)
                    for (int j = 0; j < oldRegions.length; j++)
                        if (regions[i] == oldRegions[j]) {
                            prefetchedFlags[i] = oldState[j];
                            recipes[i] = oldRecipes[j];
                            break;
                        }
            // Each change gives the scan 10 seconds; after that it idles until visibility changes
            // again.
            prefetchDeadline = now + java.util.concurrent.TimeUnit.SECONDS.toNanos(10);
        }
        if (regions.length == 0 || now >= prefetchDeadline)
            return;
        // Pauses while headroom is below 64 MiB or an eighth of the heap.
        if (freeMemory() < Math.min(64L * 1024 * 1024, maxMemory / 8))
            return;
        CacheManager requests = CacheManager.getInstance();
        // Steps only while requestsByKey is empty, so prefetch work waits for every tracked
        // request to retire.
        if (requests == null || !requests.hasCapacity() || activeRequestCount() != 0)
            return;
        if (now < nextScanNanos)
            return;
        nextScanNanos = now + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(100);
        requests.tracker.markPrefetchTick();
        int index = -1;
        // Round-robin from scanCursor to the next entry that is not done; when none is left, the
        // scan is finished for this set.
        for (int i = 0; i < regions.length; i++) {
            int candidate = scanCursor++ % regions.length;
            if (!prefetchedFlags[candidate]) {
                index = candidate;
                break;
            }
        }
        if (index < 0)
            return;
        int current = regions[index];
        int fileId = current & 0xffffff;
        try {
            // Another thread may replace visibleRegions at any point; each such check abandons the
            // step if it did.
            if (regions != visibleRegions)
                return;
            // An existing iterator continues prefetching its models; the entry is done once
            // prefetchModels returns true.
            if (recipes[index] != null) {
                prefetchedFlags[index] = recipes[index].prefetchModels();
                return;
            }
            // When requestFile returns true, the step ends here and the file is tried again on a
            // later pass.
            if (requests.requestMap(fileId))
                return;
            byte[] bytes = client.caches[13].readBlock(fileId);
            if (bytes == null || regions != visibleRegions)
                return;
            if (!isArchiveValid(fileId, bytes))
                return;
            // Plane 0 entries need only to be present and valid in the store; only plane 1 files
            // are decoded into placement iterators.
            if (current >>> 24 == 0) {
                prefetchedFlags[index] = true;
                return;
            }
            var localEntry = new CacheRequest(3, fileId);
            localEntry.buffer = bytes;
            localEntry = decodeSynchronized(localEntry);
            if (regions != visibleRegions)
                return;
            // A file that does not decode is marked done so the scan moves on.
            if (localEntry == null || localEntry.failed || localEntry.buffer == null) {
                prefetchedFlags[index] = true;
                return;
            }
            recipes[index] = CollisionMap.newPlacementIterator(localEntry.buffer);
            prefetchedFlags[index] = recipes[index].prefetchModels();
        } catch (RuntimeException invalid) {
            prefetchedFlags[index] = true;
            System.out.println("[MapPrefetch] skipped invalid recipe file=" + fileId);
        }
    }


    /**
     * CRC-32 over every byte except the last two, compared as a signed int; for example, a 10-byte
     * buffer checks bytes 0 to 7, and buffers under 2 bytes fail.
     */
    private boolean verifyCrc(int checksum, byte[] buffer) {
        if (buffer == null || buffer.length < 2) {
            return false;
        }
        int size = buffer.length - 2;
        CRC32 crc32 = new CRC32();
        crc32.update(buffer, 0, size);
        return (int) crc32.getValue() == checksum;
    }

    /**
     * Validates a map file: if an identity is registered for its cache key, that check alone
     * decides; otherwise the map CRC table must have an entry for the file, and it must match.
     */
    public boolean isArchiveValid(int file, byte[] bs) {
        String name = cacheKey(3, file);
        if (CacheVerifier.isTracked(name)) {
            return CacheVerifier.verifyPath(name, bs);
        }
        int[] checksums = archiveChecksums[3];
        return checksums != null && file >= 0 && file < checksums.length && verifyCrc(checksums[file], bs);
    }

    /**
     * Only archive 2 can pass; the content check is left to MusicFile.
     */
    private static boolean isMusicArchive(int key, byte[] bytes) {
        return key == 2 && OggMusicPlayer.isOgg(bytes);
    }

    /** Cache identity path: archive roles and member numbers are offset independently. */
    private static String cacheKey(int archive, int file) {
        // Example: archive 3, file 10 gives cache/4/11, while archive 4, file 10 gives cache/5/10.
        int transport = archive + 1;
        if (transport != 0 && transport != 5) {
            file += 1;
        }
        return "cache/" + transport + "/" + file;
    }

    /**
     * Start the provider.
     */
    public void start(StreamLoader archive, Client client) {
        // Loads the four CRC tables into archiveChecksums 0..3 in this order, one four-byte value
        // per file, so getArchiveSize(i) is the file count of archive i.
        String[] prefs = { "model_crc", "anim_crc", "midi_crc", "map_crc" };
        int backup;
        for (backup = 0; backup < 4; ++backup) {
            byte[] data = archive.getByName(prefs[backup]);
            int count = data.length / 4;
            ByteReader reader = new ByteReader(data);
            archiveChecksums[backup] = new int[count];
            for (int n = 0; n < count; ++n)
                archiveChecksums[backup][n] = reader.readInt();
        }

        // modelIndex is sized to the model CRC count; index bytes beyond it are ignored and
        // missing ones read as 0.
        byte[] indexData = archive.getByName("model_index");
        int length = archiveChecksums[0].length;
        modelIndex = new byte[length];
        for (int i = 0; i < length; i++)
            if (i < indexData.length) {
                modelIndex[i] = indexData[i];
            } else {
                modelIndex[i] = 0;
            }

        // Builds the map index and replaces table 3 with its own parse of map_crc.
        applyArchive(archive);
        byte[] data = archive.getByName("midi_index");
        ByteReader reader = new ByteReader(data);
        int midiCount = data.length;
        // One flag per midi_index byte.
        midiFlags = new int[midiCount];
        for (int n = 0; n < midiCount; n++)
            midiFlags[n] = reader.readUnsignedByte();

        // client is set and running raised only after every table is built, because the worker
        // starts right away and reads them.
        this.client = client;
        running = true;
        this.client.startRunnable(this, 2);

    }

    /**
     * Counts requests that takeCompleted has not retired yet.
     */
    public int activeRequestCount() {
        synchronized (requestsByKey) {
            return requestsByKey.size();
        }
    }

    /**
     * Copy taken under the request lock and ordered by sequence, which is submission order.
     */
    public java.util.List<CacheRequest> snapshotRequests() {
        synchronized (requestsByKey) {
            var entries = new java.util.ArrayList<>(requestsByKey.values());
            entries.sort(java.util.Comparator.comparingInt(entry -> entry.sequence));
            return entries;
        }
    }

    /**
     * Display label per archive number; unknown numbers fall back to "archive N".
     */
    public static String archiveName(int archive) {
        switch (archive) {
            case 0:
                return "model";
            case 1:
                return "animation";
            case 2:
                return "music";
            case 3:
                return "map";
            case 4:
                return "texture";
            default:
                return "archive " + archive;
        }
    }

    /**
     * Copies are taken under the monitor, so callers can iterate while the worker keeps appending.
     */
    public synchronized java.util.List<String> getRecentFailures() {
        return new java.util.ArrayList<>(recentFailures);
    }

    public synchronized java.util.List<String> getRecentEvents() {
        return new java.util.ArrayList<>(recentEvents);
    }

    /**
     * Appends one line for a tracked entry, including the time elapsed since its startTime, and
     * drops the oldest line at 80.
     */
    public synchronized void recordEvent(CacheRequest entry, String stage, String detail) {
        if (entry == null || !entry.tracked) {
            return;
        }
        if (recentEvents.size() == 80) {
            recentEvents.removeFirst();
        }
        recentEvents.addLast(entry.archive + "-" + entry.file + " +" + (System.currentTimeMillis() - entry.startTime)
                + "ms " + stage + ": " + (detail == null ? "unknown failure" : detail));
    }

    /**
     * Keeps the last 40 outcome lines; takeCompleted also writes successful outcomes here.
     */
    private synchronized void recordFailure(CacheRequest entry, String reason) {
        if (recentFailures.size() == 40) {
            recentFailures.removeFirst();
        }
        recentFailures.addLast(entry.archive + "-" + entry.file + " " + reason);
    }

    /**
     * Copies a status onto the live request only if it has the same sequence, so a decode copy
     * from an older request for that key cannot overwrite a newer one.
     */
    private void updateStatus(CacheRequest stale, String status, String detail) {
        synchronized (requestsByKey) {
            var current = requestsByKey.get(stale.key);
            if (current != null && current.sequence == stale.sequence) {
                current.setStatus(status, detail);
            }
        }
    }

    /**
     * Exactly five bytes holding 0, 1, 2, 3, 4 are treated as the answer for a missing file.
     */
    private static boolean isMissingSentinel(byte[] buffer) {
        if (buffer == null || buffer.length != 5) {
            return false;
        }

        for (int i = 0; i < 5; i++) {
            if (buffer[i] != i) {
                return false;
            }
        }

        return true;
    }

    /** Stops the provider. */
    public void disable() {
        // Stops the worker loop after its current cycle and clears visibility and the window;
        // unlike shutdown, it leaves the shutdown flag unset, so queueDecode keeps accepting
        // deliveries.
        running = false;
        invalidateVisible();
        clearWindow();
        notifyWorker();
    }

    /** Shuts the worker down for good. */
    public void shutdown() {
        // The flags are set and the worker reference read under wakeLock, matching run's
        // registration: either run sees shutdown and returns, or its thread is interrupted here.
        // The calling thread is never interrupted.
        Thread worker;
        synchronized (wakeLock) {
            shutdown = true;
            running = false;
            worker = workerThread;
            wakeLock.notifyAll();
        }
        invalidateVisible();
        clearWindow();
        if (worker != null && worker != Thread.currentThread()) {
            HttpRequest.cancelThreadAndInterrupt(worker, false);
        }
    }

    public void joinWorker() {
        // Waits in 100 ms slices until run clears workerThread, interrupting the worker before
        // each slice; an interrupt of the caller is remembered and restored after the loop rather
        // than ending the wait.
        boolean interrupted = false;
        while (true) {
            Thread worker;
            synchronized (wakeLock) {
                worker = workerThread;
            }
            if (worker == null || worker == Thread.currentThread()) {
                break;
            }
            HttpRequest.cancelThreadAndInterrupt(worker, false);
            try {
                worker.join(100L);
            } catch (InterruptedException closing) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Cuts short the worker's timed wait, so newly queued work is seen at once.
     */
    private void notifyWorker() {
        synchronized (wakeLock) {
            wakeLock.notifyAll();
        }
    }

    /**
     * Number of files in archive i, for i in 0..3, taken from its CRC table.
     */
    public int getArchiveSize(int i) {
        return archiveChecksums[i].length;
    }

    // Intentionally does nothing.
    private void handleStalled(CacheRequest entry) {
    }

    public int getAnimationCount() {

        return getArchiveSize(1);
    }

    /**
     * Called as packKey(archive, file): the archive goes in the high 32 bits and the file below,
     * so (3, 10) gives 3 × 2^32 + 10; enqueueRequest has already rejected negative files.
     */
    private long packKey(long y, long x) {
        return (y << 32) + x;
    }

    /**
     * Recounts demand and prefetch entries in activeQueue, then moves backlog entries in until 10
     * demand entries are active or the backlog is empty.
     */
    private void drainRequests() {
        demandCount = 0;
        prefetchCount = 0;
        for (var entry = (CacheRequest) activeQueue.first(); entry != null; entry = (CacheRequest) activeQueue.next()) {
            if (entry.demand) {
                demandCount++;
            } else {
                prefetchCount++;
            }
        }
        while (demandCount < 10) {
            var entry = (CacheRequest) backlogQueue.pollFirst();
            if (entry == null) {
                break;
            }
            activeQueue.add(entry);
            demandCount++;
            handleStalled(entry);
            busy = true;
        }
    }

    /**
     * Unsigned flag byte; key must be below the model file count.
     */
    public int getModelFlag(int key) {
        return modelIndex[key] & 0xFF;
    }

    /**
     * Request a normal instance of an archive file.
     */
    public void requestNormal(int i, int file) {
        requestEntry(i, file, false);
    }

    public void requestEntry(int i, int file, boolean foreground) {
        enqueueRequest(i, file, foreground, false);
    }

    /**
     * Registers a request unless one for the same archive and file is still in flight, or has
     * finished and this is not a foreground call; a foreground call for a finished file starts a
     * fresh request with a new sequence, and a prefetch call only marks an unfinished one as
     * prefetch. New requests enter pendingQueue and requestsByKey together under the request lock,
     * and the worker is woken after the lock is released.
     */
    public void enqueueRequest(int i, int file, boolean foreground, boolean prefetch) {
        if (file < 0) {
            return;
        }

        synchronized (requestsByKey) {
            long key = packKey(i, file);
            var current = requestsByKey.get(key);

            if (current != null && (!current.done || !foreground)) {
                if (prefetch && !current.done) {
                    current.prefetch = true;
                }
                return;
            }

            var request = new CacheRequest();
            request.archive = i;
            request.file = file;
            request.demand = true;
            request.key = key;
            request.sequence = requestSequence++;
            request.startTime = request.requestTime = System.currentTimeMillis();
            // Prefetch entries skip the local store read in loadFromCache and go straight to the
            // scheduler.
            request.prefetch = prefetch;
            request.tracked = true;
            request.setStatus("queued", "foreground request #" + request.sequence);
            pendingQueue.add(request);
            requestsByKey.put(key, request);
        }
        notifyWorker();
    }

    private static final long MEGABYTE = 1024L * 1024L;

    /** Maximum heap Java may grow toward; prefetching is scaled from this. */
    private static final long maxMemory = Runtime.getRuntime().maxMemory();

    /** Resident overflow regions admitted by heap capacity; zero below 1 GiB. */
    private static final int cacheTier = computeCacheTier(maxMemory);

    /** Current prefetch plan; replaced as a whole when the view moves. */
    private volatile PrefetchWindow currentWindow;

    /** Published resident regions; replaced as a whole, never modified. */
    private volatile ObjectGrid[] residentRegions = EMPTY_REGIONS;

    private static final ObjectGrid[] EMPTY_REGIONS = {};

    /** Earliest time prefetching may resume after memory pressure. */
    private volatile long cooldownUntil;

    /** Terminal latch for memory exhaustion. */
    private volatile boolean outOfMemory;

    /**
     * Incremented by clearWindow and stamped into each new window; a changed value invalidates
     * work begun under the old one.
     */
    private int windowVersion;

    /**
     * The window updatePrefetch last acted on, compared by reference to detect a change.
     */
    private PrefetchWindow previousWindow;

    /**
     * Prepared grids by region key, in insertion order, which is the order refreshResident
     * publishes.
     */
    private final Map<Integer, ObjectGrid> residentMap = new LinkedHashMap<>();

    /**
     * Earliest time per region key at which preparation may be tried again; Long.MAX_VALUE for
     * regions with no map file.
     */
    private final Map<Integer, Long> retryAfter = new HashMap<>();

    /**
     * The single region in preparation, or null.
     */
    private PendingRegion pendingPrep;

    /**
     * Earliest time the next step may start, 80 ms after the last one.
     */
    private long nextPrefetchTime;

    /** Decoded map files in access order, evicted oldest first. */
    private final LinkedHashMap<Integer, byte[]> decodedCache = new LinkedHashMap<>(32, 0.75F, true);

    /**
     * Sum of cached buffer lengths, kept at or below MAX_CACHE_BYTES.
     */
    private int decodedCacheBytes;

    /**
     * Window version the cached files belong to; -1 before first use.
     */
    private int decodedCachePlane = -1;

    /**
     * 4 MiB cap for decodedCache.
     */
    private static final int MAX_CACHE_BYTES = 4194304;

    /**
     * Worker entry point. Registering under wakeLock pairs with shutdown, so a shutdown that comes
     * first makes the thread return at once; the finally block always clears workerThread, which
     * ends joinWorker's loop.
     */
    @Override
    public void run() {
        synchronized (wakeLock) {
            if (shutdown) {
                return;
            }
            workerThread = Thread.currentThread();
        }
        try {
            workerLoop();
        } finally {
            synchronized (wakeLock) {
                workerThread = null;
                wakeLock.notifyAll();
            }
        }
    }

    /**
     * True when an entry still needs a local check; entries already requested from the network
     * only wait for delivery or timeout, so they do not keep the worker awake.
     */
    private boolean hasReadyWork() {
        for (var entry : localCheckQueue) {
            if (!entry.done && !entry.requested) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each cycle sleeps up to 50 ms, or 20 ms while store 10 is absent, unless work is queued; it
     * then decodes, advances both map prefetchers and counts stalls. Exceptions are caught per
     * cycle, so one failure never ends the thread; only running turning false or an interrupt
     * does.
     */
    private void workerLoop() {
        while (running) {
            try {
                loopCounter++;
                int cycleDelay = 50;
                if (client.caches[10] == null) {
                    cycleDelay = 20;
                }
                try {
                    synchronized (wakeLock) {
                        // Checked under wakeLock, so a notifyWorker between this check and the
                        // wait cannot be lost.
                        if (running && pendingQueue.isEmpty() && decodeQueue.isEmpty() && !hasReadyWork()) {
                            wakeLock.wait(cycleDelay);
                        }
                    }
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!running)
                    break;
                busy = true;
                drainDecodeQueue();
                scanPrefetchRecipes();
                updatePrefetch();
                boolean activity = false;
                // Every demand entry in activeQueue gets a stall tick; only when none is demand
                // are the other entries counted.
                for (var entry = (CacheRequest) activeQueue.first(); entry != null; entry = (CacheRequest) activeQueue
                        .next()) {
                    if (entry.demand) {
                        activity = true;
                        entry.stalls++;
                        // handleStalled runs on every 51st tick of an entry.
                        if (entry.stalls > 50) {
                            entry.stalls = 0;
                            handleStalled(entry);
                        }
                    }
                }
                if (!activity) {
                    for (var entry = (CacheRequest) activeQueue.first(); entry != null; entry = (CacheRequest) activeQueue
                            .next()) {
                        activity = true;
                        entry.stalls++;
                        if (entry.stalls > 50) {
                            entry.stalls = 0;
                            handleStalled(entry);
                        }
                    }
                }
                // Any activity advances stallCounter, and after 751 such cycles in a row the
                // socket and its streams are dropped; an idle cycle resets the count and clears
                // statusText.
                if (activity) {
                    stallCounter++;
                    if (stallCounter > 750) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                        socket = null;
                        inputStream = null;
                        outputStream = null;
                    }
                } else {
                    stallCounter = 0;
                    statusText = "";
                }
                // While logged in with an open stream and store 10 absent, a four-byte message is
                // written every 501 cycles; a failed write sets stallCounter to 5000, so the next
                // cycle with activity drops the connection.
                if (Client.loggedIn && socket != null && outputStream != null && (client.caches[10] == null)) {
                    idleTicks++;
                    if (idleTicks > 500) {
                        idleTicks = 0;
                        pingBuffer[0] = 0;
                        pingBuffer[1] = 0;
                        pingBuffer[2] = 0;
                        pingBuffer[3] = 10;
                        try {
                            outputStream.write(pingBuffer, 0, 4);
                        } catch (IOException ex) {
                            stallCounter = 5000;
                        }
                    }
                }
            } catch (Exception e) {
                if (!shutdown) {
                    e.printStackTrace();
                    SignLink.logError("od_ex " + e.getMessage());
                }
            }
        }
    }

    /**
     * Gzips the whole array in memory; an IOException is rethrown unchecked.
     */
    private static byte[] compress(byte[] data) {
        var out = new ByteArrayOutputStream();
        GZIPOutputStream gz;
        try {
            gz = new GZIPOutputStream(out);
            gz.write(data);
            gz.finish();
            gz.close();
            var bytes = out.toByteArray();
            out.close();
            return bytes;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one decoded entry, or null if none is waiting. If it matches the live request's
     * sequence, that request is retired: removed from requestsByKey, its outcome logged, and the
     * scheduler told after the lock is released. A stale completion is still returned but leaves
     * the newer request in place.
     */
    public CacheRequest takeCompleted() {
        CacheRequest entry = completedQueue.poll();
        boolean retire = false;
        if (entry != null) {
            synchronized (requestsByKey) {
                var current = requestsByKey.get(entry.key);
                if (current != null && current.sequence == entry.sequence) {
                    requestsByKey.remove(entry.key);
                    retire = true;
                    // Failure means no bytes, a decode failure, or the missing-file answer.
                    boolean failed = entry.buffer == null || entry.failed || isMissingSentinel(entry.buffer);
                    recordFailure(current, failed ? "failed: " + current.status
                            : "ready in " + (System.currentTimeMillis() - current.startTime) + "ms");
                    if (failed)
                        recordEvent(current, "terminal", current.status);
                }
            }
        }
        if (retire) {
            CacheManager requests = CacheManager.getInstance();
            if (requests != null)
                requests.signalChange();
        }
        return entry;
    }

    /**
     * Every decode goes through decodeLock because all of them share gzipBuffer.
     */
    private CacheRequest decodeSynchronized(CacheRequest entry) {
        synchronized (decodeLock) {
            return decodeBytes(entry);
        }
    }

    /**
     * Decodes entry.buffer in place and always returns the same entry, marked done. The checks run
     * in order: no bytes, missing-file answer, LZ4 with an identity check, a payload starting with
     * '<', data without the gzip magic 31, 139 passed through raw, then gzip. Each failure sets
     * the status and clears buffer; the LZ4 and gzip paths also set failed.
     */
    private CacheRequest decodeBytes(CacheRequest entry) {
        if (entry != null) {
            entry.done = true;
            if (entry.buffer == null) {
                String reason = entry.status.isEmpty() ? "transport returned no bytes" : entry.status;
                updateStatus(entry, "failed", reason);
                recordEvent(entry, "no bytes", reason);
                System.err.println("[LoadingQueue] null buffer " + entry.archive + "-" + entry.file + " reason="
                        + reason);
                return entry;
            }
            if (entry.buffer.length == 5 && isMissingSentinel(entry.buffer)) {
                entry.setStatus("failed", "cache returned missing sentinel");
                updateStatus(entry, "failed", entry.status);
                recordEvent(entry, "missing sentinel", entry.status);
                System.out.println("[OnDemandFetcher]: File not found: " + entry.archive + "-" + entry.file);
                return entry;
            }
            entry.setStatus("decoding", "encoded bytes=" + entry.buffer.length);
            updateStatus(entry, "decoding", entry.status);
            if (BlockStore.isXlc1Record(entry.buffer)) {
                try {
                    String cacheKey = cacheKey(entry.archive, entry.file);
                    // Identity is checked unless the caller already verified the bytes: the
                    // entry's own identity if it has one, otherwise any identity registered for
                    // its cache key.
                    if (!entry.generationChecked && (entry.identity != null ? !entry.identity.matches(entry.buffer)
                            : CacheVerifier.isTracked(cacheKey)
                                    && !CacheVerifier.verifyPath(cacheKey, entry.buffer))) {
                        throw new IOException("cache generation identity mismatch");
                    }
                    // Decompression is bounded by MAX_DECODED_BYTES.
                    entry.buffer = BlockStore.decodeXlc1Record(entry.buffer, MAX_DECODED_BYTES);
                    entry.setStatus("ready", "LZ4 decoded bytes=" + entry.buffer.length);
                    updateStatus(entry, "ready", entry.status);
                } catch (IOException e) {
                    entry.setStatus("failed", "LZ4 decode: " + e.getMessage());
                    updateStatus(entry, "failed", entry.status);
                    recordEvent(entry, "LZ4 decode", entry.status);
                    entry.failed = true;
                    entry.buffer = null;
                }
                return entry;
            }
            // A text response is treated as missing: buffer is cleared but failed stays unset, and
            // takeCompleted counts it as failed because the buffer is null.
            if (entry.buffer.length >= 1 && entry.buffer[0] == '<') {
                entry.setStatus("failed", "HTML payload instead of cache data, bytes=" + entry.buffer.length);
                updateStatus(entry, "failed", entry.status);
                recordEvent(entry, "HTML payload", entry.status);
                System.out.println("[OnDemandFetcher]: HTML response for " + entry.archive + "-" + entry.file
                        + " (len=" + entry.buffer.length + ") — treating as missing");
                entry.buffer = null;
                return entry;
            }
            // Not gzip, so the bytes are used as they are.
            if (entry.buffer.length < 2 || entry.buffer[0] != 31 || (entry.buffer[1] & 255) != 139) {
                entry.setStatus("ready", "raw bytes=" + entry.buffer.length);
                updateStatus(entry, "ready", entry.status);
                return entry;
            }
            int bytesRead = 0;
            GZIPInputStream gzipInputStream = null;
            try {
                gzipInputStream = new GZIPInputStream(new ByteArrayInputStream(entry.buffer));
                while (true) {
                    // When the buffer is full it doubles up to the cap: 999999, 1999998, 3999996,
                    // 7999992, 15999984, then 16777216. At the cap one more byte is read; end of
                    // stream means the data fit exactly, and anything more is rejected.
                    if (bytesRead == gzipBuffer.length) {
                        if (bytesRead == MAX_DECODED_BYTES) {
                            if (gzipInputStream.read() == -1)
                                break;
                            throw new IOException("decoded archive exceeds " + MAX_DECODED_BYTES);
                        }
                        gzipBuffer = java.util.Arrays.copyOf(gzipBuffer,
                                Math.min(MAX_DECODED_BYTES, gzipBuffer.length * 2));
                    }
                    // Reads into the free tail of the buffer until the stream ends.
                    int n = gzipInputStream.read(gzipBuffer, bytesRead, gzipBuffer.length - bytesRead);
                    if (n == -1)
                        break;
                    bytesRead += n;
                }
            } catch (IOException | RuntimeException e) {
                entry.setStatus("failed", "gzip decode: " + e.getClass().getSimpleName() + ": " + e.getMessage());
                updateStatus(entry, "failed", entry.status);
                recordEvent(entry, "gzip decode", entry.status);
                System.err.println("len: " + entry.buffer.length);
                entry.failed = true;
                entry.buffer = null;
                e.printStackTrace();
                return entry;
            } finally {
                if (gzipInputStream != null) {
                    try {
                        gzipInputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Only the inflated length is copied out, because the next decode reuses gzipBuffer.
            entry.buffer = new byte[bytesRead];
            System.arraycopy(gzipBuffer, 0, entry.buffer, 0, bytesRead);
            entry.setStatus("ready", "decoded bytes=" + bytesRead);
            updateStatus(entry, "ready", entry.status);
        }
        return entry;
    }

    /**
     * Returns the map archive for region key (y << 8) + z, from mapLevels for plane 0 and
     * mapOffsets otherwise, or -1 if the region is unknown or its slot holds 65535. Callers pass
     * the region x as y and the region y as z, so lookupRegion(1, 50, 51) reads key 13106; every
     * lookup is reported to the scheduler's tracker.
     */
    public int lookupRegion(int plane, int z, int y) {
        int key = (y << 8) + z;
        CacheManager requests = CacheManager.getInstance();
        if (requests != null) {
            requests.tracker.touchRegion(key);
        }

        char[] fastLookup = regionLookup;
        if (fastLookup != null) {
            // regionLookup stores the row index plus one, so an unset 0 gives -1; keys outside
            // 0..65535 also give -1.
            int mapArchiveIndex = key >= 0 && key < fastLookup.length ? fastLookup[key] - 1 : -1;
            if (mapArchiveIndex < 0) {
                return -1;
            }

            int archive = plane == 0 ? mapLevels[mapArchiveIndex] : mapOffsets[mapArchiveIndex];
            return archive == 65535 ? -1 : archive;
        }

        // Linear search, used while regionLookup is not built.
        for (int i = 0; i < mapRegionIds.length; i++) {
            if (mapRegionIds[i] == key) {
                int archive = plane == 0 ? mapLevels[i] : mapOffsets[i];
                return archive == 65535 ? -1 : archive;
            }
        }

        return -1;
    }

    /**
     * Requests archive 0 with the foreground flag, so a file that has already finished is fetched
     * again.
     */
    public void requestMapForeground(int v) {
        requestEntry(0, v, true);
    }

    /**
     * Same as requestNormal for archive 0.
     */
    public void requestModel(int id) {
        requestNormal(0, id);
    }

    /**
     * （加载队列）.
     */
    private void drainDecodeQueue() {
        // decodePending runs before and after the local checks, so bytes delivered by the network
        // or found locally reach completedQueue in the same cycle; at most 64 new requests move to
        // localCheckQueue per call.
        decodePending();

        for (int added = 0; added < 64; added++) {
            var entry = pendingQueue.poll();
            if (entry == null) {
                break;
            }

            entry.setStatus("local cache", "checking physical store");
            localCheckQueue.add(entry);
        }

        // Checks at most 32 entries within about 2 ms, and stops as soon as one has produced bytes
        // to decode.
        int localChecks = Math.min(32, localCheckQueue.size());
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(2);
        for (int localCheck = 0; localCheck < localChecks; localCheck++) {
            var entry = localCheckQueue.poll();
            if (entry == null) {
                break;
            }

            try {
                if (!entry.done) {
                    loadFromCache(entry);
                }
            } finally {
                // Unfinished entries go back to the tail, even when loadFromCache throws, so none
                // are lost.
                if (!entry.done) {
                    localCheckQueue.add(entry);
                }
            }
            if (!decodeQueue.isEmpty() || System.nanoTime() >= deadline) {
                break;
            }
        }

        decodePending();
    }

    /**
     * Runs one local-check pass for an entry. A first pass for a request that is not a prefetch
     * reads the store: the current generation record for most archives, or the plain file slot for
     * archive 2 or when no generation applies. Bytes that fail validation are ignored. Without
     * usable bytes the entry goes to the scheduler once, then again each time it exceeds its
     * timeout; bytes that are found go to queueDecode.
     */
    private void loadFromCache(CacheRequest entry) {
        busy = true;

        byte[] data = null;
        boolean generationHit = false;

        if (!entry.prefetch && !entry.requested) {
            BlockStore cacheArchive = client.caches[GameCache.legacyToCacheId(entry.archive + 1)];
            String generation = entry.archive == 2 ? null : CacheVerifier.currentManifest();
            if (generation != null) {
                try {
                    data = cacheArchive.getRecord(generation, cacheKey(entry.archive, entry.file), null);
                    generationHit = data != null;
                    entry.generationChecked = generationHit;
                } catch (IOException generationIo) {
                    entry.setStatus("local cache", "generation record unreadable; checking legacy source");
                }
            }
            // A generation miss does not fall back to the plain slot; that read happens only when
            // no generation applies.
            if (data == null && generation == null) {
                data = cacheArchive.readBlock(entry.file);
            }
        }
        // Generation hits are used as they are; otherwise archive 2 must parse as music and
        // archive 3 must pass isArchiveValid, and other archives are not checked here.
        boolean invalidPhysical = data != null && !generationHit && (entry.archive == 2
                ? !isMusicArchive(entry.archive, data)
                : entry.archive == 3 && !isArchiveValid(entry.file, data));
        if (invalidPhysical) {
            entry.setStatus("local cache", "cache identity changed; fetching current archive");
            data = null;
        }
        if (data == null) {
            // The timeout is 5 s, or 15 s during map loading, but 2.5 s for archive 3 and 20 s for
            // archive 4 whether loading or not.
            int timeout = 5000;
            if (Client.loadingMap) {
                timeout = 15000;
            }
            if (entry.archive == 3) {
                timeout = 2500;
            } else if (entry.archive == 4) {
                timeout = 20000;
            }
            boolean timedOut = System.currentTimeMillis() - entry.requestTime > timeout;

            if (!entry.requested || timedOut) {
                boolean urgent = false;

                if (timedOut) {
                    String stage = entry.stage;
                    String reason = entry.status;
                    recordEvent(entry, "timeout after " + stage, reason + "; waiting more than " + timeout + "ms");
                    System.err.println("[LoadingQueue] timeout " + entry.archive + "-" + entry.file + " attempt="
                            + (entry.attempts + 1) + " stage=" + stage + " reason=" + reason);
                    entry.attempts++;
                    entry.requestTime = System.currentTimeMillis();
                    if (Client.debugMode) {
                        System.out.println("[OnDemandFetcher]: re-requesting: " + entry.archive + "-" + entry.file);
                    }
                }
                // After two timeouts, requests are submitted as urgent.
                if (entry.attempts >= 2) {
                    urgent = true;
                }
                if (!entry.requested) {
                    entry.setStatus("requesting", "network admission");
                }
                // requested stays set, so later passes only watch the timeout.
                entry.requested = true;
                CacheManager.getInstance().submit(entry, true, urgent);
            }
        }

        if (data == null) {
            return;
        }

        entry.setStatus("received", "local cache bytes=" + data.length);
        queueDecode(entry, data);
    }

    /**
     * Decodes up to 32 entries within about 2 ms, always at least one if any is queued, and moves
     * each to completedQueue.
     */
    private void decodePending() {
        long deadline = System.nanoTime() + java.util.concurrent.TimeUnit.MILLISECONDS.toNanos(2);
        for (int decoded = 0; decoded < 32; decoded++) {
            var entry = decodeQueue.poll();
            if (entry == null) {
                break;
            }

            completedQueue.add(decodeSynchronized(entry));
            if (System.nanoTime() >= deadline) {
                break;
            }
        }
    }

    /**
     * Queues the entry's own buffer for decoding again; ignored once the entry is done.
     */
    public void redeliver(CacheRequest entry) {
        queueDecode(entry, entry.buffer);
    }

    /**
     * Accepts delivered bytes from any thread, reporting the delivery to the tracker first with
     * archive + 1. Under the entry's monitor, an entry that is already done is ignored, so a
     * second delivery is dropped; otherwise a copy carrying the bytes and bookkeeping is queued
     * and the original marked done, which keeps decodeBytes off the shared object. A null buffer
     * is still queued so that decoding marks it failed.
     */
    public void queueDecode(CacheRequest entry, byte[] buffer) {
        if (shutdown) {
            return;
        }
        CacheManager requests = CacheManager.getInstance();
        if (requests != null) {
            requests.tracker.recordDelivery(entry.archive + 1, entry.file, buffer, entry.origin);
        }
        synchronized (entry) {
            if (entry.done) {
                return;
            }
            var decodeEntry = new CacheRequest(entry.archive, entry.file);
            decodeEntry.key = entry.key;
            decodeEntry.sequence = entry.sequence;
            decodeEntry.startTime = entry.startTime;
            decodeEntry.prefetch = entry.prefetch;
            decodeEntry.failed = entry.failed;
            decodeEntry.demand = entry.demand;
            decodeEntry.tracked = entry.tracked;
            decodeEntry.buffer = buffer;
            decodeEntry.origin = entry.origin;
            decodeEntry.identity = entry.identity;
            decodeEntry.flags = entry.flags;
            decodeEntry.generationChecked = entry.generationChecked;
            String reason = entry.status;
            if (buffer == null)
                recordFailure(entry, "null response: " + reason);
            entry.setStatus("decode queued", buffer == null ? "no bytes after " + reason : "bytes=" + buffer.length);
            decodeEntry.setStatus("decode queued", entry.status);
            entry.done = true;
            decodeQueue.add(decodeEntry);
        }
        notifyWorker();
    }

    /**
     * True only for the value 1.
     */
    public boolean isMidiFlagged(int i) {
        return midiFlags[i] == 1;
    }

    /**
     * Construct the on demand fetcher, initializes queues and
     * buffers.
     */
    public OnDemandFetcher() {
        // Everything except archiveChecksums' four tables is ready after construction; start fills
        // those in before the worker runs.
        localCheckQueue = new java.util.ArrayDeque<>();
        pendingQueue = new LinkedBlockingQueue<>();
        completedQueue = new LinkedBlockingQueue<>();
        requestsByKey = new HashMap<>();
        requestSequence = 0;
        activeQueue = new HandleQueue();
        statusText = "";
        pingBuffer = new byte[500];
        running = true;
        busy = false;
        gzipBuffer = new byte[999999];
        scratchBuffer = new byte[999999];
        archiveChecksums = new int[4][];
        backlogQueue = new HandleQueue();
    }

}
