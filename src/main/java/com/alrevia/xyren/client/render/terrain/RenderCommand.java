/*
 * Defines recorded interface drawing commands that are replayed later onto an
 * InterfacePrimitiveRenderer. Each command holds its drawing parameters from construction, plus an
 * optional clip rectangle and a tile position. renderWithClip sets a depth derived from the tile,
 * reapplies the recorded clip and then calls the subclass render, wrapping the whole call in a
 * trace span when tracing is on. State-only subclasses change the renderer's clip themselves and
 * skip both depth and recorded clip. setTile must come before updateAlpha, because updateAlpha
 * reads the stored tile.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.graphics.Texture;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.chattrace.ChatTrace;

/** Immutable render command. */
public abstract class RenderCommand {
	/** Process-local render-call correlation id. Do not expose on wire. */
	private final long traceId = ChatTrace.currentCorrelationId();
	/**
	 * Set only by setClip; while false, replay keeps whatever clip the renderer already has.
	 */
	private boolean clipSet;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private int tileX, tileY;
	private boolean flipped;
	/**
	 * Both start at 0.5, so a command whose alphas are never updated renders at depth 0.5.
	 */
	private float startAlpha = 0.5f, endAlpha = 0.5f;

	final void setTile(int x, int y, boolean f) {
		tileX = x;
		tileY = y;
		flipped = f;
	}

	final void updateAlpha(int viewH) {
		// Start uses the tile's diagonal sum minus a quarter and end uses the column plus a
		// quarter, so tileY affects only the start value.
		startAlpha = computeAlpha(tileX + tileY - 0.25f, viewH, flipped);
		endAlpha = computeAlpha(tileX + 0.25f, viewH, flipped);
	}

	/** Map a grid coordinate to a painter's-algorithm depth value. */
	static float computeAlpha(float gridCoord, int viewH, boolean flipped) {
		// Normally depth falls from 0.95 by 0.75 per viewH of coordinate; flipped, it falls from
		// 0.1 by only 0.08. A viewH below 1 is treated as 1, which avoids division by zero.
		return (flipped ? 0.1F : 0.95F) - (flipped ? 0.08F : 0.75F) * gridCoord / Math.max(1, viewH);
	}

	static final int MAX_BLOCK_SIZE = 4096;

	public final float getStartAlpha() {
		return startAlpha;
	}

	public final float getEndAlpha() {
		return endAlpha;
	}

	/**
	 * Render this command. The default throws; concrete commands override it.
	 */
	public void render(InterfacePrimitiveRenderer r, int viewportH) {
		throw new UnsupportedOperationException(
				getClass().getName() + " does not implement interface primitive rendering");
	}

	/** Short human-readable summary for diagnostics. */
	public String describe() {
		return getClass().getSimpleName();
	}

	/** Owner label used in trace output; defaults to {@link #describe()}. */
	public String describeOwner() {
		return describe();
	}

	/** Process-local command identity assigned at construction. */
	public final long getTraceId() {
		return traceId;
	}

	public final String describeClip() {
		// "command-owned" means no clip was recorded, so the command relies on the clip already in
		// effect.
		return !clipSet
				? "clip=command-owned"
				: "clip=" + clipX + ',' + clipY + ',' + clipW + 'x' + clipH;
	}

	/** True when this command needs an offscreen pass. Default is false. */
	public boolean needsOffscreen() {
		return false;
	}

	/** True when this command must render after models. Default is false. */
	public boolean isAfterModels() {
		return false;
	}

	/** True for commands whose {@link #render} only updates renderer state
	 *  (a rectangular clip); such commands record no clip and set no depth. */
	public boolean isStateOnly() {
		return false;
	}

	/** Capture the rectangular clip active while this command was recorded. */
	public final void setClip(int x, int y, int width, int height) {
		// State-only commands ignore this call, so their clipSet always stays false.
		if (isStateOnly()) {
			return;
		}
		clipSet = true;
		clipX = x;
		clipY = y;
		// Negative sizes clamp to 0, which gives an empty clip instead of a negative one.
		clipW = Math.max(0, width);
		clipH = Math.max(0, height);
	}

	/** Render with the command-owned clip exactly as it was during recording. */
	public final void renderWithClip(
			InterfacePrimitiveRenderer renderer,
			int viewportH) {
		// For example, tile (2,3) with a height of 100, not flipped, gives start 0.914375 and end
		// 0.933125, so the depth is 0.92375.
		if (!isStateOnly()) {
			// Painter's-algorithm depth between the start and end values.
			renderer.setDepth((startAlpha + endAlpha) * 0.5f);
		}
		// A traceId of 0 or disabled tracing takes the untraced path. Both paths apply the clip
		// before render, so the command draws inside it.
		if (traceId == 0L || !ChatTrace.enabled()) {
			if (clipSet) {
				renderer.setClipRect(clipX, clipY, clipW, clipH);
			}
			render(renderer, viewportH);
			return;
		}
		// The span is closed in finally, so a render that throws still ends it.
		long spanToken = ChatTrace.bindCorrelation(traceId);
		try {
			if (clipSet) {
				renderer.setClipRect(clipX, clipY, clipW, clipH);
			}
			// The record is written after the clip is set and before drawing, and carries the
			// owner, clip, viewport height and after-models flag.
			ChatTrace.emit(
					traceId,
					"gl.command.submit",
					"owner=" + describeOwner() + ' ' + describeClip()
							+ " viewportH=" + viewportH
							+ " afterModels=" + isAfterModels(),
					"client5.interface-vbo-submit:jadx/m0/c.java:629-917");
			render(renderer, viewportH);
		} finally {
			ChatTrace.restoreCorrelation(spanToken);
		}
	}

	// ── Concrete commands ─────────────────────────────────────────────────

	/** Rotated fan ring drawn from a bitmap's texture. */
	public static final class RotatedFanCommand extends RenderCommand {
		private final DeferredSprite image;
		private final int destX;
		private final int destY;
		private final int destW;
		private final int destH;
		private final int srcCenterX;
		private final int srcCenterY;
		private final int zoomLevel;
		private final int angle2048;

		public RotatedFanCommand(
				DeferredSprite image,
				int destX,
				int destY,
				int destW,
				int destH,
				int srcCenterX,
				int srcCenterY,
				int zoomLevel,
				int angle2048) {
			this.image = image;
			this.destX = destX;
			this.destY = destY;
			this.destW = destW;
			this.destH = destH;
			this.srcCenterX = srcCenterX;
			this.srcCenterY = srcCenterY;
			this.zoomLevel = zoomLevel;
			this.angle2048 = angle2048;
		}

		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			// A missing bitmap or texture skips the draw quietly instead of failing the replay.
			if (image == null) {
				return;
			}
			Texture tex = image.getTexture();
			if (tex == null) {
				return;
			}
			// Bitmap dimensions of zero or less fall back to 512 as the source size passed to
			// drawRing.
			int srcW = image.width > 0 ? image.width : 512;
			int srcH = image.height > 0 ? image.height : 512;
			r.drawRing(
					tex,
					destX,
					destY,
					destW,
					destH,
					srcCenterX,
					srcCenterY,
					zoomLevel,
					angle2048,
					srcW,
					srcH);
		}

		@Override
		public String describe() {
			return "rotatedFan(dest="
					+ destX + ',' + destY + ',' + destW + 'x' + destH
					+ ",srcCenter=" + srcCenterX + ',' + srcCenterY
					+ ",zoom=" + zoomLevel
					+ ",angle2048=" + angle2048 + ")";
		}
	}

	/** Filled rectangle. */
	public static final class RectCommand extends RenderCommand {
		private final int x;
		private final int y;
		private final int w;
		private final int h;
		private final int color;

		public RectCommand(int x, int y, int w, int h, int color) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.color = color;
		}

		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			r.fillRect(x, y, w, h, color);
		}

		@Override
		public String describe() {
			// The color prints as unsigned hex, so a top byte is kept; 0xFF00FF00 prints as
			// ff00ff00.
			return "rect(" + x + "," + y + "," + w + "x" + h
					+ ",#" + Integer.toHexString(color) + ")";
		}

		@Override
		public String describeOwner() {
			return describe();
		}
	}

	/** Per-corner gradient rectangle. */
	public static final class GradientCommand extends RenderCommand {
		private final int x;
		private final int y;
		private final int w;
		private final int h;
		private final int color1;
		private final int color2;
		private final int color3;
		private final int color4;

		public GradientCommand(
				int x, int y, int w, int h,
				int color1, int color2, int color3, int color4) {
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
			this.color1 = color1;
			this.color2 = color2;
			this.color3 = color3;
			this.color4 = color4;
		}

		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			// The four colors are passed to drawColoredRect in constructor order.
			r.drawColoredRect(x, y, w, h, color1, color2, color3, color4);
		}

		@Override
		public String describe() {
			return "grad(" + x + "," + y + "," + w + "x" + h + ")";
		}

		@Override
		public String describeOwner() {
			return describe();
		}
	}

	/** Restore the owning window's full rectangular clip. */
	public static final class ClipResetCommand extends RenderCommand {
		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			// Removes the clip rectangle. Because this command is state-only, no depth is set and
			// setClip has no effect on it.
			r.clearClip();
		}

		@Override
		public boolean isStateOnly() {
			return true;
		}

		@Override
		public String describe() {
			return "clipReset";
		}
	}

	/** Rectangular clip - limits subsequent command rendering to exact bounding box. */
	public static final class ClipCommand extends RenderCommand {
		private final int clipX2;
		private final int clipY2;
		private final int clipW2;
		private final int clipH2;

		public ClipCommand(int x, int y, int w, int h) {
			clipX2 = x;
			clipY2 = y;
			clipW2 = w;
			clipH2 = h;
		}

		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			// The clip applies to the commands replayed after this one, but any later command with
			// a recorded clip replaces it during its own replay.
			r.setClipRect(clipX2, clipY2, clipW2, clipH2);
		}

		@Override
		public String describe() {
			return "clip(" + clipX2 + "," + clipY2 + "," + clipW2 + "x" + clipH2 + ")";
		}

		@Override
		public String describeOwner() {
			return describe();
		}

		@Override
		public boolean isStateOnly() {
			return true;
		}
	}
}
