/*
 * Holds membership ranks, each with an inline rank tag and a numeric id equal to its ordinal plus
 * 10, and the nested Badge table, where each badge has an id, a label, requirement text and the
 * parameters used to draw its icon. At class initialisation every badge is placed in a 77-slot
 * array indexed by its id. This array backs lookup by id, by icon tag and by packed value. Icon
 * tags write the id as two hex digits between "@b" and "@", and fromIconTag reads them back. Icons
 * are built on demand through IconController.getBadge. A badge with no design has an empty tag and
 * a null icon.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.model.image.IconController;

public enum Ranks {
    /**
     * Declaration order fixes the numeric ids, because getId and fromId both derive them from
     * ordinal(). Reordering or inserting a constant shifts every id after it.
     */
    NOT_A_MEMBER(""), REGULAR("@do1@"), SUPER("@do2@"), EXTREME("@do3@"), MAGNIFICENT("@do4@"), LEGENDARY("@do5@"), SPONSOR("@do6@"), TOP_DONATOR("@do7@"), SMALL_DONATOR("@do8@");
	private String rankId;
	Ranks(String rankId) {
		this.rankId = rankId;
	}
	public String getRankId() {
		return rankId;
	}
	/**
	 * Accepts ids from 11 through 10 + values().length - 1 and indexes values() directly. For
	 * example, id 12 gives values()[2], which is SUPER. Id 10 and every out-of-range id fall
	 * through to NOT_A_MEMBER, so fromId(getId()) still returns the same constant for all ranks.
	 */
	public static Ranks fromId(int id) {
		if (id >= 11 && id < 10 + values().length) {
			return values()[id - 10];
		}
		return NOT_A_MEMBER;
	}
	public int getId() {
		return ordinal() + 10;
	}
	/**
	 * Badge ids have gaps (18 to 22, 62 to 65, 67 and 68). Those slots stay null in BY_ID, so
	 * lookups on them return null rather than a badge.
	 */
	public enum Badge {
		AUTOMATIC(0, "Automatic", "Use your default badge"),
		NONE(1, "No icon", "Show your name without a badge"),
		HELPER(2, "Helper", "Helper role", IconController.BadgeDesign.STAFF, 8249525, 1),
		MODERATOR(3, "Moderator", "Moderator role", IconController.BadgeDesign.STAFF, 11848680, 2, "Icons/mod-1_2", 26),
		PLAYER_ADMIN(4, "Player Admin", "Player Admin role", IconController.BadgeDesign.STAFF, 14857318, 3, "Icons/admin-1_2", 26),
		GAME_ADMIN(5, "Game Admin", "Game Admin role", IconController.BadgeDesign.STAFF, 7657972, 4, "Icons/admin-4_2", 26),
		GAME_MANAGER(6, "Game Manager", "Game Manager role", IconController.BadgeDesign.STAFF, 14852459, 5, "Icons/admin-5_2", 26),
		SERVER_ADMIN(7, "Server Admin", "Server Admin role", IconController.BadgeDesign.STAFF, 14842733, 6, "Icons/admin-6_2", 26),
		IRONMAN(8, "Ironman", "Ironman character", IconController.BadgeDesign.IRON, 14015713, 0, "Icons/ironman_2", 26),
		HARDCORE(9, "Hardcore Ironman", "Game mode unavailable", IconController.BadgeDesign.IRON, 15828342, 0, "Icons/hardcore_ironman_2", 26),
		ULTIMATE(10, "Ultimate Ironman", "Game mode unavailable", IconController.BadgeDesign.IRON, 15846532, 0, "Icons/ultimate_ironman_2", 26),
		GROUP(11, "Group Ironman", "Game mode unavailable", IconController.BadgeDesign.IRON, 8637695, 0, "Icons/group_ironman_2", 26),
		REGULAR_MEMBER(12, "Regular Member", "Regular membership or higher", IconController.BadgeDesign.SUPPORTER, 15116158, 1, "Icons/donator-bronze", 48),
		SUPER_MEMBER(13, "Super Member", "Super membership or higher", IconController.BadgeDesign.SUPPORTER, 12307430, 2, "Icons/donator-silver", 48),
		EXTREME_MEMBER(14, "Extreme Member", "Extreme membership or higher", IconController.BadgeDesign.SUPPORTER, 16765047, 3, "Icons/donator-gold", 48),
		MAGNIFICENT_MEMBER(15, "Magnificent Member", "Magnificent membership or higher", IconController.BadgeDesign.SUPPORTER, 7135718, 4, "Icons/donator-rune", 48),
		LEGENDARY_MEMBER(16, "Legendary Member", "Legendary membership or higher", IconController.BadgeDesign.SUPPORTER, 16218215, 5, "Icons/donator-dragon", 48),
		SPONSOR(17, "Sponsor", "Sponsor membership", IconController.BadgeDesign.SUPPORTER, 12099830, 6, "Icons/donator-black", 48),
		/**
		 * The PvP constructor builds the requirement from the rating. For BRONZE_I it reads "1
		 * ranked kill and 100 PvP rating". Every PvP badge uses the PVP design and a sprite extent
		 * of 48.
		 */
		BRONZE_I(23, "PvP Bronze I", 100, 15116158, 1, "Icons/bronze-1"),
		BRONZE_II(24, "PvP Bronze II", 125, 15116158, 2, "Icons/bronze-2"),
		BRONZE_III(25, "PvP Bronze III", 150, 15116158, 3, "Icons/bronze-3"),
		SILVER_I(26, "PvP Silver I", 175, 12307430, 1, "Icons/silver-1"),
		SILVER_II(27, "PvP Silver II", 200, 12307430, 2, "Icons/silver-2"),
		SILVER_III(28, "PvP Silver III", 225, 12307430, 3, "Icons/silver-3"),
		GOLD_I(29, "PvP Gold I", 250, 16765047, 1, "Icons/gold-1"),
		GOLD_II(30, "PvP Gold II", 275, 16765047, 2, "Icons/gold-2"),
		GOLD_III(31, "PvP Gold III", 300, 16765047, 3, "Icons/gold-3"),
		RUNE_I(32, "PvP Rune I", 325, 7135718, 1, "Icons/rune-1"),
		RUNE_II(33, "PvP Rune II", 350, 7135718, 2, "Icons/rune-2"),
		RUNE_III(34, "PvP Rune III", 375, 7135718, 3, "Icons/rune-3"),
		/**
		 * The veteran constructor builds the label and requirement from the age. Age 1 gives
		 * "Veteran 1" and "Character age: 1 year", and larger ages use "years". VETERAN_9 onward
		 * pass no sprite, so cacheSprite is null for them.
		 */
		VETERAN_1(35, 1, 15050621, "Icons/veteran-bronze"),
		VETERAN_2(36, 2, 12241891, "Icons/veteran-silver"),
		VETERAN_3(37, 3, 16240256, "Icons/veteran-gold"),
		VETERAN_4(38, 4, 8575718, "Icons/veteran-rune"),
		VETERAN_5(39, 5, 15829630, "Icons/veteran-dragon"),
		VETERAN_6(40, 6, 12362220, "Icons/veteran-black"),
		VETERAN_7(41, 7, 16771781, "Icons/veteran-white"),
		VETERAN_8(42, 8, 15506898, "Icons/veteran-demon"),
		VETERAN_9(43, 9, 10675104),
		VETERAN_10(44, 10, 15842932),
		VETERAN_11(45, 11, 16029905),
		VETERAN_12(46, 12, 9096703),
		VETERAN_13(47, 13, 15581151),
		VETERAN_14(48, 14, 9611772),
		VETERAN_15(49, 15, 16164463),
		VETERAN_16(50, 16, 11135435),
		FIRST_99(51, "First 99", "Reach level 99 in one skill", IconController.BadgeDesign.SKILL, 11791042, 1),
		FIVE_99S(52, "Five 99s", "Reach level 99 in five skills", IconController.BadgeDesign.SKILL, 8840415, 5),
		TEN_99S(53, "Ten 99s", "Reach level 99 in ten skills", IconController.BadgeDesign.SKILL, 9684478, 10),
		MAXED(54, "Maxed", "Reach level 99 in every skill", IconController.BadgeDesign.SKILL, 16768130, 0),
		QUEST_ADVENTURER(55, "Quest Adventurer", "Complete one quest", IconController.BadgeDesign.QUEST, 12898033, 1),
		QUEST_VETERAN(56, "Quest Veteran", "Complete four quests", IconController.BadgeDesign.QUEST, 15977606, 2),
		SLAYER(57, "Slayer", "Complete 25 Slayer tasks", IconController.BadgeDesign.SLAYER, 15124444, 0),
		AGILITY_RUNNER(58, "Agility Runner", "Complete 25 Agility laps", IconController.BadgeDesign.PVP, 11068338, 0),
		FIGHT_CAVES(59, "Fight Caves Champion", "Complete the Fight Caves", IconController.BadgeDesign.FLAME, 16754808, 0),
		INFERNO(60, "Inferno Champion", "Complete the Inferno", IconController.BadgeDesign.FLAME, 16349828, 0),
		TREASURE_HUNTER(61, "Treasure Hunter", "Complete 25 clue scrolls", IconController.BadgeDesign.SUPPORTER, 12446099, 0),
		EVENT_MANAGER(66, "Event Manager", "Event Manager assignment", IconController.BadgeDesign.SKILL, 16565366, 0, "Icons/evmgr_2", 24),
		/**
		 * Journal badges share one requirement text, the ACHIEVEMENT design and one sprite with
		 * extent 64. Only the colour and tier differ between them.
		 */
		JOURNAL_NEWCOMER(69, "Newcomer", 13545354, 1),
		JOURNAL_WAYFARER(70, "Wayfarer", 16106619, 2),
		JOURNAL_PATHFINDER(71, "Pathfinder", 10346970, 3),
		JOURNAL_VANGUARD(72, "Vanguard", 10144255, 4),
		JOURNAL_CHAMPION(73, "Champion", 14070015, 5),
		JOURNAL_PARAGON(74, "Paragon", 16756151, 6),
		JOURNAL_LUMINARY(75, "Luminary", 16378002, 7),
		JOURNAL_LEGEND(76, "Legend", 16771789, 8);
		/**
		 * The array length must exceed the highest id, which is 76. A badge with id 77 or more
		 * would throw ArrayIndexOutOfBoundsException during class initialisation. If two badges
		 * share an id, the later constant overwrites the earlier one.
		 */
		private static final Badge[] BY_ID = new Badge[77];

		static {
			for (Badge badge : values()) {
				BY_ID[badge.id] = badge;
			}
		}

		private final int id;
		private final String label;
		private final String requirement;
		private final String iconTag;
		private final IconController.BadgeDesign design;
		private final int color;
		private final int numeral;
		private final String cacheSprite;
		private final int cacheSpriteExtent;

		/**
		 * This constructor passes a null design, which gives AUTOMATIC and NONE an empty icon tag
		 * and makes their icons null.
		 */
		Badge(int id, String label, String requirement) {
			this(id, label, requirement, null, 0, 0);
		}
		Badge(int id, String label, int color, int tier) {
			this(id, label, "Journal achievement rank", IconController.BadgeDesign.ACHIEVEMENT, color, tier, "Journal/TabAchievements_v2", 64);
		}
		Badge(int id, int age, int color) {
			this(id, age, color, null);
		}
		Badge(int id, int age, int color, String cacheSprite) {
			this(id, "Veteran " + age, "Character age: " + age + (age == 1 ? " year" : " years"), IconController.BadgeDesign.VETERAN, color, age, cacheSprite, 48);
		}
		Badge(int id, String label, int rating, int color, int tier, String cacheSprite) {
			this(id, label, "1 ranked kill and " + rating + " PvP rating", IconController.BadgeDesign.PVP, color, tier, cacheSprite, 48);
		}
		Badge(int id, String label, String requirement, IconController.BadgeDesign design, int color, int numeral) {
			this(id, label, requirement, design, color, numeral, null, 0);
		}
		Badge(int id, String label, String requirement, IconController.BadgeDesign design, int color, int numeral, String cacheSprite, int cacheSpriteExtent) {
			this.id = id;
			this.label = label;
			this.requirement = requirement;
			this.design = design;
			this.color = color;
			this.numeral = numeral;
			this.cacheSprite = cacheSprite;
			this.cacheSpriteExtent = cacheSpriteExtent;
			// Ids below 16 are zero-padded so the tag always carries two hex digits. For example,
			// id 12 gives "@b0c@" and id 76 gives "@b4c@". This fixed width is what fromIconTag
			// relies on.
			this.iconTag = design == null ? "" : "@b" + (id < 16 ? "0" : "") + Integer.toHexString(id) + "@";
		}
		public int id() {
			return id;
		}
		public String getLabel() {
			return label;
		}
		public String getRequirement() {
			return requirement;
		}
		public String getIconTag() {
			return iconTag;
		}
		/**
		 * This is true only for the journal badges, since only their constructor uses the
		 * ACHIEVEMENT design.
		 */
		public boolean isAchievement() {
			return design == IconController.BadgeDesign.ACHIEVEMENT;
		}
		public DeferredSprite getIcon() {
			return buildIcon(false);
		}
		public DeferredSprite getIconScaled() {
			return buildIcon(true);
		}
		/**
		 * Both public icon getters come through here. The only difference between them is the
		 * scaled flag passed to IconController.
		 */
		private DeferredSprite buildIcon(boolean scaled) {
			return design == null ? null : IconController.getBadge(id, design, color, numeral, cacheSprite, cacheSpriteExtent, scaled);
		}
		/**
		 * Returns null for negative ids, for ids of 77 or more, and for gap ids.
		 */
		public static Badge fromId(int id) {
			return id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
		}
		static Badge fromIconTag(String tag) {
			if (tag == null || tag.length() < 5 || tag.charAt(0) != '@' || tag.charAt(1) != 'b' || tag.charAt(4) != '@') {
				return null;
			}
			int high = Character.digit(tag.charAt(2), 16);
			int low = Character.digit(tag.charAt(3), 16);
			return high < 0 || low < 0 ? null : fromId(high * 16 + low);
		}
		// Packed values cover three consecutive blocks of 77 badge ids starting at 20.
		static Badge fromPackedId(int value) {
			// For example, the value 120 gives (120 - 20) % 77 = 23, which is BRONZE_I. Values
			// below 20 or from 251 upward return null.
			return value >= 20 && value < 20 + 77 * 3 ? fromId((value - 20) % 77) : null;
		}
		/**
		 * Returns the block index 0, 1 or 2 for a packed value that resolves to a badge. For
		 * example, 120 is 97 or more and below 174, so its tier is 1. Any other value, including
		 * one in range that lands on a gap id, is returned unchanged.
		 */
		static int tierOf(int value) {
			return fromPackedId(value) == null ? value : value < 20 + 77 ? 0 : value < 20 + 77 * 2 ? 1 : 2;
		}
	}
}
