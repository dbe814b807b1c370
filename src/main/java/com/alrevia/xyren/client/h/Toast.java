/*
 * Collects short messages from any thread into a locked list and draws them in one pass. Each
 * drawMessages call takes a snapshot, empties the list and draws every message as a bordered box
 * centred horizontally on its x, so a message appears for a single draw call only.
 */
package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.model.image.DeferredSprite;
import java.util.ArrayList;
import java.util.List;

public final class Toast {
    private static final int LINE_PAD = 4;
    private static final int LINE_GAP = 3;
    public static final int MESSAGE_COLOR = 0xFDB91F;
    static final class Message {
        final String text;
        final int x;
        final int y;
        final int color;

        Message(String text, int x, int y, int color) {
            this.text = text;
            this.x = x;
            this.y = y;
            this.color = color;
        }
    }
    private static final List<Message> messages = new ArrayList<>(8);

    private Toast() { }
    public static void showMessage(String text, int x, int y) {
        queueMessage(text, x, y, MESSAGE_COLOR);
    }
    /**
     * Null or empty text is ignored; y is stored 20 pixels lower than given.
     */
    public static void queueMessage(String text, int x, int y, int color) {
        if (text == null || text.isEmpty()) {
            return;
        }
        synchronized (messages) {
            messages.add(new Message(text, x, y + 20, color));
        }
    }
    public static void drawMessages(Font2 font, DeferredSprite[] spriteCache) {
        List<Message> message;
        // when there are no messages, exit
        synchronized (messages) {
            if (messages.isEmpty()) return;

            // copy and clear so other threads can keep queueing while drawing
            message = new ArrayList<>(messages);
            messages.clear();
        }

        // Without a font the drained messages are dropped, not kept for a later call.
        if (font == null) return;
        for (Message m : message) {
            // Width is the text width plus 4 pixels of padding on each side.
            int width = font.getTextWidth(m.text) + LINE_PAD * 2;
            // Despite the names, yStart is the box's left edge, x minus half the width, and xStart
            // its top. Example: a 100-wide box at x 30 would start at -20 and is moved to 4.
            int yStart = m.x - width / 2;
            int xStart = m.y;
            if (yStart < 4) {
                yStart = 4;
            }

            // message box background and border
            Draw.fillRect(18, xStart, yStart, 2434341, width);
            Draw.drawRect(yStart, width, 18, 10853176, xStart);

            // message text centred in the box
            font.drawCenteredText(m.color, yStart + width / 2, m.text, xStart + LINE_GAP + 12 - 2, true);
        }
    }
}
