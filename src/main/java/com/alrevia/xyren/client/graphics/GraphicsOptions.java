package com.alrevia.xyren.client.graphics;

/** Graphics choices the model meshes are built with. */
public final class GraphicsOptions {

    /** Model textures are drawn from the texture atlas; off draws them untextured. */
    public static volatile boolean atlasEnabled = true;

    private GraphicsOptions() {
    }
}
