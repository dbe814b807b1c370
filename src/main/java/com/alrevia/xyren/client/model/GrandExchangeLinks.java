/*
 * Tests whether a world coordinate falls inside either of two fixed rectangles, and builds an item
 * lookup URL under the "/ge" web path. The lookup URL carries the item id and the form-encoded
 * item name.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.WebEndpoints;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class GrandExchangeLinks {

    private static final String GE_PATH = WebEndpoints.toWebUrl("/ge");

    private GrandExchangeLinks() {
    }

    public static boolean isInGrandExchange(int worldX, int worldY) {
        return inRange(worldX, worldY, 3144, 3474, 3153, 3483)
            || inRange(worldX, worldY, 3176, 3474, 3185, 3483);
    }

    public static String buildItemLookupUrl(int itemId, String itemName) {
        // A null name is sent as an empty value. URLEncoder uses form encoding, so "Rune scimitar"
        // becomes "Rune+scimitar".
        return GE_PATH + "?item=" + itemId + "&name=" + encodeName(itemName == null ? "" : itemName);
    }

    /**
     * Both bounds are inclusive, so the range 3144 to 3153 covers 10 tiles.
     */
    private static boolean inRange(int worldX, int worldY, int minX, int minY, int maxX, int maxY) {
        return worldX >= minX && worldX <= maxX && worldY >= minY && worldY <= maxY;
    }

    private static String encodeName(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException("UTF-8 is not available", e);
        }
    }
}
