/*
 * Builds terrain vertex streams from render models and keeps checked snapshots of static models.
 * The append methods walk each triangle and skip faces with bad indices or alpha of 254 or more.
 * They resolve colors through TrigTables.colorPalette and take UVs from per-face arrays, from an
 * anchor-based solve or from a fixed default, then write three vertices per face into a
 * FloatArray. FrozenGeometry copies a static model into a GeometryCopy, hashes it with
 * writeGeometry through GeometryDigest, and records the global palette, texture and flag state
 * that isValid later compares against. FrozenGeometryCache caps the bytes those snapshots may
 * charge and releases each charge after the snapshot's owner object is garbage collected.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.texture.TextureDef;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.Client;

import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;

/** Converts terrain render models into the vertex layout used by the terrain shader.
 *
 *  Layout (15 floats per vertex):
 *  [x][y][z][r][g][b][a][nx][ny][nz][texU][texV][texIndex][vertexFlags][group]
 *
 *  Faces with an alpha value of 254 or more are skipped. */
public final class TerrainGeometry {

    /**
     * Color index that is drawn magenta (0xff00ff) instead of being looked up in the palette, both
     * when vertices are written and when colors are hashed in putColors.
     */
    private static final int NO_TINT_MARKER = 0x00bc614e;
    /**
     * Counts writeGeometry calls, including the one each FrozenGeometry makes while it captures.
     */
    private static final AtomicLong captureCount = new AtomicLong();
    /**
     * Counts FrozenGeometry instances whose capture finished and passed the validity check.
     */
    private static final AtomicLong frozenCount = new AtomicLong();
    /**
     * Shared empty result: every empty answer returns this same array, so callers must not write
     * into it.
     */
    private static final int[] EMPTY_INTS = new int[0];
    private TerrainGeometry() {
    }

    /**
     * Feeds the model's geometry into the digest in a fixed order. That order is the counts, then
     * per-vertex X, Y, depth and Z bits, then the index, color, flag, alpha and material arrays,
     * then per-face resolved ids, scales, flags and depth bias. Any reordering or added field
     * changes every digest computed afterwards, so stored digests only compare with ones written
     * by the same sequence. isPrimaryFlag is passed to getFaceId and selects which face id set is
     * hashed.
     */
    static void writeGeometry(GeometryDigest digest, RenderModel model, boolean isPrimaryFlag) {
        captureCount.incrementAndGet();
        digest.putInt(model.vertexCount);
        digest.putInt(model.triangleCount);
        for (int i = 0; i < model.vertexCount; i++) {
            // Raw bits are hashed, so 0.0f and -0.0f, or two NaNs with different payloads, give
            // different digests.
            digest.putInt(Float.floatToRawIntBits(model.vertexX(i)));
            digest.putInt(Float.floatToRawIntBits(model.vertexY(i)));
            // Depth comes from vertexDepth, so a GeometryCopy contributes its captured depths
            // rather than its current Y.
            digest.putInt(Float.floatToRawIntBits(vertexDepth(model, i)));
            digest.putInt(Float.floatToRawIntBits(model.vertexZ(i)));
        }
        digest.putInts(model.vertexA);
        digest.putInts(model.vertexB);
        digest.putInts(model.vertexC);
        // putColors hashes both the index arrays and the palette colors they resolve to, so
        // changing palette entries changes the digest even when the indices are unchanged.
        digest.putColors(model.fallbackIndices);
        digest.putColors(model.colorA);
        digest.putColors(model.colorB);
        digest.putColors(model.colorC);
        digest.putInts(model.triFlags);
        digest.putInts(model.triAlpha);
        digest.putInts(model.materialIds);
        digest.putInts(model.uvAnchors);
        digest.putInts(model.uvAnchorB);
        digest.putInts(model.uvAnchorC);
        // The length is written first, with -1 for a missing array, which keeps a null array
        // distinct from an empty one and fixes where the next field starts.
        digest.putInt(model.materialFlags == null ? -1 : model.materialFlags.length);
        if (model.materialFlags != null) {
            for (byte flag : model.materialFlags) {
                digest.putInt(flag);
            }
        }
        digest.putInt(model.faceUvs == null ? -1 : model.faceUvs.length);
        if (model.faceUvs != null) {
            for (float[] face : model.faceUvs) {
                digest.putFloats(face);
            }
        }
        for (int t = 0; t < model.triangleCount; t++) {
            // The face id as the renderer resolves it; a negative id other than -1 is hashed as it
            // is, and its absolute value selects the scale.
            int material = model.getFaceId(t, isPrimaryFlag);
            digest.putInt(material);
            // Only textured faces hash their UV scale, since -1 never reaches GlArrayHandles.
            if (material != -1) {
                digest.putInt(Float.floatToRawIntBits(GlArrayHandles.getScale(Math.abs(material))));
            }
            digest.putInt(model.triangleFlags(t));
            // The bias is hashed as float bits after faceDepthBias has turned vertexBias or
            // constBias into an offset.
            digest.putInt(Float.floatToRawIntBits(faceDepthBias(model, t)));
        }
    }

    static long getCaptureCount() {
        return captureCount.get();
    }

    static long getFrozenCount() {
        return frozenCount.get();
    }

    /**
     * Returns true only when the model has vertices and triangles, full-length index, alpha and
     * colorA arrays, and loaded palette and trig tables. Every triangle's indices must also lie in
     * range and its alpha must be at least 254. One triangle below 254, or one out-of-range index,
     * rejects the whole model.
     */
    static boolean isCapturable(RenderModel model) {
        if (model == null
                || model.vertexCount <= 0
                || model.triangleCount <= 0
                || model.triAlpha == null
                || model.triAlpha.length < model.triangleCount
                || model.vertexA == null
                || model.vertexB == null
                || model.vertexC == null
                || model.colorA == null
                || model.vertexA.length < model.triangleCount
                || model.vertexB.length < model.triangleCount
                || model.vertexC.length < model.triangleCount
                || model.colorA.length < model.triangleCount
                || TrigTables.colorPalette == null
                || TrigTables.SINE == null
                || TrigTables.COSINE == null) {
            return false;
        }
        for (int t = 0; t < model.triangleCount; t++) {
            int a = model.vertexA[t];
            int b = model.vertexB[t];
            int c = model.vertexC[t];
            if (model.triAlpha[t] < 254
                    || a < 0
                    || b < 0
                    || c < 0
                    || a >= model.vertexCount
                    || b >= model.vertexCount
                    || c >= model.vertexCount) {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies an IntSet's members into an int array in iteration order; a null or empty set returns
     * the shared EMPTY_INTS.
     */
    private static int[] toIntArray(IntSet values) {
        if (values == null || values.size == 0) {
            return EMPTY_INTS;
        }
        int[] result = new int[values.size];
        int k = 0;
        IntSet.IntSetIterator iterator = values.iterator();
        while (iterator.hasNext) {
            result[k++] = iterator.next();
        }
        // If the iterator yields fewer members than size reported, the array is trimmed to the
        // count actually read.
        if (k == result.length) {
            return result;
        }
        int[] exact = new int[k];
        System.arraycopy(result, 0, exact, 0, k);
        return exact;
    }

    /** Emits terrain faces into the buffer and returns true if translucent faces exist. */
    public static boolean appendFaces(FloatArray buffer,
                                               RenderModel model,
                                               int px, int py, int pz,
                                               int cameraYaw,
                                               int cameraZ,
                                               int cameraY) {
        // Passes a null atlas, so every face is untextured and no used textures are recorded;
        // unlabeled triangles get group 0.
        return appendTexturedFaces(buffer, model, px, py, pz, cameraYaw, cameraZ, cameraY, null, false, null);
    }

    /**
     * Same as the offset variant with default group 0, for callers that give unlabeled triangles
     * no group.
     */
    public static boolean appendTexturedFaces(FloatArray buffer,
                                               RenderModel model,
                                               int px, int py, int pz,
                                               int cameraYaw,
                                               int cameraZ,
                                               int cameraY,
                                               TerrainAtlas atlas,
                                               boolean translucent, IntSet usedTextures) {
        return appendTexturedFacesOffset(buffer, model, px, py, pz, cameraYaw, cameraZ, cameraY,
                atlas, translucent, usedTextures, 0);
    }

    /**
     * Writes three 15-float vertices per emitted face. Each vertex is the model vertex rotated
     * about the vertical axis by cameraYaw and placed at (px, py, pz). Returns true when at least
     * one face with alpha from 1 to 253 was seen. The translucent flag is passed to getFaceId to
     * choose the face id set. usedTextures, when given, receives each emitted face's texture id,
     * or 65535 for untextured faces.
     */
    public static boolean appendTexturedFacesOffset(FloatArray buffer,
                                               RenderModel model,
                                               int px, int py, int pz,
                                               int cameraYaw,
                                               int cameraZ,
                                               int cameraY,
                                               TerrainAtlas atlas,
                                               boolean translucent, IntSet usedTextures, int defaultGroup) {
        // An empty model writes nothing and reports no translucency.
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) {
            return false;
        }

        int[] vA = model.vertexA;
        int[] vB = model.vertexB;
        int[] vC = model.vertexC;
        int[] colAArr = model.colorA;
        int[] colBArr = model.colorB;
        int[] colCArr = model.colorC;
        int[] fallbackArr = model.fallbackIndices;
        int[] flagsArr = model.triFlags;
        int[] alphaArr = model.triAlpha;
        int[] palette = TrigTables.colorPalette;
        // Without the index arrays, the first color array, the palette or the trig tables nothing
        // can be built, so the whole model is skipped rather than partly written.
        if (vA == null || vB == null || vC == null || colAArr == null || palette == null
                || TrigTables.SINE == null || TrigTables.COSINE == null) return false;

        boolean hasTranslucent = false;
        // Yaw is taken modulo 2048 to index the trig tables, e.g. 2100 & 2047 = 52. At 0 the
        // rotation is skipped, and cos stays at 65536, the value the rotation's division by 65536
        // turns into 1.0.
        int ry = cameraYaw & 2047;
        boolean rotate = ry != 0;
        int sin = rotate ? TrigTables.SINE[ry] : 0;
        int cos = rotate ? TrigTables.COSINE[ry] : 65536;

        boolean textured = atlas != null;
        // Layer for faces without a usable texture, looked up as id 65535, the same id recorded in
        // usedTextures for such faces.
        float blankLayer = atlas == null ? 0f : atlas.layerOf(65535);
        int[] materialIds = model.materialIds;
        byte[] materialFlags = model.materialFlags;
        // Scratch output for solveFaceUvs, reused across faces in the order u0, v0, u1, v1, u2,
        // v2.
        float[] solvedUv = new float[6];

        int vertCount = model.vertexCount;
        int triCount = model.triangleCount;

        // First pass: each vertex sums the unnormalized cross products of the faces that use it,
        // so larger faces weigh more; normalizing waits until appendLitVertex has rotated the sum.
        // Faces later dropped for alpha or color are still summed here, so their shape affects the
        // shading of neighbouring faces.
        float[] nx = new float[vertCount], ny = new float[vertCount], nz = new float[vertCount];
        for (int t = 0; t < triCount; t++) {
            int i0 = vA[t], i1 = vB[t], i2 = vC[t];
            // Faces with an out-of-range vertex index are ignored in both passes.
            if (i0 < 0 || i1 < 0 || i2 < 0 || i0 >= vertCount || i1 >= vertCount || i2 >= vertCount) continue;
            float ax = model.vertexX(i0), ay = model.vertexY(i0), az = model.vertexZ(i0);
            float bx = model.vertexX(i1) - ax, by = model.vertexY(i1) - ay, bz = model.vertexZ(i1) - az;
            float cx = model.vertexX(i2) - ax, cy = model.vertexY(i2) - ay, cz = model.vertexZ(i2) - az;
            float fnx = bz * cy - by * cz, fny = bx * cz - bz * cx, fnz = by * cx - bx * cy;
            nx[i0] += fnx; ny[i0] += fny; nz[i0] += fnz;
            nx[i1] += fnx; ny[i1] += fny; nz[i1] += fnz;
            nx[i2] += fnx; ny[i2] += fny; nz[i2] += fnz;
        }

        for (int t = 0; t < triCount; t++) {
            int v0 = vA[t], v1 = vB[t], v2 = vC[t];
            if (v0 < 0 || v1 < 0 || v2 < 0 || v0 >= vertCount || v1 >= vertCount || v2 >= vertCount) continue;
            if (alphaArr != null && t < alphaArr.length && alphaArr[t] >= 254) continue;
            // Alpha 0 is opaque and does not count as translucent, while 1 to 253 do. The flag is
            // set before the color check below, so a face that is dropped for lacking any color
            // still counts.
            boolean faceTranslucent = alphaArr != null && t < alphaArr.length
                    && alphaArr[t] > 0 && alphaArr[t] < 254;
            if (faceTranslucent) {
                hasTranslucent = true;
            }
            // Stored alpha is inverted: 0 gives 1.0, 127 gives 128/255 ≈ 0.50, and 253 gives
            // 2/255. Without an alpha array every face is opaque.
            float alpha = alphaArr != null && t < alphaArr.length ? (255 - alphaArr[t]) * (1.0f / 255.0f) : 1f;
            int c0;
            int c1;
            int c2;
            // The low two flag bits choose the shading. A value of 1 gives one flat color from
            // colorA. Any other value interpolates colorA, colorB and colorC, using colorA where B
            // or C is missing.
            int ft = flagsArr != null && t < flagsArr.length ? (flagsArr[t]) & 0x3 : 0;
            if (ft == 1) {
                c0 = c1 = c2 = colAArr[t];
            } else {
                c0 = colAArr[t];
                c1 = colBArr != null ? colBArr[t] : colAArr[t];
                c2 = colCArr != null ? colCArr[t] : colAArr[t];
            }

            // A negative first color means the face has no vertex colors. It then uses
            // fallbackIndices for all three vertices, or is dropped when that entry is missing or
            // negative.
            if (c0 < 0) {
                int fallback = fallbackArr != null && t < fallbackArr.length ? fallbackArr[t] : -1;
                if (fallback < 0) continue;
                c0 = c1 = c2 = fallback;
            }

            float layer = blankLayer;
            float u0 = 0f, v0t = 0f, u1 = 0f, v1t = 0f, u2 = 0f, v2t = 0f;
            boolean swapSideColors = false;
            int sourceTexture = 65535;
            // Texture handling runs only when an atlas is given; a face id of -1 means untextured
            // and keeps the blank layer and zero UVs.
            if (textured) {
                int faceId = model.getFaceId(t, translucent);
                if (faceId != -1) {
                    // A negative id other than -1 still names texture -id, but it sets
                    // swapSideColors, which passes -1 as each vertex color and so writes white.
                    // Negating Integer.MIN_VALUE overflows back to itself, so that one id stays
                    // negative and is left untextured by the usedId >= 0 check below.
                    int usedId = faceId < 0 ? -faceId : faceId;
                    float[][] faceUvs = model.faceUvs;
                    boolean showTexture;
                    // Explicit per-face UVs take priority when they are present, at least six long
                    // and all finite.
                    if (faceUvs != null && t < faceUvs.length && faceUvs[t] != null && faceUvs[t].length >= 6
                            && allFinite(faceUvs[t])) {
                        float[] uv = faceUvs[t];
                        u0 = uv[0]; v0t = uv[1]; u1 = uv[2]; v1t = uv[3]; u2 = uv[4]; v2t = uv[5];
                        showTexture = true;
                    } else {
                        // Otherwise the face's material entry picks anchor vertices, but only when
                        // that entry's flag byte is 0. A missing flag array or an out-of-range
                        // index reads as 0x10 and skips the solve.
                        int matrix = decodeFaceIndex(materialIds, t);
                        if (readFlagByte(materialFlags, matrix) == 0 && model.uvAnchors != null
                                && matrix >= 0 && matrix < model.uvAnchors.length
                                && solveFaceUvs(model, matrix, v0, v1, v2, vertCount, solvedUv)) {
                            u0 = solvedUv[0]; v0t = solvedUv[1]; u1 = solvedUv[2];
                            v1t = solvedUv[3]; u2 = solvedUv[4]; v2t = solvedUv[5];
                        } else {
                            // no usable UV source: fixed default mapping
                            u0 = 0f; v0t = 1f; u1 = 1f; v1t = 1f; u2 = 0f; v2t = 0f;
                        }
                        showTexture = true;
                    }
                    if (showTexture && usedId >= 0) {
                        // The per-texture scale multiplies all six UVs, e.g. scale 2 turns u = 0.5
                        // into 1.0.
                        float scale = GlArrayHandles.getScale(usedId);
                        if (scale != 1f) {
                            u0 *= scale; v0t *= scale; u1 *= scale; v1t *= scale; u2 *= scale; v2t *= scale;
                        }
                        layer = atlas.layerOf(usedId);
                        swapSideColors = faceId < 0;
                        sourceTexture = usedId;
                    }
                }
            }
            // Recorded even for untextured faces, as 65535, so the set also covers the blank
            // layer.
            if (usedTextures != null) {
                usedTextures.add(sourceTexture);
            }

            // Vertex normals are the summed face normals from the first pass, shared by every face
            // that touches the vertex.
            float n0x = nx[v0], n0y = ny[v0], n0z = nz[v0];
            float n1x = nx[v1], n1y = ny[v1], n1z = nz[v1];
            float n2x = nx[v2], n2y = ny[v2], n2z = nz[v2];
            float bias = faceDepthBias(model, t);
            // A positive triangle label becomes a negative group, e.g. label 7 writes -7; labels
            // of 0 or less use defaultGroup. triangleLabels is indexed without a length check, so
            // when present it must cover every triangle.
            int group = model.triangleLabels != null && model.triangleLabels[t] > 0
                    ? -model.triangleLabels[t] : defaultGroup;

            // Vertices are written in A, B, C order with no index buffer, so a vertex shared by
            // several faces is written once per face.
            appendLitVertex(buffer, model, v0, swapSideColors ? -1 : c0, palette, px, py, pz,
                    rotate, sin, cos, bias, u0, v0t, layer, alpha, n0x, n0y, n0z,
                    group, model.triangleFlags(t));
            appendLitVertex(buffer, model, v1, swapSideColors ? -1 : c1, palette, px, py, pz,
                    rotate, sin, cos, bias, u1, v1t, layer, alpha, n1x, n1y, n1z,
                    group, model.triangleFlags(t));
            appendLitVertex(buffer, model, v2, swapSideColors ? -1 : c2, palette, px, py, pz,
                    rotate, sin, cos, bias, u2, v2t, layer, alpha, n2x, n2y, n2z,
                    group, model.triangleFlags(t));
        }
        return hasTranslucent;
    }

    /**
     * Adds the texture ids the model uses under the current TrigTables.defaultFlag to out, with
     * 65535 standing for untextured faces.
     */
    public static void addUsedIndices(RenderModel model, IntSet out) {
        addFaceIndices(model, out, TrigTables.defaultFlag);
    }

    /**
     * Does nothing when out is null; otherwise merges in the cached or freshly computed id list.
     */
    static void addFaceIndices(RenderModel model, IntSet out, boolean primary) {
        if (out == null) {
            return;
        }
        for (int index : getUsedMaterialIndices(model, primary)) {
            out.add(index);
        }
    }

    /**
     * Computes the distinct texture ids of faces with valid indices and alpha below 254, and
     * caches them on the model separately for each flag. The cache is never cleared here, so a
     * model whose faces change after the first call keeps returning its old answer.
     */
    static int[] getUsedMaterialIndices(RenderModel model, boolean primary) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) {
            return EMPTY_INTS;
        }
        // A cached array is returned directly and shared between callers, so it must not be
        // modified.
        int[] cached = primary ? model.usedPrimary : model.usedSecondary;
        if (cached != null) {
            return cached;
        }
        int[] vA = model.vertexA;
        int[] vB = model.vertexB;
        int[] vC = model.vertexC;
        if (vA == null || vB == null || vC == null) {
            return EMPTY_INTS;
        }
        IntSet used = new IntSet(8);
        int[] alphaArr = model.triAlpha;
        int[] materialIds = model.materialIds;
        byte[] materialFlags = model.materialFlags;
        float[] solvedUv = new float[6];
        int vertCount = model.vertexCount;
        int triCount = model.triangleCount;
        for (int t = 0; t < triCount; t++) {
            int v0 = vA[t], v1 = vB[t], v2 = vC[t];
            if (v0 < 0 || v1 < 0 || v2 < 0
                    || v0 >= vertCount || v1 >= vertCount || v2 >= vertCount) {
                continue;
            }
            if (alphaArr != null && t < alphaArr.length && alphaArr[t] >= 254) {
                continue;
            }
            int faceId = model.getFaceId(t, primary);
            // Untextured faces are recorded as 65535, the same id appendTexturedFacesOffset adds
            // for them.
            if (faceId == -1) {
                used.add(65535);
                continue;
            }
            int usedId = faceId < 0 ? -faceId : faceId;
            // Only Integer.MIN_VALUE is still negative after negation, so that id alone is left
            // out.
            if (usedId < 0) {
                continue;
            }
            float[][] faceUvs = model.faceUvs;
            boolean showTexture;
            if (faceUvs != null && t < faceUvs.length && faceUvs[t] != null && faceUvs[t].length >= 6
                    && allFinite(faceUvs[t])) {
                showTexture = true;
            } else {
                int matrix = decodeFaceIndex(materialIds, t);
                if (readFlagByte(materialFlags, matrix) == 0 && model.uvAnchors != null
                        && matrix >= 0 && matrix < model.uvAnchors.length
                        && solveFaceUvs(model, matrix, v0, v1, v2, vertCount, solvedUv)) {
                    showTexture = true;
                } else {
                    showTexture = true;
                }
            }
            if (showTexture) {
                used.add(usedId);
            }
        }
        // The result is stored on the model under the flag used, so later calls with the same flag
        // skip the face scan.
        int[] result = toIntArray(used);
        if (primary) {
            model.usedPrimary = result;
        } else {
            model.usedSecondary = result;
        }
        return result;
    }

    /**
     * Writes the same faces, colors, UVs and layers as appendTexturedFacesOffset, but in model
     * space. There is no offset, rotation or depth bias, Y is the plain vertex Y, the normal
     * always points up, and the group is zero. The fourteenth value packs the vertex index with
     * the flag bits. Nothing is returned, so translucency is not reported.
     */
    public static void appendAtlasFaces(FloatArray buffer,
                                                 RenderModel model,
                                                 TerrainAtlas atlas,
                                                 boolean translucent, IntSet usedTextures) {
        if (model == null || model.vertexCount <= 0 || model.triangleCount <= 0) {
            return;
        }
        int[] vA = model.vertexA;
        int[] vB = model.vertexB;
        int[] vC = model.vertexC;
        int[] colAArr = model.colorA;
        int[] colBArr = model.colorB;
        int[] colCArr = model.colorC;
        int[] fallbackArr = model.fallbackIndices;
        int[] flagsArr = model.triFlags;
        int[] alphaArr = model.triAlpha;
        int[] palette = TrigTables.colorPalette;
        // Unlike the offset variant, the trig tables are not required here because no rotation is
        // applied.
        if (vA == null || vB == null || vC == null || colAArr == null || palette == null) return;
        boolean textured = atlas != null;
        float blankLayer = atlas == null ? 0f : atlas.layerOf(65535);
        int[] materialIds = model.materialIds;
        byte[] materialFlags = model.materialFlags;
        float[] solvedUv = new float[6];
        int vertCount = model.vertexCount;
        int triCount = model.triangleCount;
        for (int t = 0; t < triCount; t++) {
            int v0 = vA[t], v1 = vB[t], v2 = vC[t];
            if (v0 < 0 || v1 < 0 || v2 < 0 || v0 >= vertCount || v1 >= vertCount || v2 >= vertCount) continue;
            if (alphaArr != null && t < alphaArr.length && alphaArr[t] >= 254) continue;
            float alpha = alphaArr != null && t < alphaArr.length ? (255 - alphaArr[t]) * (1.0f / 255.0f) : 1f;
            int c0;
            int c1;
            int c2;
            int ft = flagsArr != null && t < flagsArr.length ? (flagsArr[t]) & 0x3 : 0;
            if (ft == 1) {
                c0 = c1 = c2 = colAArr[t];
            } else {
                c0 = colAArr[t];
                c1 = colBArr != null ? colBArr[t] : colAArr[t];
                c2 = colCArr != null ? colCArr[t] : colAArr[t];
            }
            if (c0 < 0) {
                int fallback = fallbackArr != null && t < fallbackArr.length ? fallbackArr[t] : -1;
                if (fallback < 0) continue;
                c0 = c1 = c2 = fallback;
            }
            float layer = blankLayer;
            float u0 = 0f, v0t = 0f, u1 = 0f, v1t = 0f, u2 = 0f, v2t = 0f;
            boolean swapSideColors = false;
            int sourceTexture = 65535;
            if (textured) {
                int faceId = model.getFaceId(t, translucent);
                if (faceId != -1) {
                    int usedId = faceId < 0 ? -faceId : faceId;
                    float[][] faceUvs = model.faceUvs;
                    boolean showTexture;
                    if (faceUvs != null && t < faceUvs.length && faceUvs[t] != null && faceUvs[t].length >= 6
                            && allFinite(faceUvs[t])) {
                        float[] uv = faceUvs[t];
                        u0 = uv[0]; v0t = uv[1]; u1 = uv[2]; v1t = uv[3]; u2 = uv[4]; v2t = uv[5];
                        showTexture = true;
                    } else {
                        int matrix = decodeFaceIndex(materialIds, t);
                        if (readFlagByte(materialFlags, matrix) == 0 && model.uvAnchors != null
                                && matrix >= 0 && matrix < model.uvAnchors.length
                                && solveFaceUvs(model, matrix, v0, v1, v2, vertCount, solvedUv)) {
                            u0 = solvedUv[0]; v0t = solvedUv[1]; u1 = solvedUv[2];
                            v1t = solvedUv[3]; u2 = solvedUv[4]; v2t = solvedUv[5];
                        } else {
                            // no usable UV source: fixed default mapping
                            u0 = 0f; v0t = 1f; u1 = 1f; v1t = 1f; u2 = 0f; v2t = 0f;
                        }
                        showTexture = true;
                    }
                    if (showTexture && usedId >= 0) {
                        float scale = GlArrayHandles.getScale(usedId);
                        if (scale != 1f) {
                            u0 *= scale; v0t *= scale; u1 *= scale; v1t *= scale; u2 *= scale; v2t *= scale;
                        }
                        layer = atlas.layerOf(usedId);
                        swapSideColors = faceId < 0;
                        sourceTexture = usedId;
                    }
                }
            }
            if (usedTextures != null) {
                usedTextures.add(sourceTexture);
            }
            // Each vertex's own model index goes into the packed flags value, e.g. vertex 5 with
            // flag bits 2 is written as 5.5.
            appendVertex(buffer, model, v0, swapSideColors ? -1 : c0, palette, alpha, u0, v0t, layer, model.triangleFlags(t));
            appendVertex(buffer, model, v1, swapSideColors ? -1 : c1, palette, alpha, u1, v1t, layer, model.triangleFlags(t));
            appendVertex(buffer, model, v2, swapSideColors ? -1 : c2, palette, alpha, u2, v2t, layer, model.triangleFlags(t));
        }
    }

    /**
     * Writes one 15-float vertex from the model's raw coordinates.
     */
    private static void appendVertex(FloatArray buffer,
                                     RenderModel model,
                                     int vi,
                                     int colorIndex,
                                     int[] palette,
                                     float alpha,
                                     float u,
                                     float v,
                                     float textureIndex,
                                     int triFlags) {
        float sx = model.vertexX(vi);
        float sy = model.vertexY(vi);
        float sz = model.vertexZ(vi);
        // A negative index means white (0xffffff). A non-negative index uses its low 16 bits into
        // the palette and falls back to magenta when it equals NO_TINT_MARKER or lies past the
        // palette's end. E.g. index 0x12345 reads palette[0x2345].
        int color = 0x00ffffff;
        if (colorIndex >= 0) {
            color = 0x00ff00ff;
            int paletteIndex = colorIndex & 0xFFFF;
            if (colorIndex != NO_TINT_MARKER && paletteIndex < palette.length) {
                color = palette[paletteIndex];
            }
        }
        float nx = 0f;
        float ny = 1f;
        float nz = 0f;
        buffer.add(sx);
        buffer.add(sy);
        buffer.add(sz);
        // Channels are unpacked from 0xRRGGBB into floats from 0 to 1; the top byte of the palette
        // entry is ignored.
        buffer.add(((color >> 16) & 0xff) / 255.0f);
        buffer.add(((color >> 8) & 0xff) / 255.0f);
        buffer.add((color & 0xff) / 255.0f);
        buffer.add(alpha);
        buffer.add(nx);
        buffer.add(ny);
        buffer.add(nz);
        buffer.add(u);
        buffer.add(v);
        buffer.add(textureIndex);
        buffer.add(packVertexFlags(vi, triFlags));
        buffer.add(0f);
    }

    /**
     * Checks only the first six entries, so the array must have at least six; a NaN or infinity
     * among them rejects the whole UV set.
     */
    private static boolean allFinite(float[] values) {
        for (int i = 0; i < 6; i++) {
            if (!Float.isFinite(values[i])) {
                return false;
            }
        }
        return true;
    }

    /** Reads a face's material entry; negative values other than -1 are reduced to their low byte. */
    private static int decodeFaceIndex(int[] values, int triangle) {
        // A missing array or an out-of-range triangle gives -1, which fails the callers' range
        // check on uvAnchors, so the anchor solve is skipped.
        if (values == null || triangle < 0 || triangle >= values.length) {
            return -1;
        }
        int value = values[triangle];
        // E.g. -2 becomes 254 and -256 becomes 0, while -1 is kept as it is.
        if (value < 0 && value != -1) {
            return value & 0xFF;
        }
        return value;
    }

    /**
     * Missing flags read as 0x10, which is nonzero and therefore blocks the anchor solve in the
     * callers.
     */
    private static int readFlagByte(byte[] flags, int index) {
        return flags == null || index < 0 || index >= flags.length
                ? 0x10 : flags[index];
    }

    /** Rebuilds affine face UVs from one anchor vertex and the source's two edge directions.
     *  Out-of-range anchors fall back to the face's own vertices. */
    private static boolean solveFaceUvs(RenderModel model,
                                        int matrix,
                                        int v0,
                                        int v1,
                                        int v2,
                                        int vertCount,
                                        float[] out) {
        // Callers check matrix only against uvAnchors, so the two other anchor arrays are
        // range-checked here.
        int[] aIndices = model.uvAnchorB;
        int[] bIndices = model.uvAnchorC;
        if (aIndices == null
                || bIndices == null
                || matrix >= aIndices.length
                || matrix >= bIndices.length) {
            return false;
        }
        int origin = model.uvAnchors[matrix];
        int originA = aIndices[matrix];
        int originB = bIndices[matrix];
        // Anchors at or past the vertex count are replaced by the face's own vertices; negative
        // anchors are not replaced and fail below.
        if (origin >= vertCount) {
            origin = v0;
        }
        if (originA >= vertCount) {
            originA = v1;
        }
        if (originB >= vertCount) {
            originB = v2;
        }
        if (origin < 0 || originA < 0 || originB < 0) {
            return false;
        }
        float ox = model.vertexX(origin);
        float oy = model.vertexY(origin);
        float oz = model.vertexZ(origin);
        float e1x = model.vertexX(originA) - ox;
        float e1y = model.vertexY(originA) - oy;
        float e1z = model.vertexZ(originA) - oz;
        float e2x = model.vertexX(originB) - ox;
        float e2y = model.vertexY(originB) - oy;
        float e2z = model.vertexZ(originB) - oz;
        float p0x = model.vertexX(v0) - ox;
        float p0y = model.vertexY(v0) - oy;
        float p0z = model.vertexZ(v0) - oz;
        float p1x = model.vertexX(v1) - ox;
        float p1y = model.vertexY(v1) - oy;
        float p1z = model.vertexZ(v1) - oz;
        float p2x = model.vertexX(v2) - ox;
        float p2y = model.vertexY(v2) - oy;
        float p2z = model.vertexZ(v2) - oz;

        // n is the plane normal e1 × e2, and p = e2 × n lies in that plane at right angles to e2.
        // Dividing p·x by p·e1 therefore measures progress along e1, giving u = 1 at the first
        // edge end and u = 0 at the origin and along e2. Example: origin (0,0,0) with edge ends
        // (2,0,0) and (0,0,2) gives p = (8,0,0) and denominator 16, so a vertex at (1,0,1) gets u
        // = 0.5.
        float nx = e1y * e2z - e1z * e2y;
        float ny = e1z * e2x - e1x * e2z;
        float nz = e1x * e2y - e1y * e2x;
        float px = e2y * nz - e2z * ny;
        float py = e2z * nx - e2x * nz;
        float pz = e2x * ny - e2y * nx;
        float denom = px * e1x + py * e1y + pz * e1z;
        // Zero happens when the anchors are collinear or coincide, so they span no plane; the
        // caller then uses the fixed default mapping.
        if (denom == 0f) {
            return false;
        }
        float u0Scale = 1f / denom;
        out[0] = (px * p0x + py * p0y + pz * p0z) * u0Scale;
        out[2] = (px * p1x + py * p1y + pz * p1z) * u0Scale;
        out[4] = (px * p2x + py * p2y + pz * p2z) * u0Scale;

        // The same construction with e1 × n measures progress along e2. In the example above it
        // gives (0,0,-8) and denominator -16, so v = 0.5 for the vertex at (1,0,1).
        px = e1y * nz - e1z * ny;
        py = e1z * nx - e1x * nz;
        pz = e1x * ny - e1y * nx;
        denom = px * e2x + py * e2y + pz * e2z;
        if (denom == 0f) {
            return false;
        }
        float v0Scale = 1f / denom;
        out[1] = (px * p0x + py * p0y + pz * p0z) * v0Scale;
        out[3] = (px * p1x + py * p1y + pz * p1z) * v0Scale;
        out[5] = (px * p2x + py * p2y + pz * p2z) * v0Scale;
        return true;
    }

    /**
     * A per-triangle bias is read as a signed byte and scaled by -0.005, e.g. 4 gives -0.02 and
     * 200, read as -56, gives +0.28. Without that entry a positive constBias applies, 3 giving
     * -0.015; otherwise the bias is zero. appendLitVertex adds the result to Z.
     */
    private static float faceDepthBias(RenderModel model, int triangle) {
        if (model.vertexBias != null && triangle >= 0 && triangle < model.vertexBias.length) {
            return -0.005f * (byte) model.vertexBias[triangle];
        }
        return model.constBias > 0 ? -0.005f * model.constBias : 0f;
    }

    /**
     * A frozen copy answers with the depths captured from its source; any other model with its Y.
     */
    private static float vertexDepth(RenderModel model, int vertex) {
        return model instanceof GeometryCopy ? ((GeometryCopy) model).getVertexDepth(vertex) : model.vertexY(vertex);
    }

    /**
     * Writes one world-space vertex. Z is biased first, X and Z are rotated with the fixed-point
     * sin and cos, and the result is offset by (px, py, pz). Y comes from vertexDepth and is never
     * rotated.
     */
    private static void appendLitVertex(FloatArray buffer,
                                        RenderModel model,
                                        int vertex,
                                        int colorIndex,
                                        int[] palette,
                                        int px, int py, int pz,
                                        boolean rotate,
                                        int sin,
                                        int cos,
                                        float depthBias,
                                        float u, float v,
                                        float textureIndex,
                                        float alpha,
                                        float normalX,
                                        float normalY,
                                        float normalZ,
                                        int group,
                                        int flags) {
        float nativeX = model.vertexX(vertex);
        float nativeY = vertexDepth(model, vertex);
        float nativeZ = model.vertexZ(vertex) + depthBias;
        float sceneX = nativeX;
        float sceneZ = nativeZ;
        if (rotate) {
            // Only X and Z are mixed, and dividing by 65536 removes the table scale. E.g. sin =
            // 65536 and cos = 0 map (x, z) = (3, 5) to (5, -3).
            sceneX = (nativeZ * sin + nativeX * cos) * (1f / 65536f);
            sceneZ = (nativeZ * cos - nativeX * sin) * (1f / 65536f);
        }
        int color = 0x00ffffff;
        if (colorIndex >= 0) {
            color = 0x00ff00ff;
            int paletteIndex = colorIndex & 0xFFFF;
            if (colorIndex != NO_TINT_MARKER && paletteIndex < palette.length) {
                color = palette[paletteIndex];
            }
        }
        buffer.add(px + sceneX);
        buffer.add(py + nativeY);
        buffer.add(pz + sceneZ);
        buffer.add(((color >> 16) & 0xff) / 255.0f);
        buffer.add(((color >> 8) & 0xff) / 255.0f);
        buffer.add((color & 0xff) / 255.0f);
        buffer.add(alpha);
        // Normals get the same rotation before normalizing; a near-zero sum, as for a vertex
        // touched only by degenerate faces, becomes straight up (0, 1, 0).
        float sceneNx = normalX;
        float sceneNy = normalY;
        float sceneNz = normalZ;
        if (rotate) {
            sceneNx = (normalZ * sin + normalX * cos) * (1f / 65536f);
            sceneNz = (normalZ * cos - normalX * sin) * (1f / 65536f);
        }
        float length = (float) Math.sqrt(sceneNx * sceneNx
                + sceneNy * sceneNy + sceneNz * sceneNz);
        if (length > 0.000001f) {
            sceneNx /= length;
            sceneNy /= length;
            sceneNz /= length;
        } else {
            sceneNx = 0f;
            sceneNy = 1f;
            sceneNz = 0f;
        }
        buffer.add(sceneNx);
        buffer.add(sceneNy);
        buffer.add(sceneNz);
        buffer.add(u);
        buffer.add(v);
        buffer.add(textureIndex);
        // The vertex index is passed as 0 here, so this value holds only the flag fraction, from 0
        // to 0.75.
        buffer.add(packVertexFlags(0, flags));
        // The group is written as a float, which holds every value below 2^24 in magnitude
        // exactly.
        buffer.add(group);
    }

    /** Packs the triangle's low two flag bits into the fractional part of the vertex value. */
    static float packVertexFlags(int vertex, int triFlags) {
        // E.g. vertex 5 with flags 6 gives 5 + 2 × 0.25 = 5.5. Indices at or above 2097152 get no
        // fraction, so their flag bits are dropped.
        return vertex + (vertex < 2097152 ? (triFlags & 3) * 0.25f : 0f);
    }

    /**
     * Appends a zero and the group, the same two values that end a lit vertex whose flag bits are
     * zero.
     */
    static void appendPair(FloatArray buffer, int group) {
        buffer.add(0f);
        buffer.add(group);
    }

    /**
     * Streams ints into SHA-256 through a 4096-byte staging buffer and flushes whenever the next
     * value would not fit. ByteBuffer writes in big-endian order by default, so digests do not
     * depend on platform byte order. finish flushes and completes one hash, and MessageDigest
     * resets itself on digest().
     */
    static final class GeometryDigest {

        private final MessageDigest digest;
        private final ByteBuffer buffer = ByteBuffer.allocate(4096);

        GeometryDigest() {
            try {
                // Every Java platform is required to provide SHA-256, so the catch only converts
                // the checked exception.
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        void putInt(int value) {
            if (buffer.remaining() < 4) {
                flush();
            }
            buffer.putInt(value);
        }

        /**
         * Flushes when fewer than 8 bytes remain, so a long is never split across a flush.
         */
        void putLong(long value) {
            if (buffer.remaining() < 8) {
                flush();
            }
            buffer.putLong(value);
        }

        void putFloats(float[] values) {
            putInt(values == null ? -1 : values.length);
            if (values != null) {
                for (float value : values) {
                    putInt(Float.floatToRawIntBits(value));
                }
            }
        }

        void putInts(int[] values) {
            putInt(values == null ? -1 : values.length);
            if (values != null) {
                for (int value : values) {
                    putInt(value);
                }
            }
        }

        /**
         * The length goes through the staging buffer, so that buffer is flushed before the raw
         * bytes go straight to the digest, keeping the bytes in the order they were written.
         */
        void putBytes(byte[] values) {
            putInt(values == null ? -1 : values.length);
            if (values != null) {
                flush();
                digest.update(values);
            }
        }

        /**
         * Hashes the index array, then for each index the color it resolves to, using the same
         * white, magenta and low-16-bit palette rules as the vertex writers. A non-negative index
         * reads TrigTables.colorPalette directly, so the palette must be loaded then.
         */
        void putColors(int[] indices) {
            putInts(indices);
            if (indices != null) {
                for (int indexed : indices) {
                    int index = indexed & 0xffff;
                    putInt(indexed < 0 ? 0x00ffffff
                            : (indexed == NO_TINT_MARKER || index >= TrigTables.colorPalette.length
                            ? 0x00ff00ff : TrigTables.colorPalette[index]));
                }
            }
        }

        /**
         * Passes only the bytes written since the last flush, then rewinds the buffer for reuse.
         */
        private void flush() {
            digest.update(buffer.array(), 0, buffer.position());
            buffer.clear();
        }

        byte[] finish() {
            flush();
            return digest.digest();
        }
    }

    /**
     * Snapshot of a RenderModel that is detached from its source's arrays. Each array is cloned,
     * depths and both face id sets are resolved once from the source, and getFaceId answers from
     * those stored ids. It holds owner, so the cache's phantom reference to that object is not
     * enqueued while the copy is reachable.
     */
    private static final class GeometryCopy extends RenderModel {
        private final Object owner;
        private final float[] vertexDepths;
        private final int[] primaryFaceIds;
        private final int[] secondaryFaceIds;
        private final int sourceStamp;

        GeometryCopy(RenderModel source, Object owner) {
            super(true);
            this.owner = owner;
            // The stamp is read once; getSourceStamp returns this value for the whole life of the
            // copy.
            this.sourceStamp = source.getSourceStamp();
            this.vertexCount = source.vertexCount;
            this.triangleCount = source.triangleCount;
            this.textureCount = source.textureCount;
            allocateVertices(vertexCount);
            vertexDepths = new float[vertexCount];
            for (int v = 0; v < vertexCount; v++) {
                setX(v, source.vertexX(v));
                setY(v, source.vertexY(v));
                setZ(v, source.vertexZ(v));
                // Depths go through vertexDepth, so copying a copy keeps the first capture's
                // depths.
                vertexDepths[v] = vertexDepth(source, v);
            }
            vertexA = cloneInts(source.vertexA);
            vertexB = cloneInts(source.vertexB);
            vertexC = cloneInts(source.vertexC);
            fallbackIndices = cloneInts(source.fallbackIndices);
            colorA = cloneInts(source.colorA);
            colorB = cloneInts(source.colorB);
            colorC = cloneInts(source.colorC);
            triFlags = cloneInts(source.triFlags);
            triAlpha = cloneInts(source.triAlpha);
            vertexBias = cloneInts(source.vertexBias);
            constBias = source.constBias;
            faceTextures = cloneInts(source.faceTextures);
            materialIds = cloneInts(source.materialIds);
            uvAnchors = cloneInts(source.uvAnchors);
            uvAnchorB = cloneInts(source.uvAnchorB);
            uvAnchorC = cloneInts(source.uvAnchorC);
            materialFlags = source.materialFlags == null ? null : source.materialFlags.clone();
            triangleLabels = source.triangleLabels == null ? null : source.triangleLabels.clone();
            // Topology is checked on the clones, so what passes is exactly what is stored. A
            // failure throws, and FrozenGeometry.create turns that into null.
            if (vertexA == null
                    || vertexB == null
                    || vertexC == null
                    || colorA == null
                    || vertexA.length < triangleCount
                    || vertexB.length < triangleCount
                    || vertexC.length < triangleCount
                    || colorA.length < triangleCount) {
                throw new IllegalArgumentException("incomplete static topology");
            }
            for (int t = 0; t < triangleCount; t++) {
                if (vertexA[t] < 0 || vertexA[t] >= vertexCount
                        || vertexB[t] < 0 || vertexB[t] >= vertexCount
                        || vertexC[t] < 0 || vertexC[t] >= vertexCount) {
                    throw new IllegalArgumentException("invalid static face");
                }
            }
            if (source.faceUvs != null) {
                faceUvs = new float[source.faceUvs.length][];
                for (int i = 0; i < faceUvs.length; i++) {
                    faceUvs[i] = source.faceUvs[i] == null ? null : source.faceUvs[i].clone();
                }
            }
            // Face ids are resolved now through the source's getFaceId for both flags, so whatever
            // that method depends on in the source is fixed at capture time.
            primaryFaceIds = new int[triangleCount];
            secondaryFaceIds = new int[triangleCount];
            for (int t = 0; t < triangleCount; t++) {
                primaryFaceIds[t] = source.getFaceId(t, true);
                secondaryFaceIds[t] = source.getFaceId(t, false);
            }
            modelHeight = source.modelHeight;
            boundsExtent = source.boundsExtent;
            boundsDepth = source.boundsDepth;
            boundsWidth = source.boundsWidth;
            minY = source.minY;
            maxY = source.maxY;
        }

        private static int[] cloneInts(int[] source) {
            return source == null ? null : source.clone();
        }

        @Override
        public int getSourceStamp() {
            return sourceStamp;
        }

        float getVertexDepth(int vertex) {
            return vertexDepths[vertex];
        }

        @Override
        public int getFaceId(int triangle, boolean primary) {
            // Out-of-range triangles answer -1, the untextured id.
            return triangle < 0 || triangle >= triangleCount
                    ? -1 : (primary ? primaryFaceIds : secondaryFaceIds)[triangle];
        }
    }

    /**
     * Pairs a GeometryCopy with its SHA-256 digest and a record of the global state that digest
     * depends on. That state is the default flag, whether terrain blending is on, the texture
     * revision, and the identities of the palette and texture definition arrays. isValid compares
     * the record with the current globals, and writeTo refuses to emit a stale digest.
     */
    static final class FrozenGeometry {
        private final GeometryCopy copy;
        private final byte[] digest;
        private final boolean topologyFlag;
        private final boolean configFlag;
        private final long stateSnapshot;
        /**
         * Weak references record the arrays' identities without keeping replaced arrays alive.
         */
        private final WeakReference<int[]> colorTableRef;
        private final WeakReference<TextureDef[]> groupRef;
        private final long estimatedSize;

        /**
         * Records the global state before copying and hashing, then re-checks it afterwards, so a
         * change during capture throws instead of storing a digest built from mixed state.
         */
        private FrozenGeometry(RenderModel source, boolean primary, Object owner, long estimatedSize) {
            topologyFlag = primary;
            configFlag = Client.terrainBlendLevel > 0;
            stateSnapshot = TrigTables.getTextureRevision();
            colorTableRef = new WeakReference<>(TrigTables.colorPalette);
            groupRef = new WeakReference<>(TextureDef.defs);
            copy = new GeometryCopy(source, owner);
            GeometryDigest writer = new GeometryDigest();
            writeGeometry(writer, copy, primary);
            digest = writer.finish();
            this.estimatedSize = estimatedSize;
            if (!isValid()) {
                throw new IllegalStateException("static geometry dependencies changed during capture");
            }
            frozenCount.incrementAndGet();
        }

        /** The frozen copy the area mesh is built from. */
        RenderModel getModel() {
            return copy;
        }

        /**
         * Returns null for empty, animated, moving, dynamic, textured or spot-animation models,
         * when the cache has no budget left, or when capture throws. The owner object is
         * referenced only by the copy, so the cache charge is released on a purge after the
         * snapshot becomes unreachable. If construction throws, the owner is dropped at once and
         * its charge returns in the same way after collection.
         */
        static FrozenGeometry create(RenderModel model, boolean primary) {
            if (model == null
                    || model.vertexCount <= 0
                    || model.triangleCount <= 0
                    || model.animated
                    || model.movementState != null
                    || model.isDynamic()
                    || model.hasAnimation()
                    || model.hasTextures()
                    || model.spotAnimId >= 0) {
                return null;
            }
            long estimate = estimateSize(model);
            Object owner = new Object();
            // Budget is reserved before the copy is built, and the same estimate is charged to
            // both budgets.
            if (!FrozenGeometryCache.tryRegister(owner, estimate, estimate)) {
                return null;
            }
            try {
                return new FrozenGeometry(model, primary, owner, estimate);
            } catch (RuntimeException impossible) {
                return null;
            }
        }

        /**
         * Rough byte count: 4096 fixed, plus 16 per vertex and per triangle. Each present int
         * array adds 32 plus 4 per element, materialFlags adds 32 plus 1 per byte, and faceUvs
         * adds 32 plus 8 per row and its rows' floats. E.g. 100 vertices, 50 triangles and only
         * vertexA, vertexB, vertexC and colorA of length 50 give 4096 + 1600 + 800 + 4 × 232 =
         * 7424.
         */
        static long estimateSize(RenderModel model) {
            long estimate = 4096L + 16L * model.vertexCount + 16L * model.triangleCount;
            int[][] faces = {
                    model.vertexA, model.vertexB, model.vertexC, model.fallbackIndices,
                    model.colorA, model.colorB, model.colorC, model.triFlags, model.triAlpha,
                    model.vertexBias, model.faceTextures, model.materialIds, model.uvAnchors,
                    model.uvAnchorB, model.uvAnchorC};
            for (int[] values : faces) {
                if (values != null) {
                    estimate += 32L + 4L * values.length;
                }
            }
            if (model.materialFlags != null) {
                estimate += 32L + model.materialFlags.length;
            }
            if (model.faceUvs != null) {
                estimate += 32L + 8L * model.faceUvs.length;
                for (float[] values : model.faceUvs) {
                    if (values != null) {
                        estimate += 32L + 4L * values.length;
                    }
                }
            }
            return estimate;
        }

        /**
         * Array checks compare identity, not contents, so replacing the palette with an equal copy
         * invalidates the snapshot, while editing it in place does not.
         */
        boolean isValid() {
            return topologyFlag == TrigTables.defaultFlag
                    && configFlag == (Client.terrainBlendLevel > 0)
                    && stateSnapshot == TrigTables.getTextureRevision()
                    && colorTableRef.get() == TrigTables.colorPalette
                    && groupRef.get() == TextureDef.defs;
        }

        long getEstimatedSize() {
            return estimatedSize;
        }

        /**
         * Writes the stored digest, length-prefixed, into out instead of rehashing the geometry;
         * the flag must match the one used at capture.
         */
        void writeTo(GeometryDigest out, boolean primary) {
            if (primary != topologyFlag || !isValid()) {
                throw new IllegalStateException("stale frozen static geometry");
            }
            out.putBytes(digest);
        }

        RenderModel getCopy() {
            return copy;
        }
    }

    /**
     * Charges the bytes of live frozen snapshots against two budgets derived from the maximum
     * heap. Each charge is tied to an owner object through a phantom reference, and once the
     * collector enqueues that reference, the next tryRegister or getStats subtracts the charge.
     * The mutable state is touched only inside the two synchronized methods.
     */
    static final class FrozenGeometryCache {
        private static long getByteBudget() {
            // E.g. a 256 MiB maximum heap gives min(32 MiB, 16 MiB) = 16 MiB, while a 1 GiB heap
            // reaches the 32 MiB cap.
            return Math.min(32L * 1024L * 1024L, Runtime.getRuntime().maxMemory() / 16L);
        }

        private static long getRetainedBudget() {
            // Never above the byte budget; a 256 MiB heap gives 8 MiB and a 1 GiB heap gives 32
            // MiB.
            return Math.min(getByteBudget(), Runtime.getRuntime().maxMemory() / 32L);
        }

        private static final ReferenceQueue<Object> collectedQueue = new ReferenceQueue<>();
        /**
         * Holds the reference objects themselves, because a phantom reference that became
         * unreachable could be collected without ever being enqueued, and its charge would then
         * never be returned.
         */
        private static final HashSet<CacheEntry> liveEntries = new HashSet<>();
        private static long usedBytes;
        private static long usedRetainedBytes;
        private static long rejectedCount;

        /**
         * Phantom reference to an owner plus the amounts charged for it; it never yields the owner
         * and only reports its collection through the queue.
         */
        private static final class CacheEntry extends PhantomReference<Object> {
            final long accountedBytes;
            final long accountedRetained;

            CacheEntry(Object owner, long accountedBytes, long accountedRetained) {
                super(owner, collectedQueue);
                this.accountedBytes = accountedBytes;
                this.accountedRetained = accountedRetained;
            }
        }

        /**
         * Drains the queue and subtracts an entry's charge only if the entry is still in
         * liveEntries, so an entry seen twice is not subtracted twice. Callers must hold the class
         * lock.
         */
        private static void purgeCollected() {
            CacheEntry entry;
            while ((entry = (CacheEntry) collectedQueue.poll()) != null) {
                if (liveEntries.remove(entry)) {
                    usedBytes -= entry.accountedBytes;
                    usedRetainedBytes -= entry.accountedRetained;
                }
                entry.clear();
            }
        }

        /**
         * Rejects null owners, negative amounts, a retained amount above the byte amount, and
         * anything that would exceed either budget. Limits are compared as budget minus used, so a
         * large request cannot overflow the sum. Each rejection is counted for getStats.
         */
        static synchronized boolean tryRegister(Object owner, long accountedBytes, long accountedRetained) {
            purgeCollected();
            if (owner == null || accountedBytes < 0 || accountedRetained < 0
                    || accountedRetained > accountedBytes
                    || accountedBytes > getByteBudget() - usedBytes
                    || accountedRetained > getRetainedBudget() - usedRetainedBytes) {
                rejectedCount++;
                return false;
            }
            liveEntries.add(new CacheEntry(owner, accountedBytes, accountedRetained));
            usedBytes += accountedBytes;
            usedRetainedBytes += accountedRetained;
            return true;
        }

        /**
         * Purges collected entries, then returns bytes used, retained bytes used, byte budget,
         * retained budget and rejection count, in that order.
         */
        static synchronized long[] getStats() {
            purgeCollected();
            return new long[] {usedBytes, usedRetainedBytes,
                    getByteBudget(), getRetainedBudget(), rejectedCount};
        }

    }
}
