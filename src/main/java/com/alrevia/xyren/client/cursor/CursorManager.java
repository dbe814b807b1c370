/*
 * Turns right-click menu actions into custom mouse cursors. setAction classifies the action text
 * and an id into an index into a lazily built table of sprites, then queues a CursorUpdate render
 * command; reset queues one that restores the system arrow. When the command runs, applyCursor
 * loads the sprite's pixels if needed, converts them from ARGB to RGBA, scales them by the UI
 * scale into a power-of-two Pixmap and installs that as the window cursor. Static fields cache the
 * last classification and the sprite, overlay and size the live cursor was built from, so repeated
 * requests for the same cursor do nothing.
 */
package com.alrevia.xyren.client.cursor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.Pixmap;
import com.alrevia.xyren.client.h.UiScale;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderCommand;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.nio.IntBuffer;

public final class CursorManager {

    /**
     * Sprite paths in index order. cursorType picks an entry, and loadImages builds cursorImages
     * with the same indices, so reordering or removing an entry changes which cursor each action
     * gets.
     */
    private static final String[] cursorPaths = {
        "cursors/2047_0",
        "cursors/2048_0",
        "cursors/2049_0",
        "cursors/2050_0",
        "cursors/2052_0",
        "cursors/2053_0",
        "cursors/2054_0",
        "cursors/2055_0",
        "cursors/2056_0",
        "cursors/2057_0",
        "cursors/2058_0",
        "cursors/2059_0",
        "cursors/2065_0",
        "cursors/2066_0",
        "cursors/2129_0",
        "cursors/2138_0",
        "cursors/2143_0",
        "cursors/2144_0",
        "cursors/2146_0",
        "cursors/2148_0",
        "cursors/2149_0",
        "cursors/2150_0",
        "cursors/2155_0",
        "cursors/2156_0",
        "cursors/2157_0",
        "cursors/2158_0",
        "cursors/2160_0",
        "cursors/2133_0",
        "cursors/4018_0",
        "cursors/4021_0",
        "cursors/4026_0",
        "cursors/3855_0",
        "cursors/4006_0",
        "cursors/4007_0",
        "cursors/4017_0",
        "cursors/2164_0",
        "cursors/3820_0",
        "cursors/3830_0",
        "cursors/3826_0",
        "cursors/3845_0",
        "cursors/3832_0",
        "cursors/3853_0",
        "cursors/3828_0",
        "cursors/3839_0",
        "cursors/3852_0",
        "cursors/4013_0",
        "cursors/3831_0",
        "cursors/4009_0",
        "cursors/4004_0",
        "cursors/2162_0"
    };

    /**
     * Built once on the first active setAction, parallel to cursorPaths; the sprites start without
     * pixels and are loaded on demand.
     */
    private static DeferredSprite[] cursorImages;
    /**
     * Key of the last classified action and id, compared in classifyAction to skip reclassifying
     * the same menu entry.
     */
    private static int lastKey;
    private static int cursorType;
    /**
     * True once an active cursor has been queued. It lets setAction queue a reset only on the
     * change from active to inactive, not on every call.
     */
    private static boolean active;
    /**
     * Cursor that this class created and owns; it is disposed before being replaced or when the
     * arrow is restored.
     */
    private static Cursor currentCursor;
    /**
     * Sprite, overlay and size that currentCursor was built from; applyCursor compares the sprites
     * by identity and the size by value to skip rebuilding.
     */
    private static DeferredSprite lastImage;
    private static DeferredSprite lastOverlay;
    private static int lastSize;

    private CursorManager() {
    }

    /**
     * Returns at once without a graphics backend. Anything but a right click with non-empty action
     * text falls back to the default cursor. Otherwise the index from classifyAction selects a
     * sprite; an index outside the table yields a null image, which the queued command treats as a
     * reset. tryLoad is called here as well as in the command, so the pixels may be ready by the
     * time it runs.
     */
    public static void setAction(boolean rightClick, String action, int id) {
        if (Gdx.graphics == null) {
            return;
        }
        if (!rightClick || action == null || action.length() == 0) {
            if (active) {
                active = false;
                TextureAssetManager.enqueueCommand(new CursorUpdate(false, null, null, 0));
            }
            return;
        }
        loadImages();
        classifyAction(action, id);
        DeferredSprite img = cursorType >= 0 && cursorType < cursorImages.length ? cursorImages[cursorType] : null;
        if (img != null && !img.hasPixels()) {
            img.tryLoad();
        }
        active = true;
        // Every CursorUpdate built in this class carries a null overlay, so composePixmap draws
        // only the base image on these paths.
        TextureAssetManager.enqueueCommand(new CursorUpdate(true, img, null, cursorSize()));
    }

    /**
     * Clears the classification cache so the next setAction classifies afresh, and queues a
     * restore of the system arrow even if active was already false.
     */
    public static void reset() {
        active = false;
        lastKey = 0;
        cursorType = 0;
        TextureAssetManager.enqueueCommand(new CursorUpdate(false, null, null, 0));
    }

    private static void loadImages() {
        if (cursorImages != null) {
            return;
        }
        cursorImages = new DeferredSprite[cursorPaths.length];
        for (int i = 0; i < cursorPaths.length; i++) {
            cursorImages[i] = new DeferredSprite(cursorPaths[i]);
        }
    }

    // Picks the cursor index for a menu action; skipped when action and id are unchanged.
    private static void classifyAction(String action, int id) {
        // Example: action "Mine" with id 5 gives 31 * "Mine".hashCode() + 5. The int arithmetic
        // may wrap, which only affects the key's value.
        int key = 31 * action.hashCode() + id;
        if (key == lastKey) {
            return;
        }
        lastKey = key;

        // The first matching branch wins, so order matters: "Pickpocket" is caught before the
        // later "Pick" branch, and "Climb-up" and "Climb-down" before the "Climb-" branch (so
        // "Climb-over" gives 36), while a bare "Climb" only reaches 22. Most tests use startsWith
        // on the action text; some use contains to match text later in the entry.
        if (action.startsWith("Attack")) {
            cursorType = 1;
        } else if (action.startsWith("Build ") || action.startsWith("Repair ") || action.startsWith("Blow @") || action.startsWith("Cut @") || action.startsWith("Shear @") || action.startsWith("Craft @") || action.startsWith("Spin @")) {
            cursorType = 42;
        } else if (action.startsWith("Talk")) {
            cursorType = 6;
        } else if (action.startsWith("Pickpocket") || action.startsWith("Steal")) {
            cursorType = 3;
        } else if (action.startsWith("Mine") || action.startsWith("Smash-to-bits")) {
            cursorType = 8;
        } else if (action.startsWith("Chop") || action.startsWith("Cut down")) {
            cursorType = 7;
        } else if (action.startsWith("Eat")) {
            cursorType = 5;
        } else if (action.startsWith("Drink")) {
            cursorType = 4;
        } else if (action.startsWith("Climb-up") || action.startsWith("Run-up") || action.startsWith("Ascend")) {
            cursorType = 24;
        } else if (action.startsWith("Climb-down") || action.startsWith("Descend")) {
            cursorType = 23;
        } else if (action.contains("@cya@Prismatic altar") || action.contains("Exit-through") || action.contains("Craft-rune")) {
            cursorType = 38;
        } else if (action.startsWith("Enter") || action.startsWith("Squeeze") || action.startsWith("Go-through") || action.startsWith("Join instance") || action.startsWith("Exit @cya@") || action.startsWith("Pass @cya@") || action.startsWith("Leave @cya@")) {
            cursorType = 33;
        } else if (action.startsWith("Read")) {
            cursorType = 21;
        } else if (action.startsWith("Bank") || action.startsWith("Deposit") || action.contains("@Bank booth") || action.contains("@Bank chest") || action.contains("bank tab")) {
            cursorType = 47;
        } else if (action.startsWith("Search") || action.startsWith("Investigate") || action.startsWith("Look-at") || action.startsWith("Look @cya@") || action.startsWith("Touch @cya@") || action.startsWith("Use @cya@")) {
            cursorType = action.contains("Jungle plant") || action.contains("Bush") || action.contains("Snowdrift") ? 31 : 25;
        } else if (action.startsWith("Bury") || action.startsWith("Pray")) {
            cursorType = 10;
        } else if (action.startsWith("Heal") || action.startsWith("Restore")) {
            cursorType = 39;
        } else if (action.startsWith("Pickup ") || action.startsWith("Take ") || action.startsWith("Pick-up ")) {
            cursorType = 27;
        } else if (action.startsWith("Drop ") || action.startsWith("Destroy ")) {
            cursorType = 28;
        } else if (action.startsWith("Open") || action.startsWith("Close")) {
            // A "Chest" mention takes precedence over "@lre@Tool"; any other open or close action
            // gets 15.
            cursorType = action.contains("Chest") ? 49 : action.contains("@lre@Tool") ? 16 : 15;
        } else if (action.startsWith("Grind @") || action.startsWith("Clean @") || action.startsWith("Mix @") || action.startsWith("Fill @")) {
            cursorType = 14;
        } else if (action.startsWith("Catch ") || action.startsWith("Lay ")) {
            cursorType = 31;
        } else if (action.startsWith("Dig")) {
            cursorType = 32;
        } else if (action.startsWith("Jump") || action.startsWith("Swing") || action.startsWith("Walk-") || action.startsWith("Slide") || action.startsWith("Cross") || action.startsWith("Climb-") || action.startsWith("Run-")) {
            cursorType = 36;
        } else if (action.startsWith("Examine")) {
            cursorType = 34;
        } else if (action.startsWith("Climb")) {
            cursorType = 22;
        } else if (action.startsWith("Cast")) {
            // Example: "Cast @a@b@c" splits on '@' into four parts, so it gets 26; "Cast @a@b"
            // gives three parts and falls back to 0.
            cursorType = action.split("@").length > 3 ? 26 : 0;
        } else if (action.startsWith("Smith") || action.startsWith("Smelt")) {
            cursorType = 18;
        } else if (action.startsWith("Wear") || action.startsWith("Wield")) {
            cursorType = 16;
        } else if (action.startsWith("Net") || action.startsWith("Bait") || action.startsWith("Lure") || action.startsWith("Harpoon") || action.startsWith("Cage") || action.startsWith("Fish")) {
            cursorType = 9;
        } else if (action.startsWith("Continue") || action.startsWith("Ok") || action.startsWith("Make") || action.startsWith("Move")) {
            cursorType = 30;
        } else if (action.contains("Fletch") || action.contains("Knife ") || action.contains("@lre@Knife")) {
            cursorType = 40;
        } else if (action.startsWith("Light") || action.contains("Light @lre@")) {
            cursorType = 17;
        } else if (action.startsWith("Plant")) {
            cursorType = 43;
        } else if (action.startsWith("Pick") || action.startsWith("Inspect") || action.startsWith("Harvest")) {
            cursorType = action.contains("Burrow") ? 31 : 44;
        } else if (action.startsWith("Exchange @") || action.startsWith("Collect @") || action.startsWith("Insight @")) {
            cursorType = 45;
        } else if (action.startsWith("Buy") || action.startsWith("Sell")) {
            cursorType = 48;
        } else if (action.startsWith("Get-task")) {
            cursorType = 37;
        } else if (isSpecialId(id)) {
            cursorType = 2;
        } else {
            cursorType = 0;
        }
    }

    private static boolean isSpecialId(int id) {
        return id == 20 || id == 412 || id == 225 || id == 965 || id == 478 || id == 479 || id == 480 || id == 582 || id == 413 || id == 561 || id == 779 || id == 27 || id == 577 || id == 729 || id == 365 || id == 491 || id == 234 || id == 543 || id == 502 || id == 900 || id == 113 || id == 1872 || id == 1062 || id == 62 || id == 956;
    }

    /**
     * Example: a UI scale of 1.5 gives 150, and a tiny scale still gives 1. The value travels in
     * CursorUpdate and is only compared in applyCursor, so a scale change forces a rebuild;
     * composePixmap reads the scale itself.
     */
    private static int cursorSize() {
        float scale = UiScale.getScale();
        return Math.max(1, Math.round(100.0f * scale));
    }

    /**
     * The scale is 0.8 of the UI scale but never below 0.8. At scale 1.0 a 40x30 sprite becomes
     * 32x24, and the texture is rounded up to 32x32. Returns null if the base image cannot be
     * rendered. The returned Pixmap belongs to the caller, and the intermediate pixmaps are freed
     * in the finally block even when an exception is thrown.
     */
    private static Pixmap composePixmap(DeferredSprite image, DeferredSprite overlay) {
        float scale = Math.max(0.8f, UiScale.getScale() * 0.8f);
        int imageWidth = Math.max(1, Math.round(image.width * scale));
        int imageHeight = Math.max(1, Math.round(image.height * scale));
        int overlayWidth = overlay == null ? 0 : Math.max(1, Math.round(overlay.width * scale));
        int overlayHeight = overlay == null ? 0 : Math.max(1, Math.round(overlay.height * scale));
        int textureWidth = nextPowerOfTwo(Math.max(imageWidth, overlayWidth));
        int textureHeight = nextPowerOfTwo(Math.max(imageHeight, overlayHeight));
        Pixmap composed = new Pixmap(textureWidth, textureHeight, Pixmap.Format.RGBA8888);
        // Cleared to fully transparent with blending off, so the padding of the power-of-two
        // texture stays invisible and the base image's alpha is copied exactly.
        composed.setBlending(Pixmap.Blending.None);
        composed.setColor(0.0f, 0.0f, 0.0f, 0.0f);
        composed.fill();
        Pixmap imagePixmap = null;
        Pixmap overlayPixmap = null;
        try {
            imagePixmap = renderImage(image, imageWidth, imageHeight);
            if (imagePixmap == null) {
                composed.dispose();
                return null;
            }
            composed.drawPixmap(imagePixmap, 0, 0);
            if (overlay != null) {
                overlayPixmap = renderImage(overlay, overlayWidth, overlayHeight);
                if (overlayPixmap != null) {
                    // The overlay is blended over the base, centred horizontally and shifted down
                    // by twice the UI scale plus half the height difference, with both offsets
                    // clamped to at least 0.
                    composed.setBlending(Pixmap.Blending.SourceOver);
                    int overlayX = (imageWidth - overlayWidth) / 2;
                    int overlayY = Math.round(2.0f * UiScale.getScale() + 0.5f * (imageHeight - overlayHeight));
                    composed.drawPixmap(overlayPixmap, Math.max(0, overlayX), Math.max(0, overlayY));
                    composed.setBlending(Pixmap.Blending.None);
                }
            }
            return composed;
        } finally {
            if (imagePixmap != null) {
                imagePixmap.dispose();
            }
            if (overlayPixmap != null) {
                overlayPixmap.dispose();
            }
        }
    }

    /**
     * Rejects sprites with no pixels, a non-positive size, or a pixel count not equal to width
     * times height; the product is taken as long so large dimensions cannot overflow. Pixels are
     * written row by row through an IntBuffer view of the Pixmap's own memory. When the requested
     * size differs, the source is drawn bilinearly into a transparent pixmap of that size and then
     * freed, so the caller always receives exactly one Pixmap to dispose.
     */
    private static Pixmap renderImage(DeferredSprite image, int outputWidth, int outputHeight) {
        if (image.pixels == null || image.width <= 0 || image.height <= 0) {
            return null;
        }
        if ((long) image.width * image.height != image.pixels.length) {
            return null;
        }
        Pixmap source = new Pixmap(image.width, image.height, Pixmap.Format.RGBA8888);
        source.setBlending(Pixmap.Blending.None);
        IntBuffer pixelBuffer = source.getPixels().asIntBuffer();
        for (int pixel : image.pixels) {
            pixelBuffer.put(toRgba(pixel));
        }
        Pixmap rendered = source;
        if (outputWidth != image.width || outputHeight != image.height) {
            Pixmap scaled = new Pixmap(outputWidth, outputHeight, Pixmap.Format.RGBA8888);
            scaled.setFilter(Pixmap.Filter.BiLinear);
            scaled.setBlending(Pixmap.Blending.None);
            scaled.setColor(0.0f, 0.0f, 0.0f, 0.0f);
            scaled.fill();
            scaled.drawPixmap(source, 0, 0, image.width, image.height, 0, 0, outputWidth, outputHeight);
            source.dispose();
            rendered = scaled;
        }
        return rendered;
    }

    // ARGB to RGBA; pure white and magenta become transparent, zero alpha on a colour means opaque.
    private static int toRgba(int argb) {
        // Example: 0x00FF0000 has alpha 0 and a colour, so it becomes opaque red 0xFF0000FF.
        // 0x80123456 keeps its alpha as 0x12345680, and 0x00000000 stays fully transparent.
        int alpha = argb >>> 24;
        int rgb = argb & 16777215;
        if (rgb == 16777215 || rgb == 16711935) {
            return 0;
        }
        if (alpha == 0) {
            return rgb == 0 ? 0 : rgb << 8 | 255;
        }
        return rgb << 8 | alpha;
    }

    /**
     * Smallest power of two not below value: 24 gives 32, 32 gives 32, and 0 or a negative value
     * gives 1.
     */
    private static int nextPowerOfTwo(int value) {
        int result;
        for (result = 1; result < value; result <<= 1) {
        }
        return result;
    }

    /**
     * Does nothing if no custom cursor is installed. Otherwise it restores the system arrow before
     * disposing the old cursor, and clears the cache fields so the next active update always
     * builds a new cursor.
     */
    private static void resetCursor() {
        if (currentCursor == null) {
            return;
        }
        Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
        disposeCursor();
        lastImage = null;
        lastOverlay = null;
        lastSize = 0;
    }

    private static void disposeCursor() {
        if (currentCursor != null) {
            currentCursor.dispose();
            currentCursor = null;
        }
    }

    /**
     * Snapshot of one cursor request, queued through TextureAssetManager. Its fields are fixed at
     * creation, so a later setAction does not change a command already queued.
     */
    private static final class CursorUpdate extends RenderCommand {

        private final boolean active;
        private final DeferredSprite image;
        private final DeferredSprite overlay;
        private final int size;

        CursorUpdate(boolean active, DeferredSprite image, DeferredSprite overlay, int size) {
            this.active = active;
            this.image = image;
            this.overlay = overlay;
            this.size = size;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int viewportH) {
            applyCursor();
        }

        /**
         * Inactive commands and commands with a null image restore the arrow. If the image or
         * overlay still has no pixels after tryLoad, the method returns and leaves the current
         * cursor unchanged. A request with the same image, overlay and size as the installed
         * cursor is a no-op, which keeps repeated updates from recreating the cursor.
         */
        private void applyCursor() {
            if (Gdx.graphics == null) {
                return;
            }
            if (!active || image == null) {
                resetCursor();
                return;
            }
            if (!image.hasPixels() && !image.tryLoad()) {
                return;
            }
            if (overlay != null && !overlay.hasPixels() && !overlay.tryLoad()) {
                return;
            }
            if (currentCursor != null && lastImage == image && lastOverlay == overlay && lastSize == size) {
                return;
            }
            Pixmap cursorPixmap = composePixmap(image, overlay);
            if (cursorPixmap == null) {
                return;
            }
            // The old cursor is disposed only after a new pixmap exists, so a failed composition
            // leaves the previous cursor in place. The hotspot is the top-left pixel. The pixmap
            // is freed only after newCursor has built the cursor from it, and the cache fields are
            // set last so they match the cursor just installed.
            disposeCursor();
            currentCursor = Gdx.graphics.newCursor(cursorPixmap, 0, 0);
            Gdx.graphics.setCursor(currentCursor);
            cursorPixmap.dispose();
            lastImage = image;
            lastOverlay = overlay;
            lastSize = size;
        }

        @Override
        public String describe() {
            // Label giving the command's requested size, or reset for an inactive command.
            return active ? "xyrenCursor(" + size + ")" : "xyrenCursor(reset)";
        }

        /** Sets the window cursor only: no clip and no depth. */
        @Override
        public boolean isStateOnly() {
            return true;
        }
    }
}
