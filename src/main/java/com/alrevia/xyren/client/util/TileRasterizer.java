/*
 * Rasterizes one terrain tile into a 4x4 block of an int pixel buffer, starting at drawPos with
 * rows width apart. The private drawTile looks the tile up in floors and falls back to the next
 * plane up when that entry is empty. A flat tile is filled with a gradient from
 * TrigTables.colorLookup or with one solid color. A shaped tile uses ObjectGrid masks to split its
 * 16 pixels into two parts, painted with gradients, two solid colors or one color. The public
 * overloads fill in defaults and delegate.
 */
package com.alrevia.xyren.client.util;

import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.floor.FloorInstance;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.scene.FlatTile;
import com.alrevia.xyren.client.scene.TerrainChunkData;

public class TileRasterizer {

	public static void preload() {
	}

	public static void drawTile(FloorInstance[][][] floors, int pixels[], int drawPos, int plane, int tileX, int tileZ, int width) {
	    drawTile(floors, pixels, drawPos, plane, tileX, tileZ, width, true, 0);
	}

	/**
	 * Passing flag as false skips every gradient branch, so shaped tiles use their solid-color
	 * modes and flat tiles use flatColor.
	 */
	public static void drawTile(FloorInstance[][][] floors, int pixels[], int drawPos, int plane, int tileX, int tileZ, int width, boolean flag) {
	    drawTile(floors, pixels, drawPos, plane, tileX, tileZ, width, flag, 0);
	}

	public static void drawTile(FloorInstance[][][] floors, int pixels[], int drawPos, int plane, int tileX, int tileZ, int width, int offset) {
		drawTile(floors, pixels, drawPos, plane, tileX, tileZ, width, true, offset);
	}

	// Paints the 4x4 pixel block of one tile.
		private static void drawTile(FloorInstance[][][] floors, int pixels[], int drawPos, int startX, int tileX, int tileZ, int width,
		                      boolean flag, int offset) {
	    // Tiles at 102 or beyond on either axis draw nothing, and negative coordinates are not
	    // checked. The caller must keep drawPos + 3 * width + 3 inside pixels.
	    if(tileZ >= 102) {
	        return;
	    }
	    if(tileX >= 102) {
	        return;
	    }
	    boolean flag1 = flag;
	    // floors is indexed [plane][x][z], and startX carries the plane passed to the public
	    // overloads.
	    FloorInstance terrainTile = floors[startX][tileX][tileZ];
	    if(terrainTile == null) {
	    	// Only planes below 3 look one plane up, so the fallback index is at most 3; if both
	    	// entries are empty, nothing is drawn.
	    	if(startX < 3) {
	    		terrainTile = floors[(startX + 1)][tileX][tileZ];
	    	}
	    	if(terrainTile == null) {
	    		return;
	    	}
	    }
	    	int rgb;
	    
	    if(terrainTile.linkedInstance != null) {
	    }
	    FlatTile tile = terrainTile.flatTile;
	    // A tile with no flat data of its own borrows the linked instance's flat data before being
	    // treated as shaped.
	    if(tile == null && terrainTile.linkedInstance != null) {
	        tile = terrainTile.linkedInstance.flatTile;
	    }
	    if(tile == null) {
	        TerrainChunkData tileData = terrainTile.shapedTile;
	        if(tileData != null) {
	            int shapeId = tileData.shapeId;
	            int patternId = tileData.patternId;
	            int rgb_i4 = tileData.fallbackColor;
	            int rgb_i5 = tileData.primaryColor;
	            // For pixel n (0..15, row-major), patternOffsets[n] selects an entry of
	            // shapeOffsets; a nonzero entry marks the primary part of the shape and zero marks
	            // the other part.
	            int shapeOffsets[] = ObjectGrid.shapeMasks[shapeId];
	            int patternOffsets[] = ObjectGrid.patternIndices[patternId];
	            int current = 0;
	            // 0xbc614e equals 12345678, the value checked for edgeColorC below; it turns the
	            // first gradient off.
	            if(flag1 && tileData.edgeColorA != 0xbc614e) {
	                // The upper bits pick a block of colorLookup, and the 7-bit values inside it
	                // are kept times 4 so that quarter steps stay whole numbers.
	                int gr1 = tileData.edgeColorA & ~0x7f;
	                int bz1 = tileData.originX & 0x7f;
	                int bx1 = tileData.originY & 0x7f;
	                int dgr = (tileData.edgeColorA & 0x7f) - bz1;
	                int dbz = (tileData.edgeColorB & 0x7f) - bx1;
	                int g_si = bz1 << 2;
	                int b_si = bx1 << 2;
	                for(int j = 0; j < 4; j++) {
	                    if(tileData.extraMask != null) {

	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        // Columns interpolate from left value L toward right value R at 0,
	                        // 1/4, 1/2 and 3/4: L = 8 and R = 24 (g_si 32, b_si 96) give 8, 12, 16
	                        // and 20. Results stay between the two 7-bit ends, so the OR leaves
	                        // gr1's bits intact.
	                        pixels[drawPos] = TrigTables.colorLookup[gr1 | g_si >> 2];
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 1] = TrigTables.colorLookup[gr1 | g_si * 3 + b_si >> 4];
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 2] = TrigTables.colorLookup[gr1 | g_si + b_si >> 3];
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 3] = TrigTables.colorLookup[gr1 | g_si + b_si * 3 >> 4];
	                    }
	                    // Adding the unscaled end-minus-start difference to a times-4 value moves
	                    // a quarter of the way per row: start 8 and end 40 give rows 8, 16, 24 and
	                    // 32.
	                    g_si += dgr;
	                    b_si += dbz;
	                    drawPos += width;
	                }

	                // When fallbackColor is 0, the zero-mask pixels are left as they were.
	                if(rgb_i4 != 0 && tileData.edgeColorC != 12345678) {
	                    // Rewinds to the block's top-left pixel and to pattern entry 0, so the
	                    // second gradient covers the zero-mask pixels.
	                    drawPos -= width << 2;
	                    current -= 16;
	                    gr1 = tileData.edgeColorC & ~0x7f;
	                    bz1 = tileData.originX2 & 0x7f;
	                    bx1 = tileData.originY2 & 0x7f;
	                    dgr = (tileData.edgeColorC & 0x7f) - bz1;
	                    dbz = (tileData.edgeColorD & 0x7f) - bx1;
	                    g_si = bz1 << 2;
	                    b_si = bx1 << 2;
	                    for(int k = 0; k < 4; k++) {
	                        if(shapeOffsets[patternOffsets[current++]] == 0) {
	                            pixels[drawPos] = TrigTables.colorLookup[gr1 | g_si >> 2];
	                        }
	                        if(shapeOffsets[patternOffsets[current++]] == 0) {
	                            pixels[drawPos + 1] = TrigTables.colorLookup[gr1 | g_si * 3 + b_si >> 4];
	                        }
	                        if(shapeOffsets[patternOffsets[current++]] == 0) {
	                            pixels[drawPos + 2] = TrigTables.colorLookup[gr1 | g_si + b_si >> 3];
	                        }
	                        if(shapeOffsets[patternOffsets[current++]] == 0) {
	                            pixels[drawPos + 3] = TrigTables.colorLookup[gr1 | g_si + b_si * 3 >> 4];
	                        }
	                        g_si += dgr;
	                        b_si += dbz;
	                        drawPos += width;
	                    }

	                }
	            } else if(rgb_i4 != 0) {
	                for(int l = 0; l < 4; l++) {
	                    // Reached when gradients are off or the first gradient is disabled:
	                    // zero-mask pixels take fallbackColor and the rest take primaryColor.
	                    pixels[drawPos] = shapeOffsets[patternOffsets[current++]] == 0 ? rgb_i4 : rgb_i5;
	                    pixels[drawPos + 1] = shapeOffsets[patternOffsets[current++]] == 0 ? rgb_i4 : rgb_i5;
	                    pixels[drawPos + 2] = shapeOffsets[patternOffsets[current++]] == 0 ? rgb_i4 : rgb_i5;
	                    pixels[drawPos + 3] = shapeOffsets[patternOffsets[current++]] == 0 ? rgb_i4 : rgb_i5;
	                    drawPos += width;
	                }
	            } else {
	                // With no fallbackColor, only the masked part is painted, and the other pixels
	                // keep what the buffer already held.
	                for(int i1 = 0; i1 < 4; i1++) {
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos] = rgb_i5;
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 1] = rgb_i5;
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 2] = rgb_i5;
	                    }
	                    if(shapeOffsets[patternOffsets[current++]] != 0) {
	                        pixels[drawPos + 3] = rgb_i5;
	                    }
	                    drawPos += width;
	                }

	            }
	        }
	        return;
	    }
	    
	    int color = tile.color;

	    		
	    // Uses the same interpolation as the shaped gradient, but writes all 16 pixels.
	    if(flag1 && tile.gradientColorA != 12345678) {
	        int gr1 = tile.gradientColorA & ~0x7f;
	        int bz1 = tile.gradientColorA & 0x7f;
	        int bx1 = tile.gradientStartY & 0x7f;
	        int dgr = (tile.gradientDx & 0x7f) - bz1;
	        int dbz = (tile.gradientDy & 0x7f) - bx1;
	        int g_si = bz1 << 2;
	        int b_si = bx1 << 2;
	        for(int j = 0; j < 4; j++) {
	            if(tile.tintIndex != -1) {
	            }
	            pixels[drawPos] = TrigTables.colorLookup[gr1 | g_si >> 2];
	            pixels[drawPos + 1] = TrigTables.colorLookup[gr1 | g_si * 3 + b_si >> 4];
	            pixels[drawPos + 2] = TrigTables.colorLookup[gr1 | g_si + b_si >> 3];
	            pixels[drawPos + 3] = TrigTables.colorLookup[gr1 | g_si + b_si * 3 >> 4];
	            g_si += dgr;
	            b_si += dbz;
	            drawPos += width;
	        }
	    } else {
	    	
	        rgb = tile.flatColor;
	        // A non-positive flatColor is replaced by the linked flat tile's color when one
	        // exists. A result of 0 draws nothing, while a negative value is written unchanged.
	        if(rgb <= 0 && terrainTile.linkedInstance != null && terrainTile.linkedInstance.flatTile != null) {
	            rgb = terrainTile.linkedInstance.flatTile.flatColor;
	        }

	        if(rgb == 0) {
	            return;
	        } else {
	            for(int i = 0; i < 4; i++) {
	                pixels[drawPos] = rgb;
	                pixels[drawPos + 1] = rgb;
	                pixels[drawPos + 2] = rgb;
	                pixels[drawPos + 3] = rgb;
	                drawPos += width;
	            }

	            return;
	        }
	    }
	}
}
