package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Mesh;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.utils.FloatArray;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.graphics.GraphicsOptions;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.model.entity.Entity;
import com.alrevia.xyren.client.model.entity.NPC;
import com.alrevia.xyren.client.model.entity.Player;
import com.alrevia.xyren.client.model.entity2.SlotCache;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.light.LightManager;
import com.alrevia.xyren.client.render.light.LightUniforms;
import com.alrevia.xyren.client.render.particle.ParticlePool;
import com.alrevia.xyren.client.render.particle.ParticleRenderer;
import com.alrevia.xyren.client.render.particle.ParticleType;
import com.alrevia.xyren.client.render.particle.WeatherEffects;
import com.alrevia.xyren.client.render.terrain.anim.BakedAnimationCache;
import com.alrevia.xyren.client.render.terrain.anim.BakedFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Locale;

/**
 * The world's frame clock and its object batch: counts renderer frames, walks the published scene
 * each frame to draw every placed object's model, and draws the models queued with submit (the
 * entity layer) into the scene, the shadow cascades and the water targets. It also owns the
 * particles the weather and effect emitters spawn, and the reset requests the asset manager makes.
 */
public final class XyrenWorldRenderer {

    /** Tiles from the focus tile that objects are drawn within. */
    private static final int DRAW_RADIUS = 40;

    private static int frame;
    private static long lastFrameNanos;
    private static float frameDelta;
    private static int sceneGeneration;
    private static ObjectGrid lastScene;
    private static volatile String pendingReset;
    private static volatile boolean resetting;
    private static boolean snapshotRetained;

    private static SlotCache currentSlots;
    private static int currentSlot;
    private static final ArrayList<TerrainTile> layer = new ArrayList<>();
    private static final ArrayList<TerrainTile> translucent = new ArrayList<>();
    private static final HashMap<Long, Float> alphas = new HashMap<>();
    /** Texture ids the drawn models read from the wall atlas, and those the area builds changed. */
    private static final IntSet wallTextures = new IntSet();
    private static final IntSet changedTextures = new IntSet();
    private static final Matrix4 modelMatrix = new Matrix4();
    private static final Matrix4 viewMatrix = new Matrix4();
    private static final Matrix4 cameraMatrix = new Matrix4();
    private static GameRenderShader shader;
    /** Meshes of the models posed anew each frame, reused from frame to frame, and this frame's. */
    private static final ArrayList<Mesh> posedMeshes = new ArrayList<>();
    private static final IdentityHashMap<RenderModel, Mesh> posedThisFrame = new IdentityHashMap<>();
    private static final FloatArray posedVertices = new FloatArray();

    /** The lights the entity layer is drawn with this frame. */
    private static final LightUniforms frameLights = new LightUniforms();
    private static final ParticlePool particles = new ParticlePool();
    private static ParticleRenderer particleRenderer;
    private static double particleTime;

    private static int lastSampleRank;
    private static int lastSampleWeight;
    private static int lastSampleDelta;
    private static int lastSampleSelection = -1;
    private static int lastSampleFrame = -1;
    private static int drawnNodes;
    private static int drawnVertices;
    private static int lastSparkFrame = -1;
    private static int lastSyncFrame = -1;
    private static HeightSampler trackedWater;
    private static boolean trackedWaterOff;

    private XyrenWorldRenderer() {
    }

    /** Tracked reset of a visibility pass that the water targets share between their passes. */
    public static final class VisibilityCache {
        int frame = -1;
        int drawn;

        public void clear() {
            frame = -1;
            drawn = 0;
        }
    }

    // ---- frame clock ----

    /** Starts a renderer frame: bumps the frame number and measures the time since the last one. */
    public static void advanceFrame() {
        long now = System.nanoTime();
        frameDelta = lastFrameNanos == 0L ? 0f : Math.min(1f, (now - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = now;
        frame++;
    }

    public static int getFrame() {
        return frame;
    }

    /** Seconds between the last two frames, at most one. */
    public static float getFrameDelta() {
        return frameDelta;
    }

    /** Advances the particle clock to this frame; a second call in the same frame does nothing. */
    public static void syncFrame() {
        if (lastSyncFrame != frame) {
            lastSyncFrame = frame;
            particleTime += frameDelta;
        }
    }

    // ---- resets the asset manager requests ----

    /** Asks for the mesh caches to be dropped at the start of the next frame. */
    public static void requestCacheReset(String reason) {
        pendingReset = reason == null ? "unspecified" : reason;
    }

    public static boolean hasPendingReset() {
        return pendingReset != null;
    }

    public static boolean isResetting() {
        return resetting;
    }

    /** True while a reset is pending or running, when caches are to be rebuilt rather than reused. */
    public static boolean isRefreshNeeded() {
        return resetting || pendingReset != null;
    }

    /** True when frames run fast enough, with no reset pending, for caches to rebuild in the background. */
    public static boolean shouldRefresh() {
        return !isRefreshNeeded() && frameDelta < 1f / 30f;
    }

    /** Keeps the drawn layer of the last frame while the caches are swapped. */
    public static void retainSnapshot() {
        snapshotRetained = true;
    }

    public static void resetSnapshot() {
        snapshotRetained = false;
        layer.clear();
        translucent.clear();
    }

    /** Drops the cached model meshes and the batch, and counts a new scene generation. */
    public static void disposeAndReset() {
        resetting = true;
        try {
            CachedModelMesh.requestClear();
            resetSnapshot();
            alphas.clear();
            sceneGeneration++;
        } finally {
            resetting = false;
        }
    }

    public static void resetMeshPools() {
        CachedModelMesh.requestRelease("world reset");
        particles.clear();
    }

    public static int getSceneGeneration() {
        return sceneGeneration;
    }

    /** Checks the static scenery meshes against the atlas layers the world shader reads. */
    public static void auditModelTextures() {
        GameRenderShader s = worldShader();
        int bad = s == null ? 0 : StaticAreaMesh.auditModelTextures(s.getProgram());
        if (bad > 0) {
            System.out.println("[XyrenWorldRenderer] audit meshes needing rebuild=" + bad);
        }
    }

    /** Runs the reset requested since the last frame and tracks a newly published scene. */
    public static void drainPendingRegions() {
        String reason = pendingReset;
        if (reason != null) {
            pendingReset = null;
            disposeAndReset();
        }
        ObjectGrid scene = Client.scene;
        if (scene != lastScene) {
            // The lights follow the new scene, moved by its origin's shift in tiles (128 units each).
            boolean shifted = scene != null && lastScene != null;
            LightManager.getInstance().shiftOrigin(scene, shifted ? scene.getOriginX() - lastScene.getOriginX() : 0,
                    shifted ? scene.getOriginY() - lastScene.getOriginY() : 0);
            lastScene = scene;
            sceneGeneration++;
            alphas.clear();
            particles.clear();
            // A retained snapshot keeps the last layer drawn until the new scene submits its own.
            if (!snapshotRetained) {
                layer.clear();
                translucent.clear();
            }
            snapshotRetained = false;
        }
        CachedModelMesh.processPending();
        // The animation frames baked since the last frame go up to the atlas.
        if (isBakedAnimationEnabled() && BakedAnimationCache.isInitialized()) {
            BakedAnimationCache.flushPendingUploads();
        }
        StaticAreaMesh.tick();
        changedTextures.clear();
        StaticAreaMesh.processPending(changedTextures);
    }

    // ---- the object batch ----

    /** Sets the slot cache the next submitted model is kept in, so each object reuses its node. */
    public static void beginSlot(SlotCache slots, int slot) {
        currentSlots = slots;
        currentSlot = slot;
    }

    public static void endSlot() {
        currentSlots = null;
        currentSlot = 0;
    }

    /**
     * Queues a model for this frame's entity layer at a scene position (x and y on the ground,
     * 128 units per tile; the height as the terrain's heights give it) turned by an orientation of
     * 0..2047. A model that does not animate keeps its tile, so the static area meshes can batch
     * it with its neighbours. Within a slot the object's node is reused.
     */
    public static TerrainTile submit(RenderModel model, int x, int height, int y, int orientation,
            int plane, int tileX, int tileY, int alpha, long uid, boolean animated) {
        if (model == null) {
            return null;
        }
        TerrainTile node = new TerrainTile(model, x, height, y, 0, 0L, alpha / 255f);
        if (currentSlots != null) {
            node = currentSlots.getOrPut(currentSlot, node);
        }
        node.model = model;
        node.tileX = x;
        node.tileY = height;
        node.tileZ = y;
        node.opacity = alpha / 255f;
        node.flags = orientation & 0x7ff;
        node.tag = uid;
        node.plane = plane;
        node.animated = animated;
        node.gridX = animated ? Integer.MIN_VALUE : tileX;
        node.gridY = animated ? Integer.MIN_VALUE : tileY;
        node.lastFrameKey = frame;
        node.transparent = alpha < 255 || isAlphaTextured(model);
        (node.transparent ? translucent : layer).add(node);
        if (model.hasLightProfiles()) {
            LightManager.getInstance().acquireProfiles(model.getLightProfiles(), uid, x, height, y, frame);
        }
        return node;
    }

    /** Fade factor of an object toward full opacity; new objects start at zero. */
    public static float getAlpha(int identity, int kind) {
        long key = ((long) kind << 32) | (identity & 0xffffffffL);
        float value = approachAlpha(alphas.getOrDefault(key, 0f), 1f);
        alphas.put(key, value);
        return value;
    }

    /** Moves a value a frame's step toward its target, reaching it in a quarter second. */
    public static float approachAlpha(float current, float target) {
        float step = Math.max(frameDelta, 1f / 60f) * 4f;
        return current < target ? Math.min(target, current + step) : Math.max(target, current - step);
    }

    public static boolean isAlphaTextured(RenderModel model) {
        return model != null && model.triAlpha != null;
    }

    /** True when the layer the cascade draws holds nothing that moves, so its shadow can be reused. */
    public static boolean isLayerEmpty(int cascade) {
        for (TerrainTile node : layer) {
            if (node.animated) {
                return false;
            }
        }
        return true;
    }

    /** Animated models are baked into the GPU atlas when the context has GL 3; else the CPU animates them. */
    public static boolean isBakedAnimationEnabled() {
        return Gdx.gl30 != null;
    }

    /** Updates the view the scene is drawn from and the objects the lights follow. */
    public static void prepareFrame(Client client) {
        if (client == null) {
            return;
        }
        // The projection is centred on the view the client draws (Draw's screen, its view size).
        if (TrigTables.centerX != Client.viewWidth / 2 || TrigTables.centerY != Client.viewHeight / 2) {
            TrigTables.updateViewport();
        }
        client.placeCamera();
        int focusX = Client.localPlayer != null ? Client.localPlayer.x >> 7 : client.cameraX >> 7;
        int focusY = Client.localPlayer != null ? Client.localPlayer.y >> 7 : client.cameraZ >> 7;
        ObjectGrid.setView(client.cameraX, client.cameraY, client.cameraZ, client.cameraPitch,
                client.cameraYaw, Client.zoomTarget, Client.plane, focusX, focusY);
        // Roofs are cut around the player's tile while a floor stands above it; -1 cuts none.
        ObjectGrid scene = Client.scene;
        boolean underRoof = Client.localPlayer != null && scene != null
                && Client.isUnderRoof(scene.getOriginX() + focusX, scene.getOriginY() + focusY);
        Client.roofCutTileX = underRoof ? focusX : -1;
        Client.roofCutTileY = underRoof ? focusY : -1;
        if (Client.localPlayer == null) {
            Client.FocusPoint focus = Client.focusPoint != null ? Client.focusPoint : new Client.FocusPoint();
            focus.x = focusX * 128 + 64;
            focus.y = focusY * 128 + 64;
            focus.focusHeight = scene == null ? ObjectGrid.defaultHeight : (int) scene.heightAt(focusX, focusY);
            Client.focusPoint = focus;
        }
        syncFrame();
        // The lights fade and upload, and the holiday weather emits, once a frame.
        LightManager lights = LightManager.getInstance();
        if (lights.getQuality() != Client.lightQuality) {
            lights.setQuality(Client.lightQuality);
        }
        lights.updateFrame(client.cameraX, client.cameraY, client.cameraZ, 0.1f, frame);
        WeatherEffects.update(Client.scene, focusX, focusY, DRAW_RADIUS, frameDelta);
    }

    /**
     * Walks the scene around the focus tile on the view plane and below, and draws each placed
     * object's model at its place relative to the camera, then the local player and the NPCs the
     * client holds.
     */
    public static void drawEntities(Client client) {
        ObjectGrid scene = Client.scene;
        if (client == null || scene == null || !scene.isLoaded()) {
            return;
        }
        layer.clear();
        translucent.clear();
        posedThisFrame.clear();
        int fx = ObjectGrid.getFocusTileX();
        int fy = ObjectGrid.getFocusTileY();
        int pitch = ObjectGrid.cameraPitch & 0x7ff;
        int yaw = ObjectGrid.cameraYaw & 0x7ff;
        int pitchSine = TrigTables.SINE[pitch], pitchCosine = TrigTables.COSINE[pitch];
        int yawSine = TrigTables.SINE[yaw], yawCosine = TrigTables.COSINE[yaw];
        int maxPlane = Math.min(scene.tiles.length - 1, Math.max(ObjectGrid.getViewPlane(), 0));
        for (int plane = scene.minPlane(); plane <= maxPlane; plane++) {
            FloorInstance[][] tiles = scene.tiles[plane];
            int x0 = Math.max(0, fx - DRAW_RADIUS), x1 = Math.min(tiles.length - 1, fx + DRAW_RADIUS);
            for (int x = x0; x <= x1; x++) {
                int y0 = Math.max(0, fy - DRAW_RADIUS), y1 = Math.min(tiles[x].length - 1, fy + DRAW_RADIUS);
                for (int y = y0; y <= y1; y++) {
                    FloorInstance tile = tiles[x][y];
                    if (tile == null || tile.hidden || tile.entries == null) {
                        continue;
                    }
                    for (int i = 0; i < tile.entryCount; i++) {
                        AnimatedSeqA entry = tile.entries[i];
                        if (entry == null || entry.modelA == null || !entry.enabled) {
                            continue;
                        }
                        // The object's x and y lie on the ground and z is its height; the
                        // model is placed relative to the camera with the camera's angles.
                        entry.modelA.renderWithSlots(entry, 0, entry.state, pitchSine, pitchCosine,
                                yawSine, yawCosine, entry.x - ObjectGrid.cameraX, entry.z - ObjectGrid.cameraY,
                                entry.y - ObjectGrid.cameraZ, plane, x, y, tile.tileLevel, 255,
                                entry.key, entry.id, 0);
                    }
                }
            }
        }
        drawEntity(Client.localPlayer, scene, pitchSine, pitchCosine, yawSine, yawCosine);
        for (NPC npc : Client.npcs) {
            drawEntity(npc, scene, pitchSine, pitchCosine, yawSine, yawCosine);
        }
    }

    /** Draws a visible entity standing on the ground of the player's plane at its position. */
    private static void drawEntity(Entity entity, ObjectGrid scene, int pitchSine, int pitchCosine,
            int yawSine, int yawCosine) {
        if (entity == null || !entity.isVisible()) {
            return;
        }
        int height = scene.groundAt(Client.plane, entity.x, entity.y);
        entity.renderModel(entity.orientation, pitchSine, pitchCosine, yawSine, yawCosine,
                entity.x - ObjectGrid.cameraX, height - ObjectGrid.cameraY, entity.y - ObjectGrid.cameraZ,
                Client.plane, entity.x >> 7, entity.y >> 7, Client.plane, 255, entity.uid, -1, 0);
    }

    /** Draws the opaque layer into the scene with the terrain's camera. */
    public static void drawFrame(Client client) {
        if (client == null || layer.isEmpty() || !TerrainRenderer.buildProjection(viewMatrix, cameraMatrix)) {
            return;
        }
        GameRenderShader s = worldShader();
        if (s == null) {
            return;
        }
        s.bind();
        bindModelAtlas(s);
        frameLights.fill(null, LightManager.getInstance().selectLights(), 16);
        frameLights.bind(s.getProgram());
        Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        Gdx.gl.glDepthFunc(GL20.GL_LEQUAL);
        // Still objects are merged into the static area meshes, registered and built in the
        // background as they appear; the rest, and those whose area is not built yet, are drawn
        // one by one.
        StaticAreaMesh.refreshAreas(layer, changedTextures);
        drawNodes(s, StaticAreaMesh.buildVisibleList(layer), cameraMatrix);
        if (wallTextures.size > 0) {
            TextureAssetManager.isWallFirstLayersLoaded(wallTextures.iterator().toArray().toArray());
        }
    }

    /**
     * Draws the translucent models, then the particles, after the effects pass; the layer's
     * emitters spawn theirs first.
     */
    public static void drawDeferredFrame(Client client) {
        if (client == null || !TerrainRenderer.buildProjection(viewMatrix, cameraMatrix)) {
            return;
        }
        GameRenderShader s = worldShader();
        if (s != null && !translucent.isEmpty()) {
            s.bind();
            bindModelAtlas(s);
            frameLights.bind(s.getProgram());
            Gdx.gl.glEnable(GL20.GL_BLEND);
            Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            Gdx.gl.glDepthMask(false);
            drawNodes(s, translucent, cameraMatrix);
            Gdx.gl.glDepthMask(true);
            Gdx.gl.glDisable(GL20.GL_BLEND);
        }
        if (particleRenderer == null) {
            particleRenderer = new ParticleRenderer(particles);
            particleRenderer.initialize();
        }
        spawnSparks(LightManager.getInstance());
        particleRenderer.collectEffects(Client.getMaritimeWorld(), Client.scene);
        Vector3 player = Client.localPlayer == null ? new Vector3()
                : new Vector3(Client.localPlayer.x, 0f, Client.localPlayer.y);
        particleRenderer.render(viewMatrix, cameraMatrix, player, particleTime, (float) particleTime);
    }

    public static boolean hasVisibleTerrain() {
        return TerrainRenderer.terrainVertexCount() > 0 || !layer.isEmpty();
    }

    /** Draws the selected objects into the outline target; false when none is selected. */
    public static boolean renderOutlines() {
        ArrayList<TerrainTile> selected = new ArrayList<>();
        for (TerrainTile node : layer) {
            if (node.selected) {
                selected.add(node);
            }
        }
        GameRenderShader s = worldShader();
        if (selected.isEmpty() || s == null) {
            return false;
        }
        s.bind();
        drawNodes(s, selected, cameraMatrix);
        return true;
    }

    /** Draws the opaque layer with the given shader and light projection; returns the vertices drawn. */
    public static int renderLayer(GameRenderShader layerShader, Matrix4 projection, int cascade) {
        drawNodes(layerShader, layer, projection);
        return drawnVertices;
    }

    /**
     * Draws the layer into the bound water target, clipped by the plane (nx, ny, nz, d). The
     * result packs the nodes drawn (high) and the vertices drawn (low).
     */
    public static long renderWater(Matrix4 projection, float nx, float ny, float nz, float d,
            int selection, boolean depthTest) {
        return renderWater(projection, nx, ny, nz, d, selection, depthTest, null);
    }

    public static long renderWater(Matrix4 projection, float nx, float ny, float nz, float d,
            int selection, boolean depthTest, VisibilityCache visibility) {
        GameRenderShader s = worldShader();
        lastSampleRank = layer.size();
        lastSampleSelection = selection;
        lastSampleFrame = frame;
        if (s == null || layer.isEmpty()) {
            lastSampleWeight = 0;
            lastSampleDelta = lastSampleRank;
            return 0L;
        }
        s.bind();
        s.setClippingPlane(nx, ny, nz, d);
        if (depthTest) {
            Gdx.gl.glEnable(GL20.GL_DEPTH_TEST);
        } else {
            Gdx.gl.glDisable(GL20.GL_DEPTH_TEST);
        }
        drawNodes(s, layer, projection);
        s.setClippingPlane(0f, 0f, 0f, 0f);
        if (visibility != null) {
            visibility.frame = frame;
            visibility.drawn = drawnNodes;
        }
        lastSampleWeight = drawnNodes;
        lastSampleDelta = lastSampleRank - drawnNodes;
        return ((long) drawnNodes << 32) | (drawnVertices & 0xffffffffL);
    }

    public static int unpackHigh(long packed) {
        return (int) (packed >>> 32);
    }

    public static int unpackLow(long packed) {
        return (int) packed;
    }

    /** Models queued for the last water pass. */
    public static int getLastSampleRank() {
        return lastSampleRank;
    }

    /** Models the last water pass drew. */
    public static int getLastSampleWeight() {
        return lastSampleWeight;
    }

    /** Models the last water pass left out. */
    public static int getLastSampleDelta() {
        return lastSampleDelta;
    }

    /** The target the last water pass drew: 0 refraction, 1 depth; -1 before any. */
    public static int getLastSampleMarker() {
        return lastSampleSelection;
    }

    /** The frame of the last water pass. */
    public static int getLastSampleToken() {
        return lastSampleFrame;
    }

    /** True when the tile at (plane, x, y) of the scene holds a floor. */
    public static boolean isRegionLoaded(int plane, int tileX, int tileY) {
        ObjectGrid scene = Client.scene;
        return scene != null && scene.isLoaded() && plane >= 0 && plane < scene.tiles.length
                && tileX >= 0 && tileX < scene.tiles[plane].length
                && tileY >= 0 && tileY < scene.tiles[plane][tileX].length
                && scene.tiles[plane][tileX][tileY] != null;
    }

    /**
     * Lets the models of this frame's layer that carry particle emitters (a vertex and a particle
     * type each) spawn a particle at that vertex, once per frame.
     */
    public static void spawnSparks(LightManager lights) {
        if (lastSparkFrame == frame || lights == null) {
            return;
        }
        lastSparkFrame = frame;
        for (TerrainTile node : layer) {
            short[][] emitters = node.model == null ? null : node.model.getParticleEmitters();
            if (emitters == null) {
                continue;
            }
            for (short[] emitter : emitters) {
                ParticleType type = ParticleType.getByIndex(emitter[1]);
                int vertex = emitter[0];
                if (type != null && vertex >= 0 && vertex < node.model.vertexCount) {
                    emitAt(type, new Vector3(node.model.vertexX(vertex), node.model.vertexY(vertex),
                            node.model.vertexZ(vertex)).rotateRad((float) (node.flags * Math.PI * 2.0 / 2048.0),
                            0f, 1f, 0f).add(node.tileX, node.tileY, node.tileZ));
                }
            }
        }
    }

    /**
     * Drives the scene's water ripples once a frame: the wakes of the vessels in the maritime
     * snapshot and the strikes of the wading local player, around the scene origin (originX,
     * originY). disabled (water quality 0) turns the tracking off.
     */
    public static void updateFish(ObjectGrid scene, int originX, int originY, boolean disabled) {
        HeightSampler water = scene.getWaterRegistry();
        // setDisabled drops all tracking, so it runs only when the scene or the setting changes.
        if (water != trackedWater || disabled != trackedWaterOff) {
            trackedWater = water;
            trackedWaterOff = disabled;
            water.setDisabled(disabled);
        }
        if (!water.advanceFrame(frame, System.currentTimeMillis())) {
            return;
        }
        Player player = Client.localPlayer;
        int localX = player != null ? player.x : ObjectGrid.getFocusTileX() * 128 + 64;
        int localZ = player != null ? player.y : ObjectGrid.getFocusTileY() * 128 + 64;
        water.recordSnapshot(Client.getMaritimeWorld(), originX, originY, localX, localZ);
        if (player != null) {
            water.updatePlayerTrack(player, Client.plane, originX, originY);
            water.emitPlayerRipple(player, scene.sampleHeight(Client.plane, player.x, player.y, originX, originY),
                    Client.plane, originX, originY);
        }
        water.pruneStale();
    }

    /** Spawns one particle of the type at a scene position. */
    public static void emitAt(ParticleType type, Vector3 position) {
        if (type != null && position != null) {
            particles.spawn(type, position);
        }
    }

    public static String formatStats() {
        return String.format(Locale.US, "frame=%d layer=%d translucent=%d drawn=%d verts=%d particles=%d gen=%d",
                frame, layer.size(), translucent.size(), drawnNodes, drawnVertices,
                particles.getActiveCount(), sceneGeneration);
    }

    private static GameRenderShader worldShader() {
        if (shader == null) {
            shader = GameRenderShader.createGameRender();
        }
        // A new program's baked animation and shadow samplers are pointed off the atlas's unit 0.
        if (!shader.isCompiled() && shader.compile()) {
            shader.bind();
            shader.resetDefaults();
        }
        return shader.isCompiled() ? shader : null;
    }

    /** Points the shader's sampler at the model atlas, or at the blank texture while it is off or loading. */
    private static void bindModelAtlas(GameRenderShader s) {
        if (GraphicsOptions.atlasEnabled && TextureAssetManager.getWallFirstAtlas().isLoaded()) {
            TextureAssetManager.bindWallTexture(0);
            s.setIntUniform("TexSampler", 0);
        } else {
            s.bindTerrainTexture(0);
        }
    }

    /**
     * The mesh of a model posed anew each frame (an entity's), built on the first draw of the frame
     * into one of the meshes kept from frame to frame; null for a model with no faces.
     */
    private static Mesh posedMesh(RenderModel model) {
        Mesh mesh = posedThisFrame.get(model);
        if (mesh != null) {
            return mesh;
        }
        posedVertices.clear();
        TerrainGeometry.appendTexturedFaces(posedVertices, model, 0, 0, 0, 0, 0, 0,
                GraphicsOptions.atlasEnabled ? TextureAssetManager.getWallFirstAtlas() : null, false, wallTextures);
        int count = posedVertices.size / 15, slot = posedThisFrame.size();
        if (count == 0) {
            return null;
        }
        if (slot == posedMeshes.size()) {
            posedMeshes.add(TextureAssetManager.createWorldMesh(count));
        } else if (posedMeshes.get(slot).getMaxVertices() < count) {
            TextureAssetManager.disposeWorldMesh(posedMeshes.set(slot, TextureAssetManager.createWorldMesh(count)));
        }
        mesh = posedMeshes.get(slot);
        mesh.setVertices(posedVertices.items, 0, posedVertices.size);
        posedThisFrame.put(model, mesh);
        return mesh;
    }

    /**
     * The rest pose mesh of a model bound to a baked animation (its vertex index in each vertex),
     * with the shader set to pose it from the atlas rows of its frame and the next, blended by the
     * binding's progress; null with baking off, for a model a frame has posed already, or while
     * the frame is not baked yet.
     */
    private static Mesh bakedMesh(GameRenderShader s, RenderModel model) {
        RenderModel source = model.bakedSource;
        if (!isBakedAnimationEnabled() || source == null || model.bakedFrame < 0 || model.animated) {
            return null;
        }
        BakedFrame frame = BakedAnimationCache.requestFrameAtLevel(source, (int) model.bakedSourceId,
                model.bakedFrame, model.bakedSecondFrame, model.bakedFrameIds, 2);
        TerrainAtlas atlas = GraphicsOptions.atlasEnabled ? TextureAssetManager.getWallFirstAtlas() : null;
        Mesh mesh = frame == null || !frame.ready ? null
                : TerrainModelRenderer.getOrBuildMesh(source, atlas, atlas != null, wallTextures);
        if (mesh == null) {
            return null;
        }
        int next = frame.row;
        float mix = 0f;
        if (model.bakedNextFrame >= 0 && model.bakedProgress > 0f && (model.bakedNextFrame != model.bakedFrame
                || model.bakedSecondNextFrame != model.bakedSecondFrame)) {
            BakedFrame neighbor = BakedAnimationCache.requestFrameAtLevel(source, (int) model.bakedSourceId,
                    model.bakedNextFrame, model.bakedSecondNextFrame, model.bakedFrameIds, 2);
            // Both rows must lie in the one atlas that is bound.
            if (neighbor != null && neighbor.ready && neighbor.atlas == frame.atlas) {
                next = neighbor.row;
                mix = model.bakedProgress;
            }
        }
        BakedAnimationCache.bindAtlasTextures(frame.atlas);
        s.setBakedAnimation(14, 15, frame.row, next, mix);
        return mesh;
    }

    private static void drawNodes(GameRenderShader s, ArrayList<TerrainTile> nodes, Matrix4 projection) {
        drawnNodes = 0;
        drawnVertices = 0;
        for (TerrainTile node : nodes) {
            if (!node.enabled || node.hidden) {
                continue;
            }
            Mesh mesh;
            int count;
            boolean baked = false;
            if (node.hasTerrainData()) {
                mesh = node.terrainData.getMesh();
                count = node.terrainData.getVertexCount();
            } else if (node.model != null && (node.model.dynamic || node.model.hasAnimation())) {
                // A model bound to a baked animation is posed by the shader from the atlas once its
                // frame is baked; until then, and with baking off, it is posed on the CPU.
                mesh = bakedMesh(s, node.model);
                baked = mesh != null;
                if (!baked) {
                    node.model.applyBakedPose();
                    mesh = posedMesh(node.model);
                }
                count = mesh == null ? 0 : mesh.getNumVertices();
            } else {
                CachedModelMesh cached = node.model == null ? null : CachedModelMesh.getOrBuild(node.model, wallTextures);
                mesh = cached == null ? null : cached.getMesh();
                count = cached == null ? 0 : cached.getMeshSize();
            }
            if (mesh == null || count <= 0) {
                continue;
            }
            modelMatrix.setToTranslation(node.tileX, node.tileY, node.tileZ)
                    .rotateRad(0f, 1f, 0f, (float) (node.flags * Math.PI * 2.0 / 2048.0));
            s.setMatrices(modelMatrix, viewMatrix, projection);
            s.setFloatUniform("Opacity", node.opacity);
            mesh.render(s.getProgram(), GL20.GL_TRIANGLES, 0, count, true);
            if (baked) {
                s.disableBakedAnimation();
            }
            drawnNodes++;
            drawnVertices += count;
        }
    }
}
