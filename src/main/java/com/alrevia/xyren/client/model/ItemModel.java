/*
 * Supplies the render model for an item id and stack count, rebuilding it through ItemDef only
 * when the item, the stack or the bounds change. getModel builds and optionally fits the model to
 * terrain using the bounds inherited from Animable. setBounds drops the cached model first, so the
 * next getModel call rebuilds it.
 */
package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.model.animation.Animable;
import com.alrevia.xyren.client.model.definition.ItemDef;

public class ItemModel extends Animable {
    public int x;
    public int y;
    public int sizeX;
    public int sizeY;
    public int itemId;
    public int stackCount;
    public boolean visible;
    public static final int MAX_SIZE = 128;
    public static final int DEFAULT_COLOR = 0xFF66FF;
    private RenderModel cachedModel;
    private int cachedItemId = -1;
    private int cachedStackCount = Integer.MIN_VALUE;

    @Override
    public RenderModel getModel(int tileHeight1) {
        // A rebuild happens when nothing is cached or the item id or stack count differs from the
        // values the cache was built for. A null definition or model returns null and leaves the
        // old cache fields untouched.
        if (cachedModel == null || cachedItemId != itemId || cachedStackCount != stackCount) {
            ItemDef itemDef = ItemDef.forId(itemId);
            if (itemDef == null) {
                return null;
            }
            RenderModel model = itemDef.getModel(stackCount, false, false);
            if (model == null) {
                return null;
            }
            model.cacheable = false;
            if (adjustToTerrain) {
                model.fitToTerrain(boundsX, boundsY, boundsZ, boundsOrientation);
            }
            cachedModel = model;
            cachedItemId = itemId;
            cachedStackCount = stackCount;
        }
        return cachedModel;
    }

    @Override
    public void setBounds(int x, int y, int z, int orientation) {
        // Terrain-fitted models are kept only when the same bounds arrive again; any other call
        // clears the cache. The comparison must run before super.setBounds overwrites the bound
        // fields.
        if (!adjustToTerrain || boundsX != x || boundsY != y || boundsZ != z || boundsOrientation != orientation) {
            cachedModel = null;
        }
        super.setBounds(x, y, z, orientation);
    }
}
