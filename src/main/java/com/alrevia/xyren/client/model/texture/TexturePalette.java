/*
 * Decodes a palettised texture: a colour count, that many ARGB colours stored from palette slot 1,
 * then one index byte per pixel. getFrame looks each index up in the palette.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.net.ByteReader;

public class TexturePalette extends TextureBase {

    public TexturePalette(int width, int height, ByteReader buffer, boolean hasAlpha) {
        super(width, height);

        // Slot 0 is reserved and left at 0, so a count of 3 gives a 4-entry palette with colours
        // in slots 1 to 3.
        int paletteSize = buffer.readCount() + 1;
        this.palette = new int[paletteSize];
        int textureColors[] = this.palette;

        for (int i = 0; i != paletteSize - 1; i++) {
            int colour = buffer.readArgb();
            if (!hasAlpha) {
                colour |= 0xFF000000;
            }
            textureColors[i + 1] = colour;
        }

        this.indices = new byte[width * height];
        byte pixelsIndexes[] = this.indices;

        for (int i = 0; i != pixelsIndexes.length; i++) {
            pixelsIndexes[i] = buffer.readByte();
            // With hasAlpha set, index 0 does not clear opaque; TextureIndexed decides that from
            // its alpha bytes instead.
            if (!hasAlpha && pixelsIndexes[i] == 0) {
                this.opaque = false;
            }
        }

    }

    public void reset() {
        this.palette = null;
        this.indices = null;
    }

    public int getFrame(int frame) {
        if (palette == null || indices == null)
            return -1;

        // The mask reads index bytes as 0 to 255, so byte -1 selects slot 255.
        return this.palette[this.indices[frame] & 0xFF];
    }

    public int palette[];

    /** Indices in the palette */
    public byte indices[];

    public String getType() {
        return "0";
    }

    public String toString() {
        return getType() + "\t" + super.toString() + "\t" + (palette == null ? 0 : palette.length - 1);
    }
}
