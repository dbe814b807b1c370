/*
 * Keeps two name-keyed maps: one holds every known look that appearanceFor reads, and the other
 * holds only the looks that load or saveAppearance put there, which are the ones written to disk.
 * load fills both maps from the file. saveAppearance adds one look to both maps and then rewrites
 * the whole file from the saved map. Looks passed only to addAppearance stay in memory for this
 * run.
 */
package com.alrevia.xyren.client.model.login;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.model.login.appearance.CharacterAppearance;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The character appearances the login screen draws heads from, keyed by character name. Looks the
 * game captured at login are kept in a file under the data directory and read back by load; looks
 * the account service sends are kept for this run.
 */
public final class SessionStorage {
    /**
     * Every look the login screen can draw, whether it came from the file, a capture or the
     * account service.
     */
    private static final Map<String, CharacterAppearance> appearances = new ConcurrentHashMap<>();
    /**
     * Only the looks that reach the file; service-sent looks are kept out so a rewrite never
     * stores them.
     */
    private static final Map<String, CharacterAppearance> saved = new ConcurrentHashMap<>();

    private SessionStorage() {
    }

    private static File file() {
        return new File(ClientDirectories.getDataDirectory(), "login-appearances.dat");
    }

    /** "Sir Bob" and "sir_bob" name the same character. */
    private static String key(String name) {
        // Trims, lowercases and swaps spaces for underscores, and a null name maps to the empty
        // key, so looks with the same normalised name replace each other.
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
    }

    public static CharacterAppearance appearanceFor(String name) {
        return appearances.get(key(name));
    }

    public static void addAppearance(CharacterAppearance appearance) {
        if (appearance != null) appearances.put(key(appearance.name), appearance);
    }

    public static synchronized void load() {
        File file = file();
        if (!file.isFile()) return;
        try (DataInputStream in = new DataInputStream(Files.newInputStream(file.toPath()))) {
            // Each entry is a UTF name, then three ints (gender, transform, render class), then
            // the slots and the colours as length-prefixed int arrays, matching saveAppearance's
            // write order.
            for (int count = in.readUnsignedShort(); count > 0; count--) {
                String name = in.readUTF();
                int gender = in.readInt();
                int transformId = in.readInt();
                int renderClass = in.readInt();
                int[] slots = readInts(in);
                CharacterAppearance look = new CharacterAppearance(name, gender, transformId, slots, readInts(in), renderClass);
                saved.put(key(look.name), look);
                addAppearance(look);
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("[SessionStorage] saved appearances unreadable: " + e);
        }
    }

    public static synchronized void saveAppearance(String name, int gender, int transformId, int[] appearance,
            int[] colors, int renderClass) {
        CharacterAppearance captured = new CharacterAppearance(name, gender, transformId, appearance, colors, renderClass);
        addAppearance(captured);
        saved.put(key(captured.name), captured);
        // The file is rebuilt from every saved look, not appended to, so a capture under an
        // existing key replaces its old record.
        List<CharacterAppearance> all = new ArrayList<>(saved.values());
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeShort(all.size());
            for (CharacterAppearance look : all) {
                out.writeUTF(look.name);
                out.writeInt(look.accountStatus);
                out.writeInt(look.transformId);
                out.writeInt(look.renderClass);
                writeInts(out, look.getAppearance());
                writeInts(out, look.getColors());
            }
            Files.write(file().toPath(), bytes.toByteArray());
        } catch (IOException e) {
            System.err.println("[SessionStorage] appearance not saved: " + e);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        // The single unsigned length byte caps a read array at 255 values.
        int[] values = new int[in.readUnsignedByte()];
        for (int i = 0; i < values.length; i++) values[i] = in.readInt();
        return values;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeByte(values.length);
        for (int value : values) out.writeInt(value);
    }
}
