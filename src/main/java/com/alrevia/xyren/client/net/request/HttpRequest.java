/*
 * Downloads cache files over HTTP and lets another thread cancel a request while it is in
 * progress. Each blocking network step (connect, reading the response code, each read, each close)
 * goes through runGuarded. It runs the step on a bounded daemon pool while the calling thread
 * checks for cancellation every 100 ms. cancelThreadAndInterrupt marks a thread as canceled,
 * cancels its queued tasks and disconnects the connections registered to it on a separate abort
 * pool. fetchInternal builds the URL, opens a registered connection, sorts the status into a
 * FetchResult kind and copies the body, optionally into a ResumableArchive that resumes a partial
 * download with Range and If-Range. The static maps guarded by connectionLock, the not-found URL
 * set and the failure-log throttle are shared by every instance.
 */
package com.alrevia.xyren.client.net.request;

import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.model.Client;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpRequest implements ChunkSource {

    private static final ExecutorService cachedPool;
    /**
     * Guards only lastFailureLogMillis and suppressedFailures, so throttling log output never
     * waits on connectionLock.
     */
    private static final Object backoffLock = new Object();
    /**
     * Each connect and each socket read is bounded by these timeouts, so a stalled read still ends
     * after about 10 s even when no abort could be scheduled.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    /**
     * Floor for every delay returned by logFailureBackoff, and the fixed delay reported when
     * opening a connection fails.
     */
    private static final long MIN_BACKOFF_MS = 3_000L;
    /**
     * drainErrorBody gives up once more than 64 KiB of an error body has been read, and the caller
     * then aborts the connection instead of reusing it.
     */
    private static final int ERROR_BODY_LIMIT = 64 * 1024;
    /**
     * Upper cap applied both to Retry-After values and to the backoff handed back to callers.
     */
    private static final long MAX_BACKOFF_MS = 60_000L;
    /**
     * The time of the last printed failure line, and the count of failures swallowed since then;
     * both are guarded by backoffLock.
     */
    private static long lastFailureLogMillis;
    private static int suppressedFailures;
    /**
     * Guards connectionsByThread, threadByConnection, canceledThreads, tasksByThread and
     * abortingConnections. It is also the monitor that sleepUnlessCanceled waits on and that
     * cancelThreadAndInterrupt notifies.
     */
    private static final Object connectionLock = new Object();
    /**
     * Two-way index between an owning thread and its open connections, so a cancel can find every
     * connection of a thread and a release can find the owner of a connection.
     */
    private static final Map<Thread, Set<URLConnection>> connectionsByThread = new HashMap<>();
    private static final Map<URLConnection, Thread> threadByConnection = new IdentityHashMap<>();
    /**
     * Threads marked canceled until uncancelThread is called; weak keys let a dead thread drop out
     * without an explicit uncancel.
     */
    private static final Set<Thread> canceledThreads
            = Collections.newSetFromMap(new WeakHashMap<Thread, Boolean>());
    /**
     * Pool tasks submitted by runGuarded, keyed by the caller thread, so that canceling the thread
     * can cancel work that is still queued.
     */
    private static final Map<Thread, Set<CancellableTask<?>>> tasksByThread = new HashMap<>();
    /**
     * Connections whose disconnect is queued or running, compared by identity, so a second abort
     * of the same connection is not scheduled twice.
     */
    private static final Set<URLConnection> abortingConnections
            = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Set only on a pool worker while it runs a CancellableTask, so nested guarded calls and
     * isCanceled refer to the thread that started the request.
     */
    private static final ThreadLocal<RequestOwner> currentOwner = new ThreadLocal<>();
    /**
     * 16 workers and 256 queued tasks; past that, execute throws RejectedExecutionException, which
     * runGuarded turns into an IOException.
     */
    private static final ThreadPoolExecutor readExecutor
            = createPool("XyrenCache-http-read", 16, 256);
    /**
     * Disconnects run on their own pool so they are not queued behind reads that are blocked on
     * the sockets being aborted.
     */
    private static final ThreadPoolExecutor abortExecutor
            = createPool("XyrenCache-http-abort", 16, 512);

    static {
        // http.maxConnections sets how many idle keep-alive connections the JDK HTTP client keeps
        // per destination; a value already given on the command line is left as it is.
        if (System.getProperty("http.maxConnections") == null) {
            System.setProperty("http.maxConnections", "40");
        }

        cachedPool = Executors.newCachedThreadPool();
    }

    /**
     * Builds a fixed-size pool whose core threads also time out after 30 s idle, so an unused pool
     * shrinks to zero threads. Threads are daemons named with a running suffix (name-1, name-2,
     * …), and AbortPolicy rejects work once the bounded queue is full.
     */
    private static ThreadPoolExecutor createPool(String name, int size,
            int queueCapacity) {
        AtomicInteger nextThreadNumber = new AtomicInteger();
        ThreadPoolExecutor executor = new ThreadPoolExecutor(size, size,
                30L, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(queueCapacity),
                runnable -> {
                    Thread thread = new Thread(runnable,
                        name + "-" + nextThreadNumber.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }, new ThreadPoolExecutor.AbortPolicy());
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs a blocking operation on readExecutor while the caller waits through awaitFuture, so a
     * cancel wakes the caller within about 100 ms even if the socket call stays blocked.
     * IOExceptions and RuntimeExceptions from the operation pass through unchanged; other checked
     * exceptions are wrapped in an IOException.
     */
    public static <T> T runGuarded(Callable<T> operation) throws IOException {
        // A call made from inside a guarded task runs inline under the inherited owner, so a
        // nested call does not take a second pool slot while the outer one waits for it.
        RequestOwner inherited = currentOwner.get();
        if (inherited != null) {
            try {
                throwIfCanceled();
                return operation.call();
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("cache network operation failed", e);
            }
        }

        Thread owner = Thread.currentThread();
        CancellableTask<T> task
                = new CancellableTask<>(new RequestOwner(owner), operation);
        // Registering under the same lock that cancelThreadAndInterrupt holds means either the
        // cancel mark is seen here and this call throws, or the task is already in tasksByThread
        // when the cancel walks it.
        synchronized (connectionLock) {
            throwIfCanceled();
            tasksByThread.computeIfAbsent(owner, ignored -> new HashSet<>())
                    .add(task);
        }

        try {
            try {
                readExecutor.execute(task);
                // If a cancel slipped in between registration and execute, the remove done by
                // cancelTask ran before the task was queued; removing it again takes it off the
                // queue.
                if (task.isCancelled()) {
                    readExecutor.remove(task);
                }
            } catch (RejectedExecutionException e) {
                // Marks the owner canceled so the task cannot start an operation later.
                task.cancelTask();
                throw new IOException("cache network capacity exhausted", e);
            }
            T value = awaitFuture(task);
            // A cancel that arrives after the value is ready still wins; the value is discarded.
            throwIfCanceled();
            return value;
        } catch (InterruptedException e) {
            // Restores the interrupt flag that future.get cleared, so later isCanceled checks
            // still see it.
            Thread.currentThread().interrupt();
            task.cancelTask();
            throw new InterruptedIOException("cache network owner interrupted");
        } catch (InterruptedIOException e) {
            task.cancelTask();
            throw e;
        } catch (CancellationException e) {
            task.cancelTask();
            throw new InterruptedIOException("cache network owner canceled");
        } catch (ExecutionException e) {
            // The task body's own exception arrives wrapped; IO and runtime failures are rethrown
            // as they were raised inside the task.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) {
                throw (IOException)cause;
            }
            if (cause instanceof RuntimeException) {
                throw (RuntimeException)cause;
            }
            throw new IOException("cache network operation failed", cause);
        } finally {
            // The task is always removed, and an empty per-thread set is dropped so tasksByThread
            // does not keep entries for idle threads.
            synchronized (connectionLock) {
                Set<CancellableTask<?>> tasks = tasksByThread.get(owner);
                if (tasks != null) {
                    tasks.remove(task);
                    if (tasks.isEmpty()) {
                        tasksByThread.remove(owner);
                    }
                }
            }
        }
    }

    /**
     * Schedules HttpURLConnection.disconnect on abortExecutor, because disconnecting can block.
     * Other connection types are ignored, and a connection already being aborted is skipped.
     */
    public static void abortConnection(URLConnection c) {
        if (!(c instanceof HttpURLConnection)) {
            return;
        }
        synchronized (connectionLock) {
            if (!abortingConnections.add(c)) {
                return;
            }
        }
        try {
            abortExecutor.execute(() -> {
                try {
                    ((HttpURLConnection)c).disconnect();
                } catch (RuntimeException e) {
                    System.err.println("[CacheNetwork] disconnect failed: "
                            + e.getClass().getSimpleName());
                } finally {
                    // Clearing the entry after the disconnect allows a later abort of the same
                    // connection object to be scheduled again.
                    synchronized (connectionLock) {
                        abortingConnections.remove(c);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // The entry is cleared so that a later call can try again when the pool has room.
            synchronized (connectionLock) {
                abortingConnections.remove(c);
            }
            System.err.println("[CacheNetwork] abort capacity exhausted; read remains bounded by its normal timeout");
        }
    }

    /**
     * Both opening the stream and every later read or close on it go through runGuarded.
     */
    public static InputStream openInputStream(URLConnection c)
            throws IOException {
        return guardedStream(runGuarded(c::getInputStream));
    }

    /**
     * Wraps a stream so the single-byte read, the ranged read and close each run as guarded calls.
     * InputStream.read(byte[]) forwards to the ranged read, so it is guarded as well.
     */
    private static InputStream guardedStream(final InputStream delegate) {
        return new InputStream() {
            @Override public int read() throws IOException {
                return runGuarded(delegate::read);
            }

            @Override public int read(byte[] bytes, int offset, int length)
                    throws IOException {
                return runGuarded(() -> delegate.read(bytes, offset, length));
            }

            @Override public void close() throws IOException {
                // For a canceled caller, runGuarded would throw at once, so close is skipped
                // instead of throwing from close.
                if (!isCanceled()) {
                    runGuarded(() -> {
                        delegate.close();
                        return null;
                    });
                }
            }
        };
    }

    /**
     * Must be called on the owning thread, since the current thread becomes the owner. If that
     * thread is interrupted or marked canceled, the new connection is aborted and an
     * InterruptedIOException is thrown instead of registering it.
     */
    public static <T extends URLConnection> T registerConnection(T connection)
            throws InterruptedIOException {
        Thread current = Thread.currentThread();
        synchronized (connectionLock) {
            // Checked under connectionLock so a concurrent cancel either sees this connection in
            // the map or is seen here.
            if (!current.isInterrupted() && !canceledThreads.contains(current)) {
                connectionsByThread
                        .computeIfAbsent(current,
                                key -> Collections.newSetFromMap(
                                        new IdentityHashMap<>()))
                        .add(connection);
                threadByConnection.put(connection, current);
                return connection;
            }
        }
        abortConnection(connection);
        throw new InterruptedIOException("cache network owner canceled");
    }

    /**
     * Removes a connection from both indexes. A null or unknown connection changes nothing: the
     * owner lookup yields null, and HashMap.get(null) finds no set, so releasing twice is
     * harmless.
     */
    public static void releaseConnection(URLConnection connection) {
        if (connection == null) {
            return;
        }
        synchronized (connectionLock) {
            Thread owner = threadByConnection.remove(connection);
            Set<URLConnection> connections = connectionsByThread.get(owner);
            if (connections != null) {
                connections.remove(connection);
                if (connections.isEmpty()) {
                    connectionsByThread.remove(owner);
                }
            }
        }
    }

    /**
     * Cancels the thread and also interrupts it.
     */
    public static void cancelThread(Thread thread) {
        cancelThreadAndInterrupt(thread, true);
    }

    /**
     * The cancel mark persists until uncancelThread, so every later guarded call from that thread
     * fails as well. Tasks are canceled and the connection list is copied while the lock is held;
     * the copied connections are aborted after the lock is released.
     */
    public static void cancelThreadAndInterrupt(Thread thread,
            boolean interruptThread) {
        if (thread == null) {
            return;
        }
        List<URLConnection> connections;
        synchronized (connectionLock) {
            canceledThreads.add(thread);
            if (interruptThread) {
                thread.interrupt();
            }
            // Wakes any sleepUnlessCanceled waiters so they return at once instead of at their
            // deadline.
            connectionLock.notifyAll();
            Set<URLConnection> current = connectionsByThread.get(thread);
            connections = current == null ? Collections.emptyList()
                    : new ArrayList<>(current);
            Set<CancellableTask<?>> tasks = tasksByThread.get(thread);
            if (tasks != null) {
                for (CancellableTask<?> task : tasks) {
                    task.cancelTask();
                }
            }
        }
        for (URLConnection connection : connections) {
            abortConnection(connection);
        }
    }

    /**
     * True when the current thread is interrupted, when the owner of the task running on this
     * worker has been canceled, or when the owner thread is in canceledThreads. On a caller thread
     * with no owner, the owner is the current thread itself.
     */
    public static boolean isCanceled() {
        synchronized (connectionLock) {
            RequestOwner owner = currentOwner.get();
            return Thread.currentThread().isInterrupted()
                    || owner != null && owner.canceled
                    || canceledThreads.contains(
                            owner == null ? Thread.currentThread()
                                    : owner.thread);
        }
    }

    public static void throwIfCanceled() throws InterruptedIOException {
        if (isCanceled()) {
            throw new InterruptedIOException("cache network owner canceled");
        }
    }

    /**
     * Waits in 100 ms slices so a cancellation is noticed without interrupting the waiter; the
     * loop only ends with a result, an exception or a cancel.
     */
    public static <T> T awaitFuture(Future<T> future)
            throws InterruptedException, ExecutionException,
            InterruptedIOException {
        for (;;) {
            throwIfCanceled();
            try {
                return future.get(100L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException ignored) {
            }
        }
    }

    /**
     * Returns true when the full delay passed and false when canceled or interrupted. For example,
     * a 500 ms sleep canceled after 200 ms returns false after about 200 ms, because the notifyAll
     * in cancelThreadAndInterrupt ends the wait. The remaining time is recomputed after each wake,
     * so a spurious wakeup simply waits again.
     */
    public static boolean sleepUnlessCanceled(long milliseconds) {
        long deadline = System.nanoTime()
                + TimeUnit.MILLISECONDS.toNanos(milliseconds);
        synchronized (connectionLock) {
            while (!isCanceled()) {
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) {
                    return true;
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(connectionLock, remaining);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return false;
        }
    }

    /**
     * Removes only the cancel mark; an interrupt flag still set on the thread keeps isCanceled
     * true until that flag is cleared.
     */
    public static void uncancelThread(Thread thread) {
        synchronized (connectionLock) {
            canceledThreads.remove(thread);
        }
    }

    /**
     * Keeps the bytes of one required download across attempts so a failed attempt can resume with
     * a ranged request, up to 32 MiB. It also remembers the URL, the server's ETag and the
     * expected total.
     */
    public static final class ResumableArchive {
            private static final int MAX_ARCHIVE_BYTES = 32 * 1024 * 1024;
            /**
             * 0 means the size is unknown, which turns off the manifest length comparison in
             * checkResponse.
             */
            private final int expectedSize;
            private final ProgressListener listener;
            private final ByteArrayOutputStream buffer
                    = new ByteArrayOutputStream(128 * 1024);
            /**
             * Bound to the first URL used and not cleared by reset, so one archive can never be
             * resumed against a different request.
             */
            private String expectedUrl;
            /**
             * Only a quoted strong ETag is kept; without one, the saved bytes are not resumed.
             */
            private String etag;
            /**
             * Expected full length of the archive; 0 turns off the length checks in appendChunk
             * and fetchInternal.
             */
            private int total;
            private long lastProgressMillis;

            /**
             * Rejects sizes outside 0 to 32 MiB before any download starts.
             */
            public ResumableArchive(int expectedSize,
                    ProgressListener listener) {
                if (expectedSize < 0 || expectedSize > MAX_ARCHIVE_BYTES) {
                    throw new IllegalArgumentException(
                            "required archive exceeds download limit");
                }
                this.expectedSize = expectedSize;
                this.listener = listener;
                this.total = expectedSize;
            }

            public int bufferedSize() {
                return buffer.size();
            }

            public int getTotal() {
                return total;
            }

            /**
             * Drops the saved bytes and ETag and restores the manifest size; the bound URL is
             * kept.
             */
            public void reset() {
                buffer.reset();
                etag = null;
                total = expectedSize;
                lastProgressMillis = 0L;
            }

            /**
             * Asks for an unencoded body so byte offsets match the raw archive. Example: with
             * 1,000,000 bytes saved, a known ETag and total > 0, it sends Range: bytes=1000000-
             * together with If-Range. The server then answers 206 if the file is unchanged or 200
             * with the whole file otherwise. Without all three conditions, the archive is reset
             * and downloaded from the start.
             */
            private void applyResumeHeaders(URL url, URLConnection connection)
                    throws IOException {
                String target = url.toExternalForm();
                if (expectedUrl != null && !expectedUrl.equals(target)) {
                    throw new IOException("partial archive belongs to another request");
                }
                expectedUrl = target;
                connection.setRequestProperty("Accept-Encoding", "identity");
                if (buffer.size() > 0 && etag != null && total > 0) {
                    connection.setRequestProperty("Range",
                            "bytes=" + buffer.size() + "-");
                    connection.setRequestProperty("If-Range", etag);
                } else {
                    reset();
                }
            }

            /**
             * Validates a 2xx response before its body is appended; every failure path resets the
             * archive so the next attempt starts over.
             */
            private void checkResponse(HttpURLConnection connection, int status)
                    throws IOException {
                String contentEncoding
                        = connection.getHeaderField("Content-Encoding");
                if (contentEncoding != null
                        && !"identity".equalsIgnoreCase(contentEncoding)) {
                    reset();
                    throw new IOException("encoded response cannot resume a required archive");
                }
                String returnedEtag = connection.getHeaderField("ETag");
                // A weak ETag such as W/"x" does not start with a quote, so it is treated as
                // absent.
                if (returnedEtag == null || !returnedEtag.startsWith("\"")
                        || !returnedEtag.endsWith("\"")) {
                    returnedEtag = null;
                }
                long contentLength = connection.getContentLengthLong();

                // Example: with 1,000,000 bytes saved and total 3,000,000, only "bytes
                // 1000000-2999999/3000000" is accepted, with Content-Length 2,000,000 if it is
                // present.
                if (status == HttpURLConnection.HTTP_PARTIAL) {
                    String range = connection.getHeaderField("Content-Range");
                    Matcher matcher = Pattern
                            .compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)")
                            .matcher(range == null ? "" : range);
                    try {
                        if (buffer.size() == 0 || etag == null
                                || !etag.equals(returnedEtag)
                                || !matcher.matches()) {
                            throw new IOException("invalid required archive range response");
                        }
                        long start = Long.parseLong(matcher.group(1));
                        long end = Long.parseLong(matcher.group(2));
                        long reportedTotal = Long.parseLong(matcher.group(3));
                        if (start != buffer.size() || end < start
                                || end != reportedTotal - 1
                                || reportedTotal > MAX_ARCHIVE_BYTES
                                || reportedTotal != total
                                || contentLength >= 0
                                        && contentLength != end - start + 1) {
                            throw new IOException("required archive range does not match saved bytes");
                        }
                    } catch (NumberFormatException e) {
                        reset();
                        throw new IOException("required archive range is out of bounds", e);
                    } catch (IOException e) {
                        reset();
                        throw e;
                    }
                } else if (status == HttpURLConnection.HTTP_OK) {
                    reset();
                    if (contentLength > MAX_ARCHIVE_BYTES
                            || contentLength >= 0 && expectedSize > 0
                                    && contentLength != expectedSize) {
                        throw new IOException("required archive length differs from its manifest");
                    }
                    // The cast cannot truncate, because contentLength above MAX_ARCHIVE_BYTES was
                    // rejected just before.
                    total = contentLength >= 0 ? (int)contentLength : expectedSize;
                    // May be null, and then a later failure discards the bytes instead of
                    // resuming.
                    etag = returnedEtag;
                } else {
                    reset();
                    throw new IOException("unexpected required archive HTTP " + status);
                }
                // Forced, so the listener sees the starting position of this attempt at once.
                reportProgress(true);
            }

            private void appendChunk(byte[] chunk, int count)
                    throws IOException {
                // Written as subtraction so the sum of the buffered size and count cannot
                // overflow. Example: total 1000, 900 buffered and a 200-byte chunk gives 200 >
                // 100, so the archive resets and the call fails.
                if (count > MAX_ARCHIVE_BYTES - buffer.size()
                        || total > 0 && count > total - buffer.size()) {
                    reset();
                    throw new IOException("required archive response exceeds declared length");
                }
                buffer.write(chunk, 0, count);
                // The final chunk forces an update so the listener always sees completion.
                reportProgress(total > 0 && buffer.size() == total);
            }

            /**
             * Reports at most once per 100 ms unless forced.
             */
            private void reportProgress(boolean forceReport) {
                long now = System.currentTimeMillis();
                if (listener != null
                        && (forceReport || now - lastProgressMillis >= 100L)) {
                    listener.update(buffer.size(), total);
                    lastProgressMillis = now;
                }
            }

            /**
             * Partial bytes are kept only when the request was not canceled and an ETag exists to
             * validate a resume.
             */
            private void resetIfIncomplete(boolean canceled) {
                if (canceled || etag == null) {
                    reset();
                }
            }
        }

    /**
     * Shared between the caller side of a guarded call and the pool worker running it; canceled is
     * volatile because one thread sets it and the other reads it.
     */
    private static final class RequestOwner {
        final Thread thread;
        volatile boolean canceled;

        RequestOwner(Thread thread) {
            this.thread = thread;
        }
    }

    private static final class CancellableTask<T> extends FutureTask<T> {
        final RequestOwner owner;

        CancellableTask(RequestOwner owner, Callable<T> operation) {
            // The worker publishes the owner for the duration of the call, so nested runGuarded
            // calls run inline and cancellation checks refer to the starting thread. The owner is
            // removed in finally so a reused pool thread does not carry it into its next task.
            super(() -> {
                currentOwner.set(owner);
                try {
                    throwIfCanceled();
                    return operation.call();
                } finally {
                    currentOwner.remove();
                }
            });
            this.owner = owner;
        }

        /**
         * cancel(false) does not interrupt a running worker, so a blocked socket call continues
         * until its connection is aborted or its timeout expires. Removing the task takes it off
         * the queue if it has not started.
         */
        void cancelTask() {
            owner.canceled = true;
            cancel(false);
            readExecutor.remove(this);
        }
    }

    public static boolean isOfflineMode() {
        return false;
    }

    public static long getDefaultDelay() {
        return 0L;
    }

    private static void noopHook() {
    }

    /**
     * The inverse of isCanceled for the current thread.
     */
    public static boolean isActive() {
        return !isCanceled();
    }

    /**
     * Clamps the server's delay to 3 s through 60 s: 0 gives 3000, 10000 stays 10000 and 120000
     * gives 60000. At most one line is printed per 5 s; failures in between are counted and
     * reported as suppressed=N on the next printed line, while the delay is returned every time.
     */
    private static long logFailureBackoff(URL url, Throwable error, long retryAfterMillis) {
        long now = System.currentTimeMillis();
        long backoffMillis = Math.max(MIN_BACKOFF_MS,
                Math.min(Math.max(0L, retryAfterMillis), MAX_BACKOFF_MS));
        boolean emitLog;
        int suppressed;

        synchronized (backoffLock) {
            // The first failure always prints, since lastFailureLogMillis starts at 0.
            emitLog = (now - lastFailureLogMillis) >= 5_000L;
            if (emitLog) {
                suppressed = suppressedFailures;
                suppressedFailures = 0;
                lastFailureLogMillis = now;
            } else {
                suppressedFailures++;
                suppressed = 0;
            }
        }

        if (emitLog) {
            String host = (url == null) ? "unknown-host" : url.getHost();
            System.err.println("[CacheNetwork] " + host + " unavailable: "
                    + error.getClass().getSimpleName() + " (" + error.getMessage() + ")"
                    + ", backoff=" + backoffMillis + "ms"
                    + (suppressed > 0 ? " suppressed=" + suppressed : ""));
        }

        return backoffMillis;
    }

    /**
     * Returns true only when the first line of the response is exactly "update". A malformed URL,
     * any IO failure or a canceled caller returns false. The connection is always aborted and
     * released, so it is never reused.
     */
    public static boolean checkForUpdate(String url) {
        URLConnection connection = null;
        try {
            URL _url = new URL(url);
            connection = openConnection(_url, 1);
            try (BufferedReader in = new BufferedReader(new InputStreamReader(openInputStream(connection), StandardCharsets.UTF_8))) {
                String update = in.readLine();
                boolean isUpdate = "update".equals(update);
                noopHook();
                return isUpdate;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
        } finally {
            if (connection instanceof HttpURLConnection) {
                abortConnection(connection);
            }
            releaseConnection(connection);
        }
        return false;
    }

    @Override
    public byte[] fetchCachedChunk(String file, int retries, String url,
            int chunkSize) throws FileNotFoundException {
        return loadBytesFrom(file, retries, url, chunkSize, true);
    }

    /**
     * Downloads when the file under the data directory is missing, or when the server reports an
     * update for its current length, for example url + "update.php?file=a.dat&size=1234".
     * Otherwise it returns null; the base url is joined without a separator, so it must end with a
     * slash.
     */
    private byte[] loadBytesFrom(String file, int retries, String url, int chunkSize, boolean useCache) throws FileNotFoundException {
        File f = new File(SignLink.getDataDirPath() + "/" + file);
        if (!f.exists()) {
            return fetchChunkMode(file, retries, url, chunkSize, useCache);
        } else if (checkForUpdate(url + "update.php?file=" + file + "&size=" + f.length())) {
            return fetchChunkMode(file, retries, url, chunkSize, useCache);
        }
        return null;
    }

    @Override
    public byte[] fetchChunk(String file, int retries, String url,
            int chunkSize) throws FileNotFoundException {
        // Two or more retries yield null at once; otherwise the body is null for every result
        // other than SUCCESS.
        if (retries >= 2) {
            return null;
        }
        return fetchCached(file, url, chunkSize).getBody();
    }

    public byte[] loadFresh(String file, int retries, String url, int chunkSize) throws FileNotFoundException {
        if (retries >= 2) {
            return null;
        }
        return fetchFresh(file, url, chunkSize).getBody();
    }

    /**
     * Cached mode consults and records notFoundUrls; fresh mode bypasses that set.
     */
    private byte[] fetchChunkMode(String file, int retries, String url, int chunkSize, boolean useCache) {
        if (retries >= 2) {
            return null;
        }
        FetchResult result = useCache ? fetchCached(file, url, chunkSize) : fetchFresh(file, url, chunkSize);
        return result.getBody();
    }

    /**
     * The outcome of one fetch: a kind, the body on success, the HTTP status or -1 when none was
     * read, the failure, and the delay a caller should wait before retrying.
     */
    public static final class FetchResult {

        /**
         * NOT_FOUND covers 404, 410 and URLs already known to be missing; RETRYABLE carries a
         * backoff delay; CANCELED means the owning thread was canceled.
         */
        public enum Kind {
            SUCCESS,
            NOT_FOUND,
            RETRYABLE,
            PERMANENT_FAILURE,
            CANCELED
        }

        private final Kind kind;
        private final byte[] body;
        private final int statusCode;
        private final Throwable error;
        private final long retryAfterMillis;

        FetchResult(Kind kind, byte[] body, int statusCode, Throwable error,
                long retryAfterMillis) {
            this.kind = kind;
            this.body = body;
            this.statusCode = statusCode;
            this.error = error;
            // A negative delay is stored as 0.
            this.retryAfterMillis = Math.max(0L, retryAfterMillis);
        }

        public Kind getKind() {
            return kind;
        }

        public byte[] getBody() {
            return body;
        }

        public int getStatusCode() {
            return statusCode;
        }

        public Throwable getError() {
            return error;
        }

        public long getRetryAfterMillis() {
            return retryAfterMillis;
        }

        public boolean isSuccess() {
            return kind == Kind.SUCCESS;
        }
    }

    public interface ProgressListener {

        void update(int recvd, int total);
    }

    public FetchResult fetchCached(String file, String url, int chunkSize) {
        return fetchWithCacheFlag(file, url, chunkSize, true);
    }

    public FetchResult fetchFresh(String file, String url, int chunkSize) {
        return fetchWithCacheFlag(file, url, chunkSize, false);
    }

    /**
     * Archive downloads never use the not-found set, so a missing archive is always asked for
     * again.
     */
    public FetchResult fetchWithArchive(String file, String url,
            int chunkSize, ResumableArchive archive) {
        if (archive == null) {
            throw new IllegalArgumentException("required download owner is missing");
        }
        return fetchInternal(file, url, chunkSize, false, archive);
    }

    private FetchResult fetchWithCacheFlag(String file, String url, int chunkSize, boolean useCache) {
        return fetchInternal(file, url, chunkSize, useCache, null);
    }

    private FetchResult fetchInternal(String file, String url, int chunkSize,
            boolean useCache, ResumableArchive resumeArchive) {
        // The result is unused; the request path is built from the untouched name below.
        file.replace("/", " ").replace("Sprites", "").replace(".png", "").replace("_", "").replace("  ", " ").trim();

        // Leading slashes are stripped and doubled slashes collapsed, so "//a//b" becomes "a/b".
        String path = file;
        while (path.startsWith("/")) {
            path = path.substring(1);
        }

        path = path.replace("///", "/").replace("//", "/");

        // Trailing slashes of the base are stripped so exactly one slash joins base and path.
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        URL finalURL;
        try {
            finalURL = new URL(url + "/" + path);
        } catch (MalformedURLException e) {
            return new FetchResult(FetchResult.Kind.PERMANENT_FAILURE, null, -1, e, 0L);
        }
        String finalURLString = finalURL.toExternalForm();
        // A canceled owner gets CANCELED before any connection is opened, and an incomplete
        // archive is discarded.
        if (isCanceled()) {
            if (resumeArchive != null) {
                resumeArchive.resetIfIncomplete(true);
            }
            return new FetchResult(FetchResult.Kind.CANCELED, null, -1, null, 0L);
        }

        // A URL that answered 404 or 410 earlier in cached mode is not requested again.
        if (useCache && notFoundUrls.contains(finalURLString)) {
            return new FetchResult(FetchResult.Kind.NOT_FOUND, null, 404, null, 0L);
        }

        URLConnection connection;
        try {
            connection = openConnectionFor(finalURL, 1, resumeArchive);
        } catch (InterruptedIOException e) {
            return isCanceled()
                    ? new FetchResult(FetchResult.Kind.CANCELED, null, -1, e, 0L)
                    : new FetchResult(FetchResult.Kind.RETRYABLE, null, -1, e,
                            MIN_BACKOFF_MS);
        } catch (IOException e) {
            return new FetchResult(FetchResult.Kind.RETRYABLE, null, -1, e,
                    MIN_BACKOFF_MS);
        } catch (RuntimeException e) {
            return new FetchResult(FetchResult.Kind.PERMANENT_FAILURE, null, -1,
                    e, 0L);
        }

        try {
            // For example, a file: or jar: URL yields a non-HTTP connection that can never succeed
            // here.
            if (!(connection instanceof HttpURLConnection)) {
                closeConnection(connection);
                return new FetchResult(FetchResult.Kind.PERMANENT_FAILURE, null,
                        -1, new IOException("unsupported cache URL protocol: "
                                + finalURL.getProtocol()), 0L);
            }
            HttpURLConnection conn = (HttpURLConnection)connection;
        int responseCode;
        try {
            throwIfCanceled();
            // getResponseCode may block while headers arrive, so it runs guarded.
            responseCode = runGuarded((Callable<Integer>)conn::getResponseCode);
            throwIfCanceled();
        } catch (InterruptedIOException e) {
            if (isCanceled()) {
                closeConnection(conn);
                return new FetchResult(FetchResult.Kind.CANCELED, null, -1, e,
                        0L);
            }
            long delay = logFailureBackoff(finalURL, e, 0);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null, -1, e, delay);
        } catch (IOException e) {
            if (isCanceled()) {
                closeConnection(conn);
                return new FetchResult(FetchResult.Kind.CANCELED, null, -1, e,
                        0L);
            }
            long delay = logFailureBackoff(finalURL, e, 0);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null, -1, e, delay);
        } catch (RuntimeException e) {
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.PERMANENT_FAILURE, null, -1,
                    e, 0L);
        }

        // HttpURLConnection reports -1 when the response is not valid HTTP.
        if (responseCode < 0) {
            IOException e = new IOException("invalid HTTP response for "
                    + finalURL.getPath());
            long delay = logFailureBackoff(finalURL, e, 0);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                    responseCode, e, delay);
        }

        if (responseCode < 200 || responseCode >= 300) {
            // Retry-After is read from the headers before the error body is drained.
            long retryAfterMillis = retryDelayMillis(conn);
            // Abort the connection when its error body could not be drained.
            if (!drainErrorBody(conn)) {
                closeConnection(conn);
            }
            // 416 means the saved offset is past the current resource, so the archive restarts
            // from zero on the next attempt.
            if (resumeArchive != null && responseCode
                    == 416) {
                resumeArchive.reset();
                return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                        responseCode, new IOException("saved archive range is no longer available"),
                        MIN_BACKOFF_MS);
            }
            if (responseCode == HttpURLConnection.HTTP_NOT_FOUND || responseCode == HttpURLConnection.HTTP_GONE) {
                // Each missing URL is printed only once per process.
                if (loggedMissingUrls.add(finalURLString)) {
                    System.out.println("File doesn't exist: " + file + ", " + finalURL.getPath());
                }
                if (useCache) {
                    notFoundUrls.add(finalURLString);
                }
                noopHook();
                return new FetchResult(FetchResult.Kind.NOT_FOUND, null, responseCode, null, 0L);
            }
            // 408, 425, 429 and 5xx honour Retry-After; any other status, such as 403, is
            // permanent.
            if (isRetryableStatus(responseCode)) {
                IOException e = new IOException("HTTP "
                        + responseCode + " for " + finalURL.getPath());
                long delay = logFailureBackoff(finalURL, e, retryAfterMillis);
                return new FetchResult(FetchResult.Kind.RETRYABLE, null, responseCode, e, delay);
            }
            noopHook();
            return new FetchResult(FetchResult.Kind.PERMANENT_FAILURE, null,
                    responseCode, new IOException("HTTP " + responseCode
                            + " for " + finalURL.getPath()), 0L);
        }

        // -1 when the length is absent or does not fit in an int.
        int expectedLength = conn.getContentLength();
        if (resumeArchive != null) {
            try {
                resumeArchive.checkResponse(conn, responseCode);
            } catch (IOException e) {
                closeConnection(conn);
                long delay = logFailureBackoff(finalURL, e, 0L);
                return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                        responseCode, e, delay);
            }
        }
        // At least 1 KiB per read. Example: chunkSize 512 gives a 1024-byte buffer and an initial
        // capacity of min(length, 4096).
        int copyBufferSize = Math.max(1024, chunkSize);
        int initialCapacity = expectedLength > 0 ? Math.min(expectedLength, copyBufferSize * 4) : copyBufferSize * 4;
        // In archive mode bytes go straight into the archive buffer, so they survive a failed
        // attempt.
        ByteArrayOutputStream body = resumeArchive == null
                ? new ByteArrayOutputStream(initialCapacity)
                : resumeArchive.buffer;
        int downloaded = 0;

        try (InputStream in = openInputStream(conn)) {
            byte[] chunk = new byte[copyBufferSize];
            for (;;) {
                // Cancellation is checked around every read, so a cancel stops the copy within one
                // chunk.
                throwIfCanceled();
                int read = in.read(chunk, 0, chunk.length);
                throwIfCanceled();
                if (read == -1) {
                    break;
                }
                if (resumeArchive == null) {
                    body.write(chunk, 0, read);
                } else {
                    resumeArchive.appendChunk(chunk, read);
                }
                // Counts only the bytes of this response, which for a resumed request is the
                // partial Content-Length and not the whole archive.
                downloaded += read;
            }
        } catch (InterruptedIOException e) {
            // On a timeout with a known ETag the saved bytes are kept, so the next attempt resumes
            // from the saved offset.
            if (resumeArchive != null) {
                resumeArchive.resetIfIncomplete(isCanceled());
            }
            if (isCanceled()) {
                closeConnection(conn);
                return new FetchResult(FetchResult.Kind.CANCELED, null,
                        responseCode, e, 0L);
            }
            long delay = logFailureBackoff(finalURL, e, 0L);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                    responseCode, e, delay);
        } catch (IOException e) {
            if (resumeArchive != null) {
                resumeArchive.resetIfIncomplete(isCanceled());
            }
            if (isCanceled()) {
                closeConnection(conn);
                return new FetchResult(FetchResult.Kind.CANCELED, null,
                        responseCode, e, 0L);
            }
            long delay = logFailureBackoff(finalURL, e, 0L);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                    responseCode, e, delay);
        }

        // Example for a resume: total 3,000,000, 1,000,000 already saved and a 206 with
        // Content-Length 2,000,000 requires downloaded == 2,000,000 and a buffer of 3,000,000.
        if (expectedLength >= 0 && downloaded != expectedLength
                || resumeArchive != null && resumeArchive.total > 0
                        && body.size() != resumeArchive.total) {
            IOException e = new IOException("short download for " + file + ": "
                    + (resumeArchive == null ? downloaded : body.size())
                    + " / "
                    + (resumeArchive == null ? expectedLength : resumeArchive.total));
            if (resumeArchive != null) {
                resumeArchive.resetIfIncomplete(false);
            }
            long delay = logFailureBackoff(finalURL, e, 0L);
            closeConnection(conn);
            return new FetchResult(FetchResult.Kind.RETRYABLE, null,
                    responseCode, e, delay);
        }
        // Success clears any earlier not-found mark for this URL.
        notFoundUrls.remove(finalURLString);
        noopHook();
        // In archive mode the archive keeps its buffered bytes after the copy handed to the
        // caller.
        return new FetchResult(FetchResult.Kind.SUCCESS, body.toByteArray(), responseCode, null, 0L);
        } finally {
            // Every connection opened here is unregistered when the request ends; a successful one
            // is not aborted, so its socket can be reused by keep-alive.
            releaseConnection(connection);
        }
    }

    /**
     * The returned connection stays registered to the calling thread until releaseConnection is
     * called.
     */
    public static URLConnection openConnection(URL url, int retries) throws IOException {
        return openConnectionFor(url, retries, null);
    }

    /**
     * retries only gates the attempt: 0 or less throws before anything is opened, and any positive
     * value makes exactly one attempt.
     */
    private static URLConnection openConnectionFor(URL url, int retries,
            ResumableArchive resumeArchive) throws IOException {
        if (retries <= 0) {
            throw new IOException("connection attempt disabled");
        }

        URLConnection connectionToClose = null;
        try {
            URLConnection connection;
            // Registered before setup so a cancel arriving during connect can abort it.
            connectionToClose = connection = registerConnection(url.openConnection());
            connection.setDoOutput(false);
            connection.setAllowUserInteraction(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Xyren-Client/" + Client.CLIENT_VERSION);
            if (resumeArchive != null) {
                resumeArchive.applyResumeHeaders(url, connection);
            }
            throwIfCanceled();
            // connect can block for up to CONNECT_TIMEOUT_MS, so it runs guarded.
            runGuarded(() -> {
                connection.connect();
                return null;
            });
            throwIfCanceled();
            return connection;
        } catch (IOException e) {
            // Logs through the throttle; the returned delay is not needed here.
            logFailureBackoff(url, e, 0);
            closeConnection(connectionToClose);
            throw e;
        } catch (RuntimeException e) {
            closeConnection(connectionToClose);
            throw e;
        }
    }

    private static boolean isRetryableStatus(int status) {
        return status == HttpURLConnection.HTTP_CLIENT_TIMEOUT
                || status == 425
                || status == 429
                || status >= 500 && status <= 599;
    }

    /**
     * A numeric value is taken as seconds and capped: "5" gives 5000 and "120" gives 60000.
     * Otherwise the header is parsed as an HTTP date, giving the milliseconds until then, or 0 for
     * a past or unparseable date.
     */
    private static long retryDelayMillis(HttpURLConnection connection) {
        String header = connection.getHeaderField("Retry-After");
        if (header == null || header.trim().length() == 0) {
            return 0L;
        }
        try {
            long seconds = Long.parseLong(header.trim());
            return Math.min(MAX_BACKOFF_MS, Math.max(0L, seconds * 1000L));
        } catch (NumberFormatException ignored) {
            long at = connection.getHeaderFieldDate("Retry-After", -1L);
            if (at <= 0L) {
                return 0L;
            }
            return Math.min(MAX_BACKOFF_MS,
                    Math.max(0L, at - System.currentTimeMillis()));
        }
    }

    /**
     * Returns true when there is no error body or it was read to its end within 64 KiB, so the
     * socket can return to the keep-alive pool. Returns false on a failure, a cancel or an
     * oversized body, and the caller then aborts the connection.
     */
    private static boolean drainErrorBody(HttpURLConnection connection) {
        InputStream error;
        try {
            error = runGuarded(connection::getErrorStream);
        } catch (IOException ignored) {
            return false;
        }
        if (error == null) {
            return true;
        }
        int totalRead = 0;
        try (InputStream stream = guardedStream(error)) {
            byte[] scratch = new byte[4096];
            for (;;) {
                throwIfCanceled();
                int read = stream.read(scratch);
                throwIfCanceled();
                if (read == -1) {
                    return true;
                }
                totalRead += read;
                if (totalRead > ERROR_BODY_LIMIT) {
                    return false;
                }
            }
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Release runs even if scheduling the abort throws; a null connection is ignored by both
     * calls.
     */
    private static void closeConnection(URLConnection connection) {
        try {
            abortConnection(connection);
        } finally {
            releaseConnection(connection);
        }
    }

    /**
     * Shared by all instances and filled only in cached mode; an entry is removed when the same
     * URL later succeeds.
     */
    public static final Set<String> notFoundUrls = ConcurrentHashMap.newKeySet();
    /**
     * Records which missing URLs have already been printed, so each one is printed once.
     */
    private static final Set<String> loggedMissingUrls = ConcurrentHashMap.newKeySet();
}
