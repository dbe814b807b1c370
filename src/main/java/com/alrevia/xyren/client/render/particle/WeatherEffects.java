/*
 * Keeps a static, lazily filled list of emitters at fixed world tiles and, once per frame, turns
 * each nearby one into particles. update calls initEffects first, which adds the snow emitter only
 * during the winter holiday and only while the list is empty, so outside that season the check
 * reruns every frame. Each emitter's tile is made scene-relative through the grid's base, culled
 * against a 104×104 scene and a distance from the player, then emits whole particles from a
 * fractional accumulator.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.util.ArrayList;

/**
 * Holiday weather effects emitted at fixed world tiles.
 */
public final class WeatherEffects {

    private static final int spawnX = 3164;
    private static final int spawnY = 3474;

    /**
     * Shared by all calls and never cleared, so its emitters persist once added.
     */
    private static final ArrayList<TileEmitter> flakes = new ArrayList<>();

    private WeatherEffects() {}

    private static final class TileEmitter {
        final int tileX, tileY;
        final short effectId;
        /**
         * Fractional particles owed; it can go slightly negative after emitting.
         */
        double accumulator = 0;

        TileEmitter(int tileX, int tileY, short effectId) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.effectId = effectId;
        }
    }

    private static void addEffect(String name, int tileX, int tileY) {
        short id = ParticleType.lookupIndex(name);
        TileEmitter te = new TileEmitter(tileX, tileY, id);
        flakes.add(te);
    }

    public static void initEffects() {
        if (!flakes.isEmpty()) return;
        if (HolidayCalendar.isWinterHoliday()) {
            addEffect("snow_flakes_ge", spawnX, spawnY);
        }
    }

    public static void update(ObjectGrid camera,
                              int playerTileX, int playerTileY,
                              float spawnRadiusTiles,
                              float delta) {
        initEffects();
        if (flakes.isEmpty()) return;
        if (camera == null) return;

        int sceneOriginX = camera.getBaseX();
        int sceneOriginY = camera.getBaseY();

        for (int i = 0; i < flakes.size(); i++) {
            TileEmitter te = flakes.get(i);
            // Negative ids are skipped, so such emitters stay in the list but never emit.
            if (te.effectId < 0) continue;

            int relX = te.tileX - sceneOriginX;
            int relY = te.tileY - sceneOriginY;
            if (!isInBounds(relX, relY)) continue;

            ParticleType type = ParticleType.getByIndex(te.effectId);
            if (type == null) continue;

            // Scales the motion radius by 1/128, matching the 128 units per tile used below; a
            // radius of 640 gives 8 + 5 × 1.8 = 17.
            float visualDistance = 8f + type.getMotion().getRadius() * (1f / 128f) * 1.8f;
            // The player tile is measured against the scene-relative tile, so both must be in the
            // same scene coordinates.
            double distSq = HolidayCalendar.distance(playerTileX, playerTileY, relX, relY);
            float cullRequested = visualDistance;
            if (distSq > cullRequested) continue;

            // With rate 25 and delta 0.1 the accumulator gains 2.5; the loop then emits at 2.5,
            // 1.5 and 0.5, leaving -0.5 to be paid back next frame.
            te.accumulator += type.getEmissionRate() * delta;
            // Shifting by 7 turns a tile into 128 world units, placing particles at the tile's
            // corner at height 0; the same vector is passed to every emit call.
            Vector3 spawnPos = new Vector3(relX << 7, 0f, relY << 7);

            while (te.accumulator > 0) {
                te.accumulator--;
                XyrenWorldRenderer.emitAt(type, spawnPos);
            }
        }
    }

    /**
     * Scene tiles run from 0 to 103 on each axis.
     */
    private static boolean isInBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < 104 && y < 104;
    }
}
