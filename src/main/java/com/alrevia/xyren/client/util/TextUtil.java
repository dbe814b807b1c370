package com.alrevia.xyren.client.util;

/** Text helpers for names shown in the client. */
public final class TextUtil {

    private TextUtil() {
    }

    /** A display name: underscores become spaces and each word starts upper case ("zezima_ii" gives "Zezima Ii"). */
    public static String formatName(String name) {
        StringBuilder out = new StringBuilder(name.length());
        boolean wordStart = true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i) == '_' ? ' ' : name.charAt(i);
            out.append(wordStart ? Character.toUpperCase(c) : Character.toLowerCase(c));
            wordStart = c == ' ';
        }
        return out.toString();
    }
}
