package com.alrevia.xyren.client.io.cache;

/**
 * Maps the legacy cache indices (0 archives, 1 models, 2 animations, 3 music, 4 maps, 5 textures)
 * to the numbered block stores that hold them, and back. Store 10 holds the game archives, store
 * 22 the models (it still accepts the legacy model tag), stores 11 to 14 the rest.
 */
public final class GameCache {

    private static final int[] STORES = { 10, 22, 11, 12, 13, 14 };

    private GameCache() {
    }

    public static int legacyToCacheId(int legacy) {
        return STORES[legacy];
    }

    /** The legacy index a store holds, or -1 for a store outside them. */
    public static int cacheIdToType(int store) {
        for (int legacy = 0; legacy < STORES.length; legacy++) {
            if (STORES[legacy] == store) {
                return legacy;
            }
        }
        return -1;
    }
}
