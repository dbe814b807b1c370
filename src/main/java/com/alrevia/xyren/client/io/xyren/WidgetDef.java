/*
 * Holds one widget component's settings as public final fields, filled once by the package-private
 * constructor from a Builder. A builder comes either from new Builder(key) with its field defaults
 * or from toBuilder, which copies an existing instance and clones its arrays so that writes into
 * the builder's arrays do not reach the source. isSameAs compares two instances field by field,
 * using content comparison for arrays, raw bit patterns for floats and a name-and-scale check for
 * SpriteDescriptor values. countChildren reports how many sprite descriptors are set across
 * normalState, hoverState and the children array.
 */
package com.alrevia.xyren.client.io.xyren;

import java.util.Arrays;

/**
 * State of one widget component, built through {@link Builder}.
 *
 * Field initializers in the builder define the defaults.
 */
public final class WidgetDef {

    /**
     * Fixed per builder: Builder holds it as its only final field, set through its constructor,
     * and toBuilder passes it straight back in.
     */
    public final int key;
    /**
     * Taken from Builder.id; boxWidth, boxHeight and scaleFactor are likewise renamed from the
     * builder's width, height and scale.
     */
    public final int componentId;
    public final int layer;
    public final int type;
    public final int clickAction;
    public final int hoverAction;
    public final int boxWidth;
    public final int boxHeight;
    public final int margin;
    public final int spacing;
    /**
     * Array fields are assigned by reference from the builder, so writing into a builder's array
     * after build() changes what this instance shows; public final fixes the reference, not the
     * contents.
     */
    public final int[] childIds;
    public final int[] itemIds;
    /**
     * Rows may be null or of differing lengths; isSameAs compares it with Arrays.deepEquals and
     * toBuilder copies each row.
     */
    public final int[][] gridData;
    public final boolean hidden;

    public final String name;
    public final String label;
    public final String[] options;
    public final boolean enabled;
    public final int borderWidth;
    public final int borderColor;
    public final int fillColor;
    public final int textColor;
    public final int textSize;
    public final int textStyle;
    public final String fontName;
    public final int[] keyCodes;

    public final int modelId;
    public final String imageName;
    public final boolean clipped;
    public final boolean wrapText;
    public final String tooltipText;
    public final int soundId;
    public final boolean looping;

    public final boolean animated;
    public final boolean locked;
    public final int[] animFrames;
    public final int[] animDurations;
    public final int[] animTimings;
    public final int frameCount;

    public final boolean opaque;
    public final int rangeMin;
    public final int rangeMax;
    public final boolean dirty;
    public final boolean pressed;
    public final int[] clickRegions;
    public final int[] hoverRegions;
    public final boolean flipX;
    public final boolean flipY;
    public final boolean rotated;
    public final boolean shadow;
    public final int scrollX;
    public final int scrollY;

    public final short[] modelVertices;
    public final short[] modelFaces;
    /**
     * Entries may be null; countChildren skips them and isSameAs compares them position by
     * position.
     */
    public final SpriteDescriptor[] children;
    public final short[] colors;
    public final short[] textureIndices;
    public final int zOrder;
    public final boolean interactive;
    public final boolean focusable;
    public final boolean transparent;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;
    public final boolean autoSize;
    public final boolean wrapContent;
    public final boolean loopAnimation;
    /**
     * Defaults to 1.0f from a fresh builder, as scaleFactor does; isSameAs compares it by raw
     * bits.
     */
    public final float alpha;
    public final String textContent2;
    public final boolean hasBorder;
    public final boolean drawBackground;
    public final float scaleFactor;
    /**
     * countChildren counts it when non-null, together with hoverState.
     */
    public final SpriteDescriptor normalState;
    public final SpriteDescriptor hoverState;

    public final int tabIndex;
    public final int groupId;
    public final int priority;
    public final int sortOrder;
    public final int rowSpan;
    public final int columnSpan;
    public final int gridX;
    public final int gridY;
    public final int animStart;
    public final int animEnd;
    public final int animSpeed;
    public final float rotation;
    public final int pivotX;
    public final int pivotY;
    public final float skewX;

    public final int blendMode;
    public final boolean masked;
    /**
     * Defaults to 10 from a fresh Builder; the other int fields left unset there are zero.
     */
    public final int maxLength;
    public final int cursorPos;
    public final float volume;
    public final int channel;
    public final String resourceName;
    public final String caption;
    public final int revision;

    /**
     * Package-private, so instances come from Builder.build() or other code in this package;
     * nothing is validated or defaulted here, and the builder's values are taken as they are.
     */
    WidgetDef(Builder builder) {
        key = builder.key;
        componentId = builder.id;
        layer = builder.layer;
        type = builder.type;
        clickAction = builder.clickAction;
        hoverAction = builder.hoverAction;
        boxWidth = builder.width;
        boxHeight = builder.height;
        margin = builder.margin;
        spacing = builder.spacing;
        childIds = builder.childIds;
        itemIds = builder.itemIds;
        gridData = builder.gridData;
        hidden = builder.hidden;

        name = builder.name;
        label = builder.label;
        options = builder.options;
        enabled = builder.enabled;
        borderWidth = builder.borderWidth;
        borderColor = builder.borderColor;
        fillColor = builder.fillColor;
        textColor = builder.textColor;
        textSize = builder.textSize;
        textStyle = builder.textStyle;
        fontName = builder.fontName;
        keyCodes = builder.keyCodes;

        modelId = builder.modelId;
        imageName = builder.imageName;
        clipped = builder.clipped;
        wrapText = builder.wrapText;
        tooltipText = builder.tooltipText;
        soundId = builder.soundId;
        looping = builder.looping;

        animated = builder.animated;
        locked = builder.locked;
        animFrames = builder.animFrames;
        animDurations = builder.animDurations;
        animTimings = builder.animTimings;
        frameCount = builder.frameCount;

        opaque = builder.opaque;
        rangeMin = builder.rangeMin;
        rangeMax = builder.rangeMax;
        dirty = builder.dirty;
        pressed = builder.pressed;
        clickRegions = builder.clickRegions;
        hoverRegions = builder.hoverRegions;
        flipX = builder.flipX;
        flipY = builder.flipY;
        rotated = builder.rotated;
        shadow = builder.shadow;
        scrollX = builder.scrollX;
        scrollY = builder.scrollY;

        modelVertices = builder.modelVertices;
        modelFaces = builder.modelFaces;
        children = builder.children;
        colors = builder.colors;
        textureIndices = builder.textureIndices;
        zOrder = builder.zOrder;
        interactive = builder.interactive;
        focusable = builder.focusable;
        transparent = builder.transparent;
        paddingLeft = builder.paddingLeft;
        paddingTop = builder.paddingTop;
        paddingRight = builder.paddingRight;
        paddingBottom = builder.paddingBottom;
        autoSize = builder.autoSize;
        wrapContent = builder.wrapContent;
        loopAnimation = builder.loopAnimation;
        alpha = builder.alpha;
        textContent2 = builder.textContent2;
        hasBorder = builder.hasBorder;
        drawBackground = builder.drawBackground;
        scaleFactor = builder.scale;
        normalState = builder.normalState;
        hoverState = builder.hoverState;

        tabIndex = builder.tabIndex;
        groupId = builder.groupId;
        priority = builder.priority;
        sortOrder = builder.sortOrder;
        rowSpan = builder.rowSpan;
        columnSpan = builder.columnSpan;
        gridX = builder.gridX;
        gridY = builder.gridY;
        animStart = builder.animStart;
        animEnd = builder.animEnd;
        animSpeed = builder.animSpeed;
        rotation = builder.rotation;
        pivotX = builder.pivotX;
        pivotY = builder.pivotY;
        skewX = builder.skewX;

        blendMode = builder.blendMode;
        masked = builder.masked;
        maxLength = builder.maxLength;
        cursorPos = builder.cursorPos;
        volume = builder.volume;
        channel = builder.channel;
        resourceName = builder.resourceName;
        caption = builder.caption;
        revision = builder.revision;
    }

    /**
     * Counts non-null sprite descriptors. For example, normalState set, hoverState null and
     * children {a, null, b} give 1 + 0 + 2 = 3; a null children array adds nothing.
     */
    public int countChildren() {
        int count = 0;
        if (normalState != null) {
            count++;
        }
        if (hoverState != null) {
            count++;
        }
        if (children != null) {
            for (SpriteDescriptor child : children) {
                if (child != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Field-by-field comparison; tooltipText and textContent2 are not compared.
     */
    boolean isSameAs(WidgetDef other) {
        // Returns false for a null other. Int and boolean fields use ==, arrays use Arrays.equals
        // so contents rather than identity decide, and Strings go through equalObjects so two
        // nulls match. Because && short-circuits, the first differing field ends the comparison.
        return other != null
            && key == other.key
            && componentId == other.componentId
            && layer == other.layer
            && type == other.type
            && clickAction == other.clickAction
            && hoverAction == other.hoverAction
            && boxWidth == other.boxWidth
            && boxHeight == other.boxHeight
            && margin == other.margin
            && spacing == other.spacing
            && Arrays.equals(childIds, other.childIds)
            && Arrays.equals(itemIds, other.itemIds)
            && Arrays.deepEquals(gridData, other.gridData)
            && hidden == other.hidden
            && equalObjects(name, other.name)
            && equalObjects(label, other.label)
            && Arrays.equals(options, other.options)
            && enabled == other.enabled
            && borderWidth == other.borderWidth
            && borderColor == other.borderColor
            && fillColor == other.fillColor
            && textColor == other.textColor
            && textSize == other.textSize
            && textStyle == other.textStyle
            && equalObjects(fontName, other.fontName)
            && Arrays.equals(keyCodes, other.keyCodes)
            && modelId == other.modelId
            && equalObjects(imageName, other.imageName)
            && clipped == other.clipped
            && wrapText == other.wrapText
            && soundId == other.soundId
            && looping == other.looping
            && animated == other.animated
            && locked == other.locked
            && Arrays.equals(animFrames, other.animFrames)
            && Arrays.equals(animDurations, other.animDurations)
            && Arrays.equals(animTimings, other.animTimings)
            && frameCount == other.frameCount
            && opaque == other.opaque
            && rangeMin == other.rangeMin
            && rangeMax == other.rangeMax
            && dirty == other.dirty
            && pressed == other.pressed
            && Arrays.equals(clickRegions, other.clickRegions)
            && Arrays.equals(hoverRegions, other.hoverRegions)
            && flipX == other.flipX
            && flipY == other.flipY
            && rotated == other.rotated
            && shadow == other.shadow
            && scrollX == other.scrollX
            && scrollY == other.scrollY
            && Arrays.equals(modelVertices, other.modelVertices)
            && Arrays.equals(modelFaces, other.modelFaces)
            && equalStateArrays(children, other.children)
            && Arrays.equals(colors, other.colors)
            && Arrays.equals(textureIndices, other.textureIndices)
            && zOrder == other.zOrder
            && interactive == other.interactive
            && focusable == other.focusable
            && transparent == other.transparent
            && paddingLeft == other.paddingLeft
            && paddingTop == other.paddingTop
            && paddingRight == other.paddingRight
            && paddingBottom == other.paddingBottom
            && autoSize == other.autoSize
            && wrapContent == other.wrapContent
            && loopAnimation == other.loopAnimation
            && equalFloats(alpha, other.alpha)
            && hasBorder == other.hasBorder
            && drawBackground == other.drawBackground
            && equalFloats(scaleFactor, other.scaleFactor)
            && equalStates(normalState, other.normalState)
            && equalStates(hoverState, other.hoverState)
            && tabIndex == other.tabIndex
            && groupId == other.groupId
            && priority == other.priority
            && sortOrder == other.sortOrder
            && rowSpan == other.rowSpan
            && columnSpan == other.columnSpan
            && gridX == other.gridX
            && gridY == other.gridY
            && animStart == other.animStart
            && animEnd == other.animEnd
            && animSpeed == other.animSpeed
            && equalFloats(rotation, other.rotation)
            && pivotX == other.pivotX
            && pivotY == other.pivotY
            && equalFloats(skewX, other.skewX)
            && blendMode == other.blendMode
            && masked == other.masked
            && maxLength == other.maxLength
            && cursorPos == other.cursorPos
            && equalFloats(volume, other.volume)
            && channel == other.channel
            && equalObjects(resourceName, other.resourceName)
            && equalObjects(caption, other.caption)
            && revision == other.revision;
    }

    /**
     * The same reference, including both null, matches; one null or unequal lengths fail;
     * otherwise every index must match under equalStates, so order matters.
     */
    private static boolean equalStateArrays(
        SpriteDescriptor[] a,
        SpriteDescriptor[] b
    ) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null || a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (!equalStates(a[i], b[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two descriptors match when they are the same reference, or both non-null with equal name and
     * bit-identical scaleWidth and scaleHeight.
     */
    private static boolean equalStates(SpriteDescriptor a, SpriteDescriptor b) {
        return a == b
            || a != null
                && b != null
                && equalObjects(a.name, b.name)
                && equalFloats(a.scaleWidth, b.scaleWidth)
                && equalFloats(a.scaleHeight, b.scaleHeight);
    }

    /**
     * Compares bits rather than using ==: 0.0f and -0.0f have different bits and so differ, while
     * NaN matches NaN when the bit patterns are identical, which == never reports.
     */
    private static boolean equalFloats(float a, float b) {
        return Float.floatToRawIntBits(a) == Float.floatToRawIntBits(b);
    }

    /**
     * Null-safe equals: two nulls match, and one null against a value does not.
     */
    private static boolean equalObjects(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Starts a Builder from this instance's values, overwriting the builder's initializer
     * defaults, so toBuilder().build() gives an instance that isSameAs accepts. Primitive arrays
     * and the options and children arrays are cloned, and gridData is copied row by row; Strings
     * and the SpriteDescriptor objects in children, normalState and hoverState stay the same
     * references.
     */
    Builder toBuilder() {
        Builder builder = new Builder(key);
        builder.id = componentId;
        builder.layer = layer;
        builder.type = type;
        builder.clickAction = clickAction;
        builder.hoverAction = hoverAction;
        builder.width = boxWidth;
        builder.height = boxHeight;
        builder.margin = margin;
        builder.spacing = spacing;
        builder.childIds = copyInts(childIds);
        builder.itemIds = copyInts(itemIds);
        builder.gridData = copyIntMatrix(gridData);
        builder.hidden = hidden;
        builder.name = name;
        builder.label = label;
        builder.options = copyStrings(options);
        builder.enabled = enabled;
        builder.borderWidth = borderWidth;
        builder.borderColor = borderColor;
        builder.fillColor = fillColor;
        builder.textColor = textColor;
        builder.textSize = textSize;
        builder.textStyle = textStyle;
        builder.fontName = fontName;
        builder.keyCodes = copyInts(keyCodes);
        builder.modelId = modelId;
        builder.imageName = imageName;
        builder.clipped = clipped;
        builder.wrapText = wrapText;
        // Carried over although isSameAs ignores it, so a round trip keeps the value; textContent2
        // is handled the same way.
        builder.tooltipText = tooltipText;
        builder.soundId = soundId;
        builder.looping = looping;
        builder.animated = animated;
        builder.locked = locked;
        builder.animFrames = copyInts(animFrames);
        builder.animDurations = copyInts(animDurations);
        builder.animTimings = copyInts(animTimings);
        builder.frameCount = frameCount;
        builder.opaque = opaque;
        builder.rangeMin = rangeMin;
        builder.rangeMax = rangeMax;
        builder.dirty = dirty;
        builder.pressed = pressed;
        builder.clickRegions = copyInts(clickRegions);
        builder.hoverRegions = copyInts(hoverRegions);
        builder.flipX = flipX;
        builder.flipY = flipY;
        builder.rotated = rotated;
        builder.shadow = shadow;
        builder.scrollX = scrollX;
        builder.scrollY = scrollY;
        builder.modelVertices = copyShorts(modelVertices);
        builder.modelFaces = copyShorts(modelFaces);
        builder.children = copyStates(children);
        builder.colors = copyShorts(colors);
        builder.textureIndices = copyShorts(textureIndices);
        builder.zOrder = zOrder;
        builder.interactive = interactive;
        builder.focusable = focusable;
        builder.transparent = transparent;
        builder.paddingLeft = paddingLeft;
        builder.paddingTop = paddingTop;
        builder.paddingRight = paddingRight;
        builder.paddingBottom = paddingBottom;
        builder.autoSize = autoSize;
        builder.wrapContent = wrapContent;
        builder.loopAnimation = loopAnimation;
        builder.alpha = alpha;
        builder.textContent2 = textContent2;
        builder.hasBorder = hasBorder;
        builder.drawBackground = drawBackground;
        builder.scale = scaleFactor;
        builder.normalState = normalState;
        builder.hoverState = hoverState;
        builder.tabIndex = tabIndex;
        builder.groupId = groupId;
        builder.priority = priority;
        builder.sortOrder = sortOrder;
        builder.rowSpan = rowSpan;
        builder.columnSpan = columnSpan;
        builder.gridX = gridX;
        builder.gridY = gridY;
        builder.animStart = animStart;
        builder.animEnd = animEnd;
        builder.animSpeed = animSpeed;
        builder.rotation = rotation;
        builder.pivotX = pivotX;
        builder.pivotY = pivotY;
        builder.skewX = skewX;
        builder.blendMode = blendMode;
        builder.masked = masked;
        builder.maxLength = maxLength;
        builder.cursorPos = cursorPos;
        builder.volume = volume;
        builder.channel = channel;
        builder.resourceName = resourceName;
        builder.caption = caption;
        builder.revision = revision;
        return builder;
    }

    /**
     * Null stays null; clone gives a new array with the same length and values.
     */
    private static int[] copyInts(int[] values) {
        return values == null ? null : values.clone();
    }

    private static short[] copyShorts(short[] values) {
        return values == null ? null : values.clone();
    }

    private static String[] copyStrings(String[] values) {
        return values == null ? null : values.clone();
    }

    /**
     * Shallow copy: the new array holds the same SpriteDescriptor references.
     */
    private static SpriteDescriptor[] copyStates(SpriteDescriptor[] values) {
        return values == null ? null : values.clone();
    }

    /**
     * Copies one level deeper than clone would: the outer array and each row are new, and null
     * rows stay null. For {{1,2}, null} the result is a new outer array holding a new {1,2} and
     * null.
     */
    private static int[][] copyIntMatrix(int[][] values) {
        if (values == null) {
            return null;
        }
        int[][] copy = new int[values.length][];
        for (int i = 0; i < values.length; i++) {
            copy[i] = copyInts(values[i]);
        }
        return copy;
    }

    /**
     * Mutable staging object whose fields code in this package sets directly. build() may be
     * called repeatedly, and each call makes a new WidgetDef that shares the builder's current
     * arrays.
     */
    static final class Builder {

        /**
         * The only final field, so it must be supplied to the constructor; every other field can
         * change at any time before build().
         */
        final int key;
        int id, layer, type, clickAction, hoverAction;
        int width, height, margin, spacing;
        int[] childIds, itemIds;
        int[][] gridData;
        boolean hidden;

        String name, label;
        String[] options;
        boolean enabled;
        int borderWidth, borderColor, fillColor, textColor;
        int textSize, textStyle;
        String fontName;
        int[] keyCodes;

        int modelId;
        String imageName;
        boolean clipped, wrapText;
        String tooltipText;
        int soundId;
        boolean looping;

        boolean animated, locked;
        int[] animFrames, animDurations, animTimings;
        int frameCount;

        boolean opaque;
        int rangeMin, rangeMax;
        boolean dirty, pressed;
        int[] clickRegions, hoverRegions;
        boolean flipX, flipY, rotated, shadow;
        int scrollX, scrollY;

        short[] modelVertices, modelFaces;
        SpriteDescriptor[] children;
        short[] colors, textureIndices;
        int zOrder;
        boolean interactive, focusable, transparent;
        int paddingLeft, paddingTop, paddingRight, paddingBottom;
        boolean autoSize, wrapContent, loopAnimation;
        /**
         * alpha, drawBackground, scale and maxLength are the only fields with initializers; every
         * other field starts at zero, false or null.
         */
        float alpha = 1.0f;
        String textContent2;

        boolean hasBorder;
        boolean drawBackground = true;
        float scale = 1.0f;
        SpriteDescriptor normalState;
        SpriteDescriptor hoverState;

        int tabIndex, groupId, priority, sortOrder;
        int rowSpan, columnSpan, gridX, gridY;
        int animStart, animEnd, animSpeed;
        float rotation;
        int pivotX, pivotY;
        float skewX;
        int blendMode;
        boolean masked;
        int maxLength = 10, cursorPos;
        float volume;
        int channel;
        String resourceName, caption;
        int revision;

        Builder(int key) {
            this.key = key;
        }

        /**
         * No checks run here, so null arrays, null strings and any numeric values pass through
         * unchanged.
         */
        WidgetDef build() {
            return new WidgetDef(this);
        }
    }
}
