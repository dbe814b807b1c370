/*
 * Builds a sparse runtime view of a widget archive, keyed by slot id, and derives sprite
 * registration intents plus a compatibility report from it. load hands the archive to a one-shot
 * Builder whose build runs four passes in a fixed order. The passes map every present slot while
 * collecting overlay records and combat or decode registrations, walk the child graph from fixed
 * roots to normalize values and rewrite content triples, add fixed post-link icon registrations,
 * and write defaults onto fixed slot ranges. Missing slots, missing or cyclic children and text
 * anomalies are collected along the way into the CompatibilityReport. After loading,
 * applySynthesisFields may succeed at most once, validating every field group before writing any.
 */
package com.alrevia.xyren.client.io.xyren;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Projection of one XYREN archive-22 slot table into the runtime-widget layout. Slots are mapped
 * once into a private sparse array; overlay sprites and sprite registrations are exposed as
 * immutable intents for the sprite realization code to consume.
 */
public final class XyrenWidgetRuntimeTable {
    /**
     * Starting points for the post-link walk in visitRoots, visited in this order; a root with no
     * mapped definition is reported as a missing post-link slot rather than as a missing child.
     */
    private static final int[] ROOT_SLOTS = {1151, 12855, 29999, 12050, 1829, 1689};

    /**
     * Subset of the roots; registerDecodeIcons emits decode registrations only for slots whose
     * childIndex equals one of these values.
     */
    private static final int[] ANNOTATED_SLOTS = {1151, 12855, 29999};

    /**
     * Slots that applyDefaults gives the single-element render mode array {1}; absent ones are
     * reported as missing post-link slots.
     */
    private static final int[] SPRITE_TYPE_ONE_SLOTS = {
        36995, 35099, 35182, 37303, 37305, 37307, 37315, 37511, 35078
    };

    /**
     * Slots that applyDefaults gives the single-element render mode array {2}, handled the same
     * way as the type-one list.
     */
    private static final int[] SPRITE_TYPE_TWO_SLOTS = {35008, 35107, 35094};

    /**
     * Slots whose visibleFlag applyDefaults sets; the first two also appear in UNKNOWN_CB_SLOTS,
     * so those two get both flags.
     */
    private static final int[] UNKNOWN_CA_SLOTS = {1644, 3213, 5385, 5292, 5063};

    private static final int[] UNKNOWN_CB_SLOTS = {1644, 3213};

    /**
     * Five-element template copied into pendingIntsA of every comparison slot in applyDefaults;
     * each slot receives its own clone, so a later write to one slot's array does not leak into
     * the others.
     */
    private static final int[] DEFAULT_RENDER_MODES = {639, 337, 42, 0, 0};

    /**
     * Companion template for pendingIntsB, copied per slot in the same way as the render modes.
     */
    private static final int[] DEFAULT_RENDER_FLAGS = {0, 0, 0, 1, 2};

    /**
     * Fixed notes written as remaining= lines by toText after all anomaly lines; they are shared
     * by every report and do not depend on the loaded archive.
     */
    private static final List<String> FIELD_REMAINING_NOTES = unmodifiableLines(
        "FIELD.commonExtended: the serialized values are live; several specialized unknownCa/unknownCb/flag consumers still require individual oracle audits",
        "FIELD.items: itemsVertical/itemWrap/itemCentered/itemUnknown/modelOffsetX/modelOffsetY/spriteTextures/modelOffsetX2/modelOffsetY2 lack a proven complete live mapping",
        "FIELD.text: rectangleFlag/textFlagAb/textFlagAa/textFlagBx/opacityFloat/textContent2/draggable/clickable and four-color text semantics lack a proven complete live mapping",
        "FIELD.grid: gridVertical/gridInvert/gridUnknown1/gridUnknown2 and type-11 child behavior lack a live XYREN grid owner",
        "FIELD.worldmap: worldmapZoom and type-13 color behavior lack a live owner",
        "FIELD.multiline: type-14 textLines/font/color behavior requires continued consumer-level parity review");
    private static final List<String> TYPE_REMAINING_NOTES = unmodifiableLines(
        "TYPE.2: isolated inventory payload is complete; live XYREN layout, per-slot descriptor, model-offset, and action semantics are incomplete",
        "TYPE.7: isolated item-text payload is complete; live XYREN font/layout/item-text dispatch is incomplete",
        "TYPE.8: isolated common payload is complete; live XYREN type-8 dispatch has not been source-mapped",
        "TYPE.11: live grid-container rendering/input remains an active consumer-level parity surface",
        "TYPE.12: isolated common payload is complete; live XYREN type-12 dispatch has not been source-mapped",
        "TYPE.13: isolated world-map payload is complete; live world-map rendering/input dispatch is absent",
        "TYPE.14: live multiline editing/rendering/input requires continued consumer-level parity review");
    /**
     * Empty list, so its loop in toText writes nothing; it is still exposed through
     * getNoTypeRemainingNotes.
     */
    private static final List<String> NO_TYPE_REMAINING_NOTES = Collections.emptyList();

    /**
     * Rejects a null archive up front; any other problem found during the passes is recorded in
     * the report instead of being thrown, apart from runtime exceptions raised while reading
     * slots.
     */
    public static XyrenWidgetRuntimeTable load(WidgetArchive22 archive) {
        if (archive == null) {
            throw new IllegalArgumentException("XYREN archive 22 is null");
        }
        return new Builder(archive).build();
    }

    /**
     * Sparse array indexed by slot id, holding null for ids the archive does not define; it is the
     * same array the Builder filled, and applySynthesisFields later writes into its entries.
     */
    private final WidgetDefinition[] slots;
    private final List<OverlayRecord> overlayRecords;
    private final List<RegistrationSpec> registrations;
    private final CompatibilityReport compatibility;
    /**
     * Becomes true only after every group in a successful applySynthesisFields call has been
     * written, so a call that throws during validation leaves it false and may be retried.
     */
    private boolean synthesisApplied;
    /**
     * NaN marks the skillcape colour as unset; the three values change to 0.5, 1.0 and 0.5 only
     * when the SKILLCAPE_COLOR_STATE group is applied.
     */
    private float skillcapeHue = Float.NaN;
    private float skillcapeSaturation = Float.NaN;
    private float skillcapeBrightness = Float.NaN;

    /**
     * The two lists are copied into unmodifiable wrappers, so later changes to the Builder's lists
     * cannot reach callers; the slot array is stored without a copy.
     */
    private XyrenWidgetRuntimeTable(
        WidgetDefinition[] slots,
        List<OverlayRecord> overlayRecords,
        List<RegistrationSpec> registrations,
        CompatibilityReport compatibility) {
        this.slots = slots;
        this.overlayRecords = Collections.unmodifiableList(new ArrayList<OverlayRecord>(overlayRecords));
        this.registrations = Collections.unmodifiableList(new ArrayList<RegistrationSpec>(registrations));
        this.compatibility = compatibility;
    }

    /**
     * Valid ids run from 0 to 65534; an id inside that range with no mapped definition returns
     * null instead of throwing.
     */
    public WidgetDefinition slot(int slotId) {
        if (slotId < 0 || slotId >= slots.length) {
            throw new IndexOutOfBoundsException("XYREN runtime widget slot: " + slotId);
        }
        return slots[slotId];
    }

    /**
     * The array clone is shallow: callers get a fresh array they may reorder, but its elements are
     * the same definition objects this table and applySynthesisFields modify.
     */
    public WidgetDefinition[] slots() {
        return slots.clone();
    }

    public List<OverlayRecord> overlayRecords() {
        return overlayRecords;
    }

    public List<RegistrationSpec> registrations() {
        return registrations;
    }

    public CompatibilityReport compatibility() {
        return compatibility;
    }

    public boolean isSynthesisApplied() {
        return synthesisApplied;
    }

    public float getSkillcapeHue() {
        return skillcapeHue;
    }

    public float getSkillcapeSaturation() {
        return skillcapeSaturation;
    }

    public float getSkillcapeBrightness() {
        return skillcapeBrightness;
    }

    /**
     * Validates and applies every synthesis runtime field group exactly once and returns the number
     * of groups applied. All groups are validated before any field is written.
     */
    int applySynthesisFields(List<XyrenWidgetPostLinkSynthesis.PatchIntent> intents) {
        // The once-only guard comes first, so a second call fails before looking at the intents.
        if (synthesisApplied) {
            throw new IllegalStateException("XYREN synthesis runtime fields already applied");
        }
        // The list must hold exactly one intent per RuntimeFieldKind constant; together with the
        // duplicate check below, that means each kind appears exactly once.
        if (intents == null || intents.size()
            != XyrenWidgetPostLinkSynthesis.RuntimeFieldKind.values().length) {
            throw new IllegalArgumentException("expected exactly six XYREN synthesis runtime field groups");
        }
        // Marks which kinds have been met, indexed by enum ordinal, so a repeated kind fails on
        // its second appearance.
        boolean[] seen = new boolean[XyrenWidgetPostLinkSynthesis.RuntimeFieldKind.values().length];
        // Validation pass: applyFieldGroup only checks the intent shape and slot types and writes
        // nothing, so any failure here leaves every slot and colour field untouched.
        for (XyrenWidgetPostLinkSynthesis.PatchIntent intent : intents) {
            if (intent == null || seen[intent.kind.ordinal()]) {
                throw new IllegalArgumentException(
                    "null or duplicate XYREN synthesis runtime field group");
            }
            seen[intent.kind.ordinal()] = true;
            applyFieldGroup(intent);
        }
        // Write pass, reached only after every intent has passed validation; the values written
        // are fixed by this switch, and the intents supply only their kind.
        for (XyrenWidgetPostLinkSynthesis.PatchIntent intent : intents) {
            switch (intent.kind) {
                case ADVANCEMENT_SCROLL_INSET:
                    slots[42400].pendingIndexA = 22;
                    break;
                case ADVANCEMENT_ROW_SEARCH_METADATA:
                    // The row counter restarts at zero for this group, so each row slot records
                    // its position in the sequence.
                    int index = 0;
                    // Rows run from 42404 to 44400 in steps of 4, which gives 500 rows; slot 42404
                    // gets pendingCountB 0 and slot 44400 gets 499.
                    for (int slotId = 42404; slotId <= 44400; slotId += 4) {
                        WidgetDefinition row = slots[slotId];
                        row.pendingCountA = 42400;
                        row.pendingCountB = index++;
                        row.pendingCountC = 34;
                        row.pendingIndexB = 5;
                    }
                    break;
                case ADVANCEMENT_SELECTOR_LINKS:
                    // Selectors run from 39905 to 39950 in steps of 5, which gives 10 selectors.
                    for (int slotId = 39905; slotId <= 39950; slotId += 5) {
                        WidgetDefinition selector = slots[slotId];
                        // Each selector is linked to the slot four ids above it, so 39905 points
                        // at 39909; validation already confirmed that linked slot exists with
                        // widget type 4.
                        selector.lastIndex = slotId + 4;
                        selector.pendingFlagA = true;
                    }
                    break;
                case SKILLCAPE_PICKER_HIDDEN:
                    slots[29150].pendingFlagB = true;
                    break;
                case SKILLCAPE_PRESET_SCROLL_POSITION:
                    slots[29006].cachedScale = 0.0F;
                    break;
                case SKILLCAPE_COLOR_STATE:
                    // Replaces the NaN placeholders, so after this the getters return 0.5, 1.0 and
                    // 0.5.
                    skillcapeHue = 0.5F;
                    skillcapeSaturation = 1.0F;
                    skillcapeBrightness = 0.5F;
                    break;
                default:
                    throw new IllegalArgumentException(
                        "unsupported XYREN synthesis runtime field group " + intent.kind);
            }
        }
        synthesisApplied = true;
        // The return value equals the number of kinds, because the size check at the start only
        // accepts exactly one intent per kind.
        return intents.size();
    }

    /**
     * Checks one group against the exact slot range and stride it will later write and confirms
     * each target slot exists with the expected widget type; it throws IllegalArgumentException on
     * the first mismatch and never modifies state.
     */
    private void applyFieldGroup(XyrenWidgetPostLinkSynthesis.PatchIntent intent) {
        switch (intent.kind) {
            case ADVANCEMENT_SCROLL_INSET:
                checkIntentShape(intent, 42400, 42400, 1);
                checkSlotType(42400, 0);
                break;
            case ADVANCEMENT_ROW_SEARCH_METADATA:
                checkIntentShape(intent, 42404, 44400, 4);
                for (int slotId = 42404; slotId <= 44400; slotId += 4) {
                    checkSlotType(slotId, 4);
                }
                break;
            case ADVANCEMENT_SELECTOR_LINKS:
                checkIntentShape(intent, 39905, 39950, 5);
                for (int slotId = 39905; slotId <= 39950; slotId += 5) {
                    checkSlotType(slotId, 5);
                    checkSlotType(slotId + 4, 4);
                }
                break;
            case SKILLCAPE_PICKER_HIDDEN:
                checkIntentShape(intent, 29150, 29150, 1);
                checkSlotType(29150, 0);
                break;
            case SKILLCAPE_PRESET_SCROLL_POSITION:
                checkIntentShape(intent, 29006, 29006, 1);
                checkSlotType(29006, 0);
                break;
            case SKILLCAPE_COLOR_STATE:
                // The colour group touches no slot, so it must carry -1 for both ends of its range
                // and a stride of 1.
                checkIntentShape(intent, -1, -1, 1);
                break;
            default:
                throw new IllegalArgumentException(
                    "unsupported XYREN synthesis runtime field group " + intent.kind);
        }
    }

    /**
     * All three values must match exactly, so an intent covering a subset or using another stride
     * is rejected even if every slot it names exists.
     */
    private static void checkIntentShape(
        XyrenWidgetPostLinkSynthesis.PatchIntent intent,
        int firstSlot,
        int lastSlot,
        int slotStep) {
        if (intent.slotFrom != firstSlot || intent.slotTo != lastSlot || intent.stride != slotStep) {
            throw new IllegalArgumentException(
                "XYREN synthesis intent shape mismatch for " + intent.kind);
        }
    }

    /**
     * An absent slot and a slot of the wrong type fail the same way; the message prints "absent"
     * for the former and the actual type for the latter.
     */
    private WidgetDefinition checkSlotType(int slotId, int widgetType) {
        WidgetDefinition slot = slots[slotId];
        if (slot == null || slot.widgetType != widgetType) {
            throw new IllegalArgumentException("XYREN merged runtime slot " + slotId
                + " missing or type mismatch: expected=" + widgetType
                + ", actual=" + (slot == null ? "absent" : Integer.valueOf(slot.widgetType)));
        }
        return slot;
    }

    /**
     * Returns null both for a missing sprite and for one whose isHeadIcon reports true, so callers
     * can treat either case as having no usable sprite.
     */
    private static SpriteDescriptor nonDisabledOrNull(SpriteDescriptor sprite) {
        return sprite == null || sprite.isHeadIcon() ? null : sprite;
    }

    /**
     * Linear scan of the three-entry array, so membership is checked by value with no set lookup.
     */
    private static boolean isAnnotatedSlot(int slotId) {
        for (int slot : ANNOTATED_SLOTS) {
            if (slotId == slot) {
                return true;
            }
        }
        return false;
    }

    private static String extractLabel(String value, String context, List<String> anomalies) {
        String[] parts = value.split("@lre@");
        if (parts.length < 2) {
            anomalies.add(context + " has no @lre@ label segment");
            return null;
        }
        return parts[1];
    }

    /**
     * Triples are stored flattened, with three consecutive list entries per triple, which is the
     * layout dedupeTriples reads back.
     */
    private static void addTriple(List<Integer> list, int a, int b, int c) {
        list.add(Integer.valueOf(a));
        list.add(Integer.valueOf(b));
        list.add(Integer.valueOf(c));
    }

    /**
     * Arrays.asList is fixed-size and the wrapper also blocks set, so the note lists cannot be
     * modified through the getters.
     */
    private static List<String> unmodifiableLines(String... values) {
        return Collections.unmodifiableList(Arrays.asList(values));
    }

    /**
     * Copies the ints in the set's iteration order; the Builder passes TreeSets, so the report
     * arrays come out sorted ascending.
     */
    private static int[] toIntArray(Set<Integer> values) {
        int[] result = new int[values.size()];
        int i = 0;
        for (Integer value : values) {
            result[i++] = value.intValue();
        }
        return result;
    }

    /**
     * Writes one name=value line ending in a newline, the format used for every scalar in toText.
     */
    private static void appendField(StringBuilder report, String name, int value) {
        report.append(name).append('=').append(value).append('\n');
    }

    /**
     * Records which builder path created a registration: combat aliases come from mapSlots, the
     * two decode kinds from registerDecodeIcons, and post-link icons from addFixedPostLinkIcons.
     */
    public enum RegistrationKind {
        COMBAT_ALIAS,
        DECODE_ICON,
        DECODE_LABEL,
        POST_LINK_ICON
    }

    /**
     * Immutable intent for one overlay sprite, created only from the overlaySprite and
     * overlayModel descriptors of a slot, never from the spriteTextures entries.
     */
    public static final class OverlayRecord {
        public final int slot;
        public final String name;
        public final SpriteDescriptor model;

        OverlayRecord(int slot, String name, SpriteDescriptor model) {
            this.slot = slot;
            this.name = name;
            this.model = model;
        }
    }

    /**
     * Immutable registration intent whose fields are used differently by each kind. Combat aliases
     * carry the style name in value and the fallback width, height and type in offsetX, offsetY
     * and extra. Decode and post-link icons carry a parent or label slot id, or a fixed label, in
     * value and the label or tooltip in text.
     */
    public static final class RegistrationSpec {
        public final RegistrationKind kind;
        public final String source;
        public final int slot;
        public final String field;
        public final String value;
        public final String text;
        public final SpriteDescriptor sprite;
        public final int flags;
        public final float scale;
        public final int offsetX;
        public final int offsetY;
        public final int extra;

        RegistrationSpec(
            RegistrationKind kind,
            String source,
            int slot,
            String field,
            String value,
            String text,
            SpriteDescriptor sprite,
            int flags,
            float scale,
            int offsetX,
            int offsetY,
            int extra) {
            this.kind = kind;
            this.source = source;
            this.slot = slot;
            this.field = field;
            this.value = value;
            this.text = text;
            this.sprite = sprite;
            this.flags = flags;
            this.scale = scale;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.extra = extra;
        }
    }

    /**
     * Snapshot of the counters from one build; the arrays and anomaly list are copied or converted
     * at construction, so later builder changes cannot alter it.
     */
    public static final class CompatibilityReport {
        private final int archiveBytes;
        private final int archivePresent;
        private final int mappedCount;
        private final int[] typeCounts;
        private final int spriteDescriptors;
        private final int suppressedSpriteDescriptors;
        private final int spriteRealizationIntents;
        private final int spriteRegistrationIntents;
        private final int postLinkVisited;
        private final int postLinkColorNormalized;
        private final int postLinkContentRowsRewritten;
        private final int postLinkCompareWidgetsPatched;
        private final int postLinkRenderModesPatched;
        private final int postLinkUnknownCaPatched;
        private final int postLinkUnknownCbPatched;
        private final int[] missingPostLinkSlots;
        private final int[] missingChildSlots;
        private final int[] cyclicChildSlots;
        private final List<String> anomalies;

        CompatibilityReport(
            int archiveBytes,
            int archivePresent,
            int mappedCount,
            int[] typeCounts,
            int spriteDescriptors,
            int suppressedSpriteDescriptors,
            int spriteRealizationIntents,
            int spriteRegistrationIntents,
            int postLinkVisited,
            int postLinkColorNormalized,
            int postLinkContentRowsRewritten,
            int postLinkCompareWidgetsPatched,
            int postLinkRenderModesPatched,
            int postLinkUnknownCaPatched,
            int postLinkUnknownCbPatched,
            Set<Integer> missingPostLinkSlots,
            Set<Integer> missingChildSlots,
            Set<Integer> cyclicChildSlots,
            List<String> anomalies) {
            this.archiveBytes = archiveBytes;
            this.archivePresent = archivePresent;
            this.mappedCount = mappedCount;
            // Cloned so the builder's counting array and the report never share storage.
            this.typeCounts = typeCounts.clone();
            this.spriteDescriptors = spriteDescriptors;
            this.suppressedSpriteDescriptors = suppressedSpriteDescriptors;
            this.spriteRealizationIntents = spriteRealizationIntents;
            this.spriteRegistrationIntents = spriteRegistrationIntents;
            this.postLinkVisited = postLinkVisited;
            this.postLinkColorNormalized = postLinkColorNormalized;
            this.postLinkContentRowsRewritten = postLinkContentRowsRewritten;
            this.postLinkCompareWidgetsPatched = postLinkCompareWidgetsPatched;
            this.postLinkRenderModesPatched = postLinkRenderModesPatched;
            this.postLinkUnknownCaPatched = postLinkUnknownCaPatched;
            this.postLinkUnknownCbPatched = postLinkUnknownCbPatched;
            this.missingPostLinkSlots = toIntArray(missingPostLinkSlots);
            this.missingChildSlots = toIntArray(missingChildSlots);
            this.cyclicChildSlots = toIntArray(cyclicChildSlots);
            // The anomalies arrive already sorted by build, and this copy keeps that order for
            // toText.
            this.anomalies = Collections.unmodifiableList(new ArrayList<String>(anomalies));
        }

        /**
         * True when at least one present archive slot was not mapped, when any missing or cyclic
         * id was collected, or when any text anomaly was recorded; the fixed remaining notes never
         * affect it.
         */
        public boolean hasAnomalies() {
            return mappedCount != archivePresent
                || missingPostLinkSlots.length != 0
                || missingChildSlots.length != 0
                || cyclicChildSlots.length != 0
                || !anomalies.isEmpty();
        }

        /**
         * Returns the shared static list, which is the same object for every report instance.
         */
        public List<String> getFieldRemainingNotes() {
            return FIELD_REMAINING_NOTES;
        }

        public List<String> getTypeRemainingNotes() {
            return TYPE_REMAINING_NOTES;
        }

        public List<String> getNoTypeRemainingNotes() {
            return NO_TYPE_REMAINING_NOTES;
        }

        /**
         * Writes a line-oriented key=value report in a fixed order: header, archive counters,
         * per-type counts, sprite and post-link counters, the three id lists, then anomaly and
         * remaining lines.
         */
        public String toText() {
            StringBuilder report = new StringBuilder(8192);
            report.append("widget22-runtime-compatibility-v1\n");
            appendField(report, "archiveBytes", archiveBytes);
            appendField(report, "archivePresent", archivePresent);
            appendField(report, "mapped", mappedCount);
            // These two lines are written as empty lists regardless of the archive contents.
            report.append("unrepresentedArchiveFields=[]\n");
            report.append("unrepresentedArchiveTypes=[]\n");
            // Lists only the types with a nonzero count, separated by commas, so counts of 12 at
            // type 0 and 30 at type 4 produce "types=0=12,4=30".
            report.append("types=");
            boolean first = true;
            for (int type = 0; type < typeCounts.length; type++) {
                if (typeCounts[type] == 0) {
                    continue;
                }
                if (!first) {
                    report.append(',');
                }
                first = false;
                report.append(type).append('=').append(typeCounts[type]);
            }
            report.append('\n');
            appendField(report, "spriteDescriptors", spriteDescriptors);
            appendField(report, "suppressedSpriteDescriptors", suppressedSpriteDescriptors);
            appendField(report, "spriteRealizationIntents", spriteRealizationIntents);
            appendField(report, "spriteRegistrationIntents", spriteRegistrationIntents);
            appendField(report, "postLinkVisited", postLinkVisited);
            appendField(report, "postLinkColorNormalized", postLinkColorNormalized);
            appendField(report, "postLinkContentRowsRewritten", postLinkContentRowsRewritten);
            appendField(report, "postLinkCompareWidgetsPatched", postLinkCompareWidgetsPatched);
            appendField(report, "postLinkRenderModesPatched", postLinkRenderModesPatched);
            appendField(report, "postLinkUnknownCaPatched", postLinkUnknownCaPatched);
            appendField(report, "postLinkUnknownCbPatched", postLinkUnknownCbPatched);
            // Arrays.toString gives the bracketed form, such as "[5608, 37900]", and gives "[]"
            // when nothing is missing.
            report.append("missingPostLinkSlots=").append(Arrays.toString(missingPostLinkSlots)).append('\n');
            report.append("missingChildSlots=").append(Arrays.toString(missingChildSlots)).append('\n');
            report.append("cyclicChildSlots=").append(Arrays.toString(cyclicChildSlots)).append('\n');
            for (String anomaly : anomalies) {
                report.append("anomaly=").append(anomaly).append('\n');
            }
            for (String remaining : FIELD_REMAINING_NOTES) {
                report.append("remaining=").append(remaining).append('\n');
            }
            for (String remaining : TYPE_REMAINING_NOTES) {
                report.append("remaining=").append(remaining).append('\n');
            }
            for (String remaining : NO_TYPE_REMAINING_NOTES) {
                report.append("remaining=").append(remaining).append('\n');
            }
            return report.toString();
        }
    }

    /**
     * Single-use builder: build must run once on a fresh instance, because the passes share its
     * slot array, counters and visit states and none of them is reset.
     */
    private static final class Builder {
        private final WidgetArchive22 source;
        /**
         * Slot ids 0 to 65534 are probed from the archive; anything the archive holds above that
         * range is never mapped.
         */
        private final WidgetDefinition[] slots = new WidgetDefinition[65535];
        /**
         * Indexed by widgetType, so counting covers types 0 to 14; a mapped slot with any other
         * type would make mapSlots throw ArrayIndexOutOfBoundsException and abort the load.
         */
        private final int[] typeCounts = new int[15];
        private final List<OverlayRecord> overlayRecords = new ArrayList<OverlayRecord>();
        private final List<RegistrationSpec> registrations = new ArrayList<RegistrationSpec>();
        /**
         * Collects root slots missing during the walk and every id that requireSlot could not
         * find; the report prints it as missingPostLinkSlots.
         */
        private final Set<Integer> missingSlots = new TreeSet<Integer>();
        private final Set<Integer> missingChildSlots = new TreeSet<Integer>();
        private final Set<Integer> cyclicChildSlots = new TreeSet<Integer>();
        private final List<String> anomalies = new ArrayList<String>();
        // 0 = unvisited, 1 = being visited, 2 = done
        private final byte[] visitState = new byte[65535];
        /**
         * Counts definitions created by mapSlots, which hasAnomalies compares with the archive's
         * present count.
         */
        private int mappedCount;
        /**
         * Counts overlay and texture sprites skipped because isHeadIcon returned true.
         */
        private int suppressedCount;
        private int postLinkVisited;
        private int postLinkColorNormalized;
        private int postLinkContentRowsRewritten;
        private int postLinkCompareWidgetsPatched;
        private int postLinkRenderModesPatched;
        private int postLinkUnknownCaPatched;
        private int postLinkUnknownCbPatched;

        Builder(WidgetArchive22 source) {
            this.source = source;
        }

        XyrenWidgetRuntimeTable build() {
            // Order matters: every later pass reads the mapped slot array, and applyDefaults runs
            // after the walk and icon passes.
            mapSlots();
            visitRoots();
            addFixedPostLinkIcons();
            applyDefaults();
            // Sorting makes the report text independent of the order in which passes and slots
            // produced anomalies.
            Collections.sort(anomalies);
            // The sprite descriptor total comes from the archive, while the realization and
            // registration counts are the sizes of the lists this build collected.
            CompatibilityReport compatibility = new CompatibilityReport(
                source.getByteLength(),
                source.getPresentCount(),
                mappedCount,
                typeCounts,
                source.getSpriteCount(),
                suppressedCount,
                overlayRecords.size(),
                registrations.size(),
                postLinkVisited,
                postLinkColorNormalized,
                postLinkContentRowsRewritten,
                postLinkCompareWidgetsPatched,
                postLinkRenderModesPatched,
                postLinkUnknownCaPatched,
                postLinkUnknownCbPatched,
                missingSlots,
                missingChildSlots,
                cyclicChildSlots,
                anomalies);
            return new XyrenWidgetRuntimeTable(
                slots,
                overlayRecords,
                registrations,
                compatibility);
        }

        /**
         * Probes every slot id and maps each one the archive returns. For each mapped slot it
         * records overlay records and combat aliases for the two script sprites, records only
         * combat aliases for each action sprite, and then checks the decode rules.
         */
        private void mapSlots() {
            for (int slotId = 0; slotId < slots.length; slotId++) {
                WidgetDef archive = source.getSlot(slotId);
                if (archive == null) {
                    continue;
                }
                WidgetDefinition slot = new WidgetDefinition(archive);
                slots[slotId] = slot;
                mappedCount++;
                typeCounts[slot.widgetType]++;
                // The primary and secondary script sprites are the only ones passed with record
                // set to true, so they alone can become OverlayRecords.
                registerOverlay(slotId, "overlaySprite", slot.primaryScript, true);
                registerOverlay(slotId, "overlayModel", slot.secondaryScript, true);
                // Action entries are registered as spriteTextures[i] with record false, so they
                // can yield combat aliases but never overlay records.
                if (slot.actions != null) {
                    for (int i = 0; i < slot.actions.length; i++) {
                        registerOverlay(slotId, "spriteTextures[" + i + "]",
                            slot.actions[i], false);
                    }
                }
                registerDecodeIcons(slot);
            }
        }

        /**
         * Skips a null sprite silently, counts and skips a head-icon sprite, and otherwise tries a
         * combat alias before optionally adding an overlay record.
         */
        private void registerOverlay(
            int slotId,
            String name,
            SpriteDescriptor model,
            boolean record) {
            if (model == null) {
                return;
            }
            if (model.isHeadIcon()) {
                suppressedCount++;
                return;
            }
            registerCombatAlias(slotId, name, model);
            if (record) {
                overlayRecords.add(new OverlayRecord(slotId, name, model));
            }
        }

        /**
         * Matches two name prefixes and a numeric suffix. For example, "legacy/combaticons/6"
         * yields id 6 and a "slash" alias at scale 0.6 with fallbacks -1, -1 and 1. A suffix that
         * fails to parse becomes -1, matches no branch and adds only an anomaly.
         */
        private void registerCombatAlias(int slotId, String field, SpriteDescriptor model) {
            String name = model.name;
            if (name.startsWith("legacy/combaticons/")) {
                int id = parseCombatIconId(name, slotId, field);
                if (id == 6) {
                    addCombatAlias(slotId, field, model, "slash", 0.6F, -1, -1, 1);
                } else if (id == 8) {
                    addCombatAlias(slotId, field, model, "stab", 0.6F, -1, Integer.MIN_VALUE, 0);
                }
            } else if (name.startsWith("legacy/combaticons2/")) {
                int id = parseCombatIconId(name, slotId, field);
                if (id == 2) {
                    addCombatAlias(slotId, field, model, "crush", 0.6F, -1, Integer.MIN_VALUE, 0);
                } else if (id == 6) {
                    addCombatAlias(slotId, field, model, "bolt", 0.5F, -1, 1, 1);
                } else if (id == 12) {
                    addCombatAlias(slotId, field, model, "thrown", 0.6F, -1, Integer.MIN_VALUE, 0);
                } else if (id == 16) {
                    addCombatAlias(slotId, field, model, "arrow", 0.5F, -1, 1, 0);
                }
            }
        }

        /**
         * The fallback width, height and type are stored in the offsetX, offsetY and extra fields
         * of the registration, and the flags field is always 0 for this kind.
         */
        private void addCombatAlias(
            int slotId,
            String field,
            SpriteDescriptor model,
            String styleName,
            float scale,
            int fallbackWidth,
            int fallbackHeight,
            int fallbackType) {
            registrations.add(new RegistrationSpec(
                RegistrationKind.COMBAT_ALIAS,
                "decode.readColor",
                slotId,
                field,
                styleName,
                null,
                model,
                0,
                scale,
                fallbackWidth,
                fallbackHeight,
                fallbackType));
        }

        /**
         * Applies three independent rules, each requiring the slot's childIndex to be one of the
         * annotated slots, so a single slot can produce an icon and up to two label registrations.
         */
        private void registerDecodeIcons(WidgetDefinition slot) {
            // Icon rule: the widget type must be 5, 9 or 10 and the overlayModel sprite must be
            // present and not a head icon; the registration stores the parent id as text in value
            // and uses flags 16.
            if (isAnnotatedSlot(slot.childIndex)
                && (slot.widgetType == 5 || slot.widgetType == 9 || slot.widgetType == 10)
                && nonDisabledOrNull(slot.secondaryScript) != null) {
                registrations.add(new RegistrationSpec(
                    RegistrationKind.DECODE_ICON,
                    "decode.type5/9/10",
                    slot.widgetId,
                    "overlayModel",
                    Integer.toString(slot.parentId),
                    null,
                    slot.secondaryScript,
                    16,
                    1.0F,
                    Integer.MIN_VALUE,
                    Integer.MIN_VALUE,
                    0));
            }
            // Spell label rule: an action or widget type of 2 with headerText starting "Cast"
            // makes the label come from the last '@' segment of footerText, and a null footerText
            // only adds an anomaly.
            if ((slot.contentType == 2 || slot.widgetType == 2)
                && isAnnotatedSlot(slot.childIndex)
                && slot.headerText != null && slot.headerText.startsWith("Cast")) {
                String label = lastAtSegment(
                    slot.footerText, "decode spell label slot " + slot.widgetId);
                if (label != null) {
                    registrations.add(new RegistrationSpec(
                        RegistrationKind.DECODE_LABEL,
                        "decode.spellName",
                        slot.widgetId,
                        "textContent",
                        Integer.toString(slot.parentId),
                        label,
                        null,
                        0,
                        1.0F,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        0));
                }
            }
            // Button label rule for action types 1, 4, 5 and 6: a null labelText is reported as an
            // anomaly, and a label not starting with "Cast" is skipped without any record.
            if ((slot.contentType == 1 || slot.contentType == 4
                || slot.contentType == 5 || slot.contentType == 6)
                && isAnnotatedSlot(slot.childIndex)) {
                if (slot.labelText == null) {
                    anomalies.add("slot " + slot.widgetId + " has null cast buttonLabel for actionType "
                        + slot.contentType);
                } else if (slot.labelText.startsWith("Cast")) {
                    String label = lastAtSegment(
                        slot.labelText, "decode button label slot " + slot.widgetId);
                    if (label != null) {
                        registrations.add(new RegistrationSpec(
                            RegistrationKind.DECODE_LABEL,
                            "decode.buttonLabel",
                            slot.widgetId,
                            "buttonLabel",
                            Integer.toString(slot.parentId),
                            label,
                            null,
                            0,
                            1.0F,
                            Integer.MIN_VALUE,
                            Integer.MIN_VALUE,
                            0));
                    }
                }
            }
        }

        /**
         * Each root starts its own depth-first walk, but visit states persist across roots, so a
         * subtree already finished from an earlier root is not processed again.
         */
        private void visitRoots() {
            for (int slotId : ROOT_SLOTS) {
                visitSlot(slotId);
            }
        }

        /**
         * Depth-first walk that normalizes and rewrites each reachable slot once and then descends
         * into the ids in dataA.
         */
        private void visitSlot(int slotId) {
            // Children are range-checked by the caller before recursion, so this branch only fires
            // for an out-of-range root id.
            if (slotId < 0 || slotId >= slots.length) {
                missingChildSlots.add(Integer.valueOf(slotId));
                return;
            }
            // A slot still marked as being visited is an ancestor on the current path, so reaching
            // it again means the child links form a cycle; it is recorded and not entered again.
            if (visitState[slotId] == 1) {
                cyclicChildSlots.add(Integer.valueOf(slotId));
                return;
            }
            if (visitState[slotId] == 2) {
                return;
            }
            // Unlike a missing child, a missing root lands in missingSlots, which the report
            // prints as missingPostLinkSlots.
            WidgetDefinition slot = slots[slotId];
            if (slot == null) {
                missingSlots.add(Integer.valueOf(slotId));
                return;
            }
            // Marked before the children are visited, which is what lets the state-1 check above
            // detect a cycle back to this slot.
            visitState[slotId] = 1;
            postLinkVisited++;
            normalizeColor(slot);
            rewriteContentArrays(slot);
            if (slot.dataA != null) {
                for (int childId : slot.dataA) {
                    // A child id that is out of range or unmapped is recorded here and not
                    // visited, so missingChildSlots collects ids from both cases.
                    if (childId < 0 || childId >= slots.length || slots[childId] == null) {
                        missingChildSlots.add(Integer.valueOf(childId));
                    } else {
                        visitSlot(childId);
                    }
                }
            }
            // Marked done only after all children return, so a later link to this slot from
            // elsewhere is skipped without counting as a cycle.
            visitState[slotId] = 2;
        }

        /**
         * Folds two pairs of values in the lifetime field: 16773120 becomes 16685087 and 7040819
         * becomes 11495962. The counter rises only when the value actually changes, so a slot
         * already holding a target value is not counted.
         */
        private void normalizeColor(WidgetDefinition slot) {
            int oldColour = slot.lifetime;
            if (oldColour == 16685087 || oldColour == 16773120) {
                slot.lifetime = 16685087;
            } else if (oldColour == 11495962 || oldColour == 7040819) {
                slot.lifetime = 11495962;
            }
            if (slot.lifetime != oldColour) {
                postLinkColorNormalized++;
            }
        }

        /**
         * Rewrites each zero-terminated triple row that references key 3214, then marks the slot
         * dirty. A slot already marked dirty is skipped, so a row that was rewritten once is never
         * expanded a second time.
         */
        private void rewriteContentArrays(WidgetDefinition slot) {
            if (slot.nestedChildIds == null || slot.dirty) {
                return;
            }
            boolean rewritten = false;
            for (int arrayIndex = 0; arrayIndex < slot.nestedChildIds.length; arrayIndex++) {
                int[] entry = slot.nestedChildIds[arrayIndex];
                // A null row is recorded as an anomaly and skipped, while the remaining rows are
                // still processed.
                if (entry == null) {
                    anomalies.add("slot " + slot.widgetId + " has null contentArrays[" + arrayIndex + "]");
                    continue;
                }
                List<Integer> triples = new ArrayList<Integer>();
                boolean changed = false;
                // Reading stops at the first triple whose type is 0, which acts as the row
                // terminator, and triples after it are discarded if the row is rewritten.
                for (int i = 0; i < entry.length && entry[i] != 0; i += 3) {
                    // A row that ends before three values are complete is reported, and the
                    // partial triple is dropped.
                    if (i + 2 >= entry.length) {
                        anomalies.add("slot " + slot.widgetId + " contentArrays[" + arrayIndex
                            + "] has incomplete triple at " + i);
                        break;
                    }
                    int type = entry[i];
                    int key = entry[i + 1];
                    int value = entry[i + 2];
                    // Existing type-4 triples with values from 4694 to 4699 are removed from the
                    // input; addSpecialTriples adds back the ones that belong to the row's value.
                    if (type == 4 && value >= 4694 && value <= 4699) {
                        continue;
                    }
                    addTriple(triples, type, key, value);
                    // Each key-3214 triple is duplicated under key 19283 and expanded with the
                    // extra triples for its value. For (4, 3214, 554) the row becomes 18 triples:
                    // the original, its 19283 copy, ten type-10 triples and six variant triples,
                    // which dedupeTriples turns into 55 ints including the terminator.
                    if (key == 3214) {
                        addTriple(triples, type, 19283, value);
                        addSpecialTriples(triples, value);
                        changed = true;
                    }
                }
                // A row without key 3214 is left exactly as it was, including any variant triples
                // that were filtered from the temporary list.
                if (changed) {
                    slot.nestedChildIds[arrayIndex] = dedupeTriples(triples);
                    rewritten = true;
                    postLinkContentRowsRewritten++;
                }
            }
            if (rewritten) {
                slot.dirty = true;
            }
        }

        /**
         * Appends extra triples for the values 554 to 557 and 560, while any other value adds
         * nothing. Ordinary ids become (10, 1688, id), and each variant id becomes both (4, 3214,
         * id) and (4, 19283, id).
         */
        private static void addSpecialTriples(List<Integer> triples, int slotId) {
            int[] ordinary = null;
            int[] variants = null;
            if (slotId == 554) {
                ordinary = new int[]{1387, 1393, 1401, 3053, 3054, 18342,
                    22422, 22423, 22424, 22425};
                variants = new int[]{4694, 4697, 4699};
            } else if (slotId == 555) {
                ordinary = new int[]{1383, 1395, 1403, 6563, 18342, 22422,
                    22423, 22424, 22425};
                variants = new int[]{4694, 4695, 4698};
            } else if (slotId == 556) {
                ordinary = new int[]{1381, 1397, 1405, 14117, 18342, 22422,
                    22423, 22424, 22425};
                variants = new int[]{4695, 4696, 4697};
            } else if (slotId == 557) {
                ordinary = new int[]{1385, 1399, 1407, 6563, 18342, 22422,
                    22423, 22424, 22425, 3053, 3054};
                variants = new int[]{4696, 4698, 4699};
            }
            if (ordinary != null) {
                for (int value : ordinary) {
                    addTriple(triples, 10, 1688, value);
                }
            }
            // Value 560 has no ordinary or variant list and receives these two fixed triples
            // instead.
            if (slotId == 560) {
                addTriple(triples, 100, 1688, 3);
                addTriple(triples, 21477, 21478, 21479);
            }
            if (variants != null) {
                for (int value : variants) {
                    addTriple(triples, 4, 3214, value);
                    addTriple(triples, 4, 19283, value);
                }
            }
        }

        /**
         * Keeps the first occurrence of each distinct triple in input order and ignores any
         * leftover values after the last complete triple. The result gets a trailing 0 so that
         * rewriteContentArrays and other row readers find the terminator.
         */
        private static int[] dedupeTriples(List<Integer> input) {
            Set<List<Integer>> seen = new LinkedHashSet<List<Integer>>();
            List<Integer> output = new ArrayList<Integer>();
            for (int i = 0; i + 2 < input.size(); i += 3) {
                int a = input.get(i).intValue();
                int b = input.get(i + 1).intValue();
                int c = input.get(i + 2).intValue();
                // The seen-set key is the whole triple as a list of its three values, so distinct
                // triples never share a key. For example, (10, 1688, 1387) gives [10, 1688, 1387].
                List<Integer> key = Arrays.asList(Integer.valueOf(a), Integer.valueOf(b), Integer.valueOf(c));
                if (seen.add(key)) {
                    addTriple(output, a, b, c);
                }
            }
            // One extra element is allocated for the terminator, so a list of 18 triples becomes
            // 55 ints.
            int[] result = new int[output.size() + 1];
            for (int i = 0; i < output.size(); i++) {
                result[i] = output.get(i).intValue();
            }
            result[output.size()] = 0;
            return result;
        }

        /**
         * Adds post-link icon registrations in a fixed order: the two root scans first, then one
         * fixed entry per named slot.
         */
        private void addFixedPostLinkIcons() {
            addRoot5608Icons();
            addRoot37900Icons();
            // Fixed entries look their sprite up through requireSlot, so a missing slot is still
            // registered with a null sprite and its id is added to the missing post-link set.
            addFixedIcon("41001", "Barbarian Village", 41001, "overlaySprite",
                slotIcon(41001, true), 16);
            addFixedIcon("41002", "Grand Exchange", 41002, "overlaySprite",
                slotIcon(41002, true), 16);
            addFixedIcon("41003", "Falador", 41003, "overlaySprite",
                slotIcon(41003, true), 16);
            addFixedIcon("41004", "Al-Kharid", 41004, "overlaySprite",
                slotIcon(41004, true), 16);
            // Here the label slot and the target slot differ: the label names 38003 while the icon
            // and target come from 38004, with flags 18.
            addFixedIcon("38003", "Familiar ability", 38004, "overlayModel",
                slotIcon(38004, false), 18);
            addFixedIcon("38005", "Familiar attack", 38006, "overlayModel",
                slotIcon(38006, false), 13);
            addFixedIcon("38007", "Familiar call", 38008, "overlayModel",
                slotIcon(38008, false), 18);
            addFixedIcon("38009", "Familiar inventory", 38010, "overlayModel",
                slotIcon(38010, false), 20);
            addFixedIcon("12856", "Home Teleport", 12856, "overlayModel",
                slotIcon(12856, false), 16);
            addFixedIcon("1197", "Home Teleport", 1197, "overlayModel",
                slotIcon(1197, false), 16);
            addFixedIcon("1195", "Home Teleport", 1195, "overlayModel",
                slotIcon(1195, false), 16);
            addFixedIcon("41028", "Activity log", 41027, "overlaySprite",
                slotIcon(41027, true), 16);
            addFixedIcon("41130", "Collection log", 41131, "overlaySprite",
                slotIcon(41131, true), 16);
            addFixedIcon("15201", "Equipment screen", 15201, "overlaySprite",
                slotIcon(15201, true), 16);
            addFixedIcon("15202", "Items kept on death", 15202, "overlaySprite",
                slotIcon(15202, true), 16);
            addFixedIcon("15203", "Price checker", 15203, "overlaySprite",
                slotIcon(15203, true), 16);
            addFixedIcon("15205", "Kill logs", 15206, "overlaySprite",
                slotIcon(15206, true), 16);
        }

        /**
         * Scans the children of slot 5608 that have soundIdH other than -1 and a usable
         * overlayModel sprite. Children with parentId 18000 or more take their label from the slot
         * just below their parent. Lower children among the first 18 take their label from
         * themselves and their sprite from the child 18 positions later.
         */
        private void addRoot5608Icons() {
            WidgetDefinition root = requireSlot(5608);
            if (root == null || root.dataA == null) {
                return;
            }
            for (int childIndex = 0; childIndex < root.dataA.length; childIndex++) {
                WidgetDefinition child = slotAt(root.dataA[childIndex]);
                if (child == null || child.soundIdH == -1) {
                    continue;
                }
                if (nonDisabledOrNull(child.secondaryScript) == null) {
                    continue;
                }
                // Parents 18015, 18019 and 18023 get flags 13, and every other parent gets 16.
                int flags = child.parentId == 18015 || child.parentId == 18019
                    || child.parentId == 18023 ? 13 : 16;
                // For a child whose parentId is 18010, the label comes from slot 18009's labelText
                // and the sprite from the child's own overlaySprite.
                if (child.parentId >= 18000) {
                    WidgetDefinition labelSlot = slotAt(child.parentId - 1);
                    if (labelSlot == null || labelSlot.labelText == null) {
                        continue;
                    }
                    String label = extractLabel(labelSlot.labelText,
                        "x2 root5608 slot " + child.widgetId, anomalies);
                    if (label != null) {
                        registrations.add(new RegistrationSpec(
                            RegistrationKind.POST_LINK_ICON,
                            "x2.root5608.high",
                            child.widgetId,
                            "overlaySprite",
                            Integer.toString(child.parentId - 1),
                            label,
                            child.primaryScript,
                            flags,
                            1.0F,
                            Integer.MIN_VALUE,
                            Integer.MIN_VALUE,
                            0));
                    }
                } else if (child.labelText != null && childIndex < 18) {
                    // The pair lives 18 positions later in dataA, so child index 3 is paired with
                    // index 21; a dataA too short to hold the pair is reported as an anomaly.
                    if (childIndex + 18 >= root.dataA.length) {
                        anomalies.add("x2 root5608 missing pair at child index " + childIndex);
                        continue;
                    }
                    WidgetDefinition labelSlot = slotAt(root.dataA[childIndex + 18]);
                    if (labelSlot == null) {
                        continue;
                    }
                    String label = extractLabel(child.labelText,
                        "x2 root5608 slot " + child.widgetId, anomalies);
                    if (label != null) {
                        registrations.add(new RegistrationSpec(
                            RegistrationKind.POST_LINK_ICON,
                            "x2.root5608.low",
                            child.widgetId,
                            "paired.overlayModel",
                            Integer.toString(child.parentId),
                            label,
                            labelSlot.secondaryScript,
                            flags,
                            1.0F,
                            Integer.MIN_VALUE,
                            Integer.MIN_VALUE,
                            0));
                    }
                }
            }
        }

        /**
         * For each child of slot 37900 that has a usable overlaySprite and a labelText, it
         * registers the child's label together with the overlaySprite of the slot whose id is one
         * higher.
         */
        private void addRoot37900Icons() {
            WidgetDefinition root = requireSlot(37900);
            if (root == null || root.dataA == null) {
                return;
            }
            for (int childId : root.dataA) {
                WidgetDefinition child = slotAt(childId);
                if (child == null || nonDisabledOrNull(child.primaryScript) == null) {
                    continue;
                }
                // Uses slotAt, so a missing next slot silently skips the child without being
                // recorded as missing.
                WidgetDefinition labelSlot = slotAt(childId + 1);
                if (labelSlot == null || child.labelText == null) {
                    continue;
                }
                String label = extractLabel(child.labelText,
                    "x2 root37900 slot " + child.widgetId, anomalies);
                if (label != null) {
                    registrations.add(new RegistrationSpec(
                        RegistrationKind.POST_LINK_ICON,
                        "x2.root37900",
                        child.widgetId,
                        "nextSlot.overlaySprite",
                        Integer.toString(child.parentId),
                        label,
                        labelSlot.primaryScript,
                        16,
                        1.0F,
                        Integer.MIN_VALUE,
                        Integer.MIN_VALUE,
                        0));
                }
            }
        }

        /**
         * The label argument fills the registration's value and the tooltip fills its text; the
         * icon may be null when its slot was missing.
         */
        private void addFixedIcon(
            String label,
            String tooltip,
            int targetSlot,
            String targetField,
            SpriteDescriptor icon,
            int flags) {
            registrations.add(new RegistrationSpec(
                RegistrationKind.POST_LINK_ICON,
                "x2.fixed",
                targetSlot,
                targetField,
                label,
                tooltip,
                icon,
                flags,
                1.0F,
                Integer.MIN_VALUE,
                Integer.MIN_VALUE,
                0));
        }

        /**
         * Chooses overlaySprite when primary is true and overlayModel otherwise, and records the
         * slot as missing when it is absent.
         */
        private SpriteDescriptor slotIcon(int slotId, boolean primary) {
            WidgetDefinition slot = requireSlot(slotId);
            return slot == null ? null : (primary ? slot.primaryScript : slot.secondaryScript);
        }

        /**
         * Writes fixed defaults: comparison settings on the 200 slots from 19325 to 19524, render
         * modes on the two sprite lists, and flags on the two unknown lists. Each list only counts
         * slots it found, and absent ones go to the missing set.
         */
        private void applyDefaults() {
            for (int slotId = 19325; slotId < 19525; slotId++) {
                WidgetDefinition slot = requireSlot(slotId);
                if (slot != null) {
                    slot.pendingIntsA = DEFAULT_RENDER_MODES.clone();
                    slot.pendingIntsB = DEFAULT_RENDER_FLAGS.clone();
                    slot.currentValue = 1;
                    slot.currentState = 14;
                    slot.pendingCountA = 18143;
                    // Gives each comparison slot its offset within the range, so 19325 gets 0 and
                    // 19524 gets 199.
                    slot.pendingCountB = slotId - 19325;
                    slot.pendingCountC = 14;
                    postLinkCompareWidgetsPatched++;
                }
            }
            for (int slotId : SPRITE_TYPE_ONE_SLOTS) {
                setRenderMode(slotId, 1);
            }
            for (int slotId : SPRITE_TYPE_TWO_SLOTS) {
                setRenderMode(slotId, 2);
            }
            for (int slotId : UNKNOWN_CA_SLOTS) {
                WidgetDefinition slot = requireSlot(slotId);
                if (slot != null) {
                    slot.visibleFlag = true;
                    postLinkUnknownCaPatched++;
                }
            }
            for (int slotId : UNKNOWN_CB_SLOTS) {
                WidgetDefinition slot = requireSlot(slotId);
                if (slot != null) {
                    slot.enabledFlag = true;
                    postLinkUnknownCbPatched++;
                }
            }
        }

        private void setRenderMode(int slotId, int value) {
            WidgetDefinition slot = requireSlot(slotId);
            if (slot != null) {
                // Replaces the whole array with a fresh single-element array instead of writing
                // into an existing one.
                slot.pendingIntsC = new int[]{value};
                postLinkRenderModesPatched++;
            }
        }

        /**
         * Same lookup as slotAt but also records an absent id, which is why post-link passes use
         * it for slots they expect and slotAt for optional neighbours.
         */
        private WidgetDefinition requireSlot(int slotId) {
            WidgetDefinition slot = slotAt(slotId);
            if (slot == null) {
                missingSlots.add(Integer.valueOf(slotId));
            }
            return slot;
        }

        /**
         * Returns null for out-of-range ids instead of throwing, so callers can pass computed ids
         * such as a parent id minus one.
         */
        private WidgetDefinition slotAt(int slotId) {
            return slotId < 0 || slotId >= slots.length ? null : slots[slotId];
        }

        /**
         * Parses the text after the last '/'; "legacy/combaticons2/16" yields 16. Any
         * RuntimeException from parsing is recorded as an anomaly and yields -1, which no alias
         * branch accepts.
         */
        private int parseCombatIconId(String name, int slotId, String field) {
            int slash = name.lastIndexOf('/');
            try {
                return Integer.parseInt(name.substring(slash + 1));
            } catch (RuntimeException ex) {
                anomalies.add("slot " + slotId + ' ' + field + " has malformed combat icon name " + name);
                return -1;
            }
        }

        /**
         * Returns the last '@'-separated segment, so "Cast@x@y" gives "y". Because split drops
         * trailing empty parts, "Cast@x@" gives "x", and a string made only of '@' characters
         * yields no parts and is reported.
         */
        private String lastAtSegment(String value, String context) {
            if (value == null) {
                anomalies.add(context + " is null");
                return null;
            }
            String[] parts = value.split("[@]");
            if (parts.length == 0) {
                anomalies.add(context + " has no non-empty @ segment");
                return null;
            }
            return parts[parts.length - 1];
        }
    }
}
