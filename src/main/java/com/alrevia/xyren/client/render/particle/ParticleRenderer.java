/*
 * Draws each frame's live pool particles and maritime effect particles as GL point sprites from
 * one dynamic mesh in a single draw call. initialize must run first with a GL context: it patches
 * and compiles the shaders, sizes the mesh and CPU vertex array for the pool's capacity plus the
 * effect maximum, and caps the point size to the hardware range. Each render prunes expired
 * particles, gathers their texture ids, packs the pool particles and then the effects from the
 * last collectEffects call into the shared vertex array, and draws with blending on and depth
 * writes off. dispose frees the GL objects and lets initialize run again.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.RenderUtil;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.terrain.RenderSettings;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Renders the particles of a pool, then the maritime effect particles of the frame, as point
 * sprites through a single mesh.
 */
public class ParticleRenderer {

    private static final String VERTEX_SHADER_PATH = "/assets/shaders/particle_render.vert";
    private static final String FRAGMENT_SHADER_PATH = "/assets/shaders/particle_render.frag";
    private static final String GLOBALS_SHADER_PATH = "/assets/shaders/globals.glsl";
    /**
     * Eleven floats per vertex: position (3), then red, green, blue and size filling the 4-wide
     * a_color, then alpha, scale, texture slot and start delay filling the 4-wide a_tex.
     */
    private static final int FLOATS_PER_PARTICLE = 3 + 4 + 1 + 1 + 1 + 1;

    private final ParticlePool particleSystem;
    private final EffectParticleBuilder effects = new EffectParticleBuilder();
    /**
     * Scratch array with the same stride, filled by copyVertices; appendEffects reads the position
     * from slots 0 to 2, the colour value from slot 6 and the width from slot 7.
     */
    private final float[] effectData = new float[EffectParticleBuilder.MAX_PARTICLES * FLOATS_PER_PARTICLE];
    /**
     * Set only by collectEffects and kept until its next call; render uses it only to decide
     * whether an empty pool still leaves something to draw.
     */
    private int effectCount;
    private ShaderProgram program;
    private Mesh mesh;
    private float[] vertexData;
    /**
     * Never modified after construction, so the Model uniform stays the identity and vertex
     * positions are used as world coordinates.
     */
    private final Matrix4 modelMatrix = new Matrix4();
    /**
     * Deduplicates the frame ids seen in one frame; textureIds then holds them as an array of
     * exactly that length.
     */
    private final IntSet textureIdSet = new IntSet();
    private int[] textureIds = new int[0];
    private final IntBuffer viewportBuffer = BufferUtils.newIntBuffer(4);
    private final Matrix4 combinedMatrix = new Matrix4();

    /**
     * Replaced in initialize by the hardware maximum point size, held to the range 1 to 96.
     */
    private float maxPointSize = 96f;
    private float brightness = 1.0f;
    private float sizeMultiplier = 1.0f;
    private float alphaCutOff = 0.001f;
    /**
     * Set at the start of initialize, even when it fails, and cleared only by dispose.
     */
    private boolean initialized;
    private String shaderLog = "";

    public ParticleRenderer(ParticlePool particleSystem) {
        this.particleSystem = particleSystem;
    }

    public boolean initialize() {
        // A repeated call does not retry; it only reports whether the first call produced a
        // compiled program.
        if (initialized) {
            return program != null;
        }
        initialized = true;
        if (!ParticleType.isInitialized()) {
            ParticleType.init();
        }
        // Only the fragment shader gets the globals source spliced in; both get the light-count
        // substitution.
        String vertexSource = loadShaderSource(readResource(VERTEX_SHADER_PATH), false);
        String fragmentSource = loadShaderSource(readResource(FRAGMENT_SHADER_PATH), true);
        if (vertexSource == null || fragmentSource == null) {
            shaderLog = "particle shader source missing on classpath";
            return false;
        }

        // Pedantic mode is switched off only while the program is built and is restored in
        // finally, so the global setting comes back unchanged even if construction throws.
        boolean previousPedantic = ShaderProgram.pedantic;
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(vertexSource, fragmentSource);
        } finally {
            ShaderProgram.pedantic = previousPedantic;
        }
        // The log is kept on success as well, so getShaderLog can show compiler warnings.
        shaderLog = program.getLog();
        // A failed program is disposed and nulled, so isReady stays false and render draws
        // nothing.
        if (!program.isCompiled()) {
            program.dispose();
            program = null;
            return false;
        }

        // Room for every pool particle plus every effect particle in one mesh; for example, a
        // capacity of 1000 and an effect maximum of 200 give 1200 vertices and 13200 floats.
        int maxParticles = particleSystem.capacity() + EffectParticleBuilder.MAX_PARTICLES;
        VertexAttribute position = new VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_pos");
        VertexAttribute color = new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_color");
        VertexAttribute texture = new VertexAttribute(VertexAttributes.Usage.Generic, 4, "a_tex");
        mesh = TextureAssetManager.createDynamicMesh(false, maxParticles, 0, position, color, texture);
        vertexData = new float[maxParticles * FLOATS_PER_PARTICLE];

        FloatBuffer pointSizes = BufferUtils.newFloatBuffer(2);
        Gdx.gl.glGetFloatv(GL20.GL_ALIASED_POINT_SIZE_RANGE, pointSizes);
        // The second value of the aliased point size range is the maximum; a report of 64 keeps
        // 64, 256 becomes 96 and 0 becomes 1.
        maxPointSize = Math.min(96f, Math.max(1f, pointSizes.get(1)));
        return true;
    }

    public String getShaderLog() {
        return shaderLog;
    }

    public boolean isReady() {
        return program != null && mesh != null;
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setSizeMultiplier(float sizeMultiplier) {
        this.sizeMultiplier = sizeMultiplier;
    }

    /**
     * gameTime drives particle expiry and colour fading, while windowRefresh feeds only the
     * optional Time uniform; nothing is drawn until initialize has succeeded.
     */
    public void render(Matrix4 view, Matrix4 projection, Vector3 playerPosition, double gameTime, float windowRefresh) {
        if (!isReady()) {
            return;
        }

        // Expired particles are pruned before counting, so the active count and the indices read
        // below cover only live particles.
        particleSystem.removeExpired(gameTime);
        int particleCount = particleSystem.getActiveCount();
        if (particleCount <= 0 && effectCount <= 0) {
            return;
        }

        uploadTextureIds(particleCount);
        // Pool particles are packed first and effects appended after them; the returned total
        // counts only vertices actually written, because invisible pool particles leave no gap.
        int vertices = appendEffects(fillVertexData(particleCount));
        if (vertices <= 0) {
            return;
        }
        // Only the filled prefix of the vertex array is uploaded.
        mesh.setVertices(vertexData, 0, vertices * FLOATS_PER_PARTICLE);
        TextureAssetManager.bindWallTexture(0);

        program.bind();
        program.setUniformMatrix("Model", modelMatrix);
        program.setUniformMatrix("View", view);
        program.setUniformMatrix("Projection", projection);
        program.setUniformf("SizeMult", sizeMultiplier);
        viewportBuffer.clear();
        RenderSettings.getViewport(viewportBuffer);
        float[] viewProjectionValues = combinedMatrix.set(projection).mul(view).val;
        float projectionScale = (float) Math.sqrt(viewProjectionValues[Matrix4.M00] * viewProjectionValues[Matrix4.M00]
                + viewProjectionValues[Matrix4.M01] * viewProjectionValues[Matrix4.M01]
                + viewProjectionValues[Matrix4.M02] * viewProjectionValues[Matrix4.M02]);
        // Half the viewport's third entry times the length of the first row of projection × view;
        // for example, an entry of 1280 and a row length of 0.5 give 320.
        float worldSizeProjection = 0.5f * viewportBuffer.get(2) * projectionScale;
        program.setUniformf("WorldSizeProjection", worldSizeProjection);
        program.setUniformf("MaxPointSize", maxPointSize);
        program.setUniformf("Brightness", brightness);
        program.setUniformf("AlphaCutOff", alphaCutOff);
        // Optional uniforms are set only when the compiled program exposes them.
        if (program.hasUniform("Time")) {
            program.setUniformf("Time", windowRefresh);
        }
        program.setUniformf("ClippingPlane", 0f, 0f, 0f, 0f);
        if (playerPosition != null) {
            program.setUniformf("Player", playerPosition.x, playerPosition.y, playerPosition.z);
        } else {
            program.setUniformf("Player", 0f, 0f, 0f);
        }
        program.setUniformi("TexSampler", 0);
        if (program.hasUniform("BackgroundSampler")) {
            LightManager.getInstance().bindTexture();
            program.setUniformi("BackgroundSampler", 19);
        }
        if (program.hasUniform("BackgroundSampling[0]")) {
            program.setUniformf("BackgroundSampling[0]", 0.0f);
        }
        if (program.hasUniform("RenderLimit")) {
            program.setUniformf("RenderLimit", 0.0f);
        }
        if (program.hasUniform("FogData[0]")) {
            program.setUniformf("FogData[0]", 0.0f);
        }

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // Depth testing without depth writes lets solid geometry hide particles while particles
        // never hide each other or later transparent draws.
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthMask(false);
        boolean desktop = Gdx.app.getType() == Application.ApplicationType.Desktop;
        // 34370 is GL_PROGRAM_POINT_SIZE, needed on desktop GL for shader-driven point sizes
        boolean programPointSizeAlreadyEnabled = desktop && Gdx.gl.glIsEnabled(34370);
        // The flag is enabled only when it was off and is switched back off after the draw, so the
        // GL state is left as it was found.
        if (desktop && !programPointSizeAlreadyEnabled) {
            Gdx.gl.glEnable(34370);
        }
        mesh.render(program, GL20.GL_POINTS, 0, vertices);
        if (desktop && !programPointSizeAlreadyEnabled) {
            Gdx.gl.glDisable(34370);
        }
        // Restores the depth mask and turns blending off; depth testing is left enabled.
        Gdx.gl.glDepthMask(true);
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    /**
     * Collects the distinct non-negative frame ids of the live particles and passes them as one
     * exact-length array to TextureAssetManager.isWallFirstLayersLoaded.
     */
    private void uploadTextureIds(int count) {
        textureIdSet.clear();
        for (int i = 0; i < count; i++) {
            Particle particle = particleSystem.get(i);
            if (particle == null) {
                continue;
            }
            // A negative frame count means the particle has no texture, so it adds no id.
            if (particle.frameCount >= 0) {
                textureIdSet.add(particle.frameCount);
            }
        }
        int textureCount = textureIdSet.size;
        if (textureCount <= 0) {
            return;
        }
        // The array is reallocated only when the number of distinct ids changes, because the whole
        // array is passed on.
        if (textureIds.length != textureCount) {
            textureIds = new int[textureCount];
        }
        int index = 0;
        IntSet.IntSetIterator iterator = textureIdSet.iterator();
        while (iterator.hasNext) {
            textureIds[index++] = iterator.next();
        }
        TextureAssetManager.isWallFirstLayersLoaded(textureIds);
    }

    /**
     * Packs visible pool particles contiguously into vertexData from index 0 and returns how many
     * were written; skipped particles take no space.
     */
    private int fillVertexData(int particleCount) {
        int offset = 0;
        int particlesWritten = 0;
        for (int i = 0; i < particleCount; i++) {
            Particle particle = particleSystem.get(i);
            ParticleType type = particle.type;
            if (type == null) {
                continue;
            }
            // Fraction of the lifetime used to blend the colours; for example, age 1.5 of a
            // lifetime of 3 gives 0.5.
            double amount = particle.age / type.getLifetime();

            float size = (float) particle.size;
            // Size is held to 0 to 1 and grows in over the first half time unit; a size of 0.8 at
            // age 0.25 becomes 0.8 × 0.5 = 0.4.
            size = clamp(size * clamp((float) (particle.age * 2.0), 0.0f, 1.0f), 0.0f, 1.0f);
            // Then it fades over the last two time units; with a lifetime of 3 and age 2.5 the
            // factor is 0.25, so 0.4 becomes 0.1.
            size *= clamp((float) ((type.getLifetime() - particle.age) * 0.5), 0.0f, 1.0f);
            if (size < 0.0001f) {
                continue;
            }

            // Opacity is held between 0.001 and 1000.
            float alpha = clamp((float) particle.getOpacity(), 0.001f, 1000.0f);
            if (alpha <= 0.0f) {
                continue;
            }

            vertexData[offset++] = particle.position.x;
            vertexData[offset++] = particle.position.y;
            vertexData[offset++] = particle.position.z;

            int startColor = type.getStartColor();
            int endColor = type.getEndColor();
            float red;
            float green;
            float blue;
            // Colours are packed as 0xRRGGBB; a negative start colour means plain white.
            if (startColor < 0) {
                red = 1.0f;
                green = 1.0f;
                blue = 1.0f;
            } else {
                float sr = ((startColor >> 16) & 0xFF) / 255.0f;
                float sg = ((startColor >> 8) & 0xFF) / 255.0f;
                float sb = (startColor & 0xFF) / 255.0f;
                // A negative end colour keeps the start colour for the whole lifetime.
                if (endColor < 0) {
                    red = sr;
                    green = sg;
                    blue = sb;
                } else {
                    float er = ((endColor >> 16) & 0xFF) / 255.0f;
                    float eg = ((endColor >> 8) & 0xFF) / 255.0f;
                    float eb = (endColor & 0xFF) / 255.0f;
                    // Linear blend; for example, start red 255, end red 0 and amount 0.25 give
                    // 0.75.
                    red = sr + (er - sr) * (float) amount;
                    green = sg + (eg - sg) * (float) amount;
                    blue = sb + (eb - sb) * (float) amount;
                }
            }

            vertexData[offset++] = red;
            vertexData[offset++] = green;
            vertexData[offset++] = blue;
            // Size travels in the fourth colour component.
            vertexData[offset++] = size;
            vertexData[offset++] = alpha;
            vertexData[offset++] = type.getScale();
            // The frame id is mapped to the texture slot that the shader samples.
            vertexData[offset++] = TextureAssetManager.getWallTextureSlot(particle.frameCount);
            vertexData[offset++] = type.getStartDelay();
            particlesWritten++;
        }
        return particlesWritten;
    }

    /** Rebuilds the frame's effect particles from the trims and orders of the maritime snapshot. */
    public void collectEffects(MaritimeWorld world, ObjectGrid grid) {
        // The returned count is kept for render's early-exit check.
        effectCount = effects.collectParticles(world, grid);
    }

    /**
     * Appends the effect particles after the pool's as untextured white dots: the effect's width
     * in world units becomes the type scale (a scale of 1 spans 32 units) and its colour value the
     * alpha.
     */
    private int appendEffects(int written) {
        // Effects start right after the pool's written vertices; with 10 pool particles written
        // they begin at float 110.
        int count = effects.copyVertices(effectData);
        int offset = written * FLOATS_PER_PARTICLE;
        for (int i = 0; i < count; i++) {
            int src = i * FLOATS_PER_PARTICLE;
            vertexData[offset++] = effectData[src];
            vertexData[offset++] = effectData[src + 1];
            vertexData[offset++] = effectData[src + 2];
            vertexData[offset++] = 1f;
            vertexData[offset++] = 1f;
            vertexData[offset++] = 1f;
            vertexData[offset++] = 1f;
            vertexData[offset++] = effectData[src + 6];
            // For example, a width of 64 world units gives a scale of 2.
            vertexData[offset++] = effectData[src + 7] / 32f;
            // Texture slot -1 and a zero start delay.
            vertexData[offset++] = -1f;
            vertexData[offset++] = 0f;
        }
        // Total number of vertices to upload and draw.
        return written + count;
    }

    /**
     * Assumes min is at most max; a NaN value is returned unchanged because both comparisons are
     * false.
     */
    private static float clamp(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public void dispose() {
        // Also empties the shared pool, not only this renderer's GL objects.
        particleSystem.clear();
        if (mesh != null) {
            TextureAssetManager.disposeDynamicMesh(mesh);
            mesh = null;
        }
        if (program != null) {
            program.dispose();
            program = null;
        }
        vertexData = null;
        textureIdSet.clear();
        textureIds = new int[0];
        shaderLog = "";
        // Cleared last so a later initialize rebuilds everything from scratch.
        initialized = false;
    }

    /**
     * A null source passes through as null. The GLOBALS marker is replaced with the globals file,
     * or with nothing when that file is absent. Both light-count placeholders become 256 before
     * RenderUtil adapts the text.
     */
    private static String loadShaderSource(String source, boolean includeGlobals) {
        if (source == null) {
            return null;
        }
        String result = source;
        if (includeGlobals) {
            String globals = readResource(GLOBALS_SHADER_PATH);
            result = result.replace("#define GLOBALS", globals != null ? globals : "");
        }
        result = result.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256");
        result = result.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
        return RenderUtil.adaptShaderSource(result);
    }

    /**
     * Returns null when the resource is missing or any read fails; otherwise every line, including
     * the last, ends with a single newline.
     */
    private static String readResource(String path) {
        try (InputStream in = ParticleRenderer.class.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            StringBuilder builder = new StringBuilder(4096);
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append('\n');
                }
            }
            return builder.toString();
        } catch (Exception ignored) {
            return null;
        }
    }
}
