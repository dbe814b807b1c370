/*
 * Serializes a table of exactly 65535 widget definitions into an uncompressed byte archive and
 * checks that archives survive a parse-and-rewrite cycle. encode and encodeSlots first run
 * validateSlots over the whole table, then write a u16 slot count and, for each slot in order, a
 * presence byte followed by the record that writeWidget lays out: common fields, an optional
 * child-array block, a tail chosen by widget type, and an optional trailing block. ArchiveBuffer
 * performs every primitive write in big-endian order, range-checks each value and caps the total
 * size, reporting every failure as EncodingException. roundTrip parses source bytes, re-encodes
 * twice and compares byte by byte.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writer for the XYREN widget archive 22.
 *
 * <p>The archive is a slot count followed, for each of the 65535 slots, by a presence byte and,
 * when present, the {@link WidgetDef} record of that slot. It does not compress.</p>
 */
public final class XyrenWidgetArchive22Writer {
    /**
     * Hard cap on output size: ensureCapacity refuses any write that would take the buffer past
     * it, and the ArchiveBuffer constructor clamps its initial capacity to it.
     */
    private static final int MAX_BUFFER_BYTES = 67108864;
    /**
     * Every archive has exactly this many slots: validateSlots requires the table length to equal
     * it, it is the first u16 written, and checkChildSlots uses it as the exclusive upper bound
     * for child slot values.
     */
    private static final int SLOT_COUNT = 65535;
    /**
     * One below 0xFFFF because writeString spends 65535 as its null marker, so a 65535-byte string
     * would be read back as null.
     */
    private static final int MAX_STRING_BYTES = 65534;

    /**
     * Not instantiable; every entry point is static and keeps no state between calls.
     */
    private XyrenWidgetArchive22Writer() {
    }

    /** Convenience entry point for an already-parsed archive. */
    public static byte[] encode(WidgetArchive22 archive) throws IOException {
        // Fails before getSlots or getByteLength is touched, so a null archive never reaches
        // validation.
        if (archive == null) {
            throw new EncodingException("XYREN archive 22 is null");
        }
        // The parsed archive's byte length sizes the initial buffer.
        return encodeRecords(archive.getSlots(), archive.getByteLength());
    }

    /**
     * Encodes the widget records in exactly 65535 slots.
     *
     * @param slots array whose {@link WidgetDef#key} equals its slot; null means absent
     * @return uncompressed archive bytes comprising a slot count, presence bytes, and records
     * @throws EncodingException when cardinality, descriptor keys, array contents, or a field
     *         cannot be represented in the archive layout
     */
    public static byte[] encodeSlots(WidgetDef[] slots) throws IOException {
        // The whole table is validated before the buffer exists; value-range failures inside
        // writeWidget can still throw mid-record, and the partial buffer is then simply dropped,
        // never returned.
        validateSlots(slots);

        // Fixed starting capacity with no size hint; ByteArrayOutputStream grows past it as
        // needed, and only MAX_BUFFER_BYTES limits the final size.
        ArchiveBuffer buffer = new ArchiveBuffer(4 * 1024 * 1024);
        buffer.writeUShort(SLOT_COUNT, "slot count");

        // Slot indices are never written, so a reader learns each record's key from its position;
        // that is why validateSlots insists that key equal the index.
        for (int slot = 0; slot < slots.length; slot++) {
            WidgetDef descriptor = slots[slot];
            // Example: a table holding only slot 3 yields 2 count bytes, three 0 bytes, a 1 byte,
            // the slot 3 record, then 65531 more 0 bytes, so the output is 65537 bytes plus the
            // record length.
            buffer.writeUByte(descriptor == null ? 0 : 1, "slot presence");
            if (descriptor != null) {
                writeWidget(buffer, descriptor);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * Parses source bytes, writes the decoded descriptors, and verifies that the first rewrite is
     * byte-identical. The archive is then parsed and written again; both rewrites must match.
     */
    public static WidgetArchive22 roundTrip(byte[] bytes) throws IOException {
        // Null is rejected before WidgetArchive22.parse is called.
        if (bytes == null) {
            throw new EncodingException("XYREN archive 22 round-trip source is null");
        }

        WidgetArchive22 parsedSource = WidgetArchive22.parse(bytes);
        byte[] firstEncoding = encode(parsedSource);
        // Comparing the source with the first rewrite catches any field that parsing dropped or
        // normalized, and reports it as the first differing byte offset.
        assertSameBytes(bytes, firstEncoding, "parse -> write");

        WidgetArchive22 parsedRewrite = WidgetArchive22.parse(firstEncoding);
        byte[] secondEncoding = encode(parsedRewrite);
        // The second pass checks that the writer's own output is stable: parsing it and writing
        // again must reproduce it exactly.
        assertSameBytes(firstEncoding, secondEncoding, "parse -> write -> parse -> write");
        // Returns the archive parsed from the first rewrite, not the one parsed from the caller's
        // bytes.
        return parsedRewrite;
    }

    /**
     * Same layout as encodeSlots, but the initial capacity comes from expectedBytes; ArchiveBuffer
     * clamps it to at least 32 and at most MAX_BUFFER_BYTES, so a zero or negative hint still gets
     * 32 bytes.
     */
    private static byte[] encodeRecords(WidgetDef[] slots, int expectedBytes)
            throws IOException {
        validateSlots(slots);

        ArchiveBuffer buffer = new ArchiveBuffer(expectedBytes);
        buffer.writeUShort(SLOT_COUNT, "slot count");

        for (int slot = 0; slot < slots.length; slot++) {
            WidgetDef descriptor = slots[slot];
            buffer.writeUByte(descriptor == null ? 0 : 1, "slot presence");
            if (descriptor != null) {
                writeWidget(buffer, descriptor);
            }
        }
        return buffer.toByteArray();
    }

    /**
     * The order of writes below is the record layout itself, so moving or removing any call shifts
     * every later field for a reader; the context strings only label error messages.
     */
    private static void writeWidget(ArchiveBuffer out, WidgetDef widget) throws IOException {
        // Uses the key, which validateSlots has already made equal to the slot index.
        String context = "slot " + widget.key;
        out.writeUShort(widget.componentId, context + " id");
        out.writeUShort(widget.layer, context + " parentId");
        out.writeUByte(widget.type, context + " type");
        out.writeUByte(widget.clickAction, context + " actionType");
        out.writeUShort(widget.hoverAction, context + " dynamicContentType");
        out.writeUShort(widget.boxWidth, context + " width");
        out.writeUShort(widget.boxHeight, context + " height");
        out.writeUByte(widget.margin, context + " opacity");

        // An absent value (-1) is written as the u16 value 65535.
        out.writeUShort(widget.spacing == -1 ? 0xFFFF : widget.spacing,
                context + " spriteIdOrModel");
        // Int arrays get writeArrayPrefix's compact length, then 4 big-endian bytes per element;
        // null writes the single prefix byte 0, and an empty array is rejected.
        out.writeIntArray(widget.childIds, context + " spriteOptions");
        out.writeIntArray(widget.itemIds, context + " spriteValues");
        // Nested arrays: an outer prefix, then each inner array with its own prefix, so null inner
        // entries become 0 and empty inner arrays throw.
        out.writeIntArrayArray(widget.gridData, context + " contentArrays");

        // A boolean is one byte, 1 or 0, and cannot fail the range check.
        out.writeBoolean(widget.hidden);
        // A string is either the u16 marker 0xFFFF for null or a u16 byte length followed by that
        // many ISO-8859-1 bytes.
        out.writeString(widget.name, context + " varbitId");
        out.writeString(widget.label, context + " buttonLabel");
        out.writeStringArray(widget.options, context + " menuOptions");
        out.writeBoolean(widget.enabled);
        // No range check is needed: every int fits in four bytes, written most significant first.
        out.writeInt(widget.borderWidth);
        out.writeInt(widget.borderColor);
        out.writeInt(widget.fillColor);
        // Signed shorts must lie in -32768..32767; negatives are written in two's complement, so
        // -2 becomes FF FE.
        out.writeShort(widget.textColor, context + " lineSpacing");
        out.writeShort(widget.textSize, context + " lineHeight");
        out.writeUShort(widget.textStyle, context + " unknownBw");
        out.writeString(widget.fontName, context + " unknownBy");
        out.writeIntArray(widget.keyCodes, context + " unknownBz");
        out.writeInt(widget.modelId);
        out.writeString(widget.imageName, context + " unknownAn");
        out.writeBoolean(widget.clipped);
        out.writeBoolean(widget.wrapText);
        out.writeString(widget.tooltipText, context + " tooltipText");
        out.writeInt(widget.soundId);
        out.writeBoolean(widget.looping);
        out.writeBoolean(widget.animated);
        out.writeBoolean(widget.locked);

        // Widget types 0 and 11 are followed by three parallel child arrays.
        if (widget.type == 0 || widget.type == 11) {
            out.writeIntArray(widget.animFrames, context + " childrenIds");
            out.writeIntArray(widget.animDurations, context + " childX");
            out.writeIntArray(widget.animTimings, context + " childY");
        }

        // A reader must branch on the type byte written earlier in the record to know which of
        // these tails follows.
        switch (widget.type) {
            case 0:
                out.writeUShort(widget.frameCount, context + " scrollMax");
                out.writeBoolean(widget.opaque);
                out.writeUByte(widget.rangeMin, context + " clipMode");
                out.writeUByte(widget.rangeMax, context + " containerBp");
                out.writeBoolean(widget.dirty);
                out.writeBoolean(widget.pressed);
                break;
            case 1:
                // Type 1's whole tail is the three font fields.
                writeFontFields(out, widget, context);
                break;
            case 2:
                // validateSlots has required these two arrays to match in length and contain only
                // zeros, so their length is the only information they carry.
                out.writeIntArray(widget.clickRegions, context + " itemIds");
                out.writeIntArray(widget.hoverRegions, context + " itemQuantities");
                out.writeBoolean(widget.flipX);
                out.writeBoolean(widget.flipY);
                out.writeBoolean(widget.rotated);
                out.writeBoolean(widget.shadow);
                out.writeUByte(widget.scrollX, context + " itemSpacingX");
                out.writeUByte(widget.scrollY, context + " itemSpacingY");
                // Short arrays use the same prefix, followed by two big-endian bytes per element.
                out.writeShortArray(widget.modelVertices, context + " modelOffsetX");
                out.writeShortArray(widget.modelFaces, context + " modelOffsetY");
                // Each sprite entry is either a lone null-name marker or a name followed by two
                // floats.
                out.writeSpriteSourceArray(widget.children, context + " spriteTextures");
                out.writeShortArray(widget.colors, context + " modelOffsetX2");
                out.writeShortArray(widget.textureIndices, context + " modelOffsetY2");
                break;
            case 3:
                out.writeBoolean(widget.transparent);
                // Type 3 ends with the four padding ints from writeIntFields.
                writeIntFields(out, widget);
                break;
            case 4:
                out.writeBoolean(widget.interactive);
                out.writeBoolean(widget.autoSize);
                out.writeBoolean(widget.wrapContent);
                out.writeBoolean(widget.loopAnimation);
                // Floats are written as their raw 32-bit IEEE 754 pattern; NaN and infinities are
                // rejected.
                out.writeFloat(widget.alpha, context + " opacityFloat");
                out.writeUByte(widget.zOrder, context + " fontIndex");
                out.writeBoolean(widget.focusable);
                out.writeString(widget.textContent2, context + " textContent2");
                // The padding ints sit between the text field and the two border booleans, so type
                // 4 cannot reuse writeFontFields for its first fields.
                writeIntFields(out, widget);
                out.writeBoolean(widget.hasBorder);
                out.writeBoolean(widget.drawBackground);
                break;
            // Types 5, 9 and 10 share one identical tail.
            case 5:
            case 9:
            case 10:
                out.writeFloat(widget.scaleFactor, context + " scale");
                // A null sprite writes only the 0xFFFF name marker and no floats, so the record is
                // shorter in that case.
                out.writeSpriteSource(widget.normalState, context + " overlaySprite");
                out.writeSpriteSource(widget.hoverState, context + " overlayModel");
                out.writeInt(widget.tabIndex);
                out.writeInt(widget.groupId);
                out.writeUByte(widget.priority, context + " rotZ");
                out.writeUShort(widget.sortOrder, context + " modelId");
                out.writeUShort(widget.rowSpan, context + " rotX");
                out.writeUShort(widget.columnSpan, context + " rotY");
                break;
            case 6:
                out.writeUByte(widget.gridX, context + " graphType");
                out.writeInt(widget.gridY);
                out.writeUByte(widget.animStart, context + " clipping");
                out.writeInt(widget.animEnd);
                out.writeInt(widget.animSpeed);
                out.writeFloat(widget.rotation, context + " barValue");
                out.writeUShort(widget.pivotX, context + " barBorder");
                out.writeUShort(widget.pivotY, context + " barFill");
                out.writeFloat(widget.skewX, context + " barFillAlt");
                break;
            // Type 7 reuses type 2's item arrays and type 1's font fields, then adds paddingLeft,
            // the two spacing bytes and flipY.
            case 7:
                out.writeIntArray(widget.clickRegions, context + " itemIds");
                out.writeIntArray(widget.hoverRegions, context + " itemQuantities");
                writeFontFields(out, widget, context);
                out.writeInt(widget.paddingLeft);
                out.writeUByte(widget.scrollX, context + " itemSpacingX");
                out.writeUByte(widget.scrollY, context + " itemSpacingY");
                out.writeBoolean(widget.flipY);
                break;
            case 11:
                // Type 11's tail follows the child-array block written before the switch.
                out.writeUShort(widget.blendMode, context + " gridVertical");
                out.writeBoolean(widget.masked);
                out.writeUByte(widget.maxLength, context + " gridUnknown1");
                out.writeUByte(widget.cursorPos, context + " gridUnknown2");
                break;
            case 13:
                out.writeFloat(widget.volume, context + " worldmapZoom");
                out.writeInt(widget.paddingLeft);
                break;
            case 14:
                out.writeUByte(widget.zOrder, context + " fontIndex");
                out.writeInt(widget.paddingLeft);
                out.writeUByte(widget.channel, context + " textLineCount");
                break;
            case 8:
            case 12:
                // These widget types have no type-specific fields.
                break;
            default:
                throw new EncodingException(context + " has unsupported widget type " + widget.type);
        }

        // Both conditions depend on bytes already written near the start of the record, so a
        // reader can decide whether this block follows. Example: type 5 with clickAction 2 gets
        // it, and so does type 2 with clickAction 0.
        if (widget.clickAction == 2 || widget.type == 2) {
            out.writeString(widget.resourceName, context + " spellName");
            out.writeString(widget.caption, context + " textContent");
            out.writeUShort(widget.revision, context + " spriteCache");
        }
    }

    /**
     * Shared by types 1 and 7; type 4 writes the same three fields itself because other fields
     * come between them.
     */
    private static void writeFontFields(ArchiveBuffer out, WidgetDef widget,
            String context) throws IOException {
        out.writeBoolean(widget.interactive);
        out.writeUByte(widget.zOrder, context + " fontIndex");
        out.writeBoolean(widget.focusable);
    }

    /**
     * The four padding ints, used by types 3 and 4.
     */
    private static void writeIntFields(ArchiveBuffer out, WidgetDef widget)
            throws IOException {
        out.writeInt(widget.paddingLeft);
        out.writeInt(widget.paddingTop);
        out.writeInt(widget.paddingRight);
        out.writeInt(widget.paddingBottom);
    }

    /**
     * Enforces table-level and cross-field rules that ArchiveBuffer's per-value range checks
     * cannot see; null slots are skipped because they only produce a presence byte.
     */
    private static void validateSlots(WidgetDef[] slots) throws IOException {
        if (slots == null) {
            throw new EncodingException("XYREN archive 22 record table is null");
        }
        if (slots.length != SLOT_COUNT) {
            throw new EncodingException("XYREN archive 22 record table length " + slots.length
                    + " != " + SLOT_COUNT);
        }

        for (int slot = 0; slot < slots.length; slot++) {
            WidgetDef widget = slots[slot];
            if (widget == null) {
                continue;
            }
            // A record stored under another index would be written at the wrong position and read
            // back under a different key.
            if (widget.key != slot) {
                throw new EncodingException("XYREN archive 22 slot " + slot
                        + " contains record owned by slot " + widget.key);
            }
            // Accepts types 0 through 14 only.
            if (widget.type < 0 || widget.type > 14) {
                throw new EncodingException("slot " + slot + " has unsupported widget type "
                        + widget.type);
            }
            // Accepts -1 through 65534; 65535 is refused because -1 is written as 0xFFFF, so it
            // would read back as -1.
            if (widget.spacing < -1 || widget.spacing >= 0xFFFF) {
                throw new EncodingException("slot " + slot
                        + " has non-canonical spriteIdOrModel " + widget.spacing);
            }
            // The three child arrays must be all null or all the same length; lengths 3, 3 and 2
            // fail with "3 and 2".
            checkArrayLengths(slot, "children", widget.animFrames, widget.animDurations,
                    widget.animTimings);
            checkArrayLengths(slot, "items", widget.clickRegions, widget.hoverRegions);
            // Each child entry must be -1 or a valid slot index from 0 to 65534.
            checkChildSlots(slot, widget.animFrames);
            // Item arrays must be all zero, per the exception message below.
            checkZeroFilled(slot, "itemIds", widget.clickRegions);
            checkZeroFilled(slot, "itemQuantities", widget.hoverRegions);
        }
    }

    /**
     * Null counts as length -1, so null matches only null: a null first array and an empty second
     * one compare -1 against 0 and throw, and with no others the check always passes.
     */
    private static void checkArrayLengths(int slot, String name, int[] first, int[]... others)
            throws IOException {
        int firstLength = first == null ? -1 : first.length;
        for (int[] other : others) {
            int otherLength = other == null ? -1 : other.length;
            if (otherLength != firstLength) {
                throw new EncodingException("slot " + slot + " has mismatched " + name
                        + " array lengths: " + firstLength + " and " + otherLength);
            }
        }
    }

    /**
     * A null array passes; -1 is the only negative value accepted.
     */
    private static void checkChildSlots(int slot, int[] childSlots) throws IOException {
        if (childSlots == null) {
            return;
        }
        for (int child : childSlots) {
            if (child < -1 || child >= SLOT_COUNT) {
                throw new EncodingException("slot " + slot + " has out-of-range child slot "
                        + child);
            }
        }
    }

    /**
     * Null passes; the first non-zero element is reported with its index.
     */
    private static void checkZeroFilled(int slot, String name, int[] values) throws IOException {
        if (values == null) {
            return;
        }
        for (int index = 0; index < values.length; index++) {
            if (values[index] != 0) {
                throw new EncodingException("slot " + slot + ' ' + name + '[' + index
                        + "] contains runtime item state " + values[index]
                        + "; XYREN archive writers persist a zero-filled template");
            }
        }
    }

    /**
     * The shared prefix is compared first, so a content difference is reported at its first offset
     * before any length mismatch; bytes are shown unsigned, 0 to 255.
     */
    private static void assertSameBytes(byte[] expected, byte[] actual, String phase)
            throws IOException {
        int commonLength = Math.min(expected.length, actual.length);
        for (int offset = 0; offset < commonLength; offset++) {
            if (expected[offset] != actual[offset]) {
                throw new EncodingException("XYREN archive 22 " + phase + " differs at offset "
                        + offset + ": expected=" + (expected[offset] & 0xff) + ", actual="
                        + (actual[offset] & 0xff));
            }
        }
        if (expected.length != actual.length) {
            throw new EncodingException("XYREN archive 22 " + phase + " length differs: expected="
                    + expected.length + ", actual=" + actual.length);
        }
    }

    /**
     * Any char above 0xFF is rejected with its index; the byte count must then equal the char
     * count, because writeString uses that count as the length prefix.
     */
    private static byte[] toLatin1Bytes(String value, String context) throws IOException {
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) > 0xFF) {
                throw new EncodingException(context
                        + " contains a non-ISO-8859-1 character at index " + index + ": U+"
                        + Integer.toHexString(value.charAt(index)));
            }
        }

        byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
        if (bytes.length != value.length()) {
            throw new EncodingException(context + " is not losslessly encodable as ISO-8859-1");
        }
        return bytes;
    }

    /** Thrown when a descriptor cannot be written exactly in the archive layout. */
    public static final class EncodingException extends IOException {
        private static final long serialVersionUID = 1L;

        EncodingException(String message) {
            super(message);
        }
    }

    /**
     * Wraps a ByteArrayOutputStream; every write checks its value range and then the size cap
     * before emitting, so a failed write adds no bytes.
     */
    private static final class ArchiveBuffer {
        private final ByteArrayOutputStream output;

        ArchiveBuffer(int capacity) {
            // The initial capacity is clamped to at least 32 bytes and at most the archive limit.
            output = new ByteArrayOutputStream(Math.max(32, Math.min(capacity, MAX_BUFFER_BYTES)));
        }

        /**
         * Range 0 to 255; the value is written as-is.
         */
        void writeUByte(int value, String context) throws IOException {
            if (value < 0 || value > 0xFF) {
                throw new EncodingException(context + " does not fit an unsigned byte: " + value);
            }
            ensureCapacity(1);
            output.write(value);
        }

        void writeBoolean(boolean value) throws IOException {
            writeUByte(value ? 1 : 0, "boolean");
        }

        /**
         * High byte first; ByteArrayOutputStream.write keeps only the low 8 bits of its argument,
         * so 0x1234 becomes 12 34.
         */
        void writeUShort(int value, String context) throws IOException {
            if (value < 0 || value > 0xFFFF) {
                throw new EncodingException(context
                        + " does not fit an unsigned short: " + value);
            }
            ensureCapacity(2);
            output.write(value >>> 8);
            output.write(value);
        }

        /**
         * Same byte order as writeUShort; for -2, value >>> 8 has low byte FF and value has low
         * byte FE.
         */
        void writeShort(int value, String context) throws IOException {
            if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
                throw new EncodingException(context + " does not fit a signed short: " + value);
            }
            ensureCapacity(2);
            output.write(value >>> 8);
            output.write(value);
        }

        void writeInt(int value) throws IOException {
            ensureCapacity(4);
            output.write(value >>> 24);
            output.write(value >>> 16);
            output.write(value >>> 8);
            output.write(value);
        }

        /**
         * Negative zero and subnormal values pass and keep their exact bit patterns.
         */
        void writeFloat(float value, String context) throws IOException {
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new EncodingException(context + " is not a finite XYREN float: " + value);
            }
            writeInt(Float.floatToIntBits(value));
        }

        /**
         * The empty string writes 00 00, which differs from the null marker FF FF.
         */
        void writeString(String value, String context) throws IOException {
            if (value == null) {
                writeUShort(0xFFFF, context + " null marker");
                return;
            }

            byte[] bytes = toLatin1Bytes(value, context);
            if (bytes.length > MAX_STRING_BYTES) {
                throw new EncodingException(context + " is " + bytes.length
                        + " bytes; 65535 is reserved for the null marker");
            }
            writeUShort(bytes.length, context + " byte length");
            writeRaw(bytes);
        }

        /**
         * Elements are written only when writeArrayPrefix reports a non-null array.
         */
        void writeIntArray(int[] value, String context) throws IOException {
            if (!writeArrayPrefix(value == null ? 0 : value.length, value != null, context)) {
                return;
            }
            for (int element : value) {
                writeInt(element);
            }
        }

        /**
         * Each inner array's error context carries its index, for example "[2]".
         */
        void writeIntArrayArray(int[][] value, String context) throws IOException {
            if (!writeArrayPrefix(value == null ? 0 : value.length, value != null, context)) {
                return;
            }
            for (int index = 0; index < value.length; index++) {
                writeIntArray(value[index], context + '[' + index + ']');
            }
        }

        /**
         * Strings in the array follow writeString's rules, so null entries become 0xFFFF markers.
         */
        void writeStringArray(String[] value, String context) throws IOException {
            if (!writeArrayPrefix(value == null ? 0 : value.length, value != null, context)) {
                return;
            }
            for (int index = 0; index < value.length; index++) {
                writeString(value[index], context + '[' + index + ']');
            }
        }

        void writeShortArray(short[] value, String context) throws IOException {
            if (!writeArrayPrefix(value == null ? 0 : value.length, value != null, context)) {
                return;
            }
            // Writes directly without writeShort's check, since a short always fits in two bytes.
            for (short element : value) {
                ensureCapacity(2);
                output.write(element >>> 8);
                output.write(element);
            }
        }

        void writeSpriteSourceArray(SpriteDescriptor[] sprites, String context) throws IOException {
            if (!writeArrayPrefix(sprites == null ? 0 : sprites.length, sprites != null, context)) {
                return;
            }
            for (int index = 0; index < sprites.length; index++) {
                writeSpriteSource(sprites[index], context + '[' + index + ']');
            }
        }

        /**
         * A non-null sprite must have a non-null, non-empty name.
         */
        void writeSpriteSource(SpriteDescriptor sprite, String context) throws IOException {
            if (sprite == null) {
                writeString(null, context + " name");
                return;
            }
            if (sprite.name == null || sprite.name.isEmpty()) {
                throw new EncodingException(context + " has an empty sprite source name");
            }
            writeString(sprite.name, context + " name");
            writeFloat(sprite.scaleWidth, context + " scaleWidth");
            writeFloat(sprite.scaleHeight, context + " scaleHeight");
        }

        /*
         * Writes the compact length prefix: 0 for null, the length itself below 255, or the
         * marker 255 followed by an unsigned-short length. Returns whether elements follow.
         */
        private boolean writeArrayPrefix(int length, boolean present, String context)
                throws IOException {
            // Examples: length 3 writes 03; 254 writes FE; 255 writes FF 00 FF because FF itself
            // is the extended marker; 300 writes FF 01 2C; 65535 writes FF FF FF.
            if (!present) {
                writeUByte(0, context + " null length");
                return false;
            }
            if (length == 0) {
                throw new EncodingException(context
                        + " is a non-canonical empty array; use null because XYREN decodes "
                        + "the zero prefix as null");
            }
            if (length > 0xFFFF) {
                throw new EncodingException(context + " length " + length
                        + " exceeds the packed unsigned-short limit");
            }
            if (length >= 0xFF) {
                writeUByte(0xFF, context + " extended marker");
                writeUShort(length, context + " extended length");
            } else {
                writeUByte(length, context + " compact length");
            }
            return true;
        }

        /**
         * The capacity check runs before any byte of the string is copied.
         */
        private void writeRaw(byte[] raw) throws IOException {
            ensureCapacity(raw.length);
            output.write(raw, 0, raw.length);
        }

        private void ensureCapacity(int requested) throws IOException {
            // The sum is computed as a long so a large request cannot overflow int and slip past
            // the cap; negative requests are rejected.
            if (requested < 0 || output.size() + (long) requested > MAX_BUFFER_BYTES) {
                throw new EncodingException("XYREN archive 22 exceeds the "
                        + MAX_BUFFER_BYTES + "-byte Buffer.c() capacity");
            }
        }

        /**
         * ByteArrayOutputStream.toByteArray returns a new copy of the bytes written so far.
         */
        byte[] toByteArray() {
            return output.toByteArray();
        }
    }
}
