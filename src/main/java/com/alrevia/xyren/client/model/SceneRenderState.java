package com.alrevia.xyren.client.model;

/** How the scene is being drawn this run, as the baked animation uploads need to know it. */
public final class SceneRenderState {

    /** Throttled renderers upload baked frames on one frame in this many. */
    private static final int THROTTLED_UPLOAD_INTERVAL = 4;

    private SceneRenderState() {
    }

    public static int uploadInterval() {
        return THROTTLED_UPLOAD_INTERVAL;
    }

    /** True while the scene is drawn straight to the back buffer, not through the scaled target. */
    public static boolean isNativeScene() {
        return !Client.sceneFboActive;
    }
}
