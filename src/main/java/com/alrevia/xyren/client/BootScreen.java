/*
 * Draws the startup loading screen with libGDX onto an InterfacePrimitiveRenderer. render picks a scale from the
 * screen size and display density, sets a 2D orthographic projection over the resulting virtual
 * resolution, and passes the global Client loading fields to drawLoadingScreen. That method turns
 * the status text into a BootStatus, lays out a centred brand image above a rounded panel of text
 * and progress bars, and draws through the BootCanvas interface. BootRenderer, the canvas used at
 * run time, loads its textures and bitmap font on the first render and forwards every shape and
 * glyph to the current batch until dispose frees them.
 */
package com.alrevia.xyren.client;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Native libGDX renderer for the startup loading screen.
 */
public final class BootScreen {

    /**
     * Does nothing for a null batch or an empty window; otherwise draws one full frame between
     * begin and end on the given batch.
     */
    public void render(InterfacePrimitiveRenderer target, int width, int height) {
        render(target, width, height, true);
    }

    /** The login screen's Artwork backdrop: the loading screen's background alone. */
    public void renderBackground(InterfacePrimitiveRenderer target, int width, int height) {
        render(target, width, height, false);
    }

    private void render(InterfacePrimitiveRenderer target, int width, int height, boolean panel) {
        if (target == null || width <= 0 || height <= 0) {
            return;
        }
        float density = Gdx.graphics.getDensity();
        float scale = computeScale(width, height, density);
        // Layout runs in virtual pixels: a 1920x1080 window at density 2 has fit scale min(5.33,
        // 4.5) = 4.5, so the scale is 2 and the layout sees 960x540.
        int virtualWidth = Math.round((float) width / scale);
        int virtualHeight = Math.round((float) height / scale);
        // Must come before any drawing, since BootRenderer sends all calls to the batch stored
        // here; the first call also loads the textures and font.
        renderer.load(target);
        // These tests are switched off so GL state set elsewhere cannot clip or discard the flat
        // 2D quads.
        Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
        Gdx.gl.glDisable(GL20.GL_CULL_FACE);
        projection.setToOrtho2D(0, 0, virtualWidth, virtualHeight);
        target.begin(projection, virtualWidth, virtualHeight);
        // The finally block ends the batch even if layout or drawing throws, so begin and end stay
        // paired.
        try {
            if (panel) {
                drawLoadingScreen(renderer, virtualWidth, virtualHeight,
                        Client.loadingPercent, Client.loadingStatus, Client.inGameServerLoad);
            } else {
                renderer.drawBackground(virtualWidth, virtualHeight);
            }
        } finally {
            target.end();
        }
    }

    /**
     * Returns the density, clamped between 1 and the largest factor at which a 360x240 reference
     * area still fits. For 640x480 at density 1.5 the fit is min(1.78, 2) = 1.78, so the result is
     * 1.5; a non-finite density counts as 1.
     */
    static float computeScale(int width, int height, float density) {
        float fitScale = Math.min(width / 360f, height / 240f);
        float devicePixelScale = Float.isFinite(density) ? density : 1.0f;
        return Math.max(1.0f, Math.min(devicePixelScale, fitScale));
    }

    public void dispose() {
        renderer.dispose();
    }

    /**
     * Lays out and draws one frame on any BootCanvas in virtual pixels, with y growing down the
     * stack: brand at the top, then the panel's heading, primary lines, detail lines, step bar and
     * overall row. Every block height is summed first so the panel is sized before anything is
     * drawn on it.
     */
    static void drawLoadingScreen(BootCanvas canvas,
                                  int width,
                                  int height,
                                  int progressPercent,
                                  String status,
                                  boolean inGameServerLoad) {
        canvas.drawBackground(width, height);
        // Below 140x84 only the background is drawn.
        if (width < 140 || height < 84) {
            return;
        }

        BootStatus state = BootStatus.parse(progressPercent, status, inGameServerLoad);
        // Under 160 high the compact sizes apply and each text block gets one line; under 360
        // wide, margins and padding shrink.
        boolean compact = height < 160;
        boolean tight = width < 360;
        int marginX = tight ? 12 : 24;
        int marginY = marginX;
        // The panel is at most 520 wide and centred horizontally.
        int panelWidth = Math.min(520, width - marginX * 2);
        int panelX = (width - panelWidth) / 2;
        int padding = compact ? 10 : tight ? 16 : 24;
        int contentX = panelX + padding;
        int contentRight = panelX + panelWidth - padding;
        int contentWidth = contentRight - contentX;

        int headingSize = compact ? 8 : 9;
        int primarySize = compact ? 13 : tight ? 15 : 19;
        int detailSize = compact ? 8 : 11;
        int primaryLine = primarySize + 7;
        int detailLine = detailSize + 5;
        // A negative percent means no percentage label and no step bar, and the primary text then
        // gets the full content width.
        String percent = state.percent < 0 ? "" : state.percent + "%";
        float percentWidthRaw = canvas.measureText(percent, primarySize);
        int percentWidth = (int) Math.ceil(percentWidthRaw);
        // Room is kept on the right of the primary lines for the percentage plus a 16-pixel gap.
        int primaryWidth = contentWidth - (percent.isEmpty() ? 0 : percentWidth + 16);
        List<String> primaryLines = wrapText(canvas, state.primaryText, primarySize,
                primaryWidth, compact ? 1 : 2);
        List<String> detailLines = wrapText(canvas, state.detailText, detailSize,
                contentWidth, compact ? 1 : 2);

        int headingGap = headingSize + (compact ? 6 : 10);
        int detailGap = compact ? 3 : 5;
        int progressTop = compact ? 5 : 10;
        int progressHeight = compact ? 4 : 6;
        int overallHeight = compact ? 20 : 32;
        int overallBlock = state.overallPercent < 0 ? 0 : overallHeight;
        // The last line's 4-pixel trailing gap is dropped here, matching the y -= 4 after the
        // primary lines are drawn.
        int primaryBlockHeight = primaryLines.size() * primaryLine - 4;
        int textBlock = detailLines.isEmpty() ? 0 : detailGap + detailLines.size() * detailLine;
        int progressBlock = percent.isEmpty() ? 0 : progressTop + progressHeight;
        // Example, not compact or tight, with one primary line, no detail and a step bar: 48 + 19
        // + 22 + 0 + 16 + 0 = 105.
        int panelHeight = padding * 2 + headingGap + primaryBlockHeight + textBlock
                + progressBlock + overallBlock;

        int brandGap = height < 320 ? 8 : 14;
        // Height of a panel with one primary line, a step bar and the taller of an overall row or
        // two detail lines; the non-compact panel never shrinks below it, whichever rows the
        // current status uses.
        int desiredPanelHeight = padding * 2 + headingGap + primaryLine - 4
                + progressTop + progressHeight
                + Math.max(overallHeight, detailGap + detailLine * 2);
        int panelDisplayHeight = compact ? panelHeight : Math.max(panelHeight, desiredPanelHeight);
        int available = height - panelDisplayHeight - brandGap - marginY * 2;
        // The brand keeps a 512:432 ratio, capped at 232 and the panel width: with 200 pixels
        // available it would be 237 wide, so it is capped to 232 wide and 195 high.
        int brandWidth = Math.min(232, Math.min(panelWidth, available * 512 / 432));
        // A brand narrower than 74, including a negative width when space runs out, is dropped.
        int brandHeight = brandWidth >= 74 ? brandWidth * 432 / 512 : 0;
        int logoBlockHeight = panelDisplayHeight + (brandHeight == 0 ? 0 : brandHeight + brandGap);
        // The brand and panel are centred together as one block.
        int top = (height - logoBlockHeight) / 2;
        int panelY = top + logoBlockHeight - panelDisplayHeight;
        if (brandHeight > 0) {
            canvas.drawBrand((width - brandWidth) / 2, top, brandWidth, brandHeight);
        }

        // Shadow copy shifted down by up to 5 pixels, but no further than the space left below the
        // panel.
        drawRoundedPanel(canvas, panelX, panelY + Math.min(5, height - panelY - panelDisplayHeight),
                panelWidth, panelDisplayHeight, 0x65000000);
        // An outer border-coloured panel under an inner one inset by 1 leaves a 1-pixel outline.
        drawRoundedPanel(canvas, panelX, panelY, panelWidth, panelDisplayHeight, 0xFF604931);
        drawRoundedPanel(canvas, panelX + 1, panelY + 1,
                panelWidth - 2, panelDisplayHeight - 2, 0xFF151020);
        canvas.fillRect(panelX + panelWidth / 2 - 22, panelY, 44, 1, 0xFFC59B3A);

        int y = panelY + padding;
        canvas.drawText(state.heading, contentX, y, headingSize, COLOR_TITLE);
        y += headingGap;
        if (!percent.isEmpty()) {
            // The percentage is right-aligned on the row of the first primary line.
            canvas.drawText(percent, contentRight - percentWidth, y,
                    primarySize, COLOR_PERCENT);
        }
        for (String line : primaryLines) {
            canvas.drawText(line, contentX, y, primarySize, COLOR_TEXT_PRIMARY);
            y += primaryLine;
        }
        // Removes the trailing gap after the last primary line, as in primaryBlockHeight.
        y -= 4;
        if (!detailLines.isEmpty()) {
            y += detailGap;
            for (String line : detailLines) {
                canvas.drawText(line, contentX, y, detailSize, COLOR_TEXT_SECONDARY);
                y += detailLine;
            }
        }
        if (!percent.isEmpty()) {
            y += progressTop;
            drawProgressBar(canvas, contentX, y, contentWidth, progressHeight,
                    state.percent, true);
            y += progressHeight;
        }
        if (state.overallPercent >= 0) {
            String overall = state.overallPercent + "%";
            float overallWidthRaw = canvas.measureText(overall, headingSize);
            int overallWidth = (int) Math.ceil(overallWidthRaw);
            int overallRight = contentRight - overallWidth;
            // The longer label is used only if it fits with an 8-pixel gap before the percentage.
            String text = canvas.measureText("Overall startup", headingSize) + 8f
                    <= overallRight - contentX ? "Overall startup" : "Startup";
            int labelY = y + (compact ? 5 : 10);
            canvas.drawText(text, contentX, labelY, headingSize, COLOR_TEXT_SECONDARY);
            canvas.drawText(overall, overallRight, labelY, headingSize, COLOR_TEXT_SECONDARY);
            drawProgressBar(canvas, contentX, labelY + headingSize + 4,
                    contentWidth, 3, state.overallPercent, false);
        }
    }

    /**
     * Draws the full-width track, then a fill of width * percent / 100 rounded, so 37 percent of
     * 300 fills 111; zero percent draws only the track.
     */
    private static void drawProgressBar(BootCanvas canvas,
                                        int x,
                                        int y,
                                        int width,
                                        int height,
                                        int percent,
                                        boolean gradient) {
        canvas.fillRect(x, y, width, height, COLOR_BAR_TRACK);
        int filled = Math.round(width * (percent / 100f));
        if (gradient) {
            canvas.drawGradientRect(x, y, filled, height, 0xFFB07DFF, 0xFF8550DE);
        } else {
            canvas.fillRect(x, y, filled, height, 0xFF9D7848);
        }
    }

    /**
     * Approximates rounded corners with 7 stepped rows at each end: the row at inset 0 is indented
     * 7 pixels on each side, the row at inset 6 only 1, and the middle fill covers the rest.
     * Panels under 14 high get no middle fill, because BootRenderer skips rectangles without a
     * positive height.
     */
    private static void drawRoundedPanel(BootCanvas canvas,
                                         int x,
                                         int y,
                                         int width,
                                         int height,
                                         int color) {
        canvas.fillRect(x, y + 7, width, height - 14, color);
        for (int inset = 0; inset < 7; inset++) {
            int cap = 7 - inset;
            canvas.fillRect(x + cap, y + inset, width - cap * 2, 1, color);
            canvas.fillRect(x + cap, y + height - 1 - inset, width - cap * 2, 1, color);
        }
    }

    /**
     * Greedy wrap into at most maxLines lines: text that fits whole is one line; otherwise the
     * longest fitting prefix is found one character at a time. Earlier lines break at the last
     * space at or before the cut, while the last line is cut mid-word and ends with an ellipsis.
     * Text beyond maxLines is dropped, and empty text gives an empty list.
     */
    private static List<String> wrapText(BootCanvas canvas,
                                         String text,
                                         int size,
                                         int maxWidth,
                                         int maxLines) {
        List<String> lines = new ArrayList<>(maxLines);
        String remaining = text.trim();
        while (!remaining.isEmpty() && lines.size() < maxLines) {
            if (canvas.measureText(remaining, size) <= maxWidth) {
                lines.add(remaining);
                break;
            }
            // On the last allowed line the ellipsis is measured together with the prefix so the
            // result still fits.
            boolean lastLine = lines.size() + 1 == maxLines;
            String suffix = lastLine ? "\u2026" : "";
            int end = 0;
            while (end < remaining.length()
                    && canvas.measureText(remaining.substring(0, end + 1) + suffix, size) <= maxWidth) {
                end++;
            }
            // Not even one character fits, so wrapping stops rather than looping without progress.
            if (end == 0) {
                break;
            }
            int space = remaining.lastIndexOf(' ', end);
            // A space at index 0 is ignored, since breaking there would give an empty line.
            if (!lastLine && space > 0) {
                end = space;
            }
            lines.add(remaining.substring(0, end).trim() + suffix);
            remaining = remaining.substring(end).trim();
        }
        return lines;
    }

    /**
     * Drawing and measuring operations the layout needs, all in virtual pixels, with colours as
     * packed 32-bit ints.
     */
    interface BootCanvas {
        void fillRect(int x, int y, int width, int height, int color);

        void drawGradientRect(int x,
                              int y,
                              int width,
                              int height,
                              int leftColor,
                              int rightColor);

        void drawBackground(int width, int height);

        void drawBrand(int x, int y, int width, int height);

        float measureText(String text, int size);

        void drawText(String text, int x, int y, int size, int color);
    }

    /**
     * Parsed display state for one frame; percent and overallPercent are -1 when their bar should
     * not be drawn.
     */
    private static final class BootStatus {

        private BootStatus(String heading, String primaryText, String detailText,
                           int percent, int overallPercent) {
            this.heading = heading;
            this.primaryText = primaryText;
            this.detailText = detailText;
            this.percent = percent;
            this.overallPercent = overallPercent;
        }

        /**
         * Checks run in order and the first match wins: reconnect or world switch, world loading,
         * interface sprite download, then the general "primary - detail" form. For "Downloading
         * cache - 1/3 MB" at 40 the result is DOWNLOAD, "Downloading cache", "1/3 MB", 40.
         */
        static BootStatus parse(int progressPercent, String status, boolean inGameServerLoad) {
            // Clamped to 0..100, so the step and overall bars never overflow their track.
            int percent = Math.max(0, Math.min(progressPercent, 100));
            String trimmed = status == null ? "" : status.trim();
            String lower = trimmed.toLowerCase(Locale.ROOT);
            if (lower.startsWith("reconnecting") || lower.startsWith("switching worlds")) {
                // Text before "..." becomes the primary line and text after it the detail, so
                // "Reconnecting... attempt 2" gives "Reconnecting" and "attempt 2"; neither shows
                // a bar.
                int ellipsis = trimmed.indexOf("...");
                String primary = ellipsis < 0 ? trimmed : trimmed.substring(0, ellipsis);
                String detail = ellipsis < 0 ? "" : trimmed.substring(ellipsis + 3).trim();
                return new BootStatus("CONNECTION", primary, detail, -1, -1);
            }
            // The server-load flag overrides any status except the connection cases; only "waiting
            // for game data" keeps its own wording.
            if (inGameServerLoad || lower.equals("waiting for game data")
                    || lower.equals("loading game scene")) {
                return new BootStatus("WORLD LOADING",
                        lower.equals("waiting for game data") ? trimmed : "Loading game scene",
                        "", -1, -1);
            }
            // The sprite percentage drives the step bar while progressPercent becomes the overall
            // startup bar.
            int spritePercent = parseSpritePercent(lower);
            if (spritePercent >= 0) {
                return new BootStatus("DOWNLOAD", "Interface sprites", "", spritePercent, percent);
            }

            int dash = trimmed.indexOf(" - ");
            String primary = dash < 0 ? trimmed : trimmed.substring(0, dash).trim();
            String detail = dash < 0 ? "" : trimmed.substring(dash + 3).trim();
            // A trailing bracketed percentage such as "[45%]" is stripped from the detail.
            int diagnosticPrefix = detail.lastIndexOf('[');
            if (diagnosticPrefix >= 0 && detail.endsWith("%]")) {
                detail = detail.substring(0, diagnosticPrefix).trim();
            }
            if (lower.startsWith("error downloading")) {
                return new BootStatus("DOWNLOAD", primary, detail, -1, -1);
            }
            if (lower.startsWith("retrying ")) {
                // A retry at 0 percent shows no bar.
                return new BootStatus("DOWNLOAD", primary, detail,
                        percent == 0 ? -1 : percent, -1);
            }
            if (lower.startsWith("downloading ") || lower.startsWith("unzipping ")) {
                // A size in KB with no slash means the total is unknown, so no bar is drawn.
                boolean unknownLength = detail.endsWith(" KB") && !detail.contains("/");
                // A detail that only repeats the percentage is dropped.
                if (detail.equals(percent + "%")) {
                    detail = "";
                }
                return new BootStatus("DOWNLOAD", primary, detail,
                        unknownLength ? -1 : percent, -1);
            }
            // Anything else is a generic startup step; empty text reads as "Getting ready".
            return new BootStatus("STARTUP", primary.isEmpty() ? "Getting ready" : primary,
                    detail, percent, -1);
        }

        /**
         * Expects the lowercased status. Accepts one to three digits between the prefix and a
         * final %, up to 100: "downloading interface sprites - 42%" gives 42, while 101 or a
         * non-digit gives -1. Digits are parsed by hand, so bad input returns -1 rather than
         * throwing.
         */
        private static int parseSpritePercent(String status) {
            if (!status.startsWith(PROGRESS_PREFIX) || !status.endsWith("%")) {
                return -1;
            }
            String percent = status.substring(PROGRESS_PREFIX.length(), status.length() - 1).trim();
            if (percent.isEmpty() || percent.length() > 3) {
                return -1;
            }
            int value = 0;
            for (int index = 0; index < percent.length(); index++) {
                char digit = percent.charAt(index);
                if (digit < '0' || digit > '9') {
                    return -1;
                }
                value = value * 10 + digit - '0';
            }
            return value <= 100 ? value : -1;
        }

        final String heading;
        final String primaryText;
        final String detailText;
        final int percent;
        final int overallPercent;
    }

    /**
     * Classpath folder holding the boot images and font.
     */
    private static final String BOOT_ASSET_DIR = "assets/boot/";
    /**
     * Lowercase because it is matched against the lowercased status.
     */
    private static final String PROGRESS_PREFIX = "downloading interface sprites - ";
    private static final int COLOR_TEXT_PRIMARY = 0xFFF1EAFA;
    private static final int COLOR_TEXT_SECONDARY = 0xFFC6B9D6;
    private static final int COLOR_TITLE = 0xFFF2CC7B;
    private static final int COLOR_PERCENT = 0xFFD9C1FF;
    private static final int COLOR_BAR_TRACK = 0xFF30253E;

    private final Matrix4 projection = new Matrix4();
    private final BootRenderer renderer = new BootRenderer();

    /**
     * BootCanvas implementation that draws onto the InterfacePrimitiveRenderer last passed to load.
     */
    private static final class BootRenderer implements BootCanvas {

        /**
         * Updates the target on every call but loads assets only once. loaded is set first, so a
         * failed load is not retried on later frames. Missing images stay null and fall back to
         * drawn shapes; a missing bundled font falls back to the lsans-15 font shipped with
         * libGDX.
         */
        void load(InterfacePrimitiveRenderer target) {
            this.target = target;
            if (loaded) {
                return;
            }
            loaded = true;
            ambianceTexture = loadTextureOrNull(BOOT_ASSET_DIR + "ambiance.jpg");
            brandTexture = loadTextureOrNull(BOOT_ASSET_DIR + "brand.png");
            try {
                loadFont(BOOT_ASSET_DIR + "font.fnt");
            } catch (RuntimeException e) {
                Gdx.app.error("LoadingScreen", "Could not load bundled startup font", e);
                loadFont("com/badlogic/gdx/utils/lsans-15.fnt");
            }
        }

        private void loadFont(String fontPath) {
            // The true flag asks for flipped glyph data, matching the y-down layout.
            BitmapFont.BitmapFontData data = new BitmapFont.BitmapFontData(Gdx.files.classpath(fontPath), true);
            // Only page 0's image is loaded, so every glyph used must be on that page.
            fontTexture = loadTexture(data.getImagePath(0));
            fontData = data;
        }

        private static Texture loadTextureOrNull(String path) {
            try {
                return loadTexture(path);
            } catch (RuntimeException e) {
                Gdx.app.error("LoadingScreen", "Could not load " + path, e);
                return null;
            }
        }

        private static Texture loadTexture(String path) {
            Texture texture = new Texture(Gdx.files.classpath(path));
            // Linear filtering smooths the images and glyphs, which are always drawn scaled.
            texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            return texture;
        }

        /**
         * Zero or negative sizes are skipped, which also covers empty progress fills.
         */
        @Override
        public void fillRect(int x, int y, int width, int height, int color) {
            if (width > 0 && height > 0) {
                target.fillRect(x, y, width, height, color);
            }
        }

        @Override
        public void drawGradientRect(int x,
                                     int y,
                                     int width,
                                     int height,
                                     int leftColor,
                                     int rightColor) {
            if (width <= 0 || height <= 0) {
                return;
            }
            target.drawColoredRect(x, y, width, height,
                    leftColor, leftColor, rightColor, rightColor);
        }

        /**
         * Without the ambiance image a left-to-right gradient is drawn; otherwise the image covers
         * the whole screen, cropped evenly on one axis to keep its ratio.
         */
        @Override
        public void drawBackground(int width, int height) {
            if (ambianceTexture == null) {
                drawGradientRect(0, 0, width, height, 0xFF20132E, 0xFF090710);
                return;
            }
            float imageRatio = (float) ambianceTexture.getWidth() / ambianceTexture.getHeight();
            float screenRatio = (float) width / height;
            // For a 1920x1080 image on a 960x720 screen, cropX = (1 - 1.33 / 1.78) / 2 = 0.125 and
            // cropY = 0, so an eighth is cut from each side.
            float cropX = (1f - Math.min(1f, screenRatio / imageRatio)) / 2f;
            float cropY = (1f - Math.min(1f, imageRatio / screenRatio)) / 2f;
            target.drawQuadUv(ambianceTexture, 0, 0, width, height, 0xFFFFFFFF,
                    cropX, 1f - cropY, 1f - cropX, cropY, false);
        }

        /**
         * Without the brand image, a centred "XYREN" label up to 29 high is drawn in the title
         * colour.
         */
        @Override
        public void drawBrand(int x, int y, int width, int height) {
            if (brandTexture != null) {
                target.drawQuad(brandTexture, x, y, width, height, 0xFFFFFFFF, false);
                return;
            }
            String label = "XYREN";
            int size = Math.min(29, height / 2);
            int labelWidth = Math.round(measureText(label, size));
            drawText(label, x + (width - labelWidth) / 2, y + (height - size) / 2,
                    size, 0xFFF2CC7B);
        }

        /**
         * Sums advances and kerning in font units, then scales so the cap height equals size: with
         * capHeight 10 and size 19 each unit is 1.9 pixels. Characters missing from the font are
         * measured as '?'.
         */
        @Override
        public float measureText(String text, int size) {
            int widthUnits = 0;
            BitmapFont.Glyph previous = null;
            for (int index = 0; index < text.length(); index++) {
                BitmapFont.Glyph glyph = glyphFor(text.charAt(index));
                if (previous != null) {
                    widthUnits += previous.getKerning((char) glyph.id);
                }
                widthUnits += glyph.xadvance;
                previous = glyph;
            }
            return widthUnits * (size / fontData.capHeight);
        }

        /**
         * Text is scaled so size is the cap height, and y marks the top of capital letters, found
         * from the yoffset of 'H'.
         */
        @Override
        public void drawText(String text, int x, int y, int size, int color) {
            float scale = size / fontData.capHeight;
            int capHeightOffset = fontData.getGlyph('H').yoffset;
            float inverseWidth = 1f / fontTexture.getWidth();
            float inverseHeight = 1f / fontTexture.getHeight();
            int cursorX = 0;
            BitmapFont.Glyph previous = null;
            for (int index = 0; index < text.length(); index++) {
                BitmapFont.Glyph glyph = glyphFor(text.charAt(index));
                if (previous != null) {
                    cursorX += previous.getKerning((char) glyph.id);
                }
                // Glyphs with no area, such as spaces, draw nothing but still advance the cursor.
                if (glyph.width > 0 && glyph.height > 0) {
                    target.drawQuadUv(fontTexture,
                            x + (cursorX + glyph.xoffset) * scale,
                            y + (glyph.yoffset - capHeightOffset) * scale,
                            glyph.width * scale,
                            glyph.height * scale,
                            color,
                            glyph.srcX * inverseWidth,
                            (glyph.srcY + glyph.height) * inverseHeight,
                            (glyph.srcX + glyph.width) * inverseWidth,
                            glyph.srcY * inverseHeight,
                            false);
                }
                cursorX += glyph.xadvance;
                previous = glyph;
            }
        }

        /**
         * Characters missing from the font use the '?' glyph.
         */
        private BitmapFont.Glyph glyphFor(char character) {
            BitmapFont.Glyph glyph = fontData.getGlyph(character);
            return glyph != null ? glyph : fontData.getGlyph('?');
        }

        void dispose() {
            // Frees whichever textures were loaded; the null checks cover images that failed to
            // load and a renderer that was never loaded.
            if (fontTexture != null) {
                fontTexture.dispose();
            }
            if (ambianceTexture != null) {
                ambianceTexture.dispose();
            }
            if (brandTexture != null) {
                brandTexture.dispose();
            }
        }

        private InterfacePrimitiveRenderer target;
        private boolean loaded;
        private Texture ambianceTexture;
        private Texture brandTexture;
        private Texture fontTexture;
        private BitmapFont.BitmapFontData fontData;
    }
}
