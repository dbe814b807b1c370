/*
 * Loads game-20 sprite records for a chosen archive-22 generation, validates them and hands back
 * immutable SourceImage results. Each request is reduced to a canonical name and keyed with the
 * generation hash and any expected hash. It then runs once on a small daemon pool, and concurrent
 * callers for the same key share that run. The worker tries the resource cache first, evicts a
 * cached record that fails validation, then downloads through CacheManager or a direct HTTP GET
 * and writes the bytes back. Validation checks record length, gzip or XLC1 framing, SHA-256 and
 * cache identity, then walks the PNG, GIF or JPEG structure to bound the image size.
 */
package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.io.ResourceCache;
import com.alrevia.xyren.client.io.cache.BlockStore;
import com.alrevia.xyren.client.net.request.CacheManager;
import com.alrevia.xyren.client.net.request.CacheVerifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/**
 * Loads and validates XYREN game-20 sprite records.
 *
 * <p>A sprite is returned only after its record length, its compressed stream,
 * its optional expected SHA-256 and its PNG/GIF/JPEG structure have all been
 * accepted and tied to one archive-22 generation.
 */
public final class XyrenGame20SpriteSource {
    /**
     * Size limits shared by the parsers: both dimensions are capped at 4096, but MAX_PIXELS (2048
     * squared) is tighter, so 4096x1024 passes and 4096x1025 is rejected by checkDimensions.
     */
    public static final int MAX_DIMENSION = 4096;
    public static final int MAX_GENERATION_BYTES = 64 * 1024 * 1024;
    public static final int MAX_COMPRESSED_BYTES = 8 * 1024 * 1024;
    public static final int MAX_DECODED_BYTES = 8 * 1024 * 1024;
    public static final int MAX_MAP_ENTRIES = 0xffff;
    /**
     * Names are pure ASCII after canonicalName, so this byte limit is also a character limit.
     */
    private static final int MAX_NAME_BYTES = 251;
    private static final int HEX_SHA256_LENGTH = 64;
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 10_000;
    private static final int POOL_THREADS = 4;
    public static final long MAX_PIXELS = 4194304L;
    /**
     * The canonical name is appended directly, so the request URL is this prefix plus a
     * slash-separated path of letters, digits, '_' and '-'.
     */
    private static final String BASE_URL = ServerEndpoints.cacheUrl("/data/game/20/");
    private static final String USER_AGENT = "Xyren-Client/1 (XyrenClient2 XyrenGame20SpriteSource)";

    // Names ending in this are never loaded; they yield a suppressed result.
    private static final String SUPPRESSED_SPRITE = "headicons/0";

    /**
     * The pool is shared by every instance and holds four worker threads. The threads are daemons,
     * so queued sprite loads never keep the JVM alive on shutdown.
     */
    private static final ExecutorService EXECUTOR =
            Executors.newFixedThreadPool(POOL_THREADS, new ThreadFactory() {
                private final AtomicInteger threadCounter = new AtomicInteger();

                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable,
                            "XYREN-Game20-Sprite-" + threadCounter.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    /**
     * The single instance owns the shared pending map, so callers that go through getInstance see
     * each other's in-flight loads.
     */
    private static final XyrenGame20SpriteSource INSTANCE = new XyrenGame20SpriteSource();

    /**
     * Holds only loads still in flight. A worker removes its entry once it finishes, so finished
     * images are not kept here and a later request for the same key starts a fresh load.
     */
    private final ConcurrentMap<SourceKey, CompletableFuture<SourceImage>> pending =
            new ConcurrentHashMap<SourceKey, CompletableFuture<SourceImage>>();

    private XyrenGame20SpriteSource() {
    }

    public static XyrenGame20SpriteSource getInstance() {
        return INSTANCE;
    }

    /** Starts or joins an asynchronous load for one sprite. */
    public CompletableFuture<SourceImage> load(final SpriteDescriptor descriptor,
                                               final ArchiveGeneration generation) {
        if (descriptor == null) {
            throw new IllegalArgumentException("XYREN sprite descriptor is null");
        }
        // Only the descriptor's name is used. Canonicalization, suppression and deduplication all
        // happen in the overload below.
        return load(descriptor.name, generation);
    }

    /**
     * Starts or joins a load; concurrent requests for the same key share one
     * task. Suppressed names complete at once.
     */
    public CompletableFuture<SourceImage> load(final String name,
                                               final ArchiveGeneration generation) {
        if (generation == null) {
            throw new IllegalArgumentException("XYREN game-20 source generation is null");
        }
        final String canonical = canonicalName(name);
        // The expected hash is looked up under the canonical name, so "a//b.png" and "a/b" resolve
        // to the same entry.
        final String expected = generation.expectedHash(canonical);
        if (isSuppressed(canonical)) {
            // A suppressed name never reaches the cache or network. Its result carries the
            // generation hash but has no format, no data and zero dimensions.
            return CompletableFuture.completedFuture(
                    SourceImage.suppressed(canonical, generation.sha256));
        }

        // The expected hash is part of the key, so requests for the same name and generation with
        // different expectations run as separate loads instead of sharing a result checked against
        // the wrong hash.
        final SourceKey key = new SourceKey(canonical, generation.sha256, expected);
        final CompletableFuture<SourceImage> created = new CompletableFuture<SourceImage>();
        // putIfAbsent is atomic, so exactly one racing caller's future is stored and only that
        // caller submits work. Every other caller gets the stored future back as existing.
        CompletableFuture<SourceImage> existing = pending.putIfAbsent(key, created);
        final CompletableFuture<SourceImage> returned = existing == null ? created : existing;
        if (existing == null) {
            try {
                EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The remove in finally runs after complete, so a caller arriving in
                            // between may still join this future and simply receives the finished
                            // result.
                            created.complete(loadOrFetch(key));
                        } catch (Throwable throwable) {
                            pending.remove(key, created);
                            created.completeExceptionally(throwable);
                        } finally {
                            pending.remove(key, created);
                        }
                    }
                });
            } catch (RejectedExecutionException ex) {
                // If the pool rejects the task, the entry is dropped before failing the future.
                // Without that, later callers would keep joining a future that never completes.
                pending.remove(key, created);
                created.completeExceptionally(ex);
            }
        }
        // Each caller receives its own dependent stage rather than the shared future. Completing
        // or cancelling the returned stage therefore leaves the shared task and the other joined
        // callers untouched.
        return returned.thenApply(new java.util.function.Function<SourceImage, SourceImage>() {
            @Override
            public SourceImage apply(SourceImage image) {
                return image;
            }
        });
    }

    /**
     * Counts only loads still in flight under every key, suppressed requests excluded because they
     * never enter the map.
     */
    public int pendingCount() {
        return pending.size();
    }

    public boolean isPending(String name, ArchiveGeneration generation) {
        if (generation == null) {
            throw new IllegalArgumentException("XYREN game-20 source generation is null");
        }
        String canonical = canonicalName(name);
        // Builds the key exactly as load does, including the expected hash, so the lookup matches
        // only a load started under the same expectation.
        return pending.containsKey(new SourceKey(
                canonical, generation.sha256, generation.expectedHash(canonical)));
    }

    /**
     * Validates a game-20 sprite name: drops a ".png" suffix and leading,
     * repeated and trailing slashes, and allows only letters, digits, '_' and '-'.
     */
    public static String canonicalName(String name) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("XYREN game-20 sprite name is empty");
        }
        String raw = name;
        // Only one lowercase ".png" suffix is removed, so "a.png.png" becomes "a.png" and then
        // fails on the '.' character.
        if (raw.endsWith(".png")) {
            raw = raw.substring(0, raw.length() - 4);
        }
        if (raw.isEmpty()) {
            throw new IllegalArgumentException("XYREN game-20 sprite name is empty");
        }
        StringBuilder sb = new StringBuilder(raw.length());
        boolean previousSlash = false;
        for (int i = 0; i < raw.length(); i++) {
            char value = raw.charAt(i);
            // Slashes are dropped while the builder is empty (leading) or when the previous
            // character was a slash (repeated). For example, "//ui//icon.png" becomes "ui/icon".
            if (value == '/') {
                if (sb.length() != 0 && !previousSlash) {
                    sb.append(value);
                    previousSlash = true;
                } else {
                    previousSlash = true;
                }
                continue;
            }
            // The index in the message refers to the name after any ".png" removal, which equals
            // the original index because only a suffix was cut.
            if (!isNameChar(value)) {
                throw new IllegalArgumentException(
                        "Invalid XYREN game-20 sprite name character at " + i
                                + " in " + name);
            }
            sb.append(value);
            previousSlash = false;
        }
        // Trailing slashes survive the loop because a single slash after a name character is
        // appended, so they are trimmed here. "ui/" becomes "ui".
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '/') {
            sb.setLength(sb.length() - 1);
        }
        // A name made only of slashes, such as "///", reaches here empty and is rejected.
        if (sb.length() == 0) {
            throw new IllegalArgumentException("XYREN game-20 sprite name is empty");
        }
        byte[] encoded = sb.toString().getBytes(StandardCharsets.US_ASCII);
        if (encoded.length > MAX_NAME_BYTES) {
            throw new IllegalArgumentException(
                    "XYREN game-20 sprite name exceeds 251 bytes: " + encoded.length);
        }
        return sb.toString();
    }

    public static String archivePath(String name) {
        return "20/" + canonicalName(name);
    }

    /** Builds a source image from bytes supplied by the caller. */
    public static SourceImage fromProvided(String name, byte[] gzipBytes) throws IOException {
        String canonical = canonicalName(name);
        if (isSuppressed(canonical)) {
            throw new IOException("suppressed XYREN sprite has no source payload: " + canonical);
        }
        // With no generation, the image's generation and expected hash are null. The cache entry
        // is still looked up by name in decodeImage and, if present, must match the bytes.
        return decodeImage(canonical, gzipBytes, Origin.PROVIDED, null, null);
    }

    public static SourceImage fromProvided(String name, byte[] gzipBytes,
                                           ArchiveGeneration generation) throws IOException {
        if (generation == null) {
            throw new IllegalArgumentException("XYREN game-20 source generation is null");
        }
        String canonical = canonicalName(name);
        if (isSuppressed(canonical)) {
            throw new IOException("suppressed XYREN sprite has no source payload: " + canonical);
        }
        // Uses the same validation path as a fetched record, including the expected hash recorded
        // for this name in the generation.
        return decodeImage(canonical, gzipBytes, Origin.PROVIDED,
                generation.sha256, generation.expectedHash(canonical));
    }

    /** Loads from the store cache, falling back to a fetch that is then persisted. */
    private SourceImage loadOrFetch(SourceKey key) throws IOException {
        // Fails with IOException before any lookup when the cache storage has not been set up. The
        // caller's future then completes exceptionally.
        ResourceCache cache = requireCache();
        String archivePath = archivePath(key.name);
        CacheVerifier.CacheEntryInfo info;
        try {
            // A metadata failure reported as IllegalStateException is rethrown as IOException, so
            // every failure of this load reaches the caller through the same exception path.
            info = CacheVerifier.resolveEntry("game/" + archivePath, false);
        } catch (IllegalStateException ex) {
            throw new IOException("XyrenFUP game-20 metadata unavailable", ex);
        }
        CacheVerifier.CacheEntryInfo verifiedInfo = info;
        byte[] cached = null;
        try {
            // Any read failure leaves cached null, which is handled exactly like a cache miss.
            cached = cache.readCached(archivePath);
        } catch (IOException cacheReadFailure) {
            // A missing or unreadable cache member is replaced by a fetch below.
        }
        if (cached != null) {
            try {
                return decodeImage(key.name, cached, Origin.CACHE,
                        key.generation, key.expectedSha256, verifiedInfo);
            } catch (IOException cacheDecodeFailure) {
                // A cached record that fails any validation step is evicted before refetching.
                // That way a bad cache member is not read again on the next load.
                cache.evict(archivePath);
                // Fall through to a fresh fetch.
            }
        }
        // With metadata for the entry, the download goes through CacheManager. Without it, the
        // sprite is fetched from BASE_URL directly.
        byte[] downloaded = verifiedInfo == null
                ? fetchNetwork(key.name)
                : CacheManager.getInstance().fetchCached("game/" + archivePath, true);
        // Validation runs before persisting, so a record that fails decoding is never written to
        // the cache.
        SourceImage image = decodeImage(key.name, downloaded, Origin.NETWORK,
                key.generation, key.expectedSha256, verifiedInfo);
        // A failed write turns the whole load into an exception, even though the image itself
        // decoded successfully.
        if (!cache.updateResource(archivePath, downloaded)) {
            throw new IOException("Unable to persist XYREN store-20 member: " + archivePath);
        }
        return image;
    }

    private static ResourceCache requireCache() throws IOException {
        CacheManager manager = CacheManager.getInstance();
        if (manager == null || manager.getStorage() == null) {
            throw new IOException("Current XYREN store 20 is not initialized");
        }
        return manager.getStorage();
    }

    private static byte[] fetchNetwork(String name) throws IOException {
        URL url;
        try {
            url = URI.create(BASE_URL + name).toURL();
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid XYREN game-20 sprite URL for " + name, ex);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Redirects are not followed, so any 3xx response fails the exact-200 check below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", USER_AGENT);
        // Asking for identity encoding keeps the declared length equal to the bytes actually read,
        // which readLimited compares against.
        connection.setRequestProperty("Accept-Encoding", "identity");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        boolean responseDrained = false;
        InputStream input = null;
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("XYREN game-20 sprite HTTP " + status + " for " + name);
            }
            int declaredLength = connection.getContentLength();
            // A declared length of 0 or above the limit is rejected up front. An unknown length
            // (-1) is allowed, and the body is then read without a length comparison.
            if (declaredLength == 0 || declaredLength > MAX_COMPRESSED_BYTES) {
                throw new IOException("XYREN game-20 sprite compressed length is invalid: "
                        + declaredLength + " for " + name);
            }
            input = connection.getInputStream();
            byte[] payload = readLimited(input, declaredLength, MAX_COMPRESSED_BYTES,
                    "compressed game-20 sprite " + name);
            // Set only after the whole body was read. A clean close then leaves the connection
            // open, keeping it eligible for keep-alive reuse.
            responseDrained = true;
            return payload;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // A failed close clears the flag, so the connection is disconnected instead of
                    // being offered for reuse.
                    responseDrained = false;
                }
            }
            if (!responseDrained) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readLimited(InputStream input, int expectedLength, int maximumLength,
                                      String label) throws IOException {
        // The buffer is presized to the declared length, capped at the maximum, or to 8192 when
        // the length is unknown (-1).
        int initial = expectedLength > 0
                ? Math.min(expectedLength, maximumLength) : 8192;
        ByteArrayOutputStream output = new ByteArrayOutputStream(initial);
        byte[] buffer = new byte[8192];
        int stored = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (read == 0) continue;
            // Written as a subtraction so stored + read is never computed and cannot overflow.
            // Reading stops with an error as soon as the total would exceed maximumLength.
            if (stored > maximumLength - read) {
                throw new IOException(label + " exceeds " + maximumLength + " bytes");
            }
            output.write(buffer, 0, read);
            stored += read;
        }
        if (stored == 0) {
            throw new IOException(label + " is empty");
        }
        // A negative expectedLength skips this check. Decoded gzip data and bodies of unknown
        // length are therefore bounded only by maximumLength.
        if (expectedLength >= 0 && stored != expectedLength) {
            throw new IOException(label + " length mismatch: expected=" + expectedLength
                    + " actual=" + stored);
        }
        return output.toByteArray();
    }

    private static SourceImage decodeImage(String name, byte[] payload, Origin origin,
                                           String generation, String expectedSha256)
            throws IOException {
        // Looks up cache metadata by name so that provided bytes are also checked against a known
        // cache entry when one exists.
        return decodeImage(name, payload, origin, generation, expectedSha256,
                CacheVerifier.findEntry("game/20/" + name));
    }

    private static SourceImage decodeImage(String name, byte[] payload, Origin origin,
                                           String generation, String expectedSha256,
                                           CacheVerifier.CacheEntryInfo cacheInfo) throws IOException {
        boolean xlc = BlockStore.isXlc1Record(payload);
        // XLC1 records and gzip members have different minimum lengths. The record type is
        // detected before the null check, so a null payload is still reported as an invalid
        // length.
        int minimumRecord = xlc ? 13 : 18;
        if (payload == null || payload.length < minimumRecord
                || payload.length > MAX_COMPRESSED_BYTES) {
            throw new IOException("Invalid game-20 record length for " + name + ": "
                    + (payload == null ? -1 : payload.length));
        }
        byte[] decoded;
        String actualSha256;
        if (xlc) {
            // An XLC1 record is accepted only with matching cache metadata, and its SHA-256 is
            // taken from that metadata instead of being computed here.
            if (cacheInfo == null || !cacheInfo.matches(payload)) {
                throw new IOException("Game-20 XyrenFUP identity mismatch for " + name);
            }
            actualSha256 = cacheInfo.sha256();
            decoded = BlockStore.decodeXlc1Record(payload, MAX_DECODED_BYTES);
        } else {
            // The first two bytes must be the gzip magic number (0x1f 0x8b). The minimum length
            // above guarantees that both bytes exist.
            if ((payload[0] & 0xff) != 0x1f || (payload[1] & 0xff) != 0x8b) {
                throw new IOException("Game-20 member is not gzip: " + name);
            }
            // The hash covers the compressed member bytes, not the decoded image. Expected hashes
            // must therefore describe the stored record.
            actualSha256 = sha256Hex(payload);
            GZIPInputStream gzip = new GZIPInputStream(
                    new ByteArrayInputStream(payload), 8192);
            try {
                // Decoded output has no known length (-1), so it is bounded only by
                // MAX_DECODED_BYTES. This limits how far a small compressed member can expand.
                decoded = readLimited(gzip, -1, MAX_DECODED_BYTES,
                        "decoded game-20 image " + name);
            } finally {
                gzip.close();
            }
        }
        // Hashes from sha256Hex and from normalizeSha256 are both lowercase hex, so a plain string
        // comparison is enough.
        if (expectedSha256 != null && !expectedSha256.equals(actualSha256)) {
            throw new IOException("Game-20 member SHA-256 mismatch for " + name
                    + ": expected=" + expectedSha256 + " actual=" + actualSha256);
        }
        if (cacheInfo != null && !cacheInfo.matches(payload)) {
            throw new IOException("Game-20 source generation mismatch for " + name);
        }
        // Format detection runs on the decoded bytes. The CRC32 below is taken over the stored
        // payload instead.
        ImageInfo image = detectFormat(name, decoded);
        CRC32 crc32 = new CRC32();
        crc32.update(payload);
        return new SourceImage(name, origin, image.format, image.width, image.height,
                payload.length, decoded, crc32.getValue(), generation,
                actualSha256, expectedSha256, false);
    }

    private static ImageInfo detectFormat(String name, byte[] data) throws IOException {
        // The format is chosen by signature bytes in this order. Data matching none of the three
        // signatures is rejected.
        if (isPng(data)) return parsePng(name, data);
        if (isGif(data)) return parseGif(name, data);
        if (isJpeg(data)) return parseJpeg(name, data);
        throw new IOException("Unsupported game-20 image encoding: " + name);
    }

    private static ImageInfo parsePng(String name, byte[] data) throws IOException {
        boolean header = false;
        boolean image = false;
        int width = -1;
        int height = -1;
        // Starts after the 8-byte PNG signature already checked by isPng. Each chunk is a 4-byte
        // length, a 4-byte type, the data and a 4-byte CRC, so 12 bytes is the smallest possible
        // chunk.
        int offset = 8;
        while (offset < data.length) {
            if (data.length - offset < 12) {
                throw new IOException("Truncated PNG chunk in " + name);
            }
            long length = readUInt32(data, offset);
            if (length > Integer.MAX_VALUE) {
                throw new IOException("Oversized PNG chunk in " + name);
            }
            int chunkLength = (int) length;
            int typeOffset = offset + 4;
            int dataOffset = typeOffset + 4;
            // Written as a subtraction so dataOffset + chunkLength + 4 is never computed and
            // cannot overflow. The check guarantees that the data and CRC both fit in the buffer.
            if (chunkLength > data.length - dataOffset - 4) {
                throw new IOException("PNG chunk exceeds payload in " + name);
            }
            String type = new String(data, typeOffset, 4, StandardCharsets.US_ASCII);
            if (!header && !"IHDR".equals(type)) {
                throw new IOException("PNG IHDR is not first in " + name);
            }
            CRC32 crc = new CRC32();
            // Following the PNG specification, the CRC covers the type and data bytes but not the
            // length field.
            crc.update(data, typeOffset, 4 + chunkLength);
            long expectedCrc = readUInt32(data, dataOffset + chunkLength);
            if (crc.getValue() != expectedCrc) {
                throw new IOException("PNG CRC mismatch for " + type + " in " + name);
            }
            if ("IHDR".equals(type)) {
                if (header || chunkLength != 13) {
                    throw new IOException("Invalid PNG IHDR in " + name);
                }
                width = readInt(data, dataOffset);
                height = readInt(data, dataOffset + 4);
                checkDimensions(name, width, height);
                // IHDR holds width and height, then bit depth at byte 8 (not checked here), colour
                // type at 9, compression at 10, filter at 11 and interlace at 12. Only the
                // standard colour types, method 0 and interlace 0 or 1 are accepted.
                int colour = data[dataOffset + 9] & 0xff;
                int compression = data[dataOffset + 10] & 0xff;
                int filter = data[dataOffset + 11] & 0xff;
                int interlace = data[dataOffset + 12] & 0xff;
                if (!(colour == 0 || colour == 2 || colour == 3
                        || colour == 4 || colour == 6)
                        || compression != 0 || filter != 0 || interlace > 1) {
                    throw new IOException("Unsupported PNG header in " + name);
                }
                header = true;
            } else if ("IDAT".equals(type)) {
                image = true;
            } else if ("IEND".equals(type)) {
                if (chunkLength != 0 || !header || !image) {
                    throw new IOException("Invalid PNG IEND in " + name);
                }
                // IEND must be the last bytes of the data. For example, a trailing zero byte after
                // its CRC fails here.
                if (dataOffset + chunkLength + 4 != data.length) {
                    throw new IOException("Trailing bytes after PNG IEND in " + name);
                }
                return new ImageInfo(ImageFormat.PNG, width, height);
            }
            // Chunks of any other type are skipped after their CRC check.
            offset = dataOffset + chunkLength + 4;
        }
        throw new IOException("PNG has no IEND in " + name);
    }

    private static ImageInfo parseGif(String name, byte[] data) throws IOException {
        if (data.length < 14) {
            throw new IOException("Truncated GIF in " + name);
        }
        // Logical screen width and height are little-endian after the 6-byte GIF signature. Byte
        // 10 holds the global colour table flag and size.
        int width = readUInt16LE(data, 6);
        int height = readUInt16LE(data, 8);
        checkDimensions(name, width, height);
        int packed = data[10] & 0xff;
        int offset = 13;
        if ((packed & 0x80) != 0) {
            // A colour table has 2^(size+1) entries of three bytes each. A size field of 7, for
            // example, gives 3 * 256 = 768 bytes.
            int tableBytes = 3 * (1 << ((packed & 0x07) + 1));
            offset = requireBytes(data, offset, tableBytes, "GIF color table", name);
        }
        boolean image = false;
        while (offset < data.length) {
            int marker = data[offset++] & 0xff;
            // Per the GIF format, 0x3b is the trailer, 0x21 starts an extension and 0x2c starts an
            // image descriptor. The trailer must come after at least one image and end the data.
            if (marker == 0x3b) {
                if (!image || offset != data.length) {
                    throw new IOException("Invalid GIF trailer in " + name);
                }
                return new ImageInfo(ImageFormat.GIF, width, height);
            }
            if (marker == 0x21) {
                offset = requireBytes(data, offset, 1, "GIF extension label", name);
                offset = skipGifSubBlocks(data, offset, name);
                continue;
            }
            if (marker != 0x2c) {
                throw new IOException("Unknown GIF block 0x" + Integer.toHexString(marker)
                        + " in " + name);
            }
            offset = requireBytes(data, offset, 9, "GIF image descriptor", name);
            // After the 9-byte descriptor is consumed, its fields are read back from the end. The
            // packed byte is the last one, and width and height sit at descriptor offsets 4 and 6.
            int imagePacked = data[offset - 1] & 0xff;
            int imageWidth = readUInt16LE(data, offset - 5);
            int imageHeight = readUInt16LE(data, offset - 3);
            // Each frame is bounded separately. Frame size is not compared with the logical screen
            // size.
            checkDimensions(name, imageWidth, imageHeight);
            if ((imagePacked & 0x80) != 0) {
                int tableBytes = 3 * (1 << ((imagePacked & 0x07) + 1));
                offset = requireBytes(data, offset, tableBytes,
                        "GIF local color table", name);
            }
            offset = requireBytes(data, offset, 1, "GIF LZW code size", name);
            offset = skipGifSubBlocks(data, offset, name);
            image = true;
        }
        throw new IOException("GIF has no trailer in " + name);
    }

    private static ImageInfo parseJpeg(String name, byte[] data) throws IOException {
        // Starts after the FF D8 start-of-image marker checked by isJpeg.
        int offset = 2;
        boolean frame = false;
        int width = -1;
        int height = -1;
        int pendingMarker = -1;
        // The loop also continues while a marker is pending. A marker found at the very end of a
        // scan must still be handled even though offset has reached the end of the data.
        while (offset < data.length || pendingMarker >= 0) {
            int marker;
            if (pendingMarker >= 0) {
                marker = pendingMarker;
                pendingMarker = -1;
            } else {
                if ((data[offset++] & 0xff) != 0xff) {
                    throw new IOException("JPEG marker prefix missing in " + name);
                }
                // Extra 0xff fill bytes before a marker code are skipped.
                while (offset < data.length && (data[offset] & 0xff) == 0xff) {
                    offset++;
                }
                if (offset >= data.length) {
                    throw new IOException("Truncated JPEG marker in " + name);
                }
                marker = data[offset++] & 0xff;
            }
            // 0xd9 is the end-of-image marker. It must follow a frame header and end the data.
            if (marker == 0xd9) {
                if (!frame || offset != data.length) {
                    throw new IOException("Invalid JPEG end marker in " + name);
                }
                return new ImageInfo(ImageFormat.JPEG, width, height);
            }
            // Markers with no length field, such as a second start-of-image, stuffing 0x00, TEM or
            // restart markers, are rejected outside a scan.
            if (marker == 0xd8 || marker == 0x00 || (marker >= 0xd0 && marker <= 0xd7)
                    || marker == 0x01) {
                throw new IOException("Unexpected standalone JPEG marker 0x"
                        + Integer.toHexString(marker) + " in " + name);
            }
            if (data.length - offset < 2) {
                throw new IOException("Truncated JPEG segment in " + name);
            }
            int segmentLength = readUInt16BE(data, offset);
            // The segment length counts its own two bytes, so it must be at least 2 and fit within
            // the remaining data. Adding it to offset then lands just past the segment.
            if (segmentLength < 2 || segmentLength > data.length - offset) {
                throw new IOException("Invalid JPEG segment length in " + name);
            }
            int segmentData = offset + 2;
            if (isJpegFrameMarker(marker)) {
                if (segmentLength < 8) {
                    throw new IOException("Truncated JPEG frame header in " + name);
                }
                // A frame header starts with one precision byte, followed by big-endian height and
                // then width.
                height = readUInt16BE(data, segmentData + 1);
                width = readUInt16BE(data, segmentData + 3);
                checkDimensions(name, width, height);
                frame = true;
            }
            offset += segmentLength;
            // After a start-of-scan header, entropy-coded data is scanned for the next real
            // marker. Stuffed 0xff 0x00 bytes and restart markers are part of the scan and are
            // skipped.
            if (marker == 0xda) {
                boolean foundEnd = false;
                while (offset < data.length) {
                    if ((data[offset++] & 0xff) != 0xff) continue;
                    while (offset < data.length && (data[offset] & 0xff) == 0xff) {
                        offset++;
                    }
                    if (offset >= data.length) break;
                    int scanMarker = data[offset++] & 0xff;
                    if (scanMarker == 0x00 || (scanMarker >= 0xd0 && scanMarker <= 0xd7)) {
                        continue;
                    }
                    // The marker's 0xff prefix has already been consumed, so the marker code is
                    // handed to the next iteration instead of being read again.
                    pendingMarker = scanMarker;
                    foundEnd = true;
                    break;
                }
                if (!foundEnd) {
                    throw new IOException("JPEG scan has no end marker in " + name);
                }
            }
        }
        throw new IOException("JPEG has no end marker in " + name);
    }

    /**
     * Sub-blocks are a length byte followed by that many bytes, ending at a zero-length block. The
     * returned offset is just past the terminator.
     */
    private static int skipGifSubBlocks(byte[] data, int offset, String name) throws IOException {
        while (true) {
            if (offset >= data.length) {
                throw new IOException("Truncated GIF sub-block in " + name);
            }
            int length = data[offset++] & 0xff;
            if (length == 0) {
                return offset;
            }
            offset = requireBytes(data, offset, length, "GIF sub-block", name);
        }
    }

    private static int requireBytes(byte[] data, int offset, int length, String segment,
                                    String name) throws IOException {
        // The subtraction avoids overflow in offset + length. Negative values are rejected as
        // truncation.
        if (length < 0 || offset < 0 || length > data.length - offset) {
            throw new IOException("Truncated " + segment + " in " + name);
        }
        return offset + length;
    }

    private static void checkDimensions(String name, int width, int height) throws IOException {
        if (width <= 0 || height <= 0 || width > MAX_DIMENSION || height > MAX_DIMENSION
                || (long) width * (long) height > MAX_PIXELS) {
            throw new IOException("Invalid game-20 image dimensions for " + name
                    + ": " + width + "x" + height);
        }
    }

    private static boolean isPng(byte[] data) {
        return data.length >= 8
                && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N'
                && data[3] == 'G' && data[4] == '\r' && data[5] == '\n'
                && data[6] == 0x1a && data[7] == '\n';
    }

    private static boolean isGif(byte[] data) {
        return data.length >= 6
                && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8'
                && (data[4] == '7' || data[4] == '9') && data[5] == 'a';
    }

    private static boolean isJpeg(byte[] data) {
        // Requires the start-of-image marker and the 0xff prefix of the next marker.
        return data.length >= 4
                && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8
                && (data[2] & 0xff) == 0xff;
    }

    private static boolean isJpegFrameMarker(int marker) {
        // Start-of-frame markers from 0xc0 to 0xcf, except 0xc4, 0xc8 and 0xcc, which are not
        // frame headers.
        return (marker >= 0xc0 && marker <= 0xc3)
                || (marker >= 0xc5 && marker <= 0xc7)
                || (marker >= 0xc9 && marker <= 0xcb)
                || (marker >= 0xcd && marker <= 0xcf);
    }

    private static boolean isNameChar(char value) {
        return (value >= 'A' && value <= 'Z') || (value >= 'a' && value <= 'z')
                || (value >= '0' && value <= '9') || value == '_' || value == '-';
    }

    private static boolean isSuppressed(String name) {
        return name.endsWith(SUPPRESSED_SPRITE);
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24) | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8) | (data[offset + 3] & 0xff);
    }

    private static long readUInt32(byte[] data, int offset) {
        // Masking turns the signed int into the unsigned 32-bit value, so a length with the high
        // bit set exceeds Integer.MAX_VALUE and is rejected by parsePng.
        return readInt(data, offset) & 0xffffffffL;
    }

    private static int readUInt16BE(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    private static int readUInt16LE(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static String sha256Hex(byte[] data) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] digestBytes = digest.digest(data);
            StringBuilder out = new StringBuilder(digestBytes.length * 2);
            for (byte value : digestBytes) {
                int unsigned = value & 0xff;
                // Each byte becomes two lowercase hex digits, padded with a leading zero, so the
                // result is always 64 characters.
                if (unsigned < 0x10) out.append('0');
                out.append(Integer.toHexString(unsigned));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IOException("SHA-256 is unavailable", ex);
        }
    }

    private static String normalizeSha256(String value, String label) {
        // Only a 64-character value is accepted. Uppercase hex is lowered by adding 32, so "AB…"
        // and "ab…" normalize to the same string.
        if (value == null || value.length() != HEX_SHA256_LENGTH) {
            throw new IllegalArgumentException(label + " must be exactly "
                    + HEX_SHA256_LENGTH + " hexadecimal characters");
        }
        StringBuilder out = new StringBuilder(HEX_SHA256_LENGTH);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') out.append(c);
            else if (c >= 'a' && c <= 'f') out.append(c);
            else if (c >= 'A' && c <= 'F') out.append((char) (c + 32));
            else throw new IllegalArgumentException(
                    label + " contains a non-hexadecimal character at " + i);
        }
        return out.toString();
    }

    /**
     * Key for the pending map. The name and generation are never null when built by load or
     * isPending, and the expected hash may be null.
     */
    private static final class SourceKey {
        final String name;
        final String generation;
        final String expectedSha256;

        SourceKey(String name, String generation, String expectedSha256) {
            this.name = name;
            this.generation = generation;
            this.expectedSha256 = expectedSha256;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof SourceKey)) return false;
            SourceKey key = (SourceKey) other;
            return name.equals(key.name) && generation.equals(key.generation)
                    && (expectedSha256 == null
                    ? key.expectedSha256 == null
                    : expectedSha256.equals(key.expectedSha256));
        }

        @Override
        public int hashCode() {
            return 31 * (31 * name.hashCode() + generation.hashCode())
                    + (expectedSha256 == null ? 0 : expectedSha256.hashCode());
        }
    }

    public enum Origin {
        CACHE,
        NETWORK,
        PROVIDED,
        SUPPRESSED
    }

    public enum ImageFormat {
        PNG,
        GIF,
        JPEG
    }

    private static final class ImageInfo {
        final ImageFormat format;
        final int width;
        final int height;

        ImageInfo(ImageFormat format, int width, int height) {
            this.format = format;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Holds a private copy of the decoded bytes, and copyData returns another copy. Changing
     * either array never alters what other callers of the same load see.
     */
    public static final class SourceImage {
        public final String name;
        public final String archivePath;
        public final Origin origin;
        public final ImageFormat format;
        public final int width;
        public final int height;
        public final int compressedLength;
        public final int decodedLength;
        public final long crc32;
        /** Archive-22 generation hash this member was loaded under. */
        public final String generation;
        /** SHA-256 of the accepted member bytes. */
        public final String actualSha256;
        /** Expected SHA-256, or null when none is known. */
        public final String expectedSha256;
        /** True when a non-null expected hash equals the actual hash. */
        public final boolean hashVerified;
        /**
         * True only for results of SourceImage.suppressed. Those carry no format, no data, zero
         * dimensions and no hashes.
         */
        public final boolean suppressed;
        private final byte[] data;

        private SourceImage(String name, Origin origin, ImageFormat format, int width, int height,
                            int compressedLength, byte[] data, long crc32, String generation,
                            String actualSha256, String expectedSha256, boolean suppressed) {
            this.name = name;
            this.archivePath = "20/" + name;
            this.origin = origin;
            this.format = format;
            this.width = width;
            this.height = height;
            this.compressedLength = compressedLength;
            this.data = data == null ? null : data.clone();
            // Suppressed results have no data, so their decoded length is 0.
            this.decodedLength = this.data == null ? 0 : this.data.length;
            this.crc32 = crc32;
            this.generation = generation;
            this.actualSha256 = actualSha256;
            this.expectedSha256 = expectedSha256;
            this.hashVerified = expectedSha256 != null && expectedSha256.equals(actualSha256);
            this.suppressed = suppressed;
        }

        /**
         * Builds the placeholder returned by load for suppressed names. hashVerified comes out
         * false because both hashes are null.
         */
        private static SourceImage suppressed(String name, String generation) {
            return new SourceImage(name, Origin.SUPPRESSED, null, 0, 0, 0, null,
                    0L, generation, null, null, true);
        }

        public byte[] copyData() {
            return data == null ? null : data.clone();
        }

        @Override
        public String toString() {
            if (suppressed) {
                return archivePath + "{suppressed}";
            }
            return archivePath + "{" + origin + "," + format + ","
                    + width + "x" + height + ",gzip=" + compressedLength
                    + ",encoded=" + decodedLength
                    + ",generation=" + generation
                    + ",hashVerified=" + hashVerified + "}";
        }
    }

    /** An archive-22 generation hash and its optional expected game-20 hashes. */
    public static final class ArchiveGeneration {
        public final String sha256;
        /**
         * Keys are canonical names and values are lowercase hex hashes. The map is unmodifiable
         * once built by fromSha256.
         */
        private final Map<String, String> expectedHashes;

        private ArchiveGeneration(String sha256, Map<String, String> expectedHashes) {
            this.sha256 = sha256;
            this.expectedHashes = expectedHashes;
        }

        public static ArchiveGeneration fromBytes(byte[] archive22Bytes) throws IOException {
            return fromBytes(archive22Bytes, Collections.<String, String>emptyMap());
        }

        public static ArchiveGeneration fromBytes(byte[] archive22Bytes,
                                                  Map<String, String> expectedHashes)
                throws IOException {
            // An empty payload or one above MAX_GENERATION_BYTES is rejected. Otherwise the
            // generation hash is the SHA-256 of the raw archive bytes.
            if (archive22Bytes == null || archive22Bytes.length == 0
                    || archive22Bytes.length > MAX_GENERATION_BYTES) {
                throw new IllegalArgumentException(
                        "XYREN archive-22 generation payload length is invalid: "
                                + (archive22Bytes == null ? -1 : archive22Bytes.length));
            }
            return fromSha256(sha256Hex(archive22Bytes), expectedHashes);
        }

        public static ArchiveGeneration fromSha256(String sha256) {
            return fromSha256(sha256, Collections.<String, String>emptyMap());
        }

        public static ArchiveGeneration fromSha256(String sha256,
                                                   Map<String, String> expectedHashes) {
            String generationHash = normalizeSha256(sha256,
                    "XYREN archive-22 generation SHA-256");
            if (expectedHashes == null) {
                throw new IllegalArgumentException("XYREN expected game-20 hash map is null");
            }
            if (expectedHashes.size() > MAX_MAP_ENTRIES) {
                throw new IllegalArgumentException(
                        "XYREN expected game-20 hash map exceeds 65535 entries: "
                                + expectedHashes.size());
            }
            Map<String, String> normalized = new HashMap<String, String>();
            for (Map.Entry<String, String> entry : expectedHashes.entrySet()) {
                // Keys are canonicalized, so "a/b.png" and "/a//b" collapse to one entry. They may
                // repeat only with the same hash after normalization.
                String canonical = XyrenGame20SpriteSource.canonicalName(entry.getKey());
                // A suppressed name is never loaded, so an expected hash for it could never be
                // checked and is rejected here.
                if (isSuppressed(canonical)) {
                    throw new IllegalArgumentException(
                            "Suppressed XYREN sprite cannot have a payload hash: " + canonical);
                }
                String hash = XyrenGame20SpriteSource.normalizeSha256(entry.getValue(),
                        "Expected game-20 SHA-256 for " + canonical);
                String previous = normalized.put(canonical, hash);
                if (previous != null && !previous.equals(hash)) {
                    throw new IllegalArgumentException(
                            "Conflicting expected hashes for canonical game-20 name "
                                    + canonical);
                }
            }
            return new ArchiveGeneration(generationHash,
                    Collections.unmodifiableMap(normalized));
        }

        public String expectedHash(String name) {
            // The name is canonicalized before lookup, so an invalid name throws
            // IllegalArgumentException instead of returning null.
            return expectedHashes.get(canonicalName(name));
        }

        public int expectedCount() {
            return expectedHashes.size();
        }

        @Override
        public String toString() {
            return "archive22=" + sha256 + ",expectedGame20=" + expectedCount();
        }
    }
}
