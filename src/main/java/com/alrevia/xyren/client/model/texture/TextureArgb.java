/*
 * Decodes a texture of textureSize times npotScale pixels as ARGB values from the reader and
 * forces every non-zero pixel to be fully opaque.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.net.ByteReader;

public class TextureArgb extends TextureBase {

    public TextureArgb(int textureSize, int npotScale, ByteReader reader) {
        super(textureSize, npotScale);

        this.pixels = new int[textureSize * npotScale];

        int[] texturePixels = this.pixels;

        for (int i = 0; i != texturePixels.length; i++) {
            int color = reader.readArgb();
            if (color != 0) {
                // Only an exact zero stays transparent: 0x00123456 becomes 0xFF123456, while 0
                // clears opaque.
                color |= 0xFF000000;
            } else {
                this.opaque = false;
            }
            texturePixels[i] = color;
        }
    }

    public void reset() {
        this.pixels = null;
    }

    public int getFrame(int i) {
        // After reset drops the pixels, every read gives 0 instead of failing.
        if (pixels == null)
            return 0;

        return this.pixels[i];
    }

    public int pixels[];

    @Override
    public String toString() {
        return "1\t" + super.toString();
    }
}
