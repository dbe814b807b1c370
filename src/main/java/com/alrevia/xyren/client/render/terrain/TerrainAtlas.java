/*
 * Keeps a fixed-size GL texture array in which each 128x128 terrain texture and its eight mip
 * levels fill one layer, and hands out layer indices to renderers. Callers pass the ids they need
 * to buildLayers each frame. Missing ids are queued and given free layers, evicting least recently
 * used layers when none are free. Their data then comes from local pixels, a streamed all-mip blob
 * or an async loader job. Uploads are capped per frame and checked by a CRC32 of mip 0 read back
 * from the GPU, with a framebuffer-copy route used after a mismatch. Revision, generation, world
 * ids and per-layer versions let CaptureSet and other callers see when a layer changed.
 */
package com.alrevia.xyren.client.render.terrain;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.GL30;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.utils.BufferUtils;
import com.badlogic.gdx.utils.IntIntMap;
import com.badlogic.gdx.utils.IntSet;
import com.alrevia.xyren.client.ClientDirectories;
import com.alrevia.xyren.client.h.TrigTables;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.model.texture.TextureBase;
import com.alrevia.xyren.client.net.request.RequestContext2;
import com.alrevia.xyren.client.platform.PlatformRuntime;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

public final class TerrainAtlas {
	/**
	 * Edge length of mip 0 in every layer; mip n is LAYER_SIZE >> n, so 128, 64, ... down to 1 at
	 * mip 7.
	 */
	private static final int LAYER_SIZE = 128;
	/**
	 * Texel count of mip 0 (128 * 128 = 16384); loadPixels rejects pixel arrays shorter than this.
	 */
	private static final int ATLAS_PIXELS = LAYER_SIZE * LAYER_SIZE;
	private static final int MIP_COUNT = 8;
	/**
	 * Default layer count, and also the ceiling layerCapacity applies to whatever limit the GL
	 * reports.
	 */
	private static final int DEFAULT_CAPACITY = 512;
	/**
	 * Texture ids at or above this normalize to EMPTY_TEXTURE, and LAYER_IDS holds one boxed key
	 * for each id below it.
	 */
	private static final int MAX_LAYER_IDS = 2048;
	/**
	 * Key of the permanent resident that owns the grey layer 1; zero and out-of-range ids are
	 * folded into it.
	 */
	private static final int EMPTY_TEXTURE = 0xFFFF;
	/**
	 * Bytes in mip 0: 128 * 128 * 4 = 65536, the amount read back and checksummed.
	 */
	private static final int ATLAS_SATURATION_BYTES = 65536;
	/**
	 * Bytes in all eight mips together: 65536 + 16384 + 4096 + 1024 + 256 + 64 + 16 + 4 = 87380. A
	 * streamed texture must be exactly this long, and exportBytes produces this length.
	 */
	private static final int LAYER_SATURATION_BYTES = 87380;

	static final int EMPTY_TEXTURE_ID = EMPTY_TEXTURE;
	/**
	 * Cached boxed keys, so map lookups for hot ids reuse the same Integer instances; see
	 * layerIdKey.
	 */
	private static final Integer[] LAYER_IDS = createLayerIds();

	private static final int FILL_GREY = 0x00D0D0D0;
	/**
	 * A texture unused for more than this many Client.loopCycle ticks can be pruned from the load
	 * queue or evicted.
	 */
	private static final int RECENCY_WINDOW = 10;
	/**
	 * Share of candidates evicted or boosted per pass; for 20 stale residents, Math.round(2.5f)
	 * gives 3.
	 */
	private static final float EVICT_FRACTION = 0.125f;
	private static final int MAX_EVICT_BATCH = 512;
	static final int CAPACITY_SMALL = 64;
	static final int CAPACITY_LARGE = 448;
	/**
	 * Layer 0 (white) and layer 1 (grey, for the empty texture) are reserved, so an atlas needs at
	 * least two layers and free layers start at index 2.
	 */
	private static final int MIN_LAYERS = 2;
	private static final int SINGLE_LAYER = 1;
	/**
	 * Per-build timing logs are on for non-mobile platforms, or when the system property is set.
	 */
	private static final boolean DEEP_TRACE =
			!RenderSettings.isMobilePlatform()
					|| Boolean.getBoolean("xyren.deepFrameTrace");
	/**
	 * Per-mip solid-colour buffers built lazily by tintedMip and reused by every atlas that fills
	 * its reserved layers.
	 */
	private static final ByteBuffer[] FILL_WHITE_BUFFERS = new ByteBuffer[MIP_COUNT];
	private static final ByteBuffer[] FILL_GREY_BUFFERS = new ByteBuffer[MIP_COUNT];
	/**
	 * Unpack state saved and reset around uploads. Alignment must stay at index 0, because
	 * saveStateParams and restoreStateParams treat index 0 as the alignment slot.
	 */
	private static final int[] PIXEL_STORE_PARAMS = {
			GL30.GL_UNPACK_ALIGNMENT,
			GL30.GL_UNPACK_ROW_LENGTH,
			GL30.GL_UNPACK_IMAGE_HEIGHT,
			GL30.GL_UNPACK_SKIP_PIXELS,
			GL30.GL_UNPACK_SKIP_ROWS,
			GL30.GL_UNPACK_SKIP_IMAGES
	};
	/**
	 * Pack state for readbacks, saved into the first four slots of savedReadState; the same index
	 * 0 rule applies.
	 */
	private static final int[] PIXEL_STORE_READ_PARAMS = {
			GL30.GL_PACK_ALIGNMENT,
			GL30.GL_PACK_ROW_LENGTH,
			GL30.GL_PACK_SKIP_PIXELS,
			GL30.GL_PACK_SKIP_ROWS
	};
	private static final int MIP_LEVELS = 8;
	/**
	 * Static, so the upload counter is shared by all atlases and reset only when beginFrame sees a
	 * new frame value; the budget is global, not per atlas.
	 */
	private static long frameKey = Long.MIN_VALUE;
	/**
	 * Renderer frame captured in beginFrame; canPreloadFor treats the budget as spent only while
	 * this stamp equals the current renderer frame.
	 */
	private static int frameWorldStamp = Integer.MIN_VALUE;
	private static int uploadsThisFrame;
	/**
	 * Source of unique async load tokens across all atlases.
	 */
	private static final AtomicLong tokenSequence = new AtomicLong();

	/**
	 * World id of the current texture stream, or -1 when no request context exists.
	 */
	private static int currentWorldId() {
		RequestContext2 context = RequestContext2.getInstance();
		return context == null ? -1 : context.textureStream.getWorldId();
	}

	/**
	 * A negative id marks data that is not tied to a world (locally decoded pixels), so it matches
	 * any world.
	 */
	private static boolean matchesWorld(int worldId) {
		return worldId < 0 || worldId == currentWorldId();
	}

	/**
	 * Acts once per world change, because worldKey is updated before the loop. Residents whose
	 * data came from another world are unbound, their version is bumped so CaptureSets go stale,
	 * and they go back into pendingUpload. Example: worldKey 3 and new world 5; a resident with
	 * sourceKey 3 is reset, while one with -1 keeps its layer.
	 */
	private void invalidateStaleResidents() {
		int worldId = currentWorldId();
		if (worldKey == worldId) {
			return;
		}
		worldKey = worldId;
		boolean changed = false;
		for (ResidentLayer resident : residents.values()) {
			if (resident.sourceKey >= 0 && resident.sourceKey != worldId) {
				resident.bound = false;
				resident.sourceKey = -1;
				resident.version++;
				pendingUpload.add(resident.textureId);
				retrySet.remove(resident.textureId);
				releaseData(resident);
				changed = true;
			}
		}
		if (changed) {
			revision++;
		}
	}

	public TerrainAtlas() {
		this("unnamed", DEFAULT_CAPACITY);
	}

	TerrainAtlas(String name) {
		this(name, DEFAULT_CAPACITY);
	}

	/**
	 * capacityPolicy is CAPACITY_SMALL, CAPACITY_LARGE or a literal layer count; values below 2
	 * are raised to 2 so the reserved layers always fit.
	 */
	TerrainAtlas(String name, int capacityPolicy) {
		this.name = name == null || name.isEmpty() ? "unnamed" : name;
		this.capacityPolicy = Math.max(MIN_LAYERS, capacityPolicy);
	}

	/**
	 * Unsynchronized check of whether buildLayers has work for these ids. It returns true when the
	 * world changed, the atlas is not created, an id is not resident, or a pending upload could
	 * now progress (not on the retry list while models are initialized, or its data is
	 * obtainable).
	 */
	public boolean needsRebuild(int[] textureIds) {
		if (worldKey != currentWorldId()) {
			return true;
		}
		if (textureId == 0 || samplerId == 0) {
			return true;
		}

		for (int textureId : textureIds) {
			int key = normalizeTextureId(textureId);
			if (key >= 0 && !residents.containsKey(key)) {
				return true;
			}
			if (key >= 0 && pendingUpload.contains(key)) {
				if (!retrySet.contains(key) && isModelsInitialized()) {
					return true;
				}
				if (isLoadable(key)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True only when the atlas exists, nothing is queued, pending or being read back, and the
	 * atlas matches both the current world and the current mipmap setting.
	 */
	synchronized boolean isReady() {
		return textureId != 0
				&& samplerId != 0
				&& loadQueue.isEmpty()
				&& pendingUpload.isEmpty()
				&& pendingReadback == null
				&& worldKey == currentWorldId()
				&& smoothFlag == Client.isMipmapEnabled();
	}

	/**
	 * Resets the shared upload counter when the frame value changes; a second call with the same
	 * value keeps the count.
	 */
	public static void beginFrame(long frame) {
		if (frameKey != frame) {
			frameKey = frame;
			frameWorldStamp = XyrenWorldRenderer.getFrame();
			uploadsThisFrame = 0;
		}
	}

	/**
	 * Main per-frame entry point. It makes sure the GL array exists, drops data from an old world,
	 * settles a pending readback, then admits and uploads the requested ids. It returns false only
	 * for missing GL, null input or an atlas that cannot be created; true does not mean every id
	 * is ready (see isResident).
	 */
	public synchronized boolean buildLayers(int[] textureIds) {
		GL30 gl = Gdx.gl30;
		if (gl == null || textureIds == null) {
			return false;
		}
		long startNanos = DEEP_TRACE ? System.nanoTime() : 0L;
		boolean cold = textureId == 0;

		if (!ensureAtlas(gl)) {
			return false;
		}
		// The world check runs before admission, so residents reset here can upload again in this
		// same call.
		invalidateStaleResidents();
		pollReadback(gl);
		// Recency is measured in Client.loopCycle, while the upload budget and readbacks use the
		// renderer frame.
		int frame = Client.loopCycle;
		wantedSet.clear();

		for (int requested : textureIds) {
			int key = normalizeTextureId(requested);
			// Negative ids are skipped, and wantedSet makes duplicates count once; the same set
			// later tells evictStale which evicted ids to re-queue.
			if (key < 0 || !wantedSet.add(key)) {
				continue;
			}
			lastUsed.put(key, frame);
			ResidentLayer resident = residents.get(layerIdKey(key));
			if (resident == null) {
				enqueueLoad(key);
			} else if (!preloading) {
				resident.deferred = false;
			}
		}
		// Queue housekeeping runs only when something is waiting: stale entries are dropped and,
		// if no layer is free, old residents are boosted.
		if (!loadQueue.isEmpty()) {
			pruneQueue(frame);
			markBoosted();
		}
		// Touching happens after boosting, so a boosted resident keeps its old lastUsedFrame
		// (touch ignores it) and can age into eviction.
		IntSet.IntSetIterator wanted = wantedSet.iterator();
		while (wanted.hasNext) {
			touch(residents.get(layerIdKey(wanted.next())), frame);
		}

		int admitted = 0;
		int evicted = 0;
		// Each queued id takes the first free layer. When none is free, one eviction batch runs,
		// and the loop stops if that frees nothing.
		while (!loadQueue.isEmpty()) {
			int textureId = loadQueue.peekFirst();
			// An id that became resident after it was queued is only dequeued.
			if (residents.containsKey(textureId)) {
				dequeueLoad(textureId);
				continue;
			}
			if (freeLayers.isEmpty()) {
				int reclaimed = evictStale(frame, wantedSet);
				evicted += reclaimed;
				if (reclaimed <= 0) {
					break;
				}
			}
			Integer layerIndex = freeLayers.pollFirst();
			if (layerIndex == null) {
				break;
			}
			dequeueLoad(textureId);
			ResidentLayer layer = new ResidentLayer(textureId, layerIndex, frame);
			// Textures admitted while preloading load through the deferred loader slot; see
			// acquireData.
			layer.deferred = preloading && wantedSet.contains(textureId);
			// layerOwner mirrors residents by layer index; evictStale resets the slot to -1.
			layerOwner[layerIndex] = textureId;
			residents.put(textureId, layer);
			pendingUpload.add(textureId);
			failedSet.remove(textureId);
			retrySet.remove(textureId);
			admitted++;
		}

		if (admitted > 0) {
			revision++;
		}

		// Boost flags are cleared once the queue drains, so recency tracking resumes normally.
		if (boosted && loadQueue.isEmpty()) {
			clearBoosted();
		}

		int uploaded = 0;
		int decoded = 0;
		int fallbacks = 0;
		// Only ids in this request are uploaded here, in input order; other pending layers wait
		// for processUploads. Each uploadLayer call still checks the shared per-frame budget.
		if (!pendingUpload.isEmpty()) {
			for (int requested : textureIds) {
				int key = normalizeTextureId(requested);
				if (key < 0) {
					continue;
				}
				Integer id = layerIdKey(key);
				if (!pendingUpload.contains(id)) {
					continue;
				}
				ResidentLayer resident = residents.get(id);
				if (resident == null) {
					continue;
				}
				LayerUpload result = uploadLayer(gl, resident, key);
				if (result == LayerUpload.DECODED) {
					decoded++;
					uploaded++;
				} else if (result == LayerUpload.FALLBACK) {
					fallbacks++;
					uploaded++;
				}
			}
		}

		// Residents plus the white layer 0; EMPTY_TEXTURE counts as the resident of layer 1.
		usedLayers = residents.size() + 1;
		if (DEEP_TRACE) {
			double durationMs = (System.nanoTime() - startNanos) / 1_000_000.0;
			// Logs only cold starts, builds that evicted something, and builds taking at least 12
			// ms.
			if (cold || evicted > 0 || durationMs >= 12.0) {
				System.out.println(String.format(Locale.ROOT,
						"[TerrainAtlas] build name=%s %.1fms fixed=true admitted=%d evicted=%d uploads=%d decoded=%d fallback=%d pending=%d assigned=%d capacity=%d input=%d",
						name, durationMs, admitted, evicted, uploaded, decoded, fallbacks,
						pendingUpload.size(), usedLayers, capacity, textureIds.length));
			}
		}
		return true;
	}

	/**
	 * Conservative test that ignores what eviction could reclaim. It counts queued ids plus
	 * requested non-resident ids, each once, against the currently free layers. Example: 3 queued
	 * ids, 2 new distinct ids and 4 free layers gives false.
	 */
	synchronized boolean canFit(int[] textureIds) {
		if (textureIds == null || textureIds.length == 0) {
			return true;
		}
		if (textureId == 0) {
			return false;
		}
		HashSet<Integer> required = new HashSet<>(queuedSet);
		for (int textureId : textureIds) {
			int key = normalizeTextureId(textureId);
			if (key >= 0 && !residents.containsKey(key)) {
				required.add(key);
			}
		}
		return required.size() <= freeLayers.size();
	}

	/**
	 * Runs build with preloading on, so textures admitted during it get deferred loads; the
	 * earlier flag is restored even if build throws. It returns false without running build when
	 * the ids do not fit.
	 */
	synchronized boolean runPreloaded(int[] textureIds, Runnable build) {
		if (!canFit(textureIds)) {
			return false;
		}
		boolean oldPreloading = preloading;
		preloading = true;
		try {
			build.run();
		} finally {
			preloading = oldPreloading;
		}
		return true;
	}

	/**
	 * Background pump for layers still pending after buildLayers; it does nothing while the
	 * renderer reports a pending reset. It returns true when a readback completed an upload or a
	 * layer was uploaded.
	 */
	public boolean processUploads() {
		GL30 gl = Gdx.gl30;
		if (gl != null) {
			invalidateStaleResidents();
		}
		if (gl == null || textureId == 0 || pendingUpload.isEmpty()
				|| XyrenWorldRenderer.isRefreshNeeded()) {
			return false;
		}
		boolean uploaded = pollReadback(gl);
		Iterator<Integer> iterator = pendingUpload.iterator();
		// Stops once the shared per-frame budget is spent; the remaining entries wait for a later
		// call.
		while (iterator.hasNext() && hasUploadBudget()) {
			int textureId = iterator.next();
			ResidentLayer resident = residents.get(textureId);
			// Entries whose resident was evicted are dropped from every tracking set.
			if (resident == null) {
				iterator.remove();
				retrySet.remove(textureId);
				failedSet.remove(textureId);
				continue;
			}
			LayerUpload result = uploadLayer(gl, resident, textureId);
			uploaded |= result == LayerUpload.DECODED || result == LayerUpload.FALLBACK;
		}
		return uploaded;
	}

	/**
	 * Starts a frame lazily if beginFrame was never called, so the counter always belongs to some
	 * frame.
	 */
	private static boolean hasUploadBudget() {
		if (frameKey == Long.MIN_VALUE) {
			beginFrame(Client.loopCycle);
		}
		return uploadsThisFrame < uploadBudget();
	}

	private static void spendUploadBudget() {
		uploadsThisFrame++;
	}

	/**
	 * Uploads allowed per frame across all atlases: 1 on mobile, 2 elsewhere.
	 */
	private static int uploadBudget() {
		return RenderSettings.isMobilePlatform() ? 1 : 2;
	}

	/**
	 * queuedSet keeps the deque free of duplicates.
	 */
	private void enqueueLoad(int textureId) {
		if (queuedSet.add(textureId)) {
			loadQueue.addLast(textureId);
		}
	}

	/**
	 * Most removals are of the head, which avoids the linear scan in remove.
	 */
	private void dequeueLoad(int textureId) {
		Integer head = loadQueue.peekFirst();
		if (head != null && head == textureId) {
			loadQueue.removeFirst();
		} else {
			loadQueue.remove(textureId);
		}
		queuedSet.remove(textureId);
	}

	/**
	 * Drops queued ids not requested within the last RECENCY_WINDOW cycles. At frame 100, an id
	 * last used at 89 is removed and one used at 90 stays. Ids with no lastUsed entry count as
	 * stale, and the long cast keeps frame - 10 from overflowing.
	 */
	private void pruneQueue(int frame) {
		for (Iterator<Integer> iter = loadQueue.iterator(); iter.hasNext();) {
			int textureId = iter.next();
			int used = lastUsed.get(textureId, Integer.MIN_VALUE);
			boolean stale = used < frame - (long) RECENCY_WINDOW
					|| used == Integer.MIN_VALUE && !lastUsed.containsKey(textureId);
			if (stale) {
				iter.remove();
				queuedSet.remove(textureId);
				lastUsed.remove(textureId, 0);
			}
		}
	}

	/**
	 * Runs when ids are waiting and no layer is free. It flags the least recently used residents
	 * so touch stops refreshing them and they become eviction candidates after RECENCY_WINDOW
	 * cycles. The target is one eighth of the non-empty residents, at least 1, and flags already
	 * set count toward it; with 65 residents, 8 are flagged.
	 */
	private void markBoosted() {
		if (loadQueue.isEmpty() || !freeLayers.isEmpty()) {
			return;
		}
		int boost = clamp(Math.round((residents.size() - 1) * EVICT_FRACTION), SINGLE_LAYER,
				MAX_EVICT_BATCH);
		int alreadyBoosted = 0;
		ArrayList<ResidentLayer> candidates = new ArrayList<>(residents.values());
		for (ResidentLayer resident : candidates) {
			if (resident.boostedFlag) {
				alreadyBoosted++;
			}
		}
		if (alreadyBoosted >= boost) {
			return;
		}
		candidates.sort((Comparator<ResidentLayer>) (a, b) -> Integer.compare(a.lastUsedFrame, b.lastUsedFrame));
		for (ResidentLayer resident : candidates) {
			// The empty-texture resident is never boosted, just as evictStale never evicts it.
			if (resident.textureId == EMPTY_TEXTURE || resident.boostedFlag) {
				continue;
			}
			resident.boostedFlag = true;
			boosted = true;
			if (++alreadyBoosted >= boost) {
				return;
			}
		}
	}

	private void clearBoosted() {
		for (ResidentLayer resident : residents.values()) {
			resident.boostedFlag = false;
		}
		boosted = false;
	}

	/**
	 * Boosted residents keep their old frame so they can go stale; null is accepted for ids that
	 * are not resident.
	 */
	private static void touch(ResidentLayer resident, int frame) {
		if (resident == null || resident.boostedFlag) {
			return;
		}
		resident.lastUsedFrame = frame;
	}

	/**
	 * Evicts, oldest first, about one eighth (at least 1) of the residents idle for more than
	 * RECENCY_WINDOW cycles, and returns their layers to freeLayers. Residents still in keep are
	 * re-queued to get a fresh layer later. It returns 0 when nothing is old enough, which ends
	 * the admission loop.
	 */
	private int evictStale(int frame, IntSet keep) {
		ArrayList<ResidentLayer> candidates = new ArrayList<>();
		long staleBefore = frame - (long) RECENCY_WINDOW;
		for (ResidentLayer resident : residents.values()) {
			if (resident.textureId == EMPTY_TEXTURE || resident.lastUsedFrame >= staleBefore) {
				continue;
			}
			candidates.add(resident);
		}
		if (candidates.isEmpty()) {
			return 0;
		}

		candidates.sort((Comparator<ResidentLayer>) (a, b) -> Integer.compare(a.lastUsedFrame, b.lastUsedFrame));
		int target = clamp(Math.round(candidates.size() * EVICT_FRACTION), SINGLE_LAYER,
				MAX_EVICT_BATCH);
		int evicted = 0;
		for (ResidentLayer resident : candidates) {
			// The conditional remove drops only this exact resident object.
			if (!residents.remove(resident.textureId, resident)) {
				continue;
			}
			// releaseData also returns the buffers to the pool and gives back a counted decode
			// slot.
			resident.bound = false;
			releaseData(resident);
			pendingUpload.remove(resident.textureId);
			failedSet.remove(resident.textureId);
			retrySet.remove(resident.textureId);
			if (layerOwner != null && resident.layer > 0 && resident.layer < layerOwner.length) {
				layerOwner[resident.layer] = -1;
			}
			freeLayers.addLast(resident.layer);
			if (keep.contains(resident.textureId)) {
				enqueueLoad(resident.textureId);
			}
			if (++evicted >= target) {
				break;
			}
		}
		// Invariant: free layers plus residents (including EMPTY_TEXTURE) plus the white layer 0
		// equals capacity. A mismatch is only logged.
		if (freeLayers.size() + residents.size() + SINGLE_LAYER != capacity) {
			System.err.println("[TerrainAtlas-" + name + "] layer leaked: free=" + freeLayers.size()
					+ " resident=" + residents.size() + " capacity=" + capacity);
		}
		if (evicted > 0) {
			revision++;
		}
		return evicted;
	}

	/**
	 * Creates the texture array on first use and otherwise just binds it to unit 0. It returns
	 * false when the sampler cannot be made, or when the GL limit leaves fewer than two layers.
	 */
	private boolean ensureAtlas(GL30 gl) {
		if (textureId != 0) {
			// An existing atlas can lack a sampler; it is recreated with GL state saved around the
			// call.
			if (samplerId == 0) {
				saveGlState(gl);
				try {
					samplerId = TextureScale.createSampler(gl);
				} finally {
					restoreGlState(gl);
				}
			}
			// The array is rebound on unit 0 on every build, and the filters are reapplied if the
			// mipmap setting changed.
			gl.glActiveTexture(GL30.GL_TEXTURE0);
			gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
			applyFilters(gl);
			return samplerId != 0;
		}

		int desiredLayers = layerCapacity(maxTextureLayers());
		if (desiredLayers < MIN_LAYERS) {
			System.out.println("[TerrainAtlas] insufficient fixed family layers name=" + name
					+ " capacity=" + desiredLayers);
			return false;
		}
		textureId = TextureAssetManager.genArrayTextureHandle();
		if (textureId == 0) {
			return false;
		}
		saveGlState(gl);
		try {
			gl.glActiveTexture(GL30.GL_TEXTURE0);
			gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
			// Allocates every mip level for all layers at once, without data: 128x128 down to 1x1,
			// desiredLayers deep.
			int mipSize = LAYER_SIZE;
			for (int level = 0; level < MIP_COUNT; level++) {
				gl.glTexImage3D(GL30.GL_TEXTURE_2D_ARRAY, level, GL30.GL_RGBA8, mipSize, mipSize,
						desiredLayers, 0, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, null);
				mipSize = Math.max(SINGLE_LAYER, mipSize >> SINGLE_LAYER);
			}
			applyFilters(gl);
			gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_S, GL30.GL_REPEAT);
			gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_WRAP_T, GL30.GL_REPEAT);

			// Layer 0 is filled white and layer 1 grey, and only layers 2..capacity-1 go on the
			// free list.
			capacity = desiredLayers;
			layerOwner = new int[capacity];
			Arrays.fill(layerOwner, -1);
			freeLayers.clear();
			for (int layer = MIN_LAYERS; layer < capacity; layer++) {
				freeLayers.addLast(layer);
			}
			fillWhite(gl, 0);
			fillGrey(gl, SINGLE_LAYER);
			samplerId = TextureScale.createSampler(gl);
			// The empty texture is a permanent resident on layer 1 and is bound at once, so ids
			// normalized to it resolve immediately.
			ResidentLayer empty = new ResidentLayer(EMPTY_TEXTURE, SINGLE_LAYER, Client.loopCycle);
			residents.put(EMPTY_TEXTURE, empty);
			layerOwner[SINGLE_LAYER] = EMPTY_TEXTURE;
			bindLayer(gl, empty);
			usedLayers = MIN_LAYERS;
			return samplerId != 0;
		} finally {
			restoreGlState(gl);
		}
	}

	/**
	 * Touches GL only when the mipmap setting differs from the last one applied. Without mipmaps
	 * MAX_LEVEL is 0, so only mip 0 is sampled. The array must be bound on the active unit.
	 */
	private void applyFilters(GL30 gl) {
		boolean desiredSmooth = Client.isMipmapEnabled();
		if (paramsApplied && smoothFlag == desiredSmooth) {
			return;
		}
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MIN_FILTER,
				desiredSmooth ? GL30.GL_LINEAR_MIPMAP_LINEAR : GL30.GL_LINEAR);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_LINEAR);
		gl.glTexParameteri(GL30.GL_TEXTURE_2D_ARRAY, GL30.GL_TEXTURE_MAX_LEVEL,
				desiredSmooth ? MIP_COUNT - SINGLE_LAYER : 0);
		paramsApplied = true;
		smoothFlag = desiredSmooth;
	}

	/**
	 * Maps the GL layer limit and the policy to a layer count: usable is the limit clamped to
	 * 1..512, and the reserve is usable/8 clamped to 50..120. With a 2048 limit, usable is 512 and
	 * the reserve 64, so SMALL gets 64, LARGE 448 and the default 512. With a 256 limit the
	 * reserve is 50, so SMALL gets 50 and LARGE 206.
	 */
	private int layerCapacity(int maxLayers) {
		int usable = Math.max(SINGLE_LAYER, maxLayers);
		usable = Math.max(SINGLE_LAYER, Math.min(usable, DEFAULT_CAPACITY));
		int empty = clamp(usable / 8, 50, 120);
		if (capacityPolicy == CAPACITY_SMALL) {
			return Math.min(usable, empty);
		}
		if (capacityPolicy == CAPACITY_LARGE) {
			return Math.max(SINGLE_LAYER, usable - empty);
		}
		return Math.min(usable, capacityPolicy);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Queries GL_MAX_ARRAY_TEXTURE_LAYERS; any throwable or non-positive answer falls back to 512.
	 */
	private static int maxTextureLayers() {
		try {
			if (Gdx.gl == null) {
				return DEFAULT_CAPACITY;
			}
			IntBuffer buffer = BufferUtils.newIntBuffer(SINGLE_LAYER);
			Gdx.gl.glGetIntegerv(GL30.GL_MAX_ARRAY_TEXTURE_LAYERS, buffer);
			int limit = buffer.get(0);
			return limit > 0 ? limit : DEFAULT_CAPACITY;
		} catch (Throwable ignored) {
			return DEFAULT_CAPACITY;
		}
	}

	private void fillWhite(GL30 gl, int layer) {
		uploadTintedMips(gl, layer, 0x00FFFFFF, FILL_WHITE_BUFFERS);
	}

	private void fillGrey(GL30 gl, int layer) {
		uploadTintedMips(gl, layer, FILL_GREY, FILL_GREY_BUFFERS);
	}

	/**
	 * Tries to put one resident's mips into its layer. It returns NONE when the layer is out of
	 * range, a readback is outstanding, the budget is spent, the resident is backing off, its data
	 * is not ready, or verification fails; the id then stays pending. DECODED means the layer was
	 * verified and bound.
	 */
	private LayerUpload uploadLayer(GL30 gl, ResidentLayer resident, int textureId) {
		int layer = resident == null ? 0 : resident.layer;
		if (layer <= 0 || layer >= capacity) {
			return LayerUpload.NONE;
		}
		// Only one async readback exists at a time, so uploads pause until pollReadback settles
		// it. retryFrame is compared by subtraction, so the backoff still works when Client.loopCycle
		// wraps around.
		if (pendingReadback != null || !hasUploadBudget() || resident.retryCount > 0
				&& Client.loopCycle - resident.retryFrame < 0) {
			return LayerUpload.NONE;
		}
		LayerData data = acquireData(resident);
		if (data == null) {
			// With no data yet, the id is marked for retry only when nothing is streaming it,
			// models are initialized and the texture is not known to be missing. It stays pending
			// in every case.
			RequestContext2 context = RequestContext2.getInstance();
			if ((context == null || !context.textureStream.isTextureLoading(textureId)) && isModelsInitialized()
					&& !(TextureBase.isInitialized() && TextureBase.getTexture(textureId) == null)) {
				retrySet.add(textureId);
			}
			pendingUpload.add(textureId);
			return LayerUpload.NONE;
		}
		// Data decoded for another world is dropped and will be decoded again.
		if (!matchesWorld(data.sourceKey)) {
			releaseData(resident);
			return LayerUpload.NONE;
		}
		// The budget is spent before the GL work, so a failed verification still counts against
		// this frame.
		spendUploadBudget();
		saveGlState(gl);
		try {
			gl.glActiveTexture(GL30.GL_TEXTURE0);
			gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, this.textureId);
			boolean ok;
			long checksum = data.checksum;
			// Direct route: upload with glTexSubImage3D, then prefer an async check. If none can
			// start, read back at once; on a mismatch, retry through the framebuffer copy, and
			// once that verifies, recoveredByCopy sends later uploads down the copy route until
			// dispose.
			if (!recoveredByCopy && !resident.needsCopy) {
				uploadMips(gl, layer, MIP_COUNT, data.layers);
				// True means a check is now in flight and pollReadback will finish this upload, so
				// the data is kept.
				if (startReadback(gl, resident, data, false)) {
					return LayerUpload.NONE;
				}
				ok = verifyUpload(gl, resident, checksum, "direct");
				if (!ok) {
					boolean copied = copyMipsFromFramebuffer(gl, layer, MIP_COUNT, data.layers);
					ok = verifyUpload(gl, resident, checksum, "copy") && copied;
					if (ok) markRecovered(resident);
				}
			} else {
				// Copy route, taken after an atlas-wide recovery or after an async mismatch set
				// needsCopy.
				boolean copied = copyMipsFromFramebuffer(gl, layer, MIP_COUNT, data.layers);
				if (copied && startReadback(gl, resident, data, true)) {
					return LayerUpload.NONE;
				}
				ok = verifyUpload(gl, resident, checksum, "copy") && copied;
				if (ok && resident.needsCopy) markRecovered(resident);
			}
			// A failed verification drops the data and starts a backoff; the id stays pending.
			if (!ok) {
				scheduleRetry(resident);
				return LayerUpload.NONE;
			}
			if (!uploadCached(gl, resident, data)) {
				return LayerUpload.NONE;
			}
		} finally {
			restoreGlState(gl);
		}
		return LayerUpload.DECODED;
	}

	/**
	 * Sets an atlas-wide flag that sends every later upload through copyMipsFromFramebuffer until
	 * dispose.
	 */
	private void markRecovered(ResidentLayer resident) {
		recoveredByCopy = true;
		System.out.println("[TerrainAtlas] uploadRecovered atlas=" + name
				+ " texture=" + resident.textureId
				+ " layer=" + resident.layer
				+ " route=framebuffer-copy");
	}

	/**
	 * Backoff grows by 5 cycles per failure and is capped at 12 failures: the third failure waits
	 * 15 cycles, the twelfth and later ones 60.
	 */
	private void scheduleRetry(ResidentLayer resident) {
		releaseData(resident);
		resident.retryCount = Math.min(12, resident.retryCount + 1);
		resident.retryFrame = Client.loopCycle + resident.retryCount * 5;
	}

	/**
	 * Final step of every successful upload, whether synchronous or from pollReadback. It rechecks
	 * the world, records where the data came from, binds the layer, clears all pending and retry
	 * state, and releases the CPU data.
	 */
	private boolean uploadCached(GL30 gl, ResidentLayer resident, LayerData data) {
		if (!matchesWorld(data.sourceKey)) {
			releaseData(resident);
			return false;
		}
		resident.sourceKey = data.sourceKey;
		bindLayer(gl, resident);
		resident.retryCount = 0;
		resident.needsCopy = false;
		releaseData(resident);
		pendingUpload.remove(resident.textureId);
		retrySet.remove(resident.textureId);
		failedSet.remove(resident.textureId);
		if (pendingLayer == resident) pendingLayer = null;
		return true;
	}

	/**
	 * Ignores residents that were evicted or replaced. Only the first bind bumps version and
	 * revision, so rebinding a bound layer does not invalidate CaptureSets.
	 */
	private void bindLayer(GL30 gl, ResidentLayer resident) {
		if (resident == null || residents.get(resident.textureId) != resident) return;
		TextureScale.assignLayer(gl, samplerId, resident.layer, resident.textureId);
		boolean wasBound = resident.bound;
		resident.bound = true;
		if (!wasBound) {
			resident.version++;
			revision++;
		}
	}

	/**
	 * Keeps at most two buffer sets for reuse. Clearing loadTokenCopy makes an in-flight job's
	 * accept reject its result, and decodesInFlight drops once per counted decode.
	 */
	private void releaseData(ResidentLayer resident) {
		if (resident.cachedData != null && bufferPool.size() < 2) {
			bufferPool.addLast(resident.cachedData.layers);
		}
		resident.cachedData = null;
		resident.loadTokenCopy = 0L;
		if (resident.counted) {
			resident.counted = false;
			decodesInFlight--;
		}
	}

	/**
	 * Recycled eight-entry mip buffer arrays, filled by releaseData and drained by takeBufferSet.
	 */
	private final ArrayDeque<ByteBuffer[]> bufferPool = new ArrayDeque<>();
	/**
	 * Async decodes started and not yet released; acquireData and canPreloadFor allow at most 2.
	 */
	private int decodesInFlight;

	/**
	 * A pool miss yields an empty array, and the fill paths allocate each missing buffer.
	 */
	private ByteBuffer[] takeBufferSet() {
		ByteBuffer[] set = bufferPool.pollFirst();
		return set == null ? new ByteBuffer[MIP_COUNT] : set;
	}

	/**
	 * Returns ready mip data, or null when the caller must ask again later. The order is: reuse
	 * cached data for this generation and world; wait while a decode is in flight; use a streamed
	 * blob for textures with no local definition; decode inline when no executor exists; otherwise
	 * start an async decode, which returns null and stores its result in cachedData.
	 */
	private LayerData acquireData(ResidentLayer resident) {
		long key = getGeneration();
		if (resident.cachedData != null && resident.cachedData.keyStamp == key
				&& matchesWorld(resident.cachedData.sourceKey)) {
			return resident.cachedData;
		}
		if (resident.cachedData != null) {
			releaseData(resident);
		}
		if (resident.loadToken != 0L) {
			return null;
		}
		RequestContext2 context = RequestContext2.getInstance();
		if (context != null && !TextureBase.isLoaded(resident.textureId)
				&& !TrigTables.hasPixels(resident.textureId, true)) {
			int worldId = context.textureStream.getWorldId();
			byte[] streamed = context.textureStream.getTextureBytes(resident.textureId);
			// The world id is read before and after the fetch, so bytes fetched across a world
			// switch are not used; the blob must hold exactly the eight mips.
			if (streamed != null && streamed.length == LAYER_SATURATION_BYTES
					&& worldId == context.textureStream.getWorldId()) {
				return resident.cachedData = new LayerData(streamed, key, takeBufferSet(), worldId);
			}
			if (context.textureStream.isTextureLoading(resident.textureId)) {
				return null;
			}
		}
		// Without a decode executor, pixels are decoded and mipped on the calling thread.
		ExecutorService pool = com.alrevia.xyren.client.SignLink.workerPool;
		if (pool == null || pool.isShutdown()) {
			int[] pixels = loadPixels(resident.textureId);
			if (pixels == null) {
				return null;
			}
			ByteBuffer[] set = takeBufferSet();
			fillBuffers(pixels, set);
			return resident.cachedData = new LayerData(key, set);
		}
		// At most two async decodes per atlas.
		if (decodesInFlight >= 2) {
			return null;
		}
		// Fixed high byte, sequence number in the low 56 bits.
		long token = 0x5400000000000000L | tokenSequence.incrementAndGet() & 0xffffffffffffffL;
		// The loader pool decides admission through one of three paths: deferred loads (while
		// preloading), floor-atlas loads with extra context, or regular loads.
		boolean floorAtlas = this == TextureAssetManager.getFloorAtlas();
		boolean accepted;
		if (resident.deferred) {
			accepted = TextureAssetManager.modelLoaderPool.reserveLowPriority(token);
		} else if (floorAtlas) {
			accepted = TextureAssetManager.modelLoaderPool.reserveFloor(token, this, key);
		} else {
			accepted = TextureAssetManager.modelLoaderPool.reserve(token);
		}
		// A refused floor-atlas load is remembered as pendingLayer when the current roof snapshot
		// needs it and its pixels are available, so canPreloadFor can report it to the terrain
		// cache.
		if (!accepted) {
			TerrainChunkCache.RoofSnapshot hint = floorAtlas && !resident.deferred
					? TextureAssetManager.terrainRenderer.getRoofSnapshot() : null;
			if (hint != null && hint.containsTextureId(resident.textureId)
					&& (TextureBase.isLoaded(resident.textureId)
					|| TrigTables.hasPixels(resident.textureId, true))) {
				pendingLayer = resident;
				pendingKey = key;
				pendingWorldKey = currentWorldId();
			}
			return null;
		}
		if (pendingLayer == resident) pendingLayer = null;
		// Pixels are read and copied into mip 0 here; mip generation and the checksum run in the
		// job's load step, through the LayerData constructor.
		int[] pixels = loadPixels(resident.textureId);
		if (pixels == null) {
			TextureAssetManager.modelLoaderPool.cancel(token);
			return null;
		}
		// loadToken blocks new decodes until the job finishes. loadTokenCopy lets accept and
		// discard tell whether this job is still current after releaseData cleared it.
		resident.loadToken = token;
		resident.loadTokenCopy = token;
		resident.counted = true;
		decodesInFlight++;
		ByteBuffer[] set = takeBufferSet();
		fillBuffers(pixels, set);
		try {
			TextureAssetManager.modelLoaderPool.submit(token,
					new TextureAssetManager.ModelLoaderPool.Job<LayerData>(resident, key, "TEXTURE_MIPS") {
				@Override
				protected LayerData build() {
					return new LayerData(key, set);
				}

				// Clears loadToken only if no newer job has replaced it.
				private void finish() {
					if (resident.loadToken == token) resident.loadToken = 0L;
				}

				// Keeps the result only if the token is still current, the generation is unchanged
				// and the resident is still mapped; otherwise the resident's data state is
				// released.
				@Override
				protected boolean install(LayerData result) {
					finish();
					if (resident.loadTokenCopy != token) return false;
					if (key != TerrainAtlas.this.getGeneration()
							|| TerrainAtlas.this.residents.get(resident.textureId) != resident) {
						TerrainAtlas.this.releaseData(resident);
						return false;
					}
					resident.cachedData = result;
					return true;
				}

				@Override
				protected void onDiscard(TextureAssetManager.ModelLoaderPool.DiscardReason reason, Throwable error) {
					finish();
					if (resident.loadTokenCopy == token) TerrainAtlas.this.releaseData(resident);
				}
			});
		} catch (RejectedExecutionException ignored) {
		}
		// The async path always returns null; a later call picks up cachedData once accept has
		// stored it.
		return null;
	}

	/**
	 * Runs only on the terrain cache's owner thread, and reports whether the remembered
	 * pendingLayer could start a decode for this roof snapshot now. That needs the same atlas,
	 * generation key and world; the layer still pending and not deferred or backing off; no decode
	 * already running; budget left this frame; and a free decode slot. It returns false when
	 * matching data is already cached or the pixels are unavailable.
	 */
	boolean canPreloadFor(TerrainChunkCache.RoofSnapshot roof) {
		if (!TextureAssetManager.terrainRenderer.isOwnerThread()) return false;
		ResidentLayer resident = pendingLayer;
		ExecutorService pool = com.alrevia.xyren.client.SignLink.workerPool;
		if (resident == null || roof.atlas != this || !roof.containsTextureId(resident.textureId)
				|| Gdx.gl30 == null || textureId == 0 || resident.layer <= 0
				|| resident.layer >= capacity || resident.deferred
				|| pendingKey != roof.atlasGeneration || pendingWorldKey != currentWorldId() || residents.get(resident.textureId) != resident
				|| resident.loadToken != 0L || !pendingUpload.contains(resident.textureId)
				|| frameWorldStamp == XyrenWorldRenderer.getFrame()
				&& uploadsThisFrame >= uploadBudget()
				|| resident.retryCount > 0 && Client.loopCycle - resident.retryFrame < 0
				|| decodesInFlight >= 2 || pool == null || pool.isShutdown()) {
			return false;
		}
		if (resident.cachedData != null && resident.cachedData.keyStamp == roof.atlasGeneration
				&& matchesWorld(resident.cachedData.sourceKey)) {
			return false;
		}
		return TextureBase.isLoaded(resident.textureId)
				|| TrigTables.hasPixels(resident.textureId, true);
	}

	/**
	 * Returns null for a missing or short array (fewer than 16384 ints) and for any throwable from
	 * the lookup.
	 */
	private static int[] loadPixels(int textureId) {
		try {
			int[] pixels = TrigTables.getPixels(textureId, true);
			return pixels != null && pixels.length >= ATLAS_PIXELS ? pixels : null;
		} catch (Throwable ignored) {
			return null;
		}
	}

	/**
	 * Builds the 87380-byte all-mips blob in the order the streamed LayerData constructor reads:
	 * mip 0 (65536 bytes) first, then each smaller level. It returns null when the pixels cannot
	 * be loaded.
	 */
	public static byte[] exportBytes(int textureId) {
		int[] pixels = loadPixels(textureId);
		if (pixels == null) {
			return null;
		}
		ByteBuffer[] layers = new ByteBuffer[MIP_COUNT];
		fillBuffers(pixels, layers);
		generateMips(layers);
		byte[] output = new byte[LAYER_SATURATION_BYTES];
		int offset = 0;
		for (ByteBuffer buffer : layers) {
			// duplicate leaves the level buffer's own position untouched.
			ByteBuffer slice = buffer.duplicate();
			slice.position(0);
			int length = slice.remaining();
			slice.get(output, offset, length);
			offset += length;
		}
		return output;
	}

	/**
	 * Writes the ARGB ints into mip 0 in native byte order, allocating the 65536-byte direct
	 * buffer when the set lacks one; generateMips reorders the bytes later.
	 */
	private static void fillBuffers(int[] pixels, ByteBuffer[] layers) {
		ByteBuffer buffer = layers[0];
		if (buffer == null) {
			buffer = layers[0] = ByteBuffer.allocateDirect(ATLAS_PIXELS * Integer.BYTES);
		}
		buffer.clear();
		buffer.order(ByteOrder.nativeOrder());
		BufferUtils.copy(pixels, 0, buffer, ATLAS_PIXELS);
	}

	/**
	 * Converts mip 0 from packed ARGB ints to RGBA bytes, then derives mips 1..7 by bilinear
	 * halving through Pixmaps: 128, 64, ..., 1 texels per side. Each level is copied into the
	 * set's buffer, reallocated only if missing or too small, and left flipped for reading.
	 */
	private static int generateMips(ByteBuffer[] layers) {
		int width = LAYER_SIZE;
		int height = LAYER_SIZE;
		ByteBuffer level = layers[0];
		boolean littleEndian = level.order() == ByteOrder.LITTLE_ENDIAN;
		// Reorder each ARGB pixel into RGBA byte order.
		for (int offset = 0; offset < ATLAS_SATURATION_BYTES; offset += 4) {
			// Example: 0xFF112233 (A=FF, R=11, G=22, B=33) rotates to 0x112233FF, and on
			// little-endian it is byte-reversed, so memory holds 11 22 33 FF either way, matching
			// GL_RGBA with GL_UNSIGNED_BYTE.
			int pixel = Integer.rotateLeft(level.getInt(offset), 8);
			level.putInt(offset, littleEndian ? Integer.reverseBytes(pixel) : pixel);
		}
		Pixmap parent = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		try {
			// The copy advances level's position, so it is rewound for the later upload.
			parent.getPixels().put(level);
			level.position(0);
			for (int index = SINGLE_LAYER; index < MIP_LEVELS; index++) {
				int nextWidth = Math.max(SINGLE_LAYER, width >> SINGLE_LAYER);
				int nextHeight = Math.max(SINGLE_LAYER, height >> SINGLE_LAYER);
				Pixmap next = downscale(parent, width, height, nextWidth, nextHeight);
				// Each parent is disposed once the next level exists; the finally block disposes
				// the last one.
				parent.dispose();
				parent = next;
				width = nextWidth;
				height = nextHeight;
				ByteBuffer pixels = parent.getPixels();
				pixels.position(0);
				pixels.limit(width * height * 4);
				ByteBuffer target = layers[index];
				if (target == null || target.capacity() < pixels.remaining()) {
					target = ByteBuffer.allocateDirect(pixels.remaining()).order(ByteOrder.nativeOrder());
					layers[index] = target;
				}
				target.clear();
				target.put(pixels).flip();
			}
		} finally {
			parent.dispose();
		}
		return MIP_COUNT;
	}

	/**
	 * Writes every mip level of one layer; each buffer is rewound first because earlier reads may
	 * have moved it.
	 */
	private static void uploadMips(GL30 gl, int layer, int mipCount, ByteBuffer[] layers) {
		int mipSize = LAYER_SIZE;
		for (int index = 0; index < mipCount; index++) {
			ByteBuffer level = layers[index];
			level.position(0);
			gl.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, index, 0, 0, layer, mipSize, mipSize,
					SINGLE_LAYER, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, level);
			mipSize = Math.max(SINGLE_LAYER, mipSize >> SINGLE_LAYER);
		}
	}

	/**
	 * Alternative upload route: each mip is written into level 0 of a 128x128 scratch 2D texture
	 * attached to the read framebuffer, then copied into the array layer at that mip with
	 * glCopyTexSubImage3D. It needs framebuffer to exist already, from verifyUpload or
	 * startReadback. It returns false without it, or when the scratch texture or framebuffer is
	 * unusable, and restores the earlier 2D texture and read framebuffer bindings.
	 */
	private boolean copyMipsFromFramebuffer(GL30 gl, int layer, int mipCount, ByteBuffer[] layers) {
		if (framebuffer == 0) {
			return false;
		}
		int previousTexture = readInt(gl, GL30.GL_TEXTURE_BINDING_2D);
		int previousFramebuffer = readInt(gl, GL30.GL_READ_FRAMEBUFFER_BINDING);
		try {
			if (copyTexture == 0) {
				copyTexture = TextureAssetManager.genFloorTexture();
				if (copyTexture == 0) {
					return false;
				}
				gl.glBindTexture(GL30.GL_TEXTURE_2D, copyTexture);
				gl.glTexImage2D(GL30.GL_TEXTURE_2D, 0, GL30.GL_RGBA8, LAYER_SIZE, LAYER_SIZE, 0,
						GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, null);
				gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MIN_FILTER, GL30.GL_NEAREST);
				gl.glTexParameteri(GL30.GL_TEXTURE_2D, GL30.GL_TEXTURE_MAG_FILTER, GL30.GL_NEAREST);
			} else {
				gl.glBindTexture(GL30.GL_TEXTURE_2D, copyTexture);
			}
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
			gl.glFramebufferTexture2D(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
					GL30.GL_TEXTURE_2D, copyTexture, 0);
			gl.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			if (gl.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
				return false;
			}
			int mipSize = LAYER_SIZE;
			for (int index = 0; index < mipCount; index++) {
				ByteBuffer level = layers[index];
				level.position(0);
				gl.glTexSubImage2D(GL30.GL_TEXTURE_2D, 0, 0, 0, mipSize, mipSize,
						GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, level);
				gl.glCopyTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, index, 0, 0, layer,
						0, 0, mipSize, mipSize);
				mipSize = Math.max(SINGLE_LAYER, mipSize >> SINGLE_LAYER);
			}
			return true;
		} finally {
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousFramebuffer);
			gl.glBindTexture(GL30.GL_TEXTURE_2D, previousTexture);
		}
	}

	/**
	 * Lazily created read framebuffer shared by verification, async readback and the copy route.
	 */
	private int framebuffer;
	/**
	 * Pixel pack buffer of 65536 bytes, mapped by readbackChecksum.
	 */
	private int pixelBuffer;
	/**
	 * The single outstanding async check; while it is set, uploadLayer does nothing.
	 */
	private ReadbackJob pendingReadback;
	/**
	 * Last renderer frame in which pollReadback examined the job, which limits it to one check per
	 * frame.
	 */
	private int lastReadbackFrame = Integer.MIN_VALUE;
	/**
	 * Set after any async readback failure; synchronous verification is used from then on until
	 * dispose.
	 */
	private boolean readbackDisabled;
	private int copyTexture;
	private boolean recoveredByCopy;
	private ByteBuffer readbackBuffer;
	/**
	 * Mismatches seen so far; only the first 8 are printed.
	 */
	private int mismatchCount;

	/**
	 * Reuses one scratch buffer, so each value must be taken before the next call.
	 */
	private int readInt(GL30 gl, int parameter) {
		intScratch.clear();
		gl.glGetIntegerv(parameter, intScratch);
		return intScratch.get(0);
	}

	private final IntBuffer intScratch = BufferUtils.newIntBuffer(1);
	/**
	 * Unpack parameters plus one slot for the unpack buffer binding. saveGlState and
	 * restoreGlState share this array, so those calls must not nest.
	 */
	private final int[] savedState = new int[PIXEL_STORE_PARAMS.length + 1];
	/**
	 * Pack parameters, plus the pack buffer and read framebuffer bindings saved by verifyUpload.
	 */
	private final int[] savedReadState = new int[PIXEL_STORE_READ_PARAMS.length + 2];

	/**
	 * Unbinds any pixel unpack buffer so upload calls read from client memory, and resets
	 * non-default unpack parameters.
	 */
	private void saveGlState(GL30 gl) {
		savedState[PIXEL_STORE_PARAMS.length] = readInt(gl, GL30.GL_PIXEL_UNPACK_BUFFER_BINDING);
		if (savedState[PIXEL_STORE_PARAMS.length] != 0) {
			gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, 0);
		}
		saveStateParams(gl, PIXEL_STORE_PARAMS, savedState);
	}

	private void restoreGlState(GL30 gl) {
		restoreStateParams(gl, PIXEL_STORE_PARAMS, savedState);
		if (savedState[PIXEL_STORE_PARAMS.length] != 0) {
			gl.glBindBuffer(GL30.GL_PIXEL_UNPACK_BUFFER, savedState[PIXEL_STORE_PARAMS.length]);
		}
	}

	/**
	 * Saves each parameter and resets it only when it is non-default: an alignment above 4 becomes
	 * 4, and any other non-zero value becomes 0. An alignment of 1, 2 or 4 all suit RGBA rows,
	 * whose length is always a multiple of 4 bytes.
	 */
	private void saveStateParams(GL30 gl, int[] parameters, int[] values) {
		for (int index = 0; index < parameters.length; index++) {
			int saved = readInt(gl, parameters[index]);
			values[index] = saved;
			if (index == 0 ? saved > 4 : saved != 0) {
				gl.glPixelStorei(parameters[index], index == 0 ? 4 : 0);
			}
		}
	}

	/**
	 * Restores only the values saveStateParams changed, using the same test.
	 */
	private static void restoreStateParams(GL30 gl, int[] parameters, int[] values) {
		for (int index = 0; index < parameters.length; index++) {
			int saved = values[index];
			if (index == 0 ? saved > 4 : saved != 0) {
				gl.glPixelStorei(parameters[index], saved);
			}
		}
	}

	/**
	 * Starts an async check of mip 0 of the resident's layer: it attaches the layer to the read
	 * framebuffer, prepares the 65536-byte pack buffer and takes a handle from the runtime
	 * readback queue. True means a ReadbackJob now owns the upload. Any failure returns false,
	 * advances the queue past a handle already taken and disables async readback until dispose.
	 */
	private boolean startReadback(GL30 gl, ResidentLayer resident,
								  LayerData data, boolean copyRoute) {
		PlatformRuntime.RuntimeReadback readbackQueue = PlatformRuntime.getFrameTimer();
		if (readbackQueue == null || readbackDisabled) {
			return false;
		}
		int previousBuffer = readInt(gl, GL30.GL_PIXEL_PACK_BUFFER_BINDING);
		int previousFramebuffer = readInt(gl, GL30.GL_READ_FRAMEBUFFER_BINDING);
		saveStateParams(gl, PIXEL_STORE_READ_PARAMS, savedReadState);
		long readbackHandle = 0L;
		try {
			if (framebuffer == 0) {
				framebuffer = TextureAssetManager.genFramebufferHandle();
			}
			// glGetError also clears errors left by earlier calls; any such error ends the async
			// attempt here.
			if (framebuffer == 0 || gl.glGetError() != GL30.GL_NO_ERROR) {
				return false;
			}
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
			gl.glFramebufferTextureLayer(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
					textureId, 0, resident.layer);
			gl.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			if (gl.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
				return false;
			}
			if (pixelBuffer == 0) {
				int[] handles = TextureAssetManager.genBufferHandles(1);
				pixelBuffer = handles.length == 0 ? 0 : handles[0];
				if (pixelBuffer == 0) {
					return false;
				}
				gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
				gl.glBufferData(GL30.GL_PIXEL_PACK_BUFFER, ATLAS_SATURATION_BYTES,
						null, GL30.GL_STREAM_READ);
			} else {
				gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
			}
			PlatformRuntime.FrameScope listener = PlatformRuntime.listenerFor("Xyren.queueAtlasReadback");
			try {
				readbackHandle = readbackQueue.timestampOf(128);
			} finally {
				PlatformRuntime.closeListener(listener);
			}
			if (readbackHandle == 0L || gl.glGetError() != GL30.GL_NO_ERROR) {
				return false;
			}
			pendingReadback = new ReadbackJob(readbackQueue, resident, data, copyRoute, readbackHandle);
			return true;
		} finally {
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousFramebuffer);
			gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, previousBuffer);
			restoreStateParams(gl, PIXEL_STORE_READ_PARAMS, savedReadState);
			if (pendingReadback == null) {
				if (readbackHandle != 0L) {
					readbackQueue.advanceTo(readbackHandle);
				}
				readbackDisabled = true;
			}
		}
	}

	/**
	 * Settles the pending async check. The job is cancelled if its resident was evicted, its data
	 * replaced, or the generation or world changed. It is never examined in its start frame and at
	 * most once per frame; a timed-out state is waited on for up to 8 frames, then counts as
	 * failure. Returns true only when the upload completes here.
	 */
	private boolean pollReadback(GL30 gl) {
		ReadbackJob job = pendingReadback;
		if (job == null) {
			return false;
		}
		ResidentLayer resident = job.target;
		LayerData data = job.data;
		if (residents.get(resident.textureId) != resident || resident.cachedData != data
				|| data.keyStamp != getGeneration() || !matchesWorld(data.sourceKey)) {
			cancelReadback();
			return false;
		}
		int frame = XyrenWorldRenderer.getFrame();
		// Example: a job started in frame 40 is first checked in frame 41 and given up in frame 48
		// if it has still timed out.
		if (frame == job.startFrame || frame == lastReadbackFrame) {
			return false;
		}
		lastReadbackFrame = frame;
		int state = job.readbackQueue.frameOf(job.readbackHandle);
		if (state == GL30.GL_TIMEOUT_EXPIRED && frame - job.startFrame < 8) {
			return false;
		}
		cancelReadback();
		if (state != GL30.GL_ALREADY_SIGNALED && state != GL30.GL_CONDITION_SATISFIED) {
			readbackDisabled = true;
			return false;
		}
		long gpu = readbackChecksum(gl);
		if (gpu < 0L) {
			readbackDisabled = true;
			return false;
		}
		// On a mismatch, a failed copy route drops the data and backs off, while a failed direct
		// route keeps the data and marks the resident for the copy route. The id stays pending in
		// both cases.
		if (gpu != data.checksum) {
			if (job.copyRoute) {
				scheduleRetry(resident);
			} else {
				resident.needsCopy = true;
			}
			if (++mismatchCount <= 8) {
				System.out.println("[TerrainAtlas] uploadMismatch atlas=" + name
						+ " texture=" + resident.textureId + " layer=" + resident.layer
						+ " mip=0 cpu=" + Long.toHexString(data.checksum)
						+ " gpu=" + Long.toHexString(gpu)
						+ " route=" + (job.copyRoute ? "async-copy" : "async-direct"));
			}
			return false;
		}
		if (job.copyRoute && resident.needsCopy) markRecovered(resident);
		saveGlState(gl);
		try {
			return uploadCached(gl, resident, data);
		} finally {
			restoreGlState(gl);
		}
	}

	/**
	 * Maps the pack buffer, takes the CRC32 of its 65536 bytes and unmaps it, even if checksumming
	 * throws. CRC32 values are never negative, so -1 signals a map, unmap or GL failure.
	 */
	private long readbackChecksum(GL30 gl) {
		int previousBuffer = readInt(gl, GL30.GL_PIXEL_PACK_BUFFER_BINDING);
		gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, pixelBuffer);
		PlatformRuntime.FrameScope listener = PlatformRuntime.listenerFor("Xyren.pollAtlasReadback");
		try {
			Buffer mapped = gl.glMapBufferRange(GL30.GL_PIXEL_PACK_BUFFER, 0, ATLAS_SATURATION_BYTES,
					GL30.GL_MAP_READ_BIT);
			if (mapped == null) {
				return -1L;
			}
			long gpuChecksum = -1L;
			try {
				if (mapped instanceof ByteBuffer) {
					gpuChecksum = checksum((ByteBuffer) mapped);
				}
			} catch (Throwable error) {
				gl.glUnmapBuffer(GL30.GL_PIXEL_PACK_BUFFER);
				throw error;
			}
			return gl.glUnmapBuffer(GL30.GL_PIXEL_PACK_BUFFER)
					&& gl.glGetError() == GL30.GL_NO_ERROR ? gpuChecksum : -1L;
		} finally {
			PlatformRuntime.closeListener(listener);
			gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, previousBuffer);
		}
	}

	/**
	 * Advances the queue past the handle, except while the GL context is being recreated.
	 */
	private void cancelReadback() {
		ReadbackJob job = pendingReadback;
		if (job == null) {
			return;
		}
		pendingReadback = null;
		if (!TextureAssetManager.isContextRecreating()) {
			job.readbackQueue.advanceTo(job.readbackHandle);
		}
	}

	/**
	 * Reads mip 0 of the layer at once with glReadPixels into a reused client buffer and compares
	 * its CRC32 with expectedChecksum. Any pack buffer is unbound for the read, and all pack state
	 * and bindings are restored afterwards. A GL error already pending on entry also counts as a
	 * mismatch.
	 */
	private boolean verifyUpload(GL30 gl, ResidentLayer resident, long expectedChecksum, String route) {
		if (framebuffer == 0) {
			framebuffer = TextureAssetManager.genFramebufferHandle();
		}
		if (readbackBuffer == null) {
			readbackBuffer = ByteBuffer.allocateDirect(ATLAS_SATURATION_BYTES);
		}
		savedReadState[PIXEL_STORE_READ_PARAMS.length] = readInt(gl, GL30.GL_PIXEL_PACK_BUFFER_BINDING);
		savedReadState[PIXEL_STORE_READ_PARAMS.length + 1] = readInt(gl, GL30.GL_READ_FRAMEBUFFER_BINDING);
		if (savedReadState[PIXEL_STORE_READ_PARAMS.length] != 0) {
			gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, 0);
		}
		saveStateParams(gl, PIXEL_STORE_READ_PARAMS, savedReadState);
		long actual = -1L;
		int status = 0;
		int error = gl.glGetError();
		try {
			if (framebuffer != 0) {
				gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, framebuffer);
				gl.glFramebufferTextureLayer(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
						textureId, 0, resident.layer);
				gl.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
				status = gl.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER);
				if (status == GL30.GL_FRAMEBUFFER_COMPLETE) {
					readbackBuffer.clear();
					PlatformRuntime.FrameScope listener = PlatformRuntime.listenerFor("Xyren.verifyAtlasReadback");
					try {
						gl.glReadPixels(0, 0, LAYER_SIZE, LAYER_SIZE, GL30.GL_RGBA,
								GL30.GL_UNSIGNED_BYTE, readbackBuffer);
					} finally {
						PlatformRuntime.closeListener(listener);
					}
					actual = checksum(readbackBuffer);
				}
				int readbackError = gl.glGetError();
				if (readbackError != GL30.GL_NO_ERROR) {
					error = readbackError;
				}
			}
		} finally {
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, savedReadState[PIXEL_STORE_READ_PARAMS.length + 1]);
			restoreStateParams(gl, PIXEL_STORE_READ_PARAMS, savedReadState);
			if (savedReadState[PIXEL_STORE_READ_PARAMS.length] != 0) {
				gl.glBindBuffer(GL30.GL_PIXEL_PACK_BUFFER, savedReadState[PIXEL_STORE_READ_PARAMS.length]);
			}
		}
		boolean matches = status == GL30.GL_FRAMEBUFFER_COMPLETE
				&& error == GL30.GL_NO_ERROR
				&& expectedChecksum == actual;
		if (!matches && ++mismatchCount <= 8) {
			System.out.println("[TerrainAtlas] uploadMismatch atlas=" + name
					+ " texture=" + resident.textureId + " layer=" + resident.layer
					+ " mip=0 cpu=" + Long.toHexString(expectedChecksum)
					+ " gpu=" + Long.toHexString(actual)
					+ " framebuffer=" + status + " glError=" + error
					+ " route=" + route);
		}
		return matches;
	}

	/**
	 * Builds an RGBA8888 Pixmap from ARGB ints. Rotating left by 8 and writing big-endian gives R,
	 * G, B, A bytes, the same layout generateMips produces.
	 */
	private static Pixmap toPixmap(int[] pixels, int width, int height) {
		Pixmap pixmap = new Pixmap(width, height, Pixmap.Format.RGBA8888);
		ByteBuffer buffer = pixmap.getPixels();
		buffer.clear();
		buffer.order(ByteOrder.BIG_ENDIAN);
		for (int index = 0; index < width * height; index++) {
			buffer.putInt(Integer.rotateLeft(pixels[index], 8));
		}
		buffer.flip();
		return pixmap;
	}

	/**
	 * Bilinear scale onto a cleared, transparent target. The caller keeps ownership of source, and
	 * the new target is disposed if drawing throws.
	 */
	private static Pixmap downscale(Pixmap source, int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
		Pixmap target = new Pixmap(targetWidth, targetHeight, source.getFormat());
		try {
			target.setColor(0f, 0f, 0f, 0f);
			target.fill();
			target.setFilter(Pixmap.Filter.BiLinear);
			target.drawPixmap(source,
					0, 0, sourceWidth, sourceHeight,
					0, 0, targetWidth, targetHeight);
			return target;
		} catch (RuntimeException | Error e) {
			target.dispose();
			throw e;
		}
	}

	/**
	 * Fills all 8 mips of one layer with an opaque solid colour; the array must already be bound
	 * on unit 0.
	 */
	private static void uploadTintedMips(GL30 gl, int layer, int rgb, ByteBuffer[] levels) {
		gl.glActiveTexture(GL30.GL_TEXTURE0);
		int mipWidth = LAYER_SIZE;
		int mipHeight = LAYER_SIZE;
		for (int level = 0; level < MIP_LEVELS; level++) {
			gl.glTexSubImage3D(GL30.GL_TEXTURE_2D_ARRAY, level, 0, 0, layer, mipWidth, mipHeight, SINGLE_LAYER,
					GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, tintedMip(levels, level, mipWidth * mipHeight, rgb));
			mipWidth = Math.max(SINGLE_LAYER, mipWidth >> SINGLE_LAYER);
			mipHeight = Math.max(SINGLE_LAYER, mipHeight >> SINGLE_LAYER);
		}
	}

	/**
	 * Builds the buffer only when it is missing or too small, so the colour is fixed at first use
	 * for each array and level; each static buffer array must stay tied to one colour. Position
	 * and limit are reset on every call for the upload.
	 */
	private static ByteBuffer tintedMip(ByteBuffer[] levels, int level, int pixels, int rgb) {
		ByteBuffer buffer = levels[level];
		if (buffer == null || buffer.capacity() < pixels * 4) {
			buffer = ByteBuffer.allocateDirect(pixels * 4).order(ByteOrder.nativeOrder());
			byte red = (byte) ((rgb >>> 16) & 0xff);
			byte green = (byte) ((rgb >>> 8) & 0xff);
			byte blue = (byte) (rgb & 0xff);
			for (int i = 0; i < pixels; i++) {
				buffer.put(red).put(green).put(blue).put((byte) 0xff);
			}
			buffer.flip();
			levels[level] = buffer;
		}
		buffer.position(0);
		buffer.limit(pixels * 4);
		return buffer;
	}

	/**
	 * Highest layer count dumped so far; a new dump happens only when more layers are in use.
	 */
	private static int dumpedLayers;

	/**
	 * Writes the first used layers of a contiguous RGBA byte buffer (65536 bytes per layer) to one
	 * PNG, laid out in a grid of ceil(sqrt(used)) columns; 10 layers give 4 columns and 3 rows.
	 * Failures are only logged.
	 */
	private static void dumpAtlas(ByteBuffer layers, int used) {
		if (used <= SINGLE_LAYER || used <= dumpedLayers) {
			return;
		}
		dumpedLayers = used;
		try {
			int columns = Math.max(1, (int) Math.ceil(Math.sqrt(used)));
			int rows = (int) Math.ceil((double) used / columns);
			Pixmap atlas = new Pixmap(columns * LAYER_SIZE, rows * LAYER_SIZE, Pixmap.Format.RGBA8888);
			for (int index = 0; index < used; index++) {
				int dx = (index % columns) * LAYER_SIZE;
				int dy = (index / columns) * LAYER_SIZE;
				int base = index * LAYER_SIZE * LAYER_SIZE * 4;
				for (int y = 0; y < LAYER_SIZE; y++) {
					for (int x = 0; x < LAYER_SIZE; x++) {
						int offset = base + (y * LAYER_SIZE + x) * 4;
						// Repacks the R, G, B, A bytes into the RGBA8888 int that Pixmap.drawPixel
						// takes.
						int packed = (layers.get(offset) & 0xFF) << 24
								| (layers.get(offset + 1) & 0xFF) << 16
								| (layers.get(offset + 2) & 0xFF) << 8
								| (layers.get(offset + 3) & 0xFF);
						atlas.drawPixel(dx + x, dy + y, packed);
					}
				}
			}
			FileHandle file = new FileHandle(
					new File(ClientDirectories.getDumpsDirectory(), "xyren-atlas-dump.png"));
			PixmapIO.writePNG(file, atlas);
			atlas.dispose();
			System.out.println("[TerrainAtlas] dumped " + used + " atlas layers to " + file.path());
		} catch (Throwable error) {
			System.out.println("[TerrainAtlas] atlas dump failed: " + error);
		}
	}

	/**
	 * Returns the layer to sample, or 0 (the white layer) while the texture is absent, unbound or
	 * from another world. Recency is refreshed whenever the texture is resident.
	 */
	public int layerOf(int textureId) {
		ResidentLayer resident = residentFor(textureId);
		if (resident == null) {
			return 0;
		}
		touch(resident, Client.loopCycle);
		return layerIfReady(resident);
	}

	private ResidentLayer residentFor(int rawTextureId) {
		int textureId = normalizeTextureId(rawTextureId);
		return textureId < 0 ? null : residents.get(layerIdKey(textureId));
	}

	private static int layerIfReady(ResidentLayer resident) {
		return resident == null || !resident.bound || !matchesWorld(resident.sourceKey)
				? 0 : resident.layer;
	}

	/**
	 * Unlike layerOf, returns the assigned layer even before its upload finishes, and 0 when the
	 * texture is not resident.
	 */
	int touchLayer(int rawTextureId) {
		int textureId = normalizeTextureId(rawTextureId);
		if (textureId < 0) {
			return 0;
		}
		ResidentLayer resident = residents.get(textureId);
		if (resident == null) {
			return 0;
		}
		touch(resident, Client.loopCycle);
		return resident.layer;
	}

	/**
	 * Ready means bound, from the current world, and not waiting for a new upload.
	 */
	public boolean isResident(int rawTextureId) {
		int textureId = normalizeTextureId(rawTextureId);
		ResidentLayer resident = textureId < 0 ? null : residents.get(textureId);
		return resident != null && resident.bound && matchesWorld(resident.sourceKey)
				&& !pendingUpload.contains(textureId);
	}

	/**
	 * A null or empty list counts as not resident.
	 */
	public boolean areResident(int[] textureIds) {
		if (textureIds == null || textureIds.length == 0) {
			return false;
		}
		for (int textureId : textureIds) {
			if (!isResident(textureId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Bumped on admission, eviction, first bind, world invalidation and dispose; volatile so other
	 * threads see each change.
	 */
	public int getRevision() {
		return revision;
	}

	/**
	 * Stamp for decoded data and CaptureSets; any bump makes cached LayerData and in-flight jobs
	 * stale.
	 */
	long getGeneration() {
		return generation.get();
	}

	void bumpGeneration() {
		generation.incrementAndGet();
	}

	/**
	 * Diagnostic that reads back every mip of every bound layer, plus white layer 0 through a
	 * placeholder entry. It compares CRC32s with mips rebuilt from the source pixels by the same
	 * Pixmap halving. Layers without local pixels count as unreadable, and unbound ones are listed
	 * as pending. Returns mismatches plus unreadable.
	 */
	int audit(String reason) {
		GL30 gl = Gdx.gl30;
		if (gl == null || textureId == 0) {
			return 0;
		}
		long started = System.nanoTime();
		IntBuffer state = BufferUtils.newIntBuffer(1);
		gl.glGetIntegerv(GL30.GL_READ_FRAMEBUFFER_BINDING, state);
		int previousFramebuffer = state.get(0);
		int[] parameters = {
				GL30.GL_PACK_ALIGNMENT,
				GL30.GL_PACK_ROW_LENGTH,
				GL30.GL_PACK_SKIP_PIXELS,
				GL30.GL_PACK_SKIP_ROWS
		};
		int[] previousParameters = new int[parameters.length];
		for (int index = 0; index < parameters.length; index++) {
			state.clear();
			gl.glGetIntegerv(parameters[index], state);
			previousParameters[index] = state.get(0);
			// Pack alignment 1 and zero offsets, so rows are read tightly packed.
			gl.glPixelStorei(parameters[index], index == 0 ? 1 : 0);
		}
		int initialGlError = gl.glGetError();
		int fbo = TextureAssetManager.genFramebufferHandle();
		int checks = 0;
		int mismatches = 0;
		int unreadable = 0;
		StringBuilder materials = new StringBuilder();
		ByteBuffer readback = ByteBuffer.allocateDirect(ATLAS_SATURATION_BYTES);
		ArrayList<ResidentLayer> refs = new ArrayList<>(residents.values());
		refs.sort((Comparator<ResidentLayer>) (a, b) -> Integer.compare(a.layer, b.layer));
		refs.add(0, new ResidentLayer(-1, 0, 0));
		try {
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, fbo);
			gl.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
			for (ResidentLayer resident : refs) {
				if (resident.layer != 0 && !resident.bound) {
					materials.append(resident.textureId).append('@').append(resident.layer)
							.append("=pending,");
					continue;
				}
				int[] pixels;
				if (resident.layer == 0 || resident.textureId == EMPTY_TEXTURE) {
					pixels = new int[ATLAS_PIXELS];
					// Reserved layers are checked against their fill colours: opaque white for
					// layer 0 and opaque FILL_GREY for the empty texture.
					Arrays.fill(pixels, resident.layer == 0 ? 0xFFFFFFFF : 0xFFD0D0D0);
				} else {
					if (!TrigTables.hasPixels(resident.textureId, true)) {
						unreadable++;
						continue;
					}
					pixels = loadPixels(resident.textureId);
				}
				if (pixels == null) {
					unreadable++;
					continue;
				}
				Pixmap expected = toPixmap(pixels, LAYER_SIZE, LAYER_SIZE);
				try {
					int mipWidth = LAYER_SIZE;
					for (int level = 0; level < MIP_COUNT; level++) {
						gl.glFramebufferTextureLayer(GL30.GL_READ_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0,
								textureId, level, resident.layer);
						int status = gl.glCheckFramebufferStatus(GL30.GL_READ_FRAMEBUFFER);
						if (status != GL30.GL_FRAMEBUFFER_COMPLETE) {
							unreadable++;
							System.out.println("[ModelTextureAudit] unreadable atlas=" + name
									+ " texture=" + resident.textureId + " layer=" + resident.layer
									+ " mip=" + level + " framebuffer=" + status);
							break;
						}
						readback.clear();
						// The read and the expected bytes are both limited to this mip's size,
						// e.g. 32 * 32 * 4 = 4096 bytes at mip 2.
						readback.limit(mipWidth * mipWidth * 4);
						gl.glReadPixels(0, 0, mipWidth, mipWidth, GL30.GL_RGBA, GL30.GL_UNSIGNED_BYTE, readback);
						int readbackError = gl.glGetError();
						if (readbackError != GL30.GL_NO_ERROR) {
							unreadable++;
							System.out.println("[ModelTextureAudit] readError=" + readbackError
									+ " atlas=" + name + " texture=" + resident.textureId
									+ " mip=" + level);
							break;
						}
						ByteBuffer expectedBytes = expected.getPixels();
						expectedBytes.position(0);
						expectedBytes.limit(mipWidth * mipWidth * 4);
						long expectedSum = checksum(expectedBytes);
						long actualSum = checksum(readback);
						checks++;
						if (level == 0) {
							materials.append(resident.textureId).append('@').append(resident.layer)
									.append('=').append(Long.toHexString(actualSum)).append(',');
						}
						if (expectedSum != actualSum) {
							mismatches++;
							System.out.println("[ModelTextureAudit] mismatch atlas=" + name
									+ " texture=" + resident.textureId
									+ " layer=" + resident.layer
									+ " mip=" + level
									+ " cpu=" + Long.toHexString(expectedSum)
									+ " gpu=" + Long.toHexString(actualSum));
						}
						if (level + 1 < MIP_COUNT) {
							int nextMipWidth = Math.max(1, mipWidth >> 1);
							Pixmap lower = downscale(expected, mipWidth, mipWidth, nextMipWidth, nextMipWidth);
							expected.dispose();
							expected = lower;
							mipWidth = nextMipWidth;
						}
					}
				} finally {
					expected.dispose();
				}
			}
		} catch (RuntimeException error) {
			unreadable++;
			System.out.println("[ModelTextureAudit] failed atlas=" + name + " error=" + error);
		} finally {
			gl.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, previousFramebuffer);
			TextureAssetManager.deleteFramebufferHandle(fbo);
			for (int index = 0; index < parameters.length; index++) {
				gl.glPixelStorei(parameters[index], previousParameters[index]);
			}
		}
		System.out.println("[ModelTextureAudit] reason=" + reason
				+ " atlas=" + name
				+ " revision=" + revision
				+ " resident=" + residents.size()
				+ " capacity=" + capacity
				+ " mipChecks=" + checks
				+ " mismatches=" + mismatches
				+ " unreadable=" + unreadable
				+ " priorGlError=" + initialGlError
				+ " elapsedMs=" + ((System.nanoTime() - started) / 1_000_000L)
				+ " materials=" + materials);
		return mismatches + unreadable;
	}

	/**
	 * CRC32 of the buffer's remaining bytes; duplicate leaves the caller's position unchanged, and
	 * the result is in 0..2^32-1.
	 */
	private static long checksum(ByteBuffer buffer) {
		CRC32 crc = new CRC32();
		crc.update(buffer.duplicate());
		return crc.getValue();
	}

	// Zero and out-of-range ids map to the empty texture.
	private static int normalizeTextureId(int textureId) {
		if (textureId < 0) {
			return -1;
		}
		if (textureId == EMPTY_TEXTURE) {
			return EMPTY_TEXTURE;
		}
		if (textureId >= MAX_LAYER_IDS) {
			return EMPTY_TEXTURE;
		}
		return textureId > 0 ? textureId : EMPTY_TEXTURE;
	}

	/**
	 * Expects a normalized id; slot 0 holds the boxed EMPTY_TEXTURE key, since normalized ids
	 * never use 0 themselves.
	 */
	private static Integer layerIdKey(int textureId) {
		return LAYER_IDS[textureId == EMPTY_TEXTURE ? 0 : textureId];
	}

	private static Integer[] createLayerIds() {
		Integer[] ids = new Integer[MAX_LAYER_IDS];
		ids[0] = EMPTY_TEXTURE;
		for (int index = 1; index < ids.length; index++) {
			ids[index] = index;
		}
		return ids;
	}

	public boolean isLoaded() {
		return textureId != 0 && samplerId != 0 && usedLayers > 0;
	}

	/**
	 * Binds the array on the given unit with the current filters, then switches back to unit 0 and
	 * binds the sampler through TextureScale.
	 */
	public void bind(int unit) {
		GL30 gl = Gdx.gl30;
		if (gl == null || textureId == 0) {
			return;
		}
		gl.glActiveTexture(GL30.GL_TEXTURE0 + unit);
		gl.glBindTexture(GL30.GL_TEXTURE_2D_ARRAY, textureId);
		applyFilters(gl);
		gl.glActiveTexture(GL30.GL_TEXTURE0);
		TextureScale.bindSampler(gl, samplerId);
	}

	/**
	 * Releases every GL object and resets all bookkeeping, so the next buildLayers recreates the
	 * atlas from scratch. The generation bump comes first, so async jobs that finish later reject
	 * their results in accept.
	 */
	public void dispose() {
		bumpGeneration();
		cancelReadback();
		if (pixelBuffer != 0) {
			TextureAssetManager.deleteBufferHandles(new int[]{pixelBuffer});
			pixelBuffer = 0;
		}
		readbackDisabled = false;
		lastReadbackFrame = Integer.MIN_VALUE;
		pendingLayer = null;
		if (copyTexture != 0) {
			TextureAssetManager.deleteFloorTexture(copyTexture);
			copyTexture = 0;
		}
		recoveredByCopy = false;
		if (framebuffer != 0) {
			TextureAssetManager.deleteFramebufferHandle(framebuffer);
			framebuffer = 0;
		}
		readbackBuffer = null;
		mismatchCount = 0;
		if (samplerId != 0) {
			TextureScale.releaseSampler(samplerId);
			TextureAssetManager.deleteFloorTexture(samplerId);
			samplerId = 0;
		}
		if (textureId != 0) {
			TextureAssetManager.deleteArrayTexture(textureId);
			textureId = 0;
		}
		usedLayers = 0;
		capacity = 0;
		paramsApplied = false;
		smoothFlag = false;
		for (ResidentLayer resident : residents.values()) releaseData(resident);
		residents.clear();
		freeLayers.clear();
		loadQueue.clear();
		queuedSet.clear();
		lastUsed.clear();
		boosted = false;
		layerOwner = null;
		pendingUpload.clear();
		failedSet.clear();
		retrySet.clear();
		revision++;
	}

	private static boolean isModelsInitialized() {
		return TextureBase.isInitialized();
	}

	/**
	 * A texture is loadable when it has a model definition, local pixels or streamed bytes; the
	 * empty texture never is.
	 */
	private static boolean isLoadable(int textureId) {
		return textureId != EMPTY_TEXTURE && (TextureBase.isLoaded(textureId)
				|| com.alrevia.xyren.client.h.TrigTables.hasPixels(textureId, true)
				|| RequestContext2.getInstance() != null
				&& RequestContext2.getInstance().textureStream.hasTexture(textureId));
	}

	/**
	 * Result of uploadLayer; buildLayers counts DECODED and FALLBACK as uploads.
	 */
	private enum LayerUpload {
		NONE,
		FALLBACK,
		DECODED
	}

	/**
	 * State of the single outstanding async check: the resident and data it verifies, whether the
	 * copy route produced them, and the renderer frame it started in.
	 */
	private static final class ReadbackJob {
		final PlatformRuntime.RuntimeReadback readbackQueue;
		final ResidentLayer target;
		final LayerData data;
		final boolean copyRoute;
		final long readbackHandle;
		final int startFrame;

		ReadbackJob(PlatformRuntime.RuntimeReadback readbackQueue, ResidentLayer target, LayerData data,
					boolean copyRoute, long readbackHandle) {
			this.readbackQueue = readbackQueue;
			this.target = target;
			this.data = data;
			this.copyRoute = copyRoute;
			this.readbackHandle = readbackHandle;
			startFrame = XyrenWorldRenderer.getFrame();
		}
	}

	private final String name;
	private final int capacityPolicy;
	/**
	 * GL texture array handle; 0 means not created, which most methods treat as not loaded.
	 */
	private int textureId;
	private int usedLayers;
	private int capacity;
	private int samplerId;
	private volatile int revision;
	private final AtomicLong generation = new AtomicLong();
	private boolean paramsApplied;
	private boolean smoothFlag;
	/**
	 * World id the residents were last checked against; -1 until the first check.
	 */
	private int worldKey = -1;
	/**
	 * Floor-atlas resident whose decode the loader pool refused, stored with the generation and
	 * world at that moment for canPreloadFor.
	 */
	private ResidentLayer pendingLayer;
	private long pendingKey;
	private int pendingWorldKey;
	/**
	 * Keyed by normalized texture id; holds EMPTY_TEXTURE whenever the atlas exists.
	 */
	private final ConcurrentHashMap<Integer, ResidentLayer> residents = new ConcurrentHashMap<>();
	/**
	 * Free layer indices, handed out in the order they were released.
	 */
	private final ArrayDeque<Integer> freeLayers = new ArrayDeque<>();
	/**
	 * Ids waiting for a layer, in request order; queuedSet mirrors it for membership tests.
	 */
	private final ArrayDeque<Integer> loadQueue = new ArrayDeque<>();
	private final Set<Integer> queuedSet = new HashSet<>();
	/**
	 * Last Client.loopCycle in which each id was requested, used by pruneQueue.
	 */
	private final IntIntMap lastUsed = new IntIntMap();
	/**
	 * Scratch set holding the distinct ids of the current buildLayers call.
	 */
	private final IntSet wantedSet = new IntSet();
	/**
	 * Texture id that owns each layer index, or -1 when the layer is free.
	 */
	private int[] layerOwner;
	private boolean preloading;
	private boolean boosted;

	/**
	 * Resident ids whose layer still needs data uploaded or verified.
	 */
	private final Set<Integer> pendingUpload = ConcurrentHashMap.newKeySet();
	private final Set<Integer> failedSet = ConcurrentHashMap.newKeySet();
	/**
	 * Ids whose data was unavailable while nothing was streaming them; needsRebuild uses this set
	 * to judge whether another try is worthwhile.
	 */
	private final Set<Integer> retrySet = ConcurrentHashMap.newKeySet();

	/**
	 * Snapshot of the ready layer for each texture of a mesh, taken at construction; isCurrent
	 * tells whether the snapshot still matches the atlas.
	 */
	static final class CaptureSet {
		private final TerrainAtlas atlas;
		private final long generation;
		private final int[] textureIds;
		private final int[] keys;
		private final ResidentLayer[] entries;
		private final int[] versions;

		/**
		 * Sorts the caller's array in place for binary search, and records per id the resident,
		 * its version and its ready layer (0 when not ready).
		 */
		CaptureSet(TerrainAtlas atlas, int[] textureIds) {
			this.atlas = atlas;
			generation = atlas.getGeneration();
			this.textureIds = textureIds;
			Arrays.sort(this.textureIds);
			keys = new int[this.textureIds.length];
			entries = new ResidentLayer[this.textureIds.length];
			versions = new int[this.textureIds.length];
			int frame = Client.loopCycle;
			for (int index = 0; index < this.textureIds.length; index++) {
				ResidentLayer resident = atlas.residentFor(this.textureIds[index]);
				entries[index] = resident;
				versions[index] = resident == null ? 0 : resident.version;
				keys[index] = layerIfReady(resident);
				touch(resident, frame);
			}
		}

		/**
		 * Throws for an id that was not captured, and returns the captured layer even if the atlas
		 * has changed since.
		 */
		int layerFor(int textureId) {
			int index = Arrays.binarySearch(textureIds, textureId);
			if (index < 0) {
				throw new IllegalStateException("Uncaptured static mesh texture " + textureId);
			}
			return keys[index];
		}

		/**
		 * False if the generation changed, any resident was replaced or evicted, its ready layer
		 * differs, or its version moved. The generation is read again at the end to catch a bump
		 * during the loop.
		 */
		boolean isCurrent() {
			if (generation != atlas.getGeneration()) {
				return false;
			}
			int frame = Client.loopCycle;
			for (int index = 0; index < textureIds.length; index++) {
				ResidentLayer resident = atlas.residentFor(textureIds[index]);
				if (resident != entries[index]
						|| layerIfReady(resident) != keys[index]
						|| resident != null && resident.version != versions[index]) {
					return false;
				}
				touch(resident, frame);
			}
			return generation == atlas.getGeneration();
		}
	}

	/** A loader-slot request for one layer, made by the load whose key is ownerKey. */
	static final class LayerRequest {
		final int layer;
		final long ownerKey;

		LayerRequest(int layer, long ownerKey) {
			this.layer = layer;
			this.ownerKey = ownerKey;
		}
	}

	/**
	 * Bookkeeping for one texture in one layer; the layer is fixed for the object's lifetime, and
	 * re-admission after eviction creates a new object.
	 */
	static final class ResidentLayer {
		/**
		 * Loads for this resident use the deferred loader slot.
		 */
		boolean deferred;
		final int textureId;
		final int layer;
		volatile int lastUsedFrame;
		volatile boolean bound;
		/**
		 * Incremented on first bind and on world invalidation, so captures holding the old state
		 * become stale.
		 */
		volatile int version;
		/**
		 * World the uploaded data came from; -1 for locally decoded data, which matches any world.
		 */
		volatile int sourceKey = -1;
		volatile boolean boostedFlag;
		int retryCount;
		int retryFrame;
		/**
		 * Set after an async direct-route mismatch, so the next upload goes through the
		 * framebuffer copy.
		 */
		boolean needsCopy;
		/**
		 * Token of the async decode in flight (0 when none); loadTokenCopy decides whether that
		 * decode's result is still wanted.
		 */
		long loadToken;
		long loadTokenCopy;
		/**
		 * Whether this resident currently holds one of the decodesInFlight counts.
		 */
		boolean counted;
		LayerData cachedData;

		ResidentLayer(int textureId, int layer, int lastUsedFrame) {
			this.textureId = textureId;
			this.layer = layer;
			this.lastUsedFrame = lastUsedFrame;
		}
	}

	/**
	 * Mip buffers for one texture, with the generation they were built for, the CRC32 of mip 0 and
	 * the source world.
	 */
	private static final class LayerData {
		final ByteBuffer[] layers;
		final long keyStamp;
		final long checksum;
		final int sourceKey;

		/**
		 * Builds from a mip 0 filled by fillBuffers, generating the other mips; the result is
		 * valid for any world.
		 */
		LayerData(long keyStamp, ByteBuffer[] layers) {
			this.layers = layers;
			this.keyStamp = keyStamp;
			sourceKey = -1;
			generateMips(this.layers);
			checksum = checksum(this.layers[0]);
		}

		/**
		 * Slices a streamed 87380-byte blob into the eight mips (65536, 16384, ... down to 4
		 * bytes), allocating buffers that are missing or too small.
		 */
		LayerData(byte[] saturation, long keyStamp, ByteBuffer[] layers, int sourceKey) {
			this.layers = layers;
			this.keyStamp = keyStamp;
			this.sourceKey = sourceKey;
			int offset = 0;
			int mipSize = LAYER_SIZE;
			for (int level = 0; level < MIP_COUNT; level++) {
				int length = mipSize * mipSize * 4;
				ByteBuffer buffer = this.layers[level];
				if (buffer == null || buffer.capacity() < length)
					buffer = this.layers[level] = ByteBuffer.allocateDirect(length);
				buffer.clear();
				buffer.put(saturation, offset, length).flip();
				offset += length;
				mipSize = Math.max(1, mipSize >> 1);
			}
			checksum = checksum(this.layers[0]);
		}
	}
}
