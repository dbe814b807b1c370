/*
 * Drives one MFA sign-in end to end. Hand-built challenge bytes are parsed, and the formats of the
 * verification payload and the shift key are checked. A BrowserPasskeyProvider then runs against
 * AccountStandIn, with a browser callback that approves the request by posting the opened page's
 * query back. The provider reports through a callback, which the test turns into a future and
 * waits on.
 */
package com.alrevia.xyren.client.security;

import com.alrevia.xyren.client.model.login.AccountStandIn;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** An MFA challenge answered by a device key in the browser, against the account API stand-in. */
class PasskeySignInTest {
    @Test
    void challengeIsAnsweredThroughTheBrowser() throws Exception {
        AccountStandIn.start();
        UUID id = UUID.randomUUID();
        String resume = "r".repeat(40);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Field order is the layout parseMfaChallenge is expected to read: a version byte, the
        // UUID as two longs (most significant first), an int, the attempts byte, then a short
        // length and the resume bytes. The 120 is not checked below.
        out.writeByte(MfaLoginProtocol.challengeVersion);
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
        out.writeInt(120);
        out.writeByte(3);
        // resume.length() counts chars, and it equals the UTF-8 byte count written next only
        // because all 40 chars are ASCII.
        out.writeShort(resume.length());
        out.write(resume.getBytes(StandardCharsets.UTF_8));
        MfaLoginProtocol.MfaChallenge challenge = MfaLoginProtocol.parseMfaChallenge(bytes.toByteArray());
        assertEquals(id, challenge.id);
        assertEquals(3, challenge.attemptsLeft);
        assertEquals(id + "___123456", new String(MfaLoginProtocol.encodeVerification(id, MfaLoginProtocol.normalizeCode("123 456")), StandardCharsets.UTF_8));

        // The "browser" approves the device key on the page the client opens.
        BrowserPasskeyProvider provider = new BrowserPasskeyProvider(url -> {
            try {
                // Gives true only when the post gets HTTP 200; any exception gives false.
                return AccountStandIn.post("/game-auth/device-key?" + URI.create(url).getRawQuery(), "") == 200;
            } catch (Exception e) {
                return false;
            }
        }, "Desktop", "1");
        // A future and a one-element array carry results out of the anonymous callback, which can
        // capture only effectively final locals.
        CompletableFuture<String> token = new CompletableFuture<>();
        String[] notice = new String[1];
        provider.start(new XyrenPasskeys.PasskeyRequest(challenge.id, challenge.token, 1), new XyrenPasskeys.PasskeyCallback() {
            public void onSuccess(String shiftToken, long expiresAt) { token.complete(shiftToken); }
            public void onFailure(XyrenPasskeys.FailureKind kind, String message) { token.completeExceptionally(new AssertionError(kind + " " + message)); }
            public void onNotice(String headline, String bodyLine) { notice[0] = headline; }
        });
        // Throws TimeoutException, failing the test, if no callback completes the future within 20
        // seconds.
        String shiftToken = token.get(20, TimeUnit.SECONDS);
        // The pattern leaves out I, O, 0 and 1, the same alphabet AccountApi.pick draws
        // verification codes from.
        assertTrue(notice[0].matches("[A-HJ-NP-Z2-9]{4}-[A-HJ-NP-Z2-9]{4}"));
        assertEquals("sir_bob___$shift$" + shiftToken, MfaLoginProtocol.shiftKey("sir_bob", shiftToken));
        assertTrue(provider.isAvailable());
    }
}
