/*
 * Decodes XYREN model payloads into ModelData, accepting a four-byte tag followed by a version
 * byte of 0, 1 or 2. Each entry point builds a fresh XyrenPackedBuffer and checks the tag, then
 * the version, before reading any version-specific fields. Version 0 goes through
 * decodeLegacyModel, which reads fixed-width records and derives texture pointers and UV rows
 * itself. Versions 1 and 2 read length-prefixed arrays and then cross-check their lengths and
 * vertex indices. Malformed input ends in a DecodeException from decodeError, and a payload must
 * be consumed to its last byte.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.io.xyren.XyrenPackedBuffer;
import com.alrevia.xyren.client.render.terrain.GlArrayHandles;

final class CurrentXyrenModelDecoder {
    static final int VERSION_0 = 0;
    static final int VERSION_1 = 1;
    static final int VERSION_2 = 2;
    /**
     * Multiplier applied to every decoded position component in all three versions, so a stored 8
     * becomes 2.0.
     */
    private static final float VERTEX_SCALE = 0.25f;

    private CurrentXyrenModelDecoder() {
    }

    /**
     * Returns false instead of throwing and reads nothing past the fourth byte; unlike checkHeader
     * it does not require the version byte, so a true result can still fail decoding.
     */
    static boolean isXyrenPayload(byte[] payload) {
        return payload != null
                && payload.length >= 4
                && (payload[0] & 0xFF) == 'E'
                && (payload[1] & 0xFF) == 'M'
                && (payload[2] & 0xFF) == 'P'
                && (payload[3] & 0xFF) == 'S';
    }

    /**
     * Reads only the tag, version and vertex count and leaves the rest of the payload unchecked;
     * version 0 reads the count signed, later versions unsigned.
     */
    static ModelHeader decodeHeader(byte[] payload) {
        XyrenPackedBuffer buffer = createBuffer(payload, "model");
        checkHeader(buffer, "model");
        int version = buffer.readUnsignedByte();
        checkVersion(version, "model");
        int vertexCount = readVertexCount(buffer, version, "model");
        return new ModelHeader(version, vertexCount);
    }

    /**
     * modelIndex appears in error messages and also selects per-model texture remapping for
     * version 0 faces and version 1 face textures.
     */
    static ModelData decodeModel(byte[] payload, int modelIndex) {
        XyrenPackedBuffer buffer = createBuffer(payload, "model " + modelIndex);
        checkHeader(buffer, "model " + modelIndex);
        int version = buffer.readUnsignedByte();
        checkVersion(version, "model " + modelIndex);
        // Version 0 has its own fixed-width layout, so it branches before the vertex count read
        // below and checks for trailing bytes after its own reads.
        if (version == VERSION_0) {
            ModelData legacy = decodeLegacyModel(buffer, modelIndex);
            checkNoTrailingBytes(buffer, modelIndex, version);
            return legacy;
        }

        int vertexCount = readVertexCount(buffer, version, "model " + modelIndex);
        float[] positions;
        byte[] vertexSkins;
        short[] facesZ;
        short[] facesX;
        short[] facesY;
        byte[] faceSkins;
        short[] faceColors;
        float[][] faceUvs;
        float[] vertexNormals;
        short[] texturePointers;
        short[] faceTextures;
        byte[] faceAlpha;
        // face vertex arrays are stored in Z, X, Y order
        if (version == VERSION_1) {
            positions = buffer.readScaledFloatArray(4.0f);
            vertexSkins = buffer.readByteArray();
            facesZ = buffer.readShortArray();
            facesX = buffer.readShortArray();
            facesY = buffer.readShortArray();
            faceSkins = buffer.readByteArray();
            faceColors = buffer.readShortArray();
            faceUvs = buffer.readFloatArrayRows();
            vertexNormals = buffer.readFloatArray();
            texturePointers = buffer.readShortArray();
            faceTextures = buffer.readShortArray();
            faceAlpha = buffer.readByteArray();
        } else {
            positions = buffer.readHalfFloatArray();
            vertexSkins = buffer.readByteArray();
            facesZ = buffer.readShortArray();
            facesX = buffer.readShortArray();
            facesY = buffer.readShortArray();
            faceSkins = buffer.readByteArray();
            faceColors = buffer.readShortArray();
            faceUvs = buffer.readHalfFloatArrayRows();
            vertexNormals = buffer.readHalfFloatArray();
            texturePointers = null;
            faceTextures = buffer.readShortArray();
            faceAlpha = buffer.readByteArray();
        }
        // The trailing-byte check runs before any length check, so a payload with extra bytes
        // fails here even if its arrays are consistent.
        checkNoTrailingBytes(buffer, modelIndex, version);

        // Positions and cached normals hold three floats per vertex; for example, 100 vertices
        // need 300 entries.
        int positionCount = scaledArraySize(vertexCount, "model vertex count");
        // Positions are required only when there is at least one vertex, so a null array with a
        // zero vertex count passes.
        checkArrayLength(positions, positionCount, "positions", vertexCount > 0);
        // Scaling runs in place on the decoded array, after its length has been checked.
        if (positions != null) {
            for (int index = 0; index < positions.length; index++) {
                positions[index] *= VERTEX_SCALE;
            }
        }
        checkArrayLength(vertexSkins, vertexCount, "vertex skins", false);
        // The face count comes from the X index array, so a null X array means zero faces, and any
        // other face array that is present must then be empty.
        int faceCount = facesX == null ? 0 : facesX.length;
        // Z, Y and colour arrays are required once faces exist; skins, texture arrays and alpha
        // may be absent but must match the face count when present.
        checkArrayLength(facesZ, faceCount, "face vertex Z", faceCount > 0);
        checkArrayLength(facesY, faceCount, "face vertex Y", faceCount > 0);
        checkArrayLength(faceSkins, faceCount, "triangle skins", false);
        checkArrayLength(faceColors, faceCount, "face colors", faceCount > 0);
        checkArrayLength(texturePointers, faceCount, "texture pointers", false);
        checkArrayLength(faceTextures, faceCount, "face textures", false);
        checkArrayLength(faceAlpha, faceCount, "face alpha", false);
        checkUvRows(faceUvs, faceCount);
        checkArrayLength(vertexNormals, positionCount, "cached vertex normals", false);

        // Indices are widened as unsigned 16-bit values before the range check, so a stored short
        // of -1 becomes 65535 and is rejected unless it is below the vertex count.
        int[] faceVertexX = toUnsignedShorts(facesX);
        int[] faceVertexY = toUnsignedShorts(facesY);
        int[] faceVertexZ = toUnsignedShorts(facesZ);
        checkIndices(faceVertexX, vertexCount, "X");
        checkIndices(faceVertexY, vertexCount, "Y");
        checkIndices(faceVertexZ, vertexCount, "Z");
        // Face textures are remapped per model only for version 1; texture pointers only get the
        // 0xFFFF-to-minus-one conversion.
        int[] mappedFaceTextures = remapIndices(faceTextures, version, modelIndex);
        // Byte and short arrays are passed on as unsigned ints, so a stored byte of -1 reaches
        // ModelData as 255; a null optional array stays null.
        return new ModelData(
                version,
                vertexCount,
                faceCount,
                positions,
                toUnsignedBytes(vertexSkins),
                faceVertexX,
                faceVertexY,
                faceVertexZ,
                toUnsignedBytes(faceSkins),
                toUnsignedShorts(faceColors),
                faceUvs,
                vertexNormals,
                toIndicesWithSentinel(texturePointers),
                mappedFaceTextures,
                toUnsignedBytes(faceAlpha));
    }

    /**
     * Reads per-vertex records of three signed shorts plus a skin short, then per-face records,
     * then an optional textured-face table; without that table, UV rows are built by
     * mapLegacyFaces.
     */
    private static ModelData decodeLegacyModel(XyrenPackedBuffer buffer, int modelIndex) {
        int vertexCount = readVertexCount(buffer, VERSION_0, "model " + modelIndex);
        float[] x = new float[scaledArraySize(vertexCount, "model vertex count")];
        int[] skinLabels = new int[vertexCount];
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            int base = vertex * 3;
            x[base] = buffer.readShort() * VERTEX_SCALE;
            x[base + 1] = buffer.readShort() * VERTEX_SCALE;
            x[base + 2] = buffer.readShort() * VERTEX_SCALE;
            // Only the low byte of the skin short is kept, so 0x0123 gives 0x23.
            skinLabels[vertex] = buffer.readShort() & 0xFF;
        }
        // The face count is a signed short, so counts above 32767 arrive negative and are rejected
        // by readCount.
        int faceCount = readCount(buffer, "face count", modelIndex);
        int[] facesX = new int[faceCount];
        int[] facesY = new int[faceCount];
        int[] facesZ = new int[faceCount];
        int[] faceTypes = new int[faceCount];
        int[] faceTextures = new int[faceCount];
        int[] facePriorities = new int[faceCount];
        for (int face = 0; face < faceCount; face++) {
            // Vertex indices are read signed and range-checked only after the face loop, so the
            // whole face table is read before a bad index is reported.
            facesX[face] = buffer.readShort();
            facesY[face] = buffer.readShort();
            facesZ[face] = buffer.readShort();
            faceTypes[face] = buffer.readShort() & 0xFF;
            // The texture id is read unsigned and may be swapped by remapFaceTexture for one model
            // before it is stored.
            faceTextures[face] = remapFaceTexture(modelIndex, face, buffer.readShort() & 0xFFFF);
            // For a priority byte b in 128..254 the two subtractions cancel and b is kept (200
            // gives 55, then 200). Otherwise the single subtraction stands, so 10 becomes 245 and
            // 255 becomes 0.
            byte rawPriority = (byte) (255 - buffer.readUnsignedByte());
            if (rawPriority > 0) {
                rawPriority = (byte) (255 - rawPriority);
            }
            facePriorities[face] = rawPriority & 0xFF;
        }
        checkIndices(facesX, vertexCount, "X");
        checkIndices(facesY, vertexCount, "Y");
        checkIndices(facesZ, vertexCount, "Z");
        // The textured-face count follows the face table; each entry names a face, a pointer and
        // six signed shorts.
        int texturedFaceCount = readCount(buffer, "textured face count", modelIndex);
        int[] faceTexturePointers = null;
        float[][] faceScale = null;
        // Only faces named in the table get a pointer and UV row here; others keep pointer 0 and
        // an all-zero row, which normalizeFaceTypes turns into pointer 40.
        if (texturedFaceCount > 0) {
            faceTexturePointers = new int[faceCount];
            faceScale = new float[faceCount][6];
            for (int textured = 0; textured < texturedFaceCount; textured++) {
                int face = buffer.readShort();
                // The face index is checked before it is used as an array index, so the error
                // names the textured entry rather than surfacing as an index exception.
                if (face < 0 || face >= faceCount) {
                    throw decodeError("model " + modelIndex + " textured face "
                            + textured + " indexes " + face + " outside face count " + faceCount);
                }
                // A later entry for the same face overwrites the earlier pointer and row.
                faceTexturePointers[face] = buffer.readShort() & 0xFFFF;
                for (int coord = 0; coord < 6; coord++) {
                    // UV values are fixed-point with 8192 per unit, so 4096 gives 0.5 and -8192
                    // gives -1.0.
                    faceScale[face][coord] = buffer.readShort() / 8192.0f;
                }
            }
            normalizeFaceTypes(modelIndex, faceTexturePointers, faceScale, facePriorities);
        } else if (faceCount > 0) {
            faceTexturePointers = new int[faceCount];
            faceScale = new float[faceCount][6];
            mapLegacyFaces(modelIndex, faceTexturePointers, faceScale, facePriorities, faceTextures);
        }
        // Legacy arrays fill ModelData by position: face types land in faceSkins, stored face
        // textures in faceColors, UV rows in faceUvs, derived pointers in faceTextures and
        // priorities in faceAlpha, with normals and texturePointers null.
        return new ModelData(
                VERSION_0,
                vertexCount,
                faceCount,
                x,
                skinLabels,
                facesX,
                facesY,
                facesZ,
                faceTypes,
                faceTextures,
                faceScale,
                null,
                null,
                faceTexturePointers,
                facePriorities);
    }

    /**
     * Rewrites each pointer in place. A pointer of 0 or below becomes 40 first. Then 91, or any id
     * GlArrayHandles.isOpaque accepts, becomes 294 at quarter scale, 303 becomes 274 at quarter
     * scale, and other ids keep full scale.
     */
    private static void normalizeFaceTypes(int modelIndex, int[] faceTexturePointers,
                                           float[][] faceScale, int[] facePriorities) {
        // Runs over every face, including faces the textured table never set, because the arrays
        // are sized by face count.
        for (int face = 0; face < faceTexturePointers.length; face++) {
            int faceTexture = faceTexturePointers[face];
            if (faceTexture <= 0) {
                faceTexture = 40;
            }
            float scale = 1.0f;
            // The test for 91 and isOpaque runs after the 0-to-40 substitution, so a pointer of 0
            // is judged as 40.
            if (faceTexture != 91 && !GlArrayHandles.isOpaque(faceTexture)) {
                if (faceTexture == 303) {
                    faceTexture = 274;
                    scale = 0.25f;
                }
            } else {
                faceTexture = 294;
                scale = 0.25f;
            }

            faceTexturePointers[face] = faceTexture;
            // The priority is cleared only after the pointer is rewritten, so this test sees the
            // final pointer value.
            if (modelIndex == 65757 && faceTexture == 1285) {
                facePriorities[face] = 0;
            }
            // Quarter scale multiplies all six stored UV values, so 0.5 becomes 0.125.
            if (scale != 1.0f) {
                for (int v = 0; v < 6; v++) {
                    faceScale[face][v] *= scale;
                }
            }
        }
    }

    /**
     * Gives every face a pointer and a UV row derived only from model index, stored texture and
     * priority, because the legacy payload carries no UV data for these faces.
     */
    private static void mapLegacyFaces(int modelIndex, int[] faceTexturePointers, float[][] faceScale,
                                       int[] facePriorities, int[] faceTextures) {
        for (int face = 0; face < faceTexturePointers.length; face++) {
            // The starting pointer depends only on the model index: 65518 and above starts at 303,
            // which the substitutions below may turn into 274.
            int faceTexture = modelIndex >= 65518 ? 303 : 294;
            float scale = 0.5f;
            boolean mirror = false;
            boolean invert = false;
            // Priority overrides apply in order, so a later rule for the same face wins; the 1193
            // rule below runs last.
            if (modelIndex == 56224 && faceTextures[face] >= 43086) {
                facePriorities[face] = 80;
            }
            // For these two model ranges, faces with a non-zero priority switch to pointer 1285
            // and set UV flags; the first range sets both flags, the second only mirror.
            if (modelIndex >= 65518 && facePriorities[face] > 0) {
                if (modelIndex >= 65742 && modelIndex <= 65743) {
                    facePriorities[face] = 80;
                    faceTexture = 1285;
                    mirror = true;
                    invert = true;
                } else if (modelIndex >= 65746 && modelIndex <= 65747) {
                    facePriorities[face] = 60;
                    faceTexture = 1285;
                    mirror = true;
                }
            }

            // The substitutions below see the output of GlArrayHandles.remapTextureId, and the
            // scale stays 0.5 unless one of them matches.
            faceTexture = GlArrayHandles.remapTextureId(faceTexture, modelIndex);
            if (faceTexture <= 0 || faceTexture == 91) {
                faceTexture = 294;
                scale = 0.25f;
            } else if (faceTexture == 303) {
                faceTexture = 274;
                scale = 0.25f;
            } else if (faceTexture == 373) {
                scale = 4.0f;
            }

            if (faceTexture == 1193) {
                facePriorities[face] = 100;
            }

            // Each row starts as [0, s, s, s, 0, 0]. Mirror replaces slots 1, 3 and 5 with one
            // minus their value, and invert then swaps adjacent pairs. With s = 0.5 and both
            // flags, the row goes from [0,0.5,0.5,0.5,0,0] to [0,0.5,0.5,0.5,0,1] to
            // [0.5,0,0.5,0.5,1,0].
            faceTexturePointers[face] = faceTexture;
            faceScale[face][0] = 0.0f;
            faceScale[face][1] = scale;
            faceScale[face][2] = scale;
            faceScale[face][3] = scale;
            faceScale[face][4] = 0.0f;
            faceScale[face][5] = 0.0f;
            if (mirror) {
                faceScale[face][1] = 1.0f - faceScale[face][1];
                faceScale[face][3] = 1.0f - faceScale[face][3];
                faceScale[face][5] = 1.0f - faceScale[face][5];
            }
            if (invert) {
                swapFloats(faceScale[face], 0, 1);
                swapFloats(faceScale[face], 2, 3);
                swapFloats(faceScale[face], 4, 5);
            }
        }
    }

    private static void swapFloats(float[] values, int first, int second) {
        float value = values[first];
        values[first] = values[second];
        values[second] = value;
    }

    /**
     * Only model 65783 is affected; every other model gets the stored id back unchanged.
     */
    private static int remapFaceTexture(int modelIndex, int face, int faceTexture) {
        if (modelIndex != 65783) {
            return faceTexture;
        }
        // The face list is tested first, so a listed face with 11177 becomes 11176; the 10814 rule
        // applies only to faces above 100.
        if (faceTexture == 11177
                && ((face >= 325 && face <= 329) || (face >= 389 && face <= 392)
                || face == 395 || face == 396 || face == 239 || face == 240 || face == 219
                || (face >= 197 && face <= 199) || face == 178 || face == 177 || face == 143
                || face == 142 || face == 133 || face == 132 || face == 279 || face == 353
                || face == 339)) {
            return 11176;
        }
        return faceTexture == 10814 && face > 100 ? 10813 : faceTexture;
    }

    /**
     * Version 0 reads a signed short, so its count can be negative and is rejected here; later
     * versions read the count unsigned.
     */
    private static int readVertexCount(XyrenPackedBuffer buffer, int version, String label) {
        int vertexCount = version == VERSION_0
                ? buffer.readShort()
                : buffer.readUnsignedShort();
        if (vertexCount < 0) {
            throw decodeError(label + " has negative vertex count " + vertexCount);
        }
        return vertexCount;
    }

    /**
     * Counts are signed 16-bit values, and a negative one is reported with the model index instead
     * of reaching array allocation.
     */
    private static int readCount(XyrenPackedBuffer buffer, String label, int modelIndex) {
        int count = buffer.readShort();
        if (count < 0) {
            throw decodeError("model " + modelIndex + " has negative "
                    + label + " " + count);
        }
        return count;
    }

    /**
     * Called after each version's reads, so a payload longer than its declared contents is
     * rejected.
     */
    private static void checkNoTrailingBytes(XyrenPackedBuffer buffer, int modelIndex, int version) {
        if (!buffer.isAtEnd()) {
            throw decodeError("model " + modelIndex + " version " + version + " has "
                    + buffer.remaining() + " trailing bytes");
        }
    }

    /**
     * Null counts as length -1 and fails only when the array is required, while a present array
     * must match exactly. Only byte, short and float arrays are accepted, and null is handled
     * before getClass is reached.
     */
    private static void checkArrayLength(Object array, int expected, String label, boolean required) {
        int actual;
        if (array == null) {
            actual = -1;
        } else if (array instanceof byte[]) {
            actual = ((byte[]) array).length;
        } else if (array instanceof short[]) {
            actual = ((short[]) array).length;
        } else if (array instanceof float[]) {
            actual = ((float[]) array).length;
        } else {
            throw decodeError("internal length check does not support " + array.getClass().getName());
        }
        // By operator precedence this reads as: required and missing, or present with the wrong
        // length.
        if ((required && actual < 0) || actual >= 0 && actual != expected) {
            throw decodeError(label + " length=" + actual + ", expected=" + expected);
        }
    }

    /**
     * A null payload is reported as a DecodeException, so callers see one exception type for all
     * bad input.
     */
    private static XyrenPackedBuffer createBuffer(byte[] payload, String label) {
        if (payload == null) {
            throw decodeError(label + " payload is null");
        }
        return new XyrenPackedBuffer(payload);
    }

    /**
     * Requires five bytes, the tag plus the version byte read next; the reads short-circuit, so
     * reading stops at the first mismatching byte.
     */
    private static void checkHeader(XyrenPackedBuffer buffer, String label) {
        if (buffer.remaining() < 5
                || buffer.readUnsignedByte() != 'E'
                || buffer.readUnsignedByte() != 'M'
                || buffer.readUnsignedByte() != 'P'
                || buffer.readUnsignedByte() != 'S') {
            throw decodeError(label + " is missing the XYREN header");
        }
    }

    private static void checkVersion(int version, String label) {
        if (version != VERSION_0 && version != VERSION_1 && version != VERSION_2) {
            throw decodeError(label + " uses unsupported XYREN version " + version);
        }
    }

    /**
     * Null rows are allowed; otherwise there must be one row per face and each row must hold
     * exactly six floats.
     */
    private static void checkUvRows(float[][] rows, int expected) {
        if (rows == null) {
            return;
        }
        if (rows.length != expected) {
            throw decodeError("face UV row count=" + rows.length + ", expected=" + expected);
        }
        for (int row = 0; row < rows.length; row++) {
            float[] values = rows[row];
            if (values == null || values.length != 6) {
                throw decodeError("face UV row " + row + " length="
                        + (values == null ? -1 : values.length) + ", expected=6");
            }
        }
    }

    /**
     * Null arrays pass, and each index must lie in 0..vertexCount-1, so any face on a model with
     * zero vertices is rejected.
     */
    private static void checkIndices(int[] indices, int vertexCount, String axis) {
        if (indices == null) {
            return;
        }
        for (int face = 0; face < indices.length; face++) {
            if (indices[face] < 0 || indices[face] >= vertexCount) {
                throw decodeError("face " + face + " vertex " + axis + "=" + indices[face]
                        + " outside vertex count " + vertexCount);
            }
        }
    }

    /**
     * Multiplies in long, so a count whose triple exceeds int range is reported instead of
     * wrapping negative.
     */
    private static int scaledArraySize(int vertexCount, String label) {
        long size = (long) vertexCount * 3L;
        if (size > Integer.MAX_VALUE) {
            throw decodeError(label + " is too large: " + vertexCount);
        }
        return (int) size;
    }

    private static int[] toUnsignedBytes(byte[] values) {
        if (values == null) {
            return null;
        }
        int[] result = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = values[index] & 0xFF;
        }
        return result;
    }

    private static int[] toUnsignedShorts(short[] values) {
        if (values == null) {
            return null;
        }
        int[] result = new int[values.length];
        for (int index = 0; index < values.length; index++) {
            result[index] = values[index] & 0xFFFF;
        }
        return result;
    }

    /**
     * After unsigned widening, 0xFFFF becomes -1, and all other values stay in 0..65534.
     */
    private static int[] toIndicesWithSentinel(short[] values) {
        int[] result = toUnsignedShorts(values);
        if (result == null) {
            return null;
        }
        for (int index = 0; index < result.length; index++) {
            if (result[index] == 0xFFFF) {
                result[index] = -1;
            }
        }
        return result;
    }

    /**
     * For version 1 each id first goes through GlArrayHandles.remapTextureId, and the 0xFFFF test
     * applies to the remapped value; version 2 ids get only the 0xFFFF-to-minus-one conversion.
     */
    private static int[] remapIndices(short[] values, int version, int modelIndex) {
        int[] result = toUnsignedShorts(values);
        if (result == null) {
            return null;
        }
        for (int index = 0; index < result.length; index++) {
            int value = result[index];
            if (version == VERSION_1) {
                value = GlArrayHandles.remapTextureId(value, modelIndex);
            }
            result[index] = value == 0xFFFF ? -1 : value;
        }
        return result;
    }

    /**
     * Every decode failure is built here, so all messages share one prefix.
     */
    private static DecodeException decodeError(String message) {
        return new DecodeException("Current XYREN model decode failed: " + message);
    }

    /**
     * Result of decodeHeader, holding the checked version and a non-negative vertex count.
     */
    static final class ModelHeader {
        final int version;
        final int vertexCount;

        ModelHeader(int version, int vertexCount) {
            this.version = version;
            this.vertexCount = vertexCount;
        }
    }

    /**
     * Decoded model shared by all versions; which arrays may be null and what each slot holds
     * depend on the version, since the legacy path fills some slots with other data.
     */
    static final class ModelData {
        final int version;
        final int vertexCount;
        final int faceCount;
        /**
         * Three floats per vertex, already multiplied by VERTEX_SCALE.
         */
        final float[] vertexPositions;
        final int[] vertexSkins;
        final int[] faceVertexX;
        final int[] faceVertexY;
        final int[] faceVertexZ;
        final int[] faceSkins;
        final int[] faceColors;
        final float[][] faceUvs;
        final float[] vertexNormals;
        final int[] texturePointers;
        final int[] faceTextures;
        final int[] faceAlpha;

        ModelData(int version, int vertexCount, int faceCount, float[] vertexPositions,
                  int[] vertexSkins, int[] faceVertexX, int[] faceVertexY, int[] faceVertexZ,
                  int[] faceSkins, int[] faceColors, float[][] faceUvs, float[] vertexNormals,
                  int[] texturePointers, int[] faceTextures, int[] faceAlpha) {
            this.version = version;
            this.vertexCount = vertexCount;
            this.faceCount = faceCount;
            this.vertexPositions = vertexPositions;
            this.vertexSkins = vertexSkins;
            this.faceVertexX = faceVertexX;
            this.faceVertexY = faceVertexY;
            this.faceVertexZ = faceVertexZ;
            this.faceSkins = faceSkins;
            this.faceColors = faceColors;
            this.faceUvs = faceUvs;
            this.vertexNormals = vertexNormals;
            this.texturePointers = texturePointers;
            this.faceTextures = faceTextures;
            this.faceAlpha = faceAlpha;
        }
    }

    /**
     * Unchecked, so decode failures propagate without throws declarations.
     */
    static final class DecodeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        DecodeException(String message) {
            super(message);
        }
    }
}
