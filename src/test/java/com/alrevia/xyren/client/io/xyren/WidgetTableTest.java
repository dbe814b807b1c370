/*
 * Checks two paths that install or build the client's widget table. Installing without the pinned
 * archive must fail and leave the previously loaded table untouched. The extension archive tool
 * must size each sprite widget from its PNG's header and then write the table as a gzip stream,
 * which the second test reads back field by field.
 */
package com.alrevia.xyren.client.io.xyren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The widget table the client installs at start, and the extension archive tool. */
class WidgetTableTest {
    @TempDir
    Path dir;

    @Test
    void installKeepsTheTableWhenThePinnedArchiveIsMissing() {
        // The array loaded here must still be Widget.widgets after the failed install, which shows
        // the failure keeps the old table and adds no labels.
        Widget[] before = Widget.loadAll();
        IllegalStateException error = assertThrows(IllegalStateException.class,
                () -> WidgetGeneration.install(new Font2[4]));
        assertTrue(error.getCause().getMessage().startsWith("missing audited archive-22 resource"));
        assertSame(before, Widget.widgets);
        assertNull(WidgetGeneration.findLabel("1"));
    }

    /** XyrenWidgetExtensionArchive output.gz Sprites-root: sizes sprite widgets, then encodes. */
    @Test
    void extensionArchiveSizesSpritesFromTheirPngAndEncodesTheTable() throws Exception {
        Widget widget = Widget.getOrCreate(40300);
        widget.type = 5;
        widget.sprite = new DeferredSprite("Misc/BUTTON", 2.0F, 0.5F);
        Files.createDirectories(dir.resolve("Misc"));
        // Only the start of the PNG signature and the low bytes of the big-endian IHDR width and
        // height are set: width 12 at byte 19 and height 8 at byte 23.
        byte[] png = new byte[24];
        png[0] = (byte) 0x89;
        png[1] = 'P';
        png[2] = 'N';
        png[3] = 'G';
        png[19] = 12;
        png[23] = 8;
        Files.write(dir.resolve("Misc/BUTTON.png"), png);
        Path output = dir.resolve("extension.gz");

        XyrenWidgetExtensionArchive.main(new String[] {output.toString(), dir.toString()});

        // The expected 24 by 4 is the PNG's 12 by 8 scaled by the sprite's 2.0 and 0.5.
        assertEquals(24, widget.width);
        assertEquals(4, widget.height);
        DataInputStream in = new DataInputStream(new GZIPInputStream(
                new ByteArrayInputStream(Files.readAllBytes(output))));
        // The stream opens with this int, then two unsigned shorts equal to 1, then the one
        // widget's id.
        assertEquals(0x58595731, in.readInt());
        assertEquals(1, in.readUnsignedShort());
        assertEquals(1, in.readUnsignedShort());
        assertEquals(40300, in.readUnsignedShort());
        // Given only the flag and no paths, the tool fails with an IOException.
        assertThrows(IOException.class,
                () -> XyrenWidgetExtensionArchive.main(new String[] {"--verify"}));
    }
}
