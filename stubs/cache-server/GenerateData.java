/*
 * Writes the data the cache server stand-in serves: the plainest cache the client's own loaders
 * accept, made here instead of stored as binaries.
 *   game/10/1 title archive (blank fonts), game/10/2 config archive, game/10/5 version list
 *   (gzipped named-entry archives, see io.StreamLoader), game/update-config.php (their CRCs),
 *   cache/1/1 model 0 (a triangle),
 *   cache/5/1..3 textures 1 to 3 (raw, gzip, XLC1/LZ4).
 * On-demand files carry a two-byte version after the payload, and the version list's CRCs cover
 * the file without it.
 * Usage: java stubs/cache-server/GenerateData.java <folder>
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public class GenerateData {

    public static void main(String[] args) throws IOException {
        Path root = Path.of(args[0]);

        byte[] model = versioned(gzip(triangleModel()));
        write(root, "cache/1/1", model);
        byte[] texture = texture(128);
        write(root, "cache/5/1", texture);
        write(root, "cache/5/2", versioned(gzip(texture)));
        write(root, "cache/5/3", xlc1(texture));

        Map<String, byte[]> config = new LinkedHashMap<>();
        // One item, "Item", whose inventory model is model 0; no npcs or objects.
        byte[] item = concat(new byte[] { 1, 0, 0, 2 }, "Item\n".getBytes(StandardCharsets.UTF_8), new byte[] { 0 });
        config.put("obj.idx", new byte[] { 0, 1, 0, (byte) item.length });
        config.put("obj.dat", concat(new byte[] { 0, 1 }, item));
        config.put("npc.idx", new byte[] { 0, 0 });
        config.put("npc.dat", new byte[] { 0, 0 });
        config.put("loc.idx", new byte[] { 0, 0 });
        config.put("loc.dat", new byte[] { 0, 0 });
        config.put("flo.dat", new byte[] { 0 });
        config.put("flo2.dat", new byte[] { 0 });
        // The sequence table must reach its fixed ids (up to 15376): 15367 empty sequences.
        byte[] sequences = new byte[2 + 15367];
        sequences[0] = (byte) (15367 >> 8);
        sequences[1] = (byte) 15367;
        config.put("seq.dat", sequences);
        // SpotAnim overrides fixed entries up to 3007 in a table of count + 100: 2908 empty entries.
        byte[] spotAnims = new byte[2 + 2908];
        spotAnims[0] = (byte) (2908 >> 8);
        spotAnims[1] = (byte) 2908;
        config.put("spotanim.dat", spotAnims);
        config.put("varp.dat", new byte[] { 0, 0 });
        config.put("varbit.dat", new byte[] { 0, 0 });
        config.put("idk.dat", new byte[] { 0, 0, 0, 0 });
        config.put("texture.dat", new byte[] { 0, 0 });
        writeArchive(root, 2, config);

        Map<String, byte[]> versions = new LinkedHashMap<>();
        versions.put("model_crc", intBytes(crc(model)));
        versions.put("anim_crc", new byte[0]);
        versions.put("midi_crc", new byte[0]);
        versions.put("map_crc", new byte[0]);
        versions.put("model_index", new byte[] { 0 });
        versions.put("map_index", new byte[] { 0, 0 });
        versions.put("midi_index", new byte[0]);
        writeArchive(root, 5, versions);

        // The title archive's four fonts (h.Font2): one shared index of 256 blank 6x9 glyphs.
        ByteArrayOutputStream fontIndex = new ByteArrayOutputStream();
        fontIndex.write(new byte[] { 0, 0, 0, 0, 1 }); // sheet size (unread), palette of one
        for (int glyph = 0; glyph < 256; glyph++) {
            fontIndex.write(new byte[] { 0, 0, 0, 6, 0, 9, 0 }); // x, y, width, height, row layout
        }
        Map<String, byte[]> title = new LinkedHashMap<>();
        title.put("index.dat", fontIndex.toByteArray());
        for (String font : new String[] { "p11_full", "p12_full", "b12_full", "q8_full" }) {
            title.put(font + ".dat", new byte[2 + 256 * 6 * 9]); // index offset 0, blank pixels
        }
        writeArchive(root, 1, title);

        StringBuilder crcs = new StringBuilder("{");
        for (int id : new int[] { 1, 2, 5 }) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(root.resolve("game/10/" + id)));
            crcs.append(crcs.length() > 1 ? "," : "").append('"').append(id).append("\":\"")
                    .append(Long.toHexString(crc.getValue())).append('"');
        }
        write(root, "game/update-config.php", crcs.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Count, then name and length per entry, then the bodies; gzipped. */
    static void writeArchive(Path root, int id, Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.size());
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            out.write((entry.getKey() + "\n").getBytes(StandardCharsets.UTF_8));
            out.writeInt(entry.getValue().length);
        }
        for (byte[] body : entries.values()) {
            out.write(body);
        }
        write(root, "game/10/" + id, gzip(bytes.toByteArray()));
    }

    /** EMPS version 1: three vertices, one face, everything optional left out. */
    static byte[] triangleModel() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("EMPS");
        out.writeByte(1);
        out.writeShort(3);
        float[] positions = { 0, 0, 0, 128, 0, 0, 0, -128, 0 };
        out.writeByte(positions.length);
        for (float value : positions) {
            out.writeFloat(value);
        }
        out.writeByte(0); // vertex skins
        for (int vertex = 0; vertex < 3; vertex++) { // face vertices Z, X, Y
            out.writeByte(1);
            out.writeShort(vertex);
        }
        out.writeByte(0); // face skins
        out.writeByte(1); // face colours
        out.writeShort(0x3f7f);
        for (int absent = 0; absent < 5; absent++) { // uvs, normals, texture pointers, textures, alpha
            out.writeByte(0);
        }
        return bytes.toByteArray();
    }

    /** Format 3 (RGB), size x size grey pixels. */
    static byte[] texture(int size) {
        byte[] data = new byte[5 + size * size * 3];
        data[0] = 3;
        data[1] = data[3] = (byte) (size >> 8);
        data[2] = data[4] = (byte) size;
        java.util.Arrays.fill(data, 5, data.length, (byte) 0x80);
        return data;
    }

    /** "XLC1", raw length and block length (little-endian), then an LZ4 block of literals only. */
    static byte[] xlc1(byte[] raw) {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(0xf0);
        int rest = raw.length - 15;
        for (; rest >= 255; rest -= 255) {
            block.write(255);
        }
        block.write(rest);
        block.writeBytes(raw);
        byte[] lz4 = block.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("XLC1".getBytes(StandardCharsets.US_ASCII));
        for (int value : new int[] { raw.length, lz4.length }) {
            for (int shift = 0; shift < 32; shift += 8) {
                out.write(value >>> shift);
            }
        }
        out.writeBytes(lz4);
        return out.toByteArray();
    }

    static byte[] versioned(byte[] payload) {
        return concat(payload, new byte[] { 0, 1 });
    }

    static int crc(byte[] versioned) {
        CRC32 crc = new CRC32();
        crc.update(versioned, 0, versioned.length - 2);
        return (int) crc.getValue();
    }

    static byte[] intBytes(int value) {
        return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
    }

    static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.writeBytes(part);
        }
        return out.toByteArray();
    }

    static void write(Path root, String path, byte[] data) throws IOException {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
