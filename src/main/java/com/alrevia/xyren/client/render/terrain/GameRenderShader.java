/*
 * Wraps one libGDX ShaderProgram built from classpath GLSL sources and sets the uniforms that the
 * terrain and model renderers feed it. Factory methods choose the vertex and fragment resource
 * pair. compile() reads the sources, splices in include files, light limits and optional globals,
 * and links them; when allowed, it first tries a hardware shadow filtering variant after a
 * throwaway test link. After bind(), callers push per-frame scene, matrix, fog, shadow, floor
 * blending, baked animation and maritime rig data through setters that skip uniforms the linked
 * program lacks. Several caches (matrix masks, floor slots, AlphaMult bits, the rig count flag)
 * hold the last written values and are cleared on bind, compile and dispose, so a fresh program
 * always receives full writes.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.utils.BufferUtils;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.RenderUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

/**
 * GLSL ES 3.00 shader program wrapper that loads its sources from {@code /assets/shaders}
 * and caches uniform writes to skip redundant GL calls.
 */
public final class GameRenderShader {

    /**
     * Null until compile() builds a program, and null again after dispose(); nearly every setter
     * returns early while it is null.
     */
    private ShaderProgram program;

    // Last matrices written; cacheMask marks which of them are valid.
    private final float[] normalCache = new float[9];
    private final float[] viewCache   = new float[16];
    private final float[] projCache   = new float[16];
    /**
     * Bit 1 covers normalCache, bit 2 viewCache and bit 4 projCache; a cleared bit forces the next
     * write of that matrix through to GL.
     */
    private int cacheMask;

    // Last floor blending values written; cachedMask marks which slots are valid.
    private final int[] cachedValues = new int[6];
    /**
     * Bit n (0 to 5) of cachedMask marks cachedValues[n] as valid; indices 0 to 3 hold sampler and
     * index ints, and 4 and 5 hold the raw float bits of tile size and decay distance.
     */
    private int cachedMask;
    /**
     * GL handle of the program the floor cache was filled for; setFloorBlending drops the cache
     * when the handle differs.
     */
    private int cachedHandle;

    // Last AlphaMult value written, as raw float bits.
    private boolean alphaCached;
    private int alphaBits;

    /**
     * Last CliffFallbackDepth value; resetCache does not clear it, so the skip in
     * setCliffFallbackDepth carries across binds.
     */
    private float cliffDepth;
    /**
     * True while the last MaritimeRigCount written through setIntUniform was 0, which lets
     * clearMaritimeRig skip a redundant write.
     */
    private boolean rigCountZero;

    /**
     * Each array holds three vec4 slots (12 floats) that are uploaded as MaritimeMasts and
     * MaritimeDamageMasts and reused on every call.
     */
    private final float[] masts       = new float[12];
    private final float[] damageMasts = new float[12];
    /**
     * The livery tables are indexed 0 to 4 through clampLivery; A and B take the low cargo value
     * as their index and C takes the middle one.
     */
    private static final int[] liveryA = {0, 3233912, 7551301, 3303261, 3619655};
    private static final int[] liveryB = {0, 8694204, 14258295, 10207394, 12429944};
    private static final int[] liveryC = {0, 14996906, 3423843, 10242901, 8565155};
    /**
     * Log of the last compile attempt, or a fixed message when a source resource could not be
     * read.
     */
    private String lastLog;

    private static final String shadowVertPath = "/assets/shaders/shadow.vert";
    /**
     * Used in place of a fragment shader when fragPath is null; it writes no colour and discards
     * fragments whose v_tex.z is below -1.5.
     */
    private static final String fallbackFragment =
            "#version 300 es\nprecision highp float;\n"
            + "in vec3 v_tex;\nvoid main() { if (v_tex.z < -1.5) discard; }\n";

    private final String vertPath;
    private final String fragPath;
    /**
     * Only decides whether globals.glsl is spliced into the fragment source; the vertex source
     * never gets it.
     */
    private final boolean useGlobals;
    /**
     * Set only through createGameRender; it lets compile() try the hardware shadow filtering
     * variant.
     */
    private final boolean hardwareCapable;
    /**
     * Recomputed on each compile; resetDefaults also uses it to choose the unit for the shadow
     * samplers.
     */
    private boolean hardwareFiltered;

    private static final String[] samplerNames = {
            "ShadowSampler0", "ShadowSampler1",
            "ShadowSampler2", "ShadowSampler3"
    };

    /**
     * Texture unit that unused samplers are pointed at; resetDefaults binds the blank floor
     * texture to this unit.
     */
    private static final int blankSlot = 7;
    /**
     * Unit that bindPortalPreview binds the portal preview texture to.
     */
    private static final int PORTAL_PREVIEW_SLOT = 17;

    private boolean warnedNoGl30;
    /**
     * Set by markWaterRipple, so clearWaterRipple writes WaterRippleCount only when ripples were
     * marked since the last clear.
     */
    private boolean ripplesActive;

    void markWaterRipple() { ripplesActive = true; }

    void clearWaterRipple() {
        if (ripplesActive && program != null && program.hasUniform("WaterRippleCount")) {
            program.setUniformi("WaterRippleCount", 0);
        }
        ripplesActive = false;
    }

    public void clearMaritimeRig() {
        // After the first clear the flag stays true, so repeated clears cost no GL call.
        if (!rigCountZero) setIntUniform("MaritimeRigCount", 0);
    }

    public void applyMaritime(com.alrevia.xyren.client.model.RenderModel meshData,
                              com.alrevia.xyren.client.net.maritime.MaritimeWorld world,
                              com.alrevia.xyren.client.net.maritime.MaritimeWorld.Vessel vessel) {
        // Returns without touching any uniform when the mesh has no rig pivots or the program has
        // no rig support.
        if (meshData == null || vessel == null || meshData.rigPivots == null
                || !program.hasUniform("MaritimeRigCount")) return;
        // Each rig takes four pivot floats, capped at 24 rigs. A 10-float pivot array gives 2 rigs
        // and uploads 8 floats from both rigPivots and rigShapes, so rigShapes must hold at least
        // rigs * 4 floats.
        int rigs = Math.min(24, meshData.rigPivots.length / 4);
        setIntUniform("MaritimeRigCount", rigs);
        program.setUniform4fv("MaritimeRigPivots[0]", meshData.rigPivots, 0, rigs * 4);
        program.setUniform4fv("MaritimeRigShapes[0]", meshData.rigShapes, 0, rigs * 4);
        // Only the sign of drive is used, and only to set the direction of the per-slot value at
        // base + 1.
        float drive = vessel.morale * (float) Math.cos(vessel.heading)
                - vessel.fatigue * (float) Math.sin(vessel.heading);
        for (int slot = 0; slot < 3; slot++) {
            int base = slot * 4;
            masts[base] = world.getSlotSailTrim(vessel, slot);
            // Example: a rudder trim of 0.25 with negative drive gives -1 * 0.75 * 1.1 = -0.825,
            // and zero drive gives 0.
            masts[base + 1] = Math.signum(drive) * (1f - world.getSlotRudderTrim(vessel, slot)) * 1.1f;
            masts[base + 2] = world.getSlotBearing(vessel, slot);
            masts[base + 3] = world.getDeckSlotMode(vessel, slot);
        }
        program.setUniform4fv("MaritimeMasts[0]", masts, 0, masts.length);
        program.setUniformf("MaritimeRigTime", world.getSimTime());
        if (program.hasUniform("MaritimeLivery")) {
            // Cargo values outside the table range fall back to index 0 instead of throwing.
            int lo = clampLivery(vessel.cargoLow);
            int mid = clampLivery(vessel.cargoMid);
            int hi = clampLivery(vessel.cargoHigh);
            // The fourth component carries convoyMarks in its sign and hi + 1 in its magnitude, so
            // hi = 2 gives -3 with marks and 3 without; the magnitude is never 0, so the sign
            // always survives.
            boolean convoyMarks = mid == 1 || mid == 4
                    || (mid == 0 && vessel.classIndex == 0);
            program.setUniformi("MaritimeLivery", liveryA[lo], liveryB[lo], liveryC[mid],
                    (convoyMarks ? -1 : 1) * (hi + 1));
        }
        setIntUniform("MaritimeCaptainStyle", vessel.tier);
        if (program.hasUniform("MaritimeFittings")) {
            program.setUniformf("MaritimeFittings", world.getVesselCrew(vessel),
                    world.getVesselTurnRate(vessel), world.getVesselHealth(vessel));
        }
        if (program.hasUniform("MaritimeFittingDamage")) {
            // sailStates stays 0 and no damage masts are uploaded unless the mesh has damage masts
            // and the level check passes.
            int sailStates = 0;
            if (meshData.rigDamageMasts != null && world.isLevelAtLeast20()) {
                for (int slot = 0; slot < 5; slot++)
                    sailStates |= vessel.getSailMode(slot) << (slot * 2);
                // The mesh values are copied into the reused buffer before scaling, so the mesh
                // array itself is not changed; rigDamageMasts must hold at least 12 floats.
                System.arraycopy(meshData.rigDamageMasts, 0, damageMasts, 0, damageMasts.length);
                for (int slot = 0; slot < 3; slot++)
                    damageMasts[slot * 4 + 3] *= world.getSailSetBlend(vessel, slot);
                program.setUniform4fv("MaritimeDamageMasts[0]", damageMasts, 0, damageMasts.length);
            }
            program.setUniformi("MaritimeFittingDamage", sailStates);
        }
    }

    private static int clampLivery(int value) {
        // Maps any value outside 0..4, negatives included, to 0; the bound is the length that all
        // three livery arrays share.
        return value >= 0 && value < liveryA.length ? value : 0;
    }

    public GameRenderShader() {
        // Plain main render shader: game_render sources with globals, and hardware filtering is
        // never tried.
        this(false);
    }

    private GameRenderShader(boolean hardwareCapable) {
        this("/assets/shaders/game_render.vert", "/assets/shaders/game_render.frag", true, hardwareCapable);
    }

    /** Main render shader; hardware shadow filtering is tried when {@code xyren.hardwareShadowFiltering} is set. */
    static GameRenderShader createGameRender() {
        // Boolean.getBoolean is true only when the system property exists and equals "true",
        // ignoring case.
        return new GameRenderShader(Boolean.getBoolean("xyren.hardwareShadowFiltering"));
    }

    /** Whether the linked program is the hardware shadow filtering variant. */
    boolean isHardwareFiltered() {
        return hardwareFiltered;
    }

    static GameRenderShader createShadow() {
        // Shadow pass with its own fragment shader and with globals.
        return new GameRenderShader(shadowVertPath,
                "/assets/shaders/shadow.frag", true);
    }

    static GameRenderShader createShadowDepthOnly() {
        // A null fragment path makes compile() use fallbackFragment, without globals.
        return new GameRenderShader(shadowVertPath, null, false);
    }

    boolean isShadowVertex() {
        // True for both shadow factories, since they share this vertex path.
        return shadowVertPath.equals(vertPath);
    }

    static GameRenderShader createBuffer() {
        return new GameRenderShader("/assets/shaders/game_render_buffer.vert",
                "/assets/shaders/game_render_buffer.frag", true);
    }

    static GameRenderShader createOutline() {
        return new GameRenderShader("/assets/shaders/outline_render.vert",
                "/assets/shaders/outline_render.frag", true);
    }

    private GameRenderShader(String vertPath, String fragPath, boolean useGlobals) {
        this(vertPath, fragPath, useGlobals, false);
    }

    private GameRenderShader(String vertPath, String fragPath, boolean useGlobals, boolean hardwareCapable) {
        this.vertPath = vertPath;
        this.fragPath = fragPath;
        this.useGlobals = useGlobals;
        this.hardwareCapable = hardwareCapable;
    }

    /** @return {@code true} when both stages compiled and linked. */
    public boolean compile() {
        // Repeated calls are cheap: a program that already linked is kept and no source is read
        // again.
        if (program != null && program.isCompiled()) return true;

        // The vertex source never receives globals; a missing resource becomes null here and stops
        // the build below.
        String vert = preprocessSource(readResource(vertPath), false);
        String frag = preprocessSource(fragPath == null ? fallbackFragment
                : readResource(fragPath), useGlobals);
        if (vert == null || frag == null) {
            lastLog = "shader source missing on classpath";
            return false;
        }

        // ShaderProgram.pedantic is a global static, so its previous value is restored in finally
        // whatever happens while the program is built.
        boolean previousPedantic = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            hardwareFiltered = false;
            // The variant is tried only on GL30 contexts whose renderer is not Intel, and only
            // after the test link in checkComparisonShaders succeeds.
            if (hardwareCapable && Gdx.gl30 != null && !isIntelGpu()) {
                // The variant is switched on by turning this marker comment into a define; a
                // source without the marker compiles unchanged.
                String hardwareFrag = frag.replace(
                        "// HARDWARE_SHADOW_FILTERING", "#define HARDWARE_SHADOW_FILTERING");
                if (checkComparisonShaders(vert, hardwareFrag)) {
                    if (program != null) program.dispose();
                    program = new ShaderProgram(vert, hardwareFrag);
                    // If the variant compiles, hardwareFiltered stays true and the plain build
                    // below is skipped.
                    hardwareFiltered = program.isCompiled();
                }
            }
            if (!hardwareFiltered) {
                if (program != null) program.dispose();
                program = new ShaderProgram(vert, frag);
            }
            // A new program carries none of the cached values, so every cache is dropped.
            resetCache();
        } finally {
            ShaderProgram.pedantic = previousPedantic;
        }
        // Log and status come from whichever program was built last.
        lastLog = program.getLog();
        return program.isCompiled();
    }

    /**
     * Test-compiles and links the given sources in a throwaway program so that a failing
     * hardware filtering variant can fall back to the plain shader. All GL objects are
     * deleted before returning.
     */
    private static boolean checkComparisonShaders(String v, String f) {
        GL20 gl = Gdx.gl20;
        // One buffer serves both the compile status and the link status queries.
        IntBuffer status = BufferUtils.newIntBuffer(1);
        // Handles are stored before they are checked, so the finally block deletes every shader
        // created even when a later step fails.
        int[] stages = { 0, 0 };
        int linked = 0;
        try {
            for (int i = 0; i < stages.length; i++) {
                boolean vertex = i == 0;
                int shader = gl.glCreateShader(vertex ? GL20.GL_VERTEX_SHADER : GL20.GL_FRAGMENT_SHADER);
                stages[i] = shader;
                // A zero handle means GL could not create the shader.
                if (shader == 0) {
                    return false;
                }
                // The same prepend strings that ShaderProgram adds are used, so the test compiles
                // exactly what the real program will.
                String source = vertex ? ShaderProgram.prependVertexCode + v : ShaderProgram.prependFragmentCode + f;
                gl.glShaderSource(shader, source);
                gl.glCompileShader(shader);
                gl.glGetShaderiv(shader, GL20.GL_COMPILE_STATUS, status);
                if (status.get(0) == 0) {
                    System.err.println("[GameRenderShader] comparison shader compile failed: " + gl.glGetShaderInfoLog(shader));
                    return false;
                }
            }
            linked = gl.glCreateProgram();
            if (linked == 0) {
                return false;
            }
            for (int shader : stages) {
                gl.glAttachShader(linked, shader);
            }
            gl.glLinkProgram(linked);
            gl.glGetProgramiv(linked, GL20.GL_LINK_STATUS, status);
            if (status.get(0) == 0) {
                System.err.println("[GameRenderShader] comparison shader link failed: " + gl.glGetProgramInfoLog(linked));
                return false;
            }
            return true;
        } finally {
            // The program and shaders are deleted on every path, success included, because this
            // link only tests the sources.
            if (linked != 0) {
                gl.glDeleteProgram(linked);
            }
            for (int shader : stages) {
                if (shader != 0) {
                    gl.glDeleteShader(shader);
                }
            }
        }
    }

    private static String preprocessSource(String src, boolean includeGlobals) {
        // Null passes through, so compile() can report a missing resource.
        if (src == null) return null;
        String p = src;
        // An include marker is replaced by the whole content of the named GLSL file; the check
        // avoids reading the file when the marker is absent.
        if (p.contains("#define MARITIME_RIGGING")) {
            p = p.replace("#define MARITIME_RIGGING",
                    readResource("/assets/shaders/maritime_rigging.glsl"));
        }
        if (p.contains("#define MARITIME_STENCIL")) {
            p = p.replace("#define MARITIME_STENCIL",
                    readResource("/assets/shaders/maritime_stencil.glsl"));
        }
        // On Intel renderers the marker becomes a real define; elsewhere it is removed, so
        // INTEL_GPU stays undefined.
        p = p.replace("#define INTEL_GPU ?",
                isIntelGpu() ? "#define INTEL_GPU 1" : "");
        if (includeGlobals) {
            String globals = readResource("/assets/shaders/globals.glsl");
            // A missing globals file replaces the marker with nothing instead of failing.
            p = p.replace("#define GLOBALS", globals != null ? globals : "");
        }
        // Both light limits are fixed at 256; the placeholders must appear exactly as written to
        // be replaced.
        p = p.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
        p = p.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
        return RenderUtil.adaptShaderSource(p);
    }

    private static boolean isIntelGpu() {
        try {
            // Needs a current GL context; any exception, such as no context yet, counts as
            // non-Intel.
            String renderer = com.badlogic.gdx.Gdx.gl.glGetString(GL20.GL_RENDERER);
            // Case-insensitive substring match on the renderer string.
            return renderer != null && renderer.toLowerCase().contains("intel");
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String readResource(String path) {
        // getResourceAsStream resolves an absolute path from the classpath root and returns null
        // when the resource is absent.
        try (InputStream in = GameRenderShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder out = new StringBuilder(4096);
            // Reading line by line and rejoining with '\n' turns CRLF files into plain newlines
            // and ends every source with a newline.
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) out.append(line).append('\n');
            }
            return out.toString();
        } catch (Exception e) {
            // Any read or decode error is reported the same way as a missing resource.
            return null;
        }
    }

    public boolean isCompiled() {
        return program != null && program.isCompiled();
    }

    public String getLog() {
        return lastLog;
    }

    public ShaderProgram getProgram() {
        return program;
    }

    public void bind() {
        if (program != null) {
            program.bind();
            // WaterQuality follows Client.waterQuality on every bind.
            setIntUniform("WaterQuality", Client.waterQuality);
            // Resetting after the write above also clears rigCountZero, so the next
            // clearMaritimeRig always writes, and the first cached write of each uniform after a
            // bind always reaches GL.
            resetCache();
        }
    }

    private void resetCache() {
        cacheMask = 0;
        cachedMask = 0;
        alphaCached = false;
        rigCountZero = false;
    }

    /** Binds the program and points the baked animation samplers at the blank texture unit. */
    void bindBakedAttributes() {
        // The sampler fallbacks below write to the program that bind() has just made current.
        bind();
        bindSamplerFallback("BakedPositionAlpha");
        bindSamplerFallback("BakedNormals");
    }

    /**
     * Draws {@code count} instances of {@code mesh} with one call; {@code transforms}
     * holds four floats per instance.
     */
    void drawInstanced(Mesh mesh, float[] transforms, int count) {
        // Fewer than two instances, no GL30 context, or a shader without InstanceCount is
        // rejected; transforms must hold count * 4 floats.
        if (count < 2 || Gdx.gl30 == null || program.hasUniform("InstanceCount") != true)
            throw new IllegalArgumentException(
                    "Instanced draw requires GL30 and a compatible shader");
        program.setUniform4fv("InstanceOffsets[0]", transforms, 0, count * 4);
        program.setUniformi("InstanceCount", count);
        // The finally block unbinds the mesh and sets InstanceCount back to 0 even if the draw
        // throws, so later draws see a count of 0.
        try {
            mesh.bind(program);
            Gdx.gl30.glDrawArraysInstanced(GL20.GL_TRIANGLES, 0,
                    mesh.getNumVertices(), count);
            TextureAssetManager.incrementTraceCount();
        } finally {
            mesh.unbind(program);
            program.setUniformi("InstanceCount", 0);
        }
    }

    public void setNormalMatrix(Matrix3 normal) {
        if (program == null || !program.hasUniform("Normal")) return;
        // Uses bit 1 of cacheMask, so a matrix identical to the one sent since the last bind or
        // compile is not sent again.
        if (isCached(1, normal.val, normalCache)) return;
        program.setUniformMatrix("Normal", normal);
        cache(1, normal.val, normalCache);
    }

    public void setMatrices(Matrix4 model, Matrix4 view, Matrix4 projection) {
        if (program == null) return;
        // Model is written on every call, without caching.
        if (program.hasUniform("Model")) program.setUniformMatrix("Model", model);

        if (program.hasUniform("View")) {
            // View and projection use bits 2 and 4; passing the same camera matrices for every
            // object sends them only on the first draw after bind.
            if (!isCached(2, view.val, viewCache)) {
                program.setUniformMatrix("View", view);
                cache(2, view.val, viewCache);
            }
        }
        if (program.hasUniform("Projection")) {
            if (!isCached(4, projection.val, projCache)) {
                program.setUniformMatrix("Projection", projection);
                cache(4, projection.val, projCache);
            }
        }
    }

    /** Bit-exact comparison against the cached value for the given mask bit. */
    private boolean isCached(int bit, float[] value, float[] cache) {
        // A clear bit means no valid value is cached yet.
        if ((cacheMask & bit) == 0) return false;
        for (int i = 0; i < cache.length; i++) {
            // Comparing raw bits treats 0f and -0f as different and identical NaN patterns as
            // equal, so only bit-identical matrices are skipped.
            if (Float.floatToRawIntBits(value[i]) != Float.floatToRawIntBits(cache[i])) return false;
        }
        return true;
    }

    private void cache(int bit, float[] value, float[] cache) {
        // The values are copied rather than kept by reference, because the caller's val array can
        // change after this call.
        System.arraycopy(value, 0, cache, 0, cache.length);
        cacheMask |= bit;
    }

    public void setClippingPlane(float x, float y, float z, float w) {
        if (program == null || !program.hasUniform("ClippingPlane")) return;
        program.setUniformf("ClippingPlane", x, y, z, w);
    }

    /** Sets CliffFallbackDepth to (104, value), skipping unchanged values. */
    void setCliffFallbackDepth(float value) {
        // An unchanged value returns with no GL call.
        if (program == null || cliffDepth == value) return;
        // Passing false makes a missing uniform return -1, so nothing is written, but the value is
        // still remembered below.
        int location = program.fetchUniformLocation("CliffFallbackDepth", false);
        if (location >= 0) program.setUniformf(location, 104f, value);
        cliffDepth = value;
    }

    public void setFloatUniform(String name, float value) {
        if (program == null) return;
        // AlphaMult is the only float uniform cached here; other names are written every time they
        // exist.
        boolean alpha = "AlphaMult".equals(name);
        int bits = alpha ? Float.floatToRawIntBits(value) : 0;
        // For example, setting AlphaMult to 1 again after resetDefaults costs no GL call.
        if (alpha && alphaCached && alphaBits == bits) return;
        int location = program.fetchUniformLocation(name, false);
        if (location >= 0) {
            // The floor cache is invalidated only when the uniform exists, just before the write.
            invalidateFloorCache(name);
            program.setUniformf(location, value);
        }
        // The AlphaMult cache is updated even when the program lacks the uniform, so a repeat is
        // skipped either way.
        if (alpha) {
            alphaBits = bits;
            alphaCached = true;
        }
    }

    public void setVec4Uniform(String name, float x, float y, float z, float w) {
        // Names the program lacks are ignored.
        if (program == null
                || program.fetchUniformLocation(name, false) < 0) return;
        invalidateFloorCache(name);
        program.setUniformf(name, x, y, z, w);
    }

    public void setIntUniform(String name, int value) {
        if (program == null) return;
        int location = program.fetchUniformLocation(name, false);
        if (location >= 0) {
            invalidateFloorCache(name);
            program.setUniformi(location, value);
        }
        // Tracked whether or not the program has the uniform.
        if ("MaritimeRigCount".equals(name)) rigCountZero = value == 0;
    }

    public void setIvec4Uniform(String name, int x, int y, int z, int w) {
        if (program == null
                || program.fetchUniformLocation(name, false) < 0) return;
        invalidateFloorCache(name);
        program.setUniformi(name, x, y, z, w);
    }

    /** A direct write to any floor blending uniform invalidates the cached floor state. */
    private void invalidateFloorCache(String name) {
        // With an empty mask there is nothing to invalidate.
        if (cachedMask == 0) return;
        // Both the plain and the "[0]" array form of each floor name clear the whole mask, so the
        // next setFloorBlending resends all six values.
        switch (name) {
            case "FloorBlendingSampler1": case "FloorBlendingSampler1[0]":
            case "FloorBlendingSampler2": case "FloorBlendingSampler2[0]":
            case "FloorBlendingTextures": case "FloorBlendingTextures[0]":
            case "FloorBlendingWeights": case "FloorBlendingWeights[0]":
            case "FloorSamplerTileSize": case "FloorSamplerTileSize[0]":
            case "FloorDecayDistance": case "FloorDecayDistance[0]":
                cachedMask = 0;
                break;
            default:
                break;
        }
    }

    private void setCachedInt(int index, String name, int value) {
        // An absent uniform is skipped and not marked, so its slot stays invalid.
        if (!program.hasUniform(name)) return;
        // Index n maps to bit 1 << n; a valid bit with an equal value skips the GL call.
        if ((cachedMask & (1 << index)) != 0 && cachedValues[index] == value) return;
        program.setUniformi(name, value);
        cachedValues[index] = value;
        cachedMask |= 1 << index;
    }

    private void setCachedFloat(int index, String name, float value) {
        // Floats share the int array as raw bits, so 1f is stored as 0x3F800000.
        int bits = Float.floatToRawIntBits(value);
        if (!program.hasUniform(name)) return;
        if ((cachedMask & (1 << index)) != 0 && cachedValues[index] == bits) return;
        program.setUniformf(name, value);
        cachedValues[index] = bits;
        cachedMask |= 1 << index;
    }

    public void disableBakedAnimation() {
        // Writes only the enable flag; the sampler units and frame rows keep their last values.
        if (program == null || !program.hasUniform("BakedAnimationEnabled")) return;
        program.setUniformi("BakedAnimationEnabled", 0);
    }

    public void resetOutline() {
        // Runs before the null check, which is harmless because setIntUniform returns while
        // program is null.
        clearMaritimeRig();
        if (program == null) return;
        setIntUniform("BakedAnimationEnabled", 0);
        // Here the baked textures default to units 14 and 15, whereas resetDefaults and
        // bindBakedAttributes point them at blankSlot.
        setIntUniform("BakedPositionAlpha", 14);
        setIntUniform("BakedNormals", 15);
        setIntUniform("BakedFrame1Row", 0);
        setIntUniform("BakedFrame2Row", 0);
        setFloatUniform("BakedFrameProgress", 0f);
        // The cutoff is 0.01 here, against 0 in resetDefaults.
        setFloatUniform("AlphaCutOff", 0.01f);
        setVec4Uniform("OutlineColor", 1f, 1f, 1f, 1f);
        setIvec4Uniform("OutlineModelIndex", 0, 0, 0, 0);
    }

    public void setBakedAnimation(int positionAlphaUnit, int normalsUnit,
                                  int frame1Row, int frame2Row, float progress) {
        if (program == null) return;
        // All five writes go through the uncached setters, so every call writes every uniform the
        // program has.
        setIntUniform("BakedAnimationEnabled", 1);
        setIntUniform("BakedPositionAlpha", positionAlphaUnit);
        setIntUniform("BakedNormals", normalsUnit);
        setIntUniform("BakedFrame1Row", frame1Row);
        setIntUniform("BakedFrame2Row", frame2Row);
        setFloatUniform("BakedFrameProgress", progress);
    }

    public void setTextureProperties(float time) {
        if (program == null) return;
        // When disabled, only the dimension is written, as 0; the sampler and Time keep their
        // previous values.
        boolean enabled = GlArrayHandles.hasBoundTexture();
        if (program.hasUniform("TexturePropertyDimension")) {
            program.setUniformf("TexturePropertyDimension", enabled ? 2048f : 0f);
        }
        if (enabled && program.hasUniform("TexturePropertySampler")) {
            // Texture properties are read from unit 9.
            program.setUniformi("TexturePropertySampler", 9);
        }
        if (enabled && program.hasUniform("Time")) {
            program.setUniformf("Time", time);
        }
    }

    public void setFloorBlending(boolean enabled,
                                 int sampler1Unit, int sampler2Unit,
                                 int texturesIndex, int weightsIndex,
                                 float tileSize, float decayDistance,
                                 float originX, float originY) {
        if (program == null) return;
        program.setUniformf("FloorBlending", enabled ? 1f : 0f);
        int handle = program.getHandle();
        // A different handle means the program was rebuilt, so the cached floor values belong to
        // another program and are dropped.
        if (cachedHandle != handle) {
            cachedMask = 0;
            cachedHandle = handle;
        }
        // Slots 0 to 5 match the cachedMask bits; only changed values reach GL.
        setCachedInt(0, "FloorBlendingSampler1", sampler1Unit);
        setCachedInt(1, "FloorBlendingSampler2", sampler2Unit);
        setCachedInt(2, "FloorBlendingTextures", texturesIndex);
        setCachedInt(3, "FloorBlendingWeights", weightsIndex);
        setCachedFloat(4, "FloorSamplerTileSize", tileSize);
        setCachedFloat(5, "FloorDecayDistance", decayDistance);
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", originX, originY);
        }
    }

    public void resetDefaults() {
        if (program == null) return;
        // Restores neutral values one uniform at a time; the setters skip any uniform the program
        // lacks.
        setFloatUniform("Brightness", 1f);
        setFloatUniform("RenderLimit", 0f);
        setFloatUniform("FogData[0]", 0f);
        setVec4Uniform("WreckDiveLighting", 0f, 0f, 0f, 0f);
        setFloatUniform("AlphaMult", 1f);
        setFloatUniform("AlphaCutOff", 0f);
        setIntUniform("RenderType", 0);
        setClippingPlane(0f, 0f, 0f, 0f);
        setCliffFallbackDepth(0f);
        setFloatUniform("FloorBlending", 0f);
        if (program.hasUniform("FloorBlendOrigin")) {
            program.setUniformf("FloorBlendOrigin", 0f, 0f);
        }
        setFloatUniform("NormalMaps", 0f);
        setNormalMatrix(identityMatrix);
        setIntUniform("BakedAnimationEnabled", 0);
        setIntUniform("ActiveShadowMaps", 0);
        setIntUniform("LightCount", 0);
        // The light texture goes on the unit LightSampler points at; the scene keeps its lights.
        com.alrevia.xyren.client.render.light.LightManager.getInstance().bindTexture();
        setIntUniform("LightSampler", 19);
        // The blank floor texture goes to unit 7, the same unit blankSlot names, so the fallback
        // samplers below read it.
        bindBlankFloorSlot(7);
        // With the hardware variant the shadow samplers point at ShadowMap's cascade unit 0
        // instead of the blank unit.
        int blank = hardwareFiltered ? ShadowMap.cascadeUnit(0) : 7;
        for (String name : samplerNames) {
            if (program.hasUniform(name)) program.setUniformi(name, blank);
        }
        bindSamplerFallback("TexturePropertySampler");
        bindSamplerFallback("BakedPositionAlpha");
        bindSamplerFallback("BakedNormals");
        bindSamplerFallback("BackgroundSampler");
        bindSamplerFallback("PortalPreviewSampler");
        // Stays 0 until bindPortalPreview succeeds again.
        setIntUniform("PortalPreviewReady", 0);
    }

    /** Binds the portal preview texture when it is available. */
    void bindPortalPreview() {
        if (program == null || !program.hasUniform("PortalPreviewSampler")) return;
        // If binding to unit 17 fails, neither the sampler nor the ready flag changes.
        if (!TextureAssetManager.bindGrandExchangeTexture(PORTAL_PREVIEW_SLOT)) return;
        setIntUniform("PortalPreviewSampler", PORTAL_PREVIEW_SLOT);
        setIntUniform("PortalPreviewReady", 1);
    }

    public void setSceneUniforms(float brightness, float areaBrightness,
                                 float time, float camX, float camY, float camZ) {
        if (program == null) return;
        if (program.hasUniform("Brightness")) program.setUniformf("Brightness", brightness);
        if (program.hasUniform("AreaBrightness")) program.setUniformf("AreaBrightness", areaBrightness);
        if (program.hasUniform("Camera")) program.setUniformf("Camera", camX, camY, camZ);
        // Every scene upload resets the ripple count to zero and clears ripplesActive.
        if (program.hasUniform("WaterRippleCount")) { program.setUniformi("WaterRippleCount", 0); ripplesActive = false; }
        if (program.hasUniform("WaterSkyColor")) {
            int sky = Client.getSkyColor();
            // Unpacks 0xRRGGBB; for example, 0x336699 gives 0.2, 0.4, 0.6.
            program.setUniformf("WaterSkyColor",
                    ((sky >>> 16) & 255) / 255f, ((sky >>> 8) & 255) / 255f, (sky & 255) / 255f);
        }
        if (program.hasUniform("Time")) program.setUniformf("Time", time);
    }

    public void setPlayer(float x, float y, float z) {
        if (program == null || !program.hasUniform("Player")) return;
        program.setUniformf("Player", x, y, z);
    }

    public void setShadowMaps(Matrix4[] proj, int[] samplerSlots, float[] mapSteps,
                              int activeShadowMaps, float dirX, float dirY, float dirZ,
                              float shadowDistance, float shadowDropoff) {
        if (program == null) return;
        program.setUniformi("ActiveShadowMaps", activeShadowMaps);
        program.setUniformf("ShadowDirection", dirX, dirY, dirZ);
        program.setUniformf("ShadowResolution", shadowDistance);
        program.setUniformf("ShadowDensity", shadowDropoff);
        program.setUniformf("ShadowInterpolationDistance", 128f);
        // activeShadowMaps must not exceed four, the length of samplerNames, nor the lengths of
        // proj, samplerSlots and mapSteps, because each is indexed by i.
        for (int i = 0; i < activeShadowMaps; i++) {
            String projName = "ShadowProjections[" + i + "]";
            String sampName = samplerNames[i];
            String stepName = "ShadowMapSteps[" + i + "]";
            if (program.fetchUniformLocation(projName, false) >= 0)
                program.setUniformMatrix(projName, proj[i]);
            if (program.hasUniform(sampName)) program.setUniformi(sampName, samplerSlots[i]);
            if (program.fetchUniformLocation(stepName, false) >= 0)
                program.setUniformf(stepName, mapSteps[i]);
        }
    }

    public void setFog(float d0, float d1, float d2, float d3, float d4) {
        if (program == null) return;
        // Five values are taken and slots 5 to 7 are zeroed; background sampling is then switched
        // off.
        program.setUniformf("FogData[0]", d0);
        program.setUniformf("FogData[1]", d1);
        program.setUniformf("FogData[2]", d2);
        program.setUniformf("FogData[3]", d3);
        program.setUniformf("FogData[4]", d4);
        program.setUniformf("FogData[5]", 0f);
        program.setUniformf("FogData[6]", 0f);
        program.setUniformf("FogData[7]", 0f);
        setBackgroundSampling(null, 1);
    }

    public void setFogArray(float[] data) {
        // An array shorter than 12 leaves fog untouched; entries past 12 are ignored.
        if (program == null || data == null || data.length < 12) return;
        for (int i = 0; i < 12; i++) program.setUniformf("FogData[" + i + "]", data[i]);
        setBackgroundSampling(null, 1);
    }

    public void setBackgroundSampling(float[] values, int textureIndex) {
        if (program == null) return;
        // A null array or fewer than eight values counts as off.
        boolean active = values != null && values.length >= 8;
        if (program.hasUniform("BackgroundSampler")) {
            // When off, the sampler points at the blank unit 7 instead of textureIndex.
            program.setUniformi("BackgroundSampler", active ? textureIndex : 7);
        }
        if (!active) {
            // Only the first element is zeroed when sampling is off.
            setFloatUniform("BackgroundSampling[0]", 0f);
            return;
        }
        // Goes through setFloatUniform, so any element the program lacks is skipped on its own.
        for (int i = 0; i < 8; i++) setFloatUniform("BackgroundSampling[" + i + "]", values[i]);
    }

    public void bindTerrainTexture(int textureUnit) {
        GL30 gl = Gdx.gl30;
        if (gl == null) {
            // The warning is printed once per instance.
            if (!warnedNoGl30) {
                warnedNoGl30 = true;
                System.err.println("[GameRenderShader] Gdx.gl30 null — sampler2DArray TexSampler cannot be bound; terrain will be black.");
            }
            return;
        }
        // The unit receives the blank array texture, and TexSampler is then pointed at that same
        // unit.
        TextureAssetManager.bindBlankArray(gl, textureUnit);
        if (program != null && program.hasUniform("TexSampler")) {
            program.setUniformi("TexSampler", textureUnit);
        }
    }

    private void bindSamplerFallback(String name) {
        if (program != null && program.hasUniform(name)) {
            program.setUniformi(name, blankSlot);
        }
    }

    public void bindBlankFloorSlot(int textureUnit) {
        TextureAssetManager.bindBlankFloor(textureUnit);
    }

    public void dispose() {
        // Clearing the caches and nulling the program lets a later compile() build a fresh program
        // on this instance.
        resetCache();
        if (program != null) {
            program.dispose();
            program = null;
        }
    }

    /**
     * A new libGDX Matrix3 is the identity; all instances share it, and it is only read.
     */
    private static final Matrix3 identityMatrix = new Matrix3();
}
