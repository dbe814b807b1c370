/*
 * Previews and, with --confirm, publishes a text-only change to a gzip-compressed archive file and
 * to its CRC entry in a PHP update manifest, printing one JSON report on standard output. main
 * parses PublishOptions, then buildPreview loads a baseline from ArchiveUtil and checks that the
 * live archive is either a text-only generation of it or the known bootstrap. It then plans the
 * selected text edits, gzips the result and patches the manifest CRC through ManifestInfo. Only a
 * confirmed, safe run reaches publishArchive, which takes both lock files, rechecks the live
 * digests, writes backups, signals a cache refresh and atomically swaps archive then manifest,
 * restoring both on an IOException. Optional --expect-*-sha256 pins tie a confirmed run to the
 * digests reported by an earlier preview.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Publishes Xyren interface-text-only generations into live archive 22.
 *
 * <p>This publisher refuses structural interface changes. It may publish only the selected
 * type-4 disabled/enabled text strings of a plan that survives a round trip through the
 * archive writer.</p>
 */
public final class XyrenWidgetTextPublisher {
    /**
     * Schema tag written into both the success report and the error report, so consumers can tell
     * the JSON shapes apart.
     */
    private static final String PUBLISH_SCHEMA = "xyren-widget-text-publish-v1";
    /**
     * Default live archive. It is also the one path for which maybeInjectFailure refuses
     * injection, and the layout resolveCacheRoot recognises when no --cache-root is given.
     */
    private static final Path LIVE_ARCHIVE_PATH = Paths.get("/var/www/rsps-app/public/data/game/10/22");
    /**
     * Publication lock, taken with tryLock, so a second concurrent publish fails at once instead
     * of waiting.
     */
    private static final Path PUBLISH_LOCK_PATH = Paths.get("/run/lock/xyren-widget22-publish.lock");
    /**
     * Second lock, taken with a blocking lock() after the publication lock, so the swap waits for
     * any other holder of this file rather than failing.
     */
    private static final Path CACHE_LOCK_PATH = Paths.get("/run/lock/xyren-emps-config-publish.lock");
    /**
     * Default backup directory; each backup is named by the first 16 hex characters of the
     * replaced file's SHA-256.
     */
    private static final Path BACKUP_DIR = Paths.get("/var/backups/xyren-cache/publisher");
    /**
     * Lowercase hex SHA-256 of the one live archive still accepted when it fails the text-only
     * check; buildPreview compares it against the digest of the compressed live bytes.
     */
    private static final String KNOWN_BOOTSTRAP_SHA256 = "a62f4153134a1fb55b418676c79028b5ee4962a8b27f9a43655d8a07c3c2da4a";
    /**
     * Upper bound for reading the compressed live, planned or backup archive; readBounded rejects
     * anything larger before reading it.
     */
    private static final int MAX_ARCHIVE_BYTES = 16 * 1024 * 1024;
    /**
     * Bound on gunzip output, checked after each 16 KiB chunk, so a highly compressible input is
     * cut off instead of exhausting memory.
     */
    private static final int MAX_EXPANDED_BYTES = 64 * 1024 * 1024;
    /**
     * readBounded rejects manifest files larger than 64 KiB.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    private XyrenWidgetTextPublisher() {}

    /**
     * Exit status is 2 from failWithError on bad arguments or any exception, 3 when a confirmed
     * run is refused as unsafe, and a normal return otherwise; each path prints exactly one JSON
     * line.
     */
    public static void main(String[] args) {
        PublishOptions options;
        try {
            // Argument errors go through the same JSON error path as runtime failures instead of
            // producing a stack trace.
            options = PublishOptions.parse(args);
        } catch (Exception exceptionFallback) {
            failWithError(exceptionFallback.getMessage());
            return;
        }

        try {
            // The preview always runs first, even with --confirm, so a confirmed run repeats every
            // check and pin comparison before anything is written.
            PreviewResult preview = buildPreview(options);
            if (options.confirm) {
                // A refusal is reported with ok=false and refused=true and exit status 3, distinct
                // from the status 2 used for failures.
                if (!preview.safeToPublish) {
                    writeReport(preview, options, false, true, null);
                    System.exit(3);
                    return;
                }
                // This is checked after the safety gate, so a confirmed run with no --edit is an
                // error even when the preview is safe.
                if (options.edits.isEmpty()) {
                    throw new IOException("confirmed archive-22 publication requires at least one selected text edit");
                }
                // Nothing needs writing when both the compressed archive and the patched manifest
                // equal their live bytes; the report then says published=false, and no lock is
                // taken.
                if (!preview.archiveChanged && !preview.manifestChanged) {
                    writeReport(preview, options, false, false, null);
                    return;
                }
                // publishArchive runs before writeReport, so a published report is printed only
                // after the swap and its post-write verification succeeded.
                writeReport(preview, options, true, false, publishArchive(preview, options));
            } else {
                writeReport(preview, options, false, false, null);
            }
        } catch (Exception exceptionFallback) {
            // Some exceptions carry no message, so the class name is used to keep the error field
            // informative.
            failWithError(exceptionFallback.getMessage() == null ? exceptionFallback.getClass().getSimpleName() : exceptionFallback.getMessage());
        }
    }

    /**
     * Builds the complete plan without writing anything. The baseline must round-trip before the
     * live bytes are trusted, then the live archive is classified and the edits are planned
     * against it. The pinned digests are compared only after the planned archive and manifest
     * exist, so a pin catches a change in either input or in the planned output.
     */
    private static PreviewResult buildPreview(PublishOptions options) throws IOException {
        // Both paths must be regular files, not symlinks, before any read, so the byte reads come
        // from the files that later get replaced.
        requireRegularFile(options.liveArchive, "live archive 22");
        requireRegularFile(options.manifest, "game update manifest");
        // Any exception from the baseline round trip aborts the preview before either live file is
        // read.
        byte[] baseline = ArchiveUtil.loadArchive();
        XyrenWidgetArchive22Writer.roundTrip(baseline);
        byte[] liveArchive = readBounded(options.liveArchive, MAX_ARCHIVE_BYTES, "live archive 22");
        byte[] liveManifest = readBounded(options.manifest, MAX_MANIFEST_BYTES, "game update manifest");
        // Digests cover the compressed bytes as stored on disk; the pins and backup names use
        // these same values.
        String liveArchiveSha = sha256Hex(liveArchive);
        String liveManifestSha = sha256Hex(liveManifest);
        // The manifest records the CRC-32 of the compressed archive; ManifestInfo compares its
        // stored value with this one to set matchesLive.
        long liveCrc = crc32(liveArchive);
        ManifestInfo manifest = ManifestInfo.parse(options.manifest, liveManifest, liveCrc);
        // At most one of these two flags becomes true, and safe requires one of them.
        boolean currentTextOnly = false;
        boolean knownBootstrap = false;
        List<String> notes = new ArrayList<>();

        byte[] expandedLive;
        try {
            expandedLive = gunzip(liveArchive);
            // planText is called only for its exceptions: a normal return marks the live archive
            // as text-only, while an IOException from it or from gunzip falls through to the
            // bootstrap check.
            XyrenWidgetTextPlan.planText(baseline, expandedLive);
            currentTextOnly = true;
        } catch (IOException exceptionFallback) {
            // The fallback needs both the exact known digest and a manifest CRC matching the live
            // archive; otherwise the failure is rethrown with its cause.
            if (KNOWN_BOOTSTRAP_SHA256.equals(liveArchiveSha) && manifest.matchesLive) {
                // In the bootstrap case the plan is built on the baseline itself, so the live
                // archive is replaced wholesale.
                expandedLive = baseline;
                knownBootstrap = true;
                notes.add("known archival archive-22 mirror will be replaced by the audited Xyren base plus selected text");
            } else {
                throw new IOException("live archive 22 is neither a verified text-only Xyren generation nor the known archival bootstrap: "
                        + exceptionFallback.getMessage(), exceptionFallback);
            }
        }

        XyrenWidgetTextPlan.TextPlanResult textPlan = XyrenWidgetTextPlan.planTextEdits(baseline, expandedLive, options.edits);
        byte[] plannedArchive = textPlan.archiveBytes();
        // The planned archive is round-tripped again, so the bytes to publish pass the same writer
        // check as the baseline.
        XyrenWidgetArchive22Writer.roundTrip(plannedArchive);
        // Compression happens once here: these gzipped bytes are hashed, CRC'd into the manifest,
        // stored in the preview and written by publishArchive, so the CRC and digest always
        // describe the published bytes.
        byte[] gzipped = gzip(plannedArchive);
        // withArchiveCrc overwrites only the eight hex characters of the archive-22 entry, so the
        // planned manifest differs from the live one in at most those bytes.
        ManifestInfo plannedManifest = manifest.withArchiveCrc(crc32(gzipped));
        String plannedArchiveSha = sha256Hex(gzipped);
        String plannedManifestSha = sha256Hex(plannedManifest.bytes);

        // An empty expectation (flag not given) skips that pin; a given one must match
        // case-insensitively, or the run aborts with an exception rather than a refusal.
        requireUnchanged(options.expectLiveSha, liveArchiveSha, "live archive changed since preview");
        requireUnchanged(options.expectPlannedSha, plannedArchiveSha, "staged interface text changed since preview");
        requireUnchanged(options.expectLiveManifestSha, liveManifestSha, "game update manifest changed since preview");
        requireUnchanged(options.expectPlannedManifestSha, plannedManifestSha, "planned game update manifest changed since preview");

        boolean candidateTextOnly = true;
        boolean candidateRoundTrip = true;
        // Safe needs a manifest CRC that agrees with the live archive plus one of the two live
        // classifications; a mismatched manifest makes a confirmed run refuse.
        boolean safe = manifest.matchesLive && (currentTextOnly || knownBootstrap);
        // An empty skippedSlots list adds the note that the selection already matches.
        if (textPlan.skippedSlots().isEmpty()) {
            notes.add("selected text already matches the planned live generation");
        }
        notes.add("archive-22 structural fields remain immutable; only matching type-4 disabled/enabled text is publishable");

        // skippedSlots become changedIds and the slots of the plan's edits become
        // activeOverrideIds; PreviewResult sorts both.
        return new PreviewResult(baseline, liveArchive, gzipped, liveManifest, plannedManifest.bytes,
                liveArchiveSha, plannedArchiveSha, liveManifestSha, plannedManifestSha,
                textPlan.skippedSlots(), editSlots(textPlan), currentTextOnly, knownBootstrap,
                manifest.matchesLive, candidateTextOnly, candidateRoundTrip, safe, notes);
    }

    /**
     * Collects slot numbers in the plan's own order; PreviewResult sorts them later.
     */
    private static List<Integer> editSlots(XyrenWidgetTextPlan.TextPlanResult plan) {
        List<Integer> result = new ArrayList<>();
        for (XyrenWidgetTextPlan.TextEdit edit : plan.edits()) {
            result.add(edit.slot);
        }
        return result;
    }

    /**
     * Performs the swap under both locks. Backups are written before any live file changes, the
     * cache refresh signal before the archive moves, and the archive moves before the manifest. If
     * any step after staging throws an IOException, both live files are rewritten from the bytes
     * read under the lock, and the original exception is rethrown with any rollback failure
     * suppressed onto it.
     */
    private static PublishedPaths publishArchive(PreviewResult preview, PublishOptions options) throws IOException {
        // Only the publication lock's directory is created here; the cache lock's directory must
        // already exist.
        Path parent = options.lock.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        // Lock order is fixed: the publication lock first (non-blocking), then the cache lock
        // (blocking). try-with-resources releases them in reverse, and the cache lock file is
        // opened without following a symlink.
        try (FileChannel lockChannel = FileChannel.open(options.lock, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock archiveLock = lockChannel(lockChannel);
             FileChannel cacheLockChannel = FileChannel.open(options.cacheLock, StandardOpenOption.CREATE,
                     StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS);
             FileLock cacheLock = cacheLockChannel.lock()) {
            // The files are re-read under the locks, so a change between the preview and lock
            // acquisition aborts the run instead of being overwritten.
            byte[] currentLive = readBounded(options.liveArchive, MAX_ARCHIVE_BYTES, "live archive 22");
            byte[] currentManifest = readBounded(options.manifest, MAX_MANIFEST_BYTES, "game update manifest");
            if (!sha256Hex(currentLive).equals(preview.liveArchiveSha)
                    || !sha256Hex(currentManifest).equals(preview.liveManifestSha)) {
                throw new IOException("live archive or manifest changed since preview");
            }
            Files.createDirectories(options.backupDir);
            // Example: a live digest starting 0123456789abcdef gives
            // game-archive-22-0123456789abcdef.bak, so a rerun against the same live bytes reuses
            // that backup.
            Path backupPath = options.backupDir.resolve("game-archive-22-" + preview.liveArchiveSha.substring(0, 16) + ".bak");
            Path manifestBackupPath = options.backupDir.resolve("game-update-config-" + preview.liveManifestSha.substring(0, 16) + ".bak");
            // backupFile copies the live file; it checks the bytes against currentLive only when a
            // backup already exists.
            backupFile(options.liveArchive, backupPath, currentLive);
            backupFile(options.manifest, manifestBackupPath, currentManifest);
            // Staged copies sit next to their targets, so the later rename stays within one
            // directory and can be atomic.
            Path stagedArchive = stageFile(options.liveArchive, preview.plannedArchive);
            Path stagedManifest = stageFile(options.manifest, preview.plannedManifest);
            boolean archiveMoved = false;
            boolean manifestMoved = false;
            try {
                // resolveCacheRoot may throw inside the rollback try; no live file has moved yet,
                // so only the staged files are removed.
                Path cacheRoot = options.resolveCacheRoot();
                // The cache generation marker is removed and a refresh request written before the
                // archive is swapped.
                prepareCacheRoot(cacheRoot);
                atomicMove(stagedArchive, options.liveArchive);
                archiveMoved = true;
                // Sits between the two moves, so the rollback path can be exercised with exactly
                // one file replaced.
                maybeInjectFailure(options.liveArchive);
                atomicMove(stagedManifest, options.manifest);
                manifestMoved = true;
                // Verification reads both files back after both moves; a mismatch triggers the
                // same rollback as a failed move.
                byte[] verified = readBounded(options.liveArchive, MAX_ARCHIVE_BYTES, "published archive 22");
                byte[] verifiedManifest = readBounded(options.manifest, MAX_MANIFEST_BYTES, "published game manifest");
                if (!sha256Hex(verified).equals(preview.plannedArchiveSha)
                        || !sha256Hex(verifiedManifest).equals(preview.plannedManifestSha)) {
                    throw new IOException("published archive-22 pair failed post-write verification");
                }
            } catch (IOException exceptionFallback) {
                IOException rollback = null;
                try {
                    // Both files are restored whenever either moved; restoring an unmoved manifest
                    // just rewrites the same bytes it already holds.
                    if (archiveMoved || manifestMoved) {
                        replaceFile(options.liveArchive, currentLive);
                        replaceFile(options.manifest, currentManifest);
                    }
                } catch (IOException exceptionFallback2) {
                    rollback = exceptionFallback2;
                }
                if (rollback != null) {
                    // The original failure stays the thrown exception, so the JSON error names the
                    // cause rather than the rollback.
                    exceptionFallback.addSuppressed(rollback);
                }
                throw exceptionFallback;
            } finally {
                // After a successful move the staged path no longer exists and deleteIfExists does
                // nothing; after a failure it removes the leftovers.
                Files.deleteIfExists(stagedArchive);
                Files.deleteIfExists(stagedManifest);
            }
            return new PublishedPaths(backupPath, manifestBackupPath);
        }
    }

    /**
     * Refuses any symlink on the path to the cache root or in its xyren-cache/v1 subtree, then
     * deletes v1/current.json and atomically writes v1/refresh.request containing "refresh".
     * Directories are fsynced so the deletion, the new file and any directories created here
     * survive a crash.
     */
    private static void prepareCacheRoot(Path cacheRoot) throws IOException {
        Path absolute = cacheRoot.toAbsolutePath().normalize();
        Path cursor = absolute.getRoot();
        // Iterating a Path yields its name elements, so cursor walks down from the root one
        // component at a time; /a/b/c checks /a, /a/b and /a/b/c.
        for (Path part : absolute) {
            cursor = cursor.resolve(part);
            if (Files.isSymbolicLink(cursor)) {
                throw new IOException("symlinked cache root: " + cursor);
            }
        }
        Path xyrenRoot = cacheRoot.resolve("xyren-cache");
        Path generationRoot = xyrenRoot.resolve("v1");
        Path current = generationRoot.resolve("current.json");
        Path refresh = generationRoot.resolve("refresh.request");
        // The symlink checks run before createDirectories, so a symlinked directory is not
        // followed when creating or writing.
        for (Path directory : Arrays.asList(xyrenRoot, generationRoot, current, refresh)) {
            if (Files.isSymbolicLink(directory)) {
                throw new IOException("symlinked generation path: " + directory);
            }
        }
        // These two may be absent, but if present they must be plain files; a directory there
        // fails here rather than at the delete or move.
        for (Path empOwned : Arrays.asList(current, refresh)) {
            if (Files.exists(empOwned, LinkOption.NOFOLLOW_LINKS)
                    && !Files.isRegularFile(empOwned, LinkOption.NOFOLLOW_LINKS)) {
                throw new IOException("generation path is not a file: " + empOwned);
            }
        }
        Files.createDirectories(generationRoot);
        // The directory is fsynced only when a file was actually removed.
        if (Files.deleteIfExists(current)) {
            fsyncDir(generationRoot);
        }
        // The request is written to a temp file in the same directory and renamed over
        // refresh.request, so readers never see a partial file.
        Path temp = Files.createTempFile(generationRoot, ".refresh-", ".tmp");
        try {
            Files.write(temp, "refresh\n".getBytes(StandardCharsets.US_ASCII));
            fsyncFile(temp);
            atomicMove(temp, refresh);
            // atomicMove already fsynced v1; its parent and the cache root are fsynced too, so
            // newly created directory entries are durable.
            fsyncDir(xyrenRoot);
            fsyncDir(cacheRoot);
        } finally {
            Files.deleteIfExists(temp);
        }
    }

    /**
     * tryLock returns null when another process holds the lock; turning that into an IOException
     * stops the publication before any reads.
     */
    private static FileLock lockChannel(FileChannel lockChannel) throws IOException {
        FileLock lock = lockChannel.tryLock();
        if (lock == null) {
            throw new IOException("another Xyren widget publication is running");
        }
        return lock;
    }

    /**
     * Backups are write-once: an existing backup with the same name must hold exactly the expected
     * bytes, or the run aborts rather than overwrite it.
     */
    private static void backupFile(Path live, Path backup, byte[] expected) throws IOException {
        if (Files.exists(backup)) {
            // The larger of the two limits is used because the same method backs up both the
            // archive and the manifest.
            if (!Arrays.equals(readBounded(backup, Math.max(MAX_ARCHIVE_BYTES, MAX_MANIFEST_BYTES), "backup"), expected)) {
                throw new IOException("existing backup differs: " + backup);
            }
            return;
        }
        // COPY_ATTRIBUTES keeps the live file's timestamps and permissions on the backup where the
        // file system supports it.
        Files.copy(live, backup, StandardCopyOption.COPY_ATTRIBUTES);
        fsyncFile(backup);
        // Fsyncing the parent directory makes the new directory entry durable, not just the file
        // contents.
        fsyncDir(backup.toAbsolutePath().getParent());
    }

    /**
     * Writes the replacement bytes to a hidden temp file in the target's directory, copies the
     * target's POSIX permissions, group and owner onto it, and fsyncs it. The caller owns the
     * returned path and must move or delete it.
     */
    private static Path stageFile(Path target, byte[] replacement) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent == null) {
            throw new IOException("publication target has no parent: " + target);
        }
        // Example: target 22 gives a name like .22.xyren-<random>.tmp in the same directory.
        Path staged = Files.createTempFile(parent, "." + target.getFileName().toString() + ".xyren-", ".tmp");
        try {
            Files.write(staged, replacement, StandardOpenOption.TRUNCATE_EXISTING);
            copyPermissions(target, staged);
            fsyncFile(staged);
            return staged;
        } catch (IOException exceptionFallback) {
            Files.deleteIfExists(staged);
            throw exceptionFallback;
        }
    }

    /**
     * Used only for rollback; it restores a target by the same stage-then-rename route as
     * publication.
     */
    private static void replaceFile(Path target, byte[] replacement) throws IOException {
        Path staged = stageFile(target, replacement);
        try {
            atomicMove(staged, target);
        } finally {
            Files.deleteIfExists(staged);
        }
    }

    /**
     * Atomic rename that replaces the destination. There is no copy-based fallback, so a move that
     * cannot be atomic fails rather than leaving a half-written target.
     */
    private static void atomicMove(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException exceptionFallback) {
            throw new IOException("atomic replacement is unavailable for " + to, exceptionFallback);
        }
        // The parent directory is fsynced so the rename itself is durable.
        fsyncDir(to.toAbsolutePath().getParent());
    }

    /**
     * When the system property xyren.widget.publisher.test.failAfterArchiveMove is true, this
     * always throws. The message differs for the default live archive path, but either exception
     * reaches the rollback in publishArchive.
     */
    private static void maybeInjectFailure(Path target) throws IOException {
        if (!Boolean.getBoolean("xyren.widget.publisher.test.failAfterArchiveMove")) {
            return;
        }
        Path normalized = target.toAbsolutePath().normalize();
        if (normalized.equals(LIVE_ARCHIVE_PATH.toAbsolutePath().normalize())) {
            throw new IOException("publication failure injection is forbidden for the production archive");
        }
        throw new IOException("injected failure after archive-22 move");
    }

    /**
     * Without POSIX attribute views nothing is copied, and the staged file keeps whatever
     * permissions createTempFile gave it.
     */
    private static void copyPermissions(Path source, Path target) throws IOException {
        PosixFileAttributeView sourceView = Files.getFileAttributeView(source, PosixFileAttributeView.class);
        PosixFileAttributeView targetView = Files.getFileAttributeView(target, PosixFileAttributeView.class);
        if (sourceView == null || targetView == null) {
            return;
        }
        PosixFileAttributes attributes = sourceView.readAttributes();
        targetView.setPermissions(attributes.permissions());
        targetView.setGroup(attributes.group());
        targetView.setOwner(attributes.owner());
    }

    private static void fsyncFile(Path path) throws IOException {
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.WRITE)) {
            // force(true) flushes both content and metadata to the storage device.
            channel.force(true);
        }
    }

    /**
     * Directories are opened read-only and forced, so a rename or create inside them is durable; a
     * null path (no parent) is ignored.
     */
    private static void fsyncDir(Path directory) throws IOException {
        if (directory == null) {
            return;
        }
        try (FileChannel channel = FileChannel.open(directory, StandardOpenOption.READ)) {
            channel.force(true);
        }
    }

    /**
     * Uses the default compression level. The preview's planned digest is recomputed from this
     * output on each run, so a pin from an earlier preview matches only when the same planned
     * bytes compress identically.
     */
    private static byte[] gzip(byte[] expanded) throws IOException {
        // Initial capacity only affects allocation: an eighth of the input, at least 8192 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(Math.max(8192, expanded.length / 8));
        GZIPOutputStream gzip = new GZIPOutputStream(bytes);
        gzip.write(expanded);
        gzip.finish();
        // finish writes the gzip trailer before toByteArray is read; close also closes the byte
        // stream, which has no effect on it.
        gzip.close();
        return bytes.toByteArray();
    }

    /**
     * Reads in 16 KiB chunks and aborts once more than MAX_EXPANDED_BYTES are buffered, so at most
     * one chunk past the limit is ever held.
     */
    private static byte[] gunzip(byte[] gzipped) throws IOException {
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(gzipped))) {
            ByteArrayOutputStream output = new ByteArrayOutputStream(3916298);
            byte[] buffer = new byte[16384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
                // Example: with the limit at 67108864, the chunk that brings the total to 67108865
                // or more triggers the exception.
                if (output.size() > MAX_EXPANDED_BYTES) {
                    throw new IOException("archive 22 expands beyond " + MAX_EXPANDED_BYTES + " bytes");
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Empty files are rejected as well as oversized ones; the size check uses the file's reported
     * size before the full read.
     */
    private static byte[] readBounded(Path path, int maximum, String label) throws IOException {
        long size = Files.size(path);
        if (size <= 0 || size > maximum) {
            throw new IOException(label + " size is invalid: " + size);
        }
        return Files.readAllBytes(path);
    }

    private static void requireRegularFile(Path path, String label) throws IOException {
        // isRegularFile follows links, so the separate symlink check is needed to reject a symlink
        // that points at a regular file.
        if (!Files.isRegularFile(path) || Files.isSymbolicLink(path)) {
            throw new IOException(label + " is missing or not a regular file: " + path);
        }
    }

    /**
     * An empty expected value means the digest is not pinned.
     */
    private static void requireUnchanged(String expected, String actual, String message) throws IOException {
        if (!expected.isEmpty() && !expected.equalsIgnoreCase(actual)) {
            throw new IOException(message);
        }
    }

    /**
     * CRC32 values lie in 0 to 0xffffffff and are held in a long, so they always format as at most
     * eight hex digits.
     */
    private static long crc32(byte[] bytes) {
        CRC32 crc = new CRC32();
        crc.update(bytes);
        return crc.getValue();
    }

    /**
     * Formats the 32 digest bytes as 64 lowercase hex characters; masking with 0xff prints a byte
     * of -1 as "ff" rather than a sign-extended value.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException exceptionFallback) {
            throw new IllegalStateException("SHA-256 is unavailable", exceptionFallback);
        }
    }

    /**
     * Prints the report as one hand-built JSON line. destructive mirrors --confirm, while
     * published mirrors the destructive argument. ok is false only for a refusal, and the backup
     * paths are null unless a publication happened.
     */
    private static void writeReport(PreviewResult preview, PublishOptions options, boolean destructive,
                                    boolean refused, PublishedPaths paths) {
        StringBuilder json = new StringBuilder(2048);
        json.append('{');
        jsonBooleanField(json, "ok", !refused).append(',');
        jsonStringField(json, "schema", PUBLISH_SCHEMA).append(',');
        jsonStringField(json, "type", "interface").append(',');
        jsonStringField(json, "delivery", "archive22_text").append(',');
        jsonBooleanField(json, "destructive", options.confirm).append(',');
        jsonBooleanField(json, "published", destructive).append(',');
        jsonBooleanField(json, "refused", refused).append(',');
        jsonBooleanField(json, "safe_to_publish", preview.safeToPublish).append(',');
        jsonIntField(json, "pending_edits", preview.changedIds.size()).append(',');
        jsonIntArrayField(json, "requested_ids", requestedIds(options.edits)).append(',');
        jsonIntArrayField(json, "changed_ids", preview.changedIds).append(',');
        jsonIntArrayField(json, "active_override_ids", preview.activeOverrideIds).append(',');
        jsonBooleanField(json, "archive_changed", preview.archiveChanged).append(',');
        jsonStringField(json, "live_archive_sha256", preview.liveArchiveSha).append(',');
        jsonStringField(json, "planned_archive_sha256", preview.plannedArchiveSha).append(',');
        jsonIntField(json, "live_archive_size", preview.liveArchive.length).append(',');
        jsonIntField(json, "planned_archive_size", preview.plannedArchive.length).append(',');
        jsonStringField(json, "live_manifest_sha256", preview.liveManifestSha).append(',');
        jsonStringField(json, "planned_manifest_sha256", preview.plannedManifestSha).append(',');
        json.append("\"gates\":{");
        // Always true: the report is reached only after the baseline round trip in buildPreview
        // returned normally.
        jsonBooleanField(json, "base_round_trip", true).append(',');
        jsonBooleanField(json, "current_text_only", preview.currentTextOnly).append(',');
        jsonBooleanField(json, "known_bootstrap", preview.knownBootstrap).append(',');
        jsonBooleanField(json, "manifest_matches_live", preview.manifestMatchesLive).append(',');
        jsonBooleanField(json, "candidate_text_only", preview.candidateTextOnly).append(',');
        jsonBooleanField(json, "candidate_round_trip", preview.candidateRoundTrip);
        json.append("},");
        jsonStringArrayField(json, "notes", preview.notes).append(',');
        jsonStringField(json, "live_path", options.liveArchive.toString()).append(',');
        jsonStringField(json, "manifest_path", options.manifest.toString()).append(',');
        jsonNullableStringField(json, "backup_path", paths == null ? null : paths.archiveBackup.toString()).append(',');
        jsonNullableStringField(json, "manifest_backup_path", paths == null ? null : paths.manifestBackup.toString());
        json.append('}');
        System.out.println(json.toString());
    }

    /**
     * Returns slots in command-line order, unsorted, as given by the --edit flags.
     */
    private static List<Integer> requestedIds(List<XyrenWidgetTextPlan.TextEdit> edits) {
        List<Integer> result = new ArrayList<>();
        for (XyrenWidgetTextPlan.TextEdit edit : edits) {
            result.add(edit.slot);
        }
        return result;
    }

    /**
     * Delegates so that a null value becomes JSON null rather than throwing.
     */
    private static StringBuilder jsonStringField(StringBuilder json, String name, String value) {
        return jsonNullableStringField(json, name, value);
    }

    private static StringBuilder jsonNullableStringField(StringBuilder json, String name, String value) {
        jsonString(json, name).append(':');
        if (value == null) {
            json.append("null");
        } else {
            jsonString(json, value);
        }
        return json;
    }

    private static StringBuilder jsonBooleanField(StringBuilder json, String name, boolean value) {
        return jsonString(json, name).append(':').append(value);
    }

    private static StringBuilder jsonIntField(StringBuilder json, String name, int value) {
        return jsonString(json, name).append(':').append(value);
    }

    /**
     * Example: [3, 7] gives "name":[3,7], and an empty list gives [].
     */
    private static StringBuilder jsonIntArrayField(StringBuilder json, String name, List<Integer> values) {
        jsonString(json, name).append(':').append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            json.append(values.get(i).intValue());
        }
        return json.append(']');
    }

    private static StringBuilder jsonStringArrayField(StringBuilder json, String name, List<String> values) {
        jsonString(json, name).append(':').append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                json.append(',');
            }
            jsonString(json, values.get(i));
        }
        return json.append(']');
    }

    private static StringBuilder jsonString(StringBuilder json, String value) {
        json.append('"');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            switch (character) {
                case '\\':
                    json.append("\\\\");
                    break;
                case '"':
                    json.append("\\\"");
                    break;
                case '\n':
                    json.append("\\n");
                    break;
                case '\r':
                    json.append("\\r");
                    break;
                case '\t':
                    json.append("\\t");
                    break;
                default:
                    if (character < 0x20) {
                        json.append(String.format(Locale.ROOT, "\\u%04x", (int) character));
                    } else {
                        json.append(character);
                    }
                    break;
            }
        }
        return json.append('"');
    }

    /**
     * Error path: prints ok=false with the message and exits with status 2, so main's return after
     * it never runs.
     */
    private static void failWithError(String message) {
        StringBuilder json = new StringBuilder();
        json.append('{');
        jsonBooleanField(json, "ok", false).append(',');
        jsonStringField(json, "schema", PUBLISH_SCHEMA).append(',');
        jsonStringField(json, "error", message == null ? "unknown publisher failure" : message);
        json.append('}');
        System.out.println(json.toString());
        System.exit(2);
    }

    /**
     * Mutable holder filled by parse. Expectation fields default to empty, meaning no pin, and
     * manifest and cacheRoot start null and are derived when not given.
     */
    private static final class PublishOptions {
        Path liveArchive;
        Path manifest;
        Path lock;
        Path cacheLock;
        Path cacheRoot;
        Path backupDir;
        boolean confirm;
        final List<XyrenWidgetTextPlan.TextEdit> edits = new ArrayList<>();
        String expectLiveSha = "";
        String expectPlannedSha = "";
        String expectLiveManifestSha = "";
        String expectPlannedManifestSha = "";

        PublishOptions() {
            liveArchive = LIVE_ARCHIVE_PATH;
            lock = PUBLISH_LOCK_PATH;
            cacheLock = CACHE_LOCK_PATH;
            backupDir = BACKUP_DIR;
        }

        /**
         * Flags may come in any order. A repeated path flag keeps its last value, each --edit adds
         * one edit, --json is accepted and ignored, and anything else is an error.
         */
        static PublishOptions parse(String[] args) throws IOException {
            PublishOptions options = new PublishOptions();
            for (String arg : args) {
                if ("--confirm".equals(arg)) {
                    options.confirm = true;
                } else if (arg.startsWith("--live=")) {
                    options.liveArchive = parsePath(arg, "--live=");
                } else if (arg.startsWith("--manifest=")) {
                    options.manifest = parsePath(arg, "--manifest=");
                } else if (arg.startsWith("--lock=")) {
                    options.lock = parsePath(arg, "--lock=");
                } else if (arg.startsWith("--cache-lock=")) {
                    options.cacheLock = parsePath(arg, "--cache-lock=");
                } else if (arg.startsWith("--cache-root=")) {
                    options.cacheRoot = parsePath(arg, "--cache-root=");
                } else if (arg.startsWith("--backup-dir=")) {
                    options.backupDir = parsePath(arg, "--backup-dir=");
                } else if (arg.startsWith("--edit=")) {
                    options.edits.add(parseEdit(arg.substring("--edit=".length())));
                } else if (arg.startsWith("--expect-live-sha256=")) {
                    options.expectLiveSha = parseSha256(arg, "--expect-live-sha256=");
                } else if (arg.startsWith("--expect-planned-sha256=")) {
                    options.expectPlannedSha = parseSha256(arg, "--expect-planned-sha256=");
                } else if (arg.startsWith("--expect-live-manifest-sha256=")) {
                    options.expectLiveManifestSha = parseSha256(arg, "--expect-live-manifest-sha256=");
                } else if (arg.startsWith("--expect-planned-manifest-sha256=")) {
                    options.expectPlannedManifestSha = parseSha256(arg, "--expect-planned-manifest-sha256=");
                } else if (!"--json".equals(arg)) {
                    throw new IOException("unknown argument: " + arg);
                }
            }
            // Example: --live=/srv/data/game/10/22 gives gameDir /srv/data/game/10 and manifest
            // /srv/data/game/update-config.php.
            if (options.manifest == null) {
                Path gameDir = options.liveArchive.toAbsolutePath().getParent();
                if (gameDir == null || gameDir.getParent() == null) {
                    throw new IOException("cannot derive game update manifest from " + options.liveArchive);
                }
                options.manifest = gameDir.getParent().resolve("update-config.php");
            }
            // Each slot may be edited at most once.
            Set<Integer> seen = new TreeSet<>();
            for (XyrenWidgetTextPlan.TextEdit edit : options.edits) {
                if (!seen.add(edit.slot)) {
                    throw new IOException("duplicate --edit slot: " + edit.slot);
                }
            }
            return options;
        }

        /**
         * An explicit --cache-root wins; otherwise the archive path must end in game/10/22 so the
         * cache directory can be placed beside game.
         */
        Path resolveCacheRoot() throws IOException {
            if (cacheRoot != null) {
                return cacheRoot;
            }
            Path archiveName = liveArchive.toAbsolutePath().normalize();
            Path gameId = archiveName.getParent();
            Path game = gameId == null ? null : gameId.getParent();
            if ("22".equals(archiveName.getFileName().toString())
                    && gameId != null && "10".equals(gameId.getFileName().toString())
                    && game != null && "game".equals(game.getFileName().toString())
                    && game.getParent() != null) {
                // Derive /var/www/rsps-app/public/data/cache from /var/www/rsps-app/public/data/game/10/22.
                return game.getParent().resolve("cache");
            }
            throw new IOException("--cache-root is required outside the game/10/22 layout");
        }

        /**
         * Error messages name the flag without its '=', as in "--live requires a path".
         */
        private static Path parsePath(String arg, String prefix) throws IOException {
            String raw = arg.substring(prefix.length());
            if (raw.isEmpty()) {
                throw new IOException(prefix.substring(0, prefix.length() - 1) + " requires a path");
            }
            return Paths.get(raw);
        }

        /**
         * Input is lowercased before validation, so mixed-case hex is accepted and stored
         * lowercase; any value other than 64 hex digits fails.
         */
        private static String parseSha256(String arg, String prefix) throws IOException {
            String value = arg.substring(prefix.length()).toLowerCase(Locale.ROOT);
            if (!value.matches("[0-9a-f]{64}")) {
                throw new IOException(prefix.substring(0, prefix.length() - 1) + " requires a lowercase SHA-256");
            }
            return value;
        }

        /**
         * split with limit -1 keeps trailing empty fields, so "1:2:3:4:5::" yields seven parts
         * with two empty texts. A NumberFormatException or Base64 error is an
         * IllegalArgumentException and becomes an IOException.
         */
        private static XyrenWidgetTextPlan.TextEdit parseEdit(String spec) throws IOException {
            String[] parts = spec.split(":", -1);
            if (parts.length != 7) {
                throw new IOException("--edit requires slot:id:parent:width:height:disabled-b64url:enabled-b64url");
            }
            try {
                int slot = parseCanonicalInt(parts[0]);
                int interfaceId = parseCanonicalInt(parts[1]);
                int parentId = parseCanonicalInt(parts[2]);
                int width = parseCanonicalInt(parts[3]);
                int height = parseCanonicalInt(parts[4]);
                String disabled = decodeBase64Text(parts[5]);
                String enabled = decodeBase64Text(parts[6]);
                return new XyrenWidgetTextPlan.TextEdit(slot, interfaceId, parentId, width, height, disabled, enabled);
            } catch (IllegalArgumentException exceptionFallback) {
                throw new IOException("invalid --edit: " + exceptionFallback.getMessage(), exceptionFallback);
            }
        }

        /**
         * Requires the decimal text to round-trip, which rejects leading zeros and plus signs:
         * "007" parses to 7 but prints as "7", so it fails. Negatives such as "-1" fail the range
         * check.
         */
        private static int parseCanonicalInt(String raw) {
            int value = Integer.parseInt(raw);
            if (value < 0 || !Integer.toString(value).equals(raw)) {
                throw new IllegalArgumentException("noncanonical integer " + raw);
            }
            return value;
        }

        /**
         * Accepts only unpadded base64url that re-encodes to the same text. "aGk" pads to "aGk=",
         * decodes to "hi" and re-encodes to "aGk", so it passes; "aGk=" decodes the same but
         * re-encodes without '=', so it fails. Invalid UTF-8 becomes U+FFFD and re-encodes
         * differently, so it fails too.
         */
        private static String decodeBase64Text(String encoded) {
            String padded = encoded;
            while ((padded.length() & 3) != 0) {
                padded += "=";
            }
            byte[] bytes = Base64.getUrlDecoder().decode(padded);
            String decoded = new String(bytes, StandardCharsets.UTF_8);
            if (!Base64.getUrlEncoder().withoutPadding().encodeToString(decoded.getBytes(StandardCharsets.UTF_8)).equals(encoded)) {
                throw new IllegalArgumentException("noncanonical base64url text");
            }
            return decoded;
        }
    }

    /**
     * Immutable snapshot: byte arrays are cloned and id lists copied and sorted, while
     * archiveChanged and manifestChanged are computed here from the live and planned bytes.
     */
    private static final class PreviewResult {
        final byte[] baseArchive;
        final byte[] liveArchive;
        final byte[] plannedArchive;
        final byte[] liveManifest;
        final byte[] plannedManifest;
        final String liveArchiveSha;
        final String plannedArchiveSha;
        final String liveManifestSha;
        final String plannedManifestSha;
        final List<Integer> changedIds;
        final List<Integer> activeOverrideIds;
        final boolean currentTextOnly;
        final boolean knownBootstrap;
        final boolean manifestMatchesLive;
        final boolean candidateTextOnly;
        final boolean candidateRoundTrip;
        final boolean safeToPublish;
        final boolean archiveChanged;
        final boolean manifestChanged;
        final List<String> notes;

        PreviewResult(byte[] baseArchive, byte[] liveArchive, byte[] plannedArchive,
                      byte[] liveManifest, byte[] plannedManifest,
                      String liveArchiveSha, String plannedArchiveSha,
                      String liveManifestSha, String plannedManifestSha,
                      List<Integer> changedIds, List<Integer> activeOverrideIds,
                      boolean currentTextOnly, boolean knownBootstrap, boolean manifestMatchesLive,
                      boolean candidateTextOnly, boolean candidateRoundTrip, boolean safeToPublish, List<String> notes) {
            this.baseArchive = baseArchive.clone();
            this.liveArchive = liveArchive.clone();
            this.plannedArchive = plannedArchive.clone();
            this.liveManifest = liveManifest.clone();
            this.plannedManifest = plannedManifest.clone();
            this.liveArchiveSha = liveArchiveSha;
            this.plannedArchiveSha = plannedArchiveSha;
            this.liveManifestSha = liveManifestSha;
            this.plannedManifestSha = plannedManifestSha;
            this.changedIds = sortedUnmodifiable(changedIds);
            this.activeOverrideIds = sortedUnmodifiable(activeOverrideIds);
            this.currentTextOnly = currentTextOnly;
            this.knownBootstrap = knownBootstrap;
            this.manifestMatchesLive = manifestMatchesLive;
            this.candidateTextOnly = candidateTextOnly;
            this.candidateRoundTrip = candidateRoundTrip;
            this.safeToPublish = safeToPublish;
            // Compares compressed bytes, so a live archive with the same content but different
            // compression still counts as changed.
            this.archiveChanged = !Arrays.equals(liveArchive, plannedArchive);
            this.manifestChanged = !Arrays.equals(liveManifest, plannedManifest);
            this.notes = Collections.unmodifiableList(new ArrayList<>(notes));
        }

        private static List<Integer> sortedUnmodifiable(List<Integer> values) {
            ArrayList<Integer> result = new ArrayList<>(values);
            Collections.sort(result);
            return Collections.unmodifiableList(result);
        }
    }

    private static final class PublishedPaths {
        final Path archiveBackup;
        final Path manifestBackup;

        PublishedPaths(Path archiveBackup, Path manifestBackup) {
            this.archiveBackup = archiveBackup;
            this.manifestBackup = manifestBackup;
        }
    }

    /**
     * Holds the manifest bytes and the offset of the eight-digit archive-22 CRC, so withArchiveCrc
     * can patch it in place.
     */
    private static final class ManifestInfo {
        final Path path;
        final byte[] originalBytes;
        final byte[] bytes;
        final int crcOffset;
        final boolean matchesLive;

        private ManifestInfo(Path path, byte[] originalBytes, byte[] bytes, int crcOffset,
                             boolean matchesLive) {
            this.path = path;
            this.originalBytes = originalBytes;
            this.bytes = bytes;
            this.crcOffset = crcOffset;
            this.matchesLive = matchesLive;
        }

        /**
         * Requires pure ASCII and exactly one "22":"xxxxxxxx" entry of eight lowercase hex digits
         * followed by a quote; matchesLive records whether that value equals the live archive's
         * CRC.
         */
        static ManifestInfo parse(Path path, byte[] manifestBytes, long liveArchiveCrc) throws IOException {
            String text = new String(manifestBytes, StandardCharsets.US_ASCII);
            // Decoding non-ASCII bytes yields replacement characters that re-encode as '?', so any
            // byte above 0x7f makes the arrays differ.
            if (!Arrays.equals(manifestBytes, text.getBytes(StandardCharsets.US_ASCII))) {
                throw new IOException("game update manifest is not ASCII");
            }
            String prefix = "\"22\":\"";
            int first = text.indexOf(prefix);
            // A second occurrence is searched for after the first, which keeps the offset
            // unambiguous.
            if (first < 0 || text.indexOf(prefix, first + prefix.length()) >= 0) {
                throw new IOException("game update manifest must contain exactly one archive-22 CRC");
            }
            int offset = first + prefix.length();
            // Example: for "22":"0a1b2c3d" the offset points at '0', and offset + 8 must be the
            // closing quote.
            if (offset + 9 > text.length() || text.charAt(offset + 8) != '"') {
                throw new IOException("game update manifest archive-22 CRC is malformed");
            }
            String currentHex = text.substring(offset, offset + 8);
            if (!currentHex.matches("[0-9a-f]{8}")) {
                throw new IOException("game update manifest archive-22 CRC is not canonical lowercase hex");
            }
            long currentCrc = Long.parseLong(currentHex, 16);
            return new ManifestInfo(path, manifestBytes, manifestBytes, offset, currentCrc == liveArchiveCrc);
        }

        /**
         * Example: crc 0x1f becomes "0000001f"; CRC32 values never exceed eight hex digits, so
         * exactly eight bytes are overwritten. The clone leaves originalBytes untouched, and
         * matchesLive carries over from the live parse.
         */
        ManifestInfo withArchiveCrc(long crc) {
            String replacement = String.format(Locale.ROOT, "%08x", crc);
            byte[] replaced = originalBytes.clone();
            byte[] replacementBytes = replacement.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(replacementBytes, 0, replaced, crcOffset, replacementBytes.length);
            return new ManifestInfo(path, originalBytes, replaced, crcOffset, matchesLive);
        }
    }
}
