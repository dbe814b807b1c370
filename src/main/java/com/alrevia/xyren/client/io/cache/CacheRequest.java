package com.alrevia.xyren.client.io.cache;

import com.alrevia.xyren.client.net.request.CacheVerifier;

/**
 * One on-demand request for file {@code file} of cache archive {@code archive}: queued by
 * OnDemandFetcher or CacheManager, filled with the fetched bytes in {@code buffer} and handed
 * back to the code that asked. {@code stage} and {@code status} tell where it stands.
 */
public class CacheRequest extends Node {

    public int archive;
    public int file;
    public byte[] buffer;
    public int sequence;
    public int attempts;
    public int retries;
    public int stalls;
    public int flags;
    public boolean demand;
    public boolean prefetch;
    public boolean urgent;
    public boolean requested;
    public boolean ready;
    public boolean done;
    public boolean failed;
    public boolean cancelled;
    public boolean closed;
    public boolean finished;
    public boolean tracked;
    public boolean generationChecked;
    public long requestTime;
    public long startTime;
    public String origin;
    public String source;
    public String stage = "";
    public String status = "";
    public CacheVerifier.CacheEntryInfo identity;
    public CacheVerifier.CacheEntryInfo requestState;

    public CacheRequest() {
    }

    public CacheRequest(int archive, int file) {
        this.archive = archive;
        this.file = file;
    }

    public void setStatus(String stage, String status) {
        this.stage = stage;
        this.status = status == null ? "" : status;
    }
}
