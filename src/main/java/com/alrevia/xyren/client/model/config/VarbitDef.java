/*
 * Decodes bit-field variable definitions into the shared static definitions array, either from a
 * packed archive through decodeArchive or from varbit.dat through load, which reads opcode-tagged
 * records. Both keep existing array entries and overwrite their fields in place, so a reload does
 * not allocate new definitions. An entry flagged permanent marks its target VarpDef as hidden, so
 * VarpDef definitions should be loaded first.
 */
package com.alrevia.xyren.client.model.config;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.xyren.XyrenPackedBuffer;
import com.alrevia.xyren.client.net.ByteReader;

public class VarbitDef {

    public static VarbitDef[] definitions;
    public int varpId;
    public int lowBit;
    public int highBit;
    public String name;
    public int lowerBound;
    public int upperBound;
    private boolean permanent = false;

    /**
     * Each record has a fixed field order: varpId short, permanent boolean, lowBit byte,
     * lowerBound varint, highBit byte, name string, upperBound varint. The array is reallocated
     * only when it is null or too short.
     */
    public static void decodeArchive(byte data[]) {
        XyrenPackedBuffer b = new XyrenPackedBuffer(data);
        int count = b.readInt();
        if (count < 0)
            throw new IllegalStateException("archive 27: bad count " + count);
        if (definitions == null || definitions.length < count)
            definitions = new VarbitDef[count];
        for (int i = 0; i < count; i++) {
            if (definitions[i] == null)
                definitions[i] = new VarbitDef();
            VarbitDef def = definitions[i];
            def.varpId = b.readShort();
            def.permanent = b.readBoolean();
            def.lowBit = b.readByte();
            def.lowerBound = b.readVarInt();
            def.highBit = b.readByte();
            def.name = b.readString();
            def.upperBound = b.readVarInt();
            // If VarpDef is not loaded or varpId is out of range, the hidden flag is skipped
            // without error.
            if (def.permanent && VarpDef.definitions != null
                    && def.varpId >= 0
                    && def.varpId < VarpDef.definitions.length
                    && VarpDef.definitions[def.varpId] != null)
                VarpDef.definitions[def.varpId].hidden = true;
        }
    }

    public static void load(StreamLoader s) {

        // Here the count is an unsigned short, and an existing array is reused as it is, so it
        // must already hold at least count entries. Any permanent entry also requires
        // VarpDef.definitions to be loaded, with its varpId in range.
        ByteReader buffer = new ByteReader(s.getByName("varbit.dat"));
        int count = buffer.readUnsignedShort();

        if (definitions == null) {
            definitions = new VarbitDef[count];
        }

        for (int i = 0; i < count; i++) {
            if (definitions[i] == null)
                definitions[i] = new VarbitDef();
            definitions[i].decodeFields(buffer);
            if (definitions[i].permanent)
                VarpDef.definitions[definitions[i].varpId].hidden = true;
        }

        // Leftover bytes only print a warning, so a size mismatch never stops loading.
        if (buffer.position != buffer.buffer.length) System.out.println("varbit load mismatch");
    }

    // Reads opcode-tagged fields until the 0 terminator.
    private void decodeFields(ByteReader buffer) {
        permanent = false;
        while (true) {
            // Opcode 1 carries varpId, lowBit and highBit, and 2 sets permanent. Opcodes 3, 4 and
            // 10 are read and discarded so the stream stays aligned. An unknown opcode is printed,
            // and the next byte is then read as an opcode.
            int flag = buffer.readUnsignedByte();
            if (flag == 0) {
                return;
            } else if (flag == 1) {
                varpId = buffer.readUnsignedShort();
                lowBit = buffer.readUnsignedByte();
                highBit = buffer.readUnsignedByte();
            } else if (flag == 10) {
                buffer.readString();
            } else if (flag == 2) {
                permanent = true;
            } else if (flag == 3) {
                buffer.readInt();
            } else if (flag == 4) {
                buffer.readInt();
            } else
                System.out.println("Error unrecognized config code: " + flag);
        }
    }

    private VarbitDef() {
    }
}
