/*
 * Loads the varp definition table from varp.dat into a shared static array, decoding each entry as
 * an opcode stream ended by 0. While decoding, the index of every entry carrying opcode 3 is
 * recorded in varpIds, with varpCount as the fill position, which each load resets. The persistent
 * flag set here can also be set later by VarbitType for varps that a flagged varbit points at.
 */
package com.alrevia.xyren.client.model.floor;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.net.ByteReader;

public class VarpType {

    public static VarpType varps[];
    private static int varpCount;
    private static int varpIds[];

    public int varpType;
    public boolean persistent = false;

    public static void loadVarps(StreamLoader streamLoader) {
        ByteReader stream = new ByteReader(streamLoader.getByName("varp.dat"));
        varpCount = 0;
        int cacheSize = stream.readUnsignedShort();
        if (varps == null) {
            varps = new VarpType[cacheSize];
        }
        if (varpIds == null) {
            varpIds = new int[cacheSize];
        }
        for (int j = 0; j < cacheSize; j++) {
            if (varps[j] == null) {
                varps[j] = new VarpType();
            }
            // The entry index is passed in so that opcode 3 can record it.
            VarpType.varps[j].decode(stream, j);
        }
        if (stream.position != stream.buffer.length) {
            System.out.println("varptype load mismatch");
        }
    }

    private void decode(ByteReader readStream, int i) {
        while (true) {
            int opcode = readStream.readUnsignedByte();
            if (opcode == 0) {
                return;
            }
            // Opcodes 4, 6 and 13 carry no payload; opcodes 1, 2, 7, 10 and 12 are read and
            // discarded so the stream stays aligned.
            if (opcode == 1) {
                readStream.readUnsignedByte();
            } else if (opcode == 2) {
                readStream.readUnsignedByte();
            } else if (opcode == 3) {
                varpIds[varpCount++] = i;
            } else if (opcode == 4) {
            } else if (opcode == 5) {
                varpType = readStream.readUnsignedShort();
            } else if (opcode == 6) {
            } else if (opcode == 7) {
                readStream.readInt();
            } else if (opcode == 8) {
                // decode never clears persistent, so a reused entry keeps a true value from an
                // earlier load or from a varbit.
                persistent = true;
            } else if (opcode == 10) {
                readStream.readString();
            } else if (opcode == 11) {
                persistent = true;
            } else if (opcode == 12) {
                readStream.readInt();
            } else if (opcode == 13) {
            } else {
                System.out.println("Error unrecognized config code: " + opcode);
            }
        }
    }

    private VarpType() {
    }

}
