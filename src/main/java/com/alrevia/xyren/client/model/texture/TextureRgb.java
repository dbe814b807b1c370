/*
 * Decodes a texture of textureSize times npotScale ARGB pixels, keeping their alpha and noting
 * whether any pixel is not fully opaque or is partly transparent.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.net.ByteReader;

public class TextureRgb extends TextureBase {

    public TextureRgb(int textureSize, int npotScale, ByteReader reader) {
        super(textureSize, npotScale);

        this.pixels = new int[textureSize * npotScale];

        int[] texturePixels = this.pixels;

        for (int i = 0; i != texturePixels.length; i++) {
            int color = reader.readArgb();
            // Alpha 0 zeroes the whole pixel, so 0x00ABCDEF becomes 0 and clears opaque;
            // 0x80ABCDEF is kept, clears opaque and sets alpha.
            if ((color & 0xFF000000) == 0) color = 0;
            if ((color & 0xFF000000) != 0xFF000000) {
                this.opaque = false;
                if ((color & 0xFF000000) != 0) {
                    this.alpha = true;
                }
            }
            texturePixels[i] = color;
        }
    }

    public void reset() {
        this.pixels = null;
    }

    public int getFrame(int frame) {
        if (pixels == null) return 0;
        return pixels[frame];
    }

    public int pixels[];

    @Override
    public String toString() {
        return "3\t" + super.toString();
    }

}
