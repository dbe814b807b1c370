/*
 * Decodes one palette-indexed sprite by reading two archive entries in step. The named .dat entry
 * begins with the offset of this set's header in index.dat, followed by the pixel bytes. That
 * header holds a palette and then one 7-byte entry per sprite: offsets, size and pixel order.
 */
package com.alrevia.xyren.client.model.image;

import com.alrevia.xyren.client.io.ArchiveSource;
import com.alrevia.xyren.client.net.PacketReader;

public class Sprite {

    public byte[] data;
    public int[] palette;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;

    public Sprite(ArchiveSource cache, String name, int index) {
        PacketReader pData = new PacketReader(cache.openEntry(name + ".dat"));
        PacketReader pIndex = new PacketReader(cache.openEntry("index.dat"));
        // After this read, the data reader sits at the first sprite's pixels. The two header
        // shorts that follow are skipped unread.
        pIndex.position = pData.readUnsignedShort();
        pIndex.readUnsignedShort();
        pIndex.readUnsignedShort();
        int len = pIndex.readUnsignedByte();
        palette = new int[len];
        // Only len - 1 colors are stored, so slot 0 keeps 0; a count of 0 gives an empty palette.
        for (int entry = 0; entry < len - 1; entry++) {
            palette[entry + 1] = pIndex.readInt();
        }

        // Skip the index entries and pixel data of the preceding sprites.
        for (int skipped = 0; skipped < index; skipped++) {
            // Each skipped entry has 2 offset bytes, width and height shorts whose product
            // advances the pixel data, and the order byte.
            pIndex.position += 2;
            pData.position += pIndex.readUnsignedShort() * pIndex.readUnsignedShort();
            pIndex.position++;
        }

        offsetX = pIndex.readUnsignedByte();
        offsetY = pIndex.readUnsignedByte();
        width = pIndex.readUnsignedShort();
        height = pIndex.readUnsignedShort();
        int mode = pIndex.readUnsignedByte();
        int pixelCount = width * height;
        data = new byte[pixelCount];
        // Mode 0 stores rows in order, and mode 1 stores columns, which are rewritten here into
        // row order. Any other mode leaves every pixel 0.
        if (mode == 0) {
            for (int pixel = 0; pixel < pixelCount; pixel++) {
                data[pixel] = pData.readByte();
            }

        } else if (mode == 1) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    data[x + y * width] = pData.readByte();
                }

            }

        }
    }

    /** Shifts the red, green and blue palette channels by i, j and k, clamped to 0..255. */
    public void shiftColor(int i, int j, int k) {
        for (int l = 0; l < palette.length; l++) {
            int r = (palette[l] >> 16 & 0xff) + i;
            if (r < 0) {
                r = 0;
            } else if (r > 255) {
                r = 255;
            }
            int g = (palette[l] >> 8 & 0xff) + j;
            if (g < 0) {
                g = 0;
            } else if (g > 255) {
                g = 255;
            }
            int b = (palette[l] & 0xff) + k;
            if (b < 0) {
                b = 0;
            } else if (b > 255) {
                b = 255;
            }
            // The result keeps only 24 bits. For example, 0x80FF10 shifted by 0, 10 and -32 gives
            // 0x80FF00.
            palette[l] = (r << 16) + (g << 8) + b;
        }
    }
}
