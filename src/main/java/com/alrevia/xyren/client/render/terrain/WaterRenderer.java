/*
 * Builds the water ShaderProgram from classpath GLSL sources, filling in client-side defines
 * before compiling, then pushes per-frame and per-object uniforms into it. A caller compiles once,
 * binds, and calls applyFrameUniforms to reset frame-wide defaults and texture units, then uses
 * the narrower setters to override single values. Maritime wave parameters are held in fields so
 * each frame re-uploads them, while setMaritimeState rebuilds hull and wake data from an
 * EntityDirectory. A lazily created one-pixel white texture fills sampler units that have no real
 * texture, and dispose releases it together with the program.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix3;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.model.RenderSettings;
import com.alrevia.xyren.client.net.maritime.EntityDirectory;
import com.alrevia.xyren.client.render.ShaderCompat;
import com.alrevia.xyren.client.render.light.LightManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Compiles the water shader and feeds its uniforms. */
public final class WaterRenderer {
   /**
    * Matches the WATER_FLOW_BUFFER value preprocessShader writes into the shader sources, and
    * equals the 16 flow points of 4 floats each allowed by setFlowControlPoints.
    */
   private static final int FLOW_BUFFER_SIZE = 64;
   /**
    * Texture units the sampler uniforms point at; applyFrameUniforms uses the same values as
    * literals.
    */
   public static final int REFLECTION_UNIT = 6;
   public static final int DEPTH_UNIT = 7;
   public static final int REFRACTION_UNIT = 8;
   public static final int TEX_UNIT = 0;
   private static final int BACKGROUND_UNIT = 1;
   private static final int PROPERTY_UNIT = 9;
   /**
    * Kept after a failed compile so its log stays readable; compile rebuilds it while it is not
    * compiled.
    */
   private ShaderProgram program;
   private String shaderLog;
   private int fallbackTexture;
   /**
    * piTime wraps at PI while aTime grows without bound; both advance from real elapsed seconds in
    * applyFrameUniforms.
    */
   private double piTime;
   private double aTime;

   /**
    * Returns at once if a compiled program exists. A missing source leaves any earlier program in
    * place and records a message instead of a compiler log.
    */
   public boolean compile() {
      if (this.program != null && this.program.isCompiled()) {
         return true;
      } else {
         String vsSrc = preprocessShader(readResource("/assets/shaders/water_render.vert"), false);
         String fsSrc = preprocessShader(readResource("/assets/shaders/water_render.frag"), true);
         if (vsSrc == null || fsSrc == null) {
            this.shaderLog = "water shader source missing on classpath";
            return false;
         } else {
            // Drops an earlier failed program before building its replacement.
            if (this.program != null) {
               this.program.dispose();
               this.program = null;
            }

            // The global pedantic flag is switched off only for construction and restored in
            // finally, even if the constructor throws.
            boolean prev = ShaderProgram.pedantic;
            ShaderProgram.pedantic = false;

            try {
               this.program = new ShaderProgram(vsSrc, fsSrc);
            } finally {
               ShaderProgram.pedantic = prev;
            }

            // The log is kept whether or not compilation succeeded, so getShaderLog can return it.
            this.shaderLog = this.program.getLog();
            return this.program.isCompiled();
         }
      }
   }

   public boolean isCompiled() {
      return this.program != null && this.program.isCompiled();
   }

   public String getShaderLog() {
      return this.shaderLog;
   }

   public ShaderProgram getProgram() {
      return this.program;
   }

   /**
    * glUniform calls act on the program currently in use, so the program must be bound before the
    * uniform setters run.
    */
   public void bind() {
      if (this.program != null) {
         this.program.bind();
      }
   }

   /**
    * Resets frame-wide uniforms to their defaults, so per-object setters such as setBrightness,
    * setAlphaMult or setFlowControlPoints must be called after it each frame.
    */
   public void applyFrameUniforms(
      float timeElapsedInRealSeconds, float renderTime, int waterDetailLevel, float cameraX, float cameraY, float cameraZ
   ) {
      if (this.program != null) {
         // Advances 0.005 per second and wraps by one PI: at 3.14 with a 1-second step piTime
         // reaches 3.145 and drops to about 0.0034.
         this.piTime += timeElapsedInRealSeconds * 0.005;
         if (this.piTime > Math.PI) {
            this.piTime -= Math.PI;
         }

         this.aTime += timeElapsedInRealSeconds * 0.02;
         this.setIntUniform("ReflectionSampler", 6);
         this.setIntUniform("DepthSampler", 7);
         this.setIntUniform("RefractionSampler", 8);
         this.setIntUniform("TexSampler", 0);
         // If no native material texture is bound after rebinding, unit 9 gets the white fallback
         // so TexturePropertySampler still samples a texture, and TexturePropertyDimension below
         // becomes 0.
         NativeMaterials.rebindBound(Gdx.gl30);
         if (!NativeMaterials.hasBoundTexture()) {
            this.bindFallbackTexture(9);
         }

         // The background unit always starts with the white fallback; setBackgroundSampling
         // changes only the sampler index and weights.
         this.bindFallbackTexture(1);
         this.setIntUniform("TexturePropertySampler", 9);
         this.setIntUniform("BackgroundSampler", 1);
         this.setFloatUniform("Time", renderTime);
         this.setFloatUniform("PiTime", (float)this.piTime);
         this.setFloatUniform("ATime", (float)this.aTime);
         this.setVec3Uniform("Camera", cameraX, cameraY, cameraZ);
         // The same camera position with Y negated.
         this.setVec3Uniform("UnderwaterCamera", cameraX, -cameraY, cameraZ);
         this.setFloatUniform("Brightness", 1.0F);
         this.setFloatUniform("AreaBrightness", 1.0F);
         this.setFloatUniform("RenderLimit", 0.0F);
         this.setFloatUniform("BackgroundSampling[0]", 0.0F);
         this.setFloatUniform("FogData[0]", 0.0F);
         this.setFloatUniform("WaterBrightness", 1.0F);
         // Reflections switch on at detail 2. The detail itself is clamped to 0..4, so 7 sends 4
         // with reflections on and -1 sends 0 with reflections off.
         this.setFloatUniform("Reflections", waterDetailLevel >= 2 ? 1.0F : 0.0F);
         this.setIntUniform("WaterDetail", Math.max(0, Math.min(4, waterDetailLevel)));
         this.setIntUniform("WaterFlowControlPoints", 0);
         this.setFloatUniform("AlphaMult", 1.0F);
         this.setFloatUniform("AlphaCutOff", 0.0F);
         this.setIntUniform("LightCount", 0);
         // LightManager binds the light data, which the shader reads through unit 19.
         LightManager.getInstance().bindTexture();
         this.setIntUniform("LightSampler", 19);
         this.setFloatUniform("FoamDepth", 128.0F);
         this.setFloatUniform("TexturePropertyDimension", NativeMaterials.hasBoundTexture() ? 2048.0F : 0.0F);
         // Re-sends the stored maritime values, so the wavelength, speed and shore attenuation
         // that setMaritimeParams stores without uploading take effect here.
         this.setIntUniform("MaritimeWaveCount", this.maritimeWaveCount);
         this.setFloatUniform("MaritimePhase", this.maritimePhase);
         this.setFloatUniform("MaritimeAmplitude", this.maritimeAmplitude);
         this.setFloatUniform("MaritimeWavelength", this.maritimeWavelength);
         this.setFloatUniform("MaritimeSpeed", this.maritimeSpeed);
         this.setFloatUniform("MaritimeShoreAttenuation", this.maritimeShoreAttenuation);
      }
   }

   /**
    * Unlike the other setters, these three skip the existence check and go straight to the
    * program.
    */
   public void setMatrices(Matrix4 model, Matrix4 view, Matrix4 projection) {
      if (this.program != null) {
         this.program.setUniformMatrix("Model", model);
         this.program.setUniformMatrix("View", view);
         this.program.setUniformMatrix("Projection", projection);
      }
   }

   public void setNormalMatrix(Matrix3 normalMatrix) {
      if (this.program != null && this.program.hasUniform("Normal")) {
         this.program.setUniformMatrix("Normal", normalMatrix);
      }
   }

   /**
    * Values go to the Player vector in the order given.
    */
   public void setPlayerPosition(float eyeViewcenterZ, float eyeViewcenterX, float eyeViewcenterY) {
      this.setVec3Uniform("Player", eyeViewcenterZ, eyeViewcenterX, eyeViewcenterY);
   }

   public void setTileOffset(float dirZ, float dirN) {
      if (this.program != null && this.program.hasUniform("TileOffset")) {
         this.program.setUniformf("TileOffset", dirZ, dirN);
      }
   }

   public void setRippleTextureLayer(float rippleTextureLayer) {
      this.setFloatUniform("RippleTextureLayer", rippleTextureLayer);
   }

   public void setBrightness(float brightness) {
      this.setFloatUniform("Brightness", brightness);
   }

   /**
    * A non-null array must hold at least 8 values; null writes 0 to all eight weights.
    */
   public void setBackgroundSampling(float[] backgroundSampling) {
      this.setIntUniform("BackgroundSampler", 1);

      for (int i = 0; i < 8; i++) {
         this.setFloatUniform("BackgroundSampling[" + i + "]", backgroundSampling == null ? 0.0F : backgroundSampling[i]);
      }
   }

   public void setAreaBrightness(float areaBrightness) {
      this.setFloatUniform("AreaBrightness", areaBrightness);
   }

   public void setAlphaMult(float alphaMult) {
      this.setFloatUniform("AlphaMult", alphaMult);
   }

   /**
    * WaveCosMult is 2.0 when movement is false and 0.0 when true. FoamDepth here replaces the 128
    * set by applyFrameUniforms.
    */
   public void setWaveParameters(
      boolean movement, float waveStrength, float waveSpeed, float fresnelWeight, float movementType, float movementU, float movementV, float foamDepth
   ) {
      if (this.program != null) {
         this.setFloatUniform("WaveCosMult", !movement ? 2.0F : 0.0F);
         this.setFloatUniform("WaveStrength", waveStrength);
         this.setFloatUniform("WaveSpeed", waveSpeed);
         this.setFloatUniform("FresnelWeight", fresnelWeight);
         this.setFloatUniform("FoamDepth", foamDepth);
         this.setFloatUniform("WaveMovementType", movementType);
         if (this.program.hasUniform("WaveMovementUV")) {
            this.program.setUniformf("WaveMovementUV", movementU, movementV);
         }
      }
   }

   /**
    * Each point takes 4 floats. The count is clamped to 0..16, so 20 points become 16 and need 64
    * floats. The count uniform is always sent, but the array is uploaded only when it holds count
    * × 4 values and the shader declares it.
    */
   public void setFlowControlPoints(float[] flowPoints, int pointCount) {
      if (this.program != null) {
         int count = Math.max(0, Math.min(16, pointCount));
         this.setIntUniform("WaterFlowControlPoints", count);
         if (count > 0 && flowPoints != null && flowPoints.length >= count * 4 && this.program.hasUniform("WaterFlowControl[0]")) {
            this.program.setUniform1fv("WaterFlowControl[0]", flowPoints, 0, count * 4);
         }
      }
   }

   public void setReflectionDither(float reflectionDither) {
      this.setFloatUniform("ReflectionDither", reflectionDither);
   }

   /**
    * Clamps and stores all six values but uploads only the first three now; applyFrameUniforms
    * sends the rest. Example: waveCount 10, wavelength 0.2 and shoreAttenuation 1.5 become 8, 0.5
    * and 1.0.
    */
   public void setMaritimeParams(int waveCount, float phase, float waveHeight, float wavelength, float speed, float shoreAttenuation) {
      this.maritimeWaveCount = Math.max(0, Math.min(8, waveCount));
      this.maritimePhase = phase;
      this.maritimeAmplitude = Math.max(0.0F, waveHeight);
      this.maritimeWavelength = Math.max(0.5F, wavelength);
      this.maritimeSpeed = Math.max(0.0F, speed);
      this.maritimeShoreAttenuation = Math.max(0.0F, Math.min(1.0F, shoreAttenuation));
      this.setIntUniform("MaritimeWaveCount", this.maritimeWaveCount);
      this.setFloatUniform("MaritimePhase", this.maritimePhase);
      this.setFloatUniform("MaritimeAmplitude", this.maritimeAmplitude);
   }

   /**
    * These persist across frames; the defaults give no waves, wavelength 12, speed 2 and shore
    * attenuation 1.
    */
   private float maritimePhase;
   private float maritimeAmplitude;
   private float maritimeWavelength = 12.0F;
   private float maritimeSpeed = 2.0F;
   private float maritimeShoreAttenuation = 1.0F;
   private int maritimeWaveCount;
   /**
    * Room for 8 hulls and 24 wakes at 4 floats each, matching the loop cap in setMaritimeState and
    * the larger fillWakes limit.
    */
   private final float[] hullData = new float[32];
   private final float[] hullSpeeds = new float[8];
   private final float[] hullTypes = new float[8];
   private final float[] hullShapes = new float[32];
   private final float[] wakePositions = new float[96];
   private final float[] wakeShapes = new float[96];

   /**
    * Scales the origin tile coordinates by 128 for MaritimeOrigin. Up to 8 records from an active
    * directory fill the hull arrays, and the hull and wake counts are sent even when no hull is
    * written.
    */
   public void setMaritimeState(EntityDirectory entityManager, int originX, int originY) {
      this.setVec3Uniform("MaritimeOrigin", (float)originX * 128.0F, (float)originY * 128.0F, 0.0F);
      int hulls = 0;
      if (entityManager != null && entityManager.isActive()) {
         for (EntityDirectory.EntityRecord slot : entityManager.records()) {
            if (hulls >= this.hullSpeeds.length) {
               break;
            }

            // Each hull packs x, y, then the sine and cosine of the heading.
            this.hullData[hulls * 4] = entityManager.getX(slot);
            this.hullData[hulls * 4 + 1] = entityManager.getY(slot);
            this.hullData[hulls * 4 + 2] = (float)Math.sin(entityManager.getHeading(slot));
            this.hullData[hulls * 4 + 3] = (float)Math.cos(entityManager.getHeading(slot));
            this.hullSpeeds[hulls] = Math.max(0.0F, slot.speed);
            this.hullTypes[hulls] = slot.hullType;
            EntityDirectory.CabinLayout cabin = EntityDirectory.layoutFor(slot.hullType);
            // Hull types 2 and up use length 4.2 and the others 1.15; the bend sits at 56% of that
            // length.
            float hullLength = slot.hullType >= 2 ? 4.2F : 1.15F;
            float sternFrame = -(float)cabin.sternOffset;
            float bendFrame = hullLength * 0.56F;
            // piecewise-linear factor: steeper aft of the bend, flatter ahead of it
            float lever = sternFrame < -bendFrame ? 0.3F + 0.5F * (sternFrame + hullLength) / (hullLength * 0.44F) : 0.8F + 0.2F * (sternFrame + bendFrame) / (bendFrame - 0.02F);
            lever = Math.max(0.3F, Math.min(1.0F, lever));
            this.hullShapes[hulls * 4] = (float)cabin.length / 2.0F;
            this.hullShapes[hulls * 4 + 1] = (float)cabin.width / 2.0F;
            this.hullShapes[hulls * 4 + 2] = lever;
            // Runs from 0.937 at the lowest lever of 0.3 to 1.0 at lever 1.
            this.hullShapes[hulls * 4 + 3] = 0.91F + 0.09F * lever;
            hulls++;
         }
      }

      this.setIntUniform("MaritimeHullCount", hulls);
      // The wake limit is 12 at detail levels up to 1 and 24 above; fillWakes is called even when
      // the directory is not active.
      int wakes = entityManager == null
         ? 0
         : entityManager.fillWakes(
            this.wakePositions, this.wakeShapes, RenderSettings.detailLevel <= 1 ? 12 : 24
         );
      this.setIntUniform("MaritimeWakeCount", wakes);
      // The count uniforms above are no-ops without a program, but the array uploads below use it
      // directly.
      if (this.program == null) {
         return;
      }

      // Positions and shapes are uploaded together under the single check on
      // MaritimeWakePositions.
      if (wakes > 0 && this.program.hasUniform("MaritimeWakePositions[0]")) {
         this.program.setUniform4fv("MaritimeWakePositions[0]", this.wakePositions, 0, wakes * 4);
         this.program.setUniform4fv("MaritimeWakeShapes[0]", this.wakeShapes, 0, wakes * 4);
      }

      if (hulls > 0 && this.program.hasUniform("MaritimeHulls[0]")) {
         this.program.setUniform4fv("MaritimeHulls[0]", this.hullData, 0, hulls * 4);
      }

      if (hulls > 0 && this.program.hasUniform("MaritimeHullSpeeds[0]")) {
         this.program.setUniform1fv("MaritimeHullSpeeds[0]", this.hullSpeeds, 0, hulls);
      }

      if (hulls > 0 && this.program.hasUniform("MaritimeHullTypes[0]")) {
         this.program.setUniform1fv("MaritimeHullTypes[0]", this.hullTypes, 0, hulls);
      }

      if (hulls > 0 && this.program.hasUniform("MaritimeHullShapes[0]")) {
         this.program.setUniform4fv("MaritimeHullShapes[0]", this.hullShapes, 0, hulls * 4);
      }
   }

   public void setTexturedWater(boolean texturedWater) {
      this.setIntUniform("TexturedWater", texturedWater ? 1 : 0);
   }

   public void setWaterBrightness(float brightness) {
      this.setFloatUniform("WaterBrightness", brightness);
   }

   /**
    * Does nothing unless at least 12 values are given; also zeroes the first background weight.
    */
   public void setFogData(float[] fogData) {
      if (this.program != null && fogData != null && fogData.length >= 12) {
         for (int i = 0; i < 12; i++) {
            this.setFloatUniform("FogData[" + i + "]", fogData[i]);
         }

         this.setFloatUniform("BackgroundSampling[0]", 0.0F);
      }
   }

   /**
    * Fills only the first six fog slots, with slot 5 set to 0, and leaves slots 6 to 11 as they
    * were.
    */
   public void setFogValues(float dirN, float dirE, float up, float eyeX, float eyeY) {
      if (this.program != null) {
         this.setFloatUniform("FogData[0]", dirN);
         this.setFloatUniform("FogData[1]", dirE);
         this.setFloatUniform("FogData[2]", up);
         this.setFloatUniform("FogData[3]", eyeX);
         this.setFloatUniform("FogData[4]", eyeY);
         this.setFloatUniform("FogData[5]", 0.0F);
      }
   }

   /**
    * Turns reflections off and points the reflection, depth and refraction units at the white
    * fallback texture.
    */
   public void resetReflections() {
      this.setFloatUniform("Reflections", 0.0F);
      this.bindFallbackTexture(6);
      this.bindFallbackTexture(7);
      this.bindFallbackTexture(8);
   }

   /**
    * Each of these three helpers skips names that have no location in the linked program instead
    * of failing.
    */
   private void setFloatUniform(String name, float value) {
      if (this.program != null && this.program.fetchUniformLocation(name, false) >= 0) {
         this.program.setUniformf(name, value);
      }
   }

   private void setIntUniform(String name, int value) {
      if (this.program != null && this.program.fetchUniformLocation(name, false) >= 0) {
         this.program.setUniformi(name, value);
      }
   }

   private void setVec3Uniform(String name, float x, float y, float z) {
      if (this.program != null && this.program.fetchUniformLocation(name, false) >= 0) {
         this.program.setUniformf(name, x, y, z);
      }
   }

   /**
    * Replaces the client placeholder defines with 64 for the flow buffer and 256 for both light
    * limits. Only the fragment shader gets globals.glsl spliced in, and if that file is absent the
    * GLOBALS line is removed. The result then goes through ShaderCompat.
    */
   private static String preprocessShader(String source, boolean includeGlobals) {
      if (source == null) {
         return null;
      } else {
         source = source.replace("#define WATER_FLOW_BUFFER XXX_FROM_CLIENT", "#define WATER_FLOW_BUFFER 64");
         if (includeGlobals) {
            String globals = readResource("/assets/shaders/globals.glsl");
            source = source.replace("#define GLOBALS", globals != null ? globals : "");
         }

         source = source.replace("#define MAX_LIGHTS XXX_FROM_CLIENT", "#define MAX_LIGHTS 256")
            .replace("#define MAX_LIGHTS_VBO XXX_FROM_CLIENT", "#define MAX_LIGHTS_VBO 256");
         return ShaderCompat.adaptShaderSource(source);
      }
   }

   /**
    * Reads a UTF-8 resource line by line and rejoins the lines with '\n', ending with a trailing
    * newline. A missing resource or any read error returns null, which compile reports as missing
    * source.
    */
   private static String readResource(String path) {
      try (InputStream input = WaterRenderer.class.getResourceAsStream(path)) {
         if (input == null) {
            return null;
         }

         StringBuilder out = new StringBuilder(4096);
         try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
               out.append(line).append('\n');
            }
         }

         return out.toString();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Nulls both handles, so a second call does nothing and a later bindFallbackTexture creates a
    * new texture.
    */
   public void dispose() {
      if (this.program != null) {
         this.program.dispose();
         this.program = null;
      }

      if (this.fallbackTexture != 0) {
         TextureAssetManager.releasePlainTexture(this.fallbackTexture);
         this.fallbackTexture = 0;
      }
   }

   /**
    * Does nothing without a GL context. One texture is created on first use and reused for every
    * unit. The active unit is put back to the base unit before returning, so later binds are not
    * redirected; if allocation returns 0, nothing is bound and a later call tries again.
    */
   private void bindFallbackTexture(int unit) {
      if (Gdx.gl == null) {
         return;
      }

      Gdx.gl.glActiveTexture(33984 + unit);
      if (this.fallbackTexture == 0) {
         this.fallbackTexture = TextureAssetManager.newPlainTextureId();
         if (this.fallbackTexture == 0) {
            Gdx.gl.glActiveTexture(33984);
            return;
         }

         Gdx.gl.glBindTexture(3553, this.fallbackTexture);
         // single opaque white RGBA pixel
         ByteBuffer pixel = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
         pixel.put((byte)-1).put((byte)-1).put((byte)-1).put((byte)-1);
         pixel.flip();
         Gdx.gl.glTexImage2D(3553, 0, 6408, 1, 1, 0, 6408, 5121, pixel);
         Gdx.gl.glTexParameteri(3553, 10241, 9728);
         Gdx.gl.glTexParameteri(3553, 10240, 9728);
      } else {
         Gdx.gl.glBindTexture(3553, this.fallbackTexture);
      }

      Gdx.gl.glActiveTexture(33984);
   }
}
