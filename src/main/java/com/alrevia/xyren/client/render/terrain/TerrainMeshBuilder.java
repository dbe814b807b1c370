/*
 * Turns mesh data into flat vertex streams for terrain drawing, and freezes unchanging meshes into
 * snapshots keyed by a content digest. The public append methods all lead to appendMeshFull or
 * appendMeshCompact. appendMeshFull places, rotates and lights vertices in world space, while
 * appendMeshCompact keeps model space. Both push 15 floats per vertex into the caller's FloatArray
 * and then append a six-corner sprite for each mesh segment. triangleIndexSet gathers the atlas
 * ids the same faces would bind and caches the array on the mesh. FrozenGeometry copies a mesh,
 * hashes it through captureGeometry and DigestWriter, and reserves memory in
 * FrozenGeometryRegistry, whose budget is released once the copy's owner object is collected.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.config.InputSettings;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.MeshData;
import com.alrevia.xyren.client.model.ModelCache.ModelPart;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Builds interleaved terrain vertex data from meshes and freezes static mesh
 * geometry together with a digest of its contents.
 */
public final class TerrainMeshBuilder {
	/**
	 * Holds only static members, so it is never instantiated.
	 */
	private TerrainMeshBuilder() {
	}

	// --- Static-geometry validation and freezing ---

	/** Material index that is drawn with the magenta placeholder color instead of a palette entry. */
	private static final int NO_TINT = 0xBC614E;
	/** Signature value identifying the baked layout. */
	private static final int BAKED_VERTEX_SIG = 120_000;
	/** Vertex and triangle counts of the baked layout. */
	private static final int BAKED_VERTEX_COUNT = 272;
	private static final int BAKED_TRIANGLE_COUNT = 448;
	/** Face range (first inclusive, last exclusive) of the baked layout that gets projected UVs. */
	private static final int SPECIAL_FACE_FIRST = 200;
	/**
	 * Splits the projected range in two: faces below it keep U as is, and faces from here up to
	 * SPECIAL_FACE_LAST have U mirrored.
	 */
	private static final int SPECIAL_FACE_MID = 224;
	private static final int SPECIAL_FACE_LAST = 248;
	/** Layer offset added for the projected faces of the baked layout. */
	private static final float UV_INSET = 0.25f;
	/**
	 * Bumped by every captureGeometry call, including captures whose snapshot is later rejected as
	 * stale.
	 */
	private static final AtomicLong freezeCounter = new AtomicLong();
	/**
	 * Bumped only after a FrozenGeometry has been built and has passed its validity check.
	 */
	private static final AtomicLong captureCounter = new AtomicLong();
	/** Third per-corner sprite attribute. */
	private static final float SPRITE_DEPTH = -2.0f;
	/** Corner UVs of the two sprite triangles. */
	private static final float[] SPRITE_CORNERS = {0f, 0f, 1f, 0f, 1f, 1f, 0f, 0f, 1f, 1f, 0f, 1f};

	/**
	 * Streams every mesh value that can change the emitted vertices into the digest in a fixed
	 * order. Arrays go in with a length prefix, and -1 stands for null. This keeps a null array
	 * apart from an empty one and stops the values of one array from being read as the start of
	 * the next. The topology flag chooses which per-face texture ids are hashed.
	 */
	static void captureGeometry(DigestWriter writer, MeshData mesh, boolean useSecondaryTopology) {
		freezeCounter.incrementAndGet();
		writer.putInt(mesh.vertexCount);
		writer.putInt(mesh.triangleCount);
		// The baked signature is hashed only for the baked layout, since only that layout changes
		// how faces 200 to 247 get their UVs.
		if (isBakedVertexLayout(mesh)) writer.putInt(BAKED_VERTEX_SIG);
		for (int i = 0; i < mesh.vertexCount; i++) {
			writer.putInt(Float.floatToRawIntBits(mesh.vertexX(i)));
			writer.putInt(Float.floatToRawIntBits(mesh.vertexY(i)));
			// The fourth value is the height the world appender actually uses, so a mesh whose
			// heights come from its height provider hashes differently from one using plain Y.
			writer.putInt(Float.floatToRawIntBits(heightOrY(mesh, i)));
			writer.putInt(Float.floatToRawIntBits(mesh.vertexZ(i)));
		}
		writer.putInts(mesh.indexA);
		writer.putInts(mesh.indexB);
		writer.putInts(mesh.indexC);
		// Color arrays are hashed both as raw indices and as resolved palette colors, so a palette
		// change alters the digest even when the indices stay the same.
		writer.putColors(mesh.fallbackIndex);
		writer.putColors(mesh.materialA);
		writer.putColors(mesh.materialB);
		writer.putColors(mesh.materialC);
		writer.putInts(mesh.faceFlags);
		writer.putInts(mesh.faceAlpha);
		writer.putInts(mesh.triangleSlots);
		writer.putInts(mesh.uvSource);
		writer.putInts(mesh.uvSourceB);
		writer.putInts(mesh.uvSourceC);
		writer.putInt(mesh.tintIndices == null ? -1 : mesh.tintIndices.length);
		if (mesh.tintIndices != null) for (byte value : mesh.tintIndices) writer.putInt(value);
		writer.putInt(mesh.triangleParams == null ? -1 : mesh.triangleParams.length);
		if (mesh.triangleParams != null) for (float[] values : mesh.triangleParams) writer.putFloats(values);
		for (int i = 0; i < mesh.triangleCount; i++) {
			// For each face, the texture id, its UV scale (only when textured), the flags and the
			// depth offset are hashed exactly as appendMeshFull will read them.
			int texture = mesh.triangleTexture(i, useSecondaryTopology);
			writer.putInt(texture);
			if (texture != -1) writer.putInt(Float.floatToRawIntBits(TextureScale.scaleFor(Math.abs(texture))));
			writer.putInt(mesh.triangleFlags(i));
			writer.putInt(Float.floatToRawIntBits(depthOffset(mesh, i)));
		}
		// Segments are walked from the head through next. The face mask is then hashed for every
		// face but read only from the head segment, matching the mask test in the appenders.
		MeshData.MeshSegment segment = mesh.segments();
		if (segment != null) {
			for (MeshData.MeshSegment current = segment; current != null; current = current.next) {
				writer.putInt(current.index);
				writer.putInt(current.color);
				writer.putInt(Float.floatToRawIntBits(current.offsetX));
				writer.putInt(Float.floatToRawIntBits(mesh.segmentScale(current)));
				writer.putInt(Float.floatToRawIntBits(current.offsetZ));
				writer.putInt(Float.floatToRawIntBits(current.uvU));
				writer.putInt(Float.floatToRawIntBits(current.uvV));
			}
			for (int i = 0; i < mesh.triangleCount; i++) writer.putInt(segment.isMasked(i) ? 1 : 0);
		}
	}

	static long getFreezeCount() {
		return freezeCounter.get();
	}

	static long getCaptureCount() {
		return captureCounter.get();
	}

	/**
	 * Reports whether every face indexes a real vertex and has faceAlpha of at least 254, and
	 * whether the palette and sin/cos tables are loaded. It fails as soon as a required array is
	 * null or shorter than triangleCount, so a mesh with zero vertices or triangles is never
	 * valid.
	 */
	static boolean hasValidTopology(MeshData mesh) {
		if (mesh == null || mesh.vertexCount <= 0 || mesh.triangleCount <= 0 || mesh.faceAlpha == null
				|| mesh.faceAlpha.length < mesh.triangleCount || mesh.indexA == null || mesh.indexB == null
				|| mesh.indexC == null || mesh.materialA == null || mesh.indexA.length < mesh.triangleCount
				|| mesh.indexB.length < mesh.triangleCount || mesh.indexC.length < mesh.triangleCount
				|| mesh.materialA.length < mesh.triangleCount || InputSettings.colorPalette == null
				|| InputSettings.sinTable == null || InputSettings.cosTable == null)
			return false;
		for (int i = 0; i < mesh.triangleCount; i++) {
			int a = mesh.indexA[i], b = mesh.indexB[i], c = mesh.indexC[i];
			if (mesh.faceAlpha[i] < 254 || a < 0 || b < 0 || c < 0 || a >= mesh.vertexCount || b >= mesh.vertexCount
					|| c >= mesh.vertexCount)
				return false;
		}
		return true;
	}

	/**
	 * Shared zero-length result for null, empty or index-less meshes; it is returned without being
	 * cached on the mesh.
	 */
	private static final int[] EMPTY_INTS = new int[0];

	/**
	 * Untextured world-space form: with no atlas every face keeps layer 0 and zero UVs, no
	 * contributor set is filled, and faces without blend data get control value 0.
	 */
	public static boolean appendMeshTriangles(FloatArray out, MeshData data, int x, int y, int z, int yaw, int chunkX,
			int chunkY) {
		return appendMeshTextured(out, data, x, y, z, yaw, chunkX, chunkY, null, false, null);
	}

	/**
	 * Adds atlas layers and UVs under the given topology, and records every texture id used into
	 * contributor when one is given.
	 */
	public static boolean appendMeshTextured(FloatArray out, MeshData data, int x, int y, int z, int yaw, int chunkX,
			int chunkY, TerrainAtlas atlas, boolean secondary, IntSet contributor) {
		return appendMeshTexturedSlot(out, data, x, y, z, yaw, chunkX, chunkY, atlas, secondary, contributor, 0);
	}

	/**
	 * Same as appendMeshTextured, but lets the caller choose the control value written for faces
	 * without blend data.
	 */
	public static boolean appendMeshTexturedSlot(FloatArray out, MeshData data, int x, int y, int z, int yaw, int chunkX,
			int chunkY, TerrainAtlas atlas, boolean secondary, IntSet contributor, int unboundMarker) {
		return appendMeshFull(out, data, x, y, z, yaw, chunkX, chunkY, atlas, null, secondary, contributor, unboundMarker);
	}

	/**
	 * Layers come from the capture set instead of an atlas, no contributor set is filled, and the
	 * chunk coordinates are passed as zero.
	 */
	static boolean appendMeshCapture(FloatArray out, MeshData data, int x, int y, int z, int yaw,
			TerrainAtlas.CaptureSet atlas, boolean secondary, int unboundMarker) {
		return appendMeshFull(out, data, x, y, z, yaw, 0, 0, null, atlas, secondary, null, unboundMarker);
	}

	/**
	 * Emits three vertices per drawable face, placed at (x, y, z) after a yaw turn about the
	 * vertical axis, then one sprite per segment. It first builds smoothed vertex normals from all
	 * in-range faces. Then, for each face, it decides whether to skip it and picks its corner
	 * colors, UVs, atlas layer and control value. Returns true when the mesh has segments or any
	 * drawn face with faceAlpha between 1 and 253.
	 */
	private static boolean appendMeshFull(FloatArray out, MeshData data, int x, int y, int z, int yaw, int chunkX,
			int chunkY, TerrainAtlas atlas, TerrainAtlas.CaptureSet capture, boolean secondary,
			IntSet contributor, int unboundMarker) {
		// Nothing is appended for a null or empty mesh, so a false result here cannot be told
		// apart from an opaque mesh that did emit vertices.
		if (data == null || data.vertexCount <= 0 || data.triangleCount <= 0)
			return false;
		int[] indexA = data.indexA, indexB = data.indexB, indexC = data.indexC;
		int[] materialA = data.materialA, materialB = data.materialB, materialC = data.materialC;
		int[] faceAlpha = data.faceAlpha;
		int[] palette = InputSettings.colorPalette;
		// Missing topology, base materials, palette or trig tables abort before anything is
		// appended, so this check never leaves a partial mesh in out.
		if (indexA == null || indexB == null || indexC == null
				|| materialA == null || palette == null || InputSettings.sinTable == null
				|| InputSettings.cosTable == null)
			return false;
		MeshData.MeshSegment segments = data.segments();
		// Any segment forces the translucent result, since sprites are always appended after the
		// faces.
		boolean translucent = segments != null;
		// Yaw is reduced to 0..2047 to index the trig tables; for example 2048 wraps to 0 and
		// skips rotation altogether.
		int angle = yaw & 2047;
		boolean rotate = angle != 0;
		// Table values are treated as fixed point with 65536 as one. The no-rotation case uses cos
		// 65536 and sin 0, so the sprite placement below needs no branch.
		int sx = rotate ? InputSettings.sinTable[angle] : 0;
		int cx = rotate ? InputSettings.cosTable[angle] : 65536;
		boolean textured = atlas != null || capture != null;
		// Texture id 65535 stands for untextured faces, and its layer is the one every face starts
		// from.
		float defaultLayer = capture != null ? capture.layerFor(65535) : atlas == null ? 0 : atlas.layerOf(65535);
		int[] uvSlots = data.triangleSlots;
		byte[] tintIndices = data.tintIndices;
		// Scratch buffer reused for every computed UV basis; each basis is copied into locals.
		float[] uvBasis = new float[6];
		int vertexCount = data.vertexCount, triangleCount = data.triangleCount;
		// Checked once per call; only the baked layout sends faces 200 to 247 through planar
		// projection.
		boolean baked = isBakedVertexLayout(data);
		// Accumulate unnormalised face normals per vertex.
		float[] accumulatedNx = new float[vertexCount], accumulatedNy = new float[vertexCount];
		float[] accumulatedNz = new float[vertexCount];
		for (int face = 0; face < triangleCount; face++) {
			int aIndex = indexA[face], bIndex = indexB[face], cIndex = indexC[face];
			if (aIndex < 0 || bIndex < 0 || cIndex < 0 || aIndex >= vertexCount
					|| bIndex >= vertexCount || cIndex >= vertexCount)
				continue;
			float ax = data.vertexX(aIndex), ay = data.vertexY(aIndex),
					az = data.vertexZ(aIndex);
			float e1x = data.vertexX(bIndex) - ax, e1y = data.vertexY(bIndex) - ay,
					e1z = data.vertexZ(bIndex) - az;
			float e2x = data.vertexX(cIndex) - ax, e2y = data.vertexY(cIndex) - ay,
					e2z = data.vertexZ(cIndex) - az;
			// This is e2 × e1 left unnormalised, so larger faces weigh more in the shared vertex
			// normals; faces with bad indices add nothing.
			float faceX = e1z * e2y - e1y * e2z, faceY = e1x * e2z - e1z * e2x,
					faceZ = e1y * e2x - e1x * e2y;
			accumulatedNx[aIndex] += faceX;
			accumulatedNy[aIndex] += faceY;
			accumulatedNz[aIndex] += faceZ;
			accumulatedNx[bIndex] += faceX;
			accumulatedNy[bIndex] += faceY;
			accumulatedNz[bIndex] += faceZ;
			accumulatedNx[cIndex] += faceX;
			accumulatedNy[cIndex] += faceY;
			accumulatedNz[cIndex] += faceZ;
		}
		// A face with an out-of-range index, masked by the head segment, or with faceAlpha of 254
		// or more is skipped entirely and emits no vertices.
		triangle: for (int face = 0; face < triangleCount; face++) {
			int a = indexA[face], b = indexB[face], c = indexC[face];
			if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount)
				continue;
			if (segments != null && segments.isMasked(face))
				continue;
			if (faceAlpha != null && face < faceAlpha.length && faceAlpha[face] >= 254)
				continue;
			// Any drawn face with partial alpha marks the whole mesh translucent; a faceAlpha of 0
			// counts as opaque.
			if (faceAlpha != null && face < faceAlpha.length && faceAlpha[face] > 0
					&& faceAlpha[face] < 254)
				translucent = true;
			// Maps faceAlpha linearly from 1 down to 0: a value of 0 gives 1.0, and 128 gives
			// 127/255, about 0.498.
			float alpha = faceAlpha == null || face >= faceAlpha.length ? 1f :
					(255 - faceAlpha[face]) * 0.003_921_569f;
			// Face type 1 draws one flat color. Other types take a color per corner, and a missing
			// B or C array falls back to the base material.
			int faceType = data.faceFlags == null || face >= data.faceFlags.length ? 0 :
					data.faceFlags[face] & 3;
			int materialIndexA, materialIndexB, materialIndexC;
			if (faceType == 1) {
				materialIndexA = materialIndexB = materialIndexC = materialA[face];
			} else {
				// The names are crossed: vertex a receives materialA, b receives materialB and c
				// receives materialC, through the C, B and A locals.
				materialIndexC = materialA[face];
				materialIndexB = materialB != null ? materialB[face] : materialA[face];
				materialIndexA = materialC != null ? materialC[face] : materialA[face];
			}
			// A negative base material swaps in the face's fallback for all three corners; without
			// a usable fallback the face is dropped.
			if (materialIndexC < 0) {
				int fallback = data.fallbackIndex == null || face >= data.fallbackIndex.length ? -1 :
						data.fallbackIndex[face];
				if (fallback < 0)
					continue triangle;
				materialIndexA = materialIndexB = materialIndexC = fallback;
			}

			// Set to 1 for a negative texture slot, which later makes all three corners white
			// instead of palette-colored.
			int marker = 0;
			// Stays 65535 for faces that bind no texture, so the contributor set records the
			// untextured id for them.
			int textureIndex = 65535;
			float u0 = 0, v0 = 0, u1 = 0, v1 = 0, u2 = 0, v2 = 0;
			float layer = defaultLayer;
			// For baked faces the UVs are planar projections, and the layer is the default layer
			// shifted by UV_INSET. The texture id, marker and scale stay untouched.
			if (baked && face >= SPECIAL_FACE_FIRST && face < SPECIAL_FACE_LAST) {
				// Planar projection from model x/y; the second half of the range is mirrored in U.
				float unwrap = face < SPECIAL_FACE_MID ? 1f : -1f;
				float u0b = scaleU(data.vertexX(a), unwrap), u1b = scaleU(data.vertexX(b), unwrap),
						u2b = scaleU(data.vertexX(c), unwrap);
				float v0b = scaleV(data.vertexY(a)), v1b = scaleV(data.vertexY(b)),
						v2b = scaleV(data.vertexY(c));
				u0 = u0b;
				v0 = v0b;
				u1 = u1b;
				v1 = v1b;
				u2 = u2b;
				v2 = v2b;
				layer += UV_INSET;
			} else if (textured) {
				// -1 means no texture; any other negative slot names texture -slot and sets the
				// marker.
				int slot = data.triangleTexture(face, secondary);
				if (slot != -1) {
					int id = slot < 0 ? -slot : slot;
					boolean uvValid = false;
					if (data.triangleParams != null && face < data.triangleParams.length
							&& data.triangleParams[face] != null && data.triangleParams[face].length >= 6
							&& allFinite(data.triangleParams[face])) {
						// Explicit per-triangle UVs.
						u0 = data.triangleParams[face][0];
						v0 = data.triangleParams[face][1];
						u1 = data.triangleParams[face][2];
						v1 = data.triangleParams[face][3];
						u2 = data.triangleParams[face][4];
						v2 = data.triangleParams[face][5];
						uvValid = true;
					} else {
						// UVs derived from the texture-space triangle referenced by the face's slot.
						int uvSlot = resolveIndex(uvSlots, face);
						// Derived UVs are tried only when the tint byte for the UV slot is 0. A
						// missing or out-of-range tint reads as 16 and so falls through to the
						// fixed UVs.
						if (byteOr16(tintIndices, uvSlot) == 0 && data.uvSource != null && uvSlot >= 0
								&& uvSlot < data.uvSource.length
								&& computeUvBasis(data, uvSlot, a, b, c, vertexCount, uvBasis)) {
							u0 = uvBasis[0];
							v0 = uvBasis[1];
							u1 = uvBasis[2];
							v1 = uvBasis[3];
							u2 = uvBasis[4];
							v2 = uvBasis[5];
							uvValid = true;
						} else {
							// Fixed default UVs.
							u0 = 0;
							v0 = 1;
							u1 = 1;
							v1 = 1;
							u2 = 0;
							v2 = 0;
							uvValid = true;
						}
					}
					// All three UV branches set uvValid, so every textured face gets its scale,
					// layer, marker and id here.
					if (uvValid && id >= 0) {
						float scale = TextureScale.scaleFor(id);
						if (scale != 1.0f) {
							u0 *= scale;
							v0 *= scale;
							u1 *= scale;
							v1 *= scale;
							u2 *= scale;
							v2 *= scale;
						}
						// atlas is dereferenced only when capture is null, and textured guarantees
						// that one of the two is present.
						layer = capture != null ? capture.layerFor(id) : atlas.layerOf(id);
						marker = slot < 0 ? 1 : 0;
						textureIndex = id;
					}
				}
			}
			// Every face that reaches this point adds exactly one id, and 65535 when no texture
			// was bound.
			if (contributor != null)
				contributor.add(textureIndex);

			float nx0 = accumulatedNx[a], ny0 = accumulatedNy[a], nz0 = accumulatedNz[a];
			float nx1 = accumulatedNx[b], ny1 = accumulatedNy[b], nz1 = accumulatedNz[b];
			float nx2 = accumulatedNx[c], ny2 = accumulatedNy[c], nz2 = accumulatedNz[c];
			// The depth offset shifts model Z before rotation; see depthOffset for its sign and
			// scale.
			float depthOffset = depthOffset(data, face);
			int priority = data.blendA == null ? 0 : data.blendA[face];
			int onlyTrianglesRendered = data.blendB == null ? 0 : data.blendB[face] & 255;
			// Packs blendC's low byte shifted up five bits, ORed with blendA unmasked, plus
			// blendB's low byte as a fraction. Example: blendC 2, blendA 3 and blendB 128 give
			// controlByte 67 and a control value of -67.5. When both parts are zero, the caller's
			// unboundMarker is written instead.
			int controlByte = (data.blendC == null ? 0 : data.blendC[face] & 255) << 5 | priority;
			float controlCode = controlByte == 0 && onlyTrianglesRendered == 0 ? unboundMarker :
					-(controlByte + onlyTrianglesRendered / 256f);
			// Corners go out in a, b, c order. A marked face passes color -1, so all three corners
			// come out white.
			appendVertexWorld(out, data, a, marker != 0 ? -1 : materialIndexC, palette, x, y, z, rotate, sx, cx, depthOffset,
					u0, v0, layer, alpha, nx0, ny0, nz0, controlCode, data.triangleFlags(face));
			appendVertexWorld(out, data, b, marker != 0 ? -1 : materialIndexB, palette, x, y, z, rotate, sx, cx, depthOffset,
					u1, v1, layer, alpha, nx1, ny1, nz1, controlCode, data.triangleFlags(face));
			appendVertexWorld(out, data, c, marker != 0 ? -1 : materialIndexA, palette, x, y, z, rotate, sx, cx, depthOffset,
					u2, v2, layer, alpha, nx2, ny2, nz2, controlCode, data.triangleFlags(face));
		}

		// Sprites get the same yaw as the faces: the offset (offsetX, offsetZ) is turned by the
		// table cosine and sine and then added to x and z. Height is y plus the segment scale.
		for (MeshData.MeshSegment segment = segments; segment != null; segment = segment.next) {
			// Example: with no yaw, rx is 1 and rz is 0, so a segment at offset (8, 3) lands at (x
			// + 8, z + 3).
			float rx = cx / 65536f, rz = sx / 65536f;
			float wx = x + segment.offsetX * rx + segment.offsetZ * rz;
			float wz = z + segment.offsetZ * rx - segment.offsetX * rz;
			appendSpriteQuad(out, segment, wx, y + data.segmentScale(segment), wz, unboundMarker);
		}
		return translucent;
	}

	/** Recognises the one mesh layout whose faces 200..247 get projected UVs. */
	private static boolean isBakedVertexLayout(MeshData data) {
		// The signature is checked only after both counts match exactly, so other meshes never
		// reach the signature call.
		return data.vertexCount == BAKED_VERTEX_COUNT
				&& data.triangleCount == BAKED_TRIANGLE_COUNT
				&& data.signature() == BAKED_VERTEX_SIG;
	}

	/**
	 * Maps model X to U around a center of 0.5, and unwrap -1 mirrors it. Example: X 70.4 gives
	 * 1.0, or 0.0 when mirrored.
	 */
	private static float scaleU(float value, float unwrap) {
		return 0.5f + value * unwrap / 140.8f;
	}

	/**
	 * Maps model Y to V with -211.2 at 0; for example, Y -30.72 gives 1.0.
	 */
	private static float scaleV(float value) {
		return (value + 211.2f) / 180.48f;
	}

	/**
	 * Collect the atlas ids a baked mesh would use, without building geometry.
	 */
	public static void collectStaticIndices(MeshData data, IntSet out) {
		// Reads the global topology flag, so the result follows whatever
		// InputSettings.secondaryTopology holds at call time.
		addIndicesTo(data, out, InputSettings.secondaryTopology);
	}

	/**
	 * Does nothing for a null set; otherwise it adds every id from the cached face scan.
	 */
	static void addIndicesTo(MeshData data, IntSet out, boolean secondary) {
		if (out == null)
			return;
		for (int id : triangleIndexSet(data, secondary))
			out.add(id);
	}

	/**
	 * Lists the distinct texture ids a mesh binds under one topology, after the same face skips
	 * appendMeshFull applies. Untextured faces give 65535 and textured ones give the absolute slot
	 * value. The array is cached on the mesh and returned as is on later calls, so a later change
	 * to the mesh is not seen while the cached array is set.
	 */
	static int[] triangleIndexSet(MeshData data, boolean secondary) {
		if (data == null || data.vertexCount <= 0 || data.triangleCount <= 0)
			return EMPTY_INTS;
		// The result is cached on the mesh, once per topology variant.
		int[] cached = secondary ? data.cachedPrimary : data.cachedSecondary;
		// The secondary variant is kept in cachedPrimary and the primary variant in
		// cachedSecondary, and the store at the end uses the same crossing.
		if (cached != null)
			return cached;
		int[] indexA = data.indexA, indexB = data.indexB, indexC = data.indexC;
		if (indexA == null || indexB == null || indexC == null)
			return EMPTY_INTS;
		// IntSet drops duplicates, so each id appears once however many faces use it.
		IntSet indices = new IntSet(8);
		MeshData.MeshSegment segment = data.segments();
		int[] faceAlpha = data.faceAlpha;
		int[] uvSlots = data.triangleSlots;
		byte[] tintIndices = data.tintIndices;
		float[] basis = new float[6];
		int vertexCount = data.vertexCount, triangleCount = data.triangleCount;

		for (int face = 0; face < triangleCount; face++) {
			int a = indexA[face], b = indexB[face], c = indexC[face];
			if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount)
				continue;
			if (segment != null && segment.isMasked(face))
				continue;
			if (faceAlpha != null && face < faceAlpha.length && faceAlpha[face] >= 254)
				continue;
			int slot = data.triangleTexture(face, secondary);
			if (slot == -1)
				indices.add(65535);
			else {
				// -slot stays negative only for Integer.MIN_VALUE, which the id check then drops.
				int id = slot < 0 ? -slot : slot;
				if (id >= 0) {
					// Every UV path (explicit, derived or default) binds the texture.
					boolean bound = false;
					if (data.triangleParams != null && face < data.triangleParams.length
							&& data.triangleParams[face] != null && data.triangleParams[face].length >= 6
							&& allFinite(data.triangleParams[face]))
						bound = true;
					else {
						int uv = resolveIndex(uvSlots, face);
						if (byteOr16(tintIndices, uv) == 0 && data.uvSource != null
								&& uv >= 0 && uv < data.uvSource.length
								&& computeUvBasis(data, uv, a, b, c,
								vertexCount, basis))
							bound = true;
						else
							bound = true;
					}
					if (bound)
						indices.add(id);
				}
			}
		}
		// Array order follows IntSet iteration, not face order.
		int[] exported = intSetToArray(indices);
		if (secondary)
			data.cachedPrimary = exported;
		else
			data.cachedSecondary = exported;
		return exported;
	}

	/**
	 * Copies the set into an exact-size array; a null or empty set returns the shared empty array.
	 */
	private static int[] intSetToArray(IntSet source) {
		if (source == null || source.size == 0)
			return EMPTY_INTS;
		int[] storage = new int[source.size];
		int count = 0;
		for (IntSet.IntSetIterator iter = source.iterator(); iter.hasNext;)
			storage[count++] = iter.next();
		// The trim runs only if iteration yielded fewer entries than size reported.
		if (count == storage.length)
			return storage;
		int[] exact = new int[count];
		System.arraycopy(storage, 0, exact, 0, count);
		return exact;
	}

	/** Append a mesh in model space, without translation or rotation. */
	public static void appendMeshCompact(FloatArray out, MeshData data, TerrainAtlas atlas, boolean secondary,
			IntSet contributor) {
		// Model-space counterpart of appendMeshFull, without placement, rotation, depth offset,
		// baked projection, smoothed normals or blend control. Each vertex carries its own index
		// in the packed flags slot and 0 as its control value. Sprites sit at their raw offsets
		// with marker 0.
		if (data == null || data.vertexCount <= 0 || data.triangleCount <= 0)
			return;
		int[] indexA = data.indexA, indexB = data.indexB, indexC = data.indexC;
		int[] materialA = data.materialA, materialB = data.materialB, materialC = data.materialC;
		int[] fallbacks = data.fallbackIndex, faceFlags = data.faceFlags, faceAlpha = data.faceAlpha;
		int[] palette = InputSettings.colorPalette;
		if (indexA == null || indexB == null || indexC == null || materialA == null || palette == null)
			return;
		// Without an atlas, every face keeps layer 0 and zero UVs, and no texture lookup happens.
		boolean textured = atlas != null;
		float defaultLayer = atlas == null ? 0 : atlas.layerOf(65535);
		int[] uvSlots = data.triangleSlots;
		byte[] tintIndices = data.tintIndices;
		float[] basis = new float[6];
		int vertexCount = data.vertexCount, triangleCount = data.triangleCount;
		MeshData.MeshSegment segments = data.segments();
		// Face skips, alpha, corner materials, fallback and UV selection mirror appendMeshFull, so
		// the two paths agree on which faces are drawn and how they are colored.
		triangle: for (int face = 0; face < triangleCount; face++) {
			int a = indexA[face], b = indexB[face], c = indexC[face];
			if (a < 0 || b < 0 || c < 0 || a >= vertexCount || b >= vertexCount || c >= vertexCount)
				continue;
			if (segments != null && segments.isMasked(face))
				continue;
			if (faceAlpha != null && face < faceAlpha.length && faceAlpha[face] >= 254)
				continue;
			float alpha = faceAlpha == null || face >= faceAlpha.length ? 1f :
					(255 - faceAlpha[face]) * 0.003_921_569f;
			int faceType = faceFlags == null || face >= faceFlags.length ? 0 : faceFlags[face] & 3;
			int materialIndexA;
			int materialIndexB, materialIndexC;
			if (faceType == 1) {
				materialIndexA = materialIndexB = materialIndexC = materialA[face];
			} else {
				materialIndexC = materialA[face];
				materialIndexB = materialB != null ? materialB[face] : materialA[face];
				materialIndexA = materialC != null ? materialC[face] : materialA[face];
			}
			if (materialIndexC < 0) {
				int fallback = fallbacks == null || face >= fallbacks.length ? -1 : fallbacks[face];
				if (fallback < 0)
					continue triangle;
				materialIndexA = materialIndexB = materialIndexC = fallback;
			}

			boolean fieldUse = false;
			int textureIndex = 65535;
			float u0 = 0, v0 = 0, u1 = 0, v1 = 0, u2 = 0, v2 = 0;
			float layer = defaultLayer;
			if (textured) {
				int slot = data.triangleTexture(face, secondary);
				if (slot != -1) {
					int id = slot < 0 ? -slot : slot;
					boolean uvValid = false;
					if (data.triangleParams != null && face < data.triangleParams.length
							&& data.triangleParams[face] != null && data.triangleParams[face].length >= 6
							&& allFinite(data.triangleParams[face])) {
						u0 = data.triangleParams[face][0];
						v0 = data.triangleParams[face][1];
						u1 = data.triangleParams[face][2];
						v1 = data.triangleParams[face][3];
						u2 = data.triangleParams[face][4];
						v2 = data.triangleParams[face][5];
						uvValid = true;
					} else {
						int uvSlot = resolveIndex(uvSlots, face);
						if (byteOr16(tintIndices, uvSlot) == 0 && data.uvSource != null && uvSlot >= 0
								&& uvSlot < data.uvSource.length
								&& computeUvBasis(data, uvSlot, a, b, c,
								vertexCount, basis)) {
							u0 = basis[0];
							v0 = basis[1];
							u1 = basis[2];
							v1 = basis[3];
							u2 = basis[4];
							v2 = basis[5];
							uvValid = true;
						} else {
							u0 = 0;
							v0 = 1;
							u1 = 1;
							v1 = 1;
							u2 = 0;
							v2 = 0;
							uvValid = true;
						}
					}
					if (uvValid && id >= 0) {
						float scale = TextureScale.scaleFor(id);
						if (scale != 1.0f) {
							u0 *= scale;
							v0 *= scale;
							u1 *= scale;
							v1 *= scale;
							u2 *= scale;
							v2 *= scale;
						}
						layer = atlas.layerOf(id);
						fieldUse = slot < 0;
						textureIndex = id;
					}
				}
			}
			if (contributor != null)
				contributor.add(textureIndex);
			// Positions use plain vertex Y, not heightOrY, so a height provider has no effect
			// here.
			appendVertexLit(out, data, a, fieldUse ? -1 : materialIndexC, palette, alpha, u0, v0, layer, data.triangleFlags(face));
			appendVertexLit(out, data, b, fieldUse ? -1 : materialIndexB, palette, alpha, u1, v1, layer, data.triangleFlags(face));
			appendVertexLit(out, data, c, fieldUse ? -1 : materialIndexA, palette, alpha, u2, v2, layer, data.triangleFlags(face));
		}

		// Sprite height is the segment scale alone, with no base offset.
		for (MeshData.MeshSegment segment = segments; segment != null; segment = segment.next)
			appendSpriteQuad(out, segment, segment.offsetX, data.segmentScale(segment), segment.offsetZ, 0);
	}

	/**
	 * Emits a segment as two triangles sharing one center position; the corner
	 * UVs tell the corners apart.
	 */
	private static void appendSpriteQuad(FloatArray out, MeshData.MeshSegment segment, float centerX,
			float centerY, float centerZ, int marker) {
		// Red is taken from all bits above 16, and green and blue from their own bytes, each
		// divided by 255.
		float red = (segment.color >>> 16) / 255.0f, green = (segment.color >>> 8 & 255) / 255.0f,
				blue = (segment.color & 255) / 255.0f;
		// Six passes over the corner table emit two triangles, (0,0)-(1,0)-(1,1) and
		// (0,0)-(1,1)-(0,1), and every corner carries the same center.
		for (int corner = 0; corner < SPRITE_CORNERS.length; corner += 2) {
			out.add(centerX);
			out.add(centerY);
			out.add(centerZ);
			out.add(red);
			out.add(green);
			out.add(blue);
			// Full alpha comes next, then the segment UV and a zero in the three slots that mesh
			// vertices use for their normal.
			out.add(1f);
			out.add(segment.uvU);
			out.add(segment.uvV);
			out.add(0f);
			// Corner offsets and SPRITE_DEPTH fill the UV and layer slots. The packed flags slot
			// gets 0 and the last slot holds the marker, keeping the 15-float stride.
			out.add(SPRITE_CORNERS[corner]);
			out.add(SPRITE_CORNERS[corner + 1]);
			out.add(SPRITE_DEPTH);
			out.add(0f);
			out.add(marker);
		}
	}

	/**
	 * Writes one model-space vertex of 15 floats: position, color, alpha, a fixed up normal, UV
	 * and layer, the packed index and a zero control value.
	 */
	private static void appendVertexLit(FloatArray out, MeshData data, int index, int color, int[] palette,
			float alpha, float u, float v, float layer, int flags) {
		float x = data.vertexX(index), y = data.vertexY(index), z = data.vertexZ(index);
		// A negative color gives a white corner. Otherwise the color resolves through its low 16
		// bits, and NO_TINT or an index past the palette is drawn magenta. Example: index 0x10005
		// reads palette slot 5.
		int rgb = 0xFFFFFF;
		if (color >= 0) {
			rgb = 0xFF00FF;
			int slot = color & 65535;
			if (color != NO_TINT && slot < palette.length)
				rgb = palette[slot];
		}
		out.add(x);
		out.add(y);
		out.add(z);
		out.add((rgb >> 16 & 255) / 255.0f);
		out.add((rgb >> 8 & 255) / 255.0f);
		out.add((rgb & 255) / 255.0f);
		out.add(alpha);

		// Fixed up-facing normal.
		out.add(0f);
		out.add(1f);
		out.add(0f);
		out.add(u);
		out.add(v);
		out.add(layer);
		// The real vertex index is packed here, unlike the world path, which packs 0.
		out.add(packIndexFlags(index, flags));
		out.add(0f);
	}

	/** True if the first six values are finite. */
	private static boolean allFinite(float[] values) {
		// Reads only the first six values, so callers check for a length of at least 6 first.
		for (int i = 0; i < 6; i++) {
			if (!Float.isFinite(values[i]))
				return false;
		}
		return true;
	}

	/**
	 * Maps a face to its UV slot, and a missing array or a face past its end gives -1. Negative
	 * values other than -1 keep only their low byte, so -2 becomes 254.
	 */
	private static int resolveIndex(int[] slots, int face) {
		if (slots == null || face < 0 || face >= slots.length)
			return -1;
		int value = slots[face];
		return value < 0 && value != -1 ? value & 255 : value;
	}

	/**
	 * Out-of-range or missing tint data reads as 16, which is nonzero and so turns off derived
	 * UVs.
	 */
	private static int byteOr16(byte[] tints, int slot) {
		return tints == null || slot < 0 || slot >= tints.length ? 16 : tints[slot];
	}

	/**
	 * Expresses the triangle's vertices in the UV basis spanned by the
	 * texture-space triangle of {@code slot}. Returns false when the basis is
	 * missing or degenerate.
	 */
	private static boolean computeUvBasis(MeshData data, int slot, int a, int b, int c, int vertexCount,
			float[] output) {
		// Solves each face corner in the frame of the slot's texture triangle P0, P1, P2, with U
		// measured along P1 - P0 and V along P2 - P0. Example: with P0 (0,0,0), P1 (10,0,0) and P2
		// (0,0,10), a corner at (5,0,5) gets U 0.5 and V 0.5.
		int[] bIndices = data.uvSourceB, cIndices = data.uvSourceC;
		if (bIndices == null || cIndices == null || slot >= bIndices.length || slot >= cIndices.length)
			return false;
		int ia0 = data.uvSource[slot], ia1 = bIndices[slot], ia2 = cIndices[slot];
		// Texture-triangle indices past the vertex range fall back to the face's own corners,
		// while negative indices reject the basis.
		if (ia0 >= vertexCount)
			ia0 = a;
		if (ia1 >= vertexCount)
			ia1 = b;
		if (ia2 >= vertexCount)
			ia2 = c;
		if (ia0 < 0 || ia1 < 0 || ia2 < 0)
			return false;
		float baseX = data.vertexX(ia0), baseY = data.vertexY(ia0), baseZ = data.vertexZ(ia0);
		float av = data.vertexX(ia1) - baseX, au = data.vertexY(ia1) - baseY, aw = data.vertexZ(ia1) - baseZ;
		float awX = data.vertexX(ia2) - baseX, avY = data.vertexY(ia2) - baseY, auZ = data.vertexZ(ia2) - baseZ;
		float vx = data.vertexX(a) - baseX, vu = data.vertexY(a) - baseY, vw = data.vertexZ(a) - baseZ;
		float uvB = data.vertexX(b) - baseX, vuB = data.vertexY(b) - baseY, vwB = data.vertexZ(b) - baseZ;
		float uvC = data.vertexX(c) - baseX, vuC = data.vertexY(c) - baseY, vwC = data.vertexZ(c) - baseZ;
		// bc is the normal (P1 - P0) × (P2 - P0). t = (P2 - P0) × normal is perpendicular to P2 -
		// P0, so a dot product with t isolates the P1 - P0 component.
		float bcX = au * auZ - aw * avY, bcY = aw * awX - av * auZ, bcZ = av * avY - au * awX;
		float tx = avY * bcZ - auZ * bcY, ty = auZ * bcX - awX * bcZ, tz = awX * bcY - avY * bcX;
		// Zero when the texture triangle is degenerate, for example with collinear points; the
		// caller then falls back to the fixed UVs.
		float denominator = tx * av + ty * au + tz * aw;
		if (denominator == 0f)
			return false;
		float inverseU = 1f / denominator;
		output[0] = (vx * tx + vu * ty + vw * tz) * inverseU;
		output[2] = (uvB * tx + vuB * ty + vwB * tz) * inverseU;
		output[4] = (uvC * tx + vuC * ty + vwC * tz) * inverseU;

		// Likewise, (P1 - P0) × normal is perpendicular to P1 - P0 and isolates the P2 - P0
		// component for V.
		float tX = au * bcZ - aw * bcY, tY = aw * bcX - av * bcZ, tZ = av * bcY - au * bcX;
		float denominatorV = tX * awX + tY * avY + tZ * auZ;
		if (denominatorV == 0f)
			return false;
		float inverseV = 1f / denominatorV;
		output[1] = (tX * vx + tY * vu + tZ * vw) * inverseV;
		output[3] = (tX * uvB + tY * vuB + tZ * vwB) * inverseV;
		output[5] = (tX * uvC + tY * vuC + tZ * vwC) * inverseV;
		return true;
	}

	private static float depthOffset(MeshData data, int face) {
		// Per-face depth values are read as signed after a byte cast, so 200 becomes -56 and moves
		// the face by +0.28. Without them, a positive depthDefault applies, and zero or less gives
		// no offset.
		if (data.depthBytes != null && face >= 0 && face < data.depthBytes.length)
			return -0.005f * (byte) data.depthBytes[face];
		return data.depthDefault > 0 ? -0.005f * data.depthDefault : 0f;
	}

	/**
	 * Uses the height provider instead of plain Y when the mesh enables it; hashing, copying and
	 * the world appender all read heights through here.
	 */
	private static float heightOrY(MeshData data, int vertex) {
		return data.useHeightProvider ? data.heightAt(vertex) : data.vertexY(vertex);
	}

	/**
	 * Writes one world-space vertex of 15 floats. Position and normal go through the same yaw
	 * turn, and the normal is normalised afterwards. The depth offset moves Z before rotation, so
	 * it turns with the mesh.
	 */
	private static void appendVertexWorld(FloatArray out, MeshData data, int index, int color, int[] palette, int x, int y, int z,
			boolean rotate, int sinAngle, int cosAngle, float depthOffset, float u, float v, float layer,
			float alpha, float nx, float ny, float nz, float fieldParallax, int faceFlags) {
		float xf = data.vertexX(index), yf = heightOrY(data, index),
				zf = data.vertexZ(index) + depthOffset;
		if (rotate) {
			float rx = zf * sinAngle + xf * cosAngle;
			float rz = zf * cosAngle - xf * sinAngle;
			// 1.5258789e-05 is 1/65536, which undoes the fixed-point scale of the table values.
			xf = rx * 1.5258789e-05f;
			zf = rz * 1.5258789e-05f;
		}

		int rgb = 0xFFFFFF;
		if (color >= 0) {
			rgb = 0xFF00FF;
			int slot = color & 65535;
			if (color != NO_TINT && slot < palette.length)
				rgb = palette[slot];
		}
		// Translation is added after rotation, so the mesh turns about its own origin.
		out.add(x + xf);
		out.add(y + yf);
		out.add(z + zf);
		out.add((rgb >> 16 & 255) / 255f);
		out.add((rgb >> 8 & 255) / 255f);
		out.add((rgb & 255) / 255f);
		out.add(alpha);

		float normalX = nx, normalY = ny, normalZ = nz;
		if (rotate) {
			float rotatedX = normalZ * sinAngle + normalX * cosAngle;
			float rotatedZ = normalZ * cosAngle - normalX * sinAngle;
			normalX = rotatedX * 1.5258789e-05f;
			normalZ = rotatedZ * 1.5258789e-05f;
		}
		float length = (float) Math.sqrt(normalX * normalX + normalY * normalY + normalZ * normalZ);
		// Normals from faces that cancel out, or from vertices whose faces were all skipped, have
		// near-zero length and are replaced by (0, 1, 0).
		if (length > 0.000_001f) {
			out.add(normalX / length);
			out.add(normalY / length);
			out.add(normalZ / length);
		} else {
			out.add(0f);
			out.add(1f);
			out.add(0f);
		}

		out.add(u);
		out.add(v);
		out.add(layer);
		// The world path packs index 0, so only the face-flag fraction survives.
		out.add(packIndexFlags(0, faceFlags));
		// The last slot carries the blend control value computed in appendMeshFull.
		out.add(fieldParallax);
	}

	/** Packs a vertex index with a fraction derived from the face flags. */
	static float packIndexFlags(int vertexIndex, int faceFlags) {
		// Adds 0.25 per value of the low two flag bits, or 0.875 when the flags are exactly 4.
		// Example: index 10 with flags 2 gives 10.5. From 0x200000 up no fraction is added,
		// because a float's 24-bit significand can no longer hold the index plus eighths.
		int normalClass = (faceFlags & 3);
		float normalNibble = vertexIndex < 0x200000 ? faceFlags == 4 ? 0.875f : normalClass * 0.25f : 0f;
		return vertexIndex + normalNibble;
	}

	/** Appends a two-float marker row. */
	static void appendMarker(FloatArray out, int uvExtra) {
		// Two floats: a zero and the given value.
		out.add(0f);
		out.add(uvExtra);
	}

	/**
	 * Feeds ints and longs into a SHA-256 digest through a 4096-byte buffer, so the digest is
	 * updated in large chunks. Values are written big-endian, the ByteBuffer default.
	 */
	static final class DigestWriter {
		private final MessageDigest digestState;
		private final ByteBuffer buffer = ByteBuffer.allocate(4096);

		DigestWriter() {
			try {
				// Every Java platform must provide SHA-256, so the catch branch is not expected to
				// run.
				digestState = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Buffered bytes are hashed before a value that would not fit, which keeps every value in
		 * write order.
		 */
		void putInt(int value) {
			if (buffer.remaining() < 4)
				flush();
			buffer.putInt(value);
		}

		void putLong(long value) {
			if (buffer.remaining() < 8)
				flush();
			buffer.putLong(value);
		}

		void putFloats(float[] values) {
			putInt(values == null ? -1 : values.length);
			if (values != null)
				for (float value : values)
					putInt(Float.floatToRawIntBits(value));
		}

		void putInts(int[] values) {
			putInt(values == null ? -1 : values.length);
			if (values != null)
				for (int value : values)
					putInt(value);
		}

		/**
		 * The length prefix is flushed before the raw bytes, which skip the buffer, so the digest
		 * still sees them in write order.
		 */
		void putBytes(byte[] values) {
			putInt(values == null ? -1 : values.length);
			if (values != null) {
				flush();
				digestState.update(values);
			}
		}

		/**
		 * Writes the raw indices, then one resolved color per index by the vertex appenders'
		 * rules: white for negative, magenta for NO_TINT or out of range, otherwise the palette
		 * entry. A non-empty array needs a loaded palette.
		 */
		void putColors(int[] indices) {
			putInts(indices);
			if (indices != null)
				for (int index : indices) {
					int slot = index & 65535;
					putInt(index < 0 ? 0xFFFFFF :
							index != NO_TINT && slot < InputSettings.colorPalette.length
									? InputSettings.colorPalette[slot] : 0xFF00FF);
				}
		}

		/**
		 * Hashes the filled part of the buffer and resets it for reuse.
		 */
		private void flush() {
			digestState.update(buffer.array(), 0, buffer.position());
			buffer.clear();
		}

		/**
		 * Hashes anything still buffered. MessageDigest.digest also resets the digest state, so
		 * the writer starts over afterwards.
		 */
		byte[] digest() {
			flush();
			return digestState.digest();
		}
	}

	/** Immutable copy of every mutable field the static appenders consult. */
	private static final class StaticMeshCopy extends MeshData {
		/**
		 * Identity object whose collection releases this copy's memory reservation; holding it
		 * here keeps the reservation alive as long as the copy.
		 */
		private final Object owner;
		/**
		 * Heights taken through heightOrY at copy time and returned by heightAt, so the copy never
		 * consults the source's provider.
		 */
		private final float[] vertexHeights;
		/**
		 * Per-face texture ids for both topologies, read once from the source, so later changes to
		 * the source do not alter the copy.
		 */
		private final int[] primaryIndices, secondaryIndices;
		/**
		 * These hold the source's vertexStamp and signature, which the copy reports back
		 * unchanged.
		 */
		private final int copiedVertexCount, copiedTriangleCount;
		private final MeshData.MeshSegment copiedSegment;

		/**
		 * Copies vertices, topology, materials and UV data, then checks that every face indexes a
		 * real vertex. An incomplete or out-of-range mesh throws IllegalArgumentException, which
		 * FrozenGeometry.create turns into null. Segment, bone, morph, rig, light and pick data
		 * are shared with the source by reference rather than copied.
		 */
		StaticMeshCopy(MeshData source, Object owner) {
			super(true);
			this.owner = owner;
			copiedVertexCount = source.vertexStamp();
			copiedTriangleCount = source.signature();
			copiedSegment = source.headSegment();
			vertexCount = source.vertexCount;
			triangleCount = source.triangleCount;
			layoutFlag = source.layoutFlag;
			// Vertex storage is reserved before the setters below fill it.
			reserveVertices(vertexCount);
			vertexHeights = new float[vertexCount];
			for (int i = 0; i < vertexCount; i++) {
				setX(i, source.vertexX(i));
				setY(i, source.vertexY(i));
				setZ(i, source.vertexZ(i));
				vertexHeights[i] = heightOrY(source, i);
			}
			useHeightProvider = source.useHeightProvider;
			indexA = cloneInts(source.indexA);
			indexB = cloneInts(source.indexB);
			indexC = cloneInts(source.indexC);
			fallbackIndex = cloneInts(source.fallbackIndex);
			materialA = cloneInts(source.materialA);
			materialB = cloneInts(source.materialB);
			materialC = cloneInts(source.materialC);
			faceFlags = cloneInts(source.faceFlags);
			faceAlpha = cloneInts(source.faceAlpha);
			depthBytes = cloneInts(source.depthBytes);
			depthDefault = source.depthDefault;
			extraIndices = cloneInts(source.extraIndices);
			triangleSlots = cloneInts(source.triangleSlots);
			uvSource = cloneInts(source.uvSource);
			uvSourceB = cloneInts(source.uvSourceB);
			uvSourceC = cloneInts(source.uvSourceC);
			tintIndices = source.tintIndices == null ? null : source.tintIndices.clone();
			blendA = source.blendA == null ? null : source.blendA.clone();
			blendB = source.blendB == null ? null : source.blendB.clone();
			blendC = source.blendC == null ? null : source.blendC.clone();
			if (indexA == null || indexB == null || indexC == null || materialA == null
					|| indexA.length < triangleCount || indexB.length < triangleCount
					|| indexC.length < triangleCount || materialA.length < triangleCount)
				throw new IllegalArgumentException("incomplete static topology");
			for (int face = 0; face < triangleCount; face++) {
				if (indexA[face] < 0 || indexA[face] >= vertexCount || indexB[face] < 0
						|| indexB[face] >= vertexCount || indexC[face] < 0 || indexC[face] >= vertexCount)
					throw new IllegalArgumentException("invalid static face");
			}
			if (source.triangleParams != null) {
				triangleParams = new float[source.triangleParams.length][];
				for (int i = 0; i < triangleParams.length; i++)
					triangleParams[i] = source.triangleParams[i] == null ? null : source.triangleParams[i].clone();
			}
			// Both topology variants are captured so triangleTexture can answer either flag
			// without the source.
			primaryIndices = new int[triangleCount];
			secondaryIndices = new int[triangleCount];
			for (int face = 0; face < triangleCount; face++) {
				primaryIndices[face] = source.triangleTexture(face, true);
				secondaryIndices[face] = source.triangleTexture(face, false);
			}
			boneData = source.boneData;
			morphData = source.morphData;
			rigData = source.rigData;
			lightData = source.lightData;
			pickData = source.pickData;
		}

		private static int[] cloneInts(int[] values) {
			return values == null ? null : values.clone();
		}

		@Override
		public int vertexStamp() {
			return copiedVertexCount;
		}

		@Override
		public int signature() {
			return copiedTriangleCount;
		}

		@Override
		public MeshData.MeshSegment segments() {
			return copiedSegment;
		}

		/**
		 * Reads the scale stored on the segment instead of asking the source mesh.
		 */
		@Override
		public float segmentScale(MeshData.MeshSegment segment) {
			return segment.scale;
		}

		@Override
		public float heightAt(int vertex) {
			return vertexHeights[vertex];
		}

		/**
		 * Faces outside the range read as untextured. A true flag selects primaryIndices, which
		 * were filled from the source with true, so each flag returns what the source returned for
		 * it.
		 */
		@Override
		public int triangleTexture(int face, boolean secondary) {
			if (face < 0 || face >= triangleCount)
				return -1;
			return (secondary ? primaryIndices : secondaryIndices)[face];
		}
	}

	/** Immutable geometry snapshot accepted by the retained-mesh cache. */
	static final class FrozenGeometry {
		private final StaticMeshCopy mesh;
		private final byte[] digest;
		/**
		 * Topology flag and freeze state at capture time; both must still match for the snapshot
		 * to be valid.
		 */
		private final boolean useSecondaryTopology, freezeFlagSnapshot;
		/**
		 * clockSnapshot is the settings revision at capture time, and costBytes is the memory
		 * reserved for this snapshot.
		 */
		private final long clockSnapshot, costBytes;
		/**
		 * Weak so a snapshot does not keep an old palette or model-part array alive; a collected
		 * array reads as null and fails the identity check.
		 */
		private final WeakReference<int[]> weakPalette;
		private final WeakReference<ModelPart[]> weakModelParts;

		/**
		 * Copies the source, hashes the copy and then rechecks validity. A settings or palette
		 * change during capture therefore makes construction fail instead of keeping a digest
		 * built from mixed state.
		 */
		private FrozenGeometry(MeshData source, boolean useSecondary, Object owner, long reservedCost) {
			useSecondaryTopology = useSecondary;
			freezeFlagSnapshot = Client.freezeLevel > 0;
			clockSnapshot = InputSettings.revision();
			weakPalette = new WeakReference<>(InputSettings.colorPalette);
			weakModelParts = new WeakReference<>(ModelPart.loaded);
			mesh = new StaticMeshCopy(source, owner);
			DigestWriter writer = new DigestWriter();
			// The digest is taken from the copy, not the source, so it describes exactly the data
			// getMesh returns.
			TerrainMeshBuilder.captureGeometry(writer, mesh, useSecondary);
			digest = writer.digest();
			costBytes = reservedCost;
			if (!isValid())
				throw new IllegalStateException("static geometry dependencies changed during capture");
			// Counted only after the snapshot has been accepted.
			captureCounter.incrementAndGet();
		}

		/** Returns {@code null} for an ineligible model or when no memory could be reserved. */
		static FrozenGeometry create(MeshData source, boolean useSecondary) {
			// Dynamic, skinned, boned, morphed or posed meshes are refused before any memory is
			// reserved.
			if (source == null || source.vertexCount <= 0 || source.triangleCount <= 0
					|| source.dynamic || source.skinData != null || source.hasBones()
					|| source.hasMorphs() || source.hasPose() || source.poseData != null)
				return null;
			long cost = estimateCost(source);
			// A fresh owner for each snapshot. If construction fails, the owner becomes
			// unreachable and its reservation is returned on a later registry purge.
			Object owner = new Object();
			// The same estimate counts against both the total budget and the cost budget.
			if (!FrozenGeometryRegistry.tryReserve(owner, cost, cost))
				return null;
			try {
				return new FrozenGeometry(source, useSecondary, owner, cost);
			} catch (RuntimeException unsupported) {
				return null;
			}
		}

		private static long estimateCost(MeshData source) {
			// Rough byte estimate: 4096 base, 16 per vertex and per triangle, 32 plus element
			// storage for each present array, and 8 per row reference for triangleParams. Example:
			// 272 vertices and 448 triangles with no arrays cost 4096 + 4352 + 7168 = 15616.
			long total = 4096L + 16L * source.vertexCount + 16L * source.triangleCount;
			int[][] arrays = {source.indexA, source.indexB, source.indexC, source.fallbackIndex,
					source.materialA, source.materialB, source.materialC, source.faceFlags, source.faceAlpha,
					source.depthBytes, source.extraIndices, source.triangleSlots, source.uvSource,
					source.uvSourceB, source.uvSourceC};
			for (int[] values : arrays)
				if (values != null)
					total += 32L + 4L * values.length;
			if (source.tintIndices != null)
				total += 32L + source.tintIndices.length;
			if (source.triangleParams != null) {
				total += 32L + 8L * source.triangleParams.length;
				for (float[] values : source.triangleParams)
					if (values != null)
						total += 32L + 4L * values.length;
			}
			return total;
		}

		/**
		 * Valid only while the topology flag, freeze state, settings revision, palette array and
		 * loaded model-part array all match their values at capture; the arrays are compared by
		 * identity.
		 */
		boolean isValid() {
			return useSecondaryTopology == InputSettings.secondaryTopology && freezeFlagSnapshot == Client.freezeLevel > 0
					&& clockSnapshot == InputSettings.revision()
					&& weakPalette.get() == InputSettings.colorPalette
					&& weakModelParts.get() == ModelPart.loaded;
		}

		long getCostBytes() {
			return costBytes;
		}

		/**
		 * Adds the stored digest, not a fresh hash, to another writer. A stale snapshot or a
		 * topology mismatch throws, so an outdated digest is never mixed in.
		 */
		void writeDigest(DigestWriter writer, boolean useSecondary) {
			if (useSecondary != useSecondaryTopology || !isValid())
				throw new IllegalStateException("stale frozen static geometry");
			writer.putBytes(digest);
		}

		/**
		 * The returned copy is a MeshData, so it can go straight to the append methods.
		 */
		MeshData getMesh() {
			return mesh;
		}
	}

	/** Tracks memory reserved for frozen geometry; reservations are released once their owners are collected. */
	static final class FrozenGeometryRegistry {
		/**
		 * Receives each TrackedRef once its owner has been collected.
		 */
		private static final ReferenceQueue<Object> collectedQueue = new ReferenceQueue<>();
		/**
		 * Holds the references strongly, since a PhantomReference that is itself unreachable would
		 * never be enqueued and its sizes would never be released.
		 */
		private static final HashSet<TrackedRef> liveRefs = new HashSet<>();
		/**
		 * Running totals of reserved bytes and cost bytes, plus a count of refused reservations,
		 * all guarded by the class lock.
		 */
		private static long totalBytes, totalCostBytes, rejectedCount;

		/**
		 * Overall budget: the smaller of 32 MiB and one sixteenth of the maximum heap; a 256 MiB
		 * heap, for example, gives 16 MiB.
		 */
		private static long getMemoryCap() {
			return Math.min(33554432L, Runtime.getRuntime().maxMemory() / 16L);
		}

		/**
		 * Cost budget: the smaller of the overall cap and one thirty-second of the heap; a 256 MiB
		 * heap gives 8 MiB.
		 */
		private static long getEntryCap() {
			return Math.min(getMemoryCap(), Runtime.getRuntime().maxMemory() / 32L);
		}

		/**
		 * Returns the sizes of every collected owner to the totals. It is called only from
		 * synchronized methods, which guard the shared totals.
		 */
		private static void purgeCollected() {
			for (TrackedRef reference; (reference = (TrackedRef) collectedQueue.poll()) != null;) {
				// The remove check keeps a reference from being subtracted twice.
				if (liveRefs.remove(reference)) {
					totalBytes -= reference.bytes;
					totalCostBytes -= reference.costBytes;
				}
				// Clearing drops the reference's link to the already collected owner, since the
				// reference is no longer tracked.
				reference.clear();
			}
		}

		/**
		 * Purges collected owners first so freed budget counts. It then refuses a null owner,
		 * negative sizes, a cost above the byte size, or any request that would push a total past
		 * its cap. Each size is compared with cap minus total, so no sum can overflow.
		 */
		static synchronized boolean tryReserve(Object owner, long bytes, long costBytes) {
			purgeCollected();
			if (owner == null || bytes < 0 || costBytes < 0 || costBytes > bytes
					|| bytes > getMemoryCap() - totalBytes
					|| costBytes > getEntryCap() - totalCostBytes) {
				rejectedCount++;
				return false;
			}
			// The TrackedRef is enqueued once owner is collected, and the purge then releases
			// these amounts.
			liveRefs.add(new TrackedRef(owner, bytes, costBytes));
			totalBytes += bytes;
			totalCostBytes += costBytes;
			return true;
		}

		/**
		 * Returned in this order: reserved bytes, reserved cost, memory cap, cost cap, rejected
		 * count.
		 */
		static synchronized long[] getStats() {
			purgeCollected();
			return new long[] {totalBytes, totalCostBytes, getMemoryCap(), getEntryCap(), rejectedCount};
		}

		/**
		 * Phantom reference that carries the sizes to give back; it never exposes the owner.
		 */
		private static final class TrackedRef extends PhantomReference<Object> {
			final long bytes, costBytes;

			TrackedRef(Object owner, long bytes, long costBytes) {
				// Registered with the shared queue so that purgeCollected can find it.
				super(owner, collectedQueue);
				this.bytes = bytes;
				this.costBytes = costBytes;
			}
		}
	}
}
