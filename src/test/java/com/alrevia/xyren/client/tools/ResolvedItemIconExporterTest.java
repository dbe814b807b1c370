/*
 * Runs the icon exporter end to end on generated data. A child JVM runs the cache-server generator
 * into a temp folder, and the model and texture files are copied into their own folders. main then
 * gets those folders, two source files, an output folder and "32", after which icon 0, the
 * catalogue and the manifest must exist.
 */
package com.alrevia.xyren.client.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResolvedItemIconExporterTest {
    @TempDir
    Path dir;

    /** The README command: item icons, catalogue and manifest from a config archive and stores. */
    @Test
    void rendersTheItemIconsWithTheirCatalogueAndManifest() throws Exception {
        Path served = dir.resolve("served");
        // The child runs on the test's own JDK and launches the .java file directly as single-file
        // source.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        assertTrue(new ProcessBuilder(java, "stubs/cache-server/GenerateData.java", served.toString())
                .inheritIO().start().waitFor() == 0);
        Path models = Files.createDirectories(dir.resolve("models"));
        Files.copy(served.resolve("cache/1/1"), models.resolve("1"));
        Path textures = Files.createDirectories(dir.resolve("textures"));
        Files.copy(served.resolve("cache/5/1"), textures.resolve("1"));
        Files.copy(served.resolve("cache/5/2"), textures.resolve("2"));
        // This relative path, like the generator's, resolves only when the working directory is
        // the project root.
        Path sources = Path.of("src/main/java/com/alrevia/xyren/client/model");
        Path icons = dir.resolve("icons");

        ResolvedItemIconExporter.main(new String[] { served.resolve("game/10/2").toString(), models.toString(),
                textures.toString(), sources.resolve("definition/ItemDef.java").toString(),
                sources.resolve("RenderModel.java").toString(), icons.toString(), "32" });

        // Files.size throws if 0.png is absent, so this line also fails on a missing file.
        assertTrue(Files.size(icons.resolve("0.png")) > 0);
        assertTrue(Files.isRegularFile(icons.resolve("_catalog.json")));
        assertTrue(Files.isRegularFile(icons.resolve("_manifest.json")));
    }
}
