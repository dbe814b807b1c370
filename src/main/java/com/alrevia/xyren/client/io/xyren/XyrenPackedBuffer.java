/*
 * Reads big-endian primitives, varints, half floats, length-prefixed arrays and strings from a
 * byte array through a public cursor that each read advances. Array readers share readLength,
 * where a length of zero yields null. Before allocating, they check the remaining bytes through
 * requireBytes or requireProduct, so an impossible length fails before any allocation. Failures
 * throw the unchecked DecodeException, which reports the offset at the time of failure; fixed-size
 * reads leave the offset unchanged when they fail.
 */
package com.alrevia.xyren.client.io.xyren;

import java.nio.charset.StandardCharsets;

/**
 * Bounds-checked big-endian reader for a XYREN packed archive.
 */
public final class XyrenPackedBuffer {
	/**
	 * Unchecked, so read methods need no throws clause and callers catch it only where they
	 * choose.
	 */
	public static final class DecodeException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		DecodeException(String message) { super(message); }
	}

	public final byte[] data;
	/**
	 * Public and writable, so callers may reposition it; requireBytes rejects a negative offset.
	 */
	public int offset;

	public XyrenPackedBuffer(byte[] buffer) {
		if (buffer == null) {
			throw new IllegalArgumentException("XYREN packed buffer is null");
		}
		data = buffer;
		offset = 0;
	}

	public int remaining() { return data.length - offset; }

	public boolean isAtEnd() { return offset == data.length; }

	public int readUnsignedByte() {
		requireBytes(1, "unsigned byte");
		return data[offset++] & 0xFF;
	}

	/**
	 * Sign-extends: byte 0xFF returns -1.
	 */
	public int readByte() {
		return (byte) readUnsignedByte();
	}

	/** An unsigned varint: seven bits per byte, low group first, high bit set on all but the last. */
	public int readVarInt() {
		int value = 0;
		// Example: 0xAC 0x02 gives 0x2C | (0x02 << 7) = 300. At most five bytes are read, and in
		// the fifth, bits shifted past bit 31 are lost; a fifth byte with its high bit set throws.
		for (int shift = 0; shift < 35; shift += 7) {
			int b = readUnsignedByte();
			value |= (b & 0x7F) << shift;
			if (b < 0x80) {
				return value;
			}
		}
		throw new DecodeException("varint longer than five bytes at offset " + offset);
	}

	/**
	 * Any non-zero byte reads as true, with no check for exactly 0 or 1.
	 */
	public boolean readBoolean() { return readUnsignedByte() >= 1; }

	public int readShort() {
		int value = readUnsignedShort();
		return value > 32767 ? value - 65536 : value;
	}

	public int readUnsignedShort() {
		requireBytes(2, "unsigned short");
		int value = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
		offset += 2;
		return value;
	}

	public int readInt() {
		requireBytes(4, "int");
		int value = ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
		offset += 4;
		return value;
	}

	public float readFloat() { return Float.intBitsToFloat(readInt()); }

	public byte[] readByteArray() {
		int length = readLength();
		if (length == 0) return null;
		requireBytes(length, "byte array");
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		offset += length;
		return result;
	}

	public short[] readShortArray() {
		int length = readLength();
		if (length == 0) return null;
		requireProduct(length, 2, "short array");
		short[] result = new short[length];
		for (int index = 0; index < length; index++) result[index] = (short) readShort();
		return result;
	}

	public short[][] readShortArrayRows() {
		int length = readLength();
		if (length == 0) return null;
		// Each row needs at least its one-byte length, so that many bytes must remain before the
		// outer array is allocated; a row of length zero comes back null.
		requireBytes(length, "short array row headers");
		short[][] result = new short[length][];
		for (int index = 0; index < length; index++) result[index] = readShortArray();
		return result;
	}

	public float[] readFloatArray() { return readScaledFloatArray(1.0F); }

	public float[] readScaledFloatArray(float scale) {
		int length = readLength();
		if (length == 0) return null;
		requireProduct(length, 4, "float array");
		float[] result = new float[length];
		for (int index = 0; index < length; index++) result[index] = readFloat() * scale;
		return result;
	}

	public float[][] readFloatArrayRows() {
		int length = readLength();
		if (length == 0) return null;
		requireBytes(length, "float array row headers");
		float[][] result = new float[length][];
		for (int index = 0; index < length; index++) result[index] = readFloatArray();
		return result;
	}

	public float[] readHalfFloatArray() {
		int length = readLength();
		if (length == 0) return null;
		requireProduct(length, 2, "half-float array");
		float[] result = new float[length];
		for (int index = 0; index < length; index++) result[index] = readHalfFloat();
		return result;
	}

	public float[][] readHalfFloatArrayRows() {
		int length = readLength();
		if (length == 0) return null;
		requireBytes(length, "half-float array row headers");
		float[][] result = new float[length][];
		for (int index = 0; index < length; index++) result[index] = readHalfFloatArray();
		return result;
	}

	public float readHalfFloat() {
		int bits = readUnsignedShort();
		// Exponent 0 gives a signed zero, flushing subnormals; exponent 31 gives signed infinity
		// whatever the fraction. Otherwise the exponent is rebiased from 15 to 127 and the
		// fraction moved up 13 bits: 0x3C00 has exponent 15 and fraction 0 and gives 1.0F.
		int sign = (bits & 0x8000) << 16;
		int exponent = (bits >>> 10) & 0x1F;
		int fraction = bits & 0x3FF;
		if (exponent == 0) return Float.intBitsToFloat(sign);
		if (exponent == 31) return Float.intBitsToFloat(sign | 0x7F800000);
		return Float.intBitsToFloat(sign | ((exponent - 15 + 127) << 23) | (fraction << 13));
	}

	/** Returns {@code null} only for the {@code 0xffff} null sentinel. */
	public String readString() {
		int length = readUnsignedShort();
		if (length == 65535) return null;
		if (length == 0) return "";
		requireBytes(length, "ISO-8859-1 string payload");
		String result = new String(data, offset, length, StandardCharsets.ISO_8859_1);
		offset += length;
		return result;
	}

	public int[] readIntArray() {
		int length = readLength();
		if (length == 0) return null;
		requireProduct(length, 4, "int array");
		int[] result = new int[length];
		for (int index = 0; index < length; index++) result[index] = readInt();
		return result;
	}

	public int[][] readIntArrayRows() {
		int length = readLength();
		if (length == 0) return null;
		requireBytes(length, "int array row headers");
		int[][] result = new int[length][];
		for (int index = 0; index < length; index++) result[index] = readIntArray();
		return result;
	}

	public String[] readStringArray() {
		int length = readLength();
		if (length == 0) return null;
		// Each string needs at least its two-byte length, hence 2 bytes per element as the
		// minimum.
		requireProduct(length, 2, "string array headers");
		String[] result = new String[length];
		for (int index = 0; index < length; index++) result[index] = readString();
		return result;
	}

	public SpriteDescriptor readSpriteDescriptor() {
		String key = readString();
		if (key == null || key.isEmpty()) return null;
		// Java evaluates arguments left to right, so the first float after the key becomes the
		// second constructor argument. A null or empty key reads no floats at all.
		return new SpriteDescriptor(key, readFloat(), readFloat());
	}

	public SpriteDescriptor[] readSpriteDescriptorArray() {
		int length = readLength();
		if (length == 0) return null;
		requireProduct(length, 2, "sprite descriptor array headers");
		SpriteDescriptor[] result = new SpriteDescriptor[length];
		for (int index = 0; index < length; index++) result[index] = readSpriteDescriptor();
		return result;
	}

	/** Reads a one-byte length, or a two-byte length after a 255 escape byte. */
	private int readLength() {
		// Example: 0xFF 0x01 0x2C gives 300, and a first byte of 0 gives the zero length that
		// array readers turn into null.
		int first = readUnsignedByte();
		return first == 255 ? readUnsignedShort() : first;
	}

	private void requireProduct(int count, int elementBytes, String name) {
		// Multiplies as long so the count times element size cannot wrap negative; e.g. 300 shorts
		// require 600 remaining bytes.
		long requiredBytes = (long) count * elementBytes;
		if (requiredBytes > Integer.MAX_VALUE) {
			throw decodeError(name + " is too large: " + count + " x " + elementBytes);
		}
		requireBytes((int) requiredBytes, name);
	}

	private void requireBytes(int count, String name) {
		// Compares against data.length - count instead of offset + count, so the sum cannot
		// overflow.
		if (count < 0 || offset < 0 || offset > data.length - count) {
			throw decodeError(name + " needs " + count + " bytes; remaining=" + remaining());
		}
	}

	/**
	 * Returns the exception rather than throwing it, so call sites write throw decodeError(...);
	 * the offset in the message is the cursor when the error is built.
	 */
	private DecodeException decodeError(String message) {
		return new DecodeException("XYREN packed archive at offset " + offset + ": " + message);
	}
}
