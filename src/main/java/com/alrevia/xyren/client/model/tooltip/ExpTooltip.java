/*
 * Draws a plain boxed experience tooltip with black text. It shares the fade and re-queue timing
 * and the "exp: " text expansion with the text tooltips, and in fixed-size mode it shifts its
 * position into the side panel. The width fits the widest line and the height is 16 pixels per
 * line.
 */
package com.alrevia.xyren.client.model.tooltip;

import com.alrevia.xyren.client.config.Font;
import com.alrevia.xyren.client.config.Painter;
import com.alrevia.xyren.client.model.Client;

public class ExpTooltip extends Tooltip {

    public ExpTooltip(int x, int y, String text) {
        super(x, y, text);
    }

    public ExpTooltip(int x, int y, String text, long duration) {
        super(x, y, text, duration);
    }

    @Override
    public void draw(boolean clamp, Client c) {
        if (this.text == null) return;
        int x = this.x;
        int y = this.y;
        Font f = c.regularFont;
        // Starts fully opaque, unlike the 240 used by HarvestTooltip.
        int alpha = 255;

        if (this.duration > 0) {
            long diff = (System.currentTimeMillis() - this.startTime);
            long leftover = this.duration - diff;
            // Under 390 ms left, the tooltip isn't re-queued, so this frame is its last. Alpha is
            // computed as in HarvestTooltip, but the fill and outline calls below don't take it.
            if (leftover < 390) {
                leftover = 390;
            } else {
                c.pendingTooltips.add(this);
            }
            if (leftover <= 1000) {
                alpha = (int) leftover / 5;
            }
        }

        String shown = this.text;
        if (this.text.contains(" exp: ")) {
            f = c.boldFont;
            String text[] = this.text.split(" ");
            int exp = Integer.parseInt(text[2]);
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
            shown = text[0] + " " + text[1] + " " + text[2];
            if (!Client.resizable) {
                // With the 172 added back below for fixed mode, an experience tooltip ends at its
                // own y, and only x gets the panel offset.
                y = this.y - 172;
            }
        }

        String lines[] = shown.split("\n");
        int h = lines.length * 16 + 6;
        int w = f.getTextWidth(lines[0]) + 6;

        for (int i = 1; i < lines.length; i++) {
            if (w <= f.getTextWidth(lines[i]) + 6) {
                w = f.getTextWidth(lines[i]) + 6;
            }
        }

        if (clamp) {
            if (Client.resizable && x + w > Client.canvasWidth) {
                x = Client.canvasWidth - w - 15;
            } else if (!Client.resizable && x + w > 220) {
                x = 220 - w;
            }
        }

        // Fixed mode draws relative to the side panel
        if (!Client.resizable) {
            // These offsets run after clamping, so the clamp limits apply to panel-relative
            // coordinates.
            x += 522;
            y += 172;
        }

        Painter.fillRect(h, y, x, 0xffffa0, w);
        Painter.drawRectOutline(x, w, h, 0x000000, y);

        // Baseline of the first line, 14 pixels below the box top; each later line is 16 pixels
        // lower.
        y += 14;

        for (int i = 0; i < lines.length; i++) {
            f.drawText(false, x + 3, 0x000000, lines[i], y);
            y += 16;
        }
    }



}
