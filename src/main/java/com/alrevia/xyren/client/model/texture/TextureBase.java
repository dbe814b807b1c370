/*
 * Keeps a static table of decoded textures indexed by archive id, sized once by init together with
 * the fetcher used to request missing entries. loadTexture reads a five-byte header from raw
 * archive data, builds the subclass for formats 0 to 3 and marks that slot loaded, and the lookup
 * methods then return only slots that are present and loaded. isReady and getReadyTexture also
 * require Client.renderMode 2 with no pending XyrenWorldRenderer refresh, and ask the fetcher for
 * the id when its slot is empty. unload, unloadAll and clear empty single slots or drop the whole
 * table.
 */
package com.alrevia.xyren.client.model.texture;

import com.alrevia.xyren.client.io.cache.OnDemandFetcher;
import com.alrevia.xyren.client.model.Client;
import com.alrevia.xyren.client.net.ByteReader;
import com.alrevia.xyren.client.render.terrain.XyrenWorldRenderer;

public abstract class TextureBase {

	public boolean opaque;

	public boolean alpha;

	protected boolean loaded = false;

	public int formatType;

	public abstract void reset();

	/**
	 * Returns -1 here, meaning no frame; subclasses can override it.
	 */
	public int getFrame(final int frameOffset) {
		return -1;
	}

	/**
	 * Needs init first, since the table is not null-checked here, and it returns empty or not yet
	 * loaded slots as they are.
	 */
	public static TextureBase getTexture(final int id) {
		if (id < 0 || id >= textures.length)
			return null;

		return textures[id];
	}

	public static boolean isLoaded(final int id) {
		return (textures != null && id >= 0 && id < textures.length && textures[id] != null && textures[id].loaded);
	}

	public static boolean isInitialized() {
		return textures != null;
	}

	public static TextureBase getLoadedTexture(int id) {
		if (textures == null || id < 0 || id >= textures.length)
			return null;

		final TextureBase texture = textures[id];

		if (texture == null || !texture.loaded)
			return null;

		return texture;
	}

	public static boolean isReady(final int id) {
		if (textures == null || errors == null || id < 0 || id >= textures.length) {
			return false;
		}

		final TextureBase texture = textures[id];

		if (texture == null || !texture.loaded) {
			// An empty or unloaded slot makes this ask the fetcher for that id before reporting
			// not ready.
			errors.requestNormal(4, id);
			return false;
		}

		return Client.renderMode == 2 && !XyrenWorldRenderer.isRefreshNeeded();
	}

	public static TextureBase getReadyTexture(final int id) {
		if (textures == null || id < 0 || id >= textures.length) {
			return null;
		}

		// Render state is checked before the slot, so in any other mode nothing is requested from
		// the fetcher.
		if (Client.renderMode != 2 || XyrenWorldRenderer.isRefreshNeeded())
			return null;

		final TextureBase texture = getLoadedTexture(id);
		if (texture == null)
			errors.requestNormal(4, id);
		return texture;
	}

	public static void init(int count, OnDemandFetcher fetcher) {
		textures = new TextureBase[count];
		TextureBase.errors = fetcher;
	}

	public static void loadTexture(int archiveId, byte[] data) {
		// The header is one unsigned byte plus two unsigned shorts, five bytes in all, so shorter
		// data is logged and skipped; archiveId must lie inside the table that init created.
		if (data == null || data.length < 5) {
			System.out.println("error with: " + archiveId + ", " + data);
			return;
		}
		final ByteReader stream = new ByteReader(data);

		final int formatType = stream.readUnsignedByte();
		final int width = stream.readUnsignedShort();
		final int height = stream.readUnsignedShort();

		if (formatType == 0) {
			textures[archiveId] = new TexturePalette(width, height, stream, false);
		} else if (formatType == 1) {
			textures[archiveId] = new TextureArgb(width, height, stream);
		} else if (formatType == 2) {
			textures[archiveId] = new TextureIndexed(width, height, stream);
		} else if (formatType == 3) {
			textures[archiveId] = new TextureRgb(width, height, stream);
		}

		// Any format above 3 leaves the slot as it was and sets no flags.
		if (formatType <= 3 && textures[archiveId] != null) {
			textures[archiveId].formatType = formatType;
			textures[archiveId].loaded = true;
		}
	}

	public final int width;

	public final int height;

	public TextureBase(final int width, final int height) {
		this.width = width;
		this.height = height;
		this.opaque = true;
	}

	@Override
	public String toString() {
		return width + " X " + height + "\t" + ((this.opaque) ? "+opaque" : "-opaque") + "\t"
				+ ((this.alpha) ? "+alpha" : "-alpha");
	}

	private static TextureBase[] textures;

	private static OnDemandFetcher errors;

	public static void clear() {
		textures = null;
		errors = null;
	}

	public static void unloadAll() {
		if (textures != null) {
			for (int textures_index = 0; textures_index < textures.length; textures_index++)
				unload(textures_index);

		}
	}

	public static void unload(final int id) {
		if (textures == null || id < 0 || id >= textures.length)
			return;

		if (textures[id] != null) {
			textures[id] = null;
		}
	}

	public static int size() {
		// Throws NullPointerException until init has run, because textures is still null then.
		return textures.length;
	}
}
