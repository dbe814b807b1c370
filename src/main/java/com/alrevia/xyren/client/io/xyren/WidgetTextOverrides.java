/*
 * Builds and applies text edits for the archive-22 widget slots from two sources: a bundled
 * override resource, whose bytes must match a fixed size, digest and header, and the live archive
 * fetched through ArchiveLoader. Each loader plans the bundled edits first, then tries to plan
 * live edits on top of them. Any IOException or RuntimeException in the live step is logged and
 * leaves the bundled plan active, while a failure reading the resource itself propagates. The
 * resulting WidgetTextOwner checks every targeted widget before writing any label and falls back
 * to the bundled plan when the live one does not match. Owners built by loadRuntimeText carry no
 * base archive, so applyRealizedText always throws on them.
 */
package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.render.terrain.RenderSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runtime ownership for the Xyren archive-22 widget text plans.
 *
 * <p>The bundled override resource provides the base labels. Text from the
 * live archive 22 replaces them only if it validates against the bundled
 * base; otherwise the bundled labels stay active.
 */
public final class WidgetTextOverrides {

    /**
     * Must equal the resource's first line exactly; the second line must carry a fixed base= value
     * that readOverrideSlots checks.
     */
    private static final String overridesHeaderTag =
            "xyren-widget-text-overrides-v1";

    private static final String overridesResourcePath =
            "/xyren-widget-text-overrides-v1.txt";

    /**
     * The exact byte length the resource must have; it also caps how much readOverridesResource
     * buffers before giving up.
     */
    private static final int overridesResourceSize =
            839;

    /**
     * Compared with ArchiveUtil.sha256Hex of the resource bytes; together with the size check, it
     * makes an edited resource fail to load.
     */
    private static final String overridesResourceDigest =
            "eb148f6d84dcc7ca05add1be10d8dba003146cb78207f4b1e56ac89dd6793993";
    /**
     * Slot passed to ArchiveLoader both to load the live archive and to refresh it on mobile.
     */
    private static final int archiveSlotId =
            22;

    private WidgetTextOverrides() {
    }

    /**
     * The returned owner keeps a copy of bundledArchiveBytes, which applyRealizedText needs.
     * readOverrideSlots runs outside the try, so a problem with the override resource is thrown to
     * the caller instead of falling back.
     */
    public static WidgetTextOwner loadBundledOrLive(byte[] bundledArchiveBytes)
            throws IOException {
        XyrenWidgetTextPlan.TextPlanResult bundledPlan =
                XyrenWidgetTextPlan.planTextEdits(bundledArchiveBytes, bundledArchiveBytes, readOverrideSlots());

        // Starting from the bundled plan means a failed live step leaves plan and source pointing
        // at it; the owner later tells the two plans apart by reference.
        XyrenWidgetTextPlan.TextPlanResult plan = bundledPlan;
        String source = "bundled";

        try {
            byte[] liveArchiveBytes = ArchiveLoader.loadArchive(archiveSlotId);
            XyrenWidgetTextPlan.TextPlanResult livePlan =
                    XyrenWidgetTextPlan.planText(bundledArchiveBytes, liveArchiveBytes);
            // Live edits are planned over the bytes the bundled plan produced, and source becomes
            // live only if every call above returned without throwing.
            plan = XyrenWidgetTextPlan.planTextEdits(bundledArchiveBytes, bundledPlan.archiveBytes(), livePlan.edits());
            source = "live";
        } catch (IOException | RuntimeException e) {
            System.err.println("[BOOT] Xyren archive-22 text generation rejected; using bundled labels: "
                    + e.getMessage());
        }

        // Runs after either outcome, whether the live plan was accepted or rejected.
        if (RenderSettings.isMobilePlatform()) {
            ArchiveLoader.refreshArchive(archiveSlotId);
        }
        return new WidgetTextOwner(bundledArchiveBytes, bundledPlan, plan, source);
    }

    /**
     * Parses the bundled bytes once and passes the parsed archive on; a parse failure here is not
     * caught.
     */
    public static WidgetTextOwner loadRuntimeText(byte[] bundledArchiveBytes) throws IOException {
        WidgetArchive22 bundledArchive = WidgetArchive22.parse(bundledArchiveBytes);
        return buildTextOwner(bundledArchiveBytes, bundledArchive);
    }

    /**
     * Follows the same bundled-then-live sequence as loadBundledOrLive, but works from a parsed
     * archive and times each phase for the boot log. It passes null as the base archive, so the
     * owner must be applied with applyRuntimeText.
     */
    static WidgetTextOwner buildTextOwner(byte[] bundledArchiveBytes, WidgetArchive22 bundledArchive)
            throws IOException {
        if (bundledArchiveBytes == null || bundledArchive == null) {
            throw new IOException("Xyren widget text base generation is null");
        }

        // The defaults phase covers reading the resource and planning the bundled edits. The other
        // three phases are timed separately and stay 0 when an earlier phase threw before they
        // could start.
        long startedAt = System.nanoTime();
        List<XyrenWidgetTextPlan.TextEdit> reviewedEdits = readOverrideSlots();
        XyrenWidgetTextPlan.TextPlanResult bundledPlan =
                XyrenWidgetTextPlan.planRuntimeEdits(bundledArchive, reviewedEdits);
        long reviewedAt = System.nanoTime();

        XyrenWidgetTextPlan.TextPlanResult plan = bundledPlan;
        String source = "bundled";
        long liveLoadNanos = 0L;
        long validateNanos = 0L;
        long mergeNanos = 0L;

        try {
            long phaseStartedAt = System.nanoTime();
            byte[] liveArchiveBytes;
            // The finally block records the duration even when the load throws, so the log also
            // shows how long a failed phase took.
            try {
                liveArchiveBytes = ArchiveLoader.loadArchive(archiveSlotId);
            } finally {
                liveLoadNanos = System.nanoTime() - phaseStartedAt;
            }

            phaseStartedAt = System.nanoTime();
            XyrenWidgetTextPlan.TextPlanResult livePlan;
            try {
                livePlan = XyrenWidgetTextPlan.planRuntimeText(bundledArchive, liveArchiveBytes);
            } finally {
                validateNanos = System.nanoTime() - phaseStartedAt;
            }

            phaseStartedAt = System.nanoTime();
            try {
                // The reviewed resource edits and the live edits are merged into one plan.
                plan = XyrenWidgetTextPlan.planRuntimeEdits(bundledArchive, reviewedEdits, livePlan.edits());
            } finally {
                mergeNanos = System.nanoTime() - phaseStartedAt;
            }
            source = "live";
        } catch (IOException | RuntimeException e) {
            System.err.println("[BOOT] Xyren archive-22 runtime text generation rejected; using bundled labels: "
                    + e.getMessage());
        }

        if (RenderSettings.isMobilePlatform()) {
            ArchiveLoader.refreshArchive(archiveSlotId);
        }
        System.out.println("[BOOT] Xyren archive-22 runtime text owner: source=" + source
                + " active=" + plan.edits().size()
                + " phasesMs=defaults:" + toMillis(reviewedAt - startedAt)
                + ",liveLoad:" + toMillis(liveLoadNanos)
                + ",validate:" + toMillis(validateNanos)
                + ",merge:" + toMillis(mergeNanos));
        return new WidgetTextOwner(null, bundledPlan, plan, source);
    }

    /**
     * Integer division truncates: 1,999,999 ns logs as 1 ms, and anything under 1,000,000 ns logs
     * as 0.
     */
    private static long toMillis(long nanos) {
        return nanos / 1_000_000L;
    }

    /**
     * Parses the bundled override resource after checking its size, digest,
     * line endings and header; slots must be strictly ascending.
     */
    private static List<XyrenWidgetTextPlan.TextEdit> readOverrideSlots() throws IOException {
        byte[] bytes = readOverridesResource();
        if (bytes.length != overridesResourceSize
                || !overridesResourceDigest.equals(ArchiveUtil.sha256Hex(bytes))) {
            throw new IOException("Xyren widget text override resource identity changed");
        }

        String text = new String(bytes, StandardCharsets.UTF_8);
        // Requires LF-only text whose last line also ends in a newline; a file with CRLF line
        // endings fails here.
        if (!text.endsWith("\n") || text.indexOf('\r') >= 0) {
            throw new IOException("Xyren widget text override resource is not canonical LF text");
        }
        // Drops the final newline and splits with limit -1 so trailing empty strings are kept. An
        // extra blank line at the end therefore becomes an empty entry with one field instead of
        // seven, and it is rejected below.
        String[] lines = text.substring(0, text.length() - 1).split("\n", -1);
        // The first two lines are the header and every later line is an edit, so a file with only
        // the header yields an empty list.
        if (lines.length < 2 || !overridesHeaderTag.equals(lines[0])
                || !"base=7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4".equals(lines[1])) {
            throw new IOException("Xyren widget text override header changed");
        }

        List<XyrenWidgetTextPlan.TextEdit> edits = new ArrayList<>();
        Set<Integer> slots = new HashSet<>();
        int previousSlot = -1;
        // Error messages use index + 1, which gives the 1-based line number in the file, header
        // lines included.
        for (int index = 2; index < lines.length; index++) {
            String[] fields = lines[index].split(",", -1);
            if (fields.length != 7) {
                throw new IOException("invalid Xyren widget text override line " + (index + 1));
            }
            // Each field must start with its own name and '=' in this fixed order; the width and
            // height values are held as left and top and passed to TextEdit in those positions.
            int slot = parseIntField(fields[0], "slot", index);
            int widgetId = parseIntField(fields[1], "id", index);
            int parentId = parseIntField(fields[2], "parent", index);
            int left = parseIntField(fields[3], "width", index);
            int top = parseIntField(fields[4], "height", index);
            String disabled = parseBase64Field(fields[5], "disabled", index);
            String enabled = parseBase64Field(fields[6], "enabled", index);
            // previousSlot starts at -1 and parsed slots are never negative, so the first slot
            // always passes. After that, each slot must exceed the one before it: 3,5,5 fails at
            // the second 5, and 3,5,4 fails at 4.
            if (slot <= previousSlot || !slots.add(slot)) {
                throw new IOException("Xyren widget text override slots are not strictly sorted");
            }
            previousSlot = slot;
            edits.add(new XyrenWidgetTextPlan.TextEdit(slot, widgetId, parentId, left, top, disabled, enabled));
        }
        return edits;
    }

    /**
     * Accepts only canonical non-negative decimals: slot=7 gives 7, slot=07 and slot=+7 fail the
     * round-trip check, slot=-1 fails the sign check, and a value beyond int range fails parseInt.
     * Every failure becomes an IOException naming the field and the line.
     */
    private static int parseIntField(String field, String name, int index) throws IOException {
        String prefix = name + "=";
        if (!field.startsWith(prefix)) {
            throw new IOException("invalid " + name + " at Xyren widget text override line " + (index + 1));
        }
        String value = field.substring(prefix.length());
        try {
            int parsed = Integer.parseInt(value);
            if (!Integer.toString(parsed).equals(value) || parsed < 0) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException e) {
            throw new IOException("noncanonical " + name + " at Xyren widget text override line " + (index + 1), e);
        }
    }

    /**
     * Decodes Base64 into UTF-8 text and accepts it only if re-encoding reproduces the field
     * exactly. Unpadded aGk decodes to hi but re-encodes as aGk=, so it is rejected. Bytes that
     * are not valid UTF-8 become replacement characters and also fail the comparison. An empty
     * value gives an empty string.
     */
    private static String parseBase64Field(String field, String name, int index) throws IOException {
        String prefix = name + "=";
        if (!field.startsWith(prefix)) {
            throw new IOException("invalid " + name + " at Xyren widget text override line " + (index + 1));
        }
        String encoded = field.substring(prefix.length());
        try {
            byte[] decoded = Base64.getDecoder().decode(encoded);
            String value = new String(decoded, StandardCharsets.UTF_8);
            if (!Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8)).equals(encoded)) {
                throw new IllegalArgumentException("noncanonical UTF-8/base64");
            }
            return value;
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid " + name + " encoding at Xyren widget text override line " + (index + 1), e);
        }
    }

    /**
     * Stops as soon as more than overridesResourceSize bytes have arrived, so an oversized file is
     * never fully buffered. A shorter file is returned as is, and the length check in
     * readOverrideSlots rejects it.
     */
    private static byte[] readOverridesResource() throws IOException {
        InputStream input = WidgetTextOverrides.class.getResourceAsStream(overridesResourcePath);
        if (input == null) {
            throw new IOException("missing Xyren widget text override resource " + overridesResourcePath);
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream(overridesResourceSize);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
                if (output.size() > overridesResourceSize) {
                    throw new IOException("Xyren widget text override resource is oversized");
                }
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Keeps the bundled plan and the chosen plan together, so text can be applied once the widget
     * table exists, with a fallback that does not rerun the loader. sourceLabel starts as the
     * loader's source and switches to bundled on fallback.
     */
    public static final class WidgetTextOwner {

        private final byte[] baseArchive;
        private final XyrenWidgetTextPlan.TextPlanResult bundledPlan;
        private final XyrenWidgetTextPlan.TextPlanResult livePlan;
        private String sourceLabel;

        private WidgetTextOwner(byte[] baseArchive, XyrenWidgetTextPlan.TextPlanResult bundledPlan,
                                XyrenWidgetTextPlan.TextPlanResult livePlan, String sourceLabel) {
            // Cloned so later changes to the caller's array cannot affect verification; null means
            // there is no base archive.
            this.baseArchive = baseArchive == null ? null : baseArchive.clone();
            this.bundledPlan = bundledPlan;
            this.livePlan = livePlan;
            this.sourceLabel = sourceLabel;
        }

        /**
         * If the chosen plan fails and is the bundled plan itself, as after a rejected live step,
         * the error is rethrown because there is nothing left to fall back to. Otherwise the
         * bundled plan is verified and applied instead.
         */
        public int applyRealizedText(Widget[] widgets) throws IOException {
            try {
                return verifyAndApplyRealized(widgets, livePlan);
            } catch (IOException e) {
                if (livePlan == bundledPlan) {
                    throw e;
                }
                System.err.println("[BOOT] live Xyren widget text did not match the realized generation; using bundled labels: "
                        + e.getMessage());
                sourceLabel = "bundled";
                return verifyAndApplyRealized(widgets, bundledPlan);
            }
        }

        public int applyRuntimeText(Widget[] widgets) throws IOException {
            try {
                return verifyAndApplyRuntime(widgets, livePlan);
            } catch (IOException e) {
                if (livePlan == bundledPlan) {
                    throw e;
                }
                System.err.println("[BOOT] live Xyren runtime widget text did not match the pinned generation; using bundled labels: "
                        + e.getMessage());
                sourceLabel = "bundled";
                return verifyAndApplyRuntime(widgets, bundledPlan);
            }
        }

        public String source() {
            return sourceLabel;
        }

        /**
         * Every edit is checked before any text is written, so a mismatch at any slot leaves all
         * widgets unchanged. A widget passes only if its id, parent, size and type 4 match the
         * edit and both messages still equal the base archive's text for that slot. Returns the
         * number of edits applied.
         */
        private int verifyAndApplyRealized(Widget[] widgets, XyrenWidgetTextPlan.TextPlanResult plan)
                throws IOException {
            if (baseArchive == null) {
                throw new IOException("byte-exact widget text base is absent");
            }
            WidgetArchive22 archive = WidgetArchive22.parse(baseArchive);

            for (XyrenWidgetTextPlan.TextEdit edit : plan.edits()) {
                WidgetDef descriptor = archive.getSlot(edit.slot);
                Widget widget = widgets[edit.slot];
                if (descriptor == null || widget == null
                        || widget.id != edit.layoutA
                        || widget.parentId != edit.layoutB
                        || widget.type != 4
                        || widget.width != edit.layoutC
                        || widget.height != edit.layoutD
                        || !equalsNullSafe(widget.disabledMessage, descriptor.tooltipText)
                        || !equalsNullSafe(widget.enabledMessage, descriptor.textContent2)) {
                    throw new IOException("realized widget identity/text changed at archive-22 slot "
                            + edit.slot);
                }
            }

            // Reached only after every slot has passed, so verification failures never leave a
            // partial write.
            for (XyrenWidgetTextPlan.TextEdit edit : plan.edits()) {
                Widget widget = widgets[edit.slot];
                widget.disabledMessage = edit.disabledMessage;
                widget.enabledMessage = edit.enabledMessage;
            }
            return plan.edits().size();
        }

        /**
         * Checks that each edit's slot lies inside the table and that the widget's id, parent,
         * type 4 and size match, but not its current text; no message is written until every edit
         * has passed.
         */
        private int verifyAndApplyRuntime(Widget[] widgets, XyrenWidgetTextPlan.TextPlanResult plan)
                throws IOException {
            if (widgets == null) {
                throw new IOException("runtime widget table is null");
            }

            for (XyrenWidgetTextPlan.TextEdit edit : plan.edits()) {
                if (edit.slot < 0 || edit.slot >= widgets.length) {
                    throw new IOException("runtime widget text slot is out of range: " + edit.slot);
                }
                Widget widget = widgets[edit.slot];
                if (widget == null
                        || widget.id != edit.layoutA
                        || widget.parentId != edit.layoutB
                        || widget.type != 4
                        || widget.width != edit.layoutC
                        || widget.height != edit.layoutD) {
                    throw new IOException("runtime widget identity changed at archive-22 slot "
                            + edit.slot);
                }
            }

            for (XyrenWidgetTextPlan.TextEdit edit : plan.edits()) {
                Widget widget = widgets[edit.slot];
                widget.disabledMessage = edit.disabledMessage;
                widget.enabledMessage = edit.enabledMessage;
            }
            return plan.edits().size();
        }

        /**
         * Two nulls count as equal and a single null as unequal; otherwise the result is whatever
         * equals returns.
         */
        private static boolean equalsNullSafe(Object a, Object b) {
            return a == null ? b == null : a.equals(b);
        }
    }

}
