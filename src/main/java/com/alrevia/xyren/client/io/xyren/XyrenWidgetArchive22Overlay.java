/*
 * Merges two widget archives under a manifest that pins SHA-256 digests, and reports how a classic
 * widget archive overlaps a XYREN one. A caller builds or parses a Manifest, then calls merge.
 * merge checks both whole-archive digests and applies each entry's CollisionPolicy to the base
 * slot array. It then checks parent and child links, encodes the result and confirms it re-encodes
 * to the same bytes. collisionReport only counts slot overlaps and lists rejected builders and
 * schema notes; it builds no archive. Failures raise MergeException or IllegalArgumentException,
 * and no partial result is returned.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Deterministic XYREN widget merge contract. Classic widget data is inventoried only; its
 * numbered slots may overlap, but every type payload and procedural builder is rejected
 * instead of guessed.
 */
public final class XyrenWidgetArchive22Overlay {
	/**
	 * CollisionReport.toText prints one rejectedBuilder line per name and reports the array length
	 * as builderInvocations.
	 */
	private static final String[] builderNames = new String[] {
			"shopTabs(tda)", "prayerTab(tda)", "emoteTab()", "optionTab()", "Sidebar0(tda)",
			"friendsTab(tda)", "ignoreTab(tda)", "Pestpanel(tda)", "Pestpanel2(tda)",
			"magicTab(tda)", "ancientMagicTab(tda)", "configureLunar(tda)",
			"bankInterface(false,false)", "EquipmentTab(tda)", "EquipmentScreen(tda)",
			"itemsKeptOnDeath(tda)", "clanChatTab(tda)", "construction(tda)", "skillTab(tda)",
			"skillLevel(tda)", "graphicsTab(false,false)", "geMain(tda)", "geBuySell(tda,true)",
			"geBuySell(tda,false)", "geViewOffer(tda)", "killLogs(false,false)",
			"skillInterface(false,false)", "priceChecker(false,false)" };
	/**
	 * collisionReport probes these slots in the XYREN archive, in this order. Each is reported as
	 * COLLISION when occupied and VACANT otherwise.
	 */
	private static final int[] preludeSlots = new int[] { 3823, 3900, 6670, 3416 };
	/**
	 * A single unmodifiable list, returned by every rejectedNotes call and printed as
	 * rejectedSchema lines.
	 */
	private static final List<String> rejectedSchemaNotes;

	static {
		String[] notes = new String[] {
				"COMMON: classic mouseoverTarget/compare arrays/scripts and XYREN spriteIdOrModel/spriteOptions/spriteValues/contentArrays are not proven equivalent",
				"TYPE.0: classic mouseoverTriggered/scroll/children lack XYREN af/clipMode/bP/bV/cc ownership",
				"TYPE.1: classic discarded word/byte plus text/color payload conflicts with XYREN font-only type 1",
				"TYPE.2: classic four inventory flags, fixed 20 archive-sprite slices, and five actions are not the XYREN item/layout/short-offset/game-20 descriptor schema",
				"TYPE.3: classic fill plus hover colors are not proven equivalent to XYREN rectangleFlag/four-color ownership",
				"TYPE.4: classic center/font/shadow/two strings/four colors omit XYREN extended text flags, float opacity, drag, and click fields",
				"TYPE.5: classic name,index media-archive sprite slices omit XYREN game-20 descriptor scales/transforms/model metadata",
				"TYPE.6: classic model ids/animations/zoom/rotations are semantically incompatible with XYREN graph/bar fields",
				"TYPE.7: classic item-text grid flags/actions are not a lossless XYREN type-7 mapping",
				"TYPE.8: classic type-specific message has no XYREN type-8 payload field",
				"ACTION: classic selectedActionName/spellName/spellUsableOn/rawTooltip naming and defaults are not the XYREN spellName/textContent/spriteCache/buttonLabel contract",
				"BUILDERS: loadCustomInterfaces is imperative live-state mutation with Sprite/font/helper side effects, not a canonical serialized source" };
		rejectedSchemaNotes = Collections.unmodifiableList(Arrays.asList(notes));
	}

	/**
	 * Only static members are used, so no instance is created.
	 */
	private XyrenWidgetArchive22Overlay() {
	}

	/**
	 * ADD_ONLY needs a vacant base slot and no base hash. REPLACE_EXISTING needs an occupied base
	 * slot matching the pinned hash, and installs the overlay record. REQUIRE_IDENTICAL needs the
	 * base and overlay fingerprints to match, and leaves the base record in place.
	 */
	public enum CollisionPolicy {
		ADD_ONLY,
		REPLACE_EXISTING,
		REQUIRE_IDENTICAL
	}

	/**
	 * One pinned manifest line. The constructor enforces the shape that parse and merge rely on.
	 */
	public static final class OverlayEntry {
		public final int slot;
		public final CollisionPolicy policy;
		public final String baseSha256;
		public final String overlaySha256;

		public OverlayEntry(int slot, CollisionPolicy policy, String baseSha256, String overlaySha256) {
			// Slots run from 0 to 65534, matching the 65535-element arrays used by fingerprint and
			// the scan in collisionReport. 65535 itself is the no-parent layer value tested in
			// inheritedChildren.
			if (slot < 0 || slot >= 65535) {
				throw new IllegalArgumentException("overlay slot out of range: " + slot);
			}
			if (policy == null) {
				throw new IllegalArgumentException("overlay collision policy is null at slot " + slot);
			}
			// An ADD_ONLY entry must carry a null base hash, which toText writes as "-". The other
			// policies need a 64-character lowercase digest, so a null base fails checkHex.
			if (policy == CollisionPolicy.ADD_ONLY) {
				if (baseSha256 != null) {
					throw new IllegalArgumentException("ADD_ONLY slot " + slot
							+ " must not bind a base record");
				}
			} else {
				checkHex(baseSha256, "base record " + slot);
			}
			checkHex(overlaySha256, "overlay record " + slot);
			this.slot = slot;
			this.policy = policy;
			this.baseSha256 = baseSha256;
			this.overlaySha256 = overlaySha256;
		}
	}

	/**
	 * Holds the two whole-archive digests and the entries sorted by slot. For canonical text,
	 * toText and parse are exact inverses.
	 */
	public static final class Manifest {
		private static final String HEADER = "xyren-widget22-overlay-manifest-v1";
		public final String baseSha256;
		public final String overlaySha256;
		public final List<OverlayEntry> entries;

		public Manifest(String baseSha256, String overlaySha256, List<OverlayEntry> entries) {
			checkHex(baseSha256, "base archive");
			checkHex(overlaySha256, "overlay archive");
			if (entries == null) {
				throw new IllegalArgumentException("overlay entries are null");
			}
			// Copies the caller's list, so sorting never reorders it. Nulls are rejected before
			// sorting because the comparator reads each entry's slot.
			List<OverlayEntry> sorted = new ArrayList<OverlayEntry>(entries);
			for (OverlayEntry entry : sorted) {
				if (entry == null) {
					throw new IllegalArgumentException("overlay entry is null");
				}
			}
			Collections.sort(sorted, new Comparator<OverlayEntry>() {
				public int compare(OverlayEntry left, OverlayEntry right) {
					return Integer.compare(left.slot, right.slot);
				}
			});
			// After sorting, duplicate slots sit next to each other, so one pass against the
			// previous slot finds them. The start value -1 is below every legal slot.
			int previous = -1;
			for (OverlayEntry entry : sorted) {
				if (entry.slot == previous) {
					throw new IllegalArgumentException("duplicate overlay slot " + entry.slot);
				}
				previous = entry.slot;
			}
			this.baseSha256 = baseSha256;
			this.overlaySha256 = overlaySha256;
			this.entries = Collections.unmodifiableList(sorted);
		}

		public String toText() {
			// The capacity is only a size hint. An entry line is about 180 characters with two
			// 64-character hashes, and the header is about 160 more.
			StringBuilder result = new StringBuilder(160 + this.entries.size() * 180);
			result.append(HEADER).append('\n');
			result.append("base=").append(this.baseSha256).append('\n');
			result.append("overlay=").append(this.overlaySha256).append('\n');
			for (OverlayEntry entry : this.entries) {
				result.append("slot=").append(entry.slot)
						.append(",policy=").append(entry.policy)
						.append(",base=").append(entry.baseSha256 == null ? "-" : entry.baseSha256)
						.append(",overlay=").append(entry.overlaySha256).append('\n');
			}
			return result.toString();
		}

		/**
		 * Accepts only the exact text toText would produce. Any other spelling of the same
		 * manifest is rejected.
		 */
		public static Manifest parse(String text) {
			if (text == null || text.indexOf('\r') >= 0) {
				throw new IllegalArgumentException("overlay manifest is null or contains carriage returns");
			}
			// The -1 limit keeps the trailing empty string, so text ending in a line feed yields a
			// final empty element. Header, base and overlay lines plus that element give the
			// minimum of four, which is a manifest with zero entries.
			String[] lines = text.split("\n", -1);
			if (lines.length < 4 || !lines[lines.length - 1].isEmpty()) {
				throw new IllegalArgumentException("overlay manifest must end with one line feed");
			}
			if (!HEADER.equals(lines[0])) {
				throw new IllegalArgumentException("unsupported overlay manifest header: " + lines[0]);
			}
			String base = stripPrefix(lines[1], "base=");
			String overlay = stripPrefix(lines[2], "overlay=");
			List<OverlayEntry> entries = new ArrayList<OverlayEntry>();
			// Every element between the overlay line and the final empty one is an entry. Each
			// needs exactly four comma fields, in slot, policy, base, overlay order.
			for (int line = 3; line < lines.length - 1; line++) {
				String[] fields = lines[line].split(",", -1);
				if (fields.length != 4) {
					throw new IllegalArgumentException("invalid overlay entry line " + line);
				}
				String slotText = stripPrefix(fields[0], "slot=");
				int slot;
				try {
					slot = Integer.parseInt(slotText);
				} catch (NumberFormatException ex) {
					throw new IllegalArgumentException("invalid overlay slot at line " + line, ex);
				}
				// Integer.parseInt accepts "007" and "+7", both giving 7. Comparing with
				// Integer.toString(7) = "7" rejects them, so each slot has one spelling.
				if (!Integer.toString(slot).equals(slotText)) {
					throw new IllegalArgumentException("non-canonical overlay slot at line " + line);
				}
				String policyText = stripPrefix(fields[1], "policy=");
				CollisionPolicy policy;
				try {
					policy = CollisionPolicy.valueOf(policyText);
				} catch (IllegalArgumentException ex) {
					throw new IllegalArgumentException("invalid overlay policy at line " + line, ex);
				}
				String baseEntry = stripPrefix(fields[2], "base=");
				String overlayEntry = stripPrefix(fields[3], "overlay=");
				// A literal "-" maps back to a null base hash, the inverse of toText.
				entries.add(new OverlayEntry(slot, policy, "-".equals(baseEntry) ? null : baseEntry,
						overlayEntry));
			}
			// The constructor validates hex and duplicates and then sorts. Comparing with toText
			// rejects unsorted input, because the regenerated text would list the entries in a
			// different order.
			Manifest manifest = new Manifest(base, overlay, entries);
			if (!manifest.toText().equals(text)) {
				throw new IllegalArgumentException("overlay manifest is not in canonical sorted form");
			}
			return manifest;
		}

		/**
		 * Throws when the prefix is missing, so a blank or truncated line fails here.
		 */
		private static String stripPrefix(String line, String prefix) {
			if (!line.startsWith(prefix)) {
				throw new IllegalArgumentException("overlay manifest line must start with " + prefix);
			}
			return line.substring(prefix.length());
		}
	}

	/**
	 * Records the policy applied to one entry and the fingerprints seen. base is null for ADD_ONLY
	 * entries.
	 */
	public static final class MergedSlot {
		public final int slot;
		public final CollisionPolicy policy;
		public final String base;
		public final String overlay;

		MergedSlot(int slot, CollisionPolicy policy, String base, String overlay) {
			this.slot = slot;
			this.policy = policy;
			this.base = base;
			this.overlay = overlay;
		}
	}

	/**
	 * selected is the number of manifest entries. After a successful merge it equals additions +
	 * replacements + identical, because each entry increments exactly one of these counters.
	 */
	public static final class MergeReport {
		public final String baseSha256;
		public final String overlaySha256;
		public final String mergedSha256;
		public final int selected;
		public final int additions;
		public final int replacements;
		public final int identical;
		public final int inheritedAbsentChildren;
		public final List<MergedSlot> slots;

		MergeReport(String baseSha256, String overlaySha256, String mergedSha256, int selected,
				int additions, int replacements, int identical, int inheritedAbsentChildren,
				List<MergedSlot> slots) {
			this.baseSha256 = baseSha256;
			this.overlaySha256 = overlaySha256;
			this.mergedSha256 = mergedSha256;
			this.selected = selected;
			this.additions = additions;
			this.replacements = replacements;
			this.identical = identical;
			this.inheritedAbsentChildren = inheritedAbsentChildren;
			this.slots = Collections.unmodifiableList(new ArrayList<MergedSlot>(slots));
		}

		public String toText() {
			StringBuilder result = new StringBuilder();
			result.append("widget22-overlay-merge-v1\n");
			result.append("baseSha256=").append(this.baseSha256).append('\n');
			result.append("overlaySha256=").append(this.overlaySha256).append('\n');
			result.append("mergedSha256=").append(this.mergedSha256).append('\n');
			result.append("selected=").append(this.selected).append('\n');
			result.append("additions=").append(this.additions).append('\n');
			result.append("replacements=").append(this.replacements).append('\n');
			result.append("identical=").append(this.identical).append('\n');
			result.append("inheritedAbsentChildren=").append(this.inheritedAbsentChildren).append('\n');
			// A null base fingerprint, as for ADD_ONLY slots, is appended as the text "null" here,
			// unlike the "-" written by Manifest.toText.
			for (MergedSlot slot : this.slots) {
				result.append("slot=").append(slot.slot)
						.append(",policy=").append(slot.policy)
						.append(",base=").append(slot.base)
						.append(",overlay=").append(slot.overlay).append('\n');
			}
			return result.toString();
		}
	}

	/**
	 * The bytes are cloned on the way in and on the way out, so no caller can alter the stored
	 * merged bytes.
	 */
	public static final class MergeResult {
		private final byte[] bytes;
		public final WidgetArchive22 archive;
		public final MergeReport report;

		MergeResult(byte[] bytes, WidgetArchive22 archive, MergeReport report) {
			this.bytes = bytes.clone();
			this.archive = archive;
			this.report = report;
		}

		public byte[] copyBytes() {
			return this.bytes.clone();
		}
	}

	/**
	 * Extends IOException, so merge callers handle digest and policy failures together with
	 * encoding errors.
	 */
	public static final class MergeException extends IOException {
		private static final long serialVersionUID = 1L;

		MergeException(String message) {
			super(message);
		}
	}

	public static MergeResult merge(byte[] baseBytes, byte[] overlayBytes, Manifest manifest)
			throws IOException {
		if (baseBytes == null || overlayBytes == null || manifest == null) {
			throw new MergeException("base, overlay, and manifest are required");
		}
		// Whole-archive digests are checked before any decoding, so bytes that differ from the
		// manifest are rejected without being parsed.
		String baseSha = sha256Hex(baseBytes);
		String overlaySha = sha256Hex(overlayBytes);
		checkDigest(manifest.baseSha256, baseSha, "base archive");
		checkDigest(manifest.overlaySha256, overlaySha, "overlay archive");

		WidgetArchive22 base = XyrenWidgetArchive22Writer.roundTrip(baseBytes);
		WidgetArchive22 overlay = XyrenWidgetArchive22Writer.roundTrip(overlayBytes);
		// slots is overwritten for ADD_ONLY and REPLACE_EXISTING entries and is later encoded as
		// the merged archive. Entries are processed in ascending slot order because Manifest
		// sorted them.
		WidgetDef[] slots = base.getSlots();
		int additions = 0;
		int replacements = 0;
		int identical = 0;
		List<MergedSlot> mergedSlots = new ArrayList<MergedSlot>();
		for (OverlayEntry entry : manifest.entries) {
			WidgetDef overlayRecord = overlay.getSlot(entry.slot);
			if (overlayRecord == null) {
				throw new MergeException("overlay slot " + entry.slot + " is absent");
			}
			// Under every policy the overlay record must match its pinned fingerprint, so the
			// manifest fixes the exact content that is installed or compared.
			String overlayHash = fingerprint(overlayRecord);
			checkDigest(entry.overlaySha256, overlayHash, "overlay record " + entry.slot);
			WidgetDef baseRecord = base.getSlot(entry.slot);
			String baseHash = baseRecord == null ? null : fingerprint(baseRecord);
			switch (entry.policy) {
				case ADD_ONLY:
					if (baseRecord != null) {
						throw mergeError(entry, "ADD_ONLY found occupied base slot", baseHash,
								overlayHash);
					}
					if (entry.baseSha256 != null) {
						throw new MergeException("ADD_ONLY slot " + entry.slot
								+ " must not declare a base record hash");
					}
					slots[entry.slot] = overlayRecord;
					additions++;
					break;
				case REPLACE_EXISTING:
					if (baseRecord == null) {
						throw mergeError(entry, "REPLACE_EXISTING found vacant base slot", null,
								overlayHash);
					}
					checkDigest(entry.baseSha256, baseHash, "base record " + entry.slot);
					slots[entry.slot] = overlayRecord;
					replacements++;
					break;
				case REQUIRE_IDENTICAL:
					if (baseRecord == null) {
						throw mergeError(entry, "REQUIRE_IDENTICAL found vacant base slot", null,
								overlayHash);
					}
					checkDigest(entry.baseSha256, baseHash, "base record " + entry.slot);
					// baseHash is non-null here because baseRecord was already checked. A match
					// leaves slots untouched.
					if (!baseHash.equals(overlayHash)) {
						throw mergeError(entry, "REQUIRE_IDENTICAL fingerprints differ", baseHash,
								overlayHash);
					}
					identical++;
					break;
				default:
					throw new MergeException("unsupported collision policy " + entry.policy);
			}
			mergedSlots.add(new MergedSlot(entry.slot, entry.policy, baseHash, overlayHash));
		}

		// Runs after all entries are applied, so a parent or child installed by a later entry
		// counts as present.
		int inherited = inheritedChildren(base, slots, manifest.entries);
		// The slot array is encoded, parsed, then encoded again. The second encoding must equal
		// the first byte for byte, or the merge fails rather than return bytes that would change
		// on a re-save.
		byte[] mergedBytes = XyrenWidgetArchive22Writer.encodeSlots(slots);
		WidgetArchive22 merged = WidgetArchive22.parse(mergedBytes);
		if (!Arrays.equals(mergedBytes, XyrenWidgetArchive22Writer.encode(merged))) {
			throw new MergeException("merged archive is not stable through parse/write generation two");
		}
		// The merged digest covers exactly the bytes held by the returned MergeResult.
		String mergedSha = sha256Hex(mergedBytes);
		MergeReport report = new MergeReport(baseSha, overlaySha, mergedSha, manifest.entries.size(),
				additions, replacements, identical, inherited, mergedSlots);
		return new MergeResult(mergedBytes, merged, report);
	}

	/**
	 * Keeps the classic archive so toText can print its inventory. typePairs is copied into a
	 * TreeMap, so its entries print in key string order.
	 */
	public static final class CollisionReport {
		private final XyrenClassicWidgetArchive classic;
		public final int xyrenSlotCollisions;
		public final int classicOnlySlotCount;
		public final int sameTypeCollisions;
		public final int differentTypeCollisions;
		public final int sameParentCollisions;
		public final int sameShapeCollisions;
		private final int[] classicOnlySlots;
		private final Map<String, Integer> typePairs;
		private final boolean[] preludeCollision;

		CollisionReport(XyrenClassicWidgetArchive classic, int xyrenSlotCollisions,
				int classicOnlySlotCount, int sameTypeCollisions, int differentTypeCollisions,
				int sameParentCollisions, int sameShapeCollisions, int[] classicOnlySlots,
				Map<String, Integer> typePairs, boolean[] preludeCollision) {
			this.classic = classic;
			this.xyrenSlotCollisions = xyrenSlotCollisions;
			this.classicOnlySlotCount = classicOnlySlotCount;
			this.sameTypeCollisions = sameTypeCollisions;
			this.differentTypeCollisions = differentTypeCollisions;
			this.sameParentCollisions = sameParentCollisions;
			this.sameShapeCollisions = sameShapeCollisions;
			this.classicOnlySlots = classicOnlySlots;
			this.typePairs = Collections.unmodifiableMap(new TreeMap<String, Integer>(typePairs));
			this.preludeCollision = preludeCollision;
		}

		public int[] copyClassicOnlySlots() {
			return this.classicOnlySlots.clone();
		}

		public List<String> rejectedNotes() {
			return rejectedSchemaNotes;
		}

		public String toText() {
			StringBuilder result = new StringBuilder(4096);
			result.append("xyren-widget-source-collision-v1\n");
			result.append("classicBytes=").append(this.classic.getByteLength()).append('\n');
			result.append("classicDeclared=").append(this.classic.getDeclaredCount()).append('\n');
			result.append("classicPresent=").append(this.classic.getPresentCount()).append('\n');
			result.append("classicMaxSlot=").append(this.classic.getMaxSlot()).append('\n');
			result.append("classicDuplicateSlots=")
					.append(Arrays.toString(this.classic.getDuplicateSlots())).append('\n');
			result.append("classicTypes=");
			boolean first = true;
			// Only types 0 through 8 are printed, and only those with a nonzero count.
			for (int type = 0; type <= 8; type++) {
				int count = this.classic.getTypeCount(type);
				if (count != 0) {
					if (!first) {
						result.append(',');
					}
					first = false;
					result.append(type).append('=').append(count);
				}
			}
			result.append('\n');
			result.append("xyrenSlotCollisions=").append(this.xyrenSlotCollisions).append('\n');
			result.append("classicOnlySlots=").append(this.classicOnlySlotCount).append(':')
					.append(Arrays.toString(this.classicOnlySlots)).append('\n');
			result.append("sameTypeCollisions=").append(this.sameTypeCollisions).append('\n');
			result.append("differentTypeCollisions=").append(this.differentTypeCollisions).append('\n');
			result.append("sameParentCollisions=").append(this.sameParentCollisions).append('\n');
			result.append("sameShapeCollisions=").append(this.sameShapeCollisions).append('\n');
			result.append("typePairs=");
			first = true;
			for (Map.Entry<String, Integer> entry : this.typePairs.entrySet()) {
				if (!first) {
					result.append(',');
				}
				first = false;
				result.append(entry.getKey()).append('=').append(entry.getValue());
			}
			result.append('\n');
			result.append("preludeMutations=");
			// preludeCollision is indexed in step with preludeSlots.
			for (int i = 0; i < preludeSlots.length; i++) {
				if (i != 0) {
					result.append(',');
				}
				result.append(preludeSlots[i]).append(':')
						.append(this.preludeCollision[i] ? "COLLISION" : "VACANT");
			}
			result.append('\n');
			result.append("builderInvocations=").append(builderNames.length).append('\n');
			for (String builder : builderNames) {
				result.append("rejectedBuilder=").append(builder)
						.append(":imperative-noncanonical-source\n");
			}
			for (String note : rejectedSchemaNotes) {
				result.append("rejectedSchema=").append(note).append('\n');
			}
			// Always written as zero: this report offers no classic record for merging.
			result.append("mergeEligibleClassicRecords=0\n");
			return result.toString();
		}
	}

	/**
	 * Tallies overlaps between each occupied classic slot and the XYREN slot with the same number,
	 * and probes the prelude slots in the XYREN archive.
	 */
	public static CollisionReport collisionReport(WidgetArchive22 xyren, XyrenClassicWidgetArchive classic) {
		if (xyren == null || classic == null) {
			throw new IllegalArgumentException("XYREN and classic widget archives are required");
		}
		int collisions = 0;
		int classicOnly = 0;
		int sameType = 0;
		int differentType = 0;
		int sameParent = 0;
		int sameShape = 0;
		List<Integer> onlySlots = new ArrayList<Integer>();
		Map<String, Integer> pairs = new TreeMap<String, Integer>();
		// Visits slots 0 to 65534 in ascending order, so onlySlots comes out sorted.
		for (int slot = 0; slot < 65535; slot++) {
			XyrenClassicWidgetArchive.Widget legacy = classic.getWidget(slot);
			if (legacy == null) {
				continue;
			}
			WidgetDef current = xyren.getSlot(slot);
			if (current == null) {
				classicOnly++;
				onlySlots.add(Integer.valueOf(slot));
				continue;
			}
			collisions++;
			if (legacy.type == current.type) {
				sameType++;
			} else {
				differentType++;
			}
			// The classic parent is compared with the XYREN layer field.
			if (legacy.parent == current.layer) {
				sameParent++;
			}
			// A shape match needs equal type, parent layer, width and height, so sameShape never
			// exceeds sameType or sameParent.
			if (legacy.type == current.type && legacy.parent == current.layer
					&& legacy.width == current.boxWidth && legacy.height == current.boxHeight) {
				sameShape++;
			}
			// Keys take the form classicType->xyrenType. For example, a classic type 4 over a
			// XYREN type 5 adds one to "4->5".
			String key = legacy.type + "->" + current.type;
			Integer previous = pairs.get(key);
			pairs.put(key, previous == null ? Integer.valueOf(1) : Integer.valueOf(previous.intValue() + 1));
		}
		// Prelude flags depend only on XYREN occupancy, not on the classic archive.
		boolean[] prelude = new boolean[preludeSlots.length];
		for (int i = 0; i < prelude.length; i++) {
			prelude[i] = xyren.getSlot(preludeSlots[i]) != null;
		}
		return new CollisionReport(classic, collisions, classicOnly, sameType, differentType,
				sameParent, sameShape, toIntArray(onlySlots), pairs, prelude);
	}

	/**
	 * Places the record at its own key in an otherwise empty 65535-slot array, encodes that array
	 * and returns its SHA-256 as lowercase hex.
	 */
	public static String fingerprint(WidgetDef record) throws IOException {
		if (record == null) {
			throw new MergeException("cannot fingerprint a null widget record");
		}
		WidgetDef[] one = new WidgetDef[65535];
		// The key must index the array, so 0 to 65534.
		if (record.key < 0 || record.key >= one.length) {
			throw new MergeException("record slot out of range: " + record.key);
		}
		one[record.key] = record;
		return sha256Hex(XyrenWidgetArchive22Writer.encodeSlots(one));
	}

	/**
	 * Checks parent and child links of the merged overlay slots; a missing child is tolerated
	 * only when the base record already referenced it and the base lacks it too.
	 */
	private static int inheritedChildren(WidgetArchive22 overlay, WidgetDef[] merged,
			List<OverlayEntry> entries) throws IOException {
		int count = 0;
		for (OverlayEntry entry : entries) {
			WidgetDef record = merged[entry.slot];
			// 65535 marks no parent; any other layer must name an occupied slot of the merged
			// array.
			if (record.layer != 65535
					&& (record.layer < 0 || record.layer >= merged.length
							|| merged[record.layer] == null)) {
				throw new MergeException("overlay slot " + entry.slot
						+ " references absent parent slot " + record.layer);
			}
			// A record without a child array has only its parent checked.
			if (record.animFrames == null) {
				continue;
			}
			// merge passes the base archive here, so explicitRecord is the base record at this
			// slot. It is null for an ADD_ONLY entry, which makes any missing child fatal.
			WidgetDef explicitRecord = overlay.getSlot(entry.slot);
			for (int edge = 0; edge < record.animFrames.length; edge++) {
				int child = record.animFrames[edge];
				// -1 marks an empty child edge and is skipped.
				if (child == -1) {
					continue;
				}
				if (child < 0 || child >= merged.length || merged[child] == null) {
					if (!isInheritableChild(overlay, explicitRecord, edge, child)) {
						throw new MergeException("overlay slot " + entry.slot
								+ " references absent child slot " + child);
					}
					// Each tolerated missing child counts once per edge, and the total becomes
					// inheritedAbsentChildren.
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * True only when explicitRecord has the same child at the same edge index and that child is in
	 * range and vacant in base. Example: edge 2 naming 900 in both records, with base slot 900
	 * empty, is tolerated.
	 */
	private static boolean isInheritableChild(WidgetArchive22 base, WidgetDef explicitRecord,
			int edge, int child) {
		return explicitRecord != null && explicitRecord.animFrames != null
				&& edge < explicitRecord.animFrames.length
				&& explicitRecord.animFrames[edge] == child && child >= 0
				&& child < 65535 && base.getSlot(child) == null;
	}

	/**
	 * A null hash, as for a vacant base slot, appears in the message as "null".
	 */
	private static MergeException mergeError(OverlayEntry entry, String reason, String base,
			String overlay) {
		return new MergeException("slot " + entry.slot + ' ' + reason + "; base=" + base
				+ ", overlay=" + overlay);
	}

	/**
	 * A null expected digest fails as well, so an unset hash never passes.
	 */
	private static void checkDigest(String expected, String actual, String subject) throws IOException {
		if (expected == null || !expected.equals(actual)) {
			throw new MergeException(subject + " SHA-256 mismatch: expected=" + expected
					+ ", actual=" + actual);
		}
	}

	/**
	 * Each byte becomes two lowercase hex digits, high nibble first. Byte 0xA3 (-93) gives (-93
	 * >>> 4) & 15 = 10, written 'a', then -93 & 15 = 3, written '3'. The 32 digest bytes give 64
	 * characters, the form checkHex accepts.
	 */
	private static String sha256Hex(byte[] bytes) throws IOException {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			// Wrapped as IOException so callers handle it with the other merge failures.
			throw new IOException("SHA-256 unavailable", ex);
		}
		byte[] hash = digest.digest(bytes);
		StringBuilder result = new StringBuilder(hash.length * 2);
		for (byte value : hash) {
			result.append(Character.forDigit((value >>> 4) & 15, 16));
			result.append(Character.forDigit(value & 15, 16));
		}
		return result.toString();
	}

	/**
	 * Requires exactly 64 characters from 0-9 and a-f. Uppercase is rejected, which matches
	 * sha256Hex output, so the string equality in checkDigest can succeed.
	 */
	private static void checkHex(String value, String subject) {
		if (value == null || value.length() != 64) {
			throw new IllegalArgumentException(subject + " SHA-256 must contain 64 lowercase hex characters");
		}
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			boolean hex = ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'f';
			if (!hex) {
				throw new IllegalArgumentException(subject + " SHA-256 must be lowercase hexadecimal");
			}
		}
	}

	/**
	 * Unboxes in list order, so the sorted order of onlySlots is kept.
	 */
	private static int[] toIntArray(List<Integer> values) {
		int[] result = new int[values.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = values.get(i).intValue();
		}
		return result;
	}
}
