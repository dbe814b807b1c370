/*
 * Rebuilds the post-link widget runtime from a client jar or a merged archive and refuses to
 * return unless every derived value matches pinned expectations. It synthesizes or checks the
 * merged archive against fixed SHA-256 digests, then loads a runtime table and applies synthesis
 * field intents. It builds the responsive widget definitions from the base archive, a config-seed
 * state and 47 generated sprite rasters. The constructor totals the rasters' pixels, checks those
 * totals against constants, then computes a raster-set digest and a text report. Every mismatch
 * raises RealizationException, and loadVerified builds the runtime twice to show that the output
 * is deterministic.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class XyrenWidgetPostLinkRuntime {

    /**
     * Three gradient or preview intents, four large solid swatches and a 10-by-4 grid of small
     * swatches give 3 + 4 + 40 = 47 rasters.
     */
    private static final int RASTER_COUNT = 47;
    /**
     * Sum of the intent sizes checked in assertSpriteIntent: 30*182 + 190*182 + 222*25 + 4*60*60 +
     * 40*17*22 = 5460 + 34580 + 5550 + 14400 + 14960 = 74950.
     */
    private static final int PIXEL_TOTAL = 74950;
    /**
     * Row y=0 of the 190-wide saturation/lightness gradient has lightness 0, so hslToRgb returns 0
     * and all 190 pixels in that row become 0x000000FF; the other kinds produce no such pixel.
     */
    private static final int OPAQUE_BLACK_TOTAL = 190;
    private static final int[] SOLID_SPRITE_SLOTS = new int[]{29013, 29024, 29035, 29046};
    /**
     * Parallel to SOLID_SPRITE_SLOTS for the four large swatches; the small-swatch grid reuses
     * these colors by column index.
     */
    private static final int[] SOLID_SPRITE_COLORS = new int[]{14831963, 12731982, 10303807, 6959168};
    /**
     * Thirteen slots, which matches the fixed count that collectReplacementSlots demands from an
     * overlay manifest.
     */
    private static final int[] RESPONSIVE_WIDE_SLOTS = new int[]{
        39900, 39901, 39905, 39910, 39915, 39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400
    };

    private final XyrenWidgetRuntimeTable table;
    private final WidgetDefinition[] widgets;
    /**
     * Parallel to widgets: widgetSlots[i] is the slot of widgets[i], and findWidget relies on this
     * pairing.
     */
    private final int[] widgetSlots;
    private final ConfigSeedState configSeed;
    private final List<GeneratedRaster> rasters;
    private final String mergedArchiveSha256;
    private final String rasterSetSha256;
    private final String report;
    /**
     * These public totals are set once in the constructor and repeated in the report.
     */
    public final int mergedArchiveBytes;
    public final int runtimeFieldGroupsApplied;
    public final int generatedPixels;
    public final int opaquePixels;
    public final int opaqueBlackPixels;

    /**
     * Private so that instances come only from build, which runs every validation before this
     * constructor adds its own total checks.
     */
    private XyrenWidgetPostLinkRuntime(XyrenWidgetRuntimeTable table, WidgetDefinition[] widgets, int[] widgetSlots, ConfigSeedState configSeed,
                                       List<GeneratedRaster> rasters, String mergedArchiveSha256, int mergedArchiveBytes, int runtimeFieldGroupsApplied)
        throws IOException {
        this.table = table;
        this.widgets = widgets.clone();
        this.widgetSlots = widgetSlots.clone();
        this.configSeed = configSeed;
        // The list is copied before it is wrapped, so getRasters can hand out this list without
        // letting callers change the runtime's rasters.
        this.rasters = Collections.unmodifiableList(new ArrayList<GeneratedRaster>(rasters));
        this.mergedArchiveSha256 = mergedArchiveSha256;
        this.mergedArchiveBytes = mergedArchiveBytes;
        this.runtimeFieldGroupsApplied = runtimeFieldGroupsApplied;
        int pixels = 0;
        int opaque = 0;
        int opaqueBlack = 0;
        for (GeneratedRaster raster : this.rasters) {
            pixels += raster.getPixelCount();
            opaque += raster.countOpaquePixels();
            opaqueBlack += raster.countOpaqueBlackPixels();
        }
        this.generatedPixels = pixels;
        this.opaquePixels = opaque;
        this.opaqueBlackPixels = opaqueBlack;
        // Each generated pixel passes through toOpaqueArgb and so has alpha 0xFF, which is why the
        // opaque count must equal the full pixel total.
        if (this.rasters.size() != RASTER_COUNT || pixels != PIXEL_TOTAL || opaque != PIXEL_TOTAL || opaqueBlack != OPAQUE_BLACK_TOTAL) {
            throw new RealizationException("generated raster totals mismatch: rasters=" + this.rasters.size()
                + ", pixels=" + pixels + ", opaque=" + opaque + ", opaqueBlack=" + opaqueBlack);
        }
        // rasterSetSha256 must be set before buildReport runs, because the report includes it.
        this.rasterSetSha256 = digestRasters(this.rasters);
        this.report = buildReport();
    }

    /**
     * Synthesizes the overlay from the jar, merges it into the archive, then verifies the merged
     * bytes through loadMerged.
     */
    public static XyrenWidgetPostLinkRuntime load(byte[] clientJarBytes) throws IOException {
        XyrenWidgetPostLinkSynthesis.SynthesisOutput synthesis = XyrenWidgetPostLinkSynthesis.synthesize(clientJarBytes);
        byte[] mergedArchive = XyrenWidgetArchive22Overlay.merge(
            clientJarBytes, synthesis.bytes(), synthesis.overlay).copyBytes();
        return loadMerged(mergedArchive, synthesis);
    }

    /**
     * Takes already merged bytes together with the synthesis that produced them and uses that
     * synthesis's intents, config seed and overlay-derived replacement slots.
     */
    public static XyrenWidgetPostLinkRuntime loadMerged(byte[] mergedArchiveBytes, XyrenWidgetPostLinkSynthesis.SynthesisOutput synthesis)
        throws IOException {
        if (mergedArchiveBytes == null) {
            throw new RealizationException("merged archive-22 bytes are null");
        }
        if (synthesis == null) {
            throw new RealizationException("post-link synthesis is null");
        }
        // The synthesis must report the pinned base digest and a merged digest equal to the one
        // the bytes are checked against below.
        if (!"7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(synthesis.baseSha256)) {
            throw new RealizationException("post-link synthesis base generation changed");
        }
        if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(synthesis.partialMergeSha256)) {
            throw new RealizationException("post-link synthesis merged generation changed");
        }
        // The digest is recomputed from the bytes instead of trusting the synthesis output, so
        // bytes that differ from what was synthesized are rejected.
        String actualMergedSha = sha256Hex(mergedArchiveBytes);
        if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(actualMergedSha)) {
            throw new RealizationException("merged archive-22 SHA-256 mismatch: expected="
                + "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc" + ", actual=" + actualMergedSha);
        }
        // The merged archive is parsed by round-tripping through the writer, while widget
        // definitions come from the synthesis base archive.
        WidgetArchive22 mergedArchive = XyrenWidgetArchive22Writer.roundTrip(mergedArchiveBytes);
        WidgetArchive22 baseArchive = synthesis.base();
        return build(mergedArchive, baseArchive,
            synthesis.runtimeFieldIntents, synthesis.generatedSpriteIntents, synthesis.configSeed,
            collectReplacementSlots(synthesis.overlay),
            actualMergedSha, mergedArchiveBytes.length);
    }

    /**
     * Builds from a jar and merged bytes without running a synthesis, using the static intents and
     * the fixed RESPONSIVE_WIDE_SLOTS.
     */
    public static XyrenWidgetPostLinkRuntime loadPinned(byte[] clientJarBytes, byte[] mergedArchiveBytes)
        throws IOException {
        return loadPinnedChecked(clientJarBytes, mergedArchiveBytes, null);
    }

    /**
     * Both inputs must match their pinned digests before parsing; a non-null expectedBaseArchive
     * replaces parsing the jar a second time.
     */
    static XyrenWidgetPostLinkRuntime loadPinnedChecked(byte[] clientJarBytes, byte[] mergedArchiveBytes,
                                                        WidgetArchive22 expectedBaseArchive) throws IOException {
        if (clientJarBytes == null || mergedArchiveBytes == null) {
            throw new RealizationException("pinned archive-22 runtime input is null");
        }
        String cleanSha = sha256Hex(clientJarBytes);
        if (!"7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(cleanSha)) {
            throw new RealizationException("pinned base archive-22 SHA-256 mismatch: expected="
                + "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4" + ", actual=" + cleanSha);
        }
        String mergedSha = sha256Hex(mergedArchiveBytes);
        if (!"fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc".equals(mergedSha)) {
            throw new RealizationException("pinned merged archive-22 SHA-256 mismatch: expected="
                + "fb105aa4c9c6be468407d8058af914dadbbbf70cef19b10c948cb849aa3856cc" + ", actual=" + mergedSha);
        }
        WidgetArchive22 baseArchive = expectedBaseArchive == null
            ? WidgetArchive22.parse(clientJarBytes)
            : expectedBaseArchive;
        WidgetArchive22 mergedArchive = WidgetArchive22.parse(mergedArchiveBytes);
        return build(mergedArchive, baseArchive,
            XyrenWidgetPostLinkSynthesis.runtimeFieldIntents(),
            XyrenWidgetPostLinkSynthesis.generatedSpriteIntents(),
            XyrenWidgetPostLinkSynthesis.skillcapeConfigSeedIntent(),
            RESPONSIVE_WIDE_SLOTS, mergedSha, mergedArchiveBytes.length);
    }

    /**
     * Shared by both loading paths, so the pinned path and the synthesized path run the same
     * validation.
     */
    private static XyrenWidgetPostLinkRuntime build(WidgetArchive22 mergedArchive,
                                                    WidgetArchive22 baseArchive,
                                                    List<XyrenWidgetPostLinkSynthesis.PatchIntent> runtimeIntents,
                                                    List<XyrenWidgetPostLinkSynthesis.SpriteIntent> spriteIntents,
                                                    XyrenWidgetPostLinkSynthesis.ConfigSeedIntent configSeedIntent,
                                                    int[] responsiveSlots,
                                                    String mergedArchiveSha256,
                                                    int mergedArchiveBytes) throws IOException {
        XyrenWidgetRuntimeTable table = XyrenWidgetRuntimeTable.load(mergedArchive);
        // The fields must be applied before buildRasters and validateRuntimeState read the table,
        // because both inspect the modified widget state.
        int applied = table.applySynthesisFields(runtimeIntents);
        // Widgets come from the base archive and have their responsive metadata set in
        // buildWidgets, separately from the merged table.
        WidgetDefinition[] widgets = buildWidgets(baseArchive, responsiveSlots);
        ConfigSeedState configSeed = ConfigSeedState.fromSeedIntent(configSeedIntent);
        List<GeneratedRaster> rasters = buildRasters(table, spriteIntents);
        validateRuntimeState(table);
        validateWidgets(widgets, responsiveSlots);
        return new XyrenWidgetPostLinkRuntime(table, widgets, responsiveSlots, configSeed, rasters,
            mergedArchiveSha256, mergedArchiveBytes, applied);
    }

    /**
     * Runs load twice on the same bytes and compares the reports and then each raster's slot,
     * cache key, base-37 key and pixels. The first result is returned only if they agree.
     */
    public static XyrenWidgetPostLinkRuntime loadVerified(byte[] clientJarBytes) throws IOException {
        XyrenWidgetPostLinkRuntime first = load(clientJarBytes);
        XyrenWidgetPostLinkRuntime second = load(clientJarBytes);
        if (!first.getReport().equals(second.getReport())) {
            throw new RealizationException("post-link runtime deterministic report changed");
        }
        // Both instances passed the 47-raster check in the constructor, so the two lists are the
        // same length.
        for (int i = 0; i < first.rasters.size(); i++) {
            GeneratedRaster a = first.rasters.get(i);
            GeneratedRaster b = second.rasters.get(i);
            if (a.slot != b.slot || !a.cacheKey.equals(b.cacheKey)
                || a.base37Key != b.base37Key || !Arrays.equals(a.pixels, b.pixels)) {
                throw new RealizationException("post-link runtime raster changed at index " + i);
            }
        }
        return first;
    }

    public XyrenWidgetRuntimeTable getTable() {
        return this.table;
    }

    /**
     * Linear search through the parallel slot array; returns null for a slot outside the
     * responsive set.
     */
    public WidgetDefinition findWidget(int slot) {
        for (int i = 0; i < this.widgetSlots.length; i++) {
            if (this.widgetSlots[i] == slot) {
                return this.widgets[i];
            }
        }
        return null;
    }

    /**
     * Returns a copy so that callers cannot break the pairing with widgets.
     */
    public int[] getWidgetSlots() {
        return this.widgetSlots.clone();
    }

    public ConfigSeedState getConfigSeed() {
        return this.configSeed;
    }

    public List<GeneratedRaster> getRasters() {
        return this.rasters;
    }

    /**
     * Linear search over the 47 rasters; returns null when no raster has the slot.
     */
    public GeneratedRaster findRasterBySlot(int slot) {
        for (GeneratedRaster raster : this.rasters) {
            if (raster.slot == slot) {
                return raster;
            }
        }
        return null;
    }

    public String getMergedArchiveSha256() {
        return this.mergedArchiveSha256;
    }

    public String getRasterSetSha256() {
        return this.rasterSetSha256;
    }

    public String getReport() {
        return this.report;
    }

    /**
     * Each line after the version header is name=value, and raster lines follow list order, so two
     * runs that give equal strings built the same state in the same order.
     */
    private String buildReport() {
        StringBuilder out = new StringBuilder(16384);
        out.append("widget22-postlink-runtime-v1\n");
        appendLine(out, "mergedArchiveSha256", this.mergedArchiveSha256);
        appendLine(out, "mergedArchiveBytes", Integer.valueOf(this.mergedArchiveBytes));
        appendLine(out, "runtimeFieldGroupsApplied", Integer.valueOf(this.runtimeFieldGroupsApplied));
        appendLine(out, "configSeedIntents", Integer.valueOf(this.configSeed.size()));
        appendLine(out, "configSeedState", this.configSeed.describe());
        appendLine(out, "generatedSpriteRasters", Integer.valueOf(this.rasters.size()));
        appendLine(out, "generatedPixels", Integer.valueOf(this.generatedPixels));
        appendLine(out, "opaquePixels", Integer.valueOf(this.opaquePixels));
        appendLine(out, "opaqueBlackPixels", Integer.valueOf(this.opaqueBlackPixels));
        appendLine(out, "rasterSetSha256", this.rasterSetSha256);
        for (GeneratedRaster raster : this.rasters) {
            appendLine(out, "generatedRaster", raster.describe());
        }
        // Each component is printed as its decimal value and its raw bits, for example 0.5f
        // becomes 0.5/0x3f000000, so a change in the bits shows up even when the decimal text
        // stays the same.
        appendLine(out, "skillcapeHsl", formatFloat(this.table.getSkillcapeHue())
            + "," + formatFloat(this.table.getSkillcapeSaturation())
            + "," + formatFloat(this.table.getSkillcapeBrightness()));
        // This value is fixed as false in every report.
        appendLine(out, "activationEligible", Boolean.valueOf(false));
        return out.toString();
    }

    /**
     * Collects the slot of each REPLACE_EXISTING overlay entry in manifest order and rejects any
     * manifest that does not have exactly 13 of them; other policies are skipped.
     */
    private static int[] collectReplacementSlots(XyrenWidgetArchive22Overlay.Manifest manifest)
        throws RealizationException {
        int[] slots = new int[13];
        int count = 0;
        for (XyrenWidgetArchive22Overlay.OverlayEntry entry : manifest.entries) {
            if (entry.policy != XyrenWidgetArchive22Overlay.CollisionPolicy.REPLACE_EXISTING) {
                continue;
            }
            // Checked before each store, so a fourteenth entry fails here instead of going past
            // the end of the array.
            if (count >= slots.length) {
                throw new RealizationException("responsive wide replacement count exceeds 13");
            }
            slots[count++] = entry.slot;
        }
        if (count != slots.length) {
            throw new RealizationException("responsive wide replacement count " + count + " != 13");
        }
        return slots;
    }

    /**
     * Runs after buildWidgets and confirms the root widget read from the base archive and the
     * responsive metadata that buildWidgets wrote.
     */
    private static void validateWidgets(WidgetDefinition[] widgets, int[] slots) throws RealizationException {
        if (widgets == null || widgets.length != slots.length) {
            throw new RealizationException("responsive wide widget set changed");
        }
        boolean rootVerified = false;
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            WidgetDefinition widget = widgets[i];
            if (widget == null) {
                throw new RealizationException("missing responsive wide widget " + slot);
            }
            // The root is judged only from its base descriptor fields, and the flag is set only
            // when slot 39900 appears in slots; without it the check after the loop fails.
            if (slot == 39900) {
                rootVerified = widget.widgetType == 0 && widget.shadowed && widget.fontId == 512
                    && widget.spriteId == 527;
            } else if (slot >= 39905 && slot <= 39950) {
                if (widget.lastIndex != slot + 4 || !widget.pendingFlagA) {
                    throw new RealizationException("responsive selector metadata changed at slot " + slot);
                }
            } else if (slot == 42400 && widget.pendingIndexA != 22) {
                throw new RealizationException("responsive scroll metadata changed at slot " + slot);
            }
        }
        if (!rootVerified) {
            throw new RealizationException("responsive wide root 39900 changed");
        }
    }

    /**
     * Each slot must have a base descriptor; responsive metadata is then set on the new
     * definition, not on the archive.
     */
    private static WidgetDefinition[] buildWidgets(WidgetArchive22 archive, int[] slots)
        throws RealizationException {
        WidgetDefinition[] result = new WidgetDefinition[slots.length];
        for (int i = 0; i < slots.length; i++) {
            int slot = slots[i];
            WidgetDef descriptor = archive.getSlot(slot);
            if (descriptor == null) {
                throw new RealizationException("missing responsive base widget " + slot);
            }
            WidgetDefinition widget = new WidgetDefinition(descriptor);
            if (slot >= 39905 && slot <= 39950) {
                widget.lastIndex = slot + 4;
                widget.pendingFlagA = true;
            } else if (slot == 42400) {
                widget.pendingIndexA = 22;
            }
            result[i] = widget;
        }
        return result;
    }

    /**
     * Checks the intent list against the fixed layout, rejects repeated slots, and confirms that
     * the merged table holds a matching widget before making each raster in intent order.
     */
    private static List<GeneratedRaster> buildRasters(XyrenWidgetRuntimeTable table,
                                                      List<XyrenWidgetPostLinkSynthesis.SpriteIntent> intents)
        throws IOException {
        if (intents == null || intents.size() != RASTER_COUNT) {
            throw new RealizationException("expected exactly 47 generated sprite intents");
        }
        List<GeneratedRaster> result = new ArrayList<GeneratedRaster>(RASTER_COUNT);
        Set<Integer> slots = new HashSet<Integer>();
        for (int i = 0; i < intents.size(); i++) {
            XyrenWidgetPostLinkSynthesis.SpriteIntent intent = intents.get(i);
            assertSpriteIntent(i, intent);
            // Set.add returns false for a slot already seen, which turns a duplicate into an
            // error.
            if (!slots.add(Integer.valueOf(intent.slot))) {
                throw new RealizationException("duplicate generated sprite slot " + intent.slot);
            }
            WidgetDefinition widget = table.slot(intent.slot);
            // The merged widget must match the intent's type, parent and model and must have
            // neither script attached.
            if (widget == null || widget.widgetType != intent.type || widget.childIndex != intent.parent
                || widget.modelId != intent.model
                || widget.primaryScript != null || widget.secondaryScript != null) {
                throw new RealizationException("merged generated-sprite widget mismatch at slot " + intent.slot);
            }
            result.add(GeneratedRaster.fromSpriteIntent(intent));
        }
        return result;
    }

    /**
     * The expected fields depend only on the intent's position, so reordering the intent list
     * fails here.
     */
    private static void assertSpriteIntent(int index, XyrenWidgetPostLinkSynthesis.SpriteIntent intent)
        throws RealizationException {
        if (intent == null) {
            throw new RealizationException("null generated sprite intent at index " + index);
        }
        if (index == 0) {
            assertIntentMatches(intent, 29153, XyrenWidgetPostLinkSynthesis.PixelKind.HUE_GRADIENT,
                30, 182, 0x0000FF, 0, 10, 29150, 29007);
        } else if (index == 1) {
            assertIntentMatches(intent, 29154, XyrenWidgetPostLinkSynthesis.PixelKind.SATURATION_LIGHTNESS_GRADIENT,
                190, 182, 0xFF0000, 0, 10, 29150, 29007);
        } else if (index == 2) {
            assertIntentMatches(intent, 29155, XyrenWidgetPostLinkSynthesis.PixelKind.HSL_PREVIEW,
                222, 25, 0x00FF00, 0, 5, 29155, 0);
        } else if (index < 7) {
            int colorIndex = index - 3;
            assertIntentMatches(intent, SOLID_SPRITE_SLOTS[colorIndex],
                XyrenWidgetPostLinkSynthesis.PixelKind.SOLID, 60, 60,
                SOLID_SPRITE_COLORS[colorIndex], 0, 9, 29007, 0);
        } else {
            // Remaining intents form a grid of small swatches, four colors per row.
            int offset = index - 7;
            int row = offset / 4;
            int column = offset % 4;
            // Slots step by 7 per row and by 1 per column, and variant is (row + 1) * (column +
            // 1); index 12 gives offset 5, row 1, column 1, slot 29072, variant 4, and index 46
            // gives row 9, column 3, slot 29130, variant 40.
            assertIntentMatches(intent, 29064 + row * 7 + column,
                XyrenWidgetPostLinkSynthesis.PixelKind.SOLID, 17, 22,
                SOLID_SPRITE_COLORS[column], (row + 1) * (column + 1), 9, 29007, 0);
        }
    }

    private static void assertIntentMatches(XyrenWidgetPostLinkSynthesis.SpriteIntent intent,
                                            int slot,
                                            XyrenWidgetPostLinkSynthesis.PixelKind kind,
                                            int width,
                                            int height,
                                            int seedColor,
                                            int variant,
                                            int type,
                                            int parent,
                                            int model)
        throws RealizationException {
        // Any single field that differs rejects the intent, and the message names the expected
        // slot, not the intent's own slot.
        if (intent.slot != slot || intent.kind != kind || intent.width != width
            || intent.height != height || intent.seedColor != seedColor
            || intent.variant != variant || intent.type != type
            || intent.parent != parent || intent.model != model) {
            throw new RealizationException("generated sprite intent mismatch at slot " + slot);
        }
    }

    /**
     * Checks that the synthesis fields took effect in the table; float fields are compared by raw
     * bits, so 0.0f and -0.0f count as different values.
     */
    private static void validateRuntimeState(XyrenWidgetRuntimeTable table) throws RealizationException {
        if (!table.isSynthesisApplied()
            || table.slot(42400).pendingIndexA != 22
            || !table.slot(29150).pendingFlagB
            || Float.floatToIntBits(table.slot(29006).cachedScale) != Float.floatToIntBits(0.0f)
            || Float.floatToIntBits(table.getSkillcapeHue()) != Float.floatToIntBits(0.5f)
            || Float.floatToIntBits(table.getSkillcapeSaturation()) != Float.floatToIntBits(1.0f)
            || Float.floatToIntBits(table.getSkillcapeBrightness()) != Float.floatToIntBits(0.5f)) {
            throw new RealizationException("private post-link runtime state did not apply exactly");
        }
        // The loop covers (44400 - 42404) / 4 + 1 = 500 rows, and each row must record its own
        // index 0 to 499 in pendingCountB.
        int row = 0;
        for (int slot = 42404; slot <= 44400; slot += 4) {
            WidgetDefinition widget = table.slot(slot);
            if (widget.pendingCountA != 42400 || widget.pendingCountB != row++ || widget.pendingCountC != 34 || widget.pendingIndexB != 5) {
                throw new RealizationException("advancement row metadata mismatch at slot " + slot);
            }
        }
        // Ten selector slots from 39905 to 39950, stepping by 5, each pointing four slots ahead.
        for (int slot = 39905; slot <= 39950; slot += 5) {
            WidgetDefinition widget = table.slot(slot);
            if (!widget.pendingFlagA || widget.lastIndex != slot + 4) {
                throw new RealizationException("advancement selector metadata mismatch at slot " + slot);
            }
        }
    }

    /**
     * Feeds each raster's fields as big-endian ints, with the cache key prefixed by its byte
     * length, so field boundaries cannot run together; the list order is part of the digest.
     */
    private static String digestRasters(List<GeneratedRaster> rasters) throws IOException {
        MessageDigest digest = sha256Digest();
        for (GeneratedRaster raster : rasters) {
            updateInt(digest, raster.slot);
            updateInt(digest, raster.width);
            updateInt(digest, raster.height);
            updateInt(digest, raster.seedColor);
            updateInt(digest, raster.variant);
            byte[] key = raster.cacheKey.getBytes(StandardCharsets.UTF_8);
            updateInt(digest, key.length);
            digest.update(key);
            updateLong(digest, raster.base37Key);
            for (int pixel : raster.pixels) {
                updateInt(digest, pixel);
            }
        }
        return toHex(digest.digest());
    }

    /**
     * The output is lowercase hex, the same case as the pinned digest strings it is compared with.
     */
    private static String sha256Hex(byte[] bytes) throws IOException {
        return toHex(sha256Digest().digest(bytes));
    }

    /**
     * A missing algorithm is rethrown as IOException so that callers handle a single checked
     * exception type.
     */
    private static MessageDigest sha256Digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("SHA-256 unavailable", e);
        }
    }

    /**
     * Character.forDigit returns lowercase letters, so a byte 0xAB becomes "ab".
     */
    private static String toHex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            result.append(Character.forDigit((value >>> 4) & 0xF, 16));
            result.append(Character.forDigit(value & 0xF, 16));
        }
        return result.toString();
    }

    /**
     * Writes the high byte first, so 0x01020304 is fed as 01 02 03 04.
     */
    private static void updateInt(MessageDigest digest, int value) {
        digest.update((byte) (value >>> 24));
        digest.update((byte) (value >>> 16));
        digest.update((byte) (value >>> 8));
        digest.update((byte) value);
    }

    /**
     * High 32 bits first, which keeps the big-endian order of updateInt.
     */
    private static void updateLong(MessageDigest digest, long value) {
        updateInt(digest, (int) (value >>> 32));
        updateInt(digest, (int) value);
    }

    private static void appendLine(StringBuilder out, String name, Object value) {
        out.append(name).append('=').append(value).append('\n');
    }

    /**
     * Pairs the decimal text with the IEEE bit pattern, for example 1.0f becomes 1.0/0x3f800000.
     */
    private static String formatFloat(float value) {
        return value + "/0x" + Integer.toHexString(Float.floatToIntBits(value));
    }

    // Packs a 24-bit RGB value as RGBA with full alpha in the low byte.
    private static int toOpaqueArgb(int rgb) {
        return ((rgb & 0xFFFFFF) << 8) | 0xFF;
    }

    /**
     * Standard HSL-to-RGB conversion with each component in 0..1; returns 0xRRGGBB with no alpha.
     * For (0.5, 1, 0.5), q is 1 and p is 0, which gives red 0, green 255 and blue 255, or
     * 0x00FFFF.
     */
    private static int hslToRgb(float hue, float saturation, float lightness) {
        float red;
        float green;
        float blue;
        // With no saturation every channel equals the lightness, so lightness 0 yields 0 (black).
        if (saturation == 0.0f) {
            red = lightness;
            green = lightness;
            blue = lightness;
        } else {
            // q is the top of the channel range and p = 2L - q is the bottom; for L below one
            // half, q = L(1+S).
            float q = lightness < 0.5D
                ? lightness * (1.0f + saturation)
                : lightness + saturation - lightness * saturation;
            float p = 2.0f * lightness - q;
            red = hueToChannel(p, q, hue + 0.33333334f);
            green = hueToChannel(p, q, hue);
            blue = hueToChannel(p, q, hue - 0.33333334f);
        }
        // Each channel is rounded to 0..255 and packed into bits 16, 8 and 0.
        return (Math.round(red * 255.0f) << 16)
            + (Math.round(green * 255.0f) << 8)
            + Math.round(blue * 255.0f);
    }

    /**
     * Wraps t into 0..1, then picks a piece of the hue curve: a rising ramp below 1/6, the top
     * value q below 1/2, a falling ramp below 2/3, and p after that.
     */
    private static float hueToChannel(float p, float q, float t) {
        if (t < 0.0f) {
            t += 1.0f;
        }
        if (t > 1.0f) {
            t -= 1.0f;
        }
        if (6.0f * t < 1.0f) {
            return p + (q - p) * 6.0f * t;
        }
        if (2.0f * t < 1.0f) {
            return q;
        }
        if (3.0f * t < 2.0f) {
            return p + (q - p) * 6.0f * (0.6666667f - t);
        }
        return p;
    }

    // Encodes up to 25 alphanumeric characters as a base-37 number, dropping trailing zero digits.
    private static long base37Hash(String key) {
        // Letters map to digits 1 to 26 ignoring case, '0' to '9' map to 27 to 36, and any other
        // character, such as '_', adds a 0 digit. The value wraps modulo 2^64 once a key is longer
        // than about 12 characters.
        long value = 0L;
        for (int i = 0; i < key.length() && i < 25; i++) {
            char ch = key.charAt(i);
            value *= 37L;
            if (ch >= 'A' && ch <= 'Z') {
                value += (1 + ch - 'A');
            } else if (ch >= 'a' && ch <= 'z') {
                value += (1 + ch - 'a');
            } else if (ch >= '0' && ch <= '9') {
                value += (27 + ch - '0');
            }
        }
        while (value % 37L == 0L && value != 0L) {
            value /= 37L;
        }
        // A wrapped negative value is returned as its positive counterpart.
        return value < 0L ? value * -1L : value;
    }

    /**
     * Maps a contiguous id range, starting at firstId, to live and saved values kept in parallel
     * arrays of equal length.
     */
    public static final class ConfigSeedState {
        private final int firstId;
        private final int[] liveIds;
        private final int[] savedIds;
        private final String source;

        private ConfigSeedState(int firstId, int[] liveIds, int[] savedIds, String source) {
            this.firstId = firstId;
            this.liveIds = liveIds.clone();
            this.savedIds = savedIds.clone();
            this.source = source;
        }

        /**
         * Accepts only an intent for ids 2100 to 2143 that has the fixed repeat values and 44
         * entries; any other intent is rejected.
         */
        static ConfigSeedState fromSeedIntent(XyrenWidgetPostLinkSynthesis.ConfigSeedIntent intent)
            throws RealizationException {
            if (intent == null || intent.from != 2100 || intent.to != 2143
                || !Arrays.equals(intent.repeatValues(), new int[]{65214, 65200, 65186, 62995})
                || intent.size() != 44) {
                throw new RealizationException("skillcape config-seed intent group mismatch");
            }
            int[] seedValues = intent.values();
            // Live and saved values begin equal, and the constructor clones the array for each, so
            // the two arrays are separate.
            return new ConfigSeedState(intent.from, seedValues, seedValues, intent.source);
        }

        public int size() {
            return this.liveIds.length;
        }

        public int getFirstId() {
            return this.firstId;
        }

        /**
         * Derived from the array length, so 44 values starting at 2100 give 2143.
         */
        public int getLastId() {
            return this.firstId + this.liveIds.length - 1;
        }

        public int getLiveId(int id) {
            return this.liveIds[indexOfId(id)];
        }

        public int getSavedId(int id) {
            return this.savedIds[indexOfId(id)];
        }

        public int[] getLiveIds() {
            return this.liveIds.clone();
        }

        public int[] getSavedIds() {
            return this.savedIds.clone();
        }

        /**
         * Turns an id into an array index, so id 2105 gives index 5; ids outside the range throw
         * instead of returning a default.
         */
        private int indexOfId(int id) {
            int index = id - this.firstId;
            if (index < 0 || index >= this.liveIds.length) {
                throw new IndexOutOfBoundsException("XYREN private config seed id " + id);
            }
            return index;
        }

        String describe() {
            return "ids=" + getFirstId() + ".." + getLastId()
                + ",live=" + Arrays.toString(this.liveIds)
                + ",saved=" + Arrays.toString(this.savedIds)
                + ",source=" + this.source;
        }
    }

    /**
     * One generated sprite: its intent fields, a cache key and its base-37 hash, a digest of its
     * pixels, and a private row-major RGBA pixel array.
     */
    public static final class GeneratedRaster {
        public final int slot;
        public final XyrenWidgetPostLinkSynthesis.PixelKind kind;
        public final int width;
        public final int height;
        public final int seedColor;
        public final int variant;
        public final String cacheKey;
        public final long base37Key;
        public final String rgbaSha256;
        private final int[] pixels;

        private GeneratedRaster(XyrenWidgetPostLinkSynthesis.SpriteIntent intent, int[] pixels)
            throws IOException {
            this.slot = intent.slot;
            this.kind = intent.kind;
            this.width = intent.width;
            this.height = intent.height;
            this.seedColor = intent.seedColor;
            this.variant = intent.variant;
            // For example width 30, height 182, seedColor 255 and variant 0 give
            // "box_30_182_255_0".
            this.cacheKey = "box_" + this.width + '_' + this.height + '_'
                + this.seedColor + '_' + this.variant;
            this.base37Key = base37Hash(this.cacheKey);
            this.pixels = pixels.clone();
            // The digest covers only the pixel values, as big-endian ints.
            MessageDigest digest = sha256Digest();
            for (int pixel : this.pixels) {
                updateInt(digest, pixel);
            }
            this.rgbaSha256 = toHex(digest.digest());
        }

        /**
         * Pixel count is width * height, stored row-major; each kind fills every pixel through
         * toOpaqueArgb, so alpha is always 0xFF.
         */
        static GeneratedRaster fromSpriteIntent(XyrenWidgetPostLinkSynthesis.SpriteIntent intent)
            throws IOException {
            int[] pixels = new int[intent.width * intent.height];
            switch (intent.kind) {
                case HSL_PREVIEW:
                    Arrays.fill(pixels, toOpaqueArgb(hslToRgb(0.5f, 1.0f, 0.5f)));
                    break;
                case HUE_GRADIENT:
                    for (int y = 0; y < intent.height; y++) {
                        // Each row has a single hue of y / height; rows 0 to 181 cover hues from 0
                        // up to, but not including, 1.
                        int color = toOpaqueArgb(hslToRgb(y / (float) intent.height, 1.0f, 0.5f));
                        Arrays.fill(pixels, y * intent.width, (y + 1) * intent.width, color);
                    }
                    break;
                case SATURATION_LIGHTNESS_GRADIENT:
                    for (int y = 0; y < intent.height; y++) {
                        // Lightness rises by row and saturation by column, and neither reaches 1.0
                        // because the divisor is the full dimension.
                        float lightness = y / (float) intent.height;
                        for (int x = 0; x < intent.width; x++) {
                            float saturation = x / (float) intent.width;
                            pixels[y * intent.width + x] = toOpaqueArgb(
                                hslToRgb(0.5f, saturation, lightness));
                        }
                    }
                    break;
                case SOLID:
                    Arrays.fill(pixels, toOpaqueArgb(intent.seedColor));
                    break;
                default:
                    throw new RealizationException("unsupported generated pixel kind " + intent.kind);
            }
            return new GeneratedRaster(intent, pixels);
        }

        public int getPixelCount() {
            return this.pixels.length;
        }

        /**
         * Returns a copy so the stored pixels, which are counted and digested in the constructor,
         * stay unchanged.
         */
        public int[] getPixels() {
            return this.pixels.clone();
        }

        /**
         * Row-major lookup: pixel (x, y) is at index y * width + x, with both coordinates checked
         * against their bounds.
         */
        public int pixelAt(int x, int y) {
            if (x < 0 || x >= this.width || y < 0 || y >= this.height) {
                throw new IndexOutOfBoundsException("XYREN generated raster coordinate " + x + ',' + y);
            }
            return this.pixels[y * this.width + x];
        }

        int countOpaquePixels() {
            int result = 0;
            for (int pixel : this.pixels) {
                // Alpha is in the low byte of the RGBA layout that toOpaqueArgb produces.
                if ((pixel & 0xFF) == 0xFF) {
                    result++;
                }
            }
            return result;
        }

        int countOpaqueBlackPixels() {
            int result = 0;
            for (int pixel : this.pixels) {
                // Black RGB with full alpha; the constructor requires 190 of these across all
                // rasters.
                if (pixel == 0x000000FF) {
                    result++;
                }
            }
            return result;
        }

        String describe() {
            return "slot=" + this.slot
                + ",kind=" + this.kind
                + ",size=" + this.width + 'x' + this.height
                + ",seedColor=" + this.seedColor
                + ",variant=" + this.variant
                + ",cacheKey=" + this.cacheKey
                + ",base37=" + this.base37Key
                + ",rgbaSha256=" + this.rgbaSha256;
        }
    }

    /**
     * Extends IOException so that validation failures travel along the same checked path as I/O
     * and digest errors.
     */
    public static final class RealizationException extends IOException {
        private static final long serialVersionUID = 1L;

        RealizationException(String message) {
            super(message);
        }
    }
}
