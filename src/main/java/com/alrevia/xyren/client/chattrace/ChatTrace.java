/*
 * Writes an opt-in trace of chat activity to standard output, one line per event, recording only
 * the shape of text and a salted fingerprint instead of its content. Events are grouped by
 * correlation id. begin allocates an id and activates it both for the current thread and globally
 * for a time window, so other threads that call log within that window join the same group.
 * bindCorrelation and restoreCorrelation are meant to be used as a pair to carry an id across
 * threads. Caps on events and correlations switch tracing off when exceeded, until
 * setEnabled(true) resets them. Limits come from system properties, clamped to fixed ranges.
 */
package com.alrevia.xyren.client.chattrace;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/** Opt-in, redacted chat trace. Enable with -Dxyren.chatTrace=true. */
public final class ChatTrace {
    /**
     * Fixed reference labels that callers can pass as the reference argument. emit writes them
     * through sanitize.
     */
    public static final String touchUpSource = "client5.android-touch-up:jadx/e0/C0069B.java:873";
    public static final String pointerEventSource = "client5.desktop-pointer-event:jadx/e0/n.java:254";
    public static final String chatInputSource = "client5.chat-input-state-machine:jadx/Q/o0.java:13380-13630";
    public static final String chatLayoutSource = "client5.chat-layout-and-draw:jadx/Q/o0.java:10230-10600";
    public static final String menuBuildSource = "client5.widget-hit-and-menu-build:jadx/Z/o.java:144-169";
    public static final String menuActionSource = "client5.menu-action-dispatch:jadx/Q/o0.java:9832-9925";
    public static final String clanJoinSource = "client5.clan-join-outbound:jadx/Q/o0.java:11985-12041";
    public static final String commandSource = "client5.command-outbound:jadx/Q/o0.java:9781-9790";
    public static final String privateOutSource = "client5.private-message-outbound:jadx/Q/o0.java:12024-12041";
    public static final String publicOutSource = "client5.public-message-outbound:jadx/Q/o0.java:13506-13618";
    public static final String chatHistorySource = "client5.chat-history-store:jadx/Q/o0.java:14631-14725";
    public static final String widgetTextSource = "client5.widget-text-mutation:jadx/Z/q.java:1170-1200";
    public static final String packetDispatchSource = "client5.inbound-packet-dispatch:jadx/Z/q.java:366-1710";
    public static final String clanInSource = "client5.clan-message-inbound:jadx/Z/q.java:1575-1595";
    public static final String systemInSource = "client5.system-message-inbound:jadx/Z/q.java:1658-1698";
    public static final String privateInSource = "client5.private-message-inbound:jadx/Z/q.java:1501-1522";
    public static final String chatModesSource = "client5.chat-modes-inbound:jadx/Z/q.java:1529-1535";
    public static final String frameWriterSource = "client5.isaac-frame-writer:jadx/d0/C0066f.java:718-748";
    public static final String glyphLayoutSource = "client5.glyph-layout:jadx/L/b.java:321-338";
    public static final String letterQueueSource = "client5.interface-letter-queue:jadx/e0/r.java:135-153";
    public static final String vboSubmitSource = "client5.interface-vbo-submit:jadx/m0/c.java:629-917";

    private static final String tracePrefix = "[XyrenChatTrace]";
    private static final boolean traceFlag = Boolean.parseBoolean(System.getProperty("xyren.chatTrace", "false"));
    /**
     * Clamped to 200..50000: a property of 100 gives 200, 99999 gives 50000, and a non-number
     * gives 12000.
     */
    private static final int maxEvents = readIntProperty("xyren.chatTrace.maxEvents", 12000, 200, 50000);
    private static final int maxCorrelations = readIntProperty("xyren.chatTrace.maxCorrelations", 32, 1, 128);
    /**
     * The int millisecond value is multiplied by a long literal, so the product is computed in
     * long: 8000 ms becomes 8,000,000,000 ns.
     */
    private static final long windowNanos = readIntProperty("xyren.chatTrace.windowMs", 8000, 250, 60000) * 1000000L;
    private static final AtomicLong correlationCounter = new AtomicLong();
    private static final AtomicInteger eventCount = new AtomicInteger();
    private static final AtomicInteger correlationCount = new AtomicInteger();
    /**
     * Binding for the current thread, which takes precedence over the global active correlation.
     */
    private static final ThreadLocal<Long> currentCorrelation = new ThreadLocal<Long>();
    /**
     * Filled randomly once per JVM, so fingerprints of the same text match within one run but not
     * across runs.
     */
    private static final byte[] salt = new byte[16];
    private static volatile boolean enabled = traceFlag;
    private static volatile boolean stopped;
    /**
     * Correlation shared by all threads; it counts only while the clock is at or before
     * activeUntilNanos.
     */
    private static volatile long activeCorrelation;
    private static volatile long activeUntilNanos;
    /**
     * Base for the t_us field of each event line. It is reset whenever tracing is turned on.
     */
    private static volatile long startNanos = System.nanoTime();

    static {
        // The salt is filled before announceEnabled runs, so fingerprints are salted from the very
        // first event.
        new SecureRandom().nextBytes(salt);
        if (enabled) {
            announceEnabled("system-property");
        }
    }

    private ChatTrace() {
    }

    public static boolean enabled() {
        return enabled;
    }

    public static boolean hasActiveCorrelation() {
        return currentCorrelationId() != 0L;
    }

    /**
     * Enabling resets both caps, the stopped flag and the clock, and prints an announcement.
     * Disabling prints a line only if tracing was on. In both cases, removing the ThreadLocal
     * clears only the calling thread's binding. correlationCounter is never reset, so ids keep
     * rising across enable cycles.
     */
    public static synchronized void setEnabled(boolean value, String source) {
        if (value) {
            eventCount.set(0);
            correlationCount.set(0);
            stopped = false;
            activeCorrelation = 0L;
            activeUntilNanos = 0L;
            currentCorrelation.remove();
            startNanos = System.nanoTime();
            enabled = true;
            announceEnabled(source == null ? "runtime" : source);
            return;
        }
        if (enabled) System.out.println(tracePrefix + " disabled source=" + sanitize(source));
        enabled = false;
        activeCorrelation = 0L;
        activeUntilNanos = 0L;
        currentCorrelation.remove();
    }

    /**
     * Returns 0 when tracing is off or the correlation cap is reached; emit and the other methods
     * treat 0 as "no correlation".
     */
    public static long begin(String stage, String redactedDetail, String reference) {
        if (!enabled || !reserveCorrelationSlot()) return 0L;
        long id = correlationCounter.incrementAndGet();
        activate(id);
        emit(id, stage, redactedDetail, reference);
        return id;
    }

    /** Continues the current correlation; otherwise starts a new one. */
    public static long beginOrContinue(String stage, String redactedDetail, String reference) {
        long existing = currentCorrelationId();
        if (existing == 0L) return begin(stage, redactedDetail, reference);
        activate(existing);
        emit(existing, stage, redactedDetail, reference);
        return existing;
    }

    /**
     * A thread binding wins. Otherwise the global id is used only inside its window: with the 8000
     * ms default, a thread with no binding sees the id 5 s after begin, but gets 0 after 9 s.
     */
    public static long currentCorrelationId() {
        if (!enabled) return 0L;
        Long bound = currentCorrelation.get();
        if (bound != null && bound.longValue() != 0L) return bound.longValue();
        long now = System.nanoTime();
        return activeCorrelation != 0L && now <= activeUntilNanos ? activeCorrelation : 0L;
    }

    /**
     * Returns the earlier binding, or 0, so the caller can give it to restoreCorrelation
     * afterwards. It leaves the global correlation alone and binds nothing when tracing is off or
     * the id is 0.
     */
    public static long bindCorrelation(long id) {
        if (!enabled || id == 0L) return 0L;
        Long previous = currentCorrelation.get();
        currentCorrelation.set(id);
        return previous == null ? 0L : previous.longValue();
    }

    /**
     * Works even while tracing is off, so a bind and restore pair always cleans up; an id of 0
     * removes the binding.
     */
    public static void restoreCorrelation(long id) {
        if (id == 0L) currentCorrelation.remove();
        else currentCorrelation.set(id);
    }

    /**
     * Clears only the calling thread's binding, along with the global correlation.
     */
    public static void clearCorrelation() {
        if (!enabled) return;
        currentCorrelation.remove();
        activeCorrelation = 0L;
        activeUntilNanos = 0L;
    }

    public static void log(String stage, String redactedDetail, String reference) {
        emit(currentCorrelationId(), stage, redactedDetail, reference);
    }

    /**
     * Each emitted event uses one event slot. t_us is microseconds since startNanos, never below
     * 0. redactedDetail is appended unsanitized, so callers must pass text that is already
     * redacted, such as the output of describeText. stage, reference and the thread name are
     * sanitized.
     */
    public static void emit(long id, String stage, String redactedDetail, String reference) {
        if (!enabled || id == 0L || !reserveEventSlot()) return;
        long elapsed = Math.max(0L, (System.nanoTime() - startNanos) / 1000L);
        StringBuilder line = new StringBuilder(256);
        line.append(tracePrefix)
                .append(" t_us=").append(elapsed)
                .append(" cid=").append(id)
                .append(" thread=").append(sanitize(Thread.currentThread().getName()))
                .append(" xyrenCaller=").append(sanitize(callerLocation()))
                .append(" stage=").append(sanitize(stage));
        if (redactedDetail != null && !redactedDetail.isEmpty()) line.append(' ').append(redactedDetail);
        if (reference != null && !reference.isEmpty()) line.append(" reference=").append(sanitize(reference));
        System.out.println(line);
    }

    /**
     * The line count is the newline count plus 1, so an empty string gives lines=1. Whitespace,
     * including newlines and tabs, is counted as spaces. "Hi 2\n" gives letters=2 digits=1
     * spaces=2 controls=0 lines=2.
     */
    public static String describeText(String value) {
        if (!enabled) return "text=trace-disabled";
        if (value == null) return "text=null";
        int letters = 0;
        int digits = 0;
        int whitespace = 0;
        int control = 0;
        int lines = 1;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isLetter(ch)) letters++;
            else if (Character.isDigit(ch)) digits++;
            else if (Character.isWhitespace(ch)) {
                whitespace++;
                if (ch == '\n') lines++;
            }
            if (Character.isISOControl(ch) && ch != '\n' && ch != '\r' && ch != '\t') control++;
        }
        return "textLen=" + value.length()
                + " textFp=" + fingerprint(value)
                + " letters=" + letters
                + " digits=" + digits
                + " spaces=" + whitespace
                + " controls=" + control
                + " lines=" + lines;
    }

    /**
     * The code is printed only when below 32, so typed printable characters never appear: 65 gives
     * charKind=letter charCode=-1, and 27 gives charKind=control charCode=27. Negative codes fall
     * through to control.
     */
    public static String describeKey(int keyCode) {
        String kind = keyCode == 8 ? "backspace"
                : keyCode == 9 ? "tab"
                : keyCode == 10 || keyCode == 13 ? "enter"
                : keyCode == 32 ? "space"
                : keyCode >= 0 && Character.isLetter((char) keyCode) ? "letter"
                : keyCode >= 0 && Character.isDigit((char) keyCode) ? "digit"
                : keyCode >= 32 ? "punctuation" : "control";
        return "charKind=" + kind + " charCode=" + (keyCode < 32 ? keyCode : -1);
    }

    /**
     * True for only the five listed codes; any other value, including a negative one, gives false.
     */
    public static boolean isMarkerKeyCode(int keyCode) {
        return keyCode == 126 || keyCode == 196 || keyCode == 206 || keyCode == 217 || keyCode == 253;
    }

    private static void activate(long id) {
        currentCorrelation.set(id);
        activeCorrelation = id;
        activeUntilNanos = System.nanoTime() + windowNanos;
    }

    /**
     * The counter grows even on failure. With the default of 32, the 33rd begin stops tracing, and
     * only setEnabled(true) resets the count.
     */
    private static boolean reserveCorrelationSlot() {
        if (correlationCount.incrementAndGet() <= maxCorrelations) return true;
        stopTracing("correlations", maxCorrelations);
        return false;
    }

    /**
     * Same scheme as reserveCorrelationSlot, counting events against maxEvents.
     */
    private static boolean reserveEventSlot() {
        if (eventCount.incrementAndGet() <= maxEvents) return true;
        stopTracing("events", maxEvents);
        return false;
    }

    /**
     * Synchronized together with the stopped flag, so when several threads pass a cap at once,
     * only one stop line is printed. Only the calling thread's binding is removed.
     */
    private static synchronized void stopTracing(String limitName, int limit) {
        if (stopped) return;
        stopped = true;
        System.out.println(tracePrefix + " stopped reason=" + sanitize(limitName) + "-limit limit=" + limit + " redaction=content-never-logged");
        enabled = false;
        activeCorrelation = 0L;
        activeUntilNanos = 0L;
        currentCorrelation.remove();
    }

    /**
     * Hashes the salt followed by the UTF-8 bytes and keeps the first 6 bytes as 12 hex digits.
     * Masking with 0xff stops negative bytes from being sign-extended, and %02x keeps leading
     * zeros, so 0x0a prints as 0a.
     */
    private static String fingerprint(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(value.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            StringBuilder out = new StringBuilder(12);
            for (int i = 0; i < 6; i++) out.append(String.format(Locale.ROOT, "%02x", hash[i] & 0xff));
            return out.toString();
        } catch (Exception e) {
            return "unavailable";
        }
    }

    /**
     * Skips the getStackTrace frames of Thread and every frame of this class, so the first frame
     * left is the code that called log, emit or begin.
     */
    private static String callerLocation() {
        StackTraceElement[] frames = Thread.currentThread().getStackTrace();
        String tracedClass = ChatTrace.class.getName();
        for (int i = 0; i < frames.length; i++) {
            StackTraceElement frame = frames[i];
            String owner = frame.getClassName();
            if (Thread.class.getName().equals(owner) || tracedClass.equals(owner)) continue;
            return owner + '.' + frame.getMethodName() + '(' + frame.getFileName() + ':' + frame.getLineNumber() + ')';
        }
        return "unknown";
    }

    private static void announceEnabled(String source) {
        System.out.println(tracePrefix + " enabled source=" + sanitize(source)
                + " maxEvents=" + maxEvents
                + " maxCorrelations=" + maxCorrelations
                + " windowMs=" + (windowNanos / 1000000L)
                + " redaction=session-salted-fingerprint-no-content reference=static-source-map-not-runtime-code");
    }

    /**
     * Catching RuntimeException also covers NumberFormatException from malformed values. Only
     * parsed values are clamped, not the fallback.
     */
    private static int readIntProperty(String name, int fallback, int minimum, int maximum) {
        try {
            int value = Integer.parseInt(System.getProperty(name, Integer.toString(fallback)));
            return Math.max(minimum, Math.min(maximum, value));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * Null or empty becomes "none". Every other character outside the allowed set becomes an
     * underscore, so "main thread" prints as main_thread, and spaces or newlines never split the
     * key=value line.
     */
    private static String sanitize(String value) {
        if (value == null || value.isEmpty()) return "none";
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            out.append(Character.isLetterOrDigit(ch) || ch == '.' || ch == '/' || ch == ':' || ch == '_' || ch == '-' || ch == '$' || ch == '(' || ch == ')' ? ch : '_');
        }
        return out.toString();
    }
}
