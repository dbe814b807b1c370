/*
 * Performs the same pinned load as ArchiveUtil for a different resource, with the reading and
 * closing inlined into loadArchive and one bounded reader shared by the compressed and expanded
 * stages. The compressed bytes are read up to compressedSize and checked for length and SHA-256,
 * then inflated through GZIPInputStream up to expandedSize and checked again. Hashing goes through
 * ArchiveUtil.sha256Hex, so both classes compare digests in the same lower-case hex form.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Loads the pinned merged widget-22 archive.
 */
public final class MergedArchiveLoader {

    public static final String expandedSha256 =
        "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";
    /**
     * Same value as ArchiveUtil.expandedSize but paired with a different digest, so the two
     * expanded archives have equal byte counts and different contents.
     */
    public static final int expandedSize = 3916298;
    public static final String compressedSha256 =
        "77bbac4e3b5f9baebc04cad0b8d598ab9e8bb337eb972767e18ddff656d6c0e3";
    public static final int compressedSize = 400261;
    public static final String resourcePath =
        "/xyren-widget22-merged-fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc.gz";

    /**
     * Loads the archive from the client jar.
     *
     * The loader closes both streams and verifies compressed and expanded
     * size and digest before returning the bytes.
     */
    public static byte[] loadArchive() throws IOException {
        // The leading slash resolves from the classpath root; a null result means the resource is
        // absent and becomes an IOException.
        InputStream resource = MergedArchiveLoader.class.getResourceAsStream(resourcePath);
        if (resource == null) {
            throw new IOException(
                "missing pinned merged archive-22 resource " + resourcePath);
        }

        byte[] compressed;

        try {

            compressed = readBounded(resource, compressedSize, "compressed merged archive 22");
        }
        finally {

            // Closed before verification, so a digest failure leaves no resource stream open.
            resource.close();
        }
        verifyDigest(compressed, compressedSize, compressedSha256, "compressed merged archive 22");

        // The constructor parses the gzip header immediately, so non-gzip bytes fail here with an
        // IOException before the try block.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(compressed));

        byte[] expanded;

        try {

            expanded = readBounded(gzip, expandedSize, "merged archive 22");
        }
        finally {

            gzip.close();
        }

        verifyDigest(expanded, expandedSize, expandedSha256, "merged archive 22");
        return expanded;
    }

    /**
     * Reads until -1 and keeps every byte. The ceiling is checked after each write: with maxBytes
     * 400261, a total of 400261 passes and 400262 throws, and at most one 8192-byte chunk over the
     * limit is held. It never closes input; the caller does that.
     */
    private static byte[] readBounded(InputStream input, int maxBytes, String description)
            throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(maxBytes);
        byte[] scratch = new byte[8192];

        int read;
        while ((read = input.read(scratch)) != -1) {

            // A zero count is skipped; only -1 ends the loop.
            if (read == 0)
                continue;

            output.write(scratch, 0, read);

            if (output.size() > maxBytes)
                throw new IOException(description + " is oversized");
        }

        return output.toByteArray();
    }

    private static void verifyDigest(byte[] data, int expectedLength,
                                     String expectedSha256, String description)
            throws IOException {

        // Length is checked before hashing, and either mismatch becomes an IOException carrying
        // the expected and actual values.
        if (data.length != expectedLength)
            throw new IOException(description + " byte count changed: expected=" +
                                  expectedLength + ", actual=" + data.length);

        String actualSha256 = ArchiveUtil.sha256Hex(data);

        if (!expectedSha256.equals(actualSha256))
            throw new IOException(description + " SHA-256 changed: expected=" +
                                  expectedSha256 + ", actual=" + actualSha256);
    }

    private MergedArchiveLoader() {}
}
