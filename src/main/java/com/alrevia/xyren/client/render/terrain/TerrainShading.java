/*
 * Maps a tile position to one of a fixed table of rectangular shading regions and turns that
 * region into lighting values: fog-like levels, brightness factors, packed RGB light colours, a
 * light direction vector and a block of twelve shader uniforms. Lookups go from the player, camera
 * or a given tile through regionAt and findRegion, which checks REGIONS in order and then a fixed
 * 64-tile grid fallback. The smoothed getters call refreshRegion first, so updateSmoothing runs at
 * most once per renderer frame and eases the shared smoothed fields toward the player's current
 * region. markDirty makes the next update snap the secondary value instead of easing it, and
 * renderOverlay adds four effects to a scene only when the checked tile lies inside the zone
 * bounds.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightSource;
import com.alrevia.xyren.client.render.light.LightProfile;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * All state is static; only the dirty flag is atomic, while the smoothed fields, lastKey and
 * initialized are plain fields written by updateSmoothing.
 */
public final class TerrainShading {
  /**
   * Inclusive zone bounds, in tile coordinates, used by isZoneClear; they equal the bounds of the
   * region marked special in REGIONS.
   */
  private static final float zoneMinX = 2753.0f;
  private static final float zoneMinY = 9275.0f;
  private static final float zoneMaxX = 2816.0f;
  private static final float zoneMaxY = 9344.0f;
  private static final int NONE = 0;
  private static final int DEFAULT_TINT = 0xC36301;
  private static final float HEIGHT_OFFSET = -500f;
  private static final int BASE_COLOR = 0xACCED1;
  private static final int SHADOW_COLOR = 0x0A0808;
  /**
   * Assigned in the static block, because they are derived with scaleColor and blendColor and must
   * exist before REGIONS refers to them.
   */
  private static final int BASE_SHADE_COLOR;
  private static final int DARK_SHADE_COLOR;
  private static final int EDGE_MARGIN = 30;
  /**
   * Scene width in tiles; fillShadowUniforms puts the far clip edges this many tiles minus the
   * fade and a two-tile margin from the origin.
   */
  private static final int MAP_SIZE = 104;
  private static final float HALF_SCALE = 0.5f;
  private static final float UNIT_SCALE = 1f;
  private static final float UNIT_SCALE_ALT = 1f;
  /**
   * Multiplies the brightness factor before it scales each colour channel, so a factor of 1 keeps
   * about 58% of the base colour.
   */
  private static final float BASE_SCALE_FACTOR = 0.5785f;

  /**
   * findRegion returns the first entry that contains a tile, so order matters where entries
   * overlap: the small (3400, 3526)-(3457, 3584) entry is listed before the larger (3400,
   * 3167)-(3718, 3585) one that contains it, and wins there.
   */
  private static final ShadeRegion[] REGIONS;
  private static final int[][] SAMPLE_POINTS;
  private static final LightProfile overlayStyle;

  /**
   * Scratch target written by regionDirection; both updateSmoothing and getLightDirection
   * overwrite it, and smoothedDirection is the eased copy that persists between frames.
   */
  private static final Vector3 sunDirection = new Vector3();
  private static final Vector3 smoothedDirection = new Vector3();
  /**
   * Frame number of the last processed update; starting at MIN_VALUE makes the first real frame
   * count as changed.
   */
  private static int lastKey = Integer.MIN_VALUE;
  /**
   * False until the first update with a logged-in player, and reset on logout, so the next update
   * snaps every smoothed value to its target instead of easing from stale values.
   */
  private static boolean initialized;
  /**
   * Starting values are never returned directly, because every getter checks initialized and the
   * first update overwrites them.
   */
  private static float smoothedPrimary = 0.5f;
  private static float smoothedSecondary = 1f;
  private static float smoothedTertiary = 1f;
  /**
   * Set by markDirty and cleared by the next updateSmoothing call, which then snaps the secondary
   * value even within the same frame.
   */
  private static final AtomicBoolean dirty = new AtomicBoolean();

  private TerrainShading() {
  }

  /**
   * Returns the raw region scale, not the baseValue that smoothedPlayerValue eases toward;
   * fallback covers logout and tiles outside every region.
   */
  public static float valueAtPlayer(float fallback) {
    ShadeRegion region = regionAtPlayer();
    return region != null ? region.scale : fallback;
  }

  /**
   * The login check is repeated here so a logged-out caller gets fallback before any lookup; a
   * MIN_VALUE coordinate also ends in fallback through regionAt.
   */
  public static float valueAt(float fallback, int x, int y) {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return fallback;
    }
    ShadeRegion region = regionAt(x, y);
    return region != null ? region.scale : fallback;
  }

  /**
   * Once initialized, returns the eased baseValue and ignores fallback; before that, the player's
   * raw baseValue or fallback.
   */
  public static float smoothedPlayerValue(float fallback) {
    refreshRegion();
    if (initialized) {
      return smoothedPrimary;
    }
    return valueOrDefault(regionAtPlayer(), fallback);
  }

  /**
   * After initialization this returns the player-driven smoothed value, so x and y only take
   * effect before the first successful update.
   */
  public static float smoothedValueAt(float fallback, int x, int y) {
    refreshRegion();
    if (initialized) {
      return smoothedPrimary;
    }
    return valueOrDefault(regionAt(x, y), fallback);
  }

  /**
   * Without smoothing, computes the player's brightness factor directly, including the current
   * brightness setting and render mode.
   */
  public static float smoothedSecondaryValue() {
    refreshRegion();
    return initialized ? smoothedSecondary : computeBrightness(regionAtPlayer());
  }

  public static float playerFactor() {
    return computeBrightness(regionAtPlayer());
  }

  /**
   * Passes y explicitly so a tile outside every region uses the day scale for that row rather than
   * for the player's row.
   */
  public static float factorAt(int x, int y) {
    return computeBrightness(regionAt(x, y), y);
  }

  public static void markDirty() {
    dirty.set(true);
  }

  /**
   * The base colour is the region colour, else SHADOW_COLOR for rows above 4000 and BASE_COLOR
   * otherwise; with a factor of 1, the red channel 0xAC (172) becomes (int)(172 * 0.5785) = 99.
   */
  public static int lightColorForPlayer(int fallback) {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return fallback;
    }
    ShadeRegion region = regionAtPlayer();
    int base = region != null ? region.colorValue : playerY() > 4000 ? SHADOW_COLOR : BASE_COLOR;
    return scaleColor(base, playerFactor() * BASE_SCALE_FACTOR);
  }

  /**
   * Same colour rule as lightColorForPlayer but for the given tile; the row y decides both the
   * fallback colour and the day scale.
   */
  public static int lightColorAt(int fallback, int x, int y) {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return fallback;
    }
    ShadeRegion region = regionAt(x, y);
    int base = region != null ? region.colorValue : y > 4000 ? SHADOW_COLOR : BASE_COLOR;
    return scaleColor(base, computeBrightness(region, y) * BASE_SCALE_FACTOR);
  }

  /**
   * Uses the camera lookup, which prefers the terrain renderer's roof tile when the plane is
   * visible and otherwise uses the player's tile.
   */
  public static boolean isPlayerInPrimaryRegion() {
    ShadeRegion region = regionAtCamera();
    return region != null && region.primary;
  }

  public static boolean isPlayerInSecondaryRegion() {
    ShadeRegion region = regionAtCamera();
    return region != null && region.secondary;
  }

  public static boolean isPlayerInTertiaryRegion() {
    ShadeRegion region = regionAtCamera();
    return region != null && region.tertiary;
  }

  /**
   * Returns 1 unless the camera region carries the special flag, in which case its scale is
   * returned.
   */
  public static float playerSpecialScale() {
    ShadeRegion region = regionAtCamera();
    return region != null && region.special ? region.scale : 1f;
  }

  /**
   * Calls findRegion directly, so it neither checks login nor treats MIN_VALUE as missing.
   */
  static float specialScaleAt(int x, int y) {
    ShadeRegion region = findRegion(x, y);
    return region != null && region.special ? region.scale : 1f;
  }

  /**
   * True only when the camera region is shadowed with positive strength and the point lies outside
   * all of its rectangles after each is widened by margin on every side; the point uses the same
   * tile units as the region bounds.
   */
  public static boolean isShadowedAt(float x, float y, float margin) {
    ShadeRegion region = regionAtCamera();
    return region != null && region.strength > 0f && region.shadowed && !region.containsWithMargin(x, y, margin);
  }

  /**
   * out receives the reversed, normalised direction; before initialization it is built from the
   * player's region, overwriting sunDirection.
   */
  public static void getLightDirection(Vector3 out) {
    refreshRegion();
    if (initialized) {
      out.set(-smoothedDirection.x, -smoothedDirection.y, -smoothedDirection.z).nor();
      return;
    }
    regionDirection(regionAtPlayer(), sunDirection);
    out.set(-sunDirection.x, -sunDirection.y, -sunDirection.z).nor();
  }

  /**
   * Passes the view distance as the terrain height argument and a player height of 0 when there is
   * no local player.
   */
  public static void fillUniforms(float[] out, int shadowColor) {
    fillUniformsAt(
      out,
      shadowColor,
      Client.getViewDistance(),
      Client.localPlayer == null ? 0f : Client.localPlayer.elevation,
      Client.baseX - Client.shiftX,
      Client.baseY - Client.shiftY);
  }

  public static void fillUniformsAt(float[] out, int shadowColor, float terrainHeight, float playerHeight,
                                    int sceneOriginX, int sceneOriginY) {
    // Local coordinates are shifted down by 6 and then shifted right by 7, which floors a division
    // by 128 to get a tile, e.g. 6406 becomes 50; with no player the MIN_VALUE tile makes regionAt
    // return null.
    int tileX = Client.localPlayer == null ? Integer.MIN_VALUE : sceneOriginX + ((Client.localPlayer.x - 6) >> 7);
    int tileY = Client.localPlayer == null ? Integer.MIN_VALUE : sceneOriginY + ((Client.localPlayer.y - 6) >> 7);
    fillShadowUniforms(
      out,
      shadowColor,
      terrainHeight,
      playerHeight,
      sceneOriginX,
      sceneOriginY,
      tileX,
      tileY,
      false);
  }

  /**
   * Writes twelve shadow uniforms into {@code out}: distances, shadow colour, depth factor, player height,
   * fade width and the four scene-space clip edges.
   */
  public static void fillShadowUniforms(float[] out, int shadowColor, float terrainHeight, float playerHeight,
                                        int sceneOriginX, int sceneOriginY, int tileX, int tileY, boolean transparent) {
    // A missing or short array is skipped silently, leaving the caller's values as they were.
    if (out == null || out.length < 12) {
      return;
    }
    refreshRegion();
    ShadeRegion region = regionAt(tileX, tileY);
    // The eased multiplier once initialized, otherwise the raw multiplier of the region at the
    // given tile, or 1 outside every region.
    float smoothedZ = initialized ? smoothedTertiary : regionMultiplier(region);
    // Example with terrainHeight 100 and multiplier 1: stock = 54, drop = clamp(6.75 + 40 * 0.125,
    // 1, 53) = 11.75, effectiveLight = 42.25, and fadeCells = clamp(5.875, 0.5, 4) = 4.
    float stock = terrainHeight * HALF_SCALE + 4f;
    float drop = clamp(
      stock * 0.125f + Math.max(terrainHeight - 60f, 0f) * 0.125f * smoothedZ,
      1f,
      stock - 1f);
    float effectiveLight = stock - drop;
    float fadeCells = clamp(drop * HALF_SCALE, HALF_SCALE, 4f);
    // Tile counts become scene units at 128 per tile; for the example above, fade = 512, edges = 6
    // * 128 = 768 and far edges = (104 - 4 - 2) * 128 = 12544.
    float fadeUnits = fadeCells * 128f;
    float edgeUnits = (fadeCells + 2f) * 128f;
    float farUnits = (MAP_SIZE - fadeCells - 2f) * 128f;
    out[0] = effectiveLight * 128f;
    out[1] = stock * 128f;
    // Splits the packed RGB shadow colour into three channels normalised to the 0 to 1 range.
    out[2] = ((shadowColor >> 16) & 0xFF) / 255f;
    out[3] = ((shadowColor >> 8) & 0xFF) / 255f;
    out[4] = (shadowColor & 0xFF) / 255f;
    out[5] = (20f + terrainHeight) / 8000f;
    out[6] = playerHeight - 400f;
    // Only a shadowed region with positive strength narrows the fade and the clip edges below.
    boolean localRegion = region != null && region.strength > 0f && region.shadowed;
    // A transparent pass outside such a region gets zero fade width.
    out[7] = transparent && !localRegion ? 0f : fadeUnits;
    out[8] = edgeUnits;
    out[9] = edgeUnits;
    out[10] = farUnits;
    out[11] = farUnits;
    if (!localRegion) {
      return;
    }
    // Keep the fade inside the bounds of the region the player stands in.
    out[7] = Math.min(out[7], region.strength * 128f);
    // Each edge uses the region's bounding box moved inside by one tile and measured from the
    // scene origin; for region minX 2753 and origin 2700 that is (53 + 1) * 128 = 6912, kept only
    // if larger than the default edge.
    out[8] = Math.max(out[8], (region.minX - sceneOriginX + 1f) * 128f);
    out[9] = Math.max(out[9], (region.minY - sceneOriginY + 1f) * 128f);
    out[10] = Math.min(out[10], (region.maxX - sceneOriginX - 1f) * 128f);
    out[11] = Math.min(out[11], (region.maxY - sceneOriginY - 1f) * 128f);
  }

  /**
   * Computes the player's tile the same way as regionAtPlayer, passing MIN_VALUE when there is no
   * local player.
   */
  public static void update(int frame, float delta) {
    updateSmoothing(frame, delta,
      Client.localPlayer == null ? Integer.MIN_VALUE
        : Client.baseX - Client.shiftX + ((Client.localPlayer.x - 6) >> 7),
      Client.localPlayer == null ? Integer.MIN_VALUE
        : Client.baseY - Client.shiftY + ((Client.localPlayer.y - 6) >> 7));
  }

  public static void updateSmoothing(int frame, float delta, int tileX, int tileY) {
    // Work happens only for a new frame number or a pending dirty flag, so several getters calling
    // refreshRegion in one frame cost one update.
    boolean frameChanged = lastKey != frame;
    // getAndSet clears the flag even when the logout branch below returns straight away.
    boolean wasDirty = dirty.getAndSet(false);
    if (!frameChanged && !wasDirty) {
      return;
    }
    if (frameChanged) {
      lastKey = frame;
    }
    if (!Client.loggedIn || Client.localPlayer == null) {
      initialized = false;
      return;
    }
    // Targets come from the region at the given tile, with the row-based day threshold and day
    // scale used outside every region.
    ShadeRegion region = regionAt(tileX, tileY);
    float targetLevel = valueOrDefault(region, dayThresholdFor(tileY));
    float targetScale = computeBrightness(region, tileY);
    float targetMultiplier = regionMultiplier(region);
    regionDirection(region, sunDirection);
    // The first update after login copies every target directly, so no easing from leftover values
    // is visible.
    if (!initialized) {
      smoothedPrimary = targetLevel;
      smoothedSecondary = targetScale;
      smoothedTertiary = targetMultiplier;
      smoothedDirection.set(sunDirection);
      initialized = true;
      return;
    }
    // Easing fraction from the frame delta: a delta of 5 gives 0.1, while a delta of 16 gives
    // 0.32, which is capped at 0.2.
    float t = clamp(delta * 0.02f, 0.001f, 0.2f);
    // A dirty flag snaps the secondary value; a dirty call within the same frame ends at the next
    // check without touching the other values.
    if (wasDirty) {
      smoothedSecondary = targetScale;
    } else if (frameChanged) {
      smoothedSecondary = smoothTowards(smoothedSecondary, targetScale, t);
    }
    if (!frameChanged) {
      return;
    }
    // Primary eases by a fraction of the gap (0.5 toward 0.6 with t 0.2 gives 0.52), while
    // tertiary moves a fixed step t, so 1 toward 3 at 0.2 takes ten frames.
    smoothedPrimary = smoothTowards(smoothedPrimary, targetLevel, t);
    smoothedTertiary = approachLinear(smoothedTertiary, targetMultiplier, t);
    // Snaps once within 0.001 (squared distance below 1e-6), so the eased direction settles
    // exactly on the target.
    if (smoothedDirection.dst2(sunDirection) < 1.0E-6f) {
      smoothedDirection.set(sunDirection);
    } else {
      smoothedDirection.lerp(sunDirection, t).nor();
    }
  }

  /**
   * Adds nothing for a null scene, render mode below 1, a logged-out client or while
   * the world renderer has a cache reset pending.
   */
  static void renderOverlay(LightManager scene, int plane) {
    if (scene == null || Client.renderMode < 1 || !Client.loggedIn || Client.localPlayer == null) {
      return;
    }
    if (XyrenWorldRenderer.isRefreshNeeded()) {
      return;
    }
    TerrainChunkCache terrainRenderer = TextureAssetManager.terrainRenderer;
    boolean visible = terrainRenderer.isPlaneVisible(plane);
    // The origin comes from the terrain renderer when the plane is visible, and otherwise from the
    // client base minus the origin shift.
    int originX = visible ? terrainRenderer.getPlaneOriginX() : Client.baseX - Client.shiftX;
    int originY = visible ? terrainRenderer.getPlaneOriginY() : Client.baseY - Client.shiftY;
    int roofX = visible ? terrainRenderer.getRoofMinX() : Integer.MIN_VALUE;
    int roofY = visible ? terrainRenderer.getRoofMinY() : Integer.MIN_VALUE;
    // The roof tile is checked when one is known, otherwise the player's tile.
    int checkX = roofX != Integer.MIN_VALUE ? roofX : originX + ((Client.localPlayer.x - 6) >> 7);
    int checkY = roofY != Integer.MIN_VALUE ? roofY : originY + ((Client.localPlayer.y - 6) >> 7);
    if (!isZoneClear(checkX, checkY)) {
      return;
    }
    for (int i = 0; i < SAMPLE_POINTS.length; i++) {
      int x = SAMPLE_POINTS[i][0];
      int y = SAMPLE_POINTS[i][1];
      // Each key adds i + 1, so the four points get distinct keys; a point is centred in its tile,
      // e.g. x 2790 with origin 2750 gives 40 * 128 + 64 = 5184.
      LightSource effect = scene.acquire(
        packKey(x, y, i + 1L),
        (x - originX) * 128f + 64f,
        HEIGHT_OFFSET,
        (y - originY) * 128f + 64f,
        NONE,
        DEFAULT_TINT,
        plane);
      // Every effect gets the same shared LightProfile with the default tint.
      overlayStyle.apply(effect, DEFAULT_TINT);
    }
  }

  private static ShadeRegion regionAtPlayer() {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return null;
    }
    int x = Client.baseX - Client.shiftX + ((Client.localPlayer.x - 6) >> 7);
    int y = Client.baseY - Client.shiftY + ((Client.localPlayer.y - 6) >> 7);
    return regionAt(x, y);
  }

  /**
   * Prefers the terrain renderer's roof tile when it reports the plane visible, and falls back to
   * the player's tile.
   */
  private static ShadeRegion regionAtCamera() {
    TerrainChunkCache terrainRenderer = TextureAssetManager.terrainRenderer;
    if (terrainRenderer.isPlaneVisible(XyrenWorldRenderer.getFrame())) {
      return regionAt(terrainRenderer.getRoofMinX(), terrainRenderer.getRoofMinY());
    }
    return regionAtPlayer();
  }

  /**
   * MIN_VALUE is the missing-tile marker used by update and fillUniformsAt, so it yields null
   * instead of a lookup.
   */
  private static ShadeRegion regionAt(int x, int y) {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return null;
    }
    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
      return null;
    }
    return findRegion(x, y);
  }

  /**
   * Returns the first REGIONS entry containing the tile, and otherwise the grid fallback, which
   * may also be null.
   */
  private static ShadeRegion findRegion(int x, int y) {
    for (ShadeRegion region : REGIONS) {
      if (region.containsCell(x, y)) {
        return region;
      }
    }
    return defaultRegionAt(x, y);
  }

  // Builds a region for the inner part of a 64-tile cell inside the fixed grid area.
  private static ShadeRegion defaultRegionAt(int x, int y) {
    // Example: tile (2100, 4850) has cell base (2048, 4800) and inner bounds 2050 to 2110 by 4802
    // to 4862, so it matches; tiles 2048, 2049 and 2111 of each cell column are excluded.
    if (x < 2050 || x > 2942 || y < 4802 || y > 4926) {
      return null;
    }
    int baseX = ((x - 2048) / 64) * 64 + 2048;
    int baseY = ((y - 4800) / 64) * 64 + 4800;
    float minX = baseX + 2f;
    float minY = baseY + 2f;
    float maxX = baseX + 62f;
    float maxY = baseY + 62f;
    if (x < minX || x > maxX || y < minY || y > maxY) {
      return null;
    }
    return createShadowRegion(minX, minY, maxX, maxY);
  }

  /**
   * Uses the same tile formula as regionAtPlayer and the same inclusive zone bounds as
   * renderOverlay.
   */
  private static boolean isPlayerInZone() {
    if (!Client.loggedIn || Client.localPlayer == null) {
      return false;
    }
    int x = Client.baseX - Client.shiftX + ((Client.localPlayer.x - 6) >> 7);
    int y = Client.baseY - Client.shiftY + ((Client.localPlayer.y - 6) >> 7);
    return isZoneClear(x, y);
  }

  /**
   * Integer tiles are widened to float for the comparison; all four bounds are inclusive.
   */
  private static boolean isZoneClear(int tileX, int tileY) {
    return tileX >= zoneMinX && tileX <= zoneMaxX && tileY >= zoneMinY && tileY <= zoneMaxY;
  }

  /**
   * Cheap to call repeatedly, because updateSmoothing returns early when the frame number is
   * unchanged and nothing is dirty.
   */
  private static void refreshRegion() {
    update(XyrenWorldRenderer.getFrame(), XyrenWorldRenderer.getFrameDelta());
  }

  /**
   * Returns the region's baseValue, which is the level eased into smoothedPrimary.
   */
  private static float valueOrDefault(ShadeRegion region, float fallback) {
    return region != null ? region.baseValue : fallback;
  }

  private static float computeBrightness(ShadeRegion region) {
    return computeBrightness(region, playerY());
  }

  /**
   * A positive override replaces the client brightness, and render mode 0 adds 0.15; e.g.
   * brightness 0.8, mode 1 and shade 1 give (1.1 - 0.8) * 2 = 0.6, while mode 0 and shade 0.65
   * give 0.45 * 2 * 0.65 = 0.585, rounded to four decimals.
   */
  private static float computeBrightness(ShadeRegion region, int y) {
    double brightness = TrigTables.getDaylight();
    if (brightness <= 0d) {
      brightness = Client.getBrightness();
    }
    double multiplier = Client.renderMode > 0 ? 0d : 0.15d;
    float shade = region != null ? region.scale : dayScaleFor(y);
    long result = Math.round((1.1d + multiplier - brightness) * 2d * shade * 10_000d);
    return (float) (result * 0.0001d);
  }

  private static float regionMultiplier(ShadeRegion region) {
    return region != null ? region.multiplier : 1f;
  }

  /**
   * Angles are in degrees: angleA sets the vertical part through its sine, and angleB turns the
   * horizontal part; the defaults -50 and 155 give about (0.272, -0.766, 0.583).
   */
  private static void regionDirection(ShadeRegion region, Vector3 out) {
    float angleA = region != null ? region.angleA : -50f;
    float angleB = region != null ? region.angleB : 155f;
    double rotX = Math.toRadians(angleA);
    double rotY = Math.toRadians(angleB);
    out.set(
      (float) (Math.cos(rotX) * Math.sin(rotY)),
      (float) Math.sin(rotX),
      (float) (-Math.cos(rotX) * Math.cos(rotY)));
    // The vector already has unit length by construction; nor only removes rounding error.
    out.nor();
  }

  private static float playerDayScale() {
    return dayScaleFor(playerY());
  }

  /**
   * Rows above 4000 use 0.65 and all others use 1; dayThresholdFor uses the same row split for 0.6
   * and 0.5.
   */
  private static float dayScaleFor(int y) {
    return y > 4000 ? 0.65f : 1f;
  }

  private static float playerDayThreshold() {
    return dayThresholdFor(playerY());
  }

  private static float dayThresholdFor(int y) {
    return y > 4000 ? 0.6f : 0.5f;
  }

  /**
   * Returns 0 without a local player and does not check login, so callers get the row-0 day values
   * then.
   */
  private static int playerY() {
    if (Client.localPlayer == null) {
      return 0;
    }
    int tileY = (Client.localPlayer.y - 6) >> 7;
    return Client.baseY - Client.shiftY + tileY;
  }

  /**
   * The presets differ only in scale, baseValue, multiplier, angleA and colour; all use strength 2
   * and are shadowed.
   */
  private static ShadeRegion createPlainRegion(float minX, float minY, float maxX, float maxY) {
    return createRegion(minX, minY, maxX, maxY, 2f, 1f, 0.5f, 1f, -50f, 155f, BASE_COLOR, true);
  }

  private static ShadeRegion createShadowRegion(float minX, float minY, float maxX, float maxY) {
    return createRegion(minX, minY, maxX, maxY, 2f, 0.65f, 0.6f, 3f, -65f, 155f, SHADOW_COLOR, true);
  }

  private static ShadeRegion createDeepRegion(float minX, float minY, float maxX, float maxY) {
    return createRegion(minX, minY, maxX, maxY, 2f, 0.5f, 0.6f, 4f, -70f, 155f, SHADOW_COLOR, true);
  }

  private static ShadeRegion createHighRegion(float minX, float minY, float maxX, float maxY) {
    return createRegion(minX, minY, maxX, maxY, 2f, 0.6f, 0.6f, 6f, -70f, 155f, SHADOW_COLOR, true);
  }

  private static ShadeRegion createMidRegion(float minX, float minY, float maxX, float maxY) {
    return createRegion(minX, minY, maxX, maxY, 2f, 0.5f, 0.65f, 5f, -55f, 155f, SHADOW_COLOR, true);
  }

  /**
   * The mark helpers change the region in place and return it, so the static table can chain them
   * around a constructor call.
   */
  private static ShadeRegion markSpecial(ShadeRegion region) {
    region.special = true;
    return region;
  }

  /**
   * The first rectangle plus any extras form the region, and its bounding box spans all of them.
   */
  private static ShadeRegion createRegion(float minX, float minY, float maxX, float maxY,
                                          float strength, float scale, float baseValue,
                                          float multiplier, float angleA, float angleB,
                                          int colorValue, boolean shadowed,
                                          ShadeRect... extraRects) {
    return new ShadeRegion(
      new ShadeRect(minX, minY, maxX, maxY),
      strength,
      scale,
      baseValue,
      multiplier,
      angleA,
      angleB,
      colorValue,
      shadowed,
      extraRects);
  }

  private static ShadeRegion markPrimary(ShadeRegion region) {
    region.primary = true;
    return region;
  }

  private static ShadeRegion markSecondary(ShadeRegion region) {
    region.secondary = true;
    return region;
  }

  private static ShadeRegion markTertiary(ShadeRegion region) {
    region.tertiary = true;
    return region;
  }

  private static ShadeRect newRect(float minX, float minY, float maxX, float maxY) {
    return new ShadeRect(minX, minY, maxX, maxY);
  }

  private static float clamp(float value, float min, float max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }

  /**
   * Gaps of 0.001 or less snap to the target; otherwise moves the fraction t of the gap and rounds
   * to six decimals.
   */
  private static float smoothTowards(float current, float target, float t) {
    float delta = current - target;
    if (Math.abs(delta) <= 0.001f) {
      return target;
    }
    float value = current - delta * t;
    return Math.round(value * 1_000_000f) * 0.000001f;
  }

  /**
   * Moves a fixed step toward the target and lands on it once the gap is at most step, so it never
   * overshoots.
   */
  private static float approachLinear(float current, float target, float step) {
    float delta = target - current;
    if (Math.abs(delta) <= step) {
      return target;
    }
    return current + (delta > 0f ? step : -step);
  }

  /**
   * Channels are truncated and clamped, e.g. 0xAC (172) times 1.2 gives 206.4, stored as 206.
   */
  private static int scaleColor(int color, float multiplier) {
    int r = clampChannel((int) (((color >> 16) & 0xFF) * multiplier));
    int g = clampChannel((int) (((color >> 8) & 0xFF) * multiplier));
    int b = clampChannel((int) ((color & 0xFF) * multiplier));
    return (r << 16) | (g << 8) | b;
  }

  /**
   * weight is the share of primary, so 0.7 takes 70% of each primary channel and 30% of secondary,
   * rounded per channel.
   */
  private static int blendColor(int primary, int secondary, float weight) {
    float inverse = 1f - weight;
    int r = Math.round(((primary >> 16) & 0xFF) * weight + ((secondary >> 16) & 0xFF) * inverse) & 0xFF;
    int g = Math.round(((primary >> 8) & 0xFF) * weight + ((secondary >> 8) & 0xFF) * inverse) & 0xFF;
    int b = Math.round((primary & 0xFF) * weight + (secondary & 0xFF) * inverse) & 0xFF;
    return (r << 16) | (g << 8) | b;
  }

  private static int clampChannel(int value) {
    if (value < 0) {
      return 0;
    }
    if (value > 255) {
      return 255;
    }
    return value;
  }

  // Combines tile coordinates and an index into a unique effect key.
  private static long packKey(int x, int y, long salt) {
    // For the first sample point, (2790 << 20) + (9326 << 6) + 1 = 2926123905.
    return ((long) x << 20) + ((long) y << 6) + salt;
  }

  /**
   * The lighting values are final, while the four flags are set after construction by the mark
   * helpers while REGIONS is built.
   */
  private static final class ShadeRegion {
    private final ShadeRect[] rects;
    /**
     * Bounding box over all rectangles, used for the clip edges in fillShadowUniforms.
     */
    private final float minX;
    private final float minY;
    private final float maxX;
    private final float maxY;
    private final float strength;
    private final float scale;
    private final float baseValue;
    private final float multiplier;
    private final float angleA;
    private final float angleB;
    private final int colorValue;
    private final boolean shadowed;
    private boolean special;
    private boolean primary;
    private boolean secondary;
    private boolean tertiary;

    private ShadeRegion(ShadeRect primary, float strength, float scale, float baseValue, float multiplier,
                        float angleA, float angleB, int colorValue, boolean shadowed,
                        ShadeRect... extraRects) {
      // A null varargs array is treated like an empty one, so rects always has the first rectangle
      // at index 0.
      this.rects = new ShadeRect[1 + (extraRects == null ? 0 : extraRects.length)];
      this.rects[0] = primary;
      if (extraRects != null) {
        System.arraycopy(extraRects, 0, this.rects, 1, extraRects.length);
      }
      float localMinX = primary.left;
      float localMinY = primary.top;
      float localMaxX = primary.right;
      float localMaxY = primary.bottom;
      for (int i = 1; i < this.rects.length; i++) {
        localMinX = Math.min(localMinX, this.rects[i].left);
        localMinY = Math.min(localMinY, this.rects[i].top);
        localMaxX = Math.max(localMaxX, this.rects[i].right);
        localMaxY = Math.max(localMaxY, this.rects[i].bottom);
      }
      this.minX = localMinX;
      this.minY = localMinY;
      this.maxX = localMaxX;
      this.maxY = localMaxY;
      this.strength = strength;
      this.scale = scale;
      this.baseValue = baseValue;
      this.multiplier = multiplier;
      this.angleA = angleA;
      this.angleB = angleB;
      this.colorValue = colorValue;
      this.shadowed = shadowed;
    }

    private boolean containsCell(int x, int y) {
      return containsWithMargin(x, y, 0f);
    }

    /**
     * True when any rectangle matches, so a region may be an L or step shape made of several
     * boxes.
     */
    private boolean containsWithMargin(float x, float y, float margin) {
      for (ShadeRect rect : rects) {
        if (rect.containsWithMargin(x, y, margin)) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Bounds are inclusive, with top as the smaller y and bottom as the larger y, as the comparisons
   * below require.
   */
  private static final class ShadeRect {
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;

    private ShadeRect(float left, float top, float right, float bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
    }

    private boolean containsCell(int x, int y) {
      return containsWithMargin(x, y, 0f);
    }

    /**
     * The margin widens each side by the same amount, so a negative margin shrinks the box.
     */
    private boolean containsWithMargin(float x, float y, float margin) {
      return x >= left - margin && x <= right + margin && y >= top - margin && y <= bottom + margin;
    }
  }

  static {
    // These colours are computed first, because some REGIONS entries use them as their colour.
    BASE_SHADE_COLOR = scaleColor(BASE_COLOR, 1.2f);
    // Blends 70% of the given colour with BASE_COLOR, then brightens the result by 1.2 with
    // clamping.
    DARK_SHADE_COLOR = scaleColor(blendColor(0xDCC071, BASE_COLOR, 0.7f), 1.2f);
    REGIONS = new ShadeRegion[]{
      createShadowRegion(3137f, 9600f, 3195f, 9660f),
      createShadowRegion(2690f, 9725f, 2745f, 9787f),
      createDeepRegion(3009f, 9919f, 3071f, 10047f),
      createShadowRegion(3264f, 4800f, 3327f, 4864f),
      createShadowRegion(2843f, 5890f, 2914f, 5950f),
      createPlainRegion(2614f, 2553f, 2696f, 2633f),
      createMidRegion(2369f, 5057f, 2430f, 5120f),
      createMidRegion(2369f, 5120f, 2542f, 5184f),
      createMidRegion(2498f, 5187f, 2526f, 5220f),
      createMidRegion(2529f, 5187f, 2557f, 5218f),
      markPrimary(createDeepRegion(3522f, 9665f, 3582f, 9725f)),
      createShadowRegion(1603f, 5579f, 1657f, 5627f),
      createShadowRegion(1674f, 5579f, 1724f, 5627f),
      markPrimary(createShadowRegion(2875f, 4352f, 3007f, 4416f)),
      markTertiary(createShadowRegion(2440f, 4875f, 2487f, 4921f)),
      markPrimary(createShadowRegion(2050f, 5635f, 2109f, 5687f)),
      markSecondary(createRegion(2838f, 3530f, 2876f, 3551f, 2f, 1f, 0.5f,
        1f, -50f, 155f, BASE_COLOR, false)),
      markPrimary(createShadowRegion(3456f, 9472f, 3520f, 9535f)),
      createPlainRegion(2618f, 4663f, 2694f, 4742f),
      markSecondary(createRegion(3400f, 3526f, 3457f, 3584f, 2f, 0.65f, 0.6f, 5f,
        -65f, 155f, 0x848C5B, false)),
      createRegion(3400f, 3167f, 3718f, 3585f, 2f, 0.65f, 0.6f, 5f,
        -65f, 155f, 0x848C5B, false),
      createRegion(3084f, 3320f, 3135f, 3385f, 2f, 0.6f, 0.6f, 4f,
        -70f, 155f, SHADOW_COLOR, false,
        newRect(3069f, 3207f, 3133f, 3333f)),
      createRegion(2940f, 3664f, 3390f, 3975f, 2f, 0.95f, 0.5f, 1f,
        -50f, 155f, 0x222222, false),
      createDeepRegion(2817f, 5250f, 2943f, 5374f),
      createRegion(2847f, 5186f, 2942f, 5232f, 2f, 0.6f, 0.6f, 4f,
        -70f, 155f, SHADOW_COLOR, true),
      createShadowRegion(2811f, 9667f, 2977f, 9858f),
      markSecondary(createShadowRegion(1731f, 5275f, 1792f, 5375f)),
      markSecondary(createShadowRegion(1600f, 5248f, 1665f, 5313f)),
      createShadowRegion(3403f, 5642f, 3446f, 5685f),
      createShadowRegion(2735f, 9527f, 2822f, 9615f),
      createDeepRegion(2824f, 9539f, 2871f, 9665f),
      markPrimary(createShadowRegion(3200f, 9344f, 3329f, 9408f)),
      markPrimary(createRegion(3138f, 9537f, 3262f, 9603f, 2f, 0.65f, 0.6f,
        2f, -65f, 155f, 0x25332D, true)),
      createShadowRegion(3200f, 9602f, 3331f, 9662f),
      createShadowRegion(2978f, 9536f, 3072f, 9604f),
      createShadowRegion(4160f, 5695f, 4225f, 5760f),
      createShadowRegion(3390f, 4355f, 3456f, 4420f),
      createShadowRegion(2976f, 9730f, 3064f, 9856f),
      createShadowRegion(3586f, 5066f, 3710f, 5187f),
      markTertiary(createRegion(1728f, 5128f, 1792f, 5248f, 0.5f, 0.65f, 0.6f,
        3f, -65f, 155f, SHADOW_COLOR, true)),
      markPrimary(createDeepRegion(3453f, 9729f, 3635f, 9850f)),
      markPrimary(createDeepRegion(3602f, 9666f, 3642f, 9730f)),
      markPrimary(createShadowRegion(2558f, 9473f, 2623f, 9535f)),
      createRegion(2107f, 4539f, 2178f, 4738f, 2f, 0.5f, 0.6f,
        2f, -70f, 155f, SHADOW_COLOR, true),
      createDeepRegion(2299f, 9787f, 2371f, 9925f),
      createRegion(2430f, 3264f, 2557f, 3335f, 2f, 0.95f, 0.5f, 5f,
        -50f, 155f, 0x827879, false),
      createDeepRegion(2432f, 10110f, 2561f, 10177f),
      createDeepRegion(2888f, 4425f, 2940f, 4475f),
      createRegion(3011f, 10050f, 3133f, 10175f, 2f, 0.5f, 0.6f,
        4f, -70f, 155f, 0x000000, true),
      createRegion(2740f, 2875f, 3109f, 3138f, 2f, 1f, 0.6f,
        2.5f, -70f, 155f, BASE_SHADE_COLOR, false),
      createRegion(3267f, 2680f, 3420f, 3279f, 2f, 1f, 0.6f,
        4f, -70f, 155f, DARK_SHADE_COLOR, false,
        newRect(3254f, 2680f, 3474f, 3200f), newRect(3200f, 2680f, 3524f, 3135f), newRect(3135f, 2680f, 3524f, 3070f)),
      createRegion(2819f, 9371f, 2863f, 9404f, 1f, 0.3f, 0.6f,
        6f, -70f, 155f, SHADOW_COLOR, true),
      createDeepRegion(2819f, 9472f, 2880f, 9534f),
      createHighRegion(2883f, 9467f, 2943f, 9540f),
      markTertiary(markSpecial(createRegion(2753f, 9275f, 2816f, 9344f, 1f, 0.6f, 0.6f,
        6f, -70f, 155f, SHADOW_COLOR, true))),
      markTertiary(createHighRegion(2883f, 9280f, 2944f, 9332f)),
      markTertiary(createHighRegion(2875f, 9339f, 2945f, 9407f)),
      markTertiary(createRegion(3343f, 5840f, 3378f, 5875f, 2f, 0.5f, 0.6f,
        5f, -70f, 155f, SHADOW_COLOR, true)),
      markTertiary(createRegion(3190f, 5887f, 3264f, 5965f, 2f, 0.5f, 0.6f,
        5f, -70f, 155f, SHADOW_COLOR, true)),
      markTertiary(createRegion(3264f, 5825f, 3328f, 5965f, 2f, 0.5f, 0.6f,
        5f, -70f, 155f, SHADOW_COLOR, true)),
      markTertiary(createRegion(3328f, 5887f, 3400f, 5965f, 2f, 0.5f, 0.6f,
        5f, -70f, 155f, SHADOW_COLOR, true))
    };
    // Four tiles five apart in each direction, all inside the zone bounds that renderOverlay
    // checks.
    SAMPLE_POINTS = new int[][]{
      {2790, 9326},
      {2795, 9326},
      {2790, 9331},
      {2795, 9331}
    };
    // A single profile shared by every overlay effect and applied after each one is added.
    // The overlay's 0.125 scale is applied to both intensities.
    overlayStyle = new LightProfile()
      .withDiffuse(0.4f * 0.125f, 8f)
      .withAmbient(0.3f * 0.125f, 6f)
      .withColor(DEFAULT_TINT);
  }
}
