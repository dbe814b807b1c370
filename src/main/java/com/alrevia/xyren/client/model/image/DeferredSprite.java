/*
 * Holds one sprite's pixel array in packed ARGB and draws it in one of two ways. When
 * Draw.usesGpuBatch() is false it queues RenderCommand subclasses that draw the sprite's texture
 * through TextureAssetManager; otherwise it writes pixels straight into Draw.targetBuffer with
 * clipping and blending. Pixels come from three sources: image bytes decoded on demand (packaged
 * resources or cache storage), a palette-indexed archive frame, or an external resolver that
 * pushes rasters into an unresolved handle. Draw calls first go through ensureLoaded, which starts
 * loading and skips the draw until pixels exist. Static state tracks names still to prefetch,
 * sprites with a submitted background load, and decoded sizes per name and scale.
 */
package com.alrevia.xyren.client.model.image;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.alrevia.xyren.client.SignLink;
import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.io.cache.CacheEntry;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.net.request.CacheManager;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderCommand;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.LongConsumer;

/**
 * Each instance is either a plain pixel buffer, a named sprite loaded lazily at a given scale, or
 * an unresolved handle filled by a resolver callback. The flags canLoad, loaded, givenUp and
 * unresolved pick which of these paths ensureLoaded follows.
 */
public class DeferredSprite extends CacheEntry {
    // Remembers decoded dimensions per sprite name and scale.
    private static final ConcurrentHashMap<String, int[]> pixelCache = new ConcurrentHashMap<>();

    /**
     * Uses the raw float bits, so every distinct scale pair gets its own key. For example,
     * "Bank/BANK_1" at 0.5 and 1.0 never share an entry.
     */
    private static String sizedKey(String name, float sx, float sy) {
        return name + "@" + Float.floatToIntBits(sx) + "x" + Float.floatToIntBits(sy);
    }

    /**
     * Packed ARGB with 0 meaning transparent, laid out row by row with width columns. It stays
     * null until a named or unresolved sprite has been loaded.
     */
    public volatile int[] pixels;

    public int width;

    public int height;

    /**
     * Position of the trimmed pixel block inside the originalWidth by originalHeight canvas. It is
     * added to the draw position and used by expandToOriginal.
     */
    public int offsetY;

    public int offsetX;

    public int originalWidth;

    public int originalHeight;

    public int frameIndex;

    /**
     * Alpha the running fade heads for. A value of -1 means no fade is active, and stepFade then
     * returns the requested alpha unchanged.
     */
    private int fadeTarget = -1;

    private double fadeStep = 1.0D;

    /**
     * Current fade alpha as a fraction-capable double. It is reset to -1 whenever the fade
     * finishes.
     */
    private double fadeProgress = -1.0D;

    public boolean opaque;

    /** Set for a sprite drawn shrunk: its texture then gets mipmaps and linear filtering. */
    public boolean mipmapped;

    public boolean wantsMipmaps() {
        return mipmapped;
    }

    /**
     * Set on the first fitted draw. That first draw also invalidates the texture once, so it is
     * requested again on the render side.
     */
    private volatile boolean rendering;

    public boolean isRendering() {
        return rendering;
    }

    public void drawFitted(int x, int y, float w, float h) {
        drawFittedAlpha(x, y, w, h, 255);
    }

    /**
     * Fits the sprite inside a w by h box without distortion and centres it. Example: a 40x20
     * sprite in a 100x100 box gives scale min(2.5, 5) = 2.5, a 100x50 result, dx = x and dy = y +
     * 25. It returns early when the sprite is not loaded or any size is non-positive.
     */
    public void drawFittedAlpha(int x, int y, float w, float h, int alpha) {
        if (!ensureLoaded() || width <= 0 || height <= 0 || w <= 0 || h <= 0) {
            return;
        }
        if (!rendering) {
            rendering = true;
            invalidateTexture();
        }
        // The smaller ratio keeps the whole sprite inside the box.
        float scale = Math.min(w / width, h / height);
        float sw = width * scale;
        float sh = height * scale;
        int dx = x + Math.round((w - sw) * 0.5f);
        int dy = y + Math.round((h - sh) * 0.5f);
        drawScaled(dx, dy, scale, scale, 1f, alpha, 0);
    }

    /**
     * Starts a fade from start toward end, moving by step each draw before fadeSpeedScale is
     * applied. A later call simply replaces any running fade.
     */
    public void startFade(int start, int end, double step) {
        fadeStep = step;
        fadeProgress = start;
        fadeTarget = end;
    }

    public void startFadeTo(int target, double step) {
        startFade(0, target, step);
    }

    public double getFadeProgress() {
        return fadeProgress;
    }

    /**
     * Turns Client.fadeSpeed into a multiplier in the range 0.01 to 5.0. NaN, infinity, zero or
     * negative values fall back to 1.0; small positive values are raised to 0.01 and large ones
     * capped at 5.0.
     */
    private static double fadeSpeedScale() {
        double v = Client.fadeSpeed;
        if (!Double.isFinite(v) || v <= 0) v = 1.0;
        if (v < 0.01) v = 0.01;
        return Math.min(v, 5.0);
    }

    // Advances an active fade and returns the alpha to draw with, capped at the requested alpha.
    private int stepFade(int target) {
        if (fadeTarget == -1) {
            return target;
        }
        // The direction is chosen on every call, so a fade can run upward or downward.
        double direction = fadeTarget > fadeProgress ? 1 : -1;
        fadeProgress += fadeSpeedScale() * fadeStep * direction;
        // The fade also ends once progress reaches the caller's alpha. Example: with startFade(0,
        // 255, 5), speed 1 and drawAlpha(…, 128), progress goes 5, 10, … and the fade ends on the
        // 26th call, when 130 >= 128, and returns 128.
        if ((direction > 0 ? fadeProgress >= fadeTarget : fadeProgress <= fadeTarget) || fadeProgress >= target) {
            fadeTarget = -1;
            fadeProgress = -1;
            return target;
        }
        return (int) fadeProgress;
    }

    /**
     * Returns a new w by h sprite copied from this one, starting at column x and row y. x and y
     * are first pulled back so the window ends inside the sprite. Example: width 10 with crop(8,
     * 0, 4, 4) moves x to 6.
     */
    public DeferredSprite crop(int x, int y, int w, int h) {
        if (x + w > width) {
            x = width - w;
        } else if (x < 0) {
            x = 0;
        }
        if (y + h > height) {
            y = height - h;
        } else if (y < 0) {
            y = 0;
        }
        DeferredSprite sprite = new DeferredSprite(w, h);
        int k = 0;
        int i1 = 0;
        int j1 = 0;
        // Walks column by column: k is the destination column and k1 the destination row. Source
        // cells past width or height are skipped, so the unfilled part of the result stays 0.
        for (int x1 = 0; x1 < w + x; x1++) {
            if (x1 >= x && x1 < width) {
                int k1 = 0;
                for (int y1 = 0; y1 < h + y; y1++) {
                    if (y1 >= y && y1 < height) {
                        sprite.pixels[k + k1 * w] = pixels[x1 + y1 * width];
                        k1++;
                    }
                }
                k++;
            }
        }
        return sprite;
    }

    /**
     * Copies from the given sprite, not from this one; this sprite only has to be loaded. w and h
     * act as end coordinates, so the result is (w - x) by (h - y). Non-positive w or h and any
     * exception give null.
     */
    public DeferredSprite cropFrom(DeferredSprite sprite, int x, int y, int w, int h) {
        if (!ensureLoaded()) return null;
        try {
            if (w <= 0 || h <= 0) {
                return null;
            }
            DeferredSprite c = new DeferredSprite(w, h);
            int[] pixels = new int[w * h];
            for (int i = x; i < w; i++) {
                for (int l = y; l < h; l++) {
                    // Both indices are bounds-checked, so out-of-range cells are left 0 rather
                    // than throwing.
                    if (i - x + (l - y) * (w - x) < pixels.length && i + l * sprite.width < sprite.pixels.length) {
                        pixels[i - x + (l - y) * (w - x)] = sprite.pixels[i + l * sprite.width];
                    }
                }
            }

            c.height = h - y;
            c.width = w - x;
            c.pixels = pixels;
            return c;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Copies the given sprite's pixels over this one, indexing both arrays with this sprite's
     * width and height, so the argument must be at least as large. Only positive values other than
     * 0xffffff are copied.
     */
    public void overlayOpaque(DeferredSprite sprite) {
        if (!ensureLoaded()) return;
        for (int l = 0; l < width; l++) {
            for (int i1 = 0; i1 < height; i1++) {
                int sp = sprite.pixels[l + i1 * width];
                if (sp == 0xffffff || sp <= 0) {
                    continue;
                }
                pixels[l + i1 * width] = sp;
            }
        }
    }

    /**
     * Adds r, g and b to every non-zero pixel and clamps each channel to 1..255. A recoloured
     * pixel therefore never turns into the transparent 0. The result carries no alpha byte.
     * Example: 0x102030 with r = -20 gives red 1, so the pixel becomes 0x012030.
     */
    public void offsetColor(int r, int g, int b) {
        for (int i = 0; i < pixels.length; i++) {
            int j = pixels[i];
            if (j == 0) {
                continue;
            }
            int j1 = (j >> 16 & 0xff) + r;
            if (j1 < 1) {
                j1 = 1;
            } else if (j1 > 255) {
                j1 = 255;
            }
            int k1 = (j >> 8 & 0xff) + g;
            if (k1 < 1) {
                k1 = 1;
            } else if (k1 > 255) {
                k1 = 255;
            }
            int l1 = (j & 0xff) + b;
            if (l1 < 1) {
                l1 = 1;
            } else if (l1 > 255) {
                l1 = 255;
            }
            pixels[i] = (j1 << 16) + (k1 << 8) + l1;
        }

        invalidateTexture();
    }

    /**
     * Places the trimmed pixel block at offsetX, offsetY inside a cleared originalWidth by
     * originalHeight array, then resets the offsets. Example: a 4x4 block at offset (2, 3) in a
     * 10x10 canvas starts at index 32. Later draws then no longer shift by the old offsets.
     */
    public void expandToOriginal() {
        int[] pixels = new int[originalWidth * originalHeight];
        for (int y = 0; y < height; y++) {
            System.arraycopy(this.pixels, y * width, pixels, (y + offsetY) * originalWidth + offsetX, width);
        }

        this.pixels = pixels;
        width = originalWidth;
        height = originalHeight;
        offsetX = 0;
        offsetY = 0;
        invalidateTexture();
    }

    /**
     * On the queued path it draws a one-pixel outline texture. On the pixel path it builds a
     * buffer two pixels larger in each direction, filled with outlineColor. Every interior cell is
     * then overwritten, so the colour survives only in the one-pixel border ring. The buffer is
     * drawn one pixel up and left so the sprite area lines up with its normal position.
     */
    public void drawOutline(int x, int y, int outlineColor) {
        if (!ensureLoaded()) return;
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            TextureAssetManager.enqueueCommand(new SpriteOutlineTask(this, x + offsetX, y + offsetY, outlineColor, 1));
            return;
        }

        int ow = width + 2;
        int oh = height + 2;
        int[] outlined = new int[ow * oh];
        for (int k = 0; k < outlined.length; k++) {
            outlined[k] = outlineColor;
        }

        for (int px = 0; px < width; px++) {
            for (int py = 0; py < height; py++) {
                // Values of zero or below are written as 0, which blitOpaque then skips.
                if (pixels[px + py * width] <= 0) {
                    outlined[px + 1 + (py + 1) * ow] = 0;
                } else {
                    outlined[px + 1 + (py + 1) * ow] = pixels[px + py * width];
                }
            }
        }

        // Shifts the origin by the one-pixel border before adding the sprite offsets.
        x -= 1;
        y -= 1;
        int dstIndex = x + offsetX + (y + offsetY) * Draw.width;
        int copyHeight = oh;
        int copyWidth = ow;
        int drawOffsetX = 0;
        int skipX = Draw.width - copyWidth;
        if (copyWidth > 0 && copyHeight > 0) {
            // This path does no clip-rectangle cropping; blitOpaque's own index checks keep writes
            // inside the target array.
            this.blitOpaque(Draw.targetBuffer, outlined, drawOffsetX, dstIndex, copyWidth, copyHeight, skipX, 0);
        }
    }

    public void drawAt(int x, int y) {
        drawClipped(x, y, false);
    }

    /**
     * Only the queued path uses the zoom factor dz. The pixel path draws the sprite unscaled
     * through drawClipped.
     */
    public void drawZoomed(int x, int y, float dz) {
        if (!ensureLoaded()) return;
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            TextureAssetManager.enqueueCommand(new ScaledSpriteTask(this, drawX, drawY, dz));
            return;
        }
        drawClipped(x, y, false);
    }

    public void drawSized(int x, int y, float dx, float dy, int alpha, int clipRows) {
        drawTransformed(x, y, 1f, 1f, dx, dy, alpha, clipRows, false);
    }

    /**
     * Uses dz for both factors that follow the offsets, so the queued task scales both axes by dz
     * on top of dx and dy.
     */
    public void drawScaled(int x, int y, float dx, float dy, float dz, int alpha, int clipRows) {
        drawTransformed(x, y, dx, dy, dz, dz, alpha, clipRows, false);
    }

    public void drawSizedUnclipped(int x, int y, float dx, float dy, int alpha, int clipRows) {
        drawTransformed(x, y, 1f, 1f, dx, dy, alpha, clipRows, true);
    }

    /**
     * Marks commands queued by this draw to run after models. The previous flag is restored in
     * finally, even if drawing throws.
     */
    public void drawUnclippedAlpha(int x, int y, int alpha) {
        boolean previous = TextureAssetManager.exchangeCommandAfterModels(true);
        try {
            drawTransformed(x, y, 1f, 1f, 1f, 1f, alpha, 0, true);
        } finally {
            TextureAssetManager.exchangeCommandAfterModels(previous);
        }
    }

    /**
     * The queued path hands every factor to XyrenSpriteTask. The pixel path uses only x, y and
     * alpha: 255 or more draws opaque, 1..254 blends, and zero or below draws nothing.
     */
    private void drawTransformed(int x, int y, float dx, float dy, float dz, float tz, int alpha, int clipRows, boolean unclipped) {
        if (!ensureLoaded()) return;
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            TextureAssetManager.enqueueCommand(new XyrenSpriteTask(this, drawX, drawY, dx, dy, dz, tz, alpha, clipRows, unclipped));
            return;
        }
        if (alpha >= 255) {
            drawClipped(x, y, false);
        } else if (alpha > 0) {
            drawAlpha(x, y, alpha);
        }
    }

    /**
     * Each call advances any active fade by one step. While the fade is below 255 the draw goes
     * through the alpha path. With persist set, all clip-rectangle cropping and the empty-size
     * return are skipped.
     */
    public void drawClipped(int x, int y, boolean persist) {
        if (!ensureLoaded()) {
            return;
        }
        int alpha = stepFade(255);
        if (alpha < 255) {
            drawAlphaClipped(x, y, alpha, persist);
            return;
        }
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            TextureAssetManager.enqueueCommand(new SpriteTask(this, drawX, drawY));
            return;
        }

        int clippedHeight;
        int clippedWidth;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int dstIndex = drawX + drawY * Draw.width;

        int sourceIndex = 0;
        clippedHeight = height;
        clippedWidth = width;
        // skipDst starts as the gap from the end of one drawn row to the start of the next in the
        // target.
        int skipDst = Draw.width - clippedWidth;
        int skipSrc = 0;

        // Rows are cropped before columns. sourceIndex must advance by whole source rows, and at
        // this point clippedWidth still equals width. Example: clipTop 10, drawY 4, height 20,
        // width 16 crops 6 rows, leaving 14 rows and a sourceIndex of 96.
        if (drawY < Draw.clipTop && !persist) {
            int crop = Draw.clipTop - drawY;
            clippedHeight -= crop;
            drawY = Draw.clipTop;
            sourceIndex += crop * clippedWidth;
            dstIndex += crop * Draw.width;
        }

        if (drawY + clippedHeight > Draw.clipBottom && !persist) {
            clippedHeight -= drawY + clippedHeight - Draw.clipBottom;
        }

        // Cropping columns on the left shifts the starting indices. Both skips also grow, so each
        // row still ends on the same source and target columns.
        if (drawX < Draw.clipLeft && !persist) {
            int crop = Draw.clipLeft - drawX;
            clippedWidth -= crop;
            drawX = Draw.clipLeft;
            sourceIndex += crop;
            dstIndex += crop;
            skipSrc += crop;
            skipDst += crop;
        }

        // Cropping on the right only lengthens the skips, because the start index of each row
        // stays the same.
        if (drawX + clippedWidth > Draw.clipRight && !persist) {
            int crop = drawX + clippedWidth - Draw.clipRight;
            clippedWidth -= crop;
            skipSrc += crop;
            skipDst += crop;
        }

        if (clippedWidth <= 0 || clippedHeight <= 0) {
            if (!persist) {
                return;
            }
        }

        this.blitOpaque(Draw.targetBuffer, pixels, sourceIndex, dstIndex, clippedWidth, clippedHeight, skipDst, skipSrc);
    }

    /**
     * Returns rows startRow to height - 1 of source as a new width-wide array, using this sprite's
     * width and height. source must therefore hold at least width * height values. Example: height
     * 10 and startRow 4 gives 6 rows. startRow at or past height gives null.
     */
    public int[] copyRowsFrom(int startRow, int[] source) {
        int remaining = height - startRow;
        if (remaining <= 0) return null;
        int[] result = new int[width * remaining];
        for (int c = 0; c < width; c++) {
            for (int r = 0; r < remaining; r++) {
                result[c + r * width] = source[c + (r + startRow) * width];
            }
        }
        return result;
    }

    /**
     * Passes alpha to stepFade, so an active fade never draws brighter than the requested alpha.
     */
    public void drawAlpha(int x, int y, int alpha) {
        if (!ensureLoaded()) {
            return;
        }
        int transparency = stepFade(alpha);
        drawAlphaClipped(x, y, transparency, false);
    }

    /**
     * Uses the same clipping steps as drawClipped but blends with the given alpha. A transparency
     * of 0 or less returns before anything is queued or written.
     */
    private void drawAlphaClipped(int x, int y, int transparency, boolean persist) {
        if (transparency <= 0) {
            return;
        }
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            TextureAssetManager.enqueueCommand(new AlphaSpriteTask(this, drawX, drawY, transparency));
            return;
        }
        int clippedHeight;
        int clippedWidth;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int dstIndex = drawX + drawY * Draw.width;

        int sourceIndex = 0;
        clippedHeight = height;
        clippedWidth = width;
        int skipDst = Draw.width - clippedWidth;
        int skipSrc = 0;

        if (drawY < Draw.clipTop && !persist) {
            int crop = Draw.clipTop - drawY;
            clippedHeight -= crop;
            drawY = Draw.clipTop;
            sourceIndex += crop * clippedWidth;
            dstIndex += crop * Draw.width;
        }

        if (drawY + clippedHeight > Draw.clipBottom && !persist) {
            clippedHeight -= drawY + clippedHeight - Draw.clipBottom;
        }

        if (drawX < Draw.clipLeft && !persist) {
            int crop = Draw.clipLeft - drawX;
            clippedWidth -= crop;
            drawX = Draw.clipLeft;
            sourceIndex += crop;
            dstIndex += crop;
            skipSrc += crop;
            skipDst += crop;
        }

        if (drawX + clippedWidth > Draw.clipRight && !persist) {
            int crop = drawX + clippedWidth - Draw.clipRight;
            clippedWidth -= crop;
            skipSrc += crop;
            skipDst += crop;
        }

        if (clippedWidth <= 0 || clippedHeight <= 0) {
            if (!persist) {
                return;
            }
        }

        this.blitBlend(sourceIndex, clippedWidth, Draw.targetBuffer, pixels, skipSrc, clippedHeight, skipDst, transparency, dstIndex);
    }

    /**
     * Always blends at 225, which blitBlend reads as 225/256 of the sprite over the background.
     * This method clips unconditionally, with no persist option.
     */
    public void drawTranslucent(int x, int y) {
        if (!ensureLoaded()) {
            return;
        }
        if (!Draw.usesGpuBatch()) {
            if (pixels == null || width <= 0 || height <= 0) return;
            int drawX = x + offsetX;
            int drawY = y + offsetY;
            TextureAssetManager.enqueueCommand(new AlphaSpriteTask(this, drawX, drawY, 225));
            return;
        }
        int clippedHeight;
        int clippedWidth;
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        int dstIndex = drawX + drawY * Draw.width;

        int sourceIndex = 0;
        clippedHeight = height;
        clippedWidth = width;
        int skipDst = Draw.width - clippedWidth;
        int skipSrc = 0;

        if (drawY < Draw.clipTop) {
            int crop = Draw.clipTop - drawY;
            clippedHeight -= crop;
            drawY = Draw.clipTop;
            sourceIndex += crop * clippedWidth;
            dstIndex += crop * Draw.width;
        }

        if (drawY + clippedHeight > Draw.clipBottom) {
            clippedHeight -= drawY + clippedHeight - Draw.clipBottom;
        }

        if (drawX < Draw.clipLeft) {
            int crop = Draw.clipLeft - drawX;
            clippedWidth -= crop;
            drawX = Draw.clipLeft;
            sourceIndex += crop;
            dstIndex += crop;
            skipSrc += crop;
            skipDst += crop;
        }

        if (drawX + clippedWidth > Draw.clipRight) {
            int crop = drawX + clippedWidth - Draw.clipRight;
            clippedWidth -= crop;
            skipSrc += crop;
            skipDst += crop;
        }

        if (clippedWidth <= 0 || clippedHeight <= 0) {
            return;
        }

        this.blitBlend(sourceIndex, clippedWidth, Draw.targetBuffer, pixels, skipSrc, clippedHeight, skipDst, 225, dstIndex);
    }

    // Copies pixels four at a time, skipping fully transparent (0) and pure white (-1) source pixels.
    private void blitOpaque(int[] target, int[] source, int srcIndex, int dstIndex, int width, int height, int dstSkip, int srcSkip) {
        // Counters run from a negative value up to zero. width is split into blocks of four plus a
        // remainder: width 10 gives blocks = -2 and remainder = -2, that is two unrolled passes
        // and two single pixels per row.
        int blocks = -(width >> 2);
        int remainder = -(width & 3);
        for (int row = -height; row < 0; row++) {
            for (int block = blocks; block < 0; block++) {
                int pixel = source[srcIndex++];
                // Hitting the end of the target stops only the current row's block loop. Each
                // write is also range-checked, so negative indices are skipped without writing.
                if (dstIndex >= target.length) {
                    break;
                }
                if (pixel != 0 && pixel != -1 && dstIndex >= 0 && dstIndex < target.length) {
                    target[dstIndex++] = pixel;
                } else {
                    dstIndex++;
                }
                pixel = source[srcIndex++];
                if (pixel != 0 && pixel != -1 && dstIndex >= 0 && dstIndex < target.length) {
                    target[dstIndex++] = pixel;
                } else {
                    dstIndex++;
                }
                pixel = source[srcIndex++];
                if (pixel != 0 && pixel != -1 && dstIndex >= 0 && dstIndex < target.length) {
                    target[dstIndex++] = pixel;
                } else {
                    dstIndex++;
                }
                pixel = source[srcIndex++];
                if (pixel != 0 && pixel != -1 && dstIndex >= 0 && dstIndex < target.length) {
                    target[dstIndex++] = pixel;
                } else {
                    dstIndex++;
                }
            }

            for (int col = remainder; col < 0; col++) {
                int pixel = source[srcIndex++];
                if (pixel != 0 && pixel != -1 && dstIndex >= 0 && dstIndex < target.length) {
                    target[dstIndex++] = pixel;
                } else {
                    dstIndex++;
                }
            }

            dstIndex += dstSkip;
            srcIndex += srcSkip;
        }
    }

    // Blends non-zero source pixels over the target using an alpha of 0..256.
    private void blitBlend(
            int srcIndex,
            int width,
            int[] target,
            int[] source,
            int srcSkip,
            int height,
            int dstSkip,
            int alpha,
            int dstIndex
    ) {
        // Alpha is out of 256. Red and blue are multiplied together in one int through the
        // 0xff00ff mask, and green separately. Masking the products and shifting right by 8 puts
        // each channel back in place. Example: source 0xff0000 over 0x000000 at alpha 128 gives RB
        // = 0x7f800000, masked to 0x7f000000, and after the shift red is 0x7f.
        int inverseAlpha = 256 - alpha;
        for (int row = -height; row < 0; row++) {
            for (int col = -width; col < 0; col++) {
                int pixel = source[srcIndex++];
                // Source 0 is transparent and leaves the target untouched. Out-of-range target
                // indices only advance the index.
                if (pixel != 0) {
                    if (dstIndex < 0 || dstIndex >= target.length) {
                        dstIndex++;
                        continue;
                    }
                    int background = target[dstIndex];
                    target[dstIndex++] = ((pixel & 0xff00ff) * alpha + (background & 0xff00ff) * inverseAlpha & ~0xff00ff) + ((pixel & 0xff00) * alpha + (background & 0xff00) * inverseAlpha & 0xff0000) >> 8;
                } else {
                    dstIndex++;
                }
            }

            dstIndex += dstSkip;
            srcIndex += srcSkip;
        }
    }

    /**
     * On the pixel path it walks each target row with 16.16 fixed-point source coordinates.
     * sinAngle and cosAngle are first scaled by zoom / 256. lineStarts and lineWidths give each
     * row's first column and length. Source positions outside the pixel array are skipped, drawn
     * pixels are forced fully opaque, and any exception is printed rather than thrown.
     */
    public void drawRotated(int height, int angle, int[] lineWidths, int zoom, int[] lineStarts, int centerY, int y, int x, int width, int centerX, Client settings) {
        if (!Draw.usesGpuBatch()) {
            TextureAssetManager.enqueueCommand(new RenderCommand.RotatedFanCommand(this, x, y, width, height, centerX, centerY, zoom, angle));
            return;
        }
        int stride = Draw.width;
        try {
            int halfWidth = -width / 2;
            int halfHeight = -height / 2;
            int sinAngle = (int) (Math.sin(angle / 326.11) * 65536D);
            int cosAngle = (int) (Math.cos(angle / 326.11) * 65536D);
            sinAngle = sinAngle * zoom >> 8;
            cosAngle = cosAngle * zoom >> 8;
            // Starts the source position at the centre, moved back half a width and half a height
            // along the rotated axes.
            int sourceBaseX = (centerX << 16) + (halfHeight * sinAngle + halfWidth * cosAngle);
            int sourceBaseY = (centerY << 16) + (halfHeight * cosAngle - halfWidth * sinAngle);
            int dstIndex = x + y * stride;
            for (int row = 0; row < height; row++) {
                if (row < lineStarts.length) {
                    int lineStart = lineStarts[row];
                    int dstIndex2 = dstIndex + lineStart;
                    // Moving one target column adds cos to the source x and subtracts sin from the
                    // source y. Moving one row, below, adds sin and cos.
                    int sourceX = sourceBaseX + cosAngle * lineStart;
                    int sourceY = sourceBaseY - sinAngle * lineStart;
                    for (int col = -lineWidths[row]; col < 0; col++) {
                        int srcCol = (sourceX >> 16) + (sourceY >> 16) * this.width;
                        if (srcCol >= pixels.length || srcCol < 0) {
                            dstIndex2++;
                            sourceX += cosAngle;
                            sourceY -= sinAngle;
                            continue;
                        }
                        int color = pixels[srcCol] | 0xff000000;
                        Draw.targetBuffer[dstIndex2++] = color;
                        sourceX += cosAngle;
                        sourceY -= sinAngle;
                    }

                    sourceBaseX += sinAngle;
                    sourceBaseY += cosAngle;
                    dstIndex += stride;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Drops the sprite's current texture from TextureAssetManager. It then queues a command that
     * asks for the texture again during rendering, so the request runs on the render side after
     * the pixels have changed.
     */
    public void invalidateTexture() {
        TextureAssetManager.releaseSprite(this);
        TextureAssetManager.enqueueCommand(new RenderCommand() {
            @Override
            public void render(InterfacePrimitiveRenderer renderer, int cycle) {
                TextureAssetManager.getSpriteTexture(DeferredSprite.this);
            }
        });
    }

    public Texture getTexture() {
        return TextureAssetManager.getSpriteTexture(this);
    }

    Texture getOutlineTexture(int rgb, int strata) {
        return TextureAssetManager.getOutlineTexture(this, rgb, strata);
    }

    /**
     * Draws the texture scaled by one factor and centred on the unscaled rectangle. Example: width
     * 20 at scale 1.5 gives a 30-wide quad starting at drawX - 5.
     */
    private static final class ScaledSpriteTask extends RenderCommand {
        final DeferredSprite sprite;
        final int drawX;
        final int drawY;
        final float scale;

        ScaledSpriteTask(DeferredSprite sprite, int drawX, int drawY, float scale) {
            this.sprite = sprite;
            this.drawX = drawX;
            this.drawY = drawY;
            this.scale = scale;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int cycle) {
            Texture tex = sprite.getTexture();
            if (tex == null) return;
            int w = sprite.width;
            int h = sprite.height;
            float sw = w * scale;
            float sh = h * scale;
            float dx = drawX - (sw - w) * 0.5f;
            float dy = drawY - (sh - h) * 0.5f;
            renderer.drawQuad(tex, dx, dy, sw, sh, -1, false);
        }

        @Override
        public String describe() {
            return "spriteScaled(" + drawX + "," + drawY + "," + sprite.width + "x" + sprite.height + ",s" + scale
                    + (sprite.deferredName != null ? "," + sprite.deferredName : "") + ")";
        }
    }

    private static final class SpriteTask extends RenderCommand {
        final DeferredSprite sprite;
        final int drawX;
        final int drawY;

        SpriteTask(DeferredSprite sprite, int drawX, int drawY) {
            this.sprite = sprite;
            this.drawX = drawX;
            this.drawY = drawY;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int cycle) {
            Texture tex = sprite.getTexture();
            if (tex == null) return;
            renderer.drawQuad(tex, drawX, drawY, sprite.width, sprite.height, -1, false);
        }

        @Override
        public String describe() {
            return "sprite(" + drawX + "," + drawY + "," + sprite.width + "x" + sprite.height
                    + (sprite.deferredName != null ? "," + sprite.deferredName : "") + ")";
        }
    }

    /**
     * Carries every factor of drawTransformed to the render side. clipRows drops that many rows
     * from the top of both the quad and its texture coordinates.
     */
    private static final class XyrenSpriteTask extends RenderCommand {
        final DeferredSprite sprite;
        final int drawX;
        final int drawY;
        final float dx;
        final float dy;
        final float dz;
        final float tz;
        final int alpha;
        final int clipRows;
        final boolean unclipped;

        XyrenSpriteTask(DeferredSprite sprite, int drawX, int drawY, float dx, float dy, float dz, float tz, int alpha, int clipRows, boolean unclipped) {
            this.sprite = sprite;
            this.drawX = drawX;
            this.drawY = drawY;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.tz = tz;
            this.alpha = alpha;
            this.clipRows = clipRows;
            this.unclipped = unclipped;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int cycle) {
            Texture tex = sprite.getTexture();
            if (tex == null || sprite.width <= 0 || sprite.height <= 0) {
                return;
            }
            // Negative factors are clamped to 0. clipRows is clamped to 0..height, so the V start
            // (float) skipY / height stays within 0..1.
            float samplerX = Math.max(0f, dx);
            float samplerY = Math.max(0f, dy);
            float cellX = Math.max(0f, dz);
            float cellY = Math.max(0f, tz);
            int skipY = Math.max(0, Math.min(sprite.height, clipRows));
            float scaledW = ScaleUtil.scaledArea(sprite.width, samplerX, cellX);
            ScaleUtil.scaledArea(sprite.height, samplerY, cellY);
            float renderX = ScaleUtil.offsetByScale(drawX, sprite.width, samplerX, cellX);
            // Moves the quad down by the scaled height of the skipped rows, so the visible part
            // stays where it would appear uncropped.
            float renderY = ScaleUtil.offsetByScale(drawY, sprite.height, samplerY, cellY) + skipY * samplerY * cellY;
            float visibleH = (sprite.height - skipY) * samplerY * cellY;
            // Alpha is clamped to 0..255 and placed in the top byte of an otherwise all-ones
            // colour. An alpha of 0, like an empty area, skips the draw.
            int a = Math.max(0, Math.min(255, alpha));
            if (scaledW <= 0f || visibleH <= 0f || a == 0) return;
            renderer.drawQuadUv(tex, renderX, renderY, scaledW, visibleH, (a << 24) | 0x00ffffff,
                    0f, 1f, 1f, (float) skipY / sprite.height, false);
        }

        @Override
        public String describe() {
            return "spriteXyren(" + drawX + "," + drawY + "," + sprite.width + "x" + sprite.height
                    + ",d=" + dx + "x" + dy + ",w=" + dz + "x" + tz + ",a=" + alpha + ",crop=" + clipRows + ")";
        }

        @Override
        public boolean isAfterModels() {
            return unclipped;
        }
    }

    /**
     * Draws the outline texture for the sprite. The quad grows by thickness on every side and
     * starts thickness up and left of the sprite position.
     */
    private static final class SpriteOutlineTask extends RenderCommand {
        final DeferredSprite sprite;
        final int drawX;
        final int drawY;
        final int outlineRgb;
        final int thickness;

        SpriteOutlineTask(DeferredSprite sprite, int drawX, int drawY, int outlineRgb, int thickness) {
            this.sprite = sprite;
            this.drawX = drawX;
            this.drawY = drawY;
            this.outlineRgb = outlineRgb;
            this.thickness = thickness;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int cycle) {
            Texture tex = sprite.getOutlineTexture(outlineRgb, thickness);
            if (tex == null) return;
            int ow = sprite.width + thickness * 2;
            int oh = sprite.height + thickness * 2;
            renderer.drawQuad(tex, drawX - thickness, drawY - thickness, ow, oh, -1, false);
        }

        @Override
        public String describe() {
            return "spriteOutline(" + (drawX - thickness) + ',' + (drawY - thickness) + ','
                    + (sprite.width + thickness * 2) + 'x' + (sprite.height + thickness * 2)
                    + ",rgb=" + Integer.toUnsignedString(outlineRgb) + ",thickness=" + thickness + ')';
        }
    }

    /**
     * Draws the texture at its own size, with alpha clamped to 0..255 in the top byte of the tint.
     */
    private static final class AlphaSpriteTask extends RenderCommand {
        final DeferredSprite sprite;
        final int drawX;
        final int drawY;
        final int alpha;

        AlphaSpriteTask(DeferredSprite sprite, int drawX, int drawY, int alpha) {
            this.sprite = sprite;
            this.drawX = drawX;
            this.drawY = drawY;
            this.alpha = alpha;
        }

        @Override
        public void render(InterfacePrimitiveRenderer renderer, int cycle) {
            Texture tex = sprite.getTexture();
            if (tex == null) return;
            int a = Math.max(0, Math.min(255, alpha));
            renderer.drawQuad(tex, drawX, drawY, sprite.width, sprite.height, (a << 24) | 0x00ffffff, false);
        }

        @Override
        public String describe() {
            return "spriteA(" + drawX + "," + drawY + "," + sprite.width + "x" + sprite.height
                    + ",a" + alpha + (sprite.deferredName != null ? "," + sprite.deferredName : "") + ")";
        }
    }

    /**
     * Counts failed tryLoad calls since the last success or reset. Reaching maxLoadAttempts sets
     * givenUp.
     */
    public int loadAttempts;

    /**
     * Time of the last submitted background load. It is cleared when submission fails, so the next
     * draw can retry at once.
     */
    private volatile long lastQueueMillis;

    private static final int pixelAlign = 8;

    /**
     * Makes an empty handle that ensureLoaded steers to the resolver path instead of cache
     * loading. It has no pixels and 0 size until setArgbRaster or setRgbRaster fills it. The cache
     * key is hashed from the name with a fixed prefix.
     */
    public static DeferredSprite createUnresolved(String name) {
        DeferredSprite sprite = new DeferredSprite(1, 1);
        sprite.pixels = null;
        sprite.width = 0;
        sprite.height = 0;
        sprite.originalWidth = 0;
        sprite.originalHeight = 0;
        sprite.deferredName = name;
        sprite.canLoad = false;
        sprite.loaded = false;
        sprite.givenUp = false;
        sprite.unresolved = true;
        sprite.cacheKey = Client.hashKey("xyren-game20/" + name);
        return sprite;
    }

    private volatile boolean unresolved;

    /**
     * Callback given a request id. It must answer through completeResolve or scheduleRetry with
     * that id; answers with any other id are ignored.
     */
    private volatile LongConsumer resolver;

    /**
     * True from the moment a request id is issued until it is completed or scheduled for retry.
     * While it is set, invokeResolver starts no new request.
     */
    private volatile boolean requestInFlight;

    /**
     * Increases with every request, so an answer for an older id fails isCurrentRequest.
     */
    private long requestSerial;

    private long retryAtNanos;

    private int failureCount;

    private static final int maxRetryShift = 6;

    private static final long maxRetryDelayMs = 30_000L;

    /**
     * Adapts a resolver that takes no id. Since the id is dropped, the resolver finishes through
     * retryLast or another call on the current serial.
     */
    public synchronized void resolveWith(Runnable resolver, boolean resolveImmediately) {
        if (!unresolved || resolver == null) {
            throw new IllegalStateException("not an unresolved XYREN pixel handle");
        }
        resolveWith(id -> resolver.run(), resolveImmediately);
    }

    /**
     * Throws unless this handle is unresolved and resolver is non-null. The resolver replaces any
     * earlier one, and resolveImmediately starts a request at once.
     */
    public synchronized void resolveWith(LongConsumer resolver, boolean resolveImmediately) {
        if (!unresolved || resolver == null) {
            throw new IllegalStateException("not an unresolved XYREN pixel handle");
        }
        this.resolver = resolver;
        if (resolveImmediately) invokeResolver();
    }

    /**
     * Returns without a request once loaded or given up, while a request is in flight, without a
     * resolver, or during a retry back-off. The id is taken under the lock, but the resolver runs
     * after the lock is released. A RuntimeException from the resolver is turned into a scheduled
     * retry for that id.
     */
    public void invokeResolver() {
        long id;
        LongConsumer currentResolver;
        synchronized (this) {
            if (!unresolved || loaded || givenUp || requestInFlight || resolver == null
                    || failureCount > 0 && System.nanoTime() - retryAtNanos < 0L) {
                return;
            }
            requestInFlight = true;
            id = ++requestSerial;
            currentResolver = resolver;
        }
        try {
            currentResolver.accept(id);
        } catch (RuntimeException ex) {
            scheduleRetry(id);
        }
    }

    // Accepts RGBA-packed pixels and stores them as ARGB.
    public synchronized void setArgbRaster(int width, int height, int[] argb, boolean opaque) {
        if (!unresolved || argb == null || width <= 0 || height <= 0
                || (long) width * height != argb.length) {
            throw new IllegalArgumentException("invalid XYREN sprite raster");
        }
        int[] prepared = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int a = p & 0xff;
            prepared[i] = a == 0 ? 0 : (a << 24) | (p >>> 8);
        }
        this.width = width;
        this.height = height;
        originalWidth = width;
        originalHeight = height;
        offsetX = 0;
        offsetY = 0;
        this.opaque = opaque;
        pixels = prepared;
        applyPostProcess(deferredName, pixels);
        loaded = true;
        givenUp = false;
        invalidateTexture();
    }

    /**
     * Drops stale or unexpected answers. Otherwise it stores the raster, clears the in-flight flag
     * and resets the back-off. An invalid raster throws from setArgbRaster before the request
     * state is cleared.
     */
    public synchronized void completeResolve(long id, int width, int height, int[] argb, boolean opaque) {
        if (!isCurrentRequest(id)) return;
        setArgbRaster(width, height, argb, opaque);
        requestInFlight = false;
        failureCount = 0;
        retryAtNanos = 0L;
    }

    /**
     * Fails the most recent request, the same as scheduleRetry with the current serial.
     */
    public synchronized void retryLast() {
        scheduleRetry(requestSerial);
    }

    /**
     * Applies exponential back-off only for the current request. failureCount stops growing at 7,
     * and the delay is min(30000, 500 << (failureCount - 1)) ms. That gives 500, 1000, 2000, 4000,
     * 8000 and 16000 ms, then 30000 for every later failure. Only the first failure of a run is
     * logged.
     */
    public synchronized void scheduleRetry(long id) {
        if (!isCurrentRequest(id)) return;
        requestInFlight = false;
        if (failureCount <= maxRetryShift) failureCount++;
        long delay = Math.min(maxRetryDelayMs, 500L << failureCount - 1);
        retryAtNanos = System.nanoTime() + delay * 1_000_000L;
        if (failureCount == 1) {
            System.out.println("[WidgetSprite] retry name=" + deferredName);
        }
    }

    private boolean isCurrentRequest(long id) {
        return unresolved && !loaded && !givenUp && requestInFlight && id == requestSerial;
    }

    /**
     * Returns -1 when there are no pixels, otherwise the RGB of the first pixel without alpha.
     */
    public synchronized int firstRgb() {
        return pixels == null || pixels.length == 0 ? -1 : pixels[0] & 0xffffff;
    }

    /**
     * Works only on unresolved handles that already have pixels, and makes every pixel fully
     * opaque.
     */
    public synchronized void fillColor(int rgb) {
        if (!unresolved || pixels == null) return;
        Arrays.fill(pixels, 0xff000000 | rgb & 0xffffff);
        invalidateTexture();
    }

    /**
     * Like setArgbRaster but for plain RGB input: every pixel is forced opaque and opaque is set.
     * It does not run the name-based post-processing.
     */
    public synchronized void setRgbRaster(int width, int height, int[] rgb) {
        if (!unresolved || rgb == null || width <= 0 || height <= 0
                || (long) width * height != rgb.length) {
            throw new IllegalArgumentException("invalid XYREN RGB raster");
        }
        int[] prepared = new int[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            prepared[i] = 0xff000000 | rgb[i] & 0xffffff;
        }
        this.width = width;
        this.height = height;
        originalWidth = width;
        originalHeight = height;
        offsetX = 0;
        offsetY = 0;
        opaque = true;
        pixels = prepared;
        loaded = true;
        givenUp = false;
        invalidateTexture();
    }

    /**
     * Allocates a blank, fully transparent buffer with no offsets and no name. The flags stay
     * false, so ensureLoaded simply reports whether pixels exist.
     */
    public DeferredSprite(int originalWidth, int originalHeight) {
        cacheKey = 0L;
        pixels = new int[originalWidth * originalHeight];
        this.originalWidth = originalWidth;
        width = originalWidth;
        this.originalHeight = originalHeight;
        height = originalHeight;
        offsetY = 0;
        offsetX = 0;
    }

    public float scaleX = 1.0F;

    public float scaleY = 1.0F;

    private static final long requeueIntervalMs = 500;

    private static final int maxLoadAttempts = 300;

    /**
     * Sets only the size. pixels keeps its null default, so ensureLoaded reports false until
     * something assigns an array.
     */
    public DeferredSprite(int pixelBuffer, int originalWidth, int originalHeight) {
        cacheKey = 0L;
        this.originalWidth = originalWidth;
        width = originalWidth;
        this.originalHeight = originalHeight;
        height = originalHeight;
    }

    /**
     * Returns true only when the sprite can be drawn now. An unresolved handle without pixels
     * starts or waits on the resolver. A named sprite still loading is re-added to the prefetch
     * set and to the background loader. Once given up, the result depends only on whether pixels
     * exist.
     */
    public boolean ensureLoaded() {
        if (unresolved && !loaded) {
            invokeResolver();
            return false;
        }
        if (canLoad && !loaded && !givenUp) {
            requeuePrefetch();
            queueBackgroundLoad();
            return false;
        }
        return pixels != null;
    }

    /**
     * Makes every pixel whose RGB matches the colour transparent; the alpha byte is ignored in the
     * match. If a named sprite has no pixels yet, the colour is stored and applied by applyDecoded
     * after decoding.
     */
    public void clearColor(int red, int green, int blue) {
        if (pixels == null) {
            if (canLoad) {
                recolorPending = true;
                recolorR = red;
                recolorG = green;
                recolorB = blue;
            }
            return;
        }

        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] >> 16 & 0xff) == red
                    && (pixels[i] >> 8 & 0xff) == green
                    && (pixels[i] & 0xff) == blue) {
                pixels[i] = 0;
            }
        }

        invalidateTexture();
    }

    /**
     * Decodes image bytes at scale 1 into a plain, unnamed sprite. If decoding fails the sprite
     * keeps size 0 and null pixels.
     */
    public DeferredSprite(byte[] buffer) {
        cacheKey = 0L;
        try {
            PixelData decoded = decodePixmap(buffer, 1.0f, 1.0f);
            if (decoded != null) {
                width = decoded.width;
                height = decoded.height;
                originalWidth = width;
                originalHeight = height;
                offsetX = 0;
                offsetY = 0;
                pixels = decoded.pixels;
            }
        } catch (Exception ex) {
            System.out.println("Error converting jpg");
        }
    }

    // Decodes an image, optionally rescales it, and converts RGBA pixels to ARGB (transparent pixels become 0).
    private static PixelData decodePixmap(byte[] buffer, float sx, float sy) {
        Pixmap source = null;
        Pixmap sized = null;
        try {
            source = new Pixmap(buffer, 0, buffer.length);
            Pixmap decoded = source;
            int sourceW = source.getWidth();
            int sourceH = source.getHeight();
            if (sx != 1.0f || sy != 1.0f) {
                int outW = Math.max(1, (int) (sourceW * sx));
                int outH = Math.max(1, (int) (sourceH * sy));
                sized = new Pixmap(outW, outH, Pixmap.Format.RGBA8888);
                sized.setFilter(Pixmap.Filter.BiLinear);
                sized.drawPixmap(source, 0, 0, sourceW, sourceH, 0, 0, outW, outH);
                decoded = sized;
                sourceW = outW;
                sourceH = outH;
            }

            int[] argb = new int[sourceW * sourceH];
            for (int y = 0; y < sourceH; y++) {
                int rowStart = y * sourceW;
                for (int x = 0; x < sourceW; x++) {
                    int rgba = decoded.getPixel(x, y);
                    // Pixmap.getPixel returns RGBA8888, so alpha is the low byte; it is moved to
                    // the top to match the rest of this class.
                    int alpha = rgba & 0xff;
                    argb[rowStart + x] = alpha == 0 ? 0 : (alpha << 24) | (rgba >>> 8);
                }
            }

            return new PixelData(argb, sourceW, sourceH);
        } catch (Throwable ex) {
            return null;
        } finally {
            if (source != null) {
                source.dispose();
            }
            if (sized != null) {
                sized.dispose();
            }
        }
    }

    private int brightnessSum(int a, int b, int c) {
        return (a >> 16) + (b >> 8) + c;
    }

    /**
     * Turns opaque magenta into opaque white, applied to freshly decoded sprites when
     * convertMagenta is set.
     */
    private void replaceMagenta() {
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == 0xffff00ff) {
                pixels[i] = 0xffffffff;
            }
        }
    }

    /**
     * Spaces become underscores and leading slashes are removed, so "/Bank/BANK 1" and
     * "Bank/BANK_1" name the same sprite. null gives an empty name.
     */
    private static String normalizeName(String value) {
        if (value == null) return "";
        String c = value.replace(' ', '_');
        int start = 0;
        while (start < c.length() && c.charAt(start) == '/') start++;
        return c.substring(start);
    }

    public DeferredSprite(String name, float scaleX, float scaleY) {
        this(name, scaleX, scaleY, true);
    }

    public DeferredSprite(String name, float scale) {
        this(name, scale, scale);
    }

    /**
     * Replaces the scale-based cache key set by the other constructor with one hashed from the
     * normalised name alone.
     */
    public DeferredSprite(String name) {
        this(name, 1.0F, 1.0F, true);
        cacheKey = Client.hashKey(deferredName);
    }

    /**
     * Records the normalised name and scale and marks the sprite loadable without reading any
     * bytes. A size remembered from an earlier decode is copied in, so layout can use it before
     * pixels exist. The name is then added to the prefetch set.
     */
    public DeferredSprite(String name, float scaleX, float scaleY, boolean fitted) {
        cacheKey = 0L;
        deferredName = normalizeName(name);
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        canLoad = true;
        loaded = false;
        givenUp = false;
        cacheKey = Client.hashKey(deferredName + "-" + scaleX + "-" + scaleY);
        int[] cached = pixelCache.get(sizedKey(deferredName, scaleX, scaleY));
        if (cached != null) {
            width = cached[0];
            height = cached[1];
            originalWidth = cached[0];
            originalHeight = cached[1];
        }
        requeuePrefetch();
    }

    /**
     * Points this instance at another name and scale and drops the pixels, so the next
     * ensureLoaded loads again. An empty or null name leaves everything unchanged.
     */
    private void reset(String name, float scaleX, float scaleY) {
        if (name == null || name.isEmpty()) {
            return;
        }

        name = normalizeName(name);
        deferredName = name;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        canLoad = true;
        loaded = false;
        givenUp = false;
        loadAttempts = 0;
        pixels = null;
        int[] cached = pixelCache.get(sizedKey(name, scaleX, scaleY));
        if (cached != null && cached.length >= 2) {
            width = cached[0];
            height = cached[1];
            originalWidth = cached[0];
            originalHeight = cached[1];
        }
        offsetX = 0;
        offsetY = 0;
        requeuePrefetch();
    }

    /**
     * Loads on the calling thread, with at most two tries. Packaged bytes come first, then the
     * storage cache. Fewer than 8 bytes counts as absent. A decode failure or exception on the
     * first try requests the file from storage and tries again; anything else leaves the name
     * queued for prefetch. It always returns this, so callers check loaded.
     */
    public DeferredSprite loadSync() {
        if (loaded || !canLoad) return this;
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                byte[] buffer = readPackagedBytes(deferredName);
                if (buffer == null) buffer = CacheManager.getInstance().getStorage().readCached(deferredName + ".png");
                if (buffer == null || buffer.length < 8) {
                    requeuePrefetch();
                    return this;
                }

                PixelData decoded = decodePixmap(buffer, scaleX, scaleY);
                if (decoded == null) {
                    if (attempt == 0) {
                        CacheManager.getInstance().getStorage().requestLoad("/Sprites/" + deferredName + ".png");
                        continue;
                    }
                    requeuePrefetch();
                    return this;
                }

                applyDecoded(deferredName, scaleX, scaleY, decoded, true);
                return this;
            } catch (Exception ex) {
                if (attempt == 0) {
                    try {
                        CacheManager.getInstance().getStorage().requestLoad("/Sprites/" + deferredName + ".png");
                        continue;
                    } catch (Exception ignored) {
                        continue;
                    }
                }
                ex.printStackTrace();
                requeuePrefetch();
                return this;
            }
        }
        requeuePrefetch();
        return this;
    }

    /**
     * Also true for a sprite that got pixels without the loaded flag, such as one built from a
     * buffer.
     */
    public boolean hasPixels() {
        return loaded || pixels != null;
    }

    /**
     * Normalised names whose bytes are still wanted. awaitPrefetch drains it at start-up, and
     * loads remove names as they succeed.
     */
    private static final Set<String> pendingPrefetch = ConcurrentHashMap.newKeySet();

    /**
     * Sprites with a background task already submitted. It keeps queueBackgroundLoad from
     * submitting a second one.
     */
    private static final Set<DeferredSprite> inFlightLoads = ConcurrentHashMap.newKeySet();

    /**
     * Reduces a path to the key that requeuePrefetch stores. Example: "/Sprites/Bank/BANK_1.png"
     * normalises to "Sprites/Bank/BANK_1.png", loses "Sprites/", then ".png", leaving
     * "Bank/BANK_1".
     */
    public static void cancelPrefetch(String name) {
        if (name == null || name.isEmpty()) return;
        String normalized = normalizeName(name);
        if (normalized.startsWith("/Sprites/")) normalized = normalized.substring(9);
        else if (normalized.startsWith("Sprites/")) normalized = normalized.substring(8);
        if (normalized.endsWith(".png")) normalized = normalized.substring(0, normalized.length() - 4);
        pendingPrefetch.remove(normalized);
    }

    // Fetches all pending sprites and waits until they arrive or progress stalls for five seconds.
    public static void awaitPrefetch() {
        // Works on a snapshot, so names added during the wait are not fetched here, though they
        // count toward the remaining size.
        String[] pending = pendingPrefetch.toArray(new String[0]);
        if (pending.length == 0) return;
        long start = System.currentTimeMillis();
        long lastProgressChange = start;
        int lastProgressCount = pending.length;
        for (String name : pending) {
            if (name == null) continue;
            try {
                byte[] buffer = readPackagedBytes(name);
                if (buffer == null) buffer = CacheManager.getInstance().getStorage().fetchBytes(name + ".png");
                // A name leaves the set only when at least 8 bytes arrived. Others stay for
                // background loads to clear while the loop below waits.
                if (buffer != null && buffer.length >= 8) pendingPrefetch.remove(name);
            } catch (IOException ex) {
                System.err.println("[Sprite]: Could not prefetch packaged interface sprite " + name + ": " + ex.getMessage());
            }
        }

        boolean interrupted = false;
        while (true) {
            int remaining = pendingPrefetch.size();
            long now = System.currentTimeMillis();
            if (remaining < lastProgressCount) {
                lastProgressCount = remaining;
                lastProgressChange = now;
                int done = Math.max(0, pending.length - remaining);
                // Progress is reported only when the remaining count falls. Example: 40
                // snapshotted names with 10 left reports 75%.
                int percent = Math.max(0, Math.min(100, Math.round(done * 100.0f / pending.length)));
                if (Client.loadingProgress != null) {
                    Client.loadingProgress.report(80, "Downloading interface sprites - " + percent + "%");
                }
            }
            // The five-second timer restarts on every drop in the remaining count, so a slow but
            // steady download keeps waiting.
            if (remaining == 0 || now - lastProgressChange > 5000L) break;
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller before leaving the wait early.
                Thread.currentThread().interrupt();
                interrupted = true;
                break;
            }
        }
        System.out.println("[BOOT] XYREN interface sprite sources: total=" + pending.length + " pending=" + pendingPrefetch.size()
                + " interrupted=" + interrupted + " time=" + Client.formatDuration(System.currentTimeMillis() - start));
    }

    public static int pendingPrefetchCount() {
        return pendingPrefetch.size();
    }

    /**
     * Does nothing for sprites that cannot load, have loaded or have given up. The set ignores
     * duplicates.
     */
    public void requeuePrefetch() {
        if (!canLoad || loaded || givenUp) return;
        pendingPrefetch.add(deferredName);
    }

    /**
     * Only the listed names map to bundled resources; every other name returns null so callers
     * fall back to cache storage. A mapped name whose resource is missing throws IOException.
     * Example: "Bank/BANK_31" reads "/xyren-bank-sprites/BANK_31.png".
     */
    private static byte[] readPackagedBytes(String name) throws IOException {
        String resource;
        if ("Bank/BANK_31".equals(name) || "Bank/BANK_32".equals(name) || "Bank/BANK_34".equals(name)) resource = "/xyren-bank-sprites/" + name.substring(5) + ".png";
        else if ("Summoning/PROTECT_ON".equals(name) || "Summoning/PROTECT_OFF".equals(name)) resource = "/xyren-summoning-sprites/PROTECT_FROM_SUMMONING.png";
        else return null;
        try (InputStream in = DeferredSprite.class.getResourceAsStream(resource)) {
            if (in == null) throw new IOException("Missing packaged interface sprite: " + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
            return out.toByteArray();
        }
    }

    /**
     * Order matters here. Magenta and name-specific alpha fixes run first, then a colour cleared
     * before loading, then post-processing, and only then is the sprite marked loaded. The size is
     * also remembered for later instances with the same name and scale.
     */
    private void applyDecoded(String name, float scaleX, float scaleY, PixelData decoded, boolean convertMagenta) {
        width = decoded.width;
        height = decoded.height;
        originalWidth = width;
        originalHeight = height;
        offsetX = 0;
        offsetY = 0;
        pixels = decoded.pixels;

        if (convertMagenta) replaceMagenta();
        if (name.contains("940")) {
            for (int i = 0; i < pixels.length; i++) pixels[i] = (pixels[i] & 0x00ffffff) | 0xff000000;
        } else if (name.startsWith("hitmarks")) {
            // Turns white with zero alpha into the plain 0 that the blitters treat as transparent.
            for (int i = 0; i < pixels.length; i++) if (pixels[i] == 0x00ffffff) pixels[i] = 0;
        }

        // The pending colour is cleared after the magenta swap, so it is matched against the
        // colours that remain after that conversion.
        if (recolorPending) {
            clearColor(recolorR, recolorG, recolorB);
            recolorPending = false;
        }
        applyPostProcess(name, pixels);

        loaded = true;
        givenUp = false;
        loadAttempts = 0;
        pendingPrefetch.remove(name);
        pixelCache.put(sizedKey(name, scaleX, scaleY), new int[] {width, height});
        invalidateTexture();
    }

    private static void applyPostProcess(String name, int[] pix) {
        // Changes only the names listed below and leaves every other sprite untouched. Pixels are
        // changed in place and alpha is kept.
        if (name == null || pix == null) return;
        final String normalized = normalizeName(name);
        if (normalized.equals("Summoning/PROTECT_OFF")) {
            // Dimmed greyscale for the disabled prayer icon.
            for (int i = 0; i < pix.length; i++) {
                int c = pix[i];
                if (c == 0) continue;
                int r = c >>> 16 & 0xff;
                int g = c >>> 8 & 0xff;
                int b = c & 0xff;
                // Uses the usual 0.299/0.587/0.114 luma weights out of 256, then scales the result
                // to 3/5. Example: white gives 65280 * 3 / 1280 = 153.
                int y = (r * 77 + g * 150 + b * 29) * 3 / 1280;
                pix[i] = (c & 0xff_00_00_00) | (y << 16) | (y << 8) | y;
            }
            return;
        }
        if (!normalized.equals("border") && !normalized.equals("menu_item")
                && !normalized.equals("menu/button") && !normalized.equals("menu/button-submit")
                && !normalized.equals("Bank/BANK_0") && !normalized.equals("Bank/BANK_25")
                && !normalized.equals("Bank/BANK_1") && !normalized.equals("Bank/BANK_2")
                && !normalized.equals("Bank/BANK_13") && !normalized.equals("Bank/BANK_14")
                && !normalized.equals("Misc/BLANK_0") && !normalized.equals("Misc/BLANK_1")
                && !normalized.equals("Misc/BUTTON_2") && !normalized.equals("Misc/BUTTON_3")
                && !normalized.equals("GE/SPRITE_1") && !normalized.equals("GE/SPRITE_3")
                && !normalized.equals("Equipment/close_0")
                && !normalized.equals("Equipment/close_1")
                && !normalized.equals("Orbs/modern/1177_2")) return;
        // Remaps each pixel's brightness onto a gradient between a dark and a light colour.
        final int darkRgb = 0x10071e, lightRgb = 0xbb87f4;
        for (int i = 0; i < pix.length; i++) {
            int c = pix[i];
            // Transparent pixels and white with either alpha keep their colour.
            if (c == 0 || c == 0xffffffff || c == 0x00ffffff) continue;
            int r = c >>> 16 & 0xff;
            int g = c >>> 8 & 0xff;
            int b = c & 0xff;
            // Only the brightest channel is used. For each channel, max 0 gives the dark value,
            // 255 gives the light value, and values in between interpolate linearly with integer
            // division.
            int max = Math.max(r, Math.max(g, b));
            int out = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int dark = darkRgb >>> shift & 0xff;
                int light = lightRgb >>> shift & 0xff;
                out |= (dark + (light - dark) * max / 255) << shift;
            }
            pix[i] = (c & 0xff_00_00_00) | out;
        }
    }

    /**
     * Runs under the sprite's lock and returns the loaded state. Any failure costs one attempt,
     * and maxLoadAttempts failures set givenUp. Once given up, ensureLoaded stops queueing loads.
     * Decode failures and exceptions also ask storage to load the file for a later try.
     */
    public boolean tryLoad() {
        synchronized (this) {
            if (loaded || !canLoad) return loaded;
            try {
                byte[] buffer = readPackagedBytes(deferredName);
                if (buffer == null) buffer = CacheManager.getInstance().getStorage().fetchBytes(deferredName + ".png");
                if (buffer == null || buffer.length < 8) {
                    if (++loadAttempts >= maxLoadAttempts) {
                        givenUp = true;
                    }
                    return false;
                }
                PixelData decoded = decodePixmap(buffer, scaleX, scaleY);
                if (decoded == null) {
                    CacheManager.getInstance().getStorage().requestLoad("/Sprites/" + deferredName + ".png");
                    if (++loadAttempts >= maxLoadAttempts) {
                        givenUp = true;
                    }
                    return false;
                }
                applyDecoded(deferredName, scaleX, scaleY, decoded, true);
                return true;
            } catch (Exception ex) {
                try {
                    CacheManager.getInstance().getStorage().requestLoad("/Sprites/" + deferredName + ".png");
                } catch (Exception ignored) {
                }
                if (++loadAttempts >= maxLoadAttempts) {
                    givenUp = true;
                }
                return false;
            }
        }
    }

    /**
     * Submits at most one background tryLoad per sprite, and no more often than every
     * requeueIntervalMs. If the worker pool is missing, shut down or rejects the task, the
     * timestamp and in-flight entry are undone so a later draw can retry.
     */
    private void queueBackgroundLoad() {
        if (!canLoad || loaded || givenUp) return;
        long now = System.currentTimeMillis();
        if (now - lastQueueMillis < requeueIntervalMs) return;
        // Stamping the time only after winning the set entry keeps a losing caller from pushing
        // back the retry time.
        if (!inFlightLoads.add(this)) return;
        lastQueueMillis = now;
        ExecutorService executor = SignLink.workerPool;
        if (executor == null || executor.isShutdown()) {
            lastQueueMillis = 0L;
            inFlightLoads.remove(this);
            return;
        }
        try {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The state is checked again on the worker, because another path may have
                        // loaded the sprite since submission.
                        if (loaded || givenUp || !canLoad) return;
                        tryLoad();
                    } finally {
                        // Removing in finally frees the slot even when tryLoad throws.
                        inFlightLoads.remove(DeferredSprite.this);
                    }
                }
            });
        } catch (RejectedExecutionException ex) {
            lastQueueMillis = 0L;
            inFlightLoads.remove(this);
        }
    }

    public long cacheKey;

    public String deferredName;

    /**
     * Written from worker threads by tryLoad and read by draw calls on other threads, which is why
     * it is volatile.
     */
    public volatile boolean loaded;

    public volatile boolean givenUp;

    public boolean canLoad;

    /**
     * Set by clearColor when no pixels exist yet. recolorR, recolorG and recolorB hold the colour
     * until applyDecoded clears it.
     */
    public boolean recolorPending;

    public int recolorR;

    public int recolorG;

    public int recolorB;

    private static final class PixelData {
        final int[] pixels;
        final int width;
        final int height;

        PixelData(int[] pixels, int width, int height) {
            this.pixels = pixels;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Reads one frame from an archive. The first short of identity.dat gives the record's position
     * in index.dat, which holds the canvas size and palette. Palette entry 0 stays 0, so only
     * palette index 0 is transparent; a stored colour of 0 becomes 1. Layout 0 stores pixels row
     * by row and layout 1 column by column.
     */
    public DeferredSprite(StreamLoader streamLoader, String identity, int group) {
        cacheKey = 0L;
        cacheKey = Client.hashKey(identity + "_" + group);
        ByteReader data = new ByteReader(streamLoader.getByName(identity + ".dat"));
        ByteReader index = new ByteReader(streamLoader.getByName("index.dat"));

        index.position = data.readShort();
        originalWidth = index.readShort();
        originalHeight = index.readShort();
        int paletteSize = index.readByte();
        int[] palette = new int[paletteSize];
        for (int i = 0; i < paletteSize - 1; i++) {
            palette[i + 1] = index.readInt();

            if (palette[i + 1] == 0) {
                palette[i + 1] = 1;
            }
        }

        // Skip the index and pixel data of the preceding frames.
        for (int frame = 0; frame < group; frame++) {
            index.position += 2;
            data.position += index.readShort() * index.readShort();
            index.position++;
        }

        offsetX = index.readByte();
        offsetY = index.readByte();
        width = index.readShort();
        height = index.readShort();
        int layout = index.readByte();
        int pixelCount = width * height;
        pixels = new int[pixelCount];
        if (layout == 0) {
            for (int i = 0; i < pixelCount; i++) {
                pixels[i] = palette[data.readByte()];
            }

            return;
        }

        if (layout == 1) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    pixels[x + y * width] = palette[data.readByte()];
                }

            }

        }
    }

    /**
     * Sets the given sprite's size to the end coordinates minus the start. Pixels and offsets are
     * not touched, and the given sprite is returned.
     */
    public DeferredSprite setExtent(DeferredSprite spritecache, int startx, int starty, int endx, int endy) {
        spritecache.width = endx - startx;
        spritecache.height = endy - starty;
        return spritecache;
    }

    /**
     * Overwrites the canvas and visible sizes without changing the pixel array. Callers must keep
     * width * height matching pixels.length for the draw methods.
     */
    public DeferredSprite setDimensions(int originalWidth, int originalHeight, int width, int height) {
        this.originalWidth = originalWidth;
        this.originalHeight = originalHeight;
        this.width = width;
        this.height = height;
        return this;
    }
}
