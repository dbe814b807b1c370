/*
 * Builds the water shader program from classpath sources and sets every uniform the water pass
 * uses. load() preprocesses and compiles the sources once. Each frame, applyFrameUniforms()
 * advances the animation phases, binds samplers to fixed units and resets per-draw uniforms to
 * defaults; the per-draw setters then override those defaults for each surface. Ship, wake and
 * squall data come from a MaritimeWorld and are packed into reusable float arrays before upload.
 * The setters quietly skip uniforms the compiled shader does not declare, and most of them do
 * nothing before load() succeeds.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.render.RenderUtil;
import com.alrevia.xyren.client.render.light.LightManager;

/**
 * Loads the water shader from the classpath and sets its uniforms.
 * Compilation failures are reported through {@link #getLog()} instead of
 * being thrown.
 */
public final class WaterShader {

    /**
     * Substituted for WATER_FLOW_BUFFER; it equals 16 flow points × 4 floats, the most
     * setFlowControl() uploads.
     */
    private static final int flowBufferSize = 64;
    /** Waterfall impact anchor in world coordinates. */
    private static final float waterfallX = 2912.484375F;
    private static final float waterfallY = 3005.015F;
    private static final float waterfallZ = 26.4F;
    /**
     * W component of WaterfallImpact while the impact is active; 0 while it is inactive.
     */
    private static final float waterfallImpactStrength = 3.09375F;
    private static final float waterfallImpactPadding = 4F;

    /**
     * Units for the reflection, depth and refraction target textures;
     * WaterFramebuffers.bindTextures() and unbindSamplers() use the same numbers.
     */
    public static final int reflectionUnit = 6;
    public static final int depthUnit = 7;
    public static final int refractionUnit = 8;

    /** Texture unit of the base texture sampler. */
    public static final int baseUnit = 0;
    /** Texture unit of the background sampler. */
    private static final int backgroundUnit = 1;
    /** Texture unit of the texture property sampler. */
    private static final int propertyUnit = 9;

    /**
     * Null until load() runs and again after dispose(); the setters check it before uploading.
     */
    private ShaderProgram program;
    /**
     * Last compile log, or a fixed message when a source file could not be read.
     */
    private String lastLog;

    // Animation phases fed to PiTime and ATime.
    private double phase;
    private double time;
    private float maritimePhase;
    private float maritimeAmplitude;
    /**
     * Defaults that applyFrameUniforms() uploads until setMaritime() replaces them.
     */
    private float maritimeWavelength = 12F;
    private float maritimeSpeed = 2F;
    private float maritimeShoreAttenuation = 1F;
    private int maritimeWaveCount;
    /**
     * Last WaterfallImpact state uploaded, so setWaterfallImpact() writes only on a change.
     */
    private boolean waterfallImpactActive;
    /**
     * Four floats per vessel (x, y, sine and cosine of heading), with room for eight vessels;
     * hullShapes uses the same stride for half beam, half length, stern factor and a value derived
     * from it.
     */
    private final float[] hullData = new float[32];
    private final float[] hullSpeeds = new float[8];
    private final float[] hullTypes = new float[8];
    private final float[] hullShapes = new float[32];
    /**
     * Wake samples take four floats each, with room for 24 sections, the larger of the two limits
     * applyMaritimeState() passes.
     */
    private final float[] wakePositions = new float[96];
    private final float[] wakeShapes = new float[96];

    /**
     * Loads and links the water shader and returns whether it compiled.
     * Does nothing while an already compiled program exists.
     */
    public boolean load() {
        // A compiled program is kept as it is, so repeated calls cost nothing.
        if (program != null && program.isCompiled()) {
            return true;
        }
        String verSource = preprocessShader(readResource("/assets/shaders/water_render.vert"), false);
        String fragSource = preprocessShader(readResource("/assets/shaders/water_render.frag"), true);
        // If either file is missing or unreadable, program stays untouched and the failure is
        // reported through getLog().
        if (verSource == null || fragSource == null) {
            lastLog = "water shader source missing on classpath";
            return false;
        }

        dispose();
        boolean oldPedantic = ShaderProgram.pedantic;
        // The global pedantic flag is cleared only for construction and restored in finally, even
        // if the constructor throws.
        ShaderProgram.pedantic = false;
        try {
            program = new ShaderProgram(verSource, fragSource);
        } finally {
            ShaderProgram.pedantic = oldPedantic;
        }
        lastLog = program.getLog();
        // A newly linked program holds zero in WaterfallImpact, so the cached state is reset to
        // inactive to match it.
        waterfallImpactActive = false;
        return program.isCompiled();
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
        if (program != null) program.bind();
    }

    /**
     * Per-frame uniforms. Call once per frame after {@link #bind()}.
     *
     * @param delta    frame delta, advances the animation phases
     * @param elapsed  total elapsed time
     * @param detail   water detail level, clamped to 0-4; reflections from 2
     * @param playerX  camera position
     * @param playerY
     * @param playerZ
     */
    public void applyFrameUniforms(float delta, float elapsed, int detail,
                                   float playerX, float playerY, float playerZ) {
        if (program == null) return;

        // PiTime wraps at pi; ATime grows without bound.
        phase += delta * 0.005;
        // Wraps with one subtraction: e.g. phase 3.10 plus delta 10 × 0.005 gives 3.15, which
        // becomes about 0.0084.
        if (phase > Math.PI) phase -= Math.PI;
        time += delta * 0.02;

        // Samplers to fixed texture units.
        setInt("ReflectionSampler", reflectionUnit);
        setInt("DepthSampler", depthUnit);
        setInt("RefractionSampler", refractionUnit);
        setInt("TexSampler", baseUnit);
        // GlState is prepared before hasTexturePropertyArray() is queried here and again for
        // TexturePropertyDimension.
        GlArrayHandles.prepare(Gdx.gl30);
        // Without a texture property array, the property unit gets the blank floor.
        if (!GlArrayHandles.hasBoundTexture()) {
            TextureAssetManager.bindBlankFloor(propertyUnit);
        }
        TextureAssetManager.bindBlankFloor(backgroundUnit);
        setInt("TexturePropertySampler", propertyUnit);
        setInt("BackgroundSampler", backgroundUnit);

        setFloat("Time", elapsed);
        setFloat("PiTime", (float) phase);
        setFloat("ATime", (float) time);

        setVec3("Camera", playerX, playerY, playerZ);
        // Mirrored camera for the view from below the surface.
        setVec3("UnderwaterCamera", playerX, -playerY, playerZ);
        // These defaults, together with background sampling, fog, depth-only, waterfall impact and
        // flow count, are overwritten by the per-draw setters, so those setters must be called
        // after this method.
        setFloat("Brightness", 1.0f);
        setFloat("AreaBrightness", 1.0f);
        setFloat("RenderLimit", 0.0f);
        setFloat("BackgroundSampling[0]", 0.0f);
        setFloat("FogData[0]", 0.0f);
        setFloat("WaterBrightness", 1.0f);
        // Reflections turns on from detail 2 while WaterDetail is clamped on its own, e.g. detail
        // 7 → Reflections 1 and WaterDetail 4; detail −1 → 0 and 0.
        setFloat("Reflections", detail >= 2 ? 1.0f : 0.0f);
        setInt("WaterDetail", Math.max(0, Math.min(4, detail)));
        setInt("WaterFlowControlPoints", 0);
        setFloat("AlphaMult", 1.0f);
        setFloat("AlphaCutOff", 0.0f);
        setDepthOnly(false);
        // Takes effect only if the cached state is active; see setWaterfallImpact().
        setWaterfallImpact(false);

        // No dynamic lights in the water pass; the light sampler sits on unit 19.
        setInt("LightCount", 0);
        LightManager.getInstance().bindTexture();
        setInt("LightSampler", 19);

        // Default foam depth; setWaveParams() replaces it per draw.
        setFloat("FoamDepth", 128f);

        // 2048 only when the property array exists; otherwise unit 9 holds the blank floor bound
        // above.
        setFloat("TexturePropertyDimension", GlArrayHandles.hasBoundTexture() ? 2048f : 0f);

        // Maritime values stored by setMaritime() are sent again each frame, including the
        // wavelength, speed and shore attenuation that setMaritime() does not upload itself.
        setInt("MaritimeWaveCount", maritimeWaveCount);
        setFloat("MaritimePhase", maritimePhase);
        setFloat("MaritimeAmplitude", maritimeAmplitude);
        setFloat("MaritimeWavelength", maritimeWavelength);
        setFloat("MaritimeSpeed", maritimeSpeed);
        setFloat("MaritimeShoreAttenuation", maritimeShoreAttenuation);
    }

    // ──────────── per-draw setters ────────────

    public void setMatrices(Matrix4 model, Matrix4 view, Matrix4 projection) {
        if (program == null) return;
        program.setUniformMatrix("Model", model);
        program.setUniformMatrix("View", view);
        program.setUniformMatrix("Projection", projection);
    }

    public void setNormalMatrix(Matrix3 normal) {
        if (program == null) return;
        // Set only when the shader declares it, unlike setMatrices(), which sets its three
        // matrices without checking.
        if (program.hasUniform("Normal")) program.setUniformMatrix("Normal", normal);
    }

    public void setPlayerPosition(float x, float y, float z) {
        setVec3("Player", x, y, z);
    }

    /** Sets the {@code TileOffset} uniform if the shader declares it. */
    public void setTileOffset(float x, float y) {
        if (program == null) return;
        if (program.hasUniform("TileOffset")) program.setUniformf("TileOffset", x, y);
    }

    /** Ripple texture-array layer for this draw. */
    public void setRippleLayer(float layer) {
        setFloat("RippleTextureLayer", layer);
    }

    /** Sets {@code WaterSkyColor} from a packed 0xRRGGBB color. */
    void setSkyColor(int rgb) {
        if (program == null) return;
        if (!program.hasUniform("WaterSkyColor")) return;
        // Unsigned shifts unpack 0xRRGGBB; e.g. 0xFF8000 → 1.0, about 0.502, 0.0.
        program.setUniformf("WaterSkyColor",
                ((rgb >>> 16) & 0xFF) / 255f,
                ((rgb >>> 8) & 0xFF) / 255f,
                (rgb & 0xFF) / 255f);
    }

    public void setBrightness(float value) {
        setFloat("Brightness", value);
    }

    /** Sets the eight BackgroundSampling values; null sets them all to 0. */
    public void setBackgroundSampling(float[] values) {
        // Also points the background sampler at unit 1 again; a non-null array must hold at least
        // eight values.
        setInt("BackgroundSampler", backgroundUnit);
        for (int i = 0; i < 8; i++) {
            setFloat("BackgroundSampling[" + i + "]",
                    values == null ? 0f : values[i]);
        }
    }

    public void setAreaBrightness(float value) {
        setFloat("AreaBrightness", value);
    }

    public void setAlphaMult(float value) {
        setFloat("AlphaMult", value);
    }

    /** Switches the shader's depth-only branch on or off. */
    void setDepthOnly(boolean active) {
        setInt("WaterDepthOnly", active ? 1 : 0);
    }

    /** Whether a 16-unit surface tile overlaps the waterfall impact area. */
    static boolean isInWaterfallRange(WaterSurface surface) {
        // Inclusive overlap test of the tile span from origin to origin + 16 on each axis against
        // a fixed box; e.g. originX 2896 overlaps, since 2896 ≤ 2919.5781 and 2912 ≥ 2905.3906.
        return surface.originX <= 2919.5781F
                && surface.originX + 16 >= 2905.3906F
                && surface.originY <= 3009.015F
                && surface.originY + 16 >= 3004.015F;
    }

    /** Impact strength at a point: 8.8 inside the box below the waterfall, 0 elsewhere. */
    static float waterfallImpactFactor(float x, float y, float z) {
        // All bounds are strict: x within 7.09375 of waterfallX, y between the two limits, z
        // within 34 of waterfallZ; the returned 8.8 does not depend on waterfallImpactStrength.
        return Math.abs(x - waterfallX) < 7.09375F && y > 3004.855F && y < 3009.015F
                && Math.abs(z - waterfallZ) < 34.0F ? 8.8F : 0.0F;
    }

    void setWaterfallImpact(boolean active) {
        // Skips uploads that would change nothing; the cache flips only when the uniform exists,
        // so a shader without it is checked again on every call.
        if (waterfallImpactActive == active || program == null) return;
        if (program.hasUniform("WaterfallImpact")) {
            program.setUniformf("WaterfallImpact",
                    waterfallX, waterfallY, waterfallZ,
                    active ? waterfallImpactStrength : 0f);
            waterfallImpactActive = active;
        }
    }

    /**
     * Wave tuning. {@code negateWaveCos} sets WaveCosMult to 0 instead
     * of 2; the movement lengths go to {@code WaveMovementUV}.
     */
    public void setWaveParams(boolean negateWaveCos, float waveStrength,
                              float waveSpeed, float fresnelWeight,
                              float waveMovementType,
                              float waveMovementULength, float waveMovementVLength,
                              float foamDepth) {
        if (program == null) return;

        setFloat("WaveCosMult", negateWaveCos ? 0f : 2f);
        setFloat("WaveStrength", waveStrength);
        setFloat("WaveSpeed", waveSpeed);
        setFloat("FresnelWeight", fresnelWeight);
        setFloat("FoamDepth", foamDepth);
        setFloat("WaveMovementType", waveMovementType);
        if (program.hasUniform("WaveMovementUV")) {
            program.setUniformf("WaveMovementUV", waveMovementULength, waveMovementVLength);
        }
    }

    /**
     * Uploads up to 16 flow control points, four floats each.
     */
    public void setFlowControl(float[] points, int count) {
        if (program == null) return;
        // The count is clamped to 0–16, e.g. 20 → 16, uploading 64 floats; the count uniform is
        // set even when the array upload below is skipped.
        int clamped = Math.max(0, Math.min(16, count));
        setInt("WaterFlowControlPoints", clamped);
        // The upload needs at least clamped × 4 floats; with a shorter array the uniform array
        // keeps its previous contents while the count still changes.
        if (clamped > 0 && points != null && points.length >= clamped * 4
                && program.hasUniform("WaterFlowControl[0]")) {
            program.setUniform1fv("WaterFlowControl[0]", points, 0, clamped * 4);
        }
    }

    public void setReflectionDither(float value) {
        setFloat("ReflectionDither", value);
    }

    /**
     * Stores the ambient maritime wave parameters (clamped) and uploads
     * count, phase and amplitude; the rest go out with the frame uniforms.
     */
    public void setMaritime(int activeWaves, float phase, float amplitude,
                            float wavelength, float speedRadians, float shoreAttenuation) {
        // Clamps waves to 0–8, amplitude and speed to ≥ 0, wavelength to ≥ 0.5 and shore
        // attenuation to 0–1, e.g. wavelength 0.2 becomes 0.5; the stored values carry over to
        // later frames.
        maritimeWaveCount = Math.max(0, Math.min(8, activeWaves));
        maritimePhase = phase;
        maritimeAmplitude = Math.max(0f, amplitude);
        maritimeWavelength = Math.max(0.5f, wavelength);
        maritimeSpeed = Math.max(0f, speedRadians);
        maritimeShoreAttenuation = Math.max(0f, Math.min(1f, shoreAttenuation));
        setInt("MaritimeWaveCount", maritimeWaveCount);
        setFloat("MaritimePhase", maritimePhase);
        setFloat("MaritimeAmplitude", maritimeAmplitude);
    }

    public void setSqualls(com.alrevia.xyren.client.net.maritime.MaritimeWorld world) {
        // A null world behaves like a world with no squalls; only the first two squalls are used.
        java.util.List<com.alrevia.xyren.client.net.maritime.MaritimeWorld.Squall> squalls =
                world == null ? java.util.Collections.emptyList() : world.getSqualls();
        setSquall("MaritimeSquallA", world, squalls.isEmpty() ? null : squalls.get(0));
        setSquall("MaritimeSquallB", world, squalls.size() < 2 ? null : squalls.get(1));
    }

    private void setSquall(String name,
            com.alrevia.xyren.client.net.maritime.MaritimeWorld world,
            com.alrevia.xyren.client.net.maritime.MaritimeWorld.Squall squall) {
        // Uses a non-pedantic lookup, so a shader that lacks this squall uniform is skipped.
        if (program == null || program.fetchUniformLocation(name, false) < 0) return;
        // An absent squall is sent as (0, 0, 1, 0), in the order x, y, radius, strength: zero
        // position and strength with radius 1.
        if (squall == null) program.setUniformf(name, 0, 0, 1, 0);
        else program.setUniformf(name, world.getSquallX(squall), world.getSquallY(squall),
                squall.radius, world.getSquallStrength(squall));
    }

    public void applyMaritimeState(MaritimeWorld world, int tileX, int tileY) {
        // The origin is the tile index × 128, e.g. tile (3, 5) → (384, 640, 0).
        setVec3("MaritimeOrigin", tileX * 128.0F,
                tileY * 128.0F, 0f);
        int ships = 0;
        // Without a fresh snapshot no hull data is written, and MaritimeHullCount goes out as 0.
        if (world != null && world.hasFreshSnapshot()) {
            for (MaritimeWorld.Vessel ship : world.getShips()) {
                if (ships >= hullSpeeds.length) break;
                hullData[ships * 4] = world.getVesselX(ship);
                hullData[ships * 4 + 1] = world.getVesselY(ship);
                // Heading is sent as its sine and cosine rather than as an angle.
                hullData[ships * 4 + 2] = (float) Math.sin(world.getVesselHeading(ship));
                hullData[ships * 4 + 3] = (float) Math.cos(world.getVesselHeading(ship));
                hullSpeeds[ships] = Math.max(0f, ship.speed);
                hullTypes[ships] = ship.classIndex;
                MaritimeWorld.ShipLayout layout = MaritimeWorld.getLayout(ship.classIndex);
                // Half length is 4.2 for class index 2 and above and 1.15 below, independent of
                // layout.length.
                float halfLength = ship.classIndex >= 2 ? 4.2F : 1.15F;
                float sternOffset = -(float) layout.sternOffset;
                float boilStart = -halfLength * 0.56f;
                // The stern factor ramps from 0.30 below boilStart and from 0.80 above it; both
                // branches give 0.80 at boilStart. E.g. half length 1.15 and layout sternOffset
                // 1.0 give −1.0 < −0.644 → 0.30 + 0.50 × 0.15 / 0.506 ≈ 0.448, which is then
                // clamped to 0.3–1.
                float stern = Math.max(0.3f, Math.min(1.0f,
                        sternOffset < boilStart
                                ? 0.30f + 0.50f * (sternOffset + halfLength)
                                        / (halfLength * 0.44f)
                                : 0.80f + 0.20f * (sternOffset + halfLength * 0.56f)
                                        / (halfLength * 0.56f - 0.02f)));
                hullShapes[ships * 4] = (float) layout.beam / 2f;
                hullShapes[ships * 4 + 1] = (float) layout.length / 2f;
                hullShapes[ships * 4 + 2] = stern;
                // Maps a stern factor of 0.3–1 to 0.937–1.0; 0.448 gives about 0.950.
                hullShapes[ships * 4 + 3] = 0.91f + 0.09f * stern;
                ships++;
            }
        }
        setInt("MaritimeHullCount", ships);
        // The wake sample limit is 12 at detail level 1 or below and 24 otherwise; the returned
        // count sizes both uploads.
        int wakeSections = world == null ? 0 : world.fillWakeSamples(wakePositions, wakeShapes,
                Client.detailLevel <= 1 ? 12 : 24);
        setInt("MaritimeWakeCount", wakeSections);
        if (program == null) return;
        // Both wake arrays upload only if the positions array is declared, four floats per
        // section.
        if (wakeSections > 0 && program.hasUniform("MaritimeWakePositions[0]")) {
            program.setUniform4fv("MaritimeWakePositions[0]", wakePositions, 0, wakeSections * 4);
            program.setUniform4fv("MaritimeWakeShapes[0]", wakeShapes, 0, wakeSections * 4);
        }
        // Hull arrays upload only when there is at least one vessel; with none, only the count of
        // 0 changes.
        if (ships > 0 && program.hasUniform("MaritimeHulls[0]")) {
            program.setUniform4fv("MaritimeHulls[0]", hullData, 0, ships * 4);
        }
        if (ships > 0 && program.hasUniform("MaritimeHullSpeeds[0]")) {
            program.setUniform1fv("MaritimeHullSpeeds[0]", hullSpeeds, 0, ships);
        }
        if (ships > 0 && program.hasUniform("MaritimeHullTypes[0]")) {
            program.setUniform1fv("MaritimeHullTypes[0]", hullTypes, 0, ships);
        }
        if (ships > 0 && program.hasUniform("MaritimeHullShapes[0]")) {
            program.setUniform4fv("MaritimeHullShapes[0]", hullShapes, 0, ships * 4);
        }
    }

    public void setTexturedWater(boolean textured) {
        setInt("TexturedWater", textured ? 1 : 0);
    }

    public void setWaterBrightness(float brightness) {
        setFloat("WaterBrightness", brightness);
    }

    /**
     * Uploads all twelve FogData values and zeroes BackgroundSampling[0].
     * Ignored when the array has fewer than twelve entries.
     */
    public void setFogArray(float[] fog) {
        // Needs twelve entries; a shorter or null array changes nothing, not even
        // BackgroundSampling[0].
        if (program == null || fog == null || fog.length < 12) return;
        for (int i = 0; i < 12; i++) {
            setFloat("FogData[" + i + "]", fog[i]);
        }
        setFloat("BackgroundSampling[0]", 0f);
    }

    /** Sets FogData[0..4] and clears FogData[5]. */
    public void setFogValues(float fogStart, float fogEnd,
                             float mutaFade, float fogRedaFade, float fogRedaDist) {
        if (program == null) return;
        setFloat("FogData[0]", fogStart);
        setFloat("FogData[1]", fogEnd);
        setFloat("FogData[2]", mutaFade);
        setFloat("FogData[3]", fogRedaFade);
        setFloat("FogData[4]", fogRedaDist);
        // FogData[6] onward keep whatever was last set, e.g. by setFogArray().
        setFloat("FogData[5]", 0f);
    }

    /** Turns reflections off and rebinds units 6-8 away from the water targets. */
    public void unbindSamplers() {
        setFloat("Reflections", 0f);
        TextureAssetManager.bindBlankFloor(reflectionUnit);
        TextureAssetManager.bindBlankFloor(depthUnit);
        TextureAssetManager.bindBlankFloor(refractionUnit);
    }

    // ──────────── uniform helpers ────────────

    private void setFloat(String name, float value) {
        // A non-pedantic lookup returns a negative location for an undeclared or optimized-out
        // uniform, so missing names are skipped instead of throwing; setInt and setVec3 work the
        // same way.
        if (program != null && program.fetchUniformLocation(name, false) >= 0) {
            program.setUniformf(name, value);
        }
    }

    private void setInt(String name, int value) {
        if (program != null && program.fetchUniformLocation(name, false) >= 0) {
            program.setUniformi(name, value);
        }
    }

    private void setVec3(String name, float x, float y, float z) {
        if (program != null && program.fetchUniformLocation(name, false) >= 0) {
            program.setUniformf(name, x, y, z);
        }
    }

    /**
     * Fills in the client-provided defines ({@code WATER_FLOW_BUFFER},
     * {@code MAX_LIGHTS}, {@code MAX_LIGHTS_VBO}), inlines
     * {@code globals.glsl} for the fragment shader in place of
     * {@code #define GLOBALS}, and passes the result through
     * {@link RenderUtil#adaptShaderSource(String)}.
     */
    private static String preprocessShader(String source, boolean fragment) {
        // A null source passes through, so load() reports it as missing.
        if (source == null) return null;
        String out = source;
        // Replaced before globals.glsl is inlined, so a WATER_FLOW_BUFFER placeholder inside
        // globals would stay; the MAX_LIGHTS placeholders are replaced afterwards and so also
        // apply inside globals.
        out = out.replace("#define WATER_FLOW_BUFFER XXX_FROM_CLIENT",
                "#define WATER_FLOW_BUFFER " + flowBufferSize);
        if (fragment) {
            String globals = readResource("/assets/shaders/globals.glsl");
            // If the globals file is missing, the #define GLOBALS text is simply removed instead
            // of failing.
            out = out.replace("#define GLOBALS", globals != null ? globals : "");
        }
        out = out.replace("#define MAX_LIGHTS XXX_FROM_CLIENT",
                "#define MAX_LIGHTS 256");
        out = out.replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT",
                "#define MAX_LIGHTS_VBO 256");
        return RenderUtil.adaptShaderSource(out);
    }

    /** Reads a classpath resource as UTF-8 text; null if it is missing or unreadable. */
    private static String readResource(String path) {
        try (java.io.InputStream in = WaterShader.class.getResourceAsStream(path)) {
            if (in == null) return null;
            StringBuilder sb = new StringBuilder(4096);
            // Lines are joined again with a newline after each, which also turns every line ending
            // into a single newline.
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) sb.append(line).append('\n');
            }
            return sb.toString();
        } catch (Exception e) {
            // Any read error is reported as null, the same as a missing resource.
            return null;
        }
    }

    public void dispose() {
        // Nulling the program makes isCompiled() false and lets load() build a new one.
        if (program != null) {
            program.dispose();
            program = null;
        }
    }
}
