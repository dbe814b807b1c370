package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.nio.IntBuffer;
import java.util.Locale;

public class RenderSettings {
  /**
   * Sets the GL viewport and records the same four values, so getViewport can answer without
   * querying GL.
   */
  private static final int maxRenderbufferSize = 34024;
  private static final int defaultFrameCap = 60;
  private static final int reducedFrameCap = 60;
  private static final int maxFrameCap = 1000;
  private static final int[] viewportState = new int[4];
  private static boolean viewportSet;

  public static boolean lowQualityMode = false;
  /** Chunk lighting on the floor blend pass (TerrainRenderer.drawFloorBlend); off keeps fog only. */
  public static boolean legacyMode = false;
  public static final boolean alwaysOn = true;
  public static int frameRateLimit = 60;
  public static boolean debug = false;
  public static boolean frameSyncEnabled = true;
  public static int cachedMaxTextureSize = 0;
  private static volatile int maxTextureSize;
  public static String gpuRenderer = "unknown";
  public boolean intelFlag = false;

  public static boolean antiAliasingEnabled = true;
  public static boolean debugOverlay = false;
  public static int lastFrameRate = 0;
  public static boolean shadowsEnabled = true;
  public static float renderScale = 0.5f;
  public static boolean batchingEnabled = true;
  public static boolean tiledRendering = false;

  public int[] cachedViewport = new int[4];
  private static RenderSettings instance = new RenderSettings();
  public static float depthEpsilon = 0.001f;
  public static int frameCounter = 0;
  static boolean clipDebug = false;
  static float minZoom = 1.0f;
  static float maxZoom = 2.0f;
  static float zoom = 1.0f;

  /** Reads the renderer name, the saved AA choice and the texture limit once GL is current. */
  public static void initialize() {
    String renderer = Gdx.gl.glGetString(GL20.GL_RENDERER);
    if (renderer != null) gpuRenderer = renderer;
    antiAliasingEnabled = loadAntiAliasing();
    queryMaxTextureSize();
  }

  /** Sets the GL viewport and remembers it so it can be read back later. */
  public static void setViewport(int x, int y, int width, int height) {
    Gdx.gl.glViewport(x, y, width, height);
    viewportState[0] = x;
    viewportState[1] = y;
    viewportState[2] = width;
    viewportState[3] = height;
    viewportSet = true;
  }

  public static void getViewport(IntBuffer buffer) {
    // This throws until setViewport has run once. It writes by absolute index, so the buffer's
    // position is left unchanged and it needs room for at least 4 ints.
    if (!viewportSet) {
      throw new IllegalStateException("GL viewport owner has not begun a frame or target");
    }
    for (int i = 0; i < viewportState.length; ++i) {
      buffer.put(i, viewportState[i]);
    }
  }

  /** True when any of the known GPU description strings mentions Intel. */
  public static boolean isIntelRenderer() {
    return containsIntel(gpuRenderer)
        || containsIntel(Client.glVendor)
        || containsIntel(Client.glRenderer);
  }

  /** True for Intel GPUs or mobile platforms. */
  public static boolean isConstrainedGpu() {
    return isIntelRenderer() || isMobilePlatform();
  }

  /**
   * Picks an AA level from 0 (off) to 4 based on the maximum texture size.
   * A missing renderer string or an Intel GPU gets 0.
   */
  public static int computeMsaaSamples(String rendererString, String platformCode, int maxTextureSize) {
    // The platform code is also checked for "intel", so either string can turn AA off.
    if (rendererString == null
        || containsIntel(rendererString)
        || containsIntel(platformCode)) return 0;
    // For example, 8192 gives 4, 4096 gives 3, 2048 gives 2 and 1024 gives 1.
    if (maxTextureSize >= 6144) return 4;
    if (maxTextureSize >= 4096) return 3;
    if (maxTextureSize >= 2048) return 2;
    return 1;
  }

  /** One level below computeMsaaSamples, but at least 1 unless AA is off. */
  public static int computeSafeMsaa(String rendererString, String platformCode, int maxTextureSize) {
    int s = computeMsaaSamples(rendererString, platformCode, maxTextureSize);
    if (s == 0) return 0;
    // For example, 4 becomes 3, 2 becomes 1, and 1 stays at 1.
    return Math.max(1, s - 1);
  }

  /**
   * Non-positive requests fall back to 60 FPS and requests are capped at 1000.
   * Unless unlimited, the result is further capped at 30 on mobile and 60 elsewhere.
   */
  public static int capFrameRate(int requestedFps, boolean unlimited) {
    // For example, 0 becomes 60 and 5000 becomes 1000. A limited request for 144 then becomes 60
    // on desktop and 30 on mobile.
    int target = requestedFps > 0 ? Math.min(requestedFps, maxFrameCap) : defaultFrameCap;
    if (unlimited) return target;
    return Math.min(target, isMobilePlatform() ? 30 : defaultFrameCap);
  }

  private static boolean containsIntel(String value) {
    // Locale.ROOT keeps lowercasing independent of the default locale, so a Turkish locale cannot
    // turn "INTEL" into a non-matching string.
    return value != null && value.toLowerCase(java.util.Locale.ROOT).contains("intel");
  }

  /**
   * Queries the GL texture and renderbuffer limits and caches half of the smaller one,
   * capped at 4096.
   */
  public static int queryMaxTextureSize() {
    // The fallback is the first cached texture size, or 8192. The renderbuffer limit starts equal
    // to it.
    int textureDim = cachedMaxTextureSize > 0 ? cachedMaxTextureSize : 8192;
    int renderbufferDim = textureDim;
    try {
      if (com.badlogic.gdx.Gdx.gl != null) {
        java.nio.IntBuffer ib = com.badlogic.gdx.utils.BufferUtils.newIntBuffer(1);
        com.badlogic.gdx.Gdx.gl.glGetIntegerv(com.badlogic.gdx.graphics.GL20.GL_MAX_TEXTURE_SIZE, ib);
        textureDim = Math.max(0, ib.get(0));
        ib.clear();
        com.badlogic.gdx.Gdx.gl.glGetIntegerv(maxRenderbufferSize, ib);
        renderbufferDim = Math.max(0, ib.get(0));
        // Only the first positive texture size is cached, and later queries never overwrite it.
        if (cachedMaxTextureSize <= 0 && textureDim > 0) cachedMaxTextureSize = textureDim;
      }
    } catch (Throwable ignored) {
      // keep the defaults
    }
    // Zero or negative GL results fall back to 8192. For example, texture 16384 and renderbuffer
    // 8192 give 8192, halved to 4096.
    int limit = Math.min(
        textureDim > 0 ? textureDim : 8192,
        renderbufferDim > 0 ? renderbufferDim : 8192);
    // The result always lies between 0 and 4096.
    maxTextureSize = Math.max(0, Math.min(4096, limit / 2));
    return maxTextureSize;
  }

  /** Returns the cached limit, querying it when it is not known yet. */
  public static int getMaxTextureSize() {
    // The volatile field is read once, so the check and the return see the same value. A result of
    // 0 makes every call query again.
    int cached = maxTextureSize;
    return cached > 0 ? cached : queryMaxTextureSize();
  }

  public static boolean isMobilePlatform() {
    return PlatformRuntime.isMobile();
  }

  private static java.io.File settingsFile() {
    return new java.io.File(
        com.alrevia.xyren.client.ClientDirectories.getDataDirectory(),
        "gfx-aa.txt");
  }

  public static boolean loadAntiAliasing() {
    try {
      java.io.File f = settingsFile();
      // A missing file, a read failure, or any content other than "0" after trimming all mean AA
      // stays enabled.
      if (!f.exists()) return true;
      String s = new String(
          java.nio.file.Files.readAllBytes(f.toPath()),
          java.nio.charset.StandardCharsets.UTF_8).trim();
      return !s.equals("0");
    } catch (Throwable t) {
      return true;
    }
  }

  public static void saveAntiAliasing(boolean enabled) {
    try {
      java.io.File f = settingsFile();
      java.io.File parent = f.getParentFile();
      // Creates the data directory if it is missing. Write failures are swallowed, so the setting
      // may not persist.
      if (parent != null) parent.mkdirs();
      java.nio.file.Files.write(
          f.toPath(),
          (enabled ? "1" : "0").getBytes(java.nio.charset.StandardCharsets.UTF_8));
    } catch (Throwable t) {
      // ignore
    }
  }

  public static RenderSettings getInstance() {
    return instance;
  }

  public boolean hasIntelRenderer() {
    // Unlike isIntelRenderer, this checks only gpuRenderer.
    return gpuRenderer != null && gpuRenderer.toLowerCase(Locale.ROOT).contains("intel");
  }
}
