/*
 * Fetches cache resources by path over two TCP connections to one host, a foreground lane for
 * requests flagged isPrefetch and a background lane for the rest, and completes each caller
 * through its future or the completion listener. enqueue merges requests for the same path into
 * one Entry, the writer loops dispatch queued entries in batches when canDispatch allows, and a
 * CacheReader per connection calls reserveResponse, peekReservedBytes, addReceived and
 * deliverResponse to land payloads, after which markReady hands entries to two completion threads.
 * A deadline thread polls demand, measures rates, grows permits and fails stalled entries or whole
 * lanes. failLane starts a stepped backoff during which enqueue admits nothing to that lane and
 * queues one probe entry, whose verified success reopens the lane. run must be called once on a
 * thread that then serves as the foreground writer; stop ends every loop, and awaitStopped joins
 * the threads afterwards.
 */
package com.alrevia.xyren.client.net.request.cache;

import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.net.request.CacheVerifier;
import com.alrevia.xyren.client.net.request.HttpRequest;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * Schedules cache fetches over two socket lanes, one foreground and one
 * background, with receive-budget backpressure, adaptive pacing, stall
 * detection and a backoff that leaves failed work to the HTTPS fallback.
 *
 * <p>All shared state is guarded by {@link #lock}. Completion listeners run
 * outside the lock.
 */
public final class SocketCacheTransport implements Runnable {

    /**
     * One second in nanoseconds, the unit for rate samples, permit growth spacing, idle rate
     * resets and backoff lengths.
     */
    private static final long SECOND_NANOS = TimeUnit.SECONDS.toNanos(1);
    /**
     * Time without response progress after which runDeadlines fails one dispatched entry or,
     * measured against the connection's last activity, the whole lane.
     */
    private static final long STALL_NANOS = 5 * SECOND_NANOS;
    /**
     * Spacing of the stall scans in runDeadlines; rate windows close after the same quarter
     * second.
     */
    private static final long POLL_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(250);
    /**
     * Cap on admitted but unfinished requests across both lanes, tracked in pendingCount; enqueue
     * refuses further requests once it is reached.
     */
    private static final int MAX_PENDING = 4096;
    /**
     * Cap on distinct paths in entriesByKey; a request for a new path is refused at this size,
     * while one joining an existing entry is not.
     */
    private static final int MAX_ENTRIES = 2048;
    /**
     * Largest known body length enqueue accepts. An entry of unknown length is charged this much
     * to its lane's in-flight bytes, which exceeds both memoryBudget values, so no other entry
     * passes the rate budget on that lane until it is delivered or the lane fails.
     */
    private static final int MAX_ENTRY_BYTES = 64 * 1024 * 1024;

    /** Completion sink for requests that have no future of their own. */
    public interface CompletionListener {
        /**
         * Called on a completion thread when the entry finished without failure and its bytes are
         * present.
         */
        void onSuccess(CacheRequest request, byte[] bytes);
        /**
         * Called on a completion thread when the entry carries a failure, such as the
         * missing-resource sentinel, a stall timeout or a lane failure, or has no bytes.
         */
        void onFailure(CacheRequest request, Throwable failure);
    }

    /**
     * State for one path on one lane. A normal entry carries every request waiting on the path in
     * waiters; an entry built with the prefetch flag is a lane's recovery probe, holding its own
     * request and no waiters. Its buffer and receive reservation are freed by whichever of the
     * completion thread or the socket side (deliverResponse, failLane) acts last.
     */
    private static final class Entry {
        private final String key;
        private final CacheRequest request;
        private final boolean prefetch;
        private final ArrayList<CacheRequest> waiters = new ArrayList<CacheRequest>();
        /**
         * Lane whose queue or pendingByKey holds the entry; enqueue may move an undispatched entry
         * to the foreground lane.
         */
        private Lane lane;
        /**
         * Selects foregroundReady in markReady; in reserveResponse, entries with this flag clear
         * are held to half the receive budget.
         */
        private boolean foreground;
        private boolean dispatched;
        /**
         * Set by markReady once a result or failure is fixed; a later response for the entry only
         * releases buffers.
         */
        private boolean ready;
        private boolean completing;
        private boolean reserved;
        /**
         * Set once the socket side is done with the entry, by deliverResponse or failLane; until
         * then a finished entry keeps its buffer.
         */
        private boolean consumed;
        private boolean finished;
        /**
         * Expected body length, or -1 when unknown; a known length must equal the declared
         * response length unless that is 1.
         */
        private long length;
        /**
         * Dispatch time used by stall detection; shiftDeadlines moves it later by time spent
         * waiting for receive budget.
         */
        private long dispatchNanos;
        /**
         * Bytes this entry added to foregroundInFlightBytes; zero for entries whose foreground
         * flag was set at reservation.
         */
        private long reservedBytes;
        /**
         * Receive buffer after reservation, then the delivered payload; releaseReservation reads
         * its length, so it must stay set until the reservation is released.
         */
        private byte[] bytes;
        private Throwable failure;

        private Entry(CacheRequest request, long length, Lane lane) {
            this(request, length, lane, false);
        }

        /**
         * The key is the request path. A probe keeps its request directly; any other entry enrolls
         * the request as its first waiter.
         */
        private Entry(CacheRequest request, long length, Lane lane, boolean prefetch) {
            this.key = request.getPath();
            this.length = length;
            this.lane = lane;
            this.request = prefetch ? request : null;
            this.prefetch = prefetch;
            this.foreground = request.isPrefetch();
            if (!prefetch) waiters.add(request);
        }
    }

    /**
     * Per-connection scheduling state: a FIFO of entries waiting to be sent, dispatched entries
     * per key in send order, a permit count and a measured rate that bound concurrency and
     * in-flight bytes, and failure and backoff bookkeeping.
     */
    private static final class Lane {
        private final boolean foreground;
        private final int maxPermits;
        private final ArrayDeque<Entry> queue = new ArrayDeque<Entry>();
        /**
         * Dispatched entries awaiting responses, per key in dispatch order; a response is matched
         * to the first entry in its deque, so two dispatches of one path are answered in order.
         */
        private final Map<String, ArrayDeque<Entry>> pendingByKey = new HashMap<String, ArrayDeque<Entry>>();
        private Socket socket;
        /**
         * Socket being connected outside the lock, held here so closeLane can close it and end the
         * connect early.
         */
        private Socket connectingSocket;
        private CacheReader connection;
        /**
         * Probe entry queued while failures is nonzero; enqueue creates one only when none exists.
         */
        private Entry recoveryEntry;
        /**
         * Maximum dispatched entries; grown by 16 per second while throttled, halved on stalls and
         * lane failures, never below 1.
         */
        private int permits;
        private int inFlightCount;
        /**
         * Consecutive lane failures, capped at 10; while nonzero, enqueue only queues a probe for
         * the lane.
         */
        private int failures;
        /**
         * Sum of dispatched entries' lengths, with unknown lengths counted as MAX_ENTRY_BYTES.
         */
        private long inFlightBytes;
        private long backoffUntil;
        /**
         * Start of the current rate window; 0 means no window is open. windowBytes counts the
         * bytes received in it.
         */
        private long windowStart;
        private long windowBytes;
        private long lastGrow;
        /**
         * Nonzero while a reader waits in reserveResponse for receive budget; stall scans skip the
         * lane meanwhile.
         */
        private long stallSince;
        private long lastActivity;
        /**
         * Bytes per second that canDispatch uses as the in-flight budget; 0 until measured.
         */
        private double rate;
        private double smoothedRate;
        /**
         * Set when canDispatch refused for permits or budget; asks runDeadlines to grow permits.
         */
        private boolean throttled;

        private Lane(boolean foreground, int permits, int maxPermits) {
            this.foreground = foreground;
            this.permits = permits;
            this.maxPermits = maxPermits;
        }
    }

    private final String host;
    private final int port;
    private final CompletionListener listener;
    private final Object lock = new Object();
    /**
     * Entry a new request for a path joins; entries leave it when they fail or once their waiters
     * are drained, so later requests start a new fetch.
     */
    private final Map<String, Entry> entriesByKey = new HashMap<>();
    /**
     * Every entry whose waiters or buffers are still tracked, including ones no longer reachable
     * by key; membership is by identity.
     */
    private final Set<Entry> allEntries = Collections.newSetFromMap(new IdentityHashMap<Entry, Boolean>());
    /**
     * The foreground lane starts at 16 permits and may grow to 128; the background lane starts at
     * 32 and may grow to 512.
     */
    private final Lane foregroundLane = new Lane(true, 16, 128);
    private final Lane backgroundLane = new Lane(false, 32, 512);
    /**
     * Entries with a fixed result awaiting the completion threads; a foreground entry is taken
     * before any background one.
     */
    private final ArrayDeque<Entry> foregroundReady = new ArrayDeque<Entry>();
    private final ArrayDeque<Entry> backgroundReady = new ArrayDeque<Entry>();
    /**
     * Threads started by run and ensureConnected plus the thread that called run; used for
     * joining, interrupting and ownership checks.
     */
    private final ArrayList<Thread> threads = new ArrayList<Thread>();
    private volatile boolean active = true;
    private volatile boolean started;
    /**
     * Defaults report an unknown length of -1, leave paths unchanged and signal no external
     * demand.
     */
    private volatile ToLongFunction<String> lengthProvider = path -> -1L;
    private volatile Function<String, String> pathResolver = path -> path;
    private volatile BooleanSupplier demandProvider = () -> false;
    /**
     * Last value read from demandProvider by the deadline thread.
     */
    private volatile boolean demanded;
    /**
     * Upper bound on each lane's dispatch budget in canDispatch.
     */
    private long memoryBudget = 16L * 1024L * 1024L;
    /**
     * Bound on bytes reserved for responses being received, across both lanes.
     */
    private long receiveBudget = 16L * 1024L * 1024L;
    /**
     * Bytes reserved by reserveResponse and not yet released.
     */
    private long inFlightBytes;
    /**
     * Part of inFlightBytes reserved for entries whose foreground flag is clear; held to half of
     * receiveBudget.
     */
    private long foregroundInFlightBytes;
    /**
     * Admitted requests not yet finished; foregroundPending counts those flagged isPrefetch, and
     * any of them holds back the background lane.
     */
    private int pendingCount;
    private int foregroundPending;
    /**
     * Background entries being completed; the completion threads handle at most one at a time.
     */
    private int backgroundCompleting;
    private AtomicInteger hitCounter;
    private AtomicInteger missCounter;
    private AtomicInteger prefetchCounter;

    /**
     * Creates the scheduler. Exactly one logical transport is permitted.
     */
    public SocketCacheTransport(String host, int port, int transports,
                                CompletionListener listener) {
        // Any count other than 1 is rejected.
        if (transports != 1) {
            throw new IllegalArgumentException("one logical cache transport required");
        }
        this.host = host;
        this.port = port;
        this.listener = listener;
    }

    /** Supplies body lengths for requests without a handle. */
    public void setLengthProvider(ToLongFunction<String> lengthProvider) {
        if (lengthProvider == null) {
            throw new IllegalArgumentException("null length provider");
        }
        this.lengthProvider = lengthProvider;
    }

    /** Maps the paths fetch is given to the paths the server serves them under. */
    public void setPathResolver(Function<String, String> pathResolver) {
        this.pathResolver = pathResolver;
    }

    /** Supplies whether foreground demand currently holds back the background lane. */
    public void setDemandProvider(BooleanSupplier demandProvider) {
        if (demandProvider == null) {
            throw new IllegalArgumentException("null demand provider");
        }
        this.demandProvider = demandProvider;
    }

    /** Switches between the low-memory and the default budgets. */
    public void setMemoryProfile(boolean low) {
        synchronized (lock) {
            // Low profile: 4 MiB dispatch budget and 8 MiB receive budget; otherwise 16 MiB each.
            memoryBudget = (low ? 4L : 16L) * 1024L * 1024L;
            receiveBudget = (low ? 8L : 16L) * 1024L * 1024L;
            // Wakes writers and readers waiting under the old budgets so they re-check them.
            lock.notifyAll();
        }
    }

    /** Installs the request accounting counters. */
    public void setCounters(AtomicInteger hits, AtomicInteger misses,
                            AtomicInteger shelves) {
        // hits and misses are chosen per request in countRequest; shelves counts the requests it
        // cancels.
        hitCounter = hits;
        missCounter = misses;
        prefetchCounter = shelves;
    }

    /** Enqueues work or reports that the scheduler/admission policy refused it. */
    public boolean enqueue(CacheRequest request) {
        // Prefer the handle's known length; otherwise ask the length provider.
        long intrinsicLength = request.getHandle() == null
                ? lengthProvider.applyAsLong(request.getPath())
                : request.getHandle().expectedLength();
        // Known lengths above MAX_ENTRY_BYTES are refused before the lock is taken; an unknown
        // length of -1 passes.
        if (intrinsicLength > MAX_ENTRY_BYTES) return false;
        synchronized (lock) {
            if (!active || request.isFinished() || pendingCount >= MAX_PENDING) return false;
            Entry entry = entriesByKey.get(request.getPath());
            // A probe occupies its path while it runs, so requests for that path are refused.
            if (entry != null && entry.prefetch) return false;
            if (entry == null) {
                // Requests flagged isPrefetch go to the foreground lane, all others to the
                // background lane.
                Lane lane = request.isPrefetch() ? foregroundLane : backgroundLane;
                if (entriesByKey.size() >= MAX_ENTRIES) return false;
                long now = System.nanoTime();
                // While the lane has failures nothing is admitted: once the backoff has expired
                // and no probe exists, a probe copying this request's path and handle is queued,
                // but the caller still gets false.
                if (lane.failures > 0) {
                    if (lane.recoveryEntry == null && now >= lane.backoffUntil) {
                        CacheRequest recovery = new CacheRequest(request.getPath(), request.isPrefetch());
                        recovery.setAttachment(request.getHandle());
                        Entry recoveryEntryValue = new Entry(recovery, intrinsicLength > 0 ? intrinsicLength : -1L, lane, true);
                        lane.recoveryEntry = recoveryEntryValue;
                        entriesByKey.put(recoveryEntryValue.key, recoveryEntryValue);
                        allEntries.add(recoveryEntryValue);
                        lane.queue.addLast(recoveryEntryValue);
                        lock.notifyAll();
                    }
                    return false;
                }
                if (now < lane.backoffUntil) return false;
                // Only admitted requests get an entry.
                if (!request.admit()) return false;
                // A length of 0 or below is stored as -1, meaning unknown; for example a provider
                // result of 0 becomes -1.
                entry = new Entry(request, intrinsicLength > 0 ? intrinsicLength : -1L, lane);
                entriesByKey.put(entry.key, entry);
                allEntries.add(entry);
                lane.queue.addLast(entry);
            } else {
                // Joining an existing entry shares its single fetch; no further network request is
                // made.
                if (!request.admit()) return false;
                entry.waiters.add(request);
                // A foreground request promotes a background entry: an undispatched one moves to
                // the head of the foreground queue, a ready one not yet claimed moves to
                // foregroundReady, and a dispatched one only changes the flag, which markReady and
                // reserveResponse read later.
                if (request.isPrefetch() && !entry.foreground) {
                    entry.foreground = true;
                    if (!entry.dispatched && !entry.ready) {
                        entry.lane.queue.remove(entry);
                        entry.lane = foregroundLane;
                        foregroundLane.queue.addFirst(entry);
                    } else if (entry.ready && backgroundReady.remove(entry)) {
                        foregroundReady.addLast(entry);
                    }
                }
            }
            // Counts are taken once per admitted request and undone in completeRequest.
            pendingCount++;
            if (request.isPrefetch()) foregroundPending++;
            countRequest(request);
            // A waiter joining an already dispatched entry gets a fresh deadline.
            if (entry.dispatched) request.touch();
            lock.notifyAll();
            return true;
        }
    }

    /** Fetches a path on the foreground lane, waiting up to 15 seconds. */
    public byte[] fetchBytes(String resourcePath) {
        return fetch(resourcePath, true);
    }

    /**
     * Resolves the path, enqueues a request with its own future and blocks up to 15 seconds;
     * returns null when refused, on failure (the future is then completed with null), on timeout
     * or on interruption.
     */
    public byte[] fetch(String resourcePath, boolean priority) {
        CacheRequest request = new CacheRequest(pathResolver.apply(resourcePath), priority);
        if (!enqueue(request)) return null;
        try {
            return request.getFuture().get(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // cancel finishes this request without the listener and drops its entry when no other
            // waiter remains.
            cancel(request);
            return null;
        } catch (ExecutionException | TimeoutException e) {
            cancel(request);
            return null;
        }
    }

    /** Returns the sources of unfinished requests. */
    public List<com.alrevia.xyren.client.io.cache.CacheRequest> pendingResources() {
        // Sources are deduplicated; probe entries contribute nothing since they have no waiters.
        synchronized (lock) {
            Set<com.alrevia.xyren.client.io.cache.CacheRequest> requests = new LinkedHashSet<>();
            for (Entry entry : allEntries) {
                for (CacheRequest waiter : entry.waiters) {
                    if (!waiter.isFinished() && waiter.getSource() != null) {
                        requests.add(waiter.getSource());
                    }
                }
            }
            return new ArrayList<>(requests);
        }
    }

    /**
     * Closes both lanes, drops every unfinished request and returns the
     * sources of the requests that were still unfinished.
     */
    public List<com.alrevia.xyren.client.io.cache.CacheRequest> shutdownNow() {
        // Collected before the reset takes the lock, so a request enqueued in between is dropped
        // without being listed. active stays true, so writers reconnect when new work is enqueued.
        List<com.alrevia.xyren.client.io.cache.CacheRequest> pending = pendingResources();
        synchronized (lock) {
            closeLane(foregroundLane);
            closeLane(backgroundLane);
            resetState();
        }
        return pending;
    }

    /**
     * Deactivates the transport, closes both lanes, drops every unfinished
     * request and returns their sources. Returns an empty list if the
     * transport was already stopped.
     */
    public List<com.alrevia.xyren.client.io.cache.CacheRequest> stop() {
        synchronized (lock) {
            if (!active) return java.util.Collections.emptyList();
            List<com.alrevia.xyren.client.io.cache.CacheRequest> analysis = pendingResources();
            // Clearing active before the wakeups lets every writer, completion and deadline loop
            // see the flag and return.
            active = false;
            closeLane(foregroundLane);
            closeLane(backgroundLane);
            resetState();
            lock.notifyAll();
            return analysis;
        }
    }

    /**
     * Interrupts and joins every transport thread. The transport must already
     * be stopped and the caller must not be one of its threads.
     */
    public void awaitStopped() throws InterruptedException {
        List<Thread> snapshot;
        synchronized (lock) {
            if (active) throw new IllegalStateException("cache transport is still active");
            if (threads.contains(Thread.currentThread())) {
                throw new IllegalStateException("cache transport cannot join its own callback");
            }
            snapshot = new ArrayList<>(threads);
        }
        for (Thread thread : snapshot) {
            // Each round asks HttpRequest to cancel and interrupt the thread, then waits 100 ms,
            // repeating until the thread has ended.
            while (thread.isAlive()) {
                HttpRequest.cancelThreadAndInterrupt(thread, false);
                thread.join(100);
            }
        }
    }

    /** Interrupts every transport thread. */
    public void interruptThreads() {
        List<Thread> snapshot;
        synchronized (lock) {
            snapshot = new ArrayList<>(threads);
        }
        for (Thread thread : snapshot) {
            HttpRequest.cancelThreadAndInterrupt(thread, false);
        }
    }

    /** Returns whether the scheduler stopped and none of its threads is alive. */
    public boolean isStopped() {
        synchronized (lock) {
            if (active) return false;
            for (Thread thread : threads) {
                if (thread.isAlive()) return false;
            }
            return true;
        }
    }

    /** Returns whether the caller is one of this transport's worker threads. */
    public boolean isCallingThreadOwned() {
        synchronized (lock) {
            return threads.contains(Thread.currentThread());
        }
    }

    /**
     * Drops all work: each waiter is finished without its listener, so futures receive null,
     * reservations are returned, and every queue, map and lane counter is cleared. Lane failures,
     * backoff, permits and rates are kept.
     */
    private void resetState() {
        for (Entry entry : new ArrayList<>(allEntries)) {
            for (CacheRequest waiter : entry.waiters) completeRequest(waiter, null, null, false);
            releaseReservation(entry);
        }
        allEntries.clear();
        entriesByKey.clear();
        foregroundLane.queue.clear();
        backgroundLane.queue.clear();
        foregroundLane.recoveryEntry = null;
        backgroundLane.recoveryEntry = null;
        foregroundLane.pendingByKey.clear();
        backgroundLane.pendingByKey.clear();
        foregroundLane.inFlightCount = 0;
        backgroundLane.inFlightCount = 0;
        foregroundLane.inFlightBytes = 0;
        backgroundLane.inFlightBytes = 0;
        foregroundReady.clear();
        backgroundReady.clear();
        lock.notifyAll();
    }

    /**
     * The first call on an active transport records the calling thread, starts the background
     * writer, two completion threads and the deadline thread, then makes the caller the foreground
     * writer until stop; later calls return at once. Reader threads are started per connection by
     * ensureConnected.
     */
    @Override
    public void run() {
        synchronized (lock) {
            if (started || !active) return;
            started = true;
            threads.add(Thread.currentThread());
            startThread("CacheSocket-background", () -> runWriter(backgroundLane));
            startThread("CacheSocket-completion-1", this::runCompletions);
            startThread("CacheSocket-completion-2", this::runCompletions);
            startThread("CacheSocket-deadlines", this::runDeadlines);
        }
        runWriter(foregroundLane);
    }

    /**
     * Dead threads are pruned first so repeated reconnects do not grow the list.
     */
    private void startThread(String name, Runnable work) {
        threads.removeIf(thread -> !thread.isAlive());
        Thread thread = new Thread(work, name);
        thread.setDaemon(true);
        threads.add(thread);
        thread.start();
    }

    /**
     * Foreground work is demanded while any foreground request is pending or the demand provider
     * last reported true.
     */
    private boolean isForegroundDemanded() {
        return foregroundPending > 0 || demanded;
    }

    /**
     * The background lane sends nothing while foreground work is demanded. Permits cap the entry
     * count; with none in flight the entry goes out whatever its length; otherwise it needs a
     * known length that fits in one second of the lane's rate (foreground) or a fifth of a second
     * (background), capped by memoryBudget. Example: background rate 4 MiB/s gives 0.8 MiB, so
     * with 0.1 MiB in flight a 1 MiB entry is refused and the lane marked throttled.
     */
    private boolean canDispatch(Lane lane, Entry entry) {
        if (!active || (!lane.foreground && isForegroundDemanded())) return false;
        if (lane.inFlightCount >= lane.permits) {
            lane.throttled = true;
            return false;
        }
        if (lane.inFlightCount == 0) return true;
        // Further requests need a known length and a measured rate.
        if (entry.length < 0 || lane.rate <= 0 || lane.inFlightBytes < 0) return false;
        double multiplier = lane.foreground ? 1.0 : 0.20;
        long budget = Math.min(memoryBudget, Math.max(1L, (long) (lane.rate * multiplier)));
        if (lane.inFlightBytes + entry.length > budget) {
            lane.throttled = true;
            return false;
        }
        return true;
    }

    /**
     * Per lane: wait until the queue head can be dispatched, connect if needed outside the lock,
     * move up to 32 entries into pendingByKey, then submit them to the reader outside the lock.
     * Only the head is tested, so one entry that does not fit holds back those behind it. Errors
     * fail the current connection, which fails its entries and starts backoff.
     */
    private void runWriter(Lane lane) {
        while (active && !Thread.currentThread().isInterrupted()) {
            try {
                synchronized (lock) {
                    while (active && (lane.queue.isEmpty()
                            || !canDispatch(lane, lane.queue.peekFirst()))) {
                        lock.wait();
                    }
                    if (!active) return;
                }
                // A failed connect has already failed the lane inside ensureConnected.
                if (!ensureConnected(lane)) continue;
                List<CacheRequest> batch = new ArrayList<>(32);
                CacheReader reader;
                synchronized (lock) {
                    reader = lane.connection;
                    if (reader == null) continue;
                    while (batch.size() < 32 && !lane.queue.isEmpty()
                            && canDispatch(lane, lane.queue.peekFirst())) {
                        Entry entry = lane.queue.removeFirst();
                        // Entries whose waiters have all finished, such as cancelled ones, are
                        // dropped without being sent.
                        if (!entry.prefetch && entry.waiters.stream()
                                .allMatch(CacheRequest::isFinished)) {
                            entriesByKey.remove(entry.key, entry);
                            allEntries.remove(entry);
                            continue;
                        }
                        entry.dispatched = true;
                        entry.dispatchNanos = System.nanoTime();
                        // Dispatch refreshes each waiter's deadline.
                        for (CacheRequest waiter : entry.waiters) waiter.touch();
                        lane.pendingByKey.computeIfAbsent(entry.key, ignored -> new ArrayDeque<>())
                                .addLast(entry);
                        lane.inFlightCount++;
                        // This charge must match the one deliverResponse subtracts.
                        lane.inFlightBytes += entry.length > 0 ? entry.length : MAX_ENTRY_BYTES;
                        // The first dispatch on an idle lane opens a rate window.
                        if (lane.windowStart == 0) lane.windowStart = entry.dispatchNanos;
                        // A probe sends its own request, any other entry its first waiter.
                        batch.add(entry.prefetch ? entry.request : entry.waiters.get(0));
                    }
                }
                if (!batch.isEmpty()) reader.submitAll(batch);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (IOException failure) {
                // The lane's current reader is failed; with no connection left, laneFor finds no
                // lane and nothing happens.
                CacheReader reader;
                synchronized (lock) {
                    reader = lane.connection;
                }
                failConnection(reader, failure);
            } catch (RuntimeException failure) {
                CacheReader reader;
                synchronized (lock) {
                    reader = lane.connection;
                }
                failConnection(reader, new IOException("cache socket writer failed", failure));
            }
        }
    }

    /**
     * Returns true when the lane already has an active reader. Otherwise it connects a new socket
     * outside the lock with a 3 s connect timeout, a 65 s read timeout, TCP_NODELAY and
     * keep-alive; the socket is first published as connectingSocket so closeLane can close it
     * mid-connect.
     */
    private boolean ensureConnected(Lane lane) {
        synchronized (lock) {
            if (!active) return false;
            if (lane.connection != null && lane.connection.isActive()) return true;
        }
        Socket candidate = new Socket();
        synchronized (lock) {
            if (!active) {
                try { candidate.close(); } catch (IOException ignored) {}
                return false;
            }
            lane.connectingSocket = candidate;
        }
        boolean ready = false;
        try {
            candidate.setTcpNoDelay(true);
            candidate.setKeepAlive(true);
            candidate.connect(new InetSocketAddress(host, port), 3000);
            candidate.setSoTimeout(65000);
            CacheReader reader = new CacheReader(candidate, this);
            synchronized (lock) {
                // stop may have run during the connect; the new socket is then closed rather than
                // installed.
                if (!active) {
                    candidate.close();
                    return false;
                }
                lane.connectingSocket = null;
                lane.socket = candidate;
                lane.connection = reader;
                // Each connection gets its own reader thread.
                startThread(lane.foreground
                        ? "CacheSocket-foreground-reader"
                        : "CacheSocket-background-reader", reader);
            }
            ready = true;
            return true;
        } catch (IOException failure) {
            try { candidate.close(); } catch (IOException ignored) {}
            // A null reader makes failLane act unconditionally, failing queued work and starting
            // backoff.
            failLane(lane, null, failure);
            return false;
        } finally {
            if (!ready) synchronized (lock) {
                if (lane.connectingSocket == candidate) lane.connectingSocket = null;
            }
        }
    }

    /**
     * Maps a reader to the lane it currently serves, by identity; a reader replaced by a reconnect
     * maps to null, so its late callbacks are refused or ignored.
     */
    private Lane laneFor(CacheReader reader) {
        if (reader == null) return null;
        if (foregroundLane.connection == reader) return foregroundLane;
        if (backgroundLane.connection == reader) return backgroundLane;
        return null;
    }

    /**
     * Called by a reader when a response header arrives; the response belongs to the first
     * dispatched entry for the key. Returns false without reserving when that entry already has a
     * result, such as after a stall timeout. Otherwise it waits until the receive budget admits
     * the declared length, reserves it and allocates the buffer the reader fills through
     * peekReservedBytes.
     */
    boolean reserveResponse(CacheReader reader, String key, int declaredLength)
            throws IOException {
        synchronized (lock) {
            Lane lane = laneFor(reader);
            if (lane == null) throw new IOException("stale cache socket");
            ArrayDeque<Entry> path = lane.pendingByKey.get(key);
            if (path == null || path.isEmpty()) throw new IOException("unsolicited cache response");
            Entry entry = path.peekFirst();
            if (entry.ready) return false;
            // A one-byte response is the missing sentinel and may differ from
            // the manifest length.
            if (entry.length > 0 && declaredLength != entry.length
                    && declaredLength != 1) {
                throw new IOException("cache response differs from manifest length");
            }
            // The local named foreground is true for entries whose foreground flag is clear; those
            // share half of receiveBudget, the rest use the full budget as their threshold.
            boolean foreground = !entry.foreground;
            long droneBudget = foreground ? receiveBudget / 2 : receiveBudget;
            try {
                // A response above the threshold waits until nothing is reserved; smaller ones
                // wait while the total would exceed receiveBudget or the shared half would
                // overflow. Example at 16 MiB: a 10 MiB response for such an entry waits until
                // inFlightBytes is 0, and a 2 MiB one waits while 15 MiB are reserved.
                while (active && (declaredLength > droneBudget
                        ? inFlightBytes != 0
                        : inFlightBytes + declaredLength > receiveBudget
                                || (foreground && foregroundInFlightBytes + declaredLength
                                        > droneBudget))) {
                    // Marking the stall start pauses stall scans on this lane while it waits for
                    // budget.
                    if (lane.stallSince == 0) lane.stallSince = System.nanoTime();
                    lock.wait();
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new IOException("cache receive interrupted", interrupted);
            } finally {
                // Pending entries' dispatch times move later by the wait, so time blocked on
                // budget does not count toward STALL_NANOS.
                shiftDeadlines(lane);
            }
            // The lane may have been failed or reconnected while this thread waited.
            if (!active || laneFor(reader) != lane) {
                throw new IOException("cache transport stopped");
            }
            inFlightBytes += declaredLength;
            if (foreground) foregroundInFlightBytes += declaredLength;
            entry.reserved = true;
            // Only the share counted in foregroundInFlightBytes is remembered; releaseReservation
            // takes the total from the buffer length.
            entry.reservedBytes = foreground ? declaredLength : 0;
            entry.bytes = new byte[declaredLength];
            return true;
        }
    }

    /**
     * Returns the buffer reserved for the first pending entry of the key so the reader can fill
     * it; fails when the lane or the reservation is gone.
     */
    byte[] peekReservedBytes(CacheReader reader, String key) throws IOException {
        synchronized (lock) {
            Lane lane = laneFor(reader);
            ArrayDeque<Entry> path = lane == null ? null : lane.pendingByKey.get(key);
            if (path == null || path.isEmpty() || path.peekFirst().bytes == null) {
                throw new IOException("cache payload reservation vanished");
            }
            return path.peekFirst().bytes;
        }
    }

    /**
     * Adds received bytes to the lane's rate window and closes the window when it is due.
     */
    void addReceived(CacheReader reader, int count) {
        synchronized (lock) {
            Lane lane = laneFor(reader);
            if (lane != null) {
                lane.windowBytes += count;
                updateRate(lane, System.nanoTime());
            }
        }
    }

    private void updateRate(Lane lane, long now) {
        updateRate(lane, now, false);
    }

    /**
     * Closes the measurement window once it spans a quarter second. A seed
     * call only acts on a foreground lane that has no rate yet, and then
     * closes the window at once.
     */
    private void updateRate(Lane lane, long now, boolean seed) {
        boolean seedNow = seed && lane.foreground && lane.rate <= 0 && lane.windowStart > 0
                && now > lane.windowStart && lane.windowBytes > 0;
        if (seed && !seedNow) return;
        if (lane.windowStart == 0) return;
        long elapsed = now - lane.windowStart;
        if (elapsed < SECOND_NANOS / 4 && !seedNow) return;
        if (lane.windowBytes > 0) {
            // Bytes per second over the window: 2 MiB received over 0.5 s gives 4 MiB/s.
            double sample = lane.windowBytes * (double) SECOND_NANOS / elapsed;
            // Smooth rises, but let a drop lower the limit immediately.
            lane.smoothedRate = lane.smoothedRate == 0 ? sample
                    : lane.smoothedRate * 0.75 + sample * 0.25;
            // Example: smoothed 4 MiB/s and a 2 MiB/s sample give smoothed 3.5 and rate 2; a
            // following 8 MiB/s sample gives smoothed 4.625 and rate 4.625.
            lane.rate = Math.min(sample, lane.smoothedRate);
            // Wakes writers waiting in canDispatch for a budget.
            lock.notifyAll();
        }
        // The next window starts now, also after an empty window.
        lane.windowBytes = 0;
        lane.windowStart = now;
    }

    /**
     * Called by a reader with a complete payload, or null, for the first pending entry of the key.
     * Once matched, it returns the entry's share of the lane's in-flight count and bytes, a
     * non-probe response clears the lane's failures and backoff, and the payload becomes the
     * result only if the entry has none yet.
     */
    void deliverResponse(CacheReader reader, String key, byte[] payload) {
        synchronized (lock) {
            Lane lane = laneFor(reader);
            if (lane == null) return;
            ArrayDeque<Entry> path = lane.pendingByKey.get(key);
            if (path == null || path.isEmpty()) return;
            Entry entry = path.removeFirst();
            // Marks the socket side done so the completion thread may free the buffer.
            entry.consumed = true;
            if (path.isEmpty()) lane.pendingByKey.remove(key);
            lane.inFlightCount--;
            lane.inFlightBytes -= entry.length > 0 ? entry.length : MAX_ENTRY_BYTES;
            if (!entry.prefetch) {
                lane.failures = 0;
                lane.backoffUntil = 0;
            }
            lane.lastActivity = System.nanoTime();
            if (lane.foreground && lane.rate <= 0 && !entry.prefetch && !entry.ready && payload != null
                    && !(payload.length == 1 && payload[0] == 0)) {
                // Seed the rate from the first complete foreground response.
                updateRate(lane, lane.lastActivity, true);
            }
            // An entry that already has a result keeps it; only its
            // reservation is released.
            if (entry.ready) {
                releaseReservation(entry);
                // If completion already finished, this is the entry's last use, so it leaves
                // allEntries here.
                if (entry.finished) allEntries.remove(entry);
                lock.notifyAll();
                return;
            }
            // The payload replaces the reserved buffer as the entry's result.
            entry.bytes = payload;
            // A missing payload or the one-byte zero sentinel marks an absent resource.
            if (payload == null || (payload.length == 1 && payload[0] == 0)) {
                entry.failure = new IOException("cache socket returned missing sentinel");
            }
            markReady(entry);
            lock.notifyAll();
        }
    }

    /**
     * Hands an entry to the completion threads through the queue its foreground flag selects.
     */
    private void markReady(Entry entry) {
        entry.ready = true;
        (entry.foreground ? foregroundReady : backgroundReady).addLast(entry);
        lock.notifyAll();
    }

    /**
     * Two threads run this loop. A thread takes a foreground entry whenever one is ready and a
     * background entry only when no other background completion is running, leaving the second
     * thread free for foreground work. Probes go to recoverEntry; other entries complete their
     * waiters one by one outside the lock.
     */
    private void runCompletions() {
        while (active && !Thread.currentThread().isInterrupted()) {
            Entry entry = null;
            boolean backgroundClaim = false;
            try {
                synchronized (lock) {
                    while (active && foregroundReady.isEmpty()
                            && (backgroundReady.isEmpty() || backgroundCompleting > 0)) {
                        lock.wait();
                    }
                    if (!active) return;
                    entry = !foregroundReady.isEmpty()
                            ? foregroundReady.removeFirst() : backgroundReady.removeFirst();
                    entry.completing = true;
                    backgroundClaim = !entry.foreground;
                    if (backgroundClaim) backgroundCompleting++;
                }
                if (entry.prefetch) {
                    recoverEntry(entry);
                } else {
                    while (true) {
                        CacheRequest waiter;
                        synchronized (lock) {
                            // Waiters that joined during draining are served here too; the key is
                            // released only once the list is empty, so later requests start a new
                            // fetch.
                            if (entry.waiters.isEmpty()) {
                                entriesByKey.remove(entry.key, entry);
                                break;
                            }
                            waiter = entry.waiters.remove(0);
                        }
                        // Every waiter receives the same byte array.
                        completeRequest(waiter, entry.bytes, entry.failure, true);
                    }
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                // Runs on interruption too, keeping backgroundCompleting balanced.
                if (entry != null) synchronized (lock) {
                    if (backgroundClaim) backgroundCompleting--;
                    entry.finished = true;
                    // A dispatched entry keeps its buffer until the socket has
                    // consumed its response.
                    if (!entry.dispatched || entry.consumed) {
                        releaseReservation(entry);
                        // The reservation is released before the buffer is dropped, since
                        // releaseReservation reads the buffer length.
                        entry.bytes = null;
                        allEntries.remove(entry);
                    }
                    lock.notifyAll();
                }
            }
        }
    }

    /**
     * Checks the probe's payload. If the probe is still its lane's current one on an active
     * transport, a failure fails the lane again with a higher failure count, while a success on an
     * active connection clears failures and backoff so enqueue admits requests again.
     */
    private void recoverEntry(Entry entry) {
        Throwable failure = entry.failure;
        byte[] bytes = entry.bytes;
        CacheVerifier.CacheEntryInfo handle = entry.request.getHandle();
        // A probe fails on a missing payload or the sentinel, on a handle mismatch, or on a blob
        // path that fails verifyPath.
        if (failure == null && (bytes == null || (bytes.length == 1 && bytes[0] == 0)
                || (handle != null && !handle.matches(bytes))
                || (handle == null && entry.key.startsWith("cache/xyren-cache/v1/blobs/")
                        && !CacheVerifier.verifyPath(entry.key, bytes)))) {
            failure = new IOException("invalid cache recovery response");
        }
        synchronized (lock) {
            Lane lane = entry.lane;
            if (active && lane.recoveryEntry == entry) {
                if (failure != null) {
                    // Passing the current connection lets failLane close it.
                    failLane(lane, lane.connection, new IOException("cache recovery failed", failure));
                } else if (lane.connection != null && lane.connection.isActive()) {
                    lane.recoveryEntry = null;
                    lane.failures = 0;
                    lane.backoffUntil = 0;
                    System.err.println("[CacheSocket] " + host + ":" + port + " "
                            + (lane.foreground ? "foreground" : "background")
                            + " recovered; primary resumed");
                }
            }
            // The probe's key is released, so requests for the path are no longer refused.
            entriesByKey.remove(entry.key, entry);
            lock.notifyAll();
        }
    }

    /**
     * Returns an entry's receive reservation at most once: the total uses the current buffer
     * length and the foreground share uses reservedBytes; wakes readers waiting in
     * reserveResponse.
     */
    private void releaseReservation(Entry entry) {
        if (!entry.reserved) return;
        inFlightBytes -= entry.bytes == null ? 0 : entry.bytes.length;
        foregroundInFlightBytes -= entry.reservedBytes;
        entry.reserved = false;
        entry.reservedBytes = 0;
        lock.notifyAll();
    }

    /**
     * Reads the demand provider, then under the lock resets idle lanes' rates, closes rate
     * windows, grows permits of throttled lanes and, once per poll interval, scans dispatched
     * entries for stalls. It wakes on any notifyAll or at the next poll time.
     */
    private void runDeadlines() {
        Lane[] lanes = new Lane[]{foregroundLane, backgroundLane};
        long nextPoll = System.nanoTime();
        while (active && !Thread.currentThread().isInterrupted()) {
            try {
                // The demand provider is queried outside the lock.
                boolean suppliedDemand = demandProvider.getAsBoolean();
                synchronized (lock) {
                    if (demanded != suppliedDemand) {
                        demanded = suppliedDemand;
                        lock.notifyAll();
                    }
                    long now = System.nanoTime();
                    boolean poll = now - nextPoll >= 0;
                    if (poll) nextPoll = now + POLL_INTERVAL_NANOS;
                    for (Lane lane : lanes) {
                        // A lane idle for over a second forgets its rate, so canDispatch again
                        // allows only one entry until a new rate is measured.
                        if (lane.inFlightCount == 0 && now - lane.lastActivity > SECOND_NANOS) {
                            lane.rate = lane.smoothedRate = 0;
                            lane.windowBytes = 0;
                            lane.windowStart = 0;
                        }
                        updateRate(lane, now);
                        // Example: a throttled foreground lane at 16 permits reaches 32 after one
                        // second and 128 after seven.
                        if (lane.throttled && now - lane.lastGrow >= SECOND_NANOS) {
                            lane.permits = Math.min(lane.maxPermits, lane.permits + 16);
                            lane.lastGrow = now;
                            lane.throttled = false;
                            lock.notifyAll();
                        }
                        // Stall scans skip lanes without a connection and lanes whose reader waits
                        // for receive budget.
                        if (!poll || lane.connection == null || lane.stallSince != 0) continue;
                        // Tracks the oldest dispatch time among pending entries, or now if there
                        // are none.
                        long lastProgress = now;
                        for (ArrayDeque<Entry> path : lane.pendingByKey.values()) {
                            for (Entry candidate : path) {
                                lastProgress = Math.min(lastProgress, candidate.dispatchNanos);
                                // The head of each path may already be receiving;
                                // its start time counts as progress.
                                long headProgress = path.peekFirst() == candidate
                                        ? lane.connection.getPathStart(candidate.key) : 0;
                                // Example: dispatched at 0 s with the head's path start at 3 s,
                                // the entry times out at 8 s rather than 5 s.
                                if (!candidate.ready && now - Math.max(candidate.dispatchNanos,
                                        headProgress) >= STALL_NANOS) {
                                    candidate.failure = new SocketTimeoutException(
                                            "no response progress for " + candidate.key
                                            + " for 5000ms; fallback=HTTPS");
                                    // The timed-out entry stays in pendingByKey so a late response
                                    // is still matched and drained by deliverResponse, while the
                                    // key is freed for new requests.
                                    entriesByKey.remove(candidate.key, candidate);
                                    markReady(candidate);
                                    // Each stalled entry halves the lane's permits.
                                    lane.permits = Math.max(1, lane.permits / 2);
                                    lane.lastGrow = now;
                                    lane.throttled = false;
                                }
                            }
                        }
                        // The whole lane fails when entries are in flight and neither the oldest
                        // dispatch nor the connection's last activity lies within STALL_NANOS.
                        if (lane.inFlightCount > 0 && now - Math.max(lastProgress,
                                lane.connection.getLastActivity()) >= STALL_NANOS) {
                            failLane(lane, lane.connection,
                                    new SocketTimeoutException("no cache response progress for 5000ms"));
                        }
                    }
                    // Sleeps until the next poll, at least 1 ns; any notifyAll wakes it earlier.
                    TimeUnit.NANOSECONDS.timedWait(lock, Math.max(1, nextPoll - System.nanoTime()));
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Example: after a 2 s wait for budget, every pending entry's dispatch time moves 2 s later
     * and stall scans resume.
     */
    private void shiftDeadlines(Lane lane) {
        if (lane.stallSince == 0) return;
        long stalledFor = System.nanoTime() - lane.stallSince;
        for (ArrayDeque<Entry> path : lane.pendingByKey.values()) {
            for (Entry entry : path) entry.dispatchNanos += stalledFor;
        }
        lane.stallSince = 0;
    }

    /**
     * Reader-side failure entry point; ignored when the reader no longer serves a lane.
     */
    void failConnection(CacheReader reader, IOException failure) {
        synchronized (lock) {
            Lane lane = laneFor(reader);
            if (lane != null) failLane(lane, reader, failure);
        }
    }

    /**
     * Closes the lane's connection and fails every queued or dispatched entry without a result,
     * which then completes through the completion threads. A stale reader is ignored. Failures and
     * backoff rise only if the lane had work: 1 s after the first failure, 2 s for 2 to 4, 4 s for
     * 5 to 9 and 8 s at the cap of 10.
     */
    private void failLane(Lane lane, CacheReader staleReader, IOException failure) {
        synchronized (lock) {
            if (staleReader != null && staleReader != lane.connection) return;
            boolean didWork = lane.inFlightCount > 0 || !lane.queue.isEmpty()
                    || lane.recoveryEntry != null;
            closeLane(lane);
            // A new probe may be queued once the backoff expires.
            lane.recoveryEntry = null;
            if (active && didWork) {
                lane.failures = Math.min(10, lane.failures + 1);
                int seconds = lane.failures < 2 ? 1 : lane.failures < 5 ? 2
                        : lane.failures < 10 ? 4 : 8;
                lane.backoffUntil = System.nanoTime() + seconds * SECOND_NANOS;
                System.err.println("[CacheSocket] " + host + ":" + port + " "
                        + (lane.foreground ? "foreground" : "background")
                        + " unavailable: " + failure.getClass().getSimpleName()
                        + "; fallback=HTTPS backoff=" + seconds + "s");
            }
            Set<Entry> affected = Collections.newSetFromMap(new IdentityHashMap<>());
            affected.addAll(lane.queue);
            lane.queue.clear();
            for (ArrayDeque<Entry> path : lane.pendingByKey.values()) affected.addAll(path);
            lane.pendingByKey.clear();
            lane.inFlightCount = 0;
            lane.inFlightBytes = 0;
            for (Entry entry : affected) {
                // The socket side is done with every affected entry, so finished ones can free
                // their buffers now.
                entry.consumed = true;
                if (entry.ready) {
                    if (entry.finished) {
                        releaseReservation(entry);
                        allEntries.remove(entry);
                    }
                } else {
                    entry.failure = failure;
                    entriesByKey.remove(entry.key, entry);
                    markReady(entry);
                }
            }
            // Permits halve, never below 1, and the rate is dropped so the next connection sends
            // one entry at a time until a rate is measured.
            lane.permits = Math.max(1, lane.permits / 2);
            lane.rate = 0;
            lane.smoothedRate = 0;
            lane.stallSince = 0;
            lane.windowBytes = 0;
            lane.windowStart = 0;
            lock.notifyAll();
        }
    }

    /**
     * References are cleared before the reader is stopped and the sockets closed, so laneFor no
     * longer matches the old reader; a connecting socket other than the installed one is closed
     * too.
     */
    private void closeLane(Lane lane) {
        CacheReader reader = lane.connection;
        Socket socket = lane.socket;
        Socket connecting = lane.connectingSocket;
        lane.connection = null;
        lane.connectingSocket = null;
        lane.socket = null;
        if (reader != null) reader.stop();
        if (socket != null) try { socket.close(); } catch (IOException ignored) {}
        if (connecting != null && connecting != socket) {
            try { connecting.close(); } catch (IOException ignored) {}
        }
    }

    /**
     * Finishes the request without its listener; if no unfinished waiter remains the key is
     * released, and an undispatched entry also leaves its queue, while a dispatched one stays
     * tracked until deliverResponse or failLane settles it.
     */
    private void cancel(CacheRequest request) {
        synchronized (lock) {
            completeRequest(request, null, null, false);
            Entry entry = entriesByKey.get(request.getPath());
            if (entry != null && entry.waiters.stream().allMatch(CacheRequest::isFinished)) {
                entriesByKey.remove(entry.key, entry);
                if (!entry.dispatched) {
                    entry.lane.queue.remove(entry);
                    allEntries.remove(entry);
                }
            }
            lock.notifyAll();
        }
    }

    /**
     * Retires one consumer claim. The future or listener is completed outside
     * the scheduler lock.
     */
    private void completeRequest(CacheRequest request, byte[] data, Throwable failure,
                                 boolean notifyListener) {
        // finish returning false means the request was already finished, so each request is
        // counted down once.
        synchronized (lock) {
            if (!request.finish()) return;
            pendingCount--;
            if (request.isPrefetch()) foregroundPending--;
            uncountRequest(request);
            lock.notifyAll();
        }
        // A future gets the bytes, or null on failure, so callers waiting on it see null rather
        // than an exception.
        if (request.hasFuture()) {
            request.getFuture().complete(failure == null ? data : null);
            return;
        }
        // Only the completion threads pass true; cancel and resets finish requests silently.
        if (!notifyListener || listener == null) return;
        try {
            if (failure == null && data != null) {
                listener.onSuccess(request, data);
            } else {
                listener.onFailure(request, failure);
            }
        } catch (RuntimeException callbackFailure) {
            // A failing listener must not stop the completion thread.
            System.err.println("[CacheSocket] completion failed: " + callbackFailure.getMessage());
        }
    }

    /**
     * The counter is chosen from getFileId and isPrefetch and stored on the request with
     * setRetries, so uncountRequest decrements the same one.
     */
    private void countRequest(CacheRequest request) {
        // Requests awaited through their own future are not counted.
        if (request.hasFuture()) {
            return;
        }
        AtomicInteger counter = request.getFileId() == 4 && request.isPrefetch()
                ? hitCounter : missCounter;
        if (counter != null) {
            counter.incrementAndGet();
            request.setRetries(counter);
        }
        // A request passing these checks, with RenderModel.isLoaded true for the preceding chunk
        // index, is cancelled and counted in prefetchCounter; enqueue still returns true for it.
        if (request.getFileId() == 1 && request.isPrefetch() && !request.isPersistent()
                && prefetchCounter != null && RenderModel.isLoaded(request.getChunkIndex() - 1)) {
            request.cancel();
            prefetchCounter.incrementAndGet();
        }
    }

    /**
     * Reverses countRequest: the stored counter is decremented and a cancelled non-persistent
     * request is taken off prefetchCounter.
     */
    private void uncountRequest(CacheRequest request) {
        if (request.getRetries() != null) request.getRetries().decrementAndGet();
        if (request.isCancelled() && !request.isPersistent() && prefetchCounter != null) {
            prefetchCounter.decrementAndGet();
        }
    }

    /**
     * Diagnostic snapshot: pending requests, entries, in-flight count per lane,
     * reserved bytes, background reserved bytes and permits per lane.
     */
    public long[] stats() {
        // All values are read under one hold of the lock, so they describe the same moment.
        synchronized (lock) {
            return new long[]{pendingCount, entriesByKey.size(), foregroundLane.inFlightCount,
                    backgroundLane.inFlightCount, inFlightBytes, foregroundInFlightBytes,
                    foregroundLane.permits, backgroundLane.permits};
        }
    }
}
