/*
 * Parses the labels resource into NamedPosition entries when the class first initialises and
 * publishes them as an unmodifiable list for the world map. A missing resource gives an empty
 * list, and a read error keeps the labels read before it.
 */
package com.alrevia.xyren.client.util.worldmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The area names the world map draws, read once from the resource worldmap/labels.txt: one
 * "x y level name" line each.
 */
public final class MapLabels {

    /**
     * A static initialiser, so the resource is read at most once per class loader.
     */
    public static final List<NamedPosition> positions = Collections.unmodifiableList(load("/worldmap/labels.txt"));

    private MapLabels() {
    }

    static List<NamedPosition> load(String resource) {
        List<NamedPosition> list = new ArrayList<NamedPosition>();
        try (InputStream in = MapLabels.class.getResourceAsStream(resource)) {
            if (in == null) {
                return list;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of 4 keeps spaces inside the name: "3200 3210 1 Old Mill Road" gives x
                // 3200, y 3210, level 1 and the name "Old Mill Road", which NamedPosition takes
                // first.
                String[] parts = line.split("\\s+", 4);
                list.add(new NamedPosition(parts[3], Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2])));
            }
        } catch (IOException e) {
            System.err.println("[WorldMap] could not read " + resource + ": " + e);
        }
        return list;
    }
}
