package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.render.terrain.RenderCommand;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

/**
 * The 2D drawing target: a pixel buffer with a clip rectangle. While a software target is bound
 * (setTarget, e.g. for icon export) drawing writes into its pixels; otherwise every primitive is
 * queued as a GPU render command, which takes the clip at queue time.
 */
public final class Draw {

	public static int[] targetBuffer;
	public static int width;
	public static int height;
	public static int clipLeft;
	public static int clipTop;
	public static int clipRight;
	public static int clipBottom;
	public static int centerX;
	public static int centerY;
	public static float[] depthBuffer;
	public static int[] depthStamps;

	private static final int[][] saved = new int[16][];
	private static final Object[] savedBuffers = new Object[16];
	private static int savedCount;

	private Draw() {
	}

	/**
	 * True while a software pixel target is bound; drawing then blits into targetBuffer. When it
	 * is false, drawing goes through the GPU command queue.
	 */
	public static boolean usesGpuBatch() {
		return targetBuffer != null;
	}

	/** Binds a software target and opens the clip to all of it. */
	public static void setTarget(int targetHeight, int targetWidth, int[] pixels) {
		targetBuffer = pixels;
		width = targetWidth;
		height = targetHeight;
		setDrawingArea(targetHeight, 0, targetWidth, 0);
	}

	/** Unbinds the software target so drawing goes to the GPU queue again, at the given size. */
	public static void setScreen(int screenWidth, int screenHeight) {
		targetBuffer = null;
		width = screenWidth;
		height = screenHeight;
		setDrawingArea(screenHeight, 0, screenWidth, 0);
	}

	/** Sets the clip, limited to the target; the GPU queue records it with each command. */
	public static void setDrawingArea(int bottom, int left, int right, int top) {
		clipLeft = Math.max(left, 0);
		clipTop = Math.max(top, 0);
		clipRight = width > 0 ? Math.min(right, width) : right;
		clipBottom = height > 0 ? Math.min(bottom, height) : bottom;
		centerX = clipRight / 2;
		centerY = clipBottom / 2;
	}

	/** True while the clip is empty, so the GPU queue records no clip with its commands. */
	public static boolean isClipDisabled() {
		return clipRight <= clipLeft || clipBottom <= clipTop;
	}

	/** Saves the target and clip; popState restores them. */
	public static void pushState() {
		if (savedCount == saved.length) {
			throw new IllegalStateException("draw state stack is full");
		}
		saved[savedCount] = new int[] {width, height, clipLeft, clipTop, clipRight, clipBottom, centerX, centerY};
		savedBuffers[savedCount++] = targetBuffer;
	}

	public static void popState() {
		if (savedCount == 0) {
			return;
		}
		int[] state = saved[--savedCount];
		targetBuffer = (int[]) savedBuffers[savedCount];
		savedBuffers[savedCount] = null;
		width = state[0];
		height = state[1];
		clipLeft = state[2];
		clipTop = state[3];
		clipRight = state[4];
		clipBottom = state[5];
		centerX = state[6];
		centerY = state[7];
	}

	/** Fills a rectangle; the arguments come as height, y, x, colour, width. */
	public static void fillRect(int rectHeight, int y, int x, int color, int rectWidth) {
		fillRect(x, y, rectWidth, rectHeight, color, 255);
	}

	/** Fills a rectangle blended at alpha 0..255 over what is there. */
	public static void fillRect(int x, int y, int rectWidth, int rectHeight, int color, int alpha) {
		if (!usesGpuBatch()) {
			TextureAssetManager.enqueueCommand(new RenderCommand.RectCommand(x, y, rectWidth, rectHeight,
					(Math.max(0, Math.min(255, alpha)) << 24) | (color & 0xFFFFFF)));
			return;
		}
		int left = Math.max(x, clipLeft);
		int top = Math.max(y, clipTop);
		int right = Math.min(x + rectWidth, clipRight);
		int bottom = Math.min(y + rectHeight, clipBottom);
		for (int row = top; row < bottom; row++) {
			int index = row * width + left;
			for (int column = left; column < right; column++, index++) {
				targetBuffer[index] = alpha >= 255 ? color : blend(targetBuffer[index], color, alpha);
			}
		}
	}

	/** Draws a one-pixel outline; the arguments come as x, width, height, colour, y. */
	public static void drawRect(int x, int rectWidth, int rectHeight, int color, int y) {
		fillRect(x, y, rectWidth, 1, color, 255);
		fillRect(x, y + rectHeight - 1, rectWidth, 1, color, 255);
		fillRect(x, y + 1, 1, rectHeight - 2, color, 255);
		fillRect(x + rectWidth - 1, y + 1, 1, rectHeight - 2, color, 255);
	}

	private static int blend(int under, int color, int alpha) {
		int inverse = 256 - alpha;
		int rb = ((color & 0xFF00FF) * alpha + (under & 0xFF00FF) * inverse) & 0xFF00FF00;
		int g = ((color & 0x00FF00) * alpha + (under & 0x00FF00) * inverse) & 0x00FF0000;
		return (rb | g) >>> 8;
	}
}
