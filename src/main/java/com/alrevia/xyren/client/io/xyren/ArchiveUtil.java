/*
 * Reads a gzip resource from the classpath, checks its exact byte count and SHA-256 against pinned
 * constants, expands it, and checks the expanded bytes the same way before returning them.
 * loadArchive runs the steps in order: readResource caps the compressed read at compressedSize,
 * gunzip caps output at expandedSize, and verifyDigest rejects any length or hash mismatch with an
 * IOException that names both values. sha256Hex is public and MergedArchiveLoader also uses it.
 * Nothing is cached, so every call rereads and rehashes the resource.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

/** Loads the audited widget-22 archive built into the client jar. */
public final class ArchiveUtil {
    /**
     * Lower-case hex, the form sha256Hex produces; the equals() in verifyDigest is case-sensitive,
     * so an upper-case value here would never match.
     */
    public static final String expandedSha256 =
        "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";
    /**
     * verifyDigest demands exactly this many expanded bytes, and gunzip also uses it as its
     * ceiling, so excess output fails during inflation rather than after.
     */
    public static final int expandedSize = 3916298;
    public static final String compressedSha256 =
        "ca0b90149e1ec9f1e7fb535e4fd5832597120ad7f4bb41ddd7eb2d7baf898137";
    /**
     * Serves as the initial buffer capacity and the read ceiling in readResource, and as the exact
     * length verifyDigest requires.
     */
    public static final int compressedSize = 400257;
    /**
     * The leading slash makes Class.getResourceAsStream resolve from the classpath root rather
     * than this package; the file name embeds the same hex as expandedSha256, so replacing the
     * archive means changing both.
     */
    public static final String resourcePath =
        "/xyren-widget22-7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4.gz";

    /**
     * No instances; every member is static.
     */
    private ArchiveUtil() {}

    public static byte[] loadArchive() throws IOException {
        byte[] compressed = readResource();
        // Checking the compressed bytes first rejects a damaged or swapped resource before any
        // inflation work.
        verifyDigest(compressed, compressedSize, compressedSha256, "compressed archive 22");
        byte[] expanded = gunzip(compressed, expandedSize);
        verifyDigest(expanded, expandedSize, expandedSha256, "archive 22");
        return expanded;
    }

    public static String sha256Hex(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("SHA-256 input is null");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder out = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff and not
                // ffffffff; the 32 digest bytes give 64 characters.
                out.append(String.format("%02x", Integer.valueOf(b & 0xff)));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java SE requires every platform to provide SHA-256, so this wrap is not expected to
            // surface.
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    private static byte[] readResource() throws IOException {
        InputStream stream = ArchiveUtil.class.getResourceAsStream(resourcePath);
        if (stream == null) {
            throw new IOException("missing audited archive-22 resource " + resourcePath);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(compressedSize);
            byte[] scratch = new byte[8192];
            int read;
            // Size is checked after each write, so at most one 8192-byte chunk past compressedSize
            // is buffered before the exception; reaching exactly compressedSize is allowed.
            while ((read = stream.read(scratch)) != -1) {
                if (read == 0) {
                    continue;
                }
                out.write(scratch, 0, read);
                if (out.size() > compressedSize) {
                    throw new IOException("compressed archive 22 is oversized");
                }
            }
            return out.toByteArray();
        } finally {
            stream.close();
        }
    }

    private static byte[] gunzip(byte[] compressed, int maxExpanded) throws IOException {
        // The GZIPInputStream constructor reads the gzip header at once, so non-gzip input throws
        // an IOException here, before the try.
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(compressed));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(maxExpanded);
            byte[] scratch = new byte[8192];
            int read;
            while ((read = in.read(scratch)) != -1) {
                if (read == 0) {
                    continue;
                }
                out.write(scratch, 0, read);
                // A stream that inflates far past the pin stops within one chunk of maxExpanded; a
                // shorter result passes here and is caught by the exact-length check in
                // verifyDigest.
                if (out.size() > maxExpanded) {
                    throw new IOException("archive 22 expands beyond audited size");
                }
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static void verifyDigest(
        byte[] data,
        int expectedLength,
        String expectedSha256,
        String label
    ) throws IOException {
        // Length is compared first because it is free, while hashing walks the whole array.
        if (data.length != expectedLength) {
            throw new IOException(label + " byte count changed: expected=" + expectedLength +
                ", actual=" + data.length);
        }
        String actual = sha256Hex(data);
        if (!expectedSha256.equals(actual)) {
            throw new IOException(label + " SHA-256 changed: expected=" + expectedSha256 +
                ", actual=" + actual);
        }
    }
}
