/*
 * Builds the 512-pixel world map image for a block of 104 by 104 tiles around one region, from
 * cached ground and overlay files. requestFiles registers the needed files with the WorldMap
 * listener and asks the fetcher for them, and onFileLoaded stores each buffer as it arrives; it
 * can also queue drawRegion, which only loads terrain collision. Once every file is present,
 * scheduleBuild queues buildRegion on MapTaskExecutor, which fills a RegionBuffer with terrain and
 * objects, paints each plane plus optional decor, trees, walls and zone tint, and hands the sprite
 * to the listener. A generation counter, bumped by invalidate and destroy, lets the results of
 * stale builds be dropped, while state tracks idle, queued, ready, destroyed and given up.
 */
package com.alrevia.xyren.client.util.worldmap;

import com.alrevia.xyren.client.io.cache.CacheRequest;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqA;
import com.alrevia.xyren.client.model.entity2.AnimatedSeqC;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.pathing.ObjectGrid;

import java.util.Locale;

public class WorldMapRegion {
    /**
     * 104 tiles is 13 chunks of 8 tiles, matching the span from regionX - 6 to regionX + 6 used by
     * the constructor and requestFiles.
     */
    private static final int TILE_COUNT = 104;
    /**
     * Each tile is drawn as a 4 by 4 pixel block, so the 416-pixel tile area sits 48 pixels in
     * from the left and top of the 512 by 512 image, which leaves 48 pixels free on the right and
     * bottom as well.
     */
    private static final int IMAGE_SIZE = 512;
    private static final int IMAGE_MARGIN = 48;
    private static final int TILE_PIXELS = 4;

    /**
     * These codes serve both as ground types sampled for decor and as tree kinds from
     * classifyTree; paintPatch and getDecorThreshold switch on them.
     */
    private static final int TERRAIN_NONE = 0;
    private static final int TERRAIN_TREE = 1;
    private static final int TERRAIN_PINE = 2;
    private static final int TERRAIN_ROCK = 4;
    private static final int TERRAIN_WATER = 5;
    private static final int TERRAIN_SAND = 6;
    private static final int TERRAIN_SCRUB = 7;

    /**
     * Region coordinates count 8-tile chunks, since the constructor multiplies them by 8 to get
     * tile origins.
     */
    private final int regionX;
    private final int regionY;
    /**
     * World tile coordinates of local tile (0,0), which is drawn in the bottom-left corner of the
     * tile area because rows are flipped.
     */
    private final int originX;
    private final int originY;
    private final Client renderer;
    private final WorldMap listener;
    private final long cacheKey;

    /**
     * Parallel arrays with one slot per 64-tile map square the region covers, all sized and filled
     * by requestFiles. A byte slot stays null until its file arrives, and a file id of -1 marks a
     * square that has no such file.
     */
    private byte[][] groundTypes;
    private byte[][] overlayTypes;
    private int[] groundFileIds;
    private int[] overlayFileIds;
    /**
     * Each key packs the square coordinates as (squareX << 8) + squareY; drawTiles decodes it with
     * >> 8 and & 0xff, so squareY must stay below 256.
     */
    private int[] chunkKeys;

    /**
     * The volatile fields are read by setZoom and buildRegion without holding this object's lock.
     */
    private volatile DeferredSprite image;
    /**
     * True once allFilesLoaded finds every existing file buffered; scheduleBuild refuses to start
     * before that.
     */
    private volatile boolean ready;
    private volatile boolean destroyed;
    // 0 idle, 1 build queued, 2 image ready, 3 destroyed, 4 gave up after repeated failures
    private volatile int state;
    /**
     * Bumped by invalidate and destroy. Each build carries the value it started with, and
     * acceptImage and onBuildFailed drop any result whose snapshot no longer matches.
     */
    private int generation;
    /**
     * Counts consecutive failed builds within the current generation; a successful image resets
     * it, and so does invalidate.
     */
    private int failures;
    /**
     * Earliest System.currentTimeMillis value at which scheduleBuild may retry after a failure; 0
     * means there is no wait.
     */
    private long retryTime;
    /**
     * Makes requestFiles run only once per region object.
     */
    private boolean requested;
    /**
     * Set while a terrain-only drawRegion pass is queued, so repeated file arrivals don't queue
     * several of them.
     */
    private boolean rebuildQueued;

    public WorldMapRegion(Client renderer, long cacheKey, int regionX, int regionY, WorldMap listener) {
        this.renderer = renderer;
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.regionX = regionX;
        this.regionY = regionY;
        // Example: regionX 400 gives originX (400 - 6) * 8 = 3152, the world tile at the left edge
        // of the 104-tile area.
        originX = (regionX - 6) * 8;
        originY = (regionY - 6) * 8;
    }

    public int getRegionX() {
        return regionX;
    }

    public int getRegionY() {
        return regionY;
    }

    int getOriginX() {
        return originX;
    }

    int getOriginY() {
        return originY;
    }

    public long getCacheKey() {
        return cacheKey;
    }

    /**
     * Teardown that is safe to call twice. It drops all file data and releases the current image,
     * and bumping generation makes acceptImage reject any build that started earlier.
     */
    public synchronized void destroy() {
        if (destroyed) {
            return;
        }

        destroyed = true;
        ready = false;
        state = 3;
        generation++;
        groundTypes = null;
        overlayTypes = null;
        groundFileIds = null;
        overlayFileIds = null;
        chunkKeys = null;
        releaseImage(image);
        image = null;
    }

    /**
     * Forces a rebuild from the same file data. While a build is queued (state 1), the state stays
     * at 1, and that build's stale snapshot later makes acceptImage or onBuildFailed drop it back
     * to 0. In any other state, including ready 2 and given-up 4, the state returns to 0 so
     * scheduleBuild can start again, with failures and the retry delay cleared.
     */
    synchronized void invalidate() {
        if (destroyed) {
            return;
        }
        boolean running = state == 1;
        generation++;
        failures = 0;
        retryTime = 0;
        if (!running) {
            state = 0;
        }
        releaseImage(image);
        image = null;
    }

    /**
     * Queues the sprite's texture for release and drops its pixel array. Null is ignored, so
     * callers can pass whatever image they hold.
     */
    private static void releaseImage(DeferredSprite img) {
        if (img == null) {
            return;
        }
        TextureAssetManager.queueSpriteRelease(img);
        img.pixels = null;
    }

    /**
     * Installs a finished image only if the region is alive and the build's snapshot still matches
     * generation, releasing the old image first. A false return tells the caller the sprite was
     * not kept. A stale build that finds state still at 1 resets it to 0 so a fresh build can be
     * scheduled.
     */
    synchronized boolean acceptImage(DeferredSprite loaded, int snapshot) {
        if (destroyed || loaded == null) {
            return false;
        }
        if (snapshot != generation) {
            if (state == 1) {
                state = 0;
            }
            return false;
        }
        releaseImage(image);
        image = loaded;
        state = 2;
        failures = 0;
        return true;
    }

    /**
     * For the current generation, the first two failures return to idle with a 3-second retry
     * delay, and the third moves to state 4, which scheduleBuild never leaves until invalidate
     * resets it. A stale failure only clears the queued state.
     */
    synchronized void onBuildFailed(int snapshot) {
        if (destroyed) {
            return;
        }
        if (snapshot != generation) {
            if (state == 1) {
                state = 0;
            }
            return;
        }
        failures++;
        if (failures <= 2) {
            state = 0;
            retryTime = System.currentTimeMillis() + 3000L;
        } else {
            state = 4;
        }
    }

    /**
     * Called for each arriving file; the buffer goes into whichever slot has a ground or overlay
     * id matching request.file. When shouldSchedule is set and the last missing file has just
     * arrived, a terrain-only drawRegion pass is queued once.
     */
    public void onFileLoaded(CacheRequest request, boolean shouldSchedule) {
        synchronized (this) {
            if (destroyed || groundTypes == null) {
                return;
            }
            // The loop stops at the first slot whose ground or overlay id matches, and at each
            // index it checks ground before overlay.
            for (int i = 0; i < groundTypes.length; i++) {
                if (groundFileIds[i] == request.file) {
                    groundTypes[i] = request.buffer;
                    break;
                }
                if (overlayFileIds[i] == request.file) {
                    overlayTypes[i] = request.buffer;
                    break;
                }
            }
            ready = allFilesLoaded();
            if (!shouldSchedule || !ready || rebuildQueued) {
                return;
            }
            rebuildQueued = true;
        }
        // Submission happens after the lock is released. If the executor refuses the task,
        // rebuildQueued is cleared so a later arrival can try again.
        if (!MapTaskExecutor.submit(new MapTaskExecutor.RegionTask() {
            @Override
            public void process(MapTaskExecutor.RegionBuffer buffer) {
                drawRegion(buffer);
            }
        })) {
            synchronized (this) {
                rebuildQueued = false;
            }
        }
    }

    /**
     * A null buffer counts as missing only when its file id is not -1, so a region whose squares
     * have no files at all is ready as soon as requestFiles finishes.
     */
    private synchronized boolean allFilesLoaded() {
        if (groundTypes == null || overlayTypes == null || groundFileIds == null || overlayFileIds == null) {
            return false;
        }
        for (int i = 0; i < groundTypes.length; i++) {
            if ((groundTypes[i] == null && groundFileIds[i] != -1) ||
                (overlayTypes[i] == null && overlayFileIds[i] != -1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Terrain-only pass that loads the ground files into the buffer's collision data without
     * producing an image.
     */
    private void drawRegion(MapTaskExecutor.RegionBuffer buffer) {
        if (destroyed || !listener.isCurrent(this)) {
            return;
        }
        // Client.baseX and baseY are static and shared, so they are switched to this region's
        // origin only while holding the renderer's lock. The finally block restores them even if
        // loading throws.
        synchronized (renderer) {
            int savedX = Client.baseX;
            int savedY = Client.baseY;
            try {
                Client.baseX = originX;
                Client.baseY = originY;
                buffer.reset();
                drawTiles(buffer, true);
            } finally {
                Client.baseX = savedX;
                Client.baseY = savedY;
            }
        }
    }

    /**
     * Reads the three array references under the lock and then works on local copies, so destroy
     * nulling the fields mid-run does not affect this pass. Ground chunks are always loaded first.
     * With collisionOnly set, the pass stops after applying planes; otherwise original adds
     * flattened empty squares, objects and overlays.
     */
    private void drawTiles(MapTaskExecutor.RegionBuffer buffer, boolean collisionOnly) {
        byte[][] groundChunks;
        byte[][] overlayChunks;
        int[] keys;
        synchronized (this) {
            groundChunks = groundTypes;
            overlayChunks = overlayTypes;
            keys = chunkKeys;
        }
        if (groundChunks == null || overlayChunks == null || keys == null) {
            return;
        }

        for (int i = 0; i < groundChunks.length; i++) {
            // Example: key (49 << 8) + 50 = 12594 with originX 3152 gives tileX 49 * 64 - 3152 =
            // -16, so that square starts 16 tiles left of the image area.
            int tileX = (keys[i] >> 8) * 64 - originX;
            int tileY = (keys[i] & 0xff) * 64 - originY;
            if (groundChunks[i] != null) {
                buffer.collision.loadTerrain(groundChunks[i], tileY, tileX, originX, originY, buffer.planes);
            }
        }

        if (collisionOnly) {
            buffer.collision.applyPlanes(buffer.planes, buffer.ground);
            return;
        }

        original(buffer, groundChunks, overlayChunks, keys);
    }

    /**
     * Order matters: empty squares are flattened first, then come LocationCache objects from
     * drawOverlays, then overlay-file objects, then drawTopOverlays. Only after all of these do
     * placeAll and applyPlanes finalise the ground grid.
     */
    private void original(MapTaskExecutor.RegionBuffer buffer, byte[][] groundChunks, byte[][] overlayChunks, int[] keys) {
        for (int i = 0; i < groundChunks.length; i++) {
            // Squares with no ground file are flattened as a 64 by 64 block only while regionY is
            // below 800; at 800 or above they are left untouched.
            if (groundChunks[i] == null && regionY < 800) {
                int tileX = (keys[i] >> 8) * 64 - originX;
                int tileY = (keys[i] & 0xff) * 64 - originY;
                buffer.collision.flattenArea(tileY, 64, 64, tileX);
            }
        }

        drawOverlays(buffer);

        for (int i = 0; i < overlayChunks.length; i++) {
            if (overlayChunks[i] != null) {
                int tileX = (keys[i] >> 8) * 64 - originX;
                int tileY = (keys[i] & 0xff) * 64 - originY;
                buffer.collision.loadObjects(tileX, buffer.planes, tileY, buffer.ground, overlayChunks[i], 0);
            }
        }

        drawTopOverlays(buffer);
        buffer.collision.placeAll(null, buffer.ground, buffer.planes, true);
        buffer.collision.applyPlanes(buffer.planes, buffer.ground);
    }

    /**
     * Adds every LocationCache entry within TILE_COUNT of the origin, converted to local tile
     * coordinates; entries with a negative id are placed as object 6951.
     */
    private void drawOverlays(MapTaskExecutor.RegionBuffer buffer) {
        for (LocationCache.Entry entry : LocationCache.findNear(originX, originY, TILE_COUNT)) {
            int localX = entry.x - originX;
            int localY = entry.y - originY;
            int objectId = entry.id < 0 ? 6951 : entry.id;
            buffer.collision.addObject(buffer.ground, objectId, entry.type, entry.extra, entry.plane, localX, localY);
        }
    }

    /**
     * Second pass over the same entries. Object 6951 is added at every entry, and the entry's own
     * object goes on top unless its id is negative, 6951 or 6952.
     */
    private void drawTopOverlays(MapTaskExecutor.RegionBuffer buffer) {
        for (LocationCache.Entry entry : LocationCache.findNear(originX, originY, TILE_COUNT)) {
            int localX = entry.x - originX;
            int localY = entry.y - originY;
            buffer.collision.addObject(buffer.ground, 6951, entry.type, entry.extra, entry.plane, localX, localY);

            if (entry.id >= 0 && entry.id != 6951 && entry.id != 6952) {
                buffer.collision.addObject(buffer.ground, entry.id, entry.type, entry.extra, entry.plane, localX, localY);
            }
        }
    }

    /**
     * Starts a full image build only from idle, with files ready and after any retry delay. State
     * 1 and the generation snapshot are taken together under the lock, so the result can later be
     * matched against invalidate or destroy calls made in between. If the executor refuses the
     * task, the listener is told through applyLoad with the same snapshot, which is also the call
     * the build's exception handler makes.
     */
    void scheduleBuild() {
        final int snapshot;
        synchronized (this) {
            if (destroyed || !ready || state != 0 || System.currentTimeMillis() < retryTime) {
                return;
            }
            state = 1;
            snapshot = generation;
        }
        if (!MapTaskExecutor.submit(new MapTaskExecutor.RegionTask() {
            @Override
            public void process(MapTaskExecutor.RegionBuffer buffer) {
                buildRegion(buffer, snapshot);
            }
        })) {
            listener.applyLoad(this, snapshot);
        }
    }

    /**
     * Draws the ready image at x, y, scaled to 512 * zoom / 100 pixels (768 at zoom 150). Nothing
     * is drawn unless state is 2 and this region is still current. The width and height are
     * written into the sprite itself.
     */
    public void setZoom(int x, int y, int zoom) {
        if (destroyed || !listener.isCurrent(this)) {
            return;
        }
        DeferredSprite current = image;
        if (current == null || state != 2) {
            return;
        }
        int scaled = 512 * zoom / 100;
        current.width = scaled;
        current.height = scaled;
        current.drawClipped(x, y, true);
        // Built images start with a negative cacheKey; the first draw here turns it positive, and
        // later draws leave it alone.
        if (current.cacheKey < 0) {
            current.cacheKey *= -1;
        }
    }

    /**
     * Runs on an executor thread. isCurrent is checked again after the heavy drawTiles pass, so a
     * region that stopped being current in the meantime produces no image. Any exception releases
     * a partly built image, reports the snapshot to the listener and logs the error; an image the
     * listener declines is released as well.
     */
    private void buildRegion(MapTaskExecutor.RegionBuffer buffer, int snapshot) {
        DeferredSprite rendered = null;
        try {
            if (!listener.isCurrent(this)) {
                return;
            }

            // Client.plane is clamped to 0..3 because it indexes the four planes of flags and
            // tiles.
            int currentPlane = Math.max(0, Math.min(3, Client.plane));
            // The two listener flags turn on the optional layers: decor and tree icons, and the
            // MapZones tint.
            boolean showObjects = listener.hasAlternateInput();
            boolean showBridgeMask = listener.hasCursorInput();

            buffer.reset();
            drawTiles(buffer, false);
            if (!listener.isCurrent(this)) {
                return;
            }

            rendered = renderRegionImage(buffer, currentPlane, showObjects, showBridgeMask);
            if (!listener.tryLoadImage(this, rendered, snapshot)) {
                releaseImage(rendered);
            }
        } catch (Exception exception) {
            releaseImage(rendered);
            listener.applyLoad(this, snapshot);
            System.err.println("[WorldMap] chunk build failed region=" + regionX +
                "/" + regionY + ": " + exception);
            exception.printStackTrace();
        }
    }

    /**
     * The key depends only on the region coordinates, so every rebuild of a region produces the
     * same key before its sign is flipped.
     */
    private long computeRegionHash() {
        return Client.hashString("world-map-" + regionX + "-" + regionY);
    }

    /**
     * Paints one plane's tiles row by row. A tile with flag bits 0x18 set on plane z is skipped,
     * and a tile whose plane z + 1 has bit 0x8 set is also drawn from that upper plane during this
     * pass.
     */
    private void paintPlane(MapTaskExecutor.RegionBuffer buffer, int z, int[] pixels, boolean showObjects) {
        for (int y = 0; y < TILE_COUNT; y++) {
            // Rows are flipped so tile row 0 lands at the bottom: y 0 starts at pixel row 48 + 103
            // * 4 = 460 and y 103 at row 48, and off then moves 4 pixels right per tile.
            int off = IMAGE_MARGIN + (IMAGE_MARGIN + (TILE_COUNT - 1 - y) * TILE_PIXELS) * IMAGE_SIZE;
            for (int x = 0; x < TILE_COUNT; x++) {
                if ((buffer.flags[z][x][y] & 0x18) == 0) {
                    buffer.ground.drawTile(pixels, off, z, x, y, IMAGE_SIZE, showObjects);
                }
                if (z < 3 && (buffer.flags[z + 1][x][y] & 0x8) != 0) {
                    buffer.ground.drawTile(pixels, off, z + 1, x, y, IMAGE_SIZE, showObjects);
                }
                off += TILE_PIXELS;
            }
        }
    }

    private DeferredSprite renderRegionImage(MapTaskExecutor.RegionBuffer buffer,
                                             int currentPlane,
                                             boolean showObjects,
                                             boolean showBridgeMask) {
        DeferredSprite img = new DeferredSprite(IMAGE_SIZE, IMAGE_SIZE);
        img.cacheKey = computeRegionHash();
        // Made negative so setZoom can recognise a newly built image by its sign; a hash of 0
        // stays 0.
        if (img.cacheKey > 0) {
            img.cacheKey *= -1L;
        }

        int[] pixels = img.pixels;
        // Other planes are painted first and the current plane last, so its tiles cover anything
        // drawn earlier at the same pixels.
        for (int z = 0; z < 4; z++) {
            if (z != currentPlane) {
                paintPlane(buffer, z, pixels, showObjects);
            }
        }
        paintPlane(buffer, currentPlane, pixels, showObjects);

        // Ground types are sampled from the freshly painted pixels, so decor follows the terrain
        // colours actually drawn, and tree icons go on after the scattered decor.
        if (showObjects) {
            scatterDecor(pixels, currentPlane, sampleGroundTypes(pixels));
            paintObjects(pixels, buffer.ground, buffer.flags, currentPlane);
        }

        // Walls follow the same plane rules as paintPlane: the current plane unless bits 0x18 hide
        // it, plus the plane above wherever bit 0x8 is set.
        for (int y = 0; y < TILE_COUNT; y++) {
            for (int x = 0; x < TILE_COUNT; x++) {
                if ((buffer.flags[currentPlane][x][y] & 0x18) == 0) {
                    renderer.drawMapWalls(buffer.ground, pixels, y, 0xEEEEEE, x, 0xEE0000, currentPlane, IMAGE_SIZE, false);
                }
                if (currentPlane < 3 && (buffer.flags[currentPlane + 1][x][y] & 0x8) != 0) {
                    renderer.drawMapWalls(buffer.ground, pixels, y, 0xEEEEEE, x, 0xEE0000, currentPlane + 1, IMAGE_SIZE, false);
                }
            }
        }

        if (showBridgeMask) {
            shadeBridgeTiles(pixels, currentPlane);
        }
        return img;
    }

    /**
     * Scatters small rock, sand and scrub icons over matching ground. The tile hash depends only
     * on world coordinates and plane, so the same tiles get the same icons on every rebuild.
     */
    private void scatterDecor(int[] pixels, int z, byte[] groundTypes) {
        for (int tileY = 0; tileY < TILE_COUNT; tileY++) {
            for (int tileX = 0; tileX < TILE_COUNT; tileX++) {
                int startX = IMAGE_MARGIN + tileX * TILE_PIXELS;
                int startY = IMAGE_MARGIN + (TILE_COUNT - 1 - tileY) * TILE_PIXELS;
                byte type = groundTypes[tileY * TILE_COUNT + tileX];
                // Water and unclassified tiles are skipped before any hashing.
                if (type == TERRAIN_NONE || type == TERRAIN_WATER) {
                    continue;
                }

                long hash = mixTileHash(originX + tileX, originY + tileY, z) * 6364136223846793005L;
                // Bits 40..47 of the multiplied hash give a value from 0 to 255. With rock's
                // threshold of 58, about 58 tiles in 256 (near 23 percent) get an icon, and bits
                // 48..49 pick one of four variants.
                int chance = (int) ((hash >>> 40) & 0xFF);
                if (chance < getDecorThreshold(type)) {
                    paintPatch(pixels, startX, startY, type, (int) (hash >>> 48) & 3);
                }
            }
        }
    }

    /**
     * Places a tree icon on each tile where classifyTree recognises an object. A tree on the plane
     * above wins when that plane's 0x8 bit is set. The variant comes from the unmultiplied tile
     * hash.
     */
    private void paintObjects(int[] pixels, ObjectGrid camera, byte[][][] flags, int z) {
        for (int tileY = 0; tileY < TILE_COUNT; tileY++) {
            for (int tileX = 0; tileX < TILE_COUNT; tileX++) {
                int detail = 0;
                if ((flags[z][tileX][tileY] & 0x18) == 0) {
                    detail = treeKindAt(camera, z, tileX, tileY);
                }
                if (z < 3 && (flags[z + 1][tileX][tileY] & 0x8) != 0) {
                    int raised = treeKindAt(camera, z + 1, tileX, tileY);
                    if (raised != 0) {
                        detail = raised;
                    }
                }
                if (detail != 0) {
                    paintPatch(pixels, IMAGE_MARGIN + tileX * TILE_PIXELS,
                        IMAGE_MARGIN + (TILE_COUNT - 1 - tileY) * TILE_PIXELS,
                        detail,
                        (int) (mixTileHash(originX + tileX, originY + tileY, z) >>> 48) & 3);
                }
            }
        }
    }

    /**
     * Checks the dynamic slots first, accepting only those anchored on this exact tile, then the
     * static entries, and returns the first non-zero tree kind.
     */
    private static int treeKindAt(ObjectGrid camera, int z, int tileX, int tileY) {
        FloorInstance stack = camera.tiles[z][tileX][tileY];
        if (stack == null) {
            return 0;
        }

        for (int i = 0; i < stack.activeCount; i++) {
            AnimatedSeqC dynamic = stack.slots[i];
            if (dynamic != null && dynamic.x == tileX && dynamic.y == tileY) {
                int kind = classifyTree(ObjectDefinition.forId(dynamic.id));
                if (kind != 0) {
                    return kind;
                }
            }
        }

        for (int i = 0; i < stack.entryCount; i++) {
            AnimatedSeqA entry = stack.getEntry(i);
            if (entry != null) {
                int kind = classifyTree(ObjectDefinition.forId(entry.id));
                if (kind != 0) {
                    return kind;
                }
            }
        }

        return 0;
    }

    /**
     * Matches on the lower-cased name. Any name containing stump, branch, sapling, seedling,
     * fallen, felled, rotten or "dead " is rejected first; after that, only plain tree names or
     * names ending in " tree" count. So "Oak tree" gives TERRAIN_TREE, "Pine tree" gives
     * TERRAIN_PINE, and "Dead tree" gives TERRAIN_NONE, as does "Evergreen" on its own.
     */
    static int classifyTree(ObjectDefinition definition) {
        if (definition == null || definition.name == null) {
            return TERRAIN_NONE;
        }

        String name = definition.name.toLowerCase(Locale.ROOT);
        if (name.contains("stump") || name.contains("branch") ||
            name.contains("sapling") || name.contains("seedling") ||
            name.contains("fallen") || name.contains("felled") ||
            name.contains("rotten") || name.contains("dead ")) {
            return TERRAIN_NONE;
        }

        boolean treeLike = name.equals("tree") || name.endsWith(" tree") ||
            name.equals("willow") || name.equals("yew") ||
            name.equals("oak") || name.equals("maple") ||
            name.equals("teak") || name.equals("mahogany");
        if (!treeLike) {
            return TERRAIN_NONE;
        }

        if (name.contains("pine") || name.contains("evergreen")) {
            return TERRAIN_PINE;
        }
        return TERRAIN_TREE;
    }

    /**
     * Averages the four inner pixels of each 4 by 4 tile block, at offsets (1,1), (2,1), (1,2) and
     * (2,2): i >> 1 picks the row, i & 1 picks the column, and each sum is divided by 4 with >> 2.
     * Results are stored at index tileY * 104 + tileX.
     */
    private static byte[] sampleGroundTypes(int[] pixels) {
        byte[] types = new byte[TILE_COUNT * TILE_COUNT];
        for (int tileY = 0; tileY < TILE_COUNT; tileY++) {
            for (int tileX = 0; tileX < TILE_COUNT; tileX++) {
                int startX = IMAGE_MARGIN + tileX * TILE_PIXELS;
                int startY = IMAGE_MARGIN + (TILE_COUNT - 1 - tileY) * TILE_PIXELS;
                int red = 0;
                int green = 0;
                int blue = 0;
                for (int i = 0; i < 4; i++) {
                    int px = pixels[(startY + (i >> 1) + 1) * IMAGE_SIZE + startX + (i & 1) + 1];
                    red += (px >> 16) & 0xFF;
                    green += (px >> 8) & 0xFF;
                    blue += px & 0xFF;
                }
                types[tileY * TILE_COUNT + tileX] = (byte) classifyTerrain(red >> 2, green >> 2, blue >> 2);
            }
        }
        return types;
    }

    /**
     * Uses the same tile layout as sampleGroundTypes, but takes the single pixel at offset (2,2)
     * of each block instead of an average.
     */
    private static int[] sampleCenterColors(int[] pixels) {
        int[] colors = new int[TILE_COUNT * TILE_COUNT];
        for (int tileY = 0; tileY < TILE_COUNT; tileY++) {
            for (int tileX = 0; tileX < TILE_COUNT; tileX++) {
                int startX = IMAGE_MARGIN + tileX * TILE_PIXELS;
                int startY = IMAGE_MARGIN + (TILE_COUNT - 1 - tileY) * TILE_PIXELS;
                colors[tileY * TILE_COUNT + tileX] = pixels[(startY + 2) * IMAGE_SIZE + startX + 2];
            }
        }
        return colors;
    }

    /**
     * The tests run in order and the first match wins. For example, (40, 80, 120) is water, (170,
     * 150, 120) is sand, (80, 100, 70) is scrub and (120, 124, 126) is rock. Strongly red colours
     * and near-white ones (every channel above 205 and within 18 of each other) give TERRAIN_NONE.
     */
    private static int classifyTerrain(int r, int g, int b) {
        if (b > r + 8 && b + 8 >= g && b > 64) {
            return TERRAIN_WATER;
        }
        if (r > g + 24 && r > b + 24) {
            return TERRAIN_NONE;
        }

        int minRgb = Math.min(r, Math.min(g, b));
        int maxRgb = Math.max(r, Math.max(g, b));
        if (maxRgb - minRgb < 18 && minRgb > 205) {
            return TERRAIN_NONE;
        }
        if (r > 142 && g > 118 && b < 190 && r >= g && r - b > 28) {
            return TERRAIN_SAND;
        }
        if (g > b + 8 && g > 68 && r > g - 42 && r <= g + 18 && maxRgb - minRgb < 54) {
            return TERRAIN_SCRUB;
        }
        if (maxRgb - minRgb < 24 && minRgb >= 68 && minRgb < 208) {
            return TERRAIN_ROCK;
        }
        return TERRAIN_NONE;
    }

    /**
     * Deterministic mix of the three coordinates. The final xor-shift and multiply steps spread
     * small coordinate changes across all bits, and callers read the high bits.
     */
    private static long mixTileHash(int tileX, int tileY, int z) {
        long mixed = 0x9E3779B97F4A7C15L ^ ((long) tileX * -4417276706812531889L)
            ^ Long.rotateLeft((long) tileY * 2870177450012600261L, 27)
            ^ ((long) z * 1609587929392839161L);
        mixed = (mixed ^ mixed >>> 30) * -4658895280553007687L;
        mixed ^= mixed >>> 27;
        return mixed;
    }

    /**
     * Thresholds are out of 256; types with no case, including the tree kinds, never get scattered
     * decor.
     */
    private static int getDecorThreshold(int type) {
        switch (type) {
            case TERRAIN_ROCK: return 58;

            case TERRAIN_SAND: return 74;

            case TERRAIN_SCRUB: return 88;

            default: return 0;
        }
    }

    /**
     * Draws a small icon inside the 4 by 4 block whose top-left corner is x, y. Pixels outside the
     * image or still 0 are left alone, so icons never cover unpainted background. Rock variants 2
     * and 3 share a colour, and sand uses one colour for variant 0 and the other for variants 1 to
     * 3.
     */
    private static void paintPatch(int[] pixels, int x, int y, int type, int variant) {
        int color;
        int shade = 0x6B4A2A;
        switch (type) {
            case TERRAIN_ROCK:
                color = variant == 0 ? 0x8D8D8D : variant == 1 ? 0x7F7F7F : 0x9A9A9A;
                shade = color;
                break;
            case TERRAIN_SAND:
                color = variant == 0 ? 0xE3D3A3 : 0xBFA977;
                shade = color;
                break;
            case TERRAIN_SCRUB:
                color = (variant & 1) == 0 ? 0x6D7D42 : 0x59683A;
                shade = color;
                break;
            case TERRAIN_TREE:
                color = (variant & 1) == 0 ? 0x2E7D32 : 0x3A8F3F;
                break;
            case TERRAIN_PINE:
                color = (variant & 1) == 0 ? 0x1D4F2E : 0x25613A;
                break;
            default:
                return;
        }

        for (int py = 0; py < TILE_PIXELS; py++) {
            int iy = y + py;
            if (iy < 0 || iy >= IMAGE_SIZE) continue;
            for (int px = 0; px < TILE_PIXELS; px++) {
                int ix = x + px;
                if (ix < 0 || ix >= IMAGE_SIZE) continue;
                int idx = iy * IMAGE_SIZE + ix;
                if (pixels[idx] == 0) continue;

                boolean fill = false;
                if (type == TERRAIN_ROCK) {
                    fill = py < 3 && px >= 1 && px <= 2 && !(py == 1 && px == 1);
                } else if (type == TERRAIN_SAND) {
                    // Sand draws a two-pixel streak: variant 2 fills row 3, columns 1..2, and
                    // variant 3 fills row 1, columns 2..3.
                    fill = py == 1 + (variant % 3) && px >= 1 + (variant % 2) && px <= 2 + (variant % 2);
                } else if (type == TERRAIN_SCRUB) {
                    fill = (px == 1 && py >= 1 && py <= 2) || (px == 3 && py == 2);
                } else if (type == TERRAIN_PINE) {

                    boolean crown = (py == 0 && px == 2) || (py == 1 && px >= 1 && px <= 2) ||
                        (py == 2 && px >= 1 && px <= 3);
                    fill = crown || (py == 3 && px == 2 && !crown);
                } else {

                    boolean crown = (py == 0 && px >= 1 && px <= 2) || (py == 1 && px >= 0 && px <= 3) ||
                        (py == 2 && px >= 1 && px <= 2);
                    fill = crown || (py == 3 && px == 2 && !crown);
                }

                if (fill) {
                    // For the tree kinds, the only filled pixel in row 3 is column 2, the trunk,
                    // which takes the brown shade. Every other filled pixel, including all rock,
                    // sand and scrub pixels, takes color.
                    pixels[idx] = (type == TERRAIN_TREE || type == TERRAIN_PINE) && py == 3 && !((py == 0 && px >= 1 && px <= 2) || (py == 1 && px >= 0 && px <= 3) || (py == 2 && px >= 1 && px <= 2)) ? shade : color;
                }
            }
        }
    }

    /**
     * Tints every painted pixel of the tiles that MapZones.isAllowed accepts for plane z, blending
     * one fifth of the way toward pure red. For example, grey 0x808080 becomes r = (128 * 4 + 255)
     * / 5 = 153 and g = b = 128 * 4 / 5 = 102. Zero pixels stay 0.
     */
    private void shadeBridgeTiles(int[] pixels, int z) {
        for (int y = 0; y < TILE_COUNT; y++) {
            for (int x = 0; x < TILE_COUNT; x++) {
                if (!MapZones.isAllowed(originX + x, originY + y, z)) {
                    continue;
                }
                int startX = IMAGE_MARGIN + x * TILE_PIXELS;
                int startY = IMAGE_MARGIN + (TILE_COUNT - 1 - y) * TILE_PIXELS;
                for (int row = 0; row < TILE_PIXELS; row++) {
                    int idx = (startY + row) * IMAGE_SIZE + startX;
                    for (int col = 0; col < TILE_PIXELS; col++) {
                        int color = pixels[idx];
                        if (color != 0) {
                            int r = (((color >> 16) & 0xff) * 4 + 255) / 5;
                            int g = ((color >> 8) & 0xff) * 4 / 5;
                            int b = (color & 0xff) * 4 / 5;
                            pixels[idx] = (r << 16) | (g << 8) | b;
                        }
                        idx++;
                    }
                }
            }
        }
    }

    public void loadFiles(OnDemandFetcher fetcher) {
        requestFiles(fetcher);
    }

    /**
     * Runs once per region and only while it is current. It finds the 64-tile map squares covering
     * chunks regionX - 6 to regionX + 6. For regionX 400, that is floorDiv(394, 8) = 49 to
     * floorDiv(406, 8) = 50, two squares across. The span can reach three squares per axis, so at
     * most nine slots.
     */
    synchronized void requestFiles(OnDemandFetcher fetcher) {
        if (destroyed || requested || !listener.isCurrent(this)) {
            return;
        }

        requested = true;
        int minChunkX = Math.floorDiv(regionX - 6, 8);
        int maxChunkX = Math.floorDiv(regionX + 6, 8);
        int minChunkY = Math.floorDiv(regionY - 6, 8);
        int maxChunkY = Math.floorDiv(regionY + 6, 8);
        int count = (maxChunkX - minChunkX + 1) * (maxChunkY - minChunkY + 1);

        groundTypes = new byte[count][];
        overlayTypes = new byte[count][];
        chunkKeys = new int[count];
        groundFileIds = new int[count];
        overlayFileIds = new int[count];

        int index = 0;
        for (int x = minChunkX; x <= maxChunkX; x++) {
            for (int y = minChunkY; y <= maxChunkY; y++) {
                chunkKeys[index] = (x << 8) + y;
                groundFileIds[index] = fetcher.lookupRegion(0, y, x);
                overlayFileIds[index] = fetcher.lookupRegion(1, y, x);
                index++;
            }
        }

        // Each existing file is registered with the listener before it is requested; a lookup of
        // -1 means there is no file, so nothing is requested for it.
        for (int i = 0; i < count; i++) {
            int groundFile = groundFileIds[i];
            if (groundFile != -1) {
                listener.addPending(groundFile, this);
                fetcher.requestEntry(3, groundFile, true);
            }

            int overlayFile = overlayFileIds[i];
            if (overlayFile != -1) {
                listener.addPending(overlayFile, this);
                fetcher.requestEntry(3, overlayFile, true);
            }
        }
        // If every lookup returned -1, the region is ready at once without waiting for any file.
        ready = allFilesLoaded();
    }
}
