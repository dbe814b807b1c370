/*
 * Decodes a palette texture that has one alpha byte per pixel, read after the palette and indices,
 * and recombines that alpha with the palette colour on each read.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.net.ByteReader;

public class TextureIndexed extends TexturePalette {

    public TextureIndexed(int textureSize, int npotScale, ByteReader reader) {
        super(textureSize, npotScale, reader, true);
        this.alphas = new byte[textureSize * npotScale];
        byte[] texturePixels = this.alphas;

        for (int i = 0; i != texturePixels.length; i++) {
            texturePixels[i] = reader.readByte();
            if (texturePixels[i] == 0) {
                // A fully transparent pixel is pointed at palette slot 0, which the palette loader
                // never fills, so it stays 0.
                this.indices[i] = 0;
                this.opaque = false;
            } else if (texturePixels[i] != -1) {
                this.opaque = false;
                this.alpha = true;
            }
        }
    }

    @Override
    public void reset() {
        super.reset();
        this.alphas = null;
    }

    @Override
    public int getFrame(int frame) {
        if (alphas == null || this.palette == null) return -1;
        // The alpha goes in the top byte, e.g. alpha 0x80 with palette colour 0x00123456 gives
        // 0x80123456.
        return (((int)alphas[frame]) & 0xFF) << 24 | this.palette[this.indices[frame] & 0xFF];
    }

    private byte alphas[];

    public String getTypeId() {
        return "2";
    }

}
