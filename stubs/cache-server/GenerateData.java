/*
 * Writes the data the cache server stand-in serves: the plainest cache the client's own loaders
 * accept, made here instead of stored as binaries.
 *   game/10/1 title archive (fonts drawn from the JDK's), game/10/2 config archive,
 *   game/10/5 version list (gzipped named-entry archives, see io.StreamLoader),
 *   game/update-config.php (their CRCs),
 *   cache/1/1 model 0 (a triangle, also body part 0 and its head in idk.dat; its top vertex
 *   has label 1),
 *   cache/2/1 animation file 0 (frames 1 and 2 sway label 1 sideways; seq.dat's sequences 0,
 *   1 and 9840 play them),
 *   cache/4/1..2 map square 50, 50 (terrain of grass, a path, a pond and a small roof over the
 *   player; two crates, a wall and a flag that sways),
 *   cache/4/3 plain ground (the same grass and hills alone) for map squares 46..50, 52..55, which
 *   the login backdrops look at,
 *   cache/5/1..3 textures 1 to 3 (raw, gzip, XLC1/LZ4); 826, the water ripple's, grey; the sprite
 *   ids of the particle types (render.particle.ParticleType), white (raw).
 *   cache/cursors/<id>_0.png the cursors (cursor.CursorManager), cache/GE/new_27..31.png the
 *   world map's zoom buttons and cache/Misc/BUTTON.png the key bindings panel's button, blank
 *   placeholders of one flat colour each.
 *   music/1 the title song (music file 0, which the client fetches over HTTP under /data/music/):
 *   stubs/cache-server/title-song.ogg as it is, a C major scale of plucked notes, two seconds of
 *   Ogg Vorbis made once with sox and oggenc.
 * On-demand files carry a two-byte version after the payload, and the version list's CRCs cover
 * the file without it.
 * Usage: java stubs/cache-server/GenerateData.java <folder>, from the project's folder.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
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
        byte[] frames = versioned(gzip(swayFrames()));
        write(root, "cache/2/1", frames);
        byte[] texture = texture(128);
        write(root, "cache/5/1", texture);
        write(root, "cache/5/2", versioned(gzip(texture)));
        write(root, "cache/5/3", xlc1(texture));
        write(root, "cache/5/826", texture);
        // Format 1 (ARGB) white: format 3 pixels carry no alpha byte and load fully transparent.
        byte[] white = new byte[5 + 128 * 128 * 4];
        java.util.Arrays.fill(white, (byte) 0xff);
        System.arraycopy(new byte[] {1, 0, (byte) 128, 0, (byte) 128}, 0, white, 0, 5);
        for (int id : new int[] {817, 828, 848, 857, 858, 890, 898, 912, 1258, 1427}) {
            write(root, "cache/5/" + id, white);
        }
        // Map square 50, 50, where the game stand-in places the player: terrain file 0 and
        // object file 1 of the map archive (3, served as cache/4/file + 1). Per object id a smart
        // step from the last id, then its placements: a smart step of position + 1 (plane << 12 |
        // x << 6 | y; two-byte smarts are 0x8000 + value) and type << 2 | rotation, each list
        // ending with 0. Object 0 (type 10) at local 19, 16 turned once and at 24, 15; object 1,
        // a wall (type 0), at 20, 20; object 2, the flag (type 10), at 24, 19.
        byte[] terrain = versioned(gzip(terrainFile(false)));
        byte[] objects = versioned(gzip(new byte[] { 1, (byte) 0x84, (byte) 0xd1, 41, (byte) 0x81, 0x40, 40, 0,
                1, (byte) 0x85, 0x15, 0, 0, 1, (byte) 0x86, 0x14, 40, 0, 0 }));
        write(root, "cache/4/1", terrain);
        write(root, "cache/4/2", objects);
        // Terrain file 2, with no object file (65535): the plain map squares under the login
        // backdrops' cameras, PathPlayer's three routes (regions 401, 424; 375, 422; 385, 427) and
        // the Grand Exchange (395, 435), each region reaching 6 chunks about its centre.
        byte[] plain = versioned(gzip(terrainFile(true)));
        write(root, "cache/4/3", plain);
        ByteArrayOutputStream mapIndex = new ByteArrayOutputStream();
        mapIndex.writeBytes(new byte[] { 0, 21, 50, 50, 0, 0, 0, 1 }); // region 50 << 8 | 50: files 0 and 1
        for (int x = 46; x <= 50; x++) {
            for (int y = 52; y <= 55; y++) {
                mapIndex.writeBytes(new byte[] { (byte) x, (byte) y, 0, 2, (byte) 0xff, (byte) 0xff });
            }
        }

        Map<String, byte[]> config = new LinkedHashMap<>();
        // One item, "Item", whose inventory model is model 0; no npcs.
        byte[] item = concat(new byte[] { 1, 0, 0, 2 }, "Item\n".getBytes(StandardCharsets.UTF_8), new byte[] { 0 });
        config.put("obj.idx", new byte[] { 0, 1, 0, (byte) item.length });
        config.put("obj.dat", concat(new byte[] { 0, 1 }, item));
        config.put("npc.idx", new byte[] { 0, 0 });
        config.put("npc.dat", new byte[] { 0, 0 });
        // Three objects of model 0 (ObjectDefinition: opcode 1 with model ids and placement types, 2 a
        // name, 65-67 scale in 128ths, 40 a colour swap, 0 ends): "Crate", recoloured brown and
        // three times the size, for type 10; "Wall", twice as tall, for type 0; "Flag", three times
        // the size, for type 10, animated (opcode 24) by sequence 1.
        byte[] crate = concat(new byte[] { 1, 1, 0, 0, 10, 2 }, "Crate\n".getBytes(StandardCharsets.UTF_8),
                new byte[] { 65, 1, (byte) 0x80, 66, 1, (byte) 0x80, 67, 1, (byte) 0x80, 40, 1, 0x3f, 0x7f, 0x1e, 0x32, 0 });
        byte[] wall = concat(new byte[] { 1, 1, 0, 0, 0, 2 }, "Wall\n".getBytes(StandardCharsets.UTF_8),
                new byte[] { 66, 1, 0, 0 });
        byte[] flag = concat(new byte[] { 1, 1, 0, 0, 10, 24, 0, 1, 2 }, "Flag\n".getBytes(StandardCharsets.UTF_8),
                new byte[] { 65, 1, (byte) 0x80, 66, 1, (byte) 0x80, 67, 1, (byte) 0x80, 0 });
        config.put("loc.idx", new byte[] { 0, 3, 0, (byte) crate.length, 0, (byte) wall.length, 0, (byte) flag.length });
        config.put("loc.dat", concat(new byte[] { 0, 3 }, crate, wall, flag));
        // One underlay (grass) and three overlays (a path, water and red clay): a count, then per
        // floor opcode 1 with an RGB colour, then 0. The water overlay adds opcode 2 with texture 1,
        // one of the texture ids that render.terrain.HeightSampler counts as water.
        config.put("flo.dat", new byte[] { 1, 1, 0x4a, 0x7a, 0x2a, 0 });
        config.put("flo2.dat", new byte[] { 3, 1, (byte) 0x8a, 0x74, 0x52, 0, 1, 0x30, 0x60, (byte) 0xa0, 2, 1, 0,
                1, (byte) 0xa0, 0x40, 0x40, 0 });
        // The sequence table must reach its fixed ids (up to 15376): 15367 sequences, all empty but
        // the stand (0), the flag's (1) and the login head's (9840), which play frames 1 and 2 of
        // animation file 0 for 25 ticks each (opcode 1: count, delays, frame ids' low then high
        // halves).
        ByteArrayOutputStream sequences = new ByteArrayOutputStream();
        sequences.writeBytes(new byte[] { (byte) (15367 >> 8), (byte) 15367 });
        for (int id = 0; id < 15367; id++) {
            if (id == 0 || id == 9840) {
                sequences.writeBytes(new byte[] { 1, 0, 2, 0, 25, 0, 25, 0, 1, 0, 2, 0, 0, 0, 0 });
            } else if (id == 1) { // the flag's: the same two frames, looping (opcode 2: frame step 2)
                sequences.writeBytes(new byte[] { 1, 0, 2, 0, 25, 0, 25, 0, 1, 0, 2, 0, 0, 0, 0, 2, 0, 2 });
            }
            sequences.write(0);
        }
        config.put("seq.dat", sequences.toByteArray());
        // SpotAnim overrides fixed entries up to 3007 in a table of count + 100: 2908 empty entries.
        byte[] spotAnims = new byte[2 + 2908];
        spotAnims[0] = (byte) (2908 >> 8);
        spotAnims[1] = (byte) 2908;
        config.put("spotanim.dat", spotAnims);
        config.put("varp.dat", new byte[] { 0, 0 });
        config.put("varbit.dat", new byte[] { 0, 0 });
        // One body part (ModelDefinition: count, then opcode 2 with one model id, opcode 60 with its
        // head model, 0 ends) of model 0.
        config.put("idk.dat", new byte[] { 0, 0, 0, 1, 2, 1, 0, 0, 0, 0, 60, 0, 0, 0, 0, 0 });
        config.put("texture.dat", new byte[] { 0, 0 });
        writeArchive(root, 2, config);

        Map<String, byte[]> versions = new LinkedHashMap<>();
        versions.put("model_crc", intBytes(crc(model)));
        versions.put("anim_crc", intBytes(crc(frames)));
        versions.put("midi_crc", new byte[0]);
        versions.put("map_crc", concat(intBytes(crc(terrain)), intBytes(crc(objects)), intBytes(crc(plain))));
        versions.put("model_index", new byte[] { 0 });
        versions.put("map_index", mapIndex.toByteArray());
        versions.put("midi_index", new byte[0]);
        writeArchive(root, 5, versions);

        // The title archive's four fonts (h.Font2), drawn now from the JDK's own fonts.
        ByteArrayOutputStream fontIndex = new ByteArrayOutputStream();
        Map<String, byte[]> title = new LinkedHashMap<>();
        title.put("p11_full.dat", font(new Font(Font.SANS_SERIF, Font.PLAIN, 11), fontIndex));
        title.put("p12_full.dat", font(new Font(Font.SANS_SERIF, Font.PLAIN, 12), fontIndex));
        title.put("b12_full.dat", font(new Font(Font.SANS_SERIF, Font.BOLD, 12), fontIndex));
        title.put("q8_full.dat", font(new Font(Font.SERIF, Font.BOLD, 9), fontIndex));
        title.put("index.dat", fontIndex.toByteArray());
        writeArchive(root, 1, title);

        // The cursor sprites CursorManager asks for by name ("cursors/<id>_0", fetched as
        // cache/cursors/<id>_0.png): no art here, so each is a 12x16 placeholder of its own colour.
        int[] cursors = { 2047, 2048, 2049, 2050, 2052, 2053, 2054, 2055, 2056, 2057, 2058, 2059, 2065, 2066, 2129,
                2138, 2143, 2144, 2146, 2148, 2149, 2150, 2155, 2156, 2157, 2158, 2160, 2133, 4018, 4021, 4026, 3855,
                4006, 4007, 4017, 2164, 3820, 3830, 3826, 3845, 3832, 3853, 3828, 3839, 3852, 4013, 3831, 4009, 4004,
                2162 };
        for (int i = 0; i < cursors.length; i++) {
            write(root, "cache/cursors/" + cursors[i] + "_0.png", placeholderPng(12, 16, Color.HSBtoRGB(i / 50f, 0.8f, 0.9f)));
        }
        // The world map's zoom buttons (util.worldmap.WorldMap): the button and its hovered look
        // (GE/new_30, new_31, drawn 48x44) and the upper and lower button's glyph (new_27, new_29,
        // drawn twice their size); placeholders too.
        write(root, "cache/GE/new_30.png", placeholderPng(40, 36, 0x3e3529));
        write(root, "cache/GE/new_31.png", placeholderPng(40, 36, 0x5d5447));
        write(root, "cache/GE/new_27.png", placeholderPng(13, 13, 0xc8c8c8));
        write(root, "cache/GE/new_29.png", placeholderPng(13, 6, 0xc8c8c8));
        // The key bindings panel's "Restore all Key Bindings" button (input.KeyBindings, sprite
        // Misc/BUTTON drawn 1.25 x 0.875 its size, 150x31 under its label); a placeholder too.
        write(root, "cache/Misc/BUTTON.png", placeholderPng(120, 36, 0x4a3b2a));
        write(root, "music/1", Files.readAllBytes(Path.of("stubs/cache-server/title-song.ogg")));

        StringBuilder crcs = new StringBuilder("{");
        for (int id : new int[] { 1, 2, 5 }) {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(root.resolve("game/10/" + id)));
            crcs.append(crcs.length() > 1 ? "," : "").append('"').append(id).append("\":\"")
                    .append(Long.toHexString(crc.getValue())).append('"');
        }
        write(root, "game/update-config.php", crcs.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One font: its index block goes on the end of index (sheet size, a palette of one, then per
     * glyph x and y offset, width, height and row layout); it returns the data file (the block's
     * offset, then each glyph's ink columns over the whole line height, 1 for ink). The y offset
     * of a descent puts the baseline on the y that the text is drawn at.
     */
    static byte[] font(Font font, ByteArrayOutputStream index) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(index.size() >> 8);
        data.write(index.size());
        index.writeBytes(new byte[] { 0, 0, 0, 0, 1 });
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        FontMetrics metrics = g.getFontMetrics();
        int height = metrics.getAscent() + metrics.getDescent();
        for (int c = 0; c < 256; c++) {
            g.setColor(Color.BLACK);
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            if (!Character.isISOControl(c) && font.canDisplay(c)) {
                g.drawString(String.valueOf((char) c), 8, metrics.getAscent());
            }
            int left = 64, right = -1;
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < height; y++) {
                    if (image.getRaster().getSample(x, y, 0) >= 128) {
                        left = Math.min(left, x);
                        right = x;
                    }
                }
            }
            int width = right - left + 1;
            index.writeBytes(new byte[] { 0, (byte) metrics.getDescent(), 0, (byte) Math.max(width, 0), 0,
                    (byte) (width > 0 ? height : 0), 0 });
            for (int y = 0; y < height && width > 0; y++) {
                for (int x = left; x <= right; x++) {
                    data.write(image.getRaster().getSample(x, y, 0) >= 128 ? 1 : 0);
                }
            }
        }
        return data.toByteArray();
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

    /** EMPS version 1: three vertices (the top one labelled 1), one face, the rest left out. */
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
        out.write(new byte[] { 3, 0, 0, 1 }); // vertex skins: the top vertex has label 1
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

    /**
     * An EMPS version 1 frame file (model.animation.CurrentXyrenFrameDecoder): one translate step
     * (type 1) on label group 1, then frames 1 and 2, each that one step in wire order (Z, step
     * count, X, links, Y): the stored X of -/+1536 moves the labelled vertices 48 units left or
     * right.
     */
    static byte[] swayFrames() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("EMPS");
        out.write(new byte[] { 1, 1, 1, 1, 1, 0, 1 }); // version, types {1}, label groups {{1}}
        out.writeShort(2);
        for (int frame = 1; frame <= 2; frame++) {
            out.writeShort(frame);
            out.writeByte(1); // Z
            out.writeFloat(0);
            out.writeShort(1); // steps
            out.writeByte(1); // X
            out.writeFloat(frame == 1 ? -1536 : 1536);
            out.write(new byte[] { 1, 0, 0 }); // links {0}
            out.writeByte(1); // Y
            out.writeFloat(0);
        }
        return bytes.toByteArray();
    }

    /**
     * A 64x64 terrain file (scene.CollisionMap reads it): per plane, column and row, opcodes up
     * to 0 (height from the tile's position) or 1 (a stored height). Plane 0 is underlay 1
     * (opcode 82) everywhere, with a three-tile path of overlay 1 (opcode 2 and its id) along
     * local column 22, over gentle stored hills, a 4x4 pond of overlay 2 (water) at local
     * columns 25 to 28, rows 18 to 21, and a 2x3 patch of overlay 3 (untextured) at columns 18 to
     * 19, rows 17 to 19. Plane 1 holds a 3x3 roof of underlay 1 at local columns
     * 21 to 23, rows 17 to 19, over the player's tile (22, 18): a floor above the player's plane
     * is what model.Client.isUnderRoof counts as a roof. The other tiles above are empty. Plain
     * ground is the underlay and hills alone.
     */
    static byte[] terrainFile(boolean plain) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int plane = 0; plane < 4; plane++) {
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) {
                    if (plane == 0) {
                        out.write(82);
                        if (plain) {
                            // the underlay alone
                        } else if (x >= 21 && x <= 23) {
                            out.write(2);
                            out.write(1);
                        } else if (x >= 25 && x <= 28 && y >= 18 && y <= 21) {
                            out.write(2);
                            out.write(2);
                        } else if (x >= 18 && x <= 19 && y >= 17 && y <= 19) {
                            out.write(2);
                            out.write(3);
                        }
                        out.write(1);
                        out.write(20 + (int) (12 * Math.sin(x / 9.0) * Math.cos(y / 11.0)));
                    } else if (!plain && plane == 1 && x >= 21 && x <= 23 && y >= 17 && y <= 19) {
                        out.write(82);
                        out.write(0);
                    } else {
                        out.write(0);
                    }
                }
            }
        }
        return out.toByteArray();
    }

    /** A width x height PNG of one opaque colour: a blank placeholder for a named sprite. */
    static byte[] placeholderPng(int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Format 3 (ARGB, alpha first), size x size opaque grey pixels. */
    static byte[] texture(int size) {
        byte[] data = new byte[5 + size * size * 4];
        data[0] = 3;
        data[1] = data[3] = (byte) (size >> 8);
        data[2] = data[4] = (byte) size;
        java.util.Arrays.fill(data, 5, data.length, (byte) 0x80);
        for (int alpha = 5; alpha < data.length; alpha += 4) {
            data[alpha] = (byte) 0xff;
        }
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
