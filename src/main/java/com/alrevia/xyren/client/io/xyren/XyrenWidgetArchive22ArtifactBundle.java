/*
 * Turns a raw archive-22 payload into a payload copy, a gzip whose bytes depend only on the
 * payload, and a JSON manifest of sizes, CRC-32s, SHA-256s and optional game-20 member hashes,
 * then writes the gzip and manifest to disk. build validates the inputs, compresses, round-trips,
 * builds the manifest and an ArchiveInfo, and finally runs verify, which recomputes every artifact
 * and field. publish calls verify, names its target directory by the manifest's SHA-256, stages
 * both files in a hidden temporary directory beside it and renames that directory into place
 * atomically, or reuses an existing identical one. All instance state is fixed at construction,
 * and the getters hand out copies.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * Packs an archive-22 payload into deterministic gzip plus a reproducibility
 * manifest, and publishes both into a digest-named directory.
 */
public final class XyrenWidgetArchive22ArtifactBundle {

    public static final int ARCHIVE_ID = 22;
    public static final String ARCHIVE_NAME = "22";
    public static final String MANIFEST_NAME = "widget22-bundle.json";
    /**
     * Payload cap of 8 * 1024 * 1024 = 8388608 bytes, enforced on input by validatePayload and on
     * decoding by gunzip.
     */
    public static final int MAX_PAYLOAD_BYTES = 8 * 1024 * 1024;
    /**
     * The gzip cap equals the payload cap, so a payload near the limit that deflate barely shrinks
     * can fail once the 18 bytes of gzip framing are added, even though the payload alone is
     * within range.
     */
    public static final int MAX_GZIP_BYTES = MAX_PAYLOAD_BYTES;
    public static final int MAX_MANIFEST_BYTES = 32 * 1024 * 1024;
    /**
     * Compared with the size of the input map before canonicalisation, so keys that would later
     * merge still count individually.
     */
    public static final int MAX_GAME20_ENTRIES = 65535;

    private static final String PUBLISHED_DIR_PREFIX = "widget22-bundle-";
    /**
     * The leading dot keeps staging names distinct from the published prefix, so a half-written
     * staging directory never carries a published name.
     */
    private static final String STAGING_DIR_PREFIX = "." + PUBLISHED_DIR_PREFIX;
    private static final String SCHEMA_ID = "xyren-widget22-bundle-v1";
    /**
     * canonicalHashes rejects any canonical game-20 name that ends with this string.
     */
    private static final String SUPPRESSED_MEMBER = "headicons/0";
    /**
     * 32 SHA-256 bytes give 64 hex characters, the length sha256Hex produces and normalizeSha256
     * requires.
     */
    private static final int SHA256_HEX_LENGTH = 64;
    /**
     * A fixed ten-byte header written ahead of the deflate body; because it never varies, the gzip
     * bytes depend only on the payload and the compression level.
     */
    private static final byte[] GZIP_HEADER = new byte[] {
            0x1f, (byte) 0x8b, 0x08, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, (byte) 0xff
    };

    private final byte[] payload;
    private final byte[] gzip;
    private final byte[] manifest;
    /**
     * Sorted by canonical name so the manifest's game-20 object always lists its keys in the same
     * order.
     */
    private final SortedMap<String, String> game20Hashes;
    public final ArchiveInfo info;

    private XyrenWidgetArchive22ArtifactBundle(byte[] payload,
                                               byte[] gzip,
                                               byte[] manifest,
                                               SortedMap<String, String> game20Hashes,
                                               ArchiveInfo info) {
        // Clones, so later changes to the arrays passed in cannot alter the artifacts that verify
        // has checked.
        this.payload = payload.clone();
        this.gzip = gzip.clone();
        this.manifest = manifest.clone();
        // Copied into a fresh TreeMap and wrapped read-only; getGame20Hashes still returns a
        // separate copy.
        this.game20Hashes = Collections.unmodifiableSortedMap(new TreeMap<>(game20Hashes));
        this.info = info;
    }

    /** Build from a payload with no auxiliary game-20 hash list. */
    public static XyrenWidgetArchive22ArtifactBundle fromPayload(byte[] payload) throws IOException {
        // An empty map produces an empty game20CompressedSha256 object in the manifest and a
        // game20Count of 0.
        return build(payload, Collections.<String, String>emptyMap());
    }

    /**
     * Validate the payload, encode canonical gzip, and create the
     * reproducibility manifest. The game-20 hashes are recorded in the
     * manifest only.
     */
    public static XyrenWidgetArchive22ArtifactBundle build(
            byte[] payloadInput, Map<String, String> game20Sha256) throws IOException {
        // A null, empty or oversized array fails here with a PublicationException before any other
        // work is done.
        byte[] payload = validatePayload(payloadInput);
        SortedMap<String, String> hashes = canonicalHashes(game20Sha256);

        // The payload is handed to the archive writer before compression; any return value is
        // unused, so only an exception from that call affects the build.
        XyrenWidgetArchive22Writer.roundTrip(payload);

        // Compressing twice and comparing the results protects the determinism the manifest hashes
        // depend on, because a rebuild or a later verify recomputes this gzip and must get
        // identical bytes.
        byte[] gzip = deterministicGzip(payload);
        checkByteExact(gzip, deterministicGzip(payload), "deterministic gzip generation");
        byte[] decompressed = gunzip(gzip);
        checkByteExact(payload, decompressed, "gzip round trip");

        // These four values feed both the manifest text and ArchiveInfo, so the two always
        // describe the same bytes.
        long payloadCrc = crc32(payload);
        long gzipCrc = crc32(gzip);
        String payloadSha = sha256Hex(payload);
        String gzipSha = sha256Hex(gzip);

        // The manifest's own SHA-256 becomes bundleSha256, which publish uses as the directory
        // name.
        byte[] manifest = buildManifest(payload.length, payloadCrc, payloadSha,
                gzip.length, gzipCrc, gzipSha, hashes);
        ArchiveInfo info = new ArchiveInfo(payload.length, gzip.length, manifest.length,
                hashes.size(), payloadCrc, gzipCrc, payloadSha, gzipSha, sha256Hex(manifest));

        XyrenWidgetArchive22ArtifactBundle bundle = new XyrenWidgetArchive22ArtifactBundle(
                payload, gzip, manifest, hashes, info);
        // Runs the same full check that publish repeats, so a bundle never leaves build without
        // passing it.
        bundle.verify();
        return bundle;
    }

    /**
     * Returns a copy; the stored array is never handed out, and neither is the gzip or manifest
     * array below.
     */
    public byte[] getPayload() {
        return payload.clone();
    }

    public byte[] getGzip() {
        return gzip.clone();
    }

    public byte[] getManifest() {
        return manifest.clone();
    }

    /** Exact JSON text that {@link #publish(Path)} writes to {@code widget22-bundle.json}. */
    public String getManifestText() {
        return new String(manifest, StandardCharsets.UTF_8);
    }

    /**
     * Returns a mutable TreeMap copy, so edits to it never reach the bundle.
     */
    public SortedMap<String, String> getGame20Hashes() {
        return new TreeMap<>(game20Hashes);
    }

    /** Re-validate every artifact byte and every field promised in the manifest. */
    public void verify() throws IOException {
        // The gzip minimum of 18 is the ten-byte header plus the eight-byte CRC and size trailer.
        checkLength(payload, 1, MAX_PAYLOAD_BYTES, "archive-22 payload");
        checkLength(gzip, 18, MAX_GZIP_BYTES, "archive-22 gzip");
        checkLength(manifest, 1, MAX_MANIFEST_BYTES, "archive-22 manifest");

        XyrenWidgetArchive22Writer.roundTrip(payload);
        checkByteExact(payload, gunzip(gzip), "stored gzip round trip");
        // Re-deflating the stored payload must reproduce the stored gzip, so a gzip produced by
        // another encoder fails here even if it decompresses correctly.
        checkByteExact(gzip, deterministicGzip(payload), "stored deterministic gzip");

        checkLongEquals(info.payloadSize, payload.length, "payload size");
        checkLongEquals(info.gzipSize, gzip.length, "gzip size");
        checkLongEquals(info.manifestSize, manifest.length, "manifest size");
        checkLongEquals(info.game20Count, game20Hashes.size(), "game-20 hash count");
        checkLongEquals(info.payloadCrc32, crc32(payload), "payload CRC-32");
        checkLongEquals(info.gzipCrc32, crc32(gzip), "config gzip CRC-32");
        checkStringEquals(info.payloadSha256, sha256Hex(payload), "payload SHA-256");
        checkStringEquals(info.gzipSha256, sha256Hex(gzip), "gzip SHA-256");

        // Rebuilding the manifest from the values recorded in info and comparing bytes ties every
        // manifest field, including the game-20 map, to the checks above.
        byte[] expectedManifest = buildManifest(payload.length, info.payloadCrc32, info.payloadSha256,
                gzip.length, info.gzipCrc32, info.gzipSha256, game20Hashes);
        checkByteExact(manifest, expectedManifest, "deterministic manifest");
        checkStringEquals(info.bundleSha256, sha256Hex(manifest), "bundle SHA-256");
    }

    /** Publish archive {@code 22} and its manifest under a SHA-256-derived directory. */
    public PublishedBundle publish(Path outputDir) throws IOException {
        // Verification comes first, so nothing reaches the file system unless the in-memory
        // artifacts are consistent.
        verify();
        Path root = prepareStagingDirectory(outputDir);
        // The name depends only on the manifest bytes, so two bundles built from the same payload
        // and game-20 hashes share one directory.
        Path target = root.resolve(PUBLISHED_DIR_PREFIX + info.bundleSha256);
        // An existing target is never overwritten: it is compared byte for byte and reported as
        // reused, and any mismatch throws.
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            verifyPublished(target);
            return new PublishedBundle(target, true, info);
        }

        // Created inside root so the rename stays within one directory and file system, as
        // ATOMIC_MOVE needs; the random suffix from createTempDirectory keeps concurrent
        // publishers in separate staging directories.
        Path staging = Files.createTempDirectory(root, STAGING_DIR_PREFIX + info.bundleSha256 + '-');
        boolean published = false;
        try {
            writeMember(staging.resolve(ARCHIVE_NAME), gzip);
            writeMember(staging.resolve(MANIFEST_NAME), manifest);
            // Syncing the staging directory makes its two new entries durable before the directory
            // becomes visible under the target name.
            forceDirectory(staging);
            // The staged files are read back and checked before the move, so the target name only
            // ever appears on verified content.
            verifyPublished(staging);

            try {
                // With ATOMIC_MOVE, readers see either no target at all or the complete directory.
                Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE);
                published = true;
            } catch (AtomicMoveNotSupportedException e) {
                throw new PublicationException(
                        "Atomic directory publication is unsupported for " + root, e);
            } catch (IOException e) {
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    throw e;
                }
                verifyPublished(target);
                return new PublishedBundle(target, true, info);
            }

            // Syncing root makes the rename itself durable before success is reported.
            forceDirectory(root);
            verifyPublished(target);
            return new PublishedBundle(target, false, info);
        } finally {
            // published becomes true only after a successful move, so staging is deleted after
            // every failure and after the reuse branch, but never once it has become the target.
            if (!published) {
                deleteStaging(staging);
            }
        }
    }

    /**
     * Accepts a directory only when it is a real directory, not a link, holding exactly the
     * archive and manifest as regular files whose bytes match this bundle, and whose archive
     * decodes back to the payload.
     */
    private void verifyPublished(Path bundleDir) throws IOException {
        if (!Files.isDirectory(bundleDir, LinkOption.NOFOLLOW_LINKS)) {
            throw new PublicationException(
                    "Widget bundle path is not a real directory: " + bundleDir);
        }

        int entries = 0;
        boolean hasArchive = false;
        boolean hasManifest = false;
        DirectoryStream<Path> stream = Files.newDirectoryStream(bundleDir);
        try {
            for (Path entry : stream) {
                entries++;
                String name = entry.getFileName().toString();
                if (ARCHIVE_NAME.equals(name)) {
                    hasArchive = true;
                } else if (MANIFEST_NAME.equals(name)) {
                    hasManifest = true;
                } else {
                    // Any other name throws at once, before its file type is checked.
                    throw new PublicationException("Unexpected widget bundle member: " + name);
                }
                // NOFOLLOW_LINKS makes a symbolic link under either member name fail here.
                if (!Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    throw new PublicationException("Widget bundle member is not a regular file: " + entry);
                }
            }
        } finally {
            stream.close();
        }
        // One listing cannot repeat a name, so two entries with both flags set means exactly the
        // two members; an empty directory fails on the count.
        if (entries != 2 || !hasArchive || !hasManifest) {
            throw new PublicationException(
                    "Widget bundle must contain exactly archive 22 and its manifest");
        }

        // readMember bounds each file by its own cap before the bytes are compared with the
        // in-memory artifacts.
        byte[] archiveOnDisk = readMember(bundleDir.resolve(ARCHIVE_NAME), MAX_GZIP_BYTES,
                "published archive 22");
        byte[] manifestOnDisk = readMember(bundleDir.resolve(MANIFEST_NAME), MAX_MANIFEST_BYTES,
                "published widget manifest");
        checkByteExact(gzip, archiveOnDisk, "published archive-22 gzip");
        checkByteExact(manifest, manifestOnDisk, "published widget manifest");
        // Decoding the file on disk, rather than comparing compressed bytes alone, also confirms
        // that the stored gzip still yields the payload.
        checkByteExact(payload, gunzip(archiveOnDisk), "published archive-22 round trip");
        XyrenWidgetArchive22Writer.roundTrip(gunzip(archiveOnDisk));
    }

    /**
     * Returns a copy only after the 1..MAX_PAYLOAD_BYTES check, so the caller's array is never
     * stored or compressed directly.
     */
    private static byte[] validatePayload(byte[] payloadInput) throws PublicationException {
        checkLength(payloadInput, 1, MAX_PAYLOAD_BYTES, "archive-22 payload");
        return payloadInput.clone();
    }

    /**
     * Converts caller keys to canonical game-20 names and values to lowercase hex, returning them
     * sorted; a null map, too many entries, an invalid name, a suppressed member or a malformed or
     * conflicting hash each throw a PublicationException.
     */
    private static SortedMap<String, String> canonicalHashes(Map<String, String> input)
            throws PublicationException {
        if (input == null) {
            throw new PublicationException("Game-20 hash map is null");
        }
        if (input.size() > MAX_GAME20_ENTRIES) {
            throw new PublicationException("Game-20 hash map exceeds " + MAX_GAME20_ENTRIES
                    + " entries: " + input.size());
        }
        SortedMap<String, String> result = new TreeMap<>();
        for (Map.Entry<String, String> entry : input.entrySet()) {
            String member;
            try {
                // An IllegalArgumentException from canonicalisation is rewrapped, so callers only
                // need to handle IOException.
                member = XyrenGame20SpriteSource.canonicalName(entry.getKey());
            } catch (IllegalArgumentException e) {
                throw new PublicationException("Invalid game-20 manifest name: " + entry.getKey(), e);
            }
            // endsWith compares only the tail of the name, with no separator check, so any
            // canonical name finishing in that text is rejected.
            if (member.endsWith(SUPPRESSED_MEMBER)) {
                throw new PublicationException(
                        "Suppressed game-20 member cannot have a hash: " + member);
            }
            String hash = normalizeSha256(entry.getValue(), "game-20 member " + member);
            // Two input keys that canonicalize to the same name are merged when their normalized
            // hashes agree, such as an upper-case and a lower-case spelling of one digest;
            // different digests throw.
            String old = result.put(member, hash);
            if (old != null && !old.equals(hash)) {
                throw new PublicationException(
                        "Conflicting hashes for canonical game-20 member " + member);
            }
        }
        return result;
    }

    /** Gzip with a fixed header (mtime 0, no flags, OS 255) around a raw deflate body. */
    private static byte[] deterministicGzip(byte[] payload) throws IOException {
        byte[] plain = payload;
        // The initial capacity is capped at 512 KiB; the stream grows as needed up to the limit
        // enforced in the loop.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(plain.length, 512 * 1024));
        output.write(GZIP_HEADER, 0, GZIP_HEADER.length);

        // nowrap=true emits raw deflate; the gzip header and trailer are written by hand.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        byte[] block = new byte[8192];
        try {
            deflater.setInput(plain);
            // finish is called before the loop because all input is already supplied, so deflate
            // runs straight through to the end of the stream.
            deflater.finish();
            while (!deflater.finished()) {
                int n = deflater.deflate(block);
                // With all input given and a non-empty buffer, each call should emit bytes; the
                // guard turns a stalled deflater into an error instead of an endless loop.
                if (n <= 0) {
                    throw new PublicationException("Deterministic gzip deflater made no progress");
                }
                // The 8 reserves room for the trailer, and subtracting instead of adding avoids
                // overflow; for example, with MAX 8388608, size 8388000 and n 608, the bound is
                // 8388608 - 608 - 8 = 8387992, so the write is refused because the total would
                // reach 8388616.
                if (output.size() > MAX_GZIP_BYTES - n - 8) {
                    throw new PublicationException(
                            "Archive-22 gzip exceeds " + MAX_GZIP_BYTES + " bytes");
                }
                output.write(block, 0, n);
            }
        } finally {
            deflater.end();
        }

        // The gzip trailer: the CRC-32 of the uncompressed data, then its length modulo 2^32, both
        // little-endian.
        writeUInt32LE(output, crc32(plain));
        writeUInt32LE(output, plain.length & 0xffffffffL);
        byte[] result = output.toByteArray();
        checkLength(result, 18, MAX_GZIP_BYTES, "archive-22 gzip");
        return result;
    }

    private static byte[] gunzip(byte[] gzipMember) throws IOException {
        checkLength(gzipMember, 18, MAX_GZIP_BYTES, "archive-22 gzip");
        InputStream input = new GZIPInputStream(new ByteArrayInputStream(gzipMember), 8192);
        // The initial capacity guesses four times the compressed size, capped at the payload
        // limit, so a 1000-byte gzip starts with 4000 bytes.
        ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(MAX_PAYLOAD_BYTES,
                gzipMember.length * 4));
        byte[] block = new byte[8192];
        int total = 0;
        try {
            for (;;) {
                int n = input.read(block);
                if (n == -1) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                // Writing total > MAX - n avoids int overflow and rejects the block that would
                // push the decoded size over 8388608 bytes.
                if (total > MAX_PAYLOAD_BYTES - n) {
                    throw new PublicationException("Archive-22 payload exceeds " + MAX_PAYLOAD_BYTES + " bytes");
                }
                output.write(block, 0, n);
                total += n;
            }
        } finally {
            input.close();
        }
        // An empty result is rejected, matching the rule that a payload holds at least one byte.
        if (total == 0) {
            throw new PublicationException("Archive-22 gzip decoded empty");
        }
        return output.toByteArray();
    }

    /**
     * Writes the JSON by hand in a fixed key order, with two-space indentation and \n line ends,
     * so equal inputs always give equal bytes; verify relies on that to rebuild and compare the
     * manifest.
     */
    private static byte[] buildManifest(int payloadSize,
                                        long payloadCrc,
                                        String payloadSha,
                                        int gzipSize,
                                        long gzipCrc,
                                        String gzipSha,
                                        SortedMap<String, String> game20Hashes)
            throws PublicationException {
        // Estimates 512 bytes of fixed text plus 96 per game-20 entry, capped at the manifest
        // limit.
        StringBuilder j = new StringBuilder(Math.min(MAX_MANIFEST_BYTES, 512 + game20Hashes.size() * 96));
        j.append("{\n");
        appendStringField(j, "schema", SCHEMA_ID, true);
        appendLongField(j, "archiveId", ARCHIVE_ID, true);
        // archivePath and compression are fixed strings that do not depend on the arguments.
        appendStringField(j, "archivePath", "10/22", true);
        appendStringField(j, "compression", "gzip-deflate-default-mtime0-xfl0-os255", true);
        appendLongField(j, "payloadSize", payloadSize, true);
        appendStringField(j, "payloadCrc32", toCrcHex(payloadCrc), true);
        appendStringField(j, "payloadSha256", payloadSha, true);
        appendLongField(j, "gzipSize", gzipSize, true);
        appendStringField(j, "gzipCrc32", toCrcHex(gzipCrc), true);
        appendStringField(j, "gzipSha256", gzipSha, true);
        // Holds the same text as ArchiveInfo.updateConfigJson, wrapped in braces, for example
        // {"22":"0000abcd"} when the gzip CRC is 0xabcd.
        j.append("  \"updateConfig\":{\"").append(ARCHIVE_NAME).append("\":\"")
         .append(toCrcHex(gzipCrc)).append("\"},\n");
        j.append("  \"game20CompressedSha256\":{");
        // An empty map is written as {} on one line; otherwise each pair gets its own line, with a
        // comma after every pair but the last.
        if (!game20Hashes.isEmpty()) {
            j.append('\n');
            int i = 0;
            for (Map.Entry<String, String> entry : game20Hashes.entrySet()) {
                j.append("    ");
                appendJsonString(j, entry.getKey());
                j.append(':');
                appendJsonString(j, entry.getValue());
                i++;
                if (i < game20Hashes.size()) {
                    j.append(',');
                }
                j.append('\n');
                // This checks characters, not bytes, and only stops growth early; the byte check
                // after encoding also catches multi-byte UTF-8 characters.
                if (j.length() > MAX_MANIFEST_BYTES) {
                    throw new PublicationException("Widget bundle manifest exceeds " + MAX_MANIFEST_BYTES + " bytes");
                }
            }
            j.append("  ");
        }
        // The game-20 object is the last field, so no comma follows it before the outer brace
        // closes.
        j.append("}\n}\n");
        byte[] result = j.toString().getBytes(StandardCharsets.UTF_8);
        checkLength(result, 1, MAX_MANIFEST_BYTES, "archive-22 manifest");
        return result;
    }

    private static void appendStringField(StringBuilder j, String name, String value, boolean comma) {
        j.append("  ");
        appendJsonString(j, name);
        j.append(':');
        appendJsonString(j, value);
        j.append(comma ? ",\n" : "\n");
    }

    private static void appendLongField(StringBuilder j, String name, long value, boolean comma) {
        j.append("  ");
        appendJsonString(j, name);
        j.append(':').append(value).append(comma ? ",\n" : "\n");
    }

    private static void appendJsonString(StringBuilder j, String value) {
        j.append('"');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') {
                j.append('\\').append(c);
            } else if (c < 0x20) {
                j.append("\\u00");
                j.append(hexDigit((c >>> 4) & 0x0f));
                j.append(hexDigit(c & 0x0f));
            } else {
                j.append(c);
            }
        }
        j.append('"');
    }

    /**
     * Returns an absolute, normalized real directory on the default file system, creating it if
     * missing; the default file system is required because writeMember opens files through
     * Path.toFile.
     */
    private static Path prepareStagingDirectory(Path outputDir) throws IOException {
        if (outputDir == null) {
            throw new PublicationException("Widget staging directory is null");
        }
        if (!outputDir.getFileSystem().equals(FileSystems.getDefault())) {
            throw new PublicationException("Widget staging directory must use the local file system");
        }
        Path root = outputDir.toAbsolutePath().normalize();
        // An existing symbolic link at this path is rejected even if it points to a directory,
        // because NOFOLLOW_LINKS checks the link itself.
        if (Files.exists(root, LinkOption.NOFOLLOW_LINKS)) {
            if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                throw new PublicationException(
                        "Widget staging path is not a real directory: " + root);
            }
        } else {
            Files.createDirectories(root);
        }
        // Checked again after creation, so a path that createDirectories left as something other
        // than a real directory is still caught.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            throw new PublicationException("Widget staging directory is unavailable: " + root);
        }
        return root;
    }

    /**
     * Refuses to replace an existing file, then writes the bytes and syncs the descriptor so the
     * data is on storage before the directory sync and the move.
     */
    private static void writeMember(Path path, byte[] value) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw new PublicationException("Refusing to replace staged bundle member: " + path);
        }
        FileOutputStream output = new FileOutputStream(path.toFile());
        try {
            output.write(value);
            output.flush();
            output.getFD().sync();
        } finally {
            output.close();
        }
    }

    /**
     * Requires a size from 1 to maxLength, reads the whole file, and fails if the bytes read
     * differ from that first size, so a file that changes during the read is rejected.
     */
    private static byte[] readMember(Path path, int maxLength, String description) throws IOException {
        long size = Files.size(path);
        if (size <= 0L || size > maxLength) {
            throw new PublicationException(description + " length is invalid: " + size);
        }
        InputStream input = Files.newInputStream(path);
        // The cast fits in an int because size has already been checked to be at most maxLength.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) size);
        byte[] block = new byte[8192];
        int total = 0;
        try {
            for (;;) {
                int n = input.read(block);
                if (n == -1) {
                    break;
                }
                if (n == 0) {
                    continue;
                }
                if (total > maxLength - n) {
                    throw new PublicationException(description + " grew beyond " + maxLength
                            + " bytes while being read");
                }
                output.write(block, 0, n);
                total += n;
            }
        } finally {
            input.close();
        }
        if (total != size) {
            throw new PublicationException(description + " changed length while being read: expected="
                    + size + " actual=" + total);
        }
        return output.toByteArray();
    }

    /**
     * Opens the directory itself read-only and forces it, so entries created in or renamed into it
     * are written to storage.
     */
    private static void forceDirectory(Path directory) throws IOException {
        FileChannel channel = FileChannel.open(
                directory, StandardOpenOption.READ);
        try {
            channel.force(true);
        } finally {
            channel.close();
        }
    }

    /**
     * Deletes only the two known members and then the directory; errors are ignored so cleanup
     * never replaces the exception publish is already throwing, and a directory that still holds
     * other files is left in place.
     */
    private static void deleteStaging(Path stagingDir) {
        if (stagingDir == null) {
            return;
        }
        try {
            Files.deleteIfExists(stagingDir.resolve(ARCHIVE_NAME));
        } catch (IOException ignored) {
        }
        try {
            Files.deleteIfExists(stagingDir.resolve(MANIFEST_NAME));
        } catch (IOException ignored) {
        }
        try {
            Files.deleteIfExists(stagingDir);
        } catch (IOException ignored) {
        }
    }

    /**
     * ByteArrayOutputStream.write keeps only the low eight bits of each value, so 0x12345678 is
     * written as the bytes 78 56 34 12.
     */
    private static void writeUInt32LE(ByteArrayOutputStream output, long value) {
        output.write((int) value);
        output.write((int) (value >>> 8));
        output.write((int) (value >>> 16));
        output.write((int) (value >>> 24));
    }

    /**
     * The CRC-32 comes back as a long from 0 to 2^32 - 1, so it never turns negative.
     */
    private static long crc32(byte[] value) {
        CRC32 crc = new CRC32();
        crc.update(value, 0, value.length);
        return crc.getValue();
    }

    /**
     * Produces 64 lowercase hex characters, the same form normalizeSha256 returns, so stored and
     * computed digests compare with equals.
     */
    private static String sha256Hex(byte[] value) throws PublicationException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new PublicationException("SHA-256 is unavailable", e);
        }
        byte[] hash = digest.digest(value);
        StringBuilder out = new StringBuilder(SHA256_HEX_LENGTH);
        for (byte b : hash) {
            int x = b & 0xff;
            out.append(hexDigit(x >>> 4));
            out.append(hexDigit(x));
        }
        return out.toString();
    }

    /**
     * Accepts exactly 64 hex digits in either case and returns them lowercased; null, a wrong
     * length or any other character throws, reporting the index of the bad character.
     */
    private static String normalizeSha256(String value, String description)
            throws PublicationException {
        if (value == null || value.length() != SHA256_HEX_LENGTH) {
            throw new PublicationException(description + " SHA-256 must contain exactly "
                    + SHA256_HEX_LENGTH + " hexadecimal characters");
        }
        StringBuilder out = new StringBuilder(SHA256_HEX_LENGTH);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '0' && c <= '9') {
                out.append(c);
            } else if (c >= 'a' && c <= 'f') {
                out.append(c);
            } else if (c >= 'A' && c <= 'F') {
                // Adding 'a' - 'A', which is 32, turns 'A' through 'F' into 'a' through 'f'.
                out.append((char) (c + ('a' - 'A')));
            } else {
                throw new PublicationException(description
                        + " SHA-256 contains a non-hex character at " + i);
            }
        }
        return out.toString();
    }

    private static char hexDigit(int value) {
        // Masking to the low four bits means any int maps to one digit, so callers can pass
        // unshifted or shifted bytes.
        return "0123456789abcdef".charAt(value & 0x0f);
    }

    /**
     * Zero-pads to eight lowercase digits, so 0xabc becomes "00000abc", giving every CRC a
     * fixed-width form in the manifest and in updateConfigJson.
     */
    private static String toCrcHex(long value) {
        String hex = Long.toHexString(value & 0xffffffffL);
        StringBuilder out = new StringBuilder(8);
        for (int i = hex.length(); i < 8; i++) {
            out.append('0');
        }
        out.append(hex);
        return out.toString();
    }

    private static void checkLength(byte[] value, int min, int max, String label)
            throws PublicationException {
        // A null array is treated as length -1, so it fails every range whose minimum is at least
        // 0.
        int length = value == null ? -1 : value.length;
        if (length < min || length > max) {
            throw new PublicationException(label + " length is invalid: " + length
                    + " (expected " + min + ".." + max + ")");
        }
    }

    private static void checkByteExact(byte[] actual, byte[] expected, String label)
            throws PublicationException {
        if (!Arrays.equals(actual, expected)) {
            throw new PublicationException(label + " is not byte-exact");
        }
    }

    private static void checkLongEquals(long expected, long actual, String label)
            throws PublicationException {
        if (expected != actual) {
            throw new PublicationException(label + " mismatch: expected=" + expected
                    + " actual=" + actual);
        }
    }

    private static void checkStringEquals(String expected, String actual, String label)
            throws PublicationException {
        if (expected == null ? actual != null : !expected.equals(actual)) {
            throw new PublicationException(label + " mismatch: expected=" + expected
                    + " actual=" + actual);
        }
    }

    /** Sizes, checksums and digests for one complete artifact set. */
    public static final class ArchiveInfo {
        public final int payloadSize;
        public final int gzipSize;
        public final int manifestSize;
        public final int game20Count;
        public final long payloadCrc32;
        public final long gzipCrc32;
        /**
         * Both hex fields are derived in the constructor from the numeric CRCs, so the two forms
         * never disagree.
         */
        public final String payloadCrcHex;
        public final String gzipCrcHex;
        public final String payloadSha256;
        public final String gzipSha256;
        /**
         * The SHA-256 of the manifest bytes, which publish also uses to name the bundle directory.
         */
        public final String bundleSha256;

        private ArchiveInfo(int payloadSize,
                            int gzipSize,
                            int manifestSize,
                            int game20Count,
                            long payloadCrc32,
                            long gzipCrc32,
                            String payloadSha256,
                            String gzipSha256,
                            String bundleSha256) {
            this.payloadSize = payloadSize;
            this.gzipSize = gzipSize;
            this.manifestSize = manifestSize;
            this.game20Count = game20Count;
            this.payloadCrc32 = payloadCrc32;
            this.gzipCrc32 = gzipCrc32;
            this.payloadCrcHex = toCrcHex(payloadCrc32);
            this.gzipCrcHex = toCrcHex(gzipCrc32);
            this.payloadSha256 = payloadSha256;
            this.gzipSha256 = gzipSha256;
            this.bundleSha256 = bundleSha256;
        }

        /** The exact Xyren {@code updateConfig} fragment for archive 22. */
        public String updateConfigJson() {
            // Returns the key-value pair without surrounding braces; the manifest's updateConfig
            // object contains this same text inside braces.
            return "\"" + ARCHIVE_NAME + "\":\"" + gzipCrcHex + "\"";
        }

        @Override
        public String toString() {
            return "archive22{payload=" + payloadSize + ",gzip=" + gzipSize
                    + ",crc=" + gzipCrcHex + ",bundle=" + bundleSha256
                    + ",game20=" + game20Count + "}";
        }
    }

    /** Immutable directory produced by {@link #publish(Path)}. */
    public static final class PublishedBundle {
        /** SHA-256-derived real directory under the requested staging root. */
        public final Path bundleDir;
        public final Path archivePath;
        public final Path manifestPath;
        /** True when the digest-derived directory already held identical bytes. */
        public final boolean reused;
        public final ArchiveInfo info;

        private PublishedBundle(Path bundleDir, boolean reused, ArchiveInfo info) {
            // Normalized to an absolute path so the two member paths below resolve from the same
            // base the bundle was checked under.
            this.bundleDir = bundleDir.toAbsolutePath().normalize();
            this.archivePath = this.bundleDir.resolve(ARCHIVE_NAME);
            this.manifestPath = this.bundleDir.resolve(MANIFEST_NAME);
            this.reused = reused;
            this.info = info;
        }
    }

    /**
     * Extends IOException so one IOException handler covers validation, encoding and publication
     * failures; the constructors are package-private, so only code in this package creates it.
     */
    public static final class PublicationException extends IOException {
        private static final long serialVersionUID = 1L;

        PublicationException(String message) {
            super(message);
        }

        PublicationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
