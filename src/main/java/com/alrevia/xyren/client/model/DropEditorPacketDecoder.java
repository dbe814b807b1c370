/*
 * Parses one drop-editor frame from the start of a ByteReader buffer into a DropEditorPacket.
 * The frame holds a big-endian int NPC id followed by three newline-terminated text fields: the
 * name, a revision hash and a manager URL. Each reader advances reader.position, bounded by
 * frameLength rather than the buffer length. The frame must be consumed exactly. Every violation
 * throws IllegalArgumentException with a shared message prefix, and validateManagerUrl uses that
 * prefix to tell its own rejections apart from URI parsing errors.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.net.ByteReader;

import java.net.URI;
import java.nio.ByteBuffer;

final class DropEditorPacketDecoder {
    private static final int MIN_FRAME_LENGTH = 71;
    private static final int MAX_FRAME_LENGTH = 1024;
    private static final int MAX_NPC_ID = 14476;
    private static final int MAX_NAME_LENGTH = 80;
    private static final int MAX_URL_LENGTH = 512;
    private static final String TRUSTED_HOST = "game-portal.example";
    private static final String ROUTE_PATH = "/admin/npc-drops";

    private DropEditorPacketDecoder() {
    }

    /**
     * Sets the position back to 0, so the frame must begin at buffer index 0. The reader's
     * position is left wherever parsing stopped, including when parsing fails.
     */
    static DropEditorPacket decode(ByteReader reader, int frameLength) {
        if (reader == null
                || reader.buffer == null
                || frameLength < MIN_FRAME_LENGTH
                || frameLength > MAX_FRAME_LENGTH
                || frameLength > reader.buffer.length) {
            throw malformedPacket("invalid frame length " + frameLength);
        }

        reader.position = 0;
        int npcId = readInt(reader, frameLength, "NPC id");
        if (npcId < 0 || npcId > MAX_NPC_ID) {
            throw malformedPacket("NPC id is outside runtime bounds");
        }

        // Underscores are replaced only after the line is read. A name made only of underscores
        // becomes blank and is rejected by the trim check that follows.
        String npcName = readLine(reader, frameLength, "NPC name", MAX_NAME_LENGTH)
                .replace("_", " ");
        if (npcName.trim().isEmpty()) {
            throw malformedPacket("NPC name is empty");
        }

        // The maximum length of 64 and the pattern together require exactly 64 lowercase hex
        // characters.
        String revision = readLine(reader, frameLength, "revision", 64);
        if (!revision.matches("[a-f0-9]{64}")) {
            throw malformedPacket("revision is not a lowercase SHA-256 value");
        }

        String managerUrl = readLine(reader, frameLength, "manager URL", MAX_URL_LENGTH);
        // The URL is checked against the parsed NPC id. For id 42 the raw query must be exactly
        // "owner_id=42", with no other parameters.
        validateManagerUrl(managerUrl, npcId);
        // The URL's newline must be the last byte of the frame. Any bytes between it and
        // frameLength reject the packet.
        if (reader.position != frameLength) {
            throw malformedPacket("unexpected trailing bytes");
        }

        return new DropEditorPacket(npcId, npcName, revision, managerUrl);
    }

    private static void validateManagerUrl(String url, int npcId) {
        try {
            URI parsed = URI.create(url);
            // All of the following must hold: an https scheme, the exact host, no explicit port
            // (-1), no user info, the exact path, the owner query for this NPC, and no fragment.
            if (!"https".equals(parsed.getScheme())
                    || !TRUSTED_HOST.equals(parsed.getHost())
                    || parsed.getPort() != -1
                    || parsed.getUserInfo() != null
                    || !ROUTE_PATH.equals(parsed.getPath())
                    || !("owner_id=" + npcId).equals(parsed.getRawQuery())
                    || parsed.getFragment() != null) {
                throw malformedPacket("manager URL is outside the trusted origin or route");
            }
        } catch (IllegalArgumentException e) {
            // Rethrow our own validation failure; anything else comes from URI parsing.
            if (e.getMessage() != null && e.getMessage().startsWith("Malformed drop-editor packet:")) {
                throw e;
            }
            throw malformedPacket("manager URL is invalid");
        }
    }

    private static int readInt(ByteReader reader, int frameLength, String fieldName) {
        // Reads four bytes big-endian. For example, the bytes 00 00 01 2C give 300. The length
        // check is against frameLength, so bytes beyond the frame are never read.
        if (frameLength - reader.position < 4) {
            throw malformedPacket("truncated " + fieldName);
        }
        byte[] buffer = reader.buffer;
        int index = reader.position;
        reader.position += 4;
        return (buffer[index] & 0xff) << 24
                | (buffer[index + 1] & 0xff) << 16
                | (buffer[index + 2] & 0xff) << 8
                | (buffer[index + 3] & 0xff);
    }

    /**
     * Scans forward to the next '\n' inside the frame. It rejects a missing terminator and rejects
     * lengths of zero or more than maxLength. It then decodes the bytes before the newline with
     * ByteReader.decoder and leaves the position just past the newline.
     */
    private static String readLine(
            ByteReader reader,
            int frameLength,
            String fieldName,
            int maxLength) {
        int start = reader.position;
        while (reader.position < frameLength && reader.buffer[reader.position] != '\n') {
            reader.position++;
        }
        // A field that runs to frameLength without a newline is rejected, so the final URL field
        // also needs its terminator.
        if (reader.position >= frameLength) {
            throw malformedPacket("unterminated " + fieldName);
        }
        int length = reader.position - start;
        if (length < 1 || length > maxLength) {
            throw malformedPacket(fieldName + " has an invalid length");
        }
        reader.position++;
        return ByteReader.utf8Decoder.decode(ByteBuffer.wrap(reader.buffer, start, length)).toString();
    }

    private static IllegalArgumentException malformedPacket(String detail) {
        return new IllegalArgumentException("Malformed drop-editor packet: " + detail);
    }

    /**
     * The constructor is private, so instances come only from decode, after every field has been
     * checked.
     */
    static final class DropEditorPacket {
        final int npcId;
        final String npcName;
        final String revision;
        final String managerUrl;

        private DropEditorPacket(int npcId, String npcName, String revision, String managerUrl) {
            this.npcId = npcId;
            this.npcName = npcName;
            this.revision = revision;
            this.managerUrl = managerUrl;
        }
    }
}
