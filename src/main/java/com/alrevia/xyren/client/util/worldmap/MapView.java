/*
 * Holds the map's screen viewport, a pan offset and an integer zoom percentage, and converts
 * between tile coordinates and screen pixels. The offset is stored in units of four per tile, so
 * centerOn multiplies by 4 and the tile getters multiply by 0.25. At zoom 100, one offset unit is
 * one pixel. Screen y grows downward while tile y grows upward, which is why every y conversion
 * flips the sign. Every conversion uses the screen centre taken from the viewport, so setViewport
 * must be called before converting.
 */
package com.alrevia.xyren.client.util.worldmap;

/**
 * Owns viewport geometry and screen/world coordinate conversion for the world map.
 */
final class MapView
{
    static final int DEFAULT_ZOOM = 32;
    static final int MIN_ZOOM = 10;
    static final int MAX_ZOOM = 200;

    static final int MAP_SIZE = 512;
    static final int REGION_SIZE = 104;
    static final int EDGE_PADDING = 12;

    /**
     * Screen rectangle of the map. Width and height start at 1, and setViewport never lets them
     * drop below 1.
     */
    private int left;
    private int top;
    private int width = 1;
    private int height = 1;

    private float offsetX;
    private float offsetY;
    /**
     * Zoom starts at 100, and adjustZoom and setMinZoom keep it within minZoom..MAX_ZOOM; minZoom
     * itself stays between MIN_ZOOM and DEFAULT_ZOOM.
     */
    private int zoom = 100;
    private int minZoom = DEFAULT_ZOOM;

    void setViewport(final int x, final int y, final int width, final int height)
    {
        this.left = x;
        this.top = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    void centerOn(final int tileX, final int tileY)
    {
        offsetX = tileX * 4F;
        offsetY = tileY * 4F;
    }

    void shift(final float x, final float y)
    {
        this.offsetX += x;
        this.offsetY += y;
    }

    /**
     * Dragging right by dx pixels moves the offset left by dx*100/zoom units, so the content
     * follows the pointer; at zoom 50, a 10-pixel drag right shifts offsetX by -20. The y version
     * is not negated, because screen y already runs opposite to tile y.
     */
    float deltaXToOffset(final float dx)
    {
        return -dx * 100F / zoom;
    }

    float deltaYToOffset(final float dy)
    {
        return dy * 100F / zoom;
    }

    void pan(final float dx, final float dy)
    {
        shift(deltaXToOffset(dx), deltaYToOffset(dy));
    }

    int tileToScreenX(final float tileX)
    {
        // Example at zoom 100 after centerOn(3200, 3200): offsetX is 12800, so tile x 3201 lands 4
        // pixels right of the viewport centre, and tile y 3201 lands 4 pixels above it.
        return Math.round(getCenterX() + ((tileX * 4F) - offsetX) * zoom / 100F);
    }

    int tileToScreenY(final float tileY)
    {
        return Math.round(getCenterY() - ((tileY * 4F) - offsetY) * zoom / 100F);
    }

    int screenToTileX(final int x)
    {
        // Inverse of tileToScreenX, rounded to the nearest tile. With the same setup, a pixel 4
        // right of the centre gives (12800 + 4) * 0.25 = 3201.
        return Math.round((offsetX + ((x - getCenterX()) * 100F / zoom)) * 0.25F);
    }

    int screenToTileY(final int y)
    {
        return Math.round((offsetY - ((y - getCenterY()) * 100F / zoom)) * 0.25F);
    }

    int chunkToScreenX(final int chunkX)
    {
        // Moves the chunk origin 12 tiles left. Because y is flipped, the y partner uses the row
        // 104 + 12 tiles above chunkY, so the pair gives the screen top-left corner of a padded
        // square around the chunk.
        return tileToScreenX(chunkX - EDGE_PADDING);
    }

    int chunkToScreenY(final int chunkY)
    {
        return tileToScreenY(chunkY + REGION_SIZE + EDGE_PADDING);
    }

    int getScaledMapSize()
    {
        // Integer division truncates, so at zoom 32 this is 512 * 32 / 100 = 163.
        return Math.max(1, MAP_SIZE * zoom / 100);
    }

    boolean isVisibleRect(final int x, final int y, final int size, final int padding)
    {
        // Overlap test for a square of side size at screen position (x, y) against the viewport,
        // enlarged by padding on every side; squares that only touch an edge count as visible.
        return x + size >= left - padding
            && y + size >= top - padding
            && x <= left + width + padding
            && y <= top + height + padding;
    }

    boolean containsTile(final int x, final int y)
    {
        // Half-open test against the viewport's screen bounds: the right and bottom edges lie
        // outside.
        return x >= left && y >= top && x < left + width && y < top + height;
    }

    long distanceSquared(final int anchorX, final int anchorY, final int size)
    {
        // Squared pixel distance from the viewport centre to the square's centre, computed as a
        // long so that squaring large offsets cannot overflow an int.
        long dx = anchorX + size / 2L - getCenterX();
        long dy = anchorY + size / 2L - getCenterY();
        return dx * dx + dy * dy;
    }

    boolean adjustZoom(final int wheelRotation)
    {
        if (wheelRotation == 0)
        {
            return false;
        }

        // factor is 1 - rotation/640, so one notch of 1 gives 0.9984375 and one notch of -1 gives
        // 1.0015625; positive rotation therefore zooms out. At zoom 100, both products round back
        // to 100, and the step below turns them into 99 and 101.
        final float factor = 1F - ((float)wheelRotation / 5F) / 128F;
        int scaled = Math.round(zoom * factor);
        if (scaled == zoom)
        {
            // Rounding would cancel a small step, so move by at least one zoom unit.
            scaled -= Integer.signum(wheelRotation);
        }
        // When zoom is already at a limit, for example zooming out at minZoom, clamping leaves it
        // unchanged and false reports that nothing moved.
        final int next = clamp(scaled, minZoom, MAX_ZOOM);
        if (next == zoom)
        {
            return false;
        }

        zoom = next;
        return true;
    }

    void setMinZoom(final int value)
    {
        // Clamps the new value to 10..32 first; if minZoom ends up above the current zoom, zoom is
        // pulled up to it.
        minZoom = clamp(value, MIN_ZOOM, DEFAULT_ZOOM);
        zoom = clamp(zoom, minZoom, MAX_ZOOM);
    }

    int getCenterRegionX()
    {
        return toRegion(getOffsetTileX());
    }

    int getCenterRegionY()
    {
        return toRegion(getOffsetTileY());
    }

    private static int toRegion(final float tile)
    {
        // Rounds the tile, adds 44, takes the floor of dividing by 96 and multiplies by 12, so the
        // result is always a multiple of 12; floorDiv makes negative values round downward. Tile
        // 3200 gives floorDiv(3244, 96) = 33, so 396, and every tile from 3124 through 3219 maps
        // to 396.
        return Math.floorDiv(Math.round(tile) - 4 + 48, 96) * 12;
    }

    float getOffsetTileX()
    {
        return offsetX * 0.25F;
    }

    float getOffsetTileY()
    {
        return offsetY * 0.25F;
    }

    int getViewX()
    {
        return left;
    }

    int getViewY()
    {
        return top;
    }

    int getWidth()
    {
        return width;
    }

    int getHeight()
    {
        return height;
    }

    int getCenterX()
    {
        // Integer halving: for an even width, the centre is the right-hand of the two middle
        // pixels.
        return left + width / 2;
    }

    int getCenterY()
    {
        return top + height / 2;
    }

    int getZoom()
    {
        return zoom;
    }

    private static int clamp(final int value, final int minimum, final int maximum)
    {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
