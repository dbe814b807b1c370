/*
 * Loads the table of bit-field definitions, each naming a varp index with a low and high bit, into
 * a shared static array from either of two formats. loadArchive reads a fixed field layout from a
 * packed buffer, while loadVarbits reads varbit.dat from a StreamLoader as one opcode stream per
 * entry through decode. Both reuse entries already in the array, and for flagged entries both mark
 * the named VarpType as persistent, so VarpType.loadVarps has to run first.
 */
package com.alrevia.xyren.client.model.floor;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.xyren.XyrenPackedBuffer;
import com.alrevia.xyren.client.net.ByteReader;

public class VarbitType {

    public static VarbitType varbits[];

    public int varpIndex;
    public int lowBit;
    public int highBit;
    private boolean hasFlag = false;
    public int defaultValue;
    public int extra;
    public String name;

    public static void loadArchive(byte[] data) {
        XyrenPackedBuffer buffer = new XyrenPackedBuffer(data);
        int count = buffer.readShort();
        // A negative count aborts the load before the array is touched.
        if (count < 0) {
            throw new IllegalStateException("archive 27: bad count " + count);
        }
        // The array is reallocated only when it is missing or too short, so a longer existing
        // array keeps its extra entries.
        if (varbits == null || varbits.length < count) {
            varbits = new VarbitType[count];
        }
        for (int i = 0; i < count; i++) {
            if (varbits[i] == null) {
                varbits[i] = new VarbitType();
            }
            VarbitType varbit = varbits[i];
            varbit.varpIndex = buffer.readUnsignedShort();
            varbit.hasFlag = buffer.readBoolean();
            varbit.lowBit = buffer.readUnsignedByte();
            varbit.defaultValue = buffer.readInt();
            varbit.highBit = buffer.readUnsignedByte();
            varbit.name = buffer.readString();
            varbit.extra = buffer.readInt();
            // An entry that points outside the varp table, or at an empty varp slot, is skipped
            // without error.
            if (varbit.hasFlag) {
                if (VarpType.varps != null && varbit.varpIndex >= 0 && varbit.varpIndex < VarpType.varps.length) {
                    if (VarpType.varps[varbit.varpIndex] != null) {
                        VarpType.varps[varbit.varpIndex].persistent = true;
                    }
                }
            }
        }
    }

    public static void loadVarbits(StreamLoader streamLoader) {
        ByteReader stream = new ByteReader(streamLoader.getByName("varbit.dat"));
        int cacheSize = stream.readUnsignedShort();
        // Unlike loadArchive, this reuses an existing array whatever its length.
        if (varbits == null) {
            varbits = new VarbitType[cacheSize];
        }
        for (int j = 0; j < cacheSize; j++) {
            if (varbits[j] == null) {
                varbits[j] = new VarbitType();
            }
            VarbitType.varbits[j].decode(stream);
            if (VarbitType.varbits[j].hasFlag) {
                // There is no range check here, so varps must already hold an entry at this index.
                VarpType.varps[VarbitType.varbits[j].varpIndex].persistent = true;
            }
        }
        // A position short of the buffer end only prints a warning; the entries already loaded are
        // kept.
        if (stream.position != stream.buffer.length) {
            System.out.println("varbit load mismatch");
        }
    }

    private void decode(ByteReader readStream) {
        // Cleared first because entries are reused across loads and only opcode 2 sets it again.
        hasFlag = false;
        while (true) {
            int opcode = readStream.readUnsignedByte();
            if (opcode == 0) {
                return;
            } else if (opcode == 1) {
                varpIndex = readStream.readUnsignedShort();
                lowBit = readStream.readUnsignedByte();
                highBit = readStream.readUnsignedByte();
            } else if (opcode == 10) {
                // Opcodes 10, 3 and 4 consume their payload without storing it, which keeps the
                // stream aligned for the next opcode.
                readStream.readString();
            } else if (opcode == 2) {
                hasFlag = true;
            } else if (opcode == 3) {
                readStream.readInt();
            } else if (opcode == 4) {
                readStream.readInt();
            } else {
                // An unknown opcode consumes no payload, so reading carries on with the next byte
                // as an opcode.
                System.out.println("Error unrecognized config code: " + opcode);
            }
        }
    }

    private VarbitType() {
    }

}
