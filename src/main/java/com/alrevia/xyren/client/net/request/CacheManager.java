/*
 * Fetches game cache files on demand and in the background, checks them against the current
 * manifest, and writes them into the client's block stores. Requests enter through submit or
 * admit, run on two thread pools, and reach loadRemote. loadRemote tries the local prepared record
 * or block first, then the socket transport, then HTTPS fetchers with retries. Each completion
 * path releases the request's pin, clears its in-flight key and wakes waiters on progressLock. A
 * background thread walks the archives in ARCHIVE_LIMITS order, tracks contiguous progress with
 * bitsets, and checkpoints the counters to disk. The nested PreparedCache loads a manifest
 * inventory and prepared blobs, and its generation counter drops stale asynchronous results.
 */
package com.alrevia.xyren.client.net.request;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.io.ResourceCache;
import com.alrevia.xyren.client.io.cache.BlockStore;
import com.alrevia.xyren.client.io.cache.CacheRequest;
import com.alrevia.xyren.client.io.cache.GameCache;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.music.OggMusicPlayer;
import com.alrevia.xyren.client.net.request.cache.SocketCacheTransport;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;

public class CacheManager implements Closeable {

    /**
     * Shares the outer executors, closed flag, client stores and key packing. loadRemote marks
     * keys active in it, and the completion paths unmark them and feed it the bytes they fetched.
     */
    public final PreparedCache prepared = new PreparedCache();

    /**
     * Replaced only by installPool. It is volatile so fetchPinned and getInstance can read it
     * without locking.
     */
    private static volatile CacheManager instance;
    private ResourceCache storage = null; // Initialized in constructor
    /**
     * Static, so it is shared by every instance. isCurrent requires it, so clearing it ends any
     * background walk, and progressPercent reports "disabled" while it is false.
     */
    public static volatile boolean backgroundRunning = false;
    /**
     * Read once from a system property when the class loads. When true, the socket transport is
     * skipped entirely and the in-flight cap drops from 512 to 4.
     */
    public static boolean socketDisabled = Boolean.getBoolean("xyren.cache.socket.disabled");

    /**
     * Hex-encodes the digest high nibble first, so a digest byte 0xA3 becomes "a3" and the result
     * always has 64 lowercase characters. SHA-256 is a required algorithm on every Java platform,
     * so the catch is treated as impossible.
     */
    public static String sha256Hex(byte[] data) {
        try {
            StringBuilder out = new StringBuilder(64);
            for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) {
                out.append(Character.forDigit((value & 0xff) >>> 4, 16))
                        .append(Character.forDigit(value & 0x0f, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Turns any failed validation into an IOException, so manifest parsing, downloads and blob
     * decoding all fail through the same catch blocks.
     */
    private static void require(boolean valid) throws IOException {
        if (!valid) {
            throw new IOException("invalid prepared data");
        }
    }

    /**
     * Reads to end of stream and fails as soon as the running total would pass limit. For example,
     * with a limit of 4096, a first read that returns 5000 bytes fails before any write.
     * Cancellation is checked on both sides of each blocking read, so a canceled thread stops
     * between chunks.
     */
    private static byte[] readLimited(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(limit, 8192));
        byte[] buffer = new byte[8192];
        int read;
        while (true) {
            HttpRequest.throwIfCanceled();
            read = in.read(buffer);
            HttpRequest.throwIfCanceled();
            if (read == -1) break;
            require(output.size() + read <= limit);
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Decodes the bytes as UTF-8 and parses them with the libGDX JsonReader. Malformed input
     * surfaces as that library's runtime exception, which the callers' catch blocks absorb.
     */
    private static JsonValue parseJson(byte[] data) {
        return new JsonReader().parse(new String(data, StandardCharsets.UTF_8));
    }

    /**
     * Closes the previous manager before building its replacement. If that close fails, the
     * IllegalStateException leaves instance pointing at the old manager. The verifier directory is
     * set before the constructor creates its fetchers.
     */
    public static void installPool(String tempPath, String cachePath) {
        CacheManager current = instance;
        if (current != null) {
            try {
                current.close();
            } catch (IOException e) {
                throw new IllegalStateException("could not retire previous cache pool", e);
            }
        }
        CacheVerifier.setDirectory(tempPath);
        instance = new CacheManager(tempPath, cachePath);
    }

    public static CacheManager getInstance() {
        return instance;
    }

    /**
     * Returns null whenever the caller should fall back to its own path: no manager, a closed
     * manager, the socket disabled, or a url other than the current manifest. A rejection from the
     * transport becomes null only once the manager is closed; while it is open, the rejection
     * propagates.
     */
    static byte[] fetchPinned(String url, String path) throws IOException {
        HttpRequest.throwIfCanceled();
        CacheManager current = instance;
        if (current == null || current.closed.get() || socketDisabled ||
            !url.equals(CacheVerifier.currentManifest())) return null;
        byte[] data;
        try {
            data = current.ensureSocketClient().fetch(path, true);
        } catch (RejectedExecutionException e) {
            if (!current.closed.get()) throw e;
            HttpRequest.throwIfCanceled();
            return null;
        }
        HttpRequest.throwIfCanceled();
        return data;
    }

    public ResourceCache getStorage() {
        return storage;
    }

    /**
     * currentArchive indexes the zero-based progress arrays, but it follows the walk order (maps,
     * animations, models, music, textures), so the reported name jumps around. For example, index
     * 3 with 100 of 6831 loaded gives "maps: 100/" followed by the formatted total.
     */
    public String describeProgress() {
        if (currentArchive >= archiveLoaded.length) return "finished";
        int loaded = archiveLoaded[currentArchive];
        int total = archiveTotals[currentArchive];
        if (currentArchive == archiveTotals.length - 1 && loaded >= total) return "finished";
        return archiveNames[currentArchive] + ": " + loaded + "/" + Client.formatSize(total);
    }

    /**
     * Sums loaded and total counts over all archives as floats, and builds a two-digit fraction by
     * truncation. For example, 1234 of 10000 gives percent 12.34, whole 12 and frac 34, so the
     * result is "12.34%"; a fraction of 7 is padded to "07". With zero totals, loaded >= total
     * holds, so the result is "100%".
     */
    public String progressPercent() {
        if (!backgroundRunning) return "disabled";
        float loaded = 0;
        float total = 0;
        for (int i = 0; i < archiveTotals.length; i++) {
            loaded += archiveLoaded[i];
            total += archiveTotals[i];
        }

        if (loaded >= total || currentArchive == archiveTotals.length) return "100%";

        float percent = (loaded / total) * 100;
        int whole = (int) percent;
        int frac = (int) (percent * 100) - whole * 100;
        String fracStr = "" + frac;
        if (frac < 10) fracStr = "0" + fracStr;
        return "" + whole + "." + fracStr + "%";
    }

    public int getForegroundCount() { return foregroundCount.get(); }
    public int getBackgroundCount() { return backgroundCount.get(); }
    public int getWarmupCount() { return warmupCount.get(); }

    /** What OnDemandFetcher reports: the last region it looked up, its prefetch steps, deliveries. */
    public final class Tracker {
        /**
         * Starts at -1 until OnDemandFetcher reports its first region lookup.
         */
        public volatile int lastRegion = -1;
        public volatile long lastPrefetchNanos;
        public void touchRegion(int region) { lastRegion = region; }
        public void markPrefetchTick() { lastPrefetchNanos = System.nanoTime(); }
        /** A delivered file counts toward the background walk's progress. */
        public void recordDelivery(int group, int file, byte[] data, String origin) {
            // group is passed to markDone unchanged, so callers must pass the one-based archive
            // id, not the zero-based index.
            if (data != null && file >= 0) markDone(group, file);
        }
    }

    public final Tracker tracker = new Tracker();

    /**
     * Archive ids are one-based here, while the progress arrays and CacheRequest.archive are
     * zero-based: index = archive - 1.
     */
    private static final int ARCHIVE_MODELS = 1;
    private static final int ARCHIVE_ANIMATIONS = 2;
    private static final int ARCHIVE_MUSIC = 3;
    private static final int ARCHIVE_MAPS = 4;
    private static final int ARCHIVE_TEXTURES = 5;
    /**
     * These caps apply before loadCounts replaces the totals with the real archive sizes.
     * modelsTotal stays capped by MODEL_LIMIT only until then.
     */
    private static final int MODEL_LIMIT = 65787;
    private static final int ANIMATION_LIMIT = 3781;
    private static final int MUSIC_LIMIT = 995;
    private static final int MAP_LIMIT = 6831;
    /**
     * Row order is the background walk order: maps, animations, models, music, textures.
     * downloadLoop reads only the first column; loadCounts fills in the texture row's second value
     * from the texture count.
     */
    private static final int[][] ARCHIVE_LIMITS = {
            { ARCHIVE_MAPS, MAP_LIMIT }, { ARCHIVE_ANIMATIONS, ANIMATION_LIMIT }, { ARCHIVE_MODELS, MODEL_LIMIT },
            { ARCHIVE_MUSIC, MUSIC_LIMIT }, { ARCHIVE_TEXTURES, 0 }
    };

    /**
     * Music and texture totals start at zero, so the walk skips those archives until loadCounts
     * sets a texture total.
     */
    public int modelsLoaded = 0, modelsTotal = Math.min(RenderModel.modelCount, MODEL_LIMIT);
    public int animationsLoaded = 0, animationsTotal = ANIMATION_LIMIT;
    public int musicLoaded = 0, musicTotal = 0;
    public int mapsLoaded = 0, mapsTotal = MAP_LIMIT;
    public int texturesLoaded = 0, texturesTotal = 0;
    /**
     * Both arrays are indexed models, animations, music, maps, textures (zero-based). archiveNames
     * has one extra "finished" slot after them.
     */
    private int[] archiveTotals = new int[] { modelsTotal, animationsTotal, musicTotal, mapsTotal, texturesTotal };
    public int[] archiveLoaded = new int[] { modelsLoaded, animationsLoaded, musicLoaded, mapsLoaded, texturesLoaded };
    private String[] archiveNames = { "models", "anims", "music", "maps", "textures", "finished" };
    /**
     * Written by the download thread and read by the progress reporters without locking. A value
     * equal to archiveTotals.length means the walk finished.
     */
    private int currentArchive = 0;
    private boolean initialized = false;
    public long pollIntervalMs = 100;
    private int idleTicks = 0;
    /**
     * activeExecutor is set to fastExecutor whenever the pools are rebuilt. Pinned requests that
     * match no special lane in loadRemote run on it.
     */
    private ExecutorService fastExecutor;
    private ExecutorService activeExecutor;
    private ExecutorService slowExecutor;
    private final Client clientConfig;

    // Each pinned request maps to its own token; only the holder of that token removes the entry.
    private final Map<CacheRequest, Object> pinnedRequests = new IdentityHashMap<>();

    /**
     * Not final because restart swaps in fresh objects. loadRemote captures the counter in a local
     * variable, so a task started before a restart decrements the old object and cannot drive the
     * new one negative.
     */
    private AtomicInteger foregroundCount = new AtomicInteger(0);
    private AtomicInteger backgroundCount = new AtomicInteger(0);
    private AtomicInteger warmupCount = new AtomicInteger(0);

    /**
     * Stays true until the worker's finally block runs, so startBackground cannot start a second
     * thread while a stopped worker is still finishing.
     */
    private volatile boolean downloaderScheduled = false;

    /**
     * Created lazily by ensureSocketClient and set back to null by restart and close. The next use
     * then builds a fresh transport, or is rejected after close.
     */
    private SocketCacheTransport socketClient;
    private CacheVerifier[] fetchers;
    private CacheVerifier[] musicFetchers;
    private int fetcherIndex = 0;
    private int musicFetcherIndex = 0;
    /**
     * inFlightKeys holds the packKey of every unpinned request that has been admitted and has not
     * finished; its size bounds hasCapacity. prefetchKeys holds the subset admitted by the
     * background walk with closed set, which waitPrefetch drains per archive.
     */
    private final Set<Long> inFlightKeys = ConcurrentHashMap.newKeySet();
    private final Set<Long> prefetchKeys = ConcurrentHashMap.newKeySet();
    /**
     * One bitset per archive. Each records files completed past the contiguous loaded count, until
     * markDone can fold them into that count.
     */
    private final BitSet[] pendingBits = new BitSet[ARCHIVE_TEXTURES];
    { for (int i = 0; i < pendingBits.length; i++) pendingBits[i] = new BitSet(); }
    /**
     * Background waiters sleep on this monitor, and every completion path calls signalChange to
     * wake them.
     */
    private final Object progressLock = new Object();
    /**
     * Incremented by startBackground and stopBackground. Workers carry the value they started with
     * and stop as soon as it differs.
     */
    private final AtomicInteger generation = new AtomicInteger();

    /**
     * Five seconds, used both as the longest single wait in waitFor and as the minimum gap between
     * checkpoint writes.
     */
    private static final long WAIT_NANOS = TimeUnit.SECONDS.toNanos(5);
    private long lastFlushNanos = System.nanoTime();
    private final Object flushLock = new Object();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * poolLock serializes executor replacement in restart and the snapshot taken by close.
     * closeLock guards the closing, closeFinished and closeFailure handshake between concurrent
     * close calls.
     */
    private final Object poolLock = new Object();
    private final Object closeLock = new Object();
    /**
     * Identity set of every executor created, pruned of terminated ones on each initialize. This
     * lets close await pools that restart retired but that may still be running tasks.
     */
    private final Set<ExecutorService> executors =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Used by isOwnThread to refuse close from inside the manager, and by close and restart to
     * interrupt and join workers.
     */
    private final Set<Thread> poolThreads = ConcurrentHashMap.newKeySet();
    private final Set<Thread> socketThreads = ConcurrentHashMap.newKeySet();
    /**
     * Keeps transports replaced by restart until they report stopped, so close can still wait for
     * them.
     */
    private final Set<SocketCacheTransport> socketClients =
            ConcurrentHashMap.newKeySet();
    private volatile Thread downloadThread;
    private boolean closing;
    private boolean closeFinished;
    private IOException closeFailure;
    /**
     * Counters from the last successful save. flushProgress skips the write when nothing has
     * changed since.
     */
    private int[] lastSavedArchives;

    /**
     * The fast pool has four fixed threads over a priority queue that orders tasks by
     * PrioritizedTask.compareTo. Its offer refuses once 2048 tasks are queued, and because the
     * pool cannot grow past its core size, execute then throws RejectedExecutionException. The
     * slow pool is a single thread over a FIFO queue of 512. Every task sent to the fast pool must
     * be a PrioritizedTask, because the untyped priority queue compares its elements.
     */
    private void initialize() {
        synchronized (poolLock) {
            executors.removeIf(ExecutorService::isTerminated);
            fastExecutor = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue() {
                    // Synchronized, so the size check and the insert happen together with respect
                    // to other offers, and concurrent submitters cannot overshoot the 2048 bound.
                    public synchronized boolean offerBounded(Runnable r) {
                        return size() < 2048 && super.offer(r);
                    }
                    @Override public boolean offer(Object r) {
                        return offerBounded((Runnable) r);
                    }
                },
                this::createPoolThread);
            activeExecutor = fastExecutor;
            executors.add(fastExecutor);
            slowExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(512), this::createPoolThread);
            executors.add(slowExecutor);
        }
    }

    /**
     * Registers the thread before it starts, and the wrapper deregisters it and clears its cancel
     * mark on exit. A recycled thread object therefore never keeps a stale cancellation.
     */
    private Thread createPoolThread(Runnable runnable) {
        Thread t = THREAD_FACTORY.newThread(() -> {
            try { runnable.run(); } finally {
                poolThreads.remove(Thread.currentThread());
                HttpRequest.uncancelThread(Thread.currentThread());
            }
        });
        poolThreads.add(t);
        return t;
    }

    /**
     * Builds eight general verifiers that share the given paths, plus four music verifiers that
     * use the music endpoint for both paths. Client.instance is captured once here, so later
     * changes to it are not seen.
     */
    private CacheManager(String tempPath, String cachePath) {
        initialize();
        this.clientConfig = Client.instance;
        this.fetchers = new CacheVerifier[8];
        for (int i = 0; i < fetchers.length; i++) fetchers[i] = new CacheVerifier(tempPath, cachePath);
        this.musicFetchers = new CacheVerifier[4];
        String musicUrl = ServerEndpoints.cacheUrl("/data/music/");
        for (int i = 0; i < musicFetchers.length; i++) musicFetchers[i] = new CacheVerifier(musicUrl, musicUrl);
        this.storage = new ResourceCache();
    }

    /**
     * Synchronized on this, which close also holds while setting closed, so no transport can be
     * created after close has taken its snapshot. The transport reports completions through the
     * two callbacks below. Its writer thread is a daemon, registered before starting so close can
     * join it.
     */
    private synchronized SocketCacheTransport ensureSocketClient() {
        if (closed.get()) throw new RejectedExecutionException("cache pool is closed");
        if (socketClient != null) return socketClient;
        String host = Client.useLocalHost ? "localhost" : "cache.example";
        socketClient = new SocketCacheTransport(host, 43592, 1,
            new SocketCacheTransport.CompletionListener() {
                @Override
                public void onSuccess(com.alrevia.xyren.client.net.request.cache.CacheRequest request, byte[] bytes) {
                    if (request.getSource() != null) request.getSource().setStatus("socket received", "bytes=" + (bytes == null ? 0 : bytes.length));
                    onSocketBytes(request, bytes);
                }
                @Override
                public void onFailure(com.alrevia.xyren.client.net.request.cache.CacheRequest request, Throwable error) {
                    if (request.getSource() != null) request.getSource().setStatus("socket failed", error == null ? "unknown socket error" : error.getClass().getSimpleName() + ": " + error.getMessage());
                    reportEvent(request.getSource(), request.isPrefetch(), "socket", request.getSource() == null ? "unknown socket error" : request.getSource().status);
                    onSocketFailure(request);
                }
            });
        socketClient.setCounters(foregroundCount, backgroundCount, warmupCount);
        socketClient.setPathResolver(CacheVerifier::resolvePath);
        socketClient.setMemoryProfile(RenderSettings.isMobilePlatform());
        // Tells the transport whether OnDemandFetcher has active requests, the same signal that
        // pauses background admission in hasCapacity.
        socketClient.setDemandProvider(() -> pendingDownloads() > 0);
        SocketCacheTransport client = socketClient;
        socketClients.removeIf(SocketCacheTransport::isStopped);
        socketClients.add(client);
        Thread writer = new Thread(() -> {
            try { client.run(); } finally { socketThreads.remove(Thread.currentThread()); }
        }, "CacheSocket-writer");
        socketThreads.add(writer);
        writer.setDaemon(true); writer.start();
        return socketClient;
    }

    /**
     * Handles bytes delivered by the socket. A prefetch result whose pin has been released or
     * replaced is dropped. The bytes are checked against the socket entry's hash when one was
     * attached, otherwise by verifyAndStore, and then written to the block store. Prefetch
     * requests hand the bytes to the decode queue; others feed the prepared cache and drop the
     * buffer. Whatever happens, the finally block unmarks the key, delivers a terminal null to an
     * unnotified prefetch, clears the in-flight keys of non-prefetch requests, releases the pin
     * and wakes waiters.
     */
    private void onSocketBytes(com.alrevia.xyren.client.net.request.cache.CacheRequest socketRequest, byte[] buffer) {
        CacheRequest request = socketRequest.getSource();
        if (closed.get() || request == null) return;
        if (socketRequest.isPrefetch() && !holdsPin(request, socketRequest.getAttachment())) return;
        boolean prefetch = socketRequest.isPrefetch();
        // CacheRequest.archive is zero-based, while stores, keys and paths use the one-based
        // group.
        int persistedGroup = request.archive + 1;
        long key = packKey(persistedGroup, request.file);
        boolean notified = false;
        try {
            request.buffer = buffer;
            CacheVerifier.CacheEntryInfo socketEntry = socketRequest.getHandle();
            boolean valid = socketEntry != null ? socketEntry.matches(buffer)
                : verifyAndStore(persistedGroup, request.file, buffer);
            if (!valid || !writeToCache(persistedGroup, request.file, buffer, socketEntry)) {
                request.setStatus("store failed", "socket bytes invalid or physical cache write failed");
                reportEvent(request, prefetch, "socket store", request.status);
                if (prefetch) System.err.println("[LoadingQueue] " + request.archive + "-" + request.file + " socket store failed bytes=" + (buffer == null ? 0 : buffer.length));
                request.buffer = null;
                // An urgent request comes from the background walk, so a failed store stops the
                // whole walk rather than leaving a gap it would loop on.
                if (request.urgent) stopBackground();
                return;
            }
            // Recording the entry hash as the source lets storeBytes skip re-hashing, because a
            // non-null expected digest counts as verified.
            if (socketEntry != null) request.source = socketEntry.sha256();
            if (!prefetch) prepared.storeBytes(persistedGroup, request.file, buffer, request.source);
            if (request.closed) markDone(persistedGroup, request.file);
            if (prefetch) {
                request.cancelled = socketEntry != null;
                request.setStatus("stored", "socket bytes=" + buffer.length);
                notified = notifyStored(request, buffer);
            } else request.buffer = null;
        } finally {
            prepared.unmarkActive(persistedGroup, request.file);
            // Gives the decode queue a terminal null for this request whenever the bytes were not
            // already delivered.
            if (prefetch && !notified) { request.buffer = null; notifyStored(request, null); }
            if (!prefetch) {
                inFlightKeys.remove(key); if (request.closed) prefetchKeys.remove(key);
            }
            releasePin(request, socketRequest.getAttachment()); signalChange();
        }
    }

    /**
     * Reaches loadRemote with readyConsumed false, and the socket branch there requires
     * readyConsumed, so the retry goes straight to HTTPS. If that submission is rejected, the
     * catch undoes the pin, the active mark and the in-flight keys that loadRemote would otherwise
     * clear.
     */
    private void onSocketFailure(com.alrevia.xyren.client.net.request.cache.CacheRequest socketRequest) {
        CacheRequest request = socketRequest.getSource();
        if (closed.get() || request == null) return;
        try {
            request.setStatus("fallback queued", request.status);
            if (socketRequest.isPrefetch() && !holdsPin(request, socketRequest.getAttachment())) return;
            loadRemote(request, socketRequest.isPrefetch(), socketRequest.isPersistent(), false,
                    socketRequest.getAttachment());
        } catch (RuntimeException rejected) {
            releasePin(request, socketRequest.getAttachment());
            prepared.unmarkActive(request.archive + 1, request.file);
            if (socketRequest.isPrefetch()) {
                request.buffer = null;
                notifyStored(request, null);
            } else {
                long key = packKey(request.archive + 1, request.file);
                inFlightKeys.remove(key); prefetchKeys.remove(key);
            }
        }
    }

    /**
     * Forwards only prefetch requests, and only while the manager is open and the client has an
     * OnDemandFetcher.
     */
    private void reportEvent(CacheRequest request, boolean prefetch, String phase, String outcome) {
        OnDemandFetcher callback = clientConfig == null ? null : clientConfig.onDemand;
        if (!closed.get() && prefetch && request != null && callback != null) callback.recordEvent(request, phase, outcome);
    }

    /**
     * Returns true only when the request was actually handed to OnDemandFetcher. Callers use this
     * to decide whether a terminal null is still owed.
     */
    private boolean notifyStored(CacheRequest request, byte[] terminal) {
        OnDemandFetcher callback = clientConfig == null ? null : clientConfig.onDemand;
        if (!closed.get() && callback != null) { callback.queueDecode(request, terminal); return true; }
        return false;
    }

    /**
     * A body is accepted only if all three hold: its length equals the expected length, it has the
     * XLC1 record layout, and it matches the entry's hash.
     */
    private static boolean entryMatches(
        CacheVerifier.CacheEntryInfo entry, byte[] data) {
    return data != null && data.length == entry.expectedLength() &&
            BlockStore.isXlc1Record(data) && entry.matches(data);
}

    /**
     * A body with a known entry and XLC1 layout is stored as a keyed record under the current
     * manifest. Anything else is written as a raw block indexed by file. Returns false when
     * closed, when the client has no stores, or when the mapped store slot is empty.
     */
    private boolean writeToCache(int group, int file, byte[] buffer, CacheVerifier.CacheEntryInfo entry) {
        BlockStore[] caches = clientConfig == null ? null : clientConfig.caches;
        if (closed.get() || caches == null) return false;
        BlockStore cache = caches[GameCache.legacyToCacheId(group)];
        if (cache == null) return false;
        if (entry != null && BlockStore.isXlc1Record(buffer)) {
            return entry.matches(buffer) && cache.putKeyedRecord(file, CacheVerifier.currentManifest(),
                entry.path(), entry.sha256(), buffer);
        }
        return buffer != null && cache.writeBlock(buffer.length, buffer, file);
    }

    /**
     * Leading slashes are stripped, then "legacy/..." maps under "game/" and anything else under
     * "cache/". For example, "/legacy/a" becomes "game/legacy/a". Socket bytes are accepted when
     * longer than one byte and either matching the manifest entry or belonging to an untracked
     * path. Otherwise up to three HTTPS attempts rotate through the fetchers, backing off only on
     * retryable results.
     */
    public byte[] fetchResource(String path, boolean bypassCache) {
        if (closed.get()) return null;
        if (!bypassCache && !socketDisabled) {
            String logicalPath = path == null ? "" : path;
            while (logicalPath.startsWith("/")) logicalPath = logicalPath.substring(1);
            String cachePath = logicalPath.startsWith("legacy/")
                    ? "game/" + logicalPath : "cache/" + logicalPath;
            CacheVerifier.CacheEntryInfo entry = CacheVerifier.findEntry(cachePath);
            byte[] data = ensureSocketClient().fetchBytes(
                    entry == null ? cachePath : entry.path());
            if (data != null && data.length > 1 && (entry != null
                    ? entryMatches(entry, data) : !CacheVerifier.isTracked(cachePath))) {
                return data;
            }
        }
        for (int attempt = 0; attempt < 3; attempt++) {
            HttpRequest.FetchResult result = bypassCache
                    ? nextFetcher().fetchFresh(path) : nextFetcher().fetchCached(path);
            if (result.getKind() == HttpRequest.FetchResult.Kind.SUCCESS) return result.getBody();
            if (result.getKind() != HttpRequest.FetchResult.Kind.RETRYABLE) return null;
            if (!waitBackoff(result.getRetryAfterMillis())) return null;
        }
        return null;
    }

    /**
     * Only "cache/" and "game/" paths are served. A resolveEntry failure means metadata is
     * unavailable and yields null. On HTTPS, "cache/" paths drop their prefix and go through the
     * caching fetch, while "game/" paths are fetched fresh with the full path. An interrupted
     * thread skips both the socket and the retries.
     */
    public byte[] fetchCached(String path, boolean bypassCache) {
        if (closed.get()) return null;
        if (path == null || (!path.startsWith("cache/") && !path.startsWith("game/"))) return null;
        CacheVerifier.CacheEntryInfo entry;
        try { entry = CacheVerifier.resolveEntry(path, bypassCache); }
        catch (IllegalStateException e) { return null; }
        String pool = entry == null ? path : entry.path();
        if (!socketDisabled && !Thread.currentThread().isInterrupted()) {
            byte[] data = ensureSocketClient().fetch(pool, bypassCache);
            if (data != null && (entry != null
                    ? entryMatches(entry, data) : !CacheVerifier.isTracked(path))) return data;
        }
        for (int attempt = 0; attempt < 3 && !Thread.currentThread().isInterrupted(); attempt++) {
            HttpRequest.FetchResult result = path.startsWith("cache/")
                    ? nextFetcher().fetchCached(path.substring("cache/".length()))
                    : nextFetcher().fetchFresh(path);
            if (result.isSuccess()) {
                return entry == null || entryMatches(entry, result.getBody())
                ? result.getBody() : null;
            }
            if (result.getKind() != HttpRequest.FetchResult.Kind.RETRYABLE) return null;
            if (!waitBackoff(result.getRetryAfterMillis())) return null;
        }
        return null;
    }

    /**
     * Clamps the server's retry hint to between 3 and 60 seconds: 0 ms waits 3000, 120000 ms waits
     * 60000. Returns false when the wait was canceled, which ends the caller's retry loop.
     */
    private static boolean waitBackoff(long millis) {
        return HttpRequest.sleepUnlessCanceled(Math.max(3000, Math.min(millis, 60000)));
    }

    /**
     * Resets the current counter objects in place, unlike restart, which replaces them.
     */
    public void resetCounters() {
        foregroundCount.set(0);
        backgroundCount.set(0);
        warmupCount.set(0);
    }

    /**
     * Rebuilds all worker state under poolLock. It cancels prepared loads, shuts both pools and
     * cancels their queued tasks, interrupts workers, clears keys, and snapshots then clears the
     * pins. It stops the socket transport, creates fresh counters and pools, and finally resubmits
     * each snapshotted request. Clearing the pins first makes every old task fail its holdsPin
     * check and exit, while each resubmission gets a new token.
     */
    public void restart() {
        synchronized (poolLock) {
            if (closed.get()) return;
            prepared.cancel(); shutdownPool(fastExecutor);
            if (activeExecutor != fastExecutor) shutdownPool(activeExecutor);
            shutdownPool(slowExecutor);
            for (Thread worker : poolThreads) HttpRequest.cancelThreadAndInterrupt(worker, false);
            inFlightKeys.clear(); prefetchKeys.clear();
            List<CacheRequest> pinned;
            synchronized (pinnedRequests) {
                pinned = new ArrayList<>(pinnedRequests.keySet());
                pinnedRequests.clear();
            }
            if (socketClient != null) { socketClient.stop(); socketClient.interruptThreads(); socketClient = null; }
            // New objects, so tasks still running from before decrement the counters they
            // captured, not these.
            foregroundCount = new AtomicInteger(); backgroundCount = new AtomicInteger(); warmupCount = new AtomicInteger();
            initialize(); prepared.resume();
            for (CacheRequest pinnedRequest : pinned) submit(pinnedRequest, true);
        }
    }

    /**
     * Stops new submissions, then drains the queue and cancels each FutureTask without
     * interrupting it. Cancelling runs done(), which releases the PreparedCache load slot held by
     * a drained wrapper.
     */
    private static void shutdownPool(ExecutorService pool) {
        if (pool == null) return;
        pool.shutdown();
        if (pool instanceof ThreadPoolExecutor) {
            List<Runnable> drained = new ArrayList<>();
            ((ThreadPoolExecutor) pool).getQueue().drainTo(drained);
            for (Runnable task : drained) if (task instanceof Future<?>) ((Future<?>) task).cancel(false);
        }
    }

    /**
     * True for pool workers, socket writer threads, the download thread, and any thread a
     * transport reports as its own. close uses this to refuse calls it could never finish.
     */
    private boolean isOwnThread() {
        Thread current = Thread.currentThread();
        if (poolThreads.contains(current) || socketThreads.contains(current) || current == downloadThread)
            return true;
        for (SocketCacheTransport socket : socketClients) if (socket.isCallingThreadOwned()) return true;
        return false;
    }

    /**
     * Only the first caller performs the shutdown; concurrent callers wait on closeLock and then
     * return or rethrow the same failure. The interrupt flag is cleared for the duration, so the
     * joins below are not cut short, and restored at the end. Order matters: closed is set under
     * both locks, new work and sockets are stopped, threads are interrupted, then each socket,
     * pool, writer and download thread is awaited before storage closes.
     */
    @Override
    public void close() throws IOException {
        // Any thread owned by the manager would end up waiting for itself in the joins below.
        if (isOwnThread()) throw new IOException("cache close requires an external lifecycle owner");
        boolean interrupted = Thread.interrupted();
        IOException failure = null;
        synchronized (closeLock) {
            while (closing && !closeFinished) {
                try { closeLock.wait(); } catch (InterruptedException e) { interrupted = true; }
            }
            if (closeFinished) {
                if (interrupted) Thread.currentThread().interrupt();
                if (closeFailure != null) throw closeFailure;
                return;
            }
            closing = true;
        }
        try {
            List<ExecutorService> services;
            List<SocketCacheTransport> sockets;
            Thread download;
            synchronized (poolLock) {
                // Holding this as well as poolLock stops ensureSocketClient and startBackground
                // from creating anything after the snapshot.
                synchronized (this) {
                    closed.set(true);
                    if (fastExecutor != null) executors.add(fastExecutor);
                    if (activeExecutor != null) executors.add(activeExecutor);
                    if (slowExecutor != null) executors.add(slowExecutor);
                    services = new ArrayList<>(executors);
                    sockets = new ArrayList<>(socketClients);
                    download = downloadThread; socketClient = null;
                }
            }
            stopBackground(); prepared.cancel();
            synchronized (pinnedRequests) { pinnedRequests.clear(); }
            for (SocketCacheTransport socket : sockets) socket.stop();
            for (ExecutorService pool : services) shutdownPool(pool);
            for (Thread worker : poolThreads) HttpRequest.cancelThreadAndInterrupt(worker, false);
            for (SocketCacheTransport socket : sockets) socket.interruptThreads();
            if (download != null) HttpRequest.cancelThreadAndInterrupt(download, false);
            signalChange();
            for (SocketCacheTransport socket : sockets) {
                boolean stopped = false;
                while (!stopped) {
                    try { socket.awaitStopped(); stopped = true; }
                    catch (InterruptedException e) { interrupted = true; }
                }
            }
            for (ExecutorService pool : services) {
                boolean stopped = false;
                // Workers are interrupted again on each 100 ms poll, because a task that started
                // after the first interrupt would otherwise block termination.
                while (!stopped) {
                    for (Thread worker : poolThreads) HttpRequest.cancelThreadAndInterrupt(worker, false);
                    try { stopped = pool.awaitTermination(100, TimeUnit.MILLISECONDS); }
                    catch (InterruptedException ignored) { interrupted = true; }
                }
            }
            for (Thread thread : new ArrayList<>(socketThreads)) while (thread.isAlive()) {
                try { thread.join(); }
                catch (InterruptedException ignored) { interrupted = true; }
            }
            if (download != null) while (download.isAlive()) {
                HttpRequest.cancelThreadAndInterrupt(download, false);
                try { download.join(100); } catch (InterruptedException ignored) { interrupted = true; }
            }
            inFlightKeys.clear(); prefetchKeys.clear();
            if (storage != null) storage.close();
        } catch (IOException e) {
            failure = e;
        } catch (RuntimeException e) {
            // Any runtime failure is wrapped, so every waiting caller sees the same IOException
            // type.
            failure = new IOException("cache terminal shutdown failed", e);
        } finally {
            synchronized (closeLock) {
                closeFailure = failure; closeFinished = true; closeLock.notifyAll();
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        if (failure != null) throw failure;
    }

    /**
     * Requires clientConfig and its OnDemandFetcher to be non-null. getArchiveSize takes the
     * zero-based index. The checkpoint is loaded after the totals are replaced, so its counts are
     * clamped to the new sizes.
     */
    public void loadCounts(boolean autoStart) {
        modelsTotal = clientConfig.onDemand.getArchiveSize(ARCHIVE_MODELS - 1);
        animationsTotal = clientConfig.onDemand.getArchiveSize(ARCHIVE_ANIMATIONS - 1);
        mapsTotal = clientConfig.onDemand.getArchiveSize(ARCHIVE_MAPS - 1);
        texturesTotal = TrigTables.textureCount;
        ARCHIVE_LIMITS[ARCHIVE_TEXTURES - 1][1] = texturesTotal;
        archiveTotals = new int[] { modelsTotal, animationsTotal, musicTotal, mapsTotal, texturesTotal };
        loadCheckpoint();
        initialized = true;
        if (autoStart) startBackground();
    }

    // Archives 0 and 5 use the file id as the remote id; the others are offset by one.
    private static int remoteIndex(int group, int file) {
        // For example, maps file 10 is remote id 11, while textures file 10 stays 10.
        return group == 0 || group == ARCHIVE_TEXTURES ? file : file + 1;
    }

    static boolean isMusicArchive(int group) { return group == ARCHIVE_MUSIC; }

    /**
     * Requires more than one byte, and music bodies must also be Ogg data.
     */
    static boolean validateFor(int group, byte[] data) {
        return data != null && data.length > 1 && (!isMusicArchive(group) || OggMusicPlayer.isOgg(data));
    }

    private HttpRequest.FetchResult fetchFor(int group, int file) {
        return fetchRemote(group, file, null);
    }

    /**
     * Music is fetched from the music endpoint by remote id as a string. Other archives are
     * fetched by manifest entry when one is known, otherwise by group and remote id.
     */
    private HttpRequest.FetchResult fetchRemote(
        int group, int file, CacheVerifier.CacheEntryInfo entry) {
    int remoteId = remoteIndex(group, file);
    if (isMusicArchive(group)) return nextMusicFetcher().fetchCached(Integer.toString(remoteId));
    return entry != null ? nextFetcher().fetchEntry(entry)
            : nextFetcher().fetchArchive(group, remoteId);
}

    private static int toZeroBased(int group) { return group - 1; }

    /**
     * The group occupies the high 32 bits and the file the low 32 bits, masked as unsigned. For
     * example, packKey(4, 7) is 0x0000000400000007, and a file of -1 fills only the low half, so
     * it never changes the group bits.
     */
    private static long packKey(int group, int file) {
        return (((long) group) << 32) | (file & 0xffffffffL);
    }

    /**
     * A prepared record under the current manifest counts as cached. Otherwise the raw block is
     * read and verified.
     */
    private boolean hasCached(int group, int file) {
        if (loadPrepared(group, file) != null) return true;
        return verifyAndStore(group, file, readLocal(group, file));
    }

    /**
     * Music never has prepared records. The record key is the manifest hash plus
     * "cache/group/remote"; a read error is treated as a miss.
     */
    private byte[] loadPrepared(int group, int file) {
        if (isMusicArchive(group)) return null;
        String url = CacheVerifier.currentManifest();
        BlockStore[] caches = clientConfig == null ? null : clientConfig.caches;
        if (closed.get() || url == null || caches == null) return null;
        BlockStore cache = caches[GameCache.legacyToCacheId(group)];
        if (cache == null) return null;
        try { return cache.getRecord(url, "cache/" + group + "/" + remoteIndex(group, file), null); }
        catch (IOException e) { return null; }
    }

    private byte[] readLocal(int group, int file) {
        BlockStore[] caches = clientConfig == null ? null : clientConfig.caches;
        if (closed.get() || caches == null) return null;
        BlockStore cache = caches[GameCache.legacyToCacheId(group)];
        return cache == null ? null : cache.readBlock(file);
    }

    /**
     * Does not write anything: it only returns whether data is acceptable. Paths the manifest
     * tracks must match its hash. Untracked data must pass validateFor, and maps must also pass
     * OnDemandFetcher.isArchiveValid.
     */
    private boolean verifyAndStore(int group, int file, byte[] data) {
        if (closed.get()) return false;
        if (isMusicArchive(group)) return validateFor(group, data);
        String path = "cache/" + group + "/" + remoteIndex(group, file);
        if (CacheVerifier.isTracked(path)) return CacheVerifier.verifyPath(path, data);
        OnDemandFetcher callback = clientConfig == null ? null : clientConfig.onDemand;
        return validateFor(group, data) &&
            (group != ARCHIVE_MAPS || (callback != null && callback.isArchiveValid(file, data)));
    }

    /**
     * Always returns true; the finally block runs the same cleanup as the network paths. A pinned
     * request whose token has changed skips delivery but is still unmarked.
     */
    private boolean completeLocal(
        CacheRequest request, boolean pinned, Object attachment, byte[] data) {
    if (closed.get()) return true;
    int persistedGroup = request.archive + 1;
    try {
        if (pinned && !holdsPin(request, attachment)) return true;
        prepared.storeBytes(persistedGroup, request.file, data, request.source);
        if (request.closed) markDone(persistedGroup, request.file);
        if (pinned) {
            request.setStatus("local", "verified pinned generation, bytes=" + data.length);
            notifyStored(request, data);
        }
        return true;
    } finally {
        prepared.unmarkActive(persistedGroup, request.file);
        if (!pinned) {
            long key = packKey(persistedGroup, request.file);
            inFlightKeys.remove(key);
            prefetchKeys.remove(key);
        }
        releasePin(request, attachment);
        signalChange();
    }
}

    private boolean enqueueDefault(int group, int file) { return admit(group, file, false, 0, false); }

    /**
     * Admits a background or default request with retries and closed flags set, and readyConsumed
     * off.
     */
    private boolean admit(int group, int file, boolean urgent, int retries, boolean closed) {
        return admit(group, file, urgent, retries, closed, false);
    }

    /**
     * Refuses a key that a pending prepared load depends on, so both paths never fetch the same
     * file. The capacity check and the add share one lock among admitters, so concurrent admits
     * cannot overshoot the cap. For urgent walk requests, retries carries the walk generation,
     * which the HTTPS loop compares with isCurrent. closed marks requests whose completion
     * advances the walk's progress.
     */
    private boolean admit(
        int group, int file, boolean urgent, int retries,
        boolean closed, boolean readyConsumed) {
    if (prepared.hasPendingFor(group, file)) return false;
    long key = packKey(group, file);
    synchronized (inFlightKeys) {
        if (!hasCapacity()) return false;
        if (!inFlightKeys.add(key)) return false;
    }
    CacheRequest request = new CacheRequest(toZeroBased(group), file);
    request.urgent = urgent;
    request.retries = retries;
    request.closed = closed;
    if (closed) prefetchKeys.add(key);
    try {
        submitTask(request, false, false, readyConsumed);
        return true;
    } catch (RuntimeException e) {
        inFlightKeys.remove(key);
        prefetchKeys.remove(key);
        throw e;
    }
}

    /**
     * Returns false both when the map is already cached and when admission is refused, so callers
     * cannot tell these apart.
     */
    public boolean requestMap(int mapId) {
        if (mapId < 0 || !initialized || !hasCapacity()) return false;
        if (hasCached(ARCHIVE_MAPS, mapId)) return false;
        return enqueueDefault(ARCHIVE_MAPS, mapId);
    }

    public boolean hasMap(int mapId) {
        return mapId >= 0 && hasCached(ARCHIVE_MAPS, mapId);
    }

    /**
     * Admits with readyConsumed set, so the pool task rechecks the cache before any network
     * access.
     */
    public boolean requestTexture(int textureId) {
        if (textureId <= 0 || textureId >= modelsTotal || !initialized || !hasCapacity()) return false;
        return admit(ARCHIVE_MODELS, textureId, false, 0, false, true);
    }

    /**
     * Background work also yields whenever OnDemandFetcher has any active request.
     */
    public boolean hasCapacity() {
        return !closed.get() && inFlightKeys.size() < (socketDisabled ? 4 : 512) && pendingDownloads() == 0;
    }

    private int pendingDownloads() {
        OnDemandFetcher callback = clientConfig == null ? null : clientConfig.onDemand;
        return closed.get() || callback == null ? 0 : callback.activeRequestCount();
    }

    public void signalChange() {
        synchronized (progressLock) { progressLock.notifyAll(); }
    }

    /**
     * Waits at most five seconds. Returns false when the generation is stale or the thread was
     * interrupted; the interrupt flag is restored so outer loops can see it.
     */
    private boolean waitFor(int workerGeneration) {
        synchronized (progressLock) {
            if (!isCurrent(workerGeneration)) return false;
            try {
                progressLock.wait(TimeUnit.NANOSECONDS.toMillis(WAIT_NANOS));
                return true;
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    private boolean isCurrent(int workerGeneration) {
        return backgroundRunning && generation.get() == workerGeneration;
    }

    /**
     * Returns once fewer than maxPending keys are in flight and no on-demand work is active, or
     * when the generation goes stale. The check and the wait happen under progressLock, so a
     * signalChange cannot slip in between them.
     */
    private void waitIdle(int maxPending, int workerGeneration) {
        while (isCurrent(workerGeneration)) {
            maybeFlush();
            synchronized (progressLock) {
                if (inFlightKeys.size() < maxPending && pendingDownloads() == 0) return;
                if (!waitFor(workerGeneration)) return;
            }
        }
    }

    /**
     * Runs before the archive walk. It throttles each model through waitIdle and skips ids outside
     * 1..modelsTotal-1 and models already cached.
     */
    private void prefetchModels(int maxPending, int workerGeneration) {
        for (int id : ItemDef.prefetchModelIds()) {
            if (!isCurrent(workerGeneration)) break;
            waitIdle(maxPending, workerGeneration);
            if (!isCurrent(workerGeneration)) break;
            if (id > 0 && id < modelsTotal && !hasCached(ARCHIVE_MODELS, id)) enqueueDefault(ARCHIVE_MODELS, id);
        }
    }

    /**
     * Synchronized with close, so a thread is never started after close took its snapshot. The
     * token captured here is what the worker compares against generation.
     */
    public synchronized boolean startBackground() {
        if (!closed.get() && !backgroundRunning && !downloaderScheduled) {
            int token = generation.incrementAndGet();
            backgroundRunning = true; downloaderScheduled = true;
            Thread worker = new Thread(new Runnable() {
                @Override public void run() { downloadLoop(token); }
            }, "CacheBackgroundDownloader");
            worker.setDaemon(true); downloadThread = worker; worker.start(); return true;
        }
        return false;
    }

    /**
     * Bumping generation invalidates the running worker's token even if startBackground runs again
     * before the worker notices.
     */
    public synchronized void stopBackground() {
        backgroundRunning = false; generation.incrementAndGet(); signalChange();
    }

    /**
     * Runs on the caller's thread. It does nothing useful unless backgroundRunning is already
     * true, because isCurrent fails otherwise.
     */
    public void runBackground() { downloadLoop(generation.get()); }

    /**
     * For each archive in walk order, resumes from the checkpointed count; textures start no lower
     * than 1. Files missing from the manifest and files already cached are counted done, and the
     * rest are admitted as urgent. When admission is refused, file-- retries the same file after a
     * wait. After each archive it waits for that archive's prefetch keys, then writes a
     * checkpoint. A rejection after close is swallowed.
     */
    private void downloadLoop(int workerGeneration) {
        int maxPending = socketDisabled ? 4 : 512;
        try {
            prefetchModels(maxPending, workerGeneration);
            for (int[] entry : ARCHIVE_LIMITS) {
                if (!isCurrent(workerGeneration)) break;
                int group = entry[0]; int index = toZeroBased(group); currentArchive = index;
                int startFile = group == ARCHIVE_TEXTURES
                        ? Math.max(1, archiveLoaded[index]) : archiveLoaded[index];
                if (group == ARCHIVE_TEXTURES && archiveLoaded[index] < 1 && archiveTotals[index] > 0)
                    archiveLoaded[index] = 1;
                for (int file = startFile; file < archiveTotals[index] && isCurrent(workerGeneration); file++) {
                    maybeFlush(); waitIdle(maxPending, workerGeneration); if (!isCurrent(workerGeneration)) break;
                    if (!isArchiveReady(group, file)) markDone(group, file);
                    else if (hasCached(group, file)) markDone(group, file);
                    else if (!admit(group, file, true, workerGeneration, true)) {
                        // Decrementing here cancels the loop's increment, so a refused file is
                        // retried rather than skipped.
                        file--;
                        if (!waitFor(workerGeneration)) break;
                    }
                }
                waitPrefetch(group, workerGeneration); flushProgress();
            }
            if (isCurrent(workerGeneration)) currentArchive = archiveTotals.length;
        } catch (RejectedExecutionException e) {
            if (!closed.get()) throw e;
        } finally {
            // The interrupt flag is cleared so the checkpoint write is not disturbed, and restored
            // afterwards.
            boolean interrupted = Thread.interrupted();
            try {
                flushProgress();
            } finally {
                downloaderScheduled = false;
                synchronized (this) {
                    if (downloadThread == Thread.currentThread()) downloadThread = null;
                }
                if (interrupted) Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * With a manifest, the file must appear in it. Without one, the prepared index must list it,
     * or no index has been loaded yet.
     */
    private boolean isArchiveReady(int group, int file) {
        String manifest = CacheVerifier.currentManifest();
        if (manifest != null) {
            return CacheVerifier.findEntry("cache/" + group + "/" + remoteIndex(group, file)) != null;
        }
        return prepared.isAvailable(group, file);
    }

    /**
     * Checks the high 32 bits of each key against the group. The check is repeated under
     * progressLock, so a completion signalled between the first scan and the wait is not missed.
     */
    private void waitPrefetch(int group, int workerGeneration) {
        long archiveBits = ((long) group) << 32;
        while (isCurrent(workerGeneration)) {
            maybeFlush();
            boolean found = false;
            for (long key : prefetchKeys) {
                if ((key & 0xffffffff00000000L) == archiveBits) { found = true; break; }
            }
            if (!found) return;
            synchronized (progressLock) {
                boolean stillFound = false;
                for (long key : prefetchKeys) {
                    if ((key & 0xffffffff00000000L) == archiveBits) { stillFound = true; break; }
                }
                if (!stillFound) return;
                if (!waitFor(workerGeneration)) return;
            }
        }
    }

    /**
     * Advances a contiguous watermark. With loaded 10, file 12 only sets bit 12. File 10 then
     * folds bit 10 and stops at the empty bit 11, giving 11. File 11 then folds 11 and 12, giving
     * 13. Textures treat a count of 0 as 1, and bits at or past the total are never folded.
     */
    private synchronized void markDone(int group, int file) {
        int index = toZeroBased(group);
        int loaded = archiveLoaded[index];
        if (group == ARCHIVE_TEXTURES && loaded == 0) loaded = 1;
        if (file < loaded) return;
        pendingBits[index].set(file);
        while (loaded < archiveTotals[index] && pendingBits[index].get(loaded)) {
            pendingBits[index].clear(loaded);
            loaded++;
        }
        archiveLoaded[index] = loaded; signalChange();
    }

    private void maybeFlush() {
        if (System.nanoTime() - lastFlushNanos >= WAIT_NANOS) flushProgress();
    }

    /**
     * flushLock keeps concurrent flushes from interleaving their file writes. The counters are
     * copied under the monitor that markDone holds.
     */
    private void flushProgress() {
        synchronized (flushLock) {
            lastFlushNanos = System.nanoTime();
            int[] counters = null;
            synchronized (this) {
                counters = archiveLoaded.clone();
            }
            if (Arrays.equals(counters, lastSavedArchives)) return;
            saveCheckpoint(counters);
        }
    }

    /**
     * With a manifest, progress is kept per manifest hash in its own subdirectory, so a new
     * manifest starts from zero instead of reusing old counts.
     */
    private File cacheFile() {
        String manifest = CacheVerifier.currentManifest();
        return manifest == null
                ? new File(SignLink.getCacheDirPath(), "cache.dat")
                : new File(new File(SignLink.getCacheDirPath(), "xyren-warmup-v1"), manifest + ".dat");
    }

    /**
     * Flushes every block store before writing the counters, so saved progress never runs ahead of
     * the data it counts. The five ints (20 bytes) go to a temporary file, are synced, then
     * renamed over the old checkpoint, atomically where supported. lastSavedArchives changes only
     * on success, so a failed save is retried at the next flush.
     */
    private void saveCheckpoint(int[] counters) {
        File output = cacheFile(); File temporary = new File(output.getPath() + ".tmp");
        try {
            File parent = output.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory())
                throw new IOException("could not create generation warmup directory");
            BlockStore[] caches = clientConfig == null ? null : clientConfig.caches;
            if (caches != null) for (BlockStore cache : caches) if (cache != null) cache.flush();
            try (RandomAccessFile file = new RandomAccessFile(temporary, "rw")) {
                file.setLength(0);
                for (int value : counters) file.writeInt(value);
                file.getFD().sync();
            }
            try {
                Files.move(temporary.toPath(), output.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary.toPath(), output.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            }
            lastSavedArchives = counters;
            System.out.println("[CacheWarmup] checkpoint models=" + counters[0]
                + " animations=" + counters[1] + " maps=" + counters[3]
                + " textures=" + counters[4]);
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
        finally { if (temporary.exists() && !temporary.equals(output)) temporary.delete(); }
    }

    /**
     * Any length other than the 20 bytes of five ints is ignored. Each count is clamped to its
     * current total.
     */
    private synchronized void loadCheckpoint() {
        File input = cacheFile();
        if (!input.exists()) return;
        try {
            if (input.length() != 20) {
                System.err.println("[Cache] Ignoring invalid cache.dat length " + input.length());
                return;
            }
            RandomAccessFile file = new RandomAccessFile(input, "r");
            modelsLoaded = file.readInt(); animationsLoaded = file.readInt();
            musicLoaded = file.readInt(); mapsLoaded = file.readInt(); texturesLoaded = file.readInt();
            file.close();
            modelsLoaded = clampCount(modelsLoaded, modelsTotal);
            animationsLoaded = clampCount(animationsLoaded, animationsTotal);
            musicLoaded = clampCount(musicLoaded, musicTotal);
            mapsLoaded = clampCount(mapsLoaded, mapsTotal);
            texturesLoaded = clampCount(texturesLoaded, texturesTotal);
            archiveLoaded = new int[] { modelsLoaded, animationsLoaded, musicLoaded, mapsLoaded, texturesLoaded };
            lastSavedArchives = archiveLoaded.clone();
        } catch (FileNotFoundException e) { e.printStackTrace(); }
        catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * A non-positive total forces 0. For example, 9000 against 6831 gives 6831, and -3 against 100
     * gives 0.
     */
    private static int clampCount(int count, int total) {
        if (total <= 0) return 0;
        if (count < 0) return 0;
        if (count > total) return total;
        return count;
    }

    public void submit(CacheRequest data, boolean strongRef) { submit(data, strongRef, false); }

    public void submit(CacheRequest data, boolean strongRef, boolean background) {
        submitTask(data, strongRef, background, false);
    }

    /**
     * A pinned (strongRef) request gets a fresh token object; a request that is already pinned or
     * finished is ignored. Pinned requests go to the fast pool with prefetch priority, others to
     * the slow pool. The task rechecks the pin, and with readyConsumed it ends early when the file
     * is already cached. A rejected submission is cleaned up, then rethrown for unpinned requests
     * while the manager is open.
     */
    private void submitTask(
        CacheRequest data, boolean strongRef, boolean background, boolean readyConsumed) {
    if (closed.get()) return;
    Object attachment;
    synchronized (pinnedRequests) {
        if (strongRef && (data.finished || pinnedRequests.containsKey(data))) return;
        attachment = strongRef ? new Object() : null;
        if (strongRef) pinnedRequests.put(data, attachment);
    }
    data.setStatus("admission queued", "checking pinned cache identity");
    try {
        (strongRef ? fastExecutor : slowExecutor).execute(
            new PrioritizedTask(() -> {
                if (closed.get() || (strongRef && !holdsPin(data, attachment))) return;
                try {
                    // Releases only the in-flight key, which admit added for this path.
                    if (readyConsumed && hasCached(data.archive + 1, data.file)) {
                        inFlightKeys.remove(packKey(data.archive + 1, data.file));
                        signalChange(); return;
                    }
                    loadRemote(data, strongRef, background, true, attachment);
                } catch (RuntimeException e) {
                    admissionFailed(data, strongRef, attachment, e);
                }
            }, strongRef));
    } catch (RuntimeException e) {
        admissionFailed(data, strongRef, attachment, e);
        if (!strongRef && !closed.get()) throw e;
    }
}

    /**
     * Pin ownership is read before the release at the end, so only the current holder delivers the
     * terminal null. Unpinned requests lose their keys, and an urgent one stops the background
     * walk.
     */
    private void admissionFailed(
        CacheRequest data, boolean strongRef, Object attachment, RuntimeException e) {
    boolean ownsPin = !strongRef || holdsPin(data, attachment);
    data.setStatus("admission failed", e.getClass().getSimpleName() + ": " + e.getMessage());
    reportEvent(data, strongRef, "admission", data.status);
    prepared.unmarkActive(data.archive + 1, data.file);
    if (strongRef && ownsPin) notifyStored(data, null);
    if (!strongRef) {
        long key = packKey(data.archive + 1, data.file);
        inFlightKeys.remove(key); prefetchKeys.remove(key);
        if (data.urgent) {
            stopBackground();
            if (!closed.get()) System.err.println("[CacheWarmup] admission failed: " + data.status);
        }
    }
    releasePin(data, attachment);
}

    /**
     * Compares tokens by identity. A request re-pinned by restart has a new token, so tasks
     * holding the old one see false and back off.
     */
    private boolean holdsPin(CacheRequest data, Object attachment) {
        synchronized (pinnedRequests) {
            return attachment != null && pinnedRequests.get(data) == attachment;
        }
    }

    /**
     * Removes the entry only for the matching token, so a late task cannot drop a newer pin.
     */
    private void releasePin(CacheRequest data, Object attachment) {
        synchronized (pinnedRequests) {
            if (attachment != null && pinnedRequests.get(data) == attachment)
                pinnedRequests.remove(data);
        }
        signalChange();
    }

    /**
     * Tries, in order: a prepared record, a verified local block, the socket transport, then an
     * HTTPS task. Marking the key active first keeps prepared loads off it until a completion path
     * unmarks it. The manifest entry is resolved once and kept in requestState, guarded by ready.
     * A music request for file -1 is finished immediately.
     */
    private void loadRemote(
        CacheRequest data, boolean strongRef, boolean background,
        boolean readyConsumed, Object attachment) {
    if (closed.get() || (strongRef && !holdsPin(data, attachment))) return;
    prepared.markActive(data.archive + 1, data.file);
    int group = data.archive; int file = data.file; long key = packKey(data.archive + 1, data.file);
    ExecutorService pool = activeExecutor;
    if (data.archive + 1 == ARCHIVE_MUSIC && data.file + 1 == 0) {
        releasePin(data, attachment); prepared.unmarkActive(data.archive + 1, data.file);
        if (!strongRef) inFlightKeys.remove(key);
        return;
    }
    if (!strongRef) data.buffer = null;
    boolean queuedSocket = false;
    String cachePath = "cache/" + (data.archive + 1) + "/" + remoteIndex(data.archive + 1, data.file);
    // Skipped for prefetch requests and for requests that already went through the local read
    // below, so a retry cannot loop on the same local data.
    if (!isMusicArchive(data.archive + 1) && !data.prefetch && !data.requested) {
        byte[] prepared = loadPrepared(data.archive + 1, data.file);
        if (prepared != null) { data.cancelled = true; completeLocal(data, strongRef, attachment, prepared); return; }
    }
    CacheVerifier.CacheEntryInfo requestEntry = data.requestState;
    boolean indexReady = true;
    if (!isMusicArchive(data.archive + 1) && !data.ready) {
        try {
            // Consumes the ready state only for pinned requests submitted with readyConsumed.
            requestEntry = CacheVerifier.resolveEntry(cachePath, strongRef && readyConsumed);
            data.requestState = requestEntry; data.ready = true;
        } catch (IllegalStateException e) {
            indexReady = false; data.setStatus("metadata unavailable", e.getMessage());
        }
    }
    CacheVerifier.CacheEntryInfo cacheEntry = requestEntry;
    String vfsPath = cacheEntry == null ? cachePath : cacheEntry.path();
    if (!isMusicArchive(data.archive + 1) && !data.prefetch && cacheEntry != null && !data.requested) {
        byte[] local = readLocal(data.archive + 1, data.file); data.requested = true;
        if (cacheEntry.matches(local)) {
            data.source = cacheEntry.sha256(); data.cancelled = true;
            completeLocal(data, strongRef, attachment, local); return;
        }
    }
    if (closed.get() || (strongRef && !holdsPin(data, attachment))) return;
    // Requires readyConsumed, which onSocketFailure passes as false, so a socket failure falls
    // through to HTTPS instead of re-queuing on the socket.
    if (indexReady && readyConsumed && !socketDisabled && !isMusicArchive(data.archive + 1)) {
        com.alrevia.xyren.client.net.request.cache.CacheRequest socketRequest =
                new com.alrevia.xyren.client.net.request.cache.CacheRequest(data.archive + 1,
                        remoteIndex(data.archive + 1, data.file), strongRef, background, data);
        socketRequest.setPath(vfsPath);
        socketRequest.setHandle(cacheEntry);
        socketRequest.setAttachment(attachment);
        queuedSocket = ensureSocketClient().enqueue(socketRequest);
        if (queuedSocket) data.setStatus("socket queued", "archive=" + (data.archive + 1)
            + " remote=" + remoteIndex(data.archive + 1, data.file));
    }
    if (queuedSocket) return;
    data.setStatus("HTTPS queued", "archive=" + (data.archive + 1)
        + " remote=" + remoteIndex(data.archive + 1, data.file));
    AtomicInteger counter;
    // Unpinned requests run on the fast pool under the background counter. Pinned maps, and pinned
    // models when preferFastLane is set, use the fast pool under the foreground counter. Other
    // pinned requests stay on activeExecutor under the background counter.
    if (!strongRef) { pool = fastExecutor; counter = backgroundCount;
} else if (group + 1 == ARCHIVE_MAPS) { counter = foregroundCount; pool = fastExecutor;
} else if (group + 1 == ARCHIVE_MODELS && Client.preferFastLane) { counter = foregroundCount; pool = fastExecutor;
} else counter = backgroundCount;
    counter.incrementAndGet();
    AtomicInteger currentWarmup = warmupCount;
    // Counted only for pinned, non-background model requests in a priority region.
    boolean ownsWarm = group + 1 == ARCHIVE_MODELS
            && RenderModel.isPriorityRegion(file) && strongRef && !background;
if (ownsWarm) currentWarmup.incrementAndGet();
    Runnable task = new Runnable() {
        @Override public void run() {
            boolean stored = false;
            try {
                if (data.archive + 1 == ARCHIVE_MUSIC && data.file + 1 == 0) return;
                // Urgent requests have no attempt cap, but the loop still ends once their walk
                // generation is stale.
                int attemptsRemaining = data.urgent ? Integer.MAX_VALUE : 3;
                boolean completed = false;
                for (int attempt = 0; !closed.get() && !HttpRequest.isCanceled() &&
                        !completed && attempt < attemptsRemaining &&
                        (!data.urgent || isCurrent(data.retries)); ) {
                    attempt++;
                    int archive = data.archive + 1;
                    data.setStatus("HTTPS active", "attempt=" + attempt);
                    HttpRequest.FetchResult result = fetchRemote(archive, data.file, cacheEntry);
                    // A pin that changed during the fetch ends the task silently; the finally
                    // block releases only what this task still holds.
                    if (strongRef && !holdsPin(data, attachment)) return;
                    if (result.getKind() != HttpRequest.FetchResult.Kind.SUCCESS) {
                        Throwable error = result.getError();
                        String detail = "attempt=" + attempt + " result=" + result.getKind()
                                + " status=" + result.getStatusCode()
                                + (error == null ? "" : " " + error.getClass().getSimpleName()
                                        + ": " + error.getMessage())
                                + " retryAfter=" + result.getRetryAfterMillis() + "ms";
                        data.setStatus("HTTPS " + result.getKind(), detail);
                        reportEvent(data, strongRef, "HTTPS", detail);
                        if (strongRef) System.err.println("[LoadingQueue] "
                            + data.archive + "-" + data.file + " " + detail);
                    }
                    switch (result.getKind()) {
                        case SUCCESS:
                            byte[] buffer = result.getBody(); data.buffer = buffer;
                            CacheVerifier.CacheEntryInfo handle = cacheEntry;
                            if (handle == null && !isMusicArchive(archive)) {
                                handle = CacheVerifier.findLegacyEntry(cachePath);
                                if (handle == null && BlockStore.isXlc1Record(buffer))
                                    handle = CacheVerifier.findEntry(cachePath);
                            }
                            // A five-byte body 0, 1, 2, 3, 4 is always rejected.
                            boolean v1Sentinel = buffer != null && buffer.length == 5
                                    && buffer[0] == 0 && buffer[1] == 1 && buffer[2] == 2
                                    && buffer[3] == 3 && buffer[4] == 4;
                            boolean invalidMusic = isMusicArchive(archive)
                                    && !validateFor(archive, buffer);
                            boolean matchedEntry = handle != null && entryMatches(handle, buffer);
                            boolean invalidMap = archive == ARCHIVE_MAPS
                                    && !matchedEntry
                                    && !verifyAndStore(archive, data.file, buffer);
                            // Outside music, a body with a known handle must match it. Without a
                            // handle, only tracked paths are hash-checked, so untracked bodies
                            // pass.
                            boolean invalidAsset = !isMusicArchive(archive)
                                    && (handle != null ? !matchedEntry
                                    : CacheVerifier.isTracked(cachePath)
                                    && !CacheVerifier.verifyPath(cachePath, buffer));
                            if (buffer == null || v1Sentinel || invalidMusic
                                    || invalidMap || invalidAsset) {
                                data.setStatus("invalid response", buffer == null ? "null body" : v1Sentinel ? "missing sentinel" : invalidAsset ? "asset hash does not match pinned generation" : invalidMap ? "map checksum does not match current index" : "invalid music payload");
                                reportEvent(data, strongRef, "HTTPS payload", data.status);
                                data.buffer = null;
                                // A null body or the five-byte body ends the request at once. Hash
                                // or payload mismatches are retried after a three-second backoff
                                // until attempts run out.
                                completed = (!invalidMusic && !invalidMap && !invalidAsset)
                                        || attempt >= attemptsRemaining || !waitBackoff(3000);
                                if (data.urgent) stopBackground();
                                break;
                            }
                            if (matchedEntry) data.source = handle.sha256();
                            // Unpinned bodies are checked against the prepared inventory before
                            // the write, and a mismatch there invalidates the inventory.
                            if (!strongRef) prepared.storeBytes(archive, data.file, buffer, data.source);
                            boolean persisted = writeToCache(archive, data.file, buffer, handle);
                            completed = true;
                            if (!persisted) {
                                data.setStatus("store failed", "physical cache write returned false; bytes="
                                        + buffer.length);
                                reportEvent(data, strongRef, "HTTPS store", data.status);
                                if (strongRef) System.err.println("[LoadingQueue] " + data.archive
                                    + "-" + data.file + " HTTPS store failed bytes=" + buffer.length);
                                data.buffer = null;
                                if (data.urgent) stopBackground();
                                break;
                            }
                            if (data.closed) markDone(archive, data.file);
                            if (strongRef) {
                                // Pinned bodies go to the decode queue. stored records whether
                                // that delivery happened, so the finally block owes no terminal
                                // null.
                                data.cancelled = matchedEntry;
                                data.setStatus("stored", "HTTPS bytes=" + buffer.length);
                                stored = notifyStored(data, buffer);
break;
                            }
                            data.buffer = null; break;
                        case NOT_FOUND:
                            data.buffer = null; completed = true;
                            if (data.closed) markDone(archive, data.file);
                            break;
                        case RETRYABLE:
                            // Urgent requests reset the count, so transient failures never exhaust
                            // them.
                            if (data.urgent) attempt = 0;
                            else if (attempt >= attemptsRemaining) { completed = true; }
                            if (!completed && !waitBackoff(result.getRetryAfterMillis())) { completed = true; }
                            break;
                        case PERMANENT_FAILURE:
                            data.buffer = null; completed = true;
                            if (data.urgent) stopBackground();
                            break;
                        case CANCELED:
                            data.buffer = null; completed = true;
                            // Restores the interrupt so the loop's cancellation check and the pool
                            // can see it.
                            Thread.currentThread().interrupt();
                            break;
                        default:
                            data.buffer = null; completed = true;
                    }
                }
            } catch (Exception e1) { data.setStatus("HTTPS failed",
                    e1.getClass().getSimpleName() + ": " + e1.getMessage());
                reportEvent(data, strongRef, "HTTPS exception", data.status);
                System.out.println("e1 in CacheRequest");
                e1.printStackTrace(); if (data.urgent) stopBackground();
            } finally {
                // Pin ownership is read before releasePin runs. Counters are decremented on the
                // objects captured above, so a restart in between stays consistent.
                boolean holdsPin = !strongRef || holdsPin(data, attachment);
                prepared.unmarkActive(data.archive + 1, data.file);
                if (strongRef && holdsPin && !stored) {
                    data.buffer = null; notifyStored(data, null);
                }
                counter.decrementAndGet();
                if (ownsWarm) currentWarmup.decrementAndGet();
                if (!strongRef) {
                    inFlightKeys.remove(key); if (data.closed) prefetchKeys.remove(key);
                }
                releasePin(data, attachment);
            }
        }
    };
    // The third argument gives pinned HTTPS tasks the age bonus in PrioritizedTask ordering.
    try { pool.execute(new PrioritizedTask(task, strongRef, true)); }
    catch (RuntimeException e) {
        releasePin(data, attachment);
        data.setStatus("queue rejected", e.getClass().getSimpleName() + ": " + e.getMessage());
        reportEvent(data, strongRef, "HTTPS admission", data.status);
        prepared.unmarkActive(data.archive + 1, data.file);
        counter.decrementAndGet();
        if (ownsWarm) currentWarmup.decrementAndGet();
        if (!strongRef) inFlightKeys.remove(key);
        throw e;
    }
}

    /**
     * Rotates through the eight fetchers: index 7 returns fetcher 7 and wraps to 0.
     */
    public synchronized CacheVerifier nextFetcher() {
        int current = fetcherIndex;
        if (++fetcherIndex >= fetchers.length) fetcherIndex = 0;
        return fetchers[current];
    }

    private synchronized CacheVerifier nextMusicFetcher() {
        int current = musicFetcherIndex;
        if (++musicFetcherIndex >= musicFetchers.length) musicFetcherIndex = 0;
        return musicFetchers[current];
    }

    /**
     * Keeps the inventory index plus loaded model and texture blobs for the current manifest.
     * Every change of manifest, cancellation or mismatch bumps indexGeneration, and asynchronous
     * tasks compare against it before publishing. At most two loads run at once on the outer fast
     * pool. entries and modelIndexes are access-ordered so iteration evicts the least recently
     * used first. loadedSlots reserves inventory slots while a prepared load covers them.
     */
    public final class PreparedCache {
        private static final String PREPARED_PREFIX = "xyren-prepared/v1/";
        private static final int MAX_PREPARED_BYTES = 8 * 1024 * 1024;
        /**
         * Holds keys "0/2" and "0/5". start runs only when both are present.
         */
        private final Map<String, String> bootstrapHashes = new HashMap<>();
        /**
         * Keys (group, remote id) currently fetched by loadRemote; prepared loads refuse to depend
         * on them.
         */
        private final Set<Long> pinnedKeys = new HashSet<>();
        private final BitSet loadedSlots = new BitSet();
        private final LinkedHashMap<String, PreparedLoad> entries =
                new LinkedHashMap<>(32, 0.75f, true);
        private final LinkedHashMap<Integer, Map<String, PreparedDescriptor>> modelIndexes =
                new LinkedHashMap<>(16, 0.75f, true);
        private final Set<Integer> pendingModels = new HashSet<>();
        private final LinkedHashSet<Integer> queuedArchives = new LinkedHashSet<>();
        private final Map<Integer, long[]> modelDeps = new HashMap<>();
        private final Map<Integer, Integer> modelCursor = new HashMap<>();
        private final Map<Integer, Iterator<Map.Entry<String, PreparedDescriptor>>> modelIterators = new HashMap<>();
        private volatile PreparedIndex index;
        private volatile int indexGeneration;
        private final Object writeLock = new Object();
        private boolean starting;
        private boolean invalidated;
        private long nextRefresh;
        private String currentManifest;
        private final AtomicInteger activeLoads = new AtomicInteger();
        private long cachedBytes;
        private final File directory = new File(SignLink.getDataDirPath(), "xyren-prepared/v1/");

        public int getIndexVersion() { return indexGeneration; }

        /**
         * Only the animation and texture archives are accepted. A repeated hash is ignored. A
         * changed hash discards all loaded state and clears invalidated, and once both hashes are
         * known, loading restarts.
         */
        public synchronized void acceptManifest(int archive, byte[] manifest) {
            if ((archive != ARCHIVE_ANIMATIONS && archive != ARCHIVE_TEXTURES) || manifest == null) return;
            String key = "0/" + archive;
            String hash = CacheVerifier.digestFor("cache/0/" + archive, manifest);
            if (hash.equals(bootstrapHashes.put(key, hash))) return;
            indexGeneration++; index = null; entries.clear(); modelIndexes.clear();
            pendingModels.clear(); queuedArchives.clear(); modelDeps.clear();
            modelCursor.clear(); modelIterators.clear();
            loadedSlots.clear(); cachedBytes = 0; starting = false; invalidated = false;
            if (bootstrapHashes.size() == 2) start();
        }

        /**
         * Runs a single load task. An inline manifest must be schema 2 with the fixed record and
         * codec names and a 64-hex manifest hash. Otherwise current.json names a manifest, whose
         * bytes must hash to that name. Either way, the manifest's bootstrap hashes must equal the
         * received ones, and the index is published only if the generation is unchanged. Failures
         * are logged, and the index stays null.
         */
        private synchronized void start() {
            if (starting || invalidated || bootstrapHashes.size() != 2) return;
            starting = true; int generation = indexGeneration;
            Map<String, String> bootstrap = new HashMap<>(bootstrapHashes);
            if (!schedule(() -> {
                try {
                    JsonValue manifest = CacheVerifier.loadInlineManifest();
                    String hash;
                    if (manifest != null) {
                        require(manifest.getInt("schema") == 2 && manifest.getInt("abi") == 1
                                && "XLC1".equals(manifest.getString("record"))
                                && "lz4-block-hc12".equals(manifest.getString("codec")));
                        hash = CacheVerifier.currentManifest();
                        require(hash != null && hash.matches("[0-9a-f]{64}"));
                    } else {
                        JsonValue current = parseJson(downloadBytes(PREPARED_PREFIX + "current.json", 4096));
                        require(current.getInt("schema") == 1 && current.getInt("abi") == 1);
                        hash = current.getString("manifest"); require(hash.matches("[0-9a-f]{64}"));
                        byte[] bytes = downloadBytes(PREPARED_PREFIX + "manifests/" + hash + ".json", MAX_PREPARED_BYTES);
                        require(sha256Hex(bytes).equals(hash));
                        manifest = parseJson(bytes);
                        require(manifest.getInt("schema") == 1 && manifest.getInt("abi") == 1);
                    }
                    for (Map.Entry<String, String> expected : bootstrap.entrySet())
                        require(expected.getValue().equals(manifest.get("bootstrap").getString(expected.getKey())));
                    PreparedDescriptor inventoryDescriptor = new PreparedDescriptor(manifest.get("inventory"));
                    require(inventoryDescriptor.kind.equals("inventory"));
                    PreparedIndex loaded = new PreparedIndex(manifest, loadBlobFor(inventoryDescriptor, generation));
                    synchronized (this) {
                        if (generation == indexGeneration) { index = loaded; currentManifest = hash;
                            nextRefresh = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); }
                    }
                    System.out.println("[PreparedCache] inventory=" + loaded.keys.length + " generation=" + hash);
                } catch (Exception failure) { System.out.println("[PreparedCache] ordinary loading: " + failure.getClass().getSimpleName()); }
            }, true)) starting = false;
        }

        private boolean schedule(Runnable task, boolean remote) {
            return scheduleTask(task, remote, null);
        }

        /**
         * The two-load limit is enforced by reserving a slot before submitting. done() runs after
         * the task completes or is cancelled, returns the slot and drains queued archives. A
         * rejected submit is cancelled, which releases the slot through done().
         */
        private boolean scheduleTask(
            Runnable task, boolean remote, PreparedLoad load) {
    if (CacheManager.this.closed.get()) return false;
    if (activeLoads.incrementAndGet() > 2) { activeLoads.decrementAndGet(); return false; }
    PrioritizedTask wrapper = new PrioritizedTask(task, remote) {
        @Override protected void done() { activeLoads.decrementAndGet(); drainQueue(); signalChange(); }
    };
    if (load != null) load.task = wrapper;
    try { fastExecutor.execute(wrapper); return true; }
    catch (RejectedExecutionException rejected) { wrapper.cancel(false); return false; }
}

        /**
         * The priority queue orders elements at insertion, so flipping the flag in place would not
         * reorder the task; it is removed and re-added. Only tasks still queued are moved.
         */
        private void bumpPriority(PreparedLoad load) {
            PrioritizedTask task = load.task;
            if (task != null && !task.prefetch && fastExecutor instanceof ThreadPoolExecutor) {
                BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) fastExecutor).getQueue();
                if (queue.remove(task)) { task.prefetch = true; queue.add(task); }
            }
        }

        /**
         * Uses the remote id so keys line up with inventory keys and dependency strings.
         */
        synchronized void markActive(int group, int file) {
            pinnedKeys.add(packKey(group, remoteIndex(group, file)));
        }

        synchronized void unmarkActive(int group, int file) {
            pinnedKeys.remove(packKey(group, remoteIndex(group, file)));
        }

        /**
         * With no index loaded, every file counts as available.
         */
        public boolean isAvailable(int group, int file) {
            PreparedIndex current = index;
            return current == null || current.indexOfArchive(group, remoteIndex(group, file)) >= 0;
        }

        public void store(int group, int file, byte[] data) { storeBytes(group, file, data, null); }

        /**
         * Cross-checks downloaded bytes against the inventory. Any slot, size or hash mismatch
         * invalidates the whole index. Bytes count as verified when a digest was supplied or the
         * tracked path verifies. For schema 2, unverified bytes identical to the stored prepared
         * record under the same manifest are accepted without hashing. Music and out-of-range
         * groups are ignored.
         */
        public void storeBytes(int group, int file, byte[] data, String expectedDigest) {
            PreparedIndex current = index;
            if (current == null || data == null || group == ARCHIVE_MUSIC || group < 0 || group > ARCHIVE_TEXTURES) return;
            int remote = remoteIndex(group, file); int slot = current.indexOfArchive(group, remote);
            String path = "cache/" + group + "/" + remote;
            boolean verified = expectedDigest != null || CacheVerifier.verifyPath(path, data);
            if (current.isV2 && slot >= 0 && !verified
                    && Objects.equals(currentManifest, CacheVerifier.currentManifest())
                    && Arrays.equals(data, CacheManager.this.loadPrepared(group, file))) return;
            if (slot < 0 || (!verified && data.length != current.sizes[slot])
                    || !current.matchesHexHash(slot, expectedDigest != null
                    ? expectedDigest : CacheVerifier.digestFor(path, data))) {
                synchronized (this) { if (index == current) invalidate(); }
            }
        }

        /**
         * Sets invalidated, so start refuses until acceptManifest sees a new hash.
         */
        private void invalidate() {
            indexGeneration++; index = null; invalidated = true; starting = false;
            entries.clear(); modelIndexes.clear(); pendingModels.clear();
            queuedArchives.clear(); modelDeps.clear(); modelCursor.clear(); modelIterators.clear();
            loadedSlots.clear(); cachedBytes = 0;
        }

        /**
         * Schema 2 indexes are never re-checked. Schema 1 indexes re-read current.json at most
         * every 30 seconds and are invalidated on any mismatch or error. A refused schedule zeroes
         * nextRefresh so the next call retries.
         */
        private synchronized void refreshIndex() {
            if (index == null) { start(); return; }
            if (index.isV2) return;
            if (index == null || System.nanoTime() < nextRefresh) return;
            nextRefresh = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            int generation = indexGeneration; String expected = currentManifest;
            if (!schedule(() -> {
                boolean valid = false;
                try {
                    JsonValue current = parseJson(downloadBytes(PREPARED_PREFIX + "current.json", 4096));
                    valid = current.getInt("schema") == 1 && current.getInt("abi") == 1
                            && expected.equals(current.getString("manifest"));
                } catch (Exception ignored) {}
                if (!valid) synchronized (this) { if (generation == indexGeneration) invalidate(); }
            }, true)) nextRefresh = 0;
        }

        synchronized void resume() { if (index == null) { starting = false; start(); } }

        /**
         * Only loads still pending count. admit uses this so background work does not fetch a file
         * a prepared load is about to cover.
         */
        synchronized boolean hasPendingFor(int group, int file) {
            long key = packKey(group, remoteIndex(group, file));
            for (PreparedLoad load : entries.values()) {
                if (load.failed || load.bytes != null || load.dependencies == null) continue;
                for (long dependency : load.dependencies) if (dependency == key) return true;
            }
            return false;
        }

        public boolean ready() { return index != null; }

        /**
         * Ids outside 0..65535 are dropped. Only the 18 most recently queued archives are kept,
         * oldest removed first.
         */
        public synchronized void prefetchArchive(int archive) {
            refreshIndex();
            if (archive < 0 || archive > 0xffff) return;
            queuedArchives.add(archive);
            while (queuedArchives.size() > 18) queuedArchives.remove(queuedArchives.iterator().next());
            drainQueue();
        }

        /**
         * Starts region loads only while fewer than two loads run; each finished load calls this
         * again through done().
         */
        private synchronized void drainQueue() {
            if (index == null || fastExecutor.isShutdown()) return;
            while (activeLoads.get() < 2 && !queuedArchives.isEmpty()) {
                int archive = queuedArchives.iterator().next();
                queuedArchives.remove(archive); loadArchiveDeps(archive);
            }
        }

        /**
         * Loads a region's dependency list and model table. At most 18 regions may be pending, and
         * already loaded regions are skipped. Each dependency must be a "group/file" string with
         * group 0, 1, 2, 4 or 5 and must exist in the inventory. Loaded regions are kept within 8
         * MiB and 32 regions, evicting the least recently accessed first. Results from an older
         * generation are discarded.
         */
        private void loadArchiveDeps(int archive) {
            PreparedIndex current = index; if (current == null) return;
            PreparedDescriptor region = current.regions.get(archive); if (region == null) return;
            final int generation;
            synchronized (this) {
                if (modelIndexes.containsKey(archive) || pendingModels.size() >= 18
                        || !pendingModels.add(archive)) return;
                generation = indexGeneration;
            }
            if (!schedule(() -> {
                try {
                    JsonValue value = parseJson(loadBlobFor(region, generation, false));
                    Map<String, PreparedDescriptor> models = new LinkedHashMap<>();
                    JsonValue dependenciesNode = value.get("dependencies");
                    long[] dependencies = new long[dependenciesNode == null ? 0 : dependenciesNode.size];
                    require(dependencies.length <= 32768); int slot = 0;
                    if (dependenciesNode != null) for (JsonValue child = dependenciesNode.child; child != null; child = child.next) {
                        String value2 = child.asString();
                        require(value2.matches("[01245]/(0|[1-9][0-9]{0,8})")); String[] parts = value2.split("/");
                        long key = packKey(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
                        require(current.indexOf(key) >= 0); dependencies[slot++] = key;
                    }
                    JsonValue modelNode = value.get("models");
                    if (modelNode != null) for (JsonValue child = modelNode.child; child != null; child = child.next) {
                        PreparedDescriptor descriptor = new PreparedDescriptor(child);
                        require(descriptor.kind.equals("model")); models.put(child.name, descriptor);
                    }
                    synchronized (this) {
                        if (generation != indexGeneration) return;
                        modelIndexes.put(archive, models); modelDeps.put(archive, dependencies);
                        modelIterators.put(archive, models.entrySet().iterator());
                        modelCursor.put(archive, 0);
                        long total = current.memoryCost;
                        for (Map.Entry<Integer, Map<String, PreparedDescriptor>> entry : modelIndexes.entrySet())
                            total += estimateMemory(entry.getValue()) + 8L * modelDeps.get(entry.getKey()).length + 128L;
                        while ((total > (8L << 20) || modelIndexes.size() > 32) && !modelIndexes.isEmpty()) {
                            Integer evicted = modelIndexes.keySet().iterator().next();
                            total -= estimateMemory(modelIndexes.remove(evicted)) + 8L * modelDeps.remove(evicted).length + 128L;
                            modelIterators.remove(evicted); modelCursor.remove(evicted);
                        }
                    }
                } catch (Exception ignored) {
                } finally {
                    synchronized (this) { if (generation == indexGeneration) pendingModels.remove(archive); }
                }
            }, false)) synchronized (this) { pendingModels.remove(archive); }
        }

        /**
         * Scans at most 32 items per call. It first starts loads for models with the client's
         * suffix. It then advances each region's dependency cursor, skipping group 0, active keys
         * and reserved slots. A texture dependency starts its prepared load; any other is enqueued
         * outside the lock. The call stops as soon as one load is pending.
         */
        public void prefetchNext() {
            if (!CacheManager.this.hasCapacity()) return;
            long warmed = -1;
            synchronized (this) {
                if (index == null || activeLoads.get() >= 2) return;
                int scanned = 0;
                for (Map.Entry<Integer, Map<String, PreparedDescriptor>> archive : modelIndexes.entrySet()) {
                    Iterator<Map.Entry<String, PreparedDescriptor>> modelIterator = modelIterators.get(archive.getKey());
                    while (modelIterator != null && modelIterator.hasNext() && scanned++ < 32) {
                        Map.Entry<String, PreparedDescriptor> next = modelIterator.next();
                        if (!next.getKey().endsWith(":" + Client.modelSuffix())) continue;
                        String key = "m:" + next.getKey(); if (entries.containsKey(key)) continue;
                        loadEntry(key, next.getValue(), false); if (isPending(key)) return;
                    }
                    if (scanned >= 32) return;
                    long[] dependencies = modelDeps.get(archive.getKey());
                    int at = modelCursor.get(archive.getKey());
                    while (at < dependencies.length && scanned++ < 32) {
                        warmed = dependencies[at++]; modelCursor.put(archive.getKey(), at);
                        int group = (int) (warmed >>> 32); int slot = (int) warmed;
                        if (group == 0 || pinnedKeys.contains(warmed) || loadedSlots.get(index.indexOf(warmed))) { warmed = -1; continue; }
                        if (group == 5) {
                            PreparedDescriptor descriptor = index.textures.get(slot);
                            loadEntry("t:" + slot, descriptor, false);
                            if (isPending("t:" + slot) || hasTextureData(slot)) return;
                        }
                        break;
                    }
                    if (warmed >= 0 || scanned >= 32) break;
                }
            }
            if (warmed >= 0) {
                int group = (int) (warmed >>> 32); int slot = (int) warmed;
                // Converts the remote id back to a file id: a map key of 12 becomes file 11, while
                // textures keep 12.
                int file = group == 5 ? slot : slot - 1;
                if (!CacheManager.this.hasCached(group, file)) CacheManager.this.enqueueDefault(group, file);
            }
        }

        /**
         * Searches the loaded region tables. An unknown path still returns a finished or pending
         * entry if one exists, otherwise null.
         */
        public synchronized byte[] getModel(String path) {
            PreparedDescriptor descriptor = null;
            for (Map<String, PreparedDescriptor> models : modelIndexes.values())
                if ((descriptor = models.get(path)) != null) break;
            return loadEntry("m:" + path, descriptor, true);
        }

        public synchronized RenderModel getModelData(String path) {
            getModel(path); PreparedLoad load = entries.get("m:" + path);
            return load == null || load.failed ? null : load.decoded;
        }

        /**
         * Returns true while the load is still pending.
         */
        public synchronized boolean isModelReady(String path) { return isPending("m:" + path); }

        public synchronized byte[] getTexture(int file) {
            PreparedIndex current = index;
            return loadEntry("t:" + file, current == null ? null : current.textures.get(file), true);
        }

        public synchronized boolean isTextureReady(int file) { return isPending("t:" + file); }

        public synchronized boolean hasTextureData(int file) {
            PreparedLoad load = entries.get("t:" + file);
            return load != null && load.bytes != null;
        }

        /**
         * A load pending for more than eight seconds is marked failed, so callers stop waiting and
         * a new attempt can replace it after eviction.
         */
        private boolean isPending(String key) {
            PreparedLoad load = entries.get(key);
            if (load == null || load.failed || load.bytes != null) return false;
            if (System.nanoTime() - load.createdNanos > TimeUnit.SECONDS.toNanos(8)) { load.failed = true; return false; }
            return true;
        }

        /**
         * Returns finished bytes, or null while loading or after failure; at most two loads may be
         * pending. The task converts remote-id dependencies to file ids ("4/12" becomes file 11)
         * and estimates the bytes of uncached, unreserved ones. It tries the local blob first. A
         * remote fetch requires some missing dependency, and for priority loads missing bytes at
         * least the blob size. Slots are reserved before fetching and released on failure. A
         * finished load is charged to an 8 MiB budget, evicting older finished or failed entries.
         */
        private byte[] loadEntry(
            String key, PreparedDescriptor descriptor, boolean refresh) {
    PreparedLoad existing = entries.get(key);
    if (existing != null) {
        if (refresh && !existing.failed) bumpPriority(existing);
        return existing.failed ? null : existing.bytes;
    }
    PreparedIndex current = index; if (descriptor == null || current == null) return null;
    int pending = 0;
    for (PreparedLoad load : entries.values()) {
        if (!load.failed && load.bytes == null) pending++;
    }
    if (pending >= 2) return null;
    if (entries.size() >= 4096) {
        Iterator<PreparedLoad> eviction = entries.values().iterator();
        while (eviction.hasNext() && entries.size() >= 4096) {
            PreparedLoad old = eviction.next();
            if (old.failed || old.bytes != null) { cachedBytes -= old.sizeBytes; eviction.remove(); }
        }
    }
    PreparedLoad load = new PreparedLoad();
    load.dependencies = new long[descriptor.dependencies.length];
    for (int i = 0; i < load.dependencies.length; i++) {
        String[] part = descriptor.dependencies[i].split("/");
        load.dependencies[i] = packKey(Integer.parseInt(part[0]), Integer.parseInt(part[1]));
    }
    entries.put(key, load); int generation = indexGeneration;
    if (!scheduleTask(() -> {
        byte[] data = null; RenderModel model = null; boolean downloaded = false; boolean reserved = false;
        List<Long> fetched = new ArrayList<>();
        try {
            long unknownBytes = 0;
            for (String dependency : descriptor.dependencies) {
                String[] part = dependency.split("/");
                int group = Integer.parseInt(part[0]);
                int file = Integer.parseInt(part[1]);
                long dependencyKey = packKey(group, file);
                int remote = group == 0 || group == ARCHIVE_TEXTURES
                        ? file : file - 1;
                if (!CacheManager.this.hasCached(group, remote)) {
                    int slot = current.indexOfArchive(group, file); require(slot >= 0);
                    int estimate = CacheVerifier.estimateSize("cache/" + dependency,
                            (int) Math.min(Integer.MAX_VALUE, current.sizes[slot]));
                    synchronized (this) {
                        require(generation == indexGeneration && !load.failed
                                && !pinnedKeys.contains(dependencyKey));
                        if (!loadedSlots.get(current.indexOf(dependencyKey))) {
                            unknownBytes += estimate; fetched.add(dependencyKey);
                        }
                    }
                }
            }
            data = loadBlob(descriptor); downloaded = data != null;
            synchronized (this) {
                require(generation == indexGeneration && !load.failed);
                for (String dependency : descriptor.dependencies) {
                    String[] part = dependency.split("/");
                    require(!pinnedKeys.contains(packKey(Integer.parseInt(part[0]),
                            Integer.parseInt(part[1]))));
                }
                for (long dependencyKey : fetched)
                    require(!loadedSlots.get(current.indexOf(dependencyKey)));
                require(downloaded || (!fetched.isEmpty()
                        && (!load.task.prefetch || unknownBytes >= descriptor.encodedBytes)));
                for (long dependencyKey : fetched) loadedSlots.set(current.indexOf(dependencyKey));
                reserved = true;
            }
            if (!downloaded) data = loadBlobFor(descriptor, generation, load.task.prefetch);
            if (key.startsWith("m:")) model = RenderModel.fromBytes(data);
        } catch (Exception failure) {
            data = null;
        }
        synchronized (this) {
            if (generation != indexGeneration || entries.get(key) != load) return;
            if (load.failed || data == null) {
                load.failed = true;
                if (reserved) for (long dependencyKey : fetched)
                    loadedSlots.clear(current.indexOf(dependencyKey));
                return;
            }
            load.bytes = data; load.decoded = model;
            load.sizeBytes = data.length + (model == null ? 0 : model.sizeInBytes());
            if (load.sizeBytes > MAX_PREPARED_BYTES) {
                load.bytes = null; load.decoded = null; load.sizeBytes = 0; load.failed = true;
                for (long dependencyKey : fetched) loadedSlots.clear(current.indexOf(dependencyKey));
                return;
            }
            cachedBytes += load.sizeBytes;
            Iterator<Map.Entry<String, PreparedLoad>> eviction = entries.entrySet().iterator();
            while ((cachedBytes > MAX_PREPARED_BYTES || entries.size() > 4096)
                    && eviction.hasNext()) {
                PreparedLoad old = eviction.next().getValue();
                if (old == load || (old.bytes == null && !old.failed)) continue;
                // Only entries that held bytes reduce the charged total; failed ones are removed
                // without adjustment.
                if (old.bytes != null) cachedBytes -= old.sizeBytes; eviction.remove();
            }
        }
    }, refresh, load)) entries.remove(key);
    return null;
}

        /**
         * Bumping the generation makes every running load discard its result at the publish check.
         */
        synchronized void cancel() { starting = false; indexGeneration++; entries.clear(); queuedArchives.clear(); pendingModels.clear(); loadedSlots.clear(); pinnedKeys.clear(); cachedBytes = 0; }

        /**
         * Reads only local copies. Encoded blobs come from the keyed record, falling back to the
         * legacy gzip file; a record that fails to decode is deleted. Plain blobs come from a gzip
         * file named by its hash, and a wrong size, hash or decoded length deletes the file. A
         * successful read refreshes the modification time that trimDiskCache sorts by.
         */
        private byte[] loadBlob(PreparedDescriptor descriptor) throws IOException {
            if (descriptor.isEncoded) {
                BlockStore children = blockStore(); String manifest = CacheVerifier.currentManifest();
                if (children != null && manifest != null) {
                    byte[] record;
                    try { record = children.getRecord(manifest, "prepared/" + descriptor.sha256, descriptor.sha256); }
                    catch (IOException ignored) { return readCachedBlob(descriptor); }
                    if (record != null) try { return decodeBlob(descriptor, record); }
                    catch (IOException corrupt) { children.deleteRecord(manifest, "prepared/" + descriptor.sha256); }
                }
                return readCachedBlob(descriptor);
            }
            File file = new File(directory, descriptor.sha256 + ".gz"); if (!file.isFile()) return null;
            if (file.length() != descriptor.encodedBytes) { file.delete(); return null; }
            byte[] compressed;
            try (InputStream input = new FileInputStream(file)) { compressed = readLimited(input, descriptor.encodedBytes); }
            if (!sha256Hex(compressed).equals(descriptor.sha256)) { file.delete(); return null; }
            try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                byte[] decoded = readLimited(input, descriptor.decodedBytes);
                require(decoded.length == descriptor.decodedBytes); file.setLastModified(System.currentTimeMillis()); return decoded;
            } catch (IOException corrupt) { file.delete(); return null; }
        }

        private byte[] loadBlobFor(
            PreparedDescriptor descriptor, int generation) throws IOException {
    return loadBlobFor(descriptor, generation, true);
}

        /**
         * Encoded blobs go through fetchBlob. Plain blobs use a verified local gzip file,
         * otherwise the socket, otherwise HTTPS, each checked for exact size and hash. The
         * decompressed length must match. A fresh download is written through a temporary file and
         * a rename under writeLock, and only when the generation is unchanged; the disk cache is
         * trimmed afterwards.
         */
        private byte[] loadBlobFor(
            PreparedDescriptor descriptor, int generation,
            boolean readyConsumed) throws IOException {
    if (descriptor.isEncoded) return fetchBlob(descriptor, generation, readyConsumed);
    File compressedFile = new File(directory, descriptor.sha256 + ".gz"); byte[] compressed = null;
    if (compressedFile.isFile() && compressedFile.length() == descriptor.encodedBytes) {
        try (InputStream input = new FileInputStream(compressedFile)) { compressed = readLimited(input, descriptor.encodedBytes); }
        if (!sha256Hex(compressed).equals(descriptor.sha256)) { compressed = null; compressedFile.delete(); }
    }
    if (compressed == null) {
        String path = PREPARED_PREFIX + "blobs/" + descriptor.sha256 + ".bin.gz";
        if (!socketDisabled && !Thread.currentThread().isInterrupted()) {
            compressed = CacheManager.this.ensureSocketClient().fetch("cache/" + path, readyConsumed);
            if (compressed != null && (compressed.length != descriptor.encodedBytes ||
                    !sha256Hex(compressed).equals(descriptor.sha256))) compressed = null;
        }
        require(!Thread.currentThread().isInterrupted());
        if (compressed == null) compressed = downloadBytes(path, descriptor.encodedBytes);
        require(compressed.length == descriptor.encodedBytes && sha256Hex(compressed).equals(descriptor.sha256));
    }
    byte[] decoded;
    try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
        decoded = readLimited(input, descriptor.decodedBytes);
    }
    require(decoded.length == descriptor.decodedBytes);
    synchronized (writeLock) {
        require(generation == indexGeneration);
        if (!compressedFile.isFile()) {
            directory.mkdirs();
            File staged = File.createTempFile("prepared-", ".tmp", directory);
            try {
                Files.write(staged.toPath(), compressed);
                try { Files.move(staged.toPath(), compressedFile.toPath(), StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException unsupported) {
                    Files.move(staged.toPath(), compressedFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            } finally { staged.delete(); }
            trimDiskCache();
        } else compressedFile.setLastModified(System.currentTimeMillis());
    }
    return decoded;
}

        /**
         * Returns null once the manager is closed. Slot 21 of the client stores holds the keyed
         * prepared records.
         */
        private BlockStore blockStore() {
            BlockStore[] caches = clientConfig == null ? null : clientConfig.caches;
            return closed.get() || caches == null ? null : caches[21];
        }

        /**
         * Checks both the encoded hash and the decoded hash, so a corrupt record fails before its
         * bytes are used.
         */
        private byte[] decodeBlob(PreparedDescriptor descriptor, byte[] record)
                throws IOException {
            require(record.length == descriptor.encodedBytes &&
                    sha256Hex(record).equals(descriptor.sha256));
            byte[] decoded = BlockStore.decodeXlc1Record(record, descriptor.decodedBytes);
            require(decoded.length == descriptor.decodedBytes &&
                    sha256Hex(decoded).equals(descriptor.decodedSha256));
            return decoded;
        }

        /**
         * Returns null rather than throwing on any mismatch, so loadBlob can treat the legacy file
         * as an optional fallback.
         */
        private byte[] readCachedBlob(PreparedDescriptor descriptor) throws IOException {
            if (descriptor.legacySha256 == null) return null;
            File compressedFile = new File(directory, descriptor.legacySha256 + ".gz");
            if (!compressedFile.isFile() ||
                    compressedFile.length() != descriptor.legacyCompressedBytes) return null;
            byte[] compressed;
            try (InputStream input = new FileInputStream(compressedFile)) {
                compressed = readLimited(input, descriptor.legacyCompressedBytes);
            }
            if (!sha256Hex(compressed).equals(descriptor.legacySha256)) return null;
            try (InputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
                byte[] decoded = readLimited(input, descriptor.decodedBytes);
                return decoded.length == descriptor.decodedBytes &&
                        sha256Hex(decoded).equals(descriptor.decodedSha256) ? decoded : null;
            } catch (IOException malformed) { return null; }
        }

        /**
         * Tries the local copies first, then the socket, then HTTPS. Every body must match the
         * encoded size and hash before it is decoded. Storing the record is required, so a failed
         * put fails the whole fetch even though the decode succeeded.
         */
        private byte[] fetchBlob(PreparedDescriptor descriptor, int generation,
                boolean readyConsumed) throws IOException {
            require(generation == indexGeneration); byte[] decoded = loadBlob(descriptor);
            if (decoded != null) { require(generation == indexGeneration); return decoded; }
            String basename = "blobs/" + descriptor.sha256 + ".lz4";
            String path = "xyren-cache/v1/" + basename;
            String publicPath = "cache/" + path;
            CacheVerifier.reserveSpace(publicPath, descriptor.encodedBytes);
            byte[] encoded = null;
            if (!socketDisabled && !Thread.currentThread().isInterrupted()) {
                encoded = CacheManager.this.ensureSocketClient().fetch(publicPath, readyConsumed);
                if (encoded != null && (encoded.length != descriptor.encodedBytes ||
                        !CacheManager.sha256Hex(encoded).equals(descriptor.sha256))) encoded = null;
            }
            require(!Thread.currentThread().isInterrupted());
            if (encoded == null) encoded = downloadBytes(path, descriptor.encodedBytes);
            decoded = decodeBlob(descriptor, encoded);
            synchronized (writeLock) {
                require(generation == indexGeneration); BlockStore children = blockStore();
                String manifest = CacheVerifier.currentManifest();
                require(children != null && manifest != null && children.putRecord(
                        manifest, "prepared/" + descriptor.sha256, descriptor.sha256, encoded));
            }
            return decoded;
        }

        /**
         * Deletes the least recently modified blobs until the total fits 128 MiB on mobile or 256
         * MiB elsewhere. Only names of 64 hex characters plus ".gz" are considered, so staged
         * temporary files are never counted or removed.
         */
        private void trimDiskCache() {
            File[] files = directory.listFiles((dir, name) -> name.matches("[0-9a-f]{64}\\.gz"));
            if (files == null) return; Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            long limit = 1024L * 1024L * (RenderSettings.isMobilePlatform() ?
                    128L : 256L); long total = 0;
            for (File file : files) total += file.length();
            for (File file : files) {
                if (total <= limit) return; long length = file.length();
                if (file.delete()) total -= length;
            }
        }

        /**
         * Refuses redirects and uses four-second timeouts. Requesting identity encoding keeps the
         * declared length equal to the byte count. A non-200 status or a declared length above
         * limit fails; an unknown length of -1 passes, and readLimited enforces the limit. The
         * connection is always aborted and released.
         */
        private byte[] downloadBytes(String path, int limit) throws IOException {
            HttpURLConnection connection = HttpRequest.registerConnection(
                    (HttpURLConnection) new URL(ServerEndpoints.cacheUrl("/data/cache/" + path)).openConnection());
            try {
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(4000);
                connection.setReadTimeout(4000); connection.setUseCaches(false);
                connection.setRequestProperty("User-Agent", "Xyren-Client/" + Client.CLIENT_VERSION);
                connection.setRequestProperty("Accept-Encoding", "identity"); HttpRequest.throwIfCanceled(); int status = HttpRequest.runGuarded(connection::getResponseCode);
                HttpRequest.throwIfCanceled(); require(status == 200); require(connection.getContentLengthLong() <= limit);
                try (InputStream input = HttpRequest.openInputStream(connection)) {
                    return readLimited(input, limit);
                }
            } finally { try { HttpRequest.abortConnection(connection); } finally { HttpRequest.releaseConnection(connection); } }
        }

        /**
         * Entry names must parse as integers, at most 65536 entries are read, and each must have
         * the expected kind.
         */
        private Map<Integer, PreparedDescriptor> parseEntries(JsonValue node, String kind) throws IOException {
            Map<Integer, PreparedDescriptor> result = new HashMap<>();
            if (node != null) for (JsonValue child = node.child; child != null; child = child.next) {
                require(result.size() < 65536); PreparedDescriptor descriptor = new PreparedDescriptor(child);
                require(kind.equals(descriptor.kind)); result.put(Integer.parseInt(child.name), descriptor);
            }
            return result;
        }

        /**
         * A rough heap estimate, counting the map, two bytes per key character and each
         * descriptor's cost.
         */
        private long estimateMemory(Map<String, PreparedDescriptor> values) {
            long total = 128;
            for (Map.Entry<String, PreparedDescriptor> entry : values.entrySet())
                total += 64 + 2L * entry.getKey().length() + entry.getValue().memoryCost();
            return total;
        }

        /**
         * The inventory is a header int and a count, then one 45-byte record per entry: a group
         * byte, a file int, a size long and a 32-byte hash. Keys must be strictly increasing, so
         * binary search works. The estimated memory must stay within 8 MiB.
         */
        private final class PreparedIndex {
            final long[] keys; final long[] sizes; final byte[] hashes; final long memoryCost;
            final Map<Integer, PreparedDescriptor> textures; final Map<Integer, PreparedDescriptor> regions;
            final boolean isV2;
            PreparedIndex(JsonValue manifest, byte[] inventory) throws IOException {
                isV2 = manifest.getInt("schema", 1) == 2; DataInputStream input = new DataInputStream(new ByteArrayInputStream(inventory));
                require(input.readInt() == 0x58504931); int count = input.readInt();
                require(count >= 0 && count <= 186413 && inventory.length == 8 + count * 45);
                keys = new long[count]; sizes = new long[count]; hashes = new byte[count * 32];
                for (int i = 0; i < count; i++) {
                    int group = input.readUnsignedByte(), file = input.readInt();
                    require((group == 0 || group == 1 || group == 2 || group == 4 || group == 5) && file >= 0);
                    keys[i] = packKey(group, file); sizes[i] = input.readLong();
                    require(sizes[i] >= 0 && (i == 0 || keys[i] > keys[i - 1])); input.readFully(hashes, i * 32, 32);
                }
                textures = parseEntries(manifest.get("textures"), "texture"); regions = parseEntries(manifest.get("regions"), "region");
                long size = 48L * count + (count + 7L) / 8 + 256;
                for (PreparedDescriptor descriptor : textures.values()) size += descriptor.memoryCost();
                for (PreparedDescriptor descriptor : regions.values()) size += descriptor.memoryCost();
                memoryCost = size; require(size <= (8L << 20));
            }
            /**
             * Compares the raw SHA-256 of data with the stored 32 bytes for slot.
             */
            boolean matchesHash(int slot, byte[] data) {
                try { byte[] actual = MessageDigest.getInstance("SHA-256").digest(data);
                    for (int i = 0; i < 32; i++) if (actual[i] != hashes[slot * 32 + i]) return false; return true; }
                catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
            }
            /**
             * Parses hex pairs and compares them with the stored bytes; for example, "a3" becomes
             * the byte value -93. An invalid digit, a wrong length or a negative slot yields
             * false.
             */
            boolean matchesHexHash(int slot, String hash) {
                if (slot < 0 || hash == null || hash.length() != 64) return false;
                for (int i = 0; i < 32; i++) {
                    int high = Character.digit(hash.charAt(i * 2), 16), low = Character.digit(hash.charAt(i * 2 + 1), 16);
                    if (high < 0 || low < 0 || (byte) ((high << 4) | low) != hashes[slot * 32 + i]) return false;
                }
                return true;
            }
            /**
             * Returns a negative value when the key is absent, per Arrays.binarySearch.
             */
            int indexOf(long key) { return Arrays.binarySearch(keys, key); }
            int indexOfArchive(int group, int file) { return Arrays.binarySearch(keys, packKey(group, file)); }
        }

        /**
         * A load is pending while bytes is null and failed is false, finished once bytes is set,
         * and failed otherwise. task lets bumpPriority and the download rules inspect its
         * priority.
         */
        private final class PreparedLoad {
            final long createdNanos = System.nanoTime();
            byte[] bytes; RenderModel decoded; long sizeBytes; boolean failed;
            PrioritizedTask task;
            long[] dependencies;
        }

        /**
         * An encoded descriptor (one with encoded_bytes) is stored as a record and carries a
         * decoded hash plus an optional legacy gzip copy. Otherwise the blob is a gzip file of
         * compressed_bytes. Texture blobs must decode to exactly 87380 bytes.
         */
        private final class PreparedDescriptor {
            final String sha256; final String kind;
            final String decodedSha256;
            final String legacySha256; final int encodedBytes, decodedBytes, legacyCompressedBytes;
            final boolean isEncoded;
            final String[] dependencies;

            PreparedDescriptor(JsonValue node) throws IOException {
                kind = node.getString("kind"); require(kind.equals("inventory") || kind.equals("region") || kind.equals("model") || kind.equals("texture"));
                isEncoded = node.has("encoded_bytes"); sha256 = node.getString("sha256");
                encodedBytes = node.getInt(isEncoded ? "encoded_bytes" : "compressed_bytes");
                decodedBytes = node.getInt("decoded_bytes");
                decodedSha256 = isEncoded ? node.getString("decoded_sha256") : null;
                legacySha256 = isEncoded ? node.getString("legacy_sha256", null) : null;
                legacyCompressedBytes = legacySha256 == null ? 0 : node.getInt("legacy_compressed_bytes");
                require(!isEncoded || (encodedBytes >= 13 && decodedSha256.matches("[0-9a-f]{64}")));
                require(legacySha256 == null || (legacySha256.matches("[0-9a-f]{64}") &&
                        legacyCompressedBytes > 0 && legacyCompressedBytes <= 16 * 1024 * 1024));
                require(sha256.matches("[0-9a-f]{64}") && encodedBytes > 0 && encodedBytes <= 16 * 1024 * 1024 && decodedBytes > 0 && decodedBytes <= MAX_PREPARED_BYTES);
                require(!kind.equals("texture") || decodedBytes == 87380);
                JsonValue dependencyNode = node.get("dependencies");
                dependencies = dependencyNode == null ? new String[0] : dependencyNode.asStringArray();
                require(dependencies.length <= 4096);
                for (String dependency : dependencies) require(dependency.matches("[01245]/(0|[1-9][0-9]{0,8})"));
            }

            /**
             * A rough per-descriptor heap estimate used by the region memory budget.
             */
            long memoryCost() { long total = 256; for (String dependency : dependencies) total += 48 + 2L * dependency.length(); return total; }
        }
    }

    /**
     * Orders prefetch tasks before others, then older tasks first by sequence. Prefetch tasks
     * marked background count as 64 positions older. For example, a background prefetch with
     * sequence 100 ranks as 36, ahead of a plain prefetch with sequence 50. Ties fall back to the
     * raw sequence, so ordering is total.
     */
    private static class PrioritizedTask extends FutureTask<Void> implements Comparable<PrioritizedTask> {
        /**
         * Volatile because bumpPriority flips it on a worker thread while queue comparisons read
         * it.
         */
        private volatile boolean prefetch;
        private final boolean background;
        private final long sequence = taskSequence.getAndIncrement();
        private static final long AGE_BONUS = 64;

        PrioritizedTask(Runnable task, boolean prefetch) {
            this(task, prefetch, false);
        }

        PrioritizedTask(Runnable task, boolean prefetch, boolean background) {
            super(task, null);
            this.prefetch = prefetch;
            this.background = background;
        }

        /**
         * Avoids wrapping past Long.MIN_VALUE when subtracting the bonus.
         */
        private static long clampAge(long sequence) {
            return sequence < Long.MIN_VALUE + AGE_BONUS ? Long.MIN_VALUE : sequence - AGE_BONUS;
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            boolean prefetch = this.prefetch;
            if (prefetch != other.prefetch) return prefetch ? -1 : 1;
            long ageA = prefetch && background ? clampAge(sequence) : sequence;
            long ageB = prefetch && other.background ? clampAge(other.sequence) : other.sequence;
            int compare = Long.compare(ageA, ageB);
            return compare != 0 ? compare : Long.compare(sequence, other.sequence);
        }
    }

    /**
     * Static, so sequence order spans every manager instance and executor.
     */
    private static final AtomicLong taskSequence = new AtomicLong();

    /**
     * Daemon threads, so pool workers never keep the JVM alive; the counter only numbers thread
     * names.
     */
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(0);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "CacheRequestPool-" + threadCounter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    };
}
