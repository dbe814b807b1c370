package com.alrevia.xyren.client;

/** Server host names, URLs and ports. */
public final class ServerEndpoints {
	public static final String HOST = "game-portal.example";
	/** -Dxyren.siteUrl points the website (and its device-key API) elsewhere, e.g. http://127.0.0.1:8089 (the account API stand-in). */
	public static final String BASE_URL = System.getProperty("xyren.siteUrl", "https://" + HOST);
	public static final String CACHE_HOST = "cache." + HOST;
	public static final String CACHE_BASE_URL = "https://" + CACHE_HOST;
	/** -Dxyren.cacheUrl points the cache's HTTP base elsewhere, e.g. http://localhost:43593 (the stand-in). */
	public static String cacheBaseUrl = System.getProperty("xyren.cacheUrl", CACHE_BASE_URL);
	public static final int GAME_PORT = 43592;
	public static final int WORLD_COUNT = 5;

	/**
	 * World 1 maps to port 43500 and world 5 to 43504. Other values throw.
	 */
	public static int worldPort(int world) {
		if (world < 1 || world > WORLD_COUNT) {
			throw new IllegalArgumentException("Xyren world must be between 1 and " + WORLD_COUNT);
		}
		return 43499 + world;
	}

	private ServerEndpoints() {
	}

	public static String siteUrl(final String path) {
		return joinUrl(BASE_URL, path);
	}

	public static String cacheUrl(final String path) {
		return joinUrl(cacheBaseUrl, path);
	}

	/**
	 * "play" and "/play" both give base + "/play". A null, "" or "/" path gives the base alone.
	 */
	private static String joinUrl(final String base, final String path) {
		if (path == null || path.isEmpty() || "/".equals(path)) {
			return base;
		}
		return base + (path.charAt(0) == '/' ? path : "/" + path);
	}
}
