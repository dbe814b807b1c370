/*
 * Drives ambient snow from a list of emitters kept in one static list. Each render call first runs
 * initFlakes, which fills the list at most once. It then converts every emitter's absolute tile to
 * a tile relative to the grid base and skips it unless the player is close enough. For emitters
 * that pass, it accumulates spawn credit and hands whole particles to XyrenWorldRenderer.emitAt.
 */
package com.alrevia.xyren.client.render.particle;

import com.badlogic.gdx.math.Vector3;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;

import java.util.ArrayList;

/**
 * Ambient snow particle emitters at fixed world locations. Each emitter accumulates
 * its type's spawn rate over time and emits whole particles while it lies within
 * range of the player.
 *
 * <p>Spawn positions are tile coordinates (tileX, tileY) relative to the grid
 * origin used for rendering. {@link #initFlakes()} builds the list lazily on the
 * first render; emitters whose type is missing are skipped.
 */
public final class SnowRenderer {
    /**
     * The absolute tile coordinates of the only emitter that initFlakes adds.
     */
    private static final int SPAWN_X = 3164;
    private static final int SPAWN_Y = 3474;

    /**
     * The list is static and is never cleared, so once filled it stays for the life of the class.
     */
    private static final ArrayList<FlakeSpawn> flakes = new ArrayList<FlakeSpawn>();

    private SnowRenderer() {
    }

    private static final class FlakeSpawn {
        final int tileX, tileY;
        final short typeId;
        /**
         * Holds the spawn credit carried over between frames; it can go negative after a burst of
         * emits.
         */
        double accumulator;

        FlakeSpawn(int tileX, int tileY, short typeId) {
            this.tileX = tileX;
            this.tileY = tileY;
            this.typeId = typeId;
        }
    }

    private static void addFlake(String name, int tx, int ty) {
        // A negative id from findId is stored unchanged, and render skips it.
        short id = ParticleType.findId(name);
        FlakeSpawn flake = new FlakeSpawn(tx, ty, id);
        flakes.add(flake);
    }

    /** Lazily init flake list. Safe to call many times. */
    public static void initFlakes() {
        // While snow is disabled the list stays empty, so every render call checks the option
        // again.
        if (!flakes.isEmpty()) return;
        if (RenderOptions.isSnowEnabled()) {
            addFlake("snow_flakes_ge", SPAWN_X, SPAWN_Y);
        }
    }

    public static void render(ObjectGrid grid,
                              int playerGridX, int playerGridY,
                              float weatherValue, float dt) {
        initFlakes();
        // This runs after initFlakes, so an empty list here means no emitter was registered.
        if (flakes.isEmpty()) return;
        if (grid == null) return;

        int gridW = grid.getBaseX();
        int gridH = grid.getBaseY();
        for (int fi = 0; fi < flakes.size(); fi++) {
            FlakeSpawn flake = flakes.get(fi);
            if (flake.typeId < 0) continue;

            // Turns the absolute tile into a tile relative to the grid base held by the
            // ObjectGrid.
            int tx = flake.tileX - gridW;
            int ty = flake.tileY - gridH;
            if (!inBounds(tx, ty)) continue;

            ParticleType type = ParticleType.forId(flake.typeId);
            if (type == null) continue;
            // The emitter radius is divided by 128 to turn it into tiles, then scaled by 1.8 and
            // added to 8 tiles. For example, a radius of 640 gives 8 + 5 × 1.8 = 17 tiles.
            float playR = 8.0F + (type.getPointSource().getRadius() * 0.0078125F * 1.8F);
            // These continue checks come before the accumulator update, so an emitter gains no
            // credit in frames where it is out of range.
            if (RenderOptions.distance(playerGridX, playerGridY, tx, ty) > playR) continue;

            // For example, a rate of 30 with dt 0.05 adds 1.5. The loop then emits 2 and leaves
            // -0.5, and the next such frame adds 1.5 to reach 1.0 and emits 1.
            flake.accumulator += type.getSpawnRate() * dt;
            // Shifting by 7 multiplies the tile by 128 to give local world units, with the height
            // left at 0.
            Vector3 origin = new Vector3(tx << 7, 0f, ty << 7);
            while (flake.accumulator > 0) {
                flake.accumulator--;
                XyrenWorldRenderer.emitAt(type, origin);
            }
        }
    }

    /**
     * Accepts tiles 0 to 103 on both axes, which matches the 104-tile extent used elsewhere in
     * this package.
     */
    private static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < 104 && y < 104;
    }
}
