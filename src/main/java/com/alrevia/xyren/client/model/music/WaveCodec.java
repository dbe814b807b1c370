/*
 * Converts a wave file's bytes into a new 16-bit PCM wave file. It checks the 12-byte header, then
 * walks the chunks from byte 12, where a later chunk of the same kind overwrites an earlier one's
 * fields. After validation it writes a 44-byte header and one little-endian short per input
 * sample, with channels interleaved as they came.
 */
package com.alrevia.xyren.client.model.music;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Turns a RIFF/WAVE file (8, 16, 24 or 32-bit PCM, or 32-bit float) into a plain 16-bit PCM WAVE
 * file of the same rate and channels, the form the audio backend plays. Broken input throws
 * IllegalArgumentException.
 */
public final class WaveCodec {
    private WaveCodec() {
    }

    public static byte[] decode(byte[] wave) {
        ByteBuffer in = ByteBuffer.wrap(wave).order(ByteOrder.LITTLE_ENDIAN);
        if (wave.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            throw new IllegalArgumentException("not a RIFF/WAVE file");
        }
        int format = -1, channels = 0, rate = 0, bits = 0, dataOffset = -1, dataLength = 0;
        for (int offset = 12; offset + 8 <= wave.length; ) {
            int id = in.getInt(offset);
            int length = in.getInt(offset + 4);
            // A negative or overrunning length is cut to the bytes left, so a truncated data chunk
            // still yields the samples present.
            if (length < 0 || offset + 8 + length > wave.length) length = wave.length - offset - 8;
            if (id == 0x20746d66 && length >= 16) {
                format = in.getShort(offset + 8) & 0xffff;
                channels = in.getShort(offset + 10) & 0xffff;
                rate = in.getInt(offset + 12);
                bits = in.getShort(offset + 22) & 0xffff;
                // WAVE_FORMAT_EXTENSIBLE names the real format in its sub-format GUID.
                if (format == 0xfffe && length >= 26) format = in.getShort(offset + 32) & 0xffff;
            } else if (id == 0x61746164) {
                dataOffset = offset + 8;
                dataLength = length;
            }
            // Chunks are padded to even length: a 5-byte chunk at offset 12 moves the offset to 12
            // + 8 + 5 + 1 = 26.
            offset += 8 + length + (length & 1);
        }
        int width = bits / 8;
        if (dataOffset < 0 || channels < 1 || rate < 1 || width < 1 || width > 4
                || !(format == 1 || format == 3 && bits == 32)) {
            throw new IllegalArgumentException("unsupported WAVE format " + format + "/" + bits);
        }
        // A trailing partial sample is dropped: 1001 data bytes at width 2 give 500 samples.
        int samples = dataLength / width;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46464952).putInt(36 + samples * 2).putInt(0x45564157);
        out.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
                .putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16);
        out.putInt(0x61746164).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            int at = dataOffset + i * width;
            int value;
            if (format == 3) {
                // Float is clamped to [-1, 1] and scaled: 0.5 becomes round(16383.5) = 16384.
                value = Math.round(Math.max(-1f, Math.min(1f, in.getFloat(at))) * 32767f);
            } else if (width == 1) {
                // 8-bit data is unsigned and centred on 128: 200 becomes 72 << 8 = 18432.
                value = ((wave[at] & 0xff) - 128) << 8;
            } else {
                // Keeps the two most significant bytes; the top byte's sign extends through the
                // shift.
                value = (wave[at + width - 1] << 8) | (wave[at + width - 2] & 0xff);
            }
            out.putShort((short) value);
        }
        return out.array();
    }
}
