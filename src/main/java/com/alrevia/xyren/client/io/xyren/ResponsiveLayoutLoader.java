/*
 * Loads a gzip classpath resource that holds a paired wide and compact widget archive, and checks
 * the size and SHA-256 of every byte layer before using it: the compressed resource, the
 * decompressed artifact, then each of the two embedded archives. The artifact is a header followed
 * by two length-prefixed blocks. Each block goes through XyrenWidgetArchive22Writer.roundTrip to
 * become a WidgetArchive22. buildLayout then walks every slot of both archives together and
 * requires three things: widgets sit in the same slots, paired widgets differ only in layout
 * fields, and the root tables match. The result is wrapped in a ResponsiveLayout.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

/**
 * Reconstructs the wide/compact Xyren archive pair.
 */
public final class ResponsiveLayoutLoader {
	private static final int headerMagic = 0x58595231; // XYR1
	private static final int formatVersion = 1;
	/**
	 * Must equal the artifact header count and the present-slot count of each archive; the rows of
	 * rootChildSlots hold 3+3+5+4+13+3+3+20+2+3+3+3+3+5+6 = 79 entries, and verifyRootOwnership
	 * requires exactly that total.
	 */
	private static final int recordCount = 79;
	private static final int compressedSize = 31611;
	/**
	 * Equals the header (4-byte magic, 2-byte version, 2-byte count) plus two 4-byte length
	 * prefixes plus both blocks: 8 + 4 + 113114 + 4 + 113110 = 226240, so a single extra or
	 * missing byte fails the size check before any parsing.
	 */
	private static final int decompressedSize = 226240;
	/**
	 * Upper bound for one length-prefixed block (262144 bytes), checked before the block's buffer
	 * is allocated.
	 */
	private static final int maxArchiveBytes = 256 * 1024;
	private static final String compressedSha256 = "e0f40d1612b4e1b3e361eab72d7954ac1b9ace609aca77ee8836c28704985d79";
	private static final String decompressedSha256 = "43ce47440510231f7200a6f0ff5ba731701d84bddc5e24132bcd9b586599b041";
	private static final String wideSha256 = "8e00686fd666c1b42e8bc2ffdc2422b109cfe0a690a4052de96a99263bfe4a08";
	private static final String compactSha256 = "068169edf86286b00a2332445c90b7aa1ec1987610772828b71373046fd8805b";
	private static final String resourcePath = "/xyren-responsive-layout-v1.gz";
	/**
	 * Index i here lines up with entry i of the four width/height tables and of rootChildSlots, so
	 * all five must keep the same length and order.
	 */
	private static final int[] rootSlots = {5292, 39600, 22000, 28000, 39900, 40800, 34600, 15106, 3559, 42050, 42160, 19296, 34400, 37000, 37650};
	private static final int[] wideRootWidths = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};
	/**
	 * Widths agree between wide and compact while heights differ; for example index 11 (slot
	 * 19296) must be 512x503 in the wide archive and 512x310 in the compact one.
	 */
	private static final int[] wideRootHeights = {527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 527, 503, 527, 527, 527};
	private static final int[] compactRootWidths = {512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 512, 487, 487};
	private static final int[] compactRootHeights = {334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 334, 310, 334, 334, 334};
	/**
	 * Row i lists the slots owned by root i, with the root itself first; together the rows must
	 * name every present slot exactly once.
	 */
	private static final int[][] rootChildSlots = {
		{5292, 5293, 5385},
		{39600, 39601, 39700},
		{22000, 22001, 22007, 22009, 22010},
		{28000, 28001, 28006, 28008},
		{39900, 39901, 39905, 39910, 39915, 39920, 39925, 39930, 39935, 39940, 39945, 39950, 42400},
		{40800, 40801, 40807},
		{34600, 34601, 34599},
		{15106, 42000, 42003, 42005, 42006, 42007, 42008, 42010, 42011, 42012, 42013, 42014, 42015, 42017, 42018, 42019, 42021, 42022, 42023, 42024},
		{3559, 40980},
		{42050, 42051, 42053},
		{42160, 42161, 42163},
		{19296, 19297, 36871},
		{34400, 34401, 34403},
		{37000, 37001, 37002, 37011, 37014},
		{37650, 37651, 37655, 37659, 37663, 37667}
	};

	private ResponsiveLayoutLoader() {}

	/**
	 * Loads the exact checksum-pinned wide and compact definitions.
	 */
	public static ResponsiveLayout load() throws IOException {
		byte[] compressed = readResource();
		// Checking the compressed bytes first means gunzip only ever runs on the pinned resource.
		verifyIdentity(compressed, compressedSize, compressedSha256, "compressed responsive artifact");
		byte[] artifact = gunzip(compressed);
		verifyIdentity(artifact, decompressedSize, decompressedSha256, "responsive artifact");
		DataInputStream input = new DataInputStream(new ByteArrayInputStream(artifact));
		// The version is read only when the magic matched, thanks to short-circuit evaluation;
		// either mismatch ends the load.
		if (input.readInt() != headerMagic || input.readUnsignedShort() != formatVersion) {
			throw new IOException("Xyren responsive artifact header mismatch");
		}
		int count = input.readUnsignedShort();
		if (count != recordCount) {
			throw new IOException("Xyren responsive record count " + count + " != " + recordCount);
		}
		// Blocks follow the count in fixed order, wide then compact, each as a 4-byte length and
		// that many bytes.
		byte[] wideBytes = readSizedBlock(input, "wide");
		byte[] compactBytes = readSizedBlock(input, "compact");
		// The artifact must end exactly after the compact block.
		if (input.read() != -1) throw new IOException("trailing Xyren responsive artifact bytes");
		// Block sizes are pinned as well as hashed; with the header they add up to
		// decompressedSize.
		verifyIdentity(wideBytes, 113114, wideSha256, "wide responsive archive");
		verifyIdentity(compactBytes, 113110, compactSha256, "compact responsive archive");
		WidgetArchive22 wide = XyrenWidgetArchive22Writer.roundTrip(wideBytes);
		WidgetArchive22 compact = XyrenWidgetArchive22Writer.roundTrip(compactBytes);
		// count already equals recordCount here, so buildLayout checks present counts against the
		// same 79.
		return buildLayout(wide, compact, count);
	}

	/**
	 * Scans all WidgetArchive22.slotCount slots of both archives. It collects, in ascending order,
	 * every slot that holds a widget in both, and fails on any slot filled in only one.
	 */
	private static ResponsiveLayout buildLayout(WidgetArchive22 wide, WidgetArchive22 compact, int recordCount) throws IOException {
		if (wide.getPresentCount() != recordCount || compact.getPresentCount() != recordCount) {
			throw new IOException("Xyren responsive sparse archive count mismatch");
		}
		List<Integer> slots = new ArrayList<Integer>(recordCount);
		for (int slot = 0; slot < WidgetArchive22.slotCount; slot++) {
			WidgetDef fullWide = wide.getSlot(slot);
			WidgetDef fullCompact = compact.getSlot(slot);
			// XOR of the two null tests: true when exactly one archive has a widget at this slot.
			if ((fullWide == null) != (fullCompact == null)) {
				throw new IOException("Xyren responsive pair presence changed at slot " + slot);
			}
			if (fullWide == null) continue;
			verifyPair(fullWide, fullCompact);
			slots.add(Integer.valueOf(slot));
		}
		verifyRootSlots(wide, wideRootWidths, wideRootHeights, "wide");
		verifyRootSlots(compact, compactRootWidths, compactRootHeights, "compact");
		// slots was filled in ascending slot order, so presentSlots is already sorted;
		// verifyRootOwnership relies on that when comparing it with its sorted claims.
		int[] presentSlots = new int[slots.size()];
		for (int index = 0; index < slots.size(); index++) presentSlots[index] = slots.get(index).intValue();
		verifyRootOwnership(presentSlots);
		return new ResponsiveLayout(wide.getSlots(), compact.getSlots(), presentSlots);
	}

	/**
	 * Flattens rootChildSlots into claimed, failing early if it would exceed the present count. It
	 * then requires the same total and, after sorting, the same values as presentSlots. A
	 * duplicated or missing child slot makes the arrays differ, since presentSlots holds each slot
	 * once.
	 */
	private static void verifyRootOwnership(int[] presentSlots) throws IOException {
		int[] claimed = new int[presentSlots.length];
		int claimedCount = 0;
		for (int rootIndex = 0; rootIndex < rootChildSlots.length; rootIndex++) {
			int[] children = rootChildSlots[rootIndex];
			// The first entry of each row must be its root, which keeps rootSlots and
			// rootChildSlots aligned by index.
			if (children.length == 0 || children[0] != rootSlots[rootIndex]) {
				throw new IOException("Xyren responsive root ownership mismatch at " + rootSlots[rootIndex]);
			}
			for (int child : children) {
				if (claimedCount >= claimed.length) {
					throw new IOException("Xyren responsive root ownership is oversized");
				}
				claimed[claimedCount++] = child;
			}
		}
		if (claimedCount != claimed.length) {
			throw new IOException("Xyren responsive root ownership count " + claimedCount + " != " + claimed.length);
		}
		Arrays.sort(claimed);
		if (!Arrays.equals(claimed, presentSlots)) {
			throw new IOException("Xyren responsive root ownership does not cover artifact");
		}
	}

	/**
	 * Requires the wide and compact widget of one slot to differ only in layout fields. It copies
	 * the compact widget and overwrites these with the wide values: box size, text size, name, the
	 * three animation arrays, frame count and both sprite states. The result must match the wide
	 * widget by isSameAs, and tooltipText and textContent2 are also compared directly.
	 */
	private static void verifyPair(WidgetDef wide, WidgetDef compact) throws IOException {
		verifyChildTuple(wide, "wide");
		verifyChildTuple(compact, "compact");
		WidgetDef.Builder expected = compact.toBuilder();
		expected.width = wide.boxWidth;
		expected.height = wide.boxHeight;
		expected.textSize = wide.textSize;
		expected.name = wide.name;
		// Cloned so the builder does not hold the wide widget's own arrays.
		expected.animFrames = copyArray(wide.animFrames);
		expected.animDurations = copyArray(wide.animDurations);
		expected.animTimings = copyArray(wide.animTimings);
		expected.frameCount = wide.frameCount;
		expected.normalState = wide.normalState;
		expected.hoverState = wide.hoverState;
		WidgetDef changed = expected.build();
		if (!wide.isSameAs(changed)
			|| !sameValue(wide.tooltipText, changed.tooltipText)
			|| !sameValue(wide.textContent2, changed.textContent2)) {
			throw new IOException("Xyren responsive artifact changes non-layout state at slot " + wide.key);
		}
	}

	/**
	 * The three animation arrays must be all null, or all present with one shared length.
	 */
	private static void verifyChildTuple(WidgetDef widget, String label) throws IOException {
		int[] frames = widget.animFrames;
		int[] durations = widget.animDurations;
		int[] timings = widget.animTimings;
		if (frames == null || durations == null || timings == null) {
			if (frames != null || durations != null || timings != null) {
				throw new IOException("Xyren " + label + " responsive child tuple is malformed at slot " + widget.key);
			}
			return;
		}
		if (frames.length != durations.length || frames.length != timings.length) {
			throw new IOException("Xyren " + label + " responsive child tuple is malformed at slot " + widget.key);
		}
	}

	/**
	 * Each root must exist, be type 0 with dirty set, and have exactly the box size listed for
	 * this archive.
	 */
	private static void verifyRootSlots(WidgetArchive22 archive, int[] widths, int[] heights, String label) throws IOException {
		for (int index = 0; index < rootSlots.length; index++) {
			WidgetDef root = archive.getSlot(rootSlots[index]);
			if (root == null || root.type != 0 || !root.dirty
				|| root.boxWidth != widths[index] || root.boxHeight != heights[index]) {
				throw new IOException("Xyren " + label + " responsive root mismatch at " + rootSlots[index]);
			}
		}
	}

	/**
	 * Rejects a length outside 1..maxArchiveBytes before allocating; readFully throws EOFException
	 * when the artifact ends before the block does.
	 */
	private static byte[] readSizedBlock(DataInputStream input, String label) throws IOException {
		int size = input.readInt();
		if (size <= 0 || size > maxArchiveBytes) {
			throw new IOException("invalid Xyren " + label + " responsive archive length " + size);
		}
		byte[] object = new byte[size];
		input.readFully(object);
		return object;
	}

	/**
	 * A null from getResourceAsStream means the resource is absent and becomes an IOException; the
	 * stream is closed on every path after that.
	 */
	private static byte[] readResource() throws IOException {
		InputStream input = ResponsiveLayoutLoader.class.getResourceAsStream(resourcePath);
		if (input == null) throw new IOException("missing classpath resource " + resourcePath);
		try {
			return readAll(input, compressedSize);
		} finally {
			input.close();
		}
	}

	private static byte[] gunzip(byte[] compressed) throws IOException {
		GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(compressed));
		try {
			return readAll(input, decompressedSize);
		} finally {
			input.close();
		}
	}

	/**
	 * Reads to end of stream and fails as soon as more than expected bytes arrive, so an oversized
	 * resource or gzip output is never buffered whole. A shorter stream is returned as-is and
	 * caught later by the length check in verifyIdentity.
	 */
	private static byte[] readAll(InputStream input, int expected) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream(expected);
		byte[] buffer = new byte[8192];
		int count;
		while ((count = input.read(buffer)) != -1) {
			output.write(buffer, 0, count);
			if (output.size() > expected) throw new IOException("Xyren responsive artifact oversized");
		}
		return output.toByteArray();
	}

	/**
	 * Hashes before comparing so the error can report both the actual length and the digest; both
	 * the length and the hex SHA-256 must match.
	 */
	private static void verifyIdentity(byte[] object, int expectedSize, String expectedSha256, String label) throws IOException {
		String actual = ArchiveUtil.sha256Hex(object);
		if (object.length != expectedSize || !expectedSha256.equals(actual)) {
			throw new IOException(label + " identity mismatch: bytes=" + object.length + ", sha256=" + actual);
		}
	}

	private static int[] copyArray(int[] value) {
		return value == null ? null : value.clone();
	}

	/**
	 * Null-aware equality: two nulls match, null and non-null do not.
	 */
	private static boolean sameValue(Object first, Object second) {
		return first == null ? second == null : first.equals(second);
	}

	/** Immutable wide/compact slot tables and canonical root ownership. */
	public static final class ResponsiveLayout {
		/**
		 * Both tables come from WidgetArchive22.getSlots, indexed by slot number, with null where
		 * no widget exists.
		 */
		private final WidgetDef[] wideSlots;
		private final WidgetDef[] compactSlots;
		/**
		 * Ascending slot numbers present in both archives.
		 */
		private final int[] slotIndices;

		private ResponsiveLayout(WidgetDef[] wideSlots, WidgetDef[] compactSlots, int[] slotIndices) {
			this.wideSlots = wideSlots;
			this.compactSlots = compactSlots;
			this.slotIndices = slotIndices;
		}

		/**
		 * Returns a copy so callers cannot change the stored indices.
		 */
		public int[] getSlotIndices() {
			return slotIndices.clone();
		}

		/**
		 * Bounds are checked against the full slot range, not the present slots; an absent slot
		 * returns null.
		 */
		public WidgetDef getSlot(int slot, boolean wideMode) {
			if (slot < 0 || slot >= WidgetArchive22.slotCount) {
				throw new IndexOutOfBoundsException("Xyren responsive layout slot " + slot);
			}
			return wideMode ? wideSlots[slot] : compactSlots[slot];
		}

		public int size() {
			return slotIndices.length;
		}

		public boolean hasRootChildren(int rootSlot) {
			return findRootIndex(rootSlot) >= 0;
		}

		/**
		 * Returns a copy of the root's row, root slot first, or null when the slot is not one of
		 * the fifteen roots.
		 */
		public int[] getRootChildSlots(int rootSlot) {
			int rootIndex = findRootIndex(rootSlot);
			return rootIndex < 0 ? null : rootChildSlots[rootIndex].clone();
		}

		/**
		 * Linear search over the fifteen rootSlots; -1 when absent.
		 */
		private static int findRootIndex(int rootSlot) {
			for (int index = 0; index < rootSlots.length; index++) {
				if (rootSlots[index] == rootSlot) return index;
			}
			return -1;
		}
	}
}
