/*
 * Replays a fixed, ordered list of slot-writing steps to find, for each widget slot, the step that
 * writes it last. It then classifies every written slot as an add-only candidate or an undecided
 * occupied collision. The static build runs once during class initialization. It parses each
 * step's comma-separated slot ranges, tracks owners and vacancies across steps, and checks the
 * resulting totals and the SHA-256 of a canonical text report against constants; any difference
 * throws. The single instance exposes the step and slot records and a slot lookup, plus
 * verifyArchives, which checks six input byte arrays by digest and confirms each slot's
 * classification against a parsed archive 22.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Immutable final-slot-owner catalog for the widget builder steps.
 *
 * <p>It records the prelude mutations, every builder invocation and its slot writes in
 * program order, the final owner of each slot, and the official Archive 22 vacancy data
 * that identifies ADD_ONLY candidates. The completeness and activation checks all
 * return {@code false}.</p>
 */
public final class XyrenWidgetFinalOwnerManifest {
    /** Required digest of official archive 22. */
    public static final String OFFICIAL_ARCHIVE22_SHA256 =
            "7beec98cdcd9619eb0eb157e5a56cccdd2ef31f00b610fa648ae21dbf38f76a4";

    /** Required SHA-256 digests of the other inputs. */
    public static final String CLASSIC_ARCHIVE3_SHA256 =
            "2eed171c79d64d994d2bbba01fd6650ac0f764b23951ea5c1c4d04ccf10e4e89";
    public static final String CLASSIC_DATA_SHA256 =
            "88e882e48de5d2e7c4a103fae5f46db149ccfc88b327b4f6f0d287b36e7ba441";
    public static final String RS_INTERFACE_SOURCE_SHA256 =
            "910e69c1df0697012bfb54cd5d0e85e8ce8271eca209a2b85022919810b9835b";
    public static final String KEY_BINDING_REGISTRY_SOURCE_SHA256 =
            "45e0388147312bc4a5ae08a862fe671c7a15e45b053f7968514bb4450f772adf";
    public static final String ANDROID_LAUNCHER_SOURCE_SHA256 =
            "ed976a29a6fc9dc6d71ba0efb6f56ab61e77e96386e0ef080bbe91b790094c07";

    /**
     * Used only as report header text, so changing it changes the report hash and makes build
     * fail.
     */
    public static final String PLATFORM = "ANDROID";
    public static final boolean GRAPHICS_RUNTIME_FORCE_ANDROID = true;
    /**
     * PRELUDE_MUTATION_COUNT plus BUILDER_INVOCATION_COUNT must equal the length of builderSteps
     * (4 + 28 = 32), or build throws before parsing anything.
     */
    public static final int PRELUDE_MUTATION_COUNT = 4;
    public static final int BUILDER_INVOCATION_COUNT = 28;
    /**
     * Each write either claims an unowned slot or overwrites an owned one, so the totals obey
     * TOTAL = UNIQUE + OVERWRITTEN (2752 + 129 = 2881). Each unique slot gets exactly one
     * classification, so UNIQUE = ADD_ONLY + OCCUPIED (780 + 1972 = 2752).
     */
    public static final int TOTAL_WRITE_COUNT = 2881;
    public static final int UNIQUE_SLOT_COUNT = 2752;
    public static final int OVERWRITTEN_WRITE_COUNT = 129;
    public static final int ADD_ONLY_CANDIDATE_COUNT = 780;
    public static final int OCCUPIED_COLLISION_COUNT = 1972;

    /** SHA-256 of this manifest's deterministic canonical report text. */
    public static final String EXPECTED_REPORT_SHA256 =
            "7e0a50701922559c11845a80079fa330ec4a13ee7f29646b152914e3e832dd7d";

    /**
     * Chosen per slot only by whether any step listed it in its vacant ranges, not by which step
     * owns it last.
     */
    public enum Classification {
        ADD_ONLY_CANDIDATE,
        UNDECIDED_OCCUPIED_COLLISION
    }

    /**
     * One record per builderSteps entry, in the same order, so index equals its position in both
     * builderSteps and getStepRecords().
     */
    public static final class StepRecord {
        public final int index;
        public final String owner;
        public final String invocation;
        public final String writeRanges;
        public final String vacantRanges;
        /**
         * Number of this step's writes that landed on a slot already owned by an earlier step; a
         * step never counts against itself because its parsed slots are distinct.
         */
        public final int overwrites;
        /**
         * Ascending and distinct, as produced by parseRanges from writeRanges.
         */
        private final int[] writeSlots;
        private final int[] vacancySlots;

        private StepRecord(
                int index,
                String owner,
                String invocation,
                String writeRanges,
                String vacantRanges,
                int[] writeSlots,
                int[] vacancySlots,
                int overwrites) {
            this.index = index;
            this.owner = owner;
            this.invocation = invocation;
            this.writeRanges = writeRanges;
            this.vacantRanges = vacantRanges;
            // The arrays are cloned here and again in the getters, so neither the builder's arrays
            // nor a caller's copy can change what the record holds.
            this.writeSlots = writeSlots.clone();
            this.vacancySlots = vacancySlots.clone();
            this.overwrites = overwrites;
        }

        public int writeCount() {
            return writeSlots.length;
        }

        public int[] getWriteSlots() {
            return writeSlots.clone();
        }

        public int[] getVacancySlots() {
            return vacancySlots.clone();
        }
    }

    /**
     * Exists only for slots that at least one step writes; the slot list holds these in ascending
     * slot order.
     */
    public static final class SlotRecord {
        public final int slot;
        /** Index of the final writing step in the step records. */
        public final int finalOwnerIndex;
        /**
         * Name of the step at finalOwnerIndex, i.e. the last step in builderSteps whose write
         * ranges include this slot.
         */
        public final String finalOwner;
        public final Classification classification;

        private SlotRecord(
                int slot,
                int finalOwnerIndex,
                String finalOwner,
                Classification classification) {
            this.slot = slot;
            this.finalOwnerIndex = finalOwnerIndex;
            this.finalOwner = finalOwner;
            this.classification = classification;
        }
    }

    /**
     * Raw per-step input that build parses; nothing outside build reads it.
     */
    private static final class StepDefinition {
        final String name;
        final String label;
        /**
         * Compared with the number of slots parsed from writeRanges, so a range edit that changes
         * the count makes build throw.
         */
        final int expectedWriteCount;
        final String writeRanges;
        /**
         * Must be a subset of this same step's writeRanges; build rejects any vacant slot the step
         * does not also write.
         */
        final String vacantRanges;

        StepDefinition(
                String name,
                String label,
                int expectedWriteCount,
                String writeRanges,
                String vacantRanges) {
            this.name = name;
            this.label = label;
            this.expectedWriteCount = expectedWriteCount;
            this.writeRanges = writeRanges;
            this.vacantRanges = vacantRanges;
        }
    }

    /**
     * Slots must lie in 0 to 65534, and the owner, vacancy and lookup arrays are sized by this
     * value.
     */
    private static final int SLOT_LIMIT = 65535;

    /**
     * Order is significant: a later entry replaces the owner set by an earlier one. For example,
     * preludeSellX (index 0) writes 3823 and shopTabs (index 4) writes 3823 again, so slot 3823
     * ends up owned by shopTabs and that write counts as one overwrite. Reordering entries changes
     * final owners, overwrite counts and the report hash.
     */
    private static final StepDefinition[] builderSteps = {
        // Prelude mutations, counted as writes like the builder steps.
        newStep("preludeSellX", "interfaceCache[3823].actions[4]=Sell X", 1,
                "3823", ""),
        newStep("preludeBuyX", "interfaceCache[3900].actions[4]=Buy X", 1,
                "3900", ""),
        newStep("preludeShopOffset", "offset interfaceCache[6670] sprites", 1,
                "6670", ""),
        newStep("preludeInventoryOffset", "offset interfaceCache[3416] sprites", 1,
                "3416", ""),

        newStep("shopTabs", "shopTabs(tda)", 8,
                "3823-3824,3900,21004-21007,29000", ""),
        newStep("prayerTab", "prayerTab(tda)", 45,
                "683-685,687,5608-5623,5651,18000-18023", ""),
        newStep("emoteTab", "emoteTab()", 35,
                "147-148,154,161-172,666-667,6503,6506,11100,"
                        + "13362-13370,13383-13384,15166,18464-18465,18686", ""),
        newStep("optionTab", "optionTab()", 40,
                "149,152,904-910,912-913,915,930-934,941-945,947,949,951,953,"
                        + "955,957,12464,30350-30354,35171-35172,35197,35204,37504-37505", ""),
        newStep("Sidebar0", "Sidebar0(tda)", 556,
                "150,328,331,334-342,349-350,353-354,425,428,431-433,437-439,"
                        + "776,779,782-785,790-793,1698,1701,1704-1707,1712-1715,"
                        + "1749,1752,1755-1757,1761-1764,1767,1770-1772,1776-1778,"
                        + "2276,2279,2282-2285,2290-2293,2423,2426,2429-2432,2437-2440,"
                        + "3796,3799,3802-3805,3810-3813,3983,4446,4449,4452-4454,"
                        + "4458-4460,4679,4682,4685-4688,4693-4696,4705,4708,4711-4714,"
                        + "4719-4722,5570,5573,5576-5579,5584-5587,5855,5857,5860-5862,"
                        + "5866-5868,6103,6105-6128,6132,6135-6137,6141-6143,"
                        + "7462-7485,7487-7510,7512-7535,7537-7560,7562-7585,7587-7610,"
                        + "7612-7635,7637-7660,7662-7685,7687-7710,7712-7735,7737-7760,"
                        + "7762,7765,7768-7771,7776-7779,7788-7811,8460,8463,8466-8468,"
                        + "8472-8474,8481-8504,12290,12293,12296-12298,12302-12304,12311-12334,"
                        + "19300", ""),
        newStep("friendsTab", "friendsTab(tda)", 13,
                "5065-5075,16126-16127", ""),
        newStep("ignoreTab", "ignoreTab(tda)", 11,
                "5715-5725", ""),
        newStep("Pestpanel", "Pestpanel(tda)", 5,
                "21119-21123", ""),
        newStep("Pestpanel2", "Pestpanel2(tda)", 19,
                "21100-21118", ""),
        newStep("magicTab", "magicTab(tda)", 8,
                "1151,1195-1198,12424,18998-18999", ""),
        newStep("ancientMagicTab", "ancientMagicTab(tda)", 2,
                "12855-12856", ""),
        newStep("configureLunar", "configureLunar(tda)", 325,
                "29999,30003-30071,30075-30329", ""),
        newStep("bankInterface", "bankInterface(false,false)", 47,
                "5292-5296,5379-5380,5382,5384-5385,21000-21036", "5380,21013-21015,21017-21019"),
        newStep("EquipmentTab", "EquipmentTab(tda)", 5,
                "1644,15201-15204", ""),
        newStep("EquipmentScreen", "EquipmentScreen(tda)", 30,
                "1675-1687,15106-15107,15111-15121,15125,15210-15212", ""),
        newStep("itemsKeptOnDeath", "itemsKeptOnDeath(tda)", 27,
                "18100-18126", ""),
        newStep("clanChatTab", "clanChatTab(tda)", 116,
                "18128-18140,18143-18244,18250", ""),
        newStep("construction", "construction(tda)", 38,
                "29561-29564,31249-31258,31260-31267,31270-31277,31280-31287",
                "29561-29564,31249-31258,31260-31267,31270-31277,31280-31287"),
        newStep("skillTab", "skillTab(tda)", 129,
                "31110-31196,31199-31240", ""),
        newStep("skillLevel", "skillLevel(tda)", 51,
                "4261,4267,4272,4277,4282,4416,4443,6206,6211,6216,6221,6226,"
                        + "6231,6237,6242,6247,6253,6258,6263,7202,7267,9267,10267,"
                        + "12122,17878-17902,32026,32036", ""),
        newStep("graphicsTab", "graphicsTab(false,false)", 324,
                "19527,19529-19532,35001-35002,35005-35022,35029,35063-35118,35121,"
                        + "35128-35133,35139,35142-35151,35153-35154,35160-35167,35173,"
                        + "35179-35182,35195,35206-35211,35218,35225,35232-35233,35240,35247,"
                        + "35254-35257,35519-35584,35600-35660,35700-35713,35720-35733,"
                        + "35800-35860,36895-36899,36906-36908,36910,36912-36919,"
                        + "36921-36922,36925-36933,36940-36942,36946-36953,"
                        + "36960-36967,36974-36982,36987-36988,36991-36999,37450,"
                        + "37465-37466,37472-37475,37482-37497,37506-37511,37514-37519,"
                        + "37650-37668,37677-37680,49920-49927",
                "35015-35019,35067-35070,49920-49927"),
        newStep("geMain", "geMain(tda)", 102,
                "34600-34701",
                "34604-34605,34607-34608,34610-34611,34620-34621,34623-34624,"
                        + "34626-34627,34636-34637,34639-34640,34642-34643,"
                        + "34652-34653,34655-34656,34658-34659,34668-34669,"
                        + "34671-34672,34674-34675,34684-34685,34687-34688,"
                        + "34690-34691,34700-34701"),
        newStep("geBuySellTrue", "geBuySell(tda,true)", 67,
                "32600-32613,32616-32621,32623-32669",
                "32607,32609,32617-32621,32623,32625-32626,32628-32629,32631-32632,"
                        + "32634-32635,32637-32638,32640-32641,32643-32644,"
                        + "32646-32647,32658-32659"),
        newStep("geBuySellFalse", "geBuySell(tda,false)", 67,
                "33600-33613,33616-33621,33623-33669",
                "33607,33609,33617-33621,33623,33625-33626,33628-33629,33631-33632,"
                        + "33634-33635,33637-33638,33640-33641,33643-33644,"
                        + "33646-33647,33658-33659"),
        newStep("geViewOffer", "geViewOffer(tda)", 34,
                "37600-37633",
                "37606-37607,37613-37614,37617-37618,37624-37625,37629-37630"),
        newStep("killLogs", "killLogs(false,false)", 11,
                "39600-39603,39700,39705,39710,39715-39718", ""),
        newStep("skillInterface", "skillInterface(false,false)", 639,
                "39900-39907,39909-39912,39914-39917,39919-39922,39924-39927,"
                        + "39929-39932,39934-39937,39939-39942,39944,40005,40100-40700",
                "39906-39907,39911-39912,39916-39917,39921-39922,39926-39927,"
                        + "39931-39932,39936-39937,39941-39942,40005,40100-40700"),
        newStep("priceChecker", "priceChecker(false,false)", 123,
                "40300-40320,40322-40423",
                "40300-40320,40322-40423")
    };

    /**
     * Appended verbatim to the report, so any text change alters the report hash and fails the
     * check in build.
     */
    private static final List<String> liveIntentBlockers = Collections.unmodifiableList(
            Arrays.asList(
                    "legacy archive-4/FileLoader Sprite identities and mutable live Sprite state",
                    "live TextDrawingArea bindings for builder-created text widgets",
                    "runtime item/NPC arrays and item contents that archive-22 writing zeroes",
                    "non-wire popup/search/hidden/layout/hit/offset/transparency state",
                    "user-file-dependent key-binding labels, capture, and refresh state",
                    "settings visibility/config state and client-local action handlers",
                    "classic type-6 model semantics conflicting with XYREN graph/bar type 6",
                    "server/client action and packet semantics for Xyren-owned widgets"));

    /**
     * Declared after builderSteps and liveIntentBlockers because static initializers run in text
     * order, and build reads both. An exception thrown by build surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static final XyrenWidgetFinalOwnerManifest instance = build();

    /**
     * Unmodifiable views over private copies, returned directly by the getters.
     */
    private final List<StepRecord> stepRecords;
    private final List<SlotRecord> slotRecords;
    /**
     * Indexed by slot number; an entry is null where no step writes that slot.
     */
    private final SlotRecord[] slotsByIndex;
    private final String report;
    private final String reportSha256;

    private XyrenWidgetFinalOwnerManifest(
            List<StepRecord> steps,
            List<SlotRecord> slots,
            SlotRecord[] slotsByIndex,
            String report,
            String reportSha256) {
        // The lists are copied before wrapping, so later changes to build's local lists cannot
        // show through the read-only views.
        this.stepRecords = Collections.unmodifiableList(new ArrayList<StepRecord>(steps));
        this.slotRecords = Collections.unmodifiableList(new ArrayList<SlotRecord>(slots));
        this.slotsByIndex = slotsByIndex.clone();
        this.report = report;
        this.reportSha256 = reportSha256;
    }

    public static XyrenWidgetFinalOwnerManifest getInstance() {
        return instance;
    }

    public List<StepRecord> getStepRecords() {
        return stepRecords;
    }

    public List<SlotRecord> getSlotRecords() {
        return slotRecords;
    }

    /**
     * Throws for any slot outside 0 to 65534. For an in-range slot that no step writes, it returns
     * null rather than throwing.
     */
    public SlotRecord slotAt(int slot) {
        if (slot < 0 || slot >= slotsByIndex.length) {
            throw new IndexOutOfBoundsException("widget slot: " + slot);
        }
        return slotsByIndex[slot];
    }

    public List<String> getLiveIntentBlockers() {
        return liveIntentBlockers;
    }

    public String getReport() {
        return report;
    }

    public String getReportSha256() {
        return reportSha256;
    }

    /**
     * Returns a constant with nothing computed; it matches the fixed
     * "completeXyrenNativeRecords=false" line in the report.
     */
    public boolean isCompleteXyrenNativeRecords() {
        return false;
    }

    /**
     * Returns a constant, matching the fixed "completeLiveIntents=false" report line.
     */
    public boolean isCompleteLiveIntents() {
        return false;
    }

    /**
     * Returns a constant, matching the fixed "activationEligible=false" report line.
     */
    public boolean isActivationEligible() {
        return false;
    }

    /**
     * Verifies the six raw inputs by SHA-256, then checks every slot's classification
     * against the occupancy of the parsed official archive 22.
     */
    public void verifyArchives(
            byte[] androidLauncherSource,
            byte[] rsInterfaceSource,
            byte[] keyBindingRegistrySource,
            byte[] classicArchive3,
            byte[] classicData,
            byte[] officialArchive22) throws IOException {
        // All six digests are checked before any parsing, so WidgetArchive22.parse only receives
        // bytes with the expected digest. The first null input or digest mismatch throws
        // IOException and stops the remaining checks.
        verifySha256(androidLauncherSource, ANDROID_LAUNCHER_SOURCE_SHA256,
                "AndroidLauncher source");
        verifySha256(rsInterfaceSource, RS_INTERFACE_SOURCE_SHA256,
                "RSInterface source");
        verifySha256(keyBindingRegistrySource, KEY_BINDING_REGISTRY_SOURCE_SHA256,
                "KeyBindingRegistry source");
        verifySha256(classicArchive3, CLASSIC_ARCHIVE3_SHA256, "classic archive 3");
        verifySha256(classicData, CLASSIC_DATA_SHA256, "classic data member");
        verifySha256(officialArchive22, OFFICIAL_ARCHIVE22_SHA256, "official archive 22");
        WidgetArchive22 official = WidgetArchive22.parse(officialArchive22);
        // A non-null result from getSlot counts as occupied. ADD_ONLY candidates must be
        // unoccupied and collisions must be occupied, and the first slot that breaks either rule
        // aborts with IOException.
        for (SlotRecord slot : slotRecords) {
            boolean occupied = official.getSlot(slot.slot) != null;
            if (slot.classification == Classification.ADD_ONLY_CANDIDATE) {
                if (occupied) {
                    throw new IOException(
                            "official archive unexpectedly owns ADD_ONLY candidate " + slot.slot);
                }
            } else if (!occupied) {
                throw new IOException(
                        "official archive is missing occupied collision " + slot.slot);
            }
        }
    }

    /**
     * Runs in two passes. The first walks steps in order, recording the last writer per slot,
     * vacancy flags and overwrite counts. The second walks slots in ascending order to build and
     * classify the slot records. Every mismatch against the declared constants throws
     * IllegalStateException through invalidManifest.
     */
    private static XyrenWidgetFinalOwnerManifest build() {
        if (builderSteps.length != PRELUDE_MUTATION_COUNT + BUILDER_INVOCATION_COUNT) {
            throw invalidManifest("step count " + builderSteps.length);
        }
        // Holds the step index of the latest writer per slot; -1 means no step has written it yet.
        int[] owners = new int[SLOT_LIMIT];
        Arrays.fill(owners, -1);
        // Set when any step lists the slot as vacant and never cleared, so the flag persists even
        // if a later step overwrites that slot.
        boolean[] vacant = new boolean[SLOT_LIMIT];
        List<StepRecord> steps = new ArrayList<StepRecord>();
        int totalWrites = 0;
        int overwrites = 0;
        for (int stepIndex = 0; stepIndex < builderSteps.length; stepIndex++) {
            StepDefinition definition = builderSteps[stepIndex];
            int[] writeSlots = parseRanges(definition.writeRanges);
            int[] vacancySlots = parseRanges(definition.vacantRanges);
            if (writeSlots.length != definition.expectedWriteCount) {
                throw invalidManifest(definition.name + " writes "
                        + writeSlots.length + " != " + definition.expectedWriteCount);
            }
            // Allocated fresh per step so the vacancy check sees only this step's own writes.
            // construction passes because its vacant ranges equal its write ranges exactly.
            boolean[] written = new boolean[SLOT_LIMIT];
            for (int slot : writeSlots) {
                written[slot] = true;
            }
            for (int slot : vacancySlots) {
                if (!written[slot]) {
                    throw invalidManifest(definition.name + " vacancy outside write set: "
                            + slot);
                }
                vacant[slot] = true;
            }
            int stepOverwrites = 0;
            for (int slot : writeSlots) {
                // An owner of 0 or more means an earlier step wrote this slot. Within one step the
                // slots are distinct, so a counted overwrite is always against a previous step.
                if (owners[slot] >= 0) {
                    stepOverwrites++;
                    overwrites++;
                }
                // Assigned unconditionally, so the last step that writes a slot becomes its final
                // owner.
                owners[slot] = stepIndex;
                totalWrites++;
            }
            steps.add(new StepRecord(
                    stepIndex,
                    definition.name,
                    definition.label,
                    definition.writeRanges,
                    definition.vacantRanges,
                    writeSlots,
                    vacancySlots,
                    stepOverwrites));
        }

        List<SlotRecord> slots = new ArrayList<SlotRecord>();
        SlotRecord[] byIndex = new SlotRecord[SLOT_LIMIT];
        int addOnly = 0;
        int collisions = 0;
        // Ascending scan, so the slot list, the lookup array and the report's slot lines all come
        // out sorted by slot number.
        for (int slot = 0; slot < owners.length; slot++) {
            if (owners[slot] < 0) {
                continue;
            }
            // For example, slot 5380 is in bankInterface's vacant ranges and becomes
            // ADD_ONLY_CANDIDATE, while slot 5379, written but not listed vacant, becomes
            // UNDECIDED_OCCUPIED_COLLISION.
            Classification classification = vacant[slot]
                    ? Classification.ADD_ONLY_CANDIDATE
                    : Classification.UNDECIDED_OCCUPIED_COLLISION;
            if (classification == Classification.ADD_ONLY_CANDIDATE) {
                addOnly++;
            } else {
                collisions++;
            }
            SlotRecord record = new SlotRecord(
                    slot,
                    owners[slot],
                    builderSteps[owners[slot]].name,
                    classification);
            slots.add(record);
            byIndex[slot] = record;
        }

        // Computed totals must equal the public constants, so those constants always describe the
        // data actually parsed.
        checkCount("total writes", totalWrites, TOTAL_WRITE_COUNT);
        checkCount("unique slots", slots.size(), UNIQUE_SLOT_COUNT);
        checkCount("overwritten writes", overwrites, OVERWRITTEN_WRITE_COUNT);
        checkCount("ADD_ONLY candidates", addOnly, ADD_ONLY_CANDIDATE_COUNT);
        checkCount("occupied collisions", collisions, OCCUPIED_COLLISION_COUNT);
        if (addOnly + collisions != slots.size()) {
            throw invalidManifest("classification total mismatch");
        }

        // The report is hashed as UTF-8. Any change to step data, blocker text, report format or
        // record order yields a different digest, and construction fails.
        String report = buildReport(steps, slots);
        String reportHash = sha256Hex(report.getBytes(StandardCharsets.UTF_8));
        if (!EXPECTED_REPORT_SHA256.equals(reportHash)) {
            throw invalidManifest("report SHA-256 " + reportHash + " != "
                    + EXPECTED_REPORT_SHA256);
        }
        return new XyrenWidgetFinalOwnerManifest(
                steps, slots, byIndex, report, reportHash);
    }

    /**
     * Produces one line per fact in a fixed order: header, then steps in index order, then slots
     * ascending, then blockers. The header prints the count constants, not the computed values;
     * the two agree because build checks them before calling here.
     */
    private static String buildReport(List<StepRecord> steps, List<SlotRecord> slots) {
        // Initial capacity only; the builder grows if the text is longer.
        StringBuilder text = new StringBuilder(220000);
        text.append("xyren-widget-final-owner-manifest-v1\n");
        text.append("officialArchive22Sha256=").append(OFFICIAL_ARCHIVE22_SHA256).append('\n');
        text.append("classicArchive3Sha256=").append(CLASSIC_ARCHIVE3_SHA256).append('\n');
        text.append("classicDataSha256=").append(CLASSIC_DATA_SHA256).append('\n');
        text.append("rsInterfaceSourceSha256=").append(RS_INTERFACE_SOURCE_SHA256).append('\n');
        text.append("keyBindingRegistrySourceSha256=")
                .append(KEY_BINDING_REGISTRY_SOURCE_SHA256).append('\n');
        text.append("androidLauncherSourceSha256=")
                .append(ANDROID_LAUNCHER_SOURCE_SHA256).append('\n');
        text.append("platform=").append(PLATFORM).append('\n');
        text.append("graphicsRuntimeForceAndroid=")
                .append(GRAPHICS_RUNTIME_FORCE_ANDROID).append('\n');
        text.append("preludeMutations=").append(PRELUDE_MUTATION_COUNT).append('\n');
        text.append("builderInvocations=").append(BUILDER_INVOCATION_COUNT).append('\n');
        text.append("totalWriteOccurrences=").append(TOTAL_WRITE_COUNT).append('\n');
        text.append("uniqueFinalSlots=").append(UNIQUE_SLOT_COUNT).append('\n');
        text.append("overwrittenWriteOccurrences=")
                .append(OVERWRITTEN_WRITE_COUNT).append('\n');
        text.append("addOnlyCandidates=").append(ADD_ONLY_CANDIDATE_COUNT).append('\n');
        text.append("undecidedOccupiedCollisions=")
                .append(OCCUPIED_COLLISION_COUNT).append('\n');
        text.append("completeXyrenNativeRecords=false\n");
        text.append("completeLiveIntents=false\n");
        text.append("activationEligible=false\n");
        for (StepRecord step : steps) {
            text.append("step=").append(step.index)
                    .append(",owner=").append(step.owner)
                    .append(",invocation=").append(step.invocation)
                    .append(",writes=").append(step.writeCount())
                    .append(",overwrites=").append(step.overwrites)
                    .append(",slots=").append(step.writeRanges)
                    .append(",officialVacant=").append(step.vacantRanges)
                    .append('\n');
        }
        for (SlotRecord slot : slots) {
            text.append("slot=").append(slot.slot)
                    .append(",finalOwnerIndex=").append(slot.finalOwnerIndex)
                    .append(",finalOwner=").append(slot.finalOwner)
                    .append(",classification=").append(slot.classification)
                    .append('\n');
        }
        for (String blocker : liveIntentBlockers) {
            text.append("liveIntentBlocker=").append(blocker).append('\n');
        }
        return text.toString();
    }

    /**
     * Expands a sorted, comma-separated list of single slots and inclusive ranges into an
     * ascending int array; for example "3823-3824,3900" gives [3823, 3824, 3900]. An empty string
     * yields an empty array, which is how steps with no vacancies are written.
     */
    private static int[] parseRanges(String ranges) {
        if (ranges == null) {
            throw invalidManifest("null range list");
        }
        if (ranges.isEmpty()) {
            return new int[0];
        }
        // The -1 limit keeps trailing empty parts, so input like "1," is rejected instead of
        // silently accepted.
        String[] parts = ranges.split(",", -1);
        List<Integer> values = new ArrayList<Integer>();
        int previousEnd = -1;
        for (String part : parts) {
            if (part.isEmpty()) {
                throw invalidManifest("empty range component in " + ranges);
            }
            int begin;
            int end;
            int dash = part.indexOf('-');
            if (dash < 0) {
                begin = end = parseSlot(part);
            } else {
                // Only one dash is allowed per part; "1-2-3" is rejected.
                if (dash != part.lastIndexOf('-')) {
                    throw invalidManifest("invalid range " + part);
                }
                begin = parseSlot(part.substring(0, dash));
                end = parseSlot(part.substring(dash + 1));
                // A range must span at least two slots, so "5-5" is rejected and a single slot has
                // to be written as "5".
                if (end <= begin) {
                    throw invalidManifest("non-increasing range " + part);
                }
            }
            // Each part must start after the previous part's end, so parts are strictly increasing
            // and cannot overlap; "10-12,12" and "5,3" both fail here.
            if (begin <= previousEnd) {
                throw invalidManifest("unsorted/overlapping range " + part);
            }
            previousEnd = end;
            for (int slot = begin; slot <= end; slot++) {
                values.add(Integer.valueOf(slot));
            }
        }
        int[] slots = new int[values.size()];
        for (int index = 0; index < slots.length; index++) {
            slots[index] = values.get(index).intValue();
        }
        return slots;
    }

    /**
     * Accepts only plain decimal text. "0" is allowed but "07" is rejected by the leading-zero
     * test. "+5" parses to 5 but fails the round-trip comparison. "-5" fails the range test, and
     * an empty side of a dash, as in "3-", fails the first test.
     */
    private static int parseSlot(String text) {
        if (text.isEmpty() || (text.length() > 1 && text.charAt(0) == '0')) {
            throw invalidManifest("non-canonical slot " + text);
        }
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException nfe) {
            throw invalidManifest("invalid slot " + text);
        }
        // The round-trip comparison with Integer.toString rejects any text parseInt accepts that
        // is not in canonical form.
        if (value < 0 || value >= SLOT_LIMIT || !Integer.toString(value).equals(text)) {
            throw invalidManifest("slot out of range/non-canonical: " + text);
        }
        return value;
    }

    private static void checkCount(String label, int actual, int expected) {
        if (actual != expected) {
            throw invalidManifest(label + ' ' + actual + " != " + expected);
        }
    }

    /**
     * A null input is reported as IOException rather than reaching MessageDigest.
     */
    private static void verifySha256(byte[] data, String expected, String label)
            throws IOException {
        if (data == null) {
            throw new IOException(label + " is null");
        }
        String actual = sha256Hex(data);
        if (!expected.equals(actual)) {
            throw new IOException(label + " SHA-256 mismatch: expected=" + expected
                    + ", actual=" + actual);
        }
    }

    /**
     * Returns 64 lowercase hex characters, two per digest byte, since Character.forDigit emits
     * lowercase letters. This matches the form of the digest constants compared against it.
     */
    private static String sha256Hex(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data);
            StringBuilder text = new StringBuilder(hash.length * 2);
            for (byte value : hash) {
                // The mask drops the sign extension of the byte, so a byte such as 0xA7 yields
                // nibbles 10 and 7 instead of a negative value.
                text.append(Character.forDigit((value >>> 4) & 0x0f, 16));
                text.append(Character.forDigit(value & 0x0f, 16));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Returns rather than throws, so call sites write "throw invalidManifest(...)" and the
     * compiler sees that control flow ends there.
     */
    private static IllegalStateException invalidManifest(String message) {
        return new IllegalStateException("invalid Xyren widget owner manifest: " + message);
    }

    /**
     * Shorthand used only by the builderSteps initializer.
     */
    private static StepDefinition newStep(
            String name, String label, int writes, String writeRanges, String vacantRanges) {
        return new StepDefinition(name, label, writes, writeRanges, vacantRanges);
    }
}
