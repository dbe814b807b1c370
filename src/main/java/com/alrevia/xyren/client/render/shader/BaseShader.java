package com.alrevia.xyren.client.render.shader;

import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.render.ShaderCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Base for shader programs loaded from classpath resources, used by the bloom
 * and post-process passes.
 */
public abstract class BaseShader {

    protected ShaderProgram program;

    /** Last compile/link log, or the reason the sources could not be loaded. */
    private String lastLog;

    private final String vertexPath;
    private final String fragmentPath;
    /** Optional classpath resource spliced over the {@code #define GLOBALS} marker. */
    private final String globalsPath;
    private final int maxLights;

    protected BaseShader(String vertexPath, String fragmentPath) {
        this(vertexPath, fragmentPath, null, 0);
    }

    /**
     * @param globalsPath when non-null, also enables substitution of the {@code MAX_LIGHTS}/{@code MAX_LIGHTS_VBO}
     *                    markers in the fragment source with {@code maxLights}.
     */
    protected BaseShader(String vertexPath, String fragmentPath, String globalsPath, int maxLights) {
        this.vertexPath = vertexPath;
        this.fragmentPath = fragmentPath;
        this.globalsPath = globalsPath;
        this.maxLights = maxLights;
    }

    /**
     * Loads, adapts, and links the shader. Returns true if it compiled.
     */
    public boolean compile() {
        // A program that is already linked is kept. A failed or disposed one is built again from
        // the sources.
        if (program != null && program.isCompiled()) {
            return true;
        }
        String vertexSource = prepareSource(readResource(vertexPath), false);
        String fragmentSource = prepareSource(readResource(fragmentPath), true);
        if (vertexSource == null || fragmentSource == null) {
            lastLog = "post-process shader source missing on classpath: " + vertexPath + " / " + fragmentPath;
            return false;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
        // pedantic is a static flag shared by every ShaderProgram. The finally block restores it
        // even if construction throws.
        boolean previousPedantic = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vertexSource, fragmentSource);
        } finally {
            ShaderProgram.pedantic = previousPedantic;
        }
        // The log is kept whether or not linking succeeded, so getLog explains a false return.
        lastLog = program.getLog();
        return program.isCompiled();
    }

    private String prepareSource(String source, boolean fragment) {
        if (source == null) {
            return null;
        }
        String result = source;
        // Globals and light-count markers apply only to the fragment source. A missing globals
        // file turns the marker into an empty string.
        if (fragment && globalsPath != null) {
            String globals = readResource(globalsPath);
            // The replacements are literal and affect every occurrence. A marker that differs by
            // even one space stays in the source unchanged.
            result = result
                    .replace("#define GLOBALS", globals != null ? globals : "")
                    .replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS " + maxLights)
                    .replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO " + maxLights);
        }
        // Adaptation runs last, so it sees the text after all substitutions.
        return ShaderCompat.adaptShaderSource(result);
    }

    /** Reads a classpath shader resource, or null if it is absent/unreadable. */
    private static String readResource(String path) {
        // A leading slash makes the path absolute from the classpath root.
        try (InputStream stream = BaseShader.class.getResourceAsStream(path)) {
            if (stream == null) {
                return null;
            }
            StringBuilder out = new StringBuilder(4096);
            try (BufferedReader reader =
                    new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine drops line terminators. Adding '\n' keeps preprocessor lines
                    // separate and turns CRLF into LF.
                    out.append(line).append('\n');
                }
            }
            return out.toString();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Binds the program and applies its fixed uniforms; does nothing when there is no program.
     */
    public final void render() {
        if (program == null) {
            return;
        }
        program.bind();
        // Uniforms are set after bind because glUniform calls affect the currently bound program.
        applyUniforms();
    }

    /** Subclasses apply their fixed per-pass uniforms here, after {@code program.bind()}. */
    protected void applyUniforms() {
    }

    public boolean isCompiled() {
        return program != null && program.isCompiled();
    }

    public String getLog() {
        return lastLog;
    }

    /** The program, or null before {@link #compile()} has built one or after {@link #dispose()}. */
    public ShaderProgram getProgram() {
        return program;
    }

    /** The GL location of a uniform, or -2 when there is no program. */
    public int uniformLocation(String name) {
        if (program == null) {
            // -2 is distinct from the -1 GL returns for an unknown or inactive uniform.
            return -2;
        }
        // With pedantic off, an unknown uniform yields -1 instead of an exception.
        boolean previous = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            return program.getUniformLocation(name);
        } finally {
            ShaderProgram.pedantic = previous;
        }
    }

    /**
     * These assume a non-null, bound program. Before compile they throw NullPointerException.
     */
    protected void setFloat(String name, float value) {
        program.setUniformf(name, value);
    }

    protected void setFloat2(String name, float x, float y) {
        program.setUniformf(name, x, y);
    }

    protected void setFloat4(String name, float x, float y, float z, float w) {
        program.setUniformf(name, x, y, z, w);
    }

    protected void setInt(String name, int value) {
        program.setUniformi(name, value);
    }

    protected void setMatrix(String name, Matrix4 matrix) {
        program.setUniformMatrix(name, matrix);
    }

    protected void setFloatArray(String name, float[] values) {
        program.setUniform1fv(name, values, 0, values.length);
    }

    public void dispose() {
        if (program != null) {
            program.dispose();
            // Clearing the field makes render a no-op and lets compile build a new program.
            program = null;
        }
    }
}
