/*
 * Keeps a two-axis offset behind the instance lock: the sum and pack methods preview the offset
 * plus a delta without storing it, advance commits a delta, and clearOffset or reset zero it.
 */
package com.alrevia.xyren.client.model;

final class ScrollOffset {
    private int offsetX;
    private int offsetY;

    synchronized int sumOffsetX(int deltaX) {
        return offsetX + deltaX;
    }

    synchronized int sumOffsetY(int deltaY) {
        return offsetY + deltaY;
    }

    // X in the high 32 bits, Y in the low 32 bits.
    synchronized long packOffset(int deltaX, int deltaY) {
        // Masking Y keeps its sign bits out of X's half.
        return (long) (offsetX + deltaX) << 32 | ((long) (offsetY + deltaY)) & 4294967295L;
    }

    synchronized void advance(int deltaX, int deltaY) {
        offsetX += deltaX;
        offsetY += deltaY;
    }

    synchronized void clearOffset() {
        offsetX = 0;
        offsetY = 0;
    }

    synchronized void reset() {
        clearOffset();
    }
}
