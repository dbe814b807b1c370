/*
 * Exercises the login flow through a real Client and its LoginScreen against the account API
 * started by AccountStandIn. It covers pairing sign-in, the character list with favourites, search
 * and card heads, touch scrolling, a remembered session sealed with an in-memory AES key, and the
 * manual name and password form. tap, startClient and signIn are shared helpers that other login
 * tests reuse. Each test starts a new client, and most clear SecureStore first so no earlier
 * session carries over. Most waits go through await, polling the controller until its state
 * changes.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.security.SecureKeys;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import static com.alrevia.xyren.client.model.login.AccountStandIn.await;
import static com.alrevia.xyren.client.model.login.AccountStandIn.post;
import static org.junit.jupiter.api.Assertions.*;

/** The login screen's jobs, through the client's own login screen, against the account API stand-in. */
class LoginJobsTest {
    @BeforeAll
    static void standIn() throws Exception {
        AccountStandIn.start();
    }

    /** Builds the screen as a frame would and taps the widget with this id. */
    static void tap(LoginScreen screen, String id) {
        // Builds a 1100 by 700 session first so widget bounds exist, then presses and releases at
        // the centre of the visible bounds 1 ms apart. An id with no widget makes findWidget
        // return null, and the call then throws NullPointerException.
        LoginScreen.ScreenState state = screen.buildSession(1100, 700, 48, null, "", System.nanoTime());
        LoginScreen.Rect r = state.findWidget(id).visibleBounds();
        long now = System.nanoTime();
        screen.pressAt(state, r.x + r.width / 2, r.y + r.height / 2, now);
        screen.releaseAt(r.x + r.width / 2, r.y + r.height / 2, now + 1_000_000L);
    }

    static Client startClient() throws Exception {
        Client client = new Client();
        client.createLoginScreen();
        // Polls until the controller is no longer busy, failing after 30 s.
        await(() -> { client.loginController.poll(false); return !client.loginController.busy; });
        return client;
    }

    static void signIn(Client client) throws Exception {
        LoginController controller = client.loginController;
        tap(client.loginScreen, "signin");
        // The pairing state means the screen shows a code to enter in the browser; the spaces in
        // that code are removed before posting.
        await(() -> { controller.poll(false); return controller.state == LoginController.State.PAIRING; });
        // The browser page takes the code the screen shows.
        assertEquals(200, post("/client/sign-in", "user_code=" + controller.snapshot().pairingCode.replace(" ", "")));
        // Sign-in counts as done only once the character list has loaded, not just when pairing
        // succeeds.
        await(() -> { controller.poll(false); return controller.snapshot().charactersLoaded; });
    }

    @Test
    void signInShowsCharacters() throws Exception {
        new SecureStore().clear();
        Client client = startClient();
        LoginController controller = client.loginController;
        signIn(client);
        assertEquals(LoginController.State.ACCOUNTS, controller.state);
        assertEquals("Player", controller.getAccountLabel());
        assertEquals(2, controller.accounts.size());

        tap(client.loginScreen, "favorite:2");
        // Favouriting account 2 moves it to the front of the list and marks it; polling lets the
        // controller apply the API's answer.
        await(() -> { controller.poll(false); return controller.accounts.get(0).id == 2 && controller.accounts.get(0).favorite; });

        tap(client.loginScreen, "search");
        // With the search field active, typed text filters the cards: "ada" keeps card 2 and hides
        // card 1.
        client.loginScreen.typeText("ada");
        LoginScreen.ScreenState filtered = client.loginScreen.buildSession(1100, 700, 48, null, "", System.nanoTime());
        assertNotNull(filtered.findWidget("card:2"));
        assertNull(filtered.findWidget("card:1"));

        controller.requestAccountHead(controller.accounts.get(0));
        // The head request stores the character's appearance asynchronously, so the test waits for
        // it to appear.
        await(() -> SessionStorage.appearanceFor("ada_lovel") != null);
        assertEquals(1, SessionStorage.appearanceFor("ada_lovel").accountStatus);
    }

    @Test
    void cardListFollowsTheFinger() throws Exception {
        new SecureStore().clear();
        Client client = startClient();
        signIn(client);
        LoginScreen screen = client.loginScreen;
        // One column of cards in a short window, so the list scrolls.
        LoginScreen.ScreenState state = screen.buildSession(360, 420, 48, null, "", System.nanoTime());
        String id = "card:" + client.loginController.accounts.get(0).id;
        LoginScreen.Rect card = state.findWidget(id).bounds;
        int x = card.x + card.width / 2, y = card.y + card.height / 2;
        long now = System.nanoTime();
        // The finger moves up the screen; the cards go up with it.
        screen.pressAt(state, x, y, now);
        // Drags 60 pixels up after 20 ms and releases at 200 ms; a rebuilt session then shows the
        // card higher.
        screen.dragTo(x, y - 60, now + 20_000_000L);
        screen.releaseAt(x, y - 60, now + 200_000_000L);
        LoginScreen.ScreenState moved = screen.buildSession(360, 420, 48, null, "", System.nanoTime());
        assertTrue(moved.findWidget(id).bounds.y < card.y);
    }

    /** A key store for the test run; this machine has no OS key store. */
    static final class MemoryKeyStore implements SecureKeys.Store {
        private final SecretKeySpec key;

        MemoryKeyStore() {
            // A random 256-bit key per instance, so data sealed by one instance opens only with
            // that instance.
            byte[] raw = new byte[32];
            new SecureRandom().nextBytes(raw);
            key = new SecretKeySpec(raw, "AES");
        }

        public byte[] encrypt(byte[] plaintext) throws Exception {
            // A fresh random 12-byte IV on each call, which GCM needs when one key seals many
            // messages.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(plaintext);
            // The output is the IV followed by the ciphertext and its 16-byte tag, 28 bytes longer
            // than the plaintext.
            byte[] out = new byte[12 + sealed.length];
            System.arraycopy(iv, 0, out, 0, 12);
            System.arraycopy(sealed, 0, out, 12, sealed.length);
            return out;
        }

        public byte[] decrypt(byte[] encrypted) throws Exception {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Reads the IV back from the first 12 bytes; altered data fails the tag check, and
            // doFinal throws AEADBadTagException.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, encrypted, 0, 12));
            return cipher.doFinal(encrypted, 12, encrypted.length - 12);
        }

        public String describe() {
            return "test memory key store";
        }
    }

    @Test
    void rememberedSessionIsRestoredAndSignOutRevokesIt() throws Exception {
        // Installs the memory store so the session file can be sealed; the finally block sets the
        // store back to null for later tests.
        SecureKeys.setStore(new MemoryKeyStore());
        try {
            Client first = startClient();
            // Remember is tapped before sign-in so the new session is persisted.
            tap(first.loginScreen, "remember");
            assertTrue(first.loginController.sessionPersisted);
            signIn(first);
            String token = Client.accountSession.token;
            File stored = new File(ClientDirectories.getDataDirectory(), "account-session.bin");
            await(stored::isFile);
            // Read as ISO-8859-1 so each byte maps to one char; the plain token must not appear
            // anywhere in the file.
            assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains(token));

            // The next start restores the stored session without a new pairing.
            Client next = startClient();
            assertTrue(next.loginController.sessionPersisted);
            await(() -> { next.loginController.poll(false); return next.loginController.state == LoginController.State.ACCOUNTS; });
            ClientAccountApi.Session restored = Client.accountSession;
            assertEquals(token, restored.token);

            // Signing out deletes the stored file. Revocation may land after signOut returns, so
            // refresh is retried up to 100 times, 50 ms apart, until the API rejects the token
            // with 401.
            next.loginController.signOut();
            assertFalse(stored.isFile());
            ClientAccountApi.ApiException revoked = null;
            for (int i = 0; i < 100 && revoked == null; i++) {
                Thread.sleep(50);
                try {
                    new ClientAccountApi().refreshSession(restored);
                } catch (ClientAccountApi.ApiException e) {
                    revoked = e;
                }
            }
            assertNotNull(revoked);
            assertEquals(401, revoked.status);
        } finally {
            SecureKeys.setStore(null);
        }
    }

    @Test
    void otherAccountFormAndPlay() throws Exception {
        new SecureStore().clear();
        Client client = startClient();
        LoginController controller = client.loginController;
        LoginScreen screen = client.loginScreen;
        signIn(client);

        tap(screen, "other");
        assertEquals(LoginController.State.OTHER, controller.state);
        screen.typeText("Bob the #1 Builder!");
        // The name field drops # and ! and stops at 13 characters.
        assertEquals("Bob the 1 Bui", screen.getActiveText());
        screen.onKeyPressed(9);
        // Tab (9) moves to the password field, which drops ß and stops at 20 characters.
        screen.typeText("pa\u00dfss word~ that is far too long");
        assertEquals("pass word~ that is f", screen.getActiveText());
        // Backspace (8) removes the last character.
        screen.onKeyPressed(8);
        assertEquals("pass word~ that is ", screen.getActiveText());
        // Enter (10) submits the name, the password and an empty third element as the pending game
        // login.
        screen.onKeyPressed(10);
        assertArrayEquals(new String[] {"Bob the 1 Bui", "pass word~ that is ", ""}, client.pendingGameLogin);
        // Two escapes (27) leave the form and return to the account list.
        screen.onKeyPressed(27);
        screen.onKeyPressed(27);
        assertEquals(LoginController.State.ACCOUNTS, controller.state);

        client.pendingGameLogin = null;
        tap(screen, "play:1");
        // Play fetches a ticket in the background, so the test waits; the third element becomes a
        // 64-character lowercase hex string.
        await(() -> client.pendingGameLogin != null);
        assertEquals("sir_bob", client.pendingGameLogin[0]);
        assertTrue(client.pendingGameLogin[2].matches("[a-f0-9]{64}"));

        // This character needs its password: the form opens on the password field.
        tap(screen, "play:2");
        await(() -> controller.state == LoginController.State.OTHER);
        // Tab moves back to the name field, which is already filled with the character's name.
        screen.onKeyPressed(9);
        assertEquals("ada_lovel", screen.getActiveText());
    }
}
