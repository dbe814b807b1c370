/*
 * Builds a fixed, read-only list of named map labels once, when the class loads. The entries come
 * from parallel town name and coordinate arrays plus explicit skilling, dungeon, boss and training
 * entries. find normalizes the query and each label's text and ranks the candidates with
 * matchScore. It then searches MapLabels.positions, so a named position with a better score can
 * replace the best destination. The list never changes after the static initializer finishes and
 * is shared as an unmodifiable view.
 */
package com.alrevia.xyren.client.util.worldmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A hand-curated list of well-known destinations on the world map.
 */
public final class Destinations {

    /**
     * Type codes stored on each MapLabel. Within this class only their distinct values matter, and
     * find gives position labels type 0, the same value as TYPE_TOWN.
     */
    public static final int TYPE_TOWN = 0;
    public static final int TYPE_WILDERNESS = 5;
    public static final int TYPE_DUNGEON = 12;
    public static final int TYPE_ISLAND = 19;
    public static final int TYPE_PORT = 9;
    public static final int TYPE_MINIGAME = 56;
    public static final int TYPE_BOSS = 57;
    /** Skilling locations. */
    public static final int TYPE_SKILL = 58;

    /**
     * Filled once in the static block below and published as an unmodifiable view, so callers of
     * getDestinations cannot add or remove entries.
     */
    private static final List<MapLabel> destinations;

    static {
        List<MapLabel> list = new ArrayList<MapLabel>();

        // ── Towns and other travel points ─────────────────────────────────────
        final String[] cityNames = {
                "Edgeville", "Grand Exchange", "Draynor Village", "Rimmington",
                "Varrock", "Rellekka", "Lumbridge", "Falador",
                "Port Sarim", "Ardougne", "Catherby", "Yanille",
                "Seers' Village", "Burthorpe", "Taverley", "Al Kharid",
                "Camelot", "Barbarian Village", "Canifis", "Karamja",
                "Brimhaven", "Shilo Village", "Neitiznot", "Jatizso",
                "Miscellania", "Etceteria", "Pollnivneach", "Bedabin Camp",
                "Menaphos", "Nardah", "Port Phasmatys", "Mort'ton",
                "Tree Gnome Stronghold", "Tree Gnome Village", "Entrana",
                "Castle Wars", "Void Knight Outpost", "Duel Arena",
                "Barbarian Outpost", "Keldagrim", "Landman"
        };
        // cityX and cityY run parallel to cityNames, so index i of each array describes the same
        // place and all three must keep the same length and order. The loop below indexes the
        // coordinate arrays up to cityNames.length and throws ArrayIndexOutOfBoundsException if
        // either array is shorter.
        final int[] cityX = {
                3093, 3164, 3097, 2956,
                3213, 2643, 3222, 2964,
                3026, 2662, 2808, 2606,
                2725, 2899, 2898, 3293,
                2757, 3087, 3495, 2907,
                2772, 2852, 2323, 2416,
                2535, 2610, 3341, 3185,
                3246, 3429, 3687, 3489,
                2461, 2525, 2834,
                2441, 2658, 3362,
                2554, 2937, 3795
        };
        final int[] cityY = {
                3493, 3486, 3253, 3209,
                3424, 3675, 3219, 3380,
                3207, 3305, 3433, 3093,
                3485, 3547, 3427, 3184,
                3478, 3415, 3477, 3150,
                3234, 2954, 3807, 3801,
                3863, 3893, 2962, 3041,
                2815, 2891, 3502, 3288,
                3443, 3167, 3335,
                3090, 2660, 3265,
                3568, 9999, 2844
        };

        // Towns are added in array order, and that order matters to find because the earlier label
        // wins on equal scores. For the query port, Port Sarim at index 8 beats Port Phasmatys at
        // index 30, since both score 1.
        for (int i = 0; i < cityNames.length; i++) {
            addDestination(list, cityX[i], cityY[i], TYPE_TOWN, cityNames[i]);
        }

        // ── Skilling locations ────────────────────────────────────────────────
        addDestination(list, 2710, 3463, TYPE_SKILL, "Woodcutting");
        addDestination(list, 2840, 3433, TYPE_SKILL, "Fishing");
        addDestination(list, 3025, 9739, TYPE_SKILL, "Mining and Smithing");
        addDestination(list, 2743, 3442, TYPE_SKILL, "Fletching");
        addDestination(list, 2662, 3307, TYPE_SKILL, "Thieving");
        addDestination(list, 2811, 3464, TYPE_SKILL, "Herblore and Farming");
        addDestination(list, 3084, 3410, TYPE_SKILL, "Agility");

        // ── Dungeons & caves ──────────────────────────────────────────────────
        addDestination(list, 3429, 3532, TYPE_DUNGEON, "Slayer Tower");
        addDestination(list, 2976, 3240, TYPE_DUNGEON, "Dragon Cave");
        addDestination(list, 3080, 3422, TYPE_DUNGEON, "Barbarian Dungeon");
        addDestination(list, 3311, 2961, TYPE_DUNGEON, "Smoke Dungeon");
        addDestination(list, 2772, 3620, TYPE_DUNGEON, "Rellekka Dungeon");
        addDestination(list, 3232, 3346, TYPE_DUNGEON, "Varrock Dungeon");

        // ── Bosses ────────────────────────────────────────────────────────────
        addDestination(list, 2885, 5332, TYPE_BOSS, "Godwars Dungeon");
        addDestination(list, 3307, 3145, TYPE_BOSS, "Kalphite Queen");
        addDestination(list, 2966, 4382, TYPE_BOSS, "Corporeal Beast");
        addDestination(list, 2977, 3240, TYPE_BOSS, "King Black Dragon");
        addDestination(list, 3036, 3723, TYPE_BOSS, "Chaos Elemental");
        addDestination(list, 3411, 3556, TYPE_BOSS, "Chronozon");
        addDestination(list, 2911, 5203, TYPE_BOSS, "Nex");

        // ── Training spots ────────────────────────────────────────────────────
        addDestination(list, 2675, 3715, TYPE_DUNGEON, "Rock Crabs");
        // Training spots reuse TYPE_DUNGEON rather than a type of their own, so anything that
        // filters by type sees them together with the dungeons above.
        addDestination(list, 2969, 3342, TYPE_DUNGEON, "White Knights");
        addDestination(list, 3128, 3457, TYPE_DUNGEON, "Moss Giants");
        addDestination(list, 2962, 3614, TYPE_DUNGEON, "Green Dragons level 13 Wilderness");
        addDestination(list, 2651, 9487, TYPE_DUNGEON, "Giant Champions");
        addDestination(list, 2893, 9790, TYPE_DUNGEON, "Blue Dragons");
        addDestination(list, 2883, 9769, TYPE_DUNGEON, "Black Demons");

        // Only the unmodifiable wrapper is kept; the mutable ArrayList is reachable only through
        // the local variable, so the contents stay fixed once this block ends.
        destinations = Collections.unmodifiableList(list);
    }

    private static void addDestination(List<MapLabel> list, int x, int y, int type, String text) {
        list.add(new MapLabel(x, y, type, text));
    }

    private Destinations() {
    }

    /**
     * Returns the shared unmodifiable view, so any attempt to modify it throws
     * UnsupportedOperationException.
     */
    public static List<MapLabel> getDestinations() {
        return destinations;
    }

    /**
     * Finds the destination whose normalized name best matches the query. An
     * exact match wins over a starting-with match, which wins over a
     * contained-word match, which wins over any contained text. Named map
     * positions are searched after the destinations; on equal scores the
     * first match found is kept.
     */
    public static MapLabel find(final String name) {
        // normalize turns null into an empty string. A null or all-whitespace name therefore
        // returns null here; without this check, every label would start with the empty query and
        // score 1.
        final String query = normalize(name);
        if (query.isEmpty()) {
            return null;
        }

        MapLabel bestFromCitySet = null;
        // Integer.MAX_VALUE is also matchScore's no-match result, so the strict less-than test
        // never accepts a non-matching label. If the value survives to the end, nothing matched.
        int bestScore = Integer.MAX_VALUE;
        for (final MapLabel label : destinations) {
            // Example: the query dragon scores 1 for Dragon Cave (prefix) and 2 for King Black
            // Dragon (word start), so Dragon Cave is kept.
            final int score = matchScore(normalize(label.text), query);
            if (score < bestScore) {
                bestScore = score;
                bestFromCitySet = label;
            }
        }

        // Named positions are scored after every destination and replace it only with a strictly
        // better score; a position whose text equals the query still beats a destination that
        // merely starts with it.
        for (final NamedPosition position : MapLabels.positions) {
            // Slashes become spaces before the label is built, so the returned text matches what
            // was scored. The new label takes the position's coordinates and type 0.
            final String text = position.getName().replace('/', ' ');
            final int score = matchScore(normalize(text), query);
            if (score < bestScore) {
                bestScore = score;
                bestFromCitySet = new MapLabel(position.getX(), position.getY(), 0, text);
            }
        }

        return bestScore == Integer.MAX_VALUE ? null : bestFromCitySet;
    }

    /**
     * Lower is better: 0 for exact, 1 for prefix, 2 when the query starts a later word (it follows
     * a space), 3 for any other substring, and Integer.MAX_VALUE for no match. With the query
     * smith, mining and smithing scores 2.
     */
    private static int matchScore(final String candidate, final String query) {
        if (candidate.equals(query)) {
            return 0;
        }
        if (candidate.startsWith(query)) {
            return 1;
        }
        if (candidate.contains(" " + query)) {
            return 2;
        }
        if (candidate.contains(query)) {
            return 3;
        }
        return Integer.MAX_VALUE;
    }

    private static String normalize(final String value) {
        // Lowercases with Locale.ROOT so the result does not depend on the default locale. It also
        // turns slashes into spaces and collapses each run of whitespace into one space, so
        // Seers'  Village  becomes seers' village.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('/', ' ').replaceAll("\\s+", " ");
    }
}
