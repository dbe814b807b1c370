/*
 * Draws translucent squall cloud billboards and a camera-centred rain layer, and supplies the
 * squall dimming that other terrain code uses. activeSquall gates all of it on the client being in
 * game with a fresh maritime snapshot and an order. getSquallIntensity samples intensity at the
 * order's tile, and dimmedBrightness and darkenColor turn that into a brightness factor and a
 * tinted colour. render builds one shader and one static mesh on first use through ensureShader.
 * It then issues one six-vertex draw per visible squall plus one batched rain draw, and restores
 * depth and blend state at the end.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.graphics.VertexAttribute;
import com.badlogic.gdx.graphics.VertexAttributes;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.maritime.MaritimeWorld;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.RenderUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

final class SquallAtmosphere {
    /**
     * World units per tile; tile offsets from the origin are multiplied by it, so a squall two
     * tiles east of the origin sits at x = 256.
     */
    private static final float TILE_SIZE = 128f;
    /**
     * Vertices per quad: two triangles of three corners, matching the six (x, y) pairs in
     * CORNER_OFFSETS.
     */
    private static final int CORNER_COUNT = 6;
    /**
     * The mesh holds 161 quads: quad 0 is shared by every cloud and quads 1–160 are rain, so the
     * long count uses all of them and low quality draws only the first 112.
     */
    private static final int RAIN_QUADS_LONG = 160;
    private static final int RAIN_QUADS_SHORT = 112;

    /**
     * RGB colour that darkenColor blends each channel towards.
     */
    private static final int SHADE_COLOR = 0x51657A;
    /**
     * Corner positions with x in −1..1 and y in 0..1, forming two triangles that share the edge
     * from (−1, 0) to (1, 1); they feed the a_corner attribute.
     */
    private static final float[] CORNER_OFFSETS = {
        -1f, 0f, 1f, 0f, 1f, 1f,
        -1f, 0f, 1f, 1f, -1f, 1f
    };
    /**
     * Created on first use by ensureShader and shared by every call; setupFailed stops further
     * attempts after a failed build until dispose clears it.
     */
    private static Mesh mesh;
    private static ShaderProgram shader;
    private static boolean setupFailed;

    private SquallAtmosphere() {
    }

    /**
     * Returns the world only when the client is in game, has a world with a fresh snapshot and an
     * order, and the mode is not 3; any other case yields null, so callers skip all squall work.
     */
    private static MaritimeWorld activeSquall() {
        MaritimeWorld world = Client.getMaritimeWorld();
        if (!Client.isInWorld() || world == null || !world.hasFreshSnapshot()
                || !world.hasOrder() || world.getCurrentMode() == 3) return null;
        return world;
    }

    /**
     * Returns 0 when no world qualifies, there are no squalls or no order is set; otherwise
     * returns the world's own intensity at the order's tile.
     */
    static float getSquallIntensity() {
        MaritimeWorld world = activeSquall();
        if (world == null || world.getSqualls().isEmpty()) return 0f;

        MaritimeWorld.Order order = world.getCurrentOrder();
        if (order == null) return 0f;

        return world.getSquallIntensityAt(world.getOrderWorldX(order), world.getOrderWorldY(order));
    }

    /**
     * Linear dimming: intensity 0 gives 1.0 and intensity 1 gives 0.81. SunBackgroundSampler
     * compares the client brightness against this value.
     */
    static float dimmedBrightness(float intensity) {
        return 1f - 0.19f * intensity;
    }

    /**
     * Moves each channel of a 0xRRGGBB colour towards SHADE_COLOR by 0.88 × brightness. With
     * brightness 1, the red of 0xFF0000 becomes round(255 + (0x51 − 255) × 0.88) = round(101.88) =
     * 102, while brightness 0 leaves the colour unchanged. Bits above the low 24 are dropped.
     */
    static int darkenColor(int color, float brightness) {
        float darken = 0.88f * brightness;
        int r = blendChannel(color, SHADE_COLOR, 16, darken);
        int g = blendChannel(color, SHADE_COLOR, 8, darken);
        int b = blendChannel(color, SHADE_COLOR, 0, darken);
        return r << 16 | g << 8 | b;
    }

    /**
     * Takes the byte at the given shift from both colours and interpolates: darken 0 keeps the
     * base byte, 1 gives the shade byte.
     */
    private static int blendChannel(int color, int shade, int shift, float darken) {
        int base = color >> shift & 0xff;
        int dark = shade >> shift & 0xff;
        return Math.round(MathUtils.lerp(base, dark, darken));
    }

    static void render(Matrix4 projection, ObjectGrid grid) {
        MaritimeWorld world = activeSquall();
        if (world == null || grid == null) return;
        List<MaritimeWorld.Squall> squalls = world.getSqualls();
        MaritimeWorld.Order order = world.getCurrentOrder();
        if (squalls.isEmpty() || order == null || !ensureShader()) return;

        TerrainChunkCache terrainRenderer = TextureAssetManager.terrainRenderer;
        // When the terrain cache shows a plane this frame, the origin, camera and base height all
        // come from that plane; otherwise they come from the client base tile and the ObjectGrid
        // camera.
        boolean slicedLevel = terrainRenderer.isPlaneVisible(XyrenWorldRenderer.getFrame());
        int originX = slicedLevel ? terrainRenderer.getPlaneOriginX() : Client.baseX;
        int originY = slicedLevel ? terrainRenderer.getPlaneOriginY() : Client.baseY;
        float cameraX = slicedLevel ? (float) terrainRenderer.getPlaneMinX() : ObjectGrid.cameraX;
        float cameraY = slicedLevel ? (float) terrainRenderer.getPlaneMaxX() : ObjectGrid.cameraY;
        float cameraZ = slicedLevel ? (float) terrainRenderer.getPlaneMinY() : ObjectGrid.cameraZ;
        // Order position relative to the chosen origin; the ground height sampled there is used
        // for every cloud, not sampled per squall.
        float orderX = (world.getOrderWorldX(order) - originX) * TILE_SIZE;
        float orderY = (world.getOrderWorldY(order) - originY) * TILE_SIZE;
        float ground = grid.sampleHeight(0, orderX, orderY, originX, originY);
        float baseZ = slicedLevel ? terrainRenderer.getPlayerZ()
                : Client.localPlayer != null ? Client.localPlayer.elevation : 0f;
        // A NaN or infinite sample falls back to the plane or player z.
        if (!Float.isFinite(ground)) ground = baseZ;
        // Milliseconds wrapped every 900 000 and scaled by 0.001, so the wind phase climbs from 0
        // to just under 900 and restarts every 15 minutes, keeping the float small.
        float wind = System.nanoTime() / 1_000_000L % 900_000L * 0.001f;

        GL20 gl = Gdx.gl;
        // Depth testing without depth writes lets terrain hide the translucent layers while they
        // never occlude each other; culling is off so both faces of each quad render.
        gl.glEnable(GL20.GL_DEPTH_TEST);
        gl.glDepthFunc(GL20.GL_LEQUAL);
        gl.glDisable(GL20.GL_CULL_FACE);
        gl.glDepthMask(false);
        gl.glEnable(GL20.GL_BLEND);
        gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        shader.bind();
        shader.setUniformMatrix("u_projection", projection);
        shader.setUniformf("u_camera", cameraX, cameraY);
        // Clouds draw in mode 0; the rain pass switches the same uniform to 1.
        shader.setUniformi("u_rain", 0);

        for (MaritimeWorld.Squall squall : squalls) {
            float worldX = (world.getSquallX(squall) - originX) * TILE_SIZE;
            float worldY = (world.getSquallY(squall) - originY) * TILE_SIZE;
            float dx = worldX - cameraX;
            float dy = worldY - cameraY;
            float distance = (float) Math.hypot(dx, dy);
            // fades in away from the squall centre and out beyond its outer ring
            float horizontal = smoothstep(0.34f, 0.9f, distance / (squall.radius * TILE_SIZE))
                    * (1f - smoothstep((squall.radius + 45f) * TILE_SIZE,
                    (squall.radius + 65f) * TILE_SIZE, distance));
            // Example: a radius-10 squall 8 tiles (1024 units) away has ratio 0.8, so the inner
            // fade is smoothstep(0.34, 0.9, 0.8) ≈ 0.91; the outer fade stays 1 until 55 tiles.
            // Squalls whose faded strength is below 0.012 are skipped without a draw.
            float weather = horizontal * world.getSquallStrength(squall);
            if (weather < 0.012f) continue;

            // (dy, −dx) is perpendicular to the camera direction and has length equal to distance,
            // so scaling by radius × 128 × 1.13 / distance gives a half-width of 1.13 radii that
            // turns with the camera.
            float cloudScale = squall.radius * TILE_SIZE * 1.13f / distance;
            shader.setUniformf("u_origin", worldX, ground + 51.2f, worldY);
            shader.setUniformf("u_axis", dy * cloudScale, -dx * cloudScale);
            // Height grows with radius: radius 10 gives (11 + 8.3) × 128 = 2470.4 units.
            shader.setUniformf("u_height", (11f + squall.radius * 0.83f) * TILE_SIZE);
            shader.setUniformf("u_weather", weather, wind, squall.kind * 0.71f);
            // Only vertices 0–5, quad 0, are drawn per squall.
            mesh.render(shader, GL20.GL_TRIANGLES, 0, 6);
        }

        // Rain needs a terrain floor blend above 0.015 and the client rain setting.
        float rain = TerrainRenderer.floorBlendValue();
        if (rain > 0.015f && Client.rainEnabled) {
            MaritimeWorld.Vessel ship = world.findShip(order.vesselId);
            shader.setUniformi("u_rain", 1);
            // Rain is centred on the camera, with its base at the lower of the ground and 7 tiles
            // above camera z.
            shader.setUniformf("u_origin", cameraX, Math.min(ground, cameraZ + 7f * 128f), cameraY);
            // Passes the order's ship morale and fatigue, or zeros when no ship with that vessel
            // id is found.
            shader.setUniformf("u_axis", ship == null ? 0f : ship.morale, ship == null ? 0f : ship.fatigue);
            shader.setUniformf("u_height", 15f * 128f);
            shader.setUniformf("u_weather", rain, wind, 0f);
            int rainQuads = RenderSettings.lowQualityMode ? RAIN_QUADS_SHORT : RAIN_QUADS_LONG;
            // Starts at vertex 6, skipping the cloud quad.
            mesh.render(shader, GL20.GL_TRIANGLES, 6, rainQuads * 6);
        }

        // Undoes the depth and blend changes made above; face culling is left disabled.
        gl.glDepthMask(true);
        gl.glDepthFunc(GL20.GL_LESS);
        gl.glDisable(GL20.GL_BLEND);
        gl.glDisable(GL20.GL_DEPTH_TEST);
    }

    /**
     * Returns 0 at or below edge0 and 1 at or above edge1, with 3t² − 2t³ in between.
     */
    private static float smoothstep(float edge0, float edge1, float value) {
        float t = MathUtils.clamp((value - edge0) / (edge1 - edge0), 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Returns true once the shader and mesh exist. After a failure it returns false on every call
     * until dispose resets setupFailed. A compile failure is raised as IOException so it shares
     * the cleanup path with a missing file.
     */
    private static boolean ensureShader() {
        if (setupFailed) return false;
        if (shader != null) return true;
        try {
            shader = new ShaderProgram(
                    readShaderSource("squall_atmosphere.vert"),
                    readShaderSource("squall_atmosphere.frag"));
            if (!shader.isCompiled()) throw new IOException(shader.getLog());

            // 161 quads × 6 corners × 3 floats: each vertex stores its corner (x, y) and its quad
            // index as a_seed, so vertex 7 (quad 1, corner 1) is (1, 0, 1).
            float[] vertices = new float[161 * CORNER_COUNT * 3];
            int cursor = 0;
            for (int vertex = 0; vertex < 161; vertex++) {
                for (int corner = 0; corner < CORNER_COUNT; corner++) {
                    vertices[cursor++] = CORNER_OFFSETS[corner * 2];
                    vertices[cursor++] = CORNER_OFFSETS[corner * 2 + 1];
                    vertices[cursor++] = vertex;
                }
            }
            mesh = TextureAssetManager.createDynamicMesh(true, vertices.length / 3, 0,
                    new VertexAttribute(VertexAttributes.Usage.Position, 2, "a_corner"),
                    new VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_seed"));
            mesh.setVertices(vertices);
            return true;
        } catch (IOException exception) {
            // dispose frees whatever part was built and clears setupFailed, so the flag must be
            // set after it.
            dispose();
            setupFailed = true;
            System.err.println("[SquallAtmosphere] Shader setup failed: " + exception.getMessage());
            return false;
        }
    }

    /**
     * Reads a classpath resource under /assets/shaders/ line by line, so every line ends in a
     * single newline, then runs the text through RenderUtil.adaptShaderSource. A missing resource
     * becomes an IOException.
     */
    private static String readShaderSource(String fileName) throws IOException {
        try (InputStream input = SquallAtmosphere.class.getResourceAsStream(
                "/assets/shaders/" + fileName)) {
            if (input == null) throw new IOException("Missing shader " + fileName);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(input, StandardCharsets.UTF_8));
            StringBuilder source = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
                source.append(line).append('\n');
            return RenderUtil.adaptShaderSource(source.toString());
        }
    }

    /**
     * Each field is nulled after release, so repeated calls free nothing twice. Clearing
     * setupFailed lets the next render retry setup.
     */
    static void dispose() {
        if (shader != null) { shader.dispose(); shader = null; }
        if (mesh != null) { TextureAssetManager.disposeDynamicMesh(mesh); mesh = null; }
        setupFailed = false;
    }

}
