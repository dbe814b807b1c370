package com.alrevia.xyren.client.model;

public class GridCell {
    /**
     * This is a mutable static read only at construction. Changing it affects cells created
     * afterwards, not existing ones.
     */
    public static int DEFAULT_VIEW_DISTANCE = 3500;
    public int viewDistance = DEFAULT_VIEW_DISTANCE;
    public int layer = 0;
    public int gridX = 0;
    public int gridY = 0;

    /**
     * This method constructs a GridCell.
     * @param gridX The x-coordinate on the grid.
     * @param gridY The y-coordinate on the grid.
     */
    public GridCell(int gridX, int gridY) {
        // layer stays 0 with this constructor.
        this.gridX = gridX;
        this.gridY = gridY;
    }

    /**
     * This method constructs a GridCell.
     * @param gridX The x-coordinate on the grid.
     * @param gridY The y-coordinate on the grid.
     * @param layer The layer upon which the unit resides upon.
     */
    public GridCell(int gridX, int gridY, int layer) {
        this.gridX = gridX;
        this.gridY = gridY;
        this.layer = layer;
    }
}
