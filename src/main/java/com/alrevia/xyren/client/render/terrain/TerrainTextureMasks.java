/*
 * Holds static lookup tables, indexed by texture id below InputSettings.textureCount, that mark
 * which textures belong to the glow, cloud, cloud-overlay and special sets. Static initialisers
 * fill every table once when the class loads, and other code reads them directly by id.
 */
package com.alrevia.xyren.client.render.terrain;

import com.alrevia.xyren.client.config.InputSettings;

public final class TerrainTextureMasks {

    public static final boolean[] glowTextures = new boolean[InputSettings.textureCount];
    public static final boolean[] cloudTextures = new boolean[InputSettings.textureCount];
    public static final boolean[] cloudOverlayTextures = new boolean[InputSettings.textureCount];

    public static final boolean[] specialTextures = new boolean[InputSettings.textureCount];
    static {
        // Each id must be below textureCount, or class initialisation throws
        // ArrayIndexOutOfBoundsException.
        specialTextures[40] = true;
        specialTextures[1423] = true;
        specialTextures[34] = true;
    }

    static {
        // Ranges are inclusive. Ids 1321–1326 are the only ones set in all three of glowTextures,
        // cloudTextures and cloudOverlayTextures.
        for (int i = 0; i < glowTextures.length; i++) {
            if (i >= 1321 && i <= 1326) {
                glowTextures[i] = true;
            }
            if (i >= 937 && i <= 945) {
                glowTextures[i] = true;
            }
            if (i == 50) {
                glowTextures[i] = true;
            }
            if (i == 45) {
                glowTextures[i] = true;
            }
            boolean baseCloud = false;
            boolean overlayCloud = false;
            // Every id from 0 to 50 is a cloud texture. The else-if chain stops at the first
            // matching range, and only 1321–1326 also set the overlay flag.
            if (i <= 50) {
                baseCloud = true;
            } else if (i >= 962 && i <= 964) {
                baseCloud = true;
            } else if (i >= 937 && i <= 945) {
                baseCloud = true;
            } else if (i >= 933 && i <= 935) {
                baseCloud = true;
            } else if (i >= 1348 && i <= 1351) {
                baseCloud = true;
            } else if (i >= 1314 && i <= 1316) {
                baseCloud = true;
            } else if (i >= 1321 && i <= 1326) {
                baseCloud = true;
                overlayCloud = true;
            } else if (i == 922) {
                baseCloud = true;
            }
            cloudTextures[i] = baseCloud;
            cloudOverlayTextures[i] = overlayCloud;
        }
    }

    private TerrainTextureMasks() {
    }
}
