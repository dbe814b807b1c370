/*
 * Draws 2D interface primitives (flat, textured and gradient quads, rotated quads and textured
 * rings) with a shader and two dynamic meshes that are built on first use. Drawing must be
 * bracketed by begin and end: isReady checks the drawing flag, so calls outside the bracket are
 * silently dropped. Callers pass top-left-origin interface coordinates, which are flipped to
 * bottom-left GL space with screenHeight. Clipping is done in software for drawQuadUv and through
 * a GL scissor scaled to the back buffer for everything else. Text quads can be batched, and any
 * other draw, clip change, flush or end forces the batch out first, so draw order is kept.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes.Usage;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.Disposable;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.chattrace.ChatTrace;

import java.util.Arrays;

public final class InterfacePrimitiveRenderer implements Disposable {
	private static final int QUAD_VERTEX_COUNT = 4;
	private static final int QUAD_INDEX_COUNT = 6;
	private static final int ARC_SEGMENT_COUNT = 18;
	/**
	 * One center vertex plus rim vertices for segments 0 through 18; segment 18 lands on segment 0
	 * and closes the fan, giving 20 vertices.
	 */
	private static final int ARC_VERTEX_COUNT = ARC_SEGMENT_COUNT + 2;
	private static final int ARC_INDEX_COUNT = 6;
	/**
	 * Each vertex is six floats (x, y, depth, packed color, u, v), so one quad is 24 floats.
	 */
	private static final int QUAD_FLOAT_COUNT = QUAD_VERTEX_COUNT * 6;
	/**
	 * quadMesh is sized for this many quads (256 vertices, 384 indices), and both batched text and
	 * single quads share it.
	 */
	private static final int MAX_BATCH_SIZE = 64;
	private static final float TWO_PI = (float)(Math.PI * 2.0D);

	private final Matrix4 projectionMatrix = new Matrix4();
	private final float[] quadVertices = new float[QUAD_FLOAT_COUNT];
	private final float[] arcVertices = new float[ARC_VERTEX_COUNT * 6];
	/**
	 * batchTextures is parallel to batchVertices: slot i holds the texture for the 24 floats at i
	 * * QUAD_FLOAT_COUNT.
	 */
	private final float[] batchVertices = new float[MAX_BATCH_SIZE * QUAD_FLOAT_COUNT];
	private final Texture[] batchTextures = new Texture[MAX_BATCH_SIZE];
	private int batchCount;
	/**
	 * A batch holds one contrast value, because u_textContrast is set per flush and not per quad.
	 */
	private float batchTextContrast;
	/**
	 * Only syncBatching turns this on; end and resetBatching turn it off, so each begin starts
	 * unbatched.
	 */
	private boolean batchingEnabled;

	private ShaderProgram shader;
	private Mesh quadMesh;
	private Mesh arcMesh;
	/**
	 * Mesh currently bound to the shader; bindMesh uses it to skip redundant binds, and flush
	 * unbinds it.
	 */
	private Mesh boundMesh;
	private int screenHeight;
	/**
	 * Ratio of back-buffer pixels to interface units, used only to convert clip rectangles into
	 * scissor pixels.
	 */
	private float scaleX;
	private float scaleY;
	/**
	 * Sentinel values that match no real uniform value, so the first bindTextureState after a
	 * shader bind always uploads; NaN in lastTextContrast compares unequal to everything.
	 */
	private int lastRenderType = Integer.MIN_VALUE;
	private boolean drawing;
	private boolean clipEnabled;
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	/**
	 * Written as every vertex's z. With LEQUAL and depth writes on, a fragment deeper than what an
	 * earlier draw left at that pixel is rejected, while equal depths layer in call order.
	 */
	private float depth = 0.5f;
	private float lastTextContrast;

	public static boolean isAvailable() {
		return true;
	}

	/** Glyph textures are distance fields: the fragment shader's text path reads them as one. */
	public static boolean usesDistanceFieldGlyphs() {
		return true;
	}

	public void begin(Matrix4 projection, int screenWidth, int screenHeight) {
		// After the first call this only does null checks. If the shader failed to compile,
		// drawing stays false and every later draw call is a no-op.
		ensureResources();
		if (this.shader == null || !this.shader.isCompiled()) {
			return;
		}

		// Draws anything still batched under the old projection before it is replaced.
		this.flush();
		this.projectionMatrix.set(projection);
		this.screenHeight = screenHeight;
		// Math.max guards against division by zero; for example, an 800-wide interface on a
		// 1600-pixel back buffer gives scaleX 2.
		this.scaleX = (float)Gdx.graphics.getBackBufferWidth() / Math.max(1, screenWidth);
		this.scaleY = (float)Gdx.graphics.getBackBufferHeight() / Math.max(1, screenHeight);
		this.depth = 0.5f;
		this.drawing = true;
		this.clipEnabled = false;

		// Culling is off so that quad winding never hides geometry. The scissor is reset here
		// because begin also drops any clip rectangle.
		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		Gdx.gl.glDepthRangef(0.0f, 1.0f);
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
		// The terrain atlas leaves its mipmapped sampler on unit 0, which would make the glyph
		// textures (no mipmaps) read as empty; the interface reads its textures' own parameters.
		TextureScale.applyDefault(Gdx.gl30);
		Gdx.gl.glDepthMask(true);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.bindShaderState();
	}

	public void end() {
		if (!this.drawing) {
			return;
		}
		this.flush();
		// clearClip runs after the flush, so the disabled scissor never affects quads that were
		// pending.
		this.batchingEnabled = false;
		this.clearClip();
		Gdx.gl.glDisable(GL20.GL_BLEND);
		Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthMask(true);
		this.drawing = false;
	}

	public void flush() {
		this.flushBatch();
		// Unbinding hands the vertex buffers back, so other GL code can draw safely between flush
		// and the next draw call here.
		if (this.boundMesh != null) {
			this.boundMesh.unbind(this.shader);
			this.boundMesh = null;
		}
	}

	void syncBatching() {
		// While GL tracing is enabled, text quads go through the immediate path one by one, and
		// each produces its own draw record.
		this.batchingEnabled = !ChatTrace.enabled();
	}

	void resetBatching() {
		// Batching is disabled before the flush, so nothing can be appended while pending quads
		// are drawn.
		this.batchingEnabled = false;
		this.flushBatch();
	}

	void restoreState() {
		// Re-applies the state begin sets, after other code has touched GL mid-frame. Unlike
		// begin, it keeps the current clip and leaves depth and projection alone.
		if (!this.drawing || this.shader == null || !this.shader.isCompiled()) {
			return;
		}
		this.flush();

		Gdx.gl.glDisable(GL20.GL_CULL_FACE);
		Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
		Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
		Gdx.gl.glDepthRangef(0.0f, 1.0f);
		Gdx.gl.glDepthMask(true);
		TextureScale.applyDefault(Gdx.gl30);
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this.applyClip();
		this.bindShaderState();
	}

	private void bindShaderState() {
		this.shader.bind();
		this.shader.setUniformMatrix("u_projTrans", this.projectionMatrix);
		this.shader.setUniformi("u_texture", 0);
		// Resetting the caches forces u_renderType and u_textContrast to be sent again on the next
		// draw after the program is rebound.
		this.lastRenderType = Integer.MIN_VALUE;
		this.lastTextContrast = Float.NaN;
	}

	public void fillRect(int x, int y, int width, int height, int argb) {
		// The fragment shader multiplies the texel by the vertex color, so a white texture yields
		// the flat argb color.
		Texture tex = whiteTexture();
		if (tex == null) {
			return;
		}
		this.drawQuad(tex, x, y, width, height, argb, false);
	}

	public void setDepth(float depth) {
		this.depth = depth;
	}

	public void drawQuad(Texture texture, float x, float y, float width, float height, int argb, boolean text) {
		// v0 = 1 and v1 = 0 put v = 0 at the interface top edge and v = 1 at the bottom.
		this.drawQuadUv(texture, x, y, width, height, argb, 0.0f, 1.0f, 1.0f, 0.0f, text);
	}

	public void drawQuadUv(Texture texture, float x, float y, float width, float height, int argb,
						   float u0, float v0, float u1, float v1, boolean text) {
		// Width and height are positive past this check, so the clip fractions below never divide
		// by zero.
		if (!this.isReady(texture) || width <= 0.0f || height <= 0.0f) {
			if (ChatTrace.hasActiveCorrelation()) {
				ChatTrace.log("gl.quad.skip", "ready=" + this.isReady(texture)
					+ " width=" + width + " height=" + height + " texturePresent=" + (texture != null),
					"client5.interface-vbo-submit:jadx/m0/c.java:629-917");
			}
			return;
		}

		float left = x;
		float top = y;
		float right = x + width;
		float bottom = y + height;
		float uLeft = u0;
		float uRight = u1;
		float vTop = v1;
		float vBottom = v0;

		// Clipping is done on the CPU, so the quad's UVs shrink along with its geometry and the
		// texture is not squashed.
		if (this.clipEnabled) {
			float clippedLeft = Math.max(left, this.clipX);
			float clippedTop = Math.max(top, this.clipY);
			float clippedRight = Math.min(right, this.clipX + this.clipWidth);
			float clippedBottom = Math.min(bottom, this.clipY + this.clipHeight);
			// A quad with no overlap, or only an edge touching the clip, is dropped entirely.
			if (clippedRight <= clippedLeft || clippedBottom <= clippedTop) {
				if (ChatTrace.hasActiveCorrelation()) {
					ChatTrace.log("gl.quad.clip-reject", "input=" + x + ',' + y + ',' + width + 'x' + height
						+ " clip=" + this.clipX + ',' + this.clipY + ',' + this.clipWidth + 'x' + this.clipHeight
						+ " text=" + text, "client5.interface-vbo-submit:jadx/m0/c.java:629-917");
				}
				return;
			}

			// Example: x = 10, width = 20 and clip from 20 to 120 give clippedLeft 20 and leftFrac
			// 0.5, so with u0 = 0 and u1 = 1, uLeft becomes 0.5.
			float leftFrac = (clippedLeft - left) / width;
			float rightFrac = (clippedRight - left) / width;
			float topFrac = (clippedTop - top) / height;
			float bottomFrac = (clippedBottom - top) / height;
			uLeft = lerp(u0, u1, leftFrac);
			uRight = lerp(u0, u1, rightFrac);
			vTop = lerp(v1, v0, topFrac);
			vBottom = lerp(v1, v0, bottomFrac);
			left = clippedLeft;
			top = clippedTop;
			right = clippedRight;
			bottom = clippedBottom;
		}

		// Flip from top-left interface coordinates to bottom-left GL coordinates.
		float glLeft = left;
		// glTop is the lower GL edge (screenHeight - bottom) and glBottom the upper one; for
		// example, screenHeight 600, top 100 and height 50 give 450 and 500.
		float glTop = this.screenHeight - top - (bottom - top);
		float glRight = right;
		float glBottom = glTop + (bottom - top);
		if (ChatTrace.hasActiveCorrelation()) {
			ChatTrace.log("gl.quad.geometry", "input=" + x + ',' + y + ',' + width + 'x' + height
				+ " output=" + left + ',' + top + ',' + (right - left) + 'x' + (bottom - top)
				+ " gl=" + glLeft + ',' + glTop + ',' + (glRight - glLeft) + 'x' + (glBottom - glTop)
				+ " uv=" + uLeft + ',' + vTop + ',' + uRight + ',' + vBottom
				+ " argb=" + Integer.toUnsignedString(argb)
				+ " text=" + text + " clipEnabled=" + this.clipEnabled,
				"client5.interface-vbo-submit:jadx/m0/c.java:629-917");
		}
		float color = packColor(argb);
		int p = 0;
		// The vertices are written as lower-left, upper-left, upper-right, lower-right, which
		// matches the 0,1,2 / 2,3,0 index pattern built in ensureResources.
		p = putVertex(this.quadVertices, p, glLeft, glTop, color, uLeft, vBottom);
		p = putVertex(this.quadVertices, p, glLeft, glBottom, color, uLeft, vTop);
		p = putVertex(this.quadVertices, p, glRight, glBottom, color, uRight, vTop);
		putVertex(this.quadVertices, p, glRight, glTop, color, uRight, vBottom);

		this.submitQuad(texture, text);
	}

	public void drawColoredRect(int x, int y, int width, int height,
								int bottomLeftArgb, int topLeftArgb, int topRightArgb, int bottomRightArgb) {
		Texture tex = whiteTexture();
		// Unlike drawQuadUv there is no CPU clipping here; an active clip affects this quad only
		// through the scissor test.
		if (!this.isReady(tex) || width <= 0 || height <= 0) {
			return;
		}

		float left = x;
		float top = this.screenHeight - y - height;
		float right = left + width;
		float bottom = top + height;
		int p = 0;
		// Each named corner refers to interface orientation: the first vertex is the GL-lower,
		// interface-bottom left corner, so it takes bottomLeftArgb.
		p = putVertex(this.quadVertices, p, left, top, packColor(bottomLeftArgb), 0.0f, 1.0f);
		p = putVertex(this.quadVertices, p, left, bottom, packColor(topLeftArgb), 0.0f, 0.0f);
		p = putVertex(this.quadVertices, p, right, bottom, packColor(topRightArgb), 1.0f, 0.0f);
		putVertex(this.quadVertices, p, right, top, packColor(bottomRightArgb), 1.0f, 1.0f);
		this.submitQuad(tex, false);
	}

	public void setClipRect(int x, int y, int width, int height) {
		// Skipping an identical rectangle avoids a needless batch flush.
		if (this.clipEnabled && this.clipX == x && this.clipY == y && this.clipWidth == width && this.clipHeight == height) {
			return;
		}
		// Pending quads were clipped against the old rectangle and must be drawn under the old
		// scissor before it changes.
		this.flushBatch();
		this.clipEnabled = true;
		this.clipX = x;
		this.clipY = y;
		this.clipWidth = width;
		this.clipHeight = height;
		this.applyClip();
	}

	private void applyClip() {
		if (!this.clipEnabled) {
			Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
			return;
		}
		applyScissor(this.clipX, this.clipY, this.clipWidth, this.clipHeight,
			this.screenHeight, this.scaleX, this.scaleY);
	}

	static boolean applyScissor(int clipX, int clipY, int clipWidth, int clipHeight,
			int screenHeight, float scaleX, float scaleY) {
		// Example: screenHeight 600, clipY 100, clipHeight 200 and scaleY 2 give top round(500 *
		// 2) = 1000 and bottom round(300 * 2) = 600, so the scissor starts at y 600 with height
		// 400.
		int left = Math.round(clipX * scaleX);
		int right = Math.round(((float)clipX + clipWidth) * scaleX);
		int top = Math.round(((float)screenHeight - clipY) * scaleY);
		int bottom = Math.round(((float)screenHeight - clipY - clipHeight) * scaleY);
		int width = Math.max(0, right - left);
		int height = Math.max(0, top - bottom);
		Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);
		Gdx.gl.glScissor(left, bottom, width, height);
		// Even with zero area the scissor stays enabled, so everything is cut; applyClip ignores
		// this result.
		return width > 0 && height > 0;
	}

	public void clearClip() {
		// Flushing first keeps pending quads under the scissor they were submitted with.
		this.flushBatch();
		this.clipEnabled = false;
		Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST);
	}

	public void drawRotatedQuad(Texture texture, float cx, float cy, float width, float height,
								float rotation, int argb) {
		if (!this.isReady(texture) || width <= 0.0f || height <= 0.0f) {
			return;
		}

		float centerX = cx;
		// Only the center is flipped; the corner offsets are then rotated in GL space by
		// putRotatedVertex.
		float centerY = this.screenHeight - cy;
		float hw = width * 0.5f;
		float hh = height * 0.5f;
		float cos = MathUtils.cos(rotation);
		float sin = MathUtils.sin(rotation);
		float color = packColor(argb);
		int p = 0;
		p = putRotatedVertex(this.quadVertices, p, centerX, centerY, -hw, -hh, cos, sin, color, 0.0f, 1.0f);
		p = putRotatedVertex(this.quadVertices, p, centerX, centerY, -hw, hh, cos, sin, color, 0.0f, 0.0f);
		p = putRotatedVertex(this.quadVertices, p, centerX, centerY, hw, hh, cos, sin, color, 1.0f, 0.0f);
		putRotatedVertex(this.quadVertices, p, centerX, centerY, hw, -hh, cos, sin, color, 1.0f, 1.0f);
		this.submitQuad(texture, false);
	}

	public void drawRing(Texture texture, int x, int y, int width, int height,
						 int u, int v, int thickness, int startAngle, int textureWidth, int textureHeight) {
		if (!this.isReady(texture) || width <= 0 || height <= 0 || textureWidth <= 0 || textureHeight <= 0) {
			return;
		}

		float radius = Math.min(width, height) * 0.5f;
		float cx = x + width * 0.5f;
		float cy = this.screenHeight - (y + height * 0.5f);
		float baseAngle = startAngle * 0.0030679617f;
		float baseCos = MathUtils.cos(baseAngle);
		float baseSin = MathUtils.sin(baseAngle);
		// Example for ringRadius: radius 32, thickness 256 and textureWidth 128 give 32 * 1 / 128
		// = 0.25 texture units around (centerU, centerV).
		float centerU = u / (float)textureWidth;
		float centerV = v / (float)textureHeight;
		// The same texture-space radius is used for both u and v.
		float ringRadius = radius * (thickness / 256.0f) / textureWidth;
		int p = 0;
		float color = packColor(0xffffffff);
		p = putVertex(this.arcVertices, p, cx, cy, color, centerU, centerV);
		// Positions use the angle rotated by baseAngle, and y is subtracted for screen
		// orientation. The UVs use the unrotated local angle, so the sampled disc turns with
		// startAngle.
		for (int segment = 0; segment <= ARC_SEGMENT_COUNT; segment++) {
			float angle = segment * (TWO_PI / ARC_SEGMENT_COUNT);
			float localCos = MathUtils.cos(angle);
			float localSin = MathUtils.sin(angle);
			float rotatedCos = localCos * baseCos - localSin * baseSin;
			float rotatedSin = localCos * baseSin + localSin * baseCos;
			p = putVertex(this.arcVertices, p,
				cx + radius * rotatedCos,
				cy - radius * rotatedSin,
				color,
				centerU + ringRadius * localCos,
				centerV + ringRadius * localSin);
		}
		// Rings are never batched, so pending text is drawn first to keep draw order.
		this.flushBatch();
		this.bindTextureState(texture, false, 0.0f);
		this.arcMesh.setVertices(this.arcVertices);
		// arcMesh has no index buffer, so the count passed is the vertex count, and the fan
		// follows the vertex order.
		this.renderMesh(this.arcMesh, GL20.GL_TRIANGLE_FAN, ARC_VERTEX_COUNT);
	}

	private boolean isReady(Texture texture) {
		// A compiled shader implies ensureResources has run, so the meshes exist whenever this is
		// true.
		return this.drawing && texture != null && this.shader != null && this.shader.isCompiled();
	}

	private void submitQuad(Texture texture, boolean textMode) {
		// Client.getTextContrast is read for each quad, so a change in contrast between quads is
		// picked up by the flush check below.
		float textContrast = textMode ? Client.getTextContrast() : 0.0f;
		// Non-text quads and unbatched text are drawn at once, after flushing the batch, so
		// blending sees primitives in call order.
		if (!textMode || !this.batchingEnabled) {
			this.flushBatch();
			this.bindTextureState(texture, textMode, textContrast);
			this.quadMesh.setVertices(this.quadVertices);
			if (ChatTrace.hasActiveCorrelation()) {
				ChatTrace.log("gl.quad.draw", "textureHandle=" + texture.getTextureObjectHandle()
					+ " textureSize=" + texture.getWidth() + 'x' + texture.getHeight()
					+ " renderType=" + (textMode ? 1 : 0) + " vertices=" + QUAD_VERTEX_COUNT
					+ " indices=" + QUAD_INDEX_COUNT + " blend=src-alpha_one-minus-src-alpha"
					+ " depthTest=true depthWrite=true depth=" + this.depth,
					"client5.interface-vbo-submit:jadx/m0/c.java:629-917");
			}
			this.renderMesh(this.quadMesh, GL20.GL_TRIANGLES, QUAD_INDEX_COUNT);
			return;
		}
		// The batch is flushed when all 64 slots are full or when the contrast differs from the
		// batch's value.
		if (this.batchCount == MAX_BATCH_SIZE || this.batchTextContrast != textContrast) {
			this.flushBatch();
		}
		this.batchTextContrast = textContrast;
		// The quad is copied out of the scratch quadVertices, because the next draw call
		// overwrites that array.
		System.arraycopy(this.quadVertices, 0, this.batchVertices, this.batchCount * QUAD_FLOAT_COUNT, QUAD_FLOAT_COUNT);
		this.batchTextures[this.batchCount++] = texture;
	}

	private void flushBatch() {
		int quads = this.batchCount;
		if (quads == 0) {
			return;
		}
		// The batch is emptied before drawing, so a failing render cannot leave stale quads to be
		// drawn again.
		this.batchCount = 0;
		try {
			this.quadMesh.setVertices(this.batchVertices, 0, quads * QUAD_FLOAT_COUNT);
			this.bindMesh(this.quadMesh);
			int start = 0;
			// Consecutive quads with the same texture form one draw call; textures A, A, B, A give
			// three calls, with index ranges (0, 12), (12, 6) and (18, 6).
			while (start < quads) {
				Texture texture = this.batchTextures[start];
				int end = start + 1;
				while (end < quads && this.batchTextures[end] == texture) {
					end++;
				}
				this.bindTextureState(texture, true, this.batchTextContrast);
				this.quadMesh.render(this.shader, GL20.GL_TRIANGLES,
					start * QUAD_INDEX_COUNT, (end - start) * QUAD_INDEX_COUNT, false);
				start = end;
			}
		} finally {
			// Clears the texture references even if rendering throws, so the batch never keeps
			// textures alive.
			Arrays.fill(this.batchTextures, 0, quads, null);
		}
	}

	private void renderMesh(Mesh mesh, int primitiveType, int indexCount) {
		this.bindMesh(mesh);
		mesh.render(this.shader, primitiveType, 0, indexCount, false);
	}

	private void bindMesh(Mesh mesh) {
		// Only one mesh is bound at a time; switching meshes unbinds the previous one first.
		if (this.boundMesh == mesh) {
			return;
		}
		if (this.boundMesh != null) {
			this.boundMesh.unbind(this.shader);
		}
		mesh.bind(this.shader);
		this.boundMesh = mesh;
	}

	private void bindTextureState(Texture texture, boolean text, float textContrast) {
		// The texture is bound on every call, without caching; only the uniform uploads are
		// skipped when values repeat.
		texture.bind(0);
		int renderType = text ? 1 : 0;
		if (this.lastRenderType != renderType) {
			this.shader.setUniformi("u_renderType", renderType);
			this.lastRenderType = renderType;
		}
		// The contrast is uploaded only for text, because the non-text shader branch never reads
		// it.
		if (text && this.lastTextContrast != textContrast) {
			this.shader.setUniformf("u_textContrast", textContrast);
			this.lastTextContrast = textContrast;
		}
	}

	private Texture whiteTexture() {
		return TextureAssetManager.getWhiteTexture();
	}

	private void ensureResources() {
		if (this.shader == null) {
			// With libGDX pedantic mode off, setting a uniform that the compiled program lacks is
			// ignored instead of throwing. The global flag is restored in finally, even if
			// construction fails.
			boolean previousPedantic = ShaderProgram.pedantic;
			ShaderProgram.pedantic = false;
			try {
				this.shader = new ShaderProgram(vertexShaderSource(), fragmentShaderSource());
			} finally {
				ShaderProgram.pedantic = previousPedantic;
			}
			// A failed shader is only logged and stays non-null, so it is never rebuilt; begin and
			// every draw then do nothing.
			if (!this.shader.isCompiled()) {
				System.err.println("[InterfacePrimitiveRenderer] shader failed: " + this.shader.getLog());
			}
		}

		if (this.quadMesh == null) {
			this.quadMesh = TextureAssetManager.createDynamicMesh(false, MAX_BATCH_SIZE * QUAD_VERTEX_COUNT,
				MAX_BATCH_SIZE * QUAD_INDEX_COUNT,
				new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
				new VertexAttribute(Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE),
				new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
			// A fixed pattern of two triangles per quad, written once: vertex base v gives v, v+1,
			// v+2, v+2, v+3, v. The largest index, 255, fits in a short.
			short[] indices = new short[MAX_BATCH_SIZE * QUAD_INDEX_COUNT];
			for (int i = 0; i < MAX_BATCH_SIZE; i++) {
				int v = i * QUAD_VERTEX_COUNT;
				int f = i * QUAD_INDEX_COUNT;
				indices[f] = (short)v;
				indices[f + 1] = (short)(v + 1);
				indices[f + 2] = (short)(v + 2);
				indices[f + 3] = (short)(v + 2);
				indices[f + 4] = (short)(v + 3);
				indices[f + 5] = (short)v;
			}
			this.quadMesh.setIndices(indices);
		}

		if (this.arcMesh == null) {
			// Sized for exactly one ring fan, with no indices.
			this.arcMesh = TextureAssetManager.createDynamicMesh(false,
				ARC_VERTEX_COUNT,
				0,
				new VertexAttribute(Usage.Position, 3, ShaderProgram.POSITION_ATTRIBUTE),
				new VertexAttribute(Usage.ColorPacked, 4, ShaderProgram.COLOR_ATTRIBUTE),
				new VertexAttribute(Usage.TextureCoordinates, 2, ShaderProgram.TEXCOORD_ATTRIBUTE + "0"));
		}
	}

	/**
	 * Returns the offset just past the six floats written, so calls can be chained.
	 */
	private int putVertex(float[] vertices, int offset, float x, float y, float color, float u, float v) {
		vertices[offset++] = x;
		vertices[offset++] = y;
		vertices[offset++] = this.depth;
		vertices[offset++] = color;
		vertices[offset++] = u;
		vertices[offset++] = v;
		return offset;
	}

	private int putRotatedVertex(float[] vertices, int offset, float centerX, float centerY,
								 float localX, float localY, float cos, float sin,
								 float color, float u, float v) {
		float x = centerX + localX * cos - localY * sin;
		float y = centerY + localX * sin + localY * cos;
		return this.putVertex(vertices, offset, x, y, color, u, v);
	}

	/**
	 * Reorders the ARGB int into libGDX's r, g, b, a packing; for example, 0x80FF0000 gives r 255,
	 * g 0, b 0, a 128.
	 */
	private static float packColor(int argb) {
		int r = (argb >>> 16) & 0xff;
		int g = (argb >>> 8) & 0xff;
		int b = argb & 0xff;
		int a = (argb >>> 24) & 0xff;
		return Color.toFloatBits(r, g, b, a);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	private static String vertexShaderSource() {
		// libGDX packed colors drop the lowest alpha bit, so full alpha arrives as 254/255, and
		// scaling by 255/254 restores 1.0. Depth in [0,1] is mapped to NDC [-1,1] and multiplied
		// by w, so the window depth equals the depth field.
		return "attribute vec3 a_position;\n"
			+ "attribute vec4 a_color;\n"
			+ "attribute vec2 a_texCoord0;\n"
			+ "uniform mat4 u_projTrans;\n"
			+ "varying vec4 v_color;\n"
			+ "varying vec2 v_texCoords;\n"
			+ "void main() {\n"
			+ "  v_color = a_color;\n"
			+ "  v_color.a = v_color.a * (255.0 / 254.0);\n"
			+ "  v_texCoords = a_texCoord0;\n"
			+ "  gl_Position = u_projTrans * vec4(a_position.xy, 0.0, 1.0);\n"
			+ "  gl_Position.z = (a_position.z * 2.0 - 1.0) * gl_Position.w;\n"
			+ "}\n";
	}

	private static String fragmentShaderSource() {
		// For text, the median of three distance-field channels is smoothed over one pixel with
		// fwidth, which needs the derivatives extension on GLES. Near-transparent fragments are
		// discarded so they do not write depth and block later draws.
		return "#ifdef GL_ES\n"
			+ "#extension GL_OES_standard_derivatives : enable\n"
			+ "precision mediump float;\n"
			+ "#endif\n"
			+ "varying vec4 v_color;\n"
			+ "varying vec2 v_texCoords;\n"
			+ "uniform sampler2D u_texture;\n"
			+ "uniform int u_renderType;\n"
			+ "uniform float u_textContrast;\n"
			+ "float median(float r, float g, float b) {\n"
			+ "  return max(min(r, g), min(max(r, g), b));\n"
			+ "}\n"
			+ "void main() {\n"
			+ "  if (u_renderType == 1) {\n"
			+ "    vec3 sdf = texture2D(u_texture, v_texCoords).rgb;\n"
			+ "    float pxR = fwidth(sdf.r);\n"
			+ "    float pxG = fwidth(sdf.g);\n"
			+ "    float pxB = fwidth(sdf.b);\n"
			+ "    float alpha = median(\n"
			+ "      smoothstep(0.5 - pxR, 0.5 + pxR, sdf.r),\n"
			+ "      smoothstep(0.5 - pxG, 0.5 + pxG, sdf.g),\n"
			+ "      smoothstep(0.5 - pxB, 0.5 + pxB, sdf.b));\n"
			+ "    alpha = clamp(alpha * u_textContrast, 0.0, 1.0);\n"
			+ "    gl_FragColor = vec4(v_color.rgb, v_color.a * alpha);\n"
			+ "  } else {\n"
			+ "    vec4 tex = texture2D(u_texture, v_texCoords);\n"
			+ "    gl_FragColor = v_color * tex;\n"
			+ "  }\n"
			+ "  if (gl_FragColor.a < 0.001) discard;\n"
			+ "}\n";
	}

	@Override
	public void dispose() {
		// Flushes first, because the pending batch needs the mesh and shader. The fields are
		// nulled so that a later begin would recreate them.
		this.flush();
		if (this.quadMesh != null) {
			TextureAssetManager.disposeDynamicMesh(this.quadMesh);
			this.quadMesh = null;
		}
		if (this.arcMesh != null) {
			TextureAssetManager.disposeDynamicMesh(this.arcMesh);
			this.arcMesh = null;
		}
		if (this.shader != null) {
			this.shader.dispose();
			this.shader = null;
		}
	}
}
