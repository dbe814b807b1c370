/*
 * Holds at most one login grant per normalized username in a process-wide concurrent map, with
 * expiries in Unix seconds. getSession, putSession and remove each report the touched key to an
 * optional backend through scheduleRemoval. scheduleRemoval calls the backend once per key, until
 * setBackend resets that record or the call fails. Verified grants must expire within an hour of
 * now, while MFA-pending grants are only checked for having expired.
 */
package com.alrevia.xyren.client.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store of login session grants keyed by normalized username, with an
 * optional backend that is told to drop its copy when an entry changes.
 */
public final class ShiftSessionStore {
    public static final long MAX_SHIFT_SECONDS = 3_600L;

    private static final Map<String, ShiftSession> sessions = new ConcurrentHashMap<>();
    private static volatile SessionBackend backend;
    /**
     * Keys the current backend has already been asked to remove; scheduleRemoval skips a key found
     * here, so later changes to it send no further call.
     */
    private static final Set<String> pendingRemovals = ConcurrentHashMap.newKeySet();

    public enum Kind { MFA_PENDING, VERIFIED }

    public static final class ShiftSession {
        public final Kind kind;
        public final String token;
        public final long expiresAt;

        public ShiftSession(String token, long expiresAt) {
            this(Kind.VERIFIED, token, expiresAt);
        }

        public ShiftSession(Kind kind, String token, long expiresAt) {
            if (kind == null || token == null || token.trim().isEmpty() || expiresAt <= 0L)
                throw new IllegalArgumentException("invalid login session");
            this.kind = kind;
            this.token = token;
            this.expiresAt = expiresAt;
        }

        public boolean isExpired() {
            // expiresAt is in seconds, so it is compared with the current time divided by 1000; a
            // grant counts as expired from its exact expiry second.
            return expiresAt <= System.currentTimeMillis() / 1000L;
        }

        public boolean isMfaPending() {
            return kind == Kind.MFA_PENDING;
        }

        public boolean isVerified() {
            return kind == Kind.VERIFIED;
        }
    }

    public interface SessionBackend {
        void remove(String key) throws Exception;
        String backendName();
    }

    private ShiftSessionStore() {
    }

    /** Installs or clears the backend and forgets which keys it has already been told about. */
    public static synchronized void setBackend(SessionBackend configuredBackend) {
        backend = configuredBackend;
        pendingRemovals.clear();
    }

    /** Returns the grant for a username, dropping it if expired or out of range. */
    public static ShiftSession getSession(String username) {
        String key = normalizeKey(username);
        if (key.isEmpty()) return null;

        ShiftSession session = sessions.get(key);
        if (session != null
                && (session.isExpired() || session.isVerified() && !isExpiryValid(session.expiresAt))) {
            // Only this exact grant is removed, and the backend is notified when it was.
            if (sessions.remove(key, session)) scheduleRemoval(key);
            return null;
        }
        return session;
    }

    /** Replaces one username's grant if it is unexpired and, when verified, within the allowed lifetime. */
    public static boolean putSession(String username, ShiftSession session) {
        String key = normalizeKey(username);
        if (key.isEmpty() || session == null || session.isExpired()
                || session.isVerified() && !isExpiryValid(session.expiresAt)) return false;
        // Overwrites any earlier grant for the same key, of either kind.
        sessions.put(key, session);
        scheduleRemoval(key);
        return true;
    }

    /** Removes one username's grant. */
    public static void remove(String username) {
        String key = normalizeKey(username);
        if (key.isEmpty()) return;
        sessions.remove(key);
        scheduleRemoval(key);
    }

    public static boolean isExpiryValid(long expiresAt) {
        long now = System.currentTimeMillis() / 1000L;
        // The expiry must be strictly in the future and at most 3,600 seconds ahead: at now =
        // 1000, expiry 4600 passes and 4601 fails.
        return expiresAt > now && expiresAt - now <= MAX_SHIFT_SECONDS;
    }

    private static void scheduleRemoval(String key) {
        SessionBackend configured = backend;
        // Returns early when there is no backend or the key was already reported.
        if (configured == null || !pendingRemovals.add(key)) return;
        try {
            configured.remove(key);
        } catch (Exception e) {
            // Forgetting the key after a failure lets the next change to it try the backend again;
            // the failure is only logged, never thrown.
            pendingRemovals.remove(key);
            System.err.println("[ShiftSessionStore] " + configured.backendName()
                    + " remove unavailable: " + describeFailure(e));
        }
    }

    static String normalizeKey(String username) {
        // Trims, turns underscores into spaces and lowercases, so " Bob_Smith " and "bob smith"
        // share one entry; null and blank input give "".
        return username == null
                ? ""
                : username.trim().replace('_', ' ').toLowerCase(Locale.ROOT);
    }

    static String sha256Hex(String value) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            // Writes two lowercase hex digits per byte, giving 64 characters for the 32-byte
            // digest.
            for (byte b : hash) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static String describeFailure(Throwable failure) {
        if (failure == null) return "unknown failure";
        String name = failure.getClass().getSimpleName();
        String detail = failure.getMessage();
        if (detail == null || detail.trim().isEmpty()) return name;
        // Control whitespace becomes spaces, and the detail is cut to 160 characters, so each log
        // entry stays on one line.
        detail = detail.replace('\r', ' ').replace('\n', ' ').replace('\t', ' ').trim();
        if (detail.length() > 160) detail = detail.substring(0, 160);
        return name + ": " + detail;
    }
}
