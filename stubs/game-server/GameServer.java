/*
 * Game world server stand-in: a plain world server on loopback for the client's game session
 * (model.GameSession). It keeps its state in memory, from what it is told at start, and answers
 * only from that state.
 *
 * Usage: java stubs/game-server/GameServer.java --world 1 --key-out <file> [--ticket-secret <s>]
 *            [--drops <npcId>:<name>:<table>] --account <spec> [--account <spec> ...]
 *   --world n        listens on 43499 + n (ServerEndpoints.worldPort), loopback only.
 *   --key-out file   writes the public half of its new RSA key pair there (X.509 DER); the client
 *                    reads it through -Dxyren.worldKey=<file>.
 *   --ticket-secret  a login ticket is accepted when it is hex(HMAC-SHA256(secret, name + ":" +
 *                    world)), the account API stand-in issuing it with the same secret; so is
 *                    a device key's shift token, hex(HMAC-SHA256(secret, "shift:" + challenge
 *                    id)), which answers that open challenge.
 *   --drops          the NPC whose drop-editor frame an admin gets ("::drops"); the revision is
 *                    the SHA-256 of the table text.
 *   --account        name=alice,password=pw[,mfa=123456[,recovery=ABCDEFGHJK-LMNPQRSTUV]]
 *                    [,admin][,x=3222,y=3218,plane=0] (recovery: a one-use recovery code, as
 *                    MfaLoginProtocol.normalizeCode gives it)
 *                    [,look=s0/s1/.../s13] (the appearance slot values, Player.readAppearance)
 *                    [,stand=n] (the stand sequence id sent with them; none by default).
 *
 * Framing (the client's code has none for these; the same on both sides):
 *   Login, one connection an attempt. Client: the type-15 packet (MfaLoginProtocol
 *   .buildType15Packet) whose credential block is RSA("name___secret"), secret being the
 *   password, the ticket, "$mfa$" + resume token or "$shift$" + shift token, and whose proof block
 *   is RSA(encodeVerification(challenge, code)) when answering a challenge, else RSA(no bytes).
 *   Server: u16 status, u16 length, body. 2 logged in (u8 rights, then a shift grant extension
 *   after a verified code), 3 bad credentials, 4030 MFA challenge extension, 4031 wrong code
 *   (u8 attempts left, u8 0x80 | retry delay), 4032 no attempts left. Anything but 2 closes.
 *   Then frames both ways: u8 opcode + ISAAC value, u16 length, body. ISAAC seeds are the six
 *   32-bit halves of keyX, keyY, keyA (client to server), each plus 50 (server to client).
 *   Server frames: 1 region (u16 chunkX, u16 chunkY), 2 position (u8 plane, u16 x, u16 y),
 *   3 appearance block, 4 chat (name\n text\n), 5 logout done, 6 drop-editor frame,
 *   7 spot animation on the player (u16 id, u16 delay, u16 duration; client ticks, 50 a second),
 *   0xFB sailing snapshot (MaritimeCodec.decodeWorld, version 3: one ship, the player at its helm).
 *   Client frames: 4 chat (text\n; "::sail" asks for the snapshot, "::drops" for the drop
 *   editor, "::gfx <id>" for spot animation id on the player for 30 seconds, "::tele <x> <y>"
 *   moves an admin there: the region frame where the map square changes, then the position
 *   frame), 5 logout, 0x38
 *   sailing order (MaritimeCodec.encodeOrder's 13 bytes): the order's sequence becomes the
 *   helm's, and the snapshot is sent again.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {

    static final class Account {
        String name, password, mfaCode, recoveryCode;
        boolean admin;
        int x = 3222, y = 3218, plane;
        int[] look = new int[14];
        int stand = 65535;
        int sequence;
    }

    static final class Challenge {
        final Account account;
        final UUID id = UUID.randomUUID();
        int attempts = 3;

        Challenge(Account account) {
            this.account = account;
        }
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final Map<String, Account> grants = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private KeyPair keys;
    private int world = 1;
    private String ticketSecret;
    private String drops;

    public static void main(String[] args) throws Exception {
        GameServer server = new GameServer();
        String keyOut = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--world": server.world = Integer.parseInt(args[i + 1]); break;
                case "--key-out": keyOut = args[i + 1]; break;
                case "--ticket-secret": server.ticketSecret = args[i + 1]; break;
                case "--drops": server.drops = args[i + 1]; break;
                case "--account": server.addAccount(args[i + 1]); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        server.keys = generator.generateKeyPair();
        Files.write(Path.of(keyOut), server.keys.getPublic().getEncoded());
        ServerSocket listener = new ServerSocket(43499 + server.world, 50, InetAddress.getLoopbackAddress());
        System.out.println("game server: world " + server.world + " on " + listener.getLocalPort());
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> server.serve(socket), "game-client").start();
        }
    }

    private void addAccount(String spec) {
        Account account = new Account();
        for (String part : spec.split(",")) {
            String[] kv = part.split("=", 2);
            String value = kv.length > 1 ? kv[1] : "";
            switch (kv[0]) {
                case "name": account.name = value.toLowerCase(); break;
                case "password": account.password = value; break;
                case "mfa": account.mfaCode = value; break;
                case "recovery": account.recoveryCode = value; break;
                case "admin": account.admin = true; break;
                case "x": account.x = Integer.parseInt(value); break;
                case "y": account.y = Integer.parseInt(value); break;
                case "plane": account.plane = Integer.parseInt(value); break;
                case "stand": account.stand = Integer.parseInt(value); break;
                case "look":
                    String[] slots = value.split("/");
                    for (int s = 0; s < 14; s++) account.look[s] = Integer.parseInt(slots[s]);
                    break;
                default: throw new IllegalArgumentException("unknown account field " + kv[0]);
            }
        }
        accounts.put(account.name, account);
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            if (in.readUnsignedByte() != 15) return;
            in.readUnsignedShort();
            in.readUnsignedShort();
            long keyX = in.readLong(), keyY = in.readLong(), keyA = in.readLong();
            String credential = new String(decrypt(in), StandardCharsets.UTF_8);
            String proof = new String(decrypt(in), StandardCharsets.UTF_8);
            int split = credential.indexOf("___");
            if (split < 0) {
                status(out, 3, new byte[0]);
                return;
            }
            Account account = accounts.get(credential.substring(0, split).toLowerCase());
            String secret = credential.substring(split + 3);
            byte[] grant = new byte[0];
            if (account == null) {
                status(out, 3, new byte[0]);
                return;
            } else if (secret.startsWith("$shift$")) {
                if (grants.get(secret.substring(7)) != account && !deviceKeyVerified(account, secret.substring(7))) {
                    status(out, 3, new byte[0]);
                    return;
                }
            } else if (secret.startsWith("$mfa$")) {
                Challenge challenge = challenges.get(secret.substring(5));
                if (challenge == null || challenge.account != account) {
                    status(out, 3, new byte[0]);
                    return;
                }
                boolean recovery = account.recoveryCode != null && proof.equals(challenge.id + "___" + account.recoveryCode);
                if (!recovery && !proof.equals(challenge.id + "___" + account.mfaCode)) {
                    challenge.attempts--;
                    if (challenge.attempts <= 0) {
                        challenges.remove(secret.substring(5));
                        status(out, 4032, new byte[0]);
                    } else {
                        status(out, 4031, new byte[] {(byte) challenge.attempts, (byte) (0x80 | 2)});
                    }
                    return;
                }
                challenges.remove(secret.substring(5));
                if (recovery) account.recoveryCode = null;
                grant = shiftGrant(account);
            } else if (!secret.equals(account.password) && !secret.equals(ticketFor(account.name))) {
                status(out, 3, new byte[0]);
                return;
            } else if (account.mfaCode != null) {
                status(out, 4030, challenge(account));
                return;
            }
            ByteArrayOutputStream ok = new ByteArrayOutputStream();
            ok.write(account.admin ? 2 : 0);
            ok.write(grant);
            status(out, 2, ok.toByteArray());
            new Session(account, keyX, keyY, keyA, in, out).run();
        } catch (IOException e) {
            System.out.println("game server: connection closed: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private byte[] decrypt(DataInputStream in) throws Exception {
        byte[] block = new byte[in.readUnsignedShort()];
        in.readFully(block);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        return cipher.doFinal(block);
    }

    private static void status(DataOutputStream out, int status, byte[] body) throws IOException {
        out.writeShort(status);
        out.writeShort(body.length);
        out.write(body);
        out.flush();
    }

    private String ticketFor(String name) throws Exception {
        return sign(name + ":" + world);
    }

    /** hex(HMAC-SHA256(ticket secret, text)), or null without a secret. */
    private String sign(String text) throws Exception {
        if (ticketSecret == null) return null;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(ticketSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** A device key's shift token for an open challenge of this account answers it and becomes a grant. */
    private boolean deviceKeyVerified(Account account, String token) throws Exception {
        for (Map.Entry<String, Challenge> open : challenges.entrySet()) {
            if (open.getValue().account == account && token.equals(sign("shift:" + open.getValue().id))) {
                challenges.remove(open.getKey());
                grants.put(token, account);
                return true;
            }
        }
        return false;
    }

    /** The MFA challenge extension (MfaLoginProtocol.parseMfaChallenge): version 2, 5 minutes. */
    private byte[] challenge(Account account) throws IOException {
        byte[] token = new byte[32];
        random.nextBytes(token);
        String resume = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        Challenge challenge = new Challenge(account);
        challenges.put(resume, challenge);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeLong(challenge.id.getMostSignificantBits());
        out.writeLong(challenge.id.getLeastSignificantBits());
        out.writeInt(300);
        out.writeByte(challenge.attempts);
        out.writeShort(resume.length());
        out.write(resume.getBytes(StandardCharsets.UTF_8));
        return bytes.toByteArray();
    }

    /** The shift extension (MfaLoginProtocol.parseShiftGrant): a token good for 50 minutes. */
    private byte[] shiftGrant(Account account) throws IOException {
        byte[] token = new byte[24];
        random.nextBytes(token);
        String shift = Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        grants.put(shift, account);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        out.writeShort(shift.length());
        out.write(shift.getBytes(StandardCharsets.UTF_8));
        out.writeLong(System.currentTimeMillis() / 1000L + 3000L);
        return bytes.toByteArray();
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b & 0xff));
        return text.toString();
    }

    /** A seed of the six 32-bit halves of the three keys, each plus the offset. */
    private static int[] seed(long keyX, long keyY, long keyA, int offset) {
        long[] keys = {keyX, keyY, keyA};
        int[] seed = new int[6];
        for (int i = 0; i < 3; i++) {
            seed[i * 2] = (int) (keys[i] >>> 32) + offset;
            seed[i * 2 + 1] = (int) keys[i] + offset;
        }
        return seed;
    }

    private final class Session {
        final Account account;
        final Isaac inCipher, outCipher;
        final DataInputStream in;
        final DataOutputStream out;

        Session(Account account, long keyX, long keyY, long keyA, DataInputStream in, DataOutputStream out) {
            this.account = account;
            this.inCipher = new Isaac(seed(keyX, keyY, keyA, 0));
            this.outCipher = new Isaac(seed(keyX, keyY, keyA, 50));
            this.in = in;
            this.out = out;
        }

        void run() throws Exception {
            send(1, shorts(account.x >> 3, account.y >> 3));
            send(2, position());
            send(3, appearance());
            while (true) {
                int opcode = in.readUnsignedByte() - inCipher.next() & 0xff;
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                if (opcode == 5) {
                    send(5, new byte[0]);
                    return;
                } else if (opcode == 4) {
                    String text = new String(body, 0, Math.max(0, body.length - 1), StandardCharsets.UTF_8);
                    if (text.equals("::sail")) {
                        send(0xFB, snapshot());
                    } else if (text.equals("::drops") && account.admin && drops != null) {
                        send(6, dropEditorFrame());
                    } else if (text.matches("::gfx \\d+") && account.admin) {
                        send(7, shorts(Integer.parseInt(text.substring(6)), 0, 1500));
                    } else if (text.matches("::tele \\d{1,5} \\d{1,5}") && account.admin) {
                        String[] to = text.split(" ");
                        int x = Integer.parseInt(to[1]), y = Integer.parseInt(to[2]);
                        if (x >> 6 != account.x >> 6 || y >> 6 != account.y >> 6) send(1, shorts(x >> 3, y >> 3));
                        account.x = x;
                        account.y = y;
                        send(2, position());
                    } else {
                        send(4, (account.name + "\n" + text + "\n").getBytes(StandardCharsets.UTF_8));
                    }
                } else if (opcode == 0x38 && body.length == 13 && body[0] == 5) {
                    account.sequence = (body[6] & 0xff) << 8 | body[7] & 0xff;
                    send(0xFB, snapshot());
                }
            }
        }

        synchronized void send(int opcode, byte[] body) throws IOException {
            out.writeByte(opcode + outCipher.next());
            out.writeShort(body.length);
            out.write(body);
            out.flush();
        }

        byte[] position() throws IOException {
            ByteArrayOutputStream position = new ByteArrayOutputStream();
            position.write(account.plane);
            position.write(shorts(account.x, account.y));
            return position.toByteArray();
        }

        byte[] appearance() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bytes.write(new byte[] {0, 0, 0});
            for (int slot = 0; slot < 14; slot++) {
                int value = account.look[slot];
                if (value == 0) {
                    bytes.write(0);
                    continue;
                }
                bytes.write(shorts(value));
                if (value >= 1024 && (slot <= 5 || slot == 7 || slot == 9 || slot == 10 || slot == 12)) bytes.write(0);
            }
            bytes.write(new byte[5]);
            bytes.write(shorts(account.stand));
            for (int anim = 1; anim < 7; anim++) bytes.write(shorts(65535));
            bytes.write((account.name + "\n").getBytes(StandardCharsets.ISO_8859_1));
            bytes.write(new byte[] {3, 0, 0, 0});
            return bytes.toByteArray();
        }

        /** Version 3: one ship at the player's tile and the player at its helm (actor 1, slot 0). */
        byte[] snapshot() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(3);
            out.writeByte(1);
            out.writeShort(1);
            out.writeInt(account.sequence);
            out.writeByte(1);
            out.writeInt(1);
            out.writeFloat(account.x + 0.5f);
            out.writeFloat(account.y + 0.5f);
            for (int i = 0; i < 4; i++) out.writeFloat(0f);
            out.write(new byte[] {1, 0, 0, 0, 0});
            out.writeByte(1);
            out.writeShort(1);
            out.writeInt(1);
            out.write(new byte[] {0, 0, 0});
            for (int i = 0; i < 3; i++) out.writeFloat(0f);
            out.writeShort(account.sequence);
            return bytes.toByteArray();
        }

        byte[] dropEditorFrame() throws Exception {
            String[] parts = drops.split(":", 3);
            String revision = hex(MessageDigest.getInstance("SHA-256").digest(parts[2].getBytes(StandardCharsets.UTF_8)));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeInt(Integer.parseInt(parts[0]));
            bytes.write((parts[1] + "\n" + revision + "\nhttps://game-portal.example/admin/npc-drops?owner_id="
                    + parts[0] + "\n").getBytes(StandardCharsets.UTF_8));
            return bytes.toByteArray();
        }
    }

    private static byte[] shorts(int... values) {
        byte[] bytes = new byte[values.length * 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i * 2] = (byte) (values[i] >> 8);
            bytes[i * 2 + 1] = (byte) values[i];
        }
        return bytes;
    }

    /** ISAAC, the stream the client's util.IsaacRandom gives for the same seed. */
    static final class Isaac {
        private final int[] results = new int[256];
        private final int[] memory = new int[256];
        private int a, b, c, count;

        Isaac(int[] seed) {
            System.arraycopy(seed, 0, results, 0, seed.length);
            int[] s = new int[8];
            java.util.Arrays.fill(s, 504502448);
            for (int i = 0; i < 4; i++) mix(s);
            for (int pass = 0; pass < 2; pass++) {
                int[] source = pass == 0 ? results : memory;
                for (int i = 0; i < 256; i += 8) {
                    for (int j = 0; j < 8; j++) s[j] += source[i + j];
                    mix(s);
                    System.arraycopy(s, 0, memory, i, 8);
                }
            }
            generate();
            count = 256;
        }

        private static void mix(int[] s) {
            s[0] ^= s[1] << 11; s[3] += s[0]; s[1] += s[2];
            s[1] ^= s[2] >>> 2; s[4] += s[1]; s[2] += s[3];
            s[2] ^= s[3] << 8; s[5] += s[2]; s[3] += s[4];
            s[3] ^= s[4] >>> 16; s[6] += s[3]; s[4] += s[5];
            s[4] ^= s[5] << 10; s[7] += s[4]; s[5] += s[6];
            s[5] ^= s[6] >>> 4; s[0] += s[5]; s[6] += s[7];
            s[6] ^= s[7] << 8; s[1] += s[6]; s[7] += s[0];
            s[7] ^= s[0] >>> 9; s[2] += s[7]; s[0] += s[1];
        }

        private void generate() {
            b += ++c;
            for (int i = 0; i < 256; i++) {
                int x = memory[i];
                switch (i & 3) {
                    case 0: a ^= a << 13; break;
                    case 1: a ^= a >>> 6; break;
                    case 2: a ^= a << 2; break;
                    default: a ^= a >>> 16; break;
                }
                a += memory[i + 128 & 0xff];
                int y = memory[(x & 0x3fc) >> 2] + a + b;
                memory[i] = y;
                results[i] = b = memory[(y >> 8 & 0x3fc) >> 2] + x;
            }
        }

        int next() {
            if (count-- == 0) {
                generate();
                count = 255;
            }
            return results[count];
        }
    }
}
