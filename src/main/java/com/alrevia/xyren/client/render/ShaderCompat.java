package com.alrevia.xyren.client.render;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/**
 * Small cross-compilation helpers for GLSL shader sources.
 *
 * Android/iOS stay on OpenGL ES 3.x shaders, desktop builds compile them as OpenGL 3.3.
 */
public final class ShaderCompat {

    /**
     * Static helpers only; never instantiated.
     */
    private ShaderCompat() {
    }

    public static boolean isMobilePlatform() {
        // With no application yet (Gdx.app null) the platform counts as desktop.
        return Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS);
    }

    /**
     * Convert shader source as authored for GLES 3.x (e.g. "#version 300 es") into
     * the nearest equivalent accepted by the current driver stack.
     *
     * - Android/iOS: keep the GLES 3.x header; add int and sampler precision defaults
     *   after the float precision statement.
     * - Windows/Linux (desktop): compile as OpenGL 3.3 GLSL (#version 330) and drop
     *   the float precision statements.
     */
    public static String adaptShaderSource(String source) {
        if (source == null) {
            return null;
        }

        if (isMobilePlatform()) {
            // Extra defaults are added only after the exact text "precision highp float;". A
            // shader declaring mediump float gets none.
            return source.replace(
                "precision highp float;",
                "precision highp float;\n" +
                "precision highp int;\n" +
                "precision mediump sampler2D;\n" +
                "precision mediump sampler2DArray;"
            );
        }

        // Desktop: prefer GLSL 3.30 over ES-only `precision` statements.
        String adapted = source
            .replace("#version 300 es", "#version 330")
            .replace("#version 310 es", "#version 330")
            .replace("#version 320 es", "#version 330");

        // Only these two exact spellings are removed. Other precision statements stay in the
        // desktop source.
        adapted = adapted.replace("precision highp float;", "");
        adapted = adapted.replace("precision mediump float;", "");
        return adapted;
    }
}
