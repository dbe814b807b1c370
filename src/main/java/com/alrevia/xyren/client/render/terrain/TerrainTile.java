/*
 * Holds the placement, clipping, LOD, overlay and lighting state of one terrain object as public
 * mutable fields that other render code reads and writes directly. Each of three constructor
 * families takes its geometry from a different source: a RenderModel, a StaticAreaMesh or a raw
 * vertex array. All three apply the same defaults and then pass their remaining arguments to
 * initialize, which sets tile coordinates, layer, key mask, opacity and fade start. The overlay
 * setters chain down to setOverlayConfig, while the grid, clip and scale setters default or check
 * their input before storing it. copyFrom duplicates most of this state from another tile.
 */
package com.alrevia.xyren.client.render.terrain;

import com.alrevia.xyren.client.model.RenderModel;
import com.alrevia.xyren.client.render.terrain.anim.BakedFrame;

/** Placement and render state for one terrain object. */
public final class TerrainTile {
   /**
    * Geometry source for tiles built with a RenderModel constructor; the StaticAreaMesh and
    * vertex-array constructors leave it null.
    */
   public RenderModel model;
   public StaticAreaMesh terrainData;
   public int lastFrameKey;
   public int sectorId;
   public boolean dirty;
   /**
    * Raw vertex data and its count from the vertex-array constructor; hasLocalVertices needs both
    * a non-null array and a positive count.
    */
   public float[] localVertices;
   public int localVertexCount;
   public int[] indices;
   public int[] indexOffsets;
   public boolean enabled;
   public boolean hidden;
   public long ownerId;
   public int tileX;
   public int tileY;
   public int tileZ;
   public float offsetX;
   public float offsetY;
   public int flags;
   /**
    * gridX, gridY, box and gridW stay at Integer.MIN_VALUE until setBounds or setGridPosition
    * stores them.
    */
   public int gridX;
   public int gridY;
   public int box;
   public int gridW;
   /**
    * Clip centre, Integer.MIN_VALUE on each axis until setClip or setClipCenter runs; those
    * setters never store a clipRadius under 512.
    */
   public int clipX;
   public int clipY;
   public int clipZ;
   public float clipRadius;
   /**
    * Per-axis scale, 1.0 by default; setScale replaces zero or non-finite values with 1.0.
    */
   public float scaleX;
   public float scaleY;
   public float scaleZ;
   /**
    * Set by initialize from the constructor's fourth int argument (flagsC or transparency); the
    * StaticAreaMesh constructors always store 0.
    */
   public int layer;
   /**
    * A non-zero mask makes initialize fix fadeStart at 0.25 instead of copying opacity.
    */
   public long keyMask;
   public long tag;
   public int objectId;
   public float opacity;
   /**
    * Equals opacity when keyMask is 0 and 0.25 otherwise; copyFrom does not carry it over.
    */
   public float fadeStart;
   /**
    * lodLevel and lodLevelPrev start at Integer.MIN_VALUE and, like parent, are package-private
    * and left alone by copyFrom.
    */
   int lodLevel;
   int lodLevelPrev;
   public float lodDistance;
   public int firstVertex;
   public int vertexCount;
   public int firstIndex;
   public int indexCount;
   public int materialId;
   public boolean castsShadow;
   public boolean receivesShadow;
   public int colorTint;
   public float brightness;
   public boolean selected;
   TerrainTile parent;
   public int renderPass;
   public boolean underwater;
   public boolean reflective;
   public boolean animated;
   public boolean transparent;
   public float nearDistance;
   public float nearFade;
   public int priority;
   public float farDistance;
   public float farFade;
   public boolean lit;
   public boolean doubleSided;
   public float pivotX;
   public float pivotY;
   public float pivotZ;
   public int animationFrame;
   public RenderModel overlayModel;
   /**
    * overlayBase through overlayFlagsB default to -1; hasOverlay reports false while overlayLength
    * is still -1.
    */
   public int overlayBase;
   public int overlayLength;
   public int overlayStride;
   public int overlayFlagsA;
   public int overlayFlagsB;
   public float overlayAlpha;
   public int[] overlayIndices;
   public int[] overlayOrder;
   public int overlayFirst;
   public int overlayLast;
   public int lodCount;
   public BakedFrame primaryAnim;
   public BakedFrame secondaryAnim;
   public float animTime;
   public RenderModel shadowModel;
   /** Scene placement the chunk lighting reads; Integer.MIN_VALUE where unset. */
   public int plane = Integer.MIN_VALUE;
   /**
    * The override slots share plane's Integer.MIN_VALUE unset marker and are copied by copyFrom
    * along with it.
    */
   public int planeOverride = Integer.MIN_VALUE;
   public int layerOverride = Integer.MIN_VALUE;
   public int tileXOverride = Integer.MIN_VALUE;
   public int tileYOverride = Integer.MIN_VALUE;
   public float worldX;
   public float worldY;
   /** 1 for a player, 2 for an NPC, 3 for any other object (Animable's kind code). */
   public int kind;
   /** Plane the node's static area is drawn on, and the config its area is keyed by. */
   public int renderPlane = Integer.MIN_VALUE;
   public int config;
   public long areaKey;

   /**
    * Copies field values from src into this tile; a null source or the tile itself leaves
    * everything unchanged. Arrays and models are shared by reference, so later edits to
    * src.indices or src.overlayIndices show in both tiles. fadeStart, lodLevel, lodLevelPrev,
    * parent, primaryAnim, secondaryAnim, animTime and shadowModel keep this tile's own values.
    */
   void copyFrom(TerrainTile src) {
      if (src != null && src != this) {
         this.model = src.model;
         this.terrainData = src.terrainData;
         this.lastFrameKey = src.lastFrameKey;
         this.sectorId = src.sectorId;
         this.dirty = src.dirty;
         this.localVertices = src.localVertices;
         this.localVertexCount = src.localVertexCount;
         this.indices = src.indices;
         this.indexOffsets = src.indexOffsets;
         this.enabled = src.enabled;
         this.hidden = src.hidden;
         this.ownerId = src.ownerId;
         this.tileX = src.tileX;
         this.tileY = src.tileY;
         this.tileZ = src.tileZ;
         this.gridX = src.gridX;
         this.gridY = src.gridY;
         this.box = src.box;
         this.gridW = src.gridW;
         this.clipX = src.clipX;
         this.clipY = src.clipY;
         this.clipZ = src.clipZ;
         this.clipRadius = src.clipRadius;
         this.scaleX = src.scaleX;
         this.scaleY = src.scaleY;
         this.scaleZ = src.scaleZ;
         this.layer = src.layer;
         this.offsetX = src.offsetX;
         this.offsetY = src.offsetY;
         this.flags = src.flags;
         this.keyMask = src.keyMask;
         this.tag = src.tag;
         this.objectId = src.objectId;
         this.opacity = src.opacity;
         this.lodDistance = src.lodDistance;
         this.firstVertex = src.firstVertex;
         this.vertexCount = src.vertexCount;
         this.firstIndex = src.firstIndex;
         this.indexCount = src.indexCount;
         this.materialId = src.materialId;
         this.castsShadow = src.castsShadow;
         this.receivesShadow = src.receivesShadow;
         this.colorTint = src.colorTint;
         this.brightness = src.brightness;
         this.selected = src.selected;
         this.renderPass = src.renderPass;
         this.animated = src.animated;
         this.underwater = src.underwater;
         this.reflective = src.reflective;
         this.transparent = src.transparent;
         this.nearDistance = src.nearDistance;
         this.nearFade = src.nearFade;
         this.priority = src.priority;
         this.farDistance = src.farDistance;
         this.farFade = src.farFade;
         this.lit = src.lit;
         this.doubleSided = src.doubleSided;
         this.pivotX = src.pivotX;
         this.pivotY = src.pivotY;
         this.pivotZ = src.pivotZ;
         this.animationFrame = src.animationFrame;
         this.overlayModel = src.overlayModel;
         this.overlayBase = src.overlayBase;
         this.overlayLength = src.overlayLength;
         this.overlayStride = src.overlayStride;
         this.overlayFlagsA = src.overlayFlagsA;
         this.overlayFlagsB = src.overlayFlagsB;
         this.overlayAlpha = src.overlayAlpha;
         this.overlayIndices = src.overlayIndices;
         this.overlayOrder = src.overlayOrder;
         this.overlayFirst = src.overlayFirst;
         this.overlayLast = src.overlayLast;
         this.lodCount = src.lodCount;
         this.plane = src.plane;
         this.planeOverride = src.planeOverride;
         this.layerOverride = src.layerOverride;
         this.tileXOverride = src.tileXOverride;
         this.tileYOverride = src.tileYOverride;
         this.worldX = src.worldX;
         this.worldY = src.worldY;
         this.kind = src.kind;
         this.renderPlane = src.renderPlane;
         this.config = src.config;
         this.areaKey = src.areaKey;
      }
   }

   /**
    * Needs both an overlay model and a non-negative length, so a length of 0 still counts as an
    * overlay while the constructors' -1 does not.
    */
   public boolean hasOverlay() {
      return this.overlayModel != null && this.overlayLength >= 0;
   }

   /**
    * Passes no index array, which leaves overlayIndices null along with overlayOrder.
    */
   public void setOverlay(RenderModel overlayModel, int overlayBase, int overlayLength, int overlayStride, float overlayAlpha) {
      this.setOverlayOrder(overlayModel, overlayBase, overlayLength, overlayStride, overlayAlpha, null);
   }

   /**
    * The array given here is stored as overlayIndices, not overlayOrder; overlayOrder is set to
    * null and both overlay flag fields to -1.
    */
   public void setOverlayOrder(
      RenderModel overlayModel, int overlayBase, int overlayLength, int overlayStride, float overlayAlpha, int[] overlayOrder
   ) {
      this.setOverlayConfig(overlayModel, overlayBase, overlayLength, overlayStride, overlayAlpha, overlayOrder, null, -1, -1);
   }

   /**
    * Every overlay setter ends here, and each call replaces all nine overlay fields without
    * checking them: elementSize goes to overlayStride, noCull to overlayFlagsA and roughNormals to
    * overlayFlagsB. overlayFirst and overlayLast are not touched.
    */
   public void setOverlayConfig(
      RenderModel overlayModel,
      int overlayBase,
      int overlayLength,
      int elementSize,
      float overlayAlpha,
      int[] indices,
      int[] groupIds,
      int noCull,
      int roughNormals
   ) {
      this.overlayModel = overlayModel;
      this.overlayBase = overlayBase;
      this.overlayLength = overlayLength;
      this.overlayStride = elementSize;
      this.overlayFlagsA = noCull;
      this.overlayFlagsB = roughNormals;
      this.overlayAlpha = overlayAlpha;
      this.overlayIndices = indices;
      this.overlayOrder = groupIds;
   }

   /**
    * Uses a keyMask of 0 and full opacity, so initialize sets fadeStart to 1.0.
    */
   public TerrainTile(RenderModel model, int tileX, int tileY, int tileZ, int flagsC) {
      this(model, tileX, tileY, tileZ, flagsC, 0L, 1.0F);
   }

   /**
    * Applies the shared defaults and stores the model, then lets initialize set position, layer
    * (from flagsC), key mask and opacity. The defaults must come first because initialize
    * overwrites opacity and fadeStart.
    */
   public TerrainTile(RenderModel model, int tileX, int tileY, int tileZ, int flagsC, long keyMask, float opacity) {
      this.enabled = true;
      this.lastFrameKey = Integer.MIN_VALUE;
      this.sectorId = -1;
      this.gridX = Integer.MIN_VALUE;
      this.gridY = Integer.MIN_VALUE;
      this.box = Integer.MIN_VALUE;
      this.gridW = Integer.MIN_VALUE;
      this.clipX = Integer.MIN_VALUE;
      this.clipY = Integer.MIN_VALUE;
      this.clipZ = Integer.MIN_VALUE;
      this.clipRadius = 512.0F;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.scaleZ = 1.0F;
      this.objectId = -1;
      this.opacity = 1.0F;
      this.fadeStart = 0.25F;
      this.lodLevel = Integer.MIN_VALUE;
      this.lodLevelPrev = Integer.MIN_VALUE;
      this.lodDistance = -1.0F;
      this.materialId = -1;
      this.colorTint = 12691573;
      this.brightness = 1.0F;
      this.renderPass = 0;
      this.nearDistance = Float.MAX_VALUE;
      this.farDistance = Float.MAX_VALUE;
      this.overlayBase = -1;
      this.overlayLength = -1;
      this.overlayStride = -1;
      this.overlayFlagsA = -1;
      this.overlayFlagsB = -1;
      this.overlayAlpha = 0.0F;
      this.lodCount = 2;
      this.model = model;
      this.initialize(tileX, tileY, tileZ, flagsC, keyMask, opacity);
   }

   /**
    * Full opacity; texureIndex becomes the keyMask, so any non-zero value pins fadeStart at 0.25.
    */
   public TerrainTile(StaticAreaMesh staticAreaMeshData, int x, int y, int z, long texureIndex) {
      this(staticAreaMeshData, x, y, z, texureIndex, 1.0F);
   }

   /**
    * Uses the same defaults as the model constructor, but the layer is always 0 and
    * intensityLevel, clamped, becomes opacity.
    */
   public TerrainTile(StaticAreaMesh staticAreaMeshData, int x, int y, int z, long texureIndex, float intensityLevel) {
      this.enabled = true;
      this.lastFrameKey = Integer.MIN_VALUE;
      this.sectorId = -1;
      this.gridX = Integer.MIN_VALUE;
      this.gridY = Integer.MIN_VALUE;
      this.box = Integer.MIN_VALUE;
      this.gridW = Integer.MIN_VALUE;
      this.clipX = Integer.MIN_VALUE;
      this.clipY = Integer.MIN_VALUE;
      this.clipZ = Integer.MIN_VALUE;
      this.clipRadius = 512.0F;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.scaleZ = 1.0F;
      this.objectId = -1;
      this.opacity = 1.0F;
      this.fadeStart = 0.25F;
      this.lodLevel = Integer.MIN_VALUE;
      this.lodLevelPrev = Integer.MIN_VALUE;
      this.lodDistance = -1.0F;
      this.materialId = -1;
      this.colorTint = 12691573;
      this.brightness = 1.0F;
      this.renderPass = 0;
      this.nearDistance = Float.MAX_VALUE;
      this.farDistance = Float.MAX_VALUE;
      this.overlayBase = -1;
      this.overlayLength = -1;
      this.overlayStride = -1;
      this.overlayFlagsA = -1;
      this.overlayFlagsB = -1;
      this.overlayAlpha = 0.0F;
      this.lodCount = 2;
      this.terrainData = staticAreaMeshData;
      this.initialize(x, y, z, 0, texureIndex, intensityLevel);
   }

   /**
    * Uses keyMask 0 and opacity 1.0.
    */
   public TerrainTile(float[] Vertices, int numberOfVertices, int offsetR, int offsetW, int stride, int transparency) {
      this(Vertices, numberOfVertices, offsetR, offsetW, stride, transparency, 0L, 1.0F);
   }

   /**
    * offsetR, offsetW and stride are stored as tileX, tileY and tileZ, transparency as layer,
    * requestedReadSize as keyMask and opaque, clamped, as opacity; the vertex array is kept by
    * reference.
    */
   public TerrainTile(
      float[] Vertices, int numberOfVertices, int offsetR, int offsetW, int stride, int transparency, long requestedReadSize, float opaque
   ) {
      this.enabled = true;
      this.lastFrameKey = Integer.MIN_VALUE;
      this.sectorId = -1;
      this.gridX = Integer.MIN_VALUE;
      this.gridY = Integer.MIN_VALUE;
      this.box = Integer.MIN_VALUE;
      this.gridW = Integer.MIN_VALUE;
      this.clipX = Integer.MIN_VALUE;
      this.clipY = Integer.MIN_VALUE;
      this.clipZ = Integer.MIN_VALUE;
      this.clipRadius = 512.0F;
      this.scaleX = 1.0F;
      this.scaleY = 1.0F;
      this.scaleZ = 1.0F;
      this.objectId = -1;
      this.opacity = 1.0F;
      this.fadeStart = 0.25F;
      this.lodLevel = Integer.MIN_VALUE;
      this.lodLevelPrev = Integer.MIN_VALUE;
      this.lodDistance = -1.0F;
      this.materialId = -1;
      this.colorTint = 12691573;
      this.brightness = 1.0F;
      this.renderPass = 0;
      this.nearDistance = Float.MAX_VALUE;
      this.farDistance = Float.MAX_VALUE;
      this.overlayBase = -1;
      this.overlayLength = -1;
      this.overlayStride = -1;
      this.overlayFlagsA = -1;
      this.overlayFlagsB = -1;
      this.overlayAlpha = 0.0F;
      this.lodCount = 2;
      this.localVertices = Vertices;
      this.localVertexCount = numberOfVertices;
      this.initialize(offsetR, offsetW, stride, transparency, requestedReadSize, opaque);
   }

   public boolean hasLocalVertices() {
      return this.localVertices != null && this.localVertexCount > 0;
   }

   public boolean hasTerrainData() {
      return this.terrainData != null;
   }

   /**
    * Square footprint: box is stored as both box and gridW.
    */
   public void setGridPosition(int gridX, int gridY, int box) {
      this.setBounds(gridX, gridY, box, box);
   }

   public void setBounds(int gridX, int gridY, int box, int gridW) {
      this.gridX = gridX;
      this.gridY = gridY;
      this.box = box;
      this.gridW = gridW;
   }

   /**
    * Uses the default 512 clip radius.
    */
   public void setClipCenter(int clipX, int clipY, int clipZ) {
      this.setClip(clipX, clipY, clipZ, 512.0F);
   }

   public void setClip(int clipX, int clipY, int clipZ, float clipRadius) {
      this.clipX = clipX;
      this.clipY = clipY;
      this.clipZ = clipZ;
      this.clipRadius = sanitizeRadius(clipRadius);
   }

   public void setScale(float scaleX, float scaleY, float scaleZ) {
      this.scaleX = sanitizeScale(scaleX);
      this.scaleY = sanitizeScale(scaleY);
      this.scaleZ = sanitizeScale(scaleZ);
   }

   /**
    * Shared tail of all constructors. Example: opaque 1.7 with requestedReadSize 0 gives opacity
    * 1.0 and fadeStart 1.0, while opaque 0.4 with requestedReadSize 3 gives opacity 0.4 and
    * fadeStart 0.25.
    */
   private void initialize(int x, int y, int z, int transparency, long requestedReadSize, float opaque) {
      this.tileX = x;
      this.tileY = y;
      this.tileZ = z;
      this.layer = transparency;
      this.keyMask = requestedReadSize;
      this.opacity = clamp01(opaque);
      this.fadeStart = requestedReadSize == 0L ? this.opacity : 0.25F;
   }

   /**
    * Zero, NaN and infinite scales fall back to 1.0; negative scales pass through, so -2.0 stays
    * -2.0.
    */
   private static float sanitizeScale(float scale) {
      return Float.isFinite(scale) && scale != 0.0F ? scale : 1.0F;
   }

   /**
    * Never returns a radius below 512: NaN, infinite or non-positive input gives 512, 300 gives
    * 512, and 800 stays 800.
    */
   private static float sanitizeRadius(float radius) {
      return Float.isFinite(radius) && radius > 0.0F ? Math.max(512.0F, radius) : 512.0F;
   }

   /**
    * NaN fails both comparisons and is returned unchanged; otherwise -0.5 gives 0.0 and 1.3 gives
    * 1.0.
    */
   private static float clamp01(float value) {
      if (value < 0.0F) {
         return 0.0F;
      } else {
         return value > 1.0F ? 1.0F : value;
      }
   }
}
