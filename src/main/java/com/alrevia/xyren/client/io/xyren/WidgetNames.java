package com.alrevia.xyren.client.io.xyren;

import com.alrevia.xyren.client.model.Widget;

/**
 * Looks widgets up by their decimal id, as key bindings store them, and names the thing a widget
 * acts on (a spell or prayer) for labels.
 */
public final class WidgetNames {

    private WidgetNames() {
    }

    /** The loaded widget whose id is the given decimal string, or null. */
    public static Widget find(String id) {
        Widget[] all = Widget.widgets;
        int index;
        try {
            index = Integer.parseInt(id.trim());
        } catch (RuntimeException e) {
            return null;
        }
        return all != null && index >= 0 && index < all.length ? all[index] : null;
    }

    /** The widget's spell name, else its name, or null when there is no such widget. */
    public static String getName(String id) {
        Widget widget = find(id);
        if (widget == null) {
            return null;
        }
        return widget.spellName != null && !widget.spellName.isEmpty() ? widget.spellName : widget.name;
    }
}
