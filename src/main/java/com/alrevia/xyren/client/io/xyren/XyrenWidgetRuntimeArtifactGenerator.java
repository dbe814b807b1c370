/*
 * Builds the merged widget archive and writes it gzip-compressed to the single path given on the
 * command line. It loads the source archive, runs post-link synthesis, merges the synthesized
 * bytes and overlay onto the source, and refuses to write unless the merged SHA-256 equals one
 * fixed digest. It then prints the merged and compressed digests and sizes along with the absolute
 * output path.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

/**
 * Command-line tool that writes the gzip-compressed merged widget archive to the given path after
 * checking the merged archive's SHA-256.
 */
public final class XyrenWidgetRuntimeArtifactGenerator {

    public static void main(String[] arguments) throws Exception {
        if (arguments.length != 1) {
            throw new IllegalArgumentException(
                "usage: XyrenWidgetRuntimeArtifactGenerator <output.gz>");
        }
        // The same source bytes go into synthesis and then into the merge, in that order.
        byte[] source = ArchiveUtil.loadArchive();
        XyrenWidgetPostLinkSynthesis.SynthesisOutput synthesis =
            XyrenWidgetPostLinkSynthesis.synthesize(source);
        byte[] merged = XyrenWidgetArchive22Overlay
            .merge(
                source, synthesis.bytes(), synthesis.overlay
            )
            .copyBytes();
        String mergedDigest = ArchiveUtil.sha256Hex(merged);
        // This fixed digest equals the PAYLOAD_SHA256 that the widget pixel adapter requires of
        // its bindings' merged runtime; a mismatch stops the tool before any file is written.
        if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(mergedDigest)) {
            throw new IOException("generated merged archive SHA-256 changed: " + mergedDigest);
        }
        byte[] compressed = gzip(merged);
        // Relative paths are resolved against the working directory and normalized, so the printed
        // output path is absolute.
        Path output = Paths.get(arguments[0]).toAbsolutePath().normalize();
        Path parent = output.getParent();
        if (parent != null) Files.createDirectories(parent);
        // Any existing file at the path is truncated and overwritten.
        Files.write(output, compressed);
        System.out.println("mergedSha256=" + mergedDigest);
        System.out.println("mergedBytes=" + merged.length);
        System.out.println("compressedSha256=" + ArchiveUtil.sha256Hex(compressed));
        System.out.println("compressedBytes=" + compressed.length);
        System.out.println("output=" + output);
    }

    private static byte[] gzip(byte[] bytes) throws IOException {
        // The size hint only sets the starting capacity; the stream grows as needed.
        ByteArrayOutputStream output = new ByteArrayOutputStream(bytes.length / 8);
        GZIPOutputStream writer = new GZIPOutputStream(output);
        try {
            writer.write(bytes);
        } finally {
            // close writes the gzip trailer, so it must run before toByteArray or the result would
            // be truncated.
            writer.close();
        }
        return output.toByteArray();
    }

    private XyrenWidgetRuntimeArtifactGenerator() {}
}
