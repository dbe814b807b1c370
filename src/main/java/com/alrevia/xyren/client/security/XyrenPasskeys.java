/*
 * Holds one swappable, process-wide passkey provider and routes availability checks, starts and
 * cancels to it. A provider reports the outcome through the PasskeyCallback given to start:
 * onSuccess with a shift token and expiry, or onFailure with a FailureKind, plus optional notices.
 * The built-in fallback reports UNAVAILABLE at once, on the calling thread.
 */
package com.alrevia.xyren.client.security;

import java.util.Objects;
import java.util.UUID;

/**
 * Pluggable passkey authentication for one MFA login challenge; without a
 * configured provider, requests fail as unavailable.
 */
public final class XyrenPasskeys {
    public static final class PasskeyRequest {
        public final UUID challengeId;
        public final String resumeToken;
        public final int clientVersion;

        public PasskeyRequest(UUID challengeId, String resumeToken, int clientVersion) {
            this.challengeId = Objects.requireNonNull(challengeId, "challengeId");
            // Length is counted in chars, 32 to 256 inclusive; null is rejected here, and a null
            // challenge id by requireNonNull above.
            if (resumeToken == null || resumeToken.length() < 32 || resumeToken.length() > 256) {
                throw new IllegalArgumentException("invalid MFA resume token");
            }
            if (clientVersion <= 0) {
                throw new IllegalArgumentException("invalid client version");
            }
            this.resumeToken = resumeToken;
            this.clientVersion = clientVersion;
        }
    }

    public enum FailureKind { CANCELED, UNAVAILABLE, EXPIRED, NETWORK, REJECTED }

    public interface PasskeyCallback {
        void onSuccess(String shiftToken, long expiresAt);
        void onFailure(FailureKind kind, String message);
        default void onNotice(String headline, String bodyLine) {}
    }

    public interface PasskeyProvider {
        boolean isAvailable();
        void start(PasskeyRequest request, PasskeyCallback callback);
        default void cancel() {}
    }

    private static final PasskeyProvider unavailableProvider = new PasskeyProvider() {
        @Override public boolean isAvailable() { return false; }
        @Override public void start(PasskeyRequest request, PasskeyCallback callback) {
            callback.onFailure(FailureKind.UNAVAILABLE, "Device keys are not available on this device.");
        }
    };

    /**
     * volatile, so a provider set on one thread is seen by calls on any other.
     */
    private static volatile PasskeyProvider provider = unavailableProvider;

    private XyrenPasskeys() {
    }

    public static void setProvider(PasskeyProvider configured) {
        // Passing null restores the unavailable fallback rather than storing null.
        provider = configured == null ? unavailableProvider : configured;
    }

    public static boolean isAvailable() {
        try {
            return provider.isAvailable();
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void start(PasskeyRequest request, PasskeyCallback callback) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(callback, "callback");
        provider.start(request, callback);
    }

    public static void cancel() {
        provider.cancel();
    }
}
