/*
 * Holds a snapshot of one parsed WidgetDef descriptor. The package-private constructor copies it
 * field by field, and a handful of non-final fields start from descriptor values or fixed defaults
 * and can be changed afterwards. Array fields are cloned through the private copy helpers, so
 * later writes to the descriptor's arrays do not reach this object, though String and
 * SpriteDescriptor elements are still shared. Three values are derived rather than copied:
 * currentState, actionIndex and linkedBuilders, and getOutputCount reports on the last of these.
 * The two script checks ask a SpriteDescriptor whether it is a head icon and treat a missing one
 * as false.
 */
package com.alrevia.xyren.client.io.xyren;

/**
 * Public game-logic view of a parsed interface descriptor.
 */
public final class WidgetDefinition {

    public final int widgetId;
    public final int parentId;
    public final int childIndex;

    public final int widgetType;
    public final int contentType;

    public final int textColor;

    public final int fontId;
    public final int spriteId;
    public final int modelId;

    public final int animationId;
    public final int[] animationIds;

    public final int[] hoverSpriteIds;

    public final int[][] nestedChildIds;

    public final boolean hidden;

    public final String name;

    public final String labelText;

    public final String[] optionLabels;

    public final boolean clickable;

    public final int scrollWidth;
    public final int scrollHeight;

    public final int viewportWidth;
    public final int viewportHeight;

    public final int offsetX;
    public final int offsetY;

    public final String actionText;
    public final int[] actionIds;

    public final int maxLength;

    public final String hoverText;

    /**
     * Not final, like currentValue, currentState, lifetime and the pending and cached fields
     * below; it starts from the descriptor, but any code holding this object can overwrite it
     * because the field is public.
     */
    public boolean visibleFlag;

    public boolean enabledFlag;

    public final String tooltip;

    public final int zoomLevel;

    public final boolean transparent;
    public final boolean wrapText;

    public final boolean italicText;

    public final int[] dataA;
    public final int[] dataB;
    public final int[] dataC;
    public final int dataCount;

    public final boolean boundsLocked;

    /**
     * Seeded from rangeMin; unlike defaultValue, which holds rangeMax and is final, it can change
     * after construction.
     */
    public int currentValue;

    public final int defaultValue;

    public int currentState;

    public final boolean shadowed;
    public final boolean bordered;

    public final int[] scriptIntsA;
    public final int[] scriptIntsB;

    public final boolean inheritsColor;
    public final boolean inheritsFont;
    public final boolean inheritsSprite;
    public final boolean inheritsModel;

    public final int tickRate;
    public final int tickCount;

    public final short[] keysA;
    public final short[] keysB;

    public final SpriteDescriptor[] actions;

    public final short[] keysC;
    public final short[] keysD;

    public final int actionCount;

    public final int actionIndex;

    public final boolean selectable;

    public final boolean draggable;
    public final boolean droppable;

    public int lifetime;
    public final int pressedSpriteId;
    public final int disabledSpriteId;
    public final int selectedSpriteId;

    public final boolean underlined;
    public final boolean bold;
    public final boolean outlined;
    public final float lineSpacing;

    public final String secondaryText;

    public final boolean hasSecondaryText;

    public final boolean hasIcon;

    public final float iconScale;

    public final SpriteDescriptor primaryScript;

    public final SpriteDescriptor secondaryScript;

    public final int soundIdA;
    public final int soundIdB;
    public final int soundIdC;

    public final int soundIdD;
    public final int soundIdE;

    public final int soundIdF;
    public final int soundIdG;
    public final int soundIdH;

    public final int soundIdI;
    public final int soundIdJ;
    public final int soundIdK;

    public final float volume;

    public final int pitch;

    public final int delay;

    public final float fadeTime;
    public final int repeatCount;

    public final boolean looping;

    public final int groupId;
    public final int groupIndex;

    public final float groupScale;

    public final StringBuilder[] linkedBuilders;

    public final String headerText;

    public final String footerText;

    public final int formatId;

    /**
     * The constructor never assigns dirty or the pending fields, so dirty starts false, the
     * pending arrays start null, and the pending counts and indexes start at 0.
     */
    public boolean dirty;

    public int[] pendingIntsA;
    public int[] pendingIntsB;

    public int pendingCountA;
    public int pendingCountB;
    public int pendingCountC;

    public int[] pendingIntsC;

    public int pendingIndexA;
    public int pendingIndexB;

    /**
     * Set to -1 by its initializer before the constructor body runs, and the constructor leaves it
     * there.
     */
    public int lastIndex = -1;

    public boolean pendingFlagA = false;
    public boolean pendingFlagB = false;
    /**
     * NaN compares unequal to every float, itself included, so a check for this start value needs
     * Float.isNaN rather than ==.
     */
    public float cachedScale = Float.NaN;

    /**
     * Reads the descriptor's fields directly, so descriptor must not be null; every array goes
     * through a copy helper that keeps null as null rather than turning it into an empty array.
     */
    WidgetDefinition(WidgetDef descriptor) {
        widgetId = descriptor.key;
        parentId = descriptor.componentId;
        childIndex = descriptor.layer;
        widgetType = descriptor.type;
        contentType = descriptor.clickAction;
        textColor = descriptor.hoverAction;
        fontId = descriptor.boxWidth;
        spriteId = descriptor.boxHeight;
        modelId = descriptor.margin;
        animationId = descriptor.spacing;
        animationIds = copyInts(descriptor.childIds);
        hoverSpriteIds = copyInts(descriptor.itemIds);
        // Both the outer array and each row are cloned, so no int row is shared with the
        // descriptor.
        nestedChildIds = copyNestedInts(descriptor.gridData);
        hidden = descriptor.hidden;
        name = descriptor.name;
        labelText = descriptor.label;
        // Only the array is new; the String elements are the same objects, which cannot change
        // because Strings are immutable.
        optionLabels = copyStrings(descriptor.options);
        clickable = descriptor.enabled;
        scrollWidth = descriptor.borderWidth;
        scrollHeight = descriptor.borderColor;
        viewportWidth = descriptor.fillColor;
        viewportHeight = descriptor.textColor;
        offsetX = descriptor.textSize;
        offsetY = descriptor.textStyle;
        actionText = descriptor.fontName;
        actionIds = copyInts(descriptor.keyCodes);
        maxLength = descriptor.modelId;
        hoverText = descriptor.imageName;
        visibleFlag = descriptor.clipped;
        enabledFlag = descriptor.wrapText;
        tooltip = descriptor.tooltipText;
        zoomLevel = descriptor.soundId;
        transparent = descriptor.looping;
        wrapText = descriptor.animated;
        italicText = descriptor.locked;
        dataA = copyInts(descriptor.animFrames);
        dataB = copyInts(descriptor.animDurations);
        dataC = copyInts(descriptor.animTimings);
        dataCount = descriptor.frameCount;
        boundsLocked = descriptor.opaque;
        currentValue = descriptor.rangeMin;
        defaultValue = descriptor.rangeMax;
        // Chosen by type: type 0 starts at rangeMax and any other type starts at modelId. For
        // example, with rangeMax 10 and modelId 3, type 0 gives 10 and type 2 gives 3.
        currentState = descriptor.type == 0 ? descriptor.rangeMax : descriptor.modelId;
        shadowed = descriptor.dirty;
        bordered = descriptor.pressed;
        scriptIntsA = copyInts(descriptor.clickRegions);
        scriptIntsB = copyInts(descriptor.hoverRegions);
        inheritsColor = descriptor.flipX;
        inheritsFont = descriptor.flipY;
        inheritsSprite = descriptor.rotated;
        inheritsModel = descriptor.shadow;
        tickRate = descriptor.scrollX;
        tickCount = descriptor.scrollY;
        keysA = copyShorts(descriptor.modelVertices);
        keysB = copyShorts(descriptor.modelFaces);
        // Shallow copy: the array is new, but it holds the same SpriteDescriptor objects as the
        // descriptor.
        actions = copyActions(descriptor.children);
        keysC = copyShorts(descriptor.colors);
        keysD = copyShorts(descriptor.textureIndices);
        actionCount = descriptor.zOrder;
        // Turns zOrder into a zero-based index with -1 for zero: zOrder 0 gives -1 and zOrder 3
        // gives 2, while actionCount keeps the raw zOrder.
        actionIndex = descriptor.zOrder == 0 ? -1 : descriptor.zOrder - 1;
        selectable = descriptor.interactive;
        draggable = descriptor.focusable;
        droppable = descriptor.transparent;
        lifetime = descriptor.paddingLeft;
        pressedSpriteId = descriptor.paddingTop;
        disabledSpriteId = descriptor.paddingRight;
        selectedSpriteId = descriptor.paddingBottom;
        underlined = descriptor.autoSize;
        bold = descriptor.wrapContent;
        outlined = descriptor.loopAnimation;
        lineSpacing = descriptor.alpha;
        secondaryText = descriptor.textContent2;
        hasSecondaryText = descriptor.hasBorder;
        hasIcon = descriptor.drawBackground;
        iconScale = descriptor.scaleFactor;
        // Stored by reference, not copied; hasPrimaryScript and hasSecondaryScript read these two
        // fields.
        primaryScript = descriptor.normalState;
        secondaryScript = descriptor.hoverState;
        soundIdA = descriptor.tabIndex;
        soundIdB = descriptor.groupId;
        soundIdC = descriptor.priority;
        soundIdD = descriptor.sortOrder;
        soundIdE = descriptor.rowSpan;
        soundIdF = descriptor.columnSpan;
        soundIdG = descriptor.gridX;
        soundIdH = descriptor.gridY;
        soundIdI = descriptor.animStart;
        soundIdJ = descriptor.animEnd;
        soundIdK = descriptor.animSpeed;
        volume = descriptor.rotation;
        pitch = descriptor.pivotX;
        delay = descriptor.pivotY;
        fadeTime = descriptor.skewX;
        repeatCount = descriptor.blendMode;
        looping = descriptor.masked;
        groupId = descriptor.maxLength;
        groupIndex = descriptor.cursorPos;
        groupScale = descriptor.volume;
        // Channel 0 leaves the field null, and a positive channel allocates that many slots, all
        // initially null. A negative channel makes the allocation throw
        // NegativeArraySizeException, so construction fails.
        linkedBuilders = descriptor.channel == 0 ? null : new StringBuilder[descriptor.channel];
        headerText = descriptor.resourceName;
        footerText = descriptor.caption;
        formatId = descriptor.revision;
    }

    /**
     * Returns 0 when no builder array was allocated, so callers need not null-check
     * linkedBuilders; channel 4 gives 4.
     */
    public int getOutputCount() {
        return linkedBuilders == null ? 0 : linkedBuilders.length;
    }

    /**
     * False both when there is no primary script and when it exists but isHeadIcon returns false.
     */
    public boolean hasPrimaryScript() {
        return primaryScript != null && primaryScript.isHeadIcon();
    }

    public boolean hasSecondaryScript() {
        return secondaryScript != null && secondaryScript.isHeadIcon();
    }

    /**
     * For a primitive array, clone copies every element, so the result is fully independent of the
     * input.
     */
    private static int[] copyInts(int[] values) {
        return values == null ? null : values.clone();
    }

    private static short[] copyShorts(short[] values) {
        return values == null ? null : values.clone();
    }

    /**
     * Clones only the outer array; the element references stay shared.
     */
    private static String[] copyStrings(String[] values) {
        return values == null ? null : values.clone();
    }

    private static SpriteDescriptor[] copyActions(SpriteDescriptor[] values) {
        return values == null ? null : values.clone();
    }

    /**
     * Builds a new outer array and clones each row through copyInts, keeping a null row null. For
     * example, {{1,2}, null} becomes a new array holding a fresh {1,2} and null.
     */
    private static int[][] copyNestedInts(int[][] values) {
        if (values == null) {
            return null;
        }

        int[][] result = new int[values.length][];
        for (int index = 0; index < values.length; index++) {
            result[index] = copyInts(values[index]);
        }
        return result;
    }

}
