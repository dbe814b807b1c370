/*
 * Draws tooltip boxes in one of three modes, chosen in draw. The harvest mode lists resource
 * entries beside an anchor rectangle. The wide mode word-wraps the text and can add a progress
 * bar. The legacy mode centres each line in a box sized in 15-pixel steps. The chained setters
 * must run before draw: setEntries switches to the harvest panel and setProgress turns on wide
 * mode. Timed instances re-add themselves to the client's pending list on each frame until their
 * time runs out. Inline <br> and <sbr> tags are removed from the shown text but still add 4 and 2
 * pixels of spacing.
 */
package com.alrevia.xyren.client.model.tooltip;

import com.alrevia.xyren.client.config.Font;
import com.alrevia.xyren.client.config.Painter;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.definition.ItemDef;
import com.alrevia.xyren.client.model.image.Bitmap;
import com.alrevia.xyren.client.util.HarvestData;

import java.util.ArrayList;
import java.util.List;

public class HarvestTooltip extends Tooltip {

    private static final int MARGIN = 18;
    private static final int BORDER = 2;
    private static final int GAP = 12;
    private static final int MAX_WIDTH = 260;
    private static final int BOX_MARGIN = 8;
    private static final int TOP_PAD = 6;
    private static final int ROW_PAD = 8;
    private static final int EXTRA_PAD = 2;
    private static final int MIN_PROGRESS_WIDTH = 96;
    private static final int LINE_HEIGHT = 13;
    private static final int SECTION_GAP = 6;
    private static final int BORDER_COLOR = 0x554B3E;
    private static final int TRACK_COLOR = 0x1C2521;
    private static final int FILL_COLOR = 0x449E78;

    /**
     * Starts true, so the one- and two-flag constructors that don't set it centre the box on x.
     */
    private boolean centered = true;
    private boolean titled;
    private boolean wide;
    /**
     * A negative value means no bar, since wrapText only adds the bar when progress is at least 0;
     * setProgress always stores a value from 0 to 1.
     */
    private double progress = -1;
    private HarvestData.Entry[] entries;
    /**
     * Indexed by entry.skill to read the player's current level for the green/red requirement tag.
     */
    private int[] levels;
    private boolean showXp;
    /**
     * Read as {x, y, width, height}: anchorRect treats anchor[0]+anchor[2] as the right edge and
     * anchor[1]+anchor[3] as the bottom edge.
     */
    private int[] anchorBounds;

    /**
     * A non-null entries array makes draw take the harvest path and skip the text modes entirely.
     */
    public HarvestTooltip setEntries(HarvestData.Entry[] entries, int[] levels, boolean showXp,
                                     int[] anchorBounds) {
        this.entries = entries;
        this.levels = levels;
        this.showXp = showXp;
        this.anchorBounds = anchorBounds;
        return this;
    }

    // Places the box beside the anchor rectangle when one is given, otherwise near the cursor
    static int[] anchorRect(int anchorX, int anchorY, int width, int height,
                            int screenWidth, int screenHeight, int[] anchor) {
        // Returns null when the box can't fit within the screen less BOX_MARGIN, so the caller
        // draws nothing at all.
        if (width > screenWidth - BOX_MARGIN || height > screenHeight - BOX_MARGIN) {
            return null;
        }
        // Cursor placement: for a 200x100 box on a 516x338 screen with the cursor at (400, 300), x
        // = max(4, min(418, 312)) = 312.
        int x = Math.max(BOX_MARGIN / 2, Math.min(anchorX + MARGIN, screenWidth - width - BOX_MARGIN / 2));
        int y = anchorY + MARGIN + BOX_MARGIN / 2;
        // With those numbers y = 322 and 322 + 100 > 334, so the box flips above the cursor to 300
        // - 100 - 12 = 188; the clamp on the next line keeps it at 188.
        if (y + height > screenHeight - BOX_MARGIN / 2) {
            y = anchorY - height - GAP;
        }
        y = Math.max(BOX_MARGIN / 2, Math.min(y, screenHeight - height - BOX_MARGIN / 2));
        // Given an anchor, the tries go in a fixed order: right, left, above, below. A side that
        // works replaces only its own axis, and the other axis keeps the cursor-based value.
        if (anchor != null) {
            if (anchor[0] + anchor[2] + width + GAP <= screenWidth) {
                x = anchor[0] + anchor[2] + BOX_MARGIN;
            } else if (anchor[0] - width - BOX_MARGIN >= BOX_MARGIN / 2) {
                x = anchor[0] - width - BOX_MARGIN;
            } else if (anchor[1] - height - BOX_MARGIN >= BOX_MARGIN / 2) {
                y = anchor[1] - height - BOX_MARGIN;
            } else if (anchor[1] + anchor[3] + height + GAP <= screenHeight) {
                y = anchor[1] + anchor[3] + BOX_MARGIN;
            } else {
                return null;
            }
        }
        return new int[]{x, y, width, height};
    }

    private static String itemName(int id) {
        ItemDef def = ItemDef.forId(id);
        // Falls back to "Item <id>" when the definition or its name is missing, so measuring and
        // drawing never get a null string.
        return def != null && def.name != null ? def.name : "Item " + id;
    }

    private void drawHarvestEntries(Client c) {
        // Fixed-size mode measures against a constant 516x338 area rather than the canvas.
        int screenWidth = Client.resizable ? Client.canvasWidth : 516;
        int screenHeight = Client.resizable ? Client.canvasHeight : 338;
        List<String> names = new ArrayList<String>();
        List<String> reqText = new ArrayList<String>();
        // The first pass only measures: it widens the box to the longest title, name or detail
        // line, and caches names and requirement text in the same order the second pass reads them
        // back.
        int width = Math.max(190, c.boldFont.getTextWidth(this.text) + 24);
        int height = 26 + 16;

        for (HarvestData.Entry entry : entries) {
            // Per entry: an 18-pixel header plus 36 pixels per item with XP details or 32 without.
            // For example, two items with showXp add 18 + 72, plus 16 more for the requirement
            // line added below.
            height += 18 + entry.itemIds.length * (showXp ? 36 : 32);
            for (int id : entry.itemIds) {
                String name = itemName(id);
                names.add(name);
                width = Math.max(width, c.regularFont.getTextWidth(name) + 58);
            }
            if (showXp) {
                for (int i = 0; i < entry.itemIds.length; i++) {
                    width = Math.max(width, c.smallFont.getTextWidth(
                            "Level " + entry.levels[i]
                                    + "  |  Base XP " + entry.baseXp[i]) + 58);
                }
            }
            String req;
            if (entry.toolId > 0) {
                req = itemName(entry.toolId);
                if (entry.secondaryToolId > 0) {
                    req += " + " + itemName(entry.secondaryToolId);
                }
            } else {
                // With no tool id, skill value 8 selects the axe text and any other skill the
                // pickaxe text.
                req = entry.skill == 8 ? "Requires an axe" : "Requires a pickaxe";
            }
            // Added for every entry even when showXp is off, so reqIdx in the drawing pass stays
            // aligned with the entries.
            reqText.add(req);
            if (showXp) {
                width = Math.max(width, c.smallFont.getTextWidth(req) + 24);
                height += 16;
            }
        }

        // The tooltip's own x and y serve as the cursor position for placement.
        int[] rect = anchorRect(x, y, width, height, screenWidth, screenHeight,
                anchorBounds);
        if (rect == null) {
            return;
        }
        int boxX = rect[0], boxY = rect[1];
        c.drawTooltipBox(boxX, boxY, width, height, 240, c.tooltipSprites);
        c.boldFont.drawText(true, boxX + 10, 0xFDB91F, this.text, boxY + 17);

        int textY = boxY + 33;
        int nameIdx = 0, reqIdx = 0;
        for (HarvestData.Entry entry : entries) {
            c.smallFont.drawText(true, boxX + 10, 0xC8BEAA, entry.title, textY);
            textY += SECTION_GAP;
            for (int ni = 0; ni < entry.itemIds.length; ni++) {
                Bitmap icon = ItemDef.getSprite(entry.itemIds[ni]);
                if (icon != null) {
                    icon.drawSprite(boxX + 10, textY);
                }
                c.regularFont.drawText(true, boxX + 48, 0xFFFFFF, names.get(nameIdx++), textY + 14);
                if (showXp) {
                    // Green when the player's level in this entry's skill meets the item's
                    // required level, red otherwise.
                    String tag = levels[entry.skill] >= entry.levels[ni]
                            ? "@gre@" : "@red@";
                    c.smallFont.drawText(true, boxX + 48, 0xD8D0BE, tag + "Level "
                            + entry.levels[ni] + "@whi@  |  Base XP "
                            + entry.baseXp[ni], textY + 28);
                }
                textY += showXp ? 36 : 32;
            }
            if (showXp) {
                c.smallFont.drawText(true, boxX + 10, 0xC8BEAA, reqText.get(reqIdx), textY + 11);
                textY += 16;
            }
            // Advanced outside the showXp branch so it matches one requirement string per entry.
            reqIdx++;
            textY += GAP;
        }
        // The footer is anchored to the box bottom rather than to textY, so it sits ROW_PAD above
        // the bottom edge.
        c.smallFont.drawText(true, boxX + 10, 0xB9B3A5,
                showXp ? "XP per harvest, before bonuses" : "Hold Ctrl for details",
                boxY + height - ROW_PAD);
    }

    public HarvestTooltip(int x, int y, String text) {
        super(x, y, text);
    }

    public HarvestTooltip(int x, int y, String text, boolean titled) {
        super(x, y, text);
        this.titled = titled;
    }

    public HarvestTooltip(int x, int y, String text, boolean titled, boolean centered) {
        super(x, y, text);
        this.titled = titled;
        this.centered = centered;
    }

    public HarvestTooltip(int x, int y, String text, long duration) {
        super(x, y, text, duration);
    }

    public HarvestTooltip(int x, int y, String text, long duration, boolean titled) {
        super(x, y, text, duration);
        this.titled = titled;
    }

    public HarvestTooltip(int x, int y, String text, long duration, boolean titled, boolean centered) {
        super(x, y, text, duration);
        this.titled = titled;
        this.centered = centered;
    }

    public HarvestTooltip setWide() {
        wide = true;
        return this;
    }

    public HarvestTooltip setProgress(double progress) {
        // Clamped to 0..1, and wide mode is turned on, because only the wrapped layout draws a
        // bar.
        this.progress = Math.max(0.0, Math.min(1.0, progress));
        return setWide();
    }

    public static void drawProgressBar(int x, int y, int w, int h, double progress) {
        // Boxes smaller than 3x3 get no border, so the whole area goes to the track and fill.
        boolean border = w >= 3 && h >= 3;
        if (border) {
            Painter.fillRectAlpha(x, y, w, h, BORDER_COLOR, 255);
        }
        int inner = border ? 1 : 0, iw = w - 2 * inner, ih = h - 2 * inner;
        Painter.fillRectAlpha(x + inner, y + inner, iw, ih, TRACK_COLOR, 255);
        // The fill width is truncated. For example, iw = 94 at progress 0.5 fills 47 pixels.
        Painter.fillRectAlpha(x + inner, y + inner, (int) (iw * Math.max(0.0, Math.min(1.0, progress))), ih, FILL_COLOR, 255);
    }

    public int measureWidth(Client c) {
        if (wide) {
            // Wide mode reports the wrapped layout width, which matches what drawLayout will use.
            return layoutText(c).width;
        }
        int w = 0;
        String[] lines = this.text.split("\n");
        for (int i = 0; i < lines.length; i++)
            w = Math.max(w, (i == 0 && titled ? c.boldFont : c.regularFont).getTextWidth(stripTags(lines[i])));
        // Rounds up to the next multiple of 15 and always adds at least one step: 30 and 31 both
        // give 45.
        return (w / 15 + 1) * 15;
    }

    @Override
    public void draw(boolean clamp, Client c) {
        // Only wide tooltips obey the client's hide setting; the harvest and legacy modes still
        // draw.
        if (wide && c.isTooltipHidden()) {
            return;
        }
        if (entries != null) {
            drawHarvestEntries(c);
            return;
        }
        if (this.text == null) {
            return;
        }
        int x = this.x;
        int y = this.y;
        boolean isExp = false;
        Font f = c.regularFont;
        int alpha = 240;

        // Timed tooltips stay queued until expired and fade out during their last second
        if (this.duration > 0) {
            long diff = (System.currentTimeMillis() - this.startTime);
            long leftover = this.duration - diff;
            // Under 390 ms left, the tooltip is not re-queued, so this is its last frame, and
            // alpha holds at 78. Otherwise it re-queues itself for the next frame.
            if (leftover < 390) {
                leftover = 390;
            } else {
                c.pendingTooltips.add(this);
            }
            if (leftover <= 1000) {
                // Alpha falls linearly over the last second: 800 ms left gives 160. Above 1000 ms
                // it stays 240.
                alpha = (int) leftover / 5;
            }
        }

        // Expects single-space "<word> exp: <number>" text, with the number as the third token.
        // The text is rewritten with thousands separators, and below level 99 the next-level total
        // and the experience remaining are added on new lines.
        if (this.text.contains(" exp: ")) {
            isExp = true;
            String text[] = this.text.split(" ");
            int exp = Integer.parseInt(text[2].split("\n")[0].replaceAll("\\D", ""));
            int lvl = c.getLevelForExp(exp);
            if (lvl < 99) {
                int remaining = c.getExpForLevel(lvl + 1);
                text[2] = String.format("%,d", exp);
                text[2] += "\nNext level at: ";
                text[2] += String.format("%,d", remaining);
                text[2] += "\nRemaining: ";
                text[2] += String.format("%,d", remaining - exp);
            } else {
                text[2] = String.format("%,d", exp);
            }
            this.text = text[0] + " " + text[1] + " " + text[2];
        }

        if (wide) {
            drawLayout(c, clamp, alpha);
            return;
        }

        String lines[] = this.text.split("\n");
        // Height is rounded up to the next 15-pixel step: three plain lines give (39 / 15 + 1) *
        // 15 = 45.
        int h = (lines.length * LINE_HEIGHT + extraHeight(lines)) / 15 + 1;
        h *= 15;

        int w = measureWidth(c);
        if (centered) {
            x -= w / 2;
        }

        if (clamp) {
            // Clamping happens only in resizable mode, keeping the right edge within the canvas
            // with MARGIN - BORDER to spare.
            if (Client.resizable && x + w + MARGIN - BORDER > Client.canvasWidth) {
                x = Client.canvasWidth - w - MARGIN + BORDER;
            }
        }

        c.drawTooltipBox(x, y, w, h, alpha, c.tooltipSprites);
        y += 16;

        for (int i = 0; i < lines.length; i++) {
            Font font = f;
            int gap = LINE_HEIGHT;
            if (i == 0 && titled) {
                font = c.boldFont;
                gap = 16;
            }
            // Tag spacing is added before the line, so a <br> line sits 4 pixels lower than the
            // one before it.
            y += lineBreakHeight(lines[i]);
            String line = stripTags(lines[i]);
            int textY = y + 4;
            // Multi-line experience text is left-aligned; other lines are centred, and lines with
            // '@' colour codes go through the effect-text renderer.
            if (isExp && lines.length > 1) {
                font.drawString(line, x + 10, 0xf5b257, textY);
            } else if (line.indexOf('@') >= 0) {
                font.drawCenteredEffectText(0xf5b257, x + w / 2 + 10, line, textY, true);
            } else {
                font.drawCenteredString(line, x + w / 2 + 10, 0xf5b257, textY);
            }
            y += gap;
        }
    }

    private TextLayout layoutText(Client c) {
        // Available inner width is canvasWidth - 38 once MARGIN, both BORDERs and both BOX_MARGINs
        // are taken out.
        int maxInnerWidth = Client.canvasWidth - MARGIN - BORDER - 2 * BOX_MARGIN - BORDER;
        TextLayout layout = wrapText(c, Math.min(MAX_WIDTH, maxInnerWidth));
        int maxInnerHeight = Client.canvasHeight - MARGIN - BORDER;
        // Wraps at 260 pixels first. If the result is taller than the canvas allows and the canvas
        // is wider than 260, it wraps again at full width to trade width for height.
        if (layout.height > maxInnerHeight
                && Math.min(MAX_WIDTH, maxInnerWidth) < maxInnerWidth) {
            layout = wrapText(c, maxInnerWidth);
        }
        return layout;
    }

    private TextLayout wrapText(Client c, int maxInnerWidth) {
        TextLayout layout = new TextLayout();
        // A canvas too narrow for any text yields an empty layout, and drawLayout then draws
        // nothing.
        if (maxInnerWidth <= 0) {
            return layout;
        }
        int textY = TOP_PAD;
        for (String raw : this.text.split("\n")) {
            String line = stripTags(raw).trim();
            // Bold is used only for the first line actually kept, because lines with zero width
            // are skipped before any are added.
            boolean useBoldFont = layout.lines.isEmpty() && titled;
            Font font = useBoldFont ? c.boldFont : c.regularFont;
            if (font.getTextWidth(line) == 0) {
                continue;
            }
            if (!layout.lines.isEmpty()) {
                // Tag spacing applies between lines, never above the first.
                textY += lineBreakHeight(raw);
            }
            for (String wrapped : font.wrapLines(line, maxInnerWidth)) {
                textY += font.lineHeight;
                layout.lines.add(new TextLine(wrapped, font, textY));
                layout.width = Math.max(layout.width, font.getTextWidth(wrapped) + 2 * BOX_MARGIN + EXTRA_PAD);
                layout.height = textY + 8;
                // Each wrapped line adds its font's lineHeight plus 1 pixel; the height tracks the
                // last line plus 8 pixels of bottom padding.
                textY++;
            }
            if (useBoldFont) {
                // An extra 3 pixels separate the bold title from the body.
                textY += 3;
            }
        }
        if (progress >= 0 && !layout.lines.isEmpty()) {
            // 1.0 shows "Max". Any other value is nudged up one ulp, truncated and capped at 99,
            // so 0.5 shows "50%" and 0.999 shows "99%", never "100%".
            String label = progress == 1.0
                    ? "Max" : Math.min(99, (int) Math.nextUp(progress * 100)) + "%";
            int labelWidth = c.smallFont.getTextWidth(label);
            // The bar is added only if its label fits the available width; otherwise the layout
            // stays text-only.
            if (labelWidth + 4 <= maxInnerWidth) {
                // The bar is at least MIN_PROGRESS_WIDTH wide but never wider than the available
                // inner width.
                int barWidth = Math.min(maxInnerWidth,
                        Math.max(MIN_PROGRESS_WIDTH, labelWidth + 4));
                layout.width = Math.max(layout.width, barWidth + 2 * BOX_MARGIN + EXTRA_PAD);
                layout.label = label;
                layout.labelHeight = Math.max(LINE_HEIGHT, c.smallFont.lineHeight + 4);
                layout.height += layout.labelHeight + 6;
            }
        }
        return layout;
    }

    private void drawLayout(Client c, boolean clamp, int alpha) {
        TextLayout layout = layoutText(c);
        if (layout.lines.isEmpty()) {
            return;
        }
        int boxX = centered ? this.x - layout.width / 2 : this.x;
        int boxY = this.y;
        if (clamp) {
            // clampY receives the already-clamped x, so the covers-the-cursor test checks where
            // the box will really be drawn.
            boxX = clampX(boxX, layout.width, Client.canvasWidth);
            boxY = clampY(boxY, layout.height, c.mouseX, c.mouseY,
                    boxX, layout.width, Client.canvasHeight);
        }
        drawNineSlice(c.tooltipSprites, boxX, boxY, layout.width, layout.height, alpha);
        for (TextLine line : layout.lines) {
            line.font.drawText(true, boxX + BOX_MARGIN, 0xf5b257, line.text,
                    boxY + line.lineY);
        }
        if (layout.label != null) {
            int barX = boxX + BOX_MARGIN;
            // The bar fills the labelHeight strip reserved at the bottom, 6 pixels above the box
            // edge.
            int barY = boxY + layout.height - layout.labelHeight - 6;
            int barWidth = layout.width - 2 * BOX_MARGIN - EXTRA_PAD;
            drawProgressBar(barX, barY, barWidth, layout.labelHeight, progress);
            // The label is centred horizontally on the bar and roughly vertically within it.
            c.smallFont.drawCenteredEffectText(0xFFFFFF, barX + barWidth / 2, layout.label,
                    barY + (layout.labelHeight + c.smallFont.lineHeight) / 2 - 1, true);
        }
    }

    // Draws a 3x3 sliced box, stretching the edge and centre parts to fit
    private static void drawNineSlice(Bitmap[] parts, int x, int y, int w, int h, int alpha) {
        // Corner size comes from parts[0] and is capped at half the box, so small boxes get
        // smaller corners and zero-size middle cells.
        int cw = Math.min(parts[0].width, w / 2), ch = Math.min(parts[0].height, h / 2);
        int[] xs = {x, x + cw, x + w - cw, x + w}, ys = {y, y + ch, y + h - ch, y + h};
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 3; row++) {
                // Parts are read column by column: index col*3+row, so parts[1] is the left edge's
                // middle cell and parts[3] is the top middle. Nine bitmaps are required.
                Bitmap p = parts[col * 3 + row];
                int pw = xs[col + 1] - xs[col], ph = ys[row + 1] - ys[row];
                // Cells that shrank to zero are skipped so drawScaled never gets a zero or
                // negative scale.
                if (pw <= 0 || ph <= 0) {
                    continue;
                }
                p.drawScaled(xs[col], ys[row], (float) pw / p.width,
                        (float) ph / p.height, 1.0f, alpha, 0);
            }
        }
    }

    static int clampX(int x, int w, int screenWidth) {
        // Positive means the right edge plus MARGIN passes the screen: x = 500, w = 100 on 516
        // gives 102, so x becomes 398.
        int offscreenX = x + w + MARGIN - screenWidth;
        if (offscreenX > 0) {
            x -= offscreenX;
        } else if (x < BORDER) {
            x = BORDER;
        }
        return x;
    }

    // Keeps the box on screen and moves it above the cursor when it would cover it
    static int clampY(int y, int h, int mouseX, int mouseY,
                      int x, int w, int screenHeight) {
        int offscreenY = y + h + MARGIN - screenHeight;
        if (offscreenY > 0) {
            y -= offscreenY;
        } else if (y < BORDER) {
            y = BORDER;
        }
        // If the box would sit under the cursor, it jumps up by its height plus GAP.
        if (mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h) {
            y -= h + GAP;
        }
        // The final clamp wins over that jump, so near the top edge the box can still overlap the
        // cursor.
        return Math.max(BORDER, Math.min(y, screenHeight - h - MARGIN));
    }

    private static int extraHeight(String[] lines) {
        int extra = 0;
        for (String line : lines) {
            extra += lineBreakHeight(line);
        }
        return extra;
    }

    private static int lineBreakHeight(String line) {
        // A line with both tags gets 6 pixels.
        return (line.contains("<br>") ? 4 : 0) + (line.contains("<sbr>") ? 2 : 0);
    }

    private static String stripTags(String line) {
        return line.replace("<br>", "").replace("<sbr>", "");
    }

    /**
     * Holds the result of wrapText: lines carry offsets from the box top, and a non-null label
     * means a progress bar reserves labelHeight at the bottom.
     */
    private static final class TextLayout {
        final List<TextLine> lines = new ArrayList<>();
        int width;
        int height;
        String label;
        int labelHeight;
    }

    private static final class TextLine {
        final String text;
        final Font font;
        final int lineY;

        TextLine(String text, Font font, int lineY) {
            this.text = text;
            this.font = font;
            this.lineY = lineY;
        }
    }

}
