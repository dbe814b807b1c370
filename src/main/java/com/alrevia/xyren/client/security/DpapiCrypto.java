/*
 * Protects and unprotects byte arrays with Windows DPAPI in the current user's scope, first
 * through direct Crypt32 calls via LWJGL and, if those fail in any way, through a PowerShell child
 * process running the ProtectedData class. Both routes take input of 1 to 65536 bytes; native
 * output is refused above 131072 bytes, and the PowerShell route stops reading once its output
 * passes that size. The PowerShell route sends the data Base64-encoded as one line on standard
 * input and reads Base64 back, wiping the temporary encoded and raw copies it makes.
 */
package com.alrevia.xyren.client.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.system.windows.Crypt32;
import org.lwjgl.system.windows.DATA_BLOB;
import org.lwjgl.system.windows.WinBase;

final class DpapiCrypto {
    private static final int MAX_OUTPUT_SIZE = 128 * 1024;
    /**
     * Reads one Base64 line, protects it for the current user, and writes the result as Base64
     * with no trailing newline.
     */
    private static final String PROTECT_SCRIPT =
            "$v=[Console]::In.ReadLine();"
                    + "$p=[Convert]::FromBase64String($v);"
                    + "$c=[Security.Cryptography.ProtectedData]::Protect($p,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);"
                    + "[Console]::Out.Write([Convert]::ToBase64String($c))";
    private static final String UNPROTECT_SCRIPT =
            "$v=[Console]::In.ReadLine();"
                    + "$c=[Convert]::FromBase64String($v);"
                    + "$p=[Security.Cryptography.ProtectedData]::Unprotect($c,$null,[Security.Cryptography.DataProtectionScope]::CurrentUser);"
                    + "[Console]::Out.Write([Convert]::ToBase64String($p))";

    private DpapiCrypto() {
    }

    static byte[] protect(byte[] plaintext) throws Exception {
        return cryptWithFallback(true, PROTECT_SCRIPT, plaintext);
    }

    static byte[] unprotect(byte[] encrypted) throws Exception {
        return cryptWithFallback(false, UNPROTECT_SCRIPT, encrypted);
    }

    /**
     * LinkageError is caught as well, so a native library that cannot be loaded still falls
     * through to PowerShell; if that also fails, the native error is attached as suppressed to the
     * one thrown.
     */
    private static byte[] cryptWithFallback(boolean encrypt, String script, byte[] data) throws Exception {
        checkInput(data);
        try {
            return cryptNative(encrypt, data);
        } catch (Exception | LinkageError nativeError) {
            try {
                return runPowerShell(script, data);
            } catch (Exception helperError) {
                helperError.addSuppressed(nativeError);
                throw helperError;
            }
        }
    }

    /**
     * The input is copied into a native heap buffer, which is freed when the try block exits.
     */
    private static byte[] cryptNative(boolean encrypt, byte[] data) throws IOException {
        ByteBuffer input = MemoryUtil.memAlloc(data.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // flip sets the limit to data.length, so the blob built from this buffer covers
            // exactly the input bytes.
            input.put(data).flip();

            DATA_BLOB in = DATA_BLOB.calloc(stack).pbData(input);
            // Left zeroed for DPAPI to fill; on success it points at memory the system allocated,
            // which has to be released with LocalFree.
            DATA_BLOB out = DATA_BLOB.calloc(stack);
            // Flag 1 forbids any DPAPI user interface.
            boolean ok = encrypt
                    ? Crypt32.CryptProtectData(in, (ByteBuffer) null, null, 0L, null, 1, out)
                    : Crypt32.CryptUnprotectData(in, (PointerBuffer) null, null, 0L, null, 1, out);
            if (!ok) {
                throw new IOException("native DPAPI failed with Windows error " + WinBase.GetLastError());
            }

            int outputSize = out.cbData();
            ByteBuffer outputBuffer = out.pbData();
            // Output of zero bytes, over 131072 bytes, or shorter than its stated size is
            // rejected, freeing the system buffer first so it does not leak.
            if (outputSize <= 0 || outputSize > MAX_OUTPUT_SIZE
                    || outputBuffer == null || outputBuffer.remaining() < outputSize) {
                if (outputBuffer != null) {
                    WinBase.LocalFree(MemoryUtil.memAddress(outputBuffer));
                }
                throw new IOException("native DPAPI returned invalid output");
            }
            // The address is taken before get advances the buffer position, so LocalFree receives
            // the start of the block.
            long pointer = MemoryUtil.memAddress(outputBuffer);
            try {
                byte[] output = new byte[outputSize];
                outputBuffer.get(output);
                return output;
            } finally {
                WinBase.LocalFree(pointer);
            }
        } finally {
            // Runs on every exit, including the DPAPI failure path, so the native input copy is
            // always released.
            MemoryUtil.memFree(input);
        }
    }

    private static byte[] runPowerShell(String script, byte[] data) throws Exception {
        // Standard error is merged into standard output, so any error text reaches the Base64
        // decoder and is rejected there.
        Process process = new ProcessBuilder(
                "powershell.exe",
                "-NoLogo",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script
        ).redirectErrorStream(true).start();

        byte[] encoded = null;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        AtomicReference<IOException> readerError = new AtomicReference<IOException>();
        // Drains the child's output at the same time as input is written, so the child cannot
        // stall on a full pipe; it stops with an error once more than 131072 bytes arrive.
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream input = process.getInputStream()) {
                    byte[] buffer = new byte[1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        if (output.size() + count > MAX_OUTPUT_SIZE) {
                            throw new IOException("DPAPI output exceeded limit");
                        }
                        output.write(buffer, 0, count);
                    }
                } catch (IOException ex) {
                    readerError.set(ex);
                }
            }
        }, "Xyren-DPAPI-Output");
        // A daemon thread, so a reader stuck on a hung child does not keep the JVM running.
        reader.setDaemon(true);
        reader.start();

        try {
            encoded = Base64.getEncoder().encode(data);
            // Closing the stream after the newline ends the script's ReadLine and signals end of
            // input.
            try (OutputStream input = process.getOutputStream()) {
                input.write(encoded);
                input.write('\n');
            }
        } catch (Exception ex) {
            // On a write failure the child is killed and the reader gets up to one second to
            // finish before the error is rethrown.
            process.destroyForcibly();
            reader.join(1000);
            throw ex;
        } finally {
            if (encoded != null) {
                Arrays.fill(encoded, (byte) 0);
            }
        }

        // The child gets 5 seconds after input is sent; the reader then gets one more second, and
        // a reader still running counts as failure.
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            reader.join(1000);
            throw new IOException("DPAPI helper timed out");
        }
        reader.join(1000);
        if (reader.isAlive()) {
            process.destroyForcibly();
            throw new IOException("DPAPI output reader did not finish");
        }
        if (readerError.get() != null) {
            process.destroy();
            throw readerError.get();
        }
        if (process.exitValue() != 0) {
            process.destroy();
            throw new IOException("DPAPI helper failed");
        }

        byte[] raw = output.toByteArray();
        try {
            int start = 0;
            int end = raw.length;
            // Strips leading and trailing bytes up to and including space, such as CR and LF.
            // Example: six bytes ending in CR and LF trim to four Base64 characters, which decode
            // to three bytes.
            while (start < end && raw[start] <= ' ') {
                start++;
            }
            while (end > start && raw[end - 1] <= ' ') {
                end--;
            }
            // A copy is made only when something was trimmed; the untrimmed array is wiped at once
            // and the finally block wipes the copy.
            if (start != 0 || end != raw.length) {
                byte[] trimmed = Arrays.copyOfRange(raw, start, end);
                Arrays.fill(raw, (byte) 0);
                raw = trimmed;
            }
            return Base64.getDecoder().decode(raw);
        } catch (IllegalArgumentException ex) {
            // Malformed Base64 is reported as an IOException, so callers see one failure type.
            throw new IOException("DPAPI helper returned invalid output", ex);
        } finally {
            Arrays.fill(raw, (byte) 0);
            process.destroy();
        }
    }

    private static void checkInput(byte[] data) throws IOException {
        // Applied to both protect and unprotect input before either route is tried.
        if (data == null || data.length == 0 || data.length > 64 * 1024) {
            throw new IOException("invalid DPAPI input");
        }
    }
}
