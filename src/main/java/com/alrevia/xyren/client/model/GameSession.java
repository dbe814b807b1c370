/*
 * Connects to a world and logs in with a type-15 packet whose credential and proof are
 * RSA-encrypted, then reads the status reply to either enter the world or advance the MFA flow
 * through challenge, wrong code, lockout or failure. poll runs once a frame and hands each attempt
 * to the worker pool. A successful login seeds two ISAAC ciphers from the attempt's three keys,
 * one for sent opcodes and one offset by 50 for received ones, and starts a daemon thread that
 * feeds frames to handle. socket, out and outCipher are shared by that thread, the worker and send
 * callers, and are changed under the instance lock.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.ServerEndpoints;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.cursor.CursorManager;
import com.alrevia.xyren.client.model.animation.SpotAnim;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.login.LoginScreen;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.net.maritime.MaritimeCodec;
import com.alrevia.xyren.client.security.MfaLoginProtocol;
import com.alrevia.xyren.client.security.ShiftSessionStore;
import com.alrevia.xyren.client.security.XyrenPasskeys;
import com.alrevia.xyren.client.util.IsaacRandom;
import com.alrevia.xyren.client.util.RsaCipher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The client's connection to a game world: the type-15 login with its MFA and shift extensions,
 * the in-world frames handed to the decoders, chat, sailing orders, logout and reconnection after
 * a lost connection. The framing (the code has none of its own) is the plainest: after the login
 * status (u16 status, u16 length, body), frames of an ISAAC-offset opcode, a u16 length and the
 * body; stubs/game-server/GameServer.java describes each frame.
 */
public final class GameSession {
    /**
     * Opcodes after the cipher offset is removed; LOGOUT from the world ends the read loop, and
     * the same value sent by the client asks to log out.
     */
    static final int REGION = 1, POSITION = 2, APPEARANCE = 3, CHAT = 4, LOGOUT = 5, DROP_EDITOR = 6, SPOT_ANIM = 7;
    /**
     * Statuses other than these and MfaLoginProtocol's three fall to the generic failure notice.
     */
    static final int STATUS_OK = 2, STATUS_INVALID = 3;
    /** The key binding action of the Logout tab (KeyBindings' "Logout tab"). */
    static final int LOGOUT_TAB = 11;
    /** Attempts made to log in again after the connection is lost, two seconds apart. */
    static final int RECONNECT_ATTEMPTS = 5;

    private final Client client;
    private final SecureRandom random = new SecureRandom();
    /**
     * Holds the challenge stage across attempts; poll, the worker's login and the panel's actions
     * all read and change it.
     */
    public final MfaLoginProtocol.ClientFlow mfa = new MfaLoginProtocol.ClientFlow();
    /**
     * Kept after login so reconnect can repeat it; resumeToken is the last challenge's token, used
     * for the MFA key and the passkey request.
     */
    private String name = "", password = "", ticket = "", resumeToken;
    private int world = 1;
    /** The MFA panel's mode: the code field takes a recovery code instead of the authenticator's. */
    private boolean recoveryMode;
    /**
     * The live in-world connection, null when out of the world; each reader thread compares its
     * own connection with it to know whether it is still current.
     */
    private Socket socket;
    private DataOutputStream out;
    /**
     * Advances once per sent frame, so frames must leave in the order the world reads them.
     */
    private IsaacRandom outCipher;
    /**
     * Set on the caller's thread and read by the reader, so a closed stream after logout ends the
     * session instead of reconnecting.
     */
    private volatile boolean loggingOut;

    GameSession(Client client) {
        this.client = client;
    }

    /**
     * Once a frame: performs the key-bound actions (the Logout tab's logs out), then starts the
     * character login the login screen handed on, or answers a challenge.
     */
    public void poll() {
        // Drains every queued action; all but the Logout tab while logged in are discarded.
        for (int[] action; (action = client.keyActions.poll()) != null; ) {
            if (action[0] == LOGOUT_TAB && Client.loggedIn) {
                logout();
            }
        }
        String[] login = client.pendingGameLogin;
        if (login == null) {
            return;
        }
        client.pendingGameLogin = null;
        // While a code is awaited, a login for the same name (any case) carries the typed code in
        // its password slot, e.g. "ana" with "123456" becomes submitCode("123456").
        if (mfa.isCodeEntry() && login[0].equalsIgnoreCase(name)) {
            submitCode(login[1]);
            return;
        }
        // A new character login drops any open challenge and recovery mode before storing its
        // credentials.
        mfa.reset();
        recoveryMode = false;
        name = login[0];
        password = login[1];
        ticket = login[2];
        world = client.loginWorld;
        // Stays set until login's finally clears it.
        client.loginLocked = true;
        SignLink.ensurePools();
        // Login blocks on the network, so it runs on the worker pool rather than the frame thread.
        SignLink.workerPool.execute(() -> login(null));
    }

    /** Sends the typed code (or recovery code) for the open challenge once its retry delay is over. */
    public void submitCode(String typed) {
        String code = MfaLoginProtocol.normalizeCode(typed);
        // Input in the wrong format only sets a notice; nothing is sent.
        if (recoveryMode ? !MfaLoginProtocol.isGroupedCode(code) : !MfaLoginProtocol.isSixDigitCode(code)) {
            client.loginNotice = recoveryMode ? "Enter a recovery code." : "Enter the 6-digit code.";
            return;
        }
        // beginSubmit refuses while the retry delay runs, and the call is dropped without a
        // notice.
        if (!mfa.beginSubmit(System.currentTimeMillis())) {
            return;
        }
        client.loginLocked = true;
        SignLink.ensurePools();
        SignLink.workerPool.execute(() -> login(code));
    }

    /**
     * One login attempt on a new connection; true once in the world. The credential is the
     * password or ticket, or a shift grant's key, or the challenge's key when a code is sent.
     */
    boolean login(String code) {
        // Kept local until enterWorld installs it, so a failed attempt never touches the live
        // socket.
        Socket connection = null;
        try {
            RsaCipher rsa = worldKey();
            connection = SignLink.openSocket(ServerEndpoints.worldPort(world));
            DataInputStream in = new DataInputStream(connection.getInputStream());
            DataOutputStream output = new DataOutputStream(connection.getOutputStream());
            ShiftSessionStore.ShiftSession grant = ShiftSessionStore.getSession(name);
            // A code takes the MFA key from the name and challenge token; otherwise a stored shift
            // grant; otherwise name, three underscores and the password, or the ticket when the
            // password is empty, e.g. "ana___t1".
            String credential = code != null ? MfaLoginProtocol.mfaKey(name, resumeToken)
                    : grant != null ? MfaLoginProtocol.shiftKey(name, grant.token)
                    : name + "___" + (password.isEmpty() ? ticket : password);
            // Without a code an empty proof is still encrypted and sent.
            byte[] proof = code != null ? MfaLoginProtocol.encodeVerification(mfa.getChallenge().id, code) : new byte[0];
            // Fresh keys each attempt; they also seed both ciphers if this attempt enters the
            // world.
            long keyX = random.nextLong(), keyY = random.nextLong(), keyA = random.nextLong();
            // A non-numeric CLIENT_VERSION throws here and ends in the catch.
            output.write(MfaLoginProtocol.buildType15Packet(Integer.parseInt(Client.CLIENT_VERSION), keyX, keyY, keyA,
                    rsa.encrypt(credential.getBytes(StandardCharsets.UTF_8)), rsa.encrypt(proof)));
            output.flush();
            int status = in.readUnsignedShort();
            byte[] body = new byte[in.readUnsignedShort()];
            in.readFully(body);
            // Taken once after the reply; it starts the challenge and any retry delay.
            long now = System.currentTimeMillis();
            if (status == STATUS_OK) {
                // body[0] is the player's rights; any bytes after it are a shift grant stored
                // under this name for the next login.
                if (body.length > 1) {
                    MfaLoginProtocol.ShiftGrant shift = MfaLoginProtocol.parseShiftGrant(Arrays.copyOfRange(body, 1, body.length));
                    ShiftSessionStore.putSession(name, new ShiftSessionStore.ShiftSession(shift.token, shift.expiresAt));
                }
                mfa.reset();
                enterWorld(connection, in, output, body[0], keyX, keyY, keyA);
                // The sign-in keeps this character's ticket attempt for its next Play.
                if (client.loginController != null) {
                    client.loginController.onLoginSucceeded(name);
                }
                return true;
            }
            // Every non-OK reply closes the connection, so each challenge step opens a new one.
            connection.close();
            if (status == MfaLoginProtocol.statusCodeChallenge) {
                MfaLoginProtocol.MfaChallenge challenge = MfaLoginProtocol.parseMfaChallenge(body);
                resumeToken = challenge.token;
                mfa.startCodeEntry(challenge, now);
                client.loginNotice = "Enter the code from your authenticator.";
            } else if (status == MfaLoginProtocol.statusCodeVerify) {
                // Two unsigned bytes decode into attempts left and an optional retry delay.
                MfaLoginProtocol.MfaFailure failure = MfaLoginProtocol.decodeFailure(body[0] & 0xff, body[1] & 0xff);
                mfa.getChallenge().setAttemptsLeft(failure.attempts);
                client.loginNotice = "Wrong code: " + failure.attempts + " attempts left.";
                // With a delay, the next submit waits it out; without one, the code field reopens
                // at once.
                if (failure.hasRetryAfter()) {
                    mfa.setRetryDelay(failure.retryAfterSeconds, now);
                } else {
                    mfa.revertToCodeEntry();
                }
            } else if (status == MfaLoginProtocol.statusCodeRetry) {
                mfa.lockOut();
                client.loginNotice = "Too many wrong codes. Log in again later.";
            } else {
                // A rejected grant is dropped so the next attempt falls back to the password or
                // ticket.
                if (grant != null) {
                    ShiftSessionStore.remove(name);
                }
                mfa.reset();
                client.loginNotice = status == STATUS_INVALID ? "Invalid username or password." : "Login failed (" + status + ").";
            }
        } catch (Exception e) {
            // A connection enterWorld already installed is left to the reader thread and
            // endSession.
            if (connection != null && connection != socket) {
                closeQuietly(connection);
            }
            // Any exception, including a missing world key, reopens code entry and shows its
            // message.
            mfa.revertToCodeEntry();
            client.loginNotice = "Could not reach the world: " + e.getMessage();
        } finally {
            // Runs on every path, success included.
            client.loginLocked = false;
        }
        return false;
    }

    private static void closeQuietly(Socket connection) {
        try {
            connection.close();
        } catch (IOException ignored) {
        }
    }

    /** The world's public key: the file -Dxyren.worldKey names, else the release's /loginkey. */
    private static RsaCipher worldKey() throws Exception {
        // The system property wins; without it a missing /loginkey resource throws and login
        // reports it as unreachable.
        String path = System.getProperty("xyren.worldKey");
        RsaCipher rsa = new RsaCipher();
        if (path != null) {
            rsa.loadPublicKeyFile(path);
            return rsa;
        }
        try (InputStream key = GameSession.class.getResourceAsStream("/loginkey")) {
            if (key == null) {
                throw new IOException("no world key");
            }
            rsa.loadPublicKey(key.readAllBytes());
        }
        return rsa;
    }

    /**
     * Each key gives its high then low 32 bits, plus offset with int wrap-around: keyX
     * 0x0000000100000002 with offset 50 yields 51 and 52.
     */
    private static int[] seed(long keyX, long keyY, long keyA, int offset) {
        long[] keys = {keyX, keyY, keyA};
        int[] seed = new int[6];
        for (int i = 0; i < 3; i++) {
            seed[i * 2] = (int) (keys[i] >>> 32) + offset;
            seed[i * 2 + 1] = (int) keys[i] + offset;
        }
        return seed;
    }

    private void enterWorld(Socket connection, DataInputStream in, DataOutputStream output, int rights,
            long keyX, long keyY, long keyA) {
        // Under the lock so send never pairs the new stream with the old cipher; inCipher belongs
        // to the reader alone.
        synchronized (this) {
            socket = connection;
            out = output;
            outCipher = new IsaacRandom(seed(keyX, keyY, keyA, 0));
        }
        IsaacRandom inCipher = new IsaacRandom(seed(keyX, keyY, keyA, 50));
        // Cleared before the reader starts, so a previous logout cannot suppress reconnecting this
        // session.
        loggingOut = false;
        client.playerRights = rights;
        Client.localPlayer = new Player();
        Client.localPlayer.capturingLogin = true;
        Client.regionX = Client.regionY = -1;
        Client.sceneReady = false;
        Client.inGameServerLoad = true;
        Client.loadingStatus = "Loading game scene";
        Client.loggedIn = true;
        client.loginNotice = "";
        // A daemon, so it does not keep the JVM running.
        Thread reader = new Thread(() -> readFrames(connection, in, inCipher), "game-session");
        reader.setDaemon(true);
        reader.start();
    }

    private void readFrames(Socket connection, DataInputStream in, IsaacRandom inCipher) {
        try {
            while (true) {
                // Subtraction binds before the mask: received 10 with cipher value 263 gives (10 -
                // 263) & 0xff = 3, APPEARANCE.
                int opcode = in.readUnsignedByte() - inCipher.nextValue() & 0xff;
                // Every body is read before acting, LOGOUT's included, keeping the stream aligned
                // with one cipher step per frame.
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (opcode == LOGOUT) {
                    break;
                }
                // A decoding error drops only that frame; its bytes are already consumed.
                try {
                    handle(opcode, body);
                } catch (RuntimeException e) {
                    System.err.println("[GameSession] frame " + opcode + " dropped: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // A read error on the current connection not caused by logout triggers reconnect;
            // otherwise it falls through.
            if (!loggingOut && connection == socket) {
                closeQuietly(connection);
                reconnect();
                return;
            }
        }
        // A stale reader from a replaced connection exits without ending the new session.
        if (connection == socket) {
            endSession("");
        }
    }

    /** Hands one in-world frame to the code that decodes it. */
    void handle(int opcode, byte[] body) {
        ByteReader reader = new ByteReader(body);
        if (opcode == REGION) {
            client.loadRegion(reader.readUnsignedShort(), reader.readUnsignedShort());
        } else if (opcode == POSITION) {
            Client.plane = reader.readUnsignedByte();
            // Tile to scene units at the tile's centre: tile 3222 with baseX 3200 gives 22 * 128 +
            // 64 = 2880.
            Client.localPlayer.x = (reader.readUnsignedShort() - Client.baseX) * 128 + 64;
            Client.localPlayer.y = (reader.readUnsignedShort() - Client.baseY) * 128 + 64;
        } else if (opcode == APPEARANCE) {
            Client.localPlayer.readAppearance(reader);
        } else if (opcode == CHAT) {
            String from = reader.readString();
            // Sender first, then the text, pushed as message type 2.
            client.pushMessage(reader.readString(), 2, from);
        } else if (opcode == MaritimeCodec.MARITIME_STATE_TYPE) {
            MaritimeCodec.decodeWorld(reader, body.length, Client.getMaritimeWorld());
        } else if (opcode == DROP_EDITOR) {
            DropEditorPacketDecoder.DropEditorPacket drop = DropEditorPacketDecoder.decode(reader, body.length);
            // Without a host the drop data is decoded and discarded.
            if (Client.dropManagerHost != null) {
                Client.dropManagerHost.openDropManager(client, drop.npcId, drop.npcName, drop.revision, drop.managerUrl);
            }
        } else if (opcode == SPOT_ANIM) {
            Player player = Client.localPlayer;
            SpotAnim spot = SpotAnim.getSpotAnim(reader.readUnsignedShort());
            // Delay and duration follow the graphic id: loopCycle 1000, delay 5, duration 30 gives
            // ticks 1005 to 1035.
            player.spotStartTick = Client.loopCycle + reader.readUnsignedShort();
            player.spotEndTick = player.spotStartTick + reader.readUnsignedShort();
            player.spotX = player.x;
            player.spotY = player.y;
            player.spotLevel = player.elevation;
            // Set last: a draw in between would drop a mesh whose end tick has passed.
            player.spotGraphic = spot.getModel();
        }
    }

    /** The connection was lost: logs in again as before, the loading screen telling the attempt. */
    private void reconnect() {
        Client.sceneReady = false;
        Client.inGameServerLoad = false;
        // Sleeps 2 seconds before each of the five attempts, so the first relogin starts 2 seconds
        // after the loss.
        for (int attempt = 1; attempt <= RECONNECT_ATTEMPTS; attempt++) {
            Client.loadingStatus = "Reconnecting... attempt " + attempt;
            try {
                Thread.sleep(2000L);
            } catch (InterruptedException e) {
                // An interrupt stops retrying and ends the session.
                break;
            }
            if (login(null)) {
                return;
            }
            // A relogin that opens a challenge needs the player's code, so retrying stops and the
            // session ends with the challenge left open.
            if (mfa.isActive()) {
                break;
            }
        }
        endSession("Connection lost.");
    }

    /** Asks the world to log the player out; the login screen returns once it has. */
    public void logout() {
        // Set before sending so the reader, seeing the stream close, ends the session rather than
        // reconnecting.
        loggingOut = true;
        // Fails when no stream is open or the write fails; the session then ends locally at once.
        if (!send(LOGOUT, new byte[0])) {
            endSession("");
        }
    }

    public boolean sendChat(String text) {
        // UTF-8 text with a trailing newline.
        return send(CHAT, (text + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** A sailing order (MaritimeCodec.encodeOrder) for the helm. */
    public boolean sendOrder(int orderId, int mode, int kind, int slot, int sequence) {
        // Byte 0 receives the order's opcode and the rest its payload; only bytes up to position
        // are sent, and nothing when encodeOrder returns false.
        ByteReader writer = new ByteReader(new byte[1 + MaritimeCodec.ORDER_PAYLOAD_SIZE]);
        return MaritimeCodec.encodeOrder(writer, orderId, mode, kind, slot, sequence)
                && send(writer.buffer[0] & 0xff, Arrays.copyOfRange(writer.buffer, 1, writer.position));
    }

    private synchronized boolean send(int opcode, byte[] body) {
        if (out == null) {
            return false;
        }
        try {
            // writeByte keeps the low 8 bits, so the sum wraps mod 256, matching the reader's
            // subtraction.
            out.writeByte(opcode + outCipher.nextValue());
            out.writeShort(body.length);
            out.write(body);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Back to the login screen, with the notice it shows. */
    private synchronized void endSession(String notice) {
        // Shares the lock with send, so no frame is written while the stream is cleared; close
        // errors are ignored and the fields are cleared regardless.
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        socket = null;
        out = null;
        Client.loggedIn = false;
        Client.sceneReady = false;
        Client.inGameServerLoad = false;
        Client.localPlayer = null;
        Client.regionX = Client.regionY = -1;
        client.menuOpen = false;
        CursorManager.setAction(false, null, -1);
        client.loginNotice = notice;
        // Back on the account screen, the sign-in checks its session again.
        if (client.loginController != null) {
            client.loginController.scheduleRefresh();
        }
    }

    /** The login screen's MFA panel while a challenge is open, else null. */
    public LoginScreen.MfaState mfaPanel() {
        // Null while no challenge is open, so no panel is built.
        if (!mfa.isActive()) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Seconds left before a resubmit, 0 once allowed.
        int wait = mfa.retryDelaySeconds(now);
        LoginScreen.MfaState panel = new LoginScreen.MfaState();
        panel.factorId = recoveryMode ? "recovery" : "totp";
        panel.message = mfa.getStage() == MfaLoginProtocol.ClientFlow.Stage.LOCKED ? "This login is locked."
                : recoveryMode ? "Enter one of your recovery codes." : "Enter the code from your authenticator app.";
        panel.hasCodeField = mfa.isAwaitingCode();
        LoginScreen screen = client.loginScreen;
        String typed = screen == null ? "" : screen.getActiveText();
        // One asterisk per typed character; an empty field shows the hint instead.
        panel.codeHint = !typed.isEmpty() ? typed.replaceAll(".", "*") : recoveryMode ? "Recovery code" : "Authenticator code";
        panel.mode = recoveryMode ? "Recovery code" : "Authenticator app";
        panel.onMode = () -> {
            // Only the expected format changes; the next submit validates against the other one.
            recoveryMode = !recoveryMode;
            client.loginNotice = "";
        };
        panel.hasDeviceOption = true;
        // Offered only during code entry with a passkey provider; otherwise null even though
        // hasDeviceOption is true.
        panel.onDevice = mfa.isCodeEntry() && XyrenPasskeys.isAvailable() ? this::startDeviceKey : null;
        // The code is typed in the other-account form's password field: emptied once used.
        Runnable forgetTyped = () -> {
            if (screen != null && !typed.isEmpty()) screen.focusMfaCode(name);
        };
        panel.onCode = screen == null ? null : () -> screen.focusMfaCode(name);
        panel.primaryLabel = wait > 0 ? "Retry in " + wait + "s" : "Verify";
        // Verify is enabled only during code entry with no wait left.
        panel.primaryEnabled = mfa.isCodeEntry() && wait == 0;
        panel.onPrimary = () -> {
            forgetTyped.run();
            submitCode(typed);
        };
        panel.secondaryLabel = "Cancel";
        panel.onSecondary = () -> {
            // Cancel stops any passkey attempt and resets the challenge, so the next login starts
            // afresh.
            XyrenPasskeys.cancel();
            forgetTyped.run();
            mfa.reset();
            client.loginNotice = "";
        };
        return panel;
    }

    /** Device key: the installed passkey provider answers the open challenge; its shift token logs in. */
    private void startDeviceKey() {
        // Captured so the grant is stored under the name current when the request started.
        String user = name;
        client.loginNotice = "Opening the browser for the device key.";
        XyrenPasskeys.start(new XyrenPasskeys.PasskeyRequest(mfa.getChallenge().id, resumeToken,
                Integer.parseInt(Client.CLIENT_VERSION)), new XyrenPasskeys.PasskeyCallback() {
            public void onSuccess(String shiftToken, long expiresAt) {
                // With no code, login picks this stored grant as its credential; login's finally
                // clears the lock set here.
                ShiftSessionStore.putSession(user, new ShiftSessionStore.ShiftSession(shiftToken, expiresAt));
                client.loginLocked = true;
                login(null);
            }

            public void onFailure(XyrenPasskeys.FailureKind kind, String message) {
                client.loginNotice = message;
            }

            public void onNotice(String headline, String bodyLine) {
                client.loginNotice = "Approve " + headline + " in the browser: " + bodyLine;
            }
        });
    }
}
