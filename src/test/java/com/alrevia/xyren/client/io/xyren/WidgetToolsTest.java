/*
 * Runs the archive-22 tools on small archives built in memory. text() makes a type-4 record, and
 * archive() places records by key in a slot array and encodes it with the archive-22 writer. The
 * tests merge an overlay under a manifest and plan text edits. They also check that the runtime
 * and responsive-layout generators fail before creating their output file.
 */
package com.alrevia.xyren.client.io.xyren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The widget command-line tools, on archives the tests build. */
class WidgetToolsTest {
    @TempDir
    Path dir;

    /**
     * Builds a 100 by 20 type-4 record on layer 65535 whose id equals its slot; the first text
     * goes to tooltipText and the second to textContent2, the two fields the assertions read back.
     */
    private static WidgetDef text(int slot, String disabled, String enabled) {
        WidgetDef.Builder builder = new WidgetDef.Builder(slot);
        builder.id = slot;
        builder.layer = 65535;
        builder.type = 4;
        builder.width = 100;
        builder.height = 20;
        builder.tooltipText = disabled;
        builder.textContent2 = enabled;
        return builder.build();
    }

    /**
     * Slots without a record stay null, and a later record with the same key overwrites an earlier
     * one.
     */
    private static byte[] archive(WidgetDef... defs) throws IOException {
        WidgetDef[] slots = new WidgetDef[WidgetArchive22.slotCount];
        for (WidgetDef def : defs) slots[def.key] = def;
        return XyrenWidgetArchive22Writer.encodeSlots(slots);
    }

    /** XyrenWidgetRuntimeArtifactGenerator: the overlay replaces the record the manifest binds. */
    @Test
    void overlayMergeReplacesTheBoundRecord() throws IOException {
        byte[] base = archive(text(10, "a", "b"), text(11, "c", "d"));
        byte[] overlay = archive(text(10, "A", "B"));
        // The manifest pins both archives by SHA-256 and binds slot 10 to REPLACE_EXISTING, with
        // fingerprints of the record expected in the base and of the one the overlay brings.
        XyrenWidgetArchive22Overlay.Manifest manifest = new XyrenWidgetArchive22Overlay.Manifest(
                ArchiveUtil.sha256Hex(base), ArchiveUtil.sha256Hex(overlay),
                Collections.singletonList(new XyrenWidgetArchive22Overlay.OverlayEntry(10,
                        XyrenWidgetArchive22Overlay.CollisionPolicy.REPLACE_EXISTING,
                        XyrenWidgetArchive22Overlay.fingerprint(text(10, "a", "b")),
                        XyrenWidgetArchive22Overlay.fingerprint(text(10, "A", "B")))));

        XyrenWidgetArchive22Overlay.MergeResult merged =
                XyrenWidgetArchive22Overlay.merge(base, overlay, manifest);

        // Slot 10 takes the overlay's text, slot 11, which the overlay lacks, keeps the base's,
        // and exactly one replacement is reported.
        WidgetArchive22 result = WidgetArchive22.parse(merged.copyBytes());
        assertEquals("A", result.getSlot(10).tooltipText);
        assertEquals("c", result.getSlot(11).tooltipText);
        assertEquals(1, merged.report.replacements);
    }

    @Test
    void runtimeArtifactGeneratorStopsAtTheMissingPinnedArchive() {
        Path output = dir.resolve("runtime.gz");
        IOException error = assertThrows(IOException.class,
                () -> XyrenWidgetRuntimeArtifactGenerator.main(new String[] {output.toString()}));
        assertTrue(error.getMessage().startsWith("missing audited archive-22 resource"));
        assertFalse(Files.exists(output));
    }

    /** XyrenWidgetTextPublisher plans: only the selected type-4 text changes. */
    @Test
    void textPlanChangesOnlyTheSelectedText() throws IOException {
        byte[] base = archive(text(10, "a", "b"), text(11, "c", "d"));
        // The same archive is passed for both archive arguments; the edit gives slot 10, id 10,
        // layer 65535 and size 100 by 20, all matching the record, then the new texts.
        XyrenWidgetTextPlan.TextPlanResult plan = XyrenWidgetTextPlan.planTextEdits(base, base,
                List.of(new XyrenWidgetTextPlan.TextEdit(10, 10, 65535, 100, 20, "x", "y")));

        WidgetArchive22 planned = WidgetArchive22.parse(plan.archiveBytes());
        assertEquals("x", planned.getSlot(10).tooltipText);
        assertEquals("y", planned.getSlot(10).textContent2);
        assertEquals("c", planned.getSlot(11).tooltipText);
        assertEquals(1, plan.edits().size());
        // Changing only the expected width to 99 makes the edit disagree with the record, so
        // planning fails with an IOException.
        assertThrows(IOException.class, () -> XyrenWidgetTextPlan.planTextEdits(base, base,
                List.of(new XyrenWidgetTextPlan.TextEdit(10, 10, 65535, 99, 20, "x", "y"))));
    }

    @Test
    void responsiveLayoutGeneratorFailsWithoutTheOracle() {
        Path output = dir.resolve("responsive.gz");
        // The generator fails with ClassNotFoundException, and no output file is left behind.
        assertThrows(ClassNotFoundException.class,
                () -> XyrenResponsiveLayoutArtifactGenerator.main(new String[] {output.toString()}));
        assertFalse(Files.exists(output));
    }
}
