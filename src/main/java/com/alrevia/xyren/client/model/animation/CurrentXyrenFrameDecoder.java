/*
 * Decodes frame payloads that start with the bytes "EMPS" and a version byte. Versions 1 to 3 hold
 * an opcode table, one skin row per opcode and frames that are lists of steps, each step linking
 * to an opcode and carrying X/Y/Z modifiers. Version 4 holds a skeletal clip: rest vertices, bone
 * weights, a 3x4 matrix track per bone, alpha deltas and bit corrections. Every version-4 frame
 * shares one SkeletalClip, whose buildFrame computes per-vertex offsets on demand. Every error,
 * including the buffer's own DecodeException, is rethrown as this class's DecodeException tagged
 * with the file index.
 */
package com.alrevia.xyren.client.model.animation;

import com.alrevia.xyren.client.io.xyren.XyrenPackedBuffer;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

final class CurrentXyrenFrameDecoder
{
	private static final int VERSION_1 = 1;
	private static final int VERSION_2 = 2;
	private static final int VERSION_3 = 3;
	private static final int VERSION_4 = 4;

	private CurrentXyrenFrameDecoder()
	{
	}

	static boolean hasEmpsMagic(byte[] data)
	{
		// Checks only the four magic bytes, not the version; a null array or one shorter than 4
		// bytes gives false.
		return data != null
			&& data.length >= 4
			&& data[0] == (byte) 'E'
			&& data[1] == (byte) 'M'
			&& data[2] == (byte) 'P'
			&& data[3] == (byte) 'S';
	}

	static DecodedFrames decode(byte[] data, int fileIndex)
	{
		if (data == null)
		{
			throw decodeError(fileIndex, "payload is null");
		}

		final XyrenPackedBuffer buffer = new XyrenPackedBuffer(data);
		// At least 5 bytes are required so that the version byte after the magic is present.
		if (buffer.remaining() < 5
			|| buffer.readUnsignedByte() != 'E'
			|| buffer.readUnsignedByte() != 'M'
			|| buffer.readUnsignedByte() != 'P'
			|| buffer.readUnsignedByte() != 'S')
		{
			throw decodeError(fileIndex, "missing XYREN header");
		}

		final int version = buffer.readUnsignedByte();
		// Version 4 has its own layout and returns before the 1-to-3 check below.
		if (version == VERSION_4)
		{
			try
			{
				return decodeSkeletal(buffer, fileIndex);
			}
			catch (XyrenPackedBuffer.DecodeException exception)
			{
				throw decodeError(fileIndex, exception.getMessage());
			}
		}
		if (version != VERSION_1 && version != VERSION_2 && version != VERSION_3)
		{
			throw decodeError(fileIndex, "unsupported version " + version);
		}

		try
		{
		final byte[] opcodeBytes = buffer.readByteArray();
		final short[][] skinRowsShort = buffer.readShortArrayRows();
		final int[] opcodes = toUnsignedBytes(opcodeBytes);
		final int[][] skinRows = toUnsignedShortRows(skinRowsShort);
		// A null opcode array counts as zero opcodes, so a payload without opcodes still has to
		// pass the skin-row check.
		final int opcodeCount = opcodes == null ? 0 : opcodes.length;

		// Sampled pose opcodes (240/241) are only valid in version 3, and version 3 allows nothing else
		for (int frameIndex = 0; frameIndex < opcodeCount; frameIndex++)
		{
			if ((opcodes[frameIndex] == 240 || opcodes[frameIndex] == 241) && version != 3)
			{
				throw decodeError(fileIndex, "sampled pose requires frame version 3");
			}
			if (version == 3 && opcodes[frameIndex] != 240 && opcodes[frameIndex] != 241)
			{
				throw decodeError(fileIndex, "unsupported sampled pose opcode " + opcodes[frameIndex]);
			}
		}

		// Each opcode must have exactly one skin row, because a step's link indexes both tables.
		if ((skinRows == null ? 0 : skinRows.length) != opcodeCount)
		{
			throw decodeError(fileIndex, "skin row count=" + (skinRows == null ? 0 : skinRows.length) + ", opcode count=" + opcodeCount);
		}

		final int frameCount = buffer.readUnsignedShort();
		final DecodedFrame[] frames = new DecodedFrame[frameCount];
		final Set<Integer> frameIds = new HashSet<>(frameCount);
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
		{
			final int frameId = buffer.readUnsignedShort();
			// The stream order per frame is id, Z, step count, X, links, Y. Version 2 reads half
			// floats; versions 1 and 3 pass 0.125f to readScaledFloatArray.
			final float[] modZ = version == VERSION_2 ? buffer.readHalfFloatArray() : buffer.readScaledFloatArray(0.125f);
			final int stepCount = buffer.readUnsignedShort();
			final float[] modX = version == VERSION_2 ? buffer.readHalfFloatArray() : buffer.readScaledFloatArray(0.125f);
			final int[] links = toUnsignedShorts(buffer.readShortArray());
			final float[] modY = version == VERSION_2 ? buffer.readHalfFloatArray() : buffer.readScaledFloatArray(0.125f);

			// When stepCount is above 0, all four arrays must be present and exactly stepCount
			// long. When it is 0, a null array passes, but a non-null one must have length 0.
			checkLength(fileIndex, modX, stepCount, "modifier X", stepCount > 0);
			checkLength(fileIndex, modY, stepCount, "modifier Y", stepCount > 0);
			checkLength(fileIndex, modZ, stepCount, "modifier Z", stepCount > 0);
			checkLength(fileIndex, links, stepCount, "opcode links", stepCount > 0);
			// Id 65535 marks an empty slot. It stays null in frames and must carry no steps and no
			// arrays at all, not even empty ones.
			if (frameId == 65535)
			{
				if (stepCount != 0 || modX != null || modY != null || modZ != null || links != null)
				{
					throw decodeError(fileIndex, "null frame slot " + frameIndex + " carries transform data");
				}
				continue;
			}
			if (!frameIds.add(frameId))
			{
				throw decodeError(fileIndex, "duplicate frame id " + frameId);
			}

			for (int step = 0; step < stepCount; step++)
			{
				final int opcodeIndex = links[step];
				if (opcodeIndex < 0 || opcodeIndex >= opcodeCount)
				{
					throw decodeError(fileIndex, "frame " + frameId + " step " + step + " links opcode " + opcodeIndex + " outside " + opcodeCount);
				}

				final int opcodeType = opcodes[opcodeIndex];
				// Scaling is done in place per step, by the type of the linked opcode. For
				// example, a step linked to type 1 with modX 8.0 becomes 2.0, and type 5 halves
				// that factor again for X only (8.0 becomes 1.0).
				if (opcodeType == 1)
				{
					modX[step] *= 0.25f;
					modY[step] *= 0.25f;
					modZ[step] *= 0.25f;
				}
				else if (opcodeType == 5)
				{
					modX[step] *= 0.125f;
				}
			}
			frames[frameIndex] = new DecodedFrame(frameId, stepCount, links, modX, modY, modZ);
		}

		// Every byte must be consumed; leftover data fails the decode rather than being ignored.
		if (!buffer.isAtEnd())
		{
			throw decodeError(fileIndex, buffer.remaining() + " trailing bytes");
		}

		return new DecodedFrames(version, opcodes, skinRows, frames);
		}
		catch (XyrenPackedBuffer.DecodeException exception)
		{
			throw decodeError(fileIndex, exception.getMessage());
		}
	}

	private static DecodedFrames decodeSkeletal(XyrenPackedBuffer buffer, int fileIndex)
	{
		// Five unsigned shorts in a row: frames, vertices, faces, track groups and alpha faces.
		final int frameCount = buffer.readUnsignedShort();
		final int vertexCount = buffer.readUnsignedShort();
		final int faceCount = buffer.readUnsignedShort();
		final int trackGroupCount = buffer.readUnsignedShort();
		final int alphaFaceCount = buffer.readUnsignedShort();
		// The combined count of vertices and alpha faces must stay below 65535. For example, 65000
		// vertices plus 600 alpha faces is rejected.
		if (frameCount < 1
			|| frameCount > 4_096
			|| vertexCount < 1
			|| trackGroupCount < 1
			|| alphaFaceCount > faceCount
			|| vertexCount + alphaFaceCount >= 65_535)
		{
			throw decodeError(fileIndex, "invalid skeletal dimensions");
		}
		// Each rest vertex is three 4-byte floats, so the size is checked before the array is
		// allocated. For example, 1000 vertices need 12000 bytes.
		if ((long) vertexCount * 12L > buffer.remaining())
		{
			throw decodeError(fileIndex, "truncated skeletal rest vertices");
		}

		final float[] restVertices = new float[vertexCount * 3];
		for (int i = 0; i < restVertices.length; i++)
		{
			restVertices[i] = readFiniteFloat(buffer, fileIndex);
		}
		final int[][] boneIndices = new int[vertexCount][];
		final float[][] boneWeights = new float[vertexCount][];
		for (int vertex = 0; vertex < vertexCount; vertex++)
		{
			// Each vertex stores a byte influence count, then for each influence an unsigned-short
			// bone index and a byte weight mapped onto 0..1 (128 gives about 0.502). Bone indices
			// are not range-checked here; buildFrame skips bones whose matrix lies beyond the
			// tracks.
			final int boneCount = buffer.readUnsignedByte();
			boneIndices[vertex] = new int[boneCount];
			boneWeights[vertex] = new float[boneCount];
			for (int influence = 0; influence < boneCount; influence++)
			{
				final int boneIndex = buffer.readUnsignedShort();
				boneIndices[vertex][influence] = boneIndex;
				boneWeights[vertex][influence] = buffer.readUnsignedByte() / 255.0f;
			}
		}

		final int[] alphaFaces = new int[alphaFaceCount];
		final short[][] alphaDeltas = new short[alphaFaceCount][];
		final Set<Integer> faceIds = new HashSet<>();
		for (int alphaIndex = 0; alphaIndex < alphaFaceCount; alphaIndex++)
		{
			final int faceIndex = buffer.readUnsignedShort();
			// Each alpha face index must be below faceCount and may appear only once. It gets one
			// signed delta per frame, limited to -255..255.
			if (faceIndex >= faceCount || !faceIds.add(faceIndex))
			{
				throw decodeError(fileIndex, "invalid skeletal alpha face");
			}
			alphaFaces[alphaIndex] = faceIndex;
			alphaDeltas[alphaIndex] = new short[frameCount];
			for (int frame = 0; frame < frameCount; frame++)
			{
				final int delta = buffer.readShort();
				if (delta < -255 || delta > 255)
				{
					throw decodeError(fileIndex, "invalid skeletal alpha delta");
				}
				alphaDeltas[alphaIndex][frame] = (short) delta;
			}
		}

		// Each track group has 12 tracks, one per entry of a row-major 3x4 matrix. Bone b uses
		// tracks b*12 through b*12+11.
		final float[][] tracks = new float[trackGroupCount * 12][];
		for (int trackIndex = 0; trackIndex < tracks.length; trackIndex++)
		{
			// Encoding 0 stores one constant float used for every frame; encoding 1 stores one
			// float per frame.
			final int encoding = buffer.readUnsignedByte();
			if (encoding == 0)
			{
				tracks[trackIndex] = new float[] { readFiniteFloat(buffer, fileIndex) };
				continue;
			}
			if (encoding != 1)
			{
				throw decodeError(fileIndex, "unsupported skeletal track encoding " + encoding);
			}
			if ((long) frameCount * 4L > buffer.remaining())
			{
				throw decodeError(fileIndex, "truncated skeletal track");
			}
			// Float bits are stored as four byte planes, each frame XOR-delta encoded against the previous one
			final float[] track = new float[frameCount];
			int bits = 0;
			// Reads straight from the backing array, so offset has to be advanced by hand
			// afterwards. Plane p holds byte p of every frame's bits. For example, with 2 frames
			// the layout is [hi0, hi1, ...]; frame 1's bits are frame 0's bits XOR its own plane
			// bytes.
			final int byteOffset = buffer.offset;
			for (int lane = 0; lane < frameCount; lane++)
			{
				bits ^= (buffer.data[byteOffset + lane] & 0xFF) << 24
					| (buffer.data[byteOffset + frameCount + lane] & 0xFF) << 16
					| (buffer.data[byteOffset + frameCount * 2 + lane] & 0xFF) << 8
					| (buffer.data[byteOffset + frameCount * 3 + lane] & 0xFF);
				track[lane] = Float.intBitsToFloat(bits);
				if (!Float.isFinite(track[lane]))
				{
					throw decodeError(fileIndex, "non-finite skeletal track");
				}
			}
			// Skips the 4 planes of frameCount bytes each that were read directly above.
			buffer.offset += frameCount * 4;
			tracks[trackIndex] = track;
		}

		// Read as a signed int, so a negative count is rejected. At most one correction is allowed
		// per vertex axis.
		final int correctionCount = buffer.readInt();
		if (correctionCount < 0 || correctionCount > vertexCount * 3)
		{
			throw decodeError(fileIndex, "invalid skeletal correction count");
		}
		final byte[][] corrections = new byte[vertexCount * 3][];
		final int[] correctionModes = new int[vertexCount * 3];
		for (int c = 0; c < correctionCount; c++)
		{
			final int index = buffer.readUnsignedShort();
			final int boneCount = buffer.readUnsignedByte();
			final int mode = buffer.readUnsignedByte();
			// The byte stored as boneCount is used as the axis (0 to 2), giving slot index*3+axis.
			// applyCorrection looks slots up as vertex*3 for X, +1 for Y and +2 for Z.
			if (index >= vertexCount || boneCount >= 3 || mode > 4)
			{
				throw decodeError(fileIndex, "invalid skeletal correction track");
			}
			final int slot = index * 3 + boneCount;
			if (corrections[slot] != null)
			{
				throw decodeError(fileIndex, "duplicate skeletal correction track");
			}
			// Mode 0 is a 4-byte constant mask. Mode n stores n byte planes of frameCount bytes
			// each; for example, mode 2 with 10 frames takes 20 bytes.
			final int size = mode == 0 ? 4 : mode * frameCount;
			if (size > buffer.remaining())
			{
				throw decodeError(fileIndex, "truncated skeletal corrections");
			}
			final byte[] correction = new byte[size];
			System.arraycopy(buffer.data, buffer.offset, correction, 0, size);
			buffer.offset += size;
			corrections[slot] = correction;
			correctionModes[slot] = mode;
		}
		if (!buffer.isAtEnd())
		{
			throw decodeError(fileIndex, buffer.remaining() + " trailing skeletal bytes");
		}

		// Vertex slots come first with opcode 240 and a skin row holding the vertex. Alpha slots
		// follow with opcode 241 and a skin row holding the face index.
		final int totalCount = vertexCount + alphaFaceCount;
		final int[] outputOpcodes = new int[totalCount];
		final int[][] outputSkin = new int[totalCount][];
		final int[] outputIndices = new int[totalCount];
		for (int vertex = 0; vertex < vertexCount; vertex++)
		{
			outputOpcodes[vertex] = 240;
			outputSkin[vertex] = new int[] { vertex };
			outputIndices[vertex] = vertex;
		}
		for (int alphaIndex = 0; alphaIndex < alphaFaceCount; alphaIndex++)
		{
			final int slot = vertexCount + alphaIndex;
			outputOpcodes[slot] = 241;
			outputSkin[slot] = new int[] { alphaFaces[alphaIndex] };
			outputIndices[slot] = slot;
		}
		final SkeletalClip skeletal = new SkeletalClip(
			fileIndex,
			frameCount,
			restVertices,
			boneIndices,
			boneWeights,
			tracks,
			alphaDeltas,
			outputIndices,
			corrections,
			correctionModes);
		// Every frame shares the same outputIndices and clip and has null modifier arrays. Callers
		// must go through skeletal.buildFrame to get actual offsets.
		final DecodedFrame[] frames = new DecodedFrame[frameCount];
		for (int frameIndex = 0; frameIndex < frameCount; frameIndex++)
		{
			frames[frameIndex] = new DecodedFrame(frameIndex, totalCount, outputIndices, null, null, null, skeletal);
		}
		return new DecodedFrames(VERSION_4, outputOpcodes, outputSkin, frames);
	}

	private static float readFiniteFloat(XyrenPackedBuffer buffer, int fileIndex)
	{
		final float value = buffer.readFloat();
		if (!Float.isFinite(value))
		{
			throw decodeError(fileIndex, "non-finite skeletal value");
		}
		return value;
	}

	/**
	 * Supports only float[] and int[]. A null array counts as length -1, so it passes unless the
	 * array is required.
	 */
	private static void checkLength(int fileIndex, Object array, int expected, String name, boolean required)
	{
		final int actual;
		if (array == null)
		{
			actual = -1;
		}
		else if (array instanceof float[])
		{
			actual = ((float[]) array).length;
		}
		else if (array instanceof int[])
		{
			actual = ((int[]) array).length;
		}
		else
		{
			throw decodeError(fileIndex, "internal length check does not support " + array.getClass().getName());
		}

		if ((required && actual < 0) || (actual >= 0 && actual != expected))
		{
			throw decodeError(fileIndex, name + " length=" + actual + ", expected=" + expected);
		}
	}

	private static int[] toUnsignedBytes(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		final int[] values = new int[bytes.length];
		for (int i = 0; i < bytes.length; i++)
		{
			values[i] = bytes[i] & 255;
		}
		return values;
	}

	private static int[] toUnsignedShorts(short[] shorts)
	{
		if (shorts == null)
		{
			return null;
		}
		final int[] values = new int[shorts.length];
		for (int i = 0; i < shorts.length; i++)
		{
			values[i] = shorts[i] & 0xFFFF;
		}
		return values;
	}

	private static int[][] toUnsignedShortRows(short[][] rows)
	{
		if (rows == null)
		{
			return null;
		}
		final int[][] values = new int[rows.length][];
		for (int i = 0; i < rows.length; i++)
		{
			// A null row becomes an empty row, so later code can index skinRows without null
			// checks.
			values[i] = rows[i] == null ? new int[0] : toUnsignedShorts(rows[i]);
		}
		return values;
	}

	/**
	 * Returns rather than throws, so each call site writes throw and the compiler sees that the
	 * branch ends.
	 */
	private static DecodeException decodeError(int fileIndex, String message)
	{
		return new DecodeException("Current XYREN frame decode failed for file " + fileIndex + ": " + message);
	}

	static final class DecodeException extends RuntimeException
	{
		private static final long serialVersionUID = 1L;

		DecodeException(String message)
		{
			super(message);
		}
	}

	static final class DecodedFrames
	{
		final int version;
		final int[] opcodes;
		final int[][] skinRows;
		final DecodedFrame[] frames;

		DecodedFrames(int version, int[] opcodes, int[][] skinRows, DecodedFrame[] frames)
		{
			this.version = version;
			this.opcodes = opcodes;
			this.skinRows = skinRows;
			this.frames = frames;
		}
	}

	static final class DecodedFrame
	{
		final int frameId;
		final int stepCount;
		final int[] links;
		final float[] modX;
		final float[] modY;
		final float[] modZ;
		final SkeletalClip skeletal;

		DecodedFrame(int frameId, int stepCount, int[] links, float[] modX, float[] modY, float[] modZ)
		{
			this(frameId, stepCount, links, modX, modY, modZ, null);
		}

		DecodedFrame(int frameId, int stepCount, int[] links, float[] modX, float[] modY, float[] modZ, SkeletalClip skeletal)
		{
			this.frameId = frameId;
			this.stepCount = stepCount;
			this.links = links;
			this.modX = modX;
			this.modY = modY;
			this.modZ = modZ;
			this.skeletal = skeletal;
		}
	}

	/**
	 * Builds each frame's vertex offsets from the bone matrices at that frame. It keeps the last
	 * few results because each build walks every vertex and influence.
	 */
	static final strictfp class SkeletalClip
	{
		private final int fileIndex;
		private final int frameCount;
		private final float[] restVertices;
		private final int[][] boneIndices;
		private final float[][] boneWeights;
		private final float[][] tracks;
		private final short[][] alphaDeltas;
		private final int[] outputIndices;
		private final byte[][] corrections;
		private final int[] correctionModes;
		/**
		 * Access-ordered, and removeEldestEntry evicts once size passes 4, so only the four most
		 * recently used frames are kept. Because get also reorders entries, access goes through
		 * synchronized methods.
		 */
		private final Map<Integer, DecodedFrame> frameCache = new LinkedHashMap<Integer, DecodedFrame>(4, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, DecodedFrame> eldest)
			{
				return size() > 4;
			}
		};

		SkeletalClip(
			int fileIndex,
			int frameCount,
			float[] restVertices,
			int[][] boneIndices,
			float[][] boneWeights,
			float[][] tracks,
			short[][] alphaDeltas,
			int[] outputIndices,
			byte[][] corrections,
			int[] correctionModes)
		{
			this.fileIndex = fileIndex;
			this.frameCount = frameCount;
			this.restVertices = restVertices;
			this.boneIndices = boneIndices;
			this.boneWeights = boneWeights;
			this.tracks = tracks;
			this.alphaDeltas = alphaDeltas;
			this.outputIndices = outputIndices;
			this.corrections = corrections;
			this.correctionModes = correctionModes;
		}

		synchronized DecodedFrame buildFrame(int frame)
		{
			if (frame < 0 || frame >= frameCount)
			{
				throw decodeError(fileIndex, "skeletal frame outside clip");
			}
			final DecodedFrame cached = frameCache.get(frame);
			if (cached != null)
			{
				return cached;
			}

			// Vertex slots fill the first vertexCount outputs, and alpha slots follow at
			// vertexCount + alphaIndex.
			final int vertexCount = boneIndices.length;
			final float[] outX = new float[outputIndices.length];
			final float[] outY = new float[outputIndices.length];
			final float[] outZ = new float[outputIndices.length];
			final float[] matrix = new float[12];
			for (int vertex = 0; vertex < vertexCount; vertex++)
			{
				// A vertex with no influences keeps offset 0 and gets no corrections.
				if (boneIndices[vertex].length == 0)
				{
					continue;
				}
				// Blend the weighted 3x4 bone matrices for this vertex
				Arrays.fill(matrix, 0.0f);
				for (int influence = 0; influence < boneIndices[vertex].length; influence++)
				{
					final int matrixBase = boneIndices[vertex][influence] * 12;
					if (matrixBase >= tracks.length)
					{
						continue;
					}
					final float weight = boneWeights[vertex][influence];
					for (int row = 0; row < 12; row++)
					{
						final float[] track = tracks[matrixBase + row];
						// A constant track (length 1) gives the same value for every frame.
						matrix[row] += (track.length == 1 ? track[0] : track[frame]) * weight;
					}
				}
				final float x = restVertices[vertex * 3];
				// Y and Z are negated into matrix space, and the transformed result is negated
				// back. Subtracting the rest position makes the output an offset. For example, an
				// identity matrix with zero translation gives 0 on every axis.
				final float y = -restVertices[vertex * 3 + 1];
				final float z = -restVertices[vertex * 3 + 2];
				outX[vertex] = matrix[0] * x + matrix[1] * y + matrix[2] * z + matrix[3] - x;
				outY[vertex] = -(matrix[4] * x + matrix[5] * y + matrix[6] * z + matrix[7]) + y;
				outZ[vertex] = -(matrix[8] * x + matrix[9] * y + matrix[10] * z + matrix[11]) + z;
				// Corrections are XORed into the finished offsets' bits, after the matrix
				// transform.
				outX[vertex] = applyCorrection(outX[vertex], vertex * 3, frame);
				outY[vertex] = applyCorrection(outY[vertex], vertex * 3 + 1, frame);
				outZ[vertex] = applyCorrection(outZ[vertex], vertex * 3 + 2, frame);
				if (!Float.isFinite(outX[vertex])
					|| !Float.isFinite(outY[vertex])
					|| !Float.isFinite(outZ[vertex]))
				{
					throw decodeError(fileIndex, "non-finite skeletal pose");
				}
			}
			for (int alphaIndex = 0; alphaIndex < alphaDeltas.length; alphaIndex++)
			{
				// Alpha slots carry their delta in X only; Y and Z stay 0.
				outX[vertexCount + alphaIndex] = alphaDeltas[alphaIndex][frame];
			}

			final DecodedFrame built = new DecodedFrame(
				frame,
				outputIndices.length,
				outputIndices,
				outX,
				outY,
				outZ);
			frameCache.put(frame, built);
			return built;
		}

		synchronized int cachedFrameCount()
		{
			return frameCache.size();
		}

		long estimatedBytes()
		{
			// Counts 256 bytes of fixed overhead plus each array's aligned size, including every
			// row.
			long bytes = 256L
				+ alignedBytes(restVertices.length, 4)
				+ alignedBytes(outputIndices.length, 4)
				+ alignedBytes(correctionModes.length, 4)
				+ alignedBytes(boneIndices.length, 8)
				+ alignedBytes(boneWeights.length, 8)
				+ alignedBytes(tracks.length, 8)
				+ alignedBytes(alphaDeltas.length, 8)
				+ alignedBytes(corrections.length, 8);
			for (int[] row : boneIndices)
			{
				bytes += alignedBytes(row.length, 4);
			}
			for (float[] row : boneWeights)
			{
				bytes += alignedBytes(row.length, 4);
			}
			for (float[] row : tracks)
			{
				bytes += alignedBytes(row.length, 4);
			}
			for (short[] row : alphaDeltas)
			{
				bytes += alignedBytes(row.length, 2);
			}
			for (byte[] row : corrections)
			{
				if (row != null)
				{
					bytes += alignedBytes(row.length, 1);
				}
			}
			// Adds up to four cached frames, each estimated at 128 bytes plus three float arrays
			// the size of outputIndices, matching the cache limit of 4.
			return bytes + 4L * (128L + 3L * alignedBytes(outputIndices.length, 4));
		}

		// Array header plus payload, rounded up to 8 bytes
		private static long alignedBytes(int length, int bytesPerElement)
		{
			// For example, 3 ints: 16 + 12 = 28, plus 7 is 35, masked down to 32.
			return ((16L + (long) length * bytesPerElement) + 7L) & ~7L;
		}

		// XORs the stored mask (constant or per frame) into the float's raw bits
		private float applyCorrection(float value, int track, int frame)
		{
			final byte[] correction = corrections[track];
			if (correction == null)
			{
				return value;
			}
			final int mode = correctionModes[track];
			final int tag;
			if (mode == 0)
			{
				// Mode 0 reads the 4 bytes big-endian as one mask used for every frame.
				tag = (correction[0] & 0xFF) << 24
					| (correction[1] & 0xFF) << 16
					| (correction[2] & 0xFF) << 8
					| (correction[3] & 0xFF);
			}
			else
			{
				int combined = 0;
				for (int i = 0; i < mode; i++)
				{
					// Takes this frame's byte from each of the mode planes, high byte first. With
					// mode 1 and byte 0x03, only the two lowest bits of the float flip.
					combined = combined << 8 | (correction[i * frameCount + frame] & 0xFF);
				}
				tag = combined;
			}
			return Float.intBitsToFloat(Float.floatToRawIntBits(value) ^ tag);
		}
	}
}
