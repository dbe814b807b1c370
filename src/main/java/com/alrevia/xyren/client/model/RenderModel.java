package com.alrevia.xyren.client.model;

import com.alrevia.xyren.client.h.Draw;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.animation.AnimationFrame;
import com.alrevia.xyren.client.model.animation.LabelGroups;
import com.alrevia.xyren.client.model.texture.TextureBase;
import com.alrevia.xyren.client.pathing.ObjectGrid;
import com.alrevia.xyren.client.render.light.LightProfile;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client's 3D model: float vertices, triangles with HSL16 face colours, per-corner lit
 * colours, alpha, priorities, textures and skin labels. Models are decoded from EMPS payloads by
 * CurrentXyrenModelDecoder into a table indexed by model id, and each load returns a copy that
 * can be recoloured, transformed, animated by frames and lit.
 */
public class RenderModel {

	// ---- model table ----

	public static int modelCount;
	/** When true, missing models are requested from the fetcher; the icon exporter decodes them itself. */
	public static boolean streaming = true;
	private static RenderModel[] models = new RenderModel[0];
	private static OnDemandFetcher fetcher;
	private static final Set<Integer> awaited = ConcurrentHashMap.newKeySet();
	private static final ThreadLocal<Boolean> offThread = ThreadLocal.withInitial(() -> false);

	public static synchronized void init(int count, OnDemandFetcher source) {
		modelCount = count;
		models = new RenderModel[count];
		fetcher = source;
		awaited.clear();
	}

	/** Decodes a payload and stores it as model id; replace=false keeps a model already stored. */
	public static synchronized void decode(byte[] payload, int id, boolean replace) {
		if (id < 0) {
			return;
		}
		if (id >= models.length) {
			models = Arrays.copyOf(models, id + 1);
			modelCount = Math.max(modelCount, id + 1);
		}
		if (replace || models[id] == null) {
			models[id] = fromBytes(payload, id);
		}
		awaited.remove(id);
	}

	public static RenderModel fromBytes(byte[] payload) {
		return fromBytes(payload, -1);
	}

	private static RenderModel fromBytes(byte[] payload, int id) {
		return new RenderModel(CurrentXyrenModelDecoder.decodeModel(payload, id));
	}

	public static synchronized boolean isLoaded(int id) {
		return id >= 0 && id < models.length && models[id] != null;
	}

	/** True once the model is stored; otherwise it is requested (while streaming) and awaited. */
	public static boolean isReady(int id) {
		if (isLoaded(id)) {
			return true;
		}
		if (id >= 0 && streaming && fetcher != null && !offThread.get() && awaited.add(id)) {
			fetcher.requestModel(id);
		}
		return false;
	}

	/** A model some definition is waiting on: its request is loaded ahead of background work. */
	public static boolean isPriorityRegion(int id) {
		return awaited.contains(id);
	}

	public static boolean isModelLoaded(Integer id) {
		return id == null || id < 0 || isLoaded(id);
	}

	/** Rough size of a stored model in bytes, or 0 when it is not loaded. */
	public static long getModelSize(Integer id) {
		if (id == null || !isLoaded(id)) {
			return 0L;
		}
		RenderModel model;
		synchronized (RenderModel.class) {
			model = models[id];
		}
		return model.sizeInBytes();
	}

	/**
	 * Returns a stored model, or null while it is missing (requesting it when request is set).
	 * copy=true gives a copy the caller may change; copy=false gives the stored model itself,
	 * which callers only read or merge.
	 */
	public static RenderModel load(int id, boolean request, boolean copy) {
		if (!(request ? isReady(id) : isLoaded(id))) {
			return null;
		}
		RenderModel stored;
		synchronized (RenderModel.class) {
			stored = models[id];
		}
		return copy ? new RenderModel(new RenderModel[] {stored}, 0) : stored;
	}

	/** Marks this thread as a background builder: lookups then never issue requests. */
	public static boolean setOffThread(boolean value) {
		boolean previous = offThread.get();
		offThread.set(value);
		return previous;
	}

	// ---- geometry ----

	public int vertexCount;
	public int triangleCount;
	/** Number of texture coordinate triangles (uvAnchors). */
	public int textureCount;
	private float[] verticesX = new float[0];
	private float[] verticesY = new float[0];
	private float[] verticesZ = new float[0];
	private int vertexStamp;

	public int[] vertexA;
	public int[] vertexB;
	public int[] vertexC;
	/** Face colours, HSL16, as decoded and recoloured. */
	public int[] fallbackIndices;
	/** Lit colour of each corner; colorC -1 marks a flat face. */
	public int[] colorA;
	public int[] colorB;
	public int[] colorC;
	/** Face types: low two bits 0 smooth, 1 flat, 2 textured smooth, 3 textured flat. */
	public int[] triFlags;
	public int[] triAlpha;
	/** Per-face draw priority; constBias is the model's when faces carry none. */
	public int[] vertexBias;
	public int constBias;
	/** Texture id of each face, -1 for none. */
	public int[] faceTextures;
	/** Texture coordinate triangle of each face, -1 for none. */
	public int[] materialIds;
	public int[] uvAnchors;
	public int[] uvAnchorB;
	public int[] uvAnchorC;
	public byte[] materialFlags;
	public int[] texShiftU;
	public int[] texShiftV;
	public int[] texSkew;
	public byte[] texAngle;
	/** Six UV values per face (u and v of each corner), or null. */
	public float[][] faceUvs;

	public int[] vertexLabels;
	public int[] triangleLabels;
	public int[][] vertexGroups;
	public int[][] triangleGroups;

	// ---- bounds ----

	public int modelHeight;
	public int boundsExtent;
	public int boundsDepth;
	public int boundsWidth;
	/** Span of the model along z (boundsWidth is along x). */
	public int boundsLength;
	public int minY;
	public int maxY;
	public boolean useModelHeight = true;

	// ---- state ----

	public boolean dynamic;
	/** Set once a frame has posed this model. */
	public boolean animated;
	/** Per-face id lists the static mesh builder caches on the model for each texture flag. */
	public int[] usedPrimary;
	public int[] usedSecondary;
	public boolean presenceModel;
	public boolean singleTile;
	public boolean cacheable = true;
	public int lifetimeMillis = 1000;
	public MovementState movementState;
	public int spotAnimId = -1;
	public int ownerX;
	public int ownerY;
	public long ownerUid = -1L;
	/** Flat-shading weights set by setShading for compact meshes (presence copies). */
	public float shadeAmbient = 1f;
	public float shadeContrast = 1f;
	public int spotTarget = -1;
	private int quarterTurns;
	private int baseOffsetX;
	private int baseOffsetY;
	private int baseOffsetZ;
	private int renderFlag;
	/** Per-draw scale on each axis, set by applyScale before each draw. */
	public float scaleX = 1f;
	public float scaleY = 1f;
	public float scaleZ = 1f;
	/** Per-draw fade (0..1) of the object drawn, with its owner's identity and kind. */
	public float renderAlpha = 1f;
	public int renderOwner;
	public int renderKind;
	private List<LightProfile> lightProfiles = Collections.emptyList();
	private short[][] particleEmitters;

	// ---- baked animation binding ----

	public RenderModel bakedSource;
	public long bakedSourceId;
	public int bakedFrame = -1;
	public int bakedNextFrame = -1;
	public int bakedSecondFrame = -1;
	public int bakedSecondNextFrame = -1;
	public int[] bakedFlowControl;
	public int[] bakedFrameIds;
	public float bakedProgress;

	/** An empty model; subclasses and builders fill it. */
	public RenderModel(boolean empty) {
	}

	/** Merges the first count parts (nulls skipped) into one model. */
	public RenderModel(int count, RenderModel[] parts) {
		merge(Arrays.copyOf(parts, Math.min(count, parts.length)));
	}

	/** Merges all parts (nulls skipped); a single part gives a full copy. */
	public RenderModel(RenderModel[] parts, int tag) {
		merge(parts);
	}

	/**
	 * A copy for animation: vertices, faces and textures are always copied; the lit colours are
	 * shared with the source when shareColors is set, and the alpha is copied only when copyAlpha
	 * is set (a frame that changes alpha needs its own), else shared.
	 */
	public RenderModel(boolean shareColors, boolean shareTopology, boolean copyAlpha, boolean shareTextures,
			RenderModel source, int tag) {
		merge(new RenderModel[] {source});
		if (shareColors) {
			colorA = source.colorA;
			colorB = source.colorB;
			colorC = source.colorC;
		}
		if (!copyAlpha) {
			triAlpha = source.triAlpha;
		}
	}

	private RenderModel(CurrentXyrenModelDecoder.ModelData data) {
		vertexCount = data.vertexCount;
		triangleCount = data.faceCount;
		allocateVertices(vertexCount);
		float[] positions = data.vertexPositions;
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = positions[v * 3];
			verticesY[v] = positions[v * 3 + 1];
			verticesZ[v] = positions[v * 3 + 2];
		}
		vertexLabels = data.vertexSkins;
		vertexA = orEmpty(data.faceVertexX);
		vertexB = orEmpty(data.faceVertexY);
		vertexC = orEmpty(data.faceVertexZ);
		faceUvs = data.faceUvs;
		faceTextures = data.faceTextures;
		if (data.version == CurrentXyrenModelDecoder.VERSION_0) {
			// Version 0 carries face types, priorities and textures in the other slots.
			triFlags = data.faceSkins;
			vertexBias = data.faceAlpha;
			fallbackIndices = new int[triangleCount];
		} else {
			triangleLabels = data.faceSkins;
			fallbackIndices = data.faceColors == null ? new int[triangleCount] : data.faceColors;
			materialIds = data.texturePointers;
			triAlpha = data.faceAlpha;
		}
		calculateBounds(0);
	}

	private static int[] orEmpty(int[] values) {
		return values == null ? new int[0] : values;
	}

	private void merge(RenderModel[] parts) {
		boolean alpha = false, flags = false, bias = false, labels = false, textures = false, uvs = false;
		for (RenderModel part : parts) {
			if (part == null) {
				continue;
			}
			vertexCount += part.vertexCount;
			triangleCount += part.triangleCount;
			alpha |= part.triAlpha != null;
			flags |= part.triFlags != null;
			bias |= part.vertexBias != null;
			labels |= part.vertexLabels != null || part.triangleLabels != null;
			textures |= part.faceTextures != null || part.materialIds != null;
			uvs |= part.faceUvs != null;
			constBias = part.constBias;
			lifetimeMillis = part.lifetimeMillis;
			useModelHeight = part.useModelHeight;
		}
		allocateVertices(vertexCount);
		vertexA = new int[triangleCount];
		vertexB = new int[triangleCount];
		vertexC = new int[triangleCount];
		fallbackIndices = new int[triangleCount];
		boolean lit = true;
		for (RenderModel part : parts) {
			lit &= part == null || part.colorA != null;
		}
		if (lit) {
			colorA = new int[triangleCount];
			colorB = new int[triangleCount];
			colorC = new int[triangleCount];
		}
		triAlpha = alpha ? new int[triangleCount] : null;
		triFlags = flags ? new int[triangleCount] : null;
		vertexBias = bias ? new int[triangleCount] : null;
		vertexLabels = labels ? new int[vertexCount] : null;
		triangleLabels = labels ? new int[triangleCount] : null;
		faceTextures = textures ? filled(triangleCount) : null;
		materialIds = textures ? filled(triangleCount) : null;
		faceUvs = uvs ? new float[triangleCount][] : null;
		int v = 0;
		int t = 0;
		int texture = 0;
		List<LightProfile> lights = new java.util.ArrayList<>();
		List<short[]> emitters = new java.util.ArrayList<>();
		for (RenderModel part : parts) {
			if (part == null) {
				continue;
			}
			for (int i = 0; i < part.vertexCount; i++) {
				verticesX[v + i] = part.verticesX[i];
				verticesY[v + i] = part.verticesY[i];
				verticesZ[v + i] = part.verticesZ[i];
				if (vertexLabels != null && part.vertexLabels != null) {
					vertexLabels[v + i] = part.vertexLabels[i];
				}
			}
			for (int i = 0; i < part.triangleCount; i++, t++) {
				vertexA[t] = part.vertexA[i] + v;
				vertexB[t] = part.vertexB[i] + v;
				vertexC[t] = part.vertexC[i] + v;
				fallbackIndices[t] = part.fallbackIndices[i];
				if (colorA != null) {
					colorA[t] = part.colorA[i];
					colorB[t] = part.colorB[i];
					colorC[t] = part.colorC[i];
				}
				if (triAlpha != null && part.triAlpha != null) {
					triAlpha[t] = part.triAlpha[i];
				}
				if (triFlags != null && part.triFlags != null) {
					triFlags[t] = part.triFlags[i];
				}
				if (vertexBias != null) {
					vertexBias[t] = part.vertexBias != null ? part.vertexBias[i] : part.constBias;
				}
				if (triangleLabels != null && part.triangleLabels != null) {
					triangleLabels[t] = part.triangleLabels[i];
				}
				if (faceTextures != null && part.faceTextures != null) {
					faceTextures[t] = part.faceTextures[i];
				}
				if (materialIds != null && part.materialIds != null && part.materialIds[i] >= 0) {
					materialIds[t] = part.materialIds[i] + texture;
				}
				if (faceUvs != null && part.faceUvs != null) {
					faceUvs[t] = part.faceUvs[i] == null ? null : part.faceUvs[i].clone();
				}
			}
			for (LightProfile light : part.lightProfiles) {
				lights.add(light.withVertexOffset(v));
			}
			for (short[] emitter : part.particleEmitters == null ? new short[0][] : part.particleEmitters) {
				emitters.add(new short[] {(short) (emitter[0] + v), emitter[1]});
			}
			v += part.vertexCount;
			texture += part.textureCount;
		}
		lightProfiles = lights;
		particleEmitters = emitters.isEmpty() ? null : emitters.toArray(new short[0][]);
		mergeTextureTriangles(parts, texture);
		RenderModel only = null;
		int count = 0;
		for (RenderModel part : parts) {
			if (part != null) {
				only = part;
				count++;
			}
		}
		if (count == 1) {
			// One part keeps its indices, so its label groups stay valid for the copy.
			vertexGroups = only.vertexGroups;
			triangleGroups = only.triangleGroups;
		}
		calculateBounds(0);
	}

	private void mergeTextureTriangles(RenderModel[] parts, int count) {
		if (count == 0) {
			return;
		}
		textureCount = count;
		uvAnchors = new int[count];
		uvAnchorB = new int[count];
		uvAnchorC = new int[count];
		materialFlags = new byte[count];
		int v = 0;
		int t = 0;
		for (RenderModel part : parts) {
			if (part == null) {
				continue;
			}
			for (int i = 0; i < part.textureCount; i++, t++) {
				uvAnchors[t] = part.uvAnchors[i] + v;
				uvAnchorB[t] = part.uvAnchorB[i] + v;
				uvAnchorC[t] = part.uvAnchorC[i] + v;
				materialFlags[t] = part.materialFlags == null ? 0 : part.materialFlags[i];
			}
			v += part.vertexCount;
		}
	}

	private static int[] filled(int count) {
		int[] values = new int[count];
		Arrays.fill(values, -1);
		return values;
	}

	/** A full copy that is then bound to the baked animation of the source. */
	public static RenderModel bakedCopy(RenderModel source) {
		if (source == null) {
			return null;
		}
		RenderModel copy = new RenderModel(new RenderModel[] {source}, 0);
		copy.modelHeight = source.modelHeight;
		copy.boundsExtent = source.boundsExtent;
		return copy;
	}

	/** A bakedCopy made for a spot animation's bake binding. */
	public static RenderModel bakedSpotCopy(RenderModel source) {
		return bakedCopy(source);
	}

	/**
	 * A copy to pose for one owner: vertices, colours and alpha are its own and the vertex
	 * groups are shared. x and y are the owner's position and uid its identity (-1 for none),
	 * which the renderer reads to place and key it.
	 */
	public static RenderModel copy(RenderModel source, int x, int y, long uid, int flags) {
		RenderModel copy = new RenderModel(false, false, true, false, source, flags);
		copy.ownerX = x;
		copy.ownerY = y;
		copy.ownerUid = uid;
		copy.modelHeight = source.modelHeight;
		copy.boundsExtent = source.boundsExtent;
		return copy;
	}

	// ---- vertices ----

	public void allocateVertices(int count) {
		verticesX = new float[count];
		verticesY = new float[count];
		verticesZ = new float[count];
		vertexStamp++;
	}

	public float vertexX(int vertex) {
		return verticesX[vertex];
	}

	public float vertexY(int vertex) {
		return verticesY[vertex];
	}

	public float vertexZ(int vertex) {
		return verticesZ[vertex];
	}

	public void setX(int vertex, float value) {
		verticesX[vertex] = value;
		vertexStamp++;
	}

	public void setY(int vertex, float value) {
		verticesY[vertex] = value;
		vertexStamp++;
	}

	public void setZ(int vertex, float value) {
		verticesZ[vertex] = value;
		vertexStamp++;
	}

	/** Changes whenever a vertex moves, so caches of the vertex data can tell they are stale. */
	public int getSourceStamp() {
		return vertexStamp;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public boolean isAnimated() {
		return animated;
	}

	/** True while the model is bound to a baked animation. */
	public boolean hasAnimation() {
		return bakedSource != null;
	}

	/** True when every face names three vertices that exist, so a mesh can be built from it. */
	public boolean isValidForMesh() {
		if (vertexCount <= 0 || triangleCount <= 0 || vertexA.length < triangleCount) {
			return false;
		}
		for (int t = 0; t < triangleCount; t++) {
			if (vertexA[t] >= vertexCount || vertexB[t] >= vertexCount || vertexC[t] >= vertexCount) {
				return false;
			}
		}
		return true;
	}

	/** Identifies this model and its current vertex state for mesh caches. */
	public long getCacheKey() {
		return ((long) System.identityHashCode(this) << 32) | (vertexStamp & 0xFFFFFFFFL);
	}

	public int vertexCapacity() {
		return verticesX.length;
	}

	public long sizeInBytes() {
		return 64L + vertexCount * 16L + triangleCount * 48L;
	}

	public int getFaceId(int triangle, boolean primary) {
		return faceTextures == null || triangle < 0 || triangle >= faceTextures.length ? -1 : faceTextures[triangle];
	}

	public int triangleFlags(int triangle) {
		return triFlags == null ? 0 : triFlags[triangle];
	}

	public boolean hasTextures() {
		if (faceTextures != null) {
			for (int texture : faceTextures) {
				if (texture >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	// ---- transforms ----

	public void translate(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] += x;
			verticesY[v] += y;
			verticesZ[v] += z;
		}
		vertexStamp++;
	}

	/** Scales about the origin; 128 is unit scale. */
	public void scale(int x, int y, int z) {
		for (int v = 0; v < vertexCount; v++) {
			verticesX[v] = verticesX[v] * x / 128f;
			verticesY[v] = verticesY[v] * y / 128f;
			verticesZ[v] = verticesZ[v] * z / 128f;
		}
		vertexStamp++;
	}

	/** Turns the model a quarter turn about the vertical axis (x becomes z, z becomes -x). */
	public void rotateQuarter() {
		for (int v = 0; v < vertexCount; v++) {
			float x = verticesX[v];
			verticesX[v] = verticesZ[v];
			verticesZ[v] = -x;
		}
		quarterTurns = (quarterTurns + 1) & 3;
		vertexStamp++;
	}

	/** Rotates about the x axis by an angle in 2048ths of a turn. */
	public void rotateX(int angle) {
		int sin = TrigTables.SINE[angle & 2047];
		int cos = TrigTables.COSINE[angle & 2047];
		for (int v = 0; v < vertexCount; v++) {
			float y = verticesY[v];
			float z = verticesZ[v];
			verticesY[v] = (y * cos - z * sin) / 65536f;
			verticesZ[v] = (y * sin + z * cos) / 65536f;
		}
		vertexStamp++;
	}

	/** Rotates about the vertical axis by an angle in 2048ths of a turn. */
	public void rotateY(int angle) {
		int sin = TrigTables.SINE[angle & 2047];
		int cos = TrigTables.COSINE[angle & 2047];
		for (int v = 0; v < vertexCount; v++) {
			float x = verticesX[v];
			float z = verticesZ[v];
			verticesX[v] = (z * sin + x * cos) / 65536f;
			verticesZ[v] = (z * cos - x * sin) / 65536f;
		}
		vertexStamp++;
	}

	/** Rotates about the z axis by an angle in 2048ths of a turn. */
	public void rotateZ(int angle) {
		int sin = TrigTables.SINE[angle & 2047];
		int cos = TrigTables.COSINE[angle & 2047];
		for (int v = 0; v < vertexCount; v++) {
			float x = verticesX[v];
			float y = verticesY[v];
			verticesX[v] = (y * sin + x * cos) / 65536f;
			verticesY[v] = (y * cos - x * sin) / 65536f;
		}
		vertexStamp++;
	}

	/** Rotates a sampled pose offset into this model's quarter-turned frame: the x result. */
	public float translateX(float dx, float dz) {
		switch (quarterTurns) {
			case 1: return dz;
			case 2: return -dx;
			case 3: return -dz;
			default: return dx;
		}
	}

	public float translateY(float dy) {
		return dy;
	}

	public float translateZ(float dx, float dz) {
		switch (quarterTurns) {
			case 1: return -dx;
			case 2: return -dz;
			case 3: return dx;
			default: return dz;
		}
	}

	/** Replaces every face of one HSL16 colour with another. */
	public void replaceColor(int from, int to) {
		for (int t = 0; t < triangleCount; t++) {
			if (fallbackIndices[t] == from) {
				fallbackIndices[t] = to;
			}
		}
	}

	/**
	 * Tints every face toward an HSL16 colour: weight 1 or more takes the colour's hue and
	 * saturation and keeps each face's lightness; smaller weights leave the model as it is.
	 */
	public void tint(int hsl, int weight) {
		if (weight < 1) {
			return;
		}
		int hueSaturation = hsl & 0xFF80;
		for (int t = 0; t < triangleCount; t++) {
			fallbackIndices[t] = hueSaturation | (fallbackIndices[t] & 0x7F);
			if (colorA != null) {
				colorA[t] = hueSaturation | (colorA[t] & 0x7F);
				colorB[t] = hueSaturation | (colorB[t] & 0x7F);
				if (colorC[t] >= 0) {
					colorC[t] = hueSaturation | (colorC[t] & 0x7F);
				}
			}
		}
	}

	/** Height offsets laid over a placed model, one per vertex (SequenceAnimation's optional patch). */
	public static final class HeightPatch {
		public final float[] offsets;

		public HeightPatch(float[] offsets) {
			this.offsets = offsets;
		}
	}

	/** Raises each vertex by its offset in the patch; a null patch leaves the model as it is. */
	public void applyHeightPatch(HeightPatch patch) {
		if (patch == null) {
			return;
		}
		for (int v = 0; v < Math.min(vertexCount, patch.offsets.length); v++) {
			verticesY[v] += patch.offsets[v];
		}
		vertexStamp++;
	}

	/**
	 * Shades the lit model by its four footprint corners (south-west, south-east, north-east,
	 * north-west): each corner colour's lightness gets the corner values blended at its vertex
	 * across the model's x and z span. All four 0 leave it as it is.
	 */
	public void applyShading(int sw, int se, int ne, int nw) {
		if (colorA == null || (sw | se | ne | nw) == 0) {
			return;
		}
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
		for (int v = 0; v < vertexCount; v++) {
			minX = Math.min(minX, verticesX[v]);
			maxX = Math.max(maxX, verticesX[v]);
			minZ = Math.min(minZ, verticesZ[v]);
			maxZ = Math.max(maxZ, verticesZ[v]);
		}
		int[] light = new int[vertexCount];
		for (int v = 0; v < vertexCount; v++) {
			float fx = maxX > minX ? (verticesX[v] - minX) / (maxX - minX) : 0.5f;
			float fz = maxZ > minZ ? (verticesZ[v] - minZ) / (maxZ - minZ) : 0.5f;
			float south = sw + (se - sw) * fx;
			float north = nw + (ne - nw) * fx;
			light[v] = Math.round(south + (north - south) * fz);
		}
		for (int t = 0; t < triangleCount; t++) {
			colorA[t] = lighten(colorA[t], light[vertexA[t]]);
			if (colorC[t] == -1) {
				colorB[t] = colorA[t];
			} else {
				colorB[t] = lighten(colorB[t], light[vertexB[t]]);
				colorC[t] = lighten(colorC[t], light[vertexC[t]]);
			}
		}
	}

	/** Adds brightness to the lightness of every lit colour; 0 leaves the model as it is. */
	public void applyBrightness(int brightness) {
		if (colorA == null || brightness == 0) {
			return;
		}
		for (int t = 0; t < triangleCount; t++) {
			colorA[t] = lighten(colorA[t], brightness);
			colorB[t] = lighten(colorB[t], brightness);
			if (colorC[t] != -1) {
				colorC[t] = lighten(colorC[t], brightness);
			}
		}
	}

	/** An HSL16 colour with amount added to its lightness, kept within 2..126 as shade keeps it. */
	private static int lighten(int hsl, int amount) {
		return (hsl & 0xff80) + Math.max(2, Math.min(126, (hsl & 0x7f) + amount));
	}

	/**
	 * Relights the model flat: ambient is the share (0..1) of full light every face gets, contrast
	 * the share the light adds; the light comes from above, leaning toward lightX and lightZ.
	 */
	public void setShading(float ambient, float contrast, int lightX, int lightZ) {
		shadeAmbient = ambient;
		shadeContrast = contrast;
		light((int) (ambient * 128), Math.max(1, (int) (256 / Math.max(0.01f, contrast))), lightX, -256, lightZ, true);
	}

	/**
	 * Drops the data a finished mesh no longer needs for drawing: the label groups, labels and
	 * texture coordinate triangles of untextured models.
	 */
	public void compact() {
		vertexGroups = null;
		triangleGroups = null;
		vertexLabels = null;
		triangleLabels = null;
		if (!hasTextures()) {
			faceTextures = null;
			materialIds = null;
			faceUvs = null;
		}
	}

	/**
	 * Lays the model on the ground of the scene: every vertex is raised or lowered by how far the
	 * ground under it (on the ground plane, within the footprint of width by depth scene units
	 * around x, y) lies from the ground under the origin.
	 */
	public void fitToTerrain(int x, int y, int width, int depth) {
		ObjectGrid grid = Client.scene;
		if (grid == null) {
			return;
		}
		long origin = grid.getRegionKey();
		int originX = (int) (origin >> 32);
		int originY = (int) origin;
		float base = grid.sampleHeight(0, x, y, originX, originY);
		if (Float.isNaN(base)) {
			return;
		}
		for (int v = 0; v < vertexCount; v++) {
			float dx = Math.max(-width / 2f, Math.min(width / 2f, verticesX[v]));
			float dz = Math.max(-depth / 2f, Math.min(depth / 2f, verticesZ[v]));
			float ground = grid.sampleHeight(0, x + dx, y + dz, originX, originY);
			if (!Float.isNaN(ground)) {
				verticesY[v] += ground - base;
			}
		}
		vertexStamp++;
	}

	/** Pivot offset added to every origin step of the frames applied later (a spot's placement). */
	public void offsetBase(int x, int y, int z) {
		baseOffsetX += x;
		baseOffsetY += y;
		baseOffsetZ += z;
	}

	/**
	 * Sets the per-draw state of the object about to be drawn with this model: its fade, its
	 * uniform scale on every axis, and the owner identity and kind the renderer keys it by.
	 */
	public void applyScale(float fade, float scale, int owner, int kind) {
		renderAlpha = fade;
		scaleX = scale;
		scaleY = scale;
		scaleZ = scale;
		renderOwner = owner;
		renderKind = kind;
	}

	/**
	 * Draws the model at a camera-relative point: orientation is the model's yaw; x, y and z are
	 * the point relative to the camera (ObjectGrid's camera: x and z on the ground, y the height).
	 * The model is queued with the world renderer at that scene point, turned by its orientation,
	 * keyed by uid and faded by alpha (0..255); the camera's angles (pitch and yaw as sine and
	 * cosine) are the world renderer's own and not needed here. A model bound to a baked animation
	 * is posed here on the CPU while baking is off; with baking on the world renderer poses it
	 * from the baked atlas. It counts as moving (drawn alone, not batched into the static area
	 * meshes) when a frame has posed it, it is bound to a baked animation or it is dynamic; every
	 * Animable passes true as the last argument, so that does not decide.
	 */
	public void renderAtPoint(int orientation, int pitchSine, int pitchCosine, int yawSine, int yawCosine,
			int x, int y, int z, int plane, int tileX, int tileY, int level, int alpha, long uid, int objectId,
			int kind, boolean animated) {
		if (!XyrenWorldRenderer.isBakedAnimationEnabled()) {
			applyBakedPose();
		}
		XyrenWorldRenderer.submit(this, x + ObjectGrid.cameraX, y + ObjectGrid.cameraY, z + ObjectGrid.cameraZ,
				orientation, plane, tileX, tileY, alpha, uid, this.animated || dynamic || hasAnimation());
	}

	/** Stamp of the current software draw: a depth entry counts only while it carries it. */
	private static int depthStamp;

	/**
	 * Draws the model into Draw's software target (the icon exporter's path). Each vertex is
	 * scaled by modelScale / 128, turned by turn about the vertical axis, moved by x, y and z, then
	 * tilted by tilt about the x axis (angles in 2048ths of a turn) and projected about originX,
	 * originY with a focal length of 512 * zoom. Faces are filled nearest first through Draw's
	 * depth buffer, in their lit colours through TrigTables' palette (an unlit model is lit first
	 * as ItemDef lights its models), or with their texture while textures are on. Faces reaching
	 * behind the near plane are skipped; flags is not used by this path. Returns whether any pixel
	 * was drawn.
	 */
	public boolean render(int originX, int originY, int turn, int modelScale, int tilt, float y, int x, float z,
			float zoom, int flags) {
		int[] target = Draw.targetBuffer;
		if (target == null) {
			return false;
		}
		if (Draw.depthBuffer == null || Draw.depthBuffer.length < target.length) {
			Draw.depthBuffer = new float[target.length];
			Draw.depthStamps = new int[target.length];
		}
		if (colorA == null) {
			light(64, 768, -50, -10, -50, true);
		}
		int stamp = ++depthStamp;
		float turnSin = TrigTables.SINE[turn & 2047] / 65536f, turnCos = TrigTables.COSINE[turn & 2047] / 65536f;
		float tiltSin = TrigTables.SINE[tilt & 2047] / 65536f, tiltCos = TrigTables.COSINE[tilt & 2047] / 65536f;
		float focal = 512 * zoom;
		float[] sx = new float[vertexCount], sy = new float[vertexCount], sz = new float[vertexCount];
		for (int v = 0; v < vertexCount; v++) {
			float px = verticesX[v] * modelScale / 128f, py = verticesY[v] * modelScale / 128f;
			float pz = verticesZ[v] * modelScale / 128f;
			float tx = pz * turnSin + px * turnCos + x;
			float ty = py + y;
			float tz = pz * turnCos - px * turnSin + z;
			sz[v] = ty * tiltSin + tz * tiltCos;
			sx[v] = originX + tx * focal / sz[v];
			sy[v] = originY + (ty * tiltCos - tz * tiltSin) * focal / sz[v];
		}
		int[] palette = TrigTables.colorPalette;
		boolean drawn = false;
		for (int t = 0; t < triangleCount; t++) {
			int a = vertexA[t], b = vertexB[t], c = vertexC[t];
			float area = (sx[b] - sx[a]) * (sy[c] - sy[a]) - (sx[c] - sx[a]) * (sy[b] - sy[a]);
			if (sz[a] < 50 || sz[b] < 50 || sz[c] < 50 || area == 0) {
				continue;
			}
			TextureBase texture = TrigTables.texturesEnabled && faceTextures != null && faceTextures[t] >= 0
					&& faceUvs != null && faceUvs[t] != null && faceUvs[t].length >= 6
					? TextureBase.getLoadedTexture(faceTextures[t]) : null;
			int left = Math.max(Draw.clipLeft, (int) Math.min(sx[a], Math.min(sx[b], sx[c])));
			int right = Math.min(Draw.clipRight - 1, (int) Math.max(sx[a], Math.max(sx[b], sx[c])));
			int top = Math.max(Draw.clipTop, (int) Math.min(sy[a], Math.min(sy[b], sy[c])));
			int bottom = Math.min(Draw.clipBottom - 1, (int) Math.max(sy[a], Math.max(sy[b], sy[c])));
			for (int row = top; row <= bottom; row++) {
				for (int column = left; column <= right; column++) {
					float cx = column + 0.5f, cy = row + 0.5f;
					float wa = ((sx[b] - cx) * (sy[c] - cy) - (sx[c] - cx) * (sy[b] - cy)) / area;
					float wb = ((sx[c] - cx) * (sy[a] - cy) - (sx[a] - cx) * (sy[c] - cy)) / area;
					float wc = 1 - wa - wb;
					float depth = wa * sz[a] + wb * sz[b] + wc * sz[c];
					int index = column + row * Draw.width;
					if (wa < 0 || wb < 0 || wc < 0
							|| (Draw.depthStamps[index] == stamp && Draw.depthBuffer[index] <= depth)) {
						continue;
					}
					int color;
					if (texture != null) {
						float[] uv = faceUvs[t];
						int u = Math.floorMod((int) ((wa * uv[0] + wb * uv[2] + wc * uv[4]) * texture.width), texture.width);
						int w = Math.floorMod((int) ((wa * uv[1] + wb * uv[3] + wc * uv[5]) * texture.height), texture.height);
						color = Math.max(1, texture.getFrame(u + w * texture.width) & 0xFFFFFF);
					} else if (colorC[t] == -1) {
						color = palette[colorA[t] & 0xFFFF];
					} else {
						color = palette[(int) (wa * colorA[t] + wb * colorB[t] + wc * colorC[t]) & 0xFFFF];
					}
					Draw.depthStamps[index] = stamp;
					Draw.depthBuffer[index] = depth;
					target[index] = color;
					drawn = true;
				}
			}
		}
		return drawn;
	}

	public void setRenderFlag(int flag) {
		renderFlag = flag;
	}

	public int getRenderFlag() {
		return renderFlag;
	}

	public void setLightProfiles(List<LightProfile> profiles) {
		lightProfiles = profiles == null ? Collections.emptyList() : profiles;
	}

	public boolean hasLightProfiles() {
		return !lightProfiles.isEmpty();
	}

	public List<LightProfile> getLightProfiles() {
		return lightProfiles;
	}

	public void setParticleEmitters(short[][] emitters) {
		particleEmitters = emitters;
	}

	public short[][] getParticleEmitters() {
		return particleEmitters;
	}

	/** Faces of this model that a mesh laid over it covers, or null; the renderer skips them. */
	public MeshSegment segment;

	public MeshSegment getSegment() {
		return segment;
	}

	public static final class MeshSegment {
		public boolean[] hiddenFaces;

		public boolean isFaceHidden(int face) {
			return hiddenFaces != null && face >= 0 && face < hiddenFaces.length && hiddenFaces[face];
		}
	}

	/**
	 * Sailing rig: four pivot and four shape floats per rig bone, and 12 mast damage weights
	 * (GameRenderShader.applyMaritime).
	 */
	public float[] rigPivots;
	public float[] rigShapes;
	public float[] rigDamageMasts;

	// ---- bounds ----

	/**
	 * Computes the height above the origin (modelHeight), the horizontal extent (boundsExtent),
	 * the depth below it and the horizontal width. All kinds compute the same bounds.
	 */
	public void calculateBounds(int kind) {
		float top = 0;
		float bottom = 0;
		float extent = 0;
		float minX = 0, maxX = 0, minZ = 0, maxZ = 0;
		for (int v = 0; v < vertexCount; v++) {
			float y = verticesY[v];
			top = Math.min(top, y);
			bottom = Math.max(bottom, y);
			extent = Math.max(extent, verticesX[v] * verticesX[v] + verticesZ[v] * verticesZ[v]);
			minX = Math.min(minX, verticesX[v]);
			maxX = Math.max(maxX, verticesX[v]);
			minZ = Math.min(minZ, verticesZ[v]);
			maxZ = Math.max(maxZ, verticesZ[v]);
		}
		minY = (int) top;
		maxY = (int) bottom;
		modelHeight = (int) -top;
		boundsDepth = (int) bottom;
		boundsExtent = (int) Math.ceil(Math.sqrt(extent));
		boundsWidth = (int) (maxX - minX);
		boundsLength = (int) (maxZ - minZ);
	}

	// ---- animation ----

	/** Groups vertex indices by vertex label and face indices by face label. */
	public void buildVertexGroups() {
		vertexGroups = group(vertexLabels, vertexCount);
		triangleGroups = group(triangleLabels, triangleCount);
	}

	private static int[][] group(int[] labels, int count) {
		if (labels == null) {
			return null;
		}
		int[] sizes = new int[256];
		int max = -1;
		for (int i = 0; i < count; i++) {
			int label = labels[i];
			if (label >= 0 && label < 256) {
				sizes[label]++;
				max = Math.max(max, label);
			}
		}
		int[][] groups = new int[max + 1][];
		for (int g = 0; g <= max; g++) {
			groups[g] = new int[sizes[g]];
			sizes[g] = 0;
		}
		for (int i = 0; i < count; i++) {
			int label = labels[i];
			if (label >= 0 && label < 256) {
				groups[label][sizes[label]++] = i;
			}
		}
		return groups;
	}

	private float pivotX;
	private float pivotY;
	private float pivotZ;

	/** Applies one frame; useBase adds the offset set by offsetBase to each origin step. */
	public void applyFrame(int frameId, int kind, boolean useBase) {
		AnimationFrame frame = AnimationFrame.forId(frameId);
		if (frame == null || vertexGroups == null) {
			return;
		}
		pivotX = pivotY = pivotZ = 0;
		for (int i = 0; i < frame.transformCount; i++) {
			applyStep(frame, i, useBase, 1f);
		}
		animated = true;
		vertexStamp++;
	}

	public void applySingleFrame(int frameId, int kind) {
		applyFrame(frameId, kind, false);
	}

	/**
	 * Applies frameId blended toward nextFrameId by cycle / length: translations and scales are
	 * interpolated, other steps come from the first frame.
	 */
	public void applyTweenFrame(int frameId, int nextFrameId, int length, int cycle, int kind) {
		AnimationFrame frame = AnimationFrame.forId(frameId);
		AnimationFrame next = AnimationFrame.forId(nextFrameId);
		if (next == null || length <= 0 || frame == null || next.labelGroups.labels != frame.labelGroups.labels
				|| next.transformCount != frame.transformCount) {
			applyFrame(frameId, kind, false);
			return;
		}
		if (vertexGroups == null) {
			return;
		}
		float progress = Math.max(0f, Math.min(1f, cycle / (float) length));
		pivotX = pivotY = pivotZ = 0;
		for (int i = 0; i < frame.transformCount; i++) {
			int type = frame.labelGroups.labels[frame.transformGroups[i]];
			if (type == 1 || type == 3) {
				float x = frame.transformX[i] + (next.transformX[i] - frame.transformX[i]) * progress;
				float y = frame.transformY[i] + (next.transformY[i] - frame.transformY[i]) * progress;
				float z = frame.transformZ[i] + (next.transformZ[i] - frame.transformZ[i]) * progress;
				transform(type, frame.labelGroups.groups[frame.transformGroups[i]], x, y, z, false);
			} else {
				applyStep(frame, i, false, 1f);
			}
		}
		animated = true;
		vertexStamp++;
	}

	/**
	 * Applies the primary frame to every label group not listed in flowControl and the secondary
	 * frame to the listed ones; origin steps of both always apply.
	 */
	public void applyDoubleFrame(int[] flowControl, int secondFrameId, int frameId, int kind) {
		if (flowControl == null || secondFrameId == -1) {
			applyFrame(frameId, kind, false);
			return;
		}
		AnimationFrame primary = AnimationFrame.forId(frameId);
		AnimationFrame secondary = AnimationFrame.forId(secondFrameId);
		if (primary == null || vertexGroups == null) {
			return;
		}
		if (secondary == null) {
			applyFrame(frameId, kind, false);
			return;
		}
		applyMasked(primary, flowControl, false);
		applyMasked(secondary, flowControl, true);
		animated = true;
		vertexStamp++;
	}

	private void applyMasked(AnimationFrame frame, int[] flowControl, boolean listed) {
		pivotX = pivotY = pivotZ = 0;
		for (int i = 0; i < frame.transformCount; i++) {
			int group = frame.transformGroups[i];
			boolean inList = false;
			for (int label : frame.labelGroups.groups[group]) {
				for (int flow : flowControl) {
					inList |= flow == label;
				}
			}
			if (frame.labelGroups.labels[group] == 0 || inList == listed) {
				applyStep(frame, i, false, 1f);
			}
		}
	}

	private void applyStep(AnimationFrame frame, int step, boolean useBase, float weight) {
		int group = frame.transformGroups[step];
		LabelGroups skin = frame.labelGroups;
		if (group < 0 || group >= skin.labels.length) {
			return;
		}
		float x = frame.transformX[step];
		float y = frame.transformY[step];
		float z = frame.transformZ[step];
		if (skin.labels[group] == 0 && useBase) {
			x += baseOffsetX;
			y += baseOffsetY;
			z += baseOffsetZ;
		}
		transform(skin.labels[group], skin.groups[group], x * weight, y * weight, z * weight, true);
	}

	/**
	 * One frame step on the listed groups: 0 sets the pivot to their centre plus the offset,
	 * 1 translates, 2 rotates about the pivot (x pitch, y roll, z yaw in 2048ths of a turn),
	 * 3 scales about the pivot (128 is unit), 5 adds to face alpha, 240 moves single vertices
	 * and 241 adds to single faces' alpha.
	 */
	private void transform(int type, int[] groups, float dx, float dy, float dz, boolean exact) {
		if (type == 240) {
			for (int vertex : groups) {
				if (vertex >= 0 && vertex < vertexCount) {
					verticesX[vertex] += translateX(dx, dz);
					verticesY[vertex] += translateY(dy);
					verticesZ[vertex] += translateZ(dx, dz);
				}
			}
			return;
		}
		if (type == 241 || type == 5) {
			if (triAlpha == null) {
				triAlpha = new int[triangleCount];
			}
			if (type == 241) {
				for (int face : groups) {
					if (face >= 0 && face < triangleCount) {
						triAlpha[face] = Math.max(0, Math.min(255, triAlpha[face] + (int) dx));
					}
				}
			} else if (triangleGroups != null) {
				for (int group : groups) {
					if (group >= 0 && group < triangleGroups.length) {
						for (int face : triangleGroups[group]) {
							triAlpha[face] = Math.max(0, Math.min(255, triAlpha[face] + (int) (dx * 8)));
						}
					}
				}
			}
			return;
		}
		if (type == 0) {
			int count = 0;
			float sx = 0, sy = 0, sz = 0;
			for (int group : groups) {
				if (group >= 0 && group < vertexGroups.length) {
					for (int vertex : vertexGroups[group]) {
						sx += verticesX[vertex];
						sy += verticesY[vertex];
						sz += verticesZ[vertex];
						count++;
					}
				}
			}
			pivotX = count > 0 ? sx / count + dx : dx;
			pivotY = count > 0 ? sy / count + dy : dy;
			pivotZ = count > 0 ? sz / count + dz : dz;
			return;
		}
		int yaw = (int) dz & 2047;
		int pitch = (int) dx & 2047;
		int roll = (int) dy & 2047;
		for (int group : groups) {
			if (group < 0 || group >= vertexGroups.length) {
				continue;
			}
			for (int vertex : vertexGroups[group]) {
				if (type == 1) {
					verticesX[vertex] += dx;
					verticesY[vertex] += dy;
					verticesZ[vertex] += dz;
				} else if (type == 2) {
					float rx = verticesX[vertex] - pivotX;
					float ry = verticesY[vertex] - pivotY;
					float rz = verticesZ[vertex] - pivotZ;
					if (yaw != 0) {
						float t = (ry * TrigTables.COSINE[yaw] - rx * TrigTables.SINE[yaw]) / 65536f;
						rx = (ry * TrigTables.SINE[yaw] + rx * TrigTables.COSINE[yaw]) / 65536f;
						ry = t;
					}
					if (pitch != 0) {
						float t = (ry * TrigTables.SINE[pitch] + rz * TrigTables.COSINE[pitch]) / 65536f;
						ry = (ry * TrigTables.COSINE[pitch] - rz * TrigTables.SINE[pitch]) / 65536f;
						rz = t;
					}
					if (roll != 0) {
						float t = (rz * TrigTables.COSINE[roll] - rx * TrigTables.SINE[roll]) / 65536f;
						rx = (rz * TrigTables.SINE[roll] + rx * TrigTables.COSINE[roll]) / 65536f;
						rz = t;
					}
					verticesX[vertex] = rx + pivotX;
					verticesY[vertex] = ry + pivotY;
					verticesZ[vertex] = rz + pivotZ;
				} else if (type == 3) {
					verticesX[vertex] = pivotX + (verticesX[vertex] - pivotX) * dx / 128f;
					verticesY[vertex] = pivotY + (verticesY[vertex] - pivotY) * dy / 128f;
					verticesZ[vertex] = pivotZ + (verticesZ[vertex] - pivotZ) * dz / 128f;
				}
			}
		}
	}

	/** Ends a frame application: the groups are dropped so a later build regroups the new pose. */
	public void finishAnimation() {
		vertexGroups = null;
		triangleGroups = null;
	}

	// ---- baked binding ----

	/**
	 * Poses a model bound to a baked animation on the CPU as its binding gives it: the two frames
	 * split by the flow control, or the frame tweened toward the next by the progress. A model not
	 * bound, or posed already, is left as it is.
	 */
	public void applyBakedPose() {
		if (bakedSource == null || bakedFrame < 0 || animated) {
			return;
		}
		buildVertexGroups();
		if (bakedSecondFrame != -1 && bakedFlowControl != null) {
			applyDoubleFrame(bakedFlowControl, bakedSecondFrame, bakedFrame, 0);
		} else {
			applyTweenFrame(bakedFrame, bakedNextFrame, 65536, (int) (bakedProgress * 65536), 0);
		}
		finishAnimation();
	}

	public void bindSingleBake(RenderModel source, long sourceId, int frame, int nextFrame, float progress,
			int[] frameIds) {
		bind(source, sourceId, frame, nextFrame, -1, -1, null, progress, frameIds);
	}

	public void bindTweenBake(RenderModel source, long sourceId, int frame, int nextFrame, int length, int cycle,
			int[] frameIds) {
		bind(source, sourceId, frame, nextFrame, -1, -1, null, length > 0 ? cycle / (float) length : 0f, frameIds);
	}

	public void bindDoubleBake(RenderModel source, long sourceId, int frame, int nextFrame, int[] flowControl,
			int secondFrame, int secondNextFrame, int length, int cycle, int[] frameIds) {
		bind(source, sourceId, frame, nextFrame, secondFrame, secondNextFrame, flowControl,
				length > 0 ? cycle / (float) length : 0f, frameIds);
	}

	/** Binds a spot animation's bake; the step is the walk step it is shown at. */
	public void bindSpotBake(RenderModel source, long sourceId, int frame, int nextFrame, int progress, int step) {
		bind(source, sourceId, frame, nextFrame, -1, -1, null, progress / 65536f, null);
	}

	private void bind(RenderModel source, long sourceId, int frame, int nextFrame, int secondFrame,
			int secondNextFrame, int[] flowControl, float progress, int[] frameIds) {
		bakedSource = source;
		bakedSourceId = sourceId;
		bakedFrame = frame;
		bakedNextFrame = nextFrame;
		bakedSecondFrame = secondFrame;
		bakedSecondNextFrame = secondNextFrame;
		bakedFlowControl = flowControl;
		bakedProgress = progress;
		bakedFrameIds = frameIds;
	}

	// ---- lighting ----

	/**
	 * Lights the faces from their HSL16 colours: ambient plus the light direction's dot product
	 * with the face normal (flat faces) or each corner's vertex normal (smooth faces), divided
	 * by contrast. With normalsFromAllFaces, flat faces add to the vertex normals too.
	 */
	public void light(int ambient, int contrast, int lightX, int lightY, int lightZ, boolean normalsFromAllFaces) {
		int magnitude = (int) Math.sqrt(lightX * lightX + lightY * lightY + lightZ * lightZ);
		int divisor = Math.max(1, contrast * magnitude >> 8);
		float[] nx = new float[vertexCount];
		float[] ny = new float[vertexCount];
		float[] nz = new float[vertexCount];
		float[][] faceNormal = new float[triangleCount][];
		for (int t = 0; t < triangleCount; t++) {
			int a = vertexA[t], b = vertexB[t], c = vertexC[t];
			float ux = verticesX[b] - verticesX[a], uy = verticesY[b] - verticesY[a], uz = verticesZ[b] - verticesZ[a];
			float vx = verticesX[c] - verticesX[a], vy = verticesY[c] - verticesY[a], vz = verticesZ[c] - verticesZ[a];
			float x = uy * vz - vy * uz;
			float y = uz * vx - vz * ux;
			float z = ux * vy - vx * uy;
			float length = (float) Math.sqrt(x * x + y * y + z * z);
			if (length == 0) {
				length = 1;
			}
			x = x * 256 / length;
			y = y * 256 / length;
			z = z * 256 / length;
			faceNormal[t] = new float[] {x, y, z};
			if (normalsFromAllFaces || (triangleFlags(t) & 1) == 0) {
				for (int v : new int[] {a, b, c}) {
					nx[v] += x;
					ny[v] += y;
					nz[v] += z;
				}
			}
		}
		colorA = new int[triangleCount];
		colorB = new int[triangleCount];
		colorC = new int[triangleCount];
		for (int t = 0; t < triangleCount; t++) {
			int color = fallbackIndices[t];
			boolean flat = (triangleFlags(t) & 1) == 1;
			if (flat) {
				float[] n = faceNormal[t];
				colorA[t] = shade(color, ambient + (int) ((lightX * n[0] + lightY * n[1] + lightZ * n[2]) / (divisor * 1.0f)));
				colorB[t] = colorA[t];
				colorC[t] = -1;
			} else {
				colorA[t] = shade(color, ambient + vertexLight(nx, ny, nz, vertexA[t], lightX, lightY, lightZ, divisor));
				colorB[t] = shade(color, ambient + vertexLight(nx, ny, nz, vertexB[t], lightX, lightY, lightZ, divisor));
				colorC[t] = shade(color, ambient + vertexLight(nx, ny, nz, vertexC[t], lightX, lightY, lightZ, divisor));
			}
		}
	}

	private static int vertexLight(float[] nx, float[] ny, float[] nz, int v, int lx, int ly, int lz, int divisor) {
		float length = (float) Math.sqrt(nx[v] * nx[v] + ny[v] * ny[v] + nz[v] * nz[v]);
		if (length == 0) {
			return 0;
		}
		return (int) ((lx * nx[v] + ly * ny[v] + lz * nz[v]) * 256 / length / divisor);
	}

	/** Scales an HSL16 colour's lightness by light / 128, kept within 2..126. */
	static int shade(int hsl, int light) {
		light = light * (hsl & 0x7f) >> 7;
		light = Math.max(2, Math.min(126, light));
		return (hsl & 0xff80) + light;
	}
}
