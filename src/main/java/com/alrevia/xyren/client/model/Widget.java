package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.h.Font2;
import com.alrevia.xyren.client.model.image.DeferredSprite;

/**
 * One interface component and the static table of all of them, indexed by slot. The table is
 * published by WidgetGeneration.install; the key-binding panel adds its own components to it.
 * A container's children are its child tuple: dataA holds the child slots, dataB their x and
 * dataC their y offsets, dataCount how many are used.
 */
public class Widget {

    public static final int MAX_SLOTS = 65535;

    /** The live table. Null until a generation is installed or a component is created. */
    public static volatile Widget[] widgets;

    public static float skillcapeHue;
    public static float skillcapeSaturation;
    public static float skillcapeBrightness;

    // identity and layout
    public int id;
    public int slot;
    public int parentId;
    public int type;
    public int actionType;
    public int contentType;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int scrollWidth;
    public int scrollHeight;
    public int scrollPosition;
    public int layoutHeight;
    public int viewportWidth;
    public int viewportHeight;
    public int[] dataA;
    public int[] dataB;
    public int[] dataC;
    public int dataCount;
    public int[][] nestedChildIds;
    public boolean hidden;
    public boolean boundsLocked;
    public boolean wideLayout;
    public boolean responsiveLive;
    public boolean fromDefinition;

    // text
    public String name;
    public String text;
    public String labelText;
    public String secondaryText;
    public String enabledMessage;
    public String disabledMessage;
    public String headerText;
    public String footerText;
    public String tooltip;
    public String hoverText;
    public String actionText;
    public String selectedActionName;
    public String spellName;
    public String targetVerb;
    public String[] actions;
    public int[] actionIds;
    public int linkedActionId;
    public int targetMask;
    public int maxLength;
    public int formatId;
    public Font2 font;
    /** Index into the bundled fonts; -1 for none. */
    public int fontIndex = -1;
    public int color;
    public int textColor;
    public int hoverTextColor;
    public int secondaryTextColor;
    public int secondaryHoverTextColor;
    public int backgroundColor;
    public int[] textColors;
    public int[] hoverTextColors;
    public byte alpha;
    public float lineSpacing;
    public boolean centered;
    public boolean shadowed;
    public boolean bordered;
    public boolean outlined;
    public boolean underlined;
    public boolean bold;
    public boolean italicText;
    public boolean wrapText;
    public boolean transparent;
    public boolean filled;
    public boolean hasSecondaryText;
    public boolean hasIcon;
    public boolean inheritsColor;
    public boolean inheritsColorMirror;
    public boolean inheritsFont;
    public boolean inheritsSprite;
    public boolean inheritsModel;
    public boolean inheritsModelMirror;

    // input
    public boolean clickable;
    public boolean selectable;
    public boolean draggable;
    public boolean droppable;
    public boolean dragDeletes;
    public boolean swappable;
    public boolean usable;
    public boolean hasActions;
    public boolean scrollable;
    public boolean hovered;
    public boolean mouseOverTriggered;
    public int hoverPopupId;
    public int hoverType;
    public boolean visibleFlag;
    public boolean enabledFlag;

    // items
    public boolean inventory;
    public boolean replaceItems;
    public int[] itemIds;
    public int[] itemAmounts;
    public int[] itemSlots;
    public int itemPaddingX;
    public int itemPaddingY;
    public int itemColumns;
    public int itemRows;
    public int[] spriteOffsetsX;
    public int[] spriteOffsetsY;
    public DeferredSprite[] itemSprites;

    // sprites and models
    public DeferredSprite sprite;
    public DeferredSprite secondarySprite;
    public DeferredSprite overlaySprite;
    public float overlaySpriteScaleX = 1f;
    public float overlaySpriteScaleY = 1f;
    public DeferredSprite overlayModel;
    public float overlayModelScaleX = 1f;
    public float overlayModelScaleY = 1f;
    public DeferredSprite[] textures;
    public float[] textureScaleX;
    public float[] textureScaleY;
    public int[] hoverSpriteIds;
    public int pressedSpriteId;
    public int disabledSpriteId;
    public int selectedSpriteId;
    public float iconScale;
    public int cachedScale;
    public byte modelId;
    public int zoom;
    public int zoomLevel;
    public int animationId;
    public int poseAnimationId;
    public int[] animationIds;
    public int animFrame;
    public float animElapsed;
    public int[] valueCompareTypes;
    public int[] valueCompareTargets;
    public int[][] valueScripts;
    public int currentValue;
    public int currentState;
    public int[] scriptIntsA;
    public int[] scriptIntsB;
    public int tickRate;
    public int tickCount;
    public int[] keysA;
    public int[] keysB;
    public short[] keysAShorts;
    public short[] keysBShorts;
    public short[] keysCShorts;
    public short[] keysDShorts;
    public int lifetime;

    // sounds
    public int soundIdA;
    public int soundIdB;
    public int soundIdC;
    public int soundIdD;
    public int soundIdE;
    public int soundIdF;
    public int soundIdG;
    public int soundIdH;
    public int soundIdI;
    public int soundIdJ;
    public int soundIdK;
    public int volume;
    public int pitch;
    public int delay;
    public float fadeTime;
    public float fadeProgress;
    public int repeatCount;
    public boolean looping;

    // groups and pending script state
    public int groupId;
    public int groupIndex;
    public float groupScale;
    public StringBuilder[] linkedBuilders;
    public int[] pendingIntsA;
    public int[] pendingIntsB;
    public int[] pendingIntsC;
    public int pendingCountA;
    public int pendingCountB;
    public int pendingCountC;
    public int pendingIndexA;
    public int pendingIndexB;
    public int lastIndex = -1;
    public boolean pendingFlagA;
    public boolean pendingFlagB;

    /** The sprites of the world journal panel; art that is not shipped draws blank. */
    public static final class WorldJournal {
        public static final DeferredSprite tabFrame =
                new DeferredSprite("Journal/TabFrame", 1.0F, 1.0F, true);

        private WorldJournal() {}
    }

    /** The whole table, made empty when none is loaded yet. */
    public static synchronized Widget[] loadAll() {
        if (widgets == null) widgets = new Widget[MAX_SLOTS];
        return widgets;
    }

    /** The component at id, made (as an empty container of its own) when the slot is free. */
    public static Widget getOrCreate(int id) {
        Widget[] table = loadAll();
        if (table[id] == null) {
            Widget widget = new Widget();
            widget.id = id;
            widget.slot = id;
            widget.parentId = id;
            table[id] = widget;
        }
        return table[id];
    }

    /** A text component: fontIndex picks the font, color is its text colour. */
    public static void createText(int id, String text, Font2[] fonts, int fontIndex, int color,
                                  boolean centered, boolean shadowed) {
        Widget widget = getOrCreate(id);
        widget.type = 4;
        widget.text = text;
        widget.fontIndex = fontIndex;
        widget.font = fonts == null || fontIndex < 0 || fontIndex >= fonts.length ? null : fonts[fontIndex];
        widget.textColor = color;
        widget.centered = centered;
        widget.shadowed = shadowed;
        if (widget.font != null && text != null) widget.width = widget.font.getTextWidth(text);
    }

    /**
     * A sprite button: spriteName is drawn at the given scale; disabledIndex and enabledIndex
     * are its sprite ids, actionType what a click does.
     */
    public static void createSprite(int id, int disabledIndex, int enabledIndex, String spriteName,
                                    float scaleX, float scaleY, String tooltip, int actionType) {
        Widget widget = getOrCreate(id);
        widget.type = 5;
        widget.sprite = new DeferredSprite(spriteName, scaleX, scaleY);
        widget.disabledSpriteId = disabledIndex;
        widget.selectedSpriteId = enabledIndex;
        widget.tooltip = tooltip;
        widget.actionType = actionType;
        widget.width = widget.sprite.width;
        widget.height = widget.sprite.height;
    }

    /** Makes room for count children; the child tuple starts empty. */
    public void setContentHeight(int count) {
        dataA = new int[count];
        dataB = new int[count];
        dataC = new int[count];
        dataCount = count;
    }

    public void addChild(int index, int childId, int x, int y) {
        dataA[index] = childId;
        dataB[index] = x;
        dataC[index] = y;
    }

    public void setSoundIdsIJ(int soundIdI, int soundIdJ) {
        this.soundIdI = soundIdI;
        this.soundIdJ = soundIdJ;
    }

    public static void setSkillcape(float hue, float saturation, float brightness) {
        skillcapeHue = hue;
        skillcapeSaturation = saturation;
        skillcapeBrightness = brightness;
    }

    /** Puts the pair at its own slots. */
    public static void linkPair(Widget[] table, Widget first, Widget second) {
        table[first.slot] = first;
        table[second.slot] = second;
    }

    /** Puts a copy of the pair into the index-th pair of slots that follows it. */
    public static void linkPairAt(Widget[] table, int index, Widget first, Widget second) {
        int shift = 2 * (index + 1);
        first.slot += shift;
        first.id += shift;
        second.slot += shift;
        second.id += shift;
        linkPair(table, first, second);
    }

    /** As linkPairAt, but only into slots that are still free. */
    public static void linkAt(Widget[] table, int index, Widget first, Widget second) {
        int shift = 2 * (index + 1);
        if (table[first.slot + shift] == null && table[second.slot + shift] == null) {
            linkPairAt(table, index, first, second);
        }
    }

    /** Each container's children take it as their parent; a count beyond the tuple is cut. */
    public static void sealLayouts(Widget[] table) {
        for (int slot = 0; slot < table.length; slot++) {
            Widget widget = table[slot];
            if (widget == null || widget.dataA == null) continue;
            widget.dataCount = Math.min(widget.dataCount, widget.dataA.length);
            for (int i = 0; i < widget.dataCount; i++) {
                int child = widget.dataA[i];
                if (child >= 0 && child < table.length && table[child] != null && child != slot) {
                    table[child].parentId = slot;
                }
            }
        }
    }

    /** A scroll position past the end of the content is pulled back into it. */
    public static void sealCaches(Widget[] table) {
        for (Widget widget : table) {
            if (widget == null) continue;
            int max = Math.max(0, widget.scrollHeight - widget.height);
            widget.scrollPosition = Math.max(0, Math.min(widget.scrollPosition, max));
        }
    }

    /** Components that inherit their font take their parent's. */
    public static void sealFonts(Widget[] table) {
        for (Widget widget : table) {
            Widget parent = parentOf(table, widget);
            if (parent != null && widget.inheritsFont && widget.font == null) {
                widget.font = parent.font;
                widget.fontIndex = parent.fontIndex;
            }
        }
    }

    /** Components that inherit their sprite take their parent's. */
    public static void sealSprites(Widget[] table) {
        for (Widget widget : table) {
            Widget parent = parentOf(table, widget);
            if (parent != null && widget.inheritsSprite && widget.overlaySprite == null) {
                widget.overlaySprite = parent.overlaySprite;
                widget.overlaySpriteScaleX = parent.overlaySpriteScaleX;
                widget.overlaySpriteScaleY = parent.overlaySpriteScaleY;
            }
        }
    }

    /** Sound volumes are kept within 0..255. */
    public static void sealSounds(Widget[] table) {
        for (Widget widget : table) {
            if (widget != null) widget.volume = Math.max(0, Math.min(255, widget.volume));
        }
    }

    /** Components that inherit their model take their parent's. */
    public static void sealModels(Widget[] table) {
        for (Widget widget : table) {
            Widget parent = parentOf(table, widget);
            if (parent != null && widget.inheritsModel && widget.overlayModel == null) {
                widget.overlayModel = parent.overlayModel;
                widget.overlayModelScaleX = parent.overlayModelScaleX;
                widget.overlayModelScaleY = parent.overlayModelScaleY;
            }
        }
    }

    /** The mirrored inheritances: text colour (when colors) and model (when models) from the parent. */
    public static void sealAll(Widget[] table, boolean colors, boolean models) {
        for (Widget widget : table) {
            Widget parent = parentOf(table, widget);
            if (parent == null) continue;
            if (colors && widget.inheritsColorMirror) widget.textColor = parent.textColor;
            if (models && widget.inheritsModelMirror && widget.overlayModel == null) {
                widget.overlayModel = parent.overlayModel;
            }
        }
    }

    /** Marks every responsive root wide or compact. */
    public static void setWideLayout(Widget[] table, boolean wide) {
        for (Widget widget : table) {
            if (widget != null && widget.responsiveLive) widget.wideLayout = wide;
        }
    }

    /** Each responsive root's scroll height becomes the bottom of its lowest child. */
    public static void relayoutRoots(Widget[] table) {
        for (Widget root : table) {
            if (root == null || !root.responsiveLive || root.dataA == null) continue;
            int bottom = root.height;
            for (int i = 0; i < Math.min(root.dataCount, root.dataA.length); i++) {
                int child = root.dataA[i];
                if (child >= 0 && child < table.length && table[child] != null
                        && root.dataC != null && i < root.dataC.length) {
                    bottom = Math.max(bottom, root.dataC[i] + table[child].height);
                }
            }
            root.scrollHeight = bottom;
        }
    }

    private static Widget parentOf(Widget[] table, Widget widget) {
        if (widget == null || widget.parentId < 0 || widget.parentId >= table.length) return null;
        Widget parent = table[widget.parentId];
        return parent == widget ? null : parent;
    }
}
