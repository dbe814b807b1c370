/*
 * Decodes a classic widget payload in one pass into a table of 65535 slots, and counts present,
 * repeated and per-type widgets along the way. decode reads a two-byte declared count, then reads
 * slot headers and widget bodies until no bytes remain. readWidget reads each body through the
 * private ByteReader, whose numbers are big-endian and whose strings end at a line feed. Each body
 * fills a mutable WidgetBuilder field by field, which is then turned into a Widget with final
 * fields. Any RuntimeException thrown while reading is wrapped in the checked DecodeException,
 * with the slot and offset where decoding stopped.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Strictly decodes a XYREN classic-widget payload.
 */
public final class XyrenClassicWidgetArchive {
	/**
	 * Size of the slot table; the same value also serves as the parent marker in the slot stream,
	 * and a table of this size has no index for it.
	 */
	public static final int MAX_SLOT_LIMIT = 65535;
	/**
	 * Highest accepted widget type; typeCounts has MAX_TYPE + 1 entries so types 0 to 8 index it
	 * directly.
	 */
	private static final int MAX_TYPE = 8;
	/**
	 * Upper bound for sizes checked by checkSize and for the width times height product in
	 * multiplyChecked.
	 */
	private static final int MAX_COUNT = 65535;

	/**
	 * Indexed by slot; null where nothing was decoded, and for a repeated slot it holds the widget
	 * read last.
	 */
	private final Widget[] widgets;
	private final int declaredCount;
	/**
	 * Number of distinct slots filled, so a slot read twice adds one here and one to
	 * duplicateCount.
	 */
	private final int presentCount;
	private final int maxSlot;
	private final int duplicateCount;
	/**
	 * One entry per overwrite, in stream order, so a slot replaced twice appears twice.
	 */
	private final int[] duplicateSlots;
	/**
	 * Per-type totals for the widgets left in the table after replacements.
	 */
	private final int[] typeCounts;
	private final int byteLength;

	private XyrenClassicWidgetArchive(Widget[] widgets, int declaredCount, int presentCount, int maxSlot,
			int duplicateCount, int[] duplicateSlots, int[] typeCounts, int byteLength) {
		this.widgets = widgets;
		this.declaredCount = declaredCount;
		this.presentCount = presentCount;
		this.maxSlot = maxSlot;
		this.duplicateCount = duplicateCount;
		this.duplicateSlots = duplicateSlots;
		this.typeCounts = typeCounts;
		this.byteLength = byteLength;
	}

	/**
	 * A null input fails before any read. An input shorter than two bytes fails while reading the
	 * declared count, and that error is wrapped like any other.
	 */
	public static XyrenClassicWidgetArchive decode(byte[] data) throws IOException {
		if (data == null) {
			throw new DecodeException("Xyren classic widget data is null");
		}

		ByteReader reader = new ByteReader(data);
		Widget[] widgets = new Widget[MAX_SLOT_LIMIT];
		int[] typeCounts = new int[MAX_TYPE + 1];
		List<Integer> duplicateSlotList = new ArrayList<Integer>();
		int slot;
		// Starts at -1 and changes only at a marker, so widgets before the first marker get -1 and
		// every later widget inherits the most recent marker's parent.
		int parent = -1;
		int declaredCount;
		int presentCount = 0;
		int maxSlot = -1;
		int duplicateCount = 0;
		// Set before the body is read so a failure message names the slot being decoded; stays -1
		// if the count or the first slot header fails.
		int previousReaderSlot = -1;

		try {
			// Stored as read; the loop below ends when the input runs out, not after this many
			// widgets.
			declaredCount = reader.readUnsignedShort("declared widget count");
			while (reader.remaining() > 0) {
				slot = reader.readUnsignedShort("widget slot");
				// a marker slot switches the parent for this and all following widgets
				if (slot == MAX_SLOT_LIMIT) {
					parent = reader.readUnsignedShort("widget parent");
					// Example: bytes FF FF 00 05 00 0C set parent 5 and then decode slot 12.
					slot = reader.readUnsignedShort("widget slot after parent marker");
				}

				previousReaderSlot = slot;
				Widget widget = readWidget(reader, slot, parent);
				// A repeated slot replaces the earlier widget, and the old type count is taken
				// back before the new one is added. Example: slot 7 read as type 3 and then as
				// type 4 leaves type 3 at 0, type 4 at 1, presentCount 1 and duplicateCount 1.
				if (widgets[slot] != null) {
					duplicateCount++;
					duplicateSlotList.add(Integer.valueOf(slot));
					typeCounts[widgets[slot].type]--;
				} else {
					presentCount++;
				}

				widgets[slot] = widget;
				typeCounts[widget.type]++;
				maxSlot = Math.max(maxSlot, slot);
			}
		} catch (RuntimeException exception) {
			throw new DecodeException("Xyren classic widget decode failed at slot "
					+ previousReaderSlot + ", offset " + reader.offset + ": " + exception.getMessage(), exception);
		}

		// Unboxes the list into the array kept by the archive; getDuplicateSlots hands out copies
		// of it.
		int[] duplicateSlots = new int[duplicateSlotList.size()];
		for (int index = 0; index < duplicateSlots.length; index++) {
			duplicateSlots[index] = duplicateSlotList.get(index).intValue();
		}
		return new XyrenClassicWidgetArchive(widgets, declaredCount, presentCount, maxSlot, duplicateCount,
				duplicateSlots, typeCounts, data.length);
	}

	/**
	 * Reads one body in wire order: fixed header, compare conditions, scripts, a type-specific
	 * block, then trailing sections chosen by type and action type. The if blocks after the switch
	 * must stay in this order, or bytes would land in the wrong fields.
	 */
	private static Widget readWidget(ByteReader reader, int slot, int parent) {
		Widget.WidgetBuilder builder = new Widget.WidgetBuilder(slot, parent);
		builder.type = reader.readUnsignedByte("type");
		// Types above 8 fail here, before any type-specific bytes are read.
		if (builder.type < 0 || builder.type > MAX_TYPE) {
			throw new IllegalArgumentException("unsupported classic widget type " + builder.type);
		}

		builder.actionType = reader.readUnsignedByte("action type");
		builder.dynamicContentType = reader.readUnsignedShort("dynamic content type");
		builder.width = reader.readUnsignedShort("width");
		builder.height = reader.readUnsignedShort("height");
		builder.opacity = reader.readUnsignedByte("opacity");
		// A zero prefix means no target (-1). Otherwise the target is (prefix - 1) * 256 + suffix,
		// because subtraction binds tighter than the shift. Example: prefix 3 and suffix 0x10 give
		// (2 << 8) + 16 = 528.
		builder.mouseoverTarget = reader.readUnsignedByte("mouseover target prefix");
		if (builder.mouseoverTarget != 0) {
			builder.mouseoverTarget = (builder.mouseoverTarget - 1 << 8)
					+ reader.readUnsignedByte("mouseover target suffix");
		} else {
			builder.mouseoverTarget = -1;
		}

		// Each condition takes 3 bytes. With a zero count both arrays stay null rather than empty,
		// and scripts below follow the same rule.
		int compareCount = reader.readUnsignedByte("compare count");
		if (compareCount > 0) {
			builder.compareTypes = new int[compareCount];
			builder.compareValues = new int[compareCount];
			for (int index = 0; index < compareCount; index++) {
				builder.compareTypes[index] = reader.readUnsignedByte("compare type");
				builder.compareValues[index] = reader.readUnsignedShort("compare value");
			}
		}

		int scriptCount = reader.readUnsignedByte("script count");
		if (scriptCount > 0) {
			builder.scripts = new int[scriptCount][];
			for (int index = 0; index < scriptCount; index++) {
				// Each script is a length-prefixed list of unsigned shorts, so a script of length
				// n takes 2 + 2n bytes.
				int scriptLength = reader.readUnsignedShort("script length");
				checkSize(scriptLength, "script length");
				builder.scripts[index] = new int[scriptLength];
				for (int scriptIdx = 0; scriptIdx < scriptLength; scriptIdx++) {
					builder.scripts[index][scriptIdx] = reader.readUnsignedShort("script operand");
				}
			}
		}

		switch (builder.type) {
			case 0:
				builder.scrollMax = reader.readUnsignedShort("scroll max");
				builder.mouseoverFlag = reader.readBoolean("mouseover flag");
				// Each child is a slot id plus signed x and y offsets, 6 bytes per child.
				int childCount = reader.readUnsignedShort("child count");
				checkSize(childCount, "child count");
				builder.childIds = new int[childCount];
				builder.childX = new int[childCount];
				builder.childY = new int[childCount];
				for (int index = 0; index < childCount; index++) {
					builder.childIds[index] = reader.readUnsignedShort("child id");
					builder.childX[index] = reader.readSignedShort("child x");
					builder.childY[index] = reader.readSignedShort("child y");
				}
				break;
			case 1:
				builder.type1Word = reader.readUnsignedShort("type-1 word");
				builder.type1Byte = reader.readUnsignedByte("type-1 byte");
				break;
			case 2:
				// Computed from the header, not read: a 10 by 7 widget gives 70 slots, and
				// products over 65535 fail.
				builder.itemSlots = multiplyChecked(builder.width, builder.height, "type-2 item slots");
				builder.itemFlag1 = reader.readBoolean("type-2 flag 1");
				builder.itemFlag2 = reader.readBoolean("type-2 flag 2");
				builder.itemFlag3 = reader.readBoolean("type-2 flag 3");
				builder.itemFlag4 = reader.readBoolean("type-2 flag 4");
				builder.itemSpacingX = reader.readUnsignedByte("item spacing x");
				builder.itemSpacingY = reader.readUnsignedByte("item spacing y");
				builder.itemSprites = new SpriteReference[20];
				builder.itemSpriteX = new int[20];
				builder.itemSpriteY = new int[20];
				// Always 20 entries. Only a presence byte of exactly 1 reads x, y and a reference
				// string; any other value leaves the sprite null and its offsets 0.
				for (int index = 0; index < 20; index++) {
					int spritePresence = reader.readUnsignedByte("item sprite presence");
					if (spritePresence == 1) {
						builder.itemSpriteX[index] = reader.readSignedShort("item sprite x");
						builder.itemSpriteY[index] = reader.readSignedShort("item sprite y");
						builder.itemSprites[index] = new SpriteReference(reader.readString("item sprite reference"));
					}
				}
				builder.actions = readActions(reader);
				break;
			case 3:
				builder.filled = reader.readBoolean("rectangle filled");
				break;
			// Types 4 to 8 read nothing here; their fields come from the shared sections after the
			// switch.
			case 4:
			case 5:
			case 6:
				break;
			case 7:
				break;
			case 8:
				break;
			default:
				throw new IllegalArgumentException("unsupported type " + builder.type);
		}
		// Types 1 and 4 share this text style triple; type 7 reads its own copy inside its block
		// below.
		if (builder.type == 4 || builder.type == 1) {
			builder.centerText = reader.readBoolean("center text");
			builder.fontIndex = reader.readUnsignedByte("font index");
			builder.textShadow = reader.readBoolean("text shadow");
		}
		if (builder.type == 4) {
			builder.message = reader.readString("message");
			builder.alternateMessage = reader.readString("alternate message");
		}
		// Colors are four-byte big-endian ints. Type 1 reads only the text color, while types 3
		// and 4 read it plus the three below.
		if (builder.type == 1 || builder.type == 3 || builder.type == 4) {
			builder.textColor = reader.readInt("text color");
		}
		if (builder.type == 3 || builder.type == 4) {
			builder.alternateColor = reader.readInt("alternate color");
			builder.hoverColor = reader.readInt("hover color");
			builder.alternateHoverColor = reader.readInt("alternate hover color");
		}
		if (builder.type == 5) {
			builder.sprite1 = new SpriteReference(reader.readString("sprite 1"));
			builder.sprite2 = new SpriteReference(reader.readString("sprite 2"));
		}
		if (builder.type == 6) {
			// Models and animations use the mouseover prefix scheme: prefix 0 means none,
			// otherwise (prefix - 1) * 256 + suffix. A present model also sets its has-flag to 1,
			// while an absent one leaves flag and id at 0 and an absent animation gives -1.
			int model1Prefix = reader.readUnsignedByte("model 1 prefix");
			if (model1Prefix != 0) {
				builder.hasModel1 = 1;
				builder.model1Id = (model1Prefix - 1 << 8) + reader.readUnsignedByte("model 1 suffix");
			}
			int model2Prefix = reader.readUnsignedByte("model 2 prefix");
			if (model2Prefix != 0) {
				builder.hasModel2 = 1;
				builder.model2Id = (model2Prefix - 1 << 8) + reader.readUnsignedByte("model 2 suffix");
			}
			int animation1Prefix = reader.readUnsignedByte("animation 1 prefix");
			builder.animationId = animation1Prefix == 0
					? -1
					: (animation1Prefix - 1 << 8) + reader.readUnsignedByte("animation 1 suffix");
			int animation2Prefix = reader.readUnsignedByte("animation 2 prefix");
			builder.animation2Id = animation2Prefix == 0
					? -1
					: (animation2Prefix - 1 << 8) + reader.readUnsignedByte("animation 2 suffix");
			builder.modelZoom = reader.readUnsignedShort("model zoom");
			builder.modelRotationY = reader.readUnsignedShort("model rotation y");
			builder.modelRotationX = reader.readUnsignedShort("model rotation x");
		}
		if (builder.type == 7) {
			// Type 7 reads spacing as signed shorts, while type 2 reads it as unsigned bytes, so
			// these fields hold different ranges depending on type.
			builder.itemSlots = multiplyChecked(builder.width, builder.height, "type-7 item slots");
			builder.centerText = reader.readBoolean("type-7 center text");
			builder.fontIndex = reader.readUnsignedByte("type-7 font index");
			builder.textShadow = reader.readBoolean("type-7 text shadow");
			builder.textColor = reader.readInt("type-7 text color");
			builder.itemSpacingX = reader.readSignedShort("type-7 item spacing x");
			builder.itemSpacingY = reader.readSignedShort("type-7 item spacing y");
			builder.inventoryFlag = reader.readBoolean("type-7 inventory flag");
			builder.actions = readActions(reader);
		}
		// Read for action type 2 and for every type 2 widget, after all type-specific data.
		if (builder.actionType == 2 || builder.type == 2) {
			builder.selectedActionName = reader.readString("selected action name");
			builder.spellName = reader.readString("spell name");
			builder.spellUsableOn = reader.readUnsignedShort("spell usable on");
		}
		if (builder.type == 8) {
			builder.message = reader.readString("type-8 message");
		}
		// Only action types 1, 4, 5 and 6 carry a tooltip, and it is the last field of the body.
		if (builder.actionType == 1 || builder.actionType == 4 || builder.actionType == 5
				|| builder.actionType == 6) {
			builder.tooltip = reader.readString("tooltip");
		}
		return builder.build();
	}

	/**
	 * Always returns five entries; a line with no characters becomes null.
	 */
	private static String[] readActions(ByteReader reader) {
		String[] actions = new String[5];
		for (int index = 0; index < actions.length; index++) {
			String action = reader.readString("action " + index);
			actions[index] = action.isEmpty() ? null : action;
		}
		return actions;
	}

	/**
	 * Widens to long before multiplying: width and height each reach 65535, and 65535 * 65535
	 * would overflow int but here is just rejected as over the cap.
	 */
	private static int multiplyChecked(int width, int height, String name) {
		long product = (long) width * height;
		if (product < 0L || product > MAX_COUNT) {
			throw new IllegalArgumentException(name + " exceeds "
					+ MAX_COUNT + ": " + width + " x " + height);
		}
		return (int) product;
	}

	/**
	 * Rejects counts outside 0 to MAX_COUNT before an array of that size is allocated.
	 */
	private static void checkSize(int value, String name) {
		if (value < 0 || value > MAX_COUNT) {
			throw new IllegalArgumentException(name + " exceeds "
					+ MAX_COUNT + ": " + value);
		}
	}

	/**
	 * Returns the widget in a slot, or {@code null} for an empty slot; throws for
	 * slots outside the table.
	 */
	public Widget getWidget(int slot) {
		// widgets.length is MAX_SLOT_LIMIT, so the marker value 65535 is itself out of range.
		if (slot < 0 || slot >= widgets.length) {
			throw new IndexOutOfBoundsException("classic widget slot: " + slot);
		}
		return widgets[slot];
	}
	/**
	 * Copies only the array; the Widget objects are shared with the archive.
	 */
	public Widget[] getWidgets() { return widgets.clone(); }

	public int getDeclaredCount() { return declaredCount; }

	public int getPresentCount() { return presentCount; }

	/**
	 * Stays -1 when the input held only the declared count.
	 */
	public int getMaxSlot() { return maxSlot; }

	public int getDuplicateCount() { return duplicateCount; }

	public int[] getDuplicateSlots() { return duplicateSlots.clone(); }

	/**
	 * Types outside 0 to 8 give 0 instead of throwing.
	 */
	public int getTypeCount(int type) {
		return type >= 0 && type < typeCounts.length ? typeCounts[type] : 0;
	}

	public int getByteLength() { return byteLength; }

	/**
	 * Lists only non-zero type counts, e.g. types=[0=3,4=1] for three type 0 widgets and one type
	 * 4 widget.
	 */
	public String describe() {
		StringBuilder builder = new StringBuilder();
		for (int index = 0; index < typeCounts.length; index++) {
			if (typeCounts[index] == 0) continue;
			if (builder.length() != 0) builder.append(',');
			builder.append(index).append('=').append(typeCounts[index]);
		}
		return "classicWidgets{bytes=" + byteLength + ",declared=" + declaredCount
				+ ",present=" + presentCount + ",maxSlot=" + maxSlot
				+ ",duplicates=" + duplicateCount + ",types=[" + builder + "]}";
	}

	/**
	 * Checked wrapper for every decode failure, so callers of decode handle a single IOException
	 * type.
	 */
	public static final class DecodeException extends IOException {
		private static final long serialVersionUID = 1L;

		DecodeException(String message) {
			super(message);
		}

		DecodeException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Fields not read for a widget's type keep Java defaults (0, false, null), except the
	 * animation ids, which default to -1.
	 */
	public static final class Widget {
		public final int slot;
		public final int parent;
		public final int type;
		public final int actionType;
		public final int dynamicContentType;
		public final int width;
		public final int height;
		public final int opacity;
		public final int mouseoverTarget;
		public final int[] compareTypes;
		public final int[] compareValues;
		public final int[][] scripts;
		public final int scrollMax;
		public final boolean mouseoverFlag;
		public final int[] childIds;
		public final int[] childX;
		public final int[] childY;
		public final int type1Word;
		public final int type1Byte;
		public final int itemSlots;
		public final boolean itemFlag1;
		public final boolean itemFlag2;
		public final boolean itemFlag3;
		public final boolean itemFlag4;
		public final int itemSpacingX;
		public final int itemSpacingY;
		public final SpriteReference[] itemSprites;
		public final int[] itemSpriteX;
		public final int[] itemSpriteY;
		public final String[] actions;
		public final boolean filled;
		public final boolean centerText;
		public final int fontIndex;
		public final boolean textShadow;
		public final String message;
		public final String alternateMessage;
		public final int textColor;
		public final int alternateColor;
		public final int hoverColor;
		public final int alternateHoverColor;
		public final SpriteReference sprite1;
		public final SpriteReference sprite2;
		public final int hasModel1;
		public final int model1Id;
		public final int hasModel2;
		public final int model2Id;
		public final int animationId;
		public final int animation2Id;
		public final int modelZoom;
		public final int modelRotationY;
		public final int modelRotationX;
		public final boolean inventoryFlag;
		public final String selectedActionName;
		public final String spellName;
		public final int spellUsableOn;
		public final String tooltip;

		Widget(WidgetBuilder builder) {
			slot = builder.slot; parent = builder.parent; type = builder.type;
			actionType = builder.actionType; dynamicContentType = builder.dynamicContentType;
			width = builder.width; height = builder.height; opacity = builder.opacity;
			mouseoverTarget = builder.mouseoverTarget; compareTypes = builder.compareTypes;
			compareValues = builder.compareValues; scripts = builder.scripts;
			scrollMax = builder.scrollMax; mouseoverFlag = builder.mouseoverFlag;
			childIds = builder.childIds; childX = builder.childX; childY = builder.childY;
			type1Word = builder.type1Word; type1Byte = builder.type1Byte;
			itemSlots = builder.itemSlots; itemFlag1 = builder.itemFlag1;
			itemFlag2 = builder.itemFlag2; itemFlag3 = builder.itemFlag3;
			itemFlag4 = builder.itemFlag4; itemSpacingX = builder.itemSpacingX;
			itemSpacingY = builder.itemSpacingY; itemSprites = builder.itemSprites;
			itemSpriteX = builder.itemSpriteX; itemSpriteY = builder.itemSpriteY;
			actions = builder.actions; filled = builder.filled; centerText = builder.centerText;
			fontIndex = builder.fontIndex; textShadow = builder.textShadow; message = builder.message;
			alternateMessage = builder.alternateMessage; textColor = builder.textColor;
			alternateColor = builder.alternateColor; hoverColor = builder.hoverColor;
			alternateHoverColor = builder.alternateHoverColor; sprite1 = builder.sprite1;
			sprite2 = builder.sprite2; hasModel1 = builder.hasModel1; model1Id = builder.model1Id;
			hasModel2 = builder.hasModel2; model2Id = builder.model2Id; animationId = builder.animationId;
			animation2Id = builder.animation2Id; modelZoom = builder.modelZoom;
			modelRotationY = builder.modelRotationY; modelRotationX = builder.modelRotationX;
			inventoryFlag = builder.inventoryFlag; selectedActionName = builder.selectedActionName;
			spellName = builder.spellName; spellUsableOn = builder.spellUsableOn;
			tooltip = builder.tooltip;
		}

		/**
		 * Mutable staging object filled in wire order by readWidget; build copies every field into
		 * a Widget once the body has been read in full.
		 */
		static final class WidgetBuilder {
			final int slot;
			final int parent;
			int type;
			int actionType;
			int dynamicContentType;
			int width;
			int height;
			int opacity;
			int mouseoverTarget;
			int[] compareTypes;
			int[] compareValues;
			int[][] scripts;
			int scrollMax;
			boolean mouseoverFlag;
			int[] childIds;
			int[] childX;
			int[] childY;
			int type1Word;
			int type1Byte;
			int itemSlots;
			boolean itemFlag1;
			boolean itemFlag2;
			boolean itemFlag3;
			boolean itemFlag4;
			int itemSpacingX;
			int itemSpacingY;
			SpriteReference[] itemSprites;
			int[] itemSpriteX;
			int[] itemSpriteY;
			String[] actions;
			boolean filled;
			boolean centerText;
			int fontIndex;
			boolean textShadow;
			String message;
			String alternateMessage;
			int textColor;
			int alternateColor;
			int hoverColor;
			int alternateHoverColor;
			SpriteReference sprite1;
			SpriteReference sprite2;
			int hasModel1;
			int model1Id;
			int hasModel2;
			int model2Id;
			/**
			 * Defaults to -1 so widgets other than type 6 report no animation, the same value type
			 * 6 gets from a zero prefix.
			 */
			int animationId = -1;
			int animation2Id = -1;
			int modelZoom;
			int modelRotationY;
			int modelRotationX;
			boolean inventoryFlag;
			String selectedActionName;
			String spellName;
			int spellUsableOn;
			String tooltip;

			WidgetBuilder(int slot, int parent) { this.slot = slot; this.parent = parent; }

			Widget build() { return new Widget(this); }
		}
	}

	/**
	 * Parses a name,index reference split at the last comma: icons,12 gives name icons and index
	 * 12, and a,b,3 gives name a,b and index 3. Null or empty means no sprite and still counts as
	 * valid.
	 */
	public static final class SpriteReference {
		public final String reference;
		public final String name;
		public final int index;
		public final boolean valid;

		SpriteReference(String reference) {
			this.reference = reference;
			if (reference == null || reference.isEmpty()) {
				name = null; index = -1; valid = true; return;
			}
			int separator = reference.lastIndexOf(',');
			// A comma at the start or end leaves no name or no index, so the reference is invalid.
			if (separator <= 0 || separator == reference.length() - 1) {
				name = null; index = -1; valid = false; return;
			}
			int parsedIndex = -1;
			boolean validSprite;
			try {
				parsedIndex = Integer.parseInt(reference.substring(separator + 1));
				// A negative or non-numeric index marks the reference invalid, with name null and
				// index -1; reference keeps the raw text in every case.
				validSprite = parsedIndex >= 0;
			} catch (NumberFormatException ignored) {
				validSprite = false;
			}
			name = validSprite ? reference.substring(0, separator) : null;
			index = validSprite ? parsedIndex : -1;
			valid = validSprite;
		}
	}

	/**
	 * Cursor over the input. Fixed-size reads check bounds before advancing, so when they fail,
	 * offset still points at the field that could not be read.
	 */
	private static final class ByteReader {
		private final byte[] data;
		int offset;

		ByteReader(byte[] data) { this.data = data; }

		int remaining() { return data.length - offset; }

		int readUnsignedByte(String name) {
			requireBytes(1, name);
			return data[offset++] & 0xFF;
		}

		boolean readBoolean(String name) {
			int value = readUnsignedByte(name);
			if (value != 0 && value != 1) {
				throw new IllegalArgumentException(name + " has non-boolean value " + value);
			}
			return value == 1;
		}

		int readUnsignedShort(String name) {
			requireBytes(2, name);
			// Big-endian: bytes 0x01 0x2C give 300.
			return ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		}

		int readSignedShort(String name) {
			int value = readUnsignedShort(name);
			// Values above 32767 wrap to negative, e.g. 0xFFFE gives -2.
			return value > 32767 ? value - 65536 : value;
		}

		int readInt(String name) {
			requireBytes(4, name);
			return ((data[offset++] & 0xFF) << 24) | ((data[offset++] & 0xFF) << 16)
					| ((data[offset++] & 0xFF) << 8) | (data[offset++] & 0xFF);
		}

		/**
		 * Takes ISO-8859-1 bytes up to a line feed and consumes the line feed; an immediate line
		 * feed gives an empty string. With no terminator, offset is left at the end of the data
		 * when it throws.
		 */
		String readString(String name) {
			int start = offset;
			while (offset < data.length && data[offset] != '\n') offset++;
			if (offset >= data.length)
				throw new IllegalArgumentException(name + " has no line-feed terminator");
			String value = new String(data, start, offset - start, StandardCharsets.ISO_8859_1);
			offset++;
			return value;
		}

		private void requireBytes(int requested, String name) {
			// Compares against data.length - requested instead of adding to offset, so the check
			// cannot overflow.
			if (requested < 0 || offset < 0 || offset > data.length - requested)
				throw new IllegalArgumentException(name + " needs " + requested
						+ " bytes; remaining=" + remaining());
		}
	}
}
