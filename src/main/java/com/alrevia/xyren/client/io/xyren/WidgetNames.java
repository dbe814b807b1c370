package com.alrevia.xyren.client.io.xyren;

/**
 * The key bindings' name for the widget registry of the installed generation: find is
 * WidgetGeneration.findStyle, getName is WidgetGeneration.findLabel.
 */
public final class WidgetNames {

    private WidgetNames() {
    }

    /** The registered style for the widget key, or null when none is registered. */
    public static WidgetGeneration.SpriteLabel find(String key) {
        return WidgetGeneration.findStyle(key);
    }

    /** The registered label for the widget key, or null. */
    public static String getName(String key) {
        return WidgetGeneration.findLabel(key);
    }
}
