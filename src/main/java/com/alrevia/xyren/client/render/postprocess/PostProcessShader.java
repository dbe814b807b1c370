/*
 * Loads a vertex and a fragment stage from the classpath, compiles them into one libGDX
 * ShaderProgram, and wraps uniform writes for subclasses. compile() must succeed before use(),
 * whose bind and setUniforms() call make the program current so that a subclass's prepare methods
 * write into it. The protected setters dereference program directly and throw if it is null.
 * dispose() releases the program and clears it, letting a later compile() rebuild it.
 */
package com.alrevia.xyren.client.render.postprocess;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.alrevia.xyren.client.render.RenderUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Base for a post-process shader.
 * Owns program lifecycle; subclasses declare their uniform setters and any
 * pass-specific helpers.
 */
public abstract class PostProcessShader {
    protected ShaderProgram program;
    private String compileLog;
    private final String vertexPath;
    private final String fragmentPath;

    protected PostProcessShader(String vertexPath, String fragmentPath) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
    }

    /**
     * Lazily compiles on first call; returns true once a valid program exists.
     * GLSL stages are read only from the classpath.
     */
    public boolean compile() {
        // Returns early only for a program that compiled; a null or failed program is rebuilt from
        // source.
        if (program != null && program.isCompiled()) return true;
        String vertSource = RenderUtil.adaptShaderSource(readResource(vertexPath));
        String fragSource = RenderUtil.adaptShaderSource(readResource(fragmentPath));
        // A missing resource leaves program untouched and records in compileLog which path pair
        // failed.
        if (vertSource == null || fragSource == null) {
            compileLog = "post-process shader source missing on classpath: "
                    + vertexPath + " / " + fragmentPath;
            return false;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
        // The static pedantic flag is global to all ShaderPrograms, so it is restored in finally
        // even if construction throws.
        boolean priorPedantic = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vertSource, fragSource);
        } finally {
            ShaderProgram.pedantic = priorPedantic;
        }
        // The log is kept even on success, and isCompiled() alone decides the result.
        compileLog = program.getLog();
        return program.isCompiled();
    }

    /** Reads a classpath resource as text; null when absent. */
    private static String readResource(String path) {
        try (InputStream in = PostProcessShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /** Binds the program and writes the subclass's fixed uniforms. */
    public final void use() {
        if (program != null) {
            program.bind();
            setUniforms();
        }
    }

    /** Writes uniforms that do not vary per dispatch. Default no-op. */
    protected void setUniforms() {}

    public String getCompileLog() { return compileLog; }
    public ShaderProgram getProgram() { return program; }

    protected void setFloat(String name, float v) { program.setUniformf(name, v); }
    protected void setVec2(String name, float x, float y) { program.setUniformf(name, x, y); }
    protected void setVec4(String name, float x, float y, float z, float w) { program.setUniformf(name, x, y, z, w); }
    protected void setInt(String name, int v) { program.setUniformi(name, v); }
    protected void setFloatArray(String name, float[] values) {
        program.setUniform1fv(name, values, 0, values.length);
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
            program = null;
        }
    }
}
