/*
 * Builds small model, animation-frame, archive and font inputs in memory and checks the model
 * code's jobs on them: decoding and lighting a triangle, posing it with a frame, loading a config
 * archive into item definitions, drawing text into a pixel array, requesting a missing model from
 * the main thread, and saving markers. The static builders triangle, translateFrame and archive
 * are reused by other tests, so their byte layouts are shared fixtures. Several steps set global
 * state: registered model 5, the data directory, the draw target and the model fetcher. The tests
 * that change the draw target or the fetcher put it back before they end.
 */
package com.alrevia.xyren.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.definition.ItemDef;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The model part's jobs on small inputs built here. */
public class ModelJobsTest {

    /** EMPS version 1: one triangle, vertex 2 labelled 1, face colour 0x1234. */
    /** Version 1 frame file: one translate step (type 1) on label group 1 (vertex 2), x stored. */
    public static byte[] translateFrame(float x) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("EMPS");
        out.write(new byte[] {1, 1, 1, 1, 1});
        out.writeShort(1);
        out.writeShort(1);
        out.writeShort(0);
        out.writeByte(1);
        out.writeFloat(0);
        out.writeShort(1);
        out.writeByte(1);
        // The decode test stores 320 here and then finds vertex 2 moved from x 0 to 10, so the
        // stored value is 32 times the move in model units.
        out.writeFloat(x);
        out.writeByte(1);
        out.writeShort(0);
        out.writeByte(1);
        out.writeFloat(0);
        return bytes.toByteArray();
    }

    public static byte[] triangle() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("EMPS");
        out.writeByte(1);
        out.writeShort(3);
        out.writeByte(9);
        // Three vertices as x, y, z floats: vertex 1 has x 100 and vertex 2 has x 0, the values
        // the decode test checks before and after posing.
        for (float v : new float[] {0, 0, 0, 100, 0, 0, 0, 0, 100}) {
            out.writeFloat(v);
        }
        out.write(new byte[] {3, 0, 0, 1});
        for (int index : new int[] {2, 0, 1}) {
            out.writeByte(1);
            out.writeShort(index);
        }
        out.writeByte(0);
        out.writeByte(1);
        // Face colour 0x1234; after lighting, the decode test masks with 0xFF80 and expects
        // 0x1200, so only the bits above the low seven are checked (0x1234 & 0xFF80 = 0x1200).
        out.writeShort(0x1234);
        out.write(new byte[] {0, 0, 0, 0, 0});
        return bytes.toByteArray();
    }

    /** A named-entry archive holding the given entries. */
    public static StreamLoader archive(Object... entries) throws IOException {
        // Entries alternate name and byte array. The header holds the pair count, then each name
        // ending in a newline with its big-endian int length, and the data blocks follow in the
        // same order with no gaps. An odd entry count throws ArrayIndexOutOfBoundsException in the
        // first loop, and writeBytes keeps only the low byte of each name char.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeBytes(entries[i] + "\n");
            out.writeInt(((byte[]) entries[i + 1]).length);
        }
        // Starts at 1 so only the byte arrays, not the names, are copied after the header.
        for (int i = 1; i < entries.length; i += 2) {
            out.write((byte[]) entries[i]);
        }
        return new StreamLoader(bytes.toByteArray(), "test");
    }

    @Test
    void decodesLightsAndAnimatesAModel() throws IOException {
        // Registers the triangle under id 5 so load(5, ...) on the next line finds it.
        RenderModel.decode(triangle(), 5, true);
        RenderModel model = RenderModel.load(5, false, true);
        assertEquals(3, model.vertexCount);
        assertEquals(100f, model.vertexX(1));
        model.light(64, 768, -50, -10, -50, true);
        assertEquals(0x1200, model.colorA[0] & 0xFF80);

        // Registers frame file 7; 7 << 16 below picks its frame 0, the high 16 bits naming the
        // file and the low bits the frame, as (9 << 16) + 2 does in the appearance test.
        AnimationFrame.load(7, translateFrame(320));
        // Groups the vertices by label before posing, so the frame's step on label 1 can reach
        // vertex 2.
        model.buildVertexGroups();
        model.applySingleFrame(7 << 16, 0);
        // Only vertex 2 carries label 1, so it moves from x 0 to 10 while vertex 1 keeps x 100.
        assertEquals(10f, model.vertexX(2));
        assertEquals(100f, model.vertexX(1));
    }

    @Test
    void loadsTheConfigArchiveAndBuildsAnItemModel(@TempDir Path dir) throws IOException {
        // Points the client's data directory at the JUnit temporary directory, so any files the
        // loaders keep land there.
        ClientDirectories.setDataParent(dir.toString());
        RenderModel.decode(triangle(), 5, true);
        byte[] item = {1, 0, 5, 2, 'C', 'a', 'k', 'e', '\n', 0};
        // The fixed ids the loaders patch need 15367 sequences and 2908 spot animations.
        byte[] sequences = new byte[2 + 15367];
        // Big-endian count in the first two bytes; the remaining 15367 bytes are zero, one per
        // entry.
        sequences[0] = (byte) (15367 >> 8);
        sequences[1] = (byte) 15367;
        byte[] spots = new byte[2 + 2908];
        spots[0] = (byte) (2908 >> 8);
        spots[1] = (byte) 2908;
        byte[] none = {0, 0};
        new Client().loadDefinitions(archive("obj.dat", concat(new byte[2], item),
                "obj.idx", new byte[] {0, 1, 0, (byte) item.length}, "npc.dat", none, "npc.idx", none,
                "loc.dat", none, "loc.idx", none, "flo.dat", new byte[1], "flo2.dat", new byte[1],
                "seq.dat", sequences, "spotanim.dat", spots, "varp.dat", none, "varbit.dat", none,
                "idk.dat", new byte[4], "texture.dat", none));
        ItemDef cake = ItemDef.forId(0);
        assertEquals("Cake", cake.name);
        // The item's model is built from the registered triangle: the three vertices come from
        // model 5, and the non-null colour array shows it was lit.
        RenderModel model = cake.getModel(1, true, false);
        assertNotNull(model.colorA);
        assertEquals(3, model.vertexCount);
    }

    @Test
    void drawsTextIntoThePixelTarget() throws IOException {
        // Glyph 'A' is 2x2 with its top-left pixel set; every other glyph is empty.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        // Five header bytes come before the 256 per-character records of seven bytes each.
        index.write(new byte[] {0, 0, 0, 0, 1});
        for (int c = 0; c < 256; c++) {
            index.write(c == 'A' ? new byte[] {0, 0, 0, 2, 0, 2, 0} : new byte[7]);
        }
        Font2 font = new Font2(false, "p11", archive("p11.dat", new byte[] {0, 0, 1, 0, 0, 0},
                "index.dat", index.toByteArray()));
        assertEquals(3, font.getTextWidth("@red@A"));
        int[] pixels = new int[16];
        // A 4 by 4 target, where pixel (x, y) sits at index x + 4 * y.
        Draw.setTarget(4, 4, pixels);
        Draw.fillRect(0, 0, 4, 4, 0x111111, 255);
        // The colour argument is red, but the @gre@ tag overrides it; drawn at x 1 with 3 as the
        // last argument, the glyph's set pixel lands at (1, 1).
        font.drawString(false, 1, 0xFF0000, "@gre@A", 3);
        // Detached before the assertions so later draws cannot write into this array.
        Draw.setTarget(0, 0, null);
        assertEquals(0x00FF00, pixels[1 + 4]);
        // The neighbour (2, 1) keeps the fill, since only the glyph's top-left pixel is inked.
        assertEquals(0x111111, pixels[2 + 4]);
    }

    /** A model a background builder looked up first is still requested once the main thread asks for it. */
    @Test
    void requestsAModelABackgroundBuilderAskedForFirst() {
        java.util.List<Integer> requested = new java.util.ArrayList<>();
        // The fetcher only records ids, so the list shows exactly which requests reached it.
        RenderModel.init(10, new OnDemandFetcher() {
            @Override
            public void requestModel(int id) {
                requested.add(id);
            }
        });
        try {
            // setOffThread returns the previous flag so it can be restored. The off-thread lookup
            // must not request model 7, and the one-element list at the end proves it did not.
            boolean wasOffThread = RenderModel.setOffThread(true);
            assertFalse(RenderModel.isReady(7));
            RenderModel.setOffThread(wasOffThread);
            // Back on the main thread the same missing model is requested, so the list holds 7
            // exactly once.
            assertFalse(RenderModel.isReady(7));
            assertEquals(java.util.List.of(7), requested);
        } finally {
            // Re-initialises with 0 and no fetcher, so the recording fetcher does not carry into
            // later tests.
            RenderModel.init(0, null);
        }
    }

    @Test
    void savesAndLoadsMarkers(@TempDir Path dir) {
        ClientDirectories.setDataParent(dir.toString());
        // Clears the in-memory markers before marking.
        MarkerState.resetState();
        MarkerState.setPoint(3200, 3201, true);
        // Clearing again between setPoint and load means isMarked can only be true if the point
        // went through the data directory.
        MarkerState.resetState();
        MarkerState.load();
        assertTrue(MarkerState.isMarked(3200, 3201));
    }

    /**
     * Returns a new array holding a's bytes followed by b's; the config test uses it to put two
     * zero bytes ahead of the item record.
     */
    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
