/*
 * Holds one animated scene entry with up to five model frames, each paired with a frame id, on top
 * of the tile store inherited from SlotCache. Frames reach the object in two ways: setFrame fills
 * the private arrays and mirrors slots 0 to 2 into modelA/B/C and frameId0/1/2, or callers assign
 * those public fields directly. The getters read the arrays once setFrame has stored any slot, and
 * otherwise fall back to the public fields.
 */
package com.alrevia.xyren.client.model.entity2;

import com.alrevia.xyren.client.model.animation.Animable;

public class AnimatedSeqB extends SlotCache {

    public static final int FRAME_SLOTS = 5;

    public int mode;
    public int x;
    public int y;
    public int z;
    public int flags;
    public int delay;
    public int frameId;
    public Animable modelA;
    public Animable modelB;
    public Animable modelC;
    public int frameId0;
    public int frameId1;
    public int frameId2;
    public long startTime;
    public int stampA;
    public int stampB;

    private final Animable[] frames = new Animable[FRAME_SLOTS];
    /**
     * Unset ids read as -1, which matches what getFrameId returns for an out-of-range slot.
     */
    private final int[] frameIds = new int[] { -1, -1, -1, -1, -1 };
    private int frameCount;

    public AnimatedSeqB() {
        frameId0 = -1;
        frameId1 = -1;
        frameId2 = -1;
        mode = 0;
    }

    public void setFrame(int slot, Animable model, int frameId) {
        if (slot < 0 || slot >= FRAME_SLOTS) {
            return;
        }
        this.frames[slot] = model;
        this.frameIds[slot] = frameId;
        // Tracks the highest slot used plus one, so setFrame(3, ...) alone gives a count of 4 with
        // slots 0 to 2 still null in the arrays; from then on the getters no longer read directly
        // assigned public fields.
        this.frameCount = Math.max(this.frameCount, slot + 1);
        if (slot == 0) {
            modelA = model;
            this.frameId0 = frameId;
        } else if (slot == 1) {
            this.modelB = model;
            this.frameId1 = frameId;
        } else if (slot == 2) {
            this.modelC = model;
            this.frameId2 = frameId;
        }
    }

    public int getFrameCount() {
        if (frameCount != 0) {
            return frameCount;
        }
        // Used only when setFrame was never called: the count is the highest filled public model
        // slot, so a set modelC alone still gives 3.
        if (modelC != null) {
            return 3;
        }
        if (modelB != null) {
            return 2;
        }
        return modelA == null ? 0 : 1;
    }

    public Animable getFrame(int slot) {
        if (slot < 0 || slot >= FRAME_SLOTS) {
            return null;
        }
        if (frameCount != 0) {
            return frames[slot];
        }
        if (slot == 0) {
            return modelA;
        }
        if (slot == 1) {
            return modelB;
        }
        return slot == 2 ? modelC : null;
    }

    public int getFrameId(int slot) {
        if (slot < 0 || slot >= FRAME_SLOTS) {
            return -1;
        }
        if (frameCount != 0) {
            return frameIds[slot];
        }
        if (slot == 0) {
            return frameId0;
        }
        if (slot == 1) {
            return frameId1;
        }
        return slot == 2 ? frameId2 : -1;
    }
}
