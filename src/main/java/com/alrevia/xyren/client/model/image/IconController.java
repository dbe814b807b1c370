/*
 * Builds small square badge bitmaps and caches them, and looks up crown icons by donation number.
 * getBadge keys a concurrent cache by size and style. On a miss, buildBadge paints a rounded
 * frame, an emblem from the design's bit rows and digit glyphs onto a 14-pixel grid, and scales
 * the result to 24 pixels for far badges. With source art the bitmap is a DerivedIcon whose pixels
 * start as that frame; each isReady poll moves the art load forward and, once it is loaded, swaps
 * in pixels with the art placed. Every glyph row is read with its highest bit as the leftmost
 * pixel.
 */
package com.alrevia.xyren.client.model.image;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Renders badge icons from compact bit masks. */
public class IconController {

    /** Controls the generated badge frame and fallback glyph. */
    public enum BadgeDesign {
        STAFF(0x06, 0x0E, 0x15, 0x15, 0x1F),
        IRON(0x0E, 0x11, 0x1F, 0x15, 0x0E),
        SUPPORTER(0x04, 0x0E, 0x1F, 0x0E, 0x04),
        PVP(0x11, 0x0A, 0x04, 0x0A, 0x11),
        /**
         * All rows are empty, so this design shows no emblem; paintFrame also skips the emblem for
         * it and draws its single digit at x 5.
         */
        VETERAN(0x00, 0x00, 0x00, 0x00, 0x00),
        SKILL(0x04, 0x15, 0x0E, 0x15, 0x04),
        QUEST(0x1B, 0x15, 0x15, 0x15, 0x0E),
        SLAYER(0x0E, 0x1F, 0x15, 0x1F, 0x0A),
        FLAME(0x04, 0x06, 0x0D, 0x1B, 0x0E),
        ACHIEVEMENT(0x0E, 0x11, 0x15, 0x0E, 0x15);
        /**
         * Five 5-bit rows, drawn by drawPattern into a 5x5 block.
         */
        private final int[] rows;
        BadgeDesign(int... rows) {this.rows = rows;}
    }

    private static final Map<Integer, CrownIcon> crownIcons = new HashMap<>();
    /**
     * computeIfAbsent on this map runs buildBadge at most once per key.
     */
    private static final Map<Integer, DeferredSprite> badgeCache = new ConcurrentHashMap<>();
    /**
     * Frame painting always uses this 14x14 grid, indexed as x + y * 14.
     */
    private static final int baseSize = 14;
    private static final int largeSize = 24;

    // 3x5 digit glyphs, one 3-bit row per entry.
    private static final int[][] digitPatterns = {
            {0x7, 0x5, 0x5, 0x5, 0x7}, {0x2, 0x6, 0x2, 0x2, 0x7},
            {0x7, 0x1, 0x7, 0x4, 0x7}, {0x7, 0x1, 0x7, 0x1, 0x7},
            {0x5, 0x5, 0x7, 0x1, 0x1}, {0x7, 0x4, 0x7, 0x1, 0x7},
            {0x7, 0x4, 0x7, 0x5, 0x7}, {0x7, 0x1, 0x2, 0x2, 0x2},
            {0x7, 0x5, 0x7, 0x5, 0x7}, {0x7, 0x5, 0x7, 0x1, 0x7}
    };

    static {
        crownIcons.put(1, new CrownIcon(IconType.STAFF, "crowns/silver_crown"));
        crownIcons.put(2, new CrownIcon(IconType.STAFF, "crowns/gold_crown"));
        crownIcons.put(3, new CrownIcon(IconType.STAFF, "crowns/ironman_chat_badge"));
        crownIcons.put(4, new CrownIcon(IconType.PREMIUM, "crowns/1super"));
        crownIcons.put(5, new CrownIcon(IconType.PREMIUM, "crowns/2super"));
        crownIcons.put(6, new CrownIcon(IconType.PREMIUM, "crowns/3super"));
        crownIcons.put(7, new CrownIcon(IconType.PREMIUM, "crowns/4super"));
        crownIcons.put(8, new CrownIcon(IconType.PREMIUM, "crowns/5super"));
        crownIcons.put(9, new CrownIcon(IconType.PREMIUM, "crowns/6super"));
        crownIcons.put(10, new CrownIcon(IconType.PREMIUM, "crowns/7super"));
        crownIcons.put(11, new CrownIcon(IconType.PREMIUM, "crowns/7super"));
    }

    /**
     * Returns a cached badge, building it on first request. With source art the badge loads that
     * image into the frame; without it, the badge is drawn directly from the design.
     */
    public static DeferredSprite getBadge(int style, BadgeDesign design, int color, int value, String source,
                                  int sourceSize, boolean far) {
        int size = far ? largeSize : baseSize;
        // Only size and style form the key, so a near badge of style 3 gets (14 << 8) | 3 = 3587.
        // Design, color, value and source matter only on the first build for a key; later calls
        // return that same bitmap. Style fills the low 8 bits.
        int key = (size << 8) | style;
        return badgeCache.computeIfAbsent(
                key, ignored -> buildBadge(key, size, design, color, value, source, sourceSize));
    }

    private static DeferredSprite buildBadge(int key, int size, BadgeDesign design, int color, int value,
                                     String source, int sourceSize) {
        // Only ACHIEVEMENT passes its value on as the DerivedIcon level. Other designs pass 0,
        // which makes the loaded art replace the frame entirely.
        DeferredSprite bitmap = source == null ? new DeferredSprite(size, size)
                : new DerivedIcon(source, sourceSize, size,
                        design == BadgeDesign.ACHIEVEMENT ? value : 0, color);
        // The badge key goes into the constant's zero low bits, so each cached badge gets a
        // distinct cacheKey.
        bitmap.cacheKey = 0x5859424144470000L | key; // "XYBADG"
        // Paint the frame on the base grid, then scale it for large badges.
        int[] raster = size == baseSize ? bitmap.pixels
                : new int[baseSize * baseSize];
        paintFrame(raster, design, color, value);
        if (size != baseSize) {
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Nearest-neighbour scaling maps destination x to x * 14 / size. For size 24,
                    // x 12 reads column 7 and x 23 reads column 13.
                    bitmap.pixels[x + y * size] = raster[(x * baseSize / size)
                            + (y * baseSize / size) * baseSize];
                }
            }
        }
        return bitmap;
    }

    private static void paintFrame(int[] p, BadgeDesign design, int color, int value) {
        // Fill is the color made opaque; edge halves each channel, so color 0xFF8040 gives edge
        // 0xFF7F4020.
        int fill = 0xff000000 | color;
        int edge = 0xff000000 | (color >>> 1 & 0x7f7f7f);
        for (int y = 1; y <= 12; y++) {
            // The top three and bottom three rows are inset to round the corners.
            int inset = y < 4 ? 4 - y : Math.max(0, y - 9);
            // y 1 gives inset 3 (columns 4..9), y 3 gives 1, y 4 to 9 give 0 (columns 1..12) and y
            // 12 gives 3. Row 0, row 13 and columns 0 and 13 are never written here.
            int left = 1 + inset, right = 12 - inset;
            for (int x = left; x <= right; x++) {
                boolean outline = x == left || x == right || y == 1 || y == 12;
                // The interior above row 6 takes one shade and the rest another; DerivedIcon.blend
                // uses the same split.
                p[x + y * baseSize] = outline ? edge : (y < 6 ? 0xff253543 : 0xff19262f);
            }
        }
        // Indices 19 and 20 are (5,1) and (6,1) on the top outline; 175 and 176 are (7,12) and
        // (8,12) on the bottom outline.
        p[19] = fill; p[20] = fill; p[175] = fill; p[176] = fill;
        if (design == BadgeDesign.ACHIEVEMENT) {
            // Emblem at the top; the level digit goes in the lower right corner.
            drawPattern(p, design.rows, 5, 3, 3, fill);
            // drawDigit indexes digitPatterns directly, so an ACHIEVEMENT value must be 0 to 9. It
            // covers a 5x7 box at columns 8..12 and rows 7..13.
            drawDigit(p, baseSize, value, color);
            return;
        }
        if (design != BadgeDesign.VETERAN && value < 10) {
            // The emblem sits at x 4 when there is no digit, and at x 2 to leave columns 8..10
            // free for one.
            drawPattern(p, design.rows, 5, value == 0 ? 4 : 2, 4, fill);
        }
        // Two-digit values drop the emblem: 42 draws tens glyph 4 at x 3 and units glyph 2 at x 8.
        // The value must stay below 100 to index digitPatterns.
        if (value >= 10) {
            drawPattern(p, digitPatterns[value / 10], 3, 3, 4, fill);
            drawPattern(p, digitPatterns[value % 10], 3, 8, 4, fill);
        } else if (value > 0) {
            // Zero draws no digit.
            drawPattern(p, digitPatterns[value], 3, design == BadgeDesign.VETERAN ? 5 : 8, 4, fill);
        }
    }

    /**
     * Each destination pixel of a size-wide raster is mapped back to the 14 grid, so the box
     * scales with the icon. The 1-pixel border and unset glyph bits of the 5x7 box get the dark
     * background, and the inner 3x5 holds the glyph.
     */
    private static void drawDigit(int[] p, int size, int value, int color) {
        int[] pattern = digitPatterns[value];
        for (int y = 0; y < size; y++) {
            int ySource = y * baseSize / size - 7;
            if (ySource < 0 || ySource > 6) continue;
            for (int x = 0; x < size; x++) {
                int xSource = x * baseSize / size - 8;
                if (xSource < 0 || xSource > 4) continue;
                // Column xSource reads bit 1 << (3 - xSource), so xSource 1 reads the highest of
                // the three bits.
                boolean ink = ySource >= 1 && ySource <= 5 && xSource >= 1 && xSource <= 3
                        && (pattern[ySource - 1] & (1 << (3 - xSource))) != 0;
                p[x + y * size] = ink ? (color | 0xff000000) : 0xff121e24;
            }
        }
    }

    /**
     * Only set bits are written, so other pixels stay as they were. Callers keep offsets plus
     * width and row count inside the 14x14 grid.
     */
    private static void drawPattern(int[] p, int[] pattern, int width, int offsetX, int offsetY, int color) {
        for (int y = 0; y < pattern.length; y++) {
            for (int x = 0; x < width; x++) {
                if ((pattern[y] & (1 << (width - x - 1))) != 0) {
                    p[offsetX + x + (offsetY + y) * baseSize] = color;
                }
            }
        }
    }

    /**
     * Donation values 1 to 11 have entries; any other value returns null.
     */
    public static CrownIcon getCrownIcon(int donation) {
        return crownIcons.get(donation);
    }

    /**
     * Its pixels start as the painted frame, and resolve swaps in the final pixels once.
     */
    private static final class DerivedIcon extends DeferredSprite {
        private final String source;
        private final float sourceScale;
        private final int level, color;
        private DeferredSprite sprite;
        /**
         * Volatile, so isReady can skip the lock once resolution has finished; resolve checks it
         * again under the lock.
         */
        private volatile boolean done;

        /**
         * With a level the art is fit to size * 5 / 7 (10 for 14, 17 for 24), otherwise to the
         * full size. A 20-pixel source fit to 10 gives just above 0.5. The scale is capped at 1,
         * so art is never enlarged.
         */
        private DerivedIcon(String source, int sourceSize, int size, int level, int color) {
            super(size, size);
            this.source = source;
            this.level = level;
            this.color = color;
            // Leave room for the level digit when one is shown.
            sourceScale = Math.min(1f, Math.nextUp(
                    (float) (level > 0 ? size * 5 / 7 : size) / sourceSize));
        }

        @Override public boolean ensureLoaded() {
            // Loading only moves forward when this is polled.
            if (!done) resolve();
            return super.ensureLoaded();
        }

        private synchronized void resolve() {
            if (done) return;
            if (sprite == null) sprite = new DeferredSprite(source, sourceScale, sourceScale, true);
            // A failed load ends resolution and keeps the frame pixels; a pending load returns and
            // is retried on the next poll.
            if (!sprite.ensureLoaded()) {
                if (sprite.givenUp) {
                    sprite = null;
                    done = true;
                }
                return;
            }
            int sourceWidth = sprite.width, sourceHeight = sprite.height;
            // Art that is empty or larger than the icon in either dimension is discarded, keeping
            // the frame.
            if (sourceWidth <= 0 || sourceWidth > width || sourceHeight <= 0 || sourceHeight > height) {
                sprite = null;
                done = true;
                return;
            }
            // Centres the art, so art 17 wide in a 24-pixel icon starts at x 3.
            int x = (width - sourceWidth) / 2, y = (height - sourceHeight) / 2;
            // With a level, the art goes over a copy of the frame. Without one, a fresh all-zero
            // raster holds only the art.
            int[] raster = level > 0 ? blend(sourceWidth, sourceHeight, x, y)
                    : new int[width * height];
            if (level == 0) {
                for (int row = 0; row < sourceHeight; row++) {
                    System.arraycopy(sprite.pixels, row * sourceWidth,
                            raster, x + (y + row) * width, sourceWidth);
                }
            }
            // Publish completed pixels before retiring the auxiliary source bitmap.
            loaded = true;
            pixels = raster;
            invalidateTexture();
            // After this, every poll skips resolve and goes straight to super.ensureLoaded.
            sprite = null;
            done = true;
        }

        /**
         * Art pixels with any alpha replace the frame. Transparent ones over a non-zero frame
         * pixel get the interior shade, which hides emblem and digits inside the art's box.
         */
        private int[] blend(int sourceWidth, int sourceHeight, int x, int y) {
            int[] raster = pixels.clone();
            for (int row = 0; row < sourceHeight; row++) {
                // Row 10 of 24 maps to grid row 5, which takes the upper shade.
                int ySource = (y + row) * baseSize / height;
                int shade = ySource < 6 ? 0xff253543 : 0xff19262f;
                for (int column = 0; column < sourceWidth; column++) {
                    int argb = sprite.pixels[column + row * sourceWidth];
                    int index = x + column + (y + row) * width;
                    if (argb >>> 24 != 0) raster[index] = argb;
                    else if (raster[index] != 0) raster[index] = shade;
                }
            }
            // The level digit is drawn last and scaled to the icon, so the art never covers it.
            drawDigit(raster, width, level, color);
            return raster;
        }
    }

}
