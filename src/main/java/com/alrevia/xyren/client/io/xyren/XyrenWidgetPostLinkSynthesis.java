/*
 * Checks a pinned widget archive against a fixed SHA-256, then derives an overlay that rewrites
 * thirteen advancement-surface records and pins five skillcape records as unchanged. synthesize
 * validates and round-trips the base. A private builder then audits slot presence, types, parents
 * and child tables, and collects overlay records in ascending slot order, each with a collision
 * policy. It encodes and hashes the overlay, builds a manifest, merges the overlay onto the
 * re-encoded base, and requires fixed record counts and a fixed merged digest. Sprite,
 * runtime-field and config-seed intents travel alongside as descriptive data in the returned
 * output.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the post-link archive-22 widget overlay for the XYREN widget surface from a pinned base
 * archive and verifies the resulting overlay and partial merge against fixed digests.
 */
public final class XyrenWidgetPostLinkSynthesis {

    /**
     * Lowercase hex digest that the input archive must match before anything else runs; sha256Hex
     * emits lowercase digits, so an uppercase constant would never match.
     */
    public static final String BASE_SHA256 =
            "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";
    /**
     * Compared in build against the merged-archive digest reported by the merge, not against the
     * digest of the standalone overlay bytes.
     */
    public static final String OVERLAY_SHA256 =
            "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc";

    /**
     * Pixel generation mode of each generated sprite intent; it is only carried and printed here,
     * and no pixels are produced in this class.
     */
    public enum PixelKind {
        SOLID,
        HUE_GRADIENT,
        SATURATION_LIGHTNESS_GRADIENT,
        HSL_PREVIEW
    }

    /**
     * Immutable description of one sprite slot whose pixels are generated rather than read from
     * the archive; the slot, type and parent values mirror what applySkillcapeSlots requires of
     * the same slot in the base archive.
     */
    public static final class SpriteIntent {
        public final int slot;
        public final PixelKind kind;
        public final int width;
        public final int height;
        public final int seedColor;
        public final int variant;
        public final int type;
        public final int parent;
        public final int model;
        public final String source;

        /**
         * Parameters are stored as given, with no validation; seedColour lands in seedColor.
         */
        SpriteIntent(int slot, PixelKind kind, int width, int height, int seedColour,
                     int variant, int type, int parent, int model, String source) {
            this.slot = slot;
            this.kind = kind;
            this.width = width;
            this.height = height;
            this.seedColor = seedColour;
            this.variant = variant;
            this.type = type;
            this.parent = parent;
            this.model = model;
            this.source = source;
        }

        /**
         * One comma-separated line used by SynthesisOutput.describe; kind prints as its enum name.
         */
        String describe() {
            return "slot=" + slot + ",kind=" + kind + ",size=" + width + 'x' + height
                    + ",seedColor=" + seedColor + ",variant=" + variant
                    + ",type=" + type + ",parent=" + parent + ",model=" + model
                    + ",source=" + source;
        }
    }

    /**
     * Names one runtime field group; the constant name doubles as PatchIntent.name.
     */
    public enum RuntimeFieldKind {
        ADVANCEMENT_SCROLL_INSET,
        ADVANCEMENT_ROW_SEARCH_METADATA,
        ADVANCEMENT_SELECTOR_LINKS,
        SKILLCAPE_PICKER_HIDDEN,
        SKILLCAPE_PRESET_SCROLL_POSITION,
        SKILLCAPE_COLOR_STATE
    }

    /**
     * Immutable description of a field that a runtime sets on a slot range, from slotFrom to
     * slotTo inclusive, stepping by stride; for example, 42404..44400 by 4 covers 500 slots, one
     * per advancement row.
     */
    public static final class PatchIntent {
        public final RuntimeFieldKind kind;
        public final String name;
        public final int slotFrom;
        public final int slotTo;
        public final int stride;
        public final String assign;
        public final String source;

        /**
         * A null kind is rejected because name is derived from it; from, to and stride are not
         * range-checked, and -1..-1 is used for a group tied to no slot.
         */
        PatchIntent(RuntimeFieldKind kind, int from, int to, int stride, String assign, String source) {
            if (kind == null) {
                throw new IllegalArgumentException("runtime field intent kind is null");
            }
            this.kind = kind;
            this.name = kind.name();
            this.slotFrom = from;
            this.slotTo = to;
            this.stride = stride;
            this.assign = assign;
            this.source = source;
        }

        String describe() {
            return "name=" + name + ",slots=" + slotFrom + ".." + slotTo
                    + '/' + stride + ",assign=" + assign + ",source=" + source;
        }
    }

    /**
     * Skillcape config ids and the values that repeat across them, in order, starting at the
     * first id.
     */
    public static final class ConfigSeedIntent {
        public final int from;
        public final int to;
        private final int[] repeatValues;
        public final String assign;
        public final String source;

        ConfigSeedIntent(int from, int to, int[] repeatValues, String assign, String source) {
            // Negative starts and inverted ranges fail; from equal to to is a valid single-id
            // range.
            if (from < 0 || to < from) {
                throw new IllegalArgumentException("invalid config-seed range " + from + ".." + to);
            }
            if (repeatValues == null || repeatValues.length == 0) {
                throw new IllegalArgumentException("config-seed repeating values are empty");
            }
            this.from = from;
            this.to = to;
            // Copied so that callers cannot alter the cycle after construction; repeatValues()
            // hands out copies for the same reason.
            this.repeatValues = repeatValues.clone();
            this.assign = assign;
            this.source = source;
        }

        /**
         * Inclusive count, so 2100..2143 gives 44.
         */
        public int size() {
            return to - from + 1;
        }

        public int valueAt(int configId) {
            if (configId < from || configId > to) {
                throw new IndexOutOfBoundsException("XYREN skillcape config id " + configId);
            }
            // Ids cycle through the repeat values starting at from. For 2100..2143 with four
            // values, id 2105 gives index (2105-2100)%4 = 1, which selects 65200; the 44 ids make
            // exactly eleven cycles.
            return repeatValues[(configId - from) % repeatValues.length];
        }

        public int[] repeatValues() {
            return repeatValues.clone();
        }

        /**
         * Returns from..to in ascending order; values() lines up index by index with this array.
         */
        public int[] configIds() {
            int[] ids = new int[size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = from + i;
            }
            return ids;
        }

        public int[] values() {
            int[] values = new int[size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = valueAt(from + i);
            }
            return values;
        }

        /**
         * Prints both the cycle and the expanded per-id values, so the text grows with the size of
         * the range.
         */
        String describe() {
            return "configIds=" + from + ".." + to + ",repeat=" + Arrays.toString(repeatValues)
                    + ",values=" + Arrays.toString(values()) + ",assign=" + assign
                    + ",source=" + source;
        }
    }

    /** Seed colours of the generated solid sprites, one per preset column. */
    private static final int[] SPRITE_SEED_COLORS = {
            0xE2515B, 0xC2464E, 0x9D393F, 0x6A3040
    };

    /** Values repeated across the skillcape config ids. */
    private static final int[] CONFIG_SEED_VALUES = {
            65214, 65200, 65186, 62995
    };

    /**
     * Slot of the advancement container record that applyWideContainerSlots rewrites; it also
     * becomes the layer of the rewritten 42400 root.
     */
    private static final int WIDE_CONTAINER_SLOT = 39900;
    private static final int ADVANCEMENT_ROOT_SLOT = 42400;
    /**
     * Row count of the 42400 root; each row occupies four consecutive slots starting at 42401, so
     * the rows reach 44400.
     */
    private static final int ADVANCEMENT_ROW_COUNT = 500;
    private static final int SKILLCAPE_ROOT_SLOT = 29005;
    private static final int SKILLCAPE_SPRITE_PARENT_SLOT = 29007;
    private static final int SKILLCAPE_FOOTER_SLOT = 29010;
    private static final int SKILLCAPE_SCROLL_SLOT = 29006;
    private static final int SKILLCAPE_PICKER_SLOT = 29150;

    private XyrenWidgetPostLinkSynthesis() {}

    /**
     * Rejects null input, then requires the exact base digest before decoding, so any other
     * archive fails before a single slot is audited. The round-tripped archive, not the raw bytes,
     * is what the builder audits and later re-encodes for the merge. Every failure surfaces as
     * IOException or its SynthesisException subtype.
     */
    public static SynthesisOutput synthesize(byte[] pristineArchive22) throws IOException {
        if (pristineArchive22 == null) {
            throw new SynthesisException("archive-22 base bytes are null");
        }

        String digest = sha256Hex(pristineArchive22);
        if (!BASE_SHA256.equals(digest)) {
            throw new SynthesisException("post-link synthesis base SHA-256 mismatch: expected="
                    + BASE_SHA256 + ", actual=" + digest);
        }
        WidgetArchive22 base = XyrenWidgetArchive22Writer.roundTrip(pristineArchive22);

        return new SynthesisBuilder(base, digest).build();
    }

    /**
     * Builds the 47 sprite intents in a fixed order: three picker sprites, four 60x60 preset
     * swatches, then ten rows of four 17x22 swatches. build requires exactly 47.
     */
    static List<SpriteIntent> generatedSpriteIntents() {
        List<SpriteIntent> out = new ArrayList<SpriteIntent>(47);
        out.add(new SpriteIntent(29153, PixelKind.HUE_GRADIENT, 30, 182, 0xFF, 0, 10,
                29150, 29007, "CacheWidget.java:3846,3692-3762; J/c.java:7251,2011-2064,2757-2776"));
        out.add(new SpriteIntent(29154, PixelKind.SATURATION_LIGHTNESS_GRADIENT,
                190, 182, 0xFF0000, 0, 10, 29150, 29007,
                "CacheWidget.java:3847,3692-3762; J/c.java:7252,2011-2064,2757-2776"));
        out.add(new SpriteIntent(29155, PixelKind.HSL_PREVIEW, 222, 25, 0xFF00, 0, 5,
                29155, 0, "CacheWidget.java:3848,3692-3762; J/c.java:7253,2011-2064,2757-2776"));
        int[] presetSlots = new int[] {29013, 29024, 29035, 29046};
        for (int i = 0; i < presetSlots.length; i++) {
            out.add(new SpriteIntent(presetSlots[i], PixelKind.SOLID, 60, 60,
                    SPRITE_SEED_COLORS[i], 0, 9, 29007, 0,
                    "CacheWidget.java:3928,3935,7216-7222; GameClient.java:15653-15656; "
                            + "J/c.java:4328,4337,10093-10098; Q/o0.java:10834-10837"));
        }
        // Row r starts at 29064 + 7r and uses its first four slots, so row 2 spans 29078..29081.
        // Variant is (r+1)*(column+1), so row 2, column 3 gets 12; each column reuses the seed
        // colour of the matching preset.
        for (int row = 0; row < 10; row++) {
            int base = 29064 + row * 7;
            for (int slot = 0; slot < 4; slot++) {
                out.add(new SpriteIntent(base + slot, PixelKind.SOLID, 17, 22,
                        SPRITE_SEED_COLORS[slot], (row + 1) * (slot + 1), 9, 29007, 0,
                        "CacheWidget.java:4018,4020,7216-7222; GameClient.java:15653-15656; "
                                + "J/c.java:4432,4434,10093-10098; Q/o0.java:10834-10837"));
            }
        }
        // Read-only; the builder copies the entries into its own list with addAll.
        return Collections.unmodifiableList(out);
    }

    /**
     * Six runtime field groups in a fixed order; build requires exactly six. The slot ranges here
     * must agree with the slots audited in applyWideContainerSlots and applySkillcapeSlots.
     */
    static List<PatchIntent> runtimeFieldIntents() {
        List<PatchIntent> out = new ArrayList<PatchIntent>(6);
        out.add(new PatchIntent(RuntimeFieldKind.ADVANCEMENT_SCROLL_INSET,
                42400, 42400, 1, "CacheWidget.bt/J.c.l1=22",
                "CacheWidget.java:2776; J/c.java:2936"));
        out.add(new PatchIntent(RuntimeFieldKind.ADVANCEMENT_ROW_SEARCH_METADATA,
                42404, 44400, 4, "bu/m1=42400,bv/n1=rowIndex,bx/p1=34,ac/f642X=5",
                "CacheWidget.java:2807-2811; J/c.java:2979-2983"));
        // 39905..39950 by 5 is the same ten button slots that applyWideContainerSlots rescales.
        out.add(new PatchIntent(RuntimeFieldKind.ADVANCEMENT_SELECTOR_LINKS,
                39905, 39950, 5, "aU/N0=slot+4,aT/M0=true",
                "CacheWidget.java:2845-2846; J/c.java:3018-3019"));
        out.add(new PatchIntent(RuntimeFieldKind.SKILLCAPE_PICKER_HIDDEN,
                29150, 29150, 1, "CacheWidget.az/J.c.f686u0=true",
                "CacheWidget.java:3993; J/c.java:4412"));
        out.add(new PatchIntent(RuntimeFieldKind.SKILLCAPE_PRESET_SCROLL_POSITION,
                29006, 29006, 1, "CacheWidget.ag/J.c.f648b0=0.0",
                "CacheWidget.java:3998; J/c.java:4417"));
        out.add(new PatchIntent(RuntimeFieldKind.SKILLCAPE_COLOR_STATE,
                -1, -1, 1,
                "CacheWidget.cf/cg/ch and J.c.Z1/a2/b2=0.5,1.0,0.5",
                "CacheWidget.java:3824-3826,3877; J/c.java:7238-7240,7278"));
        return Collections.unmodifiableList(out);
    }

    /**
     * Config ids 2100..2143 cycle through CONFIG_SEED_VALUES; build requires 44 ids.
     */
    static ConfigSeedIntent skillcapeConfigSeedIntent() {
        return new ConfigSeedIntent(2100, 2143, CONFIG_SEED_VALUES,
                "CacheWidget.e/GameClient.m and J.c.n2/Q.o0.f1 write both live and saved config values",
                "CacheWidget.java:3928,3935,4018,4020,7216-7222; "
                        + "GameClient.java:15653-15656; J/c.java:4328,4337,4432,4434,"
                        + "10093-10098; Q/o0.java:10834-10837");
    }

    /**
     * Produces the 41-entry tables for 39900, aligned by index: table 0 holds child ids, and
     * tables 1 and 2 hold the values written to animDurations and animTimings. The child id table
     * must equal the archive's existing child list exactly, so any edit here changes which archive
     * passes.
     */
    private static int[][] advancementSlotTables() {
        int[] slots = new int[41];
        int[] dimensions = new int[slots.length];
        int[] coordinates = new int[slots.length];
        // Indices 0 to 7 are fixed children; index 0 keeps dimension and coordinate 0.
        slots[0] = 39901;
        slots[1] = 5384;
        slots[2] = 5380;
        slots[3] = 39956;
        slots[4] = 42400;
        slots[5] = 39902;
        slots[6] = 39903;
        slots[7] = 39904;
        dimensions[1] = 463;
        dimensions[2] = 463;
        dimensions[3] = 8;
        dimensions[4] = -17;
        dimensions[5] = 237;
        dimensions[6] = 10;
        dimensions[7] = 70;
        coordinates[1] = 3;
        coordinates[2] = 3;
        coordinates[3] = 272;
        coordinates[4] = 44;
        coordinates[5] = 3;
        coordinates[6] = 27;
        coordinates[7] = 27;
        int row = 8;
        // Each of ten rows takes three indices starting at 8, holding button slot base, base+1 and
        // base+4. For i=1 these are 39910, 39911 and 39914 at coordinates 51, 51 and 57, stepping
        // 27 per row; the loop leaves row at 38.
        for (int i = 0; i < 10; i++) {
            int base = 39905 + i * 5;
            slots[row] = base;
            slots[row + 1] = base + 1;
            slots[row + 2] = base + 4;
            dimensions[row] = 358;
            dimensions[row + 1] = 358;
            dimensions[row + 2] = 418;
            coordinates[row] = 24 + i * 27;
            coordinates[row + 1] = 24 + i * 27;
            coordinates[row + 2] = 30 + i * 27;
            row += 3;
        }
        // Indices 38 and 39 follow the rows. Index 40 is never assigned, so all three tables end
        // in 0, and the archive's 41st child id must also be 0 to pass verifyArrays.
        slots[38] = 39957;
        slots[39] = 39958;
        dimensions[38] = 50;
        dimensions[39] = 240;
        coordinates[38] = 279;
        coordinates[39] = 279;
        return new int[][] {slots, dimensions, coordinates};
    }

    /**
     * Child tables for the 42400 root, one entry per row: id 42401 + 4i, dimension 23, coordinate
     * 6 + 34i. Row 2 is 42409 at 74, and the last row, 499, is 44397 at 16972.
     */
    private static int[][] advancementRowTables() {
        int[] slots = new int[ADVANCEMENT_ROW_COUNT];
        int[] dimensions = new int[ADVANCEMENT_ROW_COUNT];
        int[] coordinates = new int[ADVANCEMENT_ROW_COUNT];
        for (int i = 0; i < ADVANCEMENT_ROW_COUNT; i++) {
            slots[i] = 42401 + i * 4;
            dimensions[i] = 23;
            coordinates[i] = 6 + i * 34;
        }
        return new int[][] {slots, dimensions, coordinates};
    }

    /**
     * Compares floats by bit pattern, so 0.0 and -0.0 differ and NaN matches NaN; a null actual
     * fails and prints as null in the message.
     */
    private static void verifySprite(SpriteDescriptor actual, String expectedName,
                                     float expectedWidth, float expectedHeight, String field)
            throws SynthesisException {
        if (actual == null
                || !expectedName.equals(actual.name)
                || Float.floatToIntBits(expectedWidth) != Float.floatToIntBits(actual.scaleWidth)
                || Float.floatToIntBits(expectedHeight) != Float.floatToIntBits(actual.scaleHeight)) {
            throw new SynthesisException(field + " mismatch: expected=" + expectedName + '@'
                    + expectedWidth + 'x' + expectedHeight + ", actual=" + actual);
        }
    }

    private static void requireEqual(int expected, int actual, String field)
            throws SynthesisException {
        if (expected != actual) {
            throw new SynthesisException(field + " mismatch: expected=" + expected
                    + ", actual=" + actual);
        }
    }

    /**
     * Delegates to requireEqual unchanged.
     */
    private static void requireEqualInt(int expected, int actual, String field)
            throws SynthesisException {
        requireEqual(expected, actual, field);
    }

    /**
     * Arrays.equals treats two nulls as equal and null versus empty as different, so an absent
     * child list matches only a null expectation.
     */
    private static void verifyArrays(int[] expected, int[] actual, String field)
            throws SynthesisException {
        if (!Arrays.equals(expected, actual)) {
            throw new SynthesisException(field + " mismatch");
        }
    }

    /**
     * A null array counts as zero, so a missing child list fails the count check with a mismatch
     * message instead of a NullPointerException.
     */
    private static int lengthOf(int[] values) {
        return values == null ? 0 : values.length;
    }

    /**
     * Keys come out in TreeMap order, so the array is ascending by slot.
     */
    private static int[] keysOf(Map<Integer, WidgetDef> slots) {
        int[] out = new int[slots.size()];
        int index = 0;
        for (Integer slot : slots.keySet()) {
            out[index++] = slot.intValue();
        }
        return out;
    }

    /**
     * Digests the whole array and renders two lowercase hex digits per byte, giving 64 characters;
     * a missing SHA-256 provider is rethrown as IOException.
     */
    private static String sha256Hex(byte[] input) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
        byte[] bytes = digest.digest(input);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            // Masking makes the byte unsigned, so the high-nibble shift yields 0..15; for example,
            // byte -1 becomes 255 and prints as ff.
            int b = value & 0xFF;
            hex.append(Character.forDigit(b >>> 4, 16));
            hex.append(Character.forDigit(b & 0x0F, 16));
        }
        return hex.toString();
    }

    /**
     * Subclass of IOException, so callers that catch IOException also see every audit failure and
     * digest mismatch raised here.
     */
    public static final class SynthesisException extends IOException {
        private static final long serialVersionUID = 1L;

        SynthesisException(String message) {
            super(message);
        }
    }

    /**
     * Holds the audit state for one build. putSlot fills overlaySlots and collisionPolicies
     * together, keyed by slot; retainedRecords accumulates the apply methods' counts; and build
     * sets the intent fields. The maps are never cleared, so a second build call on the same
     * instance fails the duplicate-slot check.
     */
    private static final class SynthesisBuilder {
        private final WidgetArchive22 base;
        private final String baseSha256;
        private final Map<Integer, WidgetDef> overlaySlots;
        private final Map<Integer, XyrenWidgetArchive22Overlay.CollisionPolicy> collisionPolicies;
        private final List<SpriteIntent> generatedSprites;
        private final List<PatchIntent> runtimeFields;
        private ConfigSeedIntent configSeed;
        private int retainedRecords;

        SynthesisBuilder(WidgetArchive22 base, String baseSha256) {
            this.base = base;
            this.baseSha256 = baseSha256;
            this.overlaySlots = new TreeMap<Integer, WidgetDef>();
            this.collisionPolicies =
                    new TreeMap<Integer, XyrenWidgetArchive22Overlay.CollisionPolicy>();
            this.generatedSprites = new ArrayList<SpriteIntent>();
            this.runtimeFields = new ArrayList<PatchIntent>();
        }

        /**
         * Order matters: both apply methods must run before encoding because they fill
         * overlaySlots and retainedRecords, and the intents must be set before the count checks.
         */
        SynthesisOutput build() throws IOException {
            applyWideContainerSlots();
            applySkillcapeSlots();
            generatedSprites.addAll(generatedSpriteIntents());
            runtimeFields.addAll(runtimeFieldIntents());
            configSeed = skillcapeConfigSeedIntent();

            // The overlay is written as a dense 65535-entry table with nulls for untouched slots,
            // so an overlay slot of 65535 or more would throw here.
            WidgetDef[] targetSlots = new WidgetDef[65535];
            for (Map.Entry<Integer, WidgetDef> entry : overlaySlots.entrySet()) {
                targetSlots[entry.getKey().intValue()] = entry.getValue();
            }
            byte[] overlay = XyrenWidgetArchive22Writer.encodeSlots(targetSlots);
            // The decoded result is not kept; the call re-reads the freshly encoded overlay before
            // it is hashed, and any exception it raises stops the build.
            XyrenWidgetArchive22Writer.roundTrip(overlay);
            String overlaySha256 = sha256Hex(overlay);

            List<XyrenWidgetArchive22Overlay.OverlayEntry> entries =
                    new ArrayList<XyrenWidgetArchive22Overlay.OverlayEntry>();
            // Creates one manifest entry per overlay slot, in ascending order, pairing the
            // fingerprint of the base record with that of the overlay record; for
            // REQUIRE_IDENTICAL slots both fingerprints come from the same base object.
            for (Map.Entry<Integer, WidgetDef> entry : overlaySlots.entrySet()) {
                int slot = entry.getKey().intValue();
                WidgetDef source = requireArchiveSlot(slot);
                entries.add(new XyrenWidgetArchive22Overlay.OverlayEntry(
                        slot,
                        collisionPolicies.get(entry.getKey()),
                        XyrenWidgetArchive22Overlay.fingerprint(source),
                        XyrenWidgetArchive22Overlay.fingerprint(entry.getValue())));
            }
            XyrenWidgetArchive22Overlay.Manifest manifest =
                    new XyrenWidgetArchive22Overlay.Manifest(
                            baseSha256, overlaySha256, entries);
            // The base is re-encoded from its round-tripped form, so the merge starts from that
            // encoding rather than from the original input bytes.
            XyrenWidgetArchive22Overlay.MergeResult merge =
                    XyrenWidgetArchive22Overlay.merge(
                            XyrenWidgetArchive22Writer.encode(base), overlay, manifest);

            // The expected counts follow from the apply methods: 13 replaced slots (39900, 39901,
            // 42400 and ten buttons) plus 5 pinned skillcape slots make 18 selected.
            requireEqualInt(18, merge.report.selected, "selected overlay records");
            requireEqualInt(13, merge.report.replacements, "S2 replacement records");
            requireEqualInt(5, merge.report.identical, "a2 identity records");
            requireEqualInt(12, merge.report.inheritedAbsentChildren,
                    "source-inherited absent children");
            requireEqualInt(47, generatedSprites.size(), "generated sprite intents");
            requireEqualInt(6, runtimeFields.size(), "runtime field intent groups");
            if (configSeed == null) {
                throw new SynthesisException("skillcape config-seed intent group is absent");
            }
            requireEqualInt(44, configSeed.size(), "skillcape config-seed intents");
            // 2016 from applyWideContainerSlots plus 132 from applySkillcapeSlots.
            requireEqualInt(2148, retainedRecords, "base-retained wire records");
            if (!OVERLAY_SHA256.equals(merge.report.mergedSha256)) {
                throw new SynthesisException("post-link partial merge SHA-256 mismatch: expected="
                        + OVERLAY_SHA256 + ", actual=" + merge.report.mergedSha256);
            }

            // The overlay slots are passed as their ascending key array, and SynthesisOutput
            // hashes the overlay bytes again.
            return new SynthesisOutput(base, overlay, manifest,
                    merge.report.mergedSha256, keysOf(overlaySlots), retainedRecords,
                    merge.report.replacements, merge.report.identical,
                    merge.report.inheritedAbsentChildren, generatedSprites, runtimeFields,
                    configSeed);
        }

        /**
         * Audits the advancement container, its texture, the 42400 root with its 500 rows, and the
         * ten buttons, then queues the thirteen replacements; any differing type, size, child list
         * or sprite aborts before its record is queued.
         */
        private void applyWideContainerSlots() throws IOException {
            WidgetDef source = requireSlotOfType(39900, 0);
            requireEqual(512, source.boxWidth, "39900 wide width");
            requireEqual(527, source.boxHeight, "39900 wide height");
            requireEqual(41, lengthOf(source.animFrames), "39900 child count");
            // dirty must already be set on the source, and the rewrite below keeps it set.
            if (!source.dirty) {
                throw new SynthesisException("39900 must retain the XYREN container-bV flag");
            }
            int[][] container = advancementSlotTables();
            verifyArrays(container[0], source.animFrames, "39900 source child ids");
            // Sets width 512 and height 334 after the source box was checked as 512 by 527. Child
            // ids are rewritten with the same verified list, and dimensions and coordinates come
            // from the table.
            WidgetDef.Builder wide = source.toBuilder();
            wide.width = 512;
            wide.height = 334;
            wide.dirty = true;
            wide.animFrames = container[0];
            wide.animDurations = container[1];
            wide.animTimings = container[2];
            replaceSlot(wide.build());
            // 5380 is listed among the child ids of both 39900 and 29005, yet it must have no
            // record in the base.
            requireAbsentSlot(5380, "official close-button companion");
            for (int slot = 39906; slot <= 39951; slot += 5) {
                requireAbsentSlot(slot, "official advancement hover companion");
            }

            // The texture's normal and hover sprites change from BLANK_1 to BLANK_0 at unchanged
            // scale.
            WidgetDef texture = requireSlotOfType(39901, 5);
            verifySprite(texture.normalState, "Misc/BLANK_1", 1.0F, 1.0F, "39901 wide sprite");
            verifySprite(texture.hoverState, "Misc/BLANK_1", 1.0F, 1.0F, "39901 wide model");
            WidgetDef.Builder transparent = texture.toBuilder();
            transparent.normalState = new SpriteDescriptor("Misc/BLANK_0", 1.0F, 1.0F);
            transparent.hoverState = new SpriteDescriptor("Misc/BLANK_0", 1.0F, 1.0F);
            replaceSlot(transparent.build());

            // The root is placed under WIDE_CONTAINER_SLOT through its layer, resized to 357x224,
            // given range 1..34 and fed the row tables; 34 equals the row coordinate step.
            WidgetDef root = requireSlotOfType(ADVANCEMENT_ROOT_SLOT, 0);
            requireEqual(ADVANCEMENT_ROW_COUNT, lengthOf(root.animFrames), "42400 row count");
            int[][] rows = advancementRowTables();
            verifyArrays(rows[0], root.animFrames, "42400 source child ids");
            WidgetDef.Builder rootScroll = root.toBuilder();
            rootScroll.layer = WIDE_CONTAINER_SLOT;
            rootScroll.width = 357;
            rootScroll.height = 224;
            rootScroll.rangeMin = 1;
            rootScroll.rangeMax = 34;
            rootScroll.animFrames = rows[0];
            rootScroll.animDurations = rows[1];
            rootScroll.animTimings = rows[2];
            replaceSlot(rootScroll.build());
            // Each row must be a type 0 record whose layer is its own slot, with children listed
            // in the order row+3, row+1, row+2. For example, row 0 is 42401 with children 42404,
            // 42402 and 42403, and the first child must have textStyle 17.
            for (int i = 0; i < ADVANCEMENT_ROW_COUNT; i++) {
                int row = 42401 + i * 4;
                WidgetDef rowParent = requireSlotOfType(row, 0);
                requireEqual(row, rowParent.layer, "advancement row parent " + i);
                verifyArrays(new int[] {row + 3, row + 1, row + 2}, rowParent.animFrames,
                        "advancement row children " + i);
                requireSlotOfType(row + 1, 4);
                requireSlotOfType(row + 2, 2);
                requireEqual(17, requireSlotOfType(row + 3, 4).textStyle,
                        "advancement row text width " + i);
            }
            // Each button keeps its sprite names, but its scale height falls from 1.0 to 0.8; the
            // slot four above each button must exist as type 4.
            for (int i = 0; i < 10; i++) {
                int button = 39905 + i * 5;
                WidgetDef hitbox = requireSlotOfType(button, 5);
                verifySprite(hitbox.normalState, "Misc/BUTTON_2", 1.0F, 1.0F,
                        "wide advancement button " + button);
                verifySprite(hitbox.hoverState, "Misc/BUTTON_3", 1.0F, 1.0F,
                        "wide advancement hover " + button);
                WidgetDef.Builder hidden = hitbox.toBuilder();
                hidden.normalState = new SpriteDescriptor("Misc/BUTTON_2", 1.0F, 0.8F);
                hidden.hoverState = new SpriteDescriptor("Misc/BUTTON_3", 1.0F, 0.8F);
                replaceSlot(hidden.build());
                requireSlotOfType(button + 4, 4);
            }
            requireSlotOfType(39902, 4);
            requireSlotOfType(39903, 4);
            requireSlotOfType(39904, 4);
            requireSlotOfType(39956, 5);
            requireSlotOfType(39957, 4);
            requireSlotOfType(39958, 4);
            // This fixed count is added only after all the checks above pass; build requires a
            // total of 2148.
            retainedRecords += 2016;
        }

        /**
         * Requires every slot in 29005..29132, 29150 and 29152..29159 to exist and 29151 to be
         * absent. It then pins five records as unchanged and checks the generated sprite slots
         * without adding them to the overlay.
         */
        private void applySkillcapeSlots() throws IOException {
            for (int slot = 29005; slot <= 29132; slot++) {
                requireArchiveSlot(slot);
            }
            requireArchiveSlot(SKILLCAPE_PICKER_SLOT);
            requireAbsentSlot(29151, "skillcape picker reserved slot");
            for (int slot = 29152; slot <= 29159; slot++) {
                requireArchiveSlot(slot);
            }
            WidgetDef root = requireSlotOfType(SKILLCAPE_ROOT_SLOT, 0);
            requireEqual(70, lengthOf(root.animFrames),
                    "29005 child count");
            // Index 3 of the root's 70 children must be 5380, the id that applyWideContainerSlots,
            // which runs first in build, requires to be absent.
            requireEqual(5380, root.animFrames[3],
                    "29005 absent close-button companion");
            requireSlotOfType(SKILLCAPE_SCROLL_SLOT, 0);
            requireSlotOfType(SKILLCAPE_SPRITE_PARENT_SLOT, 6);
            requireSlotOfType(SKILLCAPE_FOOTER_SLOT, 0);
            requireSlotOfType(SKILLCAPE_PICKER_SLOT, 0);
            // The base records themselves go into the overlay with REQUIRE_IDENTICAL, which gives
            // the five identical records counted in build.
            requireUnchangedSlot(root);
            requireUnchangedSlot(requireArchiveSlot(SKILLCAPE_SCROLL_SLOT));
            requireUnchangedSlot(requireArchiveSlot(SKILLCAPE_SPRITE_PARENT_SLOT));
            requireUnchangedSlot(requireArchiveSlot(SKILLCAPE_FOOTER_SLOT));
            requireUnchangedSlot(requireArchiveSlot(SKILLCAPE_PICKER_SLOT));
            retainedRecords += 132;

            // Uses the same slots, types and parents as generatedSpriteIntents; 29155 must be its
            // own parent, and each base record must carry no sprite states.
            requireGeneratedSpriteSlot(29153, 10, SKILLCAPE_PICKER_SLOT);
            requireGeneratedSpriteSlot(29154, 10, SKILLCAPE_PICKER_SLOT);
            requireGeneratedSpriteSlot(29155, 5, 29155);
            int[] presetSlots = new int[] {29013, 29024, 29035, 29046};
            for (int slot : presetSlots) {
                requireGeneratedSpriteSlot(slot, 9, SKILLCAPE_SPRITE_PARENT_SLOT);
            }
            for (int row = 0; row < 10; row++) {
                int base = 29064 + row * 7;
                for (int slot = 0; slot < 4; slot++) {
                    requireGeneratedSpriteSlot(base + slot, 9, SKILLCAPE_SPRITE_PARENT_SLOT);
                }
            }
        }

        private void replaceSlot(WidgetDef descriptor) throws SynthesisException {
            putSlot(descriptor, XyrenWidgetArchive22Overlay.CollisionPolicy.REPLACE_EXISTING);
        }

        private void requireUnchangedSlot(WidgetDef descriptor) throws SynthesisException {
            putSlot(descriptor, XyrenWidgetArchive22Overlay.CollisionPolicy.REQUIRE_IDENTICAL);
        }

        /**
         * Each slot may be queued only once; a second put for the same key throws, though
         * overlaySlots has already been overwritten by then.
         */
        private void putSlot(WidgetDef descriptor,
                             XyrenWidgetArchive22Overlay.CollisionPolicy policy)
                throws SynthesisException {
            if (overlaySlots.put(descriptor.key, descriptor) != null
                    || collisionPolicies.put(descriptor.key, policy) != null) {
                throw new SynthesisException("duplicate synthesized overlay slot " + descriptor.key);
            }
        }

        /**
         * Looks the slot up in the round-tripped base; null means the slot has no record, and the
         * build aborts.
         */
        private WidgetDef requireArchiveSlot(int slot) throws SynthesisException {
            WidgetDef descriptor = base.getSlot(slot);
            if (descriptor == null) {
                throw new SynthesisException("audited archive is missing required slot " + slot);
            }
            return descriptor;
        }

        /**
         * A type mismatch aborts with the slot number in the message.
         */
        private WidgetDef requireSlotOfType(int slot, int type) throws SynthesisException {
            WidgetDef descriptor = requireArchiveSlot(slot);
            requireEqual(type, descriptor.type, "slot " + slot + " type");
            return descriptor;
        }

        private void requireAbsentSlot(int slot, String role) throws SynthesisException {
            if (base.getSlot(slot) != null) {
                throw new SynthesisException(role + " slot " + slot
                        + " must remain absent in the audited generation");
            }
        }

        /**
         * Checks type and layer, then rejects any normal or hover sprite.
         */
        private void requireGeneratedSpriteSlot(int slot, int type, int parent)
                throws SynthesisException {
            WidgetDef descriptor = requireSlotOfType(slot, type);
            requireEqual(parent, descriptor.layer,
                    "generated sprite parent " + slot);
            if (descriptor.normalState != null || descriptor.hoverState != null) {
                throw new SynthesisException("generated sprite slot " + slot
                        + " unexpectedly has an archive descriptor");
            }
        }
    }

    /**
     * Immutable result: array fields are copied in and out, lists are wrapped as unmodifiable, and
     * the constructor re-hashes the overlay bytes against the manifest.
     */
    public static final class SynthesisOutput {
        private final WidgetArchive22 base;
        /**
         * Holds the overlay bytes, not the base archive; bytes() returns a copy of them.
         */
        private final byte[] baseBytes;
        public final String baseSha256;
        public final String overlaySha256;
        public final String partialMergeSha256;
        /**
         * Equals the number of overlay slots, which is 18 after a successful build.
         */
        public final int wireOverlayRecords;
        public final int wireReplacements;
        public final int wireIdentical;
        public final int retainedWireRecords;
        public final int inheritedAbsentChildren;
        public final List<SpriteIntent> generatedSpriteIntents;
        public final List<PatchIntent> runtimeFieldIntents;
        public final ConfigSeedIntent configSeed;
        public final XyrenWidgetArchive22Overlay.Manifest overlay;
        private final int[] overlaySlots;

        SynthesisOutput(WidgetArchive22 base, byte[] overlayBytes,
                        XyrenWidgetArchive22Overlay.Manifest overlay,
                        String partialMergeSha256, int[] overlaySlots, int retainedWireRecords,
                        int wireReplacements, int wireIdentical, int inheritedAbsentChildren,
                        List<SpriteIntent> generatedSpriteIntents,
                        List<PatchIntent> runtimeFieldIntents,
                        ConfigSeedIntent configSeed) throws IOException {
            // base is checked before use, but the byte and slot arrays are cloned without checks,
            // so null arrays throw NullPointerException.
            if (base == null) {
                throw new SynthesisException("synthesis result base archive is null");
            }
            this.base = base;
            this.baseBytes = overlayBytes.clone();
            this.overlaySlots = overlaySlots.clone();
            this.overlay = overlay;
            // Both digests are read from the manifest built in build, where baseSha256 is the
            // digest checked in synthesize.
            this.baseSha256 = overlay.baseSha256;
            this.overlaySha256 = overlay.overlaySha256;
            this.partialMergeSha256 = partialMergeSha256;
            this.wireOverlayRecords = overlaySlots.length;
            this.wireReplacements = wireReplacements;
            this.wireIdentical = wireIdentical;
            this.retainedWireRecords = retainedWireRecords;
            this.inheritedAbsentChildren = inheritedAbsentChildren;
            this.generatedSpriteIntents =
                    Collections.unmodifiableList(new ArrayList<SpriteIntent>(generatedSpriteIntents));
            this.runtimeFieldIntents =
                    Collections.unmodifiableList(new ArrayList<PatchIntent>(runtimeFieldIntents));
            if (configSeed == null) {
                throw new SynthesisException("synthesis result config-seed group is null");
            }
            this.configSeed = configSeed;
            // Requires the copied bytes to hash to the manifest's overlay digest.
            if (!sha256Hex(baseBytes).equals(overlaySha256)) {
                throw new SynthesisException("synthesis result overlay SHA-256 changed");
            }
        }

        public byte[] bytes() {
            return baseBytes.clone();
        }

        /**
         * Package-private access to the round-tripped base archive, returned without copying.
         */
        WidgetArchive22 base() {
            return base;
        }

        public int[] overlaySlots() {
            return overlaySlots.clone();
        }

        /**
         * Builds a line-oriented key=value report: a header first, then one line per sprite and
         * runtime field intent, then a single config-seed line; 16 KiB is only the initial
         * capacity.
         */
        public String describe() {
            StringBuilder report = new StringBuilder(16 * 1024);
            report.append("widget22-postlink-synthesis-v2\n");
            report.append("baseSha256=").append(baseSha256).append('\n');
            report.append("overlaySha256=").append(overlaySha256).append('\n');
            report.append("partialMergeSha256=").append(partialMergeSha256).append('\n');
            report.append("wireOverlayRecords=").append(wireOverlayRecords).append('\n');
            report.append("wireReplacements=").append(wireReplacements).append('\n');
            report.append("wireIdentical=").append(wireIdentical).append('\n');
            report.append("retainedWireRecords=").append(retainedWireRecords).append('\n');
            report.append("inheritedAbsentChildren=").append(inheritedAbsentChildren).append('\n');
            report.append("overlaySlots=")
                    .append(Arrays.toString(overlaySlots)).append('\n');
            report.append("generatedSpriteIntents=");
            report.append(generatedSpriteIntents.size()).append('\n');
            for (SpriteIntent sprite : generatedSpriteIntents) {
                report.append("generatedSprite=").append(sprite.describe()).append('\n');
            }
            report.append("runtimeFieldIntents=");
            report.append(runtimeFieldIntents.size()).append('\n');
            for (PatchIntent field : runtimeFieldIntents) {
                report.append("runtimeField=").append(field.describe()).append('\n');
            }
            // Always one group, because the constructor requires configSeed to be non-null.
            report.append("configSeedIntentGroups=1\n");
            report.append("configSeedIntent=").append(configSeed.describe()).append('\n');
            report.append("liveOwner=XyrenWidgetGeneration\n");
            return report.toString();
        }
    }
}
