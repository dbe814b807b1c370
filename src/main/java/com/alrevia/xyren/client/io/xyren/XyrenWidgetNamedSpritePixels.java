/*
 * Turns each named widget sprite into a retained, row-major RGBA8888 int array, but only for one
 * audited bindings generation. create checks the bindings' digests, counts and descriptors.
 * requestPixels canonicalizes a name, answers from the cache or a pending future, and otherwise
 * resolves the encoded source image and hands it to the shared worker pool for decodePixels.
 * publish commits each result under the lock while keeping running totals at or below the audited
 * expectations, and exactly equal to them once the last payload arrives. clear starts a new
 * generation, so loads begun earlier fail in publish instead of refilling the cache.
 */
package com.alrevia.xyren.client.io.xyren;

import com.badlogic.gdx.graphics.Pixmap;
import com.alrevia.xyren.client.SignLink;

import java.io.IOException;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

/**
 * Decodes the named sprites of the audited widget bindings into retained pixel arrays.
 *
 * <p>Sprite bytes are decoded through libgdx {@link Pixmap}, converted to RGBA8888, and retained as
 * an {@code int[]}. The sprite source keeps the encoded bytes; this class owns only the decoded
 * pixel arrays. Any failed check or decode fails the request instead of exposing partial data.
 */
public final class XyrenWidgetNamedSpritePixels {

    private static final String ID = "widget22-named-sprite-pixels-v1";
    /**
     * Compared in verifyBindings with the bindings' source generation digest, which the
     * constructor also keeps as bindingsDigest and checks against every resolved source image.
     */
    private static final String SRC_SHA256 =
        "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";
    /**
     * Compared with the bindings' merged runtime digest; it is the same value the runtime artifact
     * generator requires of the merged archive it writes.
     */
    private static final String PAYLOAD_SHA256 =
        "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
    private static final String SPRITE_SHA256 =
        "fd2a6926f0a5f94196153c29aba5d74f0db7a285ab18ada1dc7df7fc25bd03bb";

    /**
     * The three format counts add up to this total (749 + 25 + 1 = 775), so every payload must
     * decode as PNG, GIF or JPEG.
     */
    public static final int EXPECTED_PAYLOAD_COUNT = 775;
    public static final int EXPECTED_PNG_COUNT = 749;
    public static final int EXPECTED_GIF_COUNT = 25;
    public static final int EXPECTED_JPEG_COUNT = 1;
    public static final int EXPECTED_PIXEL_TOTAL = 2_873_008;
    /**
     * Four bytes per retained pixel: 2,873,008 × 4 = 11,492,032.
     */
    public static final long EXPECTED_BYTE_TOTAL = 11_492_032L;
    /**
     * Checked against the names in the bindings when the adapter is created, not during decoding.
     */
    public static final int EXPECTED_LEGACY_WHITE_COUNT = 338;
    public static final int EXPECTED_FORCED_TOPLEFT_COUNT = 8;

    /**
     * Guards loadedPixels, clearGeneration and all the running totals; pendingLoads is a
     * concurrent map and is also touched outside this lock.
     */
    private final Object lock = new Object();
    private final XyrenWidgetNamedSpriteBindings bindings;
    private final String bindingsDigest;
    private final String sourceName;
    /**
     * Placeholder returned for the suppressed sprite name; it has no payload digest, no format and
     * zero pixels.
     */
    private final DecodedPixels emptyPixels;
    /**
     * Keyed by name, digests and clear generation, so a request made after clear never joins a
     * load started before it.
     */
    private final ConcurrentMap<PixelRequestKey, CompletableFuture<DecodedPixels>> pendingLoads =
        new ConcurrentHashMap<PixelRequestKey, CompletableFuture<DecodedPixels>>();
    /**
     * Keyed by canonical name; entries are added only in publish and removed only by clear.
     */
    private final Map<String, DecodedPixels> loadedPixels = new HashMap<String, DecodedPixels>();

    /**
     * Incremented by clear and copied into each request key; publish compares the two to reject
     * stale loads.
     */
    private long clearGeneration;
    private long retainedBytes;
    private int retainedPixels;
    private int pngCount;
    private int gifCount;
    private int jpegCount;

    /**
     * Private so that every instance comes from create and has passed verifyBindings.
     */
    private XyrenWidgetNamedSpritePixels(XyrenWidgetNamedSpriteBindings bindings) {
        this.bindings = bindings;
        this.bindingsDigest = bindings.getSourceGenerationSha256();
        this.sourceName = bindings.getSuppressedSpriteName();
        this.emptyPixels = DecodedPixels.empty(sourceName, bindingsDigest);
    }

    /**
     * Create an adapter after checking that the bindings are the audited generation and that every
     * payload binding and descriptor is consistent. Each decode still checks the source image's
     * identity, byte length, and decoded dimensions.
     */
    public static XyrenWidgetNamedSpritePixels create(XyrenWidgetNamedSpriteBindings bindings)
        throws PixelException {
        // Runs before construction so that a rejected bindings object never yields an adapter.
        verifyBindings(bindings);
        return new XyrenWidgetNamedSpritePixels(bindings);
    }

    /**
     * Start or join the worker-pool decode for a source name. A request for a name that is already
     * pending joins the pending future.
     */
    public CompletableFuture<DecodedPixels> requestPixels(String rawName) {
        // Canonicalizing first lets raw aliases share the cache entry and pending load of their
        // canonical name.
        String name = XyrenGame20SpriteSource.canonicalName(rawName);
        // The suppressed name short-circuits before the binding lookup, so it never reaches the
        // decoder or the totals.
        if (sourceName.equals(name)) {
            return CompletableFuture.completedFuture(emptyPixels);
        }
        final XyrenWidgetNamedSpriteBindings.SpriteBinding binding = bindings.bindingFor(name);
        // An unknown name fails synchronously with an unchecked exception rather than through a
        // failed future.
        if (binding == null) {
            throw new IllegalArgumentException("Unknown XYREN widget pixel source: " + name);
        }

        final PixelRequestKey key;
        final CompletableFuture<DecodedPixels> future;
        final CompletableFuture<DecodedPixels> result;
        synchronized (lock) {
            // A published image is returned at once, without creating a key or a pending entry.
            DecodedPixels cached = loadedPixels.get(name);
            if (cached != null) {
                return CompletableFuture.completedFuture(cached);
            }
            key = new PixelRequestKey(name, bindingsDigest, binding.sha256, clearGeneration);
            future = new CompletableFuture<DecodedPixels>();
            // putIfAbsent inside the lock ensures that only the first caller for a key goes on to
            // resolve and decode; later callers get the existing future.
            CompletableFuture<DecodedPixels> previous = pendingLoads.putIfAbsent(key, future);
            result = previous == null ? future : previous;
            if (previous != null) {
                return copyFuture(result);
            }
        }

        final CompletableFuture<XyrenGame20SpriteSource.SourceImage> source;
        // A synchronous throw from resolveSprite still has to remove the pending entry, or later
        // requests for this name would join a future that never completes.
        try {
            source = bindings.resolveSprite(name);
        } catch (Throwable error) {
            failLoad(key, future, error);
            return copyFuture(future);
        }
        // This callback runs on whichever thread completes the source future; decodeAsync then
        // moves the heavy work to the worker pool.
        source.whenComplete(new BiConsumer<XyrenGame20SpriteSource.SourceImage, Throwable>() {
            @Override
            public void accept(XyrenGame20SpriteSource.SourceImage image, Throwable error) {
                if (error != null) {
                    failLoad(key, future, error);
                    return;
                }
                decodeAsync(key, binding, image, future);
            }
        });
        // Callers get a dependent future, so completing or cancelling it does not affect the
        // shared future that other requesters join.
        return copyFuture(result);
    }

    /**
     * Return the loaded image, the empty placeholder for the suppressed name, or null while the
     * image is not loaded.
     */
    public DecodedPixels getLoadedPixels(String rawName) {
        String name = XyrenGame20SpriteSource.canonicalName(rawName);
        // The placeholder is answered for the suppressed name even though it is never stored in
        // loadedPixels.
        if (sourceName.equals(name)) return emptyPixels;
        // An unknown name throws, while a known but not yet loaded name returns null.
        if (bindings.bindingFor(name) == null) {
            throw new IllegalArgumentException("Unknown XYREN widget pixel source: " + name);
        }
        synchronized (lock) {
            return loadedPixels.get(name);
        }
    }

    /**
     * View of a descriptor and its loaded pixels, or null if the descriptor is suppressed or its
     * pixels are not loaded. The descriptor must belong to this adapter's bindings.
     */
    public PixelView resolveView(XyrenWidgetNamedSpriteBindings.SpriteDescriptor descriptor) {
        // Throws IllegalArgumentException when the descriptor fails validation or is not the same
        // instance the bindings hold for its slot.
        verifyOwnership(descriptor);
        if (descriptor.suppressed) return null;
        DecodedPixels pixels;
        synchronized (lock) {
            pixels = loadedPixels.get(descriptor.canonicalName);
        }
        // A view is built fresh on each call; it shares the retained DecodedPixels rather than
        // copying pixels.
        return pixels == null ? null : new PixelView(descriptor, pixels);
    }

    /** Number of successfully published decoded images. */
    public int getLoadedCount() {
        synchronized (lock) {
            return loadedPixels.size();
        }
    }

    /** Pixels currently retained by published images. */
    public int getRetainedPixels() {
        synchronized (lock) {
            return retainedPixels;
        }
    }

    /** Byte length of the pixel arrays currently retained by published images. */
    public long getRetainedBytes() {
        synchronized (lock) {
            return retainedBytes;
        }
    }

    /** Number of loads still in progress. */
    public int getPendingCount() {
        // Read without the lock; after clear it can still count older loads that are running and
        // will fail in publish.
        return pendingLoads.size();
    }

    /** True only after every audited payload has been decoded and every aggregate matches. */
    public boolean isAuditComplete() {
        synchronized (lock) {
            // All six totals must match; the payload count alone is not enough.
            return loadedPixels.size() == EXPECTED_PAYLOAD_COUNT
                && retainedPixels == EXPECTED_PIXEL_TOTAL
                && retainedBytes == EXPECTED_BYTE_TOTAL
                && pngCount == EXPECTED_PNG_COUNT
                && gifCount == EXPECTED_GIF_COUNT
                && jpegCount == EXPECTED_JPEG_COUNT;
        }
    }

    /**
     * Drop all loaded images and start a new generation. Loads started before the clear cannot
     * publish afterwards.
     */
    public void clear() {
        synchronized (lock) {
            // Refuses to wrap around, because a wrapped generation could match the key of a load
            // started long before.
            if (clearGeneration == Long.MAX_VALUE) {
                throw new IllegalStateException("XYREN widget pixel clear generation exhausted");
            }
            clearGeneration++;
            // Pending loads are not removed here; they finish their decode and then fail the
            // generation check in publish.
            loadedPixels.clear();
            retainedPixels = 0;
            retainedBytes = 0L;
            pngCount = 0;
            gifCount = 0;
            jpegCount = 0;
        }
    }

    public String getId() {
        return ID;
    }

    public String getBindingsDigest() {
        return bindingsDigest;
    }

    public String getSpriteDigest() {
        // Returns the binding state digest that verifyBindings compared with SPRITE_SHA256.
        return bindings.getBindingStateSha256();
    }

    private void decodeAsync(
        final PixelRequestKey key,
        final XyrenWidgetNamedSpriteBindings.SpriteBinding binding,
        final XyrenGame20SpriteSource.SourceImage source,
        final CompletableFuture<DecodedPixels> future
    ) {
        // Decoding needs the shared worker pool; if it is missing or shut down, the load fails
        // instead of decoding on the calling thread.
        ExecutorService executor = SignLink.workerPool;
        if (executor == null || executor.isShutdown()) {
            failLoad(key, future, new RejectedExecutionException(
                "XYREN global WorkerPool is unavailable for widget pixel " + key.spriteName));
            return;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Decode and publish both run on the worker thread; a PixelException, an
                        // ArithmeticException from the totals or any other error fails the future.
                        DecodedPixels pixels = decodePixels(key, binding, source);
                        publish(key, pixels, future);
                    } catch (Throwable error) {
                        pendingLoads.remove(key, future);
                        future.completeExceptionally(error);
                    } finally {
                        // The two-argument remove deletes the entry only while it still maps to
                        // this future, so a newer load for an equal key is left alone.
                        pendingLoads.remove(key, future);
                    }
                }
            });
        } catch (RejectedExecutionException error) {
            failLoad(key, future, error);
        }
    }

    private void failLoad(
        PixelRequestKey key,
        CompletableFuture<DecodedPixels> future,
        Throwable error
    ) {
        // Removes the pending entry before failing the future, so a caller that reacts to the
        // failure by requesting again starts a new load rather than joining this one.
        pendingLoads.remove(key, future);
        future.completeExceptionally(error);
    }

    private void publish(
        PixelRequestKey key,
        DecodedPixels pixels,
        CompletableFuture<DecodedPixels> future
    ) throws PixelException {
        synchronized (lock) {
            // A load keyed to an earlier generation is refused here, so results begun before clear
            // cannot repopulate the cache or its totals.
            if (key.generation != clearGeneration) {
                throw new PixelException("XYREN widget pixel request crossed clear boundary for "
                    + key.spriteName);
            }
            DecodedPixels existing = loadedPixels.get(key.spriteName);
            // If this name is already published, the published instance wins and the new decode is
            // discarded without changing any total.
            if (existing != null) {
                future.complete(existing);
                return;
            }

            // Every new total is computed into locals first, so a failed check leaves the
            // published state untouched.
            int nextCount = loadedPixels.size() + 1;
            // addExact throws ArithmeticException on int or long overflow instead of wrapping the
            // totals.
            int nextPixels = Math.addExact(retainedPixels, pixels.pixelCount);
            long nextBytes = Math.addExact(retainedBytes, pixels.byteCount);
            int nextPng = pngCount;
            int nextGif = gifCount;
            int nextJpeg = jpegCount;
            if (pixels.format == XyrenGame20SpriteSource.ImageFormat.PNG) nextPng++;
            else if (pixels.format == XyrenGame20SpriteSource.ImageFormat.GIF) nextGif++;
            else if (pixels.format == XyrenGame20SpriteSource.ImageFormat.JPEG) nextJpeg++;
            else {
                throw new PixelException("unsupported retained XYREN image format " + pixels.format
                    + " for " + pixels.spriteName);
            }
            // Each publish must keep every running total at or below its audited value; one
            // oversized or extra image fails here.
            if (nextCount > EXPECTED_PAYLOAD_COUNT
                || nextPixels > EXPECTED_PIXEL_TOTAL
                || nextBytes > EXPECTED_BYTE_TOTAL
                || nextPng > EXPECTED_PNG_COUNT
                || nextGif > EXPECTED_GIF_COUNT
                || nextJpeg > EXPECTED_JPEG_COUNT) {
                throw new PixelException("XYREN widget pixel retention exceeds audited totals at "
                    + pixels.spriteName + ": payloads=" + nextCount
                    + ", pixels=" + nextPixels + ", bytes=" + nextBytes
                    + ", formats=" + nextPng + '/' + nextGif + '/' + nextJpeg);
            }
            // When the last payload arrives, the totals must also be exact: for example, 775
            // images adding up to 2,873,000 pixels would fail here even though no upper bound was
            // exceeded.
            if (nextCount == EXPECTED_PAYLOAD_COUNT && (nextPixels != EXPECTED_PIXEL_TOTAL
                || nextBytes != EXPECTED_BYTE_TOTAL
                || nextPng != EXPECTED_PNG_COUNT
                || nextGif != EXPECTED_GIF_COUNT
                || nextJpeg != EXPECTED_JPEG_COUNT)) {
                throw new PixelException("complete XYREN widget pixel set does not match audited totals"
                    + ": pixels=" + nextPixels + ", bytes=" + nextBytes
                    + ", formats=" + nextPng + '/' + nextGif + '/' + nextJpeg);
            }
            // Commit point: the image and all five totals change together under the lock, and the
            // future completes only after they do.
            loadedPixels.put(pixels.spriteName, pixels);
            retainedPixels = nextPixels;
            retainedBytes = nextBytes;
            pngCount = nextPng;
            gifCount = nextGif;
            jpegCount = nextJpeg;
            future.complete(pixels);
        }
    }

    /**
     * Runs on a worker thread; each check throws PixelException, and any other failure is wrapped
     * in one, so no partially built image is returned.
     */
    private static DecodedPixels decodePixels(
        PixelRequestKey key,
        XyrenWidgetNamedSpriteBindings.SpriteBinding binding,
        XyrenGame20SpriteSource.SourceImage source
    ) throws PixelException {
        verifySource(key, binding, source);
        // The copied bytes must have exactly the length the source image reported, or the decode
        // is refused.
        byte[] encoded = source.copyData();
        if (encoded == null || encoded.length != source.decodedLength) {
            throw new PixelException("XYREN encoded image bytes changed for " + key.spriteName);
        }

        Pixmap input = null;
        Pixmap rgba = null;
        try {
            // Pixmap decodes the encoded PNG, GIF or JPEG bytes into native memory that must be
            // disposed.
            input = new Pixmap(encoded, 0, encoded.length);
            // The decoded size must equal the size the source image reported before anything is
            // converted.
            if (input.getWidth() != source.width || input.getHeight() != source.height) {
                throw new PixelException("XYREN decoded dimensions changed for " + key.spriteName
                    + ": source=" + source.width + 'x' + source.height
                    + ", pixmap=" + input.getWidth() + 'x' + input.getHeight());
            }
            Pixmap source32 = input;
            if (input.getFormat() != Pixmap.Format.RGBA8888) {
                rgba = new Pixmap(input.getWidth(), input.getHeight(), Pixmap.Format.RGBA8888);
                // With blending off, drawPixmap copies alpha as it is instead of compositing onto
                // the new transparent canvas.
                rgba.setBlending(Pixmap.Blending.None);
                rgba.drawPixmap(input, 0, 0);
                source32 = rgba;
            }

            // Blending is also turned off on the image used for reading, so the drawPixel below
            // writes a fully transparent zero rather than blending it into the existing pixel.
            source32.setBlending(Pixmap.Blending.None);
            boolean forcedTopLeft = isForcedTopLeft(key.spriteName);
            if (forcedTopLeft) {
                // For the forced top-left names, pixel (0, 0) becomes 0 before the colour keys
                // below are applied.
                source32.drawPixel(0, 0, 0);
            }
            boolean legacyWhite = isLegacyName(key.spriteName);
            int width = source32.getWidth();
            int height = source32.getHeight();
            // The product is taken in long so that a large width times height cannot wrap before
            // the range check.
            long counted = (long) width * (long) height;
            // The count must be positive and at most 4,194,304, the same cap verifySource applies
            // to the source size.
            if (counted <= 0L || counted > 4194304L || counted > Integer.MAX_VALUE) {
                throw new PixelException("XYREN decoded pixel count is invalid for " + key.spriteName
                    + ": " + counted);
            }
            int[] pixels = new int[(int) counted];
            int offset = 0;
            // Rows are filled one after another, so index = x + y × width, matching pixelAt.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = source32.getPixel(x, y);
                    // getPixel returns RGBA8888 with alpha in the lowest byte, so shifting right
                    // by 8 leaves only the colour and ignores alpha.
                    int rgb = pixel >>> 8;
                    // Colour keys: 0xFFFFFF80 becomes 0 (transparent), or 0xFFFFFFFF for a legacy
                    // name; 0xFF00FF80 becomes 0 whatever its alpha.
                    if (rgb == 0x00ffffff) {
                        pixel = legacyWhite ? 0xffffffff : 0;
                    } else if (rgb == 0x00ff00ff) {
                        pixel = 0;
                    }
                    pixels[offset++] = pixel;
                }
            }
            return new DecodedPixels(key.spriteName, key.bindingsDigest, key.payloadDigest,
                source.format, width, height, pixels, legacyWhite, forcedTopLeft);
        } catch (PixelException error) {
            throw error;
        } catch (Throwable error) {
            throw new PixelException("cannot decode XYREN widget pixels for " + key.spriteName,
                error);
        } finally {
            // Both native buffers are released on every path, including the failure paths.
            if (rgba != null) rgba.dispose();
            if (input != null) input.dispose();
        }
    }

    private static void verifySource(
        PixelRequestKey key,
        XyrenWidgetNamedSpriteBindings.SpriteBinding binding,
        XyrenGame20SpriteSource.SourceImage source
    ) throws PixelException {
        // The resolved image must carry this request's name and generation digest, its actual and
        // expected hashes must both equal the binding's, and its size must lie within the same
        // pixel cap used after decoding.
        if (source == null || source.suppressed || !key.spriteName.equals(source.name)
            || !key.bindingsDigest.equals(source.generation)
            || !key.payloadDigest.equals(source.actualSha256)
            || !key.payloadDigest.equals(source.expectedSha256)
            || !key.payloadDigest.equals(binding.sha256)
            || !source.hashVerified || source.format == null || source.width <= 0 || source.height <= 0
            || (long) source.width * (long) source.height > 4194304L) {
            throw new PixelException("XYREN resolved pixel identity changed for " + key.spriteName);
        }
    }

    private static void verifyBindings(XyrenWidgetNamedSpriteBindings bindings)
        throws PixelException {
        // Reports a null bindings object as a PixelException instead of letting it fail with a
        // null dereference.
        if (bindings == null) throw new PixelException("XYREN named-sprite bindings are null");
        // All three digests and both counts must match before any single binding is inspected.
        if (!SRC_SHA256.equals(bindings.getSourceGenerationSha256())
            || !PAYLOAD_SHA256.equals(bindings.getMergedRuntimeSha256())
            || !SPRITE_SHA256.equals(bindings.getBindingStateSha256())
            || bindings.payloadNameCount != EXPECTED_PAYLOAD_COUNT
            || bindings.descriptorCount != 0x2c51) {
            throw new PixelException("XYREN named-sprite bindings are not the audited generation");
        }
        int whiteLegacy = 0;
        int forcedTopLeft = 0;
        for (XyrenWidgetNamedSpriteBindings.SpriteBinding binding : bindings.getBindings()) {
            // 64 is the length of a SHA-256 digest written as hexadecimal.
            if (binding == null || binding.canonicalName == null || binding.sha256 == null
                || binding.sha256.length() != 64) {
                throw new PixelException("invalid XYREN named-sprite payload binding");
            }
            // These counts total the name-based rules across all bindings, so adding or renaming a
            // single matching sprite changes them and create fails.
            if (isLegacyName(binding.canonicalName)) whiteLegacy++;
            if (isForcedTopLeft(binding.canonicalName)) forcedTopLeft++;
        }
        if (whiteLegacy != EXPECTED_LEGACY_WHITE_COUNT
            || forcedTopLeft != EXPECTED_FORCED_TOPLEFT_COUNT) {
            throw new PixelException("XYREN name-sensitive pixel totals changed: legacyWhite="
                + whiteLegacy + ", forcedTopLeft=" + forcedTopLeft);
        }
        for (XyrenWidgetNamedSpriteBindings.SpriteDescriptor descriptor : bindings.getDescriptors()) {
            verifyDescriptor(bindings, descriptor);
            // A raw alias must get the same transparency handling as its canonical name.
            if (isLegacyName(descriptor.rawName) != isLegacyName(descriptor.canonicalName)
                || isForcedTopLeft(descriptor.rawName)
                    != isForcedTopLeft(descriptor.canonicalName)) {
                throw new PixelException(
                    "XYREN raw alias changes pixel semantics at slot "
                        + descriptor.slot + ' ' + descriptor.fieldPath);
            }
        }
    }

    /**
     * Ownership is decided by object identity: an equal-looking descriptor from another bindings
     * instance is rejected.
     */
    private void verifyOwnership(XyrenWidgetNamedSpriteBindings.SpriteDescriptor descriptor) {
        try {
            verifyDescriptor(bindings, descriptor);
            boolean owned = false;
            for (XyrenWidgetNamedSpriteBindings.SpriteDescriptor candidate
                : bindings.spritesForSlot(descriptor.slot)) {
                if (candidate == descriptor) {
                    owned = true;
                    break;
                }
            }
            if (!owned) throw new PixelException(
                "XYREN named-sprite descriptor is not owned by this binding sidecar");
        } catch (PixelException error) {
            // Converted to an unchecked exception because resolveView does not declare
            // PixelException.
            throw new IllegalArgumentException(error.getMessage(), error);
        }
    }

    private static void verifyDescriptor(
        XyrenWidgetNamedSpriteBindings bindings,
        XyrenWidgetNamedSpriteBindings.SpriteDescriptor descriptor
    ) throws PixelException {
        // Slot must lie in 0 to 0xfffe, both anchors must be finite and positive, archiveIndex
        // must be 2 or 5, and canonicalName must equal the canonical form of rawName.
        if (descriptor == null || descriptor.rawName == null || descriptor.canonicalName == null
            || descriptor.slot < 0 || descriptor.slot >= 0xffff || !Float.isFinite(descriptor.anchorX)
            || !Float.isFinite(descriptor.anchorY)
            || descriptor.anchorX <= 0.0F || descriptor.anchorY <= 0.0F
            || (descriptor.archiveIndex != 2 && descriptor.archiveIndex != 5)
            || !descriptor.canonicalName.equals(
                XyrenGame20SpriteSource.canonicalName(descriptor.rawName))) {
            throw new PixelException("invalid XYREN named-sprite descriptor");
        }
        boolean routeSuppressed =
            bindings.getSuppressedSpriteName().equals(descriptor.canonicalName);
        // A descriptor's suppressed flag must agree with whether it names the suppressed sprite,
        // and a descriptor that is not suppressed must have a payload binding.
        if (descriptor.suppressed != routeSuppressed
            || (!routeSuppressed && bindings.bindingFor(descriptor.canonicalName) == null)) {
            throw new PixelException(
                "XYREN named-sprite descriptor source mismatch at slot "
                    + descriptor.slot + ' ' + descriptor.fieldPath);
        }
    }

    /**
     * A case-sensitive prefix test; names that match are decoded with white kept opaque instead of
     * being made transparent.
     */
    private static boolean isLegacyName(String name) {
        return name != null && (name.startsWith("legacy/")
            || name.startsWith("Icons/fbt") || name.startsWith("Icons/ibt"));
    }

    private static boolean isForcedTopLeft(String name) {
        if (name == null) return false;
        // Unlike isLegacyName, this test ignores case and matches anywhere in the name, so a raw
        // alias that differs only in case still matches.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("misc/blank")
            || lower.contains("bank/bank_0")
            || lower.contains("bank/bank_25");
    }

    /**
     * thenApply with the identity function returns a dependent future; completing it does not
     * affect the source future, which stays private to this class.
     */
    private static <T> CompletableFuture<T> copyFuture(CompletableFuture<T> future) {
        return future.thenApply(new java.util.function.Function<T, T>() {
            @Override
            public T apply(T value) {
                return value;
            }
        });
    }

    /**
     * Computes a SHA-256 hex digest of the pixels as big-endian bytes. An empty array feeds no
     * bytes, because the chunk has length zero and the loop never runs.
     */
    private static String digestPixels(int[] pixels) throws PixelException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new PixelException("SHA-256 unavailable", error);
        }
        // A buffer of up to 1,024 bytes: for 300 pixels, 256 pixels (1,024 bytes) are hashed in
        // the loop and the remaining 44 pixels (176 bytes) afterwards.
        byte[] chunk = new byte[Math.min(pixels.length, 256) * 4];
        int offset = 0;
        for (int pixel : pixels) {
            // Each pixel contributes four bytes, highest byte first.
            chunk[offset++] = (byte) (pixel >>> 24);
            chunk[offset++] = (byte) (pixel >>> 16);
            chunk[offset++] = (byte) (pixel >>> 8);
            chunk[offset++] = (byte) pixel;
            if (offset == chunk.length) {
                digest.update(chunk);
                offset = 0;
            }
        }
        // Hashes the final partial chunk, if any, that did not fill the buffer.
        if (offset != 0) digest.update(chunk, 0, offset);
        byte[] hash = digest.digest();
        StringBuilder text = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Character.forDigit gives lowercase hex, two characters per byte.
            text.append(Character.forDigit((b >>> 4) & 0x0f, 16))
                .append(Character.forDigit(b & 0x0f, 16));
        }
        return text.toString();
    }

    /**
     * Identifies one pending load; two requests share a load only if name, both digests and clear
     * generation are all equal.
     */
    private static final class PixelRequestKey {
        final String spriteName;
        final String bindingsDigest;
        final String payloadDigest;
        final long generation;

        PixelRequestKey(
            String spriteName,
            String bindingsDigest,
            String payloadDigest,
            long generation
        ) {
            this.spriteName = spriteName;
            this.bindingsDigest = bindingsDigest;
            this.payloadDigest = payloadDigest;
            this.generation = generation;
        }

        @Override
        public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof PixelRequestKey)) return false;
            PixelRequestKey other = (PixelRequestKey) value;
            return generation == other.generation
                && spriteName.equals(other.spriteName)
                && bindingsDigest.equals(other.bindingsDigest)
                && payloadDigest.equals(other.payloadDigest);
        }

        @Override
        public int hashCode() {
            int result = spriteName.hashCode();
            result = 31 * result + bindingsDigest.hashCode();
            result = 31 * result + payloadDigest.hashCode();
            // Folds both halves of the long generation into the hash, in the same way as
            // Long.hashCode.
            return 31 * result + (int) (generation ^ (generation >>> 32));
        }
    }

    /** Immutable decoded RGBA8888 image. */
    public static final class DecodedPixels {
        public final String spriteName;
        public final String bindingsDigest;
        public final String payloadDigest;
        public final XyrenGame20SpriteSource.ImageFormat format;
        public final int width;
        public final int height;
        /**
         * Length of the retained array, which is width × height for decoded images and 0 for the
         * placeholder.
         */
        public final int pixelCount;
        /**
         * multiplyExact throws rather than wrapping if the pixel count times four overflows.
         */
        public final long byteCount;
        /**
         * Computed once at construction from the final, colour-keyed pixels.
         */
        public final String contentDigest;
        public final boolean legacyWhite;
        public final boolean forcedTopLeft;
        /**
         * True only for the suppressed-name placeholder built by the two-argument constructor.
         */
        public final boolean placeholder;
        /**
         * Never handed out directly; callers receive it through copies or reads.
         */
        private final int[] pixels;

        private DecodedPixels(
            String spriteName,
            String bindingsDigest,
            String payloadDigest,
            XyrenGame20SpriteSource.ImageFormat format,
            int width,
            int height,
            int[] pixels,
            boolean legacyWhite,
            boolean forcedTopLeft
        ) throws PixelException {
            this.spriteName = spriteName;
            this.bindingsDigest = bindingsDigest;
            this.payloadDigest = payloadDigest;
            this.format = format;
            this.width = width;
            this.height = height;
            this.pixels = pixels;
            this.pixelCount = pixels.length;
            this.byteCount = Math.multiplyExact((long) pixelCount, 4L);
            // Hashing the full array here keeps that cost on the worker thread that performed the
            // decode.
            this.contentDigest = digestPixels(pixels);
            this.legacyWhite = legacyWhite;
            this.forcedTopLeft = forcedTopLeft;
            this.placeholder = false;
        }

        private DecodedPixels(String spriteName, String bindingsDigest)
            throws PixelException {
            this.spriteName = spriteName;
            this.bindingsDigest = bindingsDigest;
            this.payloadDigest = null;
            this.format = null;
            this.width = 0;
            this.height = 0;
            this.pixels = new int[0];
            this.pixelCount = 0;
            this.byteCount = 0L;
            this.contentDigest = digestPixels(pixels);
            this.legacyWhite = false;
            this.forcedTopLeft = false;
            this.placeholder = true;
        }

        /**
         * Wraps the checked exception because the constructor of the enclosing class cannot
         * declare it.
         */
        private static DecodedPixels empty(String spriteName, String bindingsDigest) {
            try {
                return new DecodedPixels(spriteName, bindingsDigest);
            } catch (PixelException error) {
                throw new IllegalStateException(error);
            }
        }

        /** Copy of the retained row-major pixels. */
        public int[] copyPixels() {
            // Every call allocates a new array; changes to it do not reach the retained pixels.
            return pixels.clone();
        }

        /** Put the row-major pixels into an existing caller-owned buffer. */
        public void copyTo(IntBuffer destination) {
            if (destination == null) {
                throw new IllegalArgumentException("XYREN pixel destination is null");
            }
            // Checked up front so a short buffer throws before any pixel is written, not partway
            // through the put.
            if (destination.remaining() < pixels.length) {
                throw new IllegalArgumentException("XYREN pixel destination remaining="
                    + destination.remaining() + " < " + pixels.length);
            }
            // put advances the destination's position by the pixel count.
            destination.put(pixels);
        }

        /** Retained immutable pixel at a bounds-checked row-major coordinate. */
        public int pixelAt(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                throw new IndexOutOfBoundsException("XYREN pixel " + x + ',' + y
                    + " outside " + width + 'x' + height);
            }
            // Row-major index: in a 10-pixel-wide image, (3, 2) is element 3 + 2 × 10 = 23.
            return pixels[x + y * width];
        }
    }

    /** View over one owned descriptor and the retained pixels it resolves to. */
    public static final class PixelView {
        /**
         * Shared with the adapter's cache, not copied.
         */
        public final DecodedPixels pixels;
        public final int slot;
        public final int spanIndex;
        public final int variant;
        public final XyrenWidgetNamedSpriteBindings.FieldKind fieldKind;
        public final int fieldIndex;
        public final String label;
        public final String rawName;
        public final String canonicalName;
        public final float scaleX;
        public final float scaleY;
        public final int scaledWidth;
        public final int scaledHeight;
        public final boolean flagged;

        private PixelView(
            XyrenWidgetNamedSpriteBindings.SpriteDescriptor binding,
            DecodedPixels pixels
        ) {
            this.pixels = pixels;
            slot = binding.slot;
            spanIndex = binding.archivePid;
            variant = binding.archiveIndex;
            fieldKind = binding.fieldKind;
            fieldIndex = binding.textureIndex;
            label = binding.fieldPath;
            rawName = binding.rawName;
            canonicalName = binding.canonicalName;
            // The descriptor's anchors are used as scale factors; verifyDescriptor ensures they
            // are finite and positive.
            scaleX = binding.anchorX;
            scaleY = binding.anchorY;
            // The cast truncates toward zero: a 10-pixel width with anchorX 1.5 gives 15, and with
            // 0.35 gives 3.
            scaledWidth = (int) (pixels.width * binding.anchorX);
            scaledHeight = (int) (pixels.height * binding.anchorY);
            flagged = binding.eager;
        }
    }

    /** A failed binding check or pixel decode. */
    public static final class PixelException extends IOException {
        private static final long serialVersionUID = 1L;

        PixelException(String message) {
            super(message);
        }

        PixelException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
