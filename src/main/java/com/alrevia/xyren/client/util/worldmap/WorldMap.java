/*
 * Drives a zoomable, pannable world map built from overlapping region chunks keyed by their origin
 * coordinates. Each frame, render refreshes the zoom floor, eases out pending pan, creates chunks
 * near the viewport, evicts distant ones, asks near ones to fetch and build, and then draws
 * markers, labels, the player marker, zoom buttons and a timed notice. Cache files arriving
 * through onChunkLoaded are routed to the chunks that registered for them in pendingByRequest. The
 * chunks map's monitor guards both maps, and callbacks check active and chunk identity so that
 * work for a closed map or an evicted chunk is dropped. Dump mode builds a fixed grid up front and
 * counts routed files instead of rendering.
 */
package com.alrevia.xyren.client.util.worldmap;

import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.io.cache.CacheRequest;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.tooltip.DetailedTooltip;
import com.alrevia.xyren.client.model.image.DeferredSprite;
import com.alrevia.xyren.client.render.terrain.TextureAssetManager;
import com.alrevia.xyren.client.util.minimap.MinimapPois;
import com.alrevia.xyren.client.util.minimap.PoiDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WorldMap {

    /**
     * Read once, at class load, from the xyren.worldMapTrace system property; it is off unless the
     * property is "true".
     */
    private static final boolean traceEnabled = Boolean.parseBoolean(System.getProperty(
            "xyren.worldMapTrace", "false"));

    private static final int CHUNK_TILES = 12;
    /**
     * At 8 pixels per tile, a chunk step of 12 tiles is 96 pixels. The dump grid advances by this
     * and converts back with >> 3.
     */
    private static final int CHUNK_PIXELS = CHUNK_TILES * 8;
    /**
     * Duration in milliseconds for which focusMarker keeps a marker highlighted.
     */
    private static final long TIMEOUT_MS = 3000L;
    static final int ZOOM_BUTTON_WIDTH = 48;
    static final int ZOOM_BUTTON_HEIGHT = 44;
    static final int MARGIN = 12;
    static final int SMALL_MARGIN = 4;
    /**
     * Multiplied by a button direction of -1 or +1 before it is passed to setZoom.
     */
    private static final int ZOOM_STEP = 64;

    private final Client game;
    /** Keyed by chunk origin region coordinates. */
    private final Map<Long, WorldMapRegion> chunks = new HashMap<>();
    /**
     * Maps each requested cache file id to the chunks waiting for it. onChunkLoaded removes the
     * whole list when the file arrives, so each arrival is routed once.
     */
    private final Map<Integer, List<WorldMapRegion>> pendingByRequest = new HashMap<>();
    private final MapView view = new MapView();
    private final boolean dumpMode;
    /**
     * Fixed at construction, so the help notice shows only during the first five seconds after the
     * map opens.
     */
    private final long noticeExpiry = System.currentTimeMillis() + 5000L;
    private int chunkCount;
    private int dumpedCount;
    /**
     * Volatile so that onChunkLoaded can take a cheap unlocked early exit. Every mutating path
     * still re-checks it while holding the chunks lock.
     */
    private volatile boolean active = true;

    /**
     * Pan distance requested but not yet applied to the view. applyPanMomentum drains it over
     * several frames instead of jumping.
     */
    private float panX;
    private float panY;
    private PoiDefinition selectedMarker;
    private long selectedUntil;
    private DeferredSprite zoomInIcon;
    private DeferredSprite zoomInActiveIcon;
    private DeferredSprite zoomOutIcon;
    private DeferredSprite zoomOutActiveIcon;

    static void trace(String message) {
        if (traceEnabled) {
            System.out.println("[WorldMap] " + message);
        }
    }

    /**
     * Puts originX in the high 32 bits and the zero-extended low 32 bits of originY in the low
     * half, so a negative Y cannot sign-extend over X. For example, (1, -1) gives
     * 0x00000001FFFFFFFF.
     */
    private static long chunkKey(int originX, int originY) {
        return ((long) originX << 32) ^ (originY & 0xffffffffL);
    }

    // Interactive map: centered on the player, viewport = full screen.
    public WorldMap(Client game) {
        this.game = game;
        this.dumpMode = false;
        // Subtracts 6 from the local position and shifts right by 7 (dividing by 128) to get a
        // tile offset, then adds the base tile. drawPlayerMarker uses the same formula.
        int px = Client.baseX + ((Client.localPlayer.x - 6) >> 7);
        int py = Client.baseY + ((Client.localPlayer.y - 6) >> 7);
        this.view.centerOn(px, py);
        this.view.setViewport(0, 0, Client.viewWidth, Client.viewHeight);
        trace("opened player=" + px + "/" + py);
    }

    // When dumping, creates a fixed grid of chunks covering the whole world.
    public WorldMap(Client game, boolean dumpMode) {
        this.game = game;
        this.dumpMode = dumpMode;
        this.view.centerOn(0, 0);
        this.view.setViewport(0, 0, Client.viewWidth, Client.viewHeight);

        if (dumpMode) {
            // The grid has 63 columns (x = 0..5952) and 146 rows (y = 0..14016 is cut at 14000, so
            // 0..13920), giving 9198 chunks. Origins start at -6 and step by 12, so x = 96 gives
            // originX 6.
            for (int x = 0; x <= 6000; x += CHUNK_PIXELS) {
                for (int y = 0; y <= 14000; y += CHUNK_PIXELS) {
                    int originX = (x >> 3) - 6;
                    int originY = (y >> 3) - 6;
                    long key = chunkKey(originX, originY);
                    WorldMapRegion chunk = new WorldMapRegion(game, key, originX, originY, this);
                    chunks.put(key, chunk);
                    chunk.loadFiles(game.onDemand);
                    chunkCount++;
                }
            }
        }
    }

    /**
     * Ignores the request if the map is closed or if another object (or nothing) now sits under
     * the chunk's key. This keeps evicted chunks out of the routing table.
     */
    public void addPending(int requestFile, WorldMapRegion chunk) {
        synchronized (chunks) {
            if (!active || chunks.get(chunk.getCacheKey()) != chunk) {
                return;
            }
            List<WorldMapRegion> waiting = pendingByRequest.get(requestFile);
            if (waiting == null) {
                waiting = new LinkedList<>();
                pendingByRequest.put(requestFile, waiting);
            }
            // The membership check prevents one chunk from receiving onFileLoaded twice when the
            // same file arrives.
            if (!waiting.contains(chunk)) {
                waiting.add(chunk);
            }
        }
    }

    public void setBounds(int x, int y, int width, int height) {
        if (!active) {
            return;
        }
        this.view.setViewport(x, y, width, height);
    }

    public boolean isOnScreen(int x, int y) {
        return active && this.view.containsTile(x, y);
    }

    /**
     * Converts the mouse delta through the view and only accumulates it. The actual movement
     * happens in applyPanMomentum during render.
     */
    public void pan(int mouseDeltaX, int mouseDeltaY) {
        if (!active) {
            return;
        }
        this.panX += this.view.deltaXToOffset(mouseDeltaX);
        this.panY += this.view.deltaYToOffset(mouseDeltaY);
    }

    public void panByPercent(int pxX, int pxY) {
        if (!active) {
            return;
        }
        // Divides by the zoom percent, so a 10-pixel request adds 5 at zoom 200 and 20 at zoom 50.
        this.panX += pxX * 100f / this.view.getZoom();
        this.panY += pxY * 100f / this.view.getZoom();
    }

    public void centerOn(int tileX, int tileY) {
        if (!active) {
            return;
        }
        // Pending pan is cleared so leftover momentum cannot drift the view away from the new
        // center.
        this.panX = 0f;
        this.panY = 0f;
        this.view.centerOn(tileX, tileY);
    }

    public void focusMarker(PoiDefinition marker) {
        if (marker == null) {
            return;
        }
        // If the map is closed, centerOn does nothing but the marker is still recorded as
        // selected.
        centerOn(marker.worldX, marker.worldY);
        this.selectedMarker = marker;
        this.selectedUntil = System.currentTimeMillis() + TIMEOUT_MS;
    }

    public int getChunkCount() {
        return chunkCount;
    }

    public int getDumpedCount() {
        return dumpedCount;
    }

    public boolean isDumpMode() {
        return dumpMode;
    }

    public int getZoomLevel() {
        // Refreshes the minimum zoom for the current admin state before the value is read.
        applyZoomLimit();
        return view.getZoom();
    }

    /**
     * A second call returns at once. Clearing active under the lock makes every later callback,
     * load and pending registration a no-op.
     */
    public void close() {
        synchronized (chunks) {
            if (!active) {
                return;
            }
            active = false;
            int released = chunks.size();
            for (WorldMapRegion chunk : chunks.values()) {
                chunk.destroy();
            }
            chunks.clear();
            pendingByRequest.clear();
            // The four sprites are created lazily in drawZoomControls, so they are released here
            // even if they were never drawn.
            TextureAssetManager.queueSpriteRelease(zoomInIcon);
            TextureAssetManager.queueSpriteRelease(zoomInActiveIcon);
            TextureAssetManager.queueSpriteRelease(zoomOutIcon);
            TextureAssetManager.queueSpriteRelease(zoomOutActiveIcon);
            panX = 0f;
            panY = 0f;
            trace("closed releasedChunks=" + released);
        }
    }

    /**
     * The identity comparison rejects a chunk that was evicted and replaced by a new object under
     * the same key.
     */
    boolean isCurrent(WorldMapRegion chunk) {
        synchronized (chunks) {
            return active && chunks.get(chunk.getCacheKey()) == chunk;
        }
    }

    boolean tryLoadImage(WorldMapRegion chunk, DeferredSprite image, int imageId) {
        synchronized (chunks) {
            return active && chunks.get(chunk.getCacheKey()) == chunk
                    && chunk.acceptImage(image, imageId);
        }
    }

    /**
     * Forwards the status to onBuildFailed only for a chunk that is still current. Stale chunks
     * are ignored.
     */
    void applyLoad(WorldMapRegion chunk, int status) {
        synchronized (chunks) {
            if (active && chunks.get(chunk.getCacheKey()) == chunk) {
                chunk.onBuildFailed(status);
            }
        }
    }

    public void refreshChunks() {
        synchronized (chunks) {
            for (WorldMapRegion chunk : chunks.values()) {
                chunk.invalidate();
            }
        }
    }

    /**
     * Each chunk covers 104 tiles from its origin, while origins are 12 tiles apart, so one tile
     * lies inside several overlapping chunks and all of them are invalidated.
     */
    public void invalidateAt(int tileX, int tileY) {
        synchronized (chunks) {
            for (WorldMapRegion chunk : chunks.values()) {
                if (tileX >= chunk.getOriginX() && tileX < chunk.getOriginX() + 104
                        && tileY >= chunk.getOriginY() && tileY < chunk.getOriginY() + 104) {
                    chunk.invalidate();
                }
            }
        }
    }

    boolean hasAlternateInput() {
        return Client.alternateInput;
    }

    boolean hasCursorInput() {
        return Client.cursorInput;
    }

    /**
     * May arrive after the map was closed.
     */
    public void onChunkLoaded(CacheRequest cacheRequest) {
        // An unlocked fast path for late arrivals. active is checked again under the lock, because
        // close may run in between.
        if (!active) {
            return;
        }
        synchronized (chunks) {
            if (!active) {
                return;
            }
            // Removing the entry, rather than getting it, means a repeated arrival for the same
            // file finds no list and returns.
            List<WorldMapRegion> waiting = pendingByRequest.remove(cacheRequest.file);
            if (waiting == null) {
                return;
            }
            for (WorldMapRegion chunk : waiting) {
                chunk.onFileLoaded(cacheRequest, dumpMode);
            }
            // Only files that had waiting chunks are counted. The finish message and callback fire
            // once, when the count reaches exactly 4456.
            if (dumpMode) {
                dumpedCount++;
                if (dumpedCount == 4456) {
                    game.pushMessage("[MapDumper]: finished.");
                    Client.onMapDumpFinished();
                }
            }
        }
    }

    // --- Coordinate conversion ---

    public int worldToScreenX(int tileX) {
        return view.tileToScreenX(tileX);
    }

    public int worldToScreenY(int tileY) {
        return view.tileToScreenY(tileY);
    }

    public int screenToWorldX(int screenX) {
        return view.screenToTileX(screenX);
    }

    public int screenToWorldY(int screenY) {
        return view.screenToTileY(screenY);
    }

    // --- Input ---

    /**
     * Handles a mouse button press on the map.
     */
    public void handleClick(int x, int y, int panelId) {
        if (!active) {
            return;
        }
        // Panel 0 is never handled, and clicks outside the viewport are discarded before button
        // hit-testing.
        if (panelId == 0 || !isOnScreen(x, y)) {
            return;
        }
        // Zoom buttons take priority, so a right-button press over them never adds the admin menu
        // options.
        if (handleZoomButton(x, y, panelId)) {
            return;
        }
        if (panelId == 2 && this.game.isAdmin()) {
            int tileX = screenToWorldX(x);
            int tileY = screenToWorldY(y);
            // Both options carry the tile under the cursor as their arguments. The numbers 515 and
            // 1712 are passed to addMenuOption unchanged.
            this.game.addMenuOption("Teleport to @lre@" + tileX + "@whi@/@lre@" + tileY, 515, tileX, tileY);
            this.game.addMenuOption("Get coords @lre@" + tileX + "@whi@/@lre@" + tileY, 1712, tileX, tileY);
        }
    }

    public boolean handleZoomButton(int x, int y, int panelId) {
        // Returns false in dump mode or for any panel other than 1 or 2, so those clicks fall
        // through to the caller.
        if (!active || dumpMode || panelId != 1 && panelId != 2) {
            return false;
        }
        int direction = zoomButtonAt(x, y);
        if (direction == 0) {
            return false;
        }
        // Panel 2 over a button is consumed (returns true) without zooming. Panel 1 cancels
        // pending pan, then zooms by one signed step.
        if (panelId == 1) {
            panX = 0f;
            panY = 0f;
            setZoom(direction * ZOOM_STEP);
        }
        return true;
    }

    // --- Rendering ---

    public void render() {
        if (dumpMode || !active) {
            return;
        }
        // The zoom floor and pan easing run before loadChunks so that chunk coverage is computed
        // for this frame's zoom and position.
        applyZoomLimit();
        applyPanMomentum();
        loadChunks();
        updateChunks();
        drawMarkers();
        if (Client.showMapLabels) {
            drawLabels();
        }
        if (Client.showPlayerMarker) {
            drawPlayerMarker();
        }
        drawZoomControls();
        if (System.currentTimeMillis() < noticeExpiry) {
            drawNotice();
        }
    }

    private void drawNotice() {
        int y = view.getViewY() + SMALL_MARGIN;
        String info = "World Map\n"
                + "Use camera controls or drag to navigate.\n"
                + "Zoom with the + / - buttons, mouse wheel or pinch gesture.\n";
        game.tooltips.add(new DetailedTooltip(view.getCenterX(), y, info, true, true));
    }

    /**
     * Works in three passes over a copy of the chunks. Iterating the copy lets removeChunk change
     * the map without a ConcurrentModificationException.
     */
    private void updateChunks() {
        synchronized (chunks) {
            int chunkScreenSize = view.getScaledMapSize();
            List<WorldMapRegion> sorted = new ArrayList<>(chunks.values());
            for (Iterator<WorldMapRegion> it = sorted.iterator(); it.hasNext(); ) {
                WorldMapRegion chunk = it.next();
                int screenX = view.chunkToScreenX(chunk.getOriginX());
                int screenY = view.chunkToScreenY(chunk.getOriginY());
                // Chunks are kept within a margin of two chunk sizes, wider than the one-chunk
                // margin loadChunks creates within. A chunk just past the creation edge is
                // therefore not destroyed and recreated every frame.
                if (!view.isVisibleRect(screenX, screenY, chunkScreenSize, chunkScreenSize * 2)) {
                    it.remove();
                    removeChunk(chunk);
                }
            }
            // Orders chunks by view.distanceSquared of their screen positions. Screen positions
            // are recomputed in each comparison rather than cached.
            Collections.sort(sorted, new Comparator<WorldMapRegion>() {
                @Override
                public int compare(WorldMapRegion a, WorldMapRegion b) {
                    int aX = view.chunkToScreenX(a.getOriginX());
                    int aY = view.chunkToScreenY(a.getOriginY());
                    int bX = view.chunkToScreenX(b.getOriginX());
                    int bY = view.chunkToScreenY(b.getOriginY());
                    return Long.compare(view.distanceSquared(aX, aY, chunkScreenSize),
                            view.distanceSquared(bX, bY, chunkScreenSize));
                }
            });
            for (WorldMapRegion chunk : sorted) {
                int screenX = view.chunkToScreenX(chunk.getOriginX());
                int screenY = view.chunkToScreenY(chunk.getOriginY());
                // Only chunks within half a chunk of the viewport fetch files and schedule builds,
                // and nearer chunks are asked first.
                if (view.isVisibleRect(screenX, screenY, chunkScreenSize, chunkScreenSize / 2)) {
                    chunk.requestFiles(game.onDemand);
                    chunk.scheduleBuild();
                }
            }
            // Walks the sorted list backwards, farthest first, and calls setZoom only for chunks
            // that overlap the viewport with no margin.
            for (int i = sorted.size() - 1; i >= 0; i--) {
                WorldMapRegion chunk = sorted.get(i);
                int screenX = view.chunkToScreenX(chunk.getOriginX());
                int screenY = view.chunkToScreenY(chunk.getOriginY());
                if (view.isVisibleRect(screenX, screenY, chunkScreenSize, 0)) {
                    chunk.setZoom(screenX, screenY, view.getZoom());
                }
            }
        }
    }

    /**
     * The caller must hold the chunks lock. Every pending list is scanned so that the destroyed
     * chunk receives no later file callbacks, and lists left empty are dropped.
     */
    private void removeChunk(WorldMapRegion chunk) {
        chunk.destroy();
        chunks.remove(chunk.getCacheKey());
        for (Iterator<Map.Entry<Integer, List<WorldMapRegion>>> it = pendingByRequest.entrySet().iterator();
             it.hasNext(); ) {
            Map.Entry<Integer, List<WorldMapRegion>> entry = it.next();
            entry.getValue().remove(chunk);
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    private void drawMarkers() {
        // Markers are hidden below zoom 80.
        if (view.getZoom() < 80) {
            return;
        }
        long now = System.currentTimeMillis();
        // An expired highlight is cleared lazily here rather than by a timer.
        if (selectedMarker != null && now >= selectedUntil) {
            selectedMarker = null;
        }
        for (PoiDefinition marker : MinimapPois.getTeleports()) {
            int screenX = view.tileToScreenX(marker.worldX);
            int screenY = view.tileToScreenY(marker.worldY);
            if (!view.containsTile(screenX, screenY)) {
                continue;
            }
            int color = markerColor(marker.type);
            boolean selected = marker == selectedMarker;
            // Hovering means the mouse is within 6 pixels of the marker point on both axes, a
            // 13-by-13 square.
            boolean hovered = Math.abs(game.mouseX - screenX) <= 6 && Math.abs(game.mouseY - screenY) <= 6;
            drawMarker(marker, screenX, screenY, color, selected);
            if (selected || hovered) {
                game.regularFont.drawCenteredText(color, screenX, marker.getLabel(), screenY - 14, true);
            }
            if (hovered) {
                game.tooltips.add(new DetailedTooltip(screenX + 4, screenY - 34, marker.getLabel(), false, true));
            }
        }
        // A focused marker that is not a teleport is drawn separately, so focusMarker can
        // highlight any point of interest.
        if (selectedMarker != null && !MinimapPois.getTeleports().contains(selectedMarker)) {
            int screenX = view.tileToScreenX(selectedMarker.worldX);
            int screenY = view.tileToScreenY(selectedMarker.worldY);
            if (view.containsTile(screenX, screenY)) {
                int color = markerColor(selectedMarker.type);
                drawMarker(selectedMarker, screenX, screenY, color, true);
                game.regularFont.drawCenteredText(color, screenX, selectedMarker.getLabel(), screenY - 14, true);
            }
        }
    }

    private void drawMarker(PoiDefinition marker, int screenX, int screenY, int color, boolean selected) {
        DeferredSprite icon = game.getMarkerIcon(marker.type);
        // Icons with no size fall through to the drawn square. This also covers sprites that are
        // not ready yet, if their width is still 0.
        if (icon != null && icon.width > 0 && icon.height > 0) {
            int width = Math.max(1, icon.width);
            int height = Math.max(1, icon.height);
            if (selected) {
                // Draw.fillRect takes height, y, x, color, width in that order.
                Draw.fillRect(height + 4, screenY - height / 2 - 2, screenX - width / 2 - 2, 0xC59B3A, width + 4);
            }
            icon.drawAt(screenX - width / 2, screenY - height / 2);
            return;
        }
        // The fallback draws a black square with the marker color inset by 1 pixel: 6x6 around 4x4
        // normally, and 8x8 around 6x6 when selected.
        int radius = selected ? 4 : 3;
        Draw.fillRect(radius * 2, screenY - radius, screenX - radius, 0, radius * 2);
        Draw.fillRect(radius * 2 - 2, screenY - radius + 1, screenX - radius + 1, color, radius * 2 - 2);
    }

    private static int markerColor(int type) {
        if (type == MinimapPois.TYPE_DUNGEON) {
            return 0xFF5555;
        }
        if (type == MinimapPois.TYPE_BANK) {
            return 0xC59B3A;
        }
        if (type == MinimapPois.TYPE_ALTAR) {
            return 0x66AAFF;
        }
        if (type == MinimapPois.TYPE_FURNACE) {
            return 0xFFAA33;
        }
        if (type == MinimapPois.TYPE_FERRY) {
            return 0x33DDCC;
        }
        if (type == MinimapPois.TYPE_BOSS) {
            return 0xC266FF;
        }
        if (type == MinimapPois.TYPE_WORKSHOP) {
            return 0x66DD66;
        }
        // Any type not matched above is drawn white.
        return 0xFFFFFF;
    }

    private void drawLabels() {
        int minLevel;
        int maxLevel;
        // Zoom below 40 shows only level-2 labels, 40 to 79 shows levels 1 and 2, and 80 or above
        // shows levels 0 and 1.
        if (view.getZoom() < 40) {
            minLevel = 2;
            maxLevel = 2;
        } else if (view.getZoom() < 80) {
            minLevel = 1;
            maxLevel = 2;
        } else {
            minLevel = 0;
            maxLevel = 1;
        }
        for (NamedPosition position : MapLabels.positions) {
            if (position.getLevel() >= minLevel && position.getLevel() <= maxLevel) {
                int screenX = view.tileToScreenX(position.getX());
                int screenY = view.tileToScreenY(position.getY());
                if (!view.containsTile(screenX, screenY)) {
                    continue;
                }
                int color = position.getLevel() == 2 ? 0xCC9900 : 0xFFFFFF;
                String[] parts = position.getName().split("/");
                for (String part : parts) {
                    game.regularFont.drawCenteredText(color, screenX, part, screenY, true);
                    screenY += 14;
                }
            }
        }
    }

    private void drawPlayerMarker() {
        int tileX = Client.baseX + ((Client.localPlayer.x - 6) >> 7);
        int tileY = Client.baseY + ((Client.localPlayer.y - 6) >> 7);
        int screenX = view.tileToScreenX(tileX);
        int screenY = view.tileToScreenY(tileY);
        DeferredSprite icon = game.playerIcons[0];
        if (icon == null) {
            return;
        }
        int halfWidth = Math.max(4, icon.width / 2);
        int halfHeight = Math.max(4, icon.height / 2);
        // The marker is clamped to the viewport, inset by half the icon size (at least 4), so it
        // sticks to the edge when the player is off screen. clamp returns the lower bound if the
        // viewport is smaller than the icon.
        screenX = clamp(screenX, view.getViewX() + halfWidth, view.getViewX() + view.getWidth() - halfWidth);
        screenY = clamp(screenY, view.getViewY() + halfHeight, view.getViewY() + view.getHeight() - halfHeight);
        // Blinks with a cycle of 30 ticks, visible for 15 and hidden for 15. The tooltip is added
        // on every frame regardless.
        if (Client.tickCount % 30 < 15) {
            icon.drawAt(screenX - halfWidth, screenY - halfHeight);
        }
        game.tooltips.add(new DetailedTooltip(screenX + 4, screenY - 34, "You are here", false, true));
    }

    public void setZoom(int zoomLevel) {
        if (!active) {
            return;
        }
        // The floor is refreshed first so that adjustZoom respects the current admin state.
        applyZoomLimit();
        view.adjustZoom(zoomLevel);
    }

    private void applyZoomLimit() {
        // Admins may zoom out to 10; everyone else stops at 32.
        view.setMinZoom(game.isAdmin() ? 10 : 32);
    }

    private boolean hasZoomControls() {
        // Needs a viewport at least 72 wide (48 + 2*12) and 116 tall (2*44 + 4 + 2*12).
        return view.getWidth() >= ZOOM_BUTTON_WIDTH + MARGIN * 2
                && view.getHeight() >= ZOOM_BUTTON_HEIGHT * 2 + SMALL_MARGIN + MARGIN * 2;
    }

    private int zoomButtonX() {
        return view.getViewX() + view.getWidth() - MARGIN - ZOOM_BUTTON_WIDTH;
    }

    /**
     * Direction +1 is the bottom button and -1 sits above it by 48 pixels. For a viewport at y 0
     * and 600 tall, this gives 544 and 496.
     */
    private int zoomButtonY(int direction) {
        return view.getViewY() + view.getHeight() - MARGIN - ZOOM_BUTTON_HEIGHT
                - (direction < 0 ? ZOOM_BUTTON_HEIGHT + SMALL_MARGIN : 0);
    }

    /**
     * Returns -1 for the upper zoom-in button, +1 for the lower zoom-out button and 0 elsewhere,
     * matching the signed step used by handleZoomButton.
     */
    private int zoomButtonAt(int x, int y) {
        if (!hasZoomControls() || !view.containsTile(x, y)) {
            return 0;
        }
        if (x < zoomButtonX() || x >= zoomButtonX() + ZOOM_BUTTON_WIDTH) {
            return 0;
        }
        int zoomInY = zoomButtonY(-1);
        if (y >= zoomInY && y < zoomInY + ZOOM_BUTTON_HEIGHT) {
            return -1;
        }
        int zoomOutY = zoomButtonY(1);
        if (y >= zoomOutY && y < zoomOutY + ZOOM_BUTTON_HEIGHT) {
            return 1;
        }
        return 0;
    }

    private void drawZoomControls() {
        if (!hasZoomControls()) {
            return;
        }
        // All four sprites are created together on the first draw. close queues them for release.
        if (zoomInIcon == null) {
            zoomInIcon = new DeferredSprite("GE/new_30", 1.2f, 44f / 36f, true);
            zoomInActiveIcon = new DeferredSprite("GE/new_31", 1.2f, 44f / 36f, true);
            zoomOutIcon = new DeferredSprite("GE/new_27", 2f, 2f, true);
            zoomOutActiveIcon = new DeferredSprite("GE/new_29", 2f, 2f, true);
        }
        int hovered = zoomButtonAt(game.mouseX, game.mouseY);
        // The zoomIn pair serves as the button background for both buttons. zoomOutIcon is the
        // glyph on the upper button and zoomOutActiveIcon the glyph on the lower one.
        drawZoomButton(-1, zoomOutIcon, hovered);
        drawZoomButton(1, zoomOutActiveIcon, hovered);
        game.regularFont.drawCenteredText(0xFFFFFF, zoomButtonX() + ZOOM_BUTTON_WIDTH / 2,
                view.getZoom() + "%", zoomButtonY(-1) - 7, true);
    }

    private void drawZoomButton(int direction, DeferredSprite icon, int hovered) {
        int buttonX = zoomButtonX();
        int buttonY = zoomButtonY(direction);
        // The upper button reaches its limit at 200 and the lower one at the admin-dependent
        // floor. Equality is required, so a button dims only when the zoom is exactly at its
        // limit.
        int limit = direction < 0 ? 200 : (game.isAdmin() ? 10 : 32);
        boolean enabled = view.getZoom() != limit;
        boolean isHovered = hovered == direction;
        int alpha = enabled ? 255 : 110;
        (isHovered && enabled ? zoomInActiveIcon : zoomInIcon).drawAlpha(buttonX, buttonY, alpha);
        icon.drawAlpha(buttonX + 11, buttonY + 9, alpha);
        if (isHovered) {
            String text = direction < 0 ? "Zoom in" : "Zoom out";
            game.tooltips.add(new DetailedTooltip(buttonX, buttonY - 34,
                    enabled ? text : text + " (limit reached)", false, true));
        }
    }

    private void applyPanMomentum() {
        // Time scale is clamped to [0.05, 4] and damping is halved on mobile. With damping 0.25
        // and scale 1, a pan of 100 moves 25, then 18.75, and so on.
        float snapSpeed = Math.max(0.05f, Math.min(4f, (float) Client.timeScale));
        float damping = com.alrevia.xyren.client.render.terrain.RenderSettings.isMobilePlatform() ? 0.125f : 0.25f;
        // Pending distances of 1 or less snap to zero instead of creeping forever.
        if (Math.abs(panX) > 1f) {
            float stepX = stepPan(panX, damping, snapSpeed);
            view.shift(stepX, 0f);
            panX -= stepX;
        } else {
            panX = 0f;
        }
        if (Math.abs(panY) > 1f) {
            float stepY = stepPan(panY, damping, snapSpeed);
            view.shift(0f, stepY);
            panY -= stepY;
        } else {
            panY = 0f;
        }
    }

    private static float stepPan(float distance, float damping, float slop) {
        float magnitude = Math.abs(distance);
        // Moves a fraction of the remaining distance, at least 1 and never past it. For -2 with
        // damping 0.25 and slop 1, 0.5 is raised to 1, so the result is -1.
        float step = Math.min(Math.max(magnitude * damping * slop, 1f), magnitude);
        return Math.signum(distance) * step;
    }

    public void loadChunks() {
        if (dumpMode || !active) {
            return;
        }
        // With an 800-pixel width at zoom 100 this gives 100. Then ceil(100 / 96) + 2 = 4, so 9
        // columns are scanned from -4 to 4.
        int mapWidth = (int) Math.ceil(view.getWidth() * 100D / (8D * view.getZoom()));
        int mapHeight = (int) Math.ceil(view.getHeight() * 100D / (8D * view.getZoom()));
        int chunkRadiusX = (int) Math.ceil(mapWidth / (double) CHUNK_PIXELS) + 2;
        int chunkRadiusY = (int) Math.ceil(mapHeight / (double) CHUNK_PIXELS) + 2;
        int centerX = view.getCenterRegionX();
        int centerY = view.getCenterRegionY();
        int chunkScreenSize = view.getScaledMapSize();
        synchronized (chunks) {
            for (int y = -chunkRadiusY; y <= chunkRadiusY; y++) {
                for (int x = -chunkRadiusX; x <= chunkRadiusX; x++) {
                    int originX = centerX + x * CHUNK_TILES;
                    int originY = centerY + y * CHUNK_TILES;
                    int regionX = (originX - 6) * 8;
                    int regionY = (originY - 6) * 8;
                    int screenX = view.chunkToScreenX(regionX);
                    int screenY = view.chunkToScreenY(regionY);
                    // Only candidates within one chunk size of the viewport are created. Existing
                    // keys are left untouched, so repeated frames add nothing new.
                    if (!view.isVisibleRect(screenX, screenY, chunkScreenSize, chunkScreenSize)) {
                        continue;
                    }
                    long key = chunkKey(originX, originY);
                    if (!chunks.containsKey(key)) {
                        chunks.put(key, new WorldMapRegion(game, key, originX, originY, this));
                    }
                }
            }
        }
    }

    private static int clamp(int value, int min, int max) {
        // An inverted range returns min instead of letting Math.max and Math.min pick an edge
        // arbitrarily.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
