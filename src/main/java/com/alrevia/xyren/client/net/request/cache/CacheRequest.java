/*
 * Holds one cache path request and the state it carries: its path, its prefetch and persistent
 * flags, an optional shared retry counter, a cancel flag, and one-shot admit and finish flags. The
 * numeric constructor builds the path as "cache/fileId/chunkIndex". The two constructors that take
 * only a path keep it as given and create a CompletableFuture; the others leave the future null.
 * Equality and hashing use only the path. The path can be changed only before the request is
 * admitted or finished.
 */
package com.alrevia.xyren.client.net.request.cache;

import com.alrevia.xyren.client.net.request.CacheVerifier;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CacheRequest {

    private final int fileId, chunkIndex;
    private final boolean prefetch;
    private String path = null;
    /**
     * A counter the caller shares through setRetries; it is null until that is called.
     */
    private AtomicInteger retries;
    private boolean cancelled = false;
    /**
     * This is null for requests built with the constructors that take only a path.
     */
    private final com.alrevia.xyren.client.io.cache.CacheRequest source;
    private final boolean persistent;
    private final AtomicBoolean finished;
    private final CompletableFuture<byte[]> future;
    private Object attachment;
    /**
     * This is 0 until touch is first called.
     */
    private volatile long lastTouchNanos;
    private CacheVerifier.CacheEntryInfo handle;
    private final AtomicBoolean admitted = new AtomicBoolean();

    void touch() {
        lastTouchNanos = System.nanoTime();
    }

    long getLastTouchNanos() {
        return lastTouchNanos;
    }

    /**
     * Returns true only for the first caller, and from then on setPath and setHandle throw.
     */
    boolean admit() {
        return admitted.compareAndSet(false, true);
    }

    public void setAttachment(Object attachment) {
        this.attachment = attachment;
    }

    public Object getAttachment() {
        return attachment;
    }

    /**
     * Only the path is hashed, which matches equals. If a request's path changes while it sits in
     * a hash-based collection, lookups for it will fail.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (path == null ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        CacheRequest other = (CacheRequest) obj;
        if (path == null) {
            if (other.path != null) return false;
        } else if (!path.equals(other.path)) return false;
        return true;
    }

    public CacheRequest(final int fileId, final int chunkIndex, final boolean prefetch, final boolean persistent, com.alrevia.xyren.client.io.cache.CacheRequest source) {
        this.persistent = persistent;
        finished = new AtomicBoolean(false);
        future = null;
        this.fileId = fileId;
        this.chunkIndex = chunkIndex;
        // For example, fileId 7 and chunkIndex 2 give "cache/7/2".
        path = "cache/" + fileId + "/" + chunkIndex;
        this.prefetch = prefetch;
        this.source = source;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }

    public void setRetries(AtomicInteger atomic) {
        retries = atomic;
    }

    public AtomicInteger getRetries() {
        return retries;
    }

    public CacheRequest(final String path, final com.alrevia.xyren.client.io.cache.CacheRequest source, final boolean prefetch) {
        this(0, 0, prefetch, false, source);
        // This replaces the numeric path set by the delegated constructor, so "a/b" becomes
        // "cache/a/b". The request is not persistent and has no future.
        this.path = "cache/" + path;
    }

    public CacheRequest(String path) {
        // Defaults to a prefetch request.
        this(path, true);
    }

    public CacheRequest(String path, boolean prefetch) {
        fileId = 0;
        chunkIndex = 0;
        this.prefetch = prefetch;
        // Unlike the other constructors, this stores the path as given, with no "cache/" prefix
        // and no empty check.
        this.path = path;
        retries = null;
        cancelled = false;
        source = null;
        this.persistent = true;
        finished = new AtomicBoolean(false);
        future = new CompletableFuture<>();
    }

    public String getPath() {
        return path;
    }

    /**
     * A null handle leaves the current path alone. A non-null handle replaces the path through
     * setPath, so it is subject to the same empty-path check.
     */
    public void setHandle(CacheVerifier.CacheEntryInfo handle) {
        if (admitted.get() || finished.get())
            throw new IllegalStateException("request already admitted");
        this.handle = handle;
        if (handle != null)
            setPath(handle.path());
    }

    public CacheVerifier.CacheEntryInfo getHandle() {
        return handle;
    }

    public void setPath(String path) {
        if (admitted.get() || finished.get())
            throw new IllegalStateException("request already admitted");
        if (path == null || path.isEmpty())
            throw new IllegalArgumentException("empty cache path");
        this.path = path;
    }

    public int getFileId() {
        return fileId;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    public boolean isPrefetch() {
        return prefetch;
    }

    public com.alrevia.xyren.client.io.cache.CacheRequest getSource() {
        return source;
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Returns true only the first time it is called, and from then on the path can no longer
     * change.
     */
    public boolean finish() {
        return finished.compareAndSet(false, true);
    }

    public boolean isFinished() {
        return finished.get();
    }

    public boolean hasFuture() {
        return future != null;
    }

    public CompletableFuture<byte[]> getFuture() {
        return future;
    }
}
