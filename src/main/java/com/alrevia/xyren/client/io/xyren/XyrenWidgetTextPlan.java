package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Verifies type-4 text edits before they are promoted into an archive-22 candidate. */
public final class XyrenWidgetTextPlan {
    /** Slots owned by the Xyren post-link overlay; kept sorted for binary search. */
    private static final int[] ARCHIVE_OVERLAY_SLOTS = {
            29005, 29006, 29007, 29010, 29150, 39900, 39901, 39905, 39910, 39915,
            39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400};
    /** Largest accepted UTF-8 size of a single text field. */
    private static final int TEXT_MAX_UTF8_BYTES = 4096;

    /** Text-only edit for one archive-22 slot, with the slot's identity fields. */
    public static final class TextEdit {
        public final int slot, layoutA, layoutB, layoutC, layoutD;
        public final String disabledMessage, enabledMessage;
        public TextEdit(int slot, int layoutA, int layoutB, int layoutC, int layoutD,
                String disabledMessage, String enabledMessage) {
            this.slot = slot; this.layoutA = layoutA; this.layoutB = layoutB;
            this.layoutC = layoutC; this.layoutD = layoutD;
            this.disabledMessage = disabledMessage; this.enabledMessage = enabledMessage;
        }
        private static TextEdit fromSlot(WidgetDef s) {
            return new TextEdit(s.key, s.componentId, s.layer, s.boxWidth, s.boxHeight, s.tooltipText, s.textContent2);
        }
    }

    /** Candidate archive plus the verified text edits and changed slots. */
    public static final class TextPlanResult {
        private final byte[] archive; private final List<TextEdit> edits;
        /** Slots whose requested text differs from the template archive. */
        private final List<Integer> skippedSlots;

        /** Defensively copies the promoted archive, edit list, and skipped-slot list. */
        private TextPlanResult(byte[] archive, List<TextEdit> edits, List<Integer> skippedSlots) {
            this.archive = archive.clone();
            this.edits = Collections.unmodifiableList(new ArrayList<TextEdit>(edits));
            this.skippedSlots = Collections.unmodifiableList(new ArrayList<Integer>(skippedSlots));
        }

        /** Wraps runtime text edits with an empty candidate archive. */
        private static TextPlanResult ofEdits(List<TextEdit> edits) {
            return new TextPlanResult(new byte[0], edits, Collections.<Integer>emptyList());
        }

        /** Returns a defensive copy of the promoted candidate. */
        public byte[] archiveBytes() { return archive.clone(); }

        /** Returns the verified text edits. */
        public List<TextEdit> edits() { return edits; }

        /** Returns the slots whose requested text changed. */
        public List<Integer> skippedSlots() { return skippedSlots; }
    }

    /** Rejection reason for an unsafe archive-22 text edit. */
    public static final class PlanException extends IOException {
        PlanException(String message) { super(message); }
    }

    /** Rebuilds the changed type-4 text descriptors and verifies the candidate byte-for-byte. */
    public static TextPlanResult planText(byte[] original, byte[] edited) throws IOException {
        if (original == null || edited == null) throw new PlanException("archive-22 text plan input is null");
        WidgetArchive22 oldArchive = XyrenWidgetArchive22Writer.roundTrip(original);
        WidgetArchive22 newArchive = XyrenWidgetArchive22Writer.roundTrip(edited);
        WidgetDef[] candidateSlots = oldArchive.getSlots();
        List<TextEdit> edits = new ArrayList<TextEdit>();

        for (int key = 0; key < 65535; key++) {
            WidgetDef oldSlot = oldArchive.getSlot(key);
            WidgetDef requested = newArchive.getSlot(key);
            if ((oldSlot == null) != (requested == null)) {
                throw new PlanException("archive-22 slot presence changed at " + key);
            }
            if (oldSlot == null) continue;

            boolean changedBundle = !equal(oldSlot.tooltipText, requested.tooltipText);
            boolean changedText2 = !equal(oldSlot.textContent2, requested.textContent2);
            if (!changedBundle && !changedText2) continue;

            checkType4Identity(oldSlot, requested);
            checkTextField(requested.tooltipText, key, "disabledMessage");
            checkTextField(requested.textContent2, key, "enabledMessage");

            // Copy only the two text fields onto the original descriptor.
            WidgetDef.Builder candidate = oldSlot.toBuilder();
            candidate.tooltipText = requested.tooltipText;
            candidate.textContent2 = requested.textContent2;
            candidateSlots[key] = candidate.build();
            edits.add(TextEdit.fromSlot(requested));
        }

        if (!Arrays.equals(XyrenWidgetArchive22Writer.encodeSlots(candidateSlots), edited)) {
            throw new PlanException("archive-22 candidate changes fields other than verified type-4 text");
        }
        return new TextPlanResult(edited, edits, Collections.<Integer>emptyList());
    }

    /** Parses the original archive and checks a runtime text candidate against it. */
    public static TextPlanResult planRuntimeText(byte[] original, byte[] edited) throws IOException {
        if (original == null || edited == null) {
            throw new PlanException("archive-22 runtime text input is null");
        }
        return planRuntimeText(WidgetArchive22.parse(original), edited);
    }

    /** Accepts a candidate only when every descriptor matches apart from its text fields. */
    static TextPlanResult planRuntimeText(WidgetArchive22 oldArchive, byte[] edited) throws IOException {
        if (oldArchive == null || edited == null) {
            throw new PlanException("archive-22 runtime text input is null");
        }
        WidgetArchive22 newArchive = WidgetArchive22.parse(edited);
        List<TextEdit> edits = new ArrayList<TextEdit>();
        for (int key = 0; key < 65535; key++) {
            WidgetDef oldSlot = oldArchive.getSlot(key);
            WidgetDef requested = newArchive.getSlot(key);
            if ((oldSlot == null) != (requested == null)) {
                throw new PlanException("archive-22 slot presence changed at " + key);
            }
            if (oldSlot == null) continue;

            // Every field other than the text pair must be unchanged.
            if (!oldSlot.isSameAs(requested)) {
                throw new PlanException("archive-22 runtime candidate changes fields other than verified type-4 text at slot " + key);
            }
            boolean changedBundle = !equal(oldSlot.tooltipText, requested.tooltipText);
            boolean changedText2 = !equal(oldSlot.textContent2, requested.textContent2);
            if (!changedBundle && !changedText2) continue;

            checkType4Identity(oldSlot, requested);
            checkTextField(requested.tooltipText, key, "disabledMessage");
            checkTextField(requested.textContent2, key, "enabledMessage");
            edits.add(TextEdit.fromSlot(requested));
        }
        return TextPlanResult.ofEdits(edits);
    }

    /** Parses the archive, then applies the edit layers in order. */
    @SafeVarargs
    public static TextPlanResult planRuntimeEdits(byte[] original, List<TextEdit>... layers)
            throws IOException {
        if (original == null || layers == null) throw new PlanException("archive-22 runtime edits are null");
        return planRuntimeEdits(WidgetArchive22.parse(original), layers);
    }

    /** Merges edit layers in order, later layers overriding earlier ones, and returns the edits that change text. */
    @SafeVarargs
    static TextPlanResult planRuntimeEdits(WidgetArchive22 oldArchive, List<TextEdit>... layers)
            throws IOException {
        if (oldArchive == null || layers == null) throw new PlanException("archive-22 runtime edits are null");
        Map<Integer, TextEdit> effective = new TreeMap<Integer, TextEdit>();
        for (List<TextEdit> layer : layers) {
            if (layer == null) throw new PlanException("archive-22 runtime edit layer is null");
            Set<Integer> layerSlots = new HashSet<Integer>();
            for (TextEdit edit : layer) {
                if (edit == null || !layerSlots.add(Integer.valueOf(edit.slot)))
                    throw new PlanException("invalid duplicate runtime text edit");
                if (edit.slot < 0 || edit.slot >= 65535)
                    throw new PlanException("archive-22 runtime text slot is out of range: " + edit.slot);
                WidgetDef descriptor = oldArchive.getSlot(edit.slot);
                if (descriptor == null || edit.layoutA != descriptor.componentId
                        || edit.layoutB != descriptor.layer
                        || edit.layoutC != descriptor.boxWidth
                        || edit.layoutD != descriptor.boxHeight) {
                    throw new PlanException("runtime text identity does not match archive-22 slot " + edit.slot);
                }
                checkType4Identity(descriptor, descriptor);
                checkTextField(edit.disabledMessage, edit.slot, "disabledMessage");
                checkTextField(edit.enabledMessage, edit.slot, "enabledMessage");
                effective.put(Integer.valueOf(edit.slot), edit);
            }
        }
        List<TextEdit> changed = new ArrayList<TextEdit>(effective.size());
        for (TextEdit edit : effective.values()) {
            WidgetDef descriptor = oldArchive.getSlot(edit.slot);
            if (!equal(descriptor.tooltipText, edit.disabledMessage)
                    || !equal(descriptor.textContent2, edit.enabledMessage)) changed.add(edit);
        }
        return TextPlanResult.ofEdits(changed);
    }

    /** Applies requested editor text edits onto the template archive and verifies the result against the original. */
    public static TextPlanResult planTextEdits(byte[] original, byte[] templateEncoding, List<TextEdit> requested)
            throws IOException {
        planText(original, templateEncoding);
        if (requested == null) throw new PlanException("requested archive-22 text edits are null");
        WidgetArchive22 oldArchive = WidgetArchive22.parse(original);
        WidgetArchive22 templateArchive = WidgetArchive22.parse(templateEncoding);
        WidgetDef[] candidateSlots = templateArchive.getSlots();
        Set<Integer> seen = new HashSet<Integer>();
        List<Integer> skipped = new ArrayList<Integer>();
        for (TextEdit edit : requested) {
            if (edit == null) throw new PlanException("archive-22 text edit is null");
            if (!seen.add(Integer.valueOf(edit.slot))) {
                throw new PlanException("duplicate archive-22 text edit for slot " + edit.slot);
            }
            if (edit.slot < 0 || edit.slot >= 65535) {
                throw new PlanException("archive-22 text slot is out of range: " + edit.slot);
            }
            WidgetDef oldSlot = oldArchive.getSlot(edit.slot);
            WidgetDef templateSlot = templateArchive.getSlot(edit.slot);
            if (oldSlot == null || templateSlot == null) {
                throw new PlanException("archive-22 text slot is absent: " + edit.slot);
            }
            checkType4Identity(oldSlot, templateSlot);
            if (edit.layoutA != oldSlot.componentId || edit.layoutB != oldSlot.layer
                    || edit.layoutC != oldSlot.boxWidth || edit.layoutD != oldSlot.boxHeight) {
                throw new PlanException("classic editor identity does not match archive-22 slot " + edit.slot);
            }
            checkTextField(edit.disabledMessage, edit.slot, "disabledMessage");
            checkTextField(edit.enabledMessage, edit.slot, "enabledMessage");
            if (!equal(templateSlot.tooltipText, edit.disabledMessage)
                    || !equal(templateSlot.textContent2, edit.enabledMessage)) {
                skipped.add(Integer.valueOf(edit.slot));
            }
            WidgetDef.Builder candidate = templateSlot.toBuilder();
            candidate.tooltipText = edit.disabledMessage;
            candidate.textContent2 = edit.enabledMessage;
            candidateSlots[edit.slot] = candidate.build();
        }
        byte[] promoted = XyrenWidgetArchive22Writer.encodeSlots(candidateSlots);
        TextPlanResult exactPlan = planText(original, promoted);
        return new TextPlanResult(promoted, exactPlan.edits, skipped);
    }

    /** Rejects overlay-owned slots and any change to a type-4 descriptor's identity. */
    private static void checkType4Identity(WidgetDef oldSlot, WidgetDef newSlot)
            throws PlanException {
        int slot = oldSlot.key;
        if (Arrays.binarySearch(ARCHIVE_OVERLAY_SLOTS, slot) >= 0)
            throw new PlanException("archive-22 slot " + slot + " is owned by the Xyren post-link overlay");
        if (oldSlot.key != newSlot.key || oldSlot.componentId != slot
                || newSlot.componentId != slot || oldSlot.componentId != newSlot.componentId
                || oldSlot.layer != newSlot.layer || oldSlot.type != 4 || newSlot.type != 4
                || oldSlot.boxWidth != newSlot.boxWidth || oldSlot.boxHeight != newSlot.boxHeight) {
            throw new PlanException("archive-22 type-4 identity changed at slot " + slot);
        }
    }

    /** Rejects null, oversized, NUL, carriage-return and unpaired-surrogate text. */
    private static void checkTextField(String value, int slot, String name) throws PlanException {
        if (value == null) throw new PlanException(name + " is null for archive-22 slot " + slot);
        if (value.getBytes(StandardCharsets.UTF_8).length > TEXT_MAX_UTF8_BYTES) {
            throw new PlanException(name + " exceeds " + TEXT_MAX_UTF8_BYTES
                    + " UTF-8 bytes for archive-22 slot " + slot);
        }
        for (int offset = 0; offset < value.length(); ) {
            char unit = value.charAt(offset);
            if (unit == '\u0000' || unit == '\r') {
                throw new PlanException(name + " contains unsupported text at archive-22 slot " + slot);
            }
            if (Character.isSurrogate(unit)) {
                boolean paired = offset + 1 < value.length()
                        && Character.isSurrogatePair(unit, value.charAt(offset + 1));
                if (!paired) {
                    throw new PlanException(name + " contains unsupported text at archive-22 slot " + slot);
                }
                offset += 2; continue;
            }
            offset++;
        }
    }

    /** Null-safe equality for descriptor strings. */
    private static boolean equal(Object left, Object right) {
        return left == null ? (right == null) : left.equals(right);
    }

    /** Prevents instantiating this static mutation planner. */
    private XyrenWidgetTextPlan() {}
}
