/*
 * Runs an external credential-store command as a child process, feeds it optional input on stdin,
 * and returns its combined stdout and stderr only when it exits with status zero. Both
 * package-level entry points go through one private runner. That runner starts a daemon reader
 * thread over readBounded before writing any input, then waits up to five seconds for the child to
 * exit and one more second for the reader's result. decodeOutput turns a returned buffer into a
 * single trimmed ASCII line, and it maps the null from a tolerated failure to an empty string.
 */
package com.alrevia.xyren.client.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Runs credential-store helper processes with bounded time and output. */
final class CredentialHelper {
    private static final int MAX_OUTPUT_BYTES = 16 * 1024;

    private CredentialHelper() {
    }

    /**
     * Appends a newline after any input and caps output at 16 KiB.
     */
    static byte[] runHelper(List<String> command, byte[] input, boolean tolerateFailure)
            throws Exception {
        return runHelperProcess(command, input, tolerateFailure, true, MAX_OUTPUT_BYTES);
    }

    /**
     * Sends input exactly as given, with no trailing newline, and uses the caller's own output
     * cap.
     */
    static byte[] runHelperWithLimit(
            List<String> command, byte[] input, boolean tolerateFailure, int maxOutputBytes)
            throws Exception {
        return runHelperProcess(command, input, tolerateFailure, false, maxOutputBytes);
    }

    private static byte[] runHelperProcess(
            List<String> command, byte[] input, boolean tolerateFailure,
            boolean terminateInput, int maxBytes) throws Exception {
        // Zero or negative limits are refused before any process is started.
        if (maxBytes <= 0) throw new IllegalArgumentException("invalid credential helper output limit");
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        /* Concurrent, capped draining avoids a full-pipe deadlock without an
         * unbounded secret-bearing child-output buffer. */
        FutureTask<byte[]> output = new FutureTask<>(() -> readBounded(process.getInputStream(), maxBytes));
        Thread outputReader = new Thread(output, "xyren-credential-helper-output");
        outputReader.setDaemon(true);
        outputReader.start();
        try {
            // Closing the stream here, even with null input, gives the child end-of-file on stdin,
            // so a helper that reads until EOF can finish.
            try (OutputStream writer = process.getOutputStream()) {
                if (input != null) {
                    writer.write(input);
                    /* Optionally end the input with a newline. */
                    if (terminateInput) writer.write('\n');
                }
            }
            // On timeout the child is killed and no output is read or returned.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IOException("credential-store helper timed out");
            }
            byte[] childOutput;
            try {
                childOutput = output.get(1, TimeUnit.SECONDS);
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                // Checked causes from the reader, such as the over-limit IOException from
                // readBounded, are rethrown as they are; only non-Exception throwables get
                // wrapped.
                if (cause instanceof Exception) throw (Exception) cause;
                throw new IOException("credential-store helper output failed", cause);
            }
            if (process.exitValue() == 0) return childOutput;
            /* Retain no child bytes on failure. */
            Arrays.fill(childOutput, (byte) 0);
            if (tolerateFailure) return null;
            throw new IOException("credential-store helper failed");
        } finally {
            // Runs on every path, so a timed-out, failed or successful child is asked to stop, and
            // the reader thread is interrupted.
            process.destroy();
            output.cancel(true);
        }
    }

    static String decodeOutput(byte[] output) throws IOException {
        // A tolerated failure returns null, so null reads as no value.
        if (output == null) return "";
        // trim strips surrounding whitespace, including a helper's trailing newline: "abc\n"
        // becomes "abc", while "a\nb" keeps its inner newline and is rejected below.
        String value = new String(output, StandardCharsets.US_ASCII).trim();
        /* Reject multi-line output rather than altering it. */
        if (value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            throw new IOException("credential-store output is malformed");
        }
        return value;
    }

    private static byte[] readBounded(InputStream source, int maxBytes) throws IOException {
        try (InputStream in = source; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[1024];
            int read;
            while ((read = in.read(chunk)) != -1) {
                // The check runs before each write, so the buffer never exceeds maxBytes: with a
                // 16384 limit exactly 16384 bytes pass, and one more byte throws.
                if (out.size() + read > maxBytes) {
                    throw new IOException("credential-store output exceeded limit");
                }
                out.write(chunk, 0, read);
            }
            return out.toByteArray();
        }
    }
}
