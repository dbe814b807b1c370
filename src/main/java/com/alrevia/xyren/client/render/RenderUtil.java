/*
 * Stateless rendering helpers that check the libGDX backend type and rewrite shader source text to
 * match it.
 */
package com.alrevia.xyren.client.render;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;

/**
 * Utility class for rendering-related operations.
 */
public final class RenderUtil {

    private RenderUtil() {
    }

    /**
     * True only for Android/iOS backends.
     */
    public static boolean isMobileDevice() {
        // Looks only at Gdx.app and not at PlatformRuntime's form factor, so setFormFactor does
        // not affect shader adaptation; with no application it reports false.
        return Gdx.app != null && (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS);
    }

    /**
     * Adapts shader source code between GL/OpenGL ES targets.
     * <p>On mobile it adds int and sampler precision declarations after the
     * <code>precision highp float;</code> line; on desktop GL it strips the float
     * precision lines and converts the ES `#version 300/310/320 es` line to
     * `#version 330`.
     */
    public static String adaptShaderSource(String source) {
        // Null passes through. Every rewrite is a literal String.replace of each occurrence, so on
        // mobile only sources with the exact text "precision highp float;" gain the extra
        // declarations, and desktop version lines with other spacing stay unchanged.
        if (source == null) return null;
        boolean mobile = isMobileDevice();
        if (mobile) {
            return source.replace(
                "precision highp float;",
                "precision highp float;\n" +
                "precision highp int;\n" +
                "precision mediump sampler2D;\n" +
                "precision mediump sampler2DArray;");
        } else {
            return source
                    .replace("#version 300 es", "#version 330")
                    .replace("#version 310 es", "#version 330")
                    .replace("#version 320 es", "#version 330")
                    .replace("precision highp float;", "")
                    .replace("precision mediump float;", "");
        }
    }
}
