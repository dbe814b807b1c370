/*
 * Runs one device-key sign-in through the system browser on a background thread. It posts "start",
 * checks the returned device code, display code and handoff URL, passes the code and URL to the
 * callback and opens the URL, then posts "poll" until the website reports an outcome or the
 * clamped deadline passes. The activeRequest reference allows only one open request at a time. It
 * also decides delivery: a result reaches the callback only if its request is still the one stored
 * there. So after cancel() no success or failure is delivered, and each request gets at most one
 * final callback.
 */
package com.alrevia.xyren.client.security;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.JsonWriter;
import com.alrevia.xyren.client.ServerEndpoints;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

/** Device-key verification in the system browser, polling the website for the result. */
public final class BrowserPasskeyProvider implements XyrenPasskeys.PasskeyProvider {
    /**
     * Returning false, or throwing a RuntimeException, ends the request with UNAVAILABLE through
     * openInBrowser.
     */
    public interface BrowserOpener {
        boolean openUrl(String url);
    }

    /**
     * post appends the operation name ("start" or "poll") directly to this prefix, so the prefix
     * keeps its trailing slash.
     */
    private static final String apiPath =
            ServerEndpoints.siteUrl("/api/game-auth/passkey/browser/");
    /** The handoff page's origin: the website -Dxyren.siteUrl points at (the account API stand-in), else the portal. */
    private static final URI expectedOrigin = URI.create(System.getProperty("xyren.siteUrl", "https://auth-portal.example"));
    /**
     * Compared with String.equals against the parsed URI path, so case and any trailing slash must
     * match exactly.
     */
    private static final String expectedPath = "/game-auth/device-key";
    private static final int CONNECT_TIMEOUT_MS = 12_000;
    private static final int READ_TIMEOUT_MS = 20_000;
    /**
     * Sleep between polls. With the 180 second cap on expires_in, this allows at most 120 polls
     * per request, fewer once request time is counted.
     */
    private static final int POLL_INTERVAL_MS = 1_500;
    /**
     * readBody counts bytes across all reads and throws once the total passes 65536; post reports
     * that as a NETWORK failure.
     */
    private static final int MAX_RESPONSE_BYTES = 64 * 1024;
    /**
     * Upper bound for the server's expires_in; runRequest clamps the value into the range 1 to 180
     * seconds.
     */
    private static final int MAX_EXPIRES_SECONDS = 180;

    private final BrowserOpener browserOpener;
    private final String threadName;
    private final String userAgent;
    /**
     * Non-null exactly while a request is open. compareAndSet on it both claims the single slot
     * and decides which path may deliver the final callback.
     */
    private final AtomicReference<RequestState> activeRequest = new AtomicReference<>();

    public BrowserPasskeyProvider(
            BrowserOpener browserOpener, String clientName, String clientVersion) {
        // Names are trimmed before use, so a blank name or version is rejected rather than
        // producing an empty user agent part.
        if (browserOpener == null || clientName == null || clientName.trim().isEmpty()
                || clientVersion == null || clientVersion.trim().isEmpty()) {
            throw new IllegalArgumentException("browser device-key services are required");
        }
        this.browserOpener = browserOpener;
        // For example, clientName " Game " and version "1.2" give the thread name
        // "Xyren-Game-DeviceKey" and the user agent "Xyren-Game/1.2".
        threadName = "Xyren-" + clientName.trim() + "-DeviceKey";
        userAgent = "Xyren-" + clientName.trim() + "/" + clientVersion.trim();
    }

    @Override
    public boolean isAvailable() {
        return activeRequest.get() == null;
    }

    @Override
    public void start(
            XyrenPasskeys.PasskeyRequest requestData, XyrenPasskeys.PasskeyCallback callback) {
        RequestState request = new RequestState();
        // The atomic claim from null means a second start while one is open fails at once, on the
        // caller's thread, and leaves the open request untouched.
        if (!activeRequest.compareAndSet(null, request)) {
            callback.onFailure(XyrenPasskeys.FailureKind.UNAVAILABLE,
                    "A device-key request is already open.");
            return;
        }
        Thread thread = new Thread(() -> runRequest(request, requestData, callback), threadName);
        // Daemon, so a pending poll or sleep does not keep the JVM alive on exit.
        thread.setDaemon(true);
        // The thread is stored before it starts so cancel can interrupt it. If cancel runs before
        // this assignment, it finds no thread, but the cancelled flag still stops the loop at its
        // next isCurrent check.
        request.thread = thread;
        thread.start();
    }

    @Override
    public void cancel() {
        // Clearing the reference first makes every later compareAndSet in fail or
        // completeVerification miss, so nothing is reported after a cancel. The interrupt wakes
        // the poll sleep.
        RequestState request = activeRequest.getAndSet(null);
        if (request == null) {
            return;
        }
        request.cancelled = true;
        Thread thread = request.thread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Each exit either returns silently, because the request is no longer current, or goes through
     * fail or completeVerification, which deliver only while the request is still active.
     */
    private void runRequest(RequestState request, XyrenPasskeys.PasskeyRequest requestData,
            XyrenPasskeys.PasskeyCallback callback) {
        try {
            JsonValue started = post("start", buildStartBody(requestData));
            if (!"pending".equals(started.getString("status", ""))) {
                throw new PasskeyFailure(XyrenPasskeys.FailureKind.REJECTED,
                        "The website did not start a device-key request.");
            }
            String deviceCode = started.getString("device_code", "");
            String code = started.getString("verification_code", "");
            String handoff = started.getString("approve_url", "");
            // For example, expires_in 600 becomes 180, and a missing field, 0 or -5 becomes 1
            // second.
            int expiresIn = Math.max(1,
                    Math.min(MAX_EXPIRES_SECONDS, started.getInt("expires_in", 0)));
            // The display code is two groups of four characters from an alphabet without I, O, 0
            // or 1. The handoff URL must pass isValidHandoffUrl before it is shown or opened.
            if (!deviceCode.matches("^[A-Za-z0-9]{32,128}$")
                    || !code.matches("^[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}$")
                    || !isValidHandoffUrl(handoff)) {
                throw new PasskeyFailure(XyrenPasskeys.FailureKind.REJECTED,
                        "The website returned an invalid device-key handoff.");
            }
            // A cancel during the start request ends here without notice or callback.
            if (!isCurrent(request)) {
                return;
            }
            // The notice goes out before the browser opens, so the user sees the code even if
            // opening fails.
            callback.onNotice(code, handoff);
            if (!openInBrowser(handoff)) {
                throw new PasskeyFailure(XyrenPasskeys.FailureKind.UNAVAILABLE,
                        "Could not open the system browser for device-key verification.");
            }
            // The deadline is counted from the local clock after the start reply, not from when
            // the website created the request.
            long deadlineMillis = System.currentTimeMillis() + expiresIn * 1000L;
            int networkFailures = 0;
            while (isCurrent(request) && System.currentTimeMillis() < deadlineMillis) {
                try {
                    Thread.sleep(POLL_INTERVAL_MS);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag and exits without a callback. A cancel has
                    // already cleared activeRequest, so fail would deliver nothing anyway.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (!isCurrent(request)) {
                    return;
                }
                JsonValue poll;
                try {
                    poll = post("poll", buildPollBody(deviceCode));
                    networkFailures = 0;
                } catch (PasskeyFailure failure) {
                    // Tolerates two NETWORK failures in a row. The third in a row is thrown, and
                    // any successful poll resets the count. For example: fail, fail, ok, fail,
                    // fail, fail throws on the sixth poll.
                    if (failure.kind == XyrenPasskeys.FailureKind.NETWORK && ++networkFailures < 3) {
                        continue;
                    }
                    throw failure;
                }
                // A missing status defaults to "expired", so it falls through to the EXPIRED
                // failure below, as does any status not checked here.
                String status = poll.getString("status", "expired");
                if ("pending".equals(status)) {
                    continue;
                }
                if ("verified".equals(status)) {
                    completeVerification(request, callback, poll);
                    return;
                }
                if ("cancelled".equals(status)) {
                    throw new PasskeyFailure(XyrenPasskeys.FailureKind.CANCELED,
                            "Device-key verification was canceled in the browser.");
                }
                if ("rejected".equals(status)) {
                    throw new PasskeyFailure(XyrenPasskeys.FailureKind.REJECTED,
                            extractError(poll, "The website rejected this device key."));
                }
                throw new PasskeyFailure(XyrenPasskeys.FailureKind.EXPIRED,
                        "The browser device-key request expired.");
            }
            // The loop ended at the deadline. This is reported as EXPIRED only if the request was
            // not cancelled meanwhile.
            if (isCurrent(request)) {
                throw new PasskeyFailure(XyrenPasskeys.FailureKind.EXPIRED,
                        "The browser device-key request expired.");
            }
        } catch (PasskeyFailure failure) {
            fail(request, callback, failure.kind, failure.getMessage());
        } catch (RuntimeException unexpected) {
            // Any unexpected runtime error, such as a parse problem in a reply, is reported to the
            // user as a network failure with a generic message.
            fail(request, callback, XyrenPasskeys.FailureKind.NETWORK,
                    "Could not contact the website for device-key verification.");
        }
    }

    /**
     * Checks that the token is 32 to 2048 characters and that the expiry parses and lies in the
     * future, as epoch seconds. The token reaches onSuccess only if no cancel or other path has
     * cleared the request first.
     */
    private void completeVerification(RequestState request,
            XyrenPasskeys.PasskeyCallback callback, JsonValue response)
            throws PasskeyFailure {
        String token = response.getString("shift_token", "");
        String expiresAtText = response.getString("absolute_expires_at", "");
        if (token.length() < 32 || token.length() > 2048) {
            throw new PasskeyFailure(XyrenPasskeys.FailureKind.REJECTED,
                    "The website returned an invalid game authorization.");
        }
        long expiresAt;
        try {
            expiresAt = parseExpiry(expiresAtText);
        } catch (RuntimeException invalidExpiry) {
            throw new PasskeyFailure(XyrenPasskeys.FailureKind.REJECTED,
                    "The website returned an invalid game authorization.");
        }
        // An expiry equal to the current second already counts as expired.
        if (expiresAt <= System.currentTimeMillis() / 1000L) {
            throw new PasskeyFailure(XyrenPasskeys.FailureKind.EXPIRED,
                    "The device-key authorization expired.");
        }
        if (activeRequest.compareAndSet(request, null)) {
            callback.onSuccess(token, expiresAt);
        }
    }

    /**
     * Tries the pattern with milliseconds first, then the one without. Parsing is strict, and both
     * patterns require an offset such as Z or +02:00. Returns epoch seconds; throws
     * IllegalArgumentException when neither pattern fits.
     */
    static long parseExpiry(String text) {
        for (String pattern : new String[] {
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX"
        }) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be consumed, so trailing characters after the offset reject the
            // value under both patterns.
            if (date != null && position.getIndex() == text.length()) {
                return date.getTime() / 1000L;
            }
        }
        throw new IllegalArgumentException("invalid ISO-8601 timestamp");
    }

    private void fail(RequestState request, XyrenPasskeys.PasskeyCallback callback,
            XyrenPasskeys.FailureKind kind, String message) {
        // Delivers only if this request is still active, so a failure that races a cancel or a
        // success is dropped.
        if (activeRequest.compareAndSet(request, null)) {
            callback.onFailure(kind, message);
        }
    }

    private boolean isCurrent(RequestState request) {
        // Both checks are needed: cancelled catches a cancel whose reference was later reused, and
        // the reference comparison catches a request that has already finished.
        return !request.cancelled && activeRequest.get() == request;
    }

    private static JsonValue buildStartBody(XyrenPasskeys.PasskeyRequest requestData) {
        JsonValue value = new JsonValue(JsonValue.ValueType.object);
        value.addChild("challenge_id", new JsonValue(requestData.challengeId.toString()));
        value.addChild("resume_token", new JsonValue(requestData.resumeToken));
        // The version number is sent as a JSON string, not a number.
        value.addChild("client_version", new JsonValue(Integer.toString(requestData.clientVersion)));
        return value;
    }

    private static JsonValue buildPollBody(String deviceCode) {
        JsonValue value = new JsonValue(JsonValue.ValueType.object);
        value.addChild("device_code", new JsonValue(deviceCode));
        return value;
    }

    /**
     * Maps responses to failure kinds. A message mentioning "expired" or "no longer" gives
     * EXPIRED; otherwise 5xx or 429 gives NETWORK, and other non-2xx codes give REJECTED. For
     * example, a 429 saying "slow down" becomes NETWORK, which the poll loop retries. I/O errors
     * and 2xx replies that are not objects also become NETWORK.
     */
    private JsonValue post(String operation, JsonValue body) throws PasskeyFailure {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(apiPath + operation).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // Redirects are not followed, so a 3xx arrives as a non-2xx status and is classified
            // like any other rejection.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("User-Agent", userAgent);

            byte[] encoded = body.toJson(JsonWriter.OutputType.json)
                    .getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the exact byte count as Content-Length instead of buffering
            // or chunking.
            connection.setFixedLengthStreamingMode(encoded.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(encoded);
            }

            int statusCode = connection.getResponseCode();
            // The error stream can be null; readBody then returns "", and the response becomes an
            // empty object.
            InputStream input = statusCode >= 200 && statusCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = readBody(input);
            // An empty body becomes an empty object, so extractError falls back to its default
            // message.
            JsonValue response = text.isEmpty() ? new JsonValue(JsonValue.ValueType.object)
                    : new JsonReader().parse(text);
            if (statusCode < 200 || statusCode >= 300) {
                String message = extractError(response, "The website rejected this device-key request.");
                String lower = message.toLowerCase(Locale.ROOT);
                XyrenPasskeys.FailureKind kind = lower.contains("expired")
                        || lower.contains("no longer")
                        ? XyrenPasskeys.FailureKind.EXPIRED
                        : statusCode >= 500 || statusCode == 429
                        ? XyrenPasskeys.FailureKind.NETWORK
                        : XyrenPasskeys.FailureKind.REJECTED;
                throw new PasskeyFailure(kind, message);
            }
            if (!response.isObject()) {
                throw new IOException("device-key response is not an object");
            }
            return response;
        } catch (PasskeyFailure failure) {
            // Rethrown as is, so the classified kind is not replaced by the generic NETWORK
            // mapping below.
            throw failure;
        } catch (IOException | RuntimeException exception) {
            throw new PasskeyFailure(XyrenPasskeys.FailureKind.NETWORK,
                    "Could not contact the website for device-key verification.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readBody(InputStream input) throws IOException {
        if (input == null) {
            return "";
        }
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int total = 0;
            while (true) {
                int count = stream.read(buffer);
                if (count < 0) {
                    return new String(output.toByteArray(), StandardCharsets.UTF_8);
                }
                total += count;
                // The limit is checked before the chunk is written, so the buffer never holds more
                // than the limit.
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("device-key response is too large");
                }
                output.write(buffer, 0, count);
            }
        }
    }

    /**
     * Looks in "error" first, then the first child of errors.credential, then "message". Line
     * breaks become spaces and the text is trimmed. An empty or over-200-character result returns
     * the fallback.
     */
    private static String extractError(JsonValue response, String fallback) {
        String message = response == null ? "" : response.getString("error", "");
        if (message.isEmpty() && response != null) {
            JsonValue errors = response.get("errors");
            JsonValue credentialError = errors == null ? null : errors.get("credential");
            if (credentialError != null && credentialError.child != null) {
                message = credentialError.child.asString();
            }
        }
        if (message.isEmpty() && response != null) {
            message = response.getString("message", "");
        }
        message = message.replace('\n', ' ').replace('\r', ' ').trim();
        return !message.isEmpty() && message.length() <= 200 ? message : fallback;
    }

    static boolean isValidHandoffUrl(String value) {
        try {
            URI uri = URI.create(value);
            // Accepts only the expected origin's scheme, host and port (the default port or 443 for
            // https://auth-portal.example) and the exact path. It must have no user info or
            // fragment, and the query must be exactly c= plus 64 letters or digits.
            return expectedOrigin.getScheme().equalsIgnoreCase(uri.getScheme())
                    && expectedOrigin.getHost().equalsIgnoreCase(uri.getHost())
                    && (uri.getPort() == expectedOrigin.getPort() || expectedOrigin.getPort() == -1 && uri.getPort() == 443)
                    && uri.getUserInfo() == null
                    && uri.getFragment() == null
                    && expectedPath.equals(uri.getPath())
                    && uri.getRawQuery() != null
                    && uri.getRawQuery().matches("^c=[A-Za-z0-9]{64}$");
        } catch (RuntimeException invalidUrl) {
            // A null or malformed value makes URI.create throw, and it is treated as invalid.
            return false;
        }
    }

    private boolean openInBrowser(String url) {
        try {
            return browserOpener.openUrl(url);
        } catch (RuntimeException openFailure) {
            return false;
        }
    }

    /**
     * Written by the cancelling thread and read by the worker, hence volatile.
     */
    private static final class RequestState {
        volatile boolean cancelled;
        volatile Thread thread;
    }

    /**
     * Checked failure carrying its kind. Its message becomes the text passed to onFailure.
     */
    private static final class PasskeyFailure extends Exception {
        final XyrenPasskeys.FailureKind kind;

        PasskeyFailure(XyrenPasskeys.FailureKind kind, String message) {
            super(message);
            this.kind = kind;
        }
    }
}
