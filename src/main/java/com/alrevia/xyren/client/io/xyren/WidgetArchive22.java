/*
 * Decodes a packed widget archive into a fixed table of 65535 slots and gathers statistics along
 * the way. parse reads a slot count that must equal slotCount, then one presence marker per slot.
 * readWidget decodes each present slot, validateWidget checks it, and then it is built and added
 * to the totals. Any decode or validation error is rethrown as IOException naming the slot and
 * buffer offset, and leftover bytes after the table also fail the parse. The resulting object
 * exposes the slots and totals through getters and a one-line describe summary.
 */
package com.alrevia.xyren.client.io.xyren;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public final class WidgetArchive22 {
	/**
	 * The archive must declare exactly this many slots; slot numbers run 0..65534.
	 */
	public static final int slotCount = 65535;
	/**
	 * Highest accepted widget type; typeCounts has maxWidgetType + 1 = 15 entries indexed by type.
	 */
	private static final int maxWidgetType = 14;

	/**
	 * Indexed by slot number; null where the presence marker was 0.
	 */
	private final WidgetDef[] slots;
	private final int byteLength;
	private final int presentCount;
	private final int maxSlot;
	/**
	 * Present widgets whose componentId differs from their slot number.
	 */
	private final int idSlotMismatchCount;
	/**
	 * Widgets whose type is above 8.
	 */
	private final int extendedTypeCount;
	/**
	 * Sum of countChildren over all present widgets.
	 */
	private final int spriteCount;
	/**
	 * Distinct sprite names across normal, hover and child descriptors.
	 */
	private final int spriteNameCount;
	/**
	 * Sprite references whose name passes isHeadIcon.
	 */
	private final int suppressedSpriteCount;
	private final int[] typeCounts;

	private WidgetArchive22(WidgetDef[] slots, int byteLength, int presentCount, int maxSlot,
		int idSlotMismatchCount, int extendedTypeCount, int spriteCount, int spriteNameCount,
		int suppressedSpriteCount, int[] typeCounts) {
		this.slots = slots;
		this.byteLength = byteLength;
		this.presentCount = presentCount;
		this.maxSlot = maxSlot;
		this.idSlotMismatchCount = idSlotMismatchCount;
		this.extendedTypeCount = extendedTypeCount;
		this.spriteCount = spriteCount;
		this.spriteNameCount = spriteNameCount;
		this.suppressedSpriteCount = suppressedSpriteCount;
		this.typeCounts = typeCounts;
	}

	public static WidgetArchive22 parse(byte[] data) throws IOException {
		if (data == null) throw new IOException("XYREN archive 22 payload is null");
		XyrenPackedBuffer buf = new XyrenPackedBuffer(data);
		WidgetDef[] slots = new WidgetDef[slotCount];
		int[] typeCounts = new int[maxWidgetType + 1];
		Set<String> spriteNames = new HashSet<String>();
		// Lets the error message name the slot being decoded; stays -1 if reading the slot count
		// itself fails.
		int currentSlot = -1;
		int present = 0, maxSlot = -1, idMismatches = 0, extendedTypes = 0;
		int childSprites = 0, suppressedSprites = 0;
		try {
			int declaredSlots = buf.readUnsignedShort();
			if (declaredSlots != slotCount) {
				throw invalidArchive("declared slot count " + declaredSlots + " != " + slotCount);
			}
			for (int slot = 0; slot < declaredSlots; slot++) {
				currentSlot = slot;
				// Marker 0 leaves the slot null, 1 means a widget record follows, anything else is
				// a format error.
				int marker = buf.readUnsignedByte();
				if (marker == 0) continue;
				if (marker != 1) {
					throw invalidArchive("slot " + slot + " has invalid presence marker " + marker);
				}
				WidgetDef.Builder builder = readWidget(buf, slot);
				// Validation runs on the builder before build, so a bad record is rejected before
				// it is stored or counted.
				validateWidget(builder);
				WidgetDef widget = builder.build();
				slots[slot] = widget;
				present++;
				maxSlot = slot;
				if (widget.componentId != slot) idMismatches++;
				// validateWidget has already limited type to 0..maxWidgetType, so this index stays
				// inside typeCounts.
				typeCounts[widget.type]++;
				if (widget.type > 8) extendedTypes++;
				childSprites += widget.countChildren();
				// Also adds each sprite name to spriteNames for the distinct-name count.
				suppressedSprites += countSpriteRefs(widget, spriteNames);
			}
			// errors after the slot table report the position one past the last slot
			currentSlot = declaredSlots;
			if (!buf.isAtEnd()) {
				throw invalidArchive("trailing bytes after slot table: " + buf.remaining());
			}
		} catch (XyrenPackedBuffer.DecodeException | IllegalArgumentException e) {
			throw new IOException("XYREN archive 22 decode failed at slot " + currentSlot
				+ ", offset " + buf.offset + ": " + e.getMessage(), e);
		}
		return new WidgetArchive22(slots, data.length, present, maxSlot, idMismatches,
			extendedTypes, childSprites, spriteNames.size(), suppressedSprites, typeCounts);
	}

	/**
	 * Reads one widget record in a fixed field order that the encoder must match byte for byte.
	 * The order is a common prefix for every type, animation arrays for types 0 and 11, a tail
	 * chosen by type, and a trailing resource block when clickAction is 2 or type is 2. Reading
	 * any field out of order shifts every later field and slot.
	 */
	private static WidgetDef.Builder readWidget(XyrenPackedBuffer buf, int slot) {
		WidgetDef.Builder builder = new WidgetDef.Builder(slot);

		builder.id = buf.readUnsignedShort();
		builder.layer = buf.readUnsignedShort();
		builder.type = buf.readUnsignedByte();
		builder.clickAction = buf.readUnsignedByte();
		builder.hoverAction = buf.readUnsignedShort();
		builder.width = buf.readUnsignedShort();
		builder.height = buf.readUnsignedShort();
		builder.margin = buf.readUnsignedByte();
		builder.spacing = buf.readUnsignedShort();
		// 65535 is the unsigned form of -1 and is stored as -1.
		if (builder.spacing == 65535) builder.spacing = -1;
		builder.childIds = buf.readIntArray();
		builder.itemIds = buf.readIntArray();
		builder.gridData = buf.readIntArrayRows();
		builder.hidden = buf.readBoolean();
		builder.name = buf.readString();
		builder.label = buf.readString();
		builder.options = buf.readStringArray();
		builder.enabled = buf.readBoolean();
		builder.borderWidth = buf.readInt();
		builder.borderColor = buf.readInt();
		builder.fillColor = buf.readInt();
		builder.textColor = buf.readShort();
		builder.textSize = buf.readShort();
		builder.textStyle = buf.readUnsignedShort();
		builder.fontName = buf.readString();
		builder.keyCodes = buf.readIntArray();
		builder.modelId = buf.readInt();
		builder.imageName = buf.readString();
		builder.clipped = buf.readBoolean();
		builder.wrapText = buf.readBoolean();
		builder.tooltipText = buf.readString();
		builder.soundId = buf.readInt();
		builder.looping = buf.readBoolean();
		builder.animated = buf.readBoolean();
		builder.locked = buf.readBoolean();

		// Only types 0 and 11 carry the three parallel animation arrays; for other types they keep
		// the builder default.
		if (builder.type == 0 || builder.type == 11) {
			builder.animFrames = buf.readIntArray();
			builder.animDurations = buf.readIntArray();
			builder.animTimings = buf.readIntArray();
		}

		// Types 8 and 12 add no fields, types 5, 9 and 10 share one layout, and any type above 14
		// fails here.
		switch (builder.type) {
			case 0:
				builder.frameCount = buf.readUnsignedShort();
				builder.opaque = buf.readBoolean();
				builder.rangeMin = buf.readUnsignedByte();
				builder.rangeMax = buf.readUnsignedByte();
				builder.dirty = buf.readBoolean();
				builder.pressed = buf.readBoolean();
				break;
			case 1:
				builder.interactive = buf.readBoolean();
				builder.zOrder = buf.readUnsignedByte();
				builder.focusable = buf.readBoolean();
				break;
			case 2:
				builder.clickRegions = buf.readIntArray();
				builder.hoverRegions = buf.readIntArray();
				builder.flipX = buf.readBoolean();
				builder.flipY = buf.readBoolean();
				builder.rotated = buf.readBoolean();
				builder.shadow = buf.readBoolean();
				builder.scrollX = buf.readUnsignedByte();
				builder.scrollY = buf.readUnsignedByte();
				builder.modelVertices = buf.readShortArray();
				builder.modelFaces = buf.readShortArray();
				builder.children = buf.readSpriteDescriptorArray();
				builder.colors = buf.readShortArray();
				builder.textureIndices = buf.readShortArray();
				break;
			case 3:
				builder.transparent = buf.readBoolean();
				readLayoutExtras(buf, builder);
				break;
			case 4:
				builder.interactive = buf.readBoolean();
				builder.autoSize = buf.readBoolean();
				builder.wrapContent = buf.readBoolean();
				builder.loopAnimation = buf.readBoolean();
				builder.alpha = buf.readFloat();
				builder.zOrder = buf.readUnsignedByte();
				builder.focusable = buf.readBoolean();
				builder.textContent2 = buf.readString();
				readLayoutExtras(buf, builder);
				builder.hasBorder = buf.readBoolean();
				builder.drawBackground = buf.readBoolean();
				break;
			case 5:
			case 9:
			case 10:
				builder.scale = buf.readFloat();
				builder.normalState = buf.readSpriteDescriptor();
				builder.hoverState = buf.readSpriteDescriptor();
				builder.tabIndex = buf.readInt();
				builder.groupId = buf.readInt();
				builder.priority = buf.readUnsignedByte();
				builder.sortOrder = buf.readUnsignedShort();
				builder.rowSpan = buf.readUnsignedShort();
				builder.columnSpan = buf.readUnsignedShort();
				break;
			case 6:
				builder.gridX = buf.readUnsignedByte();
				builder.gridY = buf.readInt();
				builder.animStart = buf.readUnsignedByte();
				builder.animEnd = buf.readInt();
				builder.animSpeed = buf.readInt();
				builder.rotation = buf.readFloat();
				builder.pivotX = buf.readUnsignedShort();
				builder.pivotY = buf.readUnsignedShort();
				builder.skewX = buf.readFloat();
				break;
			case 7:
				builder.clickRegions = buf.readIntArray();
				builder.hoverRegions = buf.readIntArray();
				builder.interactive = buf.readBoolean();
				builder.zOrder = buf.readUnsignedByte();
				builder.focusable = buf.readBoolean();
				builder.paddingLeft = buf.readInt();
				builder.scrollX = buf.readUnsignedByte();
				builder.scrollY = buf.readUnsignedByte();
				builder.flipY = buf.readBoolean();
				break;
			case 8:
				break;
			case 11:
				builder.blendMode = buf.readUnsignedShort();
				builder.masked = buf.readBoolean();
				builder.maxLength = buf.readUnsignedByte();
				builder.cursorPos = buf.readUnsignedByte();
				break;
			case 12:
				break;
			case 13:
				builder.volume = buf.readFloat();
				builder.paddingLeft = buf.readInt();
				break;
			case 14:
				builder.zOrder = buf.readUnsignedByte();
				builder.paddingLeft = buf.readInt();
				builder.channel = buf.readUnsignedByte();
				break;
			default:
				throw invalidArchive("slot " + slot + " has unsupported widget type " + builder.type);
		}

		// Read after the type-specific tail, so its position depends on how many bytes that tail
		// used.
		if (builder.clickAction == 2 || builder.type == 2) {
			builder.resourceName = buf.readString();
			builder.caption = buf.readString();
			builder.revision = buf.readUnsignedShort();
		}

		return builder;
	}

	// reads paddingLeft, paddingTop, paddingRight, paddingBottom
	private static void readLayoutExtras(XyrenPackedBuffer buf, WidgetDef.Builder builder) {
		builder.paddingLeft = buf.readInt();
		builder.paddingTop = buf.readInt();
		builder.paddingRight = buf.readInt();
		builder.paddingBottom = buf.readInt();
	}

	private static void validateWidget(WidgetDef.Builder builder) {
		if (builder.type < 0 || builder.type > maxWidgetType) {
			throw invalidArchive("slot " + builder.key + " has invalid widget type " + builder.type);
		}
		// A null array counts as length -1, so one null array beside a non-null one also fails.
		checkParallelArrays(builder.key, "children", builder.animFrames, builder.animDurations, builder.animTimings);
		checkParallelArrays(builder.key, "items", builder.clickRegions, builder.hoverRegions);
		checkChildSlots(builder.key, builder.animFrames);
		checkFinite(builder.key, "opacityFloat", builder.alpha);
		checkFinite(builder.key, "scale", builder.scale);
		checkFinite(builder.key, "barValue", builder.rotation);
		checkFinite(builder.key, "barFillAlt", builder.skewX);
		checkFinite(builder.key, "worldmapZoom", builder.volume);
		checkSprite(builder.key, builder.normalState);
		checkSprite(builder.key, builder.hoverState);
		if (builder.children != null) {
			for (SpriteDescriptor sprite : builder.children) checkSprite(builder.key, sprite);
		}
	}

	/**
	 * Adds every non-null name from normal state, hover state and children to distinctSprites and
	 * returns how many are head icons. For example, a head-icon normal state plus two other
	 * children returns 1.
	 */
	private static int countSpriteRefs(WidgetDef widget, Set<String> distinctSprites) {
		int direct = countSpriteRef(widget.normalState, distinctSprites)
			+ countSpriteRef(widget.hoverState, distinctSprites);
		if (widget.children == null) return direct;
		int total = direct;
		for (SpriteDescriptor descriptor : widget.children) {
			total += countSpriteRef(descriptor, distinctSprites);
		}
		return total;
	}

	private static int countSpriteRef(SpriteDescriptor descriptor, Set<String> distinctSprites) {
		if (descriptor == null) return 0;
		distinctSprites.add(descriptor.name);
		return descriptor.isHeadIcon() ? 1 : 0;
	}

	/**
	 * Example: a first array of length 3 with a null second gives expected 3, actual -1, and an
	 * error.
	 */
	private static void checkParallelArrays(int slot, String field, int[] first, int[]... rest) {
		int expected = first == null ? -1 : first.length;
		for (int[] values : rest) {
			int actual = values == null ? -1 : values.length;
			if (actual != expected) {
				throw invalidArchive("slot " + slot + " has mismatched " + field + " array lengths: "
					+ expected + " and " + actual);
			}
		}
	}

	/**
	 * -1 is accepted, as is any slot below slotCount.
	 */
	private static void checkChildSlots(int slot, int[] childSlots) {
		if (childSlots == null) return;
		for (int childSlot : childSlots) {
			if (childSlot < -1 || childSlot >= slotCount) {
				throw invalidArchive("slot " + slot + " has out-of-range child slot " + childSlot);
			}
		}
	}

	/**
	 * Rejects NaN and both infinities.
	 */
	private static void checkFinite(int slot, String field, float value) {
		if (Float.isNaN(value) || Float.isInfinite(value)) {
			throw invalidArchive("slot " + slot + " has non-finite " + field + ": " + value);
		}
	}

	private static void checkSprite(int slot, SpriteDescriptor descriptor) {
		if (descriptor == null) return;
		checkFinite(slot, "sprite scaleWidth", descriptor.scaleWidth);
		checkFinite(slot, "sprite scaleHeight", descriptor.scaleHeight);
	}

	/**
	 * Returned rather than thrown so callers write throw invalidArchive(...); parse's catch turns
	 * it into IOException.
	 */
	private static IllegalArgumentException invalidArchive(String message) {
		return new IllegalArgumentException(message);
	}

	/**
	 * Absent slots return null; numbers outside 0..65534 throw.
	 */
	public WidgetDef getSlot(int slot) {
		if (slot < 0 || slot >= slotCount) {
			throw new IndexOutOfBoundsException("XYREN widget slot: " + slot);
		}
		return slots[slot];
	}

	/**
	 * A copy of the table array; the WidgetDef objects themselves are shared.
	 */
	public WidgetDef[] getSlots() {
		return slots.clone();
	}

	public int getByteLength() {
		return byteLength;
	}

	public int getPresentCount() {
		return presentCount;
	}

	public int getMaxSlot() {
		return maxSlot;
	}

	public int getIdSlotMismatchCount() {
		return idSlotMismatchCount;
	}

	public int getExtendedTypeCount() {
		return extendedTypeCount;
	}

	/**
	 * Counts children via countChildren, separate from the distinct-name count below.
	 */
	public int getSpriteCount() {
		return spriteCount;
	}

	public int getSpriteNameCount() { return spriteNameCount; }
	public int getSuppressedSpriteCount() { return suppressedSpriteCount; }

	/**
	 * Types outside the counted range report 0 rather than throwing.
	 */
	public int getTypeCount(int type) {
		return type >= 0 && type < typeCounts.length ? typeCounts[type] : 0;
	}

	/**
	 * Lists only types with a nonzero count, for example types=[0=12,5=3].
	 */
	public String describe() {
		StringBuilder types = new StringBuilder();
		for (int type = 0; type < typeCounts.length; type++) {
			if (typeCounts[type] == 0) continue;
			if (types.length() > 0) types.append(',');
			types.append(type).append('=').append(typeCounts[type]);
		}
		return "archive22{bytes=" + byteLength + ",slots=" + slotCount + ",present=" + presentCount
			+ ",maxSlot=" + maxSlot + ",idSlotMismatch=" + idSlotMismatchCount
			+ ",extendedTypes=" + extendedTypeCount + ",sprites=" + spriteCount
			+ ",spriteNames=" + spriteNameCount + ",suppressedSprites=" + suppressedSpriteCount
			+ ",types=[" + types + "]}";
	}
}
