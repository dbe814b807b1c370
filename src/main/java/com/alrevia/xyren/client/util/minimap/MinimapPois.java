/*
 * Builds a fixed catalogue of minimap points of interest, teleport destinations, music regions and
 * item or spell teleport metadata, and answers lookups and text searches over it. The static
 * initializer fills one list of PoiDefinition entries through small add helpers, pairs linked
 * entrances and exits, then carves music regions into disjoint rectangles and collects one track
 * entry per area. Lookups by action id go either to the MapSpell table (by offset from
 * SPELL_ID_BASE) or to ItemTeleportSource button ranges, and item availability is read from
 * Widget containers. searchWith merges teleports, music tracks, theme songs and the world map's
 * named positions, then orders them by how closely each normalized label matches the query.
 * All tables are built once during class initialization and only read afterwards.
 */
package com.alrevia.xyren.client.util.minimap;

import com.alrevia.xyren.client.model.Widget;
import com.alrevia.xyren.client.util.worldmap.MapLabels;
import com.alrevia.xyren.client.util.worldmap.NamedPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Static-only holder with a private constructor; every collection is filled inside the static
 * initializer, and linkedTeleports is the only one that stays mutable, though it is written only
 * there.
 */
public final class MinimapPois {
    /**
     * These codes are stored as the PoiDefinition type; TYPE_NONE (-1) is also passed in the last
     * constructor slot for dungeon pairs and God Wars Dungeon.
     */
    public static final int TYPE_NONE = -1;
    public static final int TYPE_GENERIC = 0;
    public static final int TYPE_BANK = 5;
    public static final int TYPE_DUNGEON = 12;
    public static final int TYPE_ALTAR = 19;
    public static final int TYPE_FURNACE = 9;
    public static final int TYPE_MINIGAME_AREA = 38;
    public static final int TYPE_WATER_PUMP = 39;
    public static final int TYPE_FERRY = 56;
    public static final int TYPE_BOSS = 57;
    public static final int TYPE_WORKSHOP = 58;
    public static final int TYPE_HOME_TELEPORT = 59;
    public static final int TYPE_TABLET = 61;
    public static final int TYPE_MAP_SPELL = 60;
    public static final int TYPE_MINIGAME = 62;
    public static final int TYPE_GUILD = 63;
    public static final int TYPE_SLAYER_MASTER = 64;
    public static final int TYPE_FARMING = 65;
    public static final int TYPE_AGILITY = 66;
    public static final int TYPE_SUMMONING = 67;
    public static final int TYPE_HUNTER = 68;
    public static final int TYPE_RESERVED = 69;

    /**
     * Map spell ids are SPELL_ID_BASE plus the MapSpell ordinal, so the 18 constants occupy
     * 59700..59717; the Lunar Isle and Bandit Camp ids sit just below that range, and findMapSpell
     * turns them into indices -2 and -1 and returns null.
     */
    private static final int SPELL_ID_BASE = 59700;
    /**
     * Every entry in homeTeleports carries this same id, so findTeleportById cannot tell them
     * apart and answers with index 0.
     */
    public static final int HOME_TELEPORT_ID = 1195;
    private static final int LUNAR_ISLE_ID = 59698;
    private static final int BANDIT_CAMP_ID = 59699;
    /**
     * Collapses any run of whitespace to a single space in normalize.
     */
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Read-only view of the list built in the static block; its order is the insertion order and
     * decides which entry findTeleportById finds first and how ties fall in searchWith.
     */
    private static final List<PoiDefinition> teleports;
    /**
     * Each linked pair is stored in both directions, so either end finds the other; lookups depend
     * on PoiDefinition's equals and hashCode.
     */
    private static final Map<PoiDefinition, PoiDefinition> linkedTeleports = new HashMap<PoiDefinition, PoiDefinition>();
    /**
     * Indexed like the cities array; these entries are never added to teleports and are reached
     * only through getHomeTeleport and findTeleportById.
     */
    private static final PoiDefinition[] homeTeleports;
    /**
     * One entry per music area, in the order the areas were built, with duplicates removed.
     */
    private static final List<PoiDefinition> musicTracks;
    /**
     * Created with coordinates -1, -1 and not tied to any area, so they appear only in search
     * results, and only when a query matches their label or asks for the whole playlist.
     */
    private static final List<PoiDefinition> themeSongs = Arrays.asList(
            createSongTeleport(62, "Tutorial Island Theme"),
            createSongTeleport(47, "Xyren Wars Theme"),
            createSongTeleport(160, "Pest Control Theme"),
            createSongTeleport(473, "Fight Caves Theme"),
            createSongTeleport(994, "Inferno Theme"),
            createSongTeleport(157, "Wandering"),
            createSongTeleport(449, "Travelling"),
            createSongTeleport(2, "Lumbridge Prelude"),
            createSongTeleport(151, "Early Bells"),
            createSongTeleport(177, "Heading Out"),
            createSongTeleport(180, "Open Country"),
            createSongTeleport(60, "First Steps"),
            createSongTeleport(193, "Discovery"));
    /**
     * Disjoint rectangles, each pointing at its area's shared track; an earlier area keeps the
     * tiles it claimed over any area added later.
     */
    private static final List<MusicArea> musicAreas;
    /**
     * Declared above the static block so it is already set when addMapSpellTeleports runs there;
     * if it were moved below the block, that loop would read null.
     */
    private static final MapSpell[] mapSpells = MapSpell.values();
    /**
     * Cached once because values() returns a fresh array on every call, and findItemSource scans
     * this array on each lookup.
     */
    private static final ItemTeleportSource[] itemSources = ItemTeleportSource.values();

    private MinimapPois() {
    }

    static {
        // Insertion order matters: addDungeonWithExit removes and re-appends entries, and later
        // lookups return the first match in this order.
        List<PoiDefinition> loaded = new ArrayList<PoiDefinition>();
        // cities, cityX and cityY are parallel arrays of 41 entries each; a length mismatch throws
        // during class initialization and makes the whole class unusable.
        String[] cities = { "Edgeville", "Grand Exchange", "Draynor Village", "Rimmington", "Varrock", "Rellekka", "Lumbridge", "Falador", "Port Sarim", "Ardougne",
                "Catherby", "Yanille", "Seers' Village", "Burthorpe", "Taverley", "Al Kharid", "Camelot", "Barbarian Village", "Canifis", "Karamja",
                "Brimhaven", "Shilo Village", "Neitiznot", "Jatizso", "Miscellania", "Etceteria", "Pollnivneach", "Bedabin Camp", "Menaphos", "Nardah",
                "Port Phasmatys", "Mort'ton", "Tree Gnome Stronghold", "Tree Gnome Village", "Entrana", "Castle Wars", "Void Knight Outpost", "Duel Arena",
                "Barbarian Outpost", "Keldagrim", "Landman" };
        int[] cityX = { 3093, 3164, 3097, 2956, 3213, 2643, 3222, 2964, 3026, 2662,
                2808, 2606, 2725, 2899, 2898, 3293, 2757, 3087, 3495, 2907,
                2772, 2852, 2323, 2416, 2535, 2610, 3341, 3185, 3246, 3429,
                3687, 3489, 2461, 2525, 2834, 2441, 2658, 3362, 2554, 2937, 3795 };
        int[] cityY = { 3493, 3486, 3253, 3209, 3424, 3675, 3219, 3380, 3207, 3305,
                3433, 3093, 3485, 3547, 3427, 3184, 3478, 3415, 3477, 3150,
                3234, 2954, 3807, 3801, 3863, 3893, 2962, 3041, 2815, 2891,
                3502, 3288, 3443, 3167, 3335, 3090, 2660, 3265, 3568, 9999, 2844 };
        // Sized like cities, so index i of getHomeTeleport matches cities[i]; the Keldagrim slot
        // is skipped below and stays null.
        homeTeleports = new PoiDefinition[cities.length];
        for (int i = 0; i < cities.length; i++) {
            String city = cities[i];
            // Only Castle Wars and Duel Arena get a real type here; every other city is added as
            // TYPE_NONE.
            int cityType = city.equals("Castle Wars") || city.equals("Duel Arena") ? TYPE_MINIGAME_AREA : TYPE_NONE;
            addPoi(loaded, cityX[i], cityY[i], cityType, city);
            if (!city.equals("Keldagrim")) {
                // Home teleports are built alongside the city list but kept out of loaded, so they
                // never show up in searches.
                homeTeleports[i] = new PoiDefinition(cityX[i], cityY[i], TYPE_HOME_TELEPORT, "Home Teleport (" + city + ")", 0, HOME_TELEPORT_ID);
            }
        }
        addPoi(loaded, 2130, 3873, TYPE_NONE, "Lunar Isle");
        addPoi(loaded, 2710, 3463, TYPE_WORKSHOP, "Woodcutting");
addPoi(loaded, 2840, 3433, TYPE_WORKSHOP, "Catherby Fishing");
addPoi(loaded, 3025, 9739, TYPE_WORKSHOP, "Mining and Smithing");
addPoi(loaded, 2743, 3442, TYPE_WORKSHOP, "Fletching");
addPoi(loaded, 2662, 3307, TYPE_WORKSHOP, "Thieving");
addPoi(loaded, 2811, 3464, TYPE_WORKSHOP, "Herblore and Farming");
addPoi(loaded, 3084, 3410, TYPE_AGILITY, "Barbarian Village Agility");
// Several plain TYPE_DUNGEON entries here share a label with a later addDungeonWithExit call, for
// example Dragon Cave, Barbarian Dungeon, Smoke Dungeon and Varrock Dungeon; those calls remove
// them and put an entrance/exit pair at the end of the list instead.
addPoi(loaded, 3429, 3532, TYPE_DUNGEON, "Slayer Tower");
addPoi(loaded, 2976, 3240, TYPE_DUNGEON, "Dragon Cave");
addPoi(loaded, 3080, 3422, TYPE_DUNGEON, "Barbarian Dungeon");
addPoi(loaded, 3311, 2961, TYPE_DUNGEON, "Smoke Dungeon");
addPoi(loaded, 2772, 3620, TYPE_DUNGEON, "Rellekka Dungeon");
addPoi(loaded, 3232, 3346, TYPE_DUNGEON, "Varrock Dungeon");
        // Added directly instead of through addPoi, because addPoi has no way to pass the non-zero
        // fifth argument, which is the same slot addDungeonWithExit fills with a plane.
        loaded.add(new PoiDefinition(2885, 5332, TYPE_BOSS, "God Wars Dungeon", 2, TYPE_NONE));
        addPoi(loaded, 3307, 3145, TYPE_BOSS, "Kalphite Queen");
        addPoi(loaded, 2966, 4382, TYPE_BOSS, "Corporeal Beast");
        // This is TYPE_BOSS, so the Dragon Cave replacement below leaves it alone even though the
        // two sit next to each other; removal matches only TYPE_DUNGEON entries with the exact
        // same label.
        addPoi(loaded, 2977, 3240, TYPE_BOSS, "King Black Dragon");
        addPoi(loaded, 3036, 3723, TYPE_BOSS, "Chaos Elemental");
        addPoi(loaded, 3411, 3556, TYPE_BOSS, "Chronozon");
        addPoi(loaded, 2911, 5203, TYPE_BOSS, "Nex");
addPoi(loaded, 2675, 3715, TYPE_DUNGEON, "Rock Crabs");
addPoi(loaded, 2969, 3342, TYPE_DUNGEON, "White Knights");
addPoi(loaded, 3128, 3457, TYPE_DUNGEON, "Moss Giants");
addPoi(loaded, 2962, 3614, TYPE_DUNGEON, "Green Dragons level 13 Wilderness");
addPoi(loaded, 2651, 9487, TYPE_DUNGEON, "Giant Champions");
addPoi(loaded, 2893, 9790, TYPE_DUNGEON, "Blue Dragons");
addPoi(loaded, 2883, 9769, TYPE_DUNGEON, "Black Demons");
addPoi(loaded, 2615, 3331, TYPE_BANK, "Ardougne North Bank");
addPoi(loaded, 2656, 3283, TYPE_BANK, "Ardougne South Bank");
addPoi(loaded, 2809, 3442, TYPE_BANK, "Catherby Bank");
addPoi(loaded, 2445, 3083, TYPE_BANK, "Castle Wars Bank");
addPoi(loaded, 3147, 3449, TYPE_BANK, "Cooks' Guild Bank");
addPoi(loaded, 3094, 3246, TYPE_BANK, "Draynor Village Deposit Box");
addPoi(loaded, 3381, 3269, TYPE_BANK, "Duel Arena Bank");
addPoi(loaded, 2945, 3367, TYPE_BANK, "Falador West Bank");
addPoi(loaded, 3011, 3354, TYPE_BANK, "Falador East Bank");
addPoi(loaded, 3426, 2891, TYPE_BANK, "Nardah Bank");
addPoi(loaded, 2338, 3808, TYPE_BANK, "Neitiznot Bank");
addPoi(loaded, 3687, 3465, TYPE_BANK, "Port Phasmatys Bank");
addPoi(loaded, 2724, 3494, TYPE_BANK, "Seers' Village Bank");
addPoi(loaded, 2667, 2651, TYPE_BANK, "Void Knight Outpost Bank");
addPoi(loaded, 3253, 3419, TYPE_BANK, "Varrock East Bank");
addPoi(loaded, 3190, 3437, TYPE_BANK, "Varrock West Bank");
addPoi(loaded, 2842, 3539, TYPE_BANK, "White Wolf Mountain Bank");
addPoi(loaded, 2614, 3092, TYPE_BANK, "Yanille Bank");
addPoi(loaded, 3267, 3164, TYPE_BANK, "Al Kharid Bank");
addPoi(loaded, 2916, 3147, TYPE_BANK, "Brimhaven Bank");
addPoi(loaded, 3514, 3480, TYPE_BANK, "Canifis Bank");
addPoi(loaded, 3090, 3243, TYPE_BANK, "Draynor Village Bank");
addPoi(loaded, 3091, 3489, TYPE_BANK, "Edgeville Bank");
addPoi(loaded, 2620, 3893, TYPE_BANK, "Etceteria Bank");
addPoi(loaded, 3161, 3486, TYPE_BANK, "Grand Exchange Bank");
addPoi(loaded, 3231, 3238, TYPE_BANK, "Lumbridge Bank");
addPoi(loaded, 2533, 4715, TYPE_BANK, "Mage Arena Bank");
addPoi(loaded, 3000, 3144, TYPE_BANK, "Mudskipper Point Bank");
addPoi(loaded, 2647, 3658, TYPE_BANK, "Rellekka Bank");
addPoi(loaded, 2968, 3204, TYPE_BANK, "Rimmington Bank");
addPoi(loaded, 2851, 2953, TYPE_BANK, "Shilo Village Bank");
addPoi(loaded, 3314, 2801, TYPE_BANK, "Sophanem Bank");
addPoi(loaded, 2445, 5179, TYPE_BANK, "TzHaar Bank");
addPoi(loaded, 3316, 3175, TYPE_GENERIC, "Al Kharid Armour Shop");
addPoi(loaded, 3289, 3211, TYPE_GENERIC, "Al Kharid Gem Shop");
addPoi(loaded, 3315, 3180, TYPE_GENERIC, "Al Kharid General Store");
addPoi(loaded, 2683, 3324, TYPE_GENERIC, "Ardougne Rune Shop");
addPoi(loaded, 2803, 3429, TYPE_GENERIC, "Arhein's General Store");
addPoi(loaded, 3076, 3413, TYPE_GENERIC, "Barbarian Fishmonger");
addPoi(loaded, 3074, 3430, TYPE_GENERIC, "Barbarian Village Armour Shop");
addPoi(loaded, 3085, 3409, TYPE_GENERIC, "Barbarian Village Weapon Shop");
addPoi(loaded, 3499, 3506, TYPE_GENERIC, "Barker's Clothes Shop");
addPoi(loaded, 3097, 3257, TYPE_GENERIC, "Brian's Alternative Weapons");
addPoi(loaded, 2902, 3147, TYPE_GENERIC, "Brimhaven General Store");
addPoi(loaded, 2929, 3547, TYPE_GENERIC, "Burthorpe General Store");
addPoi(loaded, 2823, 3444, TYPE_GENERIC, "Catherby Archery Shop");
addPoi(loaded, 2976, 3749, TYPE_GENERIC, "Darren's Cape Shop");
addPoi(loaded, 3320, 3194, TYPE_GENERIC, "Dommik's Crafting Shop");
addPoi(loaded, 3286, 3922, TYPE_GENERIC, "Edmond's Cape Shop");
addPoi(loaded, 3030, 3833, TYPE_GENERIC, "Edward's Cape Shop");
addPoi(loaded, 3053, 3305, TYPE_GENERIC, "Falador Farming Shop");
addPoi(loaded, 2958, 3387, TYPE_GENERIC, "Falador General Store");
addPoi(loaded, 2945, 3334, TYPE_GENERIC, "Falador Mystic Robe Shop");
addPoi(loaded, 2976, 3383, TYPE_GENERIC, "Falador Tools Shop");
addPoi(loaded, 2974, 3373, TYPE_GENERIC, "Flynn's Pickaxe Shop");
addPoi(loaded, 3014, 3224, TYPE_GENERIC, "Gerrant's Fishing Shop");
addPoi(loaded, 2949, 3205, TYPE_GENERIC, "Grum's Rares");
addPoi(loaded, 2835, 3443, TYPE_GENERIC, "Harry's Fishing Shop");
addPoi(loaded, 2956, 3204, TYPE_GENERIC, "Hickton's Clothes Shop");
addPoi(loaded, 2998, 3646, TYPE_GENERIC, "Ian's Cape Shop");
addPoi(loaded, 3006, 3708, TYPE_GENERIC, "Larry's Cape Shop");
addPoi(loaded, 2840, 3549, TYPE_GENERIC, "Lidio's Food Shop");
addPoi(loaded, 2846, 3549, TYPE_GENERIC, "Lilly's Potion Shop");
addPoi(loaded, 3231, 3203, TYPE_GENERIC, "Lumbridge Axe Shop");
addPoi(loaded, 3195, 3231, TYPE_GENERIC, "Lumbridge Farming Shop");
addPoi(loaded, 3214, 3240, TYPE_GENERIC, "Lumbridge General Store");
addPoi(loaded, 3201, 3888, TYPE_GENERIC, "Neil's Cape Shop");
addPoi(loaded, 2339, 3798, TYPE_GENERIC, "Neitiznot General Store");
addPoi(loaded, 2661, 2649, TYPE_GENERIC, "Pest Control Rewards");
addPoi(loaded, 3657, 3476, TYPE_GENERIC, "Port Phasmatys General Store");
addPoi(loaded, 3029, 3248, TYPE_GENERIC, "Port Sarim Axe Shop");
addPoi(loaded, 3012, 3245, TYPE_GENERIC, "Port Sarim Jewellery Shop");
addPoi(loaded, 3015, 3258, TYPE_GENERIC, "Port Sarim Rune Shop");
addPoi(loaded, 3203, 3424, TYPE_GENERIC, "Randivor's Heraldry Shop");
addPoi(loaded, 2620, 3686, TYPE_GENERIC, "Rellekka Fishmonger");
addPoi(loaded, 2948, 3215, TYPE_GENERIC, "Rimmington General Store");
addPoi(loaded, 3239, 3612, TYPE_GENERIC, "Sam's Cape Shop");
addPoi(loaded, 2655, 3651, TYPE_GENERIC, "Sigmund's General Store");
addPoi(loaded, 3035, 3700, TYPE_GENERIC, "Simon's Cape Shop");
addPoi(loaded, 2666, 3692, TYPE_GENERIC, "Skulgrimen's Metal Shop");
addPoi(loaded, 3205, 3416, TYPE_GENERIC, "Thessalia's Milestone Capes");
addPoi(loaded, 2464, 5149, TYPE_GENERIC, "TzHaar-Hur-Lek Shop");
addPoi(loaded, 2479, 5145, TYPE_GENERIC, "TzHaar-Hur-Tel Shop");
addPoi(loaded, 2461, 5123, TYPE_GENERIC, "TzHaar-Mej-Roh Shop");
addPoi(loaded, 3232, 3424, TYPE_GENERIC, "Varrock Archery Shop");
addPoi(loaded, 3217, 3415, TYPE_GENERIC, "Varrock General Store");
addPoi(loaded, 3252, 3402, TYPE_GENERIC, "Varrock Rune Shop");
addPoi(loaded, 3206, 3397, TYPE_GENERIC, "Varrock Sword Shop");
addPoi(loaded, 2663, 2659, TYPE_GENERIC, "Void Knight Archery Shop");
addPoi(loaded, 2648, 2663, TYPE_GENERIC, "Void Knight General Store");
addPoi(loaded, 2657, 2652, TYPE_GENERIC, "Void Knight Rune Shop");
addPoi(loaded, 3052, 3584, TYPE_GENERIC, "William's Cape Shop");
addPoi(loaded, 2623, 3674, TYPE_GENERIC, "Yrsa's Clothing Shop");
addPoi(loaded, 3203, 3433, TYPE_GENERIC, "Zaff's Staff Shop");
addPoi(loaded, 3288, 3189, TYPE_GENERIC, "Zeke's Scimitar Shop");
addPoi(loaded, 2614, 3307, TYPE_ALTAR, "Ardougne Church Altar");
addPoi(loaded, 3243, 3206, TYPE_ALTAR, "Lumbridge Church Altar");
addPoi(loaded, 3253, 3486, TYPE_ALTAR, "North Varrock Altar");
addPoi(loaded, 3094, 3272, TYPE_WATER_PUMP, "Draynor Water Pump");
addPoi(loaded, 2947, 3382, TYPE_WATER_PUMP, "Falador Water Pump");
addPoi(loaded, 3238, 3434, TYPE_WATER_PUMP, "East Varrock Fountain");
addPoi(loaded, 2834, 3351, TYPE_FURNACE, "Entrana Furnace");
addPoi(loaded, 2976, 3368, TYPE_FURNACE, "Falador Furnace");
addPoi(loaded, 3226, 3256, TYPE_FURNACE, "Lumbridge Furnace");
addPoi(loaded, 3688, 3478, TYPE_FURNACE, "Port Phasmatys Furnace");
addPoi(loaded, 2616, 3666, TYPE_FURNACE, "Rellekka Furnace");
addPoi(loaded, 2856, 2967, TYPE_FURNACE, "Shilo Village Furnace");
addPoi(loaded, 3082, 3411, TYPE_WORKSHOP, "Barbarian Village Anvil");
addPoi(loaded, 3229, 3254, TYPE_WORKSHOP, "Lumbridge Anvil");
addPoi(loaded, 2620, 3663, TYPE_WORKSHOP, "Rellekka Anvil");
addPoi(loaded, 2712, 3495, TYPE_WORKSHOP, "Seers' Village Anvil");
addPoi(loaded, 3248, 3404, TYPE_WORKSHOP, "Varrock East Anvil");
addPoi(loaded, 3188, 3424, TYPE_WORKSHOP, "Varrock West Anvil");
addPoi(loaded, 2650, 2658, TYPE_WORKSHOP, "Void Knight Outpost Anvil");
addPoi(loaded, 3302, 3309, TYPE_WORKSHOP, "Al Kharid Mine");
addPoi(loaded, 3083, 3420, TYPE_WORKSHOP, "Barbarian Village Mine");
addPoi(loaded, 2940, 3283, TYPE_WORKSHOP, "Crafting Guild Mine");
addPoi(loaded, 3225, 3146, TYPE_WORKSHOP, "Lumbridge Swamp East Mine");
addPoi(loaded, 3145, 3147, TYPE_WORKSHOP, "Lumbridge Swamp West Mine");
addPoi(loaded, 2986, 3239, TYPE_WORKSHOP, "Rimmington Mine");
addPoi(loaded, 2823, 2999, TYPE_WORKSHOP, "Shilo Village Gem Rocks");
addPoi(loaded, 3285, 3368, TYPE_WORKSHOP, "Varrock East Mine");
addPoi(loaded, 3181, 3370, TYPE_WORKSHOP, "Varrock West Mine");
addPoi(loaded, 3184, 3226, TYPE_WORKSHOP, "Lumbridge Yews");
addPoi(loaded, 2727, 3501, TYPE_WORKSHOP, "Seers' Village Maples");
addPoi(loaded, 3209, 3503, TYPE_WORKSHOP, "Varrock Palace Yews");
// Each of these labels matches a later addDungeonWithExit call, so in the final list these entries
// exist only as entrance/exit pairs near the end.
addPoi(loaded, 3019, 3450, TYPE_DUNGEON, "Dwarven Mine North Entrance");
addPoi(loaded, 3097, 3468, TYPE_DUNGEON, "Edgeville Dungeon");
addPoi(loaded, 3116, 3452, TYPE_DUNGEON, "Edgeville Dungeon (Varrock Entrance)");
addPoi(loaded, 3017, 3849, TYPE_DUNGEON, "King Black Dragon Lair");
addPoi(loaded, 3069, 3856, TYPE_DUNGEON, "Lava Maze Dungeon");
addPoi(loaded, 2509, 3644, TYPE_DUNGEON, "Lighthouse Dungeon");
addPoi(loaded, 3209, 3216, TYPE_DUNGEON, "Lumbridge Castle Cellar");
addPoi(loaded, 2142, 3944, TYPE_DUNGEON, "Lunar Caves");
addPoi(loaded, 3018, 3339, TYPE_DUNGEON, "Mining Guild");
addPoi(loaded, 3008, 3150, TYPE_DUNGEON, "Asgarnian Ice Dungeon");
addPoi(loaded, 2884, 3397, TYPE_DUNGEON, "Taverley Dungeon");
addPoi(loaded, 2438, 5168, TYPE_MINIGAME_AREA, "Fight Caves");
        addPoi(loaded, 2399, 5177, TYPE_MINIGAME_AREA, "Fight Pits");
        addPoi(loaded, 2661, 2637, TYPE_MINIGAME_AREA, "Pest Control");
        addPoi(loaded, 2441, 5171, TYPE_MINIGAME_AREA, "Inferno Entrance");
        // A single ferry entry with no partner, so getLinkedTeleport returns null for it.
        addPoi(loaded, 2110, 3915, TYPE_FERRY, "Lunar Isle Lodestone");
        // Adds both ends as TYPE_FERRY and links each end to the other.
        addLinkedTeleportPair(loaded, "Rellekka Ferry to Neitiznot", 2643, 3709, "Neitiznot Ferry to Rellekka", 2310, 3781);
        addLinkedTeleportPair(loaded, "Rellekka Ferry to Waterbirth", 2629, 3693, "Waterbirth Ferry to Rellekka", 2548, 3758);
        // Unlinked, like the Lunar Isle lodestone above.
        addPoi(loaded, 3028, 3217, TYPE_FERRY, "Port Sarim Ferry to Karamja");
        // The helper order decides list order: skill points, then map spells, then the Lunar and
        // Bandit entries, then tablets, then dungeon pairs, and finally the four extra home
        // teleports.
        addSkillTeleports(loaded);
        addMapSpellTeleports(loaded);
        loaded.add(new PoiDefinition(2110, 3915, TYPE_HOME_TELEPORT, "Lunar Isle", 0, LUNAR_ISLE_ID));
        loaded.add(new PoiDefinition(3176, 2987, TYPE_HOME_TELEPORT, "Bandit Camp", 0, BANDIT_CAMP_ID));
        addCityTeleports(loaded);
        // Example: the plain "Barbarian Dungeon" entry at (3080, 3422) is removed, then an
        // entrance at (3081, 3420) and an exit labelled "Barbarian Dungeon (exit)" at (2884, 9797)
        // are appended and linked to each other.
        addDungeonWithExit(loaded, "Barbarian Dungeon", 3081, 3420, 0, 2884, 9797, 0);
        addDungeonWithExit(loaded, "Smoke Dungeon", 3310, 2962, 0, 3205, 9379, 0);
        addDungeonWithExit(loaded, "Fremennik Slayer Dungeon", 2796, 3614, 0, 2809, 10001, 0);
        addDungeonWithExit(loaded, "Karamja Volcano Dungeon", 2856, 3168, 0, 2856, 9569, 0);
        addDungeonWithExit(loaded, "Lumbridge Castle Cellar", 3209, 3216, 0, 3209, 9616, 0);
        addDungeonWithExit(loaded, "Edgeville Dungeon", 3097, 3468, 0, 3097, 9867, 0);
        addDungeonWithExit(loaded, "Edgeville Dungeon (Varrock Entrance)", 3116, 3452, 0, 3116, 9852, 0);
        addDungeonWithExit(loaded, "Dwarven Mine North Entrance", 3019, 3450, 0, 3019, 9850, 0);
        addDungeonWithExit(loaded, "Mining Guild", 3018, 3339, 0, 3018, 9739, 0);
        addDungeonWithExit(loaded, "Mining Guild Resource Dungeon", 3032, 9771, 0, 1040, 4575, 0);
        addDungeonWithExit(loaded, "Asgarnian Ice Dungeon", 3008, 3150, 0, 3008, 9550, 0);
        // The entrance and exit here use different plane values (0 and 2); the Queen's Lair call
        // below reverses them.
        addDungeonWithExit(loaded, "Kalphite Dungeon", 3309, 3145, 0, 3483, 9510, 2);
        addDungeonWithExit(loaded, "Kalphite Queen's Lair", 3509, 9497, 2, 3508, 9494, 0);
        addDungeonWithExit(loaded, "Dragon Cave", 2978, 3239, 0, 2737, 9506, 0);
        addDungeonWithExit(loaded, "Catherby Dungeon", 2840, 3456, 0, 2714, 9564, 0);
        addDungeonWithExit(loaded, "Varrock Dungeon", 3231, 3341, 0, 3169, 9572, 0);
        addDungeonWithExit(loaded, "Rune Essence Mine", 3082, 3399, 0, 2892, 4827, 0);
        addHomeTeleports(loaded);
        // Frozen only once every helper has added or removed its entries; any change after this
        // point throws.
        teleports = Collections.unmodifiableList(loaded);
        // Needs no teleport data, but it must come after the music fields it reads are set, and
        // musicTracks below depends on it.
        musicAreas = Collections.unmodifiableList(buildMusicAreas());
        List<PoiDefinition> tracks = new ArrayList<PoiDefinition>();
        // All rectangles of one area share a single track object, so this keeps exactly one track
        // per area that claimed any tiles.
        for (MusicArea area : musicAreas) {
            if (!tracks.contains(area.track)) {
                tracks.add(area.track);
            }
        }
        musicTracks = Collections.unmodifiableList(tracks);
    }

    /**
     * Every entry here goes through addPoi with the four-argument PoiDefinition constructor;
     * different labels can share a tile, for example Barbarian Assistance and Hundig.
     */
    private static void addSkillTeleports(List<PoiDefinition> loaded) {
        addPoi(loaded, 3078, 3438, TYPE_MINIGAME, "Barbarian Assistance");
        addPoi(loaded, 3186, 2984, TYPE_MINIGAME, "Desert War");
        addPoi(loaded, 3494, 3476, TYPE_MINIGAME, "Rest in Pieces");
        addPoi(loaded, 2926, 3443, TYPE_MINIGAME, "Wolf Whistle");
        addPoi(loaded, 3190, 3360, TYPE_GUILD, "Champions' Guild");
        addPoi(loaded, 3137, 3437, TYPE_GUILD, "Cooks' Guild");
        addPoi(loaded, 2933, 3289, TYPE_GUILD, "Crafting Guild");
        addPoi(loaded, 2607, 3403, TYPE_GUILD, "Fishing Guild");
        addPoi(loaded, 2894, 3501, TYPE_GUILD, "Heroes' Guild");
        addPoi(loaded, 2737, 3374, TYPE_GUILD, "Legends' Guild");
        addPoi(loaded, 2870, 3546, TYPE_GUILD, "Warriors' Guild");
        addPoi(loaded, 2589, 3077, TYPE_GUILD, "Wizards' Guild");
        addPoi(loaded, 3306, 3196, TYPE_SLAYER_MASTER, "Chaeldar the Slayer Master");
        addPoi(loaded, 2931, 3536, TYPE_SLAYER_MASTER, "Duradel the Slayer Master");
        addPoi(loaded, 3078, 3438, TYPE_SLAYER_MASTER, "Hundig the Slayer Master");
        addPoi(loaded, 2669, 3702, TYPE_SLAYER_MASTER, "Jossik the Slayer Master");
        addPoi(loaded, 3230, 3207, TYPE_SLAYER_MASTER, "Mazchna the Slayer Master");
        addPoi(loaded, 3108, 3500, TYPE_SLAYER_MASTER, "Vannaka the Slayer Master");
        addPoi(loaded, 3085, 3483, TYPE_SLAYER_MASTER, "Edgeville Slayer Masters");
        addPoi(loaded, 3316, 3203, TYPE_FARMING, "Al Kharid Tree Patch");
        addPoi(loaded, 2810, 3464, TYPE_FARMING, "Catherby Farming Patches");
        addPoi(loaded, 2861, 3434, TYPE_FARMING, "Catherby Tree Patch");
        addPoi(loaded, 3004, 3373, TYPE_FARMING, "Falador Park Tree Patch");
        addPoi(loaded, 3193, 3231, TYPE_FARMING, "Lumbridge Tree Patch");
        addPoi(loaded, 2941, 3222, TYPE_FARMING, "Rimmington Tree Patch");
        addPoi(loaded, 3055, 3308, TYPE_FARMING, "South Falador Farming Patches");
        addPoi(loaded, 3229, 3459, TYPE_FARMING, "Varrock Tree Patch");
        addPoi(loaded, 2551, 3554, TYPE_AGILITY, "Barbarian Outpost Agility Course");
        addPoi(loaded, 3004, 3937, TYPE_AGILITY, "Wilderness Agility Course");
        addPoi(loaded, 2906, 3148, TYPE_AGILITY, "Brimhaven Agility Arena");
        addPoi(loaded, 3298, 3265, TYPE_HUNTER, "Al Kharid Hunter Tracking");
        addPoi(loaded, 2740, 3154, TYPE_HUNTER, "Brimhaven Hunter Tracking");
        addPoi(loaded, 2792, 3462, TYPE_HUNTER, "Catherby Hunter Tracking");
        addPoi(loaded, 3121, 3482, TYPE_HUNTER, "Grand Exchange Hunter Tracking");
        addPoi(loaded, 2389, 3864, TYPE_HUNTER, "Neitiznot Hunter Tracking");
        addPoi(loaded, 2727, 3782, TYPE_HUNTER, "Rellekka Hunter Tracking");
        addPoi(loaded, 3306, 3244, TYPE_SUMMONING, "North Al Kharid Summoning Obelisk");
        addPoi(loaded, 2533, 3255, TYPE_SUMMONING, "Ardougne Battlefield Summoning Obelisk");
        addPoi(loaded, 2527, 3360, TYPE_SUMMONING, "Combat Training Camp Summoning Obelisk");
        addPoi(loaded, 2606, 3854, TYPE_SUMMONING, "Etceteria Summoning Obelisk");
        addPoi(loaded, 2593, 3423, TYPE_SUMMONING, "Fishing Guild Summoning Obelisk");
        addPoi(loaded, 2521, 3055, TYPE_SUMMONING, "Gu'Tanoth Charged Summoning Obelisk");
        addPoi(loaded, 2415, 3796, TYPE_SUMMONING, "Jatizso Summoning Obelisk");
        addPoi(loaded, 2848, 3161, TYPE_SUMMONING, "Karamja Volcano Summoning Obelisk");
        addPoi(loaded, 2516, 3591, TYPE_SUMMONING, "Lighthouse Approach Summoning Obelisk");
        addPoi(loaded, 2318, 3805, TYPE_SUMMONING, "Neitiznot Summoning Obelisk");
        addPoi(loaded, 2716, 3211, TYPE_SUMMONING, "East Port Khazard Charged Summoning Obelisk");
        addPoi(loaded, 2674, 3640, TYPE_SUMMONING, "South Rellekka Summoning Obelisk");
        addPoi(loaded, 3301, 3112, TYPE_SUMMONING, "Shantay Pass Summoning Obelisk");
        addPoi(loaded, 2851, 3027, TYPE_SUMMONING, "North Shilo Village Summoning Obelisk");
        addPoi(loaded, 2820, 2967, TYPE_SUMMONING, "West Shilo Village Summoning Obelisk");
        addPoi(loaded, 3325, 2803, TYPE_SUMMONING, "Sophanem Summoning Obelisk");
        addPoi(loaded, 2458, 3442, TYPE_SUMMONING, "Tree Gnome Stronghold Summoning Obelisk");
        addPoi(loaded, 2626, 3155, TYPE_SUMMONING, "South Port Khazard Summoning Obelisk");
}

    static PoiDefinition getTeleport(int index) {
        return index >= 0 && index < teleports.size() ? teleports.get(index) : null;
    }

    /**
     * Action ids 59800..59826 must line up with the button ranges in ItemTeleportSource; for
     * example 59806..59809 fall inside the GLORY range, so getItemSourceName and
     * isItemSourceActive use these ids to find their source.
     */
    private static void addCityTeleports(List<PoiDefinition> loaded) {
        addTabletTeleport(loaded, 59800, 3211, 3422, "Varrock");
        addTabletTeleport(loaded, 59801, 3221, 3218, "Lumbridge");
        addTabletTeleport(loaded, 59802, 2964, 3378, "Falador");
        addTabletTeleport(loaded, 59803, 2757, 3478, "Camelot");
        addTabletTeleport(loaded, 59804, 2662, 3305, "Ardougne");
        addTabletTeleport(loaded, 59805, 3085, 3490, "Edgeville");
        addTabletTeleport(loaded, 59806, 3085, 3490, "Edgeville");
        addTabletTeleport(loaded, 59807, 2954, 3208, "Rimmington");
        addTabletTeleport(loaded, 59808, 3091, 3248, "Draynor Village");
        addTabletTeleport(loaded, 59809, 3024, 3204, "Port Sarim");
        addTabletTeleport(loaded, 59810, 2440, 3088, "Castle Wars");
        addTabletTeleport(loaded, 59811, 3362, 3265, "Duel Arena");
        addTabletTeleport(loaded, 59812, 2431, 5170, "Obsidian Caves");
        addTabletTeleport(loaded, 59813, 2658, 3656, "Rellekka");
        addTabletTeleport(loaded, 59814, 3069, 3648, "Revenants Dungeon (Wilderness)");
        addTabletTeleport(loaded, 59815, 2884, 4372, "Corporeal Beast");
        addTabletTeleport(loaded, 59816, 2908, 3146, "Karamja Agility Arena");
        addTabletTeleport(loaded, 59817, 2323, 3807, "Neitiznot Island");
        addTabletTeleport(loaded, 59818, 2791, 3614, "Fremennik Slayer Dungeon");
        addTabletTeleport(loaded, 59819, 3231, 3345, "Varrock Slayer Dungeon");
        addTabletTeleport(loaded, 59820, 2905, 3723, "God Wars Dungeon Entrance");
        addTabletTeleport(loaded, 59821, 3428, 3525, "Slayer Tower");
        addTabletTeleport(loaded, 59822, 2657, 2659, "Void Knight Outpost");
        addTabletTeleport(loaded, 59823, 2906, 3149, "Karamja Store");
        addTabletTeleport(loaded, 59824, 2892, 3541, "Burthorpe");
        addTabletTeleport(loaded, 59825, 3428, 3525, "Slayer Tower");
        addTabletTeleport(loaded, 59826, 3035, 4501, "Rainbow Afro");
    }

    /**
     * Every item-based destination becomes TYPE_TABLET, including sources that are not tablets,
     * and its action id goes in the last constructor argument.
     */
    private static void addTabletTeleport(List<PoiDefinition> loaded, int actionId, int worldX, int worldY, String label) {
        loaded.add(new PoiDefinition(worldX, worldY, TYPE_TABLET, label, 0, actionId));
    }

    /**
     * Linear scan over inclusive button ranges; the first source whose range contains the id wins,
     * and ids outside 59800..59826 give null.
     */
    private static ItemTeleportSource findItemSource(int actionId) {
        for (ItemTeleportSource source : itemSources) {
            if (actionId >= source.firstButton && actionId <= source.lastButton) {
                return source;
            }
        }
        return null;
    }

    /**
     * Returns null when the id is outside every item button range.
     */
    public static String getItemSourceName(int actionId) {
        ItemTeleportSource source = findItemSource(actionId);
        return source == null ? null : source.name;
    }

    /**
     * Checks the source's equipment slot first, then, except for RAINBOW_AFRO, every inventory
     * slot; returns false if the id has no source or the interface cache is null.
     */
    public static boolean isItemSourceActive(int actionId) {
        ItemTeleportSource source = findItemSource(actionId);
        if (source == null || Widget.widgets == null) {
            return false;
        }
        Widget[] interfaces = Widget.widgets;
        // 1688 is the equipment container, 3214 the inventory
        if (interfaces.length > 1688 && source.isUnlocked(interfaces[1688], source.equipmentSlot)) {
            return true;
        }
        // RAINBOW_AFRO is accepted only when worn, so it never reaches the inventory scan.
        if (source == ItemTeleportSource.RAINBOW_AFRO || interfaces.length <= 3214) {
            return false;
        }
        Widget inventory = interfaces[3214];
        if (inventory == null || inventory.itemIds == null) {
            return false;
        }
        // Any single matching slot is enough; for sources with an equipment slot, isUnlocked also
        // requires an amount of exactly 1 here.
        for (int slot = 0; slot < inventory.itemIds.length; slot++) {
            if (source.isUnlocked(inventory, slot)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for an out-of-range index and also for the Keldagrim index, which was never
     * filled.
     */
    public static PoiDefinition getHomeTeleport(int index) {
        if (index < 0 || index >= homeTeleports.length) {
            return null;
        }
        return homeTeleports[index];
    }

    /**
     * These four are added to the searchable list with their own ids 41001..41004, separate from
     * the HOME_TELEPORT_ID entries in homeTeleports.
     */
    private static void addHomeTeleports(List<PoiDefinition> loaded) {
        loaded.add(new PoiDefinition(3087, 3415, TYPE_HOME_TELEPORT, "Barbarian Village", 0, 41001));
        loaded.add(new PoiDefinition(3163, 3486, TYPE_HOME_TELEPORT, "Grand Exchange", 0, 41002));
        loaded.add(new PoiDefinition(3292, 3177, TYPE_HOME_TELEPORT, "Al Kharid", 0, 41003));
        loaded.add(new PoiDefinition(2998, 3375, TYPE_HOME_TELEPORT, "Falador", 0, 41004));
    }

    /**
     * Uses the four-argument constructor, so the entry gets no action id or plane argument from
     * this helper.
     */
    private static void addPoi(List<PoiDefinition> loaded, int worldX, int worldY, int type, String label) {
        loaded.add(new PoiDefinition(worldX, worldY, type, label));
    }

    // Replaces any plain dungeon entry of the same name with a linked entrance/exit pair
    private static void addDungeonWithExit(List<PoiDefinition> loaded, String label, int entranceX, int entranceY, int entrancePlane, int exitX, int exitY,
            int exitPlane) {
        // Only TYPE_DUNGEON entries with the identical label are dropped, so a TYPE_BOSS or
        // differently spelled entry at the same spot remains.
        loaded.removeIf(poi -> poi.type == TYPE_DUNGEON && poi.label.equals(label));
        // The exit gets the same label with " (exit)" appended and the exit plane; both ends pass
        // TYPE_NONE in the last slot.
        linkTeleports(loaded, new PoiDefinition(entranceX, entranceY, TYPE_DUNGEON, label, entrancePlane, TYPE_NONE), new PoiDefinition(exitX, exitY, TYPE_DUNGEON,
                label + " (exit)", exitPlane, TYPE_NONE));
    }

    private static void addLinkedTeleportPair(List<PoiDefinition> loaded, String firstLabel, int firstX, int firstY, String secondLabel, int secondX,
                                              int secondY) {
        // Both ends are TYPE_FERRY and use the four-argument constructor, so no plane or id is
        // given.
        linkTeleports(loaded, new PoiDefinition(firstX, firstY, TYPE_FERRY, firstLabel), new PoiDefinition(secondX, secondY, TYPE_FERRY, secondLabel));
    }

    /**
     * Appends both ends to the list in order and records the link in both directions; calling it
     * again with equal definitions overwrites the map entries.
     */
    private static void linkTeleports(List<PoiDefinition> loaded, PoiDefinition first, PoiDefinition second) {
        loaded.add(first);
        loaded.add(second);
        linkedTeleports.put(first, second);
        linkedTeleports.put(second, first);
    }

    /**
     * Returns null for any entry that was not created through linkTeleports.
     */
    static PoiDefinition getLinkedTeleport(PoiDefinition entrance) {
        return linkedTeleports.get(entrance);
    }

    /**
     * Returns the unmodifiable view built in the static block.
     */
    public static List<PoiDefinition> getTeleports() {
        return teleports;
    }

    /**
     * The action id for each spell is SPELL_ID_BASE plus its position in mapSpells, so reordering
     * or inserting MapSpell constants changes the ids of every later spell.
     */
    private static void addMapSpellTeleports(List<PoiDefinition> loaded) {
        for (int i = 0; i < mapSpells.length; i++) {
            MapSpell spell = mapSpells[i];
            loaded.add(new PoiDefinition(spell.x, spell.y, TYPE_MAP_SPELL, spell.name, 0, SPELL_ID_BASE + i));
        }
    }

    /**
     * Example: action id 59703 gives index 3, which is CAMELOT; 59718 or anything below 59700
     * gives null.
     */
    private static MapSpell findMapSpell(int actionId) {
        int index = actionId - SPELL_ID_BASE;
        return index < 0 || index >= mapSpells.length ? null : mapSpells[index];
    }

    /**
     * Like the other spell getters, returns -1 when the id is not a map spell id.
     */
    public static int getSpellWidget(int actionId) {
        MapSpell spell = findMapSpell(actionId);
        return spell == null ? -1 : spell.widget;
    }

    public static int getSpellBook(int actionId) {
        MapSpell spell = findMapSpell(actionId);
        return spell == null ? -1 : spell.book;
    }

    public static int getSpellLevel(int actionId) {
        MapSpell spell = findMapSpell(actionId);
        return spell == null ? -1 : spell.level;
    }

    /**
     * Returns the enum's own array, so changes made by a caller would be seen by every later call;
     * returns null for ids that are not spells.
     */
    public static int[] getSpellRunes(int actionId) {
        MapSpell spell = findMapSpell(actionId);
        return spell == null ? null : spell.runes;
    }

    /**
     * Negative ids always give null; HOME_TELEPORT_ID goes straight to the first home teleport
     * (Edgeville); any other id takes the first entry in list order whose poiId matches.
     */
    public static PoiDefinition findTeleportById(int actionId) {
        if (actionId < 0) {
            return null;
        }
        if (actionId == HOME_TELEPORT_ID) {
            return getHomeTeleport(0);
        }
        for (PoiDefinition teleport : teleports) {
            if (teleport.poiId == actionId) {
                return teleport;
            }
        }
        return null;
    }

    /**
     * Read-only list with one track per music area, in the order the areas were built.
     */
    static List<PoiDefinition> getMusicTracks() {
        return musicTracks;
    }

    /**
     * Read-only list of the disjoint music rectangles; earlier entries had priority when tiles
     * were claimed.
     */
    static List<MusicArea> getMusicAreas() {
        return musicAreas;
    }

    /**
     * Coordinates -1, -1 and a one-element track array, so searchWith treats theme songs as single
     * tracks and does not expand them.
     */
    private static PoiDefinition createSongTeleport(int trackId, String label) {
        return new PoiDefinition(-1, -1, label, new int[] { trackId });
    }

    /**
     * Every track id in an area with more than one track must have a case here; otherwise
     * searchWith throws while building labels, even for queries that would not match that area.
     */
    private static String getRotationSongName(int trackId) {
        switch (trackId) {
            case 92:
                return "Jungle Hunt";
            case 114:
                return "Karamja Coast";
            case 123:
                return "Al Kharid Dunes";
            case 172:
                return "Karamja Volcano";
            case 174:
                return "Desert Winds";
            default:
                throw new IllegalArgumentException("Expected a selectable rotation song");
        }
    }

    /**
     * Order is priority: each area claims only tiles that no earlier area claimed, so a specific
     * area has to be added before a broader one that overlaps it.
     */
    private static List<MusicArea> buildMusicAreas() {
        List<MusicArea> areas = new ArrayList<MusicArea>();
        addMusicArea(areas, "Rellekka", 2643, 3675, new int[] {183}, createRect(2581, 3582, 2804, 3739));
        addMusicArea(areas, "Fremennik Slayer Dungeon", 2736, 10010, new int[] {10}, createRect(2686, 9981, 2799, 10119));
        addMusicArea(areas, "Graardor Cave", 3244, 9572, new int[] {133}, createRect(3136, 9536, 3264, 9601));
        addMusicArea(areas, "Lumbridge", 3222, 3219, new int[] {76}, createRect(3180, 3191, 3265, 3302));
        addMusicArea(areas, "Camelot and Seers' Village", 2757, 3478, new int[] {104}, createRect(2688, 3426, 2784, 3520));
        addMusicArea(areas, "Ardougne", 2662, 3305, new int[] {99}, createRect(2558, 3258, 2699, 3370));
        addMusicArea(areas, "West Catherby", 2809, 3442, new int[] {74}, createRect(2785, 3415, 2827, 3492));
        // Two regions for one area; if they overlapped, the first one listed would keep the shared
        // tiles.
        addMusicArea(areas, "East Catherby", 2840, 3433, new int[] {119},
                createRect(2828, 3451, 2842, 3492), createRect(2828, 3415, 2863, 3450));
        addMusicArea(areas, "Mudskipper Point", 3000, 3144, new int[] {119}, createRect(2980, 3103, 3035, 3162));
        addMusicArea(areas, "Smoke Dungeon", 3275, 9369, new int[] {499}, createRect(3200, 9344, 3327, 9407));
        addMusicArea(areas, "Void Knight Outpost", 2658, 2660, new int[] {185}, createRect(2641, 2636, 2674, 2689));
        addMusicArea(areas, "Slayer Tower", 3429, 3555, new int[] {87}, createRect(3404, 3529, 3453, 3580));
        addMusicArea(areas, "Greya Dungeon", 2695, 9442, new int[] {179}, createRect(2621, 9406, 2754, 9599));
        addMusicArea(areas, "Dagannoth Cave", 2442, 10159, new int[] {87}, createRect(2437, 10116, 2554, 10174));
        addMusicArea(areas, "Draynor Village", 3097, 3253, new int[] {3}, createRect(3069, 3208, 3111, 3290));
        addMusicArea(areas, "West Falador", 2964, 3380, new int[] {72}, createRect(2935, 3309, 3026, 3398));
        addMusicArea(areas, "East Falador", 3044, 3356, new int[] {15}, createRect(3027, 3315, 3065, 3398));
        addMusicArea(areas, "Dwarven Mine", 3025, 9739, new int[] {15}, createRect(2950, 9730, 3070, 9860));
        addMusicArea(areas, "Rimmington", 2956, 3209, new int[] {12}, createRect(2908, 3185, 2992, 3262));
        addMusicArea(areas, "Port Sarim", 3026, 3207, new int[] {163}, createRect(3006, 3174, 3064, 3266));
        addMusicArea(areas, "Asgarnian Ice Dungeon", 3047, 9570, new int[] {87}, createRect(2980, 9535, 3070, 9600));
        // Two tracks, so searchWith adds one rotation entry per track as well as the area entry
        // itself.
        addMusicArea(areas, "Al Kharid and Duel Arena", 3293, 3184, new int[] {123, 174},
                createRect(3257, 3115, 3335, 3325), createRect(3335, 3204, 3393, 3286));
        // These rectangles overlap each other, which is fine because addMusicArea drops tiles
        // already claimed by earlier regions of the same call.
        List<Rect> kharidianDesert = new ArrayList<Rect>(Arrays.asList(
                createRect(3130, 2810, 3520, 3133),
                createRect(3333, 3134, 3520, 3180),
                createRect(3331, 3137, 3520, 3140),
                createRect(3314, 3106, 3520, 3135)));
        // Cut before the area is added, so those tiles stay free for a later area or belong to
        // none.
        subtractRect(kharidianDesert, createRect(3294, 3116, 3310, 3133));
        addMusicArea(areas, "Kharidian Desert", 3341, 2962, new int[] {123, 174},
                kharidianDesert.toArray(new Rect[0]));
        addMusicArea(areas, "Slash Bash Cave", 3233, 9315, new int[] {123, 174},
                createRect(3227, 9310, 3239, 9320));
        addMusicArea(areas, "Taverley Dungeon", 2883, 9769, new int[] {336}, createRect(2812, 9671, 2970, 9860));
        addMusicArea(areas, "Edgeville", 3093, 3493, new int[] {98}, createRect(3069, 3465, 3129, 3519));
        addMusicArea(areas, "Barbarian Village", 3087, 3415, new int[] {141}, createRect(3071, 3386, 3107, 3464));
        addMusicArea(areas, "Barbarian Outpost", 2554, 3568, new int[] {66}, createRect(2510, 3531, 2558, 3596));
        addMusicArea(areas, "Cooks' Guild and Training Ground", 3137, 3437, new int[] {336}, createRect(3108, 3391, 3173, 3467));
        addMusicArea(areas, "Hill Giants Cave", 3117, 9833, new int[] {336}, createRect(3090, 9820, 3188, 10000));
        addMusicArea(areas, "Varrock", 3213, 3424, new int[] {125}, createRect(3174, 3399, 3262, 3492), createRect(3182, 3382, 3288, 3398));
        addMusicArea(areas, "Barrows Tunnels", 3550, 9694, new int[] {381}, createRect(3524, 9667, 3579, 9722));
        addMusicArea(areas, "Barrows", 3565, 3290, new int[] {380}, createRect(3532, 3268, 3583, 3327));
        addMusicArea(areas, "Canifis", 3495, 3477, new int[] {156}, createRect(3471, 3464, 3515, 3515));
        addMusicArea(areas, "Morytania Swamp", 3489, 3288, new int[] {337}, createRect(3415, 3145, 3718, 3584));
        addMusicArea(areas, "Rune Essence Mine", 2907, 4832, new int[] {57}, createRect(2880, 4800, 2940, 4860));
        addMusicArea(areas, "TzHaar City", 2445, 5179, new int[] {469}, createRect(2330, 5120, 2560, 5240));
        addMusicArea(areas, "Burthorpe", 2899, 3547, new int[] {191}, createRect(2835, 3504, 2936, 3578));
        // The same fixed cut-outs are removed from each of the three bands, leaving those tiles
        // out of all three.
        addMusicArea(areas, "Southern Wilderness", 3238, 3610, new int[] {169},
                withExclusions(createRect(2941, 3524, 3389, 3663)));
        addMusicArea(areas, "Central Wilderness", 3199, 3824, new int[] {48},
                withExclusions(createRect(2941, 3664, 3389, 3901)));
        addMusicArea(areas, "Deep Wilderness", 3156, 3937, new int[] {13},
                withExclusions(createRect(2941, 3902, 3389, 3975), createRect(2850, 3910, 2940, 3960)));
        addMusicArea(areas, "Wilderness Dungeon Entrance", 3081, 10062, new int[] {169}, createRect(3010, 10055, 3135, 10072));
        addMusicArea(areas, "Wilderness Dungeon", 3066, 10126, new int[] {48}, createRect(3010, 10073, 3135, 10175));
        // Kept as a variable because it is both cut from Trollheim and added on its own as the
        // Brimhaven area.
        Rect brimhaven = createRect(2700, 3140, 2815, 3223);
        List<Rect> trollheim = new ArrayList<Rect>(Collections.singletonList(createRect(2730, 2944, 2965, 3770)));
        // Trollheim is added first and would otherwise keep the overlap 2730..2815 by 3140..3223,
        // leaving Brimhaven only columns 2700..2729.
        subtractRect(trollheim, brimhaven);
        addMusicArea(areas, "Trollheim", 2883, 3667, new int[] {121}, trollheim.toArray(new Rect[0]));
        addMusicArea(areas, "Brimhaven", 2779, 3174, new int[] {58}, brimhaven);
        addMusicArea(areas, "Brimhaven Agility Arena", 2781, 9573, new int[] {58},
                createRect(2759, 9544, 2807, 9592));
        // Three rotation tracks; Mudskipper Point, Rimmington and Port Sarim came earlier, so
        // Karamja gets only what they left of this rectangle.
        addMusicArea(areas, "Karamja", 2974, 3163, new int[] {114, 172, 92},
                createRect(2816, 3130, 3146, 3210));
        return areas;
    }

    /**
     * Copies the given regions into a new list, so the caller's array is not changed, then removes
     * six fixed rectangles from them.
     */
    private static Rect[] withExclusions(Rect... raw) {
        List<Rect> cleaned = new ArrayList<Rect>(Arrays.asList(raw));
        subtractRect(cleaned, createRect(3082, 3565, 3093, 3576));
        subtractRect(cleaned, createRect(3005, 3524, 3025, 3543));
        subtractRect(cleaned, createRect(2996, 3524, 3033, 3528));
        subtractRect(cleaned, createRect(2996, 3524, 3004, 3537));
        subtractRect(cleaned, createRect(3026, 3528, 3029, 3533));
        subtractRect(cleaned, createRect(2932, 3673, 2951, 3695));
        return cleaned.toArray(new Rect[0]);
    }

    // Earlier areas keep priority: only the parts of the regions not yet claimed are added.
    // The track's waypoint is the given location if it lies inside, else the centre of the largest part.
    private static void addMusicArea(List<MusicArea> areas, String name, int locationX, int locationY, int[] trackIds, Rect... regions) {
        // Tiles this area has taken so far, used so that a later region of the same call cannot
        // claim them again.
        List<Rect> claimed = new ArrayList<Rect>();
        for (Rect region : regions) {
            // Each region starts whole and is cut first by all earlier areas (a MusicArea is
            // itself a Rect) and then by this call's earlier regions.
            List<Rect> unassigned = new ArrayList<Rect>(Collections.singletonList(region));
            for (MusicArea existing : areas) {
                subtractRect(unassigned, existing);
            }
            for (Rect justAdded : claimed) {
                subtractRect(unassigned, justAdded);
            }
            claimed.addAll(unassigned);
        }
        // An area fully covered by earlier ones is skipped without a warning and gets no track, so
        // it never appears in musicTracks or in search.
        if (claimed.isEmpty()) {
            return;
        }
        // Used only as a fallback for the waypoint when the given location is not inside the
        // claimed tiles.
        Rect largest = Collections.max(claimed, Comparator.comparingInt(Rect::area));
        boolean locationInside = false;
        for (Rect rect : claimed) {
            if (rect.contains(locationX, locationY)) {
                locationInside = true;
                break;
            }
        }
        // Integer midpoint of the largest part; for example a part spanning x 3130..3520 and y
        // 2810..3133 gives the waypoint (3325, 2971).
        int waypointX = locationInside ? locationX : (largest.x1 + largest.x2) / 2;
        int waypointY = locationInside ? locationY : (largest.y1 + largest.y2) / 2;
        // A single track object is shared by every rectangle of the area, which is what lets the
        // static block remove duplicates with contains.
        PoiDefinition track = new PoiDefinition(waypointX, waypointY, name + " Music", trackIds);
        for (Rect rect : claimed) {
            areas.add(new MusicArea(rect, track));
        }
    }

    // Removes the overlap with cut from every rect, splitting each overlapped rect into up to four remainders
    private static void subtractRect(List<Rect> rects, Rect cut) {
        // Goes backwards so that remainders appended to the end are never checked again against
        // the same cut, and removing index i does not shift any element still to be visited.
        for (int i = rects.size() - 1; i >= 0; i--) {
            Rect rect = rects.get(i);
            int overlapLeft = Math.max(rect.x1, cut.x1);
            int overlapBottom = Math.max(rect.y1, cut.y1);
            int overlapRight = Math.min(rect.x2, cut.x2);
            int overlapTop = Math.min(rect.y2, cut.y2);
            // Bounds are inclusive, so rectangles that only touch at one row or column still count
            // as overlapping.
            if (overlapLeft <= overlapRight && overlapBottom <= overlapTop) {
                rects.remove(i);
                // Bottom and top strips span the full width, and the left and right strips cover
                // only the overlap rows, so the pieces never overlap; for example cutting
                // (3,3,5,5) from (0,0,10,10) leaves (0,0,10,2), (0,6,10,10), (0,3,2,5) and
                // (6,3,10,5).
                if (rect.y1 < overlapBottom) {
                    rects.add(createRect(rect.x1, rect.y1, rect.x2, overlapBottom - 1));
                }
                if (rect.y2 > overlapTop) {
                    rects.add(createRect(rect.x1, overlapTop + 1, rect.x2, rect.y2));
                }
                if (rect.x1 < overlapLeft) {
                    rects.add(createRect(rect.x1, overlapBottom, overlapLeft - 1, overlapTop));
                }
                if (rect.x2 > overlapRight) {
                    rects.add(createRect(overlapRight + 1, overlapBottom, rect.x2, overlapTop));
                }
            }
        }
    }

    /**
     * Does not check that x1 <= x2 and y1 <= y2; subtractRect only ever creates pieces with valid
     * bounds.
     */
    private static Rect createRect(int x1, int y1, int x2, int y2) {
        return new Rect(x1, y1, x2, y2);
    }

    /**
     * Returns the entry searchWith ranks best, or null when nothing matches or the query
     * normalizes to empty.
     */
    public static PoiDefinition findTeleport(String query) {
        List<PoiDefinition> matches = searchTeleports(query);
        return matches.isEmpty() ? null : matches.get(0);
    }

    static List<PoiDefinition> searchTeleports(String query) {
        return searchWith(query, null);
    }

    /**
     * Results are gathered in a fixed order (pinned, teleports, music tracks, theme songs,
     * markers) and then sorted by match rank; the stable sort keeps that order among entries with
     * the same rank.
     */
    static List<PoiDefinition> searchWith(String query, PoiDefinition pinned) {
        String normalizedQuery = normalize(query);
        // A blank or null query returns an immutable empty list, while every other path returns a
        // new ArrayList.
        if (normalizedQuery.isEmpty()) {
            return Collections.emptyList();
        }
        List<PoiDefinition> results = new ArrayList<PoiDefinition>();
        Set<String> anchoredLabels = new HashSet<String>();
        // The pinned entry goes first, and only when its label matches; it is not deduplicated
        // against an equal entry in teleports.
        if (pinned != null && normalize(pinned.getLabel()).contains(normalizedQuery)) {
            results.add(pinned);
        }
        for (PoiDefinition teleport : teleports) {
            String label = normalize(teleport.getLabel());
            if (!label.contains(normalizedQuery)) {
                continue;
            }
            // Records teleport labels so that a marker with the same normalized name is not listed
            // twice.
            anchoredLabels.add(label);
            results.add(teleport);
        }
        // The exact queries "songs" or "music" list every track and theme song; those labels
        // usually do not contain the query, so they rank last.
        boolean playlistSearch = normalizedQuery.equals("songs") || normalizedQuery.equals("music");
        for (PoiDefinition song : musicTracks) {
            if (playlistSearch || normalize(song.getLabel()).contains(normalizedQuery)) {
                results.add(song);
            }
            // For areas with several tracks, one entry per track is added on top of the area
            // entry, each with a single track id and the area's waypoint.
            if (song.extraIds.length <= 1) {
                continue;
            }
            for (int trackId : song.extraIds) {
                // Example: track 174 in the Al Kharid area gives "Desert Winds · Al Kharid and
                // Duel Arena Music".
                String itemLabel = getRotationSongName(trackId) + " \u00b7 " + song.getLabel();
                if (playlistSearch || normalize(itemLabel).contains(normalizedQuery)) {
                    results.add(new PoiDefinition(song.worldX, song.worldY, itemLabel, new int[] { trackId }));
                }
            }
        }
        for (PoiDefinition themeSong : themeSongs) {
            if (!playlistSearch && !normalize(themeSong.getLabel()).contains(normalizedQuery)) {
                continue;
            }
            results.add(themeSong);
        }
        // Markers are matched after '/' is replaced with spaces, and skipped when a teleport
        // already has the same normalized label.
        for (NamedPosition marker : MapLabels.positions) {
            String label = marker.getName().replace('/', ' ');
            String normalizedLabel = normalize(label);
            if (!normalizedLabel.contains(normalizedQuery) || anchoredLabels.contains(normalizedLabel)) {
                continue;
            }
            results.add(new PoiDefinition(marker.getX(), marker.getY(), TYPE_NONE, label));
        }
        // List.sort is stable, so entries with equal rank stay in the order they were collected.
        results.sort(Comparator.comparingInt(poi -> matchRank(normalize(poi.getLabel()), normalizedQuery)));
        return results;
    }

    /**
     * Example for query "bank": "bank" ranks 0, "bank chest" ranks 1, "varrock east bank" ranks 2,
     * and "riverbank" ranks 3; a label without the query gets MAX_VALUE, which can only happen in
     * a playlist search.
     */
    private static int matchRank(String label, String query) {
        if (label.equals(query)) {
            return 0;
        } else if (label.startsWith(query)) {
            return 1;
        } else if (label.contains(" " + query)) {
            return 2;
        } else if (label.contains(query)) {
            return 3;
        } else {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * Null becomes ""; otherwise trims, lowercases with Locale.ROOT so the result does not depend
     * on the default locale, turns '/' into a space, and collapses whitespace, so "Varrock/East
     * Bank" becomes "varrock east bank".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        } else {
            return WHITESPACE.matcher(value.trim().toLowerCase(Locale.ROOT).replace('/', ' ')).replaceAll(" ");
        }
    }

    /**
     * Each source maps an inclusive range of action ids to an inclusive range of item ids; step
     * picks which ids in that range count, and equipmentSlot says where the item is checked when
     * worn (-1 means inventory only).
     */
    private enum ItemTeleportSource {
        VARROCK_TABLET(59800, 59800, 8007, 8007, 1, -1, "Varrock teleport tablet"),
        LUMBRIDGE_TABLET(59801, 59801, 8008, 8008, 1, -1, "Lumbridge teleport tablet"),
        FALADOR_TABLET(59802, 59802, 8009, 8009, 1, -1, "Falador teleport tablet"),
        CAMELOT_TABLET(59803, 59803, 8010, 8010, 1, -1, "Camelot teleport tablet"),
        ARDOUGNE_TABLET(59804, 59804, 8011, 8011, 1, -1, "Ardougne teleport tablet"),
        SPHERE(59805, 59805, 10972, 10972, 1, -1, "Dorgesh-kaan sphere"),
        GLORY(59806, 59809, 1706, 1712, 2, 2, "Amulet of glory"),
        DUELLING(59810, 59813, 2556, 2566, 2, 12, "Ring of duelling"),
        GAMES_NECKLACE(59814, 59817, 3853, 3867, 2, 2, "Games necklace"),
        FEROCIOUS_RING(59818, 59821, 15398, 15402, 1, 12, "Ferocious ring"),
        VOID_SEAL(59822, 59825, 11666, 11673, 1, 2, "Void seal"),
        RAINBOW_AFRO(59826, 59826, 19747, 19747, 1, 0, "Equipped Rainbow afro");

        private final int firstButton;
        private final int lastButton;
        private final int firstItem;
        private final int lastItem;
        private final int step;
        private final int equipmentSlot;
        private final String name;

        private ItemTeleportSource(int firstButton, int lastButton, int firstItem, int lastItem, int step, int equipmentSlot, String name) {
            this.firstButton = firstButton;
            this.lastButton = lastButton;
            this.firstItem = firstItem;
            this.lastItem = lastItem;
            this.step = step;
            this.equipmentSlot = equipmentSlot;
            this.name = name;
        }

        /**
         * Returns false for a missing container, missing arrays or a slot outside either array, so
         * callers can pass any index without checking it first.
         */
        private boolean isUnlocked(Widget container, int slot) {
            if (container == null || container.itemIds == null || container.itemAmounts == null || slot < 0
                    || slot >= container.itemIds.length || slot >= container.itemAmounts.length) {
                return false;
            }
            // container slots hold item id + 1
            int itemId = container.itemIds[slot] - 1;
            int stock = container.itemAmounts[slot];
            // For GLORY (1706..1712, step 2), ids 1706, 1708, 1710 and 1712 match and 1707 does
            // not; sources with an equipment slot need an amount of exactly 1, while the others
            // accept any positive amount.
            return itemId >= firstItem && itemId <= lastItem
                    && (itemId - firstItem) % step == 0
                    && (equipmentSlot < 0 ? stock > 0 : stock == 1);
        }
    }

    /**
     * A claimed rectangle tagged with its area's shared track; being a Rect lets subtractRect cut
     * new regions by existing areas directly.
     */
    static final class MusicArea extends Rect {
        final PoiDefinition track;

        MusicArea(Rect rect, PoiDefinition track) {
            super(rect.x1, rect.y1, rect.x2, rect.y2);
            this.track = track;
        }
    }

    /**
     * Axis-aligned tile rectangle with inclusive corners (x1, y1) to (x2, y2).
     */
    private static class Rect {
        final int x1;
        final int y1;
        final int x2;
        final int y2;

        Rect(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        final boolean contains(int worldX, int worldY) {
            return worldX >= x1 && worldX <= x2 && worldY >= y1 && worldY <= y2;
        }

        /**
         * Counts tiles including both edges; for example (3227, 9310) to (3239, 9320) gives 13 ×
         * 11 = 143.
         */
        private int area() {
            return (x2 - x1 + 1) * (y2 - y1 + 1);
        }
    }

    /**
     * Declaration order is part of each spell's action id through SPELL_ID_BASE, so new constants
     * belong at the end if existing ids must stay the same.
     */
    private enum MapSpell {
        VARROCK("Varrock", 3213, 3424, 1164, 0, 25, 554, 1, 556, 3, 563, 1),
        LUMBRIDGE("Lumbridge", 3222, 3219, 1167, 0, 31, 557, 1, 556, 3, 563, 1),
        FALADOR("Falador", 2965, 3379, 1170, 0, 37, 555, 1, 556, 3, 563, 1),
        CAMELOT("Camelot", 2758, 3479, 1174, 0, 45, 556, 5, 563, 1),
        ARDOUGNE("Ardougne", 2662, 3305, 1540, 0, 51, 555, 2, 563, 2),
        TROLLHEIM("Trollheim", 2883, 3667, 7455, 0, 54, 554, 2, 563, 2),
        EDGEVILLE("Edgeville", 3087, 3493, 13035, 1, 54, 563, 2, 554, 1, 556, 1),
        CANIFIS("Canifis", 3496, 3478, 13045, 1, 60, 563, 2, 566, 1),
        KHARYRLL("Kharyrll", 3269, 3331, 13053, 1, 66, 563, 2, 565, 1),
        LASSAR("Lassar", 3023, 3611, 13061, 1, 72, 563, 2, 555, 4),
        DAREEYAK("Dareeyak", 3304, 3669, 13069, 1, 78, 563, 2, 554, 3, 556, 2),
        GREYA_DUNGEON("Greya Dungeon", 3105, 3955, 13079, 1, 84, 563, 2, 566, 2),
        ABYSS("Abyss", 3039, 4834, 13087, 1, 90, 563, 2, 565, 2),
        SMOKEY_WELL("Smokey Well", 3323, 2977, 13095, 1, 96, 563, 2, 555, 8),
        POLLNIVNEACH("Pollnivneach", 3342, 2963, 30162, 2, 78, 9075, 2, 563, 2, 555, 4),
        DAGANNOTH_CAVE("Dagannoth Cave", 2442, 10159, 30226, 2, 85, 9075, 2, 563, 3, 555, 7),
        CATHERBY("Catherby", 2803, 3433, 30250, 2, 87, 9075, 3, 563, 3, 555, 10),
        ICE_PLATEAU("Ice Plateau", 2997, 3912, 30266, 2, 89, 9075, 3, 563, 3, 555, 8);

        final String name;
        final int x;
        final int y;
        final int widget;
        final int book;
        final int level;
        final int[] runes;

        /**
         * The variable-length trailing arguments become runes as given; here their lengths are 4
         * or 6.
         */
        private MapSpell(String name, int x, int y, int widget, int book, int level, int... runes) {
            this.name = name;
            this.x = x;
            this.y = y;
            this.widget = widget;
            this.book = book;
            this.level = level;
            this.runes = runes;
        }
    }
}
