/*
 * Exchanges framed cache requests and responses over one socket. Callers write request frames
 * through submit or submitAll. A thread running run reads each response frame: an opcode byte, a
 * path-length byte, a four-byte little-endian body length, the path bytes and then the body. The
 * body is read into a buffer the listener reserves, or read and discarded if the listener declines
 * it; the listener then gets the path and the data, or null. The reader also records activity and
 * per-path progress times for other threads to poll.
 */
package com.alrevia.xyren.client.net.request.cache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public final class CacheReader implements Runnable {

    private static final int OPCODE_REQUEST = 0x01;
    /**
     * Upper bound of 64 MiB on a declared body length, checked before any buffer is reserved.
     */
    private static final int MAX_RESPONSE_LENGTH = 64 * 1024 * 1024;

    private final Socket socket;
    private final DataInputStream input;
    private final OutputStream output;
    private final SocketCacheTransport listener;
    /**
     * These fields are volatile so that values written by the thread in run are seen by callers of
     * the getters on other threads.
     */
    private volatile boolean active = true;
    private volatile long lastActivity = System.nanoTime();
    private volatile String currentPath;
    /**
     * Refreshed whenever body bytes for currentPath arrive, so it holds the time of the last
     * progress on the current response, not when that response began.
     */
    private volatile long pathStartNanos;

    public CacheReader(Socket socket, SocketCacheTransport listener) throws IOException {
        this.socket = socket;
        final InputStream stream = socket.getInputStream();
        this.input = new DataInputStream(new BufferedInputStream(stream, 64 * 1024));
        this.output = new BufferedOutputStream(socket.getOutputStream(), 8 * 1024);
        this.listener = listener;
    }

    public boolean isActive() {
        return active && !socket.isClosed();
    }

    long getLastActivity() {
        return lastActivity;
    }

    /**
     * Returns 0 unless path is the response whose body is being read now, for example before its
     * header arrives or after it has been delivered.
     */
    long getPathStart(String path) {
        return path.equals(currentPath) ? pathStartNanos : 0L;
    }

    /**
     * Loops because one read may return fewer bytes than asked. Each batch updates the activity
     * times and reports its byte count to the listener.
     */
    private void readFully(byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            final int read = input.read(buffer, offset, buffer.length - offset);
            if (read < 0)
                throw new EOFException("cache response ended mid-frame");
            if (read <= 0)
                continue;
            offset += read;
            lastActivity = System.nanoTime();
            // While the path bytes are read, currentPath is still null because it is cleared after
            // each delivery, so only body bytes advance the per-path time.
            if (currentPath != null)
                pathStartNanos = lastActivity;
            listener.addReceived(this, read);
        }
    }

    /**
     * Clears active before closing, so the IOException that closing causes in a blocked read in
     * run is not reported as a connection failure.
     */
    public void stop() {
        active = false;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    public void submit(com.alrevia.xyren.client.net.request.cache.CacheRequest request) throws IOException {
        submitAll(Collections.singletonList(request));
    }

    /**
     * Synchronizing on output keeps frames from concurrent callers from interleaving, and one
     * flush sends the whole batch.
     */
    public void submitAll(List<com.alrevia.xyren.client.net.request.cache.CacheRequest> requests) throws IOException {
        if (!isActive())
            throw new IOException("cache socket reader is closed");
        synchronized (output) {
            for (com.alrevia.xyren.client.net.request.cache.CacheRequest request : requests) {
                final byte[] path = request.getPath().getBytes(StandardCharsets.UTF_8);
                // The length must fit in the single length byte as 1 to 254. For example,
                // "cache/12/3" is 10 bytes and is sent as 0x01, 0x0A and then those 10 bytes.
                if (path.length == 0 || path.length >= 255)
                    throw new IOException("invalid cache request path length: " + path.length);
                output.write(OPCODE_REQUEST);
                output.write(path.length);
                output.write(path);
            }
            output.flush();
        }
    }

    @Override
    public void run() {
        try {
            while (active) {
                final int opcode = input.readUnsignedByte();
                lastActivity = System.nanoTime();
                if (opcode != OPCODE_REQUEST)
                    throw new IOException("unexpected cache response opcode: " + opcode);
                final int pathLength = input.readUnsignedByte();
                final long responseLength = readUInt32(input);
                lastActivity = System.nanoTime();
                // Path lengths follow the same 1 to 254 rule as requests, and the body must be 1
                // byte up to MAX_RESPONSE_LENGTH. The cast to int below relies on this bound.
                if (pathLength <= 0 || pathLength >= 255 || responseLength <= 0L
                        || responseLength > MAX_RESPONSE_LENGTH)
                    throw new IOException("invalid cache response lengths: path=" + pathLength
                            + " file=" + responseLength);
                final byte[] pathBytes = new byte[pathLength];
                readFully(pathBytes);
                final String path = new String(pathBytes, StandardCharsets.UTF_8);
                // pathStartNanos is written before currentPath, so getPathStart never pairs the
                // new path with the previous response's time.
                pathStartNanos = System.nanoTime();
                currentPath = path;
                final byte[] data;
                // The listener decides whether the body is wanted, and readFully fills the whole
                // array that peekReservedBytes returns.
                if (listener.reserveResponse(this, path, (int) responseLength)) {
                    data = listener.peekReservedBytes(this, path);
                    readFully(data);
                } else {
                    data = null;
                    final byte[] discard = new byte[8 * 1024];
                    int remaining = (int) responseLength;
                    while (remaining > 0) {
                        final int chunk = Math.min(discard.length, remaining);
                        final int read = input.read(discard, 0, chunk);
                        if (read < 0)
                            throw new EOFException("late cache response ended mid-frame");
                        remaining -= read;
                        lastActivity = pathStartNanos = System.nanoTime();
                        listener.addReceived(this, read);
                    }
                }
                // Cleared before delivery, so getPathStart returns 0 for this path once its body
                // is complete.
                currentPath = null;
                listener.deliverResponse(this, path, data);
            }
        } catch (EOFException e) {
            // An I/O error is reported only if stop has not been called first.
            if (active)
                listener.failConnection(this, e);
        } catch (IOException e) {
            if (active)
                listener.failConnection(this, e);
        } finally {
            // Marks the reader inactive on any exit, so isActive turns false and submitAll refuses
            // further requests.
            active = false;
        }
    }

    /** Reads an unsigned 32-bit little-endian integer. */
    private static long readUInt32(DataInputStream stream) throws IOException {
        // The bytes are combined in long arithmetic so that a top byte of 0x80 or more stays
        // positive. For example, the bytes 0x10 0x00 0x01 0x00 give 16 + 65536 = 65552.
        return stream.readUnsignedByte()
                | ((long)stream.readUnsignedByte() << 8)
                | ((long)stream.readUnsignedByte() << 16)
                | ((long)stream.readUnsignedByte() << 24);
    }
}
