package com.alrevia.xyren.client.io;

import com.alrevia.xyren.client.net.ByteReader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A named-entry archive (config, version lists, media). Layout: an unsigned-short entry count,
 * then per entry its name (newline-terminated) and an int length, then the entry bodies in the
 * same order. The archive may come gzipped, as it is stored and served.
 */
public class StreamLoader {

    public final String name;
    private final Map<String, byte[]> entries = new HashMap<>();

    public StreamLoader(byte[] data, String name) {
        this.name = name;
        if (data.length > 1 && data[0] == (byte) 0x1f && data[1] == (byte) 0x8b) {
            try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                data = in.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException("corrupt archive " + name, e);
            }
        }
        ByteReader reader = new ByteReader(data);
        int count = reader.readUnsignedShort();
        String[] names = new String[count];
        int[] lengths = new int[count];
        for (int i = 0; i < count; i++) {
            names[i] = reader.readString();
            lengths[i] = reader.readInt();
        }
        for (int i = 0; i < count; i++) {
            byte[] body = new byte[lengths[i]];
            System.arraycopy(data, reader.position, body, 0, body.length);
            reader.position += body.length;
            entries.put(names[i], body);
        }
    }

    /** The entry's bytes, or null when the archive has no entry of that name. */
    public byte[] getByName(String entryName) {
        return entries.get(entryName);
    }

    public static byte[] readFile(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
