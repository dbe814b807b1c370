/*
 * Builds and caches the world-map pictures for one 104×104-tile area: a 512-pixel minimap image
 * with a 48-pixel margin, a 128-pixel downsampled copy, and a 128-pixel ground-only overlay, along
 * with the list of map features found in the object data. The flow is tryLoad/fetchArchives, which
 * gather terrain and object archives for every 64-tile map square touching the area; then
 * onArchiveLoaded and invalidateArchive, which fill or drop slots; then requestBuild, which queues
 * buildChunk on RegionTaskQueue. buildChunk renders the scene off-thread and hands the bitmaps
 * back through the loader, which ends in setImages or in releasing them. A generation counter,
 * bumped by every clear or destroy, makes deliveries from builds started before the clear get
 * discarded. Shared state is guarded by this object's monitor, and the archive arrays are copied
 * out under it before any long rendering work.
 */
package com.alrevia.xyren.client.util.minimap;

import com.alrevia.xyren.client.io.cache.ArchiveEntry;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.config.TerrainCell;
import com.alrevia.xyren.client.model.scene.AnimatedActor;
import com.alrevia.xyren.client.model.scene.ObjectModelDef;
import com.alrevia.xyren.client.model.definition.ObjectDefinition;
import com.alrevia.xyren.client.model.image.Bitmap;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.pathing.ObjectManager;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MinimapRegion {

    /**
     * Tiles per side: 13 chunks of 8 tiles, which matches baseX being (regionX - 6) * 8.
     */
    private static final int REGION_TILES = 104;
    /**
     * 104 tiles at 4 pixels each fill 416 pixels, and IMAGE_MARGIN pads both sides: 48 + 416 + 48
     * = 512.
     */
    private static final int IMAGE_SIZE = 512;
    private static final int IMAGE_MARGIN = 48;
    private static final int PIXELS_PER_TILE = 4;
    /**
     * The downsampled and overlay bitmaps are this size. A tile's column there is 12 + x, since
     * downsampleImage samples pixel 48 + 4x + 2 and divides by 4.
     */
    static final int MINIMAP_SIZE = 128;
    /**
     * Indexed by an object definition's mapFunction. featureName uses it only when the definition
     * has no usable name, and null slots fall back to "Map feature".
     */
    private static final String[] FEATURE_NAMES = {
        "General store", "Weapon shop", "Rune shop", "Axe shop", "Helmet shop", "Bank", "Quest marker",
        null, "Mining site", "Furnace", "Anvil", "Combat training", "Dungeon entrance", "Staff shop",
        "Armour shop", "Platelegs shop", "Scimitar shop", "Archery shop", "Shield shop", "Altar",
        "Herb shop", "Jewellery shop", "Gem shop", "Crafting shop", "Candle shop", "Fishing shop",
        "Fishing spot", "Clothes shop", "Potion shop", "Silk stall", "Food shop", "Pub", "Tool shop",
        "Tannery", "Tree marker", "Spinning wheel", "Fur shop", "Farming shop", "Minigame",
        "Water source", "Cooking range", "Market", "Pottery", "Mill", "Pickaxe shop", "Shop",
        "Silver stall", "Fur stall", "Spice stall", "Agility shortcut", "Vegetable stall",
        "Slayer master", "Hairdresser", "Farming patch", "Makeover Mage", "Help point", "Transport",
        "Portal", "Farming supplies", "Loom", "Cellar", "Dairy churn", null, "Hunter area",
        "Portal", "Equipment shop", "Services", "House portal", "Sawmill", "Smithing workshop"
    };

    /**
     * baseX/baseY are the world tile coordinates of local tile (0,0).
     */
    private final int regionX, regionY, baseX, baseY;
    private final Client client;
    private final MinimapLoader loader;
    private final long key;
    /**
     * Parallel arrays with one slot per map square; the same index links a square's packed
     * coordinates, its archive ids and its loaded buffers. An id of -1 means the square has no
     * archive of that kind.
     */
    private byte[][] terrainArchives, overlayArchives;
    private int[] terrainIds, overlayIds, regionCoords;
    private Bitmap image, detailImage;
    private List<PoiDefinition> features = Collections.emptyList();
    /**
     * building is true while a build is queued or running. detailMode records whether that build,
     * or the last one, was ground-only, which decides where setImages stores the result.
     */
    private boolean imageDirty, detailDirty, building, detailMode;
    /**
     * Volatile because runRenderTask checks it without taking this object's lock.
     */
    private volatile boolean destroyed;
    /**
     * generation is captured when a build starts and compared on delivery. failures counts
     * consecutive failed builds of the current mode, and building stops once it passes 2.
     */
    private int generation, failures;
    private long retryTime;
    /**
     * terrainLoaded/overlayLoaded mean a fetch has been issued, not that buffers arrived.
     * hasTerrain/hasOverlay mean at least one square has a valid id. loadQueued keeps
     * onArchiveLoaded from submitting the render task more than once.
     */
    private boolean terrainLoaded, overlayLoaded, hasTerrain, hasOverlay, loadQueued;

    public MinimapRegion(Client client, long key, int regionX, int regionY, MinimapLoader loader) {
        this.client = client;
        this.key = key;
        this.loader = loader;
        this.regionX = regionX;
        this.regionY = regionY;
        // Example: regionX 400 gives baseX (400 - 6) * 8 = 3152.
        this.baseX = (regionX - 6) * 8;
        this.baseY = (regionY - 6) * 8;
    }

    public int getRegionX() { return regionX; }
    public int getRegionY() { return regionY; }
    int getBaseX() { return baseX; }
    int getBaseY() { return baseY; }
    public long getKey() { return key; }
    List<PoiDefinition> getFeatures() { return features; }

    /**
     * Unlike clearImages, this also drops the archive buffers and ids. The destroyed flag makes
     * every later call return early, so the region cannot be reused.
     */
    public synchronized void destroy() {
        if (destroyed) return;
        destroyed = true;
        // Bumping generation makes any build still running fail its generation check in setImages.
        generation++;
        terrainArchives = overlayArchives = null;
        terrainIds = overlayIds = regionCoords = null;
        releaseImage(image);
        releaseImage(detailImage);
        image = detailImage = null;
        features = Collections.emptyList();
    }

    /**
     * Resetting failures and retryTime lets the next requestBuild start at once, even after
     * earlier builds gave up.
     */
    synchronized void clearImages() {
        if (destroyed) return;
        generation++;
        failures = 0;
        retryTime = 0L;
        releaseImage(image);
        releaseImage(detailImage);
        image = detailImage = null;
        features = Collections.emptyList();
    }

    synchronized void clearMainImage() {
        if (destroyed) return;
        // When a ground-only build is running, generation is left as it is, so that build's detail
        // image can still be accepted after the main image is cleared.
        if (!building || !detailMode) {
            generation++;
            failures = 0;
            retryTime = 0L;
        }
        releaseImage(image);
        image = null;
        features = Collections.emptyList();
    }

    private static void releaseImage(Bitmap image) {
        if (image == null) return;
        // The bitmap is queued for release before its pixel array is dropped, so the release queue
        // still gets the bitmap object.
        TextureAssetManager.queueSpriteRelease(image);
        image.pixels = null;
    }

    /**
     * Returns false, and stores nothing, when the region is gone, the image is null or the build
     * is stale; the caller then owns the bitmaps.
     */
    synchronized boolean setImages(Bitmap mainImage, Bitmap groundImage, int buildGeneration, List<PoiDefinition> features) {
        if (destroyed || mainImage == null) return false;
        // Cleared before the generation check, so even a stale build frees the region to start
        // another.
        building = false;
        if (buildGeneration != generation) return false;
        if (detailMode) {
            detailImage = mainImage;
            detailDirty = false;
            // A ground-only build that only fetched terrain no longer needs the buffers, so they
            // are dropped.
            if (!overlayLoaded) clearArchives();
        } else {
            image = mainImage;
            imageDirty = false;
            this.features = features;
            // The downsampled copy of a full build is used as the detail image only when no
            // ground-only image exists yet. Otherwise it is released here, since nothing else
            // holds it.
            if (detailImage == null) {
                detailImage = groundImage;
                detailDirty = false;
            } else {
                releaseImage(groundImage);
            }
        }
        failures = 0;
        return true;
    }

    synchronized void markBuildFailed(int buildGeneration) {
        if (destroyed) return;
        building = false;
        if (buildGeneration != generation) return;
        failures++;
        // Example: a failure at time T blocks requestBuild until T + 3000 ms; a third consecutive
        // failure blocks it altogether until failures is reset.
        retryTime = System.currentTimeMillis() + 3000L;
    }

    public void onArchiveLoaded(ArchiveEntry entry, boolean deferIfArchivesReady) {
        synchronized (this) {
            // Buffers that arrive before initArrays, or after destroy, are ignored.
            if (destroyed || terrainArchives == null) return;
            for (int i = 0; i < terrainArchives.length; i++) {
                // One archive id may appear in both id arrays, so both checks run for every slot.
                if (terrainIds[i] == entry.archiveId) terrainArchives[i] = entry.buffer;
                if (overlayIds[i] == entry.archiveId) overlayArchives[i] = entry.buffer;
            }
            // The render task is queued only when the caller asks for it, every expected terrain
            // and overlay buffer is present, and no task is already queued.
            if (!deferIfArchivesReady || !hasAllArchives(false) || loadQueued) return;
            loadQueued = true;
        }
        // Submission happens outside the lock so that the queue does not run while this monitor is
        // held.
        if (!RegionTaskQueue.submitRender(new RegionTaskQueue.BuildTask() {
            @Override
            public void run(RegionTaskQueue.BuildContext context) {
                runRenderTask(context);
            }
        })) {
            synchronized (this) {
                // A rejected submission clears the flag, so the next archive arrival can try
                // again.
                loadQueued = false;
            }
        }
    }

    /**
     * A failed archive whose buffer never arrived has its id set to -1, so hasAllArchives stops
     * waiting for it. Slots that already hold data keep their id.
     */
    synchronized void invalidateArchive(int archiveId) {
        if (destroyed || terrainIds == null) return;
        // Both flags are recomputed from scratch over every slot, so they drop to false once every
        // id is -1.
        hasTerrain = hasOverlay = false;
        for (int i = 0; i < terrainIds.length; i++) {
            if (terrainIds[i] == archiveId && terrainArchives[i] == null) terrainIds[i] = -1;
            if (overlayIds[i] == archiveId && overlayArchives[i] == null) overlayIds[i] = -1;
            hasTerrain |= terrainIds[i] != -1;
            hasOverlay |= overlayIds[i] != -1;
        }
    }

    /**
     * A slot counts as ready if it has a buffer or its id is -1. Returns false before the matching
     * fetch was issued, which also keeps the arrays from being read before initArrays. The caller
     * holds this object's lock.
     */
    private boolean hasAllArchives(boolean groundOnly) {
        if (!terrainLoaded || !groundOnly && !overlayLoaded) return false;
        for (int i = 0; i < terrainArchives.length; i++) {
            if (terrainArchives[i] == null && terrainIds[i] != -1
                || !groundOnly && overlayArchives[i] == null && overlayIds[i] != -1) return false;
        }
        return true;
    }

    private void runRenderTask(RegionTaskQueue.BuildContext context) {
        if (destroyed || !loader.isActive(this)) return;
        // The static Client.regionBaseX/Y are set to this region's base while rendering and
        // restored in finally, so an exception cannot leave them pointing here. Holding the client
        // lock means other code that takes the same lock never sees the swapped values.
        synchronized (client) {
            int ogX = Client.regionBaseX, ogY = Client.regionBaseY;
            try {
                Client.regionBaseX = baseX;
                Client.regionBaseY = baseY;
                context.reset();
                renderLayers(context, true);
            } finally {
                Client.regionBaseX = ogX;
                Client.regionBaseY = ogY;
            }
        }
    }

    private void renderLayers(RegionTaskQueue.BuildContext context, boolean groundOnly) {
        byte[][] terrain, overlay;
        int[] coords;
        // The references are copied under the lock and then used unlocked, so the slow scene work
        // does not block archive updates. A concurrent destroy nulls the fields but not these
        // local copies.
        synchronized (this) {
            terrain = terrainArchives;
            overlay = overlayArchives;
            coords = regionCoords;
        }
        if (terrain == null || overlay == null || coords == null) return;
        renderTerrain(context, terrain, coords);
        // Ground-only rendering loads terrain and builds the scene without any objects or decor.
        if (groundOnly) {
            context.regionLoader.buildScene(context.collisionMaps, context.scene);
            return;
        }

        for (int i = 0; i < terrain.length; i++) {
            // Map squares with no terrain buffer are flattened, but only when regionY is below
            // 800.
            if (terrain[i] != null || regionY >= 800) continue;
            // Unpacks a (x << 8) + y square coordinate into a local tile offset. Example: with
            // baseX 3152, square x 49 gives 49 * 64 - 3152 = -16, so that square starts 16 tiles
            // west of the area.
            int x = (coords[i] >> 8) * 64 - baseX;
            int y = (coords[i] & 255) * 64 - baseY;
            context.regionLoader.flattenArea(y, 64, 64, x);
        }
        // The order is low decor, then object archives, then high decor, then finishObjects and
        // buildScene. Objects spawned later land on top of those spawned earlier in the same
        // scene.
        renderLowDecor(context);
        for (int i = 0; i < overlay.length; i++) {
            if (overlay[i] == null) continue;
            int x = (coords[i] >> 8) * 64 - baseX;
            int y = (coords[i] & 255) * 64 - baseY;
            context.regionLoader.loadObjects(x, context.collisionMaps, y, context.scene, overlay[i], 0, false, true);
        }
        renderHighDecor(context);
        context.regionLoader.finishObjects(context.scene, context.collisionMaps);
        context.regionLoader.buildScene(context.collisionMaps, context.scene);
    }

    private void renderTerrain(RegionTaskQueue.BuildContext context, byte[][] terrain, int[] coords) {
        for (int i = 0; i < terrain.length; i++) {
            if (terrain[i] == null) continue;
            int x = (coords[i] >> 8) * 64 - baseX;
            int y = (coords[i] & 255) * 64 - baseY;
            context.regionLoader.loadTerrain(terrain[i], y, x, baseX, baseY, context.collisionMaps);
        }
    }

    private void renderLowDecor(RegionTaskQueue.BuildContext context) {
        for (TileDecorTable.TileDecor decor : TileDecorTable.inArea(baseX, baseY, REGION_TILES)) {
            int x = decor.x - baseX, y = decor.y - baseY;
            // When the entry has no object id, the fixed id 6951 is used.
            int colour = decor.objectId < 0 ? 6951 : decor.objectId;
            context.regionLoader.spawnObject(y, context.scene, context.collisionMaps[decor.plane], decor.type, decor.plane, x,
                colour, decor.rotation, 0, false, decor.plane, false, true, true);
        }
    }

    private void renderHighDecor(RegionTaskQueue.BuildContext context) {
        for (TileDecorTable.TileDecor decor : TileDecorTable.inArea(baseX, baseY, REGION_TILES)) {
            int x = decor.x - baseX, y = decor.y - baseY;
            // The fixed id 6951 is spawned for every entry. The entry's own id is spawned as well,
            // unless it is negative or equal to 6951 or 6952.
            context.regionLoader.spawnObject(y, context.scene, context.collisionMaps[decor.plane], decor.type, decor.plane, x,
                6951, decor.rotation, 0, false, decor.plane, false, true, true);
            if (decor.objectId >= 0 && decor.objectId != 6951 && decor.objectId != 6952) {
                context.regionLoader.spawnObject(y, context.scene, context.collisionMaps[decor.plane], decor.type, decor.plane, x,
                    decor.objectId, decor.rotation, 0, false, decor.plane, false, true, true);
            }
        }
    }

    /**
     * Returns false only when RegionTaskQueue rejects the task. Every other outcome, including
     * "nothing to build" and "waiting for retry", returns true.
     */
    boolean requestBuild(boolean groundOnly, int plane) {
        int buildGeneration;
        synchronized (this) {
            // Nothing is built if a build is already running or a main image exists. For
            // ground-only, nothing is built if a detail image exists or there is no terrain. For a
            // full build, nothing is built if there is neither terrain nor overlay, or if required
            // buffers are still missing.
            if (destroyed || building || image != null || groundOnly && detailImage != null
                || !hasTerrain && (groundOnly || !hasOverlay) || !hasAllArchives(groundOnly)) return true;
            // Switching between ground-only and full builds starts a fresh failure count, so
            // failures of one mode do not block the other.
            if (detailMode != groundOnly) {
                failures = 0;
                retryTime = 0L;
            }
            if (failures > 2 || System.currentTimeMillis() < retryTime) return true;
            building = true;
            detailMode = groundOnly;
            // Captured under the lock; buildChunk passes it back so setImages and markBuildFailed
            // can spot a clear that happened in between.
            buildGeneration = generation;
        }
        if (RegionTaskQueue.submitBuild(context -> buildChunk(context, buildGeneration, groundOnly, plane))) return true;
        synchronized (this) {
            building = false;
        }
        return false;
    }

    private Bitmap pickImage(boolean groundOnly) {
        // A ground-only request prefers the detail image and falls back to the main image. A full
        // request prefers the main image and falls back to the detail image.
        return detailImage != null && (image == null || groundOnly) ? detailImage : image;
    }

    boolean needsBuild(boolean groundOnly) {
        // Mirrors the gates in requestBuild: no picked image, some archive to draw from, and at
        // most two failures. It does not check the retry timer or whether buffers have arrived.
        return pickImage(groundOnly) == null && (hasTerrain || !groundOnly && hasOverlay) && failures <= 2;
    }

    boolean isImageReady(boolean groundOnly) {
        Bitmap image = pickImage(groundOnly);
        // Readiness is judged by the dirty flag that belongs to whichever bitmap pickImage chose.
        return image != null && (image == detailImage ? !detailDirty : !imageDirty);
    }

    void drawImage(int x, int y, int size, boolean groundOnly, boolean rebuild) {
        Bitmap image = pickImage(groundOnly);
        if (image == null) return;
        // A forced rebuild, or an image not ready, marks the picked bitmap dirty and passes it to
        // shiftImage.
        if (rebuild || !isImageReady(groundOnly)) {
            if (image == detailImage) detailDirty = true;
            else imageDirty = true;
            shiftImage(image, x, y, size);
            return;
        }
        // Otherwise only the other bitmap is passed to shiftImage, and only if its dirty flag is
        // set.
        Bitmap extra = image == this.image
            ? detailDirty ? detailImage : null
            : imageDirty ? this.image : null;
        if (extra != null) shiftImage(extra, x, y, size);
    }

    private static void shiftImage(Bitmap image, int x, int y, int size) {
        image.drawScaled(x, y, size, size);
        // buildMinimapImage gives new bitmaps a negative cacheKey; the first pass through here
        // makes it positive.
        if (image.cacheKey < 0L) image.cacheKey *= -1L;
    }

    private void buildChunk(RegionTaskQueue.BuildContext context, int buildGeneration, boolean groundOnly, int plane) {
        Bitmap image = null, small = null;
        List<PoiDefinition> features = Collections.emptyList();
        try {
            // Stops early if the loader no longer treats this region as active. No image is
            // delivered and no failure is reported.
            if (!loader.isActive(this)) {
                synchronized (this) {
                    building = false;
                }
                return;
            }
            boolean bright = loader.isBrightMode(), fullscreen = loader.isFullscreenMode();
            if (groundOnly) {
                context.resetGround();
                byte[][] terrain;
                int[] coords;
                synchronized (this) {
                    terrain = terrainArchives;
                    coords = regionCoords;
                }
                // A destroy during the build leaves these null, and the build then ends without
                // delivering.
                if (terrain == null || coords == null) return;
                renderTerrain(context, terrain, coords);
                image = buildOverlayImage(context, plane, fullscreen);
            } else {
                context.reset();
                renderLayers(context, false);
                // Checked again after the slow scene build, because the region may have gone
                // inactive in the meantime.
                if (!loader.isActive(this)) {
                    synchronized (this) {
                        building = false;
                    }
                    return;
                }
                image = buildMinimapImage(context, plane, bright, fullscreen);
                features = collectFeatures(context, plane);
                small = downsampleImage(image);
            }
            // If the loader refuses delivery, this method still owns both bitmaps and must release
            // them.
            if (!loader.deliverImages(this, image, small, buildGeneration, features)) {
                releaseImage(image);
                releaseImage(small);
            }
        } catch (Exception error) {
            releaseImage(image);
            releaseImage(small);
            loader.reportFailure(this, buildGeneration);
            System.err.println("[WorldMap] chunk build failed region=" + regionX + "/" + regionY + ": " + error);
            error.printStackTrace();
        }
    }

    private List<PoiDefinition> collectFeatures(RegionTaskQueue.BuildContext context, int plane) {
        byte[][] overlay;
        int[] coords;
        synchronized (this) {
            overlay = overlayArchives;
            coords = regionCoords;
        }
        if (overlay == null || coords == null) return Collections.emptyList();
        // Keyed by local tile and map function, so a scan that reports the same function on the
        // same tile twice yields one feature. LinkedHashMap keeps the order of discovery.
        Map<Integer, PoiDefinition> map = new LinkedHashMap<Integer, PoiDefinition>();
        for (int i = 0; i < overlay.length; i++) {
            byte[] data = overlay[i];
            if (data == null) continue;
            int offsetX = (coords[i] >> 8) * 64 - baseX;
            int offsetY = (coords[i] & 255) * 64 - baseY;
            context.regionLoader.scanMapFunctions(data, offsetX, offsetY, plane,
                (x, y, definition) -> addFeature(map, definition, plane, x, y));
        }
        // The caller gets a read-only copy, and setImages stores it as is.
        return Collections.unmodifiableList(new ArrayList<PoiDefinition>(map.values()));
    }

    private void addFeature(Map<Integer, PoiDefinition> map, ObjectDefinition definition, int plane, int x, int y) {
        // A map function for which the client returns null is skipped.
        if (client.getMapFunction(definition.mapFunction) == null) return;
        // Example: x 10, y 20, mapFunction 5 gives (10 * 104 + 20) << 16 | 5 = 1060 << 16 | 5 =
        // 69468165.
        int key = (x * REGION_TILES + y) << 16 | definition.mapFunction;
        if (map.containsKey(key)) return;
        String name = definition.name == null ? "" : definition.name.trim();
        // A blank name, or the literal text "null" in any case, is replaced by the table name for
        // the map function.
        if (name.isEmpty() || "null".equalsIgnoreCase(name)) name = featureName(definition.mapFunction);
        map.put(key, new PoiDefinition(baseX + x, baseY + y, plane, definition.mapFunction, name));
    }

    private static String featureName(int definitionId) {
        // Ids at or past the table's end, and null table slots, both give "Map feature"; for
        // example 5 gives "Bank" and 7 gives "Map feature".
        String name = definitionId < FEATURE_NAMES.length ? FEATURE_NAMES[definitionId] : null;
        return name == null ? "Map feature" : name;
    }

    /**
     * Point-samples the large image at every fourth pixel, offset by 2, so each output pixel takes
     * one pixel from near the middle of a 4×4 tile cell. Example: output (0,0) reads input (2,2)
     * and output (12,0) reads input (50,2), which is inside local tile 0's column.
     */
    private static Bitmap downsampleImage(Bitmap image) {
        Bitmap small = new Bitmap(MINIMAP_SIZE, MINIMAP_SIZE);
        small.transparent = image.transparent;
        for (int y = 0; y < MINIMAP_SIZE; y++) {
            int row = (y * PIXELS_PER_TILE + 2) * IMAGE_SIZE;
            for (int x = 0; x < MINIMAP_SIZE; x++)
                small.pixels[y * MINIMAP_SIZE + x] = image.pixels[row + x * PIXELS_PER_TILE + 2];
        }
        return small;
    }

    boolean hasImage() {
        return image != null;
    }

    /**
     * Unlike the other image-changing methods, this does not take the lock or bump generation. It
     * also drops the archive buffers and fetch flags, so a later tryLoad fetches them again.
     */
    void resetImage() {
        releaseImage(image);
        image = null;
        clearArchives();
    }

    private void clearArchives() {
        Arrays.fill(terrainArchives, null);
        Arrays.fill(overlayArchives, null);
        terrainLoaded = overlayLoaded = false;
    }

    private Bitmap buildOverlayImage(RegionTaskQueue.BuildContext context, int plane, boolean fullscreen) {
        Bitmap image = new Bitmap(MINIMAP_SIZE, MINIMAP_SIZE);
        image.transparent = true;
        // The outermost ring of tiles is skipped. Rows are flipped so that north is up, and tile
        // (x,y) lands at column 12 + x and row 115 - y. This is the same cell downsampleImage
        // gives that tile, so the two 128-pixel images line up.
        for (int y = 1; y < REGION_TILES - 1; y++) {
            int row = (MINIMAP_SIZE - 13 - y) * MINIMAP_SIZE;
            for (int x = 1; x < REGION_TILES - 1; x++) {
                int colour = context.regionLoader.findTopOverlay(x, y, plane);
                // Zero stays transparent. In fullscreen mode, other colours on shaded tiles are
                // dimmed, the same as applyShadows does for the large image.
                if (colour != 0 && fullscreen && TileShading.isShaded(baseX + x, baseY + y, plane)) colour = dimColor(colour);
                image.pixels[row + 12 + x] = colour;
            }
        }
        return image;
    }

    private long worldMapHash() {
        // Derived only from the region coordinates, so a rebuild of the same region gets the same
        // cacheKey.
        return Client.stringHash("world-map-" + regionX + "-" + regionY);
    }

    private void paintPlane(RegionTaskQueue.BuildContext context, int plane, int[] pixels, boolean bright) {
        for (int y = 0; y < REGION_TILES; y++) {
            // The start pixel of the tile row: the image is flipped vertically, so local y 0
            // starts at pixel row 48 + 103 * 4 = 460 and y 103 at row 48. Each x step moves right
            // by one 4-pixel cell.
            int offset = IMAGE_MARGIN + (IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE) * IMAGE_SIZE;
            for (int x = 0; x < REGION_TILES; x++) {
                if (ObjectManager.isFloorVisible(plane, context.tileFlags[plane][x][y]))
                    context.scene.drawTile(pixels, offset, plane, x, y, IMAGE_SIZE, bright);
                // Flag bit 8 on the plane above makes that plane's tile draw into this plane's
                // image as well.
                if (plane < 3 && (context.tileFlags[plane + 1][x][y] & 8) != 0)
                    context.scene.drawTile(pixels, offset, plane + 1, x, y, IMAGE_SIZE, bright);
                offset += PIXELS_PER_TILE;
            }
        }
    }

    private Bitmap buildMinimapImage(RegionTaskQueue.BuildContext context, int plane, boolean bright, boolean fullscreen) {
        Bitmap image = new Bitmap(IMAGE_SIZE, IMAGE_SIZE);
        image.cacheKey = worldMapHash();
        // Made negative so it can be told apart until shiftImage first draws it.
        if (image.cacheKey > 0L) image.cacheKey *= -1L;
        int[] pixels = image.pixels;
        // The other planes are painted first and the chosen plane last, so the chosen plane's
        // tiles overwrite theirs wherever both draw.
        for (int p = 0; p < 4; p++) {
            if (p != plane) paintPlane(context, p, pixels, bright);
        }
        paintPlane(context, plane, pixels, bright);

        if (bright) {
            // Symbols are chosen from colours sampled after all planes are painted but before the
            // wall outlines, so outlines never affect the classification.
            byte[] colours = toCoarseColors(pixels);
            paintTiles(pixels, plane, colours);
            paintObjects(pixels, context.scene, context.tileFlags, plane);
        }

        // Outline pass for the current plane and any bridge tiles above it
        for (int y = 0; y < REGION_TILES; y++) {
            for (int x = 0; x < REGION_TILES; x++) {
                if (ObjectManager.isFloorVisible(plane, context.tileFlags[plane][x][y]))
                    client.drawMinimapWalls(context.scene, pixels, y, 15658734, x, 15597568, plane, IMAGE_SIZE, false);
                if (plane < 3 && (context.tileFlags[plane + 1][x][y] & 8) != 0)
                    client.drawMinimapWalls(context.scene, pixels, y, 15658734, x, 15597568, plane + 1, IMAGE_SIZE, false);
            }
        }

        // Shadows run last, so they also dim the symbols and outlines.
        if (fullscreen) applyShadows(pixels, plane);
        return image;
    }

    private void paintTiles(int[] pixels, int plane, byte[] colours) {
        for (int x = 0; x < REGION_TILES; x++) {
            for (int y = 0; y < REGION_TILES; y++) {
                int imageX = IMAGE_MARGIN + x * PIXELS_PER_TILE;
                int imageY = IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE;
                byte colour = colours[y * REGION_TILES + x];
                // Categories 0 and 5 never get a symbol.
                if (colour == 0 || colour == 5) continue;
                // The per-tile hash is multiplied once more so that the threshold roll (bits
                // 40–47) and the variant (bits 48–49) come from mixed bits. Example: category 4
                // has threshold 58, so about 58 in 256 tiles, near 23%, get a symbol.
                long hash = hashTile(baseX + x, baseY + y, plane) * 6364136223846793005L;
                if (((hash >>> 40) & 255L) < tileThreshold(colour))
                    stampSymbol(pixels, imageX, imageY, colour, (int) (hash >>> 48) & 3);
            }
        }
    }

    /**
     * Unlike paintTiles, every tile with a matching tree object gets a symbol. The variant comes
     * from bits 48–49 of the unmultiplied hash.
     */
    private void paintObjects(int[] pixels, ObjectGrid objectManager, byte[][][] decors, int plane) {
        for (int x = 0; x < REGION_TILES; x++) {
            for (int y = 0; y < REGION_TILES; y++) {
                int colour = 0;
                if (ObjectManager.isFloorVisible(plane, decors[plane][x][y]))
                    colour = findObjectFeatureId(objectManager, plane, x, y);
                // A bridge tile's tree on the plane above replaces any found on this plane.
                if (plane < 3 && (decors[plane + 1][x][y] & 8) != 0) {
                    int above = findObjectFeatureId(objectManager, plane + 1, x, y);
                    if (above != 0) colour = above;
                }
                if (colour == 0) continue;
                stampSymbol(pixels, IMAGE_MARGIN + x * PIXELS_PER_TILE,
                    IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE,
                    colour, (int) (hashTile(baseX + x, baseY + y, plane) >>> 48) & 3);
            }
        }
    }

    private static int findObjectFeatureId(ObjectGrid objectManager, int plane, int x, int y) {
        TerrainCell cell = objectManager.tiles[plane][x][y];
        if (cell == null) return 0;
        for (int i = 0; i < cell.objectCount; i++) {
            ObjectModelDef manager = cell.objects[i];
            // Only objects whose frameStart and speed equal this cell's x and y are checked. flags
            // is the id looked up, while actors use stage.
            if (manager != null && manager.frameStart == x && manager.speed == y) {
                int type = treeKind(ObjectDefinition.forId(manager.flags));
                if (type != 0) return type;
            }
        }
        for (int i = 0; i < cell.actorCount; i++) {
            AnimatedActor entity = cell.getActor(i);
            if (entity == null) continue;
            int type = treeKind(ObjectDefinition.forId(entity.stage));
            if (type != 0) return type;
        }
        return 0;
    }

    static int treeKind(ObjectDefinition definition) {
        if (definition == null || definition.name == null) return 0;
        String name = definition.name.toLowerCase(Locale.ROOT);
        // Any name containing these words counts as no tree. "dead " needs the trailing space, so
        // a bare "dead" at the end of a name does not match.
        if (name.contains("stump") || name.contains("branch") || name.contains("sapling")
                || name.contains("seedling") || name.contains("fallen") || name.contains("felled")
                || name.contains("rotten") || name.contains("dead ")) return 0;
        // Matches are exact or end in " tree": "oak" and "oak tree" match, but "oaktree" does not.
        boolean tree = name.equals("tree") || name.endsWith(" tree") || name.equals("willow")
            || name.equals("yew") || name.equals("oak") || name.equals("maple")
            || name.equals("teak") || name.equals("mahogany");
        // Returns 2 for tree names containing pine or evergreen, 1 for other trees and 0
        // otherwise. These are the categories stampSymbol draws.
        return !tree ? 0 : name.contains("pine") || name.contains("evergreen") ? 2 : 1;
    }

    private static byte[] toCoarseColors(int[] pixels) {
        byte[] colours = new byte[REGION_TILES * REGION_TILES];
        for (int x = 0; x < REGION_TILES; x++) {
            for (int y = 0; y < REGION_TILES; y++) {
                int imageX = IMAGE_MARGIN + x * PIXELS_PER_TILE;
                int imageY = IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE;
                int r = 0, g = 0, b = 0;
                for (int i = 0; i < PIXELS_PER_TILE; i++) {
                    // Reads the inner 2×2 pixels of the 4×4 cell (offsets 1 and 2 in each
                    // direction), skipping the border. The sums are divided by 4 for the average.
                    int rgb = pixels[(imageY + (i >> 1) + 1) * IMAGE_SIZE + imageX + (i & 1) + 1];
                    r += rgb >> 16 & 255; g += rgb >> 8 & 255; b += rgb & 255;
                }
                colours[y * REGION_TILES + x] = (byte) classifyColor(r >> 2, g >> 2, b >> 2);
            }
        }
        return colours;
    }

    private static int[] sampleCenters(int[] pixels) {
        int[] centers = new int[REGION_TILES * REGION_TILES];
        for (int x = 0; x < REGION_TILES; x++)
            for (int y = 0; y < REGION_TILES; y++)
                centers[y * REGION_TILES + x] = pixels[
                    (IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE + PIXELS_PER_TILE / 2)
                        * IMAGE_SIZE + IMAGE_MARGIN + x * PIXELS_PER_TILE + PIXELS_PER_TILE / 2];
        return centers;
    }

    private static int classifyColor(int r, int g, int b) {
        // The tests run in order and the first match wins. Colours where blue leads are 5; clearly
        // red ones and near-white greys (spread under 18, minimum over 205) are 0. Mid greys fall
        // to 4 only if none of the tan (6) or green (7) tests matched.
        if (b > r + 8 && b + 8 >= g && b > 64) return 5;
        if (r > g + 24 && r > b + 24) return 0;
        int minimum = Math.min(r, Math.min(g, b)), maximum = Math.max(r, Math.max(g, b));
        if (maximum - minimum < 18 && minimum > 205) return 0;
        if (r > 142 && g > 118 && b < 190 && r >= g && r - b > 28) return 6;
        if (g > b + 8 && g > 68 && r > g - 42 && r <= g + 18 && maximum - minimum < 54) return 7;
        if (maximum - minimum < 24 && minimum >= 68 && minimum < 208) return 4;
        return 0;
    }

    // Deterministic per-tile hash used to scatter and vary the map symbols
    private static long hashTile(int x, int y, int plane) {
        long hash = 0x9e3779b97f4a7c15L;
        hash ^= x * -4417276706812531889L;
        hash ^= Long.rotateLeft(y * 2870177450012600261L, 27);
        hash ^= plane * 1609587929392839161L;
        // The multiply-xorshift steps spread every input bit across the whole value, so
        // neighbouring tiles get unrelated results.
        hash = (hash ^ hash >>> 30) * -4658895280553007687L;
        return hash ^ hash >>> 27;
    }

    /**
     * The chance, out of 256, that paintTiles stamps a tile of the category. Categories without an
     * entry return 0 and are never stamped.
     */
    private static int tileThreshold(int colour) {
        switch (colour) {
            case 4: return 58;
            case 6: return 74;
            case 7: return 88;
            default: return 0;
        }
    }

    /**
     * Draws one 4×4 symbol in the tile's cell. Categories 1 and 2 use the default outline; 4, 6
     * and 7 use a single colour for both. variant picks the shade, and for 6 also the symbol's
     * position. Any other category draws nothing.
     */
    private static void stampSymbol(int[] pixels, int imageX, int imageY, int colour, int variant) {
        int outline = 7031338;
        int fill;
        switch (colour) {
            case 1:
                fill = variant % 2 == 0 ? 3046706 : 3837759;
                break;
            case 2:
                fill = variant % 2 == 0 ? 1920814 : 2449722;
                break;
            case 4:
                fill = outline = variant == 0 ? 9276813 : variant == 1 ? 8355711 : 10132122;
                break;
            case 6:
                fill = outline = variant == 0 ? 14930851 : 12560759;
                break;
            case 7:
                fill = outline = variant % 2 == 0 ? 7175490 : 5859386;
                break;
            default: return;
        }
        for (int y = 0; y < PIXELS_PER_TILE; y++) {
            int py = imageY + y;
            // The bounds checks clip the stamp at the image edges.
            if (py < 0 || py >= IMAGE_SIZE) continue;
            for (int x = 0; x < PIXELS_PER_TILE; x++) {
                int px = imageX + x;
                if (px < 0 || px >= IMAGE_SIZE) continue;
                int index = py * IMAGE_SIZE + px;
                // Pixels still 0 (nothing painted) are left empty, so symbols never appear outside
                // drawn ground.
                if (pixels[index] == 0) continue;
                int symbol = 0;
                if (colour == 4)
                    symbol = y < 3 && x >= 1 && x <= 2 && (y != 1 || x != 1) ? fill : 0;
                else if (colour == 6)
                    symbol = y == variant % 3 + 1 && x >= variant % 2 + 1
                        && x <= variant % 2 + 2 ? fill : 0;
                else if (colour == 7)
                    symbol = x == 1 && y >= 1 && y <= 2 || x == 3 && y == 2 ? fill : 0;
                else if (colour == 2) {
                    // Category 2 draws a narrow triangle with a one-pixel trunk in outline colour.
                    // The default branch (category 1) draws a rounder crown over the same trunk.
                    symbol = y == 0 && x == 2 || y == 1 && x >= 1 && x <= 2
                        || y == 2 && x >= 1 && x <= 3 ? fill : y == 3 && x == 2 ? outline : 0;
                } else {
                    symbol = y == 0 && x >= 1 && x <= 2 || y == 1 && x >= 0 && x <= 3
                        || y == 2 && x >= 1 && x <= 2 ? fill : y == 3 && x == 2 ? outline : 0;
                }
                if (symbol != 0) pixels[index] = symbol;
            }
        }
    }

    private void applyShadows(int[] pixels, int plane) {
        for (int x = 0; x < REGION_TILES; x++) {
            for (int y = 0; y < REGION_TILES; y++) {
                if (!TileShading.isShaded(baseX + x, baseY + y, plane)) continue;
                int imageX = IMAGE_MARGIN + x * PIXELS_PER_TILE;
                int imageY = IMAGE_MARGIN + (REGION_TILES - 1 - y) * PIXELS_PER_TILE;
                for (int py = 0; py < PIXELS_PER_TILE; py++) {
                    int index = (imageY + py) * IMAGE_SIZE + imageX;
                    // Only painted pixels are dimmed, so empty margin stays 0.
                    for (int px = 0; px < PIXELS_PER_TILE; px++, index++)
                        if (pixels[index] != 0) pixels[index] = dimColor(pixels[index]);
                }
            }
        }
    }

    private static int dimColor(int colour) {
        // Green and blue are scaled by 4/5 while red moves a fifth of the way toward 255. Example:
        // 0x808080 becomes red (512 + 255) / 5 = 153, green and blue 102.
        return ((colour >> 16 & 255) * 4 + 255) / 5 << 16
            | (colour >> 8 & 255) * 4 / 5 << 8
            | (colour & 255) * 4 / 5;
    }

    public void requestLoad(OnDemandFetcher onDemand) {
        tryLoad(onDemand, false);
    }

    synchronized boolean tryLoad(OnDemandFetcher onDemand, boolean groundOnly) {
        // Returns false when the region is destroyed, already has a main image, or the requested
        // fetch was already issued. A ground-only request also returns false once a detail image
        // exists.
        if (destroyed || image != null || (groundOnly ? terrainLoaded || detailImage != null : overlayLoaded))
            return false;
        // The arrays are created lazily on first load and kept for the region's life, unless
        // destroy runs.
        if (terrainArchives == null) initArrays(onDemand);
        if (!terrainLoaded) {
            // The flag is set before fetching, so a repeat call does not re-request terrain while
            // buffers are still arriving.
            terrainLoaded = true;
            fetchArchives(onDemand, terrainIds, terrainArchives);
        }
        if (!groundOnly) {
            overlayLoaded = true;
            fetchArchives(onDemand, overlayIds, overlayArchives);
        }
        return true;
    }

    private void initArrays(OnDemandFetcher onDemand) {
        // Finds the 64-tile map squares that overlap the area, clamped to 0..255 because each
        // coordinate is packed into 8 bits. Example: regionX 400 gives floorDiv(394, 8) = 49 to
        // floorDiv(406, 8) = 50, so two columns of squares.
        int minX = Math.max(0, Math.floorDiv(regionX - 6, 8));
        int maxX = Math.min(255, Math.floorDiv(regionX + 6, 8));
        int minY = Math.max(0, Math.floorDiv(regionY - 6, 8));
        int maxY = Math.min(255, Math.floorDiv(regionY + 6, 8));
        // Each max(0, …) keeps the count from going negative after clamping; an area wholly
        // outside the range gets zero slots.
        int count = Math.max(0, maxX - minX + 1) * Math.max(0, maxY - minY + 1);
        terrainArchives = new byte[count][];
        overlayArchives = new byte[count][];
        regionCoords = new int[count];
        terrainIds = new int[count];
        overlayIds = new int[count];
        int index = 0;
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                regionCoords[index] = (x << 8) + y;
                // Archive type 0 is looked up as terrain and type 1 as object data.
                int terrainId = onDemand.lookupRegion(0, y, x);
                int overlayId = onDemand.lookupRegion(1, y, x);
                terrainIds[index] = terrainId;
                overlayIds[index] = overlayId;
                hasTerrain |= terrainId != -1;
                hasOverlay |= overlayId != -1;
                index++;
            }
        }
    }

    private void fetchArchives(OnDemandFetcher onDemand, int[] ids, byte[][] buffers) {
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // Squares with no archive, and slots already filled, are skipped, so repeated fetches
            // only cover what is still missing.
            if (id == -1 || buffers[i] != null) continue;
            buffers[i] = loader.getCachedArchive(id);
            // A cached buffer is used at once. Otherwise a request is sent only when
            // loader.trackRequest accepts it, and the reply arrives later through onArchiveLoaded.
            if (buffers[i] == null && loader.trackRequest(id, this)) onDemand.requestEntry(3, id, true);
        }
    }
}
