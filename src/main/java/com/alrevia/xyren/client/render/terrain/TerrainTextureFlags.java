/*
 * Static lookup tables of per-texture boolean flags, each array indexed by texture id and sized by
 * TrigTables.textureCount. The static initializer marks three ids as special and walks every id
 * once to set the water, blendable and animated flags from fixed id ranges. Each water id also
 * falls in a blendable range.
 */
package com.alrevia.xyren.client.render.terrain;

import com.alrevia.xyren.client.h.TrigTables;

public final class TerrainTextureFlags {
    public static final boolean[] waterTextures = new boolean[TrigTables.textureCount];
    public static final boolean[] blendableTextures = new boolean[TrigTables.textureCount];
    public static final boolean[] animatedTextures = new boolean[TrigTables.textureCount];
    public static final boolean[] specialTextures = new boolean[TrigTables.textureCount];

    static {
        specialTextures[40] = true;
        specialTextures[1423] = true;
        specialTextures[34] = true;
        // For ids 45 and 50, both at or below 50, and for 937–945 and 1321–1326, the blendable
        // chain below also matches, so water implies blendable.
        for (int i = 0; i < waterTextures.length; ++i) {
            if ((i >= 1321 && i <= 1326) || (i >= 937 && i <= 945) || i == 50 || i == 45) {
                waterTextures[i] = true;
            }
            boolean blendable = false;
            boolean animated = false;
            // The first matching range wins. Only 1321–1326 sets animated, so every animated id is
            // also water and blendable; for example, id 1323 gets all three flags, while id 934 is
            // only blendable.
            if (i <= 50) {
                blendable = true;
            } else if (i >= 962 && i <= 964) {
                blendable = true;
            } else if (i >= 937 && i <= 945) {
                blendable = true;
            } else if (i >= 933 && i <= 935) {
                blendable = true;
            } else if (i >= 1348 && i <= 1351) {
                blendable = true;
            } else if (i >= 1314 && i <= 1316) {
                blendable = true;
            } else if (i >= 1321 && i <= 1326) {
                blendable = true;
                animated = true;
            } else if (i == 922) {
                blendable = true;
            }
            blendableTextures[i] = blendable;
            animatedTextures[i] = animated;
        }
    }

    private TerrainTextureFlags() {
    }
}
