/*
 * Encodes and decodes the client's side of the MFA and shift login exchange, and tracks one login
 * attempt's local state. The two parsers check server extensions byte by byte against the layouts
 * documented on the class. They reject a wrong length, version or bound, UTF-8 that does not
 * round-trip, and trailing bytes, and they zero their temporary token copies on every path. The
 * builder and key helpers produce the verification payload, the type-15 packet and the
 * "___"-joined login keys. ClientFlow holds the stage, the current ActiveChallenge and two
 * millisecond deadlines, and callers drive it with startCodeEntry, beginSubmit and the retry,
 * recovery, enrollment and lockout transitions.
 */
package com.alrevia.xyren.client.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Client side of the Xyren MFA and shift login extensions.
 * MFA challenge extension (server challenge response):
 * <pre>
 *   Byte 0  unsigned int8 extension version = 2
 *   Byte 1  int64         sessionId.getMostSignificantBits()
 *   Byte 9  int64         sessionId.getLeastSignificantBits()
 *   Byte 17 int32         challenge lifetime in seconds
 *   Byte 21 unsigned int8 failed code attempts remaining
 *   Byte 22 unsigned int16 resume-token byte length
 *   Byte 24 UTF-8         all remaining resume-token bytes
 * </pre>
 * Shift extension (server success response):
 * <pre>
 *   Byte 0                    unsigned int8 extension version = 2
 *   Bytes 1-2                 unsigned int16 token byte length
 *   Bytes 3 through len+2     UTF-8 client-shift token
 *   Last 8 bytes              signed int64 expiry, Unix seconds
 * </pre>
 */
public final class MfaLoginProtocol {
    public static final int statusCodeChallenge = 4030;
    public static final int statusCodeVerify    = 4031;
    public static final int statusCodeRetry     = 4032;
    public static final int statusCodeRecover   = 4032;

    public static final int challengeVersion = 2;
    public static final int loginResponse25 = 25;
    public static final int loginResponse26 = 26;
    public static final int loginResponse27 = 27;
    public static final int loginResponse28 = 28;
    public static final int loginResponse29 = 29;
    public static final int loginResponse30 = 30;
    public static final int shiftVersion = 2;

    public static final int maxChallengeBytes = 4096;
    public static final int maxShiftTokenBytes = 2048;
    public static final int maxCredentialBytes = 2048;
    /**
     * In failure metadata decodeFailure reads the high bit as the failure flag and the low seven
     * bits as the retry delay in seconds.
     */
    public static final int failureFlagBit = 0x80;
    public static final int failureAttemptsMask = 0x7f;
    public static final int maxRetryDelaySeconds = 30;
    public static final int codeDigits = 6;
    public static final int maxAttempts = 20;
    public static final int maxCodeBytes = 64;
    /**
     * One year in seconds, used as the upper bound on an MFA challenge lifetime.
     */
    public static final long maxGrantSeconds = 31_536_000L;
    private static final String shiftMarker = "$shift$";
    private static final String mfaMarker = "$mfa$";

    private MfaLoginProtocol() {
    }

    public static MfaChallenge parseMfaChallenge(byte[] extension) throws IOException {
        // 56 bytes is the fixed 24-byte header (1 version, 16 id, 4 lifetime, 1 attempts, 2
        // length) plus the 32-byte minimum token.
        if (extension == null
                || extension.length < 56
                || extension.length > maxChallengeBytes) {
            throw new IOException("invalid MFA challenge extension length");
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(extension));
        int version = in.readUnsignedByte();
        if (version != challengeVersion) {
            throw new IOException("unsupported MFA challenge version " + version);
        }
        UUID id = new UUID(in.readLong(), in.readLong());
        // The lifetime is read as an unsigned 32-bit value, so a wire value of 0xFFFFFFFF becomes
        // 4294967295 and fails the one-year bound instead of turning negative.
        long ttl = in.readInt() & 0xffffffffL;
        int attempts = in.readUnsignedByte();
        int tokenLength = in.readUnsignedShort();
        if (ttl < 1L || ttl > maxGrantSeconds
                || attempts < 1 || attempts > maxAttempts) {
            throw new IOException("invalid MFA challenge bounds");
        }
        // The declared length must equal the bytes left exactly, so a 60-byte extension needs
        // tokenLength 36 (60 - 24).
        if (tokenLength < 32 || tokenLength > 256
                || tokenLength != in.available()) {
            throw new IOException("invalid MFA resume token length");
        }
        byte[] tokenBytes = new byte[tokenLength];
        try {
            in.readFully(tokenBytes);
            String token = new String(tokenBytes, StandardCharsets.UTF_8);
            // Decoding and re-encoding must give back the same bytes; malformed UTF-8 is replaced
            // during decoding and so fails this comparison.
            if (!Arrays.equals(tokenBytes, token.getBytes(StandardCharsets.UTF_8))
                    || token.trim().isEmpty() || in.available() != 0)
                throw new IOException("invalid MFA resume token");
            return new MfaChallenge(id, ttl, attempts, token);
        } finally {
            // Runs whether parsing succeeds or throws, so the raw token bytes are wiped; the
            // returned String is unaffected.
            Arrays.fill(tokenBytes, (byte) 0);
        }
    }

    public static ShiftGrant parseShiftGrant(byte[] extension) throws IOException {
        // 12 bytes is 1 version, 2 length and 8 expiry, plus the one-byte minimum token.
        if (extension == null || extension.length < 12 || extension.length > maxChallengeBytes)
            throw new IOException("invalid shift extension length");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(extension));
        int version = in.readUnsignedByte();
        if (version != shiftVersion)
            throw new IOException("unsupported shift extension version " + version);
        int length = in.readUnsignedShort();
        // The token takes every remaining byte except the trailing 8-byte expiry: a 20-byte
        // extension leaves 17 after the header, so length must be 9.
        if (length < 1 || length > maxShiftTokenBytes
                || length != in.available() - 8)
            throw new IOException("invalid shift token length");
        byte[] tokenBytes = new byte[length];
        try {
            in.readFully(tokenBytes);
            String token = new String(tokenBytes, StandardCharsets.UTF_8);
            if (!Arrays.equals(tokenBytes, token.getBytes(StandardCharsets.UTF_8)))
                throw new IOException("shift token is not valid UTF-8");
            // Only a positive value is checked here.
            long expiresAt = in.readLong();
            if (token.trim().isEmpty() || expiresAt <= 0L || in.available() != 0)
                throw new IOException("invalid shift grant");
            return new ShiftGrant(token, expiresAt);
        } finally {
            Arrays.fill(tokenBytes, (byte) 0);
        }
    }

    public static byte[] encodeVerification(UUID challengeId, String code) {
        if (challengeId == null || !isValidCode(code))
            throw new IllegalArgumentException("a challenge and valid verification code are required");
        // The payload is the UUID's canonical text, then "___", then the code as given, with no
        // normalizing here.
        return (challengeId + "___" + code).getBytes(StandardCharsets.UTF_8);
    }

    public static boolean isSixDigitCode(String value) {
        return value != null && value.matches("[0-9]{6}");
    }

    public static boolean isGroupedCode(String value) {
        // Accepts 20 letters or digits with an optional hyphen after the tenth, so both the
        // compact form and normalizeCode's grouped form pass.
        return value != null && value.matches("[A-Za-z0-9]{10}-?[A-Za-z0-9]{10}");
    }

    public static boolean isValidCode(String value) {
        return isSixDigitCode(value) || isGroupedCode(value);
    }

    /** Keeps only authenticator/recovery alphabet and groups 20 characters for readability. */
    public static String normalizeCode(String value) {
        if (value == null || value.isEmpty()) return "";
        StringBuilder compact = new StringBuilder(20);
        // Stops after 20 kept characters and skips everything else, such as spaces and
        // punctuation; lowercase ASCII letters become uppercase by subtracting 32.
        for (int at = 0; at < value.length() && compact.length() < 20; at++) {
            char c = value.charAt(at);
            if (c >= '0' && c <= '9') compact.append(c);
            else if (c >= 'a' && c <= 'z') compact.append((char) (c - 32));
            else if (c >= 'A' && c <= 'Z') compact.append(c);
        }
        // Ten or fewer characters come back unhyphenated, so "123 456" becomes "123456", while
        // "abcde fghij-klmno pqrst" becomes "ABCDEFGHIJ-KLMNOPQRST".
        if (compact.length() <= 10) return compact.toString();
        return compact.substring(0, 10) + "-" + compact.substring(10);
    }

    public static String shiftKey(String username, String shiftToken) {
        if (username == null || username.trim().isEmpty()
                || shiftToken == null || shiftToken.trim().isEmpty())
            throw new IllegalArgumentException("username and shift token are required");
        // The marker after "___" tells this key apart from mfaKey's key for the same username; the
        // username is used as given, without trimming.
        return username + "___" + shiftMarker + shiftToken;
    }

    public static String mfaKey(String username, String resumeToken) {
        if (username == null || username.trim().isEmpty()
                || resumeToken == null || resumeToken.trim().isEmpty())
            throw new IllegalArgumentException("username and MFA resume token are required");
        return username + "___" + mfaMarker + resumeToken;
    }

    public static byte[] buildType15Packet(
            int versionId, long keyX, long keyY, long keyA,
            byte[] credential, byte[] verifier) throws IOException {
        requireRsaBlock(credential, "credential");
        requireRsaBlock(verifier, "proof");
        // Counts every byte after the opcode and length field: the 2-byte version, three 8-byte
        // keys and the 2-byte credential length make 28, then come the credential, 2 bytes for the
        // proof length, and the proof. With 128-byte blocks that is 28 + 128 + 2 + 128 = 286.
        int length = 28 + credential.length + 2 + verifier.length;
        if (length > 65535) throw new IOException("type-15 packet is too large");
        // The extra 3 bytes are the opcode and the 16-bit length written first, so 286 gives a
        // 289-byte packet.
        ByteArrayOutputStream encoded = new ByteArrayOutputStream(length + 3);
        DataOutputStream out = new DataOutputStream(encoded);
        out.writeByte(15);
        out.writeShort(length);
        out.writeShort(versionId);
        out.writeLong(keyX);
        out.writeLong(keyY);
        out.writeLong(keyA);
        out.writeShort(credential.length);
        out.write(credential);
        out.writeShort(verifier.length);
        out.write(verifier);
        out.flush();
        return encoded.toByteArray();
    }

    public static int readUint16(byte[] value) throws IOException {
        if (value == null || value.length != 2)
            throw new EOFException("two bytes required");
        // Big-endian: {0x01, 0x02} gives 258.
        return ((value[0] & 0xff) << 8) | (value[1] & 0xff);
    }

    public static MfaFailure decodeFailure(int attemptsRemaining, int retryMetadata)
            throws IOException {
        // Both inputs must fit an unsigned byte before any bit is tested.
        if (attemptsRemaining < 0 || attemptsRemaining > 255
                || retryMetadata < 0 || retryMetadata > 255)
            throw new IOException("MFA failure metadata is not byte-sized");
        // Without the flag bit nothing else is checked and an empty result comes back.
        if ((retryMetadata & failureFlagBit) == 0)
            return MfaFailure.none();
        // The low seven bits are the delay: metadata 0x85 (133) gives a 5-second retry, and
        // anything above 30 is rejected even though seven bits allow 127.
        int retryAfter = retryMetadata & failureAttemptsMask;
        if (attemptsRemaining < 1 || attemptsRemaining > maxAttempts
                || retryAfter > maxRetryDelaySeconds)
            throw new IOException("MFA failure metadata is out of bounds");
        return new MfaFailure(true, attemptsRemaining, retryAfter);
    }

    /**
     * Each block must be between 1 and 2048 bytes.
     */
    private static void requireRsaBlock(byte[] value, String label) throws IOException {
        if (value == null || value.length < 1 || value.length > maxCredentialBytes)
            throw new IOException("invalid " + label + " RSA block");
    }

    /**
     * ttlSeconds is relative to receipt; ActiveChallenge turns it into a local millisecond
     * deadline.
     */
    public static final class MfaChallenge {
        public final UUID id;
        public final long ttlSeconds;
        public final int attemptsLeft;
        public final String token;

        private MfaChallenge(UUID id, long ttlSeconds, int attemptsLeft, String token) {
            this.id = id;
            this.ttlSeconds = ttlSeconds;
            this.attemptsLeft = attemptsLeft;
            this.token = token;
        }
    }

    public static final class ShiftGrant {
        public final String token;
        public final long expiresAt;

        private ShiftGrant(String token, long expiresAt) {
            this.token = token;
            this.expiresAt = expiresAt;
        }
    }

    public static final class MfaFailure {
        public final boolean present;
        public final int attempts;
        public final int retryAfterSeconds;

        private MfaFailure(boolean present, int attempts, int retryAfterSeconds) {
            this.present = present;
            this.attempts = attempts;
            this.retryAfterSeconds = retryAfterSeconds;
        }

        /**
         * A zero delay counts as no wait, even when a failure is flagged.
         */
        public boolean hasRetryAfter() {
            return present && retryAfterSeconds > 0;
        }

        private static MfaFailure none() {
            return new MfaFailure(false, 0, 0);
        }
    }

    /** State machine for one MFA login attempt. */
    public static final class ClientFlow {
        /**
         * CODE_ENTRY and SUBMITTING alternate per code, and RECOVERABLE and REFRESHING alternate
         * while recovery is pending. Apart from the initial IDLE, ENROLLMENT_REQUIRED, LOCKED and
         * IDLE are reached only through requireEnrollment, lockOut and reset, which also clear the
         * challenge and deadlines.
         */
        public enum Stage {
            IDLE, CODE_ENTRY, SUBMITTING, RECOVERABLE, REFRESHING, ENROLLMENT_REQUIRED, LOCKED
        }

        private Stage stage = Stage.IDLE;
        private ActiveChallenge challenge;
        /**
         * Both deadlines are epoch milliseconds, with 0 meaning none is set.
         */
        private long retryDeadline;
        private long recoverDeadline;

        public Stage getStage() { return stage; }
        public boolean isActive() { return stage != Stage.IDLE; }
        public boolean isAwaitingCode() {
            return stage == Stage.CODE_ENTRY || stage == Stage.SUBMITTING;
        }
        public boolean isCodeEntry() { return stage == Stage.CODE_ENTRY; }
        public boolean isRecoverable() { return stage == Stage.RECOVERABLE; }
        public boolean isRefreshing() { return stage == Stage.REFRESHING; }
        public ActiveChallenge getChallenge() { return challenge; }

        /**
         * Replaces any earlier challenge and clears both deadlines, so a fresh challenge never
         * inherits an old wait.
         */
        public void startCodeEntry(MfaChallenge issued, long nowMillis) {
            challenge = new ActiveChallenge(issued, nowMillis);
            retryDeadline = 0L;
            recoverDeadline = 0L;
            stage = Stage.CODE_ENTRY;
        }

        /**
         * Refuses when not in code entry, when there is no challenge, after the challenge's local
         * expiry, or while a retry delay is still running; an elapsed delay is cleared here.
         */
        public boolean beginSubmit(long nowMillis) {
            if (stage != Stage.CODE_ENTRY || challenge == null || challenge.isExpired(nowMillis))
                return false;
            if (retryDelaySeconds(nowMillis) > 0) return false;
            retryDeadline = 0L;
            stage = Stage.SUBMITTING;
            return true;
        }

        public void revertToCodeEntry() {
            if (stage == Stage.SUBMITTING) stage = Stage.CODE_ENTRY;
        }

        /**
         * Stays true after the deadline passes until beginSubmit, clearRetryDelay or another
         * transition zeroes it.
         */
        public boolean isRetryDelayed() { return retryDeadline > 0L; }
        /**
         * Allowed only while a code is being entered or submitted; it also moves SUBMITTING back
         * to CODE_ENTRY so beginSubmit can be tried once the wait ends.
         */
        public void setRetryDelay(int seconds, long now) {
            if (!isAwaitingCode() || seconds < 1 || seconds > maxRetryDelaySeconds)
                throw new IllegalArgumentException("invalid MFA retry delay");
            retryDeadline = now + ((long) seconds * 1000L);
            stage = Stage.CODE_ENTRY;
        }
        public void clearRetryDelay() { retryDeadline = 0L; }
        public int retryDelaySeconds(long now) {
            if (retryDeadline <= 0L) return 0;
            long remaining = retryDeadline - now;
            // Rounds up to whole seconds, so a running delay never reads as 0: 1500 ms left gives
            // 2, and 1 ms gives 1.
            return remaining <= 0L ? 0
                    : (int) Math.max(1L, (remaining + 999L) / 1000L);
        }

        public void enterRecovery(long recoverAt, long now) {
            // The deadline must be strictly later than now; the current challenge and any retry
            // delay are dropped.
            if (recoverAt <= now) throw new IllegalArgumentException("MFA recovery deadline must be in the future");
            challenge = null;
            retryDeadline = 0L;
            recoverDeadline = recoverAt;
            stage = Stage.RECOVERABLE;
        }

        public boolean beginRefresh(long now) {
            // Succeeds only from RECOVERABLE while the recovery deadline is still ahead; once it
            // has passed, or when none is set, this returns false.
            if (stage != Stage.RECOVERABLE || isRecoveryOpen(now)) return false;
            stage = Stage.REFRESHING;
            return true;
        }

        public void endRefresh() {
            if (stage == Stage.REFRESHING) stage = Stage.RECOVERABLE;
        }

        public boolean isRecoveryOpen(long now) {
            // A zero deadline counts as open.
            return recoverDeadline <= 0L || now >= recoverDeadline;
        }

        public int recoverySecondsLeft(long now) {
            if (isRecoveryOpen(now)) return 0;
            long remaining = recoverDeadline - now;
            // Uses the same ceiling rounding as retryDelaySeconds: 2001 ms left gives 3.
            return (int) Math.max(1L, (remaining + 999L) / 1000L);
        }

        public long getRecoverDeadline() { return recoverDeadline; }

        public void requireEnrollment() {
            challenge = null;
            retryDeadline = 0L;
            recoverDeadline = 0L;
            stage = Stage.ENROLLMENT_REQUIRED;
        }

        public void lockOut() {
            challenge = null;
            retryDeadline = 0L;
            recoverDeadline = 0L;
            stage = Stage.LOCKED;
        }

        public void reset() {
            challenge = null;
            retryDeadline = 0L;
            recoverDeadline = 0L;
            stage = Stage.IDLE;
        }
    }

    /** One challenge's local attempt count and expiry. */
    public static final class ActiveChallenge {
        public final UUID id;
        public final long expiresAtMillis;
        private int attemptsLeft;

        public ActiveChallenge(MfaChallenge challenge, long nowMillis) {
            if (challenge == null) throw new IllegalArgumentException("challenge is required");
            id = challenge.id;
            // A 300-second lifetime started at 1,000 ms expires at 301,000 ms, and isExpired is
            // true from that instant.
            expiresAtMillis = nowMillis + (challenge.ttlSeconds * 1000L);
            attemptsLeft = challenge.attemptsLeft;
        }

        public int getAttemptsLeft() { return attemptsLeft; }

        public int consumeAttempt() {
            // Never goes below zero, so further calls after exhaustion keep returning 0.
            attemptsLeft = Math.max(0, attemptsLeft - 1);
            return attemptsLeft;
        }

        /**
         * Lets a server-reported count replace the local one; 0 to 20 are accepted.
         */
        public int setAttemptsLeft(int value) {
            if (value < 0 || value > maxAttempts)
                throw new IllegalArgumentException("invalid authoritative attempt count");
            attemptsLeft = value;
            return attemptsLeft;
        }

        public boolean isExpired(long nowMillis) {
            return nowMillis >= expiresAtMillis;
        }
    }
}
