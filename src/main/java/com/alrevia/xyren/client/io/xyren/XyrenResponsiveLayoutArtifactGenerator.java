/*
 * Builds a gzip file that holds the widget slots whose definitions differ between two layout modes
 * of an external widget table class, which is reached only by reflection. main finds that class,
 * installs font or glyph tables, and feeds it the archive bytes from ArchiveUtil. It then switches
 * the mode on, takes a snapshot of the table and checks it, and repeats this with the mode off.
 * Each snapshot becomes WidgetDef records by copying fields onto builders seeded from the parsed
 * WidgetArchive22, so both passes start from the same base values. The static flag set by
 * loadOracleClass chooses the member names for every later reflective call, so that method must
 * run before any other helper.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/**
 * Generates the compact responsive layout artifact. The behavior-oracle widget table is read once in
 * wide and once in compact mode, and the slots that differ are written as a gzip-compressed pair of
 * widget archives.
 */
public final class XyrenResponsiveLayoutArtifactGenerator {
    /**
     * Slots that must exist in both passes and must change between them; index i here pairs with
     * index i of each of the four size tables below. Two of them, 42050 and 42160, are also passed
     * explicitly to the three-argument mode setters.
     */
    private static final int[] ROOT_SLOTS = new int[] {5292, 39600, 22000, 28000, 39900, 40800, 34600, 15106, 3559, 42050, 42160, 19296, 34400, 37000, 37650};
    /**
     * Expected values of field "U" per root in the wide pass; these equal the compact widths, so
     * roots 37000 and 37650 read 487 in both modes.
     */
    private static final int[] WIDE_WIDTHS = new int[] {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};
    /**
     * Expected values of field "width" per root in the wide pass; root 19296 (index 11) expects
     * 503 where the others expect 527.
     */
    private static final int[] WIDE_HEIGHTS = new int[] {527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503, 527, 527, 527};
    private static final int[] COMPACT_WIDTHS = new int[] {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};
    /**
     * Compact counterparts of the heights: 334 for most roots and 310 for root 19296, so every
     * root's "width" field has to change between the two passes.
     */
    private static final int[] COMPACT_HEIGHTS = new int[] {334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 310, 334, 334, 334};
    /**
     * Set by loadOracleClass: true when class J.c is found, false when the fallback class is used.
     * Nearly every helper reads it to pick method and field names, so its value means nothing
     * before loadOracleClass has run.
     */
    private static boolean obfuscatedBuild;

    private XyrenResponsiveLayoutArtifactGenerator() { }

    /**
     * Takes exactly one argument, the output path, and throws with a usage message otherwise.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length != 1) {
            throw new IllegalArgumentException("usage: XyrenResponsiveLayoutArtifactGenerator <output.gz>\n"
                + "Place the audited Client 5 behavior-oracle jar first on the class path.");
        }

        // Order matters: loadOracleClass sets the flag that initFontTables and every name choice
        // below depend on.
        final Class<?> oracle = loadOracleClass();
        initFontTables();
        final byte[] archiveBytes = ArchiveUtil.loadArchive();
        // Hands the archive bytes to the table class's static byte[] method before any mode is
        // set; the same bytes are parsed again below as the base archive for extraction.
        invokeStatic(oracle, obfuscatedBuild ? "i1" : "a", new Class<?>[] { byte[].class }, new Object[] { archiveBytes });
        // The field is read again after each mode switch, so each snapshot is whatever array it
        // holds at that moment.
        final Field allWidgets = oracle.getField(obfuscatedBuild ? "j2" : "ALL_WIDGETS");

        setResponsiveMode(oracle, true);
        // extractWidgets copies arrays and values out of these objects, so the wide records stay
        // as they are even if the next mode switch changes the same objects.
        final Object[] wideObjects = (Object[]) allWidgets.get(null);
        verifyRootWidgets(wideObjects, true);
        final WidgetArchive22 archive = WidgetArchive22.parse(archiveBytes);
        final WidgetDef[] wideWidgets = extractWidgets(wideObjects, archive);

        setResponsiveMode(oracle, false);
        final Object[] compactObjects = (Object[]) allWidgets.get(null);
        verifyRootWidgets(compactObjects, false);
        final WidgetDef[] compactWidgets = extractWidgets(compactObjects, archive);

        // Both change arrays cover all 65535 slots and stay null except at slots that differ; this
        // sparse form is what encodeSlots receives.
        final WidgetDef[] wideChanges = new WidgetDef[65535];
        final WidgetDef[] compactChanges = new WidgetDef[65535];
        final List<Integer> changedSlots = new ArrayList<Integer>();
        // Runs over 65535 slots; extractWidgets has already made sure both widget arrays have that
        // length.
        for (int slotId = 0; slotId < compactChanges.length; slotId++) {
            if (wideWidgets[slotId] != null && compactWidgets[slotId] != null) {
                // A slot is recorded when isSameAs reports a difference, or when the tooltip text
                // or textContent2 differs. The two strings are compared on their own with
                // equalsNullSafe, which treats two nulls as equal.
                if (!wideWidgets[slotId].isSameAs(compactWidgets[slotId])
                        || !equalsNullSafe(wideWidgets[slotId].tooltipText, compactWidgets[slotId].tooltipText)
                        || !equalsNullSafe(wideWidgets[slotId].textContent2, compactWidgets[slotId].textContent2)) {
                    wideChanges[slotId] = wideWidgets[slotId];
                    compactChanges[slotId] = compactWidgets[slotId];
                    changedSlots.add(slotId);
                }
            } else if (wideWidgets[slotId] != compactWidgets[slotId]) {
                // Reached when at least one side is null. Both null is skipped, but a widget
                // present in only one pass stops the run.
                throw new IOException("responsive pass changed widget presence at slot " + slotId);
            }
        }
        // verifyRootWidgets has already checked each root's sizes in both passes; this makes sure
        // the comparison above also recorded every root as changed.
        for (int root : ROOT_SLOTS) {
            if (compactChanges[root] == null) {
                throw new IOException("compact artifact omitted responsive root " + root);
            }
        }

        // Each changed-slot array is encoded on its own; both hold non-null entries at exactly the
        // same slots.
        final byte[] rawWide = XyrenWidgetArchive22Writer.encodeSlots(wideChanges);
        final byte[] rawCompact = XyrenWidgetArchive22Writer.encodeSlots(compactChanges);
        // Both encodings go through roundTrip before packaging; any exception thrown there ends
        // main before the output file is touched.
        XyrenWidgetArchive22Writer.roundTrip(rawWide);
        XyrenWidgetArchive22Writer.roundTrip(rawCompact);

        // The extra 16 bytes of capacity cover the fixed fields: 4 (int tag) + 2 (short 1) + 2
        // (short count) + 4 + 4 (the two length ints) = 16.
        final ByteArrayOutputStream raw = new ByteArrayOutputStream(rawWide.length + rawCompact.length + 16);
        final DataOutputStream out = new DataOutputStream(raw);
        out.writeInt(1482248753);
        out.writeShort(1);
        // The count is written as 16 bits; at most 65535 slots can change, which fits when the
        // reader treats the value as unsigned.
        out.writeShort(changedSlots.size());
        // Each archive is prefixed with its length so a reader can split the two: a 1200-byte wide
        // archive gives the int 1200 followed by its 1200 bytes, then the compact length and its
        // bytes.
        out.writeInt(rawWide.length);
        out.write(rawWide);
        out.writeInt(rawCompact.length);
        out.write(rawCompact);
        out.flush();
        // This uncompressed container is what the responsiveArtifact digest and size lines
        // describe; the compressed digest covers the gzip bytes that are actually written.
        final byte[] compact = raw.toByteArray();
        final byte[] artifact = gzipBytes(compact);

        // Relative paths resolve against the working directory. Missing parent directories are
        // created, and Files.write with default options replaces an existing file.
        final Path output = Paths.get(args[0]).toAbsolutePath().normalize();
        final Path parent = output.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Files.write(output, artifact);
        // Reports the slot count and list, then the SHA-256 and byte length of the wide archive,
        // compact archive, uncompressed container and gzip output.
        System.out.println("responsiveCompactRecords=" + changedSlots.size());
        System.out.println("responsiveCompactSlots=" + changedSlots);
        System.out.println("responsiveWideArchiveSha256=" + ArchiveUtil.sha256Hex(rawWide));
        System.out.println("responsiveWideArchiveBytes=" + rawWide.length);
        System.out.println("responsiveCompactArchiveSha256=" + ArchiveUtil.sha256Hex(rawCompact));
        System.out.println("responsiveCompactArchiveBytes=" + rawCompact.length);
        System.out.println("responsiveArtifactSha256=" + ArchiveUtil.sha256Hex(compact));
        System.out.println("responsiveArtifactBytes=" + compact.length);
        System.out.println("responsiveCompressedSha256=" + ArchiveUtil.sha256Hex(artifact));
        System.out.println("responsiveCompressedBytes=" + artifact.length);
        System.out.println("output=" + output);
    }

    /**
     * Loads J.c with initialize set to false, so its static initializer does not run during the
     * lookup. The fallback uses single-argument Class.forName, which initializes
     * emps.b_b.CacheWidget with the caller's loader. Whichever class is found sets the flag for
     * the rest of the run.
     */
    private static Class<?> loadOracleClass() throws Exception {
        try {
            final Class<?> oracle = Class.forName("J.c", false, XyrenResponsiveLayoutArtifactGenerator.class.getClassLoader());
            obfuscatedBuild = true;
            return oracle;
        } catch (final ClassNotFoundException primaryNameMissing) {
            obfuscatedBuild = false;
            return Class.forName("emps.b_b.CacheWidget");
        }
    }

    /**
     * Loads the libGDX natives through GdxNativesLoader.load by reflection, then fills the static
     * font data for whichever layout the flag selects.
     */
    private static void initFontTables() throws Exception {
        final Class<?> nativeLoader = Class.forName("com.badlogic.gdx.utils.GdxNativesLoader");
        nativeLoader.getMethod("load").invoke(null);

        // For the J.c layout the glyph tables are filled and the static boolean c of e0.n is set
        // to true. The code after this block runs only for the CacheWidget layout.
        if (obfuscatedBuild) {
            initGlyphTables();
            final Field alternateFontField = Class.forName("e0.n").getField("c");
            alternateFontField.setBoolean(null, true);
            return;
        }

        // Creates 256 Font objects through the private int constructor. Each gets 256-entry
        // arrays, an advance of 6 for every glyph, a glyph height of 12, and zero offsets and
        // baselines; the array then goes into the static field fonts.
        final Class<?> font = Class.forName("emps.b_d.Font");
        final Constructor<?> constructor = font.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        final Object fonts = Array.newInstance(font, 256);
        for (int id = 0; id < 256; id++) {
            final Object current = constructor.newInstance(id);
            // new byte[256][] gives 256 null rows, not allocated bitmaps; the float array for k is
            // likewise all null rows.
            font.getField("glyphBitmaps").set(current, new byte[256][]);
            font.getField("advanceWidth").set(current, filledIntArray(256, 6));
            font.getField("offsetX").set(current, new int[256]);
            font.getField("offsetY").set(current, new int[256]);
            font.getField("baselineY").set(current, new int[256]);
            font.getField("glyphHeight").set(current, filledIntArray(256, 12));
            font.getField("k").set(current, new float[256][]);
            Array.set(fonts, id, current);
        }
        font.getField("fonts").set(null, fonts);
    }

    /**
     * Same pattern as the Font setup, for the J.c layout. It makes 256 instances from the private
     * int constructor, each with null-row float and byte arrays, four zeroed int arrays, and an
     * int array l filled with 6.
     */
    private static void initGlyphTables() throws Exception {
        final Class<?> glyphTable = Class.forName("L.b");
        final Constructor<?> constructor = glyphTable.getDeclaredConstructor(int.class);
        constructor.setAccessible(true);
        final Object tables = Array.newInstance(glyphTable, 256);
        for (int id = 0; id < 256; id++) {
            final Object current = constructor.newInstance(id);
            glyphTable.getField("f").set(current, new float[256][]);
            glyphTable.getField("g").set(current, new byte[256][]);
            glyphTable.getField("h").set(current, new int[256]);
            glyphTable.getField("i").set(current, new int[256]);
            glyphTable.getField("j").set(current, new int[256]);
            glyphTable.getField("k").set(current, new int[256]);
            glyphTable.getField("l").set(current, filledIntArray(256, 6));
            Array.set(tables, id, current);
        }
        // Static u receives the whole array, and q, r, s and t receive entries 0 to 3, so those
        // four fields point at the same objects held in u.
        glyphTable.getField("u").set(null, tables);
        glyphTable.getField("q").set(null, Array.get(tables, 0));
        glyphTable.getField("r").set(null, Array.get(tables, 1));
        glyphTable.getField("s").set(null, Array.get(tables, 2));
        glyphTable.getField("t").set(null, Array.get(tables, 3));
    }

    /**
     * For example, filledIntArray(256, 6) returns 256 sixes; it supplies the fixed advance and
     * height values.
     */
    private static int[] filledIntArray(final int length, final int value) {
        final int[] array = new int[length];
        Arrays.fill(array, value);
        return array;
    }

    /**
     * Puts the table class into one mode through a fixed sequence of static calls. Most take
     * (responsive, true), two also pass root slot 42050 or 42160, and two single-boolean overloads
     * take only the mode. setResponsiveModeAlt holds the matching sequence for the J.c layout,
     * step for step.
     */
    private static void setResponsiveMode(final Class<?> oracle, final boolean responsive) throws Exception {
        if (obfuscatedBuild) {
            setResponsiveModeAlt(oracle, responsive);
            return;
        }
        final Class<?>[] setterArgs = new Class<?>[] { boolean.class, boolean.class };
        final Object[] responsiveActive = new Object[] { responsive, Boolean.TRUE };
        invokeStatic(oracle, "k", setterArgs, responsiveActive);
        invokeStatic(oracle, "f", setterArgs, responsiveActive);
        invokeStatic(oracle, "g", setterArgs, responsiveActive);
        invokeStatic(oracle, "h", setterArgs, responsiveActive);
        invokeStatic(oracle, "e", setterArgs, responsiveActive);
        invokeStatic(oracle, "d", setterArgs, responsiveActive);
        invokeStatic(oracle, "c", setterArgs, responsiveActive);
        invokeStatic(oracle, "m", setterArgs, responsiveActive);
        invokeStatic(oracle, "l", setterArgs, responsiveActive);
        // getMethod matches exact parameter types, so these three-argument calls to a are a
        // different method from the two-boolean a called near the end. The single-argument d is
        // likewise separate from the two-boolean d above.
        invokeStatic(oracle, "a", new Class<?>[] { boolean.class, boolean.class, int.class }, new Object[] { responsive, Boolean.TRUE, Integer.valueOf(42050) });
        invokeStatic(oracle, "a", new Class<?>[] { boolean.class, boolean.class, int.class }, new Object[] { responsive, Boolean.TRUE, Integer.valueOf(42160) });
        invokeStatic(oracle, "b", new Class<?>[] { boolean.class }, new Object[] { responsive });
        invokeStatic(oracle, "d", new Class<?>[] { boolean.class }, new Object[] { responsive });
        invokeStatic(oracle, "a", setterArgs, responsiveActive);
        invokeStatic(oracle, "i", setterArgs, responsiveActive);
    }

    /**
     * Counterpart of setResponsiveMode for the J.c layout, with the same argument pattern at each
     * position.
     */
    private static void setResponsiveModeAlt(final Class<?> oracle, final boolean responsive) throws Exception {
        final Class<?>[] setterArgs = new Class<?>[] { boolean.class, boolean.class };
        final Object[] responsiveActive = new Object[] { responsive, Boolean.TRUE };
        invokeStatic(oracle, "T0", setterArgs, responsiveActive);
        invokeStatic(oracle, "e2", setterArgs, responsiveActive);
        invokeStatic(oracle, "f2", setterArgs, responsiveActive);
        invokeStatic(oracle, "f", setterArgs, responsiveActive);
        invokeStatic(oracle, "S2", setterArgs, responsiveActive);
        invokeStatic(oracle, "A2", setterArgs, responsiveActive);
        invokeStatic(oracle, "B1", setterArgs, responsiveActive);
        invokeStatic(oracle, "o1", setterArgs, responsiveActive);
        invokeStatic(oracle, "j1", setterArgs, responsiveActive);
        invokeStatic(oracle, "g2", new Class<?>[] { boolean.class, boolean.class, int.class }, new Object[] { responsive, Boolean.TRUE, Integer.valueOf(42050) });
        invokeStatic(oracle, "g2", new Class<?>[] { boolean.class, boolean.class, int.class }, new Object[] { responsive, Boolean.TRUE, Integer.valueOf(42160) });
        invokeStatic(oracle, "d3", new Class<?>[] { boolean.class }, new Object[] { responsive });
        invokeStatic(oracle, "A1", new Class<?>[] { boolean.class }, new Object[] { responsive });
        invokeStatic(oracle, "b1", setterArgs, responsiveActive);
        invokeStatic(oracle, "H0", setterArgs, responsiveActive);
    }

    /**
     * Looks up a public method by exact parameter types and calls it with a null receiver.
     * Primitive parameters are given as boolean.class or int.class while the arguments are boxed,
     * and Method.invoke unboxes them. Exceptions from the target arrive wrapped in
     * InvocationTargetException.
     */
    private static void invokeStatic(final Class<?> owner, final String method,
            final Class<?>[] parameterTypes, final Object[] arguments) throws Exception {
        owner.getMethod(method, parameterTypes).invoke(null, arguments);
    }

    /**
     * Checks every root slot: the widget must exist, field "U" must match the width table, field
     * "width" must match the height table, and "bV" must be true. In the compact pass, for
     * example, slot 19296 must read 512 and 310. The first mismatch throws with the mode and slot.
     */
    private static void verifyRootWidgets(final Object[] objects, final boolean responsive) throws Exception {
        final int[] widths = responsive ? WIDE_WIDTHS : COMPACT_WIDTHS;
        final int[] heights = responsive ? WIDE_HEIGHTS : COMPACT_HEIGHTS;
        for (int index = 0; index < ROOT_SLOTS.length; index++) {
            final Object widget = objects[ROOT_SLOTS[index]];
            if (widget == null || getInt(widget, "U") != widths[index]
                    || getInt(widget, "width") != heights[index] || !getBoolean(widget, "bV")) {
                throw new IOException((responsive ? "wide" : "compact")
                        + " responsive root mismatch at " + ROOT_SLOTS[index]);
            }
        }
    }

    /**
     * Rejects a table whose length is not 65535, because slots index straight into fixed-size
     * arrays. Each non-null object becomes a WidgetDef, built from the archive's record for that
     * slot if there is one, or from a fresh Builder keyed by slot; null objects leave null.
     */
    private static WidgetDef[] extractWidgets(final Object[] objects,
            final WidgetArchive22 baseArchive) throws Exception {
        if (objects.length != 65535) {
            throw new IOException("behavior-oracle widget table length changed");
        }
        final WidgetDef[] extracted = new WidgetDef[65535];
        for (int slot = 0; slot < objects.length; slot++) {
            final Object object = objects[slot];
            if (object == null) {
                continue;
            }
            // Both passes seed from the same archive, so any builder field that fillWidgetFields
            // leaves unset has the same value in the wide and compact records.
            final WidgetDef base = baseArchive.getSlot(slot);
            final WidgetDef.Builder builder = base == null ? new WidgetDef.Builder(slot) : base.toBuilder();
            fillWidgetFields(builder, object);
            extracted[slot] = builder.build();
        }
        return extracted;
    }

    /**
     * Copies the object's fields onto the builder by name through mapFieldName; builder names and
     * source names do not line up. For example, "U" feeds width and "width" feeds height, the same
     * pair that verifyRootWidgets checks.
     */
    private static void fillWidgetFields(final WidgetDef.Builder b,
            final Object o) throws Exception {
        b.id = getInt(o, "id");
        b.layer = getInt(o, "parentId");
        b.type = getInt(o, "type");
        final int action = getInt(o, "contentType");
        // Only values from 0 to 255 replace clickAction; a value such as -1 or 300 leaves the
        // builder's existing value.
        if (action >= 0 && action <= 255) {
            b.clickAction = action;
        }
        b.hoverAction = getInt(o, "O");
        b.width = getInt(o, "U");
        b.height = getInt(o, "width");
        b.margin = getUnsignedByte(o, "opacity");
        b.spacing = getInt(o, "spriteIdOrModel");
        b.childIds = getIntArray(o, "spriteOptions");
        b.itemIds = getIntArray(o, "spriteValues");
        b.gridData = getIntArray2D(o, "contentArrays");
        b.hidden = getBoolean(o, "varbitLinked");
        b.name = getString(o, "varbitId");
        b.label = getString(o, "buttonLabel");
        b.options = getStringArray(o, "menuOptions");
        b.enabled = getBoolean(o, "usesFontHash");
        b.borderWidth = getInt(o, "bgColor");
        b.borderColor = getInt(o, "bgColorAlt");
        b.fillColor = getInt(o, "bgColorText");
        b.textColor = getInt(o, "lineSpacing");
        b.textSize = getInt(o, "lineHeight");
        b.textStyle = getInt(o, "bw");
        b.fontName = getString(o, "bY");
        b.keyCodes = getIntArray(o, "bZ");
        // bP is routed by type: a non-zero type writes it to modelId and a type of 0 writes it to
        // rangeMax below. In each case the other builder field keeps its prior value.
        if (b.type != 0) {
            b.modelId = getInt(o, "bP");
        }
        b.imageName = getString(o, "aN");
        b.clipped = getBoolean(o, "ca");
        b.wrapText = getBoolean(o, "cb");
        b.tooltipText = getString(o, "tooltipText");
        b.soundId = getInt(o, "menuOffset");
        b.interactive = getBoolean(o, "t");
        b.focusable = getBoolean(o, "ao");
        b.transparent = getBoolean(o, "bW");
        b.animFrames = getIntArray(o, "childrenIds");
        b.animDurations = getIntArray(o, "childX");
        b.animTimings = getIntArray(o, "childY");
        b.frameCount = getInt(o, "scrollX");
        b.opaque = getBoolean(o, "af");
        b.rangeMin = getInt(o, "clipMode");
        // Same type test as above, written as a ternary that reassigns the current value when type
        // is not 0.
        b.rangeMax = b.type == 0 ? getInt(o, "bP") : b.rangeMax;
        b.dirty = getBoolean(o, "bV");
        b.pressed = getBoolean(o, "cc");
        // Only the lengths of these two arrays carry over and the contents become zeros, so a
        // change in contents alone between passes does not show in these fields.
        b.clickRegions = getZeroedIntArray(o, "itemIds");
        b.hoverRegions = getZeroedIntArray(o, "itemQuantities");
        b.flipX = getBoolean(o, "itemsVertical");
        b.flipY = getBoolean(o, "itemWrap");
        b.rotated = getBoolean(o, "itemCentered");
        b.shadow = getBoolean(o, "itemUnknown");
        b.scrollX = getInt(o, "itemSpacingX");
        b.scrollY = getInt(o, "itemSpacingY");
        b.modelVertices = getShortArray(o, "modelOffsetX");
        b.modelFaces = getShortArray(o, "modelOffsetY");
        b.children = readSpriteArray(o, "spriteTextures");
        b.colors = getShortArray(o, "modelOffsetX2");
        b.textureIndices = getShortArray(o, "modelOffsetY2");
        // getFontId gives 0 when no font is set, otherwise fontId plus one.
        b.zOrder = getFontId(o);
        b.looping = getBoolean(o, "hasFont");
        b.animated = getBoolean(o, "fillParentWidth");
        b.locked = getBoolean(o, "rectangleFlag");
        b.paddingLeft = getInt(o, "textColor");
        b.paddingTop = getInt(o, "textColorAlt");
        b.paddingRight = getInt(o, "textColorDisabled");
        b.paddingBottom = getInt(o, "textShadow");
        b.autoSize = getBoolean(o, "ab");
        b.wrapContent = getBoolean(o, "aa");
        b.loopAnimation = getBoolean(o, "bX");
        b.alpha = getFloat(o, "opacityFloat");
        b.textContent2 = getString(o, "textContent2");
        b.hasBorder = getBoolean(o, "draggable");
        b.drawBackground = getBoolean(o, "clickable");
        b.scale = getFloat(o, "scale");
        // Single sprites go through readSprite, which returns null for a missing sprite or one
        // with no path.
        b.normalState = readSprite(getFieldValue(o, "overlaySprite"));
        b.hoverState = readSprite(getFieldValue(o, "overlayModel"));
        b.tabIndex = getInt(o, "relX");
        b.groupId = getInt(o, "relY");
        b.priority = getUnsignedByte(o, "rotZ");
        b.sortOrder = getInt(o, "modelId");
        b.rowSpan = getInt(o, "rotX");
        b.columnSpan = getInt(o, "rotY");
        b.gridX = getInt(o, "graphType");
        b.gridY = getInt(o, "graphUnknown1");
        b.animStart = getInt(o, "clipping");
        b.animEnd = getInt(o, "graphUnknown3");
        b.animSpeed = getInt(o, "graphUnknown4");
        b.rotation = getFloat(o, "barValue");
        b.pivotX = getInt(o, "barBorder");
        b.pivotY = getInt(o, "barFill");
        b.skewX = getFloat(o, "barFillAlt");
        b.blendMode = getInt(o, "gridVertical");
        b.masked = getBoolean(o, "gridInvert");
        b.maxLength = getInt(o, "gridUnknown1");
        b.cursorPos = getInt(o, "gridUnknown2");
        b.volume = getFloat(o, "worldmapZoom");
        // Only the number of text lines is kept; a null array counts as 0.
        final Object[] lines = (Object[]) getFieldValue(o, "textLines");
        b.channel = lines == null ? 0 : lines.length;
        b.resourceName = getString(o, "spellName");
        b.caption = getString(o, "textContent");
        b.revision = getInt(o, "spriteCache");
    }

    /**
     * Shifts by one so that 0 can mean no font: fontId 0 gives 1 and fontId 4 gives 5.
     */
    private static int getFontId(final Object widget) throws Exception {
        final Object font = getFieldValue(widget, "font");
        return font == null ? 0 : getInt(font, "fontId") + 1;
    }

    /**
     * Converts each entry with readSprite and keeps the array's length and positions. A null field
     * gives null, and entries without a path become null elements.
     */
    private static SpriteDescriptor[] readSpriteArray(final Object owner, final String fieldName)
            throws Exception {
        final Object[] sprites = (Object[]) getFieldValue(owner, fieldName);
        if (sprites == null) {
            return null;
        }
        final SpriteDescriptor[] copy = new SpriteDescriptor[sprites.length];
        for (int index = 0; index < sprites.length; index++) {
            copy[index] = readSprite(sprites[index]);
        }
        return copy;
    }

    /**
     * Calls three no-argument accessors on the sprite by name, one returning the path String and
     * two returning Float for x and y. A null sprite or a null or empty path gives null.
     */
    private static SpriteDescriptor readSprite(final Object sprite) throws Exception {
        if (sprite == null) {
            return null;
        }
        final String path = (String) sprite.getClass()
                .getMethod(obfuscatedBuild ? "S" : "i")
                .invoke(sprite);
        if (path == null || path.length() == 0) {
            return null;
        }
        final float x = ((Float) sprite.getClass().getMethod(obfuscatedBuild ? "N" : "j").invoke(sprite)).floatValue();
        final float y = ((Float) sprite.getClass().getMethod(obfuscatedBuild ? "O" : "k").invoke(sprite)).floatValue();
        // Removes only a lowercase ".png" suffix: "ui/frame.png" becomes "ui/frame", while
        // "ui/frame.PNG" stays as it is.
        final String normalized = path.endsWith(".png") ? path.substring(0, path.length() - 4) : path;
        return new SpriteDescriptor(normalized, x, y);
    }

    /**
     * getField searches the runtime class and its public superclasses. Primitive values come back
     * boxed, and the typed getters below unwrap them.
     */
    private static Object getFieldValue(final Object owner, final String templateFieldName)
            throws Exception {
        final Field field = owner.getClass().getField(mapFieldName(templateFieldName));
        return field.get(owner);
    }

    /**
     * Returns the name unchanged for the CacheWidget layout. For J.c it translates each known name
     * and throws on any other, so every new name read in fillWidgetFields needs an entry here.
     * Keys and results are separate namespaces: "U" maps to "P" while "hasFont" maps to "U", and
     * "O" maps to "J" while "textColorAlt" maps to "O".
     */
    private static String mapFieldName(final String templateFieldName) {
        if (!obfuscatedBuild) {
            return templateFieldName;
        }
        if ("id".equals(templateFieldName)) { return "P0"; }
        if ("parentId".equals(templateFieldName)) { return "t0"; }
        if ("type".equals(templateFieldName)) { return "f1"; }
        if ("contentType".equals(templateFieldName)) { return "l"; }
        if ("O".equals(templateFieldName)) { return "J"; }
        if ("U".equals(templateFieldName)) { return "P"; }
        if ("width".equals(templateFieldName)) { return "r1"; }
        if ("opacity".equals(templateFieldName)) { return "U0"; }
        if ("spriteIdOrModel".equals(templateFieldName)) { return "i0"; }
        if ("spriteOptions".equals(templateFieldName)) { return "D0"; }
        if ("spriteValues".equals(templateFieldName)) { return "I"; }
        if ("contentArrays".equals(templateFieldName)) { return "f0"; }
        if ("varbitLinked".equals(templateFieldName)) { return "x0"; }
        if ("varbitId".equals(templateFieldName)) { return "j"; }
        if ("buttonLabel".equals(templateFieldName)) { return "Q"; }
        if ("menuOptions".equals(templateFieldName)) { return "c0"; }
        if ("usesFontHash".equals(templateFieldName)) { return "q1"; }
        if ("bgColor".equals(templateFieldName)) { return "f"; }
        if ("bgColorAlt".equals(templateFieldName)) { return "v0"; }
        if ("bgColorText".equals(templateFieldName)) { return "w0"; }
        if ("lineSpacing".equals(templateFieldName)) { return "i1"; }
        if ("lineHeight".equals(templateFieldName)) { return "j1"; }
        if ("bw".equals(templateFieldName)) { return "o1"; }
        if ("bY".equals(templateFieldName)) { return "P1"; }
        if ("bZ".equals(templateFieldName)) { return "Q1"; }
        if ("bP".equals(templateFieldName)) { return "H1"; }
        if ("aN".equals(templateFieldName)) { return "G0"; }
        if ("ca".equals(templateFieldName)) { return "R1"; }
        if ("cb".equals(templateFieldName)) { return "S1"; }
        if ("tooltipText".equals(templateFieldName)) { return "H0"; }
        if ("menuOffset".equals(templateFieldName)) { return "p0"; }
        if ("t".equals(templateFieldName)) { return "r"; }
        if ("ao".equals(templateFieldName)) { return "j0"; }
        if ("bW".equals(templateFieldName)) { return "N1"; }
        if ("childrenIds".equals(templateFieldName)) { return "z0"; }
        if ("childX".equals(templateFieldName)) { return "A0"; }
        if ("childY".equals(templateFieldName)) { return "G1"; }
        if ("scrollX".equals(templateFieldName)) { return "e1"; }
        if ("af".equals(templateFieldName)) { return "a0"; }
        if ("clipMode".equals(templateFieldName)) { return "I1"; }
        if ("bV".equals(templateFieldName)) { return "M1"; }
        if ("cc".equals(templateFieldName)) { return "T1"; }
        if ("itemIds".equals(templateFieldName)) { return "R0"; }
        if ("itemQuantities".equals(templateFieldName)) { return "Q0"; }
        if ("itemsVertical".equals(templateFieldName)) { return "c1"; }
        if ("itemWrap".equals(templateFieldName)) { return "O0"; }
        if ("itemCentered".equals(templateFieldName)) { return "B0"; }
        if ("itemUnknown".equals(templateFieldName)) { return "s0"; }
        if ("itemSpacingX".equals(templateFieldName)) { return "m0"; }
        if ("itemSpacingY".equals(templateFieldName)) { return "C0"; }
        if ("modelOffsetX".equals(templateFieldName)) { return "G"; }
        if ("modelOffsetY".equals(templateFieldName)) { return "H"; }
        if ("spriteTextures".equals(templateFieldName)) { return "D"; }
        if ("modelOffsetX2".equals(templateFieldName)) { return "E"; }
        if ("modelOffsetY2".equals(templateFieldName)) { return "F"; }
        // getFontId resolves "font" on the widget and "fontId" on the font object, both through
        // this same table, so the lookup ignores the owner's class.
        if ("font".equals(templateFieldName)) { return "n"; }
        if ("fontId".equals(templateFieldName)) { return "a"; }
        if ("hasFont".equals(templateFieldName)) { return "U"; }
        if ("fillParentWidth".equals(templateFieldName)) { return "w1"; }
        if ("rectangleFlag".equals(templateFieldName)) { return "g0"; }
        if ("textColor".equals(templateFieldName)) { return "n0"; }
        if ("textColorAlt".equals(templateFieldName)) { return "O"; }
        if ("textColorDisabled".equals(templateFieldName)) { return "y0"; }
        if ("textShadow".equals(templateFieldName)) { return "K"; }
        if ("ab".equals(templateFieldName)) { return "W"; }
        if ("aa".equals(templateFieldName)) { return "V"; }
        if ("bX".equals(templateFieldName)) { return "O1"; }
        if ("opacityFloat".equals(templateFieldName)) { return "w"; }
        if ("textContent2".equals(templateFieldName)) { return "h0"; }
        if ("draggable".equals(templateFieldName)) { return "p"; }
        if ("clickable".equals(templateFieldName)) { return "o"; }
        if ("scale".equals(templateFieldName)) { return "v"; }
        if ("overlaySprite".equals(templateFieldName)) { return "z"; }
        if ("overlayModel".equals(templateFieldName)) { return "d1"; }
        if ("relX".equals(templateFieldName)) { return "d"; }
        if ("relY".equals(templateFieldName)) { return "e"; }
        if ("rotZ".equals(templateFieldName)) { return "V0"; }
        if ("modelId".equals(templateFieldName)) { return "Y0"; }
        if ("rotX".equals(templateFieldName)) { return "t"; }
        if ("rotY".equals(templateFieldName)) { return "u"; }
        if ("graphType".equals(templateFieldName)) { return "o0"; }
        if ("graphUnknown1".equals(templateFieldName)) { return "Z0"; }
        if ("clipping".equals(templateFieldName)) { return "W0"; }
        if ("graphUnknown3".equals(templateFieldName)) { return "X0"; }
        if ("graphUnknown4".equals(templateFieldName)) { return "a1"; }
        if ("barValue".equals(templateFieldName)) { return "x1"; }
        if ("barBorder".equals(templateFieldName)) { return "F1"; }
        if ("barFill".equals(templateFieldName)) { return "E1"; }
        if ("barFillAlt".equals(templateFieldName)) { return "z1"; }
        if ("gridVertical".equals(templateFieldName)) { return "t1"; }
        if ("gridInvert".equals(templateFieldName)) { return "v1"; }
        if ("gridUnknown1".equals(templateFieldName)) { return "s1"; }
        if ("gridUnknown2".equals(templateFieldName)) { return "u1"; }
        if ("worldmapZoom".equals(templateFieldName)) { return "C1"; }
        if ("textLines".equals(templateFieldName)) { return "I0"; }
        if ("spellName".equals(templateFieldName)) { return "R"; }
        if ("textContent".equals(templateFieldName)) { return "M"; }
        if ("spriteCache".equals(templateFieldName)) { return "m"; }
        throw new IllegalArgumentException("unmapped current Android widget field " + templateFieldName);
    }

    /**
     * Accepts any numeric field type through Number; a long or float is narrowed by intValue.
     */
    private static int getInt(final Object owner, final String fieldName) throws Exception {
        return ((Number) getFieldValue(owner, fieldName)).intValue();
    }

    /**
     * Keeps the low 8 bits as 0 to 255: -1 becomes 255, and an int field holding 300 becomes 44.
     */
    private static int getUnsignedByte(final Object owner, final String fieldName) throws Exception {
        return ((Number) getFieldValue(owner, fieldName)).byteValue() & 0xFF;
    }

    private static float getFloat(final Object owner, final String fieldName) throws Exception {
        return ((Number) getFieldValue(owner, fieldName)).floatValue();
    }

    /**
     * Unboxes a boolean field; a field of any other type fails with ClassCastException.
     */
    private static boolean getBoolean(final Object owner, final String fieldName) throws Exception {
        return ((Boolean) getFieldValue(owner, fieldName)).booleanValue();
    }

    private static String getString(final Object owner, final String fieldName) throws Exception {
        return (String) getFieldValue(owner, fieldName);
    }

    /**
     * Null stays null; otherwise the result is a clone, so the record does not share the table
     * object's array.
     */
    private static int[] getIntArray(final Object owner, final String fieldName) throws Exception {
        final int[] value = (int[]) getFieldValue(owner, fieldName);
        return value == null ? null : value.clone();
    }

    /**
     * Copies the outer array and each inner row; null rows stay null.
     */
    private static int[][] getIntArray2D(final Object owner, final String fieldName) throws Exception {
        final int[][] value = (int[][]) getFieldValue(owner, fieldName);
        if (value == null) {
            return null;
        }
        final int[][] copy = new int[value.length][];
        for (int index = 0; index < value.length; index++) {
            copy[index] = value[index] == null ? null : value[index].clone();
        }
        return copy;
    }

    /**
     * Same null handling, but returns a new zero-filled array of the source's length: a source of
     * {7, 9, 3} becomes {0, 0, 0}.
     */
    private static int[] getZeroedIntArray(final Object owner, final String fieldName) throws Exception {
        final int[] value = (int[]) getFieldValue(owner, fieldName);
        return value == null ? null : new int[value.length];
    }

    private static short[] getShortArray(final Object owner, final String fieldName) throws Exception {
        final short[] value = (short[]) getFieldValue(owner, fieldName);
        return value == null ? null : value.clone();
    }

    /**
     * The clone is shallow: the array is new, but its String elements are the same objects.
     */
    private static String[] getStringArray(final Object owner, final String fieldName) throws Exception {
        final String[] value = (String[]) getFieldValue(owner, fieldName);
        return value == null ? null : value.clone();
    }

    /**
     * The initial capacity is one eighth of the input and grows as needed. Closing the stream in
     * finally writes the gzip trailer, so toByteArray must come after close; before it the
     * compressed data is incomplete.
     */
    private static byte[] gzipBytes(final byte[] compact) throws IOException {
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream(compact.length / 8);
        final GZIPOutputStream gzip = new GZIPOutputStream(compressed);
        try {
            gzip.write(compact);
        } finally {
            gzip.close();
        }
        return compressed.toByteArray();
    }

    /**
     * Two nulls are equal and null against non-null is unequal; otherwise equals on the first
     * argument decides.
     */
    private static boolean equalsNullSafe(final Object first, final Object second) {
        return first == null ? second == null : first.equals(second);
    }
}
