/*
 * Parses one drop-editor frame from a ByteReader into an NpcDrop: a big-endian int id, then
 * newline-terminated UTF-8 lines for name, revision and manager URL. parsePacket resets the reader
 * to position 0 and advances it through readInt and readLine, each bounded by the frame length,
 * and requires the frame to be consumed exactly. Every rejection is an IllegalArgumentException
 * with a shared prefix, which validateManagerUrl relies on to tell its own errors from URI parse
 * errors.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.net.ByteReader;

import java.net.URI;
import java.nio.ByteBuffer;

final class NpcDropPacketDecoder {
    private static final int MAX_FRAME_LENGTH = 1024;
    /**
     * A lower bound that rejects short frames before any read; each field read still checks what
     * remains.
     */
    private static final int MIN_FRAME_LENGTH = Integer.BYTES + 1 + 64 + 1 + 1;
    private static final int MAX_NPC_ID = 14476;
    private static final int MAX_NAME_LENGTH = 80;
    private static final int MAX_MANAGER_URL_LENGTH = 512;
    private static final String TRUSTED_HOST = "game-portal.example";
    private static final String TRUSTED_PATH = "/admin/npc-drops";

    private NpcDropPacketDecoder() {
    }

    /**
     * length must fit inside reader.buffer, so the reads below, which stop at length, never index
     * past the array.
     */
    static NpcDrop parsePacket(ByteReader reader, int length) {
        if (reader == null || reader.buffer == null
                || length < MIN_FRAME_LENGTH || length > MAX_FRAME_LENGTH
                || length > reader.buffer.length) {
            throw malformedPacket("invalid frame length " + length);
        }
        // Parsing always starts at the buffer's first byte, whatever position the reader had
        // before.
        reader.position = 0;

        int id = readInt(reader, length, "NPC id");
        if (id < 0 || id > MAX_NPC_ID) {
            throw malformedPacket("NPC id is outside runtime bounds");
        }
        // The byte-length limit applies before underscores become spaces and the blank check
        // after, so a name made only of underscores is rejected.
        String name = readLine(reader, length, "NPC name", MAX_NAME_LENGTH)
                .replace("_", " ");
        if (name.trim().isEmpty()) {
            throw malformedPacket("NPC name is empty");
        }
        String revision = readLine(reader, length, "revision", 64);
        // Requires exactly 64 lowercase hex characters; longer lines have already failed the
        // length limit in readLine.
        if (!revision.matches("[a-f0-9]{64}")) {
            throw malformedPacket("revision is not a lowercase SHA-256 value");
        }
        String managerUrl = readLine(reader, length, "manager URL", MAX_MANAGER_URL_LENGTH);
        validateManagerUrl(managerUrl, id);
        // Every byte up to length must belong to one of the four fields.
        if (reader.position != length) {
            throw malformedPacket("unexpected trailing bytes");
        }
        return new NpcDrop(id, name, revision, managerUrl);
    }

    /**
     * The URL must use https with no explicit port, user info or fragment, match the host and path
     * constants exactly, and carry a raw query of exactly owner_id set to this id. For id 42 that
     * means "owner_id=42", so extra parameters or an explicit port fail.
     */
    private static void validateManagerUrl(String value, int id) {
        try {
            URI uri = URI.create(value);
            if (!"https".equals(uri.getScheme())
                    || !TRUSTED_HOST.equals(uri.getHost())
                    || uri.getPort() != -1
                    || uri.getUserInfo() != null
                    || !TRUSTED_PATH.equals(uri.getPath())
                    || !("owner_id=" + id).equals(uri.getRawQuery())
                    || uri.getFragment() != null) {
                throw malformedPacket("manager URL is outside the trusted origin or route");
            }
        } catch (IllegalArgumentException exception) {
            if (exception.getMessage() != null
                    && exception.getMessage().startsWith("Malformed drop-editor packet:")) {
                throw exception;
            }
            throw malformedPacket("manager URL is invalid");
        }
    }

    /**
     * Reads four bytes big-endian, so bytes 00 00 01 2C give 300.
     */
    private static int readInt(ByteReader reader, int length, String label) {
        if (length - reader.position < Integer.BYTES) {
            throw malformedPacket("truncated " + label);
        }
        byte[] bytes = reader.buffer;
        int index = reader.position;
        reader.position += Integer.BYTES;
        return ((bytes[index] & 0xFF) << 24)
                | ((bytes[index + 1] & 0xFF) << 16)
                | ((bytes[index + 2] & 0xFF) << 8)
                | (bytes[index + 3] & 0xFF);
    }

    /**
     * Scans to the next newline within the frame. The returned text excludes the newline, the
     * reader moves past it, and maxLength counts bytes rather than characters.
     */
    private static String readLine(ByteReader reader, int length, String label, int maxLength) {
        int start = reader.position;
        while (reader.position < length && reader.buffer[reader.position] != '\n') {
            reader.position++;
        }
        if (reader.position >= length) {
            throw malformedPacket("unterminated " + label);
        }
        int end = reader.position;
        int lineLength = end - start;
        if (lineLength < 1 || lineLength > maxLength) {
            throw malformedPacket(label + " has an invalid length");
        }
        reader.position++;
        // Decodes only this line's bytes with the shared decoder on ByteReader.
        return ByteReader.utf8Decoder.decode(ByteBuffer.wrap(reader.buffer, start, lineLength)).toString();
    }

    private static IllegalArgumentException malformedPacket(String detail) {
        return new IllegalArgumentException("Malformed drop-editor packet: " + detail);
    }

    /**
     * Immutable result whose private constructor lets only this decoder create it.
     */
    static final class NpcDrop {
        final int id;
        final String name;
        final String revision;
        final String managerUrl;

        private NpcDrop(int id, String name, String revision, String managerUrl) {
            this.id = id;
            this.name = name;
            this.revision = revision;
            this.managerUrl = managerUrl;
        }
    }
}
