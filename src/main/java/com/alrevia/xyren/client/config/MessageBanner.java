/*
 * Holds banner messages until the next paint, then draws each once as a filled box with an outline
 * and centred text. The list's own lock guards both the append and the take-and-clear, so painting
 * happens outside it.
 */
package com.alrevia.xyren.client.config;

import com.alrevia.xyren.client.model.image.Bitmap;
import java.util.ArrayList;
import java.util.List;

/**
 * Queue of on-screen banner messages. Messages may be added from any thread;
 * drawMessages takes all pending ones and paints them.
 */
public final class MessageBanner {
    private MessageBanner() {}

    static final class Message {
        final String text;
        final int centerX;
        final int topY;
        final int color;
        Message(String text, int centerX, int topY, int color) {
            this.text = text;
            this.centerX = centerX;
            this.topY = topY;
            this.color = color;
        }
    }

    private static final List<Message> pending = new ArrayList<Message>(8);

    private static final int MARGIN = 4;


    private static final int SHADOW_OFFSET = 3;

    public static final int DEFAULT_COLOR = 16627999;

    public static void showMessage(String text, int x, int y) {
        addMessage(text, x, y, DEFAULT_COLOR);
    }

    public static void addMessage(String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) return;
        // x is stored as the centre x and y plus 20 as the top.
        int top = y + 20;
        synchronized (pending) {
            pending.add(new Message(text, x, top, color));
        }
    }

    public static void drawMessages(Font f, Bitmap[] cache) {
        List<Message> queue;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            // Copying and clearing under the lock means each message is drawn at most once, and a
            // null font still discards them.
            queue = new ArrayList<Message>(pending);
            pending.clear();
        }
        if (f == null) return;
        for (Message m : queue) {
            // Example: centre 200 and text width 92 give a 100-wide box starting at x 150; a left
            // edge below 4 is pushed to 4. The text baseline sits 13 below the box top.
            int padding = 8;
            int w = f.getTextWidth(m.text) + padding;
            int xc = m.centerX - w / 2;
            int yc = m.topY;
            if (xc < MARGIN) xc = MARGIN;
            // 18px high background, then its outline
            Painter.fillRect(18, yc, xc, 2434341, w);
            Painter.drawRect(xc, w, 18, 10853176, yc);
            f.drawCenteredText(m.color, xc + w / 2, m.text, yc + SHADOW_OFFSET + 12 - 2, true);
        }
    }
}
