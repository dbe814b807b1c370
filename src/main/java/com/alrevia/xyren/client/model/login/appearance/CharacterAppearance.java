package com.alrevia.xyren.client.model.login.appearance;

/**
 * One character's look as the login screen draws its head: the kit and item slots, the body
 * colours, the gender (accountStatus, which picks the item head models), the transform id and the
 * render class. The account service sends the first five; the game adds the render class.
 */
public final class CharacterAppearance {
    public final String name;
    public final int accountStatus;
    public final int transformId;
    public final int renderClass;
    private final int[] appearance;
    private final int[] colors;

    public CharacterAppearance(String name, int gender, int transformId, int[] appearance, int[] colors) {
        this(name, gender, transformId, appearance, colors, -1);
    }

    public CharacterAppearance(String name, int gender, int transformId, int[] appearance, int[] colors,
            int renderClass) {
        this.name = name;
        this.accountStatus = gender;
        this.transformId = transformId;
        this.appearance = appearance == null ? new int[0] : appearance.clone();
        this.colors = colors == null ? new int[0] : colors.clone();
        this.renderClass = renderClass;
    }

    public int[] getAppearance() {
        return appearance;
    }

    public int[] getColors() {
        return colors;
    }
}
