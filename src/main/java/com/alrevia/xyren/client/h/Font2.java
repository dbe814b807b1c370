package com.alrevia.xyren.client.h;

import com.alrevia.xyren.client.io.StreamLoader;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.render.terrain.InterfacePrimitiveRenderer;
import com.alrevia.xyren.client.render.terrain.RenderCommand;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.badlogic.gdx.graphics.Texture;

import java.util.ArrayList;
import java.util.List;

/**
 * A bitmap font: 256 one-byte-per-pixel glyphs. Text is drawn through h.Draw: into its pixel
 * target while one is bound, otherwise as a GPU command that draws each glyph's texture. Text may
 * carry colour tags such as "@red@" or "@whi@"; a shadow is drawn one pixel down and right.
 */
public class Font2 {

	public final byte[][] glyphs = new byte[256][];
	public final int[] glyphWidths = new int[256];
	public final int[] glyphHeights = new int[256];
	public final int[] glyphOffsetX = new int[256];
	public final int[] glyphOffsetY = new int[256];
	public final int[] advances = new int[256];
	public int lineHeight;
	private float scale = 1f;

	/**
	 * Reads "name.dat" and its "index.dat" from an archive. The data file begins with the offset
	 * of the font's block in the index; the block skips a palette, then gives per glyph its x and
	 * y offset, width, height and layout (0 rows, 1 columns), while the data file holds the
	 * glyph pixels in that order.
	 */
	public Font2(boolean wide, String name, StreamLoader archive) {
		ByteReader data = new ByteReader(archive.getByName(name + ".dat"));
		ByteReader index = new ByteReader(archive.getByName("index.dat"));
		index.position = data.readUnsignedShort() + 4;
		int paletteSize = index.readUnsignedByte();
		if (paletteSize > 0) {
			index.position += (paletteSize - 1) * 3;
		}
		for (int c = 0; c < 256; c++) {
			glyphOffsetX[c] = index.readUnsignedByte();
			glyphOffsetY[c] = index.readUnsignedByte();
			int w = glyphWidths[c] = index.readUnsignedShort();
			int h = glyphHeights[c] = index.readUnsignedShort();
			int layout = index.readUnsignedByte();
			byte[] pixels = glyphs[c] = new byte[w * h];
			if (layout == 0) {
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] = data.readByte();
				}
			} else {
				for (int x = 0; x < w; x++) {
					for (int y = 0; y < h; y++) {
						pixels[x + y * w] = data.readByte();
					}
				}
			}
			if (h > lineHeight && c < 128) {
				lineHeight = h;
			}
			advances[c] = w + 2 - (wide ? 0 : 1);
		}
		advances[' '] = wide ? advances['I'] : advances['i'];
	}

	/** Uploads every glyph texture now, on the GL thread, so the first text drawn does not stall. */
	public void warmUp() {
		for (int c = 0; c < 256; c++) {
			TextureAssetManager.getModelTexture(this, c);
		}
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	/** Width in pixels at the current scale; colour tags take no room. */
	public int getTextWidth(String text) {
		if (text == null) {
			return 0;
		}
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			int tag = tagLength(text, i);
			if (tag > 0) {
				i += tag - 1;
				continue;
			}
			width += advances[text.charAt(i) & 0xFF];
		}
		return Math.round(width * scale);
	}

	/** Splits text into lines no wider than maxWidth, breaking at spaces where it can. */
	public List<String> wrap(String text, int maxWidth) {
		List<String> lines = new ArrayList<>();
		StringBuilder line = new StringBuilder();
		for (String word : text.split(" ", -1)) {
			String candidate = line.length() == 0 ? word : line + " " + word;
			if (line.length() > 0 && getTextWidth(candidate) > maxWidth) {
				lines.add(line.toString());
				line.setLength(0);
				line.append(word);
			} else {
				line.setLength(0);
				line.append(candidate);
			}
		}
		lines.add(line.toString());
		return lines;
	}

	/** Draws text with its left edge at x and its baseline at y. */
	public void drawString(boolean shadow, int x, int color, String text, int y) {
		if (text == null) {
			return;
		}
		if (shadow) {
			drawRun(stripTags(text), x + 1, y + 1, 0);
		}
		int start = 0;
		int runColor = color;
		for (int i = 0; i < text.length(); i++) {
			int tag = tagLength(text, i);
			if (tag > 0) {
				x += drawRun(text.substring(start, i), x, y, runColor);
				runColor = tagColor(text.substring(i + 1, i + tag - 1), runColor);
				i += tag - 1;
				start = i + 1;
			}
		}
		drawRun(text.substring(start), x, y, runColor);
	}

	/** Draws text centred on x with its baseline at y. */
	public void drawCenteredText(int color, int x, String text, int y, boolean shadow) {
		drawString(shadow, x - getTextWidth(text) / 2, color, text, y);
	}

	/** Returns the run's width. */
	private int drawRun(String run, int x, int y, int color) {
		if (run.isEmpty()) {
			return 0;
		}
		int width = getTextWidth(run);
		if (Draw.usesGpuBatch()) {
			int penX = x;
			for (int i = 0; i < run.length(); i++) {
				int c = run.charAt(i) & 0xFF;
				drawGlyph(c, penX + glyphOffsetX[c], y - lineHeight + glyphOffsetY[c], color);
				penX += advances[c];
			}
		} else {
			TextureAssetManager.enqueueCommand(new TextCommand(this, run, x, y, color, scale));
		}
		return width;
	}

	private void drawGlyph(int c, int x, int y, int color) {
		byte[] pixels = glyphs[c];
		int w = glyphWidths[c];
		for (int row = 0; row < glyphHeights[c]; row++) {
			int py = y + row;
			if (py < Draw.clipTop || py >= Draw.clipBottom) {
				continue;
			}
			for (int column = 0; column < w; column++) {
				int px = x + column;
				if (pixels[column + row * w] != 0 && px >= Draw.clipLeft && px < Draw.clipRight) {
					Draw.targetBuffer[px + py * Draw.width] = color;
				}
			}
		}
	}

	/** Length of the colour tag "@xxx@" starting at i, or 0. */
	private static int tagLength(String text, int i) {
		return text.charAt(i) == '@' && i + 4 < text.length() && text.charAt(i + 4) == '@' ? 5 : 0;
	}

	private static String stripTags(String text) {
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			int tag = tagLength(text, i);
			if (tag > 0) {
				i += tag - 1;
			} else {
				plain.append(text.charAt(i));
			}
		}
		return plain.toString();
	}

	private static int tagColor(String tag, int current) {
		switch (tag) {
			case "red": return 0xFF0000;
			case "gre": return 0x00FF00;
			case "blu": return 0x0000FF;
			case "yel": return 0xFFFF00;
			case "cya": return 0x00FFFF;
			case "mag": return 0xFF00FF;
			case "whi": return 0xFFFFFF;
			case "bla": return 0x000000;
			case "lre": return 0xFF9040;
			case "dre": return 0x800000;
			case "dbl": return 0x000080;
			case "or1": return 0xFFB000;
			case "or2": return 0xFF7000;
			case "or3": return 0xFF3000;
			case "gr1": return 0xC0FF00;
			case "gr2": return 0x80FF00;
			case "gr3": return 0x40FF00;
			default: return current;
		}
	}

	/** One run of text in one colour, drawn glyph by glyph from the font's glyph textures. */
	private static final class TextCommand extends RenderCommand {
		private final Font2 font;
		private final String text;
		private final int x;
		private final int y;
		private final int color;
		private final float scale;

		TextCommand(Font2 font, String text, int x, int y, int color, float scale) {
			this.font = font;
			this.text = text;
			this.x = x;
			this.y = y;
			this.color = color;
			this.scale = scale;
		}

		@Override
		public void render(InterfacePrimitiveRenderer r, int viewportH) {
			float penX = x;
			for (int i = 0; i < text.length(); i++) {
				int c = text.charAt(i) & 0xFF;
				Texture glyph = TextureAssetManager.getModelTexture(font, c);
				if (glyph != null) {
					r.drawQuad(glyph, penX + font.glyphOffsetX[c] * scale,
							y + (font.glyphOffsetY[c] - font.lineHeight) * scale,
							font.glyphWidths[c] * scale, font.glyphHeights[c] * scale,
							0xFF000000 | color, true);
				}
				penX += font.advances[c] * scale;
			}
		}

		@Override
		public String describe() {
			return "text(" + x + "," + y + ",\"" + text + "\")";
		}
	}
}
