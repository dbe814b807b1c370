package com.alrevia.xyren.client.net;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A byte buffer read and written big-endian from a moving position: archive entries, definition
 * decoders and packets. Strings end with a newline byte.
 */
public class ByteReader {

    public static final Charset utf8Decoder = StandardCharsets.UTF_8;

    public byte[] buffer;
    public int position;

    public ByteReader(byte[] buffer) {
        this.buffer = buffer;
    }

    /**
     * Reads an index of a u16 count and each entry's u16 length, and returns where each entry
     * starts in its data file, which opens with its own u16 count.
     */
    public int[] readEntryOffsets() {
        int[] offsets = new int[readUnsignedShort()];
        int offset = 2;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = offset;
            offset += readUnsignedShort();
        }
        return offsets;
    }

    public byte readByte() {
        return buffer[position++];
    }

    public int readUnsignedByte() {
        return buffer[position++] & 0xff;
    }

    /** An opcode byte. */
    public int readCode() {
        return readUnsignedByte();
    }

    public int readUnsigned() {
        return readUnsignedByte();
    }

    /** A one-byte count. */
    public int readCount() {
        return readUnsignedByte();
    }

    public int readShort() {
        position += 2;
        return (short) (((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff));
    }

    public int readUnsignedShort() {
        position += 2;
        return ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
    }

    /** A three-byte 0xRRGGBB colour. */
    public int readRgb() {
        position += 3;
        return ((buffer[position - 3] & 0xff) << 16) + ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
    }

    public int readColor() {
        return readRgb();
    }

    /** A four-byte 0xAARRGGBB colour. */
    public int readArgb() {
        return readInt();
    }

    public int readInt() {
        position += 4;
        return ((buffer[position - 4] & 0xff) << 24) + ((buffer[position - 3] & 0xff) << 16)
                + ((buffer[position - 2] & 0xff) << 8) + (buffer[position - 1] & 0xff);
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public String readString() {
        int start = position;
        while (buffer[position++] != 10) {
        }
        return new String(buffer, start, position - start - 1, utf8Decoder);
    }

    public void writeOpcode(int opcode) {
        writeByte(opcode);
    }

    public void writeByte(int value) {
        buffer[position++] = (byte) value;
    }

    public void writeShort(int value) {
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }

    public void writeInt(int value) {
        buffer[position++] = (byte) (value >> 24);
        buffer[position++] = (byte) (value >> 16);
        buffer[position++] = (byte) (value >> 8);
        buffer[position++] = (byte) value;
    }
}
